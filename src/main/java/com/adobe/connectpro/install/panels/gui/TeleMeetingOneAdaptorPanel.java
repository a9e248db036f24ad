/*
 * Installer wizard panel that collects dial-out options and API server credentials for a telephony
 * adaptor and stores them as key/value pairs in the "meetingone" section through a
 * PropertyValuesDataHandler. On each activation, displayPanel decides from the stored component
 * selection and the INSTALLER_PROCESSING flag whether the panel is shown; if it is, panelActivate
 * fills the controls from stored values, and if not, it navigates past the panel. isValidated runs
 * when the user leaves the panel. It either deletes the section's configuration keys for the
 * "install but do not configure" choice, or validates the required fields and writes the user's
 * values along with a fixed set of defaults. While the panel is open, actionPerformed keeps the
 * dial-out role checkboxes and their stored keys in step with the master dial-out box.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.processing.PropertyLocalizer;
import com.izforge.izpack.api.data.Panel;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

/**
 * Wizard page built once in the constructor and reused on every visit. State carried between
 * visits lives in showPanel, panelAlreadyVisited and the handler's stored values. It registers
 * itself as the ActionListener of the four dial-out checkboxes.
 */
public class TeleMeetingOneAdaptorPanel extends BasePanel implements
		ActionListener {

	private static final long serialVersionUID = -2866143814641754003L;

	private static final Logger logger = Logger
			.getLogger(TeleMeetingOneAdaptorPanel.class.getName());

	/**
	 * Reads and writes the stored installer properties. Every key this panel writes is in the
	 * "meetingone" section. displayPanel also reads the INSTALLER_PROCESSING flag from "common"
	 * and runs a component check.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Recomputed by displayPanel at the start of every panelActivate. isValidated accepts without
	 * any checks while this is false, so a skipped panel never blocks navigation.
	 */
	boolean showPanel = false;
	/**
	 * Flips on each activation that is skipped, so panelActivate alternates direction. The first
	 * skip moves forward (false becomes true), and the next skip, reached by coming back with
	 * Previous, moves backward (true becomes false).
	 */
	boolean panelAlreadyVisited = false;

	/**
	 * When selected at validation time, the panel skips all field checks and removes the stored
	 * adaptor keys instead of writing them.
	 */
	protected JCheckBox installButDoNotConfigureCheckBox;

	// Dial Out checkboxes
	protected JCheckBox enableDialOutCheckBox;
	/**
	 * Role-level boxes follow the master enableDialOutCheckBox: actionPerformed enables or
	 * disables them, sets their checked state to match the master and writes their keys.
	 */
	protected JCheckBox enableDialOutForHostCheckBox;
	protected JCheckBox enableDialOutForPresenterCheckBox;
	protected JCheckBox enableDialOutForParticipantCheckBox;
	/**
	 * Has no listener, so its value is written only by persistData.
	 */
	protected JCheckBox enableCallMeDialogCheckBox;

	protected JTextField meetingOneAPIURL_TB;
	/**
	 * Login for the API server. The label beside it and its required-field message both use the
	 * MeetingOneTelephonyAPIServerURL text.
	 */
	protected JTextField APIServerLogin_TB;
	/**
	 * Holds the password as plain text while editing. It is decrypted when loaded and encrypted
	 * again with PropertyConstants before being stored.
	 */
	protected JPasswordField APIServerPassword_TB;
	/**
	 * Only compared with APIServerPassword_TB and never stored. panelActivate fills it with the
	 * same decrypted value, so an unchanged password passes the match check.
	 */
	protected JPasswordField ConfirmPassword;
	/**
	 * Stored as m1.connect.ftp.ssh. It is selected by default and reloaded as selected unless the
	 * stored value contains "false".
	 */
	protected JCheckBox SSH;

	/**
	 * Shows link-styled HTML text; the click handler added in the constructor opens the
	 * documentation page in the system browser.
	 */
	protected JLabel documentLabel;

	@SuppressWarnings("deprecation")
	public TeleMeetingOneAdaptorPanel(Panel panel, InstallerFrame parent,
			GUIInstallData installData, Resources resources, Log log)
			throws Exception {
		// The IzPanelLayout goes to the superclass, but the next statement replaces this panel's
		// layout with a BorderLayout: the left panel goes in WEST, a vertical separator in CENTER
		// and the scrollable form in EAST.
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("mailsettingspanel constructor method start");
		setLayout(new BorderLayout());
		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new GridBagLayout());
		GridBagConstraints lgbConstraints = new GridBagConstraints();
		// The form sits in a scroll pane with a preferred size of 600 by 100 and horizontal
		// scrolling turned off, so rows that do not fit scroll vertically instead of widening the
		// window.
		JScrollPane sp = new JScrollPane(rightPanel);
		rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		sp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		sp.setAlignmentX((float) 0.5);
		add(sp, BorderLayout.EAST);
		sp.setPreferredSize(new Dimension(600, 100));
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);

		// Wrapping text in an HTML body with a fixed width (420 px here) makes the JLabel wrap
		// long localized strings instead of stretching into one long line.
		String html = "<html><body style='width: ";
		String html1 = "px'>";
		JLabel MeetingOneLabel1 = LabelFactory.create(html + "420" + html1
				+ getString("MeetingOnePanel.Label1"), JLabel.LEADING);

		Font f = null;

		// Builds a bold font at the label's current size; the same step is repeated below for the
		// two section headings.
		f = new Font("",Font.BOLD,MeetingOneLabel1.getFont().getSize());
		
		MeetingOneLabel1.setFont(f);

		JLabel MeetingOneLabel2 = LabelFactory.create(html + "420" + html1
				+ getString("MeetingOnePanel.Label2"), JLabel.LEADING);

		installButDoNotConfigureCheckBox = new JCheckBox(
				getString("MeetingOnePanel.installButDoNotConfigure"));

		JLabel MeetingOneLabel3 = LabelFactory.create(
				getString("Dialout.capabilities"), JLabel.LEADING);

		// Every dial-out box starts selected (set when it is added to the grid) and is reloaded
		// from stored values in panelActivate.
		enableDialOutCheckBox = new JCheckBox(
				getString("Dialout.enableDialOut"));
		enableDialOutCheckBox.addActionListener(this);

		enableDialOutForHostCheckBox = new JCheckBox(
				getString("Dialout.enableDialOutForHost"));

		enableDialOutForPresenterCheckBox = new JCheckBox(
				getString("Dialout.enableDialOutForPresenter"));

		enableDialOutForParticipantCheckBox = new JCheckBox(
				getString("Dialout.enableDialOutForParticipant"));
		enableDialOutForHostCheckBox.addActionListener(this);
		enableDialOutForPresenterCheckBox.addActionListener(this);
		enableDialOutForParticipantCheckBox.addActionListener(this);

		enableCallMeDialogCheckBox = new JCheckBox(
				getString("Dialout.enableCallMeDialog"));

		JLabel MeetingOneLabel4 = LabelFactory.create(html + "420" + html1
				+ getString("Dialout.description"),
				getResources().getImageIcon("info.png", "info.png"),
				JLabel.LEADING);

		JLabel MeetingOneLabel5 = LabelFactory.create(
				getString("Bridge_Proxy_Settings_(API_server)"), JLabel.LEADING);

		JLabel MeetingOneLabel6 = LabelFactory.create(getString("MeetingOneAPIURL")
				+ "*", JLabel.LEADING);
		// The 20 columns set only the preferred width; the HORIZONTAL fill below stretches the
		// field across its grid cells.
		meetingOneAPIURL_TB = new JTextField(20);

		JLabel MeetingOneLabel7 = LabelFactory.create(
				getString("MeetingOneAPIURL.description"), getResources()
						.getImageIcon("info.png", "info.png"), JLabel.LEADING);

		SSH = new JCheckBox(getString("MeetingOneSSH"));
		SSH.setSelected(true);

		JLabel MeetingOneLabel8 = LabelFactory.create(getString("MeetingOneSSH.description"),
				getResources().getImageIcon("info.png", "info.png"),
				JLabel.LEADING);

		JLabel MeetingOneLabel9 = LabelFactory.create(getString("MeetingOneTelephonyAPIServerURL")
				+ "*", JLabel.LEADING);
		APIServerLogin_TB = new JTextField(20);


		JLabel MeetingOneLabel10 = LabelFactory.create(getString("MeetingOneTelephonyAPIServerPassword")
				+ "*", JLabel.LEADING);
		
		APIServerPassword_TB = new JPasswordField(20);
		JLabel MeetingOneLabel11 = LabelFactory.create(getString("MeetingOneTelephonyAPIServerConfirmPassword")
				+ "*", JLabel.LEADING);
		ConfirmPassword = new JPasswordField(20);

		

		// One GridBagConstraints object is reused for every row, so each field set here carries
		// over until it is reassigned. Rows 0 to 18 stack vertically, and full-width items span
		// all three columns.
		lgbConstraints.fill = GridBagConstraints.HORIZONTAL;
		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 0;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(0, 0, 0, 0);
		rightPanel.add(MeetingOneLabel1, lgbConstraints);

		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 1;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(5, 0, 0, 0);
		rightPanel.add(MeetingOneLabel2, lgbConstraints);
		
		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 2;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(5, 0, 0, 0);
		rightPanel.add(installButDoNotConfigureCheckBox, lgbConstraints);

		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 3;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(20, 0, 0, 0);
		
		f = new Font("",Font.BOLD,MeetingOneLabel3.getFont().getSize());
		
		MeetingOneLabel3.setFont(f);
		rightPanel.add(MeetingOneLabel3, lgbConstraints);

		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 4;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(10, 0, 0, 0);
		enableDialOutCheckBox.setSelected(true);
		rightPanel.add(enableDialOutCheckBox, lgbConstraints);

		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 5;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(10, 0, 0, 0);
		enableDialOutForHostCheckBox.setSelected(true);
		rightPanel.add(enableDialOutForHostCheckBox, lgbConstraints);

		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 6;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(10, 0, 0, 0);
		enableDialOutForPresenterCheckBox.setSelected(true);
		rightPanel.add(enableDialOutForPresenterCheckBox, lgbConstraints);

		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 7;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(10, 0, 0, 0);
		enableDialOutForParticipantCheckBox.setSelected(true);
		rightPanel.add(enableDialOutForParticipantCheckBox, lgbConstraints);

		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 8;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(10, 0, 0, 0);
		enableCallMeDialogCheckBox.setSelected(true);
		rightPanel.add(enableCallMeDialogCheckBox, lgbConstraints);
		

		// No weightx is set here, so this row keeps the 1.0 left over from the row above.
		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 9;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.insets = new Insets(0, 0, 0, 0);
		rightPanel.add(MeetingOneLabel4, lgbConstraints);

		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 10;
		lgbConstraints.gridwidth = 3;
		// A weightx of 3.0 applies to this heading only; the next row resets it to 1.0.
		lgbConstraints.weightx = 3.0;
		lgbConstraints.insets = new Insets(10, 0, 0, 0);
		
		f = new Font("",Font.BOLD,MeetingOneLabel5.getFont().getSize());
		
		MeetingOneLabel5.setFont(f);
		rightPanel.add(MeetingOneLabel5, lgbConstraints);
		
		// Label/field rows: the label takes column 0 alone, and the field spans columns 1 and 2
		// with a 120-pixel left inset that lines the inputs up.
		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 11;
		lgbConstraints.gridwidth = 1;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(5, 0, 0, 0);
		rightPanel.add(MeetingOneLabel6, lgbConstraints);
		
		lgbConstraints.gridx = 1;
		lgbConstraints.gridy = 11;
		lgbConstraints.gridwidth = 2;
		lgbConstraints.insets = new Insets(5, 120, 0, 0);
		rightPanel.add(meetingOneAPIURL_TB, lgbConstraints);
		
		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 12;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(0, 0, 0, 0);
		rightPanel.add(MeetingOneLabel7, lgbConstraints);

		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 13;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(SSH, lgbConstraints);

		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 14;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.insets = new Insets(0, 0, 0, 0);
		rightPanel.add(MeetingOneLabel8, lgbConstraints);

		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 15;
		lgbConstraints.gridwidth = 1;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(MeetingOneLabel9, lgbConstraints);
		
		lgbConstraints.gridx = 1;
		lgbConstraints.gridy = 15;
		lgbConstraints.gridwidth = 2;
		lgbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(APIServerLogin_TB, lgbConstraints);
		
		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 16;
		lgbConstraints.gridwidth = 1;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(MeetingOneLabel10, lgbConstraints);
		
		lgbConstraints.gridx = 1;
		lgbConstraints.gridy = 16;
		lgbConstraints.gridwidth = 2;
		lgbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(APIServerPassword_TB, lgbConstraints);
		
		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 17;
		lgbConstraints.gridwidth = 1;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(MeetingOneLabel11, lgbConstraints);
		
		lgbConstraints.gridx = 1;
		lgbConstraints.gridy = 17;
		lgbConstraints.gridwidth = 2;
		lgbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(ConfirmPassword, lgbConstraints);
		
		lgbConstraints.gridx = 0;
		lgbConstraints.gridy = 18;
		lgbConstraints.gridwidth = 3;
		lgbConstraints.weightx = 1.0;
		lgbConstraints.insets = new Insets(40, 0, 0, 0);
		
		// The anchor only styles the text, since a JLabel does not follow links. That is why a
		// hand cursor and a mouse listener are added below.
		documentLabel = LabelFactory
				.create(
						"<html><b>"
								+ getString("doclink")
								+ "<a href= \" http://docs.product.example/documentation_en \">"
								+ getString("documentHyperlink")
								+ "</a></html>", JLabel.LEADING);

		documentLabel.setCursor(Cursor
				.getPredefinedCursor(Cursor.HAND_CURSOR));
		documentLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Desktop.browse can fail when desktop support or a browser is not available. Any
				// such exception is logged, and the click does nothing else.
				try {
					Desktop.getDesktop().browse(
							new URI(
									"http://docs.product.example/documentation_en"));
				} catch (Exception e1) {
					logger.error("Document Label as hyperlink threw error");
				}
			}
		});
		rightPanel.add(documentLabel, lgbConstraints);

		// Called after all rows are added, to finish the layout helper's work for this panel.
		getLayoutHelper().completeLayout();
		logger.info("MeetingOneAdaptorpanel constructor method end");
	}

	/* it is overridden */
	public void panelActivate() {
		// displayPanel must run first because it sets showPanel and panelAlreadyVisited, which
		// decide between loading the form and navigating past it.
		displayPanel();
		if (showPanel) {
			logger.info("panelActivate method start");
			try {
				// Only this box is selected when the stored value contains "true". The boxes below
				// are selected unless their stored value contains "false", so a missing or empty
				// value leaves them checked.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"meetingone", "Install_But_Do_Not_Configure", false)
						.contains("true")) {
					installButDoNotConfigureCheckBox.setSelected(true);
				} else {
					installButDoNotConfigureCheckBox.setSelected(false);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"meetingone", "dial-out", false).contains("false")) {
					enableDialOutCheckBox.setSelected(false);
				} else {
					enableDialOutCheckBox.setSelected(true);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"meetingone", "host", false).contains("false")) {
					enableDialOutForHostCheckBox.setSelected(false);
				} else {
					enableDialOutForHostCheckBox.setSelected(true);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"meetingone", "presenter", false).contains("false")) {
					enableDialOutForPresenterCheckBox.setSelected(false);
				} else {
					enableDialOutForPresenterCheckBox.setSelected(true);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"meetingone", "participant", false).contains("false")) {
					enableDialOutForParticipantCheckBox.setSelected(false);
				} else {
					enableDialOutForParticipantCheckBox.setSelected(true);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"meetingone", "auto-call-me-dialog", false).contains(
						"false")) {
					enableCallMeDialogCheckBox.setSelected(false);
				} else {
					enableCallMeDialogCheckBox.setSelected(true);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"meetingone", "m1.connect.ftp.ssh", false).contains(
						"false")) {
					SSH.setSelected(false);
				} else {
					SSH.setSelected(true);
				}
				// Text fields receive stored values as they are. An exception from any read is
				// caught below and leaves that field and all later ones unchanged for this visit.
				meetingOneAPIURL_TB.setText(propertyValuesDataHandler
						.getValueForSectionAndCommonName("meetingone",
								"m1.connect.telephony.api_server", false));
				APIServerLogin_TB.setText(propertyValuesDataHandler
						.getValueForSectionAndCommonName("meetingone",
								"m1.connect.telephony.api_server.login", false));
				// The stored password is encrypted. Both password fields get the decrypted text,
				// so the confirm check succeeds if the user does not edit it.
				APIServerPassword_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("meetingone",
								"m1.connect.telephony.api_server.password", false)));
								
								ConfirmPassword.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler
								.getValueForSectionAndCommonName("meetingone",
										"m1.connect.telephony.api_server.password", false)));
										
										

			} catch (Exception exception) {
				// The panel is still shown, with whatever fields were filled before the failure.
				logger.error("panelActivate threw exception"
						+ exception.getMessage(), exception);
			}
			logger.info("panelActivate method end");
		} else if (panelAlreadyVisited)  {
			parent.navigateNext();
		}else {
			parent.navigatePrevious();
		}
	}

	/**
	 * Shows the panel only when checkComponents reports install_meetingone and the common
	 * INSTALLER_PROCESSING value contains "true". An exception in either read counts as "not
	 * shown". Example: the component is selected but INSTALLER_PROCESSING is "false", so showPanel
	 * becomes false and panelAlreadyVisited flips.
	 */
	private void displayPanel() {
		logger.info("displayPanel method start" + panelAlreadyVisited);
		boolean returnedValue = false;
		try {
			if (propertyValuesDataHandler
					.checkComponents("install_meetingone")) {
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common",
						"INSTALLER_PROCESSING", false)
						.contains("true")) {
					returnedValue = true;
				}
			}
		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}
		// The toggle happens only on skipped activations; a shown activation leaves
		// panelAlreadyVisited unchanged.
		if (!returnedValue) {
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		} else {
			showPanel = true;
		}
		logger.info("displayPanel method end");
	}

	/* it is overridden */
	public boolean isValidated() {
		// Called when leaving the panel, and always accepts while the panel is hidden. Otherwise
		// there are three outcomes: the not-configure choice accepts at once, valid data is stored
		// and accepted, and invalid data or an exception keeps the user on the page.
		if (showPanel) {
			logger.info("isValidated method start");
			try {
				// This path writes the flag as "true", removes the other stored adaptor keys and
				// accepts without checking any field. The flag key is not in removePersistedData's
				// list, so it stays.
				if(installButDoNotConfigureCheckBox.isSelected())
				{
					propertyValuesDataHandler.setValue("meetingone",
							"Install_But_Do_Not_Configure", String
									.valueOf(installButDoNotConfigureCheckBox
											.isSelected()));
					removePersistedData();
					return true;
				} else if(validateData())
				{
					// Values are written only after every check in validateData passes.
					// persistData catches its own exceptions, so a write failure is logged and the
					// panel still returns true.
					persistData();
					logger.info("isValidated method end");

					return true;
				} else {
					logger.info("isValidated method end");
					return false;
				}
			} catch (Exception e) {
				// Any other exception rejects the page, so the user stays on it.
				e.printStackTrace();
				logger.error("isValidated threw exception -" + e.getMessage());
				logger.info("isValidated method end");

				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Checks fields in a fixed order: API URL present, URL well formed, login present, then
	 * validatePassword. It stops at the first failure, shows exactly one message and returns
	 * false. Blank means empty after trimming.
	 */
	private boolean validateData() {
		logger.info("validateData method start");
		if (meetingOneAPIURL_TB!=null && meetingOneAPIURL_TB.getText() != null && meetingOneAPIURL_TB.getText()!="" && meetingOneAPIURL_TB.getText().trim().length() != 0) {
			String urlError = validateURL(meetingOneAPIURL_TB.getText().trim());
			if (urlError != null) {
				emitError(getString("PropertiesPanel_ValidationFailed"),
						urlError);
				return false;
			}
			if(APIServerLogin_TB!=null && APIServerLogin_TB.getText() != null && APIServerLogin_TB.getText() !="" && APIServerLogin_TB.getText().trim().length() != 0) {
				
				if (!validatePassword())
				{
					return false;
				}
			} else {
				// The login field's message uses the same label text that is shown beside that
				// field.
				validateRequiredField(getString("ValuesRequired_Title"), getString("MeetingOneTelephonyAPIServerURL"));
				return false;
			}
		} else {
			validateRequiredField(getString("ValuesRequired_Title"), getString("MeetingOneAPIURL"));
			return false;
		}
		logger.info("validateData method end");
		return true;
	}

	/**
	 * Requires both password fields to be non-blank and then to match exactly, with no trimming in
	 * the comparison. Example: "secret" and "secret " both pass the blank checks but fail the
	 * match, which shows PasswordsDoNotMatch.
	 */
	private boolean validatePassword() {
		logger.info("validatePassword method start");
		if (APIServerPassword_TB!=null && APIServerPassword_TB.getText() != null && APIServerPassword_TB.getText()!="" && APIServerPassword_TB.getText().trim().length() != 0) {
			if(ConfirmPassword!=null && ConfirmPassword.getText() != null && ConfirmPassword.getText() !="" && ConfirmPassword.getText().trim().length() != 0) {
			 if (!validatePasswordConfirm(APIServerPassword_TB.getText(), ConfirmPassword.getText())) {
			 	emitError(getString("ValuesRequired_Title"), getString("PasswordsDoNotMatch"));
			 	return false;
			 	}
			} else {
				validateRequiredField(getString("ValuesRequired_Title"), getString("MeetingOneTelephonyAPIServerConfirmPassword"));
				return false;
			}
		} else {
			validateRequiredField(getString("ValuesRequired_Title"), getString("MeetingOneTelephonyAPIServerPassword"));
			return false;
		}
		logger.info("validatePassword method end");

		return true;
	}

	/**
	 * Returns true only when text1 is non-null and equals text2. Both null, text1 null, or text2
	 * null with text1 set all return false. Example: ("a","a") gives true and ("a",null) gives
	 * false.
	 */
	public static boolean validatePasswordConfirm(String text1, String text2) {
		logger.info("validatePasswordConfirm method start");
		boolean returnValue = true;
		if (text1 == null && text2 == null) {
			returnValue = false;
		} else if (text1 != null) {
			if (!text1.equals(text2)) {
				returnValue = false;
			}
		} else {
			returnValue = false;
		}
		logger.info("validatePasswordConfirm method end");
		return returnValue;
	}

	/**
	 * Writes the user's choices plus fixed defaults for the rest of the adaptor configuration to
	 * the meetingone section, and always sets enable_adaptor to "true". Each call overwrites
	 * earlier values, so leaving and re-entering the panel repeats the same writes. An exception
	 * stops the remaining writes and is only logged.
	 */
	private void persistData() {
		logger.info("persistData method start");
		try {
			propertyValuesDataHandler.setValue("meetingone", "enable_adaptor",
					"true");
			// Always "false" on this path, because isValidated reaches persistData only when the
			// checkbox is clear.
			propertyValuesDataHandler.setValue("meetingone",
					"Install_But_Do_Not_Configure", String
							.valueOf(installButDoNotConfigureCheckBox
									.isSelected()));
			propertyValuesDataHandler.setValue("meetingone", "dial-out",
					String.valueOf(enableDialOutCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("meetingone", "host", String
					.valueOf(enableDialOutForHostCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("meetingone", "presenter", String
					.valueOf(enableDialOutForPresenterCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("meetingone", "participant",
					String.valueOf(enableDialOutForParticipantCheckBox
							.isSelected()));
			propertyValuesDataHandler.setValue("meetingone",
					"auto-call-me-dialog", String
							.valueOf(enableCallMeDialogCheckBox.isSelected()));
			// From here on the values are fixed rather than read from controls.
			// removePersistedData deletes the same keys, so a key added here needs a matching
			// deleteKey there.
			propertyValuesDataHandler.setValue("meetingone", "dial-out-by-user", "false");
			propertyValuesDataHandler.setValue("meetingone", "hang-up", "true");
			propertyValuesDataHandler.setValue("meetingone", "remove-selected-user-enable-hangup", "true");
			propertyValuesDataHandler.setValue("meetingone", "hold-user", "true");
			propertyValuesDataHandler.setValue("meetingone", "volume-control", "true");
			propertyValuesDataHandler.setValue("meetingone", "mute-conference", "true");
			propertyValuesDataHandler.setValue("meetingone", "token-merge", "true");
			propertyValuesDataHandler.setValue("meetingone", "telephone-number-hint-format", "E164");
			propertyValuesDataHandler.setValue("meetingone", "breakout-room", "false");
			propertyValuesDataHandler.setValue("meetingone", "web-audio-breakouts", "true");
			propertyValuesDataHandler.setValue("meetingone", "auto-start-conference", "false");
			propertyValuesDataHandler.setValue("meetingone", "auto-stop-conference", "false");
			propertyValuesDataHandler.setValue("meetingone", "call-selected-user", "true");
			propertyValuesDataHandler.setValue("meetingone", "MEETINGONE_TOKEN_LENGTH", "4");
			propertyValuesDataHandler.setValue("meetingone", "MEETINGONE_DTMF_PREFIX_TOKEN", "*65*");
			propertyValuesDataHandler.setValue("meetingone", "MEETINGONE_DTMF_POSTFIX_TOKEN", "#");
			propertyValuesDataHandler.setValue("meetingone", "m1.connect.telephony.api_server",
					meetingOneAPIURL_TB.getText());
			propertyValuesDataHandler.setValue("meetingone",
					"m1.connect.ftp.ssh", String.valueOf(SSH.isSelected()));
			propertyValuesDataHandler.setValue("meetingone", "m1.connect.loglevel", "info");
			propertyValuesDataHandler.setValue("meetingone", "m1.connect.sshdownload.cmd", "${app.root}/web/WEB-INF/lib/psftp.exe {0} {1} {2} {3}");
			propertyValuesDataHandler.setValue("meetingone", "m1.connect.recording.enabled", "true");
			propertyValuesDataHandler.setValue("meetingone",
					"m1.connect.telephony.api_server.login", APIServerLogin_TB
							.getText());
			// Only the password field is stored; ConfirmPassword is never written.
			propertyValuesDataHandler.setValue("meetingone",
					"m1.connect.telephony.api_server.password", PropertyConstants.encryptProperties(APIServerPassword_TB
							.getText()));
			propertyValuesDataHandler.setValue("meetingone", "m1.connect.telephony.authentication_service_endpoint", "authentication");
			propertyValuesDataHandler.setValue("meetingone", "m1.connect.telephony.audio_service_endpoint", "audio");
			propertyValuesDataHandler.setValue("meetingone", "m1.connect.telephony.events_service_endpoint", "events");
			propertyValuesDataHandler.setValue("meetingone", "m1.connect.validation.timeout", "30");
			propertyValuesDataHandler.setValue("meetingone", "m1.connect.ftp.delay", "57600");
			propertyValuesDataHandler.setValue("meetingone", "m1.connect.message.timeout", "90");
			propertyValuesDataHandler.setValue("meetingone", "m1.connect.dialout.timeout", "30");
			propertyValuesDataHandler.setValue("meetingone", "MAX_SUB_CONFS", "20");
			propertyValuesDataHandler.setValue("meetingone", "MAX_USERS_PER_SUB_CONF", "150");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("persistData threw exception -" + e.getMessage());
		}
		logger.info("persistData method end");
	}

	/**
	 * Deletes every key that persistData writes except Install_But_Do_Not_Configure, which
	 * isValidated has just set, then calls setLatestMapInPropertyValuesXML. An exception stops the
	 * remaining deletions and is only logged.
	 */
	private void removePersistedData() {
		logger.info("removePersistedData method start");
		try {
			propertyValuesDataHandler.deleteKey(
					"meetingone",
					"enable_adaptor");
			propertyValuesDataHandler.deleteKey(
					"meetingone", "dial-out");
			propertyValuesDataHandler.deleteKey(
					"meetingone", "host");
			propertyValuesDataHandler.deleteKey(
					"meetingone", "presenter");
			propertyValuesDataHandler.deleteKey(
					"meetingone", "participant");
			propertyValuesDataHandler.deleteKey(
					"meetingone",
					"auto-call-me-dialog");
			propertyValuesDataHandler.deleteKey("meetingone", "dial-out-by-user");
			propertyValuesDataHandler.deleteKey("meetingone", "hang-up");
			propertyValuesDataHandler.deleteKey("meetingone", "remove-selected-user-enable-hangup");
			propertyValuesDataHandler.deleteKey("meetingone", "hold-user");
			propertyValuesDataHandler.deleteKey("meetingone", "volume-control");
			propertyValuesDataHandler.deleteKey("meetingone", "mute-conference");
			propertyValuesDataHandler.deleteKey("meetingone", "token-merge");
			propertyValuesDataHandler.deleteKey("meetingone", "telephone-number-hint-format");
			propertyValuesDataHandler.deleteKey("meetingone", "breakout-room");
			propertyValuesDataHandler.deleteKey("meetingone", "web-audio-breakouts");
			propertyValuesDataHandler.deleteKey("meetingone", "auto-start-conference");
			propertyValuesDataHandler.deleteKey("meetingone", "auto-stop-conference");
			propertyValuesDataHandler.deleteKey("meetingone", "call-selected-user");
			propertyValuesDataHandler.deleteKey("meetingone", "MEETINGONE_TOKEN_LENGTH");
			propertyValuesDataHandler.deleteKey("meetingone", "MEETINGONE_DTMF_PREFIX_TOKEN");
			propertyValuesDataHandler.deleteKey("meetingone", "MEETINGONE_DTMF_POSTFIX_TOKEN");
			propertyValuesDataHandler.deleteKey("meetingone",
					"m1.connect.telephony.api_server");
			propertyValuesDataHandler.deleteKey("meetingone", "m1.connect.ftp.ssh");
			propertyValuesDataHandler.deleteKey("meetingone", "m1.connect.loglevel");
			propertyValuesDataHandler.deleteKey("meetingone", "m1.connect.sshdownload.cmd");
			propertyValuesDataHandler.deleteKey("meetingone", "m1.connect.recording.enabled");
			propertyValuesDataHandler.deleteKey("meetingone",
					"m1.connect.telephony.api_server.login");
			propertyValuesDataHandler.deleteKey("meetingone",
					"m1.connect.telephony.api_server.password");
			propertyValuesDataHandler.deleteKey("meetingone", "m1.connect.telephony.authentication_service_endpoint");
			propertyValuesDataHandler.deleteKey("meetingone", "m1.connect.telephony.audio_service_endpoint");
			propertyValuesDataHandler.deleteKey("meetingone", "m1.connect.telephony.events_service_endpoint");
			propertyValuesDataHandler.deleteKey("meetingone", "m1.connect.validation.timeout");
			propertyValuesDataHandler.deleteKey("meetingone", "m1.connect.ftp.delay");
			propertyValuesDataHandler.deleteKey("meetingone", "m1.connect.message.timeout");
			propertyValuesDataHandler.deleteKey("meetingone", "m1.connect.dialout.timeout");
			propertyValuesDataHandler.deleteKey("meetingone", "MAX_SUB_CONFS");
			propertyValuesDataHandler.deleteKey("meetingone", "MAX_USERS_PER_SUB_CONF");		
			// Runs after all deletions, so an exception partway through the list skips it as well.
			propertyValuesDataHandler.setLatestMapInPropertyValuesXML();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("removePersistedData threw exception -" + e.getMessage());
		}
		logger.info("removePersistedData method end");
		
	}

	/**
	 * Handles clicks on the master dial-out box and the three role boxes. It writes the matching
	 * keys immediately, before isValidated runs.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == enableDialOutCheckBox) {
			try {
				// The master writes all four keys itself because setSelected on the role boxes
				// below does not fire ActionEvents, so their own branches do not run.
				propertyValuesDataHandler.setValue("meetingone", "dial-out",
						String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("meetingone", "host", String
						.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("meetingone", "presenter",
						String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("meetingone", "participant",
						String.valueOf(enableDialOutCheckBox.isSelected()));
			} catch (Exception e1) {
				logger.error("actionPerformed threw exception -" + e1.getMessage());
			}
			// Clearing the master disables and clears the three role boxes. Selecting it
			// re-enables and checks all three, discarding any earlier per-role choices.
			enableDialOutForHostCheckBox.setEnabled(enableDialOutCheckBox
					.isSelected());
			enableDialOutForHostCheckBox.setSelected(enableDialOutCheckBox
					.isSelected());
			enableDialOutForPresenterCheckBox.setEnabled(enableDialOutCheckBox
					.isSelected());
			enableDialOutForPresenterCheckBox
					.setSelected(enableDialOutCheckBox.isSelected());
			enableDialOutForParticipantCheckBox
					.setEnabled(enableDialOutCheckBox.isSelected());
			enableDialOutForParticipantCheckBox
					.setSelected(enableDialOutCheckBox.isSelected());
		}
		// Each role box writes only its own key and leaves the master's dial-out key as it is.
		if (e.getSource() == enableDialOutForHostCheckBox) {
			try {
				propertyValuesDataHandler.setValue("meetingone", "host", String
						.valueOf(enableDialOutForHostCheckBox.isSelected()));
			} catch (Exception e2) {
				logger.error("actionPerformed threw exception -" + e2.getMessage());
				e2.printStackTrace();
			}
		}
		if (e.getSource() == enableDialOutForPresenterCheckBox) {
			try {
				propertyValuesDataHandler.setValue("meetingone", "presenter",
						String.valueOf(enableDialOutForPresenterCheckBox
								.isSelected()));
			} catch (Exception e2) {
				logger.error("actionPerformed threw exception -" + e2.getMessage());
				e2.printStackTrace();
			}
		}
		if (e.getSource() == enableDialOutForParticipantCheckBox) {
			try {
				propertyValuesDataHandler.setValue("meetingone", "participant",
						String.valueOf(enableDialOutForParticipantCheckBox
								.isSelected()));
			} catch (Exception e2) {
				logger.error("actionPerformed threw exception -" + e2.getMessage());
				e2.printStackTrace();
			}
		}
	}

	private String validateURL(String str) {
		if (str != null && str.trim().length() > 0) {
			try {
				if (!str.startsWith("http")) {
					str = "http://" + str;
				}
				if (validateDomainName(str)) {
					// Only the URL constructor's exception matters here. MalformedURLException is
					// an IOException, so it leads to the urlinvalid message.
					new URL(str);
				} else {
					String error = getString("MeetingOne.invalidURL");
					return error + str;
				}
			} catch (IOException e) {
				String error = PropertyLocalizer.getInstance().getString(
						"urlinvalid");
				return error + str;
			}
		}
		return null;
	}

	private boolean validateDomainName(String URL) {
		String[] split = URL.split("\\.", -2);
		if (split.length == 1) {
			return false;
		} else {
			for (String splitStr : split) {
				if (splitStr.trim().length() == 0) {
					return false;
				}
			}
		}
		return true;
	}

}
