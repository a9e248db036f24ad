package com.lanvadex.airspeed.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A map whose entries expire a given number of seconds after they were put. Expired entries are
 * removed by the expirer thread, which wakes every expirationInterval seconds once started.
 */
public class ExpiringMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(ExpiringMap.class);

	private final Map<K, Long> m_putTimes = new ConcurrentHashMap<K, Long>();
	private final long m_timeToLiveMillis;
	private final Expirer m_expirer;

	/**
	 * Both arguments are in seconds. An entry can stay up to one interval past its time to live:
	 * with 60 and 30 it goes between 60 and 90 seconds after the put.
	 */
	public ExpiringMap(long timeToLive, long expirationInterval) {
		m_timeToLiveMillis = timeToLive * 1000;
		m_expirer = new Expirer(expirationInterval * 1000);
	}

	@Override
	public V put(K key, V value) {
		// Putting again restarts the entry's clock.
		m_putTimes.put(key, System.currentTimeMillis());
		return super.put(key, value);
	}

	@Override
	public V remove(Object key) {
		m_putTimes.remove(key);
		return super.remove(key);
	}

	public Expirer getExpirer() {
		return m_expirer;
	}

	/** Removes the entries older than the time to live. */
	private void expire() {
		long now = System.currentTimeMillis();
		// The iterator of a ConcurrentHashMap tolerates puts and removes made during the sweep.
		for (Iterator<Map.Entry<K, Long>> i = m_putTimes.entrySet().iterator(); i.hasNext();) {
			Map.Entry<K, Long> e = i.next();
			if (now - e.getValue() >= m_timeToLiveMillis) {
				i.remove();
				super.remove(e.getKey());
			}
		}
	}

	public class Expirer implements Runnable {
		private final long m_intervalMillis;
		private Thread m_thread;

		private Expirer(long intervalMillis) {
			m_intervalMillis = intervalMillis;
		}

		/**
		 * Starts at most one thread. The daemon thread does not keep the JVM alive.
		 */
		public synchronized void startExpiringIfNotStarted() {
			if (null == m_thread) {
				m_thread = new Thread(this, "ExpiringMap-Expirer");
				m_thread.setDaemon(true);
				m_thread.start();
			}
		}

		@Override
		public void run() {
			while (true) {
				try {
					// The interval is never shorter than one second.
					Thread.sleep(Math.max(m_intervalMillis, 1000));
					expire();
				} catch (InterruptedException e) {
					logger.info("Expirer interrupted");
					return;
				}
			}
		}
	}
}
