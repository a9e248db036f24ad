/*
 * Copies staged Java runtimes from USER_INSTALL_DIR\tempBits into the folder named by
 * USER_MAGIC_FOLDER_5, creating that folder first if it is absent. unpack64 copies the JRE64
 * package's jre tree to a jre subfolder. unpackJre7 copies the JRE7 package's jre7 tree to a jre7
 * subfolder. The two methods are independent and share only the static property handler.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class UnpackJRE {
	private static final transient Logger logger = Logger
			.getLogger(UnpackJRE.class.getName());
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void unpack64() throws Exception {
			logger.info("unpack STARTS FOR JRE64");
			File srcFile = null;
			File destFile = null;
			CopyFiles copyFiles = new CopyFiles();
			// Creates the base folder and any missing parents before copying. The false result
			// that mkdirs returns on failure is not checked.
			if (!new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
					+ "\\").exists()) {
				new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_5", false)
						+ "\\").mkdirs();
			}
			
			// For example, USER_INSTALL_DIR C:\A gives the source C:\A\tempBits\JRE64\jre, which
			// is copied to USER_MAGIC_FOLDER_5\jre.
			srcFile = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_INSTALL_DIR", false)
							+ "\\tempBits\\" + "JRE64" + "\\jre\\");

			destFile = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_MAGIC_FOLDER_5", false) + "\\jre");

			copyFiles.copy(srcFile, destFile);

				
			logger.info("unpack ends FOR JRE64");
	}

	
	
	
	public void unpackJre7() throws Exception {
		
			logger.info("unpack STARTS FOR JRE7");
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

			srcFile = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_INSTALL_DIR", false)
							+ "\\tempBits\\" + "JRE7" + "\\jre7\\");
						
			// The two runtimes go to separate jre and jre7 subfolders, so running both methods
			// does not copy one runtime over the other.
			destFile = new File(
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_MAGIC_FOLDER_5", false) + "\\jre7");
			copyFiles.copy(srcFile, destFile);

			
			logger.info("unpack ends FOR JRE7");
		}
	}
