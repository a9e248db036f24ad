/*
 * Runs the java_command line from the "common" section through cmd /c, with java_root as the
 * working directory. The java.exe comes from the first of three places that applies: beside the
 * running JVM's native library path, then JAVA_EXECUTABLE, then jre\bin\java.exe under
 * USER_MAGIC_FOLDER_5. A ConfigException from the run sets INSTALL_SUCCESS and PROCESSING_SUCCESS
 * to NONFATAL_ERROR and lets the install continue. Any other exception is rethrown as a plain
 * Exception carrying only the message.
 */
package com.adobe.connectpro.install.panels.properties;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.config.utils.ProcessExecutor;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;
import java.util.logging.Level;

public class JavaRunner {
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void install() throws Exception {
		String javaCommand = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common", "java_command",
				false);
		File root = new File(this.propertyValuesDataHandler.getValueForSectionAndCommonName("common", "java_root",
				false));
		// The path is joined with a backslash and run through cmd, so this lookup only fits
		// Windows.
		String javaRoot = System.getProperty("sun.boot.library.path") + "\\java.exe";
		File jr = new File(javaRoot);
		if (!jr.exists()) {
			javaRoot = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common", "JAVA_EXECUTABLE",
					false);
			jr = new File(javaRoot);
			if (!jr.exists()) {
				String javaHome = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_5", false);
				// This last candidate is used whether or not it exists, and a bad path only shows
				// up when the command runs.
				jr = new File(new File(javaHome), "jre\\bin\\java.exe");
			}

		}

		// The executable path is quoted so that spaces in it survive cmd parsing. javaCommand is
		// appended as is, so it must carry its own quoting.
		String cmd = "cmd /c \"" + jr.getAbsolutePath() + "\" " + javaCommand;
		ProcessExecutor pe = new ProcessExecutor();
		try {
			pe.execute(cmd, root);
		} catch (ConfigException e) {
			this.propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS", "NONFATAL_ERROR");
			this.propertyValuesDataHandler.setValue("common", "PROCESSING_SUCCESS", "NONFATAL_ERROR");

			InstallLogger.getInstance().log(getClass(), Level.INFO, e);
		} catch (Exception e) {
			throw new Exception("JavaRunner threw exception" + e.getMessage());
		}
	}
}
