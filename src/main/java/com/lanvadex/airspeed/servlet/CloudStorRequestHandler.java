package com.lanvadex.airspeed.servlet;

import com.adobe.connect.cloudstor.CloudStorageServiceManager;
import com.adobe.connect.dal.CloudStorDAL;
import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.model.CloudStorRequest;
import com.lanvadex.breeze.model.Transcript;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the authorization of a cloud storage provider: records a request with a short-lived key
 * for the caller (and its meeting transcript when a ticket is given) and sends the browser to the
 * authorization page of the cloud storage service, which answers to the response URL.
 */
public class CloudStorRequestHandler extends Handler {
	private static final Logger logger = LogManager.getLogger(CloudStorRequestHandler.class);
	public static final String CLOUD_STOR_REQUEST_HANDLER_PATH = "/cloud-stor-request";

	public static synchronized void initialize() throws Exception {
		BaseServlet.registerHandler(CLOUD_STOR_REQUEST_HANDLER_PATH, new CloudStorRequestHandler());
	}

	/**
	 * This handler does all its work in service. Parsing gives no request, executing gives no
	 * response, and there is nothing to write.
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

	public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String provider = req.getParameter("provider");
		// A missing provider is rejected before any lookup or write.
		if (null == provider) {
			throw new StatusException.Invalid.Missing(CloudStorRequest.CLOUD_STOR_PROVIDER, 0);
		}
		if (!CloudStorDAL.isProviderSupported(ctx, provider)) {
			throw new StatusException.CloudStorServiceError.ProviderNotSupported();
		}
		// The service host is found before anything is stored, so a failure there leaves no
		// request behind.
		String host = CloudStorageServiceManager.getFirstActiveCloudStorageService(ctx);

		CloudStorRequest request = new CloudStorRequest();
		request.set(CloudStorRequest.SESSION_ID, ctx.getSession());
		// Anonymous callers are tied to their session only.
		if (ctx.isLoggedIn()) {
			request.set(CloudStorRequest.USER_ID, ctx.getUser());
		}
		request.set(CloudStorRequest.CLOUD_STOR_PROVIDER, provider);
		String ticket = req.getParameter("ticket");
		if (null != ticket) {
			request.set(CloudStorRequest.TRANSCRIPT_ID, CoreDAL.getTranscriptByTicket(ctx, ticket).getId(Transcript.ID));
		}
		// One request per consumer and provider: an earlier one gets a new key.
		try {
			request.set(CloudStorRequest.CLOUD_STOR_REQUEST_ID,
					CloudStorDAL.getCloudStorRequest(ctx, request).getId(CloudStorRequest.CLOUD_STOR_REQUEST_ID));
		} catch (StatusException.NoData e) {
			// first request of this consumer for this provider
		}
		// A new 30-character key is made on every call, so a repeated request replaces the earlier
		// key and its expiry.
		String key = SecureHashUtil.getRandomString(30);
		request.set(CloudStorRequest.CLOUD_STOR_KEY, key);
		request.set(CloudStorRequest.CLOUD_STOR_KEY_EXPIRES, CloudStorRequest.generateKeyExpiryDate());
		// On failure the transaction is rolled back and the error rethrown, so no redirect is sent
		// for an unsaved key.
		ctx.beginTrans();
		Id requestId;
		try {
			requestId = CloudStorDAL.updateRequest(ctx, request);
			ctx.commitTrans();
		} catch (Exception e) {
			ctx.failTrans();
			throw e;
		}

		// The insertion order fixes the order of the parameters in the query string.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("request-id", String.valueOf(requestId.getDatabaseId()));
		params.put("key", key);
		params.put("provider", provider);
		params.put("consumer-id", request.getString(CloudStorRequest.CLOUD_STOR_CONSUMER_ID));
		params.put("response-url", CloudStorResponseHandler.getCloudStorResponseURL());
		logger.debug("Cloud Stor request " + requestId.getDatabaseId() + " sent to " + host);
		// Sends the browser to the service's authorization page, which later answers to the
		// response URL.
		resp.sendRedirect(CloudStorageServiceManager.buildAuthRequestURL(host) + "?"
				+ CloudStorageServiceManager.buildParamString(params));
	}
}
