/*
 * Runs an installer wizard step, built on IzPack and Swing, that collects an administrator's first
 * name, last name, email, password with confirmation, and whether to prompt for a password change.
 * Each time the step is activated, displayPanel decides from component selection, installer flags,
 * a rule and upgrade state whether to show it. When shown, the fields are filled from stored "cps"
 * values, with the password decrypted. When hidden, the wizard moves on automatically. On leaving,
 * isValidated runs validateData and, if it passes, persistData writes the values back with the
 * password encrypted; the showPanel flag set by displayPanel controls both paths.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.install.panels.rules.DisplayCreateAdmin;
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

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * This panel will display the User Details related fields in CreateAdministrator
 * Account panel screen.
 */
public class CreateAdministratorPanel extends BasePanel {

	private static final long serialVersionUID = 8260006978441537494L;
	private static final transient Logger logger = Logger.getLogger(CreateAdministratorPanel.class.getName());
	/**
	 * A single handler reads stored values in panelActivate and displayPanel and writes them in
	 * persistData; every lookup uses the "cps" or "common" section.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	/**
	 * Recomputed by displayPanel on every activation; while false, isValidated returns true
	 * without checking any field.
	 */
	boolean showPanel = false;
	/**
	 * Flipped each time displayPanel hides the step. Starting from false, the first hidden
	 * activation sets it to true and navigates next; a second hidden activation sets it back to
	 * false and navigates previous.
	 */
	boolean panelAlreadyVisited = false;
	protected JPanel titlePanelsContainer;

	JTextField first_Name_TB = new JTextField(20);
	JTextField last_Name_TB = new JTextField(20);
	JTextField email_TB = new JTextField(20);
	JPasswordField new_Password_TB = new JPasswordField(20);
	JPasswordField confirm_Password_TB = new JPasswordField(20);
	/**
	 * The constructor replaces this instance with a labelled checkbox before anything is laid out.
	 */
	JCheckBox ask_User_For_Password_Change = new JCheckBox();
	protected JLabel documentLabel;
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	private static final String NUMBER = "0123456789";

