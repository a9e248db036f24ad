/*
 * Describes a per-account feature record for the airspeed Info framework. A shared static Fields
 * schema named "PPS_ACCOUNT_FEATURES" declares an account key, a feature subkey, and begin and end
 * dates, and an enum on the feature column pairs numeric codes with "fid-" labels. Every public
 * String constant holds the value returned by one of those Fields or Enum registration calls, and
 * the constructors store values with the inherited set, passing these constants as the first
 * argument. All registration runs in static initializers, so the declarations depend on Java's
 * top-to-bottom order of static initialization: fields first, then the column constants, then
 * ENUM_FEATURE, then the feature codes.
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
 * Declares no instance fields of its own; a record's values are written through the inherited set,
 * keyed by the column constants below, and read from a Row when the Row constructor is used.
 */
public class AccountFeature extends Info
{
    private static final Logger logger = LogManager.getLogger(AccountFeature.class);

    /**
     * Static and shared by every instance, this must be declared above every constant that calls
     * primaryKey, addSubkey, addDate or addEnum on it. Static initializers run in textual order,
     * so a declaration moved below those constants would still be null when they call it, and
     * class initialization would fail with a NullPointerException.
     */
    private static final Fields fields = new Fields("PPS_ACCOUNT_FEATURES");
    /**
     * Nothing in this class adds to this object; getExtraFields returns it exactly as constructed,
     * so this class contributes no extra field enums of its own.
     */
    private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();

    /**
     * Both overrides return the static objects instead of building new ones, so every
     * AccountFeature instance sees one shared schema and one shared extra-enum set.
     */
    @Override protected Fields getFields() { return fields; }
    @Override protected Dictionary.FieldEnums getExtraFields() { return extra; }

    /**
     * The column constants hold whatever name strings the Fields registration methods return.
     * Callers use these constants rather than literal strings when setting values, as the
     * three-argument constructor does with ID and FEATURE_ID.
     */
    public static final String ID = fields.primaryKey("account-id");
    /**
     * Registered with addSubkey rather than primaryKey, this column separates one feature row from
     * another under the same account-id.
     */
    public static final String FEATURE_ID = fields.addSubkey("feature-id");
    /**
     * The two date columns are registered here but are never set by the constructors below, and
     * validate does not examine them.
     */
    public static final String DATE_BEGIN = fields.addDate("date-begin");
    public static final String DATE_END = fields.addDate("date-end");

    /**
     * The enum is attached to FEATURE_ID, which is passed both as the column and as the enum's
     * name. It must stay below FEATURE_ID and above the first ENUM_FEATURE.add call, for the same
     * initialization-order reason as fields.
     */
    public static final Enum ENUM_FEATURE = fields.addEnum(FEATURE_ID, FEATURE_ID);

