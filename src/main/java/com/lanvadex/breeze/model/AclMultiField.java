/*
 * Rows of PPS_ACL_MULTI_FIELDS, each with its own df-id key and plain acl and field ids, so
 * nothing in the key stops several values for one ACL field. Each row carries a value, an optional
 * description and a disabled flag, and validate adds no checks.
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

public class AclMultiField extends Info {
	static private final Logger logger = LogManager.getLogger(AclMultiField.class);
	
	private static final Info.Fields fields = new Info.Fields("PPS_ACL_MULTI_FIELDS");
	
	public static final String ID = fields.addKey("df-id");
	public static final String ACL_ID = fields.addId("acl-id");
	public static final String FIELD_ID = fields.addId("field-id");
	public static final String VALUE = fields.addString("value", 1, 60);
	public static final String DESCRIPTION = fields.addString("description", 0, 250);
	public static final String DISABLED = fields.addDisabled();
	
	@Override
	protected Fields getFields() { return fields; }
	
	public AclMultiField() { }
	
	public AclMultiField(Context ctx, Row row) {
		super(ctx, row);
	}
	
	public AclMultiField(Row row) {
		super(row);
	}
	
	public AclMultiField(Id id) throws StatusException
	{
		set(ID, id);
	}

	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
	}
}
