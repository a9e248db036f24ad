package com.lanvadex.breeze.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Lets a worker thread send the messages of the code it runs to its own logger (for example a
 * health-check thread to its own log). Threads without one log to the caller's logger.
 */
public final class ThreadLogger {

	/**
	 * Each thread sees only its own logger. Setting null brings back the caller's logger.
	 */
	private static final ThreadLocal<Logger> m_threadLogger = new ThreadLocal<Logger>();

	private ThreadLogger() {
	}

	public static void setThreadLogger(Logger logger) {
		m_threadLogger.set(logger);
	}

	public static void log(Level level, Logger logger, String message) {
		log(level, logger, message, null);
	}

	public static void log(Level level, Logger logger, Throwable t) {
		// String.valueOf makes a null message the text "null".
		log(level, logger, String.valueOf(t.getMessage()), t);
	}

	public static void log(Level level, Logger logger, String message, Throwable t) {
		Logger threadLogger = m_threadLogger.get();
		(null != threadLogger ? threadLogger : logger).log(level, message, t);
	}
}
