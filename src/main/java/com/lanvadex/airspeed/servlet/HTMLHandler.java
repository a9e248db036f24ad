/*
 * Serves configured features over HTTP by turning each request into action calls and rendering the
 * result through an XSLT template. initialize() reads the feature configuration and builds a new
 * handler map keyed by path, wrapping an HTMLHandler in a protocol-specific handler where needed.
 * It then publishes that map together with the static id and truePath lookups that getFeature
 * reads, so initialize must have run before any request is served. service() deals with reload and
 * zone redirects, then runs parseRequest, execute and parseResponse in that order.
 * parseResponseInternal sets response headers, adds the common, locales, params and optional
 * idpauth sections, and transforms. A NavBuilder.RedirectException from the transform leads either
 * to re-running another feature in-process or to an HTTP redirect.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.IDPDAL;
import com.adobe.connect.dal.SAMLIDPDAL;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.ConfigReader;
import com.lanvadex.airspeed.servlet.ui.Feature;
import com.lanvadex.airspeed.servlet.ui.NavBuilder;
import com.lanvadex.airspeed.servlet.ui.XSLT;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.saml.samltemplateinterface.GetSAMLFactory;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.okta.util.OktaUtils;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.util.ParameterMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.esapi.ESAPI;

/**
 * Each instance serves one Feature. The one exception is the reload instance, whose m_feature is
 * null and which only answers the reload path.
 */
public class HTMLHandler extends Handler {
    private static final Logger logger = LogManager.getLogger(HTMLHandler.class);
    /**
     * Redirect paths that start with either prefix are sent to the configured CQ author or publish
     * server instead of this host.
     */
    private static final String CQ_AUTH_PREFIX = "cq-auth:";
    private static final String CQ_PUB_PREFIX = "cq-pub:";
    /**
     * Keyed by feature id with the leading "feature=" removed. Both lookups are replaced as a
     * whole on every initialize call, never edited in place.
     */
    private static Map<String, Feature> m_ids = null;
    private static Map<String, Feature> m_truePaths = null;
    public final Feature m_feature;
    /**
     * True only for the handler registered at /system/reload.
     */
    private final boolean m_reload;
    /**
     * Values of the account's x-frames option field: "0" maps to SAMEORIGIN and "1" to ALLOW-FROM
     * with the account's stored URI.
     */
    private static final String SAMEORIGIN = "0";
    private static final String ALLOWFROM = "1";
    
    public HTMLHandler(Feature feature) {
      m_feature = feature;
      m_reload = false;
    }
    /**
     * Reuses the feature of a handler already registered under this path. It throws if none
     * exists, and the cast throws ClassCastException if the registered handler is of another type.
     */
    public HTMLHandler(String name) {
      HTMLHandler h = (HTMLHandler)BaseServlet.getHandler(name);
      if (null == h)
        throw new RuntimeException("Must define feature '" + name + "'.");
      m_feature = h.m_feature;
      m_reload = false;
    }
    private HTMLHandler(boolean reload) {
      m_feature = null;
      m_reload = reload;
    }

    public static void initializeRootImportsAndLanguages() throws Exception {
      ConfigReader.initializeRootImportsAndLanguages();
    }
    
    /**
     * Builds all maps locally and assigns them to the shared fields only at the end, so requests
     * see either the old set or the new one. The handler map starts as a copy of the current one,
     * so handlers not defined by features stay registered. The returned text is whatever
     * ConfigReader appended to the builder.
     */
    public static synchronized String initialize() throws Exception {
      StringBuilder sb = new StringBuilder();
      List<Feature> features = ConfigReader.initialize(true, sb);
      Map<String, Handler> handlers = new HashMap<String, Handler>(BaseServlet.m_handlers);
      Map<String, Feature> ids = new HashMap<String, Feature>();
      Map<String, Feature> truePaths = new HashMap<String, Feature>();
      Iterator<Feature> i = features.iterator();
      while (i.hasNext()) {
        Feature f = i.next();
        // For example, id "feature=home" is stored under "home", which is the value a request
        // passes as feature=home for getFeature to match.
        ids.put(f.id.substring("feature=".length()), f);
        truePaths.put(f.truePath, f);
        if ("html".equals(f.protocol)) {
          // An html feature marked skin never replaces a handler already present at its path,
          // whether that handler was copied in or added earlier in this loop.
          if (handlers.containsKey(f.path) && f.skin)
            continue;
          handlers.put(f.path, new HTMLHandler(f));
        } else if ("rsync".equals(f.protocol)) {
          // Non-html protocols are keyed by truePath rather than path, and each wraps its own
          // HTMLHandler for the feature.
          handlers.put(f.truePath, new RsyncHandler(new HTMLHandler(f)));
        } else if ("xml".equals(f.protocol)) {
          handlers.put(f.truePath, new XMLHandler(new HTMLHandler(f)));
        } else if ("csv".equals(f.protocol)) {
          handlers.put(f.truePath, new CSVHandler(new HTMLHandler(f)));
        } else if ("content".equals(f.protocol)) {
          handlers.put(f.truePath, new ContentHandler(new HTMLHandler(f), f.attributes.get("path")));
        } else {
          // An unknown protocol aborts the whole reload before anything is published, so the
          // previous handlers and lookups stay in effect.
          throw new Exception("Unknown protocol '" + f.protocol + "' in feature '" + f.path + ".'");
        }
      }
      // The reload endpoint is only registered when XSL caching is off.
      if (!ConfigProperty.cacheXSL)
        handlers.put("/system/reload", new HTMLHandler(true));
      BaseServlet.m_handlers = handlers;
      m_ids = ids;
      m_truePaths = truePaths;

      logger.info("#### " + features.size() + " features loaded.");
      return sb.toString();
    }

