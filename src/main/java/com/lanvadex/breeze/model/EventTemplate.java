/*
 * Models the PPS_EVENT_TEMPLATES record. A shared static Fields registry names an id key, the
 * owning account, a template name and a one-character status whose codes an enum maps to names.
 * Instances are built empty, from a Row, or from a String or Id key, and validate adds no errors.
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

public class EventTemplate extends Info
{
	static private final Logger logger = LogManager.getLogger(EventTemplate.class);
	
	public EventTemplate()
	{
		super();
	}
	
	public EventTemplate(Row row)
	{
		super(row);
	}
	
	/**
	 * The String and Id forms both store the given value under EVENT_TEMPLATE_ID through set.
	 */
	public EventTemplate(String templateId) throws StatusException
	{
		set(EVENT_TEMPLATE_ID, templateId);
	}
	
	public EventTemplate(Id templateId) throws StatusException
	{
		set(EVENT_TEMPLATE_ID, templateId);
	}
	
	@Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}
	@Override public Fields getFields() { return fields; }

	private static final Fields fields = new Fields("PPS_EVENT_TEMPLATES");
	public static final String EVENT_TEMPLATE_ID	= fields.primaryKey("event-template-id");
	public static final String ACCOUNT_ID			= fields.addId("account-id");
	public static final String EVENT_TEMPLATE_NAME	= fields.addString("event-template-name",0,256);
	public static final String EVENT_TEMPLATE_STATUS  		    = fields.addChar("event-template-status");
	/**
	 * Status codes are characters: a stored 'E' reads as enabled and 'D' as disabled. The enum is
	 * created after the status column so that it can refer to that column.
	 */
	public static final Enum ENUM_STATUS                               = fields.addEnum(EVENT_TEMPLATE_STATUS);
	public static final String STATUS_ENABLED			  			  = ENUM_STATUS.add('E',"enabled");
	public static final String STATUS_DISABLED        			 		 = ENUM_STATUS.add('D',"disabled");
}
