package com.adobe.connectpro.install.panels.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The install root that installer.properties gives is the one the folder keys are built from.
 */
public class SetUserInstallActionTest {

	@TempDir
	Path root;

	@Test
	public void installRootComesFromInstallerProperties() throws Exception {
		// the extractor folder sits under disk1, with the versions file beside disk1
		Path extractor = Files.createDirectories(root.resolve("disk1/extract"));
		String replay = "REAL_USER_INSTALL_DIR=" + root.resolve("real") + "\n";
		Files.writeString(extractor.resolve("installer.properties"), replay);
		Files.writeString(Path.of(extractor + "\\installer.properties"), replay);
		Files.createDirectories(root.resolve("Merge_Modules"));
		Files.writeString(root.resolve("Merge_Modules/installedversion.properties"), "cps=9.1.0.100\n");
		String configSaveFolder = root.resolve("save").toString();
		Files.copy(Path.of("src/main/izpack/propertyvalues.xml"), Path.of(configSaveFolder + "\\propertyvalues.xml"));

		// install() reloads the values from the saved file, so they are written there
		PropertyValuesDataHandler values = new PropertyValuesDataHandler();
		values.setValueOnlyInMap("common", "CONFIG_SAVE_FOLDER", configSaveFolder);
		values.setValue("common", "EXTRACTOR_DIR", extractor.toString());
		values.setValue("common", "is_cluster_installer", "true");
		values.setValue("common", "INSTALL_DIR", root.resolve("install").toString());
		values.setValue("common", "REAL_USER_INSTALL_DIR", "");
		String applicationHome = System.getProperty("application.home");
		try {
			new SetUserInstallAction().install();

			assertEquals(root.resolve("real").toString(), values.getValueForSectionAndCommonName("common", "REAL_USER_INSTALL_DIR", false));
			assertEquals(new File(root.resolve("real").toFile(), "9.1.0").getAbsolutePath(), values.getValueForSectionAndCommonName("common", "CPS_INSTALL_ROOT", false));
		} finally {
			values.setValueOnlyInMap("common", "is_cluster_installer", "false");
			if (applicationHome == null) {
				System.clearProperty("application.home");
			} else {
				System.setProperty("application.home", applicationHome);
			}
		}
	}
}
