/*
 * Serves stored content over HTTP by mapping a request path to a folder on disk, checking access,
 * then streaming the file with caching, range and download headers. service picks one of three
 * modes. A handler built with a parent runs that parent's action and sends one fixed file. A
 * request with download_type=zip bundles every contentUrl into one archive. Any other request goes
 * through sendMappedFile, which resolves the path from a per-session cache or the "map-content"
 * action and passes it to sendFile. When sendFile finds a mapped file missing, it drops the cached
 * mapping and re-enters sendMappedFile once with retry=true. A FileNotFoundException anywhere
 * below service becomes a zone redirect or a no-data status page rendered by the static default
 * handler.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.Link;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.LRUCache;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoReceipt;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.output.XMLOutputter;

public class ContentHandler extends Handler {

    private static final Logger logger = LogManager .getLogger( ContentHandler.class );

    /**
     * Chunk size used only when sendZippedContent copies the finished zip to the response: 64 ×
     * 1024 = 65,536 bytes per read.
     */
    private static int BUF_SIZE = 64 * 1024;

    /**
     * URL prefix served straight from ConfigProperty.webCommonPath without asking map-content or
     * the cache. sendFile also uses it to choose between the public and private map headers.
     */
    private static final String COMMON_PATH = "/common/";

    /**
     * A base URL containing this segment marks customization files. These get logo fallbacks, are
     * not cached when served from the common folder itself, and fall back to the common folder on
     * retry.
     */
    private static final String CUSTOM_PATH = "/custom/";

    /**
     * Request parameter that sends service to sendZippedContent when its value is "zip" in any
     * letter case.
     */
    private static final String DOWLOAD_TYPE = "download_type";

    /**
     * Repeatable request parameter; each value is one URI to resolve and place in the zipped
     * download.
     */
    private static final String CONTENT_URL = "contentUrl";

    /**
     * Logo file stems combined with the extensions below to build alternative file names in
     * sendMappedFile.
     */
    private static final String BANNER_LOGO = "banner_logo";

    /**
     * Replaced by LOGIN_LOGO in customization paths that lie outside the common folder.
     */
    private static final String CUSTOM_LOGIN_LOGO = "custom_login_logo";

    private static final String LOGIN_LOGO = "login_logo";

    private static final String IMG_LOGOPILL = "img_logoPill";

    /**
     * Extensions used to look for a .gif banner or a .jpg logo pill when the requested .png is
     * missing.
     */
    private static final String DOT_PNG = ".png";
    
    private static final String DOT_GIF = ".gif";
    
    private static final String DOT_JPG = ".jpg";

    /**
     * Compared with the lowercased request path, so the SWF login checks apply only below
     * "/common/flashlets/".
     */
    private static final String COMMON_FLASHLETS_PATH = COMMON_PATH + "flashlets/";

    private static final String SWF_EXTENSION = ".swf";

    /**
     * Prefix for this class's log messages.
     */
    private static final String LOG_HEADER = "ContentHandler";


    // formats for HTTP date headers
    private final static SimpleDateFormat [] formats = new SimpleDateFormat []
    {
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US), // RFC 1123
        new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US), // RFC 1036
        new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US), // ANSIC
    };


    /**
     * Shared fallback handler for status pages, launcher results and requests outside a mapping's
     * base URL. It is static and is reassigned each time the no-argument constructor runs, so
     * every instance uses the latest one.
     */
    private static Handler m_defaultHandler;
    /**
     * Maps a session cookie to that session's map of base URL to TranscriptMapping, sized by
     * ConfigProperty.cacheMap. It is read and written only inside the three synchronized mapping
     * methods, which serialize access across requests.
     */
    private static final Map m_sessions = new LRUCache(ConfigProperty.cacheMap);
    /**
     * Set only by the two-argument constructor; when it is non-null, service runs in fixed-file
     * mode.
     */
    private Handler m_parent = null;
    /**
     * Absolute path of the single file sent in fixed-file mode: webCommonPath followed by the
     * constructor's path.
     */
    private String  m_path = null;

    /**
     * Builds a fixed-file handler. Whenever the parent's action returns OK, the file at path
     * (relative to webCommonPath) is sent. A null path fails at construction rather than on the
     * first request.
     */
    public ContentHandler(Handler h, String path) throws Exception {
        if (null == path) {
            throw new Exception("'file' attribute must be specified with 'content' protocol.");
        }
        m_parent = h;
        // For example, path "/help/index.html" gives webCommonPath + "/help/index.html".
        m_path = ConfigProperty.webCommonPath + path;
    }

    /**
     * Builds the general content handler and replaces the static default handler with an HTML
     * handler for "/system/content"; the status-page fallbacks in this class go through that
     * object.
     */
    public ContentHandler() {
        m_defaultHandler = new HTMLHandler("/system/content");
    }

    /**
     * Entry point for every request. It dispatches to the mode chosen by m_parent and the
     * download_type parameter, and turns any FileNotFoundException into either a zone redirect or
     * a rendered no-data status page.
     */
    @Override
    public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp)
        throws Exception {
        try {
            // In fixed-file mode the parent parses and executes the request. Only an OK status
            // sends m_path; any other status is rendered by the parent. sendFile is called with no
            // mapping and retry=true, so a missing file throws here instead of re-mapping.
            if (null != m_parent) {
                ActionRequest areq = m_parent.parseRequest(ctx, req);
                ActionResponse aresp = m_parent.execute(ctx, areq);
                if (ActionResponse.OK == aresp.getStatus()) {
                    sendFile(null, m_path, true, ctx, servlet, req, resp);
                } else {
                    m_parent.parseResponse(ctx, areq, aresp, req, resp);
                }
            } else if (null != req.getParameter(DOWLOAD_TYPE)
                    && req.getParameter(DOWLOAD_TYPE).equalsIgnoreCase("zip")) {
                // Zip mode: all requested URIs are bundled into one attachment.
                sendZippedContent(ctx, servlet, req, resp, false);
            } else {
                // Set only on the single-mapped-file path, before sendMappedFile runs.
                SwfFileParser.setViewInHtml(true);
                sendMappedFile(ctx, servlet, req, resp, false);
            }
        } catch (FileNotFoundException fex) {
            // A zone that configures a redirect for this server name gets that redirect instead of
            // an error page.
            String redirectTo = ConfigProperty.getZoneRedirect(ctx.getZone(), req.getServerName());
            if (null != redirectTo) {
                RedirectHandler.sendZoneRedirect(ctx.getZone(), ctx, req, resp);
                return;
            }
            // Otherwise the default handler's status links are looked up by the no-data code. A
            // new HTML handler renders that page, with the no-data status set for display on a
            // response built from the raw request parameters.
            StatusException se = new StatusException.NoData();
            HTMLHandler h = (HTMLHandler) m_defaultHandler;
            Link l = h.m_feature.status.get(se.getCode());
            h = new HTMLHandler(l.destination);
            ActionRequest areq = new ActionRequest(req.getParameterMap(), ctx);
            ActionResponse aresp = new ActionResponse();
            aresp.setDisplayStatus(se);
            h.parseResponse(ctx, areq, aresp, req, resp);
        }
    }

    /**
     * Resolves each contentUrl through getFilePath and copies each resolved file into a new
     * temporary folder under the upload base path. It then zips the folder, streams the zip as an
     * attachment and queues transcript hits. A URL that no longer maps aborts the whole download
     * with FileNotFoundException before any response bytes are written.
     */
    private static void sendZippedContent(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp, boolean retry) throws Exception {
        String contentURLs[] = req.getParameterValues(CONTENT_URL);

        // create a temporary directory under the upload base path
        File defaultTempFolder = new File(MultipartHandler.m_basePath);
        // createTempFile reserves a unique name; deleting that file and creating a directory with
        // the same name yields a folder no other request uses.
        File tmpFolder = File.createTempFile("zipfolder", ".tmp", defaultTempFolder);
        tmpFolder.delete();
        tmpFolder.mkdir();
        // deleteOnExit only covers a JVM shutdown; the folder is removed explicitly once it has
        // been zipped.
        tmpFolder.deleteOnExit();

        // Mappings that contributed bytes are collected here and queued as hits only after the zip
        // has been streamed, so a failure partway records no hits.
        Vector<TranscriptMapping> downloadedTranscript = new Vector<TranscriptMapping>();

        for (int i = 0; i < contentURLs.length; i ++) {
            String uri = contentURLs[i];
            StringBuffer path = new StringBuffer();

            // getFilePath appends the resolved physical path to the buffer and returns the
            // mapping, or returns null when map-content refuses the path.
            TranscriptMapping m = getFilePath(ctx, servlet, req, resp, uri, path);
            if (m == null) {
                // The path is no longer available
                throw new FileNotFoundException();
            }

            // getFileFromCluster rejects paths outside the mapping's folder or the common folder,
            // substitutes #lang#, and installs the mapping's asset if it has one.
            String contentPath = getFileFromCluster(ctx, path.toString(), m);
            File file = new File (contentPath);

            File destFile = new File(tmpFolder + "\\" + file.getName());
            // Resolves name clashes between files with the same name. The first "notes.pdf" keeps
            // its name, the second becomes "notes1.pdf" and the third "notes2.pdf". A name without
            // an extension such as "README" gets dotPos at its end and an empty extension, giving
            // "README1".
            Integer count = 1;
            String filename = file.getName();
            int dotPos = filename.lastIndexOf('.');
            if (dotPos < 0) {
                // no extension
                dotPos = filename.length();
            }
            String ext = filename.substring(dotPos);

            while (destFile.exists()) {
                destFile = new File(tmpFolder + "\\" + filename.substring(0, dotPos) + (count ++).toString() + ext);
            }

            // Directories and missing files are skipped silently. The destination then does not
            // exist, length() returns 0, and the entry counts no bytes.
            if (file.exists() && !file.isDirectory()) {
                ShellUtil.copyFile (contentPath, destFile);
            }
            long size = destFile.length();
            // Only mapped content with a transcript id and a non-zero copied size counts toward
            // bytes downloaded. One mapping object shared by several URLs is incremented and added
            // once per URL.
            if (null != m.transcriptId && 0 != size) {
                m.incrementBytesDown(size);
                downloadedTranscript.add(m);
            }
        }

        // create a temporary file to store the zip
        File tmpZipFile = File.createTempFile("zipfile", ".zip");
        // Removed explicitly after streaming; deleteOnExit covers an exception thrown before that.
        tmpZipFile.deleteOnExit();
        ShellUtil.zip(tmpFolder, tmpZipFile);
        // remove the temp folder, no longer needed
        ShellUtil.delete (tmpFolder);

        // The attachment name is a localized message for the caller's language, not a name taken
        // from the files.
        String defaultDownloadZipFilename = (String)LocalizedMessages.getMessage(ctx.getLanguage(), "default-download-zipname", true);
        resp.setHeader("Content-Disposition", "attachment;filename=" + defaultDownloadZipFilename);

        // The MIME type comes from the temporary file's ".zip" name.
        resp.setContentType(ShellUtil.getMimeType(tmpZipFile.getName()));
        FileInputStream in  = new FileInputStream (tmpZipFile);

        try {
            OutputStream out = resp.getOutputStream();
            byte[] buf = new byte [BUF_SIZE];
            int len;
            // Copies until read returns -1. Only the input is closed; the response stream is left
            // to the container.
            while ((len = in.read(buf, 0, BUF_SIZE)) >= 0) {
                out.write(buf, 0, len);
            }
        } finally {
             in.close();
        }

        // remove the temp zip file, no longer needed
        tmpZipFile.delete();
        for (int i = 0; i < downloadedTranscript.size(); i ++) {
            TranscriptMapping transcriptMap = downloadedTranscript.get(i);
            if(null != transcriptMap.transcriptId) {
                // Queues each counted mapping on m_hitList, the same list sendMappedFile adds to
                // after a successful send.
                m_hitList.add(transcriptMap);
            }
        }
    }

    /**
     * Main path for single files. In order, it applies the event-URL account guard and the
     * welcome-page redirect, flags non-GET/HEAD methods, checks SWF logins, prefixes the account,
     * and resolves the mapping. It then handles failed mappings by status, checks downloads, picks
     * the physical path and applies logo fallbacks before calling sendFile. service calls it with
     * retry=false; sendFile calls it again with retry=true after dropping a missing file's
     * mapping, so one request maps at most twice.
     */
    private static void sendMappedFile(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp, boolean retry) throws Exception {

        // True for any method other than GET or HEAD. Such requests still go through mapping and
        // checks but return before anything is sent, unless the archive passcode check below
        // succeeds and clears the flag.
        boolean isDAV;

        // Redirect to the CQ error page when the account of the requested domain differs from the session account.
        if(DataManager.isEventUrl(req.getRequestURL().toString())){
            // For event URLs, the account owning the requested host is compared with the session's
            // account. A mismatch redirects to the configured publish server's error page, but
            // only when a publish URL is set. A configured URL without a trailing slash gets one
            // before the error page path is added.
            Id reqAccountId = AccountManager.getAccountByDomainName(ctx, req.getServerName()).getId(Account.ID);
            Id ctxAccountId = ctx.getAccount();
            if ( ( reqAccountId.getDatabaseId() != ctxAccountId.getDatabaseId() ) && ConfigProperty.cqPublishServerURL != null && !ConfigProperty.cqPublishServerURL.isEmpty()) {
                // forward to CQ publish page
                String cqPubServer = ConfigProperty.cqPublishServerURL.endsWith("/") ? ConfigProperty.cqPublishServerURL : ConfigProperty.cqPublishServerURL + "/";
                String cqErrorPage = cqPubServer + ConfigProperty.cqServerErrorPageURL + "?error=wrong-account&accountId=" + reqAccountId.getDatabaseId();
                BaseServlet.sendRedirect(resp, cqErrorPage);
                return;
            }
        }

        // fix for /system/welcome_to_Adobe_Connect
        if (req.getRequestURI().equals("/system/welcome_to_Adobe_Connect")) {
            // The action is dispatched with an empty request row. On an "ok" code the browser is
            // redirected to the URL in the "url" result map. The method returns in every case, so
            // any other code sends no output from here.
            ActionResponse firstTimeUserURLResponse = new ActionResponse();
            Row requestRow = Row.emptyRow();
            ctx.dispatch("first-time-user-url", new ActionRequest(requestRow, ctx), firstTimeUserURLResponse) ;
            if(firstTimeUserURLResponse.getStatus().getCode().equals("ok")) {
                String redirectURL = (String) ((Map)(firstTimeUserURLResponse.getResultMap().get("url"))).get(Sco.URL);
                BaseServlet.sendRedirect(resp, redirectURL);
            }
            return;
        }

        isDAV = !req.getMethod().equals("GET") && !req.getMethod().equals("HEAD");
        String path = URLDecoder.decode(req.getRequestURI(), "utf-8");

        // Block flashlet SWFs for users who are not logged in
        if ((ctx.getCallerName().equals("console"))) {
            //allow console class to access swf files
            logger.info(LOG_HEADER + " console call, skipping SWF authentication check");
        } else if (path.toLowerCase().startsWith(COMMON_FLASHLETS_PATH)) {
            // When login is enforced for all SWFs, every .swf under the flashlets folder needs a
            // login. Otherwise only the names in listSWFs are blocked, matched as a
            // case-insensitive suffix after trimming. For example, the entry " viewer.swf " blocks
            // "/common/flashlets/a/Viewer.SWF" for a caller who is not logged in.
            if( ConfigProperty.enforceLoginForAllSwfs ) {
                if (path.toLowerCase().endsWith(SWF_EXTENSION) && !ctx.isLoggedIn()) {
                    logger.error(LOG_HEADER + " Accessing " + path+ " without logging in");
                    throw new StatusException.NoAccess.NoLogin();
                }
            } else {
                // Only block the configured SWFs if the user is not logged in
                for (int ii=0; ii < ConfigProperty.listSWFs.length; ii++){
                    String blockSwf = ConfigProperty.listSWFs[ii].trim();
                    logger.info(LOG_HEADER + " listSWFs[" + ii + "]=" + blockSwf);
                    if (path.toLowerCase().endsWith(blockSwf.toLowerCase()) && !ctx.isLoggedIn()) {
                        logger.error(LOG_HEADER + " Accessing " + path+ " without logging in");
                        throw new StatusException.NoAccess.NoLogin();
                    }
                }
            }
        }

        // Taken from the mapping row's "redirect" flag. When true, the browser is sent to the
        // mapping's base URL after the mapping has been cached.
        boolean isRedirectReqd = false;

        String path0 = URLDecoder.decode(req.getRequestURI());
        // A decoded path without any slash is treated as the root path.
        if (0 > path.indexOf('/')) {
            path = "/";
        }
        TranscriptMapping m;
        String file;
        // Common paths map directly to the common folder with no action, cache entry or
        // transcript, so they never record hits.
        if (path.startsWith(COMMON_PATH)) {
            m = new TranscriptMapping();
            m.baseUrl = COMMON_PATH;
            m.physicalPath = ConfigProperty.webCommonPath;
        } else {
            // Relative paths get the caller's account prefix, so "/p1abc/" for account 7 becomes
            // "/_a7/p1abc/". Both decoded forms are prefixed so the later substring by base URL
            // lines up for each. If no account resolves, the exception is swallowed and the path
            // stays as it was.
            if (!path.startsWith("/_a")) {
                try {
                    Long accountId = ctx.getAccount().getDatabaseId();
                    path = "/_a" + accountId + path;
                    path0 = "/_a" + accountId + path0;
                } catch (Exception ex) {
                }
            }
            // Looks up the longest cached base URL that prefixes the path for this session cookie.
            m = getMapping(ctx.getCookie(), path);

            // Verify view permission on the SCO of a cached mapping
            if (m != null && m.sco != null ) {
                // A cached mapping skips map-content, so view permission on its SCO is checked
                // again here for the current context.
                ctx.checkPermissions( Context.Perm.VIEW, idFromString(m.sco));
            }

            if (null == m) {
                // Requests that carry an Authorization header, lack an XAUTH attribute and are not
                // logged in try Basic login first. A false result means a 401 has already been
                // written.
                if ( null != req.getHeader("Authorization") && null== req.getAttribute("XAUTH") && !ctx.isLoggedIn()) {
                    if ( false == checkAuthorization(ctx, req, resp, path)) {
                        return;
                    }
                }

                // The map-content request carries every request parameter plus the host and the
                // account-prefixed path.
                m = new TranscriptMapping();
                ActionRequest rq = new ActionRequest(req.getParameterMap(), ctx);
                rq.set("host", req.getServerName());
                rq.set("path", path);

                // set the pdfhtmlclient flag on the request
                String pdfHTMLRequest = req.getParameter("pdfhtmlclient");
                // The two pdfhtmlclient flags are forwarded only when their value is "true" in any
                // letter case.
                if (pdfHTMLRequest != null && pdfHTMLRequest.equalsIgnoreCase("true")) {
                    rq.set("pdfhtmlclient", "true");
                }
                // set the pdfhtmlclientrecording flag on the request
                String pdfHTMLRequestRecording = req.getParameter("pdfhtmlclientrecording");
                if (pdfHTMLRequestRecording != null && pdfHTMLRequestRecording.equalsIgnoreCase("true")) {
                    rq.set("pdfhtmlclientrecording", "true");
                }

                ActionResponse aresp = new ActionResponse();
                ctx.dispatch("map-content", rq, aresp, false);
                // Success requires both an OK status and a "mapping" row; anything else goes to
                // the status-driven branch below.
                if (ActionResponse.OK == aresp.getStatus() && aresp.contains("mapping")) {
                    Row result = (Row) aresp.getResponse("mapping");

                    // Meeting mappings are served from the common folder and carry only a base URL
                    // and a SCO. Without a transcript id they record no hits.
                    if (result.contains("is-meeting") && result.getBoolean("is-meeting")) {
                        m.baseUrl = result.getString("base-url");
                        m.sco = result.getString("sco-id");
                        m.physicalPath = ConfigProperty.webCommonPath;
                    } else {
                        // An empty physical-path means the common folder, and one already under
                        // basePath is used as is. Anything else is relative to contentPath, so
                        // "x/y/" becomes contentPath + "x/y/".
                        String physicalPath = result.getString("physical-path");
                        if (physicalPath.length() == 0) {
                            m.physicalPath = ConfigProperty.webCommonPath;
                        } else if (physicalPath.startsWith(ConfigProperty.basePath)) {
                            m.physicalPath = physicalPath;
                        } else {
                            m.physicalPath = ConfigProperty.contentPath + physicalPath;
                        }
                        m.baseUrl = result.getString("base-url");
                        m.sco = result.getString("sco-id");
                        if (result.contains("asset-id")) {
                            m.asset = result.getString("asset-id");
                        }
                        // A non-null transcript id is what later makes sendMappedFile count bytes
                        // and queue a hit.
                        m.transcriptId = result.getId("transcript-id");
                        m.ticket = result.getString("ticket");
                        m.modify = result.getBoolean("modify");
                        if(result.contains("link-transcript-id")) {
                            m.linkTranscriptId = result.getString("link-transcript-id");
                        }
                        if ( result.contains( "redirect" )){
                            isRedirectReqd = result.getBoolean( "redirect" );
                        }
                    }

                    // When forced downloads are configured, shared content is redirected to its
                    // output file with download=true, so browsers save it instead of displaying
                    // it.
                    if ( ConfigProperty.forcedDownloadFileSharePodContent ) {
                        // If the content is shared in a meeting, virtual classroom or recording folder,
                        // redirect to its output file with download=true so that the download is forced
                        // even if the browser can handle the content type (i.e. PDF or FLV).
                        // The folder SCO of the content found via the sco-id of the result row decides this.
                        final Row finalResult = result;
                        // The anonymous Id parses sco-id only when getDatabaseId is called.
                        if( finalResult.getString( "sco-id" ) != null ) {
                            Id id = new Id() {
                                public long getDatabaseId() throws StatusException.Invalid {
                                    return Long.parseLong( finalResult.getString( "sco-id" ) );
                                }
                            };
                            Row dbRow = ScoDAL.getScoInfo(ctx, id);
                            if ( dbRow != null ) {
                                // Example: "/_a7/p1abc/".split("/") gives ["", "_a7", "p1abc"],
                                // whose second-to-last segment "_a7" is not "output", so the
                                // checks continue. A path such as "/_a7/p1abc/output/x.pdf" has
                                // "output" second to last and is skipped, so the redirect target
                                // does not redirect again.
                                String[] segments = path.split("/");
                                //Skip content folder-URLs containing 'default' and URLs whose parent segment is the output folder.
                                if ((segments.length > 1 && !path.contains("default"))
                                        && !segments[segments.length - 2].equals("output")
                                        && dbRow.getString(Sco.SOURCE_ID) != null
                                        && dbRow.getString(Sco.FOLDER_ID) != null
                                        && dbRow.getString(Sco.DISABLED) == null) {
                                    // Both the folder and source ids are parsed lazily through
                                    // anonymous Ids, as with the sco-id above.
                                    final String folderIDString = dbRow.getString(Sco.FOLDER_ID);
                                    id = new Id() {
                                        public long getDatabaseId() throws StatusException.Invalid {
                                            return Long.parseLong(folderIDString);
                                        }
                                    };
                                    Row theFolderSco = ScoDAL.getScoInfo(ctx, id);
                                    final String parentIDString = dbRow.getString(Sco.SOURCE_ID);
                                    id = new Id() {
                                        public long getDatabaseId() throws StatusException.Invalid {
                                            return Long.parseLong(parentIDString);
                                        }
                                    };
                                    Row theParentSco = ScoDAL.getScoInfo(ctx, id);
                                    // Redirects only when the folder SCO is an enabled meeting,
                                    // virtual classroom or archive, and the source SCO does not
                                    // have the pdf2swf icon.
                                    if ((Sco.ICON_MEETING.equalsIgnoreCase(theFolderSco.getString(Sco.ICON))
                                            || Sco.ICON_VIRTUAL_CLASSROOM.equalsIgnoreCase(theFolderSco.getString(Sco.ICON))
                                            || Sco.ICON_ARCHIVE.equalsIgnoreCase(theFolderSco.getString(Sco.ICON)))
                                            && theFolderSco.getString(Sco.DISABLED) == null
                                            && !Sco.ICON_PDF2SWF.equalsIgnoreCase(theParentSco.getString(Sco.ICON))) {
                                        // The file name of the SCO's default asset entry, or the
                                        // source SCO's name when that entry has none.
                                        String contentName = getContentName(theParentSco.getString(Sco.NAME), dbRow.getString(Sco.ID), ctx);
                                        String newPath;
                                        // For example, "/_a7/p1abc/" becomes
                                        // "/_a7/p1abc/output/deck.pptx?download=true"; a path
                                        // without a trailing slash gets one inserted first.
                                        if (path.endsWith("/")) {
                                            newPath = path + "output" + "/" + contentName + "?download=true";
                                        } else {
                                            newPath = path + "/" + "output" + "/" + contentName + "?download=true";
                                        }
                                        // Processing ends after this redirect.
                                        resp.sendRedirect(newPath);
                                        return;
                                    }
                                }


                            }
                        }
                    } // if forcedDownloadFileSharePodContent

                    if (result.contains("reserved-license-id")) {
                        rq.set("reserved-license-id", result.getLong("reserved-license-id"));
                    }
                    // don't cache per instance url for customizations, since the relative base-url needs to be adjusted per account
                    if ( (m.physicalPath != ConfigProperty.webCommonPath) || (m.baseUrl.indexOf(CUSTOM_PATH) == -1) ) {
                        putMapping(ctx.getCookie(), m);
                    }

                    // The redirect happens after caching, so the follow-up request to the base URL
                    // is served from the cache.
                    if ( isRedirectReqd ) {
                        BaseServlet.sendRedirect( resp, m.baseUrl );
                        return;
                    }

                } else {
                    // redirect to the secure host
                    if (aresp.getStatus() instanceof StatusException.NoAccess.NotSecure) {

                        // Host resolution order: the zone redirect for secureHost, then the
                        // account domain, then the request host, then the configured secure host.
                        // The final URL is adminProtocol, the host, the status's secure path and
                        // the original query string.
                        String secure = ConfigProperty.getZoneRedirect(ctx.getZone(), ConfigProperty.secureHost);
                        if (null == secure) {

                            String accountName =  null;
                            try {
                                accountName = ctx.getAccountDomain();
                            } catch (Exception ex) {
                                accountName = null;
                            }
                            if (accountName != null) {
                                secure = accountName;
                            } else {
                                String host = ctx.getHost();
                                if (host != null && !host.isEmpty()) {
                                    secure = host;
                                } else {
                                    secure = ConfigProperty.secureHost;
                                }
                            }
                        }
                        StringBuffer dest = new StringBuffer().append(ConfigProperty.adminProtocol)
                            .append(secure)
                            .append(((StatusException.NoAccess.NotSecure) aresp.getStatus()).getSecurePath());

                        if (null != req.getQueryString()) {
                            dest.append('?').append(req.getQueryString());
                        }

                        BaseServlet.sendRedirect(resp, dest.toString());
                        return;
                    }

                    // Redirect a host request to the proper cluster, if it is not allowed on this cluster.
                    if( aresp.getStatus() instanceof StatusException.NoAccess.WrongZone) {
                        // A host that belongs to another zone is sent to the zone named by the
                        // status.
                        RedirectHandler.sendZoneRedirect(((StatusException.NoAccess.WrongZone)aresp.getStatus()).rightZone, ctx, req, resp);
                        return;
                    }

                    // Redirect to the CQ server
                    if (aresp.getStatus() instanceof StatusException.CQRedirect) {
                        // For callers who are not logged in, or whose idp-action is
                        // get-user-profile, an event registration or login URI with idp-auth=true
                        // and a resolvable account goes to the IDP handler. Every other case is
                        // redirected to the status's URL with the session cookie appended.
                        StatusException.CQRedirect cqRedirect = (StatusException.CQRedirect)aresp.getStatus();
                        String cqUrl = cqRedirect.getCqServerURL();
                        // IDP authentication of event registration and login URLs is handled by the IDP handler
                        String idpAction = req.getParameter("idp-action") != null ? req.getParameter("idp-action") : "";
                        if(!ctx.isLoggedIn()  || idpAction.equalsIgnoreCase("get-user-profile") ){
                            Id accountId = null;
                            try {
                                accountId = ctx.getAccount();
                            } catch (StatusException.NoAccess.NoLogin ex){
                                // continue
                            }
                            String reqUri = req.getRequestURI();

                            if (accountId != null && "true".equals(req.getParameter("idp-auth"))
                                    && (DataManager.isEventRegistration(reqUri) || DataManager.isEventLogin(reqUri))) {
                                IDPHandler.getInstance().handleCQEventIDPRequest(ctx, req, resp, cqUrl);
                                return;

                            }
                        }
                        BaseServlet.sendRedirect(resp, HTMLHandler.appendConnectCookie(ctx, cqUrl));
                        return;
                    }

                    // Any other failure picks a page from the default handler's status links,
                    // trying the subcode first and then the code. If neither has a link, the
                    // default handler itself is used. It executes the map-content request and
                    // renders the page with the failed status for display.
                    HTMLHandler h = (HTMLHandler) m_defaultHandler;
                    Link l = h.m_feature.status.get(aresp.getStatus().getSubcode());
                    if (null == l) {
                        l = h.m_feature.status.get(aresp.getStatus().getCode());
                    }

                    if (null != l) {
                        h = new HTMLHandler(l.destination);
                    }
                    ActionResponse def = h.execute(ctx, rq);
                    def.setDisplayStatus(aresp.getStatus());
                    h.parseResponse(ctx, rq, def, req, resp);
                    return;
                }
            }
        }

        // A path outside the mapping's base URL is handed to the default handler with the SCO,
        // transcript, ticket and optional launcher values. Example: base "/_a7/p1abc/" and path
        // "/_a7/p1abc" without the slash land here.
        if (!path.startsWith(m.baseUrl)) {
            ActionRequest rq = new ActionRequest(req.getParameterMap(), ctx);
            if(null != req.getParameter("launcher")) {
                rq.set("launcher",req.getParameter("launcher"));
            }
            rq.set("host", req.getServerName());
            rq.set("path" , req.getRequestURI());
            rq.set("sco-id" , m.sco);
            if(m.linkTranscriptId != null) {
                rq.set("link-transcript-id", m.linkTranscriptId);
            }
            rq.set("transcript-id", m.transcriptId);
            rq.set("ticket", m.ticket);

            ActionResponse rp = m_defaultHandler.execute(ctx , rq);
            Map map = rp.getResultMap();
            // If the 'launcher' request does not return the expected result, then the request
            // is treated as 'download launcher' request.
            if(map.get("launcher") != null) {
                // A launcher result whose select-launcher is "true" forwards to the launch page
                // with the returned params plus "&ip=" and the client address. Any other value
                // writes nothing from here.
                Map launcherMap = (Map)map.get("launcher");
                String launcher = (String)launcherMap.get("select-launcher");
                if(launcher.equals("true")) {
                    Map params = (Map)map.get("launcher-params");
                    String param = (String)params.get("params");
                    String clientIP = req.getRemoteAddr();
                    param += "&ip="+clientIP;
                    String mtgLaunchJsp = "/views/mtglaunch.jsp?";
                    req.getRequestDispatcher("/views/mtglaunch.jsp?"+param).forward(req , resp);
                }
            } else {
                m_defaultHandler.parseResponse(ctx , rq , rp , req , resp);
            }
            return;
        }

        // Computed before path is replaced by a physical path, so it reflects the mapping and not
        // the disk location.
        boolean isCustomizationFile = (m.baseUrl.indexOf(CUSTOM_PATH) != -1);
        // The part of the URL below the base. Base "/_a7/p1abc/" and path
        // "/_a7/p1abc/output/deck.pdf" give "output/deck.pdf".
        file = path.substring(m.baseUrl.length());
        String file0 = path0.substring(m.baseUrl.length());

        // check for download option only for anything under an /_a.* folder and not for the admin console.
        if ( path.startsWith("/_a") && !ctx.isConsolePort()) {
            // These download checks run only for account paths requested with a download
            // parameter, and never on the console port.
            Row theSco = null;
            // prevent any hackers from trying to download files if they turn off auth and file has been deleted server side
            if ( req.getParameter( "download" ) != null ) {
                // Only NoData from this block reaches the caller. Any other failure is logged at
                // trace level and ignored, so the download continues.
                try {
                    // handle both kinds of urls pointing to content type under a SCO
                    // /acct/x/x/xyz/file.ext or /acct/x/x/xyz/__scoid/get-receipt/file.ext
                    Pattern p = Pattern.compile("/_a.*?(/.*?/)output.*");
                    // The lazy groups capture the first folder before "output".
                    // "/_a7/p1abc/output/deck.pdf" gives "/p1abc/"; a path without "output" does
                    // not match and skips the checks.
                    Matcher match = p.matcher( path );
                    if( match.matches() ) {
                        String scoUrl = match.group(1);
                        // A tracking URL resolves to a receipt, whose SCO id is fetched; any other
                        // URL is looked up as a SCO URL.
                        ScoReceipt receipt = DataManager.isTrackingUrlPath( scoUrl );
                        if (receipt != null ){
                            Row receiptRow = ctx.fetch(receipt);
                            theSco = ctx.fetch(new Sco(receiptRow.getId(Sco.ID)));
                        } else {
                            theSco = ScoManager.getScoByURL(ctx, scoUrl);
                        }

                        // passcode protection only for archives
                        if( ConfigProperty.passcodeProtectionForArchiveDownloads &&
                                (Sco.TYPE_CONTENT.equalsIgnoreCase(theSco.getString(Sco.TYPE)) || Sco.TYPE_LINK.equalsIgnoreCase(theSco.getString(Sco.TYPE)))
                                && Sco.ICON_ARCHIVE.equalsIgnoreCase(theSco.getString(Sco.ICON))) {
                            // Archive content or link SCOs need their recording passcode when this
                            // protection is configured. Passing clears isDAV so the file is sent.
                            // Failing renders the status page chosen by subcode, then by code,
                            // with the SCO id set on the request.
                            ActionRequest areq = new ActionRequest(req.getParameterMap(), ctx);
                            ActionResponse aresp = new ActionResponse();
                            try {
                                ScoManager.checkRecordingPasscode(ctx, areq, aresp, theSco);
                                isDAV = false;  // download is allowed

                            } catch (StatusException.Invalid.RecordingPasscode se1) {
                                //If passcode protection fails, send user to recording passcode page
                                aresp.setStatus(se1);
                                areq.set(Sco.ID, theSco.getId(Sco.ID));
                                HTMLHandler h = (HTMLHandler) m_defaultHandler;
                                Link l = h.m_feature.status.get(aresp.getStatus().getSubcode());
                                if (null == l) {
                                    l = h.m_feature.status.get(aresp.getStatus().getCode());
                                }
                                if (null != l) {
                                    h = new HTMLHandler(l.destination);
                                }
                                ActionResponse def = h.execute(ctx, areq);
                                def.setDisplayStatus(aresp.getStatus());
                                h.parseResponse(ctx, areq, def, req, resp);
                                return;
                            }
                        }
                        // re-check the status of the SCO to ensure it has not been deleted.
                        if (!theSco.isNull(Sco.DISABLED)) {
                            // A disabled SCO means deleted content. The NoData this throws is
                            // rethrown by the catch below; because it is not a
                            // FileNotFoundException, it leaves service unhandled.
                            throw new StatusException.NoData();
                        }
                        // Content inside a folder with the archive or MP4 archive icon counts as
                        // coming from a recording and skips the source check.
                        boolean isRequestFromRecording = false;
                        if (!theSco.isNull(Sco.FOLDER_ID)) {
                            Sco fdr = new Sco();
                            fdr.set(Sco.ID, theSco.getId(Sco.FOLDER_ID));
                            Row fdrSco = ctx.fetch(fdr);
                            // if folder id == archive icon or mp4 archive icon, then request is from Recording
                            if (Sco.ICON_ARCHIVE.equals(fdrSco.getString(Sco.ICON)) || Sco.ICON_MP4_ARCHIVE.equals(fdrSco.getString(Sco.ICON))) {
                                isRequestFromRecording = true;
                            }
                        }
                        // must ensure that original source is not deleted
                        if (!isRequestFromRecording && !theSco.isNull(Sco.SOURCE_ID)) {
                            // Fetching the source SCO makes a NoData from that fetch refuse the
                            // download; any other failure is ignored by the catch below.
                            Sco s = new Sco();
                            s.set(Sco.ID, theSco.getLong(Sco.SOURCE_ID));
                            ctx.fetch(s);
                        }
                    }
                } catch(StatusException.NoData se) {
                    throw se;
                } catch(Throwable tt) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Exception thrown while trying to test if download file is deleted", tt);
                    }
                }
            }
        }

        // Prefers the default-charset decoding when a file with that name exists, and otherwise
        // uses the UTF-8 decoding.
        path = new File(m.physicalPath + file0).exists() ? m.physicalPath + file0 : m.physicalPath + file;

        // fall back to a .gif banner logo or .jpg logo pill by renaming it to the requested .png
        if(isCustomizationFile && (file.contains(BANNER_LOGO + DOT_PNG) ||
        							file.contains(IMG_LOGOPILL + DOT_PNG))
        		&& !(new File(path).exists())) {
            	// A missing customization ".png" is looked for under its .gif (banner) or .jpg
            	// (logo pill) name. If found, it is renamed on disk to the requested name, so
            	// later requests find the .png directly. Example: "banner_logo.gif" becomes
            	// "banner_logo.png".
            	int iBanner = path.indexOf(BANNER_LOGO + DOT_PNG);
            	int iImg = path.indexOf(IMG_LOGOPILL + DOT_PNG);
            	String pathC8 = "";
            	if(iBanner != -1)
            		pathC8 = path.substring(0, iBanner) + BANNER_LOGO + DOT_GIF + path.substring(iBanner + BANNER_LOGO.length() + DOT_PNG.length());
            	else if(iImg != -1)
            		pathC8 = path.substring(0, iImg) + IMG_LOGOPILL + DOT_JPG + path.substring(iImg + IMG_LOGOPILL.length() + DOT_PNG.length());
            	if(!pathC8.isEmpty() && new File(pathC8).exists()){
                try {
                    new File(pathC8).renameTo(new File(path));
                } catch (Exception re) {
                    logger.warn(LOG_HEADER + ": Unable to rename file '" + pathC8 + "' to '" + path + "'");
                }
            }
        }

        // custom files outside the common path use the login logo instead of the custom login logo
        if( isCustomizationFile && !path.contains(ConfigProperty.webCommonPath) && file.contains( CUSTOM_LOGIN_LOGO + DOT_PNG ) ) {
            // Every occurrence in the path is replaced, e.g. ".../custom/custom_login_logo.png"
            // becomes ".../custom/login_logo.png".
            path = path.replace( CUSTOM_LOGIN_LOGO , LOGIN_LOGO );
        }

        // On the second pass, a missing customization file drops its mapping and is served from
        // the common folder under the same relative name.
        if (retry &&  isCustomizationFile && !new File(path).exists()) {
            invalidateMapping(ctx.getCookie(), m);
            path = ConfigProperty.webCommonPath + file;
        }

        // Non-GET/HEAD requests end here with nothing written to the response.
        if (isDAV) {
            if (logger.isDebugEnabled()) {
                logger.debug("WebDAV implementation has been deprecated.");
            }
            return;
        }

        // Directory URLs are served their index.html.
        if (path.endsWith("/")) {
            path += "index.html";
        }

        // sendFile returns 0 for redirects, 304s and retried sends, so only a streamed file with a
        // transcript id is counted here.
        long size = sendFile(m, path, retry, ctx, servlet, req, resp);
        if ((null != m.transcriptId) && (0 != size)) {
            m.incrementBytesDown(size);
            m_hitList.add(m);
        }
    }

    /**
     * A shortened form of the mapping steps in sendMappedFile, used for zip downloads. It resolves
     * a URI to a mapping and appends the chosen physical path to bufferPath. It has no redirects,
     * login prompts, download checks or logo handling. Any failed map-content result returns null,
     * and every new mapping is cached.
     */
    private static TranscriptMapping getFilePath(Context ctx, HttpServlet servlet, HttpServletRequest req,
            HttpServletResponse resp, String uri, StringBuffer bufferPath) throws Exception {
        // As in sendMappedFile, the URI is decoded with the platform default charset and with
        // UTF-8, and the existing file decides which form is used.
        String path0 = URLDecoder.decode(uri);
        String path = URLDecoder.decode(uri, "utf-8");

        if (0 > path.indexOf('/')) {
            path = "/";
        }
        TranscriptMapping m;
        String file;
        // Common paths map to the common folder without a cache entry.
        if (path.startsWith(COMMON_PATH)) {
            m = new TranscriptMapping();
            m.baseUrl = COMMON_PATH;
            m.physicalPath = ConfigProperty.webCommonPath;
        } else {
            // Relative URIs get the caller's account prefix; "/p1abc/x.pdf" for account 7 becomes
            // "/_a7/p1abc/x.pdf".
            if (!path.startsWith("/_a")) {
                try {
                    Long accountId = ctx.getAccount().getDatabaseId();
                    path = "/_a" + accountId + path;
                    path0 = "/_a" + accountId + path0;
                } catch (Exception ex) {

                }
            }
            m = getMapping(ctx.getCookie(), path);
            if (null == m) {
                m = new TranscriptMapping();
                ActionRequest rq = new ActionRequest(req.getParameterMap(), ctx);
                rq.set("host", req.getServerName());
                rq.set("path", path);

                ActionResponse aresp = new ActionResponse();
                ctx.dispatch("map-content", rq, aresp, false);
                if (ActionResponse.OK == aresp.getStatus() && aresp.contains("mapping")) {
                    Row result = (Row) aresp.getResponse("mapping");

                    if (result.contains("is-meeting") && result.getBoolean("is-meeting")) {
                        m.baseUrl = result.getString("base-url");
                        m.sco = result.getString("sco-id");
                        m.physicalPath = ConfigProperty.webCommonPath;
                    } else {
                        String physicalPath = result.getString("physical-path");
                        if (physicalPath.length() == 0) {
                            m.physicalPath = ConfigProperty.webCommonPath;
                        } else if (physicalPath.startsWith(ConfigProperty.basePath)) {
                            m.physicalPath = physicalPath;
                        } else {
                            m.physicalPath = ConfigProperty.contentPath + physicalPath;
                        }
                        m.baseUrl = result.getString("base-url");
                        m.sco = result.getString("sco-id");
                        if (result.contains("asset-id")) {
                            m.asset = result.getString("asset-id");
                        }
                        m.transcriptId = result.getId("transcript-id");
                        m.ticket = result.getString("ticket");
                        m.modify = result.getBoolean("modify");
                        if(result.contains("link-transcript-id")) {
                            m.linkTranscriptId = result.getString("link-transcript-id");
                        }
                    }

                    if (result.contains("reserved-license-id")) {
                        rq.set("reserved-license-id", result.getLong("reserved-license-id"));
                    }
                    // Customization mappings are cached here as well.
                    putMapping(ctx.getCookie(), m);
                } else {
                    // All three failure branches return null; the caller turns null into
                    // FileNotFoundException.
                    if (aresp.getStatus() instanceof StatusException.NoAccess.NotSecure) {
                        return null;
                    }

                    if(aresp.getStatus() instanceof StatusException.NoAccess.WrongZone) {
                        return null;
                    }
                    return null;
                }
            }
        }

        // Has no effect on the result of this method.
        boolean isCustomizationFile = (m.baseUrl.indexOf(CUSTOM_PATH) != -1);
        file = path.substring(m.baseUrl.length());
        String file0 = path0.substring(m.baseUrl.length());

        // Example: base "/_a7/p1abc/" with physical path contentPath + "x/y/" turns
        // "/_a7/p1abc/output/a.pdf" into contentPath + "x/y/output/a.pdf".
        path = new File(m.physicalPath + file0).exists() ? m.physicalPath + file0 : m.physicalPath + file;

        if (path.endsWith("/")) {
            path += "index.html";
        }
        // The caller passes an empty buffer, so after this call it holds only this path.
        bufferPath.append(path);
        return m;
    }

    /**
     * Resolves ".." and links through getCanonicalPath, lowercases the result, and requires it to
     * start with the given base or the lowercased common folder. Callers pass an already
     * lowercased base. Any other path is logged and reported as a missing file, so service shows
     * the no-data page.
     */
    private static void checkCanonicalPath(File file, String base) throws Exception {
        String canonicalPath = file.getCanonicalPath().toLowerCase();
        if (!canonicalPath.startsWith(base) && !canonicalPath.startsWith(ConfigProperty.webCommonPath.toLowerCase())) {
            logger.error("Invalid access outside application context: " + canonicalPath);
            throw new FileNotFoundException();
        }
    }

    /**
     * Resolves relativePath against folder and requires the canonical result to lie below it. The
     * separator appended to the folder path also refuses the folder itself and sibling folders
     * whose names start with the same text. An href such as "../a.xml" fails with
     * FileNotFoundException.
     */
    private static File resolveInsideFolder(File folder, String relativePath) throws Exception {
        File target = new File(folder, relativePath);
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(folder.getCanonicalPath() + File.separator)) {
            logger.error("Invalid access outside application context: " + targetPath);
            throw new FileNotFoundException();
        }
        return target;
    }

    /**
     * Prepares a file for the zip download. It checks containment, substitutes the caller's
     * language for #lang#, and installs the mapping's asset. NoData from the install is tolerated;
     * any other failing status is thrown. It returns the possibly substituted path.
     */
    private static String getFileFromCluster(Context ctx, String path, TranscriptMapping m) throws Exception {
        // With no mapping, the common folder is the allowed base.
        String base = new File(m != null ? m.physicalPath : ConfigProperty.webCommonPath).getCanonicalPath().toLowerCase();
        checkCanonicalPath(new File(path), base);

        // this is a rare case to replace #lang# in the path
        if (path != null && path.indexOf("#lang#") != -1) {
            path = TextUtil.replace(path, "#lang#", ctx.getLanguage());
        }
        File file = new File(path);
        ActionResponse.Status status = ActionResponse.OK;
        if (null != m && null != m.asset) {
            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            ActionResponse aResp = new ActionResponse();
            aReq.set("asset-id", m.asset);
            ctx.dispatch("asset-install", aReq, aResp, false);
            status = aResp.getStatus();
            if (status != ActionResponse.OK && !(status instanceof StatusException.NoData)) {
                throw (StatusException) status;
            }
        }
        return (path);
    }

    /**
     * Sends one file. The steps run in this order: containment check and #lang# substitution;
     * last-modified time; download handling (folder zip, sibling file name, attachment headers);
     * missing-file retry; content type and forced disposition; directory redirect; 304 check;
     * cache and map headers; range-aware streaming. It returns the full file length when the body
     * is streamed, and 0 when it redirected, answered 304 or delegated to a retry.
     */
    private static long sendFile(TranscriptMapping m, String path, boolean retry, Context ctx, HttpServlet servlet,
            HttpServletRequest req, HttpServletResponse resp) throws Exception {

        // The mapping's folder is the allowed base, or the common folder when there is no mapping.
        String base = new File(m != null ? m.physicalPath : ConfigProperty.webCommonPath).getCanonicalPath()
                .toLowerCase();
        checkCanonicalPath(new File(path), base);

        // this is a rare case to replace #lang# in the path
        if (path != null && path.indexOf("#lang#") != -1) {
            path = TextUtil.replace(path, "#lang#", ctx.getLanguage());
        }
        
        // If configured to always disable client caching, send the correct header parameters in the response.
        // Files under the common path are still cached.
        boolean disableClientCache = ConfigProperty.disableClientCache && !path.startsWith(ConfigProperty.webCommonPath);

        // Set once a download branch has chosen the content type, so the default MIME lookup below
        // is skipped.
        boolean hasSetContentType = false;
        long lastModified = 0;

        File file = new File(path);
        File tmpFile = null;
        ActionResponse.Status status = ActionResponse.OK;
        // Asset-backed content takes its modified time from the asset's creation date after
        // install. A NoData install leaves the time at 0 and the status non-OK, which skips the
        // download block. Any other failing status is thrown.
        if (null != m && null != m.asset) {
            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            ActionResponse aResp = new ActionResponse();
            aReq.set("asset-id", m.asset);
            ctx.dispatch("asset-install", aReq, aResp, false);
            status = aResp.getStatus();
            if (status == ActionResponse.OK) {
                Row result = (Row) aResp.getResponse("asset");
                lastModified = result.getDate("date-created").getTime();
            } else if (!(status instanceof StatusException.NoData)) {
                throw (StatusException) status;
            }
        } else {
            lastModified = file.lastModified();
        }

        // HTTP headers resolution is 1 second
        lastModified /= 1000;
        // Example: 1,234,567,891,234 ms becomes 1,234,567,891,000, matching the whole-second
        // precision of HTTP dates.
        lastModified *= 1000;

        // The download branch runs for OK content that is a .ppt or .ppc file, or whenever a
        // download parameter is present.
        if (status == ActionResponse.OK
            && (path.endsWith(".ppt") || path.endsWith(".ppc") || (req.getParameter("download") != null))) {

            // The value "true" means a plain attachment of the requested file. "zip" means its
            // whole folder. Any other value names a sibling file.
            String fileName = req.getParameter("download");

            // A specific download was requested
            if (fileName != null && !fileName.equals(String.valueOf(Boolean.TRUE))) {
                // Download the containing folder as a zip
                if (fileName.equalsIgnoreCase("zip")) {
                    // the physical path of the TranscriptMapping for the content to be downloaded must not be
                    // common to avoid some directory traversal attack
                    if (m == null) {
                        // Folder zips are allowed only for mappings below contentPath, never for
                        // contentPath itself or for folders outside it.
                        throw new StatusException.NoAccess();
                    } else if (ConfigProperty.contentPath.equals(m.physicalPath)) {
                        throw new StatusException.NoAccess();
                    } else if (!m.physicalPath.startsWith(ConfigProperty.contentPath)) {
                        throw new StatusException.NoAccess();
                    }

                    // The content type and attachment name come from the requested file, even
                    // though the zip is sent in its place.
                    fileName = file.getName();
                    hasSetContentType = true;
                    resp.setContentType(ShellUtil.getMimeType(file.getName()));

                    File tempFolder = new File(MultipartHandler.m_basePath);

                    // create a temporary file which will be used as the last point where the file to be
                    // downloaded will be zipped to
                    tmpFile = File.createTempFile(file.getName(), ".tmp", tempFolder);

                    /*
                    The containing folder of the requested file is zipped. Before that:

                    - Assets of type "document-source" are removed from breeze-manifest.xml; the modified
                      manifest is written into a temporary copy of the folder, which is zipped instead.

                    - If breeze-manifest.xml refers to a tracking-metadata file that is missing in the
                      containing folder but exists as metadata/tracking-metadata.xml next to it, that file
                      is copied into the temporary copy at the referenced location.
                     */
                    boolean manifestHasSourceElement = false;
                    // trackingMetadataHref stays empty when the manifest names no tracking file. A
                    // File built from the folder and "" is the folder itself, which exists, so no
                    // copy is made.
                    boolean manifestHasExternalMetadata = false;
                    String trackingMetadataHref = "";
                    File trackingMetadataSource = null;

                    // The manifest sits beside the requested file; without it the folder is zipped
                    // unchanged.
                    File manifest = new File(file.getParentFile(), "breeze-manifest.xml");
                    if (manifest.exists()) {

                        /*
                        The code below determines whether the tracking-metadata file has to be copied
                        and removes the entries with type="document-source".
                         */

                        org.jdom.Document d = SAXParserFactory.getSAXBuilder().build(manifest);
                        // The assets element and its file children are looked up in the root
                        // element's namespace.
                        org.jdom.Element assetsElement = d.getRootElement().getChild("assets", d.getRootElement().getNamespace());
                        if (assetsElement != null) {
                            List<org.jdom.Element> assetList = assetsElement.getChildren();

                            /*
                            This for loop finds out the xml-path of the destination tracking-metadata.xml file
                            and also finds out if that file exists already in the containing folder.
                             */
                            for (org.jdom.Element ele : assetList) {
                                // For a tracking-metadata asset, the first file href gives the
                                // expected location. If a file already exists there, the loop goes
                                // on to the next asset. If it is missing and
                                // metadata/tracking-metadata.xml exists one level above the
                                // folder, the copy is flagged and the loop stops.
                                if ("tracking-metadata".equals(ele.getAttributeValue("type"))) {
                                    Iterator i = ele.getChildren("file", d.getRootElement().getNamespace()).iterator();
                                    if (i.hasNext()) {
                                        org.jdom.Element e = (org.jdom.Element) i.next();
                                        trackingMetadataHref = e.getAttributeValue("href");
                                    }

                                    File trackingMetadataDest = new File(file.getParentFile(), trackingMetadataHref);
                                    if (trackingMetadataDest.exists()) {
                                        // already present in the containing folder
                                        continue;
                                    } else {
                                        trackingMetadataSource = new File(file.getParentFile().getParentFile(), "metadata/tracking-metadata.xml");
                                        if (trackingMetadataSource.exists()) {
                                            manifestHasExternalMetadata = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            /*
                            This for loop finds out if the file to be downloaded has a
                            document-source (asset source file) and removes its entry.
                             */
                            for (org.jdom.Element ele : assetList) {
                                // Only the first document-source asset is removed from the
                                // in-memory manifest.
                                if ("document-source".equals(ele.getAttributeValue("type"))) {
                                    assetsElement.removeContent(ele);
                                    manifestHasSourceElement = true;
                                    break;
                                }
                            }
                        }

                        // The folder is copied to a temporary sibling of tmpFile, and the tracking
                        // metadata is added when flagged. The modified manifest overwrites the
                        // copied one. The copy is then zipped into tmpFile and deleted.
                        if (manifestHasSourceElement) {
                            /*
                            Copy the folder to a temporary folder, write the modified manifest there
                            and zip that folder into tmpFile.
                             */

                            String tempOutputFolderName = tmpFile.getName();
                            // Example: temporary file "deck.pdf12345.tmp" gives the folder name
                            // "deck.pdf12345".
                            tempOutputFolderName = tempOutputFolderName.substring(0, tempOutputFolderName.lastIndexOf(".tmp"));

                            File tempOutputFolder = new File(tempFolder, tempOutputFolderName);

                            // copy containing folder (w/ subdirectories) to temp output folder
                            ShellUtil.copyFiles(file.getParentFile(), tempOutputFolder, null);

                            // resolveInsideFolder keeps the manifest's href from placing the copy
                            // outside the temporary folder.
                            if (manifestHasExternalMetadata) {
                                File tempMetadataFile = resolveInsideFolder(tempOutputFolder, trackingMetadataHref);
                                if (!tempMetadataFile.getParentFile().exists()) {
                                    tempMetadataFile.getParentFile().mkdirs();
                                }

                                // copy tracking-metadata.xml file to the temp output folder, to the xml-path location
                                // of the tracking-metadata.xml from breeze-manifest.xml
                                ShellUtil.copyFile(trackingMetadataSource, tempMetadataFile);
                            }

                            BufferedOutputStream os = null;
                            try {
                                // Writes over the manifest copied from the original folder, so the
                                // zip holds the version without the removed entry.
                                os = new BufferedOutputStream(new FileOutputStream(new File(tempOutputFolder, "breeze-manifest.xml")));
                                // outputs breeze-manifest.xml without the document-source entries
                                new XMLOutputter().output(d, os);
                            } finally {
                                if (os != null) os.close();
                            }

                            // The temporary copy is deleted once the zip is written; tmpFile
                            // itself is deleted after streaming.
                            ShellUtil.zip(tempOutputFolder, tmpFile);
                            ShellUtil.delete(tempOutputFolder);
                        }
                    }

                    // With no entry removed, the original folder is zipped directly, unless
                    // missing tracking metadata requires a temporary copy to add it.
                    if (! manifestHasSourceElement) {
                        if (!manifestHasExternalMetadata) {
                            ShellUtil.zip(file.getParentFile(), tmpFile);
                        } else {
                            String tempOutputFolderName = tmpFile.getName();
                            tempOutputFolderName = tempOutputFolderName.substring(0, tempOutputFolderName.lastIndexOf(".tmp"));

                            File tempOutputFolder = new File(tempFolder, tempOutputFolderName);

                            // copy containing folder (w/ subdirectories) to temp output folder
                            ShellUtil.copyFiles(file.getParentFile(), tempOutputFolder, null);

                            File tempMetadataFile = resolveInsideFolder(tempOutputFolder, trackingMetadataHref);
                            if (!tempMetadataFile.getParentFile().exists()) {
                                tempMetadataFile.getParentFile().mkdirs();
                            }

                            // copy tracking-metadata.xml file to the temp output folder, to the xml-path location
                            // of the tracking-metadata.xml from breeze-manifest.xml
                            ShellUtil.copyFile(trackingMetadataSource, tempMetadataFile);

                            ShellUtil.zip(tempOutputFolder, tmpFile);
                            ShellUtil.delete(tempOutputFolder);
                        }
                    }

                    // The zip is streamed in place of the requested file and deleted in the
                    // finally block.
                    file = tmpFile;
                } else {
                    // A sibling file is sent under the requested file's name. With path
                    // ".../output/deck.pdf" and download=deck.pptx, ".../output/deck.pptx" is
                    // streamed as attachment "deck.pdf" with the PDF content type. The sibling
                    // must still pass the containment check.
                    hasSetContentType = true;
                    resp.setContentType(ShellUtil.getMimeType(file.getName()));
                    file = new File(path.substring(0, path.lastIndexOf("/") + 1) + fileName);
                    fileName = path.substring(path.lastIndexOf("/") + 1);
                    checkCanonicalPath(file, base);
                }
            } else {
                // No specific download requested: use the requested file's name
                fileName = file.getName();
            }

            // The attachment name's extension is refused when it is in contentInvalidTypes. The
            // disposition name is UTF-8 encoded by URLEncoder, so "My deck.pdf" becomes
            // "My+deck.pdf".
            if (file.exists()) {
                String fileNameExtension = FilenameUtils.getExtension(fileName);
                if (ConfigProperty.contentInvalidTypes.contains(
                        fileNameExtension.toLowerCase())) {
                    logger.error("Not authorized to perform this operation."
                            + " Requested extension: " + fileNameExtension
                            + ", expected extension: " + FilenameUtils.getExtension(file.getName()) );
                    throw new StatusException.NoAccess.Denied();
                }
                // For downloads, the file's own modified time replaces the asset date set above.
                lastModified = file.lastModified();
                resp.addHeader("Content-Disposition", "attachment; filename*=\"utf-8''"
                        + URLEncoder.encode(fileName, "utf-8") + "\"");
                resp.addHeader("Content-Transfer-Encoding", "binary");
            }
        }

        //Handling case for the situation where the file has been deleted but the link to the file still hangs
        //around. in such cases, we are trying to get a asset entry based on the asset id, we are getting the
        //actual file name attached to the asset-id.

        if (!file.exists() && ((req.getParameter("download") != null) && !file.isDirectory())){
            // A missing download file is looked up through the first asset entry for the mapping's
            // asset. If that entry's file name differs, the sibling with that name is sent
            // instead. The extension rule is checked on the requested name.
            AssetEntry ae = new AssetEntry();
            ae.set(AssetEntry.ID, m.asset);
            Rows asEntries = ctx.fetchRows(ae);
            Iterator<Row> asEntriesItr = asEntries.iterator();
            if(asEntriesItr.hasNext()){
                Row asEntry = asEntriesItr.next();
                String asFileName = asEntry.getString(AssetEntry.FILENAME);
                // Example: entry "report.docx" for requested "report.exe" sends report.docx. If
                // "exe" is an invalid type, the extensions differ and FileNotFoundException is
                // thrown.
                if(!asFileName.equalsIgnoreCase(file.getName())){
                    file = new File(path.substring(0, path.lastIndexOf("/") + 1) + asFileName);
                    String newFileName = path.substring(path.lastIndexOf("/") + 1);
                    String oldFileExtension = FilenameUtils.getExtension(asFileName);
                    String newFileExtension = FilenameUtils.getExtension(newFileName);

                    if (ConfigProperty.contentInvalidTypes.contains(
                            newFileExtension.toLowerCase()) && !oldFileExtension.equalsIgnoreCase(newFileExtension) ){
                        throw new FileNotFoundException();
                    }
                }
            }
        }
        // A file still missing on the second pass, or in fixed-file mode where retry is true, is
        // reported as missing.
        if (!file.exists()) {
            if (retry) {
                throw new FileNotFoundException();
            }
            // On the first pass the stale mapping is dropped and the whole mapping runs again with
            // retry=true. This call returns 0 so its caller counts nothing; the repeated pass
            // counts its own bytes.
            invalidateMapping(ctx.getCookie(), m);
            sendMappedFile(ctx, servlet, req, resp, true);
            return 0;
        }

        // .msi files are always sent as binary. Other types come from the servlet context, with
        // application/octet-stream when it knows none.
        if (!hasSetContentType) {
            if (path.endsWith(".msi")) {
                resp.setContentType("application/octet-stream");
            } else {
                String mimeType = servlet.getServletContext().getMimeType(path);
                if (mimeType == null) {
                    mimeType = "application/octet-stream";
                }
                resp.setContentType(mimeType);
            }
        }

        // With forced downloads on, content whose folder SCO is an enabled meeting, virtual
        // classroom or archive gets an attachment disposition, even when the browser could display
        // it.
        if (ConfigProperty.forcedDownloadFileSharePodContent) {
            // If the content is shared in a meeting, virtual classroom or recording folder, set the
            // Content-Disposition header so that the download is forced even if the browser can handle
            // the content type (i.e. PDF or FLV). The folder SCO of the content found via the sco-id in m
            // decides this.
            String URIPath = req.getRequestURI();
            if (m != null && m.sco != null) {
                final String finalResult = m.sco;
                Id id = new Id() {
                    public long getDatabaseId() throws StatusException.Invalid {
                        return Long.parseLong(finalResult);
                    }
                };
                Row dbRow = ScoDAL.getScoInfo(ctx, id);
                if (dbRow != null) {
                    // The URI is split as in sendMappedFile; URIs containing "default" or with
                    // fewer than two segments are left alone.
                    String[] segments = URIPath.split("/");
                    //Skip content folder-URLs containing 'default'.
                    if ((segments.length>1 && !URIPath.contains("default")) && (!segments[segments.length - 2].equals("output") || !segments[segments.length - 2].equals("source")) && dbRow.getString(Sco.SOURCE_ID) != null && dbRow.getString(Sco.FOLDER_ID) != null && dbRow.getString(Sco.DISABLED) == null){
                        final String folderIDString = dbRow.getString(Sco.FOLDER_ID);
                        id = new Id() {
                            public long getDatabaseId() throws StatusException.Invalid {
                                return Long.parseLong(folderIDString);
                            }
                        };
                        Row theFolderSco = ScoDAL.getScoInfo(ctx, id);
                        if (((Sco.ICON_MEETING.equalsIgnoreCase(theFolderSco.getString(Sco.ICON))
                                || Sco.ICON_VIRTUAL_CLASSROOM.equalsIgnoreCase(theFolderSco.getString(Sco.ICON))
                                || Sco.ICON_ARCHIVE.equalsIgnoreCase(theFolderSco.getString(Sco.ICON))))
                                && theFolderSco.getString(Sco.DISABLED) == null) {
                            resp.setHeader("Content-Disposition", "attachment");
                        }
                    }
                }
            }
        }

        // A directory is redirected to its URL with a trailing slash, prefixed by ctx.getProto(),
        // so the next request serves its index.html.
        if (file.isDirectory()) {
            path = req.getRequestURI() + "/";
            BaseServlet.sendRedirect(resp, ctx.getProto() + path);
            return 0;
        }

        // If-Modified-Since is ignored when client caching is disabled or the context has a proxy.
        // Otherwise the three date formats are tried in turn until one parses.
        String ifLast = ((disableClientCache) ? null : req.getHeader("If-Modified-Since"));
        if (null != ifLast && null == ctx.getProxy()) {
            Date date = null;
            for (int i = 0; null == date && i < formats.length; i++) {
                try {
                    // SimpleDateFormat is not thread-safe; each shared instance is locked while it
                    // parses.
                    synchronized (formats[i]) {
                        date = formats[i].parse(ifLast);
                    }
                } catch (NumberFormatException ex) {
                } catch (ParseException ex) {
                }
            }

            // An exact match with the whole-second modified time answers 304 and returns 0, so no
            // hit is recorded.
            lastModified -= lastModified % 1000;

            // is the cache up-to-date?
            if (null != date && date.getTime() == lastModified) {
                // use cache instead
                if (ConfigProperty.httpTrace) {
                    logger.info("...Not-Modified");
                }
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return 0;
            }
        }

        // The returned size is the whole file's length, even when only a range is streamed.
        long size = file.length();
        resp.setContentLength((int) size);
        // Disabled caching sends no-cache headers and omits Last-Modified. Common-folder files
        // never take this branch.
        if (disableClientCache) {
            resp.setHeader("Pragma", "no-cache");
            resp.setHeader("Cache-Control", "no-cache, max-age=0");
            logger.info("...Don't cache content on client");
        } else {
            // Check if the file is a .gz file
            if (path.endsWith(".gz") && !path.endsWith("client.min.js.gz")) {
                // .gz files other than client.min.js.gz are cached for a year without a
                // Last-Modified header; all other files get Last-Modified and a one-hour max-age.
                resp.setHeader("Cache-Control", "max-age=31536000"); // 365 days
            } else {
                resp.setDateHeader("Last-Modified", lastModified);
                resp.setHeader("Cache-Control", "max-age=3600"); // 60 minutes
            }
        }
        // Reports the served file as a cache path rooted at "appserv/common/" or "content/".
        if (null != m) {
            resp.setHeader("X-Breeze-Cache", formatForCache(file.toString()));
        }

        if (null != m && null != m.baseUrl) {
            String physicalPath = m.physicalPath;
            // A "-V/" folder is replaced by the SCO's version, so ".../p1abc-V/" with version 3
            // becomes ".../p1abc-3/". Common mappings gain the product version in
            // "common-<version>/" unless the version starts with "Test".
            if (-1 != physicalPath.indexOf("-V/") && null != m.sco) {
                physicalPath = TextUtil.replace(physicalPath, "-V/", "-" + CoreDAL.getScoVersion(ctx, m.sco) + "/");
            }
            if (m.baseUrl.startsWith(COMMON_PATH) && !ConfigProperty.version.startsWith("Test")) {
                physicalPath = TextUtil.replace(physicalPath, "common/", "common-" + ConfigProperty.version + "/");
            }
            // The header value is "baseUrl,mappedPath"; common mappings use the public header and
            // all others the private one.
            resp.setHeader(m.baseUrl.startsWith(COMMON_PATH) ? "X-Breeze-Public-Map" : "X-Breeze-Private-Map",
                    m.baseUrl + "," + formatForCache(physicalPath));
        }

        resp.setHeader("Accept-Ranges", "bytes");
        String range = req.getHeader("Range");
        // The random-access stream allows a requested range to be read without reading the bytes
        // before it.
        SeekableInputStream baseIn = new RandomAccessFileBufferedInputStream(file);
        InputStream is = baseIn;
        try {
            // A Range header is honoured only when isClientCacheValid accepts If-Range. When
            // parseRange returns null, the whole file follows with its full length.
            if (null != range && isClientCacheValid(req, path, lastModified)) {
                resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                ContentRange r = ContentRange.parseRange(range, file.length());
                if (null != r) {
                    resp.setHeader("Content-Range", r.toHeaderValue());
                    resp.setHeader("Content-Length", String.valueOf(r.getContentLength()));
                    is = r.limitedInputStream(baseIn);
                } else {
                    resp.setHeader("Content-Length", String.valueOf(file.length()));
                }
            } else {
                resp.setHeader("Content-Length", String.valueOf(file.length()));
            }
            // In every case the finally block closes the input and deletes the temporary zip; a
            // failed delete is logged, not thrown.
            IOUtils.copy(is, resp.getOutputStream());
        } finally {
            IOUtils.closeQuietly(is);
            try {
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            } catch (Exception exzip) {
                logger.error("Error when deleting temp file", exzip);
            }
        }
        return size;
    }

    /**
     * Accepts a range request unless If-Range parses to a date earlier than the file's modified
     * time. Example: If-Range at 10:00:00 with the file modified at 10:00:05 returns false, and
     * the whole file is sent. A missing or unparsable header returns true.
     */
    private static boolean isClientCacheValid(HttpServletRequest req, String path, long lastModified) {
        String ifLast = req.getHeader("If-Range");
        if (null != ifLast) {
            Date date = null;
            for (int i = 0; null == date && i < formats.length; i++) {
                try {
                    synchronized (formats[i]) {
                        // The break leaves the loop after the first format that parses; a failed
                        // parse moves on to the next format.
                        date = formats[i].parse(ifLast);
                        break;
                    }
                } catch (NumberFormatException ex) {
                    logger.warn("ContentHandler: NumberFormatException Unable to parse date for partial request of '"
                            + path + "' If-Range=" + ifLast);
                } catch (ParseException ex) {
                    logger.warn("ContentHandler: ParseException Unable to parse date for partial request of '"
                            + path + "' If-Range=" + ifLast);
                }
            }
            if (null != date && (date.getTime() < lastModified)) {
                return false; // Range is invalid; content changed since that date
            }
        }
        return true;

    }

    /**
     * Walks parent prefixes of the path for the session's map and returns the first stored base
     * URL. Nothing is found when caching is disabled (cacheMap <= 0) or the cookie has no map.
     */
    private static synchronized TranscriptMapping getMapping(String cookie, String base) {
        if (ConfigProperty.cacheMap > 0) {
            Map map = (Map) m_sessions.get(cookie);
            if (null == map) {
                return null;
            }

            // Example: "/_a7/p1abc/output/deck.pdf" checks itself, then "/_a7/p1abc/output/",
            // "/_a7/p1abc/" and "/_a7/". It stops before "/" because lastIndexOf('/') is then 0.
            while (base.lastIndexOf('/') > 0) {
                if (map.containsKey(base)) {
                    return (TranscriptMapping) map.get(base);
                }
                // Searching from length-2 skips a trailing slash, so each step removes exactly one
                // path segment.
                base = base.substring(0, base.lastIndexOf('/', base.length() - 2) + 1);
            }
        }
        return null;
    }

    /**
     * Stores the mapping under its base URL in the session's map, creating that map on first use.
     * A later mapping with the same base URL replaces the earlier one.
     */
    private static synchronized void putMapping(String cookie, TranscriptMapping m) {
        if (ConfigProperty.cacheMap <= 0) {
            return;
        }
        Map map = (Map) m_sessions.get(cookie);

        if (null == map) {
            map = new HashMap();
            if (logger.isDebugEnabled()) {
                logger.debug("session size = " + m_sessions.size() + " before put");
            }
            m_sessions.put(cookie, map);
            if (logger.isDebugEnabled() && m_sessions.size() > ConfigProperty.cacheMap) {
                logger.debug("session size = " + m_sessions.size() + " exceeded CACHE_MAP after put");
            }
        }
        // The base URL key is what getMapping's prefix walk matches against.
        map.put(m.baseUrl, m);
    }

    /**
     * Removes the mapping's base URL from the session's map so the next lookup asks map-content
     * again; a session without a map is left unchanged.
     */
    private static synchronized void invalidateMapping(String cookie, TranscriptMapping m) {
        if (ConfigProperty.cacheMap <= 0) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("session size = " + m_sessions.size() + " in invalidateMapping");
        }
        Map map = (Map) m_sessions.get(cookie);
        if (null != map) {
            map.remove(m.baseUrl);
        }
    }

    /**
     * Rewrites a physical path relative to its root with forward slashes. For example,
     * webCommonPath + "help\\a.html" becomes "appserv/common/help/a.html", and paths under
     * contentPath get "content/". Any other path yields the fixed text "xxx".
     */
    private static String formatForCache(String path) {
        if (path.startsWith(ConfigProperty.webCommonPath)) {
            return "appserv/common/" + path.substring(ConfigProperty.webCommonPath.length()).replace('\\', '/');
        }
        if (path.startsWith(ConfigProperty.contentPath)) {
            return "content/" + path.substring(ConfigProperty.contentPath.length()).replace('\\', '/');
        }
        return "xxx";
    }

    /**
     * service never calls this class's own parseRequest or execute; in fixed-file mode it calls
     * the parent's.
     */
    @Override
    public ActionRequest parseRequest(Context ctx, HttpServletRequest req)
        throws Exception {
        return null;
    }

    @Override
    public ActionResponse execute(Context ctx, ActionRequest req)
        throws Exception {
        return null;
    }

    /**
     * Answers 500 as plain text. A StatusException is rendered by the default handler. Any other
     * status is written as text, through the writer first and then through the output stream when
     * the writer fails and writer-only mode is off.
     */
    @Override
    protected void parseResponseInternal(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq,
            HttpServletResponse resp) throws Exception {
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.setContentType("text/plain");
        if (aresp.getStatus() instanceof StatusException) {
            m_defaultHandler.parseResponse(ctx, req, aresp, rreq, resp);
        } else {
            try {
                resp.getWriter().println(aresp.toString());
                logger.info(LOG_HEADER + ".parseResponseInternal used HttpServletResponse.getWriter");
            } catch (Exception ex) {
                logger.info(LOG_HEADER + ".parseResponseInternal failed to use HttpServletResponse.getWriter");
                // only write to the outputstream as this may cause error if the writer is used already.
                if (!ConfigProperty.contentHandlerUseHttpServletResponseWriterOnly) {
                    // Reached only after getWriter failed, since the servlet API allows only one
                    // of writer and output stream per response.
                    logger.info(LOG_HEADER + ".parseResponseInternal is about to use HttpServletResponse.getOutputStream");
                    resp.getOutputStream().println(aresp.toString());
                    logger.info(LOG_HEADER + ".parseResponseInternal used HttpServletResponse.getOutputStream");
                }
            }
        }
    }

    /**
     * Handles HTTP Basic credentials for unmapped paths. It returns true after a successful
     * "login" dispatch for the caller's account. It returns false after writing a 401 with a
     * WWW-Authenticate challenge, either when login fails or when the header is not Basic.
     */
    private static boolean checkAuthorization(Context ctx, HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
        String auth = req.getHeader("Authorization");
        if (null != auth && auth.startsWith("Basic ")) {
            ActionRequest areq = new ActionRequest(new HashMap(), ctx);
            // The text after "Basic " is base64-decoded and read as UTF-8.
            auth = new String(TextUtil.base64decode(auth.substring(6)), "UTF-8");
            // Splits at the first colon, so "user1:pa:ss" gives login "user1" and password
            // "pa:ss".
            int split = auth.indexOf(':');
            areq.set("login", auth.substring(0, split));
            areq.set("password", auth.substring(split + 1));
            ActionResponse aresp = new ActionResponse();
            areq.set("account-id", ctx.getAccount());
            // The login request contains only the login, the password and the current account id.
            ctx.dispatch("login", areq, aresp, false);
            if (ActionResponse.OK == aresp.getStatus()) {
                return true;
            } else {
                // Bad authentication
                resp.setHeader("WWW-Authenticate", "Basic realm=\"Durin\"");
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, aresp.getStatus().toString());
                return false;
            }
        } else {
            // no authentication
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Durin\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Speak friend and enter.");
            return false;
        }
    }

    // creates an Id from a SCO id string
    public static Id idFromString(String scoId) {
        // Parses the id once when the Id is created, so a non-numeric string throws
        // NumberFormatException here rather than later.
        final long val = Long.valueOf(scoId).longValue();
        return new Id() {
            public long getDatabaseId() {
                return val;
            }
        };
    }

    // Get content name (e.x: ABC.pptx)
    private static String getContentName(String contentNameAndType, String ScoID, Context ctx) throws Exception {
        // Returns the file name of the SCO's "default.entry" asset entry, or contentNameAndType
        // when no such entry exists.
        String fileName = "";
        final String finalScoID = ScoID;
        Id ScoId = new Id() {
            public long getDatabaseId() throws StatusException.Invalid {
                return Long.parseLong(finalScoID);
            }
        };
        Map<String, Row> assetEntryMap = ScoDAL.getAssetEntries(ctx, ScoId, "0");
        // Only the entry keyed "default.entry" is read; other entries in the map are ignored.
        Row row = assetEntryMap.get("default.entry");
        if (row != null) {
            fileName = row.getString(AssetEntry.FILENAME);
        }
        return fileName != "" ? fileName : contentNameAndType;
    }
}
