/*
 * Copies the telephony service build from the installer's tempBits staging area into a
 * TelephonyService folder under the directory held in USER_MAGIC_FOLDER_5, then makes sure a
 * shared-secret setting exists. Every path is built by joining values read from the static
 * PropertyValuesDataHandler with Windows backslash separators, so USER_INSTALL_DIR and
 * USER_MAGIC_FOLDER_5 must already be set when this runs. The copies go from the whole build tree
 * down to the conf folder and then to its config.xml and server.xml files, and each copy uses a
 * fresh CopyFiles instance.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallTelephonyService {

	private static final transient Logger logger = Logger
			.getLogger(InstallTelephonyService.class.getName());
	/**
	 * Static, so every instance reads and writes install properties through one handler. The
	 * log_message written below is read back from it on the next logging call.
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void TelephonyServiceInstallationAction() throws Exception {
		logger.info("TelephonyServiceInstallationAction method starts");
		
		File srcFolder = null;
		File destFolder = null;
		CopyFiles copyFiles = new CopyFiles();
		// Creates the base target folder and any missing parents before any copy starts. The false
		// result that mkdirs returns on failure is not checked.
		if (!new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common", "USER_MAGIC_FOLDER_5", false) + "\\").exists()) {
			new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false) + "\\").mkdirs();
		}
		// Logs the previous log_message, replaces it with a fixed progress text, and then logs
		// again so the log records the new step.
		logger.info(propertyValuesDataHandler
				.getValueForSectionAndCommonName("common", "log_message", false));
		propertyValuesDataHandler.setValue("common", "log_message",
				"TelephonyService: install files to /TelephonyService");
		logger.info(propertyValuesDataHandler
				.getValueForSectionAndCommonName("common", "log_message", false));
		
		srcFolder = new File(
				propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\" + "TelephonyService");
		
				destFolder = new File(
						propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"USER_MAGIC_FOLDER_5", false)
								+ "\\TelephonyService");
				// Creates USER_MAGIC_FOLDER_5\TelephonyService ahead of the copies so the
				// destination folder exists.
				if (!destFolder.exists())
					destFolder.mkdirs();
			
			// The source is the built service tree inside the TELEPHONYSERVICE fileset. For
			// example, USER_INSTALL_DIR C:\X gives
			// C:\X\tempBits\TELEPHONYSERVICE\fileset\dist\build\TelephonyService.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\"
					+ "TELEPHONYSERVICE"
					+ "\\fileset\\dist\\build\\TelephonyService");
			
			destFolder = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_MAGIC_FOLDER_5", false)
							+ "\\TelephonyService");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			// After the whole-tree copy, the conf folder, config.xml and server.xml are each
			// copied again on their own. Each source and destination pair maps the same relative
			// path from the build tree to the TelephonyService folder.
			srcFolder = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_INSTALL_DIR", false)
							+ "\\tempBits\\"
							+ "TELEPHONYSERVICE"
							+ "\\fileset\\dist\\build\\TelephonyService\\conf");
			
			destFolder = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_MAGIC_FOLDER_5", false)
							+ "\\TelephonyService\\conf");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			srcFolder = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_INSTALL_DIR", false)
							+ "\\tempBits\\"
							+ "TELEPHONYSERVICE"
							+ "\\fileset\\dist\\build\\TelephonyService\\conf\\config.xml");
			
			destFolder = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_MAGIC_FOLDER_5", false)
							+ "\\TelephonyService\\conf\\config.xml");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			srcFolder = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_INSTALL_DIR", false)
							+ "\\tempBits\\"
							+ "TELEPHONYSERVICE"
							+ "\\fileset\\dist\\build\\TelephonyService\\conf\\server.xml");
			
			destFolder = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_MAGIC_FOLDER_5", false)
							+ "\\TelephonyService\\conf\\server.xml");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			// fall back to a default shared secret when none was supplied
			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"TELEPHONYSERVICE", "TELEPHONY_SERVICE_SHARED_SECRET",
					false).length() == 0
					|| propertyValuesDataHandler
							.getValueForSectionAndCommonName(
									"TELEPHONYSERVICE",
									"TELEPHONY_SERVICE_SHARED_SECRET", false) == "") {
				// The default is written to the TELEPHONYSERVICE section, the same section the
				// check reads. A non-empty value that was supplied is left unchanged.
				propertyValuesDataHandler.setValue("TELEPHONYSERVICE",
						"TELEPHONY_SERVICE_SHARED_SECRET", "SHARED_SECRET_PLACEHOLDER");
			}
		
		if (propertyValuesDataHandler
				.getValueForSectionAndCommonName("common",
						"CONNECT_INSTALL_TYPE", false).contains("Hosted")) {
		}
			logger.info("TelephonyServiceInstallationAction  method ends");
	}

}
