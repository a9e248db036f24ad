/*
 * Copies the staged CPSHELP help content into the appserv tree under USER_MAGIC_FOLDER_5, reading
 * both roots from the common section of the class's property handler. install does three copies in
 * order: appserv, then appserv\common, then the built help folder into appserv\common\help. It
 * finally renames a Help folder there to help. Any exception inside is caught and logged, so the
 * method returns normally even when a copy fails.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

/**
 *	This class is for Bits Dropping for Module CPSHelp
 *
 */
public class InstallCPSHelp {
	/**
	 * Logger object
	 */
	private final static transient Logger logger = Logger.getLogger(InstallCPSHelp.class.getName());
	/**
	 * Objects of PropertyValuesDataHandler
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler(); 
			
	/**
	 * method for installing module CPSHelp
	 * @throws Exception
	 */
	public void install() throws Exception{
		logger.info("InstallCPSHelp install method start");
		try{
			// The message is stored in the handler under log_message and then read back for the
			// log line, so that key holds this text afterwards.
			propertyValuesDataHandler.setValue("common", "log_message", "CPSHELP: help files  USER_INSTALL_DIR/appserv/common/help");
			logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));
			File srcFile = null;
			File destFile = null;
			CopyFiles copyFiles = new CopyFiles ();

			// Creates the target root with any missing parents when it is absent, so the copies
			// below have a destination.
			if(!(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+ "\\").exists())){
				new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+ "\\").mkdirs();
			}

			srcFile  = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "CPSHELP" + "\\fileset\\dist\\appserv\\");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv");
			copyFiles.copy(srcFile, destFile);

			srcFile  = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "CPSHELP" + "\\fileset\\dist\\appserv\\common\\");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv\\common");
			copyFiles.copy(srcFile, destFile);

			// The built help folder goes to appserv\common\help after the two broader copies, so
			// its files are laid down last.
			srcFile  = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "CPSHELP" + "\\fileset\\dist\\build\\help");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\appserv\\common\\help");
			copyFiles.copy(srcFile, destFile);

			(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+ "\\appserv\\common\\Help")).renameTo(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+ "\\appserv\\common\\help"));

		}catch(Exception e){
			// Only a fixed info message is logged, without the exception's message or stack trace,
			// and any copies after the failing one are skipped.
			logger.info("Install CPS Help threw exception");	
		}
	}
}
