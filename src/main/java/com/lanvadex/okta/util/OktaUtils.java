/*
 * Decides whether a request should be sent to the Okta identity provider, and where.
 * sendRedirectToOkta looks up the account by the request's server name and checks its Okta flag.
 * It then reads the single sign-on Location from that account's SAML metadata XML file, resolves
 * it against the context protocol and redirects. With no cookie it goes to the provider's host
 * root; with a cookie but no login it goes to the full SSO URL with the current path as
 * RelayState. Failures other than an invalid domain reach the caller as IOException.
 */
package com.lanvadex.okta.util;

import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class OktaUtils {

    private static final Logger logger = LogManager.getLogger(OktaUtils.class);
    /**
     * SAML 2.0 metadata namespace; the descriptor and service elements are only matched when they
     * carry it.
     */
    private static final String METADATA_NAMESPACE = "urn:oasis:names:tc:SAML:2.0:metadata";
    /**
     * Joined directly after ConfigProperty.basePath to form
     * "<basePath>conf/okta/okta_idp_metadata_<accountId>.xml".
     */
    private static final String OKTA_IDP_METADATA = "conf/okta/okta_idp_metadata_";
    /**
     * Begins the query string of the SSO URL, so the request path appended after it becomes the
     * RelayState value.
     */
    private static final String RELAY_STATE = "?RelayState=";

    /**
     * Returns false both when no account matches the domain and when the Okta ACL field cannot be
     * fetched; only a stored true enables Okta.
     */
    public static boolean isOktaEnabled(Context ctx, String domainName) throws StatusException {
        boolean result = false;
        Row accountInfo;

        try {
            accountInfo = AccountDAL.getAccountByDomainName(ctx, domainName);
        } catch (Exception e) {
            logger.info("Account not found");
            return result;
        }

        try {
            AclField field = new AclField(accountInfo.getId(Account.ID));
            field.set(AclField.FIELD_ID, FieldName.AF_OKTA_AUTH);
            result = ctx.fetch(field).getBoolean(AclField.VALUE);
        } catch (Exception e) {
            logger.info("Okta not enabled for account " + accountInfo.getString(Account.ID));
        }

        return result;
    }

    public static void sendRedirectToOkta(Context context, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
        try {
            // Stops early when the user is logged in and has a cookie, or when Okta is off for
            // this host. A logged-in user without a cookie still falls through and is sent to the
            // host root below.
            if((context.isLoggedIn() && context.getCookie() != null) || !isOktaEnabled(context, httpServletRequest.getServerName())) {
                return;
            }

            String oktaURL = getOktaURI(context, httpServletRequest.getServerName());
            if (context.getCookie() == null) {
                BaseServlet.sendRedirect(httpServletResponse, generateOktaServerURL(oktaURL));
            } else if (!context.isLoggedIn()) {
                BaseServlet.sendRedirect(httpServletResponse, generateRedirectionURL(oktaURL, httpServletRequest));
            }
        } catch (StatusException.NoAccess.InvalidDomain invalidDomain) {
            // unknown domain: no redirect
        } catch (Exception ex) {
            logger.info("Failed to redirect to Okta: " + ex.getMessage());
            // Any other failure, including a missing metadata file or one that will not parse,
            // reaches the servlet as IOException.
            throw new IOException(ex);
        }
    }

    private static String getOktaURI(Context context, String domainName) throws IOException, JDOMException, StatusException.OktaAuthenticationError.IdpMetadataNotFound {
        String oktaURL = getLocationOktaURLFromFile(context, domainName);
        try {
            // Resolves the Location against the context protocol as a base URL; an absolute
            // Location replaces that base entirely.
            return (new URL(new URL(context.getProto()), oktaURL)).toString();
        } catch (MalformedURLException ex) {
            logger.error("Failed to create Okta URL: " + ex.getMessage());
            throw new IOException(ex);
        }
    }

    private static String getLocationOktaURLFromFile(Context ctx, String domainName) throws IOException, JDOMException, StatusException.OktaAuthenticationError.IdpMetadataNotFound {
        SAXBuilder builder = new SAXBuilder();
        // no external entities or DTDs are resolved from the metadata file
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        File file = new File(getIdpMetadataFilePath(ctx, domainName));
        Namespace namespace = Namespace.getNamespace(METADATA_NAMESPACE);

        try {
            Document document = builder.build(file);
            // Takes the Location attribute of the first SingleSignOnService inside the first
            // IDPSSODescriptor of the metadata root.
            return document.getRootElement().getChild("IDPSSODescriptor", namespace).
                    getChild("SingleSignOnService", namespace).getAttributeValue("Location");

        } catch (IOException ex) {
            logger.error("Okta-metadata file not found: " + ex.getMessage());
            throw new IOException(ex);
        } catch (JDOMException ex) {
            logger.error("Failed to build document from file: " + ex.getMessage());
            throw ex;
        }
    }

    private static String getIdpMetadataFilePath(Context ctx, String domainName) throws StatusException.OktaAuthenticationError.IdpMetadataNotFound {
        try {
            // Every failure of the account lookup, whatever its type, is reported as
            // IdpMetadataNotFound.
            return generateIdpMetadataFilePath(AccountDAL.getAccountByDomainName(ctx, domainName));
        } catch (Exception e) {
            logger.error("Unable to find Idp metadata file for account " + domainName);
            throw new StatusException.OktaAuthenticationError.IdpMetadataNotFound();
        }
    }

    private static String generateIdpMetadataFilePath(Row accountInfo) throws StatusException.Invalid {
        StringBuilder idpStringBuilder = new StringBuilder();
        idpStringBuilder.append(ConfigProperty.basePath);
        idpStringBuilder.append(OKTA_IDP_METADATA);
        // For basePath "/srv/app/" and account id 42 this yields
        // "/srv/app/conf/okta/okta_idp_metadata_42.xml".
        idpStringBuilder.append(accountInfo.getString(Account.ID));
        idpStringBuilder.append(".xml");
        return idpStringBuilder.toString();
    }

    private static String generateOktaServerURL(String oktaURL) {
        int slashSlash = oktaURL.indexOf("//") + 2;
        return oktaURL.substring(0, oktaURL.indexOf('/', slashSlash));
    }

    private static String generateRedirectionURL(String oktaURL, HttpServletRequest httpServletRequest)  {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(oktaURL);
        stringBuilder.append(RELAY_STATE);
        // getRequestURI excludes the query string, so only the path is carried as RelayState. For
        // "/room/a" the result is oktaURL + "?RelayState=/room/a".
        stringBuilder.append(httpServletRequest.getRequestURI());
        return stringBuilder.toString();
    }
}
