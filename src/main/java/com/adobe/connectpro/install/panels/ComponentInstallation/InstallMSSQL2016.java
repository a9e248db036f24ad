/*
 * Installs, upgrades or accepts a local SQL Server instance named MSSQLSERVER, records the outcome
 * as status text, adjusts its TCP registry settings and restarts the service. Shared state lives
 * in the static PropertyValuesDataHandler: its "common" keys (sqlServerExists,
 * SQLSERVER2016_EXISTS, the EXECUTE_* keys, MSSQL_INSTALL_FAILED, MSSQL_Installed_SUCCESS) choose
 * the branch in install() and also carry results to later readers. install() calls installMSDE()
 * first to stage the installer files and deletes the staged MSDE folder in its finally block. The
 * compatibility-level helpers reconnect through DBConnection with the "cps" settings before they
 * read or alter the database. changeConfigurationINI rewrites only the SAPWD line of the staged
 * configuration.ini.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.config.processing.DBConnection;
import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.config.utils.ProcessExecutor;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.adobe.connectpro.install.panels.properties.WinRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.log4j.Logger;

/**
 * This class install the MSSQL component.
 */
public class InstallMSSQL2016 {

	private static final transient Logger logger = Logger
			.getLogger(InstallMSSQL2016.class.getName());
	
	/**
	 * Static, so every instance of this class and any other code that reads this field see the
	 * same values; a key set here by one step is what a later step, or another class, reads back.
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	/***************************************************************************
	 * Installs or upgrades Microsoft SQL Server and configures its TCP
	 * settings, then restarts the MSSQLSERVER service.
	 * 
	 * @throws Exception
	 **************************************************************************/
	public void install() throws Exception {

		
		logger.info("MSSQLInatallationAction method start");
		// Reused as the line buffer by each of the three output-reading loops below, so it holds
		// nothing meaningful between them.
		String cmdline = null;
		// Any exception in this block, including the deliberate one thrown when installation did
		// not succeed, is logged and rethrown by the catch below, and the finally block still
		// removes the staged MSDE folder.
		try {
			// The pattern of setting log_message and then reading it back for the logger repeats
			// through the method, so log_message always holds the latest step text for other
			// readers.
			propertyValuesDataHandler.setValue("common", "log_message",
					"MSSQL: Install MSDE Folder");
			logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message",false));
			// Files are staged in two cases: a new install is requested and no server exists, or a
			// server exists but SQLSERVER2016_EXISTS is false, which is the upgrade path below.
			// The finally block tests the same condition to decide on cleanup, so the two must
			// stay in step.
			if ((propertyValuesDataHandler.checkComponents("install_mssql") && propertyValuesDataHandler.getValueForSectionAndCommonName("common","sqlServerExists",false).contains("false"))|| (propertyValuesDataHandler.getValueForSectionAndCommonName("common","sqlServerExists",false).contains("true") && propertyValuesDataHandler.getValueForSectionAndCommonName("common","SQLSERVER2016_EXISTS",false).contains("false"))) {
				// Copying Msde folder from dist folder
				this.installMSDE();
			}

			// Creating logs folder
			propertyValuesDataHandler.setValue("common", "log_message",
					"MSSQL: Create logs folder");
			logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message",false));

			// exec returns as soon as cmd.exe is started; the command's output and exit status are
			// not read, so the result of creating the logs folder is never checked here.
			Runtime
					.getRuntime()
					.exec(
							new String[] { "cmd.exe", "/c",
									"mkdir \""
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR",false) + "\\logs\""});
			// Only a progress message; the mssql_path value shown here is trimmed and used for the
			// install switches further down.
			propertyValuesDataHandler.setValue("common", "log_message",
					"MSSQL: Populate setup.ini (INSTALLSQLDIR="
							+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "mssql_path", false));
			logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message",false));
			logger.info("SQLSERVER2016_EXISTS-"
					+ propertyValuesDataHandler.getValueForSectionAndCommonName("common","SQLSERVER2016_EXISTS",false));
			// Fresh install path: same test as the first half of the staging condition above, so
			// installMSDE() has already placed the installer in USER_INSTALL_DIR\MSDE.
			if (propertyValuesDataHandler.checkComponents("install_mssql") && propertyValuesDataHandler.getValueForSectionAndCommonName("common","sqlServerExists",false).contains("false")) {

				
				logger.info("MSSQL: Execute  ");
				logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false));
				logger.info("MSDE-SQLEXPR_x64_ENU.exe  /q /hideconsole=true CONFIGURATIONFILE=");
				
				logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false));
				
				// Only a status text for log_message; the commands that actually run are built
				// from userInstallDir below.
				propertyValuesDataHandler.setValue("common", "log_message",
						"MSSQL: Execute  "
								+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR",false)
								+ "\\MSDE\\SQLEXPR_x86_ENU.exe  /q /hideconsole=true //CONFIGURATIONFILE=\\"
								+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR",false)
								+ "\\MSDE\\configuration.ini\"");
				logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message",false));

				// Read once and reused for every path in this branch, so all commands point at the
				// same staging folder.
				final String userInstallDir = propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false);
				String mssqlPath = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "mssql_path",false);
				// Trimming keeps stray blanks out of the quoted switch values built below; for
				// example " C:\SQL " becomes "C:\SQL", giving /INSTANCEDIR="C:\SQL".
				mssqlPath = mssqlPath.trim();
								
				// Extracting Microsoft SQL server installer
				ProcessExecutor pe = new ProcessExecutor();
				StringBuilder builder = new StringBuilder();
				boolean runExtraction = true;
				
				// Runs the self-extracting package quietly with /X into MSDE\SQLEXPR_x64_ENU; the
				// Setup.exe launched below lives in that folder, so this extraction must have
				// completed before that launch.
				String extractSQLCommand = userInstallDir +"\\MSDE\\SQLEXPR_x64_ENU.exe /q /X:\""+userInstallDir +"\\MSDE\\SQLEXPR_x64_ENU\"";
				append(builder, extractSQLCommand);
				// runExtraction is always true, so extraction always runs. The builder collects the
				// command text but is not read afterwards.
				if (runExtraction) {
					pe.execute("cmd /c "+extractSQLCommand);
				}
				
				// Finding relative Sub Paths
				final String mssqlDataPath = mssqlPath + "\\MSSQL13.MSSQLSERVER\\MSSQL\\Data";
				final String mssqlBackupPath = mssqlPath + "\\MSSQL13.MSSQLSERVER\\MSSQL\\Backup";
				// Shared, instance and system data folders all go to the root path, while user
				// database files and their logs both go to the Data folder derived above.
				final String directoriesInMSSQLCommand = "/INSTALLSHAREDDIR=\""
						+ mssqlPath + "\" " + "/INSTALLSQLDATADIR=\""
						+ mssqlPath + "\" " + "/SQLUSERDBLOGDIR=\""
						+ mssqlDataPath + "\" " + "/SQLUSERDBDIR=\""
						+ mssqlDataPath + "\" " + "/SQLBACKUPDIR=\""
						+ mssqlBackupPath + "\" " + "/INSTANCEDIR=\""
						+ mssqlPath + "\"";
				// SAPWD carries the decrypted DB_PASSWORD. The command is split on whitespace below,
				// and the quotes are not treated as grouping. Paths or passwords containing spaces
				// may reach Setup.exe as several arguments.
				final String installSQLCommand = "\"" + userInstallDir
						+ "\\MSDE\\SQLEXPR_x64_ENU\\Setup.exe\" " + "/q "+"/ACTION=Install /IACCEPTSQLSERVERLICENSETERMS "
						+ directoriesInMSSQLCommand +" /SAPWD=\"" + PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps","DB_PASSWORD",false)) + "\""
						+ " /hideconsole=true " + "/CONFIGURATIONFILE=\""
						+ userInstallDir + "\\MSDE\\configuration.ini\""
						+ " " + "/INSTANCEID=\"" + "MSSQLSERVER\""
						+ " " + "/INSTANCENAME=\""+ "MSSQLSERVER\""
						+ " " + "/SECURITYMODE=\"SQL\""
						+ " " + "/SkipRules=\"RebootRequiredCheck\""
						+ " /SQLSVCACCOUNT=\"NT AUTHORITY\\NETWORK SERVICE\""
						+ " /SQLSYSADMINACCOUNTS=\"NT AUTHORITY\\NETWORK SERVICE\"" + " ";
				// redirectErrorStream merges standard error into standard output, so the single
				// reader below drains both.
				final Process executeMSSQlCommand2 = new ProcessBuilder(installSQLCommand.split("[ \t\n\r\f]+"))
						.redirectErrorStream(true).start();
				final BufferedReader br = new BufferedReader(
						new InputStreamReader(executeMSSQlCommand2
								.getInputStream()));
				// Setup.exe's output, with its errors merged in, is read while it runs, so that
				// neither pipe fills and blocks it. Each line overwrites the three EXECUTE_* keys,
				// so they end up holding the last line printed. The status branch below then
				// replaces all three.
				while ((cmdline = br.readLine()) != null) {
					// Each output line is logged with a fixed prefix before it overwrites the
					// EXECUTE_* keys.
					logger.info("cccccccccccccc" + cmdline);
					propertyValuesDataHandler.setValue("common","EXECUTE_STDOUT", cmdline);
					propertyValuesDataHandler.setValue("common","EXECUTE_STDERR", cmdline);
					propertyValuesDataHandler.setValue("common","EXECUTE_EXITCODE", cmdline);
				}
 				// waitFor blocks until Setup.exe exits and returns its exit code; exitValue on the
 				// next line returns the same number because the process has ended.
 				final int returnedValue2 = executeMSSQlCommand2.waitFor();
				final int exitCode2 = executeMSSQlCommand2.exitValue();
				logger.info("Process exitValue: " + exitCode2);
				logger.info("Process returnedValue: " + returnedValue2);
				logger.info("eeee111\"\"" + userInstallDir
						+ "\\MSDE\\SQLEXPR_x64_ENU\\Setup.exe\" "
						+ "/q "+ directoriesInMSSQLCommand + " /SAPWD=\"" + "*******************"+ "\"" + " /CONFIGURATIONFILE=\""
						+ userInstallDir + "\\MSDE\\configuration.ini\"");
				
				// getOutputStream is the child's standard input, so this logs the stream object's
				// description, not any output from Setup.exe.
				logger.info("executeMSSQlCommand1.5-"+ executeMSSQlCommand2.getOutputStream().toString());
				/*
				 * Checking microsoft SQL server installation return value is 0 or not, because installation execution will successfully completed,if the return value is 0. 
				 */
				if (returnedValue2 == 0) {
					logger.info("Successfully installed mssql");
					propertyValuesDataHandler.setValue("common","EXECUTE_STDOUT", "SUCCESS");
					propertyValuesDataHandler.setValue("common","EXECUTE_STDERR", "SUCCESS");
					// The text "1641 or 3010" is stored on purpose. The check below does a
					// substring match for those numbers, so every success path also sets
					// RESTART_NEEDED and MSSQL_RESTART_NEEDED.
					propertyValuesDataHandler.setValue("common","EXECUTE_EXITCODE","SUCCESS with 0 return. Could be 1641 or 3010");
						// On this path MSSQL_INSTALL_FAILED holds "1", so the later "0" check does
						// not fire; success is carried only by MSSQL_Installed_SUCCESS being
						// "true".
						propertyValuesDataHandler.setValue("common",	"MSSQL_INSTALL_FAILED", "1");
					propertyValuesDataHandler.setValue("common","MSSQL_Installed_SUCCESS", "true");
				} else if (returnedValue2 == -2067919934) {
					// This exit code is treated as a failure, which the log text attributes to a
					// required system restart. MSSQL_Installed_SUCCESS becomes "false", so
					// install() throws further down.
					logger
							.info(" mssql not installed, because system  restart is required");
					propertyValuesDataHandler.setValue("common","EXECUTE_STDOUT", "FAILURE");
					propertyValuesDataHandler.setValue("common","EXECUTE_STDERR", "FAILURE");
					// The stored text "-2067919934" contains neither "1641" nor "3010", so the
					// restart flags below are not set on this path.
					propertyValuesDataHandler.setValue("common","EXECUTE_EXITCODE", "-2067919934");
					propertyValuesDataHandler.setValue("common","MSSQL_INSTALL_FAILED", "1");
					propertyValuesDataHandler.setValue("common","MSSQL_Installed_SUCCESS", "false");
				} else {
					// Any other non-zero exit. EXECUTE_EXITCODE ends with the number itself; for
					// example exit 3010 gives "SUCCESS without 0 return. exit value3010", which
					// the restart check below matches.
					logger.info("MSSQL Not installed successfully");
					propertyValuesDataHandler.setValue("common","EXECUTE_STDOUT", "SUCCESS");
					propertyValuesDataHandler.setValue("common","EXECUTE_STDERR", "SUCCESS");
					propertyValuesDataHandler.setValue("common","EXECUTE_EXITCODE","SUCCESS without 0 return. exit value"+ executeMSSQlCommand2.exitValue());
					// "0" here is kept for Setup.exe's success-with-restart exits 1641 and 3010. The
					// check after the install and upgrade branches looks for this "0" and rewrites
					// MSSQL_Installed_SUCCESS as "true"; any other exit keeps "1", so install()
					// throws.
					propertyValuesDataHandler.setValue("common","MSSQL_INSTALL_FAILED", returnedValue2 == 1641 || returnedValue2 == 3010 ? "0" : "1");
					// Set to "false" here even for 1641 and 3010; the "0" check after the branches
					// turns it back to "true" in those two cases.
					propertyValuesDataHandler.setValue("common","MSSQL_Installed_SUCCESS", "false");

				}
			} else {
				// Accept path: a server exists and SQLSERVER2016_EXISTS is true, so nothing is run
				// and the same status values as a successful install are stored.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("true")&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "SQLSERVER2016_EXISTS",false).contains("true")) {
					logger.info("MSSQL with version > 2016 already exists");
					propertyValuesDataHandler.setValue("common",
							"EXECUTE_STDOUT", "SUCCESS");
					propertyValuesDataHandler.setValue("common",
							"EXECUTE_STDERR", "SUCCESS");
					propertyValuesDataHandler
							.setValue("common","EXECUTE_EXITCODE", "SUCCESS with 0 return. Could be 1641 or 3010");
					propertyValuesDataHandler.setValue("common",
							"MSSQL_INSTALL_FAILED", "1");
					propertyValuesDataHandler.setValue("common",
							"MSSQL_Installed_SUCCESS", "true");
				
				}
				// Upgrade path: the same case in which installMSDE() staged the files at the top
				// of the method.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("true")
						&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "SQLSERVER2016_EXISTS",false).contains("false")) {
								// Progress text only; the upgrade command that runs is built
								// separately below.
								propertyValuesDataHandler.setValue("common", "log_message",
									"MSSQL: Execute  "
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR",false)
											+ "\\MSDE\\SQLEXPR_x86_ENU.exe  /q /hideconsole=true" +" /ACTION= upgrade" +" /INSTANCENAME= MSSQLSERVER"+" //CONFIGURATIONFILE=\\"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR",false)
											+ "\\MSDE\\configuration.ini\"");
					logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));
						// Read again in this branch because the install branch's local of the same
						// name is out of scope here.
						final String userInstallDir = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR",false);
						
						// Extracting Microsoft SQL server installer
						ProcessExecutor pe = new ProcessExecutor();
						StringBuilder builder = new StringBuilder();
						boolean runExtraction = true;

						// The same extraction as on install, so the upgrade also runs from
						// MSDE\SQLEXPR_x64_ENU\Setup.exe.
						String extractSQLCommand = userInstallDir +"\\MSDE\\SQLEXPR_x64_ENU.exe /q /X:\""+userInstallDir +"\\MSDE\\SQLEXPR_x64_ENU\"";
						append(builder, extractSQLCommand);
						if (runExtraction) {
							pe.execute("cmd /c "+extractSQLCommand);
						}
						// Unlike the install command, this carries no folder, password or
						// configuration-file switches; it names the existing MSSQLSERVER instance
						// for Setup.exe to upgrade.
						final String upgradeCommand = "\""+ userInstallDir + "\\MSDE\\SQLEXPR_x64_ENU\\Setup.exe\"" + " /q"+ " /hideconsole=true" +" /ACTION=\"Upgrade\"" +" /INSTANCENAME=\"MSSQLSERVER\"" +" /QUIET=\"True\""+" /ENU=\"true\""+" /IAcceptSQLServerLicenseTerms"+" /INSTANCEID=\"MSSQLSERVER\"";
						logger.info("upgradeCommand"+upgradeCommand);
						final Process executeMSSQlCommand2 = new ProcessBuilder(upgradeCommand.split("[ \t\n\r\f]+"))
								.redirectErrorStream(true).start();
						// As in the install branch, the merged output is read while Setup.exe runs.
						final BufferedReader br = new BufferedReader(new InputStreamReader(executeMSSQlCommand2
										.getInputStream()));
						while ((cmdline = br.readLine()) != null) {
							logger.info("abcd" + cmdline);
							propertyValuesDataHandler.setValue("common","EXECUTE_STDOUT",
									cmdline);
							propertyValuesDataHandler.setValue("common","EXECUTE_STDERR",
									cmdline);
							propertyValuesDataHandler.setValue("common","EXECUTE_EXITCODE",
									cmdline);
						}
		 				// Only waitFor's result drives the upgrade status.
		 				final int returnedValue = executeMSSQlCommand2.waitFor();
						// The value logged is the waitFor result, which drives the branch below.
						logger.info("Process exitValue: "+ returnedValue);

						
						// A log line only; it is not the command that was run.
						logger.info("eee222" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE\\SQLEXPR_x64_ENU.exe /q" + " /hidenconsole=true"
								+" /ACTION= upgrade" +" /INSTANCENAME= MSSQLSERVER"+" //CONFIGURATIONFILE=\\"+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE\\configuration.ini\"");
						// These lines log the Process object and its stream objects as
						// descriptions; exitValue here repeats the code already returned by
						// waitFor.
						logger.info("executeMSSQlCommand2"+executeMSSQlCommand2);
						logger.info("executeMSSQlCommand2"+executeMSSQlCommand2.getInputStream());
						logger.info("executeMSSQlCommand2"+executeMSSQlCommand2.exitValue());
						logger.info("executeMSSQlCommand2"+executeMSSQlCommand2.getErrorStream());
						
						logger.info("executeMSSQlCommand2"+executeMSSQlCommand2.getOutputStream());
						
							// Exit 0 is the only code treated as a plain success; the status
							// values match the install success path, and the database
							// compatibility level is then raised.
							if (returnedValue == 0) {
							logger.info("Successfully upgraded mssql");
							propertyValuesDataHandler.setValue("common",
									"EXECUTE_STDOUT", "SUCCESS");
							propertyValuesDataHandler.setValue("common",
									"EXECUTE_STDERR", "SUCCESS");
							propertyValuesDataHandler
									.setValue("common","EXECUTE_EXITCODE", "SUCCESS with 0 return. Could be 1641 or 3010");
							propertyValuesDataHandler.setValue("common",
									"MSSQL_INSTALL_FAILED", "1");
							propertyValuesDataHandler.setValue("common",
									"MSSQL_Installed_SUCCESS", "true");
							// updateCompatibilityLevel logs and swallows failures in its
							// connect-and-alter step, so a database error there does not turn a
							// successful upgrade into a failure.
							this.updateCompatibilityLevel();
						} else {
							// Any non-zero exit lands here; as on install, the exit number is
							// appended to EXECUTE_EXITCODE, so 1641 and 3010 also set the restart
							// flags.
							logger
									.info("MSSQL Not upgraded successfully");
							propertyValuesDataHandler.setValue("common",
									"EXECUTE_STDOUT", "SUCCESS");
							propertyValuesDataHandler.setValue("common",
									"EXECUTE_STDERR", "SUCCESS");
							propertyValuesDataHandler
									.setValue("common","EXECUTE_EXITCODE","SUCCESS without 0 return.exit value-"+ executeMSSQlCommand2
													.exitValue());
							// as on install, only 1641 and 3010 count as installed
							propertyValuesDataHandler.setValue("common",
									"MSSQL_INSTALL_FAILED", returnedValue == 1641 || returnedValue == 3010 ? "0" : "1");
							propertyValuesDataHandler.setValue("common",
									"MSSQL_Installed_SUCCESS", "false");

						}
					}
					// Runs whenever the fresh install branch was not taken, including when neither
					// the accept path nor the upgrade path matched; EXECUTE_EXITCODE then holds
					// whatever value an earlier step left in it.
					propertyValuesDataHandler.setValue("common","log_message",
							"MSSQL: Exit Code = "+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXECUTE_EXITCODE",false));
					logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message",false));
				}
			
				// Applies after every branch, because it only tests the text in EXECUTE_EXITCODE;
				// the three success texts and the "exit value1641" or "exit value3010" texts all
				// match.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXECUTE_EXITCODE", false).contains("1641")
						|| propertyValuesDataHandler.getValueForSectionAndCommonName("common","EXECUTE_EXITCODE", false).contains("3010") ) {
					propertyValuesDataHandler.setValue("common","RESTART_NEEDED", "YES_RECOMMENDED");
					propertyValuesDataHandler.setValue("common","MSSQL_RESTART_NEEDED", "true");
				}
		
			// On the restart-pending exits, MSSQL_INSTALL_FAILED is then overwritten with the
			// EXECUTE_EXITCODE text, for example "SUCCESS without 0 return. exit value1641", so
			// readers of that key see the reason rather than "0".
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "MSSQL_INSTALL_FAILED", false).contains("0")) {
		propertyValuesDataHandler.setValue("common","MSSQL_Installed_SUCCESS", "true");
		propertyValuesDataHandler.setValue("common","MSSQL_INSTALL_FAILED", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXECUTE_EXITCODE", false));
		}
			// Registry changes are made only after a fresh install; an accepted or upgraded server
			// keeps its existing network settings.
			if (propertyValuesDataHandler.checkComponents("install_mssql") && propertyValuesDataHandler.getValueForSectionAndCommonName("common","sqlServerExists",false).contains("false")) {
				propertyValuesDataHandler.setValue("common", "log_message",
						"MSSQL: Set HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp ListenOnAllIPs to 00000000");
				logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message",false));
				// Enabled=1 on the Tcp key turns the TCP protocol on for the instance.
				WinRegistry
						.setRegistry(
								"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp",
								"Enabled", "REG_DWORD", "00000001");

				// With ListenOnAllIPs set to 0, SQL Server listens only on IPn entries whose own
				// Enabled flag is set, which is why the loopback entry is searched for and enabled
				// below.
				WinRegistry
						.setRegistry(
								"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp",
								"ListenOnAllIPs", "REG_DWORD", "00000000");

				// Search state is kept in shared keys: found starts "false", ip starts at entry 1
				// and ipaddress_value starts "No_value", so a search that never reads an address
				// leaves that marker in place.
				propertyValuesDataHandler.setValue("common", "found", "false");
				propertyValuesDataHandler.setValue("common", "ip", "1");
				propertyValuesDataHandler.setValue("common", "ipaddress_value",
						"No_value");

				// Looking through IP1..IP10 for the entry bound to 127.0.0.1
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {
					// reg1 is only a null check; the value stored is read from the registry a
					// second time, so an entry missing at this step leaves ipaddress_value
					// unchanged.
					final String reg1 = WinRegistry
							.readRegistry(
									"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
										+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false),
									"IpAddress");
					logger.info("reg1=" + reg1);

					if (reg1 != null) {
						propertyValuesDataHandler
								.setValue(
										"common",
										"ipaddress_value",
										WinRegistry.readRegistry(
												"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
														+ propertyValuesDataHandler
																.getValueForSectionAndCommonName(
																		"common","ip",false),
												"IpAddress"));
					}
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")
						&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1"))
					propertyValuesDataHandler.setValue("common","found", "true");
				// ip advances only while nothing has matched, so after a match it names the
				// matching entry.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false"))
					propertyValuesDataHandler.setValue("common", "ip", "2");

				// Same read step for the entry named by ip, now 2 unless IP1 matched.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {
					final String reg1 = WinRegistry
							.readRegistry(
									"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false),
									"IpAddress");
					logger.info("reg1=" + reg1);

					if (reg1 != null) {
						propertyValuesDataHandler
								.setValue(
										"common",
										"ipaddress_value",
										WinRegistry.readRegistry(
												"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
														+ propertyValuesDataHandler
																.getValueForSectionAndCommonName(
																		"common","ip",false),
												"IpAddress"));
					}
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")
						&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value",false).contains("127.0.0.1"))
					propertyValuesDataHandler.setValue("common","found","true");
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false"))
					propertyValuesDataHandler.setValue("common","ip","3");

				// Same step for the third entry; each block depends on the previous block having
				// advanced ip.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false")) {
					final String reg1 = WinRegistry
							.readRegistry(
									"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false),
									"IpAddress");
					logger.info("reg1=" + reg1);

					if (reg1 != null) {
						propertyValuesDataHandler
								.setValue(
										"common",
										"ipaddress_value",
										WinRegistry.readRegistry(
												"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
														+ propertyValuesDataHandler
																.getValueForSectionAndCommonName(
																		"common","ip",false),
												"IpAddress"));
					}
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")
						&& propertyValuesDataHandler.getValueForSectionAndCommonName("common","ipaddress_value",false).contains("127.0.0.1"))
					propertyValuesDataHandler.setValue("common", "found",  "true");
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",	"found", false).contains("false"))
					propertyValuesDataHandler.setValue("common", "ip", "4");

				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")) {
					final String reg1 = WinRegistry
							.readRegistry(
									"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false),
									"IpAddress");
					logger.info("reg1=" + reg1);

					if (reg1 != null) {
						propertyValuesDataHandler
								.setValue(
										"common",
										"ipaddress_value",
										WinRegistry.readRegistry(
												"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
														+ propertyValuesDataHandler
																.getValueForSectionAndCommonName(
																		"common","ip",false),
												"IpAddress"));
					}
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false")
						&& propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"ipaddress_value",false).contains("127.0.0.1"))
					propertyValuesDataHandler.setValue("common", "found",
							"true");
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false"))
					propertyValuesDataHandler.setValue("common", "ip", "5");

				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")) {
					final String reg1 = WinRegistry
							.readRegistry(
									"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common","ip",false),
									"IpAddress");
					logger.info("reg1=" + reg1);

					if (reg1 != null) {
						propertyValuesDataHandler
								.setValue(
										"common",
										"ipaddress_value",
										WinRegistry.readRegistry(
												"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
														+ propertyValuesDataHandler
																.getValueForSectionAndCommonName(
																		"common","ip",false),
												"IpAddress"));
					}
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")
						&& propertyValuesDataHandler
								.getValueForSectionAndCommonName("common","ipaddress_value",false).contains("127.0.0.1"))
					propertyValuesDataHandler.setValue("common", "found",  "true");
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false"))
					propertyValuesDataHandler.setValue("common", "ip",  "6");

				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")) {
					final String reg1 = WinRegistry
							.readRegistry(
									"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false),
									"IpAddress");
					logger.info("reg1=" + reg1);

					if (reg1 != null) {
						propertyValuesDataHandler
								.setValue(
										"common",
										"ipaddress_value",
										WinRegistry.readRegistry(
												"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
														+ propertyValuesDataHandler
																.getValueForSectionAndCommonName(
																		"common","ip",false),
												"IpAddress"));
					}
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")
						&& propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"ipaddress_value",false).contains("127.0.0.1"))
					propertyValuesDataHandler.setValue("common", "found",
							"true");
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false"))
					propertyValuesDataHandler.setValue("common", "ip", 
							"7");

				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")) {
					final String reg1 = WinRegistry
							.readRegistry(
									"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false),
									"IpAddress");
					logger.info("reg1=" + reg1);

					if (reg1 != null) {
						propertyValuesDataHandler
								.setValue(
										"common",
										"ipaddress_value",
										WinRegistry
												.readRegistry(
														"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
																+ propertyValuesDataHandler
																		.getValueForSectionAndCommonName(
																				"common",
																				"ip",false),
														"IpAddress"));
					}
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false")
						&& propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"ipaddress_value",false).contains("127.0.0.1"))
					propertyValuesDataHandler.setValue("common", "found",	"true");
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false"))
					propertyValuesDataHandler.setValue("common", "ip",  "8");

				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")) {
					final String reg1 = WinRegistry
							.readRegistry(
									"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false),
									"IpAddress");
					logger.info("reg1=" + reg1);

					if (reg1 != null) {
						propertyValuesDataHandler
								.setValue(
										"common",
										"ipaddress_value",
										WinRegistry
												.readRegistry(
														"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
																+ propertyValuesDataHandler
																		.getValueForSectionAndCommonName(
																				"common",
																				"ip",false),
														"IpAddress"));
					}
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false")
						&& propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"ipaddress_value",false).contains("127.0.0.1"))
					propertyValuesDataHandler.setValue("common", "found",
							"true");
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false"))
					propertyValuesDataHandler.setValue("common", "ip",  "9");

				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")) {
					final String reg1 = WinRegistry
							.readRegistry(
									"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false),
									"IpAddress");
					logger.info("reg1=" + reg1);

					if (reg1 != null) {
						propertyValuesDataHandler
								.setValue(
										"common",
										"ipaddress_value",
										WinRegistry
												.readRegistry(
														"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
																+ propertyValuesDataHandler
																		.getValueForSectionAndCommonName(
																				"common",
																				"ip",false),
														"IpAddress"));
					}
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false")
						&& propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"ipaddress_value",false).contains("127.0.0.1"))
					propertyValuesDataHandler.setValue("common", "found",	"true");
				// Last advance: if none of IP1 to IP9 matched, ip becomes 10 and stays there even
				// when IP10 does not match either.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false"))
					propertyValuesDataHandler.setValue("common", "ip", "10");

				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false).contains("false")) {
					final String reg1 = WinRegistry
							.readRegistry(
									"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false),
									"IpAddress");
					logger.info("reg1=" + reg1);

					if (reg1 != null) {
						propertyValuesDataHandler
								.setValue(
										"common",
										"ipaddress_value",
										WinRegistry
												.readRegistry(
														"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
																+ propertyValuesDataHandler
																		.getValueForSectionAndCommonName(
																				"common",
																				"ip",false),
														"IpAddress"));
					}
				}
				// Final check for IP10; after it, found is "true" only if some entry from IP1 to
				// IP10 contained the loopback address.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","found",false).contains("false")
						&& propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"ipaddress_value",false).contains("127.0.0.1"))
					propertyValuesDataHandler.setValue("common", "found",	"true");

				// Logs the final entry number and search result, for example "MSSQL: 3 found =
				// true".
				logger.info("MSSQL: "+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false)+ " found = " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false));
				propertyValuesDataHandler.setValue("common", "log_message",
						"MSSQL: "+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false) + " found = "
								+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found",false));
				logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message",false));
				// When nothing matched, ipaddress_value holds the last non-null address read or
				// "No_value"; neither contains the loopback text, so no entry is enabled.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","ipaddress_value",false).contains("127.0.0.1")) {
					propertyValuesDataHandler.setValue("common", "log_message",
							"MSSQL: Set HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP "
									+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false) + " Enabled to 00000001");
					logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message",false));
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","ipaddress_value",false).contains("127.0.0.1")) {
					// Enables only the matched IPn entry, the one named by ip after the search.
					WinRegistry
							.setRegistry(
									"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSSQL13.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip",false),
									"Enabled", "REG_DWORD", "00000001");
				}
			}

			// Every path that reaches here must have left MSSQL_Installed_SUCCESS containing
			// "true"; otherwise the throw skips the service restart, the catch rethrows it with
			// its prefix and the finally block still deletes the staged files.
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common", "MSSQL_Installed_SUCCESS",false).contains("true")) {
				logger.error("MSSQL not installed successfully");
				throw new Exception("MSSQL not installed successfully");

			}
			// To restart the MSSQLServer service
			final Process stopMSSQLService = Runtime.getRuntime().exec(
					new String[] { "cmd.exe", "/c", "sc stop MSSQLSERVER" });
			// Reads the output of sc stop until the stream ends. Each line overwrites the
			// EXECUTE_* keys, replacing the status texts, which is harmless here only because the
			// restart flags were already derived from them above.
			final BufferedReader readOutput = new BufferedReader(new InputStreamReader(stopMSSQLService.getInputStream()));
			while ((cmdline = readOutput.readLine()) != null) {
				propertyValuesDataHandler.setValue("common", "EXECUTE_STDOUT",
						cmdline);
				propertyValuesDataHandler.setValue("common", "EXECUTE_STDERR",
						cmdline);
				propertyValuesDataHandler.setValue("common",
						"EXECUTE_EXITCODE", cmdline);
			}
			// sc stop returns once the stop request is sent, so a fixed five-second pause gives
			// the service time to stop before sc start is issued.
			Thread.sleep(5000);
			// Not waited for, and its output is not read, so install() can return before the
			// service is running again.
			Runtime
					.getRuntime()
					.exec(
							new String[] { "cmd.exe", "/c", "sc start MSSQLSERVER" });
		}catch(Exception e){
			// The log line includes EXECUTE_EXITCODE when it is set. The rethrown Exception
			// carries only the message text, not the original exception as its cause.
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("common","EXECUTE_EXITCODE",false) != null)
				logger
						.error("install method threw Exception-"
								+ e.getMessage()
								+ propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"common", "EXECUTE_EXITCODE",false));
			else
				logger.error("install method threw Exception-"
						+ e.getMessage());
			throw new Exception("install method threw Exception-"
					+ e.getMessage());
		} finally {
			// Re-evaluates the staging condition from the shared keys at cleanup time, so the MSDE
			// folder is removed after success or failure whenever installMSDE() was called for
			// this run.
			if ((propertyValuesDataHandler.checkComponents("install_mssql") && propertyValuesDataHandler
					.getValueForSectionAndCommonName("common","sqlServerExists",false)
					.contains("false"))
					|| (propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"sqlServerExists",false).contains("true") && propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"SQLSERVER2016_EXISTS",false).contains("false"))) {
				final File msdeFolder = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR",false)
						+ "\\MSDE");
				// Skips deletion when staging never created the folder, for example when
				// installMSDE() failed before copying.
				if (msdeFolder.exists()) {
					IOUtil
							.deleteFile(new File(
									propertyValuesDataHandler
											.getValueForSectionAndCommonName(
													"common", "USER_INSTALL_DIR",false)
											+ "\\MSDE"));
				}
			}
		}
		// Reached only when no exception was thrown.
		logger.info("install method end");
	}

	/***************************************************************************
	 * Copies the MSDE folder to installation directory.
	 * 
	 * @throws Exception
	 **************************************************************************/
	public void installMSDE() throws Exception {
		// Staging copies from USER_INSTALL_DIR\tempBits\MSSQL\dist\MSDE into
		// USER_INSTALL_DIR\MSDE, which is the folder install() extracts from and later deletes.
		try {
			logger
					.info("installMSDE method starts+propertyValuesDataHandler.getSizeOfCommonSectionMap()+"+propertyValuesDataHandler.getSizeOfCommonSectionMap()+ propertyValuesDataHandler.getValueForSectionAndCommonName("common",
									"USER_INSTALL_DIR",false));

			// The source tree is copied in full first, so later steps find the whole MSDE folder
			// at the destination.
			File srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR",false)
					+ "\\tempBits\\" + "MSSQL" + "\\dist\\MSDE");
			File destFolder = new File(
					propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "USER_INSTALL_DIR",false)
							+ "\\MSDE");
			CopyFiles copyFiles = new CopyFiles();
			logger
					.info("Copy of entire MSDE directory to User Installation Directory starts");
			copyFiles.copy(srcFolder, destFolder);
			logger
					.info("Copy of entire MSDE directory to User Installation Directory ends");

			// The 64-bit configuration.ini is then copied to the MSDE root, the path install()
			// passes in /CONFIGURATIONFILE and changeConfigurationINI rewrites.
			srcFolder = new File(
					propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "USER_INSTALL_DIR",false)
							+ "\\tempBits\\"
							+ "MSSQL"
							+ "\\dist\\MSDE\\2016ExpressEdition\\64bit\\configuration.ini");
			destFolder = new File(
					propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "USER_INSTALL_DIR",false)
							+ "\\MSDE\\configuration.ini");
			copyFiles = new CopyFiles();
			logger.info("Copy of configuration.ini starts");
			copyFiles.copy(srcFolder, destFolder);
			logger.info("Copy of configuration.ini ends");

			// The 64-bit package is copied to MSDE\SQLEXPR_x64_ENU.exe, the exact file that
			// install() runs with /X to extract Setup.exe.
			srcFolder = new File(
					propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "USER_INSTALL_DIR",false)
							+ "\\tempBits\\"
							+ "MSSQL"
							+ "\\dist\\MSDE\\2016ExpressEdition\\64bit\\SQLEXPR_x64_ENU.exe");
			destFolder = new File(
					propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "USER_INSTALL_DIR",false)
							+ "\\MSDE\\SQLEXPR_x64_ENU.exe");
			copyFiles = new CopyFiles();
			logger.info("Copy of SQLEXPR_x64_ENU.exe starts");
			copyFiles.copy(srcFolder, destFolder);
			logger.info("Copy of SSQLEXPR_x64_ENU.exe ends");

			logger.info("installMSDE method ends");
		} catch (Exception e) {
			// Any copy failure is logged and rethrown with only its message; install() then wraps
			// it again and its finally block still removes whatever was copied.
			logger.error("installMSDE method threw exception" + e.getMessage());
			throw new Exception("installMSDE method threw exception"
					+ e.getMessage());
		}
	}

	/*************************************************************************
	 * Updates the configuration.ini file by removing the existing password and
	 * adds the new password provided by the User.
	 * 
	 * @throws IOException
	 ***********************************************************************/
	public void changeConfigurationINI() throws IOException {
		logger.info("changeConfigurationINI method start");

		// Properties loads the file as key=value pairs but is used only to hold the new SAPWD
		// value; the file itself is written back line by line below.
		final Properties properties = new Properties();
		PrintWriter writer = null;
		FileWriter fw = null;
		try {
			File f = new File(
					propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "USER_INSTALL_DIR",false)
							+ "\\MSDE\\configuration.ini");
			final String filename = propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR",false)
					+ "\\MSDE\\configuration.ini";

			// The file must already exist under USER_INSTALL_DIR\MSDE, which installMSDE()
			// provides; if it does not, the exception is caught below and only logged.
			properties.load(new FileInputStream(f));
			logger.info("config ini for sql loaded");

			// The entry is removed and then put back with the password wrapped in quotes. The
			// value written is DB_PASSWORD decrypted, as install() passes it to Setup.exe.
			properties.remove("SAPWD");
			// Database password has to be updated
			properties.put("SAPWD", "\""+PropertyConstants.decryptProperties(propertyValuesDataHandler
					.getValueForSectionAndCommonName("cps", "DB_PASSWORD",false))+"\"");

			// The original lines are kept so that sections, comments and paths are written back
			// as they were.
			final java.util.List<String> lines = new java.util.ArrayList<String>();
			// The file is read a second time as raw lines so that the text written back keeps its
			// original layout.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
			reader.close();

			// The old file is deleted and recreated empty before writing; FileWriter on the same
			// name then writes from the start.
			new File(filename).delete();
			logger.info("config ini for sql deleted");

			File newFile = new File(filename);
			newFile.createNewFile();
			logger.info("config ini for sql created again, with changes");

			fw = new FileWriter(filename);
			writer = new PrintWriter(fw);
			writer.print("");
			// The original lines are written back in their order, with only the SAPWD line
			// replaced. The entry is added at the end when the original had none.
			boolean passwordWritten = false;
			for (final String line : lines) {
				// Matches case-insensitively, after trimming, any line that starts with SAPWD
				// followed by optional blanks and an equals sign: "  sapwd = old" matches,
				// "SAPWD_X=1" does not. Every matching line is replaced, so duplicate entries all
				// receive the new value.
				if (line.trim().matches("(?i)SAPWD\\s*=.*")) {
					writer.println("SAPWD=" + properties.getProperty("SAPWD"));
					passwordWritten = true;
				} else {
					writer.println(line);
				}
			}
			// A file with no SAPWD line gets one appended after all original lines.
			if (!passwordWritten) {
				writer.println("SAPWD=" + properties.getProperty("SAPWD"));
			}
			writer.flush();

		} catch (final Exception e) {
			// Failures are logged and not rethrown, so callers cannot tell whether the password
			// was written; only errors from close() can escape as IOException.
			if (writer != null) {
				writer.close();
			}
			if (fw != null) {
				fw.close();
			}
			logger.error("changeConfigurationINI threw exception"
					+ e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			}
			if (fw != null) {
				fw.close();
			}
		}
		logger.info("changeConfigurationINI ethod end");
	}

	public void updateCompatibilityLevel() throws Exception {
		// Connection settings come from the "cps" section; the password is decrypted here before
		// it is passed to DBConnection.
		logger.info("updateCompatibilityLevel method start");
		PreparedStatement pstmt = null;
		String dbName = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name",false);
		String dbHost = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host",false);
		String dbPort = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_port",false);
		String dbUser = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user",false);
		String dbPassword = PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps","db_password",false));
		String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName("cps","DB_ENCRYPTION_METHOD",false);
		try {
			// The shared connection is closed first so that loadConnection opens one with the
			// settings read above; a failure to close is only logged.
			DBConnection.closeConnection();
		} catch (Exception e) {
			logger.error("connection cannot be closed" + e.getMessage());
		}
			
		try {
			// Opens the shared connection that getConnection() then returns.
			DBConnection.loadConnection(dbHost, dbPort, dbName, dbUser, dbPassword, encryptionMethod);
			Connection conn = DBConnection.getConnection();
			// ALTER DATABASE cannot take the name as a bind parameter, so it is bracket-quoted as
			// an identifier, as in InstallMSSQL.
			String updateCompatibilityCommand = "ALTER DATABASE [" + dbName.replace("]", "]]")
					+ "] SET COMPATIBILITY_LEVEL = 100";
			// For a database named my]db the text logged and run is "ALTER DATABASE [my]]db] SET
			// COMPATIBILITY_LEVEL = 100"; doubling the closing bracket keeps the name inside one
			// identifier.
			InstallLogger.getInstance().log(this.getClass(), Level.INFO,
					updateCompatibilityCommand);
			// The statement has no parameters, so it runs exactly as built.
			pstmt = conn.prepareStatement(updateCompatibilityCommand);
			pstmt.executeUpdate();

		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			logger.error("updateCompatibilityLevel threw exception--" + ex.getMessage());
		} finally {
			// The statement is closed even after a failure; a close error is only logged.
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					logger.error("updateCompatibilityLevel threw exception---" + e.getMessage());
				}
			}
		}
		logger.info("updateCompatibilityLevel method end ");

	}

	private int checkCompatibilityLevel() throws Exception {
		logger.info("checkCompatibilityLevel method start");
		PreparedStatement pstmt = null;
		// 100 is the default result, so a failed query, a missing row or a non-numeric value all
		// make the caller skip the update.
		int value = 100;
		String dbName = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name",false);
		String dbHost = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host",false);
		String dbPort = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_port",false);
		String dbUser = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user",false);
		String dbPassword = PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps","db_password",false));
		String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName("cps","DB_ENCRYPTION_METHOD",false);
		try {
			DBConnection.closeConnection();
		} catch (Exception e) {
			logger.error("connection cannot be closed" + e.getMessage());
		}
		
		try {
			DBConnection.loadConnection(dbHost, dbPort, dbName, dbUser, dbPassword, encryptionMethod);
			Connection conn = DBConnection.getConnection();
			// The name is passed as a bind parameter, since this is a plain SELECT rather than
			// ALTER DATABASE.
			String checkCompatibilityCommand = "SELECT compatibility_level  FROM sys.databases WHERE name = ?";
			ResultSet rs = null;
			InstallLogger.getInstance().log(this.getClass(), Level.INFO,
					checkCompatibilityCommand);
			pstmt = conn.prepareStatement(checkCompatibilityCommand);
			pstmt.setString(1, dbName);
			// execute() returns true when the first result is a result set; only then is a row
			// read.
			if (pstmt.execute()) {
				rs = pstmt.getResultSet();
				// Only the first row is used; sys.databases holds at most one row per name.
				if (rs.next()) {
					String compatibility_level = rs
							.getString("compatibility_level");
					logger.info("#### SQL SERVER compatibility_level "
							+ compatibility_level + " detected.");
					// Integer.parseInt throws on non-numeric text; the catch below logs it and the
					// default 100 is returned.
					value = Integer.parseInt(compatibility_level);
				}
			}

		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			logger.error("checkCompatibilityCommand threw exception--" + ex.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					logger.error("checkCompatibilityCommand threw exception---" + e.getMessage());
				}
			}
		}
		logger.info("checkCompatibilityCommand method end ");
		// Closing the statement above also closes the result set it produced, as JDBC requires.
		return value;
	}

	public void updateDBCompatibilityLevelInUpgrade() throws Exception {
		logger.info("updateDBCompatibilityLevelInUpgrade method starts");
		try {
			// Reads the current level first so that an already higher level is left as it is.
			int compatibility_level = checkCompatibilityLevel();
			// For example, level 90 triggers the update to 100, while 100 or 130 causes no change.
			if (compatibility_level < 100) {
				updateCompatibilityLevel();
			}
		} catch (Exception e) {
			// Failures are logged and not rethrown, so an upgrade flow calling this continues
			// after any database error.
			logger.error("updateDBCompatibilityLevelInUpgrade threw exception---" + e.getMessage());
		}
	}

	/**
	 * Appends the text followed by "\n\r"; install() uses it to collect each extraction command
	 * into its builder.
	 */
	private static void append(StringBuilder build, String text) {
		build.append(text);
		build.append("\n\r");
	}
}
