/*
 * Starts the installer's file logger, InstallLogger, in a folder chosen from the "common" section.
 * It uses CONFIG_SAVE_FOLDER when that is non-null and non-empty, and EXTRACTOR_DIR otherwise.
 * After initialize, the shared instance is fetched and must be non-null, and a first "Logger
 * Created" entry is written to it. Any Throwable is logged and rethrown as an Exception carrying
 * only its localized message.
 */
package com.adobe.connectpro.install.panels.properties;

import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class InitializeLogAction {
	private static Logger logger = Logger.getLogger(InitializeLogAction.class);

	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void install() throws Exception {

		logger.info("install start");

		String cpInstallFolder = null;
		File f = null;
		try {
			// The null check comes before length() so that a missing CONFIG_SAVE_FOLDER falls back
			// to EXTRACTOR_DIR without a NullPointerException.
			if ((this.propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false) != null)
					&& (this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"CONFIG_SAVE_FOLDER", false)
							.length() != 0))
				cpInstallFolder = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"CONFIG_SAVE_FOLDER", false);
			else {
				cpInstallFolder = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"EXTRACTOR_DIR", false);
			}

			f = InstallLogger.initialize(new File(cpInstallFolder), null, null, null, null);

			InstallLogger i = InstallLogger.getInstance();
			if (i == null) {
				logger.info("Install Logger not created");
				// This bare Exception goes to the catch below, which rethrows it with a null
				// message, since getLocalizedMessage of a message-less Exception is null.
				throw new Exception();
			}
			logger.info("Install Logger  created" + f.getAbsolutePath());

			i.log(InitializeLogAction.class, Level.INFO, "Logger Created");
		} catch (Throwable e) {
			logger.info("Install Logger threw exception");

			InstallLogger.getInstance().log(getClass(), Level.INFO, e);

			throw new Exception(e.getLocalizedMessage());
		}
	}
}
