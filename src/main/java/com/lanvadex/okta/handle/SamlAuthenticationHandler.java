/*
 * Handles a SAML sign-in post for the account that owns the request's host name, using the
 * caller's Context for every lookup and update. The constructor finds the account by server name,
 * loads that account's IdP settings, rejects the request when the IdP is disabled, and builds the
 * IdP and SP configurations. handleRequest must run after construction: it validates the
 * SAMLResponse parameter into an attribute set, then finds or provisions the user named by its
 * name id and logs them in. buildRedirectURL then reads RelayState as JSON to choose an event page
 * or a local path on the same host.
 */
package com.lanvadex.okta.handle;

import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.SAMLIDPDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.SAMLIDPProvider;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.okta.client.AttributeSet;
import com.lanvadex.okta.client.IdPConfig;
import com.lanvadex.okta.client.SAMLClient;
import com.lanvadex.okta.client.SAMLException;
import com.lanvadex.okta.client.SPConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Okta/SAML Authentication handler
 *
 */
public class SamlAuthenticationHandler {
	private static final Logger logger = LogManager
			.getLogger(SamlAuthenticationHandler.class);
	private static final String SAML_RESPONSE = "SAMLResponse";
	private static final String RELAY_STATE = "RelayState";
	private static final String SP_ASSERTION = "/saml/cps";
	private static final String EVENT_LOGIN_URL = "event/login.html";
	private static final String EVENT_REGISTRATION_URL = "event/registration.html";
	private static final String EVENT_LOGIN_ACTION = "EVENT_LOGIN";
	private static final String EVENT_REGISTRATION_ACTION = "EVENT_REGISTRATION";

	private HttpServletRequest req;
	private IdPConfig idpConfig;
	private SPConfig spConfig;
	private AttributeSet responseAttributeSet;
	private String domainName;
	private Row accountInfo;
	/**
	 * The true default is always replaced in the constructor by the IdP row's on-demand
	 * provisioning flag.
	 */
	private boolean onDemandProvising = true;
	private Context ctx;

	public SamlAuthenticationHandler(HttpServletRequest req, Context ctx)
			throws SAMLException, StatusException, Exception {

		this.req = req;
		this.ctx = ctx;

		initAccountInfo(req); // Account information is set.

		// The account id is kept as a string for the IdP and SAML client configs and parsed to a
		// long for the IdP lookup, so a non-numeric id fails the constructor with
		// NumberFormatException.
		String accountID = accountInfo
				.getString("account-id");
		Row samlIDPDetail = SAMLIDPDAL.getIDPDetails(ctx,
				Long.parseLong(accountID));
		onDemandProvising = samlIDPDetail
				.getBoolean(SAMLIDPProvider.ON_DEMAND_USER_PROVISIONING);

		// The IdP counts as disabled whenever the row holds any DISABLED date; the date itself is
		// not compared with the current time.
		boolean isOktaDisabled = samlIDPDetail.getDate(SAMLIDPProvider.DISABLED) != null ? true
				: false;
		if (isOktaDisabled) {
			throw new StatusException.OktaAuthenticationError.InvalidRequest();
		}
		// Creating required configuration file (metafile) which needs to be
		// used for the SAML sp client
		idpConfig = new IdPConfig(accountID, samlIDPDetail);
		spConfig = new SPConfig(req.getScheme() + "://" + domainName
				+ SP_ASSERTION);

	}

	/**
	 * Initializing the account information into Row reference object which
	 * contains complete account information
	 * 
	 * @param req
	 * @throws StatusException
	 */
	private void initAccountInfo(HttpServletRequest req) throws StatusException {

		// domainName is assigned before the lookup, so it is set even when the lookup fails and
		// DomainNotFound is thrown.
		domainName = req.getServerName();
		try {
			accountInfo = AccountDAL.getAccountByDomainName(ctx,
					req.getServerName());
		} catch (Exception e) {
			logger.error("Unable to initilize okta authentication handler "
					+ e.getMessage());
			throw new StatusException.OktaAuthenticationError.DomainNotFound();
		}
	}

