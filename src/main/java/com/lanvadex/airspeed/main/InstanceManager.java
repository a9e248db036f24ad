/*
 * Holds the single InstanceManager that startupBreeze creates and boots through Main; getInstance
 * returns null until then. Shutdown requests are passed to the service wrapper with an exit code.
 */
package com.lanvadex.airspeed.main;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

public class InstanceManager
{
    private static final Logger logger = LogManager.getLogger(InstanceManager.class);

    public static InstanceManager getInstance()
    {
        return instanceManager;
    }

    /**
     * Once set by shutdown, later requestShutdown calls do nothing.
     */
    private boolean shuttingDown = false;

    private void startup() 
    {
        Main.bootStrap();
	}

    private void shutdown() 
    {
        shuttingDown = true;
        Main.shutDown();
    }

    /**
     * WrapperManager.stop asks the wrapper to stop the JVM with this exit code.
     */
    protected void requestShutdown(int exitCode)
    {
        if (!shuttingDown)
        {
            logger.info(
                "InstanceHandler.requestShutdown(), server shutdown requested with exitCode=" + exitCode);
            WrapperManager.stop(exitCode);
        }
    }

    static public InstanceManager instanceManager = null; 

    static public InstanceManager startupBreeze() 
    {
        instanceManager = new InstanceManager();
        instanceManager.startup();
        return instanceManager;
    }

}
