/*
 * Builds an installer wizard panel that collects telephony bridge settings (host, operator ID,
 * login and password, FTP directory, login and password, dial-in number, and dial-out options) and
 * stores them as key/value pairs through a PropertyValuesDataHandler. The constructor lays out the
 * form once. Each time the wizard shows the panel, panelActivate first calls displayPanel to
 * decide whether the panel applies, then either fills the fields from stored values or skips
 * itself. On leaving, isValidated either deletes the section's values (install-only mode) or runs
 * validateData and then persistData, which writes the fields plus fixed defaults. actionPerformed
 * keeps the dial-out checkboxes and their stored keys in step while the user clicks, and every
 * step shares the one handler and the showPanel/panelAlreadyVisited flags.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.processing.PropertyConstants;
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
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Teleconferencing for Avaya adaptor Panel displays Ui to enter audio conference details when audio
 * conference is setup by Breeze using Avaya telephony infrastructure.
 */
@SuppressWarnings("serial")
public class TeleAvayaAdaptorPanel extends BasePanel implements ActionListener{
	private static final long serialVersionUID = -2866143814641754003L;

	private static final Logger logger = Logger.getLogger(TeleAvayaAdaptorPanel.class.getName());

	/**
	 * Single store shared by every method here: panelActivate and displayPanel read it, and
	 * isValidated, persistData, removePersistedData and actionPerformed write to it. All keys live
	 * in the adaptor section except INSTALLER_PROCESSING, which displayPanel reads from the
	 * "common" section.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	// used to control the display of this panel
	boolean showPanel = false;

	// used to remember if this panel has been visited
	boolean panelAlreadyVisited = false;

	/**
	 * When this box is selected at validation time, the section's stored values are deleted
	 * instead of being checked and saved, and the required fields are ignored.
	 */
	protected JCheckBox installButDoNotConfigureCheckBox;
	/**
	 * Master dial-out switch. Clicking it copies its state to the three role checkboxes below and
	 * to their four stored keys (see actionPerformed).
	 */
	protected JCheckBox enableDialOutCheckBox;
	protected JCheckBox enableDialOutForHostCheckBox;
	protected JCheckBox enableDialOutForPresenterCheckBox;
	protected JCheckBox enableDialOutForParticipantCheckBox;
	/**
	 * Required text inputs. validateData checks each one for non-blank text, and persistData
	 * writes each value unchanged to its own key.
	 */
	protected JTextField hostName_TB;
	protected JTextField phone_Operator_TB;
	protected JTextField login_Id_TB;
	/**
	 * Password pair. The value is stored encrypted and decrypted into both fields on activation,
	 * so a reloaded pair always starts out matching.
	 */
	protected JPasswordField password_TB;
	protected JPasswordField confirm_Password_TB;


	/**
	 * FTP settings. The directory and login are required plain text, and the FTP password pair
	 * follows the same encrypt/decrypt and match rules as the main password pair.
	 */
	protected JTextField ftp_Directory_TB;
	protected JTextField ftp_Login_TB;
	protected JPasswordField ftp_Password_TB;
	protected JPasswordField ftp_Confirm_Password_TB;

	/**
	 * Dial-in number, stored under AVAYA_DNIS_NUMBER and required by validateData.
	 */
	protected JTextField dial_In_Number_TB;
	/**
	 * Bottom label styled as a hyperlink. Clicks are handled by a mouse listener, because a JLabel
	 * does not follow HTML anchors by itself.
	 */
	protected JLabel documentLabel;


	/**
	 * Constructor
	 */
	public TeleAvayaAdaptorPanel(Panel panel, InstallerFrame parent,
			GUIInstallData installData, Resources resources, Log log)
					throws Exception {
		// The IzPanelLayout passed to the base class is replaced straight away by a BorderLayout.
		// The panel is therefore laid out as the left info panel (WEST), a vertical separator
		// (CENTER) and the scrolling form (EAST).
		super(panel, parent, installData, resources, new IzPanelLayout(log));

		logger.info("mailsettingspanel constructor method start");
		setLayout(new BorderLayout());

		// Show left panel
		JPanel leftJPanel = createLeftPanel(panel);
		// createLeftPanel is inherited from BasePanel and receives the wizard's Panel definition.
		// Its result fills the west side.
		add(leftJPanel, BorderLayout.WEST);

		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbConstraints = new GridBagConstraints();

		// The whole form sits in rightPanel inside a scroll pane. Horizontal scrolling is turned
		// off and the preferred width is 600, so long text must wrap instead of scrolling; the
		// HTML width prefix below does that wrapping.
		JScrollPane scrollPane = new JScrollPane(rightPanel);
		rightPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		scrollPane.setAlignmentX(JScrollPane.CENTER_ALIGNMENT);
		add(scrollPane, BorderLayout.EAST);
		scrollPane.setPreferredSize(new Dimension(600,100));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);

		// Joined in order, these three strings form the prefix <html><body style='width: 420px'>,
		// which makes a JLabel wrap its text at 420 pixels. The string named HEIGHT only closes
		// the style attribute; it sets no height.
		String GUI_PREFERRED_WIDTH ="<html><body style='width: ";
		String GUI_ELEMENT_WIDTH = "420px";
		String GUI_PREFERRED_HEIGHT = "px'>";

