/*
 * Installer helper that manages a server's OSGi bundles and its OS service, both through the HTTP
 * web console and by editing files on disk. Each HTTP method first normalizes the server string
 * with appendProtocolAndSlash, sends the request through IOUtil, HTTPPost or commons-httpclient,
 * and parses any JSON reply with json-simple. The main path is startCQServer →
 * startCQServerWithCheck, which starts the service, polls bundle counts with
 * waitForAllBundlesStart, and on failure runs restartAllBundles (bundle by bundle through
 * restartBundle) and restarts the service before a final login-page check. There is no instance
 * state; the only shared state is the static logger. Smaller helpers run package-manager commands,
 * set a JCR node property, test the admin password, delete repository tar files and run an
 * external repository-copy tool.
 */
package com.adobe.connectpro.config.utils;

import java.io.File;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CqUtils {
	/**
	 * Singleton logger shared by every method; all progress and failures are reported here rather
	 * than returned.
	 */
	private static InstallLogger logger = InstallLogger.getInstance();
	
	private  static final int BUNDLES_RETRIES = 2;
	/**
	 * 1000 * 60 * 15 = 900,000 ms, i.e. 15 minutes; waitForAllBundlesStart compares elapsed
	 * System.currentTimeMillis() against it, and with its 15 s sleep that is about 60 polls.
	 */
	private static final int BUNDLES_DELAY_LONG = 1000 * 60 * 15;
	private static final int BUNDLES_DELAY_TEN_MINUTES = 600 * 1000; 
	private static final int BUNDLES_DELAY_SMALL = 5  * 60 ;
	
	/**
	 * Retry count passed to IOUtil.urlCheck for the login-page check; the delays below go in as
	 * its delay argument, whose units are set by urlCheck.
	 */
	private static final int URLCHECK_RETRIES = 2;
	/**
	 * 5 * 60 = 300, used only for the second login check after a full service restart, versus 60
	 * for the first check.
	 */
	private static final int URLCHECK_DELAY_LONG = 5  * 60 ;
	private static final int URLCHECK_DELAY_SMALL = 60 ;
	
	/**
	 * Compared with the status code that IOUtil.urlCheck returns; anything other than 200 counts
	 * as a failed check.
	 */
	private static final int OK_RESPONSE_CODE = 200;
	
	private static final String BUNDLE_STARTING_STATE = "Starting";
	/**
	 * Bundle "state" strings from the console JSON are compared with these case-insensitively;
	 * Resolved and Installed mark bundles that restartAllBundles tries to start, and Active is
	 * what waitForActiveConnectBundle waits for.
	 */
	private static final String BUNDLE_RESOLVED_STATE = "Resolved";
	private static final String BUNDLE_INSTALLED_STATE = "Installed";
	private static final String BUNDLE_ACTIVE_STATE = "Active";
	private static final String BUNDLE_FRAGMENTED_STATE = "Fragment";
	
	/**
	 * Each value becomes the console's "action" form parameter through toString, so START is sent
	 * as "action=start".
	 */
	public enum CqBundleCmdType {
		STOP, START, REFRESH, UPDATE, UNINSTALL;
		public String toString(){
			return super.toString().toLowerCase();
		}
		
		/**
		 * Accepts any letter case, e.g. "Stop" → STOP; an unknown name throws
		 * IllegalArgumentException from valueOf and null throws NullPointerException from
		 * toUpperCase.
		 */
		public static CqBundleCmdType valueOfCustom(String customName) {
			return CqBundleCmdType.valueOf(customName.toUpperCase());
		}
	}
	
	/**
	 * Stops a bundle
	 * @param cqServer server host name and port
	 * @param user
	 * @param passwd
	 * @param bundleId
	 * @return true/false
	 * @throws Exception
	 */
	public static boolean stopBundle(String cqServer, String user, String passwd, int bundleId) throws Exception {
		// The five wrappers differ only in the command they hand to sendBundleCmd, and they pass
		// its exceptions on to the caller.
		return sendBundleCmd(cqServer, user, passwd, bundleId, CqBundleCmdType.STOP);
	}
	
	/**
	 * Starts a bundle
	 * @param cqServer host name and port
	 * @param user
	 * @param passwd
	 * @param bundleId
	 * @return true/false
	 * @throws Exception
	 */
	public static boolean startBundle(String cqServer, String user, String passwd, int bundleId) throws Exception {
		return sendBundleCmd(cqServer, user, passwd, bundleId, CqBundleCmdType.START);
	}
	
	/**
	 * Refreshes a bundle 
	 * @param cqServer host name and port
	 * @param user
	 * @param passwd
	 * @param bundleId
	 * @return true/false
	 * @throws Exception
	 */
	public static boolean refreshBundle(String cqServer, String user, String passwd, int bundleId) throws Exception {
		return sendBundleCmd(cqServer, user, passwd, bundleId, CqBundleCmdType.REFRESH);
	}

	/**
	 * Updates a bundle 
	 * @param cqServer
	 * @param user
	 * @param passwd
	 * @param bundleId
	 * @return true/false
	 * @throws Exception
	 */
	public static boolean updateBundle(String cqServer, String user, String passwd, int bundleId) throws Exception {
		return sendBundleCmd(cqServer, user, passwd, bundleId, CqBundleCmdType.UPDATE);
	}
	
	/**
	 * Uninstalls a bundle
	 * @param cqServer host name and port
	 * @param user
	 * @param passwd
	 * @param bundleId
	 * @return true/false
	 * @throws Exception
	 */
	public static boolean uninstallBundle(String cqServer, String user, String passwd, int bundleId) throws Exception {
		return sendBundleCmd(cqServer, user, passwd, bundleId, CqBundleCmdType.UNINSTALL);
	}

	/**
	 * Sends a command to the bundle
	 * @param cqServer host name and port
	 * @param user
	 * @param passwd
	 * @param bundleId
	 * @param cmd
	 * @return true/false
	 * @throws Exception
	 */
	public static boolean sendBundleCmd(String cqServer, String user, String passwd, int bundleId, CqBundleCmdType cmd) throws Exception {
			
		// Logs server, id and command only; the user and password are kept out of the log.
		logger.log(CqUtils.class, Level.INFO, "sendBundleCmd :: Called with params" + " [" + cqServer  + "," + bundleId + ", " + cmd + "]" );
		
		cqServer = appendProtocolAndSlash(cqServer);
		String bundleUrl = cqServer + "system/console/bundles/" + bundleId;
		String cmdParams = "action=" + cmd.toString();
		
		logger.log(CqUtils.class, Level.INFO, "sendBundleCmd :: Sending POST " + bundleUrl + "; params = " + cmdParams);
		
		// Sends the body "action=<cmd>" as a POST with the given credentials; a null reply is
		// taken as no answer and gives false.
		String response = IOUtil.executePost(bundleUrl, cmdParams, user, passwd);
		
		logger.log(CqUtils.class, Level.INFO, "sendBundleCmd :: Received: " + response);
		
		if (null == response) {
			return false;
		}
		
		// Checking that we have valid json response
		JSONParser parser = new JSONParser();
		// A reply that is not JSON throws a ParseException, and a top-level array throws
		// ClassCastException; both reach the caller instead of returning false.
		JSONObject jsonObject = (JSONObject) parser.parse(response);
		Boolean fragment = (Boolean) jsonObject.get("fragment");
		// json-simple gives integers as Long and booleans as Boolean; success only needs both keys
		// to be present, and their values are never checked against the requested command.
		Long stateRaw = (Long) jsonObject.get("stateRaw");
		
		if (null != fragment && null != stateRaw && !"".equals(fragment) && !"".equals(stateRaw)) {
			return true;
		} 
		return false;		
	}

	/**
	 * Changes the bundle state from filesystem
	 * @param cqHome
	 * @param bundleId
	 * @param cmd
	 * @return true/false
	 * @throws Exception
	 */
	public static boolean setBundleStateFromFileSystem(String cqHome, int bundleId, CqBundleCmdType cmd) throws Exception {
		logger.log(CqUtils.class, Level.INFO, "setBundleStateFromFileSystem :: Called with params" + " [" + cqHome  + "," + bundleId + ", " + cmd + "]" );
		
		// Windows-style path under the framework's bundle cache, e.g. bundleId 42 →
		// cqHome\crx-quickstart\launchpad\felix\bundle42\bundle.state.
		String bundleDir = cqHome + "\\crx-quickstart\\launchpad\\felix\\bundle" + bundleId;
		File bundleStateFile = new File(bundleDir, "bundle.state");
		
		String state = null;
		// STOP writes "installed"; START and every other command (REFRESH, UPDATE, UNINSTALL)
		// write "active".
		if (CqBundleCmdType.STOP.equals(cmd)) {
			state = "installed"; //installed state = stop
		} else if (CqBundleCmdType.START.equals(cmd)) {
			state = "active";
		} else {
			state = "active";
		}
				
		// Only an existing state file is overwritten; a missing bundle directory is never created
		// and gives false.
		if (bundleStateFile.exists()) {
			logger.log(CqUtils.class, Level.INFO, "setBundleStateFromFileSystem :: Setting Bundle State " + "[" + bundleStateFile + "," + state + "]" );
			IOUtil.writeFile(bundleStateFile, state);
			return true;
		} else {
			logger.log(CqUtils.class, Level.INFO, "setBundleStateFromFileSystem :: Could not locate bundle directory ["+ bundleStateFile.getAbsolutePath() +"]");
			return false;
		}		
	}

	/**
	 * Gets the bundle info from the server
	 * @param cqServer cq host and port 
	 * @param user
	 * @param passwd
	 * @return
	 */
	public static JSONObject getBundleInfo(String cqServer, String user, String passwd) {
		// Fetches the full bundle list; any failure (network, auth, a null reply, non-JSON)
		// returns null without logging, so callers cannot tell these cases apart.
		cqServer = appendProtocolAndSlash(cqServer);
		String bundleListUrl = cqServer + "system/console/bundles.infinity.json";
		try {
			StringBuffer response = IOUtil.executeGetWithAuth(bundleListUrl, user, passwd);
			JSONParser parser = new JSONParser();
	    	return (JSONObject) parser.parse(response.toString());
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Gets Connect OSGI service bundle info
	 * @param cqServer host and port
	 * @param user 
	 * @param passwd
	 * @return info object for bundle
	 */
	public static JSONObject getConnectBundleInfo(String cqServer, String user, String passwd) {
		cqServer = appendProtocolAndSlash(cqServer);
		// Same pattern as getBundleInfo but for the single bundle whose symbolic name is in the
		// URL, and failures are logged at SEVERE before returning null.
		String bundleListUrl = cqServer + "system/console/bundles/com.adobe.connect.osgi.service.connect-osgi-service.json";
		try {
			StringBuffer response = IOUtil.executeGetWithAuth(bundleListUrl, user, passwd);
			JSONParser parser = new JSONParser();
	    	return (JSONObject) parser.parse(response.toString());
		} catch (Exception ex) {
			InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, ex);
	    	return null;
		}
	}
	
	/**
	 * Restarts a bundle by trying to send a start command first using REST and 
	 * then using filesystem hack
	 * @param cqServer
	 * @param cqHome
	 * @param user
	 * @param passwd
	 * @param bundleId
	 * @return true/false
	 */
	public static boolean restartBundle(String cqServer, String cqHome, String user, String passwd, int bundleId) {
		logger.log(CqUtils.class, Level.INFO, "restartBundle :: Called with params" + " [" + cqServer + "," + cqHome + "," + bundleId + "]" );
		
		// Two stages: a START through the console first, then a rewrite of bundle.state only when
		// the console did not confirm it.
		boolean restarted = false;
		
		//try from console
		try {
			restarted = sendBundleCmd(cqServer, user, passwd, bundleId, CqBundleCmdType.START);
			logger.log(CqUtils.class, Level.INFO, "Restarting bundle ["+ bundleId +"] from console: " + restarted);
		} catch (Exception ex) {
			// An exception from the console stage, such as a non-JSON reply, is logged and treated
			// as "not restarted", so the file-system fallback still runs.
			logger.log(CqUtils.class, Level.INFO, "Exception while trying to restart bundle ["+ bundleId +"] from console: " + ex.getMessage() + " " + ex.getStackTrace());
			restarted = false;
		}
		
		//try from file system
		if (!restarted) {
			try {
				// Writes "active" into the bundle's state file; success here only means the file
				// existed and was written.
				restarted = setBundleStateFromFileSystem(cqHome, bundleId, CqBundleCmdType.START);
				logger.log(CqUtils.class, Level.INFO, "Restarting bundle ["+ bundleId +"] from file system: " + restarted);
			} catch (Exception ex) {
				logger.log(CqUtils.class, Level.INFO, "Exception while trying to restart bundle ["+ bundleId +"] from filesystem: " + ex.getMessage() + " " + ex.getStackTrace());
			}
		}
		
		return restarted;
	}
	
	/**
	 * Restart all resolved and installed bundles
	 * @param cqServer
	 * @param cqHome
	 * @param user
	 * @param passwd
	 * @return number of restarted bundles
	 */
	public static int restartAllBundles(String cqServer, String cqHome, String user, String passwd) {
		int restartedCount = 0;
		
		logger.log(CqUtils.class, Level.INFO, "restartAllBundles :: Called with params" + " [" + cqServer + "," + cqHome + "]" );
		
		cqServer = appendProtocolAndSlash(cqServer);
		try {
			JSONObject jsonObject = getBundleInfo(cqServer, user, passwd);
			
			if (null == jsonObject) {
				throw new Exception("restartAllBundles :: getBundleInfo returned null.");
			}
			
		    // "data" is expected to be an array of bundle objects, each with a numeric "id" (Long)
		    // and a "state" string.
		    List<JSONObject> bundleData = (List<JSONObject>) jsonObject.get("data");

	    	for (JSONObject bundleObj : bundleData) {

	    		// A missing id makes the Long unboxing throw NullPointerException, which ends the
	    		// whole loop in the catch below and returns -1 even if earlier bundles were
	    		// already restarted.
	    		long bundleId = (Long) bundleObj.get("id");
	    		String bundleState = (String) bundleObj.get("state");
	    		// Only Resolved and Installed bundles are touched; Active, Fragment and any other
	    		// state are skipped and not counted.
	    		if (BUNDLE_RESOLVED_STATE.equalsIgnoreCase(bundleState) || BUNDLE_INSTALLED_STATE.equalsIgnoreCase(bundleState)) {
	    			if (false == restartBundle(cqServer, cqHome, user, passwd, (int)bundleId)) {
	    				logger.log(CqUtils.class, Level.INFO, "restartAllBundles :: Failed to restart bundle [" + bundleId + "]");
	    			} else {
	    				logger.log(CqUtils.class, Level.INFO, "restartAllBundles :: Restarted bundle [" + bundleId + "]");
	    				restartedCount++;
	    			}
	    		}
	    	}
		} catch (Exception ex) {
			logger.log(CqUtils.class, Level.INFO, "restartAllBundles :: Error while trying to restart bundles: CQ healthcheck failed. Either the service is not starting or the CQ admin credentials are not correct.");
			logger.log(CqUtils.class, Level.INFO, "restartAllBundles :: Error while trying to restart bundles: Please check CQ admin credentials. CQ admin credentials should be same as the credentials used to login on CQ console.");
			logger.log(CqUtils.class, Level.INFO, "restartAllBundles :: Exception while trying to restart bundles: " + ex.getMessage() + " " + ex.getStackTrace());
			// -1 marks "bundle list unavailable or malformed" and keeps it separate from 0, which
			// means the list was read but nothing was restarted.
			restartedCount = -1;
		}
		return restartedCount;
	}
	
	/**
	 * Waits till all bundles are started or timeout happens
	 * @param cqServer cq host and port
	 * @param user
	 * @param passwd
	 * @return true/false
	 */
	public static boolean waitForAllBundlesStart(String cqServer, String user, String passwd) {
		long startTime = System.currentTimeMillis();
		
		// Repeats for up to 15 minutes; a null bundle list simply waits 15 s and tries again.
		while (System.currentTimeMillis() - startTime <= BUNDLES_DELAY_LONG) {
		try {
			final JSONObject jsonObject = getBundleInfo(cqServer, user, passwd);
		    
		    if (null != jsonObject) {
			    // "s" is the console's status summary array; entries 3 and 4 are read as the
			    // installed and resolved counts.
			    JSONArray detailStatus = (JSONArray) jsonObject.get("s");
			    
			    Long installedStateBundles = (Long) detailStatus.get(3);
			    Long resolvedStateBundles = (Long) detailStatus.get(4);
			    
			    // Success needs both counts to be zero or less; e.g. s = [.., .., .., 0, 2] keeps
			    // waiting because two bundles are still resolved.
			    if (installedStateBundles <= 0 && resolvedStateBundles <= 0) {
			    	logger.log(CqUtils.class, Level.INFO, "waitForAllBundlesStart :: All bundles are active now.");
			    	return true;
			    }
			}
		    Thread.sleep(15000);
		} catch (Exception ex) {
			logger.log(CqUtils.class, Level.INFO, "waitForAllBundlesStart :: Exception in wait loop: "+ex.getMessage());
		}	        							
		}
		// Reached only after the full 15 minutes pass without both counts reaching zero.
		logger.log(CqUtils.class, Level.INFO, "waitForAllBundlesStart :: CQ Service is not Started or Still have installed/resolved state bundles ");
		return false;
	}
	
	/**
	 * Waits till connect bundle is active or timeout happens
	 * @param cqServer
	 * @param user
	 * @param passwd
	 * @throws Exception
	 */
	public static void waitForActiveConnectBundle(String cqServer, String user, String passwd) throws Exception {
		long startTime = System.currentTimeMillis();
		
		// Polls the Connect bundle every 5 seconds for up to BUNDLES_DELAY_TEN_MINUTES (600 * 1000 ms =
		// 10 minutes). It returns normally either way; the caller cannot tell a timeout apart from
		// success, except through the log.
		while (System.currentTimeMillis() - startTime <= BUNDLES_DELAY_TEN_MINUTES) {
			try {
				final JSONObject jsonObject = getConnectBundleInfo(cqServer, user, passwd);
				
				if (null != jsonObject) {
					JSONArray dataObj = (JSONArray) jsonObject.get("data");
					
					if (dataObj != null) {
						// A reply with several entries is logged at SEVERE, and the loop goes on
						// with the first one only.
						if (dataObj.size() > 1) {
							logger.log(CqUtils.class, Level.SEVERE, "waitForActiveConnectBundle :: More than one connect bundles to " +
									"check state for. Checking for the first one but this was not expected.");
						}
						
						// An empty "data" array makes get(0) throw IndexOutOfBoundsException,
						// which the catch logs before the next 5 s poll.
						JSONObject bundleDataObj = (JSONObject) dataObj.get(0);
						String bundleState = (String) bundleDataObj.get("state");
						if(BUNDLE_ACTIVE_STATE.equalsIgnoreCase(bundleState)) {
							logger.log(CqUtils.class, Level.INFO, "waitForActiveConnectBundle :: Bundle com.adobe.connect.osgi.service." +
									"connect-osgi-service is in active state");
							// Leaving by break means elapsed time is still within the limit, so
							// the timeout message below is skipped.
							break;
						}
					} else {
						logger.log(CqUtils.class, Level.INFO, "waitForActiveConnectBundle :: No bundle detected yet.");
					}
				} else { // In case the jsonobject is null
					logger.log(CqUtils.class, Level.INFO, "waitForActiveConnectBundle :: jsonObject is null. Waiting!!! ");
				}
				
			} catch (Exception ex) {
				logger.log(CqUtils.class, Level.INFO, "waitForActiveConnectBundle :: Exception in wait loop: "+ex.getMessage());
			}
			Thread.sleep(5000);
		}
		
		if (System.currentTimeMillis() - startTime > BUNDLES_DELAY_TEN_MINUTES) {
			logger.log(CqUtils.class, Level.INFO, "waitForActiveConnectBundle :: Bundle com.adobe.connect.osgi.service.connect-osgi-service NOT in Starting state");
		}
	}

	public static void updateMicrosite(String cqServer, String cqServerPort, String user, String passwd, File installDir) throws ConfigException
	{
		Properties props = IOUtil.getInstallVersionProperties(new File (installDir, "versionfile.txt"));
		if(props.getProperty("cq.old.version")!=null && props.getProperty("cq.old.version").startsWith("9.0.0"))
		{
			logger.log(CqUtils.class, Level.INFO, "Updating Microsite for HOST:["+cqServer+"] PORT:["+cqServerPort+"]" );
			cqServer = appendProtocolAndSlash(cqServer+":"+cqServerPort);
			String upgradeURL = cqServer +"content/connect/connect-upgrade-action?connectJCRversion=1.0.0.0";
			try
			{	
				// The response body is ignored; only an exception counts as failure, and each
				// catch below ends in ERR_CQ_MICROSITE_UPDATION_FAILED.
				IOUtil.executeGetWithAuth(upgradeURL, user, passwd);
			}
			catch(UnknownHostException e)
			{
				InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, "Microsite upgrade action failed for HOST:["+cqServer+"] PORT:["+cqServerPort+"]");
				InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, "Microsite upgrade action failed because of incorrect or unreachable host machine name");
				InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, e);
				throw new ConfigException(ErrorCodes.ERR_CQ_MICROSITE_UPDATION_FAILED);
			}
			catch(ConnectException e)
			{
				InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, "Microsite upgrade action failed for HOST:["+cqServer+"] PORT:["+cqServerPort+"]");
				InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, "Microsite upgrade action failed probably because of incorrect port");
				InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, e);
				throw new ConfigException(ErrorCodes.ERR_CQ_MICROSITE_UPDATION_FAILED);
			}
			catch(Exception ex)
			{
				InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, "Microsite upgrade action failed for HOST:["+cqServer+"] PORT:["+cqServerPort+"]");
				InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, ex);
				throw new ConfigException(ErrorCodes.ERR_CQ_MICROSITE_UPDATION_FAILED);
			}
			
			
		}
		
	}
	/**
	 * Main
	 * @param args
	 */
	public static void main(String[] args) {
	}
	/**
	 * 
	 * checks for CQ server heath.
	 * Checks if server is started and whether there exists any bundles in Installed or Resolved state. 
	 * @param cqServer
	 * @param cqHome
	 * @param cqServiceName
	 * @param user
	 * @param passwd
	 * @return true /false
	 * @throws Exception
	 */
	public static boolean startCQServerWithCheck(String cqServer, String cqHome, String cqServiceName, String user, String passwd) throws Exception {
		
		boolean bretval = false;
		
		logger.log(CqUtils.class, Level.INFO, "startCQServerWithCheck :: Called with params" + " [" + cqServer + "," + cqHome + "]" );
		
		
		//Start service default way		
		int retcode = ServiceUtils.startService(cqServiceName);
    	// A non-zero start code is only logged, and only when the service also is not running; the
    	// bundle wait below decides whether startup worked.
    	if ((retcode != 0) && (!ServiceUtils.isServiceRunning(cqServiceName)))
    		logger.log(CqUtils.class, Level.INFO, "startCQServerWithCheck :: CQ Service is not started." );
		// Normalized once here so that checkUrl below can be built by plain concatenation.
		cqServer = appendProtocolAndSlash(cqServer);

		// Phase one: wait up to 15 minutes; on failure restart installed/resolved bundles, pause
		// 15 s, stop the service, pause 60 s, start it, and wait up to 15 minutes again, which
		// adds up to about 31 minutes before giving up.
		if (false == CqUtils.waitForAllBundlesStart(cqServer, user, passwd)) {
			logger.log(CqUtils.class, Level.INFO, "startCQServerWithCheck :: Have some bundles in installed/resolved state.");
			
			// The restart count is ignored here, including -1; the service restart that follows
			// runs either way.
			CqUtils.restartAllBundles(cqServer, cqHome, user, passwd);
			logger.log(CqUtils.class, Level.INFO, "startCQServerWithCheck :: Restarted for installed/resolved bundles returned. Will restart CQ now.");
			
			Thread.sleep(15000);
			
			logger.log(CqUtils.class, Level.INFO, "startCQServerWithCheck :: Stopping CQ service now." );
			ServiceUtils.stopService(cqServiceName);
			
			Thread.sleep(60000);
			
			logger.log(CqUtils.class, Level.INFO, "startCQServerWithCheck :: Starting CQ service now." );
			retcode = ServiceUtils.startService(cqServiceName);
	    	if ((retcode != 0) && (!ServiceUtils.isServiceRunning(cqServiceName)))
	    		logger.log(CqUtils.class, Level.INFO, "startCQServerWithCheck :: CQ Service is not started." );	
			
	    	if (false == CqUtils.waitForAllBundlesStart(cqServer, user, passwd))
	    	{
	    		logger.log(CqUtils.class, Level.INFO, "startCQServerWithCheck :: Still have installed/resolved bundles after restart. Aborting now.");
				bretval = false;
	    		return bretval;
	    	}
		}
		
		logger.log(CqUtils.class, Level.INFO, "startCQServerWithCheck :: Proceed now to check login url to confirm that startup has completed.");
		// Phase two: the login page must answer 200 before startup counts as complete.
		String checkUrl = cqServer + "libs/cq/core/content/login.html";
		
		// On a failed check the same bundle restart and service stop/start run once more, without
		// a second bundle wait, and the result then depends only on one more URL check with the
		// longer delay (300 vs 60).
		if (OK_RESPONSE_CODE != IOUtil.urlCheck(checkUrl, OK_RESPONSE_CODE, URLCHECK_RETRIES, URLCHECK_DELAY_SMALL)) {
			CqUtils.restartAllBundles(cqServer, cqHome, user, passwd);
			Thread.sleep(15000);
			ServiceUtils.stopService(cqServiceName);
			Thread.sleep(60000);
			
			retcode = ServiceUtils.startService(cqServiceName);
	    	if ((retcode != 0) && (!ServiceUtils.isServiceRunning(cqServiceName)))
	    		logger.log(CqUtils.class, Level.INFO, "startCQServerWithCheck :: CQ Service is not started." );	
			
			bretval = OK_RESPONSE_CODE == IOUtil.urlCheck(checkUrl, OK_RESPONSE_CODE, URLCHECK_RETRIES, URLCHECK_DELAY_LONG);
		}
		else{
			bretval = true;
		}
		
		return bretval;
	}

	/**
	 * remove tar files from two locations CQ repository
	 * @param cqHome
	 * @return true /false
	 */
	public static boolean removeTarFiles(String cqHome) {
		
		logger.log(CqUtils.class, Level.INFO, "removeTarFiles: Deleting tar files." );
		
		boolean success = true;
		// Only files ending in ".tar" directly inside these two repository folders are deleted;
		// subfolders are not searched.
		String [] tarHomes = { "tarJournal", "version" };
		
		for (String tarHome : tarHomes) {
			final File tarDir = new File(cqHome + "\\crx-quickstart\\repository\\" + tarHome);
			
			// new File never returns null, so in practice only the isDirectory test decides; a
			// missing folder is skipped and does not turn success false.
			if (null == tarDir || tarDir.isDirectory() == false) {
				logger.log(CqUtils.class, Level.INFO, "removeTarFiles: " + tarDir +" not a directory or does not exists." );
				continue;
			}

			final File[] files = tarDir.listFiles();
			
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
				    if (files[i].getName().endsWith(".tar")) {
				    	// delete() is evaluated before && so every tar file is still tried after
				    	// an earlier failure; with the operands swapped, short-circuiting would
				    	// stop deleting after the first failed file.
				    	success = files[i].delete() && success;
				    }
                }
			}
			
		}
	
		logger.log(CqUtils.class, Level.INFO, "removeTarFiles: Delete tar files return code: " + success );
		return success;
	}

	
	/**
	 * Starts the cq server using different options
	 * @param cqServer
	 * @param cqHome
	 * @param cqServiceName
	 * @param user
	 * @param passwd
	 * @throws ConfigException
	 */
	public static void startCQServer(String cqServer, String cqHome, String cqServiceName, String user, String passwd) throws ConfigException {
		try {
			// A false result and any exception both end as ERR_CQ_HEALTH_CHECK_FAILED; the
			// ConfigException thrown just below is itself caught and rethrown as a new one with
			// the same code.
			boolean started = CqUtils.startCQServerWithCheck(cqServer, cqHome, cqServiceName, user, passwd);
			
			logger.log(CqUtils.class, Level.INFO, "startCQServerWithCheck returned: " + started);
			if (!started) {
				throw new ConfigException(ErrorCodes.ERR_CQ_HEALTH_CHECK_FAILED);
			} 
		} catch (Exception ex) {
			logger.log(CqUtils.class, Level.INFO, "Exception while startCQServerWithCheck: "+ ex.getMessage() + "  " + ex.getStackTrace());
			throw new ConfigException(ErrorCodes.ERR_CQ_HEALTH_CHECK_FAILED);
		}

	}
	
	/**
	 * Appends protocol => http if it does not exits already
	 * slash if it does not exist
	 * @param server server an server name
	 * @return new string
	 */
	public static String appendProtocolAndSlash(String server) {
		if (server == null) {
			return null;
		}
		if ((!(server.startsWith("http:"))) && (!(server.startsWith("https:"))))
			server = "http://" + server;
		if (!(server.endsWith("/")))
			server = server + "/";
		return server;
	}
	/**
	 * Change JCR Node property
	 * @param cqServer
	 * @param nodePath
	 * @param propKey
	 * @param propVal
	 * @param user
	 * @param passwd
	 * @return
	 */
	public static boolean changeJCRNodeProperty(String cqServer, String nodePath, String propKey,String propVal, String user, String passwd){
		logger.log(CqUtils.class, Level.INFO, "changeJCRNodeProperty :: Called with params: [" + cqServer + ", " + nodePath + ", " + propKey + ", " + propVal + "]");
		cqServer = appendProtocolAndSlash(cqServer);
		HashMap<String, String> params;
		if(nodePath.startsWith("/")){
			nodePath = nodePath.substring(1);
		}
		params = new HashMap<String, String>();
		params.put(propKey, propVal);
		try{
			// POSTs the single key/value pair to the node URL through HTTPPost; the reply is
			// logged but not inspected.
			final String packagePropertyChage = HTTPPost.httpPost(cqServer+nodePath, params, "admin", passwd);
			logger.log(CqUtils.class, Level.INFO, "changeJCRNodeProperty:: ConnectEventApp "+nodePath+" : "+propKey+" change to "+propVal+": "+packagePropertyChage);
			// On success the method pauses 15 s before returning true; any exception, including
			// from the POST, returns false.
			Thread.sleep(15000);
			return true;
		}catch(Exception ex){
			logger.log(CqUtils.class, Level.INFO,"changeJCRNodeProperty :: Exception while changing " + propKey + "="+ propVal + ": " + ex.getMessage());
			return false;
		}
	}
	/**
	 * operate on a package
	 * @param cqServer
	 * @param packagePath
	 * @param user
	 * @param passwd
	 * @param cmd
	 * @return
	 */
	public static boolean packageOperation(String cqServer, String packagePath, String user, String passwd, String cmd){
		logger.log(CqUtils.class, Level.INFO, "packageOperation :: Called with params: [" + cqServer + ", " + packagePath + ", " + cmd + "]");
		cqServer = appendProtocolAndSlash(cqServer);
		try{
			final String verify = HTTPPost.httpPost(cqServer +"crx/packmgr/service/.json"+packagePath+"?cmd="+cmd, null, user, passwd);
			logger.log(CqUtils.class, Level.INFO,"packageOperation :: " + packagePath  + " " + cmd+ " returned: "+verify);
			JSONParser parser = new JSONParser();
	    	JSONObject jsonObject = (JSONObject) parser.parse(verify);
	    	// The result is the reply's "success" flag; if the key is missing, unboxing null
	    	// throws NullPointerException, which is caught and returns false.
	    	return (Boolean)jsonObject.get("success");
		}catch(Exception ex){
			logger.log(CqUtils.class, Level.INFO, "packageOperation :: Parse exception: " + ex.getMessage());
			return false;
		}
	}

    public static boolean checkCQpassword(String p_url,String p_password)
    {
        try {

            // Sends one GET with preemptive basic auth as "admin", with the credentials scoped to
            // the URL's host and port; a URL with no explicit port gives -1, which AuthScope
            // treats as any port.
            GetMethod httpGetMethod= new GetMethod(p_url);
            HttpClient  httpClient = new HttpClient();

            Credentials  credentials = new UsernamePasswordCredentials("admin",p_password);
            httpClient.getParams().setAuthenticationPreemptive(true);        
            httpClient.getState().setCredentials(new AuthScope(new URL(p_url).getHost(),new URL(p_url).getPort(),  AuthScope.ANY_REALM), credentials);
            httpClient.executeMethod(httpGetMethod);
            InstallLogger.getInstance().log(CqUtils.class, Level.INFO, "CQ Autorization request Status Code - "+httpGetMethod.getStatusCode());
            // Only 401 counts as a wrong password; any other status, 404 and 500 included, returns
            // true.
            return (httpGetMethod.getStatusCode() !=401);

        }
        catch (UnknownHostException e)
        {
            InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, "CQ host URL : ["+p_url+"] is unreachable");
            InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, e);
            return false;

        }
        catch(Exception e)
        {
            InstallLogger.getInstance().log(CqUtils.class, Level.SEVERE, e);
            return false;
        }

    }

	

	
	/**
	 * Runs the crx2oak helper jar from the new install to copy the accountPath subtree, with
	 * versions and binaries, from the old repository into the new one, and returns the process
	 * exit code, or 1 if execution throws before a code is assigned.
	 */
	public static int migrateCQAccount(String javaRoot, String cqHome, String oldCQFolder, String accountPath){
		int retcode = 1;

		String oldCQRepository = oldCQFolder + "\\crx-quickstart\\repository";
		String newCQRepository = cqHome + "\\crx-quickstart\\repository";

		String srcDatastore = oldCQRepository + "\\datastore";
		// The target datastore sits one folder deeper than the source, under
		// newCQRepository\repository\datastore.
		String destDatastore = newCQRepository + "\\repository\\datastore";

		// Prefers the bundled javaRoot\jre7\bin\java.exe; when it is absent, it falls back to
		// java.exe in the directory named by the running JVM's sun.boot.library.path property.
		File jr = new File(javaRoot + "\\jre7\\bin\\java.exe");
		if (!jr.exists()) {
			String javaHome = System.getProperty("sun.boot.library.path");
			jr = new File(new File(javaHome), "\\java.exe");
		}

		String javaCommand = null;
		javaCommand = "-jar " + cqHome + "\\crx-quickstart\\opt\\helpers\\crx2oak\\crx2oak.jar" + " " + oldCQRepository + " " + newCQRepository + " " + "--copy-versions=true --copy-binaries --copy-orphaned-versions=false --include-paths=" + accountPath + " --src-datastore=" + srcDatastore + " --datastore=" + destDatastore;

		// Runs through "cmd /c" with only the java path quoted, so the whole command line is a
		// single string handed to ProcessExecutor.
		String cmd = "cmd /c \"" + jr.getAbsolutePath() + "\" " + javaCommand;
		ProcessExecutor pe = new ProcessExecutor();

		try {
			retcode = pe.execute(cmd, cqHome);

			// The exception thrown for a non-zero code is caught right below and only printed, so
			// callers learn of the failure only from the returned code.
			if (retcode != 0)
				throw new Exception(accountPath + "could not be migrated");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retcode;
	}



    
    
}
