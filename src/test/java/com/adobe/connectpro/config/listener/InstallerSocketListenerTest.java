package com.adobe.connectpro.config.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class InstallerSocketListenerTest {

	@Test
	void clientMessageSetsServerStatus() throws Exception {
		// The status store is shared, so it is cleared of earlier tests' entries.
		ListenerProcessor.reset();
		InstallerListenerProcess process = new InstallerListenerProcess(List.of("node1"));
		InstallerSocketListener listener = new InstallerSocketListener();
		// execute returns the port it listens on. The 2 is also the second key getStatus is asked
		// with.
		int port = listener.execute(process, 2);
		try {
			InstallerSocketClient client = InstallerSocketClient.getInstance();
			client.setCode(ListenerProcessor.ACTION_DONE);
			client.callSocket("node1", "127.0.0.1", port, "done");
			client.isDone();
			// The status is set on the listener's side, so it is polled up to 100 × 50 ms = 5
			// seconds.
			for (int i = 0; i < 100 && ListenerProcessor.getInstance().getStatus("node1", 2) != ListenerProcessor.ACTION_DONE; i++) {
				Thread.sleep(50);
			}
			assertEquals(ListenerProcessor.ACTION_DONE, ListenerProcessor.getInstance().getStatus("node1", 2));
		} finally {
			listener.stop();
		}
	}
}
