/*
 * Picks FMG hosts for callers, registers and removes them, and polls them in the background to
 * keep their state current. The class registers four dispatcher actions (get-fmg-service,
 * get-fmg-test-instance, fmg-host-list, fmg-register) and runs one FMGHealthCheck thread. Host
 * state lives either in a shared HostInfoList stored in the "host-list" cache under
 * FMG_HOST_LIST_KEY, or in the database through ServiceHostDAL, and DistributedCacheManager's
 * cache-mode check decides which on every call. When the cache entry is missing, the list is
 * rebuilt from the database. The health thread works only while this node is the scheduler
 * controller, which init and stateChanged track in doHealthCheck.
 */
package com.lanvadex.breeze.fmg;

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
import com.lanvadex.airspeed.util.CryptoUtil;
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
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
 * Dispatches the actions built in the static block and listens for scheduler role changes.
 * doHealthCheck, healthCheckThread and lastCheckTime are instance state shared by request threads,
 * the listener callback and the inner health thread.
 */
public class FMGManager extends ActionDispatcher implements SchedulerListener {
	private static final Logger logger = LogManager.getLogger(FMGManager.class);

	/**
	 * Handed to ServiceHostDAL.registerFMGInDB on every registration; this class never
	 * synchronizes on it itself.
	 */
	public static final Object fMGRegistrationLock = new Object();

	/**
	 * Held by startup and stateChanged while they test and create healthCheckThread, so those two
	 * paths do not both start a thread.
	 */
	public static final Object healthCheckThreadCreationLock = new Object();

	/**
	 * Default service type for batch-session callers of get-fmg-service, and the fixed type for
	 * web callers.
	 */
	public static final String LEG_SERVICE = "legService";
	
	/**
	 * First segment of the per-user test instance name "<this>/instances/<accountId>/<userId>".
	 */
	public static final String TEST_PROVIDER_APP_NAME = "telephonyProviderTesterApp";

	public static final String CONTROL_SERVICE = "controlService";

	/**
	 * Milliseconds between the starts of health passes; FMG_HEALTH_CHECK_INTERVAL overrides it.
	 */
	private static long fmgHealthCheckInterval = 5000;
	/**
	 * Window added to a host's expiry time when choosing which hosts to poll or list; the cache
	 * path multiplies it by 1000, so it is read as seconds there.
	 */
	private static long expiredFmgHealthCheckDuration = 31536000;

	/**
	 * True only while this node is the scheduler controller; init sets it and stateChanged flips
	 * it, and the health thread reads it on each pass.
	 */
	private boolean doHealthCheck = false;

	/**
	 * The single health thread; null before startup and again after shutdown.
	 */
	private FMGHealthCheck healthCheckThread = null;

	/**
	 * Start time of the last health pass; set at construction, so the first pass waits a full
	 * interval.
	 */
	private long lastCheckTime = System.currentTimeMillis();

	static {
		//register actions for dispatcher
		new GetFMGService();
		new GetFMGTestInstance();
		new FMGReg();
		new FMGHostList();

		// A missing key has its default written back into the shared property map, so other
		// readers see the value in use; present values go through Integer.parseInt and must fit in
		// an int.
		Map<String, String> properties = ConfigProperty.getPropertyMap();

		if (properties.containsKey("FMG_HEALTH_CHECK_INTERVAL")) {
			fmgHealthCheckInterval = Integer.parseInt(properties.get("FMG_HEALTH_CHECK_INTERVAL"));
		} else {
			properties.put("FMG_HEALTH_CHECK_INTERVAL", Long.toString(fmgHealthCheckInterval));
		}

		if (properties.containsKey("EXPIRED_FMG_HEALTH_CHECK_DURATION")) {
			expiredFmgHealthCheckDuration = Integer.parseInt(properties.get("EXPIRED_FMG_HEALTH_CHECK_DURATION"));
		} else {
			properties.put("EXPIRED_FMG_HEALTH_CHECK_DURATION", Long.toString(expiredFmgHealthCheckDuration));
		}
	}

	/**
	 * Outside BAMA mode, reads the current controller role and subscribes to later changes; in
	 * BAMA mode doHealthCheck stays false and no listener is added.
	 */
	@Override
	public void init() throws Exception {
		super.init();
		//register scheduler state listener
		if (!ConfigProperty.isBAMA) {
			doHealthCheck = Scheduler.isController();
			Scheduler.addSchedulerListener(this);
		}
	}

	/**
	 * Outside BAMA mode, starts at most one health thread under the creation lock; on a
	 * non-controller node the thread still runs but idles.
	 */
	@Override
	public void startup(Context ctx) throws Exception {

		if (!ConfigProperty.isBAMA) {
			synchronized (healthCheckThreadCreationLock) {

				if (healthCheckThread == null) {
					String logMessage = "FMGManager Starting FMG Health Check Thread";
					ThreadLogger.log(Level.INFO, logger, logMessage);
					healthCheckThread = new FMGHealthCheck();
					healthCheckThread.start();
				}
			}
		}
	}

	/**
	 * Sets shuttingDown before interrupting, because an interrupt alone only cuts the current
	 * sleep short and the loop carries on; clearing the field lets a later startup create a new
	 * thread.
	 */
	@Override
	protected void shutdown(Context ctx) throws Exception {

		if ((healthCheckThread != null) && healthCheckThread.isAlive()) {
			healthCheckThread.shuttingDown = true;
			healthCheckThread.interrupt();
			healthCheckThread = null;
		}
	}

