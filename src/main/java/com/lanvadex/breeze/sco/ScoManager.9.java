package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ActionDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.IDPSocialProviderDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    public static enum ScoPrincipalGroup {

        HOST, INVITED, APPROVED, REGISTERED, ATTENDEE, ABSENTEE, DENIED;
        @Override
        public String toString() {
            // Names are lower case outside the code. valueOfCustom upper-cases them back, so
            // "host" maps to HOST.
            return super.toString().toLowerCase();
        }

        /**
         * An unmatched name throws IllegalArgumentException. A null name throws
         * NullPointerException.
         */
        public static ScoPrincipalGroup valueOfCustom(String customName) {
            return Enum.valueOf(ScoPrincipalGroup.class, customName.toUpperCase());
        }
    };

    private static class DuplicateEvent extends ActionHandler {

        @Override
        public String getName() {
            return "duplicate-event";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "EVENT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // A type in the request is optional, but when present it must be the event type. A
            // duplicate can never be turned into another kind of sco.
            if (req.contains(Sco.TYPE) && !Sco.TYPE_EVENT.equals(req.getString(Sco.TYPE))) {
                throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
            }

            Sco scoInfo = new Sco(ctx.fetch(new Sco(req.getId(Sco.ID))));
            Row sourceEventDetails = ctx.fetch(new EventDetail(scoInfo.getId(Sco.ID)));
            // Events at version 1 cannot be duplicated, whatever the caller's permissions.
            if (EventDetail.EVENT_VERSION_1.equals(sourceEventDetails.getString(EventDetail.EVENT_VERSION))) {
                throw new StatusException.Invalid.NotAllowed(EventDetail.EVENT_VERSION, 0);
            }

            if (!scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
            }

            // The caller needs permission 8 on the event and on its content source. If the source
            // sco is gone, the caller gets NotAvailable. If access to it is refused, the caller
            // gets DeniedOnSourceSco rather than the generic denial.
            ctx.checkPermissions(8L, scoInfo);
            try {
                Id contentSourceId = scoInfo.getId(Sco.SOURCE_ID);
                ctx.fetch(new Sco(contentSourceId));
                ctx.checkPermissions(8L, contentSourceId);
            } catch (StatusException.NoData e) {
                throw new StatusException.NoAccess.NotAvailable();
            } catch (StatusException.NoAccess.Denied ee) {
                throw new StatusException.NoAccess.DeniedOnSourceSco();
            }       

            //Folder where the event has to be duplicated.
            Acl dupEventAcl = new Acl();
            // An explicit target folder also needs permission 8. Without one, the copy goes into
            // the source event's own folder.
            if (req.contains(Sco.FOLDER_ID)) {
                ctx.checkPermissions(8L, req.getId(Sco.FOLDER_ID));
                dupEventAcl.set(Acl.PARENT_ID, req.getId(Sco.FOLDER_ID));
            } else {
                dupEventAcl.set(Acl.PARENT_ID, scoInfo.getId(Sco.FOLDER_ID));
            }
            // This must run before the preferences copy, which reads this ACL's ID.
            ctx.update(dupEventAcl);

            //Checking and updating the preferences of the duplicated event
            Preferences sourceEventPref = new Preferences();
            sourceEventPref.set(Preferences.ID, scoInfo.getId(Sco.ID));
            Row sourceEventPrefInfo = ctx.fetch(sourceEventPref);
            Preferences scoPref = new Preferences(sourceEventPrefInfo);
            scoPref.set(Acl.ID, dupEventAcl.getId(Acl.ID));
            ctx.update(scoPref);

            // Names are not forced to be unique unless the caller asks.
            boolean uniqueName = req.contains("uniqueName") ? req.getBoolean("uniqueName") : false;

            // By default the name is incremented only when the caller gave no new name.
            boolean incrementName = req.contains("incrementName") ? req.getBoolean("incrementName") : !req.contains(Sco.NAME);

            TimeZone originalTz = ctx.getTimezone();
            TimeZone dupTz = AclManager.getTimeZone(ctx, dupEventAcl);
            Sco duplicateEvent;

            // Creation, the seminar checks and the final update all run in the destination
            // folder's timezone, so dates are read in that zone. The finally block restores the
            // caller's timezone even when a check throws.
            try {
                ctx.setTimezone(dupTz);
                duplicateEvent = createOrCopySco(ctx, req, scoInfo, dupEventAcl, true, uniqueName, null, incrementName, true);

                long expSeminarLoad = 0;
                Row quota = null;
                // Expected load comes from the source's seminar setting. If that is missing or not
                // an integer, it falls back to the seminar quota limit. If the quota lookup itself
                // failed, it stays 0.
                try {
                    quota = QuotaManager.getSeminarQuota(ctx, scoInfo.getId(Sco.SOURCE_ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                    String semLoad = AclManager.getAclFieldValue(ctx, scoInfo.getId(Sco.SOURCE_ID), FieldName.AF_SEMINAR_EXPECTED_LOAD);
                    expSeminarLoad = Integer.parseInt(semLoad);
                } catch (Exception e) {
                    if (quota != null) {
                        expSeminarLoad = quota.getLong(AclQuota.LIMIT);
                    }
                }

                // The copy shares the source event's content source, not the event itself.
                duplicateEvent.set(Sco.SOURCE_ID, scoInfo.getId(Sco.SOURCE_ID));
                if (isSeminar(ctx, scoInfo.getId(Sco.SOURCE_ID))) {
                    //throw error if duration exceeds the max allowed duration for Seminar enabled event
                    try {
                        // The duration cap only applies when the request gives both dates. The cap
                        // is compared in milliseconds, so two hours is 7,200,000. Dates not in
                        // yyyy-MM-dd'T'HH:mm form skip the check silently.
                        if (req.contains(Sco.DATE_BEGIN) && req.contains(Sco.DATE_END)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                            Date ds = sdf.parse(req.getString(Sco.DATE_BEGIN));
                            Date de = sdf.parse(req.getString(Sco.DATE_END));
                            if (de.getTime() - ds.getTime() > ConfigProperty.maxEventWithSeminarDuration) {
                                throw new StatusException.Invalid.Range(Sco.DATE_BEGIN, 2, Sco.DATE_END, null);
                            }
                        }
                    } catch (ParseException ex) {}
                    
                    // The conflict and load check uses the duplicate's dates as created, not the
                    // raw request values.
                    ScoManager.checkSessionConflictAndLoad(ctx, duplicateEvent, expSeminarLoad, 
                            duplicateEvent.getDate(Sco.DATE_BEGIN), duplicateEvent.getDate(Sco.DATE_END));

                    // The resolved expected load is stored on the duplicate, so later checks on it
                    // see the same figure.
                    AclField af = new AclField();
                    af.set(AclField.ID, duplicateEvent.getId(Sco.ID));
                    af.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
                    af.set(AclField.VALUE, expSeminarLoad);
                    ctx.update(af);
                }

                ctx.update(duplicateEvent);
            } finally {
                ctx.setTimezone(originalTz);
            }

            // Copy the acl fields of the source event
            AclManager.copyAclFields(ctx, scoInfo.getId(Sco.ID), dupEventAcl);

            // Adding the Principal for the Duplicated Event
            ActionRequest scoPrincipalReq = new ActionRequest(new HashMap(), ctx);
            // Each event gets its own event-group principal. Both its name and its login are the
            // duplicate's name.
            scoPrincipalReq.set(Principal.ACCOUNT_ID, scoInfo.getId(Sco.ACCOUNT_ID));
            scoPrincipalReq.set(Principal.NAME, duplicateEvent.getString(Principal.NAME));
            scoPrincipalReq.set(Principal.TYPE, Principal.TYPE_EVENT_GROUP);
            scoPrincipalReq.set(Principal.HAS_CHILDREN, true);
            scoPrincipalReq.set(Principal.IS_PRIMARY, false);
            scoPrincipalReq.set(Principal.IS_HIDDEN, false);
            scoPrincipalReq.set(Principal.DESCRIPTION, "{event-group}");
            scoPrincipalReq.set(Principal.LOGIN, duplicateEvent.getString(Principal.NAME));
            scoPrincipalReq.set(Sco.ID, duplicateEvent.getId(Sco.ID));
            ctx.dispatch("sco-principal-update", scoPrincipalReq, resp);

            // Updating the Hosts/Presenters for the Duplicated Event
            ActionRequest permisisonReq = new ActionRequest(new HashMap(), ctx);
            // The logged-in user becomes host of the copy. Their own view entry mirrors the
            // source: it is kept if they held view on the source, and removed otherwise.
            permisisonReq.set(Acl.ID, duplicateEvent.getString(Sco.ID));
            permisisonReq.set("owner-permission-id", AclEntry.HOST);
            permisisonReq.set(Principal.ID, Principal.ID_LOGGED_IN);
            
            AclEntry srcEventHostEntry = new AclEntry();
            srcEventHostEntry.set(AclEntry.ID, scoInfo.getId(Sco.ID));
            srcEventHostEntry.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);
            srcEventHostEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);            
            try {
                ctx.fetch(srcEventHostEntry);
                permisisonReq.set(Permission.ID, "view");
                
            } catch(StatusException.NoData e) {
                permisisonReq.set(Permission.ID, "remove");
            }
            
            ctx.dispatch("permissions-update", permisisonReq, resp);

            // Event details are cloned from the source and only re-keyed to the new event.
            EventDetail dupEventDetail = new EventDetail(sourceEventDetails);
            dupEventDetail.set(EventDetail.EVENT_ID, duplicateEvent.getId(Sco.ID));
            ctx.update(dupEventDetail);

            // Copy all the tag information
            EventDAL.updateAclTags(ctx, duplicateEvent, scoInfo.getId(Sco.ID));
            IDPSocialProviderDAL.duplicateSocialProvidersToAnEvent(ctx, scoInfo.getId(Sco.ACCOUNT_ID), scoInfo.getId(Sco.ID), duplicateEvent.getId(Sco.ID));

            // Copying the Asset from the parent Sco into the Duplicated Sco
            Asset dupAsset = null;
            // A source without an output asset lands in the NoData branch. There the copy gets an
            // empty input asset at version 0 and a build-input run instead.
            try {
                dupAsset = copyAssetToNewSco(ctx, scoInfo, duplicateEvent, ScoAsset.TYPE_OUTPUT, false, true);
                
                // Copy all the asset interactions
                Row sourceAsset = ScoDAL.getAsset(ctx, scoInfo.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
                Rows sourceAssetInteractions = ScoDAL.getAssetInteractions(ctx, sourceAsset.getId(Asset.ID));
                for (Iterator iter = sourceAssetInteractions.iterator(); iter.hasNext();) {
                    Row sourceAssetInteraction = (Row) iter.next();

                    AssetInteraction dupAssetInteraction = new AssetInteraction();
                    // Each copied interaction gets a fresh ID. SOURCE_INTERACTION_ID is carried
                    // over from the source row's own SOURCE_INTERACTION_ID.
                    dupAssetInteraction.set(AssetInteraction.ID, ctx.getNextId());
                    dupAssetInteraction.set(AssetInteraction.SOURCE_INTERACTION_ID, sourceAssetInteraction.getId(AssetInteraction.SOURCE_INTERACTION_ID));
                    dupAssetInteraction.set(AssetInteraction.ASSET_ID, dupAsset);
                    dupAssetInteraction.set(AssetInteraction.NAME, sourceAssetInteraction.getString(AssetInteraction.NAME));
                    dupAssetInteraction.set(AssetInteraction.TYPE, sourceAssetInteraction.getLong(AssetInteraction.TYPE));
                    dupAssetInteraction.set(AssetInteraction.DISPLAY_SEQ, sourceAssetInteraction.getLong(AssetInteraction.DISPLAY_SEQ));
                    dupAssetInteraction.set(AssetInteraction.DESCRIPTION, sourceAssetInteraction.getString(AssetInteraction.DESCRIPTION));
                    dupAssetInteraction.set(AssetInteraction.IS_REQUIRED, sourceAssetInteraction.getBoolean(AssetInteraction.IS_REQUIRED));
                    dupAssetInteraction.set(AssetInteraction.DEFAULT_VALUE, sourceAssetInteraction.getString(AssetInteraction.DEFAULT_VALUE));
                    ctx.update(dupAssetInteraction);

                    // Copy all the asset responses
                    try {
                        ScoDAL.duplicateAssetResponses(ctx, sourceAssetInteraction.getId(AssetInteraction.ID),
                                dupAssetInteraction.getString(AssetInteraction.ID));
                    } catch (Exception e) {
                    }
                }
            } catch (StatusException.NoData e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("EventManager.DuplicateEvent: Exceptions while copying the asset from sco  " + scoInfo + " to " + duplicateEvent);
                }
                DataManager.createAsset(ctx, duplicateEvent, ScoAsset.TYPE_INPUT, 0L);
                ActionRequest buildInputActionReq = new ActionRequest(new HashMap(), ctx);
                buildInputActionReq.set(Sco.ID, duplicateEvent);
                ctx.dispatch("build-input", buildInputActionReq, resp);
            }

            // Create action using template resource associated with the duplicate sco
            Rows sourceActionInfos = ActionDAL.getActionRow(ctx, scoInfo.getId(Sco.ID), Action.TYPE_NOTIFY);
            // Every notify action gets its own ACL, owned by the current user and parented to the
            // duplicate.
            for (Iterator<Row> iter = sourceActionInfos.iterator(); iter.hasNext();) {
                Row sourceActionInfo = iter.next();
                Acl actionAcl = new Acl();
                actionAcl.set(Acl.OWNER_PRINCIPAL_ID, ctx.getUser());
                actionAcl.set(Acl.PARENT_ID, duplicateEvent.getId(Sco.ID));
                ctx.update(actionAcl);
                Action dupAction = new Action();
                dupAction.set(Action.ID, actionAcl);
                dupAction.set(Action.TYPE, sourceActionInfo.getString(Action.TYPE));
                dupAction.set(Action.ZONE_ID, sourceActionInfo.getString(Action.ZONE_ID));
                dupAction.set(Action.ACL_ID, duplicateEvent.getId(Sco.ID));
                dupAction.set(Action.TEMPLATE_ID, sourceActionInfo.getId(Action.TEMPLATE_ID));
                dupAction.set(Action.DATE_SCHEDULED, sourceActionInfo.getDate(Action.DATE_SCHEDULED));
                dupAction.set(Action.BODY, sourceActionInfo.getString(Action.BODY));
                String sourceActionTemplate = sourceActionInfo.getString(Action.TEMPLATE_ID);
                String sourceActionStatus = sourceActionInfo.getString(Action.STATUS);
                // Aborted actions stay aborted. Reminder, absentee follow-up, invite, thank-you
                // and custom templates restart as new. Any other template is recorded as complete
                // with the source's completion date.
                if (sourceActionStatus.equals(Action.STATUS_ABORTED)) {
                    dupAction.set(Action.STATUS, sourceActionInfo.getString(Action.STATUS));
                } else if (sourceActionTemplate.equals(Action.EVENT_REMINDER) || sourceActionTemplate.equals(Action.EVENT_ABSENTEE_FOLLOW_UP) || sourceActionTemplate.equals(Action.EVENT_INVITE) || sourceActionTemplate.equals(Action.EVENT_THANK_YOU) || sourceActionTemplate.equals(Action.EVENT_CUSTOM)) {
                    dupAction.set(Action.STATUS, Action.STATUS_NEW);
                } else {
                    dupAction.set(Action.STATUS, Action.STATUS_COMPLETE);
                    dupAction.set(Action.DATE_COMPLETED, sourceActionInfo.getDate(Action.DATE_COMPLETED));
                }
                ctx.update(dupAction);
                copyEventAclField(ctx, sourceActionInfo.getId(Action.ID), actionAcl, duplicateEvent);
                // Copy the mail detail related information for the action
                EventDAL.copyEmailDetails(ctx, dupAction, sourceActionInfo.getId(EmailDetail.ACTION_ID));
            }

            // The response carries the duplicate sco.
            resp.add("sco", duplicateEvent);
        }
    }

    private static class ScoPrincipalList extends ActionHandler {

        @Override
        public String getName() {
            return "sco-principal-list";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id scoId = req.getId(Sco.ID);
            String reqGroup = req.getString("group");

            // Permission is checked before the group is parsed. An unauthorised caller is refused
            // even when the group is bad.
            ctx.checkPermissions(8L, scoId);

            ScoPrincipalGroup reqGroupEnum = null;
            // A missing or unknown group becomes NoSuchItem. The lookup ignores case, so "Host"
            // and "HOST" both match.
            try {
                reqGroupEnum = ScoPrincipalGroup.valueOfCustom(reqGroup);
            } catch (Exception e) {
                throw new StatusException.Invalid.NoSuchItem("group", 0);
            }

            Rows rows = ScoManager.getPrincipalbyScoGroup(ctx, scoId, reqGroupEnum, null, DBRows.ResultType.LIST);
            resp.add("sco-group", "principal", rows);
        }
    }

    private static class SeminarLicenseGracePeriod extends ActionHandler {

        @Override
        public String getName() {
            return "seminar-license-graceperiod";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // The sco ID must be present and non-empty.
            if (!req.contains(Sco.ID) || req.getString(Sco.ID) == null || req.getString(Sco.ID).equals("")) {
                throw new StatusException.Invalid.NotAllowed(Sco.ID, 0);
            }
            // A non-seminar sco gets an empty row with no permission check.
            Row seminarInfo = Row.emptyRow();
            if (QuotaManager.isSeminar(ctx, req.getId(Sco.ID))) {
                ctx.checkPermissions(4L, req.getId(Sco.ID));

                long quotaGracePeriod = 0;
                try {
                    quotaGracePeriod = QuotaManager.getQuotaGracePeriodStatus(ctx, req.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                    seminarInfo.set("quota-grace-info", quotaGracePeriod);
                    // Any positive grace status counts as being in the grace period.
                    if (quotaGracePeriod > 0) {
                        seminarInfo.set("grace-period", "true");
                    } else {
                        seminarInfo.set("grace-period", "false");
                    }
                } catch (Exception e) {
                    seminarInfo.set("quota-grace-info", quotaGracePeriod);
                }
            }
            resp.add("semlicense-grace-info", seminarInfo);
        }
    }

    public static Rows getPrincipalbyScoGroup(Context ctx, Id scoId, ScoPrincipalGroup reqGroupEnum, String login,
            DBRows.ResultType resultType) throws Exception {
        String[] permissions = getPermissionsForScoGroup(reqGroupEnum);
        int group;
        // Only attendee and absentee map to a group code, 1 and 2. Every other group passes -1.
        if (ScoPrincipalGroup.ATTENDEE.equals(reqGroupEnum)) {
            group = 1;
        } else if (ScoPrincipalGroup.ABSENTEE.equals(reqGroupEnum)) {
            group = 2;
        } else {
            group = -1;
        }
        return ScoDAL.getPrincipalbyScoGroup(ctx, scoId, group, permissions, login, resultType);
    }

    /**
     * Every constant is handled, so a non-null group always yields a non-empty array. A null group
     * throws at the switch. Absentee asks for the same permissions as approved. Attendee also
     * counts invited and evil-host entries.
     */
    public static String[] getPermissionsForScoGroup(ScoPrincipalGroup reqGroupEnum) {
        String[] permissions = null;
        switch (reqGroupEnum) {
            case HOST:
                permissions = new String[]{AclEntry.HOST};
                break;
            case INVITED:
                permissions = new String[]{AclEntry.INVITED, AclEntry.HOST};
                break;
            case REGISTERED:
                permissions = new String[]{AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST, AclEntry.PENDING, AclEntry.DENIED};
                break;
            case APPROVED:
                permissions = new String[]{AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST};
                break;
            case ATTENDEE:
                permissions = new String[]{AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.INVITED, AclEntry.HOST, AclEntry.EVIL_HOST};
                break;
            case ABSENTEE:
                permissions = new String[]{AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST};
                break;
            case DENIED:
                permissions = new String[]{AclEntry.DENIED};
                break;
        }
        return permissions;
    }

    /**
     * The version is 0 unless copyVersion is set.
     */
    private static Asset copyAssetToNewSco(Context ctx, Sco sourceSco, Sco destSco, String type, boolean copyVersion, boolean copyAssetInteraction) throws Exception {
        long version = 0;
        if (copyVersion) {
            version = getMaxVersion(ctx, sourceSco);
        }
        Row sourceAsset = ScoDAL.getAsset(ctx, sourceSco.getId(Sco.ID), type);

        // Install the source asset
        ActionRequest actionReq = new ActionRequest(new HashMap(), ctx);
        actionReq.set("asset-id", sourceAsset.getId(Asset.ID));
        ctx.dispatch("asset-install", actionReq, new ActionResponse());

        // Create the Asset Record for the newly duplicated sco
        Asset destAsset = DataManager.createAsset(ctx, destSco, type, version);
        // Create assethost record for the asset
        AssetHost aHost = new AssetHost(destAsset.getId(Asset.ID));
        // The asset host record ties the new asset to this server.
        aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
        aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
        ctx.update(aHost);
        // Copy the files from the content folder to the destination location
        ShellUtil.copyFiles(
                new File(ConfigProperty.contentPath + sourceAsset.getString("physical-path")),
                new File(ConfigProperty.contentPath + destAsset.getString("physical-path")), null);
        ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
        deployReq.set("asset-id", destAsset.getId(Asset.ID));
        // The copy is deployed without archiving.
        deployReq.set("archive", false);
        ctx.dispatch("asset-deploy", deployReq, new ActionResponse());

        return destAsset;
    }

}
