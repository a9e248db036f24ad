/*
 * Builds an installer panel where the user either installs a telephony adaptor without configuring
 * it, or sets its dial-out options, API server URL, file-transfer SSH flag and API server login
 * and password. When the panel is shown, panelActivate calls displayPanel, which sets showPanel
 * from the selected components and an installer-processing flag; panelActivate then either fills
 * the controls from stored property values or skips the panel. isValidated reads showPanel, so
 * panelActivate must run first. On Next, isValidated either deletes the stored adaptor keys or
 * runs the validateData, validatePassword and validateURL chain and then writes every key through
 * persistData. The dial-out checkboxes also write their values as soon as they are clicked,
 * through actionPerformed.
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
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Extends the installer's BasePanel for its shared helpers (left panel, string lookup, error
 * dialogs) and listens to its own dial-out checkboxes.
 */
public class TeleMeetingOneEMEAAdaptorPanel extends BasePanel implements ActionListener {

	private static final long serialVersionUID = -2866143814641754003L;
	private static final Logger logger = Logger.getLogger(TeleMeetingOneEMEAAdaptorPanel.class.getName());

	/**
	 * Reads and writes the adaptor's property section; every load, save and delete in this panel
	 * goes through this one handler.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	/**
	 * Set by displayPanel on each activation; when false, isValidated accepts without checks and
	 * panelActivate moves the wizard on.
	 */
	boolean showPanel = false;
	/**
	 * Flips on each activation where the panel is hidden, so that panelActivate can tell which
	 * direction the wizard came from.
	 */
	boolean panelAlreadyVisited = false;
	

	protected JCheckBox installButDoNotConfigureCheckBox;
	protected JCheckBox enableDialOutCheckBox;
	protected JCheckBox enableDialOutForHostCheckBox;
	protected JCheckBox enableDialOutForPresenterCheckBox;
	protected JCheckBox enableDialOutForParticipantCheckBox;
	protected JCheckBox enableCallMeDialogCheckBox;
	/**
	 * Holds the API server login, although its label comes from the resource key
	 * "MeetingOneTelephonyAPIServerURL".
	 */
	protected JTextField APIServerLogin_TB;
	protected JPasswordField APIServerPassword_TB;
	/**
	 * Must equal APIServerPassword_TB exactly, untrimmed, for validatePassword to pass.
	 */
	protected JPasswordField ConfirmPassword;
	protected JTextField meetingOneAPIURL_TB;
	/**
	 * Selected by default, and stored as the m1.connect.ftp.ssh flag.
	 */
	protected JCheckBox SSH; 
		
	
	/**
	 * Shown as a hyperlink at the bottom of the form; a mouse listener opens the documentation
	 * page in the system browser.
	 */
	protected JLabel documentLabel;
	
	public TeleMeetingOneEMEAAdaptorPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
			Resources resources, Log log) throws Exception {
		
		// IzPanelLayout is handed to the superclass so that getLayoutHelper().completeLayout() at
		// the end of the constructor can finish the layout.
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("mailsettingspanel constructor method start");

		// BorderLayout replaces the IzPanel layout: the inherited left panel goes in WEST, the
		// scrollable form in EAST, and a vertical separator in CENTER.
		this.setLayout(new BorderLayout());
		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();

		// Wraps the form so that long content scrolls vertically; horizontal scrolling is switched
		// off below, so rows must fit the width.
		JScrollPane scrollPane = new JScrollPane(contentPanel);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		scrollPane.setAlignmentX(0.5F);
		add(scrollPane, BorderLayout.EAST);

		// A fixed preferred width of 600 keeps the EAST region wide; the 100 height is only a
		// starting point, because BorderLayout stretches EAST to the panel height.
		scrollPane.setPreferredSize(new Dimension(600, 100));
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);
		
		// Wrapping label text in an HTML body with a fixed pixel width makes Swing wrap long text;
		// for example htmlStart + 420 + htmlEnd gives "<html><body style='width: 420px'>".
		String htmlStart = "<html><body style='width: ";
		String htmlEnd = "px'>";
		
		JLabel MeetingOneEMEALabel1 = LabelFactory.create (htmlStart +420+ htmlEnd +getString("MeetingOneEMEAPanel.Label1"),JLabel.LEADING);
		Font font1 = new Font("", Font.BOLD, MeetingOneEMEALabel1.getFont().getSize());
		MeetingOneEMEALabel1.setFont(font1);
		JLabel MeetingOneEMEALabel2 = LabelFactory.create (htmlStart +420+ htmlEnd +getString("MeetingOneEMEAPanel.Label2"),JLabel.LEADING);
		// Selecting this box makes isValidated skip all field validation and delete the stored
		// configuration keys.
		installButDoNotConfigureCheckBox = new JCheckBox(getString("MeetingOneEMEAPanel.installButDoNotConfigure"));
		
		JLabel MeetingOneEMEALabel3 = LabelFactory.create (getString("Dialout.capabilities"),JLabel.LEADING);
		enableDialOutCheckBox = new JCheckBox(getString("Dialout.enableDialOut"));
		// Only the master dial-out box and the three role boxes are wired to actionPerformed; the
		// call-me box and the SSH box are read only when saving.
		enableDialOutCheckBox.addActionListener(this);
		enableDialOutForHostCheckBox = new JCheckBox(getString("Dialout.enableDialOutForHost"));
		enableDialOutForPresenterCheckBox = new JCheckBox(getString("Dialout.enableDialOutForPresenter"));
		enableDialOutForParticipantCheckBox = new JCheckBox(getString("Dialout.enableDialOutForParticipant"));
		enableDialOutForHostCheckBox.addActionListener(this);
		enableDialOutForPresenterCheckBox.addActionListener(this);
		enableDialOutForParticipantCheckBox.addActionListener(this);
		enableCallMeDialogCheckBox = new JCheckBox(getString("Dialout.enableCallMeDialog"));
		JLabel MeetingOneEMEALabel4 = LabelFactory.create (htmlStart +420+ htmlEnd +getString("Dialout.description"),
								getResources().getImageIcon("info.png", "info.png"),SwingConstants.LEADING);
		
		
		JLabel MeetingOneEMEALabel5 = LabelFactory.create (getString("Bridge_Proxy_Settings_(API_server)"),JLabel.LEADING);
		// The trailing "*" marks the field as required; validateData enforces this for the URL,
		// login, password and confirm-password fields.
		JLabel MeetingOneEMEALabel6 = LabelFactory.create (getString("MeetingOneAPIURL")+"*",JLabel.LEADING);
		meetingOneAPIURL_TB = new JTextField(20);
		JLabel MeetingOneEMEALabel7 = LabelFactory.create (getString("MeetingOneAPIURL.description"),
								getResources().getImageIcon("info.png", "info.png"),SwingConstants.LEADING);
		SSH = new JCheckBox(getString("MeetingOneSSH"));
		SSH.setSelected(true);
		JLabel MeetingOneEMEALabel8 = LabelFactory.create (getString("MeetingOneSSH.description"),
				getResources().getImageIcon("info.png", "info.png"),SwingConstants.LEADING);
		
		JLabel MeetingOneEMEALabel9 = LabelFactory.create (getString("MeetingOneTelephonyAPIServerURL")+"*",JLabel.LEADING);
		APIServerLogin_TB = new JTextField(20);
		JLabel MeetingOneEMEALabel10 = LabelFactory.create (getString("MeetingOneTelephonyAPIServerPassword")+"*",JLabel.LEADING);
		APIServerPassword_TB = new JPasswordField(20);
		JLabel MeetingOneEMEALabel11 = LabelFactory.create (getString("MeetingOneTelephonyAPIServerConfirmPassword")+"*",JLabel.LEADING);
		ConfirmPassword = new JPasswordField(20);
		
		// One GridBagConstraints object is reused for all 19 rows (gridy 0 to 18), so any field a
		// row does not reset carries over from the previous row. Full-width rows use gridwidth 3,
		// while label-and-field rows put the label in column 0 and the field in columns 1 and 2.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		constraints.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(MeetingOneEMEALabel1,constraints);

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(MeetingOneEMEALabel2,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(installButDoNotConfigureCheckBox,constraints);
		
		//Dialout details
		
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		constraints.insets = new Insets(20, 0, 0, 0);	
		// Section headers are bolded by building a new bold font at the label's current size; the
		// empty family name leaves the choice of face to the platform.
		font1 = new Font("", Font.BOLD, MeetingOneEMEALabel3.getFont().getSize());
		MeetingOneEMEALabel3.setFont(font1);
		contentPanel.add(MeetingOneEMEALabel3,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		constraints.insets = new Insets(10, 0, 0, 0);	
		// All dial-out boxes start selected, so a fresh install defaults to dial-out on;
		// panelActivate overrides this from stored values only when a stored value contains
		// "false".
		enableDialOutCheckBox.setSelected(true);
		contentPanel.add(enableDialOutCheckBox,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		enableDialOutForHostCheckBox.setSelected(true);
		contentPanel.add(enableDialOutForHostCheckBox,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 6;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		enableDialOutForPresenterCheckBox.setSelected(true);
		contentPanel.add(enableDialOutForPresenterCheckBox,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 7;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		enableDialOutForParticipantCheckBox.setSelected(true);
		contentPanel.add(enableDialOutForParticipantCheckBox,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 8;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		enableCallMeDialogCheckBox.setSelected(true);
		contentPanel.add(enableCallMeDialogCheckBox,constraints);
		
		// weightx is not reset here, so this row keeps the weightx of 1 set on row 8.
		constraints.gridx = 0;
		constraints.gridy = 9;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(0, 0, 0, 0);		
		contentPanel.add(MeetingOneEMEALabel4,constraints);
		
		//Proxy Details
		
		constraints.gridx = 0;
		constraints.gridy = 10;
		constraints.gridwidth = 3;
		// weightx 3 on this header row does not carry into the next row, because row 11 sets it
		// back to 1.
		constraints.weightx = 3;
		constraints.insets = new Insets(10, 0, 0, 0);
		font1 = new Font("", Font.BOLD, MeetingOneEMEALabel5.getFont().getSize());
		MeetingOneEMEALabel5.setFont(font1);
		contentPanel.add(MeetingOneEMEALabel5,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 11;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.insets = new Insets(5, 0, 0, 0);	
		contentPanel.add(MeetingOneEMEALabel6,constraints);
		
		// The 120-pixel left inset puts space between the label column and each input field; the
		// same inset is repeated on rows 15, 16 and 17 so the fields line up.
		constraints.gridx = 1;
		constraints.gridy = 11;
		constraints.gridwidth = 2;		
		constraints.insets = new Insets(5, 120, 0, 0);
		contentPanel.add(meetingOneAPIURL_TB,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 12;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		constraints.insets = new Insets(0, 0, 0, 0);		
		contentPanel.add(MeetingOneEMEALabel7,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 13;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(SSH,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 14;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(0, 0, 0, 0);	
		contentPanel.add(MeetingOneEMEALabel8,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 15;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.insets = new Insets(10, 0, 0, 0);	
		contentPanel.add(MeetingOneEMEALabel9,constraints);
		
		constraints.gridx = 1;
		constraints.gridy = 15;
		constraints.gridwidth = 2;		
		constraints.insets = new Insets(10, 120, 0, 0);
		contentPanel.add(APIServerLogin_TB,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 16;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.insets = new Insets(10, 0, 0, 0);	
		contentPanel.add(MeetingOneEMEALabel10,constraints);
		
		constraints.gridx = 1;
		constraints.gridy = 16;
		constraints.gridwidth = 2;		
		constraints.insets = new Insets(10, 120, 0, 0);
		contentPanel.add(APIServerPassword_TB,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 17;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.insets = new Insets(10, 0, 0, 0);	
		contentPanel.add(MeetingOneEMEALabel11,constraints);
		
		constraints.gridx = 1;
		constraints.gridy = 17;
		constraints.gridwidth = 2;		
		constraints.insets = new Insets(10, 120, 0, 0);
		contentPanel.add(ConfirmPassword,constraints);
		
		constraints.gridx = 0;
		constraints.gridy = 18;
		constraints.gridwidth = 3;
		constraints.weightx = 1;
		constraints.insets = new Insets(40, 0, 0, 0);		
		// The label shows HTML link markup, but clicking it is handled by the mouse listener
		// below, not by the href. The label takes the row 18 constraints, including the 40-pixel
		// top inset.
		documentLabel = LabelFactory.create("<html><b>"+getString("doclink")+"<a href= \""+
				 " http://www.adobe.com/go/breeze_documentation_en \">"+getString("documentHyperlink")+"</a></html>",
				JLabel.LEADING);

		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Any failure to open the browser (no Desktop support, a bad URI, an I/O error) is caught
		// and only logged, so a click never breaks the panel.
		documentLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				try {
					Desktop.getDesktop().browse(new URI("http://www.adobe.com/go/breeze_documentation_en"));
				} catch (Exception e2) {
					logger.error("Document Label as hyperlink threw error");
				}
			}
		});
		
		contentPanel.add(documentLabel,constraints);

		// Must run after every component is added; it lets the IzPack layout helper finish its
		// work for this panel.
		getLayoutHelper().completeLayout();

		logger.info("MeetingOneEMEAAdaptorpanel constructor method end");
	}

	@Override
	public void panelActivate() {
		// Must come first, because showPanel decides below whether the controls are loaded or the
		// wizard moves away.
		displayPanel();
		if (showPanel) {
			logger.info("panelActivate method start");
			try {
				// Uses contains("true") here, so the install-only box is selected only when the
				// stored value has "true" in it; an unset or other value leaves it cleared. The
				// checks that follow use contains("false") instead, so their boxes default to
				// selected.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("meetingoneemea",
						"Install_But_Do_Not_Configure", false).contains("true")) {
					installButDoNotConfigureCheckBox.setSelected(true);
				}
				else {
					installButDoNotConfigureCheckBox.setSelected(false);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("meetingoneemea",
						"dial-out", false).contains("false")) {
					enableDialOutCheckBox.setSelected(false);
				}
				else {
					enableDialOutCheckBox.setSelected(true);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("meetingoneemea",
						"host", false).contains("false")) {
					enableDialOutForHostCheckBox.setSelected(false);
				}
				else {
					enableDialOutForHostCheckBox.setSelected(true);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("meetingoneemea",
						"presenter", false).contains("false")) {
					enableDialOutForPresenterCheckBox.setSelected(false);
				}
				else {
					enableDialOutForPresenterCheckBox.setSelected(true);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("meetingoneemea",
						"participant", false).contains("false")) {
					enableDialOutForParticipantCheckBox.setSelected(false);
				}
				else {
					enableDialOutForParticipantCheckBox.setSelected(true);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("meetingoneemea",
						"auto-call-me-dialog", false).contains("false")) {
					enableCallMeDialogCheckBox.setSelected(false);
				}
				else {
					enableCallMeDialogCheckBox.setSelected(true);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("meetingoneemea",
						"m1.connect.ftp.ssh", false).contains("false")) {
					SSH.setSelected(false);
				}
				else {
					SSH.setSelected(true);
				}
				// Filling the text fields comes after the checkbox flags inside the same try, so
				// an exception in any earlier lookup leaves these fields at their previous values.
				APIServerLogin_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("meetingoneemea",
						"m1.connect.telephony.api_server.login", false));
			// The stored password is encrypted by persistData through
			// PropertyConstants.encryptProperties, so it is decrypted here, and the same value
			// goes into both password fields so that validation passes without retyping.
			APIServerPassword_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("meetingoneemea",
						"m1.connect.telephony.api_server.password", false)));
			ConfirmPassword.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("meetingoneemea",
						"m1.connect.telephony.api_server.password", false)));
			meetingOneAPIURL_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("meetingoneemea",
						"m1.connect.telephony.api_server", false));
			} catch (Exception exception) {
				logger.error("panelActivate threw exception" + exception.getMessage(), exception);
			}
			logger.info("panelActivate method end");
		} else {
			// Uses the flag displayPanel has just flipped to guess the direction of travel. Moving
			// forward from a false flag, displayPanel sets it true and the wizard goes next; when
			// the user later comes back with Previous, it flips to false and the wizard goes
			// previous again, so the hidden panel is passed in either direction.
			if (panelAlreadyVisited)
				parent.navigateNext();
			else
				parent.navigatePrevious();
		}

	}

	private void displayPanel() {
		logger.info("displayPanel method start"+panelAlreadyVisited);
		boolean returnedValue = false;
		try {
			// The panel is shown only when the adaptor component was selected and the common
			// INSTALLER_PROCESSING value contains "true"; any exception in these lookups leaves
			// returnedValue false, so the panel is hidden.
			if(propertyValuesDataHandler.checkComponents("install_meetingoneemea") && 
					propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_PROCESSING",false).contains("true"))
			{
				returnedValue = true;
			}
		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}

		// Control the visited panel flag
		if (!returnedValue) {
			// Flipped only when the panel is hidden; panelActivate reads it right after this call
			// to choose between navigateNext and navigatePrevious.
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		} else {
			showPanel = true;

		}
		logger.info("displayPanel method end");
	}

	/**
	 * Called by the installer when the user presses Next; returning false keeps the user on this
	 * panel.
	 */
	@Override
	public boolean isValidated() {
		if (showPanel) {
			logger.info("isValidated method start");
			try {
				// The install-only path checks no fields at all; it saves only the flag and
				// deletes the other keys.
				if (installButDoNotConfigureCheckBox.isSelected()) {
					// The flag is stored before the deletes run, and removePersistedData does not
					// delete this key, so it survives for the next visit to the panel.
					propertyValuesDataHandler.setValue("meetingoneemea", "Install_But_Do_Not_Configure", String.valueOf(installButDoNotConfigureCheckBox.isSelected()));
					removePersistedData();
					return true;
				}
				else {
					// When validation fails, the validators have already shown an error dialog,
					// and nothing is saved.
					if (validateData()) {
							persistData();
							logger.info("isValidated method end");
							return true;
						}
					logger.info("isValidated method end");
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("isValidated threw exception -" + e.getMessage());
				logger.info("isValidated method end");
				return false;
			}
		}
		// A hidden panel is always accepted, so the wizard can pass through it.
		return true;
	}

	/**
	 * Checks the fields in form order and stops at the first failure, showing one dialog each
	 * time: the URL (required, then well formed), then the login (required), then both password
	 * fields through validatePassword.
	 */
	private boolean validateData() {
		logger.info("validateData method start");
		// A field counts as empty when its trimmed text has length 0, so a value of only spaces is
		// treated as missing.
		if(meetingOneAPIURL_TB!=null && meetingOneAPIURL_TB.getText()!=null
				&&  meetingOneAPIURL_TB.getText()!="" && 
				meetingOneAPIURL_TB.getText().trim().length()!=0)
		{
			// Passes the trimmed text for checking, but persistData later stores the untrimmed
			// getText() value.
			String urlError = validateURL(meetingOneAPIURL_TB.getText().trim());
			if (urlError != null) {
				emitError(getString("PropertiesPanel_ValidationFailed"), urlError);
				return false;
			}
		}
		else{
			validateRequiredField(getString("ValuesRequired_Title"),
					getString("MeetingOneAPIURL"));

			return false;
		}
		
		// The login is checked for presence only; the empty branch is the accepting case.
		if(APIServerLogin_TB!=null && APIServerLogin_TB.getText()!=null
				&&  APIServerLogin_TB.getText()!="" && 
				APIServerLogin_TB.getText().trim().length()!=0)
		{
			
		}
		else{
			validateRequiredField(getString("ValuesRequired_Title"),
					getString("MeetingOneTelephonyAPIServerURL"));

			return false;
		}
		
		if(!validatePassword()) {
			return false;
		}

		logger.info("validateData method end");
		return true;
	}

	
	/**
	 * Checks in order that the password is present, that the confirmation is present, and that the
	 * two match; each case shows its own dialog and returns false.
	 */
	private boolean validatePassword() {
		logger.info("validatePassword method start");
		if(APIServerPassword_TB!=null && APIServerPassword_TB.getText()!=null
				&&  APIServerPassword_TB.getText()!="" && 
				APIServerPassword_TB.getText().trim().length()!=0)
		{
			if(ConfirmPassword != null
					&& ConfirmPassword.getText() != null
					&& ConfirmPassword.getText() != ""
					&& ConfirmPassword.getText().trim().length() != 0) {

				// Compares the raw, untrimmed texts, so "secret" and "secret " count as different
				// and the user gets the mismatch error.
				if (!validatePasswordConfirm(APIServerPassword_TB.getText(),
						ConfirmPassword.getText())) {
					emitError(
							getString("MeetingOneEMEAPanel_InvalidTitle"),
							getString("PasswordsDoNotMatch"));
					return false;
				}
			} else {
				validateRequiredField(
						getString("ValuesRequired_Title"),
						getString("MeetingOneTelephonyAPIServerConfirmPassword"));
				return false;
			}}
		else
		{
			validateRequiredField(getString("ValuesRequired_Title"),
					getString("MeetingOneTelephonyAPIServerPassword"));

			return false;
		}
		logger.info("validatePassword method end");
		return true;
	}

	/**
	 * validatePasswordConfirm - For validating confirm password
	 * 
	 * @Param String pass1, String pass2
	 */
	public static boolean validatePasswordConfirm(String pass1, String pass2) {
		logger.info("validatePasswordConfirm method start");
		boolean returnValue = true;
		// Two nulls give false, and a null first argument gives false. Otherwise the result is
		// String.equals, which is false when pass2 is null; for example ("abc", "abc") gives true
		// and ("abc", "abd") gives false.
		if (pass1 == null && pass2 == null) {
			returnValue = false;
		} else {
			if (pass1 != null) {
				if (!pass1.equals(pass2)) {
					returnValue = false;
				}
			} else {
				returnValue = false;
			}
		}
		logger.info("validatePasswordConfirm method end");
		return returnValue;
	}

	/**
	 * Writes every adaptor key. The user-chosen values come from the controls, and the remaining
	 * keys get fixed defaults. Exceptions are only logged, so isValidated still returns true after
	 * a failed save.
	 */
	private void persistData() {
		logger.info("persistData method start");
		try {
				// Marks the adaptor as configured; removePersistedData deletes this key on the
				// install-only path.
				propertyValuesDataHandler.setValue("meetingoneemea", "enable_adaptor", "true");
				// Always writes "false" here, because isValidated calls persistData only when the
				// install-only box is cleared.
				propertyValuesDataHandler.setValue("meetingoneemea", "Install_But_Do_Not_Configure", String.valueOf(installButDoNotConfigureCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("meetingoneemea", "dial-out", String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("meetingoneemea", "host", String.valueOf(enableDialOutForHostCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("meetingoneemea", "presenter", String.valueOf(enableDialOutForPresenterCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("meetingoneemea", "participant", String.valueOf(enableDialOutForParticipantCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("meetingoneemea", "auto-call-me-dialog", String.valueOf(enableCallMeDialogCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("meetingoneemea", "dial-out-by-user", "false");
				propertyValuesDataHandler.setValue("meetingoneemea", "hang-up", "true");
				propertyValuesDataHandler.setValue("meetingoneemea", "remove-selected-user-enable-hangup", "true");
				propertyValuesDataHandler.setValue("meetingoneemea", "hold-user", "true");
				propertyValuesDataHandler.setValue("meetingoneemea", "volume-control", "true");
				propertyValuesDataHandler.setValue("meetingoneemea", "mute-conference", "true");
				propertyValuesDataHandler.setValue("meetingoneemea", "token-merge", "true");
				propertyValuesDataHandler.setValue("meetingoneemea", "telephone-number-hint-format", "E164");
				propertyValuesDataHandler.setValue("meetingoneemea", "breakout-room", "false");
				propertyValuesDataHandler.setValue("meetingoneemea", "web-audio-breakouts", "true");
				propertyValuesDataHandler.setValue("meetingoneemea", "auto-start-conference", "false");
				propertyValuesDataHandler.setValue("meetingoneemea", "auto-stop-conference", "false");
				propertyValuesDataHandler.setValue("meetingoneemea", "call-selected-user", "true");
				propertyValuesDataHandler.setValue("meetingoneemea", "MEETINGONE_TOKEN_LENGTH", "4");
				propertyValuesDataHandler.setValue("meetingoneemea", "MEETINGONE_DTMF_PREFIX_TOKEN", "*65*");
				propertyValuesDataHandler.setValue("meetingoneemea", "MEETINGONE_DTMF_POSTFIX_TOKEN", "#");
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.telephony.api_server", meetingOneAPIURL_TB.getText());
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.ftp.ssh", String.valueOf(SSH.isSelected()));
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.loglevel", "info");
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.sshdownload.cmd", "${app.root}/web/WEB-INF/lib/psftp.exe {0} {1} {2} {3}");
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.recording.enabled", "true");
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.telephony.api_server.login", APIServerLogin_TB.getText());
				// Encrypted before storage; panelActivate applies
				// PropertyConstants.decryptProperties when it reads the value back.
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.telephony.api_server.password", PropertyConstants.encryptProperties(APIServerPassword_TB.getText()));
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.telephony.authentication_service_endpoint", "authentication");
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.telephony.audio_service_endpoint", "audio");
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.telephony.events_service_endpoint", "events");
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.validation.timeout", "30");
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.ftp.delay", "57600");
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.message.timeout", "90");
				propertyValuesDataHandler.setValue("meetingoneemea", "m1.connect.dialout.timeout", "30");
				propertyValuesDataHandler.setValue("meetingoneemea", "MAX_SUB_CONFS", "20");
				propertyValuesDataHandler.setValue("meetingoneemea", "MAX_USERS_PER_SUB_CONF", "150");
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("persistData threw exception -" + e.getMessage());
			}
		logger.info("persistData method end");
	}
	
	/**
	 * Deletes each key that persistData writes except Install_But_Do_Not_Configure, then calls
	 * setLatestMapInPropertyValuesXML. A failure stops the remaining deletes and is only logged.
	 */
	private void removePersistedData() {
		logger.info("removePersistedData method start");
			try {
				propertyValuesDataHandler.deleteKey("meetingoneemea", "enable_adaptor");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "dial-out");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "host");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "presenter");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "participant");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "auto-call-me-dialog");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "dial-out-by-user");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "hang-up");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "remove-selected-user-enable-hangup");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "hold-user");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "volume-control");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "mute-conference");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "token-merge");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "telephone-number-hint-format");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "breakout-room");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "web-audio-breakouts");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "auto-start-conference");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "auto-stop-conference");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "call-selected-user");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "MEETINGONE_TOKEN_LENGTH");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "MEETINGONE_DTMF_PREFIX_TOKEN");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "MEETINGONE_DTMF_POSTFIX_TOKEN");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.telephony.api_server");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.ftp.ssh");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.loglevel");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.sshdownload.cmd");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.recording.enabled");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.telephony.api_server.login");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.telephony.api_server.password");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.telephony.authentication_service_endpoint");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.telephony.audio_service_endpoint");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.telephony.events_service_endpoint");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.validation.timeout");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.ftp.delay");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.message.timeout");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "m1.connect.dialout.timeout");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "MAX_SUB_CONFS");
				propertyValuesDataHandler.deleteKey("meetingoneemea", "MAX_USERS_PER_SUB_CONF");
				// This path writes the handler's current map out explicitly once the deletes are
				// done.
				propertyValuesDataHandler.setLatestMapInPropertyValuesXML();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("removePersistedData threw exception -" + e.getMessage());
			}
		logger.info("removePersistedData method end");
	}

	/**
	 * Stores dial-out choices as soon as they are clicked, so the stored values follow the
	 * checkboxes even before Next is pressed.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The master box sets the host, presenter and participant keys to its own value along with
		// dial-out; for example, clearing it stores "false" for all four keys.
		if (e.getSource() == enableDialOutCheckBox) {
			try {
				propertyValuesDataHandler.setValue("meetingoneemea", "dial-out", String.valueOf(enableDialOutCheckBox.isSelected()));
				//If enabling/disabling dial-out, automatically enable/disable these
				propertyValuesDataHandler.setValue("meetingoneemea", "host",  String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("meetingoneemea", "presenter",String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("meetingoneemea", "participant",String.valueOf(enableDialOutCheckBox.isSelected()));
			} catch (Exception e1) {
				logger.error("actionPerformed threw exception -" + e1.getMessage());
			}
			// Also disables the three role boxes when dial-out is off, so a role cannot be turned
			// on without the master box. These boxes are enabled again only when the master box is
			// selected again.
			enableDialOutForHostCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
			enableDialOutForHostCheckBox.setSelected(enableDialOutCheckBox.isSelected());
			enableDialOutForPresenterCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
			enableDialOutForPresenterCheckBox.setSelected(enableDialOutCheckBox.isSelected());
			enableDialOutForParticipantCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
			enableDialOutForParticipantCheckBox.setSelected(enableDialOutCheckBox.isSelected());
			
		}
		// Each role box updates only its own key; this is reachable only while the box is enabled,
		// which means the master dial-out box is selected.
		if (e.getSource() == enableDialOutForHostCheckBox) {
			try {
				propertyValuesDataHandler.setValue("meetingoneemea", "host", String.valueOf(enableDialOutForHostCheckBox.isSelected()));
			} catch (Exception e2) {
				logger.error("actionPerformed threw exception -" + e2.getMessage());
				e2.printStackTrace();
			}
		}
		if (e.getSource() == enableDialOutForPresenterCheckBox) {
			try {
				propertyValuesDataHandler.setValue("meetingoneemea", "presenter", String.valueOf(enableDialOutForPresenterCheckBox.isSelected()));
			} catch (Exception e2) {
				logger.error("actionPerformed threw exception -" + e2.getMessage());
				e2.printStackTrace();
			}
		}
		if (e.getSource() == enableDialOutForParticipantCheckBox) {
			try {
				propertyValuesDataHandler.setValue("meetingoneemea", "participant", String.valueOf(enableDialOutForParticipantCheckBox.isSelected()));
			} catch (Exception e2) {
				logger.error("actionPerformed threw exception -" + e2.getMessage());
				e2.printStackTrace();
			}
		}
	}
	
	
	/**
	 * validateURL - For validating the MeetingOne API URL
	 * 
	 * @Param String url
	 * @return String - null, if valid or empty. If invalid, this String
	 *         contains an error message.
	 */
	private String validateURL(String url) {

		// A null or blank URL returns null, meaning no error here; validateData has already
		// rejected a blank field before calling this method.
		if (url != null && url.trim().length() > 0) {
			try {

				if (!url.startsWith("http"))
					url = "http://" + url;
				// The dotted-name check runs before new URL, so an undotted host gets the
				// resource-based invalid-URL message instead of a parse error.
				if (validateDomainName(url))
				{
					// Used only to let the URL constructor reject malformed text; the object
					// itself is discarded.
					new URL(url);
					
					return null;
				}
				else
				{
					String messageString = getString("MeetingOne.invalidURL");
					return  messageString+url;
				}
				
			} catch (IOException e) {

				// Parsing failures from new URL are MalformedURLException, a subclass of
				// IOException, and they get the "urlinvalid" message from PropertyLocalizer with
				// the checked URL appended.
				String invalidUrlString = PropertyLocalizer.getInstance()
						.getString("urlinvalid");
				return invalidUrlString + url;
			}

		}
		return null;
	}

	/**
	 * validateDomainName - For validating domain name in full URL.
	 * 
	 * @Param String domainName
	 * @return boolean - true, if valid domain name. false, if invalid domain
	 *         name.
	 */
	private boolean validateDomainName(String domainName) {
		/*
		 * A protocol is already attached to this URL at this point; make sure
		 * it contains a dotted domain name without empty parts.
		 */

		String[] tokens = domainName.split("\\.", -2);
		if (tokens.length == 1) {
			return false;
		} else {
			for (String s : tokens) {
				if (s.trim().length() == 0)
					return false;
			}
			return true;
		}
	}

}