		// panel header label displays text
		JLabel panelHeaderLabel = LabelFactory.create(GUI_PREFERRED_WIDTH+GUI_ELEMENT_WIDTH+GUI_PREFERRED_HEIGHT+getString("AvayaPanel.Label1"), JLabel.LEADING);
		// Makes the header bold while keeping the label's current font size. The same pattern is
		// used later for the section headings.
		Font font = new Font("", Font.BOLD, panelHeaderLabel.getFont().getSize());
		panelHeaderLabel.setFont(font);

		// note text associated with panel header
		JLabel panelNoteLabel = LabelFactory.create(GUI_PREFERRED_WIDTH+GUI_ELEMENT_WIDTH+GUI_PREFERRED_HEIGHT+getString("AvayaPanel.Label2"), JLabel.LEADING);

		installButDoNotConfigureCheckBox = new JCheckBox(getString("AvayaPanel.installButDoNotConfigure"));

		JLabel panelNoteLabel2 =LabelFactory.create( getString("Dialout.capabilities"), JLabel.LEADING);

		/**
		 * Code related to add"Enable the dial-out capabilities" checkbox starts
		 */
		enableDialOutCheckBox = new JCheckBox(getString("Dialout.enableDialOut"));
		// All four dial-out checkboxes register this panel as their listener, so every user click
		// on them ends up in actionPerformed.
		enableDialOutCheckBox.addActionListener(this);
		enableDialOutForHostCheckBox = new JCheckBox(getString("Dialout.enableDialOutForHost"));
		enableDialOutForPresenterCheckBox = new JCheckBox(getString("Dialout.enableDialOutForPresenter"));
		enableDialOutForParticipantCheckBox = new JCheckBox(getString("Dialout.enableDialOutForParticipant"));

		enableDialOutForHostCheckBox.addActionListener(this);
		enableDialOutForPresenterCheckBox.addActionListener(this);
		enableDialOutForParticipantCheckBox.addActionListener(this);

		// Note labels made with the width prefix and the info.png icon wrap at 420 pixels and sit
		// on their own full-width row under the control they describe.
		JLabel enableDialout_NoteLabel = LabelFactory.create(GUI_PREFERRED_WIDTH+GUI_ELEMENT_WIDTH+GUI_PREFERRED_HEIGHT+getString("Dialout.description"), getResources().getImageIcon("info.png","info.png"), JLabel.LEADING);
		/**
		 * Code related to add"Enable the dial-out capabilities" checkbox ends
		 */

		// panel header label displays text
		JLabel panelHeaderLabel2 = LabelFactory.create(getString("AvayaPanel.Label3"), JLabel.LEADING);

		// 1st entry
		JLabel panelHostLabel = LabelFactory.create(getString("AvayaPanel.Label4")+"*", JLabel.LEADING);
		// Each required entry's caption gets a trailing asterisk. Its field is 20 columns wide and
		// is rejected by validateData when blank.
		hostName_TB = new JTextField(20);
		JLabel panelHostNoteLabel = LabelFactory.create(GUI_PREFERRED_WIDTH+GUI_ELEMENT_WIDTH+GUI_PREFERRED_HEIGHT+getString("AvayaPanel.Label5"), getResources().getImageIcon("info.png","info.png"), JLabel.LEADING);

		// 2nd entry
		JLabel panelPhoneOperatorLabel = LabelFactory.create(getString("AvayaPanel.Label6")+"*", JLabel.LEADING);
		phone_Operator_TB = new JTextField(20);
		JLabel panelPhoneOperatorNoteLabel = LabelFactory.create(GUI_PREFERRED_WIDTH+GUI_ELEMENT_WIDTH+GUI_PREFERRED_HEIGHT+getString("AvayaPanel.Label7"), getResources().getImageIcon("info.png","info.png"), JLabel.LEADING);

		// 3rd entry
		JLabel panelLoginIdLabel = LabelFactory.create(getString("AvayaPanel.Label8")+"*", JLabel.LEADING);
		login_Id_TB = new JTextField(20);
		JLabel panelLoginIdNoteLabel= LabelFactory.create(GUI_PREFERRED_WIDTH+GUI_ELEMENT_WIDTH+GUI_PREFERRED_HEIGHT+getString("AvayaPanel.Label9"), getResources().getImageIcon("info.png","info.png"), JLabel.LEADING);

		// 4th entry
		JLabel panelPasswordLabel = LabelFactory.create(getString("AvayaPanel.Label10")+"*", JLabel.LEADING);
		password_TB = new JPasswordField(20);

		// 5th entry
		JLabel panelConfirmPasswordLabel = LabelFactory.create(getString("AvayaPanel.Label11")+"*", JLabel.LEADING);
		confirm_Password_TB = new JPasswordField(20);

