package com.adobe.connect.cloudstor;

import com.adobe.connect.dal.ServiceHostDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.builder.SchedulerListener;
import com.lanvadex.breeze.log.ThreadLogger;
import com.lanvadex.breeze.model.ServiceHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
  Manages all the call to the cloudStor Service and also perform Health polling to the nodes.
 */
public class CloudStorageServiceManager extends ActionDispatcher implements SchedulerListener {
	/** Log4j logger */
	private static final Logger logger = LogManager.getLogger(CloudStorageServiceManager.class);

	public static final Object nodeRegistrationLock = new Object();
	
	public static final Object healthCheckThreadCreationLock = new Object();
	private CloudStorageHealthCheck healthCheckThread = null;
	private boolean doHealthCheck = false;
	private long lastCheckTime = System.currentTimeMillis();


	public enum CloudStorErrorCode {
		CLOUD_STORAGE_EXCEPTION(300),
		// Cloud Storage Service Errors
		INVALID_KEY_EXCEPTION(301),
		PROVIDER_NOT_SUPPORTED_EXCEPTION(302),
		BAD_REQUEST_EXCEPTION(303),
		BAD_STATE_EXCEPTION(304),
		CSRF_EXCEPTION(305),
		NOT_APPROVED_EXCEPTION(306),
		PROVIDER_EXCEPTION(307),
		
		// CloudStor Service API errors
		API_REQUEST_EXCEPTION(350),
		INTERNAL_ERROR(351),
		NOT_READY_EXCEPTION(352),
		ACCESS_DENIED_EXCEPTION(353),
		MISSING_PARAMETER_EXCEPTION(354),
		INVALID_PATH_EXCEPTION(355),
		FILE_TOO_LARGE_EXCEPTION(356),
		INVALID_ACCESS_TOKEN_EXCEPTION(357),
		RETRY_LATER_EXCEPTION(358),

		// Others
		NO_SERVICE_AVAILABLE(401);

		/**
		 * Built once from all constants so getByCode is a map lookup; it returns null for an
		 * unlisted code.
		 */
		private static final Map<Integer, CloudStorErrorCode> lookup
			= new HashMap<Integer, CloudStorErrorCode>();

		static {
			for (CloudStorErrorCode cloudStorErrorCode : EnumSet.allOf(CloudStorErrorCode.class))
				lookup.put(cloudStorErrorCode.errorCode(), cloudStorErrorCode);
		}

		public static CloudStorErrorCode getByCode(int code) {
			return lookup.get(code);
		}

		private final int errorCode;

		CloudStorErrorCode(int id) { this.errorCode = id; }

		public int errorCode() { return this.errorCode; }
	}


	public void init() throws Exception {
	}

	public void startup(Context ctx) throws Exception {
	}

	protected void shutdown(Context ctx) throws Exception {
	}

	public static String getFirstActiveCloudStorageService(Context ctx) throws StatusException.NoAccess.NoServer
	{
		// Any failure, including an empty result, is reported as no server available.
		try {
			Rows hosts = ServiceHostDAL.getActiveCloudStorageServiceHostsFromDB(ctx, null, null);
			Row host = hosts.getRow();
			return host.getString(ServiceHost.EXTERNAL_NAME);
		} catch (Exception e) {
			throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
		}
	}

	/**
	 * Call the configured cloud storage services one by one until one of them returns 
	 * proper response. It also create a XML element out of the response.
	 *
	 * @throws StatusException.NoAccess.NoServer
	 * @throws Exception
	 * @return response element of the first service that answers. If none answers, throws an exception
	 */
	public static Element callCloudStorService(Context ctx, String actionName, Map<String, Object> requestParameters) throws Exception
	{
		Rows hosts = ServiceHostDAL.getActiveCloudStorageServiceHostsFromDB(ctx, null, null);
		Iterator<Row> hostIterator = hosts.iterator();
		
		// Hosts are tried in the order the query returns them; only a host whose call fails with
		// an exception is skipped, while an answering host with an error status ends the loop by
		// throwing.
		while ( hostIterator.hasNext() ) {
			Row host = hostIterator.next();
			String hostName = host.getString(ServiceHost.NAME);
			Element responseElement = callServiceHost(hostName, actionName, requestParameters);
			if ( responseElement != null ) {
				validateResponseStatus(responseElement);
				return responseElement;
			}
		}

		// Reached when the host list is empty or every host failed to answer.
		throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
	}
	
