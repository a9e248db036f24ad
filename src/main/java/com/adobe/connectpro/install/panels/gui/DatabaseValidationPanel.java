/*
 * Runs an installer panel that, when it is entered and the install is active, resets the visited
 * flags of the database panels, locks navigation and starts a worker thread. That thread shows a
 * timed progress dialog, runs the port check and the database server check, and then returns to
 * the Swing event thread to move forward. Both checks read and write shared string settings
 * through propertyValuesDataHandler, grouped under the sections "common" and "cps". When the panel
 * should not show, it passes the user on, alternating the direction on each skip. The version
 * checks open a database connection with the stored "cps" settings, query the server version and
 * compare its major number.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.processing.DBConnection;
import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.install.panels.properties.WinRegistry;
import com.adobe.connectpro.install.panels.rules.CheckIsTurkishOS;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.IzPackException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.MultiLineLabel;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class DatabaseValidationPanel extends BasePanel implements Runnable {

	private static final long serialVersionUID = 3691043187997552948L;

	private static Logger logger = Logger.getLogger(DatabaseValidationPanel.class);

	/**
	 * Shared settings store. Every decision in this class tests its string values with contains,
	 * so any value holding "true" or "false" as a substring counts as a match.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Set by displayPanel on each activation. panelActivate and isValidated branch on it.
	 */
	boolean showPanel = false;

	// toggled each time the panel is skipped to choose the navigation direction
	boolean panelAlreadyVisited = false;

	/**
	 * Created and filled on the worker thread in run, and hidden later by finishProcessing, so
	 * finishProcessing must run only after run has built it.
	 */
	protected JDialog progressDialog;
	protected JProgressBar progressBar;
	/**
	 * Bounds of the progress bar and of the timed loop in run: 0 to 100 inclusive gives 101 steps.
	 */
	static final int minimum = 0;
	static final int maximum = 100;

	/**
	 * The constructor.
	 * 
	 * @param panel
	 *            The panel.
	 * @param parent
	 *            The parent.
	 * @param installData
	 *            All the install data.
	 */
	public DatabaseValidationPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
			Resources resources, Log log) throws Exception {
		// The layout passed to the base class is replaced by the BorderLayout a few lines below.
		// getLayoutHelper().completeLayout() is still called at the end.
		super(panel, parent, installData, resources, new IzPanelLayout(log));

		logger.info("DatabaseValidationPanel constructor start");
		// Loads the progress-panel XML and hands it straight back to the base class, which keeps
		// it for its own use.
		Document progressPanelData = getProgressPanelXMLData();
		setProgressPanelXMLData(progressPanelData);

		setLayout(new BorderLayout());

		// Left panel
		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);

		// / The content panel
		JPanel contentPanel = new JPanel();
		JScrollPane scrollPane = scrollPane(contentPanel);
		add(scrollPane, BorderLayout.EAST);
		add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(10, 2));
		MultiLineLabel panelContent = createMultiLineLabel(getString("DatabaseValidationPanel.Label1"));
		// Builds a bold font at the label's current size, so only the weight changes.
		Font boldFont = new Font("", Font.BOLD, panelContent.getFont().getSize());
		panelContent.setFont(boldFont);
		contentPanel.add(panelContent, BorderLayout.CENTER);

		getLayoutHelper().completeLayout();

		logger.info("DatabaseValidationPanel constructor end");
	}

	/**
	 * Returns true on both branches. Whether the panel was shown only decides whether the start
	 * and end messages are logged.
	 */
	public boolean isValidated() {

		if (showPanel) {
			logger.info("isValidated start");

			logger.info("isValidated end");
			return true;
		} else {
			return true;
		}
	}

	/**
	 * displayPanel must run first because it sets showPanel and, on a skip, flips
	 * panelAlreadyVisited, which the else branch below uses to choose the direction.
	 */
	public void panelActivate() {
		displayPanel();
		if (showPanel) {
			logger.info("panelActivate start");
			try {
				// The first arrival, with the flag at "false", runs the checks. Setting the flag
				// to "true" afterwards stops a return visit from starting the thread again.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"alreadyVisited_DatabaseValidationPanel", false).contains("false")) {
					// Clears the visited flags of the other database and network panels so that
					// each of them runs its own first-visit logic again after the new checks.
					propertyValuesDataHandler.setValue("common", "alreadyVisited_DatabaseSelectionPanel", "false");
					propertyValuesDataHandler.setValue("common", "alreadyVisited_DatabaseSettingsPanel", "false");
					propertyValuesDataHandler.setValue("common", "alreadyVisited_DisplayEmbeddedSQLInstalledHTMLPanel", "false");
					propertyValuesDataHandler.setValue("common", "alreadyVisited_ProvideDatabaseSettingsPanel", "false");
					propertyValuesDataHandler.setValue("common", "alreadyVisited_NetworkSettingsPanel", "false");

					// Both buttons stay locked while the worker thread runs. finishProcessing
					// unlocks only Next once the work is done.
					parent.lockPrevButton();
					parent.lockNextButton();
					// Returns at once: startThread launches run on a new thread, so the flag below
					// is set while the checks are still in progress.
					startThread();
					propertyValuesDataHandler.setValue("common", "alreadyVisited_DatabaseValidationPanel", "true");
				} else if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"alreadyVisited_DatabaseSettingsPanel", false).contains("false")) {
					// Reached on a later visit when the settings panel has been marked unvisited.
					// The panel sends the user back and resets its own flag so the checks run
					// again on the next arrival.
					parent.unlockPrevButton();
					parent.navigatePrevious();
					propertyValuesDataHandler.setValue("common", "alreadyVisited_DatabaseValidationPanel", "false");
				}
			} catch (Exception e) {
				// Any failure while reading or writing flags is logged and rethrown as
				// IzPackException, carrying only the message.
				logger.error("threw exception-" + e.getMessage());
				throw new IzPackException("threw exception-" + e.getMessage());
			}
			logger.info("panelActivate end");
		} else {
			// The toggle happens in displayPanel before this test. Starting from false, the first
			// skip makes it true and goes Next; the following skip makes it false and goes
			// Previous, and so on.
			if (panelAlreadyVisited) {
				parent.navigateNext();
			} else {
				parent.navigatePrevious();
			}
		}
	}

	/**
	 * The panel is shown only when INSTALLER_PROCESSING contains "true" and
	 * checkComponents("install_cps") succeeds. An exception in either check counts as "do not
	 * show".
	 */
	private void displayPanel() {
		logger.info("displayPanel method start" + panelAlreadyVisited);
		boolean returnedValue = false;
		// Method for checking if install_cps components exist
		try {
			// show the panel only while installer processing is on and
			// install_cps is selected
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"INSTALLER_PROCESSING", false).contains("true")
					&& propertyValuesDataHandler.checkComponents("install_cps")) {
				returnedValue = true;
			}
		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}

		// panelAlreadyVisited changes only on a skip. A shown visit leaves it as it was.
		if (!returnedValue) {
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		} else {
			showPanel = true;
		}
		logger.info("displayPanel method end");
	}

	/**
	 * Called from the worker thread. Posting the UI work with invokeLater moves the dialog hiding
	 * and navigation onto the Swing event thread.
	 */
	public void finishProcessing() {
		logger.info("finishProcessing method start");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				logger.info("finishProcessing method run started");
				progressDialog.setVisible(false);
				// Only Next is unlocked here. Previous stays as panelActivate left it before the
				// navigation.
				parent.unlockNextButton();
				parent.navigateNext();
				logger.info("finishProcessing method run end");
			}
		});
		logger.info("finishProcessing method end");
	}

	/**
	 * The body of the thread started by startThread. The inner catch covers the dialog setup, the
	 * animation and both checks, so finishProcessing is still reached when any of them throws.
	 */
	@Override
	public void run() {
		logger.info("PreinstallationThread started");

		try {
			try {
				progressDialog = new JDialog();
				progressDialog.setTitle(getString("progressDialog.Title"));
				progressDialog.setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				MultiLineLabel progressDialogLabel = createMultiLineLabel(getString("progressDialog.Label"));
				Font boldFont = new Font("", Font.BOLD, progressDialogLabel.getFont().getSize());
				progressDialogLabel.setFont(boldFont);
				progressDialog.setSize(300, 115);
				progressBar = new JProgressBar();
				progressBar.setMinimum(minimum);
				progressBar.setMaximum(maximum);
				progressBar.setStringPainted(true);

				// Passing null centres the 300 by 115 dialog on the screen. It is made visible
				// before the label and bar are added to it.
				progressDialog.setLocationRelativeTo(null);

				progressDialog.setVisible(true);

				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.weightx = 1;
				constraints.gridx = 0;
				constraints.gridy = 0;
				constraints.gridwidth = 1;
				constraints.insets = new Insets(3, 5, 0, 0);
				progressDialog.add(progressDialogLabel, constraints);

				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.weightx = 1;
				constraints.gridx = 0;
				constraints.gridy = 1;
				constraints.gridwidth = 1;
				constraints.anchor = GridBagConstraints.PAGE_END;
				constraints.insets = new Insets(2, 5, 0, 5);

				progressDialog.add(progressBar, constraints);

				// A fixed delay rather than real progress: 101 steps at 100 ms each keep the
				// dialog up for about 10.1 seconds before any check starts. A failure in one step
				// is logged and the loop goes on.
				for (int i = minimum; i <= maximum; i++) {
					final int percent = i;
					try {
						progressBar.setString(getString("progressBar.setInitialText"));
						progressBar.setValue(percent);
						Thread.sleep(100);
					} catch (Exception e) {
						logger.error("Progress Bar on preinstall panel threw error" + e.getMessage());
					}
				}

				// Runs before the database check whatever the settings below hold. Its own guards
				// decide whether it does anything.
				checkPort80();
				// The SQL Server check runs only if INSTALLER_PROCESSING contains "true",
				// INSTALLER_LOCALE does not contain "tr", and is_turkish_os does not contain
				// "true". For example, a locale of "tr_TR" skips it.
				if ((propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"INSTALLER_PROCESSING", false).contains("true"))
						&& !(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
								"INSTALLER_LOCALE", false).contains("tr"))
						&& !(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
								"is_turkish_os", false).contains("true"))) {
					checkSQLServerExistence();
				}
			} catch (Exception e) {
				logger.info("exception occurred--" + e.getMessage());

			}

			// Always reached after the inner try, so navigation resumes even when a check has
			// failed.
			finishProcessing();
		} catch (Exception e) {
			logger.info("exception occurred--" + e.getMessage());
		}

	}

	/**
	 * Each call starts a new thread running run on this panel. panelActivate guards against a
	 * second start through the visited flag.
	 */
	public void startThread() {
		Thread processingThread = new Thread(this, "processing thread");
		processingThread.start();
	}

	/****************************************************************************
	 * Checks if Port 80 is in use, if it is, checks if IIS or Apache is using
	 * the port and shows warning to the user.
	 ***************************************************************************
	 */

	public void checkPort80() {
		logger.info("checkPort80 method start");

		// The warnings are raised only when install_cps and check_port_inuse both contain "true".
		// Every failure is logged and swallowed, so run always goes on to the next step.
		try {
			// skip the port check when an upgrade is required
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps",
					"upgrade_required", false).contains("true")) {
				return;
			}
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"install_cps", false).contains("true")) {
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "check_port_inuse", false)
						.contains("true")) {
					// Get the status of IIS and Apache and populate the value.
					logger.info("Installer: Port 80 in use");
					// The registry default value is copied into ApacheInstalled only when it is
					// non-null. Otherwise any earlier ApacheInstalled value stays in place and
					// drives the warning below.
					String apacheInstalledRegValue = WinRegistry.getDefaultRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Apache Group\\Apache");
					if (apacheInstalledRegValue != null) {
						propertyValuesDataHandler.setValue("common", "ApacheInstalled",
								apacheInstalledRegValue);
					}
					if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ApacheInstalled", false)
							.contains("true")) {
						emitError(getString("ChooseProductPanel.WarningDialogTitle5"),
								getString("ChooseProductPanel.WarningDialogString11"));
					}

					logger.info("Installer: WARNING: IIS Installed causing conflicts");
					// Same pattern for the second registry key: a non-null value replaces
					// IISAPPInstalled, and a null one leaves it unchanged.
					String IISAPPInstalledRegValue = WinRegistry.getDefaultRegistry("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentcontrolSet\\Services\\iisadmin");
					if (IISAPPInstalledRegValue != null) {
						propertyValuesDataHandler.setValue("common", "IISAPPInstalled",
								IISAPPInstalledRegValue);
					}
					if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "IISAPPInstalled", false)
							.contains("true")) {
						emitError(getString("ChooseProductPanel.WarningDialogTitle5"),
								getString("ChooseProductPanel.WarningDialogString12"));
					}

					// A third warning is raised when either flag contains "false", so a single run
					// can emit up to three warning dialogs.
					if ((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ApacheInstalled", false).contains("false")) ||
							propertyValuesDataHandler.getValueForSectionAndCommonName("common",
									"IISAPPInstalled", false).contains("false")) {
						emitError(getString("ChooseProductPanel.WarningDialogTitle5"),
								getString("ChooseProductPanel.WarningDialogString13"));
					}
					// Log the CPU speed.
					logger.info("HKEY_LOCAL_MACHINE\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0 ~MHz = "
							+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "mhz", false));
				}
			}
		} catch (Exception e) {
			// Errors are logged by message only, without the stack trace.
			logger.error("checkPort80 method threw exception" + e.getMessage());
		}
	}

	/****************************************************************************
	 * Checks if SQL Server exists in the system
	 ***************************************************************************
	 */
	public void checkSQLServerExistence() {
		// The guards repeat the install_cps, locale and INSTALLER_PROCESSING tests, so the check
		// also stays inert when it is called from somewhere other than run.
		logger.info("checkSQLServerExistence method start");
		try {
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"install_cps", false).contains("true")) {
				// skip SQL Server detection for the tr locale
				if (!(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"INSTALLER_LOCALE", false).contains("tr"))) {
					// check for SQL server existence only while installer
					// processing is on
					if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"INSTALLER_PROCESSING", false).contains("true")) {
						// Treats the server as present when the default value of the .mdf class
						// key contains the primary data file marker string. A missing key, read as
						// null, leaves it "false".
						String sqlServerExists = "false";
						WinRegistry winRegistry = new WinRegistry();
						// check whether sqlserver is already installed
						String sQLRegistry = WinRegistry.getDefaultRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\.mdf");
						if (sQLRegistry != null && sQLRegistry.contains("SQLServer.Engine.PrimaryDataFile")) {
							sqlServerExists = "true";
						}

						logger.info("sqlServerExists registry-" + sqlServerExists);

						if (sqlServerExists.contains("true")) {
							propertyValuesDataHandler.setValue("common", "sqlServerExists", "true");
						} else {
							propertyValuesDataHandler.setValue("common", "sqlServerExists", "false");
						}

						logger.info("Installer: SQLSERVER Exists = "
								+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false)
								+ " from registry HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\.mdf SQLServer.Engine.PrimaryDataFile exists");

						logger.info("INSTALLER: Suppress Embedded MSSQL option for Turkish OS");

						// Runs this rule before is_turkish_os is logged on the next lines. Its
						// result is not read again in this method.
						CheckIsTurkishOS checkIsTurkishOS = new CheckIsTurkishOS();
						checkIsTurkishOS.evaluateRule();

						logger.info(
								"propertyValuesDataHandler.getValueForSectionAndCommonName(InstallerConstants.COMMON, 'is_turkish_os)"
										+ propertyValuesDataHandler.getValueForSectionAndCommonName("common",
												"is_turkish_os", false));

						logger.info(
								"propertyValuesDataHandler.getValueForSectionAndCommonName(InstallerConstants.COMMON, 'sqlServerExists')"
										+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false));

						
						// Only with a detected server is a connection attempted.
						// checkForSqlServer2016 goes through testConnect, which may also set
						// DATABASE_EXISTS and ORIGINAL_UPGRADE_REQUIRED as a side effect.
						if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false)
								.contains("true")) {
							StringBuilder version_SQL2016 = new StringBuilder();
							// SQLSERVER2016_EXISTS gets the result of the major-version test:
							// "true" for a major of 11 or more, and "false" below that or when the
							// connection fails.
							boolean checkForSqlServer2016 = checkForSqlServer2016(version_SQL2016);

							logger.info(
									"1.propertyValuesDataHandler.getValueForSectionAndCommonName(InstallerConstants.COMMON, 'SQLSERVER2016_EXISTS')"
											+ propertyValuesDataHandler.getValueForSectionAndCommonName("common",
													"SQLSERVER2016_EXISTS", false));
							logger.info("checkForSqlServer2008=" + checkForSqlServer2016);
							if (checkForSqlServer2016) {
								propertyValuesDataHandler.setValue("common", "SQLSERVER2016_EXISTS", "true");
							} else {
								propertyValuesDataHandler.setValue("common", "SQLSERVER2016_EXISTS", "false");
							}
						} else {
							// Without a server, all three flags are forced to "false", clearing
							// any values left from an earlier run.
							propertyValuesDataHandler.setValue("common", "sqlServerExists", "false");
							propertyValuesDataHandler.setValue("common", "DATABASE_EXISTS", "false");
							propertyValuesDataHandler.setValue("common", "SQLSERVER2016_EXISTS", "false");
						}
						// Set on both branches, so every completed check leaves
						// CHANGE_DB_TO_UPGRADE at "-1".
						propertyValuesDataHandler.setValue("common", "CHANGE_DB_TO_UPGRADE", "-1");
					}
				}
			}
		} catch (Exception e) {
			logger.error("checkSQLServerExistence method threw exception" + e.getMessage());
		}
	}

	/**
	 * Check if the SQL Server major version is 2008 (10) or later.
	 * 
	 */
	boolean checkForSqlServer2008(StringBuilder ver) {
		// Same structure as checkForSqlServer2016, but with a major-version threshold of 10.
		// Exceptions, including a failed connection test, give false.
		logger.info("checkForSqlServer2008 method start");
		boolean result = true;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		// testConnect loads the connection settings and closes the connection in its finally block
		// before getConnection is called here.
		if (testConnect()) {
			try {
				conn = DBConnection.getConnection();

				pstmt = conn.prepareStatement(
						"select convert(varchar(100), SERVERPROPERTY('ProductVersion')) AS version");

				if (pstmt.execute()) {
					rs = pstmt.getResultSet();

					if (rs.next()) {
						String version = rs.getString("version");
						ver.append(version);
						logger.info("#### SQL SERVER " + version + " detected.");

						StringTokenizer versionTokens = new StringTokenizer(version, ".");
						// Only the first dot-separated token is parsed. For example,
						// "9.00.5000.00" gives 9, and since 10 > 9 the method returns false. An
						// empty or non-numeric token throws and is caught, which gives false.
						long value = Long.parseLong(versionTokens.nextToken());
						if (10L > value) {
							logger.info("#### SQLServer 2008 not found");
							return false;
						}
						return true;
					}
				}

			} catch (Exception e) {
				logger.error("checkForSqlServer2008 threw exception" + e);
				result = false;
			} finally {
				if (rs != null) {
					try {

						rs.close();

					} catch (Exception e) {
					}
				}
				if (pstmt != null) {
					try {

						pstmt.close();

					} catch (Exception e) {
					}
				}
			}
		} else {
			logger.info("testConnect returned false due to certain reason, check.");
			result = false;
		}
		logger.info("checkForSqlServer2008 method end");
		return result;
	}

	/**
	 * Check if the SQL Server major version is 2012 (11) or later.
	 * 
	 */
	boolean checkForSqlServer2016(StringBuilder ver) {
		// ver receives the raw version string whenever a row comes back, even when the result is
		// false.
		logger.info("checkForSqlServer2016 method start");
		boolean result = true;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		// When testConnect returns false, no query runs and the result is false.
		if (testConnect()) {
			try {
				conn = DBConnection.getConnection();

				pstmt = conn.prepareStatement("select convert(varchar(100), SERVERPROPERTY('ProductVersion')) AS version");

				if (pstmt.execute()) {
					rs = pstmt.getResultSet();

					if (rs.next()) {
						String version = rs.getString("version");
						ver.append(version);
						logger.info("#### SQL SERVER " + version + " detected.");

						StringTokenizer versionTokens = new StringTokenizer(version, ".");
						// For example, "13.0.5026.0" parses to 13; since 11 > 13 is false, the
						// method returns true. "10.50.1600.1" parses to 10 and returns false.
						long value = Long.parseLong(versionTokens.nextToken());
						if (11L > value) {
							logger.info("#### SQLServer version is below 2012");
							return false;
						}
						return true;
					}
				}

			} catch (Exception e) {
				logger.error("checkForSqlServer2016 threw exception" + e);
				result = false;
			} finally {
				// This finally block also runs on the early returns inside the try, closing the
				// result set and the statement. Errors from closing are ignored.
				if (rs != null) {
					try {

						rs.close();

					} catch (Exception e) {
					}
				}
				if (pstmt != null) {
					try {

						pstmt.close();

					} catch (Exception e) {
					}
				}
			}
		} else {
			logger.info("testConnect returned false due to certain reason, check.");
			result = false;
		}
		logger.info("checkForSqlServer2016 method end");
		return result;
	}

	/**
	 * Returns true whenever loading the connection and the existence test finish without throwing,
	 * whether or not the database exists. Any exception returns false.
	 */
	@SuppressWarnings("static-access")
	private boolean testConnect() {
		logger.info("testConnect method start");
		try {
			String host = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_HOST", false);
			String port = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PORT", false);

			String dbName = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_NAME", false);

			String password = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PASSWORD", false);
			String user = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_USER", false);

			String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName("cps",
					"DB_ENCRYPTION_METHOD", false);

			logger.info("host-" + host);
			logger.info("port-" + port);
			logger.info("dbName-" + dbName);
			logger.info("password-********");
			logger.info("user" + user);

			// Compared without regard to case, unlike the contains tests used elsewhere, so only
			// the exact word "true" counts.
			boolean upgradeRequired = "true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false));
			logger.info("upgradeRequired" + upgradeRequired);

			// The stored password is decrypted before use, and only a masked placeholder is ever
			// logged.
			password = PropertyConstants.decryptProperties(password);

			logger.info("password decrypted-********");

			// The "cps" settings feed the connection. A failure here skips the DATABASE_EXISTS
			// update and goes to the catch block.
			DBConnection.loadConnection(host, port, dbName, user, password, encryptionMethod);

			logger.info("DBConnection.loadConnection ends");

			// DATABASE_EXISTS is set only for a new install (upgrade_required
			// is not true) when the database already exists.
			if (!upgradeRequired && DBConnection.testDatabaseExists()) {
				propertyValuesDataHandler.setValue("common", "DATABASE_EXISTS", "true");
				propertyValuesDataHandler.setValue("cps", "ORIGINAL_UPGRADE_REQUIRED", "false");
			}
		} catch (Exception e) {
			// Collects the message and up to 22 stack frames into a builder. The method returns
			// false on both paths out of the loop.
			StringBuilder builder = new StringBuilder();
			builder.append(e.getLocalizedMessage());
			logger.error("testConnect method threw exception" + e + e.getMessage());
			StackTraceElement[] traces = e.getStackTrace();
			for (int i = 0; i < traces.length; i++) {
				builder.append(traces[i].toString());
				builder.append('\n');
				if (i > 20) {
					return false;
				}
			}

			return false;
		} finally {
			// The shared connection is closed on every path, including the false returns from the
			// catch block.
			DBConnection.closeConnection();
		}
		logger.info("testConnect method end");
		return true;
	}

}
