/*
 * Prepares an installation run as a wizard panel. Each time it is activated, displayPanel decides
 * whether it should be shown at all; if not, the panel skips straight to the next or previous
 * step. When it is shown, it locks Next and starts two threads. The first runs basicRules and
 * then, unless a finished predeployment was detected, compareVariablesRule. The second builds a
 * progress dialog and advances its bar while the first thread is alive. On success,
 * finishProcessing hands back to the Swing event thread to close the dialog and move on. All steps
 * share their settings through one propertyValuesDataHandler, keyed by section and common name.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.Is64Bit;
import com.adobe.connectpro.install.panels.properties.InitializeLogAction;
import com.adobe.connectpro.install.panels.properties.WinRegistry;
import com.adobe.connectpro.install.panels.rules.CheckServiceExists;
import com.adobe.connectpro.install.panels.rules.SetUserInstallAction;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.MultiLineLabel;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Calls such as createLeftPanel, emitError, getString, getResources and getProgressPanelXMLData
 * are not defined in this class, so they come from the superclass chain. The fields parent and
 * installData are inherited the same way.
 */
public class PreInstallPanel extends BasePanel {

	private static final long serialVersionUID = 3691043187997552948L;
	private static Logger logger = Logger.getLogger(PreInstallPanel.class);

	/**
	 * This is the single store every step reads from and writes to. The lookups always pass false
	 * as the third argument. Paths built by later steps depend on the EXTRACTOR_DIR and
	 * CONFIG_SAVE_FOLDER values that basicRules puts here first.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
		
	/**
	 * showPanel is recomputed by displayPanel on every activation. isValidated runs its language
	 * checks only when it is true.
	 */
	boolean showPanel = false;
	/**
	 * This flag is toggled only when the panel is skipped, so skips alternate direction. From
	 * false, the first skip sets it to true and panelActivate calls navigateNext. The next skip
	 * flips it back to false and navigatePrevious is called.
	 */
	boolean panelAlreadyVisited = false;
	
	protected JPanel contentPanel;

	protected JDialog progressDialog;

	protected JProgressBar progressBar;

	/**
	 * These are static, so they are shared by every instance. The dialog thread increments minimum
	 * as the bar's current value and caps it at 19, so the bar stays one step short of maximum
	 * until the work ends.
	 */
	static int minimum = 1;
	static int maximum = 20;
	
	/**
	 * startDialogBoxThread polls initializationThread.isAlive(). This field must therefore be
	 * assigned, which startInitialization does, before the dialog thread reaches its loop.
	 */
	Thread initializationThread ;
	Thread dialogBoxThread ;

