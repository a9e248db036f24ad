/*
 * Serves the event module's CQ actions (template info, delete, listing, create/update, event
 * catalog URLs, microsite setup and remote publish URL) and holds static helpers used by those
 * handlers and by other callers. Template writes go through createOrUpdateCqTemplate, which either
 * updates a template found by id or same display name, or allocates a new id with an ACL row and
 * MANAGE entries; the default shared templates are built through the same path. Redirect and
 * catalog URLs are assembled from ConfigProperty CQ settings, with query parameters appended by
 * addCQParams and customUrlEncode. Rich templates are downloaded from the publish server as zips,
 * unzipped to a temp folder and cached by template id in one static expiring map whose expirer is
 * started in the static initializer.
 */
package com.lanvadex.breeze.cq;

import com.adobe.connect.dal.CQDAL;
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
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.ExpiringMap;
import com.lanvadex.airspeed.util.FileUtil;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.CQTemplate;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.NotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.JDOMException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;


/**
 * CQManager provides some Adobe CQ integration functionality.
 * <p>
 * This includes the CQ template actions and fetching CQ content from the CQ server.
 * </p>
 */
public class CQManager extends ActionDispatcher {

    //=== LOG4J loggers
    private static final Logger logger = LogManager.getLogger(EventManager.class);
    /**
     * Maps a rich template id, as a string, to its unzipped local folder so fetchRichTemplate can
     * skip the download; timeout and sweep interval come from ConfigProperty, and the single
     * static map is used by every caller in the process.
     */
    private static final ExpiringMap<String, File> downloadedCQTemplateCache = new ExpiringMap<String, File>(ConfigProperty.cqTemplateCacheTmeout, ConfigProperty.cqTemplateCacheSweepTime);

    static {
        // Starts the cache's expirer as the class loads, before any handler or helper can put a
        // folder into the map.
        downloadedCQTemplateCache.getExpirer().startExpiringIfNotStarted();
        // Creates each action handler once at class load; the instances are not kept in fields, so
        // whatever they do on creation happens through their constructors.
        new CQTemplateInfo();
        new CQTemplateDelete();
        new ReportMyCQTemplates();
        new CQTemplateUpdate();
        new CQEventCatalogInfo();
        new CQMicrosite();
        new RemoteCQInfo();
    }

	/*
	 * start action method definitions 
	 */

    protected static class CQTemplateInfo extends ActionHandler {

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "EVENT";
        }