	/**
	 * Build API request, firing the call and returning the response XML
	 *
	 * @param hostName cloud storage service host to query
	 * @param callName the type of API call
	 * @return API XML response for request
	 */
	private static Element callServiceHost(String hostName, String callName, Map<String, Object> requestParameters) throws Exception 
	{
		String cloudStorSvcAPIURL = buildAPIURL(hostName);

		// Writes into the caller's map, so "action" and "shared-secret" stay in it after the call
		// and are overwritten on the next host in callCloudStorService.
		requestParameters.put("action", callName);
		if (!ConfigProperty.cloudStorageServiceSharedSecret.isEmpty()) {
			// The secret is sent as its SHA-256 digest; with an empty setting no shared-secret
			// parameter is added at all.
			requestParameters.put("shared-secret", TextUtil.generateMessageDigest(ConfigProperty.cloudStorageServiceSharedSecret, "SHA-256"));			
		}
		String paramString = buildParamString(requestParameters);

		String urlString = cloudStorSvcAPIURL + "?" + paramString;
		URL apiURL = new URL(urlString);

		// The logged URL leaves out the shared secret
		Map<String, Object> logParameters = new HashMap<String, Object>(requestParameters);
		logParameters.remove("shared-secret");
		// "xxxx" stands where the "?" separator goes, so the logged text is not the URL actually
		// called.
		String urlStringForLog = cloudStorSvcAPIURL + "xxxx" + buildParamString(logParameters);
		String logMessage = "CloudStorageServiceManager Calling cloud storage service node" + " with URL: " + urlStringForLog;
		ThreadLogger.log(Level.INFO, logger, logMessage);

		InputStream apiResultStream = null;
		HttpURLConnection apiURLConnection = null;
		try {
			apiURLConnection = (HttpURLConnection)apiURL.openConnection();
			apiURLConnection.setReadTimeout(300000);
			apiURLConnection.setConnectTimeout(300000);
			apiURLConnection.setDoOutput(false);
			apiURLConnection.connect();
			apiResultStream = apiURLConnection.getInputStream();
			Document doc = SAXParserFactory.getSAXBuilder(false).build(apiResultStream);
			return doc.getRootElement();
		} catch (Exception e) {
			// Errors are logged and swallowed so the method returns null and the caller moves on
			// to the next host.
			handleException(CloudStorageServiceManager.class.getName() + ".callServiceHost", e);
		} finally {
			if ( apiResultStream != null )
				apiResultStream.close();

			if ( apiURLConnection != null )
				apiURLConnection.disconnect();
		}

		return null;
	}

	public static String buildAPIURL(String hostName) {
		// The API is called over plain HTTP on the configured port, while the auth request and
		// response URLs use HTTPS.
		return "http://" + hostName + ":" + ConfigProperty.cloudStorageServiceHttpPort +
		             ConfigProperty.cloudStorageServiceAppRoot + ConfigProperty.cloudStorageServiceAPIPath;
	}

	public static String buildAuthRequestURL(String hostName) {
		return "https://" + hostName + ":" + ConfigProperty.cloudStorageServiceHttpsPort +
		             ConfigProperty.cloudStorageServiceAppRoot + ConfigProperty.cloudStorageServiceAuthRequestPath;
	}

