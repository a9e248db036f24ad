/*
 * Maps rows of the PPS_TRAINING_LICENSE_ACTIVITY table onto an Info record that links a
 * transcript, SCO, account and session to a license status and a count of reserved licenses. Each
 * public String constant is the alias returned when its column is registered on the shared static
 * Fields, and callers pass those aliases to set and get.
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

public class TrainingLicenseActivity extends Info {
	private static final Logger logger = LogManager.getLogger(TrainingLicenseActivity.class);
	private static final Fields fields = new Fields("PPS_TRAINING_LICENSE_ACTIVITY");
	public static final String 	ID = fields.primaryKey("id");
	public static final String 	TRANSCRIPT_ID = fields.addId("transcript-id");
	public static final String 	SCO_ID = fields.addId("sco-id");
	public static final String 	ACCOUNT_ID = fields.addId("account-id");
	public static final String 	SESSION_ID = fields.addId("session-id");
	public static final String 	START_DATE = fields.addDate("start-date");
	public static final String 	END_DATE = fields.addDate("end-date");
	public static final String 	STATUS = fields.addChar("status");
	public static final String 	RESERVED_LICENSES = fields.addLong("reserved-licenses");

	/**
	 * STATUS is stored as one character; the enum maps 'A', 'R', 'D' and 'P' to the named status
	 * aliases, so status-reserved is stored as 'P', not 'R'.
	 */
	public static final Enum STATUS_TYPE = fields.addEnum(STATUS);
	public static final String 	STATUS_ASSIGNED = STATUS_TYPE.add('A', "status-assigned");
	public static final String 	STATUS_RELEASED = STATUS_TYPE.add('R', "status-released");
	public static final String 	STATUS_DENIED = STATUS_TYPE.add('D', "status-denied");
	public static final String 	STATUS_RESERVED = STATUS_TYPE.add('P', "status-reserved");

	/**
	 * A plain alias that is not registered on fields, unlike the column constants above.
	 */
	public static final String RESERVED_LICENSE_ID = "reserved-license-id";
	public static final int NO_LICESE_RESERVED = -1;
		
	@Override
	protected Fields getFields() {
		return fields;
	}

	@Override
	protected void validate(Context context, List<StatusException> sequence)
			throws Exception 
	{
	}

	public TrainingLicenseActivity() {
	}
	public TrainingLicenseActivity(Row row) {
		super(row);
	}
	public TrainingLicenseActivity(Context context, Row row) {
		super(context, row);
	}
	/**
	 * Fills TRANSCRIPT_ID, not the ID primary key, so the new record is tied to its transcript
	 * until an id is set.
	 */
	public TrainingLicenseActivity(Id transcriptId) throws StatusException {
		set(TRANSCRIPT_ID, transcriptId);
	}
}
