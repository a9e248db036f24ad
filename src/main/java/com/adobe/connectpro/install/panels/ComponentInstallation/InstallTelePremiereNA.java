/*
 * Installs one telephony adaptor by copying from the unpacked package under
 * USER_INSTALL_DIR\tempBits\TELEPREMIERENA\fileset\dist into a TelephonyService tree under
 * USER_MAGIC_FOLDER_5. The method reads both roots from the class's static handler, creates the
 * destination root if missing, and posts a progress message. It then makes eight CopyFiles.copy
 * calls in order. The base tree comes first, then proptemplates and two renamed templates, then
 * web, WEB-INF and WEB-INF\lib, and last a single jar. Unlike the MeetingOne installers, it copies
 * no appserv\conf folder into TelephonyService\conf, and it takes its templates from appserv\conf
 * rather than build\conf.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallTelePremiereNA {
	
	private final static transient Logger logger = Logger.getLogger(InstallTelePremiereNA.class.getName());
	/**
	 * Created when the class loads and shared across this class's instances; it provides the path
	 * roots and stores the progress text.
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
		
	/**
	 * No arguments; each step looks its paths up again from the handler. It returns normally only
	 * if every copy call completed.
	 */
	public void TelephonyPremiereNAInstallationAction() throws Exception
	{
		logger.info("TelephonyPremiereNAInstallationAction method starts");
		try
		{
			File srcFolder = null;
			File destFolder = null;
			CopyFiles copyFiles = new CopyFiles();
			// Ensures the destination root and its parent folders exist before anything is copied
			// into it.
			if(!new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\").exists())
			{
				new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\").mkdirs();
			}
					
			// Sets common/log_message on the handler, and the next line logs the value read back.
			propertyValuesDataHandler.setValue("common","log_message","PREMIERE NA: TelephonyService\\web\\WEB-INF\\lib");
			logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));
					
			 // For an install dir of E:\p the source is
			 // E:\p\tempBits\TELEPREMIERENA\fileset\dist\TelephonyService.
			 srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEPREMIERENA"+"\\fileset\\dist\\TelephonyService");
			 destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService");
					
			 copyFiles = new CopyFiles();
			// The base tree is copied first so later steps write into folders inside it.
			copyFiles.copy(srcFolder, destFolder);
			
			
			 srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEPREMIERENA"+"\\fileset\\dist\\appserv\\conf\\proptemplates");
			 destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\conf\\proptemplates");
					
			 copyFiles = new CopyFiles();
			 copyFiles.copy(srcFolder, destFolder);	
			
			 // Capability template comes from appserv\conf here; the premierena_ prefix keeps it
			 // apart from same-named templates of other telephony installers in proptemplates.
			 srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEPREMIERENA"+"\\fileset\\dist\\appserv\\conf\\telephony-capabilities.xml");
			 destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\conf\\proptemplates\\premierena_telephony-capabilities_template.xml");
						
			 copyFiles = new CopyFiles();
			 copyFiles.copy(srcFolder, destFolder);
			
			 srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEPREMIERENA"+"\\fileset\\dist\\appserv\\conf\\telephony-settings_template.xml");
			 destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\conf\\proptemplates\\premierena_telephony-settings_template.xml");
						
			 copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
						
			srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEPREMIERENA"+"\\fileset\\dist\\TelephonyService\\web");
			destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\web");
						
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			
				
			srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEPREMIERENA"+"\\fileset\\dist\\TelephonyService\\web\\WEB-INF");
						destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\web\\WEB-INF");
						
						copyFiles = new CopyFiles();
						copyFiles.copy(srcFolder, destFolder);
						
			// Copies the package's own WEB-INF\lib folder; the next step then adds one jar from
			// the appserv branch.
			srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEPREMIERENA"+"\\fileset\\dist\\TelephonyService\\web\\WEB-INF\\lib");
			destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\web\\WEB-INF\\lib");
			
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			
			// Single-file copy of the adaptor jar, done last so it follows every folder copy into
			// WEB-INF\lib.
			srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+"\\tempBits\\"+"TELEPREMIERENA"+"\\fileset\\dist\\appserv\\lib\\Premiere_Adaptor.jar");
			destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\\TelephonyService\\web\\WEB-INF\\lib\\Premiere_Adaptor.jar");
			
			copyFiles = new CopyFiles();
			copyFiles.copy(srcFolder, destFolder);
			
			
			
		}
		catch(Exception e)
		{
			// A failure in any step skips the remaining copies; its message text is logged and
			// used in the new Exception.
			logger.info("TelephonyPremiereNAInstallationAction  method threw exception"+e.getMessage());
			throw new Exception("TelephonyPremiereNAInstallationAction  method threw exception"+e.getMessage());
		}
			
		// Runs only when no copy threw.
		logger.info("TelephonyPremiereNAInstallationAction  method ends");
	}

}
