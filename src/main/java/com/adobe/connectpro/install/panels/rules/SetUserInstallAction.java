/*
 * Works out where the product is installed and fills the shared property store with the derived
 * folders, ports and database settings that later install steps read. install() is the entry
 * point. It replays installer.properties into the "common" section, reads an earlier
 * propertyValues.xml when one exists, and picks the install directory from several sources in
 * turn: saved settings, a registered Windows-style service, the default, then the user choice. It
 * then builds per-component folders from the version file next to the "disk1" folder. When
 * propertyValues.xml was read, updateForDBScriptsOnly brings old database settings forward. All
 * state passes through the propertyValuesDataHandler field and the static replay flag.
 */
package com.adobe.connectpro.install.panels.rules;

import com.adobe.connectpro.config.processing.LoadClusterInstallProperties;
import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.processing.PropertyHandler;
import com.adobe.connectpro.config.processing.Value;
import com.adobe.connectpro.config.processing.ValueHolder;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.config.utils.ServiceUtils;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.adobe.connectpro.install.panels.properties.InstallUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class SetUserInstallAction {
	/**
	 * Static, so the installer.properties replay runs at most once per loaded class, even across
	 * different SetUserInstallAction instances.
	 */
	private static boolean loadedInstallerProperties = false;
	private static Logger logger = Logger.getLogger(SetUserInstallAction.class);
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Any exception thrown inside the try block is printed and logged, then install() returns
	 * normally. A failure part way through leaves the values already set in the store and skips
	 * all later steps.
	 */
	public void install() throws Exception {
		try {
			logger.info("install method start");
			logger.info("install method start---- "
					+ "propertyValuesDataHandler.getSizeOfCommonSectionMap()"
					+ propertyValuesDataHandler.getSizeOfCommonSectionMap());
			String extractorDir = propertyValuesDataHandler
					.getValueForSectionAndCommonName("common", "EXTRACTOR_DIR",
							false);
			// This must run before REAL_USER_INSTALL_DIR, INSTALL_DIR, USER_INSTALL_DIR and the
			// other keys are read, because the replay can overwrite any "common" key.
			loadInstallerPropertiesReplay(extractorDir);
			// Read after the replay, so an installer.properties value wins over any value already
			// in the store. An empty value is filled from the chosen install path near the end.
			String realUserInstallDir = propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"REAL_USER_INSTALL_DIR", false);

			String installDir = propertyValuesDataHandler
					.getValueForSectionAndCommonName("common", "INSTALL_DIR",
							false);
			logger.info("INSTALL_DIR=" + installDir);
			logger.info("USER_INSTALL_DIR="
					+ propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_INSTALL_DIR", false));

			String userInstallDir = propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false);
			// The comparison ignores case, and a missing key gives false. A cluster install
			// therefore only skips the service probing when the value reads "true".
			boolean isClusterInstaller = "true"
					.equalsIgnoreCase(propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"is_cluster_installer", false));
			String saveLocation = propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"CONFIG_SAVE_FOLDER", false);

			// The derived temp folder is written back into the store, so later readers of
			// CONFIG_SAVE_FOLDER see the same folder this method used.
			if (saveLocation == null || saveLocation.isEmpty()) {
				logger.info("CONFIG_SAVE_FOLDER is null, get it from temp dir");
				saveLocation = LoadClusterInstallProperties
						.getTempDir(extractorDir);
				propertyValuesDataHandler.setValue("common",
						"CONFIG_SAVE_FOLDER", saveLocation);
				logger.info("CONFIG_SAVE_FOLDER is null, got it from temp dir. End.saveLocation-"
						+ saveLocation);
			}
			logger.info("CONFIG_SAVE_FOLDER=" + saveLocation);

			PropertyHandler handler = new PropertyHandler();
			logger.info("PropertyHandler made.");

			ValueHolder holder = null;
			// holder stays null when the save folder does not exist. It also stays null when
			// readValuesFromFile returns nothing, and then every propertyValues.xml step below is
			// skipped, including the database update.
			if (new File(saveLocation).exists()) {
				logger.info("Get user's property values.xml");
				File valuePath = InstallUtil.getPropertyValues(new File(
						saveLocation));
				holder = handler.readValuesFromFile(valuePath);

			}
			Value value = null;
			if (holder == null) {
				logger.info("No propertyValues.xml file at location="
						+ saveLocation);
			}

			if (holder != null) {
				logger.info("propertyValues.xml file present at location="
						+ saveLocation);
				// Keys in propertyValues.xml take the form "section:NAME". Each one found is
				// copied into the store under a different section or key name, for example
				// cqpub:CQ_PORT becomes common/CQPUB_PORT.
				value = holder.getValue("cps:UPGRADE_REQUIRED");
				if (value != null) {
					propertyValuesDataHandler.setValue("cps",
							"upgrade_required", value.getValue());
					logger.info("Upgrade_Required: " + value.getValue());
				}

				value = holder.getValue("main:EXTERNAL_NAME");
				if (value != null) {
					propertyValuesDataHandler.setValue("main", "external_host",
							value.getValue());
					logger.info("External Name: " + value.getValue());
				}

				value = holder.getValue("cqpub:CQ_PORT");
				if (value != null) {
					propertyValuesDataHandler.setValue("common", "CQPUB_PORT",
							value.getValue());
				}
				value = holder.getValue("cqauthor:CQ_PORT");
				if (value != null) {
					propertyValuesDataHandler.setValue("common",
							"CQAUTH_PORT", value.getValue());
				}
			}

			logger.info("CQPUB variables edit start");
			// Ports taken from propertyValues.xml above take priority. Only an absent or blank
			// CQPUB_PORT gets the default 4503, and CQAUTH_PORT gets 4502 the same way.
			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "CQPUB_PORT", false) == null
					|| propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"CQPUB_PORT", false).trim().length() == 0) {
				propertyValuesDataHandler.setValue("common", "CQPUB_PORT",
						"4503");

			}

			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "CQAUTH_PORT", false) == null
					|| propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"CQAUTH_PORT", false).trim().length() == 0) {
				propertyValuesDataHandler.setValue("common", "CQAUTH_PORT",
						"4502");
			}

			logger.info("CQPUB variables editted");
			logger.info("Is ClusterInstaller: " + isClusterInstaller);
			logger.info("Is ClusterInstaller: " + isClusterInstaller);
			// For a non-cluster install, the install directory can come from an existing
			// registered service. The branches are tried in a fixed order (ConnectPro, FMG,
			// cqauthor, cqpublish, acts), and only the first non-null service path is used.
			if (!isClusterInstaller) {
				String cp = ServiceUtils.servicePathForCPS("ConnectPro");
				logger.info("Current ConnectPro: " + cp);
				logger.info("Current ConnectPro: " + cp);

				String fmg = ServiceUtils.servicePathForFMG("FMG");
				logger.info("Current FMG: " + fmg);
				logger.info("Current FMG: " + fmg);

				String CQAuth = ServiceUtils.servicePath("cqauthor");
				logger.info("Current CQAuthor: " + CQAuth);
				logger.info("Current CQAuthor: " + CQAuth);

				String CQPub = ServiceUtils.servicePath("cqpublish");
				logger.info("Current CQPublisher: " + CQPub);
				logger.info("Current CQPublisher: " + CQPub);

				String acts = ServiceUtils.servicePath("acts");
				logger.info("Current acts: " + acts);
				logger.info("Current CQPublisher: " + acts);

				// The ConnectPro service path must contain "-s". If it does not, substring(0, -1)
				// throws and the outer catch ends install().
				if (cp != null) {
					int index = cp.indexOf("-s");

					// Example: "\"C:\Connect\9.1.1\appserv\win32\ConnectPro.exe\" -s ConnectPro"
					// is cut before "-s", and the quotes are removed and the result trimmed. That
					// leaves C:\Connect\9.1.1\appserv\win32\ConnectPro.exe.
					cp = cp.substring(0, index).replace("\"", "").replace("-s",
							"").trim();

					File cpFile = new File(cp);

					// Goes two levels above the executable. In the example that is the appserv
					// folder, which the check below then lifts to C:\Connect\9.1.1.
					File backupParent = cpFile.getParentFile().getParentFile();
					// If the backup Parent is within appserv
					if (backupParent.getName().equals("appserv")) {
						backupParent = backupParent.getParentFile();
					}

					File backupFile = new File(backupParent, "custom.ini");
					logger.info("Backup File: " + backupFile.getAbsolutePath());

					// A custom.ini in that folder marks an existing install. Its folder becomes
					// BACKUP_PATH and an upgrade is forced, and without custom.ini the ConnectPro
					// branch leaves installDir unchanged.
					if (backupFile.exists()) {
						propertyValuesDataHandler.setValue("common",
								"BACKUP_PATH", backupParent.getAbsolutePath());
						propertyValuesDataHandler.setValue("cps",
								"upgrade_required", "true");
						logger.info("upgrade_required: "
								+ propertyValuesDataHandler
										.getValueForSectionAndCommonName("cps",
												"upgrade_required", false));

						logger.info("BACKUP_PATH: "
								+ backupParent.getAbsolutePath());

						// installDir is only derived here when nothing has set it yet. A folder
						// name with three or more dot parts counts as a version folder, so its
						// parent is taken. For example, "9.1.1" splits into 3 parts, so C:\Connect
						// is the result. A name such as "Connect" is used as it is.
						if (installDir == null || installDir.isEmpty()) {
							String[] parts = backupParent.getName().split("\\.");
							if (parts.length >= 3) {
								installDir = backupParent.getParentFile()
										.getAbsolutePath();
							} else {
								installDir = backupParent.getAbsolutePath();
							}
							logger.info("Set InstallDir from backup: "
									+ installDir);
						}
					}

				} else if (fmg != null) {
					// Unlike the ConnectPro branch, a missing "-s" is allowed here, and the path
					// is then used with only its quotes kept.
					int index = fmg.indexOf("-s");
					if (index != -1) {
						fmg = fmg.substring(0, index).replace("\"", "")
								.replace("-s", "").trim();
					}
					File fmgFile = new File(fmg);
					// The FMG folder is the executable's own parent. A versioned parent name moves
					// two levels up instead of one.
					File backupParent = fmgFile.getParentFile();
					if (installDir == null || installDir.isEmpty()) {
						String[] parts = backupParent.getName().split("\\.");
						if (parts.length >= 3) {
							installDir = backupParent.getParentFile()
									.getParentFile().getAbsolutePath();
						} else {
							installDir = backupParent.getAbsolutePath();
						}

						logger.info("Set FMG InstallDir from backup: "
								+ installDir);
					}

				} else if (CQAuth != null) {
					// The AEM author and publish service paths must contain "-s", as in the
					// ConnectPro branch. The install root is taken four folders above the
					// executable.
					int index = CQAuth.indexOf("-s");
					CQAuth = CQAuth.substring(0, index).replace("\"", "")
							.replace("-s", "").trim();

					File CQAuthFile = new File(CQAuth);

					File backupParent = CQAuthFile.getParentFile()
							.getParentFile().getParentFile().getParentFile();

					if (installDir == null || installDir.isEmpty()) {
						String[] parts = backupParent.getName().split("\\.");
						if (parts.length >= 3) {
							installDir = backupParent.getParentFile()
									.getAbsolutePath();
						} else {
							installDir = backupParent.getAbsolutePath();
						}

						logger.info("Set InstallDir from backup: "
								+ installDir);
					}

				} else if (CQPub != null) {
					int index = CQPub.indexOf("-s");
					CQPub = CQPub.substring(0, index).replace("\"", "")
							.replace("-s", "").trim();
					File CQPubFile = new File(CQPub);

					File backupParent = CQPubFile.getParentFile()
							.getParentFile().getParentFile().getParentFile();

					if (installDir == null || installDir.isEmpty()) {
						String[] parts = backupParent.getName().split("\\.");
						if (parts.length >= 3) {
							installDir = backupParent.getParentFile()
									.getAbsolutePath();
						} else {
							installDir = backupParent.getAbsolutePath();
						}

						logger.info("Set InstallDir from backup: "
								+ installDir);
					}

				} else if (acts != null) {
					// Only quotes are removed from the acts path, with no "-s" handling. The
					// install root starts two levels above the file.
					acts = acts.replace("\"", "").trim();
					File actsFile = new File(acts);

					File backupParent = actsFile.getParentFile()
							.getParentFile();

					if (installDir == null || installDir.isEmpty()) {
						String[] parts = backupParent.getName().split("\\.");
						if (parts.length >= 3) {
							installDir = backupParent.getParentFile()
									.getAbsolutePath();
						} else {
							installDir = backupParent.getAbsolutePath();
						}

						logger.info("Set InstallDir from backup: "
								+ installDir);
					}

				}
				logger.info("end of service check with installDir as -"
						+ installDir);
			} else {
				// Cluster installs skip service probing and take DEFAULT_INSTALL_DIR only when
				// INSTALL_DIR is blank.
				if (installDir == null || installDir.trim().length() == 0) {
					installDir = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"DEFAULT_INSTALL_DIR", false);
					logger.info("Set InstallDir from default: " + installDir);
					logger.info("Set InstallDir from default: " + installDir);
				}
			}

			// Last fallback for both kinds of install: the USER_INSTALL_DIR value read after the
			// replay. If this is also empty, the folder settings below are not written.
			if (installDir == null || installDir.trim().length() == 0) {
				installDir = userInstallDir;
				logger.info("Set InstallDir from user install dir: "
						+ installDir);
				logger.info("Set InstallDir from user install dir: "
						+ installDir);
			}

			String version = propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"SERVER_PACKAGING_VERSION", false);
			InstallLogger.getInstance().log(this.getClass(), Level.INFO,
					"SERVER_PACKAGING_VERSION=" + version);
			logger.info("SERVER_PACKAGING_VERSION=" + version);

			logger.info("extractorDir is " + extractorDir);
			// Walk up from the extractor dir to the "disk1" folder
			File installVersionFile = new File(extractorDir);
			// extractorDir must lie somewhere under a folder named "disk1" (any case). Otherwise
			// getParentFile() reaches null, and the loop ends in a NullPointerException caught by
			// the outer handler.
			while (!"disk1".equalsIgnoreCase(installVersionFile.getName())) {
				installVersionFile = installVersionFile.getParentFile();
			}
			logger.info("installVersionFile present is "
					+ installVersionFile.getAbsolutePath());
			// The version file lives beside "disk1", in Merge_Modules/installedversion.properties
			// under the parent of disk1.
			installVersionFile = new File(installVersionFile.getParentFile(),
					"Merge_Modules/installedversion.properties");
			logger.info("installVersionFile present in "
					+ installVersionFile.getAbsolutePath());
			logger.info("installDir is " + installDir);
			Properties props = IOUtil
					.getInstallVersionProperties(installVersionFile);
			String cpsVersion = getVersion(props.getProperty("cps"));

			String fmgVersion = props.getProperty("source_fmg");
			propertyValuesDataHandler.setValue("common", "newFMGVersion",
					fmgVersion);
			String stunnelVersion = props.getProperty("stunnel");
			String fmssVersion = props.getProperty("streamingfms");
			if (fmssVersion != null) {
				fmssVersion = getVersion(fmssVersion);
			} else {
				fmssVersion = "8.5.0.0";

			}

			if (installDir != null && !installDir.isEmpty()) {
				File installPath = new File(installDir);

				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_4", new File(installDir,
								"stunnel/" + stunnelVersion).getAbsolutePath());
				// USER_MAGIC_FOLDER_5 and USER_MAGIC_FOLDER_7 receive the same path, installDir
				// joined with the three-part CPS version.
				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_5", new File(installDir, cpsVersion)
								.getAbsolutePath());
				// application.home points at the appserv folder under USER_MAGIC_FOLDER_5, which
				// is read back from the store just after being set.
				System.setProperty("application.home", new File(
						propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"USER_MAGIC_FOLDER_5", false),
						"appserv").getAbsolutePath());
				logger.info("appHome-"
						+ System.getProperty("application.home"));

				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_6", new File(installDir,
								"Flash Media Gateway/" + fmgVersion)
								.getAbsolutePath());

				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_7", new File(installDir, cpsVersion)
								.getAbsolutePath());
				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_8", new File(installDir,
								"Streaming FMS/" + fmssVersion)
								.getAbsolutePath());
				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_9",
						new File(installDir, "AEM/AEM-Author")
								.getAbsolutePath());
				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_10",
						new File(installDir, "AEM/AEM-Publish")
								.getAbsolutePath());
				propertyValuesDataHandler.setValue("common",
						"USER_INSTALL_DIR", installPath.getAbsolutePath());
				logger.info("USER_INSTALL_DIR=" + installPath);
				// An existing REAL_USER_INSTALL_DIR is kept. Only an empty one takes the chosen
				// path, and CPS_INSTALL_ROOT below is built from whichever of the two ends up in
				// realUserInstallDir.
				if (realUserInstallDir == null
						|| realUserInstallDir.trim().length() == 0) {
					realUserInstallDir = installPath.getAbsolutePath();
					propertyValuesDataHandler.setValue("common",
							"REAL_USER_INSTALL_DIR",
							installPath.getAbsolutePath());
				}
				propertyValuesDataHandler
						.setValue("common", "CPS_INSTALL_ROOT", new File(
								IOUtil.trimVersion(new File(realUserInstallDir)),
								cpsVersion).getAbsolutePath());

				// The propertyValues.xml location is checked again here, and
				// updateForDBScriptsOnly compares old values against it only when the file is
				// present. Otherwise it falls back to custom.ini in the install path.
				if (holder != null) {
					updateForDBScriptsOnly(
							holder,
							installPath.getAbsolutePath(),
							InstallUtil
									.getPropertyValues(new File(saveLocation))
									.exists());
				}

				propertyValuesDataHandler.setValue("common",
						"SHOW_USER_INSTALL_DIR", IOUtil
								.trimVersion(installPath).getAbsolutePath());
				// INSTALL_DIR is written last, after all the values derived from it.
				propertyValuesDataHandler.setValue("common", "INSTALL_DIR",
						installPath.getAbsolutePath());
			}
		} catch (Exception ioe) {
			ioe.printStackTrace();
			logger.info("An Exception occurred: " + ioe.getMessage());
			logger.info("install method threw exception-" + ioe.getMessage());
		}
		logger.info("*******COMPLETED Set User Install Action********");
		logger.info("install method end");
	}

	/**
	 * Copies every entry of installer.properties in extractorDir into the "common" section,
	 * overwriting keys that already exist. A missing file is not an error.
	 */
	private void loadInstallerPropertiesReplay(String extractorDir)
			throws Exception {
		logger.info("loadInstallerPropertiesReplay method start extractorDir- "
				+ extractorDir + "and loadedInstallerProperties-"
				+ loadedInstallerProperties);
		if (loadedInstallerProperties) { // Skip if already loaded
			return;
		}
		// The flag is set before the file is read, so a failed load is not tried again on a later
		// call.
		loadedInstallerProperties = true;
		Properties installerProperties = new Properties();
		File file = new File(extractorDir, "installer.properties");
		try {
			if (file.exists()) {

				// The existence check uses File(extractorDir, name), but the file is opened
				// through a path joined with a backslash, so both refer to the same file on
				// Windows.
				installerProperties.load(new FileInputStream(extractorDir
						+ "\\installer.properties"));

				installerProperties.size();
				Set<Map.Entry<Object, Object>> entry = installerProperties
						.entrySet();

				for (Map.Entry e : entry) {
					propertyValuesDataHandler.setValue("common",
							(String) e.getKey(), (String) e.getValue());
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE,
					e.getMessage());
			// Wraps the failure in a new Exception carrying only the message. install() catches
			// it, logs it and skips the rest of the setup.
			throw new Exception("loadInstallerPropertiesReplay threw exception -"
					+ e.getMessage());
		}
		logger.info("loadInstallerPropertiesReplay method end");
	}

	/**
	 * Returns the file's lines in order, with line terminators removed. On an IOException the
	 * lines read so far are returned, which is an empty list if the file could not be opened.
	 */
	public static List<String> readFile(final File file) {
		List<String> contents = new ArrayList<String>();
		try {
			final BufferedReader input = new BufferedReader(new FileReader(file));
			try {
				String line = null;
				while ((line = input.readLine()) != null) {
					contents.add(line);
				}
			} finally {
                input.close();
            }
		} catch (final IOException ex) {
            ex.printStackTrace();
		}
		return contents;
	}

	/**
	 * Only acts when DBSCRIPTS_ONLY is exactly "true". It records old database settings under
	 * common/dbOld* and makes sure each cps db_* key has a value. It takes these from the holder
	 * when propertyValues.xml exists, and otherwise from custom.ini in installDir.
	 */
	private void updateForDBScriptsOnly(ValueHolder holder, String installDir,
			boolean propertyValuesExists) throws Exception {

		// Unlike is_cluster_installer, this comparison is case-sensitive, so "TRUE" leaves the
		// method without changes.
		boolean dbScriptsOnly = "true"
				.equals(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"DBSCRIPTS_ONLY", false));

		if (dbScriptsOnly) {
			String dbPswd = propertyValuesDataHandler
					.getValueForSectionAndCommonName("cps", "db_password",
							false);

			if (dbPswd != null) {
				try {
					// The password is encrypted before being compared or copied. The encrypted
					// form replaces the store value and is what gets pushed into the holder below.
					// If encryption fails, the error is logged and the plain value stays.
					dbPswd = PropertyConstants.encryptProperties(dbPswd);
					propertyValuesDataHandler.setValue("cps", "db_password",
							dbPswd);
				} catch (Exception e) {
					logger.info(e);
				}

			}
			String dbUser = propertyValuesDataHandler
					.getValueForSectionAndCommonName("cps", "db_user", false);
			String dbName = propertyValuesDataHandler
					.getValueForSectionAndCommonName("cps", "db_name", false);
			String dbHost = propertyValuesDataHandler
					.getValueForSectionAndCommonName("cps", "db_host", false);
			String dbPort = propertyValuesDataHandler
					.getValueForSectionAndCommonName("cps", "db_port", false);

			Value value;
			// For each key in propertyValues.xml, the old value is saved under a dbOld* key. A
			// non-null current store value then overwrites the holder's Value, while a null one is
			// filled from the old value. Only null is treated as missing here, not an empty
			// string.
			if (propertyValuesExists) {
				value = holder.getValue("cps:DB_HOST");
				if (value != null) {
					propertyValuesDataHandler.setValue("common", "dbOldHost",
							value.getValue());

					if (dbHost != null) {
						value.setValue(dbHost);
					} else {
						propertyValuesDataHandler.setValue("cps", "db_host",
								value.getValue());
					}
				}
				value = holder.getValue("cps:DB_PORT");
				if (value != null) {
					propertyValuesDataHandler.setValue("common", "dbOldPort",
							value.getValue());
					if (dbPort != null) {
						value.setValue(dbPort);
					} else {
						propertyValuesDataHandler.setValue("cps", "db_port",
								value.getValue());
					}

				}
				value = holder.getValue("cps:DB_NAME");
				if (value != null) {
					propertyValuesDataHandler.setValue("common", "dbOldName",
							value.getValue());
					if (dbName != null) {
						value.setValue(dbName);
					} else {
						propertyValuesDataHandler.setValue("cps", "db_name",
								value.getValue());

					}
				}
				value = holder.getValue("cps:DB_USER");
				if (value != null) {
					propertyValuesDataHandler.setValue("common", "dbOldUser",
							value.getValue());
					if (dbUser != null) {
						value.setValue(dbUser);
					} else {
						propertyValuesDataHandler.setValue("cps", "db_user",
								value.getValue());

					}
				}
				value = holder.getValue("cps:DB_PASSWORD");
				if (value != null) {
					propertyValuesDataHandler.setValue("common",
							"dbOldPassword", value.getValue());

					if (dbPswd != null) {
						value.setValue(dbPswd);
					} else {
						propertyValuesDataHandler.setValue("cps",
								"db_password", value.getValue());
					}
				}

			} else if(new File(installDir,"custom.ini").exists()){
				Properties newProps = new Properties();
				URL newUrl =  new File(installDir,"custom.ini").toURI().toURL();
				newProps.load(newUrl.openStream());

				String val = null;
				val = (String) newProps.get("DB_NAME");

				if (val != null) {
					propertyValuesDataHandler.setValue("common", "dbOldName",
							val);
					if (dbName == null || dbName.isEmpty()) {
						propertyValuesDataHandler.setValue("cps", "db_name",
								val);
					}
				}
				val = (String) newProps.get("DB_USER");
				if (val != null) {
					propertyValuesDataHandler.setValue("common", "dbOldUser",
							val);
					if(dbUser==null || dbUser.isEmpty()){
						propertyValuesDataHandler.setValue("cps", "db_user",
								val);
					}
				}
				val = (String) newProps.get("DB_PASSWORD");
				if (val != null) {
					propertyValuesDataHandler.setValue("common",
							"dbOldPassword", val);

					if(dbPswd==null || dbPswd.isEmpty()){
						propertyValuesDataHandler.setValue("cps",
								"db_password", val);
					}
				}
				val = (String) newProps.get("DB_PORT");
				if (val != null) {
					propertyValuesDataHandler.setValue("common", "dbOldPort",
							val);
					if(dbPort==null || dbPort.isEmpty()){
					propertyValuesDataHandler.setValue("cps", "db_port", val);
					}
				}
				val = (String) newProps.get("DB_HOST");
				if (val != null) {
					propertyValuesDataHandler.setValue("common", "dbOldHost",
							val);
					if(dbHost==null || dbHost.isEmpty()){
						propertyValuesDataHandler.setValue("cps", "db_host", val);
					}
				}

			}

		}
	}

	private String getVersion(String build) {
		if (build == null) {
			return null;
		}

		String[] parts = build.split("\\.");
		if (parts.length >= 3) {
			return parts[0] + "." + parts[1] + "." + parts[2];
		}
		return null;
	}
}
