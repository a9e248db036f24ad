package com.adobe.connectpro.config.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;

/**
 * Reads values from the Windows registry through the "reg query" command.
 */
public class WindowsRegistry {

	/**
	 * Returns the data of the value named key under the registry location, or null when the value
	 * is not there or the registry cannot be read (the command fails or does not exist, as on a
	 * machine without Windows).
	 */
	public static String readRegistry(String location, String key) {
		try {
			// Errors are merged into the output, so the one stream read drains both and the
			// process cannot block on a full error pipe.
			Process process = new ProcessBuilder("reg", "query", location, "/v", key).redirectErrorStream(true).start();
			String result = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				// A value line reads "    <name>    REG_SZ    <data>".
				String line;
				while ((line = reader.readLine()) != null) {
					// At most three parts, so data that itself holds runs of spaces stays whole.
					String[] parts = line.trim().split("\\s{2,}|\\t", 3);
					if (parts.length == 3 && parts[0].equalsIgnoreCase(key) && parts[1].startsWith("REG_")) {
						result = parts[2];
					}
				}
			} finally {
				reader.close();
			}
			// A nonzero exit, as for a missing value, discards anything parsed.
			return process.waitFor() == 0 ? result : null;
		} catch (Exception ex) {
			InstallLogger.getInstance().log(WindowsRegistry.class, Level.INFO, "Registry read failed: " + location + " " + key);
			InstallLogger.getInstance().log(WindowsRegistry.class, Level.INFO, ex);
			return null;
		}
	}
}
