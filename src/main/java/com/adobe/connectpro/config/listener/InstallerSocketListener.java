package com.adobe.connectpro.config.listener;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;

/**
 * Listens for members in the cluster that is being installed on.
 * waits for incoming socket requests, reads the input stream
 * and writes out the result
 */
public class InstallerSocketListener {

	public InstallerSocketListener() {
	}

	private volatile boolean run = true;
	private SocketThread socketThread = null;
	private int workCount = 0;
	private int maxWorkCount = 500;

	/**
	 * execute
	 * 
	 * @param processInterface
	 * @param currentProcess
	 * @return int - the port the listener is bound to
	 * @exception ConfigException
	 */
	public int execute(ProcessInterface processInterface, int currentProcess)
			throws ConfigException {

		// Ports are tried upward from 4444. getServerSocket gives up on the tenth failed bind, so
		// only 4444 through 4453 are candidates.
		int startPort = 4444;
		// var to manage thread loop
		run = true;
		// record process.
		ListenerProcessor.getInstance().setProcess(processInterface);
		ListenerProcessor processor = ListenerProcessor.getInstance();
		// Every server already tracked is reset to NO_MESSAGE for this process, and the failed and
		// timed-out lists are cleared before any connection is accepted.
		processor.initializeStatuses(currentProcess);
		// Binding happens here on the calling thread, so a ConfigException reaches the caller
		// before any thread is started.
		socketThread = new SocketThread(processor, getServerSocket(startPort));
		Thread thread = new Thread(socketThread);
		// start the thread.
		thread.start();

		// This is the port actually bound, which is higher than startPort when earlier ports were
		// busy.
		return socketThread.getPort();
	}

	/**
	 * get the a server socket
	 * 
	 * @param int
	 *            startPort
	 * @return serverSocket
	 * @throws ConfigException
	 */
	private ServerSocket getServerSocket(int startPort) throws ConfigException {
		ServerSocket serverSocket = null;
		int port = startPort;
		int count = 0;
		// Each failed bind moves to the next port. For example, with 4444 and 4445 taken, the
		// third attempt binds 4446.
		while (true) {
			count++;
			try {
				serverSocket = new ServerSocket(port);
				InstallLogger.getInstance().log(this.getClass(), Level.INFO,
						"Listener Started on port: " + port);
				break;
			} catch (IOException ex) {
				// log the fact that we are unable to bind to that port 
				InstallLogger
						.getInstance()
						.log(this.getClass(), Level.INFO,
								"Socket unable to bind to port: " + port);
				port++;
				// only try 10 times then fail.
				if (count == 10) {
					throw new ConfigException(ErrorCodes.ERR_TEMP_CODE,
							"Unable to bind to ports");
				}
			}
		}
		return serverSocket;
	}

	/**
	 * stop the thread and kill thread.
	 */
	public void stop() {
		// kill thread.
		if (socketThread != null) {
			socketThread.stop();
			InstallLogger.getInstance().log(this.getClass(), Level.INFO,
					"Listener Stopped");
		}

	}

	/**
	 * Accept loop. It runs until run is cleared and always closes the server socket on the way
	 * out.
	 */
	private class SocketThread implements Runnable {

		ListenerProcessor processor = null;
		ServerSocket serverSocket = null;

		public SocketThread(ListenerProcessor processor,
				ServerSocket serverSocket) {
			this.processor = processor;
			this.serverSocket = serverSocket;
		}

		public int getPort() {
			return serverSocket.getLocalPort();
		}

		public void run() {
			Socket clientSocket = null;
			try {
				// run is volatile, so stop() called from another thread is seen here without
				// locking.
				while (run) {
					try {
						clientSocket = serverSocket.accept(); // accept the
						// incoming request
						if (workCount < maxWorkCount) {
							InstallLogger
									.getInstance()
									.log(this.getClass(),
											Level.INFO,
											"Received Message: Started new Work. workCount "
													+ workCount);
							// start a new Work
							new Work(this.processor, clientSocket).start();
						} else {
							InstallLogger.getInstance().log(this.getClass(),
									Level.INFO,
									"Reached thread count limit " + maxWorkCount);
						}
					} catch (IOException e) {
						// A failed accept is logged and the loop goes on. Closing the server
						// socket in stop() makes a blocked accept throw, which lands here, and the
						// loop then sees run is false.
						InstallLogger.getInstance().log(this.getClass(),
								Level.WARNING, e);
					}
				}
			} catch (Exception ex) {
				InstallLogger.getInstance().log(this.getClass(), Level.WARNING,
						ex);
			} finally {
				try {
					serverSocket.close();
				} catch (IOException ioe) {
					// ignored - trying to close.
				}
			}
		}

		/**
		 * The kill marker is queued first, then run is cleared. Only then is the socket closed to
		 * release the blocked accept.
		 */
		public void stop() {
			processor.cleanup();
			run = false;// stop thread
			try {
				serverSocket.close();
			} catch (IOException ioe) {
				// ignored - trying to close.
			}
		}

	}

	/**
	 * Private inner class for servicing incoming socket requests in separate
	 * thread
	 */
	private class Work extends Thread {

		ListenerProcessor processor = null;
		BufferedReader in = null;
		InputStreamReader isr = null;
		PrintWriter out = null;
		Socket clientSocket = null;

		/**
		 * Serves one client connection on its own thread and closes that socket when done.
		 */
		Work(ListenerProcessor processor, Socket clientSocket) {
			this.clientSocket = clientSocket;
			this.processor = processor;
		}

