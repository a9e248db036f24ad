/*
 * Provides the notification actions of the server and the static helpers they share with the batch
 * mail sender. The static block constructs one instance of each nested handler; each handler
 * answers to the name its getName returns, and most of their execute methods check permissions on
 * the target ACL before storing notification actions and fields or queueing mail through
 * BatchManager. notificationCallback runs when a queued notification is sent. It confirms the SCO
 * still exists and that an event is published, works out a per-account recipient limit, and picks
 * the recipients. For events it personalizes subject, body and calendar text for each recipient
 * before mailing and records a per-principal status. replaceMarkersWithScoInfo is the shared
 * substitution step: it fills a details map with dates in the SCO time zone, principal names,
 * event links and telephony details, then hands text and map to TemplateUtil.formatDetails.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.airspeed.util.URLHelper;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.batch.BatchAction;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.ActionPrincipalStatus;
import com.lanvadex.breeze.model.CQTemplate;
import com.lanvadex.breeze.model.EmailAlias;
import com.lanvadex.breeze.model.EmailAliasGroup;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoReceipt;
import com.lanvadex.breeze.model.SocialTracking;
import com.lanvadex.breeze.model.TeleProviderConfNumber;
import com.lanvadex.breeze.model.TeleProviderField;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.ThresholdExceeded;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.OptOutHelper;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.telephony.TelephonyManager;

import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles all notification related actions.
 */
