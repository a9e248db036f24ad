/*
 * Builds the schema and fixed vocabulary of a table named PPS_FIELD_NAMES and provides the model
 * class for its rows. The static initializer runs once, when the class is first initialized. It
 * creates the shared Fields object, registers a primary-key column and a string column whose field
 * is marked SUBKEY, and then creates an enum over the key column. Every named entry is registered
 * on that enum as a pair of a long id and an xml name, and the String each registration returns is
 * kept in a public constant. Instances all reach that one schema through getFields. The
 * constructors start empty, wrap an existing Row, or write the key from an Id.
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
 * Model for one row of the field-name table. All schema state is static, so every instance shares
 * one Fields object and one set of registered names. The class specializes Info only through
 * getFields, validate and its three constructors.
 */
public class FieldName extends Info {
    /**
     * Log4j logger named after this class, obtained once during class initialization together with
     * the schema.
     */
    private static final Logger logger= LogManager.getLogger(FieldName.class);
    /**
     * Schema shared by every instance. It is assigned first in the static block because every
     * later column, the enum and all named entries are registered on this object.
     */
    private static final Fields fields;
    /**
     * String returned when "field-id" is registered as the primary key. addEnum is built over it,
     * and the Id constructor writes under it.
     */
    public static final String ID;
    /**
     * String returned when the "xml-name" column is registered. The static block also uses it as
     * the lookup key into fields.fields to mark that column's field as SUBKEY.
     */
    public static final String XML_NAME;
    /**
     * Enum built over the ID column, and every named entry below is produced by its add method, so
     * it must be assigned before any of them. The shown code calls add(long, String) on it and
     * receives a String, which java.lang.Enum does not offer. The name therefore resolves to a
     * different type in scope here.
     */
    public static final Enum ENUM_FIELDS;

