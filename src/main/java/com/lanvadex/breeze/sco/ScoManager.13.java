package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TrainingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatcher for seminar and meeting move handlers and for bulk owner updates, all under the SCO
 * module.
 */
public class ScoManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    /**
     * Moves every seminar under one seminar license folder into another license folder of the same
     * account, one transaction per seminar.
     */
    private static class ScoSeminarMove extends ActionHandler {

        public String getName() {
            return "sco-seminar-move";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id sourceLicenseId = req.getId("source-license-id");
            Id destLicenseId = req.getId("destination-license-id");

            Sco sourceLicenseSco = new Sco(sourceLicenseId);
            Sco destLicenseSco = new Sco(destLicenseId);

            // The account must have manage rights.
            ctx.checkPermissions(8L, ctx.getAccount());

            // Do a sanity check on the license IDs returned and make sure that
            // they're actually seminar licenses.
            if (ScoManager.isSeminar(ctx, sourceLicenseSco) &&
                    ScoManager.isSeminar(ctx, destLicenseSco)) {

                // Check that we don't have the same source and destination
                // If that's the case we throw an error.
                if (sourceLicenseId.getDatabaseId() == destLicenseId.getDatabaseId()) {
                    throw new StatusException.Invalid.IllegalValue("destination-license-id", 0);
                }

                // Check that both source and destination are folders
                Row sourceRow = ctx.fetch(sourceLicenseSco);
                // The row is rejected only when both the type and the icon differ from folder; a
                // match on either one passes.
                if (!sourceRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) &&
                        !sourceRow.getString(Sco.ICON).equals(Sco.ICON_FOLDER)) {
                    throw new StatusException.Invalid.InvalidType(Sco.ID);
                }

                Row descRow = ctx.fetch(destLicenseSco);
                if (!descRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) &&
                        !descRow.getString(Sco.ICON).equals(Sco.ICON_FOLDER)) {
                    throw new StatusException.Invalid.InvalidType(Sco.ID);
                }

                // Both seminar folders must belong to the same account
                if (sourceRow.getId(Sco.ACCOUNT_ID).getDatabaseId() !=
                        descRow.getId(Sco.ACCOUNT_ID).getDatabaseId()) {
                    throw new StatusException.Invalid.NotAllowed(Sco.ACCOUNT_ID, 0);
                }

                // Get the seminars for the source seminar license
                ActionRequest nreq = new ActionRequest(req);
                // This caps how many seminars one call reads from the source, so a larger license
                // needs repeated calls.
                nreq.set("filter-rows", ConfigProperty.maxSeminarMoveLimit);
                Rows seminars = ScoDAL.getContents(ctx, sourceLicenseSco, null, new Filter(nreq), false, false, false, true);
                Iterator<Row> iter = seminars.iterator();
                List<Row> successRows = new ArrayList<Row>();
                List<Row> failedRows = new ArrayList<Row>();

                // For each seminar for the source, move it to the destination.
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // Children that are not seminars are skipped and appear in neither the success
                    // nor the failed list.
                    if (ScoManager.isSeminar(ctx, row.getId(Sco.ID))) {
                        Row newRow = Row.emptyRow();
                        newRow.set(Sco.ID, row.getId(Sco.ID));
                        newRow.set(Sco.NAME, row.getString(Sco.NAME));

                        // Each seminar gets its own Context and transaction, so a failed move
                        // rolls back only that seminar while earlier moves stay committed.
                        Context nctx = new Context("sco-seminar-move");
                        ActionRequest scoMoveReq = new ActionRequest(newRow, nctx);
                        scoMoveReq.set(Sco.FOLDER_ID, destLicenseId);
                        ActionResponse scoMoveResp = new ActionResponse();

                        // Use a separate transaction for each SCO

                        try {
                            nctx.beginTrans();
                            nctx.dispatch("sco-move", scoMoveReq, scoMoveResp);
                            logger.debug("successfully moved seminar " + row.getId(Sco.ID).getDatabaseId() + " to seminar license " + destLicenseId.getDatabaseId());
                            successRows.add(newRow);
                            nctx.commitTrans();
                        } catch (Exception e) {
                            logger.debug("failed to move seminar " + row.getId(Sco.ID).getDatabaseId() + " to seminar license " + destLicenseId.getDatabaseId());
                            failedRows.add(newRow);
                            nctx.failTrans();
                        }
                    }
                }

                // Each list is added only when it is non-empty, so a source with no movable
                // seminars gives an empty response.
                if (successRows.size() > 0) {
                    resp.add("success-seminar-move-list", "seminar", successRows);
                }

                if (failedRows.size() > 0) {
                    resp.add("failed-seminar-move-list", "seminar", failedRows);
                }
            } else {
                // Throw exception if either the source or destination license are not seminar licenses.
                throw new StatusException.Invalid.InvalidType(Sco.ID);
            }
        }


    }

    /**
     * Disables present and future events of the given scos, then moves them.
     */
    private static class ScoDeleteEventsMeetingMove extends ActionHandler {

        public String getName() {
            return "sco-delete-events-meeting-move";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ArrayList<Id> scoList = new ArrayList<Id>();

            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                scoList.add(i.next().getId(Sco.ID));
            }

            // get all events by sco
            Rows rows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList);
            // update their 'disabled' flag to true
            Iterator<Row> i1 = rows.iterator();
            // Present and future events are disabled before the move is dispatched on the same
            // context.
            while (i1.hasNext()) {
                Sco sco = new Sco(i1.next());
                sco.set(Sco.DISABLED, true);
                ctx.update(sco);
            }

            ctx.dispatch("sco-move", req, resp);
        }
    }

    private static class ScoGetMeetingEvents extends ActionHandler {

        public String getName() {
            return "sco-get-meeting-events";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            ArrayList<Id> scoList = new ArrayList<Id>();

            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                scoList.add(i.next().getId(Sco.ID));
            }

            Rows rows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList);
            // This is a read-only listing of the same events that sco-delete-events-meeting-move
            // disables.
            resp.add("events-to-delete", "event", rows);
        }
    }


    /**
     * Moves meeting-user seminars unless they belong to a named webinar license or the target is
     * the seminars tree root.
     */
    private static class ScoMeetingUserSeminarMove extends ActionHandler {

        public String getName() {
            return "sco-meeting-user-seminar-move";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id userSeminarFolder = getSeminarParentLicense(ctx, req);
            // Moving within a named webinar license is refused
            if (ScoDAL.isNamedWebinarLicense(ctx, userSeminarFolder)) {
                Iterator<Row> i = req.getRows().iterator();
                while (i.hasNext()) {
                    Row row = i.next();
                    Id meetingSco = row.getId(Sco.ID);
                    Row meetingInfo = ctx.fetch(new Sco(meetingSco));
                    if (!meetingInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)) {
                        throw new StatusException.MeetingUsersSeminarMove.NotAllowed();
                    }
                }

                throw new StatusException.VerifyMeetingUsersSeminarMove();
            } else {
                // Moving into the root of the seminars tree is refused
                try {
                    // A NoData here means the account has no seminars tree, and the move goes
                    // ahead.
                    Row seminarsTree = ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount());
                    if (seminarsTree.getId(Tree.ID).getDatabaseId() == userSeminarFolder.getDatabaseId()) {
                        throw new StatusException.MeetingUsersSeminarMove.DestUserFolder();
                    }
                } catch (StatusException.NoData exNoData) {
                    // Do nothing since possible that seminars were never included in the license
                    ScoManager.logger.info("Seminars are not included in license. Proceeding with moving SCO");
                }

                ctx.dispatch("sco-move", req, resp);
            }
        }
    }

    /**
     * Throws on the first row that is not a seminar meeting, is active, or is a large seminar with
     * a session starting too soon.
     */
    private static class ScoMovePreRequisiteCheck extends ActionHandler {

        public String getName() {
            return "sco-move-pre-requisite-check";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            if (ctx.isLimitedAdmin()) {
                ctx.checkPermissions(549755813888L, ctx.getAccount());
            } else {
                ctx.checkPermissions(8L, ctx.getAccount());
            }

            // check if requested seminars can be moved.
            Iterator<Row> i = req.getRows().iterator();
            // In milliseconds, large seminar begin buffer
            long largeSeminarScheduleBuffer = ConfigProperty.largeSeminarScheduleBuffer*60*1000;
            // In milliseconds, seminar begin buffer less one minute
            long seminarScheduleBuffer = (ConfigProperty.seminarScheduleBuffer-60L)*1000L;
            while (i.hasNext()) {
                Row sco = ctx.fetch(new Sco(i.next()));
                // check whether the item to move is a meeting and is seminar-meeting
                if (!Sco.TYPE_MEETING.equalsIgnoreCase(sco.getString(Sco.TYPE)) ||
                        !ScoDAL.isSeminar(ctx, sco.getId(Sco.ID))) {
                    throw new StatusException.SeminarMove.InvalidItem();
                }
                // check whether the meeting is not active
                if (CommServerDAL.isScoActive(ctx, sco.getId(Sco.ID))) {
                    throw new StatusException.SeminarMove.RoomActive();
                }

                boolean expired = isLicenseExpired(ctx, sco.getId(Sco.ID));

                // Quota expired so no early begin time should be considered

                // Only large seminar is beginning early
                if (!expired && isLargeSeminar(ctx, sco.getId(Sco.ID))) {
                    ArrayList<Id> scoIdList = new ArrayList<Id>();
                    scoIdList.add(sco.getId(Sco.ID));
                    // Grab all present and future sessions of the current sco item
                    Rows sessionRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoIdList);
                    Iterator<Row> iter = sessionRows.iterator();
                    while (iter.hasNext()) {
                        Row scoRow = iter.next();
                        // Begin date in milliseconds, moved earlier by the seminar schedule buffer
                        long begindatems = scoRow.getDate(Sco.DATE_BEGIN).getTime() - seminarScheduleBuffer;
                            Date startdate = new Date(begindatems);
                        if (ConfigProperty.licenseQuotaBasedSessionType) {
                            long now = System.currentTimeMillis();
                            // if the session begins before now + the large seminar buffer, report a conflict
                            if (startdate.getTime() < now + largeSeminarScheduleBuffer) {
                                String bufferInMinutes = Long.toString(largeSeminarScheduleBuffer/60000);
                                throw new StatusException.Invalid.SeminarMoveLargeSessionConflict(bufferInMinutes);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Validates a move into a seminar folder and optionally reports the sessions it would conflict
     * with.
     */
    private static class ScoCheckConflictingSessions extends ActionHandler {

        public String getName() {
            return "sco-check-conflicting-sessions";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The prerequisite checks run first, so an invalid, active or too-soon seminar fails
            // before any destination check.
            ctx.dispatch("sco-move-pre-requisite-check", req, resp);

            boolean showConflicts = req.contains("show-conflicts") ? req.getBoolean("show-conflicts") : false;

            Sco folder = new Sco(req.getId(Sco.FOLDER_ID));
            // the destination must not be the root of the seminars tree
            Row row = ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount());
            if (folder.getId(Sco.ID).getDatabaseId() == row.getId(Tree.ID).getDatabaseId()) {
                throw new StatusException.SeminarMove.NotAllowed();
            }
            // does user have MANAGE rights on the folder
            if (ctx.isLimitedAdmin()) {
                ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx.getUser());
            } else {
                ctx.checkPermissions(8L, folder);
            }

            // A destination whose seminar quota cannot be read counts as expired and is refused.
            if (isLicenseExpired(ctx, folder)) {
                throw new StatusException.NoAccess.QuotaExpired();
            }

            Row rowFolder = ctx.fetch(folder);
            if (!rowFolder.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_FOLDER))
                throw new StatusException.Invalid.IllegalOperation(Sco.FOLDER_ID, 4);

            // The license is resolved by treating the destination folder as the parent.
            Id destLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID)));

            // Make sure the destination folder is in a 'seminar' folder
            if (!ScoDAL.isSeminar(ctx, destLicenseId)) {
                throw new StatusException.Invalid.IllegalOperation(Sco.FOLDER_ID, 4);
            }

            Iterator<Row> iter = req.getRows().iterator();
            ArrayList<Id> scoIdList = new ArrayList<Id>();
            while (iter.hasNext()) {
                row = iter.next();
                Id scoId = row.getId(Sco.ID);
                ctx.checkPermissions(128L, scoId);

                // acl-sco-id should not be a child acl of folder-id
                if (AclManager.isChildAcl(ctx, scoId, folder.getId(Sco.ID))) {
                    throw new StatusException.Invalid.IllegalParent(Sco.ID, 4);
                }

                ScoManager.checkNameConflicts(ctx, scoId, req.getId(Sco.FOLDER_ID));

                Id srcLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, scoId));
                // A move within the same license cannot create session conflicts, so such scos are
                // left out of the check.
                if (srcLicenseId.getDatabaseId() != destLicenseId.getDatabaseId()) {
                    scoIdList.add(scoId);
                }
            }

            // Conflicts are computed when the flag is absent or true, and skipped only when it is
            // explicitly false.
            if (!req.contains("show-conflicts") || showConflicts) {
                LinkedList<Row> conflictingSessions = checkForSessionConflicts(ctx, scoIdList, destLicenseId);

                resp.add("conflicting-sessions", "session", conflictingSessions);
            }
        }
    }

    /**
     * Deletes conflicting sessions and then moves the seminars, unless show-conflicts asks only
     * for a report.
     */
    private static class ScoMoveSeminars extends ActionHandler {

        public String getName() {
            return "sco-move-seminars";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Setting the flag to false makes the dispatched check skip its own conflict search,
            // which is redone below for deletion.
            if (!req.contains("show-conflicts")) {
                req.set("show-conflicts", false);
            }
            ctx.dispatch("sco-check-conflicting-sessions", req, resp);

            boolean showConflicts = req.contains("show-conflicts") ? req.getBoolean("show-conflicts") : false;

            LinkedList<Id> scoIdList = new LinkedList<Id>();
            LinkedList<Id> toMoveList = new LinkedList<Id>();
            Id destLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID)));

            Iterator<Row> iter = req.getRows().iterator();
            // Every row is moved, but only rows whose seminar license differs from the
            // destination's are checked for session conflicts.
            while (iter.hasNext()) {
                Row row = iter.next();
                Id scoId = row.getId(Sco.ID);
                Id srcLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, scoId));
                if (srcLicenseId.getDatabaseId() != destLicenseId.getDatabaseId()) {
                    scoIdList.add(scoId);
                }
                toMoveList.add(scoId);
            }

            // With show-conflicts true nothing is moved, and the conflicts are only reported by
            // the dispatched check.
            if (!showConflicts) {
                LinkedList<Row> conflictingSessions = checkForSessionConflicts(ctx, scoIdList, destLicenseId);
                // check for conflicts, if there are any, delete them, don't do 'moves' for the delete
                deleteSessions(ctx, conflictingSessions);
                // move the seminars into the destination folder
                moveSeminars(ctx, toMoveList, destLicenseId, req.getId(Sco.FOLDER_ID));
            }

        }
    }


    private static class CheckActiveSessions extends ActionHandler {

        public String getName() {
            return "check-active-sessions";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Iterator<Row> iter = req.getRows().iterator();
            while (iter.hasNext()) {
                Id scoId;
                Row row = iter.next();
                // Rows here carry list-sco-id rather than sco-id.
                scoId = row.getId("list-sco-id");
                Row session = ctx.fetch(new Sco(scoId));
                // The result is returned by exception: this call throws when the session is
                // running.
                isActiveSession(ctx, session);
            }
        }

    }

    /**
     * Sets a new ACL owner on the given scos and on their expanded contents.
     */
    private static class ScoOwnerUpdate extends ActionHandler {

        public String getName() {
            return "sco-owner-update";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id newOwner = req.getId(Principal.ID);

            // Verify if user exists
            PrincipalDAL.verifyUserExists(ctx, newOwner);

            //Verify if user is an administrator
            if (!ctx.isAdmin() && !ctx.isLimitedAdmin()) {
                throw new IllegalAccessException("Not enough permissions - must be admin or limited admin!");

            }

            //fetch all scos for updating
            Rows scoRowsForUpdate = null;

            //array for finding all scos inside folder and subfolders
            List<Row> listOfScosForUpdate = new ArrayList<Row>();

            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                Row scoRow = ctx.fetch(new Sco(i.next()));


                // Rows of any other type or icon add nothing to the update set.
                if (Sco.TYPE_MEETING.equals(scoRow.getString(Sco.TYPE))) {
                    scoRowsForUpdate = MeetingDAL.getAllMeetingInfoBySco(ctx, scoRow.getLong(Sco.ID));
                    listOfScosForUpdate.addAll(scoRowsForUpdate.toList());
                } else if (Sco.TYPE_CURRICULUM.equals(scoRow.getString(Sco.TYPE))) {
                    scoRowsForUpdate = TrainingDAL.getCurriculumContents(ctx, scoRow.getId("sco-id"));
                    listOfScosForUpdate.addAll(scoRowsForUpdate.toList());
                } else if (Sco.ICON_VIRTUAL_CLASSROOM.equals(scoRow.getString(Sco.ICON))) {
                    Row contentRow = TrainingDAL.fetchVirtualClassroomBySco(ctx, scoRow.getId("sco-id"));
                    listOfScosForUpdate.add(contentRow);
                } else if (Sco.TYPE_FOLDER.equals(scoRow.getString(Sco.TYPE))) {
                    // A folder expands to its nested contents, filtered by the same request.
                    scoRowsForUpdate = ScoDAL.getExpandedContents(ctx, scoRow.getId(Sco.ID), new Filter(req), false);
                    listOfScosForUpdate.addAll(scoRowsForUpdate.toList());
                } else if (Sco.TYPE_CONTENT.equals(scoRow.getString(Sco.TYPE)) || Sco.ICON_COURSE.equals(scoRow.getString(Sco.ICON))) {
                    Row contentRow = ScoDAL.getScoInfo(ctx, scoRow.getId(Sco.ID));
                    listOfScosForUpdate.add(contentRow);
                }
            }

            Acl currentAcl = null;
            try {
                logger.info("Starting transaction");
                Rows children = Rows.getRows(listOfScosForUpdate);
                // All owner changes share one transaction, so any failed update rolls back every
                // change.
                ctx.beginTrans();
                for(Iterator<Row> iter = children.iterator(); iter.hasNext();) {
                    Row child = iter.next();
                    Acl acl = new Acl(child.getId(Sco.ID));
                    // The parent is set from the row's folder so the ACL keeps its place in the
                    // tree while the owner changes.
                    acl.set(Acl.PARENT_ID, child.getId(Sco.FOLDER_ID));
                    acl.set(Acl.OWNER_PRINCIPAL_ID, newOwner);
                    currentAcl = acl;
                    ctx.update(acl);
                }

                ctx.commitTrans();
                logger.info("Transaction finished. Owner for selected SCOs changed to: " + newOwner.getDatabaseId());
            } catch (Exception ex) {
                ctx.failTrans();
                logger.error("Transaction failed. Couldn't update owner for SCO with ID: " + currentAcl.getString("acl-id") + "!", ex);
            }
        }
    }

    /**
     * This throws when the session begins within the launch buffer (in seconds), has not ended,
     * and its source sco is active. With a 300 s buffer, now 10:00, a begin of 10:04 and an end of
     * 11:00, the session counts as running.
     */
    private static void isActiveSession(Context ctx, Row session) throws Exception {
        long beginTime = session.getDate(Sco.DATE_BEGIN).getTime();
        long endTime = session.getDate(Sco.DATE_END).getTime();
        long now = System.currentTimeMillis();
        if (beginTime < now + ConfigProperty.seminarLaunchBuffer*1000L && now < endTime && CommServerDAL.isScoActive(ctx, session.getId(Sco.SOURCE_ID))) {
            throw new StatusException.Invalid.SeminarSessionIsRunning();
        }
    }

    // Check the destination folder - if the sco is not already in it and another
    // sco with the same name exists there - throw duplicate exception.
    private static void checkNameConflicts(Context ctx, Id scoId, Id folderId) throws Exception
    {
        try
        {
            Row row = ctx.fetch(new Sco(scoId));
            // A sco already in the folder is not checked, so moving it in place never reports a
            // duplicate.
            if (row.getId(Sco.FOLDER_ID).getDatabaseId() != folderId.getDatabaseId())
            {
                // look up a sco with the same name in the folder;
                // if there is none, the DAL throws NoData
                ScoDAL.getScoByNameAndFolder(ctx, row.getString(Sco.NAME), folderId);

                // a sco with that name was found, so throw Duplicate name
                throw new StatusException.Invalid.Duplicate(Sco.NAME, 0);
            }
        }
        catch (StatusException.NoData e)
        {
//          Do nothing - the no data exception being thrown here is expected
//          and is what's desired.
        }
    }

    // Treats the license as expired when its seminar quota can't be read.
    private static boolean isLicenseExpired(Context ctx, Id license) throws Exception
    {
        try {
            QuotaManager.getSeminarQuota(ctx, license, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        } catch (Exception e) {
            return true;
        }
        return false;
    }
}
