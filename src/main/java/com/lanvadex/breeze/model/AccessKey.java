/*
 * Describes rows of PPS_ACCESS_KEYS, where a key string maps to an action code, an ACL id, a
 * parent ACL id, and creation and expiry dates. Unlike records that call fields.primaryKey with a
 * name, this one picks its primary key after registration by pointing fields.primaryKey at the
 * ACCESS_KEY entry. ENUM_ACTION names the action codes.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p><b>AccessKey</b> holds access keys and the action each key grants.</p> 
*/



public class AccessKey extends Info {
	private static final Logger logger = LogManager.getLogger(AccessKey.class);

	// global info
	static private final Fields fields = new Fields ("PPS_ACCESS_KEYS");
	static public final String ACCESS_KEY = fields.addString ("access-key", 16, 16);
	static public final String ACTION = fields.addLong ("action");
	static public final String ACL_ID = fields.addKey ("acl-id");
	static public final String PARENT_ACL_ID = fields.addId ("parent-acl-id");
	static public final String DATE_CREATED = fields.addCreated ();
	static public final String DATE_EXPIRED = fields.addDate ("date-expired");

	static {
		// The key column is registered as an ordinary string with length bounds 16 and 16 and then
		// promoted here; this must run after its declaration, since static initializers run in
		// textual order.
		fields.primaryKey = fields.fields.get(AccessKey.ACCESS_KEY);
		fields.primaryKey.special = Info.Field.KEY;
	}

	@Override
	protected Fields getFields() {
		return (fields);
	}

	static public final com.lanvadex.airspeed.Info.Enum ENUM_ACTION = fields.addEnum(ACCESS_KEY, ACTION);
	/**
	 * Action codes are sparse (1, 4, 5, 256, 257), so a new action needs a code that is not
	 * already taken.
	 */
	static public final String ACTION_SELF_REG_ENROLL_COURSE = ENUM_ACTION.add(1, "action-self-reg-course");
	static public final String ACTION_SELF_REG_MEETING_OLD = ENUM_ACTION.add(4, "action-self-reg-meeting-old");
	static public final String ACTION_SELF_REG_MEETING = ENUM_ACTION.add(5, "action-self-reg-meeting");
	static public final String ACTION_API_XML = ENUM_ACTION.add(256, "action-api-xml");
	static public final String ACTION_API_XML_SUPER_USER = ENUM_ACTION.add(257, "action-api-xml-super-user");

	public AccessKey() {
	}

	public AccessKey(Row r) {
		super(r);
	}

	/**
	 * Builds a lookup record that holds only the key string.
	 */
	public AccessKey(String key) throws StatusException {
		set(ACCESS_KEY, key);
	}

	@Override
	protected void validate(Context ctx, List<StatusException> ex) throws StatusException.Invalid {}

}
