/*
 * A user's answer to an asset question is modelled with a static Fields registry holding the
 * question id, free-text description and transcript id. getFields returns that registry to Info.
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
 * Contains asset questions response detail.
 */
public class AssetUserQuestionResponse extends Info
{
	static final private Logger logger = LogManager.getLogger(AssetUserQuestionResponse.class);

	static private final Fields fields = new Fields("PPS_ASSET_USER_QUESTION_RESPONSES");
	@Override
	protected Fields getFields() { return fields; }

	/**
	 * Unlike AssetUserQuestions, where question-id is the primaryKey, here ID is added with addId;
	 * the constructor taking an Id still sets it.
	 */
	public static final String ID					= fields.addId("question-id");

	public static final String DESCRIPTION			= fields.addString("description", 0, 2048);
	public static final String TRANSCRIPT_ID		= fields.addId("transcript-id");


	/* default constructor for use by reflection */
	public AssetUserQuestionResponse() {}
	public AssetUserQuestionResponse(Row row)               { super(row); }
	public AssetUserQuestionResponse(Id id) throws StatusException { set(ID, id); }

	/* no custom validations */
	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}
}
