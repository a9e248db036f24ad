/*
 * Supplies a Migrate subclass whose migrateCPS override has an empty body, so running this step
 * changes neither the tracker nor anything under cpsRoot.
 */
package com.adobe.connectpro.config.migration.files;

import com.adobe.connectpro.config.migration.Migrate;
import com.adobe.connectpro.config.migration.MigrationChangesTracker;

import java.io.File;

public class Migration_9_1_0_0 extends Migrate
{

	@Override
	public void migrateCPS(MigrationChangesTracker tracker, File cpsRoot, boolean isHosted)
	{

	}

}
