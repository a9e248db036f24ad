/*
 * Keeps a pool of telephony service hosts and hands callers a working one. Hosts register through
 * the telephony-host-register action, which writes them to the database and, when the distributed
 * cache is in use, also to a shared host list in the "host-list" cache. A background health-check
 * thread polls each host's get-health API once per interval and records its status, memory usage
 * and conference count back into that cache or the database. The thread only polls when this node
 * is the scheduler controller. Callers then take active hosts from the same source and call them
 * over HTTP until one answers; get-telephony-service also asks the chosen host for a media
 * connection and counts that pending request against it.
 */
package com.lanvadex.breeze.telephony;

import com.adobe.connect.dal.ServiceHostDAL;
import com.adobe.connectpro.components.cache.DistributedCacheManager;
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
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.builder.SchedulerListener;
import com.lanvadex.breeze.cache.key.HostInfoKey;
import com.lanvadex.breeze.cache.key.HostInfoListKey;
import com.lanvadex.breeze.cache.vo.HostInfo;
import com.lanvadex.breeze.cache.vo.HostInfoFMGLoadComparator;
import com.lanvadex.breeze.cache.vo.HostInfoList;
import com.lanvadex.breeze.log.ThreadLogger;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ServiceHost;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.DataManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

/**
 * Dispatches the four nested action handlers and listens to the scheduler so the health check
 * follows controller changes; most entry points are static and share state only through the cache
 * or the database.
 */
public class TelephonyServiceManager extends ActionDispatcher implements SchedulerListener {
	private static final Logger logger = LogManager
			.getLogger(TelephonyServiceManager.class);

	/**
	 * Shared by every registration call and handed to ServiceHostDAL.registerTelephonyServiceInDB,
	 * which decides how to use it.
	 */
	public static final Object nodeRegistrationLock = new Object();
	/**
	 * At most one health-check thread is kept here; startup and stateChanged create it under
	 * healthCheckThreadCreationLock, and shutdown clears it.
	 */
	private TelephonyHealthCheck healthCheckThread = null;
	/**
	 * True only while this node is the scheduler controller; the thread reads it each cycle and,
	 * when false, sleeps an hour instead of polling.
	 */
	private boolean doHealthCheck = false;
	public static final Object healthCheckThreadCreationLock = new Object();
	/**
	 * Milliseconds between health-check cycles, 5000 by default, overridable by
	 * TELEPHONY_HEALTH_CHECK_INTERVAL.
	 */
	private static long healthCheckInterval = 5 * 1000;
	/**
	 * The default equals the seconds in 365 days (31,536,000); it is overridable by
	 * EXPIRED_TS_HEALTH_CHECK_DURATION and passed unchanged to the DAL queries that list
	 * health-check hosts.
	 */
	private static long expiredTSHealthCheckDuration = 365L * 24 * 60 * 60;
	/**
	 * Start of the most recent health-check cycle; the thread subtracts it from the current time
	 * to size its sleep.
	 */
	private long lastCheckTime = System.currentTimeMillis();

	static {
		// Each nested handler is constructed once when the class loads; the instances are not kept
		// here.
		new GetTelephonyService();
		new GetTelephonyTestInstance();
		new TelephonyHostRegister();
		new TelephonyHostList();

		// A missing key gets the default written back into the shared property map, so later
		// readers see the effective value; a non-numeric value makes Integer.parseInt throw during
		// class initialization.
		Map<String, String> properties = ConfigProperty.getPropertyMap();
		if (properties.containsKey("TELEPHONY_HEALTH_CHECK_INTERVAL"))
			healthCheckInterval = Integer.parseInt(properties
					.get("TELEPHONY_HEALTH_CHECK_INTERVAL"));
		else
			properties.put("TELEPHONY_HEALTH_CHECK_INTERVAL",
					Long.toString(healthCheckInterval));

		if (properties.containsKey("EXPIRED_TS_HEALTH_CHECK_DURATION"))
			expiredTSHealthCheckDuration = Integer.parseInt(properties
					.get("EXPIRED_TS_HEALTH_CHECK_DURATION"));
		else
			properties.put("EXPIRED_TS_HEALTH_CHECK_DURATION",
					Long.toString(expiredTSHealthCheckDuration));

	}

	/**
	 * Polling loop that runs until shutdown sets shuttingDown and interrupts it; any other
	 * interrupt only cuts the current sleep short.
	 */
	class TelephonyHealthCheck extends Thread {
		protected boolean shuttingDown = false;

		public TelephonyHealthCheck() {
			super("telephony-health-check");
		}

		public void run() {
			ThreadLogger.setThreadLogger(LogManager
					.getLogger("TELEPHONY_HEALTH_CHECK"));
			for (;;) {
				try {
					// Sleeps only the remainder of the interval, measured from the start of the
					// previous cycle: with a 5000 ms interval and a 2000 ms cycle the thread
					// sleeps 3000 ms, and a cycle longer than the interval gives no sleep at all.
					long waitTime = healthCheckInterval
							- (System.currentTimeMillis() - lastCheckTime);

					if (waitTime > 0) {
						Thread.sleep(waitTime);
					}

					// Recorded before the check, so the time the check itself takes counts toward
					// the next interval.
					lastCheckTime = System.currentTimeMillis();
					if (doHealthCheck) {
						Context healthCheckContext = null;
						try {
							if (ConfigProperty.enableTelephonyHealthCheckLogs) {
								String logMessage = "TelephonyServiceManager Performing Health Check ";
								ThreadLogger.log(Level.INFO, logger, logMessage);
							}
							// A fresh context for each cycle, closed in the finally block whether
							// or not the check failed.
							healthCheckContext = new Context(
									"telephony-health-check");

							Rows hosts = null;
							// In cache mode the hosts come from the shared host list, which is
							// rebuilt from the database if absent; otherwise the database supplies
							// them directly.
							if (DistributedCacheManager.isUsingTerracotta()) {
								hosts = getHealthCheckHostsFromCache(healthCheckContext);
							} else {
								hosts = ServiceHostDAL
										.getTelephonyServiceHealthCheckHostsFromDB(
												healthCheckContext,
												expiredTSHealthCheckDuration);
							}

							if (hosts.rowCount() > 0) {
								if (ConfigProperty.enableTelephonyHealthCheckLogs) {
									String logMessage = "TelephonyServiceManager Performing Health Check. Host count: "
											+ hosts.rowCount();
									ThreadLogger.log(Level.INFO, logger,
											logMessage);
								}
								Iterator<Row> hostIterator = hosts.iterator();
								while (hostIterator.hasNext()) {
									Row host = hostIterator.next();
									// Hosts are probed one after another; an exception escaping
									// one host's update ends this cycle's loop and is handled
									// below, so the remaining hosts wait for the next cycle.
									updateHost(healthCheckContext, host);
								}
							}
						} catch (Exception e) {
							if (ConfigProperty.enableTelephonyHealthCheckLogs) {
								handleException(getClass().getName()
										+ ".telephony-health-check", e);
							}
						} finally {
							try {
								healthCheckContext.close();
							} catch (Exception e1) {
								if (ConfigProperty.enableTelephonyHealthCheckLogs) {
									String logMessage = "TelephonyServiceManager Exception on closing health check context: ";
									ThreadLogger.log(Level.INFO, logger,
											logMessage, e1);
								}
							}
						}
					} else {
						// Non-controller nodes idle here; stateChanged interrupts this sleep when
						// the node becomes controller, so checks resume at once.
						Thread.sleep(3600 * 1000);
					}
				} catch (InterruptedException e) {
					// Without shuttingDown the interrupt is swallowed and the loop runs again,
					// which is how stateChanged wakes the thread.
					if (shuttingDown) {
						String logMessage = "Telephony Service Health Check thread interrupted, stopping...";
						ThreadLogger.log(Level.INFO, logger, logMessage);
						break;
					}
				} catch (Exception e2) {
					// Any other failure is logged if logging is enabled and the loop continues, so
					// the thread survives bad cycles.
					if (ConfigProperty.enableTelephonyHealthCheckLogs) {
						String logMessage = "TelephonyServiceManager Unexpected Exception in health check thread: ";
						ThreadLogger.log(Level.INFO, logger, logMessage, e2);
					}
				}
			}
		}

