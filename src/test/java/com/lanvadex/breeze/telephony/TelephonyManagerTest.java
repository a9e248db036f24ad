package com.lanvadex.breeze.telephony;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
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
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;

/** A provider registered by the telephony service with its numbers, a user's profile that takes them over, a user's fields of an adaptor, and downloaded audio put into a sco's input. */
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
			// a user lists the providers of his own, not those of another user
			TestDatabase.login(95301).close();
			assertEquals("ok", dispatch(user, "telephony-provider-list", "principal-id", "95300").getStatus().getCode());
			assertEquals("no-access", dispatch(user, "telephony-provider-list", "principal-id", "95301").getStatus().getCode());
			// the provider's fields are listed to whom may see the provider
			assertEquals("ok", dispatch(service, "telephony-provider-field-update", "shared-secret", "tel-secret", "provider-id", providerId,
					"name", "PIN", "auto-generate-xmlname", "true", "user-specified", "true").getStatus().getCode());
			Context other = new Context("/api/xml", "session95301", null, "127.0.0.1", "http", "POST", null, null, false, null, null, 0);
			try {
				assertEquals("no-access", dispatch(other, "telephony-provider-field-list", "provider-id", providerId).getStatus().getCode());
			} finally {
				other.close();
			}
			AclEntry manage = new AclEntry();
			manage.set(AclEntry.ID, Long.parseLong(providerId));
			manage.set(AclEntry.PRINCIPAL_ID, 95300L);
			manage.set(AclEntry.PERMISSION, AclEntry.MANAGE);
			service.update(manage);
			Rows fields = (Rows) dispatch(user, "telephony-provider-field-list", "provider-id", providerId).getResponse("telephony-provider-fields");
			assertEquals("PIN", fields.iterator().next().getString(TeleProvider.NAME));
		} finally {
			user.close();
			service.close();
		}
	}

	@Test
	void principalTelephonyInfoListsTheAdaptorsFields() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(TelephonyManager.class.getName());
		ActionDispatcher.install("com.lanvadex.breeze.principal.PrincipalManager");
		Context ctx = new Context("telephony-test");
		try {
			for (String sql : new String[] {
					"INSERT INTO pps_tele_providers (provider_id, class_name, adaptor_id, name, provider_status) VALUES (6501, 'com.example.LoopAdaptor', 'loop-adaptor', 'Loop', 'E')",
					"INSERT INTO pps_acl_tele_providers (acl_id, provider_id, provider_status) VALUES (7, 6501, 'E')",
					"INSERT INTO pps_field_names (field_id, xml_name) VALUES (6502, 'x-tel-6502'), (6503, 'x-tel-6503')",
					"INSERT INTO pps_tele_provider_fields (field_id, provider_id, user_specified, is_hidden, name) VALUES (6502, 6501, 1, 0, 'PIN'), (6503, 6501, 0, 1, 'Bridge')",
					"INSERT INTO pps_acl_fields (acl_id, field_id, [value]) VALUES (6504, 75, 'com.example.LoopAdaptor'), (6504, 6502, '1234')" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			// the PIN the user filled in, and the hidden field without a value
			String xml = TestDatabase.xml(ctx, "principal-telephony-info", "principal-id", "6504");
			assertTrue(xml.contains("<telephony-info principal-id=\"6504\"><telephony-adaptor class-name=\"com.example.LoopAdaptor\" "
					+ "adaptor-id=\"loop-adaptor\"><field field-id=\"x-tel-6502\" name=\"PIN\">1234</field><field field-id=\"x-tel-6503\" name=\"Bridge\"/></telephony-adaptor>"), xml);
		} finally {
			ctx.close();
		}
	}

	@Test
	void audioDownloadCompleteCopiesTheUploadedAudio() throws Exception {
		TestDatabase.setUp();
		for (String c : new String[] { "com.lanvadex.breeze.model.Init", "com.lanvadex.breeze.sco.ScoManager",
				"com.lanvadex.breeze.sco.DataManager", "com.lanvadex.breeze.cluster.ClusterManager", TelephonyManager.class.getName() }) {
			ActionDispatcher.install(c);
		}
		Context ctx = new Context("telephony-test");
		try {
			ctx.beginTrans();
			TestDatabase.tree(ctx, 95310L, "Telephony Content");
			ctx.commitTrans();
			String scoId = ((Row) dispatch(ctx, "sco-update", "folder-id", "95310", "type", "content", "name", "Recording").getResponse("sco"))
					.getString(Sco.ID);
			Rows files = (Rows) dispatch(ctx, "sco-upload", "sco-id", scoId, "file", "talk.mp3", "build", "false").getResponse("files");
			Path input = Path.of(ConfigProperty.contentPath + files.iterator().next().getString("path")).getParent();
			Files.createDirectories(input);

			// the audio as the upload leaves it in the content temp folder is copied into the input
			Path upload = Files.writeString(Files.createTempFile(Path.of(ConfigProperty.contentTempPath), "upload", ".tmp"), "audio");
			assertEquals("ok", dispatch(ctx, "audio-download-complete", "sco-id", scoId, "success", "true", "file", "audio.mp3",
					"tempfile", upload.toString()).getStatus().getCode());
			assertEquals("audio", Files.readString(input.resolve("audio.mp3")));
			// a file elsewhere is not
			Path other = Files.writeString(Files.createTempFile("notes", ".txt"), "notes");
			assertEquals("invalid", dispatch(ctx, "audio-download-complete", "sco-id", scoId, "success", "true", "file", "notes.mp3",
					"tempfile", other.toString()).getStatus().getCode());
			assertFalse(Files.exists(input.resolve("notes.mp3")));
		} finally {
			ctx.close();
		}
	}
}
