/*
 * Builds the Custom sign-in redirect from the row's stored template. The login-URL, protocol and
 * host-name placeholders are replaced in turn. Then a request string, which SAMLUtils produces
 * from the raw login-url and host values, replaces the request placeholder. A failed field read is
 * only logged, and a failed request generation leaves that placeholder empty.
 */
package com.lanvadex.breeze.saml.samltemplateimplementation;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.saml.samltemplateinterface.SAMLTemplateInterface;
import com.lanvadex.okta.client.SAMLException;
import com.lanvadex.okta.client.SAMLUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomSAMLTemplate implements SAMLTemplateInterface
{

    static private final Logger logger = LogManager.getLogger( CustomSAMLTemplate.class );

    public static final String SAML_NAME = "Custom";
    public static final String LOGIN_SAML_TEMPLATE = "{$LOGIN_URL}";
    public static final String SAML_REQUEST_SAML_TEMPLATE = "{$SAMLREQUEST}";
    public static final String SAML_PROTO = "{$SAMLPROTO}";
    public static final String SAML_HOSTNAME = "{$SAMLHOSTNAME}";

    @Override
    public String getSPRedirectURL( Row samlInfo, String hostProto, String hostName )
    {

        String loginTemplate = "";
        String metaDataURL = "";
        // The reads stop at the first failure. A failed template read yields an empty result, and
        // a failed login-url read removes its placeholder.
        try {
            loginTemplate = samlInfo.getString( "template" );
            metaDataURL = samlInfo.getString( "login-url" );
        } catch (StatusException.Invalid e) {
            logger.error( "error in fetching the Custom template and login-url" );
        }

        String loginURLReplaced = loginTemplate.replace( CustomSAMLTemplate.LOGIN_SAML_TEMPLATE, metaDataURL );
        String protoURLReplaced = loginURLReplaced.replace( CustomSAMLTemplate.SAML_PROTO,  hostProto );
        String hostNameURLplaced = protoURLReplaced.replace( CustomSAMLTemplate.SAML_HOSTNAME,  hostName );

        String samlAuthRequest = "";
        // This still runs after a failed read, with an empty login-url. A SAMLException deletes
        // the request placeholder rather than failing the redirect.
        try {
            samlAuthRequest = SAMLUtils.generateSAMLAuthRuquest(metaDataURL, hostProto, hostName);
        } catch (SAMLException e) {
            //will leave the authRequest blank.
        }

        // The request placeholder is replaced last, so one brought in by the login-url is filled
        // too. A null hostProto or hostName makes the earlier replace calls throw
        // NullPointerException.
        return hostNameURLplaced.replace( CustomSAMLTemplate.SAML_REQUEST_SAML_TEMPLATE, samlAuthRequest ) ;
    }

    @Override
    public String getSSOName()
    {
        return CustomSAMLTemplate.SAML_NAME;
    }
}
