package com.adobe.connectpro.config.action.interfaces;

import com.adobe.connectpro.config.processing.ValueHolder;
import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;

/**
 * The overloads differ only by parameter order and type. isHosted is always a String flag, not a
 * boolean.
 */
public interface IDBScriptAction {

    /**
     * Runs scripts on the database. This is the default method which should be used in most cases
     *
     * @param dbHost
     *            Host name of the db
     *
     * @param dbName
     *            Database name of the db
     *
     * @param dbUser
     *            Database user to connect to the db
     *
     * @param dbScriptDir
     *            Path to root of db scripts
     *
     * @param logDir
     *            Log dir path
     *
     * @param isHosted
     *            Does installation require hosted db scripts
     *
     * @return True for successful run and False if unsuccessful
     *
     * @throws ConfigException
     *            If configuration is not set
     */
    boolean runDBScripts(String dbHost, String dbName, String dbUser, File dbScriptDir, File logDir, String isHosted) throws ConfigException;

    /**
     * In this overload minVersion comes before isHosted, while the next overload puts it after.
     * Both have a String and an int in those places, so swapped arguments will not compile.
     */
    boolean runDBScripts(String dbHost, String dbName, String dbUser, File dbScriptDir, File logDir, int minVersion, String isHosted) throws ConfigException;

    /**
     * This overload has the same shape as the one above plus a trailing indicator, with isHosted
     * placed before minVersion.
     */
    boolean runDBScripts(String dbHost, String dbName, String dbUser, File dbScriptDir, File logDir, String isHosted, int minVersion, String indicator) throws ConfigException;

    /**
     * This is the default overload with an extra indicator argument and no minVersion.
     */
    boolean runDBScripts(String dbHost, String dbName, String dbUser, File dbScriptDir, File logDir, String isHosted, String indicator) throws ConfigException;

    /**
     * This method runs er for first and then scripts needed for upgrade
     *
     * @param midsDir
     *            Path to MIDS dir in dex package
     *
     * @param logDir
     *            Path to log dir
     *
     * @param isDbVerbose
     *            Setting for verbose/non-verbose
     *
     * @param isHosted
     *            Does installation require hosted db scripts
     *
     * @return True for successful run and False if unsuccessful
     *
     * @throws ConfigException
     *             If configuration is not set
     *
     */
    boolean runDBScripts(File midsDir, File dbScriptDir, File logDir, boolean isDbVerbose, String isHosted) throws ConfigException;

    /**
     * This is the MIDS-based run with an explicit DB host and port. The port is passed as a
     * String, whereas runScripts takes it as an int.
     */
    boolean runDBScripts(File midsDir, File dbScriptDir, File logDir, boolean isDbVerbose, String isHosted, String dbHost, String dbPort) throws ConfigException;

    /**
     * This is the default method to use for running updates on the database and runs a series of common scripts which
     * can be used for most installations
     *
     * @param installDir
     *            Path to root
     *
     * @param configDir
     *            Path to config files
     *
     * @param dbHost
     *            Database host
     *
     * @param dbName
     *            Database name
     *
     * @param dbUserId
     *            Database userid to connect to the db
     *
     * @param dbPort
     *            Database port number
     *
     * @param clusterAllHosts
     *            Comma separated list of all host names in the cluster
     *
     * @throws ConfigException
     *             When a problem is encountered
     */
    void runCommonDBInstanceUpdates(File installDir, File configDir, String dbHost, String dbName, String dbUserId, String dbPort, String clusterAllHosts, boolean isEmbedded,
            boolean dbCommonUpdatesVerbose, String isHosted) throws ConfigException;

    /**
     * Adds an isNexgen flag, which is passed as a String like isHosted.
     */
    void runCommonDBInstanceUpdates(File installDir, File configDir, String dbHost, String dbName, String dbUserId, String dbPort, String clusterAllHosts, boolean isEmbedded,
            boolean dbCommonUpdatesVerbose, String isHosted, String isNexgen) throws ConfigException;

    /**
     * Takes a ValueHolder in place of the install directory, so the caller supplies lookup values
     * rather than a root path.
     */
    void runCommonDBInstanceUpdates(ValueHolder lookup, File configDir, String dbHost, String dbName, String dbUserId, String dbPort, String clusterAllHosts, boolean isEmbedded,
            boolean dbCommonUpdatesVerbose, String isHosted, String isNexgen) throws ConfigException;

    /**
     * The short form without the embedded, verbose or hosted arguments.
     */
    void runCommonDBInstanceUpdates(File installDir, File configDir, String dbHost, String dbName, String dbUserId, String dbPort, String clusterAllHosts)
            throws ConfigException;

    /**
     * Runs a set of db update scripts or nexgen superuser account creation and
     *
     * @param installDir
     *            Path to root
     *
     * @param configDir
     *            Path to config files
     *
     * @param dbHost
     *            Databases host
     *
     * @param dbName
     *            Database name
     *
     * @param dbUserId
     *            Database userid to connect to the db
     *
     * @param dbPort
     *            Database port number
     *
     * @param isHosted
     *            Hosted vs dedicated flag
     *
     * @throws ConfigException
     *             When a problem is encountered
     */
    void runLoadLicenseAndAdmin(File installDir, File configDir, String dbHost, String dbName, String dbUserId, String dbPort, String isHosted) throws ConfigException;

    /**
     * Adds the nexgen and embedded flags to the license and admin load.
     */
    void runLoadLicenseAndAdmin(File installDir, File configDir, String dbHost, String dbName, String dbUserId, String dbPort, String isHosted, String isNexgen, boolean isEmbedded) throws ConfigException;

    /**
     * Runs hosted db post install install, to be used for hosted install only
     *
     * @param installDir
     *            Path to root
     * @param configDir
     *            Path to config dir
     *
     * @throws ConfigException
     *             if configuration is not set
     */
    void runHostedDBPostScripts(File installDir, File configDir) throws ConfigException;

    /**
     * WARNING only use this method when you have set up ANT properties prior in a ConfigAction
     *
     * @param logDir
     *            Log dir path
     *
     * @param extraHosts
     *            additional host names
     *
     * @param dbPort
     *            Databases Port number
     *
     * @param dbHost
     *            Databases server hostname
     *
     * @param dbName
     *            Database name
     *
     * @param dbuser
     *            Name of the actual databases user
     *
     * @param midsDir
     *            Path to mids dir inside package
     *
     * @param runDBLoadAccount
     *            flag to indicate wheather to load and embedded db or not
     *
     * @param isHosted
     *            Does installation require hosted db scripts
     *
     * @return True for successful run and False if unsuccessful
     *
     * @throws ConfigException
     *             if configuration is not set
     */
    boolean runScripts(File midsDir, String dbHost, String dbName, boolean runDBLoadAccount, String dbuser, String extraHosts, int dbPort, File logDir, String isHosted)
            throws ConfigException;
}
