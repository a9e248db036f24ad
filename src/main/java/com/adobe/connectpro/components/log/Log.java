package com.adobe.connectpro.components.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The log of a class, handed on to log4j.
 */
public class Log {
	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log getLog(Class<?> c) {
		// A new wrapper on each call; log4j hands back the same logger per class.
		return new Log(LogManager.getLogger(c));
	}
}