		// 6th entry
		JLabel panelFtpDirectoryLabel= LabelFactory.create(GUI_PREFERRED_WIDTH+GUI_ELEMENT_WIDTH+GUI_PREFERRED_HEIGHT+getString("AvayaPanel.Label12"), getResources().getImageIcon("info.png","info.png"), JLabel.LEADING);
		// For the FTP entries the variable names are the reverse of the other entries: the "Label"
		// variable holds the wrapped info text with its icon, and the "NoteLabel" variable holds
		// the starred caption placed next to the field.
		JLabel panelFtpDirectoryNoteLabel = LabelFactory.create(getString("AvayaPanel.Label13")+"*", JLabel.LEADING);
		ftp_Directory_TB = new JTextField(20);

		// 7th entry
		JLabel panelFtpLoginINameLabel= LabelFactory.create(GUI_PREFERRED_WIDTH+GUI_ELEMENT_WIDTH+GUI_PREFERRED_HEIGHT+getString("AvayaPanel.Label14"), getResources().getImageIcon("info.png","info.png"), JLabel.LEADING);
		JLabel panelFtpLoginNameNoteLabel = LabelFactory.create(getString("AvayaPanel.Label15")+"*", JLabel.LEADING);
		ftp_Login_TB = new JTextField(20);

		// 8th entry
		JLabel panelFtpPasswordLabel = LabelFactory.create(getString("AvayaPanel.Label16")+"*", JLabel.LEADING);
		ftp_Password_TB = new JPasswordField(20);

		// 9th entry
		JLabel panelFtpConfirmPasswordLabel = LabelFactory.create(getString("AvayaPanel.Label17")+"*", JLabel.LEADING);
		ftp_Confirm_Password_TB = new JPasswordField(20);

		// 10th entry
		JLabel panelDialInNumberInfoLabel = LabelFactory.create(getString("AvayaPanel.Label18")+"*", JLabel.LEADING);
		dial_In_Number_TB = new JTextField(20);

		// note text associated with Requried field helper text
		JLabel panelHeaderHelperTextLabel = LabelFactory.create(getString("AvayaPanel.Label19"), JLabel.LEADING);

