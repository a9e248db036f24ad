/*
 * Defines the interface for rendering monitoring output: a header and footer that wrap a response,
 * plus four format overloads for a map, a list under one tag, a list of maps, and a single value.
 * getName derives the category name used in groups from an interface name.
 */
package com.lanvadex.breeze.monitoring.servlet;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class OutputFormat {

	private static final Logger logger = LogManager.getLogger(OutputFormat.class);
	
	public abstract String getHeader(HttpServletResponse resp);
	public abstract String getFooter();
	public abstract String format(String group, Map<String, String> map);
	public abstract String format(String group, String tag, List<String> list);
	/**
	 * Renders each map as a separate entry under the same tag; getStats uses it for the "data"
	 * section.
	 */
	public abstract String format(String tag, List<Map<String, String>> list);
	public abstract String format(String tag, String value);
	

	public final static String SUFFIX = "MonitorMBean";
	/*
	 * Return the simple name of the given interface without the SUFFIX, lowercased;
	 * null if the name doesn't end with SUFFIX
	 */
	public static String getName(Class c) {
		String name = null;
		if (c.getSimpleName().endsWith(SUFFIX)) {
			// indexOf finds the first occurrence of the suffix, so "DiskMonitorMBean" gives
			// "disk".
			name = c.getSimpleName().substring(0, c.getSimpleName().indexOf(SUFFIX)).toLowerCase();
		}
		return name;
	}
}
