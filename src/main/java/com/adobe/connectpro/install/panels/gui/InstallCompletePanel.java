/*
 * Builds the final installer panel: a left panel, a vertical separator and a content area whose
 * single bold label shows an HTML result message. On activation it reads flags from the "common"
 * section through PropertyValuesDataHandler (DEPLOY, MSSQL_service_exists,
 * install_complete_panel_displayed, INSTALL_SUCCESS) to set the uninstaller path and pick the
 * message. For a deployment it locks Quit and starts a worker thread that writes status_code, may
 * downgrade INSTALL_SUCCESS after a URL check, runs SetStatusCodeAction, re-enables Quit on the
 * event thread and may open a browser. Button state is restored in a finally block, which also
 * copies a Desktop log file.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.install.panels.properties.SetStatusCodeAction;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.IzPackException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.data.UninstallDataWriter;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager2;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Displays the result of the installation and, for a deployment, runs the
 * post-install actions.
 */

public class InstallCompletePanel extends BasePanel {

	private static final long serialVersionUID = 1L;

	private JPanel contentPanel;
	private JLabel InstallCompletePanelLabel1;
	
	boolean showPanel = false;
	boolean panelAlreadyVisited = false;

	
	private UninstallDataWriter uninstallDataWriter;
	private UninstallData uninstallData;
	private static Logger logger = Logger.getLogger(InstallCompletePanel.class);

	/**
	 * Every property read and write in this panel goes through this handler, both on the Swing
	 * thread in panelActivate and inside the deployment worker thread.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	
	/**
	 * The constructor.
	 * 
	 * @param installData
	 * @param parent
	 * @param log
	 * @throws Exception
	 */
	public InstallCompletePanel(Panel panel, InstallerFrame parent,
			GUIInstallData installData, Resources resources, Log log,
			UninstallData uninstallData,
			UninstallDataWriter uninstallDataWriter) throws Exception {
		this(panel, parent, installData, new IzPanelLayout(log), resources,
				uninstallData, uninstallDataWriter, log);

	}

	public InstallCompletePanel(Panel panel, InstallerFrame parent,
			GUIInstallData installData, LayoutManager2 layout,
			Resources resources, UninstallData uninstallData,
			UninstallDataWriter uninstallDataWriter, Log log) throws Exception {

		super(panel, parent, installData, resources, new IzPanelLayout(log));

		this.uninstallData = uninstallData;
		this.uninstallDataWriter = uninstallDataWriter;
		logger.info("InstallCompletePanel constructor end");

		// BorderLayout replaces the layout passed to super, so the children below are placed by
		// region: left panel WEST, separator CENTER, content EAST.
		setLayout(new BorderLayout());

		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);

		contentPanel = new JPanel();
		add(contentPanel, BorderLayout.EAST);
		contentPanel.setLayout(new BorderLayout(10, 2));
		// Under BorderLayout the EAST region keeps this preferred width of 600, so the separator
		// in CENTER takes whatever horizontal space is left.
		contentPanel.setPreferredSize(new Dimension(600, 100));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

