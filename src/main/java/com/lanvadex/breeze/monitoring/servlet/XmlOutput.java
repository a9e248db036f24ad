/*
 * Renders monitoring output as XML, where each group becomes an element wrapping one child element
 * per item. The header writes the XML declaration and opens a root "result" element, which the
 * footer closes. Callers must pair getHeader with getFooter to get a well-formed document. Values
 * and tags are concatenated into the text as given.
 */
package com.lanvadex.breeze.monitoring.servlet;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XmlOutput extends OutputFormat {

	private static final Logger logger = LogManager.getLogger(XmlOutput.class);
	
	public String format(String group, Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		sb.append("<" + group + ">");
		String t;
		String val;
		for (String k : map.keySet()) {
			t = k;
			val = map.get(t);
			sb.append(makeElement(t, val));
		}
		sb.append("</" + group + ">");
		return sb.toString();
	}

	public String format(String group, String tag, List<String> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("<" + group + ">");
		for (String t : list) {
			sb.append(makeElement(tag, t));
		}
		sb.append("</" + group + ">");
		return sb.toString();
	}
	/**
	 * Adds no wrapping element, so each map becomes its own sibling element named tag, with one
	 * child element per key.
	 */
	public String format(String tag, List<Map<String, String>> list) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> map : list) {
			sb.append("<" + tag + ">");
			for (String k : map.keySet()) {
				sb.append(makeElement(k, map.get(k)));
			}
			sb.append("</" + tag + ">");
		}
		return sb.toString();
	}
	
	public String format(String tag, String value) {
		return "<" + tag + ">" + value + "</" + tag + ">";
	}
	
	@Override
	public String getFooter() {
		StringBuilder sb = new StringBuilder();
		sb.append("</result>");
		return sb.toString();
	}

	@Override
	public String getHeader(HttpServletResponse resp) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\"?>");
		sb.append("<result>");
		resp.setContentType("text/xml");
		return sb.toString();
	}
	
	/**
	 * Builds the same text as format(tag, value) and serves as the child element for the map and
	 * list overloads.
	 */
	private String makeElement(String tag, String val) {
		return  "<" + tag + ">" + val + "</" + tag + ">";
	}
}
