/*
 * A lazily created singleton queues text messages for one TCP server and sends them from a
 * background thread. callSocket wraps each message in a Work item and adds it to the current
 * CallHandler, starting a new handler thread when none is running. For each item the handler opens
 * a fresh socket, sends one line of the form code^localServerName^message, and reads one reply
 * line. If the reply contains "=failed" or an IOException occurs, the handler puts the item back
 * at the head of the queue, within a shared retry budget. isDone blocks the caller until the queue
 * drains or stops moving.
 */
package com.adobe.connectpro.config.listener;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

// Multi-Threaded; Runnable Socket Client
public class InstallerSocketClient {
    
    /**
     * Separator used to build the sample message in main; the send path does not insert or split
     * on it.
     */
    public static String DELIMIT = "!!!!!DELIMIT!!!!!";
    
    /**
     * Starts at -1 and is changed by setCode. Each queued Work copies the value current when
     * callSocket is called, so a later setCode does not alter messages already queued.
     */
    private Integer code = -1;
    
    private CallHandler handler = null;
    
    private static InstallerSocketClient instance = null;

    /**
     * Created on first use. After reset, the next call builds a new instance, while an older
     * handler thread keeps working through its own queue.
     */
    public static InstallerSocketClient getInstance() {
        if (instance == null) {
            instance = new InstallerSocketClient();
        }
        
        return instance;
    }
    
    public static void reset() {
        instance = null;
    }
    
    private InstallerSocketClient() {
    }

    /**
     * Synchronized, so checking and replacing the handler and queuing the work happen as one step.
     * A handler that is still running keeps the server and port it was created with; run always
     * connects to those and never to the ones passed in later.
     */
    public synchronized void callSocket(String localServerName, String server, int port, String message) throws IOException  {
        boolean addHandler = false;
        
        if (handler == null || !handler.isRunning()) {
            handler = new CallHandler(server, port);
            addHandler = true;
        }
        
        // Work is queued before the thread starts. The first pass of run takes an item without
        // checking for an empty queue, so it needs one to be there.
        handler.addWork(localServerName, server, port, message, code);
        
        if (addHandler) { // initialize the thread to do the work for this object instance.
            Thread thread = new Thread(handler);
            thread.start();
            InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Start Thread: " + message, true);
        }
    }
    
    /**
     * Returns at once when nothing has ever been sent; otherwise it blocks as described in
     * CallHandler.isDone.
     */
    public void isDone() throws ConfigException {
        if (handler != null) {
            handler.isDone();
        }
    }
    
    public void setCode(Integer newCode) {
        this.code = newCode;
    }

    /**
     * Joins the parts with '^'; for example, 5, "hostA", "go" gives "5^hostA^go". run builds the
     * same layout itself, using the local server name.
     */
    public String buildMessage(int code, String server, String message) {
        return code + "^" + server + "^" + message;
    }
    
