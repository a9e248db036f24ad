/*
 * Installs the Conference America telephony component by copying files from the unpacked
 * TELECONFERENCEAMERICA bits under USER_INSTALL_DIR\tempBits into a TelephonyService tree under
 * USER_MAGIC_FOLDER_5. The one method ensures the destination root exists, stores a log message in
 * the static property handler and logs it, then runs eight copies in a fixed order. The service
 * and web folders come from dist\TelephonyService, the conf and proptemplates content from
 * dist\appserv\conf, and the two XML templates and the lib folder from dist\build. A failure in
 * any step skips the rest and is rethrown as a plain Exception.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallTeleConferenceAmerica {
	private static final transient Logger loggerConferenceAmerica = Logger
			.getLogger(InstallTeleConferenceAmerica.class.getName());

	/**
	 * Static, so all instances of this class share this one handler; it is public and non-final,
	 * so other code can swap it before the action runs.
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Runs synchronously and returns normally only when all eight copies completed without
	 * throwing.
	 */
	public void TelephonyConferenceAmericaInstallationAction()
			throws Exception {
		loggerConferenceAmerica
				.info("TelephonyConferenceAmericaInstallationAction method starts");
		try {
			// TeleconferenceAmerica
			File srcFolder = null;
			File destFolder = null;
			CopyFiles copyFiles = new CopyFiles();

			// Creating the USER_MAGIC_FOLDER_5 folder
			File magicFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\");
			// mkdirs creates any missing parents too; nothing happens if the folder already
			// exists.
			if (!magicFolder.exists())
				magicFolder.mkdirs();	
			
			// Stores the text before logging, so the next line logs exactly this message; the
			// value stays in the handler for later readers of common/log_message.
			propertyValuesDataHandler
			.setValue("common","log_message", "Teleconferenceamerica: appserv/lib appserv/conf");
	
	loggerConferenceAmerica.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message", false));
	
			
			// Example: with USER_INSTALL_DIR set to C:\inst this resolves to
			// C:\inst\tempBits\TELECONFERENCEAMERICA\fileset\dist\TelephonyService.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECONFERENCEAMERICA" + "\\fileset\\dist\\TelephonyService");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);			
			// Source is dist\appserv\conf rather than a conf folder inside dist\TelephonyService,
			// but it still lands in TelephonyService\conf.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECONFERENCEAMERICA" + "\\fileset\\dist\\appserv\\conf");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);		
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECONFERENCEAMERICA" + "\\fileset\\dist\\appserv\\conf\\proptemplates");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf\\proptemplates");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			// Single file from dist\build\conf, copied after the proptemplates folder step into
			// that same destination folder, renamed with a conferenceamerica_ prefix.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECONFERENCEAMERICA" + "\\fileset\\dist\\build\\conf\\telephony-capabilities.xml");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf\\proptemplates\\conferenceamerica_telephony-capabilities_template.xml");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			// Same pattern for the settings template: source name kept apart from the destination
			// name, which gets the conferenceamerica_ prefix.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECONFERENCEAMERICA" + "\\fileset\\dist\\build\\conf\\telephony-settings_template.xml");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf\\proptemplates\\conferenceamerica_telephony-settings_template.xml");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECONFERENCEAMERICA" + "\\fileset\\dist\\TelephonyService\\web");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\web");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECONFERENCEAMERICA" + "\\fileset\\dist\\TelephonyService\\web\\WEB-INF");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\web\\WEB-INF");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);		
			// Final step: the build lib folder goes into WEB-INF\lib, beneath the WEB-INF folder
			// copied just before.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECONFERENCEAMERICA" + "\\fileset\\dist\\build\\lib");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\web\\WEB-INF\\lib");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);		
						
			
		} catch (Exception e) {
			// No separator precedes the appended message, so "access denied" is logged as
			// "...threw exceptionaccess denied".
			loggerConferenceAmerica
					.info("TelephonyConferenceAmericaInstallationAction  method threw exception"
							+ e.getMessage());
			// Copies done before the failure remain on disk. Only the message text survives in the
			// new Exception; the caught exception is not attached as its cause.
			throw new Exception(
					"TelephonyConferenceAmericaInstallationAction  method threw exception"
							+ e.getMessage());
		}
		// Only reached when every copy succeeded.
		loggerConferenceAmerica
				.info("TelephonyConferenceAmericaInstallationAction  method ends");

	}
}
