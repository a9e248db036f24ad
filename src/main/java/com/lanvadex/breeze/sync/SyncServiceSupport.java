/*
 * Dispatches named actions through an airspeed Context and turns error statuses into exceptions;
 * getConfigSettings uses this to fetch a config section as Rows. The class also holds the static
 * hasError flag: stopSync sets it, SyncService checks it to skip deletions and clears it at the
 * end of each sync.
 */
package com.lanvadex.breeze.sync;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.builder.Scheduler;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncServiceSupport {
	
	private static final Logger logger = LogManager.getLogger(SyncServiceSupport.class);
	
	/**
	 * Public and static, so one flag is shared by every sync in the process. stopSync is its only
	 * setter here, and SyncService's finally block resets it.
	 */
	public static boolean hasError = false;
    Context ctx = null;
    
    protected SyncServiceSupport(Context ctx) {
    	this.ctx = ctx;
    }

	/**
	 * The section name is sent as a one-element value array under "section", and the
	 * "config-settings" response is cast to Rows.
	 */
	public static Rows getConfigSettings(String section, Context ctx) throws StatusException, SyncException {
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("section", new String[] { section });
		return (Rows) invokeAction(ctx, "config-settings", params, "config-settings");
	}

	/**
	 * Instance forms use the context given at construction and delegate to the static versions.
	 */
	private void invokeAction(String action, Map<String, String[]> params) throws StatusException, SyncException {
		invokeAction(ctx, action, params);
	}

	private ActionResponse.Response invokeAction(String action, Map<String, String[]> params, String responseName)
	        throws StatusException, SyncException {
		return invokeAction(ctx, action, params, responseName);
	}

	public static void invokeAction(Context ctx, String action, Map<String, String[]> params)
	        throws StatusException, SyncException {
		invokeAction(ctx, action, params, null);
	}

	/**
	 * A StatusException from dispatch passes through unchanged, and any other exception is wrapped
	 * in SyncException. After dispatch, an error status in the response is thrown too. With a null
	 * responseName no response is read and null is returned.
	 */
	public static ActionResponse.Response invokeAction(Context ctx, String action, Map<String, String[]> params, String responseName)
	        throws StatusException, SyncException {
		Scheduler.updateJobProgress();
		
		logger.info("LDAP INVOKE action=" + action + ", params=" + TextUtil.mapToString(params));

		ActionResponse aresp = new ActionResponse();
		try {
			ctx.dispatch(action, new ActionRequest(params, ctx), aresp);
		} catch (StatusException e) {
			throw e;
		} catch (Exception e) {
			throw new SyncException(e);
		}

		checkErrorStatus(aresp);

		if (responseName != null)
			return aresp.getResponse(responseName);
		else
			return null;
	}

	/**
	 * A status that is itself a StatusException means failure; any other status returns normally.
	 */
	private static void checkErrorStatus(ActionResponse aresp) throws StatusException {
		ActionResponse.Status status = aresp.getStatus();
		if (status instanceof StatusException)
			throw (StatusException) status;
	}
	
	/**
	 * Logs every exception passed in, but runs the external event-log command only while hasError
	 * is false. Because hasError is set in finally, it stays set even when the logging or the
	 * command fails.
	 */
	public static void stopSync(Exception ex) {
		try {			
			logger.error("LDAP sync: Exception occurred", ex);			
			if (!hasError)  {
				String msg = "\"A network error occurred during LDAP Sync. Not all users might have been added/updated/deleted. Rerun LDAP sync. See debug.log for details.\"";
				Runtime.getRuntime().exec("eventcreate /l APPLICATION /so \"Adobe Connect Server\" /t ERROR /id 1 /d " + msg);				
			}
		} catch (Exception re) {
			logger.error(re);
		} finally {
			hasError = true;			
		}
	}
}
