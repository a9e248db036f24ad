/*
 * Holds one ticket row per transcript, with a random token and a one-character status. validate
 * fills in a token and the not-attempted status when they are absent, so a ticket saved with only
 * its transcript id still gets both.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SecureHashUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdentityTicket extends Info
{
	private static final Logger logger = LogManager.getLogger(IdentityTicket.class);

	private static final Fields fields = new Fields("PPS_IDENTITY_TICKETS");

	public static final String TRANSCRIPT_ID     = fields.addKey("transcript-id");

	public static final String TOKEN            = fields.addSensitiveString("token", 1, 10);

	public static final String STATUS           = fields.addChar("status");

	public static final String DATE_CREATED     = fields.addCreated();

	public static final Enum   ENUM_STATUS;
	public static final String STATUS_NOT_ATTEMPTED;
	public static final String STATUS_COMPLETED;



	static
	{
		// Runs after the field initializers above, so TOKEN and STATUS already exist here. TOKEN
		// is marked as a subkey, and the status enum is registered against it.
		fields.fields.get(TOKEN).special = Info.Field.SUBKEY;
		ENUM_STATUS = fields.addEnum(TOKEN, STATUS);
		STATUS_NOT_ATTEMPTED  = ENUM_STATUS.add(78, "not-attempted");
		STATUS_COMPLETED = ENUM_STATUS.add(67, "completed");
	}


	@Override
	protected Fields getFields()
	{
		return fields;
	}


	@Override
	protected void validate(Context ctx, List<StatusException> es) throws Exception
	{
		// Only missing values are filled, so a token or status the caller supplied survives
		// validation.
		if(!contains(TOKEN)){
			set(TOKEN, generateToken());
		}
		if(!contains(STATUS)){
			set(STATUS, STATUS_NOT_ATTEMPTED);
		}
	}


	/**
	 * @return a new random token
	 */
	public static String generateToken()
	{
		// Ten characters, matching the upper bound given to the TOKEN field.
		return SecureHashUtil.getRandomString(10);
	}
}
