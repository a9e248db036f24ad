/*
 * Deploys the recording service web archive. It logs a step message through the handler and
 * creates USER_MAGIC_FOLDER_5\TelephonyService\webapps. It then copies cps-recsvc.war from
 * USER_INSTALL_DIR\tempBits\RecordingService into that folder under the same name. The target is
 * the same TelephonyService tree that the telephony installers fill.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallRecordingService {

	private static final transient Logger logger = Logger
			.getLogger(InstallRecordingService.class.getName());

	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Method is used to Install Recording component
	 * 
	 */
	public void RecordingServiceInstallationAction() throws Exception {

		logger.info("RecordingServiceInstallationAction  method starts");

				propertyValuesDataHandler.setValue("common", "log_message", "RecordingService: Extracting Recordingservice");
				logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));

				// creating directory if not exits
				new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false)
						+ "\\TelephonyService\\webapps").mkdirs();

				// ************copying the war file for recording service component
				File srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "RecordingService"
						+ "\\fileset\\dist\\build\\RecordingService\\cps-recsvc.war");

				// Here the source and destination are single files rather than folders, so
				// CopyFiles.copy receives a file pair.
				File destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false)
						+ "\\TelephonyService\\webapps\\cps-recsvc.war");

				CopyFiles copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);

		logger.info("RecordingServiceInstallationAction  method ends");
	}
}
