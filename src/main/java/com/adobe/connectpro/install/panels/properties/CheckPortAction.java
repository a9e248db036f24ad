/*
 * Reads the host and port stored under the "common" section of the property-values handler and
 * tests whether that port answers. It writes the result back as the "check_port_inuse" flag,
 * "true" or "false", for later installer steps to read. Any failure, including a missing or
 * non-numeric port, is logged and rethrown as a plain Exception that carries only the message.
 */
package com.adobe.connectpro.install.panels.properties;

import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.install.panels.ComponentInstallation.PostInstallActions;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import org.apache.log4j.Logger;

public class CheckPortAction
{
        PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

        /**
         * The logger is created under the PostInstallActions class name, so this class's messages
         * appear under that category, not under CheckPortAction.
         */
        private static final transient Logger logger = Logger.getLogger(PostInstallActions.class.getName());

        public void install() throws Exception
        {
                logger.info("*******START Check Port Action********");
                try
                {
                        String host = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common", "check_host", false);
                        String port = this.propertyValuesDataHandler.getValueForSectionAndCommonName("common", "check_port", false);

                        // Integer.parseInt throws NumberFormatException for a null, empty or
                        // non-numeric port, and the catch below handles it like any other failure.
                        if (IOUtil.isPortConnected(host, Integer.parseInt(port)))
                        {
                                this.propertyValuesDataHandler.setValue("common", "check_port_inuse", "true");
                        }
                        else
                        {
                                this.propertyValuesDataHandler.setValue("common", "check_port_inuse", "false");
                        }
                }
                catch (Exception ioe)
                {
                        ioe.printStackTrace();
                        logger.info("An Exception occurred: " + ioe.getMessage());
                        // The stack trace is printed, but the new Exception does not chain the
                        // original, so callers see only its message.
                        throw new Exception("CheckPortAction threw exception -" + ioe.getMessage());
                }

                logger.info("*******COMPLETED Check Port Action********");
        }
}
