/*
 * Serves remoting calls whose arguments an earlier stage stored on the request as a list: element
 * 0 is one action name or a list of them, element 1 is a ticket, and an optional element 2 holds
 * parameters that processArgs flattens into a map of string arrays. service builds a Context from
 * the ticket, session cookie and request headers, and wraps the parameters in one ActionRequest.
 * It looks up content info only to label the access log line, then runs the actions through
 * ActionDispatcher. The outcome goes back onto the request as a map under FLASH_RESULT via
 * ActionReturn, followed by access logging and optional trace output. The Handler parse and
 * execute methods return null or do nothing, so all work happens in service, and initialize
 * registers the instance under REMOTING_PATH.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Flash remoting handler.
  */
public class RemotingHandler extends Handler
{
	private static final Logger logger = LogManager.getLogger(RemotingHandler.class);
	
	/**
	 * Path under which initialize registers the handler with BaseServlet.
	 */
	public static final String REMOTING_PATH = "/servlet/remoting";

	/**
	 * Request attribute that service reads the incoming argument list from.
	 */
	private static final String FLASH_PARAMS = "FLASH.PARAMS";
	/**
	 * Request attribute under which every outcome map, error or success, is published for a later
	 * stage to send back.
	 */
	private static final String FLASH_RESULT = "FLASH.RESULT";
	private static final String FCS_TICKET   = "fcs-";

	/**
	 * Collects result entries in one map and writes the status code under "code" and an optional
	 * sub-code under "subcode". The setResult variants that take a request publish that same map
	 * under FLASH_RESULT, so later puts still change what the request holds.
	 */
	protected static class ActionReturn
	{
		private static final String RETURN_MESSAGE    = "code";
		private static final String RETURN_SUB_MESSAGE = "subcode";

		private String m_retMesg;
		private String m_retSubMesg;
		private Map    m_map;
		public ActionReturn()
		{
			m_map = new HashMap();
		}

		public ActionReturn(String retMesg)
		{
			m_map = new HashMap();
			m_retMesg = retMesg;
		}

		public void put(String name, Object value)
		{
			m_map.put(name, value);
		}
		/**
		 * Writes "code" on every call, even when it is null. "subcode" is written only when
		 * non-null, so an earlier sub-code entry survives a later null one.
		 */
		public Map getReturnMap()
		{
			m_map.put(RETURN_MESSAGE, m_retMesg);
			if (m_retSubMesg != null) {
				m_map.put(RETURN_SUB_MESSAGE, m_retSubMesg);
			}
			return m_map;
		}

		public void setResult(HttpServletRequest req, String errorCode,
			                    String errorSubCode)
		{
			m_retMesg = errorCode;
			m_retSubMesg = errorSubCode;
			req.setAttribute(FLASH_RESULT, getReturnMap());
		}

		public void setResult(HttpServletRequest req)
		{
			req.setAttribute(FLASH_RESULT, getReturnMap());
		}

		/**
		 * Without a request this only updates the map; nothing is published.
		 */
		public void setResult()
		{
			setStatusMap();
		}

		public void setStatus(String errorCode, String errorSubCode)
		{
			m_retMesg = errorCode;
			m_retSubMesg = errorSubCode;
			setStatusMap();
		}

		public void setStatusMap()
		{
			m_map.put(RETURN_MESSAGE, m_retMesg);
			if (m_retSubMesg != null) {
				m_map.put(RETURN_SUB_MESSAGE, m_retSubMesg);
			}
		}

		public Map getStatusMap()
		{
			m_map.put(RETURN_MESSAGE, m_retMesg);
			if (m_retSubMesg != null) {
				m_map.put(RETURN_SUB_MESSAGE, m_retSubMesg);
			}
			return m_map;
		}

		/**
		 * Returns the live map without adding the status entries.
		 */
		public Map getMap()
		{
			return m_map;
		}
	}

	/** Initializes the handler.
	  * @exception Exception whenever initialization failed.
	  */
	public synchronized static void initialize() throws Exception
	{
		// One shared instance serves every request, so service keeps all per-request state in
		// local variables.
		BaseServlet.registerHandler(REMOTING_PATH, new RemotingHandler());
	}

	/** Does nothing. */
	public ActionRequest parseRequest(Context ctx, HttpServletRequest req)
		throws Exception
	{
		return null;
	}

	/** Does nothing. */
	public ActionResponse execute(Context ctx, ActionRequest req) throws
		Exception
	{
		return null;
	}

	/** Does nothing. */
	protected void parseResponseInternal(Context ctx, ActionRequest req,
		ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp)
		throws Exception
	{
	}

