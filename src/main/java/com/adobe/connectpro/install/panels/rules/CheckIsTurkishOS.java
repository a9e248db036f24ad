/*
 * Reports whether the JVM's user.language is Turkish through OSInfoUtil.isOSTurkish, stores the
 * answer as "true" or "false" under common/is_turkish_os, and returns the same value.
 */
package com.adobe.connectpro.install.panels.rules;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import org.apache.log4j.Logger;

public class CheckIsTurkishOS
{
    /**
     * A handler created once in the constructor and reused by each evaluateRule call.
     */
    PropertyValuesDataHandler propertyValuesDataHandler;
    private static Logger logger = Logger.getLogger(CheckIsTurkishOS.class);

    public CheckIsTurkishOS()
    {
        propertyValuesDataHandler = new PropertyValuesDataHandler();
    }

    public boolean evaluateRule()
            throws Exception
    {
        try
        {
            logger.info("evaluateRule method starts");
            logger.info("*******START CheckIsTurkishOS Rule********");
            boolean isTurkishOS = OSInfoUtil.isOSTurkish();
            propertyValuesDataHandler.setValue("common", "is_turkish_os", String.valueOf(isTurkishOS));
            logger.info("evaluateRule method ends-isTurkishOS-" + isTurkishOS);
            return isTurkishOS;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // The stack trace is printed to stderr, and the rethrown Exception carries only the
            // original message, not the cause.
            throw new Exception("CheckIsTurkishOS threw exception " + e.getMessage());
        }
    }
}
