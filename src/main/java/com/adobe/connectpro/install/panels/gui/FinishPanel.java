/*
 * Builds the final installer panel, which offers to start the servers and choose which page opens,
 * or not to start them. displayPanel decides from the shared property store whether the panel
 * appears. When it does, panelActivate locks Back and Quit and relabels Next; when it does not,
 * panelActivate moves forward. isValidated first saves the radio choices through persistData, only
 * if the panel was shown. On deployments it then records the browser command and URL and may start
 * the servers through LocalStartServersAction. The steps exchange data through
 * PropertyValuesDataHandler keys, so their order matters: persistData writes START_SERVERS and
 * connect_url before the deployment branch reads them.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.utils.ServiceUtils;
import com.adobe.connectpro.install.panels.action.LocalStartServersAction;
import com.adobe.connectpro.install.panels.properties.WinRegistry;
import com.adobe.connectpro.install.panels.rules.CheckServiceExists;
import com.izforge.izpack.api.GuiId;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.IzPackException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Finish panel. Gives the option to start Adobe Connect and to choose what to
 * open afterwards.
 */
public class FinishPanel extends BasePanel {

	private static final long serialVersionUID = 4122033850087661665L;
	private static final transient Logger logger = Logger.getLogger(FinishPanel.class.getName());
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();		
	/**
	 * Set by displayPanel; read by panelActivate and isValidated.
	 */
	boolean showPanel=false;
	boolean panelAlreadyVisited=false;
	public static String serviceExists="yes";

	protected javax.swing.JPanel titlePanelsContainer;
	/**
	 * Its selection drives Open_Browser and START_SERVERS, and whether the services are stopped.
	 */
	protected javax.swing.JRadioButton startAdobeConnect;
	protected javax.swing.JRadioButton doNotStartAdobeConnect;
	/**
	 * This group's choice picks the local console address or the root address for connect_url.
	 */
	protected javax.swing.JRadioButton openAdobeConnect;
	protected javax.swing.JRadioButton openApplicationManagementConsole;

	protected JPanel contentPanel;

