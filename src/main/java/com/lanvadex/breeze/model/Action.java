/*
 * Describes the PPS_ACTIONS record used for queued work items. Each action has a numeric action
 * type, a one-character status, an optional message template id, a target ACL subkey, a schedule
 * string, scheduled and completed dates and a large text body. The three enums map stored numbers
 * or characters to readable labels for the type, status and template-id columns. Each enum must
 * follow the column it labels because static fields initialise in order. validate() stamps the
 * zone column from configuration, so every validated action is tied to the configured builder zone
 * whatever was set before.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Action extends Info {
    private static final Logger logger = LogManager.getLogger(com.lanvadex.breeze.model.Action.class);
    private static final Fields fields = new Fields("PPS_ACTIONS");
    /**
     * Extra enum table returned from getExtraFields(); no entries are added to it here.
     */
    private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();

    public static final String ID = fields.primaryKey("action-id");
    public static final String TYPE = fields.addLong("action-type-id");
    /**
     * Overwritten by validate(), so a value set by the caller does not survive validation.
     */
    public static final String ZONE_ID 			= fields.addLong( "zone-id");
    public static final String STATUS = fields.addChar("status");
    public static final String ACL_ID = fields.addSubkey("target-acl-id");
    public static final String TEMPLATE_ID = fields.addId("template-id");
    /**
     * The schedule text must be 1 to 120 characters, so an empty schedule fails the length rule.
     * The body below allows 0 to 200000 characters.
     */
    public static final String SCHEDULE = fields.addString("schedule",1,120);
    public static final String DATE_SCHEDULED = fields.addDate("date-scheduled");
    public static final String DATE_COMPLETED = fields.addDate("date-completed");
    public static final String BODY = fields.addString("body",0,200000);
    /**
     * Modification timestamp column managed through the Fields helper rather than set by
     * constructors here.
     */
    public static final String DATE_MODIFIED = fields.addModified();

    /**
     * Action type numbers run 1 to 10 in declaration order. A new type needs a number not already
     * used in this list.
     */
    public static final Enum     ENUM_TYPE 	= fields.addEnum(TYPE,TYPE);
    public static final String TYPE_EMAIL 			= ENUM_TYPE.add(	1,	"email");
    public static final String TYPE_BUILD 			= ENUM_TYPE.add(	2,	"build");
    public static final String TYPE_NOTIFY 			= ENUM_TYPE.add(	3,	"notification");
    public static final String TYPE_THRESHOLD_MONTHLY_EMAIL 			= ENUM_TYPE.add(	4,	"threshold-monthly-email");
    public static final String TYPE_ACCOUNT_EXPIRY_REMINDER			= ENUM_TYPE.add(	5,	"account-expiry-notification");
    public static final String TYPE_LEARNERS_THRESHOLD_NOTIFICATION	= ENUM_TYPE.add(	6,	"learners-threshold-notification");
    public static final String TYPE_POST_POPULATE_SEMINAR_TRANSCRIPT_TABLES	= ENUM_TYPE.add(	7,	"post-populate-seminar-transcript-tables");
    public static final String TYPE_ACTIVATE_EVENT_IN_ADVANCE = ENUM_TYPE.add(8, "activate-event-in-advance");
    public static final String TYPE_CONFIRM_DORRIVAN_REPORT_SUITE_CREATION = ENUM_TYPE.add(9, "confirm-dorrivan-report-suite-creation");
    public static final String TYPE_TEST = ENUM_TYPE.add(10, "test-action");

    /**
     * Status values are single characters, each distinct (A, C, E, O, S, P, I, R, N, B). Passing a
     * char to add() widens it to its character code.
     */
    public static final Enum     ENUM_STATUS	= fields.addEnum(ID,STATUS);
    public static final String STATUS_ABORTED		= ENUM_STATUS.add('A',	"aborted");
    public static final String STATUS_COMPLETE		= ENUM_STATUS.add('C',	"complete");
    public static final String STATUS_ERROR			= ENUM_STATUS.add('E',	"error");
    public static final String STATUS_OPT_OUT		= ENUM_STATUS.add('O',	"opt-out");
    public static final String STATUS_STALLED		= ENUM_STATUS.add('S',	"stalled");
    public static final String STATUS_PARTIAL		= ENUM_STATUS.add('P',	"partial");
    public static final String STATUS_IN_PROGRESS 	= ENUM_STATUS.add('I',	"in-progress");
    public static final String STATUS_RETRY 		= ENUM_STATUS.add('R',	"retry");
    public static final String STATUS_NEW 			= ENUM_STATUS.add('N',	"new");
    public static final String STATUS_BLOCKED 			= ENUM_STATUS.add('B',	"blocked");


    /**
     * Template numbers are not declared in numeric order. 40 appears between 29 and 30, 54 and 55
     * come before 52 and 53, and 42 to 49 are not used. Check the whole list for collisions before
     * adding a number.
     */
    public static final Enum     ENUM_TEMPLATE_ID 			= fields.addEnum(TEMPLATE_ID);
    public static final String BUILD_SUCCESS 		= ENUM_TEMPLATE_ID.add(1,	"build-success");
    public static final String BUILD_FAILURE 		= ENUM_TEMPLATE_ID.add(2,	"build-failure");
    public static final String SUBMIT_SUCCESS 		= ENUM_TEMPLATE_ID.add(3,	"submit-success");
    public static final String TRACKING_URL_SEND 	= ENUM_TEMPLATE_ID.add(4,	"tracking-url-send");
    public static final String TRACKING_URL_RECEIPT	= ENUM_TEMPLATE_ID.add(5,	"tracking-url-receipt");
    public static final String PASSWORD_RESET			= ENUM_TEMPLATE_ID.add(6,	"password-reset");
    public static final String USER_CREATE				= ENUM_TEMPLATE_ID.add(7,	"user-create");
    public static final String ACCOUNT_CREATE			= ENUM_TEMPLATE_ID.add(8,	"account-create");
    public static final String BUILD_DEPLOY 			= ENUM_TEMPLATE_ID.add(9,	"build-deploy");
    public static final String COURSE_NOTIFICATION 	= ENUM_TEMPLATE_ID.add(10,	"course-notification");
    public static final String TRIAL_ACCOUNT_CREATE 	= ENUM_TEMPLATE_ID.add(11,	"trial-account-create");
    public static final String TRIAL_ACCOUNT_ACTIVATED 	= ENUM_TEMPLATE_ID.add(12,	"trial-account-activated");
    public static final String BANDWIDTH_REPORT 		= ENUM_TEMPLATE_ID.add(13,	"bandwidth-report");
    public static final String MEETING_INVITATION 			= ENUM_TEMPLATE_ID.add(14,	"meeting-invitation");
    public static final String VCALENDAR 				= ENUM_TEMPLATE_ID.add(15,	"vcalendar");
    public static final String BUILD_SUCCESS_INTERNAL 	= ENUM_TEMPLATE_ID.add(16,	"build-success-internal");
    public static final String TRIAL_ACCOUNT_CREATE_INTERNAL = ENUM_TEMPLATE_ID.add(17,	"trial-account-create-internal");
    public static final String PERMISSION_DENIED = ENUM_TEMPLATE_ID.add(18,"permission-denied");
    public static final String PERMISSION_PENDING = ENUM_TEMPLATE_ID.add(19,"permission-pending");
    public static final String PERMISSION_APPROVED = ENUM_TEMPLATE_ID.add(20,"permission-approved");

    public static final String EVENT_UPDATE = ENUM_TEMPLATE_ID.add(21,"event-update");
    public static final String EVENT_THANK_YOU = ENUM_TEMPLATE_ID.add(22,"event-thank-you");
    public static final String EVENT_REMINDER = ENUM_TEMPLATE_ID.add(23,"event-reminder");
    public static final String EVENT_ABSENTEE_FOLLOW_UP = ENUM_TEMPLATE_ID.add(24,"event-absentee-follow-up");
    public static final String EVENT_INVITE = ENUM_TEMPLATE_ID.add(25,"event-invite");
    public static final String SCO_VIEW = ENUM_TEMPLATE_ID.add(26,"sco-view");
    public static final String SYSTEM_EMAIL_TEST = ENUM_TEMPLATE_ID.add(27,"test-email");

    /**
     * Entries from here on use numbers 28 to 41 and 50 to 55; each label string is also distinct.
     */
    public static final String TEMPLATE_MEETING_POD_EMAIL = ENUM_TEMPLATE_ID.add(28,"template-email-meeting-chat-history");
    public static final String TEMPLATE_ENROLLMENT_REQUESTED = ENUM_TEMPLATE_ID.add(29, "template-email-enrollment-requested");
    public static final String TEMPLATE_ENROLLMENT_AUTO_APPROVED = ENUM_TEMPLATE_ID.add(40, "template-email-enrollment-auto-approved");
    public static final String THRESHOLD_MONTHLY_REPORT= ENUM_TEMPLATE_ID.add(30,"threshold-monthly-report");
    public static final String THRESHOLD_LEARNERS_NOTIFICATION= ENUM_TEMPLATE_ID.add(31,"threshold-learners-mail");
    public static final String ACCOUNT_EXPIRY_MAIL= ENUM_TEMPLATE_ID.add(32,"account-expiry-mail");
    public static final String THRESHOLD_NOTIFICATION_MAIL= ENUM_TEMPLATE_ID.add(33,"threshold-notification-mail");

    public static final String ABOUT_ADOBE_STRING = ENUM_TEMPLATE_ID.add(34,"about-adobe-string");

    public static final String EVENT_CUSTOM = ENUM_TEMPLATE_ID.add(35,"event-custom");

    public static final String THRESHOLD_NOTIF_EVENT_REGISTER = ENUM_TEMPLATE_ID.add(36, "threshold-notification-event-register");
    public static final String LIMIT_NOTIF_EVENT_REGISTER = ENUM_TEMPLATE_ID.add(37, "limit-notification-event-register");

    public static final String CQ_EMAIL_TEMPLATE_DELETED = ENUM_TEMPLATE_ID.add(38, "cq-email-template-deleted");
    public static final String CQ_EVENT_TEMPLATE_DELETED = ENUM_TEMPLATE_ID.add(39, "cq-event-template-deleted");
    public static final String MP4_THRESHOLD_NOTIFICATION_MAIL= ENUM_TEMPLATE_ID.add(41, "mp4-conversion-threshold-notification-mail");
    public static final String TEMPLATE_ATTACHMENT_MAIL = ENUM_TEMPLATE_ID.add(50,"template-email-attachment");
    public static final String USER_SUSPENDED_NOTIFICATION = ENUM_TEMPLATE_ID.add(51,"user-suspended-notification");
    public static final String USER_SUSPENDED_RESET_NOTIFICATION = ENUM_TEMPLATE_ID.add(54,"user-suspended-notification-reset");
    public static final String USER_SUSPENDED_ATTACK_SUSPECTED = ENUM_TEMPLATE_ID.add(55,"user-suspended-attack-suspected-notification-reset");
    public static final String EVENT_INVITATION_OPT_OUT = ENUM_TEMPLATE_ID.add(52,"event-invitation-opt-out-confirm");
    public static final String EVENT_INVITATION_OPT_IN = ENUM_TEMPLATE_ID.add(53,"event-invitation-opt-in-confirm");
    
    /**
     * Returns the shared static descriptor, so every Action instance uses the same column and enum
     * definitions.
     */
    @Override
    protected Fields getFields() {
        return fields;
    }

    @Override
    protected Dictionary.FieldEnums getExtraFields() {
        return extra;
    }

    public Action() {
    }

    public Action(Context ctx, Row row) {
        super(ctx, row);
    }

    public Action(Row row) {
        super(row);
    }

    /**
     * Seeds only the primary key, for loading or updating an existing action by id.
     */
    public Action(Id id) throws StatusException {
        set(ID, id);
    }

    /**
     * Records no errors in the list; its only effect is setting ZONE_ID from
     * ConfigProperty.builderZone each time it runs.
     */
    @Override
    protected void validate(Context c, List<StatusException> es) throws StatusException.Invalid {
        set(ZONE_ID, ConfigProperty.builderZone);
    }
}