	/** Performs the request.
	  * @ctx Context in which to perform the request.
	  * @servlet HttpServlet handling the request.
	  * @req HttpServletRequest to be used.
	  * @resp HttpServletResponse to be used.
	  * @exception Exception whenever the service could not be performed.
	  */
	public void service(Context ctx, HttpServlet servlet,
		HttpServletRequest req, HttpServletResponse resp)
		throws Exception
	{
		// Start time feeds the elapsed seconds in both the access log and the trace output.
		long startTime = System.currentTimeMillis();

		// Get parameter
		Object o = req.getAttribute(FLASH_PARAMS);
		if ((o != null) && (o instanceof List)) {
			List args = (List)o;

			// Validate parameters
			if (args.size() < 2) {
				// Fewer than two elements ends the call with only an error code: no dispatch and
				// no access log.
				new ActionReturn("Missing required parameters").setResult(req);

				return;
			}

			String      ticket = null;
			// Handle single action
			String      action        = "";
			List        actions = new LinkedList();

			try {
				Object act = args.get(0);
		
				// For example, arg0 = ["a","b"] runs two actions, and arg0 = "a" becomes a
				// one-element list. A non-String scalar fails the cast and is reported as a
				// missing action.
				if (act instanceof List) {
					actions = (List)act;
				} else {
					actions.add(act);
					action = (String)act;
				}
			} catch (Exception e) {
				logger.error("Missing action (arg0) - " + e.getMessage());

				new ActionReturn("Missing action (arg0)").setResult(req);

				return;
			}

			try {
				// A non-String arg1 fails the cast and is reported as a missing ticket; a null
				// element yields a null ticket without error.
				ticket = (String)args.get(1);
			} catch (Exception e) {
				logger.error("Missing ticket (arg1) - "+ e.getMessage());

				new ActionReturn("Missing ticket (arg1)").setResult(req);

				return;
			}
			Object remotingParams = null;
			Context ticketCtx = null;

			// Execute action request
			ActionResponse aresp = new ActionResponse();
			ActionRequest  rq    = null;
			String		   requestStr = null;
			String		   userStr = null;
			String         dbLogicalIO = null;
			String         dbTransUpdateCount = null;
			try {
				String proto =
					(443 == req.getServerPort() ? "https://" : "http://")
					+ req.getHeader("host");

				if (args.size() > 2) {
					Map breezeParams = new HashMap();

					remotingParams = args.get(2);
					processArgs(breezeParams, remotingParams);
					// Session cookie is the first value of the "session" parameter, if present.
					String cookie = breezeParams.containsKey("session")
						? ((String[])breezeParams.get("session"))[0] : null;

					// A single "edge-register" action with "no-ticket" gets a context with neither
					// cookie nor ticket.
					if (ticket.equals("no-ticket")
						&& action.equals("edge-register")) {
						cookie = null;
						ticket = null;
						ticketCtx =
							new Context(req.getRequestURI(), cookie, ticket,
										req.getHeader("host"),
										proto,
										req.getMethod(),
										req.getHeader("host"),
										req.getHeader("X-HttpCache-Host"), true, false);
						rq = new ActionRequest(breezeParams, ticketCtx);
					} else {
						// With no session parameter and no real ticket, a servlet session is
						// fetched or created, so the context still carries a cookie.
						if ((cookie == null)
							&& ((ticket == null)
								|| "no-ticket".equals(ticket))) {
							cookie = BaseServlet.getOrCreateSession(req, true);
						}
						// The configured host ticket gets a named context with no request details.
						ticketCtx = (ticket.equals(ConfigProperty.hostTicket))
							? new Context("RemotingHandler w/ Host Ticket")
							: new Context(req.getRequestURI(), cookie, ticket,
											req.getHeader("host"),
											proto,
											req.getMethod(),
											req.getHeader("host"),
											req.getHeader("X-HttpCache-Host"), true, false);
						rq        = new ActionRequest(breezeParams, ticketCtx);
					}
				} else {
					// With only two arguments, the request has an empty parameter map and no
					// cookie.
					ticketCtx =
						new Context(req.getRequestURI(), null, ticket,
									req.getHeader("host"), proto,
									req.getMethod(),
									req.getHeader("host"),
									req.getHeader("X-HttpCache-Host"), true, false);
					rq = new ActionRequest(new HashMap(), ticketCtx);
				}

				// Copies the ticket into the parameters unless the caller already supplied one.
				if (!rq.contains("ticket")) {
					rq.set("ticket", ticket);
				}

				// Adds the same ActionRequest object once per action, so every action in a batch
				// shares it.
				List reqs = new LinkedList();

				for (int i = 0; i < actions.size(); i++) {
					reqs.add(rq);
				}

				// Skips the ticket lookup for a null, host, "no-ticket" or empty ticket.
				Row scoInfo =
					(ticket == null)
						|| ticket.equals(ConfigProperty.hostTicket)
						|| ticket.equals("no-ticket") || ticket.equals("")
							? null : CoreDAL.getScoInfoByTicket(ticketCtx, ticket);

				// Falls back to the sco-id parameter. Failures are ignored because scoInfo only
				// labels the log line.
				if ((scoInfo == null)
					&& rq.contains("sco-id")) {
					try {
						scoInfo =
							CoreDAL.getScoInfoById(ticketCtx,
												   String.valueOf(rq
													   .getId("sco-id")
														   .getDatabaseId()));
					} catch (Throwable e) {
						;  // Ignore.
					}
				}

				// With content info this reads "REMOTING meetingas3app/<account-id>/<sco-id>
				// [session=<asset-id>] : " followed by the arguments; otherwise it is "REMOTING "
				// plus the arguments.
				requestStr =
					"REMOTING "
					+ (scoInfo == null
						? ""
						: "meetingas3app/" + scoInfo.getString("account-id")
						+ "/" + scoInfo.getString("sco-id") + " [session="
						+ scoInfo.getString("asset-id") + "] : ") + TextUtil
							.arrayToString(args.toArray());
				// Captured before the context is closed in the finally block.
				userStr = ticketCtx.getUserDesc();
				ActionDispatcher.dispatch(actions, ticketCtx, reqs, aresp);
			} catch (Exception e) {
				logger.error("Caught exception - " + e.getMessage());
				logger.error("Exception thrown", e);
			} finally {
				try {
					if (ticketCtx != null) {
						// Database counters are read before close because the access log needs
						// them after the context is gone.
						dbLogicalIO        = ticketCtx.getDBLogicalIO();
						dbTransUpdateCount =
							String.valueOf(ticketCtx.getDBRowUpdateCount());

						ticketCtx.close();

						ticketCtx = null;
					}
				} catch (Exception e) {
					logger.error("Exception thrown", e);
				}
			}

			ActionReturn result = new ActionReturn();

			// When an Invalid status carries a list, the first entry's code and sub-code are
			// reported instead of the outer status.
			if ((aresp.getStatus() instanceof StatusException.Invalid)
				&& (((StatusException.Invalid)aresp
					.getStatus()).getList() != null)) {
				StatusException.Invalid statusEx =
					(StatusException.Invalid)aresp.getStatus();
				ActionResponse.Status status =
					(ActionResponse.Status)statusEx.getList().get(0);

				result.setResult(req, status.getCode(),
								 status.getSubcode());
			} else {
				result.setResult(req, aresp.getStatus().getCode(),
								 aresp.getStatus().getSubcode());
			}

			// Copy result from response into map
			result.m_map.putAll(aresp.getResultMap());

			// Only successful single actions whose names begin with "log-" skip the access log.
			// Elapsed time uses integer division, so 2500 ms is logged as "2".
			if (!action.startsWith("log-")
				|| (aresp.getStatus() != ActionResponse.OK)) {
				Log.access
					.log(
						 aresp.getStatus().getModuleId(),
						 aresp.getStatus().getLogCode(), userStr, requestStr,
						 (String.valueOf((System
							 .currentTimeMillis()
							 - startTime) / 1000)),
						 aresp.getStatus().getCommentParams(), dbLogicalIO,
						 dbTransUpdateCount);
			}

			// output for debugging purpose
			debugOutput(ticket, actions.toString(), remotingParams, result,
						startTime);
		} else {
			new ActionReturn("Required list missing").setResult(req);
		}
	}