public class NotificationManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(NotificationManager.class);
    /**
     * Read by getIcalText as the HTML flag for its marker substitution. getIcalTextHtml sets it
     * for the length of one call and then puts it back to false, so callers of getIcalText outside
     * that window get plain-text iCal output. Being static, one value is shared by every caller of
     * the class while it is set.
     */
    private static boolean htmlFormatting = false;

    static {
        // Builds one instance of each of the twenty nested handlers when the class is first
        // loaded. The instances are not kept in any field here, so their only effect comes from
        // what the ActionHandler constructor does with them.
        new NotifyUpdate();
        new NotifyUpdates();
        new NotifySpecificPrincipals();
        new NotifyPermUpdate();
        new NotifyInfo();
        new NotificationList();
        new ScoTrackingUpdate();
        new NotifyDisable();
        new EventNotificationStatusUpdate();
        new EventNotificationUpdate();
        new NotifyPrincipalCount();
        new EmailAliasList();
        new EmailAliasInfo();
        new EmailAliasUpdate();
        new EmailAliasDelete();
        new EmailDetailsUpdate();
        new SendSupportEmail();
        new SendMonthlyMail();
        new SendLearnerNotificationMail();
        new SendAccountExpiryMail();
    }

    /**
     * Handles "notify-update". It saves or sends a notification for one SCO: it resolves the
     * scheduled date, collects detail fields, resolves a sender, and validates explicit recipient
     * lists. Depending on the action type and SCO type, it then either mails through
     * BatchManager.sendEMail or queues through BatchManager.sendNotification.
     */
    private static class NotifyUpdate extends ActionHandler {

        public String getName() {
            return "notify-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The Action is built from the request itself, so the ACL id, optional action id,
            // scheduled date and type are all read from request fields.
            Action action = new Action(req);
            /*
             * A scheduled date of "ignore" means the request should be skipped.
             */
            if (action.contains(Action.DATE_SCHEDULED)
                && action.getString(Action.DATE_SCHEDULED).equals("ignore")) {
                // Returning here skips the permission check as well as every fetch, so an "ignore"
                // request succeeds without touching any data.
                return;
            }
            Date scheduled = null;
            Map<String, String> details = new HashMap<String, String>();
            Id aclId = action.getId(Action.ACL_ID);
            // Modify permission on the request's ACL is required before any SCO data is read. A
            // caller without it stops here with an exception, and nothing is stored or queued.
            ctx.checkPermissions(Context.Perm.MODIFY, aclId);
            Row scoInfo = ctx.fetch(new Sco(aclId));
            // Relative scheduling uses the SCO's own dates as the anchor, so the final date moves
            // with the SCO and not with the time of the request.
            if (req.contains("scheduling-type") && "relative-time".equalsIgnoreCase(req.getString("scheduling-type"))) {
                /* Relative time.*/
                int when = 1;
                // when is the sign of the offset (+1 after, -1 before) and what is the Calendar
                // field to add to. A time-unit that matches none of the names below leaves what as
                // Calendar.DATE, so the offset is counted in days.
                int what = Calendar.DATE;
                int howMany;
                try {
                    // A missing or non-numeric numeric-value becomes an Invalid.Format error for
                    // that field instead of an unchecked NumberFormatException.
                    howMany = Integer.parseInt(req.getString("numeric-value"));
                } catch (NumberFormatException noValueSpecified) {
                    throw new StatusException.Invalid.Format("numeric-value", 1);
                }
                // Stores the request's triple joined by hyphens, for example "2-hours-before".
                // NotifyInfo and getNewEventNotificationDate split this text on "-" into exactly
                // three parts, so the unit and relation names must not contain hyphens.
                details.put(FieldName.AF_RELATIVE_DATE,
                            req.getLong("numeric-value") + "-" + req.getString("time-unit") + "-" + req.getString("relation"));
                // Only the relation "before", in any case, flips the sign; "after" or any other
                // text keeps +1.
                if ("before".equalsIgnoreCase(req.getString("relation"))) {
                    when = -1;
                }
                if ("minutes".equalsIgnoreCase(req.getString("time-unit"))) {
                    what = Calendar.MINUTE;
                } else if ("hours".equalsIgnoreCase(req.getString("time-unit"))) {
                    what = Calendar.HOUR_OF_DAY;
                } else if ("days".equalsIgnoreCase(req.getString("time-unit"))) {
                    what = Calendar.DATE;
                } else if ("weeks".equalsIgnoreCase(req.getString("time-unit"))) {
                    what = Calendar.WEEK_OF_YEAR;
                } else if ("months".equalsIgnoreCase(req.getString("time-unit"))) {
                    what = Calendar.MONTH;
                }
                // The same comparison picks the anchor. With "before", the offset counts back from
                // DATE_BEGIN; otherwise it counts forward from DATE_END. Example: numeric-value 2,
                // time-unit "hours", relation "before" gives DATE_BEGIN minus two hours.
                Date scheduledDate = (when == -1) ? scoInfo.getDate(Sco.DATE_BEGIN) : scoInfo.getDate(Sco.DATE_END);
                Calendar cal = Calendar.getInstance();
                cal.setTime(scheduledDate);
                // Calendar.add moves backwards for a negative amount, so one call handles both
                // directions. Example: 3 days after gives add(DATE, 3) from the end date.
                cal.add(what, when * howMany);
                scheduled = cal.getTime();
                // The computed date replaces any DATE_SCHEDULED the request carried, so with
                // relative scheduling the request's own date has no effect on the action.
                action.set(Action.DATE_SCHEDULED, scheduled);
            } else if (action.contains(Action.DATE_SCHEDULED)) {
                /* Specific time. */
                details.put(FieldName.AF_RELATIVE_DATE, null);
                // For a fixed date, AF_RELATIVE_DATE is put in the map with a null value instead
                // of the hyphenated form, and the action keeps the date sent in the request.
                scheduled = action.getDate(Action.DATE_SCHEDULED);
            }
            /*
             * If the request is for an existing action, check whether its status needs to be reset.
             */
            if (action.contains(Action.ID)) {
                // A request that carries an action id may name an action not yet stored. NoData
                // from the fetch leaves actionInfo null, and the status reset below is skipped.
                Row actionInfo = null;
                try {
                    actionInfo = ctx.fetch(new Action(action.getId(Action.ID)));
                } catch (StatusException.NoData noData) {
                    /* not a problem */
                }
                // The reset needs all of these: a stored action whose template is EVENT_CUSTOM, a
                // status present that is not aborted, and an event that EventManager reports as
                // published. Other templates keep whatever status the request sets.
                if (actionInfo != null &&
                    actionInfo.contains(Action.TEMPLATE_ID) && Action.EVENT_CUSTOM.equals(actionInfo.getString(Action.TEMPLATE_ID)) &&
                    actionInfo.contains(Action.STATUS) && !Action.STATUS_ABORTED.equals(actionInfo.getString(Action.STATUS)) &&
                    EventManager.isEventPublished(ctx, scoInfo)) {
                    /* For a custom notification of a published event, a new date in the
                     * future resets the notification so it is sent again. */
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(action.getDate(Action.DATE_SCHEDULED));
                    // Only a new date later than now resets the action to new and clears its
                    // completion date. A date in the past leaves the stored status as it is.
                    if (cal.after(Calendar.getInstance())) {
                        action.set(Action.STATUS, Action.STATUS_NEW);
                        action.setNull(Action.DATE_COMPLETED);
                    }
                }
            }

            // Each request row with a field-id becomes a details entry. A later row with the same
            // field-id replaces an earlier one, and a row with a null value is skipped so it
            // cannot erase an entry. These rows can also overwrite the relative-date entry set
            // above.
            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                Row detail = i.next();
                if (detail.contains(AclField.FIELD_ID)) {
                    String name = detail.getString(AclField.FIELD_ID);
                    String value = detail.getString(AclField.VALUE);
                    if (value != null) {
                        details.put(name, value);
                    }
                }
            }

            if (req.contains(Principal.ID)) {
                try {
                    // Stores the database id of the request's principal as "user-id", which
                    // addEmailAliasRelatedDetails later reads to check that the sender still
                    // exists. A malformed id is logged and left out, and the request does not
                    // fail.
                    details.put("user-id", String.valueOf(req.getId(Principal.ID).getDatabaseId()));
                }
                catch (StatusException.Invalid.Format e)
                {
                    // Log a warning if the request contains a malformed Principal Id
                    logger.warn("Malformed Principal Id caught! Principal Id : " + req.getString(Principal.ID));
                }
            }

            // find principal info and using that get others details
            Row principalInfo = null;
            // Exactly one of principalInfo and ownerInfo is filled when a sender is found. Both
            // stay null when there is no current user and findScoOwnerPrincipal finds no owner.
            Row ownerInfo = null;
            try
            {
                // Any exception while fetching the current user's principal, not only NoData,
                // falls through to the owner lookup, so a call made without a user still gets a
                // sender from the SCO's owner.
                principalInfo = new Principal(ctx, ctx.fetch(new Principal(ctx.getUser())));
            }
            catch (Exception ex)
            {
                // no current principal, so look for the content owner and get the owner info
                ownerInfo = findScoOwnerPrincipal(ctx, scoInfo.getId(Sco.ID));
            }

            try {
                if(principalInfo != null)
                {
                	// The sender's address and quoted display name come from the current user's
                	// own row when one exists. The owner and system-email fallbacks below are used
                	// only without a current user.
                	details.put(FieldName.AF_AD_USER_EMAIL, getEmail(principalInfo));
                    // The name is wrapped in double quotes. Because getPrincipalName returns an
                    // empty string when the spoof check is off, the stored value is then just two
                    // quote characters.
                    details.put(FieldName.AF_AD_USER_FULL_NAME, "\"" + getPrincipalName(principalInfo) + "\"");
                }
                else
                {
                    // Sender fallback order without a current user: the owner's contact email,
                    // then the configured system email if Mail.validateEmail accepts it. If both
                    // are missing, AF_AD_USER_EMAIL is left out of details altogether.
                    String emailFrom = "";
                    String principalName = "";
                    // no principal so complete data from content owner
                    if(ownerInfo != null)
                    {
                        // Contact info is read by the owner's principal id, and both the address
                        // and the quoted name come from that contact row, not from ownerInfo.
                        Row contactInfo = PrincipalDAL.getContactInfo(ctx, ownerInfo.getId(Principal.ID));
                        emailFrom = getEmail(contactInfo);
                        principalName = "\"" + getPrincipalName(contactInfo) + "\"";
                    }

                    // fall back to the system email if no email ID is available from contact info
                    if(emailFrom == null || emailFrom.isEmpty())
                    {
                        // An invalid configured system email is only logged; processing continues
                        // and the sender address stays empty.
                        if(Mail.validateEmail(ConfigProperty.systemEmail))
                        {
                            emailFrom = ConfigProperty.systemEmail;
                        }
                        else
                        {
                            logger.warn("system email is not configured properly.");
                        }
                    }

                    if(emailFrom != null && !emailFrom.isEmpty())
                    {
                        details.put(FieldName.AF_AD_USER_EMAIL, emailFrom);
                    }

                    // An owner-based name always has at least its two quote characters, so this
                    // put happens whenever an owner was found, even if the name between the quotes
                    // is empty.
                    if(principalName != null && !principalName.isEmpty())
                    {
                        details.put(FieldName.AF_AD_USER_FULL_NAME, principalName);
                    }
                }
                String scoType = scoInfo.getString(Sco.TYPE);
                String scoIcon = scoInfo.getString(Sco.ICON);
                // Recipient-list validation applies only to content, curricula and meetings whose
                // icon is the virtual classroom. Other SCO types pass any AF_AD_EMAIL_TO
                // unchecked.
                if (scoType.equals(Sco.TYPE_CONTENT) || scoType.equals(Sco.TYPE_CURRICULUM) || (scoType.equals(Sco.TYPE_MEETING) && scoIcon.equals(Sco.ICON_VIRTUAL_CLASSROOM))) {
                    /*
                     * If recipient Type is selected as 'email', please make sure we have a valid list of email addressed from UI.
                     */
                    String recipientType = details.get(FieldName.AF_AD_RECIPIENT_TYPE);
                    String recipient = details.get(FieldName.AF_AD_EMAIL_TO);
                    // Only when the details carry the recipient type "32" must an explicit address
                    // list be present. An absent or empty list fails with Invalid.Range on
                    // AF_AD_EMAIL_TO.
                    if (recipientType != null && recipientType.equals("32")) {

                        if (recipient == null || recipient.length() == 0) {
                            throw new StatusException.Invalid.Range(FieldName.AF_AD_EMAIL_TO, 0, 1, 2000);
                        }
                        // The list is split on both commas and semicolons, and each entry is
                        // trimmed before checking. Trailing separators produce no empty entry
                        // because String.split drops trailing empty strings, but two separators in
                        // a row give an empty middle entry that fails the check.
                        String[] parts = recipient.split("[,;]");
                        for (String s : parts) {
                            // Each entry must pass both Mail.validateEmail and the Commons
                            // EmailValidator; failing either one rejects the whole request with
                            // Invalid.Format.
                            if (!Mail.validateEmail(s.trim()) || !EmailValidator.getInstance().isValid(s.trim())) {
                                throw new StatusException.Invalid.Format(FieldName.AF_AD_EMAIL_TO, 0);
                            }
                        }
                    }
                }
                /*
                 * If Send-Email is checked
                 */
                boolean isSendEmailToMe = req.contains("is-send-email-to-me") && req.getBoolean("is-send-email-to-me");
                // Send-to-me replaces AF_AD_EMAIL_TO with the current user's address after the
                // validation above, so a validated list is discarded. Without a current user, the
                // flag has no effect.
                if (isSendEmailToMe) {
                    if(principalInfo != null)
                    {
                        details.put(FieldName.AF_AD_EMAIL_TO, principalInfo.getString(FieldName.AF_EMAIL));
                    }
                }
                boolean isPreview = req.contains(FieldName.AF_IS_PREVIEW) && req.getBoolean(FieldName.AF_IS_PREVIEW);
                // Preview mode applies only to events and needs a current user. It marks the
                // details as a preview and addresses the mail to the current user.
                // notificationCallback uses the preview mark to skip the published check and to
                // send to that one user only.
                if (isPreview && scoType.equals(Sco.TYPE_EVENT)) {
                    if(principalInfo != null)
                    {
                        details.put(FieldName.AF_IS_PREVIEW, req.getString(FieldName.AF_IS_PREVIEW));
                        details.put(FieldName.AF_AD_EMAIL_TO, principalInfo.getString(FieldName.AF_EMAIL));
                    }
                }

                if(req.contains(FieldName.AF_CQ_EMAIL_TEMPLATE))
                {
                    details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, req.getString(FieldName.AF_CQ_EMAIL_TEMPLATE));
                }
                // AF_EMAIL_SCO_ID is set for every request that reaches this point, whichever
                // sending branch follows.
                details.put(FieldName.AF_EMAIL_SCO_ID, scoInfo.getString(Sco.ID));


                // get email details
                Row emailDetail = null;
                try {
                    if (action.contains(Action.ID)) {
                        // The email detail is looked up only for an existing action id. The alias
                        // and ICS text changes below are made on the fetched row and passed on to
                        // BatchManager, not written back here. NoData leaves emailDetail null.
                        emailDetail = ctx.fetch(new EmailDetail(action.getId(Action.ID)));

                        if (req.contains(EmailDetail.EMAIL_ALIAS_ID)) {
                            // The literal text "null", in any case, clears the alias on the row;
                            // any other value must parse as an Id.
                            if ("null".equalsIgnoreCase(req.getString(EmailDetail.EMAIL_ALIAS_ID))) {
                                emailDetail.setNull(EmailDetail.EMAIL_ALIAS_ID);
                            } else {
                                emailDetail.set(EmailDetail.EMAIL_ALIAS_ID, req.getId(EmailDetail.EMAIL_ALIAS_ID));
                            }
                        }

                        if (req.contains(EmailDetail.ICS_TEXT)) {
                            emailDetail.set(EmailDetail.ICS_TEXT, req.getString(EmailDetail.ICS_TEXT));
                        }
                    }
                } catch (StatusException.NoData nodata) {
                    // this is not a problem
                }

                // send mail as per action type
                if (req.contains(Action.TYPE) && Action.TYPE_EMAIL.equals(req.getString(Action.TYPE))) {
                    // An email-type action is mailed at once through BatchManager.sendEMail with
                    // the request's body. Content-like SCOs are queued as scheduled notifications,
                    // and every other SCO type gets a build-deploy mail.
                    String body = null;
                    if (req.contains(Action.BODY)) {
                        body = req.getString(Action.BODY);
                    }
                    // In event preview, markers in body and subject are replaced now with the
                    // current user as the principal. A copy of details is passed because
                    // replaceMarkersWithScoInfo adds its computed keys to the map it receives, and
                    // this keeps them out of the details that are sent.
                    if (isPreview && scoType.equals(Sco.TYPE_EVENT) && body != null && principalInfo!=null) {
                        // Use Preview mode.
                        body = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, principalInfo.getId(Principal.ID), body, new HashMap(details), false);
                        /* now try to substitute "AF_AD_EMAIL_SUBJECT" */
                        String subject = details.get(FieldName.AF_AD_EMAIL_SUBJECT);
                        if(subject != null){
                            subject = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, principalInfo.getId(Principal.ID), subject, new HashMap(details), false);
                            details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
                        }
                    }
                    // The mail target is the current user, else the SCO owner, else the SCO's
                    // account id. This matches the inline chain used for build-deploy mail below.
                    Id target = null;
                    if(principalInfo != null)
                    {
                        target = principalInfo.getId(Principal.ID);
                    }
                    else if (ownerInfo != null)
                    {
                        target = ownerInfo.getId(Principal.ID);
                    }
                    else
                    {
                        target = scoInfo.getId(Sco.ACCOUNT_ID);
                    }
                    BatchManager.sendEMail(ctx, body, target, details, null, emailDetail);
                } else if (scoType.equals(Sco.TYPE_CONTENT) ||
                           scoType.equals(Sco.TYPE_CURRICULUM) || scoType.equals(Sco.TYPE_MEETING) ||
                           scoType.equals(Sco.TYPE_LINK) || scoType.equals(Sco.TYPE_EVENT)) {
                    // The sender's principal id goes into AF_AD_USER_ID. notificationCallback
                    // turns it into the userId principal and, for event previews, into the single
                    // recipient.
                    if (principalInfo != null) {
                        details.put(FieldName.AF_AD_USER_ID, principalInfo.getString(Principal.ID));
                    } else if (ownerInfo != null) {
                        details.put(FieldName.AF_AD_USER_ID, ownerInfo.getString(Principal.ID));
                    }
                    // This branch expects the request's detail rows to supply
                    // AF_AD_EMAIL_TEMPLATE. For the reminder, invite and custom event templates
                    // with a dated request, the scheduled date is read again in the ACL's time
                    // zone.
                    if ((details.get( FieldName.AF_AD_EMAIL_TEMPLATE).equals(Action.EVENT_REMINDER) ||
                        details.get( FieldName.AF_AD_EMAIL_TEMPLATE).equals(Action.EVENT_INVITE) ||
                        details.get( FieldName.AF_AD_EMAIL_TEMPLATE).equals(Action.EVENT_CUSTOM)) && req.contains(Action.DATE_SCHEDULED)) {
                        // The context zone is swapped so that action.getDate reads the stored date
                        // text as local time of the SCO's ACL, then restored so later work in this
                        // request uses the caller's zone again.
                        TimeZone originalTz = ctx.getTimezone();
                        // interpret the scheduled date in the SCO time zone
                        ctx.setTimezone(AclManager.getTimeZone(ctx, aclId));
                        scheduled = action.getDate(Action.DATE_SCHEDULED);
                        ctx.setTimezone(originalTz);
                    }
                    // The notification is queued with the resolved date. For relative scheduling
                    // that is the date computed above, unless the time-zone step just reread it.
                    BatchManager.sendNotification(ctx, action, scheduled, details, emailDetail);

                } else {
                    // Any other SCO type gets the build-deploy template, which overrides whatever
                    // template the detail rows named, and is mailed now with no email detail.
                    details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.BUILD_DEPLOY);
                    BatchManager.sendEMail(ctx, null, principalInfo != null ? principalInfo.getId(Principal.ID)
                            : ownerInfo != null ? ownerInfo.getId(Principal.ID) : scoInfo.getId(Sco.ACCOUNT_ID), details, null, null);
                }
            } catch (StatusException.NoData nodata) {
                // NoData from anything in the try block above ends up here, whether it came from a
                // fetch or a DAL lookup. The handler then lists the account trees under the ACL
                // and queues a notification that carries their feature labels and no email detail.
                Rows trees = AccountManager.listAccountTrees(ctx, aclId);
                Iterator<Row> iter = trees.iterator();
                // Course and meeting trees append their label followed by ", ", while a content
                // tree sets the text to its label. Tree types other than these three add nothing.
                String features = "";
                while (iter.hasNext()) {
                    Row tree = iter.next();
                    if (tree.getString(Tree.TYPE).equals(Tree.TYPE_CONTENT)) {
                        features = "Breeze Presentation, ";
                    } else if (tree.getString(Tree.TYPE).equals(Tree.TYPE_COURSE)) {
                        features = features + "Breeze Training, ";
                    } else if (tree.getString(Tree.TYPE).equals(Tree.TYPE_MEETING)) {
                        features = features + "Breeze Live, ";
                    }
                }
                // Cutting at the last comma removes the trailing ", ". With no labels, lastIndexOf
                // returns -1, substring throws StringIndexOutOfBoundsException, and the catch
                // leaves an empty string. Example: "A, B, " becomes "A, B".
                try {
                    features = features.substring(0, features.lastIndexOf(','));
                } catch (StringIndexOutOfBoundsException sbie) {
                    features = "";
                }
                details.put(FieldName.AF_AD_ACCOUNT_FEATURES, features);
                BatchManager.sendNotification(ctx, action, scheduled, details, null);

            }
        }
        /**
         * Returns the row's AF_EMAIL value whether or not the spoof-check setting is on.
         */
        private String getEmail(Row userInfo) throws Exception
        {
            String email = userInfo.getString(FieldName.AF_EMAIL);
            if (!ConfigProperty.enableEmailSpoofCheck) {
                return email;
            }
            return email;
        }

        /**
         * With the spoof check off, this returns an empty string. Otherwise it prefers
         * Principal.NAME, treating a failed lookup like an empty name, and falls back to first and
         * last name combined by TextUtil.getFullName.
         */
        private String getPrincipalName(Row userInfo) throws Exception {
            if (!ConfigProperty.enableEmailSpoofCheck) {
                return "";
            }
            String prinName;
            try {
                prinName = userInfo.getString(Principal.NAME);
            } catch (Exception e) {
                prinName = null;
            }
            if (prinName == null || prinName.isEmpty()) {
                String firstName = userInfo.getString(FieldName.AF_FIRST_NAME);
                String lastName = userInfo.getString(FieldName.AF_LAST_NAME);
                prinName = TextUtil.getFullName(firstName, lastName);
            }
            return prinName;
        }

        /**
         * Tries three owner lookups in order: the SCO's owner, the owner of a shortcut that points
         * at it, and the owner found through host permissions on the ACL. Each NoData moves on to
         * the next lookup, null comes back when all three fail, and any other exception
         * propagates.
         */
        private Row findScoOwnerPrincipal(Context ctx, Id scoId) throws Exception
        {
            try
            {
                return ScoDAL.getScoOwnerInfo(ctx, scoId);
            }
            catch(StatusException.NoData nde)
            {
                // look for shortcut principal if given sco is a shortcut sco
                try
                {
                    return ScoDAL.getScoOwnerByShortcut(ctx, scoId);
                }
                catch(StatusException.NoData ndeShortcuts)
                {
                    // look in host permissions on ACL for owner
                    try
                    {
                        return ACLDAL.getScoOwnerByPermissions(ctx, scoId);
                    }
                    catch (StatusException.NoData ndeHostPermission)
                    {
                         return null;
                    }
                }
            }
        }

    }

    /**
     * Handles "notify-updates", which resends stored notifications to the current user. For each
     * selected row, it rebuilds the details from the action's stored fields and mails them at
     * once, addressed to the current user instead of the stored recipients.
     */
    private static class NotifyUpdates extends ActionHandler {

        public String getName() {
            return "notify-updates";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            /* Resend the notifications of the selected actions to the current user */

            Iterator<Row> iter = req.getRows().iterator();

            // Each row stands on its own: a failed permission check or a missing action in a later
            // row throws after earlier rows' mails have already been passed to BatchManager.
            while (iter.hasNext()) {

                Row row   = iter.next();

                // Only rows flagged is-selected are processed; every other row is skipped without
                // any lookup.
                if(!row.getBoolean("is-selected")){
                    continue;
                }

                Action action = new Action(row);

                //Fetch each action and send notification.
                Row actionInfo = ctx.fetch(action);
                // Permission is checked on the ACL stored with the action, not on anything the
                // request names, so a caller cannot resend a notification of a SCO it may not
                // modify.
                Id aclId = actionInfo.getId(Action.ACL_ID);
                ctx.checkPermissions(Context.Perm.MODIFY, aclId);

                Row scoInfo = ctx.fetch(new Sco(aclId));
                // Fetched inside the loop, so the current user's principal is read once for every
                // selected row.
                Row principalInfo = new Principal(ctx, ctx.fetch(new Principal(ctx.getUser())));

                Map<String, String> details = new HashMap<String, String>();

                // Loads every stored field of the action by the action's id, and these become the
                // starting details for the resend.
                Rows actionFields = ctx.fetchRows(new AclField (actionInfo.getId(Action.ID)));
                Iterator<Row> actionFieldsIterator = actionFields.iterator();

                while(actionFieldsIterator.hasNext()){

                    Row actionField = actionFieldsIterator.next();
                    String fieldName = actionField.getString(AclField.FIELD_ID);
                    String value     = actionField.getString(AclField.VALUE);
                    // Stored values go in as they are, including null values, unlike the
                    // request-row loops of the other handlers.
                    details.put(fieldName, value);
                }

                // These three puts overwrite any stored values under the same keys. Preview and
                // rich-template settings come from the request row, and the recipient is always
                // the current user's email.
                details.put(FieldName.AF_IS_PREVIEW, row.getString(FieldName.AF_IS_PREVIEW));
                details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, row.getString(FieldName.AF_CQ_EMAIL_TEMPLATE));
                details.put(FieldName.AF_AD_EMAIL_TO, principalInfo.getString(FieldName.AF_EMAIL));

                // The mail is sent through BatchManager.sendEMail with no body, the current user
                // as target, and the stored email detail if there is one.
                details.put(FieldName.AF_EMAIL_SCO_ID, scoInfo.getString(Sco.ID));

                Row emailDetail = null;
                try {
                    if (action.contains(Action.ID)) {
                        emailDetail = ctx.fetch(new EmailDetail(action.getId(Action.ID)));
                    }
                } catch (StatusException.NoData nodata) {
                    // this is not a problem
                }

                // Send email notification
                BatchManager.sendEMail(ctx, null, principalInfo.getId(Principal.ID), details, null, emailDetail);
            }

        }
    }

    /**
     * Handles "notify-principals-update", which mails chosen principals. It collects detail fields
     * and the recipient principals from the request rows, expands groups into members' addresses,
     * and hands the unique address set to composeAndSendEmailNotifications.
     */
    private static class NotifySpecificPrincipals extends ActionHandler {

        public String getName() {
            return "notify-principals-update";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 4L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Action action = new Action(req);
            Id aclId = action.getId(Action.ACL_ID);
            // Modify permission on the request's ACL is checked before any row is read.
            ctx.checkPermissions(Context.Perm.MODIFY, aclId);

            Map<String, String> details = new HashMap<String, String>();
            Set<String> recipientEmails = new HashSet<String>();
            //Collecting all the action details in details map
            Iterator<Row> i = req.getRows().iterator();
            // A row can carry a detail field, a principal id, or both; each part is handled on its
            // own.
            while (i.hasNext()) {
                Row row = i.next();
                if (row.contains(AclField.FIELD_ID)) {
                    String name = row.getString(AclField.FIELD_ID);
                    String value = row.getString(AclField.VALUE);
                    // Values that are null or only whitespace are skipped, so a blank form field
                    // never replaces a detail.
                    if (value != null && value.trim().length() > 0) {
                        details.put(name, value);
                    }
                }
                if (row.contains(Principal.ID)) {
                    Principal principalInfo = new Principal(ctx, ctx.fetch(new Principal(row.getId(Principal.ID))));

                    // Account database ids are compared. A principal from another account aborts
                    // the whole request with Denied. Because sending happens only after the loop,
                    // nothing has been sent when this is thrown.
                    if(principalInfo.getId(Principal.ACCOUNT_ID).getDatabaseId() == ctx.getAccount().getDatabaseId()) {
                        // A principal with children is treated as a group, and the addresses of
                        // its members come from PrincipalManager.getGroupEmailInfo. The HashSet
                        // drops duplicates, so a user reached through two listed groups gets one
                        // mail.
                        if (principalInfo.getBoolean(Principal.HAS_CHILDREN)) {
                            Rows emailInfo = PrincipalManager.getGroupEmailInfo(ctx,
                                    principalInfo.getId(Principal.ID));
                            Iterator<Row> j = emailInfo.iterator();
                            while (j.hasNext()) {
                                recipientEmails.add(j.next().getString(FieldName.AF_EMAIL));
                            }
                        } else {
                            recipientEmails.add(principalInfo.getString(FieldName.AF_EMAIL));
                        }
                    }
                    else {
                        throw new StatusException.NoAccess.Denied();
                    }
                }
            }
            // The current user is recorded as sender: their address in AF_AD_USER_EMAIL and their
            // id in AF_AD_USER_ID.
            Row principalInfo = new Principal(ctx, ctx.fetch(new Principal(ctx.getUser())));
            details.put(FieldName.AF_AD_USER_EMAIL, principalInfo.getString(FieldName.AF_EMAIL));
            details.put(FieldName.AF_AD_USER_ID, principalInfo.getString(Principal.ID));

            composeAndSendEmailNotifications(ctx, req, details, recipientEmails);
        }
    }

    /**
     * Fills in a default subject and body when needed, then queues one scheduled notification per
     * address in recipientEmails. The same details map is reused, with only AF_AD_EMAIL_TO changed
     * between iterations. An empty set queues nothing. Every branch reads the request's permission
     * with equals, so the request must carry AclEntry.PERMISSION.
     */
    public static void composeAndSendEmailNotifications(Context ctx, ActionRequest req, Map<String, String> details,
            Set<String> recipientEmails) throws Exception{
        Action action = new Action(req);
        // Without DATE_SCHEDULED the notifications are scheduled at the context's current date.
        Date scheduled = (action.contains(Action.DATE_SCHEDULED)) ? action.getDate(Action.DATE_SCHEDULED) : ctx.getDate();
        // The branch order is content, curriculum, then virtual-classroom meeting, each only
        // without a request body and with a permission other than denied. The last branch fires
        // for a denied permission whatever the SCO type, and it replaces any body the request
        // carried.
        Row sco = ctx.fetch(new Sco(req.getId(Action.ACL_ID)));

        // set default subject and body if none are provided
        if (!req.contains(Action.BODY) && sco.getString(Sco.TYPE).equals(Sco.TYPE_CONTENT) && !req.getString(AclEntry.PERMISSION).equals(AclEntry.DENIED)) {
            String emailSubject;
            String emailBody;
            // A pending permission gets the pending subject and body, which have no link. Any
            // other permission that is not denied gets the enrollee message with the SCO link.
            if (req.getString(AclEntry.PERMISSION).equals(AclEntry.PENDING)) {
                emailSubject = ctx.getMessage("course-notify-enrollee-pending-subject");
                emailBody = ctx.getMessage("course-notify-enrollee-pending-email");
            } else {
                emailSubject = ctx.getMessage("course-notify-enrollee-subject");
                // The link is the domain name of the first row returned by ScoDAL.getShortcuts,
                // directly followed by the SCO URL. It is substituted for {2} in the localized
                // message.
                Row shortcuts = ScoDAL.getShortcuts(ctx, null).iterator().next();
                String url = shortcuts.getString(Account.DOMAIN_NAME) + sco.getString(Sco.URL);
                emailBody = TextUtil.replace(ctx.getMessage("course-notify-enrollee-email"), "{2}", url);
            }
            details.put(FieldName.AF_AD_EMAIL_SUBJECT, emailSubject);
            req.set(Action.BODY, emailBody);
        } else if (!req.contains(Action.BODY) && sco.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM) && !req.getString(AclEntry.PERMISSION).equals(AclEntry.DENIED)) {
            String emailSubject;
            String emailBody;
            if (req.getString(AclEntry.PERMISSION).equals(AclEntry.PENDING)) {
                emailSubject = ctx.getMessage("curriculum-notify-enrollee-pending-subject");
                emailBody = ctx.getMessage("curriculum-notify-enrollee-pending-email");
            } else {
                emailSubject = ctx.getMessage("curriculum-notify-enrollee-subject");
                Row shortcuts = ScoDAL.getShortcuts(ctx, null).iterator().next();
                String url = shortcuts.getString(Account.DOMAIN_NAME) + sco.getString(Sco.URL);
                emailBody = TextUtil.replace(ctx.getMessage("curriculum-notify-enrollee-email"), "{2}", url);
            }
            details.put(FieldName.AF_AD_EMAIL_SUBJECT, emailSubject);
            req.set(Action.BODY, emailBody);
        } else if (!req.contains(Action.BODY) && sco.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) && sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM) && !req.getString(AclEntry.PERMISSION).equals(AclEntry.DENIED)) {
            String emailSubject;
            String emailBody;
            if (req.getString(AclEntry.PERMISSION).equals(AclEntry.PENDING)) {
                emailSubject = ctx.getMessage("classroom-notify-enrollee-pending-subject");
                emailBody = ctx.getMessage("classroom-notify-enrollee-pending-email");
            } else {
                emailSubject = ctx.getMessage("classroom-notify-enrollee-subject");
                Row shortcuts = ScoDAL.getShortcuts(ctx, null).iterator().next();
                String url = shortcuts.getString(Account.DOMAIN_NAME) + sco.getString(Sco.URL);
                String msg = TextUtil.replace(ctx.getMessage("classroom-notify-enrollee-email"), "{2}", url);
                // Virtual classrooms also get a help-page link, built from the same domain and the
                // context language, which is substituted for {4} after the SCO link went into {2}.
                String testUrl = shortcuts.getString(Account.DOMAIN_NAME) + "/common/help/" + ctx.getLanguage() + "/support/meeting_test.htm";
                emailBody = TextUtil.replace(msg, "{4}", testUrl);
            }
            details.put(FieldName.AF_AD_EMAIL_SUBJECT, emailSubject);
            req.set(Action.BODY, emailBody);
        } else if (req.getString(AclEntry.PERMISSION).equals(AclEntry.DENIED)) {
            // The denial message takes the SCO link in {2}, like the approved messages, whatever
            // the SCO type.
            String emailSubject = ctx.getMessage("training-notify-enrollee-denied-subject");
            Row shortcuts = ScoDAL.getShortcuts(ctx, null).iterator().next();
            String url = shortcuts.getString(Account.DOMAIN_NAME) + sco.getString(Sco.URL);
            String emailBody = TextUtil.replace(ctx.getMessage("training-notify-enrollee-denied-email"), "{2}", url);
            details.put(FieldName.AF_AD_EMAIL_SUBJECT, emailSubject);
            req.set(Action.BODY, emailBody);
        }

        // The stored email detail of an existing action is shared by every queued notification;
        // NoData leaves it null.
        Row emailDetail = null;
        try {
            if (action.contains(Action.ID)) {
                emailDetail = ctx.fetch(new EmailDetail(action.getId(Action.ID)));
            }
        } catch (StatusException.NoData nodata) {
            // this is not a problem
        }

        Iterator<String> i = recipientEmails.iterator();
        while (i.hasNext()) {
            // Each pass overwrites AF_AD_EMAIL_TO in the shared map before queueing, so the
            // recipient is the only detail that differs between the queued notifications.
            details.put(FieldName.AF_AD_EMAIL_TO, i.next());
            BatchManager.sendNotification(ctx, action, scheduled, details, emailDetail);
        }
    }

    /**
     * Handles "notify-perm-update". After enrollment permissions change on a SCO, it mails the
     * approval template to principals newly approved and the denial template to principals newly
     * denied, and records a per-principal status against the template action.
     */
    private static class NotifyPermUpdate extends ActionHandler {

        public String getName() {
            return "notify-perm-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id aclId = req.getId(Acl.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, aclId);

            Row scoInfo = ctx.fetch(new Sco(aclId));
            // For events, mail goes out only once the event is published, which here means a
            // register entry for the public principal exists. Without it the handler returns
            // quietly.
            if (Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))) {
                AclEntry entry = new AclEntry();
                entry.set(AclEntry.ID, aclId);
                entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
                entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);
                try {
                    ctx.fetch(entry);
                } catch (StatusException.NoData nodata) {
                    return;
                }
            }

            Row deniedTemplate;
            try {
                // Either template may be missing; NoData just leaves it null. Both missing ends
                // the request without mail, and one missing disables only that kind of message.
                deniedTemplate = ScoDAL.getNotifyInfo(ctx, aclId, Action.PERMISSION_DENIED, false, new Filter(req));
            } catch (StatusException.NoData nodata) {
                deniedTemplate = null;
            }

            Action approvedTemplate;
            try {
                approvedTemplate = new Action(ctx, ScoDAL.getNotifyInfo(ctx, aclId, Action.PERMISSION_APPROVED, false, new Filter(req)));
            } catch (StatusException.NoData nodata) {
                approvedTemplate = null;
            }

            if (deniedTemplate == null && approvedTemplate == null) {
                return;
            }

            Set<String> approvedPrincipals = new HashSet<String>();
            Set<String> deniedPrincipals = new HashSet<String>();
            // Request rows are sorted by permission. Denied goes to the denied set, "remove" and
            // pending are ignored, and any other permission counts as an approval.
            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                AclEntry entry = new AclEntry(i.next());
                String perm = entry.getString(AclEntry.PERMISSION);
                if (AclEntry.DENIED.equals(perm)) {
                    deniedPrincipals.add(entry.getString(AclEntry.PRINCIPAL_ID));
                } else if (!"remove".equals(perm) && !AclEntry.PENDING.equals(perm)) {
                    approvedPrincipals.add(entry.getString(AclEntry.PRINCIPAL_ID));
                }
            }

            // The sender address is the current user's AF_EMAIL field; it is read once and used
            // for every message.
            String myEmail = ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL)).getString(AclField.VALUE);
            // Lists the SCO's principals holding any of the six permissions, with groups expanded
            // so a row can carry both the principal id and the group it came through.
            Rows eventPrincipals = ScoDAL.listPrincipals(ctx, aclId,
                new String[]{AclEntry.PENDING, AclEntry.INVITED, AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST, AclEntry.DENIED},
                false, null, DBRows.ResultType.LIST);
            i = eventPrincipals.iterator();
            Set<String> processed = new HashSet<String>();
            while (i.hasNext()) {
                Row principal = i.next();
                String principalId = principal.getString(Principal.ID);
                /*
                 * If we havent processed this principal yet, and this is not the "all logged in"
                 * or "public" principal
                 */
                if (!processed.contains(principal.getString(Principal.ID)) && !principalId.equals(Principal.ID_PUBLIC) && !principalId.equals(Principal.ID_LOGGED_IN)) {
                    // A principal is marked processed before any check, so if it appears again
                    // through another group it is skipped, even if this first row led to no mail.
                    processed.add(principal.getString(Principal.ID));
                    Map<String, String> details = new HashMap<String, String>();
                    String scenario;
                    String body = null;
                    String subject = null;
                    boolean vcal = false;
                    boolean vcalRSVP = true;
                    String vcalStart = null;
                    String vcalEnd = null;
                    // One status row per principal, preset to complete. It is written only after a
                    // mail is sent, and the template id is filled in by the branch chosen below.
                    ActionPrincipalStatus emailStatus = new ActionPrincipalStatus();
                    emailStatus.set(ActionPrincipalStatus.PRINCIPAL_ID, principal.getString(Principal.ID));
                    emailStatus.set(ActionPrincipalStatus.STATUS, Action.STATUS_COMPLETE);
                    // Approval needs the principal or its group in the approved set, a current
                    // permission of pending, invited or denied, and an approved template. Someone
                    // who already has view access gets no approval mail.
                    if (((approvedPrincipals.contains(principal.getString(Principal.ID)) ||
                            approvedPrincipals.contains(principal.getString(GroupMember.GROUP_ID)))
                            && (AclEntry.PENDING.equals(principal.getString(AclEntry.PERMISSION)) ||
                            AclEntry.INVITED.equals(principal.getString(AclEntry.PERMISSION)) ||
                            AclEntry.DENIED.equals(principal.getString(AclEntry.PERMISSION)))) &&
                            approvedTemplate != null) {
                        // An event principal who opted out is skipped before any template field is
                        // read, and no status is written for them.
                        if (Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))
                            && OptOutHelper.isOptedOutFromEvent(ctx, scoInfo.getId(Sco.ID), principal.getId(AclEntry.PRINCIPAL_ID))) {
                            continue;
                        }
                        scenario = "approval";
                        // The template's subject field is required: NoData here is not caught and
                        // ends the request, possibly after earlier principals were already mailed.
                        Row subjectField = ctx.fetch(new AclField(approvedTemplate.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT));
                        subject = subjectField.getString(AclField.VALUE);
                        addCQTemplateDetails(ctx,details,approvedTemplate,scoInfo);
                        body = approvedTemplate.getString(Action.BODY);
                        // vcal is on only when the template's field is "true" in any case. RSVP
                        // defaults to true and changes only when the template carries its own RSVP
                        // field.
                        vcal = "true".equalsIgnoreCase(approvedTemplate.getString(FieldName.AF_AD_EMAIL_VCAL));
                        if(approvedTemplate.contains(FieldName.AF_AD_EMAIL_VCAL_RSVP)) {
                            vcalRSVP = "true".equalsIgnoreCase(approvedTemplate.getString(FieldName.AF_AD_EMAIL_VCAL_RSVP));
                        }
                        // The begin and end ISO fields are copied only when vcal is on; otherwise
                        // both stay null in the details.
                        if (vcal) {
                            vcalStart = approvedTemplate.getString(FieldName.AF_AD_DATE_BEGIN_ISO_8601);
                            vcalEnd = approvedTemplate.getString(FieldName.AF_AD_DATE_END_ISO_8601);
                        }
                        emailStatus.set(ActionPrincipalStatus.ID, approvedTemplate.getId(Action.ID));
                        details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.PERMISSION_APPROVED);
                    } else if ((deniedPrincipals.contains(principal.getString(Principal.ID)) ||
                            deniedPrincipals.contains(principal.getString(GroupMember.GROUP_ID)))
                            && (AclEntry.PENDING.equals(principal.getString(AclEntry.PERMISSION)) ||
                            AclEntry.INVITED.equals(principal.getString(AclEntry.PERMISSION)) ||
                            AclEntry.MINI_HOST.equals(principal.getString(AclEntry.PERMISSION)) ||
                            AclEntry.VIEW.equals(principal.getString(AclEntry.PERMISSION)) ||
                            AclEntry.HOST.equals(principal.getString(AclEntry.PERMISSION)))
                            && deniedTemplate != null) {
                        // Denial applies to principals whose current permission is pending,
                        // invited, mini-host, view or host, that is, those still holding some
                        // access. Opted-out event principals are skipped as with approval.
                        if (Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))
                            && OptOutHelper.isOptedOutFromEvent(ctx, scoInfo.getId(Sco.ID), principal.getId(AclEntry.PRINCIPAL_ID))) {
                            continue;
                        }
                        scenario = "denial";
                        Row subjectField = ctx.fetch(new AclField(deniedTemplate.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT));
                        subject = subjectField.getString(AclField.VALUE);
                        // A rich template on the denial template is optional; when it is present,
                        // the SCO id goes with it. This is the same step that addCQTemplateDetails
                        // does for the approval branch.
                        try {
                            Row richTemplateField = ctx.fetch(new AclField(deniedTemplate.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE));
                            details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, richTemplateField.getString(AclField.VALUE));
                            details.put(FieldName.AF_EMAIL_SCO_ID, scoInfo.getString(Sco.ID));
                        } catch (StatusException.NoData notfound) {

                        }
                        body = deniedTemplate.getString(Action.BODY);
                        emailStatus.set(ActionPrincipalStatus.ID, deniedTemplate.getId(Action.ID));
                        details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.PERMISSION_DENIED);
                    } else {
                        continue;
                    }
                    // The recipient address is read from the principal's own AF_EMAIL field;
                    // NoData here is not caught.
                    Row emailField = ctx.fetch(new AclField(principal.getId(Principal.ID), FieldName.AF_EMAIL));
                    details.put(FieldName.AF_AD_EMAIL_TO, emailField.getString(AclField.VALUE));
                    details.put(FieldName.AF_AD_USER_ID, principal.getString(Principal.ID));
                    details.put(FieldName.AF_AD_USER_EMAIL, myEmail);
                    details.put(FieldName.AF_AD_DOCUMENT_NAME, scoInfo.getString(Sco.NAME));
                    details.put(FieldName.AF_AD_DOCUMENT_URL, scoInfo.getString(Sco.URL));
                    details.put(FieldName.AF_AD_DATE_BEGIN, scoInfo.getString(Sco.DATE_BEGIN));
                    details.put(FieldName.AF_AD_USER_FULL_NAME, principal.getString(Principal.NAME));
                    // The vcal flags are stored as "true" or "false" strings, and for denials both
                    // stay at their defaults of false and true.
                    details.put(FieldName.AF_AD_EMAIL_VCAL, Boolean.toString(vcal));
                    details.put(FieldName.AF_AD_EMAIL_VCAL_RSVP, Boolean.toString(vcalRSVP));
                    details.put(FieldName.AF_AD_DATE_BEGIN_ISO_8601, vcalStart);
                    details.put(FieldName.AF_AD_DATE_END_ISO_8601, vcalEnd);
                    // Events get principal-aware substitution, which adds names, login and
                    // personal links. Other SCOs get only SCO-level markers. Each call receives a
                    // copy of details, so marker values do not leak into the map that is sent.
                    if (scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                         subject = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG),
                                 scoInfo, principal.getId(Principal.ID), subject, new HashMap(details), false);
                         if (body != null) {
                             body = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG),
                                     scoInfo, principal.getId(Principal.ID), body, new HashMap(details), false);
                         }

                    } else {
                        subject = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, subject, new HashMap(details), false);
                        if (body != null) {
                            body = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, body, new HashMap(details), false);
                        }
                    }
                    // The substituted subject is both sent in details and stored on the status
                    // row, so the status records the text that went out.
                    details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
                    emailStatus.set(ActionPrincipalStatus.EMAIL_SUBJECT, subject);

                    Id originalActionId = null;
                    // The email detail comes from the template action of the chosen scenario; a
                    // template row without an action id means no email detail.
                    if ("approval".equals(scenario) && approvedTemplate.contains(Action.ID)) {
                        originalActionId = approvedTemplate.getId(Action.ID);
                    } else if("denial".equals(scenario) && deniedTemplate.contains(Action.ID)) {
                        originalActionId = deniedTemplate.getId(Action.ID);
                    }

                    Row emailDetail = null;
                    if (originalActionId != null) {
                        try {
                            emailDetail = ctx.fetch(new EmailDetail(originalActionId));
                        } catch (StatusException.NoData nodata) {
                            // not a problem
                        }
                    }

                    BatchManager.sendEMail(ctx, body, principal.getId(Principal.ID), details, null, emailDetail);
                    // The status is written as complete right after BatchManager.sendEMail
                    // returns.
                    ctx.update(emailStatus);
                }
            }
        }
    }

    /**
     * Handles "notify-info". It returns one notification's stored settings, either for the given
     * action id or as the SCO's notify info. It adds a split-out relative date and, when one
     * exists, the action's email detail and alias.
     */
    private static class NotifyInfo extends ActionHandler {

        public String getName() {
            return "notify-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Row notifyInfo = null;
            Id targetAclId = null;
            if (req.contains("requires-action-id") && req.getBoolean("requires-action-id")) {
                // With requires-action-id set, a request that only names an ACL is rejected
                // instead of falling back to the SCO-level lookup.
                if (!req.contains(Action.ID)) {
                    throw new StatusException.Invalid.Missing(Action.ID, 4);
                }
            }
            if (req.contains(Action.ID)) {
                // With an action id, the ACL to check comes from the stored action, so the request
                // cannot pair one action with another ACL.
                notifyInfo = ctx.fetch(new Action(req.getId(Action.ID)));
                targetAclId = notifyInfo.getId(Action.ACL_ID);
            } else {
                targetAclId = req.getId(Action.ACL_ID);
            }
            // View permission on the target ACL is enough; this handler only reads.
            ctx.checkPermissions(Context.Perm.VIEW, targetAclId);
            if (notifyInfo == null) {
                Row scoInfo = ctx.fetch(new Sco(targetAclId));
                String scoType = scoInfo.getString(Sco.TYPE);
                // Curricula leave aborted notifications out of the lookup, and every other SCO
                // type includes them.
                boolean includeAborted = true;
                if (scoType.equals(Sco.TYPE_CURRICULUM)) {
                    includeAborted = false;
                }
                notifyInfo = ScoDAL.getNotifyInfo(ctx, targetAclId, null, includeAborted, new Filter(req));
             }
            if(notifyInfo.contains(Action.TEMPLATE_ID) && notifyInfo.getString(Action.TEMPLATE_ID) != null
                    && (notifyInfo.getString(Action.TEMPLATE_ID).equals(Action.EVENT_INVITE)
                    || notifyInfo.getString(Action.TEMPLATE_ID).equals(Action.EVENT_REMINDER)
                    || notifyInfo.getString(Action.TEMPLATE_ID).equals(Action.EVENT_CUSTOM))) {
                // For the three event templates, the context zone is set to the ACL's zone and the
                // action is fetched again, so its dates come back in the event's zone. The zone
                // stays set on ctx for the rest of this request. Without an action id, the row
                // already fetched is kept.
                ctx.setTimezone(AclManager.getTimeZone(ctx, targetAclId));
                if(req.contains(Action.ID)) {
                    notifyInfo = ctx.fetch(new Action(req.getId(Action.ID)));
                }
            }
            Action action = new Action(ctx, notifyInfo);
            action.contains("");
            /* Also add a <relative-date> element for the front end */
            if (action.contains(FieldName.AF_RELATIVE_DATE) && action.getString(FieldName.AF_RELATIVE_DATE) != null) {
                String relativeDate = action.getString(FieldName.AF_RELATIVE_DATE);
                // Expects the three-part form written by NotifyUpdate. Example: "2-hours-before"
                // becomes numeric-value "2", time-unit "hours" and relation "before" on a separate
                // relative-date element.
                String splits[] = relativeDate.split("-");
                Row row = Row.emptyRow();
                row.set("numeric-value", splits[0]);
                row.set("time-unit", splits[1]);
                row.set("relation", splits[2]);
                resp.add("relative-date", row);
            }
            resp.add("notify-info", action);
              try {
                if (action.contains(Action.ID)) {
                    Row emailDetailRow = ctx.fetch(new EmailDetail(action.getId(Action.ID)));
                    // The stored ICS text is replaced in the response by the template default when
                    // it is null or empty, or when reset-to-default is asked. The replacement goes
                    // on the row returned, not into storage.
                    if (emailDetailRow.getString(EmailDetail.ICS_TEXT) == null
                            || emailDetailRow.getString(EmailDetail.ICS_TEXT).equals("")
                            || req.contains("reset-to-default") && req.getBoolean("reset-to-default")) {
                        emailDetailRow.set("ics-text", NotificationManager.getRawIcalTextFromTemplate(notifyInfo.getString(Action.TEMPLATE_ID),
                                ctx.getLanguage()));
                    }

                    resp.add("email-detail", emailDetailRow);

                    // The alias is returned only if the caller may view it. A NoAccess there is
                    // swallowed after email-detail was already added, so the response then has the
                    // detail without its alias info.
                    if (emailDetailRow.contains(EmailDetail.EMAIL_ALIAS_ID)) {
                        Id emailAliasId = emailDetailRow.getId(EmailDetail.EMAIL_ALIAS_ID);
                        ctx.checkPermissions(Context.Perm.VIEW, emailAliasId);
                        resp.add("email-detail-alias-info", ctx.fetch(new EmailAlias(emailAliasId)));
                    }
                }
            } catch (StatusException.NoData e) {
            } catch (StatusException.NoAccess e) {
            }
        }
    }

    /**
     * Handles "notification-list", which lists the notifications of one or more SCOs, checking
     * view permission on each ACL given.
     */
    private static class NotificationList extends ActionHandler {

        public String getName() {
            return "notification-list";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        /**
         * Executes the action handler.
         *
         * @param ctx the current Context
         * @param req the request that generated this action
         * @throws Exception if there is a problem executing the action
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            /*
             * Iterate over every row, checking permissions on each ACL ID.  If we encounter
             * a row without an ACL field, stop processing.  Note that the ACL field itself is
             * required.
             */
            List<Id> aclIds = new ArrayList<Id>();
            // Rows are read until the first one without an ACL id; any rows after it are ignored,
            // even if they carry ACL ids.
            Iterator<Row> iter = req.getRows().iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                if (!row.contains(Action.ACL_ID)) {
                    break;
                }
                // Each ACL is checked before its id is collected, so one forbidden ACL fails the
                // whole list.
                ctx.checkPermissions(Context.Perm.VIEW, row.getId(Action.ACL_ID));
                aclIds.add(row.getId(Action.ACL_ID));
            }
            // At least one leading row must carry an ACL id, or the request fails as missing that
            // field.
            if (aclIds.size() == 0) {
                throw new StatusException.Invalid.Missing(Action.ACL_ID, 4);
            }
            /* Default sort */
            if (!req.contains("sort-email-subject")) {
                // When the request has no sort-email-subject key, an ascending sort entry is added
                // to the request before the Filter is built from it.
                req.set("sort9-email-subject", "asc");
            }
            resp.add("notification-list", "notification", ScoDAL.getNotificationList(ctx, aclIds, new Filter(req)));
        }
    }

    /**
     * Handles "sco-tracking-update", which sends tracking links. For each recipient address, it
     * finds or creates a tracking user, makes a random tracking path, and stores a receipt row
     * that expires after DAYS_ALIVE. It can also prepare a receipt email, and then mails the link
     * from the current user.
     */
    private static class ScoTrackingUpdate extends ActionHandler {

        public String getName() {
            return "sco-tracking-update";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // 3 times 30 gives 90 days, added to the context date to get each receipt's expiry.
            final int DAYS_ALIVE = 3 * 30;  /* 3 months */
            Sco sco = new Sco(req);
            // The check asks for permission to set permissions on the SCO, a stronger right than
            // the modify check most handlers use.
            ctx.checkPermissions(Context.Perm.SET_PERMISSIONS, sco);
            Row scoInfo = ctx.fetch(sco);
            Row accountInfo = ctx.fetch(new Account(scoInfo.getId(Sco.ACCOUNT_ID)));
            String domain = URLHelper.getDefaultProtocol(ctx) + "://" + accountInfo.getString(Account.DOMAIN_NAME);
            String recipients = req.getString(Principal.LOGIN);
            Row sender = new Principal(ctx, ctx.fetch(new Principal(ctx.getUser())));
            String fromEmail = sender.getString(FieldName.AF_EMAIL);

            // Validation splits only on semicolons and checks every entry before any user is
            // created or any mail sent, so one bad address rejects the whole request.
            String emails[] = recipients.split(";");
            if (emails != null && emails.length > 0) {
                for (int i = 0; i < emails.length; i++) {
                    if (!Mail.validateEmail(emails[i])) {
                        throw new StatusException.Invalid.Format(Principal.LOGIN, 0);
                    }
                }
            }
            // Semicolons become commas so that the tokenizer, which splits on commas, sees every
            // address.
            recipients = TextUtil.replace(recipients, ";", ",");
            Iterator<String> iter = TextUtil.tokenize(recipients, ',');
            while (iter.hasNext()) {
                // Each token is used exactly as given, both as the tracking user's login and as
                // the recipient address.
                String email = iter.next();
                /* look up the tracking user, creating it if needed */
                Row user = createTrackingUser(ctx, req, email);
                /* generate a tracking url for the recipient */
                String url = "/t" + SecureHashUtil.getRandomString(6) + "." + SecureHashUtil.getRandomString(6) + "/";
                // The path has the form "/t", six random characters, ".", six random characters
                // and a trailing "/". It is stored on the receipt and, prefixed with the domain,
                // sent as the tracking URL.
                Map<String, String> details = new HashMap<String, String>();
                details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.TRACKING_URL_SEND);
                details.put(FieldName.AF_AD_USER_EMAIL, fromEmail);
                details.put(FieldName.AF_AD_EMAIL_TO, email);
                details.put(FieldName.AF_AD_TRACKING_URL, domain + url);

                // The request's detail rows are read again for each recipient, skipping blank
                // values. They give the same map every time.
                Map<String, String> userDetails = new HashMap<String, String>();
                Iterator<Row> i = req.getRows().iterator();
                while (i.hasNext()) {
                    Row detail = i.next();
                    if (detail.contains(AclField.FIELD_ID)) {
                        String name = detail.getString(AclField.FIELD_ID);
                        String value = detail.getString(AclField.VALUE);
                        if (value != null && value.trim().length() > 0) {
                            userDetails.put(name, value);
                        }
                    }
                }
                // putAll runs after the fixed keys, so a request detail row with the same name can
                // override the template, sender, recipient or tracking URL.
                details.putAll(userDetails);

                ScoReceipt scoReceipt = new ScoReceipt(req);
                scoReceipt.set(ScoReceipt.SCO_ID, req.getId(Sco.ID));
                scoReceipt.set(ScoReceipt.USER_ID, user.getId(Principal.ID));
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime(ctx.getDate());
                // Expiry is the context date plus 90 days, for example a request on the first of a
                // month expires three months of 30 days later.
                gc.add(Calendar.DATE, DAYS_ALIVE);
                scoReceipt.set(ScoReceipt.DATE_EXPIRED, gc.getTime());

                scoReceipt.set(ScoReceipt.URL_PATH, url);

                /* prepare the receipt email */
                if (req.contains("gen-receipt")) {
                    // A receipt email is prepared whenever gen-receipt is present, whatever its
                    // value. It carries the same URL and user details with the receipt template,
                    // and it is linked from the receipt row.
                    Map<String, String> receiptDetails = new HashMap<String, String>();
                    receiptDetails.put(FieldName.AF_AD_TRACKING_URL, domain + url);
                    receiptDetails.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.TRACKING_URL_RECEIPT);
                    receiptDetails.put(FieldName.AF_AD_USER_EMAIL, fromEmail);
                    receiptDetails.put(FieldName.AF_AD_EMAIL_TO, email);
                    receiptDetails.putAll(userDetails);
                    Action receipt = BatchManager.prepareEMail(ctx, req.getString(Action.BODY), sender.getId(Principal.ID), receiptDetails);
                    scoReceipt.set(ScoReceipt.ACTION_ID, receipt);
                }

                // The receipt is saved before the tracking mail is handed to BatchManager, so the
                // link exists before it can be clicked.
                ctx.update(scoReceipt);
                BatchManager.sendEMail(ctx, req.getString(Action.BODY), sender.getId(Principal.ID), details, null, null);
            }
        }
    }

    /**
     * Finds the tracking user whose login is the given address, or creates one. Creation makes an
     * ACL whose id becomes the principal id, then the external-user principal, a user row, and
     * preferences copied from the account. It returns the fetched principal.
     */
    private static Row createTrackingUser(Context ctx, ActionRequest req, String email) throws Exception {
        Principal principal = new Principal();
        principal.set(Principal.LOGIN, email);
        try {
            /* lookup by user */
            return ScoDAL.getTrackingUser(ctx, principal);
        } catch (StatusException.NoData e) {
            /* no tracking user yet, so create one */
            System.out.println("create new tracking user...");
            // Writes a fixed account id into the request; it then parents the new ACL, sets the
            // principal's account and supplies the preferences to copy. The request keeps this
            // value afterwards.
            req.set(Principal.ACCOUNT_ID, -11L);
            Acl acl = new Acl();
            acl.set(Acl.PARENT_ID, req.getId(Principal.ACCOUNT_ID));
            ctx.update(acl);

            // The ACL must be saved first so it has an id; the principal, user and preferences
            // rows all reuse that id.
            principal.set(Principal.ID, acl.getId(Acl.ID));
            principal.set(Principal.NAME, email);
            principal.set(Principal.HAS_CHILDREN, false);
            principal.set(Principal.TYPE, Principal.TYPE_EXTERNAL_USER);
            principal.set(Principal.ACCOUNT_ID, req.getId(Principal.ACCOUNT_ID));
            ctx.update(principal);

            User user = new User();
            user.set(User.ID, principal.getId(Principal.ID));
            ctx.update(user);

            /* populate user preferences */
            Preferences preferences = new Preferences(principal.getId(Principal.ID));
            Row accountPreferences = ctx.fetch(new Preferences(req.getId(Principal.ACCOUNT_ID)));
            // Time zone and language are copied from the account's preferences, so the new user
            // reads mail in the account's defaults.
            preferences.set(Preferences.TIME_ZONE_ID, accountPreferences.getId(Preferences.TIME_ZONE_ID));
            preferences.set(Preferences.LANG, accountPreferences.getId(Preferences.LANG));
            ctx.update(preferences);
            return ctx.fetch(principal);
        }
    }

    /**
     * Only used when actually sending email notifications.
     */
    public static Date notificationCallback(Context ctx, BatchAction action, String lang, List pendingActionUpdates, String calTimeStamp, Map<String, String> returnMap, boolean isCQThread) throws Exception {
        // Runs when a queued notification is due. It puts the outcome under "result" in returnMap
        // and returns the next date to run or null. Events are mailed one by one with personalized
        // text. Content, curriculum, link and virtual-classroom actions are mailed as one batch
        // and may schedule a follow-up action. Meetings are mailed to holders of the chosen
        // permission, and other types do nothing.
        Sco sco = null;
        String templateId = action.m_details.get(FieldName.AF_AD_EMAIL_TEMPLATE);
        /* First make sure that this came from a valid template,
         * Event custom emails might have been deleted already */
        try {
            // A deleted SCO completes the action at once, except for the event-update template,
            // which reads the SCO through ScoDAL.getScoInfo so update mail can still go out.
            sco = new Sco(ctx, ctx.fetch(new Sco(action.m_action.getId(Action.ACL_ID))));
        } catch (StatusException.NoData nodata) {
            if (!Action.EVENT_UPDATE.equals(templateId)) {
                /* Content is most likely deleted, complete the action immediately */
                returnMap.put("result", "complete");
                return null;
            } else {
                sco = new Sco(ctx, ScoDAL.getScoInfo(ctx, action.m_action.getId(Action.ACL_ID)));
            }
        }
        /*
         * If this is an event, we need to make sure that it's published
         */

        if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))
                && action.m_details.get(FieldName.AF_IS_PREVIEW) == null) {
            // Non-preview event mail needs the published state, that is, a public register entry.
            // Without it the action is marked blocked and completed, and only the event-update
            // template carries on.
            AclEntry entry = new AclEntry();
            entry.set(AclEntry.ID, sco);
            entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
            entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);
            try {
                ctx.fetch(entry);
            } catch (StatusException.NoData nodata) {
                /* event update mails are still processed for unpublished events */
                if (!templateId.equalsIgnoreCase(Action.EVENT_UPDATE)) {
                    /* Set status to blocked, and send feedback to the front end */
                    action.m_action.set(Action.STATUS, Action.STATUS_BLOCKED);
                    returnMap.put("result", "complete");
                    return null;
                }
            }

            /*
             * Use the language on the event, rather than the language specified by the batch
             * processor.
             */
            lang = sco.getString(Sco.LANG);
        }
        Row account = ctx.fetch(new Account(sco.getId(Sco.ACCOUNT_ID)));
        // An account counts as e-commerce when its payment type is present and equals 1. Trial
        // status is decided by AccountUtils from the account status text.
        boolean isEcommerceAccount = !account.isNull(Account.PAYMENT_TYPE) && (account.getLong(Account.PAYMENT_TYPE) == 1);
        boolean isTrialAccount = AccountUtils.isTrialAccount(account.getString(Account.STATUS));
        int botsAccountLimit = ConfigProperty.maxBotsEmailRecipientCount;
        double licenseMultiplier = ConfigProperty.botsEmailRecipientMultiplier;
        int trialsAccountLimit = ConfigProperty.maxTrialsEmailRecipientCount;
        int generalAccountLimit = ConfigProperty.maxGeneralEmailRecipientCount;
        /* first try to get capacity (if any) from account-specific field */
        int accountLimit = 0;
        // An account-specific AF_BULK_EMAIL_LIMIT field wins over every configured limit. A
        // missing field is logged, and its absence leaves accountLimit at 0 for the fallback
        // below.
        Row accountEmailLimitField = null;
        try {
            accountEmailLimitField = ctx.fetch(new AclField(account.getId(Account.ID), FieldName.AF_BULK_EMAIL_LIMIT));
            accountLimit = Integer.parseInt(accountEmailLimitField.getString(AclField.VALUE));
            logger.info("Account-specific limit found: " + accountLimit);
        } catch (StatusException.NoData nodata) {
            /* no capacity defined for this account */
            logger.info("No account-specific limit found for " + account.getString(Account.ID));
        }
        // With no account-specific limit, trial accounts take the trial maximum and e-commerce
        // accounts then take the license-based limit. The general maximum applies only to accounts
        // that are neither. A configured maximum of 0 or less disables that rule. A final
        // accountLimit of 0 means no limit is enforced.
        if(accountLimit == 0) {
            if (isTrialAccount && ConfigProperty.maxTrialsEmailRecipientCount > 0) {
                accountLimit = trialsAccountLimit;
            }
            /*
             * Handle eCommerce accounts
             */
            if (isEcommerceAccount && ConfigProperty.maxBotsEmailRecipientCount > 0) {
                try {
                    /*
                     * Query for any capacity provisioned via webinar licenses
                     */
                    boolean webinar1000 = QuotaManager.isWebinarLicenseEnabled(ctx, account.getId(Account.ID), Principal.TYPE_NAMED_WEBINAR_ADMINS_1000);
                    boolean webinar500 = QuotaManager.isWebinarLicenseEnabled(ctx, account.getId(Account.ID), Principal.TYPE_NAMED_WEBINAR_ADMINS_500);
                    boolean webinar100 = QuotaManager.isWebinarLicenseEnabled(ctx, account.getId(Account.ID), Principal.TYPE_NAMED_WEBINAR_ADMINS_100);
                    boolean webinar25 = QuotaManager.isWebinarLicenseEnabled(ctx, account.getId(Account.ID), Principal.TYPE_NAMED_WEBINAR_ADMINS_25);
                    // The largest enabled webinar license wins. Example: with the 1000 and 25
                    // licenses both enabled, licenseLimit is 1000; with none enabled it is 0.
                    long licenseLimit = (webinar1000) ? 1000 : ((webinar500) ? 500 : ((webinar100) ? 100 : ((webinar25) ? 25 : 0)));
                    logger.info("Webinar license limit=" + licenseLimit);
                    boolean isVCEnabled = QuotaManager.isNamedVCManagerEnabled(ctx, account.getId(Account.ID));
                    /*
                     * Handle a case where vc account in enabled
                     */
                    if (isVCEnabled && (ScoManager.isTraining(ctx, sco)
                                || ScoDAL.isSourceIconEligibleForTraining(ctx, sco, sco.getString(Sco.ICON), sco.getString(Sco.TYPE)))) {
                        // A named VC license raises the limit only for training content or a SCO
                        // whose icon qualifies for training, and only when its capacity is larger
                        // than the webinar limit.
                        long vcLicenseLimit = QuotaManager.getNamedVCCapacity(ctx, account.getId(Account.ID));
                        if (vcLicenseLimit > licenseLimit) {
                            licenseLimit = vcLicenseLimit;
                            logger.info("Overriding webinar license limit with VC license limit=" + licenseLimit);
                        }
                    }
                    if (licenseLimit > 0) {
                        // The limit is the license size times the configured multiplier, truncated
                        // to int. Example: 100 seats times 1.5 gives 150. With no license,
                        // botsAccountLimit keeps the configured maximum.
                        botsAccountLimit = (int) (licenseLimit * licenseMultiplier);
                        logger.info("eCommerce account license limit including multiplier=" + botsAccountLimit);
                    }
                    // An e-commerce account gets botsAccountLimit even without a license. NoData
                    // from the quota lookups leaves accountLimit unchanged, which means the trial
                    // limit or 0.
                    accountLimit = botsAccountLimit;
                } catch (StatusException.NoData nodata) {
                    /*
                     * No capacity was provisioned
                     */
                }
            }
            if (!isTrialAccount && !isEcommerceAccount && ConfigProperty.maxGeneralEmailRecipientCount > 0) {
                accountLimit = generalAccountLimit;
            }
        }
        Principal userId = new Principal();
        // The sender principal is built from AF_AD_USER_ID. It is used as the sender of the batch
        // sends below and to read the sender's language in the meeting branch.
        userId.set(Principal.ID, action.m_details.get(FieldName.AF_AD_USER_ID));
        if (Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE))
         || Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE))
         || Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE))
         || Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))
         || (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE)) && Sco.ICON_VIRTUAL_CLASSROOM.equals(sco.getString(Sco.ICON)))) {
            // An expired account completes this run without mail but still returns the next
            // scheduled date, so a recurring action keeps its schedule.
            if (account.getDate(Account.DATE_EXPIRED).before(ctx.getDate())) {
                returnMap.put("result", "complete");
                return getNextActionDate(ctx, sco, action.m_action);
            }

            /*
             * Skip notifications for content that has already ended, except for event update,
             * post-event and custom emails and for virtual classrooms.
             */
            Date endDate = sco.getDate(Sco.DATE_END);
            // Content whose end date has passed completes without mail and without a next date.
            // The event update, absentee follow-up, thank-you and custom templates are exempt, and
            // so are virtual classrooms.
            if((!templateId.equals(Action.EVENT_UPDATE)
                && !templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP)
                && !templateId.equals(Action.EVENT_THANK_YOU)
                && !templateId.equals(Action.EVENT_CUSTOM))
             && (!Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE)) || !Sco.ICON_VIRTUAL_CLASSROOM.equals(sco.getString(Sco.ICON)))
             && endDate != null && endDate.before(ctx.getDate())) {
                returnMap.put("result", "complete");
                return null;
            }

            String defaultTemplate = (String) LocalizedMessages.getMessage(lang, "default-email-template");
            String szParticipantEntryOld = (String) LocalizedMessages.getMessage(lang, "meeting-participant-entry-old");
            // The localized default template has its {AttendeeEntry} marker replaced with the
            // older participant-entry text before any per-recipient formatting.
            defaultTemplate = defaultTemplate.replaceAll("\\{AttendeeEntry\\}", szParticipantEntryOld);

            if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {
                // Events switch to an event template, the rich variant when the details name a
                // rich template, replacing the default just prepared.
                if (action.m_details.get(FieldName.AF_CQ_EMAIL_TEMPLATE) != null){
                    defaultTemplate = (String) LocalizedMessages.getMessage(lang, "event-rich-email-template");
                } else {
                    defaultTemplate = (String) LocalizedMessages.getMessage(lang, "event-email-template");
                }
                Rows recipients;
                // A preview sends to one recipient: the principal in AF_AD_USER_ID, at the address
                // in AF_AD_USER_EMAIL. The login is fetched so the per-recipient login and URLs
                // can be filled in.
                if (action.m_details.get(FieldName.AF_IS_PREVIEW) != null) {
                    List<Row> rowList = new ArrayList<Row>();
                    Row row = Row.emptyRow();
                    Principal principal = new Principal();
                    principal.set(Principal.ID, action.m_details.get(FieldName.AF_AD_USER_ID));
                    Row principalInfo = ctx.fetch(principal);
                    row.set(Principal.LOGIN, principalInfo.getString(Principal.LOGIN));
                    row.set(Principal.ID, action.m_details.get(FieldName.AF_AD_USER_ID));
                    row.set(FieldName.AF_EMAIL, action.m_details.get(FieldName.AF_AD_USER_EMAIL));
                    rowList.add(row);
                    // The custom template sends to the recipient group stored in
                    // AF_RECIPIENT_GROUP, which EventNotificationUpdate sets to the invited group
                    // by default.
                    recipients = Rows.getRows(rowList);
                } else if(Action.EVENT_CUSTOM.equals(templateId)) {
                    /*
                     * STEP 1: Decide Requested Group of Users
                     */
                    ScoManager.ScoPrincipalGroup reqGroupEnum = ScoManager.ScoPrincipalGroup.valueOfCustom(
                            action.m_details.get(FieldName.AF_RECIPIENT_GROUP)
                    );
                    /*
                     * STEP 2: Get List of Users
                     */
                    recipients = ScoManager.getPrincipalbyScoGroup(ctx, sco.getId(Sco.ID),
                            reqGroupEnum, null, DBRows.ResultType.LIST);
                } else if(Action.EVENT_ABSENTEE_FOLLOW_UP.equals(templateId)) {
                    // The absentee follow-up, event update and thank-you templates each go to a
                    // fixed principal group of the event. All other templates use
                    // getNotificationRecipients.
                    recipients = ScoManager.getPrincipalbyScoGroup(
                            ctx,
                            sco.getId(Sco.ID),
                            ScoManager.ScoPrincipalGroup.ABSENTEE,
                            null, DBRows.ResultType.LIST);
                  } else if(Action.EVENT_UPDATE.equals(templateId)) {
                    recipients = ScoManager.getPrincipalbyScoGroup(
                            ctx,
                            sco.getId(Sco.ID),
                            ScoManager.ScoPrincipalGroup.REGISTERED,
                            null, DBRows.ResultType.LIST);
                } else if(Action.EVENT_THANK_YOU.equals(templateId)) {
                    recipients = ScoManager.getPrincipalbyScoGroup(
                            ctx,
                            sco.getId(Sco.ID),
                            ScoManager.ScoPrincipalGroup.ATTENDEE,
                            null, DBRows.ResultType.LIST);
                } else {
                    recipients = getNotificationRecipients(ctx, sco, action);
                }
                /* Make sure we don't exceed the account limit for this account */
                if (accountLimit > 0 && recipients.rowCount() > accountLimit) {
                    // The recipient count is checked against the limit before any mail is sent.
                    // Exceeding it aborts the action and marks it never to be retried. Example:
                    // 151 recipients against a limit of 150 sends nothing.
                    logger.error("Invalid attempt to send " + recipients.rowCount() + " emails, limit = " + accountLimit);
                    returnMap.put("result", Action.STATUS_ABORTED);
                    returnMap.put("never-retry", "true"); /* Never retry this action */
                    return null;
                }

                /* Send email notification */
                String encoding = (String) LocalizedMessages.getMessage(lang, "email-encoding", false);
                boolean setSenderAddressSystemAdmin = false;
                boolean setFromAddressSystemAdmin = false;
                Id accountId = account.getId(Account.ID);
                // A disabled FEATURE_EMAIL_FROM_NOT_SYSTEM_ADMIN means the From address of each
                // message is rewritten to the system email by Mail.setFromSystemEmail.
                if(FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_EMAIL_FROM_NOT_SYSTEM_ADMIN)) {
                    setFromAddressSystemAdmin = true;
                }
                // A disabled FEATURE_EMAIL_SENDER_NOT_SYSTEM_ADMIN sets the sender to the system
                // email, but only if that address is valid. A sender-email already in the details
                // is kept; only a missing one is filled.
                if(FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_EMAIL_SENDER_NOT_SYSTEM_ADMIN)) {
                    if(Mail.validateEmail(ConfigProperty.systemEmail)) {
                        setSenderAddressSystemAdmin = true;
                        action.m_details.put("use-sender-email", "true");
                        if(action.m_details.get("sender-email") == null) {
                            action.m_details.put("sender-email", ConfigProperty.systemEmail);
                        }
                    }
                    else {
                        action.m_details.put("use-sender-email", "false");
                        logger.info("system email is not configured properly.");
                    }
                }
                else {
                    action.m_details.put("use-sender-email", "false");
                }
                // The action id keys every per-principal status row written in the loop below.
                Id actionId = action.m_action.getId(Action.ID);
                String richTemplateId = action.m_details.get(FieldName.AF_CQ_EMAIL_TEMPLATE);
                boolean isCQTemplate = false;
                // For Rich Template.
                String downloadedTemplateFolder = null;
                String templatePath = null;
                String body = action.m_action.getString(Action.BODY);
                String subject = action.m_details.get(FieldName.AF_AD_EMAIL_SUBJECT);
                // A rich template replaces the stored body with the fetched template body, and its
                // path is kept for Mail.sendRichHtmlEmail. It is fetched once for all recipients.
                if(richTemplateId != null && !richTemplateId.isEmpty()){

                    // Fetch the rich template body and its path.
                    Map<String, String> resultMap = CQManager.fetchRichTemplate(ctx, richTemplateId, sco.getString(Sco.ID), ""+accountId.getDatabaseId());
                    templatePath = resultMap.get("template-path");
                    body = resultMap.get("body");
                    isCQTemplate = true;
                }

                /*
                 * Send the mail
                 */
                Iterator<Row> iter = recipients.iterator();
                // Each recipient is handled in turn: skip rows without an address or whose
                // principal was deleted, personalize the text, build the mail, then either record
                // an opt-out or send it and record the outcome.
                while (iter.hasNext()) {
                    /*
                     * Report job progress while sending
                     */
                    Scheduler.updateJobProgress();
                    // Progress is reported and the action re-marked in progress before each
                    // recipient, which keeps a long send visible to the scheduler.
                    BatchManager.setActionInProgressStatus(ctx, action);
                    // Each recipient starts from a fresh copy of the action details, so values
                    // added for one recipient never reach the next.
                    Map<String, String> recipientActionDetails = new HashMap<String, String>(action.m_details);
                    Row recipient = iter.next();

                    /* make sure they have an email */
                    if (recipient.getString(FieldName.AF_EMAIL) == null || recipient.getString(FieldName.AF_EMAIL).isEmpty()) {
                        // Recipients without an address are skipped silently, with no status row
                        // written.
                        continue;
                    }

                    /* Make sure the principal still exists */
                    try {
                        // A principal deleted since the list was built is logged and skipped, with
                        // no status row written.
                        ctx.fetch(new Principal(recipient.getId(Principal.ID)));
                    } catch (StatusException.NoData deleted) {
                        logger.info("Skipping mail for principal " + recipient.getId(Principal.ID) + ", principal has been deleted.");
                        continue;
                    }

                    /* Get the unique subject */
                    String recipientSubject = (subject == null) ? "" : replaceMarkersWithScoInfo(ctx, lang, sco, recipient.getId(Principal.ID), subject, new HashMap(recipientActionDetails), false);
                    // The personalized subject is stored in the recipient's details before the
                    // body is substituted, so the body's substitution can use it.
                    recipientActionDetails.put(FieldName.AF_AD_EMAIL_SUBJECT, recipientSubject);

                    // Rich-template bodies keep markers that are not known and are substituted in
                    // HTML mode. Plain bodies drop unknown markers and are substituted as text.
                    String recipientbody = (body == null) ? "" : replaceMarkersWithScoInfo(ctx, lang, sco, recipient.getId(Principal.ID), body, new HashMap(recipientActionDetails), isCQTemplate, isCQTemplate);

                    // Put the body For rich template.
                    recipientActionDetails.put("email-body", recipientbody);
                    // getIcalText turns line breaks into the two characters backslash and n. The
                    // HTML copy turns each of those back into "<br />", so "Line1\nLine2" becomes
                    // "Line1<br />Line2".
                    String iCalText = getIcalText(recipientActionDetails, recipient.getId(Principal.ID), lang, sco, ctx, action.m_action.getId(Action.ID));

                    /* Event invitation text */
                    recipientActionDetails.put("ical-text", iCalText);
                    recipientActionDetails.put("ical-text-html", iCalText.replaceAll("\\\\n", "<br />"));

                    /* event login link */
                    Row accountInfo = ctx.fetch(new Account(sco.getId(Sco.ACCOUNT_ID)));
                    // The scheme comes from the SSL setting of the context's account, while the
                    // domain comes from the SCO's account fetched just above.
                    String prefix = FeatureManager.sslOnly(ctx.getAccount()) ? "https://" : "http://";
                    // This plain login URL lives in the recipient's details. The personalized one
                    // built by replaceMarkersWithScoInfo went into a copied map and does not reach
                    // here.
                    recipientActionDetails.put("event-login-url", prefix + accountInfo.getString(Account.DOMAIN_NAME) + sco.getString(Sco.URL) + "event/login.html");

                    /* Add the event invitee's email as the to address */
                    recipientActionDetails.put(FieldName.AF_AD_EMAIL_TO, recipient.getString(FieldName.AF_EMAIL));

                    /* Meeting time stamp for Calendar part for email notification */
                    recipientActionDetails.put("cal-timestamp", calTimeStamp);
                    /* Attendee's login */
                    recipientActionDetails.put("login", recipient.getString(Principal.LOGIN));
                    // Adds the system, alias-name and alias-email entries used by the mail
                    // template.
                    addEmailAliasRelatedDetails(ctx, sco, recipientActionDetails, action.m_action.getId(Action.ID));

                    // The event template is filled from the recipient's details and trimmed. The
                    // last argument makes it keep markers that are not known when a rich template
                    // is used.
                    String emailBody = TemplateUtil.formatDetails(defaultTemplate, recipientActionDetails, true, isCQTemplate).trim();
                    if (setFromAddressSystemAdmin) {
                        emailBody = Mail.setFromSystemEmail(emailBody);
                    }
                    /*
                     * Send BCC for enterprise accounts, or for events with BCC emails
                     */
                    boolean sendBcc = AccountManager.isEnterprise();
                    // BCC is used for enterprise servers and for event mail whose details carry a
                    // non-empty AF_BCC_EMAILS list.
                    if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))
                         && recipientActionDetails.get(FieldName.AF_BCC_EMAILS) != null
                         && !recipientActionDetails.get(FieldName.AF_BCC_EMAILS).isEmpty()) {
                        sendBcc = true;
                    }

                    /* Skip recipients who opted out of the event */
                    if (OptOutHelper.isOptedOutFromEvent(ctx, sco.getId(Sco.ID), recipient.getId(Principal.ID))) {
                        /* opt out from event invitation */
                        ActionPrincipalStatus status = new ActionPrincipalStatus(actionId, recipient.getId(Principal.ID), Action.STATUS_OPT_OUT, recipientSubject);
                        // An opted-out recipient gets an OPT_OUT status row with the subject that
                        // would have been sent, and this run's result becomes complete.
                        ctx.update(status);
                        returnMap.put("result", Action.STATUS_COMPLETE);
                    } else {
                        boolean success = false;
                        try {
                            // Rich templates go through Mail.sendRichHtmlEmail with the SMTP
                            // settings and template path; everything else goes through
                            // Mail.sendMail with the localized encoding.
                            if (richTemplateId != null && !richTemplateId.isEmpty()) {
                                success = Mail.sendRichHtmlEmail(emailBody, ConfigProperty.smtpHosts, ConfigProperty.smtpUsername, ConfigProperty.smtpPassword, setFromAddressSystemAdmin, sendBcc, templatePath, sco.getId(Sco.ID), ctx, isCQThread);
                            } else {
                                success = Mail.sendMail(emailBody, encoding, setSenderAddressSystemAdmin, sendBcc, null);
                            }

                        } catch (ConnectException exCE) {
                            // Connection failures set ignore-retry-count, both ConnectException
                            // and a MessagingException whose message starts with "Could not
                            // connect", so the retry count is not charged.
                            returnMap.put("ignore-retry-count", "true");
                            success = false;
                        } catch (MessagingException exME) {
                            success = false;
                            if (exME.getMessage() != null && exME.getMessage().startsWith("Could not connect")) {
                                returnMap.put("ignore-retry-count", "true");
                            }
                        } catch (Throwable t) {
                            // Any other Throwable counts as a failed send and is not logged here.
                            success = false;
                        }
                        String newStatus = Action.STATUS_COMPLETE;
                        if (!success) {
                            // A failure becomes RETRY when cqEmailerRetryOnException is set and
                            // ERROR otherwise. Success is COMPLETE.
                            newStatus = (!ConfigProperty.cqEmailerRetryOnException) ? Action.STATUS_ERROR : Action.STATUS_RETRY;
                        }
                        ActionPrincipalStatus status = new ActionPrincipalStatus(actionId, recipient.getId(Principal.ID), newStatus, recipientSubject);
                        ctx.update(status);
                        // returnMap's result is overwritten for each recipient, so after the loop
                        // it holds the outcome of the last recipient processed. With no
                        // recipients, no result is set.
                        returnMap.put("result", newStatus);
                    }
                }
            } else {
                // Content, curricula, links and virtual classrooms are mailed as one batch with
                // SCO-level substitution only; no markers are tied to a recipient.
                String subject = action.m_details.get(FieldName.AF_AD_EMAIL_SUBJECT);

                /* first replace any variables like {user-email} */
                subject = (subject == null) ? "" : replaceMarkersWithScoInfo(ctx, lang, sco, subject, new HashMap(action.m_details), false);
                // The stored subject is a second pass over the first pass's output, this time with
                // an empty details map, so only SCO-derived values are available to it.
                action.m_details.put(FieldName.AF_AD_EMAIL_SUBJECT, replaceMarkersWithScoInfo(ctx, lang, sco, subject, null, false));
                String body = action.m_action.getString(Action.BODY);
                body = (body == null) ? "" : replaceMarkersWithScoInfo(ctx, lang, sco, body, new HashMap(action.m_details), false);

                /* get the unique list of recipients */
                Collection<String> recipientEmails = getNotificationRecipientEmails(ctx, sco, action);

                /* Make sure we don't exceed the account limit for this account */
                if (accountLimit > 0 && recipientEmails.size() > accountLimit) {
                    // The limit applies to the unique address set after explicit and listed
                    // recipients are merged.
                    logger.error("Invalid attempt to send " + recipientEmails.size() + " emails, limit = " + accountLimit);
                    returnMap.put("result", Action.STATUS_ABORTED);
                    returnMap.put("never-retry", "true"); /* Never retry this action */
                    return null;
                }

                /* Send email notification */
                BatchManager.sendEMail(ctx, body, recipientEmails, userId, action.m_details, pendingActionUpdates, null);

                /* need to schedule the next occurrence */
                String szSchedule = action.m_action.getString(Action.SCHEDULE);
                // For a recurring schedule, the next occurrence is computed from now toward the
                // SCO's start, and a new action is queued for it.
                if (szSchedule != null && szSchedule.length() > 0) {
                    Date nextScheduledDate = ctx.getDate();
                    Date startTime = sco.getDate(Sco.DATE_BEGIN);
                    /* getNextScheduleDate checks against startTime, so we must pass a time that the content
                     * is starting at for it to check if it is before the event
                     */
                    nextScheduledDate = Scheduler.getNextScheduledDate(nextScheduledDate, startTime, szSchedule);
                    // The follow-up action is created only when the next date falls before the SCO
                    // begins. Example: daily reminders before a course starting in three days stop
                    // once the next date would reach the start.
                    if (nextScheduledDate != null && nextScheduledDate.compareTo(startTime) < 0) {
                        /* create a new action */
                        Action newAction = new Action();
                        // The new action copies type, zone, ACL, template, schedule and body from
                        // the current one and starts as new at the computed date. It shares the
                        // current action's details map.
                        newAction.set(Action.TYPE, action.m_action.getLong(Action.TYPE));
                        if (action.m_action.contains(Action.ZONE_ID))
                            newAction.set(Action.ZONE_ID, action.m_action.getLong(Action.ZONE_ID));
                        newAction.set(Action.STATUS, Action.STATUS_NEW);
                        newAction.set(Action.ACL_ID, action.m_action.getId(Action.ACL_ID));
                        if (action.m_action.contains(Action.TEMPLATE_ID))
                            newAction.set(Action.TEMPLATE_ID, action.m_action.getId(Action.TEMPLATE_ID));
                        newAction.set(Action.SCHEDULE, szSchedule);
                        newAction.set(Action.DATE_SCHEDULED, nextScheduledDate);
                        newAction.set(Action.BODY, action.m_action.getString(Action.BODY));
                        BatchManager.sendNotification(ctx, newAction, nextScheduledDate, action.m_details, null);
                    }
                }
                // The batch path always reports complete, whatever BatchManager does with the
                // individual mails.
                returnMap.put("result", "complete");
            }

        } else {
            // Among the remaining SCO types only meetings send anything; every other type returns
            // null without a result.
            if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                /* Map the recipient type to a meeting permission */
                String recipientType = action.m_details.get(FieldName.AF_AD_RECIPIENT_TYPE);
                // Recipient types map to host, presenter and view permissions. A missing or
                // unrecognised type passes a null permission list, which lists principals with any
                // permission.
                String permission = null;
                if (recipientType != null) {
                    if (recipientType.equals("permission-host")) {
                        permission = AclEntry.HOST;
                    } else if (recipientType.equals("permission-presenter")) {
                        permission = AclEntry.MINI_HOST;
                    } else if (recipientType.equals("permission-view")) {
                        permission = AclEntry.VIEW;
                    }
                }
                String[] permissions = (permission != null) ? new String[]{permission} : null;
                Rows rows = ScoDAL.listPrincipals(ctx, sco, permissions, false, null, DBRows.ResultType.LIST);
                // Addresses are gathered into a set, so a principal who appears under several
                // permissions is mailed once, and rows with a null address are left out.
                Set<String> recipientEmails = new HashSet<String>();
                Iterator<Row> iter = rows.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    if (!row.isNull(FieldName.AF_EMAIL)) {
                        recipientEmails.add(row.getString(FieldName.AF_EMAIL));
                    }
                }

                /* Make sure we don't exceed the account limit for this account */
                if (accountLimit > 0 && recipientEmails.size() > accountLimit) {
                    // The same limit as the other paths applies, with the action aborted and never
                    // retried when it is exceeded.
                    logger.error("Invalid attempt to send " + recipientEmails.size() + " emails, limit = " + accountLimit);
                    returnMap.put("result", Action.STATUS_ABORTED);
                    returnMap.put("never-retry", "true"); /* Never retry this action */
                    return null;
                }

                String body = action.m_action.getString(Action.BODY);
                /* use the sender's language if available */
                String userLang = lang;
                try {
                    // The body uses the sender's preferred language when their preferences exist;
                    // NoData keeps the batch language.
                    Row userPref = ctx.fetch(new Preferences(userId.getId(Principal.ID)));
                    userLang = userPref.getString(Preferences.LANG);
                } catch (StatusException.NoData nodata) {
                    // keep the default language
                }
                body = (body == null) ? "" : replaceMarkersWithScoInfo(ctx, userLang, sco, body, new HashMap(action.m_details), false);
                // Here the SCO id is stored as its database id in text form.
                action.m_details.put(FieldName.AF_EMAIL_SCO_ID, String.valueOf(sco.getId(Sco.ID).getDatabaseId()));

                /* Send email notification */
                BatchManager.sendEMail(ctx, body, recipientEmails, userId, action.m_details, pendingActionUpdates, null);
                returnMap.put("result", "complete");
            }
            // Meeting and other-type actions never reschedule: this branch returns null and does
            // not reach getNextActionDate.
            return null;
        }
        // Content, curricula, links, events and virtual classrooms return the next date from the
        // action's schedule, or null when there is none or it would fall after the SCO's end.
        return getNextActionDate(ctx, sco, action.m_action);
    }

    /**
     * Adds the system email, alias name and alias email to the details map.
     */
    public static void addEmailAliasRelatedDetails(Context ctx, Sco sco, Map<String, String> actionDetails, Id actionId) throws Exception {
        // Fills "system-email", "alias-name" and "alias-email" in the details. The alias comes
        // from the action's email detail when it has non-empty values. A deleted sender switches
        // to the system email with an empty name. The name then falls back to the SCO owner's name
        // and the address to "user-email".
        logger.info("adding email alias related details");
        String emailAliasName = null;
        String emailAliasAddress = null;
        String systemEmailAddress = ConfigProperty.systemEmail;
        try {
            // NoData for the action's email detail is ignored, and both alias values stay null for
            // the fallbacks below.
            Row row = ScoDAL.getEmailDetail(ctx, actionId);
            if (row.contains(EmailAlias.EMAIL) && row.getString(EmailAlias.EMAIL) != null && !row.getString(EmailAlias.EMAIL).isEmpty()) { //values exists for email name
                emailAliasAddress = row.getString(EmailAlias.EMAIL);
            }
            if (row.contains(EmailAlias.NAME) && row.getString(EmailAlias.NAME) != null && !row.getString(EmailAlias.NAME).isEmpty()) { //values exists for name
                emailAliasName = row.getString(EmailAlias.NAME);
            }
        } catch (StatusException.NoData nodata) {
            //do nothing
        }
        String accountAdminEmail = "";
        try {
            Principal fromPrincipal = new Principal();
            // The sender is the principal in "user-id", the key that NotifyUpdate stores. Only
            // NoData is treated as a deleted sender.
            fromPrincipal.set(Principal.ID, actionDetails.get("user-id"));
            ctx.fetch(fromPrincipal);
        } catch (StatusException.NoData exNodata) {
            // sender has been deleted, so use the system email as from email and an empty name.
            emailAliasAddress = systemEmailAddress;
            // A deleted sender forces the system address and an empty name, even if the email
            // detail named an alias.
            emailAliasName = "";
        }
        // fall back to the owner name
        if(emailAliasName == null){
            try {
                // The owner principal is fetched only to confirm it exists; the name itself comes
                // from ScoDAL.getOwnerName. NoData from either leaves an empty name.
                Id ownerId = ACLDAL.getScoOwnerPrincipal(ctx, sco.getId(Sco.ID)).getId(Acl.OWNER_PRINCIPAL_ID);
                Principal principal = new Principal(ownerId);
                ctx.fetch(principal);
                emailAliasName = ScoDAL.getOwnerName(ctx, sco.getId(Sco.ID));
            } catch (StatusException.NoData exNodata) {
                emailAliasName= "";
            }
        }
        if (emailAliasAddress == null) {
            // With no alias address, the sender's own "user-email" is used, which may itself be
            // absent from the map.
            emailAliasAddress = actionDetails.get("user-email");
        }

        if (systemEmailAddress == null) {
            systemEmailAddress = actionDetails.get("user-email");
        }
        // InternetAddress parses the address and getAddress keeps only the address part, dropping
        // any personal name in angle-bracket form. A value it cannot parse throws
        // AddressException.
        actionDetails.put("system-email", new InternetAddress(systemEmailAddress).getAddress());
        actionDetails.put("alias-name", emailAliasName);
        actionDetails.put("alias-email", emailAliasAddress);
    }

    /**
     * Handles "notify-disable", which aborts each selected notification after checking modify
     * permission on the ACL stored with that action.
     */
    private static class NotifyDisable extends ActionHandler {

        public String getName() {
            return "notify-disable";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Iterator<Row> iter = req.getRows().iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // Unselected rows are skipped and their actions keep their current status.
                if (row.getBoolean("is-selected")) {
                    Action action = new Action(row.getId(Action.ID));
                    Row actionInfo = ctx.fetch(action);
                    // Permission is checked on the action's own ACL for each row, so a request may
                    // mix actions of several SCOs.
                    ctx.checkPermissions(Context.Perm.MODIFY, actionInfo.getId(Action.ACL_ID));
                    action.set(Action.STATUS, Action.STATUS_ABORTED);
                    ctx.update(action);
                }
            }
        }
    }

    /**
     * Handles "event-notification-status-update", which switches an event's notifications on or
     * off. It also saves a chosen rich template for each row.
     */
    private static class EventNotificationStatusUpdate extends ActionHandler {

        public String getName() {
            return "event-notification-status-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        /**
         * Executes the action handler.
         *
         * @param ctx the current Context
         * @param req the request that generated this action
         * @throws Exception if there is a problem executing the action
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            // Modify permission on the event is checked once. Every row's action must then belong
            // to this event.
            ctx.checkPermissions(Context.Perm.MODIFY, scoId);
            /*
             * is the event published?
             */
            AclEntry entry = new AclEntry();
            // The event counts as published when a register entry for the public principal exists
            // on it.
            entry.set(AclEntry.ID, scoId);
            entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
            entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);
            boolean isPublished;
            try {
                ctx.fetch(entry);
                isPublished = true;
            } catch (StatusException.NoData nodata) {
                isPublished = false;
            }
            Iterator<Row> iter = req.getRows().iterator();
            while (iter.hasNext()) {
                Row row3 = iter.next();
                // The action id of each row is required; a missing stored action makes the fetch
                // fail and stops the request.
                Action action = new Action(row3.getId(Action.ID));
                Row actionInfo = ctx.fetch(action);
                actionInfo.getString(Action.TEMPLATE_ID);
                // An action of another SCO is refused with NoAccess, so the single permission
                // check above covers every row. Rows before it have already been saved.
                if (actionInfo.getId(Action.ACL_ID).getDatabaseId() != scoId.getDatabaseId()) {
                    throw new StatusException.NoAccess();
                }

                String richEmailTemplate = (row3.contains("cq-email-template")) ? row3.getString("cq-email-template") : null;
                // A non-empty rich template is saved before the status change, and it is saved
                // even for rows being disabled.
                if (richEmailTemplate != null && !richEmailTemplate.isEmpty()) {
                    AclField field = new AclField(actionInfo.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE);
                    field.set(AclField.VALUE, richEmailTemplate);
                    ctx.update(field);
                }

                // Unselected rows become aborted. A selected row that was aborted becomes new if
                // the event is published, or blocked until it is. Other statuses of selected rows
                // stay as they are.
                if (!row3.getBoolean("is-selected")) {
                    action.set(Action.STATUS, Action.STATUS_ABORTED);
                } else if (Action.STATUS_ABORTED.equals(actionInfo.getString(Action.STATUS))) {
                    if (isPublished) {
                        action.set(Action.STATUS, Action.STATUS_NEW);
                    } else {
                        action.set(Action.STATUS, Action.STATUS_BLOCKED);
                    }
                }
                // The update runs for every row, even when the status was not changed.
                ctx.update(action);
            }
        }
    }


    /**
     * Handles "event-notification-update", which keeps an event's standard notifications in line
     * with the event. It recomputes the dates of existing ones and creates any standard ones still
     * missing, with default fields, dates and statuses.
     */
    private static class EventNotificationUpdate extends ActionHandler {

        public String getName() {
            return "event-notification-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        /**
         * Executes the action handler.
         *
         * @param ctx the current Context
         * @param req the request that generated this action
         * @throws Exception if there is a problem executing the action
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, scoId);
            Row scoInfo = ctx.fetch(new Sco(scoId));
            // The event must have a source SCO, whose language picks the default subjects.
            if (scoInfo.isNull(Sco.SOURCE_ID)) {
                throw new StatusException.Invalid.Missing(Sco.SOURCE_ID, 4);
            }
            Sco sourceScoInfo = new Sco(ctx, ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID))));
            String lang = sourceScoInfo.getString(Sco.LANG);
            // The nine standard template types; the custom template is added to them for events
            // whose version is above 1.
            Set<String> eventNotificationTypes = new HashSet<String>(
                Arrays.asList(new String[] {
                    Action.PERMISSION_DENIED, Action.PERMISSION_PENDING, Action.PERMISSION_APPROVED,
                    Action.EVENT_UPDATE, Action.EVENT_ABSENTEE_FOLLOW_UP,
                    Action.EVENT_INVITE, Action.EVENT_THANK_YOU, Action.EVENT_REMINDER,
                    Action.SCO_VIEW
            }));

            /* Only events with a version above 1 get the custom event email notifications */
            Row eventDetail = ctx.fetch(new EventDetail(scoId));
            if (eventDetail.contains(EventDetail.EVENT_VERSION) && eventDetail.getLong(EventDetail.EVENT_VERSION) > 1) {
                eventNotificationTypes.add(Action.EVENT_CUSTOM);
            }


            Rows existingNotifications = ScoDAL.getNotificationList(ctx, scoId, null);
            Iterator<Row> iter = existingNotifications.iterator();
            while (iter.hasNext()) {
                Row notification = iter.next();
                String templateId = notification.getString(Action.TEMPLATE_ID);
                // Each existing template type is removed from the set, so only missing types are
                // created below. Existing ones get their ISO begin and end dates rewritten from
                // the event.
                eventNotificationTypes.remove(templateId);
                //Update the DateBegin and DateEnd for ical use.
                AclField dateBeginISO = new AclField(notification.getId(Action.ID), FieldName.AF_AD_DATE_BEGIN_ISO_8601);
                dateBeginISO.set(AclField.VALUE, scoInfo.getString(Sco.DATE_BEGIN));
                ctx.update(dateBeginISO);


                AclField endBeginISO = new AclField(notification.getId(Action.ID), FieldName.AF_AD_DATE_END_ISO_8601);
                endBeginISO.set(AclField.VALUE, scoInfo.getString(Sco.DATE_END));
                ctx.update(endBeginISO);

                /* update date scheduled */
                Action updatedAction = new Action(notification.getId(Action.ID));
                // The scheduled date is recomputed from the stored relative date when there is
                // one. Otherwise the stored date is kept for event templates, and other types move
                // to the event's modified date.
                updatedAction.set(Action.DATE_SCHEDULED, getNewEventNotificationDate(ctx, scoInfo, templateId, notification));
                ctx.update(updatedAction);
            }

            // The current user's address is read once and used as the sender of every new
            // notification and as the recipient of the view notification.
            String myEmail = ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL)).getString(AclField.VALUE);
            Iterator<String> iter1 = eventNotificationTypes.iterator();
            while (iter1.hasNext()) {
                String templateId = iter1.next();
                //Get the default subject from properties file.
                String subject = (String) LocalizedMessages.getMessage(lang, "template-type-" + templateId + "-subject", false);

                // The custom template is created four times, numbered 1 to 4 through
                // AF_SEQ_NUMBER; every other missing type is created once.
                int repeat = 1;
                if(templateId.equals(Action.EVENT_CUSTOM)){
                    repeat = 4;
                }
                for(int i=0;i<repeat;i++){
                    // Each action gets a new ACL under the event, whose id becomes the action id.
                    Row acl = new Acl();
                    acl.set(Acl.PARENT_ID, scoId);
                    ctx.update(acl);

                    Action action = new Action(acl.getId(Acl.ID));
                    action.set(Action.ACL_ID, scoId);
                    action.set(Action.TYPE, Action.TYPE_NOTIFY);
                    // Every new action uses the configured builder zone.
                    action.set(Action.ZONE_ID, ConfigProperty.builderZone);
                    /* New enrollee emails */
                    if (templateId.equals(Action.PERMISSION_APPROVED) ||
                            templateId.equals(Action.PERMISSION_DENIED) ||
                            templateId.equals(Action.PERMISSION_PENDING) ||
                            templateId.equals(Action.EVENT_UPDATE)) {
                        // Permission approved, denied and pending and event update start complete.
                        // Invite starts new, and every other type starts aborted until someone
                        // enables it.
                        action.set(Action.STATUS, Action.STATUS_COMPLETE);
                    } else if (templateId.equals(Action.EVENT_INVITE)) {
                        action.set(Action.STATUS, Action.STATUS_NEW);
                    } else {
                        action.set(Action.STATUS, Action.STATUS_ABORTED);
                    }
                    action.set(Action.TEMPLATE_ID, templateId);
                    // getDefaultEventNotificationDate gives the starting date; the relative-date
                    // fields below match it.
                    action.set(Action.DATE_SCHEDULED, getDefaultEventNotificationDate(ctx, scoInfo, templateId));
                    ctx.update(action);

                    /* set default rich CQ template */
                    try {
                        AclField richTemplateField = new AclField(action.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE);
                        String templateName = ScoDAL.getDefaultRichEmailTemplateName(templateId);
                        // The default rich template is looked up by the name mapped from the
                        // template type. NoData from either lookup means the action is saved
                        // without one.
                        richTemplateField.set(AclField.VALUE, ScoDAL.getDefaultRichEmailTemplate(templateName, ctx).getString(CQTemplate.TEMPLATE_ID));
                        ctx.update(richTemplateField);
                    } catch (StatusException.NoData noDefaultRichTemplate) {

                    }

                    /* set 'sequence number' of continuous templates */
                    if(templateId.equals(Action.EVENT_CUSTOM)){
                        AclField seqNumberField = new AclField(action.getId(Action.ID), FieldName.AF_SEQ_NUMBER);
                        // Sequence numbers run from 1 to 4, and each custom notification goes to
                        // the invited group by default.
                        seqNumberField.set(AclField.VALUE, Integer.toString(i+1));
                        ctx.update(seqNumberField);
                        AclField recipientGroupField = new AclField(action.getId(Action.ID), FieldName.AF_RECIPIENT_GROUP);
                        recipientGroupField.set(AclField.VALUE, ScoManager.ScoPrincipalGroup.INVITED.toString());
                        ctx.update(recipientGroupField);
                    }

                    /* Post event emails */
                    if (templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP) || templateId.equals(Action.EVENT_THANK_YOU) || templateId.equals(Action.EVENT_REMINDER)) {
                        // Reminders store "24-hours-before" and follow-ups "12-hours-after",
                        // matching the defaults of one day before the start and 12 hours after the
                        // end. A later date recompute then keeps the same offsets.
                        AclField relativeDateField = new AclField(action.getId(Action.ID), FieldName.AF_RELATIVE_DATE);
                        if(templateId.equals(Action.EVENT_REMINDER)){
                            relativeDateField.set(AclField.VALUE, "24-hours-before");
                        } else {
                            relativeDateField.set(AclField.VALUE, "12-hours-after");
                        }
                        ctx.update(relativeDateField);
                    }

                    /* Subject */
                    AclField subjectField = new AclField(action.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT);
                    // Without a localized default subject, the subject is just the {event-name}
                    // marker, which replaceMarkersWithScoInfo fills with the event's name.
                    subjectField.set(AclField.VALUE, (subject == null) ? "{event-name}" : subject);
                    ctx.update(subjectField);

                    /* Template */
                    AclField templateField = new AclField(action.getId(Action.ID), FieldName.AF_AD_EMAIL_TEMPLATE);
                    templateField.set(AclField.VALUE, templateId);
                    ctx.update(templateField);

                    /* Sender */
                    AclField senderName = new AclField(action.getId(Action.ID), FieldName.AF_AD_USER_FULL_NAME);
                    // The sender name is read from the current user's principal once per action
                    // created.
                    senderName.set(AclField.VALUE, ctx.fetch(new Principal(ctx.getUser())).getString(Principal.NAME));
                    ctx.update(senderName);

                    /* Sender's email */
                    AclField senderEmail = new AclField(action.getId(Action.ID), FieldName.AF_AD_USER_EMAIL);
                    senderEmail.set(AclField.VALUE, myEmail);
                    ctx.update(senderEmail);

                    AclField user = new AclField(action.getId(Action.ID), FieldName.AF_AD_USER_ID);
                    // The sender is stored as the database id of the current user.
                    user.set(AclField.VALUE, ctx.getUser().getDatabaseId());
                    ctx.update(user);

                /*
                 * Enabling vcal for Approval, Reminder and Invite
                 */
                    if (templateId.equals(Action.PERMISSION_APPROVED) || templateId.equals(Action.EVENT_REMINDER) || templateId.equals(Action.EVENT_INVITE)) {

                        // Approval, reminder and invite get calendar invitations with RSVP on,
                        // plus ISO begin and end dates copied from the event.
                        AclField vcalField = new AclField(action.getId(Action.ID), FieldName.AF_AD_EMAIL_VCAL);
                        vcalField.set(AclField.VALUE, "true");
                        ctx.update(vcalField);

                        AclField vcalFieldRSVP = new AclField(action.getId(Action.ID), FieldName.AF_AD_EMAIL_VCAL_RSVP);
                        vcalFieldRSVP.set(AclField.VALUE, "true");
                        ctx.update(vcalFieldRSVP);

                        /*Date begin ISO 8601*/
                        AclField dateBeginISO = new AclField(action.getId(Action.ID), FieldName.AF_AD_DATE_BEGIN_ISO_8601);
                        dateBeginISO.set(AclField.VALUE, scoInfo.getString(Sco.DATE_BEGIN));
                        ctx.update(dateBeginISO);


                        /*Date end ISO 8601*/
                        AclField endBeginISO = new AclField(action.getId(Action.ID), FieldName.AF_AD_DATE_END_ISO_8601);
                        endBeginISO.set(AclField.VALUE, scoInfo.getString(Sco.DATE_END));
                        ctx.update(endBeginISO);

                    }

                    /* Event views */
                     if (templateId.equals(Action.SCO_VIEW)) {
                         // The view notification is addressed to the current user, who becomes its
                         // recipient when sendScoViewNotification runs.
                         AclField recipient = new AclField(action.getId(Action.ID), FieldName.AF_AD_EMAIL_TO);
                         recipient.set(AclField.VALUE, myEmail);
                         ctx.update(recipient);
                     }

                    // An empty email detail row is saved for each new action, so later lookups of
                    // its ICS text and alias find a row.
                    if(action.contains(Action.ID)){
                        EmailDetail emailDetail = new EmailDetail(action.getId(Action.ID));
                        ctx.update(emailDetail);
                    }
                }
            }

        }
    }

    /**
     * Gives the first scheduled date of a new event notification. Follow-ups and thank-you mail
     * are 12 hours after the event ends, and reminders one day before it starts. Every other type
     * uses the event's modified date. Example: an event ending at 15:00 gets its follow-up at
     * 03:00 the next day.
     */
    private static Date getDefaultEventNotificationDate(Context ctx, Row scoInfo, String templateId) throws Exception {
        if(templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP) || templateId.equals(Action.EVENT_THANK_YOU)) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(scoInfo.getDate(Sco.DATE_END));
            calendar.add(Calendar.HOUR_OF_DAY, 12);
            return calendar.getTime();
        } else if (templateId.equals(Action.EVENT_REMINDER)) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMC"));
            calendar.setTime(scoInfo.getDate(Sco.DATE_BEGIN));
            // Going back one DAY_OF_YEAR moves the date back by one calendar day, for example an
            // event starting at 10:00 gets its reminder at 10:00 the day before.
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            return calendar.getTime();
        } else {
            return scoInfo.getDate(Sco.DATE_MODIFIED);
        }

    }

    /**
     * Recomputes a notification's date after the event changes. A stored relative date is applied
     * again to the event's current begin or end date; without one, event templates keep their
     * stored date and the rest use the modified date.
     */
    private static Date getNewEventNotificationDate(Context ctx, Row scoInfo, String templateId, Row notification) throws Exception {
        String relativeDate = null;
        if(notification.contains(FieldName.AF_RELATIVE_DATE)) {
            relativeDate = notification.getString(FieldName.AF_RELATIVE_DATE);
        }

        if(relativeDate != null && !relativeDate.isEmpty()) {
            /* split into number, time units, and relation(i.e.-before/after) */
            String splits[] = relativeDate.split("-");
            // The value part must be an integer, or parseInt throws.
            int value = Integer.parseInt(splits[0]);

            int timeUnit = 0; //default time unit
            if("minutes".equalsIgnoreCase(splits[1])) {
                timeUnit = Calendar.MINUTE;
            } else if ("hours".equalsIgnoreCase(splits[1])) {
                timeUnit = Calendar.HOUR_OF_DAY;
            } else if ("days".equalsIgnoreCase(splits[1])) {
                timeUnit = Calendar.DATE;
            } else if ("weeks".equalsIgnoreCase(splits[1])) {
                timeUnit = Calendar.WEEK_OF_YEAR;
            } else if ("months".equalsIgnoreCase(splits[1])) {
                timeUnit = Calendar.MONTH;
            }

            // Here the relation must be exactly "before", case-sensitive, to count back from the
            // start; any other text counts forward from the end.
            int occurance = (splits[2].equals("before"))?-1:1;

            Date scheduledDate = ((splits[2].equals("before"))?
                                 scoInfo.getDate(Sco.DATE_BEGIN):
                                 scoInfo.getDate(Sco.DATE_END));

            Calendar cal = Calendar.getInstance();
            cal.setTime(scheduledDate);
            // Example: "24-hours-before" with a begin time of 10:00 gives 10:00 on the day before;
            // "12-hours-after" with an end time of 15:00 gives 03:00 on the next day.
            cal.add(timeUnit, occurance * value);
            return cal.getTime();
        }

        /* if time has been specifically set, then use that time */
        if(templateId.equals(Action.EVENT_INVITE) || templateId.equals(Action.EVENT_CUSTOM)
                || templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP)
                || templateId.equals(Action.EVENT_THANK_YOU) 
                || templateId.equals(Action.EVENT_REMINDER)
                || templateId.equals(Action.EVENT_UPDATE)) {
            // Without a relative date, the six event templates keep the date already stored on the
            // notification.
            return notification.getDate(Action.DATE_SCHEDULED);
        } else {
            return scoInfo.getDate(Sco.DATE_MODIFIED);
        }
    }
    /**
     * Maps an email type to its localized default calendar text. Only invite, reminder and
     * permission approved have one; every other type returns null.
     */
    private static String getRawIcalTextFromTemplate (String emailType, String lang) {
        if (Action.EVENT_INVITE.equals(emailType)) {
            return (String) LocalizedMessages.getMessage(lang, "template-type-event-invite-body");
        } else if (Action.EVENT_REMINDER.equals(emailType)) {
            return (String) LocalizedMessages.getMessage(lang, "template-type-event-reminder-body");
        } else if (Action.PERMISSION_APPROVED.equals(emailType)) {
            return (String) LocalizedMessages.getMessage(lang, "template-type-permission-approved-body");
        }
        return null;
    }
    /**
     * The action's stored ICS text wins when it is non-empty; otherwise the template default is
     * used. NoData for the email detail propagates to the caller.
     */
    private static String getRawIcalText (String emailType, String lang, Context ctx, Id actionId) throws Exception {
        String icalText = null;
        Row emailDetailRow = ctx.fetch(new EmailDetail(actionId));
        if (emailDetailRow.getString(EmailDetail.ICS_TEXT) != null &&
              !emailDetailRow.getString(EmailDetail.ICS_TEXT).equals("")) {
            icalText = emailDetailRow.getString(EmailDetail.ICS_TEXT);
        } else {
            icalText = getRawIcalTextFromTemplate(emailType, lang);
        }
        return icalText;
    }
    /**
     * Builds the calendar text for one recipient. It picks the stored or default raw text,
     * replaces markers while keeping unknown ones, and then turns each line break into the two
     * characters backslash and n. A null raw text gives an empty string.
     */
    public static String getIcalText (Map<String, String> details, Id principalId, String lang, Row sco, Context ctx, Id actionId) throws Exception {
        String icalText = null;
        if (details.containsKey(FieldName.AF_AD_EMAIL_TEMPLATE)) {
            icalText = getRawIcalText(details.get(FieldName.AF_AD_EMAIL_TEMPLATE), lang, ctx, actionId);
        } else {
            icalText = getRawIcalText("", lang, ctx, actionId);
        }
        // Markers are replaced on a copy of details, and unknown markers are kept. HTML mode
        // follows the static htmlFormatting flag.
        icalText = (icalText == null) ? "" :
                       replaceMarkersWithScoInfo(ctx, lang, sco, principalId, icalText, new HashMap(details), true, htmlFormatting);
        if (icalText != null)
            icalText = icalText.replaceAll("\r\n|\n", "\\\\n");
        return icalText;
    }
    public static String getIcalTextHtml(Map<String, String> details, Id principalId, String lang, Row sco, Context ctx, Id actionId,  boolean htmlFormat) throws Exception
    {
        // The static flag is set only for this call and reset to false afterwards; an exception
        // from getIcalText skips the reset.
        htmlFormatting = htmlFormat;
        String icalText = getIcalText(details, principalId, lang, sco, ctx, actionId);
        htmlFormatting = false;
        return icalText;
    }
    /**
     * Returns the localized name of the preferred time zone. When the zone observes daylight time
     * and either date falls inside it, a localized note with the offset is appended, formatted as
     * hours and minutes with leading zeros.
     */
    public static String getTimeZoneStr(TimeZone timeZone, Date startDate, Date endDate, String prefTimeZoneId, String lang) {
        String timeZoneStr = (String) LocalizedMessages.getMessage(lang, "tz-" + prefTimeZoneId, true);
        if (timeZone.useDaylightTime() && ((startDate != null && timeZone.inDaylightTime(startDate)) || (endDate != null && timeZone.inDaylightTime(endDate)))) {
            // Example: savings of 3600000 ms give 60 minutes, then 1 hour and 0 minutes, formatted
            // "+01:00"; 1800000 ms give "+00:30". abs keeps the digits positive, and a saving that
            // is not positive gets no sign.
            int dstSavingsMins = Math.abs(timeZone.getDSTSavings() / (60 * 1000));
            int dstSavingsHrs = dstSavingsMins / 60;
            dstSavingsMins = dstSavingsMins % 60;
            String dstSavingsStr = (timeZone.getDSTSavings() > 0 ? "+" : "") + (dstSavingsHrs < 10 ? "0" : "") + dstSavingsHrs + ":" + (dstSavingsMins < 10 ? "0" : "") + dstSavingsMins;
            timeZoneStr = timeZoneStr + " " + ((String) XSLTExtensions.getMessage(lang, "dst-in-effect-note", true, dstSavingsStr, "", "", ""));
        }
        return timeZoneStr;
    }
    /**
     * Convenience form with no principal, so no personal markers are filled; unknown markers are
     * not kept.
     */
    public static String replaceMarkersWithScoInfo (Context ctx, String lang, Row scoInfo, String s, Map<String, String> details, boolean htmlFormatting) throws Exception {
        return replaceMarkersWithScoInfo(ctx, lang, scoInfo, (Id)null, s, details, false, htmlFormatting);
    }
    /**
     * Convenience form with a principal; unknown markers are not kept.
     */
    public static String replaceMarkersWithScoInfo (Context ctx, String lang, Row scoInfo, Id principalId, String s, Map<String, String> details, boolean htmlFormatting) throws Exception {
        return replaceMarkersWithScoInfo(ctx, lang, scoInfo, principalId, s, details, false, htmlFormatting);
    }
    /**
     * Puts computed values into details and then formats s with them. Callers pass a copy when
     * their own map must stay unchanged. A null map is replaced with a new one. Event SCOs get
     * event times, links, speaker and telephony entries; a principal adds login, names and
     * personal link parameters.
     */
    public static String replaceMarkersWithScoInfo (Context ctx, String lang, Row scoInfo,
            Id principalId, String s, Map<String, String> details, boolean keepUnknownVariables, boolean htmlFormatting) throws Exception {
        if (details == null) {
            details = new HashMap<String, String>();
        }
        Date endDate = null;
        Date startDate = null;
        boolean isPasswordBypassEvent = false;
        TimeZone timeZone = null;
        Preferences prefs = null;
        Row eventDetail = null;
        String emailCampaignId = null;
        try {
            // The time zone and preferences come from the SCO's ACL; when it has none, NoData
            // switches both to the account.
            timeZone = AclManager.getTimeZone(ctx, scoInfo.getId(Sco.ID));
            prefs = new Preferences(scoInfo.getId(Sco.ID));
        } catch (StatusException.NoData nodata) {
            timeZone = AclManager.getTimeZone(ctx, scoInfo.getId(Sco.ACCOUNT_ID));
            prefs = new Preferences(scoInfo.getId(Sco.ACCOUNT_ID));
        }

        // Event details are optional. Any exception reading them is logged, and eventDetail may
        // stay null, which leaves password bypass off and no campaign id.
        if (scoInfo != null && Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))) {
            try {
                eventDetail = ctx.fetch(new EventDetail(scoInfo.getId(Sco.ID)));
                isPasswordBypassEvent = eventDetail.getBoolean(EventDetail.PASSWORD_BYPASS);
                /* use the campaign id only when tracking is enabled for the event */
                if (ScoDAL.isTrackingEnabled(ctx, scoInfo.getId(Sco.ID))) {
                    // The campaign id is used only when tracking is enabled for the event, so
                    // untracked events get links without campaign-id.
                    emailCampaignId = eventDetail.getString(EventDetail.EMAIL_CAMPAIGN_ID);
                }
            } catch (Exception e) {
                logger.warn("Event Details ", e);
            }
        }
        Row prefsInfo = ctx.fetch(prefs);
        // Without a language from the caller, the preferences' language is used for messages and
        // date formats.
        if (lang == null) {
            lang = prefsInfo.getString(Preferences.LANG);
        }
        /*
         * Replace known markers.
         */
        Locale locale = LocalizationPrefs.getLocale(lang);
        SimpleDateFormat dateFormatter = new SimpleDateFormat((String) LocalizedMessages.getMessage(lang, "java-date-format" ,true), locale);
        SimpleDateFormat dateFormatterWithTime = new SimpleDateFormat((String) LocalizedMessages.getMessage(lang, "java-date-time-format", true), locale);
        SimpleDateFormat dateFormatterWithYearTime = new SimpleDateFormat((String) LocalizedMessages.getMessage(lang, "java-date-year-time-format", true), locale);
        SimpleDateFormat dateFormatterTimeOnly = new SimpleDateFormat((String) LocalizedMessages.getMessage(lang, "java-time-format", true), locale);
        // All four formatters use the SCO's time zone, so every date in the message is local to
        // the SCO, not to the reader.
        dateFormatter.setTimeZone(timeZone);
        dateFormatterWithTime.setTimeZone(timeZone);
        dateFormatterWithYearTime.setTimeZone(timeZone);
        dateFormatterTimeOnly.setTimeZone(timeZone);
        startDate = scoInfo.getDate(Sco.DATE_BEGIN);
        endDate = scoInfo.getDate(Sco.DATE_END);
        // Time zone, start and end date, name and description are set for every SCO type. A
        // missing date or description becomes an empty string.
        String timeZoneStr = getTimeZoneStr(timeZone, startDate, endDate, prefsInfo.getString(Preferences.TIME_ZONE_ID), lang);
        details.put("time-zone", timeZoneStr);
        details.put("end-date", (endDate == null ? "" : dateFormatterWithTime.format(endDate)));
        details.put("start-date", (startDate == null ? "" : dateFormatterWithTime.format(startDate)));
        details.put("name", scoInfo.getString(Sco.NAME));
        String description = scoInfo.getString(Sco.DESCRIPTION);
        if (description == null) {
            description = "";
        }
        details.put("description", description);

        String idpSource = null;
        String login = null;
        boolean isUser = false;

        // With a principal, its login, HTML-escaped first and last names, and social sign-in
        // source are added. isUser is set for every principal type other than guest. Missing name
        // fields or social data are skipped.
        if (principalId != null) {
            Row principalInfo = ctx.fetch(new Principal(principalId));
            login = principalInfo.getString(Principal.LOGIN);
            details.put("login", login);
            AclField firstName = new AclField();
            firstName.set(AclField.FIELD_ID, FieldName.AF_FIRST_NAME);
            firstName.set(AclField.ID, principalId);
            try {

                    Row firstNameRow = ctx.fetch(firstName);
                    String fromTable = StringEscapeUtils.escapeHtml4(firstNameRow.getString(AclField.VALUE));
                    details.put("first-name", fromTable);
            } catch (StatusException.NoData nodata) {
                // do nothing
            }

            AclField lastName = new AclField();
            lastName.set(AclField.FIELD_ID, FieldName.AF_LAST_NAME);
            lastName.set(AclField.ID, principalId);
            try {
                Row lastNameRow = ctx.fetch(lastName);
                details.put("last-name", StringEscapeUtils.escapeHtml4(lastNameRow.getString(AclField.VALUE)));
            } catch (StatusException.NoData nodata) {
                // do nothing
            }

            try {
                Row data = EventDAL.getSocialProfileForEventAndParticipant(ctx, scoInfo.getId(Sco.ID), principalId);
                idpSource = data.getString(SocialTracking.IDP_SOURCE);
            } catch (StatusException.NoData nodata) {

            }

            isUser = ! principalInfo.getString(Principal.TYPE).equals(Principal.TYPE_GUEST);
        }

        /* SCO tag id marker */
        String scoTagMarker = scoInfo.getString(Sco.ICON) + "-id";
        // The SCO tag marker is the SCO icon followed by "-id", so an icon value v gives the
        // marker "v-id". Its value is fetched only when the text mentions the marker.
        if (s != null && s.indexOf(scoTagMarker) != -1) {
            details.put(scoTagMarker, ctx.fetch(new AclField(scoInfo.getId(Sco.ID), FieldName.AF_SCO_TAG)).getString(AclField.VALUE));
        }
        if (Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE))) {
            // Meetings show start date and time, a dash, then only the end time, for example
            // "start date and time - end time".
            String when = dateFormatterWithTime.format(startDate) + " - ";
            when = when + dateFormatterTimeOnly.format(endDate);
            details.put("meeting-time", when);
        }
        if (Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))) {
            Id sourceId = scoInfo.getId(Sco.SOURCE_ID);
            // The event's source SCO decides the time format and whether meeting telephony details
            // are added.
            Row sourceScoInfo = ctx.fetch(new Sco(sourceId));
            if (s != null && s.indexOf("event-time") != -1) {
                /*
                 * For a meeting on a single day, show only the time after the "-"
                 */
                if (Sco.TYPE_MEETING.equals(sourceScoInfo.getString(Sco.TYPE))) {
                    // For a meeting source, an event that ends on the day it starts shows only the
                    // end time after the dash; one that ends on another day shows both full dates.
                    // Other sources always show both full dates.
                    String when = dateFormatterWithYearTime.format(startDate) + " - ";
                    if (DateUtil.isSameDay(startDate, endDate)) {
                        when = when + dateFormatterTimeOnly.format(endDate);
                    } else {
                        when = when + dateFormatterWithYearTime.format(endDate);
                    }
                    details.put("event-time", when);
                } else {
                    String when = dateFormatterWithYearTime.format(startDate) + " - ";
                    when = when + dateFormatterWithYearTime.format(endDate);
                    details.put("event-time", when);
                }
            }
            // Keep the start time separately
            if (s != null && s.indexOf("event-start-time") != -1) {
                // The event start time is computed only when the text mentions it.
                details.put("event-start-time", dateFormatterWithYearTime.format(startDate));
            }
            if (s != null && s.indexOf("event-duration") != -1) {
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(startDate);
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(endDate);
                // Example: 1530 minutes gives d = 1 (1440 minutes), leaving 90, so h = 1 and m =
                // 30. Zero parts are left out, and an event of exactly zero minutes gives an empty
                // text.
                long diffMinutes = (endCal.getTimeInMillis() - startCal.getTimeInMillis()) / (1000 * 60);
                long d = diffMinutes / (24 * 60);
                diffMinutes %= 24 * 60;
                long h = diffMinutes / 60;
                diffMinutes %= 60;
                long m = diffMinutes;
                StringBuilder eventDuration = new StringBuilder("");
                // The parts are joined with localized labels before each number, and when there
                // are no days the text starts with a space.
                if(d!=0) {
                    eventDuration.append((String) LocalizedMessages.getMessage(lang,"dayss")+" "+d);
                }
                if(h!=0) {
                    eventDuration.append(" "+(String) LocalizedMessages.getMessage(lang,"hours")+" "+h);
                }
                if(m!=0) {
                    eventDuration.append(" "+(String) LocalizedMessages.getMessage(lang,"minutes")+" "+m);
                }
                details.put("event-duration", eventDuration.toString());
            }
            try {
                // The summary comes from the SCO's AF_EVENT_INFO field, with line breaks turned
                // into "<br>" in HTML mode. Without the field, the marker gets no value and only
                // an info line is logged.
                String eventInfo =  ctx.fetch(new AclField(scoInfo.getId(Sco.ID), FieldName.AF_EVENT_INFO)).getString(AclField.VALUE);
                if(htmlFormatting && eventInfo != null)
                    eventInfo = eventInfo.replaceAll("\r\n|\n", "<br>");
                details.put("event-summary", eventInfo);
            } catch (StatusException.NoData nodata) {
                logger.info("eventInfo field doesn't exist for event " + scoInfo.getId(Sco.ID) + " hence  event-summary runtime field won't be available");
            }

            try {
                // The owner principal is fetched to confirm it exists. Without an owner, the
                // creator name falls back to the configured system email address.
                Id ownerId = ACLDAL.getScoOwnerPrincipal(ctx, scoInfo.getId(Sco.ID)).getId(Acl.OWNER_PRINCIPAL_ID);
                Principal principal = new Principal(ownerId);
                ctx.fetch(principal);
                details.put("event-creator-name", ScoDAL.getOwnerName(ctx, scoInfo.getId(Sco.ID)));
            } catch (StatusException.NoData exNodata) {
                details.put("event-creator-name", ConfigProperty.systemEmail);
            }

            String eventName = scoInfo.getString(Sco.NAME);
            // Line breaks in the event name always become spaces, so the name stays on one line in
            // subjects and headers.
            details.put("event-name", eventName.replaceAll("\r\n|\n"," "));
            if (htmlFormatting)
                 description = description.replaceAll("\r\n|\n", "<br>");
            details.put("event-description", description);
            /*
             * Show the localized join button only in HTML email and leave it blank otherwise.
             */
            if (htmlFormatting) {
                // The join button is a localized HTML fragment in HTML mode and an empty string
                // otherwise.
                String customizableString = (String) LocalizedMessages.getMessage(lang, "personalized-event-join-button");
                details.put("join-button", customizableString);
            } else {
                details.put("join-button","");
            }
            if (eventDetail != null) {
                String speakerOverview = eventDetail.getString(EventDetail.SPEAKER_BRIEF_OVERVIEW);
                String speakerDetailedOverview = eventDetail.getString(EventDetail.SPEAKER_DETAILED_OVERVIEW);
                // -1 stands for a registration limit that could not be read; any exception while
                // reading is ignored.
                int registrationLimit = -1;
                try {
                    registrationLimit = (int) eventDetail.getLong(EventDetail.REGISTRATION_LIMIT);
                } catch (Exception e) {
                    // Ignore
                }
                 if (htmlFormatting) {
                     if (speakerOverview != null)
                        speakerOverview = speakerOverview.replaceAll("\r\n|\n", "<br>");
                     if (speakerDetailedOverview != null)
                        speakerDetailedOverview = speakerDetailedOverview.replaceAll("\r\n|\n", "<br>");
                 }

                details.put("speaker-name", eventDetail.getString(EventDetail.SPEAKER_NAME));
                details.put("speaker-overview", speakerOverview);
                details.put("speaker-detailed-overview", speakerDetailedOverview);
                details.put("num-registration-limit", Integer.toString(registrationLimit));
                // The registration threshold percentage is read without a guard, so an exception
                // there propagates out of the substitution.
                details.put("threshold-reg-limit-pct", Integer.toString((int) eventDetail.getLong(EventDetail.THRESHOLD_REG_LIMIT_PCT)));

            } else {
                logger.info("eventDetail doesn't exist for event " + scoInfo.getId(Sco.ID) + " hence " +
                               " speaker-name, speaker-overview and speaker-detailed-overview runtime fields won't be available");
            }


            Row accountInfo = ctx.fetch(new Account(scoInfo.getId(Sco.ACCOUNT_ID)));
            // Event links use the configured admin protocol, not the account's SSL setting used in
            // notificationCallback.
            String prefix = ConfigProperty.adminProtocol;
            // queryPrefix starts as "?" and becomes "&" after the first parameter is appended.
            // Example: with a campaign id and a login only, the login URL ends
            // "login.html?campaign-id=<id>&login=<login>".
            String queryPrefix = "?";
            String campaignIdParam = "";
            String idpSourceParam = "";
            String loginParam = "";
            String isUserParam = "";
            if(emailCampaignId != null && !emailCampaignId.trim().isEmpty())
            {
                // Parameter values go through CQManager.customUrlEncode before being appended.
                campaignIdParam = queryPrefix + "campaign-id=" + CQManager.customUrlEncode(emailCampaignId);
                queryPrefix = "&";
            }
            if(idpSource != null && !idpSource.trim().isEmpty())
            {
                idpSourceParam = queryPrefix + SocialTracking.IDP_SOURCE + "=" + CQManager.customUrlEncode(idpSource);
                queryPrefix = "&";
            }
            if(login != null && !login.trim().isEmpty())
            {
                loginParam = queryPrefix + "login=" + CQManager.customUrlEncode(login);
                queryPrefix = "&";
            }
            // is-user=true is added for non-guest principals only when the event does not bypass
            // passwords.
            if (isUser && !isPasswordBypassEvent) {
                isUserParam = queryPrefix + "is-user=true";
                queryPrefix = "&";
            }

            // Only the login URL carries the social source, login and is-user parameters; the
            // other event links carry just the campaign id.
            details.put("event-login-url", prefix + accountInfo.getString(Account.DOMAIN_NAME) + scoInfo.getString(Sco.URL) + "event/login.html" + campaignIdParam + idpSourceParam + loginParam + isUserParam);
            details.put("event-registration-url", prefix + accountInfo.getString(Account.DOMAIN_NAME) + scoInfo.getString(Sco.URL) + "event/registration.html" + campaignIdParam);
            details.put("speaker-info-url", prefix + accountInfo.getString(Account.DOMAIN_NAME) + scoInfo.getString(Sco.URL) + "event/speaker_info.html" + campaignIdParam);
            String landingPage = prefix + accountInfo.getString(Account.DOMAIN_NAME)+ scoInfo.getString(Sco.URL)+ "event/event_info.html"+campaignIdParam;

            details.put("event-url", landingPage);
            details.put("event-site-url", prefix + accountInfo.getString(Account.DOMAIN_NAME) + "/admin/show-event-catalog" + campaignIdParam);
            String eventInvitationOptOutHref;
            // With a login, the opt-out link goes to the change-preferences page with login and
            // account id placeholders; without one, it goes to the email-preferences page with
            // only the account id.
            if(login!=null && !login.trim().isEmpty()){
                details.put(FieldName.AF_AD_USER_LOGIN,CQManager.customUrlEncode(login));
                eventInvitationOptOutHref = "{base-url}/system/change-email-preferences" + "?login={user-login}&account-id={account-id}&opt-out=true";
            } else {
                eventInvitationOptOutHref = "{base-url}/system/email-preferences" + "?account-id={account-id}&opt-out=true";
            }
            // The base URL and account id values for the opt-out placeholders are put into the
            // same map.
            details.put(FieldName.AF_AD_BASE_URL, prefix + accountInfo.getString(Account.DOMAIN_NAME));
            details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(accountInfo.getId(Account.ID).getDatabaseId()));
            // In HTML mode the opt-out entry is an anchor tag that uses the href entry added next
            // to it; in text mode it is the bare href text.
            if (htmlFormatting) {
                String eventInvitationOptOutLinkText = (String) LocalizedMessages.getMessage(lang, "opt-out-link-text");
                String eventInvitationOptOutLink = "<a href=\"{event-invitation-opt-out-href}\">" + eventInvitationOptOutLinkText + " </a>";
                details.put("event-invitation-opt-out-url", eventInvitationOptOutLink);
                details.put("event-invitation-opt-out-href", eventInvitationOptOutHref);
            } else {
                details.put("event-invitation-opt-out-url", eventInvitationOptOutHref);
            }

            if (Sco.TYPE_MEETING.equals(sourceScoInfo.getString(Sco.TYPE))) {
                try {
                    // A meeting source without a passcode gets an empty passcode, not a missing
                    // marker.
                    String roomPasscode = ctx.fetch(new AclField(sourceId, "meeting-passcode")).getString(AclField.VALUE);
                    details.put("room-passcode", roomPasscode);
                } catch (StatusException.NoData e) {
                       // no meeting passcode specified
                       details.put("room-passcode", "");
                }
                try {
                    String dialIn = ctx.fetch(new AclField(sourceId, "x-tel-conference-number")).getString(AclField.VALUE);
                    // Any exception in this telephony block is swallowed, including a missing
                    // x-tel field, leaving the empty defaults set below.
                    String participantCode = ctx.fetch(new AclField(sourceId, "x-tel-participant-code")).getString(AclField.VALUE);
                    /* Add in some new telephony details */
                    if (dialIn == null) {
                        /*
                         * No "x-tel" values, so look up the information via the telephony profile.
                         */
                        Sco sourceSco = new Sco(ctx, sourceScoInfo);
                        sourceSco.contains("");
                        // Without x-tel values, the details come from the source meeting's
                        // telephony profile, if one is set.
                        Id profileId = sourceSco.getId("telephony-profile");
                        Id accountId = sourceSco.getId(Sco.ACCOUNT_ID);
                        if (profileId != null) {
                            // A request is built just to ask TelephonyManager for the profile
                            // details; the response it fills is read below.
                            ActionRequest profileInfoReq = new ActionRequest(new HashMap(), ctx);
                            profileInfoReq.set(TeleUserProfile.PROFILE_ID, profileId);
                            profileInfoReq.set("list-provider-details", true);
                            ActionResponse resp = new ActionResponse();
                            /*
                             * This will add the details to the action response, which
                             * can be used for audio conference details
                             */
                            TelephonyManager.addProfileDetails(ctx, profileId, accountId, profileInfoReq, resp);

                            String audioDetails = "";
                            if (resp.contains("telephony-provider-fields")) {
                                Rows providerFields = (Rows) resp.getResponse("telephony-provider-fields");
                                Row profileFields = (Row) resp.getResponse("telephony-profile-fields");
                                Iterator<Row> iter = providerFields.iterator();
                                while (iter.hasNext()) {
                                    Row field = iter.next();
                                    /* Only for fields associated with the participant view */
                                    if (field.getString(TeleProviderField.DISPLAY_IN_MEETING).equals(TeleProviderField.DISPLAY_IN_MEETING_PARTICIPANTS) && !field.getString(TeleProviderField.INPUT_TYPE).equals(TeleProviderField.INPUT_TYPE_PASSWORD)) {
                                        if (audioDetails.equals("")) {
                                            audioDetails = audioDetails + LocalizedMessages.getMessage(lang, "audio-conference-details");
                                            audioDetails = audioDetails + ":\n\n";
                                        }
                                        /* missing field */
                                        try {
                                            String fieldValue = profileFields.getString(field.getString(TeleProviderField.FIELD_ID));
                                            /*
                                             * Ensure substitution if needed
                                             */
                                            if (field.getString(TeleProviderField.INPUT_TYPE).equals(TeleProviderField.INPUT_TYPE_URL)) {
                                                // URL fields are passed through
                                                // TelephonyManager.fixTelephonyURLFieldValue before
                                                // escaping.
                                                fieldValue = TelephonyManager.fixTelephonyURLFieldValue( fieldValue);
                                            }
                                            // Values are XML-escaped and listed as "name : value",
                                            // one per line. A field missing from the profile is
                                            // logged and left out.
                                            fieldValue = StringEscapeUtils.escapeXml(fieldValue);
                                            audioDetails = audioDetails + field.getString(TeleProviderField.NAME) + " : " + fieldValue + "\n";

                                        } catch (Exception e) {
                                            logger.warn("NotificationManager:replaceMarkersWithScoInfo Field not found " + field.getString(TeleProviderField.FIELD_ID));
                                        }
                                    }
                                }
                            }
                            if (resp.contains("telephony-provider-conf-numbers")) {
                                Rows confNumbers = (Rows) resp.getResponse("telephony-provider-conf-numbers");
                                int i = 0;
                                Iterator<Row> iter = confNumbers.iterator();
                                while (iter.hasNext()) {
                                    Row confNumber = iter.next();
                                    // The conference-number heading is added before the first
                                    // number, after a blank line if fields were already listed.
                                    // Each number is listed as "location : number".
                                    if (i == 0) {
                                        if (!audioDetails.equals("")) {
                                            audioDetails = audioDetails + "\n";
                                        }
                                        audioDetails = audioDetails + LocalizedMessages.getMessage(lang, "conference-numbers");
                                        audioDetails = audioDetails + ":\n\n";
                                    }
                                    audioDetails = audioDetails + confNumber.getString(TeleProviderConfNumber.LOCATION) + " : " + confNumber.getString(TeleProviderConfNumber.CONF_NUMBER) + "\n";
                                    i++;
                                }
                            }
                            // In HTML mode, the line breaks of the whole block become "<br>".
                            if(htmlFormatting && audioDetails != null)
                                audioDetails = audioDetails.replaceAll("\r\n|\n", "<br>");
                            details.put("audio-conference-details", audioDetails);
                        } else {
                            details.put("audio-conference-details", "");
                        }
                    } else {
                        // A dial-in that spans several lines gets a leading line break, so it
                        // starts on its own line after the marker's label.
                        dialIn = ((dialIn != null) && (dialIn.indexOf("\n") != -1)) ? "\n" + dialIn : dialIn;
                        details.put("meeting-dial-in", dialIn);
                        details.put("meeting-passcode", participantCode);
                        // The participant code fills both the passcode and the participant-code
                        // markers.
                        details.put("meeting-participant-code", participantCode);

                    }
                } catch (Exception e) {
                    /*
                     * Swallow this quietly.  Not every event-sco is going to have conference passcodes
                     * or participant codes.
                     */
                }
            }
        }
        // These four markers always get a value, empty when not set above, so a template that uses
        // them never shows the raw marker text.
        if (!details.containsKey("audio-conference-details"))
            details.put("audio-conference-details", "");
        if (!details.containsKey("meeting-dial-in"))
            details.put("meeting-dial-in", "");
        if (!details.containsKey("meeting-passcode"))
            details.put("meeting-passcode", "");
        if (!details.containsKey("meeting-participant-code"))
            details.put("meeting-participant-code", "");
        // The text is formatted with the filled map, using the caller's choice of keeping unknown
        // markers and HTML mode.
        return TemplateUtil.formatDetails(s, details, true, keepUnknownVariables, htmlFormatting);
    }

    /**
     * Gets the next date on which to send a notification
     */
    private static Date getNextActionDate(Context ctx, Sco sco, Action action) throws Exception {
        // Gives the next run date of a recurring action, or null for no schedule, "once", or a
        // date not before the SCO's end. Hourly and daily count from now, while weekly, monthly
        // and annual step forward from the scheduled date until it is not before now.
        String schedule = action.getString(Action.SCHEDULE);
        if (schedule == null || schedule.length() == 0) {
            return null;
        }
        Date currentDate = ctx.getDate();
        Date dateScheduled = action.getDate(Action.DATE_SCHEDULED);
        Calendar calendar = GregorianCalendar.getInstance();
        // The calendar uses UTC, so the monthly and yearly steps follow UTC calendar dates.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(dateScheduled);
        if (schedule.equals("once")) {
            return null;
        }
        if (schedule.equals("hourly")) {
            calendar.setTime(currentDate);
            calendar.add(GregorianCalendar.HOUR, 1);
        } else if (schedule.equals("daily")) {
            calendar.setTime(currentDate);
            calendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
        } else if (schedule.equals("weekly")) {
            // keep adding 7 days until we find one in the future
            while (calendar.getTime().before(currentDate)) {
                // Example: a weekly action scheduled ten days ago steps forward twice, landing
                // four days from now. An unknown schedule text leaves the scheduled date
                // unchanged.
                calendar.add(GregorianCalendar.DAY_OF_YEAR, 7);
            }
        } else if (schedule.equals("monthly")) {
            // add one month until we find one in the future
            while (calendar.getTime().before(currentDate)) {
                calendar.add(GregorianCalendar.MONTH, 1);
            }
        } else if (schedule.equals("annually")) {
            // add one year until we find one in the future
            while (calendar.getTime().before(currentDate)) {
                calendar.add(GregorianCalendar.YEAR, 1);
            }
        }

        //return null if the end date was before next time
        Date nextDate = calendar.getTime();
        Date dateEnd = sco.getDate(Sco.DATE_END);
        // With no end date, any next date is returned. Otherwise it must be strictly before the
        // end, so a date equal to the end gives null.
        if (dateEnd == null || (nextDate != null && nextDate.before(dateEnd))) {
            return nextDate;
        }
        return null;
    }

    /**
     * Lists recipient rows for event mail. With a recipient type in the details, it lists by that
     * numeric mode and the action's template id. Otherwise it lists in mode -1 by the email
     * template and source SCO.
     */
    private static Rows getNotificationRecipients(Context ctx, Row sco, BatchAction action) throws Exception {
        if (action.m_details.containsKey(FieldName.AF_AD_RECIPIENT_TYPE)) {
            // The recipient type must be an integer here, or parseInt throws.
            int listMode = Integer.parseInt(action.m_details.get(FieldName.AF_AD_RECIPIENT_TYPE));
            return ScoDAL.listNotificationEmails(ctx, sco.getId(Sco.ACCOUNT_ID), sco.getId(Sco.ID), null, listMode,
                action.m_action.contains(Action.TEMPLATE_ID) ? action.m_action.getString(Action.TEMPLATE_ID) : null, action.m_action);
        } else {
            return ScoDAL.listNotificationEmails(ctx, sco.getId(Sco.ACCOUNT_ID), sco.getId(Sco.ID), sco.getId(Sco.SOURCE_ID), -1, action.m_details.get(FieldName.AF_AD_EMAIL_TEMPLATE), action.m_action);
        }
    }

    /**
     * Collects unique recipient addresses: the explicit AF_AD_EMAIL_TO list, split on commas and
     * semicolons without trimming, plus the listed recipients by type, or the event participants
     * for events with no type. Other SCOs without a type get only the explicit list.
     */
    private static Collection<String> getNotificationRecipientEmails(Context ctx, Row sco, BatchAction action) throws Exception {
        /* Recipients given explicitly */
        Set<String> recipientEmails = new HashSet<String>();
        String recipientEmailAddr = action.m_details.get(FieldName.AF_AD_EMAIL_TO);
        if (recipientEmailAddr != null && recipientEmailAddr.trim().length() > 0) {
            // StringTokenizer skips empty tokens, so doubled or trailing separators add no empty
            // address, but spaces around an address are kept.
            StringTokenizer tokenizer = new StringTokenizer(recipientEmailAddr, ",;");
            while (tokenizer.hasMoreTokens()) {
                recipientEmails.add(tokenizer.nextToken());
            }
        }

        if (action.m_details.containsKey(FieldName.AF_AD_RECIPIENT_TYPE)) {
            int listMode = Integer.parseInt(action.m_details.get(FieldName.AF_AD_RECIPIENT_TYPE));
            Rows rows = ScoDAL.listNotificationEmails(ctx, sco.getId(Sco.ACCOUNT_ID), sco.getId(Sco.ID), null, listMode,
                action.m_action.contains(Action.TEMPLATE_ID) ? action.m_action.getString(Action.TEMPLATE_ID) : null, action.m_action);
            Iterator<Row> iter = rows.iterator();
            while (iter.hasNext()) {
                recipientEmails.add(iter.next().getString(FieldName.AF_EMAIL));
            }

        } else if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {
            /* For events, add the notification emails of the event participants */
            Rows rows = ScoDAL.listNotificationEmails(ctx, sco.getId(Sco.ACCOUNT_ID), sco.getId(Sco.ID), sco.getId(Sco.SOURCE_ID),
                -1, action.m_details.get(FieldName.AF_AD_EMAIL_TEMPLATE), action.m_action);
            Iterator<Row> iter = rows.iterator();
            while (iter.hasNext()) {
                recipientEmails.add(iter.next().getString(FieldName.AF_EMAIL));
            }
        }
        return recipientEmails;
    }

    /**
     * Sends the SCO-view notification to the address stored on it, when one exists. For SCOs other
     * than events, it also sends the thank-you template once per user. Event views before the
     * start send nothing. A missing template is ignored.
     */
    public static void sendScoViewNotification(Context ctx, Row scoInfo) throws Exception {
        if(Sco.TYPE_EVENT.equalsIgnoreCase(scoInfo.getString(Sco.TYPE))){
            Date startTime = scoInfo.getDate(Sco.DATE_BEGIN);
            // don't send the view notification before the event starts.
            if(ctx.getDate().before(startTime)){
                return;
            }
        }
        Id sco = scoInfo.getId(Sco.ID);
        try {
            // A missing view template raises NoData, which is caught at the end of this block, so
            // the thank-you part below still runs.
            Row scoViewTemplate = ScoDAL.getNotifyInfo(ctx, sco, Action.SCO_VIEW, false, null);
            Map<String, String> details = new HashMap<String, String>();
            details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.SCO_VIEW);
            // The recipient is the address stored on the view template, which
            // EventNotificationUpdate sets to the user who created the notifications.
            details.put(FieldName.AF_AD_EMAIL_TO, ctx.fetch(new AclField(scoViewTemplate.getId(Action.ID), FieldName.AF_AD_EMAIL_TO)).getString(AclField.VALUE));
            details.put(FieldName.AF_AD_USER_ID, String.valueOf(ctx.getUser().getDatabaseId()));
            details.put(FieldName.AF_AD_USER_EMAIL, ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL)).getString(AclField.VALUE));
            details.put(FieldName.AF_AD_DOCUMENT_ID, scoInfo.getString(Sco.ID));
            Row subjectField = ctx.fetch(new AclField(scoViewTemplate.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT));
            String subject = "";
            String body = scoViewTemplate.getString(Action.BODY);
            // Events get principal-aware substitution for the viewing user; other SCOs get
            // SCO-level markers only.
            if (scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                subject = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG),scoInfo,ctx.getUser() , subjectField.getString(AclField.VALUE), new HashMap(details), false);
                if (body != null) {
                    body = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), body, new HashMap(details), false);
                }
            } else {
                subject = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, subjectField.getString(AclField.VALUE), new HashMap(details), false);
                if (body != null) {
                    body = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, body, new HashMap(details), false);
                }
            }
            details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
            try {
                Row richTemplateField = ctx.fetch(new AclField(scoViewTemplate.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE));
                details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, richTemplateField.getString(AclField.VALUE));
                details.put(FieldName.AF_EMAIL_SCO_ID,scoInfo.getString(Sco.ID));
            } catch (StatusException.NoData noDefaultRichTemplate) {

            }

            Row emailDetail = null;
            try {
                emailDetail = ctx.fetch(new EmailDetail(scoViewTemplate.getId(Action.ID)));
            } catch (StatusException.NoData nodata) {

            }

            // The view mail is sent now, with the viewer as target and no scheduled date.
            BatchManager.sendEMail(ctx, body, ctx.getUser(), details, null, emailDetail);
        } catch (StatusException.NoData noViewNotification) {

        }
      // The thank-you branch runs only for SCOs other than events. Inside it, the event checks
      // below always take the SCO-level path.
      if (!Sco.TYPE_EVENT.equalsIgnoreCase(scoInfo.getString(Sco.TYPE))) {
            try {
                Row thankYouTemplate = ScoDAL.getNotifyInfo(ctx, sco, Action.EVENT_THANK_YOU, false, null);

                // receivedEmail treats only a complete status as received, so a user with no
                // status, or an opt-out or error status, gets the mail.
                if (! receivedEmail(ctx, thankYouTemplate.getId(Action.ID), ctx.getUser())) {
                    Map<String, String> details = new HashMap<String, String>();
                    Row subjectField = ctx.fetch(new AclField(thankYouTemplate.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT));
                    details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.EVENT_THANK_YOU);
                    Row emailField = ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL));
                    details.put(FieldName.AF_AD_EMAIL_TO, emailField.getString(AclField.VALUE));
                    Row senderField = ctx.fetch(new AclField(thankYouTemplate.getId(Action.ID), FieldName.AF_AD_USER_EMAIL));
                    details.put(FieldName.AF_AD_USER_EMAIL, senderField.getString(AclField.VALUE));
                    details.put(FieldName.AF_AD_USER_FULL_NAME, ctx.fetch(new AclField(thankYouTemplate.getId(Action.ID), FieldName.AF_AD_USER_FULL_NAME)).getString(AclField.VALUE));
                    details.put(FieldName.AF_AD_DOCUMENT_ID, scoInfo.getString(Sco.ID));
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone("GMC"));
                    calendar.setTime(ctx.getDate());
                    // The thank-you mail is scheduled 12 hours after now and handed to
                    // BatchManager with that date.
                    calendar.add(Calendar.HOUR, 12);
                    String subject = "";
                    String body = thankYouTemplate.getString(Action.BODY);
                    if (scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                        subject = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), subjectField.getString(AclField.VALUE), new HashMap(details), false);
                        if (body != null) {
                            body = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), body, new HashMap(details), false);
                        }
                    } else {
                        subject = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, subjectField.getString(AclField.VALUE), new HashMap(details), false);
                        if (body != null) {
                            body = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, body, new HashMap(details), false);
                        }
                    }
                    details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
                    // The complete status is written before sending, so a repeat view within the
                    // 12 hours does not queue a second mail.
                    ctx.update(new ActionPrincipalStatus(thankYouTemplate.getId(Action.ID), ctx.getUser(), Action.STATUS_COMPLETE, subject));
                    addCQTemplateDetails(ctx,details,thankYouTemplate,scoInfo);


                    Row emailDetail = null;
                    try {
                        emailDetail = ctx.fetch(new EmailDetail(thankYouTemplate.getId(Action.ID)));
                    } catch (StatusException.NoData nodata) {

                    }
                    BatchManager.sendEMail(ctx, body, ctx.getUser(), details, calendar.getTime(), emailDetail);
                }
            } catch (StatusException.NoData noViewNotification) {

            }
        }
    }
    /**
     * Copies the template's rich template into the details, with the SCO id that goes with it. A
     * template without one leaves details unchanged.
     */
    private static void addCQTemplateDetails(Context ctx, Map<String,String> details, Row template, Row scoInfo) throws Exception{
        try {
            Row richTemplateField = ctx.fetch(new AclField(template.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE));
            details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, richTemplateField.getString(AclField.VALUE));
            details.put(FieldName.AF_EMAIL_SCO_ID, scoInfo.getString(Sco.ID));
        } catch (StatusException.NoData noDefaultRichTemplate) {

        }
    }
    /**
     * Returns the row for a notify-info query, including aborted notifications.
     *
     * @param ctx the current Context
     * @param targetAclId the ACL ID of the target Sco
     * @return a row containing the notification information
     * @throws Exception if there is a problem getting the information from the database
     */
    public static Row getNotifyInfo(Context ctx, Id targetAclId, String templateId, Filter filter) throws Exception {
        // Passes true for the include-aborted flag, so aborted notifications are found too.
        return ScoDAL.getNotifyInfo(ctx, targetAclId, templateId, true, filter);
    }

    /**
     * Handles "notify-principal-count". It returns one row mapping each requested permission to
     * the number of principals a notification of the given template would reach.
     */
    private static class NotifyPrincipalCount extends ActionHandler {

        public String getName() {
            return "notify-principal-count";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id sco = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, sco);
            Row row = Row.emptyRow();
            Iterator<Row> iter = req.getRows().iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                // Counts are keyed by permission, so two request rows with the same permission
                // leave only the later count.
                row.set(
                    r.getString(AclEntry.PERMISSION),
                    ScoDAL.getNotificationCount(ctx, sco,
                        r.getString(Action.TEMPLATE_ID),
                        r.getString(AclEntry.PERMISSION),
                        new Filter(req)
                    )
                );
            }
            resp.add("notify-principal-count", row);
        }
    }

    /**
     * Handles "email-alias-list". It resolves each requested alias group of the current account,
     * checking view permission on each group, and returns their aliases. Sorting is by name or
     * email when asked.
     */
    private static class EmailAliasList extends ActionHandler {

        public String getName() {
            return "email-alias-list";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        /**
         * For the given group types of the current account, returns the email alias list
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Rows rows = req.getRows();
            Iterator<Row> it = rows.iterator();
            List<Row> emailAliasGroupList = new ArrayList<Row>();
            while (it.hasNext()) {
                Row row = it.next();
                EmailAliasGroup emailAliasGroup = new EmailAliasGroup();
                Row.copyRow(emailAliasGroup, row);
                emailAliasGroup.set(EmailAliasGroup.ACCOUNT_ID, ctx.getAccount());
                Row emailAliasGroupInfo = ctx.fetch(emailAliasGroup);
                ctx.checkPermissions(Context.Perm.VIEW, emailAliasGroupInfo.getId(EmailAliasGroup.GROUP_ID));
                emailAliasGroupList.add(emailAliasGroupInfo);
            }
            Rows emailAliases = ScoDAL.getEmailAliases(ctx, emailAliasGroupList, new Filter(req));
            /* Default sort */
            if (!req.contains("sort-name") && !req.contains("sort-email")) {
                // Without a sort key, the aliases are returned in the order ScoDAL gives.
                resp.add("email-alias-list", "email-alias", emailAliases);
                return;
            }
            // sort-name wins over sort-email when both are present.
            final String sortField = req.contains("sort-name") ? "name" : "email";
            String sortOrderString = req.contains("sort-name") ? req.getString("sort-name") : req.getString("sort-email");
            final int sortOrder;
            // "asc" gives 1 and "desc" gives -1, in any case. Any other text gives 0, which makes
            // every comparison equal, so the stable sort keeps the original order.
            if (sortOrderString.equalsIgnoreCase("asc")) {
                sortOrder = 1;
            } else if (sortOrderString.equalsIgnoreCase("desc")) {
                sortOrder = -1;
            } else {
                sortOrder = 0;
            }
            ArrayList<Row> emailAliasList = new ArrayList<Row>(emailAliases.rowCount());
            Iterator<Row> itr = emailAliases.iterator();
            while (itr.hasNext()) {
                emailAliasList.add(itr.next());
            }
            Collections.sort(emailAliasList, new Comparator<Row>() {


                public int compare(Row row1, Row row2) {
                    try {
                        String emailAlias1 = row1.getString(sortField);
                        String emailAlias2 = row2.getString(sortField);
                        // A pair with a null value compares as sortOrder, placing the first row
                        // after the second in ascending order, whichever side was null.
                        if (emailAlias1 == null || emailAlias2 == null) {
                            return sortOrder;
                        }
                        // Compares case-insensitively and flips the result for descending order.
                        // Example: "beta" and "Alpha" give a positive result ascending, so "Alpha"
                        // sorts first.
                        return sortOrder * String.CASE_INSENSITIVE_ORDER.compare(emailAlias1, emailAlias2);
                    } catch (StatusException se) {
                        logger.warn(se.getMessage(), se);
                        return 0;
                    }
                }
            });
            resp.add("email-alias-list", "email-alias", emailAliasList);
        }
    }

    /**
     * Handles "email-alias-info", which returns each requested alias after checking view
     * permission on it.
     */
    private static class EmailAliasInfo extends ActionHandler {

        public String getName() {
            return "email-alias-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The request itself must name an alias the caller can view, in addition to the alias
            // of each row.
            ctx.checkPermissions(Context.Perm.VIEW, req.getId(EmailAlias.EMAIL_ALIAS_ID));
            Rows rows = req.getRows();
            Iterator<Row> it = rows.iterator();
            List<Row> emailAliasList = new ArrayList<Row>();
            while (it.hasNext()) {
                Row row = it.next();
                EmailAlias emailAlias = new EmailAlias(row);
                ctx.checkPermissions(Context.Perm.VIEW, emailAlias.getId(EmailAlias.EMAIL_ALIAS_ID));
                Row emailAliasInfo = ctx.fetch(emailAlias);
                emailAliasList.add(emailAliasInfo);
            }
            resp.add("email-alias", Rows.getRows(emailAliasList));
        }
    }

    /**
     * Handles "email-alias-update". For each row, it trims and validates the name and email, then
     * updates the named alias or creates a new one in the account's group of the given type.
     */
    private static class EmailAliasUpdate extends ActionHandler {

        public String getName() {
            return "email-alias-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            /* Update the alias if it is exists or else create a new one */
            Rows rows = req.getRows();
            Iterator<Row> it = rows.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                EmailAlias emailAlias = new EmailAlias();

                /* stripping space or tab with NAME */
                if (row.contains(EmailAlias.NAME) && row.getString(EmailAlias.NAME) != null) {
                    // Surrounding whitespace is trimmed on the row before copying, so the stored
                    // name and email carry no leading or trailing spaces.
                    row.set(EmailAlias.NAME, row.getString(EmailAlias.NAME).trim());
                }
                /* stripping space or tab with EMAIL */
                if (row.contains(EmailAlias.EMAIL) && row.getString(EmailAlias.EMAIL) != null) {
                    row.set(EmailAlias.EMAIL, row.getString(EmailAlias.EMAIL).trim());
                }
                Row.copyRow(emailAlias, row);
                List<StatusException.Invalid.Format> exceptions = new ArrayList<StatusException.Invalid.Format>();
                // Errors are gathered and reported together, so a blank name and a bad email give
                // one Invalid with both formats.
                if (emailAlias.contains(EmailAlias.NAME) && emailAlias.getString(EmailAlias.NAME).trim().isEmpty()) {
                    exceptions.add(new StatusException.Invalid.Format(EmailAlias.NAME, 0));
                }
                if (emailAlias.contains(EmailAlias.EMAIL) && emailAlias.getString(EmailAlias.EMAIL).trim().isEmpty()) {

                    exceptions.add(new StatusException.Invalid.Format(EmailAlias.EMAIL, 0));
                } else if (emailAlias.contains(EmailAlias.EMAIL)) {
                    // A non-blank email must also pass Mail.validateEmail.
                    if (!Mail.validateEmail(emailAlias.getString(EmailAlias.EMAIL).trim())) {
                        exceptions.add(new StatusException.Invalid.Format(EmailAlias.EMAIL, 0));
                    }
                }
                if (exceptions.size() > 0) {
                    throw new StatusException.Invalid(exceptions);
                }
                Id emailAliasId = null;
                // An existing alias needs modify permission. Its group id is dropped from the
                // update, so an alias cannot be moved to another group this way.
                if (emailAlias.contains(EmailAlias.EMAIL_ALIAS_ID)) {
                    emailAliasId = emailAlias.getId(EmailAlias.EMAIL_ALIAS_ID);
                    ctx.checkPermissions(Context.Perm.MODIFY, emailAliasId);
                    /* Don't change the group on update */
                    emailAlias.remove(EmailAlias.GROUP_ID);
                } else {
                    // For a new alias, the group is found by the row's group type within the
                    // current account. Creating the alias needs modify permission on that group.
                    EmailAliasGroup group = new EmailAliasGroup();
                    group.set(EmailAliasGroup.ALIAS_GROUP_TYPE, row.getString(EmailAliasGroup.ALIAS_GROUP_TYPE));
                    group.set(EmailAliasGroup.ACCOUNT_ID, ctx.getAccount());
                    Row groupInfo = ctx.fetch(group);
                    Id groupId = groupInfo.getId(EmailAliasGroup.GROUP_ID);
                    ctx.checkPermissions(Context.Perm.MODIFY, groupId);
                    // The new alias gets an ACL under the group, whose id becomes the alias id.
                    Acl emailAliasAcl = new Acl();
                    emailAliasAcl.set(Acl.PARENT_ID, groupId);
                    ctx.update(emailAliasAcl);
                    emailAlias.set(EmailAlias.EMAIL_ALIAS_ID, emailAliasAcl.getId(Acl.ID));
                    emailAlias.set(EmailAlias.GROUP_ID, groupId);
                }
                ctx.update(emailAlias);
            }
        }
    }

    /**
     * Handles "email-alias-delete". It disables each alias after checking delete permission on it;
     * the alias row is kept with its disabled flag set.
     */
    protected static class EmailAliasDelete extends ActionHandler {

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public String getName() {
            return "email-alias-delete";
        }

        public int getUpdate() {
            return 1;
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Rows rows = req.getRows();
            Iterator<Row> it = rows.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                Id emailAliasId = row.getId(EmailAlias.EMAIL_ALIAS_ID);
                ctx.checkPermissions(Context.Perm.DELETE, emailAliasId);
                EmailAlias emailAlias = new EmailAlias();
                emailAlias.set(EmailAlias.EMAIL_ALIAS_ID, emailAliasId);
                emailAlias.set(EmailAlias.DISABLED, true);
                ctx.update(emailAlias);
            }
        }
    }

    /**
     * Handles "email-details-update", which saves each row as an action's email detail after
     * checking modify permission.
     */
    private static class EmailDetailsUpdate extends ActionHandler {

        public String getName() {
            return "email-details-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                // Works on a copy of each row, so clearing the alias does not change the request.
                Row row = Row.copyRow(i.next());

                // The literal text "null", in any case, clears the alias id.
                if (row.contains(EmailDetail.EMAIL_ALIAS_ID) &&  "null".equalsIgnoreCase(row.getString(EmailAlias.EMAIL_ALIAS_ID))){
                    row.setNull(EmailDetail.EMAIL_ALIAS_ID);
                }
                EmailDetail emailDetail = new EmailDetail(row);
                ctx.checkPermissions(Context.Perm.MODIFY, emailDetail);
                ctx.update(emailDetail);
            }
        }
    }

    /* Sends a support email. The sender address comes from the request,
     * otherwise from the configured support email or test movie email. */

    private static class SendSupportEmail extends ActionHandler {

        public String getName() {
            return "send-support-email";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        /**
         * With no address in the request, the configured support email is used, then the
         * test-movie email. When neither is valid, only an error is logged and nothing is sent.
         * The chosen address goes into AF_AD_USER_EMAIL, while AF_AD_EMAIL_TO is always the
         * configured support address.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            String testEmailTo;
            if(req.contains(FieldName.AF_AD_USER_EMAIL)){
                testEmailTo = req.getString(FieldName.AF_AD_USER_EMAIL);
                if (!Mail.validateEmail(testEmailTo)) {
                    throw new StatusException.Invalid.Format(FieldName.AF_AD_USER_EMAIL, 0);
                }
            } else {
                testEmailTo = ConfigProperty.support_email;
                if(!Mail.validateEmail(testEmailTo)) {
                    if (!Mail.validateEmail(ConfigProperty.testMovieEmail)) {
                        logger.error("Failed to send the support email as neither support email address is configured properly nor user has passes the specific mail id.");
                        return;
                    }
                    testEmailTo = ConfigProperty.testMovieEmail;
                }
            }
          String lang = ctx.getLanguage();

          String encoding = (String) LocalizedMessages.getMessage(lang, "email-encoding", false);
          String body = (String) LocalizedMessages.getMessage(lang, "default-email-template");
          String szParticipantEntryOld = (String) LocalizedMessages.getMessage(lang, "meeting-participant-entry-old");

          // The default template's {AttendeeEntry} marker is replaced before the details are
          // formatted in.
          body = body.replaceAll("\\{AttendeeEntry\\}",szParticipantEntryOld);

          Map<String,String> details = new HashMap<String,String>();

          details.put("email-body",req.getString("email-body"));
          String supportSubject = req.getString(FieldName.AF_AD_EMAIL_SUBJECT);
          if (supportSubject != null) {
              // Runs of CR and LF in the subject become a single space, so "a", CRLF, "b" becomes
              // "a b" and the subject stays on one line.
              supportSubject = supportSubject.replaceAll("[\\r\\n]+", " ");
          }
          details.put(FieldName.AF_AD_EMAIL_SUBJECT, supportSubject);
          details.put(FieldName.AF_AD_EMAIL_TO, ConfigProperty.support_email);
          details.put(FieldName.AF_AD_USER_EMAIL, testEmailTo);

          body = TemplateUtil.formatDetails(body, details);
          body = body.trim();
          // The support mail goes straight to Mail.sendMail, not through BatchManager, and uses
          // BCC only on enterprise servers.
          Mail.sendMail(body, encoding, false, AccountManager.isEnterprise(), null);
        }
    }

    /**
     * The scheduler's monthly threshold report: the account's threshold crossings recorded in the
     * month before now, mailed to the account's address.
     */
    private static class SendMonthlyMail extends ActionHandler {

        public String getName() {
            return "send-monthly-mail";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 4L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        /**
         * Reads the records whose record date is on or after one calendar month before now, in
         * UTC. It sums their counts and keeps the largest peak, and sends nothing when the summed
         * count is 0. Example: counts 3 and 2 with peaks 40 and 55 give count 5 and peak 55.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id account = req.getId(Account.ID);
            Calendar from = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
            from.setTime(ctx.getDate());
            from.add(Calendar.MONTH, -1);
            // The records have no key but their record id, so they are read by account and date.
            Statement ps = ctx.prepareStatement("SELECT " + new ThresholdExceeded().getSelectStar()
                    + " FROM pps_threshold_exceeded WHERE acl_id = ? AND record_date >= ?");
            ps.setId(1, account);
            ps.setDate(2, from.getTime());
            long count = 0, peak = 0;
            for (Iterator<Row> i = ps.getRows().iterator(); i.hasNext();) {
                Row row = i.next();
                count += row.getLong(ThresholdExceeded.COUNT);
                peak = Math.max(peak, row.getLong(ThresholdExceeded.PEAK_USED));
            }
            if (count == 0)
                return;
            Map<String, String> details = new HashMap<String, String>();
            details.put(ThresholdExceeded.COUNT, String.valueOf(count));
            details.put(ThresholdExceeded.PEAK_USED, String.valueOf(peak));
            mailThresholdReport(ctx, account, Action.THRESHOLD_MONTHLY_REPORT, details);
        }
    }

    /**
     * The scheduler's daily learners mail: the account's learners threshold record of the given
     * day, mailed to the account's address.
     */
    private static class SendLearnerNotificationMail extends ActionHandler {

        public String getName() {
            return "send-learner-notification-mail";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 4L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        /**
         * Truncates the requested date to midnight UTC and reads the account's single
         * training-user record for that day that has no SCO. A day without a record sends nothing.
         * The record's date, peak, count, absolute limit and percentage are formatted into the
         * mail.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id account = req.getId(Account.ID);
            // Records are kept per day, at midnight UTC.
            Calendar day = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
            day.setTime(req.getDate(ThresholdExceeded.RECORD_DATE));
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            Statement ps = ctx.prepareStatement("SELECT " + new ThresholdExceeded().getSelectStar()
                    + " FROM pps_threshold_exceeded WHERE acl_id = ? AND quota_id = ? AND record_date = ? AND sco_id IS NULL");
            ps.setId(1, account);
            ps.setLong(2, AclQuota.TYPE_TRAINING_USER);
            ps.setDate(3, day.getTime());
            Row row;
            try {
                row = ps.getRow();
            } catch (StatusException.NoData e) {
                return;
            }
            Map<String, String> details = new HashMap<String, String>();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setTimeZone(day.getTimeZone());
            details.put(ThresholdExceeded.RECORD_DATE, format.format(row.getDate(ThresholdExceeded.RECORD_DATE)));
            details.put(ThresholdExceeded.PEAK_USED, row.getString(ThresholdExceeded.PEAK_USED));
            details.put(ThresholdExceeded.COUNT, row.getString(ThresholdExceeded.COUNT));
            details.put(AclQuota.LIMIT, row.getString(ThresholdExceeded.THRESHOLD_ABSOLUTE));
            details.put(ThresholdExceeded.THRESHOLD_PCT, row.getString(ThresholdExceeded.THRESHOLD_PCT));
            mailThresholdReport(ctx, account, Action.THRESHOLD_LEARNERS_NOTIFICATION, details);
        }
    }

    /**
     * The scheduler's account expiry reminder: the account's expiry date and the days left until
     * it, mailed to the account's address.
     */
    private static class SendAccountExpiryMail extends ActionHandler {

        public String getName() {
            return "send-account-expiry-mail";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 4L;
        }

        public String getModuleId() {
            return "NOTIFICATION";
        }

        /**
         * Days left are the whole days between now and the expiry date, truncated by integer
         * division. Example: 36 hours ahead gives 1; an expiry already past gives 0 or a negative
         * number. The expiry date itself is formatted in UTC.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id account = req.getId(Account.ID);
            Date expiry = ctx.fetch(new Account(account)).getDate(Account.DATE_EXPIRED);
            Map<String, String> details = new HashMap<String, String>();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            details.put(Account.DATE_EXPIRED, format.format(expiry));
            details.put("days-left", String.valueOf((expiry.getTime() - ctx.getDate().getTime()) / (24 * 60 * 60 * 1000)));
            mailThresholdReport(ctx, account, Action.ACCOUNT_EXPIRY_MAIL, details);
        }
    }

    /**
     * Mails a threshold template to the account's address unless the account suppresses mail.
     */
    private static void mailThresholdReport(Context ctx, Id account, String template, Map<String, String> details) throws Exception {
        // Accounts whose email is suppressed get nothing. Otherwise the account's AF_EMAIL field
        // is the recipient, the configured system email is the contact, and the localized template
        // is formatted and sent directly without BCC.
        if (AccountManager.areEmailsSuppressed(ctx, account))
            return;
        AclField email = new AclField();
        email.set(AclField.ID, account);
        email.set(AclField.FIELD_ID, FieldName.AF_EMAIL);
        details.put(FieldName.AF_AD_EMAIL_TO, ctx.fetch(email).getString(AclField.VALUE));
        details.put("account-contact", ConfigProperty.systemEmail);
        String lang = ctx.getLanguage();
        String body = TemplateUtil.formatDetails((String) LocalizedMessages.getMessage(lang, template), details).trim();
        Mail.sendMail(body, (String) LocalizedMessages.getMessage(lang, "email-encoding", false), false, false, null);
    }

    /**
     * Checks whether or not a user has received email.
     *
     * @param ctx the current Context
     * @return true if the user has received this email
     */
    private static boolean receivedEmail(Context ctx, Id actionId, Id principalId) throws Exception {
        // Returns true only when the stored status for this action and principal is complete. No
        // row, or any other status, returns false.
        try {
            ActionPrincipalStatus check = new ActionPrincipalStatus();
            check.set(ActionPrincipalStatus.ID, actionId);
            check.set(ActionPrincipalStatus.PRINCIPAL_ID, principalId);

            Row row = ctx.fetch(check);
            return Action.STATUS_COMPLETE.equals(row.getString(ActionPrincipalStatus.STATUS));
        } catch (StatusException.NoData ex) {
            return false;
        }
    }

    /**
     * Checks to see if an event is published or not.
     *
     * @param ctx - the context
     * @return true if the event is published
     * @throws Exception
     */
    private static boolean isEventPublished(Context ctx, Row sco) throws Exception {
        // Only events can be published; every other SCO type returns false without a lookup.
        if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {
            AclEntry entry = new AclEntry();
            entry.set(AclEntry.ID, sco.getId(Sco.ID));
            entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
            entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);
            try {
                ctx.fetch(entry);
                return true;
            } catch (StatusException.NoData nodata) {
                return false;
            }
        }
        return false;
    }

    /**
     * Gets the email detail of an action.
     *
     * @param ctx the current Context
     * @param actionId the ID of the action
     * @return a Row with the requested information
     */
    public static Row getEmailDetail(Context ctx, Id actionId) throws Exception {
        // Passes straight through to ScoDAL.getEmailDetail, which is the same lookup
        // addEmailAliasRelatedDetails uses.
        return ScoDAL.getEmailDetail(ctx, actionId);
    }

    /**
     * Finds or creates the email alias group of the given type for the account and sets its disabled flag.
     */
    public static EmailAliasGroup updateEmailAliasGroup(Context ctx, String groupType, Id accountId, boolean disable) throws Exception {
        // Finds the account's alias group of the given type. The first lookup uses account and
        // type only; after NoData it tries again with the disabled flag set. If that also fails,
        // it creates a group under a new ACL with the description "{type}". It then sets the
        // disabled flag as asked, saves, and returns the group.
        EmailAliasGroup emailAliasGroup = new EmailAliasGroup();
        emailAliasGroup.set(EmailAliasGroup.ACCOUNT_ID, accountId);
        emailAliasGroup.set(EmailAliasGroup.ALIAS_GROUP_TYPE, groupType);
        try {
            Row emailAliasGroupInfo = ctx.fetch(emailAliasGroup);
            emailAliasGroup.set(EmailAliasGroup.GROUP_ID, emailAliasGroupInfo.getId(EmailAliasGroup.GROUP_ID));
        } catch (StatusException.NoData nodata) {
            try {
                emailAliasGroup.set(EmailAliasGroup.DISABLED, true);
                Row emailAliasGroupInfo = ctx.fetch(emailAliasGroup);
                emailAliasGroup.set(EmailAliasGroup.GROUP_ID, emailAliasGroupInfo.getId(EmailAliasGroup.GROUP_ID));
            } catch (StatusException.NoData nodata2) {
                Acl acl = new Acl();
                acl.set(Acl.PARENT_ID, accountId);
                ctx.update(acl);
                emailAliasGroup.set(EmailAliasGroup.GROUP_ID, acl);
                emailAliasGroup.set(EmailAliasGroup.GROUP_DESCRIPTION, "{" + groupType + "}");
            }
        }
        emailAliasGroup.set(EmailAliasGroup.DISABLED, disable);
        ctx.update(emailAliasGroup);
        return emailAliasGroup;
    }

    /**
     * Creates or updates an alias with the given name and email in the group.
     */
    public static EmailAlias createOrUpdateEmailAlias(Context ctx, Id groupId, String name, String email, boolean disabled) throws Exception {
        // Reuses the alias that matches group, name and email when one exists; otherwise it
        // creates one under a new ACL in the group. Group, name, email and disabled flag are then
        // set and saved, so an existing match is re-enabled or disabled as asked.
        EmailAlias emailAlias = new EmailAlias();
        try {
            Row emailAliasRow = ScoDAL.getEmailAlias(ctx, groupId, name, email);
            emailAlias.set(EmailAlias.EMAIL_ALIAS_ID, emailAliasRow.getId(EmailAlias.EMAIL_ALIAS_ID));
        } catch (StatusException.NoData nodata) {
            Acl acl = new Acl();
            acl.set(Acl.PARENT_ID, groupId);
            ctx.update(acl);
            emailAlias.set(EmailAlias.EMAIL_ALIAS_ID, acl);
        }
        emailAlias.set(EmailAlias.GROUP_ID, groupId);
        emailAlias.set(EmailAlias.NAME, name);
        emailAlias.set(EmailAlias.EMAIL, email);
        emailAlias.set(EmailAlias.DISABLED, disabled);
        ctx.update(emailAlias);
        return emailAlias;
    }
}
