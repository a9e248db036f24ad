/*
 * Installs the CQ author and publish components by copying files out of the unpacked installer
 * tree under USER_INSTALL_DIR\tempBits\CQ\fileset\dist into the target folders named
 * USER_MAGIC_FOLDER_9 and USER_MAGIC_FOLDER_10. Every path and switch is read from the "common"
 * section of the shared static PropertyValuesDataHandler, and every copy goes through CopyFiles.
 * CQInstallationAction is the entry point: it prepares the CQEventPackage folder, then runs the
 * author step and after it the publish step, each gated by its own component check. Both steps
 * follow the same order: fresh or upgrade copy, license and event-app copies, then the patch
 * files.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Holds no per-call state apart from locals, so the same instance can run the installation more
 * than once; all configuration comes from the static handler.
 */
public class InstallCQ {
	/**
	 * Logger for this class
	 */
	private static final transient Logger logger = Logger
			.getLogger(InstallCQ.class.getName());

	/**
	 * Static object of PropertyValuesDataHandler class
	 */
	public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * 
	 * @throws Exception
	 *             Method to perform CQ installation
	 */
	public void CQInstallationAction() throws Exception {
		// Entry point; the author step always runs before the publish step when both components
		// are selected.
		logger.info("CQInstallationAction method start");

		// The test is a substring match, so any install type whose value contains "Hosted" skips
		// the folder creation. Those same types also skip the later ConnectEventApp.jar copy into
		// this folder.
		if (!(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common", "CONNECT_INSTALL_TYPE", false).contains("Hosted"))) {
			File cqPackagesFolder = new File(
					propertyValuesDataHandler.getValueForSectionAndCommonName(
							"common", "USER_MAGIC_FOLDER_5", false)
							+ "/CQEventPackage");
			// Creates USER_MAGIC_FOLDER_5/CQEventPackage and any missing parents before either
			// component step runs, so the target folder for ConnectEventApp.jar is already there.
			// Creating it is a no-op if it already exists.
			cqPackagesFolder.mkdirs();
		}

		// The author and publish checks are independent, so either one, both or neither component
		// can be installed in one call.
		if (propertyValuesDataHandler.checkComponents("install_cqauthor")) {
			installCQAuthor();
		}

		if (propertyValuesDataHandler.checkComponents("install_cqpub")) {
			installCQPublish();
		}
		logger.info("CQInstallationAction method end");
	}

	/**
	 * 
	 * @throws Exception
	 * 
	 *             Method to Install CQAuthor
	 */
	private void installCQAuthor() throws Exception {
		// Fills USER_MAGIC_FOLDER_9. The "cqAuthor_upgrade" flag chooses between copying the whole
		// dist tree and copying a fixed list of files over an existing installation.
		logger.info("installCQAuthor method start");

		// The target root is created first so that the single-file copies below have a parent
		// folder to write into.
		if (!new File(propertyValuesDataHandler
				.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_9", false)).exists()) {
			new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "USER_MAGIC_FOLDER_9", false)).mkdirs();
		}
		File srcFile = null;
		File destFile = null;
		// One CopyFiles instance serves every copy in this method, and srcFile and destFile are
		// reused for each pair.
		CopyFiles copyFiles = new CopyFiles();
		// The check is a substring match. A value containing "true" takes the upgrade branch, and
		// any other value copies the full dist folder.
		if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"cqAuthor_upgrade", false).contains("true")) {
			// The fresh install copies the whole dist folder, trailing separator included, onto
			// the target root.
			srcFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\"
					+ "CQ"
					+ "\\fileset\\dist\\");
			destFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_9", false));
			copyFiles.copy(srcFile, destFile);
		} else {
			// The upgrade branch refreshes only conf, ConnectEventApp.jar, CQ-author.jar,
			// license.properties and the four service-wrapper configs. Other content in the
			// existing target folder is not touched here.
			srcFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\"
					+ "CQ"
					+ "\\fileset\\dist\\conf");
			destFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_9", false) + "\\conf");
			copyFiles.copy(srcFile, destFile);

			srcFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\"
					+ "CQ"
					+ "\\fileset\\dist\\ConnectEventApp.jar");
			destFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_9", false)
					+ "\\ConnectEventApp.jar");
			copyFiles.copy(srcFile, destFile);

			srcFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\"
					+ "CQ"
					+ "\\fileset\\dist\\CQ-author.jar");
			destFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_9", false)
					+ "\\CQ-author.jar");
			copyFiles.copy(srcFile, destFile);

			srcFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\"
					+ "CQ"
					+ "\\fileset\\dist\\license.properties");
			destFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_9", false)
					+ "\\license.properties");
			copyFiles.copy(srcFile, destFile);
		
			// The 64bit wrapper configs are used unless "install_64" contains "false". For
			// example, "true" takes this branch and "false" takes the 32bit one.
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "install_64", false).contains("false")) {
				// All four configs, for both author and publish services, land under
				// service-wrapper in the author folder. The 64bit and 32bit branches write the
				// same destination names, so only the source subfolder differs.
				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\64bit\\CQAuthorSvc.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_9", false)
						+ "\\service-wrapper\\CQAuthorSvc.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\64bit\\CQAuthorSvcLicense.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_9", false)
						+ "\\service-wrapper\\CQAuthorSvcLicense.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\64bit\\CQPublishSvc.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_9", false)
						+ "\\service-wrapper\\CQPublishSvc.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\64bit\\CQPublishSvcLicense.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_9", false)
						+ "\\service-wrapper\\CQPublishSvcLicense.conf");
				copyFiles.copy(srcFile, destFile);
			} else {
				// This mirrors the 64bit branch, reading from the 32bit source subfolder and
				// writing to the same destinations.
				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\32bit\\CQAuthorSvc.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_9", false)
						+ "\\service-wrapper\\CQAuthorSvc.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\32bit\\CQAuthorSvcLicense.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_9", false)
						+ "\\service-wrapper\\CQAuthorSvcLicense.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\32bit\\CQPublishSvc.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_9", false)
						+ "\\service-wrapper\\CQPublishSvc.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\32bit\\CQPublishSvcLicense.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_9", false)
						+ "\\service-wrapper\\CQPublishSvcLicense.conf");
				copyFiles.copy(srcFile, destFile);
			}
		}

		// This runs after the dist copy, so when "INSTALLER_PROCESSING" contains "true", the
		// license file inside crx-quickstart is the last one written to the root
		// license.properties.
		if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")) {
			// The copy is skipped when crx-quickstart/license.properties is absent, for example
			// before CQ has created that folder, so the earlier license.properties stays in place.
			if((new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_9", false) + "/crx-quickstart/license.properties")).exists()){
				srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_9", false) + "/crx-quickstart/license.properties");
				destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_9", false) + "/license.properties");
				copyFiles.copy(srcFile, destFile);
			}
		}
			
		// For hosted install types the CQEventPackage folder was not created in
		// CQInstallationAction, so the event jar is not staged.
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","CONNECT_INSTALL_TYPE", false).contains("Hosted")){
				//Do nothing
		}
		else{
			// This reads the jar from the target folder, not from tempBits, so it stages whichever
			// ConnectEventApp.jar the fresh or upgrade copy just placed there.
			if((new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_9", false) + "/ConnectEventApp.jar")).exists()){
				
				srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_9", false) + "/ConnectEventApp.jar");		
				destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "/CQEventPackage/ConnectEventApp.jar");
				copyFiles.copy(srcFile, destFile);
			}
			 
			
		}
		
		// The cq-patches folder is copied in both the fresh and the upgrade case. It runs after
		// the conditional steps above.
		srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR", false)+ "\\tempBits\\"+ "CQ"+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\cq-patches");
		destFile = new File(	propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9", false)	+ "\\crx-quickstart\\repository\\output\\cq-patches");
		copyFiles.copy(srcFile, destFile);
		
		// The source for the notsoserial jar is the patches folder, but its destination is the
		// root of the author folder, not crx-quickstart.
		srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR", false)+ "\\tempBits\\" + "CQ"+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\patches\\notsoserial-1.0.8-adobe-2b851bf.jar");
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9", false) + "\\notsoserial-1.0.8-adobe-2b851bf.jar");
		// An existing jar at the destination is kept, so a rerun or upgrade leaves a previously
		// placed copy untouched.
		if(!destFile.exists()){
			copyFiles.copy(srcFile, destFile);
		}
		// This runs after the cq-patches copy, so the cq-ALL-hotfix zip is removed even if that
		// copy has just brought it in. The boolean returned by delete is ignored, so a failed
		// delete does not stop the step.
		if(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9", false)	+ "\\crx-quickstart\\repository\\output\\cq-patches\\cq-ALL-hotfix-NPR-8364-1.0.12.zip").exists())
			(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9", false)	+ "\\crx-quickstart\\repository\\output\\cq-patches\\cq-ALL-hotfix-NPR-8364-1.0.12.zip")).delete();
		
		
		logger.info("installCQAuthor method ends");
	}

	/**
	 * 
	 * @throws Exception
	 * 
	 *             Method to Install CQPublish
	 */
	private void installCQPublish() throws Exception {
		// Fills USER_MAGIC_FOLDER_10 with the same steps as the author method. It adds a final
		// rename that turns the author jar into CQ-publish.jar.
		logger.info("installCQPublish method start");

		// The publish target root is created first so that the single-file copies below have a
		// parent folder.
		if (!new File(propertyValuesDataHandler
				.getValueForSectionAndCommonName("common",
						"USER_MAGIC_FOLDER_10", false)).exists()) {
			new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "USER_MAGIC_FOLDER_10", false)).mkdirs();
		}
		File srcFile = null;
		File destFile = null;
		CopyFiles copyFiles = new CopyFiles();
		// This reads the same "cqAuthor_upgrade" flag as the author step, so one setting makes
		// both components fresh installs or both upgrades.
		if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common",
				"cqAuthor_upgrade", false).contains("true")) {
			// The fresh install copies the entire dist folder, including CQ-author.jar, which the
			// rename step further down turns into the publish jar.
			srcFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\"
					+ "CQ" + "\\fileset\\dist\\");
			destFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_10", false));
			copyFiles.copy(srcFile, destFile);
		} else {
			// As in the author upgrade branch, only conf, the event jar, the author jar,
			// license.properties and the wrapper configs are refreshed in the existing folder.
			srcFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\"
					+ "CQ" + "\\fileset\\dist\\conf");
			destFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_10", false) + "\\conf");
			copyFiles.copy(srcFile, destFile);

			srcFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\"
					+ "CQ"
					+ "\\fileset\\dist\\ConnectEventApp.jar");
			destFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_10", false)
					+ "\\ConnectEventApp.jar");
			copyFiles.copy(srcFile, destFile);

			// The author jar is copied into the publish folder here as well. It reaches its
			// publish name only through the rename step below.
			srcFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\"
					+ "CQ"
					+ "\\fileset\\dist\\CQ-author.jar");
			destFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_10", false)
					+ "\\CQ-author.jar");
			copyFiles.copy(srcFile, destFile);

			srcFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_INSTALL_DIR", false)
					+ "\\tempBits\\"
					+ "CQ"
					+ "\\fileset\\dist\\license.properties");
			destFile = new File(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common",
							"USER_MAGIC_FOLDER_10", false)
					+ "\\license.properties");
			copyFiles.copy(srcFile, destFile);

			// The same "install_64" substring test as the author step picks between the 64bit and
			// 32bit wrapper configs. Both branches write identical destination names under
			// service-wrapper.
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "install_64", false).contains("false")) {
				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\64bit\\CQAuthorSvc.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_10", false)
						+ "\\service-wrapper\\CQAuthorSvc.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(
						propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"USER_INSTALL_DIR", false)
								+ "\\tempBits\\"
								+ "CQ"
								+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\64bit\\CQAuthorSvcLicense.conf");
				destFile = new File(
						propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"USER_MAGIC_FOLDER_10", false)
								+ "\\service-wrapper\\CQAuthorSvcLicense.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\64bit\\CQPublishSvc.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_10", false)
						+ "\\service-wrapper\\CQPublishSvc.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(
						propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"USER_INSTALL_DIR", false)
								+ "\\tempBits\\"
								+ "CQ"
								+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\64bit\\CQPublishSvcLicense.conf");
				destFile = new File(
						propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"USER_MAGIC_FOLDER_10", false)
								+ "\\service-wrapper\\CQPublishSvcLicense.conf");
				copyFiles.copy(srcFile, destFile);
			} else {
				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\32bit\\CQAuthorSvc.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_10", false)
						+ "\\service-wrapper\\CQAuthorSvc.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(
						propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"USER_INSTALL_DIR", false)
								+ "\\tempBits\\"
								+ "CQ"
								+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\32bit\\CQAuthorSvcLicense.conf");
				destFile = new File(
						propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"USER_MAGIC_FOLDER_10", false)
								+ "\\service-wrapper\\CQAuthorSvcLicense.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_INSTALL_DIR", false)
						+ "\\tempBits\\"
						+ "CQ"
						+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\32bit\\CQPublishSvc.conf");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_10", false)
						+ "\\service-wrapper\\CQPublishSvc.conf");
				copyFiles.copy(srcFile, destFile);

				srcFile = new File(
						propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"USER_INSTALL_DIR", false)
								+ "\\tempBits\\"
								+ "CQ"
								+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\service-wrapper\\32bit\\CQPublishSvcLicense.conf");
				destFile = new File(
						propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"USER_MAGIC_FOLDER_10", false)
								+ "\\service-wrapper\\CQPublishSvcLicense.conf");
				copyFiles.copy(srcFile, destFile);
			}
		}

		// This follows the dist copy, so the crx-quickstart license file, when present, is the
		// last one written to the publish root license.properties.
		if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
				"INSTALLER_PROCESSING", false).contains("true")) {
			
			if  ((new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"USER_MAGIC_FOLDER_10", false)+"/crx-quickstart/license.properties")).exists()){				
				srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
				"USER_MAGIC_FOLDER_10", false)+"/crx-quickstart/license.properties");
			    destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"USER_MAGIC_FOLDER_10", false) + "/license.properties");
			    copyFiles.copy(srcFile, destFile);				 
			}
		}

		// Hosted install types skip staging the event jar because CQEventPackage was not created
		// for them.
		if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
				"CONNECT_INSTALL_TYPE", false).contains("Hosted")) {
			// Do nothing
		} else {
			// When both components are installed, the jar from the publish folder is copied to the
			// same CQEventPackage path after the author's copy.
			if ((new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "USER_MAGIC_FOLDER_10", false)
					+ "/ConnectEventApp.jar")).exists()) {

				srcFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_10", false)
						+ "/ConnectEventApp.jar");
				destFile = new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"USER_MAGIC_FOLDER_5", false)
						+ "/CQEventPackage/ConnectEventApp.jar");
				copyFiles.copy(srcFile, destFile);
			}
		}

		// The rename runs after every copy that can place the author jar in this folder, so the
		// publish folder ends up holding CQ-publish.jar. This block runs only if CQ-Author.jar
		// exists here.
		if((new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_10", false)
				+"/CQ-Author.jar")).exists()){
			srcFile =  new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10", false)
					+"/CQ-Author.jar");
			destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10", false)
					+"/CQ-publish.jar");
			copyFiles.copy(srcFile, destFile);
			// The source is deleted only after the copy call returns. If the copy throws, the
			// method exits before the delete, and the author jar stays in place.
			IOUtil.deleteFile(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10", false)+"/CQ-Author.jar"));
		}
		
		// The patch folder copy and the notsoserial and hotfix handling below repeat the author
		// step against the publish folder.
		srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR", false)+ "\\tempBits\\"+ "CQ"+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\cq-patches");
		destFile = new File(	propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10", false)+ "\\crx-quickstart\\repository\\output\\cq-patches");
		copyFiles.copy(srcFile, destFile);
		
		// The notsoserial jar goes to the publish root and is copied only when it is not already
		// there, which keeps an existing file.
		srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_INSTALL_DIR", false)+ "\\tempBits\\" + "CQ"+ "\\fileset\\dist\\crx-quickstart\\repository\\output\\patches\\notsoserial-1.0.8-adobe-2b851bf.jar");
		destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10", false) + "\\notsoserial-1.0.8-adobe-2b851bf.jar");
		if(!destFile.exists()){
			copyFiles.copy(srcFile, destFile);
		}
		// This runs after the patch copy, so the cq-ALL-hotfix zip never stays in the publish
		// cq-patches folder when its delete succeeds. A failed delete is not reported.
		if(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10", false)	+ "\\crx-quickstart\\repository\\output\\cq-patches\\cq-ALL-hotfix-NPR-8364-1.0.12.zip").exists())
			(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10", false)	+ "\\crx-quickstart\\repository\\output\\cq-patches\\cq-ALL-hotfix-NPR-8364-1.0.12.zip")).delete();
		
		logger.info("installCQPublish method ends");
	}

}