	/**
	 * Builds the visible layout. The left panel made from the panel descriptor goes WEST, a
	 * vertical separator goes CENTER, and a 600x100 content panel holding a bold resource-string
	 * label goes EAST. The progress-panel XML is loaded and stored before any layout is done, and
	 * completeLayout runs last, once every component has been added.
	 */
	public PreInstallPanel(Panel panel, InstallerFrame parent,
			GUIInstallData installData, Resources resources, Log log)
			throws Exception {
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("PreInstallPanel constructor start");
		Document progressPanelData = getProgressPanelXMLData();
		setProgressPanelXMLData(progressPanelData);
		setLayout(new BorderLayout());
		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);
        contentPanel = new JPanel();
        add(contentPanel, BorderLayout.EAST);
        contentPanel.setLayout(new BorderLayout(10, 2));
        contentPanel.setPreferredSize(new Dimension(600, 100));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        add(new JSeparator(SwingConstants.VERTICAL),BorderLayout.CENTER);
		MultiLineLabel panelContent = createMultiLineLabel(getString("PreInstallPanel.Label1"));
		// The empty family name keeps only the style change. The size is copied from the label's
		// current font, so only the weight changes.
		Font boldFont = new Font("", Font.BOLD, panelContent.getFont().getSize());
        panelContent.setFont(boldFont);
		contentPanel.add(panelContent, BorderLayout.CENTER);
		getLayoutHelper().completeLayout();
		logger.info("PreInstallPanel constructor end");
	}

	
	/**
	 * Validation applies only when the panel is shown; otherwise Next is always accepted. Two
	 * registry values are copied into the common section, each falling back to a fixed code when
	 * missing. The step is rejected with an error dialog if either stored value contains the
	 * unsupported language id, or if the JVM's user.language is "tr". Any exception raised during
	 * these checks is caught and the method still returns true.
	 */
	public boolean isValidated(){
		if(showPanel){
			logger.info("isValidated start");
			try {
				// The registry value is stored under common/install_language, and the check below
				// reads it back from the handler rather than from the local variable.
				String installLanguage = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Nls\\Language", "InstallLanguage");
				
				if(installLanguage!=null){
					propertyValuesDataHandler.setValue("common", "install_language", installLanguage);
				}else{
					propertyValuesDataHandler.setValue("common", "install_language", "0409");
				}
				String defaultLanguage = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Nls\\Language", "Default");
				if(defaultLanguage!=null){
					propertyValuesDataHandler.setValue("common", "default_language", defaultLanguage);
				}else{
					propertyValuesDataHandler.setValue("common", "default_language", "0409");
				}
				
				// 041f is the Turkish language id, which is not supported
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","default_language", false).contains("041f")){ 
					emitError(getString("PreInstallPanel.UnsupportedOSWarning1"), getString("PreInstallPanel.UnsupportedOSWarning2"));
					return false;
				}
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_language", false).contains("041f")){
					emitError(getString("PreInstallPanel.UnsupportedOSWarning1"), getString("PreInstallPanel.UnsupportedOSWarning2"));
					return false;
				}
				// System.getProperty returns the JVM's language code, for example "en" or "tr".
				// The comparison ignores case, so "TR" is rejected as well.
				String lan = System.getProperty("user.language");
				logger.info("isOSTurkish method ends-lan-" +lan);
	            if (lan.equalsIgnoreCase("tr")){
	            	emitError(getString("PreInstallPanel.UnsupportedOSWarning1"), getString("PreInstallPanel.UnsupportedOSWarning2"));
					return false;
	            }
			
				
		}catch (Exception e) {
		}
		logger.info("isValidated end");	
		return true;
		}
		return true;
	}

	/**
	 * displayPanel must run first, because it sets showPanel and panelAlreadyVisited, which choose
	 * among the three branches below.
	 */
	public void panelActivate(){
		displayPanel();
		
		if(showPanel)
		{
			logger.info("panelActivate start");
			// Next stays locked until finishProcessing unlocks it. If initialization fails, it is
			// never unlocked.
			parent.lockNextButton();
			boolean turkish = false;
			Locale holdLocale = null;
			// The test uses the installer's chosen locale and its three-letter code. The previous
			// default is kept in holdLocale before the JVM-wide default is replaced.
			if(installData.getLocale().getISO3Language().contains("tur")){
				// For Turkish, switch the default locale to English
				holdLocale = Locale.getDefault();
				Locale.setDefault(Locale.ENGLISH);
				turkish = true;
				logger.info("locale set to english");
			}
			
			// The work thread is started before the dialog thread, so initializationThread is
			// already set when the dialog loop polls it.
			startInitialization();
	
			startDialogBoxThread();
		
			logger.info("panelActivate end");	
		}else if(panelAlreadyVisited){
			parent.navigateNext();
		}else{
			parent.navigatePrevious();
		}
	}
	
	/**
	 * The panel is shown only when neither common/cluster_install nor common/DBSCRIPTS_ONLY
	 * contains "true". For example, cluster_install "true" leaves returnedValue false and the
	 * panel is skipped. An exception during the lookup, such as a null value, also leaves it
	 * false, so the panel is skipped in that case too.
	 */
	private void displayPanel(){
		logger.info("displayPanel method start"+panelAlreadyVisited);
		boolean returnedValue = false;
		try{
		if(!propertyValuesDataHandler.getValueForSectionAndCommonName("common","cluster_install", false).contains("true")
				&& !propertyValuesDataHandler.getValueForSectionAndCommonName("common","DBSCRIPTS_ONLY", false).contains("true")){
			returnedValue = true;
		}
		}catch(Exception e){
			logger.error("displayPanel threw exception"+e.getMessage(),e);
		}
		if(!returnedValue){
			// toggles so that skipping alternates between next and previous navigation
			panelAlreadyVisited = !panelAlreadyVisited;
		showPanel =  false;
		}else{
			showPanel = true;
		}
		logger.info("displayPanel method end");
	}
	
	/**
	 * The order of the steps matters. EXTRACTOR_DIR must be in the map before any path is built
	 * from it. findOutDVDorNot may set CONFIG_SAVE_FOLDER, which appendUsersPropertyValuesXML
	 * reads. The defaults are loaded into the map before the user file is merged, and the combined
	 * map is passed to setLatestMapInPropertyValuesXML last. Any failure is rethrown as a plain
	 * Exception that carries only the message, and startInitialization shows that message.
	 */
	public void basicRules() throws Exception{
		logger.info("basicRules method start");

		try{
			setExtractorDirectoryInHashMap();
			deletePropertyvaluesXMlFile();
			findOutDVDorNot();
			initializeLogAction();
			Document defaultPropertyValueXMLData = getDefaultPropertyValuesXMLData();
			logger.info("defaultPropertyValueXMLData document- "+defaultPropertyValueXMLData+
					defaultPropertyValueXMLData.getChildNodes().getLength());
			propertyValuesDataHandler.setDefaultXMLDocumentDataInMap(defaultPropertyValueXMLData);
			appendUsersPropertyValuesXML();
			propertyValuesDataHandler.setLatestMapInPropertyValuesXML();
			// This is set only when the rule is true. Otherwise install_64 keeps whatever value
			// the loaded XML gave it.
			if(Is64Bit.evaluateRule()) {
				propertyValuesDataHandler.setValue("common", "install_64","true");
			}
		}catch(Exception e){
			logger.error("basicRules threw exception -"+e.getMessage());
			throw new Exception("basicRules threw exception -"+e.getMessage());
		}
		logger.info("basicRules method end");
	}
	
	/**
	 * Probes whether the extractor directory can be written by creating and then deleting a test
	 * file there. If that throws, the LOCALAPPDATA folder, or APPDATA when it is unset or empty,
	 * plus a fixed Temp subfolder becomes CONFIG_SAVE_FOLDER, set only in the in-memory map. The
	 * folder is then emptied of old property files where possible and recreated. Every Throwable
	 * is logged and swallowed, so basicRules continues either way.
	 */
	private void findOutDVDorNot(){
		logger.info("findOutDVDorNot start");
		try{
			
		String cpInstallFile = propertyValuesDataHandler.getValueForSectionAndCommonName("common","EXTRACTOR_DIR", false)+"\\cp_installtest.log";
		
		try{

			// createNewFile returns false without throwing when the file already exists. Only a
			// thrown error, for example from an unwritable directory, switches to the fallback
			// folder.
			new File(cpInstallFile).createNewFile();
			new File(cpInstallFile).delete();
		} catch(Exception e) {
			// extractor directory is not writable, use a folder under the local app data instead
			String localAppData = System.getenv("LOCALAPPDATA");
			if(localAppData == null || localAppData.length() < 1){
				localAppData =  System.getenv("APPDATA");
			}
			localAppData = localAppData + "\\Temp\\AdobeConnect";
			propertyValuesDataHandler.setValueOnlyInMap("common", "CONFIG_SAVE_FOLDER", localAppData);
			try{
				if(new File(localAppData).exists())
				{
					// File.delete on a directory that still has files returns false instead of
					// throwing. The catch below runs only on an exception, not merely because the
					// folder was left in place.
					new File(localAppData).delete();	
				}
			}catch(Exception ex){
				logger.info("Could not delete the directory------"+localAppData);
				try{
					new File(localAppData+"\\propertyValues.xml").delete();
					new File(localAppData+"\\temp_propertyValues.xml").delete();
				}catch(Exception e1){}
			}
			// mkdirs creates any missing parents and is harmless if the folder still exists, so
			// CONFIG_SAVE_FOLDER points at an existing directory afterwards.
			new File(localAppData).mkdirs();
			logger.info("CONFIG_SAVE_FOLDER----"+localAppData);

		}
		
		
		}catch(Throwable e){
			logger.error("findOutDVDorNot  threw exception");
		}		
		
	}
	
	
	/**
	 * Reads the installer location from a text file at a fixed path, trims it, and removes
	 * "install.exe" from it to leave the folder. For example, "D:\setup\install.exe" becomes
	 * "D:\setup\". If the text has no "install.exe", the value stays empty and a fixed temp folder
	 * is created and used instead. If the file is missing, an exception is thrown, which aborts
	 * basicRules. The result is stored only in the map.
	 */
	public void setExtractorDirectoryInHashMap() throws Exception{
		
		logger.info("before starting setVariablesInHashMap method the ExtractorDir is-"+propertyValuesDataHandler.
				getValueForSectionAndCommonName("common","EXTRACTOR_DIR", false));
				String extractorDirEnvVariable = "" ;  
				if(new File("C:/temp/connectInstaller/connectExtractorDir.txt").exists()) {
					String vmFolderPath = IOUtil.readStringFromFile(new File("C:/temp/connectInstaller/connectExtractorDir.txt"));
					vmFolderPath = vmFolderPath.trim();
					
					if(vmFolderPath.contains("install.exe")) {
							logger.info("extractorDirEnvVariable1111"+extractorDirEnvVariable);
							// String.replace removes every occurrence of "install.exe", not just a
							// trailing one.
							vmFolderPath = vmFolderPath.replace("install.exe", "");
							extractorDirEnvVariable = vmFolderPath;		
							logger.info("extractorDirEnvVariable222"+extractorDirEnvVariable);
						}
					
					logger.info("extractorDirEnvVariable333"+extractorDirEnvVariable);
					
					 if(extractorDirEnvVariable != null && extractorDirEnvVariable.length()>0){
						propertyValuesDataHandler.setValueOnlyInMap("common", "EXTRACTOR_DIR",extractorDirEnvVariable);
					}else{
						String tempDir = "C:\\temp\\connectInstaller"; 
						new File(tempDir).mkdirs();
						propertyValuesDataHandler.setValueOnlyInMap("common", "EXTRACTOR_DIR",tempDir);
						
						logger.info("******Warning : Extractor Directory not set as Environmental variable.******");
					}
					 logger.info("after setVariablesInHashMap method the ExtractorDir is-"+propertyValuesDataHandler.
									getValueForSectionAndCommonName("common","EXTRACTOR_DIR", false));
								
				}else {
					throw new Exception("setExtractorDirectoryInHashMap threw exception.C:/temp/connectInstaller/connectExtractorDir.txt file not found.");
				}
	}
	
	/**
	 * Looks for a leftover propertyvalues.xml in the extractor directory first. Only when none is
	 * found there does it check the local app data fallback folder. In whichever location has the
	 * file, the file, the working directory and the temp copy are deleted unless
	 * checkPredeploymentDoneAlready reports a completed predeployment, in which case all three are
	 * kept.
	 */
	public void deletePropertyvaluesXMlFile() throws Exception{
		logger.info("deletePropertyvaluesXMlFile method start");
		boolean preDeploymentDone = false;
		String propertyValuesFileName = "propertyvalues.xml";
		String extractorDir = propertyValuesDataHandler.getValueForSectionAndCommonName("common","EXTRACTOR_DIR", false);
		String localAppData = System.getenv("LOCALAPPDATA");
		File pvFile = new File(extractorDir+"\\"+propertyValuesFileName);
		File workingDirectory = new File(extractorDir+"\\working");
		File tempPVXml = new File(extractorDir+"\\temp_propertyvalues.xml");
		if(pvFile.exists()){
			preDeploymentDone = checkPredeploymentDoneAlready(pvFile);
			if(!preDeploymentDone){
				IOUtil.deleteFile(pvFile);
			if(workingDirectory.exists())
				IOUtil.deleteFile(workingDirectory);
			if(tempPVXml.exists())
				IOUtil.deleteFile(tempPVXml);
			}
			
		}else{
			pvFile = new File(localAppData+"\\Temp\\AdobeConnect\\"+propertyValuesFileName);
			workingDirectory = new File(localAppData+"\\Temp\\AdobeConnect\\working");
			tempPVXml = new File(localAppData+"\\Temp\\AdobeConnect\\temp_propertyvalues.xml");
				if(pvFile.exists()){
					preDeploymentDone = checkPredeploymentDoneAlready(pvFile);
					if(!preDeploymentDone){
						IOUtil.deleteFile(pvFile);
					if(workingDirectory.exists())	
						IOUtil.deleteFile(workingDirectory);
					if(tempPVXml.exists())
						IOUtil.deleteFile(tempPVXml);
					}
				}			
		}
	}


	/**
	 * Returns true only when some property has section common, commonname deploy and text "false",
	 * and some property has section common, commonname INSTALL_SUCCESS and text "SUCCESS". All
	 * comparisons ignore case. For example, deploy=FALSE with INSTALL_SUCCESS=success gives true.
	 * A parse error, or a property element without one of those attributes, ends in the catch and
	 * returns false, so the files get deleted.
	 */
	private boolean checkPredeploymentDoneAlready(File file) {
		logger.info("checkPredeploymentDoneAlready method starts");
		boolean preDeploymentDone = false;
		boolean preDeploymentSuccessful = false;
		boolean deploymentNotDone =  false;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			document.getDocumentElement().normalize();
			Element root = document.getDocumentElement();
			System.out.println(root.getNodeName());
			NodeList tempDocNodeList = document.getElementsByTagName("property");
			for ( int i = 0; i < tempDocNodeList.getLength(); i++ ) {
				Node node = tempDocNodeList.item(i);
				NamedNodeMap namedNodeMap = node.getAttributes();
				if(namedNodeMap.getNamedItem("commonname").getTextContent().equalsIgnoreCase("deploy") 
						&& namedNodeMap.getNamedItem("section").getTextContent().equalsIgnoreCase("common")
						&& node.getTextContent().equalsIgnoreCase("false")){
					
					deploymentNotDone = true;
				}
				if(namedNodeMap.getNamedItem("commonname").getTextContent().equalsIgnoreCase("INSTALL_SUCCESS") 
						&& namedNodeMap.getNamedItem("section").getTextContent().equalsIgnoreCase("common")
						&& node.getTextContent().equalsIgnoreCase("SUCCESS")){
					
					preDeploymentSuccessful = true;
				}	
			}
				if(deploymentNotDone && preDeploymentSuccessful){
					preDeploymentDone = true;
				}
			

			return preDeploymentDone;

		} catch ( Exception e ) {
			logger.info("Error in parsing PVXML file");
			return preDeploymentDone;
		}
	}
	
	/**
	 * A failure here is only logged, so basicRules continues even without that logger.
	 */
	private void initializeLogAction(){
		logger.info("initializeLogAction method start");
		InitializeLogAction initializeLogAction = new InitializeLogAction();
		try {
			initializeLogAction.install();
		} catch (Exception e) {
			logger.info("Could not initialize config lib logger");
			e.printStackTrace();
		}
		
		logger.info("initializeLogAction method end");		
	}
	
	/**
	 * Picks the folder for the user property file: CONFIG_SAVE_FOLDER when it holds more than one
	 * character, otherwise EXTRACTOR_DIR. An existing file there is loaded into the map. A missing
	 * one is created from the bundled propertyvalues.xml resource. The file is then copied to a
	 * temp file and scanned for three completion flags. If all three are found, it is kept and
	 * DEPLOY and PREDEPLOY are set to true. Otherwise the file is replaced by a fresh copy of the
	 * bundled resource.
	 */
	private void appendUsersPropertyValuesXML() throws Exception{
		String usersPropertiesValuesFilePath = "";
		String tempPropertyValue = "";
		// A CONFIG_SAVE_FOLDER of one character or less counts as unset here.
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false)!=null
				&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false)!="" 
				&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false).length()>1){
			usersPropertiesValuesFilePath = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false)+"\\propertyvalues.xml";
			tempPropertyValue = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false)+"\\temp_propertyvalues.xml";
			}else{
				usersPropertiesValuesFilePath = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false)+"\\propertyvalues.xml";
				tempPropertyValue = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false)+"\\temp_propertyvalues.xml";
			}
		logger.info("appendUsersPropertyValuesXML method start- usersPropertiesValuesFilePath-"+usersPropertiesValuesFilePath);
		try{
			logger.info("temp------"+tempPropertyValue);
			if(new File(usersPropertiesValuesFilePath).exists()){
						
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.parse(usersPropertiesValuesFilePath);
					
					// Only this branch merges the user's values into the map. A file newly copied
					// from the bundle is written to disk but not loaded here.
					propertyValuesDataHandler.setXMLDocumentDataInMap(document);		
			}else{
				try
				{	
						Document doc = null;
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						doc = db.parse(getResources().getInputStream("propertyvalues.xml"));
						Transformer transformer = TransformerFactory.newInstance()
				        .newTransformer();
				    Source input = new DOMSource(doc);
						Result output = new StreamResult(
								new File(usersPropertiesValuesFilePath).getPath());
						transformer.transform(input, output);
					
				}catch(Exception e){
					// The retry moves both the user file path and the temp path to
					// CONFIG_SAVE_FOLDER. The copy, scan and rewrite below therefore all work in
					// that folder.
					usersPropertiesValuesFilePath = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false)+"\\propertyvalues.xml";
					tempPropertyValue = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false)+"\\temp_propertyvalues.xml";
					logger.info("usersPropertiesValuesFilePath------"+usersPropertiesValuesFilePath);
					Document doc = null;
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.parse(getResources().getInputStream("propertyvalues.xml"));
				Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		        Source input = new DOMSource(doc);
				Result output = new StreamResult(
						new File(usersPropertiesValuesFilePath).getPath());
				transformer.transform(input, output);
				}
				
			
		}
		// The stale temp file is removed first, so the scan below reads a fresh copy of the
		// current user file.
		if(new File(tempPropertyValue).exists()){
			new File(tempPropertyValue).delete();
		}
			// A Transformer made without a stylesheet is an identity transform. It copies the XML
			// from the source to the result unchanged.
			Transformer transformer = TransformerFactory.newInstance()
	        .newTransformer();
	    Source input = new StreamSource(new File(usersPropertiesValuesFilePath));
			Result output = new StreamResult(
					new File(tempPropertyValue).getPath());
			transformer.transform(input, output);
			// propertyValues.xml is replaced by the default one unless predeployment was completed successfully
			boolean preDeploymentDone = false;
			boolean preDeploymentSuccess = false;
			boolean preDeploymentCompleted = false;
			Document docTemp = null;
			DocumentBuilderFactory dbfTemp = DocumentBuilderFactory.newInstance();
			DocumentBuilder dbTemp = dbfTemp.newDocumentBuilder();
			docTemp = dbTemp.parse(new File(tempPropertyValue));
			NodeList tempDocNodeList = docTemp.getElementsByTagName("property");
			for ( int i = 0; i < tempDocNodeList.getLength(); i++ ) {
				Node node = tempDocNodeList.item(i);
				NamedNodeMap namedNodeMap = node.getAttributes();
				// Each flag is latched once found. Installation_completed and install_success
				// compare with equalsIgnoreCase, while DEPLOY matches a case-sensitive contains of
				// "false".
				if(!preDeploymentCompleted 
				&& namedNodeMap.getNamedItem("commonname").getTextContent().equalsIgnoreCase("Installation_completed")
				&& namedNodeMap.getNamedItem("section").getTextContent().equalsIgnoreCase("common")
						&& node.getTextContent().equalsIgnoreCase("true")){
					preDeploymentCompleted = true;
				}
				if(!preDeploymentDone 
				&& namedNodeMap.getNamedItem("commonname").getTextContent().equalsIgnoreCase("DEPLOY")
				&& namedNodeMap.getNamedItem("section").getTextContent().equalsIgnoreCase("common")
				&& node.getTextContent().contains("false")){
					preDeploymentDone = true;
				}
				if(!preDeploymentSuccess 
				&& namedNodeMap.getNamedItem("commonname").getTextContent().equalsIgnoreCase("install_success")
				&& namedNodeMap.getNamedItem("section").getTextContent().equalsIgnoreCase("common")
				&& node.getTextContent().equalsIgnoreCase("SUCCESS")){
					preDeploymentSuccess = true;
				}
			}
					// For example, Installation_completed=true, DEPLOY=false and
					// install_success=SUCCESS together keep the file and set PREDEPLOY to "true".
					// startInitialization then skips compareVariablesRule. If any one of them is
					// missing, the file is rebuilt from the bundle.
					if(preDeploymentCompleted && preDeploymentDone && preDeploymentSuccess){
						logger.info("Pre Deployment was already done. Hence not deleting propertyValues.xml file");
						propertyValuesDataHandler.setValue("common", "DEPLOY", "true");
						propertyValuesDataHandler.setValue("common", "PREDEPLOY", "true");
						
					}else{
						logger.info("Pre Deployment was not done. Hence deleting propertyValues.xml file");
						new File(usersPropertiesValuesFilePath).delete();
						Document doc = null;
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						doc = db.parse(getResources().getInputStream("propertyvalues.xml"));
						transformer = TransformerFactory.newInstance().newTransformer();
						input = new DOMSource(doc);
						output = new StreamResult(
								new File(usersPropertiesValuesFilePath).getPath());
						transformer.transform(input, output);
					}
		
		}catch (Exception e) {
			e.printStackTrace();
			logger.error("appendUsersPropertyValuesXML method threw exception -"+e.getMessage());
			throw new Exception("appendUsersPropertyValuesXML threw exception -"+e.getMessage());
		}
		logger.info("appendUsersPropertyValuesXML method end");				
	}

		

	/**
	 * Derives the install flags from the merged settings. The steps are: the DBSCRIPTS_ONLY
	 * overrides, defaults when no flag reads false, CONFIGURE for processing runs, START_SERVERS
	 * for deployments, then licence properties, title and locale values, the user-install action
	 * and the service probes. If the handler returns null for a flag tested with contains, the
	 * resulting exception is wrapped and rethrown, which stops initialization.
	 */
	public void compareVariablesRule() throws Exception{
		logger.info("compareVariablesRule constructor start");
		try{
			// If the DBSCRIPTS_ONLY property is true then the database process only needs to run, and the Installer_Processing and Start_Servers properties are automatically set to false.
			
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","DBSCRIPTS_ONLY", false).contains("true")){
				
				// Setting INSTALLER_PROCESSING to false here makes the next condition true. A
				// DB-scripts-only run therefore skips the block that turns every flag on.
				propertyValuesDataHandler.setValue("common", "INSTALLER_PROCESSING", "false");
				propertyValuesDataHandler.setValue("common", "START_SERVERS", "false");
				propertyValuesDataHandler.setValue("common", "DEPLOY", "false");
				propertyValuesDataHandler.setValue("common", "DBDEPLOY", "true");
				
			}
			// If any of these properties is false, leave them as they are
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_PROCESSING", false).contains("false")
					|| propertyValuesDataHandler.getValueForSectionAndCommonName("common","DBSCRIPTS_ONLY", false).contains("false")
					|| propertyValuesDataHandler.getValueForSectionAndCommonName("common","DEPLOY", false).contains("false")
					|| propertyValuesDataHandler.getValueForSectionAndCommonName("common","START_SERVERS", false).contains("false")){
			}
			// Otherwise enable processing, deployment, server start and configuration
			else{
				propertyValuesDataHandler.setValue("common", "INSTALLER_PROCESSING", "true");
				propertyValuesDataHandler.setValue("common", "START_SERVERS", "true");
				propertyValuesDataHandler.setValue("common", "DEPLOY", "true");
				propertyValuesDataHandler.setValue("common", "DBDEPLOY", "true");
				propertyValuesDataHandler.setValue("common", "CONFIGURE", "true");
			}
			// For example, INSTALLER_PROCESSING "true" with DBSCRIPTS_ONLY "true" turns CONFIGURE
			// on. DBSCRIPTS_ONLY "false" leaves CONFIGURE as it is.
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_PROCESSING", false).contains("true")
					&& !propertyValuesDataHandler.getValueForSectionAndCommonName("common","DBSCRIPTS_ONLY", false).contains("false")){
				propertyValuesDataHandler.setValue("common", "INSTALLER_PROCESSING", "true");
				propertyValuesDataHandler.setValue("common", "CONFIGURE", "true");
			}
			//If the Deploy property is set to true then the Start_Servers property must be set to true
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","DEPLOY", false).contains("true")){
				propertyValuesDataHandler.setValue("common", "START_SERVERS", "true");
				propertyValuesDataHandler.setValue("common", "DEPLOY", "true");
				propertyValuesDataHandler.setValue("common", "DBDEPLOY", "true");
			}
			logger.info("3333333333ExtractorDir3"+propertyValuesDataHandler.getValueForSectionAndCommonName("common","EXTRACTOR_DIR", false));
			// When a cps.properties file sits in the extractor directory, the install type becomes
			// Licensed and all of its entries are copied into the common section. Those entries
			// can overwrite flags set above.
			if(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","EXTRACTOR_DIR", false)+"/cps.properties").exists()){
				propertyValuesDataHandler.setValue("common", "CONNECT_INSTALL_TYPE", "Licensed");
				appendCPSPropertiesInHashMap(propertyValuesDataHandler.
						getValueForSectionAndCommonName("common","EXTRACTOR_DIR", false)+"/cps.properties");
				}
			
			
			// The fixed title is written first and then read back, so PROJECT is appended with no
			// separator. For example, PROJECT " 12" gives the title followed by " 12".
			propertyValuesDataHandler.setValue("common", "INSTALLER_TITLE", "Adobe Connect");
			propertyValuesDataHandler.setValue("common", "INSTALLER_TITLE", 
					propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_TITLE", false) + 
					propertyValuesDataHandler.getValueForSectionAndCommonName("common","PROJECT", false));
					
			// Both values start as copies of INSTALLER_LOCALE. Only pt_BR and zh_CN are rewritten,
			// to "pt-br" and "zh-cn"; any other locale such as "fr_FR" is passed on unchanged.
			propertyValuesDataHandler.setValue("common", "LICENSE_LOCALE", propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_LOCALE", false));
			propertyValuesDataHandler.setValue("common", "converted_locale", propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_LOCALE", false));
					
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_LOCALE", false).contains("pt_BR")){
				propertyValuesDataHandler.setValue("common", "converted_locale", "pt-br");
			}
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_LOCALE", false).contains("zh_CN")){
				propertyValuesDataHandler.setValue("common", "converted_locale", "zh-cn");
			}
			logger.info("compareVariablesRule--SetUserInstallAction action start");
			// This runs after the flags above are settled, so the action sees the final values.
			SetUserInstallAction setUserInstallAction = new SetUserInstallAction();
			setUserInstallAction.install();
			logger.info("compareVariablesRule--SetUserInstallAction action end");
			
			// If DBSCRIPTS_ONLY is specified, write the database settings explicitly
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","DBSCRIPTS_ONLY", false).contains("true")){
				propertyValuesDataHandler.setValue("cps", "db_host", propertyValuesDataHandler.getValueForSectionAndCommonName("cps","db_host", false));
				propertyValuesDataHandler.setValue("cps", "db_name", propertyValuesDataHandler.getValueForSectionAndCommonName("cps","db_name", false));
				propertyValuesDataHandler.setValue("cps", "db_password", propertyValuesDataHandler.getValueForSectionAndCommonName("cps","db_password", false));
				propertyValuesDataHandler.setValue("cps", "db_port", propertyValuesDataHandler.getValueForSectionAndCommonName("cps","db_port", false));
				propertyValuesDataHandler.setValue("cps", "db_user", propertyValuesDataHandler.getValueForSectionAndCommonName("cps","db_user", false));
				// DB_HOST takes the lowercase db_host value. The other uppercase keys, and all the
				// lowercase ones, are written back with their own current values.
				propertyValuesDataHandler.setValue("cps", "DB_HOST", propertyValuesDataHandler.getValueForSectionAndCommonName("cps","db_host", false));
				propertyValuesDataHandler.setValue("cps", "DB_NAME", propertyValuesDataHandler.getValueForSectionAndCommonName("cps","DB_NAME", false));
				propertyValuesDataHandler.setValue("cps", "DB_PASSWORD", propertyValuesDataHandler.getValueForSectionAndCommonName("cps","DB_PASSWORD", false));
				propertyValuesDataHandler.setValue("cps", "DB_PORT", propertyValuesDataHandler.getValueForSectionAndCommonName("cps","DB_PORT", false));
				propertyValuesDataHandler.setValue("cps", "DB_USER", propertyValuesDataHandler.getValueForSectionAndCommonName("cps","DB_USER", false));
				
			}
			
			propertyValuesDataHandler.setValue("common", "log_message", "Installer: Installer Version: "+propertyValuesDataHandler.getValueForSectionAndCommonName("common","SERVER_PACKAGING_VERSION", false));
			logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common","log_message",false));
			// This flag starts at false and is turned on by any probe below that finds its
			// service.
			propertyValuesDataHandler.setValue("cps", "upgrade_required", "false");
			
			// Each probe uses common/check_service as a scratch slot: the service name is stored,
			// passed to evaluateRule, and then the slot is set back to null. The last two probes
			// do not clear it, so the slot ends up holding the last name probed.
			CheckServiceExists checkServiceExists = new CheckServiceExists();
			if(!propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_bama",false).contains("true")){ // only do this if bama isn't being installed
				propertyValuesDataHandler.setValue("common", "check_service", "ConnectPro");
				
				if(checkServiceExists.evaluateRule(propertyValuesDataHandler.getValueForSectionAndCommonName("common","check_service", false))){
					propertyValuesDataHandler.setValue("common", "install_cps","true");
					propertyValuesDataHandler.setValue("common", "cps_exist","true");
					propertyValuesDataHandler.setValue("cps", "upgrade_required","true");
				}
				// The slot is cleared inside the branch, so the cqAuthor probe that follows starts
				// from a known state whether or not this block ran.
				propertyValuesDataHandler.setValue("common", "check_service", null);
			}
			logger.info("install_cps ="+ propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cps",false));
			propertyValuesDataHandler.setValue("common", "check_service", "cqAuthor");
			if(checkServiceExists.evaluateRule(propertyValuesDataHandler.getValueForSectionAndCommonName("common","check_service", false))){
                propertyValuesDataHandler.setValue("common", "install_cqauthor","true");
                propertyValuesDataHandler.setValue("common", "cqAuthor_upgrade","true");
                propertyValuesDataHandler.setValue("cps", "upgrade_required","true");
			}
			propertyValuesDataHandler.setValue("common", "check_service", null);
			logger.info("install_cqauthor ="+ propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cqauthor",false));
			propertyValuesDataHandler.setValue("common", "check_service", "cqPublish");
			if(checkServiceExists.evaluateRule(propertyValuesDataHandler.getValueForSectionAndCommonName("common","check_service", false))){
                propertyValuesDataHandler.setValue("common", "install_cqpub", "true");
                propertyValuesDataHandler.setValue("common", "cqPublish_upgrade","true");
                propertyValuesDataHandler.setValue("cps", "upgrade_required","true");
			}
			propertyValuesDataHandler.setValue("common", "check_service", null);
			logger.info("install_cqpub ="+ propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cqpub",false));
			propertyValuesDataHandler.setValue("common", "check_service", "FMG");
			if(checkServiceExists.evaluateRule(propertyValuesDataHandler.getValueForSectionAndCommonName("common","check_service", false))){
				propertyValuesDataHandler.setValue("common", "install_fmg","true");
				propertyValuesDataHandler.setValue("common", "fmg_exist","true");
				propertyValuesDataHandler.setValue("cps", "upgrade_required","true");
			}
			
			propertyValuesDataHandler.setValue("common", "check_service", null);
			logger.info("FMG Exists ="+ propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_fmg",false));
			propertyValuesDataHandler.setValue("common", "check_service", "Adobe Connect Presence Server");
			// This probe only sets install_presence. It does not touch upgrade_required.
			if(checkServiceExists.evaluateRule(propertyValuesDataHandler.getValueForSectionAndCommonName("common","check_service", false))){
				propertyValuesDataHandler.setValue("common", "install_presence","true");
			}
			logger.info("Adobe Connect Presence Server Exists ="+ propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_presence",false));	
		
			propertyValuesDataHandler.setValue("common", "check_service", "ACTS");
				// Unlike the other probes, this one also writes an explicit false for acts_exists
				// when the service is not found.
				if(checkServiceExists.evaluateRule(propertyValuesDataHandler.getValueForSectionAndCommonName("common","check_service", false))){
					propertyValuesDataHandler.setValue("common", "install_acts","true");
					propertyValuesDataHandler.setValue("cps", "upgrade_required", "true");
					propertyValuesDataHandler.setValue("cps", "acts_exists", "true");
				} else{
					propertyValuesDataHandler.setValue("cps", "acts_exists", "false");
				}
				logger.info("Adobe Connect Transmuxing Service ="+ propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_acts",false));
		}catch (Exception e) {
			e.printStackTrace();
			logger.error("compareVariablesRule threw exception -"+e.getMessage());
			throw new Exception("compareVariablesRule threw exception -"+e.getMessage());
		}
		logger.info("setDefaultPropValuesXMLDataMap method end"+"--propertyValuesDataHandler.getSizeOfCommonSectionMap()-");
		logger.info("compareVariablesRule constructor end");
	}
	
	/**
	 * Copies every key and value from the file into the common section through setValue. The
	 * String casts hold because Properties.load produces only string keys and values. A read or
	 * parse failure is wrapped and rethrown, which ends compareVariablesRule.
	 */
	private void appendCPSPropertiesInHashMap(String cpsPropertiesFilePath) throws Exception{
		
		Properties cpsProps = new Properties();
		logger.info("appendCPSPropertiesInHashMap method start- cpsPropertiesFilePath-"+cpsPropertiesFilePath);
		try{
			cpsProps.load(new FileInputStream(cpsPropertiesFilePath));
			
			cpsProps.size();
			Set<Map.Entry<Object, Object>> entry = cpsProps.entrySet();
			for(Map.Entry<Object, Object> e: entry){
				propertyValuesDataHandler.setValue("common", (String)e.getKey(), (String)e.getValue());
			}
		}catch (Exception e) {
			e.printStackTrace();
			logger.error("appendCPSPropertiesInHashMap threw exception -"+e.getMessage());
			throw new Exception("appendCPSPropertiesInHashMap threw exception -"+e.getMessage());
		}
		logger.info("appendCPSPropertiesInHashMap constructor end");
		
	}
	
	/**
	 * Parses the bundled defaultpropertyvalues.xml resource, which basicRules loads into the map
	 * before the user file is merged. Errors are wrapped with their message and rethrown.
	 */
	protected Document getDefaultPropertyValuesXMLData() throws Exception{
		logger.info("getDefaultPropertyValuesXMLData method start");
		Document document = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			document = db.parse(getResources().getInputStream("defaultpropertyvalues.xml")); 
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getDefaultPropertyValuesXMLData method threw exception -  "+e.getMessage()+e.getCause());
			throw new Exception("getDefaultPropertyValuesXMLData threw exception--"+e.getMessage());
		}
		logger.info("getDefaultPropertyValuesXMLData method end" + " doc--" + document);
		return document;
	}
	/**
	 * This is called from the work thread, so all UI changes are queued on the Swing event thread.
	 * The bar is set to maximum, the dialog is hidden, Next is unlocked and the wizard advances.
	 * progressBar and progressDialog are assigned by the dialog thread.
	 */
	public void finishProcessing() {
		logger.info("finishProcessing method start");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				logger.info("finishProcessing method run started");
				progressBar.setValue(maximum);	
				progressDialog.setVisible(false);
				parent.unlockNextButton();
				parent.navigateNext();
				logger.info("finishProcessing method run end");
			}
		});
		logger.info("finishProcessing method end");
	}

	/**
	 * Errors from basicRules or compareVariablesRule are logged, the progress dialog is hidden and
	 * an error message is shown. finishProcessing is then skipped and Next stays locked.
	 */
	public void startInitialization(){
		logger.info("startInitialization method started");
		// The worker reports success only through finishProcessing. If basicRules or
		// compareVariablesRule throws, the catch below runs instead and Next stays locked.
		initializationThread = new Thread(new Runnable(){
			public void run(){
			logger.info("PreinstallationThread started");
			try {

				basicRules();
				
				// The check is for the exact lowercase "true" that appendUsersPropertyValuesXML
				// writes after finding a completed predeployment. Any other value, null included,
				// runs compareVariablesRule.
				boolean predeployAlreadyDone = "true".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common","PREDEPLOY", false));
				if(!predeployAlreadyDone){
					compareVariablesRule();
				}
				finishProcessing();
			} catch (Exception e) {
				logger.error("threw exception in PreinstallationThread--"+e.getMessage());
				final String errorMessage = e.getMessage();
				// The message is final so the event-thread Runnable can capture it. It is the
				// wrapped text, for example "basicRules threw exception -...". progressDialog is
				// checked for null because the dialog thread may not have created it yet.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if(progressDialog != null){
							progressDialog.setVisible(false);
						}
						emitError(getString("progressDialog.Title"), errorMessage);
					}
				});
			}
			logger.info("PreinstallationThread ended");
			}	
		}, "processing thread");
		initializationThread.start();
		logger.info("startInitialization method started");
	}

	/**
	 * Builds a 300x115 dialog with the bold label in row 0 and the progress bar in row 1. It then
	 * polls the work thread every 100 ms until that thread ends, and finally sets the bar to
	 * maximum. finishProcessing sets the bar to maximum as well.
	 */
	public void startDialogBoxThread(){
		logger.info("startDialogBoxThread method started");
		dialogBoxThread = new Thread(new Runnable(){
			public void run(){
			logger.info("dialogBoxThread started");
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
			// A null argument to setLocationRelativeTo centres the dialog on the screen.
			progressDialog.setLocationRelativeTo(null);
			progressDialog.setVisible(true);
			
	        constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;  
		    constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridwidth = 1;
			constraints.insets = new Insets(3,5,0,0); 
			progressDialog.add(progressDialogLabel, constraints);
		
			constraints.fill = GridBagConstraints.HORIZONTAL;
		    constraints.weightx = 1.0;
		    constraints.gridx = 0;
			constraints.gridy = 1;
		    constraints.gridwidth = 1;
			constraints.anchor = GridBagConstraints.PAGE_END;
			constraints.insets = new Insets(2,5,0,5);
				
			progressDialog.add(progressBar, constraints);
			
			try {
				// advance the bar while initialization runs, capped below the maximum
				while(initializationThread.isAlive()) {

						try {
						// Starting from 1, minimum reaches the cap of 19 after 18 passes, about
						// 1.8 seconds at 100 ms each. The bar then holds there until the work
						// thread finishes.
						minimum++;

						if(minimum>19){
							minimum = 19;
						}
						
						Thread.sleep(100);
						// The bar text is reset to the same resource string on every pass. Because
						// string painting is on, that text is shown instead of a percentage.
						progressBar.setString(getString("progressBar.setInitialText"));
						progressBar.setValue(minimum);
						} catch (Exception e) {
							logger.error("Progress Bar on preinstall panel threw error"+e.getMessage());
							logger.info("exception occurred--"+e.getMessage());
						}
				}
				progressBar.setValue(maximum);
			} catch (Exception e) {
					logger.error("threw exception in dialogBoxThread--"+e.getMessage());
			}
				
			logger.info("PreInstallPanel dialogBoxThread ended");
			}
		}, "preInstall dialog thread");
		dialogBoxThread.start();
		logger.info("startDialogBoxThread method started");
	}
	
	
	

	/**
	 * Reads the version.txt file under BACKUP_PATH's appserv\common folder and splits each line on
	 * "=". The last line whose key is "patch" wins, and the part after the first "_" in its value
	 * is returned. For example, "patch=p_12" gives "12". A missing file gives "". Any exception
	 * returns a fixed fallback string.
	 */
	private String getPatchVersion() throws Exception 
	{
		logger.info("getPatchVersion() method starts");
		BufferedReader br = null;
		try{
			String line;
			String patchVersion="";
			String backupPath=propertyValuesDataHandler.getValueForSectionAndCommonName("common","BACKUP_PATH", false);
			File versionFile = new File(backupPath + "\\appserv\\common\\version.txt");

			if(versionFile.exists())
			{
				br = new BufferedReader(new FileReader(versionFile));

				while ((line = br.readLine()) != null) 
				{
					// String.split drops trailing empty strings, so a line "patch=" yields one
					// element. Reading index 1 then throws, and the fallback string is returned.
					String propertyParts[] = line.split("=");
					if(propertyParts[0].equalsIgnoreCase("patch"))
					{
						patchVersion=propertyParts[1];

					}

				}
				if(patchVersion!=null && patchVersion!="")
				{
					String[] parts = patchVersion.split("_");
					if(parts.length>1)
					{
						patchVersion= parts[1];
					}

				}

			}

			logger.info("getPatchVersion() method ends");	
			return patchVersion;
		}
		catch(Exception e)
		{
			logger.info("getPatchVersion() method threw exception"+e.getMessage());
			return "9.5.7";
		}
		finally{
			if(br !=null)
				br.close();
		}
	}

}
