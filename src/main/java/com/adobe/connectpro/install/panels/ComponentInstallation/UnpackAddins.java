/*
 * Decides whether the add-ins payload is unpacked. ConditionForAddinsUnpack returns true only when
 * INSTALLER_PROCESSING in the common section contains true, and returns false otherwise.
 * PresenterInstallationAction has an empty body.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import org.apache.log4j.Logger;

public class UnpackAddins {
	private static final transient Logger logger = Logger
			.getLogger(UnpackAddins.class.getName());
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public boolean ConditionForAddinsUnpack() {
		logger.info("ConditionForAddinsUnpack method start");
		boolean unpack = false;
		// An error while reading the flag is logged and swallowed, which leaves the result false.
		try {

			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "INSTALLER_PROCESSING", false).contains("true")) {
				unpack = true;
				logger.info("Extracting Presenter-" + unpack);
			
			}

		} catch (Exception e) {
			logger.error("ConditionForAddinsUnpack method threw Exception"
					+ e.getMessage());
		}
		logger.info("ConditionForAddinsUnpack method end");
		return unpack;
	}

	public void PresenterInstallationAction() throws Exception {
	}

}
