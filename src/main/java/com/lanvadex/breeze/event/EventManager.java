/*
 * Handles the event actions: listing, describing, publishing, cancelling, registering for and
 * logging in to events, each as an ActionHandler created once in the static block and identified
 * by its getName value. Event state lives in three places that the handlers read and write
 * together: the event's Sco row, its EventDetail row (status, registration limit, registration
 * type, password bypass, social flag) and ACL entries. A public REGISTER entry marks a published
 * event, and a logged-in VIEW entry means registration needs no approval. Registration goes
 * through event-registration-details to build the form, then event-register, which validates the
 * request, finds or creates the principal and logs it in. Inside one transaction it then grants
 * PENDING or VIEW, completes the transcript and sends the notification e-mail. Static helpers
 * resolve the guest policy for new registrants, registration availability and knocking rights, and
 * schedule or run the in-advance activation of an event's meeting.
 */
package com.lanvadex.breeze.event;

import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.IDPSocialProviderDAL;
import com.adobe.connect.idp.IDPManager;
import com.adobe.connect.dorrivan.DorrivanManager;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.airspeed.servlet.IDPHandler;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.ActionPrincipalStatus;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.SocialTracking;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.TranscriptInteraction;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.NotificationManager;
import com.lanvadex.breeze.sco.ScoManager;
import com.lanvadex.breeze.sco.TrackingManager;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Has no instance state: everything is static or lives in the nested handlers, which share only
 * the logger and the guest-policy constants below.
 */
