package com.adobe.connectpro.config.action.interfaces;

import com.adobe.connectpro.config.action.holder.interfaces.IInstallFeatureHolder;
import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;

/**
 * Install and deploy steps. Several deploy overloads differ only in their trailing arguments, so
 * the order of arguments matters.
 */
public interface IDeployAction {

    /**
     * Has the same signature as the configureInstallation overload in IPostInstallConfigAction.
     */
    void configureInstallation(File installRoot, File mainConfigProperties, String ip, String all, String host_ids) throws ConfigException;

    void configureInstallation(File installRoot, IPropertiesHolder propsHolder, IInstallFeatureHolder featureHolder, boolean interactive, String mysqlDigest, String externalMasterHost,
            String externalMasterPort, String dbServerScenario, String createSamplePod, boolean runFSck) throws ConfigException;

    /**
     * Takes the same inputs as configureInstallation, minus the scenario and sample-pod options.
     */
    void configureForDBScriptOnlyRun(File installRoot, IPropertiesHolder propsHolder, IInstallFeatureHolder featureHolder, boolean verbose, String mysqlDigest, String externalMasterHost,
            String externalMasterPort, boolean runFSck) throws ConfigException;

    void addServices(File installRoot, String platformConfigXML, String platformRootXML, boolean isDBEmebedded, boolean isNexgen) throws ConfigException;

    void addServices(File installRoot, boolean isDBEmbedded) throws ConfigException;

    /**
     * This variant takes restartedNexgen without an isDBEmbedded flag.
     */
    void deploy(File installRoot, File configDir, File midsDir, String clusterAllHosts, String isHosted, String mysqlDigest, String clusterEnabled, boolean platformConfigure,
            boolean dbCommonUpdatesVerbose, String dbPort, String restartedNexgen) throws ConfigException;

    /**
     * This variant takes isDBEmbedded as a boolean but no restartedNexgen value.
     */
    void deploy(File installRoot, File configDir, File midsDir, String clusterAllHosts, String isHosted, String mysqlDigest, String clusterEnabled, boolean platformConfigure,
            boolean dbCommonUpdatesVerbose, String dbPort, boolean isDBEmbedded) throws ConfigException;

    /**
     * This variant takes both isDBEmbedded and restartedNexgen.
     */
    void deploy(File installRoot, File configDir, File midsDir, String clusterAllHosts, String isHosted, String mysqlDigest, String clusterEnabled, boolean platformConfigure,
            boolean dbCommonUpdatesVerbose, String dbPort, boolean isDBEmbedded, String restartedNexgen) throws ConfigException;

    /**
     * This is the default method used to deploy databases by a deployer, do not use this method unless you are sure
     * EXTRA cononical is not present.
     *
     * @param dbName
     *            Database name
     *
     * @param mysqlDigest
     *            string representing mysql digest
     *
     * @param dbPort
     *            Database port number
     *
     * @param dbUser
     *            Database user name
     *
     * @param midsDir
     *            Path to mids dir
     *
     * @param ndLogs
     *            Path to ndLogs
     *
     * @throws ConfigException
     *             When a problem is encountered
     */
    void deployDB(String dbName, String dbUser, int dbPort, String mysqlDigest, String isHosted, File midsDir, File ndLogs, String dbHost) throws ConfigException;

    /**
     * Starts installation services of Acrobatconnectpro for third party
     *
     * @throws ConfigException
     *             When there is a problem with configuration or operation
     */
    void startServices() throws ConfigException;

    /**
     * Here isHosted is a boolean, whereas the other hosted flags in these interfaces are Strings.
     */
    void startServices(boolean isHosted) throws ConfigException;

}
