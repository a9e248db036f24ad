package com.lanvadex.breeze.meeting;

import com.lanvadex.airspeed.Rows;

/**
 * Receives the meeting events posted with meeting-event-update; classes listed in the
 * MEETING_EVENT_HANDLERS property are built at startup with their no-argument constructor.
 */
public interface MeetingEventHandler {
	/**
	 * May throw any exception; the interface places no limit.
	 */
	void onEvent(Rows events) throws Exception;
}
