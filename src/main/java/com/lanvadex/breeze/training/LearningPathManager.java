/*
 * Registers five training actions with the dispatcher and works out, for one user, which learning
 * objects in a curriculum are open, optional, blocked or hidden. getUserLearningPath joins the
 * user's curriculum transcript rows with the curriculum's learning path rows. It then runs ordered
 * passes over them: credit from newer linked-source transcripts, access propagation, folder and
 * curriculum status roll-up, and per-object access priority. After that it builds a
 * parent-before-child tree and writes score totals back to the curriculum transcript. Path updates
 * go through isValidLearningPath. Transcript changes climb container chains through
 * setCompletionRequirement and setContainerTranscript, which call each other recursively.
 */
package com.lanvadex.breeze.training;

import com.adobe.connect.dal.PrincipalDAL;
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
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the action handlers as nested classes, plus the static helpers that compute access and
 * completion for a user's path through a curriculum.
 */
public class LearningPathManager extends ActionDispatcher
{
    /**
     * Each handler is constructed once when this class is loaded, and the instances are not stored
     * in any field here.
     */
    static
    {
        new LearningPathInfo();
        new LearningPathUpdate();   
        new LearningPathOptions();
        new LearningPathDelete();  
        new ReportCurriculumTaker();
    }

    private static final Logger logger = LogManager.getLogger(LearningPathManager.class);                  // allocate the log4j logger
    /**
     * Read once at class load into a static final flag, so changing the property afterwards does
     * not switch the training debug logging on or off.
     */
    private static final boolean DEBUG = ConfigProperty.debugLogTraining;    // logging of training module
    
