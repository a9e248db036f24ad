package com.lanvadex.breeze.monitoring;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.management.DynamicMBean;

/**
 * Common contract for monitors: a list of per-item records plus one summary record.
 */
public interface ConnectMonitor extends DynamicMBean, Serializable {

	/**
	 * Map implementation
	 *
	 * @return a list of Map's
	 */
	public List<Map<String,String>> getMap();

	/**
	 * Summary map
	 */
	public Map<String,String> getAggregateMap();
}
