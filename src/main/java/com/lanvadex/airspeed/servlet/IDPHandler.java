/*
 * Completes sign-in through an external identity provider and then either redirects back into the
 * application or to the provider's error page. The request path gets an IDP from IDPFactory,
 * evaluates its auth response and reads the user profile. It then provisions and looks up the
 * principal, syncs group membership, sets the session timeout and an IDP-authenticated ACL flag,
 * logs the user in and redirects. When the provider has not yet returned a code, the request is
 * sent to the provider's auth URL instead. An event variant uses a separate IDP configuration and
 * can either return the profile on a URL or log in a registered attendee. All internal dispatches
 * go through a static Context created by initialize(), so initialize() must run before any request
 * is served.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.IDPDAL;
import com.adobe.connect.dal.IDPSocialProviderDAL;
import com.adobe.connect.idp.IDP;
import com.adobe.connect.idp.IDPException;
import com.adobe.connect.idp.IDPFactory;
import com.adobe.connect.idp.IDPResponseUtil;
import com.adobe.connect.idp.IDPUserProfile;
import com.adobe.connect.idp.OAuthExceptionType;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handler whose only working entry points are the three-argument service method and
 * handleCQEventIDPRequest; the other overrides are empty.
 */
public class IDPHandler extends Handler {

    private static final Logger logger =  LogManager.getLogger(IDPHandler.class);

    /**
     * Singleton set by initialize(); it stays null until then, and getInstance returns whatever
     * was stored last.
     */
    private static IDPHandler m_idpHandlerInst = null;

    /**
     * Shared Context used for every internal dispatch (acl-field-update, principal-update,
     * principal-list, group-membership-update) instead of the per-request ctx. It is replaced each
     * time a new instance is constructed.
     */
    private static Context m_idpCtx = null;

    /**
     * Configuration name passed to IDPFactory for the event flow and for validateSSOUser, so those
     * use a different IDP setup from the plain service flow.
     */
    private static final String SSO_EVENT_IDP_CONFIG_NAME = "sso-events-ims";

    /**
     * Request parameter names read by handleCQEventIDPRequest: the requested social provider and
     * the action to perform.
     */
    private static final String SSO_IDP_PROVIDER = "idp-provider";

    private static final String SSO_IDP_ACTION = "idp-action";

    /**
     * Actions the event flow can be asked to perform; the external form is lowercase with hyphens.
     */
    public static enum IDPAction {
        GET_USER_PROFILE,
        LOGIN_USER;

        public String toString() {
            // For example, GET_USER_PROFILE becomes "get-user-profile".
            return super.toString().toLowerCase().replace('_', '-');
        }

        public static IDPAction valueOfCustom(String customName) {
            // This is the inverse of toString: "login-user" becomes LOGIN_USER. A name matching no
            // constant makes valueOf throw IllegalArgumentException.
            return valueOf(customName.toUpperCase().replace('-', '_'));
        }

    }

    /**
     * The private constructor exists only to build the shared static context.
     */
    private IDPHandler() throws Exception {

        m_idpCtx = new Context("IDP Handler");
    }

    /**
     * Synchronized so concurrent calls do not interleave the instance and context assignments;
     * each call replaces both. A failure is logged and rethrown to the caller.
     */
    public static synchronized void initialize() throws Exception {
        try {
            m_idpHandlerInst = new IDPHandler();
        } catch (Exception e) {
            logger.error("ERROR Initializing IDPHandler");
            throw e; // rethrow
        }
    }

    /**
     * Turns an error status left in a dispatch response into a thrown exception. A Duplicate
     * status is let through so that re-provisioning an existing user does not fail; a
     * non-StatusException status passes silently.
     */
    private static void checkErrorStatus(ActionResponse aresp) throws StatusException {
        ActionResponse.Status status = aresp.getStatus();

        if (status instanceof StatusException &&
                !(status instanceof StatusException.Invalid.Duplicate)) {
            throw (StatusException) status;
        }
    }

    public static IDPHandler getInstance() {
        return m_idpHandlerInst;
    }