		/**
		 * Probes one host's get-health API and stores the resulting status plus memory usage and
		 * conference count; every probe failure maps to STATUS_FAILED instead of propagating.
		 */
		private void updateHost(Context ctx, Row host) throws Exception {
			URL apiURL = null;
			String externalHostName = null;
			String fullHostName = null;

			externalHostName = host.contains(ServiceHost.EXTERNAL_NAME) ? host
					.getString(ServiceHost.EXTERNAL_NAME) : null;

			// Uses the internal name when configured to, or when the external name is absent or
			// empty.
			if (ConfigProperty.useInternalNamesForTelephony
					|| (externalHostName == null || externalHostName.length() <= 0)) {
				fullHostName = host.getString(ServiceHost.NAME);
			} else
				fullHostName = externalHostName;

			// The shared secret is URL-encoded into the query; the logged copy below masks it as
			// xxxx.
			String urlString = new String("http://" + fullHostName + ":"
					+ ConfigProperty.telephonyServicePort
					+ "/api/xml?action=get-health&shared-secret="
					+ URLEncoder.encode(
							ConfigProperty.telephonyServiceSharedSecret,
							"UTF-8"));
			apiURL = new URL(urlString);
			if (ConfigProperty.enableTelephonyHealthCheckLogs) {
				String urlStringForLog = new String("http://" + fullHostName
						+ ":" + ConfigProperty.telephonyServicePort
						+ "/api/xml?action=get-health&shared-secret=xxxx");
				String logMessage = "TelephonyServiceManager Firing health check request with URL: "
						+ urlStringForLog;
				ThreadLogger.log(Level.INFO, logger, logMessage);
			}

			String state = null;
			// These defaults are kept when the probe fails or the status is not ok, so a failed
			// host is stored with zero usage and zero call legs.
			String memoryUsage = "0";
			String totalCallLegs = "0";
			// Read before the probe and passed through unchanged, so the health check never clears
			// this flag itself.
			boolean isConfigUpdateRequired = host
					.getBoolean(ServiceHost.CONFIG_UPDATE_REQUIRED);

			InputStream apiResultStream = null;
			HttpURLConnection apiURLConnection = null;
			try {
				apiURLConnection = (HttpURLConnection) apiURL.openConnection();
				// Five-second connect and read timeouts keep one slow host from stalling the whole
				// cycle for long.
				apiURLConnection.setReadTimeout(5000);
				apiURLConnection.setConnectTimeout(5000);
				apiURLConnection.setDoOutput(false);
				apiURLConnection.connect();
				apiResultStream = apiURLConnection.getInputStream();

				Document doc = SAXParserFactory.getSAXBuilder(false).build(
						apiResultStream);
				Element responseElement = doc.getRootElement();
				Element statusElement = responseElement.getChild("status");
				// Status code ok means the host answered; its server-health/status then maps
				// normal to active, maintenance to maintenance, and any other text to busy.
				if (statusElement.getAttributeValue("code").equalsIgnoreCase(
						"ok")) {
					Element dataElement = responseElement
							.getChild("server-health");
					Element stateElement = dataElement.getChild("status");
					Element memoryUsageElement = dataElement
							.getChild("memory-usage");
					Element conferenceCountElement = dataElement
							.getChild("conference-count");
					memoryUsage = memoryUsageElement.getText();
					totalCallLegs = conferenceCountElement.getText();

					if (stateElement.getText().equalsIgnoreCase("normal"))
						state = ServiceHost.STATUS_ACTIVE;
					else if (stateElement.getText().equalsIgnoreCase(
							"maintenance")) {
						state = ServiceHost.STATUS_MAINTENANCE;
					} else {
						if (ConfigProperty.enableTelephonyHealthCheckLogs) {
							String logMessage = "Got Telephony server status Busy, Response XML: "
									+ new XMLOutputter().outputString(doc
											.getRootElement());
							ThreadLogger.log(Level.INFO, logger, logMessage);
						}
						state = ServiceHost.STATUS_BUSY;
					}
				} else {
					if (ConfigProperty.enableTelephonyHealthCheckLogs) {
						String logMessage = "TelephonyServiceManager Call for Health check failed, Telephony server response: "
								+ new XMLOutputter().outputString(doc
										.getRootElement());
						ThreadLogger.log(Level.INFO, logger, logMessage);
					}
					// A non-ok status code marks the host failed.
					state = ServiceHost.STATUS_FAILED;
				}
			} catch (Exception e) {
				if (ConfigProperty.enableTelephonyHealthCheckLogs) {
					handleException(getClass().getName() + ".updateHost", e);
				}
				// Timeouts, refused connections and parse errors all end up here and mark the host
				// failed.
				state = ServiceHost.STATUS_FAILED;
			} finally {
				// The stream and connection are released even when the probe failed; an
				// IOException from close propagates out of updateHost.
				if (apiResultStream != null)
					apiResultStream.close();
				if (apiURLConnection != null)
					apiURLConnection.disconnect();
			}

			if (ConfigProperty.enableTelephonyHealthCheckLogs) {
				String logMessage = "TelephonyServiceManager Updating Host state on health check. Host: "
						+ fullHostName + ", State: " + state;
				ThreadLogger.log(Level.INFO, logger, logMessage);
			}

			// Cache mode writes only to the shared host list; otherwise the DAL updates the
			// database row and also receives the configured telephony timeout.
			if (DistributedCacheManager.isUsingTerracotta()) {
				updateInCache(host, state, memoryUsage, totalCallLegs,
						isConfigUpdateRequired);
			} else {
				ServiceHostDAL.updateInDB(ctx, host, state, memoryUsage,
						totalCallLegs,
						ConfigProperty.telephonyServiceTimeout,
						isConfigUpdateRequired);
			}
		}

