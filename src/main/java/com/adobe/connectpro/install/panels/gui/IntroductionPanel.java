/*
 * Shows an introductory text page in the installer and, when the user moves past it, runs
 * processor-speed and operating-system checks that can only warn. Each activation first decides
 * visibility from the shared configuration values cluster_install and DBSCRIPTS_ONLY. When the
 * panel is hidden, it moves the frame forward or back, depending on a flag that flips each time
 * the panel is skipped. isValidated calls compareVariablesRule to store the minimum and measured
 * speeds, then aGreaterThanB to evaluate its rule and log, then checkOSProperties to run the OS
 * and service checks. Problems surface as warning dialogs or log lines, and validation returns
 * true in every path.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.install.panels.properties.WinRegistry;
import com.adobe.connectpro.install.panels.rules.AGreaterThanB;
import com.adobe.connectpro.install.panels.rules.CheckCurrentProductVersion;
import com.adobe.connectpro.install.panels.rules.CheckServiceExists;
import com.adobe.connectpro.install.panels.rules.OSSPChecker;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * The Introduction panel class.
 * 
 */
public class IntroductionPanel extends BasePanel {
	/**
	 * Unique ID for this class.
	 */
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 3833748780590905399L;

	/**
	 * Logger to capture all logging related to this class.
	 */
	private static Logger logger = Logger.getLogger(IntroductionPanel.class);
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
	 * Flipped by displayPanel each time the panel turns out hidden, and panelActivate uses it to
	 * pick a direction. Example: arriving from the previous panel while hidden flips false to
	 * true, so the frame navigates next. Arriving again later flips true to false, so it navigates
	 * previous.
	 */
	boolean panelAlreadyVisited = false;

	/**
	 * Panel label
	 */
	protected JLabel documentLabel;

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
	public IntroductionPanel(final Panel panel, final InstallerFrame parent,
			final GUIInstallData installData, final Resources resources,
			final Log log) throws Exception {
		// The IzPanelLayout built from the log is handed to the base class, but the layout manager
		// is then replaced with a BorderLayout below.
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("IntroductionPanel constructor start");
		// Layout manager
		setLayout(new BorderLayout());
		// Add the left panel
		final JPanel leftJPanel = createLeftPanel(panel);
		// The left column comes from the inherited createLeftPanel, built from this panel's
		// metadata.
		add(leftJPanel, BorderLayout.WEST);

		final JPanel contentPanel = new JPanel();
		add(contentPanel, BorderLayout.EAST);

		contentPanel.setLayout(new BorderLayout());
		// The content area sits on the east side with a preferred width of 600, and the vertical
		// separator added next fills the center.
		contentPanel.setPreferredSize(new Dimension(600, 100));
		add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);

