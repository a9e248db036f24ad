/*
 * Receives the redirect that ends a cloud storage authorization and reduces its query parameters
 * to success or a mapped StatusException, then always answers with a redirect to the status page.
 * service does all the work. It parses status-code, request-id and key, invalidates the key, and
 * loads the stored cloud storage request. If that request is tied to a transcript, it tells the
 * meeting side through an action dispatched in its own context. Each failure along the way is
 * caught and turned into one of three error codes, so the browser gets a status page rather than
 * an exception.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.cloudstor.CloudStorageServiceManager;
import com.adobe.connect.dal.CloudStorDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.CloudStorRequest;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;

import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudStorResponseHandler extends Handler {
	private static final Logger logger = LogManager.getLogger(CloudStorResponseHandler.class);
    public static final String CLOUD_STOR_RESPONSE_HANLDER_PATH = "/cloud-stor-response";
    public static final String CLOUD_STOR_STATUS_PAGE = "/system/cloud-stor-status";
    /**
     * Copied from configuration by initialize and only read back by getCloudStorResponseURL; it is
     * null until initialize has run.
     */
    private static String cloudStorResponseURL;
    private final Handler m_parent;
    protected CloudStorResponseHandler() { m_parent = null; }
    protected CloudStorResponseHandler(Handler parent) { m_parent = parent;}
    public static synchronized void initialize() throws Exception {
    	cloudStorResponseURL = ConfigProperty.cloudStorageServiceCPSResponseURL;
    }
    /**
     * service handles the whole exchange itself, so the generic parse, execute and response steps
     * here produce nothing.
     */
    public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
    	return null;
    }
    public ActionResponse execute(Context ctx, ActionRequest areq) throws Exception {
    	return null;
    }
    protected void parseResponseInternal(Context ctx, ActionRequest areq, ActionResponse aresp, HttpServletRequest req, HttpServletResponse resp) throws Exception {
    }
	public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception {
	    // Stays null on the success path. A later exception overwrites any error mapped from a
	    // non-200 status-code, so the redirect reports the last failure seen.
	    StatusException cloudStorError = null;		
		String provider = null;
		try {
			logger.debug("Cloud Stor Authentication response received.");
			//Get status-code from parameter
			int statusCode = 0;
			// A missing status-code makes getParameter return null and parseInt throw
			// NumberFormatException, which the catch below turns into the missing-parameter code;
			// request-id behaves the same way.
			statusCode = Integer.parseInt(req.getParameter("status-code"));
			logger.debug("Cloud Stor Authentication response: status-code found");

			//Map error code to Status exception.
			if (statusCode !=  200) {
				cloudStorError = CloudStorageServiceManager.mapErrorCodeToStatusException(statusCode);
			}

			long requestId = Long.parseLong(req.getParameter("request-id"));
			String key = req.getParameter("key");

			if (key == null) {
				throw new StatusException.Invalid.Missing("key", 0);
			}

			//verify request-id and key for validity. Close the key container. 

			CloudStorDAL.invalidateKey(ctx, requestId, key); 
			// If invalidateKey throws, control jumps to the catch blocks before the stored request
			// is read, so no notification is sent.
			logger.debug("Cloud Stor Authentication response: key validated and closed");

			//pull transcript-id and provider from cloudstor-requests
			CloudStorRequest cloudStorRequest = new CloudStorRequest();
			cloudStorRequest.set(CloudStorRequest.CLOUD_STOR_REQUEST_ID, requestId);
			Row cloudStorRequestInfo = ctx.fetch(cloudStorRequest);

			logger.debug("Cloud Stor Authentication response: loaded request info");

			// Read before the transcript check so the redirect can carry the provider even when no
			// transcript is linked or a later step fails.
			provider = cloudStorRequestInfo.getString(CloudStorRequest.CLOUD_STOR_PROVIDER);

			// Requests with no transcript id only get the redirect; no meeting notification is
			// sent.
			if (!cloudStorRequestInfo.isNull(CloudStorRequest.TRANSCRIPT_ID)) { 
				//get transcript info
				Transcript transcript = new Transcript(cloudStorRequestInfo.getId(CloudStorRequest.TRANSCRIPT_ID));
				Row transcriptInfo = ctx.fetch(transcript);

				logger.debug("Cloud Stor Authentication response: transcript verified. Notifying the meeting side on a response");
				//Invoke meeting-contentmanager
				{
					// The notification carries the SCO id and ticket from the transcript row plus
					// the status: a 200 response sends status-code=200 with no subcode, anything
					// else sends the mapped code and subcode.
					ActionRequest areq = new ActionRequest(new HashMap(), ctx);
					areq.set(Sco.ID, transcriptInfo.getString(Transcript.SCO_ID));
					areq.set(Transcript.TICKET, transcriptInfo.getString(Transcript.TICKET));

					if (cloudStorError == null) {
						areq.set("status-code", statusCode);
					} else {
						areq.set("status-code", cloudStorError.getCode());
						areq.set("status-subcode", cloudStorError.getSubcode());
					}

					Context notifyMeetingContext = null;
					try {
						// A separate context is opened for the dispatch and closed in the finally
						// block whether or not the dispatch throws.
						notifyMeetingContext = new Context("notify-meeting-context"); 
						notifyMeetingContext.dispatch("meeting-contentmanager-cloudstor-update", areq, new ActionResponse());
					} finally {
						notifyMeetingContext.close();
					}
				}
			}
		} catch (NumberFormatException e) {
			logger.debug("Cloud Stor Authentication response denied: missing or invalid parameter.", e);
			// Unparseable numbers and a missing key both map to the missing-parameter code;
			// TooMuchData and NoData below map to the invalid-key code, and any other exception to
			// the internal-error code.
			cloudStorError = CloudStorageServiceManager.mapErrorCodeToStatusException(CloudStorageServiceManager.CloudStorErrorCode.MISSING_PARAMETER_EXCEPTION.errorCode());
		} catch (StatusException.Invalid.Missing e)  {
			logger.debug("Cloud Stor Authentication response denied: missing or invalid parameter.", e);
			cloudStorError = CloudStorageServiceManager.mapErrorCodeToStatusException(CloudStorageServiceManager.CloudStorErrorCode.MISSING_PARAMETER_EXCEPTION.errorCode());
		} catch (StatusException.TooMuchData e)  {
			logger.debug("Cloud Stor Authentication response denied: request not valid.", e);
			cloudStorError = CloudStorageServiceManager.mapErrorCodeToStatusException(CloudStorageServiceManager.CloudStorErrorCode.INVALID_KEY_EXCEPTION.errorCode());
		} catch (StatusException.NoData e) {
			logger.debug("Cloud Stor Authentication response denied: request not valid.", e);
			cloudStorError = CloudStorageServiceManager.mapErrorCodeToStatusException(CloudStorageServiceManager.CloudStorErrorCode.INVALID_KEY_EXCEPTION.errorCode());
		} catch (Exception e) {
			logger.debug("Cloud Stor Authentication response denied: unknown error.", e);
			cloudStorError = CloudStorageServiceManager.mapErrorCodeToStatusException(CloudStorageServiceManager.CloudStorErrorCode.INTERNAL_ERROR.errorCode());
		}

		//Do a redirect		
		StringBuilder queryString = new StringBuilder();
		
		// On success with a stored provider, the target is CLOUD_STOR_STATUS_PAGE followed by
		// ?status-code=ok&, the provider column name, = and the provider value. On error,
		// status-code and status-subcode carry the exception's code and subcode.
		if (cloudStorError == null) {
			queryString.append("status-code=")
			   .append("ok");
		} else { 
			queryString.append("status-code=")
			   .append(cloudStorError.getCode());
				queryString.append("&status-subcode=")
					.append(cloudStorError.getSubcode());
		}

		if (provider != null) {
		    queryString.append("&")
		       .append(CloudStorRequest.CLOUD_STOR_PROVIDER)
		       .append("=")
		       .append(provider);
		}


		logger.debug("Cloud Stor Authentication response: redirecting to the status page: " + queryString.toString());
		resp.sendRedirect(CLOUD_STOR_STATUS_PAGE + "?" + queryString.toString());
	}

	public static String getCloudStorResponseURL() throws Exception {
		return cloudStorResponseURL;
	}
}
