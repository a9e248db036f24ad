package com.adobe.connectpro.install.panels.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connectpro.install.panels.properties.CheckPortAction;
import com.adobe.connectpro.install.panels.properties.MinSysReqChecker;
import com.adobe.connectpro.install.panels.properties.SetUpgradeRequired;
import com.adobe.connectpro.install.panels.rules.OSSPChecker;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On the shipped defaults, loaded as PreInstallPanel loads them, the rules that the components
 * panel's Next runs and the introduction panel's OS check give their values.
 */
public class ChooseProductPanelRulesTest {

	@TempDir
	Path saveFolder;

	@Test
	public void rulesRunOnShippedDefaults() throws Exception {
		ProvideDatabaseSettingsPanelTest.installData(saveFolder);
		PropertyValuesDataHandler values = new PropertyValuesDataHandler();
		// The path is relative, so the test must run from the project root.
		values.setDefaultXMLDocumentDataInMap(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/izpack/defaultpropertyvalues.xml")));

		new SetUpgradeRequired().install();
		new MinSysReqChecker().install();
		new CheckPortAction().install();
		// A fresh install needs no upgrade.
		assertEquals("false", values.getValueForSectionAndCommonName("cps", "upgrade_required", false));
		// the main server alone: its space, and its RAM where this machine has less
		assertEquals("10", values.getValueForSectionAndCommonName("common", "required_space", false));
		assertTrue(Set.of("0", "10.0").contains(values.getValueForSectionAndCommonName("common", "vald_space", false)));
		assertTrue(Set.of("0", "4.0").contains(values.getValueForSectionAndCommonName("common", "vald_ram", false)));
		// Either value is allowed, as it depends on whether the port is taken on this machine.
		assertTrue(Set.of("true", "false").contains(values.getValueForSectionAndCommonName("common", "check_port_inuse", false)));

		String osName = System.getProperty("os.name");
		String patchLevel = System.getProperty("sun.os.patch.level");
		try {
			// The OS check reads os.name and sun.os.patch.level: Service Pack 2 passes and Service
			// Pack 1 fails.
			System.setProperty("os.name", "Windows 2003");
			System.setProperty("sun.os.patch.level", "Service Pack 2");
			new OSSPChecker().install();
			assertEquals("true", values.getValueForSectionAndCommonName("common", "vald_os", false));
			assertEquals("true", values.getValueForSectionAndCommonName("common", "vald_ossp", false));
			System.setProperty("sun.os.patch.level", "Service Pack 1");
			new OSSPChecker().install();
			assertEquals("false", values.getValueForSectionAndCommonName("common", "vald_ossp", false));
		} finally {
			System.setProperty("os.name", osName);
			// The patch level may be unset, and System.setProperty throws on a null value, so it
			// is cleared instead.
			if (patchLevel == null) {
				System.clearProperty("sun.os.patch.level");
			} else {
				System.setProperty("sun.os.patch.level", patchLevel);
			}
		}
	}
}
