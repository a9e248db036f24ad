/*
 * Migrates an existing installation's files into a new build's layout during an upgrade. The
 * public migrate call reads the new build's versions from the installer's properties and works out
 * the old version. For each component folder found under workingDir/old, it runs one pipeline: it
 * snapshots the target files as .install copies, merges language files, applies XML rule documents
 * newer than the old version, then applies Java rule classes, then copies the remaining listed
 * files. Each component's changes go into one MigrationChangesHolder. A command-line entry runs a
 * single XML rule file against one file, and a helper reads the old version from a registered
 * service's path.
 */
package com.adobe.connectpro.config.migration;

import com.adobe.connectpro.config.migration.files.Migration_9_1_0_0;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.config.utils.ServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MigrationHandler {

	/**
	 * Slash-separated resource path of the package that holds the rule files, langfiles.xml and
	 * migrationfiles.xml; findClass turns the slashes into dots to load classes from it.
	 */
	public static final String FILES_PACKAGE = "com/adobe/connectpro/config/migration/files";

	/**
	 * Feature keys passed down as featureType; getXMLStrings matches them as substrings of each
	 * group's type attribute, so a type attribute naming several keys matches each one.
	 */
	public static final String CPS_WORKING = "cps";
	public static final String FMS_WORKING = "fmss";
	public static final String FMG_WORKING = "fmg";
	public static final String BAMA_WORKING = "bama";
	public static final String CQ_WORKING = "cq";

	public static final String CPS_ROOT = "";
	public static final String FMS_ROOT = "Flash Media Streaming Server";
	public static final String FMG_ROOT = "Flash Media Gateway";
	public static final String BAMA_ROOT = "";
	public static final String CQ_ROOT = "CQ Server";

	/**
	 * Filled once in the static block; index i of WORKING_LIST pairs with index i of ROOT_LIST.
	 */
	public static final List<String> WORKING_LIST = new ArrayList<>();
	public static final List<String> ROOT_LIST = new ArrayList<>();

	static {
		// Add order matters, because the two lists are read as pairs by position.
		WORKING_LIST.add(CPS_WORKING);
		WORKING_LIST.add(FMS_WORKING);
		WORKING_LIST.add(FMG_WORKING);
		WORKING_LIST.add(BAMA_WORKING);
		WORKING_LIST.add(CQ_WORKING);

		ROOT_LIST.add(CPS_ROOT);
		ROOT_LIST.add(FMS_ROOT);
		ROOT_LIST.add(FMG_ROOT);
		ROOT_LIST.add(BAMA_ROOT);
		ROOT_LIST.add(CQ_ROOT);
	}

	/**
	 * First-install overload: it passes a null installFolder so the staging branch runs, and it
	 * discards the returned holder.
	 */
	public void migrate(File workingDir, File installerFolder, boolean isHosted, List<File> ignoreFiles)
			throws ConfigException {
		migrate(workingDir, installerFolder, null, isHosted, ignoreFiles);
	}

	/**
	 * @param workingDir
	 *           Normally:	C_AcrobatConnectPro
	 * @param installerFolder
	 *           Normally: 	C:\Program Files (x86)\Installer\Acrobat Connect\
	 * @param installFolder
	 *           Pass in null for first install
	 * @throws ConfigException
	 */
	public MigrationChangesHolder migrate(File workingDir, File installerFolder, File installFolder, boolean isHosted,
			List<File> ignoreFiles)
			throws ConfigException {
		// Without the installer folder there are no version properties, so nothing is migrated and
		// callers get null rather than an empty holder.
		if (!installerFolder.exists()) {
			return null;
		}

		MigrationChangesHolder holder = new MigrationChangesHolder();
		File versionFile = new File(installerFolder, "Merge_Modules/installedversion.properties");
		// The new build's "package" value becomes the version folder name; it names the cps home
		// and staging folders and is also passed on as newVersion, while source_fmg and stunnel
		// name those components' own version subfolders.
		Properties props = IOUtil.getInstallVersionProperties(versionFile);

		String newBuild = props.getProperty("package");

		String newPackageVersion = IOUtil.getVersionFolder(newBuild);
		String newFMGVersion = props.getProperty("source_fmg");
		String newStunnel = props.getProperty("stunnel");
		// In-place upgrade branch: the old version comes from versionfile.txt in the install
		// folder, and the cps, stunnel and fmg folders migrate from workingDir/old into that
		// install folder.
		if (installFolder != null) {
			Properties properties = new Properties();
			File oldVerFile = new File(installFolder, "versionfile.txt");
			if (oldVerFile.exists()) {
				FileInputStream fis = null;
				try {
					if (oldVerFile.exists()) {
						fis = new FileInputStream(oldVerFile);
						properties.load(fis);
						fis.close();
					}
				} catch (Exception ex) {
					// Any read or parse failure stops the whole migration here, before any
					// component has been touched.
					throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
				} finally {
					IOUtil.quietClose(fis);
				}
			}

			// Fallback order: the recorded property first, then the running service's path, then
			// the fixed default. With the default, every rule file numbered above 8.2.0 applies.
			String oldPackageVersion = properties.getProperty ("package.current.version");

			if (oldPackageVersion == null) {
				oldPackageVersion = getOldCPSVersion(); // Attempt to derive from running service
			}

			if (oldPackageVersion == null) {
				oldPackageVersion = "8.2.0.0"; // Default version when none is recorded
			}

			// Each component runs only when its old copy exists; missing folders are skipped with
			// no log entry.
			File working = new File(workingDir, "old/cps");
			if (working.exists()) {
				File cpsHome = new File(installFolder, newPackageVersion);
				migrate(holder, working, cpsHome, oldPackageVersion, newPackageVersion, CPS_WORKING, isHosted, ignoreFiles);
			}

			working = new File(workingDir, "old/stunnel");
			if (working.exists()) {
				// Unlike cps and fmg, stunnel also needs its new home to exist already; its
				// feature key is a literal that is not in WORKING_LIST.
				File stunnelHome = new File(installFolder, "stunnel/" + newStunnel);
				if (stunnelHome.exists()) {
					migrate(holder, working, stunnelHome, oldPackageVersion, newPackageVersion, "stunnel", isHosted, ignoreFiles);
				}
			}

			working = new File(workingDir, "old/fmg");
			if (working.exists()) {
				File fmgHome = new File(installFolder, "Flash Media Gateway/" + newFMGVersion);
				// The same default is applied before the first step, so this check no longer
				// changes the version.
				if (oldPackageVersion == null) {
					oldPackageVersion = "8.2.0.0"; // Default version when none is recorded
				}

				migrate(holder, working, fmgHome, oldPackageVersion, newPackageVersion, FMG_WORKING, isHosted, ignoreFiles);
			}

		} else {
			// Staging branch: the old version is read from the working copy's version.txt, and
			// each target sits under workingDir/staging.
			File oldVersionFile = new File(workingDir, "old/cps/appserv/common/version.txt");
			// Reusing props is harmless because newFMGVersion and newStunnel were already read
			// from the installer properties.
			props = IOUtil.getInstallVersionProperties(oldVersionFile);
			String oldBuild = props.getProperty("package");
			String oldPackageVersion = IOUtil.getVersionFolder(oldBuild);

			File working = new File(workingDir, "old/cps");
			if (working.exists()) {
				File cpsHome = new File(workingDir, "staging/cps/" + newPackageVersion);
				migrate(holder, working, cpsHome, oldPackageVersion, newPackageVersion, CPS_WORKING, isHosted, ignoreFiles);
			}

			working = new File(workingDir, "old/bama");
			if (working.exists()) {
				File bamaHome = new File(workingDir, "staging/bama/" + newPackageVersion);
				migrate(holder, working, bamaHome, oldPackageVersion, newPackageVersion, BAMA_WORKING, isHosted, ignoreFiles);
			}

			working = new File(workingDir, "old/fmg");
			if (working.exists()) {
				File fmgHome = new File(workingDir, "staging/fmg/Flash Media Gateway/" + newFMGVersion);
				migrate(holder, working, fmgHome, oldPackageVersion, newPackageVersion, FMG_WORKING, isHosted, ignoreFiles);
			}

			// The old fmss copy is migrated here into staging/fmss and again below into a folder
			// under staging/cps; each call adds its own tracker to the holder.
			working = new File(workingDir, "old/fmss");
			if (working.exists()) {
				File fmgHome = new File(workingDir, "staging/fmss/Streaming FMS/" + newPackageVersion);
				migrate(holder, working, fmgHome, oldPackageVersion, newPackageVersion, FMS_WORKING, isHosted, ignoreFiles);
			}

			working = new File(workingDir, "old/fmss");
			if (working.exists()) {
				File fmgHome = new File(workingDir, "staging/cps/Streaming FMS/" + newPackageVersion);
				migrate(holder, working, fmgHome, oldPackageVersion, newPackageVersion, FMS_WORKING, isHosted, ignoreFiles);
			}
		}

		// The holder has one tracker for each component call that got past reading the two list
		// files.
		return holder;
	}

	/**
	 * Per-component pipeline. Order matters: the .install snapshots are taken before any step
	 * writes into saveFolder, and the final copy skips files that a rule has already written.
	 */
	private void migrate(MigrationChangesHolder holder, File workingDir, File saveFolder,
			String oldVersion, String newVersion, String featureType, boolean isHosted, List<File> ignoreFiles) throws ConfigException {
		InputStream langFilesStream = null;
		InputStream migrationStream = null;

		try {
			InstallLogger.getInstance().log(getClass(), Level.INFO, "Migrate");
			InstallLogger.getInstance().log(getClass(), Level.INFO, "Migrate Save Folder: " + saveFolder.getAbsolutePath());
			InstallLogger.getInstance().log(getClass(), Level.INFO, "Migrate Working Folder: " + workingDir.getAbsolutePath());

			List<String> langFileNames;
			List<String> migrationFileNames;

			/*  ----------------------------------- langfiles.xml / migrationfiles.xml ------------------------------
			 * Create .install copies of the listed files that exist in saveFolder
			 */
			storeInstallSuffix(saveFolder);

			/*  ----------------------------------- langfiles.xml ------------------------------------------------
			 * Merge the language files listed in langfiles.xml
			 */
			langFilesStream = this.getClass().getResourceAsStream("/com/adobe/connectpro/config/migration/files/langfiles.xml");
			// expand=true turns wildcard entries into concrete files in workingDir, leaving out
			// ignoreFiles; readFile closes the stream through getXMLStrings.
			langFileNames = MigrationHandler.readFile(workingDir, langFilesStream, true, featureType, ignoreFiles);
			InstallLogger.getInstance().log(getClass(), Level.INFO, "LangFiles: " + langFileNames);

			LangFileMerger merger = new LangFileMerger();

			for (String langFileName : langFileNames) {
				// The merger gets the old working file, its .install sibling in the working folder
				// and the target in saveFolder.
				merger.updateLangFile(holder, new File(workingDir, langFileName), new File(workingDir, langFileName + ".install"),
						new File(saveFolder, langFileName));
			}

			/*  ----------------------------------- migrationfiles.xml ------------------------------------------------
			 * Read the files listed in migrationfiles.xml
			 */
			migrationStream = this.getClass().getResourceAsStream("/com/adobe/connectpro/config/migration/files/migrationfiles.xml");
			// expand=false keeps wildcard entries raw; they are matched later, at copy time,
			// against workingDir.
			migrationFileNames = MigrationHandler.readFile(workingDir, migrationStream, false, featureType, ignoreFiles);

			// Only rule documents whose version is strictly greater than oldVersion are returned,
			// in the order the package listing gives them.
			List<DocPair> docPairs = getXMLDocs(oldVersion, newVersion);
			// One tracker per component; setCurrentVersion tags each change that follows with the
			// version of the rule that made it.
			MigrationChangesTracker tracker = new MigrationChangesTracker(featureType);
			holder.getTrackerList().add(tracker);

			XMLMigrator migrater = new XMLMigrator();
			// Every XML document reads from workingDir; the Java loop below changes this after its
			// first class.
			File sourceDir = workingDir;

			for (int i = 0, sz = docPairs.size(); i < sz; ++i) {
				DocPair docPair = docPairs.get(i);
				Document xmlDoc = docPair.doc;
				tracker.setCurrentVersion (docPair.version);
				InstallLogger.getInstance().log(getClass(), Level.INFO, "Migrate File Version: " + docPair.version);
				migrater.migrationFile(tracker, xmlDoc, workingDir, sourceDir, saveFolder, isHosted, featureType);
			}

			// Java rule classes are not filtered by version: every .class found in the files
			// package is loaded and run in listing order.
			List<Class> javaVersionFiles = getJavaVersionClasses(oldVersion, newVersion);
			JavaMigrator javaMigrator = new JavaMigrator();
			sourceDir = workingDir;

			for (int i = 0, sz = javaVersionFiles.size(); i < sz; ++i) {
				Class javaVersionFile = javaVersionFiles.get(i);
				// The first class reads the old files; later ones read saveFolder so each builds
				// on the output before it. For classes A then B, A reads workingDir and B reads
				// what A saved.
				if (i > 0) {
					sourceDir = saveFolder;
				}
				tracker.setCurrentVersion (javaVersionFile.getName().replace("Migration_","").replace(".class","").replace("_","."));
				javaMigrator.migrationFile(tracker, javaVersionFile, sourceDir, saveFolder, featureType, isHosted);
			}

			InstallLogger.getInstance().log(getClass(), Level.INFO, "Copy Remaining Files");

			/*  ----------------------------------- migrationfiles.xml ------------------------------------------------
			 * Migrate all files in migrationfiles.xml not already handled
			 */
			for (String migrationFile : migrationFileNames) {
				// Only the first '*' counts. For "conf/custom*.xml" start is "custom" and end is
				// ".xml", so "custom-a.xml" in workingDir/conf is copied to saveFolder/conf
				// whether or not a rule already wrote it.
				if (migrationFile.contains("*")) {
					File parent = new File(workingDir, migrationFile).getParentFile();
					// Copy all matching files
					String compareName = new File(workingDir, migrationFile).getName();
					int index = compareName.indexOf("*");
					String start = compareName.substring(0, index);
					String end = compareName.substring(index + 1);
					// listFiles gives null when the parent is not a readable directory; then
					// nothing matches.
					if (parent != null && parent.listFiles() != null) {
						for (File custom : parent.listFiles()) {
							if (custom.getName().startsWith(start) && custom.getName().endsWith(end)) {
								File saveParent = new File(saveFolder, migrationFile).getParentFile();
								File file = new File(saveParent, custom.getName());
								InstallLogger.getInstance().log(getClass(), Level.INFO,
										"Copy Remaining File: " + custom.getAbsolutePath() + "->" + file.getAbsolutePath());
								IOUtil.copyFile(custom, file);
							}
						}
					}
				} else {
					File custom = new File(workingDir, migrationFile);
					if (custom.exists()) {
						File file = new File(saveFolder, migrationFile);
						// Exact entries are skipped when a rule already produced that file, so the
						// old raw copy never overwrites migrated output.
						if (!tracker.fileProcessed(file)) {
							InstallLogger.getInstance().log(getClass(), Level.INFO,
									"Copy Remaining File: " + custom.getAbsolutePath() + "->" + file.getAbsolutePath());
							IOUtil.copyFile(custom, file);
						}
					}
				}
			}
		} catch (ConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new ConfigException(ErrorCodes.ERR_MIGRATION_FAILED, e);
		} finally {
			IOUtil.quietClose(langFilesStream);
			IOUtil.quietClose(migrationStream);
		}
	}
	
	/**
	 * For every File entry in both list documents, whatever the group type, an existing file under
	 * installDir is copied beside itself with ".install" added. The referenceonly and '#' filters
	 * of readFile do not apply here.
	 */
	private void storeInstallSuffix(File installDir) throws ConfigException {
		InputStream langFilesStream = null;
		InputStream migrationFilesStream = null;
		try {
			langFilesStream = this.getClass().getResourceAsStream("/com/adobe/connectpro/config/migration/files/langfiles.xml");
			migrationFilesStream = this
					.getClass()
					.getResourceAsStream(
							"/com/adobe/connectpro/config/migration/files/migrationfiles.xml");
			Document langDoc = DOMUtil.parseDocumentFromStream(langFilesStream);
			for (Element element : DOMUtil.getChildElements(langDoc.getDocumentElement(),"MigrationFile")) {
					copyFiles(element, installDir);
			}
			Document migDoc = DOMUtil.parseDocumentFromStream(migrationFilesStream);
			for (Element element : DOMUtil.getChildElements(migDoc.getDocumentElement(), "MigrationFile")) {
				copyFiles(element, installDir);
			}
		} finally {
			IOUtil.quietClose(langFilesStream);
			IOUtil.quietClose(migrationFilesStream);
		}
	}

	/**
	 * Entries that resolve to no existing file are skipped, so a list may name files that only
	 * some installations have.
	 */
	private void copyFiles(Element parent, File installDir) throws ConfigException {
		for (Element element : DOMUtil.getChildElements(parent, "File")) {
			String refText = DOMUtil.getTextForNode(element);

			List<File> extractedFiles = extractFiles(installDir, refText);
			for (File newFile : extractedFiles) {
				if (newFile.exists()) {
					File installFile = new File(newFile.getParentFile(), newFile.getName()+".install");
		            IOUtil.copyFile(newFile, installFile);
				}
			}
		}
	}

	/**
	 * Supports one '*' in the file-name part only. "lang/res*.xml" splits into "res" and ".xml"
	 * and matches the children of installDir/lang; an entry with no '*' is returned as is, whether
	 * or not it exists.
	 */
	private List<File> extractFiles(File workingDir, String refText) {
		List<File> extractedFiles = new ArrayList<File>();
		File newFile = new File(workingDir, refText);
		if (refText.contains("*")) {
			String[] split = newFile.getName().split("\\*");
			File[] files = newFile.getParentFile().listFiles();
			if (files != null) {
				for (File child : files) {
					if (child.getName().startsWith(split[0]) && child.getName().endsWith(split[1])) {
						extractedFiles.add(child);
					}
				}
			}
		} else {
			extractedFiles.add(newFile);
		}
		return extractedFiles;
	}

	/**
	 * Returns entry texts from the group matching type. Blank entries and entries starting with
	 * '#' are dropped; referenceonly="true" entries are already gone because getXMLStrings is
	 * called with false. The check trims, but the stored text is untrimmed.
	 */
	public static List<String> readFile(File workingPath, InputStream is, boolean expand, String type, List<File> ignoreFiles)
			throws Exception {
		List<String[]> fileList = getXMLStrings(is, type, false);
		List<String> stringList = new ArrayList<String>();

		for (String[] stringPath : fileList) {
			if (stringPath[0].trim().length() > 0 && !stringPath[0].trim().startsWith("#")) {
				if (!expand) {
					stringList.add(stringPath[0]);
				} else {
					if (stringPath[0].contains("*")) {
						// With expand, the wildcard is matched against the listing of the entry's
						// parent under workingPath; ignoreFiles is compared with File.equals, so
						// its paths must be built the same way to match.
						File file = new File(workingPath, stringPath[0]);
						String compareName = file.getName();
						int index = compareName.indexOf("*");
						String start = compareName.substring(0, index);
						String end = compareName.substring(index + 1);
						File[] files = file.getParentFile().listFiles();
						if (files != null) {
							// Rebuilds each match as a relative entry: the entry with its last
							// "/name*" segment removed, then "/" and the real file name.
							String packageName = stringPath[0].replace("/" + file.getName(), "");
							for (File f : files) {
								if (!ignoreFiles.contains(f)) {
									if (f.getName().startsWith(start) && f.getName().endsWith(end)) {
										stringList.add(packageName + "/" + f.getName());
									}
								}
							}
						}
					} else {
						stringList.add(stringPath[0]);
					}
				}
			}
		}

		return stringList;
	}

	private List<DocPair> getXMLDocs(String oldVersion, String newVersion) throws Exception {
		List<String> fileNames = getFiles(FILES_PACKAGE, ".xml");

		// Look only for migration versions that are > the currently installed version

		return getMigrationXML(fileNames, oldVersion);
	}

	/**
	 * Loads every class file listed in the files package, then findClass loads each one in listing
	 * order.
	 */
	private List<Class> getJavaVersionClasses(String oldVersion, String newVersion) throws Exception {
		List<String> fileNames = getFiles(FILES_PACKAGE, ".class");
		return getMigrationClasses(fileNames);
	}

	private List<Class> getMigrationClasses(List<String> fileNames) throws Exception {
		List<Class> classes = new ArrayList<Class>();

		for (String fileName : fileNames) {
			classes.add(findClass(fileName, FILES_PACKAGE.replace("/", ".")));
		}

		return classes;
	}

	private List<DocPair> getMigrationXML(List<String> fileNames, String xmlVersion) throws Exception {
		List<DocPair> docs = new ArrayList<DocPair>();

		String[] parts = xmlVersion.split("\\.");

		for (String fileName : fileNames) {
			if (fileName.startsWith("Migration_") && fileName.endsWith(".xml")) {
				boolean pass = false;
				String[] mParts = fileName.replace("Migration_", "").replace(".xml", "").split("_");
				try {
					int oldMajor = Integer.parseInt(parts[0]);
					int oldMinor = Integer.parseInt(parts[1]);
					int oldHF = Integer.parseInt(parts[2]);

					int testMajor = Integer.parseInt(mParts[0]);
					int testMinor = Integer.parseInt(mParts[1]);
					int testHF = Integer.parseInt(mParts[2]);

					if (oldMajor < testMajor) {
						pass = true;
					} else if (oldMajor == testMajor) {
						if (oldMinor < testMinor) {
							pass = true;
						} else if (oldMinor == testMinor) {
							if (oldHF < testHF) {
								pass = true;
							}
						}
					}
				} catch (NumberFormatException e) {
				}

				if (pass) {
					docs.add(findDoc(fileName, FILES_PACKAGE));
				}
			}
		}

		return docs;
	}

	/**
	 * Migration_9_1_0_0 serves only as an anchor to find the class loader and jar. Any Throwable
	 * yields an empty list with a warning, which means no rules are applied.
	 */
	private List<String> getFiles(String packageName, String ext) throws Exception {
		try {
			List<String> files = getResourceListing(Migration_9_1_0_0.class, packageName + "/", ext);
			InstallLogger.getInstance().log(getClass(), Level.INFO, "MigrationHandler files=" + files);
			return files;
		} catch (Throwable e) {
			InstallLogger.getInstance().log(getClass(), Level.WARNING, "MigrationHandler failed");
			return new ArrayList<String>();
		}
	}

	/**
	 * Removes the six-character ".class" suffix and loads the class by its fully qualified name
	 * through Class.forName, which also initialises it.
	 */
	private Class findClass(String fileName, String packageName) throws ClassNotFoundException {
		return Class.forName(packageName + '.' + fileName.substring(0, fileName.length() - 6));
	}

	private DocPair findDoc(String fileName, String packageName) throws Exception {
		DocPair docPair = new DocPair();
		docPair.version = fileName.replace("Migration_", "").replace(".xml", "").replace("_", ".");
		docPair.doc = DOMUtil.parseDocumentFromStream(this.getClass().getResourceAsStream("/" + packageName + '/' + fileName));
		return docPair;
	}

	/**
	 * Each child of a matching group becomes {text, referenceonly, notsupported}. With
	 * ignoreReferenceOnly false, children marked referenceonly="true" are left out. The stream is
	 * always closed, so callers cannot reuse it.
	 */
	public static List<String[]> getXMLStrings(InputStream is, String type, boolean ignoreReferenceOnly)
			throws ConfigException {
		List<String[]> list = new ArrayList<String[]>();

		try {
			Document doc = DOMUtil.parseDocumentFromStream(is);

			Element[] elements = DOMUtil.getChildElements(doc.getDocumentElement());
			for (Element element : elements) {
				if (element.getAttribute("type").contains(type)) {
					Element[] children = DOMUtil.getChildElements(element);
					for (Element child : children) {
						if (ignoreReferenceOnly || !"true".equals(child.getAttribute("referenceonly"))) {
							String[] strings = new String[3];
							strings[0] = DOMUtil.getTextForNode(child);
							strings[1] = child.getAttribute("referenceonly");
							strings[2] = child.getAttribute("notsupported");
							list.add(strings);
						}
					}
				}
			}
		} finally {
			IOUtil.quietClose(is);
		}

		return list;
	}

	/**
	 * Pairs a parsed rule document with the dotted version taken from its file name; only findDoc
	 * fills it in.
	 */
	private class DocPair {
		Document doc = null;
		String version = null;
	}

	/**
	 * Lists names ending in ext under path. A file: URL is read as a directory. A null URL falls
	 * back to the anchor class's own .class resource, which assumes the same jar. A jar: URL is
	 * scanned entry by entry. Any other protocol gives an empty list.
	 */
	private List<String> getResourceListing(Class clazz, String path, String ext) throws Exception {
		List<String> result = new ArrayList<String>();
		URL dirURL = clazz.getClassLoader().getResource(path);
		if (dirURL != null && dirURL.getProtocol().equals("file")) {
			/* A file path: easy enough */
			String[] files = new File(dirURL.toURI()).list();
			for (String fileName : files) {
				if (fileName.endsWith(ext)) {
					result.add(fileName);
				}
			}

			return result;
		}

		if (dirURL == null) {
			/*
			 * In case of a jar file, we can't actually find a directory. Have
			 * to assume the same jar as clazz.
			 */
			String me = clazz.getName().replace(".", "/") + ".class";
			dirURL = clazz.getClassLoader().getResource(me);
		}

		if (dirURL.getProtocol().equals("jar")) {
			/* A JAR path */
			String jarPath = dirURL.getPath().substring(5, dirURL.getPath().indexOf("!"));
			// URL decoding turns escapes such as %20 back into spaces before the jar is opened.
			JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"));
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.startsWith(path)) {
					// The listed name is relative to path, so an entry in a subfolder keeps its
					// subfolder prefix.
					String entry = name.substring(path.length());
					if (entry.endsWith(ext)) {
						result.add(entry);
					}
				}
			}

			return result;
		}

		return result;
	}

	/**
	 * Runs one rule against one file. It requires the source, save, rule, reference path and
	 * feature arguments; hosted flag, datasource file and datasource reference path are optional,
	 * read by position.
	 */
	public static void main(String[] args) {
		if (args.length < 5) {
			System.err
					.println("Enter paths: \"{source file}\" \"{save file}\" \"{rule file (xml or java)}\" \"{file reference path /appserv/conf/server.xml}\" {cps/bama/fmss/fmg/cq/webinar/stunnel} {isHosted true/false} \"{optional datasource file}\" \"{optional datasource file reference path /appserv/conf/server.xml}\"");
			System.exit(1);
		}

		File sourceFile = new File(args[0]);
		File saveFile = new File(args[1]);
		File ruleFile = new File(args[2]);
		String fileRefFile = args[3];
		String featureType = args[4];
		String fileChangeSourceRefFile = null;
		File fileChangeSourceFile = null; // Used for translating a different
											// file
		boolean isHosted = false;

		if (args.length >= 6) {
			isHosted = "true".equals(args[5]);
		}

		if (args.length >= 7) {
			fileChangeSourceFile = new File(args[6]);
		}

		if (args.length >= 8) {
			fileChangeSourceRefFile = args[7];
		}

		// A missing source is allowed: the existing save file then serves as the starting point.
		if (!sourceFile.exists()) {
			System.out.println("Possible error - Source file does not exist: " + sourceFile.getAbsolutePath());
		}

		if (!ruleFile.exists()) {
			System.err.println("Rule file does not exist: " + ruleFile.getAbsolutePath());
			System.exit(1);
		}

		try {
			MigrationChangesTracker tracker = new MigrationChangesTracker(featureType);

			if (ruleFile.getAbsolutePath().endsWith(".xml")) {
				tracker.setCurrentVersion (ruleFile.getName().replace("Migration_","").replace(".xml","").replace("_","."));
				XMLMigrator migrater = new XMLMigrator();
				Document xmlDoc = DOMUtil.parseDocumentFromFile(ruleFile);

				// Temporary working and save folders are created next to the save file and deleted
				// at the end, recreating the reference-path layout the rules expect.
				File root = saveFile.getParentFile();
				File workingDir = new File(root, "working");
				File saveFolder = new File(root, "save");

				File dataSourceFile = null;
				if (fileChangeSourceRefFile != null) {
					dataSourceFile = new File(workingDir, fileChangeSourceRefFile);
				}

				File workingFile = new File(workingDir, fileRefFile);
				File saveTempFile = new File(saveFolder, fileRefFile);

				IOUtil.deleteFile(workingFile);

				workingDir.mkdirs();
				saveFolder.mkdirs();

				IOUtil.deleteFile(saveTempFile);
				saveTempFile.getParentFile().mkdirs();

				// With a source present, the old save file is deleted and an empty save copy is
				// written for the rules to fill; otherwise the current save file is copied in to
				// be changed in place.
				if (sourceFile.exists()) {
					IOUtil.deleteFile(saveFile);
					migrater.writeFile(saveTempFile, new ArrayList());
				} else {
					IOUtil.copyFile(saveFile, saveTempFile);
				}

				if (sourceFile.exists()) {
					IOUtil.copyFile(sourceFile, workingFile);
				}

				// The datasource file is placed in the working folder at its own reference path so
				// rules that read a second file can find it.
				if (fileChangeSourceFile != null) {
					IOUtil.copyFile(fileChangeSourceFile, dataSourceFile);
				}

				// The working folder is passed as both working and source folder, as in the first
				// XML step of the full pipeline.
				migrater.migrationFile(tracker, xmlDoc, workingDir, workingDir, saveFolder, isHosted, featureType);
				IOUtil.copyFile(saveTempFile, saveFile);

				IOUtil.deleteFile(workingDir);
				IOUtil.deleteFile(saveFolder);
			} else if (ruleFile.getAbsolutePath().endsWith(".java")) {
				tracker.setCurrentVersion (ruleFile.getName().replace("Migration_","").replace(".java","").replace("_","."));
			}

			// Errors are printed only; the process does not exit with a failure status.
			System.out.println(tracker.toString());
		} catch (ConfigException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getOldCPSVersion() throws ConfigException {
		String cp = ServiceUtils.servicePathForCPS("ConnectPro");
		if (cp != null) {
			int index = cp.indexOf("-s");
			cp = cp.substring(0, index).replace("\"", "").replace("-s", "").trim();

			File cpFile = new File(cp);

			// If the path itself is named appserv, the loop never runs and null is returned.
			while (!cpFile.getName().equals("appserv")) {
				cpFile = cpFile.getParentFile();
				if (cpFile.getName().equals("appserv")) {
					String version = cpFile.getParentFile().getName();
					String[] parts = version.split("\\.");
					// A parent name with four dotted parts is taken as the version; otherwise the
					// "package" value is read from common/version.txt, falling back to
					// web/common/version.txt.
					if (parts.length == 4) {
						return version;
					}
					File oldVersionFile = new File(cpFile, "common/version.txt");
					if (!oldVersionFile.exists()) {
						oldVersionFile = new File(cpFile, "web/common/version.txt");
					}
					if (oldVersionFile.exists()) {
						Properties props = IOUtil.getInstallVersionProperties(oldVersionFile);
						return props.getProperty("package");
					}
					return null;
				}
			}
		}
		return null;
	}
}
