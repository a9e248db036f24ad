/*
 * Copies the AEM author and publish installation files from the staging tree under
 * USER_INSTALL_DIR\tempBits\AEM\fileset into the folders named by USER_MAGIC_FOLDER_9 (author) and
 * USER_MAGIC_FOLDER_10 (publish). CQInstallationAction is the entry point. For installs whose type
 * is not Hosted it first creates the CQEventPackage folder under USER_MAGIC_FOLDER_5, then runs
 * the author step and the publish step for whichever components are selected. Every path and flag
 * is read through the shared static propertyValuesDataHandler, and the upgrade branches write
 * cqserverversion back through it. On an upgrade, each step asks the running server for its
 * product info over HTTP, then either copies everything or refreshes only conf, jars, license and
 * service wrapper files.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Instances hold no state of their own, so a fresh instance behaves the same as a reused one;
 * everything the methods need comes from the static handler below.
 */
public class InstallAEM {
	
	private final static transient Logger logger = Logger.getLogger(InstallAEM.class.getName());
	/**
	 * Shared by every instance and read again at every use, so a value changed elsewhere between
	 * calls is picked up by the next lookup rather than cached here.
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	/**This method copies files from tempBits to InstallationFolder
	 * @throws Exception 
	 * */ 
	public void CQInstallationAction() throws Exception{

		logger.info("CQInstallationAction method start");
		
		// The check is a substring match, so any install type containing "Hosted" skips the folder
		// creation. The event jar copy at the end of each component step needs this folder, and it
		// tests the same condition.
		if(!propertyValuesDataHandler.getValueForSectionAndCommonName
				("common","CONNECT_INSTALL_TYPE",false).contains("Hosted")) {
			//Create Directory If It Does Not Exist   
			new File((propertyValuesDataHandler.
					getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false))+"/CQEventPackage").mkdirs();
		}
	
	// The two checks are independent, so either, both or neither step runs; when both are selected
	// the author step always finishes before publish starts.
	if(	propertyValuesDataHandler.checkComponents("install_cqauthor"))
		installCQAuthor();
	if(propertyValuesDataHandler.checkComponents("install_cqpub"))
		installCQPublish();
	
