package com.lanvadex.breeze.meeting;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;

/**
 * With the media server enabled the meeting application's actions of the shipped api.xml are
 * registered: an event's details go to its room, open on this host, over the room's media-server
 * connection, which the stand-in never opens.
 */
class MeetingManagerTest {

	@Test
	void eventDetailsGoToTheRoomOverTheMediaServer() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(RTMPManager.class.getName());
		Context ctx = new Context("meeting-test");
		// These are static settings, saved here so the finally block can put them back for other
		// tests.
		boolean disableFCS = ConfigProperty.disableFCS;
		String webCommonPath = ConfigProperty.webCommonPath;
		try {
			// Room 6401 (type 3) and sco 6402 (type 16) with 6401 as its source, each with an acl
			// under parent 7. The room is marked active ('A') on this host.
			for (String sql : new String[] { "INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (6401, 7), (6402, 7)",
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, type, name, url_path, version) "
							+ "VALUES (6401, 7, 7, 3, 'Launch room', '/launch6401/', 0)",
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, source_sco_id, type, name, url_path, version) "
							+ "VALUES (6402, 7, 7, 6401, 16, 'Launch', '/launch6402/', 0)",
					"INSERT INTO pps_sco_active_hosts (sco_id, host_id, status, date_created) VALUES (6401, "
							+ ConfigProperty.hostId.getDatabaseId() + ", 'A', CURRENT_TIMESTAMP)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			ConfigProperty.disableFCS = false;
			// Points at the shipped app/web/common, where startup reads the meeting application's
			// actions.
			ConfigProperty.webCommonPath = Path.of("app/web/common").toAbsolutePath() + "/";
			new MeetingManager().startup(ctx);

			ActionResponse resp = dispatch(ctx, "send-event-details-to-meeting", "eventScoId", "6402", "meetingScoId", "6401");
			// The dispatch gets as far as the media-server step and fails there, since no
			// connection to the room is open.
			assertEquals("internal-error", resp.getStatus().getCode());
			String cause = ((Throwable) resp.getStatus()).getCause().getMessage();
			assertTrue(cause.contains("no RTMP connection"), cause);
		} finally {
			ConfigProperty.disableFCS = disableFCS;
			ConfigProperty.webCommonPath = webCommonPath;
			ctx.close();
		}
	}
}
