/*
 * A panel rule that returns DBProcessing.areSupportSettingMissing(), using a new DBProcessing on
 * each call.
 */
package com.adobe.connectpro.install.panels.rules;

import com.adobe.connectpro.config.processing.DBProcessing;

public class DisplaySupportSettingsPanel {
  public boolean evaluateRule()
  {
    DBProcessing dbPro=new DBProcessing();
    return dbPro.areSupportSettingMissing();
  }

}
