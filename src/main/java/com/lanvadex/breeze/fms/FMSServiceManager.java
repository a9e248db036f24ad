/*
 * Serves streaming-server (FMS) host data to three action handlers: a host listing, a host
 * registration and a free-host lookup. It also runs a background thread that polls each host's
 * admin stats URL and records its status, CPU load and connection count. When
 * DistributedCacheManager reports Terracotta, host state lives in the shared "host-list" cache
 * under one HostInfoList; otherwise every read and write goes through ServiceHostDAL. A missing
 * cache entry is rebuilt from the database by initHostCacheFromDB. Health checks run only while
 * this node is the scheduler controller; stateChanged flips doHealthCheck and starts or wakes the
 * thread.
 */
package com.lanvadex.breeze.fms;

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
import com.lanvadex.breeze.aws.AWSServerPoolManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.builder.SchedulerListener;
import com.lanvadex.breeze.cache.key.HostInfoKey;
import com.lanvadex.breeze.cache.key.HostInfoListKey;
import com.lanvadex.breeze.cache.vo.HostInfo;
import com.lanvadex.breeze.cache.vo.HostInfoFMGLoadComparator;
import com.lanvadex.breeze.cache.vo.HostInfoList;
import com.lanvadex.breeze.log.ThreadLogger;
import com.lanvadex.breeze.model.AWSServerInfo;
import com.lanvadex.breeze.model.ServiceHost;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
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
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Lifecycle hooks from ActionDispatcher (init, startup, shutdown) manage the single health-check
 * thread, and the SchedulerListener callback turns checking on or off as controller status moves
 * between nodes.
 */
public class FMSServiceManager extends ActionDispatcher implements SchedulerListener {
	private static final Logger logger = LogManager.getLogger(FMSServiceManager.class);

	/**
	 * Passed into ServiceHostDAL.registerFMSInDB, so host registrations from every request thread
	 * go through the same monitor.
	 */
	public static final Object nodeRegistrationLock = new Object();
	/**
	 * Held by startup and stateChanged while they test and replace healthCheckThread, so two
	 * callers cannot both see null and start two threads.
	 */
	public static final Object healthCheckThreadCreationLock = new Object();
	/**
	 * Milliseconds between the starts of two check cycles; the 5000 default is replaced by
	 * FMS_HEALTH_CHECK_INTERVAL when that property is set.
	 */
	private static long healthCheckInterval = 5 * 1000;
	/**
	 * Passed to the DAL health-check host queries; it must be configured, because Integer.parseInt
	 * of a missing property throws and class initialisation fails.
	 */
	private static long expiredFMSHealthCheckDuration;
	private FMSHealthCheck healthCheckThread = null;
	// if true we will perform health check activity.
	private boolean doHealthCheck = false;
	/**
	 * Set when the instance is created, so the first cycle waits a full interval before probing
	 * any host.
	 */
	private long lastCheckTime = System.currentTimeMillis();
	
	static {
		new GetFreeFMS();
		new FMSHostRegister();
		new FMSHostList();
		
		// A configured interval is parsed as whole milliseconds, e.g. "10000" for ten seconds;
		// when it is absent, the default is written back into the shared property map so later
		// readers see the value in use.
		Map<String, String> properties = ConfigProperty.getPropertyMap();
		if (properties.containsKey("FMS_HEALTH_CHECK_INTERVAL")){
			healthCheckInterval = Integer.parseInt(properties.get("FMS_HEALTH_CHECK_INTERVAL"));
		}else{
			properties.put("FMS_HEALTH_CHECK_INTERVAL", Long.toString(healthCheckInterval));
		}
		expiredFMSHealthCheckDuration = Integer.parseInt(properties.get("EXPIRED_STREAMING_FMS_HEALTH_CHECK_DURATION"));
	}
	
