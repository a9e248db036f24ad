/*
 * Builds the default sign-in redirect by replacing every login-URL placeholder in the row's
 * template with the row's login-url. The protocol and host name arguments are not used.
 */
package com.lanvadex.breeze.saml.samltemplateimplementation;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.saml.samltemplateinterface.SAMLTemplateInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultSAMLTemplate implements SAMLTemplateInterface
{

    static private final Logger logger = LogManager.getLogger( DefaultSAMLTemplate.class );

    public static final String SAML_NAME = "Default";
    public static final String LOGIN_SAML_TEMPLATE = "{$LOGIN_URL}";

    @Override
    public String getSPRedirectURL( Row samlInfo, String hostProto, String hostName )
    {

        String loginTemplate = "";
        String metaDataURL = "";
        // A failed template read leaves both values empty and yields an empty result. A failed
        // login-url read just deletes the placeholder.
        try {
            loginTemplate = samlInfo.getString( "template" );
            metaDataURL = samlInfo.getString( "login-url" );
        } catch (StatusException.Invalid e) {
            logger.error( "error in fetching the Default template and login-url" );
        }

        // For template 'A{$LOGIN_URL}B' and login-url 'L' the result is 'ALB'. A template without
        // the placeholder is returned unchanged.
        return loginTemplate.replace( DefaultSAMLTemplate.LOGIN_SAML_TEMPLATE, metaDataURL );
    }

    @Override
    public String getSSOName()
    {
        return DefaultSAMLTemplate.SAML_NAME;
    }
}
