/*
 * Installs the BAMA appserv build into the USER_MAGIC_FOLDER_5 location. It then chooses the
 * service configuration from the install_64 property. The conf overwrite reads from the tree that
 * has just been copied, so it must run after the main copy. For example, with install_64 "true" or
 * empty, appserv\conf\64bit\ConnectProSvc.conf replaces appserv\conf\ConnectProSvc.conf. With
 * "false", neither branch runs, and the conf from the build is kept.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallBAMA {
    private static final transient Logger logger = Logger.getLogger(InstallBAMA.class.getName());

    public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

    /**
     * BAMA installation.
     */
    public void BAMAInstallationAction()
            throws Exception {
        logger.info("BAMAInstallationAction method start");

        // The USER_MAGIC_FOLDER_5 root is created if it is missing, before anything is copied into
        // it.
        if (!(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\").exists()))
        {
            new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) +"\\").mkdirs();
        }

        File srcFolder= null;
        File destFolder= null;
        CopyFiles copyFiles = new CopyFiles();

        // Copies the whole build\appserv tree from the staged BAMA bits into
        // USER_MAGIC_FOLDER_5\appserv. This puts conf\64bit in place for the steps that follow.
        srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)
                + "\\tempBits\\" + "BAMA" + "\\fileset\\dist\\build\\appserv");
        destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)
                + "\\appserv");
        copyFiles.copy(srcFolder, destFolder);

        // The test matches any value that contains "true", not only an exact "true". The two
        // blocks cannot both run, because an empty value contains nothing.
        if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false).contains("true"))
        {
           srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) +"\\appserv\\conf\\64bit\\ConnectProSvc.conf");
           destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) +"\\appserv\\conf\\ConnectProSvc.conf");
           copyFiles.copy(srcFolder, destFolder);
        }
        // unset value: fall back to the 64-bit configuration
        if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_64", false).equals(""))
        {
           // An unset value is logged as an error, but the install goes on and takes the same
           // 64-bit copy as the "true" branch.
           logger.error("Install_64 value not set");
           srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) +"\\appserv\\conf\\64bit\\ConnectProSvc.conf");
           destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) +"\\appserv\\conf\\ConnectProSvc.conf");
           copyFiles.copy(srcFolder, destFolder);
        }

        logger.info("BAMA: " + "Install bama files");


        logger.info("BAMAInstallationAction method ends");

      }
      
}