	public static String buildAuthResponseURL(String hostName) {
		return "https://" + hostName + ":" + ConfigProperty.cloudStorageServiceHttpsPort +
		             ConfigProperty.cloudStorageServiceAppRoot + ConfigProperty.cloudStorageServiceAuthResponsePath;
	}
	
	/**
	 * Common exception handler for errors from calls to the cloud storage service
	 *
	 * @param caller name of calling action
	 * @param e Exception which occurred
	 */
	private static void handleException(String caller, Exception e) {
		// InterruptedIOException is tested first, and SocketTimeoutException is one of its
		// subclasses, so the later timeout branch is never reached; MalformedURLException is an
		// IOException and is also caught by the earlier branch.
		if (e instanceof InterruptedIOException) {
			String logMessage = "Caller " + caller +": Exception thrown when network timeout occurs " + e.toString();
			ThreadLogger.log(Level.WARN, logger, logMessage);
		} 
		else if (e instanceof ConnectException) {
			String logMessage = "Caller " + caller +": Unable to connect to Cloud Storage service " + e.toString();
			ThreadLogger.log(Level.WARN, logger, logMessage);
		}
		else if (e instanceof IOException) {
			String logMessage = "Caller " + caller +": Exception thrown when general network I/O error occurs  " + e.toString();
			ThreadLogger.log(Level.WARN, logger, logMessage);
		}
		else if (e instanceof MalformedURLException) {
			String logMessage = "Caller " + caller +": Invalid URL  " + e.toString();
			ThreadLogger.log(Level.WARN, logger, logMessage);
		}
		else if (e instanceof SocketTimeoutException) {
			String logMessage = "Caller " + caller +": Timeout waiting for Cloud Storage Service response while requesting service connection.  " + e.toString();
			ThreadLogger.log(Level.WARN, logger, logMessage);
		}
		else {
			String logMessage =  "Caller " + caller +": Exception thrown";
			ThreadLogger.log(Level.WARN, logger, logMessage, e);
		}
	}

	/**
		Validates the status of server response.
	 */
	private static boolean validateResponseStatus(Element responseElement) throws StatusException {
		Element statusElement = responseElement.getChild("status");
		String statusCode =  statusElement.getAttributeValue("code");

		// A status element without a code attribute is treated as unsupported; a missing status
		// element fails with an exception before this check.
		if ( statusCode == null )
			throw new StatusException.NotSupported();

		if ( statusCode.equals("ok") ) {
			return true;
		} else {
			// Throws NumberFormatException if error-code is absent or not numeric.
			int errorCode =  Integer.valueOf(statusElement.getAttributeValue("error-code"));
			throw mapErrorCodeToStatusException(errorCode);
		}

	}
	
	public static StatusException mapErrorCodeToStatusException(int errorCode) {
		CloudStorErrorCode errorCodeEnum = CloudStorErrorCode.getByCode(errorCode);

		// Codes not in CloudStorErrorCode map to an unknown error rather than failing.
		if ( errorCodeEnum == null ) 
			return new StatusException.CloudStorServiceError.UnknownError();

		switch (errorCodeEnum) {
			case CLOUD_STORAGE_EXCEPTION: 
			case BAD_REQUEST_EXCEPTION: 
			case BAD_STATE_EXCEPTION: 
			case CSRF_EXCEPTION: 
			case PROVIDER_EXCEPTION: 
			case API_REQUEST_EXCEPTION: 
			case INTERNAL_ERROR: 
			case MISSING_PARAMETER_EXCEPTION: 
				return new StatusException.CloudStorServiceError.ServiceError();

			case INVALID_KEY_EXCEPTION: 
			case ACCESS_DENIED_EXCEPTION: 
				return new StatusException.CloudStorServiceError.AccessDenied();
			
			case PROVIDER_NOT_SUPPORTED_EXCEPTION: 
				return new StatusException.CloudStorServiceError.ProviderNotSupported();
			
			case NOT_APPROVED_EXCEPTION: 
				return new StatusException.CloudStorServiceError.NotApproved();
			
			case NOT_READY_EXCEPTION: 
				return new StatusException.CloudStorServiceError.NotReady();
			
			case INVALID_PATH_EXCEPTION: 
				return new StatusException.CloudStorServiceError.InvalidPath();
			
			case FILE_TOO_LARGE_EXCEPTION: 
				return new StatusException.CloudStorServiceError.FileTooLarge();
			
			// Retry-later is reported the same as no service being available.
			case NO_SERVICE_AVAILABLE: 
			case RETRY_LATER_EXCEPTION: 
				return new StatusException.NoAccess.NoServer(ConfigProperty.lang);

			case INVALID_ACCESS_TOKEN_EXCEPTION: 
				return new StatusException.CloudStorServiceError.AccessTokenInvalid();

			default: 
				return new StatusException.CloudStorServiceError.UnknownError();
		}
	}

