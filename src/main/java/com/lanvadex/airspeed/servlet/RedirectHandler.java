/*
 * Sends the browser elsewhere instead of running an action. service builds either a URL on the
 * admin host carrying the caller's host in a "domain" parameter, or a URL on the current protocol
 * prefix, and appends the original query string to either. sendZoneRedirect rewrites the current
 * URL's server name to the zone's redirect host.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//Handler which redirects to another page.
public class RedirectHandler extends Handler {
	private static final Logger logger = LogManager.getLogger(RedirectHandler.class);

	private final String m_destination;
	private final boolean m_secure;

	public RedirectHandler(String destination, boolean secure) {
		m_destination = destination;
		m_secure = secure;
	}

	public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		StringBuilder dest = new StringBuilder();

		char sep = '?';
		// The admin-host form is used only when domain-restricted login is off, the handler is
		// marked secure and the request came without a proxy; sep then moves to '&' so the
		// original query joins after domain=.
		if (!ConfigProperty.isDomainRestrictedLogin && m_secure && ctx.getProxy() == null) {
			// redirect to account or default admin host, if no proxy
			String admin = ConfigProperty.getZoneRedirect(ctx.getZone(), ConfigProperty.adminHost);
			if(null == admin) {
				admin = ConfigProperty.adminHost;
			}
			String host = ConfigProperty.getZoneRedirect(ctx.getZone(), ctx.getHost());
			if(null == host) {
				host = ctx.getHost();
			}
			// Example: protocol P, admin host A, destination /d, host H and query x=1 give P
			// followed by "A/d?domain=H&x=1".
			dest.append(ConfigProperty.adminProtocol + admin).append(m_destination).append(sep).append("domain=")
					.append(host);
			sep = '&';
		} else {
			// otherwise set local URL on the current domain.
			dest.append(ctx.getProto()).append(m_destination);
		}
		if (null != req.getQueryString()) {
			dest.append(sep).append(req.getQueryString());
		}

		BaseServlet.sendRedirect(resp, dest.toString());
	}

	/**
	 * The redirect is built wholly in service; these hooks return null and write nothing.
	 */
	public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
		return null;
	}

	public ActionResponse execute(Context ctx, ActionRequest req) throws Exception {
		return null;
	}

	protected void parseResponseInternal(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq,
			HttpServletResponse resp) throws Exception {
	}

	static protected void sendZoneRedirect(long zone, Context ctx, HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		StringBuilder src = new StringBuilder();
		src.append(ctx.getProto()); // http or https
		src.append(req.getRequestURI());
		if (null != req.getQueryString()) {
			src.append('?').append(req.getQueryString());
		}
		String domain = req.getServerName();
		// replaceAll swaps every occurrence of the server name in the rebuilt URL, including any
		// inside the path or query, for the zone's redirect host.
		String dest = src.toString().replaceAll(domain, ConfigProperty.getZoneRedirect(zone, domain));
		BaseServlet.sendRedirect(resp, dest);
	}
}
