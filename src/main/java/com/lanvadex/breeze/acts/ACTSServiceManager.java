/*
 * Keeps track of ACTS hosts and hands one of them out to a meeting: hosts are registered or
 * removed through the acts-host-register action, listed through acts-host-list and picked through
 * get-acts-service. Host records live in the database through ServiceHostDAL, or in a shared
 * HostInfoList in the host-list cache when DistributedCacheManager reports Terracotta;
 * registration and removal always write the database and also update the cache in that mode. A
 * background thread polls each host's /healthCheck endpoint on the admin port, but only while this
 * node is the scheduler, and writes back status and load. Selection asks candidate hosts in order
 * to launch a republisher for the meeting's RTMP URL, returns the first that answers HTTP 200 and
 * raises its requested-connection count. In cache mode, newly registered or reloaded hosts are
 * marked busy, so they are offered only after a health check marks them active.
 */
package com.lanvadex.breeze.acts;

import com.adobe.connect.dal.ServiceHostDAL;
import com.adobe.connectpro.components.cache.DistributedCacheManager;
import com.google.gson.Gson;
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
import com.lanvadex.breeze.acts.models.ACTSHealthCheckResponse;
import com.lanvadex.breeze.acts.models.AggregateStats;
import com.lanvadex.breeze.acts.models.HealthCheckStats;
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

import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This class is responsible for:
 * 
 * <ul>
 * <li>Interface with the database/cache for detailing host status, i.e. register,
 * unregister</li>
 * <li>Query the ACTS hosts registered to provide a connection for the requested
 * service, and perform the request for the host to provide it.</li>
 * <li>Service Health-Check. Retrieve the status of each machine along with
 * available resources.</li>
 * </ul>
 * </p>
 * <p>
 * The free hosts are tried one after another until one of them accepts the
 * request. In case no server is able to provide the requested service, the
 * connection request will result in an exception.
 * </p>
 * <p>
 * Once a host has been selected, it is contacted through an HTTP request
 * carrying the RTMP URL of the meeting instance.
 * </p>
 * <p>
 * Host statuses are refreshed periodically by the health check thread of the
 * node elected as scheduler. They are persisted in the database, or in the
 * cache in case terracotta is used.
 * </p>
 */
public class ACTSServiceManager extends ActionDispatcher implements SchedulerListener {

    private static final Logger logger = LogManager.getLogger(ACTSServiceManager.class);

    /**
     * Passed to ServiceHostDAL.registerACTSInDB during registration; this class never synchronizes
     * on it itself.
     */
    public static final Object nodeRegistrationLock = new Object();

    /**
     * The single health check thread of this manager; created by startup or stateChanged and
     * cleared by shutdown.
     */
    private ACTSHealthCheck healthCheckThread = null;

    // Do a health check only if elected as the scheduler.
    private boolean doHealthCheck = false;

    /**
     * Held while checking and creating the health check thread, so startup and a concurrent
     * stateChanged do not both start one.
     */
    public static final Object healthCheckThreadCreationLock = new Object();

    /**
     * Minimum gap in milliseconds between the starts of two health check passes; 5000 unless
     * ACTS_HEALTH_CHECK_INTERVAL overrides it in the static block.
     */
    private static long healthCheckInterval = 5000;

    /**
     * Passed to the DAL whenever health check hosts are read from the database; it has no default
     * and comes only from EXPIRED_ACTS_HEALTH_CHECK_DURATION.
     */
    private static long expiredACTSHealthCheckDuration;

    static {

        // Creates one instance of each nested action handler when the class loads; no reference to
        // them is kept here.
        new GetFreeConnector();
        new ConnectorHostRegister();
        new ConnectorHostList();

        Map<String, String> properties = ConfigProperty.getPropertyMap();
        if (properties.containsKey("ACTS_HEALTH_CHECK_INTERVAL")) {

            // The configured value is parsed as an int of milliseconds; a non-numeric value throws
            // during class initialization.
            healthCheckInterval = Integer.parseInt(properties.get("ACTS_HEALTH_CHECK_INTERVAL"));
        } else {

            // Record the default interval in the property map
            properties.put("ACTS_HEALTH_CHECK_INTERVAL", Long.toString(healthCheckInterval));
        }

        // Integer.parseInt throws when the property is absent, because get then returns null, so
        // this key must be configured for the class to load at all.
        expiredACTSHealthCheckDuration = Integer.parseInt(properties.get("EXPIRED_ACTS_HEALTH_CHECK_DURATION"));
    }

    /**
     * Start time of the latest health check pass; set when the manager is constructed, so the
     * first pass waits roughly a full interval.
     */
    private long lastCheckTime = System.currentTimeMillis();

    /**
     * Service type used by get-acts-service when the request has no service-type parameter.
     */
    public static final String AUDIO_REPUBLISH_SERVICE = "audioRepublisherService";

    public static final String ACTS_REPACKEGER_SERVICE = "actsRepackagerService";

