/*
 * Serves the XML API path by turning an HTTP request, either plain parameters or an XML body, into
 * an ActionList, checking its access level, dispatching it through ActionDispatcher and writing
 * the ActionResponse back as XML, or as CSV when mode=csv is asked for. service is the entry
 * point. A plain request goes through parseRequest, execute and parseResponse. An XML body is
 * parsed here into one action or a batch, with parseSingleXMLAction gathering each action's
 * params. Before dispatch, overrideActionAccess may lower the list's access, and execActionList
 * then requires an access key when that access exceeds the configured API level. Zone redirects
 * are checked before and after execution, and each action is written to the API log.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.CoreDAL;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionList;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Token;
import com.lanvadex.breeze.saml.SAMLManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.util.ParameterMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class XMLHandler extends Handler {
	private static final Logger logger = LogManager.getLogger(XMLHandler.class);
	/**
	 * Separate logger named "API" that receives one line per action through logAPICall.
	 */
	private static final org.apache.logging.log4j.Logger api_logger = org.apache.logging.log4j.LogManager.getLogger("API");
	
	final static private String XML_PATH = "/api/xml";
	
	/**
	 * When non-null, parseRequest and execute hand the whole call to this handler; the instance
	 * that initialize registers has none.
	 */
	final private Handler m_parent;
	
	protected XMLHandler() {
		m_parent = null;
	}
	
	protected XMLHandler(Handler parent) {
		m_parent = parent;
	}
	
	static {
		new GetActionList();
	}
	
	public synchronized static void initialize() throws Exception {
		// Registers a parentless handler for the XML API path.
		BaseServlet.registerHandler(XML_PATH, new XMLHandler());
	}
	
	public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
		if (m_parent != null)
			return m_parent.parseRequest(ctx, req);
		
		Map paramMap;
		// An XML body here is always read as a single action, with no uid map, so from-uid params
		// keep their element text.
		if (containsXML(req)) {
			Document doc = SAXParserFactory.getSAXBuilder().build(req.getInputStream());		
			paramMap = XMLHandler.parseSingleXMLAction(doc.getRootElement(), null);
		} else {
			paramMap = req.getParameterMap();
		}
		
		if(paramMap instanceof ParameterMap)
			((ParameterMap)paramMap).setLocked(false); // Commons beanutils will not work on a locked parameterMap

		// Removes the CSRF token so it is not passed on to the action as a parameter.
		paramMap.remove("OWASP_CSRFTOKEN");

		return new ActionRequest(paramMap, ctx);
	}


	public ActionResponse execute(Context ctx, ActionRequest req) throws Exception {
    	if (m_parent != null) {
    		return m_parent.execute(ctx, req);
    	}

    	// A plain request always becomes a one-action list; session and overrideKey come from the
    	// action's own parameters.
    	ActionList aList = makeActionList(req);

    	String session = req.contains("session") ? req.getString("session") : null;
    	String overrideKey = req.contains("overrideKey") ? req.getString("overrideKey") : null;
    	// A login restricted to SSO users is rejected before any access override or dispatch
    	// happens.
    	if (checkLoginAPIRestrictedToSSOUser(ctx, req)) {
    		throw new StatusException.NoAccess.NotAvailable();
    	}
    	
    	overrideActionAccess(ctx, aList, session, overrideKey);
			
		return execActionList(ctx, aList);
	}

	protected boolean checkLoginAPIRestrictedToSSOUser(Context ctx,
			ActionRequest req) throws Exception {
		// Exact, case-sensitive match, so only the action named "login" is checked against the SSO
		// restriction.
		return req.getString("action").equals("login")
				&& SAMLManager.checkloginRestrictedToSSOUser(ctx, req, 1);
	}

	protected void parseResponseInternal(Context ctx, ActionRequest req,
			ActionResponse aresp, HttpServletRequest rreq,
			HttpServletResponse resp) throws Exception {
		// Queued context actions run before the cookie is checked and before any output is
		// written.
		ctx.runQueuedActions();
		
		// if the context has a null cookie, it means they successfully logged out
		if (null == ctx.getCookie()) {
			BaseServlet.logoff(ctx, resp);
		}
		
		// See if they request the list to be in CSV
		if (req != null && req.contains("mode") && "csv".equalsIgnoreCase(req.getString("mode")) && !(aresp.getStatus() instanceof StatusException)) {
			new CSVHandler(this).parseResponse(ctx, req, aresp, rreq, resp);
			return;
		}
		
		resp.addHeader("Cache-Control", "max-age:5");
		resp.addHeader("Expires", "now");		
		resp.setContentType("text/xml");
		XMLOutputHandler dh = new XMLOutputHandler(resp.getOutputStream());
		// The token is added before aresp.parse so that it is part of the written XML.
		addToken(aresp, rreq , resp, ctx);
		aresp.parse(dh, true, true);
	}  
	
	private void addToken(ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp, Context ctx) throws Exception
	{
		if (!ConfigProperty.csrfTokenProtection)
        {
            return;
        }
		
		// A token is only added when protection is on and the status is OK.
		if (aresp.getStatus() == null || !aresp.getStatus().equals(ActionResponse.OK) ) {
            return;
        }

        // The action name is read from the raw HTTP parameters, not from the parsed ActionRequest.
        String action = rreq.getParameter("action");
		if(action!=null && action.equals("login"))
		{
			Token token = new Token();
			String tokenFromSession = ctx.getCsrfToken();
			// Falls back to an empty string when the session holds no CSRF token.
			token.set(Token.OWASP_CSRFTOKEN, StringUtils.isNotEmpty(tokenFromSession)?tokenFromSession:"");
			aresp.add("OWASP_CSRFTOKEN", token);
		}
    }
	

    public void service(Context ctx, HttpServlet theServlet,
    		HttpServletRequest req, HttpServletResponse resp) throws Exception {
 	    		
    	
    	// A redirect for this zone and host forwards the request, and nothing else runs.
    	if (forwardToZone (ctx, req, resp)) {
    		return;
    	}
    	
    	if (!containsXML(req)) {
    		ActionRequest areq = parseRequest(ctx, req);
    		logAPICall (ctx, req, areq);
    		ActionResponse aresp = execute(ctx, areq);
    		// Checked again after execution because the redirect depends on ctx.getZone(), which
    		// the action may change.
    		if (forwardToZone (ctx, req, resp)) {
    			return;
    		}
    		setFilterCookie(ctx, resp);
    		parseResponse(ctx, areq, aresp, req, resp);
    		return;
    	}
        	// xml request body
    		Document doc = SAXParserFactory.getSAXBuilder().build(req.getInputStream());
    		Element root = doc.getRootElement();
    		Map<String, String> uids = new HashMap<String, String>();
            ActionList aList;
            // A root with <action> children is a batch; otherwise the root's own <param> children
            // form one action. The uids map is shared across the batch, so the same from-uid name
            // resolves to the same id in every action.
            if (root.getChild("action") != null) {
       
				aList = XMLHandler.parseMultipleXMLActions (ctx, root, null, uids);
			} else {
				aList = makeActionList(new ActionRequest(XMLHandler.parseSingleXMLAction(root, null), ctx));
			}
            logAPICall(ctx, req, aList);
               	
			// For XML bodies the session and override key come from the URL parameters "session"
			// and "ok", not from the action params as in execute.
			String session = req.getParameter("session");
			String overrideKey = req.getParameter("ok");
			overrideActionAccess(ctx, aList, session, overrideKey);
			
			ActionResponse aResp = execActionList(ctx, aList);
			
			// A <uids> element is added only when some from-uid param allocated or reused an id.
			if (0 != uids.size()) {
				addUids(aResp, uids);
			}
						 
			if (forwardToZone (ctx, req, resp)) {
				return;
			}
			
			// A null request means this response is never rendered as CSV.
			parseResponse(ctx, null, aResp, req, resp);
			
    }
    
    private void overrideActionAccess(Context ctx,
			ActionList aList, String session,
			String overrideKey) throws Exception {

    	// Returning early leaves m_access unchanged, so execActionList still applies its key
    	// checks to such a list.
    	if(ConfigProperty.enableRestrictedAccessLevel) {
	    	// it appears that the caller is attempting to call a DENIED api.
	    	if (aList.m_access == bitAccess(5L)) {
	    		logger.warn("Calling DENIED API through API XML");
	    		logger.debug("Actions in call:"+aList.toString());
	    		return;
	    	}
    	}

    	// if no override key, pass through (no change to aList)
		if (StringUtils.isBlank(overrideKey))
			return;
		
		// if there is no session, just use the ctx cookie.
		if (StringUtils.isBlank(session))
			session = ctx.getCookie();

		// if there is no active session, ignore the override key.
		if (CoreDAL.hasActiveSession(ctx, session)) {
			// if the override key is valid, lower the aList access level
			if (overrideAccess(session, overrideKey)){
				// Access is lowered only when the override key is accepted for an active session.
				logger.warn("lowering access level to 0.");
				aList.m_access = 0;
			}
		}
	}

	/**
	 * Builds one child per from-uid name with the id as its text; for example, from-uid="new1"
	 * mapped to 42 gives <new1>42</new1>. The key is used as an element name, so JDOM rejects
	 * names that are not valid XML.
	 */
	private void addUids(ActionResponse aResp, Map<String,String> uids) throws Exception {
		Element uidEle = new Element("uids");
		Iterator<String> i = uids.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			uidEle.addContent(new Element(key).addContent(uids.get(key)));
		}
		aResp.add(uidEle);
	}
	 
	 private static void logAPICall (Context ctx, HttpServletRequest req, ActionRequest areq) {
		try {
			// A missing action is logged as "unknown". StatusException.Invalid is swallowed so
			// that logging never fails the request.
			logAPICall(ctx, req, areq.contains("action") ? areq.getString("action") : "unknown", areq);
		} catch (StatusException.Invalid noAction) {
			/* not much we can do about no action */
		}
	}
	 
	private static void logAPICall(Context ctx, HttpServletRequest req, ActionList aList) {
		// Names and requests are walked in step, one name per request, as ActionList adds them in
		// pairs.
		Iterator<String> actions  = aList.m_names.iterator();
		Iterator<ActionRequest> requests = aList.m_requests.iterator();
			
		
		while (actions.hasNext()) {
			logAPICall(ctx, req, actions.next(), requests.next());
		}
	}	
	
	 private static void logAPICall(Context ctx, HttpServletRequest req, String actionName, ActionRequest areq) {
		String caller = req.getRemoteAddr();
		String session = BaseServlet.getSessionCookie(req);
		String user = "unknown";
		String host = "unknown";
		
		// The session cookie is preferred; the "session" parameter is used only when there is no
		// cookie.
		if (session == null) {
			session = req.getParameter("session");
		}
			
		// Any failure, such as having no logged-in user, leaves the user as "unknown".
		try {
			user = new Long(ctx.getUser().getDatabaseId()).toString();
		} catch (Exception e) {
			user = "unknown";
		}
		
		try {
			host = req.getServerName();
		} catch (Exception e) {
			host = "unknown";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("XML API called, action = ").append(actionName);
		sb.append(", host = ").append(host);
		// The session value is masked through TextUtil before it reaches the log.
		sb.append(", session = ").append(TextUtil.obfuscateSensitiveData(session));
		sb.append(", caller = ").append(caller);
		sb.append(", user = ").append(user);
		sb.append(", parameters = ").append(areq.toQueryString(true));
		api_logger.info(sb.toString());
	 }
	
	private static boolean forwardToZone (Context ctx, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// A non-null result is the target; the request is forwarded there with the context's
		// cookie.
		String redirectTo = ConfigProperty.getZoneRedirect (ctx.getZone(), req.getServerName());
		if (null != redirectTo) {
			BaseServlet.forwardStatefulReq(req, resp, redirectTo, redirectTo, ctx.getCookie());
		}
		return (null != redirectTo);
	}

	private static boolean containsXML(HttpServletRequest req) {
		String contentType = req.getContentType();
		if (contentType != null) {
			// Drops parameters; for example, "text/xml; charset=UTF-8" becomes "text/xml". The
			// comparison below is case-sensitive.
			int i = contentType.indexOf(';');
			if (i >= 0) {
				logger.info ("CONTENT-TYPE: '" + contentType + "' - Ignoring extra parameters");
				contentType = contentType.substring(0, i);
			}
		}
		return contentType != null && (	
						contentType.equals("text/xml") ||
						contentType.equals("application/xml"));
	}
	
	private static ActionList makeActionList(ActionRequest req) throws Exception {
		// "api-action" takes precedence when both it and "action" are present.
		String action = req.getString (req.contains("api-action") ? "api-action" : "action");
		// Plain requests take their access key from the "accesskey" parameter, in mode 0 with no
		// variable map.
		ActionList aList = new ActionList(req.contains("accesskey") ? req.getString("accesskey") : null, 0, null);
		aList.add(bitAccess(ActionDispatcher.getAccess(action)), action, req, null);
		return aList;
	}
			
	private static ActionResponse execActionList(Context ctx, ActionList aList) throws Exception {
		// we need to ensure this is allowed
		if (aList.m_access > bitAccess(ConfigProperty.apiAccessLevel) && !ctx.isConsolePort()) {
			AccessKey aKey = null;
			// If the bitAccess(5L) bit is set, no key is looked up, so aKey stays null and the
			// call is rejected.
			if ((aList.m_access & bitAccess(5L)) == 0) {
				// check the access key supplied with the call
				aKey = AccessKeyManager.checkAccessKey(ctx, aList.m_accessKey, null);			
				if (!aKey.getString(AccessKey.ACTION).equals(AccessKey.ACTION_API_XML_SUPER_USER)) {
					// a plain XML API key is only accepted for a restricted set of access levels
					if((!aKey.getString(AccessKey.ACTION).equals(AccessKey.ACTION_API_XML))
							||
							((aList.m_access & (bitAccess(1L)
									| bitAccess(2L))) != bitAccess(1L)))
						aKey = null;
				}
			}
			if (aKey == null) {
		    	throw new StatusException.NoAccess.NotAvailable();
			} else if (ctx.isLoggedIn()) {
				Id ak_acct = aKey.getId  (AccessKey.ACL_ID);
				Id acct    = ctx.getAccount();
				if (ak_acct.getDatabaseId() != acct.getDatabaseId()) { // compare the accounts by database id
					throw new StatusException.NoAccess.NotAvailable();
				}
			}
		}
		
		ActionResponse resp = new ActionResponse();
		ActionDispatcher.dispatch(ctx, aList, resp);
		return resp;
	}
	
	/**
	 * Collects each named <param> into name → values, keeping repeated names in document order;
	 * params without a name are skipped.
	 */
	public static Map<String, String[]> parseSingleXMLAction(Element root, Map<String, String> uids) throws Exception {
		Iterator iter = root.getChildren("param").iterator();
		Map<String, List<String>> params = new Hashtable<String, List<String>>();
		Map<String, String[]> paramMap = new Hashtable<String, String[]>();
		List<String> varList = new ArrayList<String>();
		
		while (iter.hasNext()) {
			Element child = (Element) iter.next();
			String name   = child.getAttributeValue("name");
			if (name == null) {
				continue;
			}
			String value = child.getText();
			List<String> values = params.get(name);
			
			if (values == null) {
				values = new ArrayList<String>();
				params.put(name, values);
			}

			String from = child.getAttributeValue("from-var");
			if (null != from) {
				// Records "name:index" for a from-var param and uses the variable name as the
				// value; for example, a second "sco-id" param with from-var gives "sco-id:1".
				varList.add(name + ":" + values.size());
				value = from;
			}

			String uid = child.getAttributeValue ("from-uid");
			// Used only when a uid map is given: a known uid reuses its id, and a new one takes
			// the next database id. The from-uid value replaces any from-var value, but the
			// varList entry stays.
			if (null != uid && null != uids) {
				value = uids.get(uid);
				if (null == value) {
					value = String.valueOf(CoreDAL.getNextId().getDatabaseId());
					uids.put(uid, value);
				}
			}
			values.add(value);
		}
		
		if (varList.size() > 0) {
			// Reserved key listing which params are to be filled from variables.
			paramMap.put ("---action-from-param---", varList.toArray(new String[0]));
		}

		// Hashtable keys carry no order; only the values under each name keep their order.
		for (iter = params.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
            paramMap.put((String) entry.getKey(), ((List<String>)entry.getValue()).toArray(new String[0]));
		}
		return paramMap;
	}	
	
	public static ActionList parseMultipleXMLActions (Context ctx, Element root, Map<String, String> varMap, Map<String, String> uids) throws Exception {
	   
		String accessKey = root.getAttributeValue("accesskey");
		String mode      = root.getAttributeValue("mode");
		int aMode;
		// "multiple" gives mode 1, "multiple-complete" gives mode 3, and anything else, including
		// a missing attribute, gives 0.
		if ("multiple".equals(mode)) {
			aMode = 1;
		} else if ("multiple-complete".equals(mode)) {
			aMode = 3;
		} else {
			aMode = 0;
		}
		
		ActionList aList = new ActionList(accessKey, aMode, varMap);
		Iterator iter = root.getChildren("action").iterator();
		int i = 0;
		while (iter.hasNext()) {
		   // The limit is checked before each action is taken, so with a maximum of 10 the 11th
		   // action throws Range.
		   if (i >= ConfigProperty.maxXMLActions) {
				throw new StatusException.Invalid.Range ("actions", 1, null, Integer.toString(ConfigProperty.maxXMLActions));
			}
			i++;
			Element ele = (Element) iter.next();
			String action = ele.getAttributeValue("name");
			Map<String, String[]> params = parseSingleXMLAction(ele, uids);
			
			String varName = null;
			// Optional name under which this action's result is stored for later from-var params.
			varName = ele.getAttributeValue("return-var");

			aList.add(bitAccess(ActionDispatcher.getAccess(action)), action, new ActionRequest(params, ctx), varName);
		}		
		return aList;
	}
	
	
	/**
	 * Implements the "action-list" action, which lists every dispatcher action name in sorted
	 * order, itself declaring access 5L.
	 */
	private static class GetActionList extends ActionHandler {
		public String getName() {
			return "action-list";
		}
		
		public String getModuleId() {
			return null;
		}
		
		public int getUpdate() {
			return 1;
		}
		
		public long getAccess() {
			return 5L;
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// what's the access filter
			long access = 1L;
			if (req.contains("access")) {
				String accessMode = req.getString("access");
				access = -1;
				for (int i = 0; i < API_ACCESS_NAMES.length; i++) {
					if (accessMode.equals(API_ACCESS_NAMES[i])) {
						access = i;
						break;
					}
				}
			}
			
			// build up the actions
			Element list = new Element("actions");
			// The TreeSet sorts the names alphabetically.
			Set<String> sorted = new TreeSet<String>(ActionDispatcher.getActionNames());
			for (Iterator<String> i = sorted.iterator(); i.hasNext(); ) {
				String name = i.next();
				
				// create the element
				Element action = new Element("action").addContent(name);
				
				// should we filter it?
				long aAccess = ActionDispatcher.getAccess(name);
				if (access < 0) {
					// The action's access level is used as an index into API_ACCESS_NAMES to label
					// it.
					action.setAttribute("access", API_ACCESS_NAMES[(int)aAccess]);
				} else if (access != aAccess) {
					continue;
				}
				list.addContent(action);
			}
			resp.add(list);
		}
	}
}
