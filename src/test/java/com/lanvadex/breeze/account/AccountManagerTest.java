package com.lanvadex.breeze.account;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;

/** Meeting features and server configs changed through the account and config actions and read back. */
class AccountManagerTest {

	@Test
	void changesFeaturesAndConfigs() throws Exception {
		// The queries below use account 7, the account this setup makes.
		TestDatabase.account();
		for (String c : new String[] { "com.lanvadex.breeze.model.Init", "com.lanvadex.airspeed.FeatureManager", AccountManager.class.getName(),
				CustomizationManager.class.getName(), "com.lanvadex.breeze.config.ConfigAPI" }) {
			ActionDispatcher.install(c);
		}
		Context ctx = new Context("account-test");
		try {
			// an archive feature switched off and on again for the account
			assertTrue(xml(ctx, "meeting-feature-update", "feature-id", "fid-archive", "enable", "false").contains("<status code=\"ok\"/>"));
			assertTrue(xml(ctx, "meeting-feature-info").contains("<disabled-features><feature account-id=\"7\" feature-id=\"fid-archive\">"));
			// Disabling leaves exactly one row for the account.
			assertEquals(1, ctx.prepareStatement("SELECT * FROM pps_account_features WHERE account_id = 7 AND feature_id = 11").getRows().rowCount());
			xml(ctx, "meeting-feature-update", "feature-id", "fid-archive", "enable", "true");
			assertTrue(xml(ctx, "meeting-feature-info").contains("<disabled-features/>"));
			// a feature that is no meeting feature is refused
			assertTrue(xml(ctx, "meeting-feature-update", "feature-id", "fid-content", "enable", "false")
					.contains("<invalid field=\"fid-content\" type=\"string\" subcode=\"illegal-operation\"/>"));

			// a server config listed by section, changed through update-config-info and listed again
			ctx.prepareStatement("INSERT INTO pps_config (section, name, value) VALUES ('main', 'config-test-banner', 'old')").executeUpdates();
			assertTrue(xml(ctx, "config-section-info", "section", "main").contains("<name>config-test-banner</name><value>old</value>"));
			assertTrue(xml(ctx, "update-config-info", "section", "main", "name", "config-test-banner", "value", "new").contains("<status code=\"ok\"/>"));
			assertTrue(xml(ctx, "config-info").contains("<section>main</section><name>config-test-banner</name><value>new</value>"));
			// Without a section the call is refused with a format error.
			assertTrue(xml(ctx, "config-section-info").contains("<invalid field=\"section\" type=\"string\" subcode=\"format\"/>"));
		} finally {
			ctx.close();
		}
	}

	@Test
	void productNotificationVersionGoesUpWithItsMessage() throws Exception {
		TestDatabase.account();
		for (String c : new String[] { "com.lanvadex.breeze.model.Init", "com.lanvadex.airspeed.FeatureManager", AccountManager.class.getName() }) {
			ActionDispatcher.install(c);
		}
		// The flag is static, so its old value is restored in finally. The rows are deleted so a
		// rerun starts with no notification.
		boolean enabled = ConfigProperty.productNotification;
		ConfigProperty.productNotification = true;
		Context ctx = new Context("account-test");
		try {
			// the account's one product notification, its message changed twice: each change is a new version
			Set<String> versions = new HashSet<String>();
			for (String message : new String[] { "Upgrade on Friday", "Upgrade on Saturday", "Upgrade on Sunday" }) {
				Matcher m = Pattern.compile("notification-version=\"(\\d+)\"").matcher(xml(ctx, "product-notification-message-create",
						"notification-type", "product-notif", "notification-message", message, "end-date", "2031-01-10"));
				assertTrue(m.find());
				versions.add(m.group(1));
			}
			assertEquals(3, versions.size(), versions.toString());
		} finally {
			ConfigProperty.productNotification = enabled;
			ctx.prepareStatement("DELETE FROM pps_product_notifications WHERE account_id = 7").executeUpdates();
			ctx.close();
		}
	}
}
