package com.lanvadex.breeze.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Sco;

/** A meeting's chat written to a transcript item of the account's chat-transcripts tree, closed when the session ends. */
class TranscriptManagerTest {

	/**
	 * Builds a chat event for meeting 6672. With null text it carries no sender and no text, the
	 * shape the close event takes here.
	 */
	private static Element event(String name, String timestamp, String text) {
		Element event = new Element(name);
		event.addContent(new Element(Sco.ID).addContent("6672"));
		event.addContent(new Element("timestamp").addContent(timestamp));
		if (text != null) {
			event.addContent(new Element("from").addContent(new Element("name").addContent("Ada")));
			event.addContent(new Element("text").addContent(text));
		}
		return event;
	}

	@Test
	void chatIsWrittenToTranscript() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		Context ctx = new Context("chat-test");
		TranscriptManager manager = new TranscriptManager();
		try {
			// the account's chat-transcripts tree is the schema's
			for (String sql : new String[] { "INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (6672, 7)",
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, icon, url_path, version) "
							+ "VALUES (6672, 7, 7, 'Standup', 3, 3, '/standup6672/', 1)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			// The manager is started before anything is queued, so the generator is running to
			// take the events.
			manager.startup(ctx);
			// Timestamps are epoch milliseconds, 60000 apart, so the two messages are one minute
			// apart.
			TranscriptManager.chatEventQueue.put(event("message", "1700000000000", "Good morning"));
			TranscriptManager.chatEventQueue.put(event("message", "1700000060000", "Shall we start?"));
			// The close timestamp becomes the transcript's date_end, as asserted below.
			TranscriptManager.chatEventQueue.put(event("close", "1700000900000", null));

			Row transcript = null;
			// The queue is handled on another thread, so this polls up to 100 times at 100 ms,
			// about 10 seconds. If no closed transcript appears, transcript stays null and the
			// assertions below throw.
			for (int i = 0; i < 100 && transcript == null; i++) {
				Thread.sleep(100);
				try {
					transcript = ctx.prepareStatement("SELECT sco_id, name, icon, date_end FROM pps_scos WHERE source_sco_id = 6672 AND date_end IS NOT NULL")
							.getRow();
				} catch (Exception notYet) {
					// the generator has not closed the transcript yet
				}
			}
			// The name comes from the url path without its slashes plus a counter: "/standup6672/"
			// gives "standup6672_1".
			assertEquals("standup6672_1", transcript.getString(Sco.NAME));
			assertEquals(1700000900000L, transcript.getDate(Sco.DATE_END).getTime());

			List<Path> files;
			try (Stream<Path> walk = Files.walk(Path.of(ConfigProperty.contentPath))) {
				// Only files whose names start with standup6672_ and that sit in an "input"
				// directory count.
				files = walk.filter(p -> p.getFileName().toString().startsWith("standup6672_") && p.getParent().endsWith("input"))
						.collect(Collectors.toList());
			}
			assertEquals(1, files.size(), files.toString());
			File file = files.get(0).toFile();
			TranscriptManager.closeTranscriptFile(file);
			Element root = new SAXBuilder().build(file).getRootElement();
			assertEquals("Standup", root.getChildText("meetingName"));
			List<?> messages = root.getChild("messages").getChildren("message");
			assertEquals(2, messages.size());
			assertEquals("Shall we start?", ((Element) messages.get(1)).getChildText("text"));
			// Closing an already closed file must still leave a file that parses.
			TranscriptManager.closeTranscriptFile(file);
			assertTrue(new SAXBuilder().build(file) instanceof Document);
		} finally {
			manager.shutdown(ctx);
			ctx.close();
		}
	}
}
