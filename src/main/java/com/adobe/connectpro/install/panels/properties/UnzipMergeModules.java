package com.adobe.connectpro.install.panels.properties;

import com.adobe.connectpro.config.utils.ZipJarUtil;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Extracts a component's merge module, Merge_Modules/NAME.zip, into USER_INSTALL_DIR/tempBits/NAME,
 * where the component installers copy their files from.
 */
public class UnzipMergeModules {
	private static Logger logger = Logger.getLogger(UnzipMergeModules.class);

	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void unzipMergeModule(String mergeModuleName) throws Exception {
		// For the name cps, reads Merge_Modules/cps.zip beside disk1 and extracts into
		// USER_INSTALL_DIR/tempBits/cps.
		File archive = new File(new File(SetMergeModuleDir.getInstallerRoot(), "Merge_Modules"), mergeModuleName + ".zip");
		File target = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false),
				"tempBits/" + mergeModuleName);
		logger.info("unzip " + archive.getAbsolutePath() + " -> " + target.getAbsolutePath());
		// Creates the target, tempBits included, before extraction writes into it.
		target.mkdirs();
		ZipJarUtil.extractAll(archive, target);
	}
}
