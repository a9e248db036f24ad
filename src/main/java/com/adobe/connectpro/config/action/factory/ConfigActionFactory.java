package com.adobe.connectpro.config.action.factory;

import com.adobe.connectpro.config.action.DBScriptAction;
import com.adobe.connectpro.config.action.DeployAction;
import com.adobe.connectpro.config.action.MigrationAction;
import com.adobe.connectpro.config.action.RevertAction;
import com.adobe.connectpro.config.action.SavePropertiesAction;
import com.adobe.connectpro.config.action.UpgradeReaderAction;
import com.adobe.connectpro.config.action.WriteConfigsAction;
import com.adobe.connectpro.config.action.interfaces.IDBScriptAction;
import com.adobe.connectpro.config.action.interfaces.IDeployAction;
import com.adobe.connectpro.config.action.interfaces.IMigrationAction;
import com.adobe.connectpro.config.action.interfaces.IPostInstallConfigAction;
import com.adobe.connectpro.config.action.interfaces.IRevertAction;
import com.adobe.connectpro.config.action.interfaces.ISavePropertiesAction;
import com.adobe.connectpro.config.action.interfaces.IUpgradeReaderAction;
import com.adobe.connectpro.config.action.interfaces.IWriteConfigsAction;

/**
 * <p>ConfigActionFactory returns the default implementation for various ConfigAction
 * interface objects. Classes that call various config actions on an installer, 
 * instantiate the interface objects by calling {@link ConfigActionFactory} and 
 * process the returned objects in a generic manner.</p> 
 */

public class ConfigActionFactory {
  /**
   * The private constructor stops instantiation; only the static accessors are meant to be used.
   */
  private ConfigActionFactory() {}

  /**
   * Static command to return an IDBScriptAction object instance.
   * @return IDBScriptAction.
   */
  public static IDBScriptAction getDBScriptAction() {
    // Every accessor returns a new instance on each call, so no state is shared between callers.
    return new DBScriptAction();
  }
  
  /**
   * Static command to return an IUpgradeReaderAction object instance.
   * @return IUpgradeReaderAction.
   */
  public static IUpgradeReaderAction getUpgradeReaderAction() {
    return new UpgradeReaderAction();
  }
  
  /**
   * Static command to return an IPostInstallConfigAction object instance.
   * @return IPostInstallConfigAction.
   */
  public static IPostInstallConfigAction getPostInstallConfigAction() {
    // The post-install config action and the deploy action are both served by DeployAction, as two
    // separate instances.
    return new DeployAction();
  }
  
  /**
   * Static command to return an IDeployAction object instance.
   * @return IDeployAction.
   */
  public static IDeployAction getDeployAction() {
    return new DeployAction();
  }
  
  /**
   * Static command to return an IRevertAction object instance.
   * @return IRevertAction.
   */
  public static IRevertAction getRevertAction() {
    return new RevertAction();
  }
  
  /**
   * Static command to return an ISavePropertiesAction object instance.
   * @return ISavePropertiesAction.
   */
  public static ISavePropertiesAction getSavePropertiesAction() {
    return new SavePropertiesAction();
  }

  /**
   * Static command to return an IWriteConfigsAction object instance.
   * @return IWriteConfigsAction.
   */
  public static IWriteConfigsAction getWriteConfigsAction() {
    // Callers reach WriteConfigsAction through this method, which fixes the default implementation
    // in one place.
    return new WriteConfigsAction();
  }
  
  /**
   * Static command to return an IMigrationAction object instance.
   * @return IMigrationAction.
   */
  public static IMigrationAction getMigrationAction() {
    return new MigrationAction();
  }  
}
