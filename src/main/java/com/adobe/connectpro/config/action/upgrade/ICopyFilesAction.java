/*
 * Contract for copying a batch file from the given source file, signalling failure with
 * ConfigException.
 */
package com.adobe.connectpro.config.action.upgrade;

import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;

public interface ICopyFilesAction {
    public void runCopyBatFile(File batSource) throws ConfigException;
}
