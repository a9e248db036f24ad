package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.CqUtils;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.HTTPPost;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.config.utils.ProcessExecutor;
import com.adobe.connectpro.config.utils.ServiceUtils;
import com.adobe.connectpro.config.utils.WindowsRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Does installation specific service handling.
 */
public class ServiceHandling {
	private static String CHECKER_TMP = ".checker.tmp";
	/**
	 * Package file names that installHotfixes and installHotfixesOnPublish look for directly
	 * inside the install directory, always in this order; a name with no matching file is skipped.
	 */
	private static String hotfix1 = "cq-6.2.0-hotfix-12785-7.0.zip";
	private static String hotfix2 = "AEM-6.2-Service-Pack-1-6.2.SP1.zip";
	private static String hotfix3 = "cq-6.2.0-hotfix-14064-1.0.zip";
	private static String hotfix4 = "cq-6.2.0-hotfix-17578-1.0.zip";



	/**
	 * Add Telephony services
	 * 
	 * @param installDir
	 *            File The root installation directory
	 * @throws ConfigException
	 */
	public static void addTelephonyServices(File installDir)
			throws ConfigException {
		// Delegates with a null account and password, which reach ServiceUtils.setServiceOwner
		// unchanged; the four-argument overload does all the work.
		addTelephonyServices(installDir, null, null, false);
	}

	/**
	 * Add Telephony services
	 * 
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param installDir
	 *            File The root installation directory
	 * @throws ConfigException
	 */
	public static void addTelephonyServices(File installDir,
			String serviceAcct, String servicePswd) throws ConfigException {
		// Same as the one-argument form, except that the given account and password become the
		// service's log-on user.
		addTelephonyServices(installDir, serviceAcct, servicePswd, true);
	}

	/**
	 * Add our Telephony services
	 * 
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param addIfMissing
	 *            boolean If true make sure the service is installed. If not
	 *            install it
	 * @param installDir
	 *            File The root installation directory
	 * @throws ConfigException
	 */
	public static void addTelephonyServices(File installDir,
			String serviceAcct, String servicePswd, boolean addIfMissing)
			throws ConfigException {
		// process is fixed at true in this method, so every guarded command is executed; builder
		// only receives a text copy of each command through append.
		ProcessExecutor pe = new ProcessExecutor();
		StringBuilder builder = new StringBuilder();
		boolean tsExists = true;
		boolean process = true;

		// Check if telephony service exists
		if (process) {
			// The existence check decides whether the stop, kill and delete steps below run at
			// all; on a first install none of them do.
			tsExists = ServiceUtils.serviceExists("CPTelephonyService");
			InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
					"CPTelephonyService exists=" + tsExists);
		}

