package com.adobe.connectpro.config.action.interfaces;

import com.adobe.connectpro.config.action.holder.interfaces.IInstallFeatureHolder;
import com.adobe.connectpro.config.processing.ValueHolder;
import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;

/**
 * The writeConfigs overloads add options in stages. The last overload alone takes both the current
 * and the previous feature holders, which upgrade comparisons need.
 */
public interface IWriteConfigsAction {
    /**
     * Writes install/configuration settings into files
     *
     * @param acrobatconnectproRoot
     *            Source root directory of Acrobatconnectpro Install
     * @param oldConfigDir
     *            Location of old Acrobatconnectpro configs in the upgrade package
     * @param extraDir
     *            This is the root directory of .extras
     * @throws ConfigException
     *             When there is a problem with the configuration or operation
     */
    public void writeConfigs(File acrobatconnectproRoot, File oldConfigDir, File extraDir) throws ConfigException;

    /**
     * Writes install/configuration settings into files
     *
     * @param acrobatconnectproRoot
     *            Source root directory of Acrobatconnectpro Install
     * @param oldConfigDir
     *            Location of old Acrobatconnectpro configs in the upgrade package
     * @param extraDir
     *            This is the root directory of .extras
     * @param development
     *            Flags that Acrobatconnectpro should be installed in debug mode, this is a property value
     * @param configHolder
     *            Instance of InstallFeatureHolder that contains all features the configurator needs to install
     * @param PGI_ON
     *            Flags that we will lay out pgi configs
     * @param LDAP_CONFIG_UPDATE
     *            Flags that we need to write ldap config
     * @throws ConfigException
     *             When there is a problem with the configuration or operation
     */
    public void writeConfigs(File acrobatconnectproRoot, File oldConfigDir, File extraDir, boolean development, IInstallFeatureHolder configHolder, boolean PGI_ON, boolean LDAP_CONFIG_UPDATE)
            throws ConfigException;

    /**
     * Writes install/configuration settings into files
     *
     * @param acrobatconnectproRoot
     *            Source root directory of Acrobatconnectpro Install
     * @param oldConfigDir
     *            Location of old Acrobatconnectpro configs in the upgrade package
     * @param extraDir
     *            This is the root directory of .extras
     * @param development
     *            Flags that Acrobatconnectpro should be installed in debug mode, this is a property value
     * @param configHolder
     *            Instance of InstallFeatureHolder that contains all features the configurator needs to install
     * @param lookup
     *            Instance ValueHolder which carries details for entry added to core version
     * @param isEmbedded
     *            Is a embedded db or network db
     * @param isLDAPbyLDAPConfigurator
     *            Flags that we need to write ldap config
     * @throws ConfigException
     *             When there is a problem with the configuration or operation
     */
    public void writeConfigs(File acrobatconnectproRoot, File oldConfigDir, File extraDir, boolean development, IInstallFeatureHolder configHolder, ValueHolder lookup, boolean isEmbedded,
            boolean isLDAPbyLDAPConfigurator) throws ConfigException;

    /**
     * Writes install/configuration settings into files
     *
     * @param acrobatconnectproRoot
     *            Source root directory of Acrobatconnectpro Install
     * @param oldConfigDir
     *            Location of old Acrobatconnectpro configs in the upgrade package
     * @param extraDir
     *            This is the root directory of .extras
     * @param development
     *            Flags that Acrobatconnectpro should be installed in debug mode, this is a property value
     * @param configHolder
     *            Instance of InstallFeatureHolder that contains all features the configurator needs to install for the
     *            current install
     * @param previousConfigHolder
     *            Instance of InstallFeatureHolder that contains all features the configurator needs to install for the
     *            previous install
     * @param temporaryBackup
     *            Flags that configure is running from backup instead of the actual deploy location
     * @param isLDAPbyLDAPConfigurator
     *            Flags that we need to write ldap config
     * @param lookup
     *            Instance ValueHolder which carries details for entry added to core version
     * @param isEmbedded
     *            Is a embedded db or network db
     * @throws ConfigException
     *             When there is a problem with the configuration or operation
     */
    public void writeConfigs(File acrobatconnectproRoot, File oldConfigDir, File extraDir, boolean development, IInstallFeatureHolder configHolder, IInstallFeatureHolder previousConfigHolder,
            boolean temporaryBackup, ValueHolder lookup, boolean isEmbedded, boolean isLDAPbyLDAPConfigurator) throws ConfigException;

    /**
     * Copies configs without writing new settings.
     */
    public void copyConfigs(File acrobatconnectproRoot, File oldConfigDir) throws ConfigException;

    /**
     * Adds an explicit config location under the root.
     */
    public void copyConfigs(File acrobatconnectproRoot, File oldConfigDir, String configLocation) throws ConfigException;

}
