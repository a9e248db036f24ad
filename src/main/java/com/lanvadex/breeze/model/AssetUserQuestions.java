/*
 * Questions tied to an asset are modelled with a static Fields registry keyed by question-id. It
 * also holds the sco id, a description of up to 2048 and the transcript id, and getFields returns
 * the registry to Info.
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
 * Contains asset questions.
 */
public class AssetUserQuestions extends Info
{
	static final private Logger logger = LogManager.getLogger(AssetUserQuestions.class);

	static private final Fields fields = new Fields("PPS_ASSET_USER_QUESTIONS");
	@Override
	protected Fields getFields() { return fields; }


	/**
	 * AssetUserQuestionResponse uses the same "question-id" name for its own ID field.
	 */
	public static final String ID					= fields.primaryKey("question-id");

	public static final String SCO_ID				= fields.addId("sco-id");
	public static final String DESCRIPTION			= fields.addString("description", 0, 2048);
	public static final String TRANSCRIPT_ID		= fields.addId("transcript-id");


	/* default constructor for use by reflection */
	public AssetUserQuestions() {}
	public AssetUserQuestions(Row row)               { super(row); }
	public AssetUserQuestions(Id id) throws StatusException { set(ID, id); }

	/* no custom validations */
	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}
}
