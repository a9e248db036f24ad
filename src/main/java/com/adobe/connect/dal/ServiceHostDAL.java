/*
 * Keeps the pps_service_hosts table, which tracks service hosts of several types, each with a
 * status letter, load figures and an expiry time. Hosts register through registerInDB, which
 * updates an existing row or inserts a new one. Stats updates push date_expired forward and reset
 * requested_connections. Connection selection reads only 'A' hosts that have not expired, least
 * loaded first, and bumps requested_connections to count a handed-out connection until the next
 * stats update clears it. Rows are never removed; status 'D' marks them deleted, and most queries
 * and updates skip those rows.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException.NoAccess.NoServer;
import com.lanvadex.airspeed.StatusException.NoData;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.ServiceHost;

public class ServiceHostDAL {
	public ServiceHostDAL() {
		super();
	}

	/**
	 * Adds one to the host's requested_connections so the ordering in getActiveHostsFromDB counts
	 * connections handed out since the last stats update; rows with status 'D' are left alone, and
	 * a NoData from the update is swallowed.
	 */
	public static void incrementRequestedConnectionsInDB(Context ctx, Row host) throws Exception {
		Statement ps = ctx.prepareStatement(" UPDATE pps_service_hosts SET requested_connections = requested_connections + 1 " + " WHERE service_host_id = ?  and status != 'D' ");
		try {
			ps.setId(1, host.getId(ServiceHost.ID));
			ps.executeUpdate();
		} catch (NoData nd) {
		}

	}

	public static Rows getActiveFMGHostsFromDB(Context ctx, String connectToHost, String excludeHost) throws Exception {
		return getActiveHostsFromDB(ctx, ServiceHost.TYPE_FMG, connectToHost, excludeHost, null);
	}

	public static Rows getActiveTelephonyServiceHostsFromDB(Context ctx, String connectToHost, String excludeHost) throws Exception {
		return getActiveHostsFromDB(ctx, ServiceHost.TYPE_TELEPHONY, connectToHost, excludeHost, null);
	}

	public static Rows getActiveCloudStorageServiceHostsFromDB(Context ctx, String connectToHost, String excludeHost)
			throws Exception {

		return getActiveHostsFromDB(ctx, ServiceHost.TYPE_CLOUD_STOR, connectToHost, excludeHost, null);
	}

	/**
	 * Unlike the FMG, telephony and cloud storage lookups, the FMS and ACTS lookups cap the result
	 * with topCount.
	 */
	public static Rows getActiveFMSHostsFromDB(Context ctx, String connectToHost, String excludeHost, long topCount)
			throws Exception {
		return getActiveHostsFromDB(ctx, ServiceHost.TYPE_FMS, connectToHost, excludeHost, Long.valueOf(topCount));
	}

	public static Rows getActiveACTSHostsFromDB(Context ctx, String connectToHost, String excludeHost, long topCount)
			throws Exception {
		return getActiveHostsFromDB(ctx, ServiceHost.TYPE_ACTS, connectToHost, excludeHost, Long.valueOf(topCount));
	}

	/**
	 * Builds one query for all active-host lookups: only status 'A' hosts of the given type whose
	 * date_expired is still in the future. excludeHost and connectToHost add their name filters
	 * only when non-null and non-empty.
	 */
	private static Rows getActiveHostsFromDB(Context ctx, String type, String connectToHost, String excludeHost, Long topCount)
			throws Exception {
		StringBuilder query = new StringBuilder("SELECT");

		// A null topCount adds no row limit; for example 3 makes the query start "SELECT top 3
		// h.service_host_id ...".
		if (topCount != null) {
			query.append(" top ");
			query.append(topCount.longValue());
		}

		// total_connections adds reported connections to those handed out since the last stats
		// update, so a host does not look idle between reports.
		query.append(" h.service_host_id, h.name, h.external_name, (h.connections + h.requested_connections) as total_connections ");
		query.append(" FROM pps_service_hosts h WHERE h.date_expired > CURRENT_TIMESTAMP ");
		query
				.append((excludeHost == null || "".equals(excludeHost)) ? ""
						: " AND h.name != ? ");
		query.append(" AND h.status IN ('A') AND h.type = ? ");
		query.append((connectToHost == null || "".equals(connectToHost)) ? ""
				: " AND h.name = ? ");
		// least loaded hosts first
		query.append(" ORDER BY total_connections asc, h.load_factor asc ");

		Statement ps = ctx.prepareStatement(query.toString());
		// Values are bound in the same order the placeholders were appended: excludeHost, then
		// type, then connectToHost. With excludeHost "a" and no connectToHost, index 1 is "a" and
		// index 2 is the type.
		int index = 1;
		if (excludeHost != null && !"".equals(excludeHost)) {
			ps.setString(index++, excludeHost);
		}
		ps.setLong(index++, type);
		if (connectToHost != null && !"".equals(connectToHost)) {
			ps.setString(index++, connectToHost);
		}
		// An empty result is turned into NoServer so callers get a no-server status instead of a
		// bare NoData.
		try {
			return ps.getRows();
		} catch (NoData e) {
			// throw proper status code.
			throw new NoServer(ConfigProperty.lang);
		}
	}

	/**
	 * Returns every telephony host that is not deleted, whatever its status letter or expiry, with
	 * no ordering.
	 */
	public static Rows getTelephonyServiceHostsFromDB(Context ctx) throws Exception {
		StringBuilder query = new StringBuilder("Select SERVICE_HOST_ID, NAME, EXTERNAL_NAME, TYPE, STATUS " +
				" from PPS_SERVICE_HOSTS where TYPE =? and STATUS !='D' ");
		Statement ps = ctx.prepareStatement(query.toString());
		ps.setLong(1, ServiceHost.TYPE_TELEPHONY);
		return ps.getRows();
	}

	public static Rows getFMGHealthCheckHostsFromDB(Context healthCheckContext, long expiredFmgHealthCheckDuration)
			throws Exception {
		return getHealthCheckHostsFromDB(healthCheckContext, ServiceHost.TYPE_FMG, Long.valueOf(expiredFmgHealthCheckDuration));
	}

	public static Rows getTelephonyServiceHealthCheckHostsFromDB(Context healthCheckContext, long expiredTSHealthCheckDuration)
			throws Exception {
		return getHealthCheckHostsFromDB(healthCheckContext, ServiceHost.TYPE_TELEPHONY, Long.valueOf(expiredTSHealthCheckDuration));
	}

	public static Rows getCloudStorageServiceHealthCheckHostsFromDB(Context healthCheckContext,
			long expiredTSHealthCheckDuration) throws Exception {
		return getHealthCheckHostsFromDB(healthCheckContext, ServiceHost.TYPE_CLOUD_STOR, Long
				.valueOf(expiredTSHealthCheckDuration));
	}

	public static Rows getFMSHealthCheckHostsFromDB(Context healthCheckContext, long expiredFMSHealthCheckDuration)
			throws Exception {
		return getHealthCheckHostsFromDB(healthCheckContext, ServiceHost.TYPE_FMS, Long.valueOf(expiredFMSHealthCheckDuration));
	}

	public static Rows getACTSHealthCheckHostsFromDB(Context healthCheckContext, long expiredACTSHealthCheckDuration)
			throws Exception {

		return getHealthCheckHostsFromDB(healthCheckContext, ServiceHost.TYPE_ACTS, Long
				.valueOf(expiredACTSHealthCheckDuration));
	}

	/**
	 * Lists non-deleted hosts of one type for health checking, including hosts whose date_expired
	 * has passed within the last expiredHealthDuration seconds. With 60, a host that expired 30
	 * seconds ago is listed and one that expired 90 seconds ago is not.
	 */
	private static Rows getHealthCheckHostsFromDB(Context ctx, String type, Long expiredHealthDuration)
			throws Exception {
		StringBuilder query = new StringBuilder(
				" SELECT h.service_host_id, h.name, h.external_name, h.type, h.date_expired, h.load_factor, h.connections, "
						+ "h.status, h.config_update_required " + " FROM pps_service_hosts h " + " WHERE "
						+ " h.type = ? ");

		// A null duration drops the expiry condition entirely; the public wrappers always pass a
		// value.
		if (expiredHealthDuration != null) {
			query.append(" AND h.date_expired + ( ");
			query.append(expiredHealthDuration.longValue());
			query.append(" ) UNITS SECOND > CURRENT_TIMESTAMP ");
		}
		query.append(" AND h.status != 'D' ");
		Statement ps = ctx.prepareStatement(query.toString());
		ps.setLong(1, type);
		return ps.getRows();
	}

	/**
	 * Records a stats report: status, load_factor from cpuUsage, connections from totalCallLegs
	 * and the config flag, and resets requested_connections to 0. state must not be null, because
	 * state.equalsIgnoreCase is called when the SQL is built.
	 */
	public static void updateInDB(Context ctx, Row host, String state, String cpuUsage, String totalCallLegs,
			String serverTimeout, boolean isConfigUpdateRequired) throws Exception {
		// Any state that matches none of the known names is written as 'X', the same letter as
		// failed.
		String stateChar = "'X'";
		if (ServiceHost.STATUS_FAILED.equalsIgnoreCase(state)) {
			stateChar = "'X'";
		} else if (ServiceHost.STATUS_ACTIVE.equalsIgnoreCase(state)) {
			stateChar = "'A'";
		} else if (ServiceHost.STATUS_BUSY.equalsIgnoreCase(state)) {
			stateChar = "'B'";
		} else if (ServiceHost.STATUS_DELETED.equalsIgnoreCase(state)) {
			stateChar = "'D'";
		} else if (ServiceHost.STATUS_MAINTENANCE.equalsIgnoreCase(state)) {
			stateChar = "'M'";
		}
		// A failed host keeps its old date_expired so it ages out of the active lookups. Any other
		// state extends the expiry to now plus serverTimeout seconds, with serverTimeout placed
		// directly into the SQL text.
		Statement ps = ctx.prepareStatement(" UPDATE pps_service_hosts SET status = "
				+ stateChar
				+ " , load_factor = ?, connections = ?, requested_connections = 0, config_update_required = ? "
				+ (state.equalsIgnoreCase(ServiceHost.STATUS_FAILED) ? "" : ", date_expired = CURRENT_TIMESTAMP + ( "
						+ serverTimeout + " ) UNITS SECOND ") + " WHERE service_host_id = ?  and status!='D'");

		int index = 1;
		ps.setString(index++, cpuUsage);
		ps.setString(index++, totalCallLegs);
		ps.setBoolean(index++, isConfigUpdateRequired);
		ps.setId(index++, host.getId(ServiceHost.ID));
		try {
			ps.executeUpdate();
		} catch (NoData nd) {
		}
	}

	/**
	 * Does the same job as updateInDB for ACTS hosts, and also stores cpu_usage and memory_usage;
	 * load_factor comes from loadFactor and connections from normalConnections.
	 */
	public static void updateACTSStatsInDB(Context ctx, Row host, String state, String loadFactor, String cpuUsage,
			String normalConnections, String memoryUsage, String serverTimeout, boolean isConfigUpdateRequired)
			throws Exception {
		String stateChar = "'X'";
		if (ServiceHost.STATUS_FAILED.equalsIgnoreCase(state)) {
			stateChar = "'X'";
		} else if (ServiceHost.STATUS_ACTIVE.equalsIgnoreCase(state)) {
			stateChar = "'A'";
		} else if (ServiceHost.STATUS_BUSY.equalsIgnoreCase(state)) {
			stateChar = "'B'";
		} else if (ServiceHost.STATUS_DELETED.equalsIgnoreCase(state)) {
			stateChar = "'D'";
		} else if (ServiceHost.STATUS_MAINTENANCE.equalsIgnoreCase(state)) {
			stateChar = "'M'";
		}
		Statement ps = ctx.prepareStatement(" UPDATE pps_service_hosts SET status = "
				+ stateChar
				+ " , load_factor = ?, cpu_usage = ?, memory_usage = ?, connections = ?, requested_connections = 0, config_update_required = ? "
				+ (state.equalsIgnoreCase(ServiceHost.STATUS_FAILED) ? "" : ", date_expired = CURRENT_TIMESTAMP + ( "
						+ serverTimeout + " ) UNITS SECOND ") + " WHERE service_host_id = ?  and status!='D'");

		int index = 1;
		ps.setString(index++, loadFactor);
		ps.setString(index++, cpuUsage);
		ps.setString(index++, memoryUsage);
		ps.setString(index++, normalConnections);
		ps.setBoolean(index++, isConfigUpdateRequired);
		ps.setId(index++, host.getId(ServiceHost.ID));
		try {
			ps.executeUpdate();
		} catch (NoData nd) {
		}
	}

	/**
	 * Registers a host by name and type and returns its service_host_id. It first tries to update
	 * an existing row, extending its expiry, setting config_update_required and reviving a deleted
	 * row as 'B'. Only when that update throws NoData does it try to insert.
	 */
	private static long registerInDB(Context ctx, ActionRequest req, ActionResponse resp, String type, String serverTimeout,
			String name, String externalName, Object lock) throws Exception {
		try {
			Statement ps = ctx
					.prepareStatement(" UPDATE pps_service_hosts "
							+ " SET date_expired = CURRENT_TIMESTAMP + ? UNITS SECOND, "
							+ (externalName == null ? "" : "external_name = ?, ")
							+ " config_update_required=1, status = (CASE WHEN STATUS = 'D' THEN 'B' ELSE status END) "
							+ " WHERE name = ? AND type = ? ");
			int index = 1;
			ps.setString(index++, serverTimeout);
			if (externalName != null)
				ps.setString(index++, externalName);
			ps.setString(index++, name);
			ps.setLong(index++, type);
			ps.executeUpdate();

		} catch (NoData nd) {
			// Callers sharing the same lock object have the retry-and-insert step run one at a
			// time. The update is retried inside the lock so that a row inserted meanwhile by
			// another holder is updated rather than inserted twice.
			synchronized (lock) {

				try {
					Statement ps = ctx.prepareStatement(" UPDATE pps_service_hosts"
							+ " SET date_expired = CURRENT_TIMESTAMP + ? UNITS SECOND, "
							+ (externalName == null ? "" : "external_name = ?, ")
							+ " config_update_required=1, " + " status = (CASE WHEN STATUS = 'D' THEN 'B' ELSE status END) "
							+ " WHERE name = ? AND type = ? ");
					int index = 1;
					ps.setString(index++, serverTimeout);
					if (externalName != null)
						ps.setString(index++, externalName);
					ps.setString(index++, name);
					ps.setLong(index++, type);
					ps.executeUpdate();

				} catch (NoData nd1) {
					// need to add
					int index = 1;

					// A new row starts as 'B' with zero load and stats and config_update_required
					// 1. Its id is MAX(service_host_id)+1, or 1 when the table is empty, computed
					// inside the INSERT.
					Statement ps = ctx.prepareStatement("INSERT INTO pps_service_hosts  "
							+ "(service_host_id, name, " + (externalName == null ? "" : "external_name, ") + " type, status, "
							+ "load_factor, cpu_usage, memory_usage, connections, date_expired, config_update_required) "
							+ " SELECT  CASE WHEN COUNT(service_host_id) = 0 THEN 1 ELSE MAX(service_host_id)+1 END, "
							+ " ?, " + (externalName == null ? "" : "?, ") + " ?, 'B', 0, 0, 0, 0,   "
							+ "CURRENT_TIMESTAMP + ? UNITS SECOND, 1 " + "  FROM pps_service_hosts");

					ps.setString(index++, name);
					if (externalName != null)
						ps.setString(index++, externalName);
					ps.setLong(index++, type);
					ps.setString(index++, serverTimeout);
					ps.executeUpdate();
				}
			}
		}

		// The id is read back by name and type, so it covers both the update path and the insert
		// path.
		return getHostId(ctx, name, type).getId(ServiceHost.ID).getDatabaseId();
	}

	public static long registerFMSInDB(Context ctx, ActionRequest req, ActionResponse resp, String name, String externalName,
			Object lock) throws Exception {
		return registerInDB(ctx, req, resp, ServiceHost.TYPE_FMS, ConfigProperty.fmsStreamingServiceTimeout, name, externalName,
				lock);
	}

	public static long registerACTSInDB(Context ctx, ActionRequest req, ActionResponse resp, String name, String externalName,
			Object lock) throws Exception {
		return registerInDB(ctx, req, resp, ServiceHost.TYPE_ACTS, ConfigProperty.actsServiceTimeout, name, externalName, lock);
	}

	public static long registerFMGInDB(Context ctx, ActionRequest req, ActionResponse resp, String name, String externalName,
			Object lock) throws Exception {
		return registerInDB(ctx, req, resp, ServiceHost.TYPE_FMG, ConfigProperty.fmgServerTimeout, name, externalName, lock);
	}

	public static long registerTelephonyServiceInDB(Context ctx, ActionRequest req, ActionResponse resp, String name,
			String externalName, Object lock) throws Exception {
		return registerInDB(ctx, req, resp, ServiceHost.TYPE_TELEPHONY, ConfigProperty.telephonyServiceTimeout, name,
				externalName, lock);
	}

	public static long registerCloudStorageServiceInDB(Context ctx, ActionRequest req, ActionResponse resp, String name,
			String externalName, Object lock) throws Exception {
		return registerInDB(ctx, req, resp, ServiceHost.TYPE_CLOUD_STOR, ConfigProperty.telephonyServiceTimeout, name,
				externalName, lock);
	}

	/**
	 * Looks up a host's id by name and type, including deleted rows, and returns a single row.
	 */
	public static Row getHostId(Context ctx, String name, String type) throws Exception {
		Statement fetchHostIdStatement = ctx.prepareStatement(" SELECT service_host_id from pps_service_hosts "
				+ " where name = ? and type = ? ");
		fetchHostIdStatement.setString(1, name);
		fetchHostIdStatement.setLong(2, type);
		return fetchHostIdStatement.getRow();
	}

	/**
	 * Marks the host 'D' rather than deleting the row; a later registration with the same name and
	 * type turns it back into 'B'. A NoData from the update is swallowed.
	 */
	public static void removeHostFromDB(Context ctx, String name, String type) throws Exception {
		try {
			Statement ps = ctx.prepareStatement("Update pps_service_hosts " + " set status='D' where name=? and type=? ");
			ps.setString(1, name);
			ps.setLong(2, type);
			ps.executeUpdate();
		} catch (NoData nd) {
		}
	}

	/**
	 * Changes only the status letter; expiry, load and connection counts stay as they are, and
	 * deleted rows are not touched.
	 */
	public static void updateServiceHostStatus(Context ctx, long hostId, String state) throws Exception {
		String stateChar = "'X'";
		if (ServiceHost.STATUS_FAILED.equalsIgnoreCase(state)) {
			stateChar = "'X'";
		} else if (ServiceHost.STATUS_ACTIVE.equalsIgnoreCase(state)) {
			stateChar = "'A'";
		} else if (ServiceHost.STATUS_BUSY.equalsIgnoreCase(state)) {
			stateChar = "'B'";
		} else if (ServiceHost.STATUS_DELETED.equalsIgnoreCase(state)) {
			stateChar = "'D'";
		} else if (ServiceHost.STATUS_MAINTENANCE.equalsIgnoreCase(state)) {
			stateChar = "'M'";
		}
		Statement ps = ctx.prepareStatement(" UPDATE pps_service_hosts SET status = " + stateChar
				+ " WHERE service_host_id = ?  and status!='D'");

		int index = 1;
		ps.setLong(index++, hostId);
		try {
			ps.executeUpdate();
		} catch (NoData nd) {
		}
	}
}
