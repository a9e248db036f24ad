/*
 * Keeps an in-memory map from each user id to the room ids where that user is a promoted host, and
 * all three methods are synchronized on the class. A user's list is created on the first add, and
 * the user's entry is removed once the list is empty.
 */
package com.lanvadex.breeze.meeting;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PromotedHostsManager {

	private static Map<Long, ArrayList<Long>> m_promotedHostsMap = new ConcurrentHashMap<Long, ArrayList<Long>>();
	
	public static synchronized boolean isPromotedHost(Long user, Long room) {
		if(m_promotedHostsMap.containsKey(user) == true) {
			return m_promotedHostsMap.get(user).indexOf(room) != -1 ? true : false;
		}
		return false;
	}
	
	public static synchronized void addPromotedHost(Long user, Long room) {
		if(m_promotedHostsMap.containsKey(user) == false) {
			m_promotedHostsMap.put(user, new ArrayList<Long>());
		}
		// Rooms may repeat in a list, and a remove drops only one occurrence, so a room added
		// twice stays promoted until it is removed twice.
		m_promotedHostsMap.get(user).add(room);
	}
	
	public static synchronized void removePromotedHost(Long user, Long room) {
		if(m_promotedHostsMap.containsKey(user) == true) {
			m_promotedHostsMap.get(user).remove(room);
			
			if(m_promotedHostsMap.get(user).isEmpty() == true) {
				m_promotedHostsMap.remove(user);
			}
		}
	}
}
