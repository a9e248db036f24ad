/*
 * Contract for one backup step from a location to a backup location; failures surface as
 * ConfigException.
 */
package com.adobe.connectpro.config.action.upgrade;

import com.adobe.connectpro.config.utils.ConfigException;

public interface IBackupAction {
    public void runBackup(String location, String backupLocation) throws ConfigException;
}