    /**
     * Named entries of ENUM_FIELDS, declared in the same order as their add calls in the static
     * block. Each is a blank static final, so the language requires it to be assigned exactly once
     * in the static initializer. A declaration without its add call fails to compile, and so does
     * an assignment without its declaration.
     */
    public static final String AF_EMAIL;
    public static final String AF_FIRST_NAME;
    public static final String AF_LAST_NAME;
    public static final String AF_MANAGER;
    public static final String AF_USER_SUSPENDED;
    public static final String AF_SCO_TAG;
    public static final String AF_KEYWORDS;
    public static final String AF_LEARN_TIME;
    /**
     * The two extra email entries register x-email-2 and x-email-3. They share the x- prefix with
     * x-manager and with the two x-tel text entries further down. The prefix is part of the string
     * passed to add, not of the constant name.
     */
    public static final String AF_EMAIL2;
    public static final String AF_EMAIL3;
    public static final String AF_PASSING_SCORE;
    public static final String AF_DURATION;
    public static final String AF_SECTION_COUNT;
    public static final String AF_MAX_SCORE;
    public static final String AF_PDF_MODIFIED;
    public static final String AF_MAX_QUESTIONS;
    public static final String AF_SUSPEND_ROOM;
    public static final String AF_AD_USER_FULL_NAME;
    public static final String AF_AD_USER_EMAIL;
    public static final String AF_AD_WARNINGS;
    public static final String AF_AD_EMAIL_SUBJECT;
    public static final String AF_AD_PASSWORD_KEY;
    public static final String AF_AD_BASE_URL;
    public static final String AF_AD_USER_CREATOR;
    public static final String AF_AD_USER_IS_ADMINISTRATOR;
    public static final String AF_AD_QUOTA_PACKAGE_NAME;
    public static final String AF_AD_DATE_BEGIN_ISO_8601;
    public static final String AF_AD_DATE_END_ISO_8601;
    public static final String AF_AD_ACCOUNT_ID;
    public static final String AF_AD_ACCOUNT_NAME;
    public static final String AF_AD_ACCOUNT_URL;
    public static final String AF_AD_ACCOUNT_STATUS;
    public static final String AF_AD_ACCOUNT_LENGTH_ACTIVE;
    public static final String AF_AD_COMPANY;
    public static final String AF_AD_COST_CENTER;
    public static final String AF_AD_DOCUMENT_ID;
    public static final String AF_AD_DOCUMENT_NAME;
    public static final String AF_AD_DOCUMENT_URL;
    public static final String AF_AD_DOCUMENT_DOWNLOAD_URL;
    public static final String AF_AD_EMAIL_TO;      // email address of recipient
    public static final String AF_AD_USER_ID;
    public static final String AF_AD_USER_LOGIN;
    public static final String AF_AD_USER_PASSWORD;
    public static final String AF_AD_EMAIL_TEMPLATE; // template used by information in email sink
    public static final String AF_AD_ACCOUNT_FEATURES;
    public static final String AF_AD_RECIPIENT_TYPE;
    public static final String AF_AD_TRACKING_URL;  // hidden image in email
    public static final String AF_AD_DATE_BEGIN; // where the data begins
    public static final String AF_AD_DATE_END;
    public static final String AF_AD_EMAIL_VCAL;
    public static final String AF_AD_USER_CREATOR_FULL_NAME;
    public static final String AF_BCC_EMAILS;
    public static final String AF_AD_RICH_TEXT_ASSETS;
    public static final String AF_AD_RICH_TEXT_EMAIL;
    public static final String AF_AD_LOGIN_ATTEMPTS;
    public static final String AF_AD_MINUTES_SUSPENDED;
    public static final String AF_AD_USER_FIRST_NAME;
    public static final String AF_AD_REPLY_TO;
    public static final String AF_AD_FROM_NAME;
    public static final String AF_AD_SUPPORT_URL;
    public static final String AF_AD_SUPPORT_CONTACT;
    public static final String AF_AD_OPT_OUT_KEY;
    public static final String AF_AD_ACCOUNT_CONTACT;
    public static final String AF_AD_ACTION_RETRY_COUNT;
    public static final String AF_BANNER_COLOR;
    public static final String AF_HEADER_COLOR;
    public static final String AF_BACKGROUND_COLOR;
    public static final String AF_ACCOUNT_COMPANY;
    public static final String AF_CUSTOMER_ID;
    public static final String AF_TELEPHONY_ADAPTOR;
    public static final String AF_LOGIN_SAME_AS_EMAIL;
    public static final String AF_PWD_DAYS_TO_EXPIRE;
    public static final String AF_PWD_REQUIRES_DIGIT;
    public static final String AF_PWD_REQUIRES_CAP_LETTER;
    public static final String AF_PWD_REQUIRES_SPECIAL_CHAR;
    public static final String AF_PWD_MIN_LENGTH;
    public static final String AF_PWD_MAX_LENGTH;
    public static final String AF_PRICING_MODEL_TRAINING;
    public static final String AF_PRICING_MODEL_MEETING;
    public static final String AF_CHARGEBACKS;
    public static final String AF_PWD_NUMBER_TRACKED;
    public static final String AF_PWD_REQUIRES_SPECIAL_CHARACTERS;
    /**
     * NORMALIZED_ACCOUNT_ID lacks the AF_ prefix, as do DISABLE_HYBRID_PPT_CONVERSION and the two
     * LINKED_ACCOUNT_ entries near the end. All of them are registered on ENUM_FIELDS in exactly
     * the same way as the AF_ entries.
     */
    public static final String NORMALIZED_ACCOUNT_ID;
    public static final String AF_PWD_SUSPEND_USER_LOGIN;
    public static final String AF_EVENT_INFO;
    public static final String AF_EVENT_GUEST_POLICY;
    public static final String AF_TEL_SIGNUP_TEXT;
    public static final String AF_TEL_MSG_ENABLE_TEXT;
    public static final String AF_MEETING_BGCOLOR_COLOR;
    public static final String AF_MEETING_TITLE_COLOR;
    public static final String AF_MEETING_BTN_ROLLOVER_COLOR;
    public static final String AF_MEETING_MENU_HIGHLIGHT1_COLOR;
    public static final String AF_MEETING_MENU_HIGHLIGHT2_COLOR;
    public static final String AF_MEETING_PILL_LOGO_URL;
    public static final String AF_LOGIN_TEXT_COLOR;
    public static final String AF_LOGIN_GUEST_ENTRY_TEXT_COLOR;
    public static final String AF_LOGIN_FORM_COLOR;
    public static final String AF_BANNER_TOP_LINK_COLOR;
    public static final String AF_BANNER_NAV_TEXT_COLOR;
    public static final String AF_BANNER_NAV_SEL_COLOR;
    public static final String AF_MEETING_LOCKED_TEMPLATE;
    public static final String AF_BUTTON_TEXT_COLOR;
    public static final String AF_BUTTON_BACKGROUND_COLOR;
    public static final String AF_SHOW_LOGIN_LOGO;
    public static final String AF_HTML_MEETING_APPBAR_COLOR;
    public static final String AF_HTML_MEETING_APPBAR_TEXT_COLOR;
    public static final String AF_HTML_MEETING_PODBAR_COLOR;
    public static final String AF_HTML_MEETING_PODBAR_TEXT_COLOR;
    public static final String AF_HTML_MEETING_BACKGROUND_COLOR;
    public static final String AF_SELF_REG_ENABLED;
    public static final String AF_SELF_GUEST_POLICY;
    public static final String AF_SELF_ENROLL_ENABLED;
    public static final String AF_VC_COURSE_SCO_ID;
    public static final String AF_REQ_REGISTRATION_APPROVAL;
    public static final String AF_REGISTRATION_EMAIL_NOTIFY;
    public static final String AF_REGISTRATION_EMAIL_NOTIFY_ENROLLEE;
    /**
     * The recording disclaimer texts come in on and off pairs that are not declared together.
     * Parts one and two are here, part three follows the source-sco entries, and parts four to six
     * come after the notification entries. Their ids (157 to 160, 163 and 164, then 182 to 187)
     * are split the same way.
     */
    public static final String  AF_REC_DISCLAIMER_ON_PART1;
    public static final String  AF_REC_DISCLAIMER_ON_PART2;
    public static final String  AF_REC_DISCLAIMER_OFF_PART1;
    public static final String AF_REC_DISCLAIMER_OFF_PART2;
    public static final String AF_SOURCE_SCO_NAME;
    public static final String AF_SOURCE_SCO_NAV;
    public static final String AF_REC_DISCLAIMER_ON_PART3;
    public static final String AF_REC_DISCLAIMER_OFF_PART3;
    public static final String AF_EXTERNAL_URL;
    public static final String AF_TC_SHORTCUT_SCO_ID;
    public static final String AF_REGISTRATION_EMAIL_NOTIFY_ADDRESS;
    public static final String AF_RECORDING_EDITED;
    public static final String AF_QUOTA_TYPE;
    public static final String AF_THRESHOLD_PCT;
    public static final String AF_RECORD_DATE;
    public static final String AF_QUOTA_LIMIT;
    public static final String AF_MEETING_NAME;
    public static final String AF_LAST_NOTIF_MAIL_DATE;
    public static final String AF_ACCOUNT_EXPIRY_LOGIN_NOTIF;
    public static final String AF_ACCOUNT_EXPIRY_EMAIL_NOTIF;
    public static final String AF_NOTIFICATIONS_MAIL_ID;
    public static final String AF_DONT_SHOW_LOGIN_NOTIF;
    public static final String AF_REC_DISCLAIMER_ON_PART4;
    public static final String AF_REC_DISCLAIMER_OFF_PART4;
    public static final String AF_REC_DISCLAIMER_ON_PART5;
    public static final String AF_REC_DISCLAIMER_OFF_PART5;
    public static final String AF_REC_DISCLAIMER_ON_PART6;
    public static final String AF_REC_DISCLAIMER_OFF_PART6;
    public static final String AF_UPDATE_LINKED_ITEM;
    public static final String AF_RECORDING_EDITED_DURATION;
    public static final String AF_ACCOUNT_EXPIRY_NUM_OF_DAYS_OPTION;
    public static final String AF_AD_MANAGE_ENROLLEES_URL;
    public static final String AF_BACKGROUND_INSET_COLOR;
    public static final String AF_TAB_UNSELECTED_COLOR;
    public static final String AF_BURST_PACK_ENABLED;
    public static final String AF_OVERAGE_ALLOCATION_SCHEME;
    public static final String AF_OVERAGE_ALLOCATED_TO;
    public static final String AF_THRESHOLD_ABSOLUTE;
    public static final String AF_QUOTA_TYPE_ID;
    public static final String AF_MEETING_LIVE_AUDIO_BUFFER;
    public static final String AF_MEETING_LIVE_AUDIO_BUFFER_TIME;
    public static final String AF_MEETING_LIVE_AUDIO_SILENCE;
    public static final String AF_MEETING_LIVE_AUDIO_INTERACTIVE_BUFFER_TIME;
    public static final String AF_MEETING_LIVE_AUDIO_ADAPTIVE_BUFFERING;
    public static final String AF_TELEPHONY_PROFILE;
    public static final String AF_PDF2SWF_PAGE_TIMEOUT;
    public static final String AF_TELE_SERVER;
    public static final String AF_MEETING_SS_ACCOUNT_SETTINGS_ENABLED;
    public static final String AF_MEETING_SS_DYNAMIC_CODEC;
    public static final String AF_MEETING_SS_PERFORMANCE;
    public static final String AF_MEETING_SS_KEYFRAME_INTERVAL;
    public static final String AF_WEB_SESSION_TIMEOUT_MINUTES;
    public static final String AF_MEETING_APPBAR_COLOR;
    public static final String AF_MEETING_FOCUS_COLOR;
    public static final String AF_MEETING_APPBAR_TEXT_COLOR;
    public static final String AF_MEETING_PASSCODE;
    public static final String AF_RECORDING_LOCALDOWNLOAD;
    public static final String AF_CONNECT_VERSION;
    public static final String AF_EMAIL_HTML_BODY;
    public static final String AF_PRODUCT_NOTIFICATION_ADMIN_REMINDER;
    public static final String AF_MEETING_CAMERA_ACCOUNT_SETTINGS_ENABLED;
    public static final String AF_MEETING_CAMERA_KEYFRAME_INTERVAL;
    public static final String AF_MEETING_CAMERA_PERFORMANCE;
    public static final String AF_MEETING_CAMERA_DYNAMIC_RESOULTION_SET;
    public static final String AF_MEETING_CAMERA_LOW_QUALITY;
    public static final String AF_MEETING_CAMERA_LOW_FPS;
    public static final String AF_MEETING_CAMERA_LOW_MAX_RESOLUTION;
    public static final String AF_MEETING_CAMERA_MEDIUM_QUALITY;
    public static final String AF_MEETING_CAMERA_MEDIUM_FPS;
    public static final String AF_MEETING_CAMERA_MEDIUM_MAX_RESOLUTION;
    public static final String AF_MEETING_CAMERA_STANDARD_QUALITY;
    public static final String AF_MEETING_CAMERA_STANDARD_FPS;
    public static final String AF_MEETING_CAMERA_STANDARD_MAX_RESOLUTION;
    public static final String AF_MEETING_CAMERA_HIGH_QUALITY;
    public static final String AF_MEETING_CAMERA_HIGH_FPS;
    public static final String AF_MEETING_CAMERA_HIGH_MAX_RESOLUTION;
    public static final String AF_PARTNER_SUPPORT_LINK;
    public static final String AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION;
    public static final String AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN;
    public static final String AF_MEETING_APPLICATION_SHARING_RESTRICTION_MAC;
    public static final String AF_EMAIL_SCO_ID;
    public static final String AF_MEETING_PODBAR_COLOR;
    public static final String AF_MEETING_PODBAR_TEXT_COLOR;
    public static final String AF_ACCOUNT_LOGIN_HELP_LINK;
    public static final String AF_ACCOUNT_WEBAPP_HELP_LINK;
    public static final String AF_OAUTH_ACCESSTOKEN_URL;
    public static final String AF_OAUTH_AUTHORIZATION_URL;
    public static final String AF_OAUTH_CONSUMER_KEY;
    public static final String AF_OAUTH_CONSUMER_SECRET;
    public static final String AF_OAUTH_DOMAIN_URL;
    public static final String AF_OAUTH_ERROR_LANDING_PAGE;
    public static final String AF_OAUTH_RESOURCE_URL;
    public static final String AF_OAUTH_SCOPE;
    public static final String AF_OAUTH_SECURE;
    public static final String AF_OAUTH_SIGNATURE_METHOD;
    public static final String AF_OAUTH_USERPROFILE_IN_ACCTOKEN_RESP;
    public static final String AF_IDP_AUTHENTICATED_USER;
    public static final String AF_IDP_ID;
    public static final String AF_IDP_NAME;
    public static final String AF_IDP_TYPE;
    public static final String AF_IDP_END_PROVIDER_NAME;
    public static final String AF_OAUTH_IS_IDP_END_PROVIDER;
    public static final String AF_CQ_EVENT_TEMPLATE;
    public static final String AF_CQ_EMAIL_TEMPLATE;
    public static final String AF_IS_PREVIEW;
    public static final String AF_RECORDING_STATUS_PAUSED_TIMESTAMP;
    public static final String AF_RECORDING_PAUSED_DURATION;
    public static final String AF_RECORDING_DURATION;
    public static final String AF_SEQ_NUMBER;
    public static final String AF_RECIPIENT_GROUP;
    public static final String AF_RELATIVE_DATE;
    public static final String AF_SEMINAR_EXPECTED_LOAD;
    public static final String AF_CQ_EVENT_MICROSITE;
    public static final String AF_DORRIVAN_ADOBE_USERNAME;
    public static final String AF_DORRIVAN_ADOBE_SHAREDSECRET;
    public static final String AF_DORRIVAN_ADOBE_ENDPOINT;
    public static final String AF_DORRIVAN_CUSTOM_USERNAME;
    public static final String AF_DORRIVAN_CUSTOM_SHAREDSECRET;
    public static final String AF_DORRIVAN_CUSTOM_ENDPOINT;
    public static final String AF_MEETING_ASSET_HOST_EXPIRY;
    public static final String AF_ACCOUNT_MIGRATION_COUNT;
    public static final String AF_REMOTE_CQ_PUBLISH_SERVER;
    public static final String AF_MEETING_CAMERA_DYNAMIC_WIDESCREEN_RESOULTION_SET;
    public static final String AF_MEETING_CAMERA_LOW_MAX_WIDESCREEN_RESOLUTION;
    public static final String AF_MEETING_CAMERA_MEDIUM_MAX_WIDESCREEN_RESOLUTION;
    public static final String AF_MEETING_CAMERA_STANDARD_MAX_WIDESCREEN_RESOLUTION;
    public static final String AF_MEETING_CAMERA_HIGH_MAX_WIDESCREEN_RESOLUTION;
    public static final String AF_SEMINAR_EXTENSION_COUNT;
    public static final String AF_ACCOUNT_DEFAULT_MP4_CONVERSION_WIDTH;
    public static final String AF_ACCOUNT_DEFAULT_MP4_CONVERSION_HEIGHT;
    public static final String AF_ACCOUNT_DEFAULT_MP4_CONVERSION_OVERALL_BITRATE;
    public static final String AF_MEETING_SS_LOW_SETTINGS;
    public static final String AF_MEETING_SS_MEDIUM_SETTINGS;
    public static final String AF_MEETING_SS_STANDARD_SETTINGS;
    public static final String AF_MEETING_SS_HIGH_SETTINGS;
    public static final String AF_MEETING_OPTOUT;
    public static final String AF_EVENT_OPTOUT;
    public static final String AF_MEETING_PLAYBACK_SMARTPAUSE;
    public static final String AF_MEETING_OUT_OF_SYNC_GAP;
    public static final String AF_MEETING_VIDEO_QUALITY_OPTION;
    public static final String AF_MEETING_SCREEN_SHARE_QUALITY_OPTION;
    public static final String AF_EVENT_INVITATIONS_OPT_OUT;
    public static final String AF_AD_EMAIL_VCAL_RSVP;
    public static final String AF_AUTO_SHOW_GUIDED_HINT;
    public static final String AF_NAMED_VC_LICENSE_ENABLED;
    public static final String AF_NAMED_WEBINAR_100_ENABLED;
    public static final String AF_NAMED_WEBINAR_500_ENABLED;
    public static final String AF_NAMED_WEBINAR_1000_ENABLED;
    public static final String AF_NAMED_WEBINAR_25_ENABLED;
    public static final String AF_XFRAMES_OPTIONS;
    public static final String AF_XFRAMES_OPTIONS_ALLOWFROM_URI;
    public static final String AF_AUTO_CORRECT_TIME_STAMP;
    public static final String AF_MEETING_VIDEO_AUTOSWITCH_TO_FILMSTRIP;
    public static final String AF_MEETING_VIDEO_STREAMS_THRESHOLD_COUNT_FOR_AUTOSWITCH;
    public static final String AF_MEETING_CAMERA_LOW_WORSTQUALITY;
    public static final String AF_MEETING_CAMERA_MEDIUM_WORSTQUALITY;
    public static final String AF_MEETING_CAMERA_STANDARD_WORSTQUALITY;
    public static final String AF_MEETING_CAMERA_HIGH_WORSTQUALITY;
    public static final String AF_MEETING_CAMERA_LOW_MIN_WORSTQUALITY;
    public static final String AF_MEETING_CAMERA_MEDIUM_MIN_WORSTQUALITY;
    public static final String AF_MEETING_CAMERA_STANDARD_MIN_WORSTQUALITY;
    public static final String AF_MEETING_CAMERA_HIGH_MIN_WORSTQUALITY;
    public static final String AF_MEETING_VIDEO_AUTO_CORRECTION;
    public static final String AF_MEETING_PLAYBACK_TELEPHONY_SMARTPAUSE;
    public static final String AF_HTML5_SUPPORT_IN_MEETING;
    public static final String AF_RECORDING_HTML_CONTENT;
    public static final String AF_HTML5_SUPPORT_IN_VC;
    public static final String AF_PAC_PROXY_FLAG;
    public static final String AF_MEETING_CAMERA_HD_QUALITY;
    public static final String AF_MEETING_CAMERA_HD_WORSTQUALITY;
    public static final String AF_MEETING_CAMERA_HD_MIN_WORSTQUALITY;
    public static final String AF_MEETING_CAMERA_HD_FPS;
    public static final String AF_MEETING_CAMERA_HD_MAX_RESOLUTION;
    public static final String AF_MEETING_CAMERA_HD_MAX_WIDESCREEN_RESOLUTION;
    public static final String AF_MEETING_CAMERA_HD_ENABLED;
    public static final String AF_MEETING_CAMERA_MAX_HD_STREAMS;
    public static final String AF_OKTA_AUTH;
    public static final String AF_FORCE_VP6_FOR_CAMERA;
    public static final String AF_FORCE_VP6_FOR_SCREENSHARE;
    public static final String AF_MEETING_PASSCODE_INIT_VECTOR;
    public static final String AF_MEETING_PLAYBACK_STREAM_LAG_SMARTPAUSE;
    public static final String AF_CONNECT_APP_SESSION_TIMEOUT_MINUTES;
    public static final String AF_MEETING_HTML_LAUNCH_NOTALLOWED;
    public static final String AF_TRAINING_HTML_LAUNCH_NOTALLOWED;
    public static final String AF_WEBINAR_HTML_LAUNCH_NOTALLOWED;
    public static final String AF_SAML_FEATURE_ACCOUNT_LEVEL;
    public static final String AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ;
    public static final String AF_XFRAMES_OPTIONS_CQ;
    public static final String AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ;
    public static final String AF_ACCESS_LEVEL_ALL_ACCOUNT_MEMBERS_DISABLED;
    public static final String AF_RECORDING_PLAYBACK_LAUNCH_ACCOUNT_LEVEL;
    public static final String AF_CONTENT_SANITIZATION;
    public static final String DISABLE_HYBRID_PPT_CONVERSION;
    public static final String AF_BULK_EMAIL_LIMIT;
    public static final String LINKED_ACCOUNT_URL;
    public static final String LINKED_ACCOUNT_LABEL;



