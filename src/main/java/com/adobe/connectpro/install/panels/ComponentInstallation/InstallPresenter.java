/*
 * Installs the presenter component. It ensures the USER_MAGIC_FOLDER_5 folder exists and copies
 * the appserv tree from USER_INSTALL_DIR\tempBits\PRESENTER1 into it. Then, only for install types
 * containing Licensed, it runs the copied msxml.msi through msiexec and waits for it to finish.
 * Settings are read from and written to the static handler, including log_message and the EXECUTE_
 * keys filled from the installer's output. The copy must come before the msiexec call, because the
 * msi path points inside the copied destination.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class InstallPresenter {

	private static final transient Logger logger = Logger
			.getLogger(InstallPresenter.class.getName());
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void PresenterInstallationAction() throws Exception {

		logger.info("PresenterInstallationAction method start " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false));
		String cmdline = null;

				// creating directories if not exits
				if (!new File(InstallPresenter.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false)
						+ "\\").exists()) {
					new File(InstallPresenter.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_5", false)
							+ "\\").mkdirs();
				}

				// ************ Commands for copying the files for presenter component
				File srcFolder = new File(InstallPresenter.propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "PRESENTER1"
						+ "\\fileset\\dist\\appserv\\");

				File destFolder = new File(InstallPresenter.propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "USER_MAGIC_FOLDER_5", false)
						+ "\\appserv");

				CopyFiles copyFiles = new CopyFiles();
				copyFiles.copy(srcFolder, destFolder);

				// The step text is stored in the handler first, and the next statement logs it by
				// reading it back.
				propertyValuesDataHandler.setValue("common", "log_message", "PRESENTER1: Install msxml.msi");
				logger.info("log_message"
						+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message",
								false));

				logger.info("Execute Script or batch file "
						+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)
						+ "\\appserv\\win32\\builder\\producer\\msxml.msi /qn");

				// executing the given msi packages present in the appserv folder,
				// also providing some additional arguments
				String userInstallDir = propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false);
				// This is a case-sensitive substring test: any install type containing Licensed
				// runs the installer. For any other type the method ends after the copy.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false)
						.contains("Licensed")) {
					// Example: with USER_MAGIC_FOLDER_5 set to D:\srv this builds msiexec /i
					// "D:\srv\appserv\win32\builder\producer\msxml.msi" /qn REBOOT=REALLYSUPPRESS.
					// That is a silent install with no UI and no automatic restart.
					String executeMsiCommand = "msiexec /i" + " \"" + userInstallDir
							+ "\\appserv\\win32\\builder\\producer\\msxml.msi\""
							+ " /qn REBOOT=REALLYSUPPRESS";

					logger.info("executeMsiCommand--" + executeMsiCommand);

					Runtime rt = Runtime.getRuntime();

					Process executeMSXMLMSICommand = rt
							.exec(executeMsiCommand);
					// waitFor blocks until msiexec exits. The exit code is only logged: a non-zero
					// value neither stops the method nor raises an exception.
					int returnedValue = executeMSXMLMSICommand.waitFor();
					logger.info("Process exitValue: " + returnedValue);

					// These lines log the string forms of the Process and stream objects, not the
					// data inside the streams.
					logger.info("executeMSXMLMSICommand.1-"
							+ executeMSXMLMSICommand);
					logger.info("executeMSXMLMSICommand.2-"
							+ executeMSXMLMSICommand.getInputStream());
					logger.info("executeMSXMLMSICommand.3-"
							+ executeMSXMLMSICommand.exitValue());
					logger.info("executeMSXMLMSICommand.4-"
							+ executeMSXMLMSICommand.getErrorStream());
					logger.info("executeMSXMLMSICommand.5-"
							+ executeMSXMLMSICommand.getOutputStream());

					BufferedReader br = new BufferedReader(
							new InputStreamReader(
									executeMSXMLMSICommand.getInputStream()));
					// Standard output is read after the process has ended. Each line overwrites
					// all three EXECUTE_ keys, so after the loop they hold the last line read.
					// When there is no output, the loop does not touch them.
					while ((cmdline = br.readLine()) != null) {
						logger.info(cmdline);
						propertyValuesDataHandler.setValue("common", "EXECUTE_STDOUT", cmdline);
						propertyValuesDataHandler.setValue("common", "EXECUTE_STDERR", cmdline);
						propertyValuesDataHandler.setValue("common", "EXECUTE_EXITCODE", cmdline);
					}
				}
	}

}
