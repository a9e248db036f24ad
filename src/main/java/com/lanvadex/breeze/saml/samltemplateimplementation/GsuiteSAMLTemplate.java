/*
 * Builds the Gsuite sign-in redirect in two steps. First, every login-URL placeholder in the row's
 * template is replaced with the row's login-url. Second, the request placeholder is replaced with
 * a request string that SAMLUtils derives from the raw login-url and the host values. Protocol and
 * host name are used only by that request generation.
 */
package com.lanvadex.breeze.saml.samltemplateimplementation;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.saml.samltemplateinterface.SAMLTemplateInterface;
import com.lanvadex.okta.client.SAMLException;
import com.lanvadex.okta.client.SAMLUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GsuiteSAMLTemplate implements SAMLTemplateInterface
{

    static private final Logger logger = LogManager.getLogger( GsuiteSAMLTemplate.class );

    public static final String SAML_NAME = "Gsuite";
    public static final String LOGIN_SAML_TEMPLATE = "{$LOGIN_URL}";
    public static final String SAML_REQUEST_SAML_TEMPLATE = "{$SAMLREQUEST}";

    @Override
    public String getSPRedirectURL( Row samlInfo, String hostProto, String hostName )
    {

        String loginTemplate = "";
        String metaDataURL = "";
        // A failed template read makes the result empty. A failed login-url read leaves the
        // login-url empty, both in the template and in the request generation.
        try {
            loginTemplate = samlInfo.getString( "template" );
            metaDataURL = samlInfo.getString( "login-url" );
        } catch (StatusException.Invalid e) {
            logger.error( "error in fetching the Gsuite template and login-url" );
        }

        String loginURLReplaced = loginTemplate.replace( GsuiteSAMLTemplate.LOGIN_SAML_TEMPLATE, metaDataURL );
        String samlAuthRequest = "";
        // A SAMLException is swallowed, so the request placeholder is deleted and a redirect is
        // still returned.
        try {
            samlAuthRequest = SAMLUtils.generateSAMLAuthRuquest(metaDataURL, hostProto, hostName);
        } catch (SAMLException e) {
            //will leave the authRequest blank.
        }
        // The template itself gets no protocol or host-name substitution here; those placeholders
        // would stay as written.
        return loginURLReplaced.replace( GsuiteSAMLTemplate.SAML_REQUEST_SAML_TEMPLATE, samlAuthRequest ) ;
    }

    @Override
    public String getSSOName()
    {
        return GsuiteSAMLTemplate.SAML_NAME;
    }
}
