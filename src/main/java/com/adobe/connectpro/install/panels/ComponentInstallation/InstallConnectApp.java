/*
 * Places the ConnectApp add-in files under appserv\common\addin in the USER_MAGIC_FOLDER_5 root,
 * taking sources from the staged tempBits\CONNECTAPP tree. connectAppInstallationAction copies the
 * common Connectapp folder, the mac folder and the Windows ConnectSetup.exe into addin. It then
 * copies AddInInfo.xml from appserv\common into addin. The whole sequence sits in one try block,
 * so a failure ends the remaining copies and the method returns without throwing.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This class is for Bits Dropping for Module ConnectApp
 *   
 */
public class InstallConnectApp {
	/**
	 * Logger object
	 */
	private final static transient Logger logger = Logger.getLogger(InstallConnectApp.class.getName());

	/**
	 * Objects of PropertyValuesDataHandler
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();  

	/**
	 * method for installing module ConnectApp
	 * @throws Exception
	 */
	public void connectAppInstallationAction() throws Exception{
		logger.info("connectAppInstallationAction  install method start");

		try{
			// Stores the progress text under log_message in the common section and logs it by
			// reading it back.
			propertyValuesDataHandler.setValue("common", "log_message", "ADDINS: appserv/common/addin");
			logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));

			File srcFile = null;
			File destFile = null;
			CopyFiles copyFiles = new CopyFiles();

			// Creates the target root and its missing parents when absent, before anything is
			// copied below it.
			if(!(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+ "\\").exists())){
				new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+ "\\").mkdirs();
			}

			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "CONNECTAPP" + "\\fileset\\dist\\appserv\\common\\Connectapp\\");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv\\common\\addin");
			copyFiles.copy(srcFile, destFile);

			// The mac folder is copied to the same addin destination as the previous step.
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "CONNECTAPP" + "\\fileset\\dist\\mac\\");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv\\common\\addin\\");
			copyFiles.copy(srcFile, destFile);

			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "CONNECTAPP" + "\\fileset\\dist\\win\\ConnectSetup.exe");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv\\common\\addin\\ConnectSetup.exe");
			copyFiles.copy(srcFile, destFile);

			// Unlike the other sources, this one is already in the install tree rather than in
			// tempBits, so AddInInfo.xml must have been placed in appserv\common by an earlier
			// step.
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+ "\\appserv\\common\\AddInInfo.xml");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv\\common\\addin\\AddInInfo.xml");
			copyFiles.copy(srcFile, destFile);			

		}catch(Exception e){
			// Only a fixed info message is logged; the exception's details are dropped, and the
			// caller sees a normal return.
			logger.info("Install ConnectApp threw exception");	
		}
	}

}
