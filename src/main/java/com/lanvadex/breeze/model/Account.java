/*
 * Defines the account record stored in PPS_ACCOUNTS. It combines typed columns on a static Fields
 * descriptor with a separate set of extra fields named by FieldName, which covers password rules,
 * pricing models, and meeting and login colors. Enums name the codes for type, status,
 * terms-of-service status and schema version. The Info base reaches the columns through getFields
 * and the extra set through getExtraFields, and validate checks the password length fields and
 * lower-cases the domain name.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p><b>Account</b> holds the data of an account, including its extra
 * password and branding settings.</p> 
*/

public class Account extends Info {
	private static final Logger logger = LogManager.getLogger(Account.class);

	public static final String ACCOUNT_ENTERPRISE = "7";
	public static final String ACCOUNT_SYSTEM = "1";
	// global info
	static private final Fields fields = new Fields ("PPS_ACCOUNTS");
	/**
	 * Extra fields are kept apart from the column list; they are filled in the static block below
	 * and exposed through getExtraFields, so adding one needs only an add call there.
	 */
	static private final Dictionary.FieldEnums extra = new Dictionary.FieldEnums ();
	static public final String ID = fields.primaryKey ("account-id");
	static public final String NAME = fields.addString ("name", 1, 60);
	static public final String TYPE = fields.addLong ("type");
	static public final String DOMAIN_NAME = fields.addString("domain-name", 1, 250);
	static public final String DATE_CREATED = fields.addCreated ();
	static public final String DATE_MODIFIED = fields.addModified ();
	static public final String DISABLED = fields.addDisabled ();
	static public final String DATE_EXPIRED = fields.addDate ("date-expired");
	static public final String STATUS = fields.addChar("status");
	static public final String ZONE_ID = fields.addLong ("zone-id");
	static public final String SCHEMA_VERSION = fields.addLong ("schema-version");
	static public final String SERIAL_KEY = fields.addString ("serial-key", 0, 23);
	static public final String PAYMENT_TYPE = fields.addLong ("payment-type");
	static public final String TOS_STATUS = fields.addChar("tos-status");
	static public final String ECOMMERCE_CONTRACT_ID = fields.addString("ecommerce-contract-id", 1, 60);
	static public final String ECOMMERCE_ORGANIZATION_ID = fields.addString("ecommerce-organization-id", 1, 60);

	static {
		extra.add (FieldName.AF_FIRST_NAME);
		extra.add (FieldName.AF_LAST_NAME);
		extra.add (FieldName.AF_EMAIL);
		// The password fields registered here include AF_PWD_MIN_LENGTH and AF_PWD_MAX_LENGTH, the
		// two that validate range-checks.
		extra.add (FieldName.AF_PWD_DAYS_TO_EXPIRE);
		extra.add (FieldName.AF_LOGIN_SAME_AS_EMAIL);
		extra.add (FieldName.AF_PWD_MAX_LENGTH);
		extra.add (FieldName.AF_PWD_MIN_LENGTH);
		extra.add (FieldName.AF_PWD_REQUIRES_CAP_LETTER);
		extra.add (FieldName.AF_PWD_REQUIRES_DIGIT);
		extra.add (FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR);
		extra.add (FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS);		
		extra.add (FieldName.AF_PRICING_MODEL_TRAINING);		
		extra.add (FieldName.AF_PRICING_MODEL_MEETING);
		extra.add (FieldName.AF_PWD_NUMBER_TRACKED);
		extra.add (FieldName.AF_PWD_SUSPEND_USER_LOGIN);
		extra.add (FieldName.AF_MEETING_BGCOLOR_COLOR);
		extra.add (FieldName.AF_MEETING_APPBAR_COLOR);
		extra.add (FieldName.AF_MEETING_APPBAR_TEXT_COLOR);
		extra.add (FieldName.AF_MEETING_FOCUS_COLOR);
		extra.add (FieldName.AF_MEETING_MENU_HIGHLIGHT1_COLOR);
		extra.add (FieldName.AF_MEETING_PODBAR_COLOR);
		extra.add (FieldName.AF_MEETING_PODBAR_TEXT_COLOR);
		extra.add (FieldName.AF_LOGIN_TEXT_COLOR);
		extra.add (FieldName.AF_LOGIN_GUEST_ENTRY_TEXT_COLOR);
		extra.add (FieldName.AF_BANNER_COLOR);
		extra.add (FieldName.AF_HEADER_COLOR);
		extra.add (FieldName.AF_BACKGROUND_COLOR);
		extra.add (FieldName.AF_LOGIN_FORM_COLOR);
		extra.add (FieldName.AF_BANNER_TOP_LINK_COLOR);
		extra.add (FieldName.AF_BANNER_NAV_TEXT_COLOR);
		extra.add (FieldName.AF_BANNER_NAV_SEL_COLOR);

	}

