package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.NamedVCRoom;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.training.TrainingManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    //
    // Sco Actions
    //
    private static class ScoUpdate extends ActionHandler
    {
        public long getAccess()
        {
            return 1L;
        }


        public String getModuleId() { return "SCO"; }


        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception
        {
            // The empty URL is removed before the Sco is built from the request on the next lines,
            // so an empty value never reaches the stored row. A new sco then gets its URL from
            // sco.setURL().
            if(req.contains(Sco.URL) && req.getString(Sco.URL).equals("")) {
                req.remove(Sco.URL);
            }

            boolean newSco = false;

            Sco sco = new Sco(req);
            validateContentFileType(req);

            validateScoIdEventType(req, "ScoUpdate");

            //block renaming of the current resource folder
            blockRenamingCurrResourceFolder(ctx, sco);

            // A request with no id but with a folder id is a create. An ACL row is allocated under
            // the folder first, which needs permission 8 on that folder, and its generated id
            // becomes the sco id. The later fetch of the sco then throws NoData and control goes
            // to the creation branch.
            if(!req.contains(Sco.ID) && req.contains(Sco.FOLDER_ID)) {
                ctx.checkPermissions(8L, req.getId(Sco.FOLDER_ID));
                Row acl = new Acl();
                acl.set(Acl.PARENT_ID, req.getId(Sco.FOLDER_ID));
                ctx.update(acl);
                sco.set(Sco.ID, acl.getId(Acl.ID));
            }

            // aclSco starts as the sco's own ACL row. For an event it is replaced by the attached
            // content's ACL row, so the parent checked below is the content's parent.
            Row aclSco = ctx.fetch(new Acl((Id)sco));
            boolean isFolder = false, isContent=false, isMeeting=false, isLookupSchedule=true;
            if(sco.contains(Sco.TYPE)) {
                if(sco.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)) {
                    isFolder=true;
                }
                if(sco.getString(Sco.TYPE).equals(Sco.TYPE_CONTENT)) {
                    isContent=true;
                }
                if(sco.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)) {
                    isMeeting=true;
                }
            }
            // "set-account-id" makes the sco count as a folder, which keeps it out of the seminar
            // quota and load checks.
            if(req.contains("set-account-id")) {
                isFolder=true;
            }

            Row eventContentSco = null;
            Row eventPrevContentSco = null;
            boolean isEventContentScoSeminar = false, isEventPrevContentScoSeminar = false;

            // The event's content is the request's source id when given, otherwise the content
            // already attached. NoData means nothing is attached yet.
            if (sco.contains(Sco.ID) && EventManager.isEvent(ctx, sco.getId(Sco.ID)))
            {
                try
                {
                    eventPrevContentSco = ctx.fetch(new Sco(EventManager.getEventContent(ctx,  sco.getId(Sco.ID))));
                }
                catch(StatusException.NoData e)
                {
                }

                if (req.contains(Sco.SOURCE_ID))
                {
                    eventContentSco = new Sco(req.getId(Sco.SOURCE_ID));
                }
                else  if(eventPrevContentSco == null )
                {
                    logger.info("unable to retrieve source-sco-id or the selected-content-info yet for this event");
                    logger.info("if a seminar is attached to this event then, its schedule or load is " +
                            "not validated yet for load calculations");
                }
                else
                {
                    eventContentSco = eventPrevContentSco;
                }

                if(eventContentSco != null)
                {
                    aclSco = ctx.fetch(new Acl(eventContentSco.getId(Sco.ID)));
                }
            }

            Row parentSco = null;
            try {
                // If the parent cannot be fetched, parentSco stays null. All seminar checks are
                // then skipped, and so is the parent condition of the duration check.
                parentSco = ctx.fetch(new Sco(aclSco.getId(Acl.PARENT_ID)));
            }
            catch(StatusException.NoData e) {
            }
            if(parentSco != null) {
                boolean isTree = Sco.TYPE_TREE.equals(parentSco.getString(Sco.TYPE));

                // Only scos that are not folders or content, sitting directly in a seminar rather
                // than a tree, go through quota and load checks.
                if(QuotaManager.isSeminar(ctx, parentSco.getId(Sco.ID))
                        && !isFolder && !isContent && !isTree ) {
                    Row quota = QuotaManager.getSeminarQuota(ctx, parentSco.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                    // For a named-webinar quota, a caller not logged in counts as having no
                    // license. Denial applies only when the request selects the user webinar or
                    // the sco is a meeting.
                    if(quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)) {
                        Id webinarLicense;
                        try {
                            webinarLicense = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
                        }
                        catch (StatusException.NoAccess.NoLogin e) {
                            webinarLicense = null;
                        }
                        if((webinarLicense == null || !isScoEqualOrChild(ctx, webinarLicense, quota.getId(AclQuota.ID))) &&
                                (req.contains("user-webinar-selected") || isMeeting)) {
                            throw new StatusException.NoAccess.Denied();
                        }
                    }

                    // evtSco is the stored row with its source set to the content's ACL id. It
                    // keeps the stored dates unless both new dates are given and at least one
                    // differs.
                    if(eventContentSco != null){
                        Row evtSco = ctx.fetch(sco);
                        evtSco.set(Sco.SOURCE_ID, aclSco.getId(Acl.ID));

                        Date dateBeginBasedOnTz = evtSco.getDate(Sco.DATE_BEGIN);
                        Date dateEndBasedOnTz = evtSco.getDate(Sco.DATE_END);

                        if (req.contains(Sco.DATE_BEGIN) && req.contains(Sco.DATE_END) &&
                                (!req.getDate(Sco.DATE_BEGIN).equals(evtSco.getDate(Sco.DATE_BEGIN)) ||
                                !req.getDate(Sco.DATE_END).equals(evtSco.getDate(Sco.DATE_END))
                                )
                           )
                        {
                            evtSco.set(Sco.DATE_BEGIN, req.getDate(Sco.DATE_BEGIN));
                            evtSco.set(Sco.DATE_END, req.getDate(Sco.DATE_END));

                            // The request's "time-zone-id" wins; otherwise the sco's own time zone
                            // is used.
                            TimeZone timeZone = (req.contains("time-zone-id") ? ACLDAL.getTimeZoneByTimeZoneId(ctx,req.getId("time-zone-id"))
                                    : AclManager.getTimeZone(ctx,evtSco.getId(Sco.ID)));

                            dateBeginBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone(ctx,req.getDate(Sco.DATE_BEGIN),timeZone);
                            dateEndBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone(ctx,req.getDate(Sco.DATE_END), timeZone);
                        }

                        long newload = getNewSeminarLoad(ctx, req, parentSco, true);

                        // Under quota-based licensing, a large seminar must begin at least
                        // largeSeminarScheduleBuffer minutes from now. With a buffer of 30, a
                        // begin earlier than now + 1,800,000 ms is rejected.
                        if (isLargeSeminar(ctx, parentSco.getId(Sco.ID)) )
                        {
                            if(ConfigProperty.licenseQuotaBasedSessionType)
                            {
                                long now = System.currentTimeMillis();
                                String quotaThreshold = Integer.toString(ConfigProperty.quotaValueSemLicenseViolationThreshold);
                                String scheduleBuffer = Integer.toString(ConfigProperty.largeSeminarScheduleBuffer);
                                if (evtSco.getDate(Sco.DATE_BEGIN).getTime() < (now + (ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000))) {
                                    throw new StatusException.Invalid.LargrSessionScheduleError(Sco.DATE_BEGIN, 0, quotaThreshold, scheduleBuffer);
                                }
                            }
                        }

                        // The conflict and load check runs before the expected load is stored, so
                        // a rejected schedule leaves the stored load unchanged.
                        checkSessionConflictAndLoad(ctx, evtSco, newload, dateBeginBasedOnTz, dateEndBasedOnTz);

                        AclField af = new AclField();
			            af.set(AclField.ID, sco.getId(Sco.ID));
                        af.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
                        af.set(AclField.VALUE, newload);
                        ctx.update(af);
                    }
                }
            }

            // The context language is only a default for create requests, that is, requests
            // without an id.
            if (!sco.contains(Sco.LANG) && !req.contains(Sco.ID)) {
                //by default initialize the sco with the context's current language
                sco.set(Sco.LANG, ctx.getLanguage());
            }

            ctx.checkPermissions(8L, sco);

            String type = null;
            String icon = null;
            try {
                Row scoInfo = ctx.fetch(sco);
                type = scoInfo.getString(Sco.TYPE);
                icon = scoInfo.getString(Sco.ICON);
                if(sco.contains(Sco.NAME)) {
                    sco.set(Sco.NAME, sco.getString(Sco.NAME).trim());
                }
                // The type of an existing sco cannot change. Any different type in the request is
                // rejected with code 0.
                if(req.contains(Sco.TYPE) && !req.getString(Sco.TYPE).equals(type)) {
                    throw new StatusException.Invalid.Format(Sco.TYPE, 0);
                }

                // Exceptions from the virtual classroom permission check propagate and stop the
                // update.
                if(type.equals(Sco.TYPE_MEETING) && scoInfo.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM)) {
                    Map map = new HashMap();
                    ActionRequest aReq = new ActionRequest(map, ctx);
                    ctx.dispatch("virtual-classroom-permissions-check", aReq, resp);
                }

                if (sco.contains(Sco.SOURCE_ID)) {
                    Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                    // Plain content with a source gets the source's assets and fields here.
                    // Courses are resolved through links further down instead.
                    if (Sco.TYPE_CONTENT.equals(type) && !Sco.ICON_COURSE.equals(icon)) {
                        updateAssets(ctx, new Sco(ctx, sourceSco), sco);
                        AclManager.copyAclFields(ctx, sco.getId(Sco.SOURCE_ID), sco.getId(Sco.ID));
                    }

                    // Language is inherited from the source only when neither the stored row nor
                    // the request has one.
                    if (scoInfo.getString(Sco.LANG) == null && (!req.contains(Sco.LANG))) {
                        sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));
                    }
                }

                if(type.equals(Sco.TYPE_EVENT)){
                    // Event dates are converted with the request's time zone. They are saved while
                    // the context is in GMT so the converted values are stored without a second
                    // shift, and the context zone is set back afterwards.
                    if(req.contains(Preferences.TIME_ZONE_ID) && req.contains(Sco.DATE_BEGIN) && req.contains(Sco.DATE_END)) {
                        TimeZone originalTz = ctx.getTimezone();
                        ctx.setTimezone(TimeZone.getTimeZone("GMT"));

                        TimeZone timeZone = ACLDAL.getTimeZoneByTimeZoneId(ctx,req.getId(Preferences.TIME_ZONE_ID));

                        Date dateBeginBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone(ctx,req.getDate(Sco.DATE_BEGIN),timeZone);
                        Date dateEndBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone(ctx,req.getDate(Sco.DATE_END), timeZone);

                        sco.set(Sco.DATE_BEGIN, dateBeginBasedOnTz);
                        sco.set(Sco.DATE_END, dateEndBasedOnTz);

                        ctx.update(sco);

                        ctx.setTimezone(originalTz);
                    }
                    else {
                        ctx.update(sco);
                    }
                }
                else if(req.contains(Preferences.TIME_ZONE_ID)){
                    TimeZone originalTz=ctx.getTimezone();
                    ctx.setTimezone(AclManager.getTimeZone(ctx,sco.getId(Sco.ID)));
                    ctx.update(sco);
                    ctx.setTimezone(originalTz);
                }
                else {
                    ctx.update(sco);
                }
            }
            catch(StatusException.NoData e) {
                // NoData means the sco row does not exist yet, but its ACL row must. Folder and
                // account come from the ACL parent, and version starts at 0.
                newSco = true;
                Row acl = ctx.fetch(new Acl((Id)sco));
                Row parent = ctx.fetch(new Sco(acl.getId(Acl.PARENT_ID)));
                sco.set(Sco.FOLDER_ID, parent.getId(Sco.ID));
                sco.set(Sco.ACCOUNT_ID, parent.getId(Sco.ACCOUNT_ID));
                sco.set(Sco.VERSION, 0L);
                // Type defaults to content. Name is trimmed, or set to "" for every type except
                // links.
                if(!sco.contains(Sco.TYPE)) {
                    sco.set(Sco.TYPE, Sco.TYPE_CONTENT);
                }

                type = sco.getString(Sco.TYPE);
                if(sco.contains(Sco.NAME)) {
                    sco.set(Sco.NAME, sco.getString(Sco.NAME).trim());
                } else if(!Sco.TYPE_LINK.equals(type)) {
                    sco.set(Sco.NAME, "");
                }

                // With copy-source-metadata true, the new sco is built by copyOrLink from the
                // source instead of from the request fields. An archive link source is replaced by
                // the archive it points to, and any failure there keeps the original source.
                if (sco.contains(Sco.SOURCE_ID) && req.contains("copy-source-metadata")
                        && req.getBoolean("copy-source-metadata")) {
                    Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                    try {
                        if (Sco.TYPE_LINK.equals(sourceSco.getString(Sco.TYPE)) && Sco.ICON_ARCHIVE.equals(sourceSco.getString(Sco.ICON)))
                        {
                            Row sourceArchiveSco = ctx.fetch(new Sco(sourceSco.getId(Sco.SOURCE_ID)));
                            sourceSco = sourceArchiveSco;
                        }
                    }
                    catch(Exception e1) {}

                    if (req.contains(Sco.DISPLAY_SEQ))
                    {
                        sourceSco.set(Sco.DISPLAY_SEQ, req.getLong(Sco.DISPLAY_SEQ));
                    }

                    boolean incrementName = req.contains("increment-name") && req.getBoolean("increment-name");

                    sco = copyOrLink(ctx,
                            new Sco(ctx, sourceSco),
                            new Acl(acl),
                            Sco.TYPE_CONTENT.equals(type),
                            false,
                            (!req.contains(Sco.ICON)) ? null : req.getString(Sco.ICON), incrementName);
                } else {
                    // Icon defaults to the type string.
                    if(!sco.contains(Sco.ICON)) {
                        sco.set(Sco.ICON, sco.getString(Sco.TYPE));
                    }

                    if(sco.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) && sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM)) {
                        Map map = new HashMap();
                        ActionRequest aReq = new ActionRequest(map, ctx);
                        ctx.dispatch("virtual-classroom-permissions-check", aReq, resp);
                        Id myOwnerId = ScoDAL.getMyScoOwnerPrincipalId(ctx, sco.getId(Sco.FOLDER_ID), sco.getId(Sco.ACCOUNT_ID));

                        // A named virtual manager with no owner principal for this folder and
                        // account gets the account's named VC license assigned to the new room.
                        if (ctx.isNamedVirtualManager() && myOwnerId == null) {
                            Row licenseSco = ScoDAL.getNamedVCLicenseSco(ctx, sco.getId(Sco.ACCOUNT_ID));

                            //Automatically assign virtual room license to the named virtual manager
                            NamedVCRoom room = new NamedVCRoom();
                            room.set(NamedVCRoom.ID, acl.getId(Acl.ID));
                            room.set(NamedVCRoom.PRINCIPAL_ID, ctx.getUser());
                            room.set(NamedVCRoom.LICENSE_ID, licenseSco.getId(Sco.ID));
                            ctx.update(room);
                        }
                    }

                    // A folder that belongs to a curriculum may not be created inside another
                    // folder. NoData from either lookup skips the check.
                    if(sco.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)){
                        try{
                            TrainingManager.fetchCurriculumBySco(ctx,sco);
                            Row parentScoInfo=ctx.fetch(new Sco(sco.getId(Sco.FOLDER_ID)));
                            if(parentScoInfo.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)){
                                throw new StatusException.Invalid.IllegalParent(LearningPath.CURRICULUM_ID, 4);
                            }
                        } catch(StatusException.NoData data){
                        }
                    }
                    if(req.contains(Sco.URL) && req.getString(Sco.URL).length()>0){
                        req.set(Sco.URL,Sco.validateUrlFragment(req.getString(Sco.URL)));
                    } else {
                        sco.setURL();
                    }

                    // Preferences are copied from the user's when logged in, else from the
                    // parent's account. They are saved under the new sco id before getTimeZone
                    // reads them below.
                    Row accountPreferences = ctx.fetch(new Preferences(ctx.isLoggedIn() ? ctx.getUser() :
                                                                              parent.getId(Sco.ACCOUNT_ID)));
                    Preferences scoPreferences = new Preferences(accountPreferences);
                    scoPreferences.set(Preferences.ID, sco.getId(Sco.ID));

                    if (req.contains(Preferences.TIME_ZONE_ID)){
                        scoPreferences.set(Preferences.TIME_ZONE_ID, req.getId(Preferences.TIME_ZONE_ID));
                    }
                    ctx.update(scoPreferences);

                    TimeZone originalTz = ctx.getTimezone();
                    ctx.setTimezone(AclManager.getTimeZone(ctx, sco.getId(Sco.ID)));

                    if(!req.contains(Sco.LANG)) {
                        sco.set(Sco.LANG, scoPreferences.getString(Preferences.LANG));
                    }

                    ctx.update(sco);

                    ctx.setTimezone(originalTz);

                    icon = sco.getString(Sco.ICON);
                }
            }
            // Duration limit for events that are seminar events or sit under a seminar. Dates are
            // parsed as yyyy-MM-dd'T'HH:mm, and a parse failure skips the check. With a limit of
            // 3,600,000, 10:00 to 11:01 is rejected.
            if(EventManager.isEvent(ctx, sco.getId(Sco.ID))
                    && ((req.contains("event-type") && "seminar".equalsIgnoreCase(req.getString("event-type"))
                    || parentSco != null && (isSeminar(ctx, parentSco.getId(Sco.ID)))))){ // durations check
                try
                {
                    if(req.contains(Sco.DATE_BEGIN) && req.contains(Sco.DATE_END)){
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                        Date ds = sdf.parse(req.getString(Sco.DATE_BEGIN));
                        Date de = sdf.parse(req.getString(Sco.DATE_END));
                        if(de.getTime() - ds.getTime() > ConfigProperty.maxEventWithSeminarDuration){
                            throw new StatusException.Invalid.Range(Sco.DATE_BEGIN, 2, Sco.DATE_END, null);
                        }
                    }
                }
                catch (ParseException exception)
                {
                }
            }

            // For courses and course links, resolve the underlying source through any links
            // and copy its assets and fields onto this sco.
            Row courseSourceSco = null;
            // type and icon come from the stored row on update, or from the new sco on create.
            boolean isCourse = Sco.TYPE_CONTENT.equals(type) && Sco.ICON_COURSE.equals(icon);
            boolean isCourseLink = Sco.TYPE_LINK.equals(type) && Sco.ICON_COURSE.equals(icon);
            String scoTag = "";
            if (icon != null && sco.contains(Sco.SOURCE_ID) && (isCourse || isCourseLink)) {
                try {
                    // The tag is read before copyAclFields can overwrite it, and is written back
                    // further down. Any failure while reading leaves it "".
                    scoTag = ctx.fetch(new AclField(sco.getId(Sco.ID), FieldName.AF_SCO_TAG)).getString(AclField.VALUE);
                } catch (Exception e){}

                courseSourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));

                // Follows links until a sco that is not a link is reached.
                while (Sco.TYPE_LINK.equals(courseSourceSco.getString(Sco.TYPE))) {
                    courseSourceSco = ctx.fetch(new Sco(courseSourceSco.getId(Sco.SOURCE_ID)));
                }
                updateAssets(ctx, new Sco(ctx, courseSourceSco), sco);
                AclManager.copyAclFields(ctx, courseSourceSco.getId(Sco.ID), sco.getId(Sco.ID));
            }

            if(sco.contains(Sco.SOURCE_ID)){
                Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                String sourceScoType = sourceSco.getString(Sco.TYPE), sourceScoIcon = sourceSco.getString(Sco.ICON);

                // Content must have a content source. A course or course link passes if its
                // resolved source is content.
                if(Sco.TYPE_CONTENT.equals(type) &&
                        !Sco.TYPE_CONTENT.equals(sourceScoType) &&
                        !((isCourse || isCourseLink) && courseSourceSco != null &&
                                Sco.TYPE_CONTENT.equals(courseSourceSco.getString(Sco.TYPE)))) {
                    throw new StatusException.Invalid.Format(Sco.TYPE, 7);
                }

                if(Sco.TYPE_MEETING.equals(type) && !Sco.TYPE_MEETING.equals(sourceScoType)) {
                    throw new StatusException.Invalid.Format(Sco.TYPE, 7);
                }

                // Fields are copied from the source unless the sco is a meeting and both it and
                // its source are virtual classrooms.
                if(!Sco.TYPE_MEETING.equals(type) || !Sco.ICON_VIRTUAL_CLASSROOM.equals(icon) || !Sco.ICON_VIRTUAL_CLASSROOM.equals(sourceScoIcon)) {
                    AclManager.copyAclFields(ctx, sco.getId(Sco.SOURCE_ID), sco.getId(Sco.ID));
                }

                // A link may not point at another link.
                if(Sco.TYPE_LINK.equals(type) && Sco.TYPE_LINK.equals(sourceScoType)) {
                    throw new StatusException.Invalid.Format(Sco.TYPE, 7);
                }
            }

            // Update all links for this sco
            if (req.contains("update-links") && req.getBoolean("update-links")) {
                updateLinks(ctx, sco);
            }

            // The flag is stored whatever its value, but links are updated only when it is true.
            if (req.contains("update-links"))
            {
                AclField aclField = new AclField(sco.getId(Sco.ID), FieldName.AF_UPDATE_LINKED_ITEM);
                aclField.set(AclField.VALUE, req.getBoolean("update-links"));
                ctx.update(aclField);
            }

            if(Sco.ICON_VIRTUAL_CLASSROOM.equals(icon) && req.contains("suspend-room")){
                AclField aclField = new AclField(sco.getId(Sco.ID), FieldName.AF_SUSPEND_ROOM);
                aclField.set(AclField.VALUE, req.getBoolean("suspend-room"));
                ctx.update(aclField);
            }

            if((isCourse || isCourseLink) && scoTag != null && !scoTag.isEmpty()){
                AclField aclField = new AclField(sco.getId(Sco.ID), FieldName.AF_SCO_TAG);
                aclField.set(AclField.VALUE, scoTag);
                ctx.update(aclField);
            }

            if (newSco) {
                // Re-fetched so the response carries the stored values.
                Row newScoInfo = ctx.fetch(sco);

                Sco s = new Sco(ctx, newScoInfo);

                if (s.contains(""))
                    ;

                resp.add("sco", s);
            }

            //Update resource folder when curriculum is created/updated
            if(Sco.TYPE_CURRICULUM.equals(type) && req.contains("curriculum-id")){
                ctx.dispatch("resource-folder-update",req,resp);
            }

            if(Sco.TYPE_EVENT.equals(type)){
                Row evtSco = ctx.fetch(sco);

                // Activation is scheduled once the event has both a begin date and a source, and
                // this request supplied one of them.
                if((sco.contains(Sco.DATE_BEGIN) && evtSco.getString(Sco.SOURCE_ID) != null) ||
                        (sco.contains(Sco.SOURCE_ID) && evtSco.getString(Sco.DATE_BEGIN) != null))
                    EventManager.scheduleActivateEventInAdvanceAction(ctx,evtSco);
            }
        }
    }
}
