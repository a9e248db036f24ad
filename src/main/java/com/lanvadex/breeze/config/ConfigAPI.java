package com.lanvadex.breeze.config;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.ldap.auth.LDAPConfigReader;
import com.lanvadex.breeze.model.Config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatcher for account configuration queries and for rewriting sensitive config values under an
 * init vector; each handler is registered by being constructed in the static block below.
 */
public class ConfigAPI extends ActionDispatcher {

    static private final Logger logger = LogManager.getLogger(ConfigAPI.class);

    // register the action handlers
    static {
        // Only construction is needed here; the handler instances are not kept in fields.
        new ConfigInfo();
        new ConfigSectionInfo();
        new ConfigSettings();
        new UpdateConfigInfo();
        new UpdateConfigSettings();
        new ConfigSettingsReload();
        new WriteEncryptedValues();
        new ReEncryptEncryptedValues();
        new ReEncryptPlaintextValues();
        new ListConfigSecretProperties();
        new SendResultButtonProperty();
    }

    private static class ConfigInfo extends ActionHandler {
        @Override
        public String getName() {
            return "config-info";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 2L;
        }
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = ctx.getAccount();

            // verify permissions
            if (AccountManager.isEnterprise()) {
                // Enterprise accounts are checked against MODIFY, all other accounts
                // against HOSTED_ADMIN, on the caller's account id.
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            }
            else {
                ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, accountId);
            }

