/*
 * Contract for copying certificates from a source file to a target file, signalling failure with
 * ConfigException.
 */
package com.adobe.connectpro.config.action.upgrade;

import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;

public interface ICopyCertAction {
    public void copyCerts(File source, File target) throws ConfigException;
}
