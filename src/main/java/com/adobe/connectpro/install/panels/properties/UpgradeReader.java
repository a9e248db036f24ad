package com.adobe.connectpro.install.panels.properties;

import com.adobe.connectpro.config.action.factory.ConfigActionFactory;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Before an upgrade, reads the changed and server specific files of the installed product into
 * the working folder under CONFIG_SAVE_FOLDER, through the configuration tool's upgrade reader.
 */
public class UpgradeReader {
	private static Logger logger = Logger.getLogger(UpgradeReader.class);

	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void install() throws Exception {
		logger.info("install start");
		// Any choice other than cps, including no choice, is read as fmg.
		String serverType = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps", false)
				.contains("true") ? "cps" : "fmg";
		// The installer root goes in alongside the save and install folders.
		ConfigActionFactory.getUpgradeReaderAction().readCurrentInstall(serverType,
				SetMergeModuleDir.getInstallerRoot(), null,
				new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false)),
				new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)),
				propertyValuesDataHandler.getValueForSectionAndCommonName("common", "LOCAL_SERVER_NAME", false),
				propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cluster_install", false).contains("true"),
				false);
		logger.info("install end");
	}
}
