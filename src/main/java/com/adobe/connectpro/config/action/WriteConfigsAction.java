/*
 * Writes the installation's config files by passing calls down a chain of writeConfigs overloads,
 * each filling in more context before the last one does the work. The chain goes: default the
 * feature set, read the property values from the save folder, split the BAMA and Streaming FMS
 * features out of the main holder, then write the files. The final overload saves the property
 * cache and applies the RTMPS overrides. It then picks the target folders (staging folders when
 * hosted, the install path otherwise), fixes CQ ports, runs WriteConfigFiles once per product,
 * and, for clustered non-hosted setups, uncomments the clustered blocks in server.xml.
 */
package com.adobe.connectpro.config.action;

import com.adobe.connectpro.config.action.factory.ConfigActionFactory;
import com.adobe.connectpro.config.action.factory.ConfigHolderFactory;
import com.adobe.connectpro.config.action.holder.interfaces.IInstallFeatureHolder;
import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.action.interfaces.ISavePropertiesAction;
import com.adobe.connectpro.config.action.interfaces.IWriteConfigsAction;
import com.adobe.connectpro.config.processing.PropertyHandler;
import com.adobe.connectpro.config.processing.ValueHolder;
import com.adobe.connectpro.config.processing.WriteConfigFiles;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;

/**
 * WriteConfigsAction is the implementation of IWriteConfigsAction that writes the
 * config files of the installation.
 */
public class WriteConfigsAction implements IWriteConfigsAction {
  /**
   * Entry point with defaults: a fresh holder containing only the "cps" feature, a non-hosted
   * install, and cluster and SSL both true. Because it is non-hosted and clustered, the config
   * files go straight into installPath and server.xml gets its clustered sections uncommented.
   */
  @Override
  public void writeConfigs(File installPath, File saveFolder, File configZip) throws ConfigException {

    IInstallFeatureHolder installFeatureHolder =  ConfigHolderFactory.getInstallFeatureHolder();
    installFeatureHolder.addFeature("cps");

    writeConfigs(installPath, saveFolder, configZip, false, installFeatureHolder, true, true);
  }

  @Override
  public void writeConfigs(File installPath, File saveFolder, File configZip, boolean isHosted, 
          IInstallFeatureHolder installFeatureHolder, boolean isCluster, boolean isSSL)
          throws ConfigException {
    // The values come from propertyvalues.xml under saveFolder and are handed on as a ValueHolder,
    // so callers that already hold the values can skip this overload.
    File propertyValuesFile = new File(saveFolder, "propertyvalues.xml");
    PropertyHandler handler = new PropertyHandler();
    ValueHolder propertyValuesHolder = handler.readValuesFromFile(propertyValuesFile);

    writeConfigs(installPath, saveFolder, configZip, isHosted, installFeatureHolder, 
            propertyValuesHolder, isCluster, isSSL);
  }

  @Override
  public void writeConfigs(File installPath, File saveFolder, File configZip, boolean isHosted,
          IInstallFeatureHolder installFeatureHolder, ValueHolder propertyValuesHolder, 
          boolean isCluster, boolean isSSL) throws ConfigException {  
    // check if BAMA is being installed
    IInstallFeatureHolder installBamaFeatureHolder = ConfigHolderFactory.getInstallFeatureHolder();
    // BAMA moves into its own holder, which changes the caller's holder. Salesdashboard moves
    // along with it only when BAMA is present; without BAMA, salesdashboard stays in the cps
    // holder.
    if (installFeatureHolder.hasFeature("bama")) {
      installBamaFeatureHolder.addFeature("bama"); // BAMA needs to be installed
      // as a separate feature
      installFeatureHolder.deleteFeature("bama");
      if (installFeatureHolder.hasFeature("salesdashboard")) {
        installBamaFeatureHolder.addFeature("salesdashboard");
        installFeatureHolder.deleteFeature("salesdashboard");
      }
    }

    // Streaming FMS is taken out of the cps holder and passed on as a plain flag. The final
    // overload still passes the cps holder when it writes the fmss configs.
    boolean installStreamingFMS = false;
    if (installFeatureHolder.hasFeature("fmss")) {
      installStreamingFMS = true; // Streaming FMS needs to be installed
      installFeatureHolder.deleteFeature("fmss");
    }
    
    // The flag is true only when the fmg "in_cluster" value is exactly "true"; null, "TRUE" or any
    // other value gives false.
    installFeatureHolder.setFMGInCluster("true".equals(
            propertyValuesHolder.getProperty("in_cluster", "fmg")));
    
    writeConfigs(installPath, saveFolder, configZip, isHosted, installFeatureHolder, 
            installBamaFeatureHolder, installStreamingFMS, propertyValuesHolder, isCluster, isSSL);
  }
  