    /**
     * Each add pairs a numeric code with a "fid-" label, and the constant stores the returned
     * value. Declaration order does not follow the codes: 14 is registered before 2, 13 before 11,
     * and 8 and 9 after 13. Look a feature up by its code, not by its position in this list.
     * Checked through to the end of the list, every code appears exactly once.
     */
    public static final String FEATURE_CONTENT = ENUM_FEATURE.add(1L, "fid-content");
    public static final String FEATURE_PRESENTATION = ENUM_FEATURE.add(14L, "fid-presentation");
    public static final String FEATURE_TRAINING = ENUM_FEATURE.add(2L, "fid-training");
    public static final String FEATURE_MEETINGS = ENUM_FEATURE.add(3L, "fid-meetings");
    public static final String FEATURE_SEMINARS = ENUM_FEATURE.add(4L, "fid-seminars");
    public static final String FEATURE_EVENTS = ENUM_FEATURE.add(5L, "fid-events");
    public static final String FEATURE_CUSTOMIZATION = ENUM_FEATURE.add(6L, "fid-customization");
    public static final String FEATURE_FLASH_PAPER = ENUM_FEATURE.add(7L, "fid-flash-paper");
    /**
     * The label passed to add is what the enum records, and it need not echo the Java constant
     * name. Here FEATURE_INSECURE_CONNECTION registers "fid-non-secure-connection".
     */
    public static final String FEATURE_INSECURE_CONNECTION = ENUM_FEATURE.add(10L, "fid-non-secure-connection");
    public static final String FEATURE_SERVICE_PLAN_LINK = ENUM_FEATURE.add(13L, "fid-service-plan-link");
    public static final String FEATURE_ARCHIVE = ENUM_FEATURE.add(11L, "fid-archive");
    public static final String FEATURE_CUSTOM_PODS = ENUM_FEATURE.add(8L, "fid-meetings-custom-pods");
    public static final String FEATURE_BROADCAST = ENUM_FEATURE.add(9L, "fid-meetings-broadcast");
    public static final String FEATURE_MTG_BANDWIDTH = ENUM_FEATURE.add(12L, "fid-meetings-high-bandwidth");
    public static final String FEATURE_MEETING_PEOPLE_LIST = ENUM_FEATURE.add(15L, "fid-meeting-people-list");
    public static final String FEATURE_MEETING_NOTE = ENUM_FEATURE.add(16L, "fid-meeting-note");
    public static final String FEATURE_MEETING_FILE_SHARE = ENUM_FEATURE.add(17L, "fid-meeting-file-share");
    public static final String FEATURE_MEETING_WEB_LINKS = ENUM_FEATURE.add(18L, "fid-meeting-web-links");
    public static final String FEATURE_MEETING_QUESTIONS = ENUM_FEATURE.add(19L, "fid-meeting-questions");
    public static final String FEATURE_MEETING_POLL = ENUM_FEATURE.add(20L, "fid-meeting-poll");
    public static final String FEATURE_MEETING_CONTENT = ENUM_FEATURE.add(21L, "fid-meeting-content");
    public static final String FEATURE_MEETING_SHARED_LIBRARY = ENUM_FEATURE.add(22L, "fid-meeting-shared-library");
    public static final String FEATURE_MEETING_SHARED_UPLOAD = ENUM_FEATURE.add(23L, "fid-meeting-shared-upload");
    public static final String FEATURE_MEETING_WHITE_BOARD = ENUM_FEATURE.add(24L, "fid-meeting-white-board");
    public static final String FEATURE_MEETING_FLV = ENUM_FEATURE.add(25L, "fid-meeting-flv");
    public static final String FEATURE_MEETING_VOIP = ENUM_FEATURE.add(26L, "fid-meeting-voip");
    public static final String FEATURE_MEETING_VIDEO = ENUM_FEATURE.add(27L, "fid-meeting-video");
    public static final String FEATURE_MEETING_HOLD = ENUM_FEATURE.add(28L, "fid-meeting-hold");
    public static final String FEATURE_MEETING_SHOW_TALKER = ENUM_FEATURE.add(29L, "fid-meeting-show-talker");
    public static final String FEATURE_MEETING_SHOW_TALKER_AREA = ENUM_FEATURE.add(30L, "fid-meeting-show-talker-area");
    public static final String FEATURE_MEETING_THIRD_AREA_REC = ENUM_FEATURE.add(31L, "fid-meeting-third-area-rec");
    public static final String FEATURE_MEETING_PR_MODE = ENUM_FEATURE.add(32L, "fid-meeting-pr-mode");
    public static final String FEATURE_MEETING_PRES_ONLY = ENUM_FEATURE.add(33L, "fid-meeting-pres-only");
    public static final String FEATURE_MEETING_MANAGE_LINK = ENUM_FEATURE.add(34L, "fid-meeting-manage-link");
    public static final String FEATURE_MEETING_ROOM_BG = ENUM_FEATURE.add(35L, "fid-meeting-room-bg");
    public static final String FEATURE_MEETING_HOST_CURSORS = ENUM_FEATURE.add(36L, "fid-meeting-host-cursors");
    public static final String FEATURE_MEETING_ENHANCED_RIGHTS = ENUM_FEATURE.add(37L, "fid-meeting-enhanced-rights");
    public static final String FEATURE_MEETING_CONFERENCE_UI = ENUM_FEATURE.add(38L, "fid-meeting-conference-ui");
    public static final String FEATURE_MEETING_AUTO_PROMOTE = ENUM_FEATURE.add(39L, "fid-meeting-auto-promote");
    public static final String FEATURE_MEETING_APP_SHARING = ENUM_FEATURE.add(40L, "fid-meeting-app-sharing");
    public static final String FEATURE_MEETING_FULL_SCREEN_AFFECTS_ALL = ENUM_FEATURE.add(41L, "fid-meeting-full-screen-affects-all");
    public static final String FEATURE_MEETING_CHAT = ENUM_FEATURE.add(42L, "fid-meeting-chat");
    public static final String FEATURE_MEETING_DIALOUT = ENUM_FEATURE.add(43L, "fid-meeting-dialout");
    public static final String FEATURE_MEETING_START_MEETING_BUTTON = ENUM_FEATURE.add(44L, "fid-start-meeting-button");
    public static final String FEATURE_MEETING_DESKTOP_SCREEN_SHARING = ENUM_FEATURE.add(45L, "fid-meeting-desktop-screen-sharing");
    public static final String FEATURE_ARCHIVE_FORCE = ENUM_FEATURE.add(46L, "fid-archive-force");
    public static final String FEATURE_CHAT_TRANSCRIPTS = ENUM_FEATURE.add(47L, "fid-chat-transcripts");
    public static final String FEATURE_MEETING_AUTHSTATUS = ENUM_FEATURE.add(48L, "fid-meeting-authstatus");
    public static final String FEATURE_MEETING_IM = ENUM_FEATURE.add(49L, "fid-meeting-im");
    public static final String FEATURE_MEETING_PAUSE_ANNOTATE = ENUM_FEATURE.add(50L, "fid-meeting-pause-annotate");
    public static final String FEATURE_MEETING_BREAKOUT = ENUM_FEATURE.add(51L, "fid-meeting-breakout");
    public static final String FEATURE_MEETING_CHAT_CLEAR = ENUM_FEATURE.add(52L, "fid-meeting-chat-clear");
    public static final String FEATURE_MEETING_QA_CLEAR = ENUM_FEATURE.add(53L, "fid-meeting-qa-clear");
    public static final String FEATURE_MEETING_NOTES_CLEAR = ENUM_FEATURE.add(54L, "fid-meeting-notes-clear");
    public static final String FEATURE_TRAINING_SELFENROLL = ENUM_FEATURE.add(55L, "fid-training-selfenroll");
    public static final String FEATURE_TRAINING_OPENENROLL = ENUM_FEATURE.add(56L, "fid-training-openenroll");
    public static final String FEATURE_TRAINING_CATALOG = ENUM_FEATURE.add(57L, "fid-training-catalog");
    public static final String FEATURE_MEETING_TEL_TOKEN = ENUM_FEATURE.add(58L, "fid-meeting-tel-token");
    public static final String FEATURE_ARCHIVE_DISCLAIMER = ENUM_FEATURE.add(59L, "fid-meeting-disclaimer");
    public static final String FEATURE_MEETING_IM_CLEAR = ENUM_FEATURE.add(60L, "fid-meeting-im-clear");
    public static final String FEATURE_ARCHIVE_PUBLISH_LINK = ENUM_FEATURE.add(61L, "fid-archive-publish-link");
    public static final String FEATURE_CHARGEBACKS = ENUM_FEATURE.add(62L, "fid-chargebacks");
    public static final String FEATURE_MEETING_INVITEE_PRESENCE = ENUM_FEATURE.add(63L, "fid-meeting-invitee-presence");
    public static final String FEATURE_MEETING_CHAT_PRIVATE = ENUM_FEATURE.add(64L, "fid-meeting-chat-private");
    public static final String FEATURE_MEETING_CHAT_PUBLIC = ENUM_FEATURE.add(65L, "fid-meeting-chat-public");
    public static final String FEATURE_MEETING_CHAT_PRESENTER = ENUM_FEATURE.add(66L, "fid-meeting-chat-presenter");
    public static final String FEATURE_MEETING_WINDOW_SCREEN_SHARING = ENUM_FEATURE.add(67L, "fid-meeting-window-screen-sharing");
    public static final String FEATURE_MEETING_APP_SCREEN_SHARING = ENUM_FEATURE.add(68L, "fid-meeting-app-screen-sharing");
    public static final String FEATURE_MEETING_PRESENCE_POLL_INTERVAL = ENUM_FEATURE.add(69L, "fid-meeting-presence-poll-interval");
    public static final String FEATURE_REPORTS = ENUM_FEATURE.add(70L, "fid-reports");
    public static final String FEATURE_EMAIL_SENDER_NOT_SYSTEM_ADMIN = ENUM_FEATURE.add(71L, "fid-email-sender-not-system-admin");
    public static final String FEATURE_MEETING_CONTENT_PDF = ENUM_FEATURE.add(72L, "fid-meeting-content-pdf");
    public static final String FEATURE_MEETING_AUDIO_CONF_BROADCAST = ENUM_FEATURE.add(73L, "fid-meeting-audio-conference-broadcast");
    public static final String FEATURE_MEETING_PLAYBACK_SMARTPAUSE = ENUM_FEATURE.add(75L, "fid-meeting-playback-smartpause");
    public static final String FEATURE_MEETING_OPEN_URL_PARTICIPANTS = ENUM_FEATURE.add(76L, "fid-meeting-open-url-participants");
    public static final String FEATURE_MEETING_PLAYBACK_USEADDIN = ENUM_FEATURE.add(77L, "fid-meeting-playback-useaddin");
    public static final String FEATURE_MEETING_VTC = ENUM_FEATURE.add(78L, "fid-meeting-video-telephony");
    public static final String FEATURE_MEETING_AUDIO_CONF_TWOWAY = ENUM_FEATURE.add(79L, "fid-meeting-audio-conference-twoway");
    public static final String FEATURE_MEETING_PASSCODE_NOTALLOWED = ENUM_FEATURE.add(80L, "fid-meeting-passcode-notallowed");
    public static final String FEATURE_ARCHIVE_LOCALDOWNLOAD_NOTALLOWED = ENUM_FEATURE.add(81L, "fid-archive-localdownload-notallowed");
    /**
     * This is another case where the constant name and the registered label differ:
     * FEATURE_EMAIL_SUPPRESSED registers "fid-email-notification". Anything matching on the label
     * must use that string.
     */
    public static final String FEATURE_EMAIL_SUPPRESSED = ENUM_FEATURE.add(82L, "fid-email-notification");
    public static final String FEATURE_VTC = ENUM_FEATURE.add(83L, "fid-video-telephony");
    public static final String FEATURE_EMAIL_FROM_NOT_SYSTEM_ADMIN = ENUM_FEATURE.add(84L, "fid-email-from-not-system-admin");
    public static final String FEATURE_PRODUCT_NOTIFICATION = ENUM_FEATURE.add(85L, "fid-product-notification");
    public static final String FEATURE_NON_PARTNER_SUPPORT_LINK = ENUM_FEATURE.add(86L, "fid-non-partner-support-link");
    public static final String FEATURE_MEETING_APPLICATION_SHARING_RESTRICTION = ENUM_FEATURE.add(87L, "fid-meeting-application-sharing-restriction");
    public static final String FEATURE_MANAGE_ANNUAL_ACCOUNTS_DISABLED = ENUM_FEATURE.add(88L, "fid-manage-annual-accounts-disabled");
    public static final String FEATURE_MANAGE_PPM_ACCOUNTS_DISABLED = ENUM_FEATURE.add(89L, "fid-manage-ppm-accounts-disabled");
    public static final String FEATURE_PASSWORD_MANAGEMENT_LINKS = ENUM_FEATURE.add(90L, "fid-password-management-links");
    public static final String FEATURE_SCO_SEARCH = ENUM_FEATURE.add(91L, "fid-sco-search");
    public static final String FEATURE_PERMISSION_LIST = ENUM_FEATURE.add(92L, "fid-permission-list");
    public static final String FEATURE_IDP_AUTH_DISABLED = ENUM_FEATURE.add(93L, "fid-idp-auth-disabled");
    public static final String FEATURE_IDP_CONNECT_MANAGED_USERS_DISABLED = ENUM_FEATURE.add(94L, "fid-idp-connect-managed-users-disabled");
    public static final String FEATURE_PRINCIPAL_TOS_DISABLED = ENUM_FEATURE.add(95L, "fid-principal-tos-disabled");
    public static final String FEATURE_IDP_USER_AUTO_PROVISION_DISABLED = ENUM_FEATURE.add(96L, "fid-idp-user-auto-provision-disabled");
    public static final String FEATURE_MEETING_DISPLAY_NAME_EDIT = ENUM_FEATURE.add(97L, "fid-meeting-display-name-edit");
    public static final String FEATURE_MEETING_ATTENDEES_ORDER_EDIT = ENUM_FEATURE.add(98L, "fid-meeting-attendees-order-edit");
    public static final String FEATURE_ACCOUNT_TOS = ENUM_FEATURE.add(99L, "fid-account-tos");
    public static final String FEATURE_WEBAPP_ANALYTICS_REPORT = ENUM_FEATURE.add(100L, "fid-webapp-analytics-report");
    public static final String FEATURE_MEETING_MY_INFO_EDIT = ENUM_FEATURE.add(101L, "fid-my-info-edit");
    public static final String FEATURE_RECORDING_SERVICE_DISABLED = ENUM_FEATURE.add(102L, "fid-recording-service-disabled");
    public static final String FEATURE_MP4_ENCODER_DISABLED = ENUM_FEATURE.add(103L, "fid-mp4-encoder-disabled");
    public static final String FEATURE_MEETING_PASSCODE_NOTREQUIRED = ENUM_FEATURE.add(104L, "fid-meeting-passcode-notrequired");

