package com.adobe.connectpro.install.panels.properties;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Points MM at the Merge_Modules folder of the install media, the sibling of the disk1 folder that
 * holds the extractor directory.
 */
public class SetMergeModuleDir {
	private static Logger logger = Logger.getLogger(SetMergeModuleDir.class);

	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void install() throws Exception {
		logger.info("install start");
		File mergeModuleDir = new File(getInstallerRoot(), "Merge_Modules");
		propertyValuesDataHandler.setValue("common", "MM", mergeModuleDir.getAbsolutePath());
		logger.info("MM = " + mergeModuleDir.getAbsolutePath());
	}

	/**
	 * Returns the parent of the disk1 folder (matched without regard to case) above EXTRACTOR_DIR.
	 */
	static File getInstallerRoot() throws Exception {
		// Made absolute first so its parents can be walked up to the root.
		File disk1 = new File(new PropertyValuesDataHandler().getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false))
				.getAbsoluteFile();
		// Starts at EXTRACTOR_DIR itself, so a value that is disk1 works too.
		while (!disk1.getName().equalsIgnoreCase("disk1")) {
			disk1 = disk1.getParentFile();
			if (disk1 == null) {
				throw new Exception("No disk1 folder above the extractor directory");
			}
		}
		// Example: /media/x/Disk1/extract gives /media/x, and MM becomes /media/x/Merge_Modules.
		return disk1.getParentFile();
	}
}