		/**
		 * Updates the cached entry in place; does nothing when the list is absent or holds no
		 * entry for this host's id.
		 */
		private void updateInCache(Row host, String state, String memoryUsage,
				String totalCallLegs, boolean isConfigUpdateRequired)
				throws Exception {
			Object telephonyHostListObject = DistributedCacheManager.getCache(
					"host-list").get(
					HostInfoListKey.TELEPHONY_HOST_LIST_KEY);
			HostInfoList telephonyHostList = null;
			if (telephonyHostListObject != null
					&& (telephonyHostListObject instanceof HostInfoList)) {
				telephonyHostList = (HostInfoList) telephonyHostListObject;
				HostInfo hostInfo = telephonyHostList
						.getHostInfo(new HostInfoKey(host
								.getString(ServiceHost.ID)));
				if (hostInfo != null) {
					hostInfo.setConnections(totalCallLegs);
					// The fresh conference count supersedes connections requested since the last
					// check, so the pending counter restarts at zero.
					hostInfo.setRequestedConnections("0");
					hostInfo.setLoadFactor(memoryUsage);
					hostInfo.setStatus(state);
					hostInfo.setConfigUpdateRequired(isConfigUpdateRequired);
					// Every non-failed state gets a new expiry: with a telephonyServiceTimeout of
					// 60 it becomes the current time plus 60,000 ms, while a failed host keeps its
					// old expiry.
					if (!state.equals(ServiceHost.STATUS_FAILED)) {
						hostInfo.setDateExpired(System.currentTimeMillis()
								+ Long.parseLong(ConfigProperty.telephonyServiceTimeout) * 1000);
					}
				}
			}
		}

	}

	/**
	 * Sends callName to the active hosts in the order the host source returns them and gives back
	 * the first parsed response root, whatever its status code; throws NoServer when there are no
	 * active hosts or none returns a parsable response.
	 */
	public static Element callTelephonyService(Context ctx, String callName,
			Map<String, Object> requestParameters) throws Exception {
		Iterator<Row> hostIterator = null;
		Rows hosts = null;

		if (DistributedCacheManager.isUsingTerracotta()) {
			hosts = getActiveHostsFromCache(ctx, null, null);
		} else {
			hosts = ServiceHostDAL.getActiveTelephonyServiceHostsFromDB(ctx,
					null, null);
		}

		hostIterator = hosts.iterator();

		while (hostIterator.hasNext()) {
			Row host = hostIterator.next();
			Element responseElement = null;
			// The row passed on carries only the id, name and external name, with the external
			// name falling back to the internal name when it is missing or null.
			Row hostInfo = Row.emptyRow();
			String hostName = host.getString(ServiceHost.NAME);
			String externalHostName = host.contains(ServiceHost.EXTERNAL_NAME) ? host
					.getString(ServiceHost.EXTERNAL_NAME) : hostName;
			if (externalHostName == null)
				externalHostName = hostName;
			hostInfo.set(ServiceHost.ID, host.getId(ServiceHost.ID));
			hostInfo.set(ServiceHost.NAME, hostName);
			hostInfo.set(ServiceHost.EXTERNAL_NAME, externalHostName);
			responseElement = callServiceHost(hostInfo, callName,
					requestParameters);
			if (responseElement != null) {
				return (responseElement);
			}
		}

		throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
	}

	/**
	 * Works like the overload above but only tries hosts whose external name equals serviceHost
	 * (null matches every host), and returns the external name of the host that answered instead
	 * of its response.
	 */
	public static String callTelephonyService(String serviceHost, Context ctx,
			String callName, Map<String, Object> requestParameters)
			throws Exception {

		Iterator<Row> hostIterator = null;
		Rows hosts = null;

		if (DistributedCacheManager.isUsingTerracotta()) {
			hosts = getActiveHostsFromCache(ctx, null, null);
		} else {
			hosts = ServiceHostDAL.getActiveTelephonyServiceHostsFromDB(ctx,
					null, null);
		}

		hostIterator = hosts.iterator();

		while (hostIterator.hasNext()) {
			Row host = hostIterator.next();
			Element responseElement = null;
			Row hostInfo = Row.emptyRow();
			String hostName = host.getString(ServiceHost.NAME);
			String externalHostName = host.contains(ServiceHost.EXTERNAL_NAME) ? host
					.getString(ServiceHost.EXTERNAL_NAME) : hostName;
			if (externalHostName == null)
				externalHostName = hostName;
			if (serviceHost == null || serviceHost.equals(externalHostName)) {
				hostInfo.set(ServiceHost.ID, host.getId(ServiceHost.ID));
				hostInfo.set(ServiceHost.NAME, hostName);
				hostInfo.set(ServiceHost.EXTERNAL_NAME, externalHostName);
				responseElement = callServiceHost(hostInfo, callName,
						requestParameters);
				if (responseElement != null) {
					return (externalHostName);
				}
			}
		}

		throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
	}

