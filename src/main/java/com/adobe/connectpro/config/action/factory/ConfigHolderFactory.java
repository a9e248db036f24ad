package com.adobe.connectpro.config.action.factory;

import com.adobe.connectpro.config.action.DBScriptAction;
import com.adobe.connectpro.config.action.holder.InstallFeatureHolder;
import com.adobe.connectpro.config.action.holder.interfaces.IInstallFeatureHolder;
import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.action.interfaces.IDBScriptAction;
import com.adobe.connectpro.config.processing.ValueHolder;

/**
 * <p> ConfigHolderFactory return the default implementation for various holder
 * interface objects. Classes that call various config actions on an installer,
 * instantiate the interface objects by calling {@link ConfigHolderFactory} and
 * process the returned objects in a generic manner.</p>
 */

public class ConfigHolderFactory {
  /**
   * The private constructor stops instantiation; this class only serves static accessors.
   */
  private ConfigHolderFactory() {}

  /**
   * Static command to return an IDBScriptAction object instance.
   * @return IDBScriptAction.
   */
  public static IDBScriptAction getDBScriptAction() {
    // This duplicates ConfigActionFactory.getDBScriptAction and also returns a new DBScriptAction.
    return new DBScriptAction();
  }
  
  /**
   * Static command to return an IInstallFeatureHolder object instance.
   * @return IInstallFeatureHolder.
   */
  public static IInstallFeatureHolder getInstallFeatureHolder() {
    // Each call returns a new, empty holder. WriteConfigsAction depends on this to keep the bama
    // features apart from the cps ones.
    return new InstallFeatureHolder();
  }

  /**
   * Static command to return an IPropertiesHolder object instance.
   * @return IPropertiesHolder.
   */
  public static IPropertiesHolder getPropertiesHolder() {
    // ValueHolder is the IPropertiesHolder implementation, the same type that PropertyHandler
    // reads values into.
    return new ValueHolder();
  }
}
