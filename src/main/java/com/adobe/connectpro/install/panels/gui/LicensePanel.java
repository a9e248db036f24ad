/*
 * Shows a localized license text with agree and disagree radio buttons, and keeps the installer's
 * Next button locked until agree is selected. loadLicense maps the installer locale's three-letter
 * language code to a resource name. A resource named after the panel id can override that name,
 * and the result is resolved to a URL that loads the text pane. Visibility uses the
 * cluster_install and DBSCRIPTS_ONLY test, with a skip-direction flag that flips each time the
 * panel is hidden. On validation, disagree exits the installer; otherwise compareVariablesRule may
 * set change_folder before the panel passes.
 */
package com.adobe.connectpro.install.panels.gui;

import com.izforge.izpack.api.GuiId;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import org.apache.log4j.Logger;

/**
 * The License panel class.
 * 
 */
public class LicensePanel extends BasePanel implements ActionListener {

	/**
	 * Unique ID for this class.
	 */
	private static final long serialVersionUID = 3691043187997552948L;

	/**
	 * Logger to capture all logging related to this class.
	 */
	private static Logger logger = Logger
			.getLogger(LicensePanel.class);

	/**
	 * Used for getting all data from configuration.xml file. Its an abstraction
	 * layer between configuration.xml and DOM parser.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Whether the panel is shown, and whether it was already skipped forward.
	 */
	boolean showPanel = false;
	/**
	 * Flipped by displayPanel each time the panel is hidden; true sends the frame forward and
	 * false sends it back.
	 */
	boolean panelAlreadyVisited = false;

	/**
	 * Panel specific members
	 */
	private JRadioButton yesRadio;
	/**
	 * Starts selected, so the license counts as not accepted until the user picks the other
	 * button.
	 */
	private JRadioButton noRadio;
	/**
	 * Read-only pane whose page is loaded from the URL returned by loadLicense.
	 */
	private JEditorPane textArea;

	/**
	 * The constructor.
	 * 
	 * @param panel
	 *            The panel.
	 * @param parent
	 *            Parents Jframe, this gives the JPanel access to the main
	 *            installer gui.
	 * @param installData
	 *            The installation data.
	 * @param resources
	 *            The localized resources.
	 * @param log
	 *            The logging system the IzPack framework is using.
	 * @throws Exception
	 */
	public LicensePanel(final Panel panel, final InstallerFrame parent,
			final GUIInstallData installData, final Resources resources,
			final Log log) throws Exception {
		// The layout passed to the base class is replaced by a BorderLayout right after this call.
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("LicensePanel constructor start");
		// Layout manager
		setLayout(new BorderLayout());

		/** panel content here **/
		loadLicense();
		// Add the left panel
		final JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);

		final JPanel contentPanel = new JPanel();
		// The content area sits on the east side with a 600-pixel preferred width, to the right of
		// the separator.
		add(contentPanel, BorderLayout.EAST);