		if (tsExists) {
			// Stop the service
			String cmd = "net stop CPTelephonyService";
			append(builder, cmd);
			if (process) {
				// net stop can return before the service has fully exited, so the taskkill that
				// follows, with /t /f and a SERVICES filter, force-ends any process tree still
				// hosting CPTelephonyService.
				pe.execute("cmd /c " + cmd);
			}

			// Make sure the service process is gone
			cmd = "taskkill /t /f /fi \"SERVICES eq CPTelephonyService\"";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			// Delete the service
			cmd = "sc delete CPTelephonyService";
			// Deleting the registration means the TelephonyService.exe -i call below starts from
			// an unregistered service name and picks up the current install paths.
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
				InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO, "sc delete CPTelephonyService");
			}
		}

		append(builder, "SLEEP 5");

		if (process) {
			try {
				// Only one second is actually waited; an interrupt during the wait is swallowed
				// and the install goes on.
				Thread.sleep(1 * 1000);
			} catch (InterruptedException ex) {
			}
		}

		// Install the service if its configuration is present
		File file = new File(installDir, "TelephonyService\\conf\\TelephonyService.conf");
		// The install command runs with TelephonyService as its working directory, so the bare
		// TelephonyService.exe name resolves there; the conf path is wrapped in quotes so an
		// installDir containing spaces stays one argument.
		File cd = new File(installDir, "TelephonyService");
		String cmd = "TelephonyService.exe -i " + '"' + file.getAbsolutePath() + '"';

		// When TelephonyService.conf is missing, nothing is registered, yet setServiceOwner below
		// still runs for CPTelephonyService.
		if (file.exists()) {
			append(builder, "cd " + cd.getAbsolutePath());
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd, cd);
			}
		}

		// Set the Log on user
		ServiceUtils.setServiceOwner("CPTelephonyService", serviceAcct, servicePswd);
	}

	/**
	 * Add BAMA services
	 * 
	 * @param mainRoot
	 *            File Directory the main installation is running in
	 * @param installDir
	 *            File The root installation directory of BAMA
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param addIfMissing
	 *            boolean Passed on as the cluster flag
	 * @throws ConfigException
	 */
	public static void addBAMAServices(File mainRoot, File installDir,
			String serviceAcct, String servicePswd, boolean addIfMissing)
			throws ConfigException {
		// Resolves to the six-argument addCPSServices, so addIfMissing is passed as isCluster and
		// the holder is null; that overload then calls the full version with addIfMissing forced
		// to true.
		addCPSServices(mainRoot, installDir, serviceAcct, servicePswd, addIfMissing, null);
	}

	/**
	 * Add Webinar services
	 * 
	 * @param mainRoot
	 *            File Directory the main installation is running in
	 * @param installDir
	 *            File The root installation directory
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param addIfMissing
	 *            boolean Passed on as the cluster flag
	 * @throws ConfigException
	 */
	public static void addWebinarServices(File mainRoot, File installDir,
			String serviceAcct, String servicePswd, boolean addIfMissing)
			throws ConfigException {
		// Same delegation as addBAMAServices: the flag becomes isCluster for addCPSServices and
		// the ConnectPro service is what gets reinstalled.
		addCPSServices(mainRoot, installDir, serviceAcct, servicePswd, addIfMissing, null);
	}

	public static String getServerUrl(String adminHost, String adminPort,
			String proto, ValueHolder holder) {
		if (adminHost == null) {
			adminHost = holder.getProperty("connect-admin-host", "cps");
			if (adminHost == null) {
				adminHost = "localhost";
			}
		}

		// adminHost cannot be null by this point; a host that already carries a scheme is returned
		// with that scheme, otherwise proto is prepended verbatim, so it has to include the ://
		// part.
		if ((adminHost != null) && (!adminHost.contains("http://")) && (!adminHost.contains("https://"))) {
			if (proto == null) {
				adminHost = "http://" + adminHost;
			} else {
				adminHost = proto + adminHost;
			}
		}
		// An explicit port argument always wins over the holder, and the holder value is only
		// looked up when the argument is null.
		if (adminPort == null) {
			adminPort = holder.getProperty("connect-admin-port", "cps");
			if (adminPort == null) {
				return (adminHost);
			} else {
				return (adminHost + ":" + adminPort);
			}
		} else {
			return (adminHost + ":" + adminPort);
		}
	}

	/**
	 * Get the help host value.
	 * 
	 * @param holder
	 *            Value Provides access to values from the UI
	 * @param workingDir
	 *            File Directory the Working installation is running in
	 * @param isHosted
	 *            boolean Are we running in a hosted environment
	 */
	public static String getHelpHost(ValueHolder holder, final File workingDir,
			final boolean isHosted) {
		// Only hosted installs get a help host. The lookup order is HELP_HOST in the cps group,
		// then HELP_HOST in custom.ini under workingDir; workingDir must therefore be non-null
		// whenever the holder lacks the value, because getCustomIniValue logs its absolute path.
		if (isHosted) {
			String helpHost = holder.getProperty("HELP_HOST", "cps");
			if (helpHost == null) {
				helpHost = getCustomIniValue(workingDir, "HELP_HOST",
						"");
			}
			// getCustomIniValue returns null rather than its empty default when custom.ini exists
			// but has no HELP_HOST, so this second check is what keeps the result non-null.
			if (helpHost == null) {
				helpHost = "";
			}
			return helpHost;
		} else {
			// Non-hosted installs get an empty string, which setServerUrlCookiePrefix treats as no
			// help host.
			return "";
		}
	}

	/**
	 * Writes serverUrl, cookiePrefix and, when given, helpHost as properties of
	 * content/connect/c1/_jcr_content on the CQ server, then waits 30 seconds. It returns true
	 * only if every write that was attempted reported success; both callers in this class ignore
	 * the result.
	 */
	public static boolean setServerUrlCookiePrefix(final String cqServer,
			final String prefix, final String adminHost, final String helpHost,
			final String adminPort, final String proto,
			final ValueHolder holder, final String user, final String passwd) {
		// Only helpServerPrefixFlag is initialised, to true, so a skipped helpHost write does not
		// pull the combined result down.
		boolean serverUrlFlag, cookiePrefixFlag, helpServerPrefixFlag = true;
		serverUrlFlag = CqUtils.changeJCRNodeProperty(cqServer,
				"content/connect/c1/_jcr_content", "serverUrl",
				getServerUrl(adminHost, adminPort, proto, holder), user, passwd);
		// The cookie prefix is written as given; callers pass DB_PREFIX from the holder or
		// custom.ini, which may be null if neither source has it.
		cookiePrefixFlag = CqUtils.changeJCRNodeProperty(cqServer,
				"content/connect/c1/_jcr_content", "cookiePrefix", prefix,
				user, passwd);
		// helpHost is written only when it has non-blank text; getHelpHost returns an empty string
		// for non-hosted installs, so those never touch the helpHost property.
		if (null != helpHost && !"".equals(helpHost.trim())) {
			helpServerPrefixFlag = CqUtils.changeJCRNodeProperty(cqServer,
					"content/connect/c1/_jcr_content", "helpHost", helpHost,
					user, passwd);
		}
		try {
			// The pause makes every call take at least 30 seconds; a failed sleep is only logged
			// and does not change the returned value.
			Thread.sleep(30 * 1000);
		} catch (Exception e) {
			InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
					"Thread wait failed.");
		}
		return (serverUrlFlag && cookiePrefixFlag && helpServerPrefixFlag);
	}

	/**
	 * Removes the two sample packages through CqUtils.packageOperation, each first uninstalled and
	 * then deleted from the package store. cqServer is host:port without a scheme, for example
	 * localhost:4502, and user and passwd authenticate every call.
	 */
	public static void uninstallGeometrixx(final String cqServer,
			final String user, final String passwd) throws ConfigException {
		InstallLogger
				.getInstance()
				.log(ServiceHandling.class, Level.INFO,
						"uninstallGeometrixx :: Called with params: [" + cqServer + "]");
		try {
			// All four package calls run even if an earlier one returned false, so the logged
			// flags show exactly which step did not succeed.
			boolean flagGeoUnIn = CqUtils
					.packageOperation(cqServer,
							"/etc/packages/day/cq550/product/cq-geometrixx-pkg-5.5.4.zip",
							user, passwd, "uninstall");
			boolean flagGeoDel = CqUtils
					.packageOperation(cqServer,
							"/etc/packages/day/cq550/product/cq-geometrixx-pkg-5.5.4.zip",
							user, passwd, "delete");
			boolean flagGeoOutUnIn = CqUtils
					.packageOperation(
							cqServer,
							"/etc/packages/day/cq550/product/cq-geometrixx-outdoors-pkg-5.5.8.zip",
							user, passwd, "uninstall");
			boolean flagGeoOutDel = CqUtils
					.packageOperation(
							cqServer,
							"/etc/packages/day/cq550/product/cq-geometrixx-outdoors-pkg-5.5.8.zip",
							user, passwd, "delete");
			if (!flagGeoUnIn || !flagGeoDel || !flagGeoOutUnIn
					|| !flagGeoOutDel) {
				InstallLogger
						.getInstance()
						.log(ServiceHandling.class, 
								Level.INFO,
								"uninstallGeometrixx :: Can not uninstall geometrixx: "
										+ "flagGeoUnIn=" + flagGeoUnIn
										+ " ; flagGeoDel=" + flagGeoDel
										+ " ; flagGeoOutUnIn=" + flagGeoOutUnIn
										+ " ; flagGeoOutDel=" + flagGeoOutDel);

				throw new ConfigException(
						ErrorCodes.ERR_CQ_GEOMETRIXX_UNINSTALL_FAILED,
						new String[] { "Can not uninstall geometrixx." });
			}
		} catch (Exception ex) {
			// Exceptions from this block are logged at INFO and not rethrown, so callers carry on
			// with the install in either case.
			InstallLogger
					.getInstance()
					.log(ServiceHandling.class, 
							Level.INFO,
							"uninstallGeometrixx :: Exception while uninstalling geometrixx: "
									+ ex.getMessage());
		}

	}

	/**
	 * Add CQ Author services
	 * 
	 * @param mainRoot
	 *            File Directory the main installation is running in
	 * @param installDir
	 *            File The root installation directory of CQ
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param addIfMissing
	 *            boolean If true make sure the service is installed. If not
	 *            install it
	 * @param isMaster
	 *            boolean whether this node is the master node
	 * @throws ConfigException
	 */
	public static void addCQAuthorServices(final File mainRoot,
			final File installDir, final File workingDir, final String serviceAcct,
			final String servicePswd, final boolean addIfMissing,
			boolean isMaster, final String cpsVersion,
			final ValueHolder holder, final boolean isHosted) throws ConfigException {
		// Chooses between three paths. An existing cqAuthor whose cqserverversion is cq5.5 is
		// deleted, set up fresh and has its accounts migrated from the old folder; any other
		// existing cqAuthor is upgraded in place when this node is standalone or master.
		// Everything else, a missing service or a clustered slave with an existing service, falls
		// through to the fresh install at the end.
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"isMaster:" + isMaster);
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"mainRoot:" + mainRoot);
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"installDir:" + installDir);
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"workingDir:" + workingDir);
		// eventAppDir holds the event bundle for non-hosted upgrades; with mainRoot C:\Root and
		// cpsVersion v1 it is C:\Root\v1\CQEventPackage.
		final File eventAppDir = new File(mainRoot.getAbsoluteFile() + "\\"
				+ cpsVersion + "\\CQEventPackage");
		ProcessExecutor pe = new ProcessExecutor();
		StringBuilder builder = new StringBuilder();
		boolean cqExists = false;
		boolean cqRunning = false;
		boolean process = true;
		Map<String, String> parms = new HashMap<String, String>();
		// Check if cq exists
		cqExists = ServiceUtils.serviceExists("cqAuthor");
		cqRunning = ServiceUtils.isServiceRunning("cqAuthor");
		// The admin password defaults to admin, the value the fresh path treats as unchanged;
		// addCQPublishServices reads the same key from the same cqauthor group, so both instances
		// end up with one password.
		String cqpassword = holder.getProperty(
				"cqadminpassword", "cqauthor");
		if (cqpassword == null) {
			cqpassword = "admin";
		}
		// port may stay null here; the in-place upgrade then reads it from the installed wrapper
		// configuration, while the fresh path falls back to 4502.
		String port = holder.getProperty("CQ_PORT",
				"cqauthor");
		
		String adminPort = holder.getProperty("ADMIN_PORT",
				"cps");
		
		String adminHost = holder.getProperty("ADMIN_HOST",
				"cps");
		
		String prefix = holder.getProperty("DB_PREFIX", 
				"cps");
		
		String proto = holder.getProperty("ADMIN_PROTOCOL",
				"cps");
		String cq_old_install_folder = holder.getProperty("CQ_Old_Install_Folder",
				"cqauthor");
		// The custom.ini fallback only supplies breez when custom.ini is missing or unreadable; a
		// file without DB_PREFIX yields null.
		if (prefix == null) {
			prefix = getCustomIniValue(workingDir, "DB_PREFIX", "breez");
		}
		
		String helpHost = getHelpHost(holder, workingDir, isHosted);
		// Only the text true, in any letter case, turns clustering on; a missing value counts as
		// not clustered.
		boolean isCluster = "true".equalsIgnoreCase(holder.getProperty(
				"is_cluster", "cqauthor"));

		// cq_node_designation overrides the argument: slave always yields false, Master yields
		// true, and any other value keeps what the caller passed.
		if (isMaster) {
			if ("slave".equalsIgnoreCase(holder.getProperty("cq_node_designation", "cqauthor"))) {
				isMaster = false;
			}
		} else {
			if ("slave".equalsIgnoreCase(holder.getProperty("cq_node_designation", "cqauthor"))) {
				isMaster = false;
			}
			if ("Master".equalsIgnoreCase(holder.getProperty("cq_node_designation", "cqauthor"))) {
				isMaster = true;
			}
		}
		// When the author wrapper configuration exists, its wrapper.java.command line is repointed
		// at the Java runtime shipped under the main root for cpsVersion, before the service is
		// started in any of the branches below.
		final File cqWrapper = new File(installDir, "service-wrapper\\CQAuthorSvc.conf");
		String cqWrapperContent;
		if(cqWrapper.exists()){
			cqWrapperContent = IOUtil.readStringFromFile(cqWrapper);
			final String[] cqWrapperArray= cqWrapperContent.split("\\n");
			final String[] cqWrapperArrayNew=new String[cqWrapperArray.length+1];
			for (int i = 0; i < cqWrapperArray.length; i++) { 
				if(cqWrapperArray[i].startsWith("wrapper.java.command")){
					// The main root is found by cutting the author folder suffix out of
					// installDir: with installDir C:\Root followed by that suffix and cpsVersion
					// v1, the line becomes wrapper.java.command=C:\Root\v1\jre\bin\java.
					cqWrapperArray[i]="wrapper.java.command="+installDir.getAbsolutePath().replace("AEM\\AEM-Author","")+cpsVersion+"\\jre\\bin\\java";
				}
				cqWrapperArrayNew[i]=cqWrapperArray[i];
			}
			// The whole file is written back from the split lines whether or not a matching line
			// was found.
			IOUtil.writeFile(cqWrapper, Arrays.asList(cqWrapperArray));
		}

		if (cqExists) {

			// cq5.5 in cqserverversion marks an install coming from the older layout; that branch
			// rebuilds the service and moves content from CQ_Old_Install_Folder.
			String getCQServerVersion = holder.getProperty("cqserverversion", "cqauthor");

			// check if upgrading from old setup
			if ((getCQServerVersion.equals("cq5.5"))) {

				// The old service is stopped and given five seconds before sc delete removes its
				// registration, so install_author.bat in the fresh path can register cqAuthor
				// again.
				ServiceUtils.stopService("cqAuthor");
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException ex) {
				}
				
				if (process) {
					cqExists = ServiceUtils.serviceExists("cqAuthor");
				}


				// Delete the service
				String cmd = "sc delete cqAuthor";
				append(builder, cmd);
				if (process) {
					pe.execute("cmd /c " + cmd);
				}

				// Runs the complete fresh setup against the new installDir with every value
				// resolved above; for a clustered slave that setup returns right after its standby
				// configuration.
				addCQAuthorServicesForFresh(mainRoot, installDir,
						workingDir, serviceAcct, servicePswd, addIfMissing,
						isCluster, isMaster, cpsVersion,
						holder, isHosted,port, adminHost, cqpassword, helpHost, adminPort, prefix, proto);
				InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
						"addCQAuthorServicesForFresh success");
				// The fresh setup leaves the author running; it is stopped and given two minutes
				// before the old repository file is edited and the account migrations start.
				cqRunning = ServiceUtils.isServiceRunning("cqAuthor");
				if (cqRunning) {

					ServiceUtils.stopService("cqAuthor");
					try {
						Thread.sleep(120 * 1000);
					} catch (InterruptedException ex) {
					}
				}
              // Handling the trusted-credentials
				File repositoryXmlFile = new File(cq_old_install_folder, "\\crx-quickstart\\repository\\repository.xml");
				// Only the first line mentioning trust_credentials_attribute is replaced, by a
				// fixed indented commented-out param line; every other line of the old
				// repository.xml is written back as read.
				String repositoryXmlContent= IOUtil.readStringFromFile(repositoryXmlFile);
				String[] repXmlArray= repositoryXmlContent.split("\\n");
				// Commenting trusted_credentials_attribute to disable trusted_credentials
				for (int i = 0; i < repXmlArray.length; i++) { 
					if(repXmlArray[i].contains("trust_credentials_attribute")){
						repXmlArray[i]="           <!--<param name=\"trust_credentials_attribute\" value=\"trusted-credentials\"/>-->";
						break;
					}
				}
				IOUtil.writeFile(repositoryXmlFile, Arrays.asList(repXmlArray));
				InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
						"Trusted credentials commented");
				
				// Content is migrated only on a standalone or master node. The three paths are
				// migrated in a fixed order, content, then groups, then users; a non-zero return
				// code stops the remaining migrations, and the exception is logged without being
				// rethrown.
				if (!isCluster || isMaster) {

					try {

						// The migration tool runs from the cpsVersion folder under mainRoot and
						// copies the given path from cq_old_install_folder into the repository at
						// installDir.
						int retcode = CqUtils.migrateCQAccount(
								mainRoot.getAbsolutePath() + "\\" + cpsVersion,
								installDir.getAbsolutePath(),
								cq_old_install_folder, "/content/connect/c1");

						if (retcode != 0) {
							InstallLogger
									.getInstance()
									.log(ServiceHandling.class,
											Level.SEVERE,
											"Could not migrate account,/content/connect/c1");
							throw new Exception(
									"Could not migrate account,/content/connect/c1");
						}

						retcode = CqUtils.migrateCQAccount(mainRoot
								.getAbsolutePath()
								+ "\\"
								+ cpsVersion, installDir.getAbsolutePath(),
								cq_old_install_folder,
								"/home/groups/connect/c1");

						if (retcode != 0) {
							InstallLogger
									.getInstance()
									.log(ServiceHandling.class,
											Level.SEVERE,
											"Could not migrate account,/home/groups/connect/c1");
							throw new Exception(
									"Could not migrate account,/home/groups/connect/c1");
						}

						retcode = CqUtils.migrateCQAccount(mainRoot
								.getAbsolutePath()
								+ "\\"
								+ cpsVersion, installDir.getAbsolutePath(),
								cq_old_install_folder,
								"/home/users/connect/c1");

						if (retcode != 0) {
							InstallLogger
									.getInstance()
									.log(ServiceHandling.class,
											Level.SEVERE,
											"Could not migrate account,/home/users/connect/c1");
							throw new Exception(
									"Could not migrate account,/home/users/connect/c1");
						}
					} catch (Exception e) {
						e.printStackTrace();
					
			InstallLogger.getInstance().log(ServiceHandling.class, 
	    			Level.SEVERE,
	    			"Exception: " + e.getMessage());
					}

				}
				// Returning here skips the fresh-install tail, which has already run inside
				// addCQAuthorServicesForFresh above.
				return;

			} else { // else normal upgradation
				// The in-place upgrade runs only on a standalone or master node; a clustered slave
				// with an existing service leaves this branch and reinstalls through the fresh
				// path below.
				if (!isCluster || isMaster) {

					if (port == null) {

						// Get service name from services information

						String cqAuthorPath = ServiceUtils
								.servicePathForCQAuthor("cqAuthor");
						// The port is recovered from the registered service command: text before
						// the first -s, quotes removed, trimmed. Example:
						// "C:\X\service-wrapper\CQAuthorSvc.exe" -s ... gives parent
						// C:\X\service-wrapper, whose CQAuthorSvc.conf supplies
						// wrapper.app.parameter.9, defaulting to 4502. A command without -s makes
						// substring throw.
						int index = cqAuthorPath.indexOf("-s");
						cqAuthorPath = cqAuthorPath.substring(0, index)
								.replace("\"", "").replace("-s", "").trim();
						File cpAuthorFile = new File(cqAuthorPath);
						port = getCQAuthorSvcConfValue(
								cpAuthorFile.getParentFile(),
								"wrapper.app.parameter.9", "4502");

						InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
								"Author port is " + port);

					}

					// The author is only started here when it was not already running, using the
					// configured admin password rather than the default.
					if (!cqRunning) {

						CqUtils.startCQServer("localhost:" + port,
								installDir.getAbsolutePath(),
								"cqAuthor", "admin",
								cqpassword);
					}

					// Hosted installs take the event bundle from the unpacked zip tree under
					// workingDir; other installs take it from eventAppDir.
					if (isHosted) {

						HTTPPost.installBundle(
								"localhost",
								cqpassword,
								port,
								new File(
										workingDir,
										"\\zip\\AEM\\AEM-Author\\ConnectAEMEventApp.jar")
										.getAbsolutePath());

					} else {
						HTTPPost.installBundle(
								"localhost",
								cqpassword,
								port,
								new File(eventAppDir, "\\ConnectAEMEventApp.jar")
										.getAbsolutePath());
					}

					// Waiting for the bundle to become active may fail; the failure is logged and
					// the upgrade goes on with the microsite and externalizer steps.
					try {
						CqUtils.waitForActiveConnectBundle("localhost:" + port,
								"admin", cqpassword);
					} catch (Exception ex) {
						InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
								"Exception: " + ex.getMessage());
					}

					// Microsites are only updated for non-hosted installs; mainRoot is passed so
					// CqUtils can locate its content.
					if (!isHosted) {

						CqUtils.updateMicrosite("localhost", port, "admin",
								cqpassword, mainRoot);
					}
					InstallLogger
							.getInstance()
							.log(ServiceHandling.class,
									Level.INFO,
									"Microsites updated for Author. Will now set externalizer settings.");

					// CQ_PUBLISH_SERVER is read from the cqpub group and CQ_AUTHOR_SERVER from the
					// cqauthor group; both feed the externalizer and the page tracking URL.
					String cqPublish = holder.getProperty(
							"CQ_PUBLISH_SERVER", "cqpub");
					String cqAuthor = holder.getProperty(
							"CQ_AUTHOR_SERVER", "cqauthor");

					HTTPPost.addExternalizerSettings("http://localhost", port,
							"author", cqAuthor, cqPublish, cqAuthor, "admin",
							cqpassword);

					// The same tracking configuration, pointing at the author's tracker path, is
					// posted to both the config.author and config.publish folders under
					// /apps/system.
					parms.clear(); // Page tracking url setting - AEM
					parms.put("jcr:primaryType", "sling:OsgiConfig");
					parms.put("pageviewstatistics.trackingurl", cqAuthor
							+ "/libs/wcm/stats/tracker");

					HTTPPost.httpPost(
							"http://localhost:"
									+ port
									+ "/apps/system/config.author/com.day.cq.wcm.core.stats.PageViewStatisticsImpl",
							parms, "admin", cqpassword);

					HTTPPost.httpPost(
							"http://localhost:"
									+ port
									+ "/apps/system/config.publish/com.day.cq.wcm.core.stats.PageViewStatisticsImpl",
							parms, "admin", cqpassword);

					InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
							"Externalizer settings updated.");

					InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
							"Installing CQ Author patches.");

					File output = null;
					if (isHosted) {

						output = new File(
								workingDir,
								"zip\\CQ\\CQ-Author\\crx-quickstart\\repository\\output");
					} else {

						output = new File(installDir,
								"crx-quickstart\\repository\\output");
					}

					// Restart sequence used throughout this class: stop through ServiceUtils, wait
					// two minutes, force-end whatever is still registered to the service with
					// taskkill, then start through CqUtils.startCQServer, which takes host:port,
					// the install folder, the service name and admin credentials.
					ServiceUtils.stopService("cqAuthor");

					try {
						Thread.sleep(120 * 1000);
					} catch (InterruptedException ex) {
					}

					String cmd = "taskkill /t /f /fi \"SERVICES eq cqAuthor\"";
					append(builder, cmd);
					if (process) {
						pe.execute("cmd /c " + cmd);
					}

					// Starting again after the forced kill brings the author up with the newly
					// installed bundle and posted settings.
					CqUtils.startCQServer("localhost:" + port,
							installDir.getAbsolutePath(),
							"cqAuthor", "admin",
							cqpassword);
					
					InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
							"Connect event app on Author updated");

					// Set the Log on user
					ServiceUtils.setServiceOwner(
							"cqAuthor",
							serviceAcct, servicePswd);
					// The in-place upgrade ends here, so the fresh-install steps below never run
					// for it.
					return;
				}
			}
		}

		// Reached for a fresh install or for a clustered slave node
		append(builder, "SLEEP 5");

		// The transcript says SLEEP 5 while the actual pause is one second.
		if (process) {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException ex) {
			}
		}
		
		// With no working directory and no holder, the existing registration is only repointed:
		// the binPath value carries escaped inner quotes, so a wrapper path with spaces stays one
		// token inside the service command.
		if (workingDir == null && holder == null) {
			String cmd = "sc config cqAuthor"
					+ " binPath= \""
					+ "\\\"" + installDir.getAbsolutePath()
					+ "\\service-wrapper\\CQAuthorSvc.exe"
					+ "\\\"";

			if (process) {
				pe.execute(cmd, cmd);

			}

			// Set the Log on user
			ServiceUtils.setServiceOwner(
					"cqAuthor", serviceAcct,
					servicePswd);
		} else {

			// Every other case runs the fresh setup, which registers the service through
			// install_author.bat and configures the instance over HTTP.
			addCQAuthorServicesForFresh(mainRoot, installDir,
					workingDir, serviceAcct, servicePswd, addIfMissing,
					isCluster, isMaster, cpsVersion,
					holder, isHosted,port, adminHost, cqpassword, helpHost, adminPort, prefix, proto);
			InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
					"addCQAuthorServicesForFresh success");

			// Only a standalone or master node creates the license-account microsite under
			// /content/connect/c1, and only when not hosted; the account-id value is sent as
			// given.
			if (!isCluster || isMaster) {

				parms = new HashMap<String, String>();

				if (!isHosted) {
					parms.put("action", "create-or-update-microsite");
					parms.put("tgt-parent-path", "/content/connect/c1");
					parms.put("disabled", "false");
					parms.put("account-id", "7");

					HTTPPost.httpPost("http://localhost:" + port
							+ "/content/connect/connect-action", parms,
							"admin", cqpassword);

					InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
							"Creating microsites for license account");
				}
			}
		}

	}

	/**
	 * Fresh setup of the author instance; callers pass already resolved port, host, password and
	 * prefix values. Registration, first start, log-path rewrite, password change, hotfixes,
	 * standby and run-mode edits and replication all happen only when
	 * service-wrapper\CQAuthorSvc.exe exists, and clustered slaves return inside that block. The
	 * tail, with externalizer, headers and the CSRF filter for standalone or master nodes and a
	 * final forced restart, runs in every other case.
	 */
	public static void addCQAuthorServicesForFresh(final File mainRoot,
			final File installDir, final File workingDir, final String serviceAcct,
			final String servicePswd, final boolean addIfMissing,
			 boolean isCluster, final boolean isMaster, final String cpsVersion,
			final ValueHolder holder, final boolean isHosted,String port,String adminHost
			,String cqpassword,String helpHost,String adminPort,String prefix,String proto)
			throws ConfigException {
		
		Map<String, String> parms = new HashMap<String, String>();
		
		ProcessExecutor pe = new ProcessExecutor();
		StringBuilder builder = new StringBuilder();
		boolean process = true;
		
			InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
					" CQ Node Designation: " + isMaster);
			// master_ip falls back to localhost; it becomes primary.host in the standby
			// configuration and the author host for replication agents on a clustered master.
			String masterIP = holder.getProperty("master_ip",
					"cqauthor");
			String masterPort = holder.getProperty("master_ip_port",
					"cqauthor");
			// publishPort falls back to 4503 when the holder has no publish CQ_PORT.
			String publishPort = holder.getProperty(
					"CQ_PORT", "cqpublish");
			
			if (masterIP == null) {
				masterIP = "localhost";
			}
			if (masterPort == null) {
				masterPort = "4502";
			}

			if (adminHost == null) {
				adminHost = holder.getProperty("connect-admin-host",
						"cps");
			}
			if (adminHost == null) {
				adminHost = "localhost";
			}
			if (adminHost != null) {
				String lower = adminHost.toLowerCase();
				if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
					adminHost = "http://" + adminHost;
				}
			}
			// A null port becomes 4502 here, and every URL built in the rest of the method uses
			// it.
			if (port == null) {
				port = "4502";
			}
			if (publishPort == null) {
				publishPort = "4503";
			}
			File file = new File(installDir,
					"service-wrapper\\CQAuthorSvc.exe");

			// Everything up to the Setting serverURL log runs only when the wrapper executable
			// exists; without it the method goes straight to the tail.
			if (file.exists()) {
				File cd = new File(installDir, "service-wrapper");
				String cmd = "install_author.bat";
				
				append(builder, "cd " + cd.getAbsolutePath());
				append(builder, cmd);
				if (process) {
					// install_author.bat is run from the service-wrapper folder, so the script's
					// relative paths resolve against that folder.
					pe.execute("cmd /c " + cmd, cd);
					InstallLogger
							.getInstance()
							.log(ServiceHandling.class, Level.INFO,"CQAuthorSvc installed");
				}

				
				// The first start authenticates with admin/admin because the password has not been
				// changed yet; the password change below relies on these default credentials still
				// working.
				CqUtils.startCQServer("localhost:" + port,
						installDir.getAbsolutePath(),
						"cqAuthor", "admin",
						"admin");
				
				InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,"service started");
				
				final File cqLogConfigFile=new File(installDir,
						"crx-quickstart\\launchpad\\config\\org\\apache\\sling\\commons\\log\\LogManager.config");
				if(cqLogConfigFile.exists()){
				String cqLogConfigContent = IOUtil.readStringFromFile(cqLogConfigFile);
				String[] cqLogConfigArray = cqLogConfigContent.split("\\n");
				for (int i = 0; i < cqLogConfigArray.length; i++) { 
					if(cqLogConfigArray[i].contains("org.apache.sling.commons.log.file=\"logs")){
						// The first line containing file="logs is repointed three levels up into
						// logs/CQAuthor, keeping the text from its first slash. Example:
						// org.apache.sling.commons.log.file="logs/error.log" becomes
						// org.apache.sling.commons.log.file="../../../logs/CQAuthor//error.log".
						cqLogConfigArray[i]="org.apache.sling.commons.log.file=\"../../../logs/CQAuthor/"+cqLogConfigArray[i].substring(cqLogConfigArray[i].indexOf("/"));
						InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,"Author log location changed to:"+cqLogConfigArray[i]);
						break;
					}
				}
				IOUtil.writeFile(cqLogConfigFile, Arrays.asList(cqLogConfigArray));
				}
				// Each file in the logger factory folder gets the same single-line rewrite and is
				// written back, changed or not.
				final File cqLogFolder=new File(installDir,
						"crx-quickstart\\launchpad\\config\\org\\apache\\sling\\commons\\log\\LogManager\\factory\\config");
				if(cqLogFolder.exists()&&cqLogFolder.listFiles()!=null){
					for (File newLogFile : cqLogFolder.listFiles()) {
						String cqLogConfigContent = IOUtil.readStringFromFile(newLogFile);
						String[] cqLogConfigArray = cqLogConfigContent.split("\\n");
						for (int i = 0; i < cqLogConfigArray.length; i++) { 
							if(cqLogConfigArray[i].contains("org.apache.sling.commons.log.file=\"logs")){
								cqLogConfigArray[i]="org.apache.sling.commons.log.file=\"../../../logs/CQAuthor/"+cqLogConfigArray[i].substring(cqLogConfigArray[i].indexOf("/"));
								InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,"Author log location changed to:"+cqLogConfigArray[i]);
								break;
							}
						}
						IOUtil.writeFile(newLogFile, Arrays.asList(cqLogConfigArray));
					}
				}
			
				// The password is only changed when a non-blank value other than admin was
				// configured, so a default install keeps admin/admin. The change is done twice:
				// once as rep:password on the admin user resource, then through setpassword.jsp
				// after looking up the admin node's real path.
				if ((cqpassword != null) && (cqpassword.trim().length() > 0)
						&& (!cqpassword.equals("admin"))) {

					parms = new HashMap<String, String>();
					parms.put("rep:password", cqpassword);
					String response = HTTPPost.httpPost(
							"http://localhost:" + port + "/home/users/a/admin.rw.html",
							parms, "admin", "admin");

					// A Startup in progress reply means the instance is not ready yet, and the
					// install stops with a health-check error.
					if (response.equalsIgnoreCase("Startup in progress")) {
						throw new ConfigException(
								ErrorCodes.ERR_CQ_HEALTH_CHECK_FAILED);
					}
					// A response without "500" is treated as a failed password change
					if (!response.contains("500")) {
						InstallLogger.getInstance().log(ServiceHandling.class, Level.SEVERE,
								"Could not change password");
						throw new ConfigException(
								ErrorCodes.ERR_CQ_HEALTH_CHECK_FAILED);
					}
					
					
					/**
					 * Change the admin password based on the user path obtained from
					 * the query builder api call
					 */
					
					try {
						
						// Get the User Path from api response
						StringBuffer getAdminUser = IOUtil
								.executeGetWithAuth(
										"http://localhost:"
												+ port
												+ "/bin/querybuilder.json?path=/home/users&1_property=rep:authorizableId&1_property.value=admin&p.limit=-1",
										"admin", "admin");

						// The query builder returns every node under /home/users whose
						// rep:authorizableId is admin; only the path of the first hit is used, and
						// userPath stays null when there are no hits.
						JSONObject jsonObject = (JSONObject) new JSONParser()
								.parse(getAdminUser.toString());

						String userPath = null;
						JSONArray dataObj = (JSONArray) jsonObject.get("hits");

						if (dataObj != null && dataObj.size() >= 1) {

							JSONObject jsonObj = (JSONObject) dataObj.get(0);
							userPath = (String) jsonObj.get("path");

							InstallLogger
									.getInstance()
									.log(ServiceHandling.class, Level.INFO,
											"CQ Admin userpath: " + userPath);
						}

						// Perform HTTP Post to change the password 

						Map<String, String> parms2 = new HashMap<String, String>();
						// The form gives the new password twice and admin as the old one, and the
						// request itself still authenticates with admin/admin; any exception in
						// this lookup-and-post step is only logged.
						parms2.put("plain", cqpassword);
						parms2.put("verify", cqpassword);
						parms2.put("old", "admin");
						parms2.put("Path", userPath);

						String passwordChangeResponse = HTTPPost.httpPost(
								"http://localhost:" + port
										+ "/crx/explorer/ui/setpassword.jsp",
								parms2, "admin", "admin");
						
						InstallLogger
								.getInstance()
								.log(ServiceHandling.class, Level.INFO,
										"CQ admin passwordchange response"
												+ passwordChangeResponse);

					} catch (Exception ex) {
						InstallLogger.getInstance().log(ServiceHandling.class,
								Level.INFO, "Exception: " + ex.getMessage());
					}

					InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
							"Password changed");
				}

				// Clustered slaves get an OSGi web console configuration, with the admin user and
				// the new password, posted to /apps/system/config.
				if((isCluster) && (!isMaster)){

					parms.clear();
					parms.put("jcr:primaryType", "sling:OsgiConfig");
					parms.put("category", "main");
					parms.put("manager.root", "/system/console");
					parms.put("username", "admin");
					parms.put("password", cqpassword);
					parms.put("http.service.filter", " ");
					parms.put("realm", "OSGi Management Console");
					parms.put("default.render", "bundles");
					parms.put("loglevel", "2");
					parms.put("locale", "en_US");
					parms.put("plugins",
							"org.apache.felix.webconsole.internal.compendium.LogServlet");
					parms.put(
							"plugins",
							"org.apache.felix.webconsole.internal.configuration.ConfigManager");
					parms.put("plugins",
							"org.apache.felix.webconsole.internal.core.BundlesServlet");
					parms.put("plugins",
							"org.apache.felix.webconsole.internal.core.ServicesServlet");
					parms.put("plugins",
							"org.apache.felix.webconsole.internal.misc.LicenseServlet");
					parms.put("plugins",
							"org.apache.felix.webconsole.internal.system.VMStatPlugin");
					String response = HTTPPost
							.httpPost(
									"http://localhost:"
											+ port
											+ "/apps/system/config/org.apache.felix.webconsole.internal.servlet.OsgiManager",
									parms, "admin", cqpassword);

					InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
							response);

					// A NameValuePair list, unlike a Map, keeps each repeated plugins entry as its
					// own form field in the request body.
					PostMethod httpPostMethod=null;
					try {
						// Post the web console configuration again with every plugin value
					 List<NameValuePair> methodData = new ArrayList<NameValuePair>();

						final String url = "http://localhost:"
								+ port
								+ "/apps/system/config/org.apache.felix.webconsole.internal.servlet.OsgiManager";

						httpPostMethod = new PostMethod(url);
						methodData.add(new NameValuePair("jcr:primaryType",
								"sling:OsgiConfig"));
						methodData.add(new NameValuePair("category", "main"));
						methodData.add(new NameValuePair("manager.root",
								"/system/console"));
						methodData.add(new NameValuePair("username", "admin"));
						methodData.add(new NameValuePair("password", cqpassword));
						methodData.add(new NameValuePair("http.service.filter", " "));
						methodData.add(new NameValuePair("realm",
								"OSGi Management Console"));
						methodData.add(new NameValuePair("default.render",
								"bundles"));
						methodData.add(new NameValuePair("loglevel", "2"));
						methodData.add(new NameValuePair(
								"plugins",
								"org.apache.felix.webconsole.internal.compendium.LogServlet"));
						methodData.add(new NameValuePair(
								"plugins",
								"org.apache.felix.webconsole.internal.configuration.ConfigManager"));
						methodData.add(new NameValuePair(
								"plugins",
								"org.apache.felix.webconsole.internal.core.BundlesServlet"));
						methodData.add(new NameValuePair(
								"plugins",
								"org.apache.felix.webconsole.internal.core.ServicesServlet"));
						methodData.add(new NameValuePair(
								"plugins",
								"org.apache.felix.webconsole.internal.misc.LicenseServlet"));
						methodData.add(new NameValuePair(
								"plugins",
								"org.apache.felix.webconsole.internal.system.VMStatPlugin"));

						httpPostMethod
								.setRequestBody(methodData
										.toArray(new NameValuePair[methodData
												.size()]));
						HttpClient httpClient = new HttpClient();
						// Preemptive authentication sends the Basic credentials with the first
						// request instead of waiting for a 401 challenge.
						httpClient.getParams().setAuthenticationPreemptive(true);
						Credentials credentials = new UsernamePasswordCredentials(
								"admin", cqpassword);

						httpClient.getState().setCredentials(
								new AuthScope(new URL(url).getHost(),
										new URL(url).getPort(), AuthScope.ANY_REALM),
								credentials);

						httpClient.executeMethod(httpPostMethod);

						String responsefromfelixwebconsole = httpPostMethod
								.getResponseBodyAsString();
						InstallLogger
								.getInstance()
								.log(HTTPPost.class, Level.INFO,
										"Response for adding CSRF filter: ["
												+ responsefromfelixwebconsole
												+ "]");
					} catch (Exception ex) {
						// Any exception while posting aborts the fresh setup with ERR_UNKNOWN.
						InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, ex);
						throw new ConfigException(ErrorCodes.ERR_UNKNOWN, ex);
					} finally {
						// The finally block runs after a failure as well, so the status line is
						// logged and the connection released on every path.
						if (httpPostMethod != null) {
							
							InstallLogger
									.getInstance()
									.log(HTTPPost.class,
											Level.INFO,
											"HTTP response code and status : ["
													+ httpPostMethod
															.getStatusLine() + "]");

							// Release the connection
							httpPostMethod.releaseConnection();
						}
					}
					
				}
				// Hotfixes are looked up directly inside installDir; each one found triggers its
				// own restart of cqAuthor, so this step can take several minutes.
				installHotfixes(installDir.getAbsolutePath(), port, cqpassword);
				
				// The sample packages are removed after the hotfixes, with the changed password.
				uninstallGeometrixx("localhost:" + port, "admin", cqpassword);
				InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
						"Geometrixx microsite uninstalled");
				/*
				 * Cold standby config
				 */
				
				final File srcFile = new File(installDir
						+ "\\Cold standby config\\Author\\crx-quickstart\\");
				// The contents of the Cold standby config\Author\crx-quickstart folder are copied
				// over the instance's crx-quickstart on every node, clustered or not.
				final File destFile = new File(installDir
						+ "\\crx-quickstart\\");
				IOUtil.copyFile(srcFile, destFile);
				
				if(isCluster){
					final File standbyConfig=new File(installDir
						+ "\\crx-quickstart\\install\\install.standby\\org.apache.jackrabbit.oak.plugins.segment.standby.store.StandbyStoreService.config");
					if(standbyConfig.exists()){
						String standbyConfigContent = IOUtil.readStringFromFile(standbyConfig);
						final String[] standbyConfigArray= standbyConfigContent.split("\\n");
						final String[] standbyConfigArrayNew=new String[standbyConfigArray.length+1];
						for (int i = 0; i < standbyConfigArray.length; i++) { 
							if(standbyConfigArray[i].startsWith("primary.host")){
								standbyConfigArray[i]="primary.host=\""+masterIP+"\"";
							}
							standbyConfigArrayNew[i]=standbyConfigArray[i];
						}
						IOUtil.writeFile(standbyConfig, Arrays.asList(standbyConfigArray));
					}
					InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
							"Added Primary Server host name in config file install.standby config file");
				}
			
				/*
	     	     * Adding runMode
	     	     */
				boolean runModeAdded=false;
				final File cqWrapper = new File(installDir, "service-wrapper\\CQAuthorSvc.conf");
				String cqWrapperContent;
				// Only clustered slaves get the standby run modes, and only by replacing an
				// existing wrapper.app.parameter.10 run-mode line; none is added when that line is
				// absent.
				if((isCluster)&&(!isMaster) && cqWrapper.exists()){
					
					cqWrapperContent = IOUtil.readStringFromFile(cqWrapper);
					final String[] cqWrapperArray= cqWrapperContent.split("\\n");
					final String[] cqWrapperArrayNew=new String[cqWrapperArray.length+1];
					for (int i = 0; i < cqWrapperArray.length; i++) { 
						if(cqWrapperArray[i].startsWith("wrapper.app.parameter.10=-Dsling.run.modes=")){
							cqWrapperArray[i]="wrapper.app.parameter.10=-Dsling.run.modes=crx3,crx3tar,standby,nosamplecontent";
							runModeAdded=true;
						}
						cqWrapperArrayNew[i]=cqWrapperArray[i];
					}
					if(runModeAdded){
						InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
								"CQ runMode added"+runModeAdded);
					}
					IOUtil.writeFile(cqWrapper, Arrays.asList(cqWrapperArray));
				}
				
				// The author is started after the wrapper and standby files have been edited.
				CqUtils.startCQServer("localhost:" + port,
						installDir.getAbsolutePath(),
						"cqAuthor", "admin",
						cqpassword);
				// Clustered slaves stop here, so they get no event bundle, replication, server
				// URL, externalizer settings or final restart.
				if ((isCluster) && (!isMaster)) {
					return;
				}

				// Install the CP Event application on to Author

				HTTPPost.installBundle("localhost", cqpassword, port,
						new File(installDir, "ConnectAEMEventApp.jar")
								.getAbsolutePath());

				// A bundle that does not become active is only logged; replication setup goes
				// ahead.
				try {
					CqUtils.waitForActiveConnectBundle("localhost:" + port,
							"admin", cqpassword);
				} catch (Exception ex) {
					InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
							"Exception: " + ex.getMessage());

				}
				InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
						"ConnectAEMEventApp installed");

				Map<String, String> uploadParameters = new HashMap<String, String>();
				uploadParameters.put("force", "true");

				// Setup replication
				if (isCluster) {
					if (isMaster) {
						InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
								"CQ Author Master Server");

						setupReplication(holder, masterIP, port, publishPort, cqpassword, installDir);

						InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
										"Setting replication when CQ is clustered");

						/**
						 * Delete the default agents on clustered CQ Master /etc/replication/agents.author/publish
						 */

						parms.clear();
						// :operation=delete asks the POST handler to remove the node at the posted
						// path, here the default publish agent.
						parms.put(":operation", "delete");
						String response = HTTPPost.httpPost( "http://localhost:"+ port
								+ "/etc/replication/agents.author/publish", parms, "admin",
								cqpassword);

						// Success is recognised by the Status 200 marker in the HTML reply; a
						// failure is logged at SEVERE and the setup continues.
						if (!response.contains("id=\"Status\">200<")) {
							InstallLogger
									.getInstance()
									.log(HTTPPost.class,
											Level.SEVERE,
											"Deletion of default replication agent failed on master(clustered). Response - "
													+ response);

						}
						

						/**
						 * Disable the reverse agent on clustered CQ Master
						 * /etc
						 * /replication/agents.author/publish_reverse/jcr:content
						 */

						parms.clear();
						// The reverse agent is kept but disabled by setting enabled=false on its
						// jcr:content node.
						parms.put("enabled", "false");
						response = HTTPPost.httpPost( "http://localhost:" + port
								+ "/etc/replication/agents.author/publish_reverse/jcr:content",
								parms, "admin", cqpassword);

						if (!response.contains("id=\"Status\">200<")) {
							InstallLogger
									.getInstance()
									.log(HTTPPost.class,
											Level.SEVERE,
											"Disabling reverse replication agent failed on master(clustered). Response - "
													+ response);

						}
						
						
					} else {
						InstallLogger
								.getInstance()
								.log(ServiceHandling.class,
										Level.INFO,
										"No need to add replication agent on slave servers");
					}
				} else {
					// On a standalone node the agents point from localhost to each configured
					// publish host; the same default-agent delete and reverse-agent disable
					// follow.
					setupReplication(holder, "localhost", port, publishPort, cqpassword, installDir);
					

					InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
									"Setting up replication when CQ is not clustered");

					/**
					 * Delete the default agents on CQ /etc/replication/agents.author/publish
					 */

					parms.clear();
					parms.put(":operation", "delete");
					String response = HTTPPost.httpPost( "http://localhost:"
							+ port + "/etc/replication/agents.author/publish", parms,
							"admin", cqpassword);

					if (!response.contains("id=\"Status\">200<")) {
						InstallLogger
								.getInstance()
								.log(HTTPPost.class,
										Level.SEVERE,
										"Deletion of default replication agent failed. Response - "
												+ response);

					}
					
					/**
					 * Disable the reverse agent CQ
					 * /etc/replication/agents.author
					 * /publish_reverse/jcr:content
					 */

					InstallLogger
							.getInstance()
							.log(ServiceHandling.class, Level.INFO,
									"Disabling reverse replication agent when CQ is not clustered");
					parms.clear();
					parms.put("enabled", "false");
					response = HTTPPost.httpPost(
							"http://localhost:" + port
									+ "/etc/replication/agents.author/publish_reverse/jcr:content",
							parms, "admin", cqpassword);
					if (!response.contains("id=\"Status\">200<")) {
						InstallLogger
								.getInstance()
								.log(HTTPPost.class,
										Level.SEVERE,
										"Disabling reverse replication agent failed. Response - "
												+ response);

					}
				}
				
				// Sets serverUrl, cookiePrefix and helpHost on the author; this adds a fixed
				// 30-second pause and its result is not checked.
				setServerUrlCookiePrefix("localhost:" + port, prefix, adminHost,
						helpHost, adminPort, proto, holder,
						"admin", cqpassword);
				
				InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
						"Setting serverURL");
			}
		
		// This tail runs for standalone and master nodes, and for every node when the wrapper
		// executable was missing, since clustered slaves with the executable have already
		// returned.
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"installing CQ Author patches");
		File output = null;

		if (isHosted) {

			output = new File(workingDir,
					"zip\\CQ\\CQ-Author\\crx-quickstart\\repository\\output");

		} else {

			output = new File(installDir, "crx-quickstart\\repository\\output");

		}
		
		// CQ_PUBLISH_SERVER comes from the cqpub group and CQ_AUTHOR_SERVER from the cqauthor
		// group.
		String cqPublish = holder.getProperty(
				"CQ_PUBLISH_SERVER", "cqpub");
		String cqAuthor = holder.getProperty(
				"CQ_AUTHOR_SERVER", "cqauthor");
		
		// Only standalone or master nodes get the externalizer, tracking URL, log-on account,
		// response header, CSRF and maintenance settings.
		if (!isCluster || isMaster) {

			HTTPPost.addExternalizerSettings("http://localhost", port,
					"author", cqAuthor, cqPublish, cqAuthor, "admin",
					cqpassword);

			// Unlike the in-place upgrade, the tracking configuration here goes to config.author
			// and config.publish under /apps/connect.
			parms.clear();
			parms.put("jcr:primaryType", "sling:OsgiConfig");
			parms.put("pageviewstatistics.trackingurl", cqAuthor
					+ "/libs/wcm/stats/tracker");

			HTTPPost.httpPost(
					"http://localhost:"
							+ port
							+ "/apps/connect/config.author/com.day.cq.wcm.core.stats.PageViewStatisticsImpl",
					parms, "admin", cqpassword);

			HTTPPost.httpPost(
					"http://localhost:"
							+ port
							+ "/apps/connect/config.publish/com.day.cq.wcm.core.stats.PageViewStatisticsImpl",
					parms, "admin", cqpassword);

			InstallLogger
					.getInstance()
					.log(ServiceHandling.class,
							Level.INFO,
							"Externalizer settings updated. Will now restart Author services.");
			ServiceUtils.setServiceOwner("cqAuthor", serviceAcct, servicePswd);

			InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
					"Stopping service");

			/*
			 * Add http Header
			 */
			
			parms.clear();
			// Adds X-Frame-Options=SAMEORIGIN as an extra response header on every reply from the
			// author.
			parms.put("jcr:primaryType", "sling:OsgiConfig");
			parms.put("sling.additional.response.headers",
					"X-Frame-Options=SAMEORIGIN");
			HTTPPost.httpPost(
					"http://localhost:"
							+ port
							+ "/apps/system/config/org.apache.sling.engine.impl.SlingMainServlet",
					parms, "admin", cqpassword);
			
			

			/*
			 * Adding the CSRF Filter rules
			 */

			 PostMethod httpPostMethod=null;
		     
				// The CSRF filter configuration is built as a NameValuePair list so repeated names
				// such as filter.methods and the user-agent list keep all their values; a failure
				// aborts the setup with ERR_UNKNOWN.
				try {
					
					List<NameValuePair> methodData = new ArrayList<NameValuePair>();

					final String url = "http://localhost:" + port
							+ "/apps/system/config/com.adobe.granite.csrf.impl.CSRFFilter";

					httpPostMethod = new PostMethod(url);
					methodData.add(new NameValuePair("jcr:primaryType",
							"sling:OsgiConfig"));
					// filter.methods is sent three times, once each for POST, PUT and DELETE.
					methodData.add(new NameValuePair("filter.methods", "POST"));
					methodData.add(new NameValuePair("filter.methods", "PUT"));
					methodData.add(new NameValuePair("filter.methods", "DELETE"));
					methodData.add(new NameValuePair("filter.enable.safe.user.agents:", "false"));

					methodData.add(new NameValuePair("filter.safe.user.agents",
							"Apache-HttpClient/*"));
					methodData.add(new NameValuePair("filter.safe.user.agents",
							"Jakarta Commons-HttpClient/*"));
					methodData.add(new NameValuePair("filter.safe.user.agents",
							"akarta-Commons-VFS"));
					methodData.add(new NameValuePair("filter.safe.user.agents", "curl/*"));
					methodData.add(new NameValuePair("filter.safe.user.agents", "Wget/*"));
					methodData.add(new NameValuePair("filter.safe.user.agents",
							"WebDAVFS/*"));
					methodData.add(new NameValuePair("filter.safe.user.agents",
							"Microsoft-WebDAV-MiniRedir/*"));
					methodData.add(new NameValuePair("filter.safe.user.agents", "Ruby"));
					methodData.add(new NameValuePair("filter.safe.user.agents",
							"Adobe-Campaign/*"));
					methodData.add(new NameValuePair("filter.safe.user.agents",
							"Forms-Mobile *"));
					methodData.add(new NameValuePair("filter.safe.user.agents",
							"mozilla"));
					methodData.add(new NameValuePair("filter.safe.user.agents", ""));
					methodData.add(new NameValuePair("filter.excluded.paths",
							"http://0.0.0.0:0"));

					httpPostMethod
							.setRequestBody(methodData
									.toArray(new NameValuePair[methodData.size()]));
					HttpClient httpClient = new HttpClient();
					// Preemptive Basic authentication as admin with the changed password, scoped
					// to the CSRF URL's host and port.
					httpClient.getParams().setAuthenticationPreemptive(true);
					Credentials credentials = new UsernamePasswordCredentials("admin",
							cqpassword);

					httpClient.getState().setCredentials(
							new AuthScope(new URL(url).getHost(), new URL(url)
									.getPort(), AuthScope.ANY_REALM), credentials);

					httpClient.executeMethod(httpPostMethod);
					String response = httpPostMethod
							.getResponseBodyAsString();
					InstallLogger.getInstance().log(HTTPPost.class, Level.INFO,
							"Response for adding CSRF filter: [" + response + "]");
				} catch (Exception ex) {
					InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, ex);
					throw new ConfigException(ErrorCodes.ERR_UNKNOWN, ex);
				} finally {
					if (httpPostMethod != null) {
						
						InstallLogger
								.getInstance()
								.log(HTTPPost.class,
										Level.INFO,
										"HTTP response code and status : ["
												+ httpPostMethod.getStatusLine() + "]");

						// Release the connection
						httpPostMethod.releaseConnection();
					}
				}

			/**
			 * /crx/de/index.jsp#/libs/granite/operations
			 * /config/maintenance/granite:daily/granite:RevisionGC
			 */

			parms.clear();

			parms.put("granite.operations.condition.runmode", "crx-disabled");

			HTTPPost.httpPost(
					"http://localhost:"
							+ port
							+ "/crx/de/index.jsp#/libs/granite/operations/config/maintenance/granite:daily/granite:RevisionGC",
					parms, "admin", cqpassword);
		}
		// The closing restart waits two minutes and force-ends the process tree without calling
		// stopService first, then starts the author with the configured password.
		try {
			Thread.sleep(120 * 1000);
		} catch (InterruptedException ex) {
		}

		String cmd = "taskkill /t /f /fi \"SERVICES eq cqAuthor\"";
		append(builder, cmd);
		if (process) {
			pe.execute("cmd /c " + cmd);
		}

		CqUtils.startCQServer("localhost:" + port,
				installDir.getAbsolutePath(),
				"cqAuthor", "admin",
				cqpassword);
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"Service started");

	}

	/**
	 * Add CQ Publish services
	 *
	 * @param mainRoot
	 *            the main root
	 * @param installDir
	 *            File The root installation directory
	 * @param workingDir
	 *            the working dir
	 * @param cpsVersion
	 *            the cps version
	 * @param isHosted
	 *            the is hosted
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param addIfMissing
	 *            boolean If true make sure the service is installed. If not
	 *            install it
	 * @param holder
	 *            the holder
	 * @throws ConfigException
	 */
	public static void addCQPublishServices(final File mainRoot, final File installDir,
			final File workingDir,
			final String serviceAcct, final String servicePswd,
			final boolean addIfMissing, final String cpsVersion,
			final ValueHolder holder, final boolean isHosted) throws ConfigException {
		// Counterpart of addCQAuthorServices for cqPublish, with no cluster or master handling. A
		// cq5.5 upgrade deletes the service, runs the fresh publish setup and migrates accounts;
		// any other existing service is upgraded in place and gets patches from the cq-patches
		// folder; a missing service gets the fresh setup.
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"mainRoot:" + mainRoot);
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"installDir:" + installDir);
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"workingDir:" + workingDir);
		final File eventAppDir = new File(mainRoot.getAbsoluteFile() + "\\"
				+ cpsVersion + "\\CQEventPackage");
		ProcessExecutor pe = new ProcessExecutor();
		StringBuilder builder = new StringBuilder();
		boolean cqExists = false;
		boolean cqRunning = false;
		boolean process = true;
		Map<String, String> parms = new HashMap<String, String>();
		
		// The password comes from the cqauthor group, the same value the author uses.
		String cqpassword = holder.getProperty("cqadminpassword",
				"cqauthor");
		if (cqpassword == null) {
			cqpassword = "admin";
		}
		// The publish port comes from the cqpub group; when null, the upgrade reads it from
		// CQPublishSvc.conf and the fresh setup uses 4503.
		String port = holder.getProperty("CQ_PORT",
				"cqpub");
		
		String adminPort = holder.getProperty("ADMIN_PORT",
				"cps");		
		String adminHost = holder.getProperty("ADMIN_HOST",
				"cps");		
		String prefix = holder.getProperty("DB_PREFIX", 
				"cps");
		String proto = holder.getProperty(
				"ADMIN_PROTOCOL", "cps");
		String cq_old_install_folder = holder.getProperty("CQ_Old_Install_Folder",
				"cqpub");
		if (prefix == null) {
			prefix = getCustomIniValue(workingDir, "DB_PREFIX", "breez");
		}
		
		String helpHost = getHelpHost(holder, workingDir, isHosted);
		cqExists = ServiceUtils.serviceExists("cqPublish");
		cqRunning = ServiceUtils.isServiceRunning("cqPublish");
		// Same Java command rewrite as for the author, with the publish folder suffix cut out of
		// installDir instead.
		final File cqWrapper = new File(installDir, "service-wrapper\\CQPublishSvc.conf");
		String cqWrapperContent;
		if(cqWrapper.exists()){
			cqWrapperContent = IOUtil.readStringFromFile(cqWrapper);
			final String[] cqWrapperArray= cqWrapperContent.split("\\n");
			final String[] cqWrapperArrayNew=new String[cqWrapperArray.length+1];
			for (int i = 0; i < cqWrapperArray.length; i++) { 
				if(cqWrapperArray[i].startsWith("wrapper.java.command")){
					cqWrapperArray[i]="wrapper.java.command="+installDir.getAbsolutePath().replace("AEM\\AEM-Publish","")+cpsVersion+"\\jre\\bin\\java";
				}
				cqWrapperArrayNew[i]=cqWrapperArray[i];
			}
			IOUtil.writeFile(cqWrapper, Arrays.asList(cqWrapperArray));
		}
				
		if (cqExists) {

			String getCQServerVersion = holder.getProperty(
					"cqserverversion",
					"cqpub");

			// check if upgrading from old setup
			if ((getCQServerVersion.equals("cq5.5"))) {

				// Stop, five-second pause and sc delete clear the old registration before
				// install_publish.bat registers cqPublish again.
				ServiceUtils.stopService("cqPublish");
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException ex) {
				}

				if (process) {
					cqExists = ServiceUtils
							.serviceExists("cqPublish");
				}

				// Delete the service
				String cmd = "sc delete cqPublish";
				append(builder, cmd);
				if (process) {
					pe.execute("cmd /c " + cmd);
				}

				// Runs the fresh publish setup with the values resolved above.
				addCQPublishServicesForFresh(mainRoot, installDir, workingDir,
						serviceAcct, servicePswd, addIfMissing, cpsVersion,
						holder, isHosted, adminHost, port, cqpassword,
						helpHost, adminPort, prefix, proto, cqExists);
				InstallLogger.getInstance().log(ServiceHandling.class,
						Level.INFO, "addCQPublishServicesForFresh success");

				// The fresh setup leaves publish running; it is stopped and given two minutes
				// before the account migrations run.
				cqRunning = ServiceUtils
						.isServiceRunning("cqPublish");
				if (cqRunning) {

					ServiceUtils.stopService("cqPublish");
					try {
						Thread.sleep(120 * 1000);
					} catch (InterruptedException ex) {
					}
				}

				// Handling the trusted-credentials
				File repositoryXmlFile = new File(cq_old_install_folder,
						"\\crx-quickstart\\repository\\repository.xml");
				String repositoryXmlContent = IOUtil
						.readStringFromFile(repositoryXmlFile);
				String[] repXmlArray = repositoryXmlContent.split("\\n");
				for (int i = 0; i < repXmlArray.length; i++) {
					if (repXmlArray[i].contains("trust_credentials_attribute")) {
						repXmlArray[i] = "           <!--<param name=\"trust_credentials_attribute\" value=\"trusted-credentials\"/>-->";
						break;
					}
				}

				// All three account paths are migrated on every publish node, in the same order as
				// for the author; a non-zero code stops the rest, and the exception is logged
				// without being rethrown.
				try {

					int retcode = CqUtils.migrateCQAccount(mainRoot
							.getAbsolutePath() + "\\" + cpsVersion,
							installDir.getAbsolutePath(),
							cq_old_install_folder, "/content/connect/c1");

					if (retcode != 0) {
						InstallLogger
								.getInstance()
								.log(ServiceHandling.class, Level.SEVERE,
										"Could not migrate account,/content/connect/c1");
						throw new Exception(
								"Could not migrate account,/content/connect/c1");
					}

					retcode = CqUtils.migrateCQAccount(mainRoot
							.getAbsolutePath() + "\\" + cpsVersion,
							installDir.getAbsolutePath(),
							cq_old_install_folder, "/home/groups/connect/c1");

					if (retcode != 0) {
						InstallLogger.getInstance().log(ServiceHandling.class,
								Level.SEVERE,
								"Could not migrate account,/home/groups/connect/c1");
						throw new Exception(
								"Could not migrate account,/home/groups/connect/c1");
					}

					retcode = CqUtils.migrateCQAccount(mainRoot
							.getAbsolutePath() + "\\" + cpsVersion,
							installDir.getAbsolutePath(),
							cq_old_install_folder, "/home/users/connect/c1");

					if (retcode != 0) {
						InstallLogger
								.getInstance()
								.log(ServiceHandling.class, Level.SEVERE,
										"Could not migrate account,/home/users/connect/c1");
						throw new Exception(
								"Could not migrate account,/home/users/connect/c1");
					}
				} catch (Exception e) {
					e.printStackTrace();
					InstallLogger.getInstance().log(ServiceHandling.class,
							Level.SEVERE, "Exception: " + e.getMessage());
				}

			} else { // else normal upgradation
				// Get service name from services information

				if (port == null) {

					// Same derivation as getCQPublishPort: the text before the first -s of the
					// service command locates CQPublishSvc.conf, and wrapper.app.parameter.9 gives
					// the port, 4503 if the file is absent.
					String cqPublishPath = ServiceUtils
							.servicePathForCQPublish("cqPublish");
					int index = cqPublishPath.indexOf("-s");
					cqPublishPath = cqPublishPath.substring(0, index)
							.replace("\"", "").replace("-s", "").trim();
					File cpPublishFile = new File(cqPublishPath);
					port = getCQPublishSvcConfValue(cpPublishFile.getParentFile(),
							"wrapper.app.parameter.9", "4503");

					InstallLogger.getInstance().log(ServiceHandling.class,
							Level.INFO, "Publish port is " + port);
				}

				// Publish is only started here if it was not already running.
				if (!cqRunning) {

					CqUtils.startCQServer("localhost:" + port,
							installDir.getAbsolutePath(),
							"cqPublish", "admin",
							cqpassword);
				}

				// Hosted installs take the event bundle from the unpacked publish zip tree under
				// workingDir; others take it from eventAppDir.
				if (isHosted) {

					HTTPPost.installBundle(
							"localhost",
							cqpassword,
							port,
							new File(workingDir,
									"\\zip\\CQ\\CQ-Publish\\ConnectAEMEventApp.jar")
									.getAbsolutePath());
				} else {
					HTTPPost.installBundle(
							"localhost",
							cqpassword,
							port,
							new File(eventAppDir, "\\ConnectAEMEventApp.jar")
									.getAbsolutePath());
				}

				try {
					CqUtils.waitForActiveConnectBundle("localhost:" + port,
							"admin", cqpassword);
				} catch (Exception ex) {
					InstallLogger.getInstance().log(ServiceHandling.class,
							Level.INFO, "Exception: " + ex.getMessage());
				}

				if (!isHosted) {
					CqUtils.updateMicrosite("localhost", port, "admin",
							cqpassword, mainRoot);
				}
				InstallLogger
						.getInstance()
						.log(ServiceHandling.class,
								Level.INFO,
								"Microsites updated for publisher. Will now set externalizer settings.");
				String cqPublish = holder.getProperty(
						"CQ_PUBLISH_SERVER", "cqpub");
				String cqAuthor = holder.getProperty(
						"CQ_AUTHOR_SERVER",
						"cqauthor");
				// The publish externalizer uses the publish server for the local role and for the
				// publish entry, and the author server for the author entry.
				HTTPPost.addExternalizerSettings("http://localhost", port,
						"publish", cqPublish, cqPublish, cqAuthor, "admin",
						cqpassword);

				// The tracking configuration points at the publish server's tracker path and is
				// posted to both config folders under /apps/connect.
				parms.clear();
				parms.put("jcr:primaryType", "sling:OsgiConfig");
				parms.put("pageviewstatistics.trackingurl", cqPublish
						+ "/libs/wcm/stats/tracker");

				HTTPPost.httpPost(
						"http://localhost:"
								+ port
								+ "/apps/connect/config.author/com.day.cq.wcm.core.stats.PageViewStatisticsImpl",
						parms, "admin", cqpassword);

				HTTPPost.httpPost(
						"http://localhost:"
								+ port
								+ "/apps/connect/config.publish/com.day.cq.wcm.core.stats.PageViewStatisticsImpl",
						parms, "admin", cqpassword);

				InstallLogger.getInstance().log(ServiceHandling.class,
						Level.INFO, "Externalizer settings updated.");

				InstallLogger.getInstance().log(ServiceHandling.class,
						Level.INFO, "Installing CQ Publish patches");

				File output = null;
				if (isHosted) {
					output = new File(workingDir,
							"zip\\CQ\\CQ-Publish\\crx-quickstart\\repository\\output");

				} else {
					output = new File(installDir,
							"crx-quickstart\\repository\\output");
				}

				// Every file in the cq-patches folder whose name ends in zip or jar is uploaded,
				// in the order File.listFiles returns them, which the platform does not guarantee.
				File patchFolder = new File(output, "cq-patches");

				if (patchFolder.exists() && (patchFolder.listFiles()) != null) {
					for (File newPatch : (patchFolder.listFiles())) {

						if (newPatch.getName().endsWith("zip")
								|| newPatch.getName().endsWith("jar")) {

							InstallLogger.getInstance().log(
									ServiceHandling.class, Level.INFO,
									"updating CQ Publish patch: ["
											+ newPatch.getName() + "]");
							try {
								Thread.sleep(2 * 1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							// Each patch is framed by waits for all bundles to start, so the next
							// upload never lands on a half-started instance; any exception is
							// printed and the next patch is tried.
							try {
								CqUtils.waitForAllBundlesStart("localhost:"
										+ port, "admin", cqpassword);

								Map<String, String> uploadParameters = new HashMap<String, String>();

								// These two hotfix packages are uploaded without forcing
								if (newPatch
										.getName()
										.contains(
												"cq-1ALL-hotfix-NPR-8364-1.0.12.zip")
										|| newPatch
												.getName()
												.contains(
														"cq-ALL-hotfix-NPR-8364-1.0.12.zip")) {
									uploadParameters.put("force", "false");
								} else {
									uploadParameters.put("force", "true");
								}

								HTTPPost.installCQLoad("localhost",
										cqpassword, port,
										newPatch.getAbsolutePath(),
										uploadParameters);
								CqUtils.waitForAllBundlesStart("localhost:"
										+ port, "admin", cqpassword);
								Thread.sleep(5 * 1000);
								
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}

				}

				InstallLogger.getInstance().log(
						ServiceHandling.class,
						Level.INFO,
						"CQ Publish patches installed. Will now restart publish services.");

				// After the patches, publish goes through the stop, two-minute wait, forced kill
				// and start sequence.
				ServiceUtils.stopService("cqPublish");

				try {
					Thread.sleep(120 * 1000);
				} catch (InterruptedException ex) {
				}
				String cmd = "taskkill /t /f /fi \""
						+ "SERVICES eq cqPublish"
						+ "\"";
				append(builder, cmd);
				if (process) {
					pe.execute("cmd /c " + cmd);
				}

				CqUtils.startCQServer("localhost:" + port,
						installDir.getAbsolutePath(),
						"cqPublish", "admin", cqpassword);

				// The log-on account is set after the restart.
				ServiceUtils.setServiceOwner(
						"cqPublish", serviceAcct,
						servicePswd);

			}
		} else {

			// No cqPublish service is registered, so it is either repointed or set up from scratch
			// below.
			append(builder, "SLEEP 5");

			if (process) {
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException ex) {
				}
			}
			
			if (workingDir == null && holder == null) {
				String cmd = "sc config cqPublish"
						+ " binPath= \""
						+ "\\\"" + installDir.getAbsolutePath()
						+ "\\service-wrapper\\CQPublishSvc.exe" + "\\\"";

				if (process) {
					pe.execute(cmd, cmd);

				}

				// Set the Log on user
				ServiceUtils.setServiceOwner(
						"cqPublish", serviceAcct, servicePswd);
			} else {

				// The fresh setup gets cqExists, which is false on this branch.
				addCQPublishServicesForFresh(mainRoot, installDir, workingDir,
						serviceAcct, servicePswd, addIfMissing, cpsVersion,
						holder, isHosted, adminHost, port, cqpassword,
						helpHost, adminPort, prefix, proto, cqExists);
				InstallLogger.getInstance().log(ServiceHandling.class,
						Level.INFO, "addCQPublishServicesForFresh success");

				// Non-hosted installs create the license-account microsite on publish; publish has
				// no master check, so this runs on every node.
				if (!isHosted) {
					parms = new HashMap<String, String>();
					parms.put("action", "create-or-update-microsite");
					parms.put("tgt-parent-path", "/content/connect/c1");
					parms.put("disabled", "false");
					parms.put("account-id", "7");

					HTTPPost.httpPost("http://localhost:" + port
							+ "/content/connect/connect-action", parms,
							"admin", cqpassword);

					InstallLogger.getInstance().log(ServiceHandling.class,
							Level.INFO,
							"Creating microsites in case of license setup");
				}

			}

		}
	}
	
	/**
	 * Reads the database connection settings from the cps group, decrypts the stored password, and
	 * loads the database connection before asking DBProcessing for the host list it returns.
	 */
	private static String[] getHostInfo(ValueHolder holder)
			throws ConfigException {
		String host = holder.getProperty("dbhost",
				"cps");
		String port = holder.getProperty("dbport",
				"cps");
		String dbname = holder.getProperty("dbname",
				"cps");
		String user = holder.getProperty("dbuser",
				"cps");
		String pswd = holder.getProperty("dbpassword",
				"cps");
		pswd = PropertyConstants.decryptProperties(pswd);
		final String encryptedDB = holder.getProperty(
				"DB_ENCRYPTION_METHOD", "cps");
		DBConnection.loadConnection(host, port, dbname, user, pswd, encryptedDB);
		DBProcessing dbProcessing = new DBProcessing();

		return (dbProcessing.getHosts());
	}

	/**
	 * Add FMS services
	 * 
	 * @param mainRoot
	 *            File Directory the main installation is running in
	 * @param installDir
	 *            File The root installation directory
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param addIfMissing
	 *            boolean Passed on as the automatic administration server flag
	 * 
	 * @throws ConfigException
	 */
	public static void addFMSSServices(File mainRoot, File installDir,
			String serviceAcct, String servicePswd, boolean addIfMissing)
			throws ConfigException {
		// Resolves to the five-argument addFMSServices, so addIfMissing is passed as autoFMSAdmin.
		addFMSServices(mainRoot, installDir, serviceAcct, servicePswd, addIfMissing);
	}

	/**
	 * Add STunnel services without a service account
	 * 
	 * @throws ConfigException
	 */
	public static void addSTunnelServices(File installDir)
			throws ConfigException {
		// Runs with no log-on account.
		addSTunnelServices(installDir, null, null, false);
	}

	/**
	 * Add STunnel services
	 * 
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @throws ConfigException
	 */
	public static void addSTunnelServices(File installDir, String serviceAcct,
			String servicePswd) throws ConfigException {
		// Sets the log-on account from the arguments.
		addSTunnelServices(installDir, serviceAcct, servicePswd, true);
	}

	/**
	 * Add STunnel services
	 * 
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param addIfMissing
	 *            boolean If true make sure the service is installed. If not
	 *            install it
	 * @param installDir
	 *            File The root installation directory
	 * @throws ConfigException
	 */
	public static void addSTunnelServices(File installDir, String serviceAcct,
			String servicePswd, boolean addIfMissing) throws ConfigException {
		// Unlike the other services, an existing STunnel is stopped and killed but not deleted; it
		// is repointed with sc config, while a missing one is installed with STunnel.exe -install
		// -quiet.
		ProcessExecutor pe = new ProcessExecutor();
		StringBuilder builder = new StringBuilder();
		boolean sTunnelExists = true;
		boolean process = true;

		// Check if STunnel service exists
		if (process) {
			sTunnelExists = ServiceUtils.serviceExists("STunnel");
		}

		// Stop the STunnel service
		if (sTunnelExists) {
			// Stop the service
			String cmd = "net stop STunnel";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			// Make sure the service process is gone
			cmd = "taskkill /t /f /fi \"SERVICES eq STunnel\"";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}
		}

		append(builder, "SLEEP 5");

		if (process) {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException ex) {
			}
		}

		// Install or update the service if the STunnel folder is present
		File cd = new File(installDir, "STunnel");
		// Installation and the log-on account change both depend on the STunnel folder existing
		// under installDir.
		if (cd.exists()) {
			String cmd = "STunnel.exe -install -quiet";
			if (!sTunnelExists) {
				append(builder, "cd " + cd.getAbsolutePath());
				append(builder, cmd);

				if (process) {
					pe.execute("cmd /c " + cmd, cd);
				}
			} else {
				// Update the Start service path
				cmd = "sc config STunnel"
						+ " binPath= \"" + "\\\"" + cd.getAbsolutePath() + "\\"
						+ cmd + "\\\"" + "\"";
				// For C:\I\STunnel the command reads sc config STunnel binPath=
				// "\"C:\I\STunnel\STunnel.exe -install -quiet\"", the escaped quotes sitting
				// inside the outer quoted value.
				append(builder, cmd);
				if (process) {
					pe.execute(cmd, cmd);
				}
			}

			// Set the service log on user
			ServiceUtils.setServiceOwner("STunnel", serviceAcct,
					servicePswd);
		}
	}

	/**
	 * Add CPS services without a service account
	 * 
	 * @param mainRoot
	 *            File Directory the main installation is running in
	 * @param installDir
	 *            File Root directory of CPS install
	 * @param isCluster
	 *            boolean if this is is cluster
	 * @throws ConfigException
	 */
	public static void addCPSServices(File mainRoot, File installDir,
			boolean isCluster, final ValueHolder holder) throws ConfigException {
		// Runs with no log-on account and addIfMissing false.
		addCPSServices(mainRoot, installDir, null, null, false, isCluster, holder);
	}

	/**
	 * Add CPS services
	 * 
	 * @param mainRoot
	 *            File Directory the main installation is running in
	 * @param installDir
	 *            File Root directory of CPS install
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param isCluster
	 *            boolean if this is is cluster
	 * @throws ConfigException
	 */
	public static void addCPSServices(File mainRoot, File installDir,
			String serviceAcct, String servicePswd, boolean isCluster,
			final ValueHolder holder) throws ConfigException {
		// Runs with the given account and addIfMissing set to true.
		addCPSServices(mainRoot, installDir, serviceAcct, servicePswd, true, isCluster, holder);
	}
	
	public static void addACTSServices(File mainRoot, File installDir,
			String serviceAcct, String servicePswd, boolean isCluster,
			final ValueHolder holder) throws ConfigException {
		// Delegates with addIfMissing set to true to the seven-argument addACTSServices.
		addACTSServices(mainRoot, installDir, serviceAcct, servicePswd, true, isCluster, holder);
	}

	/**
	 * Add CP services
	 * 
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param addIfMissing
	 *            boolean If true make sure the service is installed. If not
	 *            install it
	 * @param isCluster
	 * 
	 * @param installDir
	 *            File The root installation directory
	 * @throws ConfigException
	 */
	public static void addCPSServices(File mainRoot, File installDir,
			String serviceAcct, String servicePswd, boolean addIfMissing,
			boolean isCluster, final ValueHolder holder) throws ConfigException {
		// Reinstalls the ConnectPro service. An existing one is stopped, killed by service filter
		// and by image name, and deleted; a new install first gets msxml.msi. ConnectProSvc.exe -i
		// then registers it from appserv\conf\ConnectProSvc.conf, and the log-on account, the
		// cluster environment variable, the version file and the runtime installers follow.
		ProcessExecutor pe = new ProcessExecutor();
		StringBuilder builder = new StringBuilder();
		boolean connectProExists = true;
		boolean process = true;

		// Check if the ConnectPro service exists
		if (process) {
			connectProExists = ServiceUtils.serviceExists("ConnectPro");
		}

		// The old service command is captured before sc delete removes it; updateProperties uses
		// it to find the previous version and root when versionfile.txt has none, and records
		// installDir's folder name as the new version, so C:\Root\v1 becomes
		// cps.current.version=v1.
		String oldServicePath = null;
		if (connectProExists) {

			// get service path
			oldServicePath = ServiceUtils
					.servicePath("ConnectPro");

			// Stop the service
			String cmd = "net stop ConnectPro";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			// Make sure the service process is gone
			cmd = "taskkill /t /f /fi \"SERVICES eq ConnectPro"
					+ "\"";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			// ConnectProSvc.exe is also killed by image name, which catches a process that is no
			// longer tied to the service.
			cmd = "taskkill /t /f /im ConnectProSvc.exe";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			// Delete the service
			cmd = "sc delete ConnectPro";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

		}
		
		append(builder, "SLEEP 5");

		if (process) {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException ex) {
			}
		}

		// msxml.msi is only installed when no ConnectPro service existed; /qn runs msiexec with no
		// UI and REBOOT=REALLYSUPPRESS keeps it from restarting the machine.
		if (!connectProExists) {
			File file = new File(installDir, "appserv\\win32\\builder\\producer\\msxml.msi");
			if (file.exists()) {
				String cmd = "msiexec /i " + '"' + file.getAbsolutePath() + '"' 
						+ " /qn REBOOT=REALLYSUPPRESS";
				append(builder, cmd);
				if (process) {
					pe.execute("cmd /c " + cmd);
				}
			}
		}

		// Install the service if its configuration is present
		File file = new File(installDir, "appserv\\conf\\ConnectProSvc.conf");
		File cd = new File(installDir, "appserv");
		// Registration runs from the appserv folder and takes the quoted conf path, the same
		// pattern as the telephony service.
		String cmd = "ConnectProSvc.exe -i " + '"' + file.getAbsolutePath() + '"';
		
		if (file.exists()) {
			append(builder, "cd " + cd.getAbsolutePath());
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd, cd);
			}
		}

		// Set the service log on user
		ServiceUtils.setServiceOwner("ConnectPro", serviceAcct,
				servicePswd);

		// In a cluster, CONNECT_HOME is set machine-wide with setx -m when it is missing or
		// differs, case-insensitively, from installDir; setx only affects processes started
		// afterwards.
		if (isCluster) {
			if (IOUtil.getEnvVariable("CONNECT_HOME") != null) {
				if (!installDir.getAbsolutePath().equalsIgnoreCase(
						IOUtil.getEnvVariable("CONNECT_HOME"))) {
					cmd = "setx CONNECT_HOME "
							+ installDir.getAbsolutePath() + " -m";
					append(builder, cmd);
					if (process) {
						pe.execute(
								cmd,
								"setx CONNECT_HOME "
										+ installDir.getAbsolutePath() + " -m");
					}
				}
			} else {
				cmd = "setx CONNECT_HOME "
						+ installDir.getAbsolutePath() + " -m";
				append(builder, cmd);
				if (process) {
					pe.execute(cmd, "setx CONNECT_HOME "
							+ installDir.getAbsolutePath() + " -m");
				}
			}
		}

		// we need to update version values so we can do rollback.
		updateProperties(mainRoot, "cps", installDir.getName(), installDir,oldServicePath);

		// Install the Visual C++ runtimes
		if (new File(installDir, "vcredist_x64.exe")
				.exists()) {
				    // The runtime installer runs quietly without a restart from installDir; a
				    // missing installer is only logged at SEVERE and the install goes on.
				    cmd = "vcredist_x64.exe /q /norestart";
				append(builder, "cd "
							+ installDir.getAbsolutePath());
				append(builder, cmd);
			if (process) {
								InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
								 "vcredist_x64.exe execution starting"); pe.execute("cmd /c " + cmd, installDir);
			}
		} else {
			// failed to find vcredist_x64.exe
			InstallLogger
					.getInstance()
					.log(ServiceHandling.class,
							Level.SEVERE,
							"vcredist_x64.exe not found at - [" + installDir + "]");
		 }
		 
		// The 2010 x86 runtime follows the same pattern.
		if (new File(installDir, "vcredist_x86_2010.exe")
				.exists()) {
				    cmd = "vcredist_x86_2010.exe /q /norestart";
				append(builder, "cd "
							+ installDir.getAbsolutePath());
				append(builder, cmd);
			if (process) {
								InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
								 "vcredist_x86_2010.exe execution starting"); pe.execute("cmd /c " + cmd, installDir);
			}
		} else {
			// failed to find vcredist_x86_2010.exe
			InstallLogger
					.getInstance()
					.log(ServiceHandling.class,
							Level.SEVERE,
							"vcredist_x86_2010.exe not found at - [" + installDir + "]");
		 }
     }


	/**
	 * Add ACTS services
	 * 
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param addIfMissing
	 *            boolean If true make sure the service is installed. If not
	 *            install it
	 * @param isCluster
	 * 
	 * @param installDir
	 *            File The root installation directory
	 * @throws ConfigException
	 */
	public static void addACTSServices(File mainRoot, File installDir,
			String serviceAcct, String servicePswd, boolean addIfMissing,
			boolean isCluster, final ValueHolder holder) throws ConfigException {
		// Reinstalls the ACTS service. The existing one is stopped, killed and deleted, three
		// runtime installers run, ConnectorMaster.exe -i registers it again, and config.ini ports
		// are rewritten before the log-on account and startup type are set.
		InstallLogger.getInstance().log(ServiceHandling.class, Level.SEVERE,
				"##### Start addACTSServices####");
		ProcessExecutor pe = new ProcessExecutor();
		StringBuilder builder = new StringBuilder();
		boolean actsExists = true;
		boolean process = true;

		// Check if the ACTS service exists
		if (process) {
			// The existence check uses ACTS while the stop and delete commands use acts; Windows
			// service names are not case-sensitive.
			actsExists = ServiceUtils.serviceExists("ACTS");
		}

		String oldServicePath = null;
		if (actsExists) {

			// get service path
			oldServicePath = ServiceUtils
					.servicePath("acts");

			// Stop the service
			String cmd = "net stop acts";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			// Make sure the service process is gone
			cmd = "taskkill /t /f /fi \"SERVICES eq acts"
					+ "\"";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}
			// ConnectorMaster.exe is also killed by image name, in case it outlived the service.
			cmd = "taskkill /t /f /im ConnectorMaster.exe";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}
			// Delete the service
			cmd = "sc delete acts";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

		}

		append(builder, "SLEEP 5");

		if (process) {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException ex) {
			}
		}

		// Install the Visual C++ runtimes
		 if (new File(installDir, "vcredist_x86_2013.exe")
		         .exists()) {
		            // Runtimes run in this order: x86 2013, x64 2015, x64 2013, each quiet and
		            // without a restart, each skipped with a SEVERE log when absent.
		            String cmd = "vcredist_x86_2013.exe /q /norestart";
		            append(builder, "cd "
		                     + installDir.getAbsolutePath());
		            append(builder, cmd);
		     if (process) {
		                     InstallLogger.getInstance().log(ServiceHandling.class,
		                             Level.INFO,
		                             "vcredist_x86_2013.exe execution starting");
		             pe.execute("cmd /c " + cmd, installDir);
		     }
		 } else {
		     // failed to find vcredist_x86_2013.exe
		     InstallLogger
		             .getInstance()
		             .log(ServiceHandling.class,
		                     Level.SEVERE,
		                     "vcredist_x86_2013.exe not found at - ["
		                             + installDir + "]");
		 }
		 
		 if (new File(installDir, "vcredist_x64_2015.exe")
		         .exists()) {
		         String cmd = "vcredist_x64_2015.exe /q /norestart";
		            append(builder, "cd "
		                     + installDir.getAbsolutePath());
		            append(builder, cmd);
		     if (process) {
		                     InstallLogger.getInstance().log(ServiceHandling.class,
		                             Level.INFO,
		                             "vcredist_x64_2015.exe execution starting");
		             pe.execute("cmd /c " + cmd, installDir);
		     }
		 } else {
		     // failed to find vcredist_x64_2015.exe
		     InstallLogger
		             .getInstance()
		             .log(ServiceHandling.class,
		                     Level.SEVERE,
		                     "vcredist_x64_2015.exe not found at - ["
		                             + installDir + "]");
		 }
		 
		 if (new File(installDir, "vcredist_x64_2013.exe")
		         .exists()) {
		         String cmd = "vcredist_x64_2013.exe /q /norestart";
		            append(builder, "cd "
		                     + installDir.getAbsolutePath());
		            append(builder, cmd);
		     if (process) {
		                     InstallLogger.getInstance().log(ServiceHandling.class,
		                             Level.INFO,
		                             "vcredist_x64_2013.exe execution starting");
		             pe.execute("cmd /c " + cmd, installDir);
		     }
		 } else {
		     // failed to find vcredist_x64_2013.exe
		     InstallLogger
		             .getInstance()
		             .log(ServiceHandling.class,
		                     Level.SEVERE,
		                     "vcredist_x64_2013.exe not found at - ["
		                             + installDir + "]");
		 }

		InstallLogger.getInstance().log(ServiceHandling.class, Level.SEVERE,
				"##### Start ACTS installation####");
		// Install the service if the executable is present
		File file = new File(installDir, "ACTS\\ConnectorMaster.exe");
		File cd = new File(installDir, "ACTS");
		// Registration runs from the ACTS folder, only when ConnectorMaster.exe is there.
		String cmd = "ConnectorMaster.exe -i";

		if (file.exists()) {
			InstallLogger.getInstance().log(ServiceHandling.class, Level.SEVERE,
					"Found ACTS Folder");
			append(builder, "cd " + cd.getAbsolutePath());
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd, cd);

			}
			InstallLogger.getInstance().log(ServiceHandling.class, Level.SEVERE,
					"Found ACTS Folder");
		}

		// ACTS_ADMIN_PORT and ACTS_WS_PORT from the cps group replace the httpport= and wsport=
		// lines of ACTS\config.ini.
		File actsConfigFile = new File(installDir, "ACTS\\config.ini");
		try {
			if (actsConfigFile.exists()) {

				String actsHttpPort = holder.getProperty(
						"ACTS_ADMIN_PORT", "cps");
				String actsWSPort = holder.getProperty(
						"ACTS_WS_PORT", "cps");

				if (actsHttpPort != null || actsWSPort != null) {
					String actsConfigContent = IOUtil
							.readStringFromFile(actsConfigFile);
					final String[] actsConfigArray = actsConfigContent
							.split("\\n");

					if (!actsHttpPort.contains("80")
							|| !actsHttpPort.contains("8080")
							|| !actsWSPort.contains("9002")) {
						// A line beginning with httpport becomes httpport= followed by the admin
						// port, for example httpport=8081; a wsport line is handled the same way.
						for (int i = 0; i < actsConfigArray.length; i++) {
							if (actsConfigArray[i].startsWith("httpport")
									&& actsHttpPort != null) {
								actsConfigArray[i] = "httpport="
										+ actsHttpPort;
							}

							if (actsConfigArray[i].startsWith("wsport")
									&& actsWSPort != null) {
								actsConfigArray[i] = "wsport="
										+ actsWSPort;
							}
						}

						IOUtil.writeFile(actsConfigFile,
								Arrays.asList(actsConfigArray));

						InstallLogger.getInstance().log(
								ServiceHandling.class, Level.SEVERE,
								"Modified ACTS Config.ini");

					}

				}
			}

		}

		catch (Exception e) {

			// Any exception while editing config.ini is logged and the install still sets the
			// log-on account and startup type.
			InstallLogger.getInstance().log(ServiceHandling.class, Level.SEVERE,
					"Modifying ACTS Config.ini failed");
		}

		ServiceUtils.setServiceOwner("ACTS", serviceAcct,
				servicePswd);
		// The startup type is set through ServiceUtils after the log-on account.
		ServiceUtils.setServiceStartupType("ACTS");
	}

	/**
	 * Add fMS services with automatic Administration server
	 * 
	 * @param mainRoot
	 *            File Directory the main installation is running in
	 * @param installDir
	 *            File The root installation directory
	 * @throws ConfigException
	 */
	public static void addFMSServices(File mainRoot, File installDir)
			throws ConfigException {
		// Runs with no account, autoFMSAdmin true and addIfMissing false.
		addFMSServices(mainRoot, installDir, null, null, true, false);
	}

	/**
	 * Add fMS services
	 * 
	 * @param mainRoot
	 *            File Directory the main installation is running in
	 * @param installDir
	 *            File The root installation directory
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param autoFMSAdmin
	 *            boolean whether the administration server starts automatically
	 * @throws ConfigException
	 */
	public static void addFMSServices(File mainRoot, File installDir,
			String serviceAcct, String servicePswd, boolean autoFMSAdmin)
			throws ConfigException {
		// Delegates with addIfMissing set to true.
		addFMSServices(mainRoot, installDir, serviceAcct, servicePswd, autoFMSAdmin, true);
	}

	/**
	 * Add fMS services
	 * 
	 * @param mainRoot
	 *            File Directory the main installation is running in
	 * @param installDir
	 *            File The root installation directory
	 * @param serviceAcct
	 *            String the user to run under
	 * @param servicePswd
	 *            String the password of the user to run under
	 * @param addIfMissing
	 *            boolean If true make sure the service is installed. If not
	 *            install it
	 * @throws ConfigException
	 */

	public static void addFMSServices(File mainRoot, File installDir,
			String serviceAcct, String servicePswd, boolean autoFMSAdmin,
			boolean addIfMissing) throws ConfigException {
		// Re-registers the media server and its administration service under the AMS names. It
		// detects old FMS or new AMS registrations, recovers the old admin user and password when
		// FMSAdmin exists, stops and kills every variant, and deletes the old services if the
		// registry shows no installed product. It then registers or repoints AMSAdmin and AMS,
		// initialises a new AMS, and records ams version data.
		ProcessExecutor pe = new ProcessExecutor();
		StringBuilder builder = new StringBuilder();
		boolean fmsExists = true;
		boolean fmsAdminExists = true;
		boolean process = true;

		boolean migratingFMSToAMS = false;
		String oldFMSUser = null;
		String oldFMSPassword = null;

		// Check if fms service exists
		if (process) {
			// Each service counts as present under either name, so the stop and kill steps below
			// run for old and new installs alike.
			fmsExists = ServiceUtils.serviceExists("FMS");
			if (!fmsExists) {
				fmsExists = ServiceUtils.serviceExists("AMS");
			}

			// Only an existing FMSAdmin starts the migration and the credential lookup; with only
			// AMSAdmin or neither, migratingFMSToAMS stays false.
			fmsAdminExists = ServiceUtils.serviceExists("FMSAdmin");

			if (!fmsAdminExists) {
				fmsAdminExists = ServiceUtils
						.serviceExists("AMSAdmin");

				migratingFMSToAMS = false;
			} else {
				try {
					InstallLogger
							.getInstance()
							.log(ServiceHandling.class, Level.INFO, "Fms ro AMS migraiton is needed. Will check if password needs to be set again.");
					migratingFMSToAMS = true;

					String l_FMSAdminServicePath = ServiceUtils
							.servicePath("FMSAdmin");
					// The config files are found relative to the FMSAdmin executable: a quoted
					// image path C:\Srv\fms\win32\FMSAdmin.exe gives parent C:\Srv\fms\win32, so
					// hosted.ini resolves to C:\Srv\appserv\conf\hosted.ini.
					File l_configFile = new File(new File(
							l_FMSAdminServicePath.replace("\"", "")).getParent()
							+ "\\..\\..\\appserv\\conf\\hosted.ini");
					if (l_configFile.exists()) {
						FileInputStream l_fs = null;
						try {
							Properties l_hosted = new Properties();
							l_fs = new FileInputStream(l_configFile);
							l_hosted.load(l_fs);
							if (l_hosted.containsKey("DEFAULT_FCS_USER")) {
								oldFMSUser = l_hosted
										.getProperty("DEFAULT_FCS_USER");
								InstallLogger
										.getInstance()
										.log(ServiceHandling.class,
												Level.INFO,
												"Loading FMS username from hosted.ini");
							}
							if (l_hosted.containsKey("DEFAULT_FCS_PASSWORD")) {
								oldFMSPassword = l_hosted
										.getProperty("DEFAULT_FCS_PASSWORD");
								InstallLogger
										.getInstance()
										.log(ServiceHandling.class,
												Level.INFO,
												"Loading FMS password from hosted.ini");
							}
						} catch (Exception e) {
							InstallLogger
									.getInstance()
									.log(ServiceHandling.class,
											Level.SEVERE,
											e,
											"Could not load hosted.ini to read FCS_DEFAULT_VALUE. "
													+ "This value would have been used to set as AMS password for future. "
													+ "Ignoring this exception.");
						} finally {
							try {
								l_fs.close();
							} catch (IOException e) {
								InstallLogger
										.getInstance()
										.log(ServiceHandling.class,
												Level.SEVERE,
												e,
												"Could not close file stream to hosted.ini. Ignoring this exception.");
							}
						}
					}

					// custom.ini is read after hosted.ini, so any DEFAULT_FCS_USER or
					// DEFAULT_FCS_PASSWORD it holds replaces the hosted values.
					l_configFile = new File(new File(
							l_FMSAdminServicePath.replace("\"", "")).getParent()
							+ "\\..\\..\\custom.ini");
					if (l_configFile.exists()) {
						FileInputStream l_fs = null;
						try {
							Properties l_custom = new Properties();
							l_fs = new FileInputStream(l_configFile);
							l_custom.load(l_fs);
							if (l_custom.containsKey("DEFAULT_FCS_USER")) {
								InstallLogger
										.getInstance()
										.log(ServiceHandling.class,
												Level.INFO,
												"Loading FMS username from custom.ini");
								oldFMSUser = l_custom
										.getProperty("DEFAULT_FCS_USER");
							}
							if (l_custom.containsKey("DEFAULT_FCS_PASSWORD")) {
								InstallLogger
										.getInstance()
										.log(ServiceHandling.class,
												Level.INFO,
												"Loading FMS password from custom.ini");
								oldFMSPassword = l_custom
										.getProperty("DEFAULT_FCS_PASSWORD");
							}
						} catch (Exception e) {
							InstallLogger
									.getInstance()
									.log(ServiceHandling.class,
											Level.SEVERE,
											e,
											"Could not load custom.ini to read FCS_DEFAULT_VALUE. "
													+ "This value would have been used to set as AMS password for future. "
													+ "Ignoring this exception.");
						} finally {
							try {
								l_fs.close();
							} catch (IOException e) {
								InstallLogger
										.getInstance()
										.log(ServiceHandling.class,
												Level.SEVERE,
												e,
												"Could not close file stream to custom.ini. Ignoring this exception.");
							}
						}
					}

					// comserv\conf\config.ini is only consulted when no password was found yet,
					// and it may replace the user as well.
					if (oldFMSPassword == null) {
						l_configFile = new File(new File(
								l_FMSAdminServicePath.replace("\"", ""))
								.getParent()
								+ "\\..\\..\\comserv\\conf\\config.ini");
						if (l_configFile.exists()) {
							FileInputStream l_fs = null;
							try {
								Properties l_custom = new Properties();
								l_fs = new FileInputStream(l_configFile);
								l_custom.load(l_fs);
								if (l_custom.containsKey("DEFAULT_FCS_USER")) {
									InstallLogger
											.getInstance()
											.log(ServiceHandling.class,
													Level.INFO,
													"Loading FMS username from custom.ini");
									oldFMSUser = l_custom
											.getProperty("DEFAULT_FCS_USER");
								}
								if (l_custom.containsKey("DEFAULT_FCS_PASSWORD")) {
									InstallLogger
											.getInstance()
											.log(ServiceHandling.class,
													Level.INFO,
													"Loading FMS password from custom.ini");
									oldFMSPassword = l_custom
											.getProperty("DEFAULT_FCS_PASSWORD");
								}
							} catch (Exception e) {
								InstallLogger
										.getInstance()
										.log(ServiceHandling.class,
												Level.SEVERE,
												e,
												"Could not load config.ini to read FCS_DEFAULT_VALUE. "
														+ "This value would have been used to set as AMS password for future. "
														+ "Ignoring this exception.");
							} finally {
								try {
									l_fs.close();
								} catch (IOException e) {
									InstallLogger
											.getInstance()
											.log(ServiceHandling.class,
													Level.SEVERE,
													e,
													"Could not close file stream to config.ini. Ignoring this exception.");
								}
							}
						}
					}

				} catch (Exception e) {
					// Any failure resets the flag and both values, so no password reset is
					// attempted later.
					InstallLogger
							.getInstance()
							.log(ServiceHandling.class,
									Level.SEVERE,
									e,
									"Exception while eading old config. "
											+ "User will need to set AMS admin password manually.");
					migratingFMSToAMS = false;
					oldFMSUser = null;
					oldFMSPassword = null;
				}
			}
		}

		// Stop the services

		if (fmsAdminExists) {
			// Both old and new administration services are stopped and killed by service filter
			// and by image name, since either may be the registered one.
			String cmd = "net stop FMSAdmin";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			cmd = "net stop AMSAdmin";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			// Make sure the service processes are gone
			cmd = "taskkill /t /f /fi \"SERVICES eq FMSAdmin\"";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			cmd = "taskkill /t /f /im FMSAdmin.exe";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			cmd = "taskkill /t /f /fi \"SERVICES eq AMSAdmin\"";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			cmd = "taskkill /t /f /im AMSAdmin.exe";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}
		}

		// The media server gets the same treatment under the FMS and AMS names, including their
		// master executables.
		if (fmsExists) {
			String cmd = "net stop FMS";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			// Make sure the service process is gone
			cmd = "taskkill /t /f /fi \"SERVICES eq FMS"
					+ "\"";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}
			cmd = "taskkill /t /f /im FMSMaster.exe";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			cmd = "net stop AMS";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}

			// Make sure the service process is gone
			cmd = "taskkill /t /f /fi \"SERVICES eq AMS"
					+ "\"";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}
			cmd = "taskkill /t /f /im AMSMaster.exe";
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}
		}

		append(builder, "SLEEP 5");

		if (process) {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException ex) {
			}
		}

		// start stays empty unless a new AMSAdmin is created with autoFMSAdmin set.
		String start = "";

		File file = new File(installDir, "comserv\\win32\\AMSAdmin.exe");

		// Replace the old services when the registered product is not found

		boolean replaceFMS = false;
		// The uninstall registry entry is only read when an old service was found; a missing or
		// blank DisplayName sets replaceFMS, which deletes both service name variants so they are
		// created again below.
		if (fmsAdminExists || fmsExists) {
			String displayName = WindowsRegistry
					.readRegistry(
							"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{9A25302D-30C0-39D9-BD6F-21E6EC160475}",
							"DisplayName");

			if (displayName == null || displayName.trim().length() == 0) {
				replaceFMS = true;
			}
		}

		if (replaceFMS) {
			fmsAdminExists = false;

			// These deletions run directly through ProcessExecutor and are not added to the
			// transcript.
			String cmd = "sc delete FMSAdmin";
			pe.execute("cmd /c " + cmd);

			cmd = "sc delete AMSAdmin";
			pe.execute("cmd /c " + cmd);
		}

		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"migratingFMSToAMS = " + migratingFMSToAMS);
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"oldFMSUser = " + oldFMSUser);
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"Is oldFMSPassword null - " + (oldFMSPassword == null));

		// The old credentials are written into the new administration server only during a
		// migration where both user and password were recovered.
		if (migratingFMSToAMS && oldFMSUser != null && oldFMSPassword != null) {
			// Change AMS admin password to old FMS password
			InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
					"Setting old password for " + oldFMSUser);
			// The command calls AMSAdmin.exe with -console, -user and -password, using the
			// recovered values as they were read.
			String cmd = file.getAbsolutePath() + " -console " + "-user "
					+ oldFMSUser + " -password " + oldFMSPassword;
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd);
			}
		}

		// sc needs a space after each option= token, which is why binPath= and DisplayName= are
		// each followed by a space in the commands below.
		if (!fmsAdminExists) {
			if (file.exists()) {

				if (autoFMSAdmin) {
					start = " start= auto";
				}
				// A new AMSAdmin is registered with its quoted executable path and display name,
				// followed by start= auto when autoFMSAdmin is set, then given a description.
				String cmd = "sc create AMSAdmin"
						+ " binPath= \"" + file.getAbsolutePath()
						+ "\" DisplayName= \""
						+ "Adobe Media Administration Server" + "\""
						+ start;

				append(builder, cmd);
				if (process) {
					pe.execute("cmd /c " + cmd);
				}

				cmd = "sc description AMSAdmin \"Adobe Media Administration Server\"";
				append(builder, cmd);
				if (process) {
					pe.execute("cmd /c " + cmd);
				}
			}
		} else {
			// start is only assigned in the create branch, so here it is empty and only binPath
			// and the display name are passed to sc config.
			String cmd = "sc config AMSAdmin"
					+ " binPath= \"" + file.getAbsolutePath()
					+ "\" DisplayName= \""
					+ "Adobe Media Administration Server" + "\""
					+ start;

			append(builder, cmd);
			if (process) {
				pe.execute(cmd, cmd);
			}
		}

		// Set the service log on user
		ServiceUtils.setServiceOwner("AMSAdmin",
				serviceAcct, servicePswd);

		// Install FMS service

		if (replaceFMS) {
			// Clearing fmsExists sends the flow into the create branch below after both media
			// service names were deleted.
			fmsExists = false;
			String cmd = "sc delete FMS";
			pe.execute("cmd /c " + cmd);

			cmd = "sc delete AMS";
			pe.execute("cmd /c " + cmd);
		}

		// file now points at AMSMaster.exe, which the create and config branches below register.
		file = new File(installDir, "comserv\\win32\\AMSMaster.exe");

		File cd = new File(installDir, "comserv\\win32");
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"vcredist_x64 Run Folder=" + cd.getAbsolutePath());
		// Each runtime installer is run from comserv\win32 with nested /q:a and /c: switches that
		// end in a silent msiexec install of vcredist.msi.
		if (new File(cd, "vcredist_x64.exe").exists()) {
			String cmd = "vcredist_x64.exe /q:a " + "/c:\"vcredist_x64.exe"
					+ " /q:a " + "/c:\"\"msiexec /i vcredist.msi /qn\"\" \"";
			append(builder, "cd " + cd.getAbsolutePath());
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd, cd);
			}
		}
		if (new File(cd, "vcredist_2005_sp1_x86.exe")
				.exists()) {
			String cmd = "vcredist_2005_sp1_x86.exe /q:a "
					+ "/c:\"vcredist_2005_sp1_x86.exe" + " /q:a "
					+ "/c:\"\"msiexec /i vcredist.msi /qn\"\" \"";
			append(builder, "cd " + cd.getAbsolutePath());
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd, cd);
			}
		}

		// A new AMS is registered for automatic start, described, and after a two-second pause
		// initialised through AMSMaster.exe.
		if (!fmsExists) {
			if (file.exists()) {
				String cmd = "sc create AMS"
						+ " binPath= \"" + file.getAbsolutePath()
						+ "\" DisplayName= \""
						+ "Adobe Media Server" + "\"" + " start= auto";
				append(builder, cmd);
				if (process) {
					pe.execute("cmd /c " + cmd);
				}

				cmd = "sc description AMS \"Adobe Media Server (AMS)\"";
				append(builder, cmd);
				if (process) {
					pe.execute("cmd /c " + cmd);
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
				}

				// The executable path is quoted so spaces in installDir do not split it; each run
				// gets 60 seconds through executeCommandLine.
				cmd = "cmd /c " + "\"" + installDir
						+ "\\comserv\\win32\\AMSMaster.exe"
						+ "\" -console -initialize";
				append(builder, cmd);
				if (process) {
					InstallLogger.getInstance().log(ServiceHandling.class,
							Level.INFO, cmd);

					// Retry until the initialization finishes within the timeout
					while (!executeCommandLine(cmd, 60)) {

					}

				}

			}
		} else {
			// An existing AMS only has its binPath repointed.
			String cmd = "sc config AMS binPath= \""
					+ file.getAbsolutePath() + "\"";

			append(builder, cmd);
			if (process) {
				pe.execute(cmd, cmd);
			}
		}

		// Set the service log on user
		ServiceUtils.setServiceOwner("AMS", serviceAcct,
				servicePswd);
		// No old service path is passed, so previous ams values come only from entries already in
		// versionfile.txt.
		updateProperties(mainRoot, "ams", installDir.getName(), installDir, null);
	}

	/**
	 * Set the log on account of the FMG service
	 * @param mainRoot
	 * 			File Directory the main installation is running in
	 * @param installDir
	 * 			File The root installation directory
	 * @param serviceAcct
	 * 			String The user name to run the service as
	 * @param servicePswd
	 * 			String The password for the service user
	 * @throws ConfigException
	 */
	public static void addFMGAccount(File mainRoot, File installDir,
			String serviceAcct, String servicePswd, boolean isCluster,
			String oldServicePath) throws ConfigException {
		// Stops FMG if it is registered, sets its log-on account and records fmg version data;
		// this method neither registers nor deletes the service.
		ProcessExecutor pe = new ProcessExecutor();
		boolean fmgExists = true;

		// Check if fmg service exists
		fmgExists = ServiceUtils.serviceExists("FMG");

		// Stop the services
		if (fmgExists) {
			ServiceUtils.stopService("FMG");
		}

		try {
			Thread.sleep(1 * 1000);
		} catch (InterruptedException ex) {
		}

		// Set the service log on user
		ServiceUtils.setServiceOwner("FMG", serviceAcct,
				servicePswd);

		if (isCluster) {
			String cmd = "setx CONNECT_HOME " + " -m";
			pe.execute(cmd);
		}

		// oldServicePath lets updateProperties fill in the previous fmg version and folder through
		// getFMGOldVersion and getFMGOldPath when versionfile.txt has no fmg entries.
		updateProperties(mainRoot, "fmg", installDir.getName(), installDir,
				oldServicePath);
	}

	/**
	 * Start our Services
	 * @param isHosted
	 * 			boolean Are we installing the hosted version
	 * @throws ConfigException
	 */
	public static void startServices(boolean isHosted) throws ConfigException {
		
		// Start our services
		ServiceUtils.startService("FMS");
		// Both old and new media server names are started because either may be registered; the
		// administration services are only started for hosted installs.
		ServiceUtils.startService("AMS");

		if (isHosted) {
			ServiceUtils.startService("FMSAdmin");
			ServiceUtils.startService("AMSAdmin");
		}

		ServiceUtils.startService("STunnel");
		ServiceUtils.startService("ConnectPro");
		ServiceUtils.startService("CPTelephonyService");
		ServiceUtils.startService("cqAuthor");
		ServiceUtils.startService("cqPublish");

		// Let things settle
		try {
			// FMG and ACTS are started after a five-second pause that follows the other services.
			Thread.sleep(5 * 1000);
		} catch (Exception ignore) {
		}
		
		ServiceUtils.startService("FMG");
		ServiceUtils.startService("ACTS");
	}

	/**
	 * Runs commandLine as a separate process and reports whether it ended within timeoutSec
	 * seconds; the exit code itself is not checked. A failure to start the process becomes a
	 * ConfigException with ERR_TEMP_CODE.
	 */
	private static boolean executeCommandLine(final String commandLine,
			final long timeoutSec) throws ConfigException {

		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"Process Command");
		Runtime runtime = Runtime.getRuntime();
		Process process = null;

		try {
			process = runtime.exec(commandLine);
		} catch (Exception ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
		Worker worker = new Worker(process);
		worker.start();
		try {
			// join waits at most timeoutSec * 1000 milliseconds, 60000 for the AMS initialisation,
			// then control returns whether or not the process ended.
			worker.join(timeoutSec * 1000);
			// exit stays null until waitFor returns inside Worker, so a non-null value means the
			// process ended in time.
			if (worker.exit != null) {
				return true;
			} else {
				InstallLogger.getInstance().log(ServiceHandling.class,
						Level.INFO, "Time out");
				return false;
			}
		} catch (InterruptedException ex) {
			// On interrupt the worker is interrupted, the caller's interrupt flag is restored, and
			// the attempt counts as not finished.
			worker.interrupt();
			Thread.currentThread().interrupt();
			InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
					ex, "Interrupt");
			return false;
		} finally {
			// The process is destroyed on every exit path; after a timeout this ends the
			// still-running command before the caller tries again.
			process.destroy();

		}
	}

	/**
	 * Helper thread that blocks on Process.waitFor so the caller can wait on it with a timeout.
	 */
	private static class Worker extends Thread {
		private final Process process;
		/**
		 * Exit code, null until the process ends; it is written by this thread and read by
		 * executeCommandLine after join.
		 */
		private Integer exit;

		private Worker(Process process) {
			this.process = process;
		}

		public void run() {
			try {
				exit = process.waitFor();
			} catch (InterruptedException ignore) {
				return;
			}
		}
	}

	/**
	 * Adds text and a \n\r pair, in that order, to a transcript builder.
	 */
	private static void append(StringBuilder build, String text) {
		build.append(text);
		build.append("\n\r");
	}

	/**
	 * Add tomcat for CQ
	 * @param installDir
	 * 			File Root installation directory
	 * @param addIfMissing
	 * 			boolean Install if missing
	 * @throws ConfigException
	 */
	public static void addTomcat(File installDir, boolean addIfMissing)
			throws ConfigException {
		// Sets TOMCAT_HOME machine-wide to installDir unless installDir matches CONNECT_HOME
		// case-insensitively; when CONNECT_HOME is not set, equalsIgnoreCase returns false and the
		// variable is set.
		ProcessExecutor pe = new ProcessExecutor();
		StringBuilder builder = new StringBuilder();
		boolean process = true;

		// Set the tomcat environment variable
		if (!installDir.getAbsolutePath().equalsIgnoreCase(
				IOUtil.getEnvVariable("CONNECT_HOME"))) {
			String cmd = "setx TOMCAT_HOME "
					+ installDir.getAbsolutePath() + " -m";
			append(builder, cmd);
			if (process) {
				pe.execute(
						cmd,
						"setx TOMCAT_HOME "
								+ installDir.getAbsolutePath() + " -m");
			}
		}

	}

	/**
	 * get property values from custom.ini
	 * 
	 * @param workingDir
	 *            File The installation directory
	 * @param property
	 *            String The name of the property name
	 * @param def
	 *            String Default value for the property
	 * @return String
	 */
	private static String getCustomIniValue(File workingDir, String property,
			String def) {
		// Reads one key from custom.ini in workingDir. def is returned only when the file is
		// missing or cannot be read; a file that lacks the key yields null. workingDir must be
		// non-null because it is logged first.
		InstallLogger
				.getInstance()
				.log(ServiceHandling.class,
						Level.INFO,
						"getCustomIniValue :: Called with params ["
								+ workingDir.getAbsolutePath() + ","
								+ property + "," + def + "]");
		File customIni = new File(workingDir, "custom.ini");
		if (customIni.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(customIni);
				Properties prop = new Properties();
				prop.load(fis);
				return prop.getProperty(property);
			} catch (Exception e) {
			} finally {
				IOUtil.quietClose(fis);
			}
		}
		return def;
	}

	/**
	 * Get an property value from the CQAuthorSvc.conf file
	 * @param dir
	 * 			File The installation directory
	 * @param property
	 * 			String The property name
	 * @param def
	 * 			String Default value for the property
	 * @return String
	 */
	private static String getCQAuthorSvcConfValue(File dir, String property,
			String def) {
		// Reads a key from CQAuthorSvc.conf in dir as a properties file, with the same rules: def
		// only when the file is missing or unreadable, null when the key is absent.
		InstallLogger
				.getInstance()
				.log(ServiceHandling.class,
						Level.INFO,
						"getCQAuthorSvcConfValue :: Called with params ["
								+ dir.getAbsolutePath() + "," + property + ","
								+ def + "]");
		File conf = new File(dir, "CQAuthorSvc.conf");
		if (conf.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(conf);
				Properties prop = new Properties();
				prop.load(fis);
				return prop.getProperty(property);
			} catch (Exception e) {
			} finally {
				IOUtil.quietClose(fis);
			}
		}
		return def;
	}

	/**
	 * Get the author port number
	 */
	public static String getCQAuthorPort() {

		// Returns the author port from the registered cqAuthor service command, 4502 when the
		// wrapper configuration cannot be found.
		String port = null;
		String cqAuthorPath = null;

		cqAuthorPath = ServiceUtils
				.servicePathForCQAuthor("cqAuthor");
		// The command must contain -s; without it indexOf returns -1 and substring throws.
		int index = cqAuthorPath.indexOf("-s");
		cqAuthorPath = cqAuthorPath.substring(0, index).replace("\"", "")
				.replace("-s", "").trim();
		File cpAuthorFile = new File(cqAuthorPath);
		port = getCQAuthorSvcConfValue(cpAuthorFile.getParentFile(),
				"wrapper.app.parameter.9", "4502");

		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"Author port is " + port);

		return port;
	}

	/**
	 * Get an property value from the CQPublishSvc.conf file
	 * @param dir
	 * 			File The installation directory
	 * @param property
	 * 			String The property name
	 * @param def
	 * 			String Default value for the property
	 * @return String
	 */
	private static String getCQPublishSvcConfValue(File dir, String property,
			String def) {
		// Publish counterpart of getCQAuthorSvcConfValue, reading CQPublishSvc.conf.
		InstallLogger
				.getInstance()
				.log(ServiceHandling.class,
						Level.INFO,
						"getCQPublishSvcConfValue :: Called with params ["
								+ dir.getAbsolutePath() + "," + property + ","
								+ def + "]");
		File conf = new File(dir, "CQPublishSvc.conf");
		if (conf.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(conf);
				Properties prop = new Properties();
				prop.load(fis);
				return prop.getProperty(property);
			} catch (Exception e) {
			} finally {
				IOUtil.quietClose(fis);
			}
		}
		return def;
	}

	/**
	 * Get the publish port number
	 */
	public static String getCQPublishPort() {

		// Returns the publish port from the registered cqPublish command, 4503 when the wrapper
		// configuration cannot be found; the command must contain -s.
		String port = null;
		String cqPublishPath = null;

		cqPublishPath = ServiceUtils
				.servicePathForCQPublish("cqPublish");
		int index = cqPublishPath.indexOf("-s");
		cqPublishPath = cqPublishPath.substring(0, index).replace("\"", "")
				.replace("-s", "").trim();
		File cpPublishFile = new File(cqPublishPath);
		port = getCQPublishSvcConfValue(cpPublishFile.getParentFile(),
				"wrapper.app.parameter.9", "4503");

		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"Publish port is " + port);

		return port;
	}

	/**
	 * Save the old version/path and set the current version/path
	 * @param mainRoot
	 * 			File Directory the main installation is running in
	 * @param root
	 * 			String Name of the product we are installing
	 * @param currentVersion
	 * 			String Current version of the product we are installing
	 * @param currentRoot
	 * 			File The directory of the product we are installing
	 * @param oldServicePath
	 * 			String The directory of a previous installation if running an upgrade
	 * @throws ConfigException
	 */
	public static void updateProperties(File mainRoot, String root,
			String currentVersion, File currentRoot, String oldServicePath)
			throws ConfigException {
		// Keeps root.current.version, root.current.root, root.old.version and root.old.root in
		// versionfile.txt under mainRoot. Example: with cps.current.version=v1 and root C:\A on
		// file, a call with v2 and C:\B writes cps.old.version=v1, cps.old.root=C:\A and the new
		// current pair. Keys of other products are loaded and written back untouched.
		File versionFile = new File(mainRoot, "versionfile.txt");
		Properties properties = new Properties();

		if (versionFile.exists()) {
			FileInputStream fis = null;
			try {
				if (versionFile.exists()) {
					fis = new FileInputStream(versionFile);
					properties.load(fis);
					fis.close();
				}
			} catch (Exception e) {
			} finally {
				IOUtil.quietClose(fis);
			}
		}

		// The old file is deleted because the writer below opens it in append mode; without the
		// delete every call would add a second copy of all entries.
		if (versionFile.exists()) {
			versionFile.delete();
		}

		String oldVersion = properties.getProperty(root + ".current.version");
		String oldPath = properties.getProperty(root + ".current.root");
		// The service command is only used when the file holds no current version for this root:
		// cps reads its version and folder from the old ConnectPro command, fmg from the FMG
		// service.
		if (oldVersion == null) {
			// need to handle getting old version differently if old service
			// exists

			if (root.equals("cps") && oldServicePath != null) {
				oldVersion = getCPSOldVersion(oldServicePath);

				// update old path as well
				oldPath = getCPSOldPath(oldServicePath);

			} else if (root.equals("fmg") && oldServicePath != null) {
				oldVersion = getFMGOldVersion();

				// update old path as well
				oldPath = getFMGOldPath(oldServicePath);
			}
		}

		// For root cq, the passed string is recorded as the old version and the current root as
		// the old root, replacing anything read from the file.
		if (root.equals("cq") && oldServicePath != null) {
			oldVersion = oldServicePath;

			// updating old path for CQ
			oldPath = currentRoot.getAbsolutePath();
		}

		// Old values are only written when the version actually changed; calling again with the
		// same version leaves the loaded old.* entries as they were.
		if (oldVersion != null && !oldVersion.equals(currentVersion)) {
			properties.setProperty(root + ".old.version", oldVersion);
			properties.setProperty(root + ".old.root", oldPath);
		}
		properties.setProperty(root + ".current.version", currentVersion);
		properties.setProperty(root + ".current.root",
				currentRoot.getAbsolutePath());

		// Write the status file fields
		FileWriter fw = null;
		PrintWriter pw = null;

		try {
			fw = new FileWriter(versionFile, true);
			pw = new PrintWriter(fw);
			properties.store(pw, "");
			pw.flush();
		} catch (Exception ex) {
			// The file was already deleted, so a failed write leaves no version file and raises
			// ERR_CANNOT_WRITE_FILE with its path.
			throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, ex,
					new Object[] { versionFile.getAbsolutePath() });
		} finally {
			IOUtil.quietClose(pw);
			IOUtil.quietClose(fw);
		}
	}

	/**
	 * Does nothing
	 * @param args
	 * 			Ignored
	 * @throws ConfigException
	 */
	public static void main(String[] args) throws ConfigException {
	}

	private static String getCPSOldVersion(String oldServicePath)
			throws ConfigException {

		// get rid of anything after -s
		int index = oldServicePath.indexOf("-s");
		oldServicePath = oldServicePath.substring(0, index);
		oldServicePath = oldServicePath.replace("\"", "");

		// Both folder layouts are stripped, ConnectProSvc.exe directly under appserv or under
		// appserv\win32, leaving the install root.
		oldServicePath = oldServicePath.replace("\\appserv\\ConnectProSvc.exe",
				"");
		oldServicePath = oldServicePath.replace(
				"\\appserv\\win32\\ConnectProSvc.exe", "");

		// Use the installation folder name when it holds a full version,
		// otherwise read the version from file.
		String version = new File(oldServicePath).getName();

		if (version.split("\\.").length > 3)
			return version;

		File versionFile = new File(oldServicePath
				+ "\\appserv\\common\\version.txt");
		return IOUtil.getVersion(versionFile);
	}

	private static String getcqOldVersion(String oldServiceConf) {

		return null;
	}

	/**
	 * Same stripping as getCPSOldVersion; returns the old install root itself.
	 */
	private static String getCPSOldPath(String oldServicePath) {

		// get rid of anything after -s (ie -s RUN etc.)
		int index = oldServicePath.indexOf("-s");
		oldServicePath = oldServicePath.substring(0, index);
		oldServicePath = oldServicePath.replace("\"", "");

		oldServicePath = oldServicePath.replace("\\appserv\\ConnectProSvc.exe",
				"");
		oldServicePath = oldServicePath.replace(
				"\\appserv\\win32\\ConnectProSvc.exe", "");

		return oldServicePath;
	}

	private static String getFMGOldPath(String oldServicePath) {

		oldServicePath = oldServicePath.replace("\\FMGMaster.exe -start", "");

		// path is something like :
		// C:\FMG\2.0.0.72/FMGMaster.exe
		// version value is :
		// 2.0.0.72
		return new File(oldServicePath).getName();
	}

	/**
	 * Returns a fixed version string when a service named fmg exists, otherwise null, in which
	 * case updateProperties writes no old.* keys.
	 */
	private static String getFMGOldVersion() {

		if (ServiceUtils.serviceExists("fmg"))
			return "2.0.0.72";
		else
			return null;
	}

	/**
	 * Creates one replication agent from the author at masterIP:port to each configured publish
	 * host through HTTPPost.setupReplicationAgent. Hosts and ports come from cqpub:publish_hosts
	 * and cqpub:publish_ports and are paired by index; publishPort and installDir are not
	 * consulted.
	 */
	private static void setupReplication(ValueHolder holder, String masterIP,
			String port, String publishPort, String password, File installDir)
			throws ConfigException {

		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"setupReplication");

		String[] publishHostArray = null;
		String[] publishPortArray = null;

		// collecting hosts and ports

		Value value_host = holder.getValue("cqpub:publish_hosts");

		Value value_port = holder.getValue("cqpub:publish_ports");

		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"cqpub:publish_hosts = " + value_host);

		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"cqpub:publish_hosts = " + value_port);

		if (value_host != null && value_port != null) {
			// for cluster setup
			if (value_host.getValues() != null
					&& value_host.getValues().size() > 1) {

				InstallLogger.getInstance().log(ServiceHandling.class,
						Level.INFO, "cqpub:publish_hosts multiple");

				// With more than one host value, each host takes the port at the same index, so
				// the port list must have at least as many values as the host list.
				publishHostArray = new String[value_host.getValues().size()];
				publishPortArray = new String[value_port.getValues().size()];

				int sz = value_host.getValues().size();
				for (int i = 0; i < sz; i++) {

					publishPortArray[i] = value_port.getValues().get(i);
					publishHostArray[i] = value_host.getValues().get(i);

					InstallLogger.getInstance().log(ServiceHandling.class,
							Level.INFO,
							"cqpub:host=  " + publishHostArray[i]
									+ " cqpub:port= " + publishPortArray[i]);
				}
			} else { // for single node setup
				// With a single value, hosts and ports are comma-separated lists, for example
				// p1,p2 and 4503,4504, giving agents for p1:4503 and p2:4504.
				String publishHosts = value_host.getValue();

				String publishPorts = value_port.getValue();

				InstallLogger.getInstance().log(ServiceHandling.class,
						Level.INFO,
						"cqpub:publish_hosts single=" + publishHosts);
				if (publishHosts != null) {
					publishHostArray = publishHosts.split(",");
				}
				if (publishPorts != null) {
					publishPortArray = publishPorts.split(",");
				}

			}
		}

		// handling of replication

		if ((publishHostArray != null) && (publishPortArray != null)) {
			for (int j = 0; j < publishHostArray.length; j++) {
				// Pairs where either side is the text null, in any letter case, are skipped.
				if (!"null".equalsIgnoreCase(publishPortArray[j])
						&& !"null".equalsIgnoreCase(publishHostArray[j]))
					try {
						HTTPPost.setupReplicationAgent(masterIP, port,
								publishHostArray[j], publishPortArray[j],
								password);
					} catch (Exception e) {
						// A failed agent becomes an ERR_CQ_REPLICATION_FAILED warning carrying
						// both endpoints, the message and the stack trace, and the loop moves on
						// to the next host.
						StringBuilder buffer = new StringBuilder();
						final StackTraceElement[] traces = e.getStackTrace();
						for (int i = 0; i < traces.length; i++) {
							buffer.append("\n\r");
							buffer.append(traces[i].toString());
						}
						InstallLogger
								.getInstance()
								.addWarning(
										ErrorCodes.ERR_CQ_REPLICATION_FAILED,
										new String[] {
												masterIP,
												port,
												publishHostArray[j],
												publishPortArray[j],
												e.getLocalizedMessage(),
												buffer.toString(), });
					}
			}
		}

	}

	/**
	 * Fresh setup of the publish instance. Registration, the first start with admin/admin and the
	 * log-path rewrite need CQPublishSvc.exe. The password change, hotfixes, sample removal, event
	 * bundle, externalizer, tracking, header, CSRF filter, server URL, log-on account and final
	 * restart run whether the executable exists or not.
	 */
	private static void addCQPublishServicesForFresh(final File mainRoot,
			final File installDir, final File workingDir, final String serviceAcct,
			final String servicePswd, final boolean addIfMissing,
			final String cpsVersion, final ValueHolder holder,
			final boolean isHosted, String adminHost, String port,
			String cqpassword, String helpHost, String adminPort, String prefix,
			String proto, boolean cqExists) throws ConfigException {
		
		Map<String, String> parms = new HashMap<String, String>();
		ProcessExecutor pe = new ProcessExecutor();
		StringBuilder builder = new StringBuilder();
		boolean process = true;
		final File file = new File(installDir,
				"service-wrapper\\CQPublishSvc.exe");
		if (adminHost == null) {
			adminHost = holder.getProperty("connect-admin-host",
					"cps");
		}
		if (adminHost == null) {
			adminHost = "localhost";
		}
		if (adminHost != null) {
			String lower = adminHost.toLowerCase();
			if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
				adminHost = "http://" + adminHost;
			}
		}
		if (port == null) {
			port = "4503";
		}
		// install_publish.bat runs from the service-wrapper folder, and publish is then started
		// with the default admin/admin credentials the password change below depends on.
		if (file.exists()) {
			File cd = new File(installDir, "service-wrapper");
			String cmd = "install_publish.bat";
			
			append(builder, "cd " + cd.getAbsolutePath());
			append(builder, cmd);
			if (process) {
				pe.execute("cmd /c " + cmd, cd);
				InstallLogger
						.getInstance()
						.log(ServiceHandling.class, Level.INFO,"CQPublishSvc installed");
			}

			

			CqUtils.startCQServer("localhost:" + port,
					installDir.getAbsolutePath(),
					"cqPublish", "admin",
					"admin");
			
			InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,"CQ service started");
			
			
			// The first file="logs line is redirected into logs/CQPublish the same way as for the
			// author, for example ending in ../../../logs/CQPublish//error.log".
			final File cqLogConfigFile=new File(installDir,
					"crx-quickstart\\launchpad\\config\\org\\apache\\sling\\commons\\log\\LogManager.config");
			if(cqLogConfigFile.exists()){
			String cqLogConfigContent = IOUtil.readStringFromFile(cqLogConfigFile);
			String[] cqLogConfigArray = cqLogConfigContent.split("\\n");
			for (int i = 0; i < cqLogConfigArray.length; i++) { 
				if(cqLogConfigArray[i].contains("org.apache.sling.commons.log.file=\"logs")){
					cqLogConfigArray[i]="org.apache.sling.commons.log.file=\"../../../logs/CQPublish/"+cqLogConfigArray[i].substring(
							cqLogConfigArray[i].indexOf("/"));
					
					InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,"Publish log location changed to:"+cqLogConfigArray[i]);
					break;
				}
			}
			IOUtil.writeFile(cqLogConfigFile, Arrays.asList(cqLogConfigArray));
			}
			final File cqLogFolder=new File(installDir,
					"crx-quickstart\\launchpad\\config\\org\\apache\\sling\\commons\\log\\LogManager\\factory\\config");
			if(cqLogFolder.exists()&&cqLogFolder.listFiles()!=null){
				for (File newLogFile : cqLogFolder.listFiles()) {
					String cqLogConfigContent = IOUtil.readStringFromFile(newLogFile);
					String[] cqLogConfigArray = cqLogConfigContent.split("\\n");
					for (int i = 0; i < cqLogConfigArray.length; i++) { 
						if(cqLogConfigArray[i].contains("org.apache.sling.commons.log.file=\"logs")){
							cqLogConfigArray[i]="org.apache.sling.commons.log.file=\"../../../logs/CQPublish/"+cqLogConfigArray[i].substring(cqLogConfigArray[i].indexOf("/"));
							InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,"Publish log location changed to:"+cqLogConfigArray[i]);
							break;
						}
					}
					IOUtil.writeFile(newLogFile, Arrays.asList(cqLogConfigArray));
				}
			}
		}
		

		// Same two-step admin password change as on the author, authenticated with admin/admin
		// throughout.
		if ((cqpassword != null) && (cqpassword.trim().length() > 0)
				&& (!cqpassword.equals("admin"))) {

			parms = new HashMap<String, String>();
			parms.put("rep:password", cqpassword);
			final String response = HTTPPost.httpPost(
					"http://localhost:" + port + "/home/users/a/admin.rw.html",
					parms, "admin", "admin");

			if (response.equalsIgnoreCase("Startup in progress")) {
				throw new ConfigException(
						ErrorCodes.ERR_CQ_HEALTH_CHECK_FAILED);
			}
			// A response without "500" is treated as a failed password change
			if (!response.contains("500")) {
				InstallLogger.getInstance().log(ServiceHandling.class, Level.SEVERE,
						"Could not change password");
				throw new ConfigException(
						ErrorCodes.ERR_CQ_HEALTH_CHECK_FAILED);
			}

			/**
			 * Change the admin password based on the user path obtained from
			 * the query builder api call
			 */

			try {

				// Get the User Path from api response
				StringBuffer getAdminUser = IOUtil
						.executeGetWithAuth(
								"http://localhost:"
										+ port
										+ "/bin/querybuilder.json?path=/home/users&1_property=rep:authorizableId&1_property.value=admin&p.limit=-1",
								"admin", "admin");

				JSONObject jsonObject = (JSONObject) new JSONParser()
						.parse(getAdminUser.toString());

				String userPath = null;
				JSONArray dataObj = (JSONArray) jsonObject.get("hits");

				if (dataObj != null && dataObj.size() >= 1) {

					final JSONObject jsonObj = (JSONObject) dataObj.get(0);
					userPath = (String) jsonObj.get("path");

					InstallLogger.getInstance().log(ServiceHandling.class,
							Level.INFO, "CQ Admin userpath: " + userPath);
				}

				// Perform HTTP Post to change the password

				final Map<String, String> parms2 = new HashMap<String, String>();
				parms2.put("plain", cqpassword);
				parms2.put("verify", cqpassword);
				parms2.put("old", "admin");
				parms2.put("Path", userPath);

				final String passwordChangeResponse = HTTPPost.httpPost(
						"http://localhost:" + port
								+ "/crx/explorer/ui/setpassword.jsp",
						parms2, "admin", "admin");

				InstallLogger.getInstance().log(
						ServiceHandling.class,
						Level.INFO,
						"CQ password change response"
								+ passwordChangeResponse);

			} catch (Exception ex) {
				InstallLogger.getInstance().log(ServiceHandling.class,
						Level.INFO, "Exception: " + ex.getMessage());
			}

			InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
					"Password changed");
		}
		
		// Each hotfix found in installDir triggers a restart of cqPublish.
		installHotfixesOnPublish(installDir.getAbsolutePath(), port, cqpassword);
		
		uninstallGeometrixx("localhost:" + port, "admin", cqpassword);
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"Uninstalling Geometrixx microsite");
		
		// The event bundle is installed from installDir with the changed password.
		HTTPPost.installBundle("localhost", cqpassword, port, new File(
				installDir, "ConnectAEMEventApp.jar").getAbsolutePath());

		try {
			CqUtils.waitForActiveConnectBundle("localhost:" + port, "admin",
					cqpassword);
		} catch (Exception ex) {
			InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
					"Exception: " + ex.getMessage());
		}
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"ConnectAEMEventApp installed");
		

		// Externalizer and tracking use the publish server name from cqpub and the author name
		// from cqauthor.
		String cqPublish = holder.getProperty("CQ_PUBLISH_SERVER",
				"cqpub");
		String cqAuthor = holder.getProperty("CQ_AUTHOR_SERVER",
				"cqauthor");

		
		HTTPPost.addExternalizerSettings("http://localhost", port, "publish",
				cqPublish, cqPublish, cqAuthor, "admin", cqpassword);

		parms.clear();
		parms.put("jcr:primaryType", "sling:OsgiConfig");
		parms.put("pageviewstatistics.trackingurl", cqPublish
				+ "/libs/wcm/stats/tracker");

		// The tracking configuration goes to config.author and to config under /apps/system.
		HTTPPost.httpPost(
				"http://localhost:"
						+ port
						+ "/apps/system/config.author/com.day.cq.wcm.core.stats.PageViewStatisticsImpl",
				parms, "admin", cqpassword);

		HTTPPost.httpPost(
				"http://localhost:"
						+ port
						+ "/apps/system/config/com.day.cq.wcm.core.stats.PageViewStatisticsImpl",
				parms, "admin", cqpassword);

		InstallLogger
				.getInstance()
				.log(ServiceHandling.class,
						Level.INFO,
						"Externalizer settings updated. Will now restart publish services.");
		
		/*
		 * Add http Header
		 */

		parms.clear();
		parms.put("jcr:primaryType", "sling:OsgiConfig");
		// The extra response header setting is posted with a single space as its value.
		parms.put("sling.additional.response.headers", " ");
		HTTPPost.httpPost(
				"http://localhost:"
						+ port
						+ "/apps/system/config/org.apache.sling.engine.impl.SlingMainServlet",
				parms, "admin", cqpassword);
		
		
		

		/**
		 * Adding the CSRF Filter rules
		 */
		
		 PostMethod httpPostMethod=null;
	     
			// Same CSRF filter body as on the author; a failure aborts the setup with ERR_UNKNOWN.
			try {
			 List<NameValuePair> methodData = new ArrayList<NameValuePair>();

				final String url = "http://localhost:" + port
						+ "/apps/system/config/com.adobe.granite.csrf.impl.CSRFFilter";

				httpPostMethod = new PostMethod(url);
				methodData.add(new NameValuePair("jcr:primaryType",
						"sling:OsgiConfig"));
				methodData.add(new NameValuePair("filter.methods", "POST"));
				methodData.add(new NameValuePair("filter.methods", "PUT"));
				methodData.add(new NameValuePair("filter.methods", "DELETE"));
				methodData.add(new NameValuePair(
						"filter.enable.safe.user.agents:", "false"));
				methodData.add(new NameValuePair("filter.safe.user.agents",
						"Apache-HttpClient/*"));
				methodData.add(new NameValuePair("filter.safe.user.agents",
						"Jakarta Commons-HttpClient/*"));
				methodData.add(new NameValuePair("filter.safe.user.agents",
						"akarta-Commons-VFS"));
				methodData.add(new NameValuePair("filter.safe.user.agents",
						"curl/*"));
				methodData.add(new NameValuePair("filter.safe.user.agents",
						"Wget/*"));
				methodData.add(new NameValuePair("filter.safe.user.agents",
						"WebDAVFS/*"));
				methodData.add(new NameValuePair("filter.safe.user.agents",
						"Microsoft-WebDAV-MiniRedir/*"));
				methodData.add(new NameValuePair("filter.safe.user.agents",
						"Ruby"));
				methodData.add(new NameValuePair("filter.safe.user.agents",
						"Adobe-Campaign/*"));
				methodData.add(new NameValuePair("filter.safe.user.agents",
						"Forms-Mobile *"));
				methodData.add(new NameValuePair("filter.safe.user.agents",
						"mozilla"));
				methodData.add(new NameValuePair("filter.safe.user.agents", ""));
				methodData.add(new NameValuePair("filter.excluded.paths",
						"http://0.0.0.0:0"));

				httpPostMethod
						.setRequestBody(methodData
								.toArray(new NameValuePair[methodData.size()]));
				HttpClient httpClient = new HttpClient();
				httpClient.getParams().setAuthenticationPreemptive(true);
				Credentials credentials = new UsernamePasswordCredentials("admin",
						cqpassword);

				httpClient.getState().setCredentials(
						new AuthScope(new URL(url).getHost(), new URL(url)
								.getPort(), AuthScope.ANY_REALM), credentials);

				httpClient.executeMethod(httpPostMethod);
				final String response = httpPostMethod
						.getResponseBodyAsString();
				InstallLogger.getInstance().log(HTTPPost.class, Level.INFO,
						"Response for adding CSRF filter: [" + response + "]");
			} catch (Exception ex) {
				InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, ex);
				throw new ConfigException(ErrorCodes.ERR_UNKNOWN, ex);
			} finally {
				if (httpPostMethod != null) {
					
					// Display the status code
					InstallLogger
							.getInstance()
							.log(HTTPPost.class,
									Level.INFO,
									"HTTP response code and status : ["
											+ httpPostMethod.getStatusLine() + "]");

					// Release the connection
					httpPostMethod.releaseConnection();
				}
			}

		// Adds at least 30 seconds; its result is not checked.
		setServerUrlCookiePrefix("localhost:" + port, prefix, adminHost,
				helpHost, adminPort, proto, holder, "admin",
				cqpassword);
		
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"Setting serverURL");
		
		// The log-on account is set before the restart below.
		ServiceUtils.setServiceOwner(
				"cqPublish", serviceAcct, servicePswd);
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"Stopping service");
		
		// Closing restart: stop, two-minute wait, forced kill of any leftover cqPublish process,
		// then start with the configured password.
		ServiceUtils.stopService("cqPublish");

		try {
			Thread.sleep(120 * 1000);
		} catch (InterruptedException ex) {
		}
		

		String cmd = "taskkill /t /f /fi \"" + "SERVICES eq cqPublish"
				+ "\"";
		append(builder, cmd);
		if (process) {
			pe.execute("cmd /c " + cmd);
		}
		
		
		InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"Changing trusted credentials");

		CqUtils.startCQServer("localhost:" + port,
				installDir.getAbsolutePath(),
				"cqPublish", "admin",
				cqpassword);
			InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,
				"Service started");

	
	}
	
	
	/**
	 * Read CQ upgrade property file
	 * @param cqRootFolder
	 * 			File The CQ installation directory
	 * @return Map
	 */
	private static Map<String, String> getCQUpgradeProperties(
			final File cqRootFolder) {
		// Loads conf/connect-upgrade.properties under cqRootFolder into a map of its keys and
		// values; a missing file gives an empty map, and a read failure is logged as a warning and
		// yields whatever was copied before it.
		final Map<String, String> map = new HashMap<String, String>();
		final File upgrade = new File(cqRootFolder,
				"conf/connect-upgrade.properties");
		if (upgrade.exists()) {
			final Properties newProps = new Properties();
			try {
				final URL newUrl = upgrade.toURI().toURL();
				newProps.load(newUrl.openStream());
				Enumeration en = newProps.keys();
				while (en.hasMoreElements()) {
					final String key = (String) en.nextElement();
					map.put(key, newProps.getProperty(key));
				}

			} catch (Exception e) {
				InstallLogger.getInstance().log(ServiceHandling.class, Level.WARNING,
						e);
			}
		}
		return (map);
	}
	
	
	/**
	 * Installs the listed hotfixes on the author in list order. Each file found is framed by waits
	 * for all bundles, uploaded with force=true, followed by a 50-second pause and the stop,
	 * two-minute wait, kill and start sequence, so one hotfix takes close to three minutes or
	 * more.
	 */
	private static void installHotfixes(final String installdir,final String port,final String cqpassword){
		StringBuilder builder = new StringBuilder();
		ProcessExecutor pe = new ProcessExecutor();
		boolean process = true;
		ArrayList<String> hotfixesList = new ArrayList<String>();
		hotfixesList.add(hotfix1);
		hotfixesList.add(hotfix2);
		hotfixesList.add(hotfix3);
		hotfixesList.add(hotfix4);
		Map<String, String> uploadParameters = new HashMap<String, String>();
		uploadParameters.put("force", "true");
		try{
			
			File hotfixFolder = new File(installdir);
			// Nothing is installed when installdir is missing or cannot be listed.
			if (hotfixFolder.exists()&&(hotfixFolder.listFiles())!=null) {
				int i=0;
				File hotfix = null;
				while(i < hotfixesList.size()){
					// Each name is resolved directly inside installdir; java.io.File collapses the
					// doubled separator.
					hotfix = new File(installdir+"//"+hotfixesList.get(i));
					if (hotfix != null && hotfix.exists())
					{
						if (hotfix.getName().endsWith("zip")||hotfix.getName().endsWith("jar")) {
							InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,"updating CQ Author patch: ["+hotfix.getName()+"]");
							CqUtils.waitForAllBundlesStart("localhost:"+port, "admin", cqpassword);
							HTTPPost.installCQLoad("localhost", cqpassword, port, hotfix.getAbsolutePath(), uploadParameters);		
							CqUtils.waitForAllBundlesStart("localhost:"+port, "admin", cqpassword);
							// Any exception ends the whole loop, so the remaining hotfixes are
							// skipped; it is printed and the method returns normally.
							Thread.sleep(50*1000);
							// Restart the server after every hotfix installation
							ServiceUtils.stopService("cqAuthor");
							try {
								Thread.sleep(120 * 1000);
							} catch (InterruptedException ex) {
							}

							String cmd = "taskkill /t /f /fi \"" + "SERVICES eq cqAuthor"
											+ "\"";
							append(builder, cmd);
							if (process) {
									pe.execute("cmd /c " + cmd);
							}
							CqUtils.startCQServer("localhost:"+ port, new File(installdir).getAbsolutePath(), "cqAuthor", "admin", cqpassword);
							InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,"updating CQ Author patch: ["+hotfix.getName()+"]");

							}
						} 
					i++;
				}
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Publish counterpart of installHotfixes: the same four names in the same order, with each
	 * found hotfix followed by a restart of cqPublish.
	 */
	private static void installHotfixesOnPublish(final String installdir,final String port,final String cqpassword){
		StringBuilder builder = new StringBuilder();
		ProcessExecutor pe = new ProcessExecutor();
		boolean process = true;
		ArrayList<String> hotfixesList = new ArrayList<String>();
		hotfixesList.add(hotfix1);
		hotfixesList.add(hotfix2);
		hotfixesList.add(hotfix3);
		hotfixesList.add(hotfix4);
		Map<String, String> uploadParameters = new HashMap<String, String>();
		uploadParameters.put("force", "true");
		try{
			File hotfixFolder = new File(installdir);
			if (hotfixFolder.exists()&&(hotfixFolder.listFiles())!=null) {
				int i=0;
				File hotfix = null;
				while(i < hotfixesList.size()){
					hotfix = new File(installdir+"//"+hotfixesList.get(i));
					if (hotfix != null && hotfix.exists())
					{		            
						if (hotfix.getName().endsWith("zip")||hotfix.getName().endsWith("jar")) {
							InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,"updating CQ Publish patch: ["+hotfix.getName()+"]");
							CqUtils.waitForAllBundlesStart("localhost:"+port, "admin", cqpassword);
							HTTPPost.installCQLoad("localhost", cqpassword, port, hotfix.getAbsolutePath(), uploadParameters);
							CqUtils.waitForAllBundlesStart("localhost:"+port, "admin", cqpassword);
							Thread.sleep(50 * 1000);
							// Each hotfix is followed by the same stop, two-minute wait, forced
							// kill and start of publish with the configured password.
							ServiceUtils.stopService("cqPublish");
							try {
								Thread.sleep(120 * 1000);
							} catch (InterruptedException ex) {
							}

							String cmd = "taskkill /t /f /fi \"" + "SERVICES eq cqPublish"
											+ "\"";
											append(builder, cmd);
											if (process) {
												pe.execute("cmd /c " + cmd);
							}
							CqUtils.startCQServer("localhost:"+ port, new File(installdir).getAbsolutePath(), "cqPublish", "admin", cqpassword);
							InstallLogger.getInstance().log(ServiceHandling.class, Level.INFO,"updating CQ Publish patch: ["+hotfix.getName()+"]");
						
							}
						} 
					i++;
				}
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