		add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);

		// Created with empty text; panelActivate fills it, so nothing shows in the content area
		// until the panel is activated.
		InstallCompletePanelLabel1 = LabelFactory.create("", JLabel.LEADING);
		// Keeps the label's default size and only switches the style to bold.
		Font boldFont = new Font("", Font.BOLD, InstallCompletePanelLabel1.getFont().getSize());
		InstallCompletePanelLabel1.setFont(boldFont);
		contentPanel.add(InstallCompletePanelLabel1,BorderLayout.NORTH);

		getLayoutHelper().completeLayout();
		logger.info("InstallCompletePanel constructor end");

	}

	/**
	 * Sets the uninstaller path and shows the result message matching the
	 * installation state; for a deployment the post-install actions are
	 * started.
	 */

	@Override
	public void panelActivate() {

		// Read in the finally block to decide who re-enables Quit: this method, or the worker
		// thread started by postCompleteAction.
		boolean postCompleteStarted = false;
		try {
			
			// Next stays locked while the message and uninstaller path are worked out; the finally
			// block unlocks it even if this method throws.
			parent.lockNextButton();
			logger.info("panelActivate method start");

			parent.setQuitButtonText(getString("installer.done"));

			parent.setQuitButtonIcon("done");
			
			
			
			// The test uses contains, not equals, so any DEPLOY value that includes the text
			// "true" selects the deployment uninstaller name.
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"DEPLOY",false).contains("true")) {

				
				// Joined with a backslash, so the path takes Windows form; for install dir C:\X
				// and product P this gives C:\X\Uninstall_P.
				installData.getInfo().setUninstallerPath(
						propertyValuesDataHandler.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR",false)
								+ "\\Uninstall_"
								+ propertyValuesDataHandler.getValueForSectionAndCommonName("common",
										"PRODUCT_NAME",false));
				
			} else {
				
				// Before deployment the same directory is used with a PreDeployUninstall_ prefix,
				// e.g. C:\X\PreDeployUninstall_P.
				installData.getInfo().setUninstallerPath(
						propertyValuesDataHandler.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR",false)
								+ "\\PreDeployUninstall_"
								+ propertyValuesDataHandler.getValueForSectionAndCommonName("common",
										"PRODUCT_NAME",false));
				
			}

			// Both values are read once here and reused by every message built below.
			String productName=propertyValuesDataHandler.getValueForSectionAndCommonName("common","PRODUCT_NAME",false);
			String userInstallDirectory=propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false);

			
			// Without a deployment only two messages exist: one naming the install directory when
			// INSTALL_SUCCESS contains SUCCESS, and a failure message for any other value.
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"DEPLOY",false).contains("true")) {

				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("SUCCESS")){

				InstallCompletePanelLabel1.setText("<HTML><body>"
						+ getString("InstallCompletePanel.preDeploylabel1") +" "+ productName +
						getString("InstallCompletePanel.preDeploylabel2") +userInstallDirectory+"<br>"+
						getString("InstallCompletePanel.preDeploylabel3")+"<br>"+ getString("InstallCompletePanel.label3")+"</body></html>");

				}
				else{
					
					InstallCompletePanelLabel1.setText("<HTML><body>"
							+ getString("InstallCompletePanel.preDeploylabel5") +" "+ productName +
							getString("InstallCompletePanel.label9")+"<br>"+ getString("InstallCompletePanel.label6")
							+"<br>"+ getString("InstallCompletePanel.label3") +"</body></html>");
					
				}

			} else if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
									"MSSQL_service_exists",false).contains("false")) {

				// In a deployment where MSSQL_service_exists contains "false", INSTALL_SUCCESS is
				// tested for SUCCESS, then WARNING, then NONFATAL_ERROR, and any other value falls
				// through to the final message.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("SUCCESS")){

					InstallCompletePanelLabel1.setText("<HTML><body>"
							+ getString("InstallCompletePanel.label4") +" "+ productName +
							getString("InstallCompletePanel.label5") +
							getString("InstallCompletePanel.label6") + "<br>" +
							getString("InstallCompletePanel.label7")+"</body></html>");

				}else if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("WARNING")){

					InstallCompletePanelLabel1.setText("<HTML><body>"
							+ getString("InstallCompletePanel.label4") +" "+ productName +
							getString("InstallCompletePanel.label8")+
							getString("InstallCompletePanel.label6") +"</body></html>");

				}else if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("NONFATAL_ERROR")){

					InstallCompletePanelLabel1.setText("<HTML><body>"
							+ getString("InstallCompletePanel.label4") +" "+ productName +
							getString("InstallCompletePanel.label9")+ getString("InstallCompletePanel.label6") +"</body></html>");
				}
				else{

					InstallCompletePanelLabel1.setText("<HTML><body>"
							+ getString("InstallCompletePanel.label4") +" "+ productName +
							getString("InstallCompletePanel.label5")+ getString("InstallCompletePanel.label6") +"</body></html>");
				}

			}else
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"install_complete_panel_displayed",false).contains("false")) {

				
				// The flag is set before the message is chosen, so any later activation skips this
				// branch and uses the INSTALL_SUCCESS chain further down, which yields the same
				// messages.
				propertyValuesDataHandler.setValue("common", "install_complete_panel_displayed", "true");
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("SUCCESS")){

					InstallCompletePanelLabel1.setText("<HTML><body>"
							+ getString("InstallCompletePanel.label1") +" "+ productName +
							getString("InstallCompletePanel.label2") + userInstallDirectory
							+ "<br>"
							+ getString("InstallCompletePanel.label3")+"</body></html>");

				}else if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("WARNING")){

					InstallCompletePanelLabel1.setText("<HTML><body>"
							+ getString("InstallCompletePanel.label4") +" "+ productName +
							getString("InstallCompletePanel.label5")+
							getString("InstallCompletePanel.label6")+ "<br>"  +"+</body></html>");

				}else  if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("NONFATAL_ERROR")){

					InstallCompletePanelLabel1.setText("<HTML><body>"
							+ getString("InstallCompletePanel.label4") +" "+ productName +
							getString("InstallCompletePanel.label9")+ getString("InstallCompletePanel.label6") +"</body></html>");

				}

				else{

					InstallCompletePanelLabel1.setText("<HTML><body>"
							+ getString("InstallCompletePanel.label4") +" "+ productName +
							getString("InstallCompletePanel.label5")+ getString("InstallCompletePanel.label6") + "<br>"  +"+</body></html>");

				}

				

			} else if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
									"INSTALL_SUCCESS",false).contains("SUCCESS")) {

					//success
					InstallCompletePanelLabel1.setText("<HTML><body>"
							+ getString("InstallCompletePanel.label1") +" "+ productName +
							getString("InstallCompletePanel.label2") + userInstallDirectory
							+ "<br>"
							+ getString("InstallCompletePanel.label3")+"</body></html>");

			} else  if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("WARNING")){

				//warning
				
				InstallCompletePanelLabel1.setText("<HTML><body>"
						+ getString("InstallCompletePanel.label4") +" "+ productName +
						getString("InstallCompletePanel.label5")+
						getString("InstallCompletePanel.label6")+ "<br>"  +"+</body></html>");

			}else  if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("NONFATAL_ERROR")){
				
				//non-fatal error
				InstallCompletePanelLabel1.setText("<HTML><body>"
						+ getString("InstallCompletePanel.label4") +" "+ productName +
						getString("InstallCompletePanel.label9")+ getString("InstallCompletePanel.label6") +"</body></html>");

			}
			else{
				//error
				InstallCompletePanelLabel1.setText("<HTML><body>"
						+ getString("InstallCompletePanel.label4") +" "+ productName +
						getString("InstallCompletePanel.label5")+ getString("InstallCompletePanel.label6") + "<br>"  +"+</body></html>");

			}

			// Quit is locked before the worker starts. postCompleteStarted becomes true only if
			// postCompleteAction returns, so if starting the thread throws, the finally block
			// still unlocks Quit.
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"DEPLOY",false).contains("true")) {
				parent.lockQuitButton();
				postCompleteAction();
				postCompleteStarted = true;
			}
			// Skipped when anything above throws, since control then jumps to the catch block.
			propertyValuesDataHandler.setValue("common", "Installation_completed", "true");


		} catch (Exception e) {
			e.printStackTrace();
			logger.error("panelActivate threw exception" + e  + e.getMessage());
			// The finally block runs before this exception leaves the method, so the buttons are
			// restored and the log copy is attempted first.
			throw new IzPackException("panelActivate threw exception"+e.getMessage());
		} finally {

			logger.info("panelActivate method finally block");
			// This runs even when activation fails, so the GUI is released and Next is
			// re-enabled in every case. Quit is re-enabled here unless the deployment worker
			// was started; that worker re-enables it once the status code is written.
			parent.releaseGUI();
			parent.unlockNextButton();
			if (!postCompleteStarted) {
				parent.unlockQuitButton();
			}
			// Placed in finally so the copy is attempted after failed activations as well;
			// copyLogFile catches its own exceptions, so it cannot replace the exception being
			// thrown.
			copyLogFile();
		}
		logger.info("panelActivate method end");

	}

	private void copyLogFile() {
		try {
			
			// The source path is built from the user.home system property with backslash
			// separators, and the copy happens only when that file exists.
			File newLogFile = new File(System.getProperty("user.home")+"\\Desktop\\Adobe_Connect_InstallLog.log");
			if(newLogFile.exists()){
				logger.info("copy log file starts");
				// The destination is read from the user_install_dir property of the common
				// section.
				IOUtil.copyFile(newLogFile, new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
								"user_install_dir",false)));
				logger.info("copy log file starts");
			}						

		}
		catch (Exception e) {
			// The failure is only logged and not rethrown, because this method runs inside
			// panelActivate's finally block.
			logger.info("copy log file threw exception");


		}
	}

	/**
	 * Returns as soon as the worker thread has started, so panelActivate's finally block usually
	 * runs before the worker finishes; the worker alone unlocks Quit in this case.
	 */
	private void postCompleteAction() throws Exception {

		logger.info("postCompleteAction method start");
		try {

			Thread installCompleteThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						logger.info("postCompleteAction thread start");

						// Runs first, before any status is written; it only evaluates
						// restart-related flags and logs.
						restartWindows();

						// These two tests are complementary, so exactly one status_code is
						// written: 17 when INSTALL_SUCCESS contains SUCCESS, otherwise 16.
						if(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
								"INSTALL_SUCCESS",false).contains("SUCCESS")){
							propertyValuesDataHandler.setValue("common", "status_code", "17");
						}

						if(!propertyValuesDataHandler.getValueForSectionAndCommonName("common",
								"INSTALL_SUCCESS",false).contains("SUCCESS")){
							propertyValuesDataHandler.setValue("common", "status_code", "16");
						}

						// status_code was already written from the earlier INSTALL_SUCCESS value.
						// If this check downgrades SUCCESS to NONFATAL_ERROR, status_code stays
						// 17, while the logged INSTALL_SUCCESS below shows NONFATAL_ERROR.
						checkURLRunning();
						logger.info("URL_RUNNING ="+propertyValuesDataHandler.getValueForSectionAndCommonName("common","url_running",false));
						logger.info("Open Browser ="+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "Open_Browser",false));
						logger.info("INSTALLER UI = "+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_UI",false));
						// Runs after status_code and the URL check have updated the properties.
						SetStatusCodeAction setStatusCodeAction = new SetStatusCodeAction();
								setStatusCodeAction.install();
						
						logger.info("INSTALLER: INSTALL_SUCCESS--"+ propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false));
						// Quit is re-enabled before the browser starts, so the user can leave
						// while the browser process is still being waited on.
						unlockQuitLater();

						startBrowser();

					} catch (Exception e) {
						// Quit is also re-enabled on failure. The rethrown exception ends only
						// this worker thread; it does not reach panelActivate, which has already
						// returned.
						unlockQuitLater();
						throw new IzPackException("  threw exception"+e.getMessage());
					}
					// Reached only when the try block completes without an exception.
					logger.info("postCompleteAction thread end");

				}
			});

			installCompleteThread.start();
			logger.info("postCompleteAction method end");

		} catch (Exception e) {
			logger.error("postCompleteAction method threw exception" + e.getMessage());
			throw new Exception("postCompleteAction method threw exception"+e.getMessage());
		}

	}

	private void unlockQuitLater() {
		// Swing components must be changed on the event dispatch thread, and this is called from
		// the worker thread, so the unlock is queued there.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				parent.unlockQuitButton();
			}
		});
	}

	private void restartWindows(){

		logger.info("restartWindows  method start");
		try {
		
											
					// All three must hold: RESTART_NEEDED contains YES, cluster_install does not
					// contain true, and USER_REQUESTED_RESTART does not contain NO; only then is
					// the end message logged.
					if((propertyValuesDataHandler.getValueForSectionAndCommonName("common","RESTART_NEEDED",false).contains("YES"))
					&& !(propertyValuesDataHandler.getValueForSectionAndCommonName("common","cluster_install",false).contains("true"))
					&& !(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_REQUESTED_RESTART",false).contains("NO"))){
						logger.info("restartWindows  method end");
					}
		}catch(Exception e){
			logger.error("threw exception-" + e.getMessage());
			throw new IzPackException("threw exception-" + e.getMessage());
		}			
	}

	private void checkURLRunning() {
		
		logger.info("checkURLRunning  method start");
		try{
	            // All four must hold for the downgrade. For example, with install_cps=true,
	            // START_SERVERS=true, INSTALL_SUCCESS=SUCCESS and url_running=false,
	            // INSTALL_SUCCESS becomes NONFATAL_ERROR; if any one differs, nothing changes.
	            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cps",false).contains("true")
	               && propertyValuesDataHandler.getValueForSectionAndCommonName("common","START_SERVERS",false).contains("true")
	               && propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALL_SUCCESS",false).contains("SUCCESS")
	               && propertyValuesDataHandler.getValueForSectionAndCommonName("common","url_running",false).contains("false")){

	               	propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS", "NONFATAL_ERROR");
	            }
	    }catch(Exception e){
	            logger.error("threw exception-" + e.getMessage());
	            throw new IzPackException("threw exception-" + e.getMessage());
	    }

			logger.info("checkURLRunning  method end");
	}

	private void startBrowser() throws Exception {

			logger.info("startBrowser  method start");
			try{

				// The browser is opened only when url_running and Open_Browser both contain
				// "true", so a URL check that found the server down also prevents the launch.
				if((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "url_running",false).contains("true"))
				   && (propertyValuesDataHandler.getValueForSectionAndCommonName("common","Open_Browser",false).contains("true"))){

						logger.info("Open Browser to "+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "default_browser",false)+
							propertyValuesDataHandler.getValueForSectionAndCommonName("common", "url",false));

						// The command is the default_browser value, a space, then the url value.
						// Runtime.exec(String) splits this on whitespace, taking the first token
						// as the program and the rest as its arguments.
						String openURLcommand =
							propertyValuesDataHandler.getValueForSectionAndCommonName("common", "default_browser",false)+
							" "+
							propertyValuesDataHandler.getValueForSectionAndCommonName("common", "url",false);

						logger.info("openURLcommand__"+ openURLcommand);

						Runtime rt = Runtime.getRuntime();

						Process execOpenURLcommand = rt.exec(openURLcommand);

						// Blocks the worker thread, not the UI, until the launched process exits;
						// a nonzero exit code is only logged.
						int returnedValue = execOpenURLcommand.waitFor();

							if(returnedValue != 0){
								logger.info("Could not open url in browser");
							}
					}
			}catch(Exception e){
					logger.error("threw exception-" + e.getMessage());
					throw new IzPackException("threw exception-" + e.getMessage());
			}
			logger.info("startBrowser  method end");
	}


	/**
	 * Indicates wether the panel has been validated or not.
	 * 
	 * @return Wether the panel has been validated or not.
	 */
	@Override
	public boolean isValidated() {
		logger.info("isValidated  method start and end");
		// Always returns true, so this panel never stops the installer from moving on.
		return true;
	}

}
