package com.lanvadex.breeze.fms;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;

/**
 * Streaming servers registered with fms-host-register (busy until a health check finds them up),
 * listed with fms-host-list and handed out, the least loaded first, by get-fms-service; removal.
 */
class FMSServiceManagerTest {

	@Test
	void registersListsAndHandsOutStreamingServers() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install(FMSServiceManager.class.getName());
		Context ctx = new Context("fms-test");
		try {
			// Repeating the name pair registers two hosts in one call; "FMS5770" is stored in
			// lower case.
			assertTrue(xml(ctx, "fms-host-register", "fms-host-name", "FMS5770.example.com", "external-name", "edge5770.example.com",
					"fms-host-name", "fms5771.example.com", "external-name", "edge5771.example.com").contains("<status code=\"ok\"/>"));
			String list = xml(ctx, "fms-host-list");
			assertTrue(list.contains("status=\"busy\" config-update-required=\"true\"><name>fms5770.example.com</name><external-name>edge5770.example.com</external-name>"), list);
			assertTrue(list.contains("<name>fms5771.example.com</name>"), list);
			// Until a health check marks them active, hosts are busy and none are handed out.
			assertTrue(xml(ctx, "get-fms-service").contains("<hosts/>"));

			// once up, the less loaded server comes first
			ctx.prepareStatement("UPDATE pps_service_hosts SET status = 'A', load_factor = 70 WHERE name = 'fms5770.example.com'").executeUpdates();
			ctx.prepareStatement("UPDATE pps_service_hosts SET status = 'A', load_factor = 10 WHERE name = 'fms5771.example.com'").executeUpdates();
			String hosts = xml(ctx, "get-fms-service", "server-count", "2");
			assertTrue(hosts.indexOf("<name>fms5771.example.com</name>") < hosts.indexOf("<name>fms5770.example.com</name>"), hosts);
			assertTrue(hosts.contains("<FMSStreamingPort>1935</FMSStreamingPort>"), hosts);
			// remove-host marks the row 'D' rather than deleting it, and the host is no longer
			// handed out.
			xml(ctx, "fms-host-register", "fms-host-name", "fms5771.example.com", "remove-host", "true");
			assertEquals("D", ctx.prepareStatement("SELECT status AS s FROM pps_service_hosts WHERE name = 'fms5771.example.com'").getRow().getString("s"));
			assertTrue(!xml(ctx, "get-fms-service", "server-count", "2").contains("fms5771"));
			// names differing only in case are one server
			assertTrue(xml(ctx, "fms-host-register", "fms-host-name", "fms5772.example.com", "fms-host-name", "FMS5772.example.com")
					.contains("<invalid field=\"name\" type=\"string\" subcode=\"duplicate\"/>"));
		} finally {
			ctx.close();
		}
	}
}
