/*
 * Holds one migration note, a version and a comment, filled through package access by
 * MigrationChangesTracker.logFileMigration.
 */
package com.adobe.connectpro.config.migration;

import java.io.Serializable;

public class Info implements Serializable{
	private static final long serialVersionUID = -7644236038557324246L;

	String version = null;
	String comment = null;
	
	public String getVersion() {
		return version;
	}

	public String getComment() {
		return comment;
	}

	public String toString(){
		return "Version: " + version + " Comment: " + comment;
	}
}
