/*
 * A panel rule that returns DBProcessing.displayCreateAdminPanel(), using a new DBProcessing on
 * each call.
 */
package com.adobe.connectpro.install.panels.rules;

import com.adobe.connectpro.config.processing.DBProcessing;

public class DisplayCreateAdmin {
  public boolean evaluateRule()
  {
    DBProcessing dbPro=new DBProcessing();
    return dbPro.displayCreateAdminPanel();
  }

}
