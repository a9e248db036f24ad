/*
 * Maps per-identity-provider field values in pps_idp_fields, one row per provider id and field id,
 * as a Dictionary.FieldEnum. getSelect builds a scalar subquery that reads one field's value for a
 * given key. getInsert and getUpdate supply the write statements. In getSelect and getFieldId the
 * field id comes from parsing a field name with Row.parseLong and the FIELD_ID column name.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IDPField extends Dictionary.FieldEnum
{
	static private final Logger logger = LogManager.getLogger(IDPField.class);
	public IDPField() { super(); }
	@Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}
	
	/**
	 * Stores the given id under ID, the idp-id key; the parameter name does not change which
	 * column is set.
	 */
	public IDPField(Id principalId) throws StatusException
    {
        super();
        set(ID,principalId);
    }
    
    public IDPField(Id idpId, String fieldId) throws StatusException
    {
        super();
        set(ID,idpId);
        set(FIELD_ID,fieldId);
    }

    @Override protected Fields getFields() { return fields; }
	
	private static final Fields fields = new Fields("PPS_IDP_FIELDS");
	public static final String ID = fields.primaryKey("idp-id");
	public static final String FIELD_ID = fields.addSubkey("field-id");
	public static final String VALUE = fields.addString("value",0,512);
    
    /**
     * Looked up after FIELD_ID is registered. Declaring it above FIELD_ID would look up with a key
     * that is still null, because static code runs in textual order.
     */
    private static final Info.Field m_field_id = fields.fields.get(FIELD_ID);

    public String getSelect(String field_name, String pk) throws Exception
    {
        // Because field_id is a long, only a number enters the SQL from field_name. pk is placed
        // into the text as given, so it must be an SQL expression such as a column of the outer
        // query. With an id of 12 and a pk of p.id, the result begins (SELECT af.value FROM
        // pps_idp_fields af WHERE af.field_id=12 AND af.idp_id=p.id).
        long field_id = Row.parseLong(field_name,m_field_id.name);
        return "(SELECT af.value FROM pps_idp_fields af WHERE af.field_id=" +
            field_id + " AND af.idp_id=" + pk + ") AS " + Dictionary.xmlToDb(field_name);
    }
	
	public long getFieldId(String field_name) throws Exception
	{
		return Row.parseLong(field_name,m_field_id.name);
	}

    /**
     * Both statements bind value, idp_id and field_id in that order, so a caller can fill the
     * three parameters the same way whether it inserts or updates.
     */
    private static final String INSERT_STMT = "INSERT INTO pps_idp_fields (value, idp_id, field_id) VALUES (?, ?, ?)";
    private static final String UPDATE_STMT = "UPDATE pps_idp_fields SET value=? WHERE idp_id=? AND field_id=?";
    
    public String getInsert(){ return INSERT_STMT; }
    public String getUpdate(){ return UPDATE_STMT; }
	
}