	public static String buildParamString(Map<String, Object> map) throws UnsupportedEncodingException
	{
		List<String> parameters = new LinkedList<String>();

		for ( Map.Entry<String, Object> parameterEntry : map.entrySet() ) {
			// A String[] value becomes one key=value pair per element, so a key may repeat in the
			// query.
			if ( parameterEntry.getValue() instanceof String[] ) {
				for ( String value : (String[]) parameterEntry.getValue() ) {
					parameters.add(parameterEntry.getKey() + "=" + URLEncoder.encode(value, "UTF-8") );
				}
			} else {
				// Other values are sent through toString; a null value throws
				// NullPointerException. Keys are not encoded.
				parameters.add(parameterEntry.getKey() + "=" + URLEncoder.encode(parameterEntry.getValue().toString(), "UTF-8") );
			}
		}
		
		// Pair order follows the map's iteration order.
		return StringUtils.join(parameters.iterator(), "&");
	}

	/** Implementation of SchedulerListener.  Called when we are the scheduler, or when we are not the scheduler*/
	public void stateChanged ( boolean doSchedulerStuff ) {
		String logMessage = "CloudStorageServiceManager Scheduler state changed.";
		ThreadLogger.log(Level.INFO, logger, logMessage);
		// Acts only on a real change of role, so repeated notifications with the same value
		// neither log the change nor touch the thread.
		if ( doHealthCheck != doSchedulerStuff ) {
			doHealthCheck = doSchedulerStuff;
			logMessage = "CloudStorageServiceManager Changing Health Check activity, doHealthCheck: " + doHealthCheck;
			ThreadLogger.log(Level.INFO, logger, logMessage);			

			if ( doHealthCheck ) {
				synchronized(healthCheckThreadCreationLock) {
					// A live thread is reused by interrupting its sleep rather than starting a
					// second one; the lock keeps two callers from both finding no live thread and
					// each starting one.
					if ( healthCheckThread != null && healthCheckThread.isAlive() ) {
						healthCheckThread.interrupt();
					} else {
						logMessage = "CloudStorageServiceManager Starting new CloudStorageService Health Check Thread";
						ThreadLogger.log(Level.INFO, logger, logMessage);

						healthCheckThread = new CloudStorageHealthCheck();
						healthCheckThread.start();
					}
				}
			}
		}
	}
	

	/**
	 * Inner class so it reads and updates the manager's lastCheckTime and doHealthCheck directly.
	 */
	class CloudStorageHealthCheck extends Thread {
		protected boolean shuttingDown = false;

		public CloudStorageHealthCheck() {
			super("cloud-storage-health-check");
		}

