/*
 * Lays down the CPS module by copying the staged appserv, comserv and log4j folders from
 * tempBits\CPS into the USER_MAGIC_FOLDER_5 root, then applies hosted-only extras. Every path is
 * built from the USER_INSTALL_DIR and USER_MAGIC_FOLDER_5 values read from the common section of
 * the class's property handler. CPSInstallationAction does the base copies first and then calls
 * copyFilesForHosted. That method records the install_64 flag and, for hosted install types,
 * copies configuration files into the appserv tree just laid down and removes the console app
 * folder.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.Is64Bit;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class is for Bits Dropping for Module CPS
 *
 */
public class InstallCPS {
	/**
	 * Logger object
	 */
	private final static transient Logger logger = Logger.getLogger(InstallCPS.class.getName());
	
	/**
	 * Objects of PropertyValuesDataHandler
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();  
	
	/**
	 * method for installing cps appserv, comserv and tomcat lib
	 * @throws Exception
	 */
	public void CPSInstallationAction() throws Exception{
		logger.info("CPS: Install appserv (speedfolder) start" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\");
		File srcFile = null;
		File destFile = null;
		CopyFiles copyFiles = new CopyFiles();	

		// Creates the target root and any missing parents when it does not exist yet, so the
		// copies below have a destination folder.
		if(!(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+ "\\").exists())){
			new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+ "\\").mkdirs();
		}
		
		srcFile  = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "CPS" + "\\fileset\\dist\\build\\appserv");
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv");
		copyFiles.copy(srcFile, destFile);
		
		srcFile  = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "CPS" + "\\fileset\\dist\\build\\comserv");
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\comserv");
		copyFiles.copy(srcFile, destFile);
		
		// The staged log4j folder is copied to tomcat\lib under the target root, not to a folder
		// named log4j.
		srcFile  = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "CPS" + "\\fileset\\dist\\build\\log4j");
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\tomcat\\lib");
		copyFiles.copy(srcFile, destFile);
		
		// Must run after the appserv copy, because the hosted files land in appserv\conf and
		// appserv\common and the console folder it removes lies in the appserv tree.
		copyFilesForHosted();		
		logger.info("CPS: Install appserv (speedfolder) end");
	}

	/**
	 * method for special setup type check and action
	 * @throws IOException
	 * @throws Exception
	 */
	private void copyFilesForHosted() throws IOException, Exception {
		// install_64 is written on every run, hosted or not, so the check below sees the value
		// that Is64Bit gives for this machine.
		if(Is64Bit.evaluateRule()) {
			propertyValuesDataHandler.setValue("common", "install_64", "true");
		}else{
			propertyValuesDataHandler.setValue("common", "install_64", "false");
		}
		
		// This is a case-sensitive substring test, so any install type containing Hosted takes
		// this branch; for other types nothing beyond setting install_64 happens here.
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false).contains("Hosted")){
			File srcFile = null;
			File destFile = null;
			CopyFiles copyFiles = new CopyFiles();

			logger.info("copyFilesForHosted start");
			
			// Only 64-bit hosts get the conf-x64 ConnectProSvc.conf; on other hosts no
			// ConnectProSvc.conf is copied in this method.
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false).contains("true")){
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\tempBits\\" + "CPS" + "\\fileset\\dist\\hosted\\appserv\\conf-x64\\ConnectProSvc.conf");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv\\conf\\ConnectProSvc.conf");
			copyFiles.copy(srcFile, destFile);
			}
			
			// These three files come from the hosted fileset and go to the same relative places in
			// the appserv tree laid down by CPSInstallationAction.
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\tempBits\\" + "CPS" + "\\fileset\\dist\\hosted\\appserv\\conf\\hosted.ini");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv\\conf\\hosted.ini");
			copyFiles.copy(srcFile, destFile);
			
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\tempBits\\" + "CPS" + "\\fileset\\dist\\hosted\\appserv\\conf\\server.xml");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv\\conf\\server.xml");
			copyFiles.copy(srcFile, destFile);
			
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\tempBits\\" + "CPS" + "\\fileset\\dist\\hosted\\appserv\\common\\crossdomain.xml");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv\\common\\crossdomain.xml");
			copyFiles.copy(srcFile, destFile);
			logger.info("copyFilesForHosted end");
			
			// The console app is removed only for hosted installs; a missing folder is just
			// logged, so a rerun does not fail at this step.
			File consoleFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv\\apps\\console");
			if(consoleFolder.exists()){
				IOUtil.deleteFile(consoleFolder);
				logger.info("deleted console folder");				
			}else{
				logger.info("Could not find console folder");
			}
		}
	}
}
