/*
 * Finds which build the viewer content in an output directory reflects and, when ViewerMap has
 * upgrade info for that build, swaps in a patched viewer.swf and records the new build in
 * data/viewer.xml. The constructor parses viewer.xml, keeping the document and its root element,
 * and resolves presenterBuild. requiresUpgrade must run before upgradeViewer, because only it
 * fills the upgradeInfo field that upgradeViewer and updateVersion read for the "file" and "build"
 * keys. updateVersion changes the root element held since construction and writes the whole
 * document back.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class ContentPatcher {
	private static final Logger logger = LogManager.getLogger(ContentPatcher.class);
	private Element presenterInfo;
	private Document presenterDoc;
	private File outputDir;
	private File presenterData;
	private String presenterBuild;
	private HashMap<String, String> upgradeInfo = new HashMap<String, String>();
	
	/**
	 * Helps verify whether viewer.swf is of a compatible version to work
	 * with the ACP release - and if not patches it.
	 * 
	 * @param outputPath Directory in which viewer.swf is located
	 * @throws Exception
	 */
	public ContentPatcher(File outputPath) throws Exception {
		outputDir = outputPath;
		
		// Resolves to <outputPath>/data/viewer.xml; parsing it below fails if it does not exist.
		presenterData =
			new File(outputPath + System.getProperty("file.separator") + 
				"data", "viewer.xml");
		
		if (presenterData == null) {
			throw new FileNotFoundException();
		}
		
		// Parse the file looking for the version number
		// of Presenter that it shows:
		SAXBuilder builder = SAXParserFactory.getSAXBuilder();
		try {
			presenterDoc = builder.build(presenterData);
			presenterInfo = presenterDoc.getRootElement();
	
			presenterBuild = presenterInfo.getAttributeValue("buildNum");
			ViewerMap viewerinfo = ViewerMap.INSTANCE;
			// This local map shadows the field and only decides the force-build case; the field
			// stays empty until requiresUpgrade fills it.
			HashMap<String, String> upgradeInfo = viewerinfo.getUpgradeInfo(presenterBuild);
			//force a specific build  
			if(upgradeInfo != null && upgradeInfo.get("force-build") != null){
				presenterBuild = upgradeInfo.get("force-build");			
			} else {
				String viewerPatch = presenterInfo.getAttributeValue("viewerPatch");
				if (viewerPatch != null) {
					presenterBuild = viewerPatch;
					if (logger.isDebugEnabled()){
						logger.debug("ContentPatcher: Content previously patched, checking for uprades to Presenter version " + presenterBuild);
					}
					
				} else {
					presenterBuild = presenterInfo.getAttributeValue("buildNum");
					if (logger.isDebugEnabled()){
						
					    logger.debug("ContentPatcher: Checking for uprades to Presenter version " + presenterBuild);
					}
				}
			}	
		
		} catch (Exception e) {
			logger.error("ContentPatcher: Error parsing " + presenterData + " " + e);
			throw e;
		}
	}
	

	
	public boolean requiresUpgrade() throws Exception {
		long upgradeCheckTimeStart = System.currentTimeMillis();
		ViewerMap viewerinfo = ViewerMap.INSTANCE;
		// Any non-null upgrade info for the resolved build means an upgrade is needed, with one
		// exception below.
		upgradeInfo = viewerinfo.getUpgradeInfo(presenterBuild);
		if (logger.isDebugEnabled()){
			
		    logger.debug("ContentPatcher: Found the following upgrade info: " + upgradeInfo);
		}
		if (upgradeInfo != null) {
			String viewerPatch = presenterInfo.getAttributeValue("viewerPatch");
            // Content already patched to the forced build is left alone. For example, viewerPatch
            // "9.2" and force-build "9.2" (case ignored) returns false.
            if(viewerPatch != null && viewerPatch.equalsIgnoreCase(upgradeInfo.get("force-build"))){
            	
            	logger.debug("ContentPatcher: No need to upgrade (fb)"+ presenterData + "shows build : " + presenterBuild );
            	return false;
            }
			logger.info("ContentPatcher: Need to upgrade " + presenterData + " shows build : " + presenterBuild );
			if (logger.isDebugEnabled()){
			    logger.debug("ContentPatcher: " + (System.currentTimeMillis() - upgradeCheckTimeStart) + "ms to check for upgrade");
			}
			return true;
		} else {
			if (logger.isDebugEnabled()){
				logger.debug("ContentPatcher: No need to upgrade "+ presenterData + "shows build : " + presenterBuild );
			    logger.debug("ContentPatcher: " + (System.currentTimeMillis() - upgradeCheckTimeStart) + "ms to check for upgrade");
			}
			return false;
		}
	}
	
	/**
	 * Performs the renaming of the patched viewer.swf and replace it
	 * with the one from presenter
	 * 
	 * @return true if successfully upgraded, false otherwise
	 * @throws Exception
	 */
	public boolean upgradeViewer() throws Exception {
		long upgradeTimeStart = System.currentTimeMillis();
		File backupFile;
		boolean upgraded = false;
		File presenterViewer = new File(outputDir, "viewer.swf");
		// Path of the replacement viewer.swf, taken from the map filled by requiresUpgrade.
		String patchPath = upgradeInfo.get("file");
		logger.info("ContentPatcher: Replacing: " + presenterViewer);
		
		try {
			// With no existing viewer.swf there is nothing to back up, so the patch is copied
			// straight in.
			if (!presenterViewer.exists()) {
				logger.warn("ContentPatcher: File not found: " + presenterViewer);

				// No viewer.swf? Just copy it in
				try {
					if (logger.isDebugEnabled()){
						logger.debug("ContentPatcher: Copying " + patchPath + " to (missing) " + outputDir);
					}
					ShellUtil.copyFile(new File(patchPath), new File(outputDir, "viewer.swf"));
					upgraded = true;
				} catch (Exception e) {
					logger.error("ContentPatcher: Error copying viewer.swf file: " + e.getMessage());
				}

				// If all is well so far set the new version
				// in the viewer.xml file
				if (upgraded == true) {
					updateVersion();
				}
				
				return upgraded;
			}
	
			// The backup is named after the old build, e.g. viewer.swf+9.0 for build "9.0", next
			// to the original.
			backupFile = new File(presenterViewer + "+" + presenterBuild);
			
			presenterViewer.renameTo(backupFile);
			logger.info("ContentPatcher: Replacing viewer.swf with: " + patchPath);
			
			try {
				if (logger.isDebugEnabled()){
					logger.debug("ContentPatcher: Copying " + patchPath + " to " + outputDir);
				}
				ShellUtil.copyFile(new File(patchPath), new File(outputDir, "viewer.swf"));
				upgraded = true;
			} catch (Exception e) {
				logger.error("ContentPatcher: Error copying patch file: " + e.getMessage());
				logger.info("ContentPatcher: " + presenterViewer + "rolled back to previous version");
				// Rename the backup back so the directory keeps the old viewer.swf when the copy
				// fails.
				backupFile.renameTo(new File(outputDir, "viewer.swf"));
				upgraded = false;
			}
	
			if (upgraded == true) {
				// viewer.xml is updated only after the new viewer.swf is in place, so the recorded
				// build matches the file; the backup is deleted only after that.
				updateVersion();
				if (logger.isDebugEnabled()){  
					logger.debug("ContentPatcher: Deleting: " + backupFile);
				}
				backupFile.delete();
				if (logger.isDebugEnabled()){
				    logger.debug("ContentPatcher: " + (System.currentTimeMillis() - upgradeTimeStart) + "ms to upgrade");
				}
			} else {
				return false;
			}
			
			return true;
		} catch (Exception e) {
			logger.warn("ContentPatcher: Unable to patch " + presenterViewer + " :" + e);
			throw e;
		}
	}
	
	/**
	 * Sets the viewer version so Presenter won't attempt to 
	 * upgrade its contents
	 */
	private void updateVersion() {
		if (logger.isDebugEnabled()){
			logger.debug("ContentPatcher: Setting viewerPatch info to " + upgradeInfo.get("build"));
		}
		// Later constructions read this attribute in preference to buildNum, so the patched build
		// is what gets checked next time.
		presenterInfo.setAttribute("viewerPatch", upgradeInfo.get("build"));
		XMLOutputter xmlOutput = new XMLOutputter();
		
		Writer outputFileWriter = null;
		boolean isSuccess = false;
		File backupFile = null;
		try {
			if (logger.isDebugEnabled()){
			    logger.debug("ContentPatcher: Updating viewerPatch info in " + presenterData);
			}
			// Copy viewer.xml first because opening the FileOutputStream below empties the file; a
			// failed write can then be undone.
			backupFile = new File(presenterData.getAbsolutePath() + ".bak");
	        ShellUtil.copyFile(presenterData, backupFile);
			// Written as UTF-8, replacing the whole file with the in-memory document.
			outputFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(presenterData), "UTF-8"));
			xmlOutput.output(presenterDoc, outputFileWriter);
			outputFileWriter.flush();
			isSuccess = true;
		} catch (Exception e) {
			logger.error("ContentPatcher: Could not update XML: " + e);
			return;
		} finally {
			if (outputFileWriter != null) {
				try {
					outputFileWriter.close();
				} catch (IOException e) {
					logger.error("ContentPatcher: Error closing FileWriter: ", e);
				}
			}
			
			// The return in the catch still runs this block, so a failed write restores the
			// original viewer.xml from the copy.
			if (!isSuccess) {
        	    // Restore viewer.xml from the backup
        	    try {
        		     ShellUtil.copyFile(backupFile, presenterData);
        	    } catch(Exception e){
        	    	logger.error("ContentPatcher: Error restoring backup viewer.xml: ", e);
        	    }
            }
			// The .bak copy is removed whether or not the write succeeded.
			backupFile.delete();
		}
	}
	
	/**
	 * @return true if the major version of the presenter build is at least
	 *         the minimum supported one
	 */
	public boolean isSupportedVersion(){
		// Only the part before the first dot counts. For example, "9.0.1" gives 9, which is
		// compared with ConfigProperty.minPresenterVersionSupport. A non-numeric first part makes
		// parseInt throw NumberFormatException.
		String[] version1Array = presenterBuild.split("\\.");
		return Integer.parseInt(version1Array[0]) >= ConfigProperty.minPresenterVersionSupport ? true : false;
				
	}
}
