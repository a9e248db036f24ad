/*
 * Finishes an installation after files are staged. It reads the extractor, save, install and
 * USER_MAGIC_FOLDER_5 paths from the "common" section, and loads the saved property-values file to
 * get config-admin-host from "main". It then runs three steps in order: server-specific changes on
 * the USER_MAGIC_FOLDER_5 folder, certificate copying into a versioned folder under
 * USER_INSTALL_DIR, and folder initialization. Success sets INSTALL_SUCCESS to SUCCESS; any
 * Throwable sets NONFATAL_ERROR and is rethrown as a plain Exception.
 */
package com.adobe.connectpro.install.panels.action;

import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.listener.InstallerSocketClient;
import com.adobe.connectpro.config.processing.CertCopier;
import com.adobe.connectpro.config.processing.PropertyHandler;
import com.adobe.connectpro.config.processing.RunConsoleProcessing;
import com.adobe.connectpro.config.processing.ServerSpecificUpdater;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.adobe.connectpro.install.panels.properties.InstallUtil;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PostStageAction
{
    private static Logger     logger                    = Logger.getLogger(PostStageAction.class);

    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

    private Locale            holdLocale                = null;

    /**
     * Method to apply server specific changes, copy certificates and initialize folders
     * 
     * @throws Exception
     */
    public void install() throws Exception
    {
        logger.info("installs method start");
        logger.info("*******START PostStageAction********");
        try
        {
            String tmpExtractDir = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXTRACTOR_DIR",false);
            File saveFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
                    "CONFIG_SAVE_FOLDER",false));
            File installPath = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
                    "USER_INSTALL_DIR",false));
            File cpsInstallPath = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
                    "USER_MAGIC_FOLDER_5",false));
            File tmpExtractDirFile = new File(tmpExtractDir);
            File root = tmpExtractDirFile;
            // The extractor directory must lie beneath a folder named disk1, in any case. root
            // becomes its parent, which is where Merge_Modules/installedversion.properties is
            // looked up for copyCerts.
            while (!root.getName().equalsIgnoreCase("disk1"))
            {
                root = root.getParentFile();
            }
            // we get disk1 here
            root = root.getParentFile();
            logger.info("extractorDir:" + tmpExtractDir);
            logger.info("saveFolder:" + saveFolder);
            logger.info("installPath:" + installPath);
            logger.info("cpsInstallPath:" + cpsInstallPath);
            logger.info("root:" + root);

            PropertyHandler handler = new PropertyHandler();
            logger.info("handler:" + handler);
            // The save folder is used exactly as configured, and the property-values file inside
            // it must be readable for the stage to continue.
            IPropertiesHolder holder = handler.readValuesFromFile(InstallUtil.getPropertyValues(saveFolder));
            logger.info("holder:" + holder);

            String externalHost = holder.getProperty("config-admin-host", "main");
            logger.info("externalHost:" + externalHost);

            // cpsInstallPath feeds the server-specific and folder steps, while installPath
            // receives the certificates.
            runServerSpecificStage(cpsInstallPath, externalHost);
            copyCerts(installPath, new File(root, "Merge_Modules/installedversion.properties"));
            // The second argument is the property-values file from the save folder, and
            // initializeFolders skips the step when that file is absent.
            initializeFolders(cpsInstallPath, InstallUtil.getPropertyValues(saveFolder));
            logger.info("PostStageAction Done");

            propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS",
                    "SUCCESS");
        }
        catch (Throwable e)
        {
            logger.info("PostStageAction Failed");
            propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS",
                    "NONFATAL_ERROR");
            logger.info(e);
            throw new Exception(e.getLocalizedMessage());
        }
        finally
        {
            // The default JVM locale is restored from holdLocale when it holds one, whether or not
            // the stage failed.
            if (holdLocale != null)
            {
                Locale.setDefault(holdLocale);
            }
        }
        logger.info("*******COMPLETED PostStageAction********");

        // The socket client is reset only on success, because the failure path rethrows before
        // reaching this line.
        InstallerSocketClient.reset();

        logger.info("installs method end");
    }

    private void runServerSpecificStage(File root, String externalHost) throws Exception
    {
        logger.info("runServerSpecificStage method start");
        ServerSpecificUpdater serverSpecificUpdaterAction = new ServerSpecificUpdater();
        serverSpecificUpdaterAction.applyServerSpecificChanges(root, externalHost, false);
        logger.info("runServerSpecificStage method end");
    }

    /**
     * Certificates are copied to rootInstall/<version>, where the version folder comes from
     * IOUtil.getVersionFolder applied to the "cps" build in the version file. Any exception is
     * logged and swallowed, so a failed copy never fails the stage.
     */
    private void copyCerts(File rootInstall, File versionFile) throws Exception
    {
        logger.info("copyCerts method start");
        try
        {
            Properties props = IOUtil.getInstallVersionProperties(versionFile);
            logger.info("size of properties file:" + props.size());
            String build = props.getProperty("cps");
            logger.info("build:" + build);
            String version = IOUtil.getVersionFolder(build);
            logger.info("version:" + version);
            CertCopier certCopier = new CertCopier();
            // The CONNECT_HOME environment variable takes precedence as the certificate source;
            // USER_MAGIC_FOLDER_5 is used only when it is unset.
            String path = IOUtil.getEnvVariable("CONNECT_HOME");
            if (path == null)
            {
                path = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_MAGIC_FOLDER_5",false);
            }
            logger.info("path:" + path);
            // When both sources are null, no certificates are copied and the method simply logs
            // its end.
            if (path != null)
            {
                certCopier.copyCerts((new File(path)), new File(rootInstall, version));
            }
        }
        catch (Exception ex)
        {
            logger.info("copyCerts threw exception" + ex);
        }
        logger.info("copyCerts method end");
    }

    private void initializeFolders(File rootInstall, File versionFile) throws Exception
    {
        logger.info("initializeFolders method start");
        if (versionFile.exists())
        {
            RunConsoleProcessing initFolders = new RunConsoleProcessing();
            initFolders.initializeFolders(versionFile, rootInstall);
        }
        logger.info("initializeFolders method end");
    }
}
