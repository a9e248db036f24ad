package com.lanvadex.airspeed;

import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Caches field ids and names in both directions. Any miss reloads the whole field list.
 */
public class FieldManager {
  
  private static final Logger logger = LogManager.getLogger(FieldManager.class);
  
  private static Object m_obj = new Object();
  private static Map<String, String> m_idToName = Collections.synchronizedMap(new HashMap<String, String>());
  private static Map<String, String> m_nameToId = Collections.synchronizedMap(new HashMap<String, String>());

  /**
   * Throws the caller-supplied exception when the name is still unknown after a reload, so each
   * caller picks its own error. Every unknown name costs a full reload.
   */
  public static long getId(String name, StatusException.Invalid.Format e) throws StatusException.Invalid.Format {

    // Buffer hit?
    if (m_nameToId.containsKey(name))
      return Long.parseLong(m_nameToId.get(name));

    // Make use of informal-locking for buffer update.
    synchronized(m_obj) {

      // Return if updated by another thread?
      if (m_nameToId.containsKey(name))
        return Long.parseLong(m_nameToId.get(name));

      // Return by performing buffer update.
      updateFieldEnum();
    }
    
    // If not loaded in buffer, then field name is invalid.
    if (m_nameToId.containsKey(name))
      return Long.parseLong(m_nameToId.get(name));
    else {
      throw e;
    }
  }
  
  public static String getName(long id) throws StatusException.Invalid.Format {
    String key = String.valueOf(id);
    // Buffer hit?
    if (m_idToName.containsKey(key))
      return m_idToName.get(key);

    // Make use of informal-locking for buffer update.
    synchronized(m_obj) {

      // Return if updated by another thread?
      if (m_idToName.containsKey(key))
        return m_idToName.get(key);

      // Return by performing buffer update.
      updateFieldEnum();
    }
    
    // If not loaded in buffer, then id is invalid.
    if (m_idToName.containsKey(key))
      return m_idToName.get(key);
    else {
      throw new StatusException.Invalid.Format("field-id", 1);
    }
  }
  
  /**
   * Fills both maps from one pass over the fields and never removes entries. Errors are only
   * logged, so a failed reload reaches getId and getName as an unknown name or id.
   */
  private static void updateFieldEnum () {

    try {
      Context ctx = null;
      try {
        ctx = new Context("field-enum-update");
        Iterator<Row> iter = null; 
        try {
          Rows rows = AccountDAL.getFields(ctx);
          rows.setMaxRows(ConfigProperty.dbMaxRows * 10);
          iter = rows.iterator();
        }
        catch (StatusException.OperationSizeError e) {
          logger.warn("Field enum update failed because of operation size error. Increasing maxRows 100 times.");
          Rows rows = AccountDAL.getFields(ctx);
          rows.setMaxRows(ConfigProperty.dbMaxRows * 100);
          iter = rows.iterator();
        }

        while (iter.hasNext()) {
          Row field = iter.next();
          m_idToName.put(field.getString("field-name"), field.getString("value"));
          m_nameToId.put(field.getString("value"), field.getString("field-name"));
        }
      }
      finally {
        if (ctx != null)
          ctx.close();
      }
    }
    catch(Exception e) {
      logger.info("Error updating field enum!!! - " + e.getMessage(), e);
    }

  }
}
