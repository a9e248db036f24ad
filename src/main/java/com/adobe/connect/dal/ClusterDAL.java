/*
 * Static SQL helpers over the data-host table (pps_enum_data_hosts) and the asset-to-host link
 * table (pps_asset_hosts). Most queries are scoped to the builder zone and current host read from
 * ConfigProperty, so results depend on those static values at call time. Each method prepares a
 * statement on the caller's Context, binds parameters by position, and either returns Rows or a
 * Row, or runs an update. Asset copies move through link statuses: markAssetReady sets 'R' for
 * this host, invalidateAsset(ctx, assetId) sets 'I' on other hosts, and deleteAsset and
 * invalidateAsset(ctx, assetId, hosts) set 'X'. The scheduler role is held through the host's type
 * column.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.ScoAsset;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps no instance state: every method is static and does its work through the Context passed in.
 */
public class ClusterDAL
{
	private static final Logger logger = LogManager.getLogger(ClusterDAL.class);
	
	/**
	 * Returns the live hosts of the builder zone that hold a ready copy of the asset, the current host first.
	 */
	public static Rows getAvailableAssetHosts(Context ctx, Id assetId) throws Exception
	{
		Statement statement = null;
		statement = ctx.prepareStatement("SELECT " + new Host().getSelectStar() + ", CASE WHEN host_id = ? THEN 1 ELSE 0 END AS me"
				+ " FROM pps_enum_data_hosts"
				+ " WHERE zone_id = ?"
				+ "   AND host_id IN"
				+ "    (SELECT host_id FROM pps_asset_hosts h"
				+ "     WHERE asset_id = ? AND status = 'R' )"
				+ "   AND status IN ('A', 'M', 'T')"
				+ "   AND date_expired > CURRENT_TIMESTAMP"
				+ " ORDER BY me DESC");
		// Bind order follows the placeholders: the CASE host id first, then zone, then asset.
		statement.setId(1, ConfigProperty.hostId);
		statement.setLong(2, ConfigProperty.builderZone);
		statement.setId(3, assetId);

		return statement.getRows();
	}
	
	
	public static Rows getActiveHosts(Context ctx) throws Exception
	{

		Statement statement = null;
		// The generic designated-function value is concatenated into the SQL text and replaces a
		// null designated_function. Hosts of type 4 are included whatever their zone, and the type
		// descending ordering puts them ahead of lower types.
		statement = ctx.prepareStatement("SELECT host_id, name, external_name, type, ticket, rtmp_sequence, status, zone_id, pool_id, " + " ISNULL(designated_function,"
				+ Host.ENUM_DESIGNATED_FUNCTION.getMap().get(Host.DESIGNATED_FUNCTION_GENERIC) + ") AS designated_function " + " FROM pps_enum_data_hosts " + " WHERE (zone_id = ? OR type="
				+ "4) " + "   AND date_expired > CURRENT_TIMESTAMP " + " ORDER BY type desc, host_id asc ");
		statement.setLong(1, ConfigProperty.builderZone);
		return statement.getRows();
	}

	
	public static Long getActiveHostsCount(Context ctx, boolean isSeminar) throws Exception
	{

		Statement statement = null;
		// Unlike the Long overload, this one binds the boolean straight to designated_function
		// rather than mapping it through ENUM_DESIGNATED_FUNCTION. NOLOCK lets SQL Server read
		// without waiting on locks, so counts may include uncommitted rows.
		statement = ctx.prepareStatement("SELECT COUNT(host_id) as nr " + " FROM pps_enum_data_hosts WITH (NOLOCK) " + " WHERE zone_id = ?" + " AND designated_function = ?"
				+ " AND status = 'A'" + "        AND date_expired > CURRENT_TIMESTAMP ");
		statement.setLong(1, ConfigProperty.builderZone);
		statement.setBoolean(2, isSeminar);

		// COUNT always yields exactly one row, so getRow has a value even when no host matches;
		// that case returns 0.
		return statement.getRow().getLong("nr");
	}

	
	/**
	 * Counts the active, unexpired hosts of the builder zone with the given designated function.
	 */
	public static Long getActiveHostsCount(Context ctx, Long designatedFunction) throws Exception
	{
		Statement statement = null;
		statement = ctx.prepareStatement("SELECT COUNT(host_id) as nr " + " FROM pps_enum_data_hosts WITH (NOLOCK) " + " WHERE zone_id = ?" + " AND designated_function = ?"
				+ " AND status = 'A'" + "        AND date_expired > CURRENT_TIMESTAMP ");
		statement.setLong(1, ConfigProperty.builderZone);
		// The caller's function key is translated to its stored value through the enum map before
		// binding.
		statement.setLong(2, Host.ENUM_DESIGNATED_FUNCTION.getMap().get(designatedFunction));

		return statement.getRow().getLong("nr");
	}

	
	/**
	 * Marks every expired host as failed.
	 */
	public static void closeExpiredHosts(Context ctx) throws Exception
	{
		Statement st = null;
		// Expiry is tested against GETUTCDATE here, while the other queries use CURRENT_TIMESTAMP.
		// Hosts already in status M, X or T are left untouched.
		st = ctx.prepareStatement("SELECT host_id FROM pps_enum_data_hosts WITH(NOLOCK)" + " WHERE (zone_id = ?"
				+ "  OR type=4) AND date_expired < GETUTCDATE() AND status not in ('M', 'X', 'T')");
		st.setLong(1, ConfigProperty.builderZone);
		// An empty result is signalled by StatusException.NoData, which is caught so that having
		// no expired hosts is a no-op.
		try
		{
	        for (Iterator<Row> itr = st.getRows().iterator(); itr.hasNext(); )
	        {
	        	Row row = itr.next();
				// A fresh Host carrying only its id and the new status is written back, so one
				// update runs per expired host.
				Id hostId = row.getId(Host.ID);
				Host h = new Host(hostId);
				h.set(Host.STATUS, Host.STATUS_FAILED);
				ctx.update(h);
			}
		}
		catch (StatusException.NoData noData)
		{
			// no expired hosts
		}
	}

	
	/**
	 * Returns the hosts of the builder zone that do not yet hold a ready copy of the asset.
	 */
	public static Rows getInstallHosts(Context ctx, Id assetId) throws Exception
	{
		// Takes hosts in any status except 'X', with no expiry check. A host qualifies when it has
		// no link row for the asset or only a link in a status other than 'R'.
		Statement st_src_hosts = ctx.prepareStatement("SELECT " + new Host().getSelectStar() 
				+ " FROM pps_enum_data_hosts e" 
				+ " WHERE zone_id = ? AND"
				+ "   status != 'X'" 
				+ "   AND host_id NOT IN"
				+ "    (SELECT host_id FROM pps_asset_hosts h"
				+ "     WHERE asset_id = ? AND status='R') ");

		st_src_hosts.setLong(1, ConfigProperty.builderZone);
		st_src_hosts.setId(2, assetId);
		return st_src_hosts.getRows();
	}

	
	/**
	 * Marks the asset as deleted on the given hosts of the builder zone.
	 */
	public static void invalidateAsset(Context ctx, Id assetId, List<Row> hosts) throws Exception
	{
		// Builds one placeholder per host in the IN list. With three hosts the tail reads "IN (?,
		// ?, ?)" and five values are bound: asset, zone, then the three host ids. hosts must hold
		// at least one row, or the parentheses are left empty.
		StringBuilder sb = new StringBuilder();
		
		sb.append("UPDATE pps_asset_hosts");
		sb.append(" SET status='X'");
		sb.append(" WHERE asset_id = ?");
		sb.append(" AND host_id IN (SELECT host_id FROM pps_enum_data_hosts WHERE zone_id = ?)");
		sb.append(" AND host_id IN (");
		
		for (int i = 0; i < hosts.size(); i++)
		{
			sb.append(i > 0 ? ", ?" : "?");
		}
		sb.append(")");
		
		// Pre-incremented, so the first bind lands on position 1 and the host ids follow in the
		// list's order.
		int bindPosition = 0;
		
		Statement ps = ctx.prepareStatement(sb.toString());
		ps.setId(++bindPosition, assetId);
		ps.setLong(++bindPosition, ConfigProperty.builderZone);
		for (Iterator<Row> iter = hosts.iterator(); iter.hasNext(); ) 
		{
		    Row host = iter.next();
		    ps.setId(++bindPosition, host.getId(Host.ID));
		}
		ps.executeUpdates();
	}

	
	public static Rows getAssets(Context ctx, Id accountId, String assetType) throws Exception
	{
		// The inner query keeps assets linked to the current version of non-disabled scos of the
		// account with the given asset type. DISTINCT collapses duplicates. When
		// trackCorruptAssetIndex is set, assets recorded as corrupt for this account on this host
		// are excluded.
		Statement st_assets = ctx.prepareStatement("SELECT distinct " + new Asset().getSelectStar() 
			+ " FROM pps_assets WHERE asset_id IN " 
			+ "    (SELECT asset_id "
			+ "     FROM pps_sco_assets sa, pps_scos s "
			+ "     WHERE s.sco_id = sa.sco_id "
			+ "         AND s.version = sa.version "
			+ "         AND s.disabled IS NULL"
			+ "         AND sa.asset_type = ? "
			+ "         AND s.account_id = ? )" 
			+ (ConfigProperty.trackCorruptAssetIndex ? 
					" AND asset_id NOT IN (SELECT asset_id FROM pps_corrupt_index_hosts h WHERE h.account_id = ? "
					+ " AND h.host_id = ?)" 
					: "")
			);

		st_assets.setLong(1, assetType);
		st_assets.setId(2, accountId);
		// The flag is read a second time here. It must match the value used to build the SQL, or
		// the bound values would not line up with the two extra placeholders.
		if (ConfigProperty.trackCorruptAssetIndex) 
		{
			st_assets.setId(3, accountId);
			st_assets.setId(4, ConfigProperty.hostId);
		}

		return st_assets.getRows();
	}

	
	/**
	 * Marks the asset as deleted on all hosts of the zone (the builder zone when no zone is given)
	 * and returns the hosts of that zone still linked to it.
	 */
	public static Rows deleteAsset(Context ctx, Id assetId, Id zoneId) throws Exception
	{
		Statement st_assets = ctx.prepareStatement("UPDATE pps_asset_hosts "
				+ "SET status='X' "
				+ "WHERE host_id IN (SELECT host_id FROM pps_enum_data_hosts "
				+ "WHERE zone_id = ?) AND asset_id = ?");

		// The zone is the given zoneId's database id, or the builder zone when zoneId is null. The
		// same choice is repeated for the follow-up select.
		st_assets.setLong(1, (zoneId != null ? zoneId.getDatabaseId() : ConfigProperty.builderZone));
		st_assets.setId(2, assetId);
		st_assets.executeUpdates();

		// Runs after the update and matches any link status, so the hosts just marked 'X' are
		// among those returned.
		st_assets = ctx.prepareStatement("SELECT " + new Host().getSelectStar() + 
	 			" FROM pps_enum_data_hosts e WHERE zone_id = ? AND "
				+ "host_id IN "
				+ " (SELECT host_id FROM pps_asset_hosts h WHERE asset_id = ?)");
		
		st_assets.setLong(1, (zoneId != null ? zoneId.getDatabaseId() : ConfigProperty.builderZone));
		st_assets.setId(2, assetId);
		return st_assets.getRows();
	}

	
	public static Rows getHostAssets(Context ctx) throws Exception
	{
		// Lists every asset linked to the current host, whatever its link status, oldest first.
		Statement st_assets = ctx.prepareStatement("SELECT a.asset_id, ah.status, a.physical_path, a.date_created, a.file_count, a.byte_count "
				+ "FROM pps_assets a, pps_asset_hosts ah " 
				+ "WHERE a.asset_id = ah.asset_id "
				+ "AND ah.host_id = ? ORDER BY a.date_created ASC");
		
		st_assets.setId(1, ConfigProperty.hostId);
		return st_assets.getRows();
	}

	
	/**
	 * Returns the assets that other hosts of the zone hold in the requesting status while the current host does not.
	 */
	public static Rows getOtherAssets(Context ctx, boolean isMetaAsset) throws Exception
	{
		// An asset qualifies when this host has no requesting link to it in the zone and some
		// other host of the zone has one. The optional join adds a leading placeholder for the
		// meta asset type.
		Statement ps = ctx.prepareStatement("SELECT a.asset_id, a.physical_path, a.date_created, a.file_count, a.byte_count "
				+ "FROM pps_assets a "
				+ (isMetaAsset ? "INNER JOIN pps_sco_assets sa ON a.asset_id=sa.asset_id "
				+ "AND sa.asset_type = ? " : "") 
				+ "WHERE "
				+ "   NOT EXISTS(SELECT ah.asset_id FROM pps_asset_hosts ah " 
				+ "\t           JOIN pps_enum_data_hosts dh ON ah.host_id=dh.host_id "
				+ "\t\t       WHERE ah.host_id = ? "
				+ "                AND ah.asset_id = a.asset_id "
				+ "                AND dh.zone_id = ? "
				+ "                AND ah.status = ?) "
				+ "   AND EXISTS(SELECT ah.asset_id FROM pps_asset_hosts ah "
				+ "              JOIN pps_enum_data_hosts dh ON ah.host_id=dh.host_id "
				+ "              WHERE ah.host_id <> ? "
				+ "                AND ah.asset_id = a.asset_id "
				+ "                AND dh.zone_id = ? "
				+ "                AND ah.status = ?)");
		// The counter absorbs the optional placeholder. With isMetaAsset true, seven values are
		// bound and the host id sits at 2. With it false, six values are bound, starting with the
		// host id at 1.
		int index = 1;
		if (isMetaAsset) 
		{
			ps.setLong(index++, ScoAsset.TYPE_META);
		}
		ps.setId(index++, ConfigProperty.hostId);
		ps.setLong(index++, ConfigProperty.builderZone);
		ps.setObject(index++, Host.STATUS_REQUESTING);
		ps.setId(index++, ConfigProperty.hostId);
		ps.setLong(index++, ConfigProperty.builderZone);
		ps.setObject(index++, Host.STATUS_REQUESTING);
		
		return ps.getRows();
	}

	
	/**
	 * Marks the asset as invalid on the other hosts of the builder zone and returns the active hosts linked to it.
	 */
	public static Rows invalidateAsset(Context ctx, Id assetId) throws Exception
	{
		// Excludes the current host, whose link keeps its status, so only the other copies in the
		// zone become 'I'.
		Statement st_host_assets = ctx.prepareStatement("UPDATE pps_asset_hosts SET status='I' WHERE host_id IN "
				+ "(SELECT host_id FROM pps_enum_data_hosts WHERE zone_id = ?) "
				+ "AND asset_id = ? AND host_id <> ?");
		st_host_assets.setLong(1, ConfigProperty.builderZone);
		st_host_assets.setId(2, assetId);
		st_host_assets.setId(3, ConfigProperty.hostId);
		
		st_host_assets.executeUpdates();

		// Matches any link status, so the current host is returned too if it is active.
		st_host_assets = ctx.prepareStatement("SELECT " + new Host().getSelectStar() + " FROM pps_enum_data_hosts e WHERE zone_id = ? AND STATUS = 'A'  AND host_id IN "
				+ " (SELECT host_id FROM pps_asset_hosts h WHERE asset_id = ?)");
		st_host_assets.setLong(1, ConfigProperty.builderZone);
		st_host_assets.setId(2, assetId);

		return st_host_assets.getRows();
	}

	
	public static void markAssetReady(Context ctx, Id assetId) throws Exception
	{
		// Only updates an existing link row for this host. If no row exists, nothing is inserted.
		Statement s_assets = ctx.prepareStatement("UPDATE pps_asset_hosts SET status='R' WHERE asset_id = ? AND host_id = ?");
		s_assets.setId(1, assetId);
		s_assets.setId(2, ConfigProperty.hostId);
		s_assets.executeUpdates();
	}

	
	/**
	 * Demotes the zone's current scheduler and makes this host the scheduler.
	 */
	public static void makeCurrentHostScheduler(Context ctx) throws Exception
	{
		// The zone's schedulers are demoted first, then this host is promoted. In the reverse
		// order, the demotion would undo the promotion whenever this host belongs to the builder
		// zone.
		Statement ps = ctx.prepareStatement("UPDATE pps_enum_data_hosts SET type = ? " + "WHERE type = ? " + "    AND zone_id = ? ");
		ps.setLong(1, Host.TYPE_STD);
		ps.setLong(2, Host.TYPE_SCHEDULER);
		ps.setLong(3, ConfigProperty.builderZone);
		ps.executeUpdates();

		ps = ctx.prepareStatement("UPDATE pps_enum_data_hosts SET type = ? WHERE host_id = ? ");
		ps.setLong(1, Host.TYPE_SCHEDULER);
		ps.setId(2, ConfigProperty.hostId);

		ps.executeUpdate();
	}

	
	public static void relinquishSchedulerRole(Context ctx) throws Exception
	{
		// Resets the type only when the current host belongs to the builder zone.
		Statement ps = ctx.prepareStatement("UPDATE pps_enum_data_hosts SET type = ? " + "WHERE host_id = ? " + "    AND zone_id = ? ");
		ps.setLong(1, Host.TYPE_STD);
		ps.setId(2, ConfigProperty.hostId);
		ps.setLong(3, ConfigProperty.builderZone);
		ps.executeUpdates();
	}

	
	public static Row getCurrentHostInfo(Context ctx) throws Exception
	{
		// Adds the database's CURRENT_TIMESTAMP as "now", so callers can compare the host's dates
		// against the database clock rather than the local one.
		Statement st_hosts = ctx.prepareStatement("SELECT " + new Host().getSelectStar() + ", CURRENT_TIMESTAMP AS now FROM pps_enum_data_hosts WHERE host_id = ? ");

		st_hosts.setId(1, ConfigProperty.hostId);
		return st_hosts.getRow();
	}