    static {
        // Creates the schema under the table name. Everything after this statement registers on
        // the object it produces, so it has to stay first. A failure here or anywhere in this
        // block surfaces as ExceptionInInitializerError, and later uses of FieldName then fail
        // with NoClassDefFoundError.
        fields = new Fields("PPS_FIELD_NAMES");
        // Registers "field-id" as the primary key. The returned String is kept as ID and is passed
        // to addEnum two lines below, so this call must precede it.
        ID = fields.primaryKey("field-id");
        // Registers "xml-name" as a string column, passing 1 and 60 as its extra arguments. The
        // returned String is both the public XML_NAME constant and the lookup key used on the next
        // line.
        XML_NAME = fields.addString("xml-name", 1, 60);
        // Reaches into the schema's own collection of fields to mark the xml-name field as
        // Info.Field.SUBKEY, writing its special member directly. The lookup depends on addString
        // having already run, because its key comes from that call. If get returned null, the
        // dereference would throw NullPointerException during class initialization.
        fields.fields.get(XML_NAME).special = Info.Field.SUBKEY;
        // Creates the enum over the primary-key column. From here on, each add call pairs a long
        // id with an xml name and hands back the String stored in a constant.
        ENUM_FIELDS = fields.addEnum(ID);


        // The id passed to add is not a position in this list. Email, first-name and last-name
        // take 1 to 3, but the next two entries jump to 24 and 504 before the list returns to 4.
        // Ids are neither sorted nor contiguous, so a new entry must take a number not used
        // anywhere in the block, not simply one above its neighbour.
        AF_EMAIL = ENUM_FIELDS.add(1L, "email");
        AF_FIRST_NAME = ENUM_FIELDS.add(2L, "first-name");
        AF_LAST_NAME = ENUM_FIELDS.add(3L, "last-name");
        AF_MANAGER = ENUM_FIELDS.add(24L, "x-manager");
        // Ids in the 500s are spread across the block. Besides 504 here, action-retry-count takes
        // 500 and the password and account entries take 501 to 503. Ids 505 to 508 are registered
        // near the end, which is why those later entries skip 504.
        AF_USER_SUSPENDED = ENUM_FIELDS.add(504L, "user-suspended");
        AF_SCO_TAG = ENUM_FIELDS.add(4L, "sco-tag");
        AF_KEYWORDS = ENUM_FIELDS.add(5L, "keywords");
        AF_LEARN_TIME = ENUM_FIELDS.add(6L, "learning-time");
        AF_EMAIL2 = ENUM_FIELDS.add(7L, "x-email-2");
        AF_EMAIL3 = ENUM_FIELDS.add(8L, "x-email-3");
        // Ids 114 to 117 follow 8 directly, and none of 9 to 23 is registered anywhere in the
        // block. Max-questions then takes 391, far from its neighbours. That is why the
        // HTML-content recording entry later uses 392 after 390.
        AF_PASSING_SCORE = ENUM_FIELDS.add(114L, "passing-score");
        AF_DURATION = ENUM_FIELDS.add(115L, "duration");
        AF_SECTION_COUNT = ENUM_FIELDS.add(116L, "section-count");
        AF_MAX_SCORE = ENUM_FIELDS.add(117L, "max-score");
        AF_PDF_MODIFIED = ENUM_FIELDS.add(165L, "pdf-modified");
        AF_MAX_QUESTIONS = ENUM_FIELDS.add(391L, "max-questions");
        AF_SUSPEND_ROOM = ENUM_FIELDS.add(323L, "suspend-room");
        // The AF_AD_ run, from user-full-name to date-end, mostly takes consecutive ids from 38 to
        // 74. There are three exceptions. Id 42 is skipped between email-subject (41) and
        // password-key (43). Cost-center takes 131 between company (55) and document-id (56). Ids
        // 64 to 68 are left for the account colour, company and customer-id entries registered
        // after this run.
        AF_AD_USER_FULL_NAME = ENUM_FIELDS.add(38L, "user-full-name");
        AF_AD_USER_EMAIL = ENUM_FIELDS.add(39L, "user-email");
        AF_AD_WARNINGS = ENUM_FIELDS.add(40L, "warnings");
        AF_AD_EMAIL_SUBJECT = ENUM_FIELDS.add(41L, "email-subject");
        AF_AD_PASSWORD_KEY = ENUM_FIELDS.add(43L, "password-key");
        AF_AD_BASE_URL = ENUM_FIELDS.add(44L, "base-url");
        AF_AD_USER_CREATOR = ENUM_FIELDS.add(45L, "user-creator");
        AF_AD_USER_IS_ADMINISTRATOR = ENUM_FIELDS.add(46L, "user-is-administrator");
        AF_AD_QUOTA_PACKAGE_NAME = ENUM_FIELDS.add(47L, "quota-package-name");
        AF_AD_DATE_BEGIN_ISO_8601 = ENUM_FIELDS.add(48L, "date-begin-iso-8601");
        AF_AD_DATE_END_ISO_8601 = ENUM_FIELDS.add(49L, "date-end-iso-8601");
        AF_AD_ACCOUNT_ID = ENUM_FIELDS.add(50L, "account-id");
        AF_AD_ACCOUNT_NAME = ENUM_FIELDS.add(51L, "account-name");
        AF_AD_ACCOUNT_URL = ENUM_FIELDS.add(52L, "account-url");
        AF_AD_ACCOUNT_STATUS = ENUM_FIELDS.add(53L, "account-status");
        AF_AD_ACCOUNT_LENGTH_ACTIVE = ENUM_FIELDS.add(54L, "account-length-active");
        AF_AD_COMPANY = ENUM_FIELDS.add(55L, "company");
        AF_AD_COST_CENTER = ENUM_FIELDS.add(131L, "cost-center");
        AF_AD_DOCUMENT_ID = ENUM_FIELDS.add(56L, "document-id");
        AF_AD_DOCUMENT_NAME = ENUM_FIELDS.add(57L, "document-name");
        AF_AD_DOCUMENT_URL = ENUM_FIELDS.add(58L, "document-url");
        AF_AD_DOCUMENT_DOWNLOAD_URL = ENUM_FIELDS.add(59L, "document-download-url");
        AF_AD_EMAIL_TO = ENUM_FIELDS.add(60L, "email-to");
        AF_AD_USER_ID = ENUM_FIELDS.add(61L, "user-id");
        AF_AD_USER_LOGIN = ENUM_FIELDS.add(62L, "user-login");
        AF_AD_USER_PASSWORD = ENUM_FIELDS.add(63L, "user-password");
        AF_AD_EMAIL_TEMPLATE = ENUM_FIELDS.add(69L, "email-template");
        AF_AD_ACCOUNT_FEATURES = ENUM_FIELDS.add(70L, "account-features");
        AF_AD_RECIPIENT_TYPE = ENUM_FIELDS.add(71L, "recipient-type");
        AF_AD_TRACKING_URL = ENUM_FIELDS.add(72L, "tracking-url");
        AF_AD_DATE_BEGIN = ENUM_FIELDS.add(73L, "date-begin");
        AF_AD_DATE_END = ENUM_FIELDS.add(74L, "date-end");
        // The email entries continue after the AF_AD_ run with 89 to 91 for vcal, creator full
        // name and bcc addresses. Id 92 is skipped before login-same-as-email takes 93. The RSVP
        // entry for the calendar email is registered much later, with 358.
        AF_AD_EMAIL_VCAL = ENUM_FIELDS.add(89L, "email-vcal");
        AF_AD_USER_CREATOR_FULL_NAME  = ENUM_FIELDS.add(90L, "user-creator-full-name");
        AF_BCC_EMAILS = ENUM_FIELDS.add(91L, "bcc-emails");
        // This entry registers rich-text-assets-path, a suffix the constant name lacks. The string
        // passed to add, not the Java name, is what the enum holds.
        AF_AD_RICH_TEXT_ASSETS = ENUM_FIELDS.add(339L, "rich-text-assets-path");
        AF_AD_RICH_TEXT_EMAIL = ENUM_FIELDS.add(340L, "is-rich-text-email");
        // Login-attempts and minutes-suspended take 341 and 342, next to the rich-text entries at
        // 339 and 340. Id 343, between them and the user-first-name entry at 346, is taken by the
        // password-number-tracked entry registered further down.
        AF_AD_LOGIN_ATTEMPTS = ENUM_FIELDS.add(341L, "login-attempts");
        AF_AD_MINUTES_SUSPENDED = ENUM_FIELDS.add(342L, "minutes-suspended");
        AF_AD_USER_FIRST_NAME = ENUM_FIELDS.add(346L, "user-first-name");
        AF_AD_REPLY_TO = ENUM_FIELDS.add(347L, "reply-to");
        AF_AD_FROM_NAME = ENUM_FIELDS.add(348L, "from-name");
        AF_AD_SUPPORT_URL = ENUM_FIELDS.add(351L, "support-url");
        AF_AD_SUPPORT_CONTACT = ENUM_FIELDS.add(354L, "support-contact");
        AF_AD_OPT_OUT_KEY = ENUM_FIELDS.add(356L, "opt-out-key");
        AF_AD_ACCOUNT_CONTACT = ENUM_FIELDS.add(357L, "account-contact");
        AF_AD_ACTION_RETRY_COUNT = ENUM_FIELDS.add(500L, "action-retry-count");
        // Ids 64 to 68 fill the gap left in the AF_AD_ run. The three colour entries register
        // account-banner-color, account-header-color and account-background-color. Their xml names
        // carry an account- prefix that the constant names do not.
        AF_BANNER_COLOR = ENUM_FIELDS.add(64L, "account-banner-color");
        AF_HEADER_COLOR = ENUM_FIELDS.add(65L, "account-header-color");
        AF_BACKGROUND_COLOR = ENUM_FIELDS.add(66L, "account-background-color");
        AF_ACCOUNT_COMPANY = ENUM_FIELDS.add(67L, "account-company");
        AF_CUSTOMER_ID = ENUM_FIELDS.add(68L, "customer-id");
        // Telephony-adaptor takes 75 and the sign-up text takes 76. Of the remaining ids up to 88,
        // only the meeting colour entries at 82, 84 and 85 are registered. Ids 77 to 81, 83 and 86
        // to 88 are not used.
        AF_TELEPHONY_ADAPTOR = ENUM_FIELDS.add(75L, "telephony-adaptor");
        AF_LOGIN_SAME_AS_EMAIL = ENUM_FIELDS.add(93L, "login-same-as-email");
        // The password policy entries take consecutive ids 94 to 99. AF_PWD_REQUIRES_SPECIAL_CHAR
        // (97, "password-requires-special-chars") and AF_PWD_REQUIRES_SPECIAL_CHARACTERS (501,
        // "password-requires-special-characters") are two separate entries with different ids and
        // strings. Changing one leaves the other as it is.
        AF_PWD_DAYS_TO_EXPIRE = ENUM_FIELDS.add(94L, "password-days-to-expire");
        AF_PWD_REQUIRES_DIGIT = ENUM_FIELDS.add(95L, "password-requires-digit");
        AF_PWD_REQUIRES_CAP_LETTER = ENUM_FIELDS.add(96L, "password-requires-capital-letter");
        AF_PWD_REQUIRES_SPECIAL_CHAR = ENUM_FIELDS.add(97L, "password-requires-special-chars");
        AF_PWD_MIN_LENGTH = ENUM_FIELDS.add(98L, "password-min-length");
        AF_PWD_MAX_LENGTH = ENUM_FIELDS.add(99L, "password-max-length");
        // The two pricing-model entries take 102 and 103, leaving 100 and 101 unregistered after
        // password-max-length's 99. Chargebacks then jumps to 166, between pdf-modified (165) and
        // external-url (167).
        AF_PRICING_MODEL_TRAINING = ENUM_FIELDS.add(102L, "pricing-model-training");
        AF_PRICING_MODEL_MEETING = ENUM_FIELDS.add(103L, "pricing-model-meeting");
        AF_CHARGEBACKS = ENUM_FIELDS.add(166L, "chargebacks");
        AF_PWD_NUMBER_TRACKED = ENUM_FIELDS.add(343L, "password-number-tracked");
        AF_PWD_REQUIRES_SPECIAL_CHARACTERS = ENUM_FIELDS.add(501L, "password-requires-special-characters");
        NORMALIZED_ACCOUNT_ID = ENUM_FIELDS.add(502L, "normalized-account-id");
        // AF_PWD_SUSPEND_USER_LOGIN registers "suspend-until-reset", a string that does not follow
        // its constant name. Search by the string when tracing where this entry is read.
        AF_PWD_SUSPEND_USER_LOGIN = ENUM_FIELDS.add(503L, "suspend-until-reset");
        AF_EVENT_INFO = ENUM_FIELDS.add(104L, "event-info");
        AF_EVENT_GUEST_POLICY = ENUM_FIELDS.add(126L, "event-guest-policy");
        AF_TEL_SIGNUP_TEXT = ENUM_FIELDS.add(76L, "x-tel-sign-up-text");
        AF_TEL_MSG_ENABLE_TEXT = ENUM_FIELDS.add(120L, "x-tel-msg-enable-text");
        // The meeting colour entries use 82, 84 and 85, then 105 to 107 after event-info's 104.
        // The login and banner colours continue with 108 to 113. Id 83 is never registered.
        AF_MEETING_BGCOLOR_COLOR = ENUM_FIELDS.add(82L,"meeting-bg-color");
        AF_MEETING_TITLE_COLOR = ENUM_FIELDS.add(84L, "meeting-title-color");
        AF_MEETING_BTN_ROLLOVER_COLOR = ENUM_FIELDS.add(85L, "meeting-rollover-color");
        AF_MEETING_MENU_HIGHLIGHT1_COLOR = ENUM_FIELDS.add(105L, "meeting-menu-highlight1-color");
        AF_MEETING_MENU_HIGHLIGHT2_COLOR = ENUM_FIELDS.add(106L, "meeting-menu-highlight2-color");
        AF_MEETING_PILL_LOGO_URL = ENUM_FIELDS.add(107L, "meeting-pill-logo-url");
        AF_LOGIN_TEXT_COLOR = ENUM_FIELDS.add(108L, "login-text-color");
        AF_LOGIN_GUEST_ENTRY_TEXT_COLOR = ENUM_FIELDS.add(109L, "login-guest-entry-text-color");
        AF_LOGIN_FORM_COLOR = ENUM_FIELDS.add(110L, "login-form-color");
        AF_BANNER_TOP_LINK_COLOR = ENUM_FIELDS.add(111L, "banner-top-link-color");
        AF_BANNER_NAV_TEXT_COLOR = ENUM_FIELDS.add(112L, "banner-nav-text-color");
        AF_BANNER_NAV_SEL_COLOR = ENUM_FIELDS.add(113L, "banner-nav-sel-color");
        // AF_MEETING_LOCKED_TEMPLATE registers "meeting-pods-layouts-locked". The two button
        // colours that follow take 128 and 129, skipping 119, which follows 118 here. Id 120 is
        // already taken by the x-tel message text.
        AF_MEETING_LOCKED_TEMPLATE = ENUM_FIELDS.add(118L,"meeting-pods-layouts-locked");
        AF_BUTTON_TEXT_COLOR = ENUM_FIELDS.add(128L,"button-text-color");
        AF_BUTTON_BACKGROUND_COLOR = ENUM_FIELDS.add(129L,"button-background-color");
        // The show-login-logo flag and the five html-meeting colours take a separate range, 600 to
        // 605. These ids sit well above their neighbours, 129 before and 150 after. The
        // html-meeting background string is shortened to "html-meeting-bg-color".
        AF_SHOW_LOGIN_LOGO = ENUM_FIELDS.add(600L,"show-login-logo");
        AF_HTML_MEETING_APPBAR_COLOR = ENUM_FIELDS.add(601L,"html-meeting-appbar-color");
        AF_HTML_MEETING_APPBAR_TEXT_COLOR = ENUM_FIELDS.add(602L,"html-meeting-appbar-text-color");
        AF_HTML_MEETING_PODBAR_COLOR = ENUM_FIELDS.add(603L,"html-meeting-podbar-color");
        AF_HTML_MEETING_PODBAR_TEXT_COLOR = ENUM_FIELDS.add(604L,"html-meeting-podbar-text-color");
        AF_HTML_MEETING_BACKGROUND_COLOR = ENUM_FIELDS.add(605L,"html-meeting-bg-color");
        AF_SELF_REG_ENABLED = ENUM_FIELDS.add(150L, "self-reg-enabled");
        AF_SELF_GUEST_POLICY = ENUM_FIELDS.add(151L, "self-reg-guest-policy");
        AF_SELF_ENROLL_ENABLED = ENUM_FIELDS.add(152L, "self-enroll-enabled");
        // The xml name vc_course_sco_id uses underscores where most names here use hyphens.
        // auto_show_guided_hint does the same, and meeting-optOut and event-optOut mix in
        // capitals. Each string is registered exactly as written.
        AF_VC_COURSE_SCO_ID = ENUM_FIELDS.add(154L, "vc_course_sco_id");
        AF_REQ_REGISTRATION_APPROVAL = ENUM_FIELDS.add(155L, "req-registration-approval");
        AF_REGISTRATION_EMAIL_NOTIFY = ENUM_FIELDS.add(156L, "registration-email-notify");
        // The enrollee notification flag takes 324, while its siblings take 156 and 170. Id 323 is
        // used by suspend-room near the top of the block.
        AF_REGISTRATION_EMAIL_NOTIFY_ENROLLEE = ENUM_FIELDS.add(324L, "registration-email-notify-enrollee");
        AF_REC_DISCLAIMER_ON_PART1 = ENUM_FIELDS.add(157L,"recording-disclaimer-message-on-part1");
        AF_REC_DISCLAIMER_ON_PART2 = ENUM_FIELDS.add(158L,"recording-disclaimer-message-on-part2");
        AF_REC_DISCLAIMER_OFF_PART1 = ENUM_FIELDS.add(159L,"recording-disclaimer-message-off-part1");
        AF_REC_DISCLAIMER_OFF_PART2 = ENUM_FIELDS.add(160L,"recording-disclaimer-message-off-part2");
        AF_SOURCE_SCO_NAME = ENUM_FIELDS.add(161L,"source-sco-name");
        AF_SOURCE_SCO_NAV = ENUM_FIELDS.add(162L,"source-sco-nav");
        AF_REC_DISCLAIMER_ON_PART3 = ENUM_FIELDS.add(163L,"recording-disclaimer-message-on-part3");
        AF_REC_DISCLAIMER_OFF_PART3 = ENUM_FIELDS.add(164L,"recording-disclaimer-message-off-part3");
        AF_EXTERNAL_URL = ENUM_FIELDS.add(167L, "external-url");
        // AF_TC_SHORTCUT_SCO_ID registers the spelled-out "training-catalog-shortcut-sco-id". Id
        // 168 between external-url (167) and this entry (169) is not registered.
        AF_TC_SHORTCUT_SCO_ID = ENUM_FIELDS.add(169L, "training-catalog-shortcut-sco-id");
        AF_REGISTRATION_EMAIL_NOTIFY_ADDRESS = ENUM_FIELDS.add(170L, "registration-email-notify-address");
        AF_RECORDING_EDITED = ENUM_FIELDS.add(171L, "recording-edited");
        // The quota entries are split into two runs. Type, threshold percentage, record date and
        // limit take 172 to 175. Burst pack, overage scheme, overage target, absolute threshold
        // and type id take 194 to 198. The meeting-name, notification, disclaimer and linked-item
        // entries lie between the two runs.
        AF_QUOTA_TYPE = ENUM_FIELDS.add(172L, "quota-type");
        AF_THRESHOLD_PCT = ENUM_FIELDS.add(173L, "threshold-pct");
        AF_RECORD_DATE = ENUM_FIELDS.add(174L, "record-date");
        AF_QUOTA_LIMIT = ENUM_FIELDS.add(175L, "quota-limit");
        AF_MEETING_NAME = ENUM_FIELDS.add(176L, "meeting-name");
        AF_LAST_NOTIF_MAIL_DATE = ENUM_FIELDS.add(177L, "last-notif-mail-date");
        AF_ACCOUNT_EXPIRY_LOGIN_NOTIF = ENUM_FIELDS.add(178L, "account-expiry-login-notif");
        AF_ACCOUNT_EXPIRY_EMAIL_NOTIF = ENUM_FIELDS.add(179L, "account-expiry-email-notif");
        AF_NOTIFICATIONS_MAIL_ID = ENUM_FIELDS.add(180L, "notifications-email-id");
        AF_DONT_SHOW_LOGIN_NOTIF = ENUM_FIELDS.add(181L, "dont-show-login-notif");
        AF_REC_DISCLAIMER_ON_PART4 = ENUM_FIELDS.add(182L,"recording-disclaimer-message-on-part4");
        AF_REC_DISCLAIMER_OFF_PART4 = ENUM_FIELDS.add(183L,"recording-disclaimer-message-off-part4");
        AF_REC_DISCLAIMER_ON_PART5 = ENUM_FIELDS.add(184L,"recording-disclaimer-message-on-part5");
        AF_REC_DISCLAIMER_OFF_PART5 = ENUM_FIELDS.add(185L,"recording-disclaimer-message-off-part5");
        AF_REC_DISCLAIMER_ON_PART6 = ENUM_FIELDS.add(186L,"recording-disclaimer-message-on-part6");
        AF_REC_DISCLAIMER_OFF_PART6 = ENUM_FIELDS.add(187L,"recording-disclaimer-message-off-part6");
        AF_UPDATE_LINKED_ITEM = ENUM_FIELDS.add(188L, "update-linked-item");
        AF_RECORDING_EDITED_DURATION = ENUM_FIELDS.add(189L, "recording-edited-duration");
        AF_ACCOUNT_EXPIRY_NUM_OF_DAYS_OPTION = ENUM_FIELDS.add(190L,"account-expiry-num-of-days-option");
        AF_AD_MANAGE_ENROLLEES_URL = ENUM_FIELDS.add(191L, "manage-enrollees-url-for-training-catalog");
        AF_BACKGROUND_INSET_COLOR = ENUM_FIELDS.add(192L, "account-background-inset-color");
        AF_TAB_UNSELECTED_COLOR = ENUM_FIELDS.add(193L, "account-tab-unselected-color");
        AF_BURST_PACK_ENABLED = ENUM_FIELDS.add(194L, "burst-pack-enabled");
        AF_OVERAGE_ALLOCATION_SCHEME = ENUM_FIELDS.add(195L, "overage-allocation-scheme");
        AF_OVERAGE_ALLOCATED_TO = ENUM_FIELDS.add(196L, "overage-allocated-to");
        AF_THRESHOLD_ABSOLUTE = ENUM_FIELDS.add(197L, "threshold-absolute");
        AF_QUOTA_TYPE_ID = ENUM_FIELDS.add(198L, "quota-type-id");
        // The live-audio settings take consecutive ids 199 to 203. Telephony-profile then takes
        // 204, pdf2swf-page-timeout takes 207 and telephony-server takes 208. Ids 205 and 206 are
        // skipped.
        AF_MEETING_LIVE_AUDIO_BUFFER = ENUM_FIELDS.add(199L, "meeting-live-audio-buffer");
        AF_MEETING_LIVE_AUDIO_BUFFER_TIME = ENUM_FIELDS.add(200L, "meeting-live-audio-buffer-time");
        AF_MEETING_LIVE_AUDIO_SILENCE = ENUM_FIELDS.add(201L, "meeting-live-audio-silence");
        AF_MEETING_LIVE_AUDIO_INTERACTIVE_BUFFER_TIME = ENUM_FIELDS.add(202L, "meeting-live-audio-interactive-buffer-time");
        AF_MEETING_LIVE_AUDIO_ADAPTIVE_BUFFERING = ENUM_FIELDS.add(203L, "meeting-live-audio-adaptive-buffering");
        AF_TELEPHONY_PROFILE = ENUM_FIELDS.add(204L, "telephony-profile");
        AF_PDF2SWF_PAGE_TIMEOUT = ENUM_FIELDS.add(207L, "pdf2swf-page-timeout");
        AF_TELE_SERVER = ENUM_FIELDS.add(208L, "telephony-server");
        AF_MEETING_SS_ACCOUNT_SETTINGS_ENABLED = ENUM_FIELDS.add(209L,"meeting-ss-account-settings-enabled");
        // This screen-share entry takes 284 although it is registered between 209 and 210. The
        // order of add calls therefore does not follow the ids, even inside one feature group.
        AF_MEETING_SS_DYNAMIC_CODEC = ENUM_FIELDS.add(284L,"meeting-ss-dynamic-codec");
        AF_MEETING_SS_PERFORMANCE = ENUM_FIELDS.add(210L,"meeting-ss-performance");
        AF_MEETING_SS_KEYFRAME_INTERVAL = ENUM_FIELDS.add(211L,"meeting-ss-keyframe-interval");
        // Web-session-timeout takes 218, leaving 212 to 217 unregistered after the screen-share
        // keyframe entry's 211. The session timeout for the app is a separate entry registered
        // later with 408.
        AF_WEB_SESSION_TIMEOUT_MINUTES = ENUM_FIELDS.add(218L, "web-session-timeout-minutes");
        AF_MEETING_APPBAR_COLOR = ENUM_FIELDS.add(220L,"meeting-appbar-color");
        AF_MEETING_FOCUS_COLOR = ENUM_FIELDS.add(221L,"meeting-focus-color");
        AF_MEETING_APPBAR_TEXT_COLOR = ENUM_FIELDS.add(222L,"meeting-appbar-text-color");
        AF_MEETING_PASSCODE = ENUM_FIELDS.add(223L, "meeting-passcode");
        AF_RECORDING_LOCALDOWNLOAD = ENUM_FIELDS.add(224L, "recording-localdownload");
        AF_CONNECT_VERSION = ENUM_FIELDS.add(226L, "connect-version");
        // AF_EMAIL_HTML_BODY registers "has-raw-email-body". Like several entries here, its xml
        // name is worded differently from its constant.
        AF_EMAIL_HTML_BODY = ENUM_FIELDS.add(227L, "has-raw-email-body");
        AF_PRODUCT_NOTIFICATION_ADMIN_REMINDER = ENUM_FIELDS.add(228L, "product-notification-admin-reminder");
        AF_MEETING_CAMERA_ACCOUNT_SETTINGS_ENABLED = ENUM_FIELDS.add(229L, "meeting-camera-account-settings-enabled");
        AF_MEETING_CAMERA_KEYFRAME_INTERVAL = ENUM_FIELDS.add(230L, "meeting-camera-keyframe-interval");
        AF_MEETING_CAMERA_PERFORMANCE = ENUM_FIELDS.add(231L, "meeting-camera-performance");
        AF_MEETING_CAMERA_DYNAMIC_RESOULTION_SET = ENUM_FIELDS.add(232L, "meeting-camera-dynamic-resolution-set");
        
        // The camera tiers low, medium, standard and high each take three consecutive ids, for
        // quality, fps and max-resolution, in the range 233 to 244. The same tier order is kept by
        // the widescreen resolutions (327 to 330), the worstquality values (380 to 383) and the
        // min-worstquality values (384 to 387). The hd tier later takes its own run from 395 to
        // 402.
        AF_MEETING_CAMERA_LOW_QUALITY = ENUM_FIELDS.add(233L, "meeting-camera-low-quality");
        AF_MEETING_CAMERA_LOW_FPS = ENUM_FIELDS.add(234L, "meeting-camera-low-fps");
        AF_MEETING_CAMERA_LOW_MAX_RESOLUTION = ENUM_FIELDS.add(235L, "meeting-camera-low-max-resolution");
        AF_MEETING_CAMERA_MEDIUM_QUALITY = ENUM_FIELDS.add(236L, "meeting-camera-medium-quality");
        AF_MEETING_CAMERA_MEDIUM_FPS = ENUM_FIELDS.add(237L, "meeting-camera-medium-fps");
        AF_MEETING_CAMERA_MEDIUM_MAX_RESOLUTION = ENUM_FIELDS.add(238L, "meeting-camera-medium-max-resolution");
        AF_MEETING_CAMERA_STANDARD_QUALITY = ENUM_FIELDS.add(239L, "meeting-camera-standard-quality");
        AF_MEETING_CAMERA_STANDARD_FPS = ENUM_FIELDS.add(240L, "meeting-camera-standard-fps");
        AF_MEETING_CAMERA_STANDARD_MAX_RESOLUTION = ENUM_FIELDS.add(241L, "meeting-camera-standard-max-resolution");
        AF_MEETING_CAMERA_HIGH_QUALITY = ENUM_FIELDS.add(242L, "meeting-camera-high-quality");
        AF_MEETING_CAMERA_HIGH_FPS = ENUM_FIELDS.add(243L, "meeting-camera-high-fps");
        AF_MEETING_CAMERA_HIGH_MAX_RESOLUTION = ENUM_FIELDS.add(244L, "meeting-camera-high-max-resolution");
        AF_PARTNER_SUPPORT_LINK = ENUM_FIELDS.add(245L, "partner-support-link");
        // The application-sharing restriction option and its two platform lists take 246 to 248.
        // Email-sco-id then takes 250, and 249 is not used.
        AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION = ENUM_FIELDS.add(246L,"meeting-application-sharing-restriction-option");
        AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN = ENUM_FIELDS.add(247L, "meeting-application-sharing-restriction-win");
        AF_MEETING_APPLICATION_SHARING_RESTRICTION_MAC = ENUM_FIELDS.add(248L, "meeting-application-sharing-restriction-mac");
        AF_EMAIL_SCO_ID = ENUM_FIELDS.add(250L, "email-sco-id");
        // The meeting podbar colours take 260 and 261, and the two help links take 262 and 263.
        // Ids 251 to 259 and 264 are not registered.
        AF_MEETING_PODBAR_COLOR = ENUM_FIELDS.add(260L, "meeting-podbar-color");
        AF_MEETING_PODBAR_TEXT_COLOR = ENUM_FIELDS.add(261L, "meeting-podbar-text-color");
        AF_ACCOUNT_LOGIN_HELP_LINK = ENUM_FIELDS.add(262L, "account-login-help-link");
        AF_ACCOUNT_WEBAPP_HELP_LINK = ENUM_FIELDS.add(263L, "account-webapp-help-link");
        // The oauth entries take 265 to 275 and the idp entries take 276 to 280. The last oauth
        // flag takes 283, so 281 and 282 are skipped. It is also the only oauth entry registered
        // after the idp ones.
        AF_OAUTH_ACCESSTOKEN_URL = ENUM_FIELDS.add(265L, "oauth-accesstoken-url");
        AF_OAUTH_AUTHORIZATION_URL = ENUM_FIELDS.add(266L, "oauth-authorization-url");
        AF_OAUTH_CONSUMER_KEY = ENUM_FIELDS.add(267L, "oauth-consumer-key");
        AF_OAUTH_CONSUMER_SECRET = ENUM_FIELDS.add(268L, "oauth-consumer-secret");
        AF_OAUTH_DOMAIN_URL = ENUM_FIELDS.add(269L, "oauth-domain-url");
        AF_OAUTH_ERROR_LANDING_PAGE = ENUM_FIELDS.add(270L, "oauth-error-landing-page");
        AF_OAUTH_RESOURCE_URL = ENUM_FIELDS.add(271L, "oauth-resource-url");
        AF_OAUTH_SCOPE = ENUM_FIELDS.add(272L, "oauth-scope");
        AF_OAUTH_SECURE = ENUM_FIELDS.add(273L, "oauth-secure");
        AF_OAUTH_SIGNATURE_METHOD = ENUM_FIELDS.add(274L, "oauth-signature-method");
        AF_OAUTH_USERPROFILE_IN_ACCTOKEN_RESP = ENUM_FIELDS.add(275L, "oauth-userprofile-in-acctoken-resp");
        AF_IDP_AUTHENTICATED_USER = ENUM_FIELDS.add(276L, "idp-authenticated-user");
        AF_IDP_ID = ENUM_FIELDS.add(277L, "idp-id");
        AF_IDP_NAME = ENUM_FIELDS.add(278L, "idp-name");
        AF_IDP_TYPE = ENUM_FIELDS.add(279L, "idp-type");
        AF_IDP_END_PROVIDER_NAME = ENUM_FIELDS.add(280L, "idp-end-provider-name");
        AF_OAUTH_IS_IDP_END_PROVIDER = ENUM_FIELDS.add(283L, "oauth-is-idp-end-provider");
        // AF_CQ_EVENT_TEMPLATE registers plain "event-template", while AF_CQ_EMAIL_TEMPLATE
        // registers "cq-email-template". The cq marker therefore appears in only one of the two
        // strings.
        AF_CQ_EVENT_TEMPLATE = ENUM_FIELDS.add(302L, "event-template");
        AF_CQ_EMAIL_TEMPLATE = ENUM_FIELDS.add(303L, "cq-email-template");
        AF_IS_PREVIEW = ENUM_FIELDS.add(304L, "is-preview");
        // The recording paused-timestamp, paused-duration and duration entries take 305 to 307.
        // Seq-number, recipient-group and relative-date follow at 308 to 310, still within the run
        // that began at 302.
        AF_RECORDING_STATUS_PAUSED_TIMESTAMP = ENUM_FIELDS.add(305L, "recording-status-paused-timestamp");
        AF_RECORDING_PAUSED_DURATION = ENUM_FIELDS.add(306L, "recording-paused-duration");
        AF_RECORDING_DURATION = ENUM_FIELDS.add(307L, "recording-duration");
        AF_SEQ_NUMBER = ENUM_FIELDS.add(308L, "seq-number");
        AF_RECIPIENT_GROUP = ENUM_FIELDS.add(309L, "recipient-group");
        AF_RELATIVE_DATE = ENUM_FIELDS.add(310L, "relative-date");
        AF_SEMINAR_EXPECTED_LOAD = ENUM_FIELDS.add(311L, "seminar-expected-load");
        AF_CQ_EVENT_MICROSITE = ENUM_FIELDS.add(312L, "cq-event-microsite");
        // These six entries come in two triples of username, shared secret and endpoint. The first
        // triple takes 313 to 315 and the second takes 316 to 318. Only the xml names of the
        // settings are registered here, never their values.
        AF_DORRIVAN_ADOBE_USERNAME = ENUM_FIELDS.add(313L, "dorrivan-adobe-username");
        AF_DORRIVAN_ADOBE_SHAREDSECRET = ENUM_FIELDS.add(314L, "dorrivan-adobe-sharedsecret");
        AF_DORRIVAN_ADOBE_ENDPOINT = ENUM_FIELDS.add(315L, "dorrivan-adobe-endpoint");
        AF_DORRIVAN_CUSTOM_USERNAME = ENUM_FIELDS.add(316L, "dorrivan-custom-username");
        AF_DORRIVAN_CUSTOM_SHAREDSECRET = ENUM_FIELDS.add(317L, "dorrivan-custom-sharedsecret");
        AF_DORRIVAN_CUSTOM_ENDPOINT = ENUM_FIELDS.add(318L, "dorrivan-custom-endpoint");
        AF_MEETING_ASSET_HOST_EXPIRY = ENUM_FIELDS.add(319L, "meeting-asset-host-expiry");
        // The migration count takes 322, leaving 320 and 321 unregistered after the
        // asset-host-expiry entry's 319. Remote publish server then takes 325, because 323 and 324
        // were used earlier.
        AF_ACCOUNT_MIGRATION_COUNT = ENUM_FIELDS.add(322L, "account-migration-count");
        AF_REMOTE_CQ_PUBLISH_SERVER = ENUM_FIELDS.add(325L, "remote-cq-publish-server");
        AF_MEETING_CAMERA_DYNAMIC_WIDESCREEN_RESOULTION_SET = ENUM_FIELDS.add(326L, "meeting-camera-dynamic-widescreen-resolution-set");
        AF_MEETING_CAMERA_LOW_MAX_WIDESCREEN_RESOLUTION = ENUM_FIELDS.add(327L, "meeting-camera-low-max-widescreen-resolution");
        AF_MEETING_CAMERA_MEDIUM_MAX_WIDESCREEN_RESOLUTION = ENUM_FIELDS.add(328L, "meeting-camera-medium-max-widescreen-resolution");
        AF_MEETING_CAMERA_STANDARD_MAX_WIDESCREEN_RESOLUTION = ENUM_FIELDS.add(329L, "meeting-camera-standard-max-widescreen-resolution");
        AF_MEETING_CAMERA_HIGH_MAX_WIDESCREEN_RESOLUTION = ENUM_FIELDS.add(330L, "meeting-camera-high-max-widescreen-resolution");
        AF_SEMINAR_EXTENSION_COUNT = ENUM_FIELDS.add(331L, "seminar-extension-count");
        // The three MP4 conversion constants register recording-conversion-width, -height and
        // -overall-bitrate. These names omit the account and default wording of the Java
        // constants.
        AF_ACCOUNT_DEFAULT_MP4_CONVERSION_WIDTH = ENUM_FIELDS.add(332L, "recording-conversion-width");
        AF_ACCOUNT_DEFAULT_MP4_CONVERSION_HEIGHT = ENUM_FIELDS.add(333L, "recording-conversion-height");
        AF_ACCOUNT_DEFAULT_MP4_CONVERSION_OVERALL_BITRATE = ENUM_FIELDS.add(334L, "recording-conversion-overall-bitrate");
        // The four screen-share quality tiers take 335 to 338, in the same low, medium, standard,
        // high order as the camera tiers.
        AF_MEETING_SS_LOW_SETTINGS = ENUM_FIELDS.add(335L,"meeting-screenshare-low-settings");
        AF_MEETING_SS_MEDIUM_SETTINGS = ENUM_FIELDS.add(336L,"meeting-screenshare-medium-settings");
        AF_MEETING_SS_STANDARD_SETTINGS = ENUM_FIELDS.add(337L,"meeting-screenshare-standard-settings");
        AF_MEETING_SS_HIGH_SETTINGS = ENUM_FIELDS.add(338L,"meeting-screenshare-high-settings");
        // The meeting and event opt-out entries take 344 and 345. The separate invitations opt-out
        // entry takes 355 with an all-lower-case hyphenated name.
        AF_MEETING_OPTOUT = ENUM_FIELDS.add(344L,"meeting-optOut");
        AF_EVENT_OPTOUT = ENUM_FIELDS.add(345L,"event-optOut");
        AF_MEETING_PLAYBACK_SMARTPAUSE = ENUM_FIELDS.add(349L, "meeting-playback-smartpause");
        AF_MEETING_OUT_OF_SYNC_GAP = ENUM_FIELDS.add(350L, "meeting-out-of-sync-gap");
        AF_MEETING_VIDEO_QUALITY_OPTION = ENUM_FIELDS.add(352L, "meeting-video-quality-option");
        AF_MEETING_SCREEN_SHARE_QUALITY_OPTION = ENUM_FIELDS.add(353L, "meeting-screen-share-quality-option");
        AF_EVENT_INVITATIONS_OPT_OUT = ENUM_FIELDS.add(355L,"event-invitations-opt-out");
        // AF_AD_EMAIL_VCAL_RSVP registers "email-ical-rsvp-required" with id 358, far from the
        // email-vcal entry's 89. Its string says ical where the constant says VCAL.
        AF_AD_EMAIL_VCAL_RSVP = ENUM_FIELDS.add(358L,"email-ical-rsvp-required");
        AF_AUTO_SHOW_GUIDED_HINT = ENUM_FIELDS.add(359L, "auto_show_guided_hint");
        // The named-license flags take 360 to 364. The 25 variant is registered last with 364,
        // after 100, 500 and 1000, so the numbers in the names do not follow the id order.
        AF_NAMED_VC_LICENSE_ENABLED = ENUM_FIELDS.add(360L, "named-vc-license-enabled");
        AF_NAMED_WEBINAR_100_ENABLED = ENUM_FIELDS.add(361L, "named-webinar-100-enabled");
        AF_NAMED_WEBINAR_500_ENABLED = ENUM_FIELDS.add(362L, "named-webinar-500-enabled");
        AF_NAMED_WEBINAR_1000_ENABLED = ENUM_FIELDS.add(363L, "named-webinar-1000-enabled");
        AF_NAMED_WEBINAR_25_ENABLED = ENUM_FIELDS.add(364L, "named-webinar-25-enabled");
        // The two x-frames-options entries take 365 and 366. Their variants with a -cq suffix,
        // plus the flag that selects between the two sets, are registered separately near the end
        // with 450 to 452.
        AF_XFRAMES_OPTIONS = ENUM_FIELDS.add(365L,"x-frames-options");
        AF_XFRAMES_OPTIONS_ALLOWFROM_URI = ENUM_FIELDS.add(366L,"x-frames-options-allowfrom-uri");
        AF_AUTO_CORRECT_TIME_STAMP = ENUM_FIELDS.add(367L,"auto-correct-time-stamp");
	    AF_MEETING_VIDEO_AUTOSWITCH_TO_FILMSTRIP = ENUM_FIELDS.add(368L,"meeting-video-autoswitch-to-filmstrip");
        AF_MEETING_VIDEO_STREAMS_THRESHOLD_COUNT_FOR_AUTOSWITCH = ENUM_FIELDS.add(369L,"meeting-video-streams-threshold-count-for-autoswitch");
        // Ids 370 to 379 are not registered between the autoswitch threshold's 369 and the
        // worstquality entries starting at 380.
        AF_MEETING_CAMERA_LOW_WORSTQUALITY = ENUM_FIELDS.add(380L,"meeting-camera-low-worstquality");
        AF_MEETING_CAMERA_MEDIUM_WORSTQUALITY = ENUM_FIELDS.add(381L,"meeting-camera-medium-worstquality");
        AF_MEETING_CAMERA_STANDARD_WORSTQUALITY = ENUM_FIELDS.add(382L,"meeting-camera-standard-worstquality");
        AF_MEETING_CAMERA_HIGH_WORSTQUALITY = ENUM_FIELDS.add(383L,"meeting-camera-high-worstquality");
        AF_MEETING_CAMERA_LOW_MIN_WORSTQUALITY = ENUM_FIELDS.add(384L, "meeting-camera-low-min-worstquality");
        AF_MEETING_CAMERA_MEDIUM_MIN_WORSTQUALITY = ENUM_FIELDS.add(385L, "meeting-camera-medium-min-worstquality");
        AF_MEETING_CAMERA_STANDARD_MIN_WORSTQUALITY = ENUM_FIELDS.add(386L, "meeting-camera-standard-min-worstquality");
        AF_MEETING_CAMERA_HIGH_MIN_WORSTQUALITY = ENUM_FIELDS.add(387L, "meeting-camera-high-min-worstquality");
        AF_MEETING_VIDEO_AUTO_CORRECTION = ENUM_FIELDS.add(388L,"meeting-video-auto-correction");
        AF_MEETING_PLAYBACK_TELEPHONY_SMARTPAUSE = ENUM_FIELDS.add(389L, "meeting-playback-telephony-smartpause");
	    AF_HTML5_SUPPORT_IN_MEETING = ENUM_FIELDS.add(390L, "html5-support-in-meeting");
        // This entry takes 392 because 391 is already used by max-questions near the top. The
        // html5 entries on either side take 390 and 393.
        AF_RECORDING_HTML_CONTENT  = ENUM_FIELDS.add(392L, "recording-has-html-content");
        AF_HTML5_SUPPORT_IN_VC = ENUM_FIELDS.add(393L, "html5-support-in-vc");
	    AF_PAC_PROXY_FLAG = ENUM_FIELDS.add(394L, "pac-proxy-flag");
        AF_MEETING_CAMERA_HD_QUALITY = ENUM_FIELDS.add(395L, "meeting-camera-hd-quality");
        AF_MEETING_CAMERA_HD_WORSTQUALITY = ENUM_FIELDS.add(396L, "meeting-camera-hd-worstquality");
        AF_MEETING_CAMERA_HD_MIN_WORSTQUALITY = ENUM_FIELDS.add(397L, "meeting-camera-hd-min-worstquality");
        AF_MEETING_CAMERA_HD_FPS = ENUM_FIELDS.add(398L, "meeting-camera-hd-fps");
        AF_MEETING_CAMERA_HD_MAX_RESOLUTION = ENUM_FIELDS.add(399L, "meeting-camera-hd-max-resolution");
        AF_MEETING_CAMERA_HD_MAX_WIDESCREEN_RESOLUTION = ENUM_FIELDS.add(400L, "meeting-camera-hd-max-widescreen-resolution");
        AF_MEETING_CAMERA_HD_ENABLED = ENUM_FIELDS.add(401L, "meeting-camera-hd-enabled");
        // The hd camera tier takes 395 to 402. Its order is quality, worstquality,
        // min-worstquality, fps, max-resolution and widescreen resolution, then the enabled flag
        // and the stream limit. This order differs from the interleaving used by the other tiers.
        AF_MEETING_CAMERA_MAX_HD_STREAMS = ENUM_FIELDS.add(402L, "meeting-camera-max-hd-streams");
        AF_OKTA_AUTH = ENUM_FIELDS.add(403L, "okta-auth");
        AF_FORCE_VP6_FOR_CAMERA = ENUM_FIELDS.add(404L, "force-vp6-for-camera");
        AF_FORCE_VP6_FOR_SCREENSHARE = ENUM_FIELDS.add(405L, "force-vp6-for-screenshare");
        AF_MEETING_PASSCODE_INIT_VECTOR = ENUM_FIELDS.add(406L, "meeting-passcode-init-vector");
        AF_MEETING_PLAYBACK_STREAM_LAG_SMARTPAUSE = ENUM_FIELDS.add(407L, "meeting-playback-stream-lag-smartpause");
        AF_CONNECT_APP_SESSION_TIMEOUT_MINUTES = ENUM_FIELDS.add(408L, "connect-app-session-timeout-minutes");
        // The three HTML-launch entries take 410 to 412, skipping 409. Their xml names are camel
        // case ("meetingHTMLLaunch" and so on) and lack the words NOTALLOWED that their constant
        // names carry.
        AF_MEETING_HTML_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(410L,"meetingHTMLLaunch");
        AF_TRAINING_HTML_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(411L,"trainingHTMLLaunch");
        AF_WEBINAR_HTML_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(412L,"webinarHTMLLaunch");
        // AF_SAML_FEATURE_ACCOUNT_LEVEL registers "account-level-sso-enable". As elsewhere in this
        // block, the registered string and the constant name use different words.
        AF_SAML_FEATURE_ACCOUNT_LEVEL = ENUM_FIELDS.add(413L,"account-level-sso-enable");
        AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ = ENUM_FIELDS.add(450L, "x-frames-options-different-for-cps-and-cq");
        AF_XFRAMES_OPTIONS_CQ = ENUM_FIELDS.add(451L, "x-frames-options-cq");
        AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ = ENUM_FIELDS.add(452L, "x-frames-options-allowfrom-uri-cq");
        // Ids 505 to 508 continue the 500s range after 504, which belongs to user-suspended near
        // the top. The bulk email limit then jumps to 550.
        AF_ACCESS_LEVEL_ALL_ACCOUNT_MEMBERS_DISABLED = ENUM_FIELDS.add(505L, "access-level-all-account-members-disabled");
        AF_RECORDING_PLAYBACK_LAUNCH_ACCOUNT_LEVEL = ENUM_FIELDS.add(506L, "account-level-recording-playback-enable");
        AF_CONTENT_SANITIZATION = ENUM_FIELDS.add(507L, "account-level-content-sanitization-enable");
        DISABLE_HYBRID_PPT_CONVERSION = ENUM_FIELDS.add(508L, "disable-hybrid-ppt-conversion");
        AF_BULK_EMAIL_LIMIT = ENUM_FIELDS.add(550L, "account-level-bulk-email-limit");
        // The two linked-account entries take 701 and 702, the highest ids registered in this
        // block. They also lack the AF_ prefix.
        LINKED_ACCOUNT_URL = ENUM_FIELDS.add(701L, "linked-account-url");
        LINKED_ACCOUNT_LABEL = ENUM_FIELDS.add(702L, "linked-account-label");
	}

	/**
	 * Overrides Info's schema hook with the class-wide Fields built in the static block. Every
	 * instance returns the same object.
	 */
	@Override
	protected Fields getFields() {
		return fields;
	}

	/**
	 * Sets nothing itself, so the new instance holds whatever state Info's no-argument constructor
	 * leaves, with no key written.
	 */
	public FieldName() {}
	/**
	 * Builds the model from an existing Row through Info's constructor. This class adds no
	 * handling of its own.
	 */
	public FieldName(Row show) {super(show);}

	/**
	 * Java first runs Info's no-argument constructor, then this writes id under the primary-key
	 * column ID. If set throws StatusException, the exception propagates and no instance is
	 * returned to the caller.
	 */
	public FieldName(Id id) throws StatusException {set(ID, id);}

	/**
	 * Adds no table-specific rules. The body leaves es unchanged and never throws
	 * StatusException.Invalid.
	 */
	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}
}
