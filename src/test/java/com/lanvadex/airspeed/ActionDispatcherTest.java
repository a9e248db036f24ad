package com.lanvadex.airspeed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.servlet.XMLHandler;

/** A real handler run by name through the dispatcher, its response written as XMLHandler writes it. */
class ActionDispatcherTest {

	private static String run(String action, Map<String, String[]> params) throws Exception {
		Context ctx = new Context("test");
		ActionResponse resp = new ActionResponse();
		ctx.dispatch(action, new ActionRequest(params, ctx), resp, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same flags TestDatabase.xml uses, so the text matches what /api/xml answers.
		resp.parse(new XMLOutputHandler(out), true, true);
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void dispatchesActionListAndAnswersUnknownActions() throws Exception {
		// Initialises XMLHandler, so whatever its static initialiser sets up is in place before
		// the first dispatch.
		Class.forName(XMLHandler.class.getName());
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("access", new String[] { "all" });
		String xml = run("action-list", params);
		assertTrue(xml.contains("<status code=\"ok\"/>"), xml);
		// With access=all the list carries every action with its access, action-list itself
		// included.
		assertTrue(xml.contains("<action access=\"api-access-denied\">action-list</action>"), xml);

		xml = run("no-such-action", new HashMap<String, String[]>());
		// An unknown action answers an invalid field in the response rather than throwing.
		assertTrue(xml.contains("<invalid field=\"action\" type=\"string\" subcode=\"no-such-item\"/>"), xml);
	}
}