    /**
     * Sends a numbered test message to a fixed host and port once a second, without end. It stops
     * only when an exception reaches the catch block.
     */
    public static void main(String[] argv) {
        
        try {
            int i = 0;
            while (true) {
                i++;
                String message = i + "c:\\temp\\XXXXX-XXXXX-XXXXX-XXXXX.700.txt" + DELIMIT + "abcdefg";
                InstallerSocketClient.getInstance().callSocket("test-host", "test-host.example", 4444, message);
                
                Thread.sleep(1000);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sends queued messages to the server one by one on its own thread, retrying failed ones.
    private class CallHandler implements Runnable {

        /**
         * True from construction until run finds the queue empty. callSocket reads it to decide
         * whether to create a new handler and thread.
         */
        private boolean running = true;
        /**
         * Pending work in send order; index 0 is sent next. Adds, removals and re-queues all
         * synchronize on this list.
         */
        List<Work> list = new ArrayList<Work>();
        /**
         * Connection fields are reassigned for each message and closed in the finally block after
         * every attempt.
         */
        Socket socket = null;
        PrintWriter out = null;
        InputStream in = null;
        BufferedReader bin = null;
        private String server;
        private int port;
        
        public CallHandler(String server, int port) {
            this.server = server;
            this.port = port;
        }
        
        /**
         * Polls every 100 ms until the queue is empty. count grows each poll the size stays the
         * same, and resets when it changes. After 101 unchanged polls, about 10 seconds, it throws
         * ERR_STAGING_TIMED_OUT naming the server. An empty queue means the last item was taken,
         * not that its reply has arrived.
         */
        public void isDone() throws ConfigException {
            int count = 0;
            int oldSize = 0;
            
            while(list.size() > 0) { // just keep processing.
                if (oldSize == list.size()) {
                    count++;
                }
                else { // work being done
                    oldSize = list.size();
                    count = 0;
                }

                if (count > 100) {
                    throw new ConfigException(ErrorCodes.ERR_STAGING_TIMED_OUT, new Object[] {server});
                }
                
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex) {
                    // Ignore
                }
            }
        }
        
        @Override
        public void run() {
            
            // count holds retries since the last "=msg" reply and is shared by all messages. Once
            // it reaches 20, a failing message is dropped instead of being queued again. count
            // goes back to zero only when some message is acknowledged.
            int max = 20;
            int count = 0; // number of retries since the last acknowledged message
            Work currentWork = null;
            
            InstallLogger.getInstance().log(this.getClass(), Level.INFO, "run:", true);
            
            do {
                synchronized (list) {
                    if (list.size() > 0) {
                        // Only the first pass can start without checking the queue; later passes
                        // run only after the loop condition saw it non-empty.
                        currentWork = list.remove(0);
                    }
                }
                
                InstallLogger.getInstance().log(this.getClass(), Level.INFO, "current:", true);
                
                // Carriage returns and line feeds are swapped for marker strings, so the message
                // goes out as a single println line. For example, message "a\nb" with code 3 from
                // hostA is sent as 3^hostA^a*&%$#@!b.
                String sendMessage = currentWork.getCode() + "^" + currentWork.getLocalServerName() + "^" + currentWork.getMessage().replace("\r", "!@#$%&*").replace("\n", "*&%$#@!");
                
                try {
                    int bindAttempts = 0;
                    // Retries a local bind failure up to 1000 times at 10 ms each; other connect
                    // errors go to the IOException path, as does a bind failure on every
                    // try.
                    while (bindAttempts < 1000) {
                        try {
                            // client socket, IP address and port number of the server.
                            socket = new Socket(server, port);
                            bindAttempts = 0; // reset for the next loop expereince
                            break;
                        }
                        catch (BindException bex) {
                            try {
                                Thread.sleep(10);
                            }
                            catch (InterruptedException ex) {
                                // Ignore
                            }
                            bindAttempts++;
                        }
                    }
                    
                    if (bindAttempts >= 1000) {
                        throw new BindException("Could not connect to " + server + ":" + port);
                    }
                    
                    // get the outputstream of client
                    out = new PrintWriter(socket.getOutputStream(), true);
                    
                    // get the inputstream of client
                    in = socket.getInputStream();
                    bin = new BufferedReader(new InputStreamReader(in));
                    
                    // send message to the server through its outputstream 
                    out.println(sendMessage);
                    out.flush();
                    
                    InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Message Sent: " + currentWork.getMessage(), true);
                    
                    // read the reply from the server
                    String reply = "";
                    // check for the valid message.
                    if ((reply = bin.readLine()) != null) {
                        // The marker must appear after the first character. "ok=msg" counts as an
                        // acknowledgement, but a reply that starts with "=msg" falls through to
                        // the outside-message branch. A closed stream with no reply takes none of
                        // these branches, and the message is not retried.
                        if (reply.indexOf("=msg") > 0) {
                            InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Acknowledgement " + reply + " received for message = " + sendMessage, true);
                            count = 0; // reset counter
                        }
                        else if (reply.indexOf("=failed") > 0) {
                            InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Failed Retry " + reply + " received for message = " + sendMessage, true);
                            // Items go back to index 0, so a failing message is retried before
                            // anything queued after it. Once the retry budget is spent, it is
                            // dropped with only the log line above.
                            if (count < max) {
                                synchronized (list) { list.add(0, currentWork); } // send it back to the head of the list for retry.
                                count++;
                            }
                        }
                        else {
                            InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Outside message " + reply, true);
                        }
                    }
                    
                    // The one-second sleep holds the queue lock, so addWork and isDone's size
                    // checks wait for it. Work added right after the lock is released is seen by
                    // the loop condition.
                    synchronized (list) {
                        if (list.size() == 0) {
                            try {
                                
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException ex) {
                                // Ignore
                            }
                        }
                    }
                }
                catch (IOException ex) {
                    // Handles connect errors, exhausted bind retries and stream failures alike.
                    // The item goes back to the head within the same retry budget, followed by a
                    // one-second pause.
                    InstallLogger.getInstance().log(this.getClass(), Level.WARNING, ex, "Failed Retry for message = " + sendMessage, true);
                    if (count < max) {
                        synchronized (list) { list.add(0, currentWork); } // send it back to the head of the list for retry.
                        count++;
                    }
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex2){
                        // Ignore
                    }
                }
                finally {
                    // Every attempt closes its resources, so each message, including a retry,
                    // travels on its own connection.
                    if (socket != null)
                        try { socket.close(); } catch (IOException e) {}
                    if (out != null)
                        out.close();
                    if (in != null)
                        try { in.close(); } catch (IOException e) {}
                    if (bin != null)
                        try { bin.close(); } catch (IOException e) {}
                }
            } while (list.size() > 0);

            // Cleared only after the loop sees an empty queue. The next callSocket then creates a
            // new handler and thread rather than reusing this one.
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Appends at the tail under the list lock. Retries are pushed to the head, so they always
         * go ahead of new work.
         */
        public void addWork(String localServerName, String server, int port, String message, int code) {
            synchronized(list) {
                list.add(new Work(localServerName, server, port, message, code));
            }
        }
    }
    
    /**
     * Value holder for one queued message; all its fields are set once in the constructor.
     */
    private class Work {
        private String localServerName;
        private String server;
        private int port;
        private String message;
        private int code;
        
        public Work(String localServerName, String server, int port, String message, int code) {
            this.localServerName = localServerName;
            this.server = server;
            this.port = port;
            this.message = message;
            this.code = code;
        }
        
        public String getLocalServerName(){
            return this.localServerName;
        }
        public String getServer() {
            return server;
        }
        public int getPort() {
            return port;
        }
        public String getMessage() {
            return message;
        }
        public int getCode() {
            return code;
        }
    }
}
