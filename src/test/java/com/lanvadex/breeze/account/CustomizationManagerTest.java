package com.lanvadex.breeze.account;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.breeze.model.Acl;

/** Login page colours set with login-customization-update, read with account-customization-info and cleared by login-customization-reset. */
class CustomizationManagerTest {

	@Test
	void customizesAndResetsLoginPage() throws Exception {
		TestDatabase.account();
		TestDatabase.english();
		// The update makes the login page's logo sco and queues its build, so the content, build
		// and cluster actions are installed along with CustomizationManager.
		for (String c : new String[] { "com.lanvadex.breeze.model.Init", "com.lanvadex.breeze.acl.AclManager", "com.lanvadex.breeze.sco.ScoManager",
				"com.lanvadex.breeze.sco.DataManager", "com.lanvadex.breeze.builder.BuildInput", "com.lanvadex.breeze.cluster.ClusterManager", CustomizationManager.class.getName() }) {
			ActionDispatcher.install(c);
		}
		Context ctx = new Context("customization-test");
		try {
			// the account's custom content tree that holds the customization images, and its disk quota
			ctx.beginTrans();
			// Acl 5700 sits under account 7. The raw sco and tree rows below reuse 5700 as their
			// id, so this acl has to exist first.
			Acl acl = new Acl();
			acl.set(Acl.ID, 5700L);
			acl.set(Acl.PARENT_ID, 7L);
			ctx.update(acl);
			ctx.commitTrans();
			// The quota starts at 0 used against a limit of 1000000000, so it has room for the
			// customization images.
			for (String sql : new String[] { "INSERT INTO pps_acl_quotas (acl_id, quota_id, used, [limit]) VALUES (7, 14, 0, 1000000000)",
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, version) VALUES (5700, 7, 7, 'Custom', -2, 0)",
					"INSERT INTO pps_trees (tree_id, account_id, type, name) VALUES (5700, 7, 7, 'Custom')" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			// the colours are stored as the account's fields and the page's (empty) logo sco is made, its build queued
			assertTrue(xml(ctx, "login-customization-update", "account-id", "7", "login-text-color", "#5701AA", "account-background-color", "#5702BB",
					"login-guest-entry-text-color", "#5703CC").contains("<status code=\"ok\"/><sco account-id=\"7\" "));
			// Runs the build that the update queued, before the checks below read the page's sco.
			ctx.runQueuedActions();
			assertTrue(xml(ctx, "account-customization-info", "account-id", "7").contains("<account-customization-info><login-guest-entry-text-color>#5703CC"
					+ "</login-guest-entry-text-color><login-text-color>#5701AA</login-text-color><account-background-color>#5702BB</account-background-color>"));
			// Reads the stored row directly, so the colour is checked as kept in pps_acl_fields
			// and not only as the info action renders it.
			assertEquals("#5701AA", ctx.prepareStatement("SELECT value FROM pps_acl_fields WHERE acl_id = 7 AND field_id = 108").getRow().getString("value"));
			// The disabled IS NULL filter counts only live scos: exactly one sits at /loginpage/
			// under tree 5700.
			assertEquals(1, ctx.prepareStatement("SELECT sco_id FROM pps_scos WHERE folder_id = 5700 AND url_path = '/loginpage/' AND disabled IS NULL").getRows().rowCount());
			// every colour of the page is needed
			assertTrue(xml(ctx, "login-customization-update", "account-id", "7", "login-text-color", "#5704DD")
					.contains("<invalid field=\"login-guest-entry-text-color\" type=\"string\" subcode=\"missing\"/>"));

			// the reset drops the colours and the logo sco
			assertTrue(xml(ctx, "login-customization-reset", "account-id", "7").contains("<status code=\"ok\"/>"));
			assertTrue(xml(ctx, "account-customization-info", "account-id", "7").contains("<account-customization-info/>"));
			// Disabled rows are not counted, so this passes whether the reset deletes the sco or
			// disables it.
			assertEquals(0, ctx.prepareStatement("SELECT sco_id FROM pps_scos WHERE folder_id = 5700 AND url_path = '/loginpage/' AND disabled IS NULL").getRows().rowCount());
		} finally {
			// The quota row was inserted by plain SQL, so it is removed here even when an
			// assertion fails.
			ctx.prepareStatement("DELETE FROM pps_acl_quotas WHERE acl_id = 7 AND quota_id = 14").executeUpdates();
			ctx.close();
		}
	}
}