		contentPanel.setLayout(new BorderLayout(10, 5));
		contentPanel.setPreferredSize(new Dimension(600, 100));
		contentPanel
				.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 5));

		add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);

		// Wrapping the title in an HTML body with a fixed width makes the label wrap at 450 pixels
		// instead of growing sideways.
		String html1 = "<html><body style='width: ";
		String html2 = "px'>";
		
		final JLabel panelTitleLabel = LabelFactory.create(html1 + 450 + html2
				+ getString("LicensePanel.Label1"),
		                JLabel.LEADING);
		// Makes the title bold at the label's current size; the empty family name is passed to the
		// Font constructor.
		Font boldFont = new Font("", Font.BOLD, panelTitleLabel.getFont()
				.getSize());
		panelTitleLabel.setFont(boldFont);
		contentPanel.add(panelTitleLabel, BorderLayout.NORTH);

		textArea = new JEditorPane();
		textArea.setSize(300, 1600);
		textArea.setName(GuiId.LICENCE_TEXT_AREA.id);
		// The pane is read-only, so the Enter binding below is its only keyboard action.
		textArea.setCaretPosition(0);
		textArea.setEditable(false);
		textArea
				.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 5));
		textArea.setMargin(new Insets(0, 5, 0, 0));
		// This call to loadLicense supplies the page; the earlier call in the constructor discards
		// its result. A failure in either call makes the constructor throw.
		textArea.setPage(loadLicense());
		final JScrollPane scroller = new JScrollPane(textArea);
		scroller.setBorder(BorderFactory.createEtchedBorder(
				EtchedBorder.LOWERED));
		scroller.setSize(100, 1600);
		scroller.setAlignmentX(Component.CENTER_ALIGNMENT);
		contentPanel.add(scroller, BorderLayout.CENTER);

		// Enter in the licence text presses the default button
		final ActionListener fireDefault = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The default button is looked up on the parent frame's root pane when Enter is
				// pressed, not when the listener is created.
				JButton d = parent.getRootPane().getDefaultButton();
				// The isEnabled check means Enter does nothing while Next is locked, so pressing
				// Enter cannot get around the agree choice.
				if (d != null && d.isEnabled()) {
					d.doClick();
				}
			}
		};
		// The binding is active only while the license pane has focus.
		textArea.registerKeyboardAction(fireDefault, null,
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);

		// We show the place for accept / or not accept the licence
		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new BorderLayout());
		radioPanel.setSize(2000, 30);
		ButtonGroup group = new ButtonGroup();
		// Both buttons share one ButtonGroup, so exactly one stays selected, and both report to
		// this panel's actionPerformed.
		yesRadio = new JRadioButton(getString("LicencePanel.agree"), false);
		yesRadio.setName(GuiId.LICENCE_YES_RADIO.id);
		yesRadio.setHorizontalAlignment(2);
		yesRadio.setVerticalAlignment(3);
		yesRadio.setOpaque(false);
		group.add(yesRadio);
		radioPanel.add(yesRadio, BorderLayout.NORTH);
		yesRadio.addActionListener(this);
		noRadio = new JRadioButton(getString("LicencePanel.notagree"), true);
		noRadio.setName(GuiId.LICENCE_NO_RADIO.id);
		noRadio.setHorizontalAlignment(2);
		noRadio.setVerticalAlignment(3);
		noRadio.setOpaque(false);
		group.add(noRadio);
		radioPanel.add(noRadio, BorderLayout.SOUTH);
		noRadio.addActionListener(this);
		// Focus starts on the disagree button, which is also the initial selection.
		setInitialFocus(noRadio);
		contentPanel.add(radioPanel, BorderLayout.SOUTH);
		getLayoutHelper().completeLayout();
		// But do not validate until it is accepted
		logger.info("LicensePanel constructor end");
	}

	/**
	 * Works out which license resource to show and returns its URL from the installer resources;
	 * any failure is rethrown as a plain Exception with the message text.
	 */
	protected URL loadLicense() throws Exception {
		logger.info("loadLicence method start");
		String resNamePrefix = "LicencePanel";
		String resNameStr = "";
		// The checks compare the locale's ISO 639-2 code in order, so the first match wins.
		// Example: a German locale gives "deu" and then LicencePanel.licence_deu, while Portuguese
		// "por" maps to the licence_prt suffix. Any unlisted language falls through to the English
		// resource.
		if (installData.getLocale().getISO3Language().contains("zho"))
			resNameStr = resNamePrefix + ".licence_chn";

		else if (installData.getLocale().getISO3Language().contains("deu"))
			resNameStr = resNamePrefix + ".licence_deu";
		else if (installData.getLocale().getISO3Language().contains("eng"))
			resNameStr = resNamePrefix + ".licence_eng";
		else if (installData.getLocale().getISO3Language().contains("fra"))
			resNameStr = resNamePrefix + ".licence_fra";
		else if (installData.getLocale().getISO3Language().contains("ita"))
			resNameStr = resNamePrefix + ".licence_ita";
		else if (installData.getLocale().getISO3Language().contains("jpn"))
			resNameStr = resNamePrefix + ".licence_jpn";
		else if (installData.getLocale().getISO3Language().contains("kor"))
			resNameStr = resNamePrefix + ".licence_kor";
		else if (installData.getLocale().getISO3Language().contains("nld"))
			resNameStr = resNamePrefix + ".licence_nld";
		else if (installData.getLocale().getISO3Language().contains("por"))
			resNameStr = resNamePrefix + ".licence_prt";
		else if (installData.getLocale().getISO3Language().contains("rus"))
			resNameStr = resNamePrefix + ".licence_rus";
		else if (installData.getLocale().getISO3Language().contains("jpn"))
			resNameStr = resNamePrefix + ".licence_jpn";
		else if (installData.getLocale().getISO3Language().contains("spa"))
			resNameStr = resNamePrefix + ".licence_spa";
		else if (installData.getLocale().getISO3Language().contains("tur"))
			resNameStr = resNamePrefix + ".licence_tur";
		else
			resNameStr = resNamePrefix + ".licence_eng";

		// A resource named after the panel id takes precedence over the language choice, but only
		// when the panel has metadata with an id.
		if (getMetadata() != null && getMetadata().getPanelId() != null) {
			try {
				String panelSpecificResName = resNamePrefix + '.'
						+ getMetadata().getPanelId();
				// getString is given null as its default, so a missing resource leaves the
				// language-based name unchanged. Example: panel id "lic" would try
				// LicencePanel.lic.
				String panelspecificResContent = getResources().getString(
						panelSpecificResName, null);
				if (panelspecificResContent != null) {
					resNameStr = panelSpecificResName;
				}
			} catch (Exception e) {
				logger.error("loadLicence method threw excetion"
						+ e.getMessage());
				throw new Exception(e.getMessage());
			}
		}
		try {
			logger.info("loadLicence method end");
			// The chosen name is resolved to a URL through the installer resources.
			return getResources().getURL(resNameStr);
		} catch (Exception ex) {
			logger.error("loadLicence method threw excetion" + ex.getMessage());
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * React to a button click.
	 * 
	 * @param e
	 *            The action to be handled.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		logger.info("actionPerformed method start");
		// Runs for clicks on either radio button and ties the Next button's state to whether agree
		// is currently selected.
		if (yesRadio.isSelected())
			parent.unlockNextButton();
		else
			parent.lockNextButton();
		logger.info("actionPerformed method end");
	}

	/**
	 * Indicates whether the panel has been validated or not.
	 * 
	 * @return true if the licence has been accepted or the panel is not
	 *         shown, otherwise false.
	 */
	@Override
	public boolean isValidated() {
		if (showPanel) {
			logger.info("isValidated method start");
			try {
				// A failure in compareVariablesRule is only printed, so the license decision below
				// still decides the result.
				compareVariablesRule();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Choosing disagree and pressing Next ends the whole installer rather than just
			// refusing to advance.
			if (noRadio.isSelected()) {
				// if user rejected, leave !
				parent.exit();
				return false;
			}
			logger.info("isValidated method end");
			// At this point agree is the selected button, so the panel validates.
			return yesRadio.isSelected();
		} else {
			// A hidden panel never blocks navigation.
			return true;
		}
		
	}

	/**
	 * Called when the panel becomes active.
	 */
	@Override
	public void panelActivate() {
		// Visibility is recomputed on every activation, before the Next button or the navigation
		// direction is decided.
		displayPanel();
		if (showPanel) {
			logger.info("panelActivate method start");
			if (!yesRadio.isSelected())
				parent.lockNextButton();
			logger.info("panelActivate method end");
		} else {
			// A hidden panel immediately hands control to the neighbouring panel in the direction
			// given by the flipped flag.
			if (panelAlreadyVisited)
				parent.navigateNext();
			else
				parent.navigatePrevious();
		}

	}

	private void displayPanel() {
		logger.info("displayPanel method start" + panelAlreadyVisited);
		// Stays false if a configuration lookup throws, so a failure hides the panel.
		boolean returnedValue = false;
		try {
			// The panel is shown only when neither cluster_install nor DBSCRIPTS_ONLY contains the
			// substring "true".
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "cluster_install", false)
					.contains("true")
					&& !propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"DBSCRIPTS_ONLY", false).contains("true")) {
				returnedValue = true;
			}

		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}
		if (!returnedValue) {
			// The direction flag changes only when the panel is hidden.
			panelAlreadyVisited = !panelAlreadyVisited;	
			showPanel = false;
		} else
			showPanel = true;
		logger.info("displayPanel method end");

	}

	/**
	 * Sets change_folder when no upgrade is required and the install
	 * directory has no customm.ini file.
	 * 
	 * @throws Exception
	 */
	public void compareVariablesRule() throws Exception {
		// Only ever sets change_folder to "true"; it never resets the value to "false".
		logger.info("compareVariablesRule constructor start");
		try {
			// Runs only when the cps section does not report that an upgrade is required.
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName(
					"cps", "upgrade_required", false).contains("true")) {
				// The path is built with a backslash separator. Example: USER_INSTALL_DIR "C:\App"
				// gives "C:\App\customm.ini".
				File file = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
										"common", "USER_INSTALL_DIR", false)+"\\customm.ini");
				if(!file.exists())
					propertyValuesDataHandler.setValue("common", "change_folder","true");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("compareVariablesRule threw exception -" + e.getMessage());
			// The wrapped exception is printed and ignored by isValidated.
			throw new Exception("compareVariablesRule threw exception -" + e.getMessage());
		}
		logger.info("compareVariablesRule constructor end");
		
	}
}
