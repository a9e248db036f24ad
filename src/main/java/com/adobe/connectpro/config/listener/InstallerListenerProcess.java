/*
 * Follows an install-style phase across servers through the ListenerProcessor singleton. The
 * constructors register each server under a process type. processMessage updates the shared
 * failed-server list from each message code, and sets a local done flag from the overall status.
 * isDone reads the overall status, passing a minute timeout through. It turns a failed or
 * timed-out status into a ConfigException naming the servers. waitForCompletion repeats isDone
 * once a minute until it returns true or throws.
 */
package com.adobe.connectpro.config.listener;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.util.List;
import java.util.logging.Level;

public class InstallerListenerProcess implements ProcessInterface {
    int code;
    private boolean done = false;
    
    /**
     * Registers only element 0 of each array, under the given process type. A null list registers
     * nothing.
     */
    public InstallerListenerProcess(List<String[]> servers, int process) {
        if (servers != null) {
            for (String[] server : servers) {
                ListenerProcessor.getInstance().registerServer(server[0], process);
            }
        }
    }
    
    /**
     * Registers plain server names, always under the INSTALL process type.
     */
    public InstallerListenerProcess(List<String> servers) {
        if (servers != null) {
            for (String server : servers) {
                ListenerProcessor.getInstance().registerServer(server, ListenerProcessor.INSTALL);
            }
        }
    }

    @Override
    public void processMessage(Integer code, String server, String message) throws ConfigException {
        this.code = code;
        int currentStatus = ListenerProcessor.getInstance().getStatus();
        
        InstallLogger.getInstance().log(getClass(), Level.INFO, "Process Message Current Status: " + currentStatus + " = " + ListenerProcessor.getStatusText(currentStatus) + " Process=" + ListenerProcessor.getInstance().getCurrentProcess());
        
        // Add Server as Failed
        if (ListenerProcessor.ACTION_FAILED == code) {
            ListenerProcessor.getInstance().addFailedServer(server);
        }
        if (ListenerProcessor.ACTION_DONE == code && ListenerProcessor.getInstance().getFailedServers().contains(server)) {
            // a server that finished after failing is no longer counted as failed
            ListenerProcessor.getInstance().getFailedServers().remove(server);
        }
        
        // done is set for both all-done and all-failed overall statuses. isDone tells the two
        // apart by re-reading the status and throwing on failure.
        if (ListenerProcessor.ACTION_DONE == currentStatus) {
            InstallLogger.getInstance().log(getClass(), Level.INFO, "All Servers Done");
            done = true;
        }
        else if (ListenerProcessor.ACTION_FAILED == currentStatus) {
            InstallLogger.getInstance().log(getClass(), Level.WARNING, "Error: Failure while processing on server: " + ListenerProcessor.getInstance().getFailedServers());
            done = true;
        }
    }

    /**
     * Polls up to 60 times at one-second intervals, so it gives up after about 60 seconds. Any
     * status other than NO_MESSAGE, including a failure, returns true at once.
     */
    public boolean isProcessing(String server, int process) {
        Integer status = null;
        int maxloops = 60;
        
        for (int i = 0; i < maxloops; i++) {
            status = ListenerProcessor.getInstance().getStatus(server, process);
            switch(status) {
                case ListenerProcessor.NO_MESSAGE: // no status yet
                   try {
                       Thread.sleep(1000);
                   } catch (InterruptedException e) {
                   }
                   break;
                default:
                    return true;
            }
        }
        
        return false;
    }
    
    public boolean isDone(int timeoutMin) throws ConfigException {
        // The status is read once here; the minute timeout is only passed through to
        // ListenerProcessor.
        int currentStatus = ListenerProcessor.getInstance().getStatus(timeoutMin);
        
        InstallLogger.getInstance().log(getClass(), Level.INFO, "Is Done: Current Status: " + currentStatus + " = " + ListenerProcessor.getStatusText(currentStatus));
        
        switch(currentStatus){
            case ListenerProcessor.ACTION_FAILED:
            case ListenerProcessor.ACTION_TIMEOUT:
            	
            	List<String> failedServers = ListenerProcessor.getInstance().getFailedServers();
				List<String> timeoutServers = ListenerProcessor.getInstance().getTimeOutServers();
            	String text = null;
            	// Chooses the message from the two lists. For example, failed [a] and no timeouts
            	// gives "Processing Failed on Servers: [a]". When both lists are empty, the
            	// timeout branch runs and prints "[]".
            	if (failedServers.size() > 0 && timeoutServers.size() > 0) {
            		text = "Processing Failed on Servers: " + failedServers + "\nProcessing Timed Out on Servers: " + timeoutServers;
            	}
            	else if (failedServers.size() > 0) {
            		text = "Processing Failed on Servers: " + failedServers;
            	}
            	else {
            		text = "Processing Timed Out on Servers: " + timeoutServers;
            	}
                // This exception is the only way a failed or timed-out phase leaves
                // waitForCompletion.
                throw new ConfigException(text);
            default:
                // Any other status returns the done flag set by processMessage, so this returns
                // false until a final status message has arrived.
                if (done) {
                    return true;
                }
                return false;
        }
    }

    // Wait for certain amount of time or error before a done status.
    public void waitForCompletion(int timeoutSec, int timeoutMin) throws ConfigException {
        // Waits timeoutSec seconds before the first check, then checks once a minute. With
        // timeoutSec 30, checks happen at about 30 s, 90 s, 150 s and so on. Interrupts are
        // ignored throughout.
        try {
            Thread.sleep(timeoutSec * 1000);
        } catch (InterruptedException e) {
        }
        
        while(!isDone(timeoutMin)) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        }
    }
}
