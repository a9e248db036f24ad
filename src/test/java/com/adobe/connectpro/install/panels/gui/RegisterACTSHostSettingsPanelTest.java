package com.adobe.connectpro.install.panels.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.installer.data.GUIInstallData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ACTS host panel saves the wss protocol chosen on the default WebSocket port, and stays when
 * its values cannot be saved.
 */
public class RegisterACTSHostSettingsPanelTest {

	@TempDir
	Path saveFolder;

	@Test
	public void savesWssOnDefaultPort() throws Exception {
		GUIInstallData installData = ProvideDatabaseSettingsPanelTest.installData(saveFolder);
		PropertyValuesDataHandler values = new PropertyValuesDataHandler();
		values.setValueOnlyInMap("cps", "ACTS_WS_PORT", "9002");
		values.setValueOnlyInMap("cps", "actsProtocol", "ws");

		Panel metadata = new Panel();
		metadata.setClassName(RegisterACTSHostSettingsPanel.class.getName());
		RegisterACTSHostSettingsPanel panel = new RegisterACTSHostSettingsPanel(metadata, null, installData, ProvideDatabaseSettingsPanelTest.icons(), null);
		panel.showPanel = true;
		panel.httpport_TB.setText("8080");
		panel.wsport_TB.setText("9002");
		panel.wss.setSelected(true);

		assertTrue(panel.isValidated());
		assertEquals("wss", values.getValueForSectionAndCommonName("cps", "actsProtocol", false));
		assertEquals("wss:9002", values.getValueForSectionAndCommonName("cps", "ACTS_PROTOCOL", false));
	}

	@Test
	public void staysWhenTheValuesCannotBeSaved() throws Exception {
		GUIInstallData installData = ProvideDatabaseSettingsPanelTest.installData(saveFolder);
		Files.delete(Path.of(saveFolder.resolve("save") + "\\propertyvalues.xml"));

		Panel metadata = new Panel();
		metadata.setClassName(RegisterACTSHostSettingsPanel.class.getName());
		List<String> errors = new ArrayList<>();
		RegisterACTSHostSettingsPanel panel = new RegisterACTSHostSettingsPanel(metadata, null, installData, ProvideDatabaseSettingsPanelTest.icons(), null) {
			@Override
			public void emitError(String title, String message) {
				errors.add(title);
			}
		};
		panel.showPanel = true;

		assertFalse(panel.isValidated());
		assertEquals(List.of("The values could not be validated."), errors);
	}
}