    /***************************************************************************
    LearningPathInfo 
    ****************************************************************************/
    private static class LearningPathInfo extends ActionHandler
    {
        public String getName()
        {
            return "learning-path-info";
        }
        public int getUpdate()
        {
            return 1;
        }
        public long getAccess()
        {
            return 1L;
        }
        public String getModuleId()
        {
            return "TRAINING";
        }
        /**
         * Permission is checked against the curriculum named in the request. If VIEW is refused,
         * the transcript-report permission is tried instead, and any exception it throws ends the
         * action. The response lists that curriculum's learning paths, narrowed by whatever filter
         * parameters the request carries.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            LearningPath learningPath = new LearningPath(req);
            
            try
            {
                ctx.checkPermissions(Context.Perm.VIEW, learningPath.getId(LearningPath.CURRICULUM_ID));
            }
            catch(StatusException.NoAccess e)
            {
                // The transcript id is optional; when the request lacks it, null is passed and the
                // report check works from the curriculum alone.
                Id transcriptId = (req.contains(Transcript.ID)) ? req.getId(Transcript.ID) : null;
                com.lanvadex.breeze.sco.Reports.checkTranscriptReportsPermission(ctx, learningPath.getId(LearningPath.CURRICULUM_ID), transcriptId);
            }

            resp.add("learning-paths", "learning-path", TrainingDAL.getLearningPath(ctx, learningPath.getId(LearningPath.CURRICULUM_ID), new Filter(req)));
        }
    }


    /***************************************************************************
    LearningPathUpdate 
    ****************************************************************************/
    private static class LearningPathUpdate extends ActionHandler
    {
         public String getName()
        {
            return "learning-path-update";
        }
        public int getUpdate()
        {
            return 0;
        }
        public long getAccess()
        {
            return 1L;
        }
        public String getModuleId()
        {
            return "TRAINING";
        }
        /**
         * Each request row is one learning path to store. Every row must pass a MODIFY check on
         * its curriculum and then validation. A path whose type contains "-none" can delete the
         * stored path of the same kind, but is never written itself. Only written paths count
         * toward the optional limit.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            int count = 0;
            // A value of -1 means no limit was asked for. The limit is compared only after every
            // row has been processed.
            long maxLearningPaths = (req.contains("check-max-learning-paths")) ? req.getLong("check-max-learning-paths") : -1;

            Iterator i = req.getRows().iterator();
            while(i.hasNext())
            {
                LearningPath learningPath = new LearningPath((Row) i.next());

                ctx.checkPermissions(Context.Perm.MODIFY, new Sco(learningPath.getId(LearningPath.CURRICULUM_ID)));

                // isValidLearningPath either returns true or throws, so a path that breaks any
                // rule aborts the whole request at that row.
                if(isValidLearningPath(ctx, learningPath))
                {
                    // if preass->none and completion->none, don't add to iteration
                    String pathPrefix = null;
                    try
                    {
                        // get the original row to see the prefix from this (filter +path-type prefix)
                        String pathType = ctx.fetch(learningPath).getString(LearningPath.PATH_TYPE);
                        // The prefix is the stored path type up to its first hyphen. For example,
                        // a stored "preass-blocked" gives "preass", and an incoming "preass-none"
                        // then matches both tests below, so the stored row is deleted.
                        pathPrefix = pathType.substring(0, pathType.indexOf("-"));

                        // a "-none" path of the same kind removes the stored one
                        if(learningPath.getString(LearningPath.PATH_TYPE).indexOf(pathPrefix) != -1 &&
                            learningPath.getString(LearningPath.PATH_TYPE).indexOf("-none") != -1)
                        {
                            // Any StatusException from the fetch or delete, such as no stored path
                            // yet, is swallowed, and the row still falls through to the write
                            // below.
                            ctx.delete(learningPath);
                        }
                    }
                    catch(StatusException e)
                    {
                    }

                    // Types containing "-none" stop here. They only ever remove a stored path, so
                    // they are not added to count.
                    if(learningPath.getString(LearningPath.PATH_TYPE).indexOf("-none") == -1)
                    {
                        ctx.update(learningPath);
                        count++;
                    }
                }
            }

            // Example: with check-max-learning-paths=2 and three rows written, count is 3 and
            // TooMuchData is thrown.
            if(maxLearningPaths != -1 && count > maxLearningPaths)
            {
                throw new StatusException.TooMuchData();
            }
        }
    }
    

    /***************************************************************************
    LearningPathOptions
    ****************************************************************************/
    private static class LearningPathOptions extends ActionHandler
    {
        public String getName()
        {
            return "learning-path-options";
        }
        public int getUpdate()
        {
            return 1;
        }
        public long getAccess()
        {
            return 5L;
        }
        public String getModuleId()
        {
            return "TRAINING";
        }
        /**
         * Lists the non-folder objects that come before a given sco in the curriculum's content
         * order. Access is checked with SEE_IN_LIST on the curriculum rather than VIEW.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Id curriculum = req.getId(LearningPath.CURRICULUM_ID);
            ctx.checkPermissions(Context.Perm.SEE_IN_LIST, curriculum);
            Sco sco = new Sco(req);
            // Only the fetched row's sco-id is used below, as the stop marker in the content walk.
            Row scoInfo = ctx.fetch(sco);

            // get the contents
            Rows rows = TrainingDAL.getCurriculumContents(ctx, curriculum);
            List<Row> list = new ArrayList<Row>();
            Iterator<Row> iter = rows.iterator();
            // The contents come back in curriculum order, so stopping at the sco keeps only the
            // items ahead of it. If the sco is not in the contents, every non-folder item is
            // returned.
            while(iter.hasNext())
            {
                Row curRow = iter.next();
                
                // if it's the current one, break
                if(curRow.getString(Sco.ID).equals(scoInfo.getString(Sco.ID)))
                {
                    // The sco itself and everything after it are left out.
                    break;
                }
                // Folders are skipped but their contents are still listed, because the walk goes
                // through every row up to the stop marker.
                if(!curRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER))
                {
                    list.add(curRow);
                }
            }
            Rows options = Rows.getRows(list);
            
            resp.add("learning-path-options", "sco", options);
        }
    }
    

    /***************************************************************************
    LearningPathDelete
    ****************************************************************************/
    private static class LearningPathDelete extends ActionHandler
    {
        public String getName()
        {
            return "learning-path-delete";
        }
        public int getUpdate()
        {
            return 0;
        }
        public long getAccess()
        {
            return 5L;
        }
        public String getModuleId()
        {
            return "TRAINING";
        }
        /**
         * Each row names a curriculum and a sco. Every learning path in that curriculum that uses
         * the sco at either end is removed, through two separate deleteRows calls.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Iterator i = req.getRows().iterator();
            while(i.hasNext())
            {
                Row row = (Row) i.next();

                // MODIFY is checked on the curriculum before anything is deleted for this row.
                ctx.checkPermissions(Context.Perm.MODIFY, new Sco(row.getId(LearningPath.CURRICULUM_ID)));

                // first try current-sco-id
                LearningPath learningPath = new LearningPath();
                // The key matches on curriculum plus current-sco-id, so it removes the paths that
                // start at this sco.
                learningPath.set(LearningPath.CURRICULUM_ID, row.getId(LearningPath.CURRICULUM_ID));
                learningPath.set(LearningPath.CURRENT_SCO_ID, row.getId(Sco.ID));
                try
                {
                    // A StatusException here, for example when nothing matches, is ignored so that
                    // the target-side delete still runs.
                    ctx.deleteRows(learningPath);
                }
                catch(StatusException e)
                {
                    // ignore, may not all exist
                }
                
                // then try target-sco-id
                learningPath = new LearningPath();
                // The second key matches on curriculum plus target-sco-id, so it removes the paths
                // that point at this sco.
                learningPath.set(LearningPath.CURRICULUM_ID, row.getId(LearningPath.CURRICULUM_ID));
                learningPath.set(LearningPath.TARGET_SCO_ID, row.getId(Sco.ID));
                try
                {
                    ctx.deleteRows(learningPath);
                }
                catch(StatusException e)
                {
                    // ignore, may not all exist
                }
            }
        }
    }

    
    /***************************************************************************
    ReportCurriculumTaker
    ****************************************************************************/
    private static class ReportCurriculumTaker extends ActionHandler
    {
        public String getName()
        {
            return "report-curriculum-taker";
        }
        public int getUpdate()
        {
            return 1;
        }
        public long getAccess()
        {
            return 1L;
        }
        public String getModuleId()
        {
            return "TRAINING";
        }
        /**
         * Reports one user's computed learning path through a curriculum. The user and the
         * curriculum must both exist before any permission is checked. Access is granted by the
         * transcript-report permission, or by VIEW_REPORT on the user. A guest user can instead be
         * reached through VIEW on the curriculum.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            User user = new User(req);

            // Both existence checks run first, so a missing user or curriculum is reported before
            // any permission failure.
            PrincipalDAL.verifyUserExists(ctx, user);
            TrainingDAL.verifyCurriculumExists(ctx, sco);
            
            Id transcriptId = (req.contains(Transcript.ID)) ? req.getId(Transcript.ID) : null;
            try
            {
                com.lanvadex.breeze.sco.Reports.checkTranscriptReportsPermission(ctx, sco.getId(Sco.ID), transcriptId);
            }
            catch(StatusException.NoAccess se)
            {
                try
                {
                    // Reached only when the transcript-report check refused access. VIEW_REPORT on
                    // the user themselves is the second way in.
                    ctx.checkPermissions(Context.Perm.VIEW_REPORT, user);
                }
                catch(StatusException.NoAccess e)
                {
                    // read permission is ok for guests, since they don't have report
                    // access
                    Row principalInfo = ctx.fetch(new Principal(user.getId(User.ID)));
                    // Only a guest principal gets the third chance. It needs plain VIEW on the
                    // curriculum, and a failure there propagates from that check.
                    if (principalInfo.getString(Principal.TYPE).equals(Principal.TYPE_GUEST))
                    {
                        ctx.checkPermissions(Context.Perm.VIEW, sco);
                    } else {
                        // A non-guest is refused with the VIEW_REPORT NoAccess exception, not the
                        // earlier report-permission one.
                        throw e;
                    }
                }
            }
            
            Rows userLearningPath = LearningPathManager.getUserLearningPath(ctx, user.getId(User.ID), sco.getId(Sco.ID));
            resp.add("report-curriculum-taker", "sco", userLearningPath);
        }
    }
    
    
    /***************************************************************************
    getUserLearningPath
    ****************************************************************************/
    public static Rows getUserLearningPath(Context ctx, Id userId, Id curriculumId) throws Exception
    {
        // get the user's curriculum transcript contents + user's learningPath info
        Rows source = TrainingDAL.getUserCurriculumTranscript(ctx, userId, curriculumId);
        // dest collects the source rows in tree order: each depth 0 or 1 row at the front, and
        // each deeper row just after its parent. source holds one row per curriculum content item
        // with its transcript fields, depth, folder-id, type and access. It is mutated by every
        // pass below and finally returned as dest.
        LinkedList<Row> dest = new LinkedList<Row>();

        LearningPath lp = new LearningPath();
        lp.set(LearningPath.CURRICULUM_ID, curriculumId);
        // Each path row carries current-sco-id, target-sco-id, path-type, a status and an access.
        // These rows are updated in place by the credit pass and by propagation, and the same
        // objects are collected into finalList.
        Rows userLearningPath = TrainingDAL.getUserLearningPath(ctx, curriculumId, userId);
        // finalList ends up holding every path row, in the order userLearningPath iterates. Rules
        // 2 to 4 and the final assignment scan it repeatedly.
        List<Row> finalList = new ArrayList<Row>();

        /*****************************************************************************************************
        1. Iterate and propagate the access for each learning object. 
        
        2. Iterate and set the access on each learning object if the suggested prerequisite was completed.
        
        3. Since the status for target scos may have been updated, iterate through the list of folders
           and update their status.
        
        4. Determine what is the highest priority access for each learning object.
        *****************************************************************************************************/
        // we want to give credit for courses retaken if the listed course has been taken more recently
        Map<String, Row> mapLastTranscript = new HashMap<String, Row>();
        // mapDestRow keys linked objects by their own sco-id string. mapLastTranscript keys the
        // user's newest transcript on each source object by that source's sco-id string. The
        // credit pass joins the two through the object's source-id.
        Map<String, Row> mapDestRow = new HashMap<String,Row>();
        // Becomes true once any object other than the curriculum itself shows a status other than
        // not-attempted. Later it decides whether an all-not-attempted curriculum counts as
        // incomplete, and whether a curriculum transcript is created or a completed status is
        // reset.
        boolean hasNonNTranscript = false;

        // 1st pass over object not for displayed curriculum
        List<Id> scoList = new ArrayList<Id>();
        // This first pass fetches every object, to find the ones linked to a training source and
        // to set hasNonNTranscript. The sources are gathered into scoList so that one batch query
        // can fetch their last transcripts.
        Iterator<Row> courseCreditIterator = source.iterator();
        while (courseCreditIterator.hasNext()){
            Row destRow = courseCreditIterator.next();
            Id thisScoId = destRow.getId(Sco.ID);
            Row scoInfo = ctx.fetch(new Sco(thisScoId));

            if (scoInfo.getId(Sco.SOURCE_ID) != null)
            {
                Id sourceScoId = scoInfo.getId(Sco.SOURCE_ID);
            
                Row sourceScoInfo = null;
                try
                {
                    sourceScoInfo = ctx.fetch(new Sco(sourceScoId));
                }
                catch (StatusException.NoData e)
                {
                    // When the plain lookup finds no data, it is retried with the disabled flag
                    // set on the lookup key, so that a source marked disabled is still read.
                    sourceScoInfo = ctx.fetch(new Sco(sourceScoId).set(Sco.DISABLED, true));
                }

                // Only sources that ScoManager.isTraining accepts are remembered. Other linked
                // objects keep their own transcript data.
                if (ScoManager.isTraining(ctx, sourceScoInfo))
                {
                    scoList.add(sourceScoId);
                    mapDestRow.put(destRow.getString(Sco.ID), destRow);
                }
            }

            //has transcript in the object
            //  Principal ID = userId
            //  Sco.ID = thisScoId
            if (thisScoId.getDatabaseId() != curriculumId.getDatabaseId() && !hasNonNTranscript)
            {
                String tStatus = destRow.getString(Transcript.STATUS);   //it will have the status in destRow
                if (!Transcript.STATUS_NOT_ATTEMPTED.equals(tStatus) ) {
                    hasNonNTranscript = true;
                }
            }
        }

        // A NoData from the batch fetch just leaves mapLastTranscript empty, and then the credit
        // pass changes nothing.
        try {
            if (scoList.size() > 0) {
                Rows lastTranscriptBatch = TrainingDAL.fetchLastTranscriptByScoList(ctx, userId, scoList, false);
                Iterator<Row> lastTranscriptIterator = lastTranscriptBatch.iterator();
                while (lastTranscriptIterator.hasNext()) {
                    Row lastTranscript = lastTranscriptIterator.next();
                    mapLastTranscript.put(lastTranscript.getString(Sco.ID), lastTranscript);
                }
            }
        } catch (StatusException.NoData ex) {
            // no last transcripts (pass through)
        }

        if (DEBUG)
        {
            logger.info("### =================================================================== ");
            logger.info("### RULE #0. Iterate and give credit for courses taken already. ");
            logger.info("### =================================================================== ");
        }
        // Rule 0. HashMap order is unspecified, so linked objects are visited in no fixed order.
        // Each visit touches only its own row, the path rows targeting it, and the container
        // transcripts.
        Iterator<String> destRowIterator = mapDestRow.keySet().iterator();
        while (destRowIterator.hasNext()) {
            String ScoId = destRowIterator.next();
            Row destRow = mapDestRow.get(ScoId);
            Id thisScoId = destRow.getId(Sco.ID);
            // mapDestRow holds transcript rows, so the object is fetched again to read its
            // source-id.
            Row scoInfo = ctx.fetch(new Sco(thisScoId));

            try {
                //try to get the last transcript for this user in this object

                Row lastTranscript = null;

                if (mapLastTranscript.containsKey(scoInfo.getString(Sco.SOURCE_ID))) {
                    lastTranscript = mapLastTranscript.get(scoInfo.getString(Sco.SOURCE_ID));   //there is a transcript in the source object
                    // isNull short-circuits first, so date-taken is read only when a transcript
                    // exists. Example: the object was taken on day 3 and the source retaken on day
                    // 5; day 3 is before day 5, so the source transcript's values replace the
                    // row's.
                    if (destRow.isNull(Transcript.ID) || destRow.getDate("date-taken").before(lastTranscript.getDate(Transcript.DATE_CREATED)) ) {
                        // 2. Update the transcript status for this object' corresponding learning path's target sco.

                        if (DEBUG)
                        {
                            logger.info("### SCO-ID = " + destRow.getString(Transcript.SCO_ID));
                            logger.info("### OLD STATUS =" + destRow.getString(Transcript.STATUS));
                            logger.info("### OLD TRANSCRIPT-ID =" + destRow.getString(Transcript.ID));
                            logger.info("### OLD DATE TAKEN =" + destRow.getString("date-taken"));
                            logger.info("### SCORE=" + destRow.getString(Transcript.SCORE));
                            logger.info("### MAX SCORE=" + destRow.getString(Transcript.MAX_SCORE));
                            logger.info("### NEW STATUS=" + lastTranscript.getString(Transcript.STATUS));
                            logger.info("### NEW TRANSCRIPT-ID=" + lastTranscript.getString(Transcript.ID));
                            logger.info("### NEW DATE TAKEN =" + lastTranscript.getString(Transcript.DATE_CREATED));

                        }

                        // Every transcript field shown to the user is copied from the source
                        // transcript, and date-taken is reset to its creation date so that later
                        // comparisons use the newer date.
                        destRow.set(Transcript.ID, lastTranscript.getString(Transcript.ID));
                        destRow.set(Transcript.STATUS, lastTranscript.getString(Transcript.STATUS));
                        destRow.set(Transcript.DATE_CREATED, lastTranscript.getString(Transcript.DATE_CREATED));
                        destRow.set(Transcript.SCORE, lastTranscript.getString(Transcript.SCORE));
                        destRow.set(Transcript.MAX_SCORE, lastTranscript.getString(Transcript.MAX_SCORE));
                        destRow.set("date-taken", lastTranscript.getString(Transcript.DATE_CREATED));
                        // Flags the row so callers can tell that this status came from the linked
                        // source and not from the object's own transcript.
                        destRow.set("credit-granted","true");
                        if (!Transcript.STATUS_NOT_ATTEMPTED.equals(lastTranscript.getString(Transcript.STATUS)) && !hasNonNTranscript) {
                            hasNonNTranscript = true;
                        }
                        // 3. Update the learning path for this object's corresponding target sco.
                        Iterator<Row> lpIterator = userLearningPath.iterator();
                        // Path rows that target this object take the new status. Rule 1 then
                        // computes their access from the credited result.
                        while (lpIterator.hasNext()){

                            Row lpRow = lpIterator.next();
                            if (lpRow.getString(LearningPath.TARGET_SCO_ID).equals(destRow.getString(Sco.ID))) {
                                lpRow.set(Transcript.STATUS,lastTranscript.getString(Transcript.STATUS));
                            }
                        }
                        // Container transcripts in the curriculum are recomputed for the principal
                        // and session recorded on the source transcript. With a null filter, every
                        // dependent object returned for the curriculum is rechecked.
                        setCompletionRequirement(ctx, new Sco(curriculumId), new Sco(lastTranscript.getId(Transcript.SCO_ID)), lastTranscript.getId(Transcript.SESSION_ID), new Principal(lastTranscript.getId(Transcript.PRINCIPAL_ID)), null);
                    }
                }
                else {
                    // Thrown and caught just below, so an object with no source transcript is
                    // simply skipped, much like a continue.
                    throw new StatusException.NoData();
                }
            }
            catch (StatusException.NoData e) {
                //no transcript in the learning path object,just skip 
            }
        } 
        if (DEBUG)
        {
            logger.info("### =================================================================== ");
            logger.info("### RULE #1. Iterate and propagate the access for each learning object. ");
            logger.info("### =================================================================== ");
        }
        // Rule 1. Each path row's access comes from its type and its cached status. A result that
        // is as restrictive as the stored access, or more, is written back and pushed up any chain
        // of required prerequisites ending at the path's target.
        Iterator<Row> learningPathIterator = userLearningPath.iterator();
        while(learningPathIterator.hasNext())
        {
            Row destRow = learningPathIterator.next();

            // At this point in the alogrithm, I want to get the current values stored on the transcript
            // rather than doing a live lookup since we may be caching them.
            String access = getLearningObjectAccess(destRow.getString(LearningPath.PATH_TYPE), destRow.getString(Transcript.STATUS));

            if (DEBUG)
            {
                logger.info("### ================================== ");
                logger.info("    Initial values... ");
                logger.info("    curriculum-id=" + destRow.getString(LearningPath.CURRICULUM_ID));
                logger.info("    current-sco-id=" + destRow.getString(LearningPath.CURRENT_SCO_ID));
                logger.info("    target-sco-id=" + destRow.getString(LearningPath.TARGET_SCO_ID));
                logger.info("    path-type=" + destRow.getString(LearningPath.PATH_TYPE));

                if(destRow.getString("status") != null)
                    logger.info("    status=" + destRow.getString(Transcript.STATUS));
                else
                    logger.info("   I'm null!");

                logger.info("    access=" + access);
                logger.info("### ================================== ");
            }
            
            // handle preassessment preexisting status
            if(compareLearningPathAccess(access, destRow.getString("access")) == true)
            {
                // compareLearningPathAccess reads the second argument for blocked, optional and
                // pass results, so every path row must already carry a non-null access.
                destRow.set("access", access);
                // Propagation starts at this path's target, so the paths whose own target is the
                // current object here get their access recomputed in turn.
                propagateLearningPathAccess(ctx, destRow.getId(LearningPath.TARGET_SCO_ID), userLearningPath, "");
            }

            if (DEBUG)
            {
                logger.info("### ================================== ");
                logger.info("    Propagated values... ");
                logger.info("    curriculum-id=" + destRow.getString(LearningPath.CURRICULUM_ID));
                logger.info("    current-sco-id=" + destRow.getString(LearningPath.CURRENT_SCO_ID));
                logger.info("    target-sco-id=" + destRow.getString(LearningPath.TARGET_SCO_ID));
                logger.info("    path-type=" + destRow.getString(LearningPath.PATH_TYPE));
                logger.info("    status=" + destRow.getString(Transcript.STATUS));
                logger.info("    access=" + destRow.getString("access"));
                logger.info("    ================================== ");
            }
            
            // Every path row is added, whether or not its access changed.
            finalList.add(destRow);
        }

        if (DEBUG)
        {
            logger.info("### =================================================================== ");
            logger.info("### RULE #2. Set access levels on targets if they are suggested ");
            logger.info("###          prerequisites. ");
            logger.info("### =================================================================== ");
        }
        // Rule 2. Any content object that is the target of a suggested-prerequisite path is marked
        // optional. This overwrites its access without comparing restrictiveness.
        Iterator<Row> targetIterator = source.iterator();
        while(targetIterator.hasNext())
        {
            Row targetRow = targetIterator.next();
            Iterator<Row> i = finalList.iterator();
            while(i.hasNext())
            {
                Row row = i.next();
                if(targetRow.getString(Sco.ID).equals(row.getString(LearningPath.TARGET_SCO_ID)))
                {
                    if(row.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_SUGGESTED))
                    {
                        targetRow.set("access", "access-optional");
                    }
                }
            }
        }
        
        
        if (DEBUG)
        {
            logger.info("### =================================================================== ");
            logger.info("### Rule #3a.  Since the status for target scos may have been updated,");
            logger.info("### iterate through the list of folders and update their status.");
            logger.info("### =================================================================== ");
        }   

