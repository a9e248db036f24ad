/*
 * Runs an unattended server installation from command-line arguments, with every setting kept in
 * one shared PropertyValuesDataHandler. main parses the arguments, requires PVXML, copies pv.xml
 * into the handler, and lets any value given on the command line override the matching pv.xml
 * entry. It then copies pv.xml to propertyvalues.xml, encrypts passwords, checks the license file,
 * derives extra properties and runs the version, user and upgrade rule actions. For installs not
 * marked hosted, it merges cps.properties, sets folder properties and runs the install sequence.
 * The finally block writes a status code whether the install succeeded or failed.
 */
package com.adobe.connectpro.install.panels.action;

import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.install.panels.ComponentInstallation.CopyFiles;
import com.adobe.connectpro.install.panels.ComponentInstallation.PostInstallActions;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.adobe.connectpro.install.panels.properties.InitializeLogAction;
import com.adobe.connectpro.install.panels.properties.SetStatusCodeAction;
import com.adobe.connectpro.install.panels.properties.UpgradeReader;
import com.adobe.connectpro.install.panels.rules.CheckCurrentProductVersion;
import com.adobe.connectpro.install.panels.rules.SetUserInstallAction;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * 
 * This is the Launching class for licensed version of silent installation
 */
public class InstallSilentForLicensed
{

	/**
	 * Shared by main and every helper, so all steps of one run write to the same log.
	 */
	private static Logger logger = Logger.getLogger(InstallSilentForLicensed.class
			.getName());

	/**
	 * Single store for all installer settings, grouped by section (common, cps, fmg, avaya and
	 * others) and name. main fills it first, and every helper reads or updates it, so the order in
	 * which main calls them matters.
	 */
	private static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Command-line values keyed by the upper-cased argument name; when a name is passed twice, the
	 * later value replaces the earlier one.
	 */
	private static Map<String, String> argumentMap = new HashMap<String, String>();

	/**
	 * These fields hold command-line overrides. verifyAllMandatoryKeys turns null into an empty
	 * string, and main reads an empty string as "not passed, take the value from pv.xml".
	 */
	static private String INSTALLERROOT = "";
	static private String INSTALLER_PROCESSING = "";
	static private String CLUSTER_INSTALL = "";
	static private String LOCAL_SERVER_NAME = "";
	static private String REAL_USER_INSTALL_DIR = "";
	static private String DELETE_TEMPDB = "";
	static private String INSTALL_DIR = "";
	static private String LISTENER_SERVER = "";
	static private String LISTENER_PORT = "";
	static private String IS_HOSTED = "";
	static private String DEPLOY = "";

