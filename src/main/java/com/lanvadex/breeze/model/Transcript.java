/*
 * Describes a row of PPS_TRANSCRIPTS: one learner's attempt on an asset or SCO, holding its access
 * ticket, status character, score, time and byte counts. Columns are registered once on the static
 * Fields and exposed as alias strings, and the status enum maps single characters to names.
 * validate fills defaults only for a record without an ID, so a new transcript gets a ticket, a
 * not-attempted status and zeroed counters before it is stored.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SecureHashUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Transcript extends Info {
	private static final Logger logger = LogManager.getLogger(Transcript.class);
	// ----------
	// Constants
	public static final byte TICKET_LENGTH = 32;
	/**
	 * Column maximum for TICKET; generated tickets are requested at TICKET_LENGTH, 32 characters,
	 * which leaves four characters of room within the column.
	 */
	public static final byte TICKET_FIELD_LENGTH = 36;
	
	// ------------------------
	// Field aliases and types
	private static final Fields fields = new Fields("PPS_TRANSCRIPTS");
	public static final String 	ID = fields.primaryKey("transcript-id");
	public static final String 	ASSET_ID = fields.addId("asset-id");
	public static final String 	PRINCIPAL_ID = fields.addId("principal-id");
	public static final String 	SESSION_ID = fields.addSubkey("session-id");
	public static final String 	SCO_ID = fields.addSubkey("sco-id");
	public static final String 	TICKET = fields.addSensitiveString("ticket", 1, TICKET_FIELD_LENGTH);
	public static final String 	STATUS = fields.addChar("status");
	public static final String 	TIME_AICC = fields.addLong("time-aicc");
	public static final String 	SCORE = fields.addLong("score");
	public static final String 	BYTES_UP = fields.addLong("bytes-up");
	public static final String 	BYTES_DOWN = fields.addLong("bytes-down");
	public static final String 	PERMISSION = fields.addId("permission-id");
	public static final String	DATE_CREATED = fields.addCreated();
	public static final String	DATE_CLOSED = fields.addDate("date-closed");
	
	public static final String 	MAX_SCORE = fields.addLong("max-score");
	public static final String 	DATA_FIELD_ID = fields.addLong("data-field-id");
	public static final String 	AUDIT_ID = fields.addLong("audit_id");
	
	/**
	 * Status is one character; 'P' and 'F' map to user-passed and user-failed, 'X' to resumed and
	 * 'Q' to quota-exceeded, so the letter does not always match the first letter of the name.
	 */
	public static final Enum ENUM_STATUS = fields.addEnum(STATUS);
	public static final String 	STATUS_NOT_ATTEMPTED = ENUM_STATUS.add('N', "not-attempted");
	public static final String 	STATUS_INCOMPLETE = ENUM_STATUS.add('I', "incomplete");
	public static final String 	STATUS_COMPLETED = ENUM_STATUS.add('C', "completed");
	public static final String 	STATUS_REVIEW = ENUM_STATUS.add('R', "review");
	public static final String 	STATUS_RESUMED = ENUM_STATUS.add('X', "resumed");
	public static final String 	STATUS_PASSED = ENUM_STATUS.add('P', "user-passed");
	public static final String 	STATUS_FAILED = ENUM_STATUS.add('F', "user-failed");
	public static final String 	STATUS_LOGOUT = ENUM_STATUS.add('L', "logout");
	
	public static final String 	STATUS_DISABLED = ENUM_STATUS.add('D', "disabled");
	public static final String 	STATUS_LIVE_USER_QUOTA_EXCEEDED = ENUM_STATUS.add('Q', "quota-exceeded");

	/**
	 * Plain int codes 0 to 6, kept apart from the character status enum and not registered on
	 * fields.
	 */
	public static final int MEETING_STATUS_ACTIVE = 0;
	public static final int MEETING_STATUS_INACTIVE = 1;
	public static final int MEETING_STATUS_COMPLETE = 2;
	public static final int MEETING_STATUS_NOT_ATTEMPTED = 3;
	public static final int MEETING_STATUS_FORCED_DISCONNECT = 4;
	public static final int MEETING_STATUS_INACTIVE_PERM_UPDATE = 5;
	public static final int MEETING_STATUS_ACTIVE_UPDATE = 6;

	public static final String TICKET_MARKER_LINK = "l-";
	public static final String TICKET_MARKER_VC_COURSE = "*";

	
	@Override
	protected Fields getFields() {
		return fields;
	}

	public Transcript() {
	}

	public Transcript(Row row) {
		super(row);
	}

	public Transcript(Id id) throws StatusException {
		set(ID, id);
	}

	@Override
	protected void validate(Context context, List<StatusException> sequence) throws StatusException.Invalid {
		// No ID means the record has not been stored yet; an existing transcript passes through
		// unchanged.
		if (!contains(ID)) {
			// A caller-supplied ticket or status is kept; only a missing one is generated or
			// defaulted to 'N'.
			if (!contains(TICKET)) set(TICKET, SecureHashUtil.getRandomString(TICKET_LENGTH));
			// SCORE, BYTES_UP and BYTES_DOWN below are then set to 0 even when the caller supplied
			// them, so a new transcript always starts at zero.
			if (!contains(STATUS)) set(STATUS, STATUS_NOT_ATTEMPTED);
			set(SCORE, 0L);
			set(BYTES_UP, 0L);
			set(BYTES_DOWN, 0L);
		}
	}
}
