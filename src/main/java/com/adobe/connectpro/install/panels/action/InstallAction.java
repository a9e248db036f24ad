/*
 * Runs the GUI-mode server install after IzPack has laid down the packs. It reads the user's
 * choices from a PropertyValuesDataHandler, builds a numbered map of install steps, runs the steps
 * in turn and then hands over to PostInstallActions. createSequenceAndcheckComponents has to run
 * before runSequenceOfMethods, because the second method reads back the map the first one stored
 * in the shared handler. Each step is an anonymous MethodRunner: run() calls zero, one or two
 * private helpers here, and component() names the pack the step stands for, or returns null for
 * housekeeping steps. The helpers unpack merge modules, call component installer classes, copy
 * files, write the registry, set an environment variable and create Start Menu shortcuts, all
 * steered by string flags such as INSTALLER_PROCESSING, DEPLOY, CONNECT_INSTALL_TYPE and
 * install_64.
 */
package com.adobe.connectpro.install.panels.action;

import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.Is64Bit;
import com.adobe.connectpro.install.panels.ComponentInstallation.CopyFiles;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallACTS;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallAEM;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallAddins;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallBAMA;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallCPS;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallCPSHelp;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallCQ;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallConnectApp;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallDbScript;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallFMG;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallFMS;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallFMSS;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallMSSQL2016;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallPresenter;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallTeleArkadin;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallTeleAvaya;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallTeleCisco;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallTeleConferenceAmerica;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallTeleIntercall;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallTeleMeetingOneEMEA;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallTeleMeetingOneNA;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallTelePremiereNA;
import com.adobe.connectpro.install.panels.ComponentInstallation.InstallTelephonyService;
import com.adobe.connectpro.install.panels.ComponentInstallation.PostInstallActions;
import com.adobe.connectpro.install.panels.ComponentInstallation.UnpackJRE;
import com.adobe.connectpro.install.panels.ComponentInstallation.UnpackTomcat;
import com.adobe.connectpro.install.panels.ComponentInstallation.UnpackVisualCPP;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.adobe.connectpro.install.panels.properties.JavaRunner;
import com.adobe.connectpro.install.panels.properties.SetMergeModuleDir;
import com.adobe.connectpro.install.panels.properties.SetStatusCodeAction;
import com.adobe.connectpro.install.panels.properties.UnzipMergeModules;
import com.adobe.connectpro.install.panels.properties.UpgradeReader;
import com.adobe.connectpro.install.panels.properties.WinRegistry;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.event.AbstractInstallerListener;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.exception.IzPackException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Only afterPacks is overridden from IzPack's AbstractInstallerListener, so this class does its
 * work once, after every pack has been installed.
 */
