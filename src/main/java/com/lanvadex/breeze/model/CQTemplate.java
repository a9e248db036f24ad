/*
 * Templates are modelled with a static Fields registry keyed by template-id. It holds owning
 * account and principal ids, naming and path strings, two one-character enums for template type
 * and access, and the created, modified and disabled fields from Fields. Instances are built
 * empty, from a Row with or without a Context, or from a template id given as a String or an Id.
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

/**
 * Contains template data.
 */
 
public class CQTemplate extends Info {
	static final private Logger logger = LogManager.getLogger(CQTemplate.class);

	static private final Fields fields = new Fields("PPS_CQ_TEMPLATES");

	public static final String TEMPLATE_ID 	= fields.primaryKey("template-id");
	public static final String ACCOUNT_ID 	= fields.addId("account-id");
	public static final String PRINCIPAL_ID = fields.addId("principal-id");
	public static final String NAME 		= fields.addString("name", 0, 256);
	public static final String DISPLAY_NAME = fields.addString("display-name", 0, 256);
	public static final String PATH 		= fields.addString("path", 0, 256);

	/**
	 * Template type is one character: M for email, E for event.
	 */
	public static final String TEMPLATE_TYPE = fields.addChar("template-type");
	public static final Info.Enum ENUM_TYPE  = fields.addEnum(TEMPLATE_TYPE);
	public static final String TYPE_EMAIL = ENUM_TYPE.add('M', "template-type-email");
	public static final String TYPE_EVENT = ENUM_TYPE.add('E', "template-type-event");

	public static final String ACCESS = fields.addChar("access");
	/**
	 * Access is one character: S for shared, O for owner. IS_SHARED is a separate boolean field,
	 * and nothing here keeps the two in step.
	 */
	public static final Info.Enum ENUM_ACCESS = fields.addEnum(ACCESS);
	public static final String ACCESS_SHARED = ENUM_ACCESS.add('S', "shared");
	public static final String ACCESS_OWNER = ENUM_ACCESS.add('O', "owner");

	public static final String IS_SHARED = fields.addBoolean("is-shared");
	/**
	 * Fields supplies the created, modified and disabled columns, so their names are not spelled
	 * out here.
	 */
	public static final String DATE_CREATED 	= fields.addCreated();
	public static final String DATE_MODIFIED 	= fields.addModified();
	public static final String DISABLED 		= fields.addDisabled();
	

	/* default constructor for use by reflection */
	public CQTemplate() {}

	public CQTemplate(Row row) { super(row); }
	
	public CQTemplate(Context ctx, Row row) { super(ctx, row); }
	
	/**
	 * Both id constructors set only TEMPLATE_ID, one from a String and one from an Id.
	 */
	public CQTemplate(String templateId) throws StatusException { set(TEMPLATE_ID, templateId); };

	public CQTemplate(Id templateId) throws StatusException { set(TEMPLATE_ID, templateId); };

	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {};

	@Override
	public Fields getFields() { return fields; }
}
