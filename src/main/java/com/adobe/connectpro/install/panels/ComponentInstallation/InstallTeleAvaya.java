package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallTeleAvaya {

	private static final transient Logger logger = Logger
			.getLogger(InstallTeleAvaya.class.getName());
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Method is used to Install Tele Avaya Component
	 */

	public void TelephonyAvayaInstallationAction() throws Exception {
		logger.info("TelephonyAvayaInstallationAction method starts");
		try {

				File srcFolder = null;
				File destFolder = null;
				CopyFiles copyFiles = new CopyFiles();

				// creating directories if not exits
				if (!new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false)
						+ "\\").exists()) {
					new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
							+ "\\").mkdirs();
				}

				// The step text is stored in log_message and then read back to be logged.
				propertyValuesDataHandler.setValue("common", "log_message", "TeleAVAYA: appserv/lib");
				logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));

				// With USER_INSTALL_DIR set to C:\inst, the source is
				// C:\inst\tempBits\TELEAVAYA\fileset\dist\TelephonyService. Every later source
				// shares the C:\inst\tempBits\TELEAVAYA\fileset\dist prefix.
				srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_INSTALL_DIR", false)
						+ "\\tempBits\\" + "TELEAVAYA" + "\\fileset\\dist\\TelephonyService");

				destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false) + "\\TelephonyService");

				copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);

				// appserv\conf from the bundle lands in TelephonyService\conf, inside the tree
				// just copied. proptemplates follows as a nested copy.
				srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_INSTALL_DIR", false)
						+ "\\tempBits\\" + "TELEAVAYA" + "\\fileset\\dist\\appserv\\conf");

				destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false) + "\\TelephonyService\\conf");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);

				srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_INSTALL_DIR", false)
						+ "\\tempBits\\" + "TELEAVAYA" + "\\fileset\\dist\\appserv\\conf\\proptemplates");

				destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false)
						+ "\\TelephonyService\\conf\\proptemplates");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);

				// The generic capabilities file is renamed with an avaya_ prefix. That way it sits
				// beside the arkadin_ file in the shared proptemplates folder rather than sharing
				// one name with it.
				srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_INSTALL_DIR", false)
						+ "\\tempBits\\" + "TELEAVAYA"
						+ "\\fileset\\dist\\build\\conf\\telephony-capabilities.xml");

				destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false)
						+ "\\TelephonyService\\conf\\proptemplates\\avaya_telephony-capabilities_template.xml");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);

				// The settings template gets the same renaming: telephony-settings_template.xml
				// becomes avaya_telephony-settings_template.xml.
				srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_INSTALL_DIR", false)
						+ "\\tempBits\\" + "TELEAVAYA"
						+ "\\fileset\\dist\\build\\conf\\telephony-settings_template.xml");

				destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false)
						+ "\\TelephonyService\\conf\\proptemplates\\avaya_telephony-settings_template.xml");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);

				// The next three copies go web, then web\WEB-INF, then build\lib into WEB-INF\lib.
				// Each destination lies inside the previous one.
				srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_INSTALL_DIR", false)
						+ "\\tempBits\\" + "TELEAVAYA" + "\\fileset\\dist\\TelephonyService\\web");

				destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false) + "\\TelephonyService\\web");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);

				srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_INSTALL_DIR", false)
						+ "\\tempBits\\" + "TELEAVAYA"
						+ "\\fileset\\dist\\TelephonyService\\web\\WEB-INF");

				destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false)
						+ "\\TelephonyService\\web\\WEB-INF");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);

				srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_INSTALL_DIR", false)
						+ "\\tempBits\\" + "TELEAVAYA" + "\\fileset\\dist\\build\\lib");

				destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false)
						+ "\\TelephonyService\\web\\WEB-INF\\lib");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);

				srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_INSTALL_DIR", false)
						+ "\\tempBits\\" + "TELEAVAYA" + "\\fileset\\dist\\build\\util");

				destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false) + "\\TelephonyService\\util");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);

		}
		catch (Exception e) {
			logger.info("TelephonyAvayaInstallationAction  method threw exception"
							+ e.getMessage());
			throw new Exception("TelephonyAvayaInstallationAction  method threw exception"
							+ e.getMessage());
		}
		logger.info("TelephonyAvayaInstallationAction  method ends");
	}

}