		// One constraints object is changed and reused for every add. GridBagLayout copies the
		// constraints at each add call, so reuse is harmless, but any property a block does not
		// reset (weightx, fill) carries over from the block before it.
		gbConstraints.fill=GridBagConstraints.HORIZONTAL;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		// The grid has three columns. Full-width rows use gridwidth 3. Entry rows put the caption
		// in column 0 with width 1 and the field in column 1 with width 2.
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(0,0, 0, 0);
		rightPanel.add(panelHeaderLabel,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 1;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(5, 0, 0, 0);
		rightPanel.add(panelNoteLabel,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 2;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(5, 0, 0, 0);
		rightPanel.add(installButDoNotConfigureCheckBox,gbConstraints);

		/**
		 * Code related to add dialout capabilities
		 */
		gbConstraints.gridx = 0;
		// The 20-pixel top inset separates the dial-out section from the install-only checkbox
		// above it.
		gbConstraints.gridy = 3;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(20, 0, 0, 0);
		font = new Font("", Font.BOLD, panelNoteLabel2.getFont().getSize());
		panelNoteLabel2.setFont(font);
		rightPanel.add(panelNoteLabel2,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 4;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		// The dial-out boxes start out selected here, but panelActivate overwrites all four from
		// stored values whenever the panel is shown.
		enableDialOutCheckBox.setSelected(true);
		rightPanel.add(enableDialOutCheckBox,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 5;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		enableDialOutForHostCheckBox.setSelected(true);
		rightPanel.add(enableDialOutForHostCheckBox,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 6;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		enableDialOutForPresenterCheckBox.setSelected(true);
		rightPanel.add(enableDialOutForPresenterCheckBox,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 7;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		enableDialOutForParticipantCheckBox.setSelected(true);
		rightPanel.add(enableDialOutForParticipantCheckBox,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 8;
		gbConstraints.gridwidth = 3;
		gbConstraints.insets = new Insets(0, 0, 0, 0);
		// weightx is not reset in this block, so it keeps the 1.0 set in the row above.
		rightPanel.add(enableDialout_NoteLabel,gbConstraints);
		/**
		 * Code related to add dialout capabilities ends here...
		 */

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 9;
		gbConstraints.gridwidth = 3;
		// This weightx of 3.0 carries into the following rows until the host caption block sets it
		// back to 1.0.
		gbConstraints.weightx = 3.0;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		font = new Font("", Font.BOLD, panelHeaderLabel2.getFont().getSize());
		panelHeaderLabel2.setFont(font);
		rightPanel.add(panelHeaderLabel2,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 10;
		gbConstraints.gridwidth = 1;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(5, 0, 0, 0);
		rightPanel.add(panelHostLabel,gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 10;
		gbConstraints.gridwidth =2;
		// The 120-pixel left inset indents the input away from its caption, which shares the same
		// row in column 0.
		gbConstraints.insets = new Insets(5, 120, 0, 0);
		rightPanel.add(hostName_TB,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 11;
		gbConstraints.gridwidth = 3;
		gbConstraints.insets = new Insets(0, 0, 0, 0);
		rightPanel.add(panelHostNoteLabel,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 12;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(panelPhoneOperatorLabel,gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 12;
		gbConstraints.gridwidth = 2;
		gbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(phone_Operator_TB,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 13;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 3.0;
		gbConstraints.insets = new Insets(0, 0, 0, 0);
		// The host, operator and login note rows come after their field. The FTP info rows further
		// down come before their caption.
		rightPanel.add(panelPhoneOperatorNoteLabel,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 14;
		gbConstraints.gridwidth = 1;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(panelLoginIdLabel,gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 14;
		gbConstraints.gridwidth = 2;
		gbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(login_Id_TB,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 15;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 3.0;
		gbConstraints.insets = new Insets(0, 0, 0, 0);
		rightPanel.add(panelLoginIdNoteLabel,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 16;
		gbConstraints.gridwidth = 1;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(panelPasswordLabel,gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 16;
		gbConstraints.gridwidth = 2;
		gbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(password_TB,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 17;
		gbConstraints.gridwidth = 1;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(panelConfirmPasswordLabel,gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 17;
		gbConstraints.gridwidth = 2;
		gbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(confirm_Password_TB,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 18;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(0, 0, 0, 0);
		rightPanel.add(panelFtpDirectoryLabel,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 19;
		gbConstraints.gridwidth = 1;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(panelFtpDirectoryNoteLabel,gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 19;
		gbConstraints.gridwidth = 2;
		gbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(ftp_Directory_TB,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 20;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(0, 0, 0, 0);
		rightPanel.add(panelFtpLoginINameLabel,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 21;
		gbConstraints.gridwidth = 1;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(panelFtpLoginNameNoteLabel,gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 21;
		gbConstraints.gridwidth = 2;
		gbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(ftp_Login_TB,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 22;
		gbConstraints.gridwidth = 1;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(panelFtpPasswordLabel,gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 22;
		gbConstraints.gridwidth = 2;
		gbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(ftp_Password_TB,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 23;
		gbConstraints.gridwidth = 1;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(panelFtpConfirmPasswordLabel,gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 23;
		gbConstraints.gridwidth = 2;
		gbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(ftp_Confirm_Password_TB,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 24;
		gbConstraints.gridwidth = 1;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(10, 0, 0, 0);
		rightPanel.add(panelDialInNumberInfoLabel,gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 24;
		gbConstraints.gridwidth = 2;
		gbConstraints.insets = new Insets(10, 120, 0, 0);
		rightPanel.add(dial_In_Number_TB,gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 25;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.insets = new Insets(0, 0, 0, 0);
		rightPanel.add(panelHeaderHelperTextLabel,gbConstraints);


		gbConstraints.gridx = 0;
		gbConstraints.gridy = 26;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		// The 40-pixel top inset sets the documentation link apart from the form above it.
		gbConstraints.insets = new Insets(40, 0, 0, 0);
		// The anchor only styles the text. The actual navigation happens in the mouseClicked
		// handler below, which opens the same address in the system browser.
		documentLabel = LabelFactory.create("<html><b>"+getString("doclink")+"<a href= \" http://docs.example/go/documentation_en \">"+getString("documentHyperlink")+"</a></html>", JLabel.LEADING);
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		documentLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e){
				try {
					// Desktop.browse can throw on platforms without a browser or desktop support.
					// Any failure is caught and logged with a fixed message, so the wizard keeps
					// running.
					Desktop.getDesktop().browse(new URI("http://docs.example/go/documentation_en"));
				} catch (Exception e2) {
					logger.error("Document Label as hyperlink threw error");
				}
			}
		});
		rightPanel.add(documentLabel,gbConstraints);

		// Called after every component has been added, so the layout helper finishes with the full
		// set of components.
		getLayoutHelper().completeLayout();
		logger.info("mailsettingspanel constructor method end");
	}

	/**
	 * Activate the panel
	 */
	@Override
	public void panelActivate() {
		// check to see if panel should be displayed
		displayPanel();

		// displayPanel must run first, because it sets showPanel (and may flip
		// panelAlreadyVisited) for this visit. Stored values are loaded into the controls only
		// when the panel applies.
		if (this.showPanel) {
			/**
			 * Load the data from the properties to the UI
			 */
			logger.info("panelActivate method start");
			try{
				// The two kinds of checkbox use opposite tests. The install-only box is selected
				// only if the stored text contains "true", while each dial-out box stays selected
				// unless the text contains "false". The test is case-sensitive: for example, a
				// stored "TRUE" leaves the install-only box clear.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "Install_But_Do_Not_Configure", false).contains("true")){
					installButDoNotConfigureCheckBox.setSelected(true);
				} else {
					installButDoNotConfigureCheckBox.setSelected(false);
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "dial-out", false).contains("false")) {
					enableDialOutCheckBox.setSelected(false);
				} else {
					enableDialOutCheckBox.setSelected(true);
				}
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "host", false).contains("false")) {
					enableDialOutForHostCheckBox.setSelected(false);
				} else {
					enableDialOutForHostCheckBox.setSelected(true);
				}
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "presenter", false).contains("false")) {
					enableDialOutForPresenterCheckBox.setSelected(false);
				} else {
					enableDialOutForPresenterCheckBox.setSelected(true);
				}
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "participant", false).contains("false")) {
					enableDialOutForParticipantCheckBox.setSelected(false);
				} else {
					enableDialOutForParticipantCheckBox.setSelected(true);
				}
				// Plain text values go into their fields exactly as stored.
				hostName_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya","AVAYA_BRIDGE_NAME", false));
				phone_Operator_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "AVAYA_PHONEOPERATOR_ID", false));

				login_Id_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "AVAYA_LOGINID", false));
				// Each stored password is decrypted once per field, so the password and its
				// confirmation start out identical. Encryption happens in persistData and must
				// stay paired with this decryption.
				password_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "AVAYA_PASSWORD", false)));
				confirm_Password_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "AVAYA_PASSWORD", false)));

				ftp_Directory_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "AVAYA_FTP_DIRECTORY", false));
				ftp_Login_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "AVAYA_FTP_LOGIN", false));
				ftp_Password_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "AVAYA_FTP_PASSWORD", false)));
				ftp_Confirm_Password_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "AVAYA_FTP_PASSWORD", false)));

				dial_In_Number_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("avaya", "AVAYA_DNIS_NUMBER", false));
			}catch(Exception exception){
				// An exception stops loading at the failing key. Fields after it keep whatever
				// they held before, and the panel is still shown.
				logger.error("panelActivate threw exception"+exception.getMessage(), exception);
			}
			logger.info("panelActivate method end");
		} else if ( this.panelAlreadyVisited == true ){
			// Moves straight on to the next wizard panel, so a panel that does not apply is never
			// left on screen when reached going forward.
			parent.navigateNext();
		} else {
			parent.navigatePrevious();
		}
	}


