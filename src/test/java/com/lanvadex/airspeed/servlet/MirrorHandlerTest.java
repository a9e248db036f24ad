package com.lanvadex.airspeed.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;

/**
 * A meeting's backup stream as the media server sends it to /servlet/mirror: files are made,
 * written, seeked and closed in the mirror folder, then moved into the content folder, and the
 * host's backup entry is closed by meeting-backup-end. A name outside the mirror folder is refused.
 */
class MirrorHandlerTest {

	private static void block(DataOutputStream out, int cmd, String name, int... ints) throws Exception {
		block(out, cmd, name, null, ints);
	}

	/**
	 * Frame layout, big-endian: 4-byte length of the rest, 1-byte command, 2-byte name length,
	 * name bytes, optional 4-byte data length and data, then the ints. The name below is 40 bytes,
	 * so the block with two ints gives 3 + 40 + 8 = 51, and the "hello world" block gives 3 + 40 +
	 * 4 + 11 = 58.
	 */
	private static void block(DataOutputStream out, int cmd, String name, byte[] data, int... ints) throws Exception {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		out.writeInt(3 + n.length + ints.length * 4 + (data == null ? 0 : 4 + data.length));
		out.writeByte(cmd);
		out.writeShort(n.length);
		out.write(n);
		if (data != null) {
			out.writeInt(data.length);
			out.write(data);
		}
		for (int i : ints) {
			out.writeInt(i);
		}
	}

	@Test
	void mirrorsMeetingFilesIntoContent() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.meeting.RoomAssetManager");
		Context ctx = new Context("mirror-test");
		ctx.prepareStatement("INSERT INTO PPS_SCO_ACTIVE_HOSTS (SCO_ID, HOST_ID, STATUS) VALUES (5520, "
				+ ConfigProperty.hostId.getDatabaseId() + ", 'B')").executeUpdates();
		ctx.prepareStatement("INSERT INTO PPS_SCO_LOCKS (SCO_ID) VALUES (5520)").executeUpdates();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String name = "C:/breeze/content/5520/output/backup.xml";
		block(out, 1, name);
		block(out, 3, name, "hello world".getBytes(StandardCharsets.UTF_8));
		// Moves back to the start, so "HELLO" overwrites the first five bytes and the file reads
		// "HELLO world".
		block(out, 4, name, 0, 0);
		block(out, 3, name, "HELLO".getBytes(StandardCharsets.UTF_8));
		block(out, 2, name);
		// Climbs out of the mirror folder with ".."; the check below confirms it is never created.
		block(out, 1, "content/../../escaped.xml");
		ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
		ServletInputStream stream = new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				// Reports finished once the buffer is drained.
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		};
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameter":
						return "sco-id".equals(a[0]) ? "5520" : "ticket".equals(a[0]) ? ConfigProperty.hostTicket : null;
					case "getInputStream":
						return stream;
					case "getServerName":
						return "localhost";
					case "getServerPort":
						return 80;
					case "getScheme":
						return "http";
					case "getRequestURI":
						return MirrorHandler.MIRROR_PATH;
					case "getParameterNames":
						return Collections.emptyEnumeration();
					case "getMethod":
						return "PUT";
					default:
						return null;
					}
				});
		// the content and mirror folders as the handler took them from the settings when it was loaded
		Field base = MirrorHandler.class.getDeclaredField("m_basePath");
		Field temp = MirrorHandler.class.getDeclaredField("m_baseTempPath");
		base.setAccessible(true);
		temp.setAccessible(true);
		// createDirectories returns the path even when the folder already exists.
		Path content = Files.createDirectories(Path.of((String) base.get(null)));
		try {
			new MirrorHandler().service(ctx, null, req, null);

			assertEquals("HELLO world", Files.readString(content.resolve("5520/output/backup.xml")));
			// "escaped.xml" would land beside the mirror folder if the ".." name were followed.
			assertFalse(Files.exists(Path.of((String) temp.get(null)).getParent().resolve("escaped.xml")));
			// meeting-backup-end turns the host entry inserted with 'B' into 'X'.
			assertEquals(1, ctx.prepareStatement("SELECT COUNT(*) AS N FROM PPS_SCO_ACTIVE_HOSTS WHERE SCO_ID = 5520 AND STATUS = 'X'").getRow().getLong("n"));
		} finally {
			ctx.close();
		}
	}
}
