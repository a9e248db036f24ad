/*
 * Models one per-interaction detail row of PPS_TRANSCRIPT_DETAILS, keyed by the owning transcript
 * id plus an interaction subkey, with scaled and raw scores, the score range and a response text
 * of up to 2048 characters. Creation and modification dates are registered through addCreated and
 * addModified, and validate adds no checks.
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

public class TranscriptInteraction extends Info {
	private static final Logger logger = LogManager.getLogger(TranscriptInteraction.class);
	private static final Fields fields = new Fields("PPS_TRANSCRIPT_DETAILS");
	public static final String ID = fields.primaryKey("transcript-id");
	public static final String INTERACTION_ID = fields.addSubkey("interaction-id");
	public static final String SCORE = fields.addLong("score");
	public static final String SCORE_RAW = fields.addLong("score-raw");
	public static final String SCORE_MAX = fields.addLong("score-max");
	public static final String SCORE_MIN = fields.addLong("score-min");
	public static final String RESPONSE = fields.addString("response",0,2048);
	public static final String DATE_CREATED = fields.addCreated();
	public static final String DATE_MODIFIED = fields.addModified();
	
	@Override
	protected Fields getFields() {
		return fields;
	}

	public TranscriptInteraction() {
	}

	public TranscriptInteraction(Row row) {
		super(row);
	}

	/**
	 * Sets only the transcript part of the key; INTERACTION_ID must be set separately to address a
	 * single interaction.
	 */
	public TranscriptInteraction(Id id) throws StatusException {
		set(ID, id);
	}

	@Override
	protected void validate(Context context, List<StatusException> sequence)
			throws StatusException.Invalid 
	{
	}
}
