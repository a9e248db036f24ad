package com.lanvadex.breeze.cluster;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.commserver.CommServerManager;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.telephony.TelephonyServiceManager;

/** Hosts of the cluster register and are listed; an asset is deployed on this host and deleted from it. */
class ClusterManagerTest {

	/**
	 * The status code as a string, such as "ok" or "invalid".
	 */
	private static String status(ActionResponse resp) {
		return resp.getStatus().getCode();
	}

	@Test
	void hostsRegisterAndAssetDeploysAndDeletes() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(ClusterManager.class.getName());
		ActionDispatcher.install(CommServerManager.class.getName());
		ActionDispatcher.install(TelephonyServiceManager.class.getName());
		Context ctx = new Context("cluster-test");
		try {
			// a telephony service host registers and is listed as busy until its first health check
			assertEquals("invalid", status(dispatch(ctx, "telephony-host-register", "telephony-host-name", "bad host!")));
			ConfigProperty.telephonyServiceSharedSecret = "tel-secret";
			// Once a shared secret is configured, registering without it is invalid.
			assertEquals("invalid", status(dispatch(ctx, "telephony-host-register", "telephony-host-name", "tel1.example.com")));
			// The name is given in mixed case and listed in lower case.
			assertEquals("ok", status(dispatch(ctx, "telephony-host-register", "telephony-host-name", "Tel1.example.com",
					"external-name", "tel1.example.net", "shared-secret", "tel-secret")));
			Rows hosts = (Rows) dispatch(ctx, "telephony-host-list").getResponse("telephony-hosts");
			Row host = hosts.iterator().next();
			assertEquals("tel1.example.com", host.getString("name"));
			assertEquals("tel1.example.net", host.getString("external-name"));
			assertEquals("busy", host.getString("status"));

			// an edge server of a configured cluster registers
			ConfigProperty.getPropertyMap().put("edge.e1", "1");
			assertEquals("invalid", status(dispatch(ctx, "edge-register", "name", "edge1", "cluster-id", "e9",
					"expiration-time", "60000")));
			assertEquals("ok", status(dispatch(ctx, "edge-register", "name", "Edge1", "cluster-id", "e1",
					"expiration-time", "60000")));
			// The lookup uses 'edge1' although "Edge1" was registered, because names are stored in
			// lower case.
			Row edge = ctx.prepareStatement("SELECT type, status, zone_id FROM pps_enum_data_hosts WHERE name = 'edge1'").getRow();
			assertEquals(4, edge.getLong("type"));
			// Row keys turn a column's underscores into hyphens, so zone_id is read as "zone-id".
			assertEquals(1, edge.getLong("zone-id"));
			// a host in maintenance stays so when its activation checks for maintenance
			String edgeId = ctx.prepareStatement("SELECT host_id FROM pps_enum_data_hosts WHERE name = 'edge1'").getRow().getString("host-id");
			dispatch(ctx, "host-update", "host-id", edgeId, "status", "maintenance");
			// With check-maintenance-mode, activation leaves a host in maintenance unchanged.
			dispatch(ctx, "host-update", "host-id", edgeId, "status", "active", "check-maintenance-mode", "true");
			assertEquals("maintenance", ctx.prepareStatement("SELECT host_id, status FROM pps_enum_data_hosts WHERE host_id = " + edgeId).getRow().getString("status"));

			// an asset built on this host is deployed here, then deleted from it
			Path folder = Files.createDirectories(Path.of(ConfigProperty.contentPath, "7/95600/output"));
			Files.writeString(folder.resolve("index.htm"), "<html/>");
			// The asset row is committed before asset-deploy runs against it.
			ctx.beginTrans();
			Asset asset = new Asset();
			asset.set(Asset.ID, 95600L);
			asset.set(Asset.PHYSICAL_PATH, "7/95600/output/");
			ctx.update(asset);
			ctx.commitTrans();
			assertEquals("ok", status(dispatch(ctx, "asset-deploy", "asset-id", "95600")));
			String hostsOf = "SELECT COUNT(*) AS n FROM pps_asset_hosts WHERE asset_id = 95600 AND host_id = "
					+ ConfigProperty.hostId.getDatabaseId();
			// After deploying, this host holds one row for the asset, with status 'R'.
			assertEquals(1, ctx.prepareStatement(hostsOf + " AND status = 'R'").getRow().getLong("n"));
			// A physical path that climbs out with ".." is invalid.
			assertEquals("invalid", status(dispatch(ctx, "asset-install", "asset-info", "true", "asset-id", "95601",
					"physical-path", "../95601/")));
			assertEquals("ok", status(dispatch(ctx, "asset-delete", "asset-id", "95600")));
			// Deleting removes the asset's folder from disk and its host rows.
			assertFalse(Files.exists(folder));
			assertEquals(0, ctx.prepareStatement(hostsOf).getRow().getLong("n"));
		} finally {
			ctx.close();
		}
	}
}