public class EventManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(EventManager.class);

    /* approved values for event.guest_policy */
    public static final String EVENT_GUEST_POLICY_TYPE_GUEST = "guest";
    /**
     * Under the full-user value a new registrant must give a password: EventRegistrationDetails
     * still shows password fields on password-bypass events, and EventRegister rejects an unknown
     * login that arrives without password-verify unless it comes through an identity provider.
     */
    public static final String EVENT_GUEST_POLICY_TYPE_USER = "full-user";

    /* default policy for new event registrants */
    public static final String DEFAULT_EVENT_GUEST_POLICY = EVENT_GUEST_POLICY_TYPE_GUEST;

    /**
     * Only a sco of event type can count as published. For it, the answer is whether the public
     * principal holds the REGISTER entry, which EventPublish writes and EventsCancel deletes, so
     * the result follows the latest publish or cancel. Any other sco type returns false without a
     * database lookup.
     */
    public static boolean isEventPublished(Context ctx, Row sco) throws Exception {
        if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {
            AclEntry entry = new AclEntry();
            entry.set(AclEntry.ID, sco.getId(Sco.ID));
            entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
            entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);

            try {
                // fetch signals a missing entry with NoData, which is turned into false; any other
                // exception reaches the caller.
                ctx.fetch(entry);
                return true;
            } catch (StatusException.NoData e) {
                return false;
            }

        }
        return false;
    }

    // setup
    static {
        // Each handler is instantiated once, when EventManager is loaded. The instances are not
        // kept in any field, so this list is the only place in this class where the nested
        // handlers are created.
        new EventStagedList();
        new EventInfo();
        new EventRegistrationDetails();
        new EventRegister();
        new EventLogin();
        new EventPublish();
        new EventList();
        new EventSyncGroup();
        new EventVersionUpdate();
        new EventGuestRegister();
        new UpdateEventDetails();
        new EventDetails();
        new EventsCancel();
        new EventsAttendance();
        new EventSocialInfo();
        new EventGuestInvite();
        new GetMyAndSharedEvents();
        new EventResolveMsg();
        new EventGuestPolicyInfo();
    }

    /**
     * This class implements event-staged-list.
     */
    private static class EventStagedList extends ActionHandler {

        public String getName() {
            return "event-staged-list";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Lists the scos the caller may register for under the given sco id, with preview true
         * only when the flag is present and true, and passes the remaining request parameters in a
         * Filter. If filter-sco-id is given, the context language is switched to that sco's
         * language after the list has been added, so it affects only later steps of this request;
         * a missing sco there throws NoData.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            resp.add("scos", "sco", EventDAL.listRegisterableScos(ctx, req.getId(Sco.ID), (req.contains("preview") && req.getBoolean("preview")),
                    new Filter(req)));

            if (req.contains("filter-sco-id")) {
                Id scoId = req.getId("filter-sco-id");

                Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));
                ctx.setLang(scoInfo.getString(Sco.LANG));
            }
        }
    }

    /**
     * isEvent, getEventFromContent, getEventContent and isEventContent are thin static entry
     * points that pass their arguments unchanged to the EventDAL method of the same name and
     * return its result.
     */
    public static boolean isEvent(Context ctx, Id acl) throws Exception {
        return EventDAL.isEvent(ctx, acl);
    }

    public static Id getEventFromContent(Context ctx, Id acl) throws Exception {
        return EventDAL.getEventFromContent(ctx, acl);

    }

    public static Id getEventContent(Context ctx, Id acl) throws Exception {
        return EventDAL.getEventContent(ctx, acl);
    }

    public static boolean isEventContent(Context ctx, Id acl) throws Exception {
        return EventDAL.isEventContent(ctx, acl);
    }

    /**
     * This class implements event-info.
     */
    private static class EventInfo extends ActionHandler {
        public String getName() {
            return "event-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Builds one event-info row for the event page: sco fields, login URLs, source type,
         * account name and domain, registration group id, EventDetail fields with image URLs,
         * registered count, guest policy and whether registration needs approval. A caller without
         * REGISTER gets Cancelled for a cancelled event unless include-cancelled is true, and
         * otherwise needs MODIFY. With set-preferences (default true) it also returns the event's
         * preferences and switches the context timezone and language to the event's.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id scoId = req.getId(Sco.ID);
            // Absent means true; only an explicit false keeps the caller's own language and
            // timezone.
            boolean setPreferences = (req.contains("set-preferences") ? (req.getBoolean("set-preferences")) : true);
            Row scoInfo = null;
            boolean isEventCancelled;
            try {
                // check to see if the user can register..
                ctx.checkPermissions(Context.Perm.REGISTER, scoId);
            } catch (StatusException.NoAccess noAccessException) {

                try {
                    EventDetail eventDetail = new EventDetail();
                    eventDetail.set(EventDetail.EVENT_ID, scoId);
                    Row eventDetailRow = ctx.fetch(eventDetail);
                    // Status 1 is treated as cancelled, the same test EventRegister uses; an event
                    // without an EventDetail row is never treated as cancelled here.
                    isEventCancelled = (eventDetailRow.getLong(EventDetail.EVENT_STATUS) == 1L);
                    if (isEventCancelled) {
                        if (!(req.contains("include-cancelled") && req.getBoolean("include-cancelled")))
                            throw new StatusException.NoAccess.Cancelled();
                    }
                } catch (StatusException.NoData e) {
                    // no event details, so nothing is cancelled
                }
                // Reached when REGISTER failed and no Cancelled error was thrown; a caller who may
                // neither register nor modify stops here with NoAccess.
                ctx.checkPermissions(Context.Perm.MODIFY, scoId);
            }

            if (setPreferences) {

                // When no preferences row exists, NoData skips both the preferences and the
                // timezone switch, yet the sco is still fetched and the language set below. The
                // timezone itself comes from AclManager for the sco, not from the preferences row.
                try {
                    Preferences preferences = new Preferences(req.getId(Sco.ID));
                    resp.add("preferences", ctx.fetch(preferences));
                    ctx.setTimezone(AclManager.getTimeZone(ctx, req.getId(Sco.ID)));
                } catch (StatusException.NoData e) {}
                //get content sco object
                scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));
                ctx.setLang(scoInfo.getString(Sco.LANG));
            } else {
                //get content sco object - do not set language and timezone. The flow will want to retain the
                //language chosen by the user and the time zone set by user.
                scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));
            }

            // The response row is built field by field from an empty row, so only the sco fields
            // named here reach the client.
            Row eventInfo = Row.emptyRow();

            eventInfo.set(Sco.NAME, scoInfo.getString(Sco.NAME));
            eventInfo.set(Sco.DESCRIPTION, scoInfo.getString(Sco.DESCRIPTION));
            eventInfo.set(Sco.DATE_BEGIN, scoInfo.getString(Sco.DATE_BEGIN));
            eventInfo.set(Sco.DATE_END, scoInfo.getString(Sco.DATE_END));
            eventInfo.set(Sco.DATE_MODIFIED, scoInfo.getString(Sco.DATE_MODIFIED));
            eventInfo.set(Sco.URL, scoInfo.getString(Sco.URL));
            // The page URLs are '/_a' followed by the account id, the sco URL and a fixed page
            // name; for account id 1000 and sco URL '/e42/' the login URL is
            // '/_a1000/e42/event/login.html'. The same prefix is used for the image URLs below.
            eventInfo.set("login-url", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/login.html");
            eventInfo.set("registration-login-url", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/registration_login.html");

            // The event's own type is not returned; when the event has a source sco, that sco's
            // type is reported instead, and a source id with no sco behind it is only logged.
            if (!scoInfo.isNull(Sco.SOURCE_ID)) {
                try {
                    Row sourceScoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
                    eventInfo.set(Sco.TYPE, sourceScoInfo.getString(Sco.TYPE));
                } catch (StatusException.NoData e) {
                    logger.info("EventManager.EventInfo:  no data for the event's source_sco_id = " + scoInfo.getId(Sco.SOURCE_ID).getDatabaseId());
                }
            }

            // The event-info field is copied only for scos of event type.
            if (Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))) {
                eventInfo.set(FieldName.AF_EVENT_INFO, scoInfo.getString(FieldName.AF_EVENT_INFO));
            }

            // get account info
            Row accountInfo = ctx.fetch(new Account(scoInfo.getId(Sco.ACCOUNT_ID)));
            eventInfo.set("account-name", accountInfo.getString(Account.NAME));
            eventInfo.set(Account.ID, accountInfo.getString(Account.ID));

            Account a = new Account(ctx, accountInfo);
            a.contains("");
            // An account without the login-same-as-email field counts as using e-mail logins; when
            // the field is present only the exact value 'yes' means true.
            boolean loginIsEmail = a.contains("login-same-as-email") ? (a.getString("login-same-as-email").equals("yes")) : true;
            eventInfo.set("login-is-email", loginIsEmail);

            String urlPrefix = ConfigProperty.adminProtocol.toLowerCase();

            // The domain is prefixed with the lower-cased admin protocol from configuration.
            eventInfo.set(Account.DOMAIN_NAME, urlPrefix + accountInfo.getString(Account.DOMAIN_NAME));

            // get the group id of the event registration group
            ScoShortcut eventGroupShortcut = new ScoShortcut();
            eventGroupShortcut.set(ScoShortcut.SCO_ID, scoId);
            eventGroupShortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);

            // Unlike the detail lookups, a missing registration-group shortcut is not caught, so
            // an event without one fails the whole action with NoData.
            Row shortcutInfo = ctx.fetch(eventGroupShortcut);
            eventInfo.set(GroupMember.GROUP_ID, shortcutInfo.getId(ScoShortcut.ACL_ID));

            EventDetail eventDetails = new EventDetail();
            eventDetails.set(EventDetail.EVENT_ID, scoId);
            try {
                // Everything from here to the guest policy depends on the EventDetail row. When it
                // is missing, NoData is only logged, and the response lacks the speaker, limit,
                // status, image and policy fields but still gets require-approval below.
                Row eventDetailsInfo = ctx.fetch(eventDetails);
                eventInfo.set(EventDetail.SPEAKER_NAME, eventDetailsInfo.getString(EventDetail.SPEAKER_NAME));
                eventInfo.set(EventDetail.SPEAKER_BRIEF_OVERVIEW, eventDetailsInfo.getString(EventDetail.SPEAKER_BRIEF_OVERVIEW));
                eventInfo.set(EventDetail.SPEAKER_DETAILED_OVERVIEW, eventDetailsInfo.getString(EventDetail.SPEAKER_DETAILED_OVERVIEW));
                eventInfo.set(EventDetail.CQ_EVENT_TEMPLATE, eventDetailsInfo.getString(EventDetail.CQ_EVENT_TEMPLATE));
                eventInfo.set(EventDetail.EVENT_CATEGORY, eventDetailsInfo.getString(EventDetail.EVENT_CATEGORY));
                eventInfo.set(EventDetail.PASSWORD_BYPASS, eventDetailsInfo.getString(EventDetail.PASSWORD_BYPASS));
                eventInfo.set(EventDetail.REGISTRATION_TYPE, eventDetailsInfo.getString(EventDetail.REGISTRATION_TYPE));
                eventInfo.set(EventDetail.IS_REGISTRATION_LIMIT_ENABLED, eventDetailsInfo.getString(EventDetail.IS_REGISTRATION_LIMIT_ENABLED));
                eventInfo.set(EventDetail.REGISTRATION_LIMIT, eventDetailsInfo.getString(EventDetail.REGISTRATION_LIMIT));

                // The registered-user count comes from a COUNT query over the event's REGISTERED
                // principal group; the result row stores it under the lower-cased result-type
                // name.
                Long numberOfRegisteredUsers = ScoManager
                                .getPrincipalbyScoGroup(ctx, scoId, ScoManager.ScoPrincipalGroup.REGISTERED, null, DBRows.ResultType.COUNT).getRow()
                                .getLong(DBRows.ResultType.COUNT.toString().toLowerCase());
                eventInfo.set("number-registered-users", numberOfRegisteredUsers.longValue());
                eventInfo.set(EventDetail.EVENT_STATUS, eventDetailsInfo.getString(EventDetail.EVENT_STATUS));
                eventInfo.set(EventDetail.IS_SOCIAL_ENABLED, eventDetailsInfo.getBoolean(EventDetail.IS_SOCIAL_ENABLED));
                // Each image yields a URL only when its stored file name is non-empty, and its alt
                // text is added only alongside its image. A file name 'logo.png' on account 1000
                // with sco URL '/e42/' gives '/_a1000/e42/event/logo.png'.
                String eventLogo = eventDetailsInfo.getString(EventDetail.IMG_EVENT_LISTING);
                if (eventLogo != null && StringUtils.isNotEmpty(eventLogo)) {
                    eventInfo.set("event-logo", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/" + eventLogo);
                    String eventLogoAltText = eventDetailsInfo.getString(EventDetail.IMG_EVENT_LISTING_ALT_TEXT);
                    if (eventLogoAltText != null && StringUtils.isNotEmpty(eventLogoAltText)) {
                        eventInfo.set("event-logo-alt-text", eventLogoAltText);
                    }
                }
                String speakerImage = eventDetailsInfo.getString(EventDetail.IMG_SPEAKER);
                if (speakerImage != null && StringUtils.isNotEmpty(speakerImage)) {
                    eventInfo.set("speaker-image", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/" + speakerImage);
                    String speakerImageAltText = eventDetailsInfo.getString(EventDetail.IMG_SPEAKER_ALT_TEXT);
                    if (speakerImageAltText != null && StringUtils.isNotEmpty(speakerImageAltText)) {
                        eventInfo.set("speaker-image-alt-text", speakerImageAltText);
                    }
                }
                String smallBanner = eventDetailsInfo.getString(EventDetail.IMG_EVENT_BANNER_SMALL);
                if (smallBanner != null && StringUtils.isNotEmpty(smallBanner)) {
                    eventInfo.set("event-banner-small", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/" + smallBanner);
                    String smallBannerAltText = eventDetailsInfo.getString(EventDetail.IMG_EVENT_BANNER_SMALL_ALT_TEXT);
                    if (smallBannerAltText != null && StringUtils.isNotEmpty(smallBannerAltText)) {
                        eventInfo.set("event-banner-small-alt-text", smallBannerAltText);
                    }
                }
                String largeBanner = eventDetailsInfo.getString(EventDetail.IMG_EVENT_BANNER_LARGE);
                if (largeBanner != null && StringUtils.isNotEmpty(largeBanner)) {
                    eventInfo.set("event-banner-large", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/" + largeBanner);
                    String largeBannerAltText = eventDetailsInfo.getString(EventDetail.IMG_EVENT_BANNER_LARGE_ALT_TEXT);
                    if (largeBannerAltText != null && StringUtils.isNotEmpty(largeBannerAltText)) {
                        eventInfo.set("event-banner-large-alt-text", largeBannerAltText);
                    }
                }
                // The policy is resolved from the account setting and, when the account lets
                // events choose, from the event's own field; see getEventNewRegistrantsPolicyInfo.
                String eventNewRegistrantsPolicy = getEventNewRegistrantsPolicy(ctx, scoInfo);

                eventInfo.set(FieldName.AF_EVENT_GUEST_POLICY, eventNewRegistrantsPolicy);
            } catch (StatusException.NoData e) {
                logger.info("EventManager.EventInfo:  no event detail data for event with sco_id = " + scoId.getDatabaseId());
            }
            // Approval is needed unless the logged-in principal holds a VIEW entry on the event;
            // EventRegister reads the logged-in entry to choose between VIEW and PENDING for a new
            // registrant.
            boolean requireApproval = true;
            AclEntry loginAccessEntry = new AclEntry();
            loginAccessEntry.set(AclEntry.ID, scoId);
            loginAccessEntry.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);
            loginAccessEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);
            try {

                ctx.fetch(loginAccessEntry);
                requireApproval = false;
            } catch (StatusException.NoData e) {

            }
            eventInfo.set("require-approval", requireApproval);
            eventInfo.set("sc-tracking-sco-name-signature", DorrivanManager.getSCReportsTrackingSignature(ctx, scoId));
            resp.add("event-info", eventInfo);
        }
    }

    /**
     * This class implements event-registration-details.
     */
    private static class EventRegistrationDetails extends ActionHandler {
        public String getName() {
            return "event-registration-details";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Describes the registration form for an event: the static user fields, then the event's
         * own questions and the response data of its output asset. Which static fields appear
         * depends on whether the caller is logged in, whether logins are e-mail addresses, the
         * password-bypass flag, the guest policy and idp-auth. Logged-in callers get their names
         * and e-mail prefilled and their session returned; anonymous or preview callers get a
         * login field and, where needed, password fields instead.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id scoId = req.getId(Sco.ID);

            try {
                // check to see if the user can register..
                ctx.checkPermissions(Context.Perm.REGISTER, scoId);
            } catch (StatusException.NoAccess noAccessException) {
                // user may be already be registered, so check if they can launch..
                ctx.checkPermissions(Context.Perm.MODIFY, scoId);
            }

            //get content sco object
            Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));
            Id accountId = scoInfo.getId(Sco.ACCOUNT_ID); // target-acl-id

            // Writing the account id into the request makes it visible to the login and
            // asset-response-info actions dispatched later with the same request.
            req.set(Sco.ACCOUNT_ID, accountId);

            String eventLang = scoInfo.getString(Sco.LANG);

            Id principalId = null;

            List<Row> userInfo = new ArrayList<Row>();

            Account account = new Account(accountId);
            Row accountInfo = ctx.fetch(account);
            boolean loginIsEmail = true;
            Account a = new Account(ctx, accountInfo);
            a.contains("");
            // Same rule as in event-info: no field means logins are e-mail addresses, otherwise
            // only 'yes' does.
            loginIsEmail = a.contains("login-same-as-email") ? (a.getString("login-same-as-email").equals("yes")) : true;

            Row contact = null;

            EventDetail eventDetail = new EventDetail();
            eventDetail.set(EventDetail.EVENT_ID, scoId);
            // Here a missing EventDetail row is not caught, so an event without details cannot
            // show a registration form.
            Row eventDetailRow = ctx.fetch(eventDetail);

            boolean isPasswordBypassEvent = eventDetailRow.getBoolean(EventDetail.PASSWORD_BYPASS);

            String newRegistrantsUserPolicy = EventManager.getEventNewRegistrantsPolicy(ctx, scoInfo);

            //
            // Create the fields that are statically defined.
            //
            Row fname = Row.emptyRow();
            // The display sequences order the static fields: login -99, first name -98, last name
            // -97, password -96, password-verify -95 and e-mail -94. Descriptions are localized in
            // the event's language, not the caller's.
            fname.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
            fname.set(AssetInteraction.NAME, "first-name");
            fname.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang, "event-registration-user-first-name"));
            fname.set(AssetInteraction.DISPLAY_SEQ, "-98");
            fname.set(AssetInteraction.IS_REQUIRED, "true");
            fname.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_TEXT);

            Row lname = Row.emptyRow();
            lname.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
            lname.set(AssetInteraction.NAME, "last-name");
            lname.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang, "event-registration-user-last-name"));
            lname.set(AssetInteraction.DISPLAY_SEQ, "-97");
            lname.set(AssetInteraction.IS_REQUIRED, "true");
            lname.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_TEXT);

            Row email = Row.emptyRow();
            email.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
            email.set(AssetInteraction.NAME, "email");
            email.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang, "event-registration-email")); 
            email.set(AssetInteraction.DISPLAY_SEQ, "-94");
            email.set(AssetInteraction.IS_REQUIRED, "true");
            email.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_EMAIL);

            // Logging in first, when both login and password are supplied, lets the isLoggedIn
            // test below take the prefilled branch within the same request.
            if (req.contains("login") && req.contains("password")) {
                ctx.dispatch("login", req, resp);
            }

            boolean idpAuth = (req.contains("idp-auth") && true == req.getBoolean("idp-auth"));
            boolean isPreview = req.contains("preview") && req.getBoolean("preview");

            // Preview always shows the anonymous form, even for a logged-in caller.
            if (ctx.isLoggedIn(false) && !isPreview) {
                principalId = ctx.getUser();

                Principal principal = new Principal();
                principal.set(Principal.ID, principalId);
                Row principalInfo = ctx.fetch(principal);
                resp.add("user-info", principalInfo);
                contact = PrincipalManager.getContactInfo(ctx, principalId);

                Row sessionInfo = Row.emptyRow();

                // A missing contact field is sent as an empty response rather than left out, so
                // every prefilled field carries a response value.
                if (contact.contains(FieldName.AF_FIRST_NAME)) {
                    fname.set("response", contact.getString(FieldName.AF_FIRST_NAME));
                } else {
                    fname.set("response", "");
                }

                if (contact.contains(FieldName.AF_LAST_NAME)) {
                    lname.set("response", contact.getString(FieldName.AF_LAST_NAME));
                } else {
                    lname.set("response", "");
                }

                if (contact.contains(FieldName.AF_EMAIL)) {
                    email.set("response", contact.getString(FieldName.AF_EMAIL));
                } else {
                    email.set("response", "");
                }

                // The current session cookie is returned alongside the user info.
                sessionInfo.set("session", ctx.getCookie());

                resp.add("session", sessionInfo);

            } else {
                Row login = Row.emptyRow();
                login.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
                login.set(AssetInteraction.NAME, "login");
                login.set(AssetInteraction.DISPLAY_SEQ, "-99");
                login.set(AssetInteraction.IS_REQUIRED, "true");

                // A password-bypass event always asks for the login as an e-mail address, even
                // when the account uses separate login names.
                if (loginIsEmail || isPasswordBypassEvent) { // login is email or the event supports password less login
                    login.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_EMAIL);
                    login.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang, "event-registration-email"));
                } else {
                    login.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_TEXT);
                    login.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang, "event-registration-login"));
                }

                userInfo.add(login);

                // Password and confirmation are asked for unless the event bypasses passwords
                // under the guest policy; a full-user policy needs them even on bypass events, and
                // idp-auth drops them in every case. With bypass on and policy guest there are no
                // password fields; with bypass on and policy full-user both appear.
                if (!isPasswordBypassEvent || EVENT_GUEST_POLICY_TYPE_USER.equals(newRegistrantsUserPolicy)) {
                    if (!idpAuth) {
                        Row password = Row.emptyRow();
                        password.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
                        password.set(AssetInteraction.NAME, "password");
                        password.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang, "event-registration-user-password"));
                        password.set(AssetInteraction.DISPLAY_SEQ, "-96");
                        password.set(AssetInteraction.IS_REQUIRED, "true");
                        password.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_PASSWORD);

                        userInfo.add(password);

                        Row passwordVerify = Row.emptyRow();
                        passwordVerify.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
                        passwordVerify.set(AssetInteraction.NAME, "password-verify");
                        passwordVerify.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang, "event-registration-user-password-verify"));
                        passwordVerify.set(AssetInteraction.DISPLAY_SEQ, "-95");
                        passwordVerify.set(AssetInteraction.IS_REQUIRED, "true");
                        passwordVerify.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_PASSWORD);

                        userInfo.add(passwordVerify);
                    }

                }
            }

            // First and last name are asked for in every case, after the login and password fields
            // when those are present.
            userInfo.add(fname);
            userInfo.add(lname);

            // A separate e-mail field appears only when the login field is not already an e-mail
            // address: logins are not e-mails, the event does not bypass passwords, and idp-auth
            // is off. In the logged-in branch the e-mail row is prefilled but is still left out
            // unless these same conditions hold.
            if (!loginIsEmail && !isPasswordBypassEvent) { // the login field does not already ask for the email
                if (!idpAuth) {
                    userInfo.add(email);
                }
            }

            resp.add("user-fields", "field", userInfo);
            // Dynamically add the event fields based on the event settings.
            resp.add("event-fields", "field", EventDAL.getAssetInteractionsForSco(ctx, accountId, scoId, principalId, new Filter(req), eventLang));

            // asset-response-info is dispatched with the output asset type written into the same
            // request, and it adds to this action's response.
            req.set(ScoAsset.TYPE, ScoAsset.TYPE_OUTPUT);

            ctx.dispatch("asset-response-info", req, resp);

        }
    }

    /**
     * This class implements event-register.
     */
    private static class EventRegister extends ActionHandler {
        public String getName() {
            return "event-register";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Registers the caller, or the login in the request, for an event. It first rejects
         * expired, cancelled, already registered and over-limit requests, checks that required
         * questions were answered and validates a social registration. It then finds, creates or
         * logs in the principal, opens a transcript and records answers. Finally, in one
         * transaction, it grants PENDING or VIEW and sends the matching notification, then adds
         * VIEW registrants of events to the event's registration group.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Principal.LOGIN)) {
                // Surrounding spaces are stripped before the login is used for the
                // already-registered check and the principal lookup.
                req.set(Principal.LOGIN, req.getString(Principal.LOGIN).trim());
            }

            // Fetch the context object and check if current date is greater than 
            // the sco's end date. If yes bail out
            Id scoId = req.getId(Sco.ID);
            Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(req.getId(Sco.ID))));
            // The end date is compared with the context date, so an event whose end has passed
            // rejects every registration with ScoExpired before any other check.
            if (ctx.getDate().after(scoInfo.getDate(Sco.DATE_END)))
                throw new StatusException.NoAccess.ScoExpired();

            Id accountId = scoInfo.getId(Sco.ACCOUNT_ID); // target-acl-id

            req.set(Sco.ACCOUNT_ID, accountId);

            EventDetail eventDetail = new EventDetail();
            eventDetail.set(EventDetail.EVENT_ID, scoId);

            Row eventDetailRow = ctx.fetch(eventDetail);

            // The registration questions are updated through DorrivanManager before the cancelled
            // and already-registered checks, so this step runs even for requests that are then
            // refused.
            DorrivanManager.updateRegistrationQuestions(ctx, req);

            // Status 1 means cancelled, matching event-info; a missing EventDetail row was already
            // fatal at the fetch above.
            if (eventDetailRow.getLong(EventDetail.EVENT_STATUS) == 1L)
                throw new StatusException.NoAccess.Cancelled();

            Long previouslyRegisteredUsersCount = 0L;

            Row accountInfo = ctx.fetch(new Account(accountId));

            //check if user is already registered
            String login = req.getString(Principal.LOGIN);

            // An EXISTS query tells whether this login is already in the event's REGISTERED group;
            // if it is, the request always ends with an error.
            boolean isAlreadyRegistered = ScoManager
                            .getPrincipalbyScoGroup(ctx, scoId, ScoManager.ScoPrincipalGroup.REGISTERED, login, DBRows.ResultType.EXISTS).getRow()
                            .getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

            if (isAlreadyRegistered) {

                // The error differs by availability: CAN_JOIN gives already-registered-login,
                // every other state gives already-registered.
                if (EventManager.eventRegistrationAvailability(eventDetailRow, ctx).equals(RegistrationAvailability.CAN_JOIN))
                    throw new StatusException.Invalid.NotAllowed("already-registered-login", 0);
                else
                    throw new StatusException.Invalid.NotAllowed("already-registered", 0);
            } else {
                // Check here so we don't register them if the limit has been reached.
                boolean isTrialAccount = AccountUtils.isTrialAccount(accountInfo.getString(Account.STATUS));
                // Registrants are counted only when a cap applies. Trial accounts are held to a
                // fixed cap of 100, and on that path the event's own limit is not checked here;
                // other accounts are checked against the event limit only when it is enabled. With
                // 100 already registered on a trial account, the next registration gets
                // LimitReached.
                boolean isRegistrationLimitEnabled = eventDetailRow.getBoolean(EventDetail.IS_REGISTRATION_LIMIT_ENABLED);
                if (isTrialAccount || isRegistrationLimitEnabled) {

                    previouslyRegisteredUsersCount = ScoManager
                                    .getPrincipalbyScoGroup(ctx, scoId, ScoManager.ScoPrincipalGroup.REGISTERED, null, DBRows.ResultType.COUNT).getRow()
                                    .getLong(DBRows.ResultType.COUNT.toString().toLowerCase());

                    if (isTrialAccount) {

                        if (previouslyRegisteredUsersCount >= 100) {
                            throw new StatusException.NoAccess.LimitReached();
                        }
                    } else {
                        int regLimit = (int)eventDetailRow.getLong(EventDetail.REGISTRATION_LIMIT);
                        if (previouslyRegisteredUsersCount >= regLimit) {
                            //checking if notification is pending
                            checkForRegistrationLimitNotification(ctx, accountId, scoInfo, eventDetailRow, previouslyRegisteredUsersCount);
                            throw new StatusException.NoAccess.LimitReached();
                        }
                    }
                }
            }

            // use a mapping from the database interaction id to a boolean value.
            Map<Long, Boolean> interactionList = null;

            // Required questions are matched by interaction id against the rows of the request;
            // one unanswered required question rejects the whole registration with
            // MissingIntercation naming that interaction.
            Rows rows = EventDAL.getAssetInteractionsForSco(ctx, accountId, scoId, new Filter(req));

            Id trackingInteractionId = null;
            ActionRequest reqWithTrackingInteraction = null;
            Iterator<Row> iter = rows.iterator();
            while (iter.hasNext()) {
                AssetInteraction assetInteraction = new AssetInteraction(iter.next());
                if (assetInteraction.getBoolean(AssetInteraction.IS_REQUIRED)) {

                    // there is an interaction requirement..

                    if (interactionList == null) {
                        // create the map of what was responded to.
                        interactionList = new HashMap<Long, Boolean>();
                        // The set of answered ids is built once, on the first required
                        // interaction, from the interaction id of every request row; an event with
                        // no required questions never reads the rows here.
                        Iterator i = req.getRows().iterator();
                        while (i.hasNext()) {
                            Row row = (Row)i.next();
                            interactionList.put(row.getId(AssetInteraction.ID).getDatabaseId(), true);
                        }

                    }

                    // got an interaction list - verify that this required one is in it.

                    Id assetInteractionId = assetInteraction.getId(AssetInteraction.ID);
                    // Only presence is checked: any row for the interaction counts as answered,
                    // whatever its response.
                    if (!interactionList.containsKey(assetInteractionId.getDatabaseId())) {
                        throw new StatusException.Invalid.MissingIntercation(AssetInteraction.ID, 0, assetInteractionId.getDatabaseId());
                    }
                }
                // A tracking-id interaction is used only when the request carries a campaign-id;
                // if several exist, the last one found wins.
                if (AssetInteraction.TYPE_TRACKING_ID.equals(assetInteraction.getString(AssetInteraction.TYPE))) {
                    if (req.contains("campaign-id")) {
                        trackingInteractionId = assetInteraction.getId(AssetInteraction.ID);
                    }
                }
            }
            if (trackingInteractionId != null) {
                // The tracking answer starts from the first request row, with the interaction id
                // set to the tracking interaction and the response set to the decoded campaign id,
                // and becomes a separate request.
                Row newRow = Row.copyRow(req.getRows().next());
                newRow.set(TranscriptInteraction.INTERACTION_ID, trackingInteractionId);
                String campaignId = null;
                if (req.contains("campaign-id")) {
                    campaignId = req.getString("campaign-id");
                    // The campaign id is URL-decoded as UTF-8, so 'spring%20sale' and
                    // 'spring+sale' both become 'spring sale'.
                    if (campaignId != null)
                        campaignId = URLDecoder.decode(campaignId, "UTF-8");
                }
                newRow.set(TranscriptInteraction.RESPONSE, campaignId);
                reqWithTrackingInteraction = new ActionRequest(newRow, ctx);
            }

            //
            // Social information extracted from request
            String idpSource = req.contains(SocialTracking.IDP_SOURCE) ? req.getString(SocialTracking.IDP_SOURCE) : null;
            String token = req.contains("token") ? req.getString("token") : null;
            // A social registration needs both a non-empty identity-provider source and a
            // non-empty token; either one alone is ignored.
            boolean isIDPRegistration = idpSource != null && !idpSource.isEmpty() && token != null && !token.isEmpty();
            if (isIDPRegistration) {
                logger.info("EventManager: Validating the social registration request.");
                // A failed provider lookup for this event and an invalid token end in the same
                // not-allowed-social error, because the catch also wraps the error thrown inside
                // the try.
                try {
                    IDPManager.getSocialProvderForAnEvent(ctx, accountId, eventDetailRow.getId(EventDetail.EVENT_ID), idpSource);
                    if (!IDPHandler.validateSSOUser(ctx, login, token)) {
                        logger.error("EventManager: Invalid token for social registration.");
                        throw new StatusException.Invalid.NotAllowed("not-allowed-social", 0);
                    }
                } catch (Exception e) {
                    logger.error("EventManager: Social registration request is not valid.");
                    throw new StatusException.Invalid.NotAllowed("not-allowed-social", 0);
                }
                logger.info("EventManager: Social registration request is valid.");
            }
            //
            // verify attributes
            //
            boolean isPasswordBypassEvent = eventDetailRow.getBoolean(EventDetail.PASSWORD_BYPASS);
            // No password is required when the event bypasses passwords or the registration is
            // social.
            boolean isPasswordlessRegistration = isPasswordBypassEvent || isIDPRegistration;

            String newRegistrantsUserPolicy = EventManager.getEventNewRegistrantsPolicy(ctx, scoInfo);

            // Only the presence of password-verify counts here; a request with a password field
            // alone is treated as carrying none.
            boolean requestContainsPassword = req.contains("password-verify");

            logger.info("EventManager: attempt to login user " + login + " from account " + accountId.getDatabaseId());

            Row principal = null;
            try {
                logger.debug("EventManager: fecthing user " + login + " from account " + accountId.getDatabaseId());
                // An existing principal is added to the response, and that entry later decides
                // whether the guest's names are updated.
                principal = PrincipalManager.getPrincipalByLoginNoPass(ctx, login, accountId);
                logger.info("EventManager: retrieved user " + principal.getString(Principal.ID));

                resp.add("principal", principal);

            } catch (StatusException.NoData e) {
                logger.info("EventManager: User " + login + " for account " + accountId.getDatabaseId() + " does not exists. Checking for policy and password.");
                // An unknown login becomes a new principal for social registrations, for requests
                // with password-verify, or under the guest policy; under full-user without a
                // password it fails with Missing password. updateGuestUser receives true as its
                // last argument when no password-verify was sent. In this case principal stays
                // null, so none of the login branches below run.
                if (isIDPRegistration || requestContainsPassword || (EventManager.EVENT_GUEST_POLICY_TYPE_GUEST.equals(newRegistrantsUserPolicy))) {
                    logger.info("EventManager: Creating a new '" + newRegistrantsUserPolicy + "' ...");
                    PrincipalManager.updateGuestUser(ctx, req, resp, !requestContainsPassword);
                } else {
                    logger.error("EventManager: Policy for newly registered users is 'full-user' in which case password is required. There is a missing 'password' in this request.");
                    throw new StatusException.Invalid.Missing("password", 0);
                }
            }

            // An existing principal is handled in one of three ways: nothing when it is already
            // the logged-in user, a passwordless login when the event or a social registration
            // needs no password and none was sent, or a password check otherwise.
            if (principal != null && ctx.isLoggedIn(false) && ctx.getUser().getDatabaseId() == principal.getLong(Principal.ID)) {
                // The user is already logged in.
                logger.debug("EventManager: user " + principal.getString(Principal.ID) + " is already logged in. No actions required.");
            } else if (principal != null && isPasswordlessRegistration && !requestContainsPassword) {
                // no password in the request and the registration does not require one
                if (isIDPRegistration) {
                    // social registration (login user)
                    logger.debug("EventManager: Undergoing social registration workflow.");
                    // A valid social token logs the principal in without a password, whatever its
                    // type.
                    PrincipalManager.loginUser(ctx, principal.getId(Principal.ID), false);
                } else if (isPasswordBypassEvent) {
                    // passwordless registration (login user)
                    if (!principal.getString(Principal.TYPE).equals(Principal.TYPE_GUEST)) {
                        logger.error("EventManager: Passwordless login is not allowed for a non-guest user. Returning a password-required error.");
                        // Only guest principals may log in without a password on a bypass event; a
                        // full user gets password-required.
                        throw new StatusException.Invalid.Duplicate("password-required", 0);
                    } else {
                        logger.debug("EventManager: Event does not require password. Passwordless login for the (guest) user " + principal.getString(Principal.ID));
                        PrincipalManager.loginUser(ctx, principal.getId(Principal.ID), false);
                    }
                }
            } else if (principal != null) {

                // A guest that was only invited is completed like a new registration rather than
                // logged in; any other guest, and every regular user, goes through the standard
                // login action.
                if (principal.getString(Principal.TYPE).equals(Principal.TYPE_GUEST)) {
                    // Check whether the principal exists only as an invited user
                    try {
                        logger.debug("EventManager: Checking whether the principal " + principal.getString(Principal.ID) + " exists only as an invited user");

                        User user = new User(principal.getId(Principal.ID));
                        // The probe sets the password to null, and a row found this way is taken
                        // as a guest that was only invited; NoData sends the guest to the standard
                        // login instead.
                        user.setNull(User.PASSWORD);

                        PrincipalManager.getUsersByLogin(ctx, new Principal(principal), user).getRow();
                        // we are good. So this is in fact a principal that is merely invited and has not registered before.
                        logger.debug("EventManager: Principal " + principal.getString(Principal.ID) + " exists only as an invited user. Updating and setting new password.");

                        PrincipalManager.updateGuestUser(ctx, req, resp, !requestContainsPassword);
                    } catch (StatusException.NoData e2) {
                        // the user is NOT logged in - the password is NOT blank.. so dispatch the login.
                        logger.debug("EventManager: Executing a standard login for user " + principal.getString(Principal.ID));

                        try {
                            logger.debug("EventManager: Executing a standard login for user " + principal.getString(Principal.ID));
                            // A login that fails with NoData is reported as Duplicate('login'),
                            // the same error as for regular users below.
                            ctx.dispatch("login", req, resp);
                        } catch (StatusException.NoData e) {
                            logger.error("EventManager: Login for user " + principal.getString(Principal.ID) + " failed.");
                            throw new StatusException.Invalid.Duplicate("login", 0);
                        }

                    }
                } else { // the principal is a regular user
                    // the user is NOT logged in - the password is NOT blank.. so dispatch the login.
                    logger.debug("EventManager: Executing a standard login for user " + principal.getString(Principal.ID));
                    try {
                        logger.debug("EventManager: Executing a standard login for user " + principal.getString(Principal.ID));
                        ctx.dispatch("login", req, resp);
                    } catch (StatusException.NoData e) {
                        logger.error("EventManager: Login for user " + principal.getString(Principal.ID) + " failed.");
                        throw new StatusException.Invalid.Duplicate("login", 0);
                    }
                }
            }
            logger.info("EventManager: User is successfully logged in.");

            // The principal entry is added above only when an existing login was found; only guest
            // principals then have their stored names replaced by the ones in the request.
            if (resp.contains("principal")) {
                if (((Row)resp.getResponse("principal")).getString(Principal.TYPE).equals(Principal.TYPE_GUEST)) {
                    // guest users take their first and last names from the request
                    updatePrincipalName(ctx, req);
                }

            }

            // Start a transcript.
            Transcript newTranscript = new Transcript();
            // A transcript is opened before the permission changes, holding the session, event,
            // current user and the event's output asset; the answers are recorded against it next.
            newTranscript.set(Transcript.SESSION_ID, ctx.getSession());
            newTranscript.set(Transcript.SCO_ID, req.getId(Sco.ID));
            newTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser());
            Asset asset = new Asset(EventDAL.getAsset(ctx, req.getId(Sco.ID), ScoAsset.TYPE_OUTPUT));
            newTranscript.set(Transcript.ASSET_ID, asset != null ? asset.getId(Asset.ID) : null);

            ctx.update(newTranscript);

            // The caller's own answer is scored 0 and recorded only when the request names an
            // interaction id, and the tracking answer built above is recorded the same way.
            if (req.contains(TranscriptInteraction.INTERACTION_ID)) {
                req.set(TranscriptInteraction.SCORE, 0L);
                TrackingManager.updateTranscriptInteraction(ctx, req, resp);
            }
            if (reqWithTrackingInteraction != null && reqWithTrackingInteraction.contains(TranscriptInteraction.INTERACTION_ID)) {
                reqWithTrackingInteraction.set(TranscriptInteraction.SCORE, 0L);
                TrackingManager.updateTranscriptInteraction(ctx, reqWithTrackingInteraction, resp);
            }

            Id eventGroup = null;
            boolean error = false;
            boolean evilGroupIsPrimary = false;
            Row principalInfo = null;
            // we have some updates to make.
            try {
                // Everything from the REGISTER check to the status record runs in one transaction;
                // the finally block rolls it back on any exception and commits otherwise,
                // including on the early returns below.
                ctx.beginTrans();
                ctx.checkPermissions(Context.Perm.REGISTER, scoId);

                principalInfo = ctx.fetch(new Principal(ctx.getUser()));
                // The registrant must belong to the event's account; a user from another account
                // is refused with NoAccess, which rolls back the transaction.
                if (scoInfo.getId(Sco.ACCOUNT_ID).getDatabaseId() != principalInfo.getId(Principal.ACCOUNT_ID).getDatabaseId()) {
                    // if the register event origin is from a different account than the
                    // registering user, they're attempting to join a meeting for another account.
                    // We don't want that to happen.
                    logger.info("EventManager: user " + principalInfo.getString(Principal.ID) + " from account " + principalInfo.getString(Principal.ACCOUNT_ID)
                                    + " can't register for event " + scoInfo.getString(Sco.NAME) + " [" + scoInfo.getString(Sco.ID) + "]");

                    throw new StatusException.NoAccess();

                }
                // The registration transcript is marked complete.
                try {

                    // The session's transcript for this event is closed as completed at the
                    // context date; if none is found, registration goes on.
                    Row transcript = TrackingManager.getTranscriptFromSession(ctx, req.getId(Sco.ID), false, false);
                    ctx.update(new Transcript(transcript.getId(Transcript.ID)).set(Transcript.STATUS, Transcript.STATUS_COMPLETED).set(Transcript.DATE_CLOSED,
                                    ctx.getDate()));
                } catch (StatusException.NoData e) {
                    // do nothing
                }

                AclEntry myPermissions = new AclEntry();
                myPermissions.set(AclEntry.ID, scoId);
                myPermissions.set(AclEntry.PRINCIPAL_ID, ctx.getUser());

                // A DENIED entry ends registration silently. Because this return is inside the
                // try, the finally block still commits and pushes the registration-complete event.
                Row currentPerm = null;
                try {
                    currentPerm = ctx.fetch(myPermissions);
                    if (AclEntry.DENIED.equals(currentPerm.getString(AclEntry.PERMISSION))) {
                        // user has been denied access. Do nothing.
                        return;
                    }
                } catch (StatusException.NoData e1) {}

                AclEntry loggedInUserPerm = new AclEntry();
                loggedInUserPerm.set(AclEntry.ID, scoId);
                loggedInUserPerm.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);

                // The logged-in principal's entry decides the outcome: none means approval is
                // needed and the registrant gets PENDING, VIEW means direct access, and any other
                // permission is refused with a Format error.
                String perm = null;
                try {
                    Row loggedInPermInfo = ctx.fetch(loggedInUserPerm);
                    perm = loggedInPermInfo.getString(AclEntry.PERMISSION);                    
                } catch (StatusException.NoData e) {}

                Row template = null;
                boolean vcal = false;
                boolean vcalRSVP = true;
                String vcalStart = null;
                String vcalEnd = null;

                Map details = new HashMap();

                // filter-out-status is set on the request before the Filters for the notification
                // lookups are built from it.
                req.set("filter-out-status", "aborted");
                // The status record marks the notification action complete for this user; its
                // action id and subject are filled in once the template is known, and it is
                // written only after the mail has been handed off.
                ActionPrincipalStatus emailStatus = new ActionPrincipalStatus();
                emailStatus.set(ActionPrincipalStatus.PRINCIPAL_ID, ctx.getUser());
                emailStatus.set(ActionPrincipalStatus.STATUS, Action.STATUS_COMPLETE);


                if (perm == null) { // requires approval. If not INVITED, PENDING cannot override that permission id.

                    // apply permission is going to be "PENDING"
                    if (currentPerm == null || AclEntry.INVITED.equals(currentPerm.getString(AclEntry.PERMISSION))) {
                        // A new entry is written only when the user had none or was merely
                        // INVITED, so an existing entry of any other permission is never replaced
                        // by PENDING; the permission cache is cleared right after the write.
                        AclEntry newPerms = new AclEntry(scoId, ctx.getUser());
                        newPerms.set(AclEntry.PERMISSION, AclEntry.PENDING);
                        ctx.update(newPerms);
                        ctx.clearPermissionCache();
                    }
                    
                    // The social source, when present, is recorded for the event and user in both
                    // branches.
                    addUserSocialProfileForEvent(ctx, scoId, idpSource);
                    
                    try {
                        // Without a pending-approval notification template, registration stops
                        // here; the return still commits the PENDING permission in the finally
                        // block.
                        template = NotificationManager.getNotifyInfo(ctx, scoId, Action.PERMISSION_PENDING, new Filter(req));
                        emailStatus.set(ActionPrincipalStatus.ID, template.getId(Action.ID));
                        details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.PERMISSION_PENDING);
                    } catch (StatusException.NoData e) {
                        // the email message is invalid (possible to register - not allowed to send..)
                        return;
                    }
                } else {
                    if (!perm.equals(AclEntry.VIEW)) {
                        // Invalid.Format takes in the field name and an allowable format. 
                        throw new StatusException.Invalid.Format(AclEntry.PERMISSION, 4);
                    }

                    // apply permission is going to be "VIEW"
                    if (currentPerm == null || AclEntry.INVITED.equals(currentPerm.getString(AclEntry.PERMISSION))) {
                        // Same overwrite rule as the PENDING branch: only a missing or INVITED
                        // entry becomes VIEW.
                        AclEntry newPerms = new AclEntry(scoId, ctx.getUser());
                        newPerms.set(AclEntry.PERMISSION, AclEntry.VIEW);
                        ctx.update(newPerms);
                        ctx.clearPermissionCache();
                    }
                    if (Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))) {
                        ScoShortcut eventGroupShortcut = new ScoShortcut();
                        eventGroupShortcut.set(ScoShortcut.SCO_ID, scoId);
                        eventGroupShortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);

                        // The group id read here is used only after the transaction commits, when
                        // the user is added as a group member.
                        Row shortcutInfo = ctx.fetch(eventGroupShortcut);
                        eventGroup = shortcutInfo.getId(ScoShortcut.ACL_ID);

                    }

                    // When the event's source sco is a training, the user also gets VIEW on that
                    // source sco directly, written only if no entry exists yet; a missing source
                    // sco throws NoData here and rolls back.
                    if (Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE)) && ScoManager.isTraining(ctx, ctx.fetch((new Sco(scoInfo.getId(Sco.SOURCE_ID)))))) {
                        // add permission to the user specifically for the source sco.
                        AclEntry entry = new AclEntry(scoInfo.getId(Sco.SOURCE_ID), ctx.getUser());
                        entry.set(AclEntry.PERMISSION, AclEntry.VIEW);
                        try {
                            ctx.fetch(entry);
                        } catch (StatusException.NoData e) {
                            // does not exist
                            ctx.update(entry);
                        }
                    }
                    
                    addUserSocialProfileForEvent(ctx, scoId, idpSource);
                    // previouslyRegisteredUsersCount is still 0 when neither a trial cap nor a
                    // limit applied, but the method returns at once when the limit is disabled.
                    checkForRegistrationLimitNotification(ctx, accountId, scoInfo, eventDetailRow, previouslyRegisteredUsersCount);

                    try {
                        // vcal is true only for the text 'true' in any letter case, RSVP defaults
                        // to true when the template has no RSVP field, and the ISO begin and end
                        // dates are read only for vcal mail.
                        template = new Action(ctx, NotificationManager.getNotifyInfo(ctx, scoId, Action.PERMISSION_APPROVED, new Filter(req)));
                        emailStatus.set(ActionPrincipalStatus.ID, template.getId(Action.ID));
                        details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.PERMISSION_APPROVED);
                        vcal = "true".equalsIgnoreCase(template.getString(FieldName.AF_AD_EMAIL_VCAL));
                        if (template.contains(FieldName.AF_AD_EMAIL_VCAL_RSVP)) {
                            vcalRSVP = "true".equalsIgnoreCase(template.getString(FieldName.AF_AD_EMAIL_VCAL_RSVP));
                        }
                        if (vcal) {
                            vcalStart = template.getString(FieldName.AF_AD_DATE_BEGIN_ISO_8601);
                            vcalEnd = template.getString(FieldName.AF_AD_DATE_END_ISO_8601);
                        }

                    } catch (StatusException.NoData e) {
                        // the email message is invalid (possible to register - not allowed to send..)
                        return;
                    }
                }

                // The subject comes from a separate field of the template action; a missing
                // subject, user e-mail or owner e-mail throws NoData and rolls back the whole
                // registration.
                Row subjectField = ctx.fetch(new AclField(template.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT));

                Row emailField = ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL));

                // The mail goes to the registrant's own e-mail field, while the event owner's
                // e-mail is stored under the user-email key.
                details.put(FieldName.AF_AD_EMAIL_TO, emailField.getString(AclField.VALUE));
                details.put(FieldName.AF_AD_USER_ID, String.valueOf(ctx.getUser().getDatabaseId()));

                Row acl = ctx.fetch(new Acl(scoId));

                details.put(FieldName.AF_AD_USER_EMAIL,
                                ctx.fetch(new AclField(acl.getId(Acl.OWNER_PRINCIPAL_ID), FieldName.AF_EMAIL)).getString(AclField.VALUE));
                details.put(FieldName.AF_AD_DOCUMENT_NAME, scoInfo.getString(Sco.NAME));
                details.put(FieldName.AF_AD_DOCUMENT_URL, scoInfo.getString(Sco.URL));
                details.put(FieldName.AF_AD_DATE_BEGIN, scoInfo.getString(Sco.DATE_BEGIN));
                details.put(FieldName.AF_AD_EMAIL_VCAL, Boolean.toString(vcal));
                details.put(FieldName.AF_AD_EMAIL_VCAL_RSVP, Boolean.toString(vcalRSVP));
                details.put(FieldName.AF_AD_DATE_BEGIN_ISO_8601, vcalStart);
                details.put(FieldName.AF_AD_DATE_END_ISO_8601, vcalEnd);

                details.put(FieldName.AF_AD_USER_FULL_NAME, ctx.fetch(new AclField(template.getId(Action.ID), FieldName.AF_AD_USER_FULL_NAME)).getString(
                                AclField.VALUE));
                String body = template.getString(Action.BODY);

                String subject = null;

                // replace the markers in the subject
                subject = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), subjectField
                                .getString(AclField.VALUE), new HashMap(details), false);
                // Markers are replaced using a copy of the details, so the substitution cannot
                // change the map that is sent; the resolved subject is then added both to the
                // details and to the status record.
                details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
                emailStatus.set(ActionPrincipalStatus.EMAIL_SUBJECT, subject);

                // The body is resolved the same way, from a fresh copy that now also holds the
                // subject; a template without a body sends null.
                if (body != null) {
                    body = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), body, new HashMap(details),
                                    false);
                }
                // execute rich mail template
                try {
                    // A rich mail template and a BCC list are optional fields of the template
                    // action, and each is passed on only when present.
                    Row richTemplateField = ctx.fetch(new AclField(template.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE));
                    details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, richTemplateField.getString(AclField.VALUE));
                    details.put(FieldName.AF_EMAIL_SCO_ID, scoInfo.getString(Sco.ID));
                } catch (StatusException.NoData e) {
                    // do nothing
                }

                try {
                    Row bccEmail = ctx.fetch(new AclField(template.getId(Action.ID), FieldName.AF_BCC_EMAILS));
                    details.put(FieldName.AF_BCC_EMAILS, bccEmail.getString(AclField.VALUE));

                } catch (StatusException.NoData e) {
                    // do nothing
                }

                Row emailDetail = null;
                try {

                    // The template action's stored e-mail details are passed when they exist;
                    // otherwise sendEMail receives null.
                    if (template.contains(Action.ID)) {
                        emailDetail = ctx.fetch(new EmailDetail(template.getId(Action.ID)));

                    }
                } catch (StatusException.NoData e) {}
                BatchManager.sendEMail(ctx, body, ctx.getUser(), details, null, emailDetail);
                ctx.update(emailStatus);
            } catch (Exception e) {
                // Marking the error before rethrowing lets the finally block tell a failure from a
                // normal or early return.
                error = true;
                throw e;
            } finally {
                if (error) {
                    ctx.failTrans();
                } else {
                    ctx.commitTrans();
                    // The registration-complete event is pushed only after a commit and only when
                    // the principal row was fetched, so a refusal before that point pushes
                    // nothing.
                    if(principalInfo != null){
                      DorrivanManager.pushRegistrationCompleteEvent(ctx, req, principalInfo);
                    }
                }
            }
            // Group membership is updated after the transaction, through the
            // group-membership-update action with a fresh response. Only the VIEW path for event
            // scos sets eventGroup, so PENDING registrants are not added.
            if (eventGroup != null) {
                ActionRequest member = new ActionRequest(new HashMap(), ctx);
                member.set(GroupMember.GROUP_ID, eventGroup);
                member.set(GroupMember.PRINCIPAL_ID, ctx.getUser());
                member.set("is-member", true);
                ctx.dispatch("group-membership-update", member, new ActionResponse());
                if (evilGroupIsPrimary) {
                    QuotaManager.updateQuota(ctx, eventGroup, null, 0, PrincipalManager.getUserMembersCount(ctx, eventGroup));
                }
            }
        }

        /**
         * Records which identity provider a participant registered through; a null or empty source
         * records nothing.
         */
        private void addUserSocialProfileForEvent(Context ctx, Id scoId, String idpSource) throws Exception {            
            if(idpSource != null && !idpSource.isEmpty()) {
                SocialTracking data = new SocialTracking();
                data.set(SocialTracking.EVENT_ID, scoId);
                data.set(SocialTracking.PARTICIPATNT_ID, ctx.getUser());
                data.set(SocialTracking.IDP_SOURCE, idpSource);
                
                EventDAL.createTrackingForSocial(ctx, data);
            }            
        }

        /**
         * Sets the principal's display name from the first and last names in the request, filling
         * a missing half from the stored principal, and writes each supplied half to its own
         * field. With neither name in the request, the principal is still updated, with no name
         * set.
         */
        private void updatePrincipalName(Context ctx, ActionRequest req) throws Exception {
            Principal principal = new Principal(ctx.getUser());
            Principal principalInfo = new Principal(ctx, ctx.fetch(principal));
            AclField fname = new AclField(ctx.getUser(), FieldName.AF_FIRST_NAME);
            AclField lname = new AclField(ctx.getUser(), FieldName.AF_LAST_NAME);
            if (req.contains(FieldName.AF_FIRST_NAME) && req.contains(FieldName.AF_LAST_NAME)) {
                principal.set(Principal.NAME, TextUtil.getFullName(req.getString(FieldName.AF_FIRST_NAME), req.getString(FieldName.AF_LAST_NAME)));
                fname.set(AclField.VALUE, req.getString(FieldName.AF_FIRST_NAME));
                lname.set(AclField.VALUE, req.getString(FieldName.AF_LAST_NAME));
                ctx.update(fname);
                ctx.update(lname);
            } else if (req.contains(FieldName.AF_FIRST_NAME)) {
                principal.set(Principal.NAME, TextUtil.getFullName(req.getString(FieldName.AF_FIRST_NAME), principalInfo.getString(FieldName.AF_LAST_NAME)));
                fname.set(AclField.VALUE, req.getString(FieldName.AF_FIRST_NAME));
                ctx.update(fname);
            } else if (req.contains(FieldName.AF_LAST_NAME)) {
                principal.set(Principal.NAME, TextUtil.getFullName(principalInfo.getString(FieldName.AF_FIRST_NAME), req.getString(FieldName.AF_LAST_NAME)));
                lname.set(AclField.VALUE, req.getString(FieldName.AF_LAST_NAME));
                ctx.update(lname);
            }
            ctx.update(principal);
        }

        /**
         * Sends owner notifications about registration numbers; it is called before refusing a
         * full event and after granting VIEW, and does nothing unless the limit is enabled. The
         * threshold mail goes out once the count reaches the threshold percentage, the limit mail
         * once it reaches the limit, each skipped while an action of its kind already exists,
         * except that a threshold crossed by this request is always mailed.
         */
        private void checkForRegistrationLimitNotification(Context ctx, Id accountId, Row scoInfo, Row eventDetailInfo, Long previouslyRegisteredUserCount)
                        throws Exception {
            boolean regLimitEnabled = eventDetailInfo.getBoolean(EventDetail.IS_REGISTRATION_LIMIT_ENABLED);
            if (!regLimitEnabled) { // don't bother checking for notifications if the limit isn't enabled
                return;
            }
            // The current count is queried again here; the caller's count is used only to tell
            // whether the threshold was crossed by this request.
            Long currentRegisteredUsersCount = ScoManager
                            .getPrincipalbyScoGroup(ctx, scoInfo.getId(Sco.ID), ScoManager.ScoPrincipalGroup.REGISTERED, null, DBRows.ResultType.COUNT).getRow()
                            .getLong(DBRows.ResultType.COUNT.toString().toLowerCase());

            // The limit times the percentage is cast to int before dividing by 100, so a limit of
            // 200 at 80 percent gives 16000 / 100 = 160, and a limit of 7 at 50 percent gives 350
            // / 100 = 3.
            int thresoldUserCount = (int)(eventDetailInfo.getLong(EventDetail.REGISTRATION_LIMIT) * eventDetailInfo
                            .getLong(EventDetail.THRESHOLD_REG_LIMIT_PCT)) / 100;
            if (eventDetailInfo.getLong(EventDetail.THRESHOLD_REG_LIMIT_PCT) > 0 && currentRegisteredUsersCount >= thresoldUserCount) // threshold notification,
            // skipped when the threshold percentage is 0
            {
                Map details = new HashMap();
                details.put(FieldName.AF_AD_EMAIL_TO, ScoManager.getScoOwnerEmail(ctx, scoInfo.getId(Sco.ID)));
                details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.THRESHOLD_NOTIF_EVENT_REGISTER);
                details.put(FieldName.AF_AD_USER_EMAIL, getAccountOwenerMailId(ctx, accountId));
                // getting the subject line
                Map<String, String> detailsMap = new HashMap(details);
                // The marker map is a copy of the details with the current count added, so the
                // count is used in substitution but not stored in the details that are sent.
                detailsMap.put("num-registerd-users", currentRegisteredUsersCount.toString());

                // Subject and body come from localized messages in the event language and are
                // resolved without a user.
                String subject = (String) LocalizedMessages.getMessage(scoInfo.getString(Sco.LANG), "threshold-notification-event-register-subject", false);
                subject = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, null, subject, detailsMap, false);
                details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);

                // getting the message body
                detailsMap = new HashMap(details);
                detailsMap.put("num-registerd-users", currentRegisteredUsersCount.toString());
                String body = (String) LocalizedMessages.getMessage(scoInfo.getString(Sco.LANG), "threshold-notification-event-register-body", false);
                body = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, null, body, detailsMap, false);
                // With a threshold of 160, a previous count of 159 and a current count of 160
                // sends at once; a previous count of 160 or more sends only if no threshold action
                // for the event exists.
                if (previouslyRegisteredUserCount < thresoldUserCount) { // send email as its newly reached
                    BatchManager.sendEMail(ctx, body, scoInfo.getId(Sco.ID), details, ctx.getDate(), null);
                } else {
                    // threshold was already reached before; send only if no threshold notification is pending
                    Rows regitrationLimitActions = EventDAL.getActionByTargetAcl(ctx, scoInfo.getId(Sco.ID), Action.THRESHOLD_NOTIF_EVENT_REGISTER);
                    if (regitrationLimitActions.rowCount() == 0) {
                        BatchManager.sendEMail(ctx, body, scoInfo.getId(Sco.ID), details, ctx.getDate(), null);
                    }
                }
            }
            if (currentRegisteredUsersCount >= ((int)eventDetailInfo.getLong(EventDetail.REGISTRATION_LIMIT))) // send limit notification when registrants
            // reach the limit

            {
                // first check if notification is already in inbox, if yes then dont proceed
                Rows regitrationLimitactions = EventDAL.getActionByTargetAcl(ctx, scoInfo.getId(Sco.ID), Action.LIMIT_NOTIF_EVENT_REGISTER);
                if (regitrationLimitactions.rowCount() > 0) // notification already there
                    return;
                // The limit mail follows the same subject and body steps as the threshold mail,
                // with its own message keys and action type.
                Map<String, String> details = new HashMap<String, String>();
                details.put(FieldName.AF_AD_EMAIL_TO, ScoManager.getScoOwnerEmail(ctx, scoInfo.getId(Sco.ID)));
                details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.LIMIT_NOTIF_EVENT_REGISTER);
                details.put(FieldName.AF_AD_USER_EMAIL, getAccountOwenerMailId(ctx, accountId));
                // getting the subject line
                Map<String, String> detailsMap = new HashMap(details);
                detailsMap.put("num-registerd-users", currentRegisteredUsersCount.toString());

                String subject = (String) LocalizedMessages.getMessage(scoInfo.getString(Sco.LANG), "limit-notification-event-register-subject", false);
                subject = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, null, subject, detailsMap, false);
                details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);

                // getting the message body
                String body = (String) LocalizedMessages.getMessage(scoInfo.getString(Sco.LANG), "limit-notification-event-register-body", false);
                detailsMap = new HashMap(details);
                detailsMap.put("num-registerd-users", currentRegisteredUsersCount.toString());
                body = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, null, body, detailsMap, false);
                BatchManager.sendEMail(ctx, body, scoInfo.getId(Sco.ID), details, ctx.getDate(), null);

            }
        }

        /**
         * Returns the e-mail stored under the user-email key of the notifications; for other
         * accounts it reads the account's e-mail field, and a missing field throws NoData.
         */
        private String getAccountOwenerMailId(Context ctx, Id account) throws Exception {

            // account 7 uses the system e-mail address
            if (account.getDatabaseId() == Long.parseLong("7"))
                return ConfigProperty.systemEmail;

            // otherwise read the account's e-mail field
            AclField aclField = new AclField();
            aclField.set(AclField.ID, account);
            aclField.set(AclField.FIELD_ID, FieldName.AF_EMAIL);
            return ctx.fetch(aclField).getString(AclField.VALUE);

        }
    }

    /**
     * This class implements event-login.
     */
    private static class EventLogin extends ActionHandler {
        public String getName() {
            return "event-login";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Logs a registered user in for an event and returns its entry URL. Checks run in order:
         * expiry, REGISTER permission, registration of the login, and denial. Then comes a
         * password login or, for password-bypass events, a passwordless login of a guest, and
         * finally a VIEW check or the right to knock, followed by the URL built from the account
         * domain and the sco URL.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id scoId = req.getId(Sco.ID);
            Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(req.getId(Sco.ID))));
            // Fetch the context object and check if current date is greater than
            // the sco's end date. If yes bail out
            if (ctx.getDate().after(scoInfo.getDate(Sco.DATE_END)))
                throw new StatusException.NoAccess.ScoExpired();
            // REGISTER is checked after the expiry test and before any lookup of the login.
            ctx.checkPermissions(Context.Perm.REGISTER, scoId);
            Id accountId = scoInfo.getId(Sco.ACCOUNT_ID); // target-acl-id
            req.set(Sco.ACCOUNT_ID, accountId);

            EventDetail eventDetail = new EventDetail();
            eventDetail.set(EventDetail.EVENT_ID, scoId);

            // Registration is checked by login against the REGISTERED group, then denial against
            // the DENIED group; an unregistered login gets not-registered before denial is looked
            // at.
            Boolean isRegistered = EventManager.isRegistered(ctx, scoId, req.getString(Principal.LOGIN));

            if (!isRegistered)
                throw new StatusException.Invalid.NotAllowed("not-registered", 0);

            Boolean isDenied = EventManager.isDenied(ctx, scoId, req.getString(Principal.LOGIN));
            if (isDenied)
                throw new StatusException.Invalid.NotAllowed("denied", 0);
            
            // The EventDetail row is fetched only now, so an unregistered or denied login never
            // reaches it; a missing row throws NoData.
            Row eventDetailRow = ctx.fetch(eventDetail);

            boolean isPasswordBypassEvent = eventDetailRow.getBoolean(EventDetail.PASSWORD_BYPASS);

            // A password counts only when present and non-empty; an empty password field is
            // treated like none.
            boolean requestContainsPassword = req.contains(User.PASSWORD) && (req.getString(User.PASSWORD) != null)
                            && (!req.getString(User.PASSWORD).isEmpty());

            logger.info("EventManager: attempt to login user");
            // The standard login action runs unless the event bypasses passwords, no password was
            // given and is-user is not set; is-user true forces a password login even on bypass
            // events.
            if (!isPasswordBypassEvent || requestContainsPassword || (req.contains("is-user") && req.getBoolean("is-user"))) {
                logger.debug("EventManager: Executing a standard login for user");
                // This is a user login
                ctx.dispatch("login", req, resp);
            } else {
                
                String login = req.getString(Principal.LOGIN);

                logger.debug("EventManager: fecthing user " + login + " from account " + accountId.getDatabaseId());
                // getPrincipalByLoginNoPass finds the principal without checking a password; only
                // guest principals may be logged in this way, and full users get
                // NotAllowed('password').
                Row principal = PrincipalManager.getPrincipalByLoginNoPass(ctx, login, accountId);
                logger.info("EventManager: retrieved user " + principal.getString(Principal.ID));

                if (!principal.getString(Principal.TYPE).equals(Principal.TYPE_GUEST)) {
                    logger.error("EventManager: Passwordless login is not allowed for a non-guest user. Returning a password-required error.");
                    throw new StatusException.Invalid.NotAllowed("password", 0);
                }
                
                logger.debug("EventManager: Event does not require password. Passwordless login for the (guest) user " + principal.getString(Principal.ID));
                PrincipalManager.loginUser(ctx, principal.getId(Principal.ID), false);
            }
            logger.info("EventManager: User is successfully logged in.");
            // A logged-in user without VIEW is still let through when allowUserToKnock allows it.
            // Any failure while deciding that rethrows the original NoAccess, so the caller sees
            // the permission error rather than a lookup error.
            try {
                ctx.checkPermissions(Context.Perm.VIEW, scoId);
            } catch (StatusException.NoAccess ex) {
                try {
                    if (!allowUserToKnock(scoId, ctx)) {
                        throw ex;
                    }
                } catch (Exception ex2) {
                    // rethrow the original ex
                    throw ex;
                }
            }

            String urlPrefix = ConfigProperty.adminProtocol.toLowerCase();
            // The entry URL is the account domain from EventDAL, built with the lower-cased admin
            // protocol, followed by the sco URL, and is returned under session.
            Row domainInfo = EventDAL.getBasicAccountInfo(ctx, accountId, urlPrefix);
            String entryUrl = domainInfo.getString("domain-name") + scoInfo.getString(Sco.URL);

            Row eventEntryInfo = Row.emptyRow();
            eventEntryInfo.set("entry-url", entryUrl);
            resp.add("session", eventEntryInfo);
        }
    }

    /**
     * This class implements event-publish.
     */
    private static class EventPublish extends ActionHandler {
        public String getName() {
            return "event-publish";
        }

        public String getQueue() {
            return "build";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Publishes an event. After a MODIFY check, a seminar-based event is first checked for
         * session conflicts and load; then the public REGISTER entry is written, the event status
         * is set to not cancelled and blocked notifications are resent. isEventPublished tests for
         * the same public entry, and EventsCancel removes it.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id sco = req.getId(Sco.ID);

            ctx.checkPermissions(Context.Perm.MODIFY, sco);
            Row scoInfo = new Sco(sco);
            scoInfo = ctx.fetch(scoInfo);

            // Do seminar conflict check when the source sco is a seminar
            if (ScoManager.isSeminar(ctx, scoInfo.getId(Sco.SOURCE_ID))) {
                // The expected load is the seminar's concurrent-users-per-meeting quota limit,
                // checked over the event's begin and end dates; an exception from this check stops
                // the publish before any permission is written.
                long expSeminarLoad = 0;
                Row quota = QuotaManager.getSeminarQuota(ctx, scoInfo.getId(Sco.SOURCE_ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                expSeminarLoad = quota.getLong(AclQuota.LIMIT);
                ScoManager.checkSessionConflictAndLoad(ctx, scoInfo, expSeminarLoad, scoInfo.getDate(Sco.DATE_BEGIN), scoInfo.getDate(Sco.DATE_END));
            }

            AclEntry entry = new AclEntry();
            entry.set(AclEntry.ID, sco);
            entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
            entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);

            ctx.update(entry);

            EventDetail eventDetails = new EventDetail();
            eventDetails.set(EventDetail.EVENT_ID, sco);

            // Publishing also revives a cancelled event, because the status is written back to not
            // cancelled; MODIFY is checked again against the detail object before the write.
            eventDetails.set(EventDetail.EVENT_STATUS, EventDetail.EVENT_STATUS_NOT_CANCELLED);

            ctx.checkPermissions(Context.Perm.MODIFY, eventDetails);
            ctx.update(eventDetails);

            EventDAL.resendBlockedNotifications(ctx, sco);

        }
    }

    /**
     * This class implements event-list.
     */
    private static class EventList extends ActionHandler {
        public String getName() {
            return "event-list";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Lists the events of an account, by default the caller's, filtered by event ids, tags, a
         * sub-tag, a folder, a date range and publication state, then optionally narrowed to
         * events the caller may modify. The response also carries the tags of the listed events,
         * optionally their owners' folders, and basic account info.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            boolean getUnpublished = false;
            boolean showPrivate = true;
            String[] eventIds = null;
            String[] tags = null;
            Id subTag = null;
            Date beginDate = null;
            Date endDate = null;
            Id folderId = null;
            String tagRequirement = "all";
            boolean includeRemoteCQEvents = false;

            Map<String, String[]> eventIdMap;

            if (req.contains("event-id")) {
                // Multi-valued parameters are read from the raw request map, so every event-id and
                // tag-id value is used, not just the first.
                eventIdMap = req.getMap();
                eventIds = eventIdMap.get("event-id");
            }
            if (req.contains("tag-id")) {
                Map<String, String[]> tagMap = req.getMap();

                tags = tagMap.get("tag-id");
            }

            if (req.contains("sub-filter-tag-id")) {
                subTag = req.getId("sub-filter-tag-id");
            }
            // A folder filter needs VIEW on that folder, and unpublished events need VIEW on the
            // account's event tree; either failure stops the action with NoAccess.
            if (req.contains(Sco.FOLDER_ID)) {
                folderId = req.getId(Sco.FOLDER_ID);
                ctx.checkPermissions(Context.Perm.VIEW, folderId);
            }

            if (req.contains("get-unpublished")) {
                getUnpublished = req.getBoolean("get-unpublished");
            }

            if (getUnpublished) {
                Id eventTree = ScoManager.getTreeByType(ctx, Tree.TYPE_EVENT, accountId).getId(Tree.ID);
                ctx.checkPermissions(Context.Perm.VIEW, eventTree);
            }

            if (req.contains("show-private")) {
                showPrivate = req.getBoolean("show-private");
            }

            // tag-requirement accepts only 'any' and 'none'; any other value keeps the default
            // 'all'.
            if (req.contains("tag-requirement")) {
                String operator = req.getString("tag-requirement");
                if (operator.equals("any")) {
                    tagRequirement = operator;
                } else if (operator.equals("none")) {
                    tagRequirement = operator;
                }
            }

            if (req.contains(Sco.DATE_BEGIN)) {
                beginDate = req.getDate(Sco.DATE_BEGIN);
            }

            if (req.contains(Sco.DATE_END)) {
                endDate = req.getDate(Sco.DATE_END);
            }

            if (req.contains("include-remote-cq-events")) {
                includeRemoteCQEvents = req.getBoolean("include-remote-cq-events");
            }

            boolean sortByOwner = false;
            String sortOwnerOrder = "";
            // sort-owner takes effect only for 'asc' or 'desc' in any letter case. It is removed
            // from the request before the Filter is built, so the Filter never receives it, and it
            // is used only for the owner-folder list.
            if (req.contains("sort-owner")) {
                sortByOwner = true;
                sortOwnerOrder = req.getString("sort-owner");
                if (!((sortOwnerOrder.equalsIgnoreCase("asc")) || (sortOwnerOrder.equalsIgnoreCase("desc")))) {
                    sortByOwner = false;
                    sortOwnerOrder = "";
                }
                req.remove("sort-owner");
            }

            Rows rows = EventDAL.getEventList(ctx, accountId, eventIds, tags, subTag, tagRequirement, folderId, beginDate, endDate, getUnpublished,
                            showPrivate, includeRemoteCQEvents, new Filter(req));

            // editable-by-me keeps only events that pass a MODIFY check; each NoAccess silently
            // drops that event.
            if (req.contains("editable-by-me") && req.getBoolean("editable-by-me")) {
                List<Row> rowList = new ArrayList<Row>();

                Iterator<Row> itr = rows.iterator();
                while (itr.hasNext()) {
                    Row row = itr.next();
                    try {
                        ctx.checkPermissions(Context.Perm.MODIFY, row.getId(Sco.ID));
                        rowList.add(row);
                    } catch (StatusException.NoAccess access) {
                    }
                }
                rows = Rows.getRows(rowList);

            }
            // The event list is added first; tags and owner folders are then looked up for the
            // same, already narrowed, events and skipped when the list is empty.
            resp.add("event-list", "event", rows);

            Iterator<Row> it = rows.iterator();
            List<Long> eventIdList = new ArrayList<Long>();

            while (it.hasNext()) {
                Row row = it.next();
                Id aclId = row.getId(Sco.ID);
                eventIdList.add(aclId.getDatabaseId());
            }

            if (eventIdList.size() > 0) {
                Rows eventTags = EventDAL.getTagList(ctx, eventIdList);
                resp.add("tags", "tag", eventTags);
            }

            // include-owner defaults to false.
            boolean includeOwnerFolder = req.contains("include-owner") ? req.getBoolean("include-owner") : false;
            if ((eventIdList.size() > 0) && includeOwnerFolder) {

                Rows userSco = EventDAL.getUserFolder(ctx, accountId, eventIdList, sortByOwner, sortOwnerOrder);
                resp.add("user-sco", "folder", userSco);
            }

            // get account(domain) info
            String urlPrefix = ConfigProperty.adminProtocol.toLowerCase();
            resp.add("account", EventDAL.getBasicAccountInfo(ctx, accountId, urlPrefix));

        }
    }

    /**
     * Synchronize the event registration group with the state of the event itself.
     */
    private static class EventSyncGroup extends ActionHandler {
        public String getName() {
            return "event-sync-group";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Brings the event's registration group in line with the event. Principals EventDAL
         * reports as new are added as members and, for training events, also get VIEW on the
         * source sco; principals reported as former are removed. The group is found through the
         * event's MY_SCO shortcut, and if the group principal is missing the action does nothing.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id sco = req.getId(Sco.ID);

            ctx.checkPermissions(Context.Perm.MODIFY, sco);

            Row scoInfo = ctx.fetch(new Sco(sco));

            ScoShortcut eventGroupShortcut = new ScoShortcut();
            eventGroupShortcut.set(ScoShortcut.SCO_ID, sco);
            eventGroupShortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);

            Row shortcutInfo = ctx.fetch(eventGroupShortcut);
            Id eventGroup = shortcutInfo.getId(ScoShortcut.ACL_ID);

            // check for group existence.
            try {
                ctx.fetch(Principal.class, Long.valueOf(eventGroup.getDatabaseId()));
            } catch (StatusException.NoData nde) {
                // group isn't there.
                return;
            }
            Rows principalsToAdd = EventDAL.getNewGroupMembers(ctx, sco, eventGroup);

            boolean isTraining = false;
            try {
                // A missing source sco counts as not training rather than failing the sync.
                isTraining = ScoManager.isTraining(ctx, ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID))));
            } catch (StatusException.NoData e) {
                isTraining = false;
            }

            Iterator iter = principalsToAdd.iterator();
            while (iter.hasNext()) {
                Row row = (Row)iter.next();
                ActionRequest member = new ActionRequest(new HashMap(), ctx);
                member.set(GroupMember.GROUP_ID, eventGroup);
                member.set(GroupMember.PRINCIPAL_ID, row.getId(Principal.ID));
                member.set("is-member", true);
                // Each membership change goes through the group-membership-update action with its
                // own request and a discarded response.
                ctx.dispatch("group-membership-update", member, new ActionResponse());
                if (isTraining) {
                    // add permission to the user specifically for the source sco.
                    AclEntry entry = new AclEntry(scoInfo.getId(Sco.SOURCE_ID), row.getId(Principal.ID));
                    entry.set(AclEntry.PERMISSION, AclEntry.VIEW);
                    try {
                        // The source-sco VIEW entry is written only when none exists yet, so an
                        // existing entry for that user is kept as it is.
                        ctx.fetch(entry);
                    } catch (StatusException.NoData e) {
                        // does not exist
                        ctx.update(entry);
                    }

                }
            }

            Rows principalsToRemove = EventDAL.getFormerGroupMembers(ctx, sco, eventGroup);

            iter = principalsToRemove.iterator();
            while (iter.hasNext()) {
                Row row = (Row)iter.next();
                ActionRequest member = new ActionRequest(new HashMap(), ctx);
                member.set(GroupMember.GROUP_ID, eventGroup);
                member.set(GroupMember.PRINCIPAL_ID, row.getId(Principal.ID));
                member.set("is-member", false);
                ctx.dispatch("group-membership-update", member, new ActionResponse());
            }

        }
    }

    /**
     * Update the event version to the current output asset.
     * 
     */
    private static class EventVersionUpdate extends ActionHandler {
        public String getName() {
            return "event-version-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Points the event at its sco's current output asset, after a MODIFY check; ScoManager
         * supplies the asset.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id sco = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, sco);
            Row currentOutput = ScoManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
            EventDAL.updateEventVersion(ctx, sco, currentOutput.getId(Asset.ID));
        }

    }

    /**
     * Create a guest account, log it in and record its interactions.
     */
    private static class EventGuestRegister extends ActionHandler {
        public String getName() {
            return "event-guest-register";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Registers a guest in three steps: the guest user is created or updated, the login action
         * is dispatched with the same request, and the answer is recorded with optional set to
         * true. An event whose end date has passed is refused before any of them.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(req.getId(Sco.ID))));
            if (ctx.getDate().after(scoInfo.getDate(Sco.DATE_END)))
                throw new StatusException.NoAccess.ScoExpired();
            PrincipalManager.updateGuestUser(ctx, req, resp);
            ctx.dispatch("login", req, resp);
            req.set("optional", true);
            TrackingManager.updateTranscriptInteraction(ctx, req, resp);
        }
    }

    /**
     * Update event details.
     * 
     */
    private static class UpdateEventDetails extends ActionHandler {
        public String getName() {
            return "event-details-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Saves the event details from the request after a MODIFY check. Rows with a clear entry
         * blank the named field. A registration limit, when given, must be a positive integer, at
         * most 100 on trial accounts and not below the number already registered.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            EventDetail eventDetails = new EventDetail(req);
            ctx.checkPermissions(Context.Perm.MODIFY, eventDetails);
            Rows rows = req.getRows();

            Iterator<Row> i = rows.iterator();
            while (i.hasNext()) {
                Row row = i.next();

                // A clear entry blanks its field only when the request does not also give that
                // field a value; a field given a value is saved as sent.
                if (row.contains("clear")) {
                    String clearField = row.getString("clear");

                    if (clearField != null && eventDetails.contains(clearField))
                        continue;

                    eventDetails.set(clearField, "");
                }

            }

            int regLimit = 0;
            // An empty limit is skipped entirely, so no range checks run and the empty value is
            // saved as sent.
            if (eventDetails.contains(EventDetail.REGISTRATION_LIMIT) && ((eventDetails.getString(EventDetail.REGISTRATION_LIMIT)).length() > 0)) {
                try // checking for regLimit being an integer
                {
                    regLimit = Integer.parseInt(eventDetails.getString(EventDetail.REGISTRATION_LIMIT));
                    // Zero and negative values take the same path as text that is not a number and
                    // end in a Format error; '0', '-5' and 'ten' are all refused.
                    if (regLimit < 1) {
                        throw new NumberFormatException("Invalid value specified by user");
                    }
                } catch (java.lang.NumberFormatException e) {
                    logger.info("Invalid value submitted by user \"" + eventDetails.getString(EventDetail.REGISTRATION_LIMIT) + "\"");
                    throw new StatusException.Invalid.Format(EventDetail.REGISTRATION_LIMIT, 1);
                }
            }
            if (regLimit > 0) // need to run the following checks only if the registration limit is specified

            {

                Long registeredUserCount = ScoManager
                                .getPrincipalbyScoGroup(ctx, eventDetails.getId(EventDetail.EVENT_ID), ScoManager.ScoPrincipalGroup.REGISTERED, null, DBRows.ResultType.COUNT).getRow()
                                .getLong(DBRows.ResultType.COUNT.toString().toLowerCase());
                Row accountInfo = ctx.fetch(new Account(ctx.getAccount()));

                // check regLimit <= 100 for trial accounts
                if (AccountUtils.isTrialAccount(accountInfo.getString(Account.STATUS))) {
                    // On a trial account a limit above 100 is refused with a Range error that
                    // carries the registered count and 100.
                    if (regLimit > 100) {
                        throw new StatusException.Invalid.Range(EventDetail.REGISTRATION_LIMIT, 1, registeredUserCount + "",
                                        100 + "");
                    }
                }
                if (regLimit > Integer.MAX_VALUE)
                    throw new StatusException.Invalid.Format(EventDetail.REGISTRATION_LIMIT, 1);
                // The limit may not drop below the registrations already made: with 50 registered,
                // a limit of 40 is refused and a limit of 50 accepted.
                if (regLimit < registeredUserCount) {
                    throw new StatusException.Invalid.Range(EventDetail.REGISTRATION_LIMIT, 1, registeredUserCount + "", null);

                }
            }
            ctx.update(eventDetails);
        }

    }

    /**
     * Get Event Details
     * 
     */
    private static class EventDetails extends ActionHandler {
        public String getName() {
            return "event-details-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Returns the event's detail row after a VIEW check; a missing row gives an empty
         * event-details entry rather than an error.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            EventDetail eventDetails = new EventDetail(req);
            ctx.checkPermissions(Context.Perm.VIEW, eventDetails);
            Row eventDetailsInfo;
            try {
                eventDetailsInfo = ctx.fetch(eventDetails);
            } catch (StatusException.NoData e) {
                eventDetailsInfo = Row.emptyRow();
            }
            resp.add("event-details", eventDetailsInfo);

        }
    }

    /**
     * Multiple events can be cancelled in this method.
     * 
     */
    private static class EventsCancel extends ActionHandler {
        public String getName() {
            return "events-cancel";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Cancels each event named in the request rows, in order. Rows whose sco is not an event
         * are logged and skipped. For an event the caller needs MODIFY; then its public REGISTER
         * entry is deleted, its notifications are cancelled through EventDAL and its status is set
         * to cancelled.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                Sco sco = new Sco(ctx, i.next());
                
                // The sco type is checked before any permission, so a non-event id is skipped even
                // when the caller could not modify it.
                Row scoInfo = ctx.fetch(new Sco(sco.getId(Sco.ID)));
                
                if(!Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))) {
                    logger.info("events-cancel: scoId=" + sco.getId(Sco.ID).getDatabaseId()
                            + " type=" + scoInfo.getString(Sco.TYPE) + " is not of event type. Ignoring request.");
                    continue;
                }
                
                ctx.checkPermissions(Context.Perm.MODIFY, sco.getId(Sco.ID));
                AclEntry entry = new AclEntry();

                entry.set(AclEntry.ID, sco.getId(Sco.ID));
                entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
                entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);

                // Deleting the public REGISTER entry is what makes isEventPublished return false;
                // EventPublish writes it back and resets the status.
                ctx.delete(entry);

                EventDAL.cancelEventNotifications(ctx, sco);

                EventDetail eventDetails = new EventDetail();

                eventDetails.set(EventDetail.EVENT_ID, sco.getId(Sco.ID));
                eventDetails.set(EventDetail.EVENT_STATUS, EventDetail.EVENT_STATUS_CANCELLED);
                ctx.checkPermissions(Context.Perm.MODIFY, eventDetails);
                ctx.update(eventDetails);
            }
        }
    }

    /**
     * Lists the event attendance of the given principals.
     * 
     */

    private static class EventsAttendance extends ActionHandler {
        public String getName() {
            return "events-attendance";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Collects event attendance for every request row and returns it as one list. Each row
         * picks its account (given or the caller's) and its principal (by id, by login within that
         * account, or the caller), then needs VIEW on that principal.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id principalId = null;
            Id accountId = null;
            List<Row> resultRows = new ArrayList<Row>();

            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                Row row = i.next();
                if (row.contains(Account.ID)) {
                    accountId = row.getId(Account.ID);
                } else {
                    accountId = ctx.getAccount();
                }
                if (row.contains(Principal.ID)) {
                    principalId = row.getId(Principal.ID);
                } else if (row.contains(Principal.LOGIN)) {
                    // The login is resolved to an id string through PrincipalManager, then turned
                    // into an Id by setting it on a temporary row and reading it back.
                    String principalIdStr = PrincipalManager.getPrincipalIDByLogin(ctx, String.valueOf(accountId.getDatabaseId()), row.getString(Principal.LOGIN));
                    Row tempRow = Row.emptyRow();
                    tempRow.set(Principal.ID, principalIdStr);
                    principalId = tempRow.getId(Principal.ID);
                } else {
                    principalId = ctx.getUser();
                }

                // A VIEW failure on any principal ends the whole action with NoAccess.
                ctx.checkPermissions(Context.Perm.VIEW, principalId);

                Iterator<Row> itr = EventDAL.getEventsAttendance(ctx, principalId, accountId).iterator();

                while (itr.hasNext()) {
                    resultRows.add(itr.next());
                }
            }
            resp.add("event-attendance", "event", resultRows);
        }
    }

    /**
     * This class implements event-social-info.
     * <p/>
     * Returns the account social info, and the event social info if the event details exist.
     */
    private static class EventSocialInfo extends ActionHandler {
        public String getName() {
            return "event-social-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Reports whether social registration is enabled for the account and, when the event has
         * details, for the event; social providers are listed only when both levels allow it.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId;
            if (req.contains(Account.ID)) {
                // An account id that cannot be read from the request falls back to the caller's
                // account instead of failing.
                try {
                    accountId = req.getId(Account.ID);
                } catch (StatusException.Invalid e) {
                    accountId = ctx.getAccount();
                }
            } else {
                accountId = ctx.getAccount();
            }
            
            Id eventId = req.getId(EventDetail.EVENT_ID);
            EventDetail eventDetail = new EventDetail(req);
            Row eventDetailsInfo = null;
            boolean socialPerEvent = false;
            boolean eventExists = false;
            try {
                eventDetailsInfo = ctx.fetch(eventDetail);
                eventExists = true;
            } catch (StatusException.NoData e) {
                logger.info("EventManager.EventSocialInfo: no event detail data for event with event_id = " + eventId.getDatabaseId());
            }
            // social is enabled for the account when its "social disabled" feature is disabled
            boolean socialPerAccount = FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_SOCIAL_FOR_EVENTS_DISABLED);
            if(eventDetailsInfo != null) {
                socialPerEvent = eventDetailsInfo.getBoolean(EventDetail.IS_SOCIAL_ENABLED);
            }                                
            // The event flag alone is not enough: an account with the social feature disabled
            // reports the event as disabled too.
            boolean isSocialEnabled = socialPerAccount && socialPerEvent;
            
            Row isAccountEnabled = Row.emptyRow();
            isAccountEnabled.set("enabled", socialPerAccount);
            isAccountEnabled.set(Account.ID, accountId);
            resp.add("account-social-info", isAccountEnabled);

            // The event-social-info entry appears only when the EventDetail row exists.
            if (eventExists) {
                Row isEventEnabled = Row.emptyRow();
                isEventEnabled.set("enabled", isSocialEnabled);
                isEventEnabled.set(EventDetail.EVENT_ID, eventId);
                resp.add("event-social-info", isEventEnabled);
                
                if(isSocialEnabled) {
                    Rows socialProviders = IDPSocialProviderDAL.getAllSocialProvidersForAnEvent(ctx, accountId, eventId);
                    resp.add("event-social-providers", "idp-social-provider", socialProviders);
                }
            }
        }
    }
    
    /**
     * Invites guests to an event by forwarding the request to guest-import with the INVITED
     * permission, after checking that the caller may modify the sco and that it is an event.
     * INVITED entries are later replaced by PENDING or VIEW when the guest registers through
     * event-register.
     */
    private static class EventGuestInvite extends ActionHandler {

        @Override
        public String getName() {
            return "event-guest-invite";
        }

        @Override
        public int getUpdate() {
            return 2;
        }

        @Override
        public long getAccess() {
            return 0L;
        }

        @Override
        public String getModuleId() {
            return "EVENT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // is the user allowed to modify our Sco?

            Sco sco = new Sco(req.getId(Sco.ID));
            ctx.checkPermissions(Context.Perm.MODIFY, sco);

            // is the Sco an event object?
            Row scoInfo = ctx.fetch(sco);

            if (!scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                throw new StatusException.Invalid.InvalidType(Sco.ID);
            }

            req.getString("guest-details"); // this is all that's guaranteed to be set by the invocation

            // forward to guest-import with the invited permission
            req.set("permission-id", AclEntry.INVITED);
            ctx.dispatch("guest-import", req, resp);
        }
    }

    /**
     * This class implements get-my-and-shared-events.
     */
    private static class GetMyAndSharedEvents extends ActionHandler {
        public String getName() {
            return "get-my-and-shared-events";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Returns the events under the caller's my-events and shared-events shortcuts, each walked
         * recursively through subfolders; a list is added only when its shortcut exists and the
         * caller may view that folder.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.getUser();
            HashMap<String, Id> scoShortcuts = ScoManager.getScoShortcutsMap(ctx);

            Id myEventsFolderId = scoShortcuts.get(Tree.TYPE_MY_EVENTS);
            Id sharedEventsFolderId = scoShortcuts.get(Tree.TYPE_EVENT);
            ArrayList<Row> eventsList;

            if (myEventsFolderId != null) {
                eventsList = getEventsInFolderRecursive(ctx, myEventsFolderId);
                if (eventsList != null)
                    resp.add("my-events", "event", eventsList);
            }

            if (sharedEventsFolderId != null) {
                eventsList = getEventsInFolderRecursive(ctx, sharedEventsFolderId);
                if (eventsList != null)
                    resp.add("shared-events", "event", eventsList);
            }

        }
    }

    /**
     * Collects the events under a folder and its subfolders, depth first in EventDAL's order. A
     * null folder, or one the caller may not view, yields null, so a subfolder without VIEW adds
     * nothing while its siblings are still collected. Rows of any other type are ignored.
     */
    private static ArrayList<Row> getEventsInFolderRecursive(Context ctx, Id folderId) throws Exception {
        if (folderId == null)
            return null;
        try {
            ctx.checkPermissions(Context.Perm.VIEW, folderId);
        } catch (StatusException.NoAccess e) {
            return null;
        }

        ArrayList<Row> eventsList = new ArrayList<Row>();
        Rows events = EventDAL.getEventsByFolder(ctx, folderId, true);

        Iterator<Row> iter = events.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            Long type = row.getLongObject(Sco.TYPE);
            if (type.longValue() == 16L) { // event
                eventsList.add(row);
            } else if (type.longValue() == -1L) // if its folder then add mapped folder's events as well
            {
                Id subFolderId = row.getId(Sco.ID);
                ArrayList<Row> subFolderEvents = getEventsInFolderRecursive(ctx, subFolderId);
                if (subFolderEvents != null)
                    eventsList.addAll(subFolderEvents);
            }

        }
        return eventsList;
    }

    /**
     * Returns the absolute path of a file inside an asset's physical folder, or null when the file
     * does not exist. The path joins the configured content path, the asset's physical path and
     * the file name with no separator added, so the stored values must bring their own slashes.
     */
    public static String getAsset(Context ctx, Asset asset, String fileName) throws Exception {
        String assetFilePath = ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + fileName;
        File assetFile = new File(assetFilePath);

        if (!assetFile.exists())
            return null;

        return assetFile.getAbsolutePath();
    }

    // From the event begin date, go back by specified number of minutes and try to do certain event related operations, like sending event details to FMS for
    // meetings.
    public static void scheduleActivateEventInAdvanceAction(Context ctx, Row scoInfo) throws Exception {
        logger.info("scheduleActivateEventInAdvanceAction for event scoId:" + scoInfo.getId(Sco.ID).getDatabaseId());
        // The calendar uses UTC, so the minute subtraction does not depend on the server's zone;
        // with a begin of 10:00 and a configured lead of 30 minutes the action is set for 9:30.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(scoInfo.getDate(Sco.DATE_BEGIN));
        calendar.add(Calendar.MINUTE, -ConfigProperty.eventActivationTimeBeforeSchedule.intValue());

        BatchManager.activateEventInAdvanceAction(ctx, scoInfo, calendar.getTime());
    }

    // If the event is cancelled or its meeting has not started, abort the event activation procedure.
    // Otherwise send the event details to the meeting's host.
    public static Date executeActivateEventInAdvanceAction(Context ctx, Action action) throws Exception {
        // Handles the activation action for one event, whose id is the action's ACL id. It returns
        // null on every path; a non-OK reply from the meeting's host throws InternalError instead.
        Id eventScoId = action.getId(Action.ACL_ID);
        Row eventSco = ctx.fetch(new Sco(eventScoId));
        logger.debug("executeActivateEventInAdvanceAction: eventScoId=" + eventScoId);
        EventDetail eventDetails = new EventDetail();
        eventDetails.set(EventDetail.EVENT_ID, eventScoId);
        Row eventDetailsInfo = ctx.fetch(eventDetails);
        // A cancelled event needs no activation and ends the action quietly.
        if (EventDetail.EVENT_STATUS_CANCELLED.equals(eventDetailsInfo.getString(EventDetail.EVENT_STATUS))) {
            logger.info("Event is cancelled, return.");
            return null;
        }
        // Only events whose source sco is a meeting are sent anywhere; other source types fall
        // through to the final return.
        Row meetingSco = ctx.fetch(new Sco(eventSco.getId(Sco.SOURCE_ID)));
        if (Sco.TYPE_MEETING.equals(meetingSco.getString(Sco.TYPE))) {
            Row hosts = CommServerDAL.getHostIds(ctx, meetingSco.getId(Sco.ID));
            // IF HOSTS DO NOT EXIST
            String hostName = "";
            String ticket = "";
            try {
                // A missing primary host ends the action, as does a NoServer error while reading
                // the host's name and ticket.
                if (hosts.getString("primary-host-id") == null) {
                    logger.info("Meeting meetingScoId:" + meetingSco.getId(Sco.ID).getDatabaseId()
                                    + " has not been started yet. No need to send event details to FMS for eventScoId:" + eventScoId.getDatabaseId());
                    return null;
                }
                hostName = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.NAME);
                ticket = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.TICKET);
            } catch (StatusException.NoAccess.NoServer e) {
                logger.info("Couldn't find the host for Meeting :" + meetingSco.getId(Sco.ID).getDatabaseId()
                                + ". Can't send event details to FMS for eventScoId:" + eventScoId.getDatabaseId());
                return null;
            }
            ActionRequest sendEventDetailsReq = new ActionRequest(new HashMap(), ctx);
            sendEventDetailsReq.set("eventScoId", eventScoId);
            sendEventDetailsReq.set("meetingScoId", meetingSco.getId(Sco.ID));
            // The meeting's host is called with its name and ticket and receives the event and
            // meeting ids through send-event-details-to-meeting.
            ActionResponse sendEventDetailsResp = ClusterHandler.callAction(ctx, hostName, ticket, "send-event-details-to-meeting", sendEventDetailsReq);
            if (ActionResponse.OK != sendEventDetailsResp.getStatus()) {
                // try again later
                throw new StatusException.InternalError(new Exception("Server " + hostName + " responded with status:" + sendEventDetailsResp.getStatus()));
            }
            return null; // don't have to rerun it.
        }

        // for other types of events do nothing.
        return null;
    }

    /**
     * Approval is required exactly when no ACL entry exists for the logged-in principal on the
     * sco; the entry's permission is not looked at.
     */
    private static boolean registrationRequiresApproval(Id scoId, Context ctx) throws Exception {
        AclEntry loggedInUserPerm = new AclEntry();
        loggedInUserPerm.set(AclEntry.ID, scoId);
        loggedInUserPerm.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);
        boolean approvalRequired;
        try {
            ctx.fetch(loggedInUserPerm);
            approvalRequired = false;
        } catch (StatusException.NoData e) {
            approvalRequired = true;
        }
        return approvalRequired;
    }

    /**
     * Determines if allow user to knock (logged-in, not registered) on this event
     * @param scoId
     * @param ctx
     * @return
     * @throws Exception 
     */
    public static boolean allowUserToKnock(Id scoId, Context ctx) throws Exception {
        // A user who already has VIEW gets false. Otherwise the answer is true only when the
        // event's source is a meeting, registration needs approval and the registration type is
        // advance or advance-and-in-time. A missing EventDetail or sco row throws NoData to the
        // caller.
        try {
            ctx.checkPermissions(Context.Perm.VIEW, scoId);
            return false; // already has access
        } catch (StatusException.NoAccess ex) {
            EventDetail eventDetail = new EventDetail(scoId);
            Row eventDetailInfo = ctx.fetch(eventDetail);

            Row scoInfo = ctx.fetch(new Sco(scoId));
            Row sourceScoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
            if (Sco.TYPE_MEETING.equals(sourceScoInfo.getString(Sco.TYPE))
                            && registrationRequiresApproval(scoId, ctx)
                            && eventDetailInfo.contains(EventDetail.REGISTRATION_TYPE)
                            && ((EventDetail.REGISTRATION_TYPE_ADVANCE.equals(eventDetailInfo
                                            .getString(EventDetail.REGISTRATION_TYPE)) || EventDetail.REGISTRATION_TYPE_ADVANCE_AND_INTIME
                                            .equals(eventDetailInfo.getString(EventDetail.REGISTRATION_TYPE))))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * isDenied and the login form of isRegistered each run an EXISTS query over one principal
     * group of the event, DENIED or REGISTERED, and unwrap the boolean found under the lower-cased
     * result-type name.
     */
    public static boolean isDenied(Context ctx, Id scoId, String login) throws Exception {

    return ((Boolean)ScoManager.getPrincipalbyScoGroup(ctx, scoId, ScoManager.ScoPrincipalGroup.DENIED, login, DBRows.ResultType.EXISTS).getRow().
	            getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase())).booleanValue();

}

	
	public static boolean isRegistered(Context ctx, Id scoId, String login) throws Exception {

		return ((Boolean)ScoManager.getPrincipalbyScoGroup(ctx, scoId, ScoManager.ScoPrincipalGroup.REGISTERED, login, DBRows.ResultType.EXISTS).getRow().
			getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase())).booleanValue();

	} 

    /**
     * Resolves the user's login and checks registration by login; a user without a principal row
     * throws NoData.
     */
    public static boolean isRegistered(Context ctx, Id scoId, Id userId) throws Exception {
        Row  principalRow = ctx.fetch(Principal.class, Long.valueOf(userId.getDatabaseId()));
        String login = principalRow.getString(Principal.LOGIN);
        
	return isRegistered(ctx, scoId, login);

    } 

    /** Registration availability states of an event; registration closes once the event is over.
     */
    public enum RegistrationAvailability { TOO_LATE, CAN_JOIN, SUBMIT, NOT_STARTED;
        /**
         * Names are written in lower case with hyphens, so CAN_JOIN prints as 'can-join';
         * valueOfCustom reverses this, mapping 'not-started' to NOT_STARTED.
         */
        public String toString() {
            return super.toString().toLowerCase().replace('_','-');
        }
        public static RegistrationAvailability valueOfCustom(String customName) {
            // An unknown name makes valueOf throw IllegalArgumentException, and a null name throws
            // NullPointerException.
            return valueOf(customName.toUpperCase().replace('-','_'));
        }
    }

    /**
     * Decides what the event page may offer from the event dates, category, registration type and
     * approval rule. After the end date the answer is TOO_LATE. On-demand events give CAN_JOIN
     * only between begin and end, without approval and with advance-and-in-time registration. Live
     * events give it from 15 minutes before the start when registration is advance-and-in-time.
     * Every other case is SUBMIT.
     */
    static public RegistrationAvailability eventRegistrationAvailability(Row eventDetailRow, Context ctx) throws Exception {
        Id scoId = eventDetailRow.getId(EventDetail.EVENT_ID);
        Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));
        
        Date beginDate = scoInfo.getDate(Sco.DATE_BEGIN);
        Date endDate = scoInfo.getDate(Sco.DATE_END);
        String eventCategory = eventDetailRow.getString(EventDetail.EVENT_CATEGORY);
        Boolean requireApproval = EventManager.registrationRequiresApproval(scoId, ctx);
        String registrationType = eventDetailRow.getString(EventDetail.REGISTRATION_TYPE);
        // The clock here is the JVM's current time, not the context date that event-register uses
        // for its expiry check.
        Date currentDate = new java.util.Date();
        
    	if (currentDate.after(endDate))
            return RegistrationAvailability.TOO_LATE;

        if (eventCategory.equals(EventDetail.EVENT_TYPE_ONDEMAND)) {
                if (currentDate.before(beginDate)) {
                    return RegistrationAvailability.SUBMIT;
                }
                else if (requireApproval) {
                    return RegistrationAvailability.SUBMIT;
                } else { // currentDate is between begin and end
                    if (!requireApproval && registrationType.equals(EventDetail.REGISTRATION_TYPE_ADVANCE_AND_INTIME)) {
                       return RegistrationAvailability.CAN_JOIN;
                    }
                    else if (!requireApproval && registrationType.equals(EventDetail.REGISTRATION_TYPE_ADVANCE)) {
                        return RegistrationAvailability.SUBMIT;
                    }
                }
        } else if (eventCategory.equals(EventDetail.EVENT_TYPE_LIVE)) {
                // joining is allowed from 15 minutes before the start
                if (registrationType.equals(EventDetail.REGISTRATION_TYPE_ADVANCE_AND_INTIME)) {
                	// Minutes to start use integer division, so 15 minutes 59 seconds before the
                	// start gives 15 and CAN_JOIN, while 16 minutes gives 16 and falls through to
                	// SUBMIT. Once the event has started the value is negative, so joining stays
                	// allowed until the end date.
                	long timeToStart = (beginDate.getTime() - currentDate.getTime())/(1000*60);
                	if (timeToStart <= 15) {
                    return RegistrationAvailability.CAN_JOIN;
                	}
                }
        }
        return RegistrationAvailability.SUBMIT;
    }
    private static class EventResolveMsg extends ActionHandler {

        public String getName() {
            return "event-resolve-msg";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Resolves a raw message's markers against the event and the calling user, and can return
         * the event owner's e-mail; both are answered only when the event has an EventDetail row,
         * otherwise the response stays empty.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id eventId = req.getId(EventDetail.EVENT_ID);
            EventDetail eventDetail = new EventDetail(req);
            Row eventDetailsInfo = null;
            boolean eventExists = false;
            try {
                eventDetailsInfo = ctx.fetch(eventDetail);
                eventExists = true;
            } catch (StatusException.NoData e) {
                logger.info("EventManager.EventResolveMsg: no event detail data for event with event_id = " + eventId.getDatabaseId());
            }
            if (eventExists) {
                if (req.contains("raw-msg")) {
                    Row resolvedMsg = Row.emptyRow();
                // translate the message.
                    String msg = req.getString("raw-msg");
                    if (msg != null) {
                        Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(eventId)));
                        msg = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), msg, null, true);
                        resolvedMsg.set("msg", msg);
                        resp.add("resolved-msg", resolvedMsg);
                    }
                }
                if (req.contains("fetch-event-owner-email"))
                {
                    Row acl = ctx.fetch(new Acl(eventId));
                    // The owner is the ACL's owner principal, and the address is that principal's
                    // e-mail field; a missing field throws NoData.
                    String eventOwnerEmail = ctx.fetch(new AclField(acl.getId(Acl.OWNER_PRINCIPAL_ID), FieldName.AF_EMAIL)).getString(AclField.VALUE);
                    Row ownerEmail = Row.emptyRow();
                    ownerEmail.set("email", eventOwnerEmail);
                    resp.add("eventOwnerEmail", ownerEmail);
                }
            }
        }
    }
    
    /**
     * This class implements event-guest-policy-info
     */
    private static class EventGuestPolicyInfo extends ActionHandler {

        public String getName() {
            return "event-guest-policy-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Returns the resolved guest policy and whether events of the account may choose it. A sco
         * that does not exist yet is described by the request itself, so the policy is resolved
         * from the account id and policy field sent in the request.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {


            Id scoId = req.getId(Sco.ID);
            Row scoInfo = null;
            try {
                scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));
            } catch (StatusException.NoData nullRow) {
                // the sco does not exist yet: use the request values
                req.getId(Account.ID);
                scoInfo = new Sco(req);
            }

            Row policyInfo = getEventNewRegistrantsPolicyInfo(ctx, scoInfo);

            resp.add("event-guest-policy-info", policyInfo);
        }
    }

    /**
     * Returns only the policy string from getEventNewRegistrantsPolicyInfo, which is always guest
     * or full-user.
     */
    public static String getEventNewRegistrantsPolicy(Context ctx, Row scoInfo) throws Exception {
        return getEventNewRegistrantsPolicyInfo(ctx, scoInfo).getString(FieldName.AF_EVENT_GUEST_POLICY);
    }

    /**
     * Resolves the policy for new registrants, with the account setting taking precedence: no
     * setting gives guest, 'full-user' or 'guest' is used as it is, and any other value enables
     * per-event choice. Then the event's field decides: missing or null gives guest, 'guest' gives
     * guest and any other value gives full-user. is-choice-enabled is true only in this per-event
     * case.
     */
    private static Row getEventNewRegistrantsPolicyInfo(Context ctx, Row scoInfo) throws Exception {
        Row returnValue = Row.emptyRow();
        boolean isChoiceEnabled = false;
        String accountLevelSetting = null;
        String newRegistrantsPolicy;

        // The account level setting decides the policy; any other value lets each event choose.
        Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
        // Only NoData is caught; other errors while reading the account field reach the caller.
        try {
            AclField accountGuestPolicy = new AclField(accountId, FieldName.AF_EVENT_GUEST_POLICY);
            accountLevelSetting = ctx.fetch(accountGuestPolicy).getString(AclField.VALUE);
        } catch (StatusException.NoData noData) {
            logger.debug("Account level setting for new event registrants is not set: approriate AclField entry not found. Ignoring and using the default value: 'guest'");

            //nothing to do here, it'll be handled below.
        }

        if ( null == accountLevelSetting) {
            newRegistrantsPolicy = EventManager.DEFAULT_EVENT_GUEST_POLICY;
        }
        else if (EventManager.EVENT_GUEST_POLICY_TYPE_USER.equals(accountLevelSetting)) {
            newRegistrantsPolicy = EventManager.EVENT_GUEST_POLICY_TYPE_USER;
        } else if (EventManager.EVENT_GUEST_POLICY_TYPE_GUEST.equals(accountLevelSetting)) {
            newRegistrantsPolicy = EventManager.EVENT_GUEST_POLICY_TYPE_GUEST;
        } else {
            isChoiceEnabled = true;
            if (!scoInfo.contains(FieldName.AF_EVENT_GUEST_POLICY) || scoInfo.isNull(FieldName.AF_EVENT_GUEST_POLICY)) {
                newRegistrantsPolicy = EventManager.DEFAULT_EVENT_GUEST_POLICY;
            } else {
                // With per-event choice, an event field of 'guest' gives guest, while 'full-user'
                // or 'Guest' gives full-user, because the comparison is exact and case-sensitive.
                if (EventManager.EVENT_GUEST_POLICY_TYPE_GUEST.equals(scoInfo.getString(FieldName.AF_EVENT_GUEST_POLICY)))
                    newRegistrantsPolicy = EventManager.EVENT_GUEST_POLICY_TYPE_GUEST;
                else {
                    // in all other cases
                    newRegistrantsPolicy = EventManager.EVENT_GUEST_POLICY_TYPE_USER;
                }
            }
        }
        returnValue.set(FieldName.AF_EVENT_GUEST_POLICY, newRegistrantsPolicy);
        returnValue.set("is-choice-enabled", isChoiceEnabled);
        return returnValue;
    }
}