	/**
	 * Builds the API URL for callName plus the encoded parameters, performs a GET with 60-second
	 * timeouts and returns the parsed root element; any failure is logged through handleException
	 * and yields null, which the callers above treat as a signal to try the next host.
	 */
	public static Element callServiceHost(Row host, String callName,
			Map<String, Object> requestParameters) throws Exception {
		URL apiURL = null;
		String fullHostName = null;

		// Uses the internal name when configured to, or when the row has no external-name field.
		if (ConfigProperty.useInternalNamesForTelephony
				|| !host.contains(ServiceHost.EXTERNAL_NAME))
			fullHostName = host.getString(ServiceHost.NAME);
		else
			fullHostName = host.getString(ServiceHost.EXTERNAL_NAME);

		String callString = new String("http://" + fullHostName + ":"
				+ ConfigProperty.telephonyServicePort
				+ "/api/xml?action=" + callName + "&shared-secret=");
		String paramString = buildParamString(requestParameters);
		String urlString = callString
				+ URLEncoder.encode(
						ConfigProperty.telephonyServiceSharedSecret, "UTF-8")
				+ paramString;
		apiURL = new URL(urlString);
		// The same URL with the secret replaced by xxxx; the parameters are logged as sent.
		String urlStringForLog = callString + "xxxx" + paramString;
		String logMessage = "TelephonyServiceManager Calling telephony service node with URL: "
				+ urlStringForLog;
		ThreadLogger.log(Level.INFO, logger, logMessage);

		InputStream apiResultStream = null;
		HttpURLConnection apiURLConnection = null;
		try {
			apiURLConnection = (HttpURLConnection) apiURL.openConnection();
			apiURLConnection.setReadTimeout(60 * 1000);
			apiURLConnection.setConnectTimeout(60 * 1000);
			apiURLConnection.setDoOutput(false);
			apiURLConnection.connect();
			apiResultStream = apiURLConnection.getInputStream();

			Document doc = SAXParserFactory.getSAXBuilder(false).build(
					apiResultStream);
			return (doc.getRootElement());
		} catch (Exception e) {
			handleException("com.lanvadex.breeze.telephony.TelephonyServiceManager.callServiceHost",
					e);
		} finally {
			if (apiResultStream != null)
				apiResultStream.close();
			if (apiURLConnection != null)
				apiURLConnection.disconnect();
		}
		return null;
	}

	/**
	 * Logs a failure at WARN with a message chosen by exception type; the checks run top to
	 * bottom, so an exception matching several types is described by the first matching branch.
	 * Only the final branch logs the stack trace.
	 */
	private static void handleException(String caller, Exception e) {
		if (e instanceof InterruptedIOException) { // Handles network timeouts
			String logMessage = "Caller " + caller
					+ ": Exception thrown when network timeout occurs "
					+ e.toString();
			ThreadLogger.log(Level.WARN, logger, logMessage);
		} else if (e instanceof ConnectException) { // Exception to handle
													// connection refused
			String logMessage = "Caller "
					+ caller
					+ ": Unable to connect to Telephony service "
					+ e.toString();
			ThreadLogger.log(Level.WARN, logger, logMessage);
		} else if (e instanceof IOException) { // Handle general I/O exception
			String logMessage = "Caller "
					+ caller
					+ ": Exception thrown when general network I/O error occurs  "
					+ e.toString();
			ThreadLogger.log(Level.WARN, logger, logMessage);
		} else if (e instanceof MalformedURLException) { // URL protocol string,
															// or other part of
															// URL is not
															// formatted
															// correctly
			String logMessage = "Caller " + caller + ": Invalid URL  "
					+ e.toString();
			ThreadLogger.log(Level.WARN, logger, logMessage);
		} else if (e instanceof SocketTimeoutException) {
			String logMessage = "Caller "
					+ caller
					+ ": Timeout waiting for Telephony Server response while requesting service connection.  "
					+ e.toString();
			ThreadLogger.log(Level.WARN, logger, logMessage);
		} else { // Unhandled exceptions
			String logMessage = "Caller " + caller + ": Exception thrown";
			ThreadLogger.log(Level.WARN, logger, logMessage, e);
		}
	}

	/**
	 * Turns the map into query text appended after the secret, each pair prefixed with &; a
	 * String[] value repeats its key once per element, so {a=[x y, z]} gives &a=x+y&a=z. Keys are
	 * appended as given and values are URL-encoded; an empty map yields an empty string and a null
	 * value throws NullPointerException.
	 */
	private static String buildParamString(Map<String, Object> map)
			throws UnsupportedEncodingException {
		StringBuilder paramStringBuilder = new StringBuilder();
		for (Map.Entry<String, Object> parameterEntry : map.entrySet()) {
			if (parameterEntry.getValue() instanceof String[]) {
				for (String value : ((String[]) parameterEntry.getValue())) {
					paramStringBuilder.append("&" + parameterEntry.getKey()
							+ "=" + URLEncoder.encode(value, "UTF-8"));
				}
			} else {
				paramStringBuilder.append("&"
						+ parameterEntry.getKey()
						+ "="
						+ URLEncoder.encode(parameterEntry.getValue()
								.toString(), "UTF-8"));
			}
		}
		return paramStringBuilder.toString();
	}

	/**
	 * Finds a host that accepts a connection request. Candidates come from the cache or the
	 * database, filtered by connectToHost and excludeHost, and each is asked through
	 * requestConnection until one agrees. The winner's requested-connection count is incremented
	 * and a row with its id, name, external name and resolved ip is returned; NoServer is thrown
	 * when no candidate agrees.
	 */
	public static Row getTelephonyService(Context ctx, ActionRequest req,
			String connectToHost, String excludeHost, String fmsHostName,
			String instanceName, String adaptorId) throws Exception {

		Rows hosts = null;
		if (DistributedCacheManager.isUsingTerracotta()) {
			hosts = getActiveHostsFromCache(ctx, connectToHost, excludeHost);
		} else {
			hosts = ServiceHostDAL.getActiveTelephonyServiceHostsFromDB(ctx,
					connectToHost, excludeHost);
		}

		Iterator<Row> hostIterator = hosts.iterator();
		while (hostIterator.hasNext()) {
			Row host = hostIterator.next();
			Row hostInfo = Row.emptyRow();
			String hostName = host.getString(ServiceHost.NAME);
			String externalHostName = host.contains(ServiceHost.EXTERNAL_NAME) ? host
					.getString(ServiceHost.EXTERNAL_NAME) : hostName;
			if (externalHostName == null)
				externalHostName = hostName;
			hostInfo.set(ServiceHost.ID, host.getId(ServiceHost.ID));
			hostInfo.set(ServiceHost.NAME, hostName);
			hostInfo.set(ServiceHost.EXTERNAL_NAME, externalHostName);

			// When fmsHostName and instanceName are null, requestConnection falls back to this
			// server's own host name and the request's app-instance.
			if (requestConnection(hostInfo, req, fmsHostName, instanceName,
					adaptorId)) {
				// Resolves the same kind of name the connection was requested through; an unknown
				// host throws here and ends the search instead of moving on to the next candidate.
				hostInfo.set(
						"ip",
						InetAddress.getByName(
								ConfigProperty.useInternalNamesForTelephony ? hostName
										: externalHostName).getHostAddress());

				// Counting the request right away lets the load ranking see it before the next
				// health check resets the counter.
				if (DistributedCacheManager.isUsingTerracotta()) {
					incrementRequestedConnectionsInCache(host);
				} else {
					ServiceHostDAL.incrementRequestedConnectionsInDB(ctx, host);
				}

				return hostInfo;
			}
		}
		throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
	}