	/**
	 * return a string with concatenated &param=value1&param1=value2
	 * @param vars
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String buildParamString(Map<String, Object> vars)
	throws UnsupportedEncodingException {
		StringBuilder req = new StringBuilder();
		for (Map.Entry<String, Object> entry : vars.entrySet()) {
			if (entry.getValue() instanceof String[]) {
				for (String val : (String[])entry.getValue()) {
					req.append("&" + entry.getKey() + "=" + URLEncoder.encode(val, "UTF-8"));
				}
			} else {
				req.append("&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
			}
		}
		return req.toString();
	}
	

	/**
	 * Chooses the data source per call: the cache path returns matching active hosts sorted by
	 * load, and the database path leaves filtering and counting to ServiceHostDAL.
	 */
	public static Rows getFreeFMS(Context ctx, String connectToHost, String excludeHost, long serverCount) throws Exception {
		Rows hosts = null;
		if(DistributedCacheManager.isUsingTerracotta()){
			hosts = getActiveHostsFromCache(ctx, connectToHost, excludeHost, serverCount);
		}else{
			hosts = ServiceHostDAL.getActiveFMSHostsFromDB(ctx, connectToHost, excludeHost, serverCount);
		}
		return hosts;
	}
	
	/**
	 * Increments the requested connections for the host in the hostList cache.
	 * @param host
	 * @throws Exception
	 */
	private static void incrementRequestedConnectionsInCache(Row host) throws Exception{
		HostInfoList fmsHostList = null;
		Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
		if(fmsHostListObject != null && (fmsHostListObject instanceof HostInfoList)){
			fmsHostList = (HostInfoList)fmsHostListObject;
			HostInfo hostInfo = fmsHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));
			if(hostInfo != null){
				hostInfo.incrementRequestedConnections();
			}
		}
	}
	
	
	/**
	 * Under BAMA the flag stays false and no scheduler listener is added, so this node never
	 * performs checks.
	 */
	@Override
	public void init() throws Exception {
		super.init();
		// check with the scheduler if it should perform healthcheck activity.
		if(!ConfigProperty.isBAMA) {
			doHealthCheck = Scheduler.isController();
			Scheduler.addSchedulerListener(this);
		}
	}
	
	/**
	 * The thread starts even when this node is not controller; it then idles in hour-long sleeps
	 * until stateChanged sets doHealthCheck and interrupts it.
	 */
	@Override
	public void startup(Context ctx) throws Exception {
		if(!ConfigProperty.isBAMA) {
			synchronized (healthCheckThreadCreationLock) {
				if(healthCheckThread == null){
					ThreadLogger.log(Level.INFO, logger, "FMSServiceManager Starting FMS Health Check Thread");
					healthCheckThread = new FMSHealthCheck();
					healthCheckThread.start();
				}
			}
		}
	}

	/**
	 * shuttingDown must be set before interrupt, because the run loop treats an interrupt without
	 * that flag as a wake-up and keeps looping.
	 */
	@Override
	protected void shutdown(Context ctx) throws Exception {
		if (healthCheckThread != null && healthCheckThread.isAlive()) {
			healthCheckThread.shuttingDown = true;
			healthCheckThread.interrupt();
			healthCheckThread = null;
		}
	}
	
	/*
	 * Scheduler Interface Implementations
	 */
	public void stateChanged(boolean isScheduler) {
		String logMessage = "FMSServiceManager Scheduler state changed.";
		ThreadLogger.log(Level.INFO, logger, logMessage);
		if (doHealthCheck != isScheduler) {
			doHealthCheck = isScheduler;
			logMessage = "FMSServiceManager Changing Health Check activity, doHealthCheck: " + doHealthCheck;
			ThreadLogger.log(Level.INFO, logger, logMessage);
			if (doHealthCheck) {
				synchronized (healthCheckThreadCreationLock) {
					if (healthCheckThread == null || !healthCheckThread.isAlive()) {
						ThreadLogger.log(Level.INFO, logger, "FMSServiceManager Starting new FMS Health Check Thread");
						healthCheckThread = new FMSHealthCheck();
						healthCheckThread.start();
					} else {
						// After this interrupt, waitTime is computed from a lastCheckTime set
						// before the hour sleep. For example, 5000 minus 600000 ms elapsed is
						// negative, so the check runs at once.
						healthCheckThread.interrupt();
					}
				}
			}
		}
	}
	
	/**
	 * Get all fms hosts to perform health check.
	 * @param healthCheckContext
	 * @return
	 * @throws Exception
	 */
	protected static Rows getHealthCheckHostsFromCache(Context healthCheckContext) throws Exception{
		List<Row> hosts = new ArrayList<Row>();
		HostInfoList fmsHostList = null;
		Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
		if(fmsHostListObject != null && (fmsHostListObject instanceof HostInfoList)){
			fmsHostList = (HostInfoList)fmsHostListObject;
		}else{
			// init and get the hostlist from db.
			fmsHostList = initHostCacheFromDB(healthCheckContext);
		}
		for(HostInfo hostInfo: fmsHostList.getAllHostInfo()){
			hosts.add(hostInfo.toRow());
		}
		return Rows.getRows(hosts);
	}
	
	/**
	 * Get all fms hosts from db and insert to cache.
	 * @param ctx
	 * @return
	 * @throws Exception
	 */
	protected static HostInfoList initHostCacheFromDB(Context ctx) throws Exception{
		Rows dbHosts = ServiceHostDAL.getFMSHealthCheckHostsFromDB(ctx, expiredFMSHealthCheckDuration);
		HostInfoList cacheHosts = new HostInfoList("fms-host-list");
		for (Iterator<Row> hostIterator = dbHosts.iterator(); hostIterator.hasNext(); ) {
			Row hostRow = hostIterator.next();
			HostInfo hostInfo = new HostInfo(hostRow);
			if (ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus())){
				hostInfo.setStatus(ServiceHost.STATUS_BUSY);
			}
			cacheHosts.add(hostInfo);
		}
		DistributedCacheManager.getCache("host-list").put(HostInfoListKey.FMS_HOST_LIST_KEY, cacheHosts);
		return cacheHosts;
	}
	
	/**
	 * Get active fms hosts from cache, sorted by load.
	 * @param ctx
	 * @return
	 * @throws Exception
	 */
	private static Rows getActiveHostsFromCache(Context ctx, String connectToHost, String excludeHost, long topCount) throws Exception{
		List<Row> hosts = new ArrayList<Row>();
		HostInfoList fmsHostList = null;
		Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
		if(fmsHostListObject != null && (fmsHostListObject instanceof HostInfoList)){
			fmsHostList = (HostInfoList)fmsHostListObject;
		}else{
			// init and get the hostlist from db.
			fmsHostList = initHostCacheFromDB(ctx);
		}
		
		if (connectToHost != null) {
			HostInfo connectToHostInfo = fmsHostList.getHostInfoByName(connectToHost);
			if(connectToHostInfo != null){
				if (ServiceHost.STATUS_ACTIVE.equals(connectToHostInfo.getStatus())){
					hosts.add(connectToHostInfo.toRow());
				}
			}
		} else {
			List<HostInfo> activeHostList = new ArrayList<HostInfo>();
			for(HostInfo hostInfo: fmsHostList.getAllHostInfo()){
				// A null excludeHost excludes nothing; the match is exact, case-sensitive string
				// equality on the host name.
				if ((excludeHost == null || !excludeHost.equals(hostInfo.getName()))
						&& (ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus()))){
					activeHostList.add(hostInfo);
				}
			}
			Collections.sort(activeHostList, new HostInfoFMGLoadComparator());
			for(HostInfo activeHostInfo: activeHostList){
				hosts.add(activeHostInfo.toRow());
			}
		}
		return Rows.getRows(hosts);
	}

	/**
	 * An inner, non-static thread, so it reads and writes the outer instance's doHealthCheck and
	 * lastCheckTime directly.
	 */
	class FMSHealthCheck extends Thread {
		/**
		 * Set only by shutdown; it lets the InterruptedException handler tell a stop request from
		 * a stateChanged wake-up.
		 */
		protected boolean shuttingDown = false;

		public FMSHealthCheck(){
			super("fms-health-check");
		}
		
		public void run() {
			ThreadLogger.setThreadLogger(LogManager.getLogger("FMS_HEALTH_CHECK"));
			while (true) {
				try {
					// Spaces cycle starts by the interval. For example, with a 5000 ms interval
					// and a cycle that began 2000 ms ago, it sleeps 3000 ms; a cycle longer than
					// the interval gets no sleep.
					long waitTime = healthCheckInterval - (System.currentTimeMillis() - lastCheckTime);
					if (waitTime > 0) {
						Thread.sleep(waitTime);
					}
					// Stamped before the work, so the interval is measured from start to start,
					// not from the end of a cycle.
					lastCheckTime = System.currentTimeMillis();
					if (!doHealthCheck) {
						Thread.sleep(60 * 60 * 1000);	// 1 hour
						continue;
					}
					Rows hosts = null;
					Context healthCheckContext = null;
					try{
						if(ConfigProperty.enableFMSHealthCheckLogs){
							ThreadLogger.log(Level.DEBUG, logger, "FMSServiceManager Performing Health Check ");
						}
						// A fresh context for each cycle, closed in the finally block whether the
						// cycle succeeds or not.
						healthCheckContext = new Context("fms-health-check");
						if(DistributedCacheManager.isUsingTerracotta()){
							hosts = FMSServiceManager.getHealthCheckHostsFromCache(healthCheckContext);
						}else{
							hosts = ServiceHostDAL.getFMSHealthCheckHostsFromDB(healthCheckContext, expiredFMSHealthCheckDuration);
						}
						if(ConfigProperty.enableFMSHealthCheckLogs){
							ThreadLogger.log(Level.DEBUG, logger, "FMSServiceManager Performing Health Check ");
						}
						for (Iterator<Row> iter = hosts.iterator(); iter.hasNext(); ) {
							Row host = iter.next();
							updateHost(healthCheckContext,host);
						}
						// AWS pool hosts are always read from the database, even in cache mode,
						// and are probed after the regular hosts.
						if(ConfigProperty.performAwsStreamingServerHealthCheck) {
							hosts = AWSServerPoolManager.getFMSHealthCheckHostsFromDB(healthCheckContext, expiredFMSHealthCheckDuration);
							for (Iterator<Row> iter = hosts.iterator(); iter.hasNext(); ) {
								Row host = iter.next();
								updateHost(healthCheckContext,host);
							}
						}
					}catch(Exception e){
						if(ConfigProperty.enableFMSHealthCheckLogs){
							ThreadLogger.log(Level.INFO, logger, "FMSServiceManager Exception during health check: ", e);
						}
					}finally{
						try{
							healthCheckContext.close();
						}catch(Exception e){
							if(ConfigProperty.enableFMSHealthCheckLogs){
								ThreadLogger.log(Level.INFO, logger, "FMSServiceManager Exception on closing health check context: ", e);
							}
						}
					}
				} catch (InterruptedException ex) {
					if (shuttingDown) {
						ThreadLogger.log(Level.INFO, logger, "FMS Service Health Check thread interrupted, stopping...");
						break;
					}
				} catch (Exception e1) {
					if(ConfigProperty.enableFMSHealthCheckLogs){
						ThreadLogger.log(Level.INFO, logger, "FMSServiceManager Unexpected Exception in health check thread: ", e1);
					}
				}
			}
		}
	
		/**
		 * Probes one host's admin endpoint, turns the reply into a state (ACTIVE or FAILED) plus
		 * CPU and connection figures, then writes them to the cache, the database, or the AWS
		 * pool.
		 */
		private void updateHost(Context ctx, Row host)
		throws Exception {
			/**
			 * SERVER STATE
			 * Calling the getServerStats api of the FMS tells us:
			 * 1. Server is up if we get a success response.
			 * 2. Load Factor (CPU Usage).
			 * 3. Number of normal connections.
			 * 
			 * Format:
			 * http://<host>:<admin-port>/admin/getServerStats?auser=<user>&apswd=<password>
			 */
			
			String awsHostId = null;
			// Reading the AWS id from a row that lacks that column may throw; the exception is
			// swallowed so awsHostId stays null, which later picks the regular database update.
			try{
				awsHostId = host.getString(AWSServerInfo.ID);//This will be null for non-AWS fms servers
			}catch(Exception e){
				// do nothing
			}
			String fullHostName = null;
			// The internal NAME is used when useInternalNamesForFMS is set or the external name is
			// null or empty; for example, an external name of "" falls back to NAME.
			final String externalHostName = host.contains(ServiceHost.EXTERNAL_NAME) ? host.getString(ServiceHost.EXTERNAL_NAME) : null;
			if( (ConfigProperty.useInternalNamesForFMS) || (externalHostName == null) || (externalHostName.length() <= 0) ){
				fullHostName = host.getString(ServiceHost.NAME);
			}
			else{
				fullHostName = externalHostName;
			}

			// Admin credentials travel in the query string, so only the separately built log URL
			// below, with a masked password, is ever logged.
			String urlString = "http://" + fullHostName + ":" + ConfigProperty.fmsAdminPort +
					"/admin/getServerStats?auser=" + ConfigProperty.fmsAdminUser + "&apswd=" + ConfigProperty.fmsAdminPassword;

			URL apiURL = new URL(urlString);

			if (ConfigProperty.enableFMSHealthCheckLogs){
				String urlStringForLog = "http://" + fullHostName + ":" + ConfigProperty.fmsAdminPort +
							"/admin/getServerStats?auser=" + ConfigProperty.fmsAdminUser + "&apswd=xxxxxx";
				ThreadLogger.log(Level.DEBUG, logger, "FMSServiceManager Firing health check request with URL: " + urlStringForLog);
			}
			// These defaults are what get stored when the probe fails: a load of "0" and a
			// connection count of "0". The try/catch below sets state to ACTIVE or FAILED before
			// any update runs.
			String state							= null;
			String cpuUsage							= "0";
			String normalConnections				= "0";
			// Defaults to true when the row lacks the flag or it cannot be read as a boolean.
			boolean isConfigUpdateRequired			= true;
			try { isConfigUpdateRequired = host.getBoolean(ServiceHost.CONFIG_UPDATE_REQUIRED); } catch (Exception ignore) {}

			InputStream apiResultStream = null;
			HttpURLConnection apiURLConnection = null;
			try{
				apiURLConnection = (HttpURLConnection)apiURL.openConnection();
				// The connect and read limits of 5 seconds each bound how long one unresponsive
				// host can stall the loop, since hosts are probed one after another.
				apiURLConnection.setReadTimeout(5 * 1000);
				apiURLConnection.setConnectTimeout(5 * 1000);
				apiURLConnection.setDoOutput(false);
				apiURLConnection.connect();

				apiResultStream = apiURLConnection.getInputStream();

				// Expected: root with a "code" child and a "data" child holding cpu_Usage and io/normal_connects.
				SAXBuilder builder = SAXParserFactory.getSAXBuilder(false);
				Document doc = builder.build(apiResultStream);
				Element responseElement = doc.getRootElement();
				Element statusElement = responseElement.getChild("code");

				// Only this code, compared case-insensitively, counts as success. If the data,
				// cpu_Usage, io or normal_connects elements are missing, a NullPointerException is
				// thrown, caught below, and the host is marked FAILED.
				if(statusElement.getText().equalsIgnoreCase("NetConnection.Call.Success")){
					Element dataElement = responseElement.getChild("data");
					Element cpuUsageElement = dataElement.getChild("cpu_Usage");
					Element ioElement = dataElement.getChild("io");
					Element connectionCountElement = ioElement.getChild("normal_connects");

					cpuUsage = cpuUsageElement.getText();
					normalConnections = connectionCountElement.getText();
					state = ServiceHost.STATUS_ACTIVE;
				}else{
					if (ConfigProperty.enableFMSHealthCheckLogs){
						// The full response body is logged so the failure code the server returned
						// can be seen.
						ThreadLogger.log(Level.INFO, logger, "FMSServiceManager Call for Health check failed, FMS server response: " + new XMLOutputter().outputString(doc.getRootElement()));
					}
					state = ServiceHost.STATUS_FAILED;
				}
			} catch (Exception e) {
				if (ConfigProperty.enableFMSHealthCheckLogs) {
					ThreadLogger.log(Level.INFO, logger, "Exception thrown", e);
				}
				state = ServiceHost.STATUS_FAILED;
			} finally{
				if( apiResultStream != null ){
					apiResultStream.close();
				}
				if(apiURLConnection != null){
					apiURLConnection.disconnect();
				}
			}
			if (ConfigProperty.enableFMSHealthCheckLogs){
				ThreadLogger.log(Level.INFO, logger, "FMSServiceManager Updating Host state on health check. Host: " + fullHostName + ", State: " + state);
			}
			// In cache mode, regular and AWS rows both go to updateInCache. Only the database path
			// splits on awsHostId between ServiceHostDAL and AWSServerPoolManager.
			if(DistributedCacheManager.isUsingTerracotta()){
				updateInCache(host, state, cpuUsage, normalConnections, isConfigUpdateRequired);
			}else{
				if(awsHostId == null){
					ServiceHostDAL.updateInDB(ctx, host, state, cpuUsage, normalConnections, ConfigProperty.fmsStreamingServiceTimeout, isConfigUpdateRequired);
				} else{
					AWSServerPoolManager.updateServerHealthStatus(ctx, host, state);
				}
			}
		}
		
		/**
		 * memoryUsage receives the CPU usage and totalCallLegs the normal connection count. Rows
		 * whose ID is not in the cached list, or calls made when the cache entry is absent, change
		 * nothing.
		 */
		private void updateInCache(Row host, String state, String memoryUsage, String totalCallLegs, boolean isConfigUpdateRequired) throws Exception{
			HostInfoList fmsHostList = null;
			Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
			if(fmsHostListObject != null && (fmsHostListObject instanceof HostInfoList)){
				fmsHostList = (HostInfoList)fmsHostListObject;
				HostInfo hostInfo = fmsHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));
				if(hostInfo != null){
					hostInfo.setConnections(totalCallLegs);
					// Requested connections are reset to "0" each time a fresh connection count is
					// stored.
					hostInfo.setRequestedConnections("0");
					hostInfo.setLoadFactor(memoryUsage);
					hostInfo.setStatus(state);
					hostInfo.setConfigUpdateRequired(isConfigUpdateRequired);
					// Only non-failed hosts get a new expiry. For example, a timeout of "300"
					// gives now + 300000 ms; failed hosts keep their old expiry.
					if(!state.equals(ServiceHost.STATUS_FAILED)){
						hostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmsStreamingServiceTimeout) * 1000));
					}
				}
			}
		}
	}

  	/**
  	 * Lists every known host, whatever its status, under "fms-hosts"/"fms-host", using the same
  	 * source choice as the health check.
  	 */
  	private static class FMSHostList extends ActionHandler {

      	public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      		Rows fmsHosts = null;
    		if(DistributedCacheManager.isUsingTerracotta()){
    			fmsHosts = FMSServiceManager.getHealthCheckHostsFromCache(ctx);
    		}else{
    			fmsHosts = ServiceHostDAL.getFMSHealthCheckHostsFromDB(ctx, expiredFMSHealthCheckDuration);
    		}
    		resp.add("fms-hosts", "fms-host", fmsHosts);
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

      	public String getName() {
      		return "fms-host-list";
      	}
	}

  	/**
  	 * Processes the request rows in two passes. The first validates every non-removal row, so one
  	 * bad row rejects the whole batch before any database or cache write. The second removes or
  	 * registers each host.
  	 */
  	private static class FMSHostRegister extends ActionHandler {

      	public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      		// The number of fms-host-name values sets how many rows both loops take from getRows,
      		// each iteration using the next row.
      		final int count = req.getCount("fms-host-name");
			Iterator<Row> iter = req.getRows().iterator();
			List<String> hostNames = new ArrayList<String>();
      		for (int i = 0; i < count; i++) {
      			ActionRequest curRequest = (ActionRequest) iter.next();
          		// Names are lowercased, so the duplicate check and later lookups ignore case;
          		// "Host1" and "host1" collide.
          		String name = curRequest.getString("fms-host-name").toLowerCase();
          		String externalName = "";
          		if (curRequest.contains("external-name")) {
          			externalName = curRequest.getString("external-name");
          		}
          		// Removal rows skip every check below, including the duplicate check, and are not
          		// added to hostNames.
          		if (curRequest.contains("remove-host") && curRequest.getBoolean("remove-host")) continue;
          		// Only letters, digits, dots and hyphens are allowed, so "stream_1" fails here.
          		// The empty string passes this regex and is caught by the length check below.
          		if (!name.matches("[a-zA-Z0-9.-]*")) {
          			throw new StatusException.Invalid.Format(ServiceHost.NAME, 0);
          		}
          		if (!externalName.matches("[a-zA-Z0-9.-]*")) {
          			throw new StatusException.Invalid.Format(ServiceHost.EXTERNAL_NAME, 0);
          		}
          		if (hostNames.contains(name)) {
          			throw new StatusException.Invalid.Duplicate(ServiceHost.NAME, 0);
          		}
				hostNames.add(name);
                // Names must be 1 to 60 characters long after lowercasing.
                if (name.length() == 0)  {
                    throw new StatusException.Invalid.Missing(ServiceHost.NAME, 0);
                }
                if (name.length() > 60) {
                    throw new StatusException.Invalid.Range(ServiceHost.NAME, 0, 1, 60);
                }
      		}
			iter = req.getRows().iterator();
      		for (int i = 0; i < count; i++) {
      			ActionRequest curRequest = (ActionRequest) iter.next();
          		String name = curRequest.getString("fms-host-name").toLowerCase();
          		String externalName = null;
            	Map<String, String> config = ConfigProperty.getPropertyMap();
              	// When the request has no external-name, a property "host.<name>" supplies one,
              	// lowercased. A value given in the request wins and keeps its case; with neither,
              	// externalName stays null.
              	if (!curRequest.contains("external-name") && config.containsKey("host." + name) && config.get("host." + name) != null) {
              		externalName = config.get("host." + name).toLowerCase();
              	}
          		if (curRequest.contains("external-name")) {
          			externalName = curRequest.getString("external-name");
          		}
              	// handle removal
          		long hostId = 0;
              	if (curRequest.contains("remove-host") && curRequest.getBoolean("remove-host")) {
              		// Remove host from database as well as cache
              		ServiceHostDAL.removeHostFromDB(ctx, name, ServiceHost.TYPE_FMS);
              		if(DistributedCacheManager.isUsingTerracotta()){
              			removeHostFromCache(ctx, name);
              		}
              	}
              	else{
              		// Register host into database and get hostId
              		hostId = ServiceHostDAL.registerFMSInDB(ctx, curRequest, resp, name, externalName, nodeRegistrationLock);
              		// Register host into cache
              		if(DistributedCacheManager.isUsingTerracotta()){
              			registerInCache(ctx, curRequest, resp, name, externalName, hostId);
              		}
          		}
      		}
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

      	public String getName() {
      		return "fms-host-register";
      	}

      	/**
      	 * An existing host with this name gets a new expiry, a new external name if one was given,
      	 * and the config-update flag; its status is left unchanged. A new host enters as BUSY with
      	 * zero load until a health check promotes it. With no cache entry, the whole list is
      	 * rebuilt from the database instead of adding this host directly.
      	 */
      	private void registerInCache(Context ctx, ActionRequest req, ActionResponse resp, String name, String externalName, long hostId) throws Exception{
      		HostInfoList fmsHostList = null;
      		Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
      		if(fmsHostListObject != null && (fmsHostListObject instanceof HostInfoList)){
      			fmsHostList = (HostInfoList)fmsHostListObject;
      			HostInfo registerHostInfo = fmsHostList.getHostInfoByName(name);
      			if(registerHostInfo != null){
      				// If host with this name already exists, then just update its date expired, external name and set flag for getting config update
      				registerHostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmsStreamingServiceTimeout) * 1000));
      				if(externalName != null){
      					registerHostInfo.setExternalName(externalName);
      				}
      				registerHostInfo.setConfigUpdateRequired(true);
      			}else{
      				// If host with this name does not exist, then create a new host Info object, put it in cache and 
      				// set a flag for getting the config update
                	registerHostInfo = new HostInfo(String.valueOf(hostId));
                	registerHostInfo.setConnections("0");
                	registerHostInfo.setLoadFactor("0");
                	registerHostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmsStreamingServiceTimeout) * 1000));
                	if(externalName != null){
                		registerHostInfo.setExternalName(externalName);
                	}
                	registerHostInfo.setName(name);
                	registerHostInfo.setStatus(ServiceHost.STATUS_BUSY);
                	registerHostInfo.setType(ServiceHost.TYPE_FMS);
                	registerHostInfo.setConfigUpdateRequired(true);
                	fmsHostList.add(registerHostInfo);
      			}
      		}else{
      			// No cache exists yet, init cache with existing db hosts.
      			fmsHostList = initHostCacheFromDB(ctx);
      		}
      	}
      	
      	/**
      	 * Does nothing when the cache entry or a host of that name is absent.
      	 */
      	private void removeHostFromCache(Context ctx, String name) throws Exception{
      		HostInfoList fmsHostList = null;
      		Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
      		if(fmsHostListObject != null && (fmsHostListObject instanceof HostInfoList)){
      			fmsHostList = (HostInfoList)fmsHostListObject;
      			HostInfo hostInfo = fmsHostList.getHostInfoByName(name);
      			if(hostInfo != null){
      				fmsHostList.remove(hostInfo);
      			}
      		}
      	}
  }

  	/**
  	 * Returns free hosts to a client. When sco-id is present, AWS instances for that seminar and
  	 * session are tried first; a null result falls back to the regular pool. The streaming config
  	 * values are returned alongside the hosts.
  	 */
  	private static class GetFreeFMS extends ActionHandler {

  		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
  			String connectToHost = req.contains("fms-host") ? req.getString("fms-host") : null;
  			String excludeHost = req.contains("exclude-host") ? req.getString("exclude-host") : null;
			// A positive server-count is used as given; a missing, zero or negative one falls back
			// to streamingFMSBatchSize. For example, server-count 0 yields the batch size.
			long serverCount = req.contains("server-count") ?
					(req.getLong("server-count")>0)?
					req.getLong("server-count"):ConfigProperty.streamingFMSBatchSize
					: ConfigProperty.streamingFMSBatchSize;
			Id seminarId = null;
			long seminarSessionId = 0;
			if (req.contains("sco-id")){
				seminarId = req.getId("sco-id");
			}
			// A seminar-session-id that cannot be read as a long is ignored, leaving the session
			// id at 0.
			if (req.contains("seminar-session-id")) {
				try {
					seminarSessionId = req.getLong("seminar-session-id");
				} catch (Exception e) {}
			}
			Rows freeFMSServers = null;
			if (seminarId != null) {
				freeFMSServers = AWSServerPoolManager.getFreeAWSInstances(ctx, seminarId, seminarSessionId);
			}
			if (freeFMSServers == null) {
				freeFMSServers = FMSServiceManager.getFreeFMS(ctx, connectToHost, excludeHost, serverCount);
			}
  			resp.add("hosts", freeFMSServers);
			// Sends the refresh threshold, batch size and streaming port with every reply, so
			// clients get the current settings each time they ask for hosts.
			final Row row = Row.emptyRow();
			row.set("FMSCount", ConfigProperty.streamingFMSRefreshThreshHold);
			row.set("FMSBatchSize", ConfigProperty.streamingFMSBatchSize);
			row.set("FMSStreamingPort", ConfigProperty.fmsStreamingPort);
			resp.add("StreamingFMSConfig", row);
  		}

  		public int getUpdate() {
  			return 1;
  		}

  		@Override
  		public long getAccess() {
  			return 5L;
  		}

  		@Override
  		public String getModuleId() {
  			return "PLATFORM_FRAMEWORK";
  		}

  		@Override
  		public String getName() {
  			return "get-fms-service";
  		}

  	}

}