	/**
	 * Determine if the panel should be displayed
	 */
	private void displayPanel(){
		logger.info("displayPanel method start"+this.panelAlreadyVisited);
		boolean returnedValue = false;
		try{
			// The panel applies only when checkComponents reports install_avaya and the common
			// INSTALLER_PROCESSING value contains "true". If either call throws, the panel counts
			// as not applicable.
			if(propertyValuesDataHandler.checkComponents("install_avaya")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")){
				returnedValue = true;
			}
		}
		catch(Exception e){
			logger.error("displayPanel threw exception"+e.getMessage(), e);
		}

		if( returnedValue == false ){
			// The flag flips on each visit where the panel does not apply. This alternation is
			// what lets panelActivate skip forward on one pass and backward on the next.
			this.panelAlreadyVisited = !this.panelAlreadyVisited;
			this.showPanel = false;
		}else{
			this.showPanel = true;
		}
		logger.info("displayPanel method end");
	}


	/**
	 * field validation
	 */
	@Override
	public boolean isValidated(){
		// if the panel is being shown
		if (showPanel) {
			logger.info("isValidated method start");
			try{
				// In install-only mode the flag is stored as "true" before removePersistedData
				// runs. That removal does not delete this key, so the flag survives and
				// panelActivate can re-check the box later.
				if(installButDoNotConfigureCheckBox.isSelected()){
					propertyValuesDataHandler.setValue("avaya", "Install_But_Do_Not_Configure", String.valueOf(installButDoNotConfigureCheckBox.isSelected()));
					removePersistedData();
					return true;
				} else {
					// validateData has already shown a dialog for the first problem. Returning
					// false keeps the user on this panel.
					if( !validateData() ) {
						logger.info("isValidated method end");
						return false;
					}

					persistData();
					logger.info("isValidated method end");
					return true;
				}
			}catch(Exception e) {
				// Any exception during saving or removal returns false, which keeps the wizard on
				// this panel.
				e.printStackTrace();
				logger.error("isValidated threw exception -"+e.getMessage());
				logger.info("isValidated method end");
				return false;
			}
		} else {
			// allow the panel to be traversed during GUI navigation
			return true;
		}
	}