	/**
	 * Returns a row with ID, NAME, EXTERNAL_NAME and a resolved "ip" for the first candidate host
	 * that accepts a createService request. Candidates are tried in the order the store returns
	 * them, which is load order in the cache path. Each refusing host can cost up to the 10 000 ms
	 * connect and read timeouts. The method throws NoServer when there is no candidate or every
	 * candidate refuses.
	 */
	public static Row getFMGService(Context ctx, ActionRequest req, String serviceType, String connectToHost, String excludeHost, String fmsHostName, String instanceName) throws Exception {

		Rows hosts = null;
		
		if (DistributedCacheManager.isUsingTerracotta()) {
			hosts = getActiveHostsFromCache(ctx, connectToHost, excludeHost);
		} else {
			hosts = ServiceHostDAL.getActiveFMGHostsFromDB(ctx, connectToHost, excludeHost);
		}
		
		Iterator<Row> hostIterator = hosts.iterator();
		while (hostIterator.hasNext()) {
			Row host = hostIterator.next();
			Row hostInfo = Row.emptyRow();
			String hostName = host.getString(ServiceHost.NAME);
			// The external name falls back to the internal name both when the column is absent and
			// when it holds null.
			String externalHostName = host.contains(ServiceHost.EXTERNAL_NAME) ? host.getString(ServiceHost.EXTERNAL_NAME) : hostName;
			externalHostName = (externalHostName == null) ? hostName : externalHostName;
			hostInfo.set(ServiceHost.ID, host.getId(ServiceHost.ID));
			hostInfo.set(ServiceHost.NAME, hostName);
			hostInfo.set(ServiceHost.EXTERNAL_NAME, externalHostName);
			if (requestConnection(hostInfo, req, serviceType, fmsHostName, instanceName)) {
				// The address comes from the internal or external name, per
				// useInternalNamesForFmg; a lookup failure throws out of the method instead of
				// moving on to the next host.
				hostInfo.set("ip", InetAddress.getByName((ConfigProperty.useInternalNamesForFmg) ? hostName : externalHostName).getHostAddress());
				// The requested-connection counter is raised in the same store the list came from,
				// and only after the host has accepted.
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
	 * Raises the counter on the cached HostInfo whose key is the row's ID; it does nothing when
	 * the cache entry or that host is missing.
	 */
	private static void incrementRequestedConnectionsInCache(Row host) throws Exception {
		Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);
		if (fmgHostListObject != null && fmgHostListObject instanceof HostInfoList) {
			HostInfoList fmgHostList = (HostInfoList) fmgHostListObject;
			HostInfo hostInfo = fmgHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));
			if (hostInfo != null) {
				hostInfo.incrementRequestedConnections();
			}
		}
	}

	/**
	 * With connectToHost set, the result holds at most that one host, and only if it is ACTIVE;
	 * excludeHost is ignored in that case. Otherwise the result is every ACTIVE host except
	 * excludeHost, sorted by HostInfoFMGLoadComparator. A rebuilt list has every ACTIVE host
	 * demoted to BUSY, so right after a rebuild this returns nothing until health passes
	 * reactivate the hosts.
	 */
	private static Rows getActiveHostsFromCache(Context ctx, String connectToHost, String excludeHost) throws Exception {
		ArrayList<Row> hosts = new ArrayList<Row>();

		Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);

		HostInfoList fmgHostList = null;

		if (fmgHostListObject != null && fmgHostListObject instanceof HostInfoList) {
			fmgHostList = (HostInfoList) fmgHostListObject;
		} else {
			fmgHostList = initHostCacheFromDB(ctx);
		}

		if (connectToHost != null) {
			HostInfo connectToHostInfo = fmgHostList.getHostInfoByName(connectToHost);
			if (connectToHostInfo != null && ServiceHost.STATUS_ACTIVE.equals(connectToHostInfo.getStatus())) {
				hosts.add(connectToHostInfo.toRow());
			}

		} else {

			List<HostInfo> activeFMGHostList = new ArrayList<HostInfo>();

			for (HostInfo hostInfo : fmgHostList.getAllHostInfo()) {
				if ((excludeHost != null) && excludeHost.equals(hostInfo.getName())) {
					continue;
				}
				if (!ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus())) {
					continue;
				}

				activeFMGHostList.add(hostInfo);
			}

			/*
			 * sort by FMG load
			 */
			Collections.sort(activeFMGHostList, new HostInfoFMGLoadComparator());

