/*
 * Models a custom field definition stored in PPS_FIELDS. Its data type and the kind of object it
 * belongs to are each kept as a numeric code that an enum maps to a name. validate checks one
 * rule: turning on a field's disabled flag is refused when the stored copy of that field is marked
 * primary, which needs a database read through the Context. The static block at the end makes
 * OBJECT_TYPE a key once all columns and enums exist.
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

public class Field extends Info
{
	@Override protected Fields getFields() { return fields; }
	
	static private final Logger logger = LogManager.getLogger(Info.Field.class);

	public Field() { super(); }
	public Field(Row row) { super(row); }
	/**
	 * Sets only the primary key, giving the lookup object that validate passes to ctx.fetch.
	 */
	public Field(Id id) throws StatusException { set(ID, id); }
	
	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
	{
		// contains is checked before getBoolean, so an update that leaves DISABLED out is not
		// checked at all; only a true value triggers the database read.
		if ((contains(DISABLED)) && (getBoolean(DISABLED)))
		{
			try
			{
				// inside this class the simple name Field refers to the inherited Info.Field
				Row fieldInfo = ctx.fetch(new com.lanvadex.breeze.model.Field(getId(ID)));
				boolean isPrimary = fieldInfo.getBoolean(IS_PRIMARY);
				if (isPrimary)
					es.add(new StatusException.Invalid.IllegalOperation(DISABLED, 6));
			} catch (Exception ex) {}
			
		}
	}
	
	private static final Fields fields = new Fields("PPS_FIELDS");
	public static final String ID           = fields.primaryKey("field-id");
	public static final String DISPLAY_SEQ  = fields.addLong("display-seq");
	public static final String ACCOUNT_ID   = fields.addSubkey("account-id");
	public static final String NAME         = fields.addString("name",1,60);
	public static final String COMMENTS     = fields.addString("comments",0,256);
	public static final String FIELD_TYPE   = fields.addLong("field-type");		//data type of the values of this field
	public static final String OBJECT_TYPE  = fields.addLong("object-type");		//type of the object this field is part of
	public static final String IS_PRIMARY   = fields.addBoolean("is-primary");		//is this a primary field
	public static final String IS_REQUIRED  = fields.addBoolean("is-required");		//is value required in every object
	public static final String PERMISSION_ID  = fields.addSubkey("permission-id");			//does this field have a permission name
	public static final String DISABLED     = fields.addDisabled();
	
	public static final Enum ENUM_FIELD_TYPE   				= fields.addEnum(FIELD_TYPE);
	public static final String FIELD_TYPE_TEXT					= ENUM_FIELD_TYPE.add(0, "text");
	public static final String FIELD_TYPE_PASSWORD				= ENUM_FIELD_TYPE.add(1, "password");
	public static final String FIELD_TYPE_LONG_TEXT				= ENUM_FIELD_TYPE.add(2, "textarea");
	
	/**
	 * Object type codes run from 0 to 7 with no gaps.
	 */
	public static final Enum ENUM_OBJECT_TYPE   	 			= fields.addEnum(OBJECT_TYPE);
	public static final String OBJECT_TYPE_PRINCIPAL			= ENUM_OBJECT_TYPE.add(0, "object-type-principal");
	public static final String OBJECT_TYPE_ACCOUNT				= ENUM_OBJECT_TYPE.add(1, "object-type-account");
	public static final String OBJECT_TYPE_MEETING				= ENUM_OBJECT_TYPE.add(2, "object-type-meeting");
	public static final String OBJECT_TYPE_CONTENT				= ENUM_OBJECT_TYPE.add(3, "object-type-sco");
	public static final String OBJECT_TYPE_ACTION				= ENUM_OBJECT_TYPE.add(4, "object-type-action");
	public static final String OBJECT_TYPE_HIDDEN				= ENUM_OBJECT_TYPE.add(5, "object-type-hidden");
	public static final String OBJECT_TYPE_READ_ONLY			= ENUM_OBJECT_TYPE.add(6, "object-type-read-only");
	public static final String OBJECT_TYPE_EVENT				= ENUM_OBJECT_TYPE.add(7, "object-type-event");

	static{
		// Runs after every static initializer above it, because Java runs them in textual order,
		// so OBJECT_TYPE is already registered when it is marked as a key.
		fields.setKey(OBJECT_TYPE);
	}
}
