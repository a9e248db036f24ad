/*
 * Runs configuration migration by handing each call to a new MigrationHandler and returning its
 * change record. The overloads differ only in defaults: without a stage path, null is passed, and
 * without an ignore list, an empty one is used.
 */
package com.adobe.connectpro.config.action;

import com.adobe.connectpro.config.action.interfaces.IMigrationAction;
import com.adobe.connectpro.config.migration.MigrationChangesHolder;
import com.adobe.connectpro.config.migration.MigrationHandler;
import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MigrationAction implements IMigrationAction
{

    @Override
    public MigrationChangesHolder migrate(File workingFolder, File installerRoot, boolean isHosted, List<File> ignoreFiles) throws ConfigException
    {
        MigrationHandler handler = new MigrationHandler();
        return handler.migrate(workingFolder, installerRoot, null, isHosted, ignoreFiles);
    } 


    //independent migration operation.
    @Override
    public MigrationChangesHolder migrate(File workingFolder, File installerRoot, boolean isHosted) throws ConfigException 
    {
        MigrationHandler handler = new MigrationHandler();
        // A fresh empty list is passed, so this path never gives the handler a null ignore list.
        return handler.migrate(workingFolder, installerRoot, null, isHosted, new ArrayList<File>());
    }

    @Override
    public MigrationChangesHolder migrate(File workingFolder, File installerRoot, File stagePath, boolean isHosted, List<File> ignoreFiles) throws ConfigException {
        MigrationHandler handler = new MigrationHandler();
        // Every argument goes through unchanged. Each call builds its own handler, so this class
        // shares no state between calls.
        return handler.migrate(workingFolder, installerRoot, stagePath, isHosted, ignoreFiles);
    }
    
}
