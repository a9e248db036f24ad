/*
 * Deploys the selected products once installer settings are known. It reads paths, locale, service
 * credentials and flags from PropertyValuesDataHandler, resolves the external host on a fresh
 * install, and finds the Merge_Modules folder beside the ancestor named disk1. It then calls
 * IDeployAction.deploy once for each product whose "common" install_ flag is "true", in the order
 * cps, cqauthor, cqpub, fmg, acts. If deployment fails, it records NONFATAL_ERROR in
 * INSTALL_SUCCESS and rethrows the failure as a plain Exception.
 */
package com.adobe.connectpro.install.panels.action;

import com.adobe.connectpro.config.action.factory.ConfigActionFactory;
import com.adobe.connectpro.config.action.interfaces.IDeployAction;
import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.processing.PropertyHandler;
import com.adobe.connectpro.config.processing.ValueHolder;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.adobe.connectpro.install.panels.properties.InstallUtil;

import java.io.File;

import org.apache.log4j.Logger;

public class InstallerDeployAction
{
    private static Logger               logger                      = Logger.getLogger(InstallerDeployAction.class);

    /**
     * Every value install() reads or writes goes through this handler; each action instance
     * creates its own.
     */
    PropertyValuesDataHandler           propertyValuesDataHandler   = new PropertyValuesDataHandler();