	@Override
	protected Fields getFields() {
		return (fields);
	}
	@Override
	protected Dictionary.FieldEnums getExtraFields() {
		return (extra);
	}

	/*
	 *  Enumerations of each
	 */
	static public final Enum ENUM_TYPE = fields.addEnum( DATE_EXPIRED, TYPE);
	static public final String TYPE_ACCOUNT = ENUM_TYPE.add(0, "account");
	static public final String TYPE_GROUP = ENUM_TYPE.add(1, "group");
	static public final String TYPE_DEFAULT_TEMPLATE = ENUM_TYPE.add(2, "default-template");
	static public final String TYPE_TEMPLATE = ENUM_TYPE.add(3, "template");
	static public final String TYPE_LICENSED = ENUM_TYPE.add(4, "licensed");
	static public final String TYPE_LICENSED_TEMPLATE = ENUM_TYPE.add(5, "licensed-template");
	static public final String TYPE_DEFAULT_LICENSED_TEMPLATE = ENUM_TYPE.add(6, "default-licensed-template");

	static public final Enum ENUM_STATUS = fields.addEnum( DATE_EXPIRED, STATUS);
	/**
	 * Status codes are single characters stored in the STATUS column, each paired with the name
	 * returned as the constant.
	 */
	static public final String STATUS_ACTIVE = ENUM_STATUS.add('A', "active");
	static public final String STATUS_INACTIVE = ENUM_STATUS.add('I', "inactive");
	static public final String STATUS_TRIAL = ENUM_STATUS.add('T', "trial");
	static public final String STATUS_PENDING_ACTIVATION = ENUM_STATUS.add('U', "wait-for-activation");
	static public final String STATUS_SUSPENDED = ENUM_STATUS.add('S', "suspended");
	static public final String STATUS_SUSPENDED_BY_HOSTED = ENUM_STATUS.add('H', "suspended-by-hosted");
	static public final String STATUS_NO_LICENSE_FILE = ENUM_STATUS.add('N', "no-license-file");
	static public final String STATUS_PARTNER = ENUM_STATUS.add('P', "partner");
	static public final String STATUS_FREE = ENUM_STATUS.add('F', "free");
	static public final String STATUS_MARKETING = ENUM_STATUS.add('M', "marketing");
	static public final String STATUS_TEST_QE = ENUM_STATUS.add('Q', "test-qe");
	static public final String STATUS_TEMP_EXTENSION = ENUM_STATUS.add('E', "temp-extension");
	static public final String STATUS_INTERNAL = ENUM_STATUS.add('R', "internal");

	static public final Enum ENUM_TOS_STATUS = fields.addEnum( DATE_EXPIRED, TOS_STATUS);
	/**
	 * The TOS enum reuses the letters A and E from ENUM_STATUS, but the two enums are separate, so
	 * 'A' means tos-accepted only in TOS_STATUS.
	 */
	static public final String TOS_STATUS_ACCEPTED = ENUM_TOS_STATUS.add('A', "tos-accepted");
	static public final String TOS_STATUS_NOT_ACCEPTED = ENUM_TOS_STATUS.add('N', "tos-not-accepted");
	static public final String TOS_STATUS_EXPIRED = ENUM_TOS_STATUS.add('E', "tos-expired");
	
