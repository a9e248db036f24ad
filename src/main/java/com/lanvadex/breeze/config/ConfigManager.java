/*
 * Reads config rows through CoreDAL, handles the secret values of the config files, and reloads
 * settings. Encryption and decryption rewrite a name-to-value map in place with CryptoUtil AES
 * under a given init vector, and encryption adds the "#V1#" prefix. Secret property names are
 * merged from the custom, config and hosted file types into one list. Because encryption expects
 * plaintext, a change of vector must decrypt with the old vector before encrypting with the new
 * one. The new vector is stored after the values are saved, and reloadConfigurations then
 * dispatches config-settings-reload so ConfigProperty reads the settings again.
 */
package com.lanvadex.breeze.config;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigManager {

    static private final Logger logger = LogManager.getLogger(ConfigManager.class);

    static public Rows listConfigs(Context ctx) throws Exception {

        return CoreDAL.listConfigs(ctx);
    }

    static  public Rows listConfigsBySection(Context ctx, String section) throws Exception {
        return CoreDAL.listConfigsBySection(ctx,section);
    }

    static public Row getConfigByName(Context ctx, String name) throws Exception {
        return CoreDAL.getConfigByName(ctx, name);
    }
    
    /**
     * Format check only; the ConfigAPI handlers call it before any value is decrypted, encrypted
     * or saved.
     */
    static public boolean isValidInitVector(String initVector) throws Exception {
        return CryptoUtil.isValidInitVector(initVector);
    }
    
    /**
     * The failure is logged with its cause, but the new exception carries only a message, so
     * callers lose the original stack trace.
     */
    static public void updateSensitiveProperies(Map<String, String> properties) throws Exception {
        try {
            ConfigProperty.updateSensitiveProperies(properties);
        }
        catch (Exception e)
        {
            logger.error("Error during update sensitive properties in the config files(custom.ini, hosted.ini, config.ini)", e);
            
            throw new Exception("Fail to update sensitive properties in the config files(custom.ini, hosted.ini, config.ini)");
        }
    }
    
    static public void updateInitVector(String newValueOfInitVector) throws Exception {
        try {
            // Writes INIT_VECTOR into the custom file type through updatePropertyInConfigFile,
            // unlike addOrUpdateInitVectorProperty below, which goes through
            // addOrUpdatePropertyInConfigFile.
            ConfigProperty.updatePropertyInConfigFile("INIT_VECTOR", newValueOfInitVector, ConfigProperty.TYPE_CUSTOM);
        }
        catch (Exception e)
        {
            logger.error("Error during update INIT_VECTOR property in the custom.ini file", e);
            
            throw new Exception("Fail to update INIT_VECTOR property in the custom.ini file");
        }
    }
    
    static public void addOrUpdateInitVectorProperty(String newValueOfInitVector) throws Exception {
        try {
            // The ConfigAPI handlers call this only after the values have been saved, so the
            // stored vector matches the values that were written.
            ConfigProperty.addOrUpdatePropertyInConfigFile("INIT_VECTOR", newValueOfInitVector, ConfigProperty.TYPE_CUSTOM);
        }
        catch (Exception e)
        {
            logger.error("Error during add or update INIT_VECTOR property in the custom.ini file", e);
            
            throw new Exception("Fail to add or update INIT_VECTOR property in the custom.ini file");
        }
    }
    
    static public void decryptSensitiveProperties(Map<String, String> properties, 
                                                  String initVector) throws Exception {
        // The blank check runs before the loop, so no entry is changed when it fails; a vector
        // that is not blank but has a bad format is not rejected here.
        if (StringUtils.isBlank(initVector)) {
            throw new Exception("ConfigManager.decryptSensitiveProperties, the initialization vector is null or empty during decryption sensitive properties");
        }
        
        // Decrypt each sensitive value using CryptoUtil.decryptAESString function.
        for (String key : properties.keySet()) {
            String encryptedValue = properties.get(key);
            
            // Replacing the value of an existing key is not a structural change to the map, so the
            // keySet loop does not throw ConcurrentModificationException; if one value fails, the
            // entries before it stay decrypted.
            String decryptedValue = CryptoUtil.decryptAESString(encryptedValue, initVector);
            
            // Replace encrypted value of sensitive property with decrypted value.
            properties.put(key, decryptedValue);
        }
    }
    
    static public void encryptSensitiveProperties(Map<String, String> properties,
                                                  String initVector) throws Exception {
        if (StringUtils.isBlank(initVector)) {
            throw new Exception("ConfigManager.encryptSensitiveProperties, the initialization vector is null or empty during encryption sensitive properties");
        }
        
        // Encrypt each sensitive value using CryptoUtil.encryptAESString function.
        for (String key : properties.keySet()) {
            String plainText = properties.get(key);
            
            // Each ciphertext gets the "#V1#" marker, the same one ConfigAPI adds on the
            // same-vector path, so a value "abc" is stored as "#V1#" followed by its AES text.
            String encryptedValue = "#V1#" + CryptoUtil.encryptAESString(plainText, initVector);
           
            // Replace plain text value of sensitive property with encrypted value.
            properties.put(key, encryptedValue);
        }
    }
    
    static public boolean isNewInitVector(String initVector) throws Exception {
        String currentIV = getCurrentInitVector();
        
        // A null argument gives false; a non-null vector that differs from the current one,
        // including when the current one is null, gives true, e.g. current "A", argument "B"
        // returns true.
        if (initVector != null && !initVector.equals(currentIV)) {
            return true;
        }
            
        return false;
    }
    
    static public String getCurrentInitVector() throws Exception {
        return ConfigProperty.getCurrentUsedInitVector();
    }
    
    static public Row getSecretPropertiesFromConfigFiles(int typeOfConfigFile) throws Exception {
        try {
            // Each secret name becomes a column of a single row holding its value; the catch drops
            // the original cause and reports only the file type number.
            Map<String, String> secretProperties = ConfigProperty.getSecretPropertiesFromConfigFile(typeOfConfigFile);
            
            Iterator<String> iter = secretProperties.keySet().iterator();
            
            Row row = Row.emptyRow();
            
            // Iterate over map elements and add them to the row to be rendered.
            while (iter.hasNext()) {
                String key = iter.next();
                row.set(key, secretProperties.get(key));
            }
            
            return row;
        }
        catch (Exception e) {
            throw new Exception("Unable to retrieve secret properties from config file which is type " + typeOfConfigFile);
        }
    }
    
    static public List<String> getListSecretPropertiesFromConfigFiles() throws Exception {
        List<String> listOfSecretProperties = new ArrayList<String>();
        
        // Merge order is custom, then config, then hosted; ConfigAPI's isSecretListComplete
        // requires every name in this list to appear in the request.
        Map<String, String> customSecretProperties = ConfigProperty.getSecretPropertiesFromConfigFile(ConfigProperty.TYPE_CUSTOM);
        addToList(listOfSecretProperties, customSecretProperties);
        
        Map<String, String> configSecretProperties = ConfigProperty.getSecretPropertiesFromConfigFile(ConfigProperty.TYPE_CONFIG);
        addToList(listOfSecretProperties, configSecretProperties);
        
        Map<String, String> hostedSecretProperties = ConfigProperty.getSecretPropertiesFromConfigFile(ConfigProperty.TYPE_HOSTED);
        addToList(listOfSecretProperties, hostedSecretProperties);
        
        return listOfSecretProperties;
    }
    
    static private void addToList(List<String> listOfSecretProperties, Map<String, String> mapOfSecretProperties) {
        // A null list, or a null or empty map, adds nothing.
        if (listOfSecretProperties == null || mapOfSecretProperties == null || mapOfSecretProperties.isEmpty()) {
            return;
        }
        
        Iterator<String> iter = mapOfSecretProperties.keySet().iterator();
        while (iter.hasNext()) {
            String nameOfProperty = iter.next();
            
            // A name already added from an earlier file is skipped, so the list keeps first-seen
            // order without duplicates; the check is a linear scan of the list.
            if (!listOfSecretProperties.contains(nameOfProperty)) {
                listOfSecretProperties.add(nameOfProperty);
            }
        }
    }
    
    /** This will dispatch an api config-settings-reload to reload
     *  the config properties.
    **/
    public static void reloadConfigurations() throws Exception
    {
        // The outer catch logs only the message and rethrows the same exception unchanged.
        try {
        Context ctx = null;
        ActionResponse aResp = null;
        Map parameters = new HashMap();
        String warnMsg;       
        
        try {                
            
            // A fresh Context and an empty parameter map are used for the dispatch, and the
            // finally block closes that Context even when the dispatch or the status check throws.
            ctx = new Context("reloadConfigurations");     
            ActionRequest rq = new ActionRequest(parameters,ctx);            
            aResp = new ActionResponse();                       

            // dispatch reload
            ctx.dispatch("config-settings-reload", rq, aResp, false);
            
            // report an error
            ActionResponse.Status status = aResp.getStatus();
            // A non-OK status is turned into an exception, so a failed reload reaches the caller.
            if (status != ActionResponse.OK) {
                warnMsg = "Reload Configurations failed with status code: " + status.getCode();
                throw new Exception(warnMsg);                
            }
            
        } finally  {
            if(ctx != null) {
                ctx.close();
            }
        }
        } catch( Exception e ){
            logger.error("Error reloading Configurations: " + e.getMessage());
            throw e;
        }
    }
}
