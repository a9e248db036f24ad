package com.adobe.connectpro.config.action.interfaces;

import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.utils.ConfigException;

import java.io.File;

/**
 * One save operation. The keepdata copy depends on how the tool was started, not on these
 * arguments.
 */
public interface ISavePropertiesAction {
    /**
     * Saves properties to the configuration file located in the Configurator Stage Directory If the tool was run with
     * the -keepdata option, a copy of the properties is also saved to the parent directory of the Acrobatconnectpro
     * installation
     *
     * @param configDir
     * 			The folder where configs are kept in Acrobatconnectpro <code>File</code>
     * @param propsHolder
     * 			Instance of IPropertiesHolder with user inputs
     * @throws ConfigException if the properties file is not present
     * 			When there is a problem with the configuration
     * 			or operation
     */
    public void saveProperties(File configDir, IPropertiesHolder propsHolder) throws ConfigException;
}
