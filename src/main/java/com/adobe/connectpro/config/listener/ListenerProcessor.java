package com.adobe.connectpro.config.listener;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Listener Processor
 * 
 * 
 */
public class ListenerProcessor {

	public static final int SKIPPED = -2; // skipped status.

	public static final int UNKNOWN = -5;

	/**
	 * getStatus ranks these codes by a fixed order, not by value. setStatus does compare values:
	 * per process a code only rises, except ACTION_DONE.
	 */
	public static final int NO_MESSAGE = -1;
	public static final int REGISTER = 1;
	public static final int INSTALLING = 2;
	public static final int POSTPROCESSING = 3;
	public static final int INSTALL_FAIL = 5;
	public static final int POST_PROCESSINGFAIL = 6;
	public static final int UPGRADE_READER_MESSAGE = 7;
	public static final int UPGRADE_READER_FILE = 8;
	public static final int UPGRADE_READER_TEMPLATE_FILE = 9;
	public static final int COPY_FILES_STARTED = 10;
	public static final int COPY_FILES_FAILED = 11;
	public static final int COPY_FILES_DONE = 12;
	public static final int UPGRADE_READER_PROPERTY_FILE = 13;
	public static final int ACTION_STARTED = 15;
	public static final int ACTION_FAILED = 16;
	public static final int ACTION_DONE = 17;
	public static final int BACKUP_FAILED = 18;
	public static final int START_SERVICE_FAILED = 19;
	public static final int ACTION_TIMEOUT = 20;
	public static final int POST_PROCESSINGDONE = 21;
	 
	/**
	 * Process identifiers. They overlap status values (REGISTER and BACKUP are both 1) but serve
	 * only as keys in each Status map.
	 */
	public static final int BACKUP = 1;
	public static final int INSTALL = 2;
	public static final int CONFIGURE = 3;
	public static final int STARTSERVICE = 4;
	public static final int UPGRADE = 5;
	public static final int COPY = 6;
	public static final int BACKUP_CHECK = 7;
	

	/**
	 * Created eagerly. reset() replaces it, so a reference fetched earlier keeps the old state.
	 */
	private static ListenerProcessor instance = new ListenerProcessor();
	private ProcessInterface processInterface = null;

	/**
	 * Keyed by server name. Each Status holds one code per process.
	 */
	Map<String, Status> statuses = new HashMap<String, Status>();
	private int currentProcess = 0; // 0 = not set.

	private List<String> failedServers = new ArrayList<String>();
	private List<String> timedOutServers = new ArrayList<String>();
	
	protected LinkedList<String> queue = new LinkedList<String>();
	
	
	private QueueProcessor processor = null;


	/**
	 * Get all of the tracked servers
	 * @return Itrator of String
	 */
	public Iterator<String> getServers() {
		return statuses.keySet().iterator();
	}

	/**
	 * delete a server from the tracker.
	 * 
	 * @param server
	 */
	public void deleteServer(String server) {
		statuses.remove(server);
	}

	/**
	 * get the only instance of ListenerProcessor.
	 * 
	 * @return instance
	 */
	public static ListenerProcessor getInstance() {
		return instance;
	}

	/**
	 * private constructor.
	 */
	private ListenerProcessor() {
	}

	/**
	 * set the process that is used to process message.
	 * 
	 * @param ProcessInterface
	 *            processInterface
	 */
	public void setProcess(ProcessInterface processInterface) {
		this.processInterface = processInterface;
		// With processor cleared, the next processInput starts a fresh QueueProcessor.
		this.processor = null;	 

	}

	/**
	 * Process information for this session.
	 */
	public ProcessInterface getProcess() {
		return this.processInterface;
	}

	/**
	 * queues the input for processing; the status is updated by the queue processor.
	 * 
	 * @param input
	 * @throws ConfigException
	 */
	public synchronized String processInput(String input) throws ConfigException {

		// Called from each Work thread. Synchronization keeps appends and the lazy start of the
		// single QueueProcessor from interleaving.
		String theOutput = null;

		if (queue == null) {
			queue = new LinkedList<String>();
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "ProcessInput::Queue is null. creating a new one");
		}		
		queue.addLast(input); 


		InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Process Input Received Message=  " + input );
		InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Queue Size=  " + queue.size() );
		
		// Only one QueueProcessor runs at a time. As a daemon it does not keep the JVM alive.
		if (processor == null) {
			// process the main queue.
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "New QueueProcessor Started =  ");
			processor = new QueueProcessor(this);
			processor.setDaemon(true);
			processor.start();
			
		}
		return theOutput;
	}
	
	/**
	 * Appends the kill marker, so the QueueProcessor stops only after handling everything queued
	 * before it.
	 */
	public synchronized void cleanup() {
		// kill queue
		queue.addLast("KILLME");		
	}
	
	 public static void reset() {
		 InstallLogger.getInstance().log(ListenerProcessor.class, Level.INFO, "Reset Listener Processor ");
		 // Replaces the singleton. Existing references, including the listener's processor, keep
		 // the old instance.
		 instance = new ListenerProcessor();
	 }
	
	
	
	/**
	 * process the queue
	 * @param input
	 * @throws ConfigException
	 */
	protected void processQueue (String input) throws ConfigException{
		long currentTime = System.currentTimeMillis();
		try {
			// 1 - process the in
			String[] strings = input.split("\\^");
			// 2 - all messages need code and server
			Integer code = Integer.valueOf(strings[0]);
			// A caret is required. Only the third field is kept as extra data, e.g. "17^srv1^a^b"
			// gives message "a".
			String server = strings[1];
			String message = "";

			// get extra data elements.
			if (strings.length > 2) {
				message = strings[2];	
			}

			// 3 - set the status
			setStatus(code, server, getCurrentProcess());
			if (code == UPGRADE_READER_FILE || code == UPGRADE_READER_TEMPLATE_FILE) {
				InstallLogger.getInstance().log(this.getClass(),
						Level.INFO,
						server +": " +
								ListenerProcessor.getStatusText(code) +
								" - " + message);			
			}
			else {
				InstallLogger.getInstance().log(this.getClass(),
						Level.INFO,
						server +": " +
								ListenerProcessor.getStatusText(code) +
								" - " + message);
			}
		 	// The status is stored before the interface sees the message, so processMessage can
		 	// read the new state.
		 	processInterface.processMessage(code, server, message);
		}		
		finally {
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Time taken to process message in processQueue =  " + (System.currentTimeMillis() - currentTime) );
		}
	}

	/**
	 * initialize the statuses for this process to -1.
	 */
	public void initializeStatuses(int process) {
		// Only servers already tracked are reset. Servers first seen later are added by setStatus
		// or registerServer.
		setCurrentProcess(process);
		// get the values
		Iterator<Status> it = statuses.values().iterator();
		InstallLogger.getInstance().log(this.getClass(), Level.INFO,
				"Listener Processor: Initialize Statuses");
		
		failedServers.clear();
		timedOutServers.clear();

		while (it.hasNext()) {
			Status status = it.next();
			status.initialize(process);
		}
	}

	/**
	 * set the status given the input code, server.
	 * 
	 * @param code
	 * @param server
	 */
	private synchronized void setStatus(int code, String server, int process) {
		InstallLogger.getInstance().log(
				this.getClass(),
				Level.INFO,
				server + ": "
						+ ListenerProcessor.getStatusText(code));
		 
		Status status = statuses.get(server);
		InstallLogger.getInstance().log(
					this.getClass(),
					Level.INFO,
					"Set Status Start: " + server + ": code:" + 
							 ListenerProcessor.getStatusText(code) + " status:" + code);
		// if status is null add a new one.
		if (status == null) {
			// Blank names and the literal "null" are never tracked. Such a message changes no
			// status but still reaches processMessage.
			if (server != null && server.trim().length() > 0 && !server.equalsIgnoreCase("null")) {
				// log this as a new server and add the report process.
				status = new Status(server);
				status.setLastCommunicationTime(System.currentTimeMillis());
				status.setStatus(code, process);
				statuses.put(server, status);
				InstallLogger.getInstance().log(
						this.getClass(),
						Level.INFO,
						"Add Status: " + server + ": "
								+ ListenerProcessor.getStatusText(code));
			}
		}
		else {
			// A lower code is dropped, except ACTION_DONE (17). For example, ACTION_TIMEOUT (20)
			// followed by ACTION_DONE becomes 17, but ACTION_STARTED (15) after ACTION_FAILED (16)
			// is ignored.
			Integer oldCode = status.getStatus(process);
			InstallLogger.getInstance().log(
					this.getClass(),
					Level.INFO,
					"Attempt to Set Status: " + server + ": old Code="
							+ oldCode + "  " + ListenerProcessor.getStatusText(oldCode != null ? oldCode : UNKNOWN) 
							+ " new Code=" + code + " "+  ListenerProcessor.getStatusText(code));			
			// if the old status was a action failed, the new status 
			// must be action done (17)
			if (oldCode != null && oldCode > code)
			{
				// possibly a delay in processing
				// IE: Action Failed recieved then action Done message.
				// force this message.
				
				if (ListenerProcessor.ACTION_DONE == code) {
					status.setStatus(code, process);
					InstallLogger.getInstance().log(
							this.getClass(),
							Level.INFO,
							"Force Set Status: " + server + ": old Code="
									+ ListenerProcessor.getStatusText(oldCode) + " new Code="
									+  ListenerProcessor.getStatusText(code));
				}
			}
			else {
				// the new status is not older than the current one, set it.
				status.setStatus(code, process);
				InstallLogger.getInstance().log(
						this.getClass(),
						Level.INFO,
						"Set Status: " + server + ": old Code="
								+ ListenerProcessor.getStatusText(oldCode != null ? oldCode : UNKNOWN) + " new Code="
								+  ListenerProcessor.getStatusText(code));			
			}
			// The time is refreshed even when the code was dropped, so any message delays a
			// timeout.
			status.setLastCommunicationTime(System.currentTimeMillis());
		}
	}

	/**
	 * set the status given the code.
	 */
	public void setStatus(int code, int process) {
		
		InstallLogger.getInstance().log(
				this.getClass(),
				Level.INFO,
				"ListenerProcessor:setStatus(int, int): code= " + code + ", process= " + process);		
		 
		// get the values
		Iterator<Status> it = statuses.values().iterator();
		while (it.hasNext()) {
			Status status = it.next();
			status.setStatus(code, process);
		}

	}

	/**
	 * register the servers.
	 * 
	 * @param server
	 */
	public void registerServer(String server, int process) {
		Status status = statuses.get(server);
		if (status == null) {
			if (server != null && server.trim().length() > 0 && !server.equalsIgnoreCase("null")) {
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Register Server: " + server );
				status = new Status(server);
				status.setStatus(NO_MESSAGE, process);
				statuses.put(server, status);
			}
		}
	}

	/**
	 * get the overall status after checking for timed out servers.
	 * 
	 * @return int
	 */
	public int getStatus(int timeoutMin) {
		// determine if any servers have timedout.
		updateCommunicationStatus(timeoutMin);
		// Timeouts are applied first so that silent servers count as ACTION_TIMEOUT in the overall
		// result.
		return getStatus();
	}

	/**
	 * get the overall status of all servers, checked in order of priority.
	 * 
	 * @return int
	 */
	public synchronized int getStatus() {

		// processing any servers get here. if any are processing return 1.
		if (checkStatus(REGISTER)) {
			// The first code held by any server in this order wins. One server still at REGISTER
			// or NO_MESSAGE masks all others, and one ACTION_FAILED outranks every ACTION_DONE.
			return REGISTER;
		}

		if (checkStatus(NO_MESSAGE)) {
			return NO_MESSAGE;
		}

		// installing get here
		if (checkStatus(INSTALLING)) {
			return INSTALLING;
		}

		// post processing any servers get here.
		if (checkStatus(POSTPROCESSING)) {
			return POSTPROCESSING;
		}

		if (checkStatus(INSTALL_FAIL)) {
			return INSTALL_FAIL;
		}

		if (checkStatus(POST_PROCESSINGFAIL)) {
			return POST_PROCESSINGFAIL;
		}
		
		if (checkStatus(POST_PROCESSINGDONE)) {
			return POST_PROCESSINGDONE;
		}

		if (checkStatus(UPGRADE_READER_FILE)) {
			return UPGRADE_READER_FILE;
		}

		if (checkStatus(UPGRADE_READER_TEMPLATE_FILE)) {
			return UPGRADE_READER_TEMPLATE_FILE;
		}
	
		// first vent the upgrade message then return the upgrade output.
		if (checkStatus(UPGRADE_READER_MESSAGE)) {
			return UPGRADE_READER_MESSAGE;
		}

		if (checkStatus(COPY_FILES_STARTED)) {
			return COPY_FILES_STARTED;
		}

		if (checkStatus(COPY_FILES_FAILED)) {
			return COPY_FILES_FAILED;
		}

		if (checkStatus(COPY_FILES_DONE)) {
			return COPY_FILES_DONE;
		}

		if (checkStatus(ACTION_STARTED)) {
			return ACTION_STARTED;
		}


		// if any status failed, we are done, fail, we should not 
		// vent the action done.
		if (checkStatus(ACTION_FAILED)) {
			return ACTION_FAILED;
		}

		if (checkStatus(ACTION_TIMEOUT)) {
			return ACTION_TIMEOUT;
		}

		if (checkStatus(ACTION_DONE)) {
			return ACTION_DONE;
		}


		// Returned when no server is tracked, or when none holds a ranked code for this process,
		// e.g. only SKIPPED, 13, 18 or 19.
		return UNKNOWN;

	}

	/**
	 * return the status given the server.
	 * 
	 * @param server
	 * @return int
	 */
	public int getStatus(String server, int process) {
		Status status = statuses.get(server);
		if (status == null) {
			// An untracked server reads as NO_MESSAGE. A tracked one with no entry for this
			// process reads as SKIPPED.
			return NO_MESSAGE;
		}
		Integer stat =  status.getStatus(process);
		if (stat == null) {
			return SKIPPED;
		}
		else {
			return stat;
		}
	}

	/**
	 * set the failed status to that which is past in.
	 * 
	 * @param code
	 */
	public void setFailedStatus(int code) {
		// get the values
		Iterator<Status> it = statuses.values().iterator();
		// Only entries at ACTION_FAILED for the current process are replaced.
		while (it.hasNext()) {
			Status status = it.next();
			// only an action failed status is overridden.
			if (Integer.valueOf(ACTION_FAILED).equals(status.getStatus(this.getCurrentProcess()))) {
				status.setStatus(code, this.getCurrentProcess());
			}
		}
	}

	public void addFailedServer(String server) {
		if (!failedServers.contains(server)) {
			failedServers.add(server);
		}
	}

	/**
	 * get failed servers.
	 * 
	 * @return String
	 */
	public List<String> getFailedServers() {
		// Returns the live list, so callers see later additions and clears.
		return failedServers;
	}
	
	/**
	 * get timed out servers.
	 * 
	 * @return String
	 */
	public List<String> getTimeOutServers() {
		return timedOutServers;
	}
	
	

	public synchronized void updateCommunicationStatus(int timeoutMin) {

		// For example, 5 minutes gives 300000 ms. The product is computed in int, so values above
		// 35791 minutes overflow before widening.
		long timeout = timeoutMin * 60 * 1000;
		long currentTime = System.currentTimeMillis();

		// do this for all servers that are not finished
		Iterator<Status> it = statuses.values().iterator();
		while (it.hasNext()) {
			Status status = it.next();
			// Finished servers never time out. ACTION_TIMEOUT is not a finished state, so a silent
			// server is re-marked on each call, while its name is added only once.
			if (!isFinished(status.getServer())) {
				if (timeout < (currentTime - status.getLastCommunicationTime())) {
					// time out
					status.setStatus(ListenerProcessor.ACTION_TIMEOUT,
							this.getCurrentProcess());
					if (!timedOutServers.contains(status.getServer())) {
						timedOutServers.add(status.getServer());
					}
				}
			}
		}
	}

	private boolean isFinished(String server) {
		// SKIPPED and NO_MESSAGE count as unfinished.
		int s = getStatus(server, this.getCurrentProcess());

		switch (s) {
		case ACTION_DONE:
		case ACTION_FAILED:
		case INSTALL_FAIL:
		case POST_PROCESSINGFAIL:
		case BACKUP_FAILED:
		case START_SERVICE_FAILED:
		case COPY_FILES_DONE:
		case COPY_FILES_FAILED:
			return true;
		}
		return false;
	}

	public static String getStatusText(int i) {
		String retVal = "";

		switch (i) {
		case SKIPPED:
			retVal = "Skipped";
			break;
		case NO_MESSAGE:
			retVal = "No Message";
			break;
		case REGISTER:
			retVal = "PROCESSING";
			break;
		case INSTALLING:
			retVal = "INSTALLING";
			break;
		case POSTPROCESSING:
			retVal = "POST PROCESSING";
			break;
		case INSTALL_FAIL:
			retVal = "INSTALL FAILED";
			break;
		case POST_PROCESSINGFAIL:
			retVal = "POST PROCESSING FAILED";
			break;
		case UPGRADE_READER_MESSAGE:
			retVal = "UPGRADE MESSAGE";
			break;
		case UPGRADE_READER_TEMPLATE_FILE:
			retVal = "SENT TEMPLATE FILE";
			break;
		case UPGRADE_READER_FILE:
			retVal = "SENT FILE";
			break;
		case UPGRADE_READER_PROPERTY_FILE:
			retVal = "PROPERTY FILE SENT";
			break;
		case COPY_FILES_STARTED:
			retVal = "STARTED COPY FILES";
			break;
		case COPY_FILES_DONE:
			retVal = "SUCCESS COPY FILES";
			break;
		case COPY_FILES_FAILED:
			retVal = "FAILED COPY FILES";
			break;
		case ACTION_STARTED:
			retVal = "ACTION STARTED ";
			break;
		case ACTION_FAILED:
			retVal = "ACTION FAILED ";
			break;
		case ACTION_TIMEOUT:
			retVal = "ACTION TIMEOUT ";
			break;
		case ACTION_DONE:
			retVal = "ACTION SUCCESS ";
			break;
		case POST_PROCESSINGDONE:
			retVal = "POST PROCESS SUCCESS";
			break;
		case BACKUP_FAILED:
			retVal = "BACKUP FAILED";
			break;
		case START_SERVICE_FAILED:
			retVal = "START SERVICE FAILED";
			break;
		default:
			retVal = "UNKNOWN";
		}
		return retVal;

	}

	/**
	 * check whether any server has the given status for the current process.
	 * 
	 * @param code
	 * @return boolean
	 */
	private boolean checkStatus(int code) {
		Iterator<Status> it = statuses.values().iterator();
		while (it.hasNext()) {
			Status status = it.next();
			if (Integer.valueOf(code).equals(status.getStatus(this.getCurrentProcess()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * status list - each status keeps track of the last communication from the
	 * transport. This can be used to detirmine time out scenarios.
	 * 
	 * 
	 */
	private class Status {

		String server;
		int process;
		long lastCommunicationTime;
		// process failures are saved in a list which is detirmine by the
		// process.
		Map<Integer, Integer> statuses = new HashMap<Integer, Integer>();

		public Status(String server) {
			this.server = server;
		}

		/**
		 * get status for process.
		 * 
		 * @param process
		 * @return Integer - status.
		 */
		public Integer getStatus(int process) {
			// Null when nothing was recorded for that process.
			return statuses.get(process);

		}

		/**
		 * set status for process
		 * 
		 * @param status
		 * @param process
		 */
		public void setStatus(int status, int process) {
			statuses.put(process, status);
		}

		/**
		 * get the server name.
		 * 
		 * @return String
		 */
		public String getServer() {
			return server;
		}

		/**
		 * returns time of last communication.
		 * 
		 * @return long
		 */
		public long getLastCommunicationTime() {
			return lastCommunicationTime;
		}

		/**
		 * set time of last communication.
		 * 
		 * @param lastCommunicationTime
		 */
		public void setLastCommunicationTime(long lastCommunicationTime) {
			this.lastCommunicationTime = lastCommunicationTime;
		}

		/**
		 * used to intitialize the process status for this process number. by
		 * default set it to -1 which means not received
		 * 
		 * @param process
		 */
		public void initialize(int process) {
			statuses.put(process, NO_MESSAGE);
			lastCommunicationTime = System.currentTimeMillis();
		}

	}

	/**
	 * thread for processing the main queue.
	 */
	private class QueueProcessor extends Thread {
		
		ListenerProcessor parent = null;
		private String KILL_ME="KILLME";
		public QueueProcessor(ListenerProcessor parent){
			this.parent = parent;
		}
		
		/**
		 * Clearing the reference makes the empty-string processInput start a replacement thread.
		 * The empty message itself is skipped because it is shorter than two characters.
		 */
		private void reInit() {
			// set processor to null.
			this.parent.processor = null;
			try {
				this.parent.processInput(""); // reInit
			}
			catch (Exception e) {
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "QueueProcessor::reInit: " + e.getMessage());
			}	
		}
		
		private String retrieveMessage() {
			String message= "";
			try {
				if (parent == null) {
					InstallLogger.getInstance().log(this.getClass(), Level.INFO, "QueueProcessor::run:parent is null");
				}
				else if (parent.queue == null ) {
					InstallLogger.getInstance().log(this.getClass(), Level.INFO, "QueueProcessor::run:parent.queue is null");
				}
				if (parent.queue != null) {
					if (!parent.queue.isEmpty()) {
						try {
							// Removal locks the parent, the same lock processInput holds while
							// appending.
							synchronized (parent) {
								message = parent.queue.removeFirst();
							}
						} 
						catch (Exception e) {
							e.printStackTrace();
						}

						InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Retrieved message. Queue Size = " + parent.queue.size() );

					} 
					InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Retrieved message. Queue Size = " +parent.queue.size() );
					
					if (parent.queue.size() < 0) {
						parent.queue = new LinkedList<String>();
						InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Retrieved message. Queue Size = " + parent.queue.size() );
					}
				}
			}
			catch (Exception e) {
				InstallLogger.getInstance().log(this.getClass(), Level.WARNING, e,"QueueProcessor::retreiveMessage:" + e.getMessage());
			}
			return message;
		}
		
		public void run() {
			String message = null;
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "QueueProcessor thread started");
			try {
				message = retrieveMessage();
				
				while (!message.equals(KILL_ME)) {
					// Messages of length 0 or 1 are skipped, and "" is the idle value.
					if (message.length() > 1) {
						try{
							processQueue(message);
						}
						catch (Exception e) {
							InstallLogger.getInstance().log(this.getClass(), Level.WARNING, "Failed Message = " + message );
							InstallLogger.getInstance().log(this.getClass(), Level.WARNING, e);
						}
					}
					// The queue is polled every 50 ms instead of blocking.
					if (parent.queue.size() == 0) {
						// wait a little bit
						Thread.sleep(50);
						message = "";
					}
					else {
						message = retrieveMessage();
					}

				}
			} catch (Exception e) {
				InstallLogger.getInstance().log(this.getClass(), Level.WARNING, "ListenerProcessor::RUN: " + e.getMessage());
				InstallLogger.getInstance().log(this.getClass(), Level.WARNING, e);
				// Any exception that escapes the loop, including an interrupt during sleep, starts
				// a replacement. Dequeuing the kill marker ends the thread without one.
				reInit();
			}
		}
	}

	/**
	 * wait for the message queue to empty.
	 */
	public void waitForQueueToEmpty() {
		// Polls every 50 ms. It returns once the last message is dequeued, which can be before
		// processQueue has finished with it.
		while (queue.size() > 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// do nothing.
			}
		}
	}
	
	/**
	 * clear failed servers.
	 */
	public void clearFailedServers() {
		InstallLogger.getInstance().log(this.getClass(), Level.INFO,
				"Listener Processor: Clear Failed Servers");
		failedServers.clear();
	} 

	/**
	 * @return currentProcess
	 */
	public int getCurrentProcess() {
		return currentProcess;
	}

	/**
	 * @param process - the current process 
	 */
	private void setCurrentProcess(int process) {
		InstallLogger.getInstance().log(this.getClass(), Level.INFO,
				"Set Current Process=" + process);

		this.currentProcess = process;
	}

}
