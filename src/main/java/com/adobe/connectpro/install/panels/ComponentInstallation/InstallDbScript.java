package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This class is for Bits Dropping for Module DbScript
 *
 */
public class InstallDbScript{
	/**
	 * Logger object
	 */
	private final static transient Logger logger = Logger.getLogger(InstallDbScript.class.getName()); 

	/**
	 * Objects of PropertyValuesDataHandler
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();  

	/**
	 * method for installing module DbScript
	 * @throws Exception
	 */
	public void DbScripInstallationAction() throws Exception {
		logger.info("DBSCRIPTS: drop db scripts in /tempdb folder - to be deleted after");
		File srcFile = null;
		File destFile = null;
		CopyFiles copyFiles = new CopyFiles();

		// The tempdb tree is copied first; the single scripts below are then placed inside that
		// folder.
		srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "DBSCRIPTS" + "\\fileset\\dist\\tempdb\\");
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\tempdb");
		copyFiles.copy(srcFile, destFile);

		// This is a case-sensitive substring test on the install type; the same test is repeated
		// below to choose how the updates are copied.
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false).contains("Hosted")){
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "DBSCRIPTS" + "\\fileset\\dist\\build\\hosted_data.sql");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\tempdb\\hosted_data.sql");
			copyFiles.copy(srcFile, destFile);
		}

		srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "DBSCRIPTS" + "\\fileset\\dist\\build\\database_schema.sql");
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\tempdb\\database_schema.sql");
		copyFiles.copy(srcFile, destFile);

		srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "DBSCRIPTS" + "\\fileset\\dist\\build\\database_data.sql");
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\tempdb\\database_data.sql");
		copyFiles.copy(srcFile, destFile);

		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false).contains("Hosted")){
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "DBSCRIPTS" + "\\fileset\\dist\\build\\updates");
			// Hosted installs get every file in the staged updates folder, with no name filtering.
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\tempdb\\updates\\");
			copyFiles.copy(srcFile, destFile);			
		}else{
			if(!(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempdb\\updates").exists())){
				new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempdb\\updates").mkdirs();
			}
			
			File dir = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "DBSCRIPTS" + "\\fileset\\dist\\build\\updates");
			// listFiles returns null when the staged updates folder is missing or is not a
			// directory; then the loop is skipped and nothing is copied.
			File[] directoryListing = dir.listFiles();
			if (directoryListing != null) {
				for (File child : directoryListing) {
					// Both tests are substring matches, not suffix checks: update_12.sql and
					// update_12.sql.txt pass, readme.txt does not.
					if(child.getName().contains("update_") && child.getName().contains(".sql")){
						srcFile = child;
						String fileName = child.getAbsolutePath().replace(dir.getAbsolutePath(), "");
						destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\tempdb\\updates\\" + fileName);
						copyFiles.copy(srcFile, destFile);
					}
				}
			} 
		}

	}

}