    /**
     * After 104 the codes resume at 150 and then advance in groups: 160 to 162, 170 to 177, 180 to
     * 186, and 190 to 195. A new feature needs a code not already used anywhere in this list.
     */
    public static final String FEATURE_DASHBOARD = ENUM_FEATURE.add(150L, "fid-dashboard");
    public static final String FEATURE_ENHANCED_SECURITY = ENUM_FEATURE.add(160L, "fid-enhanced-security");
    public static final String FEATURE_MAINTENANCE_NOTIFICATION = ENUM_FEATURE.add(161L, "fid-maintenance-notification");
    public static final String FEATURE_CSRF_TOKEN_PROTECTION = ENUM_FEATURE.add(162L, "fid-csrf-protection");
    public static final String FEATURE_SOCIAL_FOR_EVENTS_DISABLED = ENUM_FEATURE.add(170L, "fid-social-for-events-disabled");

    /**
     * Codes 171 to 174 form meeting and event pairs. Each pair has a plain "notAllowed" entry and
     * an "Override-notAllowed" entry. Their labels use mixed case, unlike most labels here, so
     * exact-match lookups must keep that casing.
     */
    public static final String FEATURE_TRACKING_MEETINGOPTOUT_NOTALLOWED = ENUM_FEATURE.add(171L, "fid-tracking-meetingOptOut-notAllowed");
    public static final String FEATURE_TRACKING_MEETINGOPTOUT_OVERRIDE_NOTALLOWED = ENUM_FEATURE.add(172L, "fid-tracking-meetingOptOutOverride-notAllowed");
    public static final String FEATURE_TRACKING_EVENTOPTOUT_NOTALLOWED = ENUM_FEATURE.add(173L, "fid-tracking-eventOptOut-notAllowed");
    public static final String FEATURE_TRACKING_EVENTOPTOUT_OVERRIDE_NOTALLOWED = ENUM_FEATURE.add(174L, "fid-tracking-eventOptOutOverride-notAllowed");

