package com.lanvadex.airspeed;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.db.TestDatabase;

/** CSRF protection switched off and on for the account with csrf-feature-update, seen by feature-is-disabled once feature-check flushes the cache. */
class FeatureManagerTest {

	@Test
	void switchesCsrfProtection() throws Exception {
		TestDatabase.account();
		// The model's handlers, then FeatureManager's, are installed by class name before the
		// context dispatches to them.
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(FeatureManager.class.getName());
		Context ctx = new Context("feature-test");
		try {
			assertTrue(xml(ctx, "csrf-feature-update", "fid-csrf-protection", "false").contains("<status code=\"ok\"/>"));
			// Switching protection off writes one row for account 7.
			assertEquals(1, ctx.prepareStatement("SELECT * FROM pps_account_features WHERE account_id = 7 AND feature_id = 162").getRows().rowCount());
			// the account's features are cached until feature-check flushes them
			xml(ctx, "feature-check", "account-id", "7");
			assertTrue(xml(ctx, "feature-is-disabled", "feature-id", "fid-csrf-protection").contains(
					"<feature-is-disabled><account-id>7</account-id><feature-id>fid-csrf-protection</feature-id><is-disabled>true</is-disabled>"));
			xml(ctx, "csrf-feature-update", "fid-csrf-protection", "true");
			// Switching it on again deletes that row.
			assertEquals(0, ctx.prepareStatement("SELECT * FROM pps_account_features WHERE account_id = 7 AND feature_id = 162").getRows().rowCount());
			// Still true: the cache holds the old answer until feature-check flushes it.
			assertTrue(xml(ctx, "feature-is-disabled", "feature-id", "fid-csrf-protection").contains("<is-disabled>true</is-disabled>"));
			xml(ctx, "feature-check", "account-id", "7");
			assertTrue(xml(ctx, "feature-is-disabled", "feature-id", "fid-csrf-protection").contains("<is-disabled>false</is-disabled>"));
		} finally {
			// Closed even when an assertion fails.
			ctx.close();
		}
	}
}