	/*
	 * Returns basic info for all data hosts.
	 */
	public static Rows getInfoAllServers(Context ctx) throws Exception
	{
		// The host_id > 0 filter leaves out rows with non-positive ids.
		String sql = "select host_id, name, external_name, rtmp_sequence, zone_id, pool_id, type, status from PPS_ENUM_DATA_HOSTS WITH (NOLOCK) where host_id > 0";

		Statement ps = ctx.prepareStatement(sql);
		return ps.getRows();
	}

	
	public static Row getDataHost(Context ctx) throws Exception
	{
		// Yields a row only when the current host is registered in the builder zone.
		Statement st_hosts = ctx.prepareStatement("SELECT * FROM pps_enum_data_hosts h WITH (NOLOCK) " 
				+ "WHERE h.host_id = ? "
				+ " AND   h.zone_id = ? ");
		st_hosts.setId(1, ConfigProperty.hostId);
		st_hosts.setLong(2, ConfigProperty.builderZone);
		return st_hosts.getRow();
	}

	
	public static Row getCurrentHostStatus(Context ctx) throws Exception
	{
		return getHostStatus(ctx, ConfigProperty.hostId);
	}

	/**
	 * host_id comes first, so that the status is decoded with the host's own codes (a fetch of the
	 * whole Host row meets date_expired first, whose codes are the account's).
	 */
	public static Row getHostStatus(Context ctx, Id hostId) throws Exception
	{
		Statement st_hosts = ctx.prepareStatement("SELECT host_id, status FROM pps_enum_data_hosts WITH (NOLOCK) WHERE host_id = ?");
		st_hosts.setId(1, hostId);
		return st_hosts.getRow();

	}

	
	public static Row getScheduler(Context ctx, String zone) throws Exception
	{
		String sql = "select host_id from PPS_ENUM_DATA_HOSTS WITH (NOLOCK) where zone_id = ? and type = 1";

		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, zone);
		// Returns only the first matching row; any further type 1 hosts in the zone are ignored.
		return ps.getRows().next();
	}

	
	public static Rows getAllDataHosts(Context ctx) throws Exception
	{
		String sql = "select host_id as hostid, name as hostname from pps_enum_data_hosts WITH (NOLOCK)";

		Statement ps = ctx.prepareStatement(sql);
		return ps.getRows();
	}

	
	public static Rows getDataHostsPools(Context ctx) throws Exception
	{
		// Enum values are concatenated into the SQL text. With designated servers enabled, only
		// meeting and generic hosts are listed; otherwise every host except webinar ones. Results
		// are ordered by pool, then name.
		Statement st_hosts = ctx.prepareStatement("SELECT pool_id, host_id, name " 
				+ " FROM pps_enum_data_hosts " 
				+ " WHERE zone_id = ? AND status = 'A' " 
				+ (ConfigProperty.enableDesignatedServers ? 
						"    AND designated_function IN ("
						+ Host.ENUM_DESIGNATED_FUNCTION.getEnumValue(Host.DESIGNATED_FUNCTION_MEETING) + ", "
						+ Host.ENUM_DESIGNATED_FUNCTION.getEnumValue(Host.DESIGNATED_FUNCTION_GENERIC) + ")" 
				:
						"    AND designated_function <> "
						+ Host.ENUM_DESIGNATED_FUNCTION.getEnumValue(Host.DESIGNATED_FUNCTION_WEBINAR)
				) +
				"    AND date_expired > CURRENT_TIMESTAMP " + " ORDER BY pool_id, name ");

		st_hosts.setLong(1, ConfigProperty.builderZone);
		return st_hosts.getRows();
	}

	
	public static void changeHostPool(Context ctx, Id hostId, Long pool) throws Exception
	{
		// Applies to any host id, without a zone check.
		Statement ps = ctx.prepareStatement("UPDATE pps_enum_data_hosts SET pool_id = ? WHERE host_id = ? ");
		ps.setLong(1, pool);
		ps.setId(2, hostId);
		ps.executeUpdates();
	}

	
	public static boolean isAssetCorrupt(Context ctx, Id assetId) throws Exception
	{
		String sql = "SELECT TOP 1 * FROM pps_corrupt_index_hosts a WITH (NOLOCK) "
			+ "WHERE a.asset_id = ? "
			+ " AND   a.account_id = ?"
			+ " AND   a.host_id = ? ";
		// wrapWithExists turns the select into a single existence result, read from the column
		// named after the lower-cased EXISTS result type. The account comes from the Context and
		// the host from ConfigProperty.
		Statement ps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));
		ps.setId(1, assetId);
		ps.setId(2, ctx.getAccount());
		ps.setId(3, ConfigProperty.hostId);
		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}
	

}
