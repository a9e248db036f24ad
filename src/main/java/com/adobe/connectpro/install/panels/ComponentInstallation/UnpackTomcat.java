/*
 * Copies the staged TOMCAT64 package from USER_INSTALL_DIR\tempBits into a tomcat subfolder of the
 * USER_MAGIC_FOLDER_5 directory, creating that directory first if it is absent.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class UnpackTomcat {

	private static final transient Logger logger = Logger
			.getLogger(UnpackTomcat.class.getName());
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void unpack64() throws Exception {
		logger.info("unpack STARTS FOR TOMCAT");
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
			
			// The source is the whole package folder. For example, USER_INSTALL_DIR C:\A gives
			// C:\A\tempBits\TOMCAT64, so everything staged there goes under the tomcat subfolder.
			srcFile = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_INSTALL_DIR", false)
							+ "\\tempBits\\" + "TOMCAT64" + "\\");

			destFile = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_MAGIC_FOLDER_5", false) + "\\tomcat");

			copyFiles.copy(srcFile, destFile);
		}
	}
