/*
 * Places the Connect add-in files and installers from the staged ADDINS bits under
 * appserv\common\addin in the USER_MAGIC_FOLDER_5 location. It runs a fixed series of copies, from
 * the broad appserv tree down to single files, through one CopyFiles instance. It then renames the
 * Mac installer and copies AddInInfo.xml into the addin folder. Paths come from the shared static
 * property handler's common section. Any exception is logged and rethrown to the caller.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallAddins {
    private static final transient Logger logger = Logger.getLogger(InstallAddins.class.getName());


    public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();


    /**
     * Copies the add-in files and installers into appserv/common/addin.
     */
    public void AddinsInstallationAction()
            throws Exception {
        logger.info("Install Addin install method start");
        try {

            // Stores a progress message under common/log_message and then reads it back for the
            // log, so the handler holds the current step while this action runs.
            propertyValuesDataHandler.setValue("common", "log_message", "ADDINS: appserv/common/addin");
            logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));        

            File srcFile= null;
            File destFile= null;
            
            CopyFiles copyFiles = new CopyFiles(); 

        // The USER_MAGIC_FOLDER_5 root is created first when it is absent, so that the later
        // copies and the rename have a parent tree to work in.
        if (!(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) + "\\").exists()))
        {
            new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false) +"\\").mkdirs();
        }
            // Each source is USER_INSTALL_DIR\tempBits\ADDINS\fileset\dist\ followed by a subpath.
            // Each destination mirrors that subpath under USER_MAGIC_FOLDER_5. For example,
            // dist\appserv\common\ maps to USER_MAGIC_FOLDER_5\appserv\common.
            srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)
                    + "\\tempBits\\" + "ADDINS" + "\\fileset\\dist\\appserv\\");
            destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)
                    + "\\appserv");
            copyFiles.copy(srcFile, destFile);


            srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)
                    + "\\tempBits\\" + "ADDINS" + "\\fileset\\dist\\appserv\\common\\");
            destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)
                    + "\\appserv\\common");
            copyFiles.copy(srcFile, destFile);

            srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)
                    + "\\tempBits\\" + "ADDINS" + "\\fileset\\dist\\appserv\\common\\addin\\");
            destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)
                    + "\\appserv\\common\\addin");
            copyFiles.copy(srcFile, destFile);

            srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)
                    + "\\tempBits\\" + "ADDINS" + "\\fileset\\dist\\appserv\\common\\addin\\");
            destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)
                    + "\\appserv\\common\\addin\\");
            copyFiles.copy(srcFile, destFile);


            // The Mac installer is copied under its source name and then renamed to
            // AdobeConnectAddin.z; any existing file with that name is removed first, since
            // renameTo returns false and keeps the old name if that target already exists.
            srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)
                    + "\\tempBits\\" + "ADDINS" + "\\fileset\\dist\\mac\\adobeconnectaddin-mac-installer.z");
            // The Mac installer first lands in the addin folder under its source name. The rename
            // below takes it from there, so this copy must come before the rename.
            destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)
                    + "\\appserv\\common\\addin\\adobeconnectaddin-mac-installer.z");
            copyFiles.copy(srcFile, destFile);
            File macTarget = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)
                            + "\\appserv\\common\\addin\\AdobeConnectAddin.z");
            if (macTarget.exists()) {
                macTarget.delete();
            }
            // A false return from renameTo stops the action with an exception. The catch block
            // then logs it and passes it on, so an add-in folder without the renamed Mac installer
            // is reported to the caller.
            if (!new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)
                    + "\\appserv\\common\\addin\\adobeconnectaddin-mac-installer.z").renameTo(macTarget)) {
                throw new Exception("Could not rename Mac add-in installer to " + macTarget.getPath());
            }

            srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)
                    + "\\tempBits\\" + "ADDINS" + "\\fileset\\dist\\win\\AdobeConnectAddinInstaller.exe");
            destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)
                    + "\\appserv\\common\\addin\\AdobeConnectAddinInstaller.exe");
            copyFiles.copy(srcFile, destFile);

            // Both source and destination lie in the installed tree. AddInInfo.xml is read from
            // appserv\common, where the earlier copies would have put it, and copied into
            // appserv\common\addin. For that reason this step has to run last.
            srcFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)
                    + "\\appserv\\common\\AddInInfo.xml");
            destFile = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5", false)
                    + "\\appserv\\common\\addin\\AddInInfo.xml");
            copyFiles.copy(srcFile, destFile);                       

        }
        catch (Exception e)
        {
            // The exception is logged and then rethrown unchanged. Files copied before the failure
            // stay in place.
            logger.error("Install Addin threw exception", e);
            throw e;
        }

        }
}
