/*
 * Copies the staged VISUALCPP package from USER_INSTALL_DIR\tempBits into the USER_MAGIC_FOLDER_5
 * directory itself, not into a subfolder, after making sure that directory exists.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class UnpackVisualCPP {
	private static final transient Logger logger = Logger
			.getLogger(UnpackVisualCPP.class.getName());
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void unpack() throws Exception {
		logger.info("unpack STARTS FOR visualCPP");
			File srcFile = null;
			File destFile = null;
			CopyFiles copyFiles = new CopyFiles();
			if (!new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\").exists()) {
				new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_5", false)
						+ "\\").mkdirs();
			}

			if (!new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\").exists()) {
				new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_5", false)
						+ "\\").mkdirs();
			}
				// For example, USER_INSTALL_DIR C:\A gives the source C:\A\tempBits\VISUALCPP.
				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\" + "VISUALCPP" + "\\");
				// The destination is the base folder itself, unlike the jre and tomcat subfolders
				// that the other unpack classes use.
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_5", false) + "\\");

			copyFiles.copy(srcFile, destFile);
		}
	}
