/*
 * Orders chat event elements by the numeric value of their timestamp child text, earliest first.
 */
package com.lanvadex.breeze.chat;

import java.util.Comparator;

import org.jdom.Element;

class ChatEventComparator implements Comparator<Element> {

	@Override
	public int compare(Element o1, Element o2) {

		String eventTimeStamp1 = o1.getChildText("timestamp");
		String eventTimeStamp2 = o2.getChildText("timestamp");
		// Parsing as long keeps "999" before "1000"; a missing or non-numeric timestamp throws
		// NumberFormatException.
		long eventTime1 = Long.parseLong(eventTimeStamp1);
		long eventTime2 = Long.parseLong(eventTimeStamp2);
		return Long.compare(eventTime1, eventTime2);
	}

}
