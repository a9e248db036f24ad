/*
 * Reverts an upgrade by re-registering the services of the previous installation for each selected
 * feature. The caller's feature names go into a new install-feature holder. versionfile.txt in
 * installDir is then read as a properties file that holds, for each component, its old version,
 * current version and old root. Four feature groups are handled in a fixed order: the cps group,
 * fmg, fmss and the cq group. Each group needs its three properties and throws
 * ERR_PREVIOUS_FILE_MISSING when one is absent. Services are re-added only when the previous root
 * folder still exists; otherwise that group is skipped without error.
 */
package com.adobe.connectpro.config.action;

import com.adobe.connectpro.config.action.factory.ConfigHolderFactory;
import com.adobe.connectpro.config.action.holder.interfaces.IInstallFeatureHolder;
import com.adobe.connectpro.config.action.interfaces.IRevertAction;
import com.adobe.connectpro.config.processing.FMGUpdater;
import com.adobe.connectpro.config.processing.ServiceHandling;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

public class RevertAction
  implements IRevertAction
{
  /** @deprecated */
  @Deprecated
  public void revert(File installDir, String serviceAccountName, String serviceAccountPassword)
    throws ConfigException
  {
  }

  public void revert(List featureHolder, File installDir, String serviceAccountName, String serviceAccountPassword) throws ConfigException
  {
    // Each element of featureHolder is cast to String, so a non-String element fails with
    // ClassCastException before any file is read.
    IInstallFeatureHolder features = ConfigHolderFactory.getInstallFeatureHolder();

    for (Object object : featureHolder) {
      features.addFeature((String)object);
    }

    File versionFile = new File(installDir, "versionfile.txt");
    // A missing version file stops the revert before any service is touched, and its absolute path
    // is passed into the error.
    if (!versionFile.exists()) {
      throw new ConfigException(ErrorCodes.ERR_VERSION_FILE_MISSING, new String[] { versionFile
        .getAbsolutePath() });
    }

    Properties properties = new Properties();
    FileInputStream fis = null;
    try {
      if (versionFile.exists()) {
        fis = new FileInputStream(versionFile);
        properties.load(fis);
        fis.close();
      }
    } catch (Exception ex) {
      // Any read failure is wrapped as ERR_TEMP_CODE, and the finally block closes the stream even
      // when load throws.
      throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
    } finally {
      IOUtil.quietClose(fis);
    }

    File cpsRoot = null;

    // bama, cps and webinar share one set of cps.* properties, so any one of them triggers a
    // single CPS restore.
    if ((features.hasFeature("bama")) || (features.hasFeature("cps")) || (features.hasFeature("webinar")))
    {
      String previousCPSVersion = properties.getProperty("cps.old.version");
      String currentCPSVersion = properties.getProperty("cps.current.version");
      String previousCPSRoot = properties.getProperty("cps.old.root");

      if (previousCPSRoot == null)
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "cps.old.root" });
      if (previousCPSVersion == null)
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "cps.old.version" });
      if (currentCPSVersion == null) {
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "cps.current.version" });
      }

      // The old CPS folder is found under installDir by its version folder name; for example,
      // cps.old.version 9.1.2.345.6 gives installDir/9.1.2.345. cps.old.root is only checked for
      // presence.
      cpsRoot = new File(installDir, getVersionFolder(previousCPSVersion));
      if (cpsRoot.exists()) {
        // Telephony, FMS and CPS services are re-registered from the old folder, in that order.
        ServiceHandling.addTelephonyServices(cpsRoot);
        ServiceHandling.addFMSServices(installDir, cpsRoot);
        ServiceHandling.addCPSServices(installDir, cpsRoot, true, null);
      }

    }

    if (features.hasFeature("fmg")) {
      String previousFMGVersion = properties.getProperty("fmg.old.version");
      String currentFMGVersion = properties.getProperty("fmg.current.version");
      String previousFMGRoot = properties.getProperty("fmg.old.root");

      if (previousFMGVersion == null)
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "fmg.old.version" });
      if (currentFMGVersion == null)
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "fmg.current.version" });
      if (previousFMGRoot == null) {
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "fmg.old.root" });
      }
      // Unlike CPS, the FMG root is the stored path itself rather than a folder under installDir.
      File previousFMGRootFile = new File(previousFMGRoot);
      if (previousFMGRootFile.exists()) {
        FMGUpdater fmgUpdater = new FMGUpdater();
        // Both versions and the service account are passed on so FMGUpdater can switch from the
        // current version back to the previous one.
        fmgUpdater.revert(installDir, previousFMGRootFile, currentFMGVersion, previousFMGVersion, serviceAccountName, serviceAccountPassword, true);
      }
    }

    if (features.hasFeature("fmss")) {
      // The FMSS feature reads the fms.* keys of the version file.
      String previousFMSSVersion = properties.getProperty("fms.old.version");
      String currentFMSSVersion = properties.getProperty("fms.current.version");
      String previousFMSSRoot = properties.getProperty("fms.old.root");

      if (previousFMSSVersion == null)
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "fmss.old.version" });
      if (currentFMSSVersion == null)
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "fmss.current.version" });
      if (previousFMSSRoot == null) {
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "fmss.old.root" });
      }

      // As with FMG, the stored old root is used directly as the FMSS folder.
      File previousFMSSRootFile = new File(previousFMSSRoot);
      if (previousFMSSRootFile.exists()) {
        ServiceHandling.addFMSSServices(installDir, previousFMSSRootFile, serviceAccountName, serviceAccountPassword, true);
      }

    }

    // All four CQ features share the cq.* properties, and only one CQ service set is restored per
    // call.
    if ((features.hasFeature("cqauthor")) || (features.hasFeature("cqauthor_master")) || (features.hasFeature("cqauthor_slave")) || (features.hasFeature("cqpub")))
    {
      String previousCQVersion = properties.getProperty("cq.old.version");
      String currentCQVersion = properties.getProperty("cq.current.version");
      String previousCQRoot = properties.getProperty("cq.old.root");

      if (previousCQVersion == null)
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "cq.old.version" });
      if (currentCQVersion == null)
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "cq.current.version" });
      if (previousCQRoot == null) {
        throw new ConfigException(ErrorCodes.ERR_PREVIOUS_FILE_MISSING, new String[] { "cq.old.root" });
      }
      File previousCQRootFile = new File(previousCQRoot);
      if (previousCQRootFile.exists()) {
        // Any author variant selects the CQ-Author subfolder; only when cqpub is the sole CQ
        // feature is CQ-Publish used.
        if ((features.hasFeature("cqauthor")) || (features.hasFeature("cqauthor_master")) || (features.hasFeature("cqauthor_slave")))
        {
          File cqRoot = new File(previousCQRootFile, "CQ-Author");
          // The master flag passed on is true only when cqauthor_master is among the features.
          ServiceHandling.addCQAuthorServices(installDir, cqRoot, null, serviceAccountName, serviceAccountPassword, true, features.hasFeature("cqauthor_master"), previousCQVersion, null, true);
        }
        else
        {
          File cqRoot = new File(previousCQRootFile, "CQ-Publish");
          ServiceHandling.addCQPublishServices(installDir, cqRoot, null, serviceAccountName, serviceAccountPassword, true, previousCQVersion, null, true);
        }
      }
    }
  }

  // Reduces a build number to its first four dot-separated parts.
  private String getVersionFolder(String buildNumber) throws ConfigException
  {
    // A null build number is reported as an incompatible revert rather than as a missing property.
    if (buildNumber == null) {
      throw new ConfigException(ErrorCodes.ERR_CANNOT_REVERT_INCOMPATIBLE);
    }
    String[] parts = buildNumber.split("\\.");
    return parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
  }
}