	static public final Enum ENUM_SCHEMA_VERSION = fields.addEnum( SERIAL_KEY, SCHEMA_VERSION);
	/**
	 * Schema version codes rise by one per release name, from 0 for version-304 to 13 for
	 * version-1010, so a new version takes the next code, 14, to keep stored values in order.
	 */
	static public final String SCHEMA_VERSION_304 = ENUM_SCHEMA_VERSION.add(0, "version-304");
	static public final String SCHEMA_VERSION_307 = ENUM_SCHEMA_VERSION.add(1, "version-307");
	static public final String SCHEMA_VERSION_402 = ENUM_SCHEMA_VERSION.add(2, "version-402");
	static public final String SCHEMA_VERSION_410 = ENUM_SCHEMA_VERSION.add(3, "version-410");
	static public final String SCHEMA_VERSION_500 = ENUM_SCHEMA_VERSION.add(4, "version-500");
	static public final String SCHEMA_VERSION_600 = ENUM_SCHEMA_VERSION.add(5, "version-600");
	static public final String SCHEMA_VERSION_700 = ENUM_SCHEMA_VERSION.add(6, "version-700");
	static public final String SCHEMA_VERSION_800 = ENUM_SCHEMA_VERSION.add(7, "version-800");
	static public final String SCHEMA_VERSION_900 = ENUM_SCHEMA_VERSION.add(8, "version-900");
	static public final String SCHEMA_VERSION_940 = ENUM_SCHEMA_VERSION.add(9, "version-940");
	static public final String SCHEMA_VERSION_950 = ENUM_SCHEMA_VERSION.add(10, "version-950");
	static public final String SCHEMA_VERSION_953 = ENUM_SCHEMA_VERSION.add(11, "version-953");
	static public final String SCHEMA_VERSION_975 = ENUM_SCHEMA_VERSION.add(12, "version-975");
	static public final String SCHEMA_VERSION_1010 = ENUM_SCHEMA_VERSION.add(13, "version-1010");

	/*
	 *  constructor with no row
	 */
	public Account() {
	}

	/**
	 * Passes a Context along with the row to the Info base, unlike the Row-only constructor below.
	 */
	public Account(Context ctx, Row r) {
		super(ctx, r);
	}

	public Account(Row r) {
		super(r);
	}

	/**
	 * Sets only the account id, giving a record that names one account row.
	 */
	public Account(Id accountId) throws StatusException {
		set(ID, accountId);
	}

	/**
	 *  Validate fields during commit
	 */
	@Override
	protected void validate(Context ctx, List<StatusException> ex) throws StatusException.Invalid {
		// validate password length ranges
		long min = 0;
		// min and max stay 0 when their field is absent; they are compared only in the combined
		// check, which runs when both fields are present and have parsed.
		long max = 0;
		// Each length field is read as a string and must parse as a whole number from 4 to 32; a
		// non-numeric value such as "ten" fails parseLong and gets the same range error as an
		// out-of-range number.
		if (contains(FieldName.AF_PWD_MIN_LENGTH)) {
			try {
				min = Long.parseLong (getString(FieldName.AF_PWD_MIN_LENGTH));
			} catch (NumberFormatException e) {
				throw new StatusException.Invalid.Range(FieldName.AF_PWD_MIN_LENGTH, 0, "4", "32");
			}
			// The bounds are inclusive, so 4 and 32 pass while 3 or 33 throws.
			if (min < 4 || min > 32)
				throw new StatusException.Invalid.Range(FieldName.AF_PWD_MIN_LENGTH, 0, "4", "32");
		}
		if (contains(FieldName.AF_PWD_MAX_LENGTH)) {
			try {
				max = Long.parseLong (getString(FieldName.AF_PWD_MAX_LENGTH));
			} catch (NumberFormatException e) {
				throw new StatusException.Invalid.Range(FieldName.AF_PWD_MAX_LENGTH, 0, "4", "32");
			}
			if (max < 4 || max > 32)
				throw new StatusException.Invalid.Range(FieldName.AF_PWD_MAX_LENGTH, 0, "4", "32");
		}
		// Both values have passed their own range checks by now; for min 10 and max 8 this throws
		// with 8 as the upper bound of the reported range, which points the caller to a smaller
		// minimum.
		if (contains(FieldName.AF_PWD_MIN_LENGTH) && contains(FieldName.AF_PWD_MAX_LENGTH)) {
			if (min > max)
				throw new StatusException.Invalid.Range(FieldName.AF_PWD_MIN_LENGTH, 0, "4", String.valueOf(max));
		}
		// Reached only when every length check has passed, since any failure above throws first; a
		// domain such as "Example.COM" is stored back as "example.com", while null or empty values
		// are left as they are.
		if (contains(DOMAIN_NAME)) {
			String s = getString(DOMAIN_NAME);
			if (s != null && s.length() != 0) {
				set(DOMAIN_NAME, s.toLowerCase());
			}
		}
	}
}
