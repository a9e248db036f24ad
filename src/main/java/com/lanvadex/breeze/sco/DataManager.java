/*
 * Serves content and meeting launches by mapping request URLs to content objects (scos), their
 * asset folders on disk and their per-session transcripts, and by building the launch URLs and
 * parameters that players need. The nested ActionHandler classes are created in the static block;
 * map-content resolves a path through getScoByUrl and getMappableFolder, runs checkSco and
 * checkPermissions, then reuses or creates transcripts, while map-info checks access by sco type
 * and builds URLs through mapInfoContent or mapInfoMeeting, appendFcsInfo and evilGetAiccUrl.
 * Upload and asset actions create versioned asset folders through newAsset and keep uploaded paths
 * inside them with isInsideFolder. Round-robin indexes for content hosts and meeting edges are
 * static, shared by all requests and guarded by synchronized blocks. Several actions call others
 * through ctx.dispatch and read the results back from the shared response, so
 * provide-identity-ticket must run before its token is read.
 */
package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.IdentityTicket;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.adobe.connect.dal.ACLDAL;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.Sco;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import com.lanvadex.breeze.model.Acl;
import com.adobe.connect.dal.ClusterDAL;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.meeting.MeetingShell;
import com.lanvadex.breeze.model.AssetEntry;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import org.owasp.esapi.ESAPI;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.Tree;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.io.FilenameUtils;
import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.airspeed.servlet.filter.HeaderAuthenticationFilter;
import com.lanvadex.breeze.acl.PermissionManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.training.LearningPathManager;
import com.lanvadex.breeze.training.TrainingManager;
import java.util.Set;
import org.xml.sax.DocumentHandler;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.dal.DorrivanDAL;
import com.adobe.connect.dorrivan.DorrivanManager;
import com.lanvadex.breeze.commserver.CommServerManager;
import com.lanvadex.breeze.meeting.MeetingManager;
import com.lanvadex.breeze.meeting.RoomAssetManager;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.DorrivanAccount;
import com.lanvadex.breeze.model.Session;
import com.adobe.connect.dal.CommServerDAL;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acts.ACTSServiceManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.cache.vo.HostInfo;
import java.util.StringTokenizer;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.ScoReceipt;
import com.lanvadex.breeze.training.VirtualClassroomManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.apache.commons.lang3.StringUtils;

