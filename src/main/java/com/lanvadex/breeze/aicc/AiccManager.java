/*
 * Implements the AICC tracking actions for learner transcripts: a slide hit, a batch of question
 * interactions, status/score/time updates, an exit call, and a read-back of resume state. Each
 * handler first checks VIEW permission, then finds the learner's transcript for the request's
 * sco-id through UIAiccInfo or TrackingManager, and reads or writes rows through the Context. When
 * the request carries link-transcript-id, the writes are also made on that second transcript.
 * Whether a ticket contains "c-" decides if rows use the Current* classes or the plain Transcript
 * classes. Shared helpers find or create the AssetInteraction that each stored response points to.
 */
package com.lanvadex.breeze.aicc;

import com.adobe.connect.dal.AiccDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.CurrentTranscriptInteraction;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ResumeData;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.TranscriptInteraction;
import com.lanvadex.breeze.sco.ScoManager;
import com.lanvadex.breeze.sco.TrackingManager;
import com.lanvadex.breeze.training.LearningPathManager;

import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handlers are nested static classes with no instance state; everything they share goes through
 * the private static helpers at the bottom and the Context passed in.
 */
public class AiccManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(AiccManager.class);

    static {
        // One instance of each of the five handlers is built when the class loads; the instances
        // are not kept in any field here.
        new AiccSlideHit();
        new AiccPutInteraction();
        new AiccExitAu();
        new AiccPutParam();
        new AiccGetParam();
    }
    
    /**
     * Slide views are stored as interactions named with this prefix plus the slide number, and
     * getQuestion strips the same prefix to recover a display sequence, so both uses must stay in
     * step. For example, slide-hit "7" gives the name "breeze-slide-7" and display sequence 7.
     */
    private static final String SLIDE_NAME_PREFIX = "breeze-slide-";
    /**
     * Request parameter naming a second transcript; when present, writes are repeated on it and
     * checkScoPermissions checks that transcript's SCO instead of sco-id.
     */
    private static final String LINK_TRANSCRIPT_ID = "link-transcript-id";
    
    private static class AiccSlideHit extends ActionHandler {

        public String getName() {
            return "aicc-slide-hit";
        }
        
        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }
        
        public String getModuleId() {
            return "AICC";
        }

        /**
         * Finds or creates the slide-view AssetInteraction for this slide, then stores a
         * transcript interaction whose response is the slide number and whose score is 0. The
         * slide-hit value is read both as a string (name and response) and as a long (display
         * sequence), so it must be numeric.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            AiccManager.checkScoPermissions(ctx, req);
            
            UIAiccInfo aiccInfo = new UIAiccInfo(req);
            Row tr = aiccInfo.getTranscriptByScoId(ctx, req.getId(Sco.ID));
            AssetInteraction assetInteraction = getAssetInteraction(
                ctx, req.getId(Sco.ID), 
                SLIDE_NAME_PREFIX + req.getString("slide-hit"), 
                AssetInteraction.TYPE_SLIDE_VIEW, 
                req.getLong("slide-hit"), true);
            // The same "c-" test appears in every handler so that interaction rows go to the same
            // table family (current or plain) as the transcript they belong to.
            boolean useCurrent = (tr.getString(Transcript.TICKET).contains("c-") ? true : false);
            Row trInteraction = (useCurrent ? new CurrentTranscriptInteraction(tr.getId(Transcript.ID)) :
                                              new TranscriptInteraction(tr.getId(Transcript.ID)));
            
            trInteraction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
            trInteraction.set(TranscriptInteraction.RESPONSE, req.getString("slide-hit"));
            trInteraction.set(TranscriptInteraction.SCORE, 0L);
            ctx.update(trInteraction);
            
            // The linked transcript gets the same interaction id and a zero score, but no RESPONSE
            // is set on it here.
            if (req.contains(LINK_TRANSCRIPT_ID)) {
                Row linkTrInteraction = (useCurrent ? new CurrentTranscriptInteraction(req.getId(LINK_TRANSCRIPT_ID)) :
                                                      new TranscriptInteraction(req.getId(LINK_TRANSCRIPT_ID)));
                linkTrInteraction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
                linkTrInteraction.set(TranscriptInteraction.SCORE, 0L);
                ctx.update(linkTrInteraction);
            }
        }
    }
    
    private static class AiccPutInteraction extends ActionHandler {

        public String getName() {
            return "aicc-put-interaction";
        }
        
        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }
        
        public String getModuleId() {
            return "AICC";
        }

        /**
         * Writes every interaction row of the parsed AICC data; a request with no matching
         * transcript returns without writing anything.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            AiccManager.checkScoPermissions(ctx, req);

            UIAiccInfo aiccInfo = new UIAiccInfo(req);
            Row tr = aiccInfo.getTranscriptByScoId(ctx, req.getId(Sco.ID));
            
            if (null == tr) {
                return;
            }
            boolean useCurrent = (tr.getString(Transcript.TICKET).contains("c-") ? true : false);
            // linkTr is only built from the id, not fetched; putInteractions reads nothing from it
            // but its ID.
            Row linkTr = (req.contains(LINK_TRANSCRIPT_ID)
                    ? (useCurrent ? new CurrentTranscript(req.getId(LINK_TRANSCRIPT_ID))
                                  : new Transcript(req.getId(LINK_TRANSCRIPT_ID))) : null);
            AiccData aiccData = aiccInfo.getAiccData();

            putInteractions(ctx, tr, linkTr, req.getId(Sco.ID), aiccData);
        }
    }
    
    private static class AiccExitAu extends ActionHandler {

        public String getName() {
            return "aicc-exit-au";
        }
        
        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }
        
        public String getModuleId() {
            return "AICC";
        }

        /**
         * Performs the permission check and the transcript lookup; a missing transcript returns
         * early, and otherwise the method ends without writing anything.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            AiccManager.checkScoPermissions(ctx, req);

            UIAiccInfo aiccInfo = new UIAiccInfo(req);
            Row viewSession = aiccInfo.getTranscriptByScoId(ctx, req.getId(Sco.ID));
            
            if (null == viewSession) {
                return;
            }
        }
    }
    
    private static class AiccPutParam extends ActionHandler {

        public String getName() {
            return "aicc-put-param";
        }
        
        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }
        
        public String getModuleId() {
            return "AICC";
        }

        /**
         * Parses the AICC time, score and lesson status, writes them to the transcript, copies
         * them to a linked transcript, and then stores lesson location and core data as
         * interactions. The steps run in this order because the link copy reads values back from
         * tr after they are set.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            AiccManager.checkScoPermissions(ctx, req);

            UIAiccInfo aiccInfo = new UIAiccInfo(req);
            String aiccCommand = aiccInfo.getAiccCommand();
            
            Row tr = aiccInfo.getTranscriptByScoId(ctx, req.getId(Sco.ID));
            if (null == tr) {
                return;
            }
            
            // The SCO row is needed both for the meeting check below and for MAX_RETRIES when the
            // status is failed.
            Row scoInfo = ctx.fetch(new Sco(tr.getId(Transcript.SCO_ID)));
            
            // Ignore putParam calls for meetings.
            if (Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE))) {
                return;
            }
            
            logger.debug("Processing putParam request:\n");
            logger.debug("Transcript id: " + tr.getString(Transcript.ID));
            logger.debug("SCO id: " + tr.getString(Transcript.SCO_ID));
            logger.debug("AICC command: " + aiccCommand);
            logger.debug("AICC data string: " + aiccInfo.getAiccDataString() );
            
            if (req.contains(LINK_TRANSCRIPT_ID)) {
                logger.debug("Link Transcript id: " + req.getString(LINK_TRANSCRIPT_ID));
            }
            
            // Time arrives as "H:M:S" and is summed into milliseconds, each part parsed as a
            // double; a part that fails to parse counts as 0 and is logged. For example,
            // "01:30:15.5" gives 3600000 + 1800000 + 15500 = 5415500 ms.
            double time = 0;
            String timeStr = aiccInfo.getAiccTime();
            
            logger.debug("AICC time: " + timeStr);
            
            if (timeStr != null && timeStr.length() > 0) {
                StringTokenizer ts = new StringTokenizer(timeStr, ":");
                String timeHourStr = ts.nextToken();
                double timeHourInt = 0;
                try {
                    timeHourInt = Double.parseDouble(timeHourStr);
                } catch (NumberFormatException e) {
                    timeHourInt = 0;
                    logger.info("NumberFormatException thrown while parsing time (hours) \"" + timeHourStr + "\"");
                }
                time = timeHourInt * 60 * 60 *1000; // time in milliseconds -- hours
                
                // Missing minute or second parts are simply skipped, so "2" alone means two hours.
                if (ts.hasMoreTokens()) {
                    String timeMinuteStr = ts.nextToken();
                    double timeMinuteInt = 0;
                    try {
                        timeMinuteInt = Double.parseDouble(timeMinuteStr);
                    } catch (NumberFormatException e) {
                        timeMinuteInt = 0;
                        logger.info("NumberFormatException thrown while parsing time (minutes) \"" + timeMinuteStr + "\"");
                    }
                    time += timeMinuteInt * 60 * 1000; // minutes
                }
                
                if (ts.hasMoreTokens()) {
                    String timeSecondStr = ts.nextToken();
                    double timeSecondInt = 0;
                    try {
                        timeSecondInt = Double.parseDouble(timeSecondStr);
                    } catch (NumberFormatException e) {
                        timeSecondInt = 0;
                        logger.info("NumberFormatException thrown while parsing time (seconds) \"" + timeSecondStr + "\"");
                    }
                    time += timeSecondInt * 1000; // seconds
                }
            }
            
            // The lesson status must be present and nonempty, since it is upper-cased here and its
            // first character is taken below.
            String status = aiccInfo.getAiccLessonStatus();
            status = status.toUpperCase();

            double score = 0;
            double maxScore = 0;
            
            String scoreStr = aiccInfo.getAiccScore();
            
            // Score arrives as "score,max"; only the first two tokens are used. "85,100" gives
            // score 85 and max 100; a single value leaves max at 0. Both values are cast to long
            // when stored, so "87.9" becomes 87.
            if (scoreStr != null && scoreStr.length() > 0) {
                StringTokenizer st = new StringTokenizer(scoreStr, ",");
                scoreStr = st.nextToken();
                try {
                    score = Double.parseDouble(scoreStr);
                } catch (NumberFormatException e) {
                    score = 0;
                    logger.info("NumberFormatException thrown while parsing score \"" + scoreStr + "\"");
                }
                if (st.hasMoreTokens()) {
                    String maxScoreStr = st.nextToken();
                    try {
                        maxScore = Double.parseDouble(maxScoreStr);
                    } catch (NumberFormatException e) {
                        maxScore = 0;
                        logger.info("NumberFormatException thrown while parsing max score \"" + maxScoreStr + "\"");
                    }
                }
            }
            
            // Only completed and passed set finished, which triggers invalidation of conflicting
            // transcripts after all transcript writes.
            boolean finished = false;
            String statusAsChar = status.substring(0, 1);
            if (statusAsChar.equalsIgnoreCase("C")) { 
                status = Transcript.STATUS_COMPLETED;
                finished = true;
            } else if (statusAsChar.equalsIgnoreCase("N") || statusAsChar.equalsIgnoreCase("Q")) {
                status = Transcript.STATUS_NOT_ATTEMPTED;
            } else if (statusAsChar.equalsIgnoreCase("I")) {
                status = Transcript.STATUS_INCOMPLETE;
            } else if (statusAsChar.equalsIgnoreCase("F")) {
                status = Transcript.STATUS_FAILED;
                // check if the failure is bigger in count than max-retries -- need to invalidate other transcripts
                if (!scoInfo.isNull(Sco.MAX_RETRIES)) {
                    // The +1 counts this failure along with the count returned for the SCO and
                    // transcript. With MAX_RETRIES 3 and a count of 2, 2+1 >= 3, so conflicting
                    // transcripts are invalidated.
                    long totalAttempts = AiccDAL.getAttemptCount(ctx, scoInfo.getId(Sco.ID), tr.getId(Transcript.ID));
                    if (totalAttempts+1 >= scoInfo.getLong(Sco.MAX_RETRIES)) {
                        TrackingManager.invalidateConflictingTrans(ctx, tr);
                    }
                }
            } else if (statusAsChar.equalsIgnoreCase("P")) { 
                status = Transcript.STATUS_PASSED; 
                finished = true;
            } else if (statusAsChar.equalsIgnoreCase("L")) {
                status = Transcript.STATUS_LOGOUT;
            }
            
            // These fields are set on tr before the link copy, because that copy reads score, max
            // score, status and time back from tr.
            tr.set(Transcript.STATUS, status);
            tr.set(Transcript.SCORE, (long) score); 
            tr.set(Transcript.MAX_SCORE, (long) maxScore);
            tr.set(Transcript.TIME_AICC, (long) time);
            ctx.update(tr);

            boolean useCurrent = (tr.getString(Transcript.TICKET).contains("c-") ? true : false);
            Row linkTranscript = null;
            if (req.contains(LINK_TRANSCRIPT_ID)) {
                // Byte counters are taken from a fresh fetch of the transcript, while score,
                // status and time come from the values just set on tr.
                Row sourceTranscript = ctx.fetch(useCurrent                                  
                                                    ? new CurrentTranscript(tr.getId(Transcript.ID)) 
                                                    : new Transcript(tr.getId(Transcript.ID)));
                linkTranscript = (useCurrent ? new CurrentTranscript(req.getId(LINK_TRANSCRIPT_ID)) 
                                             : new Transcript(req.getId(LINK_TRANSCRIPT_ID)));
                
                linkTranscript.set(Transcript.BYTES_DOWN, sourceTranscript.getString(Transcript.BYTES_DOWN));
                linkTranscript.set(Transcript.BYTES_UP, sourceTranscript.getString(Transcript.BYTES_UP));
                linkTranscript.set(Transcript.SCORE, tr.getLong(Transcript.SCORE));
                linkTranscript.set(Transcript.MAX_SCORE, tr.getLong(Transcript.MAX_SCORE));
                linkTranscript.set(Transcript.STATUS, tr.getString(Transcript.STATUS));
                linkTranscript.set(Transcript.TIME_AICC, tr.getLong(Transcript.TIME_AICC));
                ctx.update(linkTranscript);

                logger.debug("XXX Tracking a sco link...");
                logger.debug("XXX transcript-id=" + linkTranscript.getString(Transcript.ID));
                logger.debug("XXX status=" + linkTranscript.getString(Transcript.STATUS));
                logger.debug("XXX score=" + linkTranscript.getString(Transcript.SCORE));
                logger.debug("XXX max-score=" + linkTranscript.getString(Transcript.MAX_SCORE));
                logger.debug("XXX time-aicc=" + linkTranscript.getString(Transcript.TIME_AICC));
            }
            
            // Invalidation runs after the transcript and any linked transcript have been updated.
            if (finished) {
                TrackingManager.invalidateConflictingTrans(ctx, tr);
            }

            // Lesson location is kept as one interaction per SCO asset, with TYPE_LESSON_LOCATION
            // as both name and type and display sequence 0. aicc-get-param looks it up with the
            // same name and type.
            String lessonLocation = aiccInfo.getAiccLessonLocation();
            if (lessonLocation != null) {
                AssetInteraction assetInteraction = getAssetInteraction(ctx, req.getId(Sco.ID), 
                    AssetInteraction.TYPE_LESSON_LOCATION, AssetInteraction.TYPE_LESSON_LOCATION, 0, true);
                Row interaction = (useCurrent ? new CurrentTranscriptInteraction(tr.getId(Transcript.ID)) :
                                                new TranscriptInteraction(tr.getId(Transcript.ID)));
                interaction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
                interaction.set(TranscriptInteraction.RESPONSE, lessonLocation);
                interaction.set(TranscriptInteraction.SCORE, 0L);
                ctx.update(interaction);
                
                if (linkTranscript != null) {
                    Row linkInteraction = (useCurrent ? new CurrentTranscriptInteraction(linkTranscript.getId(Transcript.ID)) :
                                                        new TranscriptInteraction(linkTranscript.getId(Transcript.ID)));
                    linkInteraction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
                    linkInteraction.set(TranscriptInteraction.RESPONSE, lessonLocation);
                    linkInteraction.set(TranscriptInteraction.SCORE, 0L);
                    ctx.update(linkInteraction);
                }
            }

            // Core data goes into a ResumeData row keyed by transcript id. If either write throws,
            // the error is logged and the handler continues, and a failure on the main write also
            // skips the link copy.
            String core = aiccInfo.getAiccCore();
            if (core != null) {
                AssetInteraction assetInteraction = getAssetInteraction(ctx, req.getId(Sco.ID), 
                    AssetInteraction.TYPE_CORE, AssetInteraction.TYPE_CORE, 0, true);
                ResumeData resumeData = new ResumeData(tr.getId(Transcript.ID));
                resumeData.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
                resumeData.set(TranscriptInteraction.RESPONSE, core);
                try {
                    ctx.update(resumeData);
                    if (linkTranscript != null) {
                        ResumeData linkResumeData = new ResumeData(linkTranscript.getId(Transcript.ID));
                        linkResumeData.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
                        linkResumeData.set(TranscriptInteraction.RESPONSE, core);
                        ctx.update(linkResumeData);
                    }
                } catch (Exception e) {
                    logger.error("Exception thrown", e);
                    logger.info("CORE Interaction too long.");
                }
            }

            // see if we need to store mapping from link transcript to root lpath object transcript
            try {
                // Maps the linked transcript to the root learning-path object for its SCO; NoData
                // from the lookup only means no such mapping and is ignored.
                if (linkTranscript != null) {
                    // The link row is fetched again because linkTranscript holds only its id and
                    // the fields set above, not SCO_ID.
                    Row linkTranscriptInfo = ctx.fetch(linkTranscript);
                    Sco scoLink = new Sco();
                    scoLink.set(Sco.ID, linkTranscriptInfo.getId(Transcript.SCO_ID));
                    Row rootLearningObject = LearningPathManager.fetchRootLearningPathObjectBySco(ctx, scoLink);
                    LearningPathManager.setLearningObjectTranscript(ctx, linkTranscriptInfo, rootLearningObject, tr);
                }
            } catch (StatusException.NoData n) {
                // No mapping for this transcript
            }
        }
    }
    
    private static class AiccGetParam extends ActionHandler {

        public String getName() {
            return "aicc-get-param";
        }
        
        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }
        
        public String getModuleId() {
            return "AICC";
        }

        /**
         * Returns the principal, stored lesson location, core resume data and a lesson-status word
         * for the learner's transcript. With a link id, the transcript is found by an "l-"
         * prefixed ticket and the linked transcript's sco, while the interactions are still looked
         * up on the source sco's asset.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            boolean isLinkSco = false;
            Id sourceScoId = null;
            Id linkScoId = null;

            AiccManager.checkScoPermissions(ctx, req);

            String ticket = req.getString("session_id");
            Id scoId = req.getId(Sco.ID);
            Row tr = null;
            // There is no transcript yet at this point, so the table choice is made from the
            // session_id ticket itself.
            boolean useCurrent = (ticket.contains("c-") ? true : false);

            // for trainings, copy the resume info for this ticket
            if (ScoManager.isTraining(ctx, ctx.fetch(new Sco(scoId)))) {
                TrackingManager.copyResumeInfo(ctx, ticket);
            }

            if (req.contains("link-transcript-id")) {
                Row linkTranscript = (useCurrent ? new CurrentTranscript(req.getId(LINK_TRANSCRIPT_ID))  
                                                 : new Transcript(req.getId(LINK_TRANSCRIPT_ID)));
                Row linkTranscriptRow = ctx.fetch(linkTranscript);
                isLinkSco = true;
                sourceScoId = req.getId(Sco.ID);
                // The linked SCO id is read from the fetched link transcript row using the Sco.ID
                // key.
                linkScoId = linkTranscriptRow.getId(Sco.ID);
                // Link transcripts are looked up under the ticket with "l-" prepended, e.g. ticket
                // "abc" becomes "l-abc".
                tr = TrackingManager.getTranscriptByTicketAndScoId(ctx, "l-" + ticket, linkScoId);
            } else {
                tr = TrackingManager.getTranscriptByTicketAndScoId(ctx, ticket, scoId);
            }

            resp.add("principal", ctx.fetch(new Principal(ctx.getUser())));

            // createIfNew is false, so a SCO that never stored a lesson location gets null here
            // and no lesson-location is returned.
            AssetInteraction assetInteraction = getAssetInteraction(ctx, (isLinkSco ? sourceScoId : scoId), 
                AssetInteraction.TYPE_LESSON_LOCATION, AssetInteraction.TYPE_LESSON_LOCATION, 0, false); 

            if (assetInteraction != null) {
                Row interaction = (useCurrent ? new CurrentTranscriptInteraction(tr.getId(Transcript.ID)) :
                                                new TranscriptInteraction(tr.getId(Transcript.ID)));
                interaction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
                try {
                    resp.add("lesson-location", ctx.fetch(interaction));
                } catch (StatusException.NoData e) {
                    // no lesson-location
                }
            }
            
            // Core data is read the same way; a missing ResumeData row only leaves "core" out of
            // the response.
            assetInteraction = getAssetInteraction(ctx, (isLinkSco ? sourceScoId : scoId), 
                AssetInteraction.TYPE_CORE, AssetInteraction.TYPE_CORE, 0, false); 
            if (assetInteraction != null) {
                ResumeData resumeData = new ResumeData(tr.getId(Transcript.ID));
                resumeData.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
                try {
                    resp.add("core", ctx.fetch(resumeData));
                } catch (StatusException.NoData e) {
                    // no core
                }
            }
            
            // Maps transcript statuses back to AICC words: a live-user-quota-exceeded status is
            // reported as NEW, and logout as "L". Any other status leaves lesson-status out of the
            // response.
            Row lessonStatus = Row.emptyRow();
            String status = tr.getString(Transcript.STATUS);
            if (Transcript.STATUS_COMPLETED.equals(status)) {
                lessonStatus.set("status", "COMPLETED");
            } else if (Transcript.STATUS_NOT_ATTEMPTED.equals(status) || 
                       Transcript.STATUS_LIVE_USER_QUOTA_EXCEEDED.equals(status)) {
                lessonStatus.set("status", "NEW");
            } else if (Transcript.STATUS_INCOMPLETE.equals(status)) {
                lessonStatus.set("status", "INCOMPLETE");
            } else if (Transcript.STATUS_FAILED.equals(status)) {
                lessonStatus.set("status", "FAILED");
            } else if (Transcript.STATUS_PASSED.equals(status)) {
                lessonStatus.set("status", "PASSED");
            } else if (Transcript.STATUS_LOGOUT.equals(status)) {
                lessonStatus.set("status", "L");
            }
            if (lessonStatus.contains("status")) {
                resp.add("lesson-status", lessonStatus);
            }
        }
    }

    /**
     * Finds the interaction for this SCO's output asset by name and type. If none exists and
     * createIfNew is set, it inserts one with the given display sequence. If that insert fails as
     * a duplicate because the row already exists, the existing row is fetched instead. Returns
     * null only when the row is absent and createIfNew is false.
     */
    private static AssetInteraction getAssetInteraction(Context ctx, Id scoId, String name, String type, long displaySeq, boolean createIfNew) throws Exception {
        Row scoAssetInfo = ScoManager.getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT);
        AssetInteraction assetInteraction;
        try {
            assetInteraction = new AssetInteraction(
                TrackingManager.getAssetInteraction(ctx, scoAssetInfo.getId(ScoAsset.ASSET_ID), name, type));
        } catch (StatusException.NoData e) {
            if (!createIfNew) {
                return null;
            }
            assetInteraction = new AssetInteraction();
            assetInteraction.set(AssetInteraction.ASSET_ID, scoAssetInfo.getId(ScoAsset.ASSET_ID));
            assetInteraction.set(AssetInteraction.DISPLAY_SEQ, displaySeq);
            assetInteraction.set(AssetInteraction.NAME, name);
            assetInteraction.set(AssetInteraction.TYPE, type);
            try {
                ctx.update(assetInteraction);
            } catch (StatusException.Invalid.Duplicate d) {
                // already created elsewhere; fetch the existing one
                assetInteraction = new AssetInteraction(
                    TrackingManager.getAssetInteraction(ctx, scoAssetInfo.getId(ScoAsset.ASSET_ID), name, type));
            }
        }
        
        return assetInteraction;
    }
    
    /**
     * Scores one AICC interaction row. Correct (c) earns the full weighting; wrong, unanticipated
     * and neutral (w, u, n) earn 0; any other result is parsed as a number and multiplied by the
     * weighting. For example, "correct" with weighting 10 gives 10, and "0.5" with weighting 10
     * gives 5. A weighting or result that does not parse throws NumberFormatException to the
     * caller.
     */
    private static float getInteractionScore(AiccData aiccData, int row) throws Exception {
        String result = aiccData.getData(row, "result");
        float score;
        float weight = Float.parseFloat(aiccData.getData(row, "weighting"));
        String lowerResult = result.toLowerCase();
        if (lowerResult.equals("c") || lowerResult.equals("correct")) { 
            score = weight;
        } else if (lowerResult.equals("w") || lowerResult.equals("wrong")) {
            score = 0;
        } else if (lowerResult.equals("u") || lowerResult.equals("unanticipated")) {
            score = 0;
        } else if (lowerResult.equals("n") || lowerResult.equals("neutral")) {
            score = 0;
        } else {
            score = Float.parseFloat(result) * weight;
        }
        return score;
    }
    
    /**
     * Gets or creates the interaction for this row's interaction_id, deriving its display sequence
     * from the id. Slide ids drop the prefix (matched case-insensitively); other ids use the text
     * after the first dot, or the whole id. "q.12" gives 12 and "3" gives 3, while "1.2.3" leaves
     * "2.3", which fails to parse, so the asset's max display sequence plus one is used.
     */
    private static AssetInteraction getQuestion(Context ctx, Id sco, AiccData data, int row, String type) throws Exception {
        String idString = data.getData(row, "interaction_id");
        long displaySeq = 0;
        Row scoAssetInfo = ScoManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
        try {
            if (type.equals(AssetInteraction.TYPE_SLIDE_VIEW) && 
                idString.toLowerCase().startsWith(SLIDE_NAME_PREFIX)) {
                displaySeq = Long.parseLong(idString.substring(SLIDE_NAME_PREFIX.length()));
            } else {
                int dotIndex = idString.indexOf(".");
                displaySeq = (dotIndex > -1) ? Long.parseLong(idString.substring(dotIndex+1)) : Long.parseLong(idString);
            }
        } catch (NumberFormatException e) {
            displaySeq = TrackingManager.getMaxDisplaySequence(ctx, scoAssetInfo.getId(ScoAsset.ASSET_ID)) + 1;
        }
        return getAssetInteraction(ctx, sco, idString, type, displaySeq, true);
    }
    
    /**
     * For each AICC data row, stores one transcript interaction with its response, computed score
     * and any raw, max and min scores, and repeats it on the linked transcript when linkTr is
     * given.
     */
    private static void putInteractions(Context ctx, Row tr, Row linkTr, Id scoId, AiccData aiccData) throws Exception {
        for (int row = 0; row < aiccData.rows(); row++) {
            String response = aiccData.getData(row, "student_response");
            // Responses longer than 2048 characters are cut to 2048; the range exception is only
            // logged, not thrown.
            if (response.length() > 2048) {
                response = response.substring(0, 2048);
                logger.error("Truncated response User entered response that was too long, it was truncated by the application.");
                logger.error(new StatusException.Invalid.Range("response", 0, "0", "2048"));
            }
            String type = aiccData.getData(row, "type_interaction");
            // The float score is cast to long, so 7.8 is stored as 7.
            long score = (long)getInteractionScore(aiccData, row);
            
            // Each optional score is set only if it parses. For likert interactions a missing or
            // unparsable value is stored as 0 instead of being left out. This check uses the raw
            // type, before it is normalized below.
            boolean scoreRaw_exists = false;
            long score_raw = 0;
            try {
                score_raw = (long) (Float.parseFloat(aiccData.getData(row, "score_raw")));
                scoreRaw_exists = true;
            } catch (Exception e) {
                if (AssetInteraction.TYPE_LIKERT.equals(type)) {
                    scoreRaw_exists = true;
                    score_raw = 0;
                }
            }

            boolean scoreMax_exists = false;
            long score_max = 0;
            try {
                score_max = (long) (Float.parseFloat(aiccData.getData(row, "score_max"))); 
                scoreMax_exists = true;
            } catch (Exception e) {
                if (AssetInteraction.TYPE_LIKERT.equals(type)) {
                    scoreMax_exists = true;
                    score_max = 0;
                }
            }
 
            boolean scoreMin_exists = false;
            long score_min = 0;
            try {
                score_min = (long) (Float.parseFloat(aiccData.getData(row, "score_min"))); 
                scoreMin_exists = true;
            } catch (Exception e) {
                if (AssetInteraction.TYPE_LIKERT.equals(type)) {
                    scoreMin_exists = true;
                    score_min = 0;
                }
            }

            // A null or unknown type becomes generic before the lookup, because the type is part
            // of the key used to find or create the question.
            type = (type != null && AssetInteraction.ENUM_TYPE.contains(type)) ? type : AssetInteraction.TYPE_GENERIC;

            AssetInteraction question = getQuestion(ctx, scoId, aiccData, row, type);
            
            boolean useCurrent = (tr.getString(Transcript.TICKET).contains("c-") ? true : false);
            Row interaction = (useCurrent ? new CurrentTranscriptInteraction(tr.getId(Transcript.ID)) : 
                                            new TranscriptInteraction(tr.getId(Transcript.ID)));
            interaction.set(TranscriptInteraction.INTERACTION_ID, question.getId(AssetInteraction.ID));
            interaction.set(TranscriptInteraction.RESPONSE, response);
            interaction.set(TranscriptInteraction.SCORE, score);
            if (scoreRaw_exists) {
                interaction.set(TranscriptInteraction.SCORE_RAW, score_raw);
            }
            if (scoreMax_exists) {
                interaction.set(TranscriptInteraction.SCORE_MAX, score_max);
            }
            if (scoreMin_exists) {
                interaction.set(TranscriptInteraction.SCORE_MIN, score_min);
            }

            ctx.update(interaction);
            
            // The linked transcript gets the same interaction id, response and scores as the main
            // row.
            if (linkTr != null) {
                Row linkTrInteraction = (useCurrent ? new CurrentTranscriptInteraction(linkTr.getId(Transcript.ID)) : 
                                                      new TranscriptInteraction(linkTr.getId(Transcript.ID)));
                linkTrInteraction.set(TranscriptInteraction.INTERACTION_ID, question.getId(AssetInteraction.ID));
                linkTrInteraction.set(TranscriptInteraction.RESPONSE, response);
                linkTrInteraction.set(TranscriptInteraction.SCORE, 0L);
                linkTrInteraction.set(TranscriptInteraction.SCORE, score);
                
                if (scoreRaw_exists) {
                    linkTrInteraction.set(TranscriptInteraction.SCORE_RAW, score_raw);
                }
                if (scoreMax_exists) {
                    linkTrInteraction.set(TranscriptInteraction.SCORE_MAX, score_max);
                }
                if (scoreMin_exists) {
                    linkTrInteraction.set(TranscriptInteraction.SCORE_MIN, score_min);
                }
                ctx.update(linkTrInteraction);
            }
        }
    }

    /**
     * Checks VIEW permission. With a link id, the check uses the linked transcript's SCO instead
     * of sco-id. When current transcript tables are enabled, CurrentTranscript is tried first and
     * Transcript only on NoData; otherwise only Transcript is read. A NoData from the last fetch
     * propagates to the handler.
     */
    private static void checkScoPermissions(Context ctx, ActionRequest req) throws Exception {
        if (req.contains(LINK_TRANSCRIPT_ID)) {
            if (ConfigProperty.currentTranscriptTablesEnabled) {
                try {
                    CurrentTranscript linkTranscript = new CurrentTranscript(req.getId(LINK_TRANSCRIPT_ID));
                    Row linkTranscriptInfo = ctx.fetch(linkTranscript);
                    ctx.checkPermissions(Context.Perm.VIEW, linkTranscriptInfo.getId(Transcript.SCO_ID));
                } catch (StatusException.NoData e) {
                    // Not in the current transcripts; fall back to the Transcripts table.
                    Transcript linkTranscript = new Transcript(req.getId(LINK_TRANSCRIPT_ID));
                    Row linkTranscriptInfo = ctx.fetch(linkTranscript);
                    ctx.checkPermissions(Context.Perm.VIEW, linkTranscriptInfo.getId(Transcript.SCO_ID));
                }
            } else {
                Transcript linkTranscript = new Transcript(req.getId(LINK_TRANSCRIPT_ID));
                Row linkTranscriptInfo = ctx.fetch(linkTranscript);
                ctx.checkPermissions(Context.Perm.VIEW, linkTranscriptInfo.getId(Transcript.SCO_ID));
            }
        } else {
            ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
        }
    }
}
