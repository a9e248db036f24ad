package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.IOUtil;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Copies one file or a whole folder out of the unpacked merge modules into the install location.
 */
public class CopyFiles {

	private static final transient Logger logger = Logger.getLogger(CopyFiles.class.getName());

	/**
	 * Copies src to dest. A folder is copied with everything below it into dest, which is created
	 * when missing; a file is written at dest, or into dest when dest is an existing folder.
	 */
	public void copy(File src, File dest) throws ConfigException {
		// Both paths are logged first, so a failed copy shows which files were involved.
		logger.info("copy " + src.getAbsolutePath() + " -> " + dest.getAbsolutePath());
		if (src.isDirectory()) {
			// For a folder, dest is made up front; a file leaves dest as found.
			dest.mkdirs();
		}
		IOUtil.copyFile(src, dest);
	}
}
