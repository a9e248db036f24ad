/*
 * Exposes telephony service hosts as a JMX standard MBean. getTSServiceHosts reads host rows from
 * ServiceHostDAL under a fresh Context, renders them as tshosts/tshost XML, and returns only the
 * results element, closing the context in a finally block. The map methods required by the
 * interfaces return null.
 */
package com.lanvadex.breeze.monitoring;

import com.adobe.connect.dal.ServiceHostDAL;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.breeze.monitoring.mbean.TelephonyServiceMonitorMBean;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TelephonyServiceMonitor extends StandardMBean implements ConnectMonitor, TelephonyServiceMonitorMBean {
	private static final long serialVersionUID = 8026581649413563492L;
	private static final Logger logger = LogManager.getLogger(TelephonyServiceMonitor.class);

	/**
	 * Close failures are logged and swallowed, so the finally block in getTSServiceHosts cannot
	 * replace its result or an exception already being thrown.
	 */
	private void closeContext(Context ctx) {
		try {
			ctx.close();
		} catch (Exception e) {
			logger.error("Couldn't close context for TelephonyServiceMonitor: " + e.getMessage());
		}
	}

	public TelephonyServiceMonitor() {
		super(TelephonyServiceMonitorMBean.class, false);
	}

	/**
	 * There is no catch block here, so exceptions reach the caller without being logged, after ctx
	 * is closed.
	 */
	@Override
	public String getTSServiceHosts() throws Exception {

		String result = null;
		Context ctx = new Context("RC-getTelephonyServers");
		try {
			Rows hosts = ServiceHostDAL.getTelephonyServiceHostsFromDB(ctx);
			ActionResponse response = new ActionResponse();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			XMLOutputHandler dh = new XMLOutputHandler(outputStream);

			response.add("tshosts", "tshost", hosts);

			response.parse(dh, true, true);

			result = outputStream.toString();

			// Keeps the text from the opening results tag through the end of the 10-character
			// closing tag.
			int pos = result.indexOf("<results>");
			int pos1 = result.indexOf("</results>");
			result = result.substring(pos, pos1 + "</results>".length());
		} finally {
			closeContext(ctx);
		}

		return result;

	}

	@Override
	public List<Map<String, String>> getMap() {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public Map<String, String> getAggregateMap() {
		// Returns null rather than an empty map.
		return null;
	}
}