  /**
   * Call WriteConfigFiles to parse the stubs and write the config files in
   * the install directories.
   * 
   * @param installPath
   *          the path to installed files
   * @param saveFolder
   *          path to save configxml
   * @param configZip
   *          the config archive; its folder holds installedversion.properties
   * @param isHosted
   *          true for hosted installations, which write into the staging folders
   * @param installCPSFeatureHolder
   *          the features to install for cps
   * @param installBAMAFeatureHolder
   *          the features to install for bama
   * @param installStreamingFMS
   *          whether Streaming FMS is installed
   * @param propertyValuesHolder
   *          the property values
   * @param isCluster
   *          whether the setup is clustered
   * @param isSSL
   *          whether SSL is used
   * @throws ConfigException
   */
  @Override
  public void writeConfigs(File installPath, File saveFolder, File configZip, boolean isHosted,
          IInstallFeatureHolder installCPSFeatureHolder, IInstallFeatureHolder installBAMAFeatureHolder,
          boolean installStreamingFMS, ValueHolder propertyValuesHolder, boolean isCluster,
          boolean isSSL) throws ConfigException {
    // The order matters here. The property cache is saved first, then checkSTunnel may change and
    // save it again, then the folders are resolved before any writer runs, and the proptemplates
    // cleanup comes only after all writers.
    try {
      ISavePropertiesAction action =  ConfigActionFactory.getSavePropertiesAction();
      action.saveProperties(saveFolder, propertyValuesHolder); // write Property cache           
      InstallLogger.getInstance().log(getClass(), Level.INFO, 
              "*******START WriteConfigs Action********");
      InstallLogger.getInstance().log(getClass(), Level.INFO,
              "Install Path = " + installPath.getAbsolutePath());
      InstallLogger.getInstance().log(getClass(), Level.INFO,
              "Save Path = " + saveFolder.getAbsolutePath());
      InstallLogger.getInstance().log(getClass(), Level.INFO, "isHosted = " + isHosted);
      InstallLogger.getInstance().log(getClass(), Level.INFO, "isCluster = " + isCluster);
      // The install path with forward slashes, passed to every writer as the home value; for
      // example C:\Connect\app becomes C:/Connect/app.
      String home = installPath.getAbsolutePath().replace('\\', '/');
      checkSTunnel(saveFolder, propertyValuesHolder);
      File cpsStage = null;
      File bamaStage = null;
      File fmssStage = null;      
      // installedversion.properties sits next to the config archive; it is only read in the hosted
      // branch.
      File versionFile = new File(
              configZip.getParentFile(), "installedversion.properties");
      // Hosted installs write into version-named folders under saveFolder/staging. The cps version
      // key is always used, while the bama and fmss folders are set only when their version keys
      // exist, so a missing key leaves that product's folder null.
      if (isHosted) { // install path in stage folder
        Properties props = IOUtil.getInstallVersionProperties(versionFile);
        cpsStage = new File(saveFolder,
                "staging/cps/" + IOUtil.getVersionFolder(props.getProperty("cps")));
        if (props.getProperty("bama") != null) {
          bamaStage = new File(saveFolder,
                  "staging/bama/" + IOUtil.getVersionFolder(props.getProperty("bama")));
        }
        if (props.getProperty("streamingfms") != null) {
          fmssStage = new File(saveFolder,
                  "staging/fmss/Streaming FMS/"
                  + IOUtil.getVersionFolder(props.getProperty("streamingfms")));
        }
        // The CQ folders are looked for under staging/cps when hosted, and beside the install
        // folder (its parent) otherwise.
        updateCQ(new File(saveFolder, "staging/cps/"), propertyValuesHolder); // for hosted installation update CQ
      } else {
        cpsStage = installPath;
        updateCQ(installPath.getParentFile(), propertyValuesHolder); // update CQ for on-demand installation
      }    
      WriteConfigFiles configWriter = new WriteConfigFiles();
      if (cpsStage != null) {
        configWriter.writeConfigs(saveFolder, propertyValuesHolder, cpsStage.getAbsolutePath(),
                home, configZip, "cps", isHosted, installCPSFeatureHolder);
      }
      // BAMA configs need both a resolved staging folder and the BAMA feature. Since bamaStage is
      // only set in the hosted branch, non-hosted runs never write BAMA configs.
      if (bamaStage != null && installBAMAFeatureHolder != null
              && installBAMAFeatureHolder.hasFeature("bama")) {
        configWriter.writeConfigs(saveFolder, propertyValuesHolder, bamaStage.getAbsolutePath(),
                home, configZip, "bama", isHosted, installBAMAFeatureHolder);
      }
      // Streaming FMS also needs a staging folder, so it is written only for hosted installs that
      // have a streamingfms version and the fmss feature.
      if (fmssStage != null && installStreamingFMS) {
        configWriter.writeConfigs(saveFolder, propertyValuesHolder, fmssStage.getAbsolutePath(),
                home, configZip, "fmss", isHosted, installCPSFeatureHolder);
      }
      if (cpsStage != null) {
        // Deleted only after every writer has finished. The path uses backslash separators.
        IOUtil.deleteFile(new File(cpsStage, "TelephonyService\\conf\\proptemplates"));
      }
      // Both operands are plain booleans, so the non-short-circuit & gives the same result as &&.
      if (isCluster & !isHosted) {
        updateServerXMLforClusteredSetup(installPath);
      }
      InstallLogger.getInstance().log(getClass(), Level.INFO,
              "*******COMPLETED WriteConfigs Action********");  
    } catch(ConfigException e) {
      // A ConfigException is logged and rethrown unchanged. Any other Throwable, including runtime
      // exceptions and errors, is logged and wrapped in a ConfigException with ERR_PROPERTY.
      InstallLogger.getInstance().log(getClass(), Level.INFO, e);
      throw e;
    } catch (Throwable e) {
      InstallLogger.getInstance().log(getClass(), Level.INFO, e);
      throw new ConfigException(ErrorCodes.ERR_PROPERTY, e);
    }
  }