    public static String FEATURE_MEETING_OUT_OF_SYNC_GAP = ENUM_FEATURE.add(175L, "fid-meeting-out-of-sync-gap");
    public static String FEATURE_MEETING_BANDWIDTH_LOCK = ENUM_FEATURE.add(176L, "fid-meeting-bandwidth-lock");

    public static String FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT = ENUM_FEATURE.add(177L, "fid-xframe-options-for-account");

    /**
     * The launch codes come in triples ordered meeting, training, webinar: 180 to 182 for add-in
     * launch and 183 to 185 for HTML client launch. Every label in these two triples ends in
     * "-disable".
     */
    public static final String FEATURE_MEETING_LAUNCH_IN_ADDIN = ENUM_FEATURE.add(180L, "fid-launch-meeting-in-addin-disable");
    public static final String FEATURE_TRAINING_LAUNCH_IN_ADDIN = ENUM_FEATURE.add(181L, "fid-launch-training-in-addin-disable");
    public static final String FEATURE_WEBINAR_LAUNCH_IN_ADDIN = ENUM_FEATURE.add(182L, "fid-launch-webinar-in-addin-disable");

    public static final String FEATURE_MEETING_HTML_CLIENT_LAUNCH = ENUM_FEATURE.add(183L, "fid-meeting-html-client-launch-disable");
    public static final String FEATURE_TRAINING_HTML_CLIENT_LAUNCH = ENUM_FEATURE.add(184L, "fid-training-html-client-launch-disable");
    public static final String FEATURE_WEBINAR_HTML_CLIENT_LAUNCH = ENUM_FEATURE.add(185L, "fid-webinar-html-client-launch-disable");

