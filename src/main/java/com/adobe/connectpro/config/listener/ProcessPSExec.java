/*
 * Runs one remote command per server through PSExec.exe, each on its own thread, and lets the
 * caller wait, poll, cancel and read results. addThread builds the command from a server property
 * array and starts a PSExecThread. That thread reads the process error output and then its normal
 * output into one buffer shared by all threads. Its result is FAIL_SERVER when an error line
 * contains a string given to setCommandErrors, and otherwise the mapped exit value, so
 * setCommandErrors belongs before addThread. executeTimer, checkDone and the getters then walk the
 * thread list.
 */
package com.adobe.connectpro.config.listener;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Multi-thread PSEXEC executor. Instead of processing the calls in sequence,
 * each call runs in its own background thread, which executes one PSEXEC
 * command and waits for the result.
 * 
 * The PSEXEC calls and the connection parameters are passed into this
 * object, which creates one thread per call to each of the servers.
 */

public class ProcessPSExec {

	/**
	 * Result codes; getExitCode ranks FAIL_SERVER above FAIL, and FAIL is also the starting value
	 * of every thread.
	 */
	public static final int SUCCESS = 1;
	public static final int FAIL = -1;
	public static final int FAIL_SERVER = 53;

	/**
	 * Threads in the order addThread started them; every aggregate getter walks this list.
	 */
	private List<PSExecThread> threads = new ArrayList<PSExecThread>();
	/**
	 * Keyed by the chosen server name; adding the same server twice keeps both threads in the list
	 * but only the later one here.
	 */
	private Map<String, PSExecThread> map = new HashMap<String, ProcessPSExec.PSExecThread>();

	/**
	 * Lines from every thread are appended without separators, so output from different servers
	 * can interleave.
	 */
	private StringBuilder retTextBuilder = new StringBuilder();
	private boolean async = false;
	/**
	 * Null means no output line can mark a server failure.
	 */
	private String[] errorStrings = null;

	/**
	 * True when any configured string occurs anywhere in the line; with strings {"abc"}, the line
	 * "xabcx" matches.
	 */
	private boolean matchErrorString(String input) {
		if (this.errorStrings == null)
			return false;
		for (int i = 0; i < this.errorStrings.length; i++) {
			if (input.indexOf(errorStrings[i]) > -1)
				return true;
		}
		return false;
	}

	public ProcessPSExec(boolean async) {
		this.async = async;
	}

	/**
	 * Set the strings that mark a server failure when they appear in the
	 * error output of a call.
	 */
	public void setCommandErrors(String[] errs) {
		this.errorStrings = errs;
	}

	/**
	 * Waits up to waitSec seconds for all threads to finish, cancelling them
	 * on timeout.
	 * 
	 * @param waitSec
	 * @return the combined exit code
	 * @throws ConfigException
	 */
	public int executeTimer(int waitSec) throws ConfigException {
		boolean done = false;
		// Polls once per second, at most waitSec times; with waitSec 3 and threads done after 1.5
		// s, checks run at 0, 1 and 2 s and the third succeeds, while waitSec 0 skips polling and
		// cancels at once.
		for (int i = 0; i < waitSec; i++) {
			if (this.checkDone()) {
				done = true;
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ite) {

			}
		}
		if (!done) {
			this.cancel();
		}
		return this.getExitCode();
	}

	/**
	 * FAIL_SERVER if any FAIL_SERVER, else FAIL if any FAIL, else SUCCESS
	 * 
	 * @return
	 */
	public int getExitCode() {
		boolean fail = false;
		boolean failServer = false;
		// A thread that has not finished still holds its initial FAIL, so calling this before
		// completion reports FAIL; an empty list gives SUCCESS.
		for (PSExecThread ps : threads) {
			if (ps.getExitCode() == ProcessPSExec.FAIL)
				fail = true;
			else if (ps.getExitCode() == ProcessPSExec.FAIL_SERVER)
				failServer = true;
		}
		if (failServer)
			return ProcessPSExec.FAIL_SERVER;
		if (fail)
			return ProcessPSExec.FAIL;
		return ProcessPSExec.SUCCESS;
	}

	public int getExitCode(String server) {
		// An unknown server gives null here, and the next line then throws NullPointerException.
		PSExecThread thread = map.get(server);
		return thread.getExitCode();
	}

	public boolean checkDone() {
		// Returns true for an empty list; logs the outcome on every call, so executeTimer logs
		// once per second.
		for (PSExecThread ps : threads) {
			if (!ps.isDone()) {
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Check processing done: " + false);
				return false;
			}
		}
		InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Check processing done: " + true);
		return true;
	}

	public void cancel() {
		for (PSExecThread ps : threads) {
			ps.cancel();
		}
	}

	public String getServerFailed() {
		StringBuilder builder = new StringBuilder();
		// Servers are joined with a trailing space, e.g. "a b "; getFailed builds the same format
		// for FAIL.
		for (PSExecThread ps : threads) {
			if (ps.getExitCode() == ProcessPSExec.FAIL_SERVER) {
				builder.append(ps.server);
				builder.append(" ");
			}
		}
		return builder.toString();
	}

	public String getFailed() {
		StringBuilder builder = new StringBuilder();
		for (PSExecThread ps : threads) {
			if (ps.getExitCode() == ProcessPSExec.FAIL) {
				builder.append(ps.server);
				builder.append(" ");
			}
		}
		return builder.toString();
	}