  /**
   * Method to update the server.xml to support clustered deployment architecture
   * @param p_installPath the install path
   * @throws ConfigException when there is an issue trying to read or write the server.xml
   */
  private void updateServerXMLforClusteredSetup(File p_installPath) throws ConfigException {
    // Each pass finds the marker, removes it, and removes the first "-->" after it, which exposes
    // the commented block. It repeats until no marker is left, then rewrites the file. For
    // example, "<!-- Uncomment for clustered deployments <X/> -->" becomes " <X/> ". If there is
    // no marker, the file is rewritten with its text unchanged.
    File file = new File(p_installPath, "appserv/conf/server.xml");
    String text = IOUtil.readStringFromFile(file);
    String checkTest = "<!-- Uncomment for clustered deployments";
    int index = text.indexOf(checkTest);
    while (index > -1) {
      index = index + checkTest.length();
      String startText = text.substring(0, index);
      String endText = text.substring(index);
      // startText ends right at the end of the first marker, so only that one occurrence is
      // removed here; later markers are handled on later passes.
      startText = startText.replace("<!-- Uncomment for clustered deployments", "");
      // "-->" contains no regex metacharacters, so replaceFirst removes the literal closing tag
      // nearest the marker.
      endText = endText.replaceFirst("-->", "");
      text = startText + endText;
      index = text.indexOf(checkTest);
    }
    InstallLogger.getInstance().log(getClass(), Level.INFO, "Server xml updating");
    IOUtil.writeFile(file, text);
    InstallLogger.getInstance().log(getClass(), Level.INFO, "Server xml updated");
  }

