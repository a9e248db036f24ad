/*
 * Builds an installer panel for a telephony adaptor. When the panel is shown, it loads stored
 * values into its form, checks them on Next and writes them into the "premierena" section through
 * a PropertyValuesDataHandler, along with a fixed set of adaptor options. panelActivate first
 * calls displayPanel, which uses stored component and processing flags to decide whether the panel
 * appears at all; when it does not, the panel moves the installer forward or back by itself. On
 * Next, isValidated either keeps only the install-but-do-not-configure flag and deletes the other
 * adaptor keys, or runs validateData and then persistData. The dial-out checkboxes also write
 * their keys at once through actionPerformed, so the section can change before validation.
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
import java.awt.Component;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class TelePremiereNAAdaptorPanel extends BasePanel implements
		ActionListener {

	private static final long serialVersionUID = -2866143814641754003L;
	private static final Logger logger = Logger
			.getLogger(TelePremiereNAAdaptorPanel.class.getName());
	/**
	 * Shared store read by panelActivate and displayPanel and written by isValidated, persistData,
	 * removePersistedData and actionPerformed. Every key this class touches lives in the
	 * "premierena" section except INSTALLER_PROCESSING and CONNECT_INSTALL_TYPE, which are read
	 * from "common", and the component checked in displayPanel.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	/**
	 * Set by displayPanel on each activation and read by isValidated, so a panel that is not shown
	 * always validates and never blocks navigation.
	 */
	boolean showPanel = false;
	/**
	 * Flipped only when displayPanel finds the panel hidden, and read by panelActivate to pick a
	 * direction. The first skip turns false into true and moves next; the following skip turns
	 * true into false and moves previous, so forward and backward passes alternate.
	 */
	boolean panelAlreadyVisited = false;

	/**
	 * When selected at validation, only this flag is stored and every other adaptor key written by
	 * persistData is deleted.
	 */
	protected JCheckBox installButDoNotConfigureCheckBox;
	/**
	 * The first box is the master switch for the three role boxes; the call-me box has no
	 * listener, so its state reaches the store only through persistData.
	 */
	protected JCheckBox enableDialOutCheckBox, enableDialOutForHostCheckBox,
			enableDialOutForPresenterCheckBox,
			enableDialOutForParticipantCheckBox, enableCallMeDialogCheckBox;
	/**
	 * Host, port, web id and recording download login are required by validateData; the download
	 * URL is never checked and may be left empty.
	 */
	protected JTextField host_Name_TB, port_Number_TB, web_Id_TB,
			recording_Download_Login_TB, download_URL_TB;
	/**
	 * Each pair holds a value and its confirmation; panelActivate fills both fields of a pair from
	 * the same decrypted stored value, so a reloaded pair always matches.
	 */
	protected JPasswordField password_TB, confirm_Password_TB,
			download_Password_TB, download_confirm_Password_TB;
	/**
	 * Item order is tied to the switch in persistData and to countryPatternIndex: list index i
	 * maps to the i-th pattern, e.g. index 3 to "^FRA.*".
	 */
	protected JComboBox<String> country_code_List;
	protected JLabel documentLabel;

	public TelePremiereNAAdaptorPanel(Panel panel, InstallerFrame parent,
			GUIInstallData installData, Resources resources, Log log)
			throws Exception {

		// The IzPanelLayout passed to the base class is replaced right away by a BorderLayout, yet
		// getLayoutHelper().completeLayout() is still called at the end of the constructor.
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("mailsettingspanel constructor method start");
		setLayout(new BorderLayout());

		// The left panel takes WEST, the scrollable form takes EAST and a vertical separator takes
		// CENTER.
		final JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);

		final JPanel outerJPanel = new JPanel();
		outerJPanel.setLayout(new GridBagLayout());

		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		final JScrollPane outerPanelScrollPane = new JScrollPane(outerJPanel);
		outerJPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		outerPanelScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
				5));
		outerPanelScrollPane.setAlignmentX(Component.CENTER_ALIGNMENT);
		add(outerPanelScrollPane, BorderLayout.EAST);

		// Turning off horizontal scrolling limits the form to vertical scrolling; BorderLayout
		// stretches the EAST component to the panel's full height, so only the 600 pixel preferred
		// width has an effect.
		outerPanelScrollPane.setPreferredSize(new Dimension(600, 100));
		outerPanelScrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		final JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
		add(separator, BorderLayout.CENTER);

		// Long labels are prefixed with an HTML body fixed at 420 pixels so Swing wraps their
		// text, e.g. "<html><body style='width: 420px'>" followed by the message.
		String htmlWidth = "<html><body style='width: ", htmlWidthEnd = "px'>";

		final JLabel PremiereNALabel1 = LabelFactory.create(htmlWidth
				+ "420" + htmlWidthEnd + getString("PremiereNAPanel.Label1"),
				JLabel.LEADING);
		Font boldFont;
		// Keeps the label's current size and only adds bold; section headings get the same
		// treatment further down.
		boldFont = new Font("", Font.BOLD, PremiereNALabel1.getFont().getSize());
		PremiereNALabel1.setFont(boldFont);

		final JLabel PremiereNALabel2 = LabelFactory.create(htmlWidth
				+ "420" + htmlWidthEnd + getString("PremiereNAPanel.Label2"),
				JLabel.LEADING);

		// Checkbox for Install But Do Not Configure
		installButDoNotConfigureCheckBox = new JCheckBox(
				getString("PremiereNAPanel.installButDoNotConfigure"));

		final JLabel PremiereNALabel3 = LabelFactory.create(
				getString("Dialout.capabilities"), JLabel.LEADING);

		// Only the master and the three role checkboxes register this panel as their
		// ActionListener.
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

		// Description labels carry the info icon from the installer resources next to their
		// wrapped text.
		final JLabel PremiereNALabel4 = LabelFactory.create(
				htmlWidth + "420" + htmlWidthEnd
						+ getString("Dialout.description"), getResources()
						.getImageIcon("info.png", "info.png"), JLabel.LEADING);

		final JLabel PremiereNALabel5 = LabelFactory.create(
				getString("PremiereNAPanel.Label3"), JLabel.LEADING);

		// A trailing "*" marks the fields validateData requires; the download URL label has none.
		final JLabel PremiereNALabel6 = LabelFactory.create(
				getString("PREMIERE_HOST") + "*", JLabel.LEADING);
		host_Name_TB = new JTextField(20);

		final JLabel PremiereNALabel7 = LabelFactory.create(htmlWidth
				+ "420" + htmlWidthEnd + getString("PREMIERE_HOST.description"), getResources()
				.getImageIcon("info.png", "info.png"), JLabel.LEADING);

		final JLabel PremiereNALabel8 = LabelFactory.create(
				getString("PREMIERE_PORT") + "*", JLabel.LEADING);
		port_Number_TB = new JTextField(20);

		final JLabel PremiereNALabel9 = LabelFactory.create(htmlWidth
				+ "420" + htmlWidthEnd + getString("PREMIERE_PORT.description"), JLabel.LEADING);

		final JLabel PremiereNALabel10 = LabelFactory.create(
				getString("PREMIERE_WEB_ID") + "*", JLabel.LEADING);
		web_Id_TB = new JTextField(20);

		final JLabel PremiereNALabel11 = LabelFactory.create(htmlWidth
				+ "420" + htmlWidthEnd + getString("PREMIERE_WEB_ID.description"), getResources()
				.getImageIcon("info.png", "info.png"), JLabel.LEADING);

		final JLabel PremiereNALabel12 = LabelFactory.create(getString("PREMIERE_PASSWORD") + "*",
				JLabel.LEADING);
		password_TB = new JPasswordField(20);
		final JLabel PremiereNALabel13 = LabelFactory.create(getString("confirmpassword") + "*", JLabel.LEADING);
		confirm_Password_TB = new JPasswordField(20);

		final JLabel PremiereNALabel14 = LabelFactory.create(htmlWidth
				+ "420" + htmlWidthEnd + getString("PREMIERE_PASSWORD.description"), getResources()
				.getImageIcon("info.png", "info.png"), JLabel.LEADING);

		final JLabel PremiereNALabel15 = LabelFactory.create(getString("PREMIERE_DOWNLOAD_LOGIN") + "*",
				JLabel.LEADING);
		recording_Download_Login_TB = new JTextField(20);

		final JLabel PremiereNALabel16 = LabelFactory.create(htmlWidth
				+ "420" + htmlWidthEnd + getString("PREMIERE_DOWNLOAD_LOGIN.description"), getResources()
				.getImageIcon("info.png", "info.png"), JLabel.LEADING);

		final JLabel PremiereNALabel17 = LabelFactory.create(getString("PREMIERE_DOWNLOAD_PASSWORD") + "*",
				JLabel.LEADING);
		download_Password_TB = new JPasswordField(20);
		final JLabel PremiereNALabel18 = LabelFactory.create(getString("confirmpassword") + "*", JLabel.LEADING);
		download_confirm_Password_TB = new JPasswordField(20);

		final JLabel PremiereNALabel19 = LabelFactory.create(htmlWidth
				+ "420" + htmlWidthEnd + getString("PREMIERE_DOWNLOAD_PASSWORD.description"), getResources()
				.getImageIcon("info.png", "info.png"), JLabel.LEADING);

		final JLabel PremiereNALabel20 = LabelFactory.create(getString("PREMIERE_DOWNLOAD_URL"), JLabel.LEADING);
		download_URL_TB = new JTextField(20);

		final JLabel PremiereNALabel21 = LabelFactory.create(htmlWidth
				+ "420" + htmlWidthEnd + getString("PREMIERE_DOWNLOAD_URL.description"), getResources()
				.getImageIcon("info.png", "info.png"), JLabel.LEADING);

		final JLabel PremiereNALabel22 = LabelFactory.create(getString("PREMIERE_UV_COUNTRY_CODE") + "*",
				JLabel.LEADING);
		// Display strings come from resource lookups on country codes, so they can be localized,
		// while their positions stay fixed for the index-based mapping in persistData.
		String[] countryCode = { getString("USA"), getString("GBR"),
				getString("DNK"), getString("FRA"), getString("DEU"),
				getString("IRL"), getString("ITA"), getString("NLD"),
				getString("ESP"), getString("SWE") };
		country_code_List = new JComboBox<String>(countryCode);

		// First row.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// One GridBagConstraints object is reused for every add, so fill, weightx and any field
		// not reset in a row carry into the next. Labels sit in column 0 with width 1, inputs sit
		// at column 1 spanning 2 with a 100 pixel left inset, and headings and descriptions span
		// all 3 columns.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		// Rows are placed in gridy order from 0 to 28; inserting a row means shifting gridy for
		// every row after it.
		outerJPanel.add(PremiereNALabel1, gridBagConstraints);

		// Second row.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		outerJPanel.add(PremiereNALabel2, gridBagConstraints);

		// Third row.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		outerJPanel.add(installButDoNotConfigureCheckBox, gridBagConstraints);

		// Fourth row.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(20, 0, 0, 0);
		boldFont = new Font("", Font.BOLD, PremiereNALabel3.getFont().getSize());
		PremiereNALabel3.setFont(boldFont);
		outerJPanel.add(PremiereNALabel3, gridBagConstraints);

		// Fifth row.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0); // gutter between
																// outerJPanel
																// and the
																// space
		enableDialOutCheckBox.setSelected(true);
		// All dial-out boxes start selected; panelActivate overrides them from stored values
		// whenever the panel is shown.
		outerJPanel.add(enableDialOutCheckBox, gridBagConstraints);

		// Sixth row.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0); // gutter between
																// outerJPanel
																// and the
																// space
		enableDialOutForHostCheckBox.setSelected(true);
		outerJPanel.add(enableDialOutForHostCheckBox, gridBagConstraints);

		// Seventh row.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0); // gutter between
																// outerJPanel
																// and the
																// space
		enableDialOutForPresenterCheckBox.setSelected(true);
		outerJPanel.add(enableDialOutForPresenterCheckBox, gridBagConstraints);

		// Eighth row.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0); // gutter between
																// outerJPanel
																// and the
																// space
		enableDialOutForParticipantCheckBox.setSelected(true);
		outerJPanel.add(enableDialOutForParticipantCheckBox, gridBagConstraints);

		// Ninth row.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0); // gutter between
																// outerJPanel
																// and the
																// space
		enableCallMeDialogCheckBox.setSelected(true);
		outerJPanel.add(enableCallMeDialogCheckBox, gridBagConstraints);

		// Tenth row.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 3;
		// weightx is not set here, so it keeps the 1.0 from the row above.
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		outerJPanel.add(PremiereNALabel4, gridBagConstraints);

		// Eleventh row.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = 3;
		// weightx of 3.0 applies until a later row resets it to 1.0.
		gridBagConstraints.weightx = 3.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0); // gutter between
																// outerJPanel
																// and the space
		boldFont = new Font("", Font.BOLD, PremiereNALabel5.getFont().getSize());
		PremiereNALabel5.setFont(boldFont);
		outerJPanel.add(PremiereNALabel5, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		outerJPanel.add(PremiereNALabel6, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(5, 100, 0, 0);
		// The 100 pixel left inset pushes each input away from its label in column 0.
		outerJPanel.add(host_Name_TB, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 12;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		outerJPanel.add(PremiereNALabel7, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 13;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		outerJPanel.add(PremiereNALabel8, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 13;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10, 100, 0, 0);
		outerJPanel.add(port_Number_TB, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 14;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 3.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		outerJPanel.add(PremiereNALabel9, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 15;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		outerJPanel.add(PremiereNALabel10, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 15;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10, 100, 0, 0);
		outerJPanel.add(web_Id_TB, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 16;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 3.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		outerJPanel.add(PremiereNALabel11, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 17;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		outerJPanel.add(PremiereNALabel12, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 17;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10, 100, 0, 0);
		outerJPanel.add(password_TB, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 18;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		outerJPanel.add(PremiereNALabel13, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 18;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10, 100, 0, 0);
		outerJPanel.add(confirm_Password_TB, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 19;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		outerJPanel.add(PremiereNALabel14, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 20;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		outerJPanel.add(PremiereNALabel15, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 20;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10, 100, 0, 0);
		outerJPanel.add(recording_Download_Login_TB, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 21;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		outerJPanel.add(PremiereNALabel16, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 22;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		outerJPanel.add(PremiereNALabel17, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 22;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10, 100, 0, 0);
		outerJPanel.add(download_Password_TB, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 23;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		outerJPanel.add(PremiereNALabel18, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 23;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10, 100, 0, 0);
		outerJPanel.add(download_confirm_Password_TB, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 24;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		outerJPanel.add(PremiereNALabel19, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 25;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		outerJPanel.add(PremiereNALabel20, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 25;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10, 100, 0, 0);
		outerJPanel.add(download_URL_TB, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 26;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		outerJPanel.add(PremiereNALabel21, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 27;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		outerJPanel.add(PremiereNALabel22, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 27;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10, 100, 0, 0);
		outerJPanel.add(country_code_List, gridBagConstraints);

		//Twenty ninth row
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 28;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1.0;
		// A 40 pixel top inset separates the documentation link from the form.
		gridBagConstraints.insets = new Insets(40, 0, 0, 0);
		// The anchor in the HTML only styles the text; clicks are handled by the mouse listener
		// added below, not by the label.
		documentLabel = LabelFactory.create("<html><b>" + getString("doclink")
				+ "<a href= \" http://docs.example/go/documentation_en \">"
				+ getString("documentHyperlink")+ "</a></html>", JLabel.LEADING);
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		documentLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				try {
					// Desktop.browse opens the default browser; any failure, including a platform
					// without desktop support, is caught and only logged, so the panel stays
					// usable.
					Desktop.getDesktop().browse(
							new URI(
									"http://docs.example/go/documentation_en"));
				} catch (Exception e2) {
					logger.error("Document Label as hyperlink threw error");
				}
			}
		});
		outerJPanel.add(documentLabel, gridBagConstraints);

		// Runs after every component has been added to the form.
		getLayoutHelper().completeLayout();
		logger.info("PriemereNAAdptorPanel constructor method end");

	}

	/**
	 * Runs each time the installer reaches this panel. It loads stored values into the form when
	 * the panel is shown, or moves on when it is hidden.
	 */
	@Override
	public void panelActivate() {

		// Must run first: it sets showPanel and may flip panelAlreadyVisited, and both are read
		// just below.
		displayPanel();

		if (showPanel) {
			logger.info("panelActivate method start");

			try {

				// Tests use contains: the install flag is selected only when the value contains
				// "true", while each dial-out box is selected unless its value contains "false",
				// so an empty value selects it. If a lookup returns null, contains throws, the
				// catch logs the error, and every later field keeps its previous content.
				if ((propertyValuesDataHandler.getValueForSectionAndCommonName(
						"premierena", "Install_But_Do_Not_Configure", false))
						.contains("true")) {
					installButDoNotConfigureCheckBox.setSelected(true);
				} else {
					installButDoNotConfigureCheckBox.setSelected(false);
				}

				if ((propertyValuesDataHandler.getValueForSectionAndCommonName(
						"premierena", "dial-out", false)).contains("false")) {
					enableDialOutCheckBox.setSelected(false);
				} else {
					enableDialOutCheckBox.setSelected(true);
				}

				if ((propertyValuesDataHandler.getValueForSectionAndCommonName(
						"premierena", "host", false)).contains("false")) {
					enableDialOutForHostCheckBox.setSelected(false);
				} else {
					enableDialOutForHostCheckBox.setSelected(true);
				}

				if ((propertyValuesDataHandler.getValueForSectionAndCommonName(
						"premierena", "presenter", false)).contains("false")) {
					enableDialOutForPresenterCheckBox.setSelected(false);
				} else {
					enableDialOutForPresenterCheckBox.setSelected(true);
				}

				if ((propertyValuesDataHandler.getValueForSectionAndCommonName(
						"premierena", "participant", false))
						.contains("false")) {
					enableDialOutForParticipantCheckBox.setSelected(false);
				} else {
					enableDialOutForParticipantCheckBox.setSelected(true);
				}

				if ((propertyValuesDataHandler.getValueForSectionAndCommonName(
						"premierena", "auto-call-me-dialog", false))
						.contains("false")) {
					enableCallMeDialogCheckBox.setSelected(false);
				} else {
					enableCallMeDialogCheckBox.setSelected(true);
				}

				// Plain text fields are filled with the stored strings as they are.
				host_Name_TB.setText(propertyValuesDataHandler
						.getValueForSectionAndCommonName("premierena",
								"PREMIERE_HOST", false));
				port_Number_TB.setText(propertyValuesDataHandler
						.getValueForSectionAndCommonName("premierena",
								"PREMIERE_PORT", false));
				web_Id_TB.setText(propertyValuesDataHandler
						.getValueForSectionAndCommonName("premierena",
								"PREMIERE_WEB_ID", false));
				// Passwords are stored encrypted by persistData and decrypted here before display.
				password_TB
						.setText(PropertyConstants
								.decryptProperties(propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"premierena",
												"PREMIERE_PASSWORD", false)));
				confirm_Password_TB
						.setText(PropertyConstants
								.decryptProperties(propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"premierena",
												"PREMIERE_PASSWORD", false)));

				recording_Download_Login_TB
						.setText(propertyValuesDataHandler
								.getValueForSectionAndCommonName("premierena",
										"PREMIERE_DOWNLOAD_LOGIN", false));
				download_Password_TB
						.setText(PropertyConstants
								.decryptProperties(propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"premierena",
												"PREMIERE_DOWNLOAD_PASSWORD",
												false)));
				download_confirm_Password_TB
						.setText(PropertyConstants
								.decryptProperties(propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"premierena",
												"PREMIERE_DOWNLOAD_PASSWORD",
												false)));
				// Only a stored URL that is non-null and not empty is shown; an empty one gives
				// the default.
				if ((propertyValuesDataHandler
						.getValueForSectionAndCommonName("premierena",
								"PREMIERE_DOWNLOAD_URL", false)) != null
						&& !"".equals(propertyValuesDataHandler
								.getValueForSectionAndCommonName("premierena",
										"PREMIERE_DOWNLOAD_URL", false)))
					download_URL_TB
							.setText((propertyValuesDataHandler
									.getValueForSectionAndCommonName(
											"premierena",
											"PREMIERE_DOWNLOAD_URL", false)));
				else
					download_URL_TB.setText("https://ww5.premconf.com/audio/");

				// The stored country code is compared with the localized display strings in the
				// list, while persistData writes patterns such as "^USA.*"; such a pattern is
				// mapped back to its list position on reload.
				String strCountryCode = propertyValuesDataHandler
						.getValueForSectionAndCommonName("premierena",
								"PREMIERE_UV_COUNTRY_CODE", false);
				// "!=" compares references: an empty country code that is a distinct
				// String instance reaches setSelectedItem, which leaves the selection unchanged
				// when no list item equals it.
				if (strCountryCode != null && strCountryCode != "") {
					// This first tries to match a stored localized display string. A pattern then
					// overrides it, e.g. "^ITA.*" matches no display string, countryPatternIndex
					// returns 6 and the seventh item is selected.
					country_code_List.setSelectedItem(strCountryCode);
					int countryIndex = countryPatternIndex(strCountryCode);
					if (countryIndex >= 0) {
						country_code_List.setSelectedIndex(countryIndex);
					}
				} else {
					country_code_List.setSelectedItem(1);

				}
			} catch (Exception exception) {
				// Any failure while loading stops the remaining field updates but still lets the
				// panel show.
				logger.error("panelActivate threw exception"
						+ exception.getMessage(), exception);
			}
			logger.info("panelActivate method end");

		} else {
			// Relies on the alternation of panelAlreadyVisited set in displayPanel: true after an
			// odd number of skips moves next, false moves previous.
			if (panelAlreadyVisited) {
				parent.navigateNext();
			} else {
				// If not showing panel and not visited, take back to its
				// previous screen.
				parent.navigatePrevious();
			}
		}

	}

	/**
	 * Returns the list position of a country pattern written by persistData, or -1 if none
	 * matches; the order must match the switch in persistData.
	 */
	private static int countryPatternIndex(String pattern) {
		// Matching uses exact string equality, so "^ita.*" or "USA" returns -1 and the selection
		// made above stands.
		String[] patterns = { "^USA.*", "^GBR.*", "^DNK.*", "^FRA.*",
				"^DEU.*", "^IRL.*", "^ITA.*", "^NLD.*", "^ESP.*", "^SWE.*" };
		for (int i = 0; i < patterns.length; i++) {
			if (patterns[i].equals(pattern)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Decides whether the panel is shown. It requires checkComponents("install_premierena") to
	 * succeed and the common INSTALLER_PROCESSING value to contain "true"; an exception in either
	 * lookup is logged and treated as hidden.
	 */
	private void displayPanel() {
		logger.info("displayPanel method start" + panelAlreadyVisited);

		boolean returnedValue = false;
		try {
			if (propertyValuesDataHandler
					.checkComponents("install_premierena")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")) {
				returnedValue = true;
			}
		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}
		if (!returnedValue) {
			// Flips rather than sets, so each hidden activation reverses the direction
			// panelActivate navigates.
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		} else {
			showPanel = true;
		}

		logger.info("displayPanel method end");
	}

	/**
	 * Called on Next. It returns true without checks when the panel is hidden, stores only the
	 * install flag when install-but-do-not-configure is selected, and otherwise validates before
	 * persisting.
	 */
	@Override
	public boolean isValidated() {

		if (showPanel) {
			logger.info("isValidated method start");
			try {
				if (installButDoNotConfigureCheckBox.isSelected()) {
					// Always writes "true" here, because this branch runs only when the box is
					// selected.
					propertyValuesDataHandler.setValue("premierena",
							"Install_But_Do_Not_Configure", String
									.valueOf(installButDoNotConfigureCheckBox
											.isSelected()));
					// Deletes every key persistData writes except the install flag just stored, so
					// no earlier configuration survives.
					removePersistedData();
					return true;
				}
				if (validateData()) {
					// persistData catches its own exceptions, so a failed write still returns true
					// below; the catch here covers only failures in the steps before it.
					persistData();
				} else {
					logger.info("isValidated method end");
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("isValidated threw exception -" + e.getMessage());
				logger.info("isValidated method end");
				return false;
			}
			logger.info("isValidated method end");
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Checks required fields in a fixed order: host, port, web id, download login, then both
	 * password pairs, then the port number. The first failure shows its message and returns false,
	 * e.g. with host and port both empty only the host message appears.
	 */
	private boolean validateData() {
		logger.info("validateData method start");
		// The trimmed-length test is what rejects empty and blank input, e.g. "   " trims to
		// length 0.
		if (host_Name_TB != null && host_Name_TB.getText() != null
				&& host_Name_TB.getText() != ""
				&& host_Name_TB.getText().trim().length() != 0) { // host compulsory
			if (port_Number_TB != null && port_Number_TB.getText() != null
					&& port_Number_TB.getText() != ""
					&& port_Number_TB.getText().trim().length() != 0) { // port
																					// compulsory
				if (web_Id_TB != null
						&& web_Id_TB.getText() != null
						&& web_Id_TB.getText() != ""
						&& web_Id_TB.getText().trim().length() != 0) {
					if (recording_Download_Login_TB != null
							&& recording_Download_Login_TB.getText() != null
							&& recording_Download_Login_TB.getText() != ""
							&& recording_Download_Login_TB.getText().trim().length() != 0) { // download login
																					// compulsory
						if(!validatePassword()){
							return false;
						}
						if (!validateDownloadPassword()) {
							return false;
						}
						// The port is trimmed before validateNumber, but persistData stores the
						// untrimmed text.
						if(!validateNumber(port_Number_TB.getText().trim()))
							return false;
					} else {
						validateRequiredField(getString("ValuesRequired_Title"), getString("PREMIERE_DOWNLOAD_LOGIN"));
						return false;
					}
				} else {
					validateRequiredField(getString("ValuesRequired_Title"), getString("PREMIERE_WEB_ID"));
					return false;
				}
			} else {
				validateRequiredField(getString("ValuesRequired_Title"), getString("PREMIERE_PORT"));
				return false;
			}
		} else {
			validateRequiredField(getString("ValuesRequired_Title"), getString("PREMIERE_HOST"));
			return false;
		}

		logger.info("validateData method end");
		return true;

	}
	/**
	 * Rejects a blank password or a blank confirmation with a required-field message, and a
	 * mismatch with PasswordsDoNotMatch. The compared values are untrimmed, so "abc" and "abc " do
	 * not match.
	 */
	private boolean validatePassword() {
		logger.info("validatePassword method start");
		if (password_TB != null && password_TB.getText() != null
				&& password_TB.getText() != ""
				&& password_TB.getText().trim().length() != 0) { // code to validate password
			if (confirm_Password_TB != null && confirm_Password_TB.getText() != null
					&& confirm_Password_TB.getText() != ""
					&& confirm_Password_TB.getText().trim().length() != 0) { // confirm
																				// password
																				// compulsory
				
				if (!validatePasswordConfirm(password_TB.getText(), confirm_Password_TB.getText())) {
					emitError(getString("ValuesRequired_Title"),
										getString("PasswordsDoNotMatch"));
					
				} else {
					logger.info("validatePassword method end");
					return true;	
				}
			} else {
				validateRequiredField(getString("ValuesRequired_Title"), getString("confirmpassword"));
				}
		} else {
			validateRequiredField(getString("ValuesRequired_Title"), getString("PREMIERE_PASSWORD"));
		}
		return false;
	}

	/**
	 * Follows the same checks as validatePassword for the download pair. A mismatch uses the
	 * PremiereNAPanel_ValuesRequired_Title key, and a blank confirmation goes through emitError
	 * instead of validateRequiredField.
	 */
	private boolean validateDownloadPassword() {
		logger.info("validateDownloadPassword method start");
		if (download_Password_TB != null && download_Password_TB.getText() != null
				&& download_Password_TB.getText() != ""
				&& download_Password_TB.getText().trim().length() != 0) { // code to validate password
			if (download_confirm_Password_TB != null && download_confirm_Password_TB.getText() != null
					&& download_confirm_Password_TB.getText() != ""
					&& download_confirm_Password_TB.getText().trim().length() != 0) { // confirm
																				// password
																				// compulsory
				if (!validatePasswordConfirm(download_Password_TB.getText(), download_confirm_Password_TB.getText())) {
					emitError(getString("PremiereNAPanel_ValuesRequired_Title"),
										getString("PasswordsDoNotMatch"));
				} else{
					logger.info("validateDownloadPassword method end");
					return true;
				}
			} else {
				emitError(getString("ValuesRequired_Title"), getString("confirmpassword"));
			}
		} else {
			validateRequiredField(getString("ValuesRequired_Title"), getString("PREMIERE_DOWNLOAD_PASSWORD"));
		}
		return false;
	}

	/**
	 * Returns true only for equal non-null strings: "abc"/"abc" gives true, "abc"/"abd" gives
	 * false, and "abc"/null, null/"abc" or null/null all give false.
	 */
	public static boolean validatePasswordConfirm(String psw,
			String confirmPsw) {
		logger.info("validatePasswordConfirm method start");
		boolean passwordsMatch = true;
		if (psw == null && confirmPsw == null) {
			passwordsMatch = false;
		} else if (psw != null) {
			if (!psw.equals(confirmPsw)) {
				passwordsMatch = false;
			}
		} else {
			passwordsMatch = false;
		}
		logger.info("validatePasswordConfirm method end");
		return passwordsMatch;
	}

	/**
	 * Writes the whole adaptor configuration in one pass: form values, checkbox states and fixed
	 * option values. Any exception is logged and swallowed, and the keys written before it stay
	 * written.
	 */
	private void persistData() {

		logger.info("persistData method start");

		try {
			propertyValuesDataHandler.setValue("premierena", "enable_adaptor",
					"true");
			// Always writes "false", because isValidated returns before reaching persistData when
			// this box is selected.
			propertyValuesDataHandler.setValue("premierena",
					"Install_But_Do_Not_Configure", String
							.valueOf(installButDoNotConfigureCheckBox
									.isSelected()));
			propertyValuesDataHandler.setValue("premierena", "dial-out", String
					.valueOf(enableDialOutCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("premierena", "host", String
					.valueOf(enableDialOutForHostCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("premierena", "presenter", String
					.valueOf(enableDialOutForPresenterCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("premierena", "participant",
					String.valueOf(enableDialOutForParticipantCheckBox
							.isSelected()));
			propertyValuesDataHandler.setValue("premierena",
					"auto-call-me-dialog",
					String.valueOf(enableCallMeDialogCheckBox.isSelected()));
			// The options from here down to conference-options are not on the form and always get
			// these fixed values.
			propertyValuesDataHandler.setValue("premierena", "dial-out-by-user",
					"false");
			propertyValuesDataHandler.setValue("premierena", "hang-up", "true");
			propertyValuesDataHandler.setValue("premierena",
					"remove-selected-user-enable-hangup", "true");
			propertyValuesDataHandler
					.setValue("premierena", "hold-user", "true");
			propertyValuesDataHandler.setValue("premierena", "mute-conference",
					"false");
			propertyValuesDataHandler.setValue("premierena", "volume-control",
					"true");
			propertyValuesDataHandler.setValue("premierena", "audience", "false");
			propertyValuesDataHandler.setValue("premierena", "token-merge",
					"true");
			propertyValuesDataHandler.setValue("premierena", "breakout-room",
					"false");
			propertyValuesDataHandler.setValue("premierena",
					"web-audio-breakouts", "true");
			propertyValuesDataHandler.setValue("premierena",
					"auto-start-conference", "false");
			propertyValuesDataHandler.setValue("premierena",
					"auto-stop-conference", "false");
			propertyValuesDataHandler.setValue("premierena",
					"call-selected-user", "true");
			propertyValuesDataHandler.setValue("premierena", "video-end-point",
					"false");
			propertyValuesDataHandler.setValue("premierena",
					"multiple-dialin-numbers", "true");
			propertyValuesDataHandler.setValue("premierena",
					"conference-options", "false");
			// A CONNECT_INSTALL_TYPE containing "hosted" gives number-mask "true" and hint format
			// "E164"; any other value gives "false" and "US". A null install type throws into the
			// catch below.
			if ((propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "CONNECT_INSTALL_TYPE", false)).contains("hosted")) {
				propertyValuesDataHandler.setValue("premierena", "number-mask",
						"true");
			} else {
				propertyValuesDataHandler.setValue("premierena", "number-mask",
						"false");
			}
			if ((propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "CONNECT_INSTALL_TYPE", false)).contains("hosted")) {
				propertyValuesDataHandler.setValue("premierena",
						"telephone-number-hint-format", "E164");
			} else {
				propertyValuesDataHandler.setValue("premierena",
						"telephone-number-hint-format", "US");
			}

			propertyValuesDataHandler.setValue("premierena", "PREMIERE_HOST",
					host_Name_TB.getText());
			propertyValuesDataHandler.setValue("premierena", "PREMIERE_PORT",
					port_Number_TB.getText());
			propertyValuesDataHandler.setValue("premierena", "PREMIERE_WEB_ID",
					web_Id_TB.getText());
			// Stored encrypted; panelActivate decrypts the same key.
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_PASSWORD",
					PropertyConstants.encryptProperties(password_TB.getText()));
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_DOWNLOAD_LOGIN",
					recording_Download_Login_TB.getText());
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_DOWNLOAD_PASSWORD",
					PropertyConstants.encryptProperties(download_Password_TB.getText()));

			// Stored as typed and possibly empty; panelActivate then shows the built-in default
			// URL instead.
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_DOWNLOAD_URL", download_URL_TB.getText());

			// The values from here on are fixed constants, written the same way on every run.
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_MAX_DOWNLOAD_TRIES", "1440");
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_REPORT_INTERVAL", "600000");
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_PING_INTERVAL", "60000");
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_TELEPHONY_TIMEOUT", "10000");
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_MAX_CONNECTION_TRIES", "3");
			String strCountryCode = null;
			// getSelectedIndex returns -1 when nothing is selected, which falls to the default and
			// stores "^USA.*".
			int selectedItem = country_code_List.getSelectedIndex();
			switch (selectedItem) {
			case 0:
				strCountryCode = "^USA.*";
				break;
			case 1:
				strCountryCode = "^GBR.*";
				break;
			case 2:
				strCountryCode = "^DNK.*";
				break;
			case 3:
				strCountryCode = "^FRA.*";
				break;
			case 4:
				strCountryCode = "^DEU.*";
				break;
			case 5:
				strCountryCode = "^IRL.*";
				break;
			case 6:
				strCountryCode = "^ITA.*";
				break;
			case 7:
				strCountryCode = "^NLD.*";
				break;
			case 8:
				strCountryCode = "^ESP.*";
				break;
			case 9:
				strCountryCode = "^SWE.*";
				break;
			default:
				strCountryCode = "^USA.*";
				break;

			}

			logger.info("PREMIERE_UV_COUNTRY_CODE" + strCountryCode);
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_UV_COUNTRY_CODE", strCountryCode);
			propertyValuesDataHandler.setValue("premierena", "PREMIERE_EMEA",
					"No");
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_DEBUG_ALL", "True");
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_TALKER_MESSAGE_THROTTLE_THRESHOLD", "1000");
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_ERROR_NOTIFIER_TIMEOUT", "120");
			propertyValuesDataHandler.setValue("premierena",
					"PREMIERE_DISABLE_DIALOUT", "false");
			propertyValuesDataHandler.setValue("premierena", "MAX_SUB_CONFS",
					"9");
			propertyValuesDataHandler.setValue("premierena",
					"MAX_USERS_PER_SUB_CONF", "200");

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("persistData threw exception -" + e.getMessage());
		}

		logger.info("persistData method end");

	}

	/**
	 * Deletes every adaptor key persistData writes except Install_But_Do_Not_Configure, then calls
	 * setLatestMapInPropertyValuesXML. Any exception stops the remaining deletions and is only
	 * logged.
	 */
	private void removePersistedData() {
		logger.info("removePersistedData method start");

		try {
			propertyValuesDataHandler.deleteKey("premierena", "enable_adaptor");
			propertyValuesDataHandler.deleteKey("premierena", "dial-out");
			propertyValuesDataHandler.deleteKey("premierena", "host");
			propertyValuesDataHandler.deleteKey("premierena", "presenter");
			propertyValuesDataHandler.deleteKey("premierena", "participant");
			propertyValuesDataHandler
					.deleteKey("premierena", "auto-call-me-dialog");
			propertyValuesDataHandler.deleteKey("premierena", "dial-out-by-user");
			propertyValuesDataHandler.deleteKey("premierena", "hang-up");
			propertyValuesDataHandler.deleteKey("premierena",
					"remove-selected-user-enable-hangup");
			propertyValuesDataHandler.deleteKey("premierena", "hold-user");
			propertyValuesDataHandler.deleteKey("premierena", "mute-conference");
			propertyValuesDataHandler.deleteKey("premierena", "volume-control");
			propertyValuesDataHandler.deleteKey("premierena", "audience");
			propertyValuesDataHandler.deleteKey("premierena", "token-merge");
			propertyValuesDataHandler.deleteKey("premierena", "breakout-room");
			propertyValuesDataHandler.deleteKey("premierena", "web-audio-breakouts");
			propertyValuesDataHandler
					.deleteKey("premierena", "auto-start-conference");
			propertyValuesDataHandler
					.deleteKey("premierena", "auto-stop-conference");
			propertyValuesDataHandler
					.deleteKey("premierena", "call-selected-user");
			propertyValuesDataHandler
					.deleteKey("premierena", "video-end-point");
			propertyValuesDataHandler.deleteKey("premierena",
					"multiple-dialin-numbers");
			propertyValuesDataHandler
					.deleteKey("premierena", "conference-options");
			propertyValuesDataHandler.deleteKey("premierena", "number-mask");
			propertyValuesDataHandler.deleteKey("premierena",
					"telephone-number-hint-format");
			propertyValuesDataHandler.deleteKey("premierena", "PREMIERE_HOST");
			propertyValuesDataHandler.deleteKey("premierena", "PREMIERE_PORT");
			propertyValuesDataHandler.deleteKey("premierena", "PREMIERE_WEB_ID");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_PASSWORD");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_DOWNLOAD_LOGIN");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_DOWNLOAD_PASSWORD");

			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_DOWNLOAD_URL");

			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_MAX_DOWNLOAD_TRIES");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_REPORT_INTERVAL");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_PING_INTERVAL");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_TELEPHONY_TIMEOUT");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_MAX_CONNECTION_TRIES");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_UV_COUNTRY_CODE");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_EMEA");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_DEBUG_ALL");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_TALKER_MESSAGE_THROTTLE_THRESHOLD");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_ERROR_NOTIFIER_TIMEOUT");
			propertyValuesDataHandler.deleteKey("premierena",
					"PREMIERE_DISABLE_DIALOUT");
			propertyValuesDataHandler.deleteKey("premierena",
					"MAX_SUB_CONFS");
			propertyValuesDataHandler.deleteKey("premierena",
					"MAX_USERS_PER_SUB_CONF");

			// Only this path in the class calls setLatestMapInPropertyValuesXML; persistData and
			// actionPerformed only call setValue.
			propertyValuesDataHandler.setLatestMapInPropertyValuesXML();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("removePersistedData threw exception -" + e.getMessage());
		}
		logger.info("removePersistedData method end");
	}

	/**
	 * Dispatches on the event source by identity; the four tests are separate ifs, but each event
	 * has one source, so at most one branch runs.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if ((e.getSource() == enableDialOutCheckBox)) {
			try {
				// The master box writes dial-out and all three role keys to its own state at once,
				// before any validation.
				propertyValuesDataHandler.setValue("premierena", "dial-out",
						String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("premierena", "host",
						String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("premierena", "presenter",
						String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("premierena", "participant",
						String.valueOf(enableDialOutCheckBox.isSelected()));
			} catch (Exception e1) {
				logger.error("actionPerformed threw exception -"
						+ e1.getMessage());
			}
			// The role boxes follow the master: unchecking disables and clears them, checking
			// enables and selects them. setSelected does not fire action events, so the role
			// branches below do not run; their keys were already written above.
			enableDialOutForHostCheckBox.setEnabled(enableDialOutCheckBox
					.isSelected());
			enableDialOutForHostCheckBox.setSelected(enableDialOutCheckBox
					.isSelected());
			enableDialOutForPresenterCheckBox.setEnabled(enableDialOutCheckBox
					.isSelected());

			enableDialOutForPresenterCheckBox.setSelected(enableDialOutCheckBox
					.isSelected());
			enableDialOutForParticipantCheckBox
					.setEnabled(enableDialOutCheckBox.isSelected());

			enableDialOutForParticipantCheckBox
					.setSelected(enableDialOutCheckBox.isSelected());
		}

		if (e.getSource() == enableDialOutForHostCheckBox) {
			try {
				// Each role box writes only its own key; persistData later rewrites the same keys
				// from the checkbox states.
				propertyValuesDataHandler.setValue("premierena", "host",
						String.valueOf(enableDialOutForHostCheckBox
								.isSelected()));
			} catch (Exception e2) {
				logger.error("actionPerformed threw exception -"
						+ e2.getMessage());
				e2.printStackTrace();
			}
		}
		if (e.getSource() == enableDialOutForPresenterCheckBox) {
			try {
				propertyValuesDataHandler
						.setValue(
								"premierena",
								"presenter",
								String.valueOf(enableDialOutForPresenterCheckBox
										.isSelected()));
			} catch (Exception e2) {
				logger.error("actionPerformed threw exception -"
						+ e2.getMessage());
				e2.printStackTrace();
			}
		}
		if (e.getSource() == enableDialOutForParticipantCheckBox) {
			try {
				propertyValuesDataHandler
						.setValue(
								"premierena",
								"participant",
								String.valueOf(enableDialOutForParticipantCheckBox
										.isSelected()));
			} catch (Exception e2) {
				logger.error("actionPerformed threw exception -"
						+ e2.getMessage());
				e2.printStackTrace();
			}
		}
	}

}
