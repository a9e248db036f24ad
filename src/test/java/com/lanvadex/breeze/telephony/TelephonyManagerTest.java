package com.lanvadex.breeze.telephony;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;

/** A provider registered by the telephony service with its numbers, and a user's profile that takes them over. */
class TelephonyManagerTest {

	private static List<String> numbers(ActionResponse resp) throws Exception {
		List<String> list = new ArrayList<String>();
		for (Iterator<Row> i = ((Rows) resp.getResponse("telephony-provider-conf-numbers")).iterator(); i.hasNext();) {
			Row row = i.next();
			list.add(row.getString("location") + ":" + row.getString("conf-number"));
		}
		return list;
	}

	@Test
	void providerNumbersAndProfile() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(TelephonyManager.class.getName());
		ConfigProperty.telephonyServiceSharedSecret = "tel-secret";
		Context service = new Context("telephony-test");
		Context user = TestDatabase.login(95300);
		try {
			ActionResponse resp = dispatch(service, "telephony-provider-update", "shared-secret", "tel-secret",
					"name", "Loopback Bridge", "adaptor-id", "loopback-adaptor", "provider-type", TeleProvider.TYPE_USER_CONF);
			assertEquals("ok", resp.getStatus().getCode());
			String providerId = ((Row) resp.getResponse("telephony-provider")).getString(TeleProvider.PROVIDER_ID);
			assertEquals("ok", dispatch(service, "telephony-provider-conf-number-update", "shared-secret", "tel-secret",
					"provider-id", providerId, "new-provider", "true", "conf-number", "+1 555 0100", "location", "US",
					"conf-number", "+44 20 0100", "location", "UK").getStatus().getCode());

			resp = dispatch(service, "telephony-provider-info", "provider-id", providerId);
			Row provider = (Row) resp.getResponse("telephony-provider");
			assertEquals("Loopback Bridge", provider.getString(TeleProvider.NAME));
			assertEquals(List.of("US:+1 555 0100", "UK:+44 20 0100"), numbers(resp));

			// a user's profile on that provider takes its numbers over
			assertEquals("invalid", dispatch(user, "telephony-profile-update", "profile-name", "My audio").getStatus().getCode());
			resp = dispatch(user, "telephony-profile-update", "provider-id", providerId, "profile-name", "My audio");
			assertEquals("ok", resp.getStatus().getCode());
			String profileId = ((Row) resp.getResponse("telephony-profile")).getString(TeleUserProfile.PROFILE_ID);
			resp = dispatch(user, "telephony-profile-info", "profile-id", profileId, "list-provider-details", "true");
			assertEquals("ok", resp.getStatus().getCode());
			assertEquals("My audio", ((Row) resp.getResponse("telephony-profile")).getString(TeleUserProfile.PROFILE_NAME));
			assertEquals(List.of("UK:+44 20 0100", "US:+1 555 0100"), numbers(resp));
			Rows profiles = (Rows) dispatch(user, "telephony-profile-list").getResponse("telephony-profiles");
			assertEquals(1, profiles.rowCount());
		} finally {
			user.close();
			service.close();
		}
	}
}