	public FinishPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, Log log) throws Exception {

		super(panel, parent, installData, resources, new IzPanelLayout(log));
		setLayout(new BorderLayout());

		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);		
		contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());

		JScrollPane scrollPane = scrollPane(contentPanel);
		add(scrollPane, BorderLayout.EAST);
		add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);
		GridBagConstraints constraints = new GridBagConstraints();

		// As in the other panels, the HTML body of fixed width, 448 px here, makes long option
		// labels wrap.
		String html1 = "<html><body style='width: "; // HTML must be used to wrap
		String html2 = "px'>";

		ButtonGroup chooseToStartConnect = new javax.swing.ButtonGroup();
		startAdobeConnect = new javax.swing.JRadioButton(html1 + 448 + html2 +getString("FinishPanel.StartConnect"), true);
		startAdobeConnect.setName(GuiId.LICENCE_YES_RADIO.id);
		startAdobeConnect.setHorizontalAlignment(SwingConstants.LEFT);
		startAdobeConnect.setVerticalAlignment(SwingConstants.BOTTOM);
		chooseToStartConnect.add(startAdobeConnect);

		// Both buttons are created selected. ButtonGroup.add deselects an incoming selected button
		// when the group already has a selection, so startAdobeConnect stays on and this button
		// ends up off.
		doNotStartAdobeConnect = new javax.swing.JRadioButton(html1 + 448 + html2 +getString("FinishPanel.DoNotStartConnect"), true);
		doNotStartAdobeConnect.setName(GuiId.LICENCE_YES_RADIO.id);
		doNotStartAdobeConnect.setHorizontalAlignment(SwingConstants.LEFT);
		doNotStartAdobeConnect.setVerticalAlignment(SwingConstants.BOTTOM);
		chooseToStartConnect.add(doNotStartAdobeConnect);

		ButtonGroup chooseHowToOpen = new javax.swing.ButtonGroup();
		openApplicationManagementConsole = new javax.swing.JRadioButton(html1 + 448 + html2 +getString("FinishPanel.OpenApplicationManagementConsole"), true);
		openApplicationManagementConsole.setName(GuiId.LICENCE_YES_RADIO.id);
		openApplicationManagementConsole.setHorizontalAlignment(SwingConstants.LEFT);
		openApplicationManagementConsole.setVerticalAlignment(SwingConstants.BOTTOM);
		openApplicationManagementConsole.setOpaque(false);
		openApplicationManagementConsole.setSelected(true);
		chooseHowToOpen.add(openApplicationManagementConsole);


		// By the same ButtonGroup rule, this button is deselected when added, leaving the console
		// option as the default.
		openAdobeConnect = new javax.swing.JRadioButton(html1 + 448 + html2 +getString("FinishPanel.OpenAdobeConnect"), true);
		openAdobeConnect.setName(GuiId.LICENCE_YES_RADIO.id);
		openAdobeConnect.setHorizontalAlignment(SwingConstants.LEFT);
		openAdobeConnect.setVerticalAlignment(SwingConstants.BOTTOM);
		openAdobeConnect.setOpaque(false);
		chooseHowToOpen.add(openAdobeConnect);


		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.gridwidth = 4;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(startAdobeConnect, constraints);

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 4;
		// The left inset of 30 indents the two open options in rows 1 and 2 under the start
		// option. The do-not-start option in row 3 returns to a zero inset.
		constraints.insets = new Insets(10, 30, 0, 0);
		contentPanel.add(openApplicationManagementConsole , constraints);

		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 4;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(5, 30, 0, 0);
		contentPanel.add(openAdobeConnect, constraints);


		constraints.weightx = 1.0;
		constraints.gridwidth = 4;
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(doNotStartAdobeConnect, constraints);

		// An empty filler label in row 4 takes all spare vertical space, so the options stay at
		// the top.
		constraints.weightx = 0.0;
		constraints.gridwidth = 5;
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.weighty = 1.0; 
		constraints.anchor = GridBagConstraints.PAGE_END;
		constraints.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(new JLabel(" ") , constraints);

		getLayoutHelper().completeLayout();
	}

	/**
	 * Substitutes installer variables first and only then converts forward slashes to
	 * File.separatorChar, so slashes inside substituted values are converted too. For example,
	 * with a backslash separator, "a/b" becomes "a\b".
	 */
	protected String translatePath(String p) {
		logger.info("translatePath method start");
		p = installData.getVariables().replace(p);
		logger.info("translatePath method end");
		return p.replace('/', File.separatorChar);
	}

	/**
	 * Shows the panel with only the "done" button available, or skips it.
	 */

	@Override
	public void panelActivate() {

		// Must run first, because it sets showPanel for this activation.
		displayPanel();

		if(showPanel) {
			logger.info("panelActivate method start");
			// With Back and Quit locked, the only way out is the relabelled Next button, which
			// shows the localized "done" text.
			parent.lockPrevButton();
			parent.lockQuitButton();
			parent.getNavigator().setNextText(getI18nStringForClass("done"));

		}else {

				// When hidden, this panel always moves forward, whatever panelAlreadyVisited
				// holds.
				parent.navigateNext();

		}


	}

	/**
	 * This method will be called per installation, so that the details will be displayed only if selected components are installed
	 */

	private void displayPanel() {

		logger.info("displayPanel method start"+panelAlreadyVisited);

		boolean returnedValue=false;


		try {

			// In effect, DEPLOY and install_cps must both contain "true", which also satisfies the
			// leading three-way OR. INSTALL_SUCCESS must contain "SUCCESS" but not "true", and
			// DBSCRIPTS_ONLY must not contain "true".
			if( (propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cps",false).contains("true") || 
					propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_bama",false).contains("true") || 
					propertyValuesDataHandler.getValueForSectionAndCommonName("common","DEPLOY",false).contains("true")) &&
					(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("SUCCESS"))  &&
					!(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("true")) &&
					!(propertyValuesDataHandler.getValueForSectionAndCommonName("common","DBSCRIPTS_ONLY",false).contains("true")) &&
					(propertyValuesDataHandler.getValueForSectionAndCommonName("common","DEPLOY",false).contains("true")) &&
					(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cps",false).contains("true"))
					){
				
				returnedValue=true;
			}


		}catch(Exception e) {

			// A lookup failure leaves returnedValue false, so the panel is skipped.
			logger.error("displayPanel threw exception"+e.getMessage(),e);

		}

		if(returnedValue==false) {

			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel=false;
		}else {
			showPanel=true;
		}

		logger.info("displayPanel method end");

	}

	/**
	 * Saves the user's choices and, on deployment, starts the services and checks the MSSQL installation.
	 */

	@Override
	public boolean isValidated() {

		// Choices are saved only from a shown panel. If the panel was skipped, the deployment
		// branch below works with values already in the store.
		if(showPanel) {

			try {

				persistData();

			}catch(Exception e) {

				// persistData wraps its failures in IzPackException. They are caught here, so the
				// deployment steps still run.
				logger.error("isValidated threw exception"+e.getMessage(),e);
			}

			logger.info("isValidated method end");

		}

		try {
			
			// This branch runs whether or not the panel was shown.
			if((propertyValuesDataHandler.getValueForSectionAndCommonName("common","DEPLOY",false).contains("true"))) {

				// Reads the default open command for the http scheme from HKEY_CLASSES_ROOT.
				String defaultBrowser=WinRegistry.getDefaultRegistry("HKEY_CLASSES_ROOT\\http\\shell\\open\\command");

				propertyValuesDataHandler.setValue("common","default_browser",defaultBrowser);

				// Runs after persistData, so url receives the console or root address chosen on
				// this panel.
				String connect_url=propertyValuesDataHandler.getValueForSectionAndCommonName("common","connect_url",false);

				propertyValuesDataHandler.setValue("common","url",connect_url);

				// Starts the servers only if all four hold: INSTALL_SUCCESS contains "SUCCESS",
				// START_SERVERS contains "true", RESTART_NEEDED does not contain "Yes" (a
				// case-sensitive test), and DEPLOY contains "true". START_SERVERS comes from the
				// start option.
				if((propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("SUCCESS")) && (propertyValuesDataHandler.getValueForSectionAndCommonName("common","START_SERVERS",false).contains("true")) && !(propertyValuesDataHandler.getValueForSectionAndCommonName("common","RESTART_NEEDED",false).contains("Yes")) &&  (propertyValuesDataHandler.getValueForSectionAndCommonName("common","DEPLOY",false).contains("true"))){

					checkStartServices();
				}

				propertyValuesDataHandler.setValue("common","install_complete_panel_displayed","false");
				
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_complete_panel_displayed",false).contains("true")) {

				}

				if((propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_complete_panel_displayed",false).contains("true")) && (propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_mssql",false).contains("true")) && (propertyValuesDataHandler.getValueForSectionAndCommonName("common","DEPLOY",false).contains("true"))){					

					checkMSSQLInstalled();
				}

			}
		}catch(Exception e) {
			// A failure here, for example while starting the servers, skips the remaining steps
			// and is only logged.
			logger.error("isValidated threw exception"+e.getMessage(),e);
		}

		logger.info("isValidated method ends");

		// Always returns true, so leaving the panel is never blocked.
		return true;
	}

	/**
	 * Persists the user's choices to the property file.
	 */

	protected void persistData() {

		try {

			logger.info("persistData meyhod starts");

			// Open_Browser and START_SERVERS both mirror the start option, and Do_Not_Open_Browser
			// is its inverse. Open_Console_Browser follows the console option even when the
			// servers are not started.
			propertyValuesDataHandler.setValue("common","Open_Browser",String.valueOf(startAdobeConnect.isSelected()));
			propertyValuesDataHandler.setValue("common","Do_Not_Open_Browser",String.valueOf(!startAdobeConnect.isSelected()));
			propertyValuesDataHandler.setValue("common","Open_Console_Browser",String.valueOf(openApplicationManagementConsole.isSelected()));		
			propertyValuesDataHandler.setValue("common","START_SERVERS",String.valueOf(startAdobeConnect.isSelected()));

			// This test is an exact, case-insensitive match rather than the substring test used
			// elsewhere. For example, "True" passes here, but "true " does not.
			if("true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cps",false))) {

				String USER_MAGIC_FOLDER_5=propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false);

				try {
					// When the user chose not to start, each installed service among cqPublish and
					// cqAuthor is stopped. A stop failure is logged, and the URL step below still
					// runs.
					if(!startAdobeConnect.isSelected()) {
						if("true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cqpub",false))) {
							ServiceUtils.stopService("cqPublish");
						}
						if("true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cqauthor",false))) {
							ServiceUtils.stopService("cqAuthor");
						}
					}

				}catch(Exception e) {
					logger.error("Could not stop CQ services");
				}

				// isValidated later copies the connect_url chosen here into url.
				if(openApplicationManagementConsole.isSelected()) {

					String connect_url=propertyValuesDataHandler.getValueForSectionAndCommonName("common","connect_url",false);					
				
					connect_url="http://localhost:8510/console";

					propertyValuesDataHandler.setValue("common","connect_url",connect_url);

				}else {

					String connect_url="http://localhost";

					propertyValuesDataHandler.setValue("common","connect_url",connect_url);
				}

			}else{


				// When install_cps is not "true", the browser flags are forced off whatever the
				// radio buttons show. START_SERVERS keeps the value written from the start option.
				propertyValuesDataHandler.setValue("common","Open_Browser","false");
				propertyValuesDataHandler.setValue("common","Do_Not_Open_Browser","true");
				propertyValuesDataHandler.setValue("common","Open_Console_Browser","false");

			}


			logger.info("persistData method ends");

		}catch(Exception e) {

			e.printStackTrace();

			// Prints the stack trace, then rethrows with the original message as an
			// IzPackException.
			throw new IzPackException("persistData threw exception"+e.getMessage());
		}
	}

	/**
	 * Starts the servers through the local start servers action.
	 */

	private void checkStartServices() throws Exception {

		logger.info("checkStartServices method start");

		// Each call creates a new action. Any exception it throws propagates to isValidated.
		LocalStartServersAction localStartServersAction = new LocalStartServersAction();

		localStartServersAction.install();

		logger.info("checkStartServices method end");

	}

	/**
	 *Check whether MSSQL is installed if not display warning message
	 */

	private void checkMSSQLInstalled() {

		logger.info("checkMSSQLInstalled method start");

		try {

			propertyValuesDataHandler.setValue("common","check_service","MSSQLSERVER'");

			CheckServiceExists checkServiceExists= new CheckServiceExists();

			if(checkServiceExists.evaluateRule(propertyValuesDataHandler.getValueForSectionAndCommonName("common","check_service",false))){
				propertyValuesDataHandler.setValue("common","MSSQL_service_exists","true");
			}
			else{
				propertyValuesDataHandler.setValue("common","MSSQL_service_exists","false");
			}

			if((propertyValuesDataHandler.getValueForSectionAndCommonName("common","MSSQL_service_exists",false).contains("false"))){

				logger.info("WARNING::MSSQL Install Failed");

				propertyValuesDataHandler.setValue("common","install_complete_panel_displayed","true");
				propertyValuesDataHandler.setValue("common","Open_Browser","false");

			}

		}catch(Exception e) {

			logger.error("threw exception-"+e.getMessage());
			throw new IzPackException("threw exception-"+e.getMessage());
		}	

		logger.info("checkMSSQLInstalled method end");
	}

	private void restartWindows() {

		logger.info("restartWindows  method start");

		try {

			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","RESTART_NEEDED",false).contains("YES")  && !(propertyValuesDataHandler.getValueForSectionAndCommonName("common","cluster_install",false).contains("true"))) {

			}		

		}catch(Exception e) {

			logger.error("threw exception-"+e.getMessage());
			throw new IzPackException("threw exception-"+e.getMessage());
		}

		logger.info("restartWindows  method end");

	}

	private void checkURLRunning() {
		logger.info("checkURLRunning  method start");
		try {
			if((propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cps",false).contains("true")) && (propertyValuesDataHandler.getValueForSectionAndCommonName("common","START_SERVERS",false).contains("true")) && (propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("SUCCESS")) && (propertyValuesDataHandler.getValueForSectionAndCommonName("common","url_running",false).contains("false"))) {
				propertyValuesDataHandler.setValue("common","INSTALL_SUCCESS","NONFATAL_ERROR");
			}
		}catch(Exception e) {
			logger.error("threw exception-"+e.getMessage());
			throw new IzPackException("threw exception-"+e.getMessage());
		}

		logger.info("checkURLRunning  method end");
	}

	private void startBrowser() throws Exception{

		logger.info("startBrowser  method start");

		try {

			if((propertyValuesDataHandler.getValueForSectionAndCommonName("common","url_running",false).contains("true")) && (propertyValuesDataHandler.getValueForSectionAndCommonName("common","Open_Browser",false).contains("true"))){

				logger.info("Open Browser to "+propertyValuesDataHandler.getValueForSectionAndCommonName("common","default_browser",false)+propertyValuesDataHandler.getValueForSectionAndCommonName("common","url",false)); 
				String openURLcommand=propertyValuesDataHandler.getValueForSectionAndCommonName("common","default_browser",false)+" "+propertyValuesDataHandler.getValueForSectionAndCommonName("common","url",false);
				logger.info("openURLcommand__"+openURLcommand);

				Runtime rt = Runtime.getRuntime();
				Process execOpenURLcommand = rt.exec(openURLcommand);
				int  returnedValue = execOpenURLcommand.waitFor();

				if(returnedValue!=0){

					logger.info("Could not open url in browser");
				}

			}
		}catch(Exception e) {
			logger.error("threw exception-"+e.getMessage());
			throw new IzPackException("threw exception-"+e.getMessage());
		}

		logger.info("startBrowser  method end");

	}

}