	/**
	 * Does nothing when the cached list is absent or has no entry for the host's id.
	 */
	private static void incrementRequestedConnectionsInCache(Row host)
			throws Exception {
		Object telephonyHostListObject = DistributedCacheManager.getCache(
				"host-list").get(HostInfoListKey.TELEPHONY_HOST_LIST_KEY);
		if (telephonyHostListObject != null
				&& (telephonyHostListObject instanceof HostInfoList)) {
			HostInfoList telephonyHostList = (HostInfoList) telephonyHostListObject;
			HostInfo hostInfo = telephonyHostList.getHostInfo(new HostInfoKey(
					host.getString(ServiceHost.ID)));
			if (hostInfo != null)
				hostInfo.incrementRequestedConnections();
		}
	}

	/**
	 * BAMA nodes skip the health check entirely; on other nodes checking starts on only if this
	 * node is the scheduler controller, and the listener keeps doHealthCheck in step afterwards.
	 */
	public void init() throws Exception {
		super.init();
		if (!ConfigProperty.isBAMA) {
			doHealthCheck = Scheduler.isController();
			Scheduler.addSchedulerListener(this);
		}
	}

	/**
	 * Starts the health-check thread once per instance; it runs even when doHealthCheck is false,
	 * sleeping an hour at a time until stateChanged wakes it.
	 */
	public void startup(Context ctx) throws Exception {
		if (!ConfigProperty.isBAMA) {
			synchronized (healthCheckThreadCreationLock) {
				if (healthCheckThread == null) {
					String logMessage = "TelephonyServiceManager Starting Telephony Health Check Thread";
					ThreadLogger.log(Level.INFO, logger, logMessage);
					healthCheckThread = new TelephonyHealthCheck();
					healthCheckThread.start();
				}
			}
		}
	}

	protected void shutdown(Context ctx) throws Exception {
		if (healthCheckThread != null && healthCheckThread.isAlive()) {
			// The flag must be set before the interrupt, or the loop treats the interrupt as a
			// wake-up and keeps running.
			healthCheckThread.shuttingDown = true;
			healthCheckThread.interrupt();
			healthCheckThread = null;
		}
	}

	/**
	 * Reacts only to a real change. Gaining the controller role interrupts the live thread so it
	 * leaves its hourly sleep, or starts a new thread if none is alive. Losing the role only
	 * clears the flag, and the thread finishes any cycle in progress before idling.
	 */
	public void stateChanged(boolean isScheduler) {
		String logMessage = "TelephonyServiceManager Scheduler state changed.";
		ThreadLogger.log(Level.INFO, logger, logMessage);
		if (doHealthCheck != isScheduler) {
			doHealthCheck = isScheduler;
			logMessage = "TelephonyServiceManager Changing Health Check activity, doHealthCheck: "
					+ doHealthCheck;
			ThreadLogger.log(Level.INFO, logger, logMessage);
			if (doHealthCheck) {
				synchronized (healthCheckThreadCreationLock) {
					if (healthCheckThread != null && healthCheckThread.isAlive())
						healthCheckThread.interrupt();
					else {
						logMessage = "TelephonyServiceManager Starting new Telephony Health Check Thread";
						ThreadLogger.log(Level.INFO, logger, logMessage);
						healthCheckThread = new TelephonyHealthCheck();
						healthCheckThread.start();
					}
				}
			}
		}
	}

	/**
	 * Handles telephony-host-register: each request row names a host to add or, with remove-host
	 * true, to delete, in the database and also in the cache when the distributed cache is in use.
	 */
	private static class TelephonyHostRegister extends ActionHandler {
		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PLATFORM_FRAMEWORK";
		}

		public String getName() {
			return "telephony-host-register";
		}

		public int getUpdate() {
			return 0;
		}

		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {
			// The first count rows are taken as the host rows; the first pass validates all of
			// them before the second pass writes anything, so a format, duplicate, missing or
			// range error rejects the whole batch with nothing changed.
			int count = req.getCount("telephony-host-name");
			Iterator<Row> iter = req.getRows().iterator();

			List<String> hostNames = new ArrayList<String>();

			for (int i = 0; i < count; i++) {
				ActionRequest curRequest = (ActionRequest) iter.next();
				String name = curRequest.getString("telephony-host-name")
						.toLowerCase();
				String externalName = "";
				if (curRequest.contains("external-name"))
					externalName = curRequest.getString("external-name");
				// Rows being removed skip validation.
				if (curRequest.contains("remove-host")
						&& curRequest.getBoolean("remove-host"))
					continue;
				// The pattern allows only letters, digits, dots and hyphens but also matches the
				// empty string, which the missing-name check below rejects.
				if (!name.matches("[a-zA-Z0-9.-]*")) {
					throw new StatusException.Invalid.Format(ServiceHost.NAME,
							0);
				}
				if (!externalName.matches("[a-zA-Z0-9.-]*")) {
					throw new StatusException.Invalid.Format(
							ServiceHost.EXTERNAL_NAME, 0);
				}
				// Names are lower-cased before this check, so Host1 and host1 in one batch count
				// as duplicates.
				if (hostNames.contains(name)) {
					throw new StatusException.Invalid.Duplicate(
							ServiceHost.NAME, 0);
				}
				hostNames.add(name);
				if (name.length() == 0) {
					throw new StatusException.Invalid.Missing(ServiceHost.NAME,
							0);
				}
				// Names must be 1 to 60 characters long.
				if (name.length() > 60) {
					throw new StatusException.Invalid.Range(ServiceHost.NAME,
							0, 1, 60);
				}
			}

			iter = req.getRows().iterator();
			for (int i = 0; i < count; i++) {
				ActionRequest curRequest = (ActionRequest) iter.next();
				String name = curRequest.getString("telephony-host-name")
						.toLowerCase();
				// An external-name on the request wins; otherwise a host.<name> config property
				// supplies it lower-cased; otherwise it stays null and an existing cache entry
				// keeps its external name.
				String externalName = null;
				Map<String, String> config = ConfigProperty.getPropertyMap();
				if (!curRequest.contains("external-name")
						&& config.containsKey("host." + name)
						&& config.get("host." + name) != null)
					externalName = config.get("host." + name).toLowerCase();
				if (curRequest.contains("external-name"))
					externalName = curRequest.getString("external-name");

				// The shared-secret check is skipped on the console port or when the configured
				// secret is empty; because it runs in this second pass, earlier rows in the batch
				// may already be written when a later row fails it.
				if (!ctx.isConsolePort()
						&& !"".equals(ConfigProperty.telephonyServiceSharedSecret)) {
					String sharedSecret = ConfigProperty.telephonyServiceSharedSecret;
					if (sharedSecret != null
							&& !sharedSecret.equals(curRequest
									.getString("shared-secret"))) {
						throw new StatusException.Invalid.Format(
								"shared-secret", 0);
					}
				}
				if (curRequest.contains("remove-host")
						&& curRequest.getBoolean("remove-host")) {
					ServiceHostDAL.removeHostFromDB(ctx, name,
							ServiceHost.TYPE_TELEPHONY);
					if (DistributedCacheManager.isUsingTerracotta()) {
						removeHostFromCache(ctx, name);
					}
				} else {
					// The database is written first so that its returned id can key a new cache
					// entry.
					long hostId = ServiceHostDAL.registerTelephonyServiceInDB(
							ctx, curRequest, resp, name, externalName,
							nodeRegistrationLock);
					if (DistributedCacheManager.isUsingTerracotta()) {
						registerInCache(ctx, curRequest, resp, name,
								externalName, hostId);
					}
				}
			}
		}

