/*
 * Copies the ACTS x64 Release build from the staged install bits into an ACTS folder under the
 * USER_MAGIC_FOLDER_5 location. Both base paths come from the common section of the shared
 * property values handler, and the code joins them with Windows backslash separators.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class InstallACTS {

    private static final transient Logger logger = Logger.getLogger(InstallACTS.class.getName());

    public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();


    /**
     * Copies the ACTS build files into the ACTS folder.
     */
    public void install()
            throws Exception {
        logger.info("install method start");
        FileInputStream fis = null;
	    Properties prop = new Properties();

        //copying ACTS files

        File actsFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\ACTS");
        // The destination tree is created up front, with any missing parents, so the copy below
        // has somewhere to write.
        actsFolder.mkdirs();

        File srcFolder= null;
        File destFolder= null;        

        // Source is USER_INSTALL_DIR\tempBits\ACTS\fileset\dist\build\x64\Release\.
        srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)
                    + "\\tempBits\\" + "ACTS" + "\\fileset\\dist\\build\\x64\\Release\\");
        destFolder = new File(actsFolder.getAbsolutePath());
        CopyFiles copyFiles = new CopyFiles();
        copyFiles.copy(srcFolder, destFolder);  

        logger.info("install method ends");
    }
}