public class InstallAction extends AbstractInstallerListener {
	private static Logger logger = Logger.getLogger(InstallAction.class);	
	/**
	 * Every step reads and writes its settings through this handler, keyed by section and name.
	 * createSequenceAndcheckComponents stores the step map in it and runSequenceOfMethods reads
	 * the map back, so both calls have to go through this same instance.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	
	/**
	 * Installer listener of the GUI install: IzPack's InstallPanel calls this once the packs are in,
	 * and it runs the steps InstallSilentForLicensed.main runs once the panels have filled the
	 * settings. A failure is recorded as NONFATAL_ERROR for InstallCompletePanel to report.
	 */
	@Override
	public void afterPacks(List<Pack> packs, ProgressListener listener) {
		try {
			// contains is a substring test, so "true" anywhere in either value counts. The upgrade
			// reader runs only when both the cps upgrade_required value and the common
			// INSTALLER_PROCESSING value contain it.
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false).contains("true")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")) {
				new UpgradeReader().install();
			}
		} catch (Exception e) {
			// A failing upgrade reader is only logged. The step map is still built and run below.
			logger.error("UpgradeReader threw exception " + e.getMessage());
		}
		try {
			// Builds the step map first and stores it in the handler. The returned pack list is
			// not used here.
			createSequenceAndcheckComponents();
			// Runs the stored steps. A step failure comes back here as an exception, so
			// PostInstallActions below is skipped for that run.
			runSequenceOfMethods("No_Value");
			// Reached only when the map was built and every step returned without throwing.
			new PostInstallActions().postInstall();
		} catch (Exception e) {
			// Failures from both building and running the map arrive here.
			logger.error("afterPacks threw exception " + e.getMessage());
			try {
				// Marks the run as a non-fatal error so the install can finish instead of
				// aborting. A failure while building the map reaches this line without the status
				// having been set, because only runSequenceOfMethods sets it itself.
				propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS", "NONFATAL_ERROR");
			} catch (Exception e1) {
				// The failure is escalated as an IzPackException only if the status itself cannot
				// be recorded. The exception carries the original failure's message, not the
				// message of the status write.
				throw new IzPackException("afterPacks threw exception " + e.getMessage());
			}
		}
	}

	/**
	 * Runs the methods stored in the install action map.
	 * The map only holds the methods for the selected components.
	 * 		Eg. if 'install_cps' = true, only CPS linked instructions will run.
	 * If the value is false, the instructions for that particular component will not run.  
	 * 
	*/
	public void runSequenceOfMethods(String packName) throws Exception{
		logger.info("runSequenceOfMethods method start");
		logger.info("*******START Install Action********");		
		// Reads back the map stored by createSequenceAndcheckComponents, so that method has to
		// have run first on the same handler.
		Map<Integer, MethodRunner> installActionMap = propertyValuesDataHandler.getInstallActionMap();
		// The finally block removes USER_INSTALL_DIR/tempBits whether the steps succeed or fail.
		// An aborted run therefore does not leave unpacked merge-module files, such as RESOURCE1
		// or AEM content, behind.
		try{			
				Set<Map.Entry<Integer, MethodRunner>> entrySet = installActionMap.entrySet();
				int stepno = 0;
				// stepno is reset to 0 before the loop, so every run counts its component steps
				// from the start.
				propertyValuesDataHandler.setValue("common", "stepno", String.valueOf(stepno));
				// progressValue and progressValueMax get the defaults 0 and 100 only when they are
				// empty. Values that other code set earlier are kept.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "progressValue", false).length() <= 0)
				propertyValuesDataHandler.setValue("common", "progressValue", "0");
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "progressValueMax", false).length() <= 0)
				propertyValuesDataHandler.setValue("common", "progressValueMax", "100");				
				for (Map.Entry<Integer, MethodRunner> entry : entrySet) 
				{					
					// Housekeeping steps return null from component() and do not move the counter.
					// Example: in a map of 30 steps where only the CPS and ACTS entries name a
					// component, stepno goes 0, then 1 at CPS, then 2 at ACTS, and componentName
					// follows as CPS and then ACTS, each set before that step's run().
					if (entry.getValue().component() != null)
					{
						stepno = stepno + 1;
						propertyValuesDataHandler.setValue("common", "stepno", String.valueOf(stepno));
						propertyValuesDataHandler.setValue("common", "componentName", entry.getValue().component());
					}						
					// Steps run in the order the entry set yields them. The first step that throws
					// leaves the loop, so every later step is skipped.
					entry.getValue().run();
				}
				// The map is stored again unchanged, and SUCCESS is recorded only when every step
				// returned normally.
				propertyValuesDataHandler.setInstallActionMap(installActionMap);				
				propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS", "SUCCESS");
		}
		catch(Exception e){
			logger.info("******* FAILED Install Action********");
			// The failure is recorded before rethrowing, so the status reads NONFATAL_ERROR even
			// if the caller records nothing. The wrapped message is the step's localized message
			// appended directly after the fixed text.
			propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS", "NONFATAL_ERROR");
			throw new Exception("InstallAction.runSequenceOfMethods method threw exception"+e.getLocalizedMessage());
		}
		finally{
			//	Delete the temporary tempBits folder created
			deleteTempBitsFolder();
		}
		// Logged only on success, because the failure path leaves through the throw above.
		logger.info("*******COMPLETED Install Action********");
		logger.info("runSequenceOfMethods method end");

	}
	
	/**
	 * Checks the components selected and creates a map with it's complete set of instructions. 
	 * Based on the components selected we choose and run the rest of the process instruction.
	 * 
	 * */
	public List<String> createSequenceAndcheckComponents() throws Exception{
		logger.info("createSequenceAndcheckComponents method start");
		logger.info("*******START createSequenceAndcheckComponents********");
			// Collects the names of the chosen named packs (CPS, FMG, STREAMINGFMS, AEM, ACTS),
			// one entry per named step added. The step map stored in the handler is the output
			// that matters to afterPacks.
			List<String> packs = new ArrayList<String>();
		try{	
				// Keys run 1, 2, 3 and so on in the order the blocks below add steps. Each block
				// that applies increments i before it puts, so no key is reused or skipped.
				Map<Integer, MethodRunner> installActionMap = new HashMap<Integer, MethodRunner>();
				int i=0;				
				// RESOURCE1 is unpacked as the first step because later steps copy the uninstaller
				// resources, removeinstall.reg and Console.url out of
				// USER_INSTALL_DIR/tempBits/RESOURCE1. The list checked here also includes
				// install_acts.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama",
						"install_mssql", "install_cqauthor", "install_cqpub", "install_fmss", "install_acts") &&
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unzipMergeModule("RESOURCE1");
					}
					public String component()throws Exception {return null;}				
				});
				}	
				
				// On a deploy, the old Uninstall_<PRODUCT_NAME> folder is removed before the
				// uninstaller-folder steps below rebuild it.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						deleteOldUninstallerFolder();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// Also on a deploy, the InstallerSpecificFiles folder left by an earlier install
				// is removed.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						deleteOldInstallerSpecificFolder();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// The next three blocks choose the uninstaller folder. With plain true/false flag
				// values at most one of them applies: processing with deploy uses
				// createUninstallerFolder; licensed processing without deploy uses
				// createPreDeployUninstallerFolder; deploy without processing uses
				// createOnlyDeployUninstallerFolder.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true") 
						&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						createUninstallerFolder();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// Hosted installs that process without deploying get no uninstaller folder from
				// any of these blocks.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true") 
						&& !(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true")) 
						&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false).contains("Licensed"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						createPreDeployUninstallerFolder();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// Matches on INSTALLER_PROCESSING containing "false", not on it lacking "true". A
				// value that contains neither adds no step here.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("false")
						&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						createOnlyDeployUninstallerFolder();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// uninstall.properties and the uninstaller resources are queued only for licensed
				// runs that are processing. The deploy-only path does the same work from inside
				// createOnlyDeployUninstallerFolder, because these two blocks do not add steps
				// when processing is false.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")
						&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false).contains("Licensed"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						createUninstallerPropertiesFile();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true") 
						&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false).contains("Licensed"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						copyUninstallerResources();
					}
					public String component()throws Exception {	return null;}
				});
				}					
				// MM is written in this step and SetMergeModuleDir runs in the next one. The two
				// blocks share the same condition, so they are always queued together and in this
				// order.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama", "install_mssql", "install_cqauthor", "install_cqpub", "install_fmss"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						setMergeModuleDir();
					}
					public String component() throws Exception{ return null; }
				});
				}		
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama", "install_mssql", "install_cqauthor", "install_cqpub", "install_fmss"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						callMergeModuleDirAction();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// setUninstallerDir and setRealUserInstallDir are queued on a component list that
				// includes install_presence and leaves out install_mssql.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama", "install_presence", "install_cqauthor", "install_cqpub", "install_fmss"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						setUninstallerDir();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama", "install_presence", "install_cqauthor", "install_cqpub", "install_fmss"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						setRealUserInstallDir();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// status_code is written in this step and SetStatusCodeAction runs in the next
				// one. Both steps check INSTALLER_PROCESSING again when they run.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama", "install_cqauthor", "install_cqpub", "install_fmss"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						setStatusCode();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama", "install_cqauthor", "install_cqpub", "install_fmss"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						callSetStatusCodeAction();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// The database step is queued only for licensed deploys. Its run() decides at run
				// time whether to install the server and whether to adjust the compatibility
				// level.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false).contains("Licensed") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						// Installs the server when install_mssql is chosen and no server was
						// found, or when a server was found but SQLSERVER2016_EXISTS is false.
						// Example: sqlServerExists "true" with SQLSERVER2016_EXISTS "false"
						// installs even without install_mssql, while "true" with "true" skips the
						// install.
						if((propertyValuesDataHandler.checkComponents("install_mssql") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("false"))
								|| (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("true") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "SQLSERVER2016_EXISTS", false).contains("false")) ){
							unzipMergeModule("MSSQL");
							installMSSQL();
						}
						// Separately from the install decision, an upgrade runs the
						// compatibility-level update. This lookup reads section CPS.
						if(propertyValuesDataHandler.getValueForSectionAndCommonName("CPS", "upgrade_required", false).contains("true"))
						{
							updateDBCompatibilityLevelInUpgrade();
						}
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama") )
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
					}
							public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama", "install_cqauthor", "install_cqpub", "install_fmss"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						refreshEnvironment();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// removeOldRegistries is queued on component choice alone, but it only acts when
				// INSTALLER_PROCESSING contains "true". Because it copies removeinstall.reg out of
				// RESOURCE1, it depends on the first step.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama", "install_fmss"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {

						removeOldRegistries();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// deleteProgramDir removes legacy Start Menu folders, and it acts only when DEPLOY
				// contains "true".
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						deleteProgramDir();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// The step that deletes the old uninstall registry entry is queued before
				// addInProgramAndFeatures writes the new one under the same key.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama", "install_presence", "install_cqauthor", "install_cqpub", "install_fmss"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						deleteOldUninstallerShortcutFromProgramAndFeatures();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// Shortcuts are made only on a deploy. They point at the icon in the Uninstall_
				// folder, which copyUninstallerResources has filled by then on a licensed
				// processing deploy.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama", "install_presence","install_cqauthor", "install_cqpub", "install_fmss"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						shortcutDestinationFolder();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// Registers the uninstaller with Windows only on a deploy, after the deletion step
				// above has been queued.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg","install_bama", "install_presence","install_cqauthor", "install_cqpub", "install_fmss") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true") )
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						addInProgramAndFeatures();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// install_64 is written in this step. unpackJRE, unpackTomcat, copyAppservFiles,
				// copyActionsOfTelephony and the AEM service-wrapper copies read it later, so this
				// step has to stay ahead of all of them.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama", "install_cqauthor", "install_cqpub", "install_fmss") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						setInstall64Variable();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// unpackJRE does nothing when install_64 contains "false", which is what
				// setInstall64Variable stores on a machine that is not 64-bit.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama", "install_fmss", "install_cqauthor", "install_cqpub") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						unpackJRE();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// Author and publish instances get a separate runtime from the JRE7 merge module,
				// unpacked before actionsForCQauth and actionsForCQpub run JavaRunner.
				if(propertyValuesDataHandler.checkComponents("install_cqauthor", "install_cqpub") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						unzipMergeModule("JRE7");
						unpackJRE7();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// The VISUALCPP module is unpacked for CPS, BAMA or ACTS selections when
				// processing.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama", "install_acts") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						unzipMergeModule("VISUALCPP");
						unpackVisualCPP();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// unpackTomcat, like unpackJRE, unpacks only when install_64 does not contain
				// "false".
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unpackTomcat();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// The FMS and database-script modules are unpacked and installed only for
				// install_cps.
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unzipMergeModule("FMS");
						installFMS();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unzipMergeModule("DBSCRIPTS");
						installDbScript();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// Hosted installs with CPS or BAMA set install_presence to "false" when this step
				// runs. By then every checkComponents test in this method has already been
				// evaluated, so the queued steps are not changed.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false).contains("Hosted"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						setInstallPresenceVariable();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// When processing, the CPS step unpacks and installs. When INSTALLER_PROCESSING
				// contains "false", the next block adds an empty step with the same component
				// name, so stepno and componentName still advance on a deploy-only run. FMG,
				// STREAMINGFMS, AEM and ACTS use the same pairing.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				// For a plain true or false flag, "CPS" is added by exactly one of the two paired
				// blocks.
				packs.add("CPS");
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						unzipMergeModule("CPS");
						installCPS();
					}
					public String component()throws Exception {
						return "CPS";
					}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("false"))
				{
				i = i +1;
				packs.add("CPS");
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
					}
					public String component()throws Exception {
						return "CPS";
					}
				});
				}
				// copyAppservFiles reads the 64-bit service-wrapper files under
				// USER_MAGIC_FOLDER_5/appserv, so it is queued after the CPS install step.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						copyAppservFiles();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// Presenter and the app module are installed only for install_cps.
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unzipMergeModule("PRESENTER1");
						installPresenter();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						unzipMergeModule("CONNECTAPP");
						installConnectApp();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// The BAMA module is unpacked and installed only for install_bama.
				if(propertyValuesDataHandler.checkComponents("install_bama") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						unzipMergeModule("BAMA");
						installBAMA();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// Copies the media's installedversion.properties into the application server
				// folder as version.txt.
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						createVersionsTxtFile();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// Copies Console.url into USER_MAGIC_FOLDER_5. This is the file the configure
				// shortcut's command opens.
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						copyConsoleURL();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// CONNECT_HOME is set only on a deploy that includes CPS.
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						setConnectHomeEnvVariable();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// The telephony service is installed first. The following step then copies its
				// 64-bit wrapper files into place.
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unzipMergeModule("TELEPHONYSERVICE");
						installTelephonyService();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps")&& 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						copyActionsOfTelephony();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// This telephony adaptor is installed only for hosted installs. The adaptors after
				// it are installed on every processing CPS run.
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")
						&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false).contains("Hosted"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unzipMergeModule("TELECONFERENCEAMERICA");
						installTeleConferenceAmerica();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unzipMergeModule("TELEPREMIERENA");
						installTelePremiereNA();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unzipMergeModule("TELEAVAYA");
						installTeleAvaya();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unzipMergeModule("TELEINTERCALL");
						installTeleIntercall();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unzipMergeModule("TELEARKADIN");
						installTeleArkadin();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// The NA installer runs after unzipping TELEMEETINGONE. The EMEA installer further
				// down uses the TELEMEETINGONEEMEA module.
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						unzipMergeModule("TELEMEETINGONE");
						installTeleMeetingOneNA();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						unzipMergeModule("TELECISCO");
						installTeleCisco();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
						unzipMergeModule("TELEMEETINGONEEMEA");
						installTeleMeetingOneEMEA();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// The help content is unpacked and installed last among the CPS steps.
				if(propertyValuesDataHandler.checkComponents("install_cps") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
						public void run() throws Exception {										
							unzipMergeModule("CPSHELP");
							installCPSHelp();
						}
						public String component()throws Exception {	return null;}
				});
				}
				// FMG is queued only when install_bama is not chosen, for both the processing step
				// and the empty deploy-only step.
				if(propertyValuesDataHandler.checkComponents("install_fmg") && (!(propertyValuesDataHandler.checkComponents("install_bama"))) && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				packs.add("FMG");
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						unzipMergeModule("FMG");
						installFMG();
					}
					public String component()throws Exception {	return "FMG";}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_fmg") && (!(propertyValuesDataHandler.checkComponents("install_bama"))) && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("false"))
				{
				i = i +1;
				packs.add("FMG");
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
																
					}
					public String component()throws Exception {	return "FMG";}
				});
				}
				// STREAMINGFMS follows the same processing and deploy-only pairing as CPS.
				if(propertyValuesDataHandler.checkComponents("install_fmss") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				packs.add("STREAMINGFMS");
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {										
						unzipMergeModule("STREAMINGFMS");
						installFMSS();
					}
					public String component()throws Exception {	return "STREAMINGFMS";}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_fmss") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("false"))
				{
				i = i +1;
				packs.add("STREAMINGFMS");
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
																
					}
					public String component()throws Exception {	return "STREAMINGFMS";}
				});
				}
				// The AEM module is unpacked whenever either instance is chosen. installAEM runs
				// only when USER_MAGIC_FOLDER_9 contains the backslash-separated text
				// AEM\AEM-Author. Example: C:\srv\AEM\AEM-Author matches, but the same path
				// written with forward slashes does not.
				if(propertyValuesDataHandler.checkComponents("install_cqauthor", "install_cqpub") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				packs.add("AEM");
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {										
						unzipMergeModule("AEM");
						if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_9", false).contains("AEM\\AEM-Author"))
							installAEM();
					}
					public String component()throws Exception {	return "AEM";}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cqauthor", "install_cqpub") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("false"))
				{
				i = i +1;
				packs.add("AEM");
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
																
					}
					public String component()throws Exception {	return "AEM";}
				});
				}
				// Each instance gets an unpack step and later a port rewrite of its service
				// config. The rewrite steps are queued after both unpack steps.
				if(propertyValuesDataHandler.checkComponents("install_cqauthor") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						actionsForCQauth();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cqpub") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						actionsForCQpub();
					}
					public String component()throws Exception {	return null;}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_cqauthor") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						modifyCQAuthorSVCConf();
					}
					public String component()throws Exception {	return null;}
				});
				}	
				if(propertyValuesDataHandler.checkComponents("install_cqpub") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
													
						modifyCQPublishSVCConf();
					}
					public String component()throws Exception {	return null;}
				});
				}
				// ACTS follows the same processing and deploy-only pairing as CPS.
				if(propertyValuesDataHandler.checkComponents("install_acts") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				{
				i = i +1;
				packs.add("ACTS");
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {										
						unzipMergeModule("ACTS");
						installACTS();						
					}
					public String component()throws Exception {	return "ACTS";}
				});
				}
				if(propertyValuesDataHandler.checkComponents("install_acts") && 
						propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("false"))
				{
				i = i +1;
				packs.add("ACTS");
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
																
					}
					public String component()throws Exception {	return "ACTS";}
				});
				}
				// Removes tempBits as a regular step once all unpacking steps are done. The
				// finally block in runSequenceOfMethods runs the same delete again, which does
				// nothing if the folder is already gone.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true") )
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
					public void run() throws Exception {
							deleteTempBitsFolder();
					}
					public String component()throws Exception {	return null;}
				});
				}	
				if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama", "install_presence", "install_mssql", "install_cqauthor", "install_cqpub", "install_fmss"))
				{
				i = i +1;
				installActionMap.put(i, new MethodRunner() {
				public void run() throws Exception {

				}
				public String component()throws Exception {
					return null;
				}
				});
				}			
			
			// The map is stored only after every block has been evaluated. If a lookup throws
			// partway through, nothing is stored and the exception is rewrapped below.
			propertyValuesDataHandler.setInstallActionMap(installActionMap);			
			
			logger.info("*******COMPLETED createSequenceAndcheckComponents********");
			logger.info("createSequenceAndcheckComponents method end");
			return packs;
		}
		catch(Exception e){
			logger.info("******* FAILED createSequenceAndcheckComponents********");
			throw new Exception("createSequenceAndcheckComponents method threw exception"+e.getLocalizedMessage());
		}
	}

	/**
	 * Delete the uninstaller folder to keep only the latest uninstaller.
	 * */
	private void deleteOldUninstallerFolder() throws Exception{
		logger.info("deleteOldUninstallerFolder method start");
		//check if the uninstall Connect PRO folder is present and delete
		if (new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)).exists())
		{				
			try {
					// The whole folder is passed to IOUtil.deleteFile. A failure is logged, and
					// the install continues with the old folder in place.
					IOUtil.deleteFile(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)));
			} catch (Exception e) {
				e.getMessage();
				logger.error("deleteOldUninstallerFolder threw exception"+e.getMessage(), e);
			}			
		}		
		logger.info("deleteOldUninstallerFolder method end");
	}
	/**
	 * Delete the old Installer Specific Folder Folder.
	 * */
	private void deleteOldInstallerSpecificFolder() throws Exception{
		logger.info("deleteOldInstallerSpecificFolder method start");
		//check if the InstallerSpecificFiles folder is present and delete
		if (new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/InstallerSpecificFiles").exists())
		{				
			try {
					// As with the uninstaller folder, a failed delete is only logged.
					IOUtil.deleteFile(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/InstallerSpecificFiles"));
			} catch (Exception e) {
				e.getMessage();
				logger.error("deleteOldInstallerSpecificFolder threw exception"+e.getMessage(), e);
			}			
		}		
		logger.info("deleteOldInstallerSpecificFolder method end");
	}
	
	/**
	 * Create a uninstaller folder.
	 * */
	private void createUninstallerFolder() throws Exception{
		logger.info("createUninstallerFolder method start");
		//write the uninstaller directory path in a temp location
			try {			
				// Makes sure USER_INSTALL_DIR/Uninstall_<PRODUCT_NAME> exists. Example:
				// USER_INSTALL_DIR C:/srv and PRODUCT_NAME Prod give C:/srv/Uninstall_Prod.
				if (!(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)).exists()))
				{
					new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)).mkdirs();
				}
				// A deployed install keeps only the Uninstall_ folder, so a PreDeployUninstall_
				// folder from an undeployed run is removed here.
				if ((new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/PreDeployUninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)).exists()))
				{
					IOUtil.deleteFile(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/PreDeployUninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)));
				}
				// This fixed file holds one path, the active uninstaller folder. Each
				// uninstaller-folder method deletes and rewrites it, so it names whichever folder
				// was set up last.
				String connectInstallerDirPath = "C:/temp/connectInstaller/connectInstallerDir.txt";
				File connectInstallerDirFile = new File(connectInstallerDirPath);
				if(connectInstallerDirFile.exists())
				{
					IOUtil.deleteFile(connectInstallerDirFile);
				}
				// Creates C:/temp/connectInstaller if it is missing, so the write below has a
				// folder to go into.
				connectInstallerDirFile.getParentFile().mkdirs();

				IOUtil.writeFile(connectInstallerDirFile, propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false));
			} catch (Exception e) {
				// Every failure in this method is logged and swallowed, so a missing folder or
				// pointer file does not stop the sequence.
				logger.error("createUninstallerFolder threw exception while writing C:/temp/connectInstaller/connectInstallerDir.txt file"+e.getMessage(), e);
			}		
		logger.info("createUninstallerFolder method end");
	}

	/**
	 * Create a PreDeployUninstaller folder.
	 * */
	private void createPreDeployUninstallerFolder() throws Exception{
		logger.info("createPreDeployUninstallerFolder method start");
		//if the PreDeployUnistall_Connect folder is present then keep only one folder. Delete overwrites the other.
		if ((new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/PreDeployUninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)).exists()))
		{
			// The delete is outside any try, so a failure here propagates and ends the sequence.
			// An existing folder is removed and then recreated empty below.
			IOUtil.deleteFile(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/PreDeployUninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)));
		}
		
		//if the predeployUninstaller does not exist then create a folder
		if (!(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/PreDeployUninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)).exists()))
		{				
			try {
				new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/PreDeployUninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)).mkdirs();
			} catch (Exception e) {
				e.getMessage();
				// Failures to create the folder are only logged. A later
				// createUninstallerPropertiesFile then fails to create its file inside it and logs
				// that too.
				logger.error("createPreDeployUninstallerFolder threw exception"+e.getMessage(), e);
			}			
		}
		
		//write the uninstaller directory path in a temp location
		try {
			String connectInstallerDirPath = "C:/temp/connectInstaller/connectInstallerDir.txt";				
			File connectInstallerDirFile = new File(connectInstallerDirPath);
			if(connectInstallerDirFile.exists())
			{
				IOUtil.deleteFile(connectInstallerDirFile);
			}
			connectInstallerDirFile.getParentFile().mkdirs();
			
			// Writes the PreDeployUninstall_ path, so the pointer file names the undeployed
			// uninstaller.
			IOUtil.writeFile(connectInstallerDirFile, propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/PreDeployUninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false));
						
		} catch (Exception e) {
			logger.error("createUninstallerFolder threw exception while writing C:/temp/connectInstaller/connectInstallerDir.txt file"+e.getMessage(), e);
		}
		
		logger.info("createPreDeployUninstallerFolder method end");
	}

	/**
	 * Create a Only Deploy Uninstaller Folder.
	 * */
	private void createOnlyDeployUninstallerFolder() throws Exception{
		logger.info("createOnlyDeployUninstallerFolder method start");
		//if the Unistall_Connect folder is present then keep only one folder. Delete overwrites the other.
		if ((new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)).exists()))
		{
			// Removed and recreated so the deploy-only run starts from an empty Uninstall_ folder.
			// This first delete is outside the try and can end the sequence.
			IOUtil.deleteFile(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)));
		}
		try {
				//create the uninstaller folder
				new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)).mkdirs();
				// Deploy selected, so the PreDeploy uninstaller folder is deleted.
				IOUtil.deleteFile(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/PreDeployUninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false)));
				//write the uninstaller directory path in a temp location
				String connectInstallerDirPath = "C:/temp/connectInstaller/connectInstallerDir.txt";				
				File connectInstallerDirFile = new File(connectInstallerDirPath);
				if(connectInstallerDirFile.exists())
				{
					IOUtil.deleteFile(connectInstallerDirFile);
				}
				connectInstallerDirFile.getParentFile().mkdirs();					
				IOUtil.writeFile(connectInstallerDirFile, propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false));
				
				// The calls below do the work that a processing run would queue as separate steps.
				// createUninstallerFolder finds the folder made above and writes the same pointer
				// path again. uninstall.properties is then written with DEPLOY true, and RESOURCE1
				// is unpacked and its resources copied.
				createUninstallerFolder();
				createUninstallerPropertiesFile();
				unzipMergeModule("RESOURCE1");
				copyUninstallerResources();
			} catch (Exception e) {
				e.getMessage();
				// Any failure from the recreate onward is only logged. A partly built Uninstall_
				// folder is then left for the rest of the run.
				logger.error("createOnlyDeployUninstallerFolder threw exception"+e.getMessage(), e);
			}
		logger.info("createOnlyDeployUninstallerFolder method end");
	}

	/**
	 * Create a uninstall.properties file in the uninstaller folder.
	 * */
	private void  createUninstallerPropertiesFile() throws Exception{
		logger.info("createUninstallerPropertiesFile method start");
		
		//Create a property file to save necessary user input values
		Properties uninstallerProperties = new Properties();
		File uninstallerPropertiesFile = null;
		OutputStream output = null;
		// Properties rejects null values, so a lookup that returns null makes setProperty throw.
		// The catch below logs it, and no file is written.
		try {
				//setting values into uninstall.properties
				uninstallerProperties.setProperty("user_magic_folder_5", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "user_magic_folder_5", false));
				// The values recorded here are what this run found and chose. upgrade_required and
				// acts_exists are read from section cps; all other values come from common.
				uninstallerProperties.setProperty("cps_exist", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cps_exist", false));
				uninstallerProperties.setProperty("fmg_exist", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "fmg_exist", false));
				uninstallerProperties.setProperty("cqauthor_exist", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqauthor_exist", false));
				uninstallerProperties.setProperty("cqpublish_exist", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqpublish_exist", false));
				uninstallerProperties.setProperty("upgrade_required", propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false));
				uninstallerProperties.setProperty("cqauthor_upgrade", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqauthor_upgrade", false));
				uninstallerProperties.setProperty("cqpublish_upgrade", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqpublish_upgrade", false));
				uninstallerProperties.setProperty("install_fmg", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_fmg", false));
				uninstallerProperties.setProperty("newFMGVersion", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "newFMGVersion", false));
				uninstallerProperties.setProperty("acts_exists", propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "acts_exists", false));
				
				// DEPLOY picks the target folder. When not deployed, the file goes to
				// PreDeployUninstall_<PRODUCT_NAME>; when deployed, to Uninstall_<PRODUCT_NAME>.
				// Uninstall_Dir records that same folder path.
				if(!(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true")))
				{
					uninstallerProperties.setProperty("DEPLOY", "false");	
					uninstallerProperties.setProperty("Uninstall_Dir", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/PreDeployUninstall_" +  propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false));
					uninstallerPropertiesFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/PreDeployUninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false) + "/uninstall.properties");
					// createNewFile throws IOException when the folder does not exist, for example
					// when no earlier step created it. The catch logs it, and nothing is stored.
					uninstallerPropertiesFile.createNewFile();
				}
				else
				{
					uninstallerProperties.setProperty("DEPLOY", "true");	
					uninstallerProperties.setProperty("Uninstall_Dir", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/Uninstall_" +  propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false));
					uninstallerPropertiesFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false) + "/uninstall.properties");
					uninstallerPropertiesFile.createNewFile();
				}
				
				//store the values into uninstall.properties
				if(uninstallerPropertiesFile != null && uninstallerPropertiesFile.exists())
				{
					// FileOutputStream truncates any existing content. store then writes a date
					// comment line followed by one key=value line per property.
					output = new FileOutputStream(uninstallerPropertiesFile.getAbsolutePath());
					uninstallerProperties.store(output, null);
				}
				
			} catch (Exception e) {
				e.getMessage();
				logger.error("createUninstallerPropertiesFile threw exception"+e.getMessage(), e);
			}
			finally{
				// The stream is closed in finally, so a failed store does not leave the file
				// handle open.
				if(output != null){
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				}
			}
		logger.info("createUninstallerPropertiesFile method end");
	}

	/**
	 * Copies the uninstaller resources from RESOURCE1 into the uninstaller folder.
	 * */
	private void copyUninstallerResources() throws IOException{
		logger.info("copyUninstallerResources method start");
				File srcFile = null;
				File destFile = null;
				String uninstallDirPathString = null;
				CopyFiles copyFiles = new CopyFiles();
			try {

				// Uses the same DEPLOY rule as createUninstallerPropertiesFile, so the resources
				// land beside uninstall.properties.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true")){
					uninstallDirPathString = "/Uninstall_";
				}
				else{
					uninstallDirPathString = "/PreDeployUninstall_";
				}
				String userInstallDirectory = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false);
				// The sources are read from the RESOURCE1 merge module unpacked into tempBits. The
				// step that unzips RESOURCE1 has to run before this one, and the tempBits delete
				// has to come after it.
				String resource1Directory = userInstallDirectory+"/tempBits/"+"RESOURCE1";
					srcFile = new File(resource1Directory + "/7z.dll");
					destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + uninstallDirPathString + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false) + "/7z.dll");
					// The six files are copied one after another. The first copy that fails skips
					// the rest and is only logged, which can leave the uninstaller folder partly
					// filled.
					copyFiles.copy(srcFile, destFile);
					
					srcFile = new File(resource1Directory + "/7z.exe");
					destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + uninstallDirPathString + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false) + "/7z.exe");
					copyFiles.copy(srcFile, destFile);
					
					srcFile = new File(resource1Directory + "/7zsd_All_x64.sfx");
					destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + uninstallDirPathString + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false) + "/7zsd_All_x64.sfx");
					copyFiles.copy(srcFile, destFile);
					
					srcFile = new File(resource1Directory + "/AdobeConnectAppIcon.ico");
					destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + uninstallDirPathString + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false) + "/AdobeConnectAppIcon.ico");
					copyFiles.copy(srcFile, destFile);
					
					srcFile = new File(resource1Directory + "/connect.GIF");
					destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + uninstallDirPathString + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false) + "/connect.GIF");
					copyFiles.copy(srcFile, destFile);

					srcFile = new File(resource1Directory + "/uninstallconfig.tag");
					destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + uninstallDirPathString + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false) + "/uninstallconfig.tag");
					copyFiles.copy(srcFile, destFile);

			} catch (Exception e) {
				e.getMessage();
				logger.error("copyUninstallerResources threw exception-" + e.getMessage());
			}
		logger.info("copyUninstallerResources method end");
	}

	/**
	 * Set the directory to which the files corresponding to each component are extracted.
	 * */
	private void setMergeModuleDir() throws Exception{
		logger.info("setMergeModuleDir method start");
				try{
					// Copies EXTRACTOR_DIR into MM for the SetMergeModuleDir step that follows. A
					// failure is rethrown and ends the sequence.
					propertyValuesDataHandler.setValue("common", "MM", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false));
				}
				catch(Exception e){
					e.printStackTrace();
					logger.error("setMergeModuleDir threw exception -"+e.getMessage());
					throw new Exception("setMergeModuleDir threw exception -"+e.getMessage());
			}
		logger.info("setMergeModuleDir method end");
	}

	/**
	 * Runs SetMergeModuleDir right after MM has been set. Failures are printed, logged and
	 * rethrown with the cause's message.
	 */
	private void callMergeModuleDirAction() throws Exception{
		logger.info("callMergeModuleDirAction method start");		
		try{
			SetMergeModuleDir setMergeModuleDir =  new SetMergeModuleDir();
			setMergeModuleDir.install();	
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error("callMergeModuleDirAction threw exception -"+e.getMessage());
			throw new Exception("callMergeModuleDirAction threw exception -"+e.getMessage());
		}
	logger.info("callMergeModuleDirAction method end");
	}
	
	/**
	 * Only writes log lines, with one extra line when CONFIGURE contains "true". It changes no
	 * setting.
	 */
	private void setUninstallerDir() throws Exception{
		logger.info("setUninstallerDir method start");
		try{
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONFIGURE", false).contains("true")){
					logger.info("Installer: Add Uninstall");
			}
			logger.info("Installer: Check Installation");
		}
		catch(Exception e){
		e.printStackTrace();
		logger.error("setUninstallerDir threw exception -"+e.getMessage());
		throw new Exception("setUninstallerDir threw exception -"+e.getMessage());
		}
		logger.info("setUninstallerDir method end");
	}	
	/**
	 * Sets REAL_USER_INSTALL_DIR to USER_INSTALL_DIR when it is not set yet.
	 * */
	private void setRealUserInstallDir() throws Exception{
		logger.info("setRealUserInstallDir method start");
		try{
			// Only a value containing NOT_SET is replaced, so a real path set earlier is kept.
			// Example: REAL_USER_INSTALL_DIR NOT_SET with USER_INSTALL_DIR C:/srv leaves
			// REAL_USER_INSTALL_DIR as C:/srv.
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "REAL_USER_INSTALL_DIR", false).contains("NOT_SET")){
			propertyValuesDataHandler.setValue("common", "REAL_USER_INSTALL_DIR",propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false));
		}}
		catch(Exception e){
			logger.error("setRealUserInstallDir threw exception -"+e.getMessage());
			throw new Exception("setRealUserInstallDir threw exception -"+e.getMessage());	
		}
		logger.info("setRealUserInstallDir method end");
	}
	/**
	 * Sets the status code to 15 when the installer is processing.
	 * */
	private void setStatusCode() throws Exception{
		logger.info("setStatusCode method start");
		try{
			// status_code is set to 15 only when processing. Otherwise it keeps whatever value it
			// already had.
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")){
				propertyValuesDataHandler.setValue("common", "status_code","15");
			}
		}
		catch(Exception e){
			logger.error("setStatusCode threw exception -"+e.getMessage());
			throw new Exception("setStatusCode threw exception -"+e.getMessage());	
		}
		logger.info("setStatusCode method end");
	}	
		
	private void callSetStatusCodeAction() throws Exception{
		logger.info("callSetStatusCodeAction method start");
		try{
			// Uses the same processing check as setStatusCode, so SetStatusCodeAction runs only
			// after status_code was set in the step before.
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")){
					SetStatusCodeAction setStatusCodeAction = new SetStatusCodeAction();
					setStatusCodeAction.install();
			}
		}
		catch(Exception e){
			logger.error("callSetStatusCodeAction threw exception -"+e.getMessage());
			throw new Exception("callSetStatusCodeAction threw exception -"+e.getMessage());
		}
		logger.info("callSetStatusCodeAction method end");
	}

	/**
	 * Wraps InstallMSSQL2016.install. A failure is rethrown, which also skips the
	 * compatibility-level update queued in the same step.
	 */
	private void installMSSQL() throws Exception{
		logger.info("installMSSQL method start");
		try{
			InstallMSSQL2016 installMSSQL = new InstallMSSQL2016();
			installMSSQL.install();
		}
		catch(Exception e){
			logger.error("installMSSQL threw exception -"+e.getMessage());
			throw new Exception("installMSSQL threw exception -"+e.getMessage());
		}
	logger.info("installMSSQL method end");
	}
	
	/**
	 * Uses a new InstallMSSQL2016 instance for the upgrade adjustment. Failures are rethrown and
	 * end the sequence.
	 */
	private void updateDBCompatibilityLevelInUpgrade() throws Exception{
		logger.info("updateDBCompatibilityLevelInUpgrade method start");
		try{
				InstallMSSQL2016 installMSSQL = new InstallMSSQL2016();
				installMSSQL.updateDBCompatibilityLevelInUpgrade();
		}
		catch(Exception e){
			logger.error("updateDBCompatibilityLevelInUpgrade threw exception -"+e.getMessage());
			throw new Exception("updateDBCompatibilityLevelInUpgrade threw exception -"+e.getMessage());
		}
	logger.info("updateDBCompatibilityLevelInUpgrade method end");
}
	
	private void installFonts() throws Exception{
		logger.info("installFonts method start");
		try{
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false).contains("Hosted")
						&& (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false)).contains("true"))
				{
				}	
		}
		catch(Exception e){
			logger.error("installFonts threw exception -"+e.getMessage());
			throw new Exception("installFonts threw exception -"+e.getMessage());
		}
	logger.info("installFonts method end");
	}
	
	private void refreshEnvironment() throws Exception{
		try{
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true"))
			{
			}
		}
		catch(Exception e){
			logger.error("threw exception-"+e.getMessage());
			throw new IzPackException("threw exception-"+e.getMessage());
		}
	}
	
	private void removeOldRegistries() throws Exception{
		logger.info("removeOldRegistries method start");
		try{
			// Acts only when processing, even though the step is also queued for deploy-only runs.
			// On those runs the method does nothing.
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
			{
				CopyFiles copyFiles = new CopyFiles();
				File srcFile = null;
				File destFile = null;			
				// removeinstall.reg is copied out of tempBits/RESOURCE1 into USER_INSTALL_DIR,
				// applied, and then deleted at the end of this method.
				srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) +"/tempBits/"+ "RESOURCE1" +"/removeinstall.reg"); 
				destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) +"/removeinstall.reg" );
				copyFiles.copy(srcFile, destFile);				
				String pathToRegFile = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) +"/removeinstall.reg";
				// The same file is applied twice: first through WinRegistry.importRegistry, then
				// by a silent regedit /s process.
				WinRegistry.importRegistry(pathToRegFile);				
				String regeditCommand = "regedit /s \"" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) +"/removeinstall.reg "+"\"";
				Runtime rt = Runtime.getRuntime();
				Process regeditProcess = rt.exec(regeditCommand);
				// Polls once a second for up to 5 seconds. If regedit is still running after that,
				// exitValue throws IllegalThreadStateException, which the catch rethrows and which
				// ends the sequence.
				int timeToWait = 5;//wait for 5 seconds
				while(regeditProcess.isAlive() && timeToWait>0){
					timeToWait--;
					Thread.sleep(1000);
				}
				regeditProcess.exitValue();
				// For every install type except Hosted, the uninstall key named after PRODUCT_NAME
				// gets a DisplayIcon value pointing at the icon in Uninstall_<PRODUCT_NAME>.
				if(!(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false).contains("Hosted")))
				{
					//adding icon for uninstall
					logger.info("Adding icon for uninstall");
					String key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\MicroSoft\\Windows\\CurrentVersion\\Uninstall\\"+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false);
					String name = "DisplayIcon";
					String type = "REG_SZ";
					String value = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false) + "\\AdobeConnectAppIcon.ico";
					WinRegistry.setRegistry(key, name, type, value);
				}		
				//deleting removeinstall.reg
				if (new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/removeinstall.reg").exists())
				{
					// The copied .reg file is removed only on the success path. If an earlier line
					// throws, the file stays in USER_INSTALL_DIR.
					IOUtil.deleteFile(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/removeinstall.reg"));
				}
			}
		} catch (Exception e) {
			logger.error("removeOldRegistries threw exception -"+e.getMessage());
			throw new Exception("removeOldRegistries threw exception -"+e.getMessage());		
		}
	logger.info("removeOldRegistries method end");
	}
	
	private void deleteProgramDir () throws Exception{
	
		logger.info("deleteProgramDir method start");
		try {
					// Only deploy runs remove the two legacy folders under the user's APPDATA
					// Start Menu Programs folder. Errors are printed and logged but not rethrown.
					if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true"))
						{
						String shortcutDestination = null;
						// If APPDATA is unset, System.getenv returns null and the path starts with
						// the text null. That path does not exist, so nothing is deleted.
						shortcutDestination = System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs\\Adobe Acrobat Connect Pro Server";
						if(new File(shortcutDestination).exists())
						{
								IOUtil.deleteFile(new File(shortcutDestination));
								logger.info("Deleted Adobe Acrobat Connect Pro Server");
						}
						shortcutDestination = System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs\\Adobe Connect Server";
						if(new File(shortcutDestination).exists())
						{
								IOUtil.deleteFile(new File(shortcutDestination));
								logger.info("Deleted Adobe Connect Server");
						}		
				
				}	
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("deleteProgramDir threw exception -"+e.getMessage());
		}	
	logger.info("deleteProgramDir method end");
	}
	
	private void deleteOldUninstallerShortcutFromProgramAndFeatures() throws Exception{
		
		logger.info("deleteOldUninstallerShortcutFromProgramAndFeatures method start");
		try {
					// Deletes the uninstall key in both the native and the Wow6432Node registry
					// views. /f skips the confirmation prompt, and the reg processes are started
					// without being waited on.
					if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true"))
					{
						Runtime.getRuntime().exec("reg delete \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Connect\" /f");
						Runtime.getRuntime().exec("reg delete \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Connect\" /f");
					}
				}
		 catch (Exception e) {
			e.printStackTrace();
			logger.error("deleteOldUninstallerShortcutFromProgramAndFeatures threw exception -" + e.getMessage());
			throw new Exception("deleteOldUninstallerShortcutFromProgramAndFeatures threw exception -"+e.getMessage());
		}
		logger.info("deleteProgramDir method end");
	}

	private void shortcutDestinationFolder() throws Exception{
		try {
				logger.info("shortcutDestinationFolder method start");
				try{
					// Only deploy runs create shortcuts. They all go into one folder under APPDATA
					// Start Menu Programs, which is created here if it is missing; the trailing
					// backslash lets each shortcut name be appended directly.
					if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DEPLOY", false).contains("true"))
					{
						String shortcutDestination = null;
						shortcutDestination = System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs\\Adobe Connect Server\\";
						if(!(new File(shortcutDestination).exists())){
								new File(shortcutDestination).mkdirs();
						}
						// Every shortcut uses the icon copied into the Uninstall_ folder by
						// copyUninstallerResources.
						String shortcutIconLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false) + "\\AdobeConnectAppIcon.ico";
						String commandString = null;
						Process proc = null;
						if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama") )
						{
							String user_Magic_Folder_5 = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false);
							String shortcutName = "Configure Adobe Connect Server.lnk";
							// Each shortcut is made by a PowerShell one-liner that calls
							// WScript.Shell CreateShortcut, sets the target to cmd.exe with /C
							// arguments, sets the icon and saves the link. This shortcut's
							// argument opens Console.url under USER_MAGIC_FOLDER_5.
							commandString = "powershell \"$s=(New-Object -COM WScript.Shell).CreateShortcut('" + shortcutDestination + shortcutName + "');$s.TargetPath='C:\\Windows\\System32\\cmd.exe';$s.Arguments='/C " + user_Magic_Folder_5 + "\\Console.url';$s.IconLocation='" + shortcutIconLocation + "';$s.Save();exit;\"";
							logger.info("CommandString"+  commandString);
							proc = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c",commandString});								
							// Each PowerShell process gets at most five one-second waits and is
							// then killed. With all eight shortcut blocks active, this method can
							// wait about 40 seconds.
							int timeToWait = 5;//wait for 5 seconds
							while(proc.isAlive() && timeToWait>0){
								timeToWait--;
								Thread.sleep(1000);
							}
							if(proc.isAlive()){
								proc.destroyForcibly();
							}
							logger.info("shortcut for Configure Adobe Connect Server created");							
						}
						if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama") )
						{
							String shortcutName = "Start Adobe Connect Central Application Server.lnk";
							// The start and stop shortcuts just run net start or net stop with a
							// fixed service name. Nothing here checks whether that service exists.
							commandString = "powershell \"$s=(New-Object -COM WScript.Shell).CreateShortcut('" + shortcutDestination + shortcutName + "');$s.TargetPath='C:\\Windows\\System32\\cmd.exe';$s.Arguments='/C net start ConnectPro';$s.IconLocation='" + shortcutIconLocation + "';$s.Save();exit;\"";
							logger.info("CommandString"+  commandString);
							proc = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c",commandString});								
							int timeToWait = 5;//wait for 5 seconds
							while(proc.isAlive() && timeToWait>0){
								timeToWait--;
								Thread.sleep(1000);
							}
							if(proc.isAlive()){
								proc.destroyForcibly();
							}
							logger.info("shortcut for Configure Adobe Connect Server created");							
						}

						// The meeting-server start shortcut is made when checkComponents passes
						// for install_cps and install_fmss. Its stop counterpart further down
						// checks only install_cps.
						if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmss") )
						{
							String shortcutName = "Start Adobe Connect Meeting Server.lnk";
							commandString = "powershell \"$s=(New-Object -COM WScript.Shell).CreateShortcut('" + shortcutDestination + shortcutName + "');$s.TargetPath='C:\\Windows\\System32\\cmd.exe';$s.Arguments='/C net start AMS';$s.IconLocation='" + shortcutIconLocation + "';$s.Save();exit;\"";
							logger.info("CommandString"+  commandString);
							proc = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c",commandString});								
							int timeToWait = 5;//wait for 5 seconds
							while(proc.isAlive() && timeToWait>0){
								timeToWait--;
								Thread.sleep(1000);
							}
							if(proc.isAlive()){
								proc.destroyForcibly();
							}
						}

						// The presence start and stop shortcuts depend only on install_presence.
						if(propertyValuesDataHandler.checkComponents("install_presence"))
						{
							String shortcutName = "Start Adobe Connect Presence Server.lnk";
							commandString = "powershell \"$s=(New-Object -COM WScript.Shell).CreateShortcut('" + shortcutDestination + shortcutName + "');$s.TargetPath='C:\\Windows\\System32\\cmd.exe';$s.Arguments='/C net start AMS';$s.IconLocation='" + shortcutIconLocation + "';$s.Save();exit;\"";
							logger.info("CommandString"+  commandString);
							proc = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c",commandString});								
							int timeToWait = 5;//wait for 5 seconds
							while(proc.isAlive() && timeToWait>0){
								timeToWait--;
								Thread.sleep(1000);
							}
							if(proc.isAlive()){
								proc.destroyForcibly();
							}
							logger.info("shortcut for Start Adobe Connect Presence Server created");							

						}

						if(propertyValuesDataHandler.checkComponents("install_cps", "install_bama") )
						{
							String shortcutName = "Stop Adobe Connect Central Application Server.lnk";
							commandString = "powershell \"$s=(New-Object -COM WScript.Shell).CreateShortcut('" + shortcutDestination + shortcutName + "');$s.TargetPath='C:\\Windows\\System32\\cmd.exe';$s.Arguments='/C net stop ConnectPro';$s.IconLocation='" + shortcutIconLocation + "';$s.Save();exit;\"";
							logger.info("CommandString"+  commandString);
							proc = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c",commandString});								
							int timeToWait = 5;//wait for 5 seconds
							while(proc.isAlive() && timeToWait>0){
								timeToWait--;
								Thread.sleep(1000);
							}
							if(proc.isAlive()){
								proc.destroyForcibly();
							}
							logger.info("shortcut for Stop Adobe Connect Central Application Server created");							

						}
						if(propertyValuesDataHandler.checkComponents("install_cps") )
						{
							String shortcutName = "Stop Adobe Connect Meeting Server.lnk";
							commandString = "powershell \"$s=(New-Object -COM WScript.Shell).CreateShortcut('" + shortcutDestination + shortcutName + "');$s.TargetPath='C:\\Windows\\System32\\cmd.exe';$s.Arguments='/C net stop AMS';$s.IconLocation='" + shortcutIconLocation + "';$s.Save();exit;\"";
							logger.info("CommandString"+  commandString);
							proc = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c",commandString});								
							int timeToWait = 5;//wait for 5 seconds
							while(proc.isAlive() && timeToWait>0){
								timeToWait--;
								Thread.sleep(1000);
							}
							if(proc.isAlive()){
								proc.destroyForcibly();
							}
							logger.info("shortcut for Stop Adobe Connect Meeting Server created");							

						}
						if(propertyValuesDataHandler.checkComponents("install_presence"))
						{
							String shortcutName = "Stop Adobe Connect Presence Server.lnk";
							// The service name is wrapped in single quotes inside the PowerShell
							// Arguments string.
							commandString = "powershell \"$s=(New-Object -COM WScript.Shell).CreateShortcut('" + shortcutDestination + shortcutName + "');$s.TargetPath='C:\\Windows\\System32\\cmd.exe';$s.Arguments='/C net stop 'Acrobat Connect Pro Presence Server'';$s.IconLocation='" + shortcutIconLocation + "';$s.Save();exit;\"";
							logger.info("CommandString"+  commandString);
							proc = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c",commandString});								
							int timeToWait = 5;//wait for 5 seconds
							while(proc.isAlive() && timeToWait>0){
								timeToWait--;
								Thread.sleep(1000);
							}
							if(proc.isAlive()){
								proc.destroyForcibly();
							}
							logger.info("shortcut for Stop Adobe Connect Presence Server created");							

						}

					// The uninstall shortcut runs the uninstaller executable in
					// Uninstall_<PRODUCT_NAME>, and its own name includes PRODUCT_NAME. Example:
					// PRODUCT_NAME Prod gives Uninstall Prod Server.lnk.
					if(propertyValuesDataHandler.checkComponents("install_cps", "install_fmg", "install_bama", "install_presence", "install_cqauthor", "install_cqpub", "install_fmss"))
					{
						String shortcutName = "Uninstall " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false) + " Server.lnk";
						String uninstallerLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false);
						String uninstallerName = "uninstall_AdobeConnect.exe";
						commandString = "powershell \"$s=(New-Object -COM WScript.Shell).CreateShortcut('" + shortcutDestination + shortcutName + "');$s.TargetPath='C:\\Windows\\System32\\cmd.exe';$s.Arguments='/C \"\"\"" + uninstallerLocation+"\\"+uninstallerName+ "\"\"\"';$s.IconLocation='" + shortcutIconLocation + "';$s.Save();exit;\"";
						logger.info("CommandString"+  commandString);
						proc = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c",commandString});								
						int timeToWait = 5;//wait for 5 seconds
						while(proc.isAlive() && timeToWait>0){
							timeToWait--;
							Thread.sleep(1000);
						}
						if(proc.isAlive()){
							proc.destroyForcibly();
						}
						logger.info("shortcut for Stop Adobe Connect Presence Server created");							

					}
					}
					logger.info("shortcutDestinationFolder method end");
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("shortcutDestinationFolder threw exception -"+e.getMessage());
				}	
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("shortcutDestinationFolder threw exception -"+e.getMessage());
			}
	}
	
	private void addInProgramAndFeatures() {
		logger.info("addInProgramAndFeatures method started");
		try
		{
			// The uninstaller path is built with backslashes. Example: USER_INSTALL_DIR C:\srv and
			// PRODUCT_NAME Prod give the folder C:\srv\Uninstall_Prod, with the executable name
			// from the code appended.
			String uninstallerLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\Uninstall_" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "PRODUCT_NAME", false);
			String uninstallerName = "uninstall_AdobeConnect.exe";
			String UninstallString = uninstallerLocation+"\\"+uninstallerName;
			// Writes the DisplayName, UninstallString, DisplayIcon, DisplayVersion and Publisher
			// values that Windows reads for its installed-programs list. The key uses a fixed
			// name, not PRODUCT_NAME, and DisplayVersion comes from common/version.
			WinRegistry.setRegistry("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+"Adobe Connect", "DisplayName", "REG_SZ", "Adobe Connect");
			WinRegistry.setRegistry("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+"Adobe Connect", "UninstallString", "REG_SZ", UninstallString);
			WinRegistry.setRegistry("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+"Adobe Connect", "DisplayIcon", "REG_SZ", uninstallerLocation+"\\AdobeConnectAppIcon.ico");
			WinRegistry.setRegistry("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+"Adobe Connect", "DisplayVersion", "REG_SZ", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "version", false));
			WinRegistry.setRegistry("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+"Adobe Connect", "Publisher", "REG_SZ", "Adobe Systems Incorporated");
		}
		catch(Exception e)
		{
		// Registry failures are logged only, so the install continues without the entry.
		logger.error("addInProgramAndFeatures threw exception -"+e.getMessage());
		e.printStackTrace();
		}
		logger.info("addInProgramAndFeatures method end");
	}
	
	private void setInstall64Variable() throws Exception{
		logger.info("setInstall64Variable method start");
		try{
			 // Stores the result as the string "true" or "false", the form that the contains
			 // checks in later steps test for.
			 if(Is64Bit.evaluateRule()){
				propertyValuesDataHandler.setValue("common", "install_64", "true");
		 }
		 else{
				propertyValuesDataHandler.setValue("common", "install_64", "false");
		 }}
		catch(Exception e){
			logger.error("setInstall64Variable threw exception -"+e.getMessage());
			throw new Exception("setInstall64Variable threw exception -"+e.getMessage());
		}
	logger.info("setInstall64Variable method end");
	}
	
	private void unpackJRE() throws Exception{
		logger.info("unpackJRE method start");
		try{
			// The test is "does not contain false", so any install_64 value not containing "false"
			// takes the 64-bit path. copyAppservFiles and copyActionsOfTelephony instead require a
			// value containing "true".
			if(!(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false).contains("false"))){
				unzipMergeModule("JRE64");
				unpackJRE64();
			}	
		}catch(Exception e){
			logger.error("unpackJRE threw exception -"+e.getMessage());
			throw new Exception("unpackJRE threw exception -"+e.getMessage());
		}
		logger.info("unpackJRE method end");
	}
	
	private void unpackJRE64() throws Exception{
		logger.info("unpackJRE64 method start");
		try{
			// Unpacks the 64-bit runtime from the JRE64 module that unpackJRE unzipped just
			// before. Failures are rethrown.
			UnpackJRE unpackJRE64 = new UnpackJRE();
			unpackJRE64.unpack64();
		}catch(Exception e){
			logger.error("unpackJRE64 threw exception -"+e.getMessage());
			throw new Exception("unpackJRE64 threw exception -"+e.getMessage());
		}
		logger.info("unpackJRE64 method end");
	}
	
	private void unpackJRE7() throws Exception{
			logger.info("unpackJRE7 method start");
		try{
				// Unpacks the runtime from the JRE7 module unzipped in the same step. Failures are
				// rethrown and end the sequence.
				UnpackJRE unpackJRE7 = new UnpackJRE();
			unpackJRE7.unpackJre7();
		}catch(Exception e){
			logger.error("unpackJRE7 threw exception -"+e.getMessage());
			throw new Exception("unpackJRE7 threw exception -"+e.getMessage());
		}
	logger.info("unpackJRE7 method end");
	}
	
	private void unpackVisualCPP() throws Exception{
			logger.info("unpackVisualCPP method start");
		try{
				// Runs after VISUALCPP has been unzipped in the same step. Failures are rethrown.
				UnpackVisualCPP unpackVisualCPP = new UnpackVisualCPP();
			unpackVisualCPP.unpack();
		}catch(Exception e){
			logger.error("unpackVisualCPP threw exception -"+e.getMessage());
			throw new Exception("unpackVisualCPP threw exception -"+e.getMessage());
		}
	logger.info("unpackVisualCPP method end");
	}
	
	private void unpackTomcat() throws Exception{
			logger.info("unpackTomcat method start");
		try{
			// Same "does not contain false" rule as unpackJRE. The TOMCAT64 module is unzipped
			// only on that path.
			if(!(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false).contains("false"))){
				unzipMergeModule("TOMCAT64");
				unpackTomcat64();
			}	
		}catch(Exception e){
			logger.error("unpackTomcat threw exception -"+e.getMessage());
			throw new Exception("unpackTomcat threw exception -"+e.getMessage());
		}
	logger.info("unpackTomcat method end");
	}
	
	private void unpackTomcat64() throws Exception{
		logger.info("unpackTomcat64 method start");
		try{
			UnpackTomcat unpackTomcat64 = new UnpackTomcat();
			// Unpacks from the TOMCAT64 module unzipped just before. Failures are rethrown.
			unpackTomcat64.unpack64();
		}catch(Exception e){
			logger.error("unpackTomcat64 threw exception -"+e.getMessage());
			throw new Exception("unpackTomcat64 threw exception -"+e.getMessage());
		}
	logger.info("unpackTomcat64 method end");
	}
	
	private void installFMS() throws Exception{
		logger.info("installFMS method start");
		try{
			logger.info("Extracting AMS");
			// Runs the FMS installer after its module has been unzipped. Failures end the
			// sequence.
			InstallFMS installFMS = new InstallFMS();
			installFMS.FMSInstallationAction();
		}catch(Exception e){
			logger.error("installFMS threw exception -"+e.getMessage());
			throw new Exception("installFMS threw exception -"+e.getMessage());
		}
		logger.info("installFMS method end");
	}
	
	private void installDbScript() throws Exception{
		logger.info("installDbScript method start");
		try{
			logger.info("Extracting DBSrcipt");
			// Runs the database-script installer after DBSCRIPTS has been unzipped. Failures end
			// the sequence.
			InstallDbScript installDbScript = new InstallDbScript();
			installDbScript.DbScripInstallationAction();
		}catch(Exception e){
			logger.error("installDbScript threw exception -"+e.getMessage());
			throw new Exception("installDbScript threw exception -"+e.getMessage());
		}
		logger.info("installDbScript method end");
	}
	
	private void setInstallPresenceVariable() throws Exception{
		logger.info("setInstallPresenceVariable method start");
		try{
			// Sets the flag unconditionally once the step runs. The hosted check was made when the
			// step was queued.
			propertyValuesDataHandler.setValue("common", "install_presence", "false");
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error("setInstallPresenceVariable threw exception -"+e.getMessage());
			throw new Exception("setInstallPresenceVariable threw exception -"+e.getMessage());
		}
		logger.info("setInstallPresenceVariable method end");
	}
	
	private void installCPS() throws Exception{
		logger.info("installCPS method start");
		try{
			logger.info("Installing CPS");
			// Runs the CPS installer after the CPS module has been unzipped. copyAppservFiles,
			// createVersionsTxtFile and copyConsoleURL are queued after this step.
			InstallCPS installCPS = new InstallCPS();
			installCPS.CPSInstallationAction();
		}catch(Exception e){
			logger.error("installCPS threw exception -"+e.getMessage());
			throw new Exception("installCPS threw exception -"+e.getMessage());
		}
		logger.info("installCPS method end");		
	}
	
	private void copyAppservFiles() throws Exception{
		logger.info("copyAppservFiles method start"+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false));
		// This method has no try, so a failed copy propagates and ends the sequence.
		CopyFiles copyFiles = new CopyFiles();
		File srcFile = null;
		File destFile = null;		
		// When install_64 contains "true", the wrapper executable, DLL and jar are copied from
		// appserv/service-wrapper/64bit into their places under appserv, and the .conf file is
		// copied too unless the install is Hosted. When install_64 contains "false", nothing is
		// copied.
		if((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false)).contains("true"))
		{
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "/appserv/service-wrapper/64bit/ConnectProSvc.exe"); 
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "/appserv/ConnectProSvc.exe"); 
			copyFiles.copy(srcFile, destFile);
			
		}
		
		if((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false)).contains("true") && 
				(!((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false)).contains("Hosted"))))
		{
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "/appserv/service-wrapper/64bit/conf/ConnectProSvc.conf"); 
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "/appserv/conf/ConnectProSvc.conf"); 
			copyFiles.copy(srcFile, destFile);
			
		}
		
		if((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false)).contains("true"))
		{
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "/appserv/service-wrapper/64bit/lib/wrapper.dll"); 
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "/appserv/lib/wrapper.dll"); 
			copyFiles.copy(srcFile, destFile);
			
		}
		
		if((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false)).contains("true"))
		{
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "/appserv/service-wrapper/64bit/lib/wrapper.jar"); 
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "/appserv/lib/wrapper.jar"); 
			copyFiles.copy(srcFile, destFile);
			
		}
		logger.info("copyAppservFiles method end");
	}
	
	private void installPresenter() throws Exception{
		logger.info("installPresenter method start");
		try{
			logger.info("Installing Presenter");
			InstallPresenter installPresenter = new InstallPresenter();
			installPresenter.PresenterInstallationAction();
		}catch(Exception e){
			logger.error("installPresenter threw exception -"+e.getMessage());
			throw new Exception("installPresenter threw exception -"+e.getMessage());
		}
		logger.info("installPresenter method end");
	}	
	
	private void installAddins() throws Exception{
		logger.info("installAddins method start");
		try{
			logger.info("Installing Addins");
			InstallAddins installAddins = new InstallAddins();
			installAddins.AddinsInstallationAction();
		}catch(Exception e){
			logger.error("installAddins threw exception -"+e.getMessage());
			throw new Exception("installAddins threw exception -"+e.getMessage());
		}
		logger.info("installAddins method end");
	}
	
	private void installConnectApp() throws Exception{
		logger.info("installConnectApp method start");
		try{
			logger.info("Installing installConnectApp");
			InstallConnectApp installConnectApp = new InstallConnectApp();
			installConnectApp.connectAppInstallationAction();
		}catch(Exception e){
			logger.error("installConnectApp threw exception -"+e.getMessage());
			throw new Exception("installConnectApp threw exception -"+e.getMessage());
		}
		logger.info("installConnectApp method end");
	}
	
	private void installBAMA() throws Exception{
		logger.info("installBAMA method start");
		try{
			logger.info("installBAMA Addins");
			InstallBAMA installBAMA = new InstallBAMA();
			installBAMA.BAMAInstallationAction();
		}catch(Exception e){
			logger.error("installBAMA threw exception -"+e.getMessage());
			throw new Exception("installBAMA threw exception -"+e.getMessage());
		}
		logger.info("installBAMA method end");
	}
	
	private void createVersionsTxtFile() {
		logger.info("createVersionsTxtFile method start");
		File srcFile = null;
		File destFile = null;
		CopyFiles copyFiles = new CopyFiles();
		try{
				// Climbs from EXTRACTOR_DIR to the nearest folder named disk1, ignoring case, and
				// reads Merge_Modules beside it. Example: EXTRACTOR_DIR D:/media/Disk1/x/y climbs
				// to D:/media/Disk1, so D:/media/Merge_Modules/installedversion.properties is
				// copied to USER_MAGIC_FOLDER_5/appserv/common/version.txt.
				File installVersionFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false));
				// If EXTRACTOR_DIR itself is named disk1, the loop stops at once. If no ancestor
				// is named disk1, the walk reaches null, and the resulting exception is rethrown
				// as IzPackException, which ends the sequence.
				while(!("disk1".equalsIgnoreCase(installVersionFile.getName()))){
					installVersionFile=  installVersionFile.getParentFile();
				}
				logger.info("installVersionFile present is " + installVersionFile.getAbsolutePath());
				srcFile = new File(installVersionFile.getParentFile(),"/Merge_Modules/installedversion.properties" ); 
				destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "/appserv/common/version.txt"); 
				copyFiles.copy(srcFile, destFile);
			}
		catch(Exception e){
				logger.error("createVersionsTxtFile threw exception-"+e.getMessage());
				throw new IzPackException("threw exception-"+e.getMessage());
				}
		logger.info("createVersionsTxtFile method end");
	}
	
	private void copyConsoleURL() throws IOException {
		logger.info("bamaDependendtCommands method start");
		File srcFile = null;
		File destFile = null;
		CopyFiles copyFiles = new CopyFiles();
		try{
			// Console.url is read from RESOURCE1 in tempBits. A failed copy is only logged.
			String userInstallDirectory = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false);
			String resource1Directory = userInstallDirectory+"/tempBits/"+"RESOURCE1";
				srcFile = new File(resource1Directory + "/Console.url");
				destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "/Console.url");
				copyFiles.copy(srcFile, destFile);
		}
		catch(Exception e){
			logger.error("threw exception-"+e.getMessage());
			
		}
	logger.info("bamaDependendtCommands method end");
	}
	
	/**
	 * Set the CONNECT_HOME environment variable.
	 * */
	private void setConnectHomeEnvVariable() throws IOException{
		logger.info("setConnectHomeEnvVariable method start");
		try{
			// setx -m sets CONNECT_HOME machine-wide to USER_MAGIC_FOLDER_5. The process is not
			// waited on, and the value is seen only by processes started afterwards.
			Runtime.getRuntime().exec("cmd.exe /c setx -m CONNECT_HOME \""+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)+"\"");			
		}
		catch(Exception e){
			logger.error("setConnectHomeEnvVariable threw exception-"+e.getMessage());
			throw new IzPackException("threw exception-"+e.getMessage());
		}
		logger.info("setConnectHomeEnvVariable method end");
	}
	
	private void installTelephonyService() throws Exception{
		logger.info("installTelephonyService method start");
		try{
			logger.info("installTelephonyService Addins");
			// Runs the telephony service installer after TELEPHONYSERVICE has been unzipped.
			// Failures are rethrown.
			InstallTelephonyService installTelephonyService = new InstallTelephonyService();
			installTelephonyService.TelephonyServiceInstallationAction();
		}catch(Exception e){
			logger.error("installTelephonyService threw exception -"+e.getMessage());
			throw new Exception("installTelephonyService threw exception -"+e.getMessage());
		}
	logger.info("installTelephonyService method end");
	}
	
	private void copyActionsOfTelephony() throws Exception{
		logger.info("copyActionsOfTelephony  method starts");
		File srcFile = null;
		File destFile = null;
		CopyFiles copyFiles = new CopyFiles();
		// Each of the five wrapper files is copied only if it exists and install_64 contains
		// "true". java.io.File collapses repeated separators, so the mixed / and // spellings name
		// the same paths.
		try{
			//Copies the 64-bit service wrapper files of the telephony service into the TelephonyService folder
			if(new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"//TelephonyService//service_wrapper//64bit//TelephonyService.exe").exists()&& 
					((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false)).contains("true")))
				{
				srcFile= new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"//TelephonyService//service_wrapper//64bit//TelephonyService.exe");
				destFile= new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"//TelephonyService//TelephonyService.exe");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFile, destFile);
				}
			if(new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"//TelephonyService//service_wrapper//64bit//conf//TelephonyService.conf").exists() && 
					((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false)).contains("true")))
				{
				srcFile= new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"//TelephonyService//service_wrapper//64bit//conf//TelephonyService.conf");
				destFile= new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"//TelephonyService//conf//TelephonyService.conf");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFile, destFile);
					}
			if(new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"//TelephonyService//service_wrapper//64bit//conf//wrapper-license.conf").exists() && 
					((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false)).contains("true")))
				{
				srcFile= new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"//TelephonyService/service_wrapper/64bit/conf/wrapper-license.conf");
				destFile= new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"/TelephonyService/conf/wrapper-license.conf");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFile, destFile);
				}
			if(new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"//TelephonyService/service_wrapper/64bit/lib/wrapper.dll").exists() && 
					((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false)).contains("true")))
				{
				srcFile= new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"//TelephonyService/service_wrapper/64bit/lib/wrapper.dll");
				destFile= new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"/TelephonyService/lib/wrapper.dll");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFile, destFile);
				} 
			if(new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"/TelephonyService/service_wrapper/64bit/lib/wrapper.jar").exists() && 
					((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false)).contains("true")))
				{
				srcFile= new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"/TelephonyService/service_wrapper/64bit/lib/wrapper.jar");
				destFile= new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false)+"/TelephonyService/lib/wrapper.jar");
				copyFiles = new CopyFiles();
				copyFiles.copy(srcFile, destFile);
				 	}
			// For hosted processing runs, a log_message is stored in the handler and logged.
			// Nothing is extracted in this method.
			if((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false)).contains("true") && 
					((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false)).contains("Hosted")) )
			{
				propertyValuesDataHandler.setValue("common", "log_message", "Extracting Recordingservice");
				logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message",false));
				
			}
		}
		
		catch(Exception e){
			logger.error("copyActionsOfTelephony  method threw exception" + e.getMessage());
			throw new Exception("copyActionsOfTelephony  method threw exception" + e.getMessage());
		}
		
		logger.info("copyActionsOfTelephony  method ends");
	}
	
	/**
	 * Each telephony adaptor helper below builds its installer after the step has unzipped its
	 * module. Each one rethrows any failure with its own method name, which ends the sequence.
	 */
	private void installTeleConferenceAmerica() throws Exception{
		logger.info("installTeleConferenceAmerica method start");
		try{
			InstallTeleConferenceAmerica installTeleConferenceAmerica = new InstallTeleConferenceAmerica();
			installTeleConferenceAmerica.TelephonyConferenceAmericaInstallationAction();
		}catch(Exception e){
			logger.error("installTeleConferenceAmerica threw exception -"+e.getMessage());
			throw new Exception("installTeleConferenceAmerica threw exception -"+e.getMessage());
		}
		logger.info("installTeleConferenceAmerica method end");
	}
	
	
	private void installTelePremiereNA() throws Exception{
		logger.info("installTelePremiereNA method start");
		try{
			InstallTelePremiereNA installTelePremiereNA = new InstallTelePremiereNA();
			installTelePremiereNA.TelephonyPremiereNAInstallationAction();
		}catch(Exception e){
			logger.error("installTelePremiereNA threw exception -"+e.getMessage());
			throw new Exception("installTelePremiereNA threw exception -"+e.getMessage());
		}
		logger.info("installTelePremiereNA method end");
	}
	private void installTeleAvaya() throws Exception{
		logger.info("installTeleAvaya method start");
		try{
			InstallTeleAvaya installTeleAvaya = new InstallTeleAvaya();
			installTeleAvaya.TelephonyAvayaInstallationAction();
		}catch(Exception e){
			logger.error("installTeleAvaya threw exception -"+e.getMessage());
			throw new Exception("installTeleAvaya threw exception -"+e.getMessage());
		}
		logger.info("installTeleAvaya method end");
	}
	private void installTeleIntercall() throws Exception{
		logger.info("installTeleIntercall method start");
		try{
			InstallTeleIntercall installTeleIntercall = new InstallTeleIntercall();
			installTeleIntercall.TelephonyIntercallInstallationAction();
		}catch(Exception e){
			logger.error("installTeleIntercall threw exception -"+e.getMessage());
			throw new Exception("installTeleIntercall threw exception -"+e.getMessage());
		}
		logger.info("installTeleIntercall method end");
	}
	private void installTeleArkadin() throws Exception{
		logger.info("installTeleArkadin method start");
		try{
			InstallTeleArkadin installTeleArkadin = new InstallTeleArkadin();
			installTeleArkadin.TelephonyArkadinInstallationAction();
		}catch(Exception e){
			logger.error("installTeleArkadin threw exception -"+e.getMessage());
			throw new Exception("installTeleArkadin threw exception -"+e.getMessage());
		}
		logger.info("installTeleArkadin method end");
	}
	private void installTeleMeetingOneNA() throws Exception{
		logger.info("installTeleMeetingOneNA method start");
		try{
			InstallTeleMeetingOneNA installTeleMeetingOneNA = new InstallTeleMeetingOneNA();
			installTeleMeetingOneNA.TelephonyMeetingOneNAInstallationAction();
		}catch(Exception e){
			logger.error("installTeleMeetingOneNA threw exception -"+e.getMessage());
			throw new Exception("installTeleMeetingOneNA threw exception -"+e.getMessage());
		}
		logger.info("installTeleMeetingOneNA method end");
	}
	
	private void installTeleCisco() throws Exception{
		logger.info("installTeleCisco method start");
		try{
			InstallTeleCisco installTeleCisco= new InstallTeleCisco();
			installTeleCisco.TelephonyCiscoInstallationAction();
		}catch(Exception e){
			logger.error("installTeleCisco threw exception -"+e.getMessage());
			throw new Exception("installTeleCisco threw exception -"+e.getMessage());
		}
		logger.info("installTeleCisco method end");
	}
	
	private void installTeleMeetingOneEMEA() throws Exception{
		logger.info("installTeleMeetingOneEMEA method start");
		try{
			InstallTeleMeetingOneEMEA installTeleMeetingOneEMEA = new InstallTeleMeetingOneEMEA();
			installTeleMeetingOneEMEA.TelephonyMeetingOneEMEAInstallationAction();
		}catch(Exception e){
			logger.error("installTeleMeetingOneEMEA threw exception -"+e.getMessage());
			throw new Exception("installTeleMeetingOneEMEA threw exception -"+e.getMessage());
		}
		logger.info("installTeleMeetingOneEMEA method end");
	}

	private void installFMG() throws Exception{
		logger.info("installFMG method start");
		try{
				// Runs only when install_bama is not chosen, after FMG has been unzipped. Failures
				// are rethrown.
				InstallFMG installFMG = new InstallFMG();
				installFMG.FMGInstallationAction();
		}catch(Exception e){
			logger.error("installFMG threw exception -"+e.getMessage());
			throw new Exception("installFMG threw exception -"+e.getMessage());
		}
		logger.info("installFMG method end");
	}
	private void installFMSS() throws Exception{
		logger.info("installFMSS method start");
		try{
			logger.info("Extracting Streaming FMS");
			// Runs the streaming installer after STREAMINGFMS has been unzipped. Failures end the
			// sequence.
			InstallFMSS installFMSS = new InstallFMSS();
			installFMSS.FMSSInstallationAction();
		}catch(Exception e){
			logger.error("installFMSS threw exception -"+e.getMessage());
			throw new Exception("installFMSS threw exception -"+e.getMessage());
		}
		logger.info("installFMSS method end");
	}
	
	private void installCQ() throws Exception{
		logger.info("installCQ method start");
		try{
			InstallCQ installCQ = new InstallCQ();
			installCQ.CQInstallationAction();
		}catch(Exception e){
			logger.error("installCQ threw exception -"+e.getMessage());
			throw new Exception("installCQ threw exception -"+e.getMessage());
		}
		logger.info("installCQ method end");
	}
	
	private void installAEM() throws Exception{
		logger.info("installCQ method start");
		try{
			// Called only when USER_MAGIC_FOLDER_9 points at the author folder. Failures are
			// rethrown.
			InstallAEM installAEM = new InstallAEM();
			installAEM.CQInstallationAction();
		}catch(Exception e){
			logger.error("installCQ threw exception -"+e.getMessage());
			throw new Exception("installCQ threw exception -"+e.getMessage());
		}
		logger.info("installCQ method end");
	}

	private void actionsForCQauth() throws Exception{
		logger.info("actionsForCQauth method start");
		CopyFiles copyFiles = new CopyFiles();
		File srcFile = null;
		File destFile = null;
		try{
			// Runs for a fresh install, or for an upgrade whose recorded cqserverversion contains
			// cq5.5 after lowercasing. Example: cqAuthor_upgrade true with version CQ5.5 runs;
			// with cq6.1 the whole method does nothing.
			if(!( ((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqAuthor_upgrade", false)).contains("true"))) ||
					(((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqAuthor_upgrade", false)).contains("true")) && 
					((propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "cqserverversion", false)).toLowerCase().contains("cq5.5"))))
			{

			// The command -jar CQ-author.jar -unpack and the author folder USER_MAGIC_FOLDER_9 are
			// stored in the handler just before JavaRunner.install is called.
			propertyValuesDataHandler.setValue("common", "java_command", "-jar CQ-author.jar -unpack");
			propertyValuesDataHandler.setValue("common", "java_root", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_9", false));				
			JavaRunner javaRunner = new JavaRunner();
			javaRunner.install();
			// When install_64 does not contain "false", the 64-bit service wrapper from the AEM
			// module in tempBits is copied to USER_MAGIC_FOLDER_9/service-wrapper. Otherwise
			// nothing is copied.
			if(!((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false)).contains("false")))
			{
			srcFile= new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "AEM" +"\\fileset\\build\\service-wrapper\\64bit\\" );
			destFile= new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_9", false)+ "/service-wrapper" );
			copyFiles.copy(srcFile, destFile);
			}
			}

		}
		catch(Exception e){
			logger.info("actionsForCQauth method threw exception-"+e.getMessage());
			throw new Exception("actionsForCQauth method threw exception-"+e.getMessage());
			}
		logger.info("actionsForCQauth method end");
	}

	private void actionsForCQpub() throws Exception{
		logger.info("actionsForCQPub method start");
		CopyFiles copyFiles = new CopyFiles();
		File srcFile = null;
		File destFile = null;
		try{
			// Uses the same upgrade rule as the author path, with cqPublish_upgrade and the cqpub
			// section's cqserverversion.
			if(!( ((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqPublish_upgrade", false)).contains("true"))) ||
					(((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqPublish_upgrade", false)).contains("true")) && 
					((propertyValuesDataHandler.getValueForSectionAndCommonName("cqpub", "cqserverversion", false)).toLowerCase().contains("cq5.5"))))
			{
			// The publish jar and the publish folder USER_MAGIC_FOLDER_10 are stored just before
			// JavaRunner.install is called.
			propertyValuesDataHandler.setValue("common", "java_command", "-jar CQ-publish.jar -unpack");
			propertyValuesDataHandler.setValue("common", "java_root", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_10", false));				
			JavaRunner javaRunner = new JavaRunner();
			javaRunner.install();
			// When install_64 does not contain "false", the 64-bit wrapper is copied; otherwise
			// the 32bit wrapper folder is copied to the same destination.
			if(!((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false)).contains("false"))){
				srcFile= new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "AEM" +"\\fileset\\build\\service-wrapper\\64bit\\" );
				destFile= new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_10", false)+ "/service-wrapper" );
				copyFiles.copy(srcFile, destFile);
				}
			
			else{
				srcFile= new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "AEM" +"\\fileset\\build\\service-wrapper\\32bit\\" );
				destFile= new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_10", false)+ "/service-wrapper" );
				copyFiles.copy(srcFile, destFile);	
			}
			}
		}
		catch(Exception e){
			logger.info("actionsForCQPub method threw exception-"+e.getMessage());
			throw new Exception("actionsForCQPub method threw exception-"+e.getMessage());
			}
		logger.info("actionsForCQPub method end");
	}
	/**
	 * CQAuthorSvc.conf is modified to configure the base port given by the user
	 * @throws Exception
	 */
	private void modifyCQAuthorSVCConf() throws Exception{
		logger.info("modifyCQAuthorSVCConf method start");
		// Uses the same fresh-install-or-cq5.5-upgrade rule as actionsForCQauth, so the port is
		// rewritten only where the unpack step ran.
		if(!( ((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqAuthor_upgrade", false)).contains("true"))) ||
				(((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqAuthor_upgrade", false)).contains("true")) &&
				((propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "cqserverversion", false)).toLowerCase().contains("cq5.5"))))
		{
		// Edits only when crx-quickstart/opt/helpers/instsrv.bat exists under USER_MAGIC_FOLDER_9.
		if(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_9", false)+"/crx-quickstart/opt/helpers/instsrv.bat").exists()){
					File cqAuthorSvcConfFile = null;
				try {
						cqAuthorSvcConfFile= new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_9", false)+"/service-wrapper/CQAuthorSvc.conf");
			if (cqAuthorSvcConfFile.exists()) {
					// Splits on \n only. A trailing \r stays on each line and does not affect the
					// startsWith test.
					String[] cqAuthorSVCConfArray = IOUtil.readStringFromFile(cqAuthorSvcConfFile).split("\\n");
					for (int i = 0; i < cqAuthorSVCConfArray.length; i++) {
					// Only the first line that starts with wrapper.app.parameter.9=4502 is
					// replaced. Example: CQAUTH_PORT 4600 turns it into
					// wrapper.app.parameter.9=4600; on a second run no line matches, so the file
					// is written back unchanged.
					if (cqAuthorSVCConfArray[i].startsWith("wrapper.app.parameter.9=4502")) {
				cqAuthorSVCConfArray[i] = "wrapper.app.parameter.9=" +propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CQAUTH_PORT", false);
				break;
					}
					}
					IOUtil.writeFile(cqAuthorSvcConfFile, Arrays.asList(cqAuthorSVCConfArray));
					}
					} catch (Exception e) {
					e.getMessage();
					// Read and write errors are logged only, so the author service keeps its old
					// port setting.
					logger.error("modifyCQAuthorSVCConf threw exception" + e.getMessage(), e);
					}
					}
		logger.info("modifyCQAuthorSVCConf method end");
		}
	}
	/**
	 * CQPublishSvc.conf is modified to configure the base port given by the user
	 * @throws Exception
	 */
	private void modifyCQPublishSVCConf() throws Exception{
		logger.info("modifyCQPublishSVCConf method start");
		// Same rule as the author rewrite, using cqPublish_upgrade and the cqpub version.
		if(!( ((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqPublish_upgrade", false)).contains("true"))) ||
				(((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqPublish_upgrade", false)).contains("true")) &&
				((propertyValuesDataHandler.getValueForSectionAndCommonName("cqpub", "cqserverversion", false)).toLowerCase().contains("cq5.5"))))
		{
		if(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_10", false)+ "/crx-quickstart/opt/helpers/instsrv.bat").exists()){
					File cqAuthorSvcConfFile = null;
				try {
					cqAuthorSvcConfFile= new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_10", false)+ "/service-wrapper/CQPublishSvc.conf");
		if(cqAuthorSvcConfFile.exists()){
					String[] fmgIniArray = IOUtil.readStringFromFile(cqAuthorSvcConfFile).split("\\n");
		for(int i=0; i<fmgIniArray.length; i++){
					// Only the first line that starts with wrapper.app.parameter.9=4503 is
					// replaced, with CQPUB_PORT. Example: CQPUB_PORT 4700 gives
					// wrapper.app.parameter.9=4700.
					if(fmgIniArray[i].startsWith("wrapper.app.parameter.9=4503")){		
		fmgIniArray[i] ="wrapper.app.parameter.9="+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CQPUB_PORT", false);
		break;
					}
					}
					IOUtil.writeFile(cqAuthorSvcConfFile, Arrays.asList(fmgIniArray));
					}
					} catch (Exception e) {
					e.getMessage();
					// Failures are logged only and do not stop the sequence.
					logger.error("modifyCQPublishSVCConf threw exception"+e.getMessage(), e);
					}
					}
		logger.info("modifyCQPublishSVCConf method end");
		}
	}
	
	/**
	 * fmg.ini is modified to set the server admin username and password.
	 */
	public void modifyFmgIniFile(String fmgVersionFolderPath) throws Exception{
		logger.info("modifyFmgIniFile method starts");
		File fmgIniFile = null;
		try {
		// fmgVersionFolderPath must be the folder holding conf\fmg.ini. Nothing happens if that
		// file is missing.
		fmgIniFile= new File(fmgVersionFolderPath+"\\conf\\fmg.ini");
		if(fmgIniFile.exists()){
		String[] fmgIniArray = IOUtil.readStringFromFile(fmgIniFile).split("\\n");
		// Every line starting with SERVER.ADMIN_USERNAME or SERVER.ADMIN_PASSWORD is replaced with
		// the fixed value in the code. continue does not leave the loop, so duplicate lines are
		// all rewritten.
		for(int i=0; i<fmgIniArray.length; i++){
		if(fmgIniArray[i].startsWith("SERVER.ADMIN_USERNAME")){
		fmgIniArray[i] = "SERVER.ADMIN_USERNAME=sa";
		continue;
		}
		if(fmgIniArray[i].startsWith("SERVER.ADMIN_PASSWORD")){
		fmgIniArray[i] = "SERVER.ADMIN_PASSWORD=<ADMIN_PASSWORD>";
		continue;
		}
		}
		IOUtil.writeFile(fmgIniFile, Arrays.asList(fmgIniArray));
		}
		} catch (Exception e) {
		e.getMessage();
		// Failures are logged only and are not rethrown to the caller.
		logger.error("modifyFmgIniFile threw exception"+e.getMessage(), e);
		}
		logger.info("modifyFmgIniFile method ends");
		}
	
	
	/**
	 * Delete the temporary tempBits folder.
	 * */
	private void deleteTempBitsFolder() throws Exception{
		logger.info("deleteTempBitsFolder method start");
		//check if the tempBits folder is present and delete
		if (new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/tempBits").exists())
		{				
			// Called both as a step and from the finally block of runSequenceOfMethods. The
			// existence check makes the second call do nothing once the folder is gone, and delete
			// failures are only logged.
			try {
					IOUtil.deleteFile(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "/tempBits"));
			} catch (Exception e) {
				e.getMessage();
				logger.error("deleteTempBitsFolder threw exception"+e.getMessage(), e);
			}			
		}		
		logger.info("deleteTempBitsFolder method end");
	}
	
	/**
	 * Extracting of merge modules corresponding to each component.
	 * */
	private void unzipMergeModule(String mergeModuleName) throws Exception {
		logger.info("unzipMergeModule method start");
		try{
			// A new UnzipMergeModules is made for each call. On failure the module name, for
			// example RESOURCE1, is put directly before the cause's message, and the exception
			// ends the sequence.
			UnzipMergeModules unzipMergeModules = new UnzipMergeModules();
			unzipMergeModules.unzipMergeModule(mergeModuleName);
		}
		catch(Exception e){
			logger.error("unzipMergeModule threw exception for -"+mergeModuleName+e.getMessage());
			throw new Exception("unzipMergeModule threw exception for -"+mergeModuleName+e.getMessage());
		}	
	logger.info("unzipMergeModule method end");
	}

	private void installCPSHelp() throws Exception{
		logger.info("installCPSHelp method start");
		try{
				// Runs the help installer after CPSHELP has been unzipped. Failures are rethrown.
				InstallCPSHelp installCPSHelp = new InstallCPSHelp();
				installCPSHelp.install();
		}catch(Exception e){
			logger.error("installCPSHelp threw exception -"+e.getMessage());
			throw new Exception("installCPSHelp threw exception -"+e.getMessage());
		}
	logger.info("installCPSHelp method start");
	}

	private void installACTS() throws Exception{
		logger.info("installACTS method start");
		try{
				InstallACTS installACTS = new InstallACTS();
				// Runs the ACTS installer after its module has been unzipped. Failures end the
				// sequence.
				installACTS.install();
		}catch(Exception e){
			logger.error("installACTS threw exception -"+e.getMessage());
			throw new Exception("installACTS threw exception -"+e.getMessage());
		}
	logger.info("installACTS method start");
	}
	
}
