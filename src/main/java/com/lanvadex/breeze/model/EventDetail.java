/*
 * Models the PPS_EVENT_DETAILS record as an Info: a static Fields registry, built once when the
 * class loads, names every column. Each public String constant holds what the registering call
 * returned, and callers pass these constants to set and the other accessors, as the Id constructor
 * does with EVENT_ID. Four Enum objects map numeric codes in four columns to names. Instances are
 * built empty, from a Row, from a Context and a Row, or from an id. getFields hands the shared
 * registry to Info, and validate reports nothing.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class EventDetail extends Info
{
	
	public EventDetail() throws Exception
	{
		super();
	}
	public EventDetail(Row row)
	{
		super(row);
	}
	public EventDetail(Context ctx,Row row)
	{
		super(ctx,row);
	}
	/**
	 * No super call is written, so Info's no-argument constructor runs implicitly first; only
	 * EVENT_ID is then set, giving an object that carries just its key.
	 */
	public EventDetail(Id eventID) throws Exception
	{
		set(EVENT_ID, eventID);
	}

	@Override
	protected Fields getFields() {return fields;}
	@Override
	protected void validate(Context ctx, List<StatusException> es) throws Exception {}

	/**
	 * Must stay above every constant that uses it: static initializers run in textual order, so a
	 * constant declared before it would call a method on a null fields and class loading would
	 * fail.
	 */
	private static final Fields fields = new Fields("PPS_EVENT_DETAILS");
	public static final String EVENT_ID						= fields.primaryKey("event-id");
	public static final String SPEAKER_NAME					= fields.addString("speaker-name",0,60);
	public static final String SPEAKER_BRIEF_OVERVIEW 		= fields.addString("speaker-brief-overview",0,500);
	public static final String SPEAKER_DETAILED_OVERVIEW 	= fields.addString("speaker-detailed-overview",0,1000);
	public static final String IMG_EVENT_LISTING			= fields.addString("event-listing",0,254); 
	public static final String IMG_EVENT_BANNER_SMALL		= fields.addString("event-banner-small",0,254);
	public static final String IMG_EVENT_BANNER_LARGE		= fields.addString("event-banner-large",0,254);
	public static final String IMG_SPEAKER					= fields.addString("speaker-image",0,254);
	public static final String IMG_EVENT_LISTING_ALT_TEXT			= fields.addString("event-listing-alt-text",0,254); 
	public static final String IMG_EVENT_BANNER_SMALL_ALT_TEXT 		= fields.addString("event-banner-small-alt-text",0,254);
	public static final String IMG_EVENT_BANNER_LARGE_ALT_TEXT		= fields.addString("event-banner-large-alt-text",0,254);
	public static final String IMG_SPEAKER_ALT_TEXT			= fields.addString("speaker-image-alt-text",0,254);
	public static final String CQ_EVENT_TEMPLATE				= fields.addLong("cq-event-template");
	public static final String EMAIL_CAMPAIGN_ID			= fields.addString("email-campaign-id",0,64);
	public static final String EVENT_CATEGORY				= fields.addLong("event-category");
	public static final String REGISTRATION_TYPE			= fields.addLong("registration-type");
	public static final String PASSWORD_BYPASS				= fields.addBoolean("password-bypass");
	public static final String IS_REGISTRATION_LIMIT_ENABLED = fields.addBoolean("is-registration-limit-enabled");
	public static final String REGISTRATION_LIMIT      		= fields.addLong("registration-limit");
	public static final String THRESHOLD_REG_LIMIT_PCT 		= fields.addLong("threshold-reg-limit-pct");
	public static final String EVENT_VERSION				= fields.addLong("event-version");
	public static final String EVENT_STATUS         		= fields.addLong("event-status");
	public static final String REMOTE_CQ_TEMPLATE			= fields.addBoolean("remote-cq-template");
	public static final String LIST_CONTENT_ID				= fields.addLong("list-content-id");
	
	/**
	 * Each enum is tied to EVENT_ID and to the column whose codes it names, and is created only
	 * after that column is registered above.
	 */
	public static final Enum ENUM_EVENT_CATEGORY						  = fields.addEnum(EventDetail.EVENT_ID,EVENT_CATEGORY);
	public static final Enum ENUM_REGISTRATION_TYPE = fields.addEnum(EventDetail.EVENT_ID, REGISTRATION_TYPE);	
	public static final Enum ENUM_EVENT_VERSION                           = fields.addEnum(EventDetail.EVENT_ID,EVENT_VERSION);
	public static final Enum ENUM_EVENT_STATUS			  				  = fields.addEnum(EventDetail.EVENT_ID, EVENT_STATUS);
	/**
	 * Category codes are 1 for ondemand and 2 for live; no code 0 is named.
	 */
	public static final String EVENT_TYPE_ONDEMAND = ENUM_EVENT_CATEGORY.add(1,"ondemand");
	public static final String EVENT_TYPE_LIVE     = ENUM_EVENT_CATEGORY.add(2,"live");
	
	
	public static final String REGISTRATION_TYPE_ADVANCE_AND_INTIME	= ENUM_REGISTRATION_TYPE.add(1, "advance-and-intime");
	public static final String REGISTRATION_TYPE_ADVANCE			= ENUM_REGISTRATION_TYPE.add(2, "advance");
	public static final String REGISTRATION_TYPE_IN_TIME			= ENUM_REGISTRATION_TYPE.add(3, "intime");
	public static final String EVENT_VERSION_1                       = ENUM_EVENT_VERSION.add(1,"version-1");
	public static final String EVENT_VERSION_2              		  = ENUM_EVENT_VERSION.add(2, "version-2");
	/**
	 * Status codes start at 0, unlike the other enums here, so a stored status of 0 reads as
	 * not-cancelled and 1 as cancelled.
	 */
	public static final String EVENT_STATUS_NOT_CANCELLED		  = ENUM_EVENT_STATUS.add(0, "not-cancelled");
	public static final String EVENT_STATUS_CANCELLED = ENUM_EVENT_STATUS.add(1, "cancelled");
	/**
	 * These two columns are registered last, after the enum values, so they follow all other
	 * columns in the order of registration.
	 */
	public static final String SHOW_IN_CATALOG				= fields.addBoolean("show-in-catalog");
	public static final String IS_SOCIAL_ENABLED			= fields.addBoolean("is-social-enabled");
}