	logger.info("CQInstallationAction method end");	
	}
	/** This methods handles  installation of CQ Author **/
	@SuppressWarnings("unused")
	private void installCQAuthor() throws Exception{
		logger.info("installCQAuthor method start");
		
		// Makes sure the author root exists before anything is copied into it; mkdirs also creates
		// any missing parent folders.
		if(!new File((propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common","USER_MAGIC_FOLDER_9",false))).exists()){
			//Create Directory If It Does Not Exist   
			new File((propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common","USER_MAGIC_FOLDER_9",false))).mkdirs();
		}
	
		File srcFile = null;
		File destFile = null;
		// One copier is reused for every copy in this method, and each copy is driven by a freshly
		// built source and destination pair.
		CopyFiles copyFiles = new CopyFiles();
		/**
		 * Copying from temp_bits/dist  to Download folder
		 */
		
		if(!propertyValuesDataHandler.getValueForSectionAndCommonName
				("common","cqAuthor_upgrade",false).contains("true"))
		{
		// Fresh install branch: any cqAuthor_upgrade value that does not contain "true", such as
		// "false", lands here and copies the whole dist folder, then the Cold standby config
		// folder. These staging paths use backslash separators, which File treats as separators
		// only on Windows, while the later checks use forward slashes.
		srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
				+"AEM"+"\\fileset\\dist\\");
		
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common","USER_MAGIC_FOLDER_9",false));
		// The whole dist tree goes into the author root itself, not into a subfolder of it.
		copyFiles.copy(srcFile,destFile);
		
		/**
		 * Copying from temp_bits/build/... to Download folder
		 */
		srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
				+"AEM"+"\\fileset\\build\\Cold standby config\\");
		
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common","USER_MAGIC_FOLDER_9",false) + "\\Cold standby config");
		// The Cold standby config folder keeps its own name as a subfolder of the author root.
		copyFiles.copy(srcFile,destFile);
		
		}
		else
		{
			// Upgrade branch: the old port comes from the cqauthor section. The product info URL
			// is built before the null check, but it is only used once the port is known to be
			// non-null.
			String CQ_Old_Port=propertyValuesDataHandler.getValueForSectionAndCommonName
					("cqauthor","CQ_OLD_PORT",false);
			String cqpassword =propertyValuesDataHandler.getValueForSectionAndCommonName
			("cqauthor","cqadminpassword",false);
			String url="http://localhost:"+CQ_Old_Port+"/system/console/productinfo.txt";
			//query the product version of the running server
			if(CQ_Old_Port !=null)
			{
				// A failure in the decryption, the request or any copy inside this block ends the
				// block without rethrowing. The method then carries on with the license and event
				// jar steps below, so only the upgrade copies and the version setting are skipped.
				try{
						// Sends the request as the admin user with the decrypted stored password
						// and compares the response text by substring. The branch below is taken
						// only when the text lacks the 6.2.0 marker and contains the 5.5.0 marker.
						// For example, a response that names neither version falls to the else
						// branch and records AEM6.2.
						StringBuffer getCQServerVersion =IOUtil.executeGetWithAuth
						(url, "admin",PropertyConstants.decryptProperties(cqpassword));
						//if the old server is CQ 5.5
						if(!getCQServerVersion.toString().contains("Adobe Experience Manager (6.2.0)") 
						&& getCQServerVersion.toString().contains("Adobe CQ5 (5.5.0)"))
						{
						
						/**
						 * Copying from temp_bits/dist  to Download folder
						 */
						
						srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
								"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
										+"AEM"+"\\fileset\\dist\\");
								
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
										"common","USER_MAGIC_FOLDER_9",false));
								// A 5.5 server gets the same full copy as a fresh install: the
								// dist tree into the author root, then Cold standby config as a
								// subfolder.
								copyFiles.copy(srcFile,destFile);
								
								/**
								 * Copying from temp_bits/build/... to Download folder
								 */
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
										"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
										+"AEM"+"\\fileset\\build\\Cold standby config\\");
								
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
										"common","USER_MAGIC_FOLDER_9",false) + "\\Cold standby config");
								// After both copies succeed, cqserverversion in the cqauthor
								// section is set to cq5.5. If a copy throws, the catch below skips
								// that setting.
								copyFiles.copy(srcFile,destFile);
							/**setting the AEM version*/
							propertyValuesDataHandler.setValue("cqauthor", "cqserverversion", "cq5.5");	
						}
						else
						{
							/**setting the AEM version*/
							propertyValuesDataHandler.setValue("cqauthor", "cqserverversion", "AEM6.2");
							/**
							 * update conf folder
							 */
							srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
									+"AEM"+"\\fileset\\dist\\conf");
							// The version is recorded as AEM6.2 before these copies, so it stays
							// set even if a later copy here throws. Only the conf folder, the two
							// jars and license.properties are refreshed from dist, not the whole
							// tree.
							destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_MAGIC_FOLDER_9",false) + "\\conf");
							copyFiles.copy(srcFile,destFile);
							
							srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
									+"AEM"+"\\fileset\\dist\\ConnectAEMEventApp.jar");
							destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_MAGIC_FOLDER_9",false) + "\\ConnectAEMEventApp.jar");
							// The event jar placed here is what the non-Hosted step at the end of
							// this method copies on into CQEventPackage.
							copyFiles.copy(srcFile,destFile);
							srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
									+"AEM"+"\\fileset\\dist\\CQ-author.jar");
							destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_MAGIC_FOLDER_9",false) + "\\CQ-author.jar");
							// The jar keeps the name CQ-author.jar in the author root.
							copyFiles.copy(srcFile,destFile);
							
							srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
									+"AEM"+"\\fileset\\dist\\license.properties");
							destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_MAGIC_FOLDER_9",false) + "\\license.properties");
							// This license file can be replaced later by the quickstart copy when
							// INSTALLER_PROCESSING contains "true".
							copyFiles.copy(srcFile,destFile);
							
							/**Service wrapper files**/
							if(!propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","install_64",false).contains("false"))
								{
								
								// Any install_64 value that does not contain "false", including an
								// empty one, selects the 64bit wrapper files. All four files go
								// into service-wrapper, the publish service files included.
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\64bit\\CQAuthorSvc.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9",false)
										 +"\\service-wrapper\\CQAuthorSvc.conf");
								// Each destination file keeps its source name inside
								// service-wrapper under the author root.
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\64bit\\CQAuthorSvcLicense.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9",false)
										 +"\\service-wrapper\\CQAuthorSvcLicense.conf");
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\64bit\\CQPublishSvc.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9",false)
								  +"\\service-wrapper\\CQPublishSvc.conf");
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\64bit\\CQPublishSvcLicense.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9",false)
								  +"\\service-wrapper\\CQPublishSvcLicense.conf");
								copyFiles.copy(srcFile,destFile);
							}
							else
							{
								// The 32bit branch copies the same four file names from the 32bit
								// staging folder, so the layout in the author folder is the same
								// whichever branch runs.
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\32bit\\CQAuthorSvc.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9",false)
										 +"\\service-wrapper\\CQAuthorSvc.conf");
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\32bit\\CQAuthorSvcLicense.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9",false)
										 +"\\service-wrapper\\CQAuthorSvcLicense.conf");
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\32bit\\CQPublishSvc.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9",false)
								  +"\\service-wrapper\\CQPublishSvc.conf");
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\32bit\\CQPublishSvcLicense.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9",false)
								  +"\\service-wrapper\\CQPublishSvcLicense.conf");
								copyFiles.copy(srcFile,destFile);
							}
						}
					}
				catch(Exception e)
				{
				}
			}
			
		}
		// Runs after both the fresh and the upgrade paths. When INSTALLER_PROCESSING contains
		// "true" and crx-quickstart holds a license.properties, that file is copied up to the
		// author root.
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_PROCESSING",false).contains("true"))
		{
			if(new File(propertyValuesDataHandler.getValueForSectionAndCommonName
					("common","USER_MAGIC_FOLDER_9",false)+"/crx-quickstart/license.properties").exists()){
				srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName
						("common","USER_MAGIC_FOLDER_9",false)+ "/crx-quickstart/license.properties");
				destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName
						("common","USER_MAGIC_FOLDER_9",false)+ "/license.properties");
				copyFiles.copy(srcFile,destFile);
			}
		}
		// Uses the same non-Hosted test as CQInstallationAction, which has already created
		// CQEventPackage, so this step depends on being reached through that method. The jar is
		// copied only if it is present in the author root.
		if(!propertyValuesDataHandler.getValueForSectionAndCommonName
				("common","CONNECT_INSTALL_TYPE",false).contains("Hosted")) {
			if(new File(propertyValuesDataHandler.getValueForSectionAndCommonName
					("common","USER_MAGIC_FOLDER_9",false)+"/ConnectAEMEventApp.jar").exists()){
				srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName
						("common","USER_MAGIC_FOLDER_9",false)+ "/ConnectAEMEventApp.jar");
				destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName
						("common","USER_MAGIC_FOLDER_5",false)+ "/CQEventPackage/ConnectAEMEventApp.jar");
				copyFiles.copy(srcFile,destFile);
			}
		}
		// This end message is reached only when no copy outside the try block has thrown.
		logger.info("installCQAuthor method ends");
	}
	/** This methods handles  installation of CQ Publish **/
	@SuppressWarnings("unused")
	private void installCQPublish() throws Exception{
		logger.info("installCQPublish method start");
		
		
		// Same preparation as the author step, but for the publish root in USER_MAGIC_FOLDER_10.
		if(!new File((propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common","USER_MAGIC_FOLDER_10",false))).exists()){
			//Create Directory If It Does Not Exist   
			new File((propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common","USER_MAGIC_FOLDER_10",false))).mkdirs();
		}
	
		File srcFile = null;
		File destFile = null;
		// As in the author step, one copier instance serves every copy in this method.
		CopyFiles copyFiles = new CopyFiles();
		// The publish step reads the same cqAuthor_upgrade flag as the author step, so both
		// components take the fresh or the upgrade path together.
		if(!propertyValuesDataHandler.getValueForSectionAndCommonName
				("common","cqAuthor_upgrade",false).contains("true"))
		{
		// Fresh publish install: the same dist and Cold standby config copies as the author step,
		// aimed at the publish root.
		srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
		+"AEM"+"\\fileset\\dist\\");
		
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common","USER_MAGIC_FOLDER_10",false));
		copyFiles.copy(srcFile,destFile);
		/**
		 * Copying from temp_bits/build/... to Download folder
		 */
		srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
				+"AEM"+"\\fileset\\build\\Cold standby config\\");
		
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common","USER_MAGIC_FOLDER_10",false) + "\\Cold standby config");
		copyFiles.copy(srcFile,destFile);
		
		}
		else
		{
			// The old port comes from the cqpub section, while the admin password below is read
			// from the cqauthor section, as in the author step.
			String CQ_Old_Port=propertyValuesDataHandler.getValueForSectionAndCommonName
					("cqpub","CQ_OLD_PORT",false);
			String cqpassword =propertyValuesDataHandler.getValueForSectionAndCommonName
			("cqauthor","cqadminpassword",false);
			String url="http://localhost:"+CQ_Old_Port+"/system/console/productinfo.txt";
			//query the product version of the running server
			if(CQ_Old_Port !=null)
			{
				// As in the author step, any exception in this block is caught without rethrowing,
				// and execution continues with the license, event jar and rename steps.
				try{
						// Uses the same marker test as the author step: the cq5.5 branch needs the
						// 5.5.0 text and no 6.2.0 text, and every other response goes to the
						// AEM6.2 branch.
						StringBuffer getCQServerVersion =IOUtil.executeGetWithAuth
						(url, "admin",PropertyConstants.decryptProperties(cqpassword));
						//if the old server is CQ 5.5
						if(!getCQServerVersion.toString().contains
								("Adobe Experience Manager (6.2.0)") && 
								getCQServerVersion.toString().contains
								("Adobe CQ5 (5.5.0)"))
						{
						/**
						 * Copying from temp_bits/dist  to Download folder
						 */
						
						srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
								"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
								+"AEM"+"\\fileset\\dist\\");
								
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
										"common","USER_MAGIC_FOLDER_10",false));
								// The 5.5 path repeats the fresh install copies into the publish
								// root, then records cq5.5 in the cqpub section.
								copyFiles.copy(srcFile,destFile);
								
								/**
								 * Copying from temp_bits/build/... to Download folder
								 */
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
										"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
										+"AEM"+"\\fileset\\build\\Cold standby config\\");
								
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
										"common","USER_MAGIC_FOLDER_10",false) + "\\Cold standby config");
								copyFiles.copy(srcFile,destFile);
							/**setting the AEM version*/
							propertyValuesDataHandler.setValue("cqpub", "cqserverversion", "cq5.5");	
						}
						else
						{
							/**setting the AEM version*/
							propertyValuesDataHandler.setValue("cqpub", "cqserverversion", "AEM6.2");
							/**
							 * update conf folder
							 */
							srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
									+"AEM"+"\\fileset\\dist\\conf");
							// For the AEM6.2 path the version is written to the cqpub section
							// first, then conf, the event jar, the author jar and the license file
							// are refreshed.
							destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_MAGIC_FOLDER_10",false) + "\\conf");
							copyFiles.copy(srcFile,destFile);
							
							srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
									+"AEM"+"\\fileset\\dist\\ConnectAEMEventApp.jar");
							destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_MAGIC_FOLDER_10",false) + "\\ConnectAEMEventApp.jar");
							copyFiles.copy(srcFile,destFile);
							
							srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
									+"AEM"+"\\fileset\\dist\\CQ-author.jar");
							destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_MAGIC_FOLDER_10",false) + "\\CQ-author.jar");
							// The publish root receives the jar under the author name. The rename
							// step at the end of this method turns a CQ-Author.jar into
							// CQ-publish.jar.
							copyFiles.copy(srcFile,destFile);
							
							srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_INSTALL_DIR",false)+ "\\tempBits\\"
									+"AEM"+"\\fileset\\dist\\license.properties");
							destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","USER_MAGIC_FOLDER_10",false) + "\\license.properties");
							copyFiles.copy(srcFile,destFile);
							
							/**Service wrapper files**/
							if(!propertyValuesDataHandler.getValueForSectionAndCommonName(
									"common","install_64",false).contains("false"))
								{
								
								// The service wrapper selection works the same way as in the
								// author step: any install_64 value without "false" picks 64bit,
								// and all four configuration files are copied.
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\64bit\\CQAuthorSvc.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10",false)
										 +"\\service-wrapper\\CQAuthorSvc.conf");
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\64bit\\CQAuthorSvcLicense.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10",false)
										 +"\\service-wrapper\\CQAuthorSvcLicense.conf");
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\64bit\\CQPublishSvc.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10",false)
								  +"\\service-wrapper\\CQPublishSvc.conf");
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\64bit\\CQPublishSvcLicense.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10",false)
								  +"\\service-wrapper\\CQPublishSvcLicense.conf");
								copyFiles.copy(srcFile,destFile);
							}
							else
							{
								// The 32bit set, with the same four names under service-wrapper in
								// the publish root.
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\32bit\\CQAuthorSvc.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10",false)
										 +"\\service-wrapper\\CQAuthorSvc.conf");
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\32bit\\CQAuthorSvcLicense.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10",false)
										 +"\\service-wrapper\\CQAuthorSvcLicense.conf");
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\32bit\\CQPublishSvc.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10",false)
								  +"\\service-wrapper\\CQPublishSvc.conf");
								copyFiles.copy(srcFile,destFile);
								srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR",false)+
										"\\tempBits\\"+"AEM"+
										"\\fileset\\build\\service-wrapper\\32bit\\CQPublishSvcLicense.conf");
										
								destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10",false)
								  +"\\service-wrapper\\CQPublishSvcLicense.conf");
								copyFiles.copy(srcFile,destFile);
							}
						}
					}
				catch(Exception e)
				{
				}
			}
			
		}
		// Same quickstart license step as the author step, applied to the publish root.
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_PROCESSING",false).contains("true"))
		{
			if(new File(propertyValuesDataHandler.getValueForSectionAndCommonName
					("common","USER_MAGIC_FOLDER_10",false)+"/crx-quickstart/license.properties").exists()){
				srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName
						("common","USER_MAGIC_FOLDER_10",false)+ "/crx-quickstart/license.properties");
				destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName
						("common","USER_MAGIC_FOLDER_10",false)+ "/license.properties");
						
				copyFiles.copy(srcFile,destFile);
			}
		}
		// Same event jar step as the author step. Both components write to the same CQEventPackage
		// path, so when both run, the publish copy is the last one written there.
		if(!propertyValuesDataHandler.getValueForSectionAndCommonName
				("common","CONNECT_INSTALL_TYPE",false).contains("Hosted")) {
			if(new File(propertyValuesDataHandler.getValueForSectionAndCommonName
					("common","USER_MAGIC_FOLDER_10",false)+"/ConnectAEMEventApp.jar").exists()){
				srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName
						("common","USER_MAGIC_FOLDER_10",false)+ "/ConnectAEMEventApp.jar");
				destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName
						("common","USER_MAGIC_FOLDER_5",false)+ "/CQEventPackage/ConnectAEMEventApp.jar");
				copyFiles.copy(srcFile,destFile);
			}
		}
		//Rename CQ-Author.jar to CQ-publish.jar
		if(new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common","USER_MAGIC_FOLDER_10",false)+"/CQ-Author.jar").exists()){
			// When CQ-Author.jar is found in the publish root, it is copied to CQ-publish.jar
			// before the original is removed.
			srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common","USER_MAGIC_FOLDER_10",false)+ "/CQ-Author.jar");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common","USER_MAGIC_FOLDER_10",false)+ "/CQ-publish.jar");
			copyFiles.copy(srcFile,destFile);
			// Deletion comes after the copy: if the copy throws, the exception leaves the method
			// before this line and the original jar is kept.
			IOUtil.deleteFile(new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common","USER_MAGIC_FOLDER_10",false)+"/CQ-Author.jar"));
		}
		logger.info("installCQPublish method ends");
	}
	
	/**
	 * Standalone entry point that sends the same kind of authenticated product info request to a
	 * fixed local address and discards the response.
	 */
	public static void main(String[] args) {
	
		try {
			IOUtil.executeGetWithAuth("http://localhost:4502/system/console/productinfo.txt", "admin", "<admin-password>");
		} catch (Exception e) {
			// A failed request is only printed, so main exits normally either way.
			e.printStackTrace();
		}
	}
}
