/*
 * Checks the running OS name and service pack number from JVM system properties against configured
 * limits, and writes os_patch_level, os, vald_os, valid_os_patch_level and vald_ossp into the
 * common section. The OS name is first compared exactly with os_level. A prefix match then chooses
 * among three outcomes: force both vald_os and vald_ossp to true, let the service pack number
 * decide vald_ossp, or set vald_ossp false. Any failure is logged and rethrown as a new Exception.
 */
package com.adobe.connectpro.install.panels.rules;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import org.apache.log4j.Logger;

public class OSSPChecker {
  private static Logger logger = Logger.getLogger(OSSPChecker.class);
  PropertyValuesDataHandler propertyValuesDataHandler=new PropertyValuesDataHandler();
  
  /**
   * This method is to check if the service pack required for the installation
   * is available on the system or not and sets vald_ossp =true or false
   * 
   * @throws Exception
   */
  public void install() throws Exception {
    logger.info("*******START OSSPChecker Action********");
    logger.info("install method start");
    logger.info("*******START OSSPChecker Action********");
    try {
      // minimum_sp_level must parse as an int. Otherwise a NumberFormatException reaches the catch
      // and is rethrown.
      int minSP = Integer.parseInt(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "minimum_sp_level", false));
      propertyValuesDataHandler.getValueForSectionAndCommonName("common", "minimum_os_version", false);
      String ossp = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "os_level", false);
      String osName = System.getProperty("os.name");
      System.getProperty("os.version");
      // The patch number is the text after the last space. For example, "Service Pack 2" gives
      // "2". An empty value, or one ending in a space, becomes "0".
      String spArray = System.getProperty("sun.os.patch.level");
      int pos = spArray.lastIndexOf(" ");
      String number = spArray.substring(pos + 1);
      if(number.trim().length() == 0)
        number = "0";
      propertyValuesDataHandler.setValue("common", "os_patch_level", number);
      propertyValuesDataHandler.setValue("common", "os", osName);
      // vald_os is an exact match of os.name against os_level. The first branch below can override
      // it to true.
      propertyValuesDataHandler.setValue("common", "vald_os", Boolean.toString(osName.equals(ossp)));
      if(number.trim().length() > 0)
        propertyValuesDataHandler.setValue("common", "valid_os_patch_level", String.valueOf(Integer.parseInt(number) >= minSP));
      propertyValuesDataHandler.setValue("common", "valid_os_patch_level", String.valueOf(Integer.parseInt(number) >= minSP));
      logger.info((new StringBuilder()).append("osName--").append(osName).toString());
      // For these name prefixes, both flags are set to true whatever the patch level.
      if(osName.startsWith("Windows Server 2016") || osName.startsWith("Windows Server 2012")|| osName.startsWith("Windows Vista") || osName.startsWith("Windows NT (unknown)"))
      {
        propertyValuesDataHandler.setValue("common", "vald_ossp", "true");
        propertyValuesDataHandler.setValue("common", "vald_os", "true");
      } else
      if(osName.startsWith("Windows Server 2003") || osName.startsWith("Windows 2003") || osName.startsWith("windows 2003") || osName.startsWith("Windows Server 2008"))
      {
        if(number.trim().length() > 0)
          propertyValuesDataHandler.setValue("common", "vald_ossp", String.valueOf(Integer.parseInt(number) >= minSP));
        else
          logger.info("OS is Windows 2003 but service pack requirements are not met");
      } else
      {
        // Any other OS gets vald_ossp "false", while vald_os keeps its exact-match result.
        logger.info("OS is not from the supported list");
        propertyValuesDataHandler.setValue("common", "vald_ossp", "false");
      }
      logger.info("OS Patch Level: " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "os_patch_level", false));
      logger.info("OS: " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "os", false));
      logger.info("Is Valid OS: " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_os", false));
      logger.info("Is Valid OS Patch Level: " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "valid_os_patch_level", false));
      logger.info((new StringBuilder()).append("Is Valid OS SP: ").append(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_ossp", false)).toString());
    } catch (Exception e) {
      logger.info(e);
      // The new Exception carries only the original message, appended to the prefix, with no cause
      // attached.
      throw new Exception((new StringBuilder()).append("OSSPChecker threw Exception").append(e.getMessage()).toString());
    }
    logger.info("install method end");
    logger.info("*******END OSSPChecker Action********");
    logger.info("*******END OSSPChecker Action********");
    logger.info("install method end");
  }
}
