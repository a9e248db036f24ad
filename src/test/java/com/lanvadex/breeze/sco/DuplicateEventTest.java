package com.lanvadex.breeze.sco;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Sco;

/** An event duplicated by its manager into the same folder: the copy keeps its room, details and registration questions under a name of its own. */
class DuplicateEventTest {

	/**
	 * Reads the first row of the query's result.
	 */
	private static Row row(Context ctx, String sql) throws Exception {
		return ctx.prepareStatement(sql).getRow();
	}

	@Test
	void eventIsDuplicated() throws Exception {
		TestDatabase.account();
		TestDatabase.english();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(ScoManager.class.getName());
		ActionDispatcher.install(DataManager.class.getName());
		ActionDispatcher.install("com.lanvadex.breeze.principal.PrincipalManager");
		ActionDispatcher.install("com.lanvadex.breeze.acl.PermissionManager");
		ActionDispatcher.install("com.lanvadex.breeze.event.EventManager");
		ActionDispatcher.install("com.lanvadex.breeze.builder.BuildInput");
		ActionDispatcher.install("com.lanvadex.breeze.cluster.ClusterManager");
		Context ctx = new Context("duplicate-test");
		// The manager logs in as principal 6910, the one given the entry on folder 6900 below.
		Context manager = TestDatabase.login(6910);
		try {
			ctx.beginTrans();
			for (long id : new long[] { 6900, 6901, 6902 }) {
				Acl acl = new Acl();
				acl.set(Acl.ID, id);
				// The folder hangs under account 7, the meeting and the event under the folder.
				acl.set(Acl.PARENT_ID, id == 6900 ? 7L : 6900L);
				ctx.update(acl);
				Sco sco = new Sco();
				sco.set(Sco.ID, id);
				sco.set(Sco.ACCOUNT_ID, 7L);
				sco.set(Sco.TYPE, id == 6900 ? Sco.TYPE_TREE : id == 6901 ? Sco.TYPE_MEETING : Sco.TYPE_EVENT);
				sco.set(Sco.NAME, id == 6900 ? "Events" : id == 6901 ? "Launch room" : "Launch");
				sco.set(Sco.VERSION, 0L);
				sco.set(Sco.LANG, "en");
				// Only the meeting and the event get an icon, a folder and a URL path.
				if (id != 6900) {
					sco.set(Sco.ICON, sco.getString(Sco.TYPE));
					sco.set(Sco.FOLDER_ID, 6900L);
					sco.set(Sco.URL, "/launch" + id + "/");
				}
				if (id == 6902) {
					// The event's source is the meeting 6901, and the copy has to keep that same
					// source.
					sco.set(Sco.SOURCE_ID, 6901L);
				}
				ctx.update(sco);
			}
			ctx.commitTrans();
			for (String sql : new String[] { "INSERT INTO pps_trees (tree_id, account_id, type, name) VALUES (6900, 7, 9, 'Events')",
					"INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (6900, 6910, 4)",
					"INSERT INTO pps_acl_preferences (acl_id, lang, time_zone_id) VALUES (6910, 1, 25), (6902, 1, 25)",
					"INSERT INTO pps_event_details (event_id, speaker_name, password_bypass) VALUES (6902, 'Grace Hopper', 0)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			// a duplicate is always an event
			assertEquals("<status code=\"invalid\"><invalid field=\"type\" type=\"string\" subcode=\"not-allowed\"/></status>",
					((Exception) dispatch(manager, "duplicate-event", "sco-id", "6902", "type", "meeting").getStatus()).getMessage());
			// without a built event page the copy gets an input asset to build
			Row plain = (Row) dispatch(manager, "duplicate-event", "sco-id", "6902").getResponse("sco");
			assertEquals("Launch (1)", plain.getString(Sco.NAME));
			assertEquals("input", row(ctx, "SELECT asset_type FROM pps_sco_assets WHERE sco_id = " + plain.getString(Sco.ID)).getString("asset-type"));

			// the event page built from the event's questions, on this host
			Files.createDirectories(Path.of(ConfigProperty.contentPath, "7/6903"));
			Files.writeString(Path.of(ConfigProperty.contentPath, "7/6903/index.xml"), "<event/>");
			for (String sql : new String[] { "INSERT INTO pps_assets (asset_id, physical_path, date_created) VALUES (6903, '7/6903/', CURRENT_TIMESTAMP)",
					"INSERT INTO pps_sco_assets (sco_id, asset_id, asset_type, version) VALUES (6902, 6903, 0, 0)",
					"INSERT INTO pps_asset_hosts (asset_id, host_id, status) VALUES (6903, " + ConfigProperty.hostId.getDatabaseId() + ", 'R')",
					"INSERT INTO pps_asset_interactions (interaction_id, asset_id, name, interaction_type, description, is_required, display_seq) "
							+ "VALUES (6904, 6903, 'company', 4, 'Company', 1, 1)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			Row copy = (Row) dispatch(manager, "duplicate-event", "sco-id", "6902", "name", "Launch again").getResponse("sco");
			String id = copy.getString(Sco.ID);
			assertEquals("Launch again", copy.getString(Sco.NAME));
			// The copy points at the same meeting, so it keeps its room.
			assertEquals("6901", copy.getString(Sco.SOURCE_ID));
			assertEquals("Grace Hopper", row(ctx, "SELECT speaker_name FROM pps_event_details WHERE event_id = " + id).getString("speaker-name"));
			// The manager is host of the copy as well as manager of the folder.
			assertEquals("host", row(ctx, "SELECT permission_id FROM pps_acl_entries WHERE principal_id = 6910 AND acl_id = " + id).getString("permission-id"));
			// Making the copy also makes a principal in account 7 whose login is the copy's name.
			assertEquals(16, row(ctx, "SELECT type FROM pps_principals WHERE account_id = 7 AND login = 'Launch again'").getLong("type"));
			// its page and questions are copies of the event's
			Row question = row(ctx, "SELECT a.physical_path, ai.interaction_id, ai.description FROM pps_sco_assets sa JOIN pps_assets a ON a.asset_id = sa.asset_id "
					+ "JOIN pps_asset_interactions ai ON ai.asset_id = sa.asset_id WHERE sa.asset_type = 0 AND sa.sco_id = " + id);
			assertEquals("Company", question.getString("description"));
			// The question is copied under a new interaction id, not shared with the original
			// asset.
			assertNotEquals("6904", question.getString("interaction-id"));
			// The copy's physical path holds a copy of the original index.xml.
			assertEquals("<event/>", Files.readString(Path.of(ConfigProperty.contentPath, question.getString("physical-path"), "index.xml")));
		} finally {
			manager.close();
			ctx.close();
		}
	}
}