    /**
     * This method returns all the free connectors to be used to establish meeting
     * connections.
     * 
     * @param ctx
     * @param connectToHost
     * @param excludeHost
     * @return
     * @throws Exception
     */
    public static Rows getFreeACTS(Context ctx, String connectToHost, String excludeHost, long serverCount) throws Exception {

        Rows hosts = null;

        // The returned rows are the order in which getACTSService tries hosts: in cache mode it
        // comes from HostInfoFMGLoadComparator, in database mode from the DAL query.
        if (DistributedCacheManager.isUsingTerracotta()) {
            hosts = getActiveHostsFromCache(ctx, connectToHost, excludeHost, serverCount);
        } else {
            hosts = ServiceHostDAL.getActiveACTSHostsFromDB(ctx, connectToHost, excludeHost, serverCount);
        }

        return hosts;
    }

    /**
     * Called with this node's new scheduler role; only gaining the role wakes or starts the health
     * check thread.
     */
    @Override
    public void stateChanged(boolean isScheduler) {

        String logMessage = "ACTSServiceManager Scheduler state changed.";
        ThreadLogger.log(Level.INFO, logger, logMessage);
        // Only a real change is acted on; a repeated notification with the same value does nothing
        // beyond the first log line.
        if (doHealthCheck != isScheduler) {

            doHealthCheck = isScheduler;

            logMessage = "ACTSServiceManager Changing Health Check activity, doHealthCheck: " + doHealthCheck;
            ThreadLogger.log(Level.INFO, logger, logMessage);
            // Losing the role needs no action here: the thread sees doHealthCheck false on its
            // next loop and parks in its hour-long sleep.
            if (doHealthCheck) {

                synchronized (healthCheckThreadCreationLock) {

                    // If the thread is asleep, the interrupt raises InterruptedException with
                    // shuttingDown false, so run starts its loop over; because lastCheckTime was
                    // set before the hour-long sleep, the recomputed wait is negative and a check
                    // runs at once.
                    if (healthCheckThread != null && healthCheckThread.isAlive()) {

                        healthCheckThread.interrupt();
                    } else {

                        // Reached both when the field is null and when an earlier thread has
                        // already ended.
                        ThreadLogger.log(Level.INFO, logger, "ACTSServiceManager Starting new ACTS Health Check Thread");
                        healthCheckThread = new ACTSHealthCheck();
                        healthCheckThread.start();
                    }
                }

            }
        }
    }

    @Override
    public void init() throws Exception {

        super.init();
        // When ConfigProperty.isBAMA is set, this node neither subscribes to scheduler changes
        // nor, in startup, creates the health check thread.
        if (!ConfigProperty.isBAMA) {
            // Takes the current role before subscribing, so the thread knows whether to check
            // without waiting for a first stateChanged call.
            doHealthCheck = Scheduler.isController();
            Scheduler.addSchedulerListener(this);
        }
    }

    @Override
    public void startup(Context ctx) throws Exception {

        if (!ConfigProperty.isBAMA) {
            synchronized (healthCheckThreadCreationLock) {

                // The thread is created even when this node is not the scheduler; it then idles
                // until stateChanged interrupts it.
                if (healthCheckThread == null) {

                    ThreadLogger.log(Level.INFO, logger, "ACTSServiceManager: Starting ACTS Health Check Thread");
                    healthCheckThread = new ACTSHealthCheck();
                    healthCheckThread.start();
                }
            }
        }
    }

    @Override
    protected void shutdown(Context ctx) throws Exception {

        if (healthCheckThread != null && healthCheckThread.isAlive()) {

            // The flag must be set before the interrupt: run leaves its loop only when it catches
            // InterruptedException with shuttingDown already true, and otherwise simply starts
            // another pass.
            healthCheckThread.shuttingDown = true;
            healthCheckThread.interrupt();
            // Clearing the field lets a later startup create a new thread.
            healthCheckThread = null;
        }
    }

    /**
     * This class is responsible for querying the locally cached connectors and
     * peridically querying the connectors to get statics like status, number of
     * connections and thus the load.
     * 
     *
     */
    class ACTSHealthCheck extends Thread {

        /**
         * Read only in run's InterruptedException handler; set by shutdown.
         */
        protected boolean shuttingDown = false;

        public ACTSHealthCheck() {

            super("acts-health-check");
        }