        // Folder rows are grouped by depth in a sorted map, so they can be rolled up deepest
        // first. fldrCntntsMap gives each folder id the set of content rows directly under it.
        NavigableMap<Long, List<Row>> fldrDpth2FldrRowsMap = new TreeMap<Long, List<Row>>();
        Map<Long, Set<Row>> fldrCntntsMap = new HashMap<Long, Set<Row>>();
        
        // Iterate the curriculum contents (user's curriculum transcript) and update module status.  Map the folder
        // rows by depth, also build a map of folders and their contents.
        Iterator<Row> containerIterator = source.iterator();
        // One walk over source fills both maps. For each folder it also applies rule 3a, taking
        // the folder's status from its completion paths and pushing that status into path rows
        // that target the folder.
        while(containerIterator.hasNext())
        {
            Row curRow = containerIterator.next();
            
            Long curRowDepth = curRow.getLong("depth");
            // Rows at depth 0 and 1 are not filed under any folder. Only rows nested at least two
            // levels down are collected as folder contents, keyed by their folder-id.
            if(curRowDepth > 1)
            {
               Long curRowFldrId = curRow.getLong(Sco.FOLDER_ID);
               if(fldrCntntsMap.containsKey(curRowFldrId)) {
                   fldrCntntsMap.get(curRowFldrId).add(curRow);
               } else {
                   Set<Row> fldrCntnts = new HashSet<Row>();
                   fldrCntnts.add(curRow);
                   fldrCntntsMap.put(curRowFldrId, fldrCntnts);
               }
            }

            // if curRow is a folder, this point forward we are dealing with each
            // folder as an independent curriculum
            if(curRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER))
            {
                // A folder row is added to its depth's list only once, using the list's contains
                // check.
                if(fldrDpth2FldrRowsMap.containsKey(curRowDepth)) {
                     List<Row> fldrRows = fldrDpth2FldrRowsMap.get(curRowDepth);
                     if(!fldrRows.contains(curRow)) {
                         fldrRows.add(curRow);
                     }
                } else {
                     List<Row> fldrRows = new ArrayList<Row>();
                     fldrRows.add(curRow);
                     fldrDpth2FldrRowsMap.put(curRowDepth, fldrRows);
                }
                
                // each folder in the path of a module path makes sure that the 
                // modules/raps are all complete, by checking prerequisite/completion
                // paths
                Iterator<Row> i = finalList.iterator();
                // Starts as completed. Any completion path that starts at this folder and whose
                // status is neither completed nor passed lowers it to incomplete. A completion
                // path that targets the folder with such a status copies that status in, and the
                // last matching path wins.
                String moduleStatus = Transcript.STATUS_COMPLETED;
                while(i.hasNext())
                {
                    Row row = i.next();
                    
                    // get all the children and if one isn't complete assign the folder incomplete
                    // note, since these are in order not order by sequential for the folders (they start at the 
                    // top level object), we assume that we are only interested in looking at going "down". 
                    // in other words, we're only estimating the status of the current sco level and below...
                    if(curRow.getString(Sco.ID).equals(row.getString(LearningPath.CURRENT_SCO_ID)) &&
                       row.getString(LearningPath.PATH_TYPE).startsWith("completion"))
                    {
                        if(!row.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED) &&
                           !row.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED))
                        {
                            moduleStatus = Transcript.STATUS_INCOMPLETE;
                        }
                    }
                    else if(curRow.getString(Sco.ID).equals(row.getString(LearningPath.TARGET_SCO_ID)))
                    {
                        if(row.getString(LearningPath.PATH_TYPE).startsWith("completion"))
                        {
                            if(!row.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED) &&
                               !row.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED))
                            {
                                moduleStatus = row.getString(Transcript.STATUS);
                            }
                        }
                    }
                }
                
                // The folder's content row now carries the status derived from its completion
                // paths. The deepest-first roll-up below may later replace it.
                curRow.set("status", moduleStatus);
                
                // update the appropriate cells in the list not displayed
                Iterator<Row> updateModule = finalList.iterator();
                // Every path whose target is this folder takes the folder's new status, and its
                // access is recomputed from it.
                while(updateModule.hasNext())
                {
                    Row row = updateModule.next();
                    if(curRow.getString("sco-id").equals(row.getString(LearningPath.TARGET_SCO_ID)))
                    {
                        logger.info("XXXXXX =================================================================== ");
                        logger.info("XXXXXX target-sco-id=" + row.getString(LearningPath.TARGET_SCO_ID));
                        logger.info("XXXXXX current-sco-id=" + row.getString(LearningPath.CURRENT_SCO_ID));
                        logger.info("XXXXXX =================================================================== ");

                        row.set(Transcript.STATUS, curRow.getString(Transcript.STATUS));
                        
                        // Example: a required-prerequisite path targeting a folder that is now
                        // completed gets access-open.
                        String access = getLearningObjectAccess(row.getString(LearningPath.PATH_TYPE), row.getString(Transcript.STATUS));
                        
                        // handle preassessment preexisting status
                        if(compareLearningPathAccess(row.getString("access"), access) == true)
                        {
                            // The stored access is the first argument here, unlike rule 1. So the
                            // new value is written when the stored one is equal or more
                            // restrictive, which lets access loosen after the folder's status
                            // improved.
                            row.set("access", access);
                            propagateLearningPathAccess(ctx, row.getId(LearningPath.TARGET_SCO_ID), userLearningPath, "");
                        }
                    }
                }
            } 
        }
        
