/*
 * Serves the training module's virtual classroom actions as private ActionHandler subclasses, each
 * named by getName. Each handler checks permissions on a vc sco or on the account, then reads or
 * changes the vc's course links, its named license room or the account's license settings. Course
 * links are made, listed and removed by dispatching the generic sco actions (sco-update,
 * sco-updates, sco-contents, sco-delete) through the Context rather than by writing rows directly.
 * The id of the vc's active course is kept in the AclField AF_VC_COURSE_SCO_ID on the vc: the
 * course-update and set-active handlers write it, and the course-info handler reads it. A static
 * initializer constructs one instance of each handler when the class loads, and two public static
 * helpers test whether the feature is enabled and record paired transcripts for a course session.
 */
package com.lanvadex.breeze.training;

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
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.NamedVCRoom;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps no per-request state; every handler and helper is static and takes its data from the
 * Context and request passed in.
 */
public class VirtualClassroomManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(VirtualClassroomManager.class);

    /**
     * Lets members of the named VC admin group through with no further check. Anyone else must be
     * in both the course-admin and live-admin groups or pass an account permission check, and a
     * failed check ends the action with a StatusException.
     */
    private static class VirtualClassroomPermissionCheck extends ActionHandler {
        public VirtualClassroomPermissionCheck() {
            super();
        }

        public String getName() {
            return "virtual-classroom-permissions-check";
        }

        public int getUpdate() {
            return (1);
        }

        public long getAccess() {
            return (5L);
        }

        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            // Is the user a training manager and a live meeting host?
            boolean isTrainingManager = false;
            boolean isNamedVCManager = false;
            boolean isMeetingHost = false;

            /* Is the user a named VC manager? */
            try {
                // Any exception here, including one from a missing group, leaves isNamedVCManager
                // false and falls through to the other checks instead of failing the action.
                Row namedVCMgrGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_NAMED_VC_ADMINS, ctx.getAccount());

                isNamedVCManager = PrincipalManager.isMemberOf(ctx, ctx.getUser(), namedVCMgrGroup.getId(Principal.ID));
            } catch (Exception e) {
                /* We are fine if we can not find the principal. */
                logger.info("Failed to find Named virtual classroom manager for account " + e.getMessage());
            }

            if (!isNamedVCManager) {
                // Unlike the lookup above, these group lookups are not wrapped, so a failure while
                // finding either group ends the action with that exception.
                Row trainingMgrGroup =
                        PrincipalManager.getGroupByType(ctx, Principal.TYPE_COURSE_ADMINS, ctx.getAccount());
                Row meetingHostGroup =
                        PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, ctx.getAccount());
                if (PrincipalManager.isMemberOf(ctx, ctx.getUser(), trainingMgrGroup.getId(Principal.ID))
                        && PrincipalManager.isMemberOf(ctx, ctx.getUser(), meetingHostGroup.getId(Principal.ID))) {
                    // The two flags are only ever set together, so the test below is true whenever
                    // the user is missing from at least one group; a member of the course-admin
                    // group alone still goes on to the account checks.
                    isTrainingManager = true;
                    isMeetingHost = true;
                }
                // A user who is not in both the course-admin and live-admin groups must pass
                // MODIFY on the account, or HOSTED_ADMIN if that fails. If both fail,
                // the NoAccess from the second check reaches the caller.
                if (!isTrainingManager || !isMeetingHost) {
                    try {
                        ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
                    } catch (StatusException.NoAccess na) {
                        ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, ctx.getAccount());
                    }
                }
            }
        }
    }

    /*
     * Reads the VC course field and tries to fetch the source sco of the
     * course link; the source sco may not be found.
     */
    private static class VirtualClassroomCourseInfo extends ActionHandler {
        public VirtualClassroomCourseInfo() {
            super();
        }

        public String getName() {
            return "virtual-classroom-course-info";
        }

        public int getUpdate() {
            return (1);
        }

        public long getAccess() {
            return (1L);
        }

        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            // Either return one course or none
            Sco vc = new Sco(req.getId(Sco.ID));

            // Reading the course needs only VIEW on the vc, while the handlers that change
            // it need MODIFY.
            ctx.checkPermissions(Context.Perm.VIEW, vc);

            try {
                AclField vcCourse = new AclField();
                vcCourse.set(AclField.ID, vc);
                vcCourse.set(AclField.FIELD_ID, FieldName.AF_VC_COURSE_SCO_ID);
                // A vc whose field was never set throws NoData here, and the outer catch turns
                // that into an empty response rather than an error.
                Row vcCourseInfo = ctx.fetch(vcCourse);

                Sco course = new Sco();
                course.set(Sco.ID, vcCourseInfo.getString(AclField.VALUE));
                // If the link named by the field no longer exists, this fetch also throws NoData
                // and the response stays empty, since the course is added only after it is found.
                Row courseInfo = ctx.fetch(course);
                resp.add("virtual-classroom-course", courseInfo);

                // source sco info is optional; leave it out if not present
                try {
                    // A NoData here is swallowed after the course row was already added, so
                    // callers still get the course, just without a source entry.
                    Row sourceCourseInfo =
                            ctx.fetch(new Sco(courseInfo.getId(Sco.SOURCE_ID)));
                    resp.add("virtual-classroom-source-course", sourceCourseInfo);
                } catch (StatusException.NoData nd) {
                }
            } catch (StatusException.NoData nd) {
                return;
            }

        }
    }

    static {
        // Each handler is constructed once and no reference is kept, so loading this class has
        // effect only through the ActionHandler constructor; a new handler must be listed here to
        // be instantiated at all.
        new VirtualClassroomPermissionCheck();
        new VirtualClassroomCourseInfo();
        new VirtualClassroomCourseUpdate();
        new VirtualClassroomTemplateCoursesUpdate();
        new VirtualClassroomCoursesDelete();
        new SetActiveVirtualClassroomCourse();
        new VirtualClassroomLicenseModelUpdate();
        new VirtualClassroomLicenseInfo();
        new VirtualClassroomNamedLicenseInfo();
        new VirtualClassroomNamedLicenseUserInfo();
        new VirtualClassroomNamedLicenseCapacityInfo();
    }

    /**
     * Replaces a vc's active course with a new link to a given course sco and returns the new
     * link's row.
     */
    private static class VirtualClassroomCourseUpdate extends ActionHandler {
        public VirtualClassroomCourseUpdate() {
            super();
        }

        public String getName() {
            return "virtual-classroom-course-update";
        }

        public int getUpdate() {
            return (0);
        }

        public long getAccess() {
            return (1L);
        }

        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Sco vc = new Sco(req.getId(Sco.ID));

            // MODIFY on the vc is checked before the source is fetched, so a caller without rights
            // gets NoAccess even for an unknown source id.
            ctx.checkPermissions(Context.Perm.MODIFY, vc);

            // Validating the source Sco Id
            Row sourceSco = ctx.fetch(new Sco(req.getId(Sco.SOURCE_ID)));

            // Only a content sco with the course icon passes; any other source, such as a meeting,
            // is rejected as a format error on the type field.
            if (!sourceSco.getString(Sco.TYPE).equals(Sco.TYPE_CONTENT)
                    || !sourceSco.getString(Sco.ICON).equals(Sco.ICON_COURSE)) {
                throw new StatusException.Invalid.Format(Sco.TYPE, 0);
            }

            // Creating a course link inside the vc
            ActionRequest updateReq = new ActionRequest(new HashMap(), ctx);
            ActionResponse updateResp = new ActionResponse();
            updateReq.set(Sco.FOLDER_ID, vc);
            updateReq.set(Sco.SOURCE_ID, req.getId(Sco.SOURCE_ID));
            updateReq.set(Sco.TYPE, Sco.TYPE_LINK);

            // We will not copy any metadata
            updateReq.set(Sco.ICON, Sco.ICON_COURSE);
            updateReq.set(Sco.NAME, sourceSco.getString(Sco.NAME));
            // The link is created by dispatching the generic sco-update action with the vc as its
            // folder; the reply map holds the new sco under the key sco, and its sco-id is read
            // below.
            ctx.dispatch("sco-update", updateReq, updateResp);

            // update field
            HashMap updatedSco = (HashMap) updateResp.getResultMap().get("sco");
            AclField newVcCourse = new AclField();
            newVcCourse.set(AclField.ID, vc);
            newVcCourse.set(AclField.FIELD_ID, FieldName.AF_VC_COURSE_SCO_ID);
            // Writing the field points the vc at the new link; the link the field named before is
            // not deleted by this handler.
            newVcCourse.set(AclField.VALUE, (String) updatedSco.get("sco-id"));
            ctx.update(newVcCourse);

            Sco course = new Sco();
            course.set(Sco.ID, (String) updatedSco.get("sco-id"));
            Row courseInfo = ctx.fetch(course);
            resp.add("virtual-classroom-course", courseInfo);
        }
    }

    /**
     * Copies the courses of another virtual classroom into this vc as new links and returns the
     * created links as a rowset.
     */
    private static class VirtualClassroomTemplateCoursesUpdate
            extends ActionHandler {
        public VirtualClassroomTemplateCoursesUpdate() {
            super();
        }

        public String getName() {
            return "virtual-classroom-template-courses-update";
        }

        public int getUpdate() {
            return (0);
        }

        public long getAccess() {
            return (1L);
        }

        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            /*
             * Only a meeting sco is accepted as source. If it is a virtual classroom,
             * links to all of its courses are created inside the vc.
             */
            Sco vc = new Sco(req.getId(Sco.ID));

            ctx.checkPermissions(Context.Perm.MODIFY, vc);

            // Validating the source Sco Id
            Row sourceSco = ctx.fetch(new Sco(req.getId(Sco.SOURCE_ID)));

            // Any meeting sco passes this check, but only one with the virtual classroom icon
            // yields courses; for any other meeting the handler returns an empty
            // virtual-classroom-courses rowset.
            if (!sourceSco.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)) {
                throw new StatusException.Invalid.Format(Sco.TYPE, 0);
            }

            // Stays empty unless courses were copied, and is returned even when empty. The vc
            // course field is not changed here, so none of the new links becomes the active
            // course.
            List<Row> updatedRows = new ArrayList<Row>();
            if (sourceSco.getString(Sco.ICON).equals(
                    Sco.ICON_VIRTUAL_CLASSROOM)) {
                // Getting list of courses
                Object[] scos = getVCCourses(ctx, sourceSco);

                if ((scos != null) && scos.length != 0) {
                    Map<String, String[]> params = new HashMap<String, String[]>();

                    List<String> sourceScos = new ArrayList<String>();

                    List<String> sourceScoNames = new ArrayList<String>();

                    // Both lists are filled in the same order, so index i of SOURCE_ID and index i
                    // of NAME describe the same course. Each new link points at the sco the source
                    // vc's link points at, not at that link itself.
                    for (Object s : scos) {
                        sourceScos.add((String) ((Map) s).get(Sco.SOURCE_ID));
                        sourceScoNames.add((String) ((Map) s).get(Sco.NAME));
                    }

                    // Construct parameters for sco-updates
                    params.put(Sco.FOLDER_ID, new String[]{vc.getString(Sco.ID)});
                    params.put(Sco.SOURCE_ID, sourceScos.toArray(new String[sourceScos.size()]));
                    params.put(Sco.NAME, sourceScoNames.toArray(new String[sourceScoNames.size()]));
                    params.put(Sco.TYPE, new String[]{Sco.TYPE_LINK});
                    params.put(Sco.ICON, new String[]{Sco.ICON_COURSE});
                    params.put(Sco.DISPLAY_SEQ, new String[]{"0"});
                    params.put("copy-source-metadata", new String[]{"true"});
                    params.put("increment-display-seq", new String[]{"true"});

                    try {
                        ActionRequest updateReq = new ActionRequest(params, ctx);
                        ActionResponse updateResp = new ActionResponse();
                        // All links are made by one sco-updates dispatch. Its reply lists the new
                        // scos under scos, and each one is fetched again so the response carries
                        // full rows.
                        ctx.dispatch("sco-updates", updateReq, updateResp);

                        Object[] updatedScos =
                                (Object[]) updateResp.getResultMap().get("scos");

                        if (updatedScos.length != 0) {
                            for (Object updatedSco : updatedScos) {
                                Sco course = new Sco();
                                course.set(Sco.ID,
                                        (String) ((Map) updatedSco).get("sco-id"));
                                updatedRows.add(ctx.fetch(course));
                            }
                        }
                    } catch (StatusException.Invalid.Duplicate e) {
                        logger.warn("StatusException ", e);
                        // Report the duplicate as a virtual classroom course error
                        throw new StatusException.Invalid.Duplicate("virtual-classroom-course", 0);
                    }
                }
            }
            // Add rowset to response
            resp.add("virtual-classroom-courses", "virtual-classroom-course", Rows.getRows(updatedRows));
        }
    }

    /**
     * Removes every course-icon link directly inside the vc with one sco-delete dispatch.
     */
    private static class VirtualClassroomCoursesDelete extends ActionHandler {
        public VirtualClassroomCoursesDelete() {
            super();
        }

        public String getName() {
            return "virtual-classroom-courses-delete";
        }

        public int getUpdate() {
            return (0);
        }

        public long getAccess() {
            return (1L);
        }

        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {

            Sco vc = new Sco(req.getId(Sco.ID));

            ctx.checkPermissions(Context.Perm.MODIFY, vc);

            // Lists the vc's own course links and collects their Sco.ID values, not their source
            // ids, so the links themselves are what sco-delete receives.
            Object[] scos = getVCCourses(ctx, vc);

            // Nothing to delete
            if ((scos == null) || scos.length == 0) {
                return;
            }

            List<String> courseScos = new ArrayList<String>();

            Map<String, String[]> params = new HashMap<String, String[]>();

            for (Object s : scos) {
                courseScos.add((String) ((Map) s).get(Sco.ID));
            }
            params.put(Sco.ID, courseScos.toArray(new String[courseScos.size()]));

            try {
                ActionRequest deleteReq = new ActionRequest(params, ctx);
                ActionResponse deleteResp = new ActionResponse();
                ctx.dispatch("sco-delete", deleteReq, deleteResp);
            } catch (StatusException e) {
                logger.error("Delete failed: StatusException ", e);
                throw e;
            }
        }
    }

    /**
     * Makes an existing sco the vc's active course by writing its id into the vc course field.
     */
    private static class SetActiveVirtualClassroomCourse extends ActionHandler {
        public SetActiveVirtualClassroomCourse() {
            super();
        }

        public String getName() {
            return "set-active-virtual-classroom-course";
        }

        public int getUpdate() {
            return (0);
        }

        public long getAccess() {
            return (1L);
        }

        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {

            Sco vc = new Sco(req.getId(Sco.ID));

            ctx.checkPermissions(Context.Perm.MODIFY, vc);

            // The course id comes from the course-sco-id parameter and needs only VIEW, while the
            // vc needs MODIFY; both checks must pass before the field is written.
            Sco courseSco = new Sco(req.getId("course-sco-id"));
            ctx.checkPermissions(Context.Perm.VIEW, courseSco);

            // update field
            AclField newVcCourse = new AclField();
            newVcCourse.set(AclField.ID, vc);
            newVcCourse.set(AclField.FIELD_ID, FieldName.AF_VC_COURSE_SCO_ID);
            newVcCourse.set(AclField.VALUE, courseSco.getString(Sco.ID));
            ctx.update(newVcCourse);

        }
    }

    /**
     * 
     * @param ctx     Context
     * @param account current account
     * @return true if both training and meetings are present, or the named vc manager is enabled
     * @throws Exception
     */
    public static boolean isVirtualClassroomFeatureEnabled(Context ctx, Account account)
            throws Exception {
        HashMap map = new HashMap();
        ActionRequest aReq = new ActionRequest(map, ctx);
        ActionResponse aResp = new ActionResponse();

        // sco-shortcuts is dispatched with an empty request, so the shortcuts depend on ctx alone;
        // the account argument is used only in the quota fallback below.
        ctx.dispatch("sco-shortcuts", aReq, aResp);
        boolean isTrainingEnabled = false;
        boolean isMeetingEnabled = false;

        Object[] shortcuts =
                (Object[]) aResp.getResultMap().get("shortcuts");

        // For example, shortcuts with tree types course and meeting give true at once, while
        // shortcuts with only course fall back to the named VC quota of the account.
        for (Object shortcut : shortcuts) {
            String treeType = (String) ((Map) shortcut).get(Tree.TYPE);
            if (treeType.equals(Tree.TYPE_COURSE)) {
                isTrainingEnabled = true;
            }
            if (treeType.equals(Tree.TYPE_MEETING)) {
                isMeetingEnabled = true;
            }
        }
        boolean ret = (isTrainingEnabled && isMeetingEnabled);

        if (!ret) {
            ret = QuotaManager.isNamedVCManagerEnabled(ctx, account.getId(Account.ID));
        }

        return ret;
    }

    //
    // This creates 2 transcripts for the same session, one for the source sco
    // and another for the course link
    //
    public static void createVirtualClassroomCourseTranscripts(Context ctx, String sessionId, String sourceScoId,
            String courseLinkId)
            throws Exception {

        Sco sourceSco = new Sco();
        sourceSco.set(Sco.ID, sourceScoId);
        // The asset is looked up once and shared by both transcripts; a null result leaves
        // ASSET_ID null on each.
        Row asset = ScoDAL.getAsset(ctx, sourceSco.getId(Sco.ID), "0");

        boolean scoReview = false;
        // checkScoReviewMode signals review mode by throwing NoRetry, which becomes the review
        // flag. Any other exception from the fetch or the check ends the method before any
        // transcript is written.
        try {
            Row sourceScoInfo = ctx.fetch(sourceSco);
            DataManager.checkScoReviewMode(ctx, sourceScoInfo);
        } catch (StatusException.NoAccess.NoRetry e) {
            scoReview = true;
        }

        // Transcript for the source sco
        Transcript sourceTranscript = new Transcript();
        // Both transcripts store the context's current session in SESSION_ID, while the sessionId
        // argument appears only inside the tickets.
        sourceTranscript.set(Transcript.SESSION_ID, ctx.getSession());
        sourceTranscript.set(Transcript.SCO_ID, sourceScoId);
        // The two tickets differ only by prefix: for session id abc they are *abc here and l-*abc
        // on the link transcript.
        sourceTranscript.set(Transcript.TICKET, "*" + sessionId);
        // A caller who is not logged in gets transcripts without a principal.
        if (ctx.isLoggedIn()) {
            sourceTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser());
        }
        if (scoReview) {
            sourceTranscript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
        }
        sourceTranscript.set(Transcript.ASSET_ID,
                (asset != null) ? asset.getId(Asset.ID) : null);
        sourceTranscript.set(Transcript.PERMISSION, AclEntry.VIEW);
        ctx.update(sourceTranscript);

        // Transcript for the course link
        Transcript linkTranscript = new Transcript();
        linkTranscript.set(Transcript.SESSION_ID, ctx.getSession());
        linkTranscript.set(Transcript.SCO_ID, courseLinkId);
        linkTranscript.set(Transcript.TICKET, "l-*" + sessionId);
        if (ctx.isLoggedIn()) {
            linkTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser());
        }
        if (scoReview) {
            linkTranscript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
        }
        linkTranscript.set(Transcript.ASSET_ID,
                (asset != null) ? asset.getId(Asset.ID) : null);
        linkTranscript.set(Transcript.PERMISSION, AclEntry.VIEW);
        ctx.update(linkTranscript);
    }

    /**
     * Lists the children of the given sco that carry the course icon by dispatching sco-contents.
     * Callers treat a null or empty result as no courses and read each element as a map keyed by
     * sco field names.
     */
    private static Object[] getVCCourses(Context ctx, Row vc)
            throws Exception {
        ActionRequest listReq = new ActionRequest(new HashMap(), ctx);
        ActionResponse listResp = new ActionResponse();
        listReq.set(Sco.ID, vc.getId(Sco.ID));
        listReq.set("filter-icon", Sco.ICON_COURSE);

        ctx.dispatch("sco-contents", listReq, listResp);

        // Getting list of courses
        return (Object[]) listResp.getResultMap().get("scos");
    }

    /**
     * Turns the named license model on or off for a vc by creating or deleting its NamedVCRoom
     * row.
     */
    private static class VirtualClassroomLicenseModelUpdate extends ActionHandler {
        public VirtualClassroomLicenseModelUpdate() {
            super();
        }

        public String getName() {
            return "virtual-classroom-license-model-update";
        }

        public int getUpdate() {
            return (0);
        }

        public long getAccess() {
            return (1L);
        }

        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Sco vc = new Sco(req.getId(Sco.ID));

            // The vc is fetched first because MODIFY is checked on the account that owns it, not
            // on the vc itself.
            Row sco = ctx.fetch(vc);
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, sco.getId(Sco.ACCOUNT_ID));
            } catch (StatusException.NoAccess e) {
                if (!ctx.isLimitedAdmin()) {
                    if (req.contains("optional") && req.getBoolean("optional")) {
                        /* Optional update: skip silently. */
                        return;
                    }
                    /*
                     * Rethrow if optional is not present or it is not true and we are not a
                     * limited admin.
                     */
                    throw e;
                } else {
                    logger.debug("Allow to update license model as user is limited administrator.");
                }
            }

            // This check runs after the permission step, so a caller without rights on a non-vc
            // sco gets NoAccess, or an empty response when optional is set, rather than this
            // error.
            if (!sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM)) {
                throw new StatusException.Invalid.IllegalOperation(Sco.TYPE, 0);
            }

            // Without named-vc-model nothing changes, so a request with only an id and enough
            // rights ends here without changing anything.
            if (!req.contains("named-vc-model")) {
                /* If there is no parameter here then just return */
                return;
            }

            /* The license model of a user's virtual classroom cannot be changed. */
            if (ScoManager.isUserVirtualClassroom(ctx, sco.getId(Sco.ID), sco.getId(Sco.ACCOUNT_ID))) {
                throw new StatusException.Invalid.IllegalOperation(Sco.TYPE_TREE, 0);
            }

            boolean option = req.getBoolean("named-vc-model");

            // Turning the model on needs the account's named VC quota; turning it off is allowed
            // even when the quota is off.
            if (option && !QuotaManager.isNamedVCManagerEnabled(ctx, sco.getId(Sco.ACCOUNT_ID))) {
                throw new StatusException.Invalid.IllegalOperation("invalid-vclicense-model", 0);
            }

            NamedVCRoom vcroom = new NamedVCRoom();
            vcroom.set(NamedVCRoom.ID, vc.getId(Sco.ID));
            Row namedRoom = null;

            // Any exception from this fetch, not only NoData, is taken to mean that no room
            // exists.
            try {
                namedRoom = ctx.fetch(vcroom);
            } catch (Exception e) {
                /* We do not care if there is no data here or exception of type NoData. */
            }

            // No room and true creates a room owned by the current user and tied to the account's
            // named license sco; no room and false does nothing; a room and true keeps it as it
            // is, owner included; a room and false deletes it.
            if (namedRoom == null) {
                if (option) {
                    /*
                     * Option is checked and vcroom does not exist in database, so
                     * we will add a new row
                     */
                    Row licenseSco = ScoDAL.getNamedVCLicenseSco(ctx, sco.getId(Sco.ACCOUNT_ID));
                    vcroom.set(NamedVCRoom.PRINCIPAL_ID, ctx.getUser());
                    vcroom.set(NamedVCRoom.LICENSE_ID, licenseSco.getId(Sco.ID));
                    ctx.update(vcroom);
                }
            } else {
                if (req.contains("named-vc-model") && !option) {
                    /* Room exist but options is 'unchecked' so we will delete this room. */
                    ctx.delete(vcroom);
                }
            }

        }

    }

    /**
     * Returns the vc's named license room row, or nothing when the vc has none.
     */
    private static class VirtualClassroomLicenseInfo extends ActionHandler {
        public VirtualClassroomLicenseInfo() {
            super();
        }

        public String getName() {
            return "virtual-classroom-license-info";
        }

        public int getUpdate() {
            return (1);
        }

        public long getAccess() {
            return (1L);
        }

        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Sco vc = new Sco(req.getId(Sco.ID));
            ctx.checkPermissions(Context.Perm.VIEW, vc);
            Row vcSco = ctx.fetch(vc);
            // Comparing against the constant first means a vc row with no icon is rejected as an
            // invalid type instead of failing on null.
            if (!Sco.ICON_VIRTUAL_CLASSROOM.equals(vcSco.getString(Sco.ICON))) {
                throw new StatusException.Invalid.InvalidType(Sco.ID);
            }
            try {
                NamedVCRoom vcroom = new NamedVCRoom();
                vcroom.set(NamedVCRoom.ID, vc.getId(Sco.ID));
                Row namedvcInfo = ctx.fetch(vcroom);
                resp.add("virtual-classroom-license", namedvcInfo);
            } catch (StatusException.NoData nd) {
                /*
                 * The VC has no named license room.
                 */
            }
        }
    }

    /**
     * Reports whether the account-level named VC license field is set; the vc id serves only for
     * the VIEW check.
     */
    private static class VirtualClassroomNamedLicenseInfo extends ActionHandler {
        public VirtualClassroomNamedLicenseInfo() {
            super();
        }

        public String getName() {
            return "virtual-classroom-named-license-info";
        }

        public int getUpdate() {
            return (1);
        }

        public long getAccess() {
            return (1L);
        }

        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            /* Is the named vc license model feature enabled? */
            Sco vc = new Sco(req.getId(Sco.ID));
            ctx.checkPermissions(Context.Perm.VIEW, vc);

            boolean result = false;
            try {
                AclField field = new AclField(ctx.getAccount());
                field.set(AclField.FIELD_ID, FieldName.AF_NAMED_VC_LICENSE_ENABLED);
                // A missing field is logged and reported as false; the element text is the boolean
                // as a string, true or false.
                result = ctx.fetch(field).getBoolean(AclField.VALUE);
            } catch (StatusException.NoData nd) {
                String message = String.format("Field %s not found", FieldName.AF_NAMED_VC_LICENSE_ENABLED);
                logger.warn(message, nd);
            }

            org.jdom.Element infoElement = new org.jdom.Element("named-vc-license-enabled");
            infoElement.addContent(result + "");
            resp.add(infoElement);
        }
    }

    /**
     * Reports true only when the account's named VC quota is on and the user is in the named VC
     * admin group.
     */
    private static class VirtualClassroomNamedLicenseUserInfo extends ActionHandler {
        public VirtualClassroomNamedLicenseUserInfo() {
            super();
        }

        public String getName() {
            return "virtual-classroom-named-license-user-info";
        }

        public int getUpdate() {
            return (1);
        }

        public long getAccess() {
            return (1L);
        }

        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            boolean isNamedVCManager = false;
            /* Named VC Quota enabled as well as user is a manager. */
            try {
                // As in the permission check, any failure in this group lookup just leaves the
                // user treated as a non-member.
                Row namedVCMgrGroup = PrincipalManager.getGroupByType(ctx,
                        Principal.TYPE_NAMED_VC_ADMINS, ctx.getAccount());

                isNamedVCManager = PrincipalManager.isMemberOf(ctx,
                        ctx.getUser(), namedVCMgrGroup.getId(Principal.ID));
            } catch (Exception e) {
                /*
                 * We are fine if we can not find the principal.
                 */
                logger.info("Failed to find Named virtual classroom manager for account " + e.getMessage());
            }

            // The quota is checked even when the user is not a manager, and an exception from this
            // call ends the action.
            boolean featureEnabled = QuotaManager.isNamedVCManagerEnabled(ctx, ctx.getAccount());

            boolean isEnabled = false;

            if (featureEnabled && isNamedVCManager) {
                isEnabled = true;
            }

            org.jdom.Element infoElement = new org.jdom.Element("named-vc-license-enabled");
            infoElement.addContent(isEnabled + "");
            resp.add(infoElement);
        }
    }

    /**
     * Returns the named license quota of the current account when its named license is enabled,
     * and an empty response otherwise.
     */
    private static class VirtualClassroomNamedLicenseCapacityInfo extends ActionHandler {
        public VirtualClassroomNamedLicenseCapacityInfo() {
            super();
        }

        public String getName() {
            return "named-vc-capacity-info";
        }

        public int getUpdate() {
            return (1);
        }

        public long getAccess() {
            return (1L);
        }

        public String getModuleId() {
            return "TRAINING";
        }

        protected void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            /* Named vc license quota of the account, if the license is enabled. */
            Account account = new Account(ctx.getAccount());
            Id accountId = account.getId(Account.ID);
            // VIEW is checked on the account itself, so the request needs no vc id.
            ctx.checkPermissions(Context.Perm.VIEW, accountId);
            if (ScoDAL.isNamedVCLicenseEnabled(ctx, accountId)) {
                resp.add("named-vc-license", ScoDAL.getNamedVCLicenseQuota(ctx, accountId));
            }
        }
    }

}
