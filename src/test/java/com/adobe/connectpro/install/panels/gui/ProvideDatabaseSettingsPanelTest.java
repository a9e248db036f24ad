package com.adobe.connectpro.install.panels.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.api.data.GUIPrefs;
import com.izforge.izpack.api.data.LocaleDatabase;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Locales;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.core.resource.ResourceManager;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.util.Platforms;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database settings panel refuses a password whose confirmation differs, with its own message,
 * and fixes its fields for the embedded server chosen in a saved propertyvalues.xml.
 */
public class ProvideDatabaseSettingsPanelTest {

	/**
	 * JUnit gives each test a fresh folder, so the copy below never meets an earlier test's
	 * propertyvalues.xml, which Files.copy would refuse to overwrite.
	 */
	@TempDir
	Path saveFolder;

	/** Install data with the installer's English messages; the panels' values are kept under saveFolder. */
	static GUIInstallData installData(Path saveFolder) throws Exception {
		GUIInstallData installData = new GUIInstallData(new DefaultVariables(), Platforms.LINUX);
		installData.guiPrefs = new GUIPrefs();
		try (FileInputStream langpack = new FileInputStream("src/main/izpack/CustomLangPack_eng.xml")) {
			// The error title and text asserted below come from this language pack, so changing
			// its entries changes the expected strings.
			installData.setMessages(new LocaleDatabase(langpack, (Locales) null));
		}
		// the handler keeps its values in CONFIG_SAVE_FOLDER + "\\propertyvalues.xml"
		String configSaveFolder = saveFolder.resolve("save").toString();
		// The handler's values outlive this instance: later handlers and the panels read the same
		// map, so setting the folder here is enough.
		new PropertyValuesDataHandler().setValueOnlyInMap("common", "CONFIG_SAVE_FOLDER", configSaveFolder);
		// The path is joined with a backslash, as the handler joins it; where backslash is no
		// separator this is a single file named save\propertyvalues.xml in saveFolder, so no save
		// folder needs creating.
		Files.copy(Path.of("src/main/izpack/propertyvalues.xml"), Path.of(configSaveFolder + "\\propertyvalues.xml"));
		return installData;
	}

	/** Resources that give the panels' icons from the installer's files, as install.xml lists them. */
	static ResourceManager icons() {
		return new ResourceManager(ProvideDatabaseSettingsPanelTest.class.getClassLoader()) {
			@Override
			public ImageIcon getImageIcon(String name, String... alternatives) {
				// Every icon is read from the installer's files by its own name; alternatives are
				// ignored.
				return new ImageIcon("src/main/izpack/" + name);
			}
		};
	}

	@Test
	public void refusesPasswordConfirmationThatDiffers() throws Exception {
		GUIInstallData installData = installData(saveFolder);

		Panel metadata = new Panel();
		metadata.setClassName(ProvideDatabaseSettingsPanel.class.getName());
		List<String> errors = new ArrayList<>();
		// emitError is overridden so the messages are collected and compared in order.
		ProvideDatabaseSettingsPanel panel = new ProvideDatabaseSettingsPanel(metadata, null, installData,
				new ResourceManager(getClass().getClassLoader()), null) {
			@Override
			public void emitError(String title, String message) {
				errors.add(title + ": " + message);
			}
		};
		// Set as a shown panel has it; this test calls no panelActivate.
		panel.showPanel = true;
		panel.host_TB.setText("localhost");
		panel.port_TB.setText("1433");
		panel.databaseName_TB.setText("breeze");
		panel.user_TB.setText("sa");
		panel.password_TB.setText("secret-one");
		// Only the confirmation differs; every other field holds a usable value, so exactly one
		// error is expected.
		panel.confirmPassword_TB.setText("secret-two");

		assertFalse(panel.isValidated());
		assertEquals(List.of("Database settings: The database password and its confirmation do not match."), errors);
	}

	@Test
	public void embeddedServerChosenInSavedValuesFixesTheFields() throws Exception {
		GUIInstallData installData = installData(saveFolder);
		PropertyValuesDataHandler values = new PropertyValuesDataHandler();
		// the shipped defaults, then the user's saved values, loaded as PreInstallPanel loads them
		values.setDefaultXMLDocumentDataInMap(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/izpack/defaultpropertyvalues.xml")));
		// Only install_mssql is saved; everything else comes from the shipped defaults loaded
		// above.
		Path saved = Files.writeString(saveFolder.resolve("saved-propertyvalues.xml"), "<?xml version=\"1.0\"?>\n"
				+ "<propertyvalues><property section=\"common\" commonname=\"install_mssql\">true</property></propertyvalues>\n");
		try {
			values.setXMLDocumentDataInMap(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(saved.toFile()));

			Panel metadata = new Panel();
			metadata.setClassName(ProvideDatabaseSettingsPanel.class.getName());
			ProvideDatabaseSettingsPanel panel = new ProvideDatabaseSettingsPanel(metadata, null, installData,
					new ResourceManager(getClass().getClassLoader()), null);
			// panelActivate reads the merged values and fixes the fields for the embedded server.
			panel.panelActivate();

			assertTrue(panel.showPanel);
			assertEquals("localhost", panel.host_TB.getText());
			assertEquals("1433", panel.port_TB.getText());
			assertEquals("sa", panel.user_TB.getText());
			// The fixed fields are locked: the host cannot be edited and SSL is not offered.
			assertFalse(panel.host_TB.isEditable());
			assertFalse(panel.sslCheckbox.isVisible());
		} finally {
			// The map outlives the test, so the embedded server is unchosen again for the tests
			// that follow in this JVM.
			values.setValueOnlyInMap("common", "install_mssql", "false");
		}
	}
}
