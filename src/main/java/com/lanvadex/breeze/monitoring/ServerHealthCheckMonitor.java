/*
 * A management bean for the local host. Its read-only attributes report the host's health-check
 * results, taken from a local cache. Its operations move the host between Active, Maintenance and
 * Test, optionally into another builder zone, and can also rebalance server pools or make this
 * host the zone scheduler. Every getter calls update() first, which re-reads the cached snapshot
 * into the shared data field once it is older than updateTime. Each status operation opens its own
 * Context and follows the same order: read and validate, write the host row, hand off the
 * scheduler if needed, switch the admin host, rebalance pools, patch the "minimumStats" cache
 * entry, then close the context in finally.
 */
package com.lanvadex.breeze.monitoring;

import com.adobe.connect.dal.ClusterDAL;
import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.cache.key.HealthCheckKey;
import com.lanvadex.breeze.cache.vo.ServerHealthCheckData;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.monitoring.cache.MonitorKey;
import com.lanvadex.breeze.monitoring.cache.ServerConfig;
import com.lanvadex.breeze.monitoring.cache.ServerData;
import com.lanvadex.breeze.monitoring.mbean.ServerHealthCheckMonitorMBean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Built as a standard (non-MX) MBean whose management interface is ServerHealthCheckMonitorMBean;
 * the public getters and operations below implement it.
 */
