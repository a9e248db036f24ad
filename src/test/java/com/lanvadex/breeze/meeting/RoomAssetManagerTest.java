package com.lanvadex.breeze.meeting;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Sco;

/** A meeting room's session on this host: files laid out at start, published into the asset when the media server closes the room; host checks. */
class RoomAssetManagerTest {

	private static Row row(Context ctx, String sql) throws Exception {
		return ctx.prepareStatement(sql).getRow();
	}

	@Test
	void sessionStartsAndEndsOnThisHost() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install("com.lanvadex.breeze.cluster.ClusterManager");
		ActionDispatcher.install(MeetingManager.class.getName());
		ActionDispatcher.install(RoomAssetManager.class.getName());
		Context ctx = new Context("meeting-test");
		try {
			long host = ConfigProperty.hostId.getDatabaseId();
			// The sco is committed in its own transaction before the raw inserts that refer to id
			// 9701.
			ctx.beginTrans();
			Sco room = new Sco();
			room.set(Sco.ID, 9701L);
			room.set(Sco.ACCOUNT_ID, 7L);
			room.set(Sco.TYPE, Sco.TYPE_MEETING);
			room.set(Sco.NAME, "Weekly sync");
			room.set(Sco.URL, "/weekly9701/");
			room.set(Sco.VERSION, 0L);
			ctx.update(room);
			ctx.commitTrans();
			// The asset's files live under contentPath at 7/9702/, the account then the asset id.
			// Row 9702 is linked to room 9701 as type 3, version 1.
			ctx.prepareStatement("INSERT INTO pps_assets (asset_id, physical_path, date_created) VALUES (9702, '7/9702/', CURRENT_TIMESTAMP)").executeUpdates();
			ctx.prepareStatement("INSERT INTO pps_sco_assets (sco_id, asset_id, asset_type, version) VALUES (9701, 9702, 3, 1)").executeUpdates();
			ctx.prepareStatement("INSERT INTO pps_sco_active_hosts (sco_id, host_id, status, date_created) VALUES (9701, " + host + ", 'A', CURRENT_TIMESTAMP)").executeUpdates();
			Path content = Path.of(ConfigProperty.contentPath);
			Files.createDirectories(content.resolve("7/9702"));
			Files.writeString(content.resolve("7/9702/firstLaunch.fso"), "layout");

			// the room's files are copied from its asset into the meeting folder
			assertEquals(ActionResponse.OK, dispatch(ctx, "meeting-session-start", "sco-id", "9701", "asset-id", "9702",
					"server", ConfigProperty.hostName).getStatus());
			// The meeting folder is meeting/<account>/<sco>/, here account 7 and room 9701.
			Path meeting = content.resolve("meeting/7/9701/firstLaunch.fso");
			assertEquals("layout", Files.readString(meeting));

			// promoted hosts of the running room are refused by the check
			boolean limit = ConfigProperty.limitAccessForPromotedHosts;
			ConfigProperty.limitAccessForPromotedHosts = true;
			try {
				// 9703 is a promoted host of 9701 and is refused. 9704 is not one and passes. Once
				// removed, 9703 passes too.
				PromotedHostsManager.addPromotedHost(9703L, 9701L);
				assertEquals("no-access", dispatch(ctx, "promoted-host-check", "sco-id", "9701", "principal-id", "9703").getStatus().getCode());
				assertEquals(ActionResponse.OK, dispatch(ctx, "promoted-host-check", "sco-id", "9701", "principal-id", "9704").getStatus());
				PromotedHostsManager.removePromotedHost(9703L, 9701L);
				assertEquals(ActionResponse.OK, dispatch(ctx, "promoted-host-check", "sco-id", "9701", "principal-id", "9703").getStatus());
			} finally {
				ConfigProperty.limitAccessForPromotedHosts = limit;
			}

			// the room came here from a failed host: while it runs, its transcripts are not moved to history
			ctx.prepareStatement("INSERT INTO pps_sco_active_hosts (sco_id, host_id, status, date_created) VALUES (9701, 9799, 'X', CURRENT_TIMESTAMP)").executeUpdates();
			ctx.prepareStatement("INSERT INTO pps_current_transcripts (transcript_id, asset_id, principal_id, sco_id, status, date_created) "
					+ "VALUES (9705, 9702, 9704, 9701, 'I', CURRENT_TIMESTAMP)").executeUpdates();
			// The call uses the room's acl 9701. The in-progress ('I') transcript is still in
			// pps_current_transcripts afterwards.
			RoomAssetManager.executePostPopulateAction(ctx, (Action) new Action().set(Action.ACL_ID, 9701L));
			assertEquals(9705, row(ctx, "SELECT transcript_id FROM pps_current_transcripts WHERE sco_id = 9701").getLong("transcript-id"));

			// a request without this host's ticket is refused
			assertEquals("no-access", dispatch(ctx, "meeting-backup-end", "sco-id", "9701", "ticket", "not-this-host").getStatus().getCode());

			// the media server closing the room ends its session: the asset is closed, the files
			// move into it and the room takes its version
			RTMPHandler.closeMeetingSession("9701");
			// The room's version 1 is taken from the pps_sco_assets row. The meeting copy is gone
			// while the asset's file remains.
			assertFalse(row(ctx, "SELECT date_end FROM pps_assets WHERE asset_id = 9702").isNull("date-end"));
			assertEquals(1, row(ctx, "SELECT version FROM pps_scos WHERE sco_id = 9701").getLong("version"));
			assertFalse(Files.exists(meeting));
			assertTrue(Files.exists(content.resolve("7/9702/firstLaunch.fso")));
		} finally {
			ctx.close();
		}
	}
}
