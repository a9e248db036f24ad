package com.lanvadex.breeze.builder;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Sco;

/** A content package uploaded with sco-upload, queued with action-update and built by the scheduler's builder; a SCORM package built into its launch page. */
class SchedulerTest {

	@Test
	void uploadedPackageIsBuiltByScheduler() throws Exception {
		TestDatabase.setUp();
		for (String c : new String[] { "com.lanvadex.breeze.model.Init", "com.lanvadex.breeze.sco.ScoManager",
				"com.lanvadex.breeze.sco.DataManager", "com.lanvadex.breeze.cluster.ClusterManager",
				BuildInput.class.getName(), ActionManager.class.getName() }) {
			ActionDispatcher.install(c);
		}
		Context ctx = new Context("builder-test");
		try {
			ctx.beginTrans();
			TestDatabase.tree(ctx, 95700L, "Builder Content");
			TestDatabase.preferences(ctx, 7L);
			// Hard-disk quota for account 7, starting now, with room for the small zip and its
			// build.
			AclQuota disk = new AclQuota();
			disk.set(AclQuota.ID, 7L);
			disk.set(AclQuota.QUOTA_ID, AclQuota.TYPE_HARD_DISK);
			disk.set(AclQuota.USED, 0L);
			disk.set(AclQuota.LIMIT, 100000L);
			disk.set(AclQuota.DATE_BEGIN, new Date());
			ctx.update(disk);
			ctx.commitTrans();
			Row sco = (Row) dispatch(ctx, "sco-update", "folder-id", "95700", "type", "content", "name", "Lesson").getResponse("sco");
			String scoId = sco.getString(Sco.ID);

			// With sco-ext set to *.zip, a .exe upload is refused as invalid.
			assertEquals("invalid", dispatch(ctx, "sco-upload", "sco-id", scoId, "file", "lesson.exe", "sco-ext", "*.zip")
					.getStatus().getCode());
			// With build=false the upload only records the file. The zip is then written at the
			// returned path under contentPath.
			Rows files = (Rows) dispatch(ctx, "sco-upload", "sco-id", scoId, "file", "lesson.zip", "build", "false").getResponse("files");
			Path zip = Path.of(ConfigProperty.contentPath + files.iterator().next().getString("path"));
			Files.createDirectories(zip.getParent());
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
				entry(out, "breeze-manifest.xml", "<breeze-manifest version=\"1.0\"><assets><asset type=\"document-view\">"
						+ "<file href=\"index.htm\"/></asset></assets></breeze-manifest>");
				entry(out, "index.htm", "<html><body>Lesson one</body></html>");
			}
			// This queues the build. Nothing is built until the scheduler's builder runs below.
			Row action = (Row) dispatch(ctx, "action-update", "target-acl-id", scoId).getResponse("action");

			// The scheduler role is taken before doBuilder runs, and it is given back in finally
			// even if the build throws.
			Scheduler.becomeScheduler(ctx);
			try {
				// doBuilder is private, so it is reached by reflection.
				Method doBuilder = Scheduler.class.getDeclaredMethod("doBuilder");
				doBuilder.setAccessible(true);
				doBuilder.invoke(new Scheduler(1000, 500, 60000, "Builder"));
			} finally {
				Scheduler.relinquishScheduler(ctx);
			}

			Row done = ((Rows) dispatch(ctx, "action-info", "target-acl-id", scoId).getResponse("action-info")).iterator().next();
			// The completed action is the same one that action-update queued.
			assertEquals(action.getString(Action.ID), done.getString(Action.ID));
			assertEquals(Action.STATUS_COMPLETE, done.getString(Action.STATUS));
			Row built = (Row) dispatch(ctx, "sco-info", "sco-id", scoId).getResponse("sco");
			// The first build takes the sco to version 1.
			assertEquals(1, built.getLong(Sco.VERSION));
			// The physical path of the sco's type-0 asset is the folder where the built index.htm
			// is read.
			Row output = ctx.prepareStatement("SELECT a.physical_path FROM pps_sco_assets s JOIN pps_assets a ON a.asset_id = s.asset_id "
					+ "WHERE s.sco_id = " + scoId + " AND s.asset_type = 0").getRow();
			String page = Files.readString(Path.of(ConfigProperty.contentPath + output.getString("physical-path"), "index.htm"));
			assertTrue(page.contains("Lesson one"), page);
		} finally {
			ctx.close();
		}
	}

	@Test
	void scormPackageIsBuiltWithItsLaunchPage() throws Exception {
		TestDatabase.setUp();
		for (String c : new String[] { "com.lanvadex.breeze.model.Init", "com.lanvadex.breeze.sco.ScoManager",
				"com.lanvadex.breeze.sco.DataManager", BuildInput.class.getName() }) {
			ActionDispatcher.install(c);
		}
		String binPath = ConfigProperty.binPath;
		// This is restored in finally, since ConfigProperty is shared by every test.
		ConfigProperty.binPath = "app/bin/"; // as config.ini sets it
		Context ctx = new Context("scorm-test");
		try {
			ctx.beginTrans();
			TestDatabase.tree(ctx, 95710L, "SCORM Content");
			ctx.commitTrans();
			String scoId = ((Row) dispatch(ctx, "sco-update", "folder-id", "95710", "type", "content", "name", "Course").getResponse("sco"))
					.getString(Sco.ID);
			Rows files = (Rows) dispatch(ctx, "sco-upload", "sco-id", scoId, "file", "course.zip", "build", "false").getResponse("files");
			Path zip = Path.of(ConfigProperty.contentPath + files.iterator().next().getString("path"));
			Files.createDirectories(zip.getParent());
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
				entry(out, "imsmanifest.xml", "<manifest identifier=\"c1\"><metadata><schemaversion>1.2</schemaversion></metadata>"
						+ "<organizations><organization identifier=\"o1\"><title>Course One</title><item identifier=\"i1\" identifierref=\"r1\"/>"
						+ "</organization></organizations><resources><resource identifier=\"r1\" href=\"lesson.html\"/></resources></manifest>");
				entry(out, "lesson.html", "<html><body>Lesson</body></html>");
			}
			// build-input builds at once, with no scheduler.
			assertEquals("ok", dispatch(ctx, "build-input", "sco-id", scoId).getStatus().getCode());

			Row output = ctx.prepareStatement("SELECT a.physical_path FROM pps_sco_assets s JOIN pps_assets a ON a.asset_id = s.asset_id "
					+ "WHERE s.sco_id = " + scoId + " AND s.asset_type = 0").getRow();
			Path folder = Path.of(ConfigProperty.contentPath + output.getString("physical-path"));
			String page = Files.readString(folder.resolve("index.htm"));
			// The launch page takes its title from the organization and frames the resource href
			// under content/.
			assertTrue(page.contains("<title>Course One</title>") && page.contains("src=\"content/lesson.html\""), page);
			assertTrue(Files.exists(folder.resolve("content/lesson.html")));
		} finally {
			ConfigProperty.binPath = binPath;
			ctx.close();
		}
	}

	private static void entry(ZipOutputStream out, String name, String text) throws Exception {
		// Each entry is closed before the next one is put, so the texts do not run together.
		out.putNextEntry(new ZipEntry(name));
		((OutputStream) out).write(text.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}
}
