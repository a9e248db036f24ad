/*
 * The body of migrationFile is empty, so a call changes nothing.
 */
package com.adobe.connectpro.config.migration;

import java.io.File;

public class JavaMigrator {
	public void migrationFile(MigrationChangesTracker tracker, Class versionFile, File workingDir, File saveFolder, String featureType, boolean isHosted) throws Exception {
		
	}
	
}
