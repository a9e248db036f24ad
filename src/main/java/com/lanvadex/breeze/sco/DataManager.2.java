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
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(DataManager.class);

    private static class MapContent extends ActionHandler {

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            final String host = req.getString("host");
            final String path = req.getString("path");
            final Row mapping = Row.emptyRow();
            resp.add("mapping", mapping);

            final StringBuilder basePath = new StringBuilder();
            final StringBuilder folder = new StringBuilder();
            Row sco = null;
            boolean scoReview = false;
            try {
                sco = getScoByUrl(ctx, host, path, basePath, folder);
            } catch (StatusException.NoData e) {
                if (customScoFallback(path, mapping))
                    return;
                throw e;
            }

            // no training license is reserved when a folder was requested
            boolean skipUpdateTrainingUserQuota = false;
            if (folder.length() > 0) {
                skipUpdateTrainingUserQuota = true;
            }

            String icon = sco.getString(Sco.ICON);
            // Reference comparison, not equals: this branch is taken only when getString hands
            // back the very same String instance as Sco.TYPE_EVENT.
            if (icon == Sco.TYPE_EVENT && ConfigProperty.cqPublishServerURL != null) {
                final String eventPage = getCQEventPages(folder.toString());
                if (eventPage != null) {
                    final String redirectUrl = CQManager.getCQRedirectUrl(CQManager.getEventCQPublishUrl(ctx, sco.getId(Sco.ID)), sco, eventPage, req.getMap(), ctx);
                    throw new StatusException.CQRedirect(redirectUrl);
                }
            }
            boolean isMp4 = icon.equalsIgnoreCase(Sco.ICON_MP4) || icon.equalsIgnoreCase(Sco.ICON_MP4_ARCHIVE);
            boolean isMp4BasedSco = false;

            // for courses/events, check if the source sco is an mp4
            if (((icon.equalsIgnoreCase(Sco.ICON_COURSE) || icon.equalsIgnoreCase(Sco.ICON_EVENT)) && !sco.isNull(Sco.SOURCE_ID))) {
                Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                String sourceIcon = sourceSco.getString(Sco.ICON);
                isMp4BasedSco = sourceIcon.equalsIgnoreCase(Sco.ICON_MP4) || sourceIcon.equalsIgnoreCase(Sco.ICON_MP4_ARCHIVE);
            }
            if ((isMp4 || isMp4BasedSco) && ctx.isMobileRequest() && (!path.contains(".mp4"))) {
                final Matcher trackingUrlMatcher = trackingUrlPattern.matcher(path);
                // Mobile MP4 requests are served as a redirect to the raw file, so access is
                // enforced here. Public rooms, logged-in users and tracking URLs skip this check;
                // everyone else needs permission 4, and any failure is reported as NoLogin.
                if (!ACLDAL.isRoomPublic(ctx, sco.getId(Sco.ID)) && !ctx.isLoggedIn() && !trackingUrlMatcher.lookingAt()) {
                    try {
                        ctx.checkPermissions(4L, sco.getId(Sco.ID));
                    } catch (Exception e) {
                        throw new StatusException.NoAccess.NoLogin();
                    }
                }
                Id scoId = null;
                // Links and events with a source play the source sco's output asset, since they
                // hold no output of their own.
                if ((Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE)) || Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) && !sco.isNull(Sco.SOURCE_ID)) {
                    scoId = sco.getId(Sco.SOURCE_ID);
                } else {
                    scoId = sco.getId(Sco.ID);
                }
                basePath.append("output/");
                Map<String, Row> assetEntries = ScoDAL.getAssetEntries(ctx, scoId, ScoAsset.TYPE_OUTPUT);
                Row row = assetEntries.get("video/mp4");
                // A missing "video/mp4" output entry gives a null row here, so the mapping call
                // fails instead of falling back to the default folder.
                String fileName = URLEncoder.encode(row.getString("filename"), "UTF-8");
                // pass the session for the raw method to be able to authenticate the request
                fileName = fileName + "?session=" + ctx.getCookie();
                basePath.append(fileName);
                mapping.set("redirect", "true");
            }

            // Support for pbMode as an optional parameter
            //
            if (req.contains("pbMode")) {
                String mode = req.getString("pbMode");
                // if pbMode is an empty string, default behavior will be used
                //
                // accepted values: edit, original, offline, normal, zappa
                //
                if (!mode.isEmpty() &&
                        !mode.equalsIgnoreCase("edit") &&
                        !mode.equalsIgnoreCase("offline") &&
                        !mode.equalsIgnoreCase("original") &&
                        !mode.equalsIgnoreCase("normal") &&
                        !mode.equalsIgnoreCase("zappa")) {
                    logger.error("MapContent Invalid pbMode: " + mode);
                    // An empty pbMode passes validation and falls through to the default
                    // behaviour; any other value outside the five listed, compared
                    // case-insensitively, is rejected.
                    throw new StatusException.Invalid.IllegalValue("pbMode", 0);
                }

                Id folderId = sco.getId(Sco.FOLDER_ID);
                Row folderSco = ctx.fetch(new Sco((folderId)));
                // Playback inside a meeting folder uses its own permission rules below, so this
                // decides which branch applies.
                boolean is_mtg_ctx = (Sco.ICON_MEETING.equals(folderSco
                        .getString(Sco.ICON))) ? true : false;

                // Don't honor the enhanced modes unless we have a valid
                // original version.
                if (("edit".equalsIgnoreCase(mode) ||
                        "original".equalsIgnoreCase(mode) ||
                        "offline".equalsIgnoreCase(mode))) {
                    try {
                        Id scoId = null;
                        if (Sco.TYPE_LINK.equals(sco
                                .getString(Sco.TYPE))
                                && !sco.isNull(Sco.SOURCE_ID)) {
                            scoId = sco.getId(Sco.SOURCE_ID);
                        } else {
                            scoId = sco.getId(Sco.ID);
                        }

                        // throws no data if there is no original version found
                        Asset asset_output = getAsset(ctx, scoId,
                                ScoAsset.TYPE_OUTPUT);
                        Asset asset_input = getAsset(ctx, scoId,
                                ScoAsset.TYPE_INPUT);

                        // Identical physical paths mean no separate original exists, so edit,
                        // original and offline modes are refused.
                        if (asset_input
                                .getString(Asset.PHYSICAL_PATH)
                                .equals(asset_output
                                        .getString(Asset.PHYSICAL_PATH))) {

                            // input and output are the same, so there is no original version
                            throw new StatusException.NoData();
                        }
                    } catch (Exception e) {
                        // Every failure in the block, including a missing input or output asset,
                        // ends as NoData, so callers cannot tell "no original" from a lookup
                        // error.
                        throw new StatusException.NoData();
                    }
                }

                if (is_mtg_ctx
                        && ("edit".equalsIgnoreCase(mode)
                        || "original".equalsIgnoreCase(mode) || "offline"
                        .equalsIgnoreCase(mode))) {
                    // Inside a meeting, enhanced modes need permission 4194304; other modes need
                    // no extra check.
                    ctx.checkPermissions(4194304L, sco.getId(Sco.ID));
                } else if (is_mtg_ctx) {
                // do nothing
                } else if ("edit".equalsIgnoreCase(mode)
                        || "original".equalsIgnoreCase(mode)) {
                    ctx.checkPermissions(64L, sco.getId(Sco.ID));
                } else if ("offline".equalsIgnoreCase(mode)) {
                    // Checking 64 first means a user holding both rights takes the 64 path; 8 is
                    // only consulted when 64 throws, and its own failure propagates.
                    try {// the order is important here
                        ctx.checkPermissions(64L, sco.getId(Sco.ID));
                    } catch (Exception e) {
                        ctx.checkPermissions(8L, sco.getId(Sco.ID));
                    }
                }
            }

            final boolean isTraining = ScoDAL.isTraining(ctx, sco);  // whether course is training

            // record whether the user may modify the sco
            try {
                // Only NoAccess is turned into modify=false; any other exception from the check
                // aborts the request.
                ctx.checkPermissions(8L, sco.getId(Sco.ID));
                mapping.set("modify", true);
            } catch (StatusException.NoAccess e) {
                mapping.set("modify", false);
            }

            // check if transcript and ticket information exists from a prior session
            final boolean legacySelfReg = (req.contains("self-reg") && req.getBoolean("self-reg"));

            // When a prior transcript is found, the ticket and sco checks below are skipped and
            // that transcript is reused as is.
            final boolean gotTranscript = findTranscript(req, ctx, legacySelfReg, sco, folder.toString(), mapping);
            if (gotTranscript) {
                // check if user has access privileges to sco
                checkPermissions(ctx, req, sco,
                        sco.getString(Sco.TYPE), sco.getString(Sco.ICON), folder);

                if (0 == folder.length())
                    basePath.append(getDefaultFolder());
                mapping.set("base-url", basePath.toString());

                // continue with the existing transcript
                Row transcript = new Transcript(ctx.fetch(new Transcript(mapping.getId("transcript-id"))));
                // Both the reuse path and the new-ticket path reserve the license the same way;
                // keep the two blocks in step.
                if (isTraining && !skipUpdateTrainingUserQuota) {
                    logger.info("We will try to reserve a training license for this request. "
                            + "isTraining: " + isTraining + "; skip: " + skipUpdateTrainingUserQuota);
                    long licenseId = updateTrainingUserQuota(ctx, sco, transcript);
                    // -1 means no license was reserved, so reserved-license-id is left unset.
                    if (licenseId != -1) {
                        mapping.set("reserved-license-id", licenseId);
                    }
                } else {
                    logger.info("We will not try to reserve a training license for this request. "
                            + "isTraining: " + isTraining + "; skip: " + skipUpdateTrainingUserQuota);
                }

                return; // !!! exit now
            } else {    // ticket creation / processing
                // check that sco exists and is available
                try {
                    checkSco(ctx, req, sco, isTraining, folder.toString());
                } catch (StatusException.NoAccess.NoRetry e) {
                    // NoRetry from checkSco does not reject the request; it switches playback into
                    // review mode. For a content course based on an archive in normal pbMode,
                    // review is set only when a review transcript already exists.
                    if (Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE))
                            && Sco.ICON_COURSE.equals(sco.getString(Sco.ICON))) {

                        try {
                            // for a normal playback of a course based on an archive,
                            // review mode is only enabled when a review transcript exists
                            Row sourceSco = null;
                            sourceSco = ctx.fetch(
                                    new Sco().set(Sco.ID, sco.getId(Sco.SOURCE_ID)));
                            if (req.contains("pbMode")
                                    && req.getString("pbMode").equals("normal")
                                    && sourceSco != null
                                    && Sco.ICON_ARCHIVE.equals(sourceSco.getString(Sco.ICON))) {
                                if (!ScoDAL.hasReviewTranscript(ctx, sco.getId(Sco.ID)))
                                    scoReview = false;
                                else
                                    scoReview = true;

                            } else {
                                scoReview = true;
                            }
                        } catch (Throwable tt) {
                            scoReview = true;
                        }
                    }else {
                        scoReview = true;
                    }
                }

                // check if user has access privileges to sco
                try {
                    checkPermissions(ctx, req, sco,
                            sco.getString(Sco.TYPE), sco.getString(Sco.ICON), folder);
                } catch (Exception e) {
                    // If the direct check fails, a user may still get in through permission 4 on
                    // the original meeting of the folder; with no such meeting the first error is
                    // rethrown.
                    Id meetingId = ScoDAL.getOriginalMeeting(ctx, sco.getId(Sco.FOLDER_ID));
                    if (meetingId == null)
                        throw e;
                    ctx.checkPermissions(4L, meetingId);
                }

                // The result is discarded; the call has no effect on folder.
                folder.toString();

                // Fetch and update locale and base URL.
                Id scoId = sco.getId(Sco.ID);
                mapping.set("sco-id", scoId);
                Row scoInfo = ctx.fetch(new Sco(scoId));
                ctx.setLang(scoInfo.getString("lang"));

                Sco scoLink = null;
                // if the sco is a link, lookup the source sco instead
                boolean isArchiveLink = (Sco.TYPE_LINK.equals(sco
                        .getString(Sco.TYPE)) && Sco.ICON_ARCHIVE.equals(sco
                        .getString(Sco.ICON)));
                boolean isCourseLink = (Sco.TYPE_LINK.equals(sco
                        .getString(Sco.TYPE)) && Sco.ICON_COURSE.equals(sco
                        .getString(Sco.ICON)));
                boolean isOtherLinkOrEvent = (Sco.TYPE_LINK.equals(sco
                        .getString(Sco.TYPE)) || Sco.TYPE_EVENT.equals(sco
                        .getString(Sco.TYPE))) && 0 == folder.length();
                if (isArchiveLink || isCourseLink || isOtherLinkOrEvent) {
                    scoLink = new Sco(ctx, sco);
                    // From here on sco and scoId describe the source sco, while scoInfo and the
                    // locale still come from the link. The transcript is therefore recorded
                    // against the source, and scoLink keeps the link for the second transcript.
                    sco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                    scoId = sco.getId(Sco.ID);
                }

                // determine if seminar
                boolean useCurrentTranscript = false;
                // Events take the seminar check from their source sco; everything else is checked
                // by its own id.
                if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {   // events( not courses )
                    useCurrentTranscript = ScoManager.isSeminarWithCurrentTranscriptTable(ctx, sco.getId(Sco.SOURCE_ID));
                } else { // all other scos
                    useCurrentTranscript = ScoManager.isSeminarWithCurrentTranscriptTable(ctx, sco.getId(Sco.ID));
                }

                // if there's a char at the end of base URL other than '/' AND isn't a mobile MP4 request, then append a '/'
                if (!('/' == basePath.charAt(basePath.length() - 1)) && !((basePath.indexOf(".mp4") != -1) && ctx.isMobileRequest())) {
                    basePath.append('/');
                }
                if (0 == folder.length()) {
                    folder.append(getDefaultFolder());
                    // For mobile MP4 playback basePath already points at the output file, so only
                    // folder gets the default; appending the folder again would break that URL.
                    if (!(isMp4 || isMp4BasedSco) || !ctx.isMobileRequest()) {
                        basePath.append(getDefaultFolder());
                    }
                }

                mapping.set("base-url", basePath.toString());

                patchPresenterContentInTraining(ctx, sco);

                Asset asset = null;
                try {
                    asset = new Asset(ScoDAL.getAsset(ctx, scoId,
                            getAssetTypeFromFolder(folder.toString())));
                    mapping.set("physical-path", asset.getString(Asset.PHYSICAL_PATH));
                    mapping.set(Asset.ID, asset.getId(Asset.ID));
                } catch (StatusException.NoData e) {
                    mapping.set("physical-path", "");
                }

                // Custom content returns before any transcript, link transcript, training license
                // or chargeback work, with null transcript-id and ticket.
                if (-1 != basePath.indexOf("/custom/")) {
                    // custom content gets no transcript
                    mapping.setNull("transcript-id");
                    mapping.setNull("ticket");
                    return;
                }

                Row transcript = null;
                if (mapping.contains("transcript-id")) {
                    if (useCurrentTranscript)
                        transcript = new CurrentTranscript(ctx.fetch(
                                new CurrentTranscript(mapping.getId("transcript-id"))));
                    else
                        transcript = new Transcript(ctx.fetch(
                                new Transcript(mapping.getId("transcript-id"))));
                }

                if (null == transcript) {
                    transcript = (useCurrentTranscript) ? new CurrentTranscript() : new Transcript();
                    transcript.set(Transcript.SESSION_ID, ctx.getSession());
                    transcript.set(Transcript.SCO_ID, scoId); // could have been changed to source id
                    if (ctx.isMobileRequest()) {
                        // On mobile, MP4-based courses follow review mode; other MP4 content is
                        // marked completed and closed at once, as it reports no progress itself.
                        if ((isMp4BasedSco && icon.equalsIgnoreCase(Sco.ICON_COURSE))) {
                            if (scoReview) {
                                transcript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                            } else {
                                transcript.set(Transcript.STATUS, Transcript.STATUS_COMPLETED);
                                transcript.set(Transcript.DATE_CLOSED, ctx.getDate());
                            }
                        } else if (isMp4 || isMp4BasedSco) {
                            transcript.set(Transcript.STATUS, Transcript.STATUS_COMPLETED);
                            transcript.set(Transcript.DATE_CLOSED, ctx.getDate());
                        } else if (scoReview) {
                            transcript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                        }
                    } else if (scoReview) {
                        transcript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                    }

                    if (scoLink != null) {
                        boolean isVirtualClassroomCourse = ScoDAL
                                .isVirtualClassroomCourse(ctx, scoLink);

                        // a virtual classroom course request may bring its own ticket in aicc_sid,
                        // which is kept with a '*' prefix
                        if (isVirtualClassroomCourse && req.contains("aicc_sid")) {
                            // The '*' prefix keeps a ticket that came from aicc_sid apart from
                            // generated tickets.
                            final String vcTicket = "*" + req.getString("aicc_sid");
                            transcript.set(Transcript.TICKET, vcTicket);
                        }
                    }

                    if (ctx.isLoggedIn()) {
                        transcript.set(Transcript.PRINCIPAL_ID, ctx.getUser()); // could have been changed to real user id
                    }
                    transcript.set(Transcript.ASSET_ID,
                            (asset != null) ? asset.getId(Asset.ID) : null);

                    // grant view permission on the transcript for links and tracking urls,
                    // except for events where the user is allowed to knock
                    if (((null != scoLink) || (null != DataManager.isTrackingUrlPath(path)))
                            && (null == scoLink || !Sco.TYPE_EVENT.equals(scoLink.getString(Sco.TYPE)) || !EventManager.allowUserToKnock(scoLink.getId(Sco.ID), ctx))) {
                        transcript.set(Transcript.PERMISSION, AclEntry.VIEW);
                    }

                    // curriculum transcript starts as incomplete
                    //
                    if (!scoReview && Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE))) {
                        transcript.set(Transcript.STATUS, Transcript.STATUS_INCOMPLETE);
                    }

                    // create new transaction record
                    ctx.update(transcript);
                } else {
                    // existing transcript: update its status
                    if (ctx.isMobileRequest()) {
                        if ((isMp4BasedSco && icon.equalsIgnoreCase(Sco.ICON_COURSE))) {
                            if (scoReview) {
                                transcript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                                ctx.update(transcript);
                            } else {
                                transcript.set(Transcript.STATUS, Transcript.STATUS_COMPLETED);
                                ctx.update(transcript);
                            }
                        } else if (isMp4 || isMp4BasedSco) {
                            transcript.set(Transcript.STATUS, Transcript.STATUS_COMPLETED);
                            ctx.update(transcript);
                        } else if (scoReview) {
                            transcript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                            ctx.update(transcript);
                        }
                    } else if (scoReview) {
                        transcript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                        ctx.update(transcript);
                    }
                }

                // check if there's an existing link transcript
                Row linkTranscript = null;
                if (scoLink != null) {
                    // Re-fetched so the ticket and session assigned when the transcript was stored
                    // are available; the link ticket is "l-" plus that ticket, e.g. ticket abc123
                    // gives l-abc123.
                    Row transcriptInfo = ctx.fetch(transcript);
                    final String linkTicket = "l-"
                            + transcriptInfo.getString(Transcript.TICKET);
                    try {
                        Row linkTranscriptInfo = TrackingManager
                                .getTranscriptByTicketAndScoId(ctx, linkTicket,
                                        scoLink.getId(Sco.ID));
                        linkTranscript = useCurrentTranscript ? new CurrentTranscript(linkTranscriptInfo.getId(Transcript.ID)) : new Transcript(linkTranscriptInfo.getId(Transcript.ID));
                        if (scoReview) {
                            linkTranscript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                            ctx.update(linkTranscript);
                        }
                    } catch (StatusException.NoData e) {
                        // send a view notification to a logged in user who has no
                        // transcript for this sco in the session yet
                        if (ctx.isLoggedIn()
                                && !ScoDAL.isTranscriptBySessionScoAndPrincipal(ctx,
                                transcriptInfo.getId(Transcript.SESSION_ID), scoInfo.getId(Sco.ID),
                                ctx.getUser(), useCurrentTranscript)) {
                            NotificationManager.sendScoViewNotification(ctx, scoInfo);
                        }

                        linkTranscript = (useCurrentTranscript) ? new CurrentTranscript() : new Transcript();
                        linkTranscript.set(Transcript.ASSET_ID,
                                transcriptInfo.getString(Transcript.ASSET_ID));
                        // The link transcript is recorded against the link sco, so the link and
                        // its source each keep a transcript in the same session.
                        linkTranscript.set(Transcript.SCO_ID, scoLink);
                        linkTranscript.set(Transcript.SESSION_ID,
                                transcriptInfo.getString(Transcript.SESSION_ID));
                        if (ctx.isLoggedIn()) {
                            linkTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser());
                        }
                        linkTranscript.set(Transcript.TICKET, linkTicket);

                        if (scoReview)
                            linkTranscript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                        ctx.update(linkTranscript);
                    }
                }

                mapping.set("transcript-id", transcript.getId(Transcript.ID));
                mapping.set("ticket", transcript.getString(Transcript.TICKET));
                if (linkTranscript != null) {
                    mapping.set("link-transcript-id", linkTranscript.getId(Transcript.ID));
                }

                if (isTraining && !skipUpdateTrainingUserQuota) {
                    logger.info("We will try to reserve a training license for this request. "
                            + "isTraining: " + isTraining + "; skip: " + skipUpdateTrainingUserQuota);
                    long licenseId = updateTrainingUserQuota(ctx, sco, transcript);
                    if (licenseId != -1) {
                        mapping.set("reserved-license-id", licenseId);
                    }
                } else {
                    logger.info("We will not try to reserve a training license for this request. "
                            + "isTraining: " + isTraining + "; skip: " + skipUpdateTrainingUserQuota);
                }

                // Chargeback errors are logged and swallowed, so they never fail content mapping;
                // a NoData from the lookup means chargebacks are not set up for the account.
                if (Sco.TYPE_MEETING.equalsIgnoreCase(ScoDAL.getScoInfo(ctx, sco.getId(Sco.ID)).getString(Sco.TYPE))) {
                    try {
                        Row chargebacks = null;
                        try {
                            chargebacks = getMeetingChargebacks(ctx, sco, transcript, useCurrentTranscript);
                        } catch (StatusException.NoData sde) {
                        }

                        if (chargebacks != null) {
                            Row ts = (useCurrentTranscript) ? new CurrentTranscript() : new Transcript();
                            // A fresh row holding only the id and chargeback fields, so the update
                            // touches just those columns.
                            ts.set(Transcript.ID, transcript.getString(Transcript.ID));

                            ts.set(Transcript.DATA_FIELD_ID,
                                    chargebacks.getString(Transcript.DATA_FIELD_ID));

                            if (chargebacks.contains(Transcript.AUDIT_ID)) {
                                ts.set(Transcript.AUDIT_ID,
                                        chargebacks.getLong(Transcript.AUDIT_ID));
                            }
                            ctx.update(ts);
                        } else {
                            logger.info("Not assigning chargebacks to transcript "
                                    + transcript.getString(Transcript.ID) +
                                    " as chargebacks hasn't been set up for the account.");
                        }
                    } catch (Exception e) {
                        logger.error("Not assigning chargebacks to transcript "
                                + transcript.getString(Transcript.ID));
                        logger.error(e.getMessage());
                    }
                }

                if (logger.isDebugEnabled())
                    logger.debug("DataManager.mapContent(), mapping="
                            + TextUtil.mapToString(mapping.getResultMap()));
            }
        }
    }

    /**
     * Matches an optional "/_a" plus digits, then "/t", six non-space characters, a dot, six more
     * and a slash. lookingAt anchors it to the start of the path.
     */
    private static final Pattern trackingUrlPattern = Pattern
            .compile("(/_a\\d*)?(/t\\S{6}\\.\\S{6}/)");
}
