package com.lanvadex.airspeed.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.Feature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Sco;

/**
 * Delta upload to an rsync feature (a feature with protocol "rsync" whose action is sco-upload):
 * POST with the file list answers the block checksums of the content's current file, PUT with a
 * delta (a block of the old file plus compressed new data) and its strong checksum stores the
 * rebuilt file in the new input asset; a delta whose checksum does not match is refused with 409.
 */
class RsyncHandlerTest {

	/**
	 * BASE is 1500 bytes: 700 A's and 700 B's fill two blocks, and the 100 C's make a short third
	 * block. The POST answer is checked against that split.
	 */
	private static final byte[] BASE = (repeat('A', 700) + repeat('B', 700) + repeat('C', 100)).getBytes(StandardCharsets.US_ASCII);
	/**
	 * The rebuilt file is block 1 of BASE (the B's) followed by TAIL, so the delta carries both a
	 * block reference and literal data.
	 */
	private static final byte[] TAIL = "new tail 5640".getBytes(StandardCharsets.US_ASCII);

	private static String repeat(char c, int n) {
		return String.valueOf(c).repeat(n);
	}

	/** What the handler answered: status (0 when none was set), body. */
	private static final class Answer {
		/**
		 * Stays 0 unless sendError is called, so the asserts treat 0 as "no error sent".
		 */
		int error;
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
	}