			for (HostInfo activeHostInfo : activeFMGHostList) {
				hosts.add(activeHostInfo.toRow());

			}

		}

		return Rows.getRows(hosts);
	}

	/**
	 * Database counterpart of getHealthCheckHostsFromCache; ServiceHostDAL applies the expiry
	 * window.
	 */
	protected static Rows getHealthCheckHostsFromDB(Context healthCheckContext) throws Exception {
		return ServiceHostDAL.getFMGHealthCheckHostsFromDB(healthCheckContext, expiredFmgHealthCheckDuration);
	}

	/**
	 * Lists every cached host whose expiry plus the window is still in the future, whatever its
	 * status, so BUSY and FAILED hosts keep being polled.
	 */
	protected static Rows getHealthCheckHostsFromCache(Context healthCheckContext) throws Exception {
		ArrayList<Row> hosts = new ArrayList<Row>();

		Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);

		HostInfoList fmgHostList = null;

		if (fmgHostListObject != null && fmgHostListObject instanceof HostInfoList) {
			fmgHostList = (HostInfoList) fmgHostListObject;
		} else {
			fmgHostList = initHostCacheFromDB(healthCheckContext);
		}

		for (HostInfo hostInfo : fmgHostList.getAllHostInfo()) {
			long dateExpired = hostInfo.getDateExpired();
			// dateExpired is in milliseconds and the window in seconds. Example: with a window of
			// 100 and an expiry at time T, the host stays listed until T + 100000 ms.
			if ((dateExpired + (expiredFmgHealthCheckDuration * 1000)) > System.currentTimeMillis()) {
				hosts.add(hostInfo.toRow());
			}

		}

		return Rows.getRows(hosts);
	}

	/**
	 * Asks one FMG host, through its admin changePluginConf endpoint, to create a service of
	 * serviceType that connects back to an RTMP application. It returns true only when the reply's
	 * code element reads fmg.request.success, ignoring case. Timeouts, I/O errors and parse errors
	 * are logged and return false, so the caller tries the next host; any other exception
	 * propagates.
	 */
	private static boolean requestConnection(Row host, ActionRequest req, String serviceType, String fmsHostName, String instanceName) throws Exception {
		String rtmpUrl = "rtmp://" + ((fmsHostName == null) ? (ConfigProperty.useInternalNamesForFmg ? ConfigProperty.hostName : ConfigProperty.externalhostName) : fmsHostName) + ":" + ConfigProperty.fcsOriginPort + "/" + ((instanceName == null) ? req.getString("app-instance") : instanceName);

		// An optional password becomes an extra comma field, placed after the RTMP URL and before
		// the FMG host name in pluginArgs.
		String connectionPasswordString = req.contains("connection-password") ? ("," + req.getString("connection-password")) : "";
		// The HTTP target uses EXTERNAL_NAME only when internal names are off and the row carries
		// that column.
		String fullHostName = (!ConfigProperty.useInternalNamesForFmg && host.contains(ServiceHost.EXTERNAL_NAME)) ? host.getString(ServiceHost.EXTERNAL_NAME) : host.getString(ServiceHost.NAME);
		// Layout is createService,<type>,<rtmpUrl>[,<password>],<hostName>, and the whole string
		// is URL-encoded as the single args parameter.
		String pluginArgs = "createService," + serviceType + "," + rtmpUrl + connectionPasswordString + "," + host.getString(ServiceHost.NAME);
		URL apiURL = new URL("http://" + fullHostName + ":" + ConfigProperty.fmgAdminPort + "/admin/changePluginConf" + "?auser=" + ConfigProperty.fmgAdminUser + "&apswd=" + ConfigProperty.fmgAdminPassword + "&plugin=rtmp&args=" + URLEncoder.encode(pluginArgs, "UTF-8"));

		// the connection password is masked in the log
		String logMessage = "Sending Request To URL : http://" + fullHostName + ":" + ConfigProperty.fmgAdminPort + "/admin/changePluginConf" + "?auser=" + ConfigProperty.fmgAdminUser + "&apswd=" + CryptoUtil.encryptAESString(ConfigProperty.fmgAdminPassword, CryptoUtil.getRandomInitVector()) + "&plugin=rtmp&args=createService," + serviceType + "," + rtmpUrl + (req.contains("connection-password") ? ",****" : "");

		ThreadLogger.log(Level.INFO, logger, logMessage);

		InputStream apiResultStream = null;
		HttpURLConnection apiURLConnection = null;

		try {

			// No body is written, so this is a plain GET; connect and read each wait at most 10
			// 000 ms.
			apiURLConnection = (HttpURLConnection) apiURL.openConnection();
			apiURLConnection.setDoOutput(false);
			apiURLConnection.setReadTimeout(10000);
			apiURLConnection.setConnectTimeout(10000);
			apiURLConnection.connect();

			apiResultStream = apiURLConnection.getInputStream();

			// The body must be XML; anything else raises JDOMException and ends in false.
			Document doc = SAXParserFactory.getSAXBuilder(false).build(apiResultStream);

			Element codeElement = doc.getRootElement().getChild("code");
			if (codeElement.getText().equalsIgnoreCase("fmg.request.success")) {
				return true;
			} else {
				XMLOutputter outputter = new XMLOutputter();
				outputter.getFormat().setIndent("    ");

				logMessage = "FMG returned error while requesting service connection, Response XML: " + outputter.outputString(doc.getRootElement());
				ThreadLogger.log(Level.INFO, logger, logMessage);
			}

		} catch (SocketTimeoutException ste) {
			logMessage = "Timeout waiting for FMG response while requesting service connection.";
			ThreadLogger.log(Level.INFO, logger, logMessage);
			ThreadLogger.log(Level.INFO, logger, ste);
		} catch (IOException ioe) {
			logMessage = "Error connecting to FMG while requesting service connection.";
			ThreadLogger.log(Level.INFO, logger, logMessage);
			ThreadLogger.log(Level.INFO, logger, ioe);
		} catch (JDOMException je) {
			logMessage = "Error parsing FMG response while requesting service connection.";
			ThreadLogger.log(Level.INFO, logger, logMessage);
			ThreadLogger.log(Level.INFO, logger, je);
		} finally {
			// Stream and connection are released on every path, the early return true included; a
			// close failure is ignored.
			if (apiResultStream != null) {
				try {
					apiResultStream.close();
				} catch (IOException ioe) {
				}
			}
			if (apiURLConnection != null) {
				apiURLConnection.disconnect();
			}
		}
		return false;
	}

	/**
	 * Acts only on a real change of role. On gaining the role, it interrupts a live thread, which
	 * cuts short its idle sleep and loops on because shuttingDown is false; if no thread is alive,
	 * it starts one. On losing the role, it only clears doHealthCheck, and the thread starts
	 * idling at its next pass.
	 */
	@Override
	public void stateChanged(boolean isScheduler) {
		String logMessage = "FMGManager Scheduler state changed.";
		ThreadLogger.log(Level.INFO, logger, logMessage);

		if (doHealthCheck != isScheduler) {
			doHealthCheck = isScheduler;

			logMessage = "FMGManager Changing Health Check activity, doHealthCheck: " + doHealthCheck;
			ThreadLogger.log(Level.INFO, logger, logMessage);

			if (doHealthCheck) {

				synchronized (healthCheckThreadCreationLock) {
					if ((healthCheckThread != null) && healthCheckThread.isAlive()) {
						healthCheckThread.interrupt();
					} else {
						logMessage = "FMGManager Starting new FMG Health Check Thread";
						ThreadLogger.log(Level.INFO, logger, logMessage);
						healthCheckThread = new FMGHealthCheck();
						healthCheckThread.start();
					}
				}

			}
		}
	}

	/**
	 * Loops forever, one pass per interval, polling each listed host and storing its status, CPU
	 * usage and call-leg count. The only way out is an interrupt after shuttingDown is set; every
	 * other exception is logged and the loop continues.
	 */
	class FMGHealthCheck extends Thread {

		/**
		 * Set by shutdown just before interrupt, and read only in the InterruptedException
		 * handler.
		 */
		protected boolean shuttingDown = false;

		public FMGHealthCheck() {
			super("fmg-health-check");
		}

		/**
		 * Host count of the previous pass: a changed count is logged at INFO, an unchanged one at
		 * DEBUG.
		 */
		int lastHostCount = 0;

		public void run() {
			ThreadLogger.setThreadLogger(LogManager.getLogger("FMG_HEALTH_CHECK"));

			while (true) {

				try {
					// Sleeps only the unused part of the interval. Example: interval 5000, last
					// pass began 2000 ms ago, so it sleeps 3000; if the pass took 7000 ms,
					// waitTime is -2000 and the next pass starts at once.
					long waitTime = fmgHealthCheckInterval - (System.currentTimeMillis() - lastCheckTime);

					if (waitTime > 0) {
						sleep(waitTime);
					}

					// The stamp is taken before the work, so the interval runs from start to
					// start.
					lastCheckTime = System.currentTimeMillis();

					// Non-controller nodes idle here; stateChanged interrupts this sleep when the
					// role is gained.
					if (!doHealthCheck) {
						//sleep for a long time
						sleep(3600000);
						continue;
					}

					Context healthCheckContext = null;
					try {
						ThreadLogger.log(Level.DEBUG, logger, "FMGManager Performing Health Check ");

						// A new context for each pass, closed in the finally below.
						healthCheckContext = new Context("fmg-health-check");

						Rows hosts = null;
						
						if (DistributedCacheManager.isUsingTerracotta()) {
							hosts = getHealthCheckHostsFromCache(healthCheckContext);
						} else {
								hosts = getHealthCheckHostsFromDB(healthCheckContext);
							}
						
						String logMessage = "FMGManager ` Check. Host count: " + hosts.rowCount();
						if (lastHostCount != hosts.rowCount()) {
							logMessage += ", lastHostCount = " + lastHostCount;
							ThreadLogger.log(Level.INFO, logger, logMessage);
							lastHostCount = hosts.rowCount();
						} else {
							ThreadLogger.log(Level.DEBUG, logger, logMessage);
						}
						
						
						Iterator<Row> hostIterator = hosts.iterator();
						while (hostIterator.hasNext()) {
							Row host = hostIterator.next();

							// An exception escaping updateHost, such as from the config push or
							// the store update, ends this pass; later hosts wait for the next
							// interval.
							updateHost(healthCheckContext, host);

						}
					} catch (Exception e) {
						String logMessage = "FMGManager Exception during health check: ";
						ThreadLogger.log(Level.INFO, logger, logMessage);
						ThreadLogger.log(Level.INFO, logger, e);
					} finally {
						try {
							healthCheckContext.close();
						} catch (Exception e) {
							String logMessage = "FMGManager Exception on closing health check context: ";
							ThreadLogger.log(Level.INFO, logger, logMessage);
							ThreadLogger.log(Level.INFO, logger, e);
						}
					}
				} catch (InterruptedException e) {

					// An interrupt without shuttingDown, as sent by stateChanged, just restarts
					// the loop.
					if (shuttingDown) {
						String logMessage = "FMG Health Check thread interrupted, stopping...";
						ThreadLogger.log(Level.INFO, logger, logMessage);
						return;
					}
				} catch (Exception e) {
					String logMessage = "FMGManager Unexpected Exception in health check thread: ";
					ThreadLogger.log(Level.INFO, logger, logMessage);
					ThreadLogger.log(Level.INFO, logger, e);
				}
			}
		}

		/**
		 * Last state per host, keyed by EXTERNAL_NAME; it only decides the log level for repeated
		 * failures.
		 */
		HashMap<String, String> hostStateMap = new HashMap<String, String>(5);

		/**
		 * Calls the host's getFMGStatus admin endpoint and maps the reply to a state. Code
		 * FMG.Call.Success with status NORMAL gives ACTIVE, success with any other status gives
		 * BUSY, and any other code or any exception gives FAILED. A reachable host flagged for a
		 * config update gets its configs pushed, and the flag clears on success. The state and
		 * figures are then written to the cache or the database.
		 */
		private void updateHost(Context ctx, Row host) throws Exception {

			String fullHostName = null;

			String externalHostName = host.contains(ServiceHost.EXTERNAL_NAME) ? host.getString(ServiceHost.EXTERNAL_NAME) : null;
			// Internal NAME is used when internal names are configured, or when the external name
			// is missing or empty.
			if (ConfigProperty.useInternalNamesForFmg || (externalHostName == null) || (externalHostName.length() <= 0)) {
				fullHostName = host.getString(ServiceHost.NAME);
			} else {
				fullHostName = externalHostName;
			}

			URL apiURL = new URL("http://" + fullHostName + ":" + ConfigProperty.fmgAdminPort + "/admin/getFMGStatus" + "?auser=" + ConfigProperty.fmgAdminUser + "&apswd=" + ConfigProperty.fmgAdminPassword);
			String logMessage = "FMGManager Firing health check request with URL: http://" + fullHostName + ":" + ConfigProperty.fmgAdminPort + "/admin/getFMGStatus" + "?auser=" + ConfigProperty.fmgAdminUser + "&apswd=" + CryptoUtil.encryptAESString(ConfigProperty.fmgAdminPassword, CryptoUtil.getRandomInitVector());

			ThreadLogger.log(Level.DEBUG, logger, logMessage);
			String state = null;
			// Defaults sent to the store when the host reports no figures, as on failure.
			String cpuUsage = "0";
			String totalCallLegs = "0";
			boolean isConfigUpdateRequired = host.getBoolean(ServiceHost.CONFIG_UPDATE_REQUIRED);

			InputStream apiResultStream = null;
			HttpURLConnection apiURLConnection = null;
			try {

				apiURLConnection = (HttpURLConnection) apiURL.openConnection();
				// 5000 ms timeouts, half those used for service requests.
				apiURLConnection.setReadTimeout(5000);
				apiURLConnection.setConnectTimeout(5000);
				apiURLConnection.setDoOutput(false);
				apiURLConnection.connect();

				apiResultStream = apiURLConnection.getInputStream();

				Document doc = SAXParserFactory.getSAXBuilder(false).build(apiResultStream);

				Element codeElement = doc.getRootElement().getChild("code");
				if (codeElement.getText().equalsIgnoreCase("FMG.Call.Success")) {
					Element dataElement = doc.getRootElement().getChild("data");
					Element stateElement = dataElement.getChild("status");
					Element cpuUsageElement = dataElement.getChild("cpuUsage");
					Element totalCallLegsElement = dataElement.getChild("totalCallLegs");

					cpuUsage = cpuUsageElement.getText();
					totalCallLegs = totalCallLegsElement.getText();

					if (stateElement.getText().equalsIgnoreCase("NORMAL")) {
						state = ServiceHost.STATUS_ACTIVE;

					} else {
						XMLOutputter outputter = new XMLOutputter();
						outputter.getFormat().setIndent("    ");

						logMessage = "Got FMG Status Busy, Response XML: " + outputter.outputString(doc.getRootElement());
						ThreadLogger.log(Level.INFO, logger, logMessage);
						state = ServiceHost.STATUS_BUSY;
					}
				} else {
					XMLOutputter outputter = new XMLOutputter();
					outputter.getFormat().setIndent("    ");
					logMessage = "FMGManager Call for Health check failed, FMG Response: " + outputter.outputString(doc.getRootElement());
					ThreadLogger.log(Level.INFO, logger, logMessage);
					state = ServiceHost.STATUS_FAILED;
				}

			} catch (Exception e) {
				// True when the previous recorded state was not FAILED, including no record at
				// all, so a host's first failure logs at INFO and later consecutive failures at
				// DEBUG.
				boolean stateChange = !ServiceHost.STATUS_FAILED.equals(hostStateMap.get(host.getString(ServiceHost.EXTERNAL_NAME)));
				ThreadLogger.log((stateChange ? Level.INFO : Level.DEBUG), logger, "Exception in doing health check", e);
				state = ServiceHost.STATUS_FAILED;
			} finally {
				// Recorded in finally, so the next pass compares against this pass's outcome.
				hostStateMap.put(host.getString(ServiceHost.EXTERNAL_NAME), state);
				if (apiResultStream != null) {
					apiResultStream.close();
				}
				if (apiURLConnection != null) {
					apiURLConnection.disconnect();
				}
			}

			// A push is tried only on a reachable host; a failed push leaves the flag set, so it
			// is retried next pass.
			if (!ServiceHost.STATUS_FAILED.equals(state) && (isConfigUpdateRequired)) {
				if (FMGConfigManager.updateConfigsOnFMG(ctx, host)) {
					isConfigUpdateRequired = false;
				}
			}

			logMessage = "FMGManager Updating Host state on health check. Host: " + fullHostName + ", State: " + state;
			// ACTIVE results log at DEBUG to keep routine passes quiet; other states log at INFO.
			ThreadLogger.log(ServiceHost.STATUS_ACTIVE.equals(state) ? Level.DEBUG : Level.INFO, logger, logMessage);

			if (DistributedCacheManager.isUsingTerracotta()) {
				updateInCache(host, state, cpuUsage, totalCallLegs, isConfigUpdateRequired);
			} else {
					ServiceHostDAL.updateInDB(ctx, host, state, cpuUsage, totalCallLegs, ConfigProperty.fmgServerTimeout, isConfigUpdateRequired);
				}
		}

		/**
		 * Writes the polled figures into the cached HostInfo found by ID, and does nothing if the
		 * entry or the host is missing.
		 */
		private void updateInCache(Row host, String state, String cpuUsage, String totalCallLegs, boolean isConfigUpdateRequired) throws Exception {
			Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);
			if (fmgHostListObject != null && fmgHostListObject instanceof HostInfoList) {
				HostInfoList fmgHostList = (HostInfoList) fmgHostListObject;
				HostInfo hostInfo = fmgHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));
				if (hostInfo != null) {
					hostInfo.setConnections(totalCallLegs);
					hostInfo.setLoadFactor(cpuUsage);
					hostInfo.setStatus(state);
					hostInfo.setConfigUpdateRequired(isConfigUpdateRequired);
					// Only a non-FAILED state pushes expiry forward by fmgServerTimeout seconds
					// (e.g. 30 gives now + 30000 ms), so a host that keeps failing eventually
					// drops out of getHealthCheckHostsFromCache.
					if (!state.equals(ServiceHost.STATUS_FAILED)) {
						hostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmgServerTimeout) * 1000));
					}
				}
			}
		}

	}

	/**
	 * Action get-fmg-service. Batch-session callers choose the service type and host freely. Web
	 * callers must be admins or live admins of their account and must name their own test
	 * instance, and they always get LEG_SERVICE pointed at the FMS host they name.
	 */
	private static class GetFMGService extends ActionHandler {
		public String getName() {
			return "get-fmg-service";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			if (Context.BATCH_SESSION.equals(ctx.getSession())) {
				//request is from adobeMeetingServer

				String serviceType = (req.contains("service-type")) ? req.getString("service-type") : LEG_SERVICE;
				// fmg-host pins the request to one host; when it is present, exclude-host has no
				// effect in the cache path.
				String connectToHost = (req.contains("fmg-host")) ? req.getString("fmg-host") : null;
				String excludeHost = (req.contains("exclude-host")) ? req.getString("exclude-host") : null;
				resp.add("fmg", getFMGService(ctx, req, serviceType, connectToHost, excludeHost, null, null));

				String logMessage = "FMGManager FMG Service requested by Meeting Instance: " + req.getString("app-instance");
				ThreadLogger.log(Level.INFO, logger, logMessage);

			} else {
				//request is from web

				Id principalId = ctx.getUser();
				Id accountId = ctx.getAccount();

				Row adminGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS, accountId);

				//verify that user is a meeting host for this account or it is an admin
				if (!PrincipalManager.isMemberOf(ctx, principalId, adminGroup.getId(Principal.ID))) {

					Row meetingHostsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, accountId);

					if (!PrincipalManager.isMemberOf(ctx, principalId, meetingHostsGroup.getId(Principal.ID))) {
						//throw exception - Access DENIED!
						throw new StatusException.NoAccess.Denied();
					}
				}

				// Built from the caller's own account and user IDs, so a user can target only
				// their own test instance. Example: account 7, user 42 gives
				// telephonyProviderTesterApp/instances/7/42.
				String instanceName = TEST_PROVIDER_APP_NAME + "/instances/" + accountId.getDatabaseId() + "/" + principalId.getDatabaseId();
				if (!instanceName.equals(req.getString("instance-name"))) {
					//throw exception - invalid instance-name
					throw new StatusException.Invalid.Format("instance-name", 0);
				}

				String fmsHostName = req.getString("fms-host-name");
				String fmsExternalName = null;
				String fmsInternalName = null;
				try {
					// fms-host-name must resolve to an active host known to the Scheduler;
					// NoServer from that lookup is reported as a bad fms-host-name.
					Id fmsHostId = Scheduler.getActiveHostId(fmsHostName);
					fmsExternalName = Scheduler.getHostInfo(String.valueOf(fmsHostId.getDatabaseId()), ServiceHost.EXTERNAL_NAME);
					fmsInternalName = Scheduler.getHostInfo(String.valueOf(fmsHostId.getDatabaseId()), ServiceHost.NAME);
				} catch (StatusException.NoAccess.NoServer nse) {
					//throw exception - invalid fms-host-name
					throw new StatusException.Invalid.Format("fms-host-name", 0);
				}

				//send LEG_SERVICE TYPE and fmsHostName with FMS connection string while requesting service instance
				Row fmgServer = getFMGService(ctx, req, LEG_SERVICE, null, null, ConfigProperty.useInternalNamesForFmg ? fmsInternalName : fmsExternalName, instanceName);
				resp.add("fmg", fmgServer);

				String logMessage = "FMGManager FMG Service requested by User: " + principalId.getDatabaseId() + ", Account-ID: " + accountId.getDatabaseId();
				ThreadLogger.log(Level.INFO, logger, logMessage);

			}

		}
	}

	/**
	 * Action get-fmg-test-instance: applies the same admin/live-admin check, then returns the
	 * connection string, instance name and host name of the next content host; these are the
	 * instance-name and fms-host-name values that get-fmg-service's web path checks.
	 */
	private static class GetFMGTestInstance extends ActionHandler {
		public String getName() {
			return "get-fmg-test-instance";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Id principalId = ctx.getUser();
			Id accountId = ctx.getAccount();

			Row adminGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS, accountId);

			//verify that user is a meeting host for this account or it is an admin
			if (!PrincipalManager.isMemberOf(ctx, principalId, adminGroup.getId(Principal.ID))) {

				Row meetingHostsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, accountId);

				if (!PrincipalManager.isMemberOf(ctx, principalId, meetingHostsGroup.getId(Principal.ID))) {
					//throw exception - Access DENIED!
					throw new StatusException.NoAccess.Denied();
				}
			}

			Row connectionInfoRow = Row.emptyRow();

			String instanceName = TEST_PROVIDER_APP_NAME + "/instances/" + accountId.getDatabaseId() + "/" + principalId.getDatabaseId();

			Row fmsHostInfo = DataManager.getNextContentHost();

			connectionInfoRow.set("connection-string", DataManager.getConnectionStringForHost(ctx, fmsHostInfo, accountId));
			connectionInfoRow.set("instance-name", instanceName);
			connectionInfoRow.set("fms-host-name", fmsHostInfo.getString(ServiceHost.NAME));

			resp.add("instance-info", connectionInfoRow);

			String logMessage = "FMGManager FMG Test Instance requested by User: " + principalId.getDatabaseId() + ", Account-ID: " + accountId.getDatabaseId();
			ThreadLogger.log(Level.INFO, logger, logMessage);

		}
	}

	/**
	 * Action fmg-host-list: returns the same hosts the health thread would poll, from the cache or
	 * the database.
	 */
	private static class FMGHostList extends ActionHandler {
		public String getName() {
			return "fmg-host-list";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "PLATFORM_FRAMEWORK";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Rows fmgHosts = null;
			
			if (DistributedCacheManager.isUsingTerracotta()) {
				fmgHosts = getHealthCheckHostsFromCache(ctx);
			} else {
					fmgHosts = getHealthCheckHostsFromDB(ctx);
				}
			
			resp.add("fmg-hosts", "fmg-host", fmgHosts);
		}
	}

	/**
	 * Action fmg-register makes two passes over the first fmg-host-name-count rows. The validation
	 * pass can reject the request before anything is written. The second pass removes or registers
	 * each host in the database and, in cache mode, in the cached list.
	 */
	private static class FMGReg extends ActionHandler {
		public String getName() {
			return "fmg-register";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "PLATFORM_FRAMEWORK";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			//validation
			int count = req.getCount("fmg-host-name");

			// Rows are consumed in order; only the first count of them are processed.
			Iterator<Row> iter = req.getRows().iterator();
			List<String> hostNames = new ArrayList<String>();

			for (int i = 0; i < count; ++i) {
				ActionRequest curRequest = (ActionRequest) iter.next();

				// Names are lower-cased, so duplicate checks and later lookups ignore case.
				String name = curRequest.getString("fmg-host-name").toLowerCase();

				String externalName = "";
				if (curRequest.contains("external-name")) {
					externalName = curRequest.getString("external-name");
				}

				// Removal rows skip the format, duplicate and length checks.
				if (!(curRequest.contains("remove-host") && curRequest.getBoolean("remove-host"))) {

					// The patterns also accept an empty string; an empty name is rejected below,
					// while an empty external name passes.
					if (!name.matches("[a-zA-Z0-9.-]*")) {
						throw new StatusException.Invalid.Format(ServiceHost.NAME, 0);
					}
					if (!externalName.matches("[a-zA-Z0-9.-]*")) {
						throw new StatusException.Invalid.Format(ServiceHost.EXTERNAL_NAME, 0);
					}

					// Example: rows host1 and HOST1 both become host1, and the second fails as
					// Duplicate.
					if (hostNames.contains(name)) {
						throw new StatusException.Invalid.Duplicate(ServiceHost.NAME, 0);
					}
					hostNames.add(name);

					if (name.length() == 0) {
						throw new StatusException.Invalid.Missing(ServiceHost.NAME, 0);
					}
					// Accepted length is 1 to 60 characters.
					if (name.length() > 60) {
						throw new StatusException.Invalid.Range(ServiceHost.NAME, 0, 1, 60);
					}
				}

			}

			//insert, update or remove the host info in db
			iter = req.getRows().iterator();
			for (int i = 0; i < count; ++i) {
				ActionRequest curRequest = (ActionRequest) iter.next();

				String name = curRequest.getString("fmg-host-name").toLowerCase();

				String externalName = null;

				// The external name is the request value if given, else the host.<name> property
				// lower-cased, else null; null leaves a cached entry's external name unchanged.
				Map<String, String> config = ConfigProperty.getPropertyMap();
				if (!curRequest.contains("external-name")) {
					if (config.containsKey("host." + name) && (config.get("host." + name) != null)) {
						externalName = config.get("host." + name).toLowerCase();
					}
				}

				if (curRequest.contains("external-name")) {
					externalName = curRequest.getString("external-name");
				}

				// requests on the console port need no password check
				if (!ctx.isConsolePort()) {
					// Off the console port, a configured non-null FMG_PASSWORD must equal each
					// row's fmg-password; the check runs inside this loop, after earlier rows have
					// been written.
					if (config.containsKey("FMG_PASSWORD")) {
						String password = config.get("FMG_PASSWORD");
						if ((password != null) && (!password.equals(curRequest.getString("fmg-password")))) {
							throw new StatusException.Invalid.Format("fmg-password", 0);
						}
					}
				}

				if (curRequest.contains("remove-host") && curRequest.getBoolean("remove-host")) {
					// Removed from the database first, then from the cached list.
					ServiceHostDAL.removeHostFromDB(ctx, name, ServiceHost.TYPE_FMG);
					if (DistributedCacheManager.isUsingTerracotta()) {
						removeHostFromCache(ctx, name);
					}
				} else {
						// The returned ID keys a new cache entry when the host is not yet cached.
						long hostId = ServiceHostDAL.registerFMGInDB(ctx, curRequest, resp, name, externalName, fMGRegistrationLock);
						if (DistributedCacheManager.isUsingTerracotta()) {
							registerInCache(ctx, curRequest, resp, name, externalName, hostId);
						}
					}
			}
		}

		/**
		 * Does nothing when the cache entry is absent; the next reader rebuilds the list from the
		 * database, which no longer holds the host.
		 */
		private void removeHostFromCache(Context ctx, String name) throws Exception {

			Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);
			HostInfoList fmgHostList = null;

			if (fmgHostListObject != null && fmgHostListObject instanceof HostInfoList) {
				fmgHostList = (HostInfoList) fmgHostListObject;
				HostInfo hostInfo = fmgHostList.getHostInfoByName(name);
				if (hostInfo != null) {
					fmgHostList.remove(hostInfo);
				}
			}
		}

		/**
		 * For a cached host, extends expiry by fmgServerTimeout seconds, updates the external name
		 * if given, and flags a config push. For a new host, adds an entry, and for a missing
		 * cache entry, rebuilds the whole list from the database instead.
		 */
		private void registerInCache(Context ctx, ActionRequest req, ActionResponse resp, String name, String externalName, long hostId) throws Exception {

			Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);
			HostInfoList fmgHostList = null;

			if (fmgHostListObject != null && fmgHostListObject instanceof HostInfoList) {
				fmgHostList = (HostInfoList) fmgHostListObject;
				HostInfo registerHostInfo = fmgHostList.getHostInfoByName(name);
				if (registerHostInfo != null) {
					registerHostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmgServerTimeout) * 1000));

					if (externalName != null) {
						registerHostInfo.setExternalName(externalName);
					}
					registerHostInfo.setConfigUpdateRequired(true);
				} else {
					// A new entry starts BUSY with zero load, so callers are not offered it until
					// a health pass finds it NORMAL.
					registerHostInfo = new HostInfo(String.valueOf(hostId));
					registerHostInfo.setConnections("0");
					registerHostInfo.setLoadFactor("0");
					registerHostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmgServerTimeout) * 1000));

					if (externalName != null) {
						registerHostInfo.setExternalName(externalName);
					}
					registerHostInfo.setName(name);
					registerHostInfo.setStatus(ServiceHost.STATUS_BUSY);
					registerHostInfo.setType(ServiceHost.TYPE_FMG);

					registerHostInfo.setConfigUpdateRequired(true);
					fmgHostList.add(registerHostInfo);
				}
			} else {
				fmgHostList = initHostCacheFromDB(ctx);
			}
		}
	}

	/**
	 * Builds the list from the database's health-check hosts and stores it under
	 * FMG_HOST_LIST_KEY, replacing any entry there. Readers call it lazily when the entry is
	 * missing, and registerInCache does too.
	 */
	protected static HostInfoList initHostCacheFromDB(Context ctx) throws Exception {

		Rows dbHosts = getHealthCheckHostsFromDB(ctx);

		HostInfoList cacheHosts = new HostInfoList("fmg-host-list");
		Iterator<Row> hostIterator = dbHosts.iterator();
		while (hostIterator.hasNext()) {
			Row hostRow = hostIterator.next();
			HostInfo hostInfo = new HostInfo(hostRow);
			// ACTIVE hosts are demoted to BUSY, so none is handed out until the health thread
			// confirms it again.
			if (ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus())) {
				hostInfo.setStatus(ServiceHost.STATUS_BUSY);
			}
			cacheHosts.add(hostInfo);
		}

		DistributedCacheManager.getCache("host-list").put(HostInfoListKey.FMG_HOST_LIST_KEY, cacheHosts);

		return cacheHosts;
	}
}
