/*
 * Installs one telephony adaptor by copying files from the unpacked package under
 * USER_INSTALL_DIR\tempBits\TELEMEETINGONE\fileset\dist into a TelephonyService tree under
 * USER_MAGIC_FOLDER_5. Both roots come from the class's static handler, which also receives a
 * progress message before copying starts. The method creates the destination root if absent, then
 * makes eight CopyFiles.copy calls in a set order. The base tree goes first, then the conf and
 * proptemplates folders, two renamed templates, the web, WEB-INF and lib folders. The first
 * failing step aborts the rest and surfaces as a plain Exception.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallTeleMeetingOneNA {
	
	private final static transient Logger logger = Logger.getLogger(InstallTeleMeetingOneNA.class.getName());
	/**
	 * Built at class load and shared by all instances of this class; it is both the source of the
	 * path roots and the target of the progress message.
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	
	/**
	 * Has no parameters; every path is looked up from the handler at each step. A normal return
	 * means all copy calls finished without throwing.
	 */
	public void TelephonyMeetingOneNAInstallationAction() throws Exception
	{
		logger.info("TelephonyMeetingOneNAInstallationAction method starts");
		try
		{
			File srcFolder = null;
			File destFolder = null;
			CopyFiles copyFiles = new CopyFiles();
			// Creates the destination root with its missing parents so the first copy has a place
			// to write.
			if(!new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\").exists())
				new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\").mkdirs();
			
			// Writes the progress text into common/log_message, and the next line logs the value
			// read back from the handler.
			propertyValuesDataHandler.setValue("common","log_message","TELEMEETINGONE: appserv/lib");
			logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));
			
			 // With an install dir of D:\x the source becomes
			 // D:\x\tempBits\TELEMEETINGONE\fileset\dist\TelephonyService, joined with
			 // backslashes.
			 srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEMEETINGONE"+"\\fileset\\dist\\TelephonyService");
			 destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService");
					
			 copyFiles = new CopyFiles();
			// Copies the base TelephonyService tree before any of its subfolders are targeted
			// below.
			copyFiles.copy(srcFolder, destFolder);

					
					 // Config is taken from the appserv branch of the package and placed inside
					 // TelephonyService\conf.
					 srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEMEETINGONE"+"\\fileset\\dist\\appserv\\conf");
					 destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\conf");
					
					 copyFiles = new CopyFiles();
					copyFiles.copy(srcFolder, destFolder);
					
					
					 srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEMEETINGONE"+"\\fileset\\dist\\appserv\\conf\\proptemplates");
					 destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\conf\\proptemplates");
					
					 copyFiles = new CopyFiles();
						copyFiles.copy(srcFolder, destFolder);
					
					 // The file is renamed on copy with a MeetingOneNA_ prefix, so it sits beside
					 // the other providers' templates in the same proptemplates folder without
					 // sharing a name.
					 srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEMEETINGONE"+"\\fileset\\dist\\build\\conf\\telephony-capabilities.xml");
					 destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\conf\\proptemplates\\MeetingOneNA_telephony-capabilities_template.xml");
					
					 copyFiles = new CopyFiles();
						copyFiles.copy(srcFolder, destFolder);
					
					 srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEMEETINGONE"+"\\fileset\\dist\\build\\conf\\telephony-settings_template.xml");
					 destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\conf\\proptemplates\\MeetingOneNA_telephony-settings_template.xml");
					
					 copyFiles = new CopyFiles();
						copyFiles.copy(srcFolder, destFolder);
					
					 srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEMEETINGONE"+"\\fileset\\dist\\TelephonyService\\web");
					 destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\web");
					
					 copyFiles = new CopyFiles();
						copyFiles.copy(srcFolder, destFolder);

					srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEMEETINGONE"+"\\fileset\\dist\\TelephonyService\\web\\WEB-INF");
					destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\web\\WEB-INF");
						
					copyFiles = new CopyFiles();
					copyFiles.copy(srcFolder, destFolder);
					
					// The lib folder is sourced from the build branch and written under WEB-INF
					// after that folder's own copy.
					srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEMEETINGONE"+"\\fileset\\dist\\build\\lib");
					destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\web\\WEB-INF\\lib");
						
					copyFiles = new CopyFiles();
					copyFiles.copy(srcFolder, destFolder);
					
		}
		catch(Exception e)
		{
			// Any exception from a lookup or a copy ends the sequence here; only its message text
			// is logged and put into the rethrown Exception.
			logger.info("TelephonyMeetingOneNAInstallationAction  method threw exception"+e.getMessage());
			throw new Exception("TelephonyMeetingOneNAInstallationAction  method threw exception"+e.getMessage());
		}
			
		// Logged only after all eight copies succeed.
		logger.info("TelephonyMeetingOneNAInstallationAction  method ends");
	}
	


}
