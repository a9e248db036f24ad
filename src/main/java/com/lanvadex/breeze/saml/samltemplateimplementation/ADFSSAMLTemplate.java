/*
 * Builds the ADFS sign-in redirect by plain text substitution on the row's stored template. The
 * login-URL, protocol and host-name placeholders are replaced in that order, and every occurrence
 * of each is replaced.
 */
package com.lanvadex.breeze.saml.samltemplateimplementation;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.saml.samltemplateinterface.SAMLTemplateInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ADFSSAMLTemplate implements SAMLTemplateInterface
{
    static private final Logger logger = LogManager.getLogger( ADFSSAMLTemplate.class );

    public static final String SAML_NAME = "ADFS";
    public static final String LOGIN_SAML_TEMPLATE = "{$LOGIN_URL}";
    public static final String RELAY_STATE_SAML_TEMPLATE = "{$RELAYSTATE}";
    public static final String SAML_PROTO = "{$SAMLPROTO}";
    public static final String SAML_HOSTNAME = "{$SAMLHOSTNAME}";
    
    @Override
    public String getSPRedirectURL( Row samlInfo, String hostProto, String hostName )
    {

        String loginTemplate = "";
        String metaDataURL = "";
        // If the template read fails, neither value is set and the result is an empty string. If
        // only the login-url read fails, its placeholder is replaced by nothing.
        try {
            loginTemplate = samlInfo.getString( "template" );
            metaDataURL = samlInfo.getString( "login-url" );
        } catch (StatusException.Invalid e) {
            logger.error( "error in fetching the ADFS template and login-url" );
        }

        // Order matters because placeholders carried in by the login-url are expanded by the next
        // two steps. For example, login-url '{$SAMLPROTO}x' with hostProto 'p' ends as 'px'. A
        // null hostProto or hostName makes replace throw NullPointerException.
        String loginURLReplaced = loginTemplate.replace( ADFSSAMLTemplate.LOGIN_SAML_TEMPLATE, metaDataURL );
        String protoURLReplaced = loginURLReplaced.replace( ADFSSAMLTemplate.SAML_PROTO,  hostProto );
        return protoURLReplaced.replace( ADFSSAMLTemplate.SAML_HOSTNAME,  hostName );
    }

    @Override
    public String getSSOName()
    {
        return ADFSSAMLTemplate.SAML_NAME;
    }
}