public class ServerHealthCheckMonitor extends StandardMBean implements ServerHealthCheckMonitorMBean,
		ConnectMonitor {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(ServerHealthCheckMonitor.class);

	/**
	 * Last snapshot read from the cache; every getter falls back to 0, false or "" while it is
	 * null.
	 */
	private ServerHealthCheckData data;
	/**
	 * Millisecond time of the last read that found an entry; the initial 0 makes the first
	 * update() always read.
	 */
	private long lastUpdate = 0;
	/**
	 * Minimum gap between cache reads, compared directly against a millisecond difference, so the
	 * default 30 means 30 ms.
	 */
	private long updateTime = 30;
	private static final String NAME = "ServerHealthCheckMonitor";

	public ServerHealthCheckMonitor() {
		super(ServerHealthCheckMonitorMBean.class, false);
		// Loads the snapshot eagerly, so getters called within the interval reuse it.
		update();
	}

	public long getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(long time) {
		this.updateTime = time;
	}

	/**
	 * Refresh-if-stale: with lastUpdate=1000, a call at now=1025 gives 25, which is not above 30,
	 * so data is kept; a call at now=1031 re-reads. Any exception, such as a missing cache or an
	 * entry of another type, is logged at info and leaves data unchanged.
	 */
	private void update() {
		try {
			long now = System.currentTimeMillis();
			if ((now - lastUpdate) > updateTime) {
				Cache cache = LocalCacheManager.getCache("SERVERSTATS");
				// The key is this host's database id as a string, so each host reads only its own
				// health entry. data is assigned even when the result is null, so an entry that
				// disappears clears the snapshot.
				data = (ServerHealthCheckData) cache.get(new HealthCheckKey(String.valueOf(ConfigProperty.hostId
						.getDatabaseId())));
				// The timestamp advances only when an entry was found, so a missing entry is
				// retried on every call instead of after the interval.
				if (data != null)
					lastUpdate = now;
			}
		} catch (Exception e) {
			logger.info(NAME + " Could not update health check data");
		}
	}

	public long getCurTimeInCheck() {
		update();
		if (data == null)
			return 0;
		return data.getCurTimeInCheck();
	}

	public String getTimeLastCheck() {
		update();
		// A non-positive timestamp means no check has been recorded and yields an empty string
		// rather than a 1970 date.
		if (data == null || data.getTimeLastCheck() <= 0) {
			return "";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(data.getTimeLastCheck());
		// Formats in the JVM's local zone with milliseconds and a numeric offset such as +0000; a
		// new formatter is created per call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(cal.getTimeInMillis());
	}

	public boolean hasFailed() {
		update();
		if (data == null)
			return false;
		return data.hasFailed();
	}

	public String getTimeLastFailure() {
		update();
		// Same empty-string rule as getTimeLastCheck, applied to the failure timestamp.
		if (data == null || data.getTimeLastFailure() <= 0) {
			return "";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(data.getTimeLastFailure());
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(cal.getTimeInMillis());
	}

	public long getNumberFailures() {
		update();
		if (data == null)
			return 0;
		return data.getNumberFailures();
	}

	public long getNumberGoodChecksSinceFailure() {
		update();
		if (data == null)
			return 0;
		return data.getNumberGoodChecksSinceFailure();
	}

	public boolean hasSqlFailed() {
		update();
		if (data == null)
			return false;
		return data.hasSqlFailed();
	}

	public boolean hasFmsFailed() {
		update();
		if (data == null)
			return false;
		return data.hasFmsFailed();
	}

	public boolean hasSchedulerFailed() {
		update();
		if (data == null)
			return false;
		return data.hasSchedulerFailed();
	}

	public boolean hasOtherFailed() {
		update();
		if (data == null)
			return false;
		return data.hasOtherFailed();
	}

	public boolean hasSmtpFailed() {
		update();
		if (data == null)
			return false;
		return data.hasSmtpFailed();
	}

	public void shutdown() {
		logger.info(NAME + " - Shutdown was initiated through the management bean");
		// Requests process shutdown with exit code 0; no host status is changed first.
		Main.requestShutdown(0);
	}

	public void active() throws Exception {
		// A null zone means "keep the current zone", which is refused when the host is in Test.
		active(null);
	}

	/**
	 * Rules: the zone must parse as a long, a null zone is rejected in Test, and a zone change is
	 * only allowed from Test. Example: a host Active in zone 3 rejects active("5") but accepts
	 * active("3") with no zone change.
	 */
	public void active(String zone) throws Exception {
		long newZoneID = -1;
		Context ctx = new Context("HostActive");
		// The host row and status are read before the argument checks, so these database reads
		// happen even for a bad zone.
		Host host = new Host(ctx.fetch(new Host(ConfigProperty.hostId)));
		String currentStatus = getStatus(ctx);

		if (zone != null) {
			try {
				newZoneID = Long.parseLong(zone);
			} catch (NumberFormatException nfx) {
				logger.error(NAME + "#active - Operation aborted; bad zone argument: '" + zone + "'");
				throw new Exception("Operation aborted; bad zone argument: '" + zone + "'");
			}
		} else {
			// Compared case-sensitively here, whereas the zone-change check below ignores case.
			if (currentStatus.equals(Host.STATUS_TEST))
				throw new Exception(
						"Operation aborted; zone argument cannot be null if server is being removed from testing zone!");
		}

		try {
			long currentZoneID = host.getLong(Host.ZONE_ID);
			// The zone-change guard runs inside the try, so its exception goes through the common
			// log-and-rethrow path.
			if (((zone != null) && (currentZoneID != newZoneID)) && !currentStatus.equalsIgnoreCase(Host.STATUS_TEST)) {
				logger.warn(NAME
						+ "#active - Host can only go Active with zone change while in Test mode. Aborting mode change.");
				throw new Exception(
						"Host can only go Active with zone change while in Test mode. Aborting mode change.");
			}

			logger.info(NAME + " - Setting host status to Active");
			if (zone != null) {
				if (currentZoneID != newZoneID) {
					logger.info(NAME + " - Changing host's zone to " + zone);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(NAME + "#active - zone arg " + zone + " is already the current zone.");
					}
				}
			}

			Boolean zoneChanged = false;
			// A zone change updates three places: the static builderZone, the BUILDER_ZONE
			// property and the host row. The first two are process-wide memory and are set before
			// the row is written.
			if (zone != null && currentZoneID != newZoneID) {
				zoneChanged = true;
				ConfigProperty.builderZone = newZoneID;
				ConfigProperty.getPropertyMap().put("BUILDER_ZONE", zone);
				host.set(Host.ZONE_ID, zone);
			}

			host.set(Host.STATUS, Host.STATUS_ACTIVE);
			// Status and zone are written together in a single update of the host row.
			ctx.update(host);
			// The scheduler role is given up only when this host is the controller and the target
			// zone already has a scheduler, so the host does not carry the role into a zone that
			// has one.
			if (zoneChanged && Scheduler.isController() && hasScheduler(zone)) {
				Scheduler.relinquishScheduler(ctx);
			}
			// Leaving Test switches adminHost back to ADMIN_HOST; this is a no-op if the host was
			// not flagged as a test server.
			setTestAdminHost(false);
			// Reuses this context. The private overload does not check app_server_pooling, unlike
			// the public rebalancePools().
			rebalancePools(ctx);

			// update the cached server stats, if present
			Cache srvCache = LocalCacheManager.getCache("SERVERSTATS");
			// The shared "minimumStats" entry is patched so readers of the cache see the new
			// status; it is put back after the change so the cache holds the updated object even
			// if get returned a copy.
			Serializable srvData = (Serializable) srvCache.get(new MonitorKey("minimumStats"));
			if (srvData != null) {
				Map<String, String> map = ((ServerData) srvData).getMap();
				if (logger.isTraceEnabled())
					logger.trace(NAME + "#active - Updating host status=Active in serverData cache: "
							+ ConfigProperty.hostName + ", ID="
							+ String.valueOf(ConfigProperty.hostId.getDatabaseId()) + ", prior status="
							+ map.get("status"));
				map.put("status", Host.STATUS_ACTIVE);
				srvCache.put(new MonitorKey("minimumStats"), srvData);
			} else {
				if (logger.isTraceEnabled())
					logger.trace(NAME + "#active - Host entry not found in serverData cache: "
							+ ConfigProperty.hostName + ", ID="
							+ String.valueOf(ConfigProperty.hostId.getDatabaseId()));
			}

			if (logger.isDebugEnabled()) {
				logger.debug(NAME + "#active - Host updated: ID = " + host.getDatabaseId() + ", status = "
						+ host.getString(Host.STATUS) + (zone == null ? "" : ", zone ID = " + host.getLong(Host.ZONE_ID)));
			}
		} catch (Throwable t) {
			if (logger.isDebugEnabled()) {
				logger.debug(NAME + "#active - Exception thrown", t);
			} else {
				logger.warn(NAME + "#active - Exception whilst updating host status: " + t.getMessage());
			}
			// Any Throwable is rethrown as a plain Exception carrying only its message, so callers
			// lose the original type and stack; the full trace is logged only at debug level.
			throw new Exception(t.getMessage());
		} finally {
			try {
				// A close failure is logged and swallowed, so it never replaces the operation's
				// own result or exception.
				ctx.close();
			} catch (Exception e) {
				logger.error(NAME + "#active Couldn't close context");
			}
		}
	}

	public void maintenance() throws Exception {
		// Passes null, meaning the zone is kept.
		maintenance(null);
	}

	/**
	 * Unlike active, any non-null zone requires Test status, even one equal to the current zone.
	 * Example: active host, current zone 3, maintenance("3") is rejected.
	 */
	public void maintenance(String zone) throws Exception {
		long newZoneID = -1;
		Context ctx = new Context("HostMaint");
		Host host = new Host(ctx.fetch(new Host(ConfigProperty.hostId)));
		String currentStatus = getStatus(ctx);

		if (zone != null) {
			try {
				newZoneID = Long.parseLong(zone);
			} catch (NumberFormatException nfx) {
				logger.error(NAME + "#maintenance - Operation aborted; bad zone argument: '" + zone + "'");
				throw new Exception("Operation aborted; bad zone argument: '" + zone + "'");
			}
		} else {
			if (currentStatus.equalsIgnoreCase(Host.STATUS_TEST))
				throw new Exception(
						"Operation abored; zone argument cannot be null if server is being removed from testing zone!");
		}

		// Leaving Active must keep enough active servers in the cluster; this check runs before
		// the try, so its exception propagates unwrapped.
		if (currentStatus.equals(Host.STATUS_ACTIVE)) {
			if (!enoughActiveServers(ctx)) {
				logger.error(NAME
						+ " - Not placing server in Maintenance mode because not enough active servers will remain in cluster");
				throw new Exception("Operation aborted; not enough active servers in cluster");
			}
		}

		try {
			long currentZoneID = host.getLong(Host.ZONE_ID);
			if (zone != null) {
				if (!currentStatus.equalsIgnoreCase(Host.STATUS_TEST)) {
					logger.warn(NAME
							+ "#maintenance - Host can only go to Maintenance with zone change while in Test mode. Aborting mode change.");
					throw new Exception(
							"Host can only go to Maintenance with zone change while in Test mode. Aborting mode change.");
				}
				if (currentZoneID != newZoneID) {
					logger.info(NAME + "#maintenance - Changing host's zone to " + zone);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(NAME + "#maintenance - zone arg " + zone + " is already the current zone.");
					}
				}
			}

			logger.info(NAME + "#maintenance - Setting host status to Maintenance");
			Boolean zoneChanged = false;
			if (zone != null && currentZoneID != newZoneID) {
				zoneChanged = true;
				// Parsing again cannot fail here because the same string already parsed at the top
				// of the method.
				ConfigProperty.builderZone = Long.parseLong(zone);
				ConfigProperty.getPropertyMap().put("BUILDER_ZONE", zone);
				host.set(Host.ZONE_ID, zone);
			}

			host.set(Host.STATUS, Host.STATUS_MAINTENANCE);
			ctx.update(host);
			if (zoneChanged && Scheduler.isController() && hasScheduler(zone)) {
				Scheduler.relinquishScheduler(ctx);
			}
			setTestAdminHost(false);
			rebalancePools(ctx);

			// update the cached server stats, if present
			Cache srvCache = LocalCacheManager.getCache("SERVERSTATS");
			Serializable srvData = (Serializable) srvCache.get(new MonitorKey("minimumStats"));
			if (srvData != null) {
				Map<String, String> map = ((ServerData) srvData).getMap();
				if (logger.isTraceEnabled())
					logger.trace(NAME + "#maintenance - Updating host status=Maintenance in serverData cache: "
							+ ConfigProperty.hostName + ", ID="
							+ String.valueOf(ConfigProperty.hostId.getDatabaseId()) + ", prior status="
							+ map.get("status"));
				map.put("status", Host.STATUS_MAINTENANCE);
				srvCache.put(new MonitorKey("minimumStats"), srvData);
			} else {
				if (logger.isTraceEnabled())
					logger.trace(NAME + "#maintenance - Host entry not found in serverData cache: "
							+ ConfigProperty.hostName + ", ID="
							+ String.valueOf(ConfigProperty.hostId.getDatabaseId()));
			}

			if (logger.isDebugEnabled()) {
				logger.debug(NAME + "#maintenance - Host updated. ID = " + host.getDatabaseId() + ", status = "
						+ host.getString(Host.STATUS));
			}
		} catch (Throwable t) {
			if (logger.isDebugEnabled()) {
				logger.debug(NAME + "#maintenance - Exception thrown", t);
			} else {
				logger.warn(NAME + "#maintenance - Exception whilst updating host status: " + t.getMessage());
			}
			throw new Exception(t.getMessage());
		} finally {
			try {
				ctx.close();
			} catch (Exception e) {
				logger.error(NAME + "#maintenance - Couldn't close context");
			}
		}
	}

	public void testing() throws Exception {
		// Passes null, meaning the zone is kept.
		testing(null);
	}

	/**
	 * The most permissive transition: a null zone is allowed from any status and a zone change
	 * needs no particular status. The only guard is the active-server minimum when leaving Active.
	 */
	public void testing(String zone) throws Exception {
		long newZoneID = -1;
		Context ctx = new Context("HostTest");
		Host host = new Host(ctx.fetch(new Host(ConfigProperty.hostId)));
		String currentStatus = getStatus(ctx);

		if (zone != null) {
			try {
				newZoneID = Long.parseLong(zone);
			} catch (NumberFormatException nfx) {
				logger.error(NAME + "#testing - Operation aborted; bad zone argument: '" + zone + "'");
				throw new Exception("Operation aborted; bad zone argument: '" + zone + "'");
			}
		}

		if (currentStatus.equalsIgnoreCase(Host.STATUS_ACTIVE)) {
			if (!enoughActiveServers(ctx)) {
				logger.error(NAME
						+ " - Not placing server in Test mode because not enough active servers will remain in cluster");
				throw new Exception("Operation aborted; not enough active servers in cluster");
			}
		}

		try {
			long currentZoneID = host.getLong(Host.ZONE_ID);
			logger.info(NAME + " - Setting host status to Test");
			if (zone != null) {
				if (currentZoneID != newZoneID) {
					logger.info(NAME + " - Changing host's zone to " + zone);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(NAME + "#test - zone arg " + zone + " is already the current zone.");
					}
				}
			}

			Boolean zoneChanged = false;
			if (zone != null && currentZoneID != newZoneID) {
				zoneChanged = true;
				ConfigProperty.builderZone = Long.parseLong(zone);
				ConfigProperty.getPropertyMap().put("BUILDER_ZONE", zone);
				host.set(Host.ZONE_ID, zone);
			}

			host.set(Host.STATUS, Host.STATUS_TEST);
			ctx.update(host);
			if (zoneChanged && Scheduler.isController() && hasScheduler(zone)) {
				Scheduler.relinquishScheduler(ctx);
			}
			// Entering Test flags this host as a test server and, when configured, switches
			// adminHost to TEST_SERVER_ADMIN_HOST.
			setTestAdminHost(true);
			rebalancePools(ctx);

			// update the cached server stats, if present
			Cache srvCache = LocalCacheManager.getCache("SERVERSTATS");
			Serializable srvData = (Serializable) srvCache.get(new MonitorKey("minimumStats"));
			if (srvData != null) {
				Map<String, String> map = ((ServerData) srvData).getMap();
				if (logger.isTraceEnabled())
					logger.trace(NAME + "#testing - Updating host status=Testing in serverData cache: "
							+ ConfigProperty.hostName + ", ID="
							+ String.valueOf(ConfigProperty.hostId.getDatabaseId()) + ", prior status="
							+ map.get("status"));
				map.put("status", Host.STATUS_TEST);
				srvCache.put(new MonitorKey("minimumStats"), srvData);
			} else {
				if (logger.isTraceEnabled())
					logger.trace(NAME + "#testing - Host entry not found in serverData cache: "
							+ ConfigProperty.hostName + ", ID="
							+ String.valueOf(ConfigProperty.hostId.getDatabaseId()));
			}

			if (logger.isDebugEnabled()) {
				logger.debug(NAME + "#testing - Host updated: ID = " + host.getDatabaseId() + ", status = "
						+ host.getString(Host.STATUS) + (zone == null ? "" : ", zone ID = " + host.getLong(Host.ZONE_ID)));
			}
		} catch (Throwable t) {
			if (logger.isDebugEnabled()) {
				logger.debug(NAME + "#testing - Exception thrown", t);
			} else {
				logger.warn(NAME + "#testing - Exception whilst updating host status: " + t.getMessage());
			}
			throw new Exception(t.getMessage());
		} finally {
			try {
				ctx.close();
			} catch (Exception e) {
				logger.error(NAME + "#testing - Couldn't close context");
			}
		}
	}

	public String getPools() throws Exception {
		// Returned as-is when pooling is disabled.
		String result = "Server pooling is not enabled";

		if (ConfigProperty.app_server_pooling) {
			Context ctx = null;
			try {
				ctx = new Context("get-pools");

				Map<Long, ArrayList<Row>> pools = getServerPools(ctx);
				StringBuilder sb = new StringBuilder();

				// Output looks like "poolId 1: {hostA, hostB}, poolId 2: {hostC}"; pool order
				// follows HashMap iteration and is not sorted.
				Iterator<Long> poolIter = pools.keySet().iterator();

				while (poolIter.hasNext()) {
					Long poolId = poolIter.next();
					sb.append("poolId ");
					sb.append(poolId);
					sb.append(": {");

					Iterator<Row> serverIter = pools.get(poolId).iterator();

					while (serverIter.hasNext()) {
						Row server = serverIter.next();
						sb.append(server.getString(Host.NAME));

						if (serverIter.hasNext())
							sb.append(", ");
					}
					sb.append("}");

					if (poolIter.hasNext())
						sb.append(", ");
				}

				result = sb.toString();
			} catch (Throwable t) {
				logger.warn(NAME + "#getPools - Exception whilst getting Pool info: " + t.getMessage());
				throw new Exception(t.getMessage());
			} finally {
				try {
					ctx.close();
				} catch (Throwable tt) {
					logger.error(NAME + "#getPools - Couldn't close context");
				}
			}
		}
		return result;
	}

	public void rebalancePools() throws Exception {
		// Entry point for the management interface: it is a no-op when pooling is disabled and
		// uses its own context.
		if (!ConfigProperty.app_server_pooling)
			return;

		Context ctx = null;
		try {
			ctx = new Context("rebalance-pools");
			rebalancePools(ctx);
		} catch (Throwable t) {
			logger.warn(NAME + "#rebalancePools - Exception whilst reblancing Server pools: " + t.getMessage());
			throw new Exception(t.getMessage());
		} finally {
			try {
				ctx.close();
			} catch (Throwable tt) {
				logger.error(NAME + "#rebalancePools - Couldn't close context");
			}
		}
	}

	/**
	 * Acts only when there are exactly two pools. Example: pool sizes 5 and 2 give a factor of 3,
	 * so 3/2 = 1 host moves from the first pool to the second, leaving 4 and 3. Sizes 1 and 4 give
	 * -3, so 1 host moves from the start of the second pool to the first. A difference of 0 or 1
	 * is left alone.
	 */
	private void rebalancePools(Context ctx) throws Exception {
		if (ctx == null)
			return;

		Map<Long, ArrayList<Row>> pools = getServerPools(ctx);

		if (pools.size() == 2) {
			// Which pool counts as first depends on HashMap iteration order.
			Iterator<Long> iter = pools.keySet().iterator();

			Long poolId1 = iter.next();
			Long poolId2 = iter.next();

			ArrayList<Row> pool1 = pools.get(poolId1);
			ArrayList<Row> pool2 = pools.get(poolId2);
			int balanceFactor = pool1.size() - pool2.size();
			if (Math.abs(balanceFactor) > 1) {
				int hostsToMove = Math.abs(balanceFactor) / 2;

				Long destPoolId = (balanceFactor > 0) ? poolId2 : poolId1;
				ArrayList<Row> sourcePool = (balanceFactor > 0) ? pool1 : pool2;
				// The larger pool supplies hosts: from its end when it is pool1, from its start
				// when it is pool2.
				boolean direction = (balanceFactor > 0) ? true : false; // true: get from end, false: get from beginning

				for (int i = 0; i < hostsToMove; i++) {
					// Each pick removes the row from the local list, so the next iteration takes a
					// different host; only changeHostPool touches the database.
					Id hostId = findHostToRepool(sourcePool, direction);
					logger.info(NAME + "#rebalancePools - moving host: " + hostId.getDatabaseId() + " to poolId: "
							+ destPoolId);
					ClusterDAL.changeHostPool(ctx, hostId, destPoolId);
				}
			} else {
				logger.info(NAME + "#rebalancePools - pools are already balanced as much as possible: "
						+ balanceFactor);
			}

		} else {
			logger.warn(NAME
					+ "#rebalancePools - aborting rebalancePools call because of invalid number of pools, expected 2, got : "
					+ pools.size());
		}
	}

	/**
	 * Groups rows by POOL_ID, keeping the DAL's row order within each pool; no rows give an empty
	 * map, which rebalancePools rejects as an invalid pool count.
	 */
	private Map<Long, ArrayList<Row>> getServerPools(Context ctx) throws Exception {
		Map<Long, ArrayList<Row>> pools = new HashMap<Long, ArrayList<Row>>();

		Rows rows = ClusterDAL.getDataHostsPools(ctx);
		Iterator<Row> rowsIter = rows.iterator();

		while (rowsIter.hasNext()) {
			Row host = rowsIter.next();
			Long poolId = host.getLong(Host.POOL_ID);

			if (pools.containsKey(poolId))
				pools.get(poolId).add(host);
			else {
				ArrayList<Row> hosts = new ArrayList<Row>();
				hosts.add(host);
				pools.put(poolId, hosts);
			}
		}

		return pools;
	}

	/**
	 * The pool is never empty here: with source size s and difference f ≥ 2, at most f/2 hosts are
	 * removed, and f/2 is less than s.
	 */
	private Id findHostToRepool(ArrayList<Row> pool, boolean direction) throws Exception {
		int idx = (direction == true) ? pool.size() - 1 : 0;
		return pool.remove(idx).getId(Host.ID);
	}

	/**
	 * The minimum comes from a webinar-specific or a general config key, depending on the host's
	 * designated function. Any error permits the operation, including a missing property
	 * (value.matches then throws) or a digit string too large for int.
	 */
	private boolean enoughActiveServers(Context ctx) {
		long minCount = 0;

		try {
			Row host = ClusterDAL.getCurrentHostInfo(ctx);
			String value = null;
			if (Host.DESIGNATED_FUNCTION_WEBINAR.equals(host.getString(Host.DESIGNATED_FUNCTION))) {
				value = new ServerConfig().getProperty("main", "config-active-seminar-servers-minimum-count");
			} else {
				value = new ServerConfig().getProperty("main", "config-active-servers-minimum-count");
			}

			// Only plain digit strings are accepted; values such as "-1" or "" become 0.
			if (!value.matches("\\d+"))
				value = "0";
			minCount = Integer.parseInt(value);

			long count = ClusterDAL.getActiveHostsCount(ctx,
					(host.getString(Host.DESIGNATED_FUNCTION).equals(Host.DESIGNATED_FUNCTION_WEBINAR)));
			// Callers use this only while the host is Active, so one is subtracted for it.
			// Example: with min=2, count 3 passes (2 ≥ 2), while count 2 is refused.
			if ((count - 1) >= minCount)
				return true;
			else
				logger.error(NAME
						+ "#enoughActiveServers - Aborting operation. Not enough active servers will remain in cluster: active="
						+ count + ", min=" + minCount);
		} catch (Throwable t) {
			logger.error(NAME + "#enoughActiveServers - Unexpected error. Allowing operation");
			if (logger.isTraceEnabled())
				logger.trace(t);
			return true;
		}

		return false;
	}

	/**
	 * Makes this host the scheduler of its current builder zone, refusing if it already is. Unlike
	 * the status operations, errors are rethrown with the original as cause.
	 */
	public void setScheduler() throws Exception {
		Context ctx = new Context("setScheduler");
		try {
			// A NoData result, which hasScheduler treats as "no scheduler", reaches the catch
			// below and is rethrown.
			Row sch = ClusterDAL.getScheduler(ctx, String.valueOf(ConfigProperty.builderZone));
			if (sch.getId(Host.ID).getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
				logger.error(NAME + "#setScheduler - Server is already the scheduler in the builder zone: "
						+ ConfigProperty.builderZone);
				throw new Exception(NAME + "#setScheduler - Server is already the scheduler in the builder zone: "
						+ ConfigProperty.builderZone);
			}
			Scheduler.becomeScheduler(ctx);

			// update the cached server stats, if present
			Cache srvCache = LocalCacheManager.getCache("SERVERSTATS");
			Serializable srvData = (Serializable) srvCache.get(new MonitorKey("minimumStats"));
			if (srvData != null) {
				Map<String, String> map = ((ServerData) srvData).getMap();
				// Marks this host as scheduler in the cached stats, so readers see the change.
				map.put("scheduler", "true");
				srvCache.put(new MonitorKey("minimumStats"), srvData);
			}

		} catch (Throwable t) {
			logger.error(NAME + "#setScheduler - Exception thrown", t);
			throw new Exception(t);
		} finally {
			try {
				ctx.close();
			} catch (Exception e) {
				logger.error(NAME + "#setScheduler - Couldn't close context");
			}
		}
	}

	/**
	 * Returns a single-element list whose map is empty while no snapshot exists. Each getter below
	 * calls update() again, so the snapshot can refresh partway through if the interval elapses.
	 */
	public List<Map<String, String>> getMap() {
		Map<String, String> map = new HashMap<String, String>();
		update();
		if (data != null) {
			map.put("updatetime", String.valueOf(getUpdateTime()));
			map.put("currenttimeincheck", String.valueOf(getCurTimeInCheck()));
			map.put("timelastcheck", String.valueOf(getTimeLastCheck()));
			map.put("failed", String.valueOf(hasFailed()));
			map.put("timelastfailure", String.valueOf(getTimeLastFailure()));
			map.put("numberfailures", String.valueOf(getNumberFailures()));
			map.put("fmsfailed", String.valueOf(hasFmsFailed()));
			map.put("numbergoodcheckssincefailure", String.valueOf(getNumberGoodChecksSinceFailure()));
			map.put("sqlfailed", String.valueOf(hasSqlFailed()));
			map.put("schedulerfailed", String.valueOf(hasSchedulerFailed()));
			map.put("otherfailed", String.valueOf(hasOtherFailed()));
			map.put("smtpfailed", String.valueOf(hasSmtpFailed()));
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(map);
		return list;
	}

	public Map<String, String> getAggregateMap() {
		// No aggregate view is provided; callers receive null.
		return null;
	}

	private String getStatus(Context ctx) throws Exception {
		// Status is read through ClusterDAL, separately from the host row the caller fetched.
		Row r = ClusterDAL.getCurrentHostStatus(ctx);
		if (logger.isDebugEnabled()) {
			logger.debug(NAME + "#getStatus Host ID:" + String.valueOf(ConfigProperty.hostId.getDatabaseId())
					+ ", current status: " + r.getString(Host.STATUS));
		}
		return r.getString(Host.STATUS);
	}
	
	/**
	 * Uses its own context, independent of the caller's. It returns true only when getScheduler
	 * returns normally; NoData and any other failure both give false, and only other failures are
	 * logged as errors.
	 */
	private boolean hasScheduler(String zone) {
		Context ctx = null;
		boolean hasOne = false;
		try {
			ctx = new Context("RC-getScheduler");
			ClusterDAL.getScheduler(ctx, zone);
			hasOne = true;
		} catch (StatusException.NoData nodataEx) {
			hasOne = false;
			if (logger.isDebugEnabled()) {
				logger.debug(NAME + "#hasScheduler - No scheduler found for zone " + zone);
			}
		} catch (Throwable t) {
			logger.error(NAME
					+ "#hasScheduler - Failed to determine if scheduler exists in builder zone - " + zone
					+ ". Reason = " + t.getMessage());
			if (logger.isDebugEnabled()) {
				logger.debug(t);
			}
		} finally {
			try {
				ctx.close();
			} catch (Throwable tt) {
				logger.error(NAME + "#hasScheduler - Error trying to close context: " + tt.getMessage());
				if (logger.isDebugEnabled()) {
					logger.debug(tt);
				}
			}
		}
		return hasOne;
	}
	
	/**
	 * Acts only when the flag actually changes. The testServer flag is always updated, but
	 * adminHost keeps its current value if the matching property is absent.
	 */
	private void setTestAdminHost(boolean testFlag) {
		if(ConfigProperty.testServer != testFlag) {
			ConfigProperty.testServer = testFlag;
			if(testFlag) {
				String testServerAdminHost = ConfigProperty.getPropertyMap().get("TEST_SERVER_ADMIN_HOST");
				if(testServerAdminHost != null) {
					ConfigProperty.adminHost = testServerAdminHost;
				}
			}
			else {
				String adminHost = ConfigProperty.getPropertyMap().get("ADMIN_HOST");
				if(adminHost != null) {
					ConfigProperty.adminHost = adminHost;
				}
			}
		}
	}
}