	/**
	 * Validates if all the required fields are filled and also validates both the password and ftp password
	 * @return true if validation is successful otherwise false
	 */
	private boolean validateData(){

		logger.info("validateData method start");
		// Checks run in a fixed order: host, operator, login, FTP directory, FTP login, dial-in,
		// then the two password pairs. Only the first failure is reported. Text made only of
		// whitespace fails because of the trim, for example "   " trims to length 0. The message
		// names the field by its caption key without the asterisk.
		if(hostName_TB == null || hostName_TB.getText() == null || hostName_TB.getText() == "" || hostName_TB.getText().trim().length() == 0){
			validateRequiredField(getString("ValuesRequired_Title"), getString("AvayaPanel.Label4"));
			return false;
		}

		if(phone_Operator_TB == null	|| phone_Operator_TB.getText() == null
				|| phone_Operator_TB.getText() == "" || phone_Operator_TB.getText().trim().length() == 0){
			validateRequiredField(getString("ValuesRequired_Title"), getString("AvayaPanel.Label6"));
			return false;
		}

		if(login_Id_TB == null	|| login_Id_TB.getText() == null
				|| login_Id_TB.getText() == "" || login_Id_TB.getText().trim().length() == 0){

			validateRequiredField(getString("ValuesRequired_Title"), getString("AvayaPanel.Label8"));
			return false;
		}

		if(ftp_Directory_TB == null || ftp_Directory_TB.getText() == null
				|| ftp_Directory_TB.getText() == "" || ftp_Directory_TB.getText().trim().length() == 0){
			validateRequiredField(getString("ValuesRequired_Title"), getString("AvayaPanel.Label13"));
			return false;
		}

		if(ftp_Login_TB == null || ftp_Login_TB.getText() == null
				|| ftp_Login_TB.getText() == "" || ftp_Login_TB.getText().trim().length() == 0){
			validateRequiredField(getString("ValuesRequired_Title"), getString("AvayaPanel.Label15"));
			return false;
		}

		if(dial_In_Number_TB == null || dial_In_Number_TB.getText() == null
				|| dial_In_Number_TB.getText() == "" || dial_In_Number_TB.getText().trim().length() == 0){
			validateRequiredField(getString("ValuesRequired_Title"), getString("AvayaPanel.Label18"));
			return false;
		}

		// Password pairs are checked only after every plain field has passed, so a blank host is
		// reported before a password mismatch.
		if(!validatePassword()){		//validate for password field
			return false;
		}

		if(!validateFTPPassword()){		//validate for FTP password field
			return false;
		}

		logger.info("validateData method end");
		return true;
	}

	/**
	 * Validates password and its confirm password
	 * @return true if validation is successful otherwise false
	 */
	private boolean validatePassword(){

		logger.info("validatePassword method start");
		// The password and its confirmation must each be non-blank before they are compared. Each
		// blank one gets its own required-field message.
		if(password_TB == null || password_TB.getText() == null	|| password_TB.getText() == "" || password_TB.getText().trim().length() == 0){
			validateRequiredField(getString("ValuesRequired_Title"), getString("AvayaPanel.Label10"));
			return false;
		}

		if(confirm_Password_TB == null || confirm_Password_TB.getText() == null
				|| confirm_Password_TB.getText() == "" || confirm_Password_TB.getText().trim().length() == 0){
			validateRequiredField(getString("ValuesRequired_Title"), getString("AvayaPanel.Label11"));
			return false;
		}
		else {
			// The comparison uses the untrimmed text. For example, "abc " and "abc" both pass the
			// blank check but do not match, and the mismatch dialog is shown.
			if(!validatePasswordConfirm(password_TB.getText(),confirm_Password_TB.getText())){
				emitError(getString("ValuesRequired_Title"),getString("PasswordsDoNotMatch"));
				return false;
			}
		}

		logger.info("validatePassword method end");
		return true;
	}

	/**
	 * Validates password and its confirm password for ftp
	 * @return true if validation is successful otherwise false
	 */
	private boolean validateFTPPassword(){

		logger.info("validateFTPPassword method start");
		// Same rules as validatePassword, applied to the FTP password pair and its own caption
		// keys.
		if(ftp_Password_TB == null || ftp_Password_TB.getText() == null	|| ftp_Password_TB.getText() == "" || ftp_Password_TB.getText().trim().length() == 0){
			validateRequiredField(getString("ValuesRequired_Title"), getString("AvayaPanel.Label16"));
			return false;
		}

		if(ftp_Confirm_Password_TB == null || ftp_Confirm_Password_TB.getText() == null
				|| ftp_Confirm_Password_TB.getText() == "" || ftp_Confirm_Password_TB.getText().trim().length() == 0){
			validateRequiredField(getString("ValuesRequired_Title"), getString("AvayaPanel.Label17"));
			return false;
		}
		else {
			// A mismatch shows the same PasswordsDoNotMatch message as the main pair, so the user
			// is not told which pair failed.
			if(!validatePasswordConfirm(ftp_Password_TB.getText(),ftp_Confirm_Password_TB.getText())){
				emitError(getString("ValuesRequired_Title"),getString("PasswordsDoNotMatch"));
				return false;
			}
		}

		logger.info("validateFTPPassword method end");
		return true;
	}
	/**
	 * Validates the Password with the Confirm Password
	 * @param text1 Password
	 * @param text2 Confirm Password
	 * @return true if both password and confirm password are non-null and equal otherwise false
	 */
	public static boolean validatePasswordConfirm( String text1, String text2 ) {

		logger.info("validatePasswordConfirm method start");
		// Returns true only when both values are non-null and equal. Tracing the branches: both
		// null gives false; text1 null with text2 set gives false; text1 set with text2 null gives
		// false through equals. The comparison is case-sensitive, so "Abc" against "abc" gives
		// false.
		boolean returnValue = true;

		// both passwords must be present and have the same value
		if( text1 == null && text2 == null) {
			returnValue = false;
		} else if( text1 != null ) {
			if( !text1.equals( text2 ) ){
				returnValue = false;
			}
		} else {
			returnValue = false;
		}

		logger.info("validatePasswordConfirm method end");
		return returnValue;
	}

