package com.adobe.connectpro.config.utils;

/**
 * Installer rule that holds when the machine is 64-bit: either the running JVM is 64-bit, or a
 * 32-bit JVM runs on a 64-bit Windows (PROCESSOR_ARCHITEW6432 is then set).
 */
public class Is64Bit {

	public static boolean evaluateRule() {
		String arch = System.getProperty("os.arch", "");
		// Only "64" is looked for, so amd64, x86_64 and aarch64 all match.
		return arch.contains("64") || System.getenv("PROCESSOR_ARCHITEW6432") != null;
	}
}
