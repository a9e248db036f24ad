/*
 * Asset interaction records are modelled with a static Fields registry holding the interaction id,
 * the asset it belongs to, display data and two numeric enums. One enum gives the interaction type
 * and the other the input data type, each mapping a stored number to a name string.
 * getLocalizedTypeString checks a type name against the type enum before looking up its message
 * for the caller's language.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains asset interaction data.
 */

public class AssetInteraction extends Info
{
	static final private Logger logger = LogManager.getLogger(AssetInteraction.class);

	static private final Fields fields = new Fields("PPS_ASSET_INTERACTIONS");
	@Override
	protected Fields getFields() { return fields; }

	public static final String ID					= fields.primaryKey("interaction-id");
	public static final String SOURCE_INTERACTION_ID = fields.addId("source-interaction-id");

	public static final String ASSET_ID				= fields.addId("asset-id");
	public static final String NAME					= fields.addString("name", 1, 64);
	public static final String TYPE					= fields.addLong("interaction-type");
	public static final String DISPLAY_SEQ			= fields.addLong("display-seq");
	public static final String DESCRIPTION			= fields.addString("description", 0, 2048);
	public static final String IS_REQUIRED 			= fields.addBoolean("is-required");
	public static final String INPUT_DATA_TYPE		= fields.addLong("input-data-type");
	public static final String DEFAULT_VALUE		= fields.addString("default-value", 0, 100);

	/**
	 * Input data types are stored as the numbers 0 to 5, each registered with a name ending in
	 * "-interaction".
	 */
	public static final Enum ENUM_INPUT_DATA_TYPE		    = fields.addEnum(INPUT_DATA_TYPE);
	public static final String DATA_TYPE_EMAIL 				= ENUM_INPUT_DATA_TYPE.add(0, "email-interaction");
	public static final String DATA_TYPE_PASSWORD			= ENUM_INPUT_DATA_TYPE.add(1, "password-interaction");
	public static final String DATA_TYPE_NUMERIC			= ENUM_INPUT_DATA_TYPE.add(2, "numeric-interaction");
	public static final String DATA_TYPE_TEXT			 	= ENUM_INPUT_DATA_TYPE.add(3, "text-interaction");
	public static final String DATA_TYPE_URL				= ENUM_INPUT_DATA_TYPE.add(4, "url-interaction");
	public static final String DATA_TYPE_PHONE_NUMBER		= ENUM_INPUT_DATA_TYPE.add(5, "phone-number-interaction");


	public static final Enum ENUM_TYPE				= fields.addEnum(TYPE);
	// Do not change any values here.
	public static final String TYPE_MATCHING				= ENUM_TYPE.add(0, "matching");
	public static final String TYPE_TRUE_FALSE              = ENUM_TYPE.add(1, "true-false");
	public static final String TYPE_CHOICE                  = ENUM_TYPE.add(2, "choice");
	public static final String TYPE_MULTIPLE_ANSWER         = ENUM_TYPE.add(3, "multiple-answer");
	public static final String TYPE_FILL_IN                 = ENUM_TYPE.add(4, "fill-in");
	/**
	 * Codes 18 and 19 are declared ahead of 5 to 17, so declaration order does not follow the
	 * numbers; together the codes cover 0 through 19 with no gap or repeat.
	 */
	public static final String TYPE_CHECKBOX                = ENUM_TYPE.add(18, "checkbox");
	public static final String TYPE_TEXT_BLOCK              = ENUM_TYPE.add(19, "text-block");

	public static final String TYPE_PERFORMANCE				= ENUM_TYPE.add(5, "performance");
	public static final String TYPE_SEQUENCING				= ENUM_TYPE.add(6, "sequencing");
	public static final String TYPE_LIKERT					= ENUM_TYPE.add(7, "likert");
	public static final String TYPE_NUMERIC					= ENUM_TYPE.add(8, "numeric");
	public static final String TYPE_GENERIC					= ENUM_TYPE.add(9, "generic");
	public static final String TYPE_SLIDE_VIEW				= ENUM_TYPE.add(10, "slide-view");
	public static final String TYPE_LESSON_LOCATION			= ENUM_TYPE.add(11, "lesson-location");
	public static final String TYPE_CORE					= ENUM_TYPE.add(12, "core");
	public static final String TYPE_FILL_IN_LONG 			= ENUM_TYPE.add(13, "long-fill-in");
	public static final String TYPE_TRACKING_ID 			= ENUM_TYPE.add(14, "tracking-id");
	public static final String TYPE_TELEPHONY_TOKEN 		= ENUM_TYPE.add(15, "telephony-token");
	/**
	 * The constant name TYPE_OPEN_ENDED differs from its registered name "short-answer"; callers
	 * pass the registered name.
	 */
	public static final String TYPE_OPEN_ENDED				= ENUM_TYPE.add(16, "short-answer");
	public static final String TYPE_HOTSPOT 				= ENUM_TYPE.add(17, "hotspot");

	/* default constructor for use by reflection */
	public AssetInteraction() {}
	public AssetInteraction(Row row)               { super(row); }
	public AssetInteraction(Id id) throws StatusException { set(ID, id); }

	/**
	 * Returns the message text for a type name such as "choice", read from LocalizedMessages in
	 * the context's language; the result is cast to String.
	 */
	public static String getLocalizedTypeString(Context ctx, String typeString) throws Exception {
		// Null input, input matching the "" check, or any name not in ENUM_TYPE throws NoSuchItem.
		// For example "choice" passes on to the lookup, while "essay" throws.
		if (null == typeString || "" == typeString || !ENUM_TYPE.contains(typeString)) {
			throw new StatusException.Invalid.NoSuchItem(typeString, 1);
		}
		return (String) LocalizedMessages.getMessage(ctx.getLanguage(), typeString, true);
	}

	/* no custom validations */
	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}
}
