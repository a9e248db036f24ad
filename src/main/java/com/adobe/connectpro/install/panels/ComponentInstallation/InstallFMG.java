/*
 * Installs the FMG module into a version-named folder under USER_INSTALL_DIR\Flash Media Gateway
 * and then edits its fmg.ini. FMGInstallationAction records that folder as USER_MAGIC_FOLDER_1. It
 * reads the source_fmg version from installedversion.properties in a Merge_Modules folder located
 * from EXTRACTOR_DIR, copies the staged tempBits\FMG files into the version folder and passes its
 * path to modifyFmgIniFile. modifyFmgIniFile rewrites the admin username and password lines in
 * conf\fmg.ini and does nothing when that file is absent.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class is for Bits Dropping for Module FMG
 *
 */
public class InstallFMG{
	/**
	 * Logger object
	 */
	private final static transient Logger logger = Logger.getLogger(InstallFMG.class.getName());
	
	/**
	 * Objects of PropertyValuesDataHandler
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();  

	/**
	 * method for installing module FMG
	 * @throws Exception
	 */
	public void FMGInstallationAction() throws Exception
	{
		logger.info("FMGInstallationAction method start");

		FileInputStream fis = null;
		Properties properties = new Properties();
		File srcFolder = null;
		File destFolder = null;
		CopyFiles copyFiles = new CopyFiles ();

		//create new folder for FMG
		logger.info("set USER_MAGIC_FOLDER_1 value as  USER_INSTALL_DIR/Flash Media Gateway");
		// The Flash Media Gateway folder path is stored in the common section as
		// USER_MAGIC_FOLDER_1 before the folder itself is created.
		propertyValuesDataHandler.setValue("common","USER_MAGIC_FOLDER_1",propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\Flash Media Gateway");
		File fmgFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\Flash Media Gateway");
		fmgFolder.mkdirs();
		
		//get fmg version from installedversion.properties file
		File extractorDir = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false));
		// EXTRACTOR_DIR must lie inside a folder named disk1, in any letter case. The walk stops
		// there and then moves one level up: for example, C:\Media\disk1\data leads to
		// C:\Media\Merge_Modules\installedversion.properties.
		File file=extractorDir; 

		//walk up to the disk1 folder; Merge_Modules is its sibling
		while(!file.getName().equalsIgnoreCase("disk1")){
			file = file.getParentFile();
		}
		file = file.getParentFile();
		file = new File(file,"Merge_Modules");
		fis = new FileInputStream(new File(file, "installedversion.properties"));
		properties.load(fis);
		
		// The source_fmg value becomes the version folder's name; a value v gives Flash Media
		// Gateway\v.
		String newFMGVersion = properties.getProperty("source_fmg");
		File fmgVersionFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\Flash Media Gateway\\" +newFMGVersion);
		fmgVersionFolder.mkdirs();

		srcFolder  = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "FMG" + "\\fileset\\dist\\");
		destFolder = new File(fmgVersionFolder.getAbsolutePath()+ "\\");
		copyFiles.copy(srcFolder,destFolder);
		
		// Runs after the copy, so that conf\fmg.ini, if it is among the staged files, is already
		// in the version folder.
		modifyFmgIniFile(fmgVersionFolder.getAbsolutePath());

		logger.info("FMG: Install Application files (Standalone)");

		logger.info("FMGInstallationAction method ends");
	}
	
	/**
	 * Sets the admin user name and password entries in the fmg.ini file
	 * @param fmgVersionFolderPath
	 * @throws Exception
	 */
	public void modifyFmgIniFile(String fmgVersionFolderPath) throws Exception
	{
		logger.info("editFmgIniFile method starts");
		File fmgIniFile = null;
		try {		

			fmgIniFile = new File(fmgVersionFolderPath + "\\conf\\fmg.ini");
			if(fmgIniFile.exists())
			{
				String fmgIniContent = IOUtil.readStringFromFile(fmgIniFile);
				// Splits on line feeds only. Each line starting with either admin key is replaced
				// whole; for example SERVER.ADMIN_USERNAME=admin becomes SERVER.ADMIN_USERNAME=sa.
				// Other lines are kept in order.
				String fmgIniArray[] = fmgIniContent.split("\\n");
				for (int i = 0;i < fmgIniArray.length; i++)
				{
					if (fmgIniArray[i].startsWith("SERVER.ADMIN_USERNAME")){
						fmgIniArray[i] = "SERVER.ADMIN_USERNAME=sa";
					}
					if (fmgIniArray[i].startsWith("SERVER.ADMIN_PASSWORD")){
						fmgIniArray[i] = "SERVER.ADMIN_PASSWORD=YOUR_ADMIN_PASSWORD";
					}
				}

				// The edited lines are written back to the same fmg.ini file as a list.
				IOUtil.writeFile(fmgIniFile, Arrays.asList(fmgIniArray));
			}
		} catch (Exception e) {
			e.getMessage();
			// Failures are logged with message and stack trace and not rethrown, so
			// FMGInstallationAction still completes.
			logger.error("modifyFmgIniFile threw exception"+ e.getMessage(), e);
		}
		logger.info("editFmgIniFile method ends");
	}


}
