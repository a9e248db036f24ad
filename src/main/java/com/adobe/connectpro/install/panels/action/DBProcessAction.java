/*
 * Runs the database step of an install: it reads installer settings from the shared
 * property-values store and decides whether this step should run. It then gathers connection
 * details from custom.ini, and from config.ini for the admin port. With these it asks the
 * factory-supplied IDBScriptAction to run the database scripts, optionally load the license and
 * first admin user, and apply instance updates. Outcomes are written back to the same store as the
 * status keys CLUSTER_INSTALL_SUCCESS, DBSCRIPT_SUCCESS, INSTALL_SUCCESS and new_install. The step
 * itself reads CLUSTER_INSTALL_SUCCESS first, so it skips its work after an earlier failure.
 */
package com.adobe.connectpro.install.panels.action;

import com.adobe.connectpro.config.action.factory.ConfigActionFactory;
import com.adobe.connectpro.config.action.interfaces.IDBScriptAction;
import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.processing.PropertyHandler;
import com.adobe.connectpro.config.processing.ValueHolder;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.adobe.connectpro.install.panels.properties.InstallUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class DBProcessAction {

	private static Logger logger = Logger.getLogger(DBProcessAction.class);

	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void install() throws Exception{
		logger.info("installs method start");
		logger.info("*******START DBProcessAction ********");
		boolean newDB = false;
		String installPath = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false);
		String rootPath = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false);
		String extractorDir = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false);
		String savePath = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false);
		File propertyValuesFile = InstallUtil.getPropertyValues(new File(savePath));
		String valuesPath = propertyValuesFile.getAbsolutePath();
		String dbAdminUser = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DB_ADMIN_USER", false);
		String adminPassword = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DB_ADMIN_PASSWORD", false);
		String locale = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "converted_locale", false);
		String clusterInstallSuccess  = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CLUSTER_INSTALL_SUCCESS", false);
		boolean isHosted = "Hosted".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false));
		String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_ENCRYPTION_METHOD", false);
		// True when CLUSTER_INSTALL_SUCCESS is SUCCESS in any case, absent or blank;
		// equalsIgnoreCase accepts null, and the null test comes before trim so a missing value
		// never reaches it.
		boolean success = "SUCCESS".equalsIgnoreCase(clusterInstallSuccess) || clusterInstallSuccess == null || clusterInstallSuccess.trim().length() == 0;
		try {
			// Non-hosted installs always run the scripts; hosted ones run them only when
			// DBSCRIPTS_CLUSTER is "true" in any case.
			boolean process = "true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DBSCRIPTS_CLUSTER", false)) || !isHosted;
			if(!success) {
				//Do not process further if there has been an error of a more severe nature from another action.
				logger.info("Not processing due to previous failure");
			} else if(!process) {
				// Skipping the scripts by request still counts as success for this step.
				propertyValuesDataHandler.setValue("common", "CLUSTER_INSTALL_SUCCESS", "SUCCESS");
				logger.info("DB Scripts: Configuration Not Requested");
			} else {


				// A blank admin user or password becomes null, so DB_USER and DB_PASSWORD from
				// custom.ini are used instead.
				if(dbAdminUser != null && dbAdminUser.trim().length() == 0) {
					dbAdminUser = null;
				}
				if(adminPassword != null && adminPassword.trim().length() == 0) {
					adminPassword = null;
				} else {
					// Null values also reach this branch; a decryption failure is only logged, and
					// adminPassword then keeps the value as read.
					try {
						adminPassword = PropertyConstants.decryptProperties(adminPassword);
					} catch (Exception e) {
						InstallLogger.getInstance().log(getClass(), Level.SEVERE, "Error decrypting the password");
						InstallLogger.getInstance().log(getClass(), Level.SEVERE, e);
						//Either no password was passed or the password wasn't encrypted.
					}
				}
				PropertyHandler handler = new PropertyHandler();
				logger.info("propertyValuesFile="+propertyValuesFile.getAbsolutePath());
				// holder may be null, in which case the license and instance-update steps below
				// are skipped.
				ValueHolder holder = handler.readValuesFromFile(new File(valuesPath));

				String dbname=null,user=null,password=null,port=null,host=null,adminPort=null;

				// custom.ini is searched in the install folder, then under the save folder's
				// working/install/cps and working/install/bama; if none exists, no scripts run and
				// new_install is recorded as false.
				File customFile = new File(installPath, "custom.ini");
				if (!customFile.exists()) {
					customFile = new File(savePath, "/working/install/cps/custom.ini");
				}
				if (!customFile.exists()) {
					customFile = new File(savePath, "/working/install/bama/custom.ini");
				}
				InputStream is = null;
				logger.info("customFile="+customFile.getAbsolutePath());
				if(customFile.exists()) {
					Properties newProps = new Properties();
					try {
						URL newUrl = customFile.toURI().toURL();
						is = newUrl.openStream();
						newProps.load(is);
					} finally {
						IOUtil.quietClose(is);
					}
					String val = (String) newProps.get("ADMIN_PORT");
					if(val != null) {
						adminPort = val;
					}
					val = (String) newProps.get("DB_NAME");
					if(val != null) {
						dbname = val;
					}
					// Explicit admin credentials take precedence over DB_USER and DB_PASSWORD;
					// only the ini password is decrypted here, since the admin one was handled
					// above.
					if (dbAdminUser != null) {
						user = dbAdminUser;
					} else {
						val = (String) newProps.get("DB_USER");
						if(val != null) {
							user = val;
						}
					}
					if (adminPassword != null) {
						password = adminPassword;
					} else {
						val = (String) newProps.get("DB_PASSWORD");
						if(val != null) {
							password = val;
							password = PropertyConstants.decryptProperties(password);
						}
					}
					val = (String) newProps.get("DB_PORT");
					if(val != null) {
						port = val;
					}
					val = (String) newProps.get("DB_HOST");
					if(val != null) {
						host = val;
					}
					// ADMIN_PORT falls back to appserv/conf/config.ini only when custom.ini lacks
					// it, and it may still stay null.
					if(adminPort == null) {
						File configFile = new File(installPath, "appserv/conf/config.ini");
						if(configFile.exists()) {
							newProps = new Properties();
							try {
								URL newUrl = configFile.toURI().toURL();
								is = newUrl.openStream();
								newProps.load(is);
							} finally {
								IOUtil.quietClose(is);
							}
							val = (String) newProps.get("ADMIN_PORT");
							if(val != null) {
								adminPort = val;
							}
						}
					}

					logger.info("get dbscriptaction");
					IDBScriptAction scriptAction = ConfigActionFactory.getDBScriptAction();
					// Walks up to the nearest folder named disk1 in any case and takes its parent,
					// e.g. /media/x/DISK1/InstData gives /media/x; the extractor folder or an
					// ancestor must have that name, or getParentFile eventually yields null.
					File root = new File(extractorDir);
					while(!root.getName().equalsIgnoreCase("disk1")) {
						root = root.getParentFile();
					}
					root = root.getParentFile();
					logger.info("user"+user);
					logger.info("host"+host);
					logger.info("dbname"+dbname);
					// port must hold a decimal integer, otherwise parseInt throws and the catch
					// below records NONFATAL_ERROR; the scripts use the tempdb folder under the
					// user install dir, which is deleted further down.
					newDB = scriptAction.runScripts(new File(rootPath, "tempdb"), user, password, isHosted, dbname, host, Integer.parseInt(port),
							new File(root, "Merge_Modules/installedversion.properties"), encryptionMethod);
					logger.info("holder exists: " + String.valueOf(holder != null));
					
					logger.info("newDB=="+newDB);
					if(holder!= null) {
						String licenseName = holder.getProperty("cps:license_name");
						String serialKey = holder.getProperty("cps:serial_key");
						// The license and first admin account are loaded only when
						// cps:license_name and cps:serial_key are both set and the named file
						// exists in the save folder; a missing cps:prompt gives false from
						// Boolean.valueOf.
						if(serialKey != null && licenseName != null) {
							File licensePath = new File(savePath, licenseName);
							if(licensePath.exists()) {
								String email,first,last,adminUserPassword;
								email = holder.getProperty("cps:email");
								first = holder.getProperty("cps:firstname");
								last = holder.getProperty("cps:lastname");
								adminUserPassword = holder.getProperty("cps:password");
								adminUserPassword = PropertyConstants.decryptProperties(adminUserPassword);
								boolean passwordExpires = Boolean.valueOf(holder.getProperty("cps:prompt"));
								scriptAction.runLoadLicenseAndAdmin(new File(installPath), licensePath, serialKey, locale, email, adminUserPassword, first, last, passwordExpires);
							}
						}
						// Runs whenever holder is present, with or without a license, and uses the
						// tempdb folder under the install folder rather than the one under the
						// user install dir.
						scriptAction.runCommonDBInstanceUpdates(holder, new File(installPath, "tempdb"), host, port, dbname, user, password, isHosted, false, adminPort, encryptionMethod);
					}
				}
				// newDB comes from runScripts and stays false when no custom.ini was found.
				propertyValuesDataHandler.setValue("common", "new_install", String.valueOf(newDB));
			}
			// The tempdb folder under the user install dir is removed if present before both
			// status keys are set to SUCCESS.
			File tempDB = new File(rootPath, "tempdb");
			if(tempDB.exists())
				IOUtil.deleteFile(tempDB);
			propertyValuesDataHandler.setValue("common", "DBSCRIPT_SUCCESS", "SUCCESS");
			propertyValuesDataHandler.setValue("common", "CLUSTER_INSTALL_SUCCESS", "SUCCESS");

		} catch(Exception e) {
			// Any failure marks the cluster, script and overall install status as NONFATAL_ERROR,
			// then throws a new Exception that carries only the message, so the original stack
			// trace is kept only in this log entry.
			InstallLogger.getInstance().log(getClass(), Level.SEVERE, e);
			//Note this is classified as non-fatal
			propertyValuesDataHandler.setValue("common", "CLUSTER_INSTALL_SUCCESS", "NONFATAL_ERROR");
			propertyValuesDataHandler.setValue("common", "DBSCRIPT_SUCCESS", "NONFATAL_ERROR");
			propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS", "NONFATAL_ERROR");
			logger.error("Install method of DBProcessAction Class threw Error" + e);
			throw new Exception( "Install method of DBProcessAction Class threw Error" + e.getMessage());
		}
		logger.info("*******COMPLETED DBProcessAction********");
		logger.info("createInstalls method end");
	}
}