		/**
		 * Refreshes an existing cached entry found by name, or adds a new one keyed by the
		 * database id; either way the host is flagged as needing a config update.
		 */
		private void registerInCache(Context ctx, ActionRequest req,
				ActionResponse resp, String name, String externalName,
				long hostId) throws Exception {
			Object telephonyHostListObject = DistributedCacheManager.getCache(
					"host-list").get(HostInfoListKey.TELEPHONY_HOST_LIST_KEY);
			HostInfoList telephonyHostList = null;
			if (telephonyHostListObject != null
					&& (telephonyHostListObject instanceof HostInfoList)) {
				telephonyHostList = (HostInfoList) telephonyHostListObject;
				HostInfo registerHostInfo = telephonyHostList
						.getHostInfoByName(name);
				if (registerHostInfo != null) {
					registerHostInfo.setDateExpired(System.currentTimeMillis()
							+ Long.parseLong(ConfigProperty.telephonyServiceTimeout) * 1000);
					if (externalName != null)
						registerHostInfo.setExternalName(externalName);
					registerHostInfo.setConfigUpdateRequired(true);
				} else {
					registerHostInfo = new HostInfo(String.valueOf(hostId));
					registerHostInfo.setConnections("0");
					registerHostInfo.setLoadFactor("0");
					registerHostInfo.setDateExpired(System.currentTimeMillis()
							+ Long.parseLong(ConfigProperty.telephonyServiceTimeout) * 1000);
					if (externalName != null)
						registerHostInfo.setExternalName(externalName);
					registerHostInfo.setName(name);
					// A new host starts as busy, so it is not handed out until a health check
					// reports it active.
					registerHostInfo.setStatus(ServiceHost.STATUS_BUSY);
					registerHostInfo.setType(ServiceHost.TYPE_TELEPHONY);
					registerHostInfo.setConfigUpdateRequired(true);
					telephonyHostList.add(registerHostInfo);
				}
			} else {
				// No cached list yet: rebuild it from the database
				telephonyHostList = initHostCacheFromDB(ctx);
			}
		}

