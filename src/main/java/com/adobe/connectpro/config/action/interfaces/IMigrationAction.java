package com.adobe.connectpro.config.action.interfaces;

import com.adobe.connectpro.config.migration.MigrationChangesHolder;
import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;
import java.util.List;

/**
 * Each migrate call returns a MigrationChangesHolder describing the changes to make rather than
 * applying them directly.
 */
public interface IMigrationAction {
    /**
     * Migrates some changes for N-1
     * and (N-1)-N scenarios.
     *
     * <p>The location of the input directory should be where the old Acrobatconnectpro installation'config directory is present.</p>
     *
     * <p>This also stores the old/new values of some properites which are different in the upgrade scenario.</p>
     *
     * @param migrationRoot
     *            The location of the config specs used to get the migration sequence <code>File</code>
     * @param inputDir
     *            The location of the input directory <code>File</code>
     * @param verbose
     *            Boolean for verbose
     * @return A {@link MigrationChangesHolder} object, which holds all the changes to be done in migration
     * @throws ConfigException
     *             If configuration is not set
     *
     */
    MigrationChangesHolder migrate(File migrationRoot, File inputDir, boolean verbose) throws ConfigException;

    /**
     * This method needs to be used when migrating Offline in cluster scenari. A list of Offline ids need to be passed
     * with empty list if no custom configuration exsits.
     *
     * @param migrationRoot
     *            File pointing to config specs dir from package
     * @param inputDir
     *            Input Dir from upgrade package
     * @param verbose
     *            Flag for verbose migrator output
     * @param restrictedOfflineList
     *            List of Offline ids rom old connect properties
     * @return {@link MigrationChangesHolder} object
     * @throws ConfigException
     *             In case of any error
     */
    MigrationChangesHolder migrate(File migrationRoot, File inputDir, boolean verbose, List<File> restrictedOfflineList) throws ConfigException;

    /**
     * Migrates some changes for N-1
     * and (N-1)-N scenarios.
     *
     * <p>The location of the input directory should be where the old Acrobatconnectpro installation'config directory is present.<br/>
     * The location of the install should be where the new Acrobatconnectpro installation is present.</p>
     *
     * <p>This also stores the old/new values of some properites which are different in the upgrade scenario.</p>
     *
     * @param migrationRoot
     *            The location of the config specs used to get the migration sequence <code>File</code>
     * @param inputDir
     *            The location of the input directory <code>File</code>
     * @param installDir
     *            The location of the new Acrobatconnectpro installation <code>File</code>
     * @param verbose
     *            Boolean for verbose
     * @param restrictedOfflineList
     *            List of restricted offlines in case of cluster
     *
     * @return A {@link MigrationChangesHolder} object, which holds all the changes to be done in migration
     *
     * @throws ConfigException
     *             If configuration is not set
     */
    MigrationChangesHolder migrate(File migrationRoot, File inputDir, File installDir, boolean verbose, List<File> restrictedOfflineList) throws ConfigException;
}