	/**
	 * @throws Exception
	 */
	public static void main(String args[]) throws Exception
	{
		logger.info("main method start for Licensed silent installer");
		logger.info("installation started for Licensed silent installer");

		// Created up front but used only at the end of the non-hosted branch, where it builds and
		// runs the install sequence.
		InstallAction installAction = new InstallAction();

		try
		{
			// Each argument is expected as one leading character followed by NAME=value. For
			// example "-PVXML=C:\cfg\pv.xml" gives key "PVXML" and value "C:\cfg\pv.xml".
			for (String value : args)
			{
				// Only the first character is dropped. An argument with no '=' leaves str with one
				// element, so str[1] throws and the outer catch fails the install. Text after a
				// second '=' is lost.
				value = value.substring(1, value.length());
				String[] str = value.split("=");

				String key = str[0];
				String val = str[1];

				// The map key is upper-cased so later lookups such as "PVXML" match however the
				// name was typed, while the handler gets the key exactly as passed.
				argumentMap.put(key.toUpperCase(), val);

				propertyValuesDataHandler
						.setValueOnlyInMap("common", key, val);
				logger.info(value);
				logger.info(key);
				logger.info(val);
				logger.info("------------------");
			}

			// This throws when PVXML was not passed, so all code below can rely on argumentMap
			// holding PVXML.
			verifyAllMandatoryKeys();

			// A root given on the command line overwrites EXTRACTOR_DIR. Without one, the field
			// takes whatever EXTRACTOR_DIR the handler already has.
			if (INSTALLERROOT == "")
			{
				INSTALLERROOT = propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"EXTRACTOR_DIR", false);
			}
			else
			{
				propertyValuesDataHandler.setValueOnlyInMap("common",
						"EXTRACTOR_DIR", INSTALLERROOT);
			}

			String usersPropertiesValuesFilePath = "";
			// This is the value the argument loop stored under the pvxml key. It later becomes the
			// source file copied to propertyvalues.xml.
			usersPropertiesValuesFilePath = propertyValuesDataHandler
					.getValueForSectionAndCommonName("common", "pvxml", false);
			if (INSTALLERROOT != null && INSTALLERROOT != "")
			{
				logger.info("INSTALLERROOT + pvxml is: "
						+ usersPropertiesValuesFilePath);
				propertyValuesDataHandler.setValueOnlyInMap("common",
						"EXTRACTOR_DIR", INSTALLERROOT);
			}
			else
			{
				logger.info("INSTALLERROOT is not passed ");
			}
			logger.info("usersPropertiesValuesFilePath--"
					+ usersPropertiesValuesFilePath);

			propertyValuesDataHandler
					.setValueOnlyInMap("common", "dummy", "dummy");

			// PVXML is guaranteed by verifyAllMandatoryKeys, so this branch runs whenever
			// IS_HOSTED does not contain "true". When it is skipped, pv.xml is never parsed and
			// later steps see only command-line values.
			if (!IS_HOSTED.contains("true")
					&& argumentMap.containsKey("PVXML"))
			{
				logger.info("pv.xml file is provided. It should be correct for installation to pass");

				// The features are set on the factory before newDocumentBuilder, because a builder
				// takes its settings from the factory when it is created.
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// pv.xml is read without resolving external entities
				dbf.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				dbf.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();

				String pvxmlFilePath = new File(argumentMap.get("PVXML"))
						.getAbsolutePath();
				Document document = db.parse(pvxmlFilePath);

				// After this call the handler holds the pv.xml values. Each block below either
				// reads a field from pv.xml or writes the command-line value back over what pv.xml
				// supplied.
				propertyValuesDataHandler.setXMLDocumentDataInMap(document);

				// The same pattern repeats for each override field: an empty field is filled from
				// pv.xml, and a non-empty one replaces the pv.xml entry. For example,
				// INSTALLER_PROCESSING=true on the command line wins over "false" in pv.xml.
				if (INSTALLER_PROCESSING == "")
				{
					INSTALLER_PROCESSING = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"INSTALLER_PROCESSING", false);// i.e. do
																	// we want
																	// to
																	// configure
																	// or not
				}
				else
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALLER_PROCESSING", INSTALLER_PROCESSING);// i.e.
																			// do
																			// we
																			// want
																			// to
																			// configure
																			// or
																			// not
				}
				// EXTRACTOR_DIR is applied again after parsing, so a command-line root also takes
				// precedence over any EXTRACTOR_DIR that pv.xml defines.
				if (INSTALLERROOT == "")
				{
					INSTALLERROOT = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"EXTRACTOR_DIR", false);
				}
				else
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"EXTRACTOR_DIR", INSTALLERROOT);
				}

				if (CLUSTER_INSTALL == "")
				{
					CLUSTER_INSTALL = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"CLUSTER_INSTALL", false);
				}
				else
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"CLUSTER_INSTALL", CLUSTER_INSTALL);
				}

				if (LOCAL_SERVER_NAME == "")
				{
					LOCAL_SERVER_NAME = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"LOCAL_SERVER_NAME", false);
				}
				else
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"LOCAL_SERVER_NAME", LOCAL_SERVER_NAME);
				}

				if (REAL_USER_INSTALL_DIR == "")
				{
					REAL_USER_INSTALL_DIR = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"REAL_USER_INSTALL_DIR", false);
				}
				else
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"REAL_USER_INSTALL_DIR", REAL_USER_INSTALL_DIR);
				}

				if (DELETE_TEMPDB == "")
				{
					DELETE_TEMPDB = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"DELETE_TEMPDB", false);
				}
				else
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"DELETE_TEMPDB", DELETE_TEMPDB);
				}

				// The INSTALL_DIR field is paired with the USER_INSTALL_DIR entry, not with an
				// entry of its own name.
				if (INSTALL_DIR == "")
				{
					INSTALL_DIR = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"USER_INSTALL_DIR", false);
				}
				else
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"USER_INSTALL_DIR", INSTALL_DIR);
				}

				if (LISTENER_SERVER == "")
				{
					LISTENER_SERVER = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"LISTENER_SERVER", false);
				}
				else
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"LISTENER_SERVER", LISTENER_SERVER);
				}

				if (LISTENER_PORT == "")
				{
					LISTENER_PORT = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"LISTENER_PORT", false);
				}
				else
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"LISTENER_PORT", LISTENER_PORT);
				}

				if (IS_HOSTED == "")
				{
					IS_HOSTED = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"IS_HOSTED", false);
				}
				else
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"IS_HOSTED", IS_HOSTED);
				}

				if (DEPLOY == "")
				{
					DEPLOY = propertyValuesDataHandler
							.getValueForSectionAndCommonName("common", "DEPLOY",
									false);
				}
				else
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"DEPLOY", DEPLOY);
				}

				// Component flags are copied only when passed on the command line. Flags not
				// passed keep whatever pv.xml set.
				if (argumentMap.containsKey("INSTALL_CPS"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_CPS", argumentMap.get("INSTALL_CPS"));
				}

				if (argumentMap.containsKey("INSTALL_BAMA"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_BAMA", argumentMap.get("INSTALL_BAMA"));
				}

				if (argumentMap.containsKey("INSTALL_CQAUTHOR"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_CQAUTHOR",
							argumentMap.get("INSTALL_CQAUTHOR"));
				}

				if (argumentMap.containsKey("INSTALL_CQPUB"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_CQPUB", argumentMap.get("INSTALL_CQPUB"));
				}

				if (argumentMap.containsKey("INSTALL_FMG"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_FMG", argumentMap.get("INSTALL_FMG"));
				}

				if (argumentMap.containsKey("INSTALL_PREMIEREEMEA"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_PREMIEREEMEA",
							argumentMap.get("INSTALL_PREMIEREEMEA"));
				}

				if (argumentMap.containsKey("INSTALL_PREMIERENA"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_PREMIERENA",
							argumentMap.get("INSTALL_PREMIERENA"));
				}

				if (argumentMap.containsKey("INSTALL_AVAYA"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_AVAYA", argumentMap.get("INSTALL_AVAYA"));
				}

				if (argumentMap.containsKey("INSTALL_CISCO"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_CISCO", argumentMap.get("INSTALL_CISCO"));
				}

				if (argumentMap.containsKey("INSTALL_INTERCALL"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_INTERCALL",
							argumentMap.get("INSTALL_INTERCALL"));
				}

				if (argumentMap.containsKey("INSTALL_ARKADIN"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_ARKADIN", argumentMap.get("INSTALL_ARKADIN"));
				}

				if (argumentMap.containsKey("INSTALL_MEETINGONE"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_MEETINGONE",
							argumentMap.get("INSTALL_MEETINGONE"));
				}

				if (argumentMap.containsKey("INSTALL_MEETINGONEEMEA"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_MEETINGONEEMEA",
							argumentMap.get("INSTALL_MEETINGONEEMEA"));
				}

				if (argumentMap.containsKey("INSTALL_MSSQL"))
				{
					propertyValuesDataHandler.setValueOnlyInMap("common",
							"INSTALL_MSSQL", argumentMap.get("INSTALL_MSSQL"));
				}

				// Any old propertyvalues.xml is removed so that the copy below replaces it. When
				// the delete succeeds, the following existence check is true and the writability
				// probe runs.
				if (new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"EXTRACTOR_DIR", false) + "\\propertyvalues.xml")
						.exists())
				{
					new File(
							propertyValuesDataHandler
									.getValueForSectionAndCommonName("common",
											"EXTRACTOR_DIR", false)
									+ "\\propertyvalues.xml").delete();

				}

				CopyFiles copyFiles = new CopyFiles();
				File srcFile = null;
				File destFile = null;
				srcFile = new File(usersPropertiesValuesFilePath);

				if (!new File(propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"EXTRACTOR_DIR", false) + "\\propertyvalues.xml")
						.exists())
				{
					// Creating and deleting a dummy file tests whether the extractor folder can be
					// written. If createNewFile throws, for example an IOException, control moves
					// to the per-user folder fallback.
					try
					{
						new File(
								propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"common", "EXTRACTOR_DIR",
												false) + "\\dummy_propertyvalues.xml")
								.createNewFile();
						// On this path CONFIG_SAVE_FOLDER is not set. validateLicenseFile then
						// finds propertyvalues.xml in EXTRACTOR_DIR and copies the license there.
						destFile = new File(
								propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"common", "EXTRACTOR_DIR",
												false) + "\\propertyvalues.xml");
						new File(
								propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"common", "EXTRACTOR_DIR",
												false) + "\\dummy_propertyvalues.xml")
								.delete();
					}
					catch (Exception e)
					{
						// extractor dir is not writable, fall back to a temp folder

						String localAppData = System.getenv("LOCALAPPDATA");

						// When LOCALAPPDATA is unset or empty, APPDATA is used instead. The fixed
						// Temp subfolder is then appended to whichever is chosen.
						if (localAppData == null || localAppData.length() < 1)
						{
							localAppData = System.getenv("APPDATA");
						}

						localAppData = localAppData + "\\Temp\\AdobeConnect";
						// validateLicenseFile later copies the license here when
						// propertyvalues.xml is missing from EXTRACTOR_DIR, so this value must be
						// set on the fallback path.
						propertyValuesDataHandler.setValueOnlyInMap("common",
								"CONFIG_SAVE_FOLDER",
								localAppData);
						destFile = new File(
								propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"common",
												"CONFIG_SAVE_FOLDER",
												false) + "\\propertyvalues.xml");

						try
						{
							// File.delete removes only an empty directory and returns false
							// otherwise rather than throwing. The nested catch is reached only by
							// exceptions such as SecurityException.
							if (new File(localAppData).exists())
							{
								new File(localAppData).delete();

							}

						}
						catch (Exception Ex)
						{
							logger.info("Could not delete the directory------"
									+ localAppData);
							try
							{
								new File(localAppData + "\\propertyValues.xml")
										.delete();
								new File(localAppData
										+ "\\temp_propertyValues.xml")
										.delete();
							}
							catch (Exception E)
							{
							}

						}
						// mkdirs creates any missing parent folders, so the folder exists before
						// the copy writes into it.
						new File(localAppData).mkdirs();
						logger.info("CONFIG_SAVE_FOLDER----" + localAppData);
					}
				}

				// destFile is the extractor folder copy or the per-user copy, depending on which
				// branch above set it.
				copyFiles.copy(srcFile, destFile);

			}
			else if (IS_HOSTED.contains("false")
					&& !argumentMap.containsKey("PVXML"))
			{
			}

			propertyValuesDataHandler.setValue("common", "INSTALLER_TITLE",
					"Adobe Connect");
			propertyValuesDataHandler.setValue("common", "PRODUCT_NAME",
					"Adobe Connect");

			// These three steps read sections that pv.xml filled in, so they must follow the
			// parsing above. encryptPasswords must run only once, because it replaces each value
			// with its encrypted form.
			encryptPasswords();

			validateLicenseFile();

			addPropertiesInPVxml();

			// Failures in the version check, the user-install action or the upgrade reader are
			// only logged, and the installation goes on.
			try
			{
				// The version check runs only when cluster_install is not "true" and
				// DBSCRIPTS_ONLY does not contain "true".
				if (!propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"cluster_install", false).contains("true")
						&& !propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"DBSCRIPTS_ONLY", false).contains(
										"true"))
				{
					CheckCurrentProductVersion checkCurrentProductVersion = new CheckCurrentProductVersion();
					checkCurrentProductVersion.install();
				}

				SetUserInstallAction setUserInstallAction = new SetUserInstallAction();
				setUserInstallAction.install();

				// The upgrade reader runs only when cps upgrade_required and common
				// INSTALLER_PROCESSING both contain "true".
				if (propertyValuesDataHandler
						.getValueForSectionAndCommonName("cps",
								"upgrade_required", false)
						.contains("true")
						&& propertyValuesDataHandler
								.getValueForSectionAndCommonName("common",
										"INSTALLER_PROCESSING", false)
								.contains("true"))
				{

					UpgradeReader upgradeReader = new UpgradeReader();

					upgradeReader.install();

				}

			}
			catch (Exception e1)
			{
				logger.error("checkCurrentProductVersion threw exception "
						+ e1.getMessage());
				logger.error("main method threw exception " + e1.getMessage());
			}

			// Everything that actually installs files runs only when IS_HOSTED does not contain
			// "true".
			if (!IS_HOSTED.contains("true"))
			{

				logger.info("initialize cp_install logs");
				initializeLogAction();

				// Every cps.properties entry is written into the common section. A missing or
				// unreadable file throws, and the outer catch fails the install.
				appendCPSPropertiesInHashMap(INSTALLERROOT + "/cps.properties");

				// USER_INSTALL_DIR is set again because cps.properties may have just overwritten
				// it in the common section. This keeps the reconciled INSTALL_DIR as the final
				// value.
				propertyValuesDataHandler.setValue("common", "USER_INSTALL_DIR",
						INSTALL_DIR);

				propertyValuesDataHandler.setValue("common", "CONNECT_INSTALL_TYPE", "Licensed");

				String extractorDir = propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"EXTRACTOR_DIR", false);
				logger.info("extractorDir is " + extractorDir);

				File installVersionFile = new File(extractorDir);

				// walk up to the disk1 folder of the installer media
				while (!"disk1".equalsIgnoreCase(installVersionFile.getName()))
				{
					installVersionFile = installVersionFile.getParentFile();
				}

				installVersionFile = new File(
						installVersionFile.getParentFile(),
						"Merge_Modules/installedversion.properties");

				logger.info("installVersionFile present is "
						+ installVersionFile.getAbsolutePath());
				Properties props = IOUtil
						.getInstallVersionProperties(installVersionFile);

				getVersion(props.getProperty("cps"));

				String flvVersion = props.getProperty("source_fmg");

				props.getProperty("stunnel");

				String fmssVersion = props.getProperty("streamingfms");
				if (fmssVersion != null)
				{
					fmssVersion = getVersion(fmssVersion);
				}
				else
				{
					fmssVersion = "8.5.0.0";
				}

				// Folder properties are built from INSTALL_DIR with backslash separators. For
				// example, INSTALL_DIR C:\Srv with a common version of 9.0 gives C:\Srv\9.0 for
				// folders 5 and 7.
				propertyValuesDataHandler.setValue(
						"common",
						"USER_MAGIC_FOLDER_5",
						INSTALL_DIR
								+ "\\"
								+ propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"common", "version", false));
				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_9", INSTALL_DIR + "\\CQ\\CQ-Author");
				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_10", INSTALL_DIR
								+ "\\CQ\\CQ-Publish");
				propertyValuesDataHandler.setValue(
						"common",
						"USER_MAGIC_FOLDER_7",
						INSTALL_DIR
								+ "\\"
								+ propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"common", "version", false));
				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_8", INSTALL_DIR
								+ "\\Streaming FMS\\" + fmssVersion);
				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_6", INSTALL_DIR
								+ "\\Flash Media Gateway\\" + flvVersion);
				propertyValuesDataHandler.setValue("common",
						"USER_MAGIC_FOLDER_1", INSTALL_DIR
								+ "\\Flash Media Gateway");

				// The sequence is built and its components checked before it is run. Post-install
				// actions and shortcut removal follow only if the run did not throw.
				installAction.createSequenceAndcheckComponents();
				installAction.runSequenceOfMethods("No_Value");

				PostInstallActions postInstallActions = new PostInstallActions();
				postInstallActions.postInstall();

				// This acts only when DEPLOY contains "true", and its own failures never fail the
				// install.
				deleteShortcuts();
			}
		}
		catch (Exception e)
		{

			logger.info("installation FAILED");

			logger.info("main method threw exception" + e.getMessage());
			// INSTALL_SUCCESS is set before the finally block reads it, so a failed run always
			// gets status 16. The exception is rethrown with only the original message kept.
			propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS",
					"NONFATAL_ERROR");
			throw new Exception("main method threw exception" + e.getMessage());
		}
		finally
		{
			// Any INSTALL_SUCCESS value containing "SUCCESS" gives status 17, and every other
			// value, including NONFATAL_ERROR, gives 16. SetStatusCodeAction then applies the code
			// on both the success and failure paths.
			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "INSTALL_SUCCESS", false)
					.contains("SUCCESS"))
			{
				propertyValuesDataHandler.setValue("common",
						"status_code", "17");
			}

			if (!propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "INSTALL_SUCCESS", false)
					.contains("SUCCESS"))
			{
				propertyValuesDataHandler.setValue("common",
						"status_code", "16");
			}

			SetStatusCodeAction setStatusCodeAction = new SetStatusCodeAction();
			setStatusCodeAction.install();
		}

		// Reached only when nothing was thrown, since the catch block always rethrows.
		logger.info("installation SUCCESSFUL");
		logger.info("main method end");
	}

	/**
	 * @throws Exception
	 */
	private static void verifyAllMandatoryKeys() throws Exception
	{
		// Copies the override fields from argumentMap and normalises them. It must run after the
		// argument loop and before main compares the fields with an empty string.
		logger.info("verifyAllMandatoryKeys method start");

		// PVXML is the only argument whose absence stops the installation.
		if (!argumentMap.containsKey("PVXML"))
		{
			logger.info("Threw exception: The key PVXML is absent.  ");
			throw new Exception("Threw exception: The key PVXML is absent.  ");
		}

		// PVXML is known to be present here, so this condition and each one like it are false.
		// Every field therefore takes argumentMap.get, which is null for a name that was not
		// passed.
		if (!argumentMap.containsKey("INSTALLERROOT")
				&& !argumentMap.containsKey("PVXML"))
		{
			logger.info("The key INSTALLERROOT is absent.  ");
		}
		else
		{
			INSTALLERROOT = argumentMap.get("INSTALLERROOT");
		}

		if (!argumentMap.containsKey("INSTALLER_PROCESSING")
				&& !argumentMap.containsKey("PVXML"))
		{
			logger.info(" The key INSTALLER_PROCESSING is absent.  ");
		}
		else
		{
			INSTALLER_PROCESSING = argumentMap.get("INSTALLER_PROCESSING");
		}

		if (!argumentMap.containsKey("CLUSTER_INSTALL")
				&& !argumentMap.containsKey("PVXML"))
		{
			logger.info("The key CLUSTER_INSTALL is absent.  ");
		}
		else
		{
			CLUSTER_INSTALL = argumentMap.get("CLUSTER_INSTALL");
		}

		if (!argumentMap.containsKey("LOCAL_SERVER_NAME")
				&& !argumentMap.containsKey("PVXML"))
		{
			logger.info("The key LOCAL_SERVER_NAME is absent.  ");
		}
		else
		{
			LOCAL_SERVER_NAME = argumentMap.get("LOCAL_SERVER_NAME");
		}

		if (!argumentMap.containsKey("REAL_USER_INSTALL_DIR")
				&& !argumentMap.containsKey("PVXML"))
		{
			logger.info("The key REAL_USER_INSTALL_DIR is absent.  ");
		}
		else
		{
			REAL_USER_INSTALL_DIR = argumentMap.get("REAL_USER_INSTALL_DIR");
		}

		if (!argumentMap.containsKey("DELETE_TEMPDB")
				&& !argumentMap.containsKey("PVXML"))
		{
			logger.info("The key DELETE_TEMPDB is absent.  ");
		}
		else
		{
			DELETE_TEMPDB = argumentMap.get("DELETE_TEMPDB");
		}

		if (!argumentMap.containsKey("INSTALL_DIR")
				&& !argumentMap.containsKey("PVXML"))
		{
			logger.info("The key INSTALL_DIR is absent.  ");
		}
		else
		{
			INSTALL_DIR = argumentMap.get("INSTALL_DIR");
		}

		if (!argumentMap.containsKey("LISTENER_SERVER")
				&& !argumentMap.containsKey("PVXML"))
		{
			logger.info("The key LISTENER_SERVER is absent.  ");
		}
		else
		{
			LISTENER_SERVER = argumentMap.get("LISTENER_SERVER");
		}

		if (!argumentMap.containsKey("LISTENER_PORT")
				&& !argumentMap.containsKey("PVXML"))
		{
			logger.info("The key LISTENER_PORT is absent.  ");
		}
		else
		{
			LISTENER_PORT = argumentMap.get("LISTENER_PORT");
		}

		if (!argumentMap.containsKey("IS_HOSTED")
				&& !argumentMap.containsKey("PVXML"))
		{
			logger.info("The key IS_HOSTED is absent.  ");
		}
		else
		{
			IS_HOSTED = argumentMap.get("IS_HOSTED");
		}

		if (!argumentMap.containsKey("DEPLOY")
				&& !argumentMap.containsKey("PVXML"))
		{
			logger.info("The key DEPLOY is absent.  ");
		}
		else
		{
			DEPLOY = argumentMap.get("DEPLOY");
		}
		// Nulls from names that were not passed become empty strings, which main treats as "take
		// the value from pv.xml".
		if (INSTALLERROOT == null)
		{
			INSTALLERROOT = "";
		}
		if (INSTALLER_PROCESSING == null)
		{
			INSTALLER_PROCESSING = "";
		}
		if (CLUSTER_INSTALL == null)
		{
			CLUSTER_INSTALL = "";
		}
		if (LOCAL_SERVER_NAME == null)
		{
			LOCAL_SERVER_NAME = "";
		}
		if (REAL_USER_INSTALL_DIR == null)
		{
			REAL_USER_INSTALL_DIR = "";
		}
		if (DELETE_TEMPDB == null)
		{
			DELETE_TEMPDB = "";
		}
		if (INSTALL_DIR == null)
		{
			INSTALL_DIR = "";
		}
		if (LISTENER_SERVER == null)
		{
			LISTENER_SERVER = "";
		}
		if (LISTENER_PORT == null)
		{
			LISTENER_PORT = "";
		}
		if (IS_HOSTED == null)
		{
			IS_HOSTED = "";
		}
		if (DEPLOY == null)
		{
			DEPLOY = "";
		}

		logger.info("verifyAllMandatoryKeys method end");

	}

	/**
	 * This method is used to initialize the logger for CP_INSTALL package.
	 */
	private static void initializeLogAction()
	{
		// Any failure while setting up the cp_install logger is logged and swallowed, so logging
		// setup never stops the install.
		logger.info("initializeLogAction for config lib method start");

		InitializeLogAction initializeLogAction = new InitializeLogAction();
		try
		{
			initializeLogAction.install();
		}
		catch (Exception e)
		{
			logger.error("initializeLogAction threw exception-Could not initialize config lib logger- cp_install-"
					+ e.getMessage());
			e.printStackTrace();
		}
		logger.info("initializeLogAction for config lib  method end");

	}

	/**
	 * This method is used to encrypt the passwords in propertyvalues.xml.
	 * 
	 * @throws Exception
	 */
	private static void encryptPasswords() throws Exception
	{
		// Each of the eleven password entries is handled the same way: a non-empty value is
		// trimmed and replaced by PropertyConstants.encryptProperties of it, and an empty one is
		// left as is. Any exception is rethrown and fails the install through main's catch.
		logger.info("encryptPasswords for config lib method start");
		try
		{
			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"fmg",
					"config-fmg-sip-password", false)
					.length() >= 1)
			{
				propertyValuesDataHandler.setValue(
						"fmg",
						"config-fmg-sip-password",
						com.adobe.connectpro.config.processing.PropertyConstants
								.encryptProperties(propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"fmg",
												"config-fmg-sip-password",
												false).trim()));
			}

			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"meetingoneemea",
					"m1.connect.telephony.api_server.password", false)
					.length() >= 1)
			{
				propertyValuesDataHandler
						.setValue(
								"meetingoneemea",
								"m1.connect.telephony.api_server.password",
								com.adobe.connectpro.config.processing.PropertyConstants
										.encryptProperties(propertyValuesDataHandler
												.getValueForSectionAndCommonName(
														"meetingoneemea",
														"m1.connect.telephony.api_server.password",
														false).trim()));
			}

			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"meetingone",
					"m1.connect.telephony.api_server.password", false)
					.length() >= 1)
			{
				propertyValuesDataHandler
						.setValue(
								"meetingone",
								"m1.connect.telephony.api_server.password",
								com.adobe.connectpro.config.processing.PropertyConstants
										.encryptProperties(propertyValuesDataHandler
												.getValueForSectionAndCommonName(
														"meetingone",
														"m1.connect.telephony.api_server.password",
														false).trim()));
			}

			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"premierena",
					"premiere_download_password", false)
					.length() >= 1)
			{
				propertyValuesDataHandler
						.setValue(
								"premierena",
								"premiere_download_password",
								com.adobe.connectpro.config.processing.PropertyConstants
										.encryptProperties(propertyValuesDataHandler
												.getValueForSectionAndCommonName(
														"premierena",
														"premiere_download_password",
														false).trim()));
			}

			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"premierena",
					"premiere_password", false).length() >= 1)
			{
				propertyValuesDataHandler
						.setValue(
								"premierena",
								"premiere_password",
								com.adobe.connectpro.config.processing.PropertyConstants
										.encryptProperties(propertyValuesDataHandler
												.getValueForSectionAndCommonName(
														"premierena",
														"premiere_password",
														false).trim()));
			}

			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"cps", "fmg_admin_password",
					false).length() >= 1)
			{
				propertyValuesDataHandler
						.setValue(
								"cps",
								"fmg_admin_password",
								com.adobe.connectpro.config.processing.PropertyConstants
										.encryptProperties(propertyValuesDataHandler
												.getValueForSectionAndCommonName(
														"cps",
														"fmg_admin_password",
														false).trim()));
			} 
			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"cps", "db_password",
					false).length() >= 1)
			{
				propertyValuesDataHandler
						.setValue(
								"cps",
								"db_password",
								com.adobe.connectpro.config.processing.PropertyConstants
										.encryptProperties(propertyValuesDataHandler
												.getValueForSectionAndCommonName(
														"cps",
														"db_password",
														false).trim()));
			}
			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"cqauthor",
					"cqadminpassword", false).length() >= 1)
			{
				propertyValuesDataHandler
						.setValue(
								"cqauthor",
								"cqadminpassword",
								com.adobe.connectpro.config.processing.PropertyConstants
										.encryptProperties(propertyValuesDataHandler
												.getValueForSectionAndCommonName(
														"cqauthor",
														"cqadminpassword",
														false).trim()));
			}

			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"avaya",
					"avaya_ftp_password", false).length() >= 1)
			{
				propertyValuesDataHandler.setValue(
						"avaya",
						"avaya_ftp_password",
						com.adobe.connectpro.config.processing.PropertyConstants.encryptProperties(propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"avaya",
												"avaya_ftp_password",
												false).trim()));
			}

			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"avaya",
					"avaya_password", false).length() >= 1)
			{
				propertyValuesDataHandler.setValue(
						"avaya",
						"avaya_password",
						com.adobe.connectpro.config.processing.PropertyConstants
								.encryptProperties(propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"avaya",
												"avaya_password",
												false).trim()));
			}

			// The service account password is in the common section, unlike the component
			// passwords above.
			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common",
					"SERVICE_PASSWORD", false).length() >= 1)
			{
				propertyValuesDataHandler.setValue(
						"common",
						"SERVICE_PASSWORD",
						com.adobe.connectpro.config.processing.PropertyConstants
								.encryptProperties(propertyValuesDataHandler
										.getValueForSectionAndCommonName(
												"common",
												"SERVICE_PASSWORD",
												false).trim()));
			}

		}
		catch (Exception e)
		{
			logger.error("encryptPasswords threw exception-Could not encrypt Passwords "
					+ e.getMessage());
			throw new Exception("encryptPasswords threw exception -"
					+ e.getMessage());
		}
		logger.info("encryptPasswords for config lib  method end");
	}

	/**
	 * @throws Exception
	 * 
	 * 
	 */
	private static boolean validateLicenseFile() throws Exception
	{
		// Signals every failure by throwing, so a normal return always gives true. It copies the
		// license next to the saved settings, then checks the serial number, the CQ feature and
		// the expiry date in that order.
		logger.info("validateLicenseFile method starts");
		boolean valid = true;

		String licenseFilePath = propertyValuesDataHandler
				.getValueForSectionAndCommonName("cps",
						"license_file", false);

		logger.info("Validating the variable license_file in propertyvaluse.xml");

		logger.info("Validating the variable license_file at the path:"
				+ licenseFilePath);

		logger.info("Install_cqauthor in pv.xml is : "
				+ propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"install_cqauthor", false));
		logger.info("Install_cqpub in pv.xml is : "
				+ propertyValuesDataHandler
						.getValueForSectionAndCommonName("common",
								"install_cqpub", false));

		// license_name is the text after the last backslash, for example "C:\lic\site.lic" gives
		// "site.lic". With no backslash, lastIndexOf is -1 and the whole path is kept.
		String license_name = licenseFilePath.substring(licenseFilePath.lastIndexOf("\\") + 1,
				licenseFilePath.length());
		propertyValuesDataHandler.setValue("cps",
				"license_name", license_name);
		// The copy target follows the same rule main used: EXTRACTOR_DIR when propertyvalues.xml
		// is there, otherwise CONFIG_SAVE_FOLDER.
		if (new File(propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common", "EXTRACTOR_DIR", false) + "\\propertyvalues.xml")
				.exists())
		{
			IOUtil.copyFile(
					new File(licenseFilePath),
					new File(
							propertyValuesDataHandler
									.getValueForSectionAndCommonName("common",
											"EXTRACTOR_DIR", false)));

		}
		else
		{
			IOUtil.copyFile(
					new File(licenseFilePath),
					new File(
							propertyValuesDataHandler
									.getValueForSectionAndCommonName("common",
											"CONFIG_SAVE_FOLDER", false)));

		}

		String path = licenseFilePath;

		File file = new File(path);

		if (file.exists())
		{
			try
			{
				// Check if serial number is correct
				String serialNumber = propertyValuesDataHandler
						.getValueForSectionAndCommonName(
								"cps",
								"serial_key", false);
				String text = IOUtil.readStringFromFile(file);
				// Line breaks are removed because '.' in String.matches does not match line
				// terminators. Without this, the pattern could not span a license spread over
				// several lines.
				text = text.replaceAll("\n", "");
				text = text.replaceAll("\r", "");
				// The file passes only if it contains "<?xml", then "<license", then
				// "<account-info", then the serial number, in that order.
				if (text.matches(".*<\\?xml.*<license.*<account-info.*"
						+ serialNumber + ".*"))
				{

				}
				else
				{
					logger.error("License file does not match serial number");
					valid = false;
					throw new Exception(
							"License file does not match serial number");
				}

				// Check if CQ is disabled ?

				String searchCacheServer = "<account-features>";
				String searchCacheServerEnd = "</account-features>";

				String searchEvent = "<feature feature-id=\"fid-events\">";

				int idxfeatureListStart;
				int idxfeatureListEnd;
				int idxCQ;

				// CQ counts as disabled only when the events feature tag lies between the
				// account-features start and end tags. If that tag is missing, idxCQ is -1 and
				// uses_cq becomes true.
				idxfeatureListStart = text.indexOf(searchCacheServer);
				idxfeatureListEnd = text.indexOf(searchCacheServerEnd);
				idxCQ = text.indexOf(searchEvent);

				if (idxCQ > idxfeatureListStart && idxCQ < idxfeatureListEnd)
				{
					// CQ is not possible
					propertyValuesDataHandler.setValue("common", "uses_cq",
							"false");
					logger.info("uses_cq is: false");
					// A license without CQ is rejected only when pv.xml also asks to install the
					// CQ author or publish component.
					if (propertyValuesDataHandler
							.getValueForSectionAndCommonName("common",
									"install_cqauthor", false).contains("true")
							|| propertyValuesDataHandler
									.getValueForSectionAndCommonName("common",
											"install_cqpub", false).contains(
											"true"))
					{
						valid = false;
						logger.error("CQ cannot be installed with the current license file-"
								+ licenseFilePath
								+ "Either make install_cqauthor and install_cqpub as false in pv.xml or change the license file i.e. license_file");

						throw new Exception(
								"CQ cannot be installed with the current license file-"
										+ licenseFilePath
										+ "Either make install_cqauthor and install_cqpub as false in pv.xml or change the license file i.e. license_file");

					}
				}
				else
				{
					// CQ is possible
					propertyValuesDataHandler.setValue("common", "uses_cq",
							"true");
					logger.info("uses_cq is: true");
				}

				// Check if license has expired

				String searchExpiry = "<date-expired>";
				int idxExpiry;
				// The text from "<date-expired>" up to the next "T" is kept, so
				// "<date-expired>YYYY-MM-DDT..." gives "YYYY-MM-DD", split into three parts. If
				// the tag is absent, substring is called with -1 and throws, which is reported as
				// an unreadable file.
				idxExpiry = text.indexOf(searchExpiry);
				String searchExpiryEnd = "T";
				int idxExpiryEnd;
				idxExpiryEnd = text.indexOf(searchExpiryEnd, idxExpiry);

				text = text.substring(idxExpiry, idxExpiryEnd).replace(
						"<date-expired>", "");
				String date[] = text.split("-");
				java.util.Calendar calendar = Calendar.getInstance();
				int currentYear, currentMonth, currentDay;
				currentYear = calendar.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, so 1 is added to compare with the 1-based month in
				// the license.
				currentMonth = calendar.get(Calendar.MONTH) + 1;
				currentDay = calendar.get(Calendar.DAY_OF_MONTH);

				boolean compareMonth = false;
				boolean compareDay = false;

				// The expiry check runs only for exactly three date parts. Any other shape skips
				// it, and the license is accepted.
				if (date.length == 3)
				{

					int licenseYear = 2500;
					int licenseMonth = 12;
					int licenseDay = 31;

					try
					{
						licenseYear = Integer.parseInt(date[0]);
						licenseMonth = Integer.parseInt(date[1]);
						licenseDay = Integer.parseInt(date[2]);
					}
					catch (NumberFormatException ex)
					{
						logger.error("License file is corrupt");
						valid = false;
						throw new Exception("License file is corrupt");

					}

					// Year, then month, then day are compared, each only when the previous parts
					// are equal. A license ending on day 15 of the current month passes on day 15
					// and fails from day 16.
					if (currentYear == licenseYear)
					{
						compareMonth = true;
					}
					else if (currentYear > licenseYear)
					{
						logger.error("License is expired");
						valid = false;
						throw new Exception("License is expired");
					}
					if (compareMonth)
					{
						if (currentMonth == licenseMonth)
						{
							compareDay = true;
						}
						else if (currentMonth > licenseMonth)
						{
							logger.error("License is expired");
							valid = false;
							throw new Exception("License is expired");
						}
						if (compareDay)
						{
							if (currentDay > licenseDay)
							{
								logger.error("License is expired");
								valid = false;
								throw new Exception("License is expired");
							}
						}

					}

				}
			}
			catch (Exception e)
			{
				// Every exception from the checks above, including the specific expiry and CQ
				// errors, is rethrown as "Cannot read selected License file". The detailed message
				// appears only in the log.
				logger.error("threw exception-" + e.getMessage());
				logger.error("Cannot read selected License file:"
						+ licenseFilePath);
				valid = false;
				throw new Exception("Cannot read selected License file:"
						+ licenseFilePath);
			}
			logger.info("validateLicenseFile method ends");
			return valid;
		}
		else
		{
			// A missing license file always fails, after the copy above has already been
			// attempted.
			logger.error("License file does not exist");
			valid = false;
			throw new Exception(
					"License file does not exist. Make sure the variable |license_file| exists in propertyvalues.xml and is correct. Else make sure the path -"
							+ licenseFilePath + " exists");
		}
	}

	/**
	 * @throws Exception
	 */
	private static void addPropertiesInPVxml() throws Exception
	{
		// Derives common-section values from pv.xml entries. It runs after encryptPasswords and
		// validateLicenseFile, and before the install actions read the results.
		logger.info("addPropertiesInPVxml method starts");

		if (propertyValuesDataHandler.getValueForSectionAndCommonName(
				"cqauthor", "CQ_PORT", false) != "")
		{

			propertyValuesDataHandler.setValue("common",
					"CQAUTH_PORT",
					propertyValuesDataHandler.getValueForSectionAndCommonName(
							"cqauthor",
							"CQ_PORT", false));
		}
		if (propertyValuesDataHandler.getValueForSectionAndCommonName("cqpub",
				"CQ_PORT", false) != "")
		{

			propertyValuesDataHandler.setValue("common",
					"CQPUB_PORT",
					propertyValuesDataHandler.getValueForSectionAndCommonName(
							"cqpub",
							"CQ_PORT", false));
		}

		// A percent sign is appended once, for example "30" becomes "30%". A value that already
		// contains '%' is left alone, so calling this again does not add a second one.
		if (propertyValuesDataHandler.getValueForSectionAndCommonName("main",
				"config-cache-content", false) != ""
				&& !propertyValuesDataHandler
						.getValueForSectionAndCommonName("main",
								"config-cache-content", false)
						.contains("%"))
		{

			propertyValuesDataHandler.setValue(
					"main",
					"config-cache-content",
					propertyValuesDataHandler
							.getValueForSectionAndCommonName("main",
									"config-cache-content", false)
							+ "%");
		}

		// CONFIGURE follows INSTALLER_PROCESSING: "true" sets it to true, "false" sets it to
		// false, and any other value leaves it unchanged. If the value contains both words, the
		// later block wins and sets false.
		if (propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common", "INSTALLER_PROCESSING", false) != ""
				&& propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "INSTALLER_PROCESSING",
						false).contains("true"))
		{

			propertyValuesDataHandler.setValue("common",
					"CONFIGURE", "true");
		}

		if (propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common", "INSTALLER_PROCESSING", false) != ""
				&& propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "INSTALLER_PROCESSING",
						false).contains("false"))
		{

			propertyValuesDataHandler.setValue("common",
					"CONFIGURE", "false");
		}
		logger.info("addPropertiesInPVxml method ends");
	}

	/**
	 * This method is used to delete the Adobe Connect entries in add remove
	 * programs and the Start menu shortcuts
	 */
	private static void deleteShortcuts()
	{
		// Only when DEPLOY contains "true", this removes the uninstall registry entries and two
		// Start menu folders. Every error is logged and swallowed.
		logger.info("deleteShortcuts method starts");
		try
		{

			if (propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "DEPLOY", false) != ""
					&& propertyValuesDataHandler
							.getValueForSectionAndCommonName(
									"common", "DEPLOY",
									false).contains("true"))
			{

				// reg.exe is started for both the native and the Wow6432Node registry views. exec
				// does not wait for the process, so the deletions may still be running when this
				// method returns.
				Runtime.getRuntime()
						.exec("reg delete \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Connect\" /f");
				Runtime.getRuntime()
						.exec("reg delete \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft"
								+ "\\Windows\\CurrentVersion\\Uninstall\\Adobe Connect\" /f");

				String shortCutDestinationLocation = null;

				/* Delete the shortcut icons on start menu */
				shortCutDestinationLocation = System.getenv("APPDATA")
						+ "\\Microsoft\\Windows\\Start Menu\\Programs\\Adobe Acrobat Connect Pro Server";
				if (new File(shortCutDestinationLocation).exists())
				{
					IOUtil.deleteFile(new File(shortCutDestinationLocation));
					logger.info("Deleted Adobe Acrobat Connect Pro Server");
				}
				shortCutDestinationLocation = System.getenv("APPDATA")
						+ "\\Microsoft\\Windows\\Start Menu\\Programs\\Adobe Connect Server";

				if (new File(shortCutDestinationLocation).exists())
				{
					IOUtil.deleteFile(new File(shortCutDestinationLocation));
					logger.info("Deleted Adobe Connect Server");
				}
			}
		}
		catch (Exception e)
		{
			logger.error("deleteShortcuts method could not delete shortcuts or uninstaller from program and features.");
		}
		logger.info("deleteShortcuts method ends");
	}

	/**
	 * @param cpsPropertiesFilePath
	 *            path of cpsFile
	 * @throws Exception
	 */

	private static void appendCPSPropertiesInHashMap(
			String cpsPropertiesFilePath) throws Exception
	{
		// Loads a standard properties file and writes every entry into the common section,
		// replacing any entry with the same name. Any read failure is rethrown and fails the
		// install.
		Properties cpsProps = new Properties();
		logger.info("appendCPSPropertiesInHashMap method start- cpsPropertiesFilePath-"
				+ cpsPropertiesFilePath);

		try
		{
			cpsProps.load(new FileInputStream(cpsPropertiesFilePath));

			cpsProps.size();
			Set<Map.Entry<Object, Object>> entries = cpsProps.entrySet();
			Iterator<Map.Entry<Object, Object>> iterator = entries.iterator();
			while (iterator.hasNext())
			{
				// Properties.load stores only strings, so the casts on key and value cannot fail
				// for loaded entries.
				Map.Entry<Object, Object> entry = iterator.next();
				propertyValuesDataHandler.setValue("common",
						(String) entry.getKey(), (String) entry.getValue());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("appendCPSPropertiesInHashMap threw exception -"
					+ e.getMessage());
			throw new Exception(
					"appendCPSPropertiesInHashMap threw exception -"
							+ e.getMessage());
		}
		logger.info("appendCPSPropertiesInHashMap constructor end");
	}

	/**
	 * Converts a string input that is in the form "1.2.3.4" to the format
	 * "1.2.3".
	 * 
	 * @param version
	 *            a version number with at least three parts
	 * @return the first three parts of the version number, or null
	 */
	private static String getVersion(String version)
	{
		if (version == null)
		{
			return null;
		}

		String[] versionNumber = version.split("\\.");
		if (versionNumber.length >= 3)
		{
			return versionNumber[0] + "." + versionNumber[1] + "."
					+ versionNumber[2];
		}
		return null;
	}

}
