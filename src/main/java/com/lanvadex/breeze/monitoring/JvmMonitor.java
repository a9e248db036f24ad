/*
 * Gathers JVM and host metrics into one map and returns it as a single-row list, and can also
 * request a garbage collection. The metrics are heap figures from Runtime, uptime, thread counts,
 * heap and non-heap usage in MiB, and physical memory, swap and CPU time from the OS bean. The
 * four collect helpers each add their own keys to the shared map in turn. Platform beans are
 * fetched lazily through static getters and cached in static fields that all instances share. All
 * work is skipped while ConfigProperty.enableMonitoring is false.
 */
package com.lanvadex.breeze.monitoring;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.monitoring.mbean.JvmMonitorMBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JvmMonitor extends StandardMBean implements JvmMonitorMBean, ConnectMonitor {

	private static final Logger logger = LogManager.getLogger(JvmMonitor.class);
	private static RuntimeMXBean m_runtimeBean = null;
	private static ThreadMXBean m_threadBean = null;
	private static OperatingSystemMXBean m_operatingSystemMXBean = null;
	private static MemoryMXBean m_memoryBean = null;

	private static Long lck = new Long(1);

	public JvmMonitor() {
		super(JvmMonitorMBean.class, false);
	}

	@Override
	public void performGC () {
		// When monitoring is disabled this is a no-op and writes no log line.
		if (!ConfigProperty.enableMonitoring) {
			return;
		}

		MemoryMXBean mbean = getMemoryBean();
		if (mbean != null) {
			// MemoryMXBean.gc is effectively System.gc, a request that the JVM may answer with a
			// full collection.
			mbean.gc();
			logger.info("Executed GC from JvmMonitor");
		}
	}

	@Override
	public List<Map<String, String>> getMap() {
		// Returns an empty list, not null, when monitoring is off; when monitoring is on, the list
		// holds exactly one map.
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
		Map<String, String> result = new HashMap<String, String>();
		if (ConfigProperty.enableMonitoring) {
			collectRuntimeBeanData(result);
			collectThreadBeanData(result);
			collectMemoryBeanData(result);
			collectPlatformBeanData(result);
			ret.add(result);
		}

		return ret;
	}

	@Override
	public Map<String, String> getAggregateMap() {
		return null;
	}

	private void collectRuntimeBeanData(Map<String, String> result) {
		//jvm heap - used, free, total
		Runtime rt = Runtime.getRuntime();
		// TotalMemory and FreeMemory are in bytes.
		result.put("TotalMemory", "" + rt.totalMemory()); // Memory allocated from OS
		result.put("FreeMemory", "" + rt.freeMemory());
		// Both values are read again here, separately from the two puts above, so under allocation
		// the used figure can differ slightly from their difference.
		result.put("UsedMemory", "" + (rt.totalMemory() - rt.freeMemory()) );
		RuntimeMXBean runtimeBean = getRuntimeBean();
		// Uptime is in milliseconds since the JVM started.
		result.put("Uptime", "" + runtimeBean.getUptime());
	}

	private void collectThreadBeanData(Map<String, String> result) {
		//jvm threads
		ThreadMXBean threadBean = getThreadBean();
		result.put("ThreadCount", "" + threadBean.getThreadCount());
		result.put("TotalStartedThreadCount", "" + threadBean.getTotalStartedThreadCount());
	}

	private void collectMemoryBeanData(Map<String, String> result) {
		//jvm process memory
		MemoryMXBean memoryBean = getMemoryBean();
		MemoryUsage heapMem = memoryBean.getHeapMemoryUsage();
		MemoryUsage nonHeapMem = memoryBean.getNonHeapMemoryUsage();
		// Integer division truncates to whole MiB: 157,286,400 used bytes gives 150, and anything
		// below 1,048,576 bytes gives 0.
		long heap = heapMem.getUsed() / (1024 * 1024);
		long committedHeap = heapMem.getCommitted() / (1024 * 1024);
		long nonHeap = nonHeapMem.getUsed() / (1024 * 1024);
		long committedNonHeap = nonHeapMem.getCommitted() / (1024 * 1024);
		result.put("HeapMemory", "" + heap);
		result.put("CommittedHeap", "" + committedHeap);
		result.put("NonHeapMemory", "" + nonHeap);
		// The key NonCommittedHeap holds the committed non-heap size in MiB.
		result.put("NonCommittedHeap", "" + committedNonHeap);
	}

	private void collectPlatformBeanData(Map<String, String> result) {
		//os memory
		OperatingSystemMXBean osBean = getOperatingSystemBean();
		com.sun.management.OperatingSystemMXBean sunOsBean = null;
		// The extended com.sun bean supplies the physical memory, swap and CPU figures that the
		// standard interface lacks.
		if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
			sunOsBean = (com.sun.management.OperatingSystemMXBean) osBean;
		}
		result.put("TotalPhysicalMemorySize", "" + sunOsBean.getTotalPhysicalMemorySize());
		result.put("FreePhysicalMemorySize", "" + sunOsBean.getFreePhysicalMemorySize());
		result.put("FreeSwapSpaceSize", "" + sunOsBean.getFreeSwapSpaceSize());
		// Process CPU time is in nanoseconds; the memory and swap sizes above are in bytes.
		result.put("ProcessCpuTime", "" + sunOsBean.getProcessCpuTime());
	}

	private static MemoryMXBean getMemoryBean() {
		// Returns the cached bean without locking once it is set. There is no re-check inside the
		// lock, so concurrent first callers may each assign what ManagementFactory returns. If the
		// lookup throws, the field stays null and the next call tries again.
		if (m_memoryBean != null) {
			return m_memoryBean;
		}
		try {
			synchronized (lck) {
				m_memoryBean = ManagementFactory.getMemoryMXBean();
			}
		} catch (Exception exp) {
			logger.error("Could not get memory bean: " + exp.getMessage());
		}
		return m_memoryBean;
	}

	private static OperatingSystemMXBean getOperatingSystemBean() {
		if (m_operatingSystemMXBean != null) {
			return m_operatingSystemMXBean;
		}
		try {
			synchronized (lck) {
				m_operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
			}
		} catch (Exception exp) {
			logger.error("Could not get operating system bean: " + exp.getMessage());
		}
		return m_operatingSystemMXBean;
	}

	/**
	 * Uses the same lazy pattern as getMemoryBean and shares the lock lck with the other getters.
	 */
	private static ThreadMXBean getThreadBean() {
		if (m_threadBean != null) {
			return m_threadBean;
		}
		try {
			synchronized (lck) {
				m_threadBean = ManagementFactory.getThreadMXBean();
			}
		} catch (Exception exp) {
			logger.error("Could not get thread bean: " + exp.getMessage());
		}
		return m_threadBean;
	}

	private static RuntimeMXBean getRuntimeBean() {
		if (m_runtimeBean != null) {
			return m_runtimeBean;
		}

		try {
			synchronized (lck) {
				m_runtimeBean = ManagementFactory.getRuntimeMXBean();
			}
		} catch (Exception exp) {
			logger.error("Could not get runtime bean: " + exp.getMessage());
		}
		return m_runtimeBean;
	}
}
