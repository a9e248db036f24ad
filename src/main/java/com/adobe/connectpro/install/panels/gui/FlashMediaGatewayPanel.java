/*
 * Builds an installer panel that collects SIP settings for the "fmg" property section: user name,
 * password with confirmation, registrar address, default host, port range, port, registration
 * expiration and a register flag. The constructor lays out a fixed form once. Each time the panel
 * is reached, panelActivate calls displayPanel, which checks whether the install_fmg component is
 * selected. If it is, the fields are filled from stored values or defaults; if not, the wizard
 * steps past the panel. When Next is pressed, isValidated runs validateData and, if it passes,
 * persistData writes every field back through the same PropertyValuesDataHandler. The showPanel
 * flag set in displayPanel gates both activation and validation, so panelActivate must run before
 * isValidated.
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

public class FlashMediaGatewayPanel extends BasePanel {

	private static final long serialVersionUID = -2866143814641754003L;

	private static final Logger logger = Logger.getLogger(FlashMediaGatewayPanel.class.getName());

	/**
	 * Each panel instance creates its own handler. The component check, the reads in panelActivate
	 * and the writes in persistData all go through this one object.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Only displayPanel sets this. While it is false, isValidated returns true without any checks,
	 * so a skipped panel never blocks navigation.
	 */
	boolean showPanel = false;
	/**
	 * displayPanel flips this each time it finds the component not selected, and panelActivate
	 * then uses it to choose the skip direction. Starting from false, a first skipped arrival
	 * flips it to true and moves Next; coming back from a later panel flips it to false and moves
	 * Previous.
	 */
	boolean panelAlreadyVisited = false;

	/**
	 * The input widgets are fields rather than locals because panelActivate fills them and
	 * validateData and persistData read them long after construction.
	 */
	protected JTextField userName_TB;
	protected JPasswordField password_TB;
	protected JPasswordField confirm_Password_TB;
	protected JTextField address_TB;
	protected JTextField default_Host_TB;
	protected JTextField port_Lower_Limit_TB;
	protected JTextField port_Upper_Limit_TB;
	protected JTextField registration_Expiration_TB;
	protected JTextField port_TB;
	protected JCheckBox registration_CheckBox;
	protected JLabel documentLabel;

	/**
	 * This is the constructor of the panel
	 */
	public FlashMediaGatewayPanel(Panel panel, InstallerFrame parent,
			GUIInstallData installData, Resources resources, Log log)
			throws Exception {
		// The layout helper built here from log is the one whose completeLayout is called at the
		// end of the constructor.
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("mailsettingspanel constructor method start");
		// This BorderLayout replaces the layout given to super. The navigation panel goes WEST,
		// the scrolling form EAST and a vertical separator CENTER.
		this.setLayout(new BorderLayout());
		JPanel leftJPanel = createLeftPanel(panel);
		this.add(leftJPanel, BorderLayout.WEST);

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		// The form sits inside a scroll pane with a preferred width of 600 and the horizontal bar
		// switched off, so extra rows scroll vertically rather than widening the panel.
		JScrollPane scrollPane = new JScrollPane(contentPanel);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		scrollPane.setAlignmentX(JScrollPane.CENTER_ALIGNMENT);
		this.add(scrollPane, BorderLayout.EAST);
		scrollPane.setPreferredSize(new Dimension(600, 100));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		this.add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);

		// These two pieces wrap label text in an HTML body of fixed width. For the heading this
		// gives "<html><body style='width: 420px'>" followed by the text, so the heading wraps at
		// 420 pixels.
		String html1 = "<html><body style='width: ";
		String html2 = "px'>";

		JLabel FMGPanelLable1 = LabelFactory.create(html1 + 420 + html2
				+ getString("FMGPanel.Label1"), JLabel.LEADING);
		// This copies the label's current font size into a bold font, so only the weight changes.
		Font boldFont = new Font("", Font.BOLD,
				FMGPanelLable1.getFont().getSize());
		FMGPanelLable1.setFont(boldFont);

		JLabel FMGPanelLable2 = LabelFactory.create(
				getString("FMGPanel.Label2"), JLabel.LEADING);
		boldFont = new Font("", Font.BOLD, FMGPanelLable2.getFont().getSize());
		FMGPanelLable2.setFont(boldFont);

		JLabel FMGPanelLable3 = LabelFactory.create(
				getString("FMGPanel.Label3"), JLabel.LEADING);
		// Labels created with the info.png icon are hint lines. Each is later placed across all
		// three columns directly under the field it describes; the plain labels are field
		// captions.
		JLabel FMGPanelLable4 = LabelFactory.create(
				getString("FMGPanel.Label4"),
				getResources().getImageIcon("info.png", "info.png"),
				JLabel.LEADING);
		JLabel FMGPanelLable5 = LabelFactory.create(
				getString("FMGPanel.Label5"), JLabel.LEADING);
		JLabel FMGPanelLable6 = LabelFactory.create(
				getString("FMGPanel.Label6"), JLabel.LEADING);
		JLabel FMGPanelLable7 = LabelFactory.create(
				getString("FMGPanel.Label7"),
				getResources().getImageIcon("info.png", "info.png"),
				JLabel.LEADING);
		JLabel FMGPanelLable8 = LabelFactory.create(
				getString("FMGPanel.Label8"), JLabel.LEADING);
		JLabel FMGPanelLable9 = LabelFactory.create(
				getString("FMGPanel.Label9"),
				getResources().getImageIcon("info.png", "info.png"),
				JLabel.LEADING);

		JLabel FMGPanelLable10 = LabelFactory.create(
				getString("FMGPanel.Label10"), JLabel.LEADING);
		JLabel FMGPanelLable11 = LabelFactory.create(
				getString("FMGPanel.Label11"),
				getResources().getImageIcon("info.png", "info.png"),
				JLabel.LEADING);
		JLabel FMGPanelLable12 = LabelFactory.create(
				getString("FMGPanel.Label12"), JLabel.LEADING);
		JLabel FMGPanelLable13 = LabelFactory.create(
				getString("FMGPanel.Label13"),
				getResources().getImageIcon("info.png", "info.png"),
				JLabel.LEADING);
		JLabel FMGPanelLable14 = LabelFactory.create(
				getString("FMGPanel.Label14"), JLabel.LEADING);
		JLabel FMGPanelLable15 = LabelFactory.create(
				getString("FMGPanel.Label15"),
				getResources().getImageIcon("info.png", "info.png"),
				JLabel.LEADING);
		JLabel FMGPanelLable16 = LabelFactory.create(
				getString("FMGPanel.Label16"), JLabel.LEADING);

		JLabel FMGPanelLable17 = LabelFactory.create(
				getString("FMGPanel.Label17"),
				getResources().getImageIcon("info.png", "info.png"),
				JLabel.LEADING);
		JLabel FMGPanelLable18 = LabelFactory.create(
				getString("FMGPanel.Label18"), JLabel.LEADING);

		JLabel FMGPanelLable19 = LabelFactory.create(
				getString("FMGPanel.Label19"),
				getResources().getImageIcon("info.png", "info.png"),
				JLabel.LEADING);

		JLabel FMGPanelLable20 = LabelFactory.create(
				getString("FMGPanel.Label20"), JLabel.LEADING);

		// The argument of 20 sets each field's column count, which drives its preferred width.
		userName_TB = new JTextField(20);
		password_TB = new JPasswordField(20);
		confirm_Password_TB = new JPasswordField(20);
		address_TB = new JTextField(20);
		default_Host_TB = new JTextField(20);
		port_Lower_Limit_TB = new JTextField(20);
		port_Upper_Limit_TB = new JTextField(20);
		registration_Expiration_TB = new JTextField(20);
		port_TB = new JTextField(20);
		registration_CheckBox = new JCheckBox(
				getString("FMGPanel.checkbox"));

		// We add all components to the layout
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// One GridBagConstraints object is reused for every add. GridBagLayout copies the
		// constraints when a component is added, so each block overwrites only what it needs.
		// Anything not reset carries over from the previous block, such as fill HORIZONTAL and,
		// from row 12 on, weightx 1.0.
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 3;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(0, 0, 0, 0);
		// Row 0 is the heading, spanning all three columns with no inset.
		contentPanel.add(FMGPanelLable1, constraints);

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 3;
		constraints.weightx = 1.0;
		// The 40-pixel top inset separates the second bold heading from the first.
		constraints.insets = new Insets(40, 0, 0, 0);
		contentPanel.add(FMGPanelLable2, constraints);

		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(10, 0, 0, 0);
		// Each caption row follows one pattern: the caption sits in column 0 with width 1 and is
		// aligned to the bottom, and the field fills columns 1 and 2.
		FMGPanelLable3.setVerticalAlignment(JLabel.BOTTOM);
		contentPanel.add(FMGPanelLable3, constraints);

		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth = 2;
		constraints.weightx = 1.0;
		// A 120-pixel left inset on every field keeps the inputs in a column to the right of the
		// captions.
		constraints.insets = new Insets(10, 120, 0, 0);
		contentPanel.add(userName_TB, constraints);

		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = 3;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(0, 0, 0, 0);
		// Hint rows use a zero top inset and TOP alignment, so each hint sits tight under the
		// field above it.
		FMGPanelLable4.setVerticalAlignment(JLabel.TOP);
		contentPanel.add(FMGPanelLable4, constraints);

		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(10, 0, 0, 0);
		FMGPanelLable5.setVerticalAlignment(JLabel.BOTTOM);
		contentPanel.add(FMGPanelLable5, constraints);

		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth = 2;
		// weightx is not set here, so it keeps the 1.0 from the previous block.
		constraints.insets = new Insets(10, 120, 0, 0);
		contentPanel.add(password_TB, constraints);

		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.gridwidth = 1;
		constraints.weightx = 1.0;
		// The confirm row uses a 5-pixel top inset instead of 10, so it sits closer to the
		// password row it pairs with.
		constraints.insets = new Insets(5, 0, 0, 0);
		FMGPanelLable6.setVerticalAlignment(JLabel.BOTTOM);
		contentPanel.add(FMGPanelLable6, constraints);

		constraints.gridx = 1;
		constraints.gridy = 5;
		constraints.gridwidth = 2;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(5, 120, 0, 0);
		contentPanel.add(confirm_Password_TB, constraints);

		constraints.gridx = 0;
		constraints.gridy = 6;
		constraints.gridwidth = 3;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(0, 0, 0, 0);
		FMGPanelLable7.setVerticalAlignment(JLabel.TOP);
		contentPanel.add(FMGPanelLable7, constraints);

		constraints.gridx = 0;
		constraints.gridy = 7;
		constraints.gridwidth = 1;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(10, 0, 0, 0);
		FMGPanelLable8.setVerticalAlignment(JLabel.BOTTOM);
		contentPanel.add(FMGPanelLable8, constraints);

		constraints.gridx = 1;
		constraints.gridy = 7;
		constraints.gridwidth = 2;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(10, 120, 0, 0);
		contentPanel.add(address_TB, constraints);

		constraints.gridx = 0;
		constraints.gridy = 8;
		constraints.gridwidth = 3;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(0, 0, 0, 0);
		FMGPanelLable9.setVerticalAlignment(JLabel.TOP);
		contentPanel.add(FMGPanelLable9, constraints);

		constraints.gridx = 0;
		constraints.gridy = 9;
		constraints.gridwidth = 1;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(10, 0, 0, 0);
		FMGPanelLable10.setVerticalAlignment(JLabel.BOTTOM);
		contentPanel.add(FMGPanelLable10, constraints);

		constraints.gridx = 1;
		constraints.gridy = 9;
		constraints.gridwidth = 2;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(10, 120, 0, 0);
		contentPanel.add(default_Host_TB, constraints);

		constraints.gridx = 0;
		constraints.gridy = 10;
		constraints.gridwidth = 3;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(0, 0, 0, 0);
		FMGPanelLable11.setVerticalAlignment(JLabel.TOP);
		contentPanel.add(FMGPanelLable11, constraints);

		constraints.gridx = 0;
		constraints.gridy = 11;
		constraints.gridwidth = 1;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(10, 0, 0, 0);
		FMGPanelLable12.setVerticalAlignment(JLabel.BOTTOM);
		contentPanel.add(FMGPanelLable12, constraints);

		constraints.gridx = 1;
		constraints.gridy = 11;
		constraints.gridwidth = 2;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(10, 120, 0, 0);
		contentPanel.add(port_Lower_Limit_TB, constraints);

		// From here on weightx is never reassigned; every remaining row relies on the 1.0 carried
		// over.
		constraints.gridx = 0;
		constraints.gridy = 12;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(0, 0, 0, 0);
		FMGPanelLable13.setVerticalAlignment(JLabel.TOP);
		contentPanel.add(FMGPanelLable13, constraints);

		constraints.gridx = 0;
		constraints.gridy = 13;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		FMGPanelLable14.setVerticalAlignment(JLabel.BOTTOM);
		contentPanel.add(FMGPanelLable14, constraints);

		constraints.gridx = 1;
		constraints.gridy = 13;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(10, 120, 0, 0);
		contentPanel.add(port_Upper_Limit_TB, constraints);

		constraints.gridx = 0;
		constraints.gridy = 14;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(0, 0, 0, 0);
		FMGPanelLable15.setVerticalAlignment(JLabel.TOP);
		contentPanel.add(FMGPanelLable15, constraints);

		constraints.gridx = 0;
		constraints.gridy = 15;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		FMGPanelLable16.setVerticalAlignment(JLabel.BOTTOM);
		contentPanel.add(FMGPanelLable16, constraints);

		constraints.gridx = 1;
		constraints.gridy = 15;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(10, 120, 0, 0);
		contentPanel.add(registration_Expiration_TB, constraints);

		constraints.gridx = 0;
		constraints.gridy = 16;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(0, 0, 0, 0);
		FMGPanelLable17.setVerticalAlignment(JLabel.TOP);
		contentPanel.add(FMGPanelLable17, constraints);

		constraints.gridx = 0;
		constraints.gridy = 17;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		FMGPanelLable18.setVerticalAlignment(JLabel.BOTTOM);
		contentPanel.add(FMGPanelLable18, constraints);

		constraints.gridx = 1;
		constraints.gridy = 17;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(10, 120, 0, 0);
		contentPanel.add(port_TB, constraints);

		constraints.gridx = 0;
		constraints.gridy = 18;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(0, 0, 0, 0);
		FMGPanelLable19.setVerticalAlignment(JLabel.TOP);
		contentPanel.add(FMGPanelLable19, constraints);

		constraints.gridx = 0;
		constraints.gridy = 19;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(10, 0, 0, 0);
		// The checkbox spans all three columns with its own text, so it needs no caption in column
		// 0.
		registration_CheckBox.setVerticalAlignment(JLabel.BOTTOM);
		contentPanel.add(registration_CheckBox, constraints);

		constraints.gridx = 0;
		constraints.gridy = 20;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(0, 0, 0, 0);
		FMGPanelLable20.setVerticalAlignment(JLabel.TOP);
		contentPanel.add(FMGPanelLable20, constraints);

		constraints.gridx = 0;
		constraints.gridy = 21;
		constraints.gridwidth = 3;
		constraints.insets = new Insets(40, 0, 0, 0);
		// A Swing label does not follow an anchor by itself. The anchor markup only styles the
		// text; the mouse listener below opens the page.
		documentLabel = LabelFactory.create("<html><b>"
				+ getString("doclink")
				+ "<a href= \" http://docs.example/go/documentation_en "
				+ "\">" + getString("documentHyperlink") + "</a>"
				+ "</html>", JLabel.LEADING);
		// The hand cursor marks the label as clickable.
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		documentLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// Any failure to open the browser is caught and only logged, including a
					// desktop without browse support or a bad URI. A click therefore never throws
					// into the event thread.
					Desktop.getDesktop().browse(
							new URI(
									"http://docs.example/go/documentation_en"));
				} catch (Exception e2) {
					logger.error("Document Label as hyperlink threw error");
				}
			}
		});
		// Row 21 is the last row, and a 40-pixel top inset sets it apart from the form.
		contentPanel.add(documentLabel, constraints);

		// At the end we call the completeLayout to the layout manager knows
		// about all components to arrange.
		getLayoutHelper().completeLayout();

		logger.info("mailsettingspanel constructor method end");
	}

	/**
	 * This method is invoked just before the panel is shown to the user. It
	 * populates the text fields with the stored values, falling back to
	 * defaults for the ports and the registration expiration. If the panel is
	 * not to be shown, it navigates past it.
	 */
	@Override
	public void panelActivate() {

		// This must run first, because it sets showPanel and may flip panelAlreadyVisited, and
		// both are read below.
		displayPanel();

		if (showPanel) {
			logger.info("panelActivate method start");

			try {

				// User name, password, registrar address and default host have no defaults. Each
				// is read from the fmg section by its common name, with false as the third
				// argument.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"fmg", "config-fmg-sip-username", false) != "") {
					userName_TB.setText(propertyValuesDataHandler
							.getValueForSectionAndCommonName("fmg",
									"config-fmg-sip-username", false));
				}

				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"fmg", "config-fmg-sip-password", false) != "") {
					// The stored password goes into both password fields, so the confirmation
					// check passes unless the user edits one of them.
					password_TB.setText(propertyValuesDataHandler
							.getValueForSectionAndCommonName("fmg",
									"config-fmg-sip-password", false));
					confirm_Password_TB
							.setText(propertyValuesDataHandler
									.getValueForSectionAndCommonName("fmg",
											"config-fmg-sip-password", false));
				}

				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"fmg", "config-fmg-sip-registrar-address", false) != "") {
					address_TB.setText(propertyValuesDataHandler
							.getValueForSectionAndCommonName("fmg",
									"config-fmg-sip-registrar-address", false));
				}

				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"fmg", "config-fmg-sip-default-host", false) != "") {
					default_Host_TB.setText(propertyValuesDataHandler
							.getValueForSectionAndCommonName("fmg",
									"config-fmg-sip-default-host", false));
				}

				// For the numeric fields, an empty stored value selects a default: lower limit
				// 5000, upper limit 6000, registration expiration 2400 and port 5060. Any other
				// value is shown as stored.
				if ("".equals(propertyValuesDataHandler.getValueForSectionAndCommonName(
						"fmg", "config-fmg-sip-port-lower-limit", false))) {
					port_Lower_Limit_TB.setText("5000");
				} else {
					port_Lower_Limit_TB
							.setText(propertyValuesDataHandler
									.getValueForSectionAndCommonName("fmg",
											"config-fmg-sip-port-lower-limit",
											false));
				}

				if ("".equals(propertyValuesDataHandler.getValueForSectionAndCommonName(
						"fmg", "config-fmg-sip-port-upper-limit", false))) {
					port_Upper_Limit_TB.setText("6000");
				} else {
					port_Upper_Limit_TB
							.setText(propertyValuesDataHandler
									.getValueForSectionAndCommonName("fmg",
											"config-fmg-sip-port-upper-limit",
											false));
				}

				if ("".equals(propertyValuesDataHandler
						.getValueForSectionAndCommonName("fmg",
								"config-fmg-sip-registration-expiration", false))) {
					registration_Expiration_TB.setText("2400");
				} else {
					registration_Expiration_TB
							.setText(propertyValuesDataHandler
									.getValueForSectionAndCommonName(
											"fmg",
											"config-fmg-sip-registration-expiration",
											false));
				}

				if ("".equals(propertyValuesDataHandler.getValueForSectionAndCommonName(
						"fmg", "config-fmg-sip-port", false))) {
					port_TB.setText("5060");
				} else {
					port_TB.setText(propertyValuesDataHandler
							.getValueForSectionAndCommonName("fmg",
									"config-fmg-sip-port", false));
				}

				// The checkbox is ticked when the stored value contains "true". persistData writes
				// String.valueOf of the checkbox state, so "true" and "false" round-trip exactly.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"fmg", "config-fmg-sip-do-register", false).contains(
						"true")) {
					registration_CheckBox.setSelected(true);
				} else {
					registration_CheckBox.setSelected(false);
				}

			} catch (Exception exception) {
				// An exception stops the filling at that point. Fields set before it keep their
				// values, and the panel is still shown.
				logger.error("panelActivate threw exception" + exception.getMessage(), exception);
			}
			logger.info("panelActivate method end");
		} else {
			// When the component is not selected, the panel moves itself on. The direction follows
			// panelAlreadyVisited, which displayPanel has just flipped.
			if (panelAlreadyVisited) {
				this.parent.navigateNext();
			} else {
				this.parent.navigatePrevious();
			}
		}
	}

	/**
	 * This method verifies whether the Flash Media Gateway component was
	 * selected in the component selection panel.
	 * 
	 * @return returnedValue true if the component is selected. The result is
	 *         also stored in the showPanel variable which in turn is used in
	 *         the panelActivate method to decide whether to display the panel
	 *         or not.
	 */
	private boolean displayPanel() {
		// The result is true only when checkComponents("install_fmg") returns true. An exception
		// from the check counts as not selected.
		logger.info("displayPanel method start" + panelAlreadyVisited);
		boolean returnedValue = false;
		try {
			if (propertyValuesDataHandler.checkComponents("install_fmg")) {
				returnedValue = true;
			}
		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}
		if (!returnedValue) {
			// The flag toggles only on the not-selected path. Each skip therefore alternates
			// between forward and backward, matching the user passing through and then coming
			// back.
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		} else {
			showPanel = true;
		}
		logger.info("displayPanel method end");
		return returnedValue;
	}

	/**
	 * This method is called by the core when the user presses next button in
	 * the navigation panel. It validates the data entered by the user and on
	 * successful validation stores all the entered data.
	 */
	@Override
	public boolean isValidated() {
		// When the panel was skipped, it always reports valid, so navigation continues.
		if (showPanel) {
			logger.info("isValidated method start");
			try {
				if (validateData()) {
					// Data is saved only after every check passes. Failures inside persistData are
					// logged there and do not change the true result.
					persistData();
					logger.info("isValidated method end");
					return true;
				}
				logger.info("isValidated method end");
				return false;

			} catch (Exception e) {
				// An unexpected exception counts as invalid, so the wizard stays on this panel.
				e.printStackTrace();
				logger.error("isValidated threw exception -" + e.getMessage());
				logger.info("isValidated method end");
				return false;
			}
		}
		return true;
	}

	/**
	 * This method is called from isValidated method to validate the data
	 * entered. It calls different validation methods to validate different
	 * forms of data.
	 * 
	 * @return boolean Returns true if all the validation methods return true
	 *         else returns false.
	 */
	private boolean validateData() {

		logger.info("validateData method start");
		// Both password fields are compared after trimming. On a mismatch an error dialog is shown
		// and no further checks run.
		if (!validatePasswordConfirm(password_TB.getText().trim(),
				confirm_Password_TB.getText().trim())) {
			emitError(getString("PropertiesPanel_ValidationFailed"),
					getString("PasswordsDoNotMatch"));
			logger.info("validateData method end");
			return false;
		}

		// Each port field is checked as a number and then as a port, in the order lower limit,
		// upper limit, port. Registration expiration gets only the number check. The first failure
		// returns false and the later fields are not checked.
		if (!validateNumber(port_Lower_Limit_TB.getText().trim()))
			return false;
		else if (!validatePort(port_Lower_Limit_TB.getText().trim()))
			return false;
		else if (!validateNumber(port_Upper_Limit_TB.getText().trim()))
			return false;
		else if (!validatePort(port_Upper_Limit_TB.getText().trim()))
			return false;
		else if (!validateNumber(port_TB.getText().trim()))
			return false;
		else if (!validatePort(port_TB.getText().trim()))
			return false;
		else if (!validateNumber(registration_Expiration_TB.getText().trim()))
			return false;

		// Reaching here means the passwords match and all four numeric fields passed their checks.
		// User name, registrar address and default host are not checked.
		logger.info("validateData method end");
		return true;
	}

	/**
	 * This method is called by validateData() method to check if the value in
	 * Password and Confirm Password text field are same or not.
	 * 
	 * @return boolean Returns true if the value in both fields are same else
	 *         returns false.
	 */
	public static boolean validatePasswordConfirm(String text1, String text2) {

		// The cases run as follows. Both null gives false. First null with the second non-null
		// also gives false. Otherwise the result is text1.equals(text2), so "abc","abc" gives true
		// and "abc",null gives false.
		logger.info("validatePasswordConfirm method start");
		boolean returnValue = true;
		if (text1 == null && text2 == null) {
			returnValue = false;
		} else if (text1 != null) {
			if (!text1.equals(text2)) {
				returnValue = false;
			}
		}

		else {
			returnValue = false;
		}
		logger.info("validatePasswordConfirm method end");
		return returnValue;
	}

	// persist the entered data
	private void persistData() {
		try {
			
			// The CPS admin user and an encrypted admin password are written on every save,
			// whatever the form holds.
			propertyValuesDataHandler.setValue("CPS", "FMG_ADMIN_USER", "sa");
			
				propertyValuesDataHandler.setValue("CPS",
						"FMG_ADMIN_PASSWORD", PropertyConstants.encryptProperties("ADMIN_PASSWORD_PLACEHOLDER"));
			propertyValuesDataHandler.setValue("fmg", "config-fmg-sip-username", userName_TB.getText());
			// Only the password is trimmed and passed through PropertyConstants.encryptProperties
			// before storing. The other text fields are stored exactly as typed, even though
			// validation looked at their trimmed text.
			propertyValuesDataHandler.setValue("fmg", "config-fmg-sip-password", PropertyConstants.encryptProperties(password_TB.getText().trim()));
			propertyValuesDataHandler.setValue("fmg", "config-fmg-sip-registrar-address", address_TB.getText());
			propertyValuesDataHandler.setValue("fmg", "config-fmg-sip-default-host", default_Host_TB.getText());
			propertyValuesDataHandler.setValue("fmg", "config-fmg-sip-port-lower-limit", port_Lower_Limit_TB.getText());
			propertyValuesDataHandler.setValue("fmg", "config-fmg-sip-port-upper-limit", port_Upper_Limit_TB.getText());
			propertyValuesDataHandler.setValue("fmg", "config-fmg-sip-registration-expiration", registration_Expiration_TB.getText());
			propertyValuesDataHandler.setValue("fmg", "config-fmg-sip-port", port_TB.getText());
			// The checkbox state is stored as "true" or "false", which panelActivate reads back
			// with contains("true").
			propertyValuesDataHandler.setValue("fmg", "config-fmg-sip-do-register", String.valueOf(registration_CheckBox.isSelected()));

		} catch (Exception e) {
			// If any setValue fails, the values written before it stay in place. The exception is
			// only printed and logged, so isValidated still returns true.
			e.printStackTrace();
			logger.error("persistData threw exception -" + e.getMessage());
		}
	}
}
