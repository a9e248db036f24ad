/*
 * Renders monitoring output as plain text, with one "key=value" line per item and the group or tag
 * name on its own line. The response content type is set to text/plain, and both the header and
 * footer are empty.
 */
package com.lanvadex.breeze.monitoring.servlet;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextOutput extends OutputFormat {

	private static final Logger logger = LogManager.getLogger(TextOutput.class);
	
	public String format(String group, Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		sb.append(group + "\n");
		String t;
		String val;
		for (String k : map.keySet()) {
			t= k;
			val = map.get(t);
			sb.append(t + "=" + val + "\n");
		}
		return sb.toString();
	}

	public String format(String group, String tag, List<String> list) {
		StringBuilder sb = new StringBuilder();
		sb.append(group + "\n");
		for (String t : list) {
			sb.append(tag + "=" + t + "\n");
		}
		return sb.toString();
	}
	/**
	 * For each map, writes the tag on a line followed by tab-indented "key=value" lines, so two
	 * maps produce two tag lines.
	 */
	public String format(String tag, List<Map<String, String>> list) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> map : list) {
			sb.append(tag + "\n");
			for (String k : map.keySet()) {
				sb.append("\t" + k + "=" + map.get(k) + "\n");
			}
		}
		return sb.toString();
	}
	
	public String format(String tag, String value) {
		return tag + "=" + value + "\n";
	}
	
	@Override
	public String getFooter() {
		return "";
	}
	@Override
	public String getHeader(HttpServletResponse resp) {
		StringBuilder sb = new StringBuilder();
		resp.setContentType("text/plain");
		return sb.toString();
	}
}
