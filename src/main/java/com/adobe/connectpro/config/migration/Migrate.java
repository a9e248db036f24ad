/*
 * Offers one migration entry point per feature root folder, each given the change tracker and a
 * hosted flag; the class and its methods are open to subclasses that supply the steps.
 */
package com.adobe.connectpro.config.migration;

import java.io.File;

public class Migrate {
	// Hooks for extra per-feature migration steps; all are empty by default.
	
	public void migrateCPS(MigrationChangesTracker tracker, File cpsRoot, boolean isHosted){
		
	}
	
	public void migrateFMG(MigrationChangesTracker holder, File fmgRoot, boolean isHosted){
		
	}
	
	public void migrateFMStreamingServer(MigrationChangesTracker holder, File fmssRoot, boolean isHosted){
		
	}
	
	public void migrateCQ(MigrationChangesTracker holder, File cqRoot, boolean isHosted){
		
	}
	
	
	public void migrateWebinar(MigrationChangesTracker holder, File webinarRoot, boolean isHosted){
		
	}
}
