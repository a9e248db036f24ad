/*
 * Decides whether a Windows service exists by running "sc GetDisplayName <name>" and scanning its
 * standard output for error code 1060.
 */
package com.adobe.connectpro.install.panels.rules;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class CheckServiceExists
{
    private static Logger logger = Logger.getLogger(CheckServiceExists.class);

    public boolean evaluateRule(String name)
            throws Exception
    {
        logger.info("*******START CheckService Exists Rule********");
        boolean isServiceExists = false;

        try
        {
            String service = null;
            // A null name returns false without running any command.
            if (name == null)
            {
                return false;
            }

            service = name;
            logger.info("Service=" + service);
            // The array form of exec passes the service name as one argument, so a name containing
            // spaces is not split apart.
            String cmd[] = {
                    "sc", "GetDisplayName", service
            };
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // error 1060: the specified service does not exist
            while((line = input.readLine()) != null)
                if(line.contains("1060"))
                {
                    isServiceExists = false;
                    return isServiceExists;
                }
            // Any output without "1060" counts as existing, including empty output. The process
            // exit code is not checked.
            isServiceExists = true;
            logger.info("Service = " + service + " exist");
        }
        catch(Exception e)
        {
            logger.info("Error CheckServiceExists (" + name + ")");
            logger.info(e);
            // Failures from exec or from reading output are logged and rethrown with only the
            // original message appended.
            throw new Exception("CheckServiceExists threw Exception" + e.getMessage());
        }

        return isServiceExists;
    }
}
