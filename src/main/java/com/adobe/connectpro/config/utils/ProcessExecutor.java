package com.adobe.connectpro.config.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to execute commands and pass their output and error streams to a consumer.
 * 
 * 
 */
public class ProcessExecutor implements ProcessStreamConsumer {

	/**
	 * Declared but not used here; all output goes through InstallLogger.
	 */
	public static final Logger LOGGER = Logger.getLogger(ProcessExecutor.class.getName());
	public static final int CMD_PASS = 0;

	private ProcessStreamConsumer m_processStreamConsumer = null;
	private boolean m_shouldFailOnError = false;

	/**
	 * This method process the input stream messages received from command standard stream.
	 * 
	 * @param inputContent
	 *            represents input stream messages for display
	 */
	@Override
	public void processInput(String inputContent) {
		// Lines from both stream reader threads reach the consumer here; locking on the consumer
		// keeps stdout and stderr callbacks from running concurrently. With no consumer set,
		// output is discarded.
		if (m_processStreamConsumer != null) {
			synchronized (m_processStreamConsumer) {
				// passing the message to handler for processing purpose.
				m_processStreamConsumer.processInput(inputContent);
			}
		}
	}

	/**
	 * This method processes the error messages received from command standard error stream.
	 * 
	 * @param errorContent
	 *            represents error stream content for display
	 */
	@Override
	public void processErrors(String errorContent) {
		if (m_processStreamConsumer != null) {
			synchronized (m_processStreamConsumer) {
				// passing the message to handler for processing purpose.
				m_processStreamConsumer.processErrors(errorContent);
			}
		}
	}

	/**
	 * This method sets the class which will be processing stream messages.
	 * 
	 * @param processStreamConsumer
	 *            stream message processor handler
	 */
	public void setProcessStreamConsumer(ProcessStreamConsumer processStreamConsumer) {
		m_processStreamConsumer = processStreamConsumer;
	}

	/**
	 * This method sets whether a non-zero return value of a command should be treated as a failure.
	 * 
	 * @param shouldFailOnError
	 *            indicates whether a non-zero return value raises an exception
	 */
	public void setShouldFailOnError(boolean shouldFailOnError) {
		m_shouldFailOnError = shouldFailOnError;
	}

