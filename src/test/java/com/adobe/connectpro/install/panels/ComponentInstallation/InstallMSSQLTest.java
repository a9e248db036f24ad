package com.adobe.connectpro.install.panels.ComponentInstallation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The setup's configuration.ini gets the database password the user typed, in place of its SAPWD
 * line, with its other lines kept.
 */
public class InstallMSSQLTest {

	@TempDir
	Path installFolder;

	@Test
	public void configurationIniGetsThePlainPassword() throws Exception {
		PropertyValuesDataHandler values = InstallMSSQL.propertyValuesDataHandler;
		String installDir = values.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false);
		String password = values.getValueForSectionAndCommonName("cps", "DB_PASSWORD", false);
		// the method reads USER_INSTALL_DIR + "\\MSDE\\configuration.ini"
		String dir = installFolder.resolve("install").toString();
		Path ini = Files.writeString(Path.of(dir + "\\MSDE\\configuration.ini"),
				"[OPTIONS]\nINSTANCEDIR=\"C:\\Program Files\\Microsoft SQL Server\"\nSAPWD=\"old\"\n");
		try {
			values.setValueOnlyInMap("common", "USER_INSTALL_DIR", dir);
			values.setValueOnlyInMap("cps", "DB_PASSWORD", PropertyConstants.encryptProperties("s3cret"));

			new InstallMSSQL().changeConfigurationINI();

			assertEquals(List.of("[OPTIONS]", "INSTANCEDIR=\"C:\\Program Files\\Microsoft SQL Server\"", "SAPWD=\"s3cret\""),
					Files.readAllLines(ini));
		} finally {
			values.setValueOnlyInMap("common", "USER_INSTALL_DIR", installDir);
			values.setValueOnlyInMap("cps", "DB_PASSWORD", password);
		}
	}
}