        @Override
        public String getName() {
            return "cq-template-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            // The VIEW check on the requested template id runs before anything is fetched, so the
            // row is only read after it passes.
            ctx.checkPermissions(Context.Perm.VIEW, req.getId(CQTemplate.TEMPLATE_ID));
            // The template key is built from the request row itself, and the stored row returned
            // by the fetch is what goes back under "cq-template".
            CQTemplate cqTemplate = new CQTemplate(req);
            Row cqTemplateInfo = ctx.fetch(cqTemplate);
            resp.add("cq-template", cqTemplateInfo);
        }
    }


    protected static class CQTemplateDelete extends ActionHandler {
        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "EVENT";
        }

        @Override
        public String getName() {
            return "cq-template-delete";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            // Resolves the template either from a TEMPLATE_ID in the request or, without one, by
            // looking up its DISPLAY_NAME through CQDAL; the VIEW check below then uses whichever
            // id was found.
            CQTemplate cqTemplate = null;
            if (req.contains(CQTemplate.TEMPLATE_ID)) {
                cqTemplate = new CQTemplate(req); //create a CQTemplate object directly if we have its id
            } else {
                cqTemplate = new CQTemplate(CQDAL.getCQTemplateByName(ctx, req.getString(CQTemplate.DISPLAY_NAME))); // else fetch the CQ template id by name
            }
            ctx.checkPermissions(Context.Perm.VIEW, cqTemplate.getId(CQTemplate.TEMPLATE_ID));
            // Rebuilds the object from the id alone, so the fields copied from the request or the
            // name lookup are not carried into the update below; only DISABLED is set on it.
            cqTemplate = new CQTemplate(cqTemplate.getId(CQTemplate.TEMPLATE_ID));
            cqTemplate.set(CQTemplate.DISABLED, true);
            // Deletion is soft: the row is kept and marked DISABLED, which lets
            // sendTemplateDeletionEmail fetch its display name and type afterwards.
            ctx.update(cqTemplate);

            // Runs after the disable so template actions are aborted for a template already marked
            // as deleted.
            CQDAL.abortTemplateActions(ctx, cqTemplate);

            // Must come after the update and abort; the helper fetches the template again and
            // mails the hosts of events that use it.
            sendTemplateDeletionEmail(ctx, cqTemplate);
        }
    }


    protected static class ReportMyCQTemplates extends ActionHandler {

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "EVENT";
        }

        @Override
        public String getName() {
            return "report-my-cq-templates";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Lists templates for the account named in the request, or the caller's own account
            // when none is given.
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            String templateType = req.getString(CQTemplate.TEMPLATE_TYPE);

            Rows templateRows = null;
            // Named virtual managers, named webinar managers and seminar admins skip the check;
            // every other caller needs MANAGE_CQ_TEMPLATES on the account.
            if (!ctx.isNamedVirtualManager() && !ctx.isNamedWebinarManager() && !ctx.isSeminarAdmin()) {
                ctx.checkPermissions(Context.Perm.MANAGE_CQ_TEMPLATES, accountId);
            }
            // The list is narrowed by the template type, the current user and a Filter built from
            // the request's filter parameters.
            templateRows = CQDAL.getCQTemplateList(ctx, accountId, ctx.getUser(), templateType, new Filter(req));

            resp.add("cq-template-list", "cq-template", templateRows);
        }

    }


    protected static class CQTemplateUpdate extends ActionHandler {

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "EVENT";
        }

        @Override
        public String getName() {
            return "cq-template-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            // Account and principal default to the caller's own when the request does not name
            // them; the principal becomes the owner of any template created here.
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            Id principalId = req.contains(Principal.ID) ? req.getId(Principal.ID) : ctx.getUser();
            List<Row> templates = new ArrayList<Row>();

            // Each request row is checked and saved on its own; if one row fails, the rows before
            // it stay saved and the rest are not processed.
            for (Iterator<Row> i = req.getRows().iterator(); i.hasNext(); ) {
                Row row = Row.copyRow(i.next());
                Id templateAccountId = accountId;
                // An existing template needs MODIFY on itself and keeps the account stored on it,
                // even when the request names another account, so an update never moves a template
                // between accounts.
                if (row.contains(CQTemplate.TEMPLATE_ID)) { //for existing rich templates
                    ctx.checkPermissions(Context.Perm.MODIFY, row.getId(CQTemplate.TEMPLATE_ID));
                    templateAccountId = ctx.fetch(new CQTemplate(row.getId(CQTemplate.TEMPLATE_ID))).getId(CQTemplate.ACCOUNT_ID);
                } else { //for new rich templates
                    // A new template needs MANAGE_CQ_TEMPLATES on the target account instead.
                    ctx.checkPermissions(Context.Perm.MANAGE_CQ_TEMPLATES, accountId);
                }
                // Passes true so a newly created template gets its id appended to its path, giving
                // each new template a distinct path.
                templates.add(createOrUpdateCqTemplate(ctx, templateAccountId, principalId, row, true));
            }

            resp.add("cq-template-list", "cq-template", templates);
        }
    }


    /**
     * This action handler returns the absolute event catalog URLs on CQ
     * (view URL on the publish server, edit URL on the author server).
     */
    protected static class CQEventCatalogInfo extends ActionHandler {

        @Override
        public long getAccess() {
            return 0L;
        }

        @Override
        public String getModuleId() {
            return "EVENT";
        }

        @Override
        public String getName() {
            return "cq-event-catalog-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = ctx.getAccount();
            // Base path is <microsites location>/<account db id>/en/events/catalog.html; the query
            // and hash parts below are appended in a fixed order so the hash part always ends the
            // URL.
            String catalogPath = ConfigProperty.cqServerMicrositesLocation + "/" + accountId.getDatabaseId() + "/en/events/catalog.html";
            //If sco-id of a folder is provided, add it as param
            if (req.contains(Sco.FOLDER_ID)) {
                Id folderId = req.getId(Sco.FOLDER_ID);
                if (folderId != null) {
                    // The first appended parameter opens the query with '?', later ones use '&';
                    // for example a campaign-id of "spring sale" with host h gives
                    // "catalog.html?campaign-id=spring%20sale&from-origin=h".
                    catalogPath += (catalogPath.contains("?") ? "&" : "?") + Sco.FOLDER_ID + "=" + folderId.getDatabaseId();
                }
            }
            //If campaign-id param is provided, add it as query param
            if (req.contains("campaign-id")) {
                try {
                    // If encoding fails the error is logged and the parameter is left out rather
                    // than failing the action.
                    catalogPath += (catalogPath.contains("?") ? "&" : "?") + "campaign-id=" + customUrlEncode(req.getString("campaign-id"));
                } catch (UnsupportedEncodingException ex) {
                    logger.info("Unable to encode camapaign-id", ex);
                }
            }
            //If from-origin param is provided, add it as query param
            if (req.contains("from-origin")) {
                try {
                    // from-origin from the request is encoded with customUrlEncode, while the host
                    // fallback below is appended as returned by the context.
                    catalogPath += (catalogPath.contains("?") ? "&" : "?") + "from-origin=" + customUrlEncode(req.getString("from-origin"));
                } catch (UnsupportedEncodingException ex) {
                    logger.info("Unable to encode from-origin", ex);
                }
            } else { //If from-origin is not present fetch host name from context and send it
                try {
                    // Any failure reading the host is logged and the from-origin parameter is
                    // simply omitted; a null host also adds nothing.
                    String host = ctx.getHost();
                    if (host != null) {
                        catalogPath += (catalogPath.contains("?") ? "&" : "?") + "from-origin=" + host;
                    }
                } catch (Exception e) {
                    logger.info("Can not get host from context", e);
                }
            }
            //If currentSearchTag is provided, add it as hash param
            if (req.contains("currentSearchTag")) {
                String tagId = req.getString("currentSearchTag");
                if (tagId != null) {
                    // Appended after every query parameter because text after '#' is a fragment; a
                    // query parameter added after it would be part of the fragment instead.
                    catalogPath += "#currentSearchTag=" + tagId;
                }
            }
            // Both URLs share one path: the author server gives the editing URL and the publish
            // server the viewing URL.
            String editCatalogUrl = ConfigProperty.cqAuthorServerURL + "/" + catalogPath;
            String viewCatalogUrl = ConfigProperty.cqPublishServerURL + "/" + catalogPath;
            Row row = Row.emptyRow();
            row.set("view-url", viewCatalogUrl);
            row.set("edit-url", editCatalogUrl);
            resp.add("event-catalog-urls", row);

        }
    }


    private static class CQMicrosite extends ActionHandler {

        @Override
        public String getName() {
            return "create-or-update-microsite";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "EVENT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Rows rows = req.getRows();
            Iterator<Row> it = rows.iterator();
            List<Row> resultList = new ArrayList<Row>();

            // Each request row names one account; accounts already holding the microsite marker
            // field are skipped with continue.
            while (it.hasNext()) {
                Row accountRow = it.next();
                Id accountId = accountRow.getId(Account.ID);
                try {

                    // an account with the Event feature is not supported here
                    AccountFeature eventFeature = new AccountFeature(accountId, AccountFeature.FEATURE_EVENTS);
                    // The fetch fails with NoData when the account lacks the Events feature, which
                    // is the case this handler serves.
                    ctx.fetch(eventFeature);

                    // Reaching this line means the Events feature row was found, so the account is
                    // rejected as not supported.
                    throw new StatusException.NotSupported();

                } catch (StatusException.NoData e) {
                    try {
                        // stop if microsite creation was already done
                        ctx.fetch(new AclField(accountId, FieldName.AF_CQ_EVENT_MICROSITE));
                        // The AF_CQ_EVENT_MICROSITE field acts as a done marker; if it exists, the
                        // microsite and default templates were already set up for this account.
                        continue;
                    } catch (StatusException.NoData ex) {

                        // no microsite for account yet, create it
                        ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, accountId);


                        // Passing null for the cookie makes the remote call use the configured
                        // microsite-creator credentials; null for the group makes
                        // createDefaultTemplates look up the event super admins group itself.
                        createOrUpdateMicrosite(ctx, accountId, null);
                        createDefaultTemplates(ctx, accountId, null);

                        Row field = new AclField(accountId, FieldName.AF_CQ_EVENT_MICROSITE);
                        field.set(AclField.VALUE, "1.0");
                        // The marker is written only after the microsite and templates succeed, so
                        // an account whose setup failed has no marker and is set up again on the
                        // next request.
                        ctx.update(field);

                        Row result = Row.emptyRow();
                        result.set("account-id", accountId);
                        result.set("status", "success");
                        result.set("code", "ok");
                        result.set("subcode", "ok");
                        resultList.add(result);
                    }
                }
            }
        }
    }


    private static class RemoteCQInfo extends ActionHandler {

        @Override
        public String getName() {
            return "remote-cq-info";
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
            return "EVENT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            try {
                // Returns the account's AF_REMOTE_CQ_PUBLISH_SERVER field row; when the fetch
                // reports NoData the response simply has no "remote-cq-publish-url" element.
                Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
                AclField remoteCQPublishUrlField = new AclField();
                remoteCQPublishUrlField.set(AclField.ID, accountId);
                remoteCQPublishUrlField.set(AclField.FIELD_ID, FieldName.AF_REMOTE_CQ_PUBLISH_SERVER);
                resp.add("remote-cq-publish-url", ctx.fetch(remoteCQPublishUrlField));
            } catch (StatusException.NoData e) {  // no remote CQ publish server specified
            }
        }
    }
	/*
     *end action method definitions
	 */

    // ================================================================================================================
    // CQ specific methods
    // ================================================================================================================

    /**
     * Returns the redirection URL for CQ redirect
     *
     * @param url   The CQ server URL string
     * @param sco   The event sco row
     * @param cqPage   The requested CQ page name
     * @param params   The request parameters
     * @param ctx   The Action Context
     * @return redirectUrl    The CQ redirection URL for the user
     * @throws Exception
     */
    public static String getCQRedirectUrl(String url, Row sco, String cqPage, Map<String, String[]> params, Context ctx) throws Exception {

        // Checks run in a fixed order and the first failing one returns an error-page URL:
        // cancelled event, unpublished event outside preview, wrong account, deleted source
        // content; only then is the content URL built.
        Sco s = new Sco(ctx, sco);
        Id scoId = s.getId(Sco.ID);
        Row eventDetailRow;

        s.contains("");

        Id ctxAccountId = ctx.getAccount();
        Id scoAccountId = sco.getId(Sco.ACCOUNT_ID);
        // Guarantees one slash between the base URL and every path appended to it.
        String redirectUrl = addEndingSlash(url);
        //lets fetch the eventDetails to meet the validation requirements
        EventDetail eventDetail = new EventDetail();
        eventDetail.set(EventDetail.EVENT_ID, scoId);
        // EventDetail and the fresh Sco row are fetched up front because the status,
        // remote-template flag and SOURCE_ID checks below read them.
        eventDetailRow = ctx.fetch(eventDetail);
        Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));

        // An event status of 1 is treated as cancelled; with base "b" and error page "err",
        // account 42 gives "b/err/?error=cancelled&accountId=42".
        if (eventDetailRow.getLong(EventDetail.EVENT_STATUS) == 1L) {
            logger.info("Redirecting to error page for cancelled event: " + scoId.getDatabaseId());
            redirectUrl += addEndingSlash(ConfigProperty.cqServerErrorPageURL) + "?error=cancelled" + "&accountId=" + scoAccountId.getDatabaseId();
            return redirectUrl;
        }

        // Preview only bypasses the publish check when the first "preview" value is exactly
        // "true"; any other value still leads to the not-published page.
        if (!EventManager.isEventPublished(ctx, sco) && (!params.containsKey("preview") || !params.get("preview")[0].equals("true"))) { //events published and event preview mode
            logger.info("Redirecting to error page for un-published event: " + scoId.getDatabaseId());
            redirectUrl += addEndingSlash(ConfigProperty.cqServerErrorPageURL) + "?error=not-published" + "&accountId=" + scoAccountId.getDatabaseId();
            return redirectUrl;
        }
        /*
         * Redirect to the error page if the account id of the event and the
         * user's account id are not the same
         */
        if (ctxAccountId.getDatabaseId() != scoAccountId.getDatabaseId()) {
            // The accountId put in the error URL is always the event's account, not the caller's.
            redirectUrl += addEndingSlash(ConfigProperty.cqServerErrorPageURL) + "?error=wrong-account" + "&accountId=" + scoAccountId.getDatabaseId();
            return redirectUrl;

        }


        // verify if the source content of the event is still available
        if (!scoInfo.isNull(Sco.SOURCE_ID)) {
            try {
                // Fetching the source sco only to see if it still exists; NoData means the content
                // behind the event was deleted.
                ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
            } catch (StatusException.NoData e) {
                logger.info("Redirecting to error page for event having its content deleted: " + scoId.getDatabaseId());
                redirectUrl += addEndingSlash(ConfigProperty.cqServerErrorPageURL) + "?error=not-available" + "&accountId=" + scoAccountId.getDatabaseId();
                return redirectUrl;
            }
        }

        // Events using a remote CQ template are sent to the connect-action page instead of a
        // microsite path; the four known page names map to a page-type and any other name adds
        // none.
        if (eventDetailRow.getBoolean(EventDetail.REMOTE_CQ_TEMPLATE)) {
            redirectUrl += "content/connect/connect-action?action=event-page-redirect";
            if ("event_landing.html".equals(cqPage)) {
                redirectUrl += "&page-type=landing";
            } else if ("event_login.html".equals(cqPage)) {
                redirectUrl += "&page-type=login";
            } else if ("event_registration.html".equals(cqPage)) {
                redirectUrl += "&page-type=registration";
            }

            if ("speaker_info.html".equals(cqPage)) {
                redirectUrl += "&page-type=speaker";
            }

            // For example, login page and event 55 give
            // "b/content/connect/connect-action?action=event-page-redirect&page-type=login&event-id=55",
            // then addCQParams appends its '&' parameters.
            redirectUrl += "&event-id=" + sco.getLong(Sco.ID);
            redirectUrl = addCQParams(redirectUrl, params);
            return redirectUrl;
        }

        try {
            // A missing "event-template" value raises Invalid.Missing (old events); a template id
            // that no longer resolves raises NoData (deleted template); each case gets its own
            // fallback location below.
            Id templateId = s.getId("event-template");
            Row cqTemplate = ctx.fetch(new CQTemplate(templateId));
            String templatePath = cqTemplate.getString(CQTemplate.PATH);
            StringBuilder sb = new StringBuilder();
            // Each path segment is URL-encoded separately so the slashes survive: "My Events/a+b"
            // becomes "My+Events/a%2Bb" after the trailing slash is removed.
            for (String str : templatePath.split("/")) {
                sb.append(URLEncoder.encode(str, "UTF-8"));
                sb.append("/"); // add back the slash
            }
            // Removes the slash added after the last segment.
            sb.deleteCharAt(sb.lastIndexOf("/")); //delete last '/'
            templatePath = sb.toString();
            // Content URL is base/<microsites location>/<account db id>/<encoded template path>/,
            // each part given its ending slash.
            redirectUrl += addEndingSlash(ConfigProperty.cqServerMicrositesLocation) + addEndingSlash(Long.toString(scoAccountId.getDatabaseId())) + addEndingSlash(templatePath);
        } catch (StatusException.Invalid.Missing e) {
            // events without a template (old events)
            logger.info("No template found for this event (Old Event) " + scoId.getDatabaseId());
            // The fallback templates are not under the account's folder, so account-id is passed
            // as a query parameter instead; this put also changes the caller's map.
            redirectUrl += addEndingSlash(ConfigProperty.cqServerMigratedEventsTemplateLocation);
            params.put("account-id", new String[]{String.valueOf(scoAccountId.getDatabaseId())});
        } catch (StatusException.NoData e) {
            // this is the case for events whose associated template has been deleted
            logger.info("No template found for this event (Associated template deleted) " + scoId.getDatabaseId());
            // Same fallback scheme as above, but with the system default template location for
            // events whose template was deleted.
            redirectUrl += addEndingSlash(ConfigProperty.cqServerSystemDefaultEventsTemplateLocation);
            params.put("account-id", new String[]{String.valueOf(scoAccountId.getDatabaseId())});
        }

        // The page name follows the trailing slash and opens the query with sco-id, which is why
        // addCQParams can join its parameters with '&'.
        redirectUrl += cqPage + "?sco-id=" + sco.getLong(Sco.ID);


        // Adds preview, campaign-id, account-id and the other forwarded parameters, then the
        // charset marker.
        redirectUrl = addCQParams(redirectUrl, params);
        logger.info("CQ Url: " + redirectUrl + " for event: " + scoId.getDatabaseId());

        return redirectUrl;
    }


    /**
     * Creates or updates a CQ template
     *
     * @param ctx              The action context
     * @param accountId        The account Id
     * @param principalId      The principal Id
     * @param row              The template row
     * @param appendIdInPath   If true, the template Id will be appended to
     *                         the template path so as to create a unique template path.
     *                         If false, the template path will be exactly
     *                         what is specified by the row/template path.
     * @return the saved template row
     * @throws Exception
     */
    public static Row createOrUpdateCqTemplate(Context ctx, Id accountId, Id principalId, Row row, boolean appendIdInPath) throws Exception {

        // A row without TEMPLATE_ID is a create request; "create-new" defaults to false when
        // absent.
        boolean newTemplate = !row.contains(CQTemplate.TEMPLATE_ID);
        boolean createNew = row.contains("create-new") ? row.getBoolean("create-new") : false;

        // Asking to create a new template while also giving an existing id is contradictory and is
        // rejected before anything is written.
        if (!newTemplate && createNew) {
            throw new StatusException.Invalid.NotAllowed(CQTemplate.TEMPLATE_ID, 4);
        }

        // A create request first looks for a template with the same display name in the account:
        // with create-new that is a Duplicate error, without it the existing template is updated
        // instead.
        if (newTemplate) {
            /*
             * If a template with the same name exists: throw when create-new is requested,
             * otherwise update the existing template.
             */
            try {
                //CheckForExisting
                String name = row.getString(CQTemplate.DISPLAY_NAME);
                Row existingRow = CQDAL.getCQTemplateByName(ctx, name, accountId);
                if (createNew) {
                    throw new StatusException.Invalid.Duplicate(CQTemplate.DISPLAY_NAME, 0);
                } else {
                    // Copies the found id into the row so the CQTemplate built below targets the
                    // existing record.
                    row.set(CQTemplate.TEMPLATE_ID, existingRow.getId(CQTemplate.TEMPLATE_ID));
                    newTemplate = false;//switch to updation of the existing one.
                }
            } catch (StatusException.NoData nde) {
                // NoData from the name lookup is the normal path for a truly new name and leaves
                // newTemplate true.
                logger.info("No existing info found for template. Proceed to create new one.");
            }
        }

        CQTemplate cqTemplate = new CQTemplate(row);
        // The account is always forced to the one passed in, overriding any account in the row.
        cqTemplate.set(CQTemplate.ACCOUNT_ID, accountId);

        if (newTemplate) {

            // The new template id is allocated first and used as the id of its ACL row, making the
            // template a child of the account in the ACL tree.
            Id newTemplateId = ctx.getNextId();
            cqTemplate.set(CQTemplate.PRINCIPAL_ID, principalId);

            /*
             * Add a row in the ACL table for the new template, with the account as parent
             */
            Acl acl = new Acl(newTemplateId);
            acl.set(Acl.PARENT_ID, accountId);
            ctx.update(acl);

            // The template id is read back from the ACL object so the template row and its ACL row
            // share the same id.
            cqTemplate.set(CQTemplate.TEMPLATE_ID, acl.getId(Acl.ID));

            // With appendIdInPath the database id is appended to the given path, e.g.
            // "en/events/event/mine_" and id 901 give "en/events/event/mine_901"; false keeps the
            // path exactly as given.
            cqTemplate.set(CQTemplate.PATH, (row.getString(CQTemplate.PATH)) + (appendIdInPath ? newTemplateId.getDatabaseId() : ""));


            // The creating principal always gets MANAGE on the new template.
            AclEntry ownerAclEntry = new AclEntry();
            ownerAclEntry.set(AclEntry.ID, cqTemplate.getId(CQTemplate.TEMPLATE_ID));
            ownerAclEntry.set(AclEntry.PRINCIPAL_ID, principalId);
            ownerAclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
            ctx.update(ownerAclEntry);

            // The account's event super admins group also always gets MANAGE, so they can manage
            // templates created by any user.
            AclEntry eventSuperAdminAclEntry = new AclEntry();
            eventSuperAdminAclEntry.set(AclEntry.ID, cqTemplate.getId(CQTemplate.TEMPLATE_ID));
            eventSuperAdminAclEntry.set(AclEntry.PRINCIPAL_ID, PrincipalManager.getGroupByType(ctx, Principal.TYPE_EVENT_SUPER_ADMIN, accountId).getId(Principal.ID));
            eventSuperAdminAclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
            ctx.update(eventSuperAdminAclEntry);

            // Only when the row's "is-shared" is true does the event admins group get MANAGE as
            // well.
            if (row.contains("is-shared") && row.getBoolean("is-shared")) {
                AclEntry eventAdminAclEntry = new AclEntry();
                eventAdminAclEntry.set(AclEntry.ID, cqTemplate.getId(CQTemplate.TEMPLATE_ID));
                eventAdminAclEntry.set(AclEntry.PRINCIPAL_ID, PrincipalManager.getGroupByType(ctx, Principal.TYPE_EVENT_ADMINS, accountId).getId(Principal.ID));
                eventAdminAclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
                ctx.update(eventAdminAclEntry);
            }
            logger.info("Creating new template: " + cqTemplate);
        }

        // One update saves both new and existing templates; for new ones it runs after the ACL row
        // and entries were written.
        ctx.update(cqTemplate);

        // Returns the saved object as built here, not a row fetched again after the update.
        return cqTemplate;
    }

    /**
     * Create or update the default shared templates of the account.
     *
     * @param ctx
     * @param accountId
     * @param eventSuperAdmins
     * @throws Exception
     */
    public static void createDefaultTemplates(Context ctx, Id accountId, Row eventSuperAdmins) throws Exception {
        // The caller may pass the super admins group row it already has; otherwise it is looked up
        // for the account.
        if (eventSuperAdmins == null) {
            eventSuperAdmins = PrincipalManager.getGroupByType(ctx, Principal.TYPE_EVENT_SUPER_ADMIN, accountId);
        }

        // All ten email templates and two event page templates below are owned by this group and
        // share one path scheme; since none carries an id, a template whose display name already
        // exists in the account is updated rather than duplicated, so calling this again does not
        // create copies.
        Id eventSuperAdminPrincipalId = eventSuperAdmins.getId(Principal.ID);

        // create the email templates as shared ones, owned by the event super admins group
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email",
                "attend-notification",
                "{attendee-notification-template-name}",
                "en/events/email/shared/attend-notification"
        );
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email",
                "invite",
                "{event-invitation-template-name}",
                "en/events/email/shared/invite"
        );
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email",
                "approved",
                "{registration-approved-template-name}",
                "en/events/email/shared/approved"
        );
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email",
                "approval-pending",
                "{approval-pending-notification-template-name}",
                "en/events/email/shared/approval-pending"
        );
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email",
                "denied",
                "{registration-denied-template-name}",
                "en/events/email/shared/denied"
        );
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email",
                "remind-participant",
                "{event-reminder-template-name}",
                "en/events/email/shared/remind-participant"
        );
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email",
                "thankyou",
                "{thank-you-template-name}",
                "en/events/email/shared/thankyou"
        );
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email",
                "update",
                "{event-update-template-name}",
                "en/events/email/shared/update"
        );
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email",
                "cancelled",
                "{event-cancelled-template-name}",
                "en/events/email/shared/cancelled"
        );
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email",
                "absentee",
                "{absentee-follow-up-template-name}",
                "en/events/email/shared/absentee"
        );

        /* create event page templates (rich templates)*/
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-event",
                "default_template",
                "{event-default-template}",
                "en/events/event/shared/default_template"
        );
        // The event page templates use the "template-type-event" type; like the email ones they
        // keep their paths exactly, without an id suffix.
        createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-event",
                "default_template_simple",
                "{event-default-template-simple}",
                "en/events/event/shared/default_template_simple"
        );
        logger.info("Created default templates for for accountId: " + accountId.getDatabaseId());
    }

    /**
     * Builds a template row marked shared with shared access and saves it through
     * createOrUpdateCqTemplate with appendIdInPath false, so the stored path is exactly the given
     * path.
     */
    private static void createCQTemplate(Context ctx, Id accountId, Id principalId, String templateType, String name, String displayName, String path) throws Exception {

        Row templateRow = Row.emptyRow();
        templateRow.set(CQTemplate.NAME, name);
        templateRow.set(CQTemplate.DISPLAY_NAME, displayName);
        templateRow.set(CQTemplate.PATH, path);
        templateRow.set(CQTemplate.TEMPLATE_TYPE, templateType);
        templateRow.set(CQTemplate.NAME, name);
        // The row carries no TEMPLATE_ID and no "create-new", so an existing template with the
        // same display name is updated instead of raising Duplicate.
        templateRow.set(CQTemplate.IS_SHARED, "true");
        templateRow.set(CQTemplate.ACCESS, CQTemplate.ACCESS_SHARED);
        createOrUpdateCqTemplate(ctx, accountId, principalId, templateRow, false);

    }

    /**
     * Adds an ending slash if does not exist
     * @param url - url string to be modified
     * @return modified url
     */
    private static String addEndingSlash(String url) {
        // Null or empty input gives an empty string, so an unset config part adds nothing, not a
        // lone "/".
        if (url == null || url.length() == 0) {
            return "";
        }
        // For example "err" becomes "err/" while "err/" is returned as is.
        if (url.endsWith("/")) {
            return url;
        }
        return url + "/";
    }

    /**
     * Adds some parameters to the url
     * @param url - url string to be modified
     * @param params the params to be added to the URL string
     * @return modified url
     */
    private static String addCQParams(String url, Map<String, String[]> params) {
        // Every parameter is appended with '&', so the URL passed in must already contain '?'; for
        // {preview:["true"], login:["x"]} the result ends "&preview=true&login=x&_charset_=utf-8".
        if (url != null) {
            // Every preview value is forwarded, whereas the other parameters below forward only
            // their first value.
            String[] cqParams = params.get("preview");
            if (cqParams != null) {
                for (int i = 0; i < cqParams.length; i++) {
                    url += "&preview=" + cqParams[i];
                }
            }
            // Only campaign-id is encoded with customUrlEncode; account-id, idp-source, login and
            // is-user are appended as given.
            if (params.containsKey("campaign-id")) {
                try {
                    url += "&campaign-id=" + customUrlEncode(params.get("campaign-id")[0]);
                } catch (UnsupportedEncodingException ex) {
                    logger.info("Unable to encode camapaign-id", ex);
                }
            }
            if (params.containsKey("account-id")) {
                url += "&account-id=" + params.get("account-id")[0];
            }
            if (params.containsKey("idp-source")) {
                url += "&idp-source=" + params.get("idp-source")[0];
            }
            if (params.containsKey("login")) {
                url += "&login=" + params.get("login")[0];
            }
            if (params.containsKey("is-user")) {
                url += "&is-user=" + params.get("is-user")[0];
            }
            // The charset marker is always appended last, whichever parameters were present.
            url += "&_charset_=utf-8";
        }
        return url;
    }

    /**
     * Get the CQ Template details to show on event page
     * @param ctx       The action context
     * @param accountId The account Id
     * @param templateId  The CQ template Id
     * @param req       The action request
     * @param resp      The action response
     */
    public static void addTemplateDetails(Context ctx, Id accountId, Id templateId, ActionRequest req, ActionResponse resp)
            throws Exception {

        // A template that no longer exists just leaves "cq-template" out of the response instead
        // of failing the caller.
        try {
            Row cqTemplate = ctx.fetch(new CQTemplate(templateId));
            resp.add("cq-template", cqTemplate);
        } catch (StatusException.NoData data) {
            // returning gracefully - template details not found so don't add to response
        }
    }


    /**
     * Get the CQ Template
     *
     * @param ctx              action context
     * @param richTemplateId   richTemplate Id
     * @param scoId            sco Id
     * @param accountId        account Id
     * @return CQ Template as Map<String, String>
     */
    public static Map<String, String> fetchRichTemplate(Context ctx, String richTemplateId, String scoId, String accountId) throws Exception {

        File localTemplateFolder = null;
        // Fetched before the cache check because its PATH is needed for the HTML path below in
        // both branches; a non-numeric id fails here with NumberFormatException.
        Row cqTemplate = ctx.fetch(CQTemplate.class, Long.valueOf(Long.parseLong(richTemplateId)));
        // A cache hit also needs the folder to still exist on disk; a swept or deleted folder
        // triggers a fresh download.
        if (downloadedCQTemplateCache.containsKey(richTemplateId) && downloadedCQTemplateCache.get(richTemplateId).exists()) {
            localTemplateFolder = downloadedCQTemplateCache.get(richTemplateId);
            logger.debug("Found cq template in cache:" + localTemplateFolder);
        } else {
            // Zip and folder are named after the template id under the temp email template path,
            // so downloads of different templates do not collide.
            String templateName = richTemplateId;
            String templatePathOnRemoteServer = cqTemplate.getString(CQTemplate.PATH);
            File zipFile = new File(ConfigProperty.tempEmailTemplatePath, templateName + ".zip");
            localTemplateFolder = new File(ConfigProperty.tempEmailTemplatePath, templateName);

            // Clears any leftover folder from an earlier run so the unzip starts from an empty
            // directory.
            if (localTemplateFolder.exists()) {
                FileUtil.deleteRecursive(localTemplateFolder);
            }

            try {

                // The readiness probe runs before the download so a publisher that does not answer
                // 200 fails with a clear ConnectException.
                String cqPublishServer = ConfigProperty.cqPublishServerURL;
                cqPublishServer = cqPublishServer.endsWith("/") ? cqPublishServer : cqPublishServer + "/";
                // try accessing the event error page to see if cq publisher is ready
                CQManager.isPublisherReady(cqPublishServer + ConfigProperty.cqServerErrorPageURL);

                String micrositeRoot = ConfigProperty.cqServerMicrositesLocation;
                // The trailing slash keeps the download URL well formed: publish/<microsites
                // root>/<account>/<template path>.export.zip?sco-id=<sco id>.
                micrositeRoot = micrositeRoot.endsWith("/") ? micrositeRoot : micrositeRoot + "/";

                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("sco-id", scoId);

                // The sco id is sent both as query parameter and as header, with the configured CQ
                // login and password.
                FileUtil.downloadFile(new URL(cqPublishServer + micrositeRoot + accountId + "/" + templatePathOnRemoteServer + ".export.zip" + "?sco-id=" + scoId), zipFile, ConfigProperty.cqLogin, ConfigProperty.cqPwd, headerMap);
                ShellUtil.unzip(zipFile, localTemplateFolder);
                logger.debug("Downloaded cq template from CQ server:" + localTemplateFolder);
                zipFile.delete();
                // The folder is cached only after a complete unzip, and the zip is removed since
                // only the extracted files are read later.
                downloadedCQTemplateCache.put(richTemplateId, localTemplateFolder);
            } catch (Exception ex) {
                // On any failure the partial folder, the zip and any cache entry are removed so
                // the next call retries from scratch; the exception is then rethrown to the
                // caller.
                logger.info("Error while fetching template from CQ: " + ex.getMessage());
                if (localTemplateFolder.exists()) {
                    FileUtil.deleteRecursive(localTemplateFolder);
                }
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                downloadedCQTemplateCache.remove(richTemplateId);
                throw ex;
            }


        }

        String templatePath = localTemplateFolder.getAbsolutePath();
        templatePath = templatePath.endsWith(File.separator) ? templatePath : templatePath + File.separator;

        // The unzipped export mirrors the remote layout, e.g. folder /tmp/901/, location
        // "content/ev", account 42 and path "en/x" give /tmp/901/content/ev/42/en/x.html.
        String htmlPath = templatePath + ConfigProperty.cqServerMicrositesLocation + File.separator + accountId + File.separator + cqTemplate.getString(CQTemplate.PATH) + ".html";
        String body = FileUtil.readFileAsString(htmlPath, "utf-8");
        Document doc = Jsoup.parse(body);
        // Every script element is removed before the HTML is returned as the body.
        Elements scripts = doc.getElementsByTag("script");
        for (Element script : scripts) {
            script.remove();
        }

        body = doc.toString();
        Map<String, String> resultMap = new HashMap<String, String>();
        // The template-path entry is the directory holding the HTML file, returned next to the
        // cleaned body.
        resultMap.put("template-path", new File(htmlPath).getParent());
        resultMap.put("body", body);

        return resultMap;
    }

    /**
     * Checks if the publisher is ready to receive requests. Since the access to remote templates from CQ server
     * for invite emails happens via http requests, the CQ publisher may not always be ready.
     *
     * @param url The URL to try accessing the asset from
     */
    private static void isPublisherReady(String url) throws Exception {
        try {
            // One GET to the given URL; any status other than 200 becomes a ConnectException, and
            // errors from the request itself are rethrown unchanged.
            GetMethod getRequest = new GetMethod(url);
            HttpClient httpClient = new HttpClient();
            int statusCode;

            httpClient.executeMethod(getRequest);
            statusCode = getRequest.getStatusCode();
            logger.info("Response Code: " + statusCode);

            if (statusCode != HttpStatus.SC_OK) { // i.e. Error occurred
                throw new ConnectException("Error accessing asset from the CQ publisher, URL: " + url);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Send mail to hosts of events associated with the to-be-deleted template
     *
     * @param ctx        The Action Context
     * @param cqTemplate The template to be deleted
     * @exception Exception
     */
    private static void sendTemplateDeletionEmail(Context ctx, CQTemplate cqTemplate) throws Exception {
        // Fetches the now-disabled template for its display name and type, both needed to pick and
        // fill the message.
        Row cqTemplateInfo = ctx.fetch(cqTemplate);
        Rows eventHostsEmails = null;
        // NoData means no event uses the template; the null result then leads to the log message
        // in the else branch.
        try {
            eventHostsEmails = CQDAL.getEventHostsUsingTemplate(ctx, cqTemplate, cqTemplateInfo.getString(CQTemplate.TEMPLATE_TYPE));
        } catch (StatusException.NoData data) {
            //no events were hosted using the template
        }
        // The context's account is read once and used as the sender account for every host
        // message.
        if (eventHostsEmails != null && eventHostsEmails.rowCount() > 0) {
            Id account = ctx.getAccount();
            Iterator<Row> itr = eventHostsEmails.iterator();
            while (itr.hasNext()) {
                Row hostInfo = itr.next();
                // Hosts without a non-blank email or without a principal id are skipped silently.
                if (hostInfo.contains("event-host-email") && hostInfo.getString("event-host-email") != null && !hostInfo.getString("event-host-email").trim().isEmpty() && hostInfo.contains(Principal.ID) && hostInfo.getId(Principal.ID) != null) {
                    Map<String, String> details = new HashMap<String, String>();
                    // The map first holds the marker values for the body and subject; it is
                    // cleared and reused for the mail fields only after both replacements are
                    // done.
                    details.put("recipient", hostInfo.getString("name"));


                    details.put("rich-template-name", cqTemplateInfo.getString(CQTemplate.DISPLAY_NAME));
                    Row eventInfo = ctx.fetch(new Sco(hostInfo.getId(Sco.ID)));
                    String emailBody = null;
                    String subject = null;
                    // Email templates get a message naming the trigger, whose text comes from the
                    // host row's Action.TEMPLATE_ID value; event page templates use their own
                    // message keys without a trigger.
                    if (CQTemplate.TYPE_EMAIL.equals(cqTemplateInfo.getString(CQTemplate.TEMPLATE_TYPE))) {
                        emailBody = (String) LocalizedMessages.getMessage(ctx.getLanguage(), "template-type-" + Action.CQ_EMAIL_TEMPLATE_DELETED + "-body");
                        subject = (String) LocalizedMessages.getMessage(ctx.getLanguage(), "template-type-" + Action.CQ_EMAIL_TEMPLATE_DELETED + "-subject", false);
                        String trigger = hostInfo.getString(Action.TEMPLATE_ID);
                        // The trigger key is "template-type-desc-" plus that value, and the
                        // localized text replaces it in the details.
                        trigger = (String) LocalizedMessages.getMessage(ctx.getLanguage(), "template-type-desc-" + trigger);
                        details.put("email-trigger-name", trigger);
                    } else if (CQTemplate.TYPE_EVENT.equals(cqTemplateInfo.getString(CQTemplate.TEMPLATE_TYPE))) {
                        emailBody = (String) LocalizedMessages.getMessage(ctx.getLanguage(), "template-type-" + Action.CQ_EVENT_TEMPLATE_DELETED + "-body");
                        subject = (String) LocalizedMessages.getMessage(ctx.getLanguage(), "template-type-" + Action.CQ_EVENT_TEMPLATE_DELETED + "-subject", false);
                    }

                    // Markers in body and subject are replaced using the event's language and row,
                    // each only when a message was found.
                    if (emailBody != null) {
                        emailBody = NotificationManager.replaceMarkersWithScoInfo(ctx, eventInfo.getString(Sco.LANG), eventInfo, emailBody, details, false);
                    }
                    if (subject != null) {
                        subject = NotificationManager.replaceMarkersWithScoInfo(ctx, eventInfo.getString(Sco.LANG), eventInfo, subject, details, false);
                    }

                    // After clear the map carries only the recipient, sender, template and subject
                    // fields passed to BatchManager.
                    details.clear();
                    details.put(FieldName.AF_AD_EMAIL_TO, hostInfo.getString("event-host-email"));
                    // The sender address comes from getSenderEmailId and is looked up again for
                    // each host.
                    details.put(FieldName.AF_AD_USER_EMAIL, getSenderEmailId(ctx, account));
                    details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.CQ_EMAIL_TEMPLATE_DELETED);
                    details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);

                    // send email
                    BatchManager.sendEMail(ctx, emailBody, hostInfo.getId(Principal.ID), details, ctx.getDate(), null);
                }
            }

        } else {
            logger.info("No emails to send as this template is not associated with any relevant event");
        }
    }


    /**
     * Fetch account email address.
     *
     * @param ctx     EventAction Context.
     * @param account Account Id.
     * @return String Email address of account.
     */
    private static String getSenderEmailId(Context ctx, Id account) throws Exception {
        // One fixed account id gets the configured system email address; any other account uses
        // the value of its AF_EMAIL field.
        if (account.getDatabaseId() == Long.parseLong("7")) {
            return ConfigProperty.systemEmail;
        } else {
            // try to fetch field AF_EMAIL
            Row aclField = new AclField();
            // A missing AF_EMAIL field makes the fetch fail, and that failure propagates to the
            // mail loop.
            aclField.set(AclField.ID, account);
            aclField.set(AclField.FIELD_ID, FieldName.AF_EMAIL);
            return ctx.fetch(aclField).getString(AclField.VALUE);
        }
    }


    /**
     * URLEncoder.encode does not replace a space by %20 and the '+' by %2B.
     * This method is a custom URL Encoding method which behaves in the way we expect it to
     *
     * @param url input URL
     * @return encoded version of the String URL
     * @throws java.io.UnsupportedEncodingException
     */
    public static String customUrlEncode(String url) throws UnsupportedEncodingException {
        // The text is split at spaces and plus signs; each run between them is encoded by
        // URLEncoder and the separators are written as %20 and %2B.
        StringBuffer encStr = new StringBuffer();
        StringBuffer segment = new StringBuffer();
        char[] chSeq = url.toCharArray();
        for (char ch : chSeq) {
            // For example "a b+c&d" gives "a%20b%2Bc%26d", where plain URLEncoder would give
            // "a+b%2Bc%26d".
            if (ch == ' ') {
                encStr.append(URLEncoder.encode(segment.toString(), "utf-8"));
                encStr.append("%20");
                segment.delete(0, segment.length());
            } else if (ch == '+') {
                encStr.append(URLEncoder.encode(segment.toString(), "utf-8"));
                encStr.append("%2B");
                segment.delete(0, segment.length());
            } else {
                segment.append(ch);
            }
        }
        // Encodes the run after the last separator; empty input gives an empty string, and null
        // input throws NullPointerException at toCharArray.
        encStr.append(URLEncoder.encode(segment.toString(), "utf-8"));
        return encStr.toString();
    }


    // Requests creation or update of the account's microsite on the CQ author server
    public static void createOrUpdateMicrosite(Context ctx, Id accountId, String cookie) throws Exception {
        final String COOKIE_NAME = "BREEZESESSION";

        // Missing author URL, publish URL or microsite location stops the call before any account
        // fetch or request.
        if (!doCQConfigurationsExist()) {
            throw new StatusException.CQServerError.ConfigurationError();
        }

        // throw NoData exception if the account doesn't exist
        ctx.fetch(new Account(accountId));

        // The request URL is author URL + connect action path +
        // "?action=create-or-update-microsite&tgt-parent-path=/<location>&account-id=<db id>",
        // with the values not URL-encoded.
        String action = "action=create-or-update-microsite";
        String trgPath = "tgt-parent-path=/" + ConfigProperty.cqServerMicrositesLocation;
        String account = "account-id=" + accountId.getDatabaseId();
        String serverUrl = ConfigProperty.cqAuthorServerURL + ConfigProperty.cqServerConnectActionPath + "?" + action + "&" + trgPath + "&" + account;

        logger.info("cqerver request url: " + serverUrl);

        GetMethod getRequest;
        int statusCode;
        try {

            getRequest = new GetMethod(serverUrl);
            // With a non-null cookie argument the session cookie header is built from the
            // context's cookie; otherwise Basic authentication is sent with the configured
            // microsite-creator login and password.
            if (cookie != null) {
                getRequest.setRequestHeader("Cookie", COOKIE_NAME + "=" + ctx.getCookie());
            } else {
                // Basic HTTP authentication with the microsite creator credentials
                String data = ConfigProperty.getPropertyMap().get("CQ_MICROSITE_CREATOR_LOGIN") + ":" + ConfigProperty.getPropertyMap().get("CQ_MICROSITE_CREATOR_PWD");

                // base64 encode
                String encodedLogin = java.util.Base64.getMimeEncoder().encodeToString(data.getBytes());

                // set user login and password details in the header
                getRequest.setRequestHeader("Authorization", "Basic " + encodedLogin);
            }
            // A new HttpClient is created per call, with no connection reuse between calls.
            HttpClient httpClient = new HttpClient();
            httpClient.executeMethod(getRequest);
            getRequest.getResponseBodyAsString();
            statusCode = getRequest.getStatusCode();
            logger.info("Response Code: " + statusCode);

            // Any non-200 status is reported as a configuration error rather than a request error.
            if (statusCode != HttpStatus.SC_OK) {
                throw new StatusException.CQServerError.ConfigurationError();
            }
            InputStream filePostResultStream = null;
            filePostResultStream = getRequest.getResponseBodyAsStream();

            // Create a document builder and parse the response.
            org.jdom.Document doc = SAXParserFactory.getSAXBuilder(false).build(filePostResultStream);

            // Get the root element, and check for <status>ok</status>
            final org.jdom.Element responseElement = doc.getRootElement();
            // The response must be XML with a status child under the root; only the value "ok"
            // counts as success.
            String xmlResponse = responseElement.getChild("status").getValue();
            logger.info("CQ Server response: " + xmlResponse);
            if ("ok".equals(xmlResponse)) {
                //pass
            } else {
                throw new StatusException.CQServerError.RequestError();
            }

        } catch (HttpException ex) {
            // HttpException is a subclass of IOException in commons-httpclient, so it must be
            // caught first to be reported as a request error rather than a connection error.
            throw new StatusException.CQServerError.RequestError();
        } catch (IOException ex) {
            // Other I/O failures, such as an unreachable server, map to ConnectionError; XML parse
            // failures below map to RequestError.
            throw new StatusException.CQServerError.ConnectionError();
        } catch (JDOMException e) {
            throw new StatusException.CQServerError.RequestError();
        }
    }

    private static boolean doCQConfigurationsExist() {
        // True only when the author URL, publish URL and microsite location are all non-null and
        // non-empty.
        if (ConfigProperty.cqAuthorServerURL == null || "".equals(ConfigProperty.cqAuthorServerURL))
            return false;
        else if (ConfigProperty.cqPublishServerURL == null || "".equals(ConfigProperty.cqPublishServerURL))
            return false;
        else if (ConfigProperty.cqServerMicrositesLocation == null || "".equals(ConfigProperty.cqServerMicrositesLocation))
            return false;
        return true;
    }


    /**
     * If the event has attached a remote template, then it returns the publish url fetched from AF_REMOTE_CQ_PUBLISH_SERVER
     * else it returns the local cq publish url
     *
     * @param ctx
     * @param eventId
     * @return
     * @throws Exception
     */
    public static String getEventCQPublishUrl(Context ctx, Id eventId) throws Exception {
        String eventCQPuublishUrl = null;

        // Both the event sco and its EventDetail are fetched; the sco supplies the account and the
        // detail the remote-template flag.
        Row event = new Sco(eventId);
        event = ctx.fetch(event);
        Row eventDetail = new EventDetail(eventId);
        eventDetail = ctx.fetch(eventDetail);

        // Events with a remote CQ template use the account's AF_REMOTE_CQ_PUBLISH_SERVER value as
        // their publish URL.
        if (eventDetail.getBoolean(EventDetail.REMOTE_CQ_TEMPLATE)) {
            AclField remoteCQPublishUrlField = new AclField();
            remoteCQPublishUrlField.set(AclField.FIELD_ID, FieldName.AF_REMOTE_CQ_PUBLISH_SERVER);
            remoteCQPublishUrlField.set(AclField.ID, event.getId(Sco.ACCOUNT_ID));
            eventCQPuublishUrl = ctx.fetch(remoteCQPublishUrlField).getString(AclField.VALUE);
        } else {
            // All other events use the locally configured publish server URL.
            eventCQPuublishUrl = ConfigProperty.cqPublishServerURL;
        }
        return eventCQPuublishUrl;
    }
}
