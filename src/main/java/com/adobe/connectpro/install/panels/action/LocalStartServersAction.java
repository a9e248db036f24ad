/*
 * Starts the installed services and records whether the installation succeeded. After
 * IPostInstallConfigAction.startServices, if CPS or BAMA was selected, URLChecker runs and its
 * url_running value decides between SUCCESS and NONFATAL_ERROR for both INSTALL_SUCCESS and
 * PROCESSING_SUCCESS. Any exception is logged and recorded as NONFATAL_ERROR rather than rethrown.
 * The InstallerSocketClient singleton is reset and given code 10 at the start, signalled done in
 * finally, and then reset again.
 */
package com.adobe.connectpro.install.panels.action;

import com.adobe.connectpro.config.action.factory.ConfigActionFactory;
import com.adobe.connectpro.config.action.interfaces.IPostInstallConfigAction;
import com.adobe.connectpro.config.listener.InstallerSocketClient;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import org.apache.log4j.Logger;

public class LocalStartServersAction
{
    private static Logger               logger                      = Logger.getLogger(LocalStartServersAction.class);

    PropertyValuesDataHandler           propertyValuesDataHandler   = new PropertyValuesDataHandler();

    /**
     * Method to start the installed servers
     * 
     * @throws Exception
     */
    public void install() throws Exception
    {
        InstallerSocketClient.reset();
        // The singleton is reset first, so code 10 is set on a fresh instance.
        InstallerSocketClient.getInstance().setCode(10);
        
        logger.info("*******START StartServices Action********");
        try
        {
            // The install counts as hosted only when CONNECT_INSTALL_TYPE equals "hosted",
            // ignoring case.
            boolean isHosted = "hosted".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE",false));
            boolean isCPS = "true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps",false));
            boolean isBAMA = "true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_bama",false));
            // This starts at true, so when neither CPS nor BAMA is selected, a normal return from
            // startServices is enough for SUCCESS.
            boolean isSucess = true;
            IPostInstallConfigAction postInstall = ConfigActionFactory.getPostInstallConfigAction();
            postInstall.startServices(isHosted);
            //If CPS or BAMA is installed perform url check
             if (isCPS || isBAMA) {
             URLChecker checker = new URLChecker();
             checker.install();
             // url_running is read as an Object because it may be stored as a Boolean or as a
             // String. A String counts only if it is "true" in any case, so "yes" gives failure.
             // Null or any other type leaves isSucess at true.
             Object urlRunning = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "url_running",false);
             if (urlRunning instanceof Boolean) {
                 isSucess=((Boolean)urlRunning).booleanValue();
             }
             else if (urlRunning instanceof String)
             {
                 isSucess=((Boolean.valueOf((String)urlRunning)).booleanValue());
             }
        }
        if (isSucess){
                 propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS", "SUCCESS");
                 propertyValuesDataHandler.setValue("common", "PROCESSING_SUCCESS", "SUCCESS");
             }
             else {
                 propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS", "NONFATAL_ERROR");
                 propertyValuesDataHandler.setValue("common", "PROCESSING_SUCCESS", "NONFATAL_ERROR");      
             }
       }
        catch (Exception e) {
            // The exception is not rethrown, so the caller sees a normal return, and only these
            // two values report the failure.
            propertyValuesDataHandler.setValue("common", "INSTALL_SUCCESS", "NONFATAL_ERROR");
            propertyValuesDataHandler.setValue("common", "PROCESSING_SUCCESS", "NONFATAL_ERROR");
            logger.info(e);
        }
        finally
        {
            try
            {
                // Failures from isDone are ignored so that the log line and the final reset always
                // run.
                InstallerSocketClient.getInstance().isDone();
            }
            catch (Exception e)
            {
            }
            logger.info("*******END StartServices Action********");
            InstallerSocketClient.reset();
        }
    }
}