	/** Processes remoting arguments into a map of string arrays.
	  * @param map Map receiving the processed arguments.
	  * @param args Map or list of arguments to process.
	  */
	protected static void processArgs(Map map, Object args)
	{
		// For a map, each key has '_' turned into '-'. Array and list values become string arrays
		// appended by add, while scalar values are held back. Scalars are then repeated maxLength
		// times, where maxLength is the longest array in that map and at least 1. For example,
		// {sco_id:"5;session=x", name:["a","b"]} yields name=["a","b"] and sco-id=["5","5"].
		if (args instanceof Map) {
			Map mapArgs = (Map)args;

			int maxLength         = 1;
			Map singleArgs        = new HashMap();

			Iterator iter = mapArgs.keySet().iterator();

			while (iter.hasNext()) {
				String key = (String)iter.next();
				String breezeKey  = checkUppercaseChars(key);
				Object obj    = mapArgs.get(key);

				if (obj instanceof Object[]) {
					Object[] objArray = (Object[])obj;
					String[] values  = new String[objArray.length];

					maxLength = Math.max(maxLength, objArray.length);

					int index = 0;

					// Convert objects to strings.
					for (int idx = 0; idx < objArray.length; idx++) {
						String value       = String.valueOf(objArray[idx]);

						// Cuts a sco-id value at ";session", so "123;session=abc" becomes "123";
						// the same trim appears in the list and scalar branches.
						if ("sco-id".equals(breezeKey)) {
							if (value != null) {
								int index2 = value.indexOf(";session");

								if (index2 != -1) {
									value =
										value.substring(0, value
											.indexOf(";session"));
								}
							}
						}

						values[index++] = value;
					}

					add(map, breezeKey, values);
				} else if (obj instanceof List) {
					String[] values = new String[((List)obj).size()];

					maxLength = Math.max(maxLength, values.length);

					int index = 0;
					Iterator iter2 = ((List)obj).iterator();

					while (iter2.hasNext()) {
						String value = String.valueOf(iter2.next());

						if ("sco-id".equals(breezeKey)) {
							if (value != null) {
								int index2 = value.indexOf(";session");

								if (index2 != -1) {
									value =
										value.substring(0, value
											.indexOf(";session"));
								}
							}
						}

						values[index++] = value;
					}

					add(map, breezeKey, values);
				} else {
					String value = String.valueOf(obj);

					if ("sco-id".equals(breezeKey)) {
						if (value != null) {
							int index2 = value.indexOf(";session");

							if (index2 != -1) {
								value =
									value.substring(0, value.indexOf(
										";session"));
							}
						}
					}

					singleArgs.put(breezeKey, value);
				}
			}

			// Scalars are expanded only after every key is seen, so maxLength is final.
			Iterator iter1 = singleArgs.keySet().iterator();

			while (iter1.hasNext()) {
				String breezeKey = (String)iter1.next();
				String value    = (String)singleArgs.get(breezeKey);
				String[] values  = new String[maxLength];

				for (int i = 0; i < maxLength; i++) {
					values[i] = value;
				}

				add(map, breezeKey, values);
			}
		} else if (args instanceof List) {
			List listArgs = (List)args;
			Iterator iter = listArgs.iterator();
			while (iter.hasNext()) {
				Object next = iter.next();
				processArgs(map, next);
			}
		} else {
			// Any other type is logged and contributes nothing.
			logger.error("Invalid Remoting Argument: " + args);
		}
	}

