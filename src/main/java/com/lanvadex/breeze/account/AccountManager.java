package com.lanvadex.breeze.account;

import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountManager extends ActionDispatcher {
    private static final Logger logger;

    static {
        logger = LogManager.getLogger(AccountManager.class);
    }

    private static class AccountsFieldDelete extends ActionHandler {
        @Override
        public String getName() {
            return "custom-fields-delete";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
            try {
                ctx.checkPermissions(8L, accountId);
                if (ctx.isLimitedAdmin())
                {
                    throw new StatusException.NoAccess.Denied();
                }
            } catch (Exception e) {
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(1099511627776L, accountId);
                } else {
                    throw e;
                }
            }
            String account = new Long(accountId.getDatabaseId()).toString();
            Config ldapMappingFieldConfig = new Config();
            ldapMappingFieldConfig.set(Config.SECTION, "main");
            for(Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                Row row1 = i.next();
            
                AccountDAL.deleteAccountField(ctx, row1.getId(Field.ID), row1.getString(Field.OBJECT_TYPE), accountId);
                
                if("7".equals(account) || "1".equals(account)){
                	//remove the custom field mapping to ldap
                	ldapMappingFieldConfig.set(Config.NAME, "directory-service-mapping-user-" + row1.getString(Field.ID));
                    ctx.delete(ldapMappingFieldConfig);
                }
            }
        }
    }

    private static class AccountFieldUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "custom-field-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
            try {
                ctx.checkPermissions(8L, accountId);
                if (ctx.isLimitedAdmin())
                {
                    throw new StatusException.NoAccess.Denied();
                }
            } catch (Exception e) {
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(1099511627776L, accountId);
                } else {
                    throw e;
                }
            }

            if (!req.contains(FieldName.ID) && !req.contains(FieldName.XML_NAME)) {
                checkMaxSize(ctx, accountId);
                // Set an id and an xmlname
                FieldName newFieldName = new FieldName(ctx.getNextId());
                newFieldName.set(FieldName.XML_NAME, "x-" + newFieldName.getString(FieldName.ID));
                ctx.update(newFieldName);
                req.set(Field.ID, newFieldName.getId(FieldName.ID));
            } else if (req.contains(FieldName.XML_NAME) && !req.contains(FieldName.ID)) {
                Rows fields = AccountDAL.getFieldByXmlName(ctx, req.getString(FieldName.XML_NAME));
                if (fields.rowCount() == 0) {
                    checkMaxSize(ctx, accountId);
                    FieldName newFieldName = new FieldName(ctx.getNextId());
                    newFieldName.set(FieldName.XML_NAME, req.getString(FieldName.XML_NAME));
                    ctx.update(newFieldName);
                    req.set(Field.ID, newFieldName.getId(FieldName.ID));
                } else {
                    Row field = fields.getRow();
                    req.set(Field.ID, field.getId(Field.ID));
                }
            }

            Field field = new Field(req);
            field.set(Field.ACCOUNT_ID, accountId);

            // Make sure the field name is a string and not null
            if (field.contains(Field.NAME)) {
                String name = field.getString(Field.NAME);
                if (name == null || name.trim().length() == 0) {
                    field.set(Field.NAME, "");
                }
            }
            // Set a new sequence number.
            if (!field.contains(Field.DISPLAY_SEQ)) {
                // Set the sequence to the next number in the sequence.
                long count = AccountDAL.getNumAccountFields(ctx, accountId, field.getString(Field.OBJECT_TYPE));
                field.set(Field.DISPLAY_SEQ, count + 1);
            }

            ctx.update(field);

            resp.add("field", field);
        }

        private void checkMaxSize(Context ctx, Id accountId) throws Exception {
            long count = AccountDAL.getNumAccountFields(ctx, accountId, "");
            if (count + 1 > ConfigProperty.maxCustomFieldsPerAccount) {
                logger.warn("Exceeding the max number of custom fields allowed per account (" + ConfigProperty.maxCustomFieldsPerAccount + ")");
                throw new StatusException.OperationSizeError(ConfigProperty.maxCustomFieldsPerAccount);
            }
        }
    }

    private static class AccountNotificationsUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "account-notification-update";
        }

        @Override
        public int getUpdate() {
            return 0;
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
            Account account = new Account(req.getId(Account.ID));
            ctx.checkPermissions(8L, account);
            AccountDAL.updateAccountNotificationFeature(ctx, account, req.getBoolean("enable"));
        }
    }

    private static class AccountPredefinedFieldAdd extends ActionHandler {
        @Override
        public String getName() {
            return "account-predefined-field-add";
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
            try {
                ctx.checkPermissions(8L, ctx.getAccount());
                if (ctx.isLimitedAdmin())
                {
                    throw new StatusException.NoAccess.Denied();
                }
            } catch (Exception e) {
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(1099511627776L, ctx.getAccount());
                } else {
                    throw e;
                }
            }
            long count = 0;
            if (!req.contains(Field.DISPLAY_SEQ)) {
                try {
                    count = AccountDAL.getNumAccountFields(ctx, ctx.getAccount(), req
                            .getString(Field.OBJECT_TYPE));
    
                } catch (StatusException.Invalid e) {
                    throw new StatusException.Invalid.Format(Field.OBJECT_TYPE, 1);
                }
            } else {
                count = req.getLong(Field.DISPLAY_SEQ);
            }

            count++;
            for(Iterator<Row> i = req.getRows().iterator(); i.hasNext(); ) {
                Row row = i.next();
                if (!row.contains(Field.ID)) {
                    continue;
                }
                Field field = new Field();
                field.set(Field.ID, row.getString(Field.ID));
                field.set(Field.ACCOUNT_ID, ctx.getAccount());
    
                try {
                    Row fieldInfo = ctx.fetch(field);
                    field.set(Field.NAME, fieldInfo.getString(Field.NAME));
                } catch (StatusException.NoData e) {
                    field.set(Field.NAME, "{" + field.getString(FieldName.ID) + "}");
                    field.set(Field.FIELD_TYPE, Field.FIELD_TYPE_TEXT);
                    field.set(Field.OBJECT_TYPE, Field.OBJECT_TYPE_PRINCIPAL);
                    field.set(Field.IS_PRIMARY, false);
                    field.set(Field.IS_REQUIRED, false);
                    field.set(Field.PERMISSION_ID, AclEntry.MANAGE);
                    field.set(Field.DISABLED, false);
                }
                field.set(Field.DISPLAY_SEQ, count++);
                ctx.update(field);
            }
        }
    }

    private static class AccountFieldsOrderUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "custom-fields-order-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id account = ctx.getAccount();
            try {
                ctx.checkPermissions(8L, account);
                if (ctx.isLimitedAdmin())
                {
                    throw new StatusException.NoAccess.Denied();
                }
            } catch (Exception e) {
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(1099511627776L, account);
                } else {
                    throw e;
                }
            }

            Rows rows = req.getRows();
            ArrayList<Field> fieldsList = new ArrayList<Field>(rows.rowCount());
            ArrayList<Field> dupSeqFields = new ArrayList<Field>();
            TreeSet<Integer> seqSet = new TreeSet<Integer>(); 
            for(Iterator<Row> itrRows = rows.iterator(); itrRows.hasNext();) {
                Row aRow = itrRows.next();
                Field field = new Field(aRow); 
                field.set(Field.ACCOUNT_ID, ctx.getAccount());
                Row fieldInfo = ctx.fetch(field);
                int displaySeq = (int) fieldInfo.getLong(Field.DISPLAY_SEQ);
                field.set(Field.DISPLAY_SEQ, displaySeq);
                fieldsList.add(field);
                if(seqSet.contains(new Integer(displaySeq))) {
                    dupSeqFields.add(field);
                } else {
                    seqSet.add(new Integer(displaySeq));
                }
            }
            
            // allocate an array of size numFields, +1 if the manager field exists
            int numFields = fieldsList.size();
            int sizeOfArrayToAllocate = numFields;

            // get the manager field
            Field managerField = null;
            Row managerRow = null;
            try {
                managerField = new Field();
                managerField.set(Field.ID, "x-manager");
                managerField.set(Field.OBJECT_TYPE, Field.OBJECT_TYPE_PRINCIPAL);
                managerField.set(Field.ACCOUNT_ID, ctx.getAccount());
                managerRow = ctx.fetch(managerField);
                managerField.set(Field.DISPLAY_SEQ, (int) managerRow.getLong(Field.DISPLAY_SEQ));
                
                // We have the manager field. Let's add it to the list with the position as received from 
                // the database
                sizeOfArrayToAllocate++;
            } catch (Exception e) {
                managerField = null;
            }

            // if the mgr field existed before, let's put it back in its position
            // as stored in the DB
            Field[] fields = new Field[sizeOfArrayToAllocate];
            int idxManager = -1;
            if(managerField!=null) {
                idxManager = (int) managerRow.getLong(Field.DISPLAY_SEQ) - 1; 
                fields[idxManager] = managerField;
            }
            boolean[] isShifted  = new boolean[sizeOfArrayToAllocate];
            
            List<Map<Field, Boolean>> duplicatedFields = new ArrayList<Map<Field, Boolean>>();
            List<Integer> display_seq = new ArrayList<Integer>();
            boolean displaySeqDuplicated = false;
            boolean foundTarget = false;
            for(Iterator<Row> i = rows.iterator(); i.hasNext(); ) {
                Row row = i.next();
                Field field = new Field(row);
                field.set(Field.ACCOUNT_ID, ctx.getAccount());
                
                Row fieldInfo =  ctx.fetch(field);
                int index = (int) fieldInfo.getLong(Field.DISPLAY_SEQ) - 1;
                if(fields[index]!=null) {
                    displaySeqDuplicated = true;
                    boolean isSelected = (row.contains("is-selected") && row.getBoolean("is-selected"));
                    Map<Field, Boolean> fieldMap = new HashMap<Field, Boolean>();
                    fieldMap.put(field, new Boolean(isSelected));
                    
                    display_seq.add(index);
                    Collections.sort(display_seq);
                    
                    int fieldIndex = display_seq.indexOf(index);
                    duplicatedFields.add(fieldIndex, fieldMap);
                } else {
                    fields[index] = field;
                    isShifted[index] = row.contains("is-selected") && row.getBoolean("is-selected") ? true : false;
                }
                foundTarget = foundTarget || (row.contains("is-selected") && row.getBoolean("is-selected")) ? true :false;
            }
            
            if(!foundTarget) {
                throw new StatusException.Invalid.Missing("is-selected", 6);
            }

            if(displaySeqDuplicated) {
                for (int i = 0,  j=0; i < fields.length; i++) {
                    if(fields[i] == null && j < duplicatedFields.size()) {
                        Map<Field, Boolean> fieldMap = (Map<Field, Boolean>) duplicatedFields.get(j++);
                        Set<Field> keySet = fieldMap.keySet();
                        Field key = (Field)keySet.iterator().next();
                        Boolean value = fieldMap.get(key);
                        
                        fields[i] = key;
                        isShifted[i] = value;
                    } 
                }
            }
            
            if(req.getBoolean("up")) {
                boolean foundNonShift = false;
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    if(isShifted[i] && foundNonShift) {
                        // swap with previous field
                        Field prev;
                        int idx = i - 1;
                        if(idx==idxManager) {
                            idx--; // go one position further in order to swap
                        }
                        Row fieldInfo_l = ctx.fetch(fields[idx]);
                        if(fieldInfo_l.contains("is-primary") && fieldInfo_l.getBoolean("is-primary")) {
                            throw new  StatusException.Invalid.IllegalOperation("shift", 0);
                        }
                        prev = fields[idx];
                        fields[idx] = field;
                        fields[i] = prev;
                    } else if(!isShifted[i]) {
                        foundNonShift = true;
                    }
                }
            } else {
                boolean foundNonShift = false;
                for (int i = fields.length - 1; i >= 0; i--) {
                    Field field = fields[i];
                    if(isShifted[i] && foundNonShift) {
                        // swap with the next field
                        Field prev;
                        int idx = i + 1;
                        // swap with next field unless that's the mgr field
                        if(idx==idxManager) {
                            idx++;  // go one position further in order to swap 
                        } 
                        prev = fields[idx];
                        fields[idx] = field;
                        fields[i] = prev;
                    } else if(!isShifted[i]) {
                        foundNonShift = true;
                    }
                }
            }
            
            for (int i = 0; i < fields.length; i++) {
                if(i!=idxManager) {
                    Field field = fields[i];
                    field.set(Field.DISPLAY_SEQ, i+1);
                    field.set(Field.DISABLED, false);
                    ctx.update(field);
                }
            }
        }
    }

    private static class CheckFeature extends ActionHandler {
        @Override
        public String getName() {
            return "check-feature";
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
            try {
                ctx.fetch(new AccountFeature(ctx.getAccount(), req.getString(AccountFeature.FEATURE_ID)));
                // If we get here, then we have a row. (i.e. the feature exists)
                throw new StatusException.NoAccess.Denied();
            } catch (StatusException.NoData e) {
                // If we get here, then then feature doesn't exist and we are fine.
                return;
            }
        }
    }

    private static class FeatureInfo extends ActionHandler {
        @Override
        public String getName() {
            return "feature-info";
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
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Account account = new Account(req);
            account.getDatabaseId();
            ctx.checkPermissions(4L, account);
            //Include special features if check-special is set to true
            if(req.contains("check-special") && req.getBoolean("check-special")){
            	List<String> specialFeatures = new ArrayList<String>();
            	FeatureManager.updateSpecialFeaturesList(specialFeatures);
            	resp.add("disabled-features", "feature", AccountDAL.getDisabledFeatures(ctx, account, specialFeatures));
            }else{
            	resp.add("disabled-features", "feature", AccountDAL.getFeatures(ctx, account));
            }
            
        }
    }

    private static class AccountNotepodSettingInfo extends ActionHandler {
        @Override
        public String getName() {
            return "account-notepod-setting-info";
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
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
        	Row notepodSettingInfo = Row.emptyRow();
        	notepodSettingInfo.set("notepod-tag-restricted-whitelist", ConfigProperty.notepodTagRestrictedWhitelist);
            resp.add("notepodSettingInfo", notepodSettingInfo);
            
        }
    }

    /**
     * Returns the disabled state of the recording features.
     */
    private static class RecordingFeatureInfo extends ActionHandler {
        @Override
        public String getName() {
            return "recording-feature-info";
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
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
        	Id accountId = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
        	HashSet<String> features = new HashSet<String>();
		    features.add(AccountFeature.FEATURE_ARCHIVE);
		    features.add(AccountFeature.FEATURE_ARCHIVE_FORCE);
		    features.add(AccountFeature.FEATURE_ARCHIVE_DISCLAIMER);
            resp.add("disabled-features", "feature", AccountDAL.getSpecifiedFeatures(ctx, accountId, features));
        }
    }
    /**
     * Returns the recording local download feature.
     */
    private static class RecordingLocalDownloadFeatureInfo extends ActionHandler {
        @Override
        public String getName() {
            return "recording-localdownload-feature-info";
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
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
        	Id accountId = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
					
            resp.add("disabled-features", "feature", AccountDAL.getSpecificFeature(ctx, accountId, AccountFeature.FEATURE_ARCHIVE_LOCALDOWNLOAD_NOTALLOWED));
        }
    }
}
