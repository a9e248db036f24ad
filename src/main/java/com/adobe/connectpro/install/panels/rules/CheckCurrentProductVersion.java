/*
 * Works out which older services are already installed, reads each one's installed version, and
 * writes the results into the PropertyValuesDataHandler sections. install() first looks up all
 * four service command lines, then handles CPS, the author service, the publish service and FMG in
 * that order, each only when its path is non-null. The author and publish passes both copy their
 * wrapper config into the same temp.conf and load it as Properties, so the publish pass overwrites
 * the author copy. The CPS and CQ versions come from directory names and are compared with the
 * common VERSION value. The FMG version comes from the executable's file version via getFmgVersion
 * and is compared with installedversion.properties. Any exception inside the try is only logged,
 * so later steps are skipped without failing the caller.
 */
package com.adobe.connectpro.install.panels.rules;

import com.adobe.connectpro.config.processing.ServiceHandling;
import com.adobe.connectpro.config.utils.ServiceUtils;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CheckCurrentProductVersion {
  private static Logger logger = Logger
    .getLogger(CheckCurrentProductVersion.class);

  /**
   * @throws Exception
   * This method is used to check the current FMG,CPS,CQ Project Version.
   */
  public void install() throws Exception {
    logger.info("install method starts");
    // A null path means the lookup returned nothing, and the block for that service below is then
    // skipped.
    String cpspath = null, fmgpath = null, cqauthpath = null, cqpubpath = null;
    String version = null;
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
    try {
      cpspath = ServiceUtils.servicePathForCPS("ConnectPro");
      logger.info("Current ConnectPro: " + cpspath);
      fmgpath = ServiceUtils.servicePathForFMG("FMG");
      logger.info("Current FMG: " + fmgpath);
      cqauthpath = ServiceUtils.servicePath("cqauthor");
      logger.info("Current CQAuthor: " + cqauthpath);
      cqpubpath = ServiceUtils.servicePath("cqpublish");
      logger.info("Current CQPublisher: " + cqpubpath);
      
      // This is the target version. The CPS, author and publish versions are compared against it
      // with equalsIgnoreCase.
      String acversion = propertyValuesDataHandler.getValueForSectionAndCommonName(
          "common", "VERSION", false);
      String fileoutpath = "";
      // temp.conf goes into EXTRACTOR_DIR when propertyvalues.xml is present there, otherwise into
      // CONFIG_SAVE_FOLDER. Both paths are joined with a Windows backslash.
      if (new File(
          propertyValuesDataHandler.getValueForSectionAndCommonName("common",
              "EXTRACTOR_DIR", false) + "\\propertyvalues.xml")
          .exists()) {
        fileoutpath = propertyValuesDataHandler.getValueForSectionAndCommonName(
            "common", "EXTRACTOR_DIR", false)
            + "\\temp.conf";
      }
      else {
        fileoutpath = propertyValuesDataHandler.getValueForSectionAndCommonName(
            "common", "CONFIG_SAVE_FOLDER", false)
            + "\\temp.conf";
      }
      // The *_exist flags for the author and publish services are copied from their *_upgrade
      // values before being logged.
      propertyValuesDataHandler.setValue("common", "cqAuthor_exist",
          propertyValuesDataHandler.getValueForSectionAndCommonName(
              "common", "cqAuthor_upgrade", false));
      propertyValuesDataHandler.setValue("common", "cqPublish_exist",
          propertyValuesDataHandler.getValueForSectionAndCommonName(
              "common", "cqPublish_upgrade", false));
      logger.info("Current ConnectPro Exists: "
          + propertyValuesDataHandler.getValueForSectionAndCommonName(
              "common", "cps_exist", false));
      logger.info("Current Cqpublish  Exists: "
          + propertyValuesDataHandler.getValueForSectionAndCommonName(
              "common", "cqPublish_exist", false));
      logger.info("Current cqauthor   Exists: "
          + propertyValuesDataHandler.getValueForSectionAndCommonName(
              "common", "cqAuthor_exist", false));
      logger.info("Current fmg        Exists: "
          + propertyValuesDataHandler.getValueForSectionAndCommonName(
              "common", "fmg_exist", false));
      logger.info("Current fileoutpath: "+ fileoutpath);
      if (cpspath != null) {
        // The command line is cut at the first "-s", and quotes are stripped to leave the
        // executable path. For example, "C:\apps\9.5\bin\svc.exe" -s name becomes
        // C:\apps\9.5\bin\svc.exe. Two getParentFile calls give C:\apps\9.5, so getversion returns
        // "9.5".
        int index = cpspath.indexOf("-s");
        cpspath = cpspath.substring(0, index).replace("\"", "")
            .replace("-s", "").trim();
        File cpsport = new File(cpspath);
        File cpsService = cpsport.getParentFile().getParentFile();
        version = getversion(cpsService.getAbsolutePath());
        logger.info("Current ConnectPro: " + cpsService+ "  " + version);
        
        // The flag is only ever set to "true" here. On a mismatch, whatever value is already
        // stored stays.
        if (version.equalsIgnoreCase(acversion)) {
          propertyValuesDataHandler.setValue("common", "cps_version_exist", "true");
        }
        logger.info("Current ConnectPro Version Exists: "
            + propertyValuesDataHandler.getValueForSectionAndCommonName(
                "common", "cps_version_exist", false));
      }
      if (cqauthpath != null) {
        String finaloutput = null;
        String[] array = null;
        String content = null;
        // Everything after "-s" is taken as the path of the service wrapper config file.
        int index = cqauthpath.indexOf("-s");
        cqauthpath = cqauthpath.substring(index + 2, cqauthpath.length()).trim();
        File file = new File(cqauthpath);
        // The whole file is read with one read call into a buffer sized by the file length.
        FileInputStream fis = new FileInputStream(cqauthpath);
        byte[] data = new byte[(int) file.length()];
        fis.read(data);
        fis.close();
        content = new String(data, "UTF-8");
        // Backslashes become forward slashes before loading. Properties treats a backslash as an
        // escape, so Windows paths would otherwise lose their separators, and the split("/") below
        // depends on the forward slashes.
        content = content.replaceAll("\\\\", "/");
        FileWriter fw = new FileWriter(fileoutpath);
        fw.write(content);
        fw.close();
        Properties properties = new Properties();
        InputStream inputStream = new FileInputStream(fileoutpath);
        properties.load(inputStream);
        finaloutput = properties.getProperty("wrapper.java.command");
        // For example, C:/cq/5.6/jre/bin/java splits into six parts, and index 6-4=2 gives "5.6".
        array = finaloutput.split("/");
        // the CQ version is the fourth path segment from the end of the java command
        finaloutput = array[array.length - 4];
        // The old port is read from wrapper.app.parameter.9. It falls back to 4502 when the entry
        // is missing or contains a space.
        String cqAuthorPort = properties
            .getProperty("wrapper.app.parameter.9");
        if (cqAuthorPort == null || cqAuthorPort.contains(" ")) {
          cqAuthorPort = "4502";
        }
        propertyValuesDataHandler.setValue("cqauthor",
            "CQ_OLD_PORT", cqAuthorPort);
        logger.info("Current CQauth: " + finaloutput);
        File usrinstall = new File(
            propertyValuesDataHandler.getValueForSectionAndCommonName(
                "common", "USER_INSTALL_DIR", false));
        // The install folder is the config path up to "service-wrapper". For example,
        // D:\author\service-wrapper\conf\w.conf gives D:\author\.
        cqauthpath = cqauthpath.substring(0,
            cqauthpath.indexOf("service-wrapper"));
        File cqAuth = new File(cqauthpath);
        // ServiceHandling.updateProperties runs only if the folder exists, but
        // CQ_Old_Install_Folder is recorded either way.
        if (cqAuth.exists()) {
          ServiceHandling.updateProperties(usrinstall,
              "cq", "CQ-Author",
              cqAuth, finaloutput);
        }
        if (finaloutput.equalsIgnoreCase(acversion)) {
          propertyValuesDataHandler.setValue("common",
              "cqAuthor_version_exist", "true");
        }
        propertyValuesDataHandler.setValue("cqauthor",
            "CQ_Old_Install_Folder", cqAuth.getAbsolutePath());
        logger.info("Current CQAuth Version Exists: "
            + propertyValuesDataHandler.getValueForSectionAndCommonName(
                "common", "cqAuthor_version_exist",
                false));
      }
      // Mirrors the author block, with three differences: results go to the "cqpub" section, the
      // default port is 4503, and the default applies only when the entry is missing or exactly a
      // single space.
      if (cqpubpath != null) {
        String finaloutput = null;
        String[] array = null;
        String content = null;
        int index = cqpubpath.indexOf("-s");
        cqpubpath = cqpubpath.substring(index + 2, cqpubpath.length()).trim();
        File file = new File(cqpubpath);
        FileInputStream fis = new FileInputStream(cqpubpath);
        byte[] data = new byte[(int) file.length()];
        fis.read(data);
        fis.close();
        content = new String(data, "UTF-8");
        content = content.replaceAll("\\\\", "/");
        FileWriter fw = new FileWriter(fileoutpath);
        fw.write(content);
        fw.close();
        Properties properties = new Properties();
        InputStream inputStream = new FileInputStream(fileoutpath);
        properties.load(inputStream);
        finaloutput = properties.getProperty("wrapper.java.command");
        array = finaloutput.split("/");
        finaloutput = array[array.length - 4];
        logger.info("Current CQPub: " + finaloutput);
        String cqPubPort = properties.getProperty("wrapper.app.parameter.9");
        if (cqPubPort == null || cqPubPort.equals(" ")) {
          cqPubPort = "4503";
        }
        propertyValuesDataHandler.setValue("cqpub",
            "CQ_OLD_PORT", cqPubPort);
        File cqInstallpath = new File(
            propertyValuesDataHandler.getValueForSectionAndCommonName(
                "common", "USER_INSTALL_DIR", false));
        cqpubpath = cqpubpath.substring(0,
            cqpubpath.indexOf("service-wrapper"));
        File cqPub = new File(cqpubpath);
        if (cqPub.exists()) {
          ServiceHandling.updateProperties(cqInstallpath,
              "cq", "CQ-Publish",
              cqPub, finaloutput);
        }
        propertyValuesDataHandler.setValue("cqpub",
            "CQ_Old_Install_Folder", cqPub.getAbsolutePath());
        if (finaloutput.equalsIgnoreCase(acversion)) {
          propertyValuesDataHandler.setValue("common",
              "cqPublish_version_exist", "true");
        }
        logger.info("Current CQPub Version Exists: "
            + propertyValuesDataHandler.getValueForSectionAndCommonName(
                "common", "cqPublish_version_exist",
                false));
      }
      if (fmgpath != null) {
        String fmgVersion = null;
        String versionFileLocation = null;
        String FMGsourceVersion = null;
        // The FMG command line is cut at "-start" instead of "-s", and quotes are stripped to
        // leave the executable path passed to getFmgVersion.
        int index = fmgpath.indexOf("-start");
        fmgpath = fmgpath.substring(0, index).replace("\"", "")
            .replace("-start", "").trim();
        File fmgPath = new File(fmgpath);
        fmgVersion = getFmgVersion(fmgPath.getAbsolutePath());
        versionFileLocation = propertyValuesDataHandler.getValueForSectionAndCommonName(
            "common", "EXTRACTOR_DIR", false);
        // The properties file is found from the part of EXTRACTOR_DIR before the first "Disk1".
        // For example, E:\media\Disk1\x gives E:\media\Merge_Modules/installedversion.properties.
        // Without "Disk1", the whole path is used.
        versionFileLocation = (versionFileLocation
            .split("Disk1")[0])
            + "Merge_Modules/installedversion.properties";
        Properties properties = new Properties();
        InputStream inputStream = new FileInputStream(versionFileLocation);
        properties.load(inputStream);
        FMGsourceVersion = properties.getProperty("source_fmg");
        // Only the text before the first underscore is compared. For example, "9.1_3" becomes
        // "9.1".
        FMGsourceVersion = (FMGsourceVersion.split("_")[0]);
        logger.info("Current FMG version: " + fmgVersion);
        logger.info("Current FMG Installedversion.prop: " + FMGsourceVersion);

        if (fmgVersion.equalsIgnoreCase(FMGsourceVersion)) {
          propertyValuesDataHandler.setValue("common",
              "fmg_version_exist", "true");
        }
        logger.info("Current FMG Version Exists: "
            + propertyValuesDataHandler.getValueForSectionAndCommonName(
                "common", "fmg_version_exist", false));
      }
    }
    catch (Exception e) {
      // Exceptions are logged at info level and swallowed. Flags already set before the failure
      // stay in place.
      logger.info(e);
    }
    logger.info("install method ends");
  }

  /**
   * Returns the last backslash-separated segment, e.g. "C:\apps\9.5" gives "9.5". Because split
   * drops trailing empty strings, a trailing backslash gives the same result. It returns null only
   * when every segment is empty, e.g. "\\".
   */
  public String getversion(String servicepath) {
    String [] temp = servicepath.split("\\\\");
    if(temp.length != 0) {
      return temp[temp.length-1];
    }
    return null;
  }
  
  /**
   * This method is used to get the FMG Version
   * @param exeFile
   * <br>Full path of the fmg installed exe file
   * @return String
   * <br>Returns String containing FMG server Version
   */
  public  String getFmgVersion(String exeFile) {
    // Writes a temporary VBScript that echoes the file version of exeFile, runs it through cmd
    // with output redirected to a temporary text file, and returns the first output line made only
    // of digits and dots. The result is null on a nonzero exit code, when no line matches, or when
    // an exception occurs. Both temp files are deleted in the finally block.
    String fileName=null;
    File scriptFile = null;
    File resultFile = null;
    String version = null;
    String line=null;
    fileName=exeFile;
    logger.info("fmg.exe File location: "+fileName);
    try {
      FileWriter writer = null;
      try {
        Process process = null;
        int returnValue = 0;
        
        scriptFile = File.createTempFile("FMGVersionChecker", ".vbs");
        resultFile = File.createTempFile("FMGVersionChecker", ".txt");

       
        writer = new FileWriter(scriptFile);
        // fileName is placed inside a VBScript string literal in double quotes.
        writer.append(
            "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\r\n" + 
            "Wscript.Echo objFSO.GetFileVersion(\"" + fileName + "\")"
            );
        writer.close();

        // cmd.exe /c is used because Runtime.exec does not interpret the ">" redirection itself.
        // cmd handles it and writes the script output into resultFile.
        process = Runtime.getRuntime().exec("cmd.exe /ccscript " + 
            scriptFile.getAbsolutePath() + " >" + 
            resultFile.getAbsolutePath());
        // This blocks until the script finishes. All output goes to the file, so there is no
        // process pipe to drain.
        returnValue = process.waitFor();

        if (0 != returnValue) {
          logger.info("Error :(  Exit code = " + returnValue);
          return version;
        }

        BufferedReader input = null;
        try {
          input = new BufferedReader(new FileReader(resultFile));

          while (null != (line = input.readLine())) {
            if (line.matches("^[\\d\\.]+")) {
              version = line;
              break;
            }
          }
        } finally {
          try {
            // If the FileReader could not be created, input is still null here, and the resulting
            // exception is swallowed.
            input.close();
          } catch (Exception e1) {/*ignore*/}
        }

        
        logger.info("File version of "+ fileName + " is: " + version);
       
      } catch (Exception e) {
        logger.info(e);
      }
    } catch(Exception e) {
      logger.info(e);
    }  finally {
      try {
        if (scriptFile != null) {
          scriptFile.delete();
        }
      } catch (Exception e1) {
        logger.info(e1);
      }
      try {
        if (resultFile != null) {
          resultFile.delete();
        }
      } catch (Exception e1) {
        logger.info(e1);
      }
    }
    return version;
  }
}