		/**
		 * kill the thread
		 */
		private void kill() {
			try {
				this.interrupt();
			} catch (Exception ioe) {
				ioe.printStackTrace();
			} finally {
				// The decrement sits in finally so it happens even if interrupt throws. It pairs
				// with the increment at the top of run.
				workCount--;// decrement the work count
			}

		}

		protected String preProcessMessage(String input) {
			long currentTime = System.currentTimeMillis();
			String returnStr = "";
			// The line must be code^server[^extra]. A line with no caret or a non-numeric code
			// throws here, and run then answers awk=failed and closes the connection.
			String[] strings = input.split("\\^");
			Integer code = Integer.valueOf(strings[0]);
			String server = strings[1];

			InstallLogger.getInstance().log(
					this.getClass(),
					Level.INFO,
					"PreProcess Message:: Code = "
							+ ListenerProcessor.getStatusText(code)
							+ ", Server = " + server);

			// For codes 8 and 9 the extra data is replaced before queueing, e.g. "8^srv1^<data>"
			// becomes "8^srv1^FILE_ALREADY_WRITTEN". Other codes pass through unchanged.
			if (code == ListenerProcessor.UPGRADE_READER_FILE
					|| code == ListenerProcessor.UPGRADE_READER_TEMPLATE_FILE) {
				returnStr = code + "^" + server + "^FILE_ALREADY_WRITTEN";
			} else {
				returnStr = input;
			}

			InstallLogger.getInstance().log(
					this.getClass(),
					Level.INFO,
					"Time taken to preProcessMessage client message for  "
							+ ListenerProcessor.getStatusText(code) + " = "
							+ (System.currentTimeMillis() - currentTime));

			return returnStr;
		}

		/**
		 * Only logs. It runs after the ack has been sent.
		 */
		protected void postProcessMessage(String input) {
			long currentTime = System.currentTimeMillis();
			String returnStr = "";
			String[] strings = input.split("\\^");
			Integer code = Integer.valueOf(strings[0]);
			String server = strings[1];

			InstallLogger.getInstance().log(
					this.getClass(),
					Level.INFO,
					"PostProcess Message:: Code = "
							+ ListenerProcessor.getStatusText(code)
							+ ", Server = " + server + " " + input);
			returnStr = input;
			InstallLogger.getInstance().log(
					this.getClass(),
					Level.INFO,
					"Time taken to postProcessMessage client message for  "
							+ ListenerProcessor.getStatusText(code) + " = "
							+ (System.currentTimeMillis() - currentTime));
		}

		/**
		 * Main entry point for this inner class thread. This basically takes
		 * request input and writes a confirmation out.
		 */
		public void run() {

			long dateT1 = System.currentTimeMillis();

			try {
				String outputLine = null;
				String inputLine;
				// Incremented here and decremented in kill(), so it counts Work threads that have
				// begun running.
				workCount++;// increment work count

				out = new PrintWriter(clientSocket.getOutputStream(), true);
				isr = new InputStreamReader(clientSocket.getInputStream());
				in = new BufferedReader(isr);

				////////////////////////////////////////
				// OUR written msg is in the following format: 
				// <code><delim><server info>
				// the recept msg is in the format:
				// <code><delim><server info><delim><extra_data>
				///////////////////////////////////////////

				while ((inputLine = in.readLine()) != null) {
					// replace characters for carage return and line feed
					inputLine = inputLine.replace("!@#$%&*", "\r").replace("*&%$#@!", "\n");
					// Each marker sequence is turned back into CR or LF. This lets multi-line data
					// travel as one line for readLine, and the restored text is what gets queued.
					String preProcessMsg = preProcessMessage(inputLine);

					// processInput as shown always returns null, so in practice only the ack is
					// written.
					outputLine = this.processor.processInput(preProcessMsg);
					if (outputLine != null) {
						out.println(outputLine); // print the response to the
						// client.
					}
					// Every line gets the "awk=msg" acknowledgment, written after any response
					// line.
					out.println("awk=msg");
					out.flush();
					InstallLogger.getInstance().log(this.getClass(),
							Level.INFO, "awk message sent: " + inputLine);
					postProcessMessage(inputLine);
				}

			} catch (Exception e1) {
				try {
					// out is null if opening the streams failed, and the inner catch absorbs that.
					out.println("awk=failed");
					out.flush();
				} catch (Exception e) {
				}
				InstallLogger.getInstance().log(this.getClass(), Level.WARNING,
						e1);
			} finally {

				try {
					// The connection stays open 200 ms after the last write before it is closed.
					sleep(200);
				} catch (Exception e) {
				}

				// Quietly close reader resources
				IOUtil.quietClose(out);
				IOUtil.quietClose(in);
				IOUtil.quietClose(isr);

				try {
					clientSocket.close();
				} catch (IOException ignored) {
				}
				// kill thread only after all closing operations.
				kill();// clean up

				InstallLogger.getInstance().log(
						this.getClass(),
						Level.INFO,
						"Time taken to process client message =  "
								+ (System.currentTimeMillis() - dateT1));

			}
		}
		
		
	}
	
	
	/**
	 * Same start-up as execute with process 1, but no ProcessInterface is set here.
	 */
	public void testThreads() throws ConfigException {
		int startPort = 4444;
		ListenerProcessor processor = ListenerProcessor.getInstance();
		processor.initializeStatuses(1);
		socketThread = new SocketThread(processor, getServerSocket(startPort));
		Thread thread = new Thread(socketThread);
		// start the thread.
		thread.start();
		
	}
	
	public static void main(String args[])  {
		try {
			InstallerSocketListener instal = new InstallerSocketListener();
			instal.testThreads();
			System.out.println("stop here");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	
	
}
