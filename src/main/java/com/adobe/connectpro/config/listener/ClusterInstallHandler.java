/*
 * Keeps a cluster's server list and each server's install role in an XML document saved as
 * ClusterInstall.xml, and runs remote pre-install checks across those servers. One shared instance
 * holds the parsed document, a name-to-Server-element map, the set of servers already sent helper
 * files, and a separate in-memory name-to-role map. setSaveFolder must run first, because it sets
 * the file path and loads or creates the document; write then persists it. The remote checks write
 * batch and VBScript files locally, queue copy and run commands per server through ProcessPSExec,
 * then poll for result files the scripts copy back. Those results are parsed to decide whether
 * file sizes match, files are locked, or the installed version agrees with the package version.
 */
package com.adobe.connectpro.config.listener;

import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.config.utils.validate.HashChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClusterInstallHandler {
	/**
	 * Eagerly built singleton. Every caller shares this one document, map and list, including the
	 * methods here that call getInstance() on their own class.
	 */
	private static ClusterInstallHandler instance = new ClusterInstallHandler();

	/**
	 * Parsed or newly created XML document. It stays null until setSaveFolder runs, and the
	 * methods that check it then return an empty list or do nothing.
	 */
	private Document doc = null;

	/**
	 * Absolute path of ClusterInstall.xml, set once by setSaveFolder and reused by initialize and
	 * write.
	 */
	private String path = null;

	/**
	 * Server name to its Server element in doc. It is filled by initialize from an existing file,
	 * rebuilt by setServers, and read by getInstallType and setProducts. When a name is
	 * duplicated, only the last element is kept.
	 */
	private Map<String, Element> map = new HashMap<String, Element>();

	/**
	 * Names already passed to triggerClusterHelperCopy, so that triggerRemainingClusterHelperCopy
	 * can skip them. Entries are only ever added, never removed.
	 */
	private List<String> serverClusterList = new ArrayList<String>();

	/**
	 * Server name to role string, kept apart from the XML. It is written by setProducts and
	 * addType, read by getServerType, and never saved by write.
	 */
	private Map<String, String> serverTypeMap = new HashMap<String, String>();

	public static ClusterInstallHandler getInstance() {
		return instance;
	}

	/**
	 * Private, so the static instance is the only one.
	 */
	private ClusterInstallHandler() {
	}

	/**
	 * Sets the folder that will contain the ClusterInstall.xml file.
	 * 
	 * @param path
	 */
	public void setSaveFolder(String path) {
		// Only the first call takes effect. Once doc exists, later calls with another folder are
		// ignored and path keeps its first value. path is set before initialize because initialize
		// reads it.
		if (doc == null) {
			File file = new File(path, "ClusterInstall.xml");
			this.path = file.getAbsolutePath();
			initialize();
		}
	}

	/**
	 * Initializes the handler. Called automatically.
	 */
	public void initialize() {
		// map is filled only in the existing-file branch. A brand-new document has no Server
		// elements to index.
		File file = new File(path);
		if (file.exists())
		// the doc exists. So parse it.
		{
			try {
				doc = DOMUtil.parseDocumentFromFile(file);
			} catch (Exception e) {
				InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.SEVERE, e);
				// if you get an exception, then start a new document
				try {
					doc = DOMUtil.newDocument();
					doc.appendChild(doc.createElement("AdobeAcrobatConnectProInstall"));
				} catch (Exception e1) {
					InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.SEVERE, e);
				}
			}
			// If the file existed but failed to parse, the new document has an empty root
			// element, so no servers are found here.
			Element[] elements = DOMUtil.getChildElements(doc.getDocumentElement(), "Server");
			// Indexes each Server element by its name attribute. A later element with the same
			// name replaces an earlier one in map.
			for (int i = 0; i < elements.length; i++) {
				String name = DOMUtil.getAttributeValue(elements[i], "name");
				map.put(name, elements[i]);
			}
		} else {
			try {
				// Starts a document holding only the root element, which setServers and
				// setFeatures later fill.
				doc = DOMUtil.newDocument();
			} catch (Exception e) {
				InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.SEVERE, e);
			}
			doc.appendChild(doc.createElement("AdobeAcrobatConnectProInstall"));
		}
	}

	/**
	 * Writes the document to the ClusterInstall.xml file.
	 * 
	 * @throws ConfigException
	 */
	public void write() throws ConfigException {
		if (doc != null) {
			FileOutputStream fos = null;
			// The old file is deleted before the stream is opened. Any error while opening or
			// printing is wrapped in a ConfigException carrying the absolute path, and the stream
			// is closed in every case.
			File file = new File(path);
			file.delete();
			try {
				fos = new FileOutputStream(file);
				DOMUtil.print(doc, fos);
			} catch (Exception ex) {
				throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, ex, new Object[] { file
						.getAbsolutePath() });
			} finally {
				IOUtil.quietClose(fos);
			}

		}
	}

	/**
	 * Gets a list of servers
	 * 
	 * @return
	 * @throws ConfigException
	 */
	public List<String[]> getServers() throws ConfigException {
		// Each entry is a five-slot array in fixed order: name, external, systemuser,
		// systempassword (decrypted), internal. getServer matches on slot 0, while the remote
		// check methods use slot 1 to label their script and result files.
		List<String[]> list = new ArrayList<String[]>();
		if (doc != null) {
			Element[] elements = DOMUtil.getChildElements(doc.getDocumentElement(), "Server");
			for (int i = 0; i < elements.length; i++) {
				String[] values = new String[5];
				values[0] = DOMUtil.getAttributeValue(elements[i], "name");
				values[1] = DOMUtil.getAttributeValue(elements[i], "external");
				values[2] = DOMUtil.getAttributeValue(elements[i], "systemuser");
				values[3] = DOMUtil.getAttributeValue(elements[i], "systempassword");
				values[4] = DOMUtil.getAttributeValue(elements[i], "internal");
				// setServers stores the password encrypted, so it is decrypted here. A null
				// attribute value passes through as null.
				if(values[3] != null)
				{
					values[3] = PropertyConstants.decryptProperties(values[3]);
				}
				list.add(values);
			}
		}
		return list;
	}

	/**
	 * Sets a list of servers. This overwrites the old list.
	 * 
	 * @param values
	 * @throws ConfigException
	 */
	public void setServers(List<String[]> values) throws ConfigException {
		// Does nothing before setSaveFolder has created the document.
		if (doc == null) {
			return;
		}
		String[] value = null;
		Element matchElement = null;
		Attr attrName = null;
		Attr attrInstallServer = null;
		Attr attrExternal = null;
		Attr attrUser = null;
		Attr attrPswd = null;
		Attr attrInternal = null;
		// Clear all the children including old names.
		for (Element element : map.values()) {
			doc.getDocumentElement().removeChild(element);
		}

		// create the elements for the new set of names.
		Map<String, Element> tempMap = new HashMap<String, Element>();
		// The old elements are kept in tempMap so a new entry with a matching name can inherit its
		// installserver value, which clearing map would otherwise lose. Example: old server "a"
		// with role BAMA, then a new list containing "a" gives the new element role BAMA again. A
		// new name gets no value copied.
		tempMap.putAll(map);
		map.clear();
		for (int i = 0; i < values.size(); i++) {
			value = values.get(i);
			// Each entry needs at least two slots, name and external. Slots 2 to 4 are optional
			// and are skipped when absent or null.
			Element element = tempMap.get(value[0]);

			// Reset for each entry so every new element gets its own systemuser and systempassword
			// attributes instead of reusing the previous entry's.
			attrUser = null;
			attrPswd = null;
			matchElement = DOMUtil.createElement(doc.getDocumentElement(), "Server");
			doc.getDocumentElement().appendChild(matchElement);
			attrName = DOMUtil.createAttribute(matchElement, "name");
			attrExternal = DOMUtil.createAttribute(matchElement, "external");
			attrInternal = DOMUtil.createAttribute(matchElement, "internal");
			attrInstallServer = DOMUtil.createAttribute(matchElement, "installserver");
			if(element != null)
			{
				// getAttribute on the old element gives its stored role, which the new element's
				// installserver attribute takes over.
				String installServer = element.getAttribute("installserver");
				attrInstallServer.setValue(installServer);
			}
			map.put(value[0], matchElement);
			attrName.setValue(value[0]);
			attrExternal.setValue(value[1]);
			if (value.length > 2 && value[2] != null) {
				if (attrUser == null) {
					attrUser = DOMUtil.createAttribute(matchElement, "systemuser");
				}
				attrUser.setValue(value[2]);
			}
			if (value.length > 3 && value[3] != null) {
				if (attrPswd == null) {
					attrPswd = DOMUtil.createAttribute(matchElement, "systempassword");
				}
				if(value[3] != null)
				{
					// The encrypted text is also written back into the caller's array slot, so
					// after this call the passed list holds ciphertext in slot 3.
					value[3] = PropertyConstants.encryptProperties(value[3]);
				}
				attrPswd.setValue(value[3]);
			}
			if (value.length > 4 && value[4] != null) {
				if (attrInternal == null) {
					attrInternal = DOMUtil.createAttribute(matchElement, "internal");
				}
				attrInternal.setValue(value[4]);
			}
		}

	}

	public List<String> getProducts(String server) {
		List<String> products = new ArrayList<String>();
		// The server's installserver role picks which InstallFeatures groups to read; a null role
		// gives an empty list. Example: a server with role BAMA and a group type="BAMA" whose
		// children are CPS and BAMA returns [CPS, BAMA] in document order.
		String type = getInstallType(server);
		if (type != null) {
			Element docElement = doc.getDocumentElement();
			Element[] installFeatureElements = DOMUtil.getChildElements(docElement, "InstallFeatures");
			for (Element featureElement : installFeatureElements) {
					if(type.equals(DOMUtil.getAttributeValue(featureElement, "type")))
					{
					// Every child of a matching group is taken by tag name. If several groups
					// share the type, their children are added one group after another.
					Element[] productElements = DOMUtil.getChildElements(featureElement);
					for(Element product : productElements)
					{
						products.add(product.getTagName());
					}
				}
			}
		}
		return products;
	}

	public List<String> getCoreServerProducts(String server) {
		List<String> products = new ArrayList<String>();
		List<String> allProducts = getProducts(server);
			// Keeps only the three core product tags, always ordered FMG, CPS, BAMA whatever the
			// document order. Example: products [BAMA, X, FMG] give [FMG, BAMA].
			if (allProducts.contains("FMG"))
				products.add("FMG");
			if (allProducts.contains("CPS"))
				products.add("CPS");
			if (allProducts.contains("BAMA"))
				products.add("BAMA");
		return products;
	}

	public String getInstallType(String server) {
		// Reads the role from the XML attribute, not from serverTypeMap. It therefore reflects
		// setProducts and any role inherited through setServers.
		Element element = map.get(server);
		return DOMUtil.getAttributeValue(element, "installserver");
	}

	public void setProducts(String server, boolean hasFMG, boolean hasCPS, boolean hasBAMA) {
		// The server must already be in map, added by initialize or setServers. The chosen role is
		// stored both on the element and in serverTypeMap.
		Element parent = map.get(server);
		// Arguments go in the helper's (hasCPS, hasFMG, hasBAMA) order. Example: hasFMG and hasCPS
		// true with hasBAMA false gives CPS.
		String type = determineInstallServer(hasCPS, hasFMG, hasBAMA);
		parent.setAttribute("installserver", type);
		serverTypeMap.put(server, type);
	}

	public void setFeatures(List<String> availableFeatures, boolean hasSoloFMG, boolean hasFMGOnCPS, boolean hasSoloCPS,
			boolean hasBAMA) throws ConfigException {
		Element fmgElement = null;
		Element cpsElement = null;
		Element bamaElement = null;
		// Rebuilds every InstallFeatures group from scratch. All existing groups are removed, then
		// up to three groups typed CPS, FMG and BAMA are created from the flags; getProducts later
		// reads them by type.
		Element docElement = doc.getDocumentElement();
		Element[] installFeatureElements = DOMUtil.getChildElements(docElement, "InstallFeatures");
		for (Element featureElement : installFeatureElements) {
			docElement.removeChild(featureElement);
		}
		// The CPS group exists only when hasSoloCPS is set. It holds every available feature
		// except BAMA, and includes FMG only when hasFMGOnCPS is set.
		if (cpsElement == null
				&& hasSoloCPS) {
			cpsElement = DOMUtil.createElement(docElement, "InstallFeatures");;
			cpsElement.setAttribute("type", "CPS");
		}
		if (hasSoloCPS) {
			for (String feature: availableFeatures) {
					if (feature.equals("BAMA"))
						continue;
					if (feature.equals("FMG")) {
						if (hasFMGOnCPS) {
							DOMUtil.createElement(cpsElement, feature);
						}
						continue;
					}
					DOMUtil.createElement(cpsElement, feature);
				}
			}
		// A separate FMG group holding just FMG is created only when FMG is among the available
		// features and hasSoloFMG is set.
		if (availableFeatures.contains("FMG") && hasSoloFMG && fmgElement == null) {
			fmgElement = DOMUtil.createElement(docElement, "InstallFeatures");;
			fmgElement.setAttribute("type", "FMG");
			DOMUtil.createElement(fmgElement, "FMG");
		}
		if (hasBAMA) {
			if (bamaElement == null) {
				bamaElement = DOMUtil.createElement(docElement, "InstallFeatures");;
				bamaElement.setAttribute("type", "BAMA");
			}
			// Without a solo CPS server, the BAMA group takes every available feature, leaving out
			// FMG only when a solo FMG server owns it; with a solo CPS server it holds only BAMA.
			// Example: features [CPS, FMG, BAMA] with hasSoloCPS false and hasSoloFMG true give a
			// BAMA group of CPS and BAMA.
			if(!hasSoloCPS)
				{
				for (String feature: availableFeatures) {
					if(feature.equals("FMG"))
					{
						if (!hasSoloFMG) {
							DOMUtil.createElement(bamaElement, feature);
						} 
					}
					else
					{
						DOMUtil.createElement(bamaElement, feature);
					}
				}
			}
			else
			{
				DOMUtil.createElement(bamaElement, "BAMA");
			}
		}
		// The rebuilt root element is printed to standard output. Nothing is saved to disk until
		// write is called.
		DOMUtil.print(docElement, System.out);
	}

	private String determineInstallServer(boolean hasCPS, boolean hasFMG, boolean hasBAMA) {
		// Precedence is BAMA, then CPS, then FMG. With all three flags false the role is null.
		if (hasBAMA) {
			return "BAMA";
		} else if (hasCPS) {
			return "CPS";
		} else if (hasFMG) {
			return "FMG";
		}
		return null;
	}

	/**
	 * Returns an array of BAMA servers
	 * 
	 * @return Object[] of server names
	 * @throws ConfigException 
	 */
	public Object[] getBAMAServers() throws ConfigException {
		List<String> bamaServers = new ArrayList<String>();
		// Filters by the role stored in the XML. Names come from slot 0 of getServers, in document
		// order.
		List<String[]> servers = getServers();
		for(String[] server : servers)
		{
			if("BAMA".equals(getInstallType(server[0])))
			{
				bamaServers.add(server[0]);
			}
		}

		return bamaServers.toArray();
	}

	/**
	 * Returns an array of CPS servers
	 * 
	 * @return Object[] of server names
	 * @throws ConfigException 
	 */
	public Object[] getCPSServers() throws ConfigException {
		// Same filter as getBAMAServers, but for the CPS role.
		List<String> cpsServers = new ArrayList<String>();
		List<String[]> servers = getServers();
		for(String[] server : servers)
		{
			if("CPS".equals(getInstallType(server[0])))
			{
				cpsServers.add(server[0]);
			}
		}

		return cpsServers.toArray();
	}
	
	public String[] getServer(String server) throws ConfigException {
		// Linear search by name over a fresh getServers list, so the password slot is already
		// decrypted. Returns null when no name matches.
		List<String[]> servers = getServers();
		for(String[] serverInfo : servers)
		{
			if(serverInfo[0].equals(server))
			{
				return serverInfo;
			}
		}
		return null;
	}
	
	/**
	 * Copies the installer helper, ClusterInstall and cluster properties to the servers not yet handled
	 * 
	 * @param extractorDir
	 * @throws ConfigException
	 */
	public void triggerRemainingClusterHelperCopy(String extractorDir, String sourceServerPath, String commonAbsoluteInstallerRoot) throws ConfigException {
		// A new ProcessPSExec is created for this batch instead of taking one from the caller.
		ProcessPSExec psExec = new ProcessPSExec(true);
		List<String[]> servers = ClusterInstallHandler.getInstance().getServers();
		for(String[] server : servers)
		{
			// Servers recorded by an earlier triggerClusterHelperCopy call are skipped, so these
			// two methods send the helper files to each server only once.
			if(!serverClusterList.contains(server[0]))
			{
				triggerClusterHelperCopy(psExec, server[0], extractorDir,  sourceServerPath, commonAbsoluteInstallerRoot);
			}
		}
	
	}
	
	/**
	 * Check if servers have been backed up
	 * 
	 * @param servers
	 * @param saveFolder
	 * @param commonAbsoluteInstallerRoot
	 * @param extractorDir 
	 * @return
	 * @throws ConfigException
	 */
	public boolean checkBackupComplete(ProcessPSExec psExec, List<String[]> servers, String saveFolder, String sourceServerPath, 
			String commonAbsoluteInstallerRoot,	String installDir, File extractorDir) throws ConfigException {
		// Runs in two passes: every server's backupcomplete script is queued first, then each
		// result file is awaited in list order.
		boolean backUpComplete = true;
		
		for (String[] serverInfo : servers) {
			if (serverInfo != null) {
				// Slot 1 of the entry, not the name, labels the files. It must match the label
				// sendBackupCompleteBat used when it wrote backupcomplete_<label>.bat.
				String server = serverInfo[1];

				File logFile = new File(saveFolder, "\\" + server + "_version.txt");
				// A stale version file from an earlier round is removed first, so the wait below
				// only ends on a file this round produced.
				IOUtil.deleteFile(logFile);

				psExec.addThread(saveFolder, serverInfo, "CMD /C \"" + commonAbsoluteInstallerRoot + "\\backupcomplete_"
						+ server + ".bat\"");
			}
		}
		
		// Version of the package being installed, read from
		// Merge_Modules/installedversion.properties beside the DISK1 folder.
		File newFileVersion = getInstallVersionFile(extractorDir);
		
		ListenerProcessor.getInstance().clearFailedServers();
		for (String[] serverInfo : servers) {
			if (serverInfo != null) {
				String server = serverInfo[1];

				File serverVersionFile = new File(saveFolder, "\\" + server + "_version.txt");
				int count = 0;
				// Polls once a second, ignoring interrupts. After the 241st missed check, about
				// four minutes for this server alone, a ConfigException aborts the whole check.
				while (!serverVersionFile.exists()) {
					count++;
					try {
						Thread.sleep(1000);
						InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO, "Wait Count " + count);
					} catch (Exception e) {
					}
					if (count > 240) {
						throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Cannot complete file check test");
					}
				}
				// checkBackUpComplete is called before the && so every server is compared and
				// logged even after an earlier one has failed.
				backUpComplete = checkBackUpComplete(serverVersionFile, newFileVersion) && backUpComplete;
				ListenerProcessor.getInstance().addFailedServer(server);
				InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO,
						"server: " + server + " backup complete=" + backUpComplete);
				// The version file is deleted after use, so a repeat check needs the script to
				// produce it again.
				IOUtil.deleteFile(serverVersionFile);
			}
		}
		
		return backUpComplete;
	}
	
	/**
	 * Check servers for locked files
	 * 
	 * @param psExec
	 * @param servers
	 * @param saveFolder
	 * @param sourceServerPath
	 * @param commonAbsoluteInstallerRoot
	 * @param installDir
	 * @return
	 * @throws ConfigException
	 */
	public String checkServerFileLock(ProcessPSExec psExec, List<String[]> servers, String saveFolder, String sourceServerPath, 
			String commonAbsoluteInstallerRoot,	String installDir) throws ConfigException {
		// Queues each server's backupcheck script, which sendLockBat must already have written and
		// copied to the target. Results are collected in a second pass.
		for (String[] serverInfo : servers) {
			if (serverInfo != null) {

				String server = serverInfo[1];
				// A stale result from an earlier round is removed, so the wait below only sees a
				// fresh report.
				File logFile = new File(saveFolder, "\\locked_" + server + ".txt");
				IOUtil.deleteFile(logFile);
				psExec.addThread(saveFolder, serverInfo, "CMD /C \"" + commonAbsoluteInstallerRoot + "\\backupcheck_"
						+ server + ".bat\"");
			}
		}

		String totalFailFiles = "";
		for (String[] serverInfo : servers) {
			if (serverInfo != null) {

				String server = serverInfo[1];

				File logFile = new File(saveFolder, "\\locked_" + server + ".txt");
				File batFile = new File(saveFolder, "\\backupcheck_" + server + ".bat");
				int count = 0;
				// Same once-a-second polling with a limit of 241 checks per server as in
				// checkBackupComplete.
				while (!logFile.exists()) {
					count++;
					try {
						Thread.sleep(1000);
						InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO, "Wait Count " + count);
					} catch (Exception e) {
					}
					if (count > 240) {
						throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Cannot complete backup check test");
					}
				}
				// getLockedFiles waits five more seconds before reading and returns null when
				// nothing usable was reported. The local result and the generated batch file are
				// then both deleted.
				String failedFiles = getLockedFiles(logFile);
				IOUtil.deleteFile(logFile);
				IOUtil.deleteFile(batFile);
				// Each server with locked files adds a "Server <label>" header followed by its
				// list. Example: two servers with locks give two blocks separated by a blank line.
				if (failedFiles != null) {
					totalFailFiles += "Server " + server + "\n";
					totalFailFiles += failedFiles + "\n\n";
					InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO,
							"Server " + server + " locked files: " + failedFiles);
				} else {
					InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO,
							"Server " + server + " no locked files");

				}
			}
		}
		// A locked file on any server raises an error, so a normal return always gives the empty
		// string. The collected text goes only to the log, not into the exception.
		if (totalFailFiles.length() > 0) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Files are locked");
		}
		return totalFailFiles;
	}
	
	/**
	 * check's locked files on local host
	 * 
	 * @param saveFolder
	 * @param installDir
	 * @throws ConfigException
	 */
	public void checkLocalServerFileLock(String saveFolder, String installDir) throws ConfigException {
		// Locks are detected by actually moving files. Any non-empty report raises a
		// ConfigException.
		String failedFiles = checkLocalServerFile(saveFolder, installDir);
		if (failedFiles != null) {
			InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO, "locked files: " + failedFiles);
		} else {
			failedFiles = "";
			InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO, "no locked files");
		}
		if (failedFiles.length() > 0) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Files are locked");
		}
	}
	
	/**
	 * local move to test for locked files
	 * 
	 * @param saveFolder
	 * @return
	 * @throws ConfigException
	 */
	private String checkLocalServerFile(String saveFolder, String installDir) throws ConfigException {
		// Files are trial-moved into a scratch folder under saveFolder, which is removed
		// afterwards. The top-level install folder itself is never moved, because skip is true for
		// it.
		File tempFolder = new File(saveFolder, "1234567890");
		File installFile = new File(installDir);
		String failedFiles = checkLocalChildFiles(installFile, tempFolder, true);
		tempFolder.delete();
		return failedFiles;
	}
	
	
	/**
	 * Returns the path of each item under parent that cannot be renamed into tempFolder, or an
	 * empty string when all can; an item that moves is moved straight back. A folder that will not
	 * move is searched. If more than three children fail, or none fail while the folder itself is
	 * stuck below the top level, only the folder path is reported; otherwise the children's
	 * reports are joined with newlines. Example: a folder holding five locked files reports just
	 * its own path.
	 */
	private String checkLocalChildFiles(File parent, File tempFolder, boolean skip) {
		String retString = "";
		File tempFile = new File(tempFolder, parent.getName());
		// Recreated on every call because each call deletes it before returning.
		tempFolder.mkdirs();

		// Same folder names the lockcheck script skips. They are neither moved nor searched, and
		// they report nothing.
		if (parent.getName().equalsIgnoreCase("logs") || parent.getName().equalsIgnoreCase("content")
				|| parent.getName().equalsIgnoreCase("uninstall_adobe connect")
				|| parent.getName().equalsIgnoreCase("uninstall_adobe acrobat connect pro")) {
		} else {
			// With skip true, the rename is never attempted because of short-circuit evaluation,
			// so the top folder is always searched rather than moved.
			if (skip || !parent.renameTo(tempFile)) {
				if (parent.isDirectory()) {
					StringBuilder builder = new StringBuilder();
					String fail = "";
					int count = 0;
					for (File file : parent.listFiles()) {
						fail = checkLocalChildFiles(file, tempFolder, false);
						if (fail.length() > 0) {
							count++;
							builder.append(fail);
							builder.append("\n");
						}
					}
					if (count > 3 || (!skip && count == 0)) {
						retString = parent.getAbsolutePath();
					} else {
						retString = builder.toString();
					}
				} else {
					retString = parent.getAbsolutePath();
				}
			} else {
				// Moves the item back to its original place, so a passing check leaves the tree
				// unchanged.
				tempFile.renameTo(parent);
			}
		}
		// File.delete only removes an empty folder. This succeeds when every successful move has
		// been reversed.
		tempFolder.delete();
		return retString;
	}
	
	/**
	 * sends back-up complete batch file to target
	 * 
	 * @param psExec
	 * @param servers
	 * @param saveFolder
	 * @param installDir
	 * @param sourceServerPath
	 * @param commonAbsoluteInstallerRoot
	 * @throws ConfigException
	 */
	private void sendBackupCompleteBat(ProcessPSExec psExec, List<String[]> servers, String saveFolder, String installDir,
			String sourceServerPath, String commonAbsoluteInstallerRoot) throws ConfigException {
		File backupCompleteVBS = new File(saveFolder, "backupcomplete.vbs");
		if (backupCompleteVBS.exists()) {
			backupCompleteVBS.delete();
		}
		for (String[] serverInfo : servers) {
			if (serverInfo != null) {
				String server = serverInfo[1];

				File backupUpCompleteBat = new File(saveFolder, "backupcomplete_" + server + ".bat");
				if (backupUpCompleteBat.exists()) {
					backupUpCompleteBat.delete();
				}

				// Run on the target, the script copies that server's installed version.txt into
				// the source share's VM folder as <label>_version.txt, the file
				// checkBackupComplete waits for.
				String text = "cd " + commonAbsoluteInstallerRoot;
				text += "\nXCOPY /V /Y /H \"" + installDir + "\\appserv\\common\\version.txt\" \"" + sourceServerPath
						+ "\\Disk1\\instData\\VM\\" + server + "_version.txt\"";
				writeFile(backupUpCompleteBat, text.split("\n"));
				// Queues copying the script from the source share's VM folder to the target's
				// installer root. The copy only finds the script when saveFolder is that same VM
				// folder.
				psExec.addThread(saveFolder, serverInfo, "XCOPY /V /Y /H \"" + sourceServerPath + "\\Disk1\\instData\\VM\\backupcomplete_"
						+ server + ".bat\" \"" + commonAbsoluteInstallerRoot + "\\\"");

			}
		}
	}
	
	/**
	 * send lock test batch file to targets
	 * 
	 * @param psExec
	 * @param servers
	 * @param saveFolder
	 * @param installDir
	 * @param sourceServerPath
	 * @param commonAbsoluteInstallerRoot
	 * @throws ConfigException
	 */
	private void sendLockBat(ProcessPSExec psExec, List<String[]> servers, String saveFolder, String installDir,
			String sourceServerPath, String commonAbsoluteInstallerRoot) throws ConfigException {
		// lockcheck.vbs is written once and copied to every server.
		File lockCheckVBS = new File(saveFolder, "lockcheck.vbs");
		if (lockCheckVBS.exists()) {
			lockCheckVBS.delete();
		}
		writeFile(lockCheckVBS, getLockedFilesVBS());

		for (String[] serverInfo : servers) {
			if (serverInfo != null) {
				String server = serverInfo[1];

				File backupCheckBat = new File(saveFolder, "backupcheck_" + server + ".bat");
				if (backupCheckBat.exists()) {
					backupCheckBat.delete();
				}
				String text = "cd " + commonAbsoluteInstallerRoot;
				// Creating the result file first means one exists to copy back even when
				// installDir is absent and the scan is skipped, so checkServerFileLock's wait can
				// end. The lone "." line has no parent folder and is dropped by getLockedFiles.
				text += "\necho . >> .\\locked_" + server + ".txt";
				// Stops the product services and force-kills their processes, then waits ten
				// seconds, so files they held open are not reported as locked.
				text += "\nnet stop \"Acrobat Connect Pro Presence Server\"";
				text += "\nnet stop \"Adobe Connect Presence Server\"";
				text += "\nnet stop \"CPTelephonyService\"";
				text += "\nnet stop \"ConnectPro\"";
				text += "\nnet stop \"FMS\"";
				text += "\nnet stop \"FMG\"";
				text += "\nnet stop \"FMGAdmin\"";
				text += "\ntaskkill /t /fi \"SERVICES eq Adobe Connect Presence Server\"";
				text += "\ntaskkill /t /f /im wrapper.exe";
				text += "\ntaskkill /t /f /fi \"SERVICES eq FMS\"";
				text += "\ntaskkill /t /f /im FMSMaster.exe";
				text += "\ntaskkill /t /f /fi \"SERVICES eq ConnectPro\"";
				text += "\ntaskkill /t /f /im ConnectProSvc.exe";
				text += "\ntaskkill /t /f /fi \"SERVICES eq FMSAdmin\"";
				text += "\ntaskkill /t /f /im FMSAdmin.exe";
				text += "\ntaskkill /t /f /fi \"SERVICES eq CPTelephonyService\"";
				text += "\ntaskkill /t /f /im breeze.exe";
				text += "\ntaskkill /t /f /fi \"SERVICES eq BreezeApp\"";
				text += "\nsleep 10";

				// Scans only when the install folder exists, passing the label, the folder and
				// saveFolder as the scratch-folder parent. The result is then copied back to the
				// source share, and the script and result are removed from the target.
				text += "\nif EXIST " + installDir + " (";
				text += "\n lockcheck.vbs " + server + " " + installDir + " " + saveFolder;
				text += "\n)";
				text += "\nXCOPY /V /Y /H \".\\locked_" + server + ".txt\" \"" + sourceServerPath + "\\Disk1\\instData\\VM\\\"";
				text += "\ndel .\\lockcheck.vbs";
				text += "\ndel .\\locked_" + server + ".txt";
				writeFile(backupCheckBat, text.split("\n"));
				// Queues two copies per server: the batch file and the shared VBScript.
				psExec.addThread(saveFolder, serverInfo, "XCOPY /V /Y /H \"" + sourceServerPath + "\\Disk1\\instData\\VM\\backupcheck_"
						+ server + ".bat\" \"" + commonAbsoluteInstallerRoot + "\\\"");
				psExec.addThread(saveFolder, serverInfo, "XCOPY /V /Y /H \"" + sourceServerPath + "\\Disk1\\instData\\VM\\lockcheck.vbs\" \""
						+ commonAbsoluteInstallerRoot + "\\\"");

			}
		}
	}
	
	/**
	 * cleans up local files
	 * 
	 * @param servers
	 * @param saveFolder
	 * @param commonAbsoluteInstallerRoot
	 * @param psExec
	 */
	public void clean(List<String[]> servers, String saveFolder, String commonAbsoluteInstallerRoot, ProcessPSExec psExec)
	{
		// Deletes the local helper and result files and queues remote deletion of each server's
		// three batch files. A null list limits this to the shared VBScript files.
		IOUtil.deleteFile(new File(saveFolder, "\\hashcheck.vbs"));
		IOUtil.deleteFile(new File(saveFolder, "\\lockcheck.vbs"));
		IOUtil.deleteFile(new File(saveFolder, "\\backupcomplete.vbs"));
		if(servers != null)
		{
			for (String[] serverInfo : servers) {
				if (serverInfo != null) {
					String server = serverInfo[1];
					
					File hashFile = new File(saveFolder, "\\hash_" + server + ".txt");
					IOUtil.deleteFile(hashFile);
					hashFile = new File(saveFolder, "\\hashcheck_" + server + ".bat");
					IOUtil.deleteFile(hashFile);
					psExec.addThread(saveFolder, serverInfo, "DEL /Q \"" + commonAbsoluteInstallerRoot
							+ "\\hashcheck_" + server + ".bat\"");
					
					File logFile = new File(saveFolder, "\\locked_" + server + ".txt");
					IOUtil.deleteFile(logFile);
					psExec.addThread(saveFolder, serverInfo, "DEL /Q \"" + commonAbsoluteInstallerRoot + "\\backupcheck_"
							+ server + ".bat\"");
					
					File backupcompleteFile = new File(saveFolder, "\\" + server + "_version.txt");
					IOUtil.deleteFile(backupcompleteFile);
					backupcompleteFile = new File(saveFolder, "\\backupcomplete_" + server + ".bat");
					IOUtil.deleteFile(backupcompleteFile);
					psExec.addThread(saveFolder, serverInfo, "DEL /Q \"" + commonAbsoluteInstallerRoot + "\\backupcomplete_"
							+ server + ".bat\"");
				}
			}
		}
	}
	
	/**
	 * Cleans up local server
	 * @param saveFolder
	 * @param commonAbsoluteInstallerRoot
	 * @param psExec
	 */
	public void cleanLocal(String saveFolder, String commonAbsoluteInstallerRoot, ProcessPSExec psExec)
	{
		// Local counterpart of clean, for files labelled localhost.
		IOUtil.deleteFile(new File(saveFolder, "\\lockcheck.vbs"));
		IOUtil.deleteFile(new File(saveFolder, "\\backupcomplete.vbs"));
					
		File logFile = new File(saveFolder, "\\locked_localhost.txt");
		IOUtil.deleteFile(logFile);

		File backupcompleteFile = new File(saveFolder, "\\localhost_version.txt");
		IOUtil.deleteFile(backupcompleteFile);

		backupcompleteFile = new File(saveFolder, "\\backupcomplete_localhost.bat");
		IOUtil.deleteFile(backupcompleteFile);
		
	}
	
	
	/**
	 * Compares the size of the installer files copied to each server with the local ones and returns true if all match
	 * 
	 * @param servers
	 * @param extractorDir
	 * @param sourceServerPath
	 * @param commonAbsoluteInstallerRoot
	 * @param installDir
	 * @return
	 * @throws ConfigException
	 */
	public boolean checkHash(ProcessPSExec psExec, List<String[]> servers, String extractorDir, String sourceServerPath,
			String commonAbsoluteInstallerRoot, String installDir) throws ConfigException {
		// Works in this order: write and send the hash, lock and backup-complete scripts, measure
		// the local size, wait 20 seconds, run each server's hash script, then await and compare
		// every result.
		boolean hashMatch = true;
		File hashCheckVBS = new File(extractorDir, "hashcheck.vbs");
		if (hashCheckVBS.exists()) {
			hashCheckVBS.delete();
		}
		writeFile(hashCheckVBS, getHashVBS());

		for (String[] serverInfo : servers) {
			if (serverInfo != null) {
				String server = serverInfo[1];

				File hashCheckBat = new File(extractorDir, "hashcheck_" + server + ".bat");
				if (hashCheckBat.exists()) {
					hashCheckBat.delete();
				}
				String text = "cd " + commonAbsoluteInstallerRoot;
				// On the target, the script sizes the source share at sourceServerPath, writes
				// hash_<label>.txt, copies it back to the source VM folder, and deletes its own
				// copies.
				text += "\nhashcheck.vbs " + server + " " + sourceServerPath;
				text += "\nXCOPY /V /Y /H \".\\hash_" + server + ".txt\" \"" + sourceServerPath + "\\Disk1\\instData\\VM\\\"";
				text += "\ndel .\\hash_" + server + ".txt";
				text += "\ndel .\\hashcheck.vbs";
				writeFile(hashCheckBat, text.split("\n"));
				psExec.addThread(extractorDir, serverInfo, "XCOPY /V /Y /H \"" + sourceServerPath + "\\Disk1\\instData\\VM\\hashcheck_"
						+ server + ".bat\" \"" + commonAbsoluteInstallerRoot + "\\\"");
				psExec.addThread(extractorDir, serverInfo, "XCOPY /V /Y /H \"" + sourceServerPath + "\\Disk1\\instData\\VM\\hashcheck.vbs\" \""
						+ commonAbsoluteInstallerRoot + "\\\"");
			}
		}
		
		// The lock-check and backup-complete scripts are only sent here. checkServerFileLock and
		// checkBackupComplete run them without sending them, so this method must come first.
		sendLockBat(psExec, servers, extractorDir, installDir, sourceServerPath, commonAbsoluteInstallerRoot);
		sendBackupCompleteBat(psExec, servers, extractorDir, installDir, sourceServerPath, commonAbsoluteInstallerRoot);

		// Local total from HashChecker over the folder above DISK1. It is compared as a plain long
		// with each server's reported number.
		File rootFile = getRoot(new File(extractorDir));
		long hashSize = HashChecker.getFileSizes(rootFile);			
		InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO, "jumpoff size=" + hashSize);
		try {
			// Fixed 20-second pause between queuing the copies and queuing the runs.
			Thread.sleep(20000);
		} catch (Exception e) {
		}

		for (String[] serverInfo : servers) {
			if (serverInfo != null) {

				String server = serverInfo[1];

				File logFile = new File(extractorDir, "\\hash_" + server + ".txt");
				// A stale result is removed before the run is queued, so the wait below only ends
				// on this round's file.
				IOUtil.deleteFile(logFile);
				psExec.addThread(extractorDir, serverInfo, "CMD /C \"" + commonAbsoluteInstallerRoot + "\\hashcheck_"
						+ server + ".bat\"");
			}
		}
		ListenerProcessor.getInstance().clearFailedServers();
		for (String[] serverInfo : servers) {
			if (serverInfo != null) {
				String server = serverInfo[1];

				File hashFile = new File(extractorDir, "\\hash_" + server + ".txt");
				int count = 0;
				while (!hashFile.exists()) {
					count++;
					try {
						Thread.sleep(1000);
						InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO, "Wait Count " + count);
					} catch (Exception e) {
					}
					if (count > 240) {
						throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Cannot complete file check test");
					}
				}
				// matchHash is called first so each server's reply is read and logged even after a
				// mismatch.
				hashMatch = matchHash(hashFile, hashSize, server) && hashMatch;
				ListenerProcessor.getInstance().addFailedServer(server);
				InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO,
						"server: " + server + " copy hash matches=" + hashMatch);
				IOUtil.deleteFile(hashFile);
			}
		}
		return hashMatch;
	}
	
	/**
	 * gets locked files from log file. 
	 * 
	 * @param backuplog
	 * @return
	 * @throws ConfigException
	 */
	private static String getLockedFiles(File backuplog) throws ConfigException {
		// Pauses five seconds before reading the copied report.
		try {
			Thread.sleep(5000);
		} catch (Exception e) {
		}

		String text = null;

		text = IOUtil.readStringFromFile(backuplog);

		InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO, "Locked Files: ");
		InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO, text);
		// A report that is blank apart from spaces and line breaks gives null.
		String newText = text.replace('\n', ' ').replace('\r', ' ').trim();
		Map<String, Integer> map = new HashMap<String, Integer>();
		Map<String, List<String>> pathMap = new HashMap<String, List<String>>();

		StringBuilder stringBuild = new StringBuilder();
		if (newText.length() > 0) {
			// Line breaks become commas so the text splits into one entry per line. Entries are
			// then grouped by their lower-cased parent folder.
			newText = text.replace('\n', ',').replace('\r', ',').trim();
			String[] files = newText.split(",");
			for (String path : files) {
				// Blank entries and any naming the script's scratch folder are dropped. The script
				// writes that scratch path for a folder it could not move, so such folder reports
				// never reach the result.
				if ((path != null) && (path.trim().length() > 0) && (!path.contains("qwertyuiop1234567890"))) {
					File file = new File(path);
					// Entries with no parent, such as the "." the batch file writes first, are
					// skipped.
					if (file.getParentFile() == null) {
						continue;
					}
					String filePath = file.getParentFile().getAbsolutePath().toLowerCase();
					Integer count = map.get(filePath);
					if (count == null) {
						count = 0;
					}
					Integer integer = count;
					count = count + 1;
					List<String> paths = pathMap.get(filePath);
					if (paths == null) {
						paths = new ArrayList<String>();

					}
					paths.add(path);
					map.put(filePath, count);
					pathMap.put(filePath, paths);
				}
			}
			// A folder with more than three entries is reported once, by its lower-cased path;
			// otherwise each entry appears as written. Example: four files in C:\App\Bin give
			// "c:\app\bin", while two give both full paths. Output order follows HashMap iteration
			// and is not fixed.
			for (String newPath : map.keySet()) {
				Integer count = map.get(newPath);
				if ((count != null) && (count.intValue() > 3)) {
					stringBuild.append(newPath);
					stringBuild.append("\n");
				} else {
					List<String> pathList = pathMap.get(newPath);
					for (String exactPath : pathList) {
						stringBuild.append(exactPath);
						stringBuild.append("\n");
					}
				}
			}
			// Only text containing a colon, as in a drive-letter path, counts as a report.
			// Anything else gives null.
			if (stringBuild.toString().contains(":")) {
				return stringBuild.toString();
			}
			return null;
		}
		return null;
	}
	
	/**
	 * gets root of system
	 * @param extractorDir
	 * @return
	 */
	private static File getRoot(File extractorDir) {
		// Walks up to the nearest folder named DISK1 in any letter case and returns its parent.
		// Example: C:\inst\Disk1\instData\VM gives C:\inst.
		File file = extractorDir;
		while (!"DISK1".equalsIgnoreCase(file.getName())) {
			file = file.getParentFile();
			if (file == null) {
				file = extractorDir;
			}
		}
		return file.getParentFile();
	}
	
	/**
	 * Copies the installer helper, ClusterInstall and cluster properties to the given server
	 * 
	 * @param extractorDir
	 * @param server
	 * @throws ConfigException
	 */
	public void triggerClusterHelperCopy(ProcessPSExec psExec, String server, String extractorDir, String sourceServerPath, 
			String commonAbsoluteInstallerRoot) throws ConfigException {
		if (server != null) {
			// The full server entry is looked up because psExec takes it to reach the target. An
			// unknown name only logs a warning.
			String[] serverInfo = ClusterInstallHandler.getInstance().getServer(server);
			if (serverInfo != null) {
				// Recorded before anything is queued, so triggerRemainingClusterHelperCopy skips
				// this server even if a later step throws.
				serverClusterList.add(server);
				File upgradeBat = new File(extractorDir, "copyupgradereader.bat");
				if (upgradeBat.exists()) {
					upgradeBat.delete();
				}
				// The script first removes the target's Merge_Modules and Disk1 folders under the
				// installer root. It then copies the helper executable, cps.properties, two
				// merge-module archives, ClusterInstall.xml and propertyvalues.xml from the source
				// share.
				String text = "RD /Q /S " + commonAbsoluteInstallerRoot + "\\Merge_Modules\nRD /Q /S "
						+ commonAbsoluteInstallerRoot + "\\Disk1";
				text += "\nXCOPY /V /Y /H \"" + sourceServerPath + "\\Disk1\\instData\\VM\\installerhelper.exe\" \""
						+ commonAbsoluteInstallerRoot + "\\Disk1\\instData\\VM\\\"";
				text += "\nXCOPY /V /Y /H \"" + sourceServerPath + "\\Disk1\\instData\\VM\\cps.properties\" \""
						+ commonAbsoluteInstallerRoot + "\\Disk1\\instData\\VM\\\"";
				text += "\nXCOPY /V /Y /H \"" + sourceServerPath + "\\Merge_Modules\\750_origs.zip\" \""
						+ commonAbsoluteInstallerRoot + "\\Merge_Modules\\\"";
				text += "\nXCOPY /V /Y /H \"" + sourceServerPath + "\\Merge_Modules\\Flash_Media_Gateway.iam.zip\" \""
						+ commonAbsoluteInstallerRoot + "\\Merge_Modules\\\"";
				text += "\nXCOPY /V /Y /H \"" + sourceServerPath + "\\Disk1\\instData\\VM\\ClusterInstall.xml\" \""
						+ commonAbsoluteInstallerRoot + "\\Disk1\\instData\\VM\\\"";
				text += "\nXCOPY /V /Y /H \"" + sourceServerPath + "\\Disk1\\instData\\VM\\propertyvalues.xml\" \""
						+ commonAbsoluteInstallerRoot + "\\Disk1\\instData\\VM\\\"";
				writeFile(upgradeBat, text.split("\n"));
				psExec.addThread(extractorDir, serverInfo, "XCOPY /V /Y /H \"" + sourceServerPath + "\\Disk1\\instData\\VM\\copyupgradereader.bat\" \""
						+ commonAbsoluteInstallerRoot + "\\\"");
				try {
					// This ten-second pause is the only thing separating the queued copy of the
					// script from the queued run of it.
					Thread.sleep(10000);
				} catch (Exception e) {
				}
				psExec.addThread(extractorDir, serverInfo, "CMD /C \"" + commonAbsoluteInstallerRoot
						+ "\\copyupgradereader.bat\"");
				InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO, "Copy to server: " + server);
			} else {
				InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.WARNING,
						"Warning: Cannot locate information for server: " + server);
			}
		}
	}
	
	/**
	 * write file
	 * 
	 * @param file
	 * @param strings
	 * @throws ConfigException
	 */
	private static void writeFile(File file, String[] strings) throws ConfigException {
		PrintWriter printWriter = null;
		// Any old file is deleted first. Each string has embedded line breaks turned into spaces
		// and is trimmed, and blank strings are skipped, so the VBScript loses its indentation but
		// keeps its lines.
		if (file.exists()) {
			file.delete();
		}
		try {
			printWriter = new PrintWriter(file);
			for (String string : strings) {
				string = string.replace('\n', ' ').trim();
				if ((string != null) && (string.length() > 0)) {
					printWriter.println(string);
				}
			}
		} catch (Exception ex) {
			// Failures while opening or writing are wrapped with the file's path, and the writer
			// is closed either way.
			throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, ex, new Object[] { file.getAbsolutePath() });
		} finally {
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
	
	/**
	 * Parses the server's reply as a number after removing line breaks and compares it with the
	 * local total. An unreadable reply is logged, and 0 is used in the comparison. Example: reply
	 * "1048576\r\n" against 1048576 gives true.
	 */
	private boolean matchHash(File hashFile, long hash, String server) {
		long value = 0l;
		try {
			String text = IOUtil.readStringFromFile(hashFile);
			text = text.replace("\n", "").replace("\r", "");
			InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.INFO, "Server " + server + " size= " + text);
			value = Long.parseLong(text);
		} catch (Exception e) {
			InstallLogger.getInstance().log(ClusterInstallHandler.class, Level.SEVERE, e);
		}
		return (value == hash);
	}
	
	private boolean checkBackUpComplete(File backupFile, File installedVersionFile)
	{
		if(!backupFile.exists())
		{
			return true;
		}
		try
		{
			Properties oldVersionProps = loadPropertyFile(backupFile);
			Properties newVersionProps = loadPropertyFile(installedVersionFile);
			String oldVersion = oldVersionProps.getProperty("package");
			String newVersion = newVersionProps.getProperty("package");
			String[] oldVersions = oldVersion.split("\\.");
			String[] newVersions = newVersion.split("\\.");
			return (oldVersions[0].equals(newVersions[0]) && oldVersions[1].equals(newVersions[1]) && oldVersions[2].equals(newVersions[2]) && oldVersions[3].equals(newVersions[3]));
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	/*************************
	 * VBS scripts sent to the targets to list locked files and to sum the size of the installer files
	 *************************/
	private static String[] getLockedFilesVBS() {
		
		// Target-side script, run with a label, an install folder and a scratch-folder parent. It
		// creates a scratch folder, then walks the tree skipping logs, content, the two uninstall
		// folders and the scratch folder itself. Each file and folder is moved into the scratch
		// folder and straight back. A file that cannot be moved is written to locked_<label>.txt
		// under its own path, and a folder under its would-be scratch path.
		return new String[] {
				"'Write out files that are locked   parameters: servername, rootpath",
				"Dim objFSO, objFolder, colFiles, objSubFolder, objSubFile,objTempFolder",
				"Dim objFileSystem, objOutputFile, tempFolder, tempName",
				"Dim strOutputFile, serverName, rootPath, strFolder, strTempFolder",
				"Set objArgs = WScript.Arguments",
				"serverName = objArgs.Item(0)",
				"strOutputFile = \".\\locked_\" + serverName + \".txt\"",
				"strFolder = objArgs.Item(1)",
				"strTempFolder = objArgs.Item(2)",
				"Set objFSO = CreateObject(\"Scripting.FileSystemObject\")",
				"Set objFolder = objFSO.GetFolder(strFolder)",
				"Set colFiles = objFolder.Files",
				
				"tempName = \"qwertyuiop1234567890\"",
				"tempFolder = strTempFolder + \"\\\" + tempName",				
			
				"Set objTempFolder = objFSO.CreateFolder(tempFolder)",
				
				"Set objFileSystem = CreateObject(\"Scripting.fileSystemObject\")",
				
				"If objFileSystem.FileExists(strOutputFile) Then",               
				"	objFileSystem.DeleteFile(strOutputFile)",
				"End If",                                            
				
				"Set objOutputFile = objFileSystem.CreateTextFile(strOutputFile, TRUE)",
				
				"For Each File in colFiles",
				"	set objFile = objFSO.GetFile(strFolder & \"\\\" & File.Name)",
				"Next",
				 "scanSubFolders (objFolder)",
				 "Set objNewTempFolder = CreateObject(\"Scripting.FileSystemObject\")",				
				 "objNewTempFolder.DeleteFolder(objTempFolder.path)",
				"Sub scanSubFolders(objFolder)",
				"	Set colFolders = objFolder.SubFolders",
			
				"	Dim nm, path, parentFolder",
				"	Set colFiles = objFolder.Files",
				"	For Each objFile in Colfiles",
				"		lockedFiles (objFile)",
				"	Next",
				"	For Each objSubFolder In colFolders",
				"		nm = objSubFolder.Name",
				"		path = objSubFolder.Path",
				"		parentFolder = objSubFolder.ParentFolder",
				"		If lcase(objSubFolder.Name) = \"logs\" Then",
				"		ElseIf lcase(objSubFolder.Name) = \"uninstall_adobe connect\" Then",
				"		ElseIf lcase(objSubFolder.Name) = \"uninstall_adobe acrobat connect pro\" Then",
				"		ElseIf lcase(objSubFolder.Name) = \"content\" Then",
				"		ElseIf lcase(objSubFolder.Name) = tempName Then",
				"		Else ",
				"			scanSubFolders (objSubFolder)",
				"			lockedFolders nm, path, parentFolder",
				"		End If",
				"	Next",
				"End Sub",
				"Sub lockedFolders(nm, path, parentFolder)",
				"	On Error Resume Next",
				"	Dim oldPath",
				"	Set objTest = CreateObject(\"Scripting.FileSystemObject\")",
				"	oldPath = objTempFolder.path + \"\\\" + nm",                               
				"   objTest.MoveFolder path, objTempFolder.path + \"\\\"",
				"	Set filesys = CreateObject(\"Scripting.FileSystemObject\") ",
				"	If filesys.FolderExists(oldPath) Then",                         
				"			objTest.MoveFolder oldPath, parentFolder +\"\\\"",
				"	Else",
				"			objOutputFile.WriteLine(oldPath)",	
				"	End If",					
				"End Sub",
				"Sub lockedFiles(objFile)",
				                           
				"	On Error Resume Next",
				"	Dim parentFolder, nm, path, oldPath",
				"	Set objTest = CreateObject(\"Scripting.FileSystemObject\")",
				"	nm = objFile.name",
				"	path = objFile.path",
				"	Set parentFolder = objFile.ParentFolder",
				"   objTest.MoveFile path, objTempFolder.path + \"\\\"",
				"	Set filesys = CreateObject(\"Scripting.FileSystemObject\") ",
				"	If filesys.FileExists(objTempFolder.path + \"\\\" + nm) Then",                               
				"			oldPath = objTempFolder.path + \"\\\" + nm",
				"			objTest.MoveFile oldPath, parentFolder +\"\\\"",
				"	Else",
				"			objOutputFile.WriteLine(path)",	
				"	End If",					
				
				"End Sub",


				"Set objFileSystem = Nothing",
				"objOutputFile.Close",	
				 "WScript.Quit(0)"
		};
	}
	
	/**
	 * Target-side script, run with a label and a root folder. Across the whole tree it totals the
	 * sizes of clusterinstall.xml, cps.properties, install.exe, mediaid.properties,
	 * propertyvalues.xml, every .zip file, and every file under any folder named working. It
	 * writes the single total to hash_<label>.txt in its current folder. Names are compared in
	 * lower case, so letter case does not matter.
	 */
	private static String[] getHashVBS() {
		return new String[] {
			"'Keep a size count for comparison   parameters: servername, rootpath",
			"Dim objFSO, objFolder, colFiles, objSubFolder, objSubFile",
			"Dim objFileSystem, objOutputFile",
			"Dim strOutputFile, serverName, rootPath, totalsize",
			"totalsize = 0",
			"Set objArgs = WScript.Arguments",
			"serverName = objArgs.Item(0)",
			"strOutputFile = \".\\hash_\" + serverName + \".txt\"",
			"strFolder = objArgs.Item(1)",
			"Set objFSO = CreateObject(\"Scripting.FileSystemObject\")",
			"Set objFolder = objFSO.GetFolder(strFolder)",
			"Set colFiles = objFolder.Files",
			"Set objFileSystem = CreateObject(\"Scripting.fileSystemObject\")",
			"If objFileSystem.FileExists(strOutputFile) Then",
			"	objFileSystem.DeleteFile(strOutputFile)",
			"End If",                                            
			
			"Set objOutputFile = objFileSystem.CreateTextFile(strOutputFile, TRUE)",
			
			"For Each File in colFiles",
			"	set objFile = objFSO.GetFile(strFolder & \"\\\" & File.Name)",
			"Next",
			"scanSubFolders (objFolder)",
			"objOutputFile.WriteLine(totalsize)",			
			"Sub scanSubFolders(objFolder)",				
			"	Set colFolders = objFolder.SubFolders",			
			"	Dim nm, path, parentFolder, size",			
			"	size = 0",
			"	nm = objFolder.Name",
			"	path = objFolder.Path",
			"	parentFolder = objFolder.ParentFolder",
			"	Set colFiles = objFolder.Files",
			"	For Each objFile in Colfiles",
			"		If lcase(objFile.Name) = \"clusterinstall.xml\" OR _",
			"			lcase(objFile.Name) = \"cps.properties\" OR _",
			"			lcase(objFile.Name) = \"install.exe\" OR _",
			"			lcase(objFile.Name) = \"mediaid.properties\" OR _",
			"			lcase(Right(objFile.Name,3)) = \"zip\" OR _",
			"			lcase(objFile.Name) = \"propertyvalues.xml\" Then",
			"			size = size + objFile.Size",
			"		End IF",
			"	Next",
			"	totalsize = size + totalsize",
			"	For Each objSubFolder In colFolders",
			"		If lcase(objSubFolder.Name) = \"working\" Then",
			"			scanWorkingSubFolders(objSubFolder)",
			"		Else",
			"			scanSubFolders (objSubFolder)",
			"		End If",
			"	Next",
			"End Sub",
			"Sub scanWorkingSubFolders(objFolder)",				
			"	Set colFolders = objFolder.SubFolders",			
			"	Dim nm, path, parentFolder, size",			
			"	size = 0",
			"	nm = objFolder.Name",
			"	path = objFolder.Path",
			"	parentFolder = objFolder.ParentFolder",
			"	Set colFiles = objFolder.Files",
			"	For Each objFile in Colfiles",
			"			size = size + objFile.Size",
			"	Next",
			"	totalsize = size + totalsize",
			"	For Each objSubFolder In colFolders",
			"		scanWorkingSubFolders (objSubFolder)",
			"	Next",
			"End Sub",
			"Set objFileSystem = Nothing",
			"objOutputFile.Close",	
			"WScript.Quit(0)"
			};
	}
	
	private Properties loadPropertyFile(File path)
	    throws IOException
	  {
	    Properties props = new Properties();
	    InputStream is = null;
	    // Opens the file through a file URL and always closes the stream. Read errors reach the
	    // caller as IOException.
	    URL url = path.toURI().toURL();
	    try
	    {
	      is = url.openStream();
	      props.load(is);
	    }
	    finally
	    {
	      if (is != null)
	      {
	        is.close();
	        is = null;
	      }
	    }
	    return props;
	  }
	
	/**
	 * Walks up to the nearest folder named disk1 in any letter case and returns
	 * Merge_Modules/installedversion.properties beside it. Example: C:\inst\Disk1\instData gives
	 * C:\inst\Merge_Modules\installedversion.properties.
	 */
	public static File getInstallVersionFile(File extractorDir) throws ConfigException {
		File root = extractorDir;
		while (!root.getName().equalsIgnoreCase("disk1")) {
			root = root.getParentFile();
		}
		root = root.getParentFile();
		return new File(root, "Merge_Modules/installedversion.properties");
	}
	
	public String getServerType(String serverName)
	{
		// The role map lives only in memory and may differ from the XML installserver value that
		// getInstallType reads.
		return serverTypeMap.get(serverName);
	}
	
	public void addType(String server, String type) {
		// Overwrites any earlier role for the server without touching the XML.
		serverTypeMap.put(server, type);
	}
	
}