    /**
     * Main sign-in flow; any error ends in a redirect to the IDP's error landing page, except
     * terms-of-service exceptions, which propagate.
     */
    public void service(Context ctx, HttpServletRequest req,
                        HttpServletResponse resp) throws Exception {

        // Declared outside the try so the finally block can still read the IDP's error landing
        // page; it stays null if IDPFactory failed.
        IDP m_idp = null;
        // Only the catch blocks set this to true, so a successful run or a first-leg redirect
        // leaves the finally block doing nothing.
        boolean idpErrorRedirect = false;
        String appendParams = null;

        try {
            Id accountId = ctx.getAccount();
            String domainName = ctx.getAccountDomain(accountId);

            //Get the FBConenct or OAuth IDP object
            logger.info("IDP Handler - Get the IDP object ");

            // Uses the default IDP configuration for the account, unlike the event flow.
            m_idp = IDPFactory.getIDP(ctx);

            String response = null;
            try {
                //Process the request
                logger.info("IDP Handler - Process the request");

                //Extract the results
                response = m_idp.evaluateIDPAuthResponse(req, domainName);

                logger.info("IDP Handler - getUserProfile");
                //Get the user profile
                IDPUserProfile userProfile = m_idp.getUserProfile(response);


                // A null profile sends no response at all: no redirect and no error.
                if (null != userProfile) {

                    // A non-end provider brokers other providers, so the profile's source must
                    // match the end provider stored in the account's ACL field. For example, a
                    // configured "google" with source "GOOGLE" passes because of equalsIgnoreCase.
                    // A different source, a null source or no configured provider (NoData) all
                    // become OAUTH_INVALID_USER.
                    if (!m_idp.isEndIDPProvider()) {
                        String idpEndProviderName = null;

                        try {
                            idpEndProviderName = IDPDAL.getIdpEndProviderNameFromAclField(ctx);
                            if (null == userProfile.getIDPSource() || !idpEndProviderName.equalsIgnoreCase(userProfile.getIDPSource())) {
                                throw new StatusException.NoData();
                            }
                        } catch (StatusException.NoData nd) {
                            String errorMsg = "User " + userProfile.getEmail() + " does not have permissions for this AdobeConnect account";
                            logger.error("OAuth IDP: " + errorMsg);
                            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_USER, errorMsg);
                        }
                    }

                    // Provisions the user when the feature settings allow it and returns the
                    // principal found by email; it throws OAUTH_INVALID_USER if no user exists.
                    Id principal = updateUser(ctx, accountId, userProfile, req.getRequestURI());

                    // Both ACL updates swallow their own failures, so login still proceeds if
                    // either one fails.
                    setIDPSessionTimout (ctx, userProfile, principal);
                    markUserAsIDPAuthenticated (ctx, principal);


                    //Valid Adobe user Login him in and redirect to the landing page
                    logger.info("IDP Handler - loginUser - Create Session");
                    PrincipalManager.loginUser(ctx, principal, false);
                    // Runs after loginUser, so it acts on the session that loginUser just set up.
                    replaceCookieIfNeeded (ctx, req, resp);

                    //Get the redirect URL
                    java.lang.String reqURL = m_idp.extractIDPCodeFromReq(req, false, false, domainName);

                    //Redirect to correct url after successful login
                    logger.info("IDP Handler - Valid Web Session - Redirecting to: " + reqURL);
                    BaseServlet.sendRedirect(resp, reqURL);
                }
            } catch (IDPException idpe) {
                //The special error in this case is when we are initially contacting the IDP and it is not redirecting our request with a code
                if (idpe.getType().getTypeCode().equals(OAuthExceptionType.OAUTH_NO_CODE.getTypeCode())) {
                    logger.info("IDP Handler - Get IDP Auth URL and redirect");

                    String idpEndProviderName = null;

                    // The end provider name is optional on this leg; NoData leaves it null, and
                    // null is passed on to getIDPAuthURL.
                    try {
                        idpEndProviderName = IDPDAL.getIdpEndProviderNameFromAclField(ctx);
                    } catch (StatusException.NoData nd) {

                    }

                    String url = m_idp.getIDPAuthURL(req, domainName, idpEndProviderName);
                    logger.info( "IDP Handler - Redirecting to: " + url );

                    // If no auth URL is produced, nothing is sent and the request ends without a
                    // redirect.
                    if(null != url) {
                        BaseServlet.sendRedirect(resp, url);
                    }
                }
                else {
                    //Rethrow the exception
                    throw idpe;
                }
            }
        } catch (IDPException e) {
            logger.error("IDP exception - " + e.getIDPErrorCode());
            idpErrorRedirect = true;
            // The error text is appended to the landing page exactly as is, with no separator
            // added. For example, a landing page ending in "?" with code C and message M yields
            // "...?error=C&error_description=M".
            appendParams = "error=" + e.getIDPErrorCode() + "&" +
                    "error_description" + "=" + e.getIDPErrorMessage();
        } catch (StatusException.NoAccess.TOSException tos) {
            logger.error("IDP exception - " + tos.getMessage());
            idpErrorRedirect = false;
            throw tos;
        } catch (Exception e) {
            logger.error("IDP exception - " + e.getMessage());
            idpErrorRedirect = true;
            appendParams = "error=" + "unknown";
        } finally {
            // When the IDP or its landing page is missing, the failure is only logged and no
            // response is written.
            if (idpErrorRedirect) {
                if (null != m_idp) {
                    if (null != m_idp.getIDPErrorLandingPage()) {
                        StringBuffer url = new StringBuffer(m_idp.getIDPErrorLandingPage());
                        if (null != url) {
                            BaseServlet.sendRedirect(resp, url.append(appendParams).toString());
                        }
                    } else {
                        logger.error("IDP exception - IDP Error Landing Page not configured showing the AdobeConnect Login Page");
                    }
                } else {
                    logger.error("IDP exception - Problem initializing/retrieving the IDP information");
                }
            }
        }
    }

    /**
     * The servlet-style entry point is a no-op; this handler is driven through the three-argument
     * service method.
     */
    public void service(Context ctx, HttpServlet servlet,
                        HttpServletRequest req, HttpServletResponse resp,
                        String domainName) throws Exception {

        //not needed
    }

    /**
     * Handler hooks that this class leaves empty; parseRequest and execute return null.
     */
    public ActionRequest parseRequest(Context ctx, HttpServletRequest req)
            throws Exception {
        //not needed
        return null;
    }

    public ActionResponse execute(Context ctx, ActionRequest req)
            throws Exception {

        //not needed
        return null;
    }

    protected void parseResponseInternal(Context ctx, ActionRequest req,
                                         ActionResponse aresp, HttpServletRequest rreq,
                                         HttpServletResponse resp)
            throws Exception {

        //not needed
    }

    protected static void sendZoneRedirect(long zone, Context ctx,
                                           HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        //not needed

    }


    /**
     * Sign-in flow for event pages. After the provider returns, the GET_USER_PROFILE action
     * appends the profile to cqEventURI and redirects. The LOGIN_USER action logs in a user who
     * already exists and is registered for the event, then redirects back with the session cookie.
     */
    public void handleCQEventIDPRequest(Context ctx,
                                        HttpServletRequest req,
                                        HttpServletResponse resp,
                                        String cqEventURI) throws Exception {

        IDP m_idp = null;
        boolean idpErrorRedirect = false;
        String appendParams = null;

        try {
            Id accountId = ctx.getAccount();
            String domainName = ctx.getAccountDomain(accountId);

            // Get the FBConenct or OAuth IDP object
            logger.info("IDP Handler - Get the IDP object ");

            // Looks up the IDP by the AF_IDP_NAME field using the event configuration name, not
            // the account default.
            m_idp = IDPFactory.getIDP(ctx, FieldName.AF_IDP_NAME, SSO_EVENT_IDP_CONFIG_NAME);
            final String idpEndProviderName = req.getParameter(SSO_IDP_PROVIDER);
            final String idpActionParam = req.getParameter(SSO_IDP_ACTION);

            // The action is parsed before the provider is checked. An unknown action name throws
            // IllegalArgumentException, which the generic catch turns into an "error=unknown"
            // redirect.
            final IDPAction idpAction = IDPAction.valueOfCustom(idpActionParam);

            // A missing provider throws NotSupported, which ends in the same "error=unknown"
            // redirect as any other non-IDP failure.
            if (null == idpEndProviderName) {
                logger.error("IDP exception - idp-provider missing.");
                throw new StatusException.NotSupported();
            }

            try {
                // The result is discarded; the call only serves to raise NoData for an unsupported
                // provider.
                IDPSocialProviderDAL.getSupportedSocialProviderByScope(ctx, idpEndProviderName);
            } catch (StatusException.NoData nd) {
                logger.error("IDP exception - specified idp-provider is not supported.");
                throw new StatusException.NotSupported();
            }

            String response = null;
            try {
            	// Process the request
            	logger.info("IDP Handler - Process the request");
            	
            	// Extract the results
            	response = m_idp.evaluateIDPAuthResponse(req, domainName);
            	
            	logger.info("IDP Handler - getUserProfile");
            	// Get the user profile
            	IDPUserProfile userProfile = m_idp.getUserProfile(response);
            	
            	if (null != userProfile) {

                    // Unlike service, the source is checked against the provider named in the
                    // request rather than the account's ACL field.
                    if (!m_idp.isEndIDPProvider()) {
                        if (null == userProfile.getIDPSource() || !idpEndProviderName.equalsIgnoreCase(userProfile.getIDPSource())) {
                            String errorMsg = "User " + userProfile.getEmail() + " was not authenticated by the requested provider " + idpEndProviderName;
                            logger.error("OAuth IDP: " + errorMsg);
                            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_USER, errorMsg);
                        }
                    }

                    // Overwrites the source with the requested name, so the profile carries the
                    // request's spelling when it is placed on the URL.
                    userProfile.setIDPSource(idpEndProviderName);

                    // GET_USER_PROFILE does not log anyone in; it only hands the profile back to
                    // the event page.
                    if (idpAction == IDPAction.GET_USER_PROFILE) {
                        cqEventURI = IDPResponseUtil.addIDPUserProfileToURL(cqEventURI, userProfile);
                        BaseServlet.sendRedirect(resp, cqEventURI);
                    } else if (idpAction == IDPAction.LOGIN_USER) {

                        Id eventId = null;
                        // The event id must be a numeric request parameter; a missing or
                        // non-numeric value makes parseLong throw, ending in "error=unknown".
                        final long eventIdParam = Long.parseLong(req.getParameter(EventDetail.EVENT_ID));

                        // Minimal Id that wraps the raw number so it can be passed to the
                        // EventManager lookups.
                        eventId = new Id() {
                            @Override
                            public long getDatabaseId() throws StatusException.Invalid {
                                return eventIdParam;
                            }
                        };

                        Id principal = null;
                        //Get the user and see if he is a registered user
                        try {
                            // Three gates run in order: the email belongs to an account user, the
                            // email is registered for the event, and its registration was not
                            // denied. Each failure raises NotAllowed carrying a message key.
                            try {
                                logger.info("IDP Handler - getUserByLoginNoPass");
                                principal = PrincipalManager.getUserByLoginNoPass(ctx, userProfile.getEmail(), ctx.getAccount()).getId(User.ID);
                            } catch (StatusException.NoData nd) {
                                //Not a known user of this account
                                throw new StatusException.Invalid.NotAllowed("socialUserNotRegistered", 0);
                            }

                            if(!EventManager.isRegistered(ctx, eventId, userProfile.getEmail())) {
                                throw new StatusException.Invalid.NotAllowed("socialUserNotRegistered", 0);
                            }

                            if(EventManager.isDenied(ctx,eventId,userProfile.getEmail())) {
                                throw new StatusException.Invalid.NotAllowed("errMsgRegistrationDenied", 0);
                            }
                        } catch (StatusException.Invalid.NotAllowed na){
                            String errorMsg = "User " + userProfile.getEmail() + " does not have permissions for this event: " + eventId;
                            logger.error("OAuth IDP: " + errorMsg);
                            cqEventURI = IDPResponseUtil.addIDPUserProfileToURL(cqEventURI, userProfile);
                            cqEventURI = IDPResponseUtil.addParameterToURI(cqEventURI, "idp-error", na.getField());
                            // Sends the user back to the event page with the profile and idp-error
                            // taken from the exception's field, instead of using the IDP error
                            // page.
                            BaseServlet.sendRedirect(resp, cqEventURI);
                            // Returning here skips the login; the finally block does not redirect
                            // again because the flag is still false.
                            return;
                        }
                        // No updateUser call happens here, so the event flow never provisions
                        // users or changes their groups.
                        setIDPSessionTimout (ctx, userProfile, principal);
                        markUserAsIDPAuthenticated (ctx, principal);

                        //Valid Adobe user Login him in and redirect to the landing page
                        logger.info("IDP Handler - loginUser - Create Session");
                        PrincipalManager.loginUser(ctx, principal, false);

                        // Appends the new session cookie to the event URI so the event page can
                        // use the logged-in session.
                        cqEventURI = refreshCookie(ctx, req, resp, cqEventURI);
                        cqEventURI = IDPResponseUtil.addParameterToURI(cqEventURI, "idp-auth", "true");

                        //Get the redirect URL
                        m_idp.extractIDPCodeFromReq(req, false, false, domainName);

                        //Redirect to correct url after successful login
                        logger.info("IDP Handler - Valid Web Session - Redirecting to: " + cqEventURI);
                        BaseServlet.sendRedirect(resp, cqEventURI);

                    }
                    else throw new StatusException.NotSupported();
            	}
            } catch (IDPException idpe) {
            	//The special error in this case is when we are initially contacting the IDP and it is not redirecting our request with a code
            	if (idpe.getType().getTypeCode().equals(OAuthExceptionType.OAUTH_NO_CODE.getTypeCode())) {
            		logger.info("IDP Handler - Get IDP Auth URL and redirect");

                    // Here the provider comes from the request parameter, which was already
                    // checked for null above.
                    String url = m_idp.getIDPAuthURL(req, domainName, idpEndProviderName);
                    logger.info( "IDP Handler - Redirecting to: " + url );

                    if(null != url) {
                    	BaseServlet.sendRedirect(resp, url);
                    }
            	}
            	else {
            		//Rethrow the exception
            		throw idpe;
            	}
            }
        } catch (IDPException e) {
            logger.error("IDP exception - " + e.getIDPErrorCode());
            idpErrorRedirect = true;
            appendParams = "error=" + e.getIDPErrorCode() + "&" +
                    "error_description" + "=" + e.getIDPErrorMessage();
        } catch (StatusException.NoAccess.TOSException tos) {
            logger.error("IDP exception - " + tos.getMessage());
            idpErrorRedirect = false;
            throw tos;
        }  catch (Exception e) {
            logger.error("IDP exception - " + e.getMessage());
            idpErrorRedirect = true;
            appendParams = "error=" + "unknown";
        } finally
    	{
    		if (idpErrorRedirect){
    			if (null != m_idp) {
    				if (null != m_idp.getIDPErrorLandingPage()) {
    					StringBuffer url = new StringBuffer(m_idp.getIDPErrorLandingPage());
    					if(null != url) {
    						BaseServlet.sendRedirect(resp, url.append(appendParams).toString());
    					}
    				}
    				else
    				{
    					logger.error("IDP exception - IDP Error Landing Page not configured showing the AdobeConnect Login Page");
    				}
    			}
    			else {
    				logger.error("IDP exception - Problem initializing/retrieving the IDP information");
                    }
    		}
    	}
    }

    /**
     * Replaces the cookie if needed, then reads the cookie stored on the current session row and
     * appends it to redirectURI through HTMLHandler.
     */
    private String refreshCookie(Context ctx, HttpServletRequest req,
                                 HttpServletResponse resp, String redirectURI)
            throws Exception {
        replaceCookieIfNeeded (ctx, req, resp);

        // The session is fetched after the replacement so that the appended value is the current
        // cookie.
        Row sessionInfo = ctx.fetch(new Session(ctx.getSession()));

        return HTMLHandler.appendConnectCookie(ctx, redirectURI, sessionInfo.getString (Session.COOKIE));
    }

    /**
     * Validate user part of single sign on.
     * @param ctx
     * @param username username
     * @param token bearer token of the user
     */
    public static boolean validateSSOUser(Context ctx, String username, String token) throws Exception {

        // Null input is rejected before any IDP lookup.
        if (null == username || null == token) {
            throw new InvalidParameterException("Username or token are null.");
        }

        IDP m_idp = null;

        //Get the FBConenct or OAuth IDP object
        logger.info("IDP Handler - Get the IDP object ");

        // Uses the event IDP configuration, fetches the profile for the bearer token and parses
        // it.
        m_idp = IDPFactory.getIDP(ctx, FieldName.AF_IDP_NAME, SSO_EVENT_IDP_CONFIG_NAME);
        final String userProfileReponse = m_idp.getUserProfileResponse("bearer_token", token);

        IDPUserProfile userProfile = m_idp.parseUserProfile(userProfileReponse);

        return username.equals(userProfile.getEmail());
    }

    /**
     * Sets the AF_IDP_AUTHENTICATED_USER ACL field to "true" on the principal through the shared
     * context. A failure is only logged, so login does not depend on it.
     */
    private static void markUserAsIDPAuthenticated (Context ctx, Id principalId )
    {
        try{
            ActionResponse aclUpdateResp = new ActionResponse();
            ActionRequest aclUpdateReq   = new ActionRequest(new HashMap(), ctx);

            aclUpdateReq.set (AclField.FIELD_ID, FieldName.AF_IDP_AUTHENTICATED_USER);
            aclUpdateReq.set (AclField.VALUE, "true");
            aclUpdateReq.set ("acl-id", principalId);

            m_idpCtx.dispatch ("acl-field-update", aclUpdateReq, aclUpdateResp);
        } catch (Exception e)
        {
            logger.error ("IDP Handler - System may not recognize this user as a IDP authenticated user " + "user id:" + principalId);
        }
    }

    /**
     * Sets the principal's web session timeout in minutes from the profile's expiresIn divided by
     * 60. For example, 3600 gives "60", while 90 gives "1" because of integer division. A zero
     * value, a rejected value or any error falls back to ctx.getSessionTimeout()/60.
     */
    private static void setIDPSessionTimout (Context ctx, IDPUserProfile userProfile, Id principalId )
    {
        boolean invIDPSessionTimeout = false;
        ActionResponse aclUpdateResp = new ActionResponse();
        // Created outside the try so the finally block can reuse it; the set calls there overwrite
        // the same three keys.
        ActionRequest aclUpdateReq   = new ActionRequest(new HashMap(), ctx);

        try {
            if (0 != userProfile.getExpiresIn())
            {
                aclUpdateReq.set (AclField.FIELD_ID, FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES);
                aclUpdateReq.set (AclField.VALUE, String.valueOf(userProfile.getExpiresIn()/60));
                aclUpdateReq.set ("acl-id", principalId);

                // Goes through m_idpCtx rather than ctx, like every other ACL update in this
                // class.
                m_idpCtx.dispatch ("acl-field-update", aclUpdateReq, aclUpdateResp);

            }
            else
                invIDPSessionTimeout=true;
        } catch (StatusException.Invalid inv) {
            logger.info ("IDP Handler - Set IDP Session - Invalid value, cannot set this expiry value for the session, use default session expiry");
            invIDPSessionTimeout=true;
        } catch (Exception e) {
            invIDPSessionTimeout=true;
        }
        finally {
            // If the fallback update also fails, the error is swallowed and the principal keeps
            // whatever timeout it already had.
            try {
                //If there was exception while updating the session timeout then set the session timeout to default
                if (invIDPSessionTimeout)
                {
                    aclUpdateReq.set (AclField.FIELD_ID, FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES);
                    aclUpdateReq.set (AclField.VALUE, String.valueOf(ctx.getSessionTimeout()/60));
                    aclUpdateReq.set ("acl-id", principalId);

                    m_idpCtx.dispatch ("acl-field-update", aclUpdateReq, aclUpdateResp);
                }
            }
            catch (Exception e1){
                //Do Nothing from saving invalid session timeout value
            }
        }
    }

    /**
     * Optionally provisions the profile's user, looks up the principal by email and syncs group
     * membership, then returns the principal id. Provisioning and group sync run only when
     * FEATURE_IDP_USER_AUTO_PROVISION_DISABLED reports disabled. Provisioning also runs for the
     * old event-registration URI.
     */
    private static Id updateUser(
            Context ctx, Id accountId, IDPUserProfile userProfile, String requestedUri) throws Exception {

        // Parameters are built as String arrays, in the same shape as servlet request parameters,
        // for the principal-update dispatch.
        Map<String, String[]> params = new HashMap<>();
        params.put("set-account-id", new String[]{String.valueOf(ctx.getAccount().getDatabaseId())});

        params.put(FieldName.AF_FIRST_NAME, new String[]{userProfile.getFirstName()});
        params.put(FieldName.AF_LAST_NAME, new String[]{userProfile.getLastName()});
        params.put(Principal.LOGIN, new String[]{userProfile.getEmail()});
        params.put(FieldName.AF_EMAIL, new String[]{userProfile.getEmail()});
        params.put(Principal.HAS_CHILDREN, new String[]{"false"});

        // Group types come as one comma-separated string, for example "admins,authors" becomes
        // ["admins", "authors"]. The entries are not trimmed.
        String[] userGroups = userProfile.getGroupType().split(",");

        // A mutable copy, because the group loop below removes the types the user already has.
        ArrayList<String> addUserGroupList = new ArrayList<>(Arrays.asList(userGroups));

        // Exact match on the request URI; any other path, including one with a trailing slash,
        // counts as not the old flow.
        boolean isOldEventReg = requestedUri.equals("/system/event-registration/registration-input/save-user");

        // Reached only through the old registration URI while the feature flag is not disabled,
        // the user is created as a guest. In every other case the user is created as an external
        // user.
        if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_USER_AUTO_PROVISION_DISABLED) || isOldEventReg) {

            //Handle Old Event registration differently based on the feature
            if (!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_USER_AUTO_PROVISION_DISABLED)) {
                params.put(Principal.TYPE, new String[]{Principal.TYPE_GUEST});
            } else {
                params.put(Principal.TYPE, new String[]{Principal.TYPE_EXTERNAL_USER});
            }

            ActionResponse aresp = new ActionResponse();

            try {
                logger.info("IDP Handler - principal-update");
                m_idpCtx.dispatch("principal-update", new ActionRequest(params, ctx), aresp);
            } catch (StatusException e) {
                // A Duplicate means the user already exists and is accepted, both when thrown here
                // and when left as a response status checked below.
                if (!(e instanceof StatusException.Invalid.Duplicate)) {
                    throw e;
                }
            } catch (Exception e) {
                throw e;
            }

            checkErrorStatus(aresp);
        } else {
            logger.info("IDP Handler - fid_idp_user_auto_provision_disabled");
        }

        //Get the user ID to be used
        Id principal = null;
        String principalId = null;

        // The lookup by email runs whether or not provisioning happened, so a user missing from
        // the account ends as OAUTH_INVALID_USER.
        try {
            logger.info("IDP Handler - getUserByLoginNoPass");
            principal = PrincipalManager.getUserByLoginNoPass(ctx, userProfile.getEmail(), ctx.getAccount()).getId(User.ID);
            principalId = String.valueOf(principal.getDatabaseId());
        } catch (StatusException.NoData nf) {
            String errorMsg = "User " + userProfile.getEmail() + " does not have permissions for this AdobeConnect account";
            logger.error("OAuth IDP: " + errorMsg);
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_USER, errorMsg);
        }

        //Now that we know that this is a valid user add or remove him to the groups listed at all times based on the profile
        if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_USER_AUTO_PROVISION_DISABLED)) {
            ActionResponse groupMemUpdateResp = new ActionResponse();


            try {
                //Remove the user from groups the profile no longer lists
                Map<String, String[]> deleteGroupsParams = new HashMap<>();
                deleteGroupsParams.put("set-account-id", new String[]{String.valueOf(ctx.getAccount().getDatabaseId())});
                deleteGroupsParams.put(Principal.ID, new String[]{principalId});
                deleteGroupsParams.put("is-member", new String[]{"false"});

                ActionResponse principalListResp = new ActionResponse();
                ActionRequest principalListReq = new ActionRequest(new HashMap(), ctx);

                //Get the list of groups the user is a member of
                principalListReq.set("set-account-id", String.valueOf(ctx.getAccount().getDatabaseId()));
                principalListReq.set("principal-id", principalId);
                principalListReq.set("filter-is-member", true);

                // Lists only the groups the principal is already a member of.
                m_idpCtx.dispatch("principal-list", principalListReq, principalListResp);

                Map info = principalListResp.getResultMap();

                Object[] groupList = (Object[]) info.get("principal-list");
                boolean isDeleteGroups = false;
                String groupIdStr = null;

                ArrayList<String> delGroupIdsList = new ArrayList<>();

                for (int j = 0; j < groupList.length; j++) {
                    Map group = (Map) groupList[j];
                    // Groups are matched by their type against the profile's types. For example, a
                    // profile "a,b" with current groups a and c removes c, keeps a and leaves only
                    // b to add.
                    groupIdStr = (String) group.get(Principal.TYPE);


                    if (!addUserGroupList.contains(groupIdStr)) {
                        //These groups have to be deleted
                        delGroupIdsList.add((String) group.get(Principal.ID));
                        isDeleteGroups = true;
                    } else {
                        //If this is an existing group do not add it again
                        addUserGroupList.remove(groupIdStr);
                    }
                }

                if (isDeleteGroups) {
                    String[] deleteGroupIds = new String[delGroupIdsList.size()];

                    delGroupIdsList.toArray(deleteGroupIds);

                    deleteGroupsParams.put(GroupMember.GROUP_ID, deleteGroupIds);
                    m_idpCtx.dispatch("group-membership-update", new ActionRequest(deleteGroupsParams, ctx), groupMemUpdateResp);
                }
            } catch (Exception e) {
                logger.warn("IDP exception - Some problem while trying to delete old groups, but ignore it and continue to add new groups");
            }

            String groupId = null;
            Map<String, String[]> addGroupsParams = new HashMap<>();
            addGroupsParams.put("set-account-id", new String[]{String.valueOf(ctx.getAccount().getDatabaseId())});
            addGroupsParams.put(Principal.ID, new String[]{principalId});
            addGroupsParams.put("is-member", new String[]{"true"});

            boolean isDefaultAdded = false;
            boolean isAddGroups = false;

            ArrayList<String> addGroupIdsList = new ArrayList<>();

            // Each remaining type is looked up as a group. An unknown type (Invalid) puts the user
            // in the TYPE_LIVE_ADMINS group, added once however many types are unknown. Other
            // StatusExceptions skip that type.
            for (int k = 0; k < addUserGroupList.size(); k++) {
                try {
                    try {
                        logger.info("IDP Handler - getGroupByType: " + addUserGroupList.get(k));
                        groupId = PrincipalManager.getGroupByType(ctx, addUserGroupList.get(k), ctx.getAccount()).getString("principal-id");
                        addGroupIdsList.add(groupId);
                        isAddGroups = true;
                    } catch (StatusException.Invalid inv) {
                        //Getting in here implies that the IDP type did not exist so for these cases we are going to assign them to the default group
                        if (!isDefaultAdded) {
                            logger.info("IDP Handler - getGroupByType: Default: " + Principal.TYPE_LIVE_ADMINS);
                            groupId = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, ctx.getAccount()).getString("principal-id");
                            isDefaultAdded = true;
                            addGroupIdsList.add(groupId);
                            isAddGroups = true;
                        }
                    }
                }
                catch (StatusException se) {
                    logger.error("IDP exception - Cannot add principal "+ principalId + " to group " + groupId);
                }
            }

            // All additions go in one dispatch; unlike the removal step, a failure here propagates
            // out of updateUser.
            if (isAddGroups) {
                String[] addGroupIds = new String[addGroupIdsList.size()];

                addGroupIdsList.toArray(addGroupIds);

                addGroupsParams.put(GroupMember.GROUP_ID, addGroupIds);
                m_idpCtx.dispatch("group-membership-update", new ActionRequest(addGroupsParams, ctx), groupMemUpdateResp);
            }
        }


        return principal;
    }
}
