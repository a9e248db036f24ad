/*
 * Builds the Okta sign-in redirect by replacing every login-URL placeholder in the row's template
 * with the row's login-url. The protocol and host name arguments are ignored.
 */
package com.lanvadex.breeze.saml.samltemplateimplementation;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.saml.samltemplateinterface.SAMLTemplateInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OktaSAMLTemplate implements SAMLTemplateInterface
{

    static private final Logger logger = LogManager.getLogger( OktaSAMLTemplate.class );

    public static final String SAML_NAME = "Okta";
    public static final String LOGIN_SAML_TEMPLATE = "{$LOGIN_URL}";

    @Override
    public String getSPRedirectURL( Row samlInfo, String hostProto, String hostName )
    {

        // These start empty, like the other templates, so a failed read leaves loginTemplate
        // empty when replace is called below.
        String loginTemplate = "";
        String metaDataURL = "";
        // The reads stop at the first failure, which is logged and swallowed. So when only the
        // login-url is missing, the template comes back with its placeholder removed.
        try {
            loginTemplate = samlInfo.getString( "template" );
            metaDataURL = samlInfo.getString( "login-url" );
        } catch (StatusException.Invalid e) {
            logger.error( "error in fetching the OktaSAMLTemplate template and login-url" );
        }

        // Template 'A{$LOGIN_URL}B' with login-url 'L' gives 'ALB'. Text without the placeholder
        // passes through unchanged.
        return loginTemplate.replace( OktaSAMLTemplate.LOGIN_SAML_TEMPLATE, metaDataURL );
    }

    @Override
    public String getSSOName()
    {
        return OktaSAMLTemplate.SAML_NAME;
    }
}