	/**
	 * Runs one request through the handler. The request answers only the methods listed below and
	 * gives `in` as its body.
	 */
	private static Answer serve(Context ctx, RsyncHandler h, String method, Map<String, String> params, byte[] in) throws Exception {
		Answer answer = new Answer();
		ByteArrayInputStream data = new ByteArrayInputStream(in);
		ServletInputStream stream = new ServletInputStream() {
			public int read() {
				return data.read();
			}

			public boolean isFinished() {
				return data.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		};
		// Methods not listed return null. A method with a primitive result that is not listed,
		// such as getContentLength, would throw NullPointerException from the proxy.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(RsyncHandlerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameter":
						return params.get(a[0]);
					case "getParameterMap":
						Map<String, String[]> map = new HashMap<String, String[]>();
						params.forEach((k, v) -> map.put(k, new String[] { v }));
						return map;
					case "getParameterNames":
						return Collections.enumeration(params.keySet());
					case "getInputStream":
						return stream;
					case "getMethod":
						return method;
					case "getRequestURI":
						return "/rsync5640";
					case "getScheme":
						return "http";
					case "getServerName":
						return "localhost";
					case "getServerPort":
						return 80;
					default:
						return null;
					}
				});
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				answer.body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(RsyncHandlerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if ("sendError".equals(m.getName())) {
						// The int status arrives boxed, so the cast to Integer always holds.
						answer.error = (Integer) a[0];
					}
					return "getOutputStream".equals(m.getName()) ? out : null;
				});
		h.service(ctx, null, req, resp);
		return answer;
	}

	/** The delta of file 0: block 1 of the old file, then TAIL compressed, then the strong checksum over seed and result. */
	private static byte[] delta(byte[] seed, boolean goodSum) throws Exception {
		// nowrap gives raw deflate data with no zlib header or trailer.
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(TAIL);
		// 256 bytes is ample for the 13 bytes of TAIL and keeps len far below the 14-bit limit of
		// the length field written below.
		byte[] buf = new byte[256];
		int len = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH) - 4; // the receiver adds 00 00 ff ff
		deflater.end();
		// The receiver's sum covers the seed, then the rebuilt file: bytes 700..1399 of BASE, then
		// TAIL. The order of the updates must match.
		MessageDigest md = MessageDigest.getInstance("BrokenMD4");
		md.update(seed);
		md.update(BASE, 700, 700);
		md.update(TAIL);
		byte[] sum = md.digest();
		if (!goodSum) {
			// Flipping one bit is enough for the handler to refuse the delta with 409.
			sum[0] ^= 1;
		}
		// The fixed parts take 24 bytes: 16 header, 1 reference, 2 literal length, 1 end byte and
		// 4 end mark. That leaves 40 bytes for the digest.
		ByteBuffer out = ByteBuffer.allocate(64 + len).order(ByteOrder.LITTLE_ENDIAN);
		// The same header as the checksum answer: file 0, two blocks of 700, the last TAIL.length
		// = 13 long. The new file is 713 bytes.
		out.putInt(0).putInt(2).putInt(700).putInt(TAIL.length);
		out.put((byte) 0x81); // block reference: offset + 1, one block
		// 0x40 marks literal data. The high 6 bits of len go in this byte and the low 8 bits in
		// the next, e.g. len 300 gives 0x41 0x2c.
		out.put((byte) (0x40 | (len >> 8))).put((byte) len).put(buf, 0, len);
		// A zero byte ends the commands of file 0, then comes the checksum, and -1 closes the list
		// as in the checksum answer.
		out.put((byte) 0).put(sum).putInt(-1);
		return Arrays.copyOf(out.array(), out.position());
	}

	@Test
	void uploadsDeltaAgainstCurrentContent() throws Exception {
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install("com.lanvadex.breeze.sco.DataManager");
		Feature feature = new Feature();
		feature.protocol = "rsync";
		Feature.Action upload = new Feature.Action();
		upload.name = "sco-upload";
		feature.actions.add(upload);
		// The rsync handler wraps an HTMLHandler for a feature whose only action is sco-upload.
		RsyncHandler h = new RsyncHandler(new HTMLHandler(feature));

		Context ctx = new Context("rsync-test");
		try {
			ctx.beginTrans();
			Acl acl = new Acl();
			acl.set(Acl.ID, 5640L);
			acl.set(Acl.PARENT_ID, 7L);
			ctx.update(acl);
			Sco sco = new Sco();
			sco.set(Sco.ID, 5640L);
			sco.set(Sco.ACCOUNT_ID, 7L);
			sco.set(Sco.TYPE, Sco.TYPE_CONTENT);
			sco.set(Sco.NAME, "Slides 5640");
			sco.set(Sco.VERSION, 1L);
			ctx.update(sco);
			ctx.commitTrans();
			// Version 1 of the content points at 7/5640-1/output/. The file written next must sit
			// under contentPath plus that path for the POST to find it.
			ctx.prepareStatement("INSERT INTO PPS_ASSETS (ASSET_ID, PHYSICAL_PATH) VALUES (5641, '7/5640-1/output/')").executeUpdates();
			ctx.prepareStatement("INSERT INTO PPS_SCO_ASSETS (SCO_ID, ASSET_ID, ASSET_TYPE, VERSION) VALUES (5640, 5641, 0, 1)").executeUpdates();
			Files.write(Files.createDirectories(Path.of(ConfigProperty.contentPath, "7/5640-1/output")).resolve("slides.txt"), BASE);
			Files.createDirectories(Path.of(ConfigProperty.contentTempPath));

			// One "<size> <name>" line per file, here "1500 slides.txt".
			Map<String, String> list = Map.of("sco-id", "5640", "key", "k5640", "file-list", BASE.length + " slides.txt\n");
			ByteBuffer sums = ByteBuffer.wrap(serve(ctx, h, "POST", list, new byte[0]).body.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
			byte[] seed = new byte[4];
			// The first 4 bytes are the seed, which the PUT's strong checksum must start with.
			sums.get(seed);
			// file 0: three blocks of 700 bytes, the last one 100 long; 4 + 2 bytes per block; end mark
			assertEquals(0, sums.getInt());
			assertEquals(3, sums.getInt());
			assertEquals(700, sums.getInt());
			assertEquals(100, sums.getInt());
			// Offset 38 is 4 seed bytes, plus 4 header ints (4 * 5 = 20), plus 3 blocks of 6 bytes
			// (18).
			assertEquals(-1, sums.getInt(4 * 5 + 3 * 6));

			Answer put = serve(ctx, h, "PUT", Map.of("sco-id", "5640", "key", "k5640", "build", "false"), delta(seed, true));
			assertEquals(0, put.error);
			String path = ctx.prepareStatement("SELECT A.PHYSICAL_PATH FROM PPS_ASSETS A JOIN PPS_SCO_ASSETS SA ON SA.ASSET_ID = A.ASSET_ID "
					+ "WHERE SA.SCO_ID = 5640 AND SA.ASSET_TYPE = -1").getRow().getString("physical-path");
			// The A and C blocks are gone: only block 1 and the literal data remain.
			assertEquals(repeat('B', 700) + "new tail 5640", Files.readString(Path.of(ConfigProperty.contentPath + path, "slides.txt")));

			// A second key gets its own checksum answer; only its seed is kept.
			seed = Arrays.copyOf(serve(ctx, h, "POST", Map.of("sco-id", "5640", "key", "k5641", "file-list", BASE.length + " slides.txt\n"),
					new byte[0]).body.toByteArray(), 4);
			assertEquals(HttpServletResponse.SC_CONFLICT,
					serve(ctx, h, "PUT", Map.of("sco-id", "5640", "key", "k5641", "build", "false"), delta(seed, false)).error);
		} finally {
			ctx.close();
		}
	}
}