		/**
		 * Removes the cached entry with this name; does nothing if the list or the entry is
		 * absent.
		 */
		private void removeHostFromCache(Context ctx, String name)
				throws Exception {
			Object telephonyHostListObject = DistributedCacheManager.getCache(
					"host-list").get(HostInfoListKey.TELEPHONY_HOST_LIST_KEY);
			HostInfoList telephonyHostList = null;
			if (telephonyHostListObject != null
					&& (telephonyHostListObject instanceof HostInfoList)) {
				telephonyHostList = (HostInfoList) telephonyHostListObject;
				HostInfo hostInfo = telephonyHostList.getHostInfoByName(name);
				if (hostInfo != null)
					telephonyHostList.remove(hostInfo);
			}
		}
	}

	/**
	 * Handles telephony-host-list by returning every host the health check would poll, whatever
	 * its status, under telephony-hosts/telephony-host.
	 */
	private static class TelephonyHostList extends ActionHandler {
		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "PLATFORM_FRAMEWORK";
		}

		public String getName() {
			return "telephony-host-list";
		}

		public int getUpdate() {
			return 1;
		}

		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {
			Rows telephonyHosts = null;
			if (DistributedCacheManager.isUsingTerracotta()) {
				telephonyHosts = getHealthCheckHostsFromCache(ctx);
			} else {
				telephonyHosts = ServiceHostDAL
						.getTelephonyServiceHealthCheckHostsFromDB(ctx,
								expiredTSHealthCheckDuration);
			}

			resp.add("telephony-hosts", "telephony-host", telephonyHosts);
		}
	}

	/**
	 * Converts every cached host entry to a row, rebuilding the cache from the database first when
	 * the list is missing or of another type.
	 */
	protected static Rows getHealthCheckHostsFromCache(
			Context healthCheckContext) throws Exception {
		List<Row> hosts = new ArrayList<Row>();

		Object telephonyHostListObject = DistributedCacheManager.getCache(
				"host-list").get(HostInfoListKey.TELEPHONY_HOST_LIST_KEY);
		HostInfoList telephonyHostList = null;
		if (telephonyHostListObject != null
				&& (telephonyHostListObject instanceof HostInfoList)) {
			telephonyHostList = (HostInfoList) telephonyHostListObject;
		} else {
			telephonyHostList = initHostCacheFromDB(healthCheckContext);
		}

		Iterator<HostInfo> hostList = telephonyHostList.getAllHostInfo().iterator();

		while (hostList.hasNext()) {
			HostInfo hostInfo = hostList.next();
			hosts.add(hostInfo.toRow());
		}

		return (Rows.getRows(hosts));
	}

	/**
	 * Builds a fresh host list from the database's health-check hosts and stores it in the
	 * host-list cache, replacing whatever was there before.
	 */
	protected static HostInfoList initHostCacheFromDB(Context ctx)
			throws Exception {
		Rows dbHosts = ServiceHostDAL.getTelephonyServiceHealthCheckHostsFromDB(
				ctx, expiredTSHealthCheckDuration);
		HostInfoList cacheHosts = new HostInfoList("telephony-host-list");

		Iterator<Row> hostIterator = dbHosts.iterator();
		while (hostIterator.hasNext()) {
			Row hostRow = hostIterator.next();
			HostInfo hostInfo = new HostInfo(hostRow);
			// Active hosts start as busy until the next health check confirms them
			if (ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus()))
				hostInfo.setStatus(ServiceHost.STATUS_BUSY);
			cacheHosts.add(hostInfo);
		}

		DistributedCacheManager.getCache("host-list").put(
				HostInfoListKey.TELEPHONY_HOST_LIST_KEY, cacheHosts);

		return cacheHosts;
	}

	/**
	 * With connectToHost, returns only that host and only if it is active, ignoring excludeHost;
	 * otherwise returns every active host except excludeHost, sorted by HostInfoFMGLoadComparator.
	 * An empty result makes the callers throw NoServer.
	 */
	private static Rows getActiveHostsFromCache(Context ctx,
			String connectToHost, String excludeHost) throws Exception {
		List<Row> hosts = new ArrayList<Row>();

		Object telephonyHostListObject = DistributedCacheManager.getCache(
				"host-list").get(HostInfoListKey.TELEPHONY_HOST_LIST_KEY);
		HostInfoList telephonyHostList = null;
		if (telephonyHostListObject != null
				&& (telephonyHostListObject instanceof HostInfoList)) {
			telephonyHostList = (HostInfoList) telephonyHostListObject;
		} else {
			telephonyHostList = initHostCacheFromDB(ctx);
		}

		if (connectToHost != null) {
			HostInfo connectToHostInfo = telephonyHostList
					.getHostInfoByName(connectToHost);
			if (connectToHostInfo != null
					&& ServiceHost.STATUS_ACTIVE.equals(connectToHostInfo
							.getStatus()))
				hosts.add(connectToHostInfo.toRow());
		} else {
			List<HostInfo> activeHostList = new ArrayList<HostInfo>();
			for (HostInfo hostInfo : telephonyHostList.getAllHostInfo()) {
				if ((excludeHost != null && excludeHost.equals(hostInfo
						.getName()))
						|| !ServiceHost.STATUS_ACTIVE.equals(hostInfo
								.getStatus()))
					continue;
				activeHostList.add(hostInfo);
			}
			// Least loaded hosts first
			Collections.sort(activeHostList, new HostInfoFMGLoadComparator());
			for (HostInfo activeHostInfo : activeHostList) {
				hosts.add(activeHostInfo.toRow());
			}
		}

		return (Rows.getRows(hosts));
	}

	/**
	 * Handles get-telephony-service for two kinds of caller: batch sessions name hosts directly,
	 * while users must be admins or live admins and must present the test instance issued by
	 * get-telephony-test-instance.
	 */
	private static class GetTelephonyService extends ActionHandler {
		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public String getName() {
			return "get-telephony-service";
		}

		public int getUpdate() {
			return 1;
		}

		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {

			Row connectToHostRow = null;

			// On the batch path an optional telephony-host pins the host, exclude-host skips one,
			// and the rtmp target comes from this server and the request's app-instance.
			if (Context.BATCH_SESSION.equals(ctx.getSession())) {
				String connectToHost = req.contains("telephony-host") ? req
						.getString("telephony-host") : null;
				String excludeHost = req.contains("exclude-host") ? req
						.getString("exclude-host") : null;
				String adaptorId = req.getString("adaptor-id");

				connectToHostRow = getTelephonyService(ctx, req,
						connectToHost, excludeHost, null, null, adaptorId);

				resp.add("host", connectToHostRow);

				String logMessage = "TelephonyServiceManager Telephony Service requested by Meeting Instance: "
						+ req.getString("app-instance");
				ThreadLogger.log(Level.INFO, logger, logMessage);
			} else {
				Id principalId = ctx.getUser();
				Id accountId = ctx.getAccount();
				Row adminGroup = PrincipalManager.getGroupByType(ctx,
						Principal.TYPE_ADMINS, accountId);
				if (!PrincipalManager.isMemberOf(ctx, principalId,
						adminGroup.getId(Principal.ID))) {
					Row meetingHostsGroup = PrincipalManager.getGroupByType(
							ctx, Principal.TYPE_LIVE_ADMINS, accountId);
					if (!PrincipalManager.isMemberOf(ctx, principalId,
							meetingHostsGroup.getId(Principal.ID))) {
						throw new StatusException.NoAccess.Denied();
					}
				}

				// The instance name must be built from the caller's own account and user ids, so
				// account 7 and user 42 give testTelephony/instances/7/42.
				String instanceName = "testTelephony/instances/"
						+ String.valueOf(accountId.getDatabaseId()) + "/"
						+ String.valueOf(principalId.getDatabaseId());

				if (!instanceName.equals(req.getString("instance-name")))
					throw new StatusException.Invalid.Format("instance-name", 0);

				String fmsHostName = req.getString("fms-host-name");
				String fmsExternalName = null;
				String fmsInternalName = null;
				// fms-host-name must name an active host known to the Scheduler; NoServer from
				// that lookup becomes a format error on the parameter.
				try {
					Id fmsHostId = Scheduler.getActiveHostId(fmsHostName);
					fmsExternalName = Scheduler.getHostInfo(
							String.valueOf(fmsHostId.getDatabaseId()),
							ServiceHost.EXTERNAL_NAME);
					fmsInternalName = Scheduler.getHostInfo(
							String.valueOf(fmsHostId.getDatabaseId()),
							ServiceHost.NAME);
				} catch (StatusException.NoAccess.NoServer nse) {
					throw new StatusException.Invalid.Format("fms-host-name", 0);
				}
				String adaptorId = req.getString("adaptor-id");
				// The telephony host is told to connect to that host by its internal or external
				// name, following useInternalNamesForTelephony.
				connectToHostRow = getTelephonyService(
						ctx,
						req,
						null,
						null,
						ConfigProperty.useInternalNamesForTelephony ? fmsInternalName
								: fmsExternalName, instanceName, adaptorId);
				resp.add("host", connectToHostRow);

				String logMessage = "TelephonyServiceManager Telephony Service requested by User: "
						+ String.valueOf(principalId.getDatabaseId())
						+ ", Account-ID: "
						+ String.valueOf(accountId.getDatabaseId());
				ThreadLogger.log(Level.INFO, logger, logMessage);
			}
		}
	}

	/**
	 * Handles get-telephony-test-instance for admins and live admins: picks the next content host
	 * and returns its connection string, the caller's test instance name and the host's internal
	 * name.
	 */
	private static class GetTelephonyTestInstance extends ActionHandler {
		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public String getName() {
			return "get-telephony-test-instance";
		}

		public int getUpdate() {
			return 1;
		}

		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {
			Id principalId = ctx.getUser();
			Id accountId = ctx.getAccount();
			Row adminGroup = PrincipalManager.getGroupByType(ctx,
					Principal.TYPE_ADMINS, accountId);
			if (!PrincipalManager.isMemberOf(ctx, principalId,
					adminGroup.getId(Principal.ID))) {
				Row meetingHostsGroup = PrincipalManager.getGroupByType(ctx,
						Principal.TYPE_LIVE_ADMINS, accountId);
				if (!PrincipalManager.isMemberOf(ctx, principalId,
						meetingHostsGroup.getId(Principal.ID))) {
					throw new StatusException.NoAccess.Denied();
				}
			}

			Row connectionInfoRow = Row.emptyRow();

			// Uses the same format that get-telephony-service checks against the request's
			// instance-name.
			String instanceName = "testTelephony/instances/"
					+ String.valueOf(accountId.getDatabaseId()) + "/"
					+ String.valueOf(principalId.getDatabaseId());
			Row fmsHostInfo = DataManager.getNextContentHost();

			connectionInfoRow.set("connection-string", DataManager
					.getConnectionStringForHost(ctx, fmsHostInfo, accountId));
			connectionInfoRow.set("instance-name", instanceName);
			connectionInfoRow.set("fms-host-name",
					fmsHostInfo.getString(ServiceHost.NAME));

			resp.add("instance-info", connectionInfoRow);

			logger.info("TelephonyServiceManager Telephony Test Instance requested by User: "
					+ String.valueOf(principalId.getDatabaseId())
					+ ", Account-ID: " + String.valueOf(accountId.getDatabaseId()));
		}
	}

	/**
	 * Asks one telephony host, through get-connection, to join the rtmp URL built from the given
	 * media host and instance; returns true only when the reply's status code is ok, and false for
	 * an error reply, an unparsable reply or any other failure.
	 */
	private static boolean requestConnection(Row host, ActionRequest req,
			String fmsHostName, String instanceName, String adaptorId)
			throws Exception {
		URL apiURL = null;
		Element statusElement = null;

		String rtmpUrl = "rtmp://"
				+ ((fmsHostName == null) ? (ConfigProperty.useInternalNamesForTelephony ? ConfigProperty.hostName
						: ConfigProperty.externalhostName)
						: fmsHostName) + ":"
				+ ConfigProperty.fcsOriginPort
				+ "/"
				+ ((instanceName == null) ? req.getString("app-instance")
						: instanceName);

		// A supplied password is sent with a leading comma; without one the parameter is empty.
		String connectionPasswordString = req.contains("connection-password") ? ","
				+ req.getString("connection-password")
				: "";

		String fullHostName = null;
		if (ConfigProperty.useInternalNamesForTelephony
				|| !host.contains(ServiceHost.EXTERNAL_NAME))
			fullHostName = host.getString(ServiceHost.NAME);
		else
			fullHostName = host.getString(ServiceHost.EXTERNAL_NAME);

		String urlString = "http://"
				+ fullHostName
				+ ":"
				+ ConfigProperty.telephonyServicePort
				+ "/api/xml?action=get-connection&shared-secret="
				+ URLEncoder.encode(
						ConfigProperty.telephonyServiceSharedSecret, "UTF-8")
				+ "&rtmp-url="
				+ URLEncoder.encode(rtmpUrl, "UTF-8")
				+ "&connection-password="
				+ URLEncoder.encode(connectionPasswordString, "UTF-8")
				+ "&adaptor-id="
				+ (adaptorId == null ? null : URLEncoder.encode(adaptorId,
						"UTF-8"));

		apiURL = new URL(urlString);
		// The logged copy masks both the secret and the connection password.
		String urlStringForLog = "http://"
				+ fullHostName
				+ ":"
				+ ConfigProperty.telephonyServicePort
				+ "/api/xml?action=get-connection&shared-secret=xxxx&rtmp-url="
				+ URLEncoder.encode(rtmpUrl, "UTF-8")
				+ "&connection-password=xxxx&adaptor-id=" + adaptorId;
		String logMessage = "Sending Request To URL : " + urlStringForLog;
		ThreadLogger.log(Level.INFO, logger, logMessage);

		InputStream apiResultStream = null;
		HttpURLConnection apiURLConnection = null;
		try {
			apiURLConnection = (HttpURLConnection) apiURL.openConnection();
			apiURLConnection.setDoOutput(false);
			// Ten-second timeouts, between the health check's five and callServiceHost's sixty.
			apiURLConnection.setReadTimeout(10 * 1000);
			apiURLConnection.setConnectTimeout(10 * 1000);
			apiURLConnection.connect();
			apiResultStream = apiURLConnection.getInputStream();

			Document doc = SAXParserFactory.getSAXBuilder(false).build(
					apiResultStream);
			statusElement = doc.getRootElement().getChild("status");
			if (statusElement.getAttributeValue("code").equalsIgnoreCase("ok"))
				return (true);
			else {
				logMessage = "Telephony server returned error while requesting service connection, Response XML: "
						+ new XMLOutputter().outputString(doc.getRootElement());
				ThreadLogger.log(Level.INFO, logger, logMessage);
			}
		} catch (JDOMException je) {
			// Parse failures are logged at INFO here instead of going through handleException.
			logMessage = "Error parsing Telephony Server response while requesting service connection.";
			ThreadLogger.log(Level.INFO, logger, je);
		} catch (Exception e) { // Catch all other exceptions
			handleException(
					"com.lanvadex.breeze.telephony.TelephonyServiceManager.requestConnection",
					e);
		} finally {
			// Close failures are ignored, so cleanup never changes the result.
			if (apiResultStream != null)
				try {
					apiResultStream.close();
				} catch (IOException e) {
				}
			if (apiURLConnection != null)
				apiURLConnection.disconnect();
		}
		return (false);
	}

}
