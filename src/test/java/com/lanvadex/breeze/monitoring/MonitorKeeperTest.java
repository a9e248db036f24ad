package com.lanvadex.breeze.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.breeze.meeting.MeetingManager;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.monitoring.servlet.MonitoringServletUtil;
import com.lanvadex.breeze.monitoring.servlet.XmlOutput;

/** The beans of mbeans.xml started as the server starts them, read as the monitoring servlet reads them, a logger's level and its switch, and the host status through JMX. */
class MonitorKeeperTest {

	private static long hostsIn(String status) throws Exception {
		Context ctx = new Context("monitor-test");
		try {
			return ctx.prepareStatement("SELECT COUNT(*) AS n FROM pps_enum_data_hosts WHERE host_id = "
					+ ConfigProperty.hostId.getDatabaseId() + " AND status = '" + status + "'").getRow().getLong("n");
		} finally {
			ctx.close();
		}
	}

	@Test
	void beansStartAndReportAndSetHostStatus() throws Exception {
		TestDatabase.setUp();
		ConfigProperty.enableMonitoring = true;
		Method start = Main.class.getDeclaredMethod("startApplicationMonitoring");
		start.setAccessible(true);
		start.invoke(null);

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		String xml = new String(Main.class.getResourceAsStream("/mbeans.xml").readAllBytes(), StandardCharsets.UTF_8);
		int count = 0;
		for (Matcher m = Pattern.compile("<name>(.*?:type=.*?)</name>").matcher(xml); m.find(); count++) {
			assertTrue(mbs.isRegistered(new ObjectName(m.group(1))), m.group(1));
		}
		assertEquals(16, count);
		MonitorKeeper keeper = MonitorKeeper.getInstance();
		assertEquals(2, keeper.getValidators().size());

		String categories = MonitoringServletUtil.getCategories(new XmlOutput());
		assertTrue(categories.contains("<category>jvm</category>") && categories.contains("<category>config</category>"), categories);
		String stats = MonitoringServletUtil.getStats(keeper.get("jvm"), new XmlOutput(), 0);
		assertTrue(stats.contains("<noofdata>"), stats);

		// the level of a logger the program logs with
		String[] sig = { String.class.getName() };
		ObjectName log4j = new ObjectName("com.lanvadex.breeze.monitoring:type=Log4jMonitor");
		String level = (String) mbs.invoke(log4j, "getLogLevel", new Object[] { Main.class.getName() }, sig);
		assertTrue(level.startsWith("Log level for " + Main.class.getName() + ": "), level);
		// switched for the named logger only: another class's logger keeps the root's INFO
		String keeperLog = MonitorKeeper.class.getName();
		assertEquals("Switched log level for logger " + keeperLog + " to DEBUG.",
				mbs.invoke(log4j, "setLogLevel", new Object[] { keeperLog, "debug" }, new String[] { String.class.getName(), String.class.getName() }));
		assertEquals("Log level for " + keeperLog + ": DEBUG", mbs.invoke(log4j, "getLogLevel", new Object[] { keeperLog }, sig));
		assertEquals("Log level for " + Main.class.getName() + ": INFO", mbs.invoke(log4j, "getLogLevel", new Object[] { Main.class.getName() }, sig));

		// the operator's host status switch: a bad zone is refused, maintenance and back to active are stored
		ObjectName health = new ObjectName("com.lanvadex.breeze.monitoring:type=ServerHealthCheckMonitor");
		MBeanException e = assertThrows(MBeanException.class,
				() -> mbs.invoke(health, "maintenance", new Object[] { "zone-x" }, sig));
		assertEquals("Operation aborted; bad zone argument: 'zone-x'", e.getTargetException().getMessage());
		mbs.invoke(health, "maintenance", null, null);
		assertEquals(1, hostsIn("M"));
		assertEquals("Method completed successfully",
				MonitoringServletUtil.execute(keeper.get("serverhealthcheck"), "active", new HashMap<String, Object>(), new XmlOutput())
						.replaceAll("</?data>", ""));
		assertEquals(1, hostsIn("A"));
	}

	public interface FirstMonitorMBean {
		String first();
	}

	public interface SecondMonitorMBean {
		String second();
	}

	public static class TwoInterfaceMonitor extends StandardMBean implements FirstMonitorMBean, SecondMonitorMBean, ConnectMonitor {
		public TwoInterfaceMonitor() {
			super(FirstMonitorMBean.class, false);
		}

		public String first() {
			return "first";
		}

		public String second() {
			return "second";
		}

		public List<Map<String, String>> getMap() {
			return List.of();
		}

		public Map<String, String> getAggregateMap() {
			return null;
		}
	}

	@Test
	void executesMethodOfEitherMonitorInterface() throws Exception {
		TwoInterfaceMonitor bean = new TwoInterfaceMonitor();
		assertEquals("<data>first</data>", MonitoringServletUtil.execute(bean, "first", new HashMap<String, Object>(), new XmlOutput()));
		assertEquals("<data>second</data>", MonitoringServletUtil.execute(bean, "second", new HashMap<String, Object>(), new XmlOutput()));
		assertThrows(NoSuchMethodException.class,
				() -> MonitoringServletUtil.execute(bean, "third", new HashMap<String, Object>(), new XmlOutput()));
	}

	@Test
	void clientStatsOfARoomWithoutMediaServerConnectionGiveNotAvailable() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(RTMPManager.class.getName());
		Context ctx = new Context("monitor-test");
		boolean disableFCS = ConfigProperty.disableFCS;
		String webCommonPath = ConfigProperty.webCommonPath;
		try {
			// open on this host by the database, with no media-server connection: meeting-get-stats fails internally
			for (String sql : new String[] { "INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (3811, 7)",
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, type, name, url_path, version) "
							+ "VALUES (3811, 7, 7, 3, 'Stats room', '/stats3811/', 0)",
					"INSERT INTO pps_sco_active_hosts (sco_id, host_id, status, date_created) VALUES (3811, "
							+ ConfigProperty.hostId.getDatabaseId() + ", 'A', CURRENT_TIMESTAMP)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			ConfigProperty.disableFCS = false;
			ConfigProperty.webCommonPath = Path.of("app/web/common").toAbsolutePath() + "/";
			new MeetingManager().startup(ctx);

			String stats = new MeetingMonitor().getMeetingClientStats("3811");
			assertTrue(stats.startsWith("<results><status code=\"no-access\" subcode=\"not-available\"") && stats.endsWith("</results>"), stats);
		} finally {
			ConfigProperty.disableFCS = disableFCS;
			ConfigProperty.webCommonPath = webCommonPath;
			ctx.close();
		}
	}
}
