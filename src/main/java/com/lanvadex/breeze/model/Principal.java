/*
 * Describes PPS_PRINCIPALS rows, meaning users, groups and built-in group types, through a static
 * Fields registry, plus first name, last name and email supplied as extra fields. Static blocks
 * run at class load: they copy the primary types into a list, fill a map of named-webinar types to
 * the limits 100, 500, 1000 and 25, and mark TYPE as SUBKEY. validate collects errors in es
 * instead of stopping at the first. It checks the login, the email (its strictness depends on an
 * account setting fetched through ctx), names, and blank group names. After each save that is not
 * a delete, onAfterUpdate calls CoreDAL with the principal as both group and member.
 */
package com.lanvadex.breeze.model;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.util.Mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Principal extends Info {
  private static final Logger logger = LogManager.getLogger((Principal.class.getName()));

  private static final Fields fields = new Fields("PPS_PRINCIPALS");
  /**
   * Holds the extra field names that are filled in the third static block and returned by
   * getExtraFields.
   */
  private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();

  /**
   * Public, mutable and static; it is keyed by the strings returned when the named-webinar types
   * are registered below, and filled in the second static block.
   */
  public static Map<String, Integer> namedWebinarGroupLimitMap = new HashMap<String, Integer>();
  
  /*
   * Fields
   */
  public static final String ID = fields.primaryKey("principal-id");
  public static final String ACCOUNT_ID = fields.addKey("account-id");
  /**
   * The bounds 1 and 60 match the range reported for a blank group name in validate.
   */
  public static final String NAME = fields.addString("name", 1, 60);
  public static final String TYPE = fields.addLong("type"); // Principal type
  public static final String HAS_CHILDREN = fields.addBoolean("has-children");
  public static final String IS_PRIMARY = fields.addBoolean("is-primary");
  public static final String IS_HIDDEN = fields.addBoolean("is-hidden");
  public static final String DESCRIPTION = fields.addString("description", 0, 750);
  public static final String LOGIN = fields.addString("login", 1, 60);
  public static final String EXT_LOGIN = fields.addString("ext-login", 0, 254);
  public static final String TOS_STATUS = fields.addChar("tos-status");
  public static final String DISABLED = fields.addDisabled();
  public static final String IS_ECOMMERCE = fields.addBoolean("is-ecommerce");
  public static final String ADOBE_ID = fields.addString("adobe-id", 0, 254);

  /*
   * Enums
   */
  public static final Enum ENUM_TYPE = fields.addEnum(ID, TYPE);
  
  /**
   * The ids run from 0 to 30 with no gaps. validate compares raw numbers, 1 for group and 13 for
   * guest, so changing either id here means changing validate too.
   */
  public static final String TYPE_USER = ENUM_TYPE.add(0, "user"); // user
  public static final String TYPE_GROUP = ENUM_TYPE.add(1, "group"); // group
  public static final String TYPE_ADMINS = ENUM_TYPE.add(2, "admins"); // grouping of admins
  public static final String TYPE_DT_AUTHORS = ENUM_TYPE.add(3, "dt-authors");
  public static final String TYPE_DT_REVIEWERS = ENUM_TYPE.add(4, "dt-reviewers");
  public static final String TYPE_AUTHORS = ENUM_TYPE.add(5, "authors");
  public static final String TYPE_LIVE_ADMINS = ENUM_TYPE.add(6, "live-admins");
  public static final String TYPE_HOSTED_ADMINS = ENUM_TYPE.add(7, "hosted-admins");
  public static final String TYPE_COURSE_ADMINS = ENUM_TYPE.add(8, "course-admins");
  public static final String TYPE_HOSTED_SALES = ENUM_TYPE.add(9, "hosted-sales");
  public static final String TYPE_HOSTED_SUPPORT = ENUM_TYPE.add(10, "hosted-support");
  public static final String TYPE_EXTERNAL_USER = ENUM_TYPE.add(11, "external-user");
  public static final String TYPE_EVENT_ADMINS = ENUM_TYPE.add(12, "event-admins");
  public static final String TYPE_GUEST = ENUM_TYPE.add(13, "guest");
  public static final String TYPE_SEMINAR_ADMINS = ENUM_TYPE.add(14, "seminar-admins");
  public static final String TYPE_EVERYONE = ENUM_TYPE.add(15, "everyone");
  public static final String TYPE_EVENT_GROUP = ENUM_TYPE.add(16, "event-group");
  public static final String TYPE_EXTERNAL_GROUP = ENUM_TYPE.add(17, "external-group");
  public static final String TYPE_LEARNERS = ENUM_TYPE.add(18, "learners");
  // this is the limited version of admins
  public static final String TYPE_ADMINS_LIMITED = ENUM_TYPE.add(19, "admins-limited");
  public static final String TYPE_HOSTED_ACCOUNT_ADMINS = ENUM_TYPE.add(20, "hosted-account-admins");
  public static final String TYPE_HOSTED_USER_ADMINS = ENUM_TYPE.add(21, "hosted-user-admins");
  public static final String TYPE_HOSTED_TEMPLATE_ADMINS = ENUM_TYPE.add(22, "hosted-template-admins");
  public static final String TYPE_EVENT_SUPER_ADMIN = ENUM_TYPE.add(23, "event-super-admins");
  public static final String TYPE_PROXY_VIEWER = ENUM_TYPE.add(24, "proxy-viewer");
  public static final String TYPE_HOSTED_ACCOUNT_ANALYST = ENUM_TYPE.add(25, "hosted-account-analyst");
  
  public static final String TYPE_NAMED_VC_ADMINS = ENUM_TYPE.add(26, "named-vc-admins");
  public static final String TYPE_NAMED_WEBINAR_ADMINS_100 = ENUM_TYPE.add(27, "named-webinar-admins-100");
  public static final String TYPE_NAMED_WEBINAR_ADMINS_500 = ENUM_TYPE.add(28, "named-webinar-admins-500");
  public static final String TYPE_NAMED_WEBINAR_ADMINS_1000 = ENUM_TYPE.add(29, "named-webinar-admins-1000");
  public static final String TYPE_NAMED_WEBINAR_ADMINS_25 = ENUM_TYPE.add(30, "named-webinar-admins-25");

  // these are the primary principal types
  static String[] primaryTypes = { TYPE_ADMINS, TYPE_AUTHORS, TYPE_LIVE_ADMINS, TYPE_HOSTED_ADMINS, TYPE_COURSE_ADMINS, TYPE_HOSTED_SUPPORT,
      TYPE_EVENT_ADMINS, TYPE_SEMINAR_ADMINS, TYPE_EVERYONE, TYPE_LEARNERS, TYPE_ADMINS_LIMITED, TYPE_HOSTED_ACCOUNT_ADMINS,
      TYPE_HOSTED_USER_ADMINS, TYPE_HOSTED_TEMPLATE_ADMINS, TYPE_EVENT_SUPER_ADMIN, TYPE_HOSTED_ACCOUNT_ANALYST, TYPE_NAMED_VC_ADMINS,
      TYPE_NAMED_WEBINAR_ADMINS_100, TYPE_NAMED_WEBINAR_ADMINS_500, TYPE_NAMED_WEBINAR_ADMINS_1000, TYPE_NAMED_WEBINAR_ADMINS_25};
  /**
   * Filled from primaryTypes at class load, giving 21 of the 31 types; user, group, dt-authors,
   * dt-reviewers, hosted-sales, external-user, guest, event-group, external-group and proxy-viewer
   * are left out.
   */
  public static ArrayList<String> primaryTypesList = new ArrayList<String>();

  static
  {
    // The primaryTypes array is initialized before this block because it comes earlier in the
    // text.
    Collections.addAll(primaryTypesList, primaryTypes);
  }

  static {
	  // Only these four keys exist, so any other type name looks up as null.
	  namedWebinarGroupLimitMap.put(TYPE_NAMED_WEBINAR_ADMINS_100, 100);
	  namedWebinarGroupLimitMap.put(TYPE_NAMED_WEBINAR_ADMINS_500, 500);
	  namedWebinarGroupLimitMap.put(TYPE_NAMED_WEBINAR_ADMINS_1000, 1000);
	  namedWebinarGroupLimitMap.put(TYPE_NAMED_WEBINAR_ADMINS_25, 25);
  }

  static
  {
    // Must follow the TYPE registration, which text order guarantees.
    fields.fields.get(TYPE).special = Info.Field.SUBKEY;

    // These names are not columns of fields; they reach Info through getExtraFields, and validate
    // reads them through contains and getString.
    extra.add(FieldName.AF_FIRST_NAME);
    extra.add(FieldName.AF_LAST_NAME);
    extra.add(FieldName.AF_EMAIL);
  };

  public static final Enum ENUM_IDS = fields.addEnum(ID, ID);
  
  /**
   * Negative ids name pseudo-principals: public access and logged-in access.
   */
  public static final String ID_PUBLIC = ENUM_IDS.add(-10, "public-access");
  /**
   * Registered on an enum bound to ID itself, so these negative ids have names that real
   * principals never share.
   */
  public static final String ID_LOGGED_IN = ENUM_IDS.add(-12, "logged-in-access");
  
  public static final Enum ENUM_TOS_STATUS = fields.addEnum(ID, TOS_STATUS);
  
  public static final String TOS_STATUS_ACCEPTED = ENUM_TOS_STATUS.add(65L, "tos-accepted");
  public static final String TOS_STATUS_NOT_ACCEPTED = ENUM_TOS_STATUS.add(78L, "tos-not-accepted");

  public static final String ID_ENTERPRISE_ADMIN = "8";

  /*
   * Overrides
   */

  @Override
  protected Fields getFields()
  {
    return fields;
  }

  @Override
  protected Dictionary.FieldEnums getExtraFields()
  {
    // Returns the same static set for every instance.
    return extra;
  }

  /*
   * Constructor
   */

  public Principal()
  {
  }

  public Principal(Context ctx, Row row)
  {
    super(ctx, row);
  }

  public Principal(Row row)
  {
    super(row);
  }

  /**
   * set can throw StatusException, which is why this constructor declares it.
   */
  public Principal(Id id) throws StatusException
  {
    set(ID, id);
  }

  /**
   * HashMap.get returns null for keys not in the map. For example, the 500 type gives 500, but
   * TYPE_USER gives null, so unboxing the result into an int throws.
   */
  public static Integer getNamedWebinarGroupLimit(String key) {
	  return namedWebinarGroupLimitMap.get(key);
  }
  
  
  /*
   * Validate
   */

  @Override
  protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
  {
    // When HAS_CHILDREN is absent, the login is not checked at all.
    if (contains(HAS_CHILDREN))
    {
      // Validate the login, except when the "hasChildren" value is set to true
      boolean hasChildren = getBoolean(HAS_CHILDREN);
      if (!hasChildren)
      {
        // An absent, null or empty login adds Missing; a login of spaces only passes.
        String login = (contains(LOGIN)) ? getString(LOGIN) : null;
        if (login == null || login.length() == 0)
        {
          es.add(new StatusException.Invalid.Missing(realName(LOGIN), 0));
        }
      }
    }

    // Determine whether email is required
    boolean emailSameAsLogin = true;  // Default to true when there is no account to check
    // Any failure, including a row with no value, keeps the default true, which is the strictest
    // email rule.
    try
    {
      Row row;
      // The principal's own account id wins over the logged-in session's account.
      if (contains(ACCOUNT_ID))
      {
        row = ctx.fetch(new AclField(getId(ACCOUNT_ID), FieldName.AF_LOGIN_SAME_AS_EMAIL));
        // Only the exact string "yes" counts; "Yes" or a null value gives false.
        emailSameAsLogin = "yes".equals(row.getString(AclField.VALUE));
      }
      else if (ctx.isLoggedIn())
      {
        row = ctx.fetch(new AclField(ctx.getAccount(), FieldName.AF_LOGIN_SAME_AS_EMAIL));
        emailSameAsLogin = "yes".equals(row.getString(AclField.VALUE));
      }
    }
    catch (Exception e)
    {
      // If we can't get this value, keep the default (true)
    }

    // Validate "email": always when it doubles as the login, otherwise only when it is given
    if ((emailSameAsLogin || !contains(FieldName.AF_EMAIL)
            || (!isNull(FieldName.AF_EMAIL) && getString(FieldName.AF_EMAIL).length() != 0))
        && contains(FieldName.AF_EMAIL)
        && (!Mail.validateEmail(getString(FieldName.AF_EMAIL)) || !EmailValidator.getInstance().isValid(getString(FieldName.AF_EMAIL))))
    {
      // The email must be present, and the setting must be true or the email non-empty. When both
      // hold, both validators run, and rejection by either adds a Format error. For example, with
      // the setting false, "" is skipped; with it true, "" goes to the validators.
      es.add(new StatusException.Invalid.Format(realName(FieldName.AF_EMAIL), 0));
    }

    // Validate other required fields
    boolean isGuest = contains(TYPE) && getLong(TYPE) == 13L;
    // For Guest, allow first/last name to be empty string
    if (contains(FieldName.AF_FIRST_NAME) && 
        (isNull(FieldName.AF_FIRST_NAME) 
            || (isGuest ? getString(FieldName.AF_FIRST_NAME).length() == 0 
                : getString(FieldName.AF_FIRST_NAME).trim().length() == 0)))
    {
      // A null value always fails. For a guest only "" fails, so "  " passes; for other types "  "
      // fails after trim.
      es.add(new StatusException.Invalid.Range(FieldName.AF_FIRST_NAME, 0, 1, 254));
    }

    // For Guest, allow first/last name to be empty string
    if (contains(FieldName.AF_LAST_NAME) && 
        (isNull(FieldName.AF_LAST_NAME) 
            || (isGuest ? getString(FieldName.AF_LAST_NAME).length() == 0 
                : getString(FieldName.AF_LAST_NAME).trim().length() == 0)))
    {
      // Same rule as first name: a guest only needs a non-empty string, other types need non-blank
      // text.
      es.add(new StatusException.Invalid.Range(FieldName.AF_LAST_NAME, 0, 1, 254));
    }
    
    // group names can't be blank
    if (contains(TYPE) && getLong(TYPE) == 1L && contains(NAME) && getString(NAME).trim().length() == 0) {
		// Applies only to type 1 with both TYPE and NAME present; "   " is rejected with the same
		// 1 to 60 bounds as the field.
		es.add(new StatusException.Invalid.Range(NAME, 0, 1, 60));
	}

  }

  /*
   * After updates
   */

  @Override
  protected void onAfterUpdate(Context ctx, boolean isDelete) throws Exception
  {
    // Runs after every save that is not a delete, including repeat updates. Any exception from
    // CoreDAL propagates to whatever performed the update.
    if (!isDelete)
    {
      // register as a group member of self
      CoreDAL.addGroupMembership(ctx, getId(ID), getId(ID));
    }
  }
}
