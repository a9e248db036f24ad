/*
 * Writes the holder's property values to propertyvalues.xml inside saveFolderPath through
 * PropertyHandler, logging the save first.
 */
package com.adobe.connectpro.config.action;

import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.action.interfaces.ISavePropertiesAction;
import com.adobe.connectpro.config.processing.PropertyHandler;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.File;
import java.util.logging.Level;

public class SavePropertiesAction
  implements ISavePropertiesAction
{
  public void saveProperties(File saveFolderPath, IPropertiesHolder holder)
    throws ConfigException
  {
    // mkdir creates only the last folder level and its result is ignored, so the parent folder
    // must already exist.
    saveFolderPath.mkdir();
    PropertyHandler handler = new PropertyHandler();
    InstallLogger.getInstance().log(getClass(), Level.INFO, "Saving properties");
    handler.writeValuesToFile(new File(saveFolderPath, "/propertyvalues.xml"), holder);
  }
}