    /**
     * Method to deploy the product and run post install configurations
     * 
     * @throws Exception
     */
    public void install() throws Exception
    {
        logger.info("install method start");
        logger.info("*******START Installer Deploy Action********");
        // Get install locaiton
        File installPath = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR",false));
        // Get the locale
        String locale = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "converted_locale",false);
        // Get the admin property from the saved property file
        String externalHost = null;
        // Fetch the pwd, decrypt and set
        String servicePswd = PropertyConstants.decryptProperties(propertyValuesDataHandler
                .getValueForSectionAndCommonName("common", "SERVICE_PASSWORD",false));
        String serviceAcct = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "SERVICE_ACCOUNT",false);
        // Empty account and password become null, so deploy receives null rather than "" when no
        // service account was entered.
        if("".equals(servicePswd))
          servicePswd = null;
        if("".equals(serviceAcct))
          serviceAcct = null;
        File tmpExtractDir = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
                "EXTRACTOR_DIR",false));
        File saveFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
                "CONFIG_SAVE_FOLDER",false));
        // When the configured save folder is not on disk, the extractor directory is searched for
        // the saved property-values file instead.
        if (!saveFolder.exists())
        {
            saveFolder = tmpExtractDir;
        }
        boolean upgradeRequired=false;
        // Only the text "true", in any case, marks an upgrade; a missing or other value counts as
        // a fresh install, because equalsIgnoreCase(null) is false.
        upgradeRequired = "true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required",false));
        // On an upgrade this block is skipped, so externalHost stays null and every deploy call
        // receives null.
        if(!upgradeRequired)
        {
            logger.info("get external host");
            // The host from "main"/external_host is only a default; a non-empty EXTERNAL_NAME in
            // the "cps" section of the saved file replaces it. For example, hostA here and
            // EXTERNAL_NAME hostB gives hostB, while an empty EXTERNAL_NAME keeps hostA.
            externalHost = propertyValuesDataHandler.getValueForSectionAndCommonName("main", "external_host",false);
            File val_prpfile = InstallUtil.getPropertyValues(saveFolder);
            if (val_prpfile.exists())
            {
                PropertyHandler handler = new PropertyHandler();
                try
                {
                    ValueHolder holder = handler.readValuesFromFile(val_prpfile);
                    if ((holder.getProperty("EXTERNAL_NAME", "cps") != null)
                            && !"".equals(holder.getProperty("EXTERNAL_NAME", "cps")))
                        externalHost = holder.getProperty("EXTERNAL_NAME", "cps");
                }
                catch (ConfigException e)
                {
                    logger.info("install threw exception" + e.getMessage());
                    // The ConfigException is rethrown as a plain Exception carrying only its
                    // localized message, so its type and stack trace do not reach the caller.
                    throw new Exception(e.getLocalizedMessage());
                }
            }
        }
        File file = tmpExtractDir;
        // This requires EXTRACTOR_DIR to lie beneath a folder named disk1, matched in any case.
        // For example, /tmp/x/Disk1/InstData/Resource walks up to /tmp/x/Disk1, and the next two
        // steps give /tmp/x/Merge_Modules.
        while (!file.getName().equalsIgnoreCase("disk1"))
        {
            file = file.getParentFile();
        }
        // we get disk1 here
        file = file.getParentFile();
        file = new File(file, "Merge_Modules");

        // set auto FMS
        boolean autoFMSAdmin = false;
        boolean noBAMA = false;
        boolean usesSTunnel = false;
        logger.info("deploy action started-" + "file-" + file.getAbsolutePath());
        logger.info("deploy action started-" + "installPath-" + installPath);
        logger.info("deploy action started-" + "savePath-" + saveFolder);
        logger.info("deploy action started-" + "externalHost-" + externalHost);
        logger.info("deploy action started-" + "serviceAcct-" + serviceAcct);
        logger.info("deploy action started" + "-autoFMSAdmin-" + autoFMSAdmin);
        logger.info("deploy action started" + "-usesSTunnel-" + usesSTunnel);
        logger.info("deploy action started" + "-locale-" + locale);
        // Each deploy call below is given this installedversion.properties file in Merge_Modules.
        logger.info("deploy action started" + "-installerversion-"
                + new File(file, "installedversion.properties").getAbsolutePath());
        logger.info("deploy action started" + "-Done-");

        try
        {
         // Install each product based on its "install_" property
            IDeployAction action = ConfigActionFactory.getDeployAction();
            // Each product has its own flag, and all five calls share the same arguments except
            // the product name, with "localhost" as the host. If one deploy throws, the products
            // after it are not deployed.
            if ("true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps",false)))
            {
                action.deploy(installPath, new File(file, "installedversion.properties"), saveFolder, "localhost",
                        externalHost, serviceAcct, servicePswd, autoFMSAdmin, usesSTunnel, locale, noBAMA, "cps");
            }
            if ("true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cqauthor",false)))
            {
                action.deploy(installPath, new File(file, "installedversion.properties"), saveFolder, "localhost",
                        externalHost, serviceAcct, servicePswd, autoFMSAdmin, usesSTunnel, locale, noBAMA, "cqauthor");
            }
            if ("true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cqpub",false)))
            {
                action.deploy(installPath, new File(file, "installedversion.properties"), saveFolder, "localhost",
                        externalHost, serviceAcct, servicePswd, autoFMSAdmin, usesSTunnel, locale, noBAMA, "cqpub");
            }
            if ("true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_fmg",false)))
            {
                action.deploy(installPath, new File(file, "installedversion.properties"), saveFolder, "localhost",
                        externalHost, serviceAcct, servicePswd, autoFMSAdmin, usesSTunnel, locale, noBAMA, "fmg");
            }
            if ("true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_acts",false)))
            {
                action.deploy(installPath, new File(file, "installedversion.properties"), saveFolder, "localhost",
                        externalHost, serviceAcct, servicePswd, autoFMSAdmin, usesSTunnel, locale, noBAMA, "acts");
            }
            logger.info("*******COMPLETED Installer Deploy Action********");
        }
        catch (Exception ioe)
        {
            // INSTALL_SUCCESS is set to NONFATAL_ERROR before the rethrow, so later steps reading
            // the handler can see that deployment failed even though the exception is re-wrapped.
            ioe.printStackTrace();
            logger.info(ioe);
            propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS",
                    "NONFATAL_ERROR");
            logger.info("*******COMPLETED FAILED Installer Deploy Action********");
            throw new Exception(ioe.getLocalizedMessage());
        }
        // This is reached only when every selected deploy returned normally.
        logger.info("install method end");
    }
}
