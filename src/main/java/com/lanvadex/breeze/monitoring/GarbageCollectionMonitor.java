/*
 * Reports the most recent collection of each JVM garbage collector as rows of string fields. Each
 * row covers one memory pool that the collection touched and holds that pool's usage before and
 * after it. getMap fetches the platform GarbageCollectorMXBeans once through a lazily filled
 * static list. It then asks each bean for its last GcInfo and flattens it through
 * collectLatestCGInfoData and the two usage helpers. Nothing is gathered while
 * ConfigProperty.enableMonitoring is false.
 */
package com.lanvadex.breeze.monitoring;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.monitoring.mbean.GarbageCollectionMonitorMBean;
import com.sun.management.GarbageCollectorMXBean;
import com.sun.management.GcInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GarbageCollectionMonitor extends StandardMBean implements GarbageCollectionMonitorMBean, ConnectMonitor {

	private static final Logger logger = LogManager.getLogger(GarbageCollectionMonitor.class);
	/**
	 * Filled on first use by getGCMBeans and reused afterwards. It stays null if that lookup
	 * failed, so the lookup is retried on the next call.
	 */
	private static List<GarbageCollectorMXBean> gcMBeans = null;

	private static Long lck = new Long(1);

	public GarbageCollectionMonitor() {
		super(GarbageCollectionMonitorMBean.class, false);
	}

	@Override
	public List<Map<String, String>> getMap() {

		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();

		if (ConfigProperty.enableMonitoring) {
			List<GarbageCollectorMXBean> mbeans = getGCMBeans();

			if (mbeans != null) {
				for (GarbageCollectorMXBean mbean : mbeans) {
					// Failures are caught per collector, so a failing bean is logged and the
					// remaining collectors still report.
					try {
						GcInfo gci = mbean.getLastGcInfo();
						String gcname = "name=" + mbean.getName();
						// getLastGcInfo gives null for a collector that has not run yet, and such
						// a collector adds no rows.
						if (gci != null) {
							collectLatestCGInfoData(ret, gcname, gci);
						}
					} catch (Exception exp) {
						logger.error("Could not get garbage collection info: " + exp.getMessage());
					}
				}
			}
		}

		return ret;
	}

	private void collectLatestCGInfoData(List<Map<String, String>> ret, String gcname, GcInfo gci) {
		long id = gci.getId();
		long startTime = gci.getStartTime();
		long endTime = gci.getEndTime();
		long duration = gci.getDuration();
		Map<String, MemoryUsage> mapBefore = gci.getMemoryUsageBeforeGc();
		Map<String, MemoryUsage> mapAfter = gci.getMemoryUsageAfterGc();
		// Each row repeats the collection's id and timings so that rows for different pools can be
		// matched up; a collection over three pools yields three rows.
		for (String type : mapBefore.keySet()){
			Map<String, String> record = new HashMap<String, String>();
			record.put("GarbageCollector", gcname);
			record.put("GCID", "" + id);
			record.put("StartTime", "" + startTime);
			record.put("EndTime", "" + endTime);
			record.put("Duration", "" + duration);
			// Spaces are removed from pool names, so "Eden Space" becomes "EdenSpace".
			String typeName = type.replace(" ", "");
			record.put("Type", typeName);
			collectMemoryUsageBeforeGcData(mapBefore, type, record);
			collectMemoryUsageAfterGcData(mapAfter, type, record);
			ret.add(record);
		}
	}

	private void collectMemoryUsageBeforeGcData(Map<String, MemoryUsage> mapBefore, String type, Map<String, String> record) {
		MemoryUsage usage = mapBefore.get(type);
		record.put("Initialsize_PreGC", "" + usage.getInit());
		record.put("Used_PreGC", "" + usage.getUsed());
		record.put("Max_PreGC", "" + usage.getMax());
		record.put("Committed_PreGC", "" + usage.getCommitted());
	}

	private void collectMemoryUsageAfterGcData(Map<String, MemoryUsage> mapAfter, String type, Map<String, String> record) {
		// Looks up the same pool key in the after map, so it relies on both maps having the same
		// pool names.
		MemoryUsage usage = mapAfter.get(type);
		record.put("Initialsize_PostGC", "" + usage.getInit());
		record.put("Used_PostGC", "" + usage.getUsed());
		record.put("Max_PostGC", "" + usage.getMax());
		record.put("Commited_PostGC", "" + usage.getCommitted());
	}

	@Override
	public Map<String, String> getAggregateMap() {
		return null;
	}

	private static List<GarbageCollectorMXBean> getGCMBeans() {
		// Once the list is set, this fast path returns it without locking. The null re-check under
		// the lock means concurrent first callers fetch the list only once.
		if (gcMBeans != null) {
			return gcMBeans;
		}

		try {
			synchronized (lck) {
				if (gcMBeans == null) {
					gcMBeans = ManagementFactory.getPlatformMXBeans(GarbageCollectorMXBean.class);
				}
			}
		} catch (Exception exp) {
			logger.error("Could not get garbage collection beans: " + exp.getMessage());
		}

		return gcMBeans;
	}
}
