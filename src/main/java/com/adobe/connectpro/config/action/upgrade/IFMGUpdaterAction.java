/*
 * Contract for updating FMG configuration from a source file using the given jar file, failing
 * with ConfigException.
 */
package com.adobe.connectpro.config.action.upgrade;

import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;

public interface IFMGUpdaterAction {
    public void updateFMGConfigs(File source, File fmgJarFile) throws ConfigException;
}
