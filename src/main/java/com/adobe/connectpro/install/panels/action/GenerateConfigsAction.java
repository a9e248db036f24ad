/*
 * Writes the configuration for the selected product features during install. install reads paths
 * and flags from the shared property-values store, renames away the files listed in
 * migrate_excludes and records each enabled install_* flag as a feature. It then snapshots the
 * language and migration files in the stunnel, cps and fmg folders through createInstalls. When
 * cps or bama is selected, it next migrates the working folder and writes configs from
 * Merge_Modules/configs.zip in the parent of the disk1 folder, and it updates FMG last.
 * INSTALL_SUCCESS records SUCCESS, or NONFATAL_ERROR on a ConfigException.
 */
package com.adobe.connectpro.install.panels.action;

import com.adobe.connectpro.config.action.factory.ConfigActionFactory;
import com.adobe.connectpro.config.action.factory.ConfigHolderFactory;
import com.adobe.connectpro.config.action.holder.interfaces.IInstallFeatureHolder;
import com.adobe.connectpro.config.action.interfaces.IMigrationAction;
import com.adobe.connectpro.config.action.interfaces.IWriteConfigsAction;
import com.adobe.connectpro.config.migration.MigrationHandler;
import com.adobe.connectpro.config.processing.FMGUpdater;
import com.adobe.connectpro.config.processing.PropertyHandler;
import com.adobe.connectpro.config.processing.ValueHolder;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.adobe.connectpro.install.panels.properties.InstallUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class GenerateConfigsAction {
	private static Logger logger = Logger
			.getLogger(GenerateConfigsAction.class);

	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void install() throws Exception {
		logger.info("install  method start");
		logger.info("*******START WriteConfigs Action********");
		logger.info("install method start *******START WriteConfigs Action********");
		try {
			String extractorDir = propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common",
							"EXTRACTOR_DIR", false);
			String saveFolderPath = propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common",
							"CONFIG_SAVE_FOLDER", false);
			String installPath = propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common",
							"USER_MAGIC_FOLDER_5", false);
			String userInstallDir = propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common",
							"USER_INSTALL_DIR", false);

			boolean isHosted = "hosted".equalsIgnoreCase(propertyValuesDataHandler
					.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false));
			boolean isCluster = "true"
					.equalsIgnoreCase(propertyValuesDataHandler
							.getValueForSectionAndCommonName(
									"common",
									"cluster_selected", false));

			List<File> ignoreFiles = new ArrayList<>();
			String ignoreFilesValues = propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"migrate_excludes", false);
			logger.info("ignoreFilesValues are-"+ignoreFilesValues);
			// migrate_excludes holds one path or several joined by ';'; each listed file is
			// renamed to DNM_ plus its name in the same folder, and deleted if the rename left it
			// in place.
			if(ignoreFilesValues!=null && !ignoreFilesValues.isEmpty()){
				if(!ignoreFilesValues.contains(";")){
					logger.info("delete ignoreFilesValue");
					new File(ignoreFilesValues).renameTo(new File(new File(ignoreFilesValues).getParentFile(), "DNM_"+new File(ignoreFilesValues).getName()));
					if(new File(ignoreFilesValues).exists()){
						new File(ignoreFilesValues).delete();
					}
				}
				else{
					// Only this ';' form fills ignoreFiles, which is passed to migrate; e.g.
					// "a.ini;b.ini" gives two entries, while "a.ini;" gives one, since split drops
					// trailing empty strings.
					String[] values = ignoreFilesValues.split(";");
					for(String value:values){
						ignoreFiles.add(new File(value));
						if(new File(value).exists()){
							logger.info("delete ignoreFilesValues");
							new File(value).renameTo(new File(new File(value).getParentFile(), "DNM_"+new File(value).getName()));
							if(new File(value).exists()){
								new File(value).delete();
							}
						}
					}
				}
			}
			logger.info("ignoreFilesValues are renamed/deleted");
			IWriteConfigsAction writeAction = ConfigActionFactory
					.getWriteConfigsAction();
			IMigrationAction migration = ConfigActionFactory
					.getMigrationAction();
			IInstallFeatureHolder featureHolder = ConfigHolderFactory
					.getInstallFeatureHolder();
			File propertyValuesFile = InstallUtil
					.getPropertyValues(new File(saveFolderPath));
			PropertyHandler handler = new PropertyHandler();
			ValueHolder propertyValuesHolder = handler
					.readValuesFromFile(propertyValuesFile);
			// When readValuesFromFile returns null, an empty ValueHolder is used, so writeConfigs
			// always receives one.
			if (propertyValuesHolder == null) {
				propertyValuesHolder = new ValueHolder();
			}

			// Hosted installs are treated as clustered when the configs are written.
			isCluster = isCluster || isHosted;
			// Each install_* flag equal to "true" in any case adds the matching feature name;
			// other values, including absent ones, leave the feature out.
			if ("true".equalsIgnoreCase(propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common", "install_cps",
							false))) {
				featureHolder.addFeature("cps");
			}
			if ("true".equalsIgnoreCase(propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common", "install_bama",
							false))) {
				featureHolder.addFeature("bama");
			}
			if ("true".equalsIgnoreCase(propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common", "install_fmg",
							false))) {
				featureHolder.addFeature("fmg");
			}
			if ("true".equalsIgnoreCase(propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common", "install_fmss",
							false))) {
				featureHolder.addFeature("fmss");
			}
			if ("true".equalsIgnoreCase(propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common",
							"install_cqauthor", false))) {
				featureHolder.addFeature("cqauthor");
			}
			if ("true".equalsIgnoreCase(propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common",
							"install_cqpub", false))) {
				featureHolder.addFeature("cqpub");
			}
			if ("true".equalsIgnoreCase(propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common",
							"install_presence", false))) {
				featureHolder.addFeature("presence");
			}
			if ("true".equalsIgnoreCase(propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common",
							"install_acts", false))) {
				featureHolder.addFeature("acts");
			}
			logger.info("CPS/BAMA");
			String stunnelPath = propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common",
							"USER_MAGIC_FOLDER_4", false);
			// cpsPath reads the same key as installPath.
			String cpsPath = propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common",
							"USER_MAGIC_FOLDER_5", false);
			String fmgPath = propertyValuesDataHandler
					.getValueForSectionAndCommonName(
							"common",
							"USER_MAGIC_FOLDER_6", false);
			// The stunnel folder is processed only when cps is selected, while the cps and fmg
			// folders are processed whenever their paths are set and exist, whatever features are
			// chosen.
			if (featureHolder.hasFeature("cps")) {
				logger.info("..featureHolder.hasFeature(IInstallFeatureHolder.CPS)");
				if (stunnelPath != null) {
					File stunnelFile = new File(stunnelPath);
					if (stunnelFile.exists()) {
						createInstalls(stunnelFile, "stunnel");
					}
				}
			}
			if (cpsPath != null) {
				File cpsFile = new File(cpsPath);
				if (cpsFile.exists()) {
					createInstalls(cpsFile, "cps");
				}
			}
			if (fmgPath != null) {
				File fmgFile = new File(fmgPath);
				if (fmgFile.exists()) {
					createInstalls(fmgFile, "fmg");
				}
			}
			// Migration and config writing need cps or bama; root is the parent of the nearest
			// disk1 folder in any case, e.g. /media/x/Disk1/InstData gives /media/x, and such a
			// folder must exist or the loop reaches a null parent.
			if (featureHolder.hasFeature("cps")
					|| featureHolder.hasFeature("bama")) {
				File root = new File(extractorDir);
				while (!root.getName().equalsIgnoreCase("disk1")) {
					root = root.getParentFile();
				}
				root = root.getParentFile();
				logger.info("migrate-and root is-" + root.getAbsolutePath());
				logger.info("writeConfigs");
				// Migration runs before writeConfigs; both work on the working folder under the
				// save folder.
				migration.migrate(new File(saveFolderPath, "working"), root,
						new File(userInstallDir), false, ignoreFiles);
				logger.info("migration.migrate passed");
				writeAction.writeConfigs(new File(installPath), new File(
						saveFolderPath, "working"), new File(root,
						"Merge_Modules/configs.zip"), isHosted, featureHolder,
						propertyValuesHolder, isCluster, false);
				logger.info("writeAction.writeConfigs passed");
			}
			// The FMG update runs on the save folder only when fmg is selected.
			if (featureHolder.hasFeature("fmg")) {
				FMGUpdater fmgUpdater = new FMGUpdater();
				fmgUpdater.updateFMG(new File(saveFolderPath));
			}
			
			propertyValuesDataHandler.setValue(
					"common",
					"INSTALL_SUCCESS",
					"SUCCESS");
		} catch (ConfigException ioe) {
			// Only ConfigException is caught here: it sets INSTALL_SUCCESS to NONFATAL_ERROR and
			// rethrows its message, while other exceptions propagate unchanged and leave
			// INSTALL_SUCCESS as it was.
			logger.error("install method threw exception");
			ioe.printStackTrace();
			InstallLogger.getInstance().log(getClass(), Level.SEVERE, ioe);
			propertyValuesDataHandler.setValue(
					"common",
					"INSTALL_SUCCESS",
					"NONFATAL_ERROR");
			throw new Exception(ioe.getLocalizedMessage());
		}
		logger.info("*******COMPLETED WriteConfigs Action********");
		logger.info("install  method end");
	}

	/**
	 * Makes a one-time .install copy of each language and migration file that the two bundled XML
	 * resources list for featureType, resolving each entry against workingDir. Existing .install
	 * copies are never overwritten, so a rerun keeps the first snapshot. ConfigException passes
	 * through, any other exception becomes ERR_MIGRATION_FAILED, and both resource streams are
	 * closed in finally.
	 */
	public void createInstalls(File workingDir, String featureType)
			throws ConfigException {
		InputStream langFilesStream = null;
		InputStream migrationStream = null;
		logger.info("createInstalls method start");
		logger.info("createInstalls: working:" + workingDir.getAbsolutePath());
		try {
			langFilesStream = getClass()
					.getResourceAsStream(
							"/com/adobe/connectpro/config/migration/files/langfiles.xml");
			List<String> langFiles = MigrationHandler.readFile(workingDir,
					langFilesStream, true, featureType, new ArrayList<>());
			if (langFiles != null) {
				for (String langFile : langFiles) {
					// A '*' in the file-name part matches files in the entry's parent folder by
					// the text before and after the first '*'; e.g. conf/lang_*.xml gives start
					// lang_ and end .xml, so conf/lang_en.xml is copied to
					// conf/lang_en.xml.install.
					if (langFile.contains("*")) {
						File parent = new File(workingDir, langFile)
								.getParentFile();
						String compareName = new File(workingDir, langFile)
								.getName();
						int index = compareName.indexOf("*");
						String start = compareName.substring(0, index);
						String end = compareName.substring(index + 1);
						// listFiles returns null when parent is not a directory or cannot be read,
						// which skips the entry.
						if (parent != null && parent.listFiles() != null) {
							for (File custom : parent.listFiles()) {
								if (custom.getName().startsWith(start)
										&& custom.getName().endsWith(end)) {
									File file = new File(custom
											.getAbsolutePath() + ".install");
									if (!file.exists()) {
										IOUtil.copyFile(custom, file);
									}
								}
							}
						}
						// Wildcard entries are fully handled above, so the literal-path copy below
						// is skipped for them.
						continue;
					}
					File custom = new File(workingDir, langFile);
					File file = new File(custom.getAbsolutePath() + ".install");
					// A plain entry is copied only when the source exists and no copy exists yet.
					if (custom.exists() && !file.exists()) {
						IOUtil.copyFile(custom, file);
					}
				}
			}
			migrationStream = getClass()
					.getResourceAsStream(
							"/com/adobe/connectpro/config/migration/files/migrationfiles.xml");
			List<String> migrationFiles = MigrationHandler.readFile(workingDir,
					migrationStream, true, featureType, new ArrayList<>());
			if (migrationFiles != null) {
				for (String migrationFile : migrationFiles) {
					// Same wildcard and copy rules as for the language files above.
					if (migrationFile.contains("*")) {
						File parent = new File(workingDir, migrationFile)
								.getParentFile();
						String compareName = new File(workingDir, migrationFile)
								.getName();
						int index = compareName.indexOf("*");
						String start = compareName.substring(0, index);
						String end = compareName.substring(index + 1);
						if (parent != null && parent.listFiles() != null) {
							for (File custom : parent.listFiles()) {
								if (custom.getName().startsWith(start)
										&& custom.getName().endsWith(end)) {
									File file = new File(custom
											.getAbsolutePath() + ".install");
									if (!file.exists()) {
										IOUtil.copyFile(custom, file);
									}
								}
							}
						}
						continue;
					}
					File custom = new File(workingDir, migrationFile);
					File file = new File(custom.getAbsolutePath() + ".install");
					if (custom.exists() && !file.exists()) {
						IOUtil.copyFile(custom, file);
					}
				}
			}
		} catch (ConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new ConfigException(ErrorCodes.ERR_MIGRATION_FAILED, e);
		} finally {
			// Both streams are closed here even when the first loop failed.
			IOUtil.quietClose(langFilesStream);
			IOUtil.quietClose(migrationStream);
		}
		logger.info("createInstalls method end");
	}
}