    /**
     * Code 186 stands alone after the HTML client launch triple. Its label also ends in
     * "-disable".
     */
    public static final String FEATURE_WEBAPP_AUDIO_PROFILE_HTML_CLIENT_LAUNCH = ENUM_FEATURE.add(186L, "fid-webapp-audio-profile-html-client-launch-disable");

    /**
     * Codes 190 to 192 repeat the meeting, training, webinar order for HTML client "enableAll".
     * Code 193 follows them with another "-disable" label.
     */
    public static final String FEATURE_MEETING_HTML_CLIENT_LAUNCH_ENABLEALL = ENUM_FEATURE.add(190L, "fid-meeting-html-client-launch-enableAll");
    public static final String FEATURE_TRAINING_HTML_CLIENT_LAUNCH_ENABLEALL = ENUM_FEATURE.add(191L, "fid-training-html-client-launch-enableAll");
    public static final String FEATURE_WEBINAR_HTML_CLIENT_LAUNCH_ENABLEALL = ENUM_FEATURE.add(192L, "fid-webinar-html-client-launch-enableAll");
    public static final String FEATURE_CUSTOM_POD_IN_HTML_CLIENT = ENUM_FEATURE.add(193L, "fid-custom-pod-in-html-client-disable");

    /**
     * Codes 194 and 195 are the highest in this file, so an entry appended after them with the
     * next number will not collide with an existing code.
     */
    public static final String FEATURE_NOTEPOD_FILTER_FOR_ACCOUNT = ENUM_FEATURE.add(194L, "fid-notepod-filter-for-account");
    public static final String FEATURE_CONTENT_SANITIZATION = ENUM_FEATURE.add(195L, "fid-html-content-sanitization");



    /**
     * Leaves every column unset; Java still runs the implicit no-argument super() call before the
     * empty body.
     */
    public AccountFeature()
    {
    }

    /**
     * Builds the record from a Row handed straight to the Info constructor; this class neither
     * sets nor checks any column here.
     */
    public AccountFeature(Row row)
    {
        super(row);
    }

    /**
     * Sets only the two key columns, the account id first and the feature id second, and leaves
     * both dates unset. fId is stored as given, with no check here against the ENUM_FEATURE
     * labels. The StatusException in the throws clause can come from either set call.
     */
    public AccountFeature(Id id, String fId) throws StatusException
    {
        set(ID, id);
        set(FEATURE_ID, fId);
    }

    /**
     * Adds nothing to es and throws nothing, so this class imposes no checks of its own on a
     * feature row: the dates and the feature id go unexamined here.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
    {

    }
}
