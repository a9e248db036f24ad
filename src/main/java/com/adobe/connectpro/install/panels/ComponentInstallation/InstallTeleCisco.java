/*
 * Installs the Cisco telephony component by copying files from the unpacked TELECISCO bits under
 * USER_INSTALL_DIR\tempBits into a TelephonyService tree under USER_MAGIC_FOLDER_5. The one method
 * makes sure the destination root exists and then runs eight copies in a fixed order. These cover
 * the service folder, its conf and proptemplates subfolders, two renamed XML templates, the web
 * and WEB-INF folders, and finally the build lib folder into WEB-INF\lib. Every path is rebuilt
 * from the static property handler, with backslash separators, just before its copy. Any failure
 * stops the remaining copies and is rethrown as a plain Exception.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallTeleCisco {
	private static final transient Logger loggerCisco = Logger
			.getLogger(InstallTeleCisco.class.getName());
	

	/**
	 * Static, so every InstallTeleCisco instance reads settings through this one handler; being
	 * public and non-final, other code can replace it before the action runs.
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Runs all copies in sequence and returns normally only when none of them threw.
	 */
	public void TelephonyCiscoInstallationAction() throws Exception {
		loggerCisco.info("TelephonyCiscoInstallationAction method starts");
		try {
			// Cisco
			File srcFolder = null;
			File destFolder = null;
			CopyFiles copyFiles = new CopyFiles();

			// Creating the USER_MAGIC_FOLDER_5 folder
			File magicFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\");
			// mkdirs also creates any missing parent folders; an existing folder is left as it is.
			if (!magicFolder.exists())
				magicFolder.mkdirs();			
			
			
			// Logs whatever text is currently stored under common/log_message; this method does
			// not set it, so the output depends on what earlier code stored there.
			loggerCisco.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message", false));
			
			// Example: with USER_INSTALL_DIR set to C:\inst this resolves to
			// C:\inst\tempBits\TELECISCO\fileset\dist\TelephonyService.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECISCO" + "\\fileset\\dist\\TelephonyService");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			// The conf and proptemplates folders are copied as separate steps, each to the
			// matching subfolder of the TelephonyService destination.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECISCO" + "\\fileset\\dist\\TelephonyService\\conf");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);			
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECISCO" + "\\fileset\\dist\\TelephonyService\\conf\\proptemplates");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf\\proptemplates");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			// Single-file copy from build\conf, run after the proptemplates folder copy and
			// written into that same destination folder under a cisco_ prefixed name.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECISCO" + "\\fileset\\dist\\build\\conf\\telephony-capabilities.xml");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf\\proptemplates\\cisco_telephony-capabilities_template.xml");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECISCO" + "\\fileset\\dist\\build\\conf\\telephony-settings_template.xml");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf\\proptemplates\\cisco_telephony-settings_template.xml");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECISCO" + "\\fileset\\dist\\TelephonyService\\web");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\web");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECISCO" + "\\fileset\\dist\\TelephonyService\\web\\WEB-INF");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\web\\WEB-INF");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			// Last step: the build lib folder goes into WEB-INF\lib, below the WEB-INF folder
			// copied in the previous step.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELECISCO" + "\\fileset\\dist\\build\\lib");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\web\\WEB-INF\\lib");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			
		} catch (Exception e) {
			// The message is appended with no separator, e.g. a message of "disk full" logs
			// "...threw exceptiondisk full".
			loggerCisco
					.info("TelephonyCiscoInstallationAction  method threw exception"
							+ e.getMessage());
			// Copies finished before the failure stay in place. Only the message text is carried
			// into the new Exception; the original exception is not attached as its cause.
			throw new Exception(
					"TelephonyCiscoInstallationAction  method threw exception"
							+ e.getMessage());
		}
		// Reached only when every copy succeeded.
		loggerCisco.info("TelephonyCiscoInstallationAction  method ends");

	}
}
