package com.lanvadex.airspeed.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.chat.TranscriptManager;

/**
 * A chat event that a meeting sends over its media-server connection is queued for the meeting's
 * transcript; a message to a meeting whose wake-up connection never completes is dropped and the
 * meeting is not left reported active on this host.
 */
class RTMPHandlerTest {

	@Test
	void chatEventReachesTranscriptQueue() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install(TranscriptManager.class.getName());
		// the connection the media server opens for a room (made by onRequest)
		Constructor<RTMPHandler.Connection> open = RTMPHandler.Connection.class.getDeclaredConstructor(String.class, boolean.class);
		open.setAccessible(true);
		// The constructor is not reachable from the test, so it is made accessible before building
		// a room connection directly.
		RTMPHandler.Connection room = open.newInstance("flvplayerapp/7/6301", false);

		Map<String, Object> event = new HashMap<String, Object>();
		event.put("sco-id", "6301");
		// The timestamp is sent as a double, 1.7e12, and must come out as the integer text
		// "1700000000000", with no exponent and no fraction.
		event.put("timestamp", 1.7e12);
		event.put("from", Map.of("name", "Ada", "login", "ada@example.com"));
		event.put("text", "Hello");
		Map<?, ?> answer = (Map<?, ?>) room.action(Map.of("action", "chat-event-notify", "eventObject", event));
		assertEquals("ok", answer.get("code"));

		// Waits at most 5 seconds. If nothing is queued, poll returns null and the next line fails
		// with a NullPointerException rather than an assertion message.
		Element queued = TranscriptManager.chatEventQueue.poll(5, TimeUnit.SECONDS);
		assertEquals("message", queued.getName());
		assertEquals("6301", queued.getChildText("sco-id"));
		assertEquals("1700000000000", queued.getChildText("timestamp"));
		assertEquals("Ada", queued.getChild("from").getChildText("name"));
		assertEquals("Hello", queued.getChildText("text"));
	}

	@Test
	void unansweredWakeUpLeavesTheMeetingInactive() throws Exception {
		TestDatabase.setUp();
		int tries = ConfigProperty.meetingConnectionTimeoutTries;
		// the stand-in media server never loads the meeting: give up without waiting
		ConfigProperty.meetingConnectionTimeoutTries = 0;
		try {
			// A null answer means the message was dropped.
			assertNull(RTMPHandler.sendMessage("meetingas3app/7/6302", "meetingAction", new HashMap<String, Object>(), true, false));
			assertFalse(RTMPHandler.isActiveOnHost("meetingas3app/7/6302"));
		} finally {
			// The setting is static and shared, so it is restored even when an assertion fails.
			ConfigProperty.meetingConnectionTimeoutTries = tries;
		}
	}
}