    public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception {
      // Reload request
      if (m_reload) {
	// flushBuffer sends the first line before the possibly slow reload starts. Any failure is
	// written into the response as a stack trace instead of propagating.
	try {
	  resp.setContentType("text/plain");
	  resp.getWriter().println("Reloading configuration...");
	  resp.flushBuffer();
	  resp.getWriter().println(initialize());
	} catch (Throwable e) {
	  e.printStackTrace(resp.getWriter());
	}
	return;
      }

      // In zone redirect
      String redirectTo = ConfigProperty.getZoneRedirect(ctx.getZone(), req.getServerName());
      if (null != redirectTo) {
        if ("GET".equals(req.getMethod())) {
          RedirectHandler.sendZoneRedirect(ctx.getZone(), ctx, req, resp);
        } else {
          BaseServlet.forwardStatefulReq(req, resp, redirectTo);
        }
        return;
      }
      
      long startTime = System.currentTimeMillis();
      ActionRequest areq = parseRequest(ctx, req);
      if(DataManager.isEventUrl(req.getRequestURL().toString())){
          Id reqAccountId = AccountManager.getAccountByDomainName(ctx, req.getServerName()).getId(Account.ID);
          Id ctxAccountId = ctx.getAccount();
          if(reqAccountId.getDatabaseId() != ctxAccountId.getDatabaseId() && ConfigProperty.cqPublishServerURL != null && !ConfigProperty.cqPublishServerURL.isEmpty()){
              String cqPubServer = ConfigProperty.cqPublishServerURL.endsWith("/") ? ConfigProperty.cqPublishServerURL : ConfigProperty.cqPublishServerURL+"/";
              String cqErrorPage = cqPubServer + ConfigProperty.cqServerErrorPageURL + "?error=wrong-account&accountId=" + reqAccountId.getDatabaseId();
              BaseServlet.sendRedirect (resp, cqErrorPage);
              return;
          }
      }
      ActionResponse aresp = execute(ctx, areq);
      logRequest(ctx, req, areq, aresp, startTime);

      // Zone redirect
      long zoneId = ctx.getZone();
      // A WrongZone status carries the zone the resource belongs to, so the second redirect lookup
      // uses that zone. It only acts when enableZoneRedirect is set.
      if (aresp.getStatus() instanceof com.lanvadex.airspeed.StatusException.NoAccess.WrongZone) {
        zoneId = ((com.lanvadex.airspeed.StatusException.NoAccess.WrongZone)aresp.getStatus()).rightZone;
      }
      redirectTo = ConfigProperty.getZoneRedirect(zoneId, req.getServerName());
      if (null != redirectTo && ConfigProperty.enableZoneRedirect) {
        BaseServlet.forwardStatefulReq(req, resp, redirectTo);
        return;
      }

      // The filter cookie is set before parseResponse writes the body.
      setFilterCookie(ctx, resp);
      
      parseResponse(ctx, areq, aresp, req, resp);

      if(logger.isDebugEnabled())
        logger.debug(aresp.toString());
    }
    