        // Walks depths from the largest down. A nested folder's status is therefore rolled up
        // before any folder that lists it among its contents is evaluated.
        NavigableSet<Long> descFldrDpth =   fldrDpth2FldrRowsMap.descendingKeySet();
        Iterator<Long> descFldrDpthItr = descFldrDpth.iterator();
        while(descFldrDpthItr.hasNext()) {
          Long curFldrDpth = descFldrDpthItr.next();
          List<Row> curFldrDpthFldrs = fldrDpth2FldrRowsMap.get(curFldrDpth);
          Iterator<Row> fldrsItr = curFldrDpthFldrs.iterator();
          while(fldrsItr.hasNext()) {
            Row fldrRow = fldrsItr.next();
            final long fldrSco = fldrRow.getLong(Sco.ID);
            Id fldrIdRef = new Id() {
                                    @Override
                                    public long getDatabaseId() {
                                        return fldrSco;
                                    }
            };
            // The long id is boxed to a Long to match the keys taken from folder-id. A folder with
            // no collected contents keeps the status rule 3a gave it.
            Set<Row> fldrCntnts = fldrCntntsMap.get(fldrSco);
            if(fldrCntnts == null) {
                continue;
            }
            // One flag per status family is set if any child has that status. Statuses outside
            // these families set no flag at all.
            Boolean hasNAttempted = false;
            Boolean hasCompleted = false;
            Boolean hasInProgress = false;
            Boolean hasFailed = false;
            Iterator<Row> fldrCntntsItr = fldrCntnts.iterator();
            while (fldrCntntsItr.hasNext())
            {
                Row fldrChld = fldrCntntsItr.next();
                String chldStatus = fldrChld.getString(Transcript.STATUS);
                
                if(chldStatus.equals(Transcript.STATUS_NOT_ATTEMPTED) ) {
                    if(!hasNAttempted)
                        hasNAttempted = true;
                } else if(chldStatus.equals(Transcript.STATUS_INCOMPLETE)) {
                    if(!hasInProgress)
                        hasInProgress = true;
                } else if(chldStatus.equals(Transcript.STATUS_FAILED)) {
                    if(!hasFailed)
                        hasFailed = true;
                } else if((chldStatus.equals(Transcript.STATUS_COMPLETED) ||
                        chldStatus.equals(Transcript.STATUS_PASSED) ||
                        chldStatus.equals(Transcript.STATUS_REVIEW)) && !hasCompleted) {
                    hasCompleted = true;
                }
            }
            // set the fldr status accordingly: if one or more inprogress then inprogress; if one or more notattempted & one or more completed/failed & no inprogress -> inprogress; no inprogress, all notattempted - donotattempt; otherwise failed if any failed, else completed
            if(hasInProgress) {
                // Examples: children {completed, not-attempted} give incomplete; {not-attempted}
                // gives not-attempted; {failed, completed} gives failed; {review, passed} gives
                // completed. A folder whose children set no flag also ends up completed.
                fldrRow.set(Transcript.STATUS, Transcript.STATUS_INCOMPLETE);
            } else if(hasNAttempted) {
               if(hasCompleted || hasFailed) {
                    fldrRow.set(Transcript.STATUS, Transcript.STATUS_INCOMPLETE);
               } else {
                    fldrRow.set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);
               }
            } else if(hasFailed) {
                fldrRow.set(Transcript.STATUS, Transcript.STATUS_FAILED);
            } else {
                fldrRow.set(Transcript.STATUS, Transcript.STATUS_COMPLETED);
            }
            // The folder's rolled-up status is copied into the first path row whose sco-id matches
            // the folder's id, and then the scan stops.
            Iterator<Row> fLItr = finalList.iterator();
            while(fLItr.hasNext()) {
                 Row fLRow = fLItr.next();
                 long fLRowSco = fLRow.getLong(Sco.ID);
                 if(fldrSco == fLRowSco) {
                     fLRow.set(Transcript.STATUS, fldrRow.getString(Transcript.STATUS));
                     break;
                 }
            }                    
          }   //while(fldrsItr.hasNext())
        }   //while(descFldrDpthItr.hasNext()) {
        
        if (DEBUG)
        {
            logger.info("### =================================================================== ");
            logger.info("### Rule #3b.  Since the status for target scos may have been updated,");
            logger.info("### update the curriculum's status.");
            logger.info("### =================================================================== ");
        }   
        // Rule 3b. Each curriculum row's status comes from the completion paths that start at it.
        // The flags below record which statuses those paths' targets show.
        Iterator<Row> curriculumIterator = source.iterator();
        while(curriculumIterator.hasNext())
        {
            Row curRow = curriculumIterator.next();
            if(curRow.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM))
            {
                boolean hasIncomplete = false;
                boolean hasNotAttempted = false;
                boolean hasFailed = false;
                boolean hasOthers = false;
                Iterator<Row> i = finalList.iterator();
                String curriculumStatus = Transcript.STATUS_COMPLETED;
                while(i.hasNext()) {
                    Row row = i.next();
                    if(curRow.getString(Sco.ID).equals(row.getString(LearningPath.CURRENT_SCO_ID)) && row.getString(LearningPath.PATH_TYPE).startsWith("completion")) {
                        // A path whose target has no transcript id counts as not attempted, unless
                        // the target is a folder. A folder has no transcript of its own here, so
                        // its rolled-up status is read instead.
                        if(null == row.getString(Transcript.ID)) {   
                            if (row.getString(Sco.ICON).equals(Sco.ICON_FOLDER)) {
                                if (row.getString(Transcript.STATUS).equals(Transcript.STATUS_INCOMPLETE)) { 
                                    hasIncomplete = true;
                                } else if (row.getString(Transcript.STATUS).equals(Transcript.STATUS_NOT_ATTEMPTED)) {   
                                    hasNotAttempted = true;
                                } else if (row.getString(Transcript.STATUS).equals(Transcript.STATUS_FAILED)) { 
                                    hasFailed = true;
                                } else {
                                    if(!hasOthers) {
                                        hasOthers = true;
                                    }
                                }
                            } else {
                                hasNotAttempted = true;
                            }
                        }
                        else {
                            // Targets with a transcript are sorted by their status. completed,
                            // passed, review and any other value all count as "others".
                            if (row.getString(Transcript.STATUS).equals(Transcript.STATUS_INCOMPLETE)) { 
                                hasIncomplete = true;
                            } else if (row.getString(Transcript.STATUS).equals(Transcript.STATUS_NOT_ATTEMPTED)) { 
                                hasNotAttempted = true;
                            }else if (row.getString(Transcript.STATUS).equals(Transcript.STATUS_FAILED)) { 
                                    hasFailed = true;
                            } else {
                                if(!hasOthers) {
                                    hasOthers = true;
                                }
                            }
                        }
                    }
                    
                }
                // Examples: any incomplete or failed target gives incomplete. {completed,
                // not-attempted} gives incomplete. {not-attempted} alone gives not-attempted,
                // unless the user attempted something elsewhere in the curriculum. No flags at all
                // leaves completed.
                if(hasIncomplete || hasFailed) {
                    curriculumStatus = Transcript.STATUS_INCOMPLETE;
                } else {
                    if(hasNotAttempted) {
                       if(!hasOthers) {
                           // with no other objects, any attempted transcript makes the curriculum incomplete
                           if (hasNonNTranscript) {
                               curriculumStatus = Transcript.STATUS_INCOMPLETE;
                           } else {
                               curriculumStatus = Transcript.STATUS_NOT_ATTEMPTED;
                           }
                       } else {
                           curriculumStatus = Transcript.STATUS_INCOMPLETE;
                       }
                    }
                }
                // The curriculum's content row gets its final status here. The score pass later
                // reads it when deciding what to write to the curriculum transcript.
                curRow.set("status", curriculumStatus);
            }
        } 
        if (DEBUG)
        {
            logger.info("### =================================================================== ");
            logger.info("### Rule #4.  Determine what is the highest priority access for each ");
            logger.info("### learning object. This handles the case of having multiple prerequsites");
            logger.info("### and preassessments for the same sco. ");
            logger.info("### =================================================================== ");
        }
        // Rule 4. An object can be the current end of several prerequisite or preassessment paths.
        // Among those, the most restrictive access is kept, compared against the access the object
        // already has.
        Iterator<Row> priorityIterator = source.iterator();
        while (priorityIterator.hasNext())
        {
            Row learningObject = priorityIterator.next();
            Iterator<Row> i = finalList.iterator();
            while (i.hasNext())
            {
                Row row = i.next();
                // Completion paths are left out because they never gate access to their current
                // object.
                if(learningObject.getString(Sco.ID).equals(row.getString(LearningPath.CURRENT_SCO_ID)) &&
                    !row.getString(LearningPath.PATH_TYPE).startsWith("completion"))
                {
                    // The object's own access is the second argument, so it must be non-null
                    // whenever the path's access is blocked, optional or pass.
                    if(compareLearningPathAccess(row.getString("access"), learningObject.getString("access")) == true)
                    {
                        learningObject.set("access", row.getString("access"));
                    }
                }
            }
        }

        // in one pass, iterate through and get the list of
        // sorted by sco, and add this into dest along with
        // the transcript (using sco-id and prinicpal-id)
        Iterator<Row> iter = source.iterator();
        // Final pass. Access is recomputed from each path's current status, because rules 2 and 3
        // may have changed it. The most restrictive value is kept on the object, and the object is
        // then placed into dest beneath its parent.
        while(iter.hasNext())
        {
            Row destRow = iter.next();

            if (DEBUG)
            {
                logger.info("### ================================== ");
                logger.info("### Assigning learning path type for sco-id=" + destRow.getString(Sco.ID));
                logger.info("### item type = " + destRow.getString("type"));
            }

            Iterator<Row> i = finalList.iterator();
            Row highestPriorityLP = null;
            while(i.hasNext())
            {
                Row row = i.next();
                
                if(row.getString(LearningPath.CURRENT_SCO_ID).equals(destRow.getString(Sco.ID)))
                {
                    // status may have changed at this point. we check it before we assign to the 
                    // dest row
                    String access = getLearningObjectAccess(row.getString(LearningPath.PATH_TYPE), row.getString(Transcript.STATUS));
                    if (DEBUG)
                    {
                        logger.info("     ================================== ");
                        logger.info("     Path found for sco-id=" + destRow.getString(Sco.ID));
                        logger.info("     name=" + row.getString("name"));
                        logger.info("     folder-id=" + destRow.getString("folder-id"));
                        logger.info("     curriculum-id=" + row.getString(LearningPath.CURRICULUM_ID));
                        logger.info("     current-sco-id=" + row.getString(LearningPath.CURRENT_SCO_ID));
                        logger.info("     target-sco-id=" + row.getString(LearningPath.TARGET_SCO_ID));
                        logger.info("     path-type=" + row.getString(LearningPath.PATH_TYPE));
                        logger.info("     status=" + row.getString(Transcript.STATUS));
                        logger.info("     access=" + access);
                        logger.info("     ================================== ");
                    }
                    if(!row.getString(LearningPath.PATH_TYPE).startsWith("completion"))
                    {
                        // Only non-completion paths take part, and a value replaces the object's
                        // access only when it is as restrictive or more.
                        if(compareLearningPathAccess(access, destRow.getString("access")) == true)
                        {
                            destRow.set("access", access);
                        }
                    }
                }
            }

            if(destRow.getLong("depth") <= 1l)
            {
                // addFirst reverses the order of the top-level rows. If source lists the
                // curriculum first, it ends up after every other row, so the score loop has summed
                // all objects by the time it reaches it.
                dest.addFirst(destRow);
            }
            else
            {
                // The parent must already be in dest, so source has to list each folder before its
                // children. Inserting at idx+1 places later siblings ahead of earlier ones; for
                // example, children c1 then c2 of F give [F, c2, c1].
                int idx = getScoIndex((LinkedList) dest, destRow.getId(Sco.FOLDER_ID).getDatabaseId());
                Row parentRow = dest.get(idx);
                
                // "propagate the most restrictive item's access to its children"
                // -or- "when the parent is open, the children take their value as is."
                if(parentRow.getString("access").equals("access-blocked") ||
                   parentRow.getString("access").equals("access-hidden"))
                {
                    destRow.set("access", parentRow.getString("access"));
                }
                
                dest.add(idx+1, destRow);
            }
        }

        // if the previous status is completed, then now the status should be
        // review. otherwise update the status.
        Iterator<Row> scoreIterator = dest.iterator();
        // Running totals over the rows iterated so far. Non-folder rows below depth 0 that have a
        // max-score add to them, with a null score counting as 0. The curriculum row at depth 0
        // receives whatever has been summed when it is reached.
        long score = 0l;
        long maxScore = 0l;
        Row lastCurrTr = null;
        
        // Check curriculum last transcript
        try
        {
            // The user's newest curriculum transcript decides whether a completed attempt is
            // closed out and a review transcript written, or the current transcript is updated in
            // place.
            lastCurrTr = TrainingDAL.fetchLastTranscript(ctx, userId, curriculumId, false); // verify transcript exists
        }
        catch (StatusException.NoData eNodata)
        {
            lastCurrTr = null;
        }
        
        while(scoreIterator.hasNext())
        {
            Row row = scoreIterator.next();

            if (DEBUG)
            {
                logger.info("### sco-id = " + row.getString(Transcript.SCO_ID));
                logger.info("### transcript-id = " + row.getString(Transcript.ID));
                logger.info("### score = " + row.getString(Transcript.SCORE));
                logger.info("### max score " + row.getString(Transcript.MAX_SCORE));
                logger.info("### status " + row.getString(Transcript.STATUS));
            }

            // Folder rows neither add to nor receive the totals; their score is forced to 0.
            if (!row.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)) {
                if (row.getLong("depth") == 0) {
                    row.set(Transcript.SCORE, score);
                    row.set(Transcript.MAX_SCORE, maxScore);
                    if (row.getId(Transcript.ID) != null) {
                        Transcript currTr = new Transcript();
                        if (lastCurrTr != null) {
                            // A completed last attempt keeps its completed status and gets the
                            // totals written to it. The row then shows completed, and its
                            // certificate points at that transcript.
                            if (lastCurrTr.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)) {
                                Transcript lastCompleteTr = new Transcript();
                                lastCompleteTr.set(Transcript.ID, lastCurrTr.getId(Transcript.ID));
                                lastCompleteTr.set(Transcript.SCORE, score);
                                lastCompleteTr.set(Transcript.MAX_SCORE, maxScore);
                                ctx.update(lastCompleteTr);
                                
                                // This transcript is built without an id, unlike the other
                                // branches. It carries review status for this session, the
                                // curriculum and the user.
                                currTr.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                                currTr.set(Transcript.SESSION_ID, ctx.getSession());
                                currTr.set(Transcript.SCO_ID, curriculumId);
                                currTr.set(Transcript.PRINCIPAL_ID, userId);
                                row.set(Transcript.STATUS, Transcript.STATUS_COMPLETED);
                                row.set("certificate", lastCompleteTr.getString(Transcript.ID));
                            } else {
                                // set status to last status
                                currTr.set(Transcript.ID, row.getId(Transcript.ID));
                                // Otherwise the existing transcript is rewritten with the status
                                // computed by rule 3b, and a completed status makes that
                                // transcript the certificate.
                                currTr.set(Transcript.STATUS, row.getString(Transcript.STATUS));
                                if (row.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED))
                                    row.set("certificate", row.getId(Transcript.ID));                                                                    
                            }
                        } else { 
                            // set status to last status
                            currTr.set(Transcript.ID, row.getId(Transcript.ID));
                            currTr.set(Transcript.STATUS, row.getString(Transcript.STATUS));
                        }
                        currTr.set(Transcript.SCORE, score);
                        currTr.set(Transcript.MAX_SCORE, maxScore);
                        ctx.update(currTr);
                    } else {
                        // With no curriculum transcript, one is created through the
                        // transcript-create action only when the computed status is not
                        // not-attempted and the user has attempted something. It receives the
                        // status and the score totals.
                        String curStatus = row.getString(Transcript.STATUS);
                        if (!curStatus.equals(Transcript.STATUS_NOT_ATTEMPTED) && hasNonNTranscript) {

                            Map<String, String[]> map = new HashMap<String, String[]>();
                            map.put(Transcript.STATUS, new String[] {curStatus});
                            map.put(Principal.ID, new String[] {Long.toString(userId.getDatabaseId())});
                            map.put(Sco.ID, new String[] {Long.toString(curriculumId.getDatabaseId())});
                            map.put(Transcript.SCORE, new String[] {Long.toString(score)});
                            map.put(Transcript.MAX_SCORE, new String[] {Long.toString(maxScore)});
                            ActionRequest newCurrTrnsReq = new ActionRequest(map, ctx);
                            ActionResponse newCurrTrnsResp = new ActionResponse();

                            ctx.dispatch("user-curriculum-transcript-create", newCurrTrnsReq, newCurrTrnsResp);
                        } else if (curStatus.equals(Transcript.STATUS_COMPLETED) && !hasNonNTranscript) {
                            // A completed status with nothing attempted anywhere is shown as
                            // not-attempted instead, and no transcript is written.
                            row.set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);
                        } 
                    }
                } else {
                    // Rows without a max-score are left out of both totals. Example: scores 8/10
                    // and 5/5 give score 13 and maxScore 15 on the curriculum row.
                    if (!row.isNull(Transcript.MAX_SCORE)) {
                        score += (row.getString(Transcript.SCORE) == null ? 0 : row.getLong(Transcript.SCORE));
                        maxScore += (row.getString(Transcript.MAX_SCORE) == null ? 0 : row.getLong(Transcript.MAX_SCORE));
                    }
                }
            } else {
                row.set(Transcript.SCORE, 0L);
            }
        }
        
        // Returns the tree-ordered rows, with access, status, score and, where set, certificate
        // and credit-granted columns.
        return(Rows.getRows(dest));
    }

    /**
     * Linear scan that compares database ids. It returns the position of the first match, or
     * dest's size when no row matches.
     */
    private static int getScoIndex(LinkedList<Row> dest, long scoId) throws Exception
    {
        Iterator<Row> iter = ((List<Row>) dest).iterator();
        int idx = 0;
        while(iter.hasNext())
        {
            Row row = iter.next();
            if(row.getId(Sco.ID).getDatabaseId() == scoId)
            {
                return idx;
            }
            idx++;
        }

        return idx;
    }

    /***************************************************************************
    The following are rules regarding access strings:
    1. most restrictive always wins: (low to high order): hidden, blocked, optional, 
        pass, open
    2. otherwise it is first come, first served. 
    
    Current Priority List (most restrictive [0] to least [4])
    
    0: hidden
    1: blocked
    2: optional
    3: pass
    4: open
    ***************************************************************************/
     
    private static void propagateLearningPathAccess(Context ctx, Id targetScoId, Rows learningPathRows, String step) throws Exception
    {
        // Indentation prefix used only in the debug log lines. A null prefix is treated as empty.
        if(step == null)
        {
            step = "";
        }

         // if it has pre-reqs, notify them
        Iterator<Row> userLearningPathIter = learningPathRows.iterator();
        // Each required-prerequisite path whose target is the given object has its access
        // recomputed from its own status, without comparing against the old value. The walk then
        // continues from that path's current object. Example: with paths B->A and C->B, a call for
        // A updates B->A and then C->B.
        while (userLearningPathIter.hasNext())
        {
            Row lp = userLearningPathIter.next();
            // Target ids are compared as strings, so the stored target-sco-id must equal the
            // decimal form of the database id.
            if(lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_REQUIRED) &&
                lp.getString(LearningPath.TARGET_SCO_ID).equals(String.valueOf(targetScoId.getDatabaseId())))
            {
                String access = getLearningObjectAccess(lp.getString(LearningPath.PATH_TYPE), lp.getString(Transcript.STATUS));
                lp.set("access", access);
            
                // The prefix grows by three spaces on every match, including sibling matches, so
                // the logged nesting only roughly reflects depth.
                step += "   ";
                if (DEBUG)
                {
                    logger.info(step + "+ Learning path found.");
                    logger.info(step + "  - Setting access on path type:");
                    logger.info(step + "  - current-sco-id=" + targetScoId.getDatabaseId());
                    logger.info(step + "  - access =" + access);
                }

                propagateLearningPathAccess(ctx, lp.getId(LearningPath.CURRENT_SCO_ID), learningPathRows, step);
            }
        }
    }

    /**
     * Throws if the curriculum containing sco has not begun or has ended. Otherwise it computes
     * the current user's path and throws when the sco's row is access-blocked; hidden is not
     * rejected here. NoData anywhere inside the try, including one raised while computing the
     * path, ends the check without error.
     */
    public static void checkUserLearningPathAccess(Context ctx, Sco sco) throws Exception
    {
        try
        {
            Row curriculumInfo = TrainingManager.fetchCurriculumBySco(ctx, sco.getId(Sco.ID));
            // A null begin or end date means that side of the window is unbounded.
            if(curriculumInfo.getDate(Sco.DATE_BEGIN) != null &&
              ctx.getDate().before(curriculumInfo.getDate(Sco.DATE_BEGIN)))
            {
                throw new StatusException.NoAccess.ScoNotStarted();
            }

            if(curriculumInfo.getDate(Sco.DATE_END) != null &&
              ctx.getDate().after(curriculumInfo.getDate(Sco.DATE_END)))
            {
                throw new StatusException.NoAccess.ScoExpired();
            }

            Rows learningPath = getUserLearningPath(ctx, ctx.getUser(), curriculumInfo.getId(Sco.ID));
            Iterator<Row> iter = learningPath.iterator();
            while(iter.hasNext())
            {
                Row lp = iter.next();
                // Rows are matched by sco-id string, and every matching row is checked.
                if(lp.getString(Sco.ID).equals(sco.getString(Sco.ID)))
                {
                    if(lp.getString("access").equals("access-blocked"))
                    {
                        throw new StatusException.NoAccess.LearningPathBlocked();
                    }
                }
            }
        }
        catch (StatusException.NoData e)
        {
            // no curriculum, return.
        }
    }

    // this is used to propagate a transcript set by a user (linked content transcript changes)
    public static void setLearningObjectTranscript(Context ctx, Row linkTranscriptInfo, Row curriculum, Row sourceTranscript) throws Exception
    {
        // A null filter fetches the curriculum's learning paths with no filter. The same list is
        // passed through the whole recursive preassessment copy.
        Rows learningPathList = TrainingDAL.getLearningPath(ctx, curriculum.getId(Sco.ID), null);
        setPreassessmentTranscript(ctx, new Sco(linkTranscriptInfo.getId(Sco.ID)), sourceTranscript, learningPathList);

        // Filter
        Map<String, String[]> map = new HashMap<String, String[]>();
        // The filter keeps only completion-required paths whose target is the linked transcript's
        // sco. Only the containers that need that object for completion are recomputed.
        map.put("filter-target-sco-id", new String[] {linkTranscriptInfo.getString(Transcript.SCO_ID)});
        map.put("filter-path-type", new String[] {LearningPath.COMPLETION_REQUIRED});
        ActionRequest req = new ActionRequest(map, ctx);
        Filter filter = new Filter(req);
        // update the containers that require the linked content for completion
        setCompletionRequirement(ctx, 
                                 new Sco(curriculum.getId(Sco.ID)), 
                                 new Sco(linkTranscriptInfo.getId(Transcript.SCO_ID)), 
                                 ctx.getSession(), 
                                 new Principal(ctx.getUser()),
                                 filter);
    }

    public static Row fetchRootLearningPathObjectBySco(Context ctx, Id sco) throws Exception
    {
        // Passes straight through to the data layer. Any exception it raises, such as NoData,
        // reaches the caller.
        return(TrainingDAL.fetchRootLearningPathObjectBySco(ctx, sco));
    }

    /**
     * For each preassessment path that targets sco, the source transcript's outcome is copied onto
     * the path's current object. The copy then recurses from that object, so chains of
     * preassessments all receive it.
     */
    private static void setPreassessmentTranscript(Context ctx, Sco sco, Row sourceTranscript, Rows learningPathList) throws Exception
    {
        Iterator<Row> iter = learningPathList.iterator();
        while(iter.hasNext())
        {
            Row row = iter.next();
            // Only types beginning with "preass" are handled. The target is compared as the sco-id
            // string.
            if(row.getString(LearningPath.PATH_TYPE).startsWith("preass") &&
               row.getString(LearningPath.TARGET_SCO_ID).equals(sco.getString(Sco.ID)))
            {
                // check whether the current sco's source is a training object
                Row currentScoInfo = ctx.fetch(new Sco(row.getId(LearningPath.CURRENT_SCO_ID)));
                Row currentSourceScoInfo = ctx.fetch(new Sco(currentScoInfo.getId(Sco.SOURCE_ID)));
                // If the current object's source is a training object and the user's last
                // transcript there is completed or passed, the method returns at once. That return
                // also skips every remaining path in the list, not just this one.
                if (ScoManager.isTraining(ctx, currentSourceScoInfo))
                {
                    try
                    {
                        Row lastSourceTranscript = TrainingDAL.fetchLastTranscript(ctx, sourceTranscript.getId(Transcript.PRINCIPAL_ID), currentSourceScoInfo.getId(Sco.ID), false);
                            
                        // if source transcript is complete, can't be overridden (we assume)
                        if(lastSourceTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED) ||
                            lastSourceTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED))
                        {
                            // not overridden, return
                            return;
                        }
                    }
                    catch (StatusException.NoData data)
                    {
                    }
                }
                
                // Copy transcript
                Transcript destTranscript = new Transcript();
                // The copy is written for the source transcript's principal, on the path's current
                // object.
                destTranscript.set(Transcript.PRINCIPAL_ID, sourceTranscript.getId(Transcript.PRINCIPAL_ID));
                destTranscript.set(Transcript.SCO_ID, row.getId(LearningPath.CURRENT_SCO_ID));
                
                try
                {
                    // When the user already has a transcript on the current object, its id is
                    // reused so that ctx.update rewrites it. With NoData the id is left unset.
                    Row lastTranscript = TrainingDAL.fetchLastTranscript(ctx, sourceTranscript.getId(Transcript.PRINCIPAL_ID), row.getId(LearningPath.CURRENT_SCO_ID), false);
                    destTranscript.set(Transcript.ID, lastTranscript.getId(Transcript.ID));
                }
                catch (StatusException.NoData data)
                {
                }

                destTranscript.set(Transcript.BYTES_DOWN, sourceTranscript.getLong(Transcript.BYTES_DOWN));
                destTranscript.set(Transcript.BYTES_UP, sourceTranscript.getLong(Transcript.BYTES_UP));
                destTranscript.set(Transcript.SESSION_ID, sourceTranscript.getId(Transcript.SESSION_ID));
                // Scores are not carried over; the copy always records 0 out of 0.
                destTranscript.set(Transcript.SCORE, 0L);
                destTranscript.set(Transcript.MAX_SCORE, 0L);
                
                // an incomplete source maps to not attempted, a complete
                // source is copied (folders are marked completed)
                if(!sourceTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED) &&
                   !sourceTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED))
                {
                    // Example: a source status of incomplete or failed gives not-attempted. Passed
                    // gives passed on a content object but completed on a folder.
                    destTranscript.set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);
                }
                else if(currentScoInfo.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER))
                {
                    // we're in propagation, always complete folders if source transcript 
                    // is complete...
                    destTranscript.set(Transcript.STATUS, Transcript.STATUS_COMPLETED);
                }
                else
                {
                    destTranscript.set(Transcript.STATUS, sourceTranscript.getString(Transcript.STATUS));
                }
                
                ctx.update(destTranscript);
                logger.info("### transcript-id=" + destTranscript.getString(Transcript.ID));
                logger.info("### status=" + destTranscript.getString(Transcript.STATUS));
                logger.info("### score=" + destTranscript.getString(Transcript.SCORE));

                Sco currentSco = new Sco(row.getId(LearningPath.CURRENT_SCO_ID));
                // Recurses with the current object as the new target. It terminates when no
                // preassessment path targets that object, or when the training-source check
                // returns.
                setPreassessmentTranscript(ctx, currentSco, sourceTranscript, learningPathList);
            }
        }
    }

    /**
     * Maps a path type and the target's status to an access string. Every branch returns
     * access-open when no specific case applies, and status must be non-null for any type that
     * tests it.
     */
    private static String getLearningObjectAccess(String pathType, String status) throws Exception
    {
        if(pathType.equals(LearningPath.PREREQ_NONE))
        {
            return("access-open");
        }
        else if(pathType.equals(LearningPath.PREREQ_REQUIRED))
        {
            // Example: a required prerequisite with status incomplete gives access-blocked; the
            // same path with passed gives access-open.
            if(status.equals(Transcript.STATUS_COMPLETED) ||
                status.equals(Transcript.STATUS_PASSED))
            {
                return("access-open");
            }
            else
            {
                return("access-blocked");
            }
        }
        else if(pathType.equals(LearningPath.PREREQ_SUGGESTED))
        {
            return("access-open");
        }
        else if(pathType.equals(LearningPath.PREREQ_HIDDEN))
        {
            if(status.equals(Transcript.STATUS_COMPLETED) ||
                status.equals(Transcript.STATUS_PASSED))
            {
                // should this be hidden?
                return("access-open");
            }
            else
            {
                return("access-hidden");
            }
        }
        else if(pathType.equals(LearningPath.PREASS_NONE))
        {
            return("access-open");
        }
        else if(pathType.equals(LearningPath.PREASS_OPTIONAL))
        {
            // An optional preassessment that was passed makes the object optional, a failed one
            // opens it, and any other status blocks it.
            if(status.equals(Transcript.STATUS_COMPLETED) ||
                status.equals(Transcript.STATUS_PASSED))
            {
                return("access-optional");
            }
            else if(status.equals(Transcript.STATUS_FAILED))
            {
                // no way to retake from followup pages?
                return("access-open");
            }
            else
            {
                return("access-blocked");
            }
        }
        else if(pathType.equals(LearningPath.PREASS_BLOCKED))
        {
            // A blocking preassessment that was passed gives access-pass, a failed one opens the
            // object, and any other status blocks it.
            if(status.equals(Transcript.STATUS_COMPLETED) ||
                status.equals(Transcript.STATUS_PASSED))
            {
                return("access-pass");
            }
            else if(status.equals(Transcript.STATUS_FAILED))
            {
                // no way to retake from followup pages?
                return("access-open");
            }
            else
            {
                return("access-blocked");
            }
        }
        else if(pathType.equals(LearningPath.PREASS_HIDDEN))
        {
            // A hiding preassessment hides the object unless it was failed, which opens it.
            // Statuses not listed here, such as review, fall through to access-open at the end.
            if(status.equals(Transcript.STATUS_COMPLETED) ||
                status.equals(Transcript.STATUS_PASSED))
            {
                return("access-hidden");
            }
            else if(status.equals(Transcript.STATUS_NOT_ATTEMPTED) ||
                    status.equals(Transcript.STATUS_LIVE_USER_QUOTA_EXCEEDED))
            {
                return("access-hidden");
            }
            else if(status.equals(Transcript.STATUS_INCOMPLETE))
            {
                return("access-hidden");
            }
            else if(status.equals(Transcript.STATUS_FAILED))
            {
                return("access-open");
            }
        }
        else if(pathType.equals(LearningPath.COMPLETION_NONE))
        {
            return("access-open");
        }
        else if(pathType.equals(LearningPath.COMPLETION_REQUIRED))
        {
            // Both branches return access-open, so completion-required never restricts access.
            if(status.equals(Transcript.STATUS_COMPLETED) ||
                status.equals(Transcript.STATUS_PASSED))
            {
                // this is converted to open, should this 
                // be pass?
                return("access-open");
            }
            else
            {
                return("access-open");
            }
        }
        
        // Unknown path types, and a hidden preassessment with an unlisted status, end up here.
        return("access-open");
    }

    /**
     * Returns true when access1 is equal to access2 or more restrictive, by the order hidden,
     * blocked, optional, pass, open. Example: (blocked, open) gives true and (open, blocked) gives
     * false. An unknown access1 gives true only when it equals access2, and access1 must be
     * non-null.
     */
    public static boolean compareLearningPathAccess(String access1, String access2)
    {
        if(access1.equals(access2))
        {
            return(true);
        }
        else if(access1.equals("access-hidden"))
        {
            // Hidden is the most restrictive value, so it wins against any access2, even an
            // unknown one.
            return(true);
        }
        else if(access1.equals("access-blocked") &&
            (access2.equals("access-optional") ||
             access2.equals("access-pass") ||
             access2.equals("access-open")))
        {
            return(true);
        }
        else if(access1.equals("access-optional") &&
            (access2.equals("access-pass") ||
             access2.equals("access-open")))
        {
            return(true);
        }
        else if(access1.equals("access-pass") &&
            access2.equals("access-open"))
        {
            return(true);
        }

        // Anything left means access1 is less restrictive than access2, or is not one of the five
        // known values.
        return(false);
    }

    /***************************************************************************
    Validation
    
      1. no loops: iterating through all current-sco-ids build dependency graph. 
         if we reach the target sco, it's an infinite loops.
    
    one to many:
      1. prevent target objects that are containers from 
         getting set as prereqs or preassessment.
      2. prevent a prerequisite between two objects in the same folder 
         if sort-order-current-sco-id < sort-order-target-sco-id.
    ***************************************************************************/
    protected static boolean isValidLearningPath(Context ctx, LearningPath lp) throws Exception
    {
        // Every rule below fails by throwing IllegalOperation on the offending field, so the
        // method returns true only when all of them pass.
        boolean valid = true;

        // cannot create a new [non-completion] learning path from an object you (independently (don't check for 
        // prereqs)) need to take in order to become eligibile to take another
        if(!lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_REQUIRED) &&
            !lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_NONE))
        {
            // For every type other than the two completion types, the path is rejected when
            // AclManager.isChildAcl reports true for the current and target objects.
            if(AclManager.isChildAcl(ctx, new Sco(lp.getId(LearningPath.CURRENT_SCO_ID)), new Sco(lp.getId(LearningPath.TARGET_SCO_ID))) == true)
            {
                throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 4);
            }
        }
        // Targets and current objects cannot be the same.
        if(lp.getString(LearningPath.CURRENT_SCO_ID).equals(lp.getString(LearningPath.TARGET_SCO_ID)))
        {
            // Ids are compared as strings, so a path from an object to itself is always rejected,
            // whatever its type.
            throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 4);
        }

        Row curScoInfo = ctx.fetch(new Sco(lp.getId(LearningPath.CURRENT_SCO_ID)));
        Row targetScoInfo = ctx.fetch(new Sco(lp.getId(LearningPath.TARGET_SCO_ID)));
        
        // check the order except for "open" learning paths and "completion" learning paths
        if(!lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_REQUIRED) &&
          !lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_NONE) &&
          !(lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_NONE)))
        {
            // ensure prerequisites/preassessments only point to items which preceed the current object
            Long curScoDisplaySequence = curScoInfo.getLong(Sco.DISPLAY_SEQ);
            // The sequence check applies to all remaining types except prereq-none, and it only
            // ever throws for objects in the same folder.
            Long targetScoDisplaySequence = targetScoInfo.getLong(Sco.DISPLAY_SEQ);

            // if the content of the target container are not in the same folder, 
            // find out the container's priority, to see if it should take 
            // precedence over the content
            if(!(curScoInfo.getString(Sco.FOLDER_ID).equals(targetScoInfo.getString(Sco.FOLDER_ID))) )
            {
                Row parentTargetInfo = ctx.fetch(new Sco(targetScoInfo.getId(Sco.FOLDER_ID)));
                targetScoDisplaySequence = parentTargetInfo.getLong(Sco.DISPLAY_SEQ);
            }
            
            // check if in the same folder and if cyclic.
            if(curScoInfo.getString(Sco.FOLDER_ID).equals(targetScoInfo.getString(Sco.FOLDER_ID)) &&
               curScoDisplaySequence < targetScoDisplaySequence)
            {
                // Example: in one folder, current at display-seq 2 with target at 5 is rejected;
                // current at 5 with target at 2 is accepted.
                throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 4);
            }
        }
        
        // prereq target can't be a folder...
        if(targetScoInfo.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER))
        {
            // A folder cannot be the target of a required, suggested or hidden prerequisite.
            if (lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_HIDDEN) ||
               lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_REQUIRED) ||
               lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_SUGGESTED))
            {
                throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 7);
            }

            // preass target cannot be a folder...
            if(lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREASS_BLOCKED) ||
               lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREASS_HIDDEN) ||
               lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREASS_OPTIONAL))
            {
                // The same applies to blocking, hiding and optional preassessments. Completion
                // types, prereq-none and preass-none may still target a folder.
                throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 7);
            }
        }
        
        // a required object may not depend on an object that is not required
        LearningPath curriculumFilter = new LearningPath();
        curriculumFilter.set(LearningPath.CURRICULUM_ID, lp.getId(LearningPath.CURRICULUM_ID));
        // Every stored path in the curriculum is fetched once. It serves both the requirement
        // checks and the loop check, and it contains stored paths only, not the one being
        // validated.
        Rows learningPaths = ctx.fetchRows(curriculumFilter); 
        
        if(lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_REQUIRED))
        {
            // Example: if the current object is completion-required but the target is not, a
            // required prerequisite between them is rejected.
            boolean isCurScoRequired = isCompletionRequirement(learningPaths, lp.getId(LearningPath.CURRENT_SCO_ID));
            boolean isTargetScoRequired = isCompletionRequirement(learningPaths, lp.getId(LearningPath.TARGET_SCO_ID));

            if(isCurScoRequired && !isTargetScoRequired)
            {
                throw new StatusException.Invalid.IllegalOperation(LearningPath.PATH_TYPE, 7);
            }
        }
        // Blocking and hiding preassessments follow the same rule as a required prerequisite;
        // optional preassessments are not checked.
        if(lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREASS_BLOCKED) ||
           lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREASS_HIDDEN))
        {
            boolean isCurScoRequired = isCompletionRequirement(learningPaths, lp.getId(LearningPath.CURRENT_SCO_ID));
            boolean isTargetScoRequired = isCompletionRequirement(learningPaths, lp.getId(LearningPath.TARGET_SCO_ID));

            if(isCurScoRequired && !isTargetScoRequired)
            {
                throw new StatusException.Invalid.IllegalOperation(LearningPath.PATH_TYPE, 7);
            }
        }
        
        // an object cannot be made optional while blocking or hiding
        // dependents that point to a required object
        if(lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_NONE))
        {
            // create an Rows object containing dependent scos and their type.
            Map<String, String[]> map = new HashMap<String, String[]>();
            // The filter accepts several path types at once, and gathers the gating paths that
            // start at this object.
            map.put("filter-path-type", new String[] {LearningPath.PREASS_BLOCKED,
                                                      LearningPath.PREASS_HIDDEN,
                                                      LearningPath.PREREQ_REQUIRED,
                                                      LearningPath.PREREQ_HIDDEN});

            map.put("filter-current-sco-id", new String[] {lp.getString(LearningPath.CURRENT_SCO_ID)});
            ActionRequest filterReq = new ActionRequest(map, ctx);

            Rows dependentTestoutsAndPrereqs = TrainingDAL.getLearningPath(ctx, lp.getId(LearningPath.CURRICULUM_ID), new Filter(filterReq));
                
            // iterate through that list and check their completion state
            Iterator<Row> iter = dependentTestoutsAndPrereqs.iterator();
            while(iter.hasNext())
            {
                Row curLP = iter.next();
                // If any of those gating paths points at a completion-required object, the object
                // cannot be made optional.
                boolean isTargetScoRequired = isCompletionRequirement(learningPaths, curLP.getId(LearningPath.TARGET_SCO_ID));
                if(isTargetScoRequired == true)
                {
                    throw new StatusException.Invalid.IllegalOperation(LearningPath.PATH_TYPE, 7);
                }
            }
        }
        
        // no loops
        if(checkDependencies(lp.getId(LearningPath.CURRENT_SCO_ID), lp.getId(LearningPath.TARGET_SCO_ID), learningPaths, false))
        {
            // checkDependencies follows the stored paths starting from the new path's target. If
            // they lead back to its current object, the new path would close a loop.
            throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 4);
        }

        return(true);
    }

    /**
     * True when some path in the list is completion-required and targets scoId. Ids are compared
     * by the decimal string of the database id.
     */
    private static boolean isCompletionRequirement(Rows learningPaths, Id scoId) throws Exception
    {
        boolean isCompletionRequired = false;
        Iterator<Row> optionalIter = learningPaths.iterator();
        while(optionalIter.hasNext())
        {
            Row curLP = optionalIter.next();
            if(curLP.getString(LearningPath.TARGET_SCO_ID).equals(String.valueOf(scoId.getDatabaseId())) &&
               curLP.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_REQUIRED))
            {
                isCompletionRequired = true;
                break;
            }
        }
        
        return(isCompletionRequired);
    }

    /**
     * Depth-first search along stored paths, stepping from each path's current object to its
     * target. Example: a new path A->B with stored B->C and C->A finds C->A while searching from C
     * and returns true.
     */
    private static boolean checkDependencies(Id checkScoId, Id targetScoId, Rows learningPaths, boolean invalid) throws Exception
    {
        // Once a loop has been found, deeper calls return at once, so the outer loops finish
        // without searching further.
        if(invalid)
        {
            return(invalid);
        }

        Iterator<Row> iter = learningPaths.iterator();
        while(iter.hasNext())
        {
            Row lp = iter.next();
            // Only paths that start at the object now being explored are followed.
            if(lp.getString(LearningPath.CURRENT_SCO_ID).equals(String.valueOf(targetScoId.getDatabaseId())))
            {
                if(lp.getString(LearningPath.TARGET_SCO_ID).equals(String.valueOf(checkScoId.getDatabaseId())))
                {
                    invalid = true;
                    break;
                }

                invalid = checkDependencies(checkScoId, lp.getId(LearningPath.TARGET_SCO_ID), learningPaths, invalid);
            }
        }

        return(invalid);
    }

    private static boolean isLearningObjectComplete(Context ctx, Id scoId, Id principalId) throws Exception
    {
        // A null scoId counts as complete, so completion requirements without a target never hold
        // a container back.
        boolean isComplete = true;
        if(scoId != null)
        {
            Row reqInfo = ctx.fetch(new Sco(scoId));
            Row crTranscript = null;
            try
            {
                //assuming here that user cannot create a second transcript
                crTranscript = TrainingDAL.fetchLastTranscript(ctx, principalId, scoId, false);
                // The object's own last transcript counts when it is completed or passed.
                // Otherwise a newer transcript on its source object can still make it complete.
                if ((!crTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)) &&
                    (!crTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED)) )
                {
                    isComplete = false;
                    try
                    {
                        Row srcTranscript = TrainingDAL.fetchLastTranscript(ctx, principalId, reqInfo.getId(Sco.SOURCE_ID), false);
                        // Example: an own transcript marked incomplete on day 2 and a source
                        // transcript marked passed on day 4 count as complete. If the source
                        // transcript is from day 1, the object stays incomplete.
                        if (srcTranscript.getDate(Transcript.DATE_CREATED).after(crTranscript.getDate(Transcript.DATE_CREATED)))
                        {
                            if ((!srcTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)) &&
                                (!srcTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED)) )
                            {
                                isComplete = false;
                            } else {
                                isComplete = true;                                
                            }
                        }
                    }
                    catch (StatusException.NoData e)
                    {
                        isComplete = false;
                    }
                }
            }
            catch (StatusException.NoData e)
            {
                // without a transcript, unlinked events and folders are not complete,
                // other unlinked objects count as complete
                if (reqInfo.isNull(Sco.SOURCE_ID))
                {
                    // Without a transcript, an unlinked external event or folder is incomplete,
                    // while any other unlinked object counts as complete.
                    if ((reqInfo.getString(Sco.TYPE).equals(Sco.TYPE_EXT_EVENT)) || (reqInfo.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)))
                    {
                        return(false);
                    }
                    return(isComplete);
                }
                else                 
                {
                    Row sourceScoInfo = ctx.fetch(new Sco(reqInfo.getId(Sco.SOURCE_ID)));
                    // A linked object with no transcript of its own is complete only when its
                    // source is a training object and the user's last transcript on that source is
                    // completed or passed.
                    if (!ScoManager.isTraining(ctx, sourceScoInfo))
                    {
                        isComplete = false;
                    }
                    try
                    {
                        crTranscript = TrainingDAL.fetchLastTranscript(ctx, principalId, reqInfo.getId(Sco.SOURCE_ID), false);
                        if (!crTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED) && 
                            !crTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED))
                        {
                            isComplete = false;
                        }
                    }
                    catch (StatusException.NoData e1)
                    {
                        isComplete = false;
                    }
                }
            }
            
            
        }

        return(isComplete);
    }
    
    

    /**
     * For each dependent object that getDependentSCOsInLearningPath returns for the curriculum and
     * filter, the container transcript is recomputed. Together with setContainerTranscript this
     * forms a recursion that climbs from an object to every container requiring it.
     */
    protected static void setCompletionRequirement(Context ctx,  
                                                   Sco curriculum,
                                                   Sco completionRequirementSco, 
                                                   Id sessionId, 
                                                   Principal principal, 
                                                   Filter filter) throws Exception
    {
        // The filter narrows which dependent paths are returned; the callers here pass null or a
        // completion-required filter on one target.
        Rows dependentScos = TrainingDAL.getDependentSCOsInLearningPath(ctx, curriculum, filter);

        // Iterate through the container and dependent scos in learningPath
        Iterator<Row> iter = dependentScos.iterator();
        while(iter.hasNext())
        {
            Row row = iter.next();
            
            if (DEBUG)
            {
                logger.info("### ================================== ");
                logger.info("### CHECKING COMPLETION REQUIREMENTS ");
                logger.info("### session-id=" + sessionId.getDatabaseId());
                logger.info("### curriculum-id=" + curriculum.getDatabaseId());
                logger.info("### current-sco-id=" + row.getString(LearningPath.CURRENT_SCO_ID));
                logger.info("### ================================== ");
            }

            // The dependent is the current end of each path, which is the container that depends
            // on the path's target.
            Sco dependentSco = new Sco(row.getId(LearningPath.CURRENT_SCO_ID));
            setContainerTranscript(ctx, curriculum, principal, dependentSco, sessionId);
        }
    }

    private static void setContainerTranscript(Context ctx, Sco curriculum, Principal principal, Sco dependentSco, Id sessionId) throws Exception
    {
        // Only curricula, folders and objects with the virtual classroom icon have their
        // transcripts derived here. Any other object is left unchanged.
        Row info = ctx.fetch(new Sco(dependentSco.getId(Sco.ID)));
        if ((info.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM)) ||   //curriculum
            (info.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER))     ||   //folder
            (info.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM)))      //event
        {
            boolean isComplete = true;

            // get all completion requirements and make sure that they are complete!
            Rows completionRequirements = TrainingDAL.getCompletionRequirements(ctx, curriculum, dependentSco);
            // Every completion requirement must be complete. The loop stops at the first one that
            // is not, and an empty list leaves the container complete.
            Iterator<Row> iter = completionRequirements.iterator();
            while(iter.hasNext())
            {
                Row row = iter.next();
                isComplete = isLearningObjectComplete(ctx, row.getId(LearningPath.TARGET_SCO_ID), principal);
                if(!isComplete)
                {
                    break;
                }
            }
        
            // if it needs to be updated, update it
            // if it's not complete, we need to set the 
            // status. (if no transcript, not attempted,
            // else incomplete -- otherwise we should probably
            // mark it complete (pass))
            Row curTranscript = null;
            try
            {
                //assuming here that user cannot create a second transcript
                curTranscript = TrainingDAL.fetchLastTranscript(ctx, principal, dependentSco, false);
            }
            catch(StatusException.NoData e)
            {
                // With no transcript yet, a not-attempted placeholder is compared against the new
                // status, so a still-untouched container is not written.
                curTranscript = new Transcript();
                curTranscript.set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);
            }
            
            // if it's complete already, stop. we propagate completion
            // and never un-propagate (note, only done really only for the first 
            // pass where we find that the currriculum is already 
            // marked as complete
            if (info.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM) && curTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED))
            {
                // A curriculum that is already completed is never downgraded, and the upward
                // recursion also stops here.
                return;
            }

            // Example: all requirements done gives completed. Otherwise the status stays
            // not-attempted if the current one is not-attempted, and any other current status
            // becomes incomplete.
            String currentStatus = isComplete ? Transcript.STATUS_COMPLETED :
                                    Transcript.STATUS_NOT_ATTEMPTED.equals(curTranscript.getString(Transcript.STATUS)) ?
                                    Transcript.STATUS_NOT_ATTEMPTED : Transcript.STATUS_INCOMPLETE;
                                    
            if (!curTranscript.getString(Transcript.STATUS).equals(currentStatus)) 
            {
                // A new transcript is built for the container, this principal and this session
                // with zero bytes and scores. It is written only when the status changes.
                Transcript transcript = new Transcript();
                transcript.set(Transcript.SCO_ID, dependentSco);
                transcript.set(Transcript.BYTES_DOWN, 0L);
                transcript.set(Transcript.BYTES_UP, 0L);
                transcript.set(Transcript.SESSION_ID, sessionId);
                transcript.set(Transcript.PRINCIPAL_ID, principal);
                transcript.set(Transcript.SCORE, 0L);
                transcript.set(Transcript.MAX_SCORE, 0L);
                transcript.setNull(Transcript.ASSET_ID); // events will have an asset-id
                                
                // register the transcript record, then set its status
                ctx.update(transcript);
                transcript.set(Transcript.STATUS, currentStatus);
                ctx.update(transcript);

                if (DEBUG)
                {
                    logger.info("### =================================================");
                    logger.info("### Container Transcript Info.");
                    logger.info("### =================================================");
                    logger.info("### transcript-id=" + transcript.getString(Transcript.ID));
                    logger.info("### sco-id=" + transcript.getString(Transcript.SCO_ID));
                    logger.info("### status=" + transcript.getString(Transcript.STATUS));
                }
            }

            // A complete container triggers the same update for every container that requires it,
            // whether or not its own status changed on this call.
            if(isComplete == true)
            {
                // Filter
                Map<String, String[]> dependentMap = new HashMap<String, String[]>();
                // Limits the next round to completion-required paths that target this container.
                dependentMap.put("filter-target-sco-id", new String[] {dependentSco.getString(Sco.ID)});
                dependentMap.put("filter-path-type", new String[] {LearningPath.COMPLETION_REQUIRED});
                ActionRequest dependentReq = new ActionRequest(dependentMap, ctx);
                Filter dependentFilter = new Filter(dependentReq);
                
                setCompletionRequirement(ctx, curriculum, dependentSco, sessionId, principal, dependentFilter);
            }
        }
    }

}