public class DataManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(DataManager.class);

	/**
	 * Event page paths are relative to a sco's URL; with a trailing slash added they are keys of
	 * MAPPABLE_FOLDERS, and getCQEventPages compares against them to pick a redirect page.
	 */
	private static final String EVENT_FOLDER_NAME = "event";
	private static final String EVENT_INFO = EVENT_FOLDER_NAME + "/event_info.html";
	private static final String EVENT_REGISTRATION = EVENT_FOLDER_NAME + "/registration.html";
	private static final String EVENT_SPEAKER = EVENT_FOLDER_NAME + "/speaker_info.html";
	private static final String EVENT_LOGIN = EVENT_FOLDER_NAME + "/login.html";
	private static final String EVENT_CATALOG = "show-event-catalog";
	
	//CQ event pages
	public static final String CQ_EVENT_INFO = "event_landing.html";
	/**
	 * Page names handed to CQManager.getCQRedirectUrl; getCQEventPages maps each event folder to
	 * one of them, and checkPermissions sends unregistered event users to the login page by its
	 * literal name.
	 */
	public static final String CQ_EVENT_REGISTRATION = "event_registration.html";
	public static final String CQ_EVENT_SPEAKER = "speaker_info.html";
	public static final String CQ_EVENT_LOGIN = "event_login.html";
	
	/**
	 * Names of the playback modes; map-content accepts exactly these values of the pbMode
	 * parameter, case-insensitively, or an empty string, but compares against the same words
	 * written as literals.
	 */
	public static final String PBMODE = "pbMode";
	public static final String PBMODE_EDIT = "edit";
	public static final String PBMODE_OFFLINE = "offline";
	public static final String PBMODE_ORIGINAL = "original";
	public static final String PBMODE_NORMAL = "normal";
	public static final String PBMODE_ZAPPA = "zappa";	
	
	// custom doc folder name
	private static final String CUSTOM_FOLDER_NAME = "custom";
	/**
	 * Used by customScoFallback to find the custom folder anywhere inside a path, with slashes on
	 * both sides so that a name like "mycustom" does not match.
	 */
	private static final String CUSTOM_PATH = "/" + CUSTOM_FOLDER_NAME + "/";

	// Matches a tracking link appended to a ticket URL.
	private static final Pattern trackingUrlPattern = Pattern.compile("(/_a\\d*)?(/t\\S{6}\\.\\S{6}/)");

	/**
	 * Passcodes beginning with "$$" are in the session-bound form "$$::<encrypted session
	 * id>::<encrypted passcode>"; the code below tests the same prefix as a literal.
	 */
	private static final String PASSCODE_ENCRYPT_PREFIX = "$$";	
	
	/**
	 * Shared by all requests: getNextContentHost locks this holder and advances its index modulo
	 * the number of active hosts, so the starting value -1 makes the first pick index 0.
	 */
	private static LastFCSChosen m_indexOfLastFcsHost = new LastFCSChosen();
	private static class LastFCSChosen{
		int index = -1;
	}

	/**
	 * Round-robin positions of the primary and backup edge used by appendFcsInfo, one pair for
	 * ordinary rooms and one for seminars on dedicated servers; -1 forces a reset on first use,
	 * and each pair is locked through its primary holder.
	 */
	private static LastLocalEdgeChosen m_lastLocalPrimaryEdge = new LastLocalEdgeChosen();
	private static LastLocalEdgeChosen m_lastLocalBackupEdge = new LastLocalEdgeChosen();
	private static LastLocalEdgeChosen m_lastLocalPrimaryEdgeDedicatedForSeminar = new LastLocalEdgeChosen();
	private static LastLocalEdgeChosen m_lastLocalBackupEdgeDedicatedForSeminar = new LastLocalEdgeChosen();
	private static class LastLocalEdgeChosen{
		int index = -1;
	}

	/**
	 * Field names of the meetingLaunch row; isHTMLClientEnable and mapMeetingLaunchInfo set the
	 * same names as literals.
	 */
	private static final String HTML_CLIENT_PARAM = "inHtmlClient";
	private static final String HTML_CLIENT_CLUSTER_KILL_SWITCH = "htmlClientDisabled";
	private static final String SHOW_LOGIN_LOGO = "showLoginLogo";
	private static final String HTML_RECORDING_PLAYBACK_PARAM = "isHTMLRecordingPlayback";
	private static final String RECORDING_PLAYBACK_HAS_ANY_PARENT = "recordingPlaybackHasAnyParent";
	
	/**
	 * Returns true if the path lies under the custom folder; the mapping then
	 * points at the common web path.
	 */
	private static boolean customScoFallback( String originalSco, Row mapping ) throws Exception {
		// chop ends just past "/custom/"; e.g. "/abc/custom/logo.png" finds it at 4, chop becomes
		// 12 and base-url is "/abc/custom/".
		int chop = originalSco.indexOf(CUSTOM_PATH);
		if (chop < 0) return false;
		chop += CUSTOM_PATH.length();
		// The mapping becomes a read-only fallback into the common web folder with no tree, sco,
		// transcript or ticket, so map-content can return it without a sco.
		mapping.set("physical-path", ConfigProperty.webCommonPath);
		mapping.set("base-url", originalSco.substring(0, chop));
		mapping.set("modify", false);
		mapping.setNull("tree");
		mapping.setNull("sco-id");
		mapping.setNull("transcript-id");
		mapping.setNull("ticket");
		return true;
	}

	/**
	 * Handles map-content: turns a host and path into a mapping row naming the physical folder,
	 * base URL, modify flag and the transcript and ticket to use, reusing a transcript from
	 * findTranscript or creating new ones, and reserving a training license when needed.
	 */
	private static class MapContent extends ActionHandler {

		private final static String LOG_HEADER = "MapContent";

		public String getName() {
			return "map-content";
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "SCO";
		}

		public int getUpdate() {
			return 2;
		}

		/**
		 * The folder comes from getMappableFolder with its trailing slash, e.g.
		 * "event/registration.html/"; any other folder, including plain "event/", gives null, so
		 * no redirect is made.
		 */
		private String getCQEventPages(String folderName) {
			if(folderName.equals(EVENT_REGISTRATION + "/")) {
				return CQ_EVENT_REGISTRATION;
			} else if(folderName.equals(EVENT_INFO + "/")) {
				return CQ_EVENT_INFO;
			} else if(folderName.equals(EVENT_SPEAKER + "/")) {
				return CQ_EVENT_SPEAKER;
			} else if(folderName.equals(EVENT_LOGIN + "/")) {
				return CQ_EVENT_LOGIN;
			} else {
				return null;
			}
		}

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            // Both values come straight from the request; path must start with '/' or getScoByUrl
            // throws NoData.
            final String host = req.getString("host");
            final String path = req.getString("path");
            // The mapping row is added to the response before it is filled; each exit below leaves
            // a different set of fields in it.
            final Row mapping = Row.emptyRow();
            resp.add("mapping", mapping);

            // getScoByUrl fills these: folder gets the mappable folder name and basePath the path
            // prefix plus that folder, e.g. "/p123/flash/a.swf" gives folder "flash/" and basePath
            // "/p123/flash/".
            final StringBuilder basePath = new StringBuilder();
            final StringBuilder folder = new StringBuilder();
            Row sco = null;
            boolean scoReview = false;
            try {
                // A path with no sco behind it can still be served when it lies under a custom
                // folder; any other NoData is rethrown unchanged.
                sco = getScoByUrl(ctx, host, path, basePath, folder);
            } catch (StatusException.NoData e) {
                if (customScoFallback(path, mapping))
                    return;
                throw e;
            }

            // no training license is reserved when a folder was requested
            boolean skipUpdateTrainingUserQuota = false;
            // The flag is read only at the two points where a training license would be reserved;
            // checkSco applies its own skip rule to the quota check.
            if (folder.length() > 0) {
                skipUpdateTrainingUserQuota = true;
            }

            String icon = sco.getString(Sco.ICON);
            // This branch is taken when the icon equals Sco.TYPE_EVENT and CQ publishing is set.
            if (Sco.TYPE_EVENT.equals(icon) && ConfigProperty.cqPublishServerURL != null) {
                // Only the four event page folders redirect; other folders of an event sco fall
                // through to normal mapping, and the redirect is raised as a StatusException
                // carrying the URL.
                final String eventPage = getCQEventPages(folder.toString());
                if (eventPage != null) {
                    final String redirectUrl = CQManager.getCQRedirectUrl(CQManager.getEventCQPublishUrl(ctx, sco.getId(Sco.ID)), sco, eventPage, req.getMap(), ctx);
                    throw new StatusException.CQRedirect(redirectUrl);
                }
            }
            // isMp4 covers the sco itself; isMp4BasedSco covers a course or event whose source sco
            // is an MP4 or MP4 archive, found with one extra fetch.
            boolean isMp4 = icon.equalsIgnoreCase(Sco.ICON_MP4) || icon.equalsIgnoreCase(Sco.ICON_MP4_ARCHIVE);
            boolean isMp4BasedSco = false;

            // for courses/events, check if the source sco is an mp4
            if (((icon.equalsIgnoreCase(Sco.ICON_COURSE) || icon.equalsIgnoreCase(Sco.ICON_EVENT)) && !sco.isNull(Sco.SOURCE_ID))) {
                Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                String sourceIcon = sourceSco.getString(Sco.ICON);
                isMp4BasedSco = sourceIcon.equalsIgnoreCase(Sco.ICON_MP4) || sourceIcon.equalsIgnoreCase(Sco.ICON_MP4_ARCHIVE);
            }
            // A mobile client asking for an MP4 sco by a path that does not already name a .mp4
            // file gets a redirect to the raw video file, built onto basePath below.
            if ((isMp4 || isMp4BasedSco) && ctx.isMobileRequest() && (!path.contains(".mp4"))) {
                // lookingAt requires the tracking pattern to match at the very start of the path,
                // optionally after an /_a prefix.
                final Matcher trackingUrlMatcher = trackingUrlPattern.matcher(path);
                // Mobile MP4 requests are served as a redirect to the raw file, so access is
                // enforced here. Public rooms, logged-in users and tracking URLs skip this check;
                // everyone else needs VIEW, and any failure is reported as NoLogin.
                if (!ACLDAL.isRoomPublic(ctx, sco.getId(Sco.ID)) && !ctx.isLoggedIn() && !trackingUrlMatcher.lookingAt()) {
                    try {
                        ctx.checkPermissions(Context.Perm.VIEW, sco.getId(Sco.ID));
                    } catch (Exception e) {
                        throw new StatusException.NoAccess.NoLogin();
                    }
                }
                // Links and events play their source sco's video, so the asset entries are read
                // from the source when one is set.
                Id scoId = null;
                if ((Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE)) || Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) && !sco.isNull(Sco.SOURCE_ID)) {
                    scoId = sco.getId(Sco.SOURCE_ID);
                } else {
                    scoId = sco.getId(Sco.ID);
                }
                basePath.append("output/");
                // The entries are keyed by MIME type, and the video/mp4 entry supplies the file
                // name; encoding it keeps spaces and other special characters valid in the
                // redirect URL.
                Map<String, Row> assetEntries = ScoDAL.getAssetEntries(ctx, scoId, ScoAsset.TYPE_OUTPUT);
                Row row = assetEntries.get("video/mp4");
                String fileName = URLEncoder.encode(row.getString("filename"), "UTF-8");
                // pass the session for the raw method to be able to authenticate the request
                fileName = fileName + "?session=" + ctx.getCookie();
                basePath.append(fileName);
                // redirect is stored as the string "true"; in the ticket-creation branch the
                // trailing-slash and default-folder steps skip a mobile MP4 base URL so the file
                // name and session stay at its end.
                mapping.set("redirect", "true");
            }

            // Support for pbMode as an optional parameter
            //
            if (req.contains("pbMode")) {
                // An empty pbMode behaves as if it were absent; any other value outside the five
                // names is rejected with IllegalValue before any permission check.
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
                    throw new StatusException.Invalid.IllegalValue("pbMode", 0);
                }

                // The parent folder decides the permission rules below: a sco inside a meeting
                // (folder icon equal to the meeting icon) is judged by meeting roles.
                Id folderId = sco.getId(Sco.FOLDER_ID);
                Row folderSco = ctx.fetch(new Sco((folderId)));
                boolean is_mtg_ctx = (Sco.ICON_MEETING.equals(folderSco
                        .getString(Sco.ICON))) ? true : false;

                // Don't honor the enhanced modes unless we have a valid
                // original version.
                if (("edit".equalsIgnoreCase(mode) ||
                        "original".equalsIgnoreCase(mode) ||
                        "offline".equalsIgnoreCase(mode))) {
                    // edit, original and offline replay an unprocessed original, which exists only
                    // when the input asset lives at a different physical path than the output
                    // asset; a missing asset and identical paths both end as NoData.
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

                        // E.g. input and output both at "12/34-2/output/" means nothing was
                        // converted, so there is no original to offer.
                        if (asset_input
                                .getString(Asset.PHYSICAL_PATH)
                                .equals(asset_output
                                        .getString(Asset.PHYSICAL_PATH))) {

                            // input and output are the same, so there is no original version
                            throw new StatusException.NoData();
                        }
                    } catch (Exception e) {
                        throw new StatusException.NoData();
                    }
                }

                // Checks in order: meeting plus enhanced mode needs HOST; meeting with normal,
                // zappa or empty needs nothing; elsewhere edit and original need SET_PERMISSIONS
                // and offline needs SET_PERMISSIONS or MODIFY. normal, zappa and empty outside a
                // meeting need nothing here.
                if (is_mtg_ctx
                        && ("edit".equalsIgnoreCase(mode)
                        || "original".equalsIgnoreCase(mode) || "offline"
                        .equalsIgnoreCase(mode))) {
                    // Inside a meeting, enhanced modes need HOST; other modes need
                    // no extra check.
                    ctx.checkPermissions(Context.Perm.HOST, sco.getId(Sco.ID));
                } else if (is_mtg_ctx) {
                // do nothing
                } else if ("edit".equalsIgnoreCase(mode)
                        || "original".equalsIgnoreCase(mode)) {
                    ctx.checkPermissions(Context.Perm.SET_PERMISSIONS, sco.getId(Sco.ID));
                } else if ("offline".equalsIgnoreCase(mode)) {
                    // SET_PERMISSIONS is tried first and MODIFY second, so when both fail the
                    // MODIFY failure is the one reported.
                    try {// the order is important here
                        ctx.checkPermissions(Context.Perm.SET_PERMISSIONS, sco.getId(Sco.ID));
                    } catch (Exception e) {
                        ctx.checkPermissions(Context.Perm.MODIFY, sco.getId(Sco.ID));
                    }
                }
            }

            // Computed once and reused at both license-reservation points and passed to checkSco.
            final boolean isTraining = ScoDAL.isTraining(ctx, sco);  // whether course is training

            // record whether the user may modify the sco
            try {
                // Only a NoAccess from the check turns into modify=false; any other exception
                // propagates.
                ctx.checkPermissions(Context.Perm.MODIFY, sco.getId(Sco.ID));
                mapping.set("modify", true);
            } catch (StatusException.NoAccess e) {
                mapping.set("modify", false);
            }

            // check if transcript and ticket information exists from a prior session
            final boolean legacySelfReg = (req.contains("self-reg") && req.getBoolean("self-reg"));

            // When this returns false after setting transcript-id, e.g. for an existing
            // not-attempted transcript, the creation branch below reuses that transcript instead
            // of inserting a new one.
            final boolean gotTranscript = findTranscript(req, ctx, legacySelfReg, sco, folder.toString(), mapping);
            if (gotTranscript) {
                // check if user has access privileges to sco
                checkPermissions(ctx, req, sco,
                        sco.getString(Sco.TYPE), sco.getString(Sco.ICON), folder);

                // An empty folder means the content's default page, so "default/" is appended to
                // the base URL, e.g. "/p123/" becomes "/p123/default/".
                if (0 == folder.length())
                    basePath.append(getDefaultFolder());
                mapping.set("base-url", basePath.toString());

                // continue with the existing transcript
                Row transcript = new Transcript(ctx.fetch(new Transcript(mapping.getId("transcript-id"))));
                // A folder request (skip flag) or non-training content leaves the mapping without
                // reserved-license-id.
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

                return; // !!! exit now
            } else {    // ticket creation / processing
                // check that sco exists and is available
                try {
                    // checkSco throws NoRetry for an exhausted retry limit or training content and
                    // curricula already past their first attempt; here that is not fatal and makes
                    // the transcript a review transcript instead.
                    checkSco(ctx, req, sco, isTraining, folder.toString());
                } catch (StatusException.NoAccess.NoRetry e) {
                    // For a course content sco, review is granted unless a normal-mode playback of
                    // an archive-based course has no review transcript yet; any failure in that
                    // lookup also grants review.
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
                                // Without a review transcript the playback is treated as a fresh
                                // attempt even though checkSco refused a retry.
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
                    // If the direct check fails, a user may still get in through VIEW on
                    // the original meeting of the folder; with no such meeting the first error is
                    // rethrown.
                    Id meetingId = ScoDAL.getOriginalMeeting(ctx, sco.getId(Sco.FOLDER_ID));
                    // Without an original meeting the first error is rethrown; otherwise the VIEW
                    // check on the meeting throws its own error if it fails.
                    if (meetingId == null)
                        throw e;
                    ctx.checkPermissions(Context.Perm.VIEW, meetingId);
                }

                folder.toString();

                // Fetch and update locale and base URL.
                Id scoId = sco.getId(Sco.ID);
                // sco-id holds the requested sco's id even if sco is swapped for its source below.
                mapping.set("sco-id", scoId);
                // Fetched before the source swap, so the request language and the view
                // notification below follow the requested sco, e.g. a link keeps its own language.
                Row scoInfo = ctx.fetch(new Sco(scoId));
                ctx.setLang(scoInfo.getString("lang"));

                // scoLink keeps the requested link or event when sco is replaced by its source; it
                // stays null otherwise.
                Sco scoLink = null;
                // if the sco is a link, lookup the source sco instead
                boolean isArchiveLink = (Sco.TYPE_LINK.equals(sco
                        .getString(Sco.TYPE)) && Sco.ICON_ARCHIVE.equals(sco
                        .getString(Sco.ICON)));
                // Archive and course links always resolve to their source; other links and events
                // only when no folder was requested.
                boolean isCourseLink = (Sco.TYPE_LINK.equals(sco
                        .getString(Sco.TYPE)) && Sco.ICON_COURSE.equals(sco
                        .getString(Sco.ICON)));
                boolean isOtherLinkOrEvent = (Sco.TYPE_LINK.equals(sco
                        .getString(Sco.TYPE)) || Sco.TYPE_EVENT.equals(sco
                        .getString(Sco.TYPE))) && 0 == folder.length();
                // After the swap sco and scoId name the source sco, so the transcript written
                // below belongs to the source while the link gets its own link transcript.
                if (isArchiveLink || isCourseLink || isOtherLinkOrEvent) {
                    scoLink = new Sco(ctx, sco);
                    sco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                    scoId = sco.getId(Sco.ID);
                }

                // determine if seminar
                boolean useCurrentTranscript = false;
                // An event reads the seminar flag from its source; everything else, including a
                // link already swapped to its source, uses its own id. The flag selects
                // CurrentTranscript instead of Transcript rows for every record below.
                if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {   // events( not courses )
                    useCurrentTranscript = ScoManager.isSeminarWithCurrentTranscriptTable(ctx, sco.getId(Sco.SOURCE_ID));
                } else { // all other scos
                    useCurrentTranscript = ScoManager.isSeminarWithCurrentTranscriptTable(ctx, sco.getId(Sco.ID));
                }

                // if there's a char at the end of base URL other than '/' AND isn't a mobile MP4 request, then append a '/'
                if (!('/' == basePath.charAt(basePath.length() - 1)) && !((basePath.indexOf(".mp4") != -1) && ctx.isMobileRequest())) {
                    // The slash is added unless the base URL already ends with one or is a mobile
                    // MP4 redirect, e.g. "/p123" becomes "/p123/".
                    basePath.append('/');
                }
                // With no folder both the folder used for the asset lookup and the base URL become
                // "default/", except that a mobile MP4 base URL already names its file.
                if (0 == folder.length()) {
                    folder.append(getDefaultFolder());
                    if (!(isMp4 || isMp4BasedSco) || !ctx.isMobileRequest()) {
                        basePath.append(getDefaultFolder());
                    }
                }

                // base-url is overwritten with the final value after the slash and default-folder
                // steps.
                mapping.set("base-url", basePath.toString());

                // Runs before the asset lookup; SWF processing errors are caught and logged
                // inside, but the training lookup at its start can still throw.
                patchPresenterContentInTraining(ctx, sco);

                Asset asset = null;
                try {
                    // getAssetTypeFromFolder maps e.g. "default/" to the output asset type; an
                    // unmapped folder gives a null type for ScoDAL to handle.
                    asset = new Asset(ScoDAL.getAsset(ctx, scoId,
                            getAssetTypeFromFolder(folder.toString())));
                    mapping.set("physical-path", asset.getString(Asset.PHYSICAL_PATH));
                    mapping.set(Asset.ID, asset.getId(Asset.ID));
                } catch (StatusException.NoData e) {
                    // A sco without that asset still maps, with an empty physical path and no
                    // asset id; the transcript below then gets a null asset id.
                    mapping.set("physical-path", "");
                }

                if (-1 != basePath.indexOf("/custom/")) {
                    // custom content gets no transcript
                    mapping.setNull("transcript-id");
                    // Custom content is mapped to its files but gets no transcript; this return
                    // comes before any transcript is created or updated.
                    mapping.setNull("ticket");
                    return;
                }

                Row transcript = null;
                // Reuses the transcript left in mapping by findTranscript; the table it is read
                // from follows useCurrentTranscript.
                if (mapping.contains("transcript-id")) {
                    if (useCurrentTranscript)
                        transcript = new CurrentTranscript(ctx.fetch(
                                new CurrentTranscript(mapping.getId("transcript-id"))));
                    else
                        transcript = new Transcript(ctx.fetch(
                                new Transcript(mapping.getId("transcript-id"))));
                }

                if (null == transcript) {
                    // A new transcript belongs to the current session and to the source sco when a
                    // swap happened.
                    transcript = (useCurrentTranscript) ? new CurrentTranscript() : new Transcript();
                    transcript.set(Transcript.SESSION_ID, ctx.getSession());
                    transcript.set(Transcript.SCO_ID, scoId); // could have been changed to source id
                    // Mobile rules: an MP4-based course becomes review or completed-and-closed by
                    // scoReview; any other MP4 sco is completed and closed at once; other content
                    // is set to review only when scoReview. Without a rule no status is set here.
                    if (ctx.isMobileRequest()) {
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

                    // A virtual classroom course link may bring its own ticket, e.g. aicc_sid
                    // "abc" becomes ticket "*abc", and updateTrainingUserQuota skips reservation
                    // for tickets starting with "*".
                    if (scoLink != null) {
                        boolean isVirtualClassroomCourse = ScoDAL
                                .isVirtualClassroomCourse(ctx, scoLink);

                        // a virtual classroom course request may bring its own ticket in aicc_sid,
                        // which is kept with a '*' prefix
                        if (isVirtualClassroomCourse && req.contains("aicc_sid")) {
                            final String vcTicket = "*" + req.getString("aicc_sid");
                            transcript.set(Transcript.TICKET, vcTicket);
                        }
                    }

                    // Anonymous transcripts keep no principal; map-info later fills it in once the
                    // user logs in.
                    if (ctx.isLoggedIn()) {
                        transcript.set(Transcript.PRINCIPAL_ID, ctx.getUser()); // could have been changed to real user id
                    }
                    transcript.set(Transcript.ASSET_ID,
                            (asset != null) ? asset.getId(Asset.ID) : null);

                    // grant view permission on the transcript for links and tracking urls,
                    // except for events where the user is allowed to knock
                    if (((null != scoLink) || (null != DataManager.isTrackingUrlPath(path)))
                            && (null == scoLink || !Sco.TYPE_EVENT.equals(scoLink.getString(Sco.TYPE)) || !EventManager.allowUserToKnock(scoLink.getId(Sco.ID), ctx))) {
                        // A user who may knock on an event room gets no VIEW here, so they reach
                        // the waiting room without direct view rights.
                        transcript.set(Transcript.PERMISSION, AclEntry.VIEW);
                    }

                    // curriculum transcript starts as incomplete
                    //
                    if (!scoReview && Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE))) {
                        // This comes after the mobile rules, so a non-review curriculum transcript
                        // starts incomplete whatever they set.
                        transcript.set(Transcript.STATUS, Transcript.STATUS_INCOMPLETE);
                    }

                    // create new transaction record
                    ctx.update(transcript);
                } else {
                    // existing transcript: update its status
                    if (ctx.isMobileRequest()) {
                        // A reused transcript follows the same mobile rules, but completion sets
                        // no close date, each change is written at once, and with no matching rule
                        // the row is left untouched.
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
                // Link transcripts are keyed by the source transcript's ticket with an "l-"
                // prefix, e.g. "abc" gives "l-abc"; map-info's content path completes the link
                // transcript by the same ticket.
                if (scoLink != null) {
                    // The ticket is read from a fresh fetch of the transcript, which covers one
                    // just inserted above.
                    Row transcriptInfo = ctx.fetch(transcript);
                    final String linkTicket = "l-"
                            + transcriptInfo.getString(Transcript.TICKET);
                    try {
                        Row linkTranscriptInfo = TrackingManager
                                .getTranscriptByTicketAndScoId(ctx, linkTicket,
                                        scoLink.getId(Sco.ID));
                        // Only the id of the found link transcript is kept; status is written only
                        // when scoReview.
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
                            // The view notification is sent for the requested sco before the link
                            // transcript is created.
                            NotificationManager.sendScoViewNotification(ctx, scoInfo);
                        }

                        // The new link transcript shares the source transcript's asset and session
                        // but points at the link sco, so progress through the link is tracked
                        // under its own ticket.
                        linkTranscript = (useCurrentTranscript) ? new CurrentTranscript() : new Transcript();
                        linkTranscript.set(Transcript.ASSET_ID,
                                transcriptInfo.getString(Transcript.ASSET_ID));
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

                // These mapping fields replace any transcript-id and ticket left by
                // findTranscript.
                mapping.set("transcript-id", transcript.getId(Transcript.ID));
                mapping.set("ticket", transcript.getString(Transcript.TICKET));
                if (linkTranscript != null) {
                    mapping.set("link-transcript-id", linkTranscript.getId(Transcript.ID));
                }

                // Same reservation rule as the found-transcript branch; -1 from
                // updateTrainingUserQuota means nothing was reserved.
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

                // Chargebacks are assigned only when the sco, looked up again by id, is a meeting;
                // any failure here is logged and never stops the mapping.
                if (Sco.TYPE_MEETING.equalsIgnoreCase(ScoDAL.getScoInfo(ctx, sco.getId(Sco.ID)).getString(Sco.TYPE))) {
                    try {
                        Row chargebacks = null;
                        // getMeetingChargebacks returns a not-assigned row for most problems, but
                        // the not-assigned lookup itself can throw NoData, which leaves
                        // chargebacks null.
                        try {
                            chargebacks = getMeetingChargebacks(ctx, sco, transcript, useCurrentTranscript);
                        } catch (StatusException.NoData sde) {
                        }

                        if (chargebacks != null) {
                            // Only the data field and audit id are written, on a new row holding
                            // just the transcript id, so no other transcript field is rewritten.
                            Row ts = (useCurrentTranscript) ? new CurrentTranscript() : new Transcript();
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

		// Audit ID records which rule picked the cost-center value for the chargebacks data
		// account setting (or disabled) auditId=1
		// each attendee cost center (account setting) auditId=2
		// first entering meeting host cost center (account setting) auditId=3
		// each attendee cost center (per meeting) auditId=4
		// meeting host cost center (per meeting) auditId=5
		// specific field of the meeting (per meeting) auditId=6
		private static Row getMeetingChargebacks(Context ctx, Row sco, Row transcript, boolean useCurrentTranscript) throws Exception {
			// Audit ids follow the list above; the value starts at 1 and is replaced by the rule
			// that picks a cost center.
			Row row = null;
			String returnValue = null;
			long auditId = 1;

			try {
				// get the chargebacks account setting
				ActionResponse resp2 = new ActionResponse();
				// Every lookup here is an internal dispatch with a fresh request and response, so
				// results never mix with the caller's response.
				ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
				req2.set("account-id", ctx.getAccount());

				ctx.dispatch("chargebacks-settings", req2, resp2);

				Map info = resp2.getResultMap();

				// Fallbacks return the account's not-assigned data field id; the disabled setting
				// adds audit id 1 and a disabled cost center keeps its rule's audit id, while the
				// other fallbacks carry none.
				if (info.size() != 1)
					return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

				Map fields = (Map) info.get("chargebacks-settings");
				String setting = (String) fields.get("setting");

				// A disabled setting is tested before a missing one, and a setting other than
				// disabled, enabled or enabled-per-meeting ends at the null check below.
				if ("disabled".equals(setting)) {
					Row r = Row.emptyRow();
					r.set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
					r.set(Transcript.AUDIT_ID, 1L);
					return r;
				}
				else if (setting == null)
					return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

				// The meeting's own chargebacks field picks the rule: bill-each-user (the
				// attendee's cost center, audit 4), bill-my-cost-center (the host's, audit 5) or
				// bill-specific-<field> (that field of the meeting, audit 6).
				if ("enabled-per-meeting".equals(setting)) {
					logger.info("Chargebacks enabled per meeting");

					resp2 = new ActionResponse();
					req2 = new ActionRequest(new HashMap(), ctx);
					req2.set("acl-id", sco.getId(Sco.ID));
					req2.set("filter-field-id", "chargebacks");

					ctx.dispatch("acl-field-info", req2, resp2);
					info = resp2.getResultMap();

					// Exactly one entry with exactly one field is required; anything else falls
					// back to not-assigned.
					if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
						return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

					String value = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

					if ("bill-each-user".equals(value)) {
						// A guest has no principal to read a cost center from, so the bill goes to
						// not-assigned.
						if (!ctx.isLoggedIn()) {
							logger.info("Chargebacks billed to each user: guest");
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
						}

						logger.info("Chargebacks billed to each user: acl-id = " + ctx.getUser().getDatabaseId());

						resp2 = new ActionResponse();
						req2 = new ActionRequest(new HashMap(), ctx);
						req2.set("acl-id", ctx.getUser());
						req2.set("filter-field-id", "cost-center");

						ctx.dispatch("acl-field-info", req2, resp2);
						info = resp2.getResultMap();

						if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

						returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

						auditId = 4;

						logger.info("Chargebacks billed per attendee: " + returnValue);
					}
					else if ("bill-my-cost-center".equals(value)) {
						logger.info("Chargebacks billed to host cost center");
						// A null host cost center falls back to not-assigned; a not-assigned id
						// returned by getMeetingHostCostCenter goes on as a normal value.
						returnValue = getMeetingHostCostCenter(ctx, sco.getId(Sco.ID), transcript, useCurrentTranscript);

						if (returnValue == null) return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
						auditId = 5;

						logger.info("Chargebacks cost center: " + returnValue);
					}
					else if (value != null && value.startsWith("bill-specific-")) {
						logger.info("Chargebacks billed to " + value);
						resp2 = new ActionResponse();
						req2 = new ActionRequest(new HashMap(), ctx);
						req2.set("acl-id", sco.getId(Sco.ID));
						// substring(14) drops the "bill-specific-" prefix, e.g.
						// "bill-specific-department" asks for the meeting field "department".
						req2.set("filter-field-id", value.substring(14));

						ctx.dispatch("acl-field-info", req2, resp2);
						info = resp2.getResultMap();

						if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

						returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

						auditId = 6;
						logger.info("Chargebacks billed : " + returnValue);
					}
					else
						return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

					if (returnValue == null) {
						return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
					}
				}
				else if ("enabled".equals(setting)) {
					// Account-wide rules come from the account's chargebacks field:
					// to-each-attendee (audit 2), to-meeting-host (audit 3), or a cost-center or
					// company field of the account, which keeps audit id 1.
					resp2 = new ActionResponse();
					req2 = new ActionRequest(new HashMap(), ctx);
					req2.set("acl-id", ctx.getAccount());
					req2.set("filter-field-id", "chargebacks");

					ctx.dispatch("acl-field-info", req2, resp2);
					info = resp2.getResultMap();

					if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
						return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

					String value = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

					if ("to-each-attendee".equals(value)) {
						if (!ctx.isLoggedIn()) {
							logger.info("Chargebacks billed to each user: guest");
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
						}

						resp2 = new ActionResponse();
						req2 = new ActionRequest(new HashMap(), ctx);
						req2.set("acl-id", ctx.getUser());
						req2.set("filter-field-id", "cost-center");

						ctx.dispatch("acl-field-info", req2, resp2);
						info = resp2.getResultMap();

						if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

						returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

						auditId = 2;
						logger.info("Chargebacks billed per attendee: " + returnValue);
					}
					else if ("to-meeting-host".equals(value)) {
						returnValue =
						getMeetingHostCostCenter(ctx, sco.getId(Sco.ID), transcript, useCurrentTranscript);

						if (returnValue == null) return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
						auditId = 3;
						logger.info("Chargebacks billed to meeting host: " + returnValue);
					}
					else if (value != null && "cost-center".equals(value) || "company".equals(value)) {
						resp2 = new ActionResponse();
						req2 = new ActionRequest(new HashMap(), ctx);
						req2.set("acl-id", ctx.getAccount());
						req2.set("filter-field-id", value);

						ctx.dispatch("acl-field-info", req2, resp2);
						info = resp2.getResultMap();

						if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
							return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));

						returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");
					}
					else
						return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
				}

				// Reached by both setting branches; a null value from any rule gives not-assigned.
				if (returnValue == null) {
					return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
				}

				// Assign to not-assigned if the billing code is disabled.
				String disabled = null;
				// The chosen value is looked up among the account's cost-center entries by df id;
				// a missing or empty list also falls back to not-assigned.
				ActionResponse ccresp = new ActionResponse();
				ActionRequest ccreq = new ActionRequest(new HashMap(), ctx);
				ccreq.set("acl-id", ctx.getAccount());
				ccreq.set("filter-field-id", "cost-center");
				ccreq.set("filter-df-id", returnValue);

				ctx.dispatch("acl-multi-field-list", ccreq, ccresp);
				Map ccinfo = ccresp.getResultMap();

				if (ccinfo.size() != 1 || ccinfo.get("acl-multi-field-list") == null
								|| ((Object[])ccinfo.get("acl-multi-field-list")).length == 0
								|| ((Object[])ccinfo.get("acl-multi-field-list"))[0] == null) {
					return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
				}

				disabled = (String) ((Map) ((Object[])ccinfo.get("acl-multi-field-list"))[0]).get("disabled");
				logger.info("Cost center " + returnValue + " has disabled value of " + disabled);
				// Any non-empty disabled marker sends the bill to not-assigned but keeps the audit
				// id of the rule that chose the disabled code.
				if (disabled != null && disabled.length() > 0) {
					Row disabledRow = Row.emptyRow();
					disabledRow.set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
					disabledRow.set(Transcript.AUDIT_ID, auditId);
					return disabledRow;
				}

				// Normal result: the chosen value as data field id plus the audit id of the rule
				// that found it.
				row = Row.emptyRow().set(Transcript.DATA_FIELD_ID, returnValue);
				row.set(Transcript.AUDIT_ID, auditId);
				return row;
			}
			catch (StatusException.NoData nd) {
				// NoData from any step, including getNotAssignedValue inside the try, lands here
				// and calls getNotAssignedValue again, which can throw NoData out of this method;
				// map-content catches that.
				logger.info("Setting chargebacks to unassigned " + transcript.getString(Transcript.ID)
												+ " as chargebacks hasn't been set up for the account.");
				return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
			}
			catch (Exception e) {
				// Any other failure is logged and also ends as not-assigned.
				logger.error("Setting chargebacks to unassigned because of exception during determining settings");
				logger.error(e.getMessage());
				return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
			}
		}

		// useCurrentTranscript is passed on to ScoDAL.getFirstMeetingHost to pick the first meeting host.
		// If that lookup fails, the cost center of the sco owner is used instead.
		private static String getMeetingHostCostCenter(Context ctx, Id scoId, Row transcript,
																									 boolean useCurrentTranscript) throws Exception {
			String returnValue = null;

			try {
				// Reads the cost-center field of the host principal returned by
				// ScoDAL.getFirstMeetingHost.
				Row host = ScoDAL.getFirstMeetingHost(ctx, scoId, transcript, useCurrentTranscript);
				ActionResponse resp = new ActionResponse();
				ActionRequest req = new ActionRequest(new HashMap(), ctx);
				req.set("acl-id", host.getLong(Transcript.PRINCIPAL_ID));
				req.set("filter-field-id", "cost-center");

				ctx.dispatch("acl-field-info", req, resp);
				Map info = resp.getResultMap();

				// An unexpected response returns the not-assigned id as a decimal string, which
				// the caller treats like any other cost-center value.
				if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
					return Long.toString(getNotAssignedValue(ctx));

				returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");

				logger.info("Cost Center of first meeting host to enter: " + returnValue);
			}
			catch (Exception e) {
				// Any exception in the host lookup falls back to the cost center of the sco's
				// owner, read from its Acl row.
				ActionRequest req = new ActionRequest(new HashMap(), ctx);
				req.set("acl-id", scoId);

				Row sco = ctx.fetch(new Acl(req));

				// owner-principal-id is passed as the acl-id of the next lookup, as a string.
				String value = sco.getString("owner-principal-id");

				logger.info("Chargebacks enabled per meeting:" + value);
				ActionResponse resp2 = new ActionResponse();
				ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
				req2.set("acl-id", value);
				req2.set("filter-field-id", "cost-center");

				ctx.dispatch("acl-field-info", req2, resp2);
				Map info = resp2.getResultMap();

				if (info.size() != 1 || ((Object[])info.get("acl-fields")).length != 1)
					return Long.toString(getNotAssignedValue(ctx));

				returnValue = (String) ((Map) ((Object[])info.get("acl-fields"))[0]).get("value");
			}

			return returnValue;
		}

		/**
		 * Gets the not assigned dfid of account
		 *
		 * @throws StatusException.NoData if the account has no not-assigned entry
		 */
		private static long getNotAssignedValue(Context ctx) throws Exception {
			// Returns the df-id of the account's chargebacks entry whose value is "not-assigned".
			ActionResponse resp2 = new ActionResponse();
			ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
			req2.set("acl-id", ctx.getAccount());
			req2.set("filter-field-id", "chargebacks");
			req2.set("filter-value", "not-assigned");

			// Login is turned off just around the dispatch so the lookup does not need a logged-in
			// user, then turned back on.
			ctx.setIsLoginRequired(false);
			ctx.dispatch("acl-multi-field-list", req2, resp2);
			ctx.setIsLoginRequired(true);

			Map info = resp2.getResultMap();

			// Missing, empty or null lists all become NoData, which callers turn into their own
			// fallbacks.
			if (info.size() != 1 || info.get("acl-multi-field-list") == null
							|| ((Object[])info.get("acl-multi-field-list")).length == 0
							|| ((Object[])info.get("acl-multi-field-list"))[0] == null) {
				throw new StatusException.NoData();
			}

			// df-id is parsed as a long, so a non-numeric value throws NumberFormatException
			// rather than NoData.
			String value = (String) ((Map) ((Object[])info.get("acl-multi-field-list"))[0]).get("df-id");

			return Long.parseLong(value);
		}
        /**
         * Looks up a transcript of the sco through ScoDAL.getTranscriptBySco and returns true when
         * it may be resumed, with its id, ticket, sco id and physical path put in mapping. Returns
         * false when none exists or it may not be resumed; mapping may already hold its fields
         * then, and map-content reuses transcript-id.
         */
        private static boolean findTranscript(
                                              ActionRequest req,
                                              Context ctx,
                                              boolean selfReg,
                                              Row sco,
                                              String folder,
                                              Row mapping)
                throws Exception
        {
            String type = sco.getString(Sco.TYPE);
            Id scoId = null;
            if (logger.isDebugEnabled())
            {
                logger.debug("findTranscript(), req=" + TextUtil.mapToString(req.getMap()));
            }
            // A link or event sco that has a source reads its transcript from the source sco,
            // except when the folder is "event/" or "custom/"; every other case, including a link
            // without a source, uses the sco's own id.
            if ((Sco.TYPE_LINK.equals(type) || Sco.TYPE_EVENT.equals(type))
                && !sco.isNull(Sco.SOURCE_ID) && !("event/".equals(folder)) && !("custom/".equals(folder)))
            {
                scoId = sco.getId(Sco.SOURCE_ID);
            }
            else
            {
                scoId = sco.getId(Sco.ID);
            }

            // Get the transcript, which identifies the user's "bookmarks", etc.
            // See if we're supposed to use the current transcript table
            Boolean useCurrentTranscript = false;
            // Seminars keep their transcripts in the current-transcript table, so every lookup
            // below is made in that table.
            if (ScoManager.isSeminarWithCurrentTranscriptTable(ctx, scoId))
            {
                useCurrentTranscript = true;
            }
            Row tr = null;
            try
            {
                // Meetings without a folder search without an asset; other scos use the default
                // folder's asset type, or the type of the requested folder, which is null for an
                // unknown folder and then also searches without an asset.
                String assetType = null;
                if (folder == null || folder.length() == 0)
                {
                    if (Sco.TYPE_MEETING.equals(type))
                    {
                        assetType = null;
                    }
                    else
                    {
                        assetType = getDefaultAssetType();
                    }
                }
                else
                {
                    assetType = getAssetTypeFromFolder(folder.toString());
                }

                if (assetType != null)
                {
                    // Looks up the sco's asset of that type first and searches by its id, so a
                    // transcript recorded against another asset is not found here.
                    Row asset = ScoDAL.getAsset(ctx, scoId, assetType);
                    tr = ScoDAL.getTranscriptBySco(ctx, scoId, asset.getId(Asset.ID), useCurrentTranscript);
                }
                else
                {
                    tr = ScoDAL.getTranscriptBySco(ctx, scoId, null, useCurrentTranscript);
                }
            }
            catch (StatusException.NoData ex)
            {
                // On NoData a meeting retries with its active asset and a curriculum retries
                // without an asset; any other type counts as not found.
                if (Sco.TYPE_MEETING.equals(type))
                {
                    try
                    {
                        Row asset = ScoDAL.getMeetingActiveAsset(ctx, scoId);
                        tr = ScoDAL.getTranscriptBySco(ctx, scoId, asset.getId(Asset.ID), useCurrentTranscript);
                    }
                    catch (StatusException.NoData ne)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("findTranscript(), not found for meeting, sco-id:"
                                + scoId.getDatabaseId());
                        }
                        return false;
                    }
                }
                else if (Sco.TYPE_CURRICULUM.equals(type)) {
                    try
                    {
                    // see if a transcript exists for this curriculum
                    tr = ScoDAL.getTranscriptBySco(ctx, scoId, null, useCurrentTranscript);
                    }
                    catch (StatusException.NoData ne)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("findTranscript(), not found for curriculum, sco-id:"
                                + scoId.getDatabaseId());
                        }
                        return false;
                    }
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("findTranscript(), not found, sco-id:"
                            + scoId.getDatabaseId());
                    }
                    return false;
                }
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("findTranscript(), found, id=" + tr.getId(Transcript.ID).getDatabaseId() + ", status=" + tr.getString(Transcript.STATUS));
            }

            // A self-registration resets the found transcript to not-attempted; it then counts as
            // found at the end whatever its old status.
            if (selfReg)
            {
                ctx.update(useCurrentTranscript ?
                    new CurrentTranscript(tr.getId(Transcript.ID)).set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED) :
                    new Transcript(tr.getId(Transcript.ID)).set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED));
            }
            else if (folder.length() == 0 && !Transcript.STATUS_NOT_ATTEMPTED.equals(tr.getString(Transcript.STATUS)))
            {
                // Only default-folder requests for an already started transcript reach this gate;
                // folder requests and not-attempted transcripts skip it.
                Row sourceSco;
                // An event is judged by its source sco, which needs one fetch; other types are
                // judged by the sco itself.
                if (Sco.TYPE_EVENT.equals(type))
                {
                    sourceSco = ctx.fetch(Sco.class, sco.getLong(Sco.SOURCE_ID));
                }
                else
                {
                    sourceSco = sco;
                }
                // for cases of recorded meetings from converter service and event scos which point to rmd
                if (Sco.ICON_ARCHIVE.equals(sourceSco.getString(Sco.ICON)) &&
                    (Sco.TYPE_CONTENT.equals(sourceSco.getString(Sco.TYPE)) ||
                     Sco.TYPE_LINK.equals(sourceSco.getString(Sco.TYPE))) &&
                    req.contains("launcher") && req.contains("pbMode"))
                {
                    try
                    {
                        // Viewers with VIEW on the sco may resume a recording transcript; others
                        // are handled by the grace rule below.
                        ctx.checkPermissions(Context.Perm.VIEW, scoId);
                    }
                    catch (Exception ex)
                    {
                        Date nowDate = new Date();
                        // The grace period is 10000 ms after creation, e.g. a transcript created
                        // at 12:00:00 may be resumed until 12:00:10.
                        Date graceDate = new Date(tr.getDate(Transcript.DATE_CREATED).getTime() + 10000);
                        // check for day passes too: a transcript without principal must be completed
                        logger.info(" now is : " + nowDate + ", grace date is " + graceDate);
                        // Resuming without VIEW needs both: still inside the grace period, and
                        // either a principal on the transcript or a completed status.
                        if (nowDate.after(graceDate) || (tr.getString(Transcript.PRINCIPAL_ID) == null && !Transcript.STATUS_COMPLETED.equals(tr.getString(Transcript.STATUS))))
                        {
                            return false;
                        }
                    }
                }
                // for cases of normal recording events
                else
                {
                    // Other content may be resumed only for links, scos whose source is a course,
                    // or curricula, and then only when the transcript is anonymous and incomplete;
                    // any other case returns false, so a new transcript is made.
                    Row parentSco = null;
                    // A source that cannot be fetched leaves parentSco null, which only the course
                    // test below depends on.
                    if (sco.contains(Sco.SOURCE_ID) && !sco.isNull(Sco.SOURCE_ID))
                    {
                        try
                        {
                            parentSco = ctx.fetch(Sco.class, sco.getLong(Sco.SOURCE_ID));
                        }
                        catch (StatusException.NoData nde) {}
                    }
                    // If single sco is part of a course or in a shared curriculum
                    if (Sco.TYPE_LINK.equals(type) ||
                        (parentSco != null && Sco.ICON_COURSE.equals(parentSco.getString(Sco.ICON))) ||
                        Sco.TYPE_CURRICULUM.equals(type))
                    {
                        // if principal id is set or status is not incomplete, then return false

                        if (tr.getString(Transcript.PRINCIPAL_ID) == null &&
                            Transcript.STATUS_INCOMPLETE.equals(tr.getString(Transcript.STATUS)))
                        {
                            ;   // proceed
                        }
                        else
                        {  return false; }
                    }
                    else
                    {
                        return false;
                    }
                }
            }

            // Written before the asset lookup, so these fields stay in mapping even when a later
            // step returns false.
            mapping.set(Transcript.ID, tr.getId(Transcript.ID));
            mapping.set(Transcript.TICKET, tr.getString(Transcript.TICKET));
            mapping.set(Sco.ID, scoId);

            // The physical path comes from the asset of the requested folder; if that lookup fails
            // the transcript's own asset is used instead.
            if (!tr.isNull(Transcript.ASSET_ID))
            {
                try
                {
                    Row folderAsset = null;
                    // Implementation for get asset for new html5 content clients
                    String icon = sco.getString(Sco.ICON);
                    // PDF HTML clients and their recordings read a special asset of the source
                    // sco; both need the matching request flag to be true.
                    if (icon.equalsIgnoreCase(Sco.ICON_PDF2SWF) && req.contains("pdfhtmlclient") && req.getBoolean("pdfhtmlclient"))
                    {
                        // Implementation for get asset for pdf html content clients
                        folderAsset = ScoDAL.getAssetForPDFHtmlRequest(ctx, sco.getId(Sco.SOURCE_ID),
                            getAssetTypeFromFolder(folder.toString()));
                    }
                    else if (icon.equalsIgnoreCase(Sco.ICON_PDF2SWF) && req.contains("pdfhtmlclientrecording") && req.getBoolean("pdfhtmlclientrecording"))
                    {
                        // Implementation for get asset for pdf html client recordings
                        folderAsset = ScoDAL.getAssetForPDFHtmlRequestRecording(ctx, sco.getId(Sco.SOURCE_ID),
                            getAssetTypeFromFolder(folder.toString()));
                    }
                    else
                    {
                        folderAsset =
                            ScoDAL.getAsset(ctx, scoId, getAssetTypeFromFolder(folder.toString()));
                    }
                    mapping.set("physical-path", folderAsset.getString(Asset.PHYSICAL_PATH));
                    mapping.set(Asset.ID, folderAsset.getId(Asset.ID));

                    if (logger.isDebugEnabled())
                    {
                        logger.debug("findTranscript(), mapping=" + TextUtil.mapToString(mapping.getResultMap()));
                    }
                    // Returns true as soon as the folder asset is found, without the not-attempted
                    // test made at the end.
                    return true;
                }
                catch (Exception ex)
                {
                    // getAsset didn't work, so try getScoAsset with the assetId we have.

                    try
                    {
                        // Fallback: the asset the transcript was recorded against, if it still
                        // belongs to the sco; NoData gives false, other exceptions propagate.
                        Row assetInfo = ScoDAL.getScoAsset(ctx, scoId, tr.getId(Transcript.ASSET_ID));
                        mapping.set("physical-path", assetInfo.getString(Asset.PHYSICAL_PATH));
                        mapping.set(Asset.ID, tr.getId(Transcript.ASSET_ID));
                    }
                    catch (StatusException.NoData erx)
                    {
                        return false;
                    }
                }
            }
            else
            {
                // A transcript without an asset, such as one for a meeting found without asset,
                // maps to an empty physical path.
                mapping.set("physical-path", "");
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("findTranscript(), mapping=" + TextUtil.mapToString(mapping.getResultMap()));
            }

            // A not-attempted transcript returns false unless selfReg, leaving its fields in
            // mapping so map-content reuses it by transcript-id instead of creating a new one.
            return selfReg || !Transcript.STATUS_NOT_ATTEMPTED.equals(tr.getString(Transcript.STATUS));
        }

        /**
         * Reserves a training license for the user, unless the sco is a curriculum or a virtual classroom,
         * the session is anonymous or the transcript ticket starts with "*".
         *
         * @param ctx context
         * @param sco sco is the shared content record in content map
         * @param transcript transcript record mapping the sco-id and the user principal(or anonymous)
         * @return long returns the transcripts slot id if computed, else -1
         */
        private static long updateTrainingUserQuota(
                                                    Context ctx,
                                                    Row sco,
                                                    Row transcript) throws Exception
        {
            // We want to verify the named-pool is valid for use in case of curriculum/shared course in training
            Row namedVCQuota = QuotaManager.checkAndGetNamedVCLicense(ctx, sco.getId(Sco.ID), sco.getId(Sco.ACCOUNT_ID));

            // The named VC license is checked before this branch, so a failed check stops both the
            // reservation and the concurrent learner check. A ticket starting with "*" is one
            // brought by a virtual classroom course in aicc_sid.
            if ((!Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE))
                && !ctx.isAnonymous()
                && !transcript.getString(Transcript.TICKET).startsWith("*")
                && !sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM))
            )
            {
                // The returned id is stored by map-content as reserved-license-id unless it is -1.
                return QuotaManager.reserveTrainingLicense(ctx, sco.getId(Sco.ACCOUNT_ID), transcript, namedVCQuota);
            }
            else
            {
                // check if there are pooled concurrent learner slots available
                if (sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM))
                    QuotaManager.checkTrainingConcurrentLearnerQuota(ctx, namedVCQuota);

                // Every path through the else branch returns -1, including the one that only
                // checks concurrent learner quota.
                DataManager.logger.info("Training license reservation skipped: session is either anonymous or sco is curriculum or content invoked is recognized to be shared course within virtual classroom.");
                return -1;
            }
        }
        /*
         * Patches the swf file associated with asset row to replace the Producer component with updated Self paced compponent for
         * Virtual classroom -training content
         */

        private static void patchPresenterContentInTraining(
                                                            Context ctx, Row sco) throws Exception
        {

            // check whether this sco is part of VC-Training


            // if part of training
            // process swf's by replacing them with updated components.

            boolean isTraining = ScoDAL.isTraining(ctx, sco);

            // Outside training nothing is changed.
            if (isTraining)
            {
                // processSWF starts from the sco's own icon; isPPT is decided only by the source
                // found by the course walk below.
                boolean isPPT = false;
                boolean processSWF = false;
                SwfFileParser.SWFFileInfo swfFileInfo = null;
                if (sco.contains(Sco.ICON))
                {
                    String tmpScoIcon = sco.getString(Sco.ICON);
                    processSWF = (tmpScoIcon.equals(Sco.ICON_PRODUCER) || (tmpScoIcon.equals(Sco.ICON_PRODUCER_HYBRID)) || (tmpScoIcon.equals(Sco.ICON_PRESENTATION_HYBRID)));

                }

                // The walk stops at a sco that is not a course or whose source id equals its own
                // id; each step costs one fetch.
                Row tmpScoInfo = sco;

                // follow course links back to the source sco
                while (tmpScoInfo.contains(Sco.ICON)
                    && tmpScoInfo.getString(Sco.ICON).equals(Sco.ICON_COURSE)
                    && !tmpScoInfo.getString(Sco.ID).equals(tmpScoInfo.getString(Sco.SOURCE_ID)))
                    tmpScoInfo = ctx.fetch(new Sco(tmpScoInfo.getId(Sco.SOURCE_ID)));

                if (tmpScoInfo.contains(Sco.ICON))
                {
                    // The resolved source's icon can also turn on SWF processing, even when the
                    // sco's own icon is a course.
                    isPPT = (tmpScoInfo.getString(Sco.ICON).equals(Sco.ICON_PRODUCER) || (tmpScoInfo.getString(Sco.ICON).equals(Sco.ICON_PRODUCER_HYBRID)) || (tmpScoInfo.getString(Sco.ICON).equals(Sco.ICON_PRESENTATION_HYBRID)));
                    processSWF = processSWF || isPPT;

                }

                // if the icon is a presentation icon then process the asset associated with it
                if (processSWF)
                {
                    // The SWF is processed for a presentation icon on the sco or its source, but
                    // the viewer is patched only when the source is a presentation whose SWF is
                    // AS3; errors are logged and never thrown.
                    try
                    {
                        swfFileInfo = MeetingShell.processSwfFile(ctx, tmpScoInfo);
                        if (swfFileInfo != null)
                        {
                            if (isPPT && swfFileInfo.isAs3())
                            {
                                // getScoAssets keys the sco's assets by type, so this is its
                                // output asset.
                                Map assetMap = getScoAssets(ctx, tmpScoInfo.getId(Sco.ID));
                                Row assetRow = (Row)assetMap.get(ScoAsset.TYPE_OUTPUT);
                                MeetingShell.patchContentViewer(ctx, assetRow);
                            }
                        }
                        else
                            logger.warn("Found null swfFileInfo for sco:" + tmpScoInfo.getId(Sco.ID));
                    }
                    catch (Exception e)
                    {
                        logger.error("Content Map: Error occurred while patching components and viewer swf ");
                        logger.error("", e);
                    }

                }
            }

        }

	} // MapContent

	/**
	 * Keys are folder names with a trailing slash as they appear in request paths; values are
	 * asset types. Several names share one type, e.g. flash/, info/, download/ and default/ all
	 * read the output asset.
	 */
	private static final Map<String, String> MAPPABLE_FOLDERS;

	// registers the action handlers and fills the folder mapping
	static {
		// Each handler is created once here for registration; the folder map is filled in the same
		// block after these constructors, so none of them can read it while being built.
		new MapContent();
		new GetLatestAssetSco();
		new AssetUpdate();
		new AssetInfo();
		new AssetEntryUpdate();
		new ScoAssets();
		new ScoBuild();
		new ScoUpload();
		new scoArchiveEdit();
		new MapUpload();
		new MeetingPasscodeValidate();
		new LogDisclaimerConsent();
		new MapInfo();

		MAPPABLE_FOLDERS = new HashMap<String, String>();
		MAPPABLE_FOLDERS.put(ScoAsset.TYPE_INPUT + "/", ScoAsset.TYPE_INPUT);
		MAPPABLE_FOLDERS.put(ScoAsset.TYPE_OUTPUT + "/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put(ScoAsset.TYPE_SOURCE + "/", ScoAsset.TYPE_SOURCE);
		MAPPABLE_FOLDERS.put(ScoAsset.TYPE_ANNOTATION + "/", ScoAsset.TYPE_ANNOTATION);
		// The event folder and its four page folders all read the source asset.
		MAPPABLE_FOLDERS.put(EVENT_FOLDER_NAME + "/", ScoAsset.TYPE_SOURCE);
		MAPPABLE_FOLDERS.put(EVENT_INFO + "/", ScoAsset.TYPE_SOURCE);
		MAPPABLE_FOLDERS.put(EVENT_REGISTRATION + "/", ScoAsset.TYPE_SOURCE);
		MAPPABLE_FOLDERS.put(EVENT_SPEAKER + "/", ScoAsset.TYPE_SOURCE);
		MAPPABLE_FOLDERS.put(EVENT_LOGIN + "/", ScoAsset.TYPE_SOURCE);
		// custom/ reads the output asset, which checkPermissions and customScoFallback also rely
		// on.
		MAPPABLE_FOLDERS.put(CUSTOM_FOLDER_NAME + "/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put("flash/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put("info/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put("download/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put("src/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put("default/", ScoAsset.TYPE_OUTPUT);
		
		// The identity ticket handlers are registered after the folder map is filled.
		new GetIdentityTicket();
		new ProvideIdentityTicket();
	}

	/**
	 * Same value as getDefaultFolder, which returns the literal.
	 */
	private static final String DEFAULT_FOLDER = "default/";

	/**
	 * All 64 bits set is -1 as a long, the value newAsset treats as "no version in the path".
	 */
	public static final long NO_VERSIONING = 0xFFFFFFFFFFFFFFFFL;
	/**
	 * 0 makes newAsset use the next version, the highest existing one plus one.
	 */
	public static final long NEXT_VERSION = 0;

	/**
	 * Registered under sco-build; its execute does nothing.
	 */
	private static class ScoBuild extends ActionHandler {
		@Override
		public String getName() {
			return "sco-build";
		}

		@Override
		public int getUpdate() {
			return 2;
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
		}
	}

	private static class GetIdentityTicket extends ActionHandler{

		@Override
		public String getName() {
			return "get-identity-ticket";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 4L;
		}
		
		@Override
		public String getModuleId() {
			return "SCO";
		}
		
		/**
		 * Returns an identity-token row that is empty unless one-time tokens are enabled.
		 */
		public void execute( Context ctx, ActionRequest req, ActionResponse resp ) throws Exception {
			Row r = Row.emptyRow();
			if (ConfigProperty.useOneTimeTokensForRTMPConnection==true) {
				String ticket = req.getString(Transcript.TICKET);
				Row transcript = ScoDAL.getTranscriptByTicket(ctx, ticket);
				// The transcript id is put on the same request before the nested dispatch, because
				// provide-identity-ticket reads it from there.
				req.set(Transcript.ID, transcript.getId(Transcript.ID));
				ctx.dispatch("provide-identity-ticket", req, resp);
				// The token is read back from the shared response after the nested dispatch, so
				// that action must have put it in its identity-ticket row under IdentityTicket.TOKEN.
				String token = (String)((Map)resp.getResultMap().get("identity-ticket")).get(IdentityTicket.TOKEN);
				// Only the token is copied into the identity-token row; the nested action's own
				// identity-ticket row also stays in the response.
				r.set("token", token);
			}
			resp.add("identity-token", r);
		}

	}

    private static class GetLatestAssetSco extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "get-latest-asset-sco";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // Both ids come from the request and both scos are fetched before any test.
            Id requestScoId = req.getId(Sco.ID);
            Id meetingScoId = req.getId("meeting-sco-id");

            Row scoInfo = ctx.fetch(new Sco(requestScoId));
            Row meetingScoInfo = ctx.fetch(new Sco(meetingScoId));

            Id sourceScoId = scoInfo.getId(Sco.SOURCE_ID);
            long version = scoInfo.getLong(Sco.VERSION);

            // A sco with a source is refused; the error names folder-id or source-id depending on
            // whether a meeting id was given.
            if (sourceScoId != null)
            {
                logger.warn("Source-Sco-Id is non-null for sco:" + requestScoId.getDatabaseId());
                String field = meetingScoId == null ? Sco.FOLDER_ID : Sco.SOURCE_ID;
                throw new StatusException.Invalid.NotAllowed(field, 0);
            }

            // The second sco must be a meeting; the version of the requested sco then goes to
            // ScoDAL to pick the latest asset sco.
            if (!meetingScoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING))
            {
                logger.warn("Folder-Id not of type meeting for sco:" + requestScoId.getDatabaseId());
                throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
            }

            Id latestScoId = ScoDAL.getLatestAssetScoId(ctx, requestScoId, meetingScoId, version);

            Row row = Row.emptyRow();

            row.set("latest-sco", latestScoId);

            resp.add(GetLatestAssetSco.this.getName(), row);
        }
    }

    private static class AssetUpdate extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "asset-update";
        }

        @Override
        public int getUpdate()
        {
            return 0;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // Two modes: with a sco id or type, only the byte and file counts of that sco's asset
            // are updated; otherwise the request is an asset row, inserted when it has no asset id
            // and updated when it has one.
            if (req.contains(ScoAsset.SCO_ID) || req.contains(ScoAsset.TYPE))
            {
                ScoDAL.updateScoAsset(ctx, req.getId(ScoAsset.SCO_ID),
                    req.getString(ScoAsset.TYPE), req.getLong(Asset.BYTE_COUNT),
                    req.getLong(Asset.FILE_COUNT));
            } else {
                // Decided before the update, since the update may give the row an id.
                boolean create = !req.contains(Asset.ID);

                if (req.contains(Asset.PHYSICAL_PATH))
                {
                    String assetPath = req.getString(Asset.PHYSICAL_PATH);
                    // ESAPI rejects a path that fails its FileNameNoTraversal rule or is longer
                    // than 255 characters; the final false means a null input is not accepted.
                    if (!ESAPI.validator().isValidInput("URLContext", assetPath, "FileNameNoTraversal", 255, false))
                    {
                        logger.warn("asset-update called with invalid path=" + assetPath);
                        throw new StatusException.Invalid.IllegalValue(Asset.PHYSICAL_PATH, 0);
                    }
                }
                Asset asset = new Asset(req);
                ctx.update(asset);
                // Only a newly created asset is returned.
                if (create)
                {
                    resp.add("asset", asset);
                }
            }
        }
    }

    private static class AssetInfo extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "asset-info";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Asset asset;
            // A present, non-blank asset id wins; otherwise the asset is found by sco id and type,
            // which throws NoData when it does not exist.
            if (req.contains(Asset.ID) && req.getString(Asset.ID) != null && req.getString(Asset.ID).trim().length() > 0)
            {
                asset = new Asset(req);
                ctx.fetch(asset);
            } else {
                asset = getAsset(ctx, req.getId(ScoAsset.SCO_ID), req.getString(ScoAsset.TYPE));
            }

            resp.add("asset", asset);

            // asset-hosts adds the hosts ClusterDAL lists for the asset.
            if (req.contains("asset-hosts") && req.getBoolean("asset-hosts"))
            {
                Rows hosts = ClusterDAL.getAvailableAssetHosts(ctx, asset.getId(Asset.ID));
                resp.add("asset-hosts", "host", hosts);
            }
        }
    }

    private static class AssetEntryUpdate extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "asset-entry-update";
        }

        @Override
        public int getUpdate()
        {
            return 0;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // Each of the three filename fields, when present and not null, is checked like
            // asset-update's path before the single update.
            AssetEntry aEntry = new AssetEntry(req);
            if (req.contains(AssetEntry.FILENAME) && req.getString(AssetEntry.FILENAME) != null)
            {
                String filename = req.getString(AssetEntry.FILENAME);
                if (!ESAPI.validator().isValidInput("URLContext", filename, "FileNameNoTraversal", 255, false))
                {
                    logger.warn("asset-entry-update called with invalid filename=" + filename);
                    throw new StatusException.Invalid.IllegalValue(AssetEntry.FILENAME, 0);
                }
            }
            if (req.contains(AssetEntry.FILENAME_HTML5) && req.getString(AssetEntry.FILENAME_HTML5) != null)
            {
                String filename = req.getString(AssetEntry.FILENAME_HTML5);
                if (!ESAPI.validator().isValidInput("URLContext", filename, "FileNameNoTraversal", 255, false))
                {
                    logger.warn("asset-entry-update called with invalid html5 filename=" + filename);
                    throw new StatusException.Invalid.IllegalValue(AssetEntry.FILENAME_HTML5, 0);
                }
            }
            if (req.contains(AssetEntry.FILENAME_SWF) && req.getString(AssetEntry.FILENAME_SWF) != null)
            {
                String filename = req.getString(AssetEntry.FILENAME_SWF);
                if (!ESAPI.validator().isValidInput("URLContext", filename, "FileNameNoTraversal", 255, false))
                {
                    logger.warn("asset-entry-update called with invalid swf filename=" + filename);
                    throw new StatusException.Invalid.IllegalValue(AssetEntry.FILENAME_SWF, 0);
                }
            }
            ctx.update(aEntry);
        }
    }

    private static class ScoAssets extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "sco-assets";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            // VIEW on the sco is required before any asset data is read.
            ctx.checkPermissions(Context.Perm.VIEW, sco);
            Rows assets = null;
            // all-versions returns every version; otherwise max-version selects what
            // ScoDAL.getScoAssets returns.
            if (req.contains("all-versions") && req.getBoolean("all-versions"))
            {
                assets = ScoDAL.getScoAssetsAllVersions(ctx, sco);
            } else {
                assets = ScoDAL.getScoAssets(ctx, sco, (req.contains("max-version") && req.getBoolean("max-version")));
            }
            resp.add("sco-assets", "sco-asset", assets);

            if (req.contains("asset-entries") && req.getBoolean("asset-entries"))
            {
                // Collect the entries of all assets, keyed by file name.
                HashMap entries = new HashMap();
                // Entries of later assets replace earlier ones with the same file name, so the
                // result has one entry per name in the HashMap's order.
                Iterator i = assets.iterator();
                while (i.hasNext())
                {
                    Row asset = (Row)i.next();
                    Rows aEntries = ctx.fetchRows(new AssetEntry(asset.getId("asset-id")));
                    Iterator i2 = aEntries.iterator();
                    while (i2.hasNext())
                    {
                        Row aEntry = (Row)i2.next();
                        entries.put(aEntry.getString("filename"), aEntry);
                    }
                }

                resp.add("asset-entries", "asset-entry", Rows.getRows(new LinkedList(entries.values())));
            }

            // Source assets are added only when the sco has a source, with the same version
            // options.
            if (req.contains("source-sco-assets") && req.getBoolean("source-sco-assets"))
            {
                Row scoInfo = ctx.fetch(sco);
                if (!scoInfo.isNull(Sco.SOURCE_ID))
                {
                    Rows sourceAssets = null;
                    if (req.contains("all-versions") && req.getBoolean("all-versions"))
                    {
                        sourceAssets = ScoDAL.getScoAssetsAllVersions(ctx, scoInfo.getId(Sco.SOURCE_ID));
                    } else {
                        sourceAssets = ScoDAL.getScoAssets(ctx, scoInfo.getId(Sco.SOURCE_ID), (req.contains("max-version") && req.getBoolean("max-version")));
                    }
                    resp.add("source-sco-assets", "sco-asset", sourceAssets);
                }
            }
        }
    }

    /**
     * Both paths are made canonical, resolving ".." and symbolic links, before the test; e.g. base
     * "7/42-3/in/" with "../../x" ends outside and returns false.
     */
    private static boolean isInsideFolder(String basePath, String relativePath) throws IOException {
        File baseDir = new File(ConfigProperty.contentPath + basePath).getCanonicalFile();
        File target = new File(ConfigProperty.contentPath + basePath + relativePath).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling folder such as "in2" does not
        // count as inside "in".
        return target.toPath().startsWith(baseDir.toPath());
    }

    private static class ScoUpload extends ActionHandler {
        public String getName() { return "sco-upload"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }

        /*
         * creates an input asset for the sco and returns the server paths
         * of the uploaded files
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The extension must occur in the allowed list plus ", *.zip" at an index above 0;
            // e.g. "a.PDF" with sco-ext "*.pdf" gives ".pdf" at index 1. A name without a dot, or
            // with only a leading one, fails.
            if (req.contains("sco-ext") && req.getString("sco-ext") != null) {
                boolean isValidExt = false;
                int extStart = req.getString("file").lastIndexOf('.');
                if (extStart > 0) {
                    String ext = req.getString("file").substring(extStart).toLowerCase();
                    String valids = req.getString("sco-ext").toLowerCase() + ", *.zip";
                    isValidExt = (valids.indexOf(ext) > 0);
                }
                if (!isValidExt) { throw new StatusException.Invalid.Format("file", 0); }
            }
            Sco sco = new Sco(req);
            // A limited admin without MODIFY may still upload when acl-id is their own account and
            // they hold CUSTOMIZATION on it; otherwise the MODIFY failure is rethrown.
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, sco);
            } catch (Exception e) {
                // maybe the user is limited admin, see if they have the ability to upload into their own account
                if (req.contains("acl-id") && req.getLong("acl-id")==ctx.getAccount().getDatabaseId() && ctx.isLimitedAdmin()){
                    ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
                } else {
                    throw e;
                }
            }

            QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ID), null, 0, 1L);

            // no-version-in-path gives -1, so newAsset builds "<account>/<sco>-V/" with no type
            // folder; otherwise 0 picks the next version, e.g. "<account>/<sco>-4/<type>/".
            long version = (req.contains("no-version-in-path") && req.getBoolean("no-version-in-path"))
                               ? -1L : 0L;
            boolean buildAssets = (!req.contains("build") || req.getBoolean("build"));
            // The input asset is created before the optional test, so an optional upload without a
            // file still gets a new asset.
            Asset asset = createAsset(ctx, sco, ScoAsset.TYPE_INPUT, version);
            if (req.contains("optional") && req.getBoolean("optional") && !req.contains("file")) {
                // an asset is optional, and so is its upload - but build can still be performed 
                if (buildAssets) { ctx.dispatch("build-input", req, resp); }
                return;
            }
            // The new asset is marked ready on this host, the one receiving the files.
            AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
            aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
            aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
            ctx.update(aHost);

            List files = new LinkedList();
            String serverBasePath = asset.getString(Asset.PHYSICAL_PATH);
            String clientBasePath = getClientBasePath(req);
            // One request row is read per counted file, in request order.
            Iterator i = req.getRows().iterator();
            for (int j=0; j < req.getCount("file"); j++) {
                Row file = Row.emptyRow();
                Row row2 = (Row)i.next();
                // The target name comes from target-file, then from the field named by
                // file-name-from-field, then from file.
                String filePath = row2.contains("target-file") ? row2.getString("target-file") : 
                                     row2.contains("file-name-from-field") ? row2.getString("fieldName") : row2.getString("file");
                // Extensions in the configured invalid list are refused, compared in lower case.
                if (ConfigProperty.contentInvalidTypes.contains(FilenameUtils.getExtension(filePath).toLowerCase())) {
                    throw new StatusException.Invalid.InvalidType(filePath);
                }
                // getUploadPath makes the client path relative to the manifest folder or cuts it
                // to the bare file name; the result must stay inside the asset folder.
                String uploadPath = getUploadPath(clientBasePath, filePath);
                if (!isInsideFolder(serverBasePath, uploadPath)) {
                    throw new StatusException.Invalid.Format("file", 0);
                }
                // Returned paths are relative to the content root: the asset's physical path plus
                // the relative upload path.
                file.set("path", serverBasePath + uploadPath);
                files.add(file);
            }
            resp.add("files", "file", Rows.getRows(files));
            if (buildAssets) { ctx.dispatch("build-input", req, resp); }
        }
    }

    private static class scoArchiveEdit extends ActionHandler {
        public String getName() { return "sco-archive-edit"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, sco);
            } catch (Exception e) {
                throw e;
            }
            // A ticket is required in addition to MODIFY.
            if (!req.contains(Transcript.TICKET)) {
                throw new StatusException.NoAccess.Denied();
            }
            try {
                QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ID), null, 0, 1L);

                // Version 0 makes newAsset take the next version number, so the copy goes into a
                // fresh input folder.
                long version = 0L;
                boolean buildAssets = true;
                Asset asset = createAsset(ctx, sco, ScoAsset.TYPE_INPUT, version);
                String dest = asset.getString(Asset.PHYSICAL_PATH);
                // The current output asset's files are copied into the new input asset, which is
                // then built like an upload.
                String source = getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT).getString(Asset.PHYSICAL_PATH);
                File fd = new File(ConfigProperty.contentPath + dest);
                File fs = new File(ConfigProperty.contentPath + source);

                ShellUtil.copyFiles(fs, fd, null);
                AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
                aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
                ctx.update(aHost);
                if (buildAssets) { ctx.dispatch("build-input", req, resp); }
                // edit-info "false" writes "false" to the first field and clears the second; any
                // other value writes "true" and stores edited-duration in the second field when
                // given. Both updates change and reuse the same request.
                if(req.contains("edit-info")){
                    req.set(AclField.ID, sco.getId(Sco.ID));
                    req.set(AclField.FIELD_ID, "171");
                    if("false".equals(req.getString("edit-info"))){
                        req.set(AclField.VALUE, "false");
                    }else{
                        req.set(AclField.VALUE, "true");
                    }
                    ctx.dispatch("acl-field-update",req,resp);
                    req.set(AclField.ID, sco.getId(Sco.ID));
                    req.set(AclField.FIELD_ID, "189");
                    if("false".equals(req.getString("edit-info"))){
                        req.setNull(AclField.VALUE);
                        ctx.dispatch("acl-field-update",req,resp);
                    } else if(req.contains("edited-duration")){
                        req.set(AclField.VALUE, req.getString("edited-duration"));
                        ctx.dispatch("acl-field-update",req,resp);
                    }
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    private static class MapUpload extends ActionHandler {
        public String getName() { return "map-upload"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        /*
         * map passed-in files to an active asset, returning paths
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            // Both AUTHOR and MODIFY are required.
            ctx.checkPermissions(Context.Perm.AUTHOR, sco);
            ctx.checkPermissions(Context.Perm.MODIFY, sco);

            List files = new LinkedList();
            String clientBasePath = getClientBasePath(req);
            // For each requested file the sco's assets are tried in order and the first one
            // holding the file on disk wins; a file found nowhere maps to a null path, and a path
            // outside any tried asset folder fails the whole request.
            Rows assets = ScoDAL.getScoAssets(ctx, sco, false);
            Iterator r = req.getRows().iterator();
            while (r.hasNext()) {
                String uploadFile = ((Row)r.next()).getString("file");
                String file = getUploadPath(clientBasePath, uploadFile);
                String retFile = null;
                for (Iterator i = assets.iterator(); i.hasNext(); ) {
                    Asset asset = new Asset((Row)i.next());
                    if (!isInsideFolder(asset.getString(Asset.PHYSICAL_PATH), file)) {
                        throw new StatusException.Invalid.Format("file", 0);
                    }
                    String filePath = asset.getString(Asset.PHYSICAL_PATH) +file;
                    File f = new File(ConfigProperty.contentPath + filePath);
                    if (f.exists()) {
                        retFile = filePath;
                        break;
                    }
                }
                files.add(Row.emptyRow().set("path", retFile));
            }
            resp.add("files", "file", Rows.getRows(files));
        }
    }

    private static class MeetingPasscodeValidate extends ActionHandler {
        public String getName() { return "meeting-passcode-validate"; }
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        /*
         * verifies the meeting passcode and returns it encrypted, along with
         * the next url stripped of the passcode
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // The sco comes from sco-id when given, otherwise from the path.
            Row sco = req.contains(Sco.ID) ?
                    ctx.fetch(new Sco(req.getId(Sco.ID))) :
                    ScoManager.getScoByURL(ctx, req.getString("path"));

            // Validation runs only when the account has FEATURE_MEETING_PASSCODE_NOTALLOWED
            // disabled; otherwise, or when the sco has no passcode, the action adds nothing.
            Id accountId = sco.getId(Sco.ACCOUNT_ID);

            //Check if feature is disabled
            if(FeatureManager.isDisabled(accountId,
                    AccountFeature.FEATURE_MEETING_PASSCODE_NOTALLOWED))
            {
                //Get the passcode from db
                String validPassCode = ScoDAL.getPasscodeValue(ctx, sco.getId(Sco.ID));

                //Pull passcode initVector
                String initVectorPassCode = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));
                //Decrypt the passcode by using initVector
                if(initVectorPassCode != null && validPassCode != null && validPassCode.startsWith("#V1#")){
                    // Stored passcodes starting with "#V1#" are decrypted with the sco's init
                    // vector; without a vector the stored value is compared as it is.
                    validPassCode = CryptoUtil.decryptAESString(validPassCode, initVectorPassCode);
                }

                if (validPassCode != null) {
                    String reqPassCode = req.getStringValue("meeting-passcode");

                    // Throws on a missing or wrong passcode before anything is added to the
                    // response.
                    validateEncryptedPasscode(ctx, req, String.valueOf(ctx.getSession().getDatabaseId()), validPassCode, reqPassCode);

                    // A plain passcode is returned in the session-bound encrypted form; one
                    // already starting with "$$" was validated above and nothing more is returned.
                    if (!reqPassCode.startsWith("$$")) {
                        // passcode encryption scheme
                        // pc value:  $$::xyz::abc...
                        // xyz = {encrypted sessionId}
                        // abc = {encrypted passcode}

                        //Get initVector
                        String initVector = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));

                        //Encrypt with the initVector, or the default if there is none
                        String encryptedPasscode = "$$::" +
                                CryptoUtil.encryptAESStringByInitVectorOrDefault(String.valueOf(ctx.getSession().getDatabaseId()), initVector) +
                                "::" + CryptoUtil.encryptAESStringByInitVectorOrDefault(reqPassCode, initVector);

                        Row passcodeRow = Row.emptyRow();
                        passcodeRow.set("passcode", encryptedPasscode);
                        resp.add("passcode", passcodeRow);

                        // Return updated next string to allow passcode
                        // to be removed from URL
                        String next = req.getString("next");
                        // Only a next URL that carries a passcode is rewritten.
                        boolean needsHandling = (next != null &&
                                (next.contains("meeting-passcode=") || next.contains("override:meeting-passcode")));

                        if (needsHandling) {
                            // The query after the first '?' loses its passcode parameters, e.g.
                            // "/m/?a=1&meeting-passcode=x" becomes "/m/?a=1".
                            int delimiterIndex = next.indexOf("?");
                            String queryString = next.substring(delimiterIndex + 1);
                            queryString = removeMeetingPassCode(queryString);

                            Row updatedNext = Row.emptyRow();
                            updatedNext.set("updatedNext",
                                    (next.substring(0, delimiterIndex) + "?" + queryString));

                            resp.add("updatedNext", updatedNext);
                        }
                    }
                }
            }
        }//End execute

        /**
         * Rebuilds the query without the passcode parameters; e.g. "a=1&b&meeting-passcode=x&c="
         * gives "a=1", since a part without a value is dropped as well.
         */
        private static String removeMeetingPassCode(final String query) {
            String[] params = query.split("&");
            StringBuilder updatedQuery = new StringBuilder();
            for (String param : params) {
                String name;
                String value;

                // Only the text between the first and second '=' is kept as value, so "a=b=c"
                // becomes "a=b".
                try {
                    name = param.split("=")[0];
                    value = param.split("=")[1];
                } catch (ArrayIndexOutOfBoundsException e) {
                    //
                    // not a name value pair, skip
                    //
                    continue;
                }

                if (!name.equals("meeting-passcode") && !name.equals("override:meeting-passcode")) {
                    updatedQuery.append("&");
                    updatedQuery.append(name);
                    updatedQuery.append("=");
                    updatedQuery.append(value);
                }
            }
            // Drops the leading '&'; an empty result gives an empty query after the '?'.
            return updatedQuery.length() > 0 ? updatedQuery.substring(1) : "";
        }
    }

    private static class LogDisclaimerConsent extends ActionHandler {
        public String getName() { return "log-disclaimer-consent"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        /*
         * Log whether the user accepted or rejected the disclaimer
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
                // A false disclaimer-consent logs a rejection, a true one an acceptance; a guest
                // name, when given, is prefixed as "GUEST=<name>," to the user description.
                if (!req.getBoolean("disclaimer-consent")) {
                    Log.access.log("SCO", "WA_NO_ACCESS_TERMS_REJECTED",
                            (!ctx.isLoggedIn() && req.contains("guestName") ?
                                            "GUEST=" + req.getString("guestName").trim() + "," : "") +
                                            ctx.getUserDesc(),
                                    null, null,
                                    new String[] {
                                    req.contains("disclaimer") ? req.getString("disclaimer") : "" },
                                    null, null);
                } else {
                    Log.access.log("SCO", "IA_MEETING_TERMS_ACCEPTED",
                            (!ctx.isLoggedIn() && req.contains("guestName") ?
                                            "GUEST=" + req.getString("guestName").trim() + "," : "") +
                                            ctx.getUserDesc(),
                                    null, null,
                                    new String[] {
                                    req.contains("disclaimer") ? req.getString("disclaimer") : "" },
                                    null, null);
                }
        }
    }

    private static class MapInfo extends ActionHandler {
        public String getName() { return "map-info"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        /*
         * returns the sco with extra details that depend on its type,
         * after checking the user's access to it
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            logger.info("XXXXXX ====================================== ");
            logger.info("XXXXXX action: map-info");
            logger.info("XXXXXX ====================================== ");

            // Same sco lookup as meeting-passcode-validate: by sco-id, otherwise by path.
            Row sco = req.contains(Sco.ID) ?
                    ctx.fetch(new Sco(req.getId(Sco.ID))) :
                    ScoManager.getScoByURL(ctx, req.getString("path"));
            // Links and events are not returned directly; mapInfoLink and mapInfoEvent add their
            // source sco instead.
            if (!Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE)) && !Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {
                 resp.add("sco", sco);
            }

            // A source that cannot be fetched is skipped without error.
            if (!sco.isNull(Sco.SOURCE_ID)) {
                try {
                    List<Row> list = new ArrayList<>();
                    Row sourceScoInfo = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                    Sco sourceScoWithFields = new Sco(ctx, sourceScoInfo);
                    sourceScoWithFields.contains("");
                    list.add(sourceScoWithFields);
                    Rows rows = Rows.getRows(list);
                    resp.add("source-sco", "source-sco", rows);
                } catch (StatusException.NoData e) {
                    // proceed if no result found
                }
            }

            SwfFileParser.setIsIconCaptivateHybrid((sco.getString(Sco.ICON).equals(Sco.ICON_CAPTIVATE_HYBRID)));
            SwfFileParser.setIsIconMp3Mp4((sco.getString(Sco.ICON).equals(Sco.ICON_MP4) || (sco.getString(Sco.ICON).equals(Sco.ICON_MP3))));
            // Only the presence of a passcode is reported, never its value.
            if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                if (FeatureManager.isDisabled(sco.getId(Sco.ACCOUNT_ID),
                        AccountFeature.FEATURE_MEETING_PASSCODE_NOTALLOWED)) {
                    // Get the passcode from db
                    String passcodeValue = ScoDAL.getPasscodeValue(ctx, sco.getId(Sco.ID));
                    if (passcodeValue != null) {
                        Row isPasscodeProtected = Row.emptyRow();
                        isPasscodeProtected.set("is-passcode-protected", "true");
                        resp.add("isPasscodeProtected", isPasscodeProtected);
                    }
                }
            }

            // For an event with a source, the seminar, training and meeting flags and the id used
            // for HTML client settings come from the source; otherwise from the sco itself.
            boolean scoIsEvent = sco.getString(Sco.ICON).equals(Sco.ICON_EVENT);
            Id acutualScoId = null;
            Id sourceScoId = (sco.getId(Sco.SOURCE_ID));
            boolean scoIsSeminar, scoIsTraining, scoIsMeeting;
            if (!scoIsEvent || sourceScoId == null) {
                scoIsSeminar = ScoManager.isSeminar(ctx, sco.getId(Sco.ID));
                scoIsTraining = sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM) ;
                scoIsMeeting = sco.getString(Sco.ICON).equals(Sco.ICON_MEETING);
                acutualScoId = sco.getId(Sco.ID);
            } else {
                Row sourceSco = ScoDAL.getScoInfo(ctx, sourceScoId);
                scoIsSeminar = ScoManager.isSeminar(ctx, sourceSco.getId(Sco.ID));
                scoIsTraining = sourceSco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM);
                scoIsMeeting = sourceSco.getString(Sco.ICON).equals(Sco.ICON_MEETING);
                acutualScoId = sourceScoId;
            }

            Row extra = Row.emptyRow();

            // map HTML view details before authentication
            Row meetingLaunch = Row.emptyRow();
            // meetingLaunch is added now and filled by mapHTMLViewBeforeLogin here and
            // mapMeetingLaunchInfo at the end.
            resp.add("meetingLaunch", meetingLaunch);

            // Runs before the access checks below.
            mapHTMLViewBeforeLogin(ctx, sco, req, resp, meetingLaunch, scoIsSeminar, scoIsTraining, scoIsMeeting,acutualScoId);

            // A guest check answers allowGuests for meetings and returns before any access check.
            if (req.contains("check-guests-allowed")) {
                if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                    checkGuestsAllowed(ctx, sco, resp);
                }
                return;
            }

            // Check the private archive passcode for recording playback
            if ((Sco.TYPE_CONTENT.equalsIgnoreCase(sco.getString(Sco.TYPE)) ||
                Sco.TYPE_LINK.equalsIgnoreCase(sco.getString(Sco.TYPE))) &&
                Sco.ICON_ARCHIVE.equalsIgnoreCase(sco.getString(Sco.ICON))) {
                // A recording, or a link to one, must pass its passcode before its type-specific
                // data is built.
                checkRecordingPasscode(ctx, req, resp, sco);
            }

            //get the Archive connect-version in mapInfo call
            if (Sco.ICON_ARCHIVE.equals(sco.getString(Sco.ICON))) {
                // For an archive link the version is read from its source.
                Id versionScoId;
                if (Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE))) {
                    versionScoId = sco.getId(Sco.SOURCE_ID);
                } else {
                    versionScoId = sco.getId(Sco.ID);
                }
                String scoConnectVersion = ScoDAL.getScoConnectVersion(ctx, versionScoId);
                if (scoConnectVersion != null && !"".equals(scoConnectVersion)) {
                    Row connectVersion = Row.emptyRow();
                    connectVersion.set("connect-version", scoConnectVersion);
                    resp.add("connectVersion", connectVersion);
                }
            }

            // An access key replaces every type-specific branch; folders and curricula need only
            // VIEW; events, links, content and meetings go through their helpers, which check
            // access and build launch data; a tree only reports whether it is a training catalog.
            if (req.contains(AccessKey.ACCESS_KEY)) {
                AccessKeyManager.checkAccessKey(ctx, sco.getId(Sco.ID), req.getString(AccessKey.ACCESS_KEY));
            } else if (Sco.TYPE_FOLDER.equals(sco.getString(Sco.TYPE))) {
                ctx.checkPermissions(Context.Perm.VIEW, sco.getId(Sco.ID));
            } else if (Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE))) {
                ctx.checkPermissions(Context.Perm.VIEW, sco.getId(Sco.ID));
            } else if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {
                mapInfoEvent(ctx, sco, extra, req, resp);
            } else if (Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE))) {
                mapInfoLink(ctx, sco, extra, req, resp);
            } else if (Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE))) {
                mapInfoContent(ctx, sco, extra, req, resp);
                ScoDAL.checkSurvey(ctx, sco, extra);
            } else if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                mapInfoMeeting(ctx, sco, extra, req, resp);
                ScoDAL.checkSurvey(ctx, sco, extra);
            } else if (Sco.TYPE_TREE.equals(sco.getString(Sco.TYPE))) {
                // A tree is a training catalog when a Tree row of that type exists for its id.
                boolean isTrainingCatalog = false;
                try {
                    Tree trainingCatalog = new Tree();
                    trainingCatalog.set(Tree.TYPE, Tree.TYPE_TRAINING_CATALOG);
                    trainingCatalog.set(Tree.ID, sco.getId(Sco.ID));
                    ctx.fetch(trainingCatalog);
                    isTrainingCatalog = true;
                } catch (StatusException.NoData e) {
                    //row does not contains training catalog data
                }
                extra.set("is-training-catalog", isTrainingCatalog);
            }

            // Protocol details
            extra.set("proto", ctx.getProto().substring(0, ctx.getProto().indexOf(':')));

            // extra also carries proto, the request scheme up to its ':', e.g. "https".
            resp.add("extra", extra);

            // Map meeting launch details
            mapMeetingLaunchInfo(ctx, sco, req, resp, extra, meetingLaunch, scoIsSeminar, scoIsTraining, scoIsMeeting, acutualScoId);

            // Link the transcript to the logged-in user
            if (ctx.isLoggedIn()) {
                // After login the anonymous transcript from map-content is claimed by the user; a
                // ticket containing "c-" is treated as a CurrentTranscript ticket.
                if (req.contains(Transcript.TICKET)) {
                    String ticket = req.getString(Transcript.TICKET);
                    Row tr = TrackingManager.getTranscriptByTicket(ctx, ticket);
                    if (ticket.contains("c-")) {
                        ctx.update(new CurrentTranscript().
                                   set(Transcript.ID, tr.getId(Transcript.ID)).
                                   set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                    } else {
                        ctx.update(new Transcript().
                                   set(Transcript.ID, tr.getId(Transcript.ID)).
                                   set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                    }
                }
                // The link transcript follows the same table choice, made from the ticket.
                if (req.contains("link-transcript-id")) {
                    ctx.update((req.getString(Transcript.TICKET).contains("c-") ? new CurrentTranscript() : new Transcript()).
                               set(Transcript.ID, req.getId("link-transcript-id")).
                               set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                }
             }
        }

        /**
         * A classroom counts as locked only when its suspend field is true and it has no asset in
         * any version; a missing field or NoData from the asset lookup means not locked.
         */
        private static boolean isClassroomLocked(Context ctx, Row sco,
                final ActionResponse resp) throws Exception {
            try {

                Row isLocked = ACLDAL.getAclFieldValueById(ctx,
                        sco.getId(Sco.ID), FieldName.AF_SUSPEND_ROOM);
                if (isLocked.getBoolean("value")) {
                    try {

                        Rows assets = ScoDAL.getScoAssetsAllVersions(ctx,sco.getId(Sco.ID));

                        if (assets.next() == null) {
                            return true;
                        }
                    } catch (StatusException.NoData ae) {

                    }
                }
            } catch (StatusException.NoData ne) {

            }
            return false;
        }

        private static boolean checkGuestsAllowed(Context ctx, Row sco,
                final ActionResponse resp) throws Exception {
            // Guests are allowed unless PermissionManager reports the public principal as
            // explicitly denied.
            boolean allowGuests = !PermissionManager.isExplicitlyDenied(ctx,sco.getId(Sco.ID), Principal.ID_PUBLIC,4L);
            // The answer is written as an allowGuests element holding "true" or "false".
            resp.add("allowGuests", new ActionResponse.Response() {
                @Override
                public void parse(DocumentHandler handler, String path)
                        throws Exception {
                    String allowGuestsString = String.valueOf(allowGuests);
                    handler.startElement("allowGuests", ActionResponse.Atts.NONE);
                    handler.characters(allowGuestsString
                            .toCharArray(), 0, allowGuestsString.length());
                    handler.endElement("allowGuests");
                }
            });
            return allowGuests;
        }

        /**
         * An event must have a source; the source sco is added to the response and handled by its
         * own type, meetings get the event's campaign id on their launch URL, and a source of
         * another type gets no type-specific data.
         */
        private static void mapInfoEvent(Context ctx, Row eventSco, Row extra,
                ActionRequest req, ActionResponse resp) throws Exception {
            if (!eventSco.isNull(Sco.SOURCE_ID)) {
                ctx.getUser();
                String eventName =  eventSco.getString (Sco.NAME);
                Row sco = ctx.fetch(new Sco(eventSco
                        .getId(Sco.SOURCE_ID)));
                resp.add("sco", sco);
                
                String campaignId = ScoDAL.getCampaignId(ctx, eventSco.getId(Sco.ID));
                
                if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {

                    mapInfoMeeting(ctx, sco, extra, req, resp, campaignId);
                } else if (Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE))) {
                    mapInfoLink(ctx, sco, extra, req, resp);
                } else if (Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE))) {
                    mapInfoContent(ctx, sco, extra, req, resp);
                }

                // Tracking uses the source's account but the event's name and id.
                appendDorrivanTrackingInfo(ctx, req, resp, sco.getId(Sco.ACCOUNT_ID), eventName, campaignId, eventSco.getId(Sco.ID));
            }else {
                throw new StatusException.NoData();
            }
        }

        private static void mapInfoLink(Context ctx, Row sco, Row extra,
                ActionRequest req, ActionResponse resp) throws Exception {
            // The link's source replaces it for the rest of the call; any source other than a
            // meeting is handled as content.
            if (!sco.isNull(Sco.SOURCE_ID)) {
                Row scoInfo = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                sco = scoInfo;
                resp.add("sco", sco);
                
                if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                    mapInfoMeeting(ctx, sco, extra, req, resp);
                }else {
                	mapInfoContent(ctx, sco, extra, req, resp);
                }
            }else {
                throw new StatusException.NoData();
            }
        }

        /**
         * Builds the content launch: access check, entry file, tracking and connection parameters,
         * then marks the transcript completed when the content records no interactions.
         */
        private static void mapInfoContent(Context ctx, Row sco, Row extra,
                ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(AccessKey.ACCESS_KEY)) {
                // User has access key method of access.
                AccessKeyManager
                        .checkAccessKey(ctx, sco.getId(Sco.ID), req
                                .getString(AccessKey.ACCESS_KEY));
            } else if (req.getString("path").indexOf(".") == -1) {
                // if path specifies a file then skip the permission check
                ctx.checkPermissions(Context.Perm.VIEW, sco
                        .getId(Sco.ID));
            }

            // Start constructing URL
            String path = req.getString("path");
            // A path without a trailing slash is treated as a folder, e.g. "/p123" becomes
            // "/p123/".
            if (!path.endsWith("/")) {
                path += "/";
            }

            // Launch data is built only when a ticket is given; without one the method only checks
            // access.
            if (req.contains(Transcript.TICKET)) {
                StringBuilder url = null;
                Row tr = TrackingManager.getTranscriptByTicket(ctx, req
                        .getString(Transcript.TICKET));
                url = new StringBuilder(path);

                // getFileName picks the entry file and sets fcs-content, size, mime type and base
                // in extra; a leading '/' marks an absolute path that replaces the sco path.
                String file = getFileName(ctx, req, sco, extra);
                if (file.startsWith("/")) {
                    path = file;
                    url = new StringBuilder(file);
                } else {
                    extra.set("base", url.toString()
                            + extra.getString("base"));
                    url.append(file);
                }

                // The final base is path up to its last '/', e.g. "/p123/" stays "/p123/", and for
                // an absolute file it is that file's folder.
                extra.set("base", path.substring(0, path
                        .lastIndexOf('/') + 1));
                extra.set("base-path", url.toString());

                // evilGetAiccUrl returns the tracking query; base-path-aicc is the file URL with
                // it appended after '?' or '&'.
                String aiccURL = evilGetAiccUrl(ctx, req, url.toString(),
                        sco);

                if (url.indexOf("?")==-1){
                    url.append("?");
                }else{
                    url.append("&");
                }
                url.append( aiccURL );

                extra.set("base-path-aicc", url.toString() );
				
				// Adding parameters set on the content
				if(extra.contains("content-parameters") && extra.getString("content-parameters") != null
						&& !extra.getString("content-parameters").isEmpty()) {
					
					// setContentParameters copies each name=value onto extra and returns them for
					// the URL without capi_player.
					String contentParameters = setContentParameters(extra.getString("content-parameters"), extra);
					if(!contentParameters.equals("")) {
						url.append("&" + contentParameters);
					}
				}
                // Content launched here is always marked as not live.
                url.append("&isLive=false");

                Asset asset = new Asset(ScoDAL.getAsset(ctx, sco
                        .getId(Sco.ID), ScoAsset.TYPE_OUTPUT));
                // The output asset supplies the app instance path and account id for the
                // connection parameters.
                boolean requiresFcsInfo = true;

                // A course whose source is a PDF gets no connection parameters.
                if (sco.getString(Sco.ICON).equals(Sco.ICON_COURSE)) {
                    Row sourceScoInfo = ctx.fetch(new Sco(sco
                            .getId(Sco.SOURCE_ID)));

                    // A course whose source is a PDF needs no FCS info
                    if (sourceScoInfo.getString(Sco.ICON).equals(
                            Sco.ICON_PDF)) {
                        requiresFcsInfo = false;
                    }
                }

                if (requiresFcsInfo) {
                    appendFcsInfo(ctx, req, resp, url, sco, extra, asset
                            .getString(Asset.PHYSICAL_PATH), asset
                            .getString(Sco.ACCOUNT_ID));
                }

                // Append tracking info for recordings.
                boolean passcodeRedirect = false;
                // Recordings carry internal tracking data, and a not-attempted one with a passcode
                // in the request is sent to the passcode page.
                if (Sco.ICON_ARCHIVE.equals(sco.getString(Sco.ICON))) {
                    appendInternalTrackingInfo(ctx, req, resp, url, sco);

                    // Append the Recording Passcodes Information
                    if ((!req.contains("launcher") || req
                            .getBoolean("launcher"))
                            && req.contains("recording-passcode")
                            && tr.getString(Transcript.STATUS).equals(
                                    Transcript.STATUS_NOT_ATTEMPTED)) {
                        // Redirect to the passcode page when a passcode is given
                        // and the recording has not been attempted yet.
                        passcodeRedirect = true;
                    }
                }
                // download is appended without URL encoding.
                if (req.contains("download")) {
                    url.append("&download=" + req.getString("download"));
                }

                extra.set("url", url.toString());
                extra.set("is-review", tr.getString(
                        Transcript.STATUS).equals(Transcript.STATUS_REVIEW));
                // Opening non-review content without a pending passcode completes the transcript
                // at once, unless ScoDAL finds interactions recorded for its asset.
                if ( !extra.getBoolean("is-review") && !passcodeRedirect  ) {
                    // Update Transcript status to completed...
                    Row trInfo = TrackingManager.getTranscriptByTicket(ctx,
                            req.getString(Transcript.TICKET));
                    boolean hasAssetInteractions = ScoDAL.hasAssetInteractions(ctx, trInfo.getId(Transcript.ASSET_ID));
                    if (!hasAssetInteractions) {
                        Row newTranscriptInfo = new Transcript(trInfo
                                .getId(Transcript.ID)).set(
                                Transcript.STATUS,
                                Transcript.STATUS_COMPLETED);

                        Date transcriptDateClosed = null;

                        ctx.update(newTranscriptInfo);

                        // Update the link transcript
                        try {

                            // The link transcript, ticket "l-" plus the ticket, is completed too,
                            // and a curriculum holding the link gets a learning path record; a
                            // missing link transcript or curriculum is ignored.
                            Row linkTrInfo = TrackingManager
                                    .getTranscriptByTicket(ctx,"l-" + req.getString(Transcript.TICKET));

                            // Update Status for the link to completed
                            Row newLingTrInfo = new Transcript(linkTrInfo
                                    .getId(Transcript.ID)).set(
                                    Transcript.STATUS,
                                    Transcript.STATUS_COMPLETED);

                            ctx.update(newLingTrInfo);

                            // Learning Path
                            try {
                                Sco link = new Sco();
                                link.set(Sco.ID, linkTrInfo
                                        .getId(Transcript.SCO_ID));
                                Row curriculum = TrainingManager
                                        .fetchCurriculumBySco(ctx, link);

                                // tr1 mirrors the completed transcript with zero bytes up and down
                                // for the learning path record.
                                Transcript tr1 = new Transcript(trInfo
                                        .getId(Transcript.ID));
                                tr1.set(Transcript.BYTES_UP, 0L);
                                tr1.set(Transcript.BYTES_DOWN, 0L);
                                tr1.set(Transcript.SESSION_ID, trInfo
                                        .getString(Transcript.SESSION_ID));
                                tr1.set(Transcript.PRINCIPAL_ID, trInfo
                                        .getString(Transcript.PRINCIPAL_ID));
                                tr1.set(Transcript.SESSION_ID, trInfo
                                        .getString(Transcript.SESSION_ID));
                                tr1.set(Transcript.STATUS,
                                        Transcript.STATUS_COMPLETED);
                                LearningPathManager.setLearningObjectTranscript(
                                        ctx, linkTrInfo, curriculum, tr1);
                            } catch (StatusException.NoData sa3) {

                            }

                        } catch (StatusException.NoData ne) {

                        }

                    }
                }
                // External header authentication data is added after the URL is complete.
                mapExtAuthInfo(ctx, extra);
            }
        }

		private static void mapExtAuthInfo(Context ctx, Row extra) throws Exception {
			ExternalAuthenticationInfo extAuthInfo = ctx.getExtAuthInfo();
			// Only for external authentication whose state is 2 and whose method is the header
			// filter's auth type.
			if(extAuthInfo != null &&  2 == extAuthInfo.getState() && 
			        HeaderAuthenticationFilter.getAuthType().equals(extAuthInfo.getMethod())) {
			    String user = extAuthInfo.getUser();
			    // The user header is URL-encoded as one "name=user" string.
			    extra.set("custom-header",  URLEncoder.encode(HeaderAuthenticationFilter.getHeaderName() + '=' + user));
			    logger.info("SSO custom header enabled with header (" + HeaderAuthenticationFilter.getHeaderName() + '=' + user + ')');
			    
			    Set st = extAuthInfo.getHeaders().keySet();
                Iterator itr = st.iterator();
                StringBuilder keysValues = new StringBuilder();
                int i = 0;
                
                while(itr.hasNext())
                {
                    String headerKey = (String) itr.next();
                    String headerValue = extAuthInfo.getHeaders().get(headerKey);
                    if(  headerKey != null && 
                            headerValue != null && 
                            (headerKey.equalsIgnoreCase("cookie") || headerKey.equalsIgnoreCase(HeaderAuthenticationFilter.getHeaderName()))
                    ) {
                        // Cookie and user headers become numbered parameters in key-set order,
                        // e.g. "custom_header0=cookie=<encoded value>&custom_header1=..."; values
                        // are URL-encoded, names are not.
                        keysValues = keysValues.append("custom_header").append(i).append("=").append(headerKey).append("=").append(URLEncoder.encode(headerValue)).append("&");
                        i++;
                    }
                    
                }
                
                //To add the custom headers to flash link
                if(keysValues.length()!=0) {
                    // The count ends the list, e.g. two headers add "custom_header_count=2".
                    keysValues = keysValues.append("custom_header_count=").append(i);
                    // Header values may hold cookies, so only their count is logged
                    logger.info("All the headers from extAuth added as custom-header, count: " + i);
                    
                    String upSwfParams = null;
                    try {
                        // A missing swf-param shows up as StatusException.Invalid, and the header
                        // parameters then start a new value.
                        upSwfParams = extra.getString("swf-param");
                        if(upSwfParams!=null)
                            upSwfParams = upSwfParams + '&' + keysValues;
                        else
                            upSwfParams = keysValues.toString();
                    } catch (StatusException.Invalid e) {
                        upSwfParams = keysValues.toString(); 
                    }
                    
                    extra.set("swf-param", upSwfParams);
                }
			}
		}

        private static void mapMeetingLaunchInfo(Context ctx, Row sco, ActionRequest req,
		                                         ActionResponse resp, Row extra, Row meetingLaunch,
				                                 boolean scoIsSeminar, boolean scoIsTraining, 
				                                 boolean scoIsMeeting, Id scoID) throws Exception{
			// withoutflash is false when the config disables it; otherwise inAddin is set when the
			// account has the launch-in-addin feature for the room kind, tried as seminar, then
			// training, then meeting.
			if (ConfigProperty.withoutFlashMeetingLaunchDisabled) {
				meetingLaunch.set("withoutflash", false);
			} else {
                // The account id comes from the request when given, otherwise from the context.
                Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
				Rows row = null;
				if (scoIsSeminar) {
					row = AccountDAL.getSpecificFeature(ctx, accountId, AccountFeature.FEATURE_WEBINAR_LAUNCH_IN_ADDIN);
				} else if (scoIsTraining) {
					row = AccountDAL.getSpecificFeature(ctx, accountId, AccountFeature.FEATURE_TRAINING_LAUNCH_IN_ADDIN);
				} else if (scoIsMeeting) {
					row = AccountDAL.getSpecificFeature(ctx, accountId, AccountFeature.FEATURE_MEETING_LAUNCH_IN_ADDIN);
				}
				if (row != null && row.rowCount() == 1) {
					meetingLaunch.set("inAddin", true);
				}
			}

            // Runs the HTML client decision again with the same inputs, after the access checks.
            isHTMLClientEnable(ctx, sco, req, resp, meetingLaunch, scoIsSeminar, scoIsTraining,  scoIsMeeting, scoID);
			
			Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            String showLoginLogo = ACLDAL.getAclFieldValue(ctx,accountId,FieldName.AF_SHOW_LOGIN_LOGO);
            
            // showLoginLogo is added only when swf-param exists; otherwise the Invalid exception
            // is ignored.
            try {
                String swfParam = extra.getString("swf-param");
                swfParam = swfParam +"&showLoginLogo="+showLoginLogo;
                extra.set("swf-param", swfParam);
            }catch (StatusException.Invalid e) 
            {
                
            }
		}
		
		private static void isHTMLClientEnable(Context ctx, Row sco, ActionRequest req,
                ActionResponse resp, Row meetingLaunch, 
                boolean scoIsSeminar, boolean scoIsTraining, 
                boolean scoIsMeeting, Id scoID)throws Exception{
		    
		    
		    // The flag is true for recordings, which are checked even when the global HTML switch
		    // is off.
		    boolean recordingKillSwitch = sco.getString(Sco.ICON).equals(Sco.ICON_ARCHIVE);
		    Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
		    Id scoId = sco.getId(Sco.ID);
		    
		    // For recordings with HTML playback enabled, the account field sets
		    // isHTMLRecordingPlayback (default true), and a recording inside a meeting, seminar or
		    // virtual classroom takes that parent's id and kind for the HTML settings.
		    if (recordingKillSwitch && ConfigProperty.htmlRecordingPlaybackEnabled){
		        
                //for Account level Custom Recording Folder
                boolean accountLevelRecordingPlaybackValue = true;
                try{
    	            if( accountId != null) {
    	                try{
    	                    Row accountLevelRecordingPlaybackFeature = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_RECORDING_PLAYBACK_LAUNCH_ACCOUNT_LEVEL);
    	                    accountLevelRecordingPlaybackValue = accountLevelRecordingPlaybackFeature.getBoolean("value");
    	                }catch(Exception e) {
    	                    logger.info("Entry is not there in ACLField Database.");
    	                }
    
    	                // The recording is looked up by the request's sco-id.
    	                Id recordingScoID = req.getId(Sco.ID);
    	                Row RecordingInfo = ScoDAL.getScoInfo( ctx, recordingScoID );
    	                Id recordingFolderID = RecordingInfo.getId(Sco.FOLDER_ID);
    	                if(recordingFolderID != null){
    	                    Row accountLevelRecordingParentFolderFeature =  ScoDAL.getScoInfo( ctx, recordingFolderID );
                            String accountLevelRecordingParentFolderTypeValue = accountLevelRecordingParentFolderFeature.getString(Sco.ICON);
                            if(! (accountLevelRecordingParentFolderTypeValue.equals(Sco.ICON_MEETING) || accountLevelRecordingParentFolderTypeValue.equals(Sco.ICON_SEMINAR) 
                                            || accountLevelRecordingParentFolderTypeValue.equals(Sco.ICON_VIRTUAL_CLASSROOM)) ){
                                // recordingPlaybackHasAnyParent is "true" only for a parent with a
                                // meeting, seminar or virtual classroom icon.
                                meetingLaunch.set("recordingPlaybackHasAnyParent", "false");
                            }else{
                                meetingLaunch.set("recordingPlaybackHasAnyParent", "true");
                                scoId=recordingFolderID;
                                scoIsSeminar = ScoManager.isSeminar(ctx,  scoId);
                                scoIsTraining =  (accountLevelRecordingParentFolderTypeValue.equals(Sco.ICON_VIRTUAL_CLASSROOM));
                                scoIsMeeting = (accountLevelRecordingParentFolderTypeValue.equals(Sco.ICON_MEETING));
                            }
    	                }
    	            }
                }catch(Exception e) {
                    logger.info("Account Level Recoring Playback Feature is not configured for this accont.");
                }
                // Any failure above is only logged, so the playback flag keeps its default true.
                meetingLaunch.set("isHTMLRecordingPlayback",  String.valueOf(accountLevelRecordingPlaybackValue) );
		    }
		    
			// Outside recordings, a global switch off sets htmlClientDisabled and nothing else.
			if (!recordingKillSwitch && !ConfigProperty.htmlClientLaunchEnabled) {
				meetingLaunch.set("htmlClientDisabled", true);
			} else {

				AclField field = new AclField();
				field.set(AclField.ID, scoId);

				String aclField = null;
				String htmlLaunchFeature = null;
				String enableAllFeature = null;
				// Each room kind has its own not-allowed field and pair of account features; a
				// room of no known kind gets no HTML decision.
				if (scoIsSeminar) {
					aclField = FieldName.AF_WEBINAR_HTML_LAUNCH_NOTALLOWED;
					htmlLaunchFeature = AccountFeature.FEATURE_WEBINAR_HTML_CLIENT_LAUNCH;
					enableAllFeature = AccountFeature.FEATURE_WEBINAR_HTML_CLIENT_LAUNCH_ENABLEALL;
				} else if (scoIsTraining) {
					aclField = FieldName.AF_TRAINING_HTML_LAUNCH_NOTALLOWED;
					htmlLaunchFeature = AccountFeature.FEATURE_TRAINING_HTML_CLIENT_LAUNCH;
					enableAllFeature = AccountFeature.FEATURE_TRAINING_HTML_CLIENT_LAUNCH_ENABLEALL;
				} else if (scoIsMeeting) {
					aclField = FieldName.AF_MEETING_HTML_LAUNCH_NOTALLOWED;
					htmlLaunchFeature = AccountFeature.FEATURE_MEETING_HTML_CLIENT_LAUNCH;
					enableAllFeature = AccountFeature.FEATURE_MEETING_HTML_CLIENT_LAUNCH_ENABLEALL;
				}

				// HTML launch needs the account feature; with the enable-all feature every room of
				// that kind uses HTML, otherwise the room's field must read "true", and a room
				// without that field defaults to HTML.
				if (aclField != null) {
					// Fetch feature for account
					Rows htmlLaunchFeatureRows = AccountDAL.getSpecificFeature(ctx, accountId, htmlLaunchFeature);
					if (htmlLaunchFeatureRows!=null && htmlLaunchFeatureRows.rowCount() == 1) {
						Rows enableAllrow = AccountDAL.getSpecificFeature(ctx,accountId, enableAllFeature);
						if (enableAllrow!=null && enableAllrow.rowCount() == 1) {
							meetingLaunch.set("inHtmlClient", true);
						} else {
							try {
								field.set(AclField.FIELD_ID, aclField);
								Row htmlField = ctx.fetch(field);
								if ("true".equals(htmlField.getString(AclField.VALUE))) {
									meetingLaunch.set("inHtmlClient", true);
								}
							} catch (StatusException.NoData e) {
								meetingLaunch.set("inHtmlClient", true);
							}
						}
					}
				}

			}
		}

        /**
         * Sets the HTML client fields of meetingLaunch before any access check by delegating to
         * isHTMLClientEnable with the resolved room id.
         */
        private static void mapHTMLViewBeforeLogin(Context ctx, Row sco, ActionRequest req, ActionResponse resp, Row meetingLaunch, boolean scoIsSeminar, boolean scoIsTraining, boolean scoIsMeeting, Id sourceScoId) throws Exception{
			
            isHTMLClientEnable(ctx, sco, req, resp, meetingLaunch, scoIsSeminar, scoIsTraining, scoIsMeeting, sourceScoId);
            
        }

        /**
         * Ordinary meetings carry no campaign id.
         */
        private static void mapInfoMeeting(Context ctx, Row sco, Row extra,
                ActionRequest req, ActionResponse resp) throws Exception {
        	mapInfoMeeting(ctx, sco, extra, req, resp, null);
        }

        /**
         * Checks guest, lock, name, disclaimer and passcode rules in that order, then, when a
         * ticket is given, resets or creates the transcript, starts the room session and builds
         * the shell URL and permission level.
         */
        private static void mapInfoMeeting(Context ctx, Row sco, Row extra, ActionRequest req, ActionResponse resp, String campaignId) throws Exception {
            Id accountId = sco.getId(Sco.ACCOUNT_ID);
            // With guests refused, the user must be logged in and must not be a guest-type
            // principal.
            boolean allowGuests = checkGuestsAllowed(ctx, sco, resp);
            if (!allowGuests) {
                if (!ctx.isLoggedIn()) {
                    throw new StatusException.NoAccess.NoLogin();
                }
                if (ctx.getUserType().equals(Principal.TYPE_GUEST)) {
                    throw new StatusException.Invalid.Format("login", 0, "invalid-registered-guest", "");
                }
            }

            // A locked virtual classroom without assets is reported as not started.
            if (sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM) && isClassroomLocked(ctx, sco, resp)) {
                throw new StatusException.NoAccess.ScoNotStarted();
            }
            Row sessionInfo = ctx.fetch(new Session(ctx.getSession()));

            // Accept the lower-case "guestname" as an alias of "guestName"
            if (req.contains("guestname")) {
                req.set("guestName", req.getString("guestname"));
            }

            // A session without a name takes guestName through fixGuestName; a blank name is
            // reported as a Range error with bounds 1 and 60, and an anonymous user without a name
            // may continue only with the "no-ticket" ticket.
            if (sessionInfo.isNull(Session.NAME)) {
                if (req.contains("guestName")) {
                    if (req.isNull("guestName") || req.getString("guestName").trim().length() == 0) {
                        throw new StatusException.Invalid.Range("guestName", 0, 1, 60);
                    }
                    String guestName = fixGuestName(req.getString("guestName"));
                    Session session = new Session(ctx.getSession());
                    session.set(Session.NAME, guestName);
                    ctx.update(session);
                } else if (!ctx.isLoggedIn() && (!req.contains(Transcript.TICKET) || !"no-ticket".equals(req.getString(Transcript.TICKET)))) {
                    throw new StatusException.NoAccess.NoLogin();
                }
            }

            // With the archive disclaimer feature on, an explicit false consent is refused; with
            // no consent parameter, access is refused unless the user is logged in, explicitly
            // denied and not a host.
            if (!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_ARCHIVE_DISCLAIMER)) {
                if (req.contains("disclaimer-consent")) {
                    if (!req.getBoolean("disclaimer-consent")) {
                        throw new StatusException.NoAccess.TermsRejected();
                    }
                } else if (!ctx.isLoggedIn() || !PermissionManager.isExplicitlyDenied(ctx, sco.getId(Sco.ID), String.valueOf(ctx.getUser().getDatabaseId()), 4L)
                        || MeetingManager.isMeetingHost(ctx, sco.getId(Sco.ID), ctx.getUser())) { // A user who is explicitly denied and is not a host of the meeting can proceed without the consent for disclaimer
                    Log.access.log("SCO", "WA_NO_ACCESS_NO_CONSENT",
                            (ctx.isLoggedIn() ? "" : req.contains("guestName") ? ("GUEST=" + req.getString("guestName").trim() + ",") : "") + ctx.getUserDesc(), null, null, null, null);
                    throw new StatusException.NoAccess.NoConsent();
                }
            }

            // override:meeting-passcode takes precedence over meeting-passcode when both are
            // given.
            if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_MEETING_PASSCODE_NOTALLOWED)) {
                String validPassCode = ScoDAL.getPasscodeValue(ctx, sco.getId(Sco.ID));
                String initVector = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));
                if (initVector != null && validPassCode != null && validPassCode.startsWith("#V1#")) {
                    validPassCode = CryptoUtil.decryptAESString(validPassCode, initVector);
                }
                if (validPassCode != null) {
                    String reqPassCode = req.getStringValue("meeting-passcode");

                    if (req.contains("override:meeting-passcode")) {
                        reqPassCode = req.getStringValue("override:meeting-passcode");
                    }
                    validateEncryptedPasscode(ctx, req, String.valueOf(ctx.getSession().getDatabaseId()), validPassCode, reqPassCode );

                }
            }

            if (req.contains("preC8") && req.getBoolean("preC8")) {
                extra.set("base", "/common/meeting/shell/");
            } else {
                extra.set("base", "/common/meetingAS3/shell/");
            }

            // A ticket is needed for launch data; "no-ticket" creates a fresh not-attempted
            // transcript and writes its ticket back into the request for the URL builders.
            if (req.contains(Transcript.TICKET)) {
                String ticket = req.getString(Transcript.TICKET);
                StringBuilder url = null;
                String prevTranscriptStatus = Transcript.STATUS_NOT_ATTEMPTED;

                Row updatedTr; // updatedTr is set in the following code
                if (ticket.equals("no-ticket")) {
                    boolean useCurrentTranscript = ScoManager.isSeminarWithCurrentTranscriptTable(ctx, sco.getId(Sco.ID));
                    updatedTr = useCurrentTranscript ? new CurrentTranscript() : new Transcript();
                    updatedTr.set(Transcript.SCO_ID, sco.getId(Sco.ID))
                            .set(Transcript.SESSION_ID, ctx.getSession())
                            .set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);
                    ctx.update(updatedTr);
                    ticket = updatedTr.getString(Transcript.TICKET);
                    req.set(Transcript.TICKET, ticket);
                } else {
                    // An existing ticket is reused; tickets containing "c-" belong to the
                    // current-transcript table.
                    Row tr = TrackingManager.getTranscriptByTicket(ctx, ticket);
                    updatedTr = ticket.contains("c-") ?
                            new CurrentTranscript(tr.getId(Transcript.ID)) : new Transcript(tr.getId(Transcript.ID));
                    prevTranscriptStatus = tr.getString(Transcript.STATUS);
                }

                // Joining the room starts a session, whose asset id goes onto the transcript, and
                // the status is reset to not-attempted.
                updatedTr.set(Transcript.ASSET_ID, RoomAssetManager.startSession(ctx, sco));
                updatedTr.set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);

                // A logged-in user with a link transcript gets HOST, or failing that MINI_HOST, on
                // the transcript from permission checks on the link's sco; failing both leaves no
                // permission. The link transcript then copies permission, asset and status, and a
                // failure there is only logged.
                if (ctx.isLoggedIn() && req.contains("link-transcript-id")) {
                    boolean useCurrent = ticket.contains("c-");
                    Row linkTr = ctx.fetch(useCurrent ? new CurrentTranscript(req.getId("link-transcript-id")) : new Transcript(req.getId("link-transcript-id")));
                    try {
                        if (!CoreDAL.checkPermissions(ctx, null, ctx.getUser(), linkTr.getId(Transcript.SCO_ID), ticket, 4194304L, new HashMap<>(), new HashMap<>())) {
                            throw new StatusException.NoAccess.Denied();
                        }
                        updatedTr.set(Transcript.PERMISSION, AclEntry.HOST);
                    } catch (StatusException.NoAccess e) {
                        try {
                            if (!CoreDAL.checkPermissions(ctx, null, ctx.getUser(), linkTr.getId(Transcript.SCO_ID), ticket, 33554432L, new HashMap<>(), new HashMap<>())) {
                                throw new StatusException.NoAccess.Denied();
                            }
                            updatedTr.set(Transcript.PERMISSION, AclEntry.MINI_HOST);
                        } catch (StatusException.NoAccess f) {
                            //ignore
                        }
                    }

                    Transcript linkTranscript = new Transcript(linkTr.getId(Transcript.ID));
                    try {
                        if (updatedTr.contains(Transcript.PERMISSION) && !updatedTr.isNull(Transcript.PERMISSION))
                            linkTranscript.set(Transcript.PERMISSION, updatedTr.getId(Transcript.PERMISSION));
                        linkTranscript.set(Transcript.ASSET_ID, updatedTr.getId(Transcript.ASSET_ID));
                        linkTranscript.set(Transcript.STATUS, updatedTr.getString(Transcript.STATUS));
                        ctx.update(linkTranscript);
                    } catch (Exception e) {
                        logger.info("Failed to update linkTranscript");
                    }
                }
                // Written after the link transcript, with the permission found above.
                ctx.update(updatedTr);

                // Resetting an incomplete transcript frees one live user slot; a failure is only
                // logged.
                if (prevTranscriptStatus.equals(Transcript.STATUS_INCOMPLETE)) {
                    try {
                        MeetingShell.decreaseLiveUserQuota(ctx, sco);
                    } catch (Exception e) {
                        logger.info("Unable to decrease quota by 1 although a meeting transcript of type 'I' was reset to 'N'");
                    }
                }

                Id scoId = sco.getId(Sco.ID);
                Row asset = null;
                // Without an active asset, NoServer is thrown when no comm server of the right
                // function exists; otherwise the original NoData is rethrown.
                try {
                    asset = ScoDAL.getMeetingActiveAsset(ctx, scoId);
                } catch (StatusException.NoData nde) {
                    String designatedFunction = Host.DESIGNATED_FUNCTION_MEETING;
                    if (RoomAssetManager.isSeminarWithDedicatedServer(ctx, scoId))
                        designatedFunction = Host.DESIGNATED_FUNCTION_WEBINAR;
                    Row info = CommServerManager.getCommServer(ctx, null, sco.getId(Sco.ID), designatedFunction);
                    if (info == null) {
                        throw new StatusException.NoAccess.NoServer(sco.getString(Sco.LANG));
                    }
                    throw nde;
                }
                // preC8 selects the older shell, matching the base set above.
                if (req.contains("preC8") && req.getBoolean("preC8")) {
                    url = new StringBuilder("/common/meeting/shell/shell.swf");
                } else {
                    url = new StringBuilder("/common/meetingAS3/shell/shell.swf");
                }
                // Campaign, tracking and connection parameters are appended in this order, each
                // starting with '?' or '&' as needed.
                appendCampaignInfo(ctx, req, resp, url, sco, campaignId);
                appendInternalTrackingInfo(ctx, req, resp, url, sco);
                appendFcsInfo(ctx,  req, resp, url, sco, extra, RoomAssetManager.getPath(sco, false), asset.getString(Sco.ACCOUNT_ID));
                extra.set("url", url.toString());
                mapExtAuthInfo(ctx, extra);
                // permission-id is the highest of HOST, PRESENTER (reported as MINI_HOST) and VIEW
                // the user holds; none leaves it unset.
                try {
                    ctx.checkPermissions(Context.Perm.HOST, sco.getId(Sco.ID));
                    extra.set("permission-id", AclEntry.HOST);
                } catch (StatusException.NoAccess e) {
                    try {
                        ctx.checkPermissions(Context.Perm.PRESENTER, sco.getId(Sco.ID));
                        extra.set("permission-id", AclEntry.MINI_HOST);
                    } catch (StatusException.NoAccess f) {
                        try {
                            ctx.checkPermissions(Context.Perm.VIEW, sco.getId(Sco.ID));
                            extra.set("permission-id", AclEntry.VIEW);
                        } catch (StatusException.NoAccess g) {
                            // no extra set
                        }
                    }
                }
            }

        }



        /**
         * When internal tracking is allowed, adds internalTracking as one comma list: ssl flag,
         * servers, report suite, namespace, zone, account, room id, icon and type, plus the active
         * asset id for non-archives.
         */
        private static void appendInternalTrackingInfo(Context ctx, ActionRequest req, ActionResponse resp, StringBuilder url, Row sco) throws StatusException.Invalid, Exception {
            if (ConfigProperty.allowInternalTracking){
                if (url.indexOf("?") == -1) {
                    url.append("?");
                } else {
                    url.append("&");
                }
                Long zoneId = ctx.getZone();
                Long accId = ctx.getAccount().getDatabaseId();
                Long roomScoId = sco.getId(Sco.ID).getDatabaseId();
                // Archives keep their icon; other seminars report the seminar icon.
                String scoIcon = (!Sco.ICON_ARCHIVE.equals(sco.getString(Sco.ICON))
                        ? (ScoManager.isSeminar(ctx, sco.getId(Sco.ID)) ? Sco.ICON_SEMINAR : sco.getString(Sco.ICON)) : sco.getString(Sco.ICON));
                String scoType = sco.getString(Sco.TYPE);
                String internalTrackingUseSsl = String.valueOf(ConfigProperty.internalTrackingUseSsl);
                String trackingServer = ConfigProperty.internalAnalyticsTrackingServer;
                String trackingServerSecure = ConfigProperty.internalAnalyticsTrackingServerSecure;
                String reportSuite = ConfigProperty.internalAnalyticsReportSuiteName;
                String visitorNamespace = ConfigProperty.internalAnalyticsReportVisitorNamespace;
                String trackingData = "" + internalTrackingUseSsl + "," + trackingServer + "," + trackingServerSecure + "," +reportSuite
                        + "," + visitorNamespace + ","+ zoneId + "," + accId + "," + roomScoId + "," + scoIcon + "," + scoType;
                if (!Sco.ICON_ARCHIVE.equals(scoIcon)){
                    // Non-archives need an active asset; without one NoData propagates.
                    Long trackingSessionId = ScoDAL.getMeetingActiveAsset(ctx, sco.getId(Sco.ID)).getId(ScoAsset.ASSET_ID).getDatabaseId();
                    trackingData = trackingData + "," + trackingSessionId;
                }
                url.append("internalTracking=" + trackingData);
            }
        }

        private static void appendDorrivanTrackingInfo(Context ctx, ActionRequest req, ActionResponse response,
                                                       Id accountId, String eventName, String campaignId, Id scoId ) throws Exception {

            Row dorrivanInfo;
            // Any failure reading the account's record skips tracking silently.
            try {
                dorrivanInfo = DorrivanDAL.getDorrivanRecordForAcount(ctx, accountId);
            } catch (Exception e){
                return;
            }
            // Nothing is added unless the record exists and is marked in use.
            if (dorrivanInfo != null && dorrivanInfo.getBoolean(DorrivanAccount.IS_IN_USE)){
                Row dorrivanFilteredInfo = Row.emptyRow();
                dorrivanFilteredInfo.set("trackingServer", dorrivanInfo.getString(DorrivanAccount.TRACKING_SERVER));
                dorrivanFilteredInfo.set("visitorNamespace", dorrivanInfo.getString(DorrivanAccount.VISITOR_NAMESPACE));

                // A provided flag of 1 picks the provided report suite id; any other value picks
                // the custom one.
                if (dorrivanInfo.getLong(DorrivanAccount.ADOBE_PROVIDED) == 1){
                    dorrivanFilteredInfo.set("reportSuite", dorrivanInfo.getString(DorrivanAccount.ADOBE_PROVIDED_REPORT_SUITE_ID));
                } else {
                    dorrivanFilteredInfo.set("reportSuite", dorrivanInfo.getString(DorrivanAccount.CUSTOM_REPORT_SUITE_ID));
                }

                dorrivanFilteredInfo.set("eventName", eventName);
                if (campaignId != null && !campaignId.isEmpty()){
                    dorrivanFilteredInfo.set("campaignId", campaignId);
                }
                // The signature is computed for the event sco id passed in.
                dorrivanFilteredInfo.set("scTrackingScoNameSignature",DorrivanManager.getSCReportsTrackingSignature(ctx, scoId));
                response.add("DorrivanInfo", dorrivanFilteredInfo);
            }
        }

        /**
         * Adds campaignId, encoded by CQManager.customUrlEncode, to meeting URLs only and only
         * when the id is non-empty.
         */
        private static void appendCampaignInfo(Context ctx, ActionRequest req, ActionResponse resp, StringBuilder url, Row sco, String campaignId) throws Exception {
            boolean isMeeting = Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE));
            if (!isMeeting) {
                return;
            }
            if (campaignId != null && !campaignId.isEmpty()) {
                if (url.indexOf("?") == -1) {
                    url.append("?");
                } else {
                    url.append("&");
                }
                url.append("campaignId=").append(CQManager.customUrlEncode(campaignId));
            }
        }
		
		/**
		 * Appends connection parameters to url and mirrors most of them in a shell row of the
		 * response. With FCS disabled the row stays empty and url is untouched. Content gets a
		 * content-host connection string, meetings get origins and edges, both may get HTML
		 * connectors, and launcher-style launches get swf-param in extra.
		 */
		private static void appendFcsInfo(Context ctx, ActionRequest req, ActionResponse resp, StringBuilder url, Row sco, Row extra, String appInst, String accountId) throws Exception
        {
        	Row param=Row.emptyRow();
        	resp.add("shell", param);
        	if (ConfigProperty.disableFCS) return;
            
            if (url.indexOf("?") == -1) {
                url.append("?"); 
            } else { 
                url.append("&"); 
            }

            
            boolean isMeeting = Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE));

            // An archive is recognised by its fcs-content being indexstream.flv.
            boolean isArchive = (extra.contains("fcs-content") 
                                 && extra.getString("fcs-content").equals("indexstream.flv"));
                                
            boolean pacProxyFlag = false;
            boolean archiveHasHTMLContent = false;
                
            String rtmpToken = "";
            // generate OT token
            if(ConfigProperty.useOneTimeTokensForRTMPConnection) {
                // The token is read back from the identity-ticket row that the dispatch added to
                // resp.
                ctx.dispatch("provide-identity-ticket", req, resp);
                rtmpToken = ((Map)resp.getResultMap().get("identity-ticket")).get(IdentityTicket.TOKEN).toString();
            }
            
            String path = req.contains("path") ? req.getString("path") : "";

            // room and session are joined by ';', e.g. "room=123;session=abc&ticket=..."; the
            // ticket is URL-encoded but appInstance is not.
            url.append("room=").append(sco.getString(Sco.ID)).append(";session=").append(ctx.getCookie()).append("&ticket=").append(URLEncoder.encode(req.getString(Transcript.TICKET), "utf-8"))
            .append("&proxy=false").append("&appInstance="+appInst);
            if(ConfigProperty.useOneTimeTokensForRTMPConnection)
                url.append("&ott=").append(rtmpToken);
            url.append("&css=").append(ConfigProperty.connectSharedSecret);
            param.set("ticket", req.getString(Transcript.TICKET));
            param.set("proxy", "false");
            param.set("appInstance", appInst);
            if(ConfigProperty.useOneTimeTokensForRTMPConnection) {
                param.set("ott", rtmpToken);
            }
            
            // params collects playback options that go both on url and, later, on the HTML
            // fallback URL.
            StringBuilder params = new StringBuilder(200);
            boolean offlineRec = false;
            
            String pacProxyFlagValue = "false";
            // Any failure or null reading pac-proxy-flag counts as "false".
            try {
                pacProxyFlagValue = AclManager.getAclFieldValue(ctx,sco.getId(Sco.ACCOUNT_ID), "pac-proxy-flag");
            } catch (Exception e1) {
                pacProxyFlagValue = "false";
            }
            if (pacProxyFlagValue == null) pacProxyFlagValue = "false";
            pacProxyFlag = pacProxyFlagValue.equals("true");
            
            // Content playback options: pbMode defaults to normal and offline also forwards
            // enableAudio; each forwarded value is URL-encoded.
            if (!isMeeting) {
                params.append("&fcsContent=true");
                if(req.contains("pbMode")){
                    params.append("&pbMode="+URLEncoder.encode(req.getString("pbMode"), "utf-8"));
                    if(req.getString("pbMode").equals("offline")){
                        offlineRec = true;
                        if(req.contains("enableAudio")){
                            params.append("&enableAudio="+URLEncoder.encode(req.getString("enableAudio"), "utf-8"));
                        }
                    }
                }
                else params.append("&pbMode=normal");
                if(req.contains("pbEIOpen")) params.append("&pbEIOpen="+URLEncoder.encode(req.getString("pbEIOpen"), "utf-8"));
                if(req.contains("pbEIOverlay")) params.append("&pbEIOverlay="+URLEncoder.encode(req.getString("pbEIOverlay"), "utf-8"));
                
                if(req.contains("startPaused")) params.append("&startPaused="+URLEncoder.encode(req.getString("startPaused"), "utf-8"));
                if(req.contains("nsTimeBasis")) params.append("&nsTimeBasis="+URLEncoder.encode(req.getString("nsTimeBasis"), "utf-8"));
                if(req.contains("height") && req.contains("width")){
                    params.append("&height="+URLEncoder.encode(req.getString("height"), "utf-8")+"&width="+URLEncoder.encode(req.getString("width"), "utf-8"));
                }
                // bufferTime is forwarded only when non-empty, smartPause only when exactly
                // "true".
                if(req.contains("bufferTime") && (req.getString("bufferTime") != null && !req.getString("bufferTime").isEmpty())){
                    params.append("&bufferTime="+URLEncoder.encode(req.getString("bufferTime"), "utf-8"));
                }
                if(req.contains("smartPause") && req.getString("smartPause").equals("true"))
                {
                    params.append("&smartPause="+URLEncoder.encode(req.getString("smartPause"), "utf-8"));
                }
                
                // Any failure or null reading recording-has-html-content counts as "false".
                String hasHTMLContent = "false";
                try {
                    hasHTMLContent = AclManager.getAclFieldValue(ctx, sco.getId(Sco.ID),"recording-has-html-content");
                } catch (Exception e1) {
                    hasHTMLContent = "false";
                }
                if (hasHTMLContent == null) hasHTMLContent = "false";
                archiveHasHTMLContent = hasHTMLContent.equals("true");

            }
            if(req.contains("disclaimer-consent")) params.append("&disclaimer-consent="+URLEncoder.encode(req.getString("disclaimer-consent"), "utf-8"));
            if(req.contains(FieldName.AF_MEETING_PASSCODE))
                params.append("&"+FieldName.AF_MEETING_PASSCODE+"="+URLEncoder.encode(req.getString(FieldName.AF_MEETING_PASSCODE),"utf-8"));
            // A plain override passcode is sent in the "$$::<session>::<passcode>" form; one
            // already starting with "$$" is sent as it is.
            if(req.contains("override:meeting-passcode"))
            {
            	String reqPassCode = req.getStringValue("override:meeting-passcode");
            	if (!reqPassCode.startsWith("$$")) 
            	{
	            	String initVector = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));
	            	String encryptedPasscode = "$$::" +
	            								CryptoUtil.encryptAESStringByInitVectorOrDefault(String.valueOf(ctx.getSession().getDatabaseId()), initVector) +
	            								"::" +
	            								CryptoUtil.encryptAESStringByInitVectorOrDefault(reqPassCode, initVector);
	            	params.append("&override:meeting-passcode="+URLEncoder.encode(encryptedPasscode,"utf-8"));
            	} else
            		params.append("&override:meeting-passcode="+URLEncoder.encode(reqPassCode,"utf-8"));
            }
            // The recording passcode gets the same session-bound encryption unless it already has
            // it.
            if(req.contains("recording-passcode"))
            {
            	String recPasscode =req.getString("recording-passcode");
            	if (!recPasscode.startsWith("$$")) 
            	{
            		String initVector = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));
	            	recPasscode = "$$::" +
	            								CryptoUtil.encryptAESStringByInitVectorOrDefault(String.valueOf(ctx.getSession().getDatabaseId()), initVector) +
	            								"::" +
	            								CryptoUtil.encryptAESStringByInitVectorOrDefault(recPasscode, initVector);
            	}
                params.append("&recording-passcode="+URLEncoder.encode(recPasscode,"utf-8"));
            }
            if(req.contains("query")) params.append("&query="+URLEncoder.encode(req.getString("query"), "utf-8"));
            if(req.contains("archiveOffset")) params.append("&").append("archiveOffset").append("=").append(URLEncoder.encode(req.getString("archiveOffset"), "utf-8"));
            if(req.contains("editMode")) params.append("&").append("editMode").append("=").append(URLEncoder.encode(req.getString("editMode"), "utf-8"));
            
            // Playback options are added before the host parameters.
            url.append(params);

            // Begin URL generation.
            if (!isMeeting) {

                // Content takes the next content host in round-robin order; its encoded connection
                // string is passed as conStrings.
                Id scoAccountId = sco.getId(Sco.ACCOUNT_ID);
                String connectionString = getNextContentHostConnectionString(ctx, scoAccountId);

                url.append("&conStrings=" + connectionString);
                param.set("conStrings", connectionString);

            } else {
                // Meetings also get the tracking query from evilGetAiccUrl.
                url.append("&").append(evilGetAiccUrl(ctx, req, null, sco));

                // Now find the server where this file is installed.
                // get the external hostname
                Row hosts = CommServerDAL.getHostIds(ctx, sco.getId(Sco.ID));

                String externalHostName = "";
                String hostName = "";
                String externalBackupHostName = "";
                String backupHostName = "";
                
                // A primary host that is down throws NoServer to the caller; a backup that is down
                // is only logged and left empty.
                try {
                    externalHostName = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME);
                    hostName = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.NAME);
                    
                    externalBackupHostName = "";
                    backupHostName = "";
                } catch (StatusException.NoAccess.NoServer ne) {
                    logger.info("Primary host " + hosts.getString("primary-host-id") + " is down for sco " + sco.getId(Sco.ID).getDatabaseId());
                    logger.info("Exception thrown", ne);
                    throw ne;
                }
                
                //get the back up host name; a backup host that is down is only logged.
                try{
                	externalBackupHostName = hosts.isNull("backup-host-id")?
                                       "": Scheduler.getHostInfo(hosts.getString("backup-host-id"), Host.EXTERNAL_NAME);
                    backupHostName = hosts.isNull("backup-host-id")?
                                         "": Scheduler.getHostInfo(hosts.getString("backup-host-id"), Host.NAME);
                } catch(StatusException.NoAccess.NoServer e) {
                    logger.info("Backup host " + hosts.getString("backup-host-id") + " is down for sco " + sco.getId(Sco.ID).getDatabaseId());
                    logger.info("Exception thrown", e);
                }
				logger.info("DataManager: assign {" + externalHostName + ", " + externalBackupHostName + "}");

                // A '?' in the primary host's RTMP sequence marks a local edge setup
                boolean fcsLocalEdge = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.RTMP_SEQUENCE).indexOf(63) != -1;
                if(fcsLocalEdge) {
                	String strippedRtmpSeq = secureRtmp(sco.getId(Sco.ACCOUNT_ID),
                			Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.RTMP_SEQUENCE),
                			Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME));
                	
                	//get rid of the query parameters.
                	StringTokenizer t = new StringTokenizer(strippedRtmpSeq, ",");
                	StringBuilder result = new StringBuilder();
                	while(t.hasMoreTokens()) {
                		String s = t.nextToken();
                		if(result.length() > 0) result.append(',');
                		result.append(s.substring(0, s.indexOf('?')));
                	}
                	strippedRtmpSeq = result.toString();

                	// drop slashes from the sequence
                	strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, "/", "");
                	// remove the primary host's external name
                	strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME) + ":", "");
                	url.append("&protos=" + strippedRtmpSeq);
                	param.set("protos", strippedRtmpSeq);
                } else {
                	// Without local edge the sequence keeps no query to strip, and only slashes
                	// and the external name prefix are removed.
                	String strippedRtmpSeq = secureRtmp(sco.getId(Sco.ACCOUNT_ID),
                			Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.RTMP_SEQUENCE),
                			Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME));
                	
                	// drop slashes from the sequence
                	strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, "/", "");
                	strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME) + ":", "");
                	url.append("&protos=" + strippedRtmpSeq);
                	param.set("protos", strippedRtmpSeq);
                }
                
                StringBuilder edges = new StringBuilder();
                StringBuilder origins = new StringBuilder();
                // null when the request came without a proxy; otherwise an edge host or the proxy
                // itself.
                String proxy = getProxy(ctx, sco.getId(Sco.ID));
                // With a backup host, primary and backup edges are chosen round-robin; without one
                // only the primary host is used.
                if(externalBackupHostName.length() > 0) {
					//check if the seminar is using dedicated servers.
                    boolean isSeminarWithDedicatedServer = RoomAssetManager.isSeminarWithDedicatedServer(ctx, sco.getId(Sco.ID));
                    
                    ConfigProperty.enableDesignatedServers.booleanValue();
                    //a room whose primary host is designated for webinars keeps using the webinar hosts
                    if(!isSeminarWithDedicatedServer) {
                    	boolean alreadyLaunchedAtDedicatedServer = Host.DESIGNATED_FUNCTION_WEBINAR.equals(Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.DESIGNATED_FUNCTION));
                    	if(alreadyLaunchedAtDedicatedServer) {	//just reuse the same dedicated server
                    		isSeminarWithDedicatedServer = alreadyLaunchedAtDedicatedServer;
                    	}
                    }
                    //Fetched before the edges are locked.
					List activeHosts = null;
					// Dedicated seminars take webinar hosts and others meeting hosts when
					// designated servers are enabled; otherwise the boolean picks the list.
					if (isSeminarWithDedicatedServer) {
                    	if(ConfigProperty.enableDesignatedServers)
                    		activeHosts = Scheduler.getActiveHosts(Host.DESIGNATED_FUNCTION_WEBINAR);
                    	else
                    		activeHosts = Scheduler.getActiveHosts(true);
                    } else {
                    	if(ConfigProperty.enableDesignatedServers)
                    		activeHosts = Scheduler.getActiveHosts(Host.DESIGNATED_FUNCTION_MEETING);
                    	else
                    		activeHosts = Scheduler.getActiveHosts(false);
                    }

					// Each pool keeps its own pair of positions.
					LastLocalEdgeChosen lastPrimaryEdge;
					LastLocalEdgeChosen lastBackupEdge;
					if (isSeminarWithDedicatedServer) {
						lastPrimaryEdge = m_lastLocalPrimaryEdgeDedicatedForSeminar;
						lastBackupEdge = m_lastLocalBackupEdgeDedicatedForSeminar;
					} else {
						lastPrimaryEdge = m_lastLocalPrimaryEdge;
						lastBackupEdge = m_lastLocalBackupEdge;
					}
					//Round-robin choice of the primary and backup edges among the active hosts.
					synchronized (lastPrimaryEdge) {
						int numEdgeHosts = activeHosts.size();
						// Positions cycle through ordered pairs of different hosts: reset gives
						// primary 1, backup 0, then primary moves up skipping backup and wraps to
						// 0 while backup moves up. E.g. with 3 hosts: (1,0), (2,0), (0,1), (2,1),
						// (0,2), (1,2), then reset.
						if (lastPrimaryEdge.index == -1 || lastBackupEdge.index == -1 ||
								lastPrimaryEdge.index >= numEdgeHosts || lastBackupEdge.index >= numEdgeHosts ||
								(lastPrimaryEdge.index == (numEdgeHosts -2) && lastBackupEdge.index == (numEdgeHosts -1))) {
							// With one host or none, primary starts at 0.
							lastPrimaryEdge.index = numEdgeHosts <=1 ? 0 : 1;
							lastBackupEdge.index = 0;
						} else { // just increment the index
							//Increment backup endpoint only if primary endpoint has reached the end of the list of active servers to be chosen
							if (lastPrimaryEdge.index < numEdgeHosts - 1) {
								lastPrimaryEdge.index++;
								if (lastPrimaryEdge.index == lastBackupEdge.index) //don't want to have the same primary and backup edges though must proceed to the next edge
									lastPrimaryEdge.index++;
							}
							else {
								lastBackupEdge.index++; //if the backup edge points to the last
								lastPrimaryEdge.index = 0;//have the primary to point to the first
							}
						}
						// Host rows are read at the chosen positions.
						Row host = (Row)activeHosts.get(lastPrimaryEdge.index);
						String primaryLocalEdge;
						String backupLocalEdge;
						// Without a proxy, local edge lists the chosen edges and internal origin
						// names, otherwise no edges and external origin names; with a proxy, edges
						// go through it, by rtmp path when local edge with proxy is configured.
						if (proxy == null) {
							if (fcsLocalEdge) {
								primaryLocalEdge = host.getString(Host.EXTERNAL_NAME);
								host = (Row)activeHosts.get(lastBackupEdge.index);
								backupLocalEdge = host.getString(Host.EXTERNAL_NAME);
								origins.append(hostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(backupHostName).append(":").append(ConfigProperty.fcsOriginPort);
							} else {
								primaryLocalEdge = "";
								backupLocalEdge = "";
								origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(externalBackupHostName).append(":").append(ConfigProperty.fcsOriginPort);
							}
						} else {
							if (ConfigProperty.fmsLocalEdgeWithProxy && fcsLocalEdge) {
								primaryLocalEdge = proxy + "/?rtmp://" + host.getString(Host.EXTERNAL_NAME);
								host = (Row)activeHosts.get(lastBackupEdge.index);
								backupLocalEdge = proxy + "/?rtmp://" + host.getString(Host.EXTERNAL_NAME);
								origins.append(hostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(backupHostName).append(":").append(ConfigProperty.fcsOriginPort);
							} else {
								primaryLocalEdge = proxy;
								backupLocalEdge = proxy;
								origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(externalBackupHostName).append(":").append(ConfigProperty.fcsOriginPort);
							}
						}
						edges.append(primaryLocalEdge).append(",").append(backupLocalEdge);
						
						// Both branches leave the default holders pointing at the pair just used,
						// so after a dedicated seminar launch ordinary launches continue from the
						// seminar pair.
						if(isSeminarWithDedicatedServer){
							//Save pointers for edge servers so that they can be re-used by the next call for the same dedicated server.
							m_lastLocalPrimaryEdge = m_lastLocalPrimaryEdgeDedicatedForSeminar;
	                        m_lastLocalBackupEdge = m_lastLocalBackupEdgeDedicatedForSeminar;
						} else {
							//Save pointers for edge servers so that they can be re-used by the next call for the designated servers.
							m_lastLocalPrimaryEdge = lastPrimaryEdge;
	                        m_lastLocalBackupEdge = lastBackupEdge;
						}
					}
                } else {
                    // Single host: local edge uses it as the edge with origin localhost; otherwise
                    // it is the origin, and a proxy becomes the edge.
                    if (proxy == null) {
                        if (fcsLocalEdge) {
                            edges.append(externalHostName);
                            origins.append("localhost:").append(ConfigProperty.fcsOriginPort);
                        } else {
                            origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort);
                        }
                    } else {
                        if (ConfigProperty.fmsLocalEdgeWithProxy && fcsLocalEdge) {
                            edges.append(proxy).append("/?rtmp://").append(externalHostName);
                            origins.append("localhost:").append(ConfigProperty.fcsOriginPort);
                        } else {
                            edges.append(proxy);
                            origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort);
                        }
                    }
                }
                // origins always carry the configured origin port, e.g. "h1:1935,h2:1935".
                url.append("&origins=" + origins.toString());
                param.set("origins", origins.toString());
                
                //If edges are absent then the client only gets the origins.
                if(edges.length() > 0){
                	url.append("&edges=" + edges.toString());
                	param.set("edges", edges.toString());
                }
            }
            // Free connector hosts are listed comma-separated and the trailing comma is cut, e.g.
            // "a,b," becomes "a,b".
            if(ConfigProperty.htmlClientLaunchEnabled)
            {
                StringBuilder connectors = new StringBuilder();
                Rows freeConnectorHosts = ACTSServiceManager.getFreeACTS(ctx, null, null, ConfigProperty.connectorCountReqdForMeetingApp.intValue());                
                Iterator<Row> connectorHostIterator = freeConnectorHosts.iterator();
                while(connectorHostIterator.hasNext())
                {
                    Row hostRow = connectorHostIterator.next();
                    HostInfo hostInfo = new HostInfo(hostRow);
                    connectors.append(hostInfo.getExternalName());
                    connectors.append(",");
                }
                
                if (connectors.length() > 0)
                {
                    String connectorsString = connectors.toString();
                    connectorsString = connectorsString.substring(0, connectors.length() - 1);
                    url.append("&connectors=" + connectorsString);
                    param.set("connectors", connectorsString);
                    
                    // connector_proto is the configured protocol with all whitespace removed.
                    String actsProtoString = ConfigProperty.actsProtocol.replaceAll("\\s+","");
                    url.append("&connector_proto=" + actsProtoString);
                    param.set("connector_proto", actsProtoString);
                }
            }
            // account_id is the app instance's account id passed in, not the sco's.
            url.append("&lang="+ctx.getLanguage());
            url.append("&account_id="+accountId);
            param.set("lang", ctx.getLanguage());
            param.set("account_id", accountId);

            // For archives the stream name is just "/content/" plus the app instance; otherwise
            // the encoded fcs-content follows.
            if (extra.contains("fcs-content")) {
                String fcsContent = "";
                
                if (!isArchive) { 
                    fcsContent = extra.getString("fcs-content");
                }

                url.append("&streamName=/content/" + appInst +
                           URLEncoder.encode(fcsContent, "utf-8"));
            }
                    
            Id accId = sco.getId(Sco.ACCOUNT_ID);
            boolean useAddin = true;
            // Archives may be told not to use the add-in, and may pin a player version.
            if (isArchive) {
                if (FeatureManager.isDisabled(accId, AccountFeature.FEATURE_MEETING_PLAYBACK_USEADDIN)) {
                    useAddin = false;
                    url.append("&useAddin=false");
                    param.set("useAddin", "false");
                }
                if (ConfigProperty.spFixFlashPlayerVersion != null) {
                    url.append("&spFixFlashPlayerVersion=" + URLEncoder.encode(ConfigProperty.spFixFlashPlayerVersion));
                    param.set("spFixFlashPlayerVersion", ConfigProperty.spFixFlashPlayerVersion);
                }
            }
                        
            // Meetings, explicit launchers, offline playback and add-in archive playback get
            // swf-param: swfUrl is the full launch URL and htmlUrl the fallback page with
            // launcher=false plus the same playback options, each URL-encoded inside swf-param.
            if (isMeeting || 
                (req.contains("launcher") && req.getBoolean("launcher")) || 
                offlineRec || 
                (isArchive && useAddin)) 
            {
            
                if (!isMeeting) {
                    url.append("&hasHTMLContent=" + archiveHasHTMLContent);
                }
                String htmlParam = "";
                String reconnectParam = "";
                if (req.contains("reconnect") && req.getBoolean("reconnect"))
                {
                    reconnectParam = "&reconnect=true";
                }
                
                if (req.contains("html-view") && !req.getBoolean("html-view")) {
                    htmlParam = "&html-view=false";
                }

                StringBuilder swfParam = new StringBuilder(200);
                url.append("&pacProxyFlag="+pacProxyFlag);
                
                swfParam.append("swfUrl=")
                    .append(URLEncoder.encode(ctx.getProto() + url))
                        .append(reconnectParam).append("&pacProxyFlag="+pacProxyFlag)
                    .append("&htmlUrl=").append(URLEncoder.encode(ctx.getProto() + path + "?launcher=false" + htmlParam + reconnectParam + params))
                    .append("&mode=auto").append("&lang=").append(ctx.getLanguage());
                    

                // A request with a session parameter closes the window when the meeting ends.
                if(req.contains("session")) {
                    swfParam.append("&close_meeting=javascript:window.close();");
				}

                // isHTMLCustomPodEnabled is "true" only when the sco's account has the custom pod
                // feature.
                if (ConfigProperty.htmlClientLaunchEnabled) {
                    String htmlLaunchFeature = AccountFeature.FEATURE_CUSTOM_POD_IN_HTML_CLIENT;
                    Id scoAccountId = sco.getId(Sco.ACCOUNT_ID);
                    Rows customPodFeatureRows = AccountDAL.getSpecificFeature(ctx, scoAccountId, htmlLaunchFeature);

                    swfParam.append("&isHTMLCustomPodEnabled=");
                    if (customPodFeatureRows != null && customPodFeatureRows.rowCount() == 1) {
                        swfParam.append("true");
                    } else {
                        swfParam.append("false");
                    }
                }
                
                if (!isMeeting) {
                    swfParam.append("&msg=view");
                    swfParam.append("&hasHTMLContent=" + archiveHasHTMLContent);
                }
                  
                extra.set("swf-param", swfParam.toString());
                // fallback-url is the request path with launcher=false and no other options.
                extra.set("fallback-url",path + "?launcher=false");
                extra.set("use-launcher", "true");
                extra.set("custom-typekit-id", ConfigProperty.customTypekitId);
                extra.set("chrome-flash-warning-timeout", ConfigProperty.chromeFlashWarningTimeout);
            }

            extra.set("version", "6,0,65,0");
        }

        /**
         * Builds the tracking query that points the player at the verify servlet and, for content,
         * the lmsproxy endpoint, then copies every request parameter except aicc_url and aicc_sid.
         * A PDF base adds its file name and leaves out the lmsproxy and baseurl parts.
         */
        private static String evilGetAiccUrl(Context ctx, ActionRequest req, String base, Row sco) throws Exception {

            boolean isMeeting = Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE));
            boolean isPDF = false;
            String file = base;

            // A PDF is recognised by base ending in ".pdf"; e.g. "/p/default/a.pdf" gives file
            // "a.pdf".
            if (!isMeeting && base != null && base.toLowerCase().endsWith(".pdf")) {
                isPDF = true;
                if (base.lastIndexOf('/') > 0) {
                    file = file.substring(file.lastIndexOf('/') + 1, file.length());
                }
            }
            
            String ticket = req.getString(Transcript.TICKET);
            StringBuilder url = new StringBuilder();
            // The verify URL form joins the link transcript id with ';', e.g. "sco-id=5;77", while
            // the lmsproxy form uses "&link-transcript-id=77".
            String scoNameValuePair = (req.contains("link-transcript-id")) ? "sco-id=" + sco.getString(Sco.ID) + "&link-transcript-id=" + req.getString("link-transcript-id")
                    : "sco-id=" + sco.getString(Sco.ID);
            String scoNameValuePairEscaped = (req.contains("link-transcript-id")) ? "sco-id=" + sco.getString(Sco.ID) + ";" + req.getString("link-transcript-id")
                    : "sco-id=" + sco.getString(Sco.ID);
            // An aicc_url in the request replaces the verify URL entirely.
            StringBuilder aiccUrl = new StringBuilder((req.contains("aicc_url")) ? "" : "/servlet/verify?" + scoNameValuePairEscaped);

            if (!isMeeting) {
                aiccUrl.append("&airspeed=1");
            }

            url.append("aicc_url=").append(URLEncoder.encode(((req.contains("aicc_url")) ? req.getString("aicc_url") : ctx.getProto() + aiccUrl.toString())));

            if (!isMeeting) {
                StringBuilder q = new StringBuilder(300);
                q.append("/lmsproxy").append("?" + scoNameValuePair);
                q.append("&sid=").append(ticket).append("&qdata=");

                // aicc_sid comes from the request when given, otherwise the URL-encoded ticket.
                url.append("&aicc_sid=").append((req.contains("aicc_sid")) ? req.getString("aicc_sid") : URLEncoder.encode(ticket)).append("&airspeed=1").append((isPDF) ? "" : URLEncoder.encode(q.toString()));

                if (base != null && !isPDF) {
                    if (base.lastIndexOf('/') > 0) {
                        base = base.substring(0, base.lastIndexOf('/') + 1);
                    }

                    // baseurl is the folder of base, e.g. "/p/default/index.html" gives
                    // "/p/default/".
                    url.append("&baseurl=" + URLEncoder.encode(base));

                    url.append("&plugin=plugin.swf");
                }
            }

            // now all the parameters on the request
            String[] params = req.columns();

            // All other request parameters, including the ticket, are passed through URL-encoded.
            for (int i = 0; i < params.length; i++) {
                if (!params[i].equals("aicc_url") && !params[i].equals("aicc_sid")) {
                    url.append("&").append(URLEncoder.encode(params[i])).append("=").append(URLEncoder.encode(req.getString(params[i])));
                }
            }

            if (isPDF && file != null) {
                url.append("&file=" + file);
            }

            return url.toString();
        }

        /**
         * Escapes by URL-encoding, then doubling each '0' and turning '%' into "0x"; e.g. "a b/0"
         * becomes "a+b%2F0", then "a+b%2F00", then "a+b0x2F00".
         */
        private static String lmsEscape(String s) {
            return TextUtil
                    .replace(TextUtil.replace(URLEncoder.encode(s), "0", "00"), "%", "0x");
        }

        /**
         * No request proxy means direct connections and null; otherwise the room's edges in the
         * proxy's zone are used, assigned first when none exist, with the backup edge when the
         * primary is down and the request's proxy when both are.
         */
        private static String getProxy(Context ctx, Id scoId) throws Exception {
            String proxy = ctx.getProxy();
            if (proxy == null)
                return null;

            String zoneId = Scheduler.getEdgeZone(proxy);
            Row edgeIds = CommServerDAL.getEdgeIds(ctx, scoId, zoneId);

            if (edgeIds.isNull("primary-edge-id")) {
                return RoomAssetManager.assignEdges(ctx, scoId, zoneId);
            }

            String edgeId = edgeIds.getString("primary-edge-id");
            try {
                return Scheduler.getHostInfo(edgeId, Host.EXTERNAL_NAME);
            } catch (StatusException.NoAccess.NoServer e1) {

                try {
                    edgeId = edgeIds.getString("backup-edge-id");
                    return Scheduler.getHostInfo(edgeId, Host.EXTERNAL_NAME);
                } catch (StatusException.NoAccess.NoServer e2) {
                    // no edges, return the request's proxy
                    logger.info("DATA MANAGER primary and backup edges down in zone " + zoneId + ", room " + scoId.getDatabaseId());
                    return proxy;
                }
            }
        }
    }
    
    private static String getNextContentHostConnectionString(Context ctx, Id scoAccountId) throws Exception {
        Row hostInfo = getNextContentHost();
        return getConnectionStringForHost(ctx, hostInfo, scoAccountId);
    }

    public static String getConnectionStringForHost(Context ctx, Row hostInfo, Id scoAccountId) throws Exception {
        String proxy = ctx.getProxy();
        
        String rtmpSeq = secureRtmp(scoAccountId, hostInfo.getString(Host.RTMP_SEQUENCE), hostInfo.getString(Host.EXTERNAL_NAME));
        
        if (proxy != null) {
        	rtmpSeq = TextUtil.replace(rtmpSeq, hostInfo.getString(Host.EXTERNAL_NAME), proxy);
        	rtmpSeq = TextUtil.replace(rtmpSeq, "localhost", hostInfo.getString(Host.EXTERNAL_NAME));
        }

        return URLEncoder.encode(rtmpSeq);
    }

    /**
     * Returns the row of the next active content server. Servers take turns
     * as content hosts in round-robin fashion.
     */
    public static Row getNextContentHost() throws Exception {
        // The index of the last chosen host is shared so that successive
        // requests are spread across all active servers.
        Row hostInfo = null;
        // Choosing the list and advancing the index happen under one lock, so two requests never
        // read the same position.
        synchronized (m_indexOfLastFcsHost) {
            List activeHosts = null;
            if (ConfigProperty.enableDesignatedServers) {
                activeHosts = Scheduler.getActiveHosts(Host.DESIGNATED_FUNCTION_CONTENT);
            }
            else {
                activeHosts = Scheduler.getActiveHosts(false);
            }
            // The index advances before use: from -1 the first pick is 0, and with 3 hosts it goes
            // 0, 1, 2, 0. A shrunken list brings it back in range; an empty list throws
            // ArithmeticException.
            m_indexOfLastFcsHost.index = (m_indexOfLastFcsHost.index + 1) % activeHosts.size();
            hostInfo = ((Row) activeHosts.get(m_indexOfLastFcsHost.index));
         }
         return hostInfo;
     }

    /**
     * Returns the host's RTMP sequence, or the configured RTMPS sequence for
     * the external host when the account has insecure connections disabled.
     * 
     * @param acct
     * @param seq
     * @param externalHostName
     * @return the connection sequence to use
     * @throws Exception
     */
    private static String secureRtmp(Id acct, String seq, String externalHostName) throws Exception {
        // FEATURE_INSECURE_CONNECTION disabled means RTMPS is required; then the configured RTMPS
        // sequence is used with "/external-host" replaced by "/" and the host name, e.g. "/h1".
        if (!FeatureManager.isDisabled(acct, AccountFeature.FEATURE_INSECURE_CONNECTION)) {
            logger.info("DataManager Account " + acct.getDatabaseId() + " does not require RTMPS");
            return seq;
        }
        
        logger.info("DataManager Account " + acct.getDatabaseId() + " does require RTMPS");
        return TextUtil.replace(ConfigProperty.rtmpsSequence, "/external-host", "/" + externalHostName);
    }

    /**
     * Resolves a request path to its sco in one of three ways: /content/<folder>/<sco>/ paths
     * (also behind an /_a prefix), tracking receipt paths, or ScoManager's URL lookup. It then
     * enforces zone, host, secure protocol and account expiry rules; basePath and folder are
     * filled first, so they are set even when a later check throws.
     */
    private static Row getScoByUrl(Context ctx, String host, String path, StringBuilder basePath, StringBuilder folder) throws Exception {
        String originalPath = new String(path);
        String pathPrefix = null;
        Row sco = null;
        String requestedPath = path;
        boolean hostCheck = false;

        if (!path.startsWith("/")) {
            throw new StatusException.NoData();
        }
        // A trailing slash is added so that a final folder name matches a key, e.g. "/p/flash"
        // becomes "/p/flash/".
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        // e.g. "/p123/flash/a.swf/" leaves path "/p123/" and folder "flash/".
        path = getMappableFolder(path, folder);

        if (null != basePath) {
            basePath.append(path).append(folder);
        }

        // The request's zone is checked before the sco is known, the sco account's zone after.
        String redirectTo = ConfigProperty.getZoneRedirect(ctx.getZone(), host);

        if (null != redirectTo) {
            throw new StatusException.NoAccess.WrongZone(ctx.getZone());
        }

        // An /_a prefix in front of a content path is dropped, e.g. "/_a7/content/1/2/" becomes
        // "/content/1/2/".
        if (path.toLowerCase().startsWith("/_a") && path.toLowerCase().contains("/content/")) {
            path = path.substring(path.indexOf("/content/"));
        }

        if (path.toLowerCase().startsWith("/content/")) {
            StringTokenizer tok = new StringTokenizer(path, "/");

            tok.nextToken();
            // The first token is "content", the next two the folder id and sco id.
            sco = ctx.fetch(new Sco().set(Sco.FOLDER_ID, tok.nextToken()).set(Sco.ID, tok.nextToken()));
            int chop = 1;

            // path is cut after its fourth '/', e.g. "/content/7/42/x/" becomes "/content/7/42/".
            for (int i = 0; i < 3 && chop > 0; i++) {
                chop = path.indexOf('/', chop) + 1;
            }

            if (chop > 0) {
                path = path.substring(0, chop);
            }
        }
        else {
            ScoReceipt receipt = isTrackingUrlPath(path);

            if (receipt != null) {
                Row receiptRow = ctx.fetch(receipt);

                sco = ctx.fetch(new Sco(receiptRow.getId(Sco.ID)));

                // Opening a receipt URL throws ScoExpired past its date and re-queues its action
                // once.
                processReturnReceipt(ctx, receiptRow);
            }
            else {
                sco = ScoManager.getScoByURL(ctx, path);
                // Only plain URL lookups not starting with /_a are tied to the account's domain.
                hostCheck = !path.startsWith("/_a");
            }
        }

        Id account = sco.getId(Account.ID);
        Row accountInfo = ctx.fetch(new Account(account));
        long zone = accountInfo.getId(Account.ZONE_ID).getDatabaseId();

        if (null != ConfigProperty.getZoneRedirect(zone, host)) {
            throw new StatusException.NoAccess.WrongZone(zone);
        }

        // Unless on the secure host, the request host must equal the account domain without its
        // port, e.g. "host.example:8443" compares as "host.example".
        if (hostCheck && !ConfigProperty.secureHost.equals(host)) {
            String scoHost = accountInfo.getString(Account.DOMAIN_NAME);

            if (scoHost.indexOf(':') > -1) {
                scoHost = scoHost.substring(0, scoHost.indexOf(':'));
            }

            if (!scoHost.equals(host)) {
                throw new StatusException.NoData();
            }
        }
        // HTTPS is required when secure content login is on, or when the admin protocol is HTTPS
        // and the account needs secure connections; the console port is exempt.
        if (ConfigProperty.secureContentLogin || (ConfigProperty.adminProtocol.equals("https://") && FeatureManager.isDisabled(account, AccountFeature.FEATURE_INSECURE_CONNECTION))) {
            String reqProto = ctx.getProto();
            if (!(reqProto.toLowerCase().startsWith("https://")) && !ctx.isConsolePort()) {
                throw new StatusException.NoAccess.NotSecure(originalPath);
            }
        }

        GregorianCalendar cal = new GregorianCalendar();

        cal.setTime(accountInfo.getDate(Account.DATE_EXPIRED));
        // Access continues for 5 days past expiry for trial accounts and 30 days for others; e.g.
        // an account expired 29 days ago still passes, one expired 31 days ago is refused.
        cal.add(Calendar.DAY_OF_MONTH, (int) (AccountUtils.isTrialAccount(accountInfo.getString(Account.STATUS)) ? 5L : 30L));
        
        Date graceDate = cal.getTime();
        if (graceDate.before(ctx.getDate())) {
            throw new StatusException.NoAccess.AccountExpired();
        }

        return sco;
    }

    /**
     * checkSco passes the link type, so the skip applies only to course links launched in normal
     * mode with fcsContent=true.
     */
    private static boolean skipUpdateTrainingUserQuota(ActionRequest req, Row sco, String type) throws Exception {
        boolean skipUpdateTrainingUserQuota = false;
        // Course SCOs of the given type launched through the launcher in normal
        // playback mode with FCS content skip the training user quota check.
        if (type.equals(sco.getString(Sco.TYPE)) && Sco.ICON_COURSE.equals(sco.getString(Sco.ICON)) && req.contains("launcher") && req.contains("pbMode")
                && req.getString("pbMode").equals("normal") && req.contains("fcsContent") && req.getString("fcsContent").equals("true")) {
            skipUpdateTrainingUserQuota = true;
        }

        return skipUpdateTrainingUserQuota;
    }

    /**
     * Throws for the first failing rule: content quota, a link whose source is missing, training
     * user quota, learner permission, date window, disabled virtual classrooms, learning path
     * access, or review mode, whose NoRetry map-content turns into review playback.
     */
    private static void checkSco(Context ctx, ActionRequest req, Row sco, boolean isTraining, String folder) throws Exception {
        QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ID), null, 2, 1L);
        Row scoToCheck = sco;
        // Links and events are judged by their source; a missing source ends the check for an
        // event but fails a link.
        if (sco.getString(Sco.TYPE).equals(Sco.TYPE_LINK) || sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
            try {
                // Check to see if source sco for a link is valid.
                scoToCheck = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
            }
            catch (StatusException.NoData e) {
                // A missing source ends the check for events,
                // but is an error for links.
                if (sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                    return;
                }
                else {
                    throw e;
                }
            }
        }

        // An event requested without a folder is judged as training by its source, not by the
        // caller's flag.
        if ((folder == null || folder.length() == 0) && sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)){
            isTraining = ScoDAL.isTraining(ctx, scoToCheck);
        }

        // The training rules apply only to logged-in users.
        if (isTraining && ctx.isLoggedIn()) {
            if (!skipUpdateTrainingUserQuota(req, sco, Sco.TYPE_LINK)) {
                QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ACCOUNT_ID), AclQuota.TYPE_TRAINING_USER, 0, 1L);
            }

            try {
                // Non-guest users need learner permission
                if ( !(Principal.TYPE_GUEST.equals(ctx.getUserType()))) {
                    ctx.checkPermissions(Context.Perm.LEARNER, ctx.getUser());
                }
            }
            catch (StatusException.NoAccess e) {
                throw new StatusException.NoAccess.NoLearnerAccess();
            }

            // The begin and end dates are not enforced for virtual classroom
            // meetings.
            if (!Sco.TYPE_MEETING.equals(scoToCheck.getString(Sco.TYPE)) || !Sco.ICON_VIRTUAL_CLASSROOM.equals(scoToCheck.getString(Sco.ICON))) {
                // The dates are those of the sco itself, not its source, and are skipped when the
                // source is a virtual classroom meeting.
                if (!sco.isNull(Sco.DATE_BEGIN) && ctx.getDate().before(sco.getDate(Sco.DATE_BEGIN))) {
                    throw new StatusException.NoAccess.ScoNotStarted();
                }

                if (!sco.isNull(Sco.DATE_END) && ctx.getDate().after(sco.getDate(Sco.DATE_END))) {
                    throw new StatusException.NoAccess.ScoExpired();
                }
            }

            // Checking if classroom/virtual classroom feature is enabled or disabled

            if ((Sco.TYPE_MEETING.equals(scoToCheck.getString(Sco.TYPE)) || Sco.ICON_VIRTUAL_CLASSROOM.equals(scoToCheck.getString(Sco.ICON)))
                    && !VirtualClassroomManager.isVirtualClassroomFeatureEnabled(ctx, new Account(ctx.getAccount()))) {
                // Any meeting or virtual classroom source needs the feature enabled on the user's
                // account.
                throw new StatusException.NoAccess.VirtualClassroomFeatureDisabled();
            }

            // Content and curricula also check learning path access and, through
            // checkScoReviewMode, retries and completion.
            if (Sco.TYPE_CONTENT.equals(scoToCheck.getString(Sco.TYPE)) || Sco.TYPE_CURRICULUM.equals(scoToCheck.getString(Sco.TYPE))) {
                LearningPathManager.checkUserLearningPathAccess(ctx, new Sco(sco.getId(Sco.ID)));
                checkScoReviewMode(ctx, sco);
            }
        }
    }
    
    /**
     * checks if urlPath follows the tracking receipt type URL pattern specified
     * by trackingUrlPattern
     * 
     * @param urlPath
     *            The URL path part of the incoming request
     * @return If pattern match is successful, a ScoReceipt object with the
     *         tracking URL path as key, otherwise null.
     */
    public static ScoReceipt isTrackingUrlPath(String urlPath) throws Exception {
        ScoReceipt receipt = null;

        // The quick "/t" test avoids running the pattern on most paths.
        if (-1 == urlPath.indexOf("/t")) {
            return receipt;
        }

        Matcher trackingUrlMatcher = trackingUrlPattern.matcher(urlPath);

        if (trackingUrlMatcher.lookingAt()) {
            logger.debug("URL path is tracking receipt type (" + urlPath + ")");
            // Group 2, e.g. "/tabcdef.ghijkl/", is the receipt key; group 1 is an optional /_a
            // prefix.
            receipt = new ScoReceipt(trackingUrlMatcher.group(2));
        }
        return receipt;
    }

    /**
     * If the receipt's action id is not null, the action is set back to the
     * new status and the action id is cleared on the receipt.
     * 
     * @throws <b>StatusException.NoAccess.ScoExpired </b> If return receipt date is past.
     */
    private static void processReturnReceipt(Context ctx, Row receipt) throws Exception {
        // Expiry is checked first, so an expired receipt never re-queues its action.
        if (receipt.getDate(ScoReceipt.DATE_EXPIRED).before(ctx.getDate())) {
            throw new StatusException.NoAccess.ScoExpired();
        }

        if (receipt.isNull(ScoReceipt.ACTION_ID)) {
            return;
        }

        // The action is set back to new and its id cleared from the receipt, so only the first
        // visit after that re-queues it.
        Action sendReceipt = new Action(receipt.getId(ScoReceipt.ACTION_ID));

        sendReceipt.set(Action.STATUS, Action.STATUS_NEW);
        ctx.update(sendReceipt);

        // Clear the action id
        ScoReceipt scoReceipt = new ScoReceipt(receipt.getString(ScoReceipt.URL_PATH));

        scoReceipt.setNull(ScoReceipt.ACTION_ID);
        ctx.update(scoReceipt);
    }

    /**
     * Checks access by case, first match only: access key; event image folders; links and events;
     * custom logos; source or input folders; the output folder. Other folders get no check here.
     * It may rewrite folder, which the caller then uses for the asset lookup.
     */
    private static void checkPermissions(Context ctx, ActionRequest req, Row scoRow, String type, String icon, StringBuilder folder) throws Exception {

        Id sco = scoRow.getId(Sco.ID);
        String assetType = getAssetTypeFromFolder(folder.toString());

        if (req.contains(AccessKey.ACCESS_KEY)) {
            AccessKeyManager.checkAccessKey(ctx, sco, req.getString(AccessKey.ACCESS_KEY));
        }
        else if (folder.toString().equals("event/")
                && (req.getString("path").contains("/event_listing") || req.getString("path").contains("/event_banner_small")
                        || req.getString("path").contains("/event_banner_large") || req.getString("path").contains("/speaker_image"))) {
            // If the access is for event/listing, event/banner_small,
            // event/banner_large or event/speaker_image folder, it should be
            // treated as a case similar to the output folder.
            try {
                ctx.checkPermissions(Context.Perm.REGISTER, sco);
            }
            catch (StatusException.NoAccess e) {
                // Fall back to the second permission check when the first is
                // denied.
                ctx.checkPermissions(Context.Perm.MODIFY, sco);
            }

            // Event image folders need REGISTER or MODIFY and are then served from the output
            // folder.
            folder.replace(0, folder.length(), ScoAsset.TYPE_OUTPUT + "/");
        }
        else if (Sco.TYPE_LINK.equals(type) || Sco.TYPE_EVENT.equals(type)) {

            try {
                // An unregistered event user is redirected to the event login page with
                // errMsgNotRegistered.
                if (Sco.TYPE_EVENT.equals(type) && !EventManager.isRegistered(ctx, sco, ctx.getUser())) {
                    String redirectUrl = CQManager.getCQRedirectUrl(CQManager.getEventCQPublishUrl(ctx, scoRow.getId(Sco.ID)), scoRow, "event_login.html", req.getMap(), ctx)
                            + "&msg=errMsgNotRegistered";
                    throw new StatusException.CQRedirect(redirectUrl);
                }
                ctx.checkPermissions(Context.Perm.VIEW, sco);
            }
            catch (StatusException.NoAccess.Denied e) {
                // A denied event user may still proceed to the waiting room when allowed to knock.
                if (Sco.TYPE_EVENT.equals(type)) {
                    if (EventManager.allowUserToKnock(sco, ctx)) {
                        // allow users to proceed to waiting room if knock
                        // permission is present.
                    }
                    else {
                        // knocking is not allowed for this user
                        throw e;
                    }
                }
                else {
                    // links have no knock fallback
                    throw e;
                }
            }
            catch (StatusException.NoAccess.NoLogin e) {
                // An event tolerates a NoLogin failure and lets the anonymous user through.
                if (Sco.TYPE_LINK.equals(type)) {
                    // links require a login
                    throw e;
                }
            }
        }
        else if (folder.toString().equals("custom/") && Sco.ICON_LOGOS.equals(icon)) {
            // Custom logos need no check and are served from the output folder.
            folder.replace(0, folder.length(), ScoAsset.TYPE_OUTPUT + "/");
        }
        else if (ScoAsset.TYPE_SOURCE.equals(assetType) || ScoAsset.TYPE_INPUT.equals(assetType)) {
            // Source and input of these icons need the view permission only;
            // other icons need the stronger check.
            String[] aryViewSource = {Sco.ICON_PDF2SWF, Sco.ICON_PDF, Sco.ICON_SCORM, Sco.ICON_PRODUCER, Sco.ICON_PRODUCER_HTML, Sco.ICON_PRODUCER_HYBRID, Sco.ICON_PRESENTATION_HTML,
                    Sco.ICON_CAPTIVATE, Sco.ICON_CAPTIVATE_HTML5, Sco.ICON_CAPTIVATE_HTML5S, Sco.ICON_CAPTIVATE_HYBRID, Sco.ICON_ATTACHMENT };

            // Source and input folders of these icons need VIEW; other icons need MODIFY.
            if (Arrays.asList(aryViewSource).contains(icon)) {
                ctx.checkPermissions(Context.Perm.VIEW, sco);
            }
            else {
                ctx.checkPermissions(Context.Perm.MODIFY, sco);
            }
        }
        else if (ScoAsset.TYPE_OUTPUT.equals(assetType)) {
            ctx.checkPermissions(Context.Perm.VIEW, sco);
        }
    }

    /**
     * Given a path, determines the longest mappable folder named in it.
     * 
     * @param path
     *            the full path to the file we want to map
     * @param folder
     *            a buffer where we will store the portion of the path referring
     *            to the folder containing the file
     * @return the prefix of the path up to and including the slash in
     *         front of the folder name, or the whole path if none matches
     */
    private static String getMappableFolder(String path, StringBuilder folder) {
        // Every key is tried, and the longest one found anywhere in the path wins, with ties going
        // to the later key in iteration order.
        String bestMatch = null;
        int bestIndex = -1;
        Iterator<String> i = MAPPABLE_FOLDERS.keySet().iterator();
        while (i.hasNext()) {
            String mapFolder = i.next();
            // e.g. "/p/event/registration.html/" matches both "event/" and
            // "event/registration.html/" and picks the latter, returning "/p/".
            int index = path.indexOf("/" + mapFolder);

            if (index >= 0 && (bestMatch == null || bestMatch.length() <= mapFolder.length())) {
                bestMatch = mapFolder;
                bestIndex = index;
            }
        }

        if (bestMatch != null) {
            folder.append(bestMatch);
            return path.substring(0, bestIndex + 1);
        }
        else {
            // With no match folder is emptied and the whole path returned, which map-content
            // treats as the default folder.
            folder.setLength(0);  // reset
            return path;
        }
    }
    
    /**
     * Returns null for an empty or unknown folder.
     */
    public static String getAssetTypeFromFolder(String folder) {
        return MAPPABLE_FOLDERS.get(folder);
    }

    private static String getDefaultFolder() {
        return "default/";
    }

    private static String getDefaultAssetType() {
        return DataManager.getAssetTypeFromFolder(getDefaultFolder());
    }

    /**
     * Returns whether the String input is a valid asset folder
     * 
     * @param folder
     *            Name of the folder
     * @return True if the input string is one of the ScoAsset enum types else false
     */
    public static boolean isValidAssetFolder(String folder) {
        return (folder == null) ? false : ScoAsset.ENUM_TYPE.contains(folder);
    }

    /**
     * Finds the first breeze-manifest.xml among the counted file rows and returns its folder as an
     * absolute path, resolved against the working directory when relative; null when there is no
     * manifest or it has no folder.
     */
    public static String getClientBasePath(ActionRequest req) throws Exception {
        Iterator i = req.getRows().iterator();

        for (int j = 0; j < req.getCount("file"); j++) {
            String name = ((Row) i.next()).getString("file");
            java.io.File f = new java.io.File(name);
            String filename = f.getName();

            if (filename.equals("breeze-manifest.xml")) {
                String parent = f.getParent();

                if (null != parent && parent.length() > 0) {
                    return new java.io.File(parent, "/").getAbsolutePath();
                }
                return null;
            }
        }
        return null;
    }

    private static class ProvideIdentityTicket extends ActionHandler
    {
        public String getName()
        {
            return "provide-identity-ticket";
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
            return "SCO";
        }

        /**
         * Reuses the transcript's token or generates and stores a new one; when storing fails with
         * NoData the stored token is read again. Any other failure is logged and leaves a null
         * token in the response.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Id transcriptId = req.getId(Transcript.ID);
            String ticket = req.getString(Transcript.TICKET);
            Row identityTicket = null;
            Row itRow = null;
            String token = null;


            try
            {
                boolean idTokenFound = true;

                try
                {
                    itRow = ScoDAL.getIdentityTicketByTranscript(ctx, transcriptId);
                    token = itRow.getString(IdentityTicket.TOKEN);
                }
                catch (StatusException.NoData exNoData)
                {
                    // No identity ticket was found.  We need to generate one
                    token = IdentityTicket.generateToken();
                    try
                    {
                        // A NoData while adding falls back to reading the stored ticket below.
                        ScoDAL.addIdentityTicket(ctx, transcriptId, token );
                    }
                    catch (StatusException.NoData exNoDataA)
                    {
                        // Adding failed; fetch the existing identity ticket below instead
                        token = null;
                        idTokenFound = false;
                    }

                }
                if (!idTokenFound) {
                    itRow = ScoDAL.getIdentityTicketByTranscript(ctx, transcriptId);
                    token = itRow.getString(IdentityTicket.TOKEN);
                }
            }
            catch (Exception ex)
            {
                DataManager.logger.warn("Multiple identity tickets returned for transcript " + transcriptId);
            }

            // The row is added even when token is null.
            Row tokenRow = Row.emptyRow();
            tokenRow.set(IdentityTicket.TOKEN, token);
            resp.add("identity-ticket", tokenRow);

        }

    }

    /**
     * Makes path absolute and returns the part after basePath when it starts with it, e.g. base
     * "/w/pkg" and "pkg/a/b.swf" with working directory /w give "/a/b.swf"; otherwise just the
     * file name "b.swf".
     */
    public static String getUploadPath(String basePath, String path) throws Exception
    {
        File f = new File(path);
        path = f.getAbsolutePath();
        if (basePath != null && path.startsWith(basePath))
            return path.substring(basePath.length());
        return f.getName();
    }
    /**
     * Keys are asset types; a later asset of the same type replaces an earlier one.
     */
    public static Map getScoAssets(Context ctx, Id sco) throws Exception
    {
        Map assetMap = new HashMap();
        Rows assets = ScoDAL.getScoAssets(ctx, sco, false);
        for (Iterator i = assets.iterator(); i.hasNext();)
        {
            Row asset = (Row) i.next();
            assetMap.put(asset.getString(ScoAsset.TYPE), asset);
        }
        return assetMap;
    }
    public static Asset getAsset(Context ctx, Id sco, String type) throws Exception
    {
        return new Asset(ScoDAL.getAsset(ctx, sco, type));
    }
    /**
     * Looks up the sco's current version and passes it both to newAsset and to ScoDAL.
     */
    public static Asset createAsset(Context ctx, Id scoId, String type) throws Exception
    {
        // the missing asset of the sco's current version, where getAsset finds it next time
        long version = ctx.fetch(new Sco(scoId)).getLong(Sco.VERSION);
        return ScoDAL.createAsset(ctx, scoId, type, newAsset(ctx, scoId, type, version), version);
    }
    /**
     * version -1 or 0 follows newAsset's rules; ScoDAL receives no version here.
     */
    public static Asset createAsset(Context ctx, Id scoId, String type, long version) throws Exception
    {
        return ScoDAL.createAsset(ctx, scoId, type, newAsset(ctx, scoId, type, version));
    }
    /**
     * The path is "<account id>/<sco id>" plus a version part and, when versioned, the type: -1
     * gives "12/34-V/" (just "12/34/" for meetings), 0 takes the highest version plus one, e.g.
     * "12/34-3/<type>/", and other values are used as given.
     */
    public static Asset newAsset(Context ctx, Id scoId, String type, long version) throws Exception
    {
        Sco sco = new Sco(ctx, ctx.fetch(new Sco(scoId)));
        Id acct = getScoAccount(ctx, sco);
        Asset asset = new Asset(ctx.getNextId());
        String path = acct.getDatabaseId() + "/" + sco.getDatabaseId();
        if (version == -1)
        {
            if (!Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE)))
                path += "-V";
        }
        else
        {
            if (version == 0)
            {
                version = ScoManager.getMaxVersion(ctx, scoId) + 1;
            }
            path += "-" + version;
        }
        path += "/";
        if (version != -1)
        {
            path += type + "/";
        }
        // A new asset starts with zero files and bytes, and its id comes from ctx.getNextId.
        asset.set(Asset.PHYSICAL_PATH, path)
                .set(Asset.FILE_COUNT, 0L)
                .set(Asset.BYTE_COUNT, 0L);
        return asset;
    }
    public static Id getScoAccount(Context ctx, Sco sco) throws Exception
    {
        return ScoDAL.getAccount(ctx, sco);
    }
    public static String getAssetAccount(Context ctx, Asset asset) throws Exception
    {
        return ScoDAL.getAssetAccount(ctx, asset);
    }

    /**
     * Each '/'-separated segment is URL-encoded and the segments rejoined with '/', e.g. "my
     * dir/a+b.swf" becomes "my+dir/a%2Bb.swf"; a leading slash survives as an empty first segment,
     * and trailing slashes are dropped because split removes trailing empty strings.
     */
    private static String pathEncode(String path) throws Exception
    {
        StringBuilder sb = new StringBuilder(64);
        String[] parts = path.split("[\\/]");
        for (int i = 0; i < parts.length; i++)
        {
            sb.append(URLEncoder.encode(parts[i], "utf-8")).append('/');
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Same encoding as pathEncode, open to other classes.
     */
    public static String pathEncodePublic(String path) throws Exception
    {
        StringBuilder sb = new StringBuilder(64);
        String[] parts = path.split("[\\/]");
        for (int i = 0; i < parts.length; i++)
        {
            sb.append(URLEncoder.encode(parts[i], "utf-8")).append('/');
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * e.g. "a=1&capi_player=x&b" sets a, capi_player and b (empty) on extra and returns "a=1&b=";
     * a value with another '=' keeps only its first part.
     */
    private static String setContentParameters(String parameters, Row extra) throws Exception{
        String contentParameters = "";
        String contentParameterPairs;
        String[] parts = parameters.split("&");
        for (int i = 0; i < parts.length; ++i) {
            contentParameterPairs = "";
            String[] pairs = parts[i].split("=");
            if(pairs.length > 1 ){
                extra.set(pairs[0].toString(), pairs[1].toString());
                if(!pairs[0].toString().toLowerCase().equals("capi_player")){
                    contentParameterPairs = pairs[0].toString() + "=" +pairs[1].toString();
                }
            }
            else {
                try{
                    extra.set(pairs[0].toString(), "");
                    contentParameterPairs = pairs[0].toString() +"=";
                }
                catch(Exception ex){
                }
            }
            // The '&' is added only between two non-empty pairs, so a skipped capi_player leaves
            // no stray separator.
            if(!contentParameters.equals("") && !contentParameterPairs.equals("")){
                contentParameters += "&";
            }
            contentParameters += contentParameterPairs;
        }
        return contentParameters;
    }
    /**
     * Picks the entry file of the default asset: live viewers prefer XML, then SWF, then JPEG,
     * others PDF, then SWF, then HTML, else the default.entry key. It also records the streamed
     * file, size, mime type, content parameters and base in extra.
     */
    public static String getFileName(Context ctx, ActionRequest req, Row sco, Row extra) throws Exception{
        String assetType = DataManager.getDefaultAssetType();
        String folder = DataManager.getDefaultFolder();
        Map assetEntryMap = ScoDAL.getAssetEntries(ctx, sco.getId(Sco.ID), assetType);
        String key = null;
        // Without a viewer parameter the internal viewer is assumed.
        String viewer = req.contains("viewer") ? req.getString("viewer") : "internal";
        boolean liveApp = "live".equals(viewer);
        if (liveApp) {
            if (assetEntryMap.containsKey("text/xml")) {
                key = "text/xml";
            } else if (assetEntryMap.containsKey("application/x-shockwave-flash")) {
                key = "application/x-shockwave-flash";
            } else if (assetEntryMap.containsKey("image/jpeg")) {
                key = "image/jpeg";
            } else {
                key = "default.entry";
            }
        } else if (assetEntryMap.containsKey("application/pdf")) {
            key = "application/pdf";
        } else if (assetEntryMap.containsKey("application/x-shockwave-flash")) {
            key = "application/x-shockwave-flash";
        } else if (assetEntryMap.containsKey("text/html")) {
            key = "text/html";
        } else {
            key = "default.entry";
        }
        if (null == key) {
            throw new StatusException.NoData();
        } else {
            // An FLV takes its size from its own entry for live viewers and from the chosen entry
            // otherwise.
            if (assetEntryMap.containsKey("video/x-flv")) {
                Row entry = (Row) assetEntryMap.get("video/x-flv");
                extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
                Row sizeEntry;
                if (liveApp) {
                    sizeEntry = (Row) assetEntryMap.get("video/x-flv");
                } else {
                    sizeEntry = (Row) assetEntryMap.get(key);
                }
                extra.set("width", sizeEntry.getString(AssetEntry.WIDTH));
                extra.set("height", sizeEntry.getString(AssetEntry.HEIGHT));
            } else if (assetEntryMap.containsKey("video/mp4")) {
                Row entry = (Row) assetEntryMap.get("video/mp4");
                extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
                Row sizeEntry = (Row) assetEntryMap.get("video/mp4");
                // An MP4 uses its own size only when both width and height are set.
                if (sizeEntry.getString(AssetEntry.WIDTH) != null && sizeEntry.getString(AssetEntry.HEIGHT) != null) {
                    extra.set("width", sizeEntry.getString(AssetEntry.WIDTH));
                    extra.set("height", sizeEntry.getString(AssetEntry.HEIGHT));
                } else {
                    sizeEntry = (Row) assetEntryMap.get(key);
                    extra.set("width", sizeEntry.getString(AssetEntry.WIDTH));
                    extra.set("height", sizeEntry.getString(AssetEntry.HEIGHT));
                }
            } else {
                // Otherwise a flashcom source or MP3 may still be streamed, and the size comes
                // from the chosen entry.
                if (assetEntryMap.containsKey("text/x-flashcom-source")) {
                    Row entry = (Row) assetEntryMap.get("text/x-flashcom-source");
                    extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
                } else if (assetEntryMap.containsKey("audio/mpeg")) {
                    Row entry = (Row) assetEntryMap.get("audio/mpeg");
                    extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
                }
                Row entry = (Row) assetEntryMap.get(key);
                extra.set("width", entry.getString(AssetEntry.WIDTH));
                extra.set("height", entry.getString(AssetEntry.HEIGHT));
            }
            Row entry = (Row) assetEntryMap.get(key);
            String file = null;
            // Non-live viewers prefer the HTML5 file and live viewers the SWF file; otherwise the
            // plain file name is used.
            if (entry.getString(AssetEntry.FILENAME_HTML5) != null && !"".equals(entry.getString(AssetEntry.FILENAME_HTML5)) && !liveApp) {
                extra.set("mime-type", entry.getString(AssetEntry.MIMETYPE_HTML5));
                file = pathEncode(entry.getString(AssetEntry.FILENAME_HTML5));
            } else if (entry.getString(AssetEntry.FILENAME_SWF) != null && !"".equals(entry.getString(AssetEntry.FILENAME_SWF)) && liveApp) {
                extra.set("mime-type", entry.getString(AssetEntry.MIMETYPE_SWF));
                file = pathEncode(entry.getString(AssetEntry.FILENAME_SWF));
            } else {
                extra.set("mime-type", entry.getString(AssetEntry.MIMETYPE));
                file = pathEncode(entry.getString(AssetEntry.FILENAME));
            }
            extra.set("content-parameters", entry.getString(AssetEntry.PARAMETERS));
            // An absolute file is returned as it is; otherwise it gets the default folder, e.g.
            // "index.html" becomes "default/index.html".
            if (file.startsWith("/")) {
                return file;
            }
            extra.set("base", folder);
            return folder + file;
        }
    }

    /**
     * Throws NoRetry when the sco reached its retry limit, or when training content or a
     * curriculum is already past its first attempt; map-content catches it to open the sco in
     * review mode.
     */
    public static void checkScoReviewMode(Context ctx, Row sco) throws Exception {
        boolean isTraining = false;
        Row scoToCheck = sco;
        if (sco.getString(Sco.TYPE).equals(Sco.TYPE_LINK) || sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
            // Check the source sco
            scoToCheck = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));

        }

        // The retry limit is read from the sco itself, not its source.
        if (sco.isNull(Sco.MAX_RETRIES) == false) {
            if (ScoDAL.reachedMaxRetries(ctx, sco)) {
                throw new StatusException.NoAccess.NoRetry();
            }
        }

        isTraining = ScoDAL.isTraining(ctx, scoToCheck);

        if (isTraining) {
            if (Sco.TYPE_CONTENT.equals(scoToCheck.getString(Sco.TYPE))) {
                // Review mode starts true and only a missing latest transcript clears it, so any
                // existing source transcript means review unless the link rule below decides.
                boolean isReviewMode = true;
                Row transcript = null;

                try {
                    // want to check for the latest transcript
                    transcript = ScoDAL.getTranscriptFromSession(ctx, scoToCheck.getId(Sco.ID), true, false);
                } catch (StatusException.NoData ex) {
                    isReviewMode = false;
                }

                if (sco.getString(Sco.TYPE).equals(Sco.TYPE_LINK)) {
                    // check whether the link's own transcript is in review mode
                    Row linkTranscript = null;
                    try {
                        // The link transcript is the user's own for the link sco.
                        linkTranscript = ScoDAL.getTranscriptByScoAndPrincipal(ctx, sco.getId(Sco.ID), ctx.getUser(), false);
                    } catch (StatusException.NoData ex) {
                        // No link transcript; a review-mode source transcript still blocks access
                        if (isReviewMode) {
                            throw new StatusException.NoAccess.NoRetry();
                        }
                    }
                    if (linkTranscript != null) {
                        boolean isLinkInReviewMode = false;
                        // Completed, passed and review all count as done for the link.
                        if (linkTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)
                            || linkTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED)
                            || linkTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_REVIEW))
                        {
                            isLinkInReviewMode = true;
                        }
                        else
                        {
                            isLinkInReviewMode = false;
                        }

                        if (transcript != null) {
                            // The link transcript only decides when it was created after the latest
                            // source transcript; otherwise the source transcript's review mode prevails.
                            if (linkTranscript.getDate(Transcript.DATE_CREATED).after(transcript.getDate(Transcript.DATE_CREATED))) {
                                isReviewMode = isLinkInReviewMode;
                            }
                        } else {
                            isReviewMode = isLinkInReviewMode;
                        }
                    }
                }
                if (isReviewMode) {
                    throw new StatusException.NoAccess.NoRetry();
                }
            } else if (Sco.TYPE_CURRICULUM.equals(scoToCheck.getString(Sco.TYPE))) {
                // A curriculum transcript in any state other than incomplete means review; none
                // means a first attempt.
                boolean isReviewMode = false;
                try {
                    Row curriculumTranscript = ScoDAL.getEvilCurriculumTranscriptFromSession(ctx, scoToCheck.getId(Sco.ID), true);
                    if (!curriculumTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_INCOMPLETE)) {
                        isReviewMode = true;
                    } else {
                        isReviewMode = false;
                    }
                } catch (StatusException.NoData ex) {
                    isReviewMode = false;
                }
                if (isReviewMode) {
                    throw new StatusException.NoAccess.NoRetry();
                }
            }
        }
    }

    /**
     *  Trims the guest name and prefixes it with ConfigProperty.meetingGuestNamePrefix
     *  and a space, unless its lower-cased form already starts with that prefix.
     */
    public static String fixGuestName (String guestName) {

        String prefix = ConfigProperty.meetingGuestNamePrefix;

        guestName = guestName.trim();

        // The name is lower-cased but the prefix is not; e.g. with prefix "guest", " Ann " becomes
        // "guest Ann" and "Guest Ann" is kept.
        if (guestName.toLowerCase().startsWith(prefix)) {
            return guestName;
        }

        return prefix + " " + guestName;
    }

    /**
     * Accepts the plain passcode or the "$$::<encrypted session id>::<encrypted passcode>" form;
     * the encrypted form must decrypt to this session's id and to the valid passcode, so a value
     * made for one session fails in another.
     */
    private static void validateEncryptedPasscode(Context ctx, ActionRequest req, String sessionId, String validPasscode, String passcodeParam) throws Exception
    {
        // A missing passcode is reported as NoPasscode rather than as a wrong one.
        if (passcodeParam == null) throw new StatusException.NoAccess.NoPasscode();
        
        if (passcodeParam.startsWith("$$")) // this string will contain the passcode-session id combination
        {
            String decryptedSessionId = null;
            String decryptedPasscode = null;
            try
            {                       
                String initVector = ACLDAL.getPasscodeInitVectorValue(ctx,req.getId(Sco.ID));                
                // "$$::s::p".split("::") gives "$$", "s" and "p", so index 1 is the session part
                // and index 2 the passcode part; any decryption failure is reported as a wrong
                // passcode.
                decryptedPasscode = CryptoUtil.decryptAESStringByInitVectorOrDefault(passcodeParam.split("::")[2],initVector);                
                decryptedSessionId = CryptoUtil.decryptAESStringByInitVectorOrDefault(passcodeParam.split("::")[1],initVector);               
            }
            catch (Exception ex)
            {
                //intentional - use validation error message as if we are not able to decrypt
                throw new StatusException.Invalid.Passcode(FieldName.AF_MEETING_PASSCODE, 0);
            }             
            if (!decryptedSessionId.equals(sessionId))
                throw new StatusException.Invalid.Passcode(FieldName.AF_MEETING_PASSCODE, 0);
            if (!decryptedPasscode.equals(validPasscode))
                throw new StatusException.Invalid.Passcode(FieldName.AF_MEETING_PASSCODE, 0);
        }
        else if (!passcodeParam.equals(validPasscode))
        {
            // A plain passcode must equal the stored one exactly.
            throw new StatusException.Invalid.Passcode(FieldName.AF_MEETING_PASSCODE, 0);
        }
    }
    
    /**
     * Matches by suffix, so any path ending in one of the event pages or the catalog name counts.
     */
    public static boolean isEventUrl(String url)
    {
        if (   url.endsWith("event/event_info.html")
            || url.endsWith("event/registration.html")
            || url.endsWith("event/speaker_info.html")
            || url.endsWith("event/login.html")
            || url.endsWith("show-event-catalog")
        )
            return true;
        
        return false;
    }
    
    public static boolean isEventRegistration(String url)
    {
        return url.endsWith("event/registration.html");
    }
    
    public static boolean isEventLogin(String url)
    {
        return url.endsWith("event/login.html");
    }
    
    /**
     * Reads the sco's passcode field through acl-field-info and decrypts "#V1#" values; with no
     * passcode the recording is open. With one, a missing request value adds initialpasscode and
     * fails, and any submitted value may match, plain or in the "$$::" form.
     */
    public static void checkRecordingPasscode(Context ctx, ActionRequest req, ActionResponse resp, Row sco) throws Exception
	{
		String PASSCODE = "recording-passcode";

		String recPasscode = "";
		boolean passcodeFound = false;

		// Proxy viewers skip the passcode check
	    try {	    	
	    	
	    	// Proxy viewers skip the passcode check.
	    	if (ctx.getUserType() != null && ctx.getUserType().equals(Principal.TYPE_PROXY_VIEWER))
	    	{
	    		return;
	    	}
	    	ActionRequest aReq = new ActionRequest(Row.emptyRow(), ctx);
	    	ActionResponse aResp = new ActionResponse();
	    	aReq.set("filter-field-id", FieldName.AF_MEETING_PASSCODE);
	    	aReq.set(AclField.ID, sco.getString(Sco.ID));
	    	ctx.dispatch("acl-field-info", aReq, aResp);		
	    	Map aclF = aResp.getResultMap();
	    	// Exactly one result with at least one field is needed; otherwise no passcode is
	    	// found.
	    	if (aclF.size() == 1)
	    	{
	    		if (( (Object[]) aResp.getResultMap().get("acl-fields")).length > 0)
	    		{
	    			Map m = (Map) ((Object[]) aResp.getResultMap().get("acl-fields"))[0];
	    			String pc = (String) m.get(AclField.VALUE);
	    			if (null != pc && pc.length() > 0)
	    			{
	    				passcodeFound = true;
	    				if (pc.startsWith("#V1#"))
	    				{
	    					String initVector = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));
	    					recPasscode = CryptoUtil.decryptAESStringByInitVectorOrDefault(pc, initVector);	    					
	    					// store the passcode again when no init vector exists yet
	    					if(StringUtils.isBlank(initVector))
	    						ACLDAL.updateRecPasscodeAndInitVector(ctx, sco, recPasscode);								    					
	    				}
	    				else
	    				{
	    					recPasscode = pc;
	    				}
	    			}
	    		}
	    	}	    	
	    }
	    catch (Exception ex)
	    {
		// Lookup errors are ignored unless a passcode was found but could not be turned into a
		// non-empty value.
		logger.trace("Unable to get passcode for " + sco.getString(Sco.ID));
		if (passcodeFound && (recPasscode == null || recPasscode.length() == 0))
		{
		    throw new StatusException.Invalid.RecordingPasscode("passcode", 0);
		}
	    }
	    	    
	    if (recPasscode != null && recPasscode.length() > 0)
	    {
		String rpc = req.contains(PASSCODE) ? req.getString(PASSCODE) : null;

		// The initialpasscode row tells the client this is the first prompt rather than a wrong
		// entry.
		if (rpc == null)
		{
		    resp.add("initialpasscode", Row.emptyRow().set("initial", "true"));
		    throw new StatusException.Invalid.RecordingPasscode("passcode", 0);
		}
		else
		{
			try {
				String[] pcs = req.getMap().get(PASSCODE);
				boolean matchedPC = false;
				String val = null;
				for (String pc : pcs) {
					// Encrypted values whose session part does not decrypt to this session are
					// skipped.
					if (pc.startsWith("$$")) {
						String[] parts = rpc.split("::");
						String initVector = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));
						String sessionId = String.valueOf(ctx.getSession().getDatabaseId());
						if (!CryptoUtil.decryptAESStringByInitVectorOrDefault(parts[1],initVector).equals(sessionId))
							continue;
						val = CryptoUtil.decryptAESStringByInitVectorOrDefault(parts[2],initVector);
					} else
						val = pc;
					if (recPasscode.equals(val)) {
						matchedPC = true;
						break;
					}
				}
				if (!matchedPC)
					throw new StatusException.Invalid.RecordingPasscode("passcode", 0);

			} catch (Exception ex) {
				// Any error while matching, including a malformed encrypted value, is reported as
				// a wrong recording passcode.
				throw new StatusException.Invalid.RecordingPasscode("passcode", 0);
			}
		}
	    }
	}

}
