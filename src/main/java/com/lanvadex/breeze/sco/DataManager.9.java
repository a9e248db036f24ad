package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.meeting.RoomAssetManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.ScoReceipt;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.training.LearningPathManager;
import com.lanvadex.breeze.training.VirtualClassroomManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(DataManager.class);
    
    private static final Pattern trackingUrlPattern = Pattern.compile("(/_a\\d*)?(/t\\S{6}\\.\\S{6}/)");
    private static LastFCSChosen m_indexOfLastFcsHost = new LastFCSChosen();
    private static final Map<String, String> MAPPABLE_FOLDERS;
    
    private static class MapInfo extends ActionHandler {

        private static String evilGetAiccUrl(Context ctx, ActionRequest req, String base, Row sco) throws Exception {

            boolean isMeeting = Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE));
            boolean isPDF = false;
            String file = base;

            // For a PDF, only the last path segment is kept as the file name, which is appended
            // raw (not URL encoded) near the end of the URL.
            if (!isMeeting && base != null && base.toLowerCase().endsWith(".pdf")) {
                isPDF = true;
                if (base.lastIndexOf('/') > 0) {
                    file = file.substring(file.lastIndexOf('/') + 1, file.length());
                }
            }
            
            String ticket = req.getString(Transcript.TICKET);
            StringBuilder url = new StringBuilder();
            String scoNameValuePair = (req.contains("link-transcript-id")) ? "sco-id=" + sco.getString(Sco.ID) + "&link-transcript-id=" + req.getString("link-transcript-id")
                    : "sco-id=" + sco.getString(Sco.ID);
            // This variant joins the two ids with ';' instead of '&' because it is embedded inside
            // aicc_url, where a literal '&' would split the outer query.
            String scoNameValuePairEscaped = (req.contains("link-transcript-id")) ? "sco-id=" + sco.getString(Sco.ID) + ";" + req.getString("link-transcript-id")
                    : "sco-id=" + sco.getString(Sco.ID);
            // When the caller supplies aicc_url, this builder stays empty and is never used; the
            // "&airspeed=1" appended below then has no effect.
            StringBuilder aiccUrl = new StringBuilder((req.contains("aicc_url")) ? "" : "/servlet/verify?" + scoNameValuePairEscaped);

            if (!isMeeting) {
                aiccUrl.append("&airspeed=1");
            }

            url.append("aicc_url=").append(URLEncoder.encode(((req.contains("aicc_url")) ? req.getString("aicc_url") : ctx.getProto() + aiccUrl.toString())));

            if (!isMeeting) {
                StringBuilder q = new StringBuilder(300);
                q.append("/lmsproxy").append("?" + scoNameValuePair);
                q.append("&sid=").append(ticket).append("&qdata=");

                // aicc_sid defaults to the ticket; the lmsproxy query, which also carries the
                // ticket as sid, is appended only for non-PDF content, so a PDF launch never sees
                // it.
                url.append("&aicc_sid=").append((req.contains("aicc_sid")) ? req.getString("aicc_sid") : URLEncoder.encode(ticket)).append("&airspeed=1").append((isPDF) ? "" : URLEncoder.encode(q.toString()));

                // For non-PDF content the base is cut back to its directory (trailing slash kept)
                // so the player can resolve relative files; a path whose only slash is at index 0
                // is left whole.
                if (base != null && !isPDF) {
                    if (base.lastIndexOf('/') > 0) {
                        base = base.substring(0, base.lastIndexOf('/') + 1);
                    }

                    url.append("&baseurl=" + URLEncoder.encode(base));

                    url.append("&plugin=plugin.swf");
                }
            }

            // now all the parameters on the request
            String[] params = req.columns();

            // Every request parameter is echoed onto the URL except aicc_url and aicc_sid, which
            // were already written above; echoing them again would produce duplicate keys.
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
         * Doubles every '0' before turning '%' into "0x", so an escape such as "%20" becomes
         * "0x200"; doing it in the other order would double the zeros of the new "0x" markers.
         */
        private static String lmsEscape(String s) {
            return TextUtil
                    .replace(TextUtil.replace(URLEncoder.encode(s), "0", "00"), "%", "0x");
        }

        private static String getProxy(Context ctx, Id scoId) throws Exception {
            String proxy = ctx.getProxy();
            if (proxy == null)
                return null;

            String zoneId = Scheduler.getEdgeZone(proxy);
            Row edgeIds = CommServerDAL.getEdgeIds(ctx, scoId, zoneId);

            // With no primary edge recorded for this room and zone, edges are assigned now and the
            // result is returned directly.
            if (edgeIds.isNull("primary-edge-id")) {
                return RoomAssetManager.assignEdges(ctx, scoId, zoneId);
            }

            String edgeId = edgeIds.getString("primary-edge-id");
            // Falls back to the backup edge when the primary has no server, and to the request's
            // own proxy when both are down.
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
        
        // The RTMP sequence is chosen before proxy substitution so the RTMPS sequence gets the
        // same rewriting.
        String rtmpSeq = secureRtmp(scoAccountId, hostInfo.getString(Host.RTMP_SEQUENCE), hostInfo.getString(Host.EXTERNAL_NAME));
        
        // Behind a proxy, the host's external name is replaced by the proxy, then any "localhost"
        // entry is pointed at the external name; reversing the order would turn those entries into
        // the proxy too.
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
        synchronized (m_indexOfLastFcsHost) {
            List activeHosts = null;
            if (ConfigProperty.enableDesignatedServers) {
                activeHosts = Scheduler.getActiveHosts(Host.DESIGNATED_FUNCTION_CONTENT);
            }
            else {
                activeHosts = Scheduler.getActiveHosts(false);
            }
            // The index is advanced before use, so with three hosts a fresh counter picks index 1,
            // then 2, then 0. An empty host list makes the modulo throw ArithmeticException, and
            // the lock keeps concurrent callers from reading the same index.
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
        // Only accounts with the insecure-connection feature disabled get RTMPS; all others keep
        // the host's own sequence.
        if (!FeatureManager.isDisabled(acct, AccountFeature.FEATURE_INSECURE_CONNECTION)) {
            logger.info("DataManager Account " + acct.getDatabaseId() + " does not require RTMPS");
            return seq;
        }
        
        logger.info("DataManager Account " + acct.getDatabaseId() + " does require RTMPS");
        // The "/external-host" placeholder in the configured sequence is swapped for the host's
        // external name.
        return TextUtil.replace(ConfigProperty.rtmpsSequence, "/external-host", "/" + externalHostName);
    }

    private static Row getScoByUrl(Context ctx, String host, String path, StringBuilder basePath, StringBuilder folder) throws Exception {
        String originalPath = new String(path);
        String pathPrefix = null;
        Row sco = null;
        String requestedPath = path;
        boolean hostCheck = false;

        // Paths must be absolute; relative paths are reported as missing data rather than
        // resolved.
        if (!path.startsWith("/")) {
            throw new StatusException.NoData();
        }
        // A trailing slash is added so folder matching like "/output/" also finds a folder at the
        // very end of the path.
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        // From here on path is only the prefix before the mapped folder; folder holds the folder
        // name.
        path = getMappableFolder(path, folder);

        if (null != basePath) {
            basePath.append(path).append(folder);
        }

        // The zone check runs once against the request's zone, and again below against the content
        // account's zone.
        String redirectTo = ConfigProperty.getZoneRedirect(ctx.getZone(), host);

        if (null != redirectTo) {
            throw new StatusException.NoAccess.WrongZone(ctx.getZone());
        }

        // An "/_a..." account prefix in front of "/content/" is dropped so both forms parse alike.
        if (path.toLowerCase().startsWith("/_a") && path.toLowerCase().contains("/content/")) {
            path = path.substring(path.indexOf("/content/"));
        }

        if (path.toLowerCase().startsWith("/content/")) {
            StringTokenizer tok = new StringTokenizer(path, "/");

            // Tokens are "content", folder id, sco id in that order; fewer than three tokens
            // throws NoSuchElementException.
            tok.nextToken();
            sco = ctx.fetch(new Sco().set(Sco.FOLDER_ID, tok.nextToken()).set(Sco.ID, tok.nextToken()));
            int chop = 1;

            // Finds the index just past the third slash, so "/content/12/34/x/" is cut to
            // "/content/12/34/"; chop stays 0 once a slash is missing.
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

                // Fetching the receipt first means an unknown receipt fails before its action is
                // reset.
                processReturnReceipt(ctx, receiptRow);
            }
            else {
                sco = ScoManager.getScoByURL(ctx, path);
                // The host must match the account's domain only for plain URL lookups without the
                // "/_a" prefix; content-id and receipt paths skip it.
                hostCheck = !path.startsWith("/_a");
            }
        }

        Id account = sco.getId(Account.ID);
        Row accountInfo = ctx.fetch(new Account(account));
        long zone = accountInfo.getId(Account.ZONE_ID).getDatabaseId();

        if (null != ConfigProperty.getZoneRedirect(zone, host)) {
            throw new StatusException.NoAccess.WrongZone(zone);
        }

        if (hostCheck && !ConfigProperty.secureHost.equals(host)) {
            String scoHost = accountInfo.getString(Account.DOMAIN_NAME);

            // Any port in the account domain is stripped before comparing with the request host.
            if (scoHost.indexOf(':') > -1) {
                scoHost = scoHost.substring(0, scoHost.indexOf(':'));
            }

            if (!scoHost.equals(host)) {
                throw new StatusException.NoData();
            }
        }
        // HTTPS is required either globally or for HTTPS-admin servers where the account disallows
        // insecure connections; the console port is exempt.
        if (ConfigProperty.secureContentLogin || (ConfigProperty.adminProtocol.equals("https://") && FeatureManager.isDisabled(account, AccountFeature.FEATURE_INSECURE_CONNECTION))) {
            String reqProto = ctx.getProto();
            if (!(reqProto.toLowerCase().startsWith("https://")) && !ctx.isConsolePort()) {
                throw new StatusException.NoAccess.NotSecure(originalPath);
            }
        }

        GregorianCalendar cal = new GregorianCalendar();

        cal.setTime(accountInfo.getDate(Account.DATE_EXPIRED));
        // Access continues for a grace period past expiry: 5 days for trial accounts, 30 for
        // others. An account expiring on the 1st stays usable through the 31st of a 30-day month.
        cal.add(Calendar.DAY_OF_MONTH, (int) (AccountUtils.isTrialAccount(accountInfo.getString(Account.STATUS)) ? 5L : 30L));
        
        Date graceDate = cal.getTime();
        if (graceDate.before(ctx.getDate())) {
            throw new StatusException.NoAccess.AccountExpired();
        }

        return sco;
    }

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

    private static void checkSco(Context ctx, ActionRequest req, Row sco, boolean isTraining, String folder) throws Exception {
        // Quota is checked for every sco before any type-specific checks.
        QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ID), null, 2, 1L);
        Row scoToCheck = sco;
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

        // Only when no folder was requested does an event take its training status from its source
        // sco.
        if ((folder == null || folder.length() == 0) && sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)){
            isTraining = ScoDAL.isTraining(ctx, scoToCheck);
        }

        if (isTraining && ctx.isLoggedIn()) {
            if (!skipUpdateTrainingUserQuota(req, sco, Sco.TYPE_LINK)) {
                QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ACCOUNT_ID), AclQuota.TYPE_TRAINING_USER, 0, 1L);
            }

            try {
                // Non-guest users need learner permission
                if ( !(Principal.TYPE_GUEST.equals(ctx.getUserType()))) {
                    // Non-guest users must hold this permission bit; any NoAccess is reported as
                    // missing learner access.
                    ctx.checkPermissions(67108864L, ctx.getUser());
                }
            }
            catch (StatusException.NoAccess e) {
                throw new StatusException.NoAccess.NoLearnerAccess();
            }

            // The begin and end dates are not enforced for virtual classroom
            // meetings.
            if (!Sco.TYPE_MEETING.equals(scoToCheck.getString(Sco.TYPE)) || !Sco.ICON_VIRTUAL_CLASSROOM.equals(scoToCheck.getString(Sco.ICON))) {
                // Begin and end dates are read from the requested sco itself, not from the link's
                // source.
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
                throw new StatusException.NoAccess.VirtualClassroomFeatureDisabled();
            }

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

        // A quick substring test avoids running the regex on paths that cannot match.
        if (-1 == urlPath.indexOf("/t")) {
            return receipt;
        }

        Matcher trackingUrlMatcher = trackingUrlPattern.matcher(urlPath);

        // lookingAt anchors the match at the path start, so a receipt segment deeper in the path
        // is ignored; group 2 is the segment without the optional "/_a" prefix.
        if (trackingUrlMatcher.lookingAt()) {
            logger.debug("URL path is tracking receipt type (" + urlPath + ")");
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
        // An expired receipt is refused even when its action was already handled.
        if (receipt.getDate(ScoReceipt.DATE_EXPIRED).before(ctx.getDate())) {
            throw new StatusException.NoAccess.ScoExpired();
        }

        if (receipt.isNull(ScoReceipt.ACTION_ID)) {
            return;
        }

        Action sendReceipt = new Action(receipt.getId(ScoReceipt.ACTION_ID));

        sendReceipt.set(Action.STATUS, Action.STATUS_NEW);
        ctx.update(sendReceipt);

        // Clear the action id
        ScoReceipt scoReceipt = new ScoReceipt(receipt.getString(ScoReceipt.URL_PATH));

        scoReceipt.setNull(ScoReceipt.ACTION_ID);
        ctx.update(scoReceipt);
    }

    private static void checkPermissions(Context ctx, ActionRequest req, Row scoRow, String type, String icon, StringBuilder folder) throws Exception {

        Id sco = scoRow.getId(Sco.ID);
        String assetType = getAssetTypeFromFolder(folder.toString());

        // An access key takes precedence over every folder and type rule below.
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
                ctx.checkPermissions(16777216L, sco);
            }
            catch (StatusException.NoAccess e) {
                // Fall back to the second permission check when the first is
                // denied.
                ctx.checkPermissions(8L, sco);
            }

            // After permission is granted, the event folder is rewritten to the output folder so
            // later lookups treat it as output.
            folder.replace(0, folder.length(), ScoAsset.TYPE_OUTPUT + "/");
        }
        else if (Sco.TYPE_LINK.equals(type) || Sco.TYPE_EVENT.equals(type)) {

            try {
                if (Sco.TYPE_EVENT.equals(type) && !EventManager.isRegistered(ctx, sco, ctx.getUser())) {
                    String redirectUrl = CQManager.getCQRedirectUrl(CQManager.getEventCQPublishUrl(ctx, scoRow.getId(Sco.ID)), scoRow, "event_login.html", req.getMap(), ctx)
                            + "&msg=errMsgNotRegistered";
                    throw new StatusException.CQRedirect(redirectUrl);
                }
                // Unregistered event users are redirected before the view check, so the redirect
                // wins over a denial.
                ctx.checkPermissions(4L, sco);
            }
            catch (StatusException.NoAccess.Denied e) {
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
                // A missing login is fatal only for links; events continue without it.
                if (Sco.TYPE_LINK.equals(type)) {
                    // links require a login
                    throw e;
                }
            }
        }
        else if (folder.toString().equals("custom/") && Sco.ICON_LOGOS.equals(icon)) {
            // Custom logos are served as output with no permission check.
            folder.replace(0, folder.length(), ScoAsset.TYPE_OUTPUT + "/");
        }
        else if (ScoAsset.TYPE_SOURCE.equals(assetType) || ScoAsset.TYPE_INPUT.equals(assetType)) {
            // Source and input of these icons need the view permission only;
            // other icons need the stronger check.
            String[] aryViewSource = {Sco.ICON_PDF2SWF, Sco.ICON_PDF, Sco.ICON_SCORM, Sco.ICON_PRODUCER, Sco.ICON_PRODUCER_HTML, Sco.ICON_PRODUCER_HYBRID, Sco.ICON_PRESENTATION_HTML,
                    Sco.ICON_CAPTIVATE, Sco.ICON_CAPTIVATE_HTML5, Sco.ICON_CAPTIVATE_HTML5S, Sco.ICON_CAPTIVATE_HYBRID, Sco.ICON_ATTACHMENT };

            if (Arrays.asList(aryViewSource).contains(icon)) {
                ctx.checkPermissions(4L, sco);
            }
            else {
                ctx.checkPermissions(8L, sco);
            }
        }
        else if (ScoAsset.TYPE_OUTPUT.equals(assetType)) {
            ctx.checkPermissions(4L, sco);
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
        String bestMatch = null;
        int bestIndex = -1;
        Iterator<String> i = MAPPABLE_FOLDERS.keySet().iterator();
        while (i.hasNext()) {
            String mapFolder = i.next();
            int index = path.indexOf("/" + mapFolder);

            // "<=" lets a later key of equal length replace an earlier match; with equal lengths
            // the winner depends on map iteration order.
            if (index >= 0 && (bestMatch == null || bestMatch.length() <= mapFolder.length())) {
                bestMatch = mapFolder;
                bestIndex = index;
            }
        }

        if (bestMatch != null) {
            folder.append(bestMatch);
            // The returned prefix keeps the slash before the folder, so "/x/output/" yields "/x/".
            return path.substring(0, bestIndex + 1);
        }
        else {
            // Clearing the buffer means callers never see a stale folder from a previous call.
            folder.setLength(0);  // reset
            return path;
        }
    }
    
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

    public static String getClientBasePath(ActionRequest req) throws Exception {
        Iterator i = req.getRows().iterator();

        // Scans only as many rows as there are "file" values, assuming those come first; the first
        // manifest found decides the result, and a manifest with no parent yields null.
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

}