	/**
	 * * Utility method used to add arrays to the original map. * * @param map
	 * the resultant map * @param key the key in the map which will * store
	 * the values * @param values the new array of values */
	private static void add(Map map, String key, String[] values)
	{
		// Appends to an existing array instead of replacing it, for example ["a"] plus ["b","c"]
		// gives ["a","b","c"]. It expects any existing value to be a String[].
		String[] v = (String[])map.get(key);

		if (null == v) {
			map.put(key, values);
		} else {
			String[] vcopy = new String[v.length + values.length];

			System.arraycopy(v, 0, vcopy, 0, v.length);

			for (int i = v.length; i < vcopy.length; i++) {
				vcopy[i] = values[i - v.length];
			}

			map.put(key, vcopy);
		}
	}

	/**
	 * Replaces each underscore with a hyphen and leaves every other character, case included,
	 * unchanged; "sco_id" becomes "sco-id".
	 */
	private static String checkUppercaseChars(String s)
	{
		char[]        keyChars = s.toCharArray();
		StringBuilder keyBuf   = new StringBuilder();

		for (int i = 0; i < keyChars.length; i++) {
			if (keyChars[i] == '_') {
				keyBuf.append('-');
			} else {
				keyBuf.append(keyChars[i]);
			}
		}

		return keyBuf.toString();
	}

	/**
	 * Logs debug information about the request for troubleshooting.
	 */
	protected static void debugOutput(String ticket, String action,
									  Object params, ActionReturn result,
									  long startTime)
	{
		// Runs only when httpTrace is set and the action text is neither of the two excluded
		// names. Here elapsed time keeps fractions of a second, unlike the access log.
		if (ConfigProperty.httpTrace && !action.equals("validate-ticket")
			&& !action.equals("register-server")) {
			String paramString = null;

			if (params != null) {
				if (params instanceof Map) {
					paramString =
						TextUtil.mapToString((Map)params);
				} else if (params instanceof Object[]) {
					paramString =
						TextUtil.arrayToString((Object[])params);
				} else {
					paramString = params.toString();
				}
			}

			logger.info("----------------------------------------------");
			// The ticket goes through a TextUtil helper before being written out.
			logger.info("ticket: "
				+ TextUtil.obfuscateSensitiveData(ticket)
				+ ", action: " + action
				+ ", time: "
				+ ((float)(System.currentTimeMillis() - startTime) / 1000)
				+ " seconds. ");
			logger.info("params: " + paramString);
			// getReturnMap rewrites the status entries into the same map before it is printed.
			logger.info("result: "
				+ TextUtil.mapToString(result.getReturnMap()));
			logger.info("----------------------------------------------");
		}
	}
}
