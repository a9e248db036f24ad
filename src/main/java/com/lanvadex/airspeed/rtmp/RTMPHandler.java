/*
 * Connects this server to a local media server over RTMP and carries calls in both directions. A
 * service connection to the registry app delivers status changes, health-check results and
 * requests for meeting or flvplayer app instances; for each request a Connection is opened back
 * into that instance. Remote calls to Connection.action become ActionRequests dispatched through a
 * Context, while the static sendMessage pushes calls out, first waiting until meetingLoaded marks
 * the instance ready. m_connections and m_pendingConnections are shared by all of these paths,
 * keyed by lower-cased app instance. init must run at startup and shutdown at exit.
 */
package com.lanvadex.airspeed.rtmp;

import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.chat.TranscriptManager;
import com.lanvadex.breeze.log.ThreadLogger;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.fcs.client.NetConnection;
import com.lanvadex.fcs.client.SyncNetConnection;
import com.lanvadex.fcs.common.OnRemoteCallHandler;
import com.lanvadex.fcs.common.OnResultHandler;
import com.lanvadex.fcs.common.OnStatusHandler;
import com.lanvadex.fcs.common.StatusInfo;
import com.lanvadex.fcs.util.Connector;
import com.lanvadex.fcs.util.ThreadPool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class RTMPHandler implements OnStatusHandler, OnRemoteCallHandler, OnResultHandler {

	private static final Logger logger = LogManager.getLogger(RTMPHandler.class);
	/**
	 * action() checks this SQLState and vendor code together against the cause of a failure; only
	 * when both match is the subcode replaced with "sql-lock-timeout".
	 */
	private static final String ODBC_ERROR_CODE = "HY000";
	private static final int LOCK_REQUEST_TIMEOUT_ERROR_CODE = 1222;

	/**
	 * Set true only after the service connection succeeds and the host status update also
	 * succeeds. Cleared on close or failure, on a failed status update, and by ping when the last
	 * health-check reply is older than fmsServiceTimeOut.
	 */
	static private boolean m_fcsIsAlive = false;
	/**
	 * Stays -1 until the first successful service connect, and ping does nothing while it is -1.
	 * It is refreshed on each connect success and on each ping reply in onResult.
	 */
	static private long m_lastPing = -1;
	/**
	 * While false, onRequest parks requests in m_blockedConnections instead of connecting.
	 * allowConnections(true) sets it and replays them.
	 */
	static private boolean m_allowIncomingConnections = false;
	/**
	 * Once set, onStatus stops reconnecting, ping skips its timeout check, and closeMeetingSession
	 * marks its context for auto cleanup.
	 */
	static private boolean m_shuttingDown = false;
	/**
	 * True only between the start and the normal end of init. onRequest uses it with
	 * failedMeetings to refuse reconnects of meetings already marked failed.
	 */
	static private boolean m_startingUp = false;
	/**
	 * Maps an RTMP URI to the requested service name. A URI blocked twice keeps only the latest
	 * service name.
	 */
	static private Map<String, String> m_blockedConnections = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Monitor for one connection attempt into an app instance. sendMessage waits on it until
	 * meetingLoaded sets m_connectionComplete and notifies. Entries are stored in
	 * m_pendingConnections under the hex form of their own hashCode.
	 */
	private static class PendingConnection {
		private PendingConnection(boolean forceConnect,boolean isWakeup) {
			m_forceConnect = forceConnect;
			m_isWakeup = isWakeup;
		}

		/**
		 * Leaves m_isWakeup false; onRequest uses this form for connections that the media server
		 * asked for.
		 */
		private PendingConnection(boolean forceConnect) {
			m_forceConnect = forceConnect;
		}

		boolean m_forceConnect = false;
		/**
		 * Written by meetingLoaded and read by sendMessage, in both cases while holding this
		 * object's monitor.
		 */
		private boolean m_connectionComplete;
		/**
		 * Marks entries created by sendMessage, which opens its own connection. onRequest looks
		 * for such an entry so that the instance's own connection can complete the waiting sender.
		 */
		boolean m_isWakeup = false;

		public void setForceConnect(boolean forceConnect) {
			this.m_forceConnect = forceConnect;
		}
	}

	/**
	 * One RTMP client connection from this server into a single app instance. onRequest stores it
	 * in m_connections. The wake-up form built by sendMessage is not stored by the constructor;
	 * the waiting sender is completed once the instance requests service and onRequest makes a
	 * second Connection.
	 */
	static public class Connection implements OnStatusHandler, OnRemoteCallHandler {
		private Connection(String appInst,boolean isWakeup) throws Exception {
			m_appInst = appInst;
			m_isWakeup = isWakeup;

			// Takes the text after the last '/'. For example, "meetingas3app/7/1234" gives "1234".
			m_scoId = m_appInst.substring(m_appInst.lastIndexOf("/") + 1);
			Context ctx = null;
			if (m_appInst.startsWith("meeting")) {
				// Names starting with "-" skip the lookup. A failed lookup only drops the session
				// id from the log label and does not stop the connection.
				if(m_scoId.startsWith("-")) {
					m_appInstInfo = "RTMP " + m_appInst ;
				} else {
					try {
						ctx = new Context("connection-start");
						Row scoInfo = CoreDAL.getScoInfoById(ctx, m_scoId);
						m_appInstInfo = "RTMP " + appInst + " [session=" + scoInfo.getString("asset-id") + "]";
					} catch (Throwable t) {
						logger.error("RTMP HANDLER Error fetching information for logging", t);
						m_appInstInfo = "RTMP " + m_appInst ;
					} finally {
						if (ctx != null) {
							ctx.close();
						}
					}
				}
			} else {
				m_appInstInfo = "RTMP " + m_appInst ;
			}

			m_startTime = System.currentTimeMillis();

			// The connection's callbacks arrive on this object's onStatus and onResolve. Each
			// callback uses the appInst and scoId fields, so those are set before connecting.
			m_nc = new SyncNetConnection("service");
			m_nc.registerSink(this);

			String url = "rtmp://localhost:" + ConfigProperty.fcsOriginPort + "/" + appInst;

			logger.info("Connecting to fcs app: " + appInst);
			// wake-up connections connect with a separate "wakeup" ticket instead of the host ticket
			if(isWakeup) {
				m_nc.connect(url, "wakeup");
			} else {
				m_nc.connect(url, ConfigProperty.hostTicket);
			}
		}

		String m_appInst = null;
		String m_scoId = null;
		/**
		 * Label used in every access-log line for this connection, and prefixed to the request
		 * parameters in action().
		 */
		String m_appInstInfo = null;
		/**
		 * Start of the connection, used for durations logged in whole seconds, e.g. 2500 ms logs
		 * as "2".
		 */
		long m_startTime;
		boolean m_isWakeup;

		SyncNetConnection m_nc = null;

		public void setPCKey(String key) {
			pc_key = key;
		}

		public String getPCKey() {
			return pc_key;
		}

		/**
		 * Key of the PendingConnection this connection completes. onRequest sets it before the
		 * connection's callbacks can run, and it may stay null when no entry matched.
		 */
		String pc_key = null;

		/**
		 * Handles a close or failure by logging, ending the meeting session where required and,
		 * for non-wakeup connections, removing this connection and its pending entry. Any other
		 * status code is logged as a service start.
		 */
		public void onStatus(StatusInfo info) {
			if (info.code.equals("NetConnection.Connect.Closed") || info.code.equals("NetConnection.Connect.Failed")) {
				Log.access.log("RTMP", "IA_RTMP_SVC_CLOSED", m_appInst, m_appInstInfo, String.valueOf((System.currentTimeMillis() - m_startTime) / 1000), new String[]{ m_appInst }, null, null);

				logger.info("RTMP meeting connection closed for fcs app: " + m_appInst);

				// appInst built by onRequest starts at the app name, so a prefix test is enough to
				// spot the flvplayer apps.
				if( m_appInst.startsWith(FLV_APP_NAME) || m_appInst.startsWith(FLV_OLD_APP_NAME) ) {
					// flvplayer connections leave the meeting session open.
				} else {
					if(m_isWakeup && !ConfigProperty.endWakeupSession) {
						logger.info("Not closing the meeting session in this thread, since it is a wakeup connection: " + m_appInst);
					} else {
						logger.info("Closing the meeting session in this thread: " + m_appInst);
						closeMeetingSession(m_scoId);
					}
					logger.info("Disconnected from fcs app: " + m_appInst);
				}

				// Wake-up connections never enter either map, so only connections made through
				// onRequest remove entries. Emptied inner maps are dropped as well, so
				// isActiveOnHost turns false once the last entry is gone.
				if(!m_isWakeup) {
					String pc_key = null;
					synchronized(m_connections) {
						Map<String, Connection> c_map = m_connections.get(m_appInst);
						if (c_map != null) {
							logger.info("RTMPHandler Removing Connection for key ["+
									Integer.toHexString(this.hashCode()) + "]");
							// Connections are stored under the hex form of their own hashCode, so
							// this removes exactly this one.
							Connection c = c_map.remove(Integer.toHexString(this.hashCode()));
							pc_key = c.getPCKey();
						}
						// clean out entry.
						if (c_map != null && c_map.isEmpty()) {
							logger.info("RTMPHandler Removing Connection map for app instance [" + m_appInst + "]");
							m_connections.remove(m_appInst);
						}
					}
					synchronized (m_pendingConnections) {
						Map<String, PendingConnection> pc_map = m_pendingConnections.get(m_appInst);
						if (pc_map != null) {
							logger.info("RTMPHandler Removing PendingConnection for key [" +
									pc_key + "]");
							// Removes the pending entry whose key onRequest gave this connection.
							pc_map.remove(pc_key);
						}
						if (pc_map != null && pc_map.isEmpty()) {
							logger.info("RTMPHandler Removing PendingConnection map for app instance [" +
									m_appInst + "]");
							m_pendingConnections.remove(m_appInst);
						}
					}
				}
			} else {
				Log.access.log("RTMP", "IA_RTMP_SVC_START", m_appInst, m_appInstInfo, String.valueOf((System.currentTimeMillis() - m_startTime) / 1000), new String[]{ m_appInst }, null, null);
			}

			logger.info(m_appInst + ": " + info.toString());
		}

		/**
		 * Unresolved remote method names are only logged, and null is returned to the caller.
		 */
		public Object onResolve(String methodName, Object[] args) throws NoSuchMethodException {
			logger.info("onResolve: " + methodName + args);
			return null;
		}

		/**
		 * Remote call from the app instance once it is loaded. It finds the pending entry by the
		 * lower-cased instance name and this connection's pc key, sets its completion flag and
		 * wakes every thread waiting in sendMessage. Errors are logged and not rethrown, so the
		 * caller never sees them.
		 */
		public void meetingLoaded(String appInst) throws Exception {
			try {
				logger.info("NOTIFY meeting loaded: " + appInst);

				PendingConnection pendingCon = null;
				synchronized (m_pendingConnections) {
					Map<String, PendingConnection> pc_map = m_pendingConnections.get(appInst.toLowerCase());
					if (pc_map != null) {
						pendingCon = pc_map.get(getPCKey());
					}
					synchronized (pendingCon) {
						pendingCon.m_connectionComplete = true;
						pendingCon.notifyAll();
					}
				}
			} catch (Throwable e) {
				logger.error("Exception thrown", e);
			}
		}

		/**
		 * Entry point for actions called by an app instance. Arguments become an ActionRequest,
		 * which is dispatched under a ticket-specific Context. The returned map always carries
		 * "code" and "subcode", whether the action succeeded or failed.
		 */
		@SuppressWarnings("unchecked")
		public Object action(Object arg) throws Exception {
			long startTime = System.currentTimeMillis();
			long dbQueryTime = 0L;
			long dbConnectionGetTime = 0L;
			Map retMap = null;
			ActionResponse aresp = new ActionResponse();
			Context ticketCtx = null;

			Map rtmpParams = (Map) arg;
			Map<String, String[]> breezeParams = null;
			String action = (String) rtmpParams.get("action");
			String ticket = null;
			try {
				ActionRequest rq = null;
				// An array eventObject is a list of records. Each map becomes one Row with every
				// value turned to a string, e.g. [{id:1},{id:2}] gives two rows with id "1" and
				// "2".
				if (rtmpParams.get("eventObject") instanceof Object[]) {
					List<Row> rows = new ArrayList<Row>();
					Object[] objs = (Object[]) rtmpParams.get("eventObject");
					for (int i = 0; i < objs.length; i++) {
						Map rowMap = (Map) objs[i];
						Row row = Row.emptyRow();
						Iterator keyIter = rowMap.keySet().iterator();
						while (keyIter.hasNext()) {
							String key = (String) keyIter.next();
							row.set(key, String.valueOf(rowMap.get(key)));
						}
						rows.add(row);
					}
					rq = new ActionRequest(Rows.getRows(rows), ticketCtx);
					breezeParams = rq.getMap();
				} else {
					breezeParams = new HashMap<String, String[]>();
					// Chat events pass through as the raw map. Every other action is flattened by
					// processArgs, which also turns '_' into '-' in keys.
					if (action.equals("chat-event-notify")) {
						breezeParams = rtmpParams.containsKey("eventObject") ? (Map) rtmpParams.get("eventObject") : rtmpParams;
					} else {
						processArgs(breezeParams,
								rtmpParams.containsKey("eventObject") ? (Map) rtmpParams.get("eventObject") : rtmpParams);
					}
					rq = new ActionRequest(breezeParams, ticketCtx);
				}

				// These actions always run under the host ticket, whatever the caller sent. Any
				// other action uses caller-ticket when it is present, and otherwise ticket.
				if (action.equals("meeting-register") || action.equals("custom-fields") || action.equals("meeting-initialize") ||
						action.equals("meeting-event-update") || action.equals("get-fmg-service") ||
						action.equals("chat-event-notify")) {
					ticket = ConfigProperty.hostTicket;
				} else {
					ticket = rq.contains("caller-ticket") ? rq.getString("caller-ticket") : rq.getString("ticket");
				}

				if (action.equals("get-fmg-service") || action.equals("get-telephony-service") || action.equals("get-acts-service")) {
					rq.set("app-instance", m_appInst);
				}

				boolean reconnecting = false;
				// A malformed reconnect value is logged and leaves reconnecting false rather than
				// failing the action.
				if (rq.contains("reconnect")) {
					try {
						reconnecting = rq.getBoolean("reconnect");
					} catch (StatusException.Invalid.Format ex) {
						logger.info("Since reconnect was in incorrect format, it is set to:" + reconnecting);
					}
				}

				logger.info("[" + TextUtil.obfuscateSensitiveData(ticket) + "] GET action: " + action + ", timestamp: " + startTime);

				// Under the host ticket a plain context is used. Otherwise the session comes from
				// the first sco-id value via parseSession, and the sco-id (or the host name) is
				// passed as well.
				ticketCtx = ticket.equals(ConfigProperty.hostTicket) ? new Context("RTMPHandler With Host Ticket") : new Context("", parseSession(breezeParams.get("sco-id")), ticket, ConfigProperty.hostName, "", "", rq.contains("sco-id") ? rq.getString("sco-id") : ConfigProperty.hostName, null, true, reconnecting);
				ticketCtx.dispatch(action, rq, aresp);
				// Queued follow-up actions run before the result is read, so their effects are
				// included in the response.
				ticketCtx.runQueuedActions();
				retMap = aresp.getResultMap();
				ActionResponse.Status status = aresp.getStatus();
				retMap.put("code", status.getCode());
				retMap.put("subcode", status.getSubcode());

				// log-* actions are not access-logged.
				if (!action.startsWith("log-")) {
					Log.access.log(aresp.getStatus().getModuleId(), aresp.getStatus().getLogCode(), ticketCtx.getUserDesc(), m_appInstInfo + ": " + TextUtil.mapToString(rtmpParams), String.valueOf((System.currentTimeMillis() - startTime) / 1000), aresp.getStatus().getCommentParams(), ticketCtx.getDBLogicalIO(), String.valueOf(ticketCtx.getDBRowUpdateCount()));
				}
			} catch (Throwable t) {
				// Any Throwable becomes a StatusException; anything else is wrapped as
				// InternalError. NoQuota adds "type" and NotAllowed adds "field" to the map sent
				// back.
				String message = String.format("Exception %s thrown in RTMPHandler!", t.getMessage());
				logger.warn(message, t);
				if (retMap == null) {
					retMap = new HashMap<String, String>();
				}
				StatusException e = t instanceof StatusException ? (StatusException) t : new StatusException.InternalError(t);

				retMap.put("code", e.getCode());
				retMap.put("subcode", e.getSubcode());
				if (e instanceof StatusException.NoAccess.NoQuota) {
					retMap.put("type", ((StatusException.NoAccess.NoQuota) e).getType());
				}
				if (e instanceof StatusException.Invalid.NotAllowed) {
					retMap.put("field", ((StatusException.Invalid.NotAllowed) e).getField());
				}

				// check if this is a lock wait timeout thrown by ODBC; if so, report it in the subcode
				Throwable ex = t.getCause();
				// Only the direct cause is examined. A lock timeout wrapped more deeply keeps the
				// subcode from the status exception.
				if(null != ex && ex instanceof SQLException) {
					String type = ((SQLException)ex).getSQLState();
					int code = ((SQLException)ex).getErrorCode();
					if(type.equals(ODBC_ERROR_CODE) && code == LOCK_REQUEST_TIMEOUT_ERROR_CODE) {
						retMap.put("subcode", "sql-lock-timeout");
					}
				}

				Log.access.log(e.getModuleId(), e.getLogCode(), ticketCtx != null ? ticketCtx.getUserDesc() : null, m_appInstInfo + ": " + TextUtil.mapToString(rtmpParams), String.valueOf((System.currentTimeMillis() - startTime) / 1000), e.getCommentParams(), ticketCtx != null ? ticketCtx.getDBLogicalIO() : null, ticketCtx != null ? String.valueOf(ticketCtx.getDBRowUpdateCount()) : null);
			} finally {
				// DB timings are read before close so the DONE line can report them. The context
				// is closed on every path.
				if (ticketCtx != null) {
					dbQueryTime = ticketCtx.getDBStatsCollector().getDBQueryTime();
					dbConnectionGetTime = ticketCtx.getDBStatsCollector().getDBConnectionGetTime();
					ticketCtx.close();
				}
			}
			try {
				// A failure in trace output is logged and swallowed so the result map still
				// reaches the caller.
				debugOutput(ticket, action, rtmpParams, retMap, startTime);
			} catch (Throwable t) {
				logger.error("Exception thrown", t);
			}
			logger.info("[" + TextUtil.obfuscateSensitiveData(ticket) + "] DONE total: " + (System.currentTimeMillis() - startTime) + "ms, queries: " + dbQueryTime + "ms, conn: " + dbConnectionGetTime + "ms, timestamp: " + System.currentTimeMillis());
			return retMap;
		}

		/**
		 * With blockForReturnVal it waits for the remote reply, using the long or the normal
		 * timeout, and returns it. Otherwise it sends without waiting and returns null.
		 */
		public Object sendMessage(String action, Object args, boolean blockForReturnVal, boolean isLongTimeout) throws Exception {
			long startTime = System.currentTimeMillis();
			logger.info("##########Breeze Live (" + m_appInst + "): sending message " + ((args != null && args instanceof Map) ? TextUtil.mapToString((Map) args) : args));

			if (blockForReturnVal) {
				Object returnVal = m_nc.callWait(action, new Object[]{args}, (isLongTimeout) ? ConfigProperty.rtmpLongFunctionTimeOut: ConfigProperty.rtmpFunctionTimeOut);
				debugOutput("no-ticket", action, args, returnVal, startTime);
				return returnVal;
			}
			m_nc.call(action, null, (new Object[]{args}));
			debugOutput("no-ticket", action, args, null, startTime);
			return null;
		}
	}



	/**
	 * Ends a meeting session. Unless transcripts are disabled, it first queues a "close" chat
	 * event carrying the sco id and the current time in milliseconds, then dispatches
	 * meeting-session-end. NoData is ignored, other exceptions are logged at info level, and the
	 * context is always closed.
	 */
	public static void closeMeetingSession(String sco) {
		try {
			Context ctx = new Context("meeting-session-end");
			if (m_shuttingDown) {
				ctx.setIsAutoCleanup(true);
			}
			try {
				if (!ConfigProperty.meetingChatTranscriptsDisabled) {
					Element chatEventElement = new Element("close");
					chatEventElement.addContent(new Element(Sco.ID).addContent(sco));
					chatEventElement.addContent(new Element("timestamp").addContent("" + new Date().getTime()));
					TranscriptManager.chatEventQueue.put(chatEventElement);
				}

				ActionResponse resp = new ActionResponse();
				ActionRequest req = new ActionRequest(new HashMap(), ctx);
				req.set("sco-id", sco);
				ctx.dispatch("meeting-session-end", req, resp);
			} catch (StatusException.NoData d) {          // eat this one
			} finally {
				ctx.close();
			}
		} catch (Exception e) {          // not a disaster if this fails
			logger.info("Error closing session for " + sco, e);
		}
	}

	/**
	 * Ends the meeting's session on its backup host. It looks up the backup host id, gets that
	 * host's ticket and name from Scheduler, and calls meeting-backup-end there through
	 * ClusterHandler. NoData means there is no backup session; any other error is logged as a
	 * warning.
	 */
	public static void closeBackupMeetingSession(String sco) {
		try {
			Context ctx = new Context("meeting-backup-end");
			try {

				Row hosts = CommServerDAL.getBackupHostId(ctx, sco);
				String backupHost = hosts.getString("backup-host-id");

				ActionRequest cleanupReq = new ActionRequest(new HashMap(), ctx);
				String backupTicket = Scheduler.getHostInfo(backupHost, Host.TICKET);
				String backupName = Scheduler.getHostInfo(backupHost, Host.NAME);

				cleanupReq.set(Sco.ID, sco);
				cleanupReq.set(Host.TICKET, backupTicket);

				ClusterHandler.callAction(ctx, backupName, backupTicket, "meeting-backup-end", cleanupReq);

			} catch (StatusException.NoData e) {
				logger.info("No backup session to clean for sco_id=" + sco);
			} finally {
				ctx.close();
			}
		} catch (Exception e) {

			logger.warn("Error cleaning backup session for sco_id=" + sco, e);
		}
	}

	/**
	 * Returns the text after ";session=" in the first value, with 9 being the length of that
	 * marker. For example, "1234;session=abc" gives "abc". A null array or a value without the
	 * marker gives null.
	 */
	private static String parseSession(String[] s) throws Exception {
		if (s != null) {
			int i = s[0].indexOf(";session=");
			if (i >= 0) {
				return s[0].substring(i + 9);
			}
		}
		return null;
	}

	/**
	 * Flattens remoting arguments into map, which maps each key to a String[]. Arrays and lists
	 * are appended as they are, nested maps are merged by recursion, and a top-level list recurses
	 * per element. Scalars are expanded after the loop to maxLength copies so they line up with
	 * the longest array. For example, {ids:["1","2","3"], mode:"x"} gives ids=[1,2,3] and
	 * mode=[x,x,x]. A nested map's lengths do not affect the outer maxLength.
	 */
	@SuppressWarnings("unchecked")
	private static void processArgs(Map map, Object args) {
		if (args instanceof Map) {
			Map mapArgs = (Map) args;
			int maxLength = 1;
			Map<String, String> singleArgs = new HashMap<String, String>();
			Iterator iter = mapArgs.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String breezeKey = checkUppercaseChars(key);
				Object obj = mapArgs.get(key);
				if (obj instanceof String[]) {
					String[] values = (String[]) obj;
					maxLength = Math.max(maxLength, values.length);
					add(map, breezeKey, values);
				} else if (obj instanceof List) {
					String[] values = new String[((List) obj).size()];
					maxLength = Math.max(maxLength, values.length);
					int index = 0;
					Iterator listIter = ((List) obj).iterator();
					while (listIter.hasNext()) {
						values[index++] = String.valueOf(listIter.next());
					}
					add(map, breezeKey, values);
				} else if (obj instanceof Map) {
					processArgs(map, obj);
				} else {
					singleArgs.put(breezeKey, String.valueOf(obj));
				}
			}

			// Expanding only after every key has been seen makes the result independent of key
			// iteration order.
			Iterator<String> singleIter = singleArgs.keySet().iterator();
			while (singleIter.hasNext()) {
				String breezeKey = singleIter.next();
				String value = singleArgs.get(breezeKey);
				String[] values = new String[maxLength];
				for (int i = 0; i < maxLength; i++) {
					values[i] = value;
				}
				add(map, breezeKey, values);
			}
		} else if (args instanceof List) {
			List listArgs = (List) args;
			Iterator iter = listArgs.iterator();
			while (iter.hasNext()) {
				processArgs(map, iter.next());
			}
		} else {
			logger.error("Invalid Remoting Argument: " + args);
		}
	}

	/**
	 * Appends values to any array already stored under key, e.g. existing [a] plus [b,c] gives
	 * [a,b,c]. A repeated key therefore accumulates values rather than replacing them.
	 */
	@SuppressWarnings("unchecked")
	private static void add(Map map, String key, String[] values) {
		String[] v = (String[]) map.get(key);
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
	 * Replaces each '_' with '-' and leaves letter case unchanged, e.g. "sco_id" gives "sco-id".
	 */
	private static String checkUppercaseChars(String key) {
		char keyChars[] = key.toCharArray();
		StringBuilder keyBuf = new StringBuilder();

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
	 * Holds "/<account id>/<sco id>" paths with no duplicates, filled by init. onRequest compares
	 * them with the part of the URI after the meeting app name.
	 */
	static private List<String> failedMeetings = new ArrayList<String>();

	/**
	 * Startup sequence: collect failed meetings, validate both sequence settings, open the service
	 * connection, release blocked requests, wait for meetings to reconnect, then end stale
	 * sessions on this host. m_startingUp covers the whole sequence.
	 */
	public static void init(Context ctx) throws Exception {
		m_startingUp = true;

		// collect the meetings marked failed in the DB for this host
		Rows FailedMeetingSCOs = CommServerDAL.getFailedSessionsByHost(ctx, ConfigProperty.hostId);
		Iterator<Row> scoIter = FailedMeetingSCOs.iterator();
		while(scoIter.hasNext())
		{
			Row sco = scoIter.next();
			logger.debug("Found "+sco.getId(Sco.ID).getDatabaseId()+" marked failed in DB for this host");
			String appInst = "/"+sco.getId(Sco.ACCOUNT_ID).getDatabaseId()+"/"+sco.getId(Sco.ID).getDatabaseId();
			if(!failedMeetings.contains(appInst))
			{
				failedMeetings.add(appInst);
				logger.debug("Adding "+appInst+" to failedMeetings");
			} else {
				logger.debug("Skipping "+appInst+" as it already exists in failedMeetings");
			}

		}

		// Tokens are split on ',' and '?', and each must end with '/'. For example, "a/,b" fails
		// on "b", and init stops before any connection is made.
		StringTokenizer tokens = new StringTokenizer( ConfigProperty.rtmpSequence, ",?" );
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (!token.endsWith("/")) {
				logger.info("RTMPHandler " + token + " missing trailing '/' in RTMP_SEQUENCE");
				throw new StatusException.Invalid.Format("RTMP_SEQUENCE", 0);
			}
		}

		tokens = new StringTokenizer( ConfigProperty.rtmpsSequence, ",?" );
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (!token.endsWith("/")) {
				logger.info("RTMPHandler " + token + " missing trailing '/' in RTMPS_SEQUENCE");
				throw new StatusException.Invalid.Format("RTMPS_SEQUENCE", 0);
			}
		}

		ActionResponse resp = new ActionResponse();
		ActionRequest req = new ActionRequest(new HashMap(), ctx);
		// This request, carrying the host ticket, is used for meeting-session-end-by-host at the
		// end of init.
		req.set("ticket", ConfigProperty.hostTicket);

		// Requests that arrived while connections were blocked are replayed only after the service
		// connection has been set up here.
		getInstance().register();

		logger.info("#### FCSj Version 1,1,3 initialized.");

		allowConnections(true);

		// Give live meetings on this host time to connect back before their sessions are cleaned up
		// via meeting-session-end-by-host.
		if (ConfigProperty.meetingConnectBackTime != 0) {
			logger.info("Wait for: " + ConfigProperty.meetingConnectBackTime + " secs to give enough time for all the live meetings to establish a MeetingNetConnection with CPS");
			Object obj = new Object();
			// The monitor is a local object that nothing else can notify, so this works as a timed
			// pause of meetingConnectBackTime seconds.
			synchronized (obj) {
				obj.wait(ConfigProperty.meetingConnectBackTime * 1000L);
			}
		} else {
			logger.info("Not waiting for MeetingNetConnections since meetingConnectBackTime is 0");
		}

		try {
			ctx.dispatch("meeting-session-end-by-host", req, resp);
		} catch (Exception e) {
			// can come back with no data - no sessions were cleaned up
			logger.warn("RMTPHandler.init(), exception caught cleaning up active meeting sessions:", e);
		}
		m_startingUp = false;
	}

	/**
	 * Outer key is the lower-cased app instance. The inner map goes from the hex hashCode of a
	 * Connection to that Connection. Compound updates also lock the map object itself.
	 */
	static private Map<String, Map> m_connections = Collections.synchronizedMap(new HashMap<String, Map>());
	/**
	 * Same layout as m_connections, holding PendingConnection entries. Its monitor also guards the
	 * decisions in onRequest and sendMessage about which entry a connection completes.
	 */
	static private Map<String, Map> m_pendingConnections = Collections.synchronizedMap(new HashMap<String, Map>());
	/**
	 * Replaced by each call to register, including reconnects after the connection drops.
	 */
	static private NetConnection m_serviceConn = null;

	static private RTMPHandler handler = null;

	private RTMPHandler() {
	}

	/**
	 * Created on the first call. ping and allowConnections also create separate instances, which
	 * reach the same static state.
	 */
	public static RTMPHandler getInstance() {
		if (handler == null) {
			handler = new RTMPHandler();
		}
		return handler;
	}

	/**
	 * Opens the service connection to registry/BreezeAPI without a ticket, with this object as the
	 * sink. Success or failure arrives later in onStatus.
	 */
	synchronized void register() {
		logger.info("#### Establishing service connection.");

		m_serviceConn = new SyncNetConnection("service");
		m_serviceConn.registerSink(this);
		m_serviceConn.connect("rtmp://localhost:" + ConfigProperty.fcsOriginPort + "/registry/BreezeAPI");
	}

	/**
	 * No-op until the first successful connect. If the last reply is overdue it marks the server
	 * dead without sending; otherwise it sends "ping", whose reply goes to onResult on a fresh
	 * handler and refreshes m_lastPing. fcsIsAlive therefore reports the state from before this
	 * ping's reply.
	 */
	private static void ping() {
		if (m_lastPing == -1) {
			return;
		}

		if (!m_shuttingDown && System.currentTimeMillis() - m_lastPing > ConfigProperty.fmsServiceTimeOut) {
			ThreadLogger.log(Level.INFO, logger, "RTMPHandler FMS health check failed.  Last passed at " + new Date(m_lastPing).toString());
			m_fcsIsAlive = false;
		} else {
			ThreadLogger.log(Level.DEBUG, logger, "RTMPHandler FMS health check attempt.");

			m_serviceConn.call("ping", new RTMPHandler());
		}
	}

	public void onResult(Object result) {
		ThreadLogger.log(Level.DEBUG, logger, "RTMPHandler FMS health check passed.");
		m_lastPing = System.currentTimeMillis();
	}

	/**
	 * 60 checks with a 1000 ms wait each give roughly a minute before a duplicate request is
	 * dropped.
	 */
	private static final int DUPLICATE_SVC_CONNECTION_CHECKS = 60;
	private static final int DUPLICATE_SVC_CONNECTION_WAIT_TIME = 1000;

	/**
	 * Handles a service request from an app instance. It is blocked while connections are
	 * disallowed, refused for failed meetings during startup, and made to wait for an existing
	 * connection to the same meeting. After that it links a pending entry and registers a new
	 * Connection. Every error is logged and not thrown.
	 */
	public void onRequest(String serviceName, String rtmpURI) {
		long startTime = System.currentTimeMillis();

		if (!m_allowIncomingConnections) {
			ThreadLogger.log(Level.INFO, logger, "Blocking request for " + serviceName + " from " + rtmpURI);
			m_blockedConnections.put(rtmpURI, serviceName);

			Log.access.log("RTMP", "IA_RTMP_SVC_BLOCKED", rtmpURI, "RTMP " + rtmpURI, String.valueOf((System.currentTimeMillis() - startTime) / 1000), new String[]{rtmpURI}, null, null);
			return;
		}

		try {
			ThreadLogger.log(Level.INFO, logger, "Service " + serviceName + " requested from " + rtmpURI);
			String appInst = null;
			String appInstPath = null;

			if (rtmpURI.indexOf(MEETING_APP_NAME) != -1) {
				appInst = rtmpURI.substring(rtmpURI.toLowerCase().indexOf(MEETING_APP_NAME));
				appInstPath = appInst.substring(MEETING_APP_NAME.length());
			} else if (rtmpURI.indexOf(FLV_APP_NAME) != -1) {
				appInst = rtmpURI.substring(rtmpURI.toLowerCase().indexOf(FLV_APP_NAME));
			} else if (rtmpURI.indexOf(FLV_OLD_APP_NAME) != -1) {
				appInst = rtmpURI.substring(rtmpURI.toLowerCase().indexOf(FLV_OLD_APP_NAME));
			}

			Log.access.log("RTMP", "IA_RTMP_SVC_REQUEST", appInst, "RTMP " + rtmpURI, String.valueOf((System.currentTimeMillis() - startTime) / 1000), new String[]{appInst}, null, null);

			String key = appInst.toLowerCase();

			// If FCSj is in the process of starting, and we've previously shut a meeting down
			// due to a timeout in  the scheduler, then don't re-add it to ensure cleanup is called
			if (ConfigProperty.meetingTimeOut > 0 && m_startingUp && appInstPath != null && failedMeetings.contains(appInstPath)) {
				ThreadLogger.log(Level.INFO, logger, "RTMPHandler " + appInstPath + " scheduler has already shut meeting down - ignoring attempt to reconnect and shutting it down");
				return;
			}

			//check for multiple service connections on the same meeting, flvplayer is an exception as same player can connect
			// multiple times to same instance
			int i = 0;
			// Waits on the first existing connection's monitor for up to 1 s and then rechecks the
			// map. On the 60th check it gives up without connecting. flvplayer instances skip this
			// wait.
			while (m_connections.containsKey(key) && (appInst.indexOf(FLV_APP_NAME) == -1 && appInst.indexOf(FLV_OLD_APP_NAME) == -1)) {
				ThreadLogger.log(Level.INFO, logger,
						"RTMPHandler Duplicate service connection for " + key + " requested.  Waiting for first connection to close.");
				// wait on the first existing connection for this app instance
				Iterator<Connection> iter = m_connections.get(key).values().iterator();
				Connection existingConnection = iter.next();

				if (++i >= DUPLICATE_SVC_CONNECTION_CHECKS) {
					ThreadLogger.log(Level.INFO, logger,
							"RTMPHandler Duplicate service connection for " + key + " requested.  Timed out waiting for first connection to close.");
					return;
				}

				synchronized (existingConnection) {
					existingConnection.wait(DUPLICATE_SVC_CONNECTION_WAIT_TIME);
				}
			}

			String pc_key = null;
			synchronized (m_pendingConnections) {
				// With no entry for the instance, a new non-wakeup entry and its map are created.
				if (!m_pendingConnections.containsKey(key)) {
					PendingConnection pc = new PendingConnection(false);
					pc_key = Integer.toHexString(pc.hashCode());
					Map<String, PendingConnection> pc_map = new HashMap<String, PendingConnection>();
					m_pendingConnections.put(key, pc_map);
					pc_map.put(Integer.toHexString(pc.hashCode()), pc);
				} else {
					// allow 2 connections for flvplayer instance if we receive a connect when a wakeup connection is already present
					Map<String, PendingConnection> pc_map = m_pendingConnections.get(key);
					Map<String, Connection> c_map = m_connections.get(key);

					// flvplayer gets an extra entry when it has no live connections, or as many as
					// pending entries. Otherwise a waiting wake-up entry is reused so that
					// meetingLoaded on this connection releases its sender; with none found,
					// pc_key stays null.
					if ((appInst.indexOf(FLV_APP_NAME) != -1 || appInst.indexOf(FLV_OLD_APP_NAME) != -1) && (c_map == null || c_map.size() == pc_map.size())) {
						PendingConnection pc = new PendingConnection(false);
						pc_key = Integer.toHexString(pc.hashCode());
						pc_map.put(Integer.toHexString(pc.hashCode()), pc);
					} else {
						// check if there is a pending connection that came on wakeup power on
						Iterator<PendingConnection> iter = pc_map.values().iterator();
						while (iter.hasNext()) {
							PendingConnection pc = iter.next();
							if (pc.m_isWakeup) {
								pc_key = Integer.toHexString(pc.hashCode());
								break;
							}
						}
					}
				}
			}
			synchronized(m_connections) {
				// Building the Connection inside this lock means onStatus cleanup for it cannot
				// run before it is inserted below.
				Connection c = new Connection(appInst, false);
				c.setPCKey(pc_key);
				Map<String, Connection> c_map = m_connections.get(key);
				if (c_map == null) {
					ThreadLogger.log(Level.INFO, logger, "RTMPHandler Creating new map for app instance [" + key + "]");
					c_map = new HashMap<String, Connection>();
					m_connections.put(key, c_map);
				}
				ThreadLogger.log(Level.INFO, logger, "RTMPHandler Inserting Connection [" + Integer.toHexString(c.hashCode()) + " -> " + c +
						"]");
				c_map.put(Integer.toHexString(c.hashCode()), c);
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
	}

	/**
	 * Service connection status handler. On close or failure it records the down status, sleeps 20
	 * s on this callback thread, then re-registers; the shutdown flag is checked before and after
	 * the sleep. On success it records the up status, and marks the server alive only if that
	 * update worked.
	 */
	public void onStatus(StatusInfo info) {
		ThreadLogger.log(Level.INFO, logger, "RTMPHandler Service connection " + info.code + "(" + info.description + ", " + info.level + ")");

		if (info.code.equals("NetConnection.Connect.Closed") || info.code.equals("NetConnection.Connect.Failed")) {
			if (info.code.equals("NetConnection.Connect.Closed")) {
				ThreadLogger.log(Level.INFO, logger, "RTMPHandler: Service connection severed!!!");
			} else {
				ThreadLogger.log(Level.INFO, logger, "RTMPHandler: attempt to establish service connection failed!!!");
			}

			if (m_shuttingDown) {
				return;
			}

			m_fcsIsAlive = false;

			try {
				// Status "X" is written, or "T" on a test server. A failure here is logged and
				// reconnection still follows.
				registerFcsServer(ConfigProperty.testServer ? "T" : "X");

				if (info.code.equals("NetConnection.Connect.Closed")) {
					ThreadLogger.log(Level.INFO, logger, "Disconnected from FCS: " + ConfigProperty.hostName);
				}
			} catch (Exception e) {
				ThreadLogger.log(Level.INFO, logger, "Error unregistering server: " + e.getMessage());
			}

			// wait 20 secs before re-establishing the service connection
			try {
				Thread.sleep(20000L);
			} catch (InterruptedException e) {
			}

			if (m_shuttingDown) {
				return;
			}

			register();
		} else if (info.code.equals("NetConnection.Connect.Success")) {
			m_lastPing = System.currentTimeMillis();

			try {
				// Status "A" is written, or "T" on a test server.
				registerFcsServer(ConfigProperty.testServer ? "T" : "A");
				ThreadLogger.log(Level.INFO, logger, "Successfully Connected to FCS: " + ConfigProperty.hostName);
				m_fcsIsAlive = true;
			} catch (Exception e) {
				m_fcsIsAlive = false;
				ThreadLogger.log(Level.INFO, logger, "Error registering server: " + e.getMessage());
				ThreadLogger.log(Level.INFO, logger, "Exception thrown", e);

			}
		}
	}

	/**
	 * Triggers a health check and returns the flag as it stands, so a fresh failure shows up only
	 * on a later call.
	 */
	public static boolean fcsIsAlive() {
		ping();
		return m_fcsIsAlive;
	}

	/**
	 * Writes the host status through its own Context, which is closed even when the update throws.
	 * The exception still reaches the caller.
	 */
	private void registerFcsServer(String status) throws Exception {
		Context ctx = null;
		try {
			ctx = new Context("RTMPManager");
			CoreDAL.updateFcsHostStatus(ctx, status);
		} finally {
			if (ctx != null) {
				ctx.close();
			}
		}
	}

	public Object onResolve(String methodName, Object[] args) throws NoSuchMethodException {
		ThreadLogger.log(Level.INFO, logger, this + " Unresolved method: " + methodName);
		return null;
	}

	/**
	 * Exact key match. Keys are stored lower-cased, so callers must pass a lower-cased instance
	 * name.
	 */
	public static boolean isActiveOnHost(String appInst) {
		return (m_pendingConnections.containsKey(appInst) || m_connections.containsKey(appInst));
	}

	/**
	 * Reads only the first pending entry in the inner map's iteration order.
	 */
	public static boolean isForceConnectedOnHost(String appInst) throws Exception {
		PendingConnection conn = null;
		Map<String, PendingConnection> pc_map = m_pendingConnections.get(appInst);
		if (pc_map != null) {
			Iterator<PendingConnection> iter = pc_map.values().iterator();
			if (iter.hasNext()) {
				conn = iter.next();
			}
		}
		return (conn != null && conn.m_forceConnect);
	}

	/**
	 * Same as the full form with forceConnect false.
	 */
	public static Object sendMessage(String appInst, String action, Object args, boolean blockForReturnVal, boolean isLongTimeout) throws Exception {
		return sendMessage(appInst, action, args, blockForReturnVal, false, isLongTimeout);
	}

	/**
	 * Reuses the first existing pending entry, or creates a wake-up entry and opens a wake-up
	 * Connection; if that constructor throws, the entry is removed and the exception rethrown. It
	 * then waits until the instance is loaded and sends through the first registered Connection.
	 * With none registered it throws NoServer; if the wait runs out it returns null.
	 */
	public static Object sendMessage(String appInst, String action, Object args, boolean blockForReturnVal, boolean forceConnect, boolean isLongTimeout) throws Exception {
		PendingConnection pendingCon = null;
		synchronized (m_pendingConnections) {
			if (m_pendingConnections.containsKey(appInst)) {
				Map<String, PendingConnection> pc_map = m_pendingConnections.get(appInst);
				Iterator<PendingConnection> iter = pc_map.values().iterator();
				pendingCon = iter.next();
			} else {
				pendingCon = new PendingConnection(forceConnect,true);
				Map<String, PendingConnection> pc_map = new HashMap<String, PendingConnection>();
				pc_map.put(Integer.toHexString(pendingCon.hashCode()), pendingCon);
				m_pendingConnections.put(appInst.toLowerCase(), pc_map);
				try {
					new Connection(appInst,true);
				} catch (Exception e) {
					m_pendingConnections.remove(appInst.toLowerCase());
					throw e;
				}
			}
		}

		// we can't send the message until the meeting is fully loaded so we wait until it is here
		ThreadLogger.log(Level.INFO, logger, "WAITFOR: " + appInst);

		int timeoutTries = ConfigProperty.meetingConnectionTimeoutTries;
		boolean loaded;
		synchronized (pendingCon) {
			// Each try waits up to 10 s, so meetingConnectionTimeoutTries of 6 allows about 60 s.
			// The loop rechecks the flag after every wake-up.
			while (!pendingCon.m_connectionComplete && timeoutTries > 0) {
				pendingCon.wait(10000L);
				timeoutTries--;
			}
			loaded = pendingCon.m_connectionComplete;
		}
		if (!loaded) {
			logger.info("Ignored action <" + action + "> on meeting <" + appInst + "> because meeting not fully loaded yet!");
			if (pendingCon.m_isWakeup) {
				String key = appInst.toLowerCase();
				synchronized (m_pendingConnections) {
					Map<String, PendingConnection> pc_map = m_pendingConnections.get(key);
					// The entry is left in place when a live connection exists, because that
					// connection's close handling removes its own pending entry.
					if (pc_map != null && !m_connections.containsKey(key)) {
						pc_map.remove(Integer.toHexString(pendingCon.hashCode()));
						if (pc_map.isEmpty()) {
							m_pendingConnections.remove(key);
						}
					}
				}
			}
			return null;
		}

		Connection con = null;
		synchronized(m_connections) {
			Map<String, Connection> c_map = m_connections.get(appInst);
			Iterator<Connection> iter = c_map.values().iterator();
			if(iter.hasNext()) {
				con = iter.next();
			}
		}
		if (con == null) {
			throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
		}

		return con.sendMessage(action, args, blockForReturnVal, isLongTimeout);
	}

	/**
	 * Logs a call's ticket (masked), action, parameters, result and elapsed seconds. It runs only
	 * when httpTrace is on and skips validate-ticket and register-server. For example, 1500 ms
	 * logs as "1.5 seconds".
	 */
	@SuppressWarnings("unchecked")
	private static void debugOutput(String ticket, String action, Object params, Object result, long startTime) {

		if (!ConfigProperty.httpTrace || action.equals("validate-ticket") || action.equals("register-server")) {
			return;
		}

		String paramString = null;
		if (params != null) {
			if (params instanceof Map) {
				paramString = TextUtil.mapToString((Map) params);
			} else if (params instanceof Object[]) {
				paramString = TextUtil.arrayToString((Object[]) params);
			} else {
				paramString = params.toString();
			}
		}

		logger.info("----------------------------------------------");
		logger.info("ticket: " + TextUtil.obfuscateSensitiveData(ticket) + ", action: " + action + ", time: " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds.");
		logger.info("params: " + paramString);
		logger.info("result: " + ((result != null && result instanceof Map) ? TextUtil.mapToString((Map) result) : result));
		logger.info("----------------------------------------------");
	}

	/**
	 * Passing true replays each blocked request through onRequest on a new handler, then clears
	 * the list. Passing false only starts blocking new requests.
	 */
	public static void allowConnections(boolean b) {
		m_allowIncomingConnections = b;
		if (b) {
			Iterator<String> iter = m_blockedConnections.keySet().iterator();
			while (iter.hasNext()) {
				String url = iter.next();
				new RTMPHandler().onRequest(m_blockedConnections.get(url), url);
			}
			m_blockedConnections.clear();
		}
	}

	/**
	 * The flag is set first so that status callbacks caused by stopping do not trigger reconnects.
	 * The connector is stopped, the thread waits fcsConnectorShutdownDelay seconds, and then all
	 * FCSj thread pools are shut down.
	 */
	public static void shutdown() throws Exception {
		m_shuttingDown = true;

		logger.info("RTMPHandler Service Connection is not closed, Meeting connections are not closed");

		logger.info("RTMPHandler, forcing shut down of FCSj Connector thread...");
		Connector.getDefault().shutdown();

		int delaySeconds = ConfigProperty.fcsConnectorShutdownDelay;

		try {
			Object obj = new Object();
			synchronized (obj) {
				obj.wait(delaySeconds * 1000);
			}
		} catch (InterruptedException e) {
		}

		logger.info("RTMPHandler, shutting down FCSj ThreadPools...");
		ThreadPool.shutdownAll();
	}

	/**
	 * onRequest matches these names inside the request URI. The two flvplayer names skip the
	 * duplicate wait and leave meeting sessions open on close.
	 */
	private static final String MEETING_APP_NAME = "meetingas3app";
	private static final String FLV_APP_NAME = "flvplayeras3app";
	private static final String FLV_OLD_APP_NAME = "flvplayerapp";

	private static final int INSTANCE_LAUNCH_TIMEOUT = 10000;
}