	/**
	 * Builds the layout: the base class's left panel, a vertical separator, and a content panel
	 * whose GridBag rows 0 to 11 hold two wrapped paragraphs, the name and email fields, the
	 * password section, the checkbox and a documentation link.
	 */
	public CreateAdministratorPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
			Resources resources, Log log) throws Exception {
		super(panel, parent, installData, resources, new IzPanelLayout(log));

		// Create the main panel and set its layout.
		this.setLayout(new BorderLayout());

		// Add the left panel
		JPanel leftJPanel = createLeftPanel(panel);
		this.add(leftJPanel, BorderLayout.WEST);

		// Add the right panel
		final JPanel contentPanel = new JPanel();
		contentPanel.setPreferredSize(new Dimension(600, 100));

		this.add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);
		this.add(contentPanel, BorderLayout.EAST);

		contentPanel.setLayout(new GridBagLayout());
		// A CSS width on the HTML body makes a JLabel wrap its text at that pixel width; only the
		// two paragraph labels (Label2 and Label3) use it.
		String html1 = "<html><body style='width: ";
		String html2 = "px'>";
		// fixed label width so long paragraphs wrap
		final int width = 460;
		JLabel createAdministratorPanelLable2 = LabelFactory.create(html1 + width + html2
				+ getString("createAdministratorPanel.Label2"), SwingConstants.LEADING);
		Font boldFont = new Font("", Font.BOLD, createAdministratorPanelLable2.getFont().getSize());
		createAdministratorPanelLable2.setFont(boldFont);

		JLabel createAdministratorPanelLable3 = LabelFactory.create(html1 + width + html2
				+ getString("createAdministratorPanel.Label3"));
		// The trailing "*" marks required inputs; these match the five fields validateData rejects
		// when blank.
		JLabel createAdministratorPanelLable4 = LabelFactory.create(getString("createAdministratorPanel.Label4") + "*",
				SwingConstants.LEADING);
		JLabel createAdministratorPanelLable5 = LabelFactory.create(getString("createAdministratorPanel.Label5") + "*",
				SwingConstants.LEADING);
		JLabel createAdministratorPanelLable6 = LabelFactory.create(getString("createAdministratorPanel.Label6") + "*",
				SwingConstants.LEADING);
		JLabel createAdministratorPanelLable7 = LabelFactory.create(getString("createAdministratorPanel.Label7"),
				SwingConstants.LEADING);
		JLabel createAdministratorPanelLable8 = LabelFactory.create(getString("createAdministratorPanel.Label8"),
				SwingConstants.LEADING);
		JLabel createAdministratorPanelLable9 = LabelFactory.create(getString("createAdministratorPanel.Label9") + "*",
				SwingConstants.LEADING);
		JLabel createAdministratorPanelLable10 = LabelFactory.create(getString("createAdministratorPanel.Label10")
				+ "*", SwingConstants.LEADING);
		JLabel createAdministratorPanelLable11 = LabelFactory.create(getString("createAdministratorPanel.Label11"),
				SwingConstants.LEADING);
		// The Label12 text becomes the checkbox caption; setOpaque(false) lets the container's
		// background show through.
		ask_User_For_Password_Change = new JCheckBox(getString("createAdministratorPanel.Label12"));
		ask_User_For_Password_Change.setOpaque(false);
		JLabel createAdministratorPanelLable13 = LabelFactory.create(getString("createAdministratorPanel.Label13"),
				SwingConstants.LEADING);

		// One constraints object is reused for every component, so a field that is not reset
		// carries over; for example, fill stays HORIZONTAL for every row.
		final GridBagConstraints constraints = new GridBagConstraints();

		// Label 1 (the long paragraph) row 0
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0; // location on x-axis
		constraints.gridy = 0; // location on y-axis
		constraints.gridwidth = 3; // <-- this will scale it to contentPanel
									// width
		constraints.weightx = 1.0; // <-- have extra space be distributed in x
		constraints.insets = new Insets(0, 0, 0, 0); // padding
		// The bold font is rebuilt at the size of Label13's font, then applied to Label2 again and
		// later to the password heading in row 5.
		boldFont = new Font("", Font.BOLD, createAdministratorPanelLable13.getFont().getSize());
		createAdministratorPanelLable2.setFont(boldFont);
		contentPanel.add(createAdministratorPanelLable2, constraints);

		// Label 2 row 1
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 3; // <-- put label2 in a cell the same size as
									// the text above it
		constraints.weightx = 0.0; // <-- don't give label2 any extra space in x
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(createAdministratorPanelLable3, constraints);

		// admin first name row 2
		constraints.gridx = 0;
		// Rows 2 to 4 and 7 to 8 share one pattern: the label in column 0 spanning one cell, the
		// input in columns 1 and 2 spanning two cells with a 5 px right inset.
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		// A 10 px top inset separates the first form row from the paragraphs above; the rows that
		// follow use 5 px.
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(createAdministratorPanelLable4, constraints);
		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth = 2;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(10, 0, 0, 5);
		contentPanel.add(first_Name_TB, constraints);

		// admin last name row 3
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(createAdministratorPanelLable5, constraints);
		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.gridwidth = 2;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(5, 0, 0, 5);
		contentPanel.add(last_Name_TB, constraints);

		// admin email row 4
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(createAdministratorPanelLable6, constraints);
		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth = 2;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(5, 0, 0, 5);
		contentPanel.add(email_TB, constraints);

		// PASSWORD LABEL row 5
		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		createAdministratorPanelLable7.setFont(boldFont);
		contentPanel.add(createAdministratorPanelLable7, constraints);
		// PASSWORD INFO row 6
		constraints.gridx = 0;
		constraints.gridy = 6;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(createAdministratorPanelLable8, constraints);
		// admin password row 7
		constraints.gridx = 0;
		constraints.gridy = 7;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(createAdministratorPanelLable9, constraints);
		constraints.gridx = 1;
		constraints.gridy = 7;
		constraints.gridwidth = 2;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(5, 0, 0, 5);
		contentPanel.add(new_Password_TB, constraints);

		// verify password row 8
		constraints.gridx = 0;
		constraints.gridy = 8;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(createAdministratorPanelLable10, constraints);
		constraints.gridx = 1;
		constraints.gridy = 8;
		constraints.gridwidth = 2;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(5, 0, 0, 5);
		contentPanel.add(confirm_Password_TB, constraints);

		// PASSWORD CHANGE LABEL row 9
		constraints.gridx = 0;
		constraints.gridy = 9;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(createAdministratorPanelLable11, constraints);

		// PASSWORD CHANGE row 10
		constraints.gridx = 0;
		// The checkbox takes column 0 on its own row, under the Label11 text in row 9.
		constraints.gridy = 10;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(ask_User_For_Password_Change, constraints);

		// documentation row 11
		constraints.gridx = 0;
		constraints.gridy = 11;
		constraints.gridwidth = 3; // <-- make this component fill its display
									// area entirely
		constraints.weighty = 1.0; // <-- request any extra vertical space to
									// this component
		constraints.anchor = GridBagConstraints.PAGE_END;
		// Because this is the last row, the weighty and anchor set just above push only the link
		// to the bottom of the panel.
		documentLabel = LabelFactory.create("<html><b>" + getString("doclink")
				+ "<a href= \" http://www.adobe.com/go/breeze_documentation_en \">" + getString("documentHyperlink")
				+ "</a></html>", SwingConstants.LEADING);
		// An anchor inside a JLabel's HTML is not clickable, so a hand cursor and a mouse listener
		// supply the click behaviour.
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		documentLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// Desktop.browse opens the system browser; any failure, such as a desktop
					// without browse support, is caught and only logged, so a click never
					// interrupts the wizard.
					Desktop.getDesktop().browse(new URI("http://www.adobe.com/go/breeze_documentation_en"));
				} catch (Exception e2) {
					logger.error("Document Label as hyperlink threw error");
				}
			}
		});
		contentPanel.add(documentLabel, constraints);

		// IzPack's layout helper finalizes the panel and is called only after every component has
		// been added.
		this.getLayoutHelper().completeLayout();
	}

	/**
	 * IzPack calls this when the step becomes current; displayPanel has to run first, because its
	 * showPanel result decides between filling the fields and skipping the step.
	 */
	@Override
	public void panelActivate() {
		displayPanel();
		if (showPanel) {
			logger.info("panelActivate method start");
			try {
				// Setting the values of different components using the values
				// from properties file
				first_Name_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cps",
						"firstname", false));
				last_Name_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cps",
						"lastname", false));
				email_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cps",
						"email", false));
				// The stored password is encrypted. Decrypting it into both password fields means
				// a revisit still passes the match check in validateData.
				new_Password_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler
						.getValueForSectionAndCommonName("cps", "password", false)));
				confirm_Password_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler
						.getValueForSectionAndCommonName("cps", "password", false)));
				// contains is case-sensitive: a stored "true" ticks the box, while "false" or
				// "TRUE" clears it. persistData writes "true" or "false", so the value
				// round-trips.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps",
						"prompt", false).contains("true")) {
					ask_User_For_Password_Change.setSelected(true);
				} else {
					ask_User_For_Password_Change.setSelected(false);
				}
			} catch (Exception exception) {
				logger.error("panelactivate threw exception");
				// Only the original message is appended to the new exception; the cause is not
				// attached.
				throw new IzPackException("panelactivate threw exception" + exception.getMessage());
			}
			logger.info("panelActivate method end");
		} else {
			// A hidden step moves the wizard forward or back depending on the flag that
			// displayPanel has just toggled.
			if (panelAlreadyVisited) {
				// Proceed with next Panel
				parent.navigateNext();
			} else {
				// back
				parent.navigatePrevious();
			}
		}
	}

	/**
	 * Sets showPanel to true only when all four conditions hold: install_cps is selected, common
	 * INSTALLER_PROCESSING contains "true", the DisplayCreateAdmin rule passes, and cps
	 * upgrade_required does not contain "true". An exception leaves the result false, so the step
	 * is hidden.
	 */
	private void displayPanel() {
		logger.info("displayPanel method start" + panelAlreadyVisited);
		boolean returnedValue = false;
		try {
			// Show CreateAdmin page if the cps component is selected, installer
			// processing is on, the rule passes and CPS is not doing upgrade
			DisplayCreateAdmin displayCreateAdmin = new DisplayCreateAdmin();
			// && short-circuits, so later lookups, including the rule evaluation, run only when
			// every earlier condition has passed.
			if (propertyValuesDataHandler.checkComponents("install_cps")
					&& propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"INSTALLER_PROCESSING", false).contains("true")
					&& displayCreateAdmin.evaluateRule()
					&& !propertyValuesDataHandler.getValueForSectionAndCommonName("cps",
							"upgrade_required", false).contains("true")) {
				returnedValue = true;
			}
		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}
		if (!returnedValue) {
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		} else {
			showPanel = true;
		}
		logger.info("displayPanel method end");
	}

	/**
	 * IzPack calls this before moving on. A hidden step returns true so navigation is not blocked.
	 * A shown step returns true only after validation passes and the values are saved; a save
	 * failure shows an error dialog and returns false, which keeps the user on the step.
	 */
	@Override
	public boolean isValidated() {
		if (showPanel) {
			logger.info("isValidated method start");
			try {
				if (validateData()) {
					persistData();
					logger.info("isValidated method start");
					return true;
				} else {
					logger.info("isValidated method start");
					return false;
				}
			} catch (Exception e) {
				logger.error("isValidated threw exception" + e.getMessage(), e);
				emitError(getString("PropertiesPanel_ValidationFailed"), e.getMessage());
				logger.info("isValidated method end");
				return false;
			}
		}
		return true;
	}

	/**
	 * This method will do all the validations for the Fields entered by User.
	 * 
	 * @return boolean--> true for validated data and false othewise.
	 */
	protected boolean validateData() {
		logger.info("validateData method start");
		try {
			// trim().length() == 0 also rejects whitespace-only input such as "   ". The message
			// names the field through its label text, without the "*".
			if (first_Name_TB == null || first_Name_TB.getText() == null || first_Name_TB.getText() == ""
					|| first_Name_TB.getText().trim().length() == 0) {
				validateRequiredField(getString("ValuesRequired_Title"),
						getString("createAdministratorPanel.Label4"));
				return false;
			} else if (last_Name_TB == null || last_Name_TB.getText() == null || last_Name_TB.getText() == ""
					|| last_Name_TB.getText().trim().length() == 0) {
				validateRequiredField(getString("ValuesRequired_Title"),
						getString("createAdministratorPanel.Label5"));
				return false;
			} else if (email_TB == null || email_TB.getText() == null || email_TB.getText() == ""
					|| email_TB.getText().trim().length() == 0) {
				validateRequiredField(getString("ValuesRequired_Title"),
						getString("createAdministratorPanel.Label6"));
				return false;
			} else {
				// If email is not valid
				String emailValidIfNull = validateEmail(email_TB.getText());
				if (emailValidIfNull != null) {
					emitError(getString("PropertiesPanel_ValidationFailed"),
							(getString("emailinvalid") + email_TB.getText()));
					return false;
				} else {
					logger.info("email is valid");
					// If password and confirm_password is valid
					String password = String.valueOf(new_Password_TB.getText()).trim();
					String verifyPassword = String.valueOf(confirm_Password_TB.getText()).trim();
					if (password == null || password.length() == 0) {
						emitError(getString("ValuesRequired_Title"),
								getString("DatabaseSettingsPanel_MustEnterPassword"));
						return false;
					} else {
						if (!validatePasswordConfirm(String.valueOf(password), String.valueOf(verifyPassword))) {
							emitError(getString("DatabaseSettingsPanel_InvalidTitle"),
									getString("DatabaseSettingsPanel_DBPasswordNoMatch"));
							return false;
						} else if (password.length() < 4 || password.length() > 32) {
							emitError(getString("DatabaseSettingsPanel_InvalidTitle"),
									getString("CreateAdminPanel_OutsideBounds"));
							return false;
						}
					}

				}
			}
			return true;
		} catch (Exception e) {
			// An unexpected exception is logged and treated as invalid input, with no dialog
			// shown.
			logger.error("validateData threw exception" + e.getMessage());
			return false;
		}

	}

	/**
	 * Verify that an email string is valid. We expect email addresses of the
	 * form: someone@company.example, with a dot after the '@'.
	 * 
	 * @param text
	 *            An unverified email address string.
	 * @return A pre-formulated error string if the input is invalid.
	 */
	private String validateEmail(String text) {
		logger.info("validateEmail method start-" + text);
		// Null or blank text is reported as valid here; validateData rejects blank email before it
		// calls this method.
		if (text != null && text.trim().length() > 0) {
			int aIndex = text.indexOf("@");
			int dotIndex = text.lastIndexOf(".");
			if (aIndex < 0 || dotIndex < 0 || dotIndex < aIndex) {
				String error = getString("emailinvalid");
				return error + text;
			}
		}
		logger.info("validateEmail method end");
		return null;
	}

	/**
	 * Returns true only when both strings are non-null and equal. If both are null, or if only one
	 * is null, it returns false.
	 */
	public static boolean validatePasswordConfirm(String text1, String text2) {
		logger.info("validatePasswordConfirm method start");
		boolean returnValue = true;
		if (text1 != null || text2 != null) {
			if (text1 != null) {
				if (!text1.equals(text2)) {
					returnValue = false;
				}
			} else {
				returnValue = false;
			}
		} else {
			returnValue = false;
		}
		logger.info("validatePasswordConfirm method end");
		return returnValue;
	}

	/**
	 * This method will persist all the Data in properties file.
	 */
	private void persistData() throws Exception {
		// Writes the five cps values. The password is encrypted through PropertyConstants before
		// it is stored, and any failure is rethrown as a plain Exception that isValidated catches
		// and reports.
		logger.info("persistData()method starts ");
		try {
			propertyValuesDataHandler.setValue("cps", "firstname",
					first_Name_TB.getText());
			propertyValuesDataHandler.setValue("cps", "lastname",
					last_Name_TB.getText());
			propertyValuesDataHandler.setValue("cps", "email", email_TB.getText());
			propertyValuesDataHandler.setValue("cps", "password",
					PropertyConstants.encryptProperties(new_Password_TB.getText()));
			// String.valueOf on a boolean yields "true" or "false", which is the form
			// panelActivate's contains("true") check reads back.
			propertyValuesDataHandler.setValue("cps", "prompt",
					String.valueOf(ask_User_For_Password_Change.isSelected()));
		} catch (Exception e) {
			logger.error("persistData threw Error" + e.getMessage());
			throw new Exception("persistData threw Error" + e.getMessage());
		}
		logger.info("persistData()method starts ");
	}

}