	/**
	 * This method waits for the given process while handling its streams, and returns its return value.
	 * 
	 * @param p
	 *            process being executed
	 * @param displayString
	 *            represents the command for display
	 * @return integer value represents the return value of the process
	 */
	private int execute(final Process p, String displayString) throws ConfigException {
		int returnValue;
		// Output display from standard input and standard error streams.
		ProcessStreamReader inputReader = null;
		ProcessStreamReader errorReader = null;
		try {
			// Handling input and error streams to display the outputs
			inputReader = new ProcessStreamReader(p.getInputStream(), this, false);
			errorReader = new ProcessStreamReader(p.getErrorStream(), this, true);
			// Executing input/error stream handling operations in separate threads.
			inputReader.start();
			errorReader.start();
			// Waiting for the completion of operation.
			returnValue = p.waitFor();
			// Waiting for the completion of threads (stdInput and stdError).
			inputReader.join();
			errorReader.join();
			InstallLogger.getInstance().log(getClass(), Level.INFO, "Return value: " + returnValue);
			// A non-zero exit is only an error when setShouldFailOnError(true) was called;
			// otherwise the code is simply returned.
			if (returnValue != CMD_PASS && m_shouldFailOnError) {
				throw new Exception("Command failed on return value: " + returnValue);
			}
			return returnValue;
		}
		catch (Exception ex) {
			// Any failure, including interruption while waiting or a non-zero exit, is wrapped
			// under the same error code.
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
		finally {
			// Closing the streams and destroying the process guarantee cleanup even if waiting or
			// joining throws.
			if (p != null) {
				IOUtil.quietClose(p.getInputStream());
				IOUtil.quietClose(p.getErrorStream());
				p.destroy();
			}
		}
	}

	/**
	 * This method executes the given array of command in the local compute environment.
	 * 
	 * @param commandArray
	 *            represents the command line parameters to be executed in the local compute environment.
	 * @param formattedCommand
	 *            represents formatted command for display if the string command passed does not have parameters double
	 *            quoted and it does not solely represent the command in the commands array.
	 * @return integer value represents the return value of the process
	 * @throws ConfigException
	 *             thrown if the process could not be run or failed.
	 */
	public int execute(String[] commandArray, String formattedCommand) throws ConfigException {
		Process p = null;
		try {
			// Executing the process with given command line arguments.
			InstallLogger.getInstance().log(getClass(), Level.INFO, "Running: " + formattedCommand);
			// The array form passes each element as a separate argument, so arguments containing
			// spaces need no quoting; formattedCommand is only used for display.
			p = Runtime.getRuntime().exec(commandArray);
			// Handling the execution
			return execute(p, formattedCommand);
		}
		catch (IOException ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Could run process: " + formattedCommand, ex);
		}
		finally {
			// The helper already destroys the process; this catches the case where exec succeeded
			// but the helper was never reached.
			if (p != null) {
				p.destroy();
			}
		}
	}

	/**
	 * This method executes the command in execDir directory.
	 * 
	 * @param commandArray
	 *            represents the command line to be executed in the local compute environment.
	 * @param execDir
	 *            execution directory
	 * @return integer value represents the return value of the process
	 * @throws ConfigException
	 *             thrown if the process could not be run or failed.
	 */
	public int execute(String commandArray, File execDir) throws ConfigException {
		Process p = null;
		try {
			// executing the command line with given command line arguments
			InstallLogger.getInstance().log(getClass(), Level.INFO, "Running: " + commandArray);
			// The single string is split on whitespace by Runtime.exec, so quoted arguments with
			// spaces are not kept together. A null environment inherits this process's
			// environment.
			p = Runtime.getRuntime().exec(commandArray, null, execDir);
			// Handling the execution
			return execute(p, commandArray);
		}
		catch (IOException ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Could run process: " + commandArray, ex);
		}
		finally {
			if (p != null) {
				p.destroy();
			}
		}
	}

	/**
	 * This method executes the given string command line parameters in the local compute environment.
	 * 
	 * @param commandString
	 *            represents the command line parameters to be executed in the local compute environment.
	 * @return value represents the return value of the process
	 * @throws ConfigException
	 *             thrown if the process could not be run or failed.
	 */
	public int execute(String commandString) throws ConfigException {
		// The command doubles as its display text.
		return execute(commandString, commandString);
	}

	/**
	 * This method executes the given string command line parameters in the local compute environment.
	 * 
	 * @param commandString
	 *            represents the command line parameters to be executed in the local compute environment.
	 * @param formattedCommand
	 *            represents formatted command for display if the string command passed does not have parameters double
	 *            quoted and it does not solely represent the command in the commands array.
	 * @throws ConfigException
	 *             thrown if the process could not be run or failed.
	 */
	public int execute(String commandString, String formattedCommand) throws ConfigException {
		Process p = null;
		try {
			// executing the command line arguments
			InstallLogger.getInstance().log(getClass(), Level.INFO, "Running: " + formattedCommand);
			// Only formattedCommand is logged and used in the error message, so the real command
			// line can be kept out of the logs.
			p = Runtime.getRuntime().exec(commandString);
			// Handling the execution
			return execute(p, commandString);
		}
		catch (IOException ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Could run process: " + formattedCommand, ex);
		}
		finally {
			if (p != null) {
				p.destroy();
			}
		}
	}

	/**
	 * ProcessStreamReader - used to read the input/error streams of spawned processes.
	 * 
	 */
	private class ProcessStreamReader extends Thread {

		private BufferedReader m_bufferedStreamReader = null;
		private ProcessStreamConsumer m_streamConsumer = null;
		private boolean m_isErrorStream = false;
		private static final int SLEEP_TIME = 5;

		public ProcessStreamReader(InputStream is, ProcessStreamConsumer processStreamConsumer, boolean isErrorStream) {
			m_isErrorStream = isErrorStream;
			m_streamConsumer = processStreamConsumer;
			m_bufferedStreamReader = new BufferedReader(new InputStreamReader(is));
		}

		@Override
		public void run() {
			try {
				String line = null;
				while ((line = m_bufferedStreamReader.readLine()) != null) {
					if (m_isErrorStream) {
						m_streamConsumer.processErrors(line);
					}
					else {
						m_streamConsumer.processInput(line);
					}
					// A 5 ms pause after each line slows down very chatty processes; long outputs
					// take proportionally longer to drain.
					sleep(SLEEP_TIME);
				}
			}
			catch (Exception ex) {
				// Read errors end this reader quietly at FINE level; the process exit code is
				// still reported by execute.
				InstallLogger.getInstance().log(getClass(), Level.FINE, "Ignoring exception: " + ex.getMessage());
			}
			finally {
				IOUtil.quietClose(m_bufferedStreamReader);
			}
		}
	}
}
