package com.lanvadex.okta.handle;

import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.okta.client.AttributeSet;
import com.lanvadex.okta.client.IdPConfig;
import com.lanvadex.okta.client.SAMLClient;
import com.lanvadex.okta.client.SAMLException;
import com.lanvadex.okta.client.SPConfig;
import com.lanvadex.okta.util.OktaUtils;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;

/**
 * Okta Authentication handler
 *
 */
public class OktaAuthenticationHandler {
	/**
	 * Handler for one Okta login callback. Construction reads the account and its metadata files,
	 * and handleRequest must run before sendRedirect.
	 */
	private static final Logger logger = LogManager
			.getLogger(OktaAuthenticationHandler.class);
	private static final String SAML_RESPONSE = "SAMLResponse";
	private static final String RELAY_STATE = "RelayState";
	private static final String CONF_OKTA_OKTA_SP_METADATA = "conf/okta/okta_sp_metadata_";
	private static final String CONF_OKTA_OKTA_IDP_METADATA = "conf/okta/okta_idp_metadata_";
	private HttpServletRequest req;
	private IdPConfig idpConfig;
	private SPConfig spConfig;
	private SAMLClient samlClient;
	private AttributeSet responseAttributeSet;
	private String domainName;
	private Row accountInfo;
	private String idpMetadataFilePath;
	private String spMetadataFilePath;
	private Context ctx;

	/**
	 * Throws InvalidRequest when Okta login is not enabled for the request's host name.
	 */
	public OktaAuthenticationHandler(HttpServletRequest req)
			throws SAMLException, StatusException {

		this.req = req;
		// Must run first, because initAccountInfo looks up the account through ctx.
		initContext(); // Context object is initialize to do DAL operations
		try {
		// Must run before initMetadataFilePaths, which reads the account id from accountInfo.
		initAccountInfo(req); // Account information is set.
		initMetadataFilePaths(); // initialize the okta IDP and Service provider
									// file path

		// Here we validate if the Okta login is enabled, else we break the
		// flow.
		if (!OktaUtils.isOktaEnabled(ctx, domainName)) {
			// The metadata paths are already built by this point, but no file is read unless Okta
			// is enabled for the domain.
			throw new StatusException.OktaAuthenticationError.InvalidRequest();
		}

		File idpMetadataFile = new File(idpMetadataFilePath);

		File spMetadataFile = new File(spMetadataFilePath);

		// Creating required configuration file (metafile) which needs to be
		// used for the SAML sp client
		idpConfig = new IdPConfig(idpMetadataFile);
		spConfig = new SPConfig(spMetadataFile);

		// Create the saml client using the config file
		samlClient = new SAMLClient(spConfig, idpConfig);
		} finally {
			try {
				ctx.close();
			} catch (Exception e) {
				logger.error("Unable to close okta authentication handler context " + e.getMessage());
			}
		}
	}

	private void initContext() {
		ctx = new Context("Okta auth handler");
	}

	/**
	 * Initializing the account information into Row reference object which
	 * contains complete account information
	 * 
	 * @param req
	 * @throws StatusException
	 */
	private void initAccountInfo(HttpServletRequest req) throws StatusException {

		domainName = req.getServerName();
		try {
			// The account is selected by the host name the request was sent to, so each domain
			// maps to its own account.
			accountInfo = AccountDAL.getAccountByDomainName(ctx,
					req.getServerName());
		} catch (Exception e) {
			logger.error("Unable to initilize okta authentication handler "
					+ e.getMessage());
			// Any lookup failure becomes DomainNotFound, and only the message of the cause is
			// logged.
			throw new StatusException.OktaAuthenticationError.DomainNotFound();
		}
	}

