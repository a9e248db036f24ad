/*
 * Runs the steps that follow file installation, each gated by string flags in the shared
 * PropertyValuesDataHandler. Config generation runs only for a configured install that is not
 * Hosted; otherwise INSTALL_SUCCESS is set to SUCCESS directly. When DEPLOY is true and
 * INSTALL_SUCCESS contains SUCCESS, the database step, the post-stage step for CPS or BAMA, and
 * the deploy action run in that order. configureCPS then sets status code 15 and records restart
 * and browser flags. Failures in the wrapped steps are logged and rethrown as a plain Exception
 * carrying only the message, so the remaining steps do not run.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.action.DBProcessAction;
import com.adobe.connectpro.install.panels.action.GenerateConfigsAction;
import com.adobe.connectpro.install.panels.action.InstallerDeployAction;
import com.adobe.connectpro.install.panels.action.LocalStartServersAction;
import com.adobe.connectpro.install.panels.action.PostStageAction;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.adobe.connectpro.install.panels.properties.SetStatusCodeAction;
import com.adobe.connectpro.install.panels.rules.CheckServiceExists;
import com.izforge.izpack.api.exception.IzPackException;

import org.apache.log4j.Logger;

public class PostInstallActions {
	private static final transient Logger logger = Logger
			.getLogger(PostInstallActions.class.getName());
	/**
	 * Static, so all instances share one property handler, and flags set by earlier install steps
	 * are read through it.
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void postInstall() throws Exception {
		logger.info("postInstall method start");

		// Flags are tested with contains, so any value that holds the text true or Hosted matches,
		// not only an exact value. For example, CONNECT_INSTALL_TYPE set to Hosted skips config
		// generation.
		if (propertyValuesDataHandler
				.getValueForSectionAndCommonName("common", "CONFIGURE", false)
				.contains("true")
				&& !propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "CONNECT_INSTALL_TYPE", false).contains(
						"Hosted")) {
			GenerateConfigsAction generateConfigsAction = new GenerateConfigsAction();
			try {
				// This branch does not set INSTALL_SUCCESS itself. The deploy gate below depends
				// on whatever value the handler holds after generateConfigsAction.install returns.
				generateConfigsAction.install();
			} catch (Exception e) {
				// The rethrown Exception keeps only the original message text; the original
				// exception is not attached as its cause.
				e.printStackTrace();
				logger.error("postInstall method-->generateConfigsAction--> threw exception"
						+ e.getMessage());
				throw new Exception(
						"postInstall method-->generateConfigsAction--> threw exception"
								+ e.getMessage());
			}
		} else {
			// Without configuration, or for a Hosted install, success is recorded at once. This
			// lets the deploy block still run when DEPLOY is true.
			propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS",
					"SUCCESS");
		}
		// Both conditions must hold. If INSTALL_SUCCESS lacks SUCCESS, the database, post-stage
		// and deploy steps are all skipped, but configureCPS below may still run.
		if (propertyValuesDataHandler
				.getValueForSectionAndCommonName("common", "DEPLOY", false)
				.contains("true")
				&& propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "INSTALL_SUCCESS", false).contains("SUCCESS")) {

			// The database step runs first unless SKIP_DB contains true. It is not wrapped, so its
			// exception propagates unchanged and the later steps do not run.
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "SKIP_DB", false).contains("true")) {
				DBProcessAction dbProcessAction = new DBProcessAction();
				dbProcessAction.install();
			}
			// CPS / BAMA processing
			/* invoke Post Stage Process */
			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "install_cps", false).contains("true")
					|| propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "install_bama", false).contains("true")) {
				// The post-stage action runs only when the CPS or BAMA component was chosen.
				try {
					PostStageAction postStageAction = new PostStageAction();
					postStageAction.install();

				} catch (Exception e) {

					logger.error("postInstall method--> dbprocess action --> threw exception"
							+ e.getMessage());
					throw new Exception(
							"postInstall method-->postStageAction action --> threw exception"
									+ e.getMessage());
				}
			}
		
		// invoke the installer deploy action
		try {
			// The deploy action runs on every deploy whatever the CPS or BAMA selection, and only
			// after the database and post-stage steps.
			InstallerDeployAction installerDeployAction = new InstallerDeployAction();
			installerDeployAction.install();
		} catch (Exception e) {
			logger.error("postInstall method--> installerDeployAction action method--> threw exception"
					+ e.getMessage());
			throw new Exception(
					"postInstall method--> installerDeployAction action method--> threw exception"
							+ e.getMessage());
		
		}
		}
		logger.info("postInstall method end with Install Success as+"
				+ propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "Install_SUCCESS", false));
		try {
			// configureCPS runs when any of install_cps, install_bama or DEPLOY contains true,
			// even if the deploy block above was skipped because INSTALL_SUCCESS lacked SUCCESS.
			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "install_cps", false).contains("true")
					|| propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "install_bama", false).contains("true")
					|| propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "DEPLOY", false).contains("true")) {
				configureCPS();
			}
		} catch (Exception e) { 

			logger.error("postInstall method--> configure CPS action --> threw exception"
					+ e.getMessage());
			throw new Exception(
					"postInstall method--> Configure CPS action --> threw exception"
							+ e.getMessage());
		}
		logger.info("postInstall method end");
	}

	/*
	 * Configuring CPS Module
	 */

	private void configureCPS() throws Exception {
		logger.info("configureCPS method start");

		// The status code is written first, so it is already in the shared handler when
		// SetStatusCodeAction.install runs.
		propertyValuesDataHandler.setValue("common", "status_code", "15");

		SetStatusCodeAction setStatusCodeAction = new SetStatusCodeAction();
		setStatusCodeAction.install();
		// flag a restart when the MSSQL install requires one
		if (propertyValuesDataHandler
				.getValueForSectionAndCommonName("common",
						"MSSQL_RESTART_NEEDED", false).contains("true")) {
			// A pending MSSQL restart resets MSSQL_INSTALL_FAILED to 0 and sets RESTART_NEEDED to
			// Yes. checkStartServices tests that Yes value to hold back starting the servers.
			propertyValuesDataHandler.setValue("common", "MSSQL_INSTALL_FAILED",
					"0");
			propertyValuesDataHandler.setValue("common", "RESTART_NEEDED", "Yes");
		}
		// Open_Browser is always set to false before the check below, so the message logged there
		// always reports false.
		propertyValuesDataHandler.setValue("common", "Open_Browser", "false");
		// All five conditions must hold: INSTALL_SUCCESS contains SUCCESS but not true,
		// DBSCRIPTS_ONLY does not contain true, and install_cps and DEPLOY both contain true. The
		// branch only writes a log line.
		if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
				"INSTALL_SUCCESS", false).contains("SUCCESS")
				&& !propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "INSTALL_SUCCESS", false).contains("true")
				&& !propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "DBSCRIPTS_ONLY", false).contains("true")
				&& propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "install_cps", false).contains("true")
				&& propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "DEPLOY", false).contains("true")) {
			logger.info("Installer: Start Services ="
					+ propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "Open_Browser", false));
		}
	}

	private void checkStartServices() throws Exception {
		logger.info("checkStartServices method start");
		// Servers start only after a successful deploy with START_SERVERS true and no pending
		// restart. For example, RESTART_NEEDED set to Yes by configureCPS keeps the servers
		// stopped.
		if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
				"INSTALL_SUCCESS", false).contains("SUCCESS")
				
				&& propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "START_SERVERS", false).contains("true")
						&& !propertyValuesDataHandler.getValueForSectionAndCommonName(
								"common", "RESTART_NEEDED", false).contains("Yes")&&
				propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "DEPLOY", false).contains("true")) {
			LocalStartServersAction localStartServersAction = new LocalStartServersAction();
			localStartServersAction.install();
		}
		logger.info("checkStartServices method end");
	}

	private void checkMSSQLInstalled() {
		logger.info("checkMSSQLInstalled method start");
		try {
			if (propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"install_complete_panel_displayed", false)
					.contains("true")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "install_mssql", false).contains("true")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "DEPLOY", false).contains("true")) {
				// The service name is stored in check_service and then read back from the handler
				// to pass to CheckServiceExists.evaluateRule.
				propertyValuesDataHandler.setValue("common", "check_service",
						"MSSQLSERVER'");
				CheckServiceExists checkServiceExists = new CheckServiceExists();
				if (checkServiceExists
						.evaluateRule(propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"check_service", false)))
					propertyValuesDataHandler.setValue("common",
							"MSSQL_service_exists", "true");
				else
					propertyValuesDataHandler.setValue("common",
							"MSSQL_service_exists", "false");

				// When the service is missing, both the completion-panel flag and Open_Browser are
				// reset to false.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "MSSQL_service_exists", false)
						.contains("false")) {
					logger.info("WARNING::MSSQL Install Failed");
					propertyValuesDataHandler.setValue("common",
							"install_complete_panel_displayed", "false");

					propertyValuesDataHandler.setValue("common", "Open_Browser",
							"false");
				}
			}
		} catch (Exception e) {
			logger.error("threw exception-" + e.getMessage());
			// Any failure here, including one from the rule check, is rethrown as an unchecked
			// IzPackException carrying only the message text. It has to be unchecked because the
			// method declares no throws clause.
			throw new IzPackException("threw exception-" + e.getMessage());
		}
		logger.info("checkMSSQLInstalled method end");
	}

}