            Rows results = ConfigManager.listConfigs(ctx);
            resp.add("configs", "config", results);
        }
    }

    private static class ConfigSectionInfo extends ActionHandler {
        @Override
        public String getName() {
            return "config-section-info";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 2L;
        }
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = ctx.getAccount();

            // verify permissions
            if (AccountManager.isEnterprise()) {
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            }
            else {
                ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, accountId);
            }

            // A missing section is reported as a format error on the section field rather than as
            // a missing parameter.
            String section = req.getStringValue("section");
            if (section == null) {
                throw new StatusException.Invalid.Format(Config.SECTION, 0);
            }
            Rows results = ConfigManager.listConfigsBySection(ctx,section);
            resp.add("configs", "config", results);
        }
    }

    /** config-settings - the name and value of each config of the section. Server use only. */
    private static class ConfigSettings extends ActionHandler {
        @Override
        public String getName() {
            return "config-settings";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 5L;
        }
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Read with each row's init vector; settingRowsToMap decrypts directory-service-password in the rows.
            Config cfg = new Config();
            cfg.set(Config.SECTION, req.getString(Config.SECTION));
            Rows rows = ctx.fetchRows(cfg);
            LDAPConfigReader.settingRowsToMap(rows);
            resp.add("config-settings", "config", rows);
        }
    }

    private static class UpdateConfigInfo extends ActionHandler {
        @Override
        public String getName() {
            return "update-config-info";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 2L;
        }
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = ctx.getAccount();

            // verify permissions
            if (AccountManager.isEnterprise()) {
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            }
            else {
                ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, accountId);
            }

            String section = req.getStringValue("section");
            if (section == null) {
                throw new StatusException.Invalid.Format(Config.SECTION, 0);
            }

            String name = req.getStringValue("name");
            if (name == null) {
                throw new StatusException.Invalid.Format(Config.NAME, 0);
            }

            // check that the section has configs and that the named config exists
            Rows configs = ConfigManager.listConfigsBySection(ctx,section);
            // A null or empty section and an unknown name both give NotAvailable, so the caller
            // cannot tell which check failed.
            if (configs == null || configs.rowCount() == 0) {
                throw new StatusException.NoAccess.NotAvailable();
            }
            // The name is looked up across the account, so its section is compared as well.
            Row config = ConfigManager.getConfigByName(ctx, name);
            if (config == null || !section.equals(config.getString(Config.SECTION))) {
                throw new StatusException.NoAccess.NotAvailable();
            }
            // Every row to be forwarded must name an existing config of the same section.
            for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                Row row = i.next();
                Row rowConfig = ConfigManager.getConfigByName(ctx, row.getString(Config.NAME));
                if (rowConfig == null || !section.equals(rowConfig.getString(Config.SECTION))
                        || (row.contains(Config.SECTION) && !section.equals(row.getString(Config.SECTION)))) {
                    throw new StatusException.NoAccess.NotAvailable();
                }
            }

            // The original request and response are forwarded unchanged, so the update action
            // reads the same section and name parameters.
            ctx.dispatch("update-config-settings", req, resp, false);
        }
    }

    /**
     * update-config-settings - stores the value (and the init vector, when one is given) of each
     *                          named config in the request's rows, adding a config not stored yet.
     *                          Server use only: update-config-info checks the caller first.
     */
    private static class UpdateConfigSettings extends ActionHandler {
        @Override
        public String getName() {
            return "update-config-settings";
        }
        @Override
        public int getUpdate() {
            return 0;
        }
        @Override
        public long getAccess() {
            return 5L;
        }
        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                Row row = i.next();
                try {
                    if (row.contains(Config.INIT_VECTOR)) {
                        CoreDAL.updateConfig(ctx, row.getString(Config.NAME), row.getString(Config.VALUE), row.getString(Config.INIT_VECTOR));
                    } else {
                        CoreDAL.updateConfig(ctx, row.getString(Config.NAME), row.getString(Config.VALUE));
                    }
                } catch (StatusException.NoData e) {
                    Config config = new Config();
                    config.set(Config.SECTION, row.getString(Config.SECTION));
                    config.set(Config.NAME, row.getString(Config.NAME));
                    config.set(Config.VALUE, row.getString(Config.VALUE));
                    if (row.contains(Config.INIT_VECTOR)) {
                        config.set(Config.INIT_VECTOR, row.getString(Config.INIT_VECTOR));
                    }
                    ctx.insert(config);
                }
            }
        }
    }

    /** config-settings-reload - loads the PPS_CONFIG settings into ConfigProperty again. Server use only. */
    private static class ConfigSettingsReload extends ActionHandler {
        @Override
        public String getName() {
            return "config-settings-reload";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 5L;
        }
        @Override
        public String getModuleId() {
            return "CONSOLE";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ConfigProperty.loadProperty(ctx, CoreDAL.listConfigs(ctx));
        }
    }

    /**
     * write-encrypted-values - writes sensitive values to the config files in encrypted format.
     *                          If the passed init vector differs from the current one, the values are decrypted
     *                          with the current init vector, encrypted with the new one and saved.
     *                          If the same init vector is passed, the values are taken as already encrypted
     *                          and are saved with the encryption prefix added where missing.
     *                          The init vector is then stored and the configurations are reloaded.
     */
    private static class WriteEncryptedValues extends ActionHandler {
        @Override
        public String getName() {
            return "write-encrypted-values";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 5L;
        }
        @Override
        public String getModuleId() {
            return "CONSOLE";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            String initVector = req.getStringValue("init-vector");
            // A value of only whitespace counts as missing, the same as an absent parameter.
            if (initVector == null || initVector.trim().isEmpty()) {
                throw new StatusException.Invalid.Missing("init-vector", 0);
            }
            
            String listOfEncryptedValues = req.getStringValue("encrypted-value-list");
            if (listOfEncryptedValues == null || listOfEncryptedValues.trim().isEmpty()) {
                throw new StatusException.Invalid.Missing("encrypted-value-list", 0);
            }

            // Check that the initVector has a valid format.
            if (!ConfigManager.isValidInitVector(initVector)) {
                throw new StatusException.Invalid.Format("init-vector", 0);
            }

            // Pairs without a pipe are dropped silently, so a list such as "a,b" yields an empty
            // map and fails the next check.
            Map<String, String> properties = ConfigAPI.extractProperties(listOfEncryptedValues);
            if (properties.isEmpty()) {
                throw new Exception("Extrated list from 'encrypted-value-list' requested parameter is empty");
            }
            // Every secret property known to the config files must be present; extra names in the
            // request are not rejected here.
            if (!isSecretListComplete(properties)) {
                throw new Exception("Some properties missing to 'encrypted-value-list' requested parameter");
            }

            try {
                // A new vector means the submitted values are ciphertext under the current vector;
                // they must be decrypted with it before being encrypted under the new one.
                if (ConfigManager.isNewInitVector(initVector)) {
                    // A new init vector is about to be used.

                    String currentInitVector = ConfigManager.getCurrentInitVector();

                    // Decrypt those properties using current init vector
                    ConfigManager.decryptSensitiveProperties(properties, currentInitVector);

                    // Encrypt those properties using the new init vector
                    ConfigManager.encryptSensitiveProperties(properties, initVector);

                    // Save them in config files.
                    ConfigManager.updateSensitiveProperies(properties);
                }
                else {
                    // Same init vector: the values are taken as encrypted,
                    // only the encryption prefix is added where it is missing
                    addPasswordEncryptPrefix(properties);

                    // Save them in config files.
                    ConfigManager.updateSensitiveProperies(properties);
                }

                // Update init vector in the file and save it
                ConfigManager.addOrUpdateInitVectorProperty(initVector);
                
                // Unlike the two re-encrypt handlers, a reload failure here is also wrapped as
                // InternalError because it is inside the try.
                ConfigManager.reloadConfigurations();
            }
            catch (Exception e) {
                logger.info("Exception occured while trying to execute 'write-encrypted-values' api", e);
                throw new StatusException.InternalError(e);
            }
        }

        /**
         * Prefixes every value not already starting with "#V1#", for example "abc" becomes
         * "#V1#abc" while "#V1#abc" is left as is; a null value would throw here.
         */
        private void addPasswordEncryptPrefix(Map<String, String> properties) {
            // Only values of existing keys are replaced, so changing the map during the key loop
            // does not alter its structure.
            for (String key : properties.keySet()) {
                String propertyValue = properties.get(key);

                if (!propertyValue.startsWith("#V1#")) {
                    properties.put(key, "#V1#" + propertyValue);
                }
            }
        }
    }

    /**
     * re-encrypt-encrypted-values - writes sensitive values to config files in encrypted format with using new init-vector.
    *                This request is to re-encrypt encrypted values with new init vector
     */
    private static class ReEncryptEncryptedValues extends ActionHandler {
        @Override
        public String getName() {
            return "re-encrypt-encrypted-values";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 5L;
        }
        @Override
        public String getModuleId() {
            return "CONSOLE";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Values are decrypted with the caller's previous vector, not with the one stored in
            // the config files.
            String previousInitVector = req.getStringValue("previous-init-vector");
            if (previousInitVector == null || previousInitVector.trim().isEmpty()) {
                throw new StatusException.Invalid.Missing("previous-init-vector", 0);
            }
            
            String newInitVector = req.getStringValue("new-init-vector");
            if (newInitVector == null || newInitVector.trim().isEmpty()) {
                throw new StatusException.Invalid.Missing("new-init-vector", 0);
            }
            
            String listOfEncryptedValues = req.getStringValue("encrypted-value-list");
            if (listOfEncryptedValues == null || listOfEncryptedValues.trim().isEmpty()) {
                throw new StatusException.Invalid.Missing("encrypted-value-list", 0);
            }

            // Check that the initVector has a valid format.
            if (!ConfigManager.isValidInitVector(previousInitVector)) {
                throw new StatusException.Invalid.Format("previous-init-vector", 0);
            }
            
            if (!ConfigManager.isValidInitVector(newInitVector)) {
                throw new StatusException.Invalid.Format("new-init-vector", 0);
            }

            Map<String, String> properties = ConfigAPI.extractProperties(listOfEncryptedValues);
            if (properties.isEmpty()) {
                throw new Exception("Extracted list from 'encrypted-value-list' requested parameter is empty");
            }
            if (!isSecretListComplete(properties)) {
                throw new Exception("List properties from 'encrypted-value-list' requested parameter is not complite");
            }

            // Order matters: decrypt, encrypt, save the values, then store the new vector, so the
            // vector is never stored before values that match it.
            try {
                // Decrypt those properties using prev init vector
                ConfigManager.decryptSensitiveProperties(properties, previousInitVector);

                // Encrypt those properties using the new init vector
                ConfigManager.encryptSensitiveProperties(properties, newInitVector);

                // Save them in config files.
                ConfigManager.updateSensitiveProperies(properties);

                // Update init vector in the file and save it
                ConfigManager.addOrUpdateInitVectorProperty(newInitVector);
            }
            catch (Exception e) {
                logger.info("Exception occured while trying to execute 're-encrypt-encrypted-values' api", e);
                throw new StatusException.InternalError(e);
            }
            
            // Outside the try, so a reload failure propagates as-is instead of as InternalError,
            // and only after the files are already written.
            ConfigManager.reloadConfigurations();
        }
    }
    
    /**
     * re-encrypt-plaintext-values - writes sensitive values to config files in encrypted format.
     *                This request is to encrypt plain text values with init vector
     */
    private static class ReEncryptPlaintextValues extends ActionHandler {
        @Override
        public String getName() {
            return "re-encrypt-plaintext-values";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 5L;
        }
        @Override
        public String getModuleId() {
            return "CONSOLE";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The values here are plaintext, so they are encrypted directly with no decrypt step
            // and no comparison with the current vector.
            String initVector = req.getStringValue("init-vector");
            if (initVector == null || initVector.trim().isEmpty()) {
                throw new StatusException.Invalid.Missing("init-vector", 0);
            }
            
            String listOfPlainTextValues = req.getStringValue("plaintext-value-list");
            if (listOfPlainTextValues == null || listOfPlainTextValues.trim().isEmpty()) {
                throw new StatusException.Invalid.Missing("plaintext-value-list", 0);
            }

            // Check that the initVector has a valid format.
            if (!ConfigManager.isValidInitVector(initVector)) {
                throw new StatusException.Invalid.Format("init-vector", 0);
            }

            Map<String, String> properties = ConfigAPI.extractProperties(listOfPlainTextValues);
            if (properties.isEmpty()) {
                throw new Exception("Extracted list from 'plaintext-value-list' requested parameter is empty");
            }
            if (!isSecretListComplete(properties)) {
                throw new Exception("Some properties missing to 'plaintext-value-list' requested parameter");
            }

            try {
                // Encrypt those properties using the given init vector
                ConfigManager.encryptSensitiveProperties(properties, initVector);

                // Save them in config files.
                ConfigManager.updateSensitiveProperies(properties);

                // Update init vector in the file and save it
                ConfigManager.addOrUpdateInitVectorProperty(initVector);
            }
            catch (Exception e) {
                logger.info("Exception occured while trying to execute 're-encrypt-plaintext-values' api", e);
                throw new StatusException.InternalError(e);
            }
            
            ConfigManager.reloadConfigurations();
        }
    }
    
    private static class ListConfigSecretProperties extends ActionHandler {
        
        @Override
        public String getName() {
            return "list-secret-properties";
        }
        
        @Override
        public int getUpdate() {
            return 1;
        }
        
        @Override
        public long getAccess() {
            return 5L;
        }
        
        @Override
        public String getModuleId() {
            return "CONSOLE";
        }
        
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            
            // Getting list of secret properties from config.ini file.
            Row configIniRows = ConfigManager.getSecretPropertiesFromConfigFiles(ConfigProperty.TYPE_CONFIG);
            resp.add("config-ini-secret-properties", configIniRows);
            
            // Getting list of secret properties from custom.ini file.
            Row customIniRows = ConfigManager.getSecretPropertiesFromConfigFiles(ConfigProperty.TYPE_CUSTOM);
            resp.add("custom-ini-secret-properties", customIniRows);
            
            // Getting list of secret properties from hosted.ini file
            Row hostedIniRows = ConfigManager.getSecretPropertiesFromConfigFiles(ConfigProperty.TYPE_HOSTED);
            resp.add("hosted-ini-secret-properties", hostedIniRows);
        }
    }
    
    private static class SendResultButtonProperty extends ActionHandler {
        
        @Override
        public String getName() {
            return "send-result-button-property";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "MEETING";
        }

        @Override
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Row row = Row.emptyRow();
            // Reports the configured flag so the meeting client can decide whether to show the
            // send-result button.
            row.set("button_visibility", ConfigProperty.enableSendResultMeetingTest);
            resp.add("send_button", row);
        }
    }
    
    /**
     * Parses "name|value,name|value" into a map; for example "a|x, b|y|z" gives a="x" and b="y|z"
     * because the split keeps everything after the first pipe.
     */
    private static Map<String, String> extractProperties(String listOfValues) throws Exception {
        // Unlike the callers' checks, a whitespace-only list is not empty here and yields an empty
        // map.
        if (listOfValues == null || listOfValues.isEmpty()) {
            throw new Exception("ConfigAPI.extractProperties, the supplied list of values is null or empty");
        }
        
        Map<String, String> properties = new HashMap<String, String>();
        
        // Extract properties from the list of values.
        // Format of the list: each property+value pair separated by a comma
        //                     each property and value separated by a |
        StringTokenizer st = new StringTokenizer(listOfValues, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            
            String[] property = token.split("\\|", 2);
            if (property.length == 2) {
                String propertyName = property[0].trim();
                String propertyValue = property[1].trim();
                
                // A repeated name keeps the last value given.
                properties.put(propertyName, propertyValue);
            }
        }
        
        return properties;
    }
    
    /**
     * True when every secret property name from all config files is a key of the map; an empty
     * file list makes any map complete.
     */
    private static boolean isSecretListComplete(Map<String, String> properties) throws Exception {
        List<String> listOfSecretProperties = ConfigManager.getListSecretPropertiesFromConfigFiles();
        // This case is already covered by the loop below, which also returns true when the secret
        // list is empty.
        if (properties.isEmpty() && listOfSecretProperties.isEmpty()) {
            return true;
        }
        
        Iterator<String> iter = listOfSecretProperties.iterator();
        while (iter.hasNext()) {
            String property = iter.next();
            if (!properties.containsKey(property)) {
                return false;
            }
        }
        
        return true;
    }

}