	/**
	 * perform operation like validating the response sent by the okta for
	 * authentication and then login the uer.
	 * 
	 * @throws StatusException
	 * @throws SAMLException
	 * @throws Exception
	 */
	public void handleRequest() throws StatusException, SAMLException,
			Exception {

		validateResponse();

		loginUser();

	}

	/**
	 * Validates the response sent by the OKTA server
	 * 
	 * @throws SAMLException
	 * @throws StatusException.Invalid
	 */
	private void validateResponse() throws SAMLException, StatusException.Invalid {
		String responseMessage = req.getParameter(SAML_RESPONSE);
		// A fresh client is built for each validation and bound to this account's id.
		SAMLClient samlClient = new SAMLClient(spConfig, idpConfig,
				accountInfo.getString("account-id"));
		responseAttributeSet = samlClient.validateResponse(responseMessage);
	}

	/**
	 * Builds the principal-update parameters used to create a user. The login is the SAML name id,
	 * and the names are the first values of the firstname and lastname attributes. If either
	 * attribute is absent, the lookup yields null and this throws; inside loginUser that ends as
	 * UserNotFound. It needs validateResponse to have run first.
	 */
	public Map<String, String[]> getParameterMapforNewUser() {

		Map<String, String[]> mapForNewUser = new HashMap<>();
		String getEmailIDForNewOktaUser = getAuthenticatedUser();
		mapForNewUser.put("action", new String[] { "principal-update" });
		mapForNewUser
				.put("first-name",
						new String[] { responseAttributeSet.getAttributes()
								.get("firstname").get(0) });
		mapForNewUser
				.put("last-name",
						new String[] { responseAttributeSet.getAttributes()
								.get("lastname").get(0) });
		mapForNewUser.put("login", new String[] { getEmailIDForNewOktaUser });
		mapForNewUser.put("has-children", new String[] { "0" });
		mapForNewUser.put("type", new String[] { "user" });
		return mapForNewUser;
	}

	/**
	 * login the user using the name-id sent by the okta
	 * 
	 * @throws StatusException
	 * @throws Exception
	 */
	private void loginUser() throws StatusException, Exception {
		Row userInfo = null;
		boolean isPasswordNotNull = false;
		try {
			// Only StatusException.NoData is caught here: it leaves userInfo null and
			// isPasswordNotNull false, which marks the user as new. Any other failure leaves
			// loginUser at once.
			userInfo = PrincipalDAL.getUserByLoginNoPassForAccount(ctx,
					getAuthenticatedUser(), domainName);
			isPasswordNotNull = !userInfo.getBoolean("ispasswordnull");
		} catch (StatusException.NoData nd) {

			logger.info("New User should be created for SSO workflow");
		}

		try {
			// A user is created only when provisioning is on and the first lookup found nobody.
			// Otherwise an unknown login fails the lookup below and surfaces as UserNotFound.
			if (onDemandProvising) {
				if (userInfo == null) {
					ActionRequest actionRequest = new ActionRequest(
							getParameterMapforNewUser(), ctx);
					Id everyoneGroupId = null;
					Row everyoneGroupInfo = PrincipalDAL.getGroupByType(ctx,
							Principal.TYPE_EVERYONE, ctx.getAccount());
					everyoneGroupId = everyoneGroupInfo.getId(Principal.ID);
					// The account comes from the request parameters when present, otherwise from
					// the context's account.
					Id accountId = actionRequest.contains(Principal.ACCOUNT_ID) ? actionRequest
							.getId(Principal.ACCOUNT_ID) : ctx.getAccount();
					ActionResponse actionResponse = new ActionResponse();
					PrincipalManager.updatePrincipal(ctx, actionRequest,
							actionResponse, accountId, everyoneGroupId);
				}
			}

			// The user is read again by login and account id, so a user created just above can
			// also be logged in.
			userInfo = PrincipalDAL.getUserByLoginNoPass(ctx,
					getAuthenticatedUser(), accountInfo.getId(Account.ID));

			PrincipalManager.loginUser(ctx, userInfo.getId(User.ID), false);

			// Only users found by the first lookup with a stored password can be purged. Newly
			// provisioned users keep isPasswordNotNull false and are skipped.
			if (ConfigProperty.enablePasswordPurging && isPasswordNotNull) {
				User user = new User(userInfo.getId(User.ID));
				user.setNull(User.PASSWORD);
				ctx.update(user);
			}
		} catch (Exception e) {
			logger.error("Name Id: " + responseAttributeSet.getNameId());
			logger.error("Attribute From IDP server "
					+ responseAttributeSet.getAttributes());
			logger.error("Unable to initilize okta authentication handler "
					+ e.getMessage());
			throw new StatusException.OktaAuthenticationError.UserNotFound();
		}

	}

