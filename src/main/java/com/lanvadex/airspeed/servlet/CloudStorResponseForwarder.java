package com.lanvadex.airspeed.servlet;

import com.adobe.connect.cloudstor.CloudStorageServiceManager;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves the cloud storage response path. The cloud storage service's final answer (it carries a
 * status-code) goes to CloudStorResponseHandler; any other call (the provider's authorization
 * callback) is forwarded to the authorization response URL of the service, whose answer is
 * relayed to the browser.
 */
public class CloudStorResponseForwarder extends Handler {
	/**
	 * Registered under the response handler's path, so every call to that path arrives here first.
	 */
	private static final Logger logger = LogManager.getLogger(CloudStorResponseForwarder.class);
	private final CloudStorResponseHandler m_responseHandler = new CloudStorResponseHandler();

	public static synchronized void initialize() throws Exception {
		BaseServlet.registerHandler(CloudStorResponseHandler.CLOUD_STOR_RESPONSE_HANLDER_PATH, new CloudStorResponseForwarder());
	}

	/**
	 * service is overridden below and does all the work, so this step returns nothing.
	 */
	public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
		return null;
	}

	public ActionResponse execute(Context ctx, ActionRequest areq) throws Exception {
		return null;
	}

	protected void parseResponseInternal(Context ctx, ActionRequest areq, ActionResponse aresp, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
	}

	/**
	 * A request carrying status-code is the service's final answer and goes to the response
	 * handler. Any other request is relayed to the first active service with its query string
	 * unchanged.
	 */
	public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		if (null != req.getParameter("status-code")) {
			m_responseHandler.service(ctx, servlet, req, resp);
			return;
		}
		String host = CloudStorageServiceManager.getFirstActiveCloudStorageService(ctx);
		String query = req.getQueryString();
		// When the request has no query string, no "?" is appended.
		URL url = new URL(CloudStorageServiceManager.buildAuthResponseURL(host) + (null == query ? "" : "?" + query));
		logger.debug("Forwarding cloud stor authorization response to " + host);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			// Must be set before getResponseCode opens the connection. A redirect then reaches the
			// browser through sendRedirect instead of being followed on the server.
			conn.setInstanceFollowRedirects(false);
			int code = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			if (null != location) {
				resp.sendRedirect(location);
				return;
			}
			resp.setStatus(code);
			if (null != conn.getContentType()) {
				resp.setContentType(conn.getContentType());
			}
			// For error codes getInputStream throws, so the body is read from the error stream,
			// which may be null when there is no body.
			try (InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream()) {
				if (null != in) {
					IOUtils.copy(in, resp.getOutputStream());
				}
			}
		} finally {
			conn.disconnect();
		}
	}
}