	/**
	 * Both paths take the form basePath + folder + prefix + account id + ".xml". For account id 7
	 * this gives basePath/conf/okta/okta_idp_metadata_7.xml.
	 */
	private void initMetadataFilePaths() throws StatusException.Invalid {

		// Creating IDP metadata paths
		StringBuilder idpStringBuilder = new StringBuilder();
		idpStringBuilder.append(ConfigProperty.basePath);
		idpStringBuilder.append(CONF_OKTA_OKTA_IDP_METADATA);
		idpStringBuilder.append(accountInfo.getString(Account.ID));
		idpStringBuilder.append(".xml");
		idpMetadataFilePath = idpStringBuilder.toString();

		// Creating SP metadata paths
		StringBuilder spStringBuilder = new StringBuilder();
		spStringBuilder.append(ConfigProperty.basePath);
		spStringBuilder.append(CONF_OKTA_OKTA_SP_METADATA);
		spStringBuilder.append(accountInfo.getString(Account.ID));
		spStringBuilder.append(".xml");
		spMetadataFilePath = spStringBuilder.toString();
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

		// Must run before loginUser, because it sets responseAttributeSet, which
		// getAuthenticatedUser reads.
		validateResponse();

		loginUser();

	}

	/**
	 * Validates the response sent by the OKTA server
	 * 
	 * @throws SAMLException
	 */
	private void validateResponse() throws SAMLException {
		String responseMessage = req.getParameter(SAML_RESPONSE);
		responseAttributeSet = samlClient.validateResponse(responseMessage);
	}

	/**
	 * login the user using the name-id sent by the okta
	 * 
	 * @throws StatusException
	 * @throws Exception
	 */
	private void loginUser() throws StatusException, Exception {
		Context newCtx = null;
		try {

			// This context is bound to the HTTP session, created if needed, so the login below is
			// attached to the browser session and not to ctx.
			newCtx = new Context("", BaseServlet.getOrCreateSession(req, true),
					"", "", "", req.getMethod(), "", req.getServerPort(),
					req.getHeader("X-HttpCache-Host"), true, false);

			// Looks the user up by the SAML name id within this account only, without checking a
			// password.
			Row userInfo = PrincipalDAL.getUserByLoginNoPass(newCtx,
					getAuthenticatedUser(), accountInfo.getId(Account.ID));

			PrincipalManager.loginUser(newCtx, userInfo.getId(User.ID), false);

			logger.info("User " + getAuthenticatedUser()
					+ " authenticated on account ("
					+ accountInfo.getString(Account.ID) + ") via Okta");
		} catch (Exception e) {
			logger.error("Unable to initilize okta authentication handler "
					+ e.getMessage());
			// Any failure here, including a missing user, is reported as UserNotFound.
			throw new StatusException.OktaAuthenticationError.UserNotFound();
		} finally {
			// The session context is closed whether or not the login succeeded.
			if (newCtx != null) {
				newCtx.close();
			}
		}

	}

	/**
	 * Send the redirection URL to the client(browser)
	 * 
	 * @param resp
	 * @throws Exception
	 */
	public void sendRedirect(HttpServletResponse resp) throws Exception {
		BaseServlet.sendRedirect(resp, buildRedirectURL());
	}

	/**
	 * creating the redirection URL based on its protocol and relay state
	 * parameters.
	 * 
	 * @return
	 */
	private String buildRedirectURL() {
		StringBuilder redirectURL = new StringBuilder();
		// Gives adminProtocol + host + path, for example a RelayState of "/admin" is appended as
		// is.
		redirectURL.append(ConfigProperty.adminProtocol);
		redirectURL.append(domainName);
		redirectURL.append(toLocalPath(req.getParameter(RELAY_STATE)));
		return redirectURL.toString();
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
	 * returns the name id that okta has authenticated
	 * 
	 * @return
	 */
	private String getAuthenticatedUser() {
		return responseAttributeSet.getNameId();
	}

	/**
	 * Wraps the OpenSAML start-up so callers only have to handle SAMLException.
	 */
	public static void initialize() throws SAMLException {
		try {
			InitializationService.initialize();
		} catch (InitializationException e) {
			throw new SAMLException(e);
		}

	}
}