        public void run() {

            // Routes this thread's ThreadLogger output to the ACTS_HEALTH_CHECK logger.
            ThreadLogger.setThreadLogger(LogManager.getLogger("ACTS_HEALTH_CHECK"));
            while (true) {

                try {

                    // Wait for the rest of the interval so that the health
                    // check is not performed too often.
                    long waitTime = healthCheckInterval - (System.currentTimeMillis() - lastCheckTime);
                    // Example: with a 5000 ms interval and a previous pass that started 1200 ms
                    // ago, the thread sleeps 3800 ms; if the previous pass took 7000 ms, the value
                    // is negative and the next pass starts at once.
                    if (waitTime > 0) {
                        Thread.sleep(waitTime);
                    }
                    // Recorded before the pass runs, so the interval is measured from start to
                    // start and the time a pass takes counts against it.
                    lastCheckTime = System.currentTimeMillis();

                    // Read on every loop, so a role change made through stateChanged takes effect
                    // on the next iteration.
                    if (!doHealthCheck) {

                        // Not the scheduler; sleep until interrupted by a state change or shutdown
                        Thread.sleep(3600000L);
                    } else {

                        Context healthCheckContext = null;

                        try {

                            if (ConfigProperty.enableACTSHealthCheckLogs) {
                                ThreadLogger.log(Level.DEBUG, logger, "ACTSServiceManager Performing Health Check ");
                            }
                            // A fresh context for each pass, closed in the finally block whether
                            // or not the pass fails.
                            healthCheckContext = new Context("acts-health-check");

                            Rows hosts = null;
                            if (DistributedCacheManager.isUsingTerracotta()) {
                                // Cache mode reads the shared host list, building it from the
                                // database if it is absent; database mode filters with
                                // expiredACTSHealthCheckDuration.
                                hosts = getHealthCheckHostsFromCache(healthCheckContext);
                            } else {
                                hosts = ServiceHostDAL.getACTSHealthCheckHostsFromDB(healthCheckContext, expiredACTSHealthCheckDuration);
                            }
                            if (ConfigProperty.enableACTSHealthCheckLogs) {
                                ThreadLogger.log(Level.DEBUG, logger, "ACTSServiceManager Performing Health Check ");
                            }

                            // Hosts are checked one at a time. updateHost absorbs HTTP failures
                            // itself, so an unreachable host only gets marked failed, but an
                            // exception escaping updateHost, for example from the storage update,
                            // ends the pass for the remaining hosts.
                            for (Iterator<Row> hostIterator = hosts.iterator(); hostIterator.hasNext();) {

                                Row host = hostIterator.next();
                                updateHost(healthCheckContext, host);
                            }

                        } catch (Exception e) {
                            // Errors in a pass are only logged, and only when ACTS health check
                            // logging is on; the loop then waits for the next interval.
                            if (ConfigProperty.enableACTSHealthCheckLogs) {
                                ThreadLogger.log(Level.INFO, logger, "ACTSServiceManager Exception during health check: ", e);
                            }

                        } finally {

                            try {

                                healthCheckContext.close();
                            } catch (Exception ee) {
                                if (ConfigProperty.enableACTSHealthCheckLogs) {
                                    ThreadLogger.log(Level.INFO, logger, "ACTSServiceManager Exception on closing health check context: ", ee);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {

                    // An interrupt without shuttingDown, such as the one from stateChanged, is
                    // swallowed, so the loop starts over with a freshly computed wait.
                    if (shuttingDown) {

                        ThreadLogger.log(Level.INFO, logger, "ACTS Service Health Check thread interrupted, stopping...");
                        // breaking out of while loop
                        break;
                    }
                } catch (Exception e) {
                    // Any other exception also keeps the thread alive for the next iteration.
                    if (ConfigProperty.enableACTSHealthCheckLogs) {
                        ThreadLogger.log(Level.INFO, logger, "ACTSServiceManager Unexpected Exception in health check thread: ", e);
                    }
                }
            }
        }

        /**
         * Polls one host and always stores an outcome: ACTIVE with the reported CPU,
         * websocket-count and memory figures on HTTP 200, or FAILED with all three left at "0" on
         * any other status or error. The storage write happens only after the stream and
         * connection are released.
         */
        private void updateHost(Context ctx, Row host) throws Exception {

            String fullHostName = null;
            String externalHostName = host.contains(ServiceHost.EXTERNAL_NAME) ? host.getString(ServiceHost.EXTERNAL_NAME) : null;
            if (!ConfigProperty.useInternalNamesForACTS && (externalHostName != null) && (externalHostName.length() > 0)) {
                fullHostName = externalHostName;
            } else {
                fullHostName = host.getString(ServiceHost.NAME);
            }
            String urlString = "http://" + fullHostName + ":" + ConfigProperty.actsAdminPort + "/healthCheck";

            if (ConfigProperty.enableACTSHealthCheckLogs) {
                ThreadLogger.log(Level.DEBUG, logger, "ACTSServiceManager Firing health check request with URL: " + urlString);
            }

            String state = null;
            String cpuUsage = "0";
            String normalConnections = "0";
            String memoryUsage = "0";
            // Stays true when reading the flag throws, so the stored flag then becomes true.
            boolean isConfigUpdateRequired = true;
            try {
                isConfigUpdateRequired = host.getBoolean(ServiceHost.CONFIG_UPDATE_REQUIRED);
            } catch (Exception e) {
            }

            // Timeout in seconds, 5 unless actsHealthCheckConnectionTimeout parses as an int; 5
            // becomes 5000 ms below. A value of 0 or less skips both setters and leaves the
            // connection's own defaults.
            int connectionTimeout = 5;
            try {
                connectionTimeout = Integer.parseInt(ConfigProperty.actsHealthCheckConnectionTimeout);
            } catch (Exception e) {
            }

            InputStream apiResultStream = null;
            HttpURLConnection apiURLConnection = null;
            try {

                URL apiURL = new URL(urlString);
                apiURLConnection = (HttpURLConnection) apiURL.openConnection();
                if (connectionTimeout > 0) {
                    apiURLConnection.setReadTimeout(connectionTimeout * 1000);
                    apiURLConnection.setConnectTimeout(connectionTimeout * 1000);
                }

                apiURLConnection.setDoOutput(false);
                apiURLConnection.connect();
                // For error status codes HttpURLConnection throws from getInputStream, so those
                // responses land in the catch block; the else branch below sees only the remaining
                // non-200 codes.
                apiResultStream = apiURLConnection.getInputStream();

                if (apiURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringWriter writer = new StringWriter();
                    IOUtils.copy(apiResultStream, writer);
                    String responseString = writer.toString();

                    // Parse the health-check response to get the load statistics
                    Gson gson = new Gson();
                    // The body is read as JSON with health_check_stats.aggregate_stats holding
                    // cpu_usage, ws_count and memory_usage.
                    ACTSHealthCheckResponse actsHealthCheckObj = gson.fromJson(responseString, ACTSHealthCheckResponse.class);

                    HealthCheckStats stats = actsHealthCheckObj.getHealth_check_stats();
                    AggregateStats aggStats = stats.getAggregate_stats();

                    cpuUsage = aggStats.getCpu_usage();
                    normalConnections = aggStats.getWs_count();
                    memoryUsage = aggStats.getMemory_usage();

                    state = ServiceHost.STATUS_ACTIVE;
                } else {
                    if (ConfigProperty.enableACTSHealthCheckLogs) {
                        ThreadLogger.log(Level.INFO, logger, "ACTSServiceManager Call for Health check failed, ACTS server response: HTTP Method call failed: "
                                + apiURLConnection.getResponseCode());
                    }
                    state = ServiceHost.STATUS_FAILED;
                }
            } catch (Exception e) {
                if (ConfigProperty.enableACTSHealthCheckLogs) {
                    ThreadLogger.log(Level.INFO, logger, "Exception occured while trying to execute Health Check Request for ACTS Host", e);
                }
                state = ServiceHost.STATUS_FAILED;
            } finally {
                // Stream and connection are released on every path, including the failure paths.
                if (apiResultStream != null) {
                    apiResultStream.close();
                }

                if (apiURLConnection != null) {
                    apiURLConnection.disconnect();
                }
            }
            if (ConfigProperty.enableACTSHealthCheckLogs) {
                ThreadLogger.log(Level.INFO, logger, "ACTSServiceManager Updating Host state on health check. Host: " + fullHostName + ", State: " + state);
            }
            // Cache mode stores the raw CPU figure as load; database mode stores the weighted load
            // factor together with all three raw figures and the service timeout.
            if (DistributedCacheManager.isUsingTerracotta()) {
                updateInCache(host, state, cpuUsage, normalConnections, isConfigUpdateRequired);
            } else {
                String loadFactor = computeLoadFactor(cpuUsage, memoryUsage, normalConnections);
                ServiceHostDAL.updateACTSStatsInDB(ctx, host, state, loadFactor, cpuUsage, normalConnections, memoryUsage, ConfigProperty.actsServiceTimeout,
                        isConfigUpdateRequired);
            }
        }

        /**
         * Weighted mean of CPU and memory usage using the configured weights. Example: cpu "40"
         * and memory "70" with weights 2 and 1 give (80 + 70) / 3 = 50.0, returned as "50.0". Both
         * inputs must parse as doubles; the failure defaults of "0" give 0.0 for positive weights.
         */
        private String computeLoadFactor(String cpuUsage, String memoryUsage, String normalConnections) {

            Double cpuUsageDouble = Double.parseDouble(cpuUsage);
            Double memoryUsageDouble = Double.parseDouble(memoryUsage);

            Double loadFactorNumerator = ((cpuUsageDouble * ConfigProperty.cpuUsageWeightForACTS) + (memoryUsageDouble * ConfigProperty.memUsageWeightForACTS));
            Double loadFactorDenominator = ((double) ConfigProperty.cpuUsageWeightForACTS) + ((double) ConfigProperty.memUsageWeightForACTS);

            Double loadFactorDouble = null;
            try {
                loadFactorDouble = loadFactorNumerator / loadFactorDenominator;
            } catch (ArithmeticException e) {
                loadFactorDouble = 0.0;
            }

            return loadFactorDouble.toString();

        }

        /**
         * Updates the shared HostInfo in place, found by the row's ID; nothing happens if the host
         * list is not cached or the host is not in it, and the list is never rebuilt here.
         */
        @SuppressWarnings("unchecked")
        private void updateInCache(Row host, String state, String cpuUsage, String totalCallLegs, boolean isConfigUpdateRequired) throws Exception {

            Object actsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.ACTS_HOST_LIST_KEY);
            HostInfoList actsHostList = null;
            if (actsHostListObject != null && actsHostListObject instanceof HostInfoList) {

                actsHostList = (HostInfoList) actsHostListObject;
                HostInfo hostInfo = actsHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));
                if (hostInfo != null) {

                    // The reported websocket count becomes the connection figure, and requested
                    // connections, which getACTSService counts up between passes, start again from
                    // 0.
                    hostInfo.setConnections(totalCallLegs);

                    // Resetting the count
                    hostInfo.setRequestedConnections("0");

                    // CPU usage is used as the load factor
                    hostInfo.setLoadFactor(cpuUsage);
                    hostInfo.setStatus(state);
                    hostInfo.setConfigUpdateRequired(isConfigUpdateRequired);
                    // A failed host keeps its old expiry; each successful pass moves it to now
                    // plus actsServiceTimeout seconds, so a timeout of "30" sets it 30000 ms
                    // ahead.
                    if (!state.equals(ServiceHost.STATUS_FAILED)) {

                        hostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.actsServiceTimeout) * 1000));
                    }
                }
            }
        }
    }

    /**
     * Returns all the ACTS hosts from the cache, initializing the cache from the
     * database if it is not present.
     * 
     * @param healthCheckContext
     * @return
     */
    protected static Rows getHealthCheckHostsFromCache(Context healthCheckContext) throws Exception {

        List<Row> hosts = new ArrayList<Row>();
        Object actsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.ACTS_HOST_LIST_KEY);
        HostInfoList actsHostList = null;
        if (actsHostListObject != null && actsHostListObject instanceof HostInfoList) {

            actsHostList = (HostInfoList) actsHostListObject;
        } else {

            actsHostList = initHostCacheFromDB(healthCheckContext);
        }

        // Every cached host is returned whatever its status, so the health check also polls busy
        // and failed hosts and can mark them active again.
        for (HostInfo hostInfo : actsHostList.getAllHostInfo()) {

            hosts.add(hostInfo.toRow());
        }

        return Rows.getRows(hosts);

    }

    /**
     * Rebuilds the cached host list from the database and stores it, replacing any entry under
     * ACTS_HOST_LIST_KEY.
     */
    protected static HostInfoList initHostCacheFromDB(Context ctx) throws Exception {

        Rows dbHosts = ServiceHostDAL.getACTSHealthCheckHostsFromDB(ctx, expiredACTSHealthCheckDuration);
        HostInfoList cacheHosts = new HostInfoList("acts-host-list");

        for (Iterator<Row> hostIterator = dbHosts.iterator(); hostIterator.hasNext();) {

            Row hostRow = hostIterator.next();
            HostInfo hostInfo = new HostInfo(hostRow);
            // Hosts the database lists as active are demoted to busy, so getActiveHostsFromCache
            // does not offer them until a health check marks them active again; other statuses are
            // copied unchanged.
            if (ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus())) {
                hostInfo.setStatus(ServiceHost.STATUS_BUSY);
            }
            cacheHosts.add(hostInfo);
        }

        DistributedCacheManager.getCache("host-list").put(HostInfoListKey.ACTS_HOST_LIST_KEY, cacheHosts);
        return cacheHosts;
    }

    /**
     * Returns the active ACTS hosts from the cache sorted by load, or only the
     * requested host if connectToHost is given and it is active.
     * 
     * @param ctx
     * @param connectToHost
     * @param excludeHost
     * @param topCount
     * @return
     */
    @SuppressWarnings("unchecked")
    private static Rows getActiveHostsFromCache(Context ctx, String connectToHost, String excludeHost, long topCount) throws Exception {

        List<Row> hosts = new ArrayList<Row>();
        Object actsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.ACTS_HOST_LIST_KEY);
        HostInfoList actsHostList = null;
        if (actsHostListObject != null && actsHostListObject instanceof HostInfoList) {

            actsHostList = (HostInfoList) actsHostListObject;
        } else {

            actsHostList = initHostCacheFromDB(ctx);
        }

        // A named host takes precedence: excludeHost and the sorting are ignored, and the result
        // holds that one host, or nothing if it is unknown or not active, which makes
        // getACTSService throw NoServer.
        if (connectToHost != null) {
            HostInfo connectToHostInfo = actsHostList.getHostInfoByName(connectToHost);
            if (connectToHostInfo != null && ServiceHost.STATUS_ACTIVE.equals(connectToHostInfo.getStatus())) {

                hosts.add(connectToHostInfo.toRow());
            }

        } else {
            List<HostInfo> activeHostList = new ArrayList<HostInfo>();
            for (HostInfo hostInfo : actsHostList.getAllHostInfo()) {

                // Exclusion compares against the cached name exactly, with no case change.
                if (excludeHost != null && excludeHost.equals(hostInfo.getName())) {
                    continue;
                }

                if (ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus())) {

                    activeHostList.add(hostInfo);
                }
            }

            // Every active host is returned, ordered by HostInfoFMGLoadComparator, and
            // getACTSService tries them in that order.
            Collections.sort(activeHostList, new HostInfoFMGLoadComparator());
            for (HostInfo activeHostInfo : activeHostList) {

                hosts.add(activeHostInfo.toRow());
            }
        }

        return Rows.getRows(hosts);

    }

    /**
     * Finds a free ACTS host that accepts the service request and returns its
     * details.
     * 
     * @param req
     * @return
     * @throws Exception
     */
    public static Row getACTSService(Context ctx, ActionRequest req, String serviceType, String connectToHost, String excludeHost, String fmsHostName,
            String instanceName, long serverCount) throws Exception {

        // Candidates arrive already filtered and ordered; each is asked in turn and the first that
        // accepts wins.
        Rows freeACTSServers = getFreeACTS(ctx, connectToHost, excludeHost, serverCount);

        for (Iterator<Row> hostIterator = freeACTSServers.iterator(); hostIterator.hasNext();) {

            Row host = hostIterator.next();

            // A new row is returned instead of the stored one; it carries only ID, NAME,
            // EXTERNAL_NAME and, after acceptance, ip.
            Row hostInfo = Row.emptyRow();

            String hostName = host.getString(ServiceHost.NAME);
            // EXTERNAL_NAME falls back to NAME when it is absent or null, so the row passed to
            // requestConnection always has that column.
            String externalHostName = host.contains(ServiceHost.EXTERNAL_NAME) && host.getString(ServiceHost.EXTERNAL_NAME) != null ? host
                    .getString(ServiceHost.EXTERNAL_NAME) : hostName;
            if (externalHostName == null) {
                externalHostName = hostName;
            }
            hostInfo.set(ServiceHost.ID, host.getId(ServiceHost.ID));
            hostInfo.set(ServiceHost.NAME, hostName);
            hostInfo.set(ServiceHost.EXTERNAL_NAME, externalHostName);

            // requestConnection returns false on any non-200 reply or connection error, so the
            // loop simply moves on to the next candidate.
            if (requestConnection(hostInfo, req, serviceType, fmsHostName, instanceName)) {

                // Now get the IP of the selected host.
                hostInfo.set("ip", InetAddress.getByName(ConfigProperty.useInternalNamesForACTS ? hostName : externalHostName).getHostAddress());

                // The requested-connection count is raised in the same store the candidates came
                // from; in cache mode the next health check resets it to 0.
                if (DistributedCacheManager.isUsingTerracotta()) {

                    incrementRequestedConnectionsInCache(host);
                } else {

                    ServiceHostDAL.incrementRequestedConnectionsInDB(ctx, host);
                }

                return hostInfo;
            }
        }

        // Reached when the list is empty or every host refused, including when a named
        // connectToHost is not active.
        throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
    }

    /**
     * Try to set up the connection to the required ACTS host node. Returns true if
     * request is successfully accepted by the ACTS host node, false otherwise.
     * 
     * @param host
     * @param req
     * @param serviceType
     * @param fmsHostName
     * @param instanceName
     * @return
     * @throws Exception
     */
    private static boolean requestConnection(Row host, ActionRequest req, String serviceType, String fmsHostName, String instanceName) throws Exception {

        String rtmpUrl = "rtmp://"
                + (fmsHostName == null ? (ConfigProperty.useInternalNamesForACTS ? ConfigProperty.hostName : ConfigProperty.externalhostName) : fmsHostName)
                + ":" + ConfigProperty.fcsOriginPort + "/" + (instanceName == null ? req.getString("app-instance") : instanceName);

        // A missing connection-password is sent as an empty ticket.
        String connectionPasswordString = req.contains("connection-password") ? req.getString("connection-password") : "";

        String fullHostName = (ConfigProperty.useInternalNamesForACTS || !host.contains(ServiceHost.EXTERNAL_NAME)) ? host.getString(ServiceHost.NAME) : host
                .getString(ServiceHost.EXTERNAL_NAME);

        // Both query values are URL-encoded as UTF-8, so characters such as ':', '/' and '&' in
        // the RTMP URL stay inside a single parameter.
        String urlString = "http://" + fullHostName + ":" + ConfigProperty.actsAdminPort + "/LaunchRepublisher?rtmp-url=" + URLEncoder.encode(rtmpUrl, "UTF-8")
                + "&ticket=" + URLEncoder.encode(connectionPasswordString, "UTF-8");

        // The log line shows the plain RTMP URL but replaces the ticket with its AES encryption
        // under a random init vector, so the password does not appear in clear text there.
        String logMessage = "Sending Request To URL : " + "http://" + fullHostName + ":" + ConfigProperty.actsAdminPort + "/LaunchRepublisher?rtmp-url="
                + rtmpUrl + "&ticket=" + CryptoUtil.encryptAESString(connectionPasswordString, CryptoUtil.getRandomInitVector());
        ThreadLogger.log(Level.INFO, logger, logMessage);

        HttpClient client = new HttpClient();
        // The retry handler allows up to 3 retries and, through its false argument, does not retry
        // a request that has already been sent in full.
        HttpMethod method = new GetMethod(urlString);
        // Provide custom retry handler is necessary
        method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(3, false));
        try {
            int statusCode = client.executeMethod(method);

            // Only HTTP 200 counts as accepted; any other code, including other 2xx codes, makes
            // the caller try the next host.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            logMessage = "Error connecting to ACTS while requesting service connection.";
            ThreadLogger.log(Level.INFO, logger, logMessage);
            ThreadLogger.log(Level.INFO, logger, e);
            return false;
        } finally {
            // Returns the connection to HttpClient whether the call succeeded, failed or threw.
            method.releaseConnection();
        }
    }

    /**
     * Increments the requested connection count of the ACTS host in the cache.
     * @param host
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private static void incrementRequestedConnectionsInCache(Row host) throws Exception {

        // Does nothing when the list is not cached or the host ID is no longer in it, for example
        // after a removal between selection and this call.
        Object actsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.ACTS_HOST_LIST_KEY);
        if (actsHostListObject != null && actsHostListObject instanceof HostInfoList) {

            HostInfoList fmgHostList = (HostInfoList) actsHostListObject;
            HostInfo hostInfo = fmgHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));
            if (hostInfo != null) {

                hostInfo.incrementRequestedConnections();
            }
        }
    }

    /**
     * Registers or removes ACTS hosts in the data store. The health check thread
     * works on the registered hosts.
     *
     */
    private static class ConnectorHostRegister extends ActionHandler {

        /**
         * Runs two passes over the first count request rows: the first validates every row before
         * anything is written, so one bad row rejects the whole request, and the second registers
         * or removes each host. Each of those rows must carry acts-host-name, since count is taken
         * from that parameter.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            int count = req.getCount("acts-host-name");

            Iterator<Row> iter = req.getRows().iterator();
            List<String> hostNames = new ArrayList<String>();
            String name;

            for (int i = 0; i < count; i++) {

                ActionRequest curRequest = (ActionRequest) iter.next();
                // Names are lowercased before validation, duplicate detection and storage, so
                // "ACTS1" and "acts1" count as the same host.
                name = curRequest.getString("acts-host-name").toLowerCase();
                String externalName = "";
                if (curRequest.contains("external-name")) {

                    externalName = curRequest.getString("external-name");
                }
                // Removal rows skip every check below and are not added to hostNames, so removing
                // and registering the same name in one request do not clash.
                if (curRequest.contains("remove-host") && curRequest.getBoolean("remove-host")) {
                    // Don't do name validation for removing
                    continue;
                }
                // Only letters, digits, dots and hyphens are allowed; the empty string matches
                // this pattern and is rejected by the length check further down.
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

                // Accepted length is 1 to 60 characters; a 61-character name throws Range carrying
                // those bounds.
                if (name.length() == 0) {

                    throw new StatusException.Invalid.Missing(ServiceHost.NAME, 0);
                } else if (name.length() > 60) {

                    throw new StatusException.Invalid.Range(ServiceHost.NAME, 0, 1, 60);
                }
            }
            // The second pass reads the same rows again from the start.
            iter = req.getRows().iterator();
            for (int i = 0; i < count; i++) {

                ActionRequest curRequest = (ActionRequest) iter.next();
                name = curRequest.getString("acts-host-name").toLowerCase();
                String externalName = null;
                Map<String, String> config = ConfigProperty.getPropertyMap();

                // The external name comes from the request when given, otherwise from the config
                // key host.<name> (for example host.acts1), lowercased; otherwise it stays null.
                if (!curRequest.contains("external-name")) {
                    // external name not provided as part of request parameter,
                    // use the one from the config file if present
                    if (config.containsKey("host." + name)) {
                        externalName = config.get("host." + name) != null ? config.get("host." + name).toLowerCase() : null;
                    }
                }
                if (curRequest.contains("external-name")) {

                    externalName = curRequest.getString("external-name");
                }

                // Removal deletes the database record first and then, in cache mode, the cached
                // entry.
                if (curRequest.contains("remove-host") && curRequest.getBoolean("remove-host")) {

                    ServiceHostDAL.removeHostFromDB(ctx, name, ServiceHost.TYPE_ACTS);
                    if (DistributedCacheManager.isUsingTerracotta()) {
                        removeHostFromCache(ctx, name);
                    }

                } else {

                    // The database registration supplies the host ID that a new cache entry is
                    // created with.
                    long hostId = ServiceHostDAL.registerACTSInDB(ctx, curRequest, resp, name, externalName, nodeRegistrationLock);

                    if (DistributedCacheManager.isUsingTerracotta()) {
                        registerInCache(ctx, curRequest, resp, name, externalName, hostId);
                    }
                }
            }
        }

        public long getAccess() {

            return 5L;
        }

        public String getModuleId() {

            return "PLATFORM_FRAMEWORK";
        }

        public String getName() {

            return "acts-host-register";
        }

        public int getUpdate() {

            return 0;
        }

        /**
         * A host that is already cached keeps its status, connections and load; only its expiry,
         * its external name when one is given and its config-update flag change. A new host starts
         * busy with zero connections and load, so it is not offered until a health check marks it
         * active.
         */
        @SuppressWarnings("unchecked")
		private void registerInCache(Context ctx, ActionRequest req, ActionResponse resp, String name, String externalName, long hostId) throws Exception {

            Object actsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.ACTS_HOST_LIST_KEY);
            HostInfoList actsHostList = null;
            // When the list is not cached it is rebuilt from the database instead, which already
            // holds this host because registerACTSInDB ran first.
            if (actsHostListObject != null && actsHostListObject instanceof HostInfoList) {

                actsHostList = (HostInfoList) actsHostListObject;
                HostInfo registerHostInfo = actsHostList.getHostInfoByName(name);
                if (registerHostInfo != null) {

                    registerHostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.actsServiceTimeout) * 1000));

                    if (externalName != null) {
                        registerHostInfo.setExternalName(externalName);
                    }

                    registerHostInfo.setConfigUpdateRequired(true);
                } else {

                    registerHostInfo = new HostInfo(String.valueOf(hostId));
                    registerHostInfo.setConnections("0");
                    registerHostInfo.setLoadFactor("0");
                    registerHostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.actsServiceTimeout) * 1000));

                    if (externalName != null) {
                        registerHostInfo.setExternalName(externalName);
                    }

                    registerHostInfo.setName(name);
                    registerHostInfo.setStatus(ServiceHost.STATUS_BUSY);
                    registerHostInfo.setType(ServiceHost.TYPE_ACTS);
                    registerHostInfo.setConfigUpdateRequired(true);
                    actsHostList.add(registerHostInfo);
                }
            } else {

                // Init cache from DB and do not disturb anything
                actsHostList = initHostCacheFromDB(ctx);
            }
        }

        @SuppressWarnings("unchecked")
		private void removeHostFromCache(Context ctx, String name) throws Exception {

            // Looks the host up by the lowercased name passed from execute; a missing list or host
            // leaves the cache untouched and does not rebuild it.
            Object actsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.ACTS_HOST_LIST_KEY);
            HostInfoList actsHostList = null;
            if (actsHostListObject != null && actsHostListObject instanceof HostInfoList) {

                actsHostList = (HostInfoList) actsHostListObject;
                HostInfo hostInfo = actsHostList.getHostInfoByName(name);
                if (hostInfo != null) {

                    actsHostList.remove(hostInfo);
                }
            }
        }
    }

    /**
     * This class is responsible for finding a free connector and requesting the
     * service from it.
     *
     */
    private static class GetFreeConnector extends ActionHandler {

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // Batch-session calls skip the permission check and pass a null FMS host and instance,
            // so requestConnection falls back to this node's name and the request's app-instance.
            if (Context.BATCH_SESSION.equals(ctx.getSession())) {

                String serviceType = req.contains("service-type") ? req.getString("service-type") : ACTSServiceManager.AUDIO_REPUBLISH_SERVICE;
                String connectToHost = req.contains("acts-host") ? req.getString("acts-host") : null;
                String excludeHost = req.contains("exclude-host") ? req.getString("exclude-host") : null;
                // A server-count of 0 or less, or none at all, falls back to freeACTSBatchSize;
                // for example 3 is used as is and -1 becomes the batch size.
                long serverCount = req.contains("server-count") ? (req.getLong("server-count") > 0 ? req.getLong("server-count") : ConfigProperty.freeACTSBatchSize)
                        : ConfigProperty.freeACTSBatchSize;
                resp.add("acts", ACTSServiceManager.getACTSService(ctx, req, serviceType, connectToHost, excludeHost, null, null, serverCount));
                String logMessage = "ACTSManager ACTS Service requested by Meeting Instance: " + req.getString("app-instance");
                ThreadLogger.log(Level.INFO, logger, logMessage);
            } else {

                // Validate request is from one of the authenticated principals.
                Id principalId = ctx.getUser();
                Id accountId = ctx.getAccount();

                // Other callers must belong to the account's admins group or, failing that, its
                // live-admins group; otherwise Denied is thrown before any host is contacted.
                Row adminGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS, accountId);
                if (!PrincipalManager.isMemberOf(ctx, principalId, adminGroup.getId(Principal.ID))) {
                    Row meetingHostsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, accountId);
                    if (!PrincipalManager.isMemberOf(ctx, principalId, meetingHostsGroup.getId(Principal.ID))) {

                        throw new StatusException.NoAccess.Denied();
                    }
                }

                String appInstance = req.getString("app-instance");
                String fmsHostName = req.getString("fms-host-name");
                String fmsExternalName = null;
                String fmsInternalName = null;
                try {
                    // The FMS host is resolved by name through the Scheduler, and a NoServer from
                    // that lookup is reported as a bad fms-host-name.
                    Id fmsHostId = Scheduler.getActiveHostId(fmsHostName);

                    fmsExternalName = Scheduler.getHostInfo(String.valueOf(fmsHostId.getDatabaseId()), ServiceHost.EXTERNAL_NAME);
                    fmsInternalName = Scheduler.getHostInfo(String.valueOf(fmsHostId.getDatabaseId()), ServiceHost.NAME);
                } catch (StatusException.NoAccess.NoServer nse) {

                    throw new StatusException.Invalid.Format("fms-host-name", 0);
                }

                String serviceType = req.contains("service-type") ? req.getString("service-type") : ACTSServiceManager.AUDIO_REPUBLISH_SERVICE;
                String connectToHost = req.contains("acts-host") ? req.getString("acts-host") : null;
                String excludeHost = req.contains("exclude-host") ? req.getString("exclude-host") : null;
                long serverCount = req.contains("server-count") ? (req.getLong("server-count") > 0 ? req.getLong("server-count") : ConfigProperty.freeACTSBatchSize)
                        : ConfigProperty.freeACTSBatchSize;
                String logMessage = "ACTSManager ACTS Service requested by Meeting Instance: " + appInstance;
                ThreadLogger.log(Level.INFO, logger, logMessage);
                // The FMS name placed in the RTMP URL follows the same internal or external
                // setting that is used for ACTS host names.
                resp.add(
                        "acts",
                        ACTSServiceManager.getACTSService(ctx, req, serviceType, connectToHost, excludeHost, ConfigProperty.useInternalNamesForACTS ? fmsInternalName
                                : fmsExternalName, appInstance, serverCount));
            }
        }

        public long getAccess() {

            return 5L;
        }

        public String getModuleId() {

            return "PLATFORM_FRAMEWORK";
        }

        public String getName() {

            return "get-acts-service";
        }

        public int getUpdate() {

            return 1;
        }
    }

    /**
     * Lists the ACTS hosts with their current status.
     *
     */
    private static class ConnectorHostList extends ActionHandler {

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Rows actsHosts = null;
            // Uses the same source as the health check, so the list shows the same host set it
            // polls; in cache mode, listing can rebuild the cached list from the database, which
            // demotes active hosts to busy.
            if (DistributedCacheManager.isUsingTerracotta()) {
                actsHosts = getHealthCheckHostsFromCache(ctx);
            } else {
                actsHosts = ServiceHostDAL.getACTSHealthCheckHostsFromDB(ctx, expiredACTSHealthCheckDuration);
            }
            resp.add("acts-hosts", "acts-host", actsHosts);
        }

        public long getAccess() {

            return 5L;
        }

        public String getModuleId() {

            return "PLATFORM_FRAMEWORK";
        }

        public String getName() {

            return "acts-host-list";
        }

        public int getUpdate() {

            return 1;
        }
    }
}
