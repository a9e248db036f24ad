/*
 * Installs the Intercall telephony component by copying files from the unpacked TELEINTERCALL bits
 * under USER_INSTALL_DIR\tempBits into a TelephonyService tree under USER_MAGIC_FOLDER_5. The one
 * method ensures the destination root exists, stores and logs a log message through the static
 * property handler, then runs nine copies in a fixed order. The service and web folders come from
 * dist\TelephonyService, conf and proptemplates from dist\appserv\conf, and the templates,
 * server-config.wsdd and lib folder from dist\build\Intercall. Any failure skips the remaining
 * copies and is rethrown as a plain Exception.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallTeleIntercall {
	private static final transient Logger loggerIntercall = Logger
			.getLogger(InstallTeleIntercall.class.getName());
	
	

	/**
	 * Static, so every instance of this class goes through this one handler; public and non-final,
	 * so other code can replace it before the action runs.
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Works synchronously; it returns normally only if all nine copies completed without throwing.
	 */
	public void TelephonyIntercallInstallationAction() throws Exception {
		loggerIntercall.info("TelephonyIntercallInstallationAction method starts");
		try {
			// Intercall
			File srcFolder = null;
			File destFolder = null;
			CopyFiles copyFiles = new CopyFiles();

			// Creating the USER_MAGIC_FOLDER_5 folder
			File magicFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\");
			// mkdirs also creates missing parent folders; an existing folder is left as it is.
			if (!magicFolder.exists())
				magicFolder.mkdirs();
			// Set before logging so the next line logs this exact text; the value remains in the
			// handler for later readers of common/log_message.
			propertyValuesDataHandler
			.setValue("common","log_message", "TeleIntercall: appserv/lib appserv/conf");
	
	loggerIntercall.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message", false));

			// Example: with USER_INSTALL_DIR set to C:\inst this resolves to
			// C:\inst\tempBits\TELEINTERCALL\fileset\dist\TelephonyService.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELEINTERCALL" + "\\fileset\\dist\\TelephonyService");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			// Conf content is taken from dist\appserv\conf, not from inside dist\TelephonyService,
			// and is placed in TelephonyService\conf.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELEINTERCALL" + "\\fileset\\dist\\appserv\\conf");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);			
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELEINTERCALL" + "\\fileset\\dist\\appserv\\conf\\proptemplates");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf\\proptemplates");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);	
			// The template sources live under build\Intercall\conf. This copy runs after the
			// proptemplates folder step and writes into that same folder under an Intercall_
			// prefixed name.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELEINTERCALL" + "\\fileset\\dist\\build\\Intercall\\conf\\telephony-capabilities.xml");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf\\proptemplates\\Intercall_telephony-capabilities_template.xml");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			// The settings template follows the same rename rule, gaining the Intercall_ prefix at
			// the destination.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELEINTERCALL" + "\\fileset\\dist\\build\\Intercall\\conf\\telephony-settings_template.xml");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\conf\\proptemplates\\Intercall_telephony-settings_template.xml");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELEINTERCALL" + "\\fileset\\dist\\TelephonyService\\web");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\web");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELEINTERCALL" + "\\fileset\\dist\\TelephonyService\\web\\WEB-INF");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\web\\WEB-INF");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);	
			// Only this installer copies server-config.wsdd. It comes from build\Intercall\conf,
			// keeps its name, and runs after the WEB-INF folder copy so it lands in that same
			// destination folder.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELEINTERCALL" + "\\fileset\\dist\\build\\Intercall\\conf\\server-config.wsdd");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\web\\WEB-INF\\server-config.wsdd");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);		
			// Final step: libraries come from build\Intercall\lib and go to WEB-INF\lib.
			srcFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\" + "TELEINTERCALL" + "\\fileset\\dist\\build\\Intercall\\lib");
			destFolder = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\TelephonyService\\web\\WEB-INF\\lib");
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);	
						
			
		} catch (Exception e) {
			// The message is appended without a separator, e.g. "timeout" becomes "...threw
			// exceptiontimeout".
			loggerIntercall
					.info("TelephonyIntercallInstallationAction  method threw exception"
							+ e.getMessage());
			// Earlier copies are not undone. Only the message text is passed on; the caught
			// exception is not attached as the new one's cause.
			throw new Exception(
					"TelephonyIntercallInstallationAction  method threw exception"
							+ e.getMessage());
		}
		// Logged only after every copy has succeeded.
		loggerIntercall
				.info("TelephonyIntercallInstallationAction  method ends");

	}
}
