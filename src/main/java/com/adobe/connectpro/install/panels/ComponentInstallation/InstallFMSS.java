/*
 * Installs the FMSS component in two steps. It first makes sure the folder named by
 * USER_MAGIC_FOLDER_8 exists. It then copies the comserv tree unpacked under
 * USER_INSTALL_DIR\tempBits\STREAMINGFMS into that folder with CopyFiles. Both paths come from the
 * static handler and are built with Windows separators.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallFMSS {

	private static final transient Logger logger = Logger
			.getLogger(InstallFMSS.class.getName());
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Method is used to install FMSS component
	 */
	public void FMSSInstallationAction() throws Exception {
		logger.info("FMSSInstallationAction method start");

				// creating directories if not exits
				if (!new File(InstallFMSS.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_8", false)
						+ "\\").exists()) {
					// The exists() test only decides whether mkdirs runs. The boolean that mkdirs
					// returns is not checked.
					new File(InstallFMSS.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_8", false)
							+ "\\").mkdirs();
				}

				// ************ Commands for copying the files for FMSS component
				File srcFolder = new File(InstallFMSS.propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "STREAMINGFMS"
						+ "\\fileset\\dist\\comserv");

				// For example, with USER_MAGIC_FOLDER_8 set to D:\srv the destination is
				// D:\srv\comserv, which sits inside the folder ensured above.
				File destFolder = new File(InstallFMSS.propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "USER_MAGIC_FOLDER_8", false)
						+ "\\comserv");

				CopyFiles copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);
				
				logger.info("FMSS: Install Application files (Standalone)");

		logger.info("FMSSInstallationAction method ends");
	}

}
