/*
 * Name-value property of an ACL in PPS_ACL_FIELDS, keyed by acl id plus a field-id subkey. Besides
 * being an Info model, it acts as a Dictionary field enum. In that role it hands out a scalar
 * subquery per field, the field id for a name, and fixed insert and update statements for callers
 * to bind.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.util.Mail;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a single acl-field, or property of an Acl
 * But, as part of the Acl View, it also can be an enum
 */
public class AclField extends Dictionary.FieldEnum {
	static private final Logger logger = LogManager.getLogger(AclField.class);
	
	private static final Info.Fields fields = new Info.Fields("PPS_ACL_FIELDS");
	public static final String ID = fields.primaryKey("acl-id");
	public static final String FIELD_ID = fields.addSubkey("field-id");
	public static final String VALUE = fields.addString("value", 0, 512);
	
	/**
	 * Looked up after FIELD_ID is registered; static initialisers run in order, so moving this
	 * line above FIELD_ID would read a map that lacks the entry.
	 */
	private static final Info.Field m_field_id = fields.fields.get(FIELD_ID);
	
	/**
	 * Both statements take their parameters in the same order, value then acl id then field id, so
	 * one binding works for either.
	 */
	private static final String INSERT_STMT = "INSERT INTO pps_acl_fields (value, acl_id, field_id) VALUES (?, ?, ?)";
	private static final String UPDATE_STMT = "UPDATE pps_acl_fields SET value=? WHERE acl_id=? AND field_id=?";
	
	@Override
	protected Info.Fields getFields() { return fields; }
	
	public AclField() { }
	
	public AclField(Id id) throws StatusException
	{
		set(ID, id);
	}

	public AclField(Id id, String fieldId) throws StatusException {
		set(ID, id);
		set(FIELD_ID, fieldId);
	}
	
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
	{
		// The email field must hold a valid address.
		if (getString(FIELD_ID).equals(FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_EMAIL).toString()))
		{
			if (!Mail.validateEmail(getString(VALUE)))
				es.add(new StatusException.Invalid.Format(this.realName(VALUE), 0));
		}
		// Cost-center values may be empty; otherwise they must parse as a long, so "-42" passes
		// while "12a" or a twenty-digit number adds a format error. Errors are appended to es
		// rather than thrown, so both checks run.
		if (getString(FIELD_ID).equals(FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_AD_COST_CENTER).toString()))
		{
			String value = getString(VALUE);
			if (!value.equals(""))
			{
				try{
					Long.parseLong(value);
				}
				catch (NumberFormatException ex){
					es.add(new StatusException.Invalid.Format(FieldName.AF_AD_COST_CENTER, 1));
				}
			}
		}
	}
	
	/**
	 * Returns a column expression. For example, field id 7 and pk "a.acl_id" give (SELECT af.value
	 * FROM pps_acl_fields af WHERE af.field_id=7 AND af.acl_id=a.acl_id) AS the db form of the
	 * field name. pk is inserted as SQL text.
	 */
	public String getSelect(String field, String pk) throws Exception {
		long field_id = Row.parseLong(field, m_field_id.name);
		return "(SELECT af.value FROM pps_acl_fields af" +
			" WHERE af.field_id=" + field_id +
			" AND af.acl_id=" + pk + ") AS " + Dictionary.xmlToDb(field);
	}
	
	
	/**
	 * Get's the field id for an xml name
	 */
	@Override
	public long getFieldId(String xml_name) throws Exception {
		return Row.parseLong(xml_name, m_field_id.name);		
	}
	
	public String getInsert()
	{
		return INSERT_STMT;
	}
	
	public String getUpdate() 
	{
		return UPDATE_STMT;
	}
}
