/*
 * Runs an installer wizard panel that collects an administrator name, a support email address, a
 * support phone number and optional comments, and stores them through a PropertyValuesDataHandler
 * keyed by section and name. Each activation calls displayPanel to decide whether the panel
 * applies. If it applies, the four fields are prefilled from the "main" section. If not, the
 * wizard is stepped forward or back according to the panelAlreadyVisited toggle. When the user
 * moves on, isValidated runs validateData and then persistData, which writes the fields back under
 * the same keys. Both activation and validation are gated by showPanel, and only displayPanel sets
 * it, so isValidated checks input only after an activation has run.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.install.panels.rules.DisplaySupportSettingsPanel;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.IzPackException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class SupportSettingsPanel extends BasePanel {
	private static final long serialVersionUID = 1556028742826936397L;
	private static final transient org.apache.log4j.Logger logger = Logger
			.getLogger(SupportSettingsPanel.class.getName());

	/**
	 * Every read and write of installer properties in this panel goes through this handler, with a
	 * section name, a key and false.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	/**
	 * False until the first activation; displayPanel recomputes it each time, and isValidated
	 * skips all checks while it is false.
	 */
	boolean showPanel = false;
	/**
	 * Flipped by displayPanel each time the panel does not apply, and read by panelActivate to
	 * pick the direction. Example: the first skip flips false to true, so navigateNext runs; the
	 * next skip flips it back to false, so navigatePrevious runs.
	 */
	boolean panelAlreadyVisited = false;
	/**
	 * Each field is 20 columns wide. validateData requires the first three; the comments field is
	 * optional.
	 */
	JTextField administrator_Name_TB = new JTextField(20);
	JTextField support_Email_Address_TB = new JTextField(20);
	JTextField support_Phone_Number_TB = new JTextField(20);
	JTextField support_Comments_TB = new JTextField(20);

	/**
	 * Footer label that opens the documentation page in the system browser when clicked.
	 */
	protected JLabel documentLabel;

	public SupportSettingsPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,
			Log log) throws Exception {
		super(panel, parent, installData, resources, new IzPanelLayout(log));

		logger.info("constructor starts");
		// West holds the side panel from createLeftPanel, center holds a vertical separator, and
		// east holds the 600 by 100 form grid.
		setLayout(new BorderLayout());
		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);

		JPanel contentPanel = new JPanel();
		contentPanel.setPreferredSize(new Dimension(600, 100));
		add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);
		add(contentPanel, BorderLayout.EAST);
		contentPanel.setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		// Text wrapped as html1 + width + html2 becomes an HTML body of fixed pixel width, so the
		// JLabel word-wraps it; the title uses 400 px.
		String html1 = "<html><body style='width: ";
		String html2 = "px'>";

		JLabel panelTitle = LabelFactory.create(html1 + "400" + html2 + getString("supportSettingsPanel.Label1"),
				JLabel.LEADING);
		Font boldFont = new Font("", Font.BOLD, panelTitle.getFont().getSize());
		panelTitle.setFont(boldFont);
		// Labels for required fields end in an asterisk, and each description label below carries
		// the info icon.
		JLabel supportSettingsPanelLable2 = LabelFactory
				.create(getString("supportSettingsPanel.Label2") + "*", JLabel.LEADING);
		JLabel supportSettingsPanelLable3 = LabelFactory.create(getString("supportSettingsPaneladminname.description"),
				getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);
		JLabel supportSettingsPanelLable4 = LabelFactory
				.create(getString("supportSettingsPanel.Label3") + "*", JLabel.LEADING);
		JLabel supportSettingsPanelLable5 = LabelFactory.create(getString("supportSettingsPanelemail.description"),
				getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);
		JLabel supportSettingsPanelLable6 = LabelFactory
				.create(getString("supportSettingsPanel.Label4") + "*", JLabel.LEADING);
		JLabel supportSettingsPanelLable7 = LabelFactory.create(getString("supportSettingsPanelphonenumber.description"),
				getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);
		JLabel supportSettingsPanelLable8 = LabelFactory.create(getString("supportSettingsPanel.Label5"),
				JLabel.LEADING);
		JLabel supportSettingsPanelLable9 = LabelFactory.create(getString("supportSettingsPanelcomments.description"),
				getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);

		// The grid has two columns: labels at gridx 0 and text fields at gridx 1, while the title
		// and the descriptions span both. The constraints object is reused, so every block resets
		// each property it depends on.
		int row = 0;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.gridwidth = 2;
		constraints.gridx = 0;// Label
		constraints.gridy = row;
		contentPanel.add(panelTitle, constraints);

		// Administrator Name
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;// Label
		constraints.gridy = ++row;
		constraints.gridwidth = 1;
		// The label and its field get the same top inset (30 px for the first field row, 10 px for
		// later ones), so they stay on one baseline; fields also get a 5 px right inset.
		constraints.insets = new Insets(30, 0, 0, 0);
		contentPanel.add(supportSettingsPanelLable2, constraints);
		// TB
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 1;// TB
		constraints.gridy = row;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(30, 0, 0, 5);
		contentPanel.add(administrator_Name_TB, constraints);

		// Description
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;// Description
		// The description row sits directly under its field, with no inset, and spans both
		// columns.
		constraints.gridy = ++row;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(supportSettingsPanelLable3, constraints);

		// email address
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;// Label
		constraints.gridy = ++row;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(supportSettingsPanelLable4, constraints);
		// TB
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 1;// TB
		constraints.gridy = row;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 5);
		contentPanel.add(support_Email_Address_TB, constraints);

		// Description
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;// Description
		constraints.gridy = ++row;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(supportSettingsPanelLable5, constraints);

		// phone number
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;// Label
		constraints.gridy = ++row;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(supportSettingsPanelLable6, constraints);
		// TB
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 1;// TB
		constraints.gridy = row;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 5);
		contentPanel.add(support_Phone_Number_TB, constraints);

		// Description
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;// Description
		constraints.gridy = ++row;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(supportSettingsPanelLable7, constraints);

		// comments
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;// Label
		constraints.gridy = ++row;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(supportSettingsPanelLable8, constraints);
		// TB
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 1;// TB
		constraints.gridy = row;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 5);
		contentPanel.add(support_Comments_TB, constraints);

		// Description
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;// Description
		constraints.gridy = ++row;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(supportSettingsPanelLable9, constraints);

		// document link, one row left empty above it
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;// Label
		// Rows so far run from title 0 to comments description 8, so this places the link at row
		// 10 and leaves row 9 empty.
		constraints.gridy = row + 2;
		constraints.gridwidth = 2;
		// weighty 1.0 gives this last row all spare vertical space, and PAGE_END pins the link to
		// the bottom of that space, so it sits at the foot of the form.
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.PAGE_END;
		constraints.insets = new Insets(0, 0, 0, 0);
		documentLabel = LabelFactory.create("<html><b>" + getString("doclink")
				+ "<a href= \" http://www.adobe.com/go/breeze_documentation_en \">" + getString("documentHyperlink")
				+ "</a>" + "</html>", JLabel.LEADING);
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		documentLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// Any failure is swallowed, including UnsupportedOperationException where
					// Desktop is not supported, so a click never breaks the wizard.
					Desktop.getDesktop().browse(new URI("http://www.adobe.com/go/breeze_documentation_en"));
				} catch (Exception e1) {
					// Nothing much we can do here
				}
			}
		});
		contentPanel.add(documentLabel, constraints);

		// Runs after every component has been added, letting the IzPack layout helper finish the
		// panel.
		getLayoutHelper().completeLayout();
		logger.info("constructor ends");
	}

	/**
	 * Called when the panel is to be activated. Fills the fields with the
	 * stored values, or skips the panel when it is not to be shown.
	 */

	@Override
	public void panelActivate() {
		// Must run first, because it sets showPanel and panelAlreadyVisited, which the rest of
		// this method reads.
		displayPanel();
		if (showPanel) {
			try {
				// Each field is prefilled from its "main" key, so returning to the panel shows the
				// values persisted on the last pass.
				administrator_Name_TB
						.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("main", "config-support-admin-name", false));

				support_Email_Address_TB.setText(
						propertyValuesDataHandler.getValueForSectionAndCommonName("main", "config-support-email-address", false));

				support_Phone_Number_TB
						.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("main", "config-support-phone-number", false));

				support_Comments_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("main", "config-support-comments", false));
			} catch (Exception e) {
				logger.error("panelactivate threw exception");
				// A failed lookup is turned into an IzPackException with the cause's message
				// appended.
				throw new IzPackException("panelactivate threw exception" + e.getMessage());
			}
		} else {

			// The panel does not apply, so it is skipped in the direction that the toggle
			// indicates.
			if (panelAlreadyVisited) {
				parent.navigateNext();
			} else {
				parent.navigatePrevious();
			}

		}
	}

	/**
	 * This method will decide if panel to be shown or not.
	 */
	private void displayPanel() {
		logger.info("displayPanel method start" + panelAlreadyVisited);
		boolean returnedValue = false;

		// Supplies the third of the four conditions below, as a separate rule object.
		DisplaySupportSettingsPanel displaySupportSettingsPanel = new DisplaySupportSettingsPanel();
		try {
			// The panel shows only when all of these hold: the install_cps component is selected,
			// common INSTALLER_PROCESSING contains "true", the rule passes, and cps
			// upgrade_required does not contain "true". With short-circuit evaluation, later
			// lookups run only after earlier ones pass.
			if (propertyValuesDataHandler.checkComponents("install_cps")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false)
							.contains("true")
					&& displaySupportSettingsPanel.evaluateRule()
					&& !propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false).contains("true")) {
				returnedValue = true;
			}

		} catch (Exception e) {
			// An exception leaves returnedValue false, so a lookup or rule error makes the panel
			// count as not applicable.
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}

		if (!returnedValue) {
			// The flag is toggled rather than set, so successive skips alternate between moving
			// forward and moving back in panelActivate.
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		} else {
			showPanel = true;
		}

		logger.info("displayPanel method end");
	}

	/**
	 * Checks whether all the needed data is set when the panel is shown and
	 * stores it. If not it will notify the user.
	 */

	@Override
	public boolean isValidated() {

		// While the panel is skipped, there is nothing to check and navigation goes ahead.
		if (showPanel) {
			logger.info("isValidated starts");
			try {
				// If either lookup fails, compareVariablesRule throws; the outer catch then
				// returns true without validating or saving.
				compareVariablesRule();
				// validateData has already shown its own dialog, so returning false just keeps the
				// wizard on this panel.
				if (!validateData()) {
					return false;
				}
				try {
					// A save failure shows the validation-failed dialog with the cause's message
					// and keeps the user on the panel.
					persistData();
				} catch (Exception e) {
					logger.error("isValidated threw exception-" + e.getMessage());
					emitError(getString("PropertiesPanel_ValidationFailed"), e.getMessage());
					return false;
				}
				return true;

			} catch (Exception e) {
				logger.error("isValidated threw exception-" + e.getMessage());
				logger.info("isValidated ends");
				return true;
			}
		}

		return true;
	}

	/**
	 * Compares variables rule
	 */

	public void compareVariablesRule() throws Exception {
		// Reads common install_cps and INSTALLER_PROCESSING; a failed lookup is printed, logged
		// and rethrown as a plain Exception with the message appended.
		logger.info("compareVariablesRule constructor start");

		try {
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps", false).contains("true")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false)
							.contains("true")) {
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("compareVariablesRule threw exception -" + e.getMessage());
			throw new Exception("compareVariablesRule threw exception -" + e.getMessage());
		}
		logger.info("compareVariablesRule constructor end");
	}

	/**
	 * Validates the data entered by the user in the panel.
	 * 
	 * @return true or false
	 */
	protected boolean validateData() {

		logger.info("validateData()method starts ");
		// Checks run in a fixed order and stop at the first problem, so the user sees one dialog
		// at a time: the name, then email presence, then email shape, then phone. Because of the
		// trim check, a value made only of spaces counts as empty.
		if (null == administrator_Name_TB || null == administrator_Name_TB.getText()
				|| administrator_Name_TB.getText() == "" || administrator_Name_TB.getText().trim().length() == 0) {

			validateRequiredField(getString("ValuesRequired_Title"), getString("supportSettingsPanel.Label2"));
			return false;
		} else if (null == support_Email_Address_TB || null == support_Email_Address_TB.getText()
				|| support_Email_Address_TB.getText() == "" || support_Email_Address_TB.getText().trim().length() == 0) {

			validateRequiredField(getString("ValuesRequired_Title"), getString("supportSettingsPanel.Label3"));
			return false;

		} else {
			
			// A null result means the address passed, and any other result means it failed. The
			// dialog builds its own text from the emailinvalid string and the typed value.
			String emailValidIfNull = validateEmail(support_Email_Address_TB.getText());
			if(null!=emailValidIfNull){
				emitError(getString("PropertiesPanel_ValidationFailed"), getString("emailinvalid")+support_Email_Address_TB.getText());
				return false;
			}
				
			// The phone number is checked only after the email passes; comments are never checked.
			if (null == support_Phone_Number_TB || null == support_Phone_Number_TB.getText()
					|| support_Phone_Number_TB.getText() == "" || support_Phone_Number_TB.getText().trim().length() == 0) {

				validateRequiredField(getString("ValuesRequired_Title"), getString("supportSettingsPanel.Label4"));
				return false;
			}
		}

		return true;
	}

	/**
	 * Stores the user entered values of the text fields.
	 * 
	 * @throws Exception
	 */

	private void persistData() throws Exception {
		logger.info("persistData()method starts ");
		try {
			// Writes under the same four "main" keys that panelActivate reads, so the stored
			// values come back on the next visit.
			propertyValuesDataHandler.setValue("main", "config-support-admin-name", administrator_Name_TB.getText());
			propertyValuesDataHandler.setValue("main", "config-support-email-address", support_Email_Address_TB.getText());
			propertyValuesDataHandler.setValue("main", "config-support-phone-number", support_Phone_Number_TB.getText());
			propertyValuesDataHandler.setValue("main", "config-support-comments", support_Comments_TB.getText());
			// An empty comment is read back and replaced by a single space, so an empty field is
			// stored as " " rather than "".
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("main", "config-support-comments", false).length() < 1) {
				propertyValuesDataHandler.setValue("main", "config-support-comments", " ");
			}
		} catch (Exception e) {
			logger.error("persistData threw Error" + e.getMessage());
			// Any failure is rethrown with its message appended; isValidated turns it into an
			// error dialog.
			throw new Exception("persistData threw Error" + e.getMessage());
		}

		logger.info("persistData()method starts ");

	}

	private String validateEmail(String text) {
		logger.info("validateEmail method start-" + text);
		if (text != null && text.trim().length() > 0) {
			int aIndex = text.indexOf("@");
			int dotIndex = text.lastIndexOf(".");
			if ((aIndex < 0) || (dotIndex < 0) || (dotIndex < aIndex)) {
				String error = getString("emailinvalid");
				return error + text;
			}
		}
		logger.info("validateEmail method end");
		return null;
	}
}
