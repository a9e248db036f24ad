package com.lanvadex.breeze.sco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Sco;

/** A folder and a content item made through sco-update and listed back with sco-contents. */
class ScoManagerTest {

	/**
	 * Params are name/value pairs, so an odd count throws at params[i + 1]. Each name maps to a
	 * one-element array, and a repeated name keeps only its last value. Asserting OK here fails
	 * the test at the call that went wrong, not at a later read.
	 */
	private static ActionResponse dispatch(Context ctx, String action, String... params) throws Exception {
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], new String[] { params[i + 1] });
		}
		ActionResponse resp = new ActionResponse();
		ctx.dispatch(action, new ActionRequest(map, ctx), resp);
		assertEquals(ActionResponse.OK, resp.getStatus());
		return resp;
	}

	@Test
	void createsFolderAndContentAndListsThem() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(ScoManager.class.getName());
		ActionDispatcher.install(DataManager.class.getName());
		Context ctx = new Context("sco-test");
		try {
			// the content tree and preferences of the batch context's account (7)
			ctx.beginTrans();
			TestDatabase.tree(ctx, 9500L, "Shared Content");
			TestDatabase.preferences(ctx, 7L);
			ctx.commitTrans();

			// The new folder goes under 9500, the tree created just above.
			Row folder = (Row) dispatch(ctx, "sco-update", "folder-id", "9500", "type", "folder", "name", "Reports").getResponse("sco");
			String folderId = folder.getString(Sco.ID);
			dispatch(ctx, "sco-update", "folder-id", folderId, "type", "content", "name", "Quarterly deck");
			dispatch(ctx, "sco-update", "folder-id", folderId, "type", "folder", "name", "Archive");

			Rows scos = (Rows) dispatch(ctx, "sco-contents", "sco-id", folderId, "sort-name", "asc").getResponse("scos");
			List<String> listed = new ArrayList<String>();
			for (Iterator<Row> i = scos.iterator(); i.hasNext();) {
				Row sco = i.next();
				listed.add(sco.getString(Sco.TYPE) + ":" + sco.getString(Sco.NAME));
			}
			// Only the two children are listed. "Reports" itself, the listed folder, is not among
			// them.
			assertEquals(List.of("folder:Archive", "content:Quarterly deck"), listed);

			// sort-disable and filter-disable set to false are switches, not a sort column or a filter
			scos = (Rows) dispatch(ctx, "sco-contents", "sco-id", folderId, "sort-name", "asc", "sort-disable", "false", "filter-disable", "false").getResponse("scos");
			listed.clear();
			for (Iterator<Row> i = scos.iterator(); i.hasNext();) {
				listed.add(i.next().getString(Sco.NAME));
			}
			assertEquals(List.of("Archive", "Quarterly deck"), listed);

			// with one-time tokens on, a transcript's ticket is given its identity token
			ctx.prepareStatement("INSERT INTO pps_transcripts (transcript_id, principal_id, sco_id, ticket, status, date_created) "
					+ "VALUES (9510, 7, " + folderId + ", 'ticket9510', 'I', CURRENT_TIMESTAMP)").executeUpdates();
			// This flag is static. The finally block turns it off again so later tests in the same
			// JVM do not run with one-time tokens on.
			ConfigProperty.useOneTimeTokensForRTMPConnection = true;
			try {
				Row token = (Row) dispatch(ctx, "get-identity-ticket", "ticket", "ticket9510").getResponse("identity-token");
				assertNotNull(token.getString("token"));
			} finally {
				ConfigProperty.useOneTimeTokensForRTMPConnection = false;
			}
		} finally {
			// The context is closed even when an assertion fails.
			ctx.close();
		}
	}
}
