/*
 * Locates propertyvalues.xml for a save folder. It returns the file directly inside the folder if
 * it exists, and otherwise the working/old/cps path, which is returned without checking that it
 * exists.
 */
package com.adobe.connectpro.install.panels.properties;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallUtil {
	private static Logger logger = Logger.getLogger(InstallUtil.class);

	public static File getPropertyValues(File saveFolder) {
		logger.info("getPropertyValues method start");

		File propertyValuesFile = new File(saveFolder, "propertyvalues.xml");

		if (!propertyValuesFile.exists()) {
			propertyValuesFile = new File(saveFolder, "working/old/cps/propertyvalues.xml");
		}

		logger.info("getPropertyValues method end with propertyValuesFile as :" + propertyValuesFile);

		return propertyValuesFile;
	}
}
