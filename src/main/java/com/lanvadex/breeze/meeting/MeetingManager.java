/*
 * Loads meeting actions from an XML API definition at startup and registers one Action handler per
 * entry. Each handler forwards its request to the meeting server instance for a room. When that
 * instance is not active on this host, Action instead forwards to the room's primary host in the
 * cluster, or, depending on the action's active requirement, fails, relaunches the room or does
 * nothing. Two fixed handlers run alongside: EventUpdate applies training-license bookkeeping to
 * incoming meeting events and then passes them to the shared list of MeetingEventHandler
 * instances, and PromotedHostCheck denies promoted hosts when that limit is enabled. The XML
 * actions and the configured event handlers exist only after startup has run.
 */
package com.lanvadex.breeze.meeting;

import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TrainingLicenseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class MeetingManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(MeetingManager.class);
	/**
	 * Shared by all instances: startup and addEventHandler append to it, and EventUpdate reads it
	 * on every event in insertion order.
	 */
	private static List<MeetingEventHandler> m_eventHandlers = 
		new ArrayList<MeetingEventHandler>();
	/**
	 * Keyed by each action's name element and written only in startup.
	 */
	private static Map<String, Action> m_registeredActions = 
		new HashMap<String, Action>();
	private static final String API_DEF_PATH = "/meetingAS3/shell/breezeLive/xmlapi/api.xml";
	/**
	 * Set only by startup; when true, EventUpdate logs every event row it receives.
	 */
	private static boolean m_eventDebug = false;
	
	static {
		// Both fixed handlers are constructed once when the class loads, independent of startup
		// and of the disableFCS setting.
		new EventUpdate();
		new PromotedHostCheck();
	}
	
	public void startup(Context ctx) throws Exception {

		// With disableFCS set, no XML actions or configured event handlers are loaded and event
		// debugging stays off.
		if (ConfigProperty.disableFCS){
			return;
		}
		
		Map<String, String> m = ConfigProperty.getPropertyMap();

		// Only the exact lowercase value "true" turns debugging on.
		m_eventDebug = m.containsKey("MEETING_EVENT_DEBUG") && "true".equals(m.get("MEETING_EVENT_DEBUG"));

		File actionXML = new File(ConfigProperty.webCommonPath + API_DEF_PATH);
		Document doc = SAXParserFactory.getSAXBuilder(false).build(actionXML);
		Element root = doc.getRootElement();
		Iterator<Element> iter = root.getChildren("action").iterator();
		while (iter.hasNext()) {
			Element action = iter.next();
			List<String> requiredParams = new ArrayList<String>();
			List<String> optionalParams = new ArrayList<String>();
			// A param whose optional attribute is not "true" (compared case-insensitively) counts
			// as required, and so does a param with no optional attribute at all.
			List<Element> params = action.getChild("params").getChildren("param");
			Iterator<Element> paramIter = params.iterator();
			while(paramIter.hasNext()) {
				Element param = paramIter.next();
				String optional = param.getAttributeValue("optional");
				if (optional != null && optional.equalsIgnoreCase("true")) {
					optionalParams.add(param.getAttributeValue("name"));
				} else {
					requiredParams.add(param.getAttributeValue("name"));
				}
			}
			Element namespace = action.getChild("namespace");
			Element resultName = action.getChild("result-name");
			// The serialize and subname attributes are read only when a result-name element
			// exists, and a missing namespace becomes the empty string.
			Attribute serialize = (resultName == null) ? null : resultName.getAttribute("serialize");
			Attribute subname = (resultName == null) ? null : resultName.getAttribute("subname");
			Action actionHandler = new Action(
					action,
					(resultName == null) ? null : resultName.getText(),
					(subname == null) ? null : subname.getValue(),
					(serialize == null) ? false : serialize.getBooleanValue(),
					(namespace == null) ? "" : namespace.getText(),
					requiredParams,
					optionalParams);
			registerAction(actionHandler);
			m_registeredActions.put(action.getChildText("name"), actionHandler);
		}
		if (ConfigProperty.getPropertyMap().containsKey("MEETING_EVENT_HANDLERS")) {
			StringTokenizer handlers = new StringTokenizer(
					ConfigProperty.getPropertyMap().get("MEETING_EVENT_HANDLERS"),
					","
				);
			while (handlers.hasMoreTokens()) {
				// Each comma-separated token is used untrimmed as a class name. The class is
				// instantiated through its first declared constructor with no arguments, so that
				// constructor must take none.
				MeetingEventHandler hInstance = (MeetingEventHandler) Class.forName(handlers.nextToken()).getDeclaredConstructors()[0].newInstance();
				addEventHandler(hInstance);
			}
		}
	}
	
	/**
	 * One handler per XML action entry, holding that entry's parsed settings. execute routes the
	 * request to the meeting instance, to the primary host, or to the active-requirement fallback.
	 */
	private class Action extends ActionHandler {
	
		private String 	m_name;
		private String 	m_internalName;
		private String	m_activeReq;
		private long 	m_access;
		private String	m_resultName;
		private String	m_subResultName;
		private String	m_namespace;
		private List<String>	m_requiredParams;
		private List<String>	m_optionalParams;
		private boolean	m_serializeResult;
		private boolean m_blockForResult = true;
		private boolean m_longTimeout = false;
		
		private static final String API_ACCESS_SUPER_STR = "api-access-super";
		private static final String API_ACCESS_NORMAL_STR = "api-access-normal";
		private static final String API_ACCESS_DENIED_STR = "api-access-denied";
		
		private static final String ACTIVE_REQ_NO_OP = "no-op-if-not-active";
		private static final String ACTIVE_REQ_LAUNCH = "launch-if-not-active";
		private static final String ACTIVE_REQ_ERROR = "error-if-not-active";
	
		protected Action(Element action, String resultName, String subResultName, boolean serializeResult, String namespace, List<String> requiredParams, List<String> optionalParams) throws Exception {
			m_name = action.getChildText("name");
			String internalName = action.getChildText("internal-name");
			// An empty or missing internal-name falls back to the public name. The internal name
			// is what the meeting server receives as method-name.
			m_internalName = (internalName == null || internalName.length() == 0) ? m_name : internalName;
			m_namespace = namespace;
			String access = action.getChildText("access");
			// Access strings are matched case-insensitively. Any other value, including a missing
			// one, throws a format error that propagates out of startup.
			if (API_ACCESS_NORMAL_STR.equalsIgnoreCase(access)) {
				m_access = 1L;
			} else if (API_ACCESS_SUPER_STR.equalsIgnoreCase(access)) {
				m_access = 2L;
			} else if (API_ACCESS_DENIED_STR.equalsIgnoreCase(access)) {
				m_access = 5L;
			} else {
				throw new StatusException.Invalid.Format("access", 0);
			}
			String activeReq = action.getChildText("active-requirement");
			m_activeReq = activeReq.toLowerCase();
			// The stored copy is lowercased, and only the three known requirements are accepted.
			if (!ACTIVE_REQ_NO_OP.equalsIgnoreCase(activeReq) && !ACTIVE_REQ_LAUNCH.equalsIgnoreCase(activeReq) && !ACTIVE_REQ_ERROR.equalsIgnoreCase(activeReq)) {
				throw new StatusException.Invalid.Format("active-requirement", 0);
			}
			
			m_resultName = (resultName == null || resultName.length() == 0) ? null : resultName;
			// When the result is keyed, its rows default to the element name "row".
			m_subResultName = (subResultName == null || subResultName.length() == 0) ? "row" : subResultName;
			m_serializeResult = serializeResult;
			
			String block = action.getChildText("block-for-result");
			// Blocking is the default and only an explicit "false" turns it off, while a long
			// timeout needs an explicit "true".
			m_blockForResult = !"false".equalsIgnoreCase(block);
			
			
			String longTimeout = action.getChildText("long-timeout");
			m_longTimeout = "true".equalsIgnoreCase(longTimeout);
			
			m_requiredParams = requiredParams;
			m_optionalParams = optionalParams;
		}
		
		public String getName() {
			return m_name;
		}
		
		public int getUpdate() {
			return 2;
		}
		
		public long getAccess() {
			return m_access;
		}
		
		public String getModuleId() {
			return "MEETING";
		}
		
		/**
		 * Converts each value with String.valueOf, so a null value becomes "null" and a nested map
		 * becomes its toString text.
		 */
		private Row processResultMap(Map result) {
			Row row = Row.emptyRow();
			Iterator<String> iter = result.keySet().iterator();
			while(iter.hasNext()) {
				String key = iter.next();
				row.set(key, String.valueOf(result.get(key)));
			}
			return row;
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// The caller needs modify permission on the room's SCO before anything is forwarded.
			ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));			
			boolean launchRoom = req.contains("launch-room") && req.getBoolean("launch-room");
			// Each required parameter is read once through getStringFixCase before the request
			// goes out, and the returned values are discarded.
			Iterator<String> iter = m_requiredParams.iterator();
			while(iter.hasNext()) {
				req.getStringFixCase(iter.next());
			}
			req.set("namespace", m_namespace);
			req.set("method-name", m_internalName);
			// An explicit account id in the request takes precedence over looking the account up
			// from the SCO.
			Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : 
				MeetingDAL.getAccount(ctx, req.getId(Sco.ID));
			String instanceName = RTMPManager.getMeetingInstance(
					accountId,
					req.getId(Sco.ID));
			// The flvplayer namespace targets a separate instance instead of the room's meeting
			// instance.
			if (m_namespace.equals("meeting-flvplayerapp")) {
				instanceName = RTMPManager.getFlvPlayerInstance(
					ctx,
					accountId,
					req.getId(Sco.ID));
			}
			
			// A launch request sends the message even when the instance is not yet active on this
			// host.
			if (launchRoom || RTMPHandler.isActiveOnHost(instanceName)) {
				// For conference and user-manager actions other than user-create, any
				// caller-supplied principal-id is replaced by the logged-in user, or left absent
				// for an anonymous caller. For example, meeting-usermanager-user-create keeps the
				// caller's own value.
				if (m_name.startsWith("meeting-conference") || m_name.startsWith("meeting-usermanager")) {
					if (!m_name.equals("meeting-usermanager-user-create")) {
						if (req.contains("principal-id")) {
							req.remove("principal-id");
						}
						if (ctx.isLoggedIn()){
							Id principalId = ctx.getUser();
							req.set("principal-id", principalId);
						}
					}
				}
				
				//Close any database connections before waiting on the meeting server
				ctx.close();
				
				Map response = (Map)RTMPHandler.sendMessage(instanceName, "meetingAction", req.getMap(), m_blockForResult, launchRoom, m_longTimeout);
				// A null reply ends the action with an empty response.
				if (response == null) {
					return;
				}
				
				// A reply carrying both code and subcode is treated as a status envelope. A non-OK
				// code becomes an exception built from the reply's string-valued entries, and on
				// OK the payload sits under "response".
				if (response.containsKey("code") && response.containsKey("subcode")) {
					String code = (String)response.get("code");
					if (!ActionResponse.OK.getCode().equals(code)) {
						Row errorRow = Row.emptyRow();
						Iterator<String> errorIter = response.keySet().iterator();
						while(errorIter.hasNext()) {
							String key = errorIter.next();
							Object o = response.get(key);
							if (o instanceof String) {
								errorRow.set(key, (String)o);
							}
						}
						throw StatusException.getStatusException(errorRow);
					}
					if (m_resultName != null) {
						if (response.containsKey("response")) {
							response = (Map)response.get("response");
						} else {
							throw new Exception("Meeting response missing expected response object.");
						}
					} else {
						return;
					}
				} else {
					// A reply without codes is used directly as the payload after this log line.
					MeetingManager.logger.info("Meeting Manager Error: action " + m_name + " does not support response codes");
				}
				if (m_resultName == null) {
					return;
				}
				// A serialized result goes back as one row whose single column, named after the
				// result, holds the base64 text of the Java-serialized map.
				if (m_serializeResult) {
					Row serialRow = Row.emptyRow();
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					ObjectOutputStream o = new ObjectOutputStream(b);
					o.writeObject(response);
					o.flush();
					o.close();
					serialRow.set(m_resultName, TextUtil.base64encode(b.toByteArray()));
					resp.add(m_resultName, serialRow);
				} else {
					// A key "0" marks the reply as a list. Every value, whatever its key, is cast
					// to a map and becomes one row under the sub-result name; for example, {"0":
					// {...}, "1": {...}} yields two rows.
					if (response.containsKey("0")) {
						List<Row> rows = new ArrayList<Row>();
						Iterator keyIter = response.keySet().iterator();
						while (keyIter.hasNext()){
							rows.add(processResultMap((Map)response.get(keyIter.next())));
						}
						resp.add(m_resultName, m_subResultName, Rows.getRows(rows));
					} else {
						// Otherwise the whole map becomes a single row.
						resp.add(m_resultName, processResultMap(response));
					}
				}
			} else {
				// The instance is not active here, so the room's host assignment decides what
				// happens next.
				Row hosts = CommServerDAL.getHostIds(ctx, req.getId(Sco.ID));
				if(hosts.isNull("primary-host-id") == false) {
					
					// This host is recorded as primary yet has no live instance, which is reported
					// as an internal error.
					if (ConfigProperty.hostId.getDatabaseId() == hosts.getId("primary-host-id").getDatabaseId()) {
						// deleting a meeting that isn't running needs nothing
						if (!m_internalName.equals("deleteMeeting")) {
							throw new StatusException.InternalError(
									new Exception("Meeting session open on host for "
											+ req.getId(Sco.ID) + ", but no RTMP connection Found"));
						}
					} else {
						// Another host is primary, so the same action name and request are
						// replayed there. A non-OK status is copied back, along with any Row or
						// Rows results; results of other response types are not copied.
						ActionResponse callResp = ClusterHandler.callAction(
								ctx, 
								Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.NAME), 
								Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.TICKET), 
								m_name, 
								req
							);
						if (ActionResponse.OK != callResp.getStatus()) {
							resp.setStatus(callResp.getStatus());
						}
						Set responses = callResp.getResultMap().keySet();
						Iterator<String> responseIter = responses.iterator();
						while(responseIter.hasNext()) {
							String key = responseIter.next();
	
							ActionResponse.Response ar = callResp.getResponse(key);
							if (ar instanceof Row) {
								resp.add(key, (Row)ar);
							} else if (ar instanceof Rows) {
								Rows arRows = (Rows)ar;
								resp.add(key, arRows.getRowName(), arRows);
							}
						}
					}
				} else {
					
					// With no primary host the meeting is not running anywhere, so the action's
					// active requirement decides the outcome.
					if (ACTIVE_REQ_ERROR.equalsIgnoreCase(m_activeReq)) {
						throw new StatusException.NoAccess.NotAvailable();
					} else if (ACTIVE_REQ_LAUNCH.equalsIgnoreCase(m_activeReq)) {
						// Re-dispatching with launch-room set to true makes the second pass take
						// the send branch and start the room.
						req.set("launch-room", true);
						ctx.dispatch(getName(), req, resp);
					} else if (ACTIVE_REQ_NO_OP.equalsIgnoreCase(m_activeReq)) {
						
					}
				}
			}
		}
	}
	
	public static void addEventHandler(MeetingEventHandler handler) {
		m_eventHandlers.add(handler);
	}
	
	private static class EventUpdate extends ActionHandler {
		
		public String getName() {
			return "meeting-event-update";
		}
		
		public int getUpdate() {
			return 1;
		}
		
		public long getAccess() {
			return 5L;
		}
		
		public String getModuleId() {
			return "MEETING";
		}
		
		/**
		 * Training-license bookkeeping runs before debug logging and before any registered handler
		 * sees the rows. An exception thrown there stops the handlers from running.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			handleTrainingLicenses(ctx, req);
			
			if (m_eventDebug) {
				Iterator<Row> iter = req.getRows().iterator();
				while (iter.hasNext()) {
					logger.info("MEETING EVENT " + TextUtil.mapToString(iter.next().getResultMap()));
				}
			}
			
			Iterator<MeetingEventHandler> iter = m_eventHandlers.iterator();
			while(iter.hasNext()) {
				MeetingEventHandler handler = iter.next();
				// Every handler receives the full row set of the request.
				handler.onEvent(req.getRows());
			}
		}

		/**
		 * Acts only on the first row that has a SCO id, an event name and a ticket and whose SCO
		 * is a virtual classroom. The loop breaks after that row, even when its event is neither
		 * an entry nor an exit.
		 */
		private void handleTrainingLicenses(Context ctx, ActionRequest req) 
			throws Exception, StatusException.Invalid, StatusException {
			Rows rows = req.getRows();
			Iterator<Row> it = rows.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				if (row.contains("meeting-sco-id")
						&& row.contains("eventname")
						&& row.contains("ticket")){
					Id scoId = row.getId("meeting-sco-id");
					Sco sco = new Sco(scoId);
					Row scoRow = ctx.fetch(sco);
					String icon = scoRow.getString(Sco.ICON);
					if (Sco.ICON_VIRTUAL_CLASSROOM.equalsIgnoreCase(icon)) {
						String eventName = row.getString("eventname");
						if ("user-exited".equalsIgnoreCase(eventName)) {
							removeTrainingUser(ctx, scoId, row);
						}
						
						if ("user-entered".equalsIgnoreCase(eventName)) {
							reserveTrainingUser(ctx, scoId, scoRow, row);
						}
						
						break;
					}
				}
			}
		}

		/**
		 * Finds the user's transcript by ticket and room, checks the named virtual-classroom
		 * quota, and reserves a training license against the SCO's account.
		 */
		private void reserveTrainingUser(Context ctx, Id scoId, Row scoRow, Row row) 
			throws Exception, StatusException.Invalid {
			Row transcriptRow = CoreDAL.getTranscriptByTicketAndScoId(
					ctx, 
					row.getString("ticket"), 
					String.valueOf(scoId.getDatabaseId()));
			Row namedVCQuota = QuotaManager.checkAndGetNamedVCLicense(
					ctx,
					scoRow.getId(Sco.ID),
					scoRow.getId(Sco.ACCOUNT_ID)
					);
			long trainingLicenseActivityId = QuotaManager.reserveTrainingLicense(
					ctx, 
					scoRow.getId(Sco.ACCOUNT_ID), 
					transcriptRow, 
					namedVCQuota);
			
			// A returned id of -1 means nothing was reserved. Any other id is fetched as an
			// activity and confirmed in the same call.
			if (trainingLicenseActivityId != -1) {
				//confirm the usage immediately
				TrainingLicenseActivity trainingLicenseActivity = new TrainingLicenseActivity();
				trainingLicenseActivity.set(TrainingLicenseActivity.ID, trainingLicenseActivityId);
				Row trainingLicenseActivityRow = ctx.fetch(trainingLicenseActivity);
				
				QuotaManager.confirmTrainingLicense(ctx, new TrainingLicenseActivity(trainingLicenseActivityRow));
			}
		}

		private void removeTrainingUser(Context ctx, Id scoId, Row row) 
			throws Exception, StatusException.Invalid {
			Row transcriptRow = CoreDAL.getTranscriptByTicketAndScoId(
					ctx, 
					row.getString("ticket"), 
					String.valueOf(scoId.getDatabaseId()));
			QuotaManager.removeTrainingUser(ctx, transcriptRow);
		}
	}
	
	private static class PromotedHostCheck extends ActionHandler {
		
		public String getName() {
			return "promoted-host-check";
		}
		
		public int getUpdate() {
			return 1;
		}
		
		public long getAccess() {
			return 5L;
		}
		
		public String getModuleId() {
			return "MEETING";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// The check is skipped entirely when promoted-host limiting is off or the request
			// arrives on the console port.
			if(ConfigProperty.limitAccessForPromotedHosts == false || ctx.isConsolePort() == true) {
				return;
			}
			
			long principalId;
			long scoId;
			
			try {
				// The logged-in user takes precedence over a Principal.ID in the request. If no
				// user id or SCO id can be read, the check logs and passes.
				principalId = (ctx.isLoggedIn() == true) ? ctx.getUser().getDatabaseId() : req.getId(Principal.ID).getDatabaseId();
				scoId = req.getId(Sco.ID).getDatabaseId();
			} catch(Exception e) {
				logger.info("promoted-host-check: User is not found or SCO is not found!!!");
				return;
			}
			
			Row hosts = CommServerDAL.getHostIds(ctx, req.getId(Sco.ID));
			
			// Without a primary host the room is not running, and the check passes.
			if(hosts.isNull("primary-host-id") == false) {
				
				// When this host is primary, the local promoted-host table decides, and a listed
				// user-and-room pair is denied.
				if (ConfigProperty.hostId.getDatabaseId() == hosts.getLong("primary-host-id")) {
					
					if(PromotedHostsManager.isPromotedHost(principalId, scoId) == true) {
						throw new StatusException.NoAccess.Denied();
					}
					
				} else {
					
					String hostName = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.NAME);
					String ticket = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.TICKET);
					
					// The request's principal is overwritten with the id resolved above, so the
					// primary host checks the same user. A non-OK status from that host is copied
					// back.
					if (req.contains(Principal.ID)) {
						req.remove(Principal.ID);
					}
					
					req.set(Principal.ID, principalId);
					
					ActionResponse callResp = ClusterHandler.callAction(ctx, hostName, ticket, "promoted-host-check", req);
					if (ActionResponse.OK != callResp.getStatus()) {
						resp.setStatus(callResp.getStatus());
					}
				}
			}
		}
	}
	
	/**
	 * Both queries delegate directly to MeetingDAL with the ACL id and the user.
	 */
	public static boolean isMeetingHost(Context ctx, Id aclId, Id user) throws Exception {
		return MeetingDAL.isMeetingHost(ctx, aclId, user);
	}
	
	public static boolean isMeetingPresenter(Context ctx, Id aclId, Id user) throws Exception {
		return MeetingDAL.isMeetingPresenter(ctx, aclId, user);
	}
}