	/**
	 * creating the redirection URL based on its protocol and relay state
	 * parameters.
	 * 
	 * @return
	 */
	public String buildRedirectURL() {
		StringBuilder redirectURL = new StringBuilder();
		redirectURL.append(ConfigProperty.adminProtocol);
		redirectURL.append(domainName);
		String relayStateParameter = req.getParameter(RELAY_STATE);
		// With no RelayState the URL is just the admin protocol plus the host.
		if (relayStateParameter == null) {
			redirectURL.append("");
		} else {
			// The action match ignores case. For {"action":"EVENT_LOGIN","scoID":"5"} the URL gets
			// sco 5's url-path, then event/login.html.
			if (getValueFromJSON(relayStateParameter, "action")
					.equalsIgnoreCase(EVENT_LOGIN_ACTION)) {
				String scoID = getValueFromJSON(relayStateParameter, "scoID");
				redirectURL.append(getMinifiedEventUrl(scoID));
				redirectURL.append(EVENT_LOGIN_URL);
			} else if (getValueFromJSON(relayStateParameter, "action")
					.equalsIgnoreCase(EVENT_REGISTRATION_ACTION)) {
				String scoID = getValueFromJSON(relayStateParameter, "scoID");
				redirectURL.append(getMinifiedEventUrl(scoID));
				redirectURL.append(EVENT_REGISTRATION_URL);
			} else {
				// A RelayState that is not JSON, or has no action, gives "/" from
				// getValueFromJSON. It then takes this branch, its redirect is also "/", and the
				// URL ends in "/".
				relayStateParameter = getValueFromJSON(relayStateParameter,
						"redirect");
				// A redirect of /system/login, in any letter case, is dropped, leaving only the
				// protocol and host.
				if (relayStateParameter.equalsIgnoreCase("/system/login")) {
					relayStateParameter = "";
				}
				// A value that does not begin with "/", such as an absolute URL, is replaced by an
				// empty path.
				redirectURL.append(toLocalPath(relayStateParameter));
			}

		}
		return redirectURL.toString();
	}

	/**
	 * returns the name id that okta has authenticated
	 * 
	 * @return
	 */
	private String getAuthenticatedUser() {
		return responseAttributeSet.getNameId();
	}

	/**
	 * returns the given value when it is a path on the current host,
	 * otherwise an empty path
	 * 
	 * @return
	 */
	private static String toLocalPath(String path) {
		return path != null && path.startsWith("/") ? path : "";
	}

	/**
	 * fetch the value from parsing the JSON String
	 * 
	 * @return
	 */
	public static String getValueFromJSON(String jsonString, String key) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonString);
			// Any JSON value is turned to text, so a numeric scoID 5 becomes "5". Malformed JSON
			// or a missing key both raise JSONException and give "/".
			return String.valueOf(jsonObj.get(key));
		} catch (JSONException e) {
			return "/";
		}
	}

	/**
	 * Loads the sco with the given id and returns its url-path. Any lookup failure returns null.
	 */
	public String getMinifiedEventUrl(String scoID) {
		Row getEventScoInfo;
		Sco eventSco;
		String urlPath = null;
		try {
			eventSco = new Sco();
			eventSco.set(Sco.ID, scoID);
			getEventScoInfo = ScoDAL.getScoInfo(ctx, eventSco);
			urlPath = getEventScoInfo.getString("url-path");
		} catch (Exception e) {
			// lookup failures leave the path as null
		}
		return urlPath;

	}

}