	public String getAllFailed() {
		// FAIL servers come first, then FAIL_SERVER ones, both with trailing spaces.
		return getFailed() + getServerFailed();
	}

	public List<String> getFailedList() {
		List<String> failed = new ArrayList<String>();
		for (PSExecThread ps : threads) {
			if ((ps.getExitCode() == ProcessPSExec.FAIL) || (ps.getExitCode() == ProcessPSExec.FAIL_SERVER)) {
				failed.add(ps.server);
			}
		}
		return failed;
	}

	/**
	 * serverProperties needs at least five entries; index 0 is not read.
	 */
	public void addThread(String extractorDir, String[] serverProperties, String cmd) {
		PSExecThread exec;
		// serverProperties: [1] host, [2] user, [3] password, [4] fully qualified host (preferred if set)
		String server = serverProperties[1];
		if (serverProperties[4] != null && serverProperties[4].trim().length() > 0)
			server = serverProperties[4];
		String user = serverProperties[2];
		String pswd = serverProperties[3];

		exec = new PSExecThread(extractorDir, server, user, pswd, cmd, async);
		InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Call PSExec: " + cmd);
		Thread t = new Thread(exec);
		t.start();
		threads.add(exec);
		map.put(server, exec);
	}

	private class PSExecThread implements Runnable {

		/**
		 * Stays FAIL when exec throws, when cancel ran before the process exited, or while the
		 * process is still running.
		 */
		private int exitCode = ProcessPSExec.FAIL;
		private BufferedReader reader = null;
		private BufferedReader errReader = null;
		private InputStream is = null;
		private OutputStream os = null;
		private InputStream es = null;
		private Process p = null;
		private boolean done = false;

		private String extractorDir;
		private String server;
		private String user;
		private String pswd;
		private String cmd;
		private boolean async = false;
		private boolean failed = false;

		public PSExecThread(String extractorDir, String server, String user, String pswd, String cmd, boolean async) {
			this.extractorDir = extractorDir;
			this.server = server;
			this.user = user;
			this.pswd = pswd;
			this.cmd = cmd;
			this.async = async;
		}

		public void run() {
			int failCount = 0;
			try {
				// Only the executable path is quoted; server, user, password and cmd are joined
				// with spaces as given.
				p = Runtime.getRuntime().exec("\"" + extractorDir + "\\PSExec.exe\" -d \\\\" + server + " -u " + user + " -p " + pswd + " " + cmd);
				// Logs the same command with the password replaced by asterisks.
				InstallLogger.getInstance().log(
						this.getClass(),
						Level.INFO,
						"Execute: " + "\"" + extractorDir + "\\PSExec.exe\" -d \\\\" + server + " -u " + user + " -p ***** " + cmd);
				is = p.getInputStream();
				os = p.getOutputStream();
				es = p.getErrorStream();
				reader = new BufferedReader(new InputStreamReader(is));
				errReader = new BufferedReader(new InputStreamReader(es));
				String line;
				// The error stream is read to its end before standard output is read.
				while ((line = errReader.readLine()) != null) {
					retTextBuilder.append(line);
					if (matchErrorString(line))
						failCount++;
					InstallLogger.getInstance().log(this.getClass(), Level.INFO, line);
				}
				while ((line = reader.readLine()) != null) {
					retTextBuilder.append(line);
					InstallLogger.getInstance().log(this.getClass(), Level.INFO, line);
				}
			} catch (IOException ex) {
				InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
				InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, "Execute Fail on server: " + server + "exitcode=" + getExitCode());
			}
			// A matched error line sets FAIL_SERVER without waiting for the process to exit.
			if (failCount > 0) {
				setExitCode(ProcessPSExec.FAIL_SERVER);
			} else {
				if (p != null) {
					// waitFor blocks until the process has finished, even after its streams close.
					// A cancelled run keeps FAIL, not the exit value of the destroyed process.
					try {
						int exitValue = p.waitFor();
						if (!failed)
							setExitCode(exitValue);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				}
			}
			IOUtil.quietClose(reader);
			IOUtil.quietClose(errReader);
			IOUtil.quietClose(is);
			IOUtil.quietClose(os);
			IOUtil.quietClose(es);
			// done is set only after the exit code is settled and the streams are closed, so
			// isDone returning true means the result is final.
			done = true;
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Execute Done on server: " + server + "exitcode=" + getExitCode());
		}

		/**
		 * Marks the run failed, closes all streams and destroys the process so the reads and
		 * waitFor in run can return.
		 */
		public void cancel() {
			failed = true;
			IOUtil.quietClose(is);
			IOUtil.quietClose(os);
			IOUtil.quietClose(es);
			IOUtil.quietClose(reader);
			IOUtil.quietClose(errReader);
			if (p != null) {
				p.destroy();
			}
		}

		public void setExitCode(int exitCode) {
			// Keeps SUCCESS, FAIL_SERVER and 0 as given and stores SUCCESS for every other value;
			// exit value 53 stays FAIL_SERVER, 7 becomes SUCCESS.
			if (exitCode != ProcessPSExec.SUCCESS
					&& exitCode != ProcessPSExec.FAIL_SERVER
					&& exitCode != 0)
				exitCode = ProcessPSExec.SUCCESS;
			this.exitCode = exitCode;
		}

		public int getExitCode() {
			return this.exitCode;
		}

		public boolean isDone() {
			return this.done;
		}
	}

}
