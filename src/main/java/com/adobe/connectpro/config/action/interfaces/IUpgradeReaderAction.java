package com.adobe.connectpro.config.action.interfaces;

import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;

/**
 * isExtensionPresent is undocumented. It is the last argument, placed after production, and both
 * are booleans, so swapped values still compile.
 */
public interface IUpgradeReaderAction {

    /**
     * This is whats used to upgrade colon and others.
     *
     * @param dbPort
     *            The db port
     *
     * @param destDir
     *            Files from src dir are copied to this dir
     *
     * @param srcDir
     *            The source dir where the backup exists
     *
     * @param inputOlderConfigDir
     *            The location of the config files from any previous release or N-1 Acrobatconnectpro config files in the
     *            upgrade package
     *
     * @param extraDir
     *            The extra file dir from current release which related to feature changes
     *
     * @param extraHosts
     *            list of all hosts
     *
     * @param production
     *            tells whether it is a production upgrade
     *
     * @throws ConfigException
     *             When a problem is encountered
     */
    void readCurrentInstall(String dbPort, File destDir, File srcDir, File inputOlderConfigDir, File extraDir, String extraHosts, boolean production, boolean isExtensionPresent)
            throws ConfigException;

}
