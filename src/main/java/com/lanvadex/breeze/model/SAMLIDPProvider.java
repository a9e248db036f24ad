/*
 * Describes the stored settings of one account's SAML identity provider, kept in the PPS_SAML_IDP
 * table. The field list is built once in static initializers and handed to the Info base class
 * through getFields. The account id is the primary key, so the Id constructor sets only that key.
 * The Row constructor passes a row to the base class, and the empty constructor leaves every field
 * unset. validate adds no checks, so the only bounds are the ones declared with each field.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAMLIDPProvider extends Info
{
    private static final Logger logger = LogManager.getLogger(SAMLIDPProvider.class);

    private static final Fields fields = new Fields( "PPS_SAML_IDP" );

    // Fields ---------------------------------------------------------------

    public static final String ACCOUNT_ID                   = fields.primaryKey( "account-id");
    /**
     * String fields here take 1 and 255 after the name. The exceptions are IDP_CERTIFICATE, which
     * allows 3000, and the provisioning setting, which allows 6.
     */
    public static final String LOGIN_URL                    = fields.addString( "login-url", 1, 255 );
    public static final String ENTITY_ID                    = fields.addString( "entity-id", 1, 255 );
    public static final String IDP_CERTIFICATE              = fields.addString( "idp-certificate", 1, 3000 );
    public static final String SSO_DOMAIN                   = fields.addString( "sso-domain", 1, 255 );
    public static final String DISABLED                     = fields.addDisabled();
    public static final String ON_DEMAND_USER_PROVISIONING  = fields.addString( "on-demand-user-provisioning" , 1, 6);
    public static final String SAML_TEMPLATE_ID              = fields.addLong( "saml-template-id" );

    // Abstract/Override ----------------------------------------------------

    protected Fields getFields() { return fields; }

    public SAMLIDPProvider() { }

    public SAMLIDPProvider(Row row) { super(row); }

    public SAMLIDPProvider(Id accountId) throws StatusException
    {
        set(ACCOUNT_ID, accountId);
    }

    // Logic ----------------------------------------------------------------

    protected void validate( Context ctx, List<StatusException> es ) throws StatusException.Invalid
    {

    }
}
