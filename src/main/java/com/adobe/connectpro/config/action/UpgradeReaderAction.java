/*
 * Copies the configuration of an existing installation into a working folder before an upgrade.
 * readCurrentInstall picks the working folder and calls runUpgrade once per server type.
 * runUpgrade resolves the real install folder through getPath and finds files changed against the
 * originals zip, plus files listed as server specific. It copies them into a layout that depends
 * on clusterInstall. getPath locates installations from registered service paths, and getVersion
 * supplies the version folder name that shows whether installDir is already the versioned folder.
 */
package com.adobe.connectpro.config.action;

import com.adobe.connectpro.config.action.interfaces.IUpgradeReaderAction;
import com.adobe.connectpro.config.update.FileDiffFinder;
import com.adobe.connectpro.config.update.UpgradeMigrations;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.config.utils.ServiceUtils;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class UpgradeReaderAction
  implements IUpgradeReaderAction
{
  public void readCurrentInstall(String serverType, File installerRoot, File workingFolder, File localSaveFolder, File userInstallDir, String localServerName, boolean clusterInstall, boolean serverSpecificOnly)
    throws ConfigException
  {
    InstallLogger.getInstance().log(getClass(), Level.INFO, "*******START UpgradeReader Action********");
    try
    {
      InstallLogger.getInstance().log(getClass(), Level.INFO, "userInstallDir=" + userInstallDir.getAbsolutePath());

      // Only a defaulted working folder is wiped first; a folder passed in by the caller keeps its
      // contents.
      if (workingFolder == null) {
        workingFolder = new File(localSaveFolder, "working");
        IOUtil.deleteFile(workingFolder);
        InstallLogger.getInstance().log(getClass(), Level.INFO, "Delete working folder:" + workingFolder.getAbsolutePath());
      }

      // The originals zip is the baseline that the installed files are compared against to find
      // user changes.
      File origsZipPath = new File(installerRoot, "Merge_Modules/750_origs.zip");

      // tempDir is shared by every runUpgrade call and removed only after all of them succeed.
      File tempDir = new File(localSaveFolder, "tmpDir");

      runUpgrade(workingFolder, serverSpecificOnly, localSaveFolder, serverType, userInstallDir, origsZipPath, tempDir, clusterInstall, localServerName);

      // A cps install also captures its fmg files, so a second pass runs with the type switched to
      // fmg.
      if (serverType.equals("cps")) {
        serverType = "fmg";
        InstallLogger.getInstance().log(getClass(), Level.INFO, "If server type is cps check for fmg");
        runUpgrade(workingFolder, serverSpecificOnly, localSaveFolder, serverType, userInstallDir, origsZipPath, tempDir, clusterInstall, localServerName);
      } else if (serverType.equals("fmg")) {
        InstallLogger.getInstance().log(getClass(), Level.INFO, "If server type is  fmg");
        runUpgrade(workingFolder, serverSpecificOnly, localSaveFolder, serverType, userInstallDir, origsZipPath, tempDir, clusterInstall, localServerName);
      }

      IOUtil.deleteFile(tempDir);
    } catch (ConfigException e) {
      // ConfigException is rethrown unchanged so its error code survives; any other Throwable,
      // including Errors, becomes ERR_UNKNOWN.
      throw e;
    } catch (Throwable e) {
      throw new ConfigException(ErrorCodes.ERR_UNKNOWN, e);
    } finally {
      InstallLogger.getInstance().log(getClass(), Level.INFO, "*******END UpgradeReader Action********");
    }
  }

  private void runUpgrade(File workingFolder, boolean serverSpecificOnly, File localSaveFolder, String serverType, File userInstallDir, File origsZipPath, File tempDir, boolean clusterInstall, String localServerName)
    throws ConfigException
  {
    File propertyValuesFile = null;
    List<File> files = null;

    // From here on, userInstallDir is the resolved folder for this server type, and every path
    // mapping below strips this prefix.
    userInstallDir = getPath(serverType, userInstallDir);

    InstallLogger.getInstance().log(getClass(), Level.INFO, "Install Folder: " + userInstallDir);
    InstallLogger.getInstance().log(getClass(), Level.INFO, "Install Folder: " + userInstallDir.getAbsolutePath());

    if (!serverSpecificOnly) {
      // This clears localSaveFolder/working/old/<type>, which is the same folder as
      // workingFolder/old/<type> only when workingFolder was defaulted.
      IOUtil.deleteFile(new File(localSaveFolder, "working/old/" + serverType));
      // Changed files from both lists are merged into one list. When serverSpecificOnly is set the
      // list stays null, and both copy loops for old/<type> do nothing.
      files = FileDiffFinder.findChangedFiles(userInstallDir, origsZipPath, tempDir, "migrationfiles.xml", serverType);
      files.addAll(FileDiffFinder.findChangedFiles(userInstallDir, origsZipPath, tempDir, "langfiles.xml", serverType));
      InstallLogger.getInstance().log(getClass(), Level.INFO, "Find matched migrationfiles and langfiles files: " + files);
    }

    List<File> serverSpecificFiles = FileDiffFinder.findMatchedFiles(userInstallDir, "serverspecificfiles.xml", serverType);
    InstallLogger.getInstance().log(getClass(), Level.INFO, "Find matched serverspecific files: " + serverSpecificFiles);

    // Cluster installs split output into shared old/<type> files and per-node
    // server/<type>/<localServerName> files; otherwise install/<type> holds the server-specific
    // files.
    if (clusterInstall) {
      if (!serverSpecificOnly)
      {
        File configsDir = new File(workingFolder, "old/" + serverType);
        configsDir.mkdirs();

        if ((propertyValuesFile != null) && (propertyValuesFile.exists())) {
          IOUtil.copyFile(propertyValuesFile, configsDir);
        }

        if ((files != null) && (files.size() > 0)) {
          for (File file : files) {
            String convertedPath = UpgradeMigrations.c8PathMigration(file.getAbsolutePath());

            // Paths taken from the extracted originals and install paths are both mapped into
            // configsDir, and the "Flash Media Gateway" folder level is dropped.
            String filePath = convertedPath.replace(tempDir.getAbsolutePath(), configsDir.getAbsolutePath()).replace(userInstallDir.getAbsolutePath(), configsDir.getAbsolutePath()).replace("Flash Media Gateway/", "").replace("Flash Media Gateway\\", "");

            if (file.exists()) {
              IOUtil.copyFile(file, new File(filePath));
            }
          }
        }
      }

      File configsDir = new File(workingFolder, "server/" + serverType + "/" + localServerName);

      // The node folder is deleted so files left by an earlier run for this server do not linger.
      IOUtil.deleteFile(configsDir);
      if (serverSpecificFiles.size() > 0)
        for (File file : serverSpecificFiles)
        {
          String convertedPath = UpgradeMigrations.c8PathMigration(file.getAbsolutePath());

          // Unlike the other mappings, a tempDir prefix is removed here rather than redirected
          // into configsDir.
          String filePath = convertedPath.replace(tempDir.getAbsolutePath(), "").replace(userInstallDir.getAbsolutePath(), configsDir.getAbsolutePath()).replace("Flash Media Gateway/", "").replace("Flash Media Gateway\\", "");

          File serverPath = new File(filePath);
          // Parents are created per file because configsDir was just deleted and is not recreated
          // as a whole.
          serverPath.getParentFile().mkdirs();
          IOUtil.copyFile(file, serverPath);
        }
    }
    else
    {
      File configsDir = new File(workingFolder, "old/" + serverType);
      InstallLogger.getInstance().log(getClass(), Level.INFO, "Check Files: " + files);

      if ((files != null) && (files.size() > 0)) {
        configsDir.mkdirs();
        for (File file : files) {
          if (file.exists()) {
            String convertedPath = UpgradeMigrations.c8PathMigration(file.getAbsolutePath());

            // Example: if the migrated path is <install>/Flash Media Gateway/conf/a.xml, the file
            // lands at <working>/old/<type>/conf/a.xml.
            File newLocation = new File(convertedPath.replace(userInstallDir.getAbsolutePath(), configsDir.getAbsolutePath()).replace(tempDir.getAbsolutePath(), configsDir.getAbsolutePath()).replace("Flash Media Gateway/", "").replace("Flash Media Gateway\\", ""));

            InstallLogger.getInstance().log(getClass(), Level.INFO, "COPY: " + file.getAbsolutePath() + " -> " + newLocation.getAbsolutePath());

            IOUtil.copyFile(file, newLocation);
          }
        }
      }

      // configsDir is reused for the server-specific files, which in the non-cluster layout go to
      // install/<type>.
      configsDir = new File(workingFolder, "install/" + serverType);
      IOUtil.deleteFile(configsDir);
      if (serverSpecificFiles.size() > 0) {
        configsDir.mkdirs();
        for (File file : serverSpecificFiles) {
          String convertedPath = UpgradeMigrations.c8PathMigration(file.getAbsolutePath());
          File newLocation = new File(convertedPath.replace(userInstallDir.getAbsolutePath(), configsDir.getAbsolutePath()).replace(tempDir.getAbsolutePath(), configsDir.getAbsolutePath()).replace("Flash Media Gateway/", "").replace("Flash Media Gateway\\", ""));

          IOUtil.copyFile(file, newLocation);

          InstallLogger.getInstance().log(getClass(), Level.INFO, "COPY: " + file.getAbsolutePath() + " -> " + newLocation.getAbsolutePath());
        }
      }
    }
  }

  // Resolves the existing installation folder for the given server type, using the registered service paths.
  private File getPath(String type, File installDir)
    throws ConfigException
  {
    InstallLogger.getInstance().log(getClass(), Level.INFO, "Get old path from install dir:" + installDir.getAbsolutePath());
    InstallLogger.getInstance().log(getClass(), Level.INFO, "type:" + type);
    // For cps or bama, installDir is returned directly when its own name already equals the
    // installed package version folder.
    if ((type.equals("cps")) || (type.equals("bama"))) {
      String version = getVersion("package", installDir);
      if (installDir.getName().equals(version))
        return installDir;
      // Example: for a service command of "<root>/appserv/bin/svc.exe" -s name, the text before -s
      // is taken without quotes, and the walk up to the appserv folder returns <root>.
      String cp = ServiceUtils.servicePath("ConnectPro");
      if (cp != null) {
        int index = cp.indexOf("-s");
        cp = cp.substring(0, index).replace("\"", "").replace("-s", "").trim();
        File cpFile = new File(cp);
        // If the starting path is itself named appserv, the loop never runs and installDir is
        // returned below.
        while (!cpFile.getName().equalsIgnoreCase("appserv")) {
          cpFile = cpFile.getParentFile();
          if (cpFile.getName().equalsIgnoreCase("appserv"))
            return cpFile.getParentFile();
        }
      }
    }
    else if (type.equals("fmg")) {
      String fmg = ServiceUtils.servicePath("FMG");
      if (fmg != null) {
        // The FMG service command minus the FMGMaster.exe start suffix is the FMG install folder
        // itself.
        fmg = fmg.replace("\\FMGMaster.exe -start", "").trim();
        return new File(fmg);
      }

    }
    else if (type.equals("fmss")) {
      String fmss = ServiceUtils.servicePath("FMS");
      if (fmss != null) {
        File fmssFile = new File(fmss);

        // As with cps, the parent of the nearest comserv ancestor of the FMS service path is the
        // installation root.
        while (!fmssFile.getName().equalsIgnoreCase("comserv")) {
          fmssFile = fmssFile.getParentFile();
          if (fmssFile.getName().equalsIgnoreCase("comserv")) {
            return fmssFile.getParentFile();
          }
        }
      }
    }

    // Any type without a matching service, or an unknown type, falls back to the folder it was
    // given.
    return installDir;
  }

  private String getVersion(String code, File installDir)
    throws ConfigException
  {
    File propertyFile = null;

    // installDir and each ancestor are searched for installedversion.properties
    // (case-insensitive), and the nearest match wins.
    for (File parent = installDir; parent != null; parent = parent.getParentFile()) {
      File[] files = parent.listFiles();
      if (files != null) {
        for (File file : files) {
          if (file.getName().equalsIgnoreCase("installedversion.properties")) {
            propertyFile = file;
            break;
          }
        }
      }

      if (propertyFile != null) {
        break;
      }
    }

    // If no properties file is found, appserv/common/version.txt under installDir is tried
    // instead.
    if (propertyFile == null) {
      propertyFile = new File(installDir, "appserv/common/version.txt");
    }
    if ((propertyFile != null) && (propertyFile.exists())) {
      Properties props = IOUtil.getInstallVersionProperties(propertyFile);
      // The value of code, for example package, is reduced to its version folder name by IOUtil.
      return IOUtil.getVersionFolder(props.getProperty(code));
    }

    // null means no version source exists, so the name comparison in getPath never matches.
    return null;
  }
}