	private void persistData() {

		logger.info("persistData method start");
		try{
			// This method is reached only when the install-only box is clear, so the flag written
			// on the next line is always "false".
			propertyValuesDataHandler.setValue("avaya", "enable_adaptor", "true");
			propertyValuesDataHandler.setValue("avaya", "Install_But_Do_Not_Configure", String.valueOf(installButDoNotConfigureCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("avaya", "dial-out", String.valueOf(enableDialOutCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("avaya", "host", String.valueOf(enableDialOutForHostCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("avaya", "presenter", String.valueOf(enableDialOutForPresenterCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("avaya", "participant", String.valueOf(enableDialOutForParticipantCheckBox.isSelected()));
			// From here on, each value is a fixed default with no control on the form.
			// removePersistedData deletes the same keys, so any key added here needs a matching
			// delete there.
			propertyValuesDataHandler.setValue("avaya", "dial-out-by-user", "false");
			propertyValuesDataHandler.setValue("avaya", "token-merge", "true");
			propertyValuesDataHandler.setValue("avaya", "hang-up", "true");
			propertyValuesDataHandler.setValue("avaya", "breakout-room", "false");
			propertyValuesDataHandler.setValue("avaya", "remove-selected-user-enable-hangup", "false");
			propertyValuesDataHandler.setValue("avaya", "hold-user", "true");
			propertyValuesDataHandler.setValue("avaya", "mute-conference", "false");
			propertyValuesDataHandler.setValue("avaya", "volume-control", "false");
			propertyValuesDataHandler.setValue("avaya", "audience", "false");
			propertyValuesDataHandler.setValue("avaya", "call-selected-user", "true");
			propertyValuesDataHandler.setValue("avaya", "web-audio-breakouts", "true");
			propertyValuesDataHandler.setValue("avaya", "telephone-number-hint-format", "US");
			propertyValuesDataHandler.setValue("avaya", "multiple-dialin-numbers", "false");
			propertyValuesDataHandler.setValue("avaya", "video-end-point", "false");

			propertyValuesDataHandler.setValue("avaya", "AVAYA_BRIDGE_NAME", hostName_TB.getText());
			propertyValuesDataHandler.setValue("avaya", "AVAYA_PHONEOPERATOR_ID", phone_Operator_TB.getText());
			propertyValuesDataHandler.setValue("avaya", "AVAYA_LOGINID", login_Id_TB.getText());
			// Passwords are stored only in encrypted form. panelActivate reverses this with
			// decryptProperties.
			propertyValuesDataHandler.setValue("avaya", "AVAYA_PASSWORD", PropertyConstants.encryptProperties(password_TB.getText()));
			propertyValuesDataHandler.setValue("avaya", "AVAYA_FTP_DIRECTORY", ftp_Directory_TB.getText());
			propertyValuesDataHandler.setValue("avaya", "AVAYA_FTP_LOGIN", ftp_Login_TB.getText());
			propertyValuesDataHandler.setValue("avaya", "AVAYA_FTP_PASSWORD", PropertyConstants.encryptProperties(ftp_Password_TB.getText()));

			// The ${app.root} placeholder is stored unexpanded exactly as written here.
			propertyValuesDataHandler.setValue("avaya", "AVAYA_AUDIO_CONVERTER_PATH",	"${app.root}/util/avaya/");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_FILE_TRANSFER",	"autodetect");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_MAX_DOWNLOAD_TRIES",	"1440");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_DISABLE_DIALOUT","false");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_DISABLE_AUDIO_RECORDING","false");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_DTMF_CAPTURE_MAX_TIMEOUT", "6");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_DTMF_CAPTURE_MAX_LENGTH", "20");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_DTMF_PREFIX_TOKEN", "*95");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_DTMF_POSTFIX_TOKEN", "#");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_MUSICSOURCE", "0");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_TOKEN_LENGTH", "6");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_VALIDATION_TIME_LIMIT", "10");
			propertyValuesDataHandler.setValue("avaya", "AVAYA_DEBUG", "false");

			propertyValuesDataHandler.setValue("avaya", "AVAYA_DNIS_NUMBER", dial_In_Number_TB.getText());
			propertyValuesDataHandler.setValue("avaya", "MAX_SUB_CONFS", "9");
			propertyValuesDataHandler.setValue("avaya", "MAX_USERS_PER_SUB_CONF", "200");
		}catch (Exception e) {
			// An exception leaves the keys written before the failing call in place and skips the
			// rest. It is caught here, so isValidated still returns true.
			e.printStackTrace();
			logger.error("persistData threw exception -"+e.getMessage());
		}
		logger.info("persistData method end");
	}



	/**
	 * Remove Avaya conference data
	 */
	private void removePersistedData() {
		logger.info("removePersistedData method start");
		try{
			// Deletes every key persistData writes except Install_But_Do_Not_Configure, plus
			// auto-call-me-dialog, which persistData never writes. Missing keys are simply
			// attempted in turn.
			propertyValuesDataHandler.deleteKey("avaya", "enable_adaptor");
			propertyValuesDataHandler.deleteKey("avaya", "dial-out");
			propertyValuesDataHandler.deleteKey("avaya", "host");
			propertyValuesDataHandler.deleteKey("avaya", "presenter");
			propertyValuesDataHandler.deleteKey("avaya", "participant");
			propertyValuesDataHandler.deleteKey("avaya", "auto-call-me-dialog");
			propertyValuesDataHandler.deleteKey("avaya", "dial-out-by-user");
			propertyValuesDataHandler.deleteKey("avaya", "token-merge");
			propertyValuesDataHandler.deleteKey("avaya", "hang-up");
			propertyValuesDataHandler.deleteKey("avaya", "breakout-room");
			propertyValuesDataHandler.deleteKey("avaya", "remove-selected-user-enable-hangup");
			propertyValuesDataHandler.deleteKey("avaya", "hold-user");
			propertyValuesDataHandler.deleteKey("avaya", "mute-conference");
			propertyValuesDataHandler.deleteKey("avaya", "volume-control");
			propertyValuesDataHandler.deleteKey("avaya", "audience");
			propertyValuesDataHandler.deleteKey("avaya", "call-selected-user");
			propertyValuesDataHandler.deleteKey("avaya", "web-audio-breakouts");
			propertyValuesDataHandler.deleteKey("avaya", "telephone-number-hint-format");
			propertyValuesDataHandler.deleteKey("avaya", "multiple-dialin-numbers");
			propertyValuesDataHandler.deleteKey("avaya", "video-end-point");

			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_BRIDGE_NAME");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_PHONEOPERATOR_ID");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_LOGINID");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_PASSWORD");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_FTP_DIRECTORY");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_FTP_LOGIN");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_FTP_PASSWORD");

			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_AUDIO_CONVERTER_PATH");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_FILE_TRANSFER");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_MAX_DOWNLOAD_TRIES");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_DISABLE_DIALOUT");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_DISABLE_AUDIO_RECORDING");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_DTMF_CAPTURE_MAX_TIMEOUT");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_DTMF_CAPTURE_MAX_LENGTH");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_DTMF_PREFIX_TOKEN");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_DTMF_POSTFIX_TOKEN");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_MUSICSOURCE");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_TOKEN_LENGTH");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_VALIDATION_TIME_LIMIT");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_DEBUG");
			propertyValuesDataHandler.deleteKey("avaya", "AVAYA_DNIS_NUMBER");
			propertyValuesDataHandler.deleteKey("avaya", "MAX_SUB_CONFS");
			propertyValuesDataHandler.deleteKey("avaya", "MAX_USERS_PER_SUB_CONF");

			// Called once, after all deletions, so the store is updated with the reduced set of
			// keys in a single step.
			propertyValuesDataHandler.setLatestMapInPropertyValuesXML();
		}catch (Exception e) {
			e.printStackTrace();
			logger.error("removePersistedData threw exception -"+e.getMessage());
		}
		logger.info("removePersistedData method end");
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		// Calling setSelected in code does not fire an ActionEvent, so the three role keys are
		// written here directly instead of through their own branches. For example, unchecking the
		// master box writes "false" to all four keys and greys out and clears the role boxes.
		if (e.getSource() == enableDialOutCheckBox) {
			try {
				propertyValuesDataHandler.setValue("avaya", "dial-out", String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("avaya", "host", String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("avaya", "presenter", String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("avaya", "participant", String.valueOf(enableDialOutCheckBox.isSelected()));
			} catch (Exception exception) {
				logger.error("actionPerformed threw exception -"+exception.getMessage());
			}

			// The role boxes can be used only while the master box is selected. Re-checking the
			// master box enables them again and selects all three.
			enableDialOutForHostCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
			enableDialOutForHostCheckBox.setSelected(enableDialOutCheckBox.isSelected());
			enableDialOutForPresenterCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
			enableDialOutForPresenterCheckBox.setSelected(enableDialOutCheckBox.isSelected());
			enableDialOutForParticipantCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
			enableDialOutForParticipantCheckBox.setSelected(enableDialOutCheckBox.isSelected());
		}
		// A role box writes only its own key. The master key is left alone, so the master can stay
		// selected while all three roles are cleared.
		if (e.getSource() == enableDialOutForHostCheckBox) {
			try {
				propertyValuesDataHandler.setValue("avaya", "host",  String.valueOf(enableDialOutForHostCheckBox.isSelected()));
			} catch (Exception exception) {
				logger.error("actionPerformed threw exception -"+exception.getMessage());
				exception.printStackTrace();
			}
		}
		if (e.getSource() == enableDialOutForPresenterCheckBox) {
			try {
				propertyValuesDataHandler.setValue("avaya", "presenter",  String.valueOf(enableDialOutForPresenterCheckBox.isSelected()));
			} catch (Exception exception) {
				logger.error("actionPerformed threw exception -"+exception.getMessage());
				exception.printStackTrace();
			}
		}
		if (e.getSource() == enableDialOutForParticipantCheckBox) {
			try {
				propertyValuesDataHandler.setValue("avaya", "participant",  String.valueOf(enableDialOutForParticipantCheckBox.isSelected()));
			} catch (Exception exception) {
				logger.error("actionPerformed threw exception -"+exception.getMessage());
				exception.printStackTrace();
			}
		}
	}
}
