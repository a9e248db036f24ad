/*
 * Describes one SAML identity provider template row in the PPS_SAML_IDP_TEMPLATES table, built
 * like the provider record: static field definitions returned by getFields, with the Row
 * constructor passing its row to the Info base class. Both the template id and the account id are
 * declared with primaryKey, yet the Id constructor sets only the template id.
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

public class SAMLIDPTemplates extends Info
{
    private static final Logger logger = LogManager.getLogger( SAMLIDPTemplates.class );
    private static final Fields fields = new Fields( "PPS_SAML_IDP_TEMPLATES" );


    // Fields ---------------------------------------------------------------

    public static final String TEMPLATE_ID          = fields.primaryKey( "template-id" );
    public static final String ID                   = fields.primaryKey( "account-id");
    /**
     * The template URL and the SAML name both take strings bounded by 1 and 255, as the provider's
     * string fields do.
     */
    public static final String TEMPLATE_URL         = fields.addString( "template-url", 1, 255 );
    public static final String SAML_NAME            = fields.addString( "saml-name", 1, 255 );
    public static final String DISABLED             = fields.addDisabled();

    // Abstract/Override ----------------------------------------------------

    protected Fields getFields() { return fields; }

    public SAMLIDPTemplates() { }

    public SAMLIDPTemplates(Row row) { super(row); }

    public SAMLIDPTemplates(Id templateId) throws StatusException
    {
        set(TEMPLATE_ID, templateId);
    }

    // Logic ----------------------------------------------------------------

    protected void validate( Context ctx, List<StatusException> es ) throws StatusException.Invalid
    {

    }
}