    public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
      Map<String,String[]> map = req.getParameterMap();
      return parseRequest(ctx, map);
    }

    /**
     * Rewrites the parameter map in place in three passes. The first assembles date fields, the
     * second applies default: and override:, and the third expands name=value pairs embedded in
     * keys. The container's ParameterMap is unlocked first because it rejects changes while
     * locked.
     */
    protected static ActionRequest parseRequest(final Context ctx, final Map<String,String[]> map) throws Exception {
      // Preprocess date-time appends.
      if(map instanceof ParameterMap)
          ((ParameterMap)map).setLocked(false);
      // Holds the assembled ISO date strings, keyed by the name after the colon.
      Map dest = new TreeMap<String,String>();
      Map<String,String[]> realNames = new HashMap<String,String[]>();
      boolean isComplex = false;
      boolean containFeatureKey = false;
      Iterator i = map.keySet().iterator();
      while (i.hasNext()) {
        String key = (String)i.next();
        String originalKey = key;
        int colon = key.indexOf(':');
        // Any key containing '=' or ':' marks the request as complex. Without one, the map is
        // returned untouched after this loop.
        isComplex |= (key.indexOf('=') >= 0) | (colon >= 0);
        if (colon >= 0) {
          key = key.substring(colon+1);
          String value = (map.get(originalKey))[0];
          // Blank date parts are skipped, so the template default stays in place for that part.
          if ((null == value) || (0 == value.length())) {
            continue;
          }
          // Single characters are padded, so "5" becomes "05" and fits the two-character slot.
          if (1 == value.length())
            value = "0" + value;

          String date = (String)dest.get(key);
          // Each part overwrites fixed positions in this template: year 0-4, month 5-7, day 8-10,
          // hour 11-13 and minute 14-16.
          if (null == date)
            date = "2000-01-01T00:00:00.000";

          // For example, year:start=2024, month:start=3 and day:start=15 build
          // "2024-03-15T00:00:00.000" under the key "start".
          if (originalKey.startsWith("year:")) {
            date = value + date.substring(4);
          } else if (originalKey.startsWith("month:")) {
            date = date.substring(0, 5) + value + date.substring(7);
          } else if (originalKey.startsWith("day:")) {
            date = date.substring(0, 8) + value + date.substring(10);
          } else if (originalKey.startsWith("hhmm:")) {
            // A value such as "9:30" has four characters and becomes "09:30", which fills
            // positions 11-16 in one step.
            if (4 == value.length())
              value = "0" + value;
            date = date.substring(0, 11) + value + date.substring(16);
          } else if (originalKey.startsWith("hour:")) {
            date = date.substring(0, 11) + value + date.substring(13);
          } else if (originalKey.startsWith("minute:")) {
            date = date.substring(0, 14) + value + date.substring(16);
          } else
            continue;
          dest.put(key, date);
        }
        // Records whether a feature parameter is present, so the rewrite below only runs when
        // needed.
        if(key.equalsIgnoreCase("feature") ){
          containFeatureKey = true;
        }
      }
      
      //handle scenario where feature=feature-label, instead of feature=label
      if(containFeatureKey){
          Object obj = map.get("feature");
          if(obj instanceof String[]){
              String feature = ((String[])obj)[0];
              // A value like "home=x" is turned into the key "feature=home". The third pass then
              // reads the feature name from that key, giving feature=["home"].
              if(feature.indexOf("=") > 0){
                  String newKey = "feature=" + feature.substring(0, feature.indexOf("="));
                  String newValue = feature.substring(feature.indexOf("=") + 1);
                  // Forces the key-expansion passes, because the new key contains '='.
                  map.put(newKey, new String[]{newValue});
                  map.remove("feature");
                  isComplex = true;
              }
          }
      }
      
      if (!isComplex) return new ActionRequest(map, ctx);
      // Assembled dates are written back as single-element arrays, for example "start" becomes
      // ["2024-03-15T00:00:00.000"].
      i = dest.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry e = (Map.Entry)i.next();
        map.put((String)e.getKey(), new String[]{(String)e.getValue()});
      }
      // default:name applies only when name is missing or its first value is empty, while
      // override:name always replaces it. For example, default:sort=title with no sort parameter
      // gives sort=["title"]. Results are collected in dest and merged after the loop, so the key
      // set is not changed while it is being iterated.
      dest = new TreeMap<String,String>();

      // Handle default and override.
      i = map.keySet().iterator();
      while (i.hasNext()) {
        String key = (String)i.next();
        String originalKey = key;
        int colon = key.indexOf(':');
        if (colon >= 0) {
          key = key.substring(colon+1);
          if (originalKey.startsWith("default:")) {
            String[] old = map.get(key);
            if ((null != old) && (0 != old[0].length()))
              continue;
            dest.put(key, map.get(originalKey));
          } else if (originalKey.startsWith("override:")) {
            String[] value = map.get(originalKey);
            dest.put(key, value);
          }
        }
      }
      if (dest.size() > 0)
        map.putAll(dest);

      // Sort out parameters and value lists.
      class Param {
        String name;
        List<String> values = new LinkedList<String>();
        List<String> realNames = new LinkedList<String>();
      }
      dest = new TreeMap<String,String>();
      i = map.keySet().iterator();
      // Keys with ':' were handled above. A key without '=' is left as sent. For "a=1,b=2", "a"
      // receives "1", the remainder "b=2" is processed next, and "b" receives "2". The map value
      // of such a key is ignored unless a bare trailing name follows a comma.
      loop: while (i.hasNext()) {
        String key = (String)i.next();
        String originalKey = key;
        if (key.indexOf(':') >= 0) continue loop;
        int equal = key.indexOf('=');
        while (equal >= 0) {
          int comma = key.indexOf(',');
          int stop = comma < 0 ? key.length() : comma;

          Param p = (Param)dest.get(key.substring(0, equal));
          if (null == p) {
            p = new Param();
            p.name = key.substring(0, equal);
            dest.put(p.name, p);
          }

          p.realNames.add(key);
          // A key such as "end=start+" derives a time from another parameter, and it ends
          // processing of that key. Example: "start" is "2024-03-15T10:00" and the key's own value
          // (built from hour:end=start+ in the first pass) is "2000-01-01T02:30:00.000". Then
          // 2×3600000 + 30×60000 ms is added, giving 12:30 in the context timezone.
          if (key.endsWith("+")) {
            String src = key.substring(equal+1, stop-1);
            String[] dateArray = map.get(src);
            if (null == dateArray)
              throw new Exception("'" + src + "' does not exist in parameter list.");
            long date = Row.toDate(dateArray[0], ctx.getTimezone()).getTime();
            String delta = (map.get(originalKey)[0]);
            date += (long)(Integer.parseInt(delta.substring(11,13)) * 3600000);
            date += (long)(Integer.parseInt(delta.substring(14,16)) * 60000);
            p.values.add(Row.toISO8601(date, ctx.getTimezone(), true));
            continue loop;
          }

          // Repeated pairs are kept, so a name can collect the same value twice.
          p.values.add(key.substring(equal+1, stop));//can have duplicates
          key = comma < 0 ? "" : key.substring(comma+1);
          equal = key.indexOf('=');
          //the parameter is between commas, has no value and has not been defined elsewhere
          if (equal < 0 && key.length() > 1) { 
            p = (Param)dest.get(key);
            if (null == p) {
              p = new Param();
              p.name = key;
              dest.put(p.name, p);
            }
            String[] original = map.get(originalKey);
	    if (original.length != 1){
              throw new Exception("'" + originalKey + "' cannot appear more than once as a parameter.");
            }
            p.values.add(original[0]);
            p.realNames.add(originalKey);
          }
        }
      }

      // Edit the request.
      i = dest.values().iterator();
      while (i.hasNext()) {
        Param p = (Param)i.next();
        map.put(p.name, p.values.toArray(new String[0]));
        realNames.put(p.name,p.realNames.toArray(new String[0]));
      }
      // The CSRF token parameter is dropped before the request reaches any action.
      map.remove("OWASP_CSRFTOKEN");
      return new ActionRequest(map, realNames, ctx);
    }
    
    /**
     * A feature=id request parameter picks another feature through m_ids, for example feature=home
     * selects the feature registered as "home". A missing or unknown id falls back to the given
     * feature.
     */
    static public Feature getFeature(Context ctx, ActionRequest req, Feature f) throws Exception {
      Feature feature = null;
      if (null != req) {
        if (req.contains("feature"))
          feature = m_ids.get(req.getString("feature"));
      }
      if (null == feature)
        feature = f;
      return feature;
    }

    /**
     * Builds one request per action of the resolved feature. Actions marked updateRequest run
     * immediately through ctx.dispatch and are removed from the name list. The others are
     * dispatched together at the end, with the names and requests paired by position.
     */
    public ActionResponse execute(Context ctx, ActionRequest req) throws Exception {
      ActionResponse resp = new ActionResponse();
      Feature feature = getFeature(ctx, req, m_feature);

      // Console Features can only be requested from console
      if (ConfigProperty.consoleRequestsFromConsoleOnly) {
        if (feature.isConsole && (!ctx.getCallerName().equals("console"))) {
          logger.info("Console features can only be called from the console.");
          throw new Exception("Invalid Port");
        }
      }

      List<ActionRequest> reqs = new LinkedList<ActionRequest>();
      List<String> actions = new LinkedList<String>();
      Iterator<Feature.Action> i = feature.actions.iterator();
      while (i.hasNext()) {
        Feature.Action action = i.next();
        actions.add(action.name);
        Map<String, String[]> realNames = null;
        // Mappings are keyed by target name, with the source parameter name as value. For example,
        // a mapping sco-id→folder-id copies folder-id's values into sco-id and records
        // ["folder-id"] as its real name. A missing source removes the target, even one set by
        // action.values, because the fixed values are applied first.
        if ((action.mappings.size() > 0) || (action.values.size() > 0)) {
          Map<String, String[]> original = req.getMap();
          // A copy, so that one action's values and mappings do not leak into the requests of
          // later actions.
          Map<String,String[]> map = new HashMap<String, String[]>(original);
          map.putAll(action.values);
          Iterator i2 = action.mappings.entrySet().iterator();
          while (i2.hasNext()) {
            Map.Entry e = (Map.Entry)i2.next();
            String[] v = original.get(e.getValue());
            if (null == v) {
              map.remove(e.getKey());
            } else {
              map.put((String)e.getKey(), v);
              if (null == realNames)
                realNames = new HashMap<String, String[]>();
              realNames.put((String)e.getKey(), new String[]{(String)e.getValue()});
            }
          }
          // The incoming request's real names are merged after the mapping ones, so for the same
          // key the request's entry wins.
          if(realNames != null) {
              if (req.getRealNames() != null)
                  realNames.putAll(req.getRealNames());
          } else
              realNames = req.getRealNames();
          ActionRequest newReq = new ActionRequest(map, realNames, ctx, req);
          if (action.updateRequest) {
            ctx.dispatch(action.name, newReq, resp, false);
            actions.remove(action.name);
          } else {
              reqs.add(newReq);
          }
        } else if (action.updateRequest) {
          ctx.dispatch(action.name, req, resp, false);
          actions.remove(action.name);
	} else {
	  // Each action gets its own copy, even without mappings.
	  reqs.add(new ActionRequest(req));
	}
      }
      
      ActionDispatcher.dispatch(actions, ctx, reqs, resp);

      return resp;
    }

    /**
     * Queued actions run first, so their output is in the response before headers and the
     * transform. Header attributes come from m_feature, while the template comes from the feature
     * resolved from the request.
     */
    protected void parseResponseInternal(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp) throws Exception {
        ctx.runQueuedActions();

        // No-cache headers are skipped for downloads (content-disposition set) and for responses
        // the context marks as cacheable.
        if ((m_feature.attributes.get("content-disposition") == null) && (!ctx.isCacheable())) {
          resp.addHeader("Pragma", "no-cache");
          resp.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0, private");
          resp.addHeader("Expires", "0");
        }
        if (m_feature.attributes.get("content-type") != null)
          resp.setContentType(m_feature.attributes.get("content-type"));
        if (m_feature.attributes.get("content-disposition") != null)
          resp.addHeader("Content-Disposition", m_feature.attributes.get("content-disposition"));
    
        Feature feature = getFeature(ctx, req, m_feature);
       
        // A context without a cookie is logged off before rendering.
        if (null == ctx.getCookie()) {
          BaseServlet.logoff(ctx, resp);
        }
        
        // Check x-frame-options
        Id accountId = null;
        // An anonymous request throws NoLogin here. accountId then stays null and the default
        // SAMEORIGIN frame headers are used.
        try {
            accountId = ctx.getAccount();
        } catch (StatusException.NoAccess.NoLogin e) {}
        if (ConfigProperty.enableXFrameOptions) {
            if(accountId == null) {
                resp.setHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
                resp.setHeader("Content-Security-Policy", "frame-ancestors 'self'");
            } else {
                // Frame headers are set when forceXFrameOptions is on, or when
                // FeatureManager.isDisabled returns true for FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT.
                // Otherwise the account gets no frame header from this block.
                boolean enableXFrames = ConfigProperty.forceXFrameOptions || FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT);
                if(enableXFrames){
                    String allowFrom = SAMEORIGIN; //default SAMEORIGIN
                    String allowFromURI = null;
                    // get account's x-frame properties (option & allowfrom-uri) from account's acl-fields
                    try {
                        // Scans all rows; if a field appears more than once, the last row wins. A
                        // missing row leaves the option at SAMEORIGIN.
                        Rows XFramesRows = null;
                        try{
                            XFramesRows = AccountDAL.getAccountXFramesInfo(ctx, accountId);
                        }catch(StatusException.NoData nd){
                            logger.warn("XFrames information unavailable for account!");
                        }
                        if(XFramesRows != null){
                            Iterator iter = XFramesRows.iterator();
                            while(iter.hasNext()){  
                                Row XFramesRow = (Row)iter.next();
                                if(XFramesRow.getString(AclField.FIELD_ID).equals(FieldName.AF_XFRAMES_OPTIONS))
                                    allowFrom = XFramesRow.getString(AclField.VALUE);
                                if(XFramesRow.getString(AclField.FIELD_ID).equals(FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI))
                                    allowFromURI= XFramesRow.getString(AclField.VALUE);
                            }
                        }
                    } catch(StatusException.NoData nd) {
                        logger.warn("XFrames information unavailable for account!");
                    }
                    // ALLOW-FROM without a stored URI falls back to SAMEORIGIN. An option value
                    // that is neither "0" nor "1" sets no frame header.
                    if(allowFrom.equals(ALLOWFROM)){
                        if(allowFromURI == null) {
                            allowFrom = SAMEORIGIN;
                        }
                        else {
                            resp.setHeader("X-FRAME-OPTIONS", "ALLOW-FROM " + allowFromURI);
                            resp.setHeader("Content-Security-Policy", "frame-ancestors " + allowFromURI);
                        }
                    }
                    if(allowFrom.equals(SAMEORIGIN)){
                        resp.setHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
                        resp.setHeader("Content-Security-Policy", "frame-ancestors 'self'");
                    } 
                }
            }
        }
        // Set the CSP header
        if (ConfigProperty.contentSecurityPolicyFlag > 0) {
            String cspHeader = "Content-Security-Policy-Report-Only";
            if(ConfigProperty.contentSecurityPolicyFlag == 2) // 1 is policy in report only, 2 is policy enforced.
                cspHeader = "Content-Security-Policy"; // set cspHeader to Content-Security-Policy (not in report mode).
            
            String cspHeaderPolicy = CSPHandler.getInstance().getCSPHeader();
		   
            // An empty policy string sends no header at all.
            if(!cspHeaderPolicy.isEmpty())
                resp.addHeader(cspHeader, cspHeaderPolicy);
        }
        if (ConfigProperty.enableXSSProtection)
        {
            resp.setHeader("X-XSS-Protection", "1; mode=block");
        }
        if (ConfigProperty.enableXContentNosniff)
        {
            resp.setHeader("X-Content-Type-Options", "nosniff");
        }
        if (ConfigProperty.enableNoIndexTag)
        {
            resp.setHeader("X-Robots-Tag", "none");
        }

    // Add to response if they aren't already there.
    try {
      // Added only when absent, so an action can supply its own common or locales section.
      if (!aresp.contains("common"))
        aresp.add("common", ctx);

      if (!aresp.contains("locales"))
        aresp.add(LocalizationPrefs.getLocales());

      // A copy of the request that is echoed to the template as the params section, with secret
      // values masked first.
      ActionRequest returnParams = new ActionRequest(req);

	  /* We should not return password to the client. */
	  if (returnParams.contains("password"))
		returnParams.set("password","xxxx");

      /* Passcode params are replaced by a constant String so that their raw values
          are not returned to the client.
      */
      if(returnParams.contains("meeting-passcode"))
            returnParams.set("meeting-passcode","xxxx");
     
      if(returnParams.contains("meeting-passcode-guest"))
            returnParams.set("meeting-passcode-guest","xxxx");
      
      if(returnParams.contains("meeting-passcode-reguser"))
            returnParams.set("meeting-passcode-reguser","xxxx");
      
      if(returnParams.contains("recording-passcode"))
            returnParams.set("recording-passcode","xxxx");
      
      // The launch settings below are passed as "true"/"false" strings, which the XSL templates
      // can test.
      if (ctx.isMobileOnlyRequest() && ConfigProperty.htmlClientLaunchEnabled){
          returnParams.set("isMobileHTML" , "true");
      }
			
      if(ctx.isTabletDeviceRequest() && ConfigProperty.htmlClientLaunchEnabled){
          returnParams.set("isTabletDeviceHTML" , "true");
      }
      
      if(ConfigProperty.htmlReportExportLaunchEnabled)
        returnParams.set("isHtmlReportExport", "true");
      else
        returnParams.set("isHtmlReportExport", "false");

      if(ConfigProperty.htmlAudioProfileLaunchEnabled)
        returnParams.set("isHtmlAudioProfile", "true");
      else
        returnParams.set("isHtmlAudioProfile", "false");

      if(ConfigProperty.htmlUsermanagerLaunchEnabled)
	      returnParams.set("isHtmlUsermanager", "true");
      else
	      returnParams.set("isHtmlUsermanager", "false");
	  
    returnParams.set("fallbackToSwfUsermanagerForPresenterView", Boolean.toString(
            ConfigProperty.fallbackToSwfUsermanagerForPresenterView));
      
      if(ConfigProperty.htmlAudioProviderLaunchEnabled)
	      returnParams.set("isHtmlAudioProvider", "true");
      else
	      returnParams.set("isHtmlAudioProvider", "false");

      if(ConfigProperty.htmlChargebacksLaunchEnabled)
       returnParams.set("isHtmlChargebacks", "true");
      else 
       returnParams.set("isHtmlChargebacks", "false");

      if (ConfigProperty.htmlColorPickerEnabled)
        returnParams.set("isHTMLColorPicker", "true");
      else
        returnParams.set("isHTMLColorPicker", "false");

      if(ConfigProperty.htmlSearchEnabled)
        returnParams.set("isHtmlSearch", "true");
      else
        returnParams.set("isHtmlSearch", "false");

      if(ConfigProperty.htmlEventLeadsGeneratorLaunchEnabled)
        returnParams.set("isHtmlEventLeadGenerator", "true");
      else
        returnParams.set("isHtmlEventLeadGenerator", "false");
      
      if(ConfigProperty.htmlReportManagerLaunchEnabled)
        returnParams.set("isHtmlReportManager", "true");
      else
        returnParams.set("isHtmlReportManager", "false");

      returnParams.set("isHtmlCurriculumViewer", Boolean.toString(ConfigProperty.htmlCurriculumViewerLaunchEnabled));

      // isOktaAuthenticateEnabled is "true" only when the server setting is on, the account is
      // known and its account-level SAML field is true. Any lookup failure leaves it "false".
      if(ConfigProperty.oktaAuthenticationEnabled){
          Row accountLevelSAMLFeature=null;
          boolean accountLevelSAMLValue = false;
          try{
              if(accountId!=null){
                  accountLevelSAMLFeature = ACLDAL.getAclFieldValueById(ctx,
                         accountId, FieldName.AF_SAML_FEATURE_ACCOUNT_LEVEL);
                  accountLevelSAMLValue = accountLevelSAMLFeature.getBoolean("value");
              }
          }catch (Exception e){
              logger.info("Account Level SAML is not configured for this accont.");
          }
      
          if(accountLevelSAMLValue){
              returnParams.set("isOktaAuthenticateEnabled","true");
          
              Row idpDetail = null;
              if(accountId!=null){
		          try{
		              idpDetail = SAMLIDPDAL.getIDPDetails(ctx, accountId.getDatabaseId());
		              String loginUrl = idpDetail.getString("login-url");
		              String domainName = idpDetail.getString("sso-domain");
		              boolean isDisabled = (idpDetail.getDate("disabled") != null) ? true : false;
		              // Login URL, domain and IDP type are exposed only while the IDP row has no
		              // disabled date. Lookup errors are logged and leave these params unset.
		              if (!isDisabled) {
		                  loginUrl  = GetSAMLFactory.getPlan(idpDetail.getString("saml-name")).getSPRedirectURL(idpDetail,rreq.getScheme(),rreq.getServerName());
		                  returnParams.set("oktaloginurl",loginUrl);
		                  returnParams.set("oktadomain",domainName);
		                  returnParams.set("idptype",idpDetail.getString("id"));
		              }
		          }
                  catch (Exception e){
                    logger.info("SAML Configuration for this account is not connfigured for this account");
                  }
              }
          }else{
              returnParams.set("isOktaAuthenticateEnabled","false");
          }
      }else{
          returnParams.set("isOktaAuthenticateEnabled","false");
      }
      ActionResponse.Status status = aresp.getStatus();
      // See clearListScoId. The param is only removed when it was present.
      if (clearListScoId(returnParams, status)
          && returnParams.contains("list-sco-id")) {
          returnParams.remove("list-sco-id");
      }
      String connectHelpmapUse = ConfigProperty.connectHelpmapUse ? "true" : "false";
      returnParams.set("connectHelpmapUse", connectHelpmapUse);
      
      // Read from the raw servlet request and checked with the ESAPI HTTPFragmentIdentifier rule.
      // For example, "setup" becomes "#setup", while a rejected or missing value becomes "", so
      // the template always receives the param.
      String helpFragment = rreq.getParameter("helpFragment");
      if(helpFragment != null && ESAPI.validator().isValidInput("URLContext", helpFragment, "HTTPFragmentIdentifier", helpFragment.length(), false)) {
          returnParams.set("helpFragment" , "#" + helpFragment);
      }
      else {
          returnParams.set("helpFragment" , "");
        
          if(helpFragment != null)
              logger.warn("Invalid fragment identifier: " + helpFragment);
      }
       
      aresp.add("params", returnParams);

      //Adding idp auth parameters to response.
      //If idp-auth is disabled for account, this param is not needed to be added to response.
      boolean idpAuth = (accountId !=null)?FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_AUTH_DISABLED):false;
	  if (idpAuth) {
		  try {
			  //Testing if provider-name column in acl-field table has an entry for the account with the current acl-id
			  IDPDAL.getIdpIDFromAclField(ctx);
			  Row IDPAuth = Row.emptyRow();
			  IDPAuth.set("enabled", "true");
			  String idpEndProviderName = null;
			  try {
				  idpEndProviderName = IDPDAL.getIdpEndProviderNameFromAclField(ctx);
			  } catch (com.lanvadex.airspeed.StatusException.NoData data) {
				  //We will not throw no data error here, name field can be blank
			  }

			  // The name may be null, because a missing provider name is tolerated above.
			  IDPAuth.set("name", idpEndProviderName);
			  IDPAuth.set(FieldName.AF_IDP_AUTHENTICATED_USER, ctx.isIDPAuthenticated());
			  if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_CONNECT_MANAGED_USERS_DISABLED)) {
				  IDPAuth.set("adobeconnect-managed-users-allowed", "true");
			  } else {
				  IDPAuth.set("adobeconnect-managed-users-allowed", "false");
			  }
			  aresp.add("idpauth", IDPAuth);
		  } catch (com.lanvadex.airspeed.StatusException.NoData data) {
			  //no acl-field entry for this account, no content will be added to response,hence do nothing.
		  }


	  }

        // Transform time is recorded separately in the context's DB stats.
        long xslTransformStartTime = System.currentTimeMillis();
        XSLT.transform(aresp, req, new NavBuilder(ctx, feature, accountId), feature.template, resp);
        ctx.getDBStatsCollector().addXslTransformTime(System.currentTimeMillis() - xslTransformStartTime);

      if (logger.isDebugEnabled()) logger.debug(resp.toString());
    } catch (NavBuilder.RedirectException e1) {
      int count = 10;
      NavBuilder.RedirectException e = e1;
      boolean idpAuth = true;
      while ((e != null) && (count-- > 0)) {
        // For a NoLogin status, the response is serialized to XML to read the allowGuests element.
        // For example, "<allowGuests>true</allowGuests>" sets guestsAllowed. The element must not
        // be at position 0.
        if (aresp.getStatus() instanceof com.lanvadex.airspeed.StatusException.NoAccess.NoLogin) {
          //idp-already signed in check
          boolean guestsAllowed = false;
          if (aresp.contains("allowGuests")) {
              java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
              com.jclark.xsl.sax.XMLOutputHandler dh = new com.jclark.xsl.sax.XMLOutputHandler(outputStream);
              aresp.parse(dh,true,true);
              String result = outputStream.toString();
              if (result != null) {
                  int pos = result.indexOf("<allowGuests>");
                  int pos1 = result.indexOf("</allowGuests>");
                  if (pos > 0 && pos1 > 0) {
                      result = result.substring(pos + "<allowGuests>".length(), pos1);
                      if (result.length() > 0 && result.trim().equalsIgnoreCase("true")) {
                          guestsAllowed = true;
                      }
                  }
              }
          }
          // For an anonymous user on an account with IDP auth, IDPHandler serves the request. It
          // is skipped when managed users or guests are allowed and the request lacks
          // idp-auth=true. A false idpAuth also changes the exception handling of the final
          // redirect.
          if (!ctx.isLoggedIn() && accountId != null && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_AUTH_DISABLED)) {
              if((FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_CONNECT_MANAGED_USERS_DISABLED) ||
                      guestsAllowed) && !("true".equals(rreq.getParameter("idp-auth")))){
                  idpAuth=false;
              }
              if(idpAuth) {
                IDPHandler.getInstance().service(ctx, rreq, resp);
              }
            }
        }
        if (e.isInternal) {
          // The target feature is taken from the exception itself, not from the request. The
          // feature parameter is removed so that the target's execute does not resolve back to the
          // original feature.
          HTMLHandler h = (HTMLHandler)BaseServlet.getHandler(e.feature.path);
          Feature f = getFeature(ctx, null, e.feature);
          if (req.contains("feature"))
            req.remove("feature");
          ActionResponse newResponse = h.execute(ctx, req);

	  /** 
		To retain the cookie and contexts
		 */
          replaceCookieIfNeeded(ctx,rreq,resp);

          // The new response's sections are merged over the old ones and its status becomes the
          // real one. The original status is kept as the display status for the template.
          ActionResponse.Status originalStatus = aresp.getStatus();
          try {
            aresp.frameworkGetResponseMap().putAll(newResponse.frameworkGetResponseMap());
            aresp.setStatus(newResponse.getStatus());
            aresp.setDisplayStatus(originalStatus);

            long xslTransformStartTime = System.currentTimeMillis();
            XSLT.transform(aresp, req, new NavBuilder(ctx, f, accountId), f.template, resp);
            ctx.getDBStatsCollector().addXslTransformTime(System.currentTimeMillis() - xslTransformStartTime);

            e = null;
          } catch (NavBuilder.RedirectException e2) {
            e = e2;
          }
        } else {
          String path = e.path;
          // Appends the context's CSRF token unless the path already carries one. For example,
          // "/admin" becomes "/admin?OWASP_CSRFTOKEN=t", and "/a?x=1" gets "&OWASP_CSRFTOKEN=t".
          if(ConfigProperty.csrfTokenProtection) {
              final String FORM_PARAM_CSRF_TOKEN = "OWASP_CSRFTOKEN";
              String tokenParam = ctx.getCsrfToken();
              if(!(path.contains(FORM_PARAM_CSRF_TOKEN)) && StringUtils.isNotEmpty(tokenParam)) {
                 path += String.format("%s%s=%s",path.contains("?") ? "&" : "?", FORM_PARAM_CSRF_TOKEN, tokenParam );
              } else {
                  logger.debug("No token for redirection");
              }
          }
          //Separating cq redirects
          if(e.path.startsWith(CQ_AUTH_PREFIX) || e.path.startsWith(CQ_PUB_PREFIX)){
              String cqPath;
              if (e.path.startsWith(CQ_AUTH_PREFIX)) {
                  cqPath = ConfigProperty.cqAuthorServerURL + URLDecoder.decode(e.path.substring(CQ_AUTH_PREFIX.length()), "UTF-8");
              } else {
                  cqPath = ConfigProperty.cqPublishServerURL + URLDecoder.decode(e.path.substring(CQ_PUB_PREFIX.length()), "UTF-8");
              }
              cqPath = appendConnectCookie(ctx,cqPath);
              URL cqUrl = new URL(cqPath);
              BaseServlet.sendRedirect (resp, cqUrl.toString());
              break;
          }
            
          // A redirect back to the current feature's own path would repeat, so it goes to "/"
          // instead.
          if (e.path.equals(feature.path)) {
            logger.info("Redirect loop at " + path);
            path = "/";
          }
          // #lang# becomes the context language. Two technote paths are then rewritten to shorter
          // language codes.
          if (path.indexOf("#lang#") != -1) {
            path = TextUtil.replace(path, "#lang#", ctx.getLanguage());
            if (path.indexOf("/go/breeze_campaign_tracking_technote_zh-cn") != -1) {
              path = TextUtil.replace(path, "technote_zh-cn", "technote_cn");
            }
            else if (path.indexOf("/go/breeze_campaign_tracking_technote_pt-br") != -1) {
              path = TextUtil.replace(path, "technote_pt-br", "technote_br");
            }
          }
          URL ctx_url = new URL(ctx.getProto());
          // Protocol-relative paths are made absolute with http:. An absolute URL is kept only if
          // its host matches the request's proto host or the CQ publish host; any other host is
          // replaced by "/".
          if (path.trim().startsWith("//"))
            path = "http:" + path.trim();
          if (path.trim().toLowerCase().startsWith("http")) {
            URL temp_url = null;
            try {
              temp_url = new URL(path);
            } catch (Exception ex) {
              logger.error(e.getMessage(), e);
            }
            boolean bypassHostCheck = false;
            if (ConfigProperty.cqPublishServerURL != null) {
                if(new URL(ConfigProperty.cqPublishServerURL).getHost().equals(temp_url.getHost()))
                    bypassHostCheck = true;
            }
            if (!temp_url.getHost().equalsIgnoreCase(ctx_url.getHost()) && !bypassHostCheck) {
              logger.info("Bailing on this redirect: "+path);
              path = "/";
            }
          }

          // Strips the code parameter. For "/p?code=abc&x=1" the range 3..11 is deleted, giving
          // "/p?x=1". For "/p?x=1&code=z" the rest is deleted, leaving "/p?x=1&".
          if (accountId != null && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_AUTH_DISABLED)) {
            //remove client code param from url path
            int idx1 = path.indexOf("?code=");
            idx1 = (idx1 == -1) ? path.indexOf("&code=") : idx1;
            if (idx1 != -1) {
              int idx2 = path.indexOf('&', idx1 + 1);
              if (idx2 == -1) {
                idx2 = path.length();
              } else {
                idx2++;
              }
              StringBuffer pathBuf =  new StringBuffer (path);
              StringBuffer updatedPathBuf  = pathBuf.delete(idx1+1, idx2);
              path  = updatedPathBuf.toString();
            }
          }

          OktaUtils.sendRedirectToOkta(ctx, rreq, resp);

		// Relative paths are resolved against ctx.getProto(). An IllegalStateException is
		// swallowed while idpAuth is still true and rethrown once idpAuth was set false above.
		try {
	              URL url = new URL(new URL(ctx.getProto()), path);
	              BaseServlet.sendRedirect(resp, url.toString());
		} catch (IllegalStateException iSe){
		      if(!idpAuth)
			throw iSe;
		}
          break;
        }
      }
      // Reached after ten internal redirects in a row, so the last redirect is wrapped as an
      // InternalError.
      if (count <= 0) {
        logger.info("Too many redirects.");
        throw new StatusException.InternalError(e);
      }
    } catch (Exception ex) {
      if (logger.isDebugEnabled())
        logger.info("XSLT.transform exception: " + ex.getMessage(), ex);
      else
        logger.info("XSLT.transform exception: " + ex.getMessage());
      throw ex;
    }
  }

    /**
     * Tells whether list-sco-id should be dropped from the returned params: never for a
     * meeting-seminar-move request, otherwise on a seminar-move error or a large session conflict.
     *
     * @return true if list-sco-id should be removed from the returned params.
     */
    private static boolean clearListScoId(ActionRequest returnParams, ActionResponse.Status status) {
        boolean meetingSeminarMove = returnParams.contains("meeting-seminar-move");

        if (meetingSeminarMove) {
            return false;
        } else {
            // True only for code "invalid" with subcode "seminar-move-large-session-conflict". A
            // null subcode gives false.
            boolean largeSessionConflict =
                (status.getSubcode() != null ? ((status.getCode().equalsIgnoreCase("invalid")
                    && (status.getSubcode().equalsIgnoreCase("seminar-move-large-session-conflict"))) ? true : false)
                    : false);
            return status.getCode().equalsIgnoreCase("seminar-move-error") || largeSessionConflict;
        }
    }

    /**
     * Appends the session cookie as a connect-session parameter when CQ parameter auth is enabled.
     *
     * @param cqPath to which the session cookie param should be added
     */
    public static String appendConnectCookie(Context ctx, String cqPath) throws Exception {
        // Uses the current session cookie, or a newly generated one when the context has none.
        if (ConfigProperty.enableCQParameterAuth) {
            String cookieValue = ctx.getCookie() != null ? ctx.getCookie() : BaseServlet.generateSessionCookie();
            cqPath = appendConnectCookie(ctx, cqPath, cookieValue);
        }
        return cqPath;
    }
    //Appending Connect cookie needs the anchor and query parts;
	//making the assuption that anchor and query is after the first '#' and '?' respectively 
    public static String appendConnectCookie(Context ctx, String cqPath, String cookieValue) throws Exception {
        if (ConfigProperty.enableCQParameterAuth) {
            int hashIndex = cqPath.indexOf('#');
            int questionMarkIndex = cqPath.indexOf('?');
            // With cookie c: "/p" becomes "/p?connect-session=c", "/p#top" becomes
            // "/p?connect-session=c#top", and "/p?x=1#t" becomes "/p?connect-session=c&x=1#t".
            if (hashIndex < 0 && questionMarkIndex < 0) {
                cqPath += "?connect-session=" + cookieValue;
            } else if (hashIndex > 0 && (questionMarkIndex < 0 || hashIndex < questionMarkIndex)) {
                cqPath = cqPath.substring(0, hashIndex) + "?connect-session=" + cookieValue +
                cqPath.substring(hashIndex);
            } else {
                cqPath = cqPath.substring(0, questionMarkIndex + 1) + "connect-session=" + cookieValue
                    + "&" + cqPath.substring(questionMarkIndex + 1);
            }
        }
        return cqPath;
    }
    
    /**
     * Delegates to BaseServlet using the same context and response.
     */
    protected void deleteRedundantCookie(Context ctx, HttpServletResponse resp) {
        BaseServlet.deleteRedundantCookie(ctx, resp);
    }
}