		// The label is HTML, so the four localized strings become separate paragraphs, with only
		// the first in bold.
		final JLabel IntroductionPanelLabel1 = LabelFactory
				.create("<html><style>p{margin-bottom:10px;}</style><p><b>"
						+ getString("IntroductionPanelLabel.Label1")
						+ "</b></p><p>"
						+ getString("IntroductionPanelLabel.Label2")
						+ "</p><p>"
						+ getString("IntroductionPanelLabel.Label3")
						+ "</p><p>"
						+ getString("IntroductionPanelLabel.Label4") + "</p><p>"
						, JLabel.LEADING);
		contentPanel.add(IntroductionPanelLabel1, BorderLayout.NORTH);
		// Finishes the IzPanelLayout helper's layout after all components have been added.
		getLayoutHelper().completeLayout();
		logger.info("IntroductionPanel constructor end");
	}

	/**
	 * Called when the panel becomes active.
	 */
	@Override
	public void panelActivate() {
		// displayPanel must run before the test, because it recomputes showPanel and may flip
		// panelAlreadyVisited on every activation.
		displayPanel();
		if (showPanel) {
			logger.info("panelActivate method start");
			//disable previous button
			parent.lockPrevButton();
			logger.info("panelActivate method end");
		} else {
			// A hidden panel never stays on screen; it immediately passes control on in the
			// direction chosen by the toggled flag.
			if (panelAlreadyVisited)
				parent.navigateNext();
			else
				parent.navigatePrevious();
		}

	}

	/**
	 * This method is used to check whether panel should be displayed or not.
	 */
	private void displayPanel() {
		logger.info("displayPanel method start" + panelAlreadyVisited);
		// Stays false if reading the configuration throws, so a lookup failure hides the panel.
		boolean returnedValue = false;
		try {
			// The panel is shown only when neither value contains the substring "true". Example:
			// cluster_install "false" and DBSCRIPTS_ONLY "false" give shown, while either being
			// "true" hides it. contains is case-sensitive, so "TRUE" does not count.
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
			// Flipped only when hidden, so a panel that is shown leaves the skip direction
			// unchanged.
			panelAlreadyVisited = !panelAlreadyVisited;	
			showPanel = false;
		} else
			showPanel = true;
		logger.info("displayPanel method end");

	}

	/**
	 * Runs the introduction checks when the panel is shown.
	 * 
	 * @return always true.
	 */
	@Override
	public boolean isValidated() {
		// A hidden panel returns true at once, so the frame's automatic navigation is never
		// stopped here.
		if (showPanel) {
			try {
				logger.info("isValidated start");
				// This must run before aGreaterThanB so that a_number and b_number are set first.
				// If it throws, the catch below skips both the speed warning and
				// checkOSProperties.
				compareVariablesRule();
				if (aGreaterThanB()) {
					// Set a warning message.
					emitError(
							getString("IntroductionPanelRules.WarningDialogTitle"),propertyValuesDataHandler.getValueForSectionAndCommonName("common","PRODUCT_NAME",false) +
									getString("IntroductionPanelRules.WarningDialogString0")+propertyValuesDataHandler.getValueForSectionAndCommonName("common","minimum_mhz",false)+
									getString("IntroductionPanelRules.WarningDialogString1") +propertyValuesDataHandler.getValueForSectionAndCommonName("common","SERVER_PACKAGING_VERSION",false));

				}
				// The OS checks run whether or not the speed warning was shown.
				logger.info("checkOSProperties called");
				checkOSProperties();
			} catch (Exception e) {
				// Exceptions from any of the three checks are logged and swallowed, so the user
				// can always proceed.
				logger.info("exception occurred--" + e.getMessage());
			}

			logger.info("isValidated end");
			return true;
		} else {
			return true;
		}
	}

	/**
	 * This method is used to compare the MHZ value against the minimum MHZ
	 * requirement.
	 * 
	 * @throws Exception
	 */
	public void compareVariablesRule() throws Exception {
		// Fills in the configuration values that the speed rule compares; it reads the hardware
		// only under the same cluster and scripts-only test that decides visibility.
		logger.info("compareVariablesRule constructor start");
		try {
			// The MHz check runs only when cluster_install does not contain "true" and
			// DBSCRIPTS_ONLY does not contain "true".
			if (!propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"cluster_install", false).contains("true")
					&& !propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "DBSCRIPTS_ONLY", false).contains("true")) {
				// Runs the product-version check first. The log message that follows embeds the
				// mhz value still held in configuration, before it is overwritten further down.
				CheckCurrentProductVersion checkCurrentProductVersion = new CheckCurrentProductVersion();
				checkCurrentProductVersion.install();
				propertyValuesDataHandler.setValue("common","log_message","Installer: Get MHz: HKEY_LOCAL_MACHINE\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0 ~MHz ="
					+ propertyValuesDataHandler
							.getValueForSectionAndCommonName("common", "mhz",	false));
				logger.info(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common", "log_message", false));
	
				// Reads the ~MHz value of the first processor's key through WinRegistry. A null
				// result makes the contains call throw, and that is reported by the catch below.
				String mhz = WinRegistry
						.readRegistry(
								"HKEY_LOCAL_MACHINE\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
								"~MHz");
				// The registry value is hexadecimal, possibly with a 0x prefix
				if (mhz.contains("x")) {
					// Drops everything up to and including the first "x". Example: "0x1f4" becomes
					// "1f4".
					mhz = mhz.substring(mhz.indexOf("x") + 1, mhz.length());
				}
				// Parsed as base 16, so "1f4" gives 500. Text that is not hex throws
				// NumberFormatException, which is wrapped and rethrown.
				Integer mhzInteger = Integer.parseInt(mhz, 16);
				propertyValuesDataHandler.setValue("common", "mhz", String.valueOf(mhzInteger));
				// a_number receives the configured minimum_mhz and b_number the measured speed,
				// both as decimal strings.
				propertyValuesDataHandler.setValue("common", "a_number",
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "minimum_mhz",false));
				propertyValuesDataHandler.setValue("common", "b_number",	String.valueOf(mhzInteger));
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("compareVariablesRule threw exception -" + e.getMessage());
			// The new exception carries only the message text, so the caller sees a single wrapped
			// message.
			throw new Exception("compareVariablesRule threw exception -" + e.getMessage());
		}
		logger.info("compareVariablesRule constructor end");
	}

	/**
	 * This method is used to compare whether A is greater than B
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean aGreaterThanB() throws Exception {

		logger.info("aGreaterThanB method start");
		try {
			// The comparison itself is done by AGreaterThanB.evaluateRule; this method only adds
			// logging around it.
			AGreaterThanB aGreaterThanB = new AGreaterThanB();
			boolean isAGreaterThanB = aGreaterThanB.evaluateRule();
			// On false, the method returns without writing a log message, and isValidated shows no
			// speed warning.
			if (!isAGreaterThanB)
				return false;
			if (isAGreaterThanB) {
				// Builds the unsupported-speed log line from PRODUCT_NAME, minimum_mhz and
				// SERVER_PACKAGING_VERSION, stores it in log_message, and then writes it to the
				// logger.
				propertyValuesDataHandler.setValue("common", "log_message",
						"Installer: "
								+ propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"common", "PRODUCT_NAME", false)
								+ " requires a minimum of "
								+ propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"common", "minimum_mhz", false)
								+ "  This install will not be supported by Adobe. (version"
								+ propertyValuesDataHandler
                                        .getValueForSectionAndCommonName(
                                                "common", "SERVER_PACKAGING_VERSION", false));
				logger.info(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common", "log_message",
								false));
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("aGreaterThanB threw exception -"
					+ e.getMessage());
			throw new Exception("aGreaterThanB threw exception -"
					+ e.getMessage());

		}
		logger.info("aGreaterThanB method end");
		// true tells isValidated to show the speed warning dialog.
		return true;
	}

	/**
	 * This method is used to check whether OSSP is valid or not
	 * 
	 * @throws Exception
	 */
	public void checkOSProperties() throws Exception {
		try {
			logger.info("checkOSProperties start");
			// Records the cluster_install and install_db values in log_message before the checker
			// runs.
			propertyValuesDataHandler.setValue("common", "log_message", "Installer: Run LoadClusterInstallProperties  Install cluster = "
					+ propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"cluster_install", false) +
					" Update database = "
					+ propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"install_db", false));

			logger.info("  "
					+ propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "log_message", false));
			// vald_ossp and vald_os are read from configuration after this checker's install step
			// runs.
			OSSPChecker osspChecker = new OSSPChecker();
			osspChecker.install();
			// When the cps section reports that an upgrade is required, check_registry is set to
			// "false".
			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"cps", "upgrade_required", false).contains("true")) {
				propertyValuesDataHandler.setValue("common",
						"check_registry", "false");
			}
			logger.info("check if OSSP is valid or not-vald_ossp"
					+ propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "vald_ossp", false));
			// When vald_ossp lacks "true", the supported-OS text is stored in log_message and
			// logged; no dialog is shown at this step.
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "vald_ossp", false).contains("true")) {
				propertyValuesDataHandler.setValue("common", "log_message", 
						"is supported on Windows 2003 minimum SP2, Windows Server 2008 R2 and Windows Server 2012. (version"
								+ propertyValuesDataHandler
                                        .getValueForSectionAndCommonName(
                                                "common", "SERVER_PACKAGING_VERSION", false));
				logger.info("Valid OSSP"
						+ propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"log_message", false));
			}
			// A warning dialog is shown when either vald_ossp or vald_os lacks "true", so a single
			// failed flag is enough.
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "vald_ossp", false).contains("true")
					|| !propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"vald_os", false).contains("true")) {
				logger.info("Show message dialog for invalid OS if ");
				// Set a warning message.
				emitError(
						getString("IntroductionPanelRules.WarningDialogTitle"),
						propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"PRODUCT_NAME", false)
								+ getString("IntroductionPanelRules.WarningDialogString2") +
								propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"common", "PRODUCT_NAME", false) +
								getString("IntroductionPanelRules.WarningDialogString3")	);

			}
			logger.info("Check For Pre 7.5 install");
			// check if we are uninstalling pre 7.50 version if exist
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName(
					"cps", "upgrade_required", false).contains("true")) {
				propertyValuesDataHandler.setValue("common",
						"check_service", "BreezeApp");
				CheckServiceExists checkServiceExists = new CheckServiceExists();
				if (checkServiceExists.evaluateRule(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"check_service", false))) {
					// A separate title and text are used when the rule finds the service present;
					// this warns but does not stop the installer.
					emitError(
							getString("IntroductionPanelRules.WarningDialogTitle1"),
							getString("IntroductionPanelRules.WarningDialogString4")
											 );
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("checkOsProperties threw exception -" + e.getMessage());
			// Like the other checks, this exception is caught by isValidated, which only logs it.
			throw new Exception("checkOsProperties threw exception -"
					+ e.getMessage());
		}
		logger.info("checkOsProperties end");
	}

}
