package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.IDPField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IDPDAL {

    /**
     * Logger for this class.
     */
    private static final Logger logger = LogManager.getLogger(IDPDAL.class);

    /**
     * Get all the field-value pairs for the given idpId.
     * 
     * @param idpId
     *            Id of the IDP
     * @return Rows containing all the fields and values for the IDP id
     * @throws Exception
     *             An unexpected error occurred.
     */
    public static Rows getIdpFieldInfo(Context ctx, Id idpId) throws Exception {

        // Returns one row per field stored for the IDP; an unknown id gives no rows rather than an
        // error.
        Statement ps = ctx.prepareStatement("SELECT * FROM PPS_IDP_FIELDS WHERE idp_id = ?");
        ps.setId(1, idpId);
        return ps.getRows();
    }

    public static Rows getIdpInfo(Context ctx) throws Exception {

        // Selects every IDP's name field, so the result holds one row per configured IDP.
        Statement ps = ctx.prepareStatement("SELECT * FROM PPS_IDP_FIELDS WHERE FIELD_ID = ?");
        IDPField idpFieldObj = new IDPField();
        // The numeric field id for the IDP name is looked up through IDPField rather than fixed in
        // the SQL.
        ps.setLong(1, idpFieldObj.getFieldId(FieldName.AF_IDP_NAME));
        return ps.getRows();
    }

    public static Rows getIdpId(Context ctx, Id fieldId, String value) throws Exception {
        // Returns Rows instead of Row, in case there are multiple
        // occurrences of idp_id for same field-id and value
        Statement ps = ctx.prepareStatement("SELECT IDP_ID FROM PPS_IDP_FIELDS WHERE FIELD_ID = ? AND VALUE = ? ");
        ps.setId(1, fieldId);
        ps.setString(2, value);
        Rows rows = ps.getRows();
        // Reading the first row forces an error when nothing matched, so callers never receive an
        // empty result silently.
        rows.getRow(); // To check whether if null was returned
                       // from getRows()
        return rows;
    }

    // Gets the field-Id from PPS_FIELD_NAMES table for the given field
    // dependent on the parameter passed
    public static Rows getFieldsLike(Context ctx, String xmlNameLike) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT FIELD_ID FROM PPS_FIELD_NAMES WHERE XML_NAME LIKE ?");
        // A trailing wildcard makes this a prefix match; any % or _ already in the argument also
        // acts as a wildcard.
        ps.setString(1, xmlNameLike.concat("%"));
        return ps.getRows();
    }

    // Gets the field name from PPS_FIELD_NAMES table for the given field Id
    public static Row getFieldName(Context ctx, Id fieldId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT FIELD_ID, XML_NAME FROM PPS_FIELD_NAMES WHERE FIELD_ID = ?");
        ps.setId(1, fieldId);
        return ps.getRow();
    }

    // Gets the IDP id from the ACL fields of the current account
    public static Id getIdpIDFromAclField(Context ctx) throws Exception {
        // The inner query matches by LIKE, so a field name containing wildcard characters could
        // select more than one field id.
        Statement ps = ctx
                .prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE acl_id = ? AND field_id IN "
                        + "(SELECT field_id FROM PPS_FIELD_NAMES WHERE xml_name like ?)");
        ps.setId(1, ctx.getAccount());
        ps.setString(2, FieldName.AF_IDP_ID);
        // Throws if the current account has no stored IDP id, because getRow is dereferenced
        // directly.
        return ps.getRow().getId("value");
    }

    // Gets the IDP end provider name from the ACL fields of the current account
    public static String getIdpEndProviderNameFromAclField(Context ctx) throws Exception {
        Statement ps = ctx
                .prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE acl_id = ? AND field_id IN "
                        + "(SELECT field_id FROM PPS_FIELD_NAMES WHERE xml_name like ?)");
        ps.setId(1, ctx.getAccount());
        ps.setString(2, FieldName.AF_IDP_END_PROVIDER_NAME);
        return ps.getRow().getString("value");
    }

    // Gets the field value for the given idp-id and field-id
    public static Rows getIdpName(Context ctx, Id idpId, long fieldId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT VALUE FROM PPS_IDP_FIELDS WHERE IDP_ID = ? AND FIELD_ID = ? ");
        ps.setId(1, idpId);
        ps.setLong(2, fieldId);
        // The first read only checks that a value exists; the statement is then run a second time
        // to return all matching rows.
        Row tempRow = ps.getRow(); // To check whether if null was returned
                                   // from getRows()
        tempRow.getString(IDPField.VALUE);
        return ps.getRows();
    }

    // Gets the IDP id from the ACL fields of the given account
    public static Id getIdpIDFromAccountId(Context ctx, Id accountID) throws Exception {
        // Same lookup as getIdpIDFromAclField, but for an explicit account instead of the
        // context's account.
        Statement ps = ctx
                .prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE acl_id = ? AND field_id IN "
                        + "(SELECT field_id FROM PPS_FIELD_NAMES WHERE xml_name like ?)");
        ps.setId(1, accountID);
        ps.setString(2, FieldName.AF_IDP_ID);
        return ps.getRow().getId("value");
    }

    // Gets the IDP end provider name from the ACL fields of the given account
    public static String getIdpEndProviderNameFromAccountId(Context ctx, Id accountID) throws Exception {
        // Same lookup as getIdpEndProviderNameFromAclField, but for an explicit account.
        Statement ps = ctx
                .prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE acl_id = ? AND field_id IN "
                        + "(SELECT field_id FROM PPS_FIELD_NAMES WHERE xml_name like ?)");
        ps.setId(1, accountID);
        ps.setString(2, FieldName.AF_IDP_END_PROVIDER_NAME);
        return ps.getRow().getString("value");
    }
}