  @Override
  public void copyConfigs(File installPath, File saveFolder) throws ConfigException {

  }

  @Override
  public void copyConfigs(File installPath, File saveFolder, String type) throws ConfigException {

  }

  /**
   * When cps:configurertmps is "true" (any letter case), this forces an https admin protocol, an
   * SSL-only app server and an rtmps sequence, then saves the cache again so the stored values
   * include these overrides. A null or other value leaves the holder untouched.
   */
  private void checkSTunnel(File saveFolder, IPropertiesHolder holder) throws ConfigException {

    String value = holder.getProperty("cps:configurertmps");

    if (value != null && "true".equalsIgnoreCase(value)) {
      holder.setProperty("cps:admin_protocol", "https://");
      holder.setProperty("cps:ssl_only_appserver", "true");
      holder.setProperty("fms:rtmp_sequence", "rtmps://external-host:443/?rtmp://localhost:8506/");
      ISavePropertiesAction action =  ConfigActionFactory.getSavePropertiesAction();
      action.saveProperties(saveFolder, holder);
    }
  }
  
  /**
   * Sets the CQ_PORT line in server.bat for the author and publish instances found under
   * installRoot. The ports come from the CQ_PORT property, defaulting to 4502 for author and 4503
   * for publish. If a root folder, a matching version folder or server.bat is missing, that
   * instance is skipped silently.
   */
  private void updateCQ(File installRoot, ValueHolder holder) throws ConfigException {
    File cqAuthorRoot = new File(installRoot, "CQ-Author");
    if (cqAuthorRoot.exists()) {
      String port = holder.getProperty("CQ_PORT", "cqauthor");
      if (port == null){
        port = "4502";
      }
      File[] folders = cqAuthorRoot.listFiles();
      if (folders != null) {
        File folder = null;
        for (File f : folders) {
          // Only folders whose names split into exactly four dot-separated parts count; "a.b.c.d"
          // matches, "a.b" does not. When several match, the last one in listFiles order is used,
          // and that order is not fixed.
          if (f.isDirectory() && f.getName().split("\\.").length == 4) {
            folder = f;
          }
        }
        if (folder != null) {
          File serverBat = new File(folder, "crx-quickstart/server/server.bat");
          if (serverBat.exists()) {
            String[] serverTextArray = IOUtil.readStringFromFile(serverBat).split("\\n");
            for (int i = 0; i < serverTextArray.length; i++) {
              // For the author instance, only the first "set CQ_PORT" line is replaced; the break
              // stops the search there.
              if (serverTextArray[i].startsWith("set CQ_PORT")) {
                serverTextArray[i] = "set CQ_PORT=" + port;
                break;
              }
            }
            // The file is rewritten even when no CQ_PORT line matched.
            IOUtil.writeFile(serverBat, Arrays.asList(serverTextArray));
          }
        }
      }
    
    }
    
    File cqPublishRoot = new File(installRoot, "CQ-Publish");
    if (cqPublishRoot.exists()) {
      String port = holder.getProperty("CQ_PORT", "cqpub");
      if (port == null){
        port = "4503";
      }
      File[] folders = cqPublishRoot.listFiles();
      if (folders != null) {
        File folder = null;
        for (File f : folders) {
          if (f.isDirectory() && f.getName().split("\\.").length == 4) {
            folder = f;
          }
        }
        if (folder != null) {
          File serverBat = new File(folder, "crx-quickstart/server/server.bat");
          if (serverBat.exists()) {
            String[] serverTextArray = IOUtil.readStringFromFile(serverBat).split("\\n");
            for (int i = 0; i < serverTextArray.length; i++) {
              // Unlike the author branch there is no break, so every line starting with "set
              // CQ_PORT" gets the publish port.
              if (serverTextArray[i].startsWith("set CQ_PORT")) {
                serverTextArray[i] = "set CQ_PORT=" + port;
              }
            }
            IOUtil.writeFile(serverBat, Arrays.asList(serverTextArray));
          }
        }
      }
    
    }
  }

}