		public void run() {

			ThreadLogger.setThreadLogger(LogManager.getLogger("CLOUD_STORAGE_HEALTH_CHECK"));
			while ( true ) {
				// The interval is measured from the start of the previous check, so a slow check
				// shortens the next wait; a negative result skips the sleep entirely.
				try {
					long waitTime = ConfigProperty.cloudStorageServiceHealthCheckInterval - (System.currentTimeMillis() - lastCheckTime);
					if ( waitTime > 0 ) {
						Thread.sleep( waitTime );
					}

					// The timestamp is taken before the doHealthCheck test, so while idle the
					// hour-long sleep also counts toward the interval once checks resume.
					lastCheckTime = System.currentTimeMillis();

					if (!doHealthCheck) {
						// While this node is not the scheduler the thread stays alive but idles;
						// stateChanged interrupts it to resume checks without waiting out the
						// hour.
						Thread.sleep(3600000); // 1 Hour
						continue;
					}

					Context healthCheckContext = null;
					try {
						if ( ConfigProperty.enableCloudStorageServiceHealthCheckLogs ) {
							String logMessage = "CloudStorageServiceManager Performing Health Check ";
							ThreadLogger.log(Level.INFO, logger, logMessage);
						}

						healthCheckContext = new Context("cloud-storage-health-check");
						Rows hosts = null;

						// Only hosts selected with the expired-duration setting are polled on each
						// pass; each one is written back through updateHost whether or not it
						// answered.
						hosts = ServiceHostDAL.getCloudStorageServiceHealthCheckHostsFromDB(healthCheckContext, ConfigProperty.expiredCloudStorageServiceDuration);

						if ( hosts.rowCount() > 0 ) {
							if ( ConfigProperty.enableCloudStorageServiceHealthCheckLogs ) {
								String logMessage = "CloudStorageServiceManager Performing Health Check. Host count: " + hosts.rowCount();
								ThreadLogger.log(Level.INFO, logger, logMessage);
							}

							Iterator<Row> hostIterator = hosts.iterator();
							while ( hostIterator.hasNext() ) {
								Row host = hostIterator.next();
								updateHost(healthCheckContext, host);
							}
						}
					} catch(Exception e) {
						if ( ConfigProperty.enableCloudStorageServiceHealthCheckLogs ) {
							handleException(getClass().getName() + ".cloud-storage-health-check", e);
						}
					} finally {
						try {
							// healthCheckContext is still null if the Context constructor threw;
							// the resulting exception is caught here and only logged.
							healthCheckContext.close();
						} catch(Exception e) {
							if ( ConfigProperty.enableCloudStorageServiceHealthCheckLogs ) {
								String logMessage = "CloudStorageServiceManager Exception on closing health check context: ";
								ThreadLogger.log(Level.INFO, logger, logMessage, e);
							}
						}
					}
					

				} catch (InterruptedException ex) {
					// An interrupt without shuttingDown set only wakes the thread from its sleep
					// and the loop continues, which is how stateChanged restarts checks on a live
					// thread.
					if (shuttingDown) {
						String logMessage = "Cloud Storage Service Health Check thread interrupted, stopping...";
						ThreadLogger.log(Level.INFO, logger, logMessage);
						break;
					}
				} catch(Exception ex) {
					if ( ConfigProperty.enableCloudStorageServiceHealthCheckLogs ) {
						String logMessage = "CloudStorageServiceManager Unexpected Exception in health check thread: ";
						ThreadLogger.log(Level.INFO, logger, logMessage, ex);
					}
				}
			}
		}

