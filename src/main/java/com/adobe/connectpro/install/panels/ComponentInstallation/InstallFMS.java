/*
 * Copies the staged comserv folder from tempBits\FMS to comserv under the USER_MAGIC_FOLDER_5
 * root, creating that root first when it does not exist. Both paths come from the common section
 * of the class's property handler. No exception is caught, so a failing copy propagates to the
 * caller.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This class is for Bits Dropping for Module FMS
 *
 */
public class InstallFMS {
	/**
	 * Logger object
	 */
	private final static transient Logger logger = Logger.getLogger(InstallFMS.class.getName());
	
	/**
	 * Objects of PropertyValuesDataHandler
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();  
	
	/**
	 * method for installing module FMS
	 * @throws Exception
	 */
	public void FMSInstallationAction() throws Exception
	{
		logger.info("FMSInstallationAction method start");				
		
		// Ensures the target root exists, with any missing parents, before copying into it.
		if(!(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+ "\\").exists())){
			new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+ "\\").mkdirs();
		}
		
		File srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "FMS" + "\\fileset\\dist\\comserv");
		File destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\comserv");
		CopyFiles copyFiles = new CopyFiles ();
		copyFiles.copy(srcFolder,destFolder);
		
		logger.info("FMS: Install Application files (Standalone)");

		logger.info("FMSInstallationAction method ends");
	}

}
