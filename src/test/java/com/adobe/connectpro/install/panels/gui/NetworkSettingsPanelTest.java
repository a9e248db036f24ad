package com.adobe.connectpro.install.panels.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.installer.data.GUIInstallData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The network settings panel refuses a host typed with its http:// scheme, with its message, and
 * keeps it out of connect_url.
 */
public class NetworkSettingsPanelTest {

	@TempDir
	Path saveFolder;

	@Test
	public void refusesHostWithScheme() throws Exception {
		GUIInstallData installData = ProvideDatabaseSettingsPanelTest.installData(saveFolder);
		PropertyValuesDataHandler values = new PropertyValuesDataHandler();
		// connect_url starts empty, so an unchanged value shows nothing was written.
		values.setValueOnlyInMap("common", "connect_url", "");

		Panel metadata = new Panel();
		metadata.setClassName(NetworkSettingsPanel.class.getName());
		List<String> errors = new ArrayList<>();
		// emitError is overridden to collect the title and message of each error.
		NetworkSettingsPanel panel = new NetworkSettingsPanel(metadata, null, installData, ProvideDatabaseSettingsPanelTest.icons(), null) {
			@Override
			public void emitError(String title, String message) {
				errors.add(title + ": " + message);
			}
		};
		panel.showPanel = true;
		panel.accountName_TB.setText("Meetings");
		panel.adobe_Connect_Host_TB.setText("http://conf01.corp.example");

		// A host with its scheme is refused with the fully-qualified-name message, and connect_url
		// keeps its empty value.
		assertFalse(panel.isValidated());
		assertEquals(List.of("Invalid host name: Enter a fully qualified host name, not localhost or an IP address."), errors);
		assertEquals("", values.getValueForSectionAndCommonName("common", "connect_url", false));
	}
}
