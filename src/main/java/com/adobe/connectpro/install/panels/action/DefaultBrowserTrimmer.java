/*
 * Cuts the stored default_browser command back to its leading quoted part and saves it under the
 * same key.
 */
package com.adobe.connectpro.install.panels.action;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import org.apache.log4j.Logger;

public class DefaultBrowserTrimmer {
	private static Logger logger = Logger.getLogger(DefaultBrowserTrimmer.class);

	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void install() throws Exception{

		logger.info("*******START DefaultBrowser Action********");
		String defaultBrowser = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "default_browser", false);
		// Keeps text up to the first quote found from index 2, e.g. "C:\b\x.exe" -a "%1" becomes
		// "C:\b\x.exe"; with no such quote index is -1 and the value becomes empty.
		int index = defaultBrowser.indexOf("\"",2);
		defaultBrowser = defaultBrowser.substring(0,index+1);
		propertyValuesDataHandler.setValue("common", "default_browser", defaultBrowser);
		logger.info("*******END DefaultBrowser Action********");
	}
}
