/*
 * Maps an identity-provider name to a newly created redirect-template object. Each call returns a
 * fresh instance, and any name not listed gets the Custom template.
 */
package com.lanvadex.breeze.saml.samltemplateinterface;

import com.lanvadex.breeze.saml.samltemplateimplementation.ADFSSAMLTemplate;
import com.lanvadex.breeze.saml.samltemplateimplementation.CustomSAMLTemplate;
import com.lanvadex.breeze.saml.samltemplateimplementation.DefaultSAMLTemplate;
import com.lanvadex.breeze.saml.samltemplateimplementation.GsuiteSAMLTemplate;
import com.lanvadex.breeze.saml.samltemplateimplementation.OktaSAMLTemplate;

public class GetSAMLFactory
{

    public static final String DEFAULT_SAML_NAME = "Default";
    public static final String OKTA_SAML_NAME = "Okta";
    public static final String ADFS_SAML_NAME = "ADFS";
    public static final String GSUITE_SAML_NAME = "GSuite";
    public static final String CUSTOM_SAML_NAME = "Custom";


    public static SAMLTemplateInterface getPlan( String samlTypeName) {

        // Matching is exact and case-sensitive, so names such as 'okta' or 'gsuite' reach the
        // default branch and get a Custom template. A null name makes the switch throw
        // NullPointerException.
        switch (samlTypeName ) {
            case DEFAULT_SAML_NAME:
                return new DefaultSAMLTemplate();
            case OKTA_SAML_NAME:
                return new OktaSAMLTemplate();
            case ADFS_SAML_NAME:
                return new ADFSSAMLTemplate();
            case GSUITE_SAML_NAME:
                return new GsuiteSAMLTemplate();
            case CUSTOM_SAML_NAME:
                return new CustomSAMLTemplate();
            // This gives the same result as the explicit Custom case.
            default:
                return new CustomSAMLTemplate();

        }

    }

}
