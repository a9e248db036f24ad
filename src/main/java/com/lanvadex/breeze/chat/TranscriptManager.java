package com.lanvadex.breeze.chat;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Runs the TranscriptGenerator thread that writes meeting chat transcripts; meetings post their
 * chat events (and a "close" event when the session ends) on chatEventQueue.
 */
public class TranscriptManager extends ActionDispatcher {
	private static final Logger logger = LogManager.getLogger(TranscriptManager.class);

	public static final BlockingQueue<Element> chatEventQueue = new LinkedBlockingQueue<Element>();

	private static TranscriptGenerator m_generator;

	static {
		new ChatEventNotify();
	}

	/**
	 * chat-event-notify - a meeting's chat event (its sco-id, timestamp, sender and text, as the
	 * meeting sends them) queued for the transcript as a message element. Media server use only.
	 */
	private static class ChatEventNotify extends ActionHandler {
		public String getName() { return "chat-event-notify"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "MEETING"; }

		protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// The raw Map cast drops the request map's generic type so toElement can walk any key
			// and value. The queue is unbounded, so put never waits for space.
			chatEventQueue.put(toElement(TranscriptGenerator.ELE_MESSAGE, (Map) req.getMap()));
		}

		/** One child element per entry; a nested map (the sender, the receiver) becomes nested elements. */
		private static Element toElement(String name, Map<?, ?> map) {
			Element element = new Element(name);
			for (Map.Entry<?, ?> e : map.entrySet()) {
				Object value = e.getValue();
				String key = String.valueOf(e.getKey());
				if (value instanceof Map) {
					element.addContent(toElement(key, (Map<?, ?>) value));
				} else if (value instanceof String[]) {
					// Only the first value of a multi-valued parameter is kept. An empty array
					// throws ArrayIndexOutOfBoundsException.
					element.addContent(new Element(key).addContent(((String[]) value)[0]));
				} else {
					// the media server sends numbers (the timestamp) as doubles
					element.addContent(new Element(key).addContent(value instanceof Double ? String.valueOf(((Double) value).longValue()) : String.valueOf(value)));
				}
			}
			return element;
		}
	}

	public void startup(Context ctx) throws Exception {
		// A daemon thread does not keep the JVM alive, so any events still queued at exit may go
		// unwritten.
		m_generator = new TranscriptGenerator();
		m_generator.setName("chat-transcripts");
		m_generator.setDaemon(true);
		m_generator.start();
	}

	protected void shutdown(Context ctx) throws Exception {
		if (m_generator != null) {
			// The shutdown element goes through the same queue, so it lands behind every chat
			// event already waiting.
			chatEventQueue.put(new Element("shutdown"));
		}
	}

	/**
	 * A transcript file is left open while its meeting runs; this adds the closing tags to a copy
	 * of it unless they are already there.
	 */
	public static void closeTranscriptFile(File file) {
		try {
			// The whole file is read into memory and decoded as UTF-8.
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// trim ignores trailing whitespace and newlines, so a file that already ends with the
			// closing part is left unchanged.
			if (content.trim().endsWith(TranscriptGenerator.CLOSE_PART)) {
				return;
			}
			// Append mode: the closing part is added to the end of this same file.
			FileWriter writer = new FileWriter(file, true);
			try {
				writer.write(TranscriptGenerator.CLOSE_PART);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// A read or write failure is only logged, and the file may be left without its closing
			// part.
			logger.error("Unable to close transcript file " + file, e);
		}
	}
}
