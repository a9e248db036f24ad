package com.adobe.connectpro.install.panels.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Messages;
import com.izforge.izpack.core.resource.ResourceManager;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

/**
 * The licence-file panel refuses a made-up licence of another serial that expired in 2001, though
 * its version passes.
 */
public class UploadLicensePanelTest {

	/** The panel takes two button texts from its frame: one whose constructor never runs (no window) serves. */
	static class Frame extends InstallerFrame {
		/**
		 * Static because allocateInstance runs no constructor or field initialiser, so an instance
		 * field could not be set; it is set before the frame is made.
		 */
		static Messages messages;

		Frame() {
			// Never runs in this test; it is only needed to compile against InstallerFrame.
			super(null, null, null, null, null, null, null, null, null, null, null);
		}

		@Override
		public Messages getMessages() {
			return messages;
		}
	}

	@TempDir
	Path saveFolder;

	@Test
	public void refusesMadeUpLicence() throws Exception {
		GUIInstallData installData = ProvideDatabaseSettingsPanelTest.installData(saveFolder);
		PropertyValuesDataHandler values = new PropertyValuesDataHandler();
		// The saved serial differs from the licence's serial-number below, and VERSION 1.0.0 is
		// one the licence's version passes.
		values.setValueOnlyInMap("cps", "serial_key", "1234-5678-9012-3456-789");
		values.setValueOnlyInMap("common", "VERSION", "1.0.0");
		Path licence = Files.writeString(saveFolder.resolve("license.xml"), "<?xml version=\"1.0\"?>\n"
				+ "<license version=\"X101.0\"><account-info><serial-number>9999-8888-7777-6666-555</serial-number>"
				+ "<date-expired>2001-01-01T00:00:00</date-expired></account-info></license>\n");

		Frame.messages = installData.getMessages();
		// theUnsafe is reached by reflection; allocateInstance then makes a Frame without running
		// any constructor, so no window is built.
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		InstallerFrame parent = (InstallerFrame) ((Unsafe) unsafe.get(null)).allocateInstance(Frame.class);

		Panel metadata = new Panel();
		metadata.setClassName(UploadLicensePanel.class.getName());
		List<String> errors = new ArrayList<>();
		UploadLicensePanel panel = new UploadLicensePanel(metadata, parent, installData,
				new ResourceManager(getClass().getClassLoader()), null) {
			@Override
			public void emitError(String title, String message) {
				errors.add(title + ": " + message);
			}
		};
		panel.showPanel = true;
		// The panel reads the licence from the path typed in its field.
		panel.textField.setText(licence.toString());

		assertFalse(panel.isValidated());
		// Both errors come, serial first and expiry second, so the checks go on after the first
		// failure.
		assertEquals(List.of("Invalid licence: The licence file does not match the serial number.",
				"Invalid licence: The licence has expired."), errors);
	}
}
