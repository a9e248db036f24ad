/*
 * Per-ACL quota in PPS_ACL_QUOTAS, keyed by acl id plus a quota-id subkey that ENUM_TYPE names. It
 * holds the period, usage, hard and soft limits, warning thresholds and notification flags. Static
 * setup builds the field list, a far-future end date, and the name mappings for quota types and
 * for the unlimited limit value.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a Quota
 */
public class AclQuota extends Info {
	static private final Logger logger = LogManager.getLogger(AclQuota.class);
	
	private static final Fields fields = new Fields("PPS_ACL_QUOTAS");
	
	public static final String ID = fields.primaryKey("acl-id");
	public static final String QUOTA_ID = fields.addSubkey("quota-id");
	public static final String DATE_BEGIN = fields.addDate("date-begin");
	public static final String DATE_END = fields.addDate("date-end");
	/**
	 * Used and limit are plain longs with no check between them here, so validate accepts a usage
	 * above the limit.
	 */
	public static final String USED = fields.addLong("used");
	public static final String LIMIT = fields.addLong("limit");
	public static final String SOFT_LIMIT = fields.addLong("soft-limit");
	public static final String THRESHOLD_PCT = fields.addLong("threshold-pct");
	public static final String THRESHOLD_ABSOLUTE = fields.addLong("threshold-absolute");
	public static final String LOGIN_NOTIF = fields.addBoolean("login-notif");
	public static final String EMAIL_NOTIF = fields.addBoolean("email-notif");
	public static final String MONTHLY_EMAILS = fields.addBoolean("monthly-emails");
	
	/**
	 * Built once in GMT in the static block below, so its value doesn't depend on the server's
	 * default time zone; it gives an end date far past any real period.
	 */
	public static final Date QUOTA_END_DATE;
	
	static {
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.YEAR, 3000);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		QUOTA_END_DATE = cal.getTime();
	}
	
	/**
	 * Type codes are registered out of numeric order and skip some numbers, so check the whole
	 * list before adding one.
	 */
	public static final Info.Enum ENUM_TYPE = fields.addEnum(QUOTA_ID);
	
	public static final String TYPE_BANDWIDTH = ENUM_TYPE.add(8, "bandwidth-quota");
	public static final String TYPE_TRAINING_USER = ENUM_TYPE.add(9, "training-user");
	public static final String TYPE_LIVE_USER = ENUM_TYPE.add(12, "live-user-quota");
	public static final String TYPE_SERVER_LIMIT = ENUM_TYPE.add(13, "server-limit-quota");
	public static final String TYPE_HARD_DISK = ENUM_TYPE.add(14, "hard-disk-quota");
	public static final String TYPE_CONCURRENT_ACTIVE_OBJECT = ENUM_TYPE.add(17, "concurrent-active-object-quota");
	public static final String TYPE_NUM_OF_MEMBERS = ENUM_TYPE.add(18, "num-of-members-quota");
	public static final String TYPE_CONCURRENT_USER_PER_MEETING = ENUM_TYPE.add(19, "concurrent-user-per-meeting-quota");
	public static final String TYPE_MP4_CONVERSION_PACKS = ENUM_TYPE.add(20, "mp4-conversion-pack");
	public static final String TYPE_NAMED_WEBINAR = ENUM_TYPE.add(21, "named-webinar-quota");
	
	
	public static final String TYPE_AUTHOR = ENUM_TYPE.add(7, "author-quota");
	public static final String TYPE_DOWNLOAD = ENUM_TYPE.add(3, "download-quota");
	public static final String TYPE_USER = ENUM_TYPE.add(5, "user-quota");
	public static final String TYPE_COURSE = ENUM_TYPE.add(6, "course-quota");
	public static final String TYPE_ARCHIVE = ENUM_TYPE.add(10, "archive-quota");
	public static final String TYPE_BROADCAST = ENUM_TYPE.add(11, "broadcase-quota");
	//live quotas-overage and billable minutes
	public static final String TYPE_LIVE_OVERAGE = ENUM_TYPE.add(15, "live-overage-quota");
	public static final String TYPE_LIVE_BILLABLE_MINUTES = ENUM_TYPE.add(16, "live-billable-minutes-quota");
	
	/**
	 * Maps the limit value 1000000000 to the name "unlimited"; QUOTA_VALUES_UNLIMITED holds the
	 * same number as a string, so keep the two equal when changing either.
	 */
	public static final Info.Enum ENUM_QUOTA_VALUES = fields.addEnum(LIMIT);
	public static final String ENUM_QUOTA_VALUES_UNLIMITED = ENUM_QUOTA_VALUES.add(1000000000, "unlimited");
	
	public static final String QUOTA_VALUES_UNLIMITED = "1000000000";
	public static final long QUOTA_VALUE_OUTSIDE_SCHEDULED_TIME = 10;
	
	
	@Override
	protected Fields getFields() { return fields; }
	
	public AclQuota() { }
	
	public AclQuota(Row row) {
		super(row);
	}
	
	public AclQuota(Id id) throws StatusException
	{
		set(ID, id);
	}

	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
	}
}
