package com.lanvadex.airspeed.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Transcript;

/** Content reports its learner's progress with AICC PutParam to /servlet/verify and reads it back with GetParam; a quiz through the LMS proxy. */
class AICCHandlerTest {

	/** The text the handler answers for the AICC post with the given parameters. */
	private static String post(Context ctx, String... params) throws Exception {
		// Parameters are name and value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], new String[] { params[i + 1] });
		}
		// Any method not listed returns null. For an int or boolean getter that unboxes to a
		// NullPointerException, so the handler may call only these.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(AICCHandlerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameterMap":
						return map;
					case "getParameter":
						// Only the first value of a parameter is returned, as the servlet API
						// does.
						return map.containsKey(a[0]) ? map.get(a[0])[0] : null;
					case "getMethod":
						return "POST";
					case "getScheme":
						return "http";
					case "getServerName":
						return "127.0.0.1";
					case "getServerPort":
						return 80;
					case "getRequestURI":
						// The URI is the verify path, which makes the handler treat the post as
						// AICC.
						return AICCHandler.VERIFY_PATH;
					case "getRequestURL":
						return new StringBuffer("http://127.0.0.1" + AICCHandler.VERIFY_PATH);
					default:
						return null;
					}
				});
		StringWriter out = new StringWriter();
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(AICCHandlerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> "getWriter".equals(m.getName()) ? new PrintWriter(out, true) : null);
		// The result is whatever the handler printed. A handler that throws fails the test instead
		// of answering an error line.
		new AICCHandler().service(ctx, null, req, resp);
		return out.toString();
	}

	@Test
	void putParamIsStoredAndReturnedByGetParam() throws Exception {
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install("com.lanvadex.breeze.aicc.AiccManager");
		ActionDispatcher.install("com.lanvadex.breeze.aicc.LMSProxyManager");
		Context ctx = TestDatabase.login(6204);
		// A second context does the setup and the checks, so setup work does not run in the
		// learner's logged-in session.
		Context batch = new Context("aicc-test");
		try {
			// a content item of account 7 with its output asset, viewable by the learner who opened it (transcript 6203)
			batch.beginTrans();
			batch.update(new Acl().set(Acl.ID, 6201L).set(Acl.PARENT_ID, 7L));
			batch.commitTrans();
			for (String sql : new String[] { "INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, icon, version) VALUES (6201, 7, 7, 'Safety course', 0, 1, 1)",
					"INSERT INTO pps_assets (asset_id, physical_path) VALUES (6202, '/6202/')",
					"INSERT INTO pps_sco_assets (sco_id, asset_id, asset_type, version) VALUES (6201, 6202, 0, 1)",
					"INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (6201, 6204, 2)",
					"INSERT INTO pps_transcripts (transcript_id, asset_id, principal_id, session_id, sco_id, ticket, status, date_created) "
							+ "VALUES (6203, 6202, 6204, 6204, 6201, 'tk6203', 'I', CURRENT_TIMESTAMP)" }) {
				// The transcript's ticket, tk6203, is what the content sends back as session_id.
				batch.prepareStatement(sql).executeUpdates();
			}

			String text = post(ctx, "sco-id", "6201", "session_id", "tk6203", "command", "PutParam", "aicc_data",
					"[Core]\r\nLesson_Location=page-4\r\nLesson_Status=passed\r\nScore=85,100\r\nTime=00:12:30\r\n[Core_Lesson]\r\nbookmark=4");
			assertTrue(text.startsWith("error=0\r\n"), text);
			Row tr = batch.prepareStatement("SELECT transcript_id, status, score, max_score, time_aicc FROM pps_transcripts WHERE transcript_id = 6203").getRow();
			assertEquals(Transcript.STATUS_PASSED, tr.getString(Transcript.STATUS));
			assertEquals(85, tr.getLong(Transcript.SCORE));
			assertEquals(100, tr.getLong(Transcript.MAX_SCORE));
			// Time=00:12:30 is 12 × 60 + 30 = 750 seconds, stored as 750000 milliseconds.
			// Score=85,100 splits into a score of 85 and a maximum of 100.
			assertEquals(750000, tr.getLong(Transcript.TIME_AICC));

			text = post(ctx, "sco-id", "6201", "session_id", "tk6203", "command", "GetParam");
			// GetParam answers in upper case (LESSON_STATUS=PASSED). The [Core_Lesson] block comes
			// back as it was put.
			assertTrue(text.contains("STUDENT_NAME=User 6204\r\n") && text.contains("LESSON_LOCATION=page-4\r\n")
					&& text.contains("LESSON_STATUS=PASSED\r\n") && text.contains("[Core_Lesson]\r\nbookmark=4\r\n"), text);

			// an answer reported with PutInteractions, its last field (latency) left empty
			text = post(ctx, "sco-id", "6201", "session_id", "tk6203", "command", "PutInteractions", "aicc_data",
					"\"interaction_id\",\"type_interaction\",\"student_response\",\"result\",\"weighting\",\"latency\"\r\n\"2.1\",\"choice\",\"B\",\"c\",\"1\",\"\"");
			// The empty latency field must not make the whole line fail.
			assertTrue(text.startsWith("error=0\r\n"), text);
			Row reported = batch.prepareStatement("SELECT d.transcript_id, d.response, d.score FROM pps_transcript_details d, pps_asset_interactions i "
					+ "WHERE d.transcript_id = 6203 AND d.interaction_id = i.interaction_id AND i.name = '2.1'").getRow();
			assertEquals("B", reported.getString("response"));
			// Result "c" with weighting 1 is stored as a score of 1.
			assertEquals(1, reported.getLong("score"));

			// a quiz reported through the LMS proxy: one of two answers right, passing score 1 of 2
			batch.prepareStatement("INSERT INTO pps_transcripts (transcript_id, asset_id, principal_id, session_id, sco_id, ticket, status, date_created) "
					+ "VALUES (6205, 6202, 6204, 6204, 6201, 'tk6205', 'I', CURRENT_TIMESTAMP)").executeUpdates();
			String xml = TestDatabase.xml(ctx, "lms-proxy", "sco-id", "6201", "sid", "tk6205",
					"qdata", "qm|1|1|x|2~qd|1|1.1|1|A|A~qd|1|1.2|1|B|C~qq|");
			// This request goes through the XML API, not through the handler above.
			assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
			tr = batch.prepareStatement("SELECT transcript_id, status, score, max_score FROM pps_transcripts WHERE transcript_id = 6205").getRow();
			assertEquals(Transcript.STATUS_PASSED, tr.getString(Transcript.STATUS));
			assertEquals(1, tr.getLong(Transcript.SCORE));
			assertEquals(2, tr.getLong(Transcript.MAX_SCORE));
			Row answer = batch.prepareStatement("SELECT d.transcript_id, d.response, d.score FROM pps_transcript_details d, pps_asset_interactions i "
					+ "WHERE d.transcript_id = 6205 AND d.interaction_id = i.interaction_id AND i.name = '1.2'").getRow();
			assertEquals("C", answer.getString("response"));
			// The wrong answer is stored as given with a score of 0. The total of 1 of 2 still
			// meets the passing score, so the transcript passes.
			assertEquals(0, answer.getLong("score"));
		} finally {
			// Both contexts are closed even when an assertion fails.
			batch.close();
			ctx.close();
		}
	}
}
