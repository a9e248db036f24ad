/*
 * Describes a row of PPS_TREES, a named folder root owned by an account, with a type code and a
 * physical path. The type enum maps non-negative stored codes and a set of negative codes to
 * names, and a static block marks the type column as a subkey once it is registered. A static
 * helper checks whether a string holds only letters, digits, dots and hyphens.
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

public class Tree extends Info {
	private static final Logger logger = LogManager.getLogger(Tree.class);
	private static final Fields fields = new Fields("PPS_TREES");
	public static final String ID = fields.primaryKey("tree-id");
	public static final String ACCOUNT_ID = fields.addKey("account-id");
	public static final String TYPE = fields.addLong("type");
	public static final String NAME = fields.addString("name", 1, 60);			// 60 = max name
	public static final String PHYSICAL_PATH = fields.addString("physical-path", 1, 250);
	
	public static final Enum ENUM_TYPE = fields.addEnum(TYPE);
	/**
	 * Codes 0 to 15 are registered except 5; no name is registered for code 5.
	 */
	public static final String TYPE_CONTENT = ENUM_TYPE.add(0, "content");
	public static final String TYPE_COURSE = ENUM_TYPE.add(1, "courses");
	public static final String TYPE_CANONICAL = ENUM_TYPE.add(2, "canonical");
	public static final String TYPE_USER_CONTENT = ENUM_TYPE.add(3, "user-content");
	public static final String TYPE_MEETING = ENUM_TYPE.add(4, "meetings");
	public static final String TYPE_USER_MEETING = ENUM_TYPE.add(6, "user-meetings");
	public static final String TYPE_ACCOUNT_CUSTOM = ENUM_TYPE.add(7, "account-custom");
	public static final String TYPE_USER_COURSE = ENUM_TYPE.add(8, "user-courses");
	public static final String TYPE_EVENT = ENUM_TYPE.add(9, "events");
	public static final String TYPE_USER_EVENT = ENUM_TYPE.add(10, "user-events");
	public static final String TYPE_SEMINAR = ENUM_TYPE.add(11, "seminars");
	public static final String TYPE_TRAINING_CATALOG = ENUM_TYPE.add(12, "training-catalog");
	public static final String TYPE_FORCED_ARCHIVES = ENUM_TYPE.add(13, "forced-archives");
	public static final String TYPE_CHAT_TRANSCRIPTS = ENUM_TYPE.add(14, "chat-transcripts");
	public static final String TYPE_SEMINAR_SESSIONS = ENUM_TYPE.add(15, "seminar-sessions");
	
	/**
	 * Negative codes share the same enum as the stored types; -6, -7 and -10 are not registered.
	 */
	public static final String TYPE_MY_CONTENT = ENUM_TYPE.add(-1, "my-content");
	public static final String TYPE_MY_MEETING = ENUM_TYPE.add(-2, "my-meetings");
	public static final String TYPE_MY_MEETING_TEMPLATES = ENUM_TYPE.add(-3, "my-meeting-templates");
	public static final String TYPE_SHARED_TEMPLATES = ENUM_TYPE.add(-4, "shared-meeting-templates");
	public static final String TYPE_MY_EVENTS = ENUM_TYPE.add(-5, "my-events");
	public static final String TYPE_MY_COURSES = ENUM_TYPE.add(-8, "my-courses");
	public static final String TYPE_MY_SCO = ENUM_TYPE.add(-9, "my-sco");
	public static final String TYPE_MY_TRAINING_TEMPLATES = ENUM_TYPE.add(-11, "my-training-templates");
	public static final String TYPE_SHARED_TRAINING_TEMPLATES = ENUM_TYPE.add(-12, "shared-training-templates");

	static {
		// Runs after every field above is registered, because static initializers run in source
		// order; it changes TYPE, added with addLong, to SUBKEY.
		fields.fields.get(TYPE).special = Info.Field.SUBKEY;
	}

	/**
	 * Returns true when every character is a Unicode letter or digit per
	 * Character.isLetterOrDigit, a dot or a hyphen; null and empty strings return true because the
	 * loop never runs. For example "web-01.host" passes, while "a_b" fails at the underscore and
	 * the loop stops there.
	 */
	public static boolean isValidDomainNameCharacters(String theName) {
		boolean 	valid = true;
		int 		iLen = (theName == null ? 0 : theName.length());
		for (int index = 0; index < iLen && valid; index++) {
			char 	ch;
			ch = theName.charAt(index);
			if ((!Character.isLetterOrDigit(ch)) && (ch != '.') && (ch != '-')) {
				valid = false;
			}
		}
		return valid;
	}
	
	@Override
	protected Fields getFields() {
		return fields;
	}

	public Tree() {
	}

	public Tree(Row row) {
		super(row);
	}

	public Tree(Id id) throws StatusException {
		set(ID, id);
	}

	@Override
	protected void validate(Context context, List<StatusException> sequence)
			throws StatusException.Invalid 
	{

	}
}
