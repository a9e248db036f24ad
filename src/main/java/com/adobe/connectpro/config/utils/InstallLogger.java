/*
 * Keeps one process-wide logger for installer messages and routes each message according to the
 * last call to initialize. When a cluster server is set, messages go out through
 * InstallerSocketClient. Otherwise each call appends to a log file if one is configured; if not,
 * lines are buffered in memory after setHold, or passed to java.util.logging. Every call also
 * echoes the message, or the exception's stack trace, to standard output. Warnings are kept apart
 * as error codes with arguments and turned into text only when asked for.
 */
package com.adobe.connectpro.config.utils;

import com.adobe.connectpro.config.listener.InstallerSocketClient;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstallLogger {
	/**
	 * Created eagerly, and initialize changes this shared instance, so its settings apply to every
	 * caller of getInstance.
	 */
	private static InstallLogger instance = new InstallLogger();
	
	private String logPathDir = null;
	private String localServerName = null;
	private String server = null;
	private Integer port = null;
	private String fileName;
	
	/**
	 * Stamps file, console and buffered lines; hh is a 12-hour clock with no AM/PM marker.
	 */
	private static DateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss: ");

	// when set, log lines are buffered in memory instead of being written out
	private boolean hold = false;
	/**
	 * Stays null until setHold is called, so the index accessors below fail before then;
	 * getLogSize returns 0 in that case.
	 */
	private List<LogLine> logLines = null;

	private List<Warning> warnings = new ArrayList<Warning>();
	
	public static File initialize(File path, String localServerName, String server,
			Integer port, String fileName) {
		// A blank or whitespace-only server counts as no server, which selects local file logging.
		if (server != null && server.trim().length() == 0) {
			server = null;
		}
		instance.server = server;
		instance.localServerName = localServerName;
		String serverName = "";
		if (server == null) {
			// An existing file path is used as is, so the fileName argument and the .log suffix
			// check are skipped.
			if (path.isFile()) {
				instance.fileName = path.getName();
				instance.logPathDir = path.getParentFile().getAbsolutePath();
			}
			else {
				instance.logPathDir = path.getAbsolutePath();
				if(fileName != null && fileName.length() > 0) {
					instance.fileName = fileName;
				} else {
					instance.fileName = "cp_install";
				}
				// For example, directory /opt/logs with fileName setup gives /opt/logs/setup.log,
				// a null or empty fileName gives cp_install.log, and x.log stays x.log.
				if (!instance.fileName.endsWith(".log")) {
					instance.fileName = instance.fileName  + serverName + ".log";
				}
			}
			return new File(instance.logPathDir, instance.fileName);
		}
		else {
			// File settings from an earlier call are left in place, and null is returned.
			instance.port = port;
			return null;
		}
	}
	
	public static InstallLogger getInstance() {
		return instance;
	}

	public void addWarning(ErrorCode errorCode, String[] args) {
		warnings.add(new Warning(errorCode, args));
	}
	
	public String getFileName() {
		return fileName;
	}

	/**
	 * Each call starts a new list and drops any lines already held.
	 */
	public void setHold() {
		logLines = new ArrayList<LogLine>();
		hold = true;
	}

	public List<LogLine> getLogs() {
		return logLines;
	}

	public int getLogSize() {
		if (logLines == null) {
			return 0;
		}
		return logLines.size();
	}
	
	public Level getLogLevel(int index) {
		return logLines.get(index).getLevel();
	}
	
	public Throwable getThrowable(int index) {
		return logLines.get(index).getEx();
	}
	
	public String getClassName(int index) {
		return logLines.get(index).getClassName();
	}
	
	public String getMessage(int index) {
		return logLines.get(index).getMessage();
	}

	public int getWarningSize() {
		return warnings.size();
	}
	
	public String getWarningErrorCode(int index) {
		return warnings.get(index).errorCode.toString();
	}
	
	public String getWarningText(int index) {
		ErrorCode errorCode = warnings.get(index).errorCode;
		String[] args = warnings.get(index).args;
		return ErrorCodes.getString(errorCode, args);
	}
	
	/**
	 * This is for SEVERE error.
	 * 
	 */
	public void log(Class clazz, Level level, Throwable ex, String message) {
		// Both Throwable overloads log at Level.SEVERE whatever level is passed.
		log(clazz, Level.SEVERE, ex, message, false, true);
	}
	
	public void log(Class clazz, Level level, Throwable ex) {
		log(clazz, Level.SEVERE, ex, null, false, true);
	}
	
	public void log(Class clazz, Level level, String msg) {
		log(clazz, level, null, msg, false, true);
	}

	public void log(Class clazz, Level level, String msg, boolean noServer) {
		log(clazz, level, null, msg, noServer, true);
	}
	
	public void log(Class clazz, Level level, Throwable ex, String message, boolean noServer) {
		log(clazz, level, ex, message, noServer, true);
	}
	
	/**
	 * The message goes to a single destination, chosen in this order: the socket, the file, the
	 * held list, then java.util.logging. When noServer is true, that step and the socket stack
	 * trace are skipped. Failures are printed to standard error and are not thrown.
	 */
	public void log(Class clazz, Level level, Throwable ex, String message, boolean noServer, boolean checkCache) {
		if (message == null) {
			message = "";
		}
		String l_levelString = null;
		if(level==Level.SEVERE)
		{
			l_levelString ="ERROR";
		}else{
			l_levelString = level.getName();
		}
		// Level.INFO and class com.x.Foo give "[INFO] - \t[class com.x.Foo] - \tmsg", because
		// Class.toString adds the word class.
		message = "["+level+"] - \t["+clazz+"] - \t"+ message;
		FileWriter fw = null;
		PrintWriter pw = null;
		File folder = null;
		File logPathFile = null;
		try{

			// The file is reopened in append mode on each call and closed in finally.
			if(server == null){
				if (logPathDir != null && fileName != null) {
					folder = new File(logPathDir);
					logPathFile = new File(folder, fileName);
					fw = new FileWriter(logPathFile,true);
					pw = new PrintWriter(fw);
				}
			}

			// The socket receives the message without this timestamp.
			String formattedMessage = format.format(Calendar.getInstance().getTime()) + message;
			if (ex != null) {
				ex.printStackTrace();
			}
			else {
				System.out.println(formattedMessage);
			}
			
			if (!noServer) {
				if (server != null) {
					InstallerSocketClient.getInstance().callSocket(localServerName, server, port, message);
				}
				else {
					if (pw != null) {
						pw.println(formattedMessage);
					}
					else if (hold) {
						logLines.add(new LogLine(level, ex, formattedMessage, clazz.getName()));
					}
					else {
						Logger LOGGER = Logger.getLogger(clazz.getName());
						// Calls that carry an exception are logged below together with it, so they
						// are not logged twice.
						if(ex == null) {
							LOGGER.logp(level, clazz.getName(), "", formattedMessage);
						}
					}
				}
			}
			
			if (ex != null) {
				// The frames are joined with \n\r and sent as one block, in a second socket call.
				if (!noServer && server != null) {
					StringBuilder buffer = new StringBuilder();
					//traces
					StackTraceElement[] traces = ex.getStackTrace();
					for (int i = 0; i < traces.length; i++) {
						if (!noServer) {
							buffer.append(traces[i].toString());
							buffer.append("\n\r");
						}
					}
					InstallerSocketClient.getInstance().callSocket(localServerName, server, port,  buffer.toString());
				}
				else {
					if (pw != null) {
						ex.printStackTrace(pw);
					}
					else if (!hold) {
						Logger LOGGER = Logger.getLogger(clazz.getName());
						LOGGER.log(level, formattedMessage, ex);
					}
				}
			}
			
			if (pw != null) {
				pw.flush();
			}
		}catch(Exception e){
			System.err.println(message);
			e.printStackTrace();
		}finally{
			IOUtil.quietClose(fw);
			IOUtil.quietClose(pw);
		}
	}
	
	public boolean isClusterInstall() {
		return server != null;
	}	

	private class LogLine {
		Level level;
		Throwable ex;
		String message;
		String className;
		
		public LogLine(Level level, Throwable ex, String message, String className) {
			this.level = level;
			this.ex = ex;
			this.message = message;
			this.className = className;
		}
		
		public Level getLevel() {
			return level;
		}
		public Throwable getEx() {
			return ex;
		}
		public String getMessage() {
			return message;
		}
		public String getClassName() {
			return className;
		}		
	}

	/**
	 * Holds the code and its raw arguments; getWarningText formats them on demand.
	 */
	private class Warning {
		ErrorCode errorCode = null;
		String[] args = null;
		public Warning(ErrorCode errorCode, String[] args) {
			this.errorCode = errorCode;
			this.args = args;
		}		
	}
	
}