		/**
		 * Perform a cloud storage service health check. Update the service host in the database.
		 *
		 * @param   ctx   context used for the database update
		 * @throws  Exception  general request failures encountered during data gather
		 */
		private void updateHost(Context ctx, Row host) throws Exception
		{
			String hostName = host.getString(ServiceHost.NAME);
			String urlString = buildAPIURL(hostName);
			urlString += "?action=get-health";

			// Copied before the shared-secret digest is appended, so the logged URL never carries
			// it.
			String urlStringForLog = urlString;
			if (!ConfigProperty.cloudStorageServiceSharedSecret.isEmpty()) {
				urlString += "&shared-secret=" + TextUtil.generateMessageDigest(ConfigProperty.cloudStorageServiceSharedSecret, "SHA-256");
			}

			URL apiURL = new URL(urlString);

			if ( ConfigProperty.enableCloudStorageServiceHealthCheckLogs ) {
				String logMessage = "CloudStorageServiceManager Firing health check request with URL: " + urlStringForLog;
				ThreadLogger.log(Level.INFO, logger, logMessage);
			}

			String state = null;
			// Stays "0" whenever the node does not answer with an ok status, so a failed host is
			// stored with zero memory usage.
			String memoryUsage = "0";									// memory usage reported by the node
			// Read before the request so the stored flag is written back unchanged by updateInDB.
			boolean isConfigUpdateRequired = host.getBoolean(ServiceHost.CONFIG_UPDATE_REQUIRED);
			
			InputStream apiResultStream = null;
			HttpURLConnection apiURLConnection = null;
			try {
				apiURLConnection = (HttpURLConnection)apiURL.openConnection();
				// Short 5-second timeouts keep one unreachable node from stalling the pass over
				// all hosts; callServiceHost uses 300 seconds for real requests.
				apiURLConnection.setReadTimeout(5000);
				apiURLConnection.setConnectTimeout(5000);
				apiURLConnection.setDoOutput(false);
				apiURLConnection.connect();
				apiResultStream = apiURLConnection.getInputStream();
				
				Document doc = SAXParserFactory.getSAXBuilder(false).build(apiResultStream);
				Element responseElement = doc.getRootElement();
				
				Element statusElement = responseElement.getChild("status");
				if (statusElement.getAttributeValue("code").equalsIgnoreCase("ok")) {
					Element dataElement = responseElement.getChild("server-health");
					Element serviceReady = dataElement.getChild("service-ready");
					Element memoryUsageElement = dataElement.getChild("memory-usage");

					memoryUsage = memoryUsageElement.getText();

					// Only "true" and "false" (any case) map to active and maintenance; any other
					// text, including empty, marks the host busy.
					if (serviceReady.getText().equalsIgnoreCase("true")) {
						state = ServiceHost.STATUS_ACTIVE;
					} else if (serviceReady.getText().equalsIgnoreCase("false")){
						state = ServiceHost.STATUS_MAINTENANCE;
					} else {
						if ( ConfigProperty.enableCloudStorageServiceHealthCheckLogs ) {
							String logMessage = "Got Cloud Storage server status Busy, " 
												 + "Response XML: " + new XMLOutputter().outputString(doc.getRootElement());
							ThreadLogger.log(Level.INFO, logger, logMessage);
						}

						state = ServiceHost.STATUS_BUSY;					
					}
				} else {
					if ( ConfigProperty.enableCloudStorageServiceHealthCheckLogs) {
						String logMessage = "CloudStorageServiceManager Call for Health check failed, " 
											 + "CloudStorageServiceManager response: " + new XMLOutputter().outputString(doc.getRootElement());
						ThreadLogger.log(Level.INFO, logger, logMessage);
					}
					state = ServiceHost.STATUS_FAILED;
				}

			} catch (Exception e) {
				if ( ConfigProperty.enableCloudStorageServiceHealthCheckLogs ) {
					handleException(getClass().getName() + ".updateHost", e);
				}
				state = ServiceHost.STATUS_FAILED;
			} finally {
				if ( apiResultStream != null )
					apiResultStream.close();

				if ( apiURLConnection != null )
					apiURLConnection.disconnect();
			}

			if ( ConfigProperty.enableCloudStorageServiceHealthCheckLogs ) {
				String logMessage = "CloudStorageServiceManager Updating Host state on health check. Host: " + hostName + ", State: " + state;
				ThreadLogger.log(Level.INFO, logger, logMessage);
			}

			// Update the service host in the database with the current state and memory usage
			ServiceHostDAL.updateInDB(ctx, host, state, memoryUsage, "0", ConfigProperty.cloudStorageServiceTimeout, isConfigUpdateRequired);
		}
	}
}
