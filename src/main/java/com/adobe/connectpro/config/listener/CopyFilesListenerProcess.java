/*
 * Tracks the copy-files phase by reading status from the ListenerProcessor singleton.
 * processMessage runs once per incoming message. It sets the done flag once the overall status is
 * copy-done or copy-failed, and in the failed case records the server. isProcessing waits for one
 * server to report any copy status, and isDone performs one check per call, throwing when the
 * overall status is copy-failed.
 */
package com.adobe.connectpro.config.listener;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class CopyFilesListenerProcess implements ProcessInterface {
    /**
     * Stores the code of the last message; nothing in this class reads it back.
     */
    int code;
    private boolean done = false;
    /**
     * Names of servers seen while the overall status was copy-failed, used only in the exception
     * text of isDone.
     */
    private List<String> failedServers = new ArrayList<String>();

    @Override
    public void processMessage(Integer code, String server, String message) throws ConfigException {
        this.code = code;
        int currentStatus = ListenerProcessor.getInstance().getStatus();
        
        // 12 = copy succeeded, 11 = copy failed
        if (ListenerProcessor.COPY_FILES_DONE == currentStatus) {
            done = true;
        }
        else if (ListenerProcessor.COPY_FILES_FAILED == currentStatus) {
            InstallLogger.getInstance().log(getClass(), Level.WARNING, "Error: Copy Files failed on server: " + server);
            failedServers.add(server);
            done = true;
        }
    }

    public boolean isProcessing(String server, int timeout) {
        int status = 0;
        // Polls up to 60 times, sleeping timeout seconds between polls. With timeout 5 it gives up
        // after about 300 seconds and returns false. Started, failed and done all count as active,
        // so a failure here still returns true.
        int maxloops = 60;
        
        for (int i = 0; i < maxloops; i++) {
            status = ListenerProcessor.getInstance().getStatus(server, ListenerProcessor.COPY);
            switch(status) {
                case ListenerProcessor.COPY_FILES_STARTED:
                case ListenerProcessor.COPY_FILES_FAILED:
                case ListenerProcessor.COPY_FILES_DONE:
                    return true;
                default:
                    try {
                        // An interrupt is swallowed, and the loop simply moves on to the next
                        // poll.
                        Thread.sleep(timeout * 1000);
                    } catch (InterruptedException e) {
                    }
            }
        }
        
        return false;
    }
    
    /**
     * Does one status check per call and leaves looping to the caller. It throws when the overall
     * status is copy-failed, returns true once processMessage has set done, and otherwise sleeps
     * timeout seconds and returns false.
     */
    public boolean isDone(int timeout) throws ConfigException {
        switch(ListenerProcessor.getInstance().getStatus()){
        case ListenerProcessor.COPY_FILES_FAILED:
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Copy failed on server: " + failedServers);
        default:
            if (done) {
                return true;
            }
            
            try {
                Thread.sleep(timeout * 1000);
            } catch (InterruptedException e) {
            }
            return false;
        }
    }
}
