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
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.sco.ScoManager;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.apache.commons.validator.routines.EmailValidator;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import com.adobe.connect.dal.ACLDAL;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.breeze.acl.PermissionManager;
import com.lanvadex.breeze.model.AclMultiField;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.model.AccountTOS;
import com.lanvadex.breeze.model.ProductNotification;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.text.ParseException;
import java.util.Date;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.SipDevice;
import com.lanvadex.breeze.model.UserProductNotification;
import com.adobe.connect.dal.IDPDAL;
import org.owasp.esapi.ESAPI;

public class AccountManager extends ActionDispatcher {
    private static final Logger logger;

    static {
        logger = LogManager.getLogger(AccountManager.class);
        // meeting-feature-update may change the features of meeting rooms, their recordings and
        // how they launch; kept sorted for isMeetingFeature.
        List<String> meetingFeatureIds = new ArrayList<String>();
        // Each key of the feature enum map is tested once. The prefix tests admit every id that
        // begins with one of those strings, so an id later added to the enum with such a prefix
        // becomes changeable through meeting-feature-update with no edit here. The three equals
        // tests admit single ids picked by constant.
        for (String featureId : AccountFeature.ENUM_FEATURE.getMap().keySet()) {
            if (featureId.startsWith("fid-meeting-") || featureId.startsWith("fid-archive")
                    || featureId.startsWith("fid-launch-") || featureId.startsWith("fid-tracking-meetingOptOut")
                    || featureId.startsWith("fid-training-html-client-launch") || featureId.startsWith("fid-webinar-html-client-launch")
                    || featureId.equals(AccountFeature.FEATURE_CHAT_TRANSCRIPTS)
                    || featureId.equals(AccountFeature.FEATURE_RECORDING_SERVICE_DISABLED)
                    || featureId.equals(AccountFeature.FEATURE_MP4_ENCODER_DISABLED))
                meetingFeatureIds.add(featureId);
        }
        // The field is declared further down but assigned only here, once. The sort that follows
        // must stay after this assignment and before any call to isMeetingFeature, since
        // Arrays.binarySearch gives undefined results on an unsorted array.
        meetingFeatures = meetingFeatureIds.toArray(new String[0]);
        Arrays.sort(AccountManager.meetingFeatures);
        // Each handler is constructed exactly once, when the class is initialized, and the
        // instance is not kept in any field. ProductNotificationUpdate's own static block also
        // constructs MaintenanceNotificationUpdate when that class is initialized by its
        // construction here.
        new AccountsFieldDelete();
        new AccountFieldUpdate();
        new AccountFields();
        new AccountNotificationsUpdate();
        new AccountPredefinedFieldAdd();
        new AccountFieldsOrderUpdate();
        new CheckFeature();
        new FeatureInfo();
        new AccountNotepodSettingInfo();
        new RecordingFeatureInfo();
        new RecordingLocalDownloadFeatureInfo();
        new MeetingFeatureInfo();
        new EventFeatureInfo();
        new AccountContactUpdate();
        new ContentSanitizationInfo();
        new PasswordPolicyUpdate();
        new MeetingFeatureUpdate();
        new ForcedRecordingsInfo();
        new InviteePresenceInfo();
        new MeetingDisclaimerInfo();
        new MeetingDisclaimerPreview();
        new MeetingDisclaimerUpdate();
        new AccountAuthorPermissionsUpdate();
        new AccountAuthorPermissionsInfo();
        new AclMultiFieldUpdate();
        new AclMultiFieldDelete();
        new AclMultiFieldList();
        new ChargebacksSettingsUpdate();
        new ChargebacksSettings();
        new AccountTOSUpdate();
        new ProductNotificationInfo();
        new AccountSupportUpdate();
        new ProductNotificationMessageDelete();
        new ProductNotificationMessageCreate();
        new ProductNotificationMessageUpdate();
        new ProductNotificationUpdate();
        new SipDeviceUpdate();
        new SipDeviceList();
        new SipDeviceDelete();
        new SipDeviceInfo();
        new AccountIDPInfo();
        new AccountXFramesInfo();
        new AccountXFrameOptionsCQ();
        new XFramesSettingsUpdate();
        new AccountHSTSHeaderAEMInfo();
        new AccountAccessLevelOptions();
        new AccountInfo();
        new LicensedAccountUpdate();
    }

    /** account-info - the account row of account-id (default: the caller's account). */
    private static class AccountInfo extends ActionHandler {
        @Override
        public String getName() {
            return "account-info";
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
            // The VIEW check runs before the fetch, so a caller naming another account's id is
            // refused before that account's row is read. The fetched row is returned as it is
            // under the account element.
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            ctx.checkPermissions(Context.Perm.VIEW, accountId);
            resp.add("account", ctx.fetch(new Account(accountId)));
        }
    }

    /**
     * licensed-account-update - sets the domain-name of the licensed account (7, the account the
     * licence belongs to) to the server's admin host. Server use only.
     */
    private static class LicensedAccountUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "licensed-account-update";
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
            Account account = new Account();
            // The id is fixed rather than taken from the request, so a caller can choose only the
            // domain name written to that one account row.
            account.set(Account.ID, 7L);
            account.set(Account.DOMAIN_NAME, req.getString(Account.DOMAIN_NAME));
            ctx.update(account);
        }
    }

    /**
     * custom-fields-delete - deletes each custom field named in the request rows from the target
     * account. For the accounts whose database id is 7 or 1 it also deletes the main-section
     * config entry that maps that field to the directory service.
     */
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
            // MODIFY on the account is tried first. A limited admin who passes it is still pushed
            // into the catch by the Denied throw, so limited admins are always judged by
            // USER_PROFILE_FIELDS instead. Any other caller who fails MODIFY gets the original
            // exception.
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
                if (ctx.isLimitedAdmin())
                {
                    throw new StatusException.NoAccess.Denied();
                }
            } catch (Exception e) {
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(Context.Perm.USER_PROFILE_FIELDS, accountId);
                } else {
                    throw e;
                }
            }
            // The database id as text, compared below against the literal ids; e.g. an account
            // with database id 7 gives "7".
            String account = new Long(accountId.getDatabaseId()).toString();
            // One Config row is built outside the loop and reused: the section stays main, and
            // only the name is replaced for each deleted field.
            Config ldapMappingFieldConfig = new Config();
            ldapMappingFieldConfig.set(Config.SECTION, "main");
            for(Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                Row row1 = i.next();
            
                // Each row must carry the field id and its object type. The delete is scoped to
                // the account resolved above, not to any account id inside the row.
                AccountDAL.deleteAccountField(ctx, row1.getId(Field.ID), row1.getString(Field.OBJECT_TYPE), accountId);
                
                // Only these two accounts get the mapping cleanup. The config name is the prefix
                // plus the field id, so field id 5012 gives directory-service-mapping-user-5012.
                if("7".equals(account) || "1".equals(account)){
                	//remove the custom field mapping to ldap
                	ldapMappingFieldConfig.set(Config.NAME, "directory-service-mapping-user-" + row1.getString(Field.ID));
                    ctx.delete(ldapMappingFieldConfig);
                }
            }
        }
    }

    /**
     * custom-field-update - creates or updates one custom field of the target account and returns
     * it. A request with neither id nor xml name gets a newly numbered field name. One with only
     * an xml name reuses, or creates, the name with that xml name. One with an id updates that
     * field directly.
     */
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
                // Same permission pattern as custom-fields-delete: limited admins are always
                // judged by USER_PROFILE_FIELDS, everyone else by MODIFY.
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
                if (ctx.isLimitedAdmin())
                {
                    throw new StatusException.NoAccess.Denied();
                }
            } catch (Exception e) {
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(Context.Perm.USER_PROFILE_FIELDS, accountId);
                } else {
                    throw e;
                }
            }

            if (!req.contains(FieldName.ID) && !req.contains(FieldName.XML_NAME)) {
                // The size limit is checked only on the two paths that create a new FieldName;
                // updates of existing fields skip it. The new xml name is x- plus the new id, e.g.
                // id 5012 becomes x-5012.
                checkMaxSize(ctx, accountId);
                // Set an id and an xmlname
                FieldName newFieldName = new FieldName(ctx.getNextId());
                newFieldName.set(FieldName.XML_NAME, "x-" + newFieldName.getString(FieldName.ID));
                ctx.update(newFieldName);
                // The new id is written back into the request so that the Field built from the
                // request below refers to the name just stored.
                req.set(Field.ID, newFieldName.getId(FieldName.ID));
            } else if (req.contains(FieldName.XML_NAME) && !req.contains(FieldName.ID)) {
                // An xml name without an id: an existing field name with that xml name is reused
                // by copying its id into the request. A new one is created, under the size limit,
                // only when none exists.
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

            // Built from the whole request after the id was filled in. The account id is then set
            // to the resolved account, whatever the request held.
            Field field = new Field(req);
            field.set(Field.ACCOUNT_ID, accountId);

            // Make sure the field name is a string and not null
            if (field.contains(Field.NAME)) {
                String name = field.getString(Field.NAME);
                // A blank name, such as three spaces, is stored as the empty string. A name with
                // other characters keeps its surrounding spaces, since the trimmed copy is used
                // only for the test.
                if (name == null || name.trim().length() == 0) {
                    field.set(Field.NAME, "");
                }
            }
            // Set a new sequence number.
            if (!field.contains(Field.DISPLAY_SEQ)) {
                // Set the sequence to the next number in the sequence.
                long count = AccountDAL.getNumAccountFields(ctx, accountId, field.getString(Field.OBJECT_TYPE));
                // The count is of the account's fields with this field's object type, so sequences
                // run per object type. E.g. four existing fields of that type give this field
                // sequence 5. A sequence sent in the request is kept unchanged.
                field.set(Field.DISPLAY_SEQ, count + 1);
            }

            ctx.update(field);

            // The response carries the row as written, including the filled-in account id and
            // sequence.
            resp.add("field", field);
        }

        /**
         * Throws OperationSizeError once one more field would pass
         * ConfigProperty.maxCustomFieldsPerAccount. With a limit of 50, 49 existing fields pass
         * (50 is not above 50), and 50 existing fail with 51. A warning is logged before the
         * throw.
         */
        private void checkMaxSize(Context ctx, Id accountId) throws Exception {
            long count = AccountDAL.getNumAccountFields(ctx, accountId, "");
            if (count + 1 > ConfigProperty.maxCustomFieldsPerAccount) {
                logger.warn("Exceeding the max number of custom fields allowed per account (" + ConfigProperty.maxCustomFieldsPerAccount + ")");
                throw new StatusException.OperationSizeError(ConfigProperty.maxCustomFieldsPerAccount);
            }
        }
    }

    /**
     * custom-fields - the custom fields of the caller's account, narrowed by the request's filters
     *                 (the directory login and sync ask for filter-is-required).
     */
    private static class AccountFields extends ActionHandler {
        public String getName() { return "custom-fields"; }
        public int    getUpdate() { return 1; }
        public long   getAccess() { return 1L; }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            resp.add("custom-fields", "field", AccountDAL.getAccountFields(ctx, ctx.getAccount(), null, new Filter(req)));
        }
    }

    /**
     * account-notification-update - turns the account's notification feature on or off from the
     * enable parameter after a MODIFY check. Unlike most handlers here, account-id is required and
     * does not default to the caller's account.
     */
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
            ctx.checkPermissions(Context.Perm.MODIFY, account);
            AccountDAL.updateAccountNotificationFeature(ctx, account, req.getBoolean("enable"));
        }
    }

    /**
     * account-predefined-field-add - attaches the fields listed in the request rows to the
     * caller's account with consecutive display sequences. For any id the account does not have
     * yet, it builds a placeholder text field.
     */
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
            // Same permission pattern as custom-fields-delete, applied to the caller's own account
            // because this handler never reads an account id.
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
                if (ctx.isLimitedAdmin())
                {
                    throw new StatusException.NoAccess.Denied();
                }
            } catch (Exception e) {
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(Context.Perm.USER_PROFILE_FIELDS, ctx.getAccount());
                } else {
                    throw e;
                }
            }
            long count = 0;
            // The starting point is either the number of the account's fields of the given object
            // type or the display-seq sent in the request. The increment after this block puts the
            // first row one past it: three existing fields give rows 4, 5, 6, and display-seq 10
            // gives 11, 12, 13.
            if (!req.contains(Field.DISPLAY_SEQ)) {
                try {
                    count = AccountDAL.getNumAccountFields(ctx, ctx.getAccount(), req
                            .getString(Field.OBJECT_TYPE));
    
                } catch (StatusException.Invalid e) {
                    // An Invalid error from the count is reported as a format error on
                    // object-type.
                    throw new StatusException.Invalid.Format(Field.OBJECT_TYPE, 1);
                }
            } else {
                count = req.getLong(Field.DISPLAY_SEQ);
            }

            count++;
            for(Iterator<Row> i = req.getRows().iterator(); i.hasNext(); ) {
                Row row = i.next();
                // Rows without an id are skipped and do not use up a sequence number.
                if (!row.contains(Field.ID)) {
                    continue;
                }
                Field field = new Field();
                field.set(Field.ID, row.getString(Field.ID));
                field.set(Field.ACCOUNT_ID, ctx.getAccount());
    
                try {
                    // An existing field keeps its stored name and only gets the new sequence.
                    // NoData means the account lacks this field, so a principal text field is
                    // built whose name is the id inside braces; it is optional, not primary,
                    // enabled, and under MANAGE permission.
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
                // Post-increment: this row takes the current number and the next row gets one
                // more.
                field.set(Field.DISPLAY_SEQ, count++);
                ctx.update(field);
            }
        }
    }

    /**
     * custom-fields-order-update - moves the request's selected fields one place up or down in the
     * display order, then renumbers every listed field 1..n. The x-manager principal field, when
     * the account has one, keeps its stored position and is skipped over by swaps.
     */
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
                // Same limited-admin pattern as custom-fields-delete, on the caller's own account.
                ctx.checkPermissions(Context.Perm.MODIFY, account);
                if (ctx.isLimitedAdmin())
                {
                    throw new StatusException.NoAccess.Denied();
                }
            } catch (Exception e) {
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(Context.Perm.USER_PROFILE_FIELDS, account);
                } else {
                    throw e;
                }
            }

            Rows rows = req.getRows();
            ArrayList<Field> fieldsList = new ArrayList<Field>(rows.rowCount());
            ArrayList<Field> dupSeqFields = new ArrayList<Field>();
            TreeSet<Integer> seqSet = new TreeSet<Integer>(); 
            // First pass: reads each listed field's stored display sequence. The number of fields
            // collected here sizes the slot array below.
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
            // The manager field is looked up by its fixed id, and any failure, not only NoData,
            // leaves it absent. When present it takes one extra slot, so the stored sequences of
            // the listed fields plus the manager must all fall within 1..slots.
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
            // Stays -1 when there is no manager field, so the skip tests in the swap loops never
            // match. A slot index is the stored sequence minus one: e.g. three listed fields at 1,
            // 2 and 4 with the manager at 3 give four slots, with the manager in slot 2.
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
            // Second pass: each field goes into slot seq-1 with its selected flag. A field whose
            // slot is already taken is set aside with its flag, to fill an empty slot later.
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
                    
                    // The set-aside fields are kept ordered by their stored slot: the index is
                    // added to a sorted list, and the field is inserted at that index's position.
                    // E.g. collisions at slots 5 then 2 give the order [2, 5]. For equal slots
                    // indexOf returns the first match, so a later one goes ahead of an earlier
                    // one.
                    display_seq.add(index);
                    Collections.sort(display_seq);
                    
                    int fieldIndex = display_seq.indexOf(index);
                    duplicatedFields.add(fieldIndex, fieldMap);
                } else {
                    fields[index] = field;
                    isShifted[index] = row.contains("is-selected") && row.getBoolean("is-selected") ? true : false;
                }
                // By operator precedence this is (foundTarget || selected) ? true : false, i.e. a
                // plain OR that stays true once any row is selected.
                foundTarget = foundTarget || (row.contains("is-selected") && row.getBoolean("is-selected")) ? true :false;
            }
            
            // At least one row must carry is-selected=true. Otherwise nothing would move, so the
            // request fails before any write.
            if(!foundTarget) {
                throw new StatusException.Invalid.Missing("is-selected", 6);
            }

            if(displaySeqDuplicated) {
                // Empty slots are filled left to right with the set-aside fields in stored-slot
                // order, e.g. slots [A, -, B] with C set aside become [A, C, B]. All slots must be
                // filled by now, since the renumbering loop reads every non-manager slot.
                for (int i = 0,  j=0; i < fields.length; i++) {
                    if(fields[i] == null && j < duplicatedFields.size()) {
                        Map<Field, Boolean> fieldMap = duplicatedFields.get(j++);
                        Set<Field> keySet = fieldMap.keySet();
                        Field key = keySet.iterator().next();
                        Boolean value = fieldMap.get(key);
                        
                        fields[i] = key;
                        isShifted[i] = value;
                    } 
                }
            }
            
            // Moving up: walking forward, each selected field that comes after some unselected one
            // swaps with the slot before it. The selected flags stay with the slots, which lets a
            // run of selected fields move as a block: [A, B, C] with B and C selected becomes [B,
            // A, C], then [B, C, A]. Selected fields already at the top stay put.
            if(req.getBoolean("up")) {
                boolean foundNonShift = false;
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    if(isShifted[i] && foundNonShift) {
                        // swap with previous field
                        Field prev;
                        int idx = i - 1;
                        // The swap jumps over the manager's slot; e.g. with the manager in slot 1,
                        // a selected field in slot 2 trades places with slot 0.
                        if(idx==idxManager) {
                            idx--; // go one position further in order to swap
                        }
                        Row fieldInfo_l = ctx.fetch(fields[idx]);
                        // A field is not moved up past a primary field. If the field it would
                        // displace has is-primary set, the whole request fails with
                        // IllegalOperation before the renumbering writes.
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
                // Moving down mirrors the upward walk, starting from the last slot; e.g. [A, B, C]
                // with A selected becomes [B, A, C]. There is no primary-field check in this
                // direction.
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
            
            // Every non-manager slot is written with sequence slot+1 and re-enabled, so after any
            // move the listed fields are numbered without gaps. The manager row is not rewritten
            // and keeps its stored sequence.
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

    /**
     * check-feature - succeeds only when the caller's account has no AccountFeature row for the
     * given feature id, and answers Denied when such a row exists.
     */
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
                // fetch throws NoData when the row is absent, which the catch turns into a normal
                // return; any other exception from the fetch propagates.
                ctx.fetch(new AccountFeature(ctx.getAccount(), req.getString(AccountFeature.FEATURE_ID)));
                // If we get here, then we have a row. (i.e. the feature exists)
                throw new StatusException.NoAccess.Denied();
            } catch (StatusException.NoData e) {
                // If we get here, then then feature doesn't exist and we are fine.
                return;
            }
        }
    }

    /**
     * feature-info - lists the disabled features of the account named in the request, after a VIEW
     * check. With check-special=true the list comes from getDisabledFeatures, given the special
     * features that FeatureManager adds to the list; otherwise it comes from getFeatures.
     */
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
            ctx.checkPermissions(Context.Perm.VIEW, account);
            //Include special features if check-special is set to true
            if(req.contains("check-special") && req.getBoolean("check-special")){
            	List<String> specialFeatures = new ArrayList<String>();
            	// The list starts empty and is filled in place by FeatureManager before it is
            	// passed on.
            	FeatureManager.updateSpecialFeaturesList(specialFeatures);
            	resp.add("disabled-features", "feature", AccountDAL.getDisabledFeatures(ctx, account, specialFeatures));
            }else{
            	resp.add("disabled-features", "feature", AccountDAL.getFeatures(ctx, account));
            }
            
        }
    }

    /**
     * account-notepod-setting-info - returns the server-wide whitelist from ConfigProperty. The
     * reply depends on neither the caller's account nor the request.
     */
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
        	// Only these three archive feature ids are asked about. The DAL gets the set and the
        	// account, and its rows are returned under disabled-features.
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
					
            // Same shape as recording-feature-info, but for the single local-download feature
            // through getSpecificFeature instead of a set.
            resp.add("disabled-features", "feature", AccountDAL.getSpecificFeature(ctx, accountId, AccountFeature.FEATURE_ARCHIVE_LOCALDOWNLOAD_NOTALLOWED));
        }
    }

	
	/**
	 * Sorted feature ids that meeting-feature-update may change. Assigned once in the static
	 * initializer and searched with Arrays.binarySearch by isMeetingFeature.
	 */
	public static final String[] meetingFeatures;


	/**
	 * meeting-feature-info - reports, for the account named in the request or else the caller's
	 * own, which of a fixed set of recording, passcode, tracking and launch features are disabled.
	 */
	private static class MeetingFeatureInfo extends ActionHandler
	{
		public String getName()
		{
			return "meeting-feature-info";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 1L;
		}


		public String getModuleId()
		{
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());
			HashSet<String> features = new HashSet<String>();
			features.add(AccountFeature.FEATURE_ARCHIVE);
			features.add(AccountFeature.FEATURE_ARCHIVE_FORCE);
			features.add(AccountFeature.FEATURE_ARCHIVE_DISCLAIMER);
			features.add(AccountFeature.FEATURE_MEETING_PASSCODE_NOTALLOWED);
			features.add(AccountFeature.FEATURE_MEETING_PASSCODE_NOTREQUIRED);
			features.add(AccountFeature.FEATURE_RECORDING_SERVICE_DISABLED);
			features.add(AccountFeature.FEATURE_MP4_ENCODER_DISABLED);
			features.add(AccountFeature.FEATURE_TRACKING_MEETINGOPTOUT_NOTALLOWED);
			features.add(AccountFeature.FEATURE_TRACKING_MEETINGOPTOUT_OVERRIDE_NOTALLOWED);
			features.add(AccountFeature.FEATURE_MEETING_LAUNCH_IN_ADDIN);
			features.add(AccountFeature.FEATURE_TRAINING_LAUNCH_IN_ADDIN);
			features.add(AccountFeature.FEATURE_WEBINAR_LAUNCH_IN_ADDIN);
			// The six HTML-client launch ids are asked about only while
			// ConfigProperty.htmlClientLaunchEnabled is set, so with it off they never appear in
			// the reply.
			if (ConfigProperty.htmlClientLaunchEnabled)
			{
				features.add(AccountFeature.FEATURE_MEETING_HTML_CLIENT_LAUNCH);
				features.add(AccountFeature.FEATURE_TRAINING_HTML_CLIENT_LAUNCH);
				features.add(AccountFeature.FEATURE_WEBINAR_HTML_CLIENT_LAUNCH);
				features.add(AccountFeature.FEATURE_MEETING_HTML_CLIENT_LAUNCH_ENABLEALL);
				features.add(AccountFeature.FEATURE_TRAINING_HTML_CLIENT_LAUNCH_ENABLEALL);
				features.add(AccountFeature.FEATURE_WEBINAR_HTML_CLIENT_LAUNCH_ENABLEALL);
			}
			resp.add("disabled-features", "feature", AccountDAL.getSpecifiedFeatures(ctx, accountId, features));
		}
	}


	/**
	 * event-feature-info - the same lookup as meeting-feature-info, limited to the two event
	 * tracking opt-out features.
	 */
	private static class EventFeatureInfo extends ActionHandler
	{
		public String getName()
		{
			return "event-feature-info";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 1L;
		}


		public String getModuleId()
		{
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());
			HashSet<String> features = new HashSet<String>();
			features.add(AccountFeature.FEATURE_TRACKING_EVENTOPTOUT_NOTALLOWED);
			features.add(AccountFeature.FEATURE_TRACKING_EVENTOPTOUT_OVERRIDE_NOTALLOWED);
			resp.add("disabled-features", "feature", AccountDAL.getSpecifiedFeatures(ctx, accountId, features));
		}
	}


	/**
	 * account-contact-update - replaces the contact first name, last name and email on the account
	 * named by account-id, which is required. The email must pass both Mail.validateEmail and the
	 * commons-validator EmailValidator.
	 */
	private static class AccountContactUpdate extends ActionHandler
	{
		public String getName()
		{
			return "account-contact-update";
		}


		public int getUpdate()
		{
			return 0;
		}


		public long getAccess()
		{
			return 1L;
		}


		public String getModuleId()
		{
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Account.ID));
			Account account = new Account();
			account.set(Account.ID, req.getId(Account.ID));
			account.set(FieldName.AF_FIRST_NAME, req.getString(FieldName.AF_FIRST_NAME));
			account.set(FieldName.AF_LAST_NAME, req.getString(FieldName.AF_LAST_NAME));
			String email = req.getString(FieldName.AF_EMAIL);
			// Checked before ctx.update, so a bad address leaves the account untouched. Null and
			// empty values are rejected before either validator runs, and a value with no @ fails.
			if (email == null || email.isEmpty() || !Mail.validateEmail(email, false) || !EmailValidator.getInstance().isValid(email))
				throw new StatusException.Invalid.Format(FieldName.AF_EMAIL, 0);
			account.set(FieldName.AF_EMAIL, email);
			ctx.update(account);
			resp.add("account", account);
		}
	}


	/**
	 * content-sanitization-info - returns the server-wide HTML upload sanitization setting after a
	 * VIEW check on the account, which defaults to the caller's.
	 */
	private static class ContentSanitizationInfo extends ActionHandler
	{
		public String getName()
		{
			return "content-sanitization-info";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 1L;
		}


		public String getModuleId()
		{
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());
			ctx.checkPermissions(Context.Perm.VIEW, accountId);
			Row sanitisationSettingInfo = Row.emptyRow();
			sanitisationSettingInfo.set("content-sanitization-config", ConfigProperty.sanitizationOnHTMLContentUpload);
			resp.add("contentSanitizationInfo", sanitisationSettingInfo);
		}
	}


	/**
	 * password-policy-update - writes the login and password rules onto the account named by
	 * account-id, and makes the account's email field required when logins equal emails. When
	 * passwords are not tracked, the stored password history is cleared.
	 */
	private static class PasswordPolicyUpdate extends ActionHandler
	{
		public String getName()
		{
			return "password-policy-update";
		}


		public int getUpdate()
		{
			return 0;
		}


		public long getAccess()
		{
			return 2L;
		}


		public String getModuleId()
		{
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Account account = new Account();
			account.set(Account.ID, req.getId(Account.ID));
			// A limited admin is always sent to the catch. There the fallback checks
			// CHANGE_LOGIN_PW_POLICY on the caller's own account, not on the account being
			// updated. Other callers who fail MODIFY get the original error.
			try
			{
				ctx.checkPermissions(Context.Perm.MODIFY, account);
				if (ctx.isLimitedAdmin())
					throw new StatusException.NoAccess.Denied();
			}
			catch (Exception e)
			{
				if (!ctx.isLimitedAdmin())
					throw e;
				ctx.checkPermissions(Context.Perm.CHANGE_LOGIN_PW_POLICY, ctx.getAccount());
			}

			// Days-to-expire is checked only when present and not empty. The comparison rejects
			// negative values: -1 fails, while 0 and 90 pass. The empty string passes through to
			// removeLeadingZeros unchanged.
			if (req.contains(FieldName.AF_PWD_DAYS_TO_EXPIRE) && !req.getString(FieldName.AF_PWD_DAYS_TO_EXPIRE).equals(""))
			{
				long daysToExpire = req.getLong(FieldName.AF_PWD_DAYS_TO_EXPIRE);
				if (daysToExpire >= 0 == false)
					throw new StatusException.Invalid.Format(FieldName.AF_PWD_DAYS_TO_EXPIRE, 1);
			}
			account.set(FieldName.AF_LOGIN_SAME_AS_EMAIL, req.getString(FieldName.AF_LOGIN_SAME_AS_EMAIL));

			// The account's email field is looked up by the id the field enum maps AF_EMAIL to. It
			// becomes required exactly when login-same-as-email is yes in any letter case: YES
			// requires it, no clears the flag. The request must carry login-same-as-email, as its
			// value is compared directly.
			Field field = new Field();
			field.set(Field.ID, FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_EMAIL).toString());
			field.set(Field.ACCOUNT_ID, req.getId(Account.ID));
			if (req.getString(FieldName.AF_LOGIN_SAME_AS_EMAIL).equalsIgnoreCase("yes"))
			{
				field.set(Field.IS_REQUIRED, true);
			}
			else
			{
				field.set(Field.IS_REQUIRED, false);
			}
			ctx.update(field);
			// Numeric limits are normalized, e.g. 007 is stored as 7, while non-numeric text is
			// stored as sent.
			account.set(FieldName.AF_PWD_DAYS_TO_EXPIRE, removeLeadingZeros(req.getString(FieldName.AF_PWD_DAYS_TO_EXPIRE)));
			account.set(FieldName.AF_PWD_MAX_LENGTH, removeLeadingZeros(req.getString(FieldName.AF_PWD_MAX_LENGTH)));
			account.set(FieldName.AF_PWD_MIN_LENGTH, removeLeadingZeros(req.getString(FieldName.AF_PWD_MIN_LENGTH)));
			account.set(FieldName.AF_PWD_REQUIRES_CAP_LETTER, req.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER));
			account.set(FieldName.AF_PWD_REQUIRES_DIGIT, req.getString(FieldName.AF_PWD_REQUIRES_DIGIT));
			account.set(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR, req.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR));
			account.set(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS, req.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS));
			// With passwords-tracked absent or false, the tracked count is set to null and the
			// account's stored password history is cleared at once, before the account row itself
			// is updated.
			if (req.contains("passwords-tracked") && req.getBoolean("passwords-tracked"))
			{
				account.set(FieldName.AF_PWD_NUMBER_TRACKED, req.getString(FieldName.AF_PWD_NUMBER_TRACKED));
			}
			else
			{
				account.setNull(FieldName.AF_PWD_NUMBER_TRACKED);
				AccountDAL.clearAccountPasswordHistory(ctx, req.getId(Account.ID));
			}
			account.set(FieldName.AF_PWD_SUSPEND_USER_LOGIN, req.getString(FieldName.AF_PWD_SUSPEND_USER_LOGIN));

			// The email field is written before the account row; the response echoes the row as
			// built from the request.
			ctx.update(account);
			resp.add("account", account);
		}
	}


	/**
	 * Parses the value as a long and prints it back, which drops leading zeros: 007 gives 7, -05
	 * gives -5, and 0 stays 0. Null and numbers beyond the long range also come back unchanged,
	 * because any Throwable from the parse is caught.
	 */
	private static String removeLeadingZeros(String val)
	{
		String str = null;
		try
		{
			str = String.valueOf(Long.parseLong(val));
		}
		catch (Throwable e)
		{
			// not a number: the value is returned as given
		}
		return ((str != null) && !"null".equals(str) ? str : val);
	}


	/**
	 * Exact, case-sensitive lookup in the sorted meetingFeatures array. A null id makes
	 * Arrays.binarySearch throw rather than return false, since the array's strings are compared
	 * with it.
	 */
	public static boolean isMeetingFeature(String featureId)
	{
		if (Arrays.binarySearch(meetingFeatures, featureId) >= 0)
			return true;
		return false;
	}


	/**
	 * meeting-feature-update - enables or disables meeting features row by row. Each row names a
	 * feature id, which must be in meetingFeatures, an optional account id, and enable. Rows are
	 * handled in order, and the first failing row stops the loop. After all rows, feature-check is
	 * sent once per distinct account touched.
	 */
	private static class MeetingFeatureUpdate extends ActionHandler
	{
		public String getName()
		{
			return "meeting-feature-update";
		}


		public int getUpdate()
		{
			return 0;
		}


		public long getAccess()
		{
			return 1L;
		}


		public String getModuleId()
		{
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Set<String> accountIds = new TreeSet<String>();
			for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();)
			{
				// Each row from getRows must be an ActionRequest, as it is cast to one to read its
				// own parameters.
				ActionRequest curRequest = (ActionRequest)i.next();
				Id accountId = (curRequest.contains(Account.ID) ? curRequest.getId(Account.ID) : ctx.getAccount());
				// Account ids are collected as strings in a TreeSet. Two rows for one account
				// cause one feature-check, and accounts are processed in string order, e.g. 10
				// before 7.
				accountIds.add(String.valueOf(accountId.getDatabaseId()));
				String featureId = curRequest.getString(AccountFeature.FEATURE_ID);
				if (!isMeetingFeature(featureId))
					throw new StatusException.Invalid.IllegalOperation(featureId, 0);

				AccountFeature feature = new AccountFeature(accountId, featureId);
				try
				{
					// When MODIFY fails, a limited admin gets a second chance. compliance as the
					// outer request's feature-name is checked against COMPLIANCE on the feature;
					// login-same-as-email in the outer request is checked against
					// CHANGE_LOGIN_PW_POLICY on the caller's account. A failing second check
					// throws its own error. With neither parameter present, the original MODIFY
					// error is rethrown.
					ctx.checkPermissions(Context.Perm.MODIFY, feature);
				}
				catch (Exception e)
				{
					if (!ctx.isLimitedAdmin())
						throw e;

					boolean hasPerms = false;
					if (req.contains("feature-name") && "compliance".equals(req.getString("feature-name")))
					{
						ctx.checkPermissions(Context.Perm.COMPLIANCE, feature);
						hasPerms = true;
					}
					if (req.contains(FieldName.AF_LOGIN_SAME_AS_EMAIL))
					{
						ctx.checkPermissions(Context.Perm.CHANGE_LOGIN_PW_POLICY, ctx.getAccount());
						hasPerms = true;
					}

					if (!hasPerms)
						throw e;
				}

				// Enabling deletes the feature row; disabling writes one from the context's date
				// to AclQuota.QUOTA_END_DATE. enable is read from the row, not from the outer
				// request.
				boolean enable = curRequest.getBoolean("enable");
				if (enable)
				{
					logger.info("Enabling feature: acl-id = " + feature.getString(AccountFeature.ID) + "; feature-id = " + feature.getString(AccountFeature.FEATURE_ID));
					ctx.delete(feature);
					continue;
				}
				logger.info("Disabling feature: acl-id = " + feature.getString(AccountFeature.ID) + "; feature-id = " + feature.getString(AccountFeature.FEATURE_ID));
				feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
				feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
				ctx.update(feature);
			}

			// Hosts are told only after every row is written, so each account gets one
			// feature-check covering all of its changes.
			applyFeatures(ctx, accountIds);
		}
	}


	/**
	 * forced-recordings-info - reports whether forced recordings are on server-wide, as text true
	 * or false (the inverse of meetingForcedRecordingsDisabled). It adds the account's
	 * forced-archives tree when the tree exists and the caller may view it.
	 */
	private static class ForcedRecordingsInfo extends ActionHandler
	{
		public String getName()
		{
			return "forced-recordings-info";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 5L;
		}


		public String getModuleId()
		{
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());

			final String meetingForcedRecordingsEnabledString = String.valueOf(!ConfigProperty.meetingForcedRecordingsDisabled);
			// An anonymous Response writes a single text element; the string is captured as final
			// so the inner class can use it.
			resp.add("forced-recordings-enabled", new ActionResponse.Response()
			{
				public void parse(DocumentHandler dh, String name)
					throws Exception
				{
					dh.startElement("forced-recordings-enabled", ActionResponse.Atts.NONE);
					dh.characters(meetingForcedRecordingsEnabledString.toCharArray(), 0, meetingForcedRecordingsEnabledString.length());
					dh.endElement("forced-recordings-enabled");
				}
			});

			try
			{
				// Only these two status types are absorbed. Any other exception from the lookup or
				// the check still fails the whole action, after the enabled element was already
				// added.
				Row forcedRecordingTree = ScoManager.getTreeByType(ctx, Tree.TYPE_FORCED_ARCHIVES, accountId);
				ctx.checkPermissions(Context.Perm.VIEW, forcedRecordingTree.getId(Tree.ID));
				resp.add("forced-recordings-tree", forcedRecordingTree);
			}
			catch (StatusException.NoData | StatusException.NoAccess e)
			{
				// no tree or no access to it: the tree is left out of the response
			}
		}
	}


	/**
	 * invitee-presence-info - returns one element holding true or false, the inverse of
	 * ConfigProperty.meetingInviteePresenceDisabled. The request and the account play no part.
	 */
	private static class InviteePresenceInfo extends ActionHandler
	{
		public String getName()
		{
			return "invitee-presence-info";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 5L;
		}


		public String getModuleId()
		{
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			final String meetingInviteePresenceEnabledString = String.valueOf(!ConfigProperty.meetingInviteePresenceDisabled);
			resp.add("invitee-presence-enabled", new ActionResponse.Response()
			{
				public void parse(DocumentHandler dh, String name)
					throws Exception
				{
					dh.startElement("invitee-presence-enabled", ActionResponse.Atts.NONE);
					dh.characters(meetingInviteePresenceEnabledString.toCharArray(), 0, meetingInviteePresenceEnabledString.length());
					dh.endElement("invitee-presence-enabled");
				}
			});
		}
	}


	/**
	 * meeting-disclaimer-info - rebuilds the stored recording disclaimer from up to six account
	 * fields named recording-disclaimer-message-on-part1 to part6. It returns the result either
	 * parsed as XML or as one CDATA block.
	 */
	private static class MeetingDisclaimerInfo extends ActionHandler
	{
		public String getName()
		{
			return "meeting-disclaimer-info";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 1L;
		}


		public String getModuleId()
		{
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount());
			// All of the account's AclField rows are fetched and then filtered here by name
			// prefix; fields with other names are ignored.
			Rows accountFields = ctx.fetchRows(new AclField(accountId));
			final int partCount = 6;
			String disclaimer[] = new String[partCount];

			boolean parse = req.contains("parse-xml") ? req.getBoolean("parse-xml") : false;
			for (Iterator<Row> accountFieldsIterator = accountFields.iterator(); accountFieldsIterator.hasNext();)
			{
				Row accountField = accountFieldsIterator.next();
				String fieldName = accountField.getString(AclField.FIELD_ID);
				String value = accountField.getString(AclField.VALUE);
				if (fieldName.startsWith("recording-disclaimer-message-on-part"))
				{
					// The suffix after the prefix is the 1-based part number, e.g. ...part3 fills
					// slot 2. Numbers above six are skipped, and the suffix is expected to be a
					// whole number from 1 upwards.
					int partNumber = Integer.parseInt(fieldName.substring("recording-disclaimer-message-on-part".length()));
					if (partNumber <= partCount)
					{
						disclaimer[partNumber - 1] = value;
					}
				}
			}

			// Nothing is returned unless part 1 exists. Missing later parts are left out when
			// joining, so parts 1 and 3 give part1 followed directly by part3.
			if (disclaimer[0] != null)
			{
				StringBuilder disclaimerOnStringBuilder = new StringBuilder();
				for (String disclaimerPart : disclaimer)
				{
					if (disclaimerPart != null)
					{
						disclaimerOnStringBuilder.append(disclaimerPart);
					}
				}
				String disclaimerOnString = "<disclaimer>" + disclaimerOnStringBuilder.toString() + "</disclaimer>";
				Element disclaimerElement = null;

				// The joined text is parsed only with parse-xml=true, wrapped in a disclaimer root
				// so markup inside it becomes child nodes. A JDOMException leaves the element null
				// and the CDATA form is used; other parser errors propagate.
				if (parse)
				{
					try
					{
						InputSource input = new InputSource(new ByteArrayInputStream(disclaimerOnString.getBytes("utf-8")));
						input.setEncoding("utf-8");
						// The root is detached from the parsed Document because a JDOM element can
						// have only one parent, and it is handed to the response on its own.
						disclaimerElement = (Element)SAXParserFactory.getSAXBuilder().build(input).getRootElement().detach();
					}
					catch (JDOMException e)
					{
						// not well-formed: falls back to CDATA below
					}
				}
				if (disclaimerElement == null)
				{
					disclaimerElement = new Element("disclaimer");
					// The CDATA holds the joined text without the wrapper tags, so the outer
					// element is the only disclaimer tag in the reply.
					disclaimerElement.addContent(new CDATA(disclaimerOnStringBuilder.toString()));
				}
				resp.add(disclaimerElement);
			}
		}
	}


	/**
	 * meeting-disclaimer-preview - echoes a proposed disclaimer of 1 to 1500 characters as XML,
	 * the way meeting-disclaimer-info does with parse-xml. Nothing is read or stored.
	 */
	private static class MeetingDisclaimerPreview extends ActionHandler
	{
		public String getName()
		{
			return "meeting-disclaimer-preview";
		}


		public int getUpdate()
		{
			return 1;
		}


		public long getAccess()
		{
			return 5L;
		}


		public String getModuleId()
		{
			return "ACCOUNT";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			String previewDisclaimer = req.getString("disclaimer");
			if (previewDisclaimer == null)
				throw new StatusException.Invalid.Missing("disclaimer", 0);

			// Length counts Java chars. An empty string is a Range error, while Missing is kept
			// for an absent parameter.
			if (previewDisclaimer.length() == 0 || previewDisclaimer.length() > 1500)
				throw new StatusException.Invalid.Range("disclaimer", 0, 1, 1500);

			String disclaimerString = "<disclaimer-preview>" + previewDisclaimer + "</disclaimer-preview>";
			Element previewDisclaimerElement = null;
			try
			{
				InputSource input = new InputSource(new ByteArrayInputStream(disclaimerString.getBytes("utf-8")));
				input.setEncoding("utf-8");
				previewDisclaimerElement = (Element)SAXParserFactory.getSAXBuilder().build(input).getRootElement().detach();
			}
			catch (JDOMException je)
			{
				// Text that is not well-formed once wrapped, e.g. an unclosed <b>, is returned as
				// CDATA instead of failing.
				previewDisclaimerElement = new Element("disclaimer-preview");
				previewDisclaimerElement.addContent(new CDATA(previewDisclaimer));
			}
			resp.add(previewDisclaimerElement);
		}
	}

    /**
     * meeting-disclaimer-update - validates a new recording disclaimer and stores it, split into
     * 250-character parts, in the account fields that meeting-disclaimer-info reads back.
     */
    private static class MeetingDisclaimerUpdate extends ActionHandler
    {
        public String getName() { return "meeting-disclaimer-update"; }
        public int    getUpdate() { return 0; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id accountId =  req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

            //Allow for LIMITED_ADMIN here as well since they can also set the DEFAULT compliance settings by default.
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            } catch (Exception e) {
                // only a limited admin asking for the compliance feature gets a second check
                if ((ctx.isLimitedAdmin() && req.contains("feature-name") && "compliance".equals(req.getString("feature-name")))) {
                    ctx.checkPermissions(Context.Perm.COMPLIANCE, accountId);
                } else {
                    throw e;
                }
            }

            // Whether the disclaimer is on decides whether an empty text is allowed. A request
            // override key wins. Otherwise the disclaimer counts as on only when the account has
            // no FEATURE_ARCHIVE_DISCLAIMER row.
            boolean enableDisclaimer = false;

            // check if disclaimer enable override is set in the request
            if (req.contains("feature-id=fid-meeting-disclaimer,enable")) {
                // The parameter name is the whole literal string, comma and equals sign included.
                enableDisclaimer = req.getBoolean("feature-id=fid-meeting-disclaimer,enable");
            } else { // if not, then check whether the disclaimer feature is enabled or not
                AccountFeature disclaimerFeature = new AccountFeature(accountId, AccountFeature.FEATURE_ARCHIVE_DISCLAIMER);
                try {
                    ctx.fetch(disclaimerFeature);
                } catch(StatusException.NoData nde) { // will be disabled if no data
                    enableDisclaimer = true;
                }
            }

            int partCount = 6;
            String[] disclaimer = new String[partCount];

            // the disclaimer is stored split into parts
            AclField field = new AclField();
            field.set(AclField.ID, accountId);

            String disclaimerString = req.contains("disclaimer") ? req.getString("disclaimer") : null;

            // A text over 1500 chars fails. The reported minimum is 1 when the disclaimer is on
            // and 0 when it is off, matching the next check, which rejects an empty text only
            // while the disclaimer is on.
            if(disclaimerString != null && disclaimerString.length() > 1500)
            {
                throw new StatusException.Invalid.Range("disclaimer", 0, (enableDisclaimer ? 1 : 0), 1500);
            }

            if(enableDisclaimer && disclaimerString != null && disclaimerString.length() == 0)
            {
                throw new StatusException.Invalid.Range("disclaimer", 0, 1, 1500);
            }

            // validate disclaimer string for any script tags
            if(disclaimerString != null && (disclaimerString.contains("</script>") || disclaimerString.contains("<script")))
            {
                throw new StatusException.Invalid.Format("disclaimer", 0);
            }


            // With no disclaimer parameter nothing is written, and the stored parts stay as they
            // were. The loop cuts 250-char pieces while more than 250 remain: a 600-char text
            // gives parts of 250, 250 and 100, and exactly 500 gives two full parts. The 1500
            // limit keeps the count within the six slots.
            if(disclaimerString != null)
            {
                // add disclaimer to parts
                int partNumber = 0;
                while(disclaimerString.length() > 250)
                {
                    disclaimer[partNumber] = disclaimerString.substring(0, 250);
                    disclaimerString = disclaimerString.substring(250);
                    partNumber++;
                }
                disclaimer[partNumber] = disclaimerString;

                // update parts in db
                for (int partCounter=0; partCounter<partCount; partCounter++){
                    // All six part names are visited: parts with text are written and the rest are
                    // deleted, so a shorter disclaimer removes the tail of a longer earlier one.
                    // The same field object is reused, with its name replaced each time.
                    field.set(AclField.FIELD_ID, "recording-disclaimer-message-on-part" + (partCounter+1));

                    // remove from db if part is null
                    if(disclaimer[partCounter] != null) {
                        field.set(AclField.VALUE, disclaimer[partCounter]);
                        ctx.update(field);
                    } else {
                        ctx.delete(field);
                    }
                }
            }
        }
    }

    /**
     * account-author-permissions-update - resets who holds AUTHOR rights on the account. It
     * removes existing author entries, the limited admins' author bit and the admins' combined
     * admin-author level. Then it either grants author to the principals listed when
     * set-permissions is true, or restores the default groups for the enabled features.
     */
    private static class AccountAuthorPermissionsUpdate extends ActionHandler
    {
        public String getName() { return "account-author-permissions-update"; }
        public int    getUpdate() { return 0; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

            try {
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            } catch (Exception e) {
                if ((ctx.isLimitedAdmin() && req.contains("feature-name") && "compliance".equals(req.getString("feature-name")))) {
                    ctx.checkPermissions(Context.Perm.COMPLIANCE, accountId);
                } else {
                    throw e;
                }
            }

            Id[] principalsToIgnore = null;

            try{

                // The authors group, when found, is passed as the one principal the delete leaves
                // alone. Any StatusException from the lookup leaves the array null, and the delete
                // gets null.
                Row authosrGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_AUTHORS, accountId);
                principalsToIgnore = new Id[1];
                principalsToIgnore[0] = authosrGroup.getId(Principal.ID);
            } catch(StatusException ex){
                // do nothing
            }

            // remove current author permissions
            PermissionManager.deletePermissionsByPermissionId(ctx, AclEntry.AUTHOR, accountId, principalsToIgnore);

            // update LA perms if required
            Row limitedAdminsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS_LIMITED, accountId);
            long limitedAdminPermissions = PrincipalManager.getLimitedAdminPermissions(ctx);
            // 0x80000 is the bit this handler sets for the limited admins group when that group is
            // picked. The subtraction runs only when the bit is set, so it clears just that bit,
            // e.g. 0x80003 becomes 0x3.
            if((limitedAdminPermissions & 0x80000L ) > 0 ){
                PrincipalManager.updateLimitedAdministratorPermissions(ctx, limitedAdminPermissions - 0x80000L);
            }

            // update admin perms if required
            Row adminsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS, accountId);
            AclEntry entry = new AclEntry();
            entry.set(AclEntry.ID, accountId);
            entry.set(AclEntry.PRINCIPAL_ID, adminsGroup.getId(Principal.ID));
            try {
                Row entryInfo = ctx.fetch(entry);
                // The admins group's entry is lowered from ADMIN_AUTHOR to ADMIN, so the branches
                // below start from plain ADMIN. A missing entry is ignored.
                if(entryInfo.getString(AclEntry.PERMISSION).equals(AclEntry.ADMIN_AUTHOR)){
                    entry.set(AclEntry.PERMISSION, AclEntry.ADMIN);
                    ctx.update(entry);
                }
            } catch (StatusException.NoData d) {
                //data doesn't exist.
            }

            if (req.contains("set-permissions") && req.getBoolean("set-permissions")) {

                // Takes every principal-id value of the request, as the raw string array of the
                // parameter map. With none given, no author rights are granted.
                String[] principals = req.getMap().get(Principal.ID);
                if(principals != null){

                    for(String principalId : principals){

                        AclEntry newEntry = new AclEntry();
                        newEntry.set(AclEntry.ID, accountId);
                        newEntry.set(AclEntry.PRINCIPAL_ID, principalId);
                        try{
                            // An existing entry is changed only for the two admin groups: the
                            // admins group at ADMIN becomes ADMIN_AUTHOR, and the limited admins
                            // group gets the author bit in the limited-admin permissions. Any
                            // other principal that already holds an entry fails the action with
                            // InternalError. A principal with no entry gets a new AUTHOR entry.
                            Row permissionInfo = ctx.fetch(newEntry);
                            //set permissions to admin+author in case of Administrators group
                            if(principalId.equals(adminsGroup.getString(Principal.ID)) && permissionInfo.getString(AclEntry.PERMISSION).equals(AclEntry.ADMIN)){
                                newEntry.set(AclEntry.PERMISSION, AclEntry.ADMIN_AUTHOR);
                                ctx.update(newEntry);
                            }else if(principalId.equals(limitedAdminsGroup.getString(Principal.ID))){
                                limitedAdminPermissions = PrincipalManager.getLimitedAdminPermissions(ctx);
                                limitedAdminPermissions |= 0x80000L;
                                PrincipalManager.updateLimitedAdministratorPermissions(ctx, limitedAdminPermissions);
                            }else{
                                throw new StatusException.InternalError(new Exception("AccountManager: Unable to set author permissions for selected groups"));
                            }
                        } catch(StatusException.NoData d){
                        //incase of entry deosn't exist then add
                        newEntry.set(AclEntry.PERMISSION, AclEntry.AUTHOR);
                        ctx.update(newEntry);
                        }
                    }
                }
            } else {

                // Default restore: the account's disabled feature ids decide which groups get
                // AUTHOR. E.g. with training disabled, the course and named VC managers groups are
                // left out, while the authors and meeting managers groups are granted.
                Rows rows = AccountDAL.getDisabledFeatures(ctx, accountId);

                Set<String> disabledFeatures = new HashSet<String>();
                Iterator<Row> iter = rows.iterator();
                while(iter.hasNext()) {
                    Row row =  iter.next();
                    disabledFeatures.add(row.getString("feature-id"));
                }

                Row authorsGroup;
                if(!disabledFeatures.contains(AccountFeature.FEATURE_PRESENTATION)) {
                    authorsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_AUTHORS, accountId);
                    AclEntry newEntry = new AclEntry();
                    newEntry.set(AclEntry.ID, accountId);
                    newEntry.set(AclEntry.PERMISSION, AclEntry.AUTHOR);
                    newEntry.set(AclEntry.PRINCIPAL_ID, authorsGroup.getId(Principal.ID));
                    ctx.update(newEntry);
                }

                Row courseManagersGroup, namedVCManagersGroup;
                if(!disabledFeatures.contains(AccountFeature.FEATURE_TRAINING)) {
                    courseManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_COURSE_ADMINS, accountId);
                    AclEntry newEntry = new AclEntry();
                    newEntry.set(AclEntry.ID, accountId);
                    newEntry.set(AclEntry.PERMISSION, AclEntry.AUTHOR);
                    newEntry.set(AclEntry.PRINCIPAL_ID, courseManagersGroup.getId(Principal.ID));
                    ctx.update(newEntry);

                    try{
                        namedVCManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_NAMED_VC_ADMINS, accountId);
                        newEntry = new AclEntry();
                        newEntry.set(AclEntry.ID, accountId);
                        newEntry.set(AclEntry.PERMISSION, AclEntry.AUTHOR);
                        newEntry.set(AclEntry.PRINCIPAL_ID, namedVCManagersGroup.getId(Principal.ID));
                        ctx.update(newEntry);
                    } catch(StatusException.NoData nd) {
                        // not all accounts have named-vc-admin group.
                    }
                }

                Row meetingManagersGroup;
                if (!disabledFeatures.contains(AccountFeature.FEATURE_MEETINGS)) {
                    meetingManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, accountId);
                    AclEntry newEntry = new AclEntry();
                    newEntry.set(AclEntry.ID, accountId);
                    newEntry.set(AclEntry.PERMISSION, AclEntry.AUTHOR);
                    newEntry.set(AclEntry.PRINCIPAL_ID, meetingManagersGroup.getId(Principal.ID));
                    ctx.update(newEntry);
                }

            }
            // clear cached permissions
            ctx.clearPermissionCache();
        }
    }

    /**
     * account-author-permissions-info - lists the principals holding author rights on the account,
     * adding the limited admins group when its author bit is set. It also returns a
     * set-permissions flag, true when that list is not exactly the default groups for the enabled
     * features.
     */
    private static class AccountAuthorPermissionsInfo extends ActionHandler
    {
        public String getName() { return "account-author-permissions-info"; }
        public int    getUpdate() { return 1; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

            try {
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            } catch (Exception e) {
                if ((ctx.isLimitedAdmin() && req.contains("feature-name") && "compliance".equals(req.getString("feature-name")))) {
                    ctx.checkPermissions(Context.Perm.COMPLIANCE, accountId);
                } else {
                    throw e;
                }
            }

            Rows rows = AccountDAL.getDisabledFeatures(ctx, accountId);

            Set<String> disabledFeatures = new HashSet<String>();
            Iterator<Row> iter = rows.iterator();
            while(iter.hasNext()) {
                Row row = iter.next();
                disabledFeatures.add(row.getString("feature-id"));
            }

            // Principal ids from ACL entries with author rights, kept in a set so a principal with
            // several such entries counts once.
            rows = ACLDAL.getPrincipalWithAuthorPermissions(ctx, accountId);

            final Set<String> authorPrincipals = new HashSet<String>();
            Iterator<Row> iter1 = rows.iterator();
            while(iter1.hasNext()) {
                Row row = iter1.next();
                authorPrincipals.add(row.getString("principal-id"));
            }
            long limitedAdminPermissions = PrincipalManager.getLimitedAdminPermissions(ctx);
            if((limitedAdminPermissions & 0x80000L ) > 0 ){
                Row limitedAdminsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS_LIMITED, accountId);
                authorPrincipals.add(limitedAdminsGroup.getString(Principal.ID));
            }

            // The list is written as empty principal elements carrying only a principal-id
            // attribute. The set has no fixed order, so neither does the output.
            resp.add("permissions", new ActionResponse.Response() {

                public void parse(DocumentHandler dh, String name) throws Exception
                {
                    dh.startElement("permissions", ActionResponse.Atts.NONE);
                    for(String authorPrincipal : authorPrincipals){
                        dh.startElement("principal", new ActionResponse.Atts(new String[] {Principal.ID}, new String[] {authorPrincipal}));
                        dh.endElement("principal");
                    }
                    dh.endElement("permissions");
                }
            });

            boolean setPermissions = false;
            // expectedAuthors counts feature areas: one each for presentation, training and
            // meetings when not disabled, even though training can need two groups. E.g. with all
            // three on, no named VC group, and exactly the authors, course and live managers
            // groups holding author, the count is 3 of 3 and the flag is false; the limited admins
            // bit on top makes 4 and true.
            int expectedAuthors = 0;

            if(!disabledFeatures.contains(AccountFeature.FEATURE_PRESENTATION)) {
                expectedAuthors++;
                Row authosrGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_AUTHORS, accountId);
                if(!authorPrincipals.contains(authosrGroup.getString(Principal.ID))){
                    setPermissions = true;
                }
            }

            if(!disabledFeatures.contains(AccountFeature.FEATURE_TRAINING)) {
                expectedAuthors++;
                Row courseManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_COURSE_ADMINS, accountId);
                Row namedVCManagersGroup = null;
                try {
                    namedVCManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_NAMED_VC_ADMINS, accountId);
                } catch(StatusException.NoData nd) {
                    // not all accounts have named-vc-admin group.
                }
                if(namedVCManagersGroup != null) {
                    if(!authorPrincipals.contains(courseManagersGroup.getString(Principal.ID)) || !authorPrincipals.contains(namedVCManagersGroup.getString(Principal.ID))) {
                        setPermissions = true;
                    }
                } else  if(!authorPrincipals.contains(courseManagersGroup.getString(Principal.ID))) {
                    setPermissions = true;
                }
            }

            if(!disabledFeatures.contains(AccountFeature.FEATURE_MEETINGS)) {
                expectedAuthors++;
                Row meetingManagersGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, accountId);
                if(!authorPrincipals.contains(meetingManagersGroup.getString(Principal.ID))){
                    setPermissions = true;
                }
            }

            // for any mismatch in count, desired results are achieved when we update the array - since same kind of call will be made to set author permissions api
            if(!setPermissions && authorPrincipals.size() != expectedAuthors) {
                setPermissions = true;
            }

            final String setPermissionString = String.valueOf(setPermissions);

            resp.add("set-permissions", new ActionResponse.Response() {

                public void parse(DocumentHandler dh, String name) throws Exception
                {
                    dh.startElement("set-permissions", ActionResponse.Atts.NONE);
                    dh.characters(setPermissionString.toCharArray(), 0, setPermissionString.length());
                    dh.endElement("set-permissions");
                }
            });

        }
    }

    /**
     * Both tree helpers call AccountDAL.listAccountTrees. This one passes a null type and returns
     * the rows as given; getAccountTree passes a type and returns the current row of the result.
     */
    public static Rows listAccountTrees(Context ctx, Id accountId) throws Exception {
        return AccountDAL.listAccountTrees(ctx, accountId, null);
    }

    public static Row getAccountTree(Context ctx, Id accountId, String type) throws Exception {
        return AccountDAL.listAccountTrees(ctx, accountId, type).getRow();
    }

    /**
     * acl-multi-field-update - adds a value to a multi-value account field, or updates one when an
     * id is given, refusing a new value that already exists for the same field. Callers who fail
     * MODIFY may still go on as limited admins with CHARGEBACKS, or when isMeetingHost is true for
     * them.
     */
    private static class AclMultiFieldUpdate extends ActionHandler
    {
        public String getName() { return "acl-multi-field-update"; }
        public int    getUpdate() { return 0; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id accountId = req.contains("account-id") ? req.getId("account-id") : ctx.getAccount();
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            } catch (Exception e) {
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(Context.Perm.CHARGEBACKS, accountId);
                } else if (!isMeetingHost(ctx, accountId, ctx.getUser())) {
                    throw e;
                }
            }
            if (!req.contains(AclMultiField.ACL_ID)) { //default acl-id
                // Without acl-id, the row is tied to the caller's own account database id, not to
                // the account-id the permission check used.
                req.set(AclMultiField.ACL_ID, ctx.getAccount().getDatabaseId());
            } else {
                long testAclMultFieldId = req.getLong(AclMultiField.ACL_ID);
            }

            String testFieldId = req.getString(AclMultiField.FIELD_ID);
            String testValue = req.getString(AclMultiField.VALUE);

            //create a record
            AclMultiField field = new AclMultiField(req);

            //now decide if we we have and ID (update) or not (insert)
            if (req.contains(AclMultiField.ID)) { //update
                field.set(AclMultiField.ID, req.getString(AclMultiField.ID));
            } else {
                //Validation against DUPLICATE
                ActionRequest r1 = new ActionRequest(new HashMap(), ctx);
                // A fresh request carries only filter-field-id, so the Filter matches just this
                // field and ignores other parameters of the incoming request.
                r1.set("filter-field-id",
                    req.getString(AclMultiField.FIELD_ID));
                if (AccountDAL.isExistingAclMultiField(
                        ctx, accountId, new Filter(r1), req.getString(AclMultiField.VALUE))) {
                    throw new StatusException.Invalid.Duplicate("value", 1);
                }

                field.set(AclMultiField.ID, ctx.getNextId());
            }
            ctx.update(field);
            resp.add("acl-multi-field", field);
        }
    }

    /**
     * acl-multi-field-delete - marks the listed multi-field values disabled rather than removing
     * them, after a MODIFY check on the caller's own account.
     */
    private static class AclMultiFieldDelete extends ActionHandler
    {
        public String getName() { return "acl-multi-field-delete"; }
        public int    getUpdate() { return 0; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACL"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());

            for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                Row row = i.next();

                if (!row.contains(AclMultiField.ID)) {
                   // The loop stops at the first row without an id, so rows after it are not
                   // processed.
                   break;
                }

                AclMultiField field = new AclMultiField();

                field.set(AclMultiField.ID, row.getId(AclMultiField.ID));

                // acl-id, when sent, is read from the outer request and applies to every row; rows
                // cannot name their own.
                if (!req.contains(AclMultiField.ACL_ID)) {
                    // Should still be safe if we use our current account. Trying
                    // to delete a multifield value from a different account would
                    // just be rejected due to not finding the field value.
                    field.set(AclMultiField.ACL_ID, ctx.getAccount());
                } else {
                    field.set(AclMultiField.ACL_ID, req.getId(AclMultiField.ACL_ID));
                }

                field.set(AclMultiField.FIELD_ID, row.getId(AclMultiField.FIELD_ID));
                field.set(AclMultiField.DISABLED, true);
                ctx.update(field);
            }
       }
    }

    /**
     * Tests membership of the account's group of type 6. Any exception, including a missing group,
     * is logged and gives false, so this method never throws.
     */
    public static boolean isMeetingHost(Context ctx, Id accountId, Id user) {
        boolean isHost = false;

        try {
            Row group = PrincipalManager.getGroupByType(ctx, "6", accountId);
            isHost = PrincipalManager.isMemberOf(ctx, user, group.getId(Principal.ID));
        } catch (Exception e ) {
            logger.warn("isMeetingHost threw exception. Defaulting to false.");
        }

        return isHost;
    }

    /**
     * acl-multi-field-list - lists the multi-field values of an account. With field-id-required,
     * it instead resolves one specific value named in the request rows and fails when that value
     * does not resolve to exactly one row.
     */
    private static class AclMultiFieldList extends ActionHandler
    {
        public String getName() { return "acl-multi-field-list"; }
        public int    getUpdate() { return 1; }
        public long    getAccess() { return 1L;  }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (ctx.isLoginRequired() && !ctx.isLoggedIn()) {
                logger.error("A valid user session is required for this call.");
                throw new StatusException.NoAccess.NoLogin();
            }

            // if account-id is specified, or else defaulted to current
            // account-id passed as filter also.
            Id accountId = req.contains("account-id") ? req.getId("account-id") : ctx.getAccount();
            // filter-acl-id is forced into the request so the general list below is limited to
            // this account; the single-value lookup builds its own filter and does not use it.
            req.set("filter-acl-id", accountId);
            if (req.contains("field-id-required") && req.getString("field-id-required").length()>0)
            {
                String field = req.getString("field-id-required");
                Rows rows = null;

                for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                    Row row1 = i.next();
                    String name = row1.getString(AclField.FIELD_ID);
                    // Only the first row whose field-id equals the required field is acted on. Its
                    // value is the id to look up, and an empty value counts as not found. If no
                    // row matches, the general list is returned instead.
                    if (name!=null && name.equals(field)) {
                        ActionRequest ar = new ActionRequest(new HashMap(), ctx);
                        String value = row1.getString(AclField.VALUE);
                        ar.set("filter-df-id", value);
                        ar.set("filter-field-id", name);
                        rows = (value.equals("") ? null : AccountDAL.getAclMultiFieldList(ctx, new Filter(ar)));
                        if (rows!=null && rows.rowCount()==1) {
                            resp.add("acl-multi-field-list", rows);
                            return;
                        } else {
                            if (req.contains("filter-field-id")) {
                                req.remove("filter-field-id");
                            }
                            // Any result other than exactly one row, whether zero or several, is a
                            // NoSuchItem error on the field name.
                            throw new StatusException.Invalid.NoSuchItem(name, 4);
                        }
                    }
                }
            }

            // The Filter is built from the whole request, so filter parameters the client sent
            // apply along with the forced acl id.
            Rows rows = AccountDAL.getAclMultiFieldList(ctx, new Filter(req));
            resp.add("acl-multi-field-list", "acl-multi-field", rows);
        }
    }

    /**
     * chargebacks-settings-update - stores the account's chargebacks choice in AF_CHARGEBACKS as
     * its most specific option. The chosen company or cost-center value and the overage allocation
     * settings are written into account fields first.
     */
    private static class ChargebacksSettingsUpdate extends ActionHandler {
        public String  getName()         { return "chargebacks-settings-update"; }
        public int     getUpdate()       { return 0; }
        public long    getAccess()       { return 1L; }
        public String getModuleId() {
            return "ACCOUNT";
        }

        public void    execute( Context ctx,
                                ActionRequest req,
                                ActionResponse resp )
            throws Exception
        {
            // Chargebacks can be updated for your own or (in
            // principle) another account. Find out the one for which
            // the change is being made.

            Id accountId;

            if (req.contains("account-id")) {
                accountId = req.getId("account-id");
            } else {
                accountId = ctx.getAccount();
            }

            // check with the authorization module that the user can
            // update account information.
            //
            try
            {
                ctx.checkPermissions( Context.Perm.MODIFY, accountId );
            }
            catch ( Exception ex )
            {
                if ( !ctx.isLimitedAdmin() )
                    throw ex;

                // Limited admins who fail MODIFY are judged by CHARGEBACKS; everyone else gets the
                // MODIFY error.
                ctx.checkPermissions( Context.Perm.CHARGEBACKS, accountId );
            }



            // The supplied values need to be validated for
            // correctness. The overall settings is a hierarchical
            // setting, and therefore if the setting indicated that
            // chargebacks are disabled or enabled per meeting, then
            // the other settings are ignored.
            //
            String  chargebacksValue, primaryOption, secondaryOption;

            chargebacksValue = req.getString( "chargebacks-setting" );
            primaryOption    = null;
            secondaryOption  = null;

            // enabled is read only when the setting is something other than disabled or
            // enabled-per-meeting.
            if ( !"disabled".equals( chargebacksValue ) &&
                 !"enabled-per-meeting".equals( chargebacksValue ) )
            {
                primaryOption = req.getString( "enabled" );
            }

            if ( primaryOption != null &&
                 !"to-meeting-host".equals( primaryOption ) &&
                 !"to-each-attendee".equals( primaryOption ) )
            {
                // Any enabled value other than the host or each-attendee choices needs a
                // data-field-id naming the field to charge by.
                secondaryOption = req.getString( "data-field-id" );

                if ( secondaryOption == null || secondaryOption.length() == 0 )
                    throw new StatusException.Invalid.Missing( "data-field-id", 0 );

                // also if this is a valid option, then store this
                // setting in the acl-field table
                //
                ActionRequest  updateReq;

                updateReq = new ActionRequest( new HashMap(), ctx );

                updateReq.set( AclField.ID, accountId.getDatabaseId() );

                // Only AF_AD_COMPANY selects the company field; any other data-field-id is treated
                // as the cost center. The request's value for the chosen field is written through
                // acl-field-update, whose response is not inspected.
                if ( FieldName.AF_AD_COMPANY.equals( secondaryOption ) )
                {
                    updateReq.set( AclField.FIELD_ID, FieldName.AF_AD_COMPANY );
                    updateReq.set( AclField.VALUE,    req.getString( FieldName.AF_AD_COMPANY ) );
                }
                else
                {
                    updateReq.set( AclField.FIELD_ID, FieldName.AF_AD_COST_CENTER );
                    updateReq.set( AclField.VALUE,    req.getString( FieldName.AF_AD_COST_CENTER ) );
                }

                ctx.dispatch( "acl-field-update", updateReq, new ActionResponse() );
            }

            // Set the overage allocation settings before the
            // chargebacks setting.
            if ( !"disabled".equals( chargebacksValue )
                 && req.contains( "overage-allocation-scheme" ) ) {
                // The scheme must be divide or particular-cost-center. overage-allocation-to-id is
                // stored only when sent, and is not removed when missing.
                String overageAllocationScheme = req.getString( "overage-allocation-scheme" );

                if ( !"divide".equals( overageAllocationScheme )
                     && !"particular-cost-center".equals( overageAllocationScheme ) ) {
                    throw new StatusException.Invalid.Format( "overage-allocation-scheme", 0 );
                }
                AclField aclField;
                {
                    aclField = new AclField( accountId );

                    aclField.set( AclField.FIELD_ID, FieldName.AF_OVERAGE_ALLOCATION_SCHEME );
                    aclField.set( AclField.VALUE, overageAllocationScheme );

                    ctx.update( aclField );
                }
                if ( req.contains( "overage-allocation-to-id" ) ) {
                    AclField aclField2;
                    {
                        aclField2 = new AclField( accountId );

                        aclField2.set( AclField.FIELD_ID, FieldName.AF_OVERAGE_ALLOCATED_TO );
                        aclField2.set( AclField.VALUE, req.getString( "overage-allocation-to-id" ) );

                        ctx.update( aclField2 );
                    }
                }
            }


            // The most specific option given is the one stored as
            // the chargebacks setting.
            //
            String settingToSave;

            // E.g. disabled saves disabled; enabled with to-meeting-host saves to-meeting-host.
            // Enabled with a data field, and data-field-id set to the cost-center field name,
            // saves that field name, which chargebacks-settings reads back as a data-field
            // setting.
            if ( primaryOption == null )
            {
                settingToSave = chargebacksValue;
            } else if ( secondaryOption == null ) {
                settingToSave = primaryOption;
            } else if ( primaryOption != null && secondaryOption != null ) {
                settingToSave = secondaryOption;
            }
            else
            {
                throw new StatusException.Invalid.NoSuchItem(FieldName.AF_CHARGEBACKS, 5);
            }

            ActionRequest  updateReq;

            updateReq = new ActionRequest( new HashMap(), ctx );

            updateReq.set( AclField.ID, accountId.getDatabaseId() );
            updateReq.set( AclField.FIELD_ID, FieldName.AF_CHARGEBACKS );
            updateReq.set( AclField.VALUE, settingToSave );

            // Written through the acl-field-update action with a throwaway response, like the data
            // field value above.
            ctx.dispatch( "acl-field-update", updateReq, new ActionResponse() );
        }
    }  // ChargebacksSettingsUpdate



    /**
     * chargebacks-settings - reads back what chargebacks-settings-update stored. A stored field
     * name is expanded into enabled=data-field-id with the field's value and display name, and the
     * overage allocation scheme is added.
     */
    private static class ChargebacksSettings extends ActionHandler {
        public String  getName()         { return "chargebacks-settings"; }
        public int     getUpdate()       { return 1; }
        public long    getAccess()       { return 1L; }

        public String getModuleId() {
            return "ACCOUNT";
        }

        public void    execute( Context ctx,
                                ActionRequest req,
                                ActionResponse resp )
            throws Exception
        {
            Id              accountId;

            // Chargebacks settings can be read for your own or (in
            // principle) another account. If we are not requested
            // explicitly what we are to return, then use the account
            // of the current principal.
            //
            if (req.contains("account-id")) {
                accountId = req.getId("account-id");
            } else {
                accountId = ctx.getAccount();
            }

            // internal dispatch to get the info
            //
            ActionResponse resp2 = new ActionResponse();
            ActionRequest  req2;

            req2 = new ActionRequest( new HashMap(), ctx );
            req2.set( "filter-field-id", FieldName.AF_CHARGEBACKS );
            req2.set( "acl-id", accountId );
            // acl-field-info is dispatched within the same context and its result map read
            // directly. The casts assume the map holds one acl-fields entry that is an array of
            // maps.
            ctx.dispatch( "acl-field-info", req2, resp2 );

            Map  info, fields, m;
            Row  row;

            info = resp2.getResultMap();
            // Any result other than exactly one key with at least one element means nothing is
            // stored, and the default disabled is returned with no overage details.
            if ( info.size() != 1 || ((Object[])info.get( "acl-fields" )).length < 1 )
            {
                // No settings in the acl-field table, return default value
                //
                row  = Row.emptyRow();
                row.set( "setting", "disabled" );
                resp.add( "chargebacks-settings", row );
                return;
            }
            fields = (Map)((Object[])info.get( "acl-fields" ))[0];

            // Retrieve the relevant options: opt1 is the account-wide
            // option, opt2 the data field it refers to and dfov the
            // data field value.
            //
            String  value, opt1, opt2, dfov;

            value = (String)fields.get( "value" );
            opt1 = null;
            opt2 = null;
            dfov = null;
            // A stored field name means the charge goes by that field: the field's value for the
            // account is looked up and the setting reported as enabled. If that value is not
            // stored, the raw field name is returned alone.
            if ( FieldName.AF_AD_COST_CENTER.equals( value ) )
            {
                resp2 = new ActionResponse();
                req2 = new ActionRequest( new HashMap(), ctx );
                req2.set( "filter-field-id", FieldName.AF_AD_COST_CENTER );
                req2.set( "acl-id", accountId );
                ctx.dispatch( "acl-field-info", req2, resp2 );

                info = resp2.getResultMap();
                if ( info.size() != 1 || ((Object[])info.get( "acl-fields" )).length < 1 )
                {
                    // No settings in the acl-field table, return the stored value
                    //
                    row  = Row.emptyRow();
                    row.set( "setting", value );
                    resp.add( "chargebacks-settings", row );
                    return;
                }
                fields = (Map)((Object[])info.get( "acl-fields" ))[0];
                opt1 = "data-field-id";
                opt2 = FieldName.AF_AD_COST_CENTER;
                dfov = (String)fields.get( "value" );
                value = "enabled";
            }
            else if ( FieldName.AF_AD_COMPANY.equals( value ) )
            {
                resp2 = new ActionResponse();
                req2 = new ActionRequest( new HashMap(), ctx );
                req2.set( "filter-field-id", FieldName.AF_AD_COMPANY );
                req2.set( "acl-id", accountId );
                ctx.dispatch( "acl-field-info", req2, resp2 );

                info = resp2.getResultMap();
                if ( info.size() != 1 || ((Object[])info.get( "acl-fields" )).length < 1 )
                {
                    // No settings in the acl-field table, return the stored value
                    //
                    row  = Row.emptyRow();
                    row.set( "setting", value );
                    resp.add( "chargebacks-settings", row );
                    return;
                }
                fields = (Map)((Object[])info.get( "acl-fields" ))[0];
                opt1 = "data-field-id";
                opt2 = FieldName.AF_AD_COMPANY;
                dfov = (String)fields.get( "value" );
                value = "enabled";
            }
            else if ( "to-meeting-host".equals( value ) ||
                      "to-each-attendee".equals( value ) )
            {
                // The host and each-attendee choices are reported as enabled, with the choice
                // under enabled. Other stored values, such as disabled or enabled-per-meeting, are
                // reported unchanged.
                opt1 = value;
                value = "enabled";
            }



            // Build the response row
            //
            row  = Row.emptyRow();
            row.set( "setting", value );

            if (opt1 != null &&
                "data-field-id".equals( opt1 ) )
            {
                row.set( "enabled", opt1 );
                row.set( "data-field-id", dfov );
                row.set( "which", opt2 );

                // Try to get the display name of the data-field-id
                //
                if ( dfov != null && dfov.length() > 0 )
                {
                    // The display name is best effort: acl-multi-field-list is asked for the
                    // value's entry, and any failure leaves data-field-name out.
                    try
                    {
                        resp2 = new ActionResponse();
                        req2 = new ActionRequest( new HashMap(), ctx );
                        req2.set( "filter-field-id", opt2 );
                        req2.set( "filter-df-id", dfov );
                        ctx.dispatch( "acl-multi-field-list", req2, resp2 );

                        info = resp2.getResultMap();
                        if ( info.size() == 1 )
                        {
                            fields = (Map)((Object[])info.get( "acl-multi-field-list" ))[0];
                            row.set( "data-field-name", (String)fields.get( "value" ) );
                        }
                    }
                    catch ( Exception ignore )
                    {
                        // It doesn't matter if we fail to get the display name
                    }
                }
            }
            else if ( opt1 != null && ( "to-meeting-host".equals( opt1 ) ||
                                        "to-each-attendee".equals( opt1 ) ) )
            {
                row.set( "enabled", opt1 );
            }


            // Get overage allocation settings.
            try {
                AclField aclField;

                aclField = new AclField( accountId );
                aclField.set( AclField.FIELD_ID, FieldName.AF_OVERAGE_ALLOCATION_SCHEME );

                // A missing scheme row lands in the NoData catch below and reports divide. For
                // particular-cost-center, a missing allocated-to row lands there too, so the
                // reported scheme then becomes divide.
                Row aclFieldInfo = ctx.fetch( aclField );

                row.set( "overage-allocation-scheme", aclFieldInfo.getString( AclField.VALUE ) );


                if ( "particular-cost-center".equals(
                         aclFieldInfo.getString( AclField.VALUE ) )) {

                    AclField aclField2;

                    aclField2 = new AclField( accountId );
                    aclField2.set( AclField.FIELD_ID, FieldName.AF_OVERAGE_ALLOCATED_TO );

                    Row aclFieldInfo2 = ctx.fetch( aclField2 );

                    row.set( "overage-allocation-to-id", aclFieldInfo2.getString( AclField.VALUE ) );

                    // get the cost center name
                    try
                    {
                        resp2 = new ActionResponse();
                        req2 = new ActionRequest( new HashMap(), ctx );
                        req2.set( "filter-field-id", FieldName.AF_AD_COST_CENTER );
                        req2.set( "filter-df-id", aclFieldInfo2.getString( AclField.VALUE ) );
                        ctx.dispatch( "acl-multi-field-list", req2, resp2 );

                        info = resp2.getResultMap();
                        if ( info.size() == 1 )
                        {
                            fields = (Map)((Object[])info.get( "acl-multi-field-list" ))[0];
                            row.set( "overage-allocation-to-name", (String)fields.get( "value" ) );
                        }
                    }
                    catch ( Exception ignore )
                    {
                        // It doesn't matter if we fail to get the display name
                    }
                }
            }
            catch ( StatusException.NoData ignore )
                {
                    // If there is no overage allocation scheme stored,
                    // report the divide scheme.
                    //
                    row.set( "overage-allocation-scheme", "divide" );
                }

                // Drop the allocated-to id when the name of its cost
                // center could not be found.
                if ( !row.contains( "overage-allocation-to-name" ) &&
                     row.contains( "overage-allocation-to-id" ) ) {
                    row.remove( "overage-allocation-to-id" );
                }

            // Build the response
            //
            resp.add( "chargebacks-settings", row );

        }
    }  // ChargebacksSettings


    /**
     * account-tos-update - records a principal's acceptance or refusal of the terms of service for
     * that principal's account, updating the account's TOS row and status. Refusing also ends the
     * session.
     */
    private static class AccountTOSUpdate
        extends ActionHandler
    {
        public String  getName()         { return "account-tos-update"; }
        public int     getUpdate()       { return 1; }
        public long    getAccess()       { return 5L; }

        public String getModuleId() {
            return "ACCOUNT";
        }

        public void    execute( Context ctx,
                                ActionRequest req,
                                ActionResponse resp )
            throws Exception
        {
            Row  PrincipalRow;
            Row  AccountRow;

            // get the principal info
            //
            PrincipalRow = ctx.fetch( new Principal( req ) );
            // The account comes from the principal's row, not from the request, so the principal
            // id decides which account is changed.
            AccountRow   = ctx.fetch( new Account( PrincipalRow.getId( Principal.ACCOUNT_ID ) ) );

            // Check to see that the TOS feature is enabled for this
            // account; If the TOS feature is disabled, that's a
            // no-op
            if ( FeatureManager.isDisabled(
                     AccountRow.getId( Account.ID ),
                     AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED ) ) {
                return;
            }

            // make sure that current user has the permission to do this update
            ctx.checkPermissions( Context.Perm.MODIFY,
                                  AccountRow.getId( Account.ID ) );

            // get input param
            boolean isAccept = req.getBoolean("is-accept");

            Id  accountId = AccountRow.getId( Account.ID );
            AccountTOS  tos = new AccountTOS( accountId );

            // make sure we have a TOS record there already
            try {
                // Any exception from the lookup, not only NoData, ends the action quietly with a
                // debug log and nothing written.
                ctx.fetch( new AccountTOS( accountId ) );
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("account-tos-update API: Exception when retrieving TOS record for account " +
                                 accountId);
                }

                // without an existing TOS record there is nothing to update.
                return;
            }

            // the account's TOS status is updated as well.
            Account account = new Account( AccountRow.getId( Account.ID ) );

            // update the TOS accept date
            if (isAccept) {

                // The calendar's zone does not change the instant: getTime returns the current
                // moment either way.
                java.util.GregorianCalendar cal = new java.util.GregorianCalendar( java.util.TimeZone.getTimeZone( "UTC" ) );

                tos.set (AccountTOS.DATE_ACCEPTED, cal.getTime());

                account.set( Account.TOS_STATUS, Account.TOS_STATUS_ACCEPTED );
            } else {

                // update the TOS record to the farfar away future
                java.util.GregorianCalendar cal = new java.util.GregorianCalendar( java.util.TimeZone.getTimeZone( "UTC" ) );

                // Refusal stores 1 January 3000 00:00:00 UTC as the accepted date. The
                // milliseconds of the current time remain, as Calendar.set with six fields does
                // not clear MILLISECOND.
                cal.set( 3000, GregorianCalendar.JANUARY, 1, 0, 0, 0 );
                tos.set (AccountTOS.DATE_ACCEPTED, cal.getTime());

                // clear the session info if the user decides not to accept the TOS.
                account.set( Account.TOS_STATUS, Account.TOS_STATUS_NOT_ACCEPTED );
                // The session is invalidated before the rows are written, and the writes that
                // follow still go through this context.
                ctx.invalidateSession();
            }

            // update the TOS record
            tos.set( AccountTOS.PRINCIPAL_ID, PrincipalRow.getId( Principal.ID ) );
            // The accepted version is always the server's required version, never a value from the
            // request.
            tos.set( AccountTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion );

            ctx.update( tos );
            // The TOS row is written before the account status, both through the same context.
            ctx.update( account );
        }
    } // class AccountTOSUpdate


    /**
     * product-notification-info - returns whether product notifications are on for an account and,
     * when they are, its notification messages. Missing start and end dates are filled from the
     * server's deploy schedule.
     */
    private static class ProductNotificationInfo extends ActionHandler {

        public String  getName()         { return "product-notification-info"; }
        public int     getUpdate()       { return 1; }
        public long    getAccess()       { return 1L; }
        public String getModuleId() { return "ACCOUNT"; }

        public void    execute( Context ctx,
                                ActionRequest req,
                                ActionResponse resp )
            throws Exception
        {

            Id reqAccountId = req.contains( Account.ID ) ? req.getId( Account.ID ) : ctx.getAccount();
            Id notifId = req.contains( ProductNotification.ID ) ? req.getId( ProductNotification.ID ) : null;

            boolean localAccountOnly = req.contains("local-account-only") ? req.getBoolean("local-account-only") : false;
            Row row = null;

            // A notification id overrides the account: the account checked becomes the
            // notification's owner. An unknown id is NoSuchItem before any permission check.
            if (notifId != null) {
                try {
                    ProductNotification prouductNotif = new ProductNotification( notifId );
                    row = ctx.fetch( prouductNotif );
                }
                catch ( StatusException.NoData ignore ) {
                    throw new StatusException.Invalid.NoSuchItem( ProductNotification.ID, 4 );
                }

                reqAccountId = row.getId( ProductNotification.ACCOUNT_ID );
            }

            // make sure current principal has access to the account's notifications
            try
            {
                // A failed VIEW check is reported as a Denied status on the response instead of an
                // exception; only StatusException is handled this way.
                ctx.checkPermissions( Context.Perm.VIEW, reqAccountId );
            }
            catch ( StatusException se )
            {
                logger.info( "ProductNotificationInfo: only account admin can view product notification info." );
                resp.setStatus( new StatusException.NoAccess.Denied() );
                return;
            }

            // 1. check if product notification feature is disabled at either sytem or account level
            boolean isFeatureEnabled = false;

            // The feature is on only when the server property is set and the account's
            // FEATURE_PRODUCT_NOTIFICATION is not disabled. When it is off, the message list stays
            // empty.
            if ( ConfigProperty.productNotification &&
                 !FeatureManager.isDisabled( reqAccountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION)  ) {
                isFeatureEnabled = true;
            }

            // 2. get the production notification messages from DB table, and put into list
            ProductNotification productNotif = null;
            List<ProductNotification> pNotifList = new ArrayList<ProductNotification>();

            if (isFeatureEnabled) {
                // Three ways to fill the list. By id, a single notification. With
                // local-account-only, only the first product notification owned by the account
                // itself, so ones coming from a parent or the system account are skipped.
                // Otherwise, maintenance then product notifications, read without the active
                // filter.
                if (notifId != null) {
                    productNotif = getProductNotificationById(ctx, notifId);
                    pNotifList.add(productNotif);
                } else if ( localAccountOnly ) {
                    List<ProductNotification> notifList = getProductNotificationByType(ctx, reqAccountId.getDatabaseId(), ProductNotification.TYPE_PRODUCT_NOTIF, false);
                    for (ProductNotification notif : notifList) {
                        if (notif.getId(ProductNotification.ACCOUNT_ID).getDatabaseId() == reqAccountId.getDatabaseId()) {
                            pNotifList.add(notif);
                            break;
                        }
                    }
                } else {
                    pNotifList.addAll(getProductNotifications(ctx, reqAccountId.getDatabaseId()));
                }
            }

            // 3. do a sanity check if production notification feature is missing message
            if (isFeatureEnabled &&
                ( pNotifList == null || pNotifList.size() == 0 )) {

                logger.warn("ProductNotificationInfo: product notifiation is on, but not configured properly: no production message data available for all accounts");
            }

            // 4. fill in missing start and end dates
            for (ProductNotification notif : pNotifList) {
                java.util.Date startDate = notif.getDate( ProductNotification.START_DATE );
                java.util.Date endDate = notif.getDate( ProductNotification.END_DATE );

                // Dates are filled only on these in-memory copies for the reply; nothing is
                // written back. A missing end date becomes the next deploy date in GMT, and a
                // missing start becomes that end minus nextProductNotificationPeriod days, e.g. 7
                // days is 604,800,000 ms earlier.
                if (endDate == null) {
                    try {
                        endDate = Row.toDate( ConfigProperty.nextProductDeployDate, TimeZone.getTimeZone( "GMT" ) );
                    } catch (java.text.ParseException exc) {
                        logger.error( "product-notification-message-update - invalid next product deoploy date: " +
                                      ConfigProperty.nextProductDeployDate);
                        throw new StatusException.InternalError( exc );
                }

                    notif.set( ProductNotification.END_DATE, endDate );
                }

                if (startDate == null) {
                    // Casting the period first makes the product a long; e.g. 30 days is
                    // 2,592,000,000 ms, which would not fit in an int.
                    long notifPeriodInMinSec = (long)ConfigProperty.nextProductNotificationPeriod * 24*60*60*1000;
                    startDate = new java.util.Date( endDate.getTime() - notifPeriodInMinSec );
                    notif.set( ProductNotification.START_DATE, startDate );
                }
            }

            // 5. return the saved info to client
            final Id accountId = reqAccountId;
            final String featureStatus = String.valueOf(isFeatureEnabled);
            final java.util.List<ProductNotification> productNotifList = pNotifList;
            final java.util.TimeZone  timeZone = ctx.getTimezone();

            // Messages are written only when the feature is on. Dates are given as ISO 8601 in the
            // caller's time zone, and the message text is the element's character content.
            resp.add( "product-notification",
                      new ActionResponse.Response() {
                              public void    parse( org.xml.sax.DocumentHandler dh,
                                                    String                     ns )
                                  throws Exception
                              {
                                  dh.startElement( "product-notification",
                                                   new ActionResponse.Atts(
                                                           new String[] {
                                                               "account-id", "enabled"
                                                           },
                                                           new String[] {
                                                               String.valueOf(accountId.getDatabaseId()),
                                                               featureStatus
                                                           }) );

                                  if (featureStatus.equalsIgnoreCase("true") ) {
                                      if (productNotifList != null && productNotifList.size() > 0 ) {
                                          for (ProductNotification pNotif : productNotifList) {
                                              dh.startElement( "product-notification-message",
                                                               new ActionResponse.Atts
                                                               (
                                                                       new String[] {
                                                                           "account-id","notification-id", "type", "version", "start-date", "end-date"
                                                                       },
                                                                       new String[] {

                                                                           String.valueOf( pNotif.getId( ProductNotification.ACCOUNT_ID ).getDatabaseId() ),
                                                                           String.valueOf( pNotif.getId( ProductNotification.ID ).getDatabaseId() ),
                                                                           String.valueOf( pNotif.getString( ProductNotification.TYPE ) ),
                                                                           String.valueOf( pNotif.getString( ProductNotification.VERSION )),
                                                                           Row.toISO8601(pNotif.getDate( ProductNotification.START_DATE ).getTime(), timeZone, true),
                                                                           Row.toISO8601(pNotif.getDate( ProductNotification.END_DATE ).getTime(), timeZone, true),
                                                                       }
                                                               ) );

                                              dh.characters(pNotif.getString( ProductNotification.MESSAGE ).toCharArray(), 0,
                                                            pNotif.getString( ProductNotification.MESSAGE).length() );

                                              dh.endElement( "product-notification-message" );
                                          }
                                      }
                                  }

                                  // end of the notificaiton element
                                  dh.endElement( "product-notification" );
                              }
                          } );
        }
    }

	/**
	 * account-support-link-update - with enable=true, disables the non-partner support link
	 * feature and stores a partner support link; with false, re-enables the feature and deletes
	 * the stored link. Both MODIFY checks, on the account and on the feature, must pass, and
	 * feature-check is then sent to the account's hosts.
	 */
	private static class AccountSupportUpdate extends ActionHandler {
        public String getName() { return "account-support-link-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "ACCOUNT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // input: enable, support-link

            // permission checking
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) :
                ctx.getAccount();

            try {
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            } catch (Exception e) {
                logger.warn("Permission check on account MODIFY failed: Account administrator previlege is required!");
                throw e;
            }

            AccountFeature feature = new AccountFeature(accountId, AccountFeature.FEATURE_NON_PARTNER_SUPPORT_LINK);
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, feature);
            } catch (Exception e) {
                logger.warn("Permission check on account feature MODIFY failed: Account administrator previlege is required!");
                throw e;
            }

            //let's process
            boolean enablePartnerSupportLink = req.getBoolean("enable");
            Set<String> accountIds = new TreeSet<>();
            accountIds.add(String.valueOf(accountId.getDatabaseId()));

            if (enablePartnerSupportLink) {
                // disable the following feature
                logger.info("Disabling feature: acl-id = " + feature.getString(AccountFeature.ID)
                        +"; feature-id = " + feature.getString(AccountFeature.FEATURE_ID));
                feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
                feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
                ctx.update(feature);

                String supportLink = req.getString("support-link");
                if (supportLink == null || ((!supportLink.equals("")) && (!supportLink.toLowerCase().startsWith("http://"))
                                             && (!supportLink.toLowerCase().startsWith("https://")))) {
                    throw new StatusException.Invalid.NotAllowed("support-link", 0);
                }

                // store the partner support link field of the account
                Row supportLinkField = new AclField(accountId, FieldName.AF_PARTNER_SUPPORT_LINK);
                supportLinkField.set(AclField.VALUE, supportLink);
                ctx.update(supportLinkField);
            } else {
                // enable the following feature
                logger.info("Enabling feature: acl-id = "+feature.getString(AccountFeature.ID)
                            + "; feature-id = " + feature.getString(AccountFeature.FEATURE_ID));
                ctx.delete(feature);

                // delete the partner support link field of the account
                Row supportLinkField = new AclField(accountId, FieldName.AF_PARTNER_SUPPORT_LINK);
                ctx.delete(supportLinkField);
            }

            applyFeatures(ctx, accountIds);
        }
    }

	/**
	 * product-notification-message-delete - removes one notification. With purge=true its per-user
	 * status rows and the notification row are deleted; otherwise its end date is set to now in
	 * UTC. A notification that does not exist is only logged.
	 */
	private static class ProductNotificationMessageDelete extends ActionHandler {
        @Override
	    public String getName() { return "product-notification-message-delete"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "ACCOUNT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id notifId = req.getId(ProductNotification.ID);

            Id accountId = ctx.getAccount();
            try {
                ProductNotification existingNotif = new ProductNotification(ctx.fetch(new ProductNotification(notifId)));
                // The permission check uses the notification's owning account when the
                // notification exists, and the caller's own account when it does not.
                accountId = existingNotif.getId(ProductNotification.ACCOUNT_ID);
            } catch (StatusException.NoData e) {
                // a missing notification is reported below
            }

            try {
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            } catch (Exception e) {
                logger.warn("MODIFY Permission failed: Account administrator previlege is required for account product deletion!");
                throw e;
            }

            boolean purge = (req.contains("purge")) ? req.getBoolean("purge") : false;

            ProductNotification productNotif = new ProductNotification(notifId);
            if (purge) {
                try {

                    // Per-user status rows are removed before the notification they refer to.
                    AccountDAL.purgeUserProductNotifStatus(ctx, notifId);
                    // permenant delete
                    ctx.delete(productNotif);
                } catch (StatusException.NoData e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("product-notification-message-delete: product notification " + notifId + "doesn't exist!");
                    }
                }
            } else {
                try {
                    // soft delete
                    productNotif = new ProductNotification(ctx.fetch(productNotif));
                    GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    productNotif.set(ProductNotification.END_DATE, calendar.getTime());
                    ctx.update(productNotif);
                } catch (StatusException.NoData e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("product-notification-message-delete: product notification " + notifId + "doesn't exist!");
                    }
                }
            }
        }
	}

	/**
	 * product-notification-message-create - validates type, dates and message text, saves a
	 * notification for the account, then returns it as stored. With optional=true, a request that
	 * has an id or lacks a message is ignored.
	 */
	private static class ProductNotificationMessageCreate extends ActionHandler {
        @Override
        public String getName() { return "product-notification-message-create"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "ACCOUNT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
	        // do nothing if it's optional and an id is given or no message is given
            if (req.contains("optional")) {
                boolean optional = req.getBoolean("optional");
                if (optional) {
                    if (req.contains(ProductNotification.ID) ||
                        !req.contains(ProductNotification.MESSAGE)) {
                        return;
                    }
                }
            }

            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            } catch (Exception e) {
                logger.warn("MODIFY Permission failed: Account administrator previlege is required for account product notification!");
                throw e;
            }

            // Product notification could be turned off via config property or feature
            if (!ConfigProperty.productNotification ||
                    FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION)) {
                logger.info("ProductNotificationUpdate: product notification feature is not enabled for account:" + accountId);
                resp.setStatus(new StatusException.NoAccess.NotAvailable());
                return;
            }
            String type = req.getString(ProductNotification.TYPE);
            // Maintenance notices are allowed only for the account whose database id is 1. Any
            // other type must be the product type, both compared ignoring case, and a missing type
            // is a Format error.
            if (type != null && ProductNotification.TYPE_MAINTENANCE_NOTIF.equalsIgnoreCase(type)) {
                if (accountId.getDatabaseId() != Long.valueOf("1").longValue()) {
                    throw new StatusException.Invalid.NotAllowed(ProductNotification.TYPE, 0);
                }
            } else if (!ProductNotification.TYPE_MAINTENANCE_NOTIF.equalsIgnoreCase(type)
                    && !ProductNotification.TYPE_PRODUCT_NOTIF.equalsIgnoreCase(type)) {
                throw new StatusException.Invalid.Format(ProductNotification.TYPE, 0);
            }

            Date startDate = null;
            Date endDate = null;
            // Dates are parsed in the caller's time zone. With no end-date the server's next
            // deploy date is used; with no start-date the start is that end minus
            // nextProductNotificationPeriod days, computed in long arithmetic.
            if (req.contains("end-date")) {
                String dateStr = req.getString("end-date");
                try {
                    endDate = Row.toDate(dateStr, ctx.getTimezone());
                } catch (ParseException e) {
                    logger.info("product-notification-message-create - invalid end-date: " + dateStr);
                    throw new StatusException.Invalid.Format("end-date", 2);
                }
            } else {
                try {
                    endDate = Row.toDate(ConfigProperty.nextProductDeployDate, ctx.getTimezone());
                } catch (ParseException e) {
                    logger.error("product-notification-message-create - invalid next product deploy date: " + ConfigProperty.nextProductDeployDate);
                    throw new StatusException.InternalError(e);
                }
            }

            if (req.contains("start-date")) {
                String dateStr = req.getString("start-date");
                try {
                    startDate = Row.toDate(dateStr, ctx.getTimezone());
                } catch (ParseException e) {
                    logger.info("product-notification-message-create - invalid start-date: " + dateStr);
                    throw new StatusException.Invalid.Format("start-date", 2);
                }
            } else {
                if (endDate != null) {
                    long notifPeriodInMinSec = ConfigProperty.nextProductNotificationPeriod * 24L
                                                * 60L * 60L * 1000L;
                    startDate = new Date(endDate.getTime() - notifPeriodInMinSec);
                }
            }

            // An end before the start is a Range error; equal dates pass.
            if (endDate != null && startDate != null && endDate.before(startDate)) {
                throw new StatusException.Invalid.Range("end-date", 2, "start-date", null);
            }

            String productNotifStr = req.getString(ProductNotification.MESSAGE);
            if (productNotifStr != null) {
                // A message, when given, must be 1 to 1000 chars and not only whitespace. No
                // message at all is accepted and stored as null.
                if (productNotifStr.length() > 1000 || productNotifStr.trim().length() == 0) {
                    throw new StatusException.Invalid.Range(ProductNotification.MESSAGE, 0, 1, 1000);
                }
            }

            ProductNotification productNotif = new ProductNotification();
            productNotif.set(ProductNotification.ACCOUNT_ID, accountId);
            productNotif.set(ProductNotification.END_DATE, endDate);
            productNotif.set(ProductNotification.START_DATE, startDate);
            productNotif.set(ProductNotification.MESSAGE, productNotifStr);
            productNotif.set(ProductNotification.TYPE, type);
	        // The saved row is fetched again so the reply holds what was stored, including the
	        // version and, for a reused row, its existing id.
	        Id notifId = createAccountProductNotifMsg(ctx, productNotif);
	        ProductNotification notif = new ProductNotification(notifId);
	        Row productNotifInfo = ctx.fetch(notif);
	        notif = new ProductNotification(productNotifInfo);
	        resp.add("product-notification", notif);
        }

        /**
         * Returns the id of the row written. For any account other than 1, an existing
         * notification of the same type is overwritten in place, so repeated creates update that
         * row; otherwise a new id is taken. The version becomes nextVersion for new rows and for
         * changed text, and stays when the text matches ignoring case, e.g. Hello after hello
         * keeps it.
         */
        private Id createAccountProductNotifMsg(Context ctx, ProductNotification productNotif)
                throws Exception {
            long nextVersion = 0;
            try {
                nextVersion = AccountDAL.getNextProductNotificationVersion(ctx,
                        productNotif.getId(ProductNotification.ACCOUNT_ID),
                        productNotif.getString(ProductNotification.TYPE));
            } catch (Exception e) {
                // A failed version lookup falls back to 0 instead of failing the create.
                nextVersion = 0;
            }

            Id notifId = null;
            Row notifInfo = null;
            try {
                // look up an existing notification of this type, except for maintenance ones or the host account
                if (productNotif == null || productNotif.getString(ProductNotification.TYPE) == ProductNotification.TYPE_MAINTENANCE_NOTIF
                    || productNotif.getLong(ProductNotification.ACCOUNT_ID) == 1) {
                    // do nothing
                } else {
                    notifInfo = AccountDAL.getProductNotificationByAccountAndType(ctx, productNotif.getLong(ProductNotification.ACCOUNT_ID),
                        productNotif.getString(ProductNotification.TYPE));
                }
            } catch (StatusException.NoData e) {
                // do nothing
            }

            productNotif.set(ProductNotification.MESSAGE, productNotif.getString(ProductNotification.MESSAGE));
            if (notifInfo != null) {
                notifId = notifInfo.getId(ProductNotification.ID);
                productNotif.set(ProductNotification.ID, notifId);
                String oldProductMsg = notifInfo.getString(ProductNotification.MESSAGE);

                if (oldProductMsg.equalsIgnoreCase(productNotif.getString(ProductNotification.MESSAGE))) {
                    logger.info("Product Noitfication message is unchanged for product notification during update: " + notifId.getDatabaseId());
                    ctx.update(productNotif);
                } else {
                    // Set a new version when the product message content changes
                    productNotif.set(ProductNotification.VERSION, nextVersion);
                    ctx.update(productNotif);
                }
            } else {
                notifId = ctx.getNextId();
                productNotif.set(ProductNotification.ID, notifId);
                productNotif.set(ProductNotification.VERSION, nextVersion);
                ctx.update(productNotif);
            }
            return notifId;
        }
    }

	/**
	 * product-notification-message-update - changes the dates or message of an existing
	 * notification, checked against the account that owns it, and returns the row as stored. With
	 * optional=true, the request is ignored when it has no id or the feature is off for the
	 * requested account.
	 */
	private static class ProductNotificationMessageUpdate extends ActionHandler {
        @Override
	    public String getName() { return "product-notification-message-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "ACCOUNT"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

            if (req.contains("optional")) {
                boolean optional = req.getBoolean("optional");
                if (optional) {
                    if (!req.contains(ProductNotification.ID) ||
                        !ConfigProperty.productNotification ||                      // Product notification could be turned off via config property or feature
                        FeatureManager.isDisabled(accountId,
                                        AccountFeature.FEATURE_PRODUCT_NOTIFICATION)
                        ) {
                        return;  // do nothing if it's optional and there is nothing to update
                    }
                }
            }

            Id notifId = req.getId(ProductNotification.ID);
            ProductNotification productNotif = new ProductNotification(notifId);
            try {
                productNotif = new ProductNotification(ctx.fetch(productNotif));
            } catch (StatusException.NoData e) {
                throw new StatusException.Invalid.NoSuchItem(ProductNotification.ID, 4);
            }

            // The owner replaces any account id from the request, so the MODIFY and feature checks
            // below apply to the notification's owning account.
            accountId = productNotif.getId(ProductNotification.ACCOUNT_ID);
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            } catch (Exception e) {
                logger.warn("MODIFY Permission failed: Account administrator previlege is required for account product notification!");
                throw e;
            }

            // Product notification could be turned off via config property or feature
            if (!ConfigProperty.productNotification ||
                    FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION)) {
                logger.info("ProductNotificationUpdate: product notification feature is not enabled for account:" + accountId);
                resp.setStatus(new StatusException.NoAccess.NotAvailable());
                return;
            }

            // isUpdate becomes true only for a parsed date or a non-empty message; otherwise
            // nothing is written and the current row is returned.
            boolean isUpdate = false;
            Date startDate = null;
            Date endDate = null;

            if (req.contains("end-date")) {
                String dateStr = req.getString("end-date");
                try {
                    endDate = Row.toDate(dateStr, ctx.getTimezone());
                    isUpdate = true;
                } catch (ParseException e) {
                    logger.info("product-notification-message-update - invalid end-date: " + dateStr);
                    throw new StatusException.Invalid.Format("end-date", 2);
                }
            }

            if (req.contains("start-date")) {
                String dateStr = req.getString("start-date");
                try {
                    startDate = Row.toDate(dateStr, ctx.getTimezone());
                    isUpdate = true;
                } catch (ParseException e) {
                    logger.info("product-notification-message-update - invalid start-date: " + dateStr);
                    throw new StatusException.Invalid.Format("start-date", 2);
                }
            }

            if (endDate != null && startDate != null && endDate.before(startDate)) {
                throw new StatusException.Invalid.Range("end-date", 2, "start-date", null);
            }

            String productNotifStr = null;
            if (req.contains(ProductNotification.MESSAGE)) {
                productNotifStr = req.getString(ProductNotification.MESSAGE);
                if (productNotifStr != null && (productNotifStr.length() > 1000 || productNotifStr.trim().length() == 0)) {
                    throw new StatusException.Invalid.Range(ProductNotification.MESSAGE, 0, 1, 1000);
                }
            }

            if (productNotifStr != null && productNotifStr.length() > 0) {
                isUpdate = true;
            }

            if (endDate != null) {
                productNotif.set(ProductNotification.END_DATE, endDate);
            }

            if (startDate != null) {
                productNotif.set(ProductNotification.START_DATE, startDate);
            }

            if (productNotifStr != null) {
                productNotif.set(ProductNotification.MESSAGE, productNotifStr);
            }

            if (isUpdate) {
                updateAccountProductNotifMsg(ctx, productNotif);
            }

            ProductNotification notif = new ProductNotification(notifId);
            Row productNotifInfo = ctx.fetch(notif);
            notif = new ProductNotification(productNotifInfo);
            resp.add("product-notification", notif);
        }

        /**
         * The stored type is copied onto the update before saving. A new version is set only when
         * the message differs from the stored one ignoring case, so a date-only change keeps the
         * version.
         */
        private Id updateAccountProductNotifMsg(Context ctx, ProductNotification productNotif)
                throws Exception {

            Id notifId = productNotif.getId(ProductNotification.ID);
            // The next version is read before the row is fetched, and is used only if the text
            // changed.
            long nextVersion = AccountDAL.getNextProductNotificationVersion(ctx, productNotif.getId(ProductNotification.ACCOUNT_ID), productNotif.getString(ProductNotification.TYPE));
            Row notifInfo = ctx.fetch(productNotif);
            if (notifInfo != null) {
                productNotif.set(ProductNotification.TYPE, notifInfo.getString(ProductNotification.TYPE));
                String oldProductMsg = notifInfo.getString(ProductNotification.MESSAGE);
                if (oldProductMsg != null &&
                    oldProductMsg.equalsIgnoreCase(productNotif.getString(ProductNotification.MESSAGE))) {
                    logger.info("Product Noitfication message is unchanged for product notification: " + notifId.getDatabaseId());
                    ctx.update(productNotif);
                } else {
                    // Set a new version when the product message content changes
                    productNotif.set(ProductNotification.VERSION, nextVersion);
                    ctx.update(productNotif);
                }
            } else {
                throw new StatusException.Invalid.NoSuchItem(ProductNotification.ID, 4);
            }
            return notifId;
        }
    }
	
	
	/**
	 * product-notification-update - turns the account's product notification feature on or off and
	 * keeps the admin reminder fields in step. Its static block also creates
	 * maintenance-notification-update.
	 */
	private static class ProductNotificationUpdate extends ActionHandler
	{
		static {
			new MaintenanceNotificationUpdate();
		}
		
		@Override
		public String getName()
		{
			return "product-notification-update";
		}

		@Override
		public int getUpdate()
		{
			return 0;
		}

		@Override
		public long getAccess()
		{
			return 1L;
		}

		@Override
		public String getModuleId()
		{
			return "ACCOUNT";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

			try{
				ctx.checkPermissions(Context.Perm.MODIFY, accountId);
			}catch (Exception e){
				logger.warn("Permission check on account MODIFY failed: " +
					"Account administrator previlege is required!");
				throw e;
			}
			
			if (!ConfigProperty.productNotification)
			{
				logger.info("server product-notifiation is off, no operation on product-notification can be performed.");
				// With the server property off, nothing is changed; the NotAvailable status is set
				// unless optional=true is sent.
				if (!req.contains("optional") || !req.getBoolean("optional"))
					resp.setStatus(new StatusException.NoAccess.NotAvailable());
				return;
			}
			
			AccountFeature feature = new AccountFeature(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION);
			
			try{
				ctx.checkPermissions(Context.Perm.MODIFY, feature);
			}catch(Exception e){
				logger.warn("Permission check on account feature MODIFY failed: " +
					"Account administrator previlege is required!");
				throw e;
			}
			
			boolean enableProductNotification = req.getBoolean("enable");
			final Set<String> accountIds = new TreeSet<String>();
			accountIds.add(String.valueOf(accountId.getDatabaseId()));
			
			if(enableProductNotification){
				// refresh starts from the request and is forced true when the feature was actually
				// re-enabled, so admins get a reminder whenever the feature flips on or a refresh
				// is asked for.
				boolean refresh = req.contains("refresh")? req.getBoolean("refresh"):false;
				
				if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION)){
					logger.info("Enabling feature: acl-id = " + feature.getString(AccountFeature.ID) +
							"; feature-id = " +feature.getString(AccountFeature.FEATURE_ID));
					
					ctx.delete(feature);
					applyFeatures(ctx, accountIds);
					refresh = true;					
				}
				
				if (refresh)
				{
					updateProductNotifAdminReminderStatus(ctx, accountId, true);
				}
				
			}else if (!enableProductNotification){
				// Disabling happens only when the feature is currently on, so repeating a disable
				// does nothing. The order is feature row, reminder removal, optional purge, then
				// feature-check.
				if(!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION))
				{
					logger.info("Disabling feature: acl-id = " + feature.getString(AccountFeature.ID) +
							"; feature-id = " +feature.getString(AccountFeature.FEATURE_ID));
					
					feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
					feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
					ctx.update(feature);
					
					//update product admin reminder status to false.
					
					updateProductNotifAdminReminderStatus(ctx, accountId, false);
					
					boolean purge = req.contains("purge")? req.getBoolean("purge"): false;					
					
					if(purge){
						cleanAccountProductNotifications(ctx, accountId);
					}

					applyFeatures(ctx, accountIds);
					
				}
			}
		}

		/**
		 * maintenance-notification-update - the same on/off flow for
		 * FEATURE_MAINTENANCE_NOTIFICATION, without admin reminders or purging. Each change is
		 * applied only when it flips the current state.
		 */
		private static class MaintenanceNotificationUpdate extends ActionHandler
		{
			@Override
			public String getName()
			{
				return "maintenance-notification-update";
			}

			@Override
			public int getUpdate()
			{
				return 0;
			}

			@Override
			public long getAccess()
			{
				return 1L;
			}

			@Override
			public String getModuleId()
			{
				return "ACCOUNT";
			}
			
			@Override
			public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
			{
				Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

				try{
					ctx.checkPermissions(Context.Perm.MODIFY, accountId);
				}catch (Exception e){
					logger.warn("Permission check on account MODIFY failed: " +
						"Account administrator previlege is required!");
					throw e;
				}
				
				if (!ConfigProperty.productNotification)
				{
					logger.info("server product-notifiation is off, " +
							"no operation on product-notification or maintenance notification can be performed.");
					if (!req.contains("optional") || !req.getBoolean("optional"))
						resp.setStatus(new StatusException.NoAccess.NotAvailable());
					return;
				}
				
				AccountFeature feature = new AccountFeature(accountId, AccountFeature.FEATURE_MAINTENANCE_NOTIFICATION);
				
				try{
					ctx.checkPermissions(Context.Perm.MODIFY, feature);
				}catch(Exception e){
					logger.warn("Permission check on account feature MODIFY failed: " +
						"Account administrator previlege is required!");
					throw e;
				}
				
				// The on/off flag is read from the request parameter whose name is the feature id
				// itself, not from enable.
				boolean enableMaintenanceNotification = req.getBoolean(AccountFeature.FEATURE_MAINTENANCE_NOTIFICATION);
				final Set<String> accountIds = new TreeSet<String>();
				accountIds.add(String.valueOf(accountId.getDatabaseId()));

				if(enableMaintenanceNotification){			
					if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_MAINTENANCE_NOTIFICATION))
					{
						logger.info("Enabling feature: acl-id = " + feature.getString(AccountFeature.ID) +
								"; feature-id = " +feature.getString(AccountFeature.FEATURE_ID));
						ctx.delete(feature);
						applyFeatures(ctx, accountIds);						
					}
				}
			
				else if (!enableMaintenanceNotification){
					if (!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_MAINTENANCE_NOTIFICATION)){
						logger.info("Disabling feature: acl-id = " + feature.getString(AccountFeature.ID) +
								"; feature-id = " +feature.getString(AccountFeature.FEATURE_ID));
						
						feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
						feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
						ctx.update(feature);
						applyFeatures(ctx, accountIds);
					}
				}
			
			}
		}
		
		/**
		 * Writes or deletes the AF_PRODUCT_NOTIFICATION_ADMIN_REMINDER field for every member that
		 * getAccountAdminUserList returns; turning on stores the text true. A null or empty list
		 * does nothing.
		 */
		private void updateProductNotifAdminReminderStatus(Context ctx, Id accountId, boolean isTurnOn) throws Exception
		{
			Object[] userList = getAccountAdminUserList(ctx, accountId);
			if (userList != null && userList.length > 0)
			{
				for (int i=0; i<userList.length; i++)
				{
					@SuppressWarnings("unchecked")
					Map<String, String> user = (Map<String, String>) userList[i];
					String principalId = user.get(Principal.ID);
					AclField field = new AclField();
					field.set(AclField.ID, principalId);
					field.set(AclField.FIELD_ID, FieldName.AF_PRODUCT_NOTIFICATION_ADMIN_REMINDER);
					if (isTurnOn)
					{
						field.set(AclField.VALUE, "true");
						ctx.update(field);
					}
					else
					{
						ctx.delete(field);
					}
						
				}
			}
		}
		
		/**
		 * First removes the per-user status rows of every notification the account lists, then
		 * deletes the account's own notifications unless it is account 1. Nothing happens when the
		 * account lists none.
		 */
		private void cleanAccountProductNotifications(Context ctx, Id accountId) throws Exception
		{
			Rows rows = AccountDAL.listAccountProductNotifications(ctx, accountId);
			if (rows.rowCount() > 0){
				Iterator<Row> notifIterator = rows.iterator();
				Row notif = null;
				while (notifIterator.hasNext()){
					notif = notifIterator.next();
					Id notifId = notif.getId(UserProductNotification.NOTIFICATION_ID);
					AccountDAL.deleteAccountUserProductNotificationStatus(ctx, notifId);
				}
			
				// the system account keeps its own notifications
				if (accountId.getDatabaseId() != Long.parseLong("1") ){
						AccountDAL.deleteAccountProductNotifications(ctx, accountId);
				}
			}
		}
	}
		
	/**
	 * Both overloads return maintenance notifications followed by product ones. This one passes
	 * active=false, so the lookups are not limited to active notifications.
	 */
	public static List<ProductNotification> getProductNotifications(Context ctx, long accountId) throws Exception
	{
		return getProductNotifications(ctx, accountId, false);
	}

	public static List<ProductNotification> getProductNotifications(Context ctx, long accountId, boolean active) throws Exception
	{
			List<ProductNotification> notifList = new ArrayList<ProductNotification>();

			notifList.addAll(getProductNotificationByType(ctx, accountId, ProductNotification.TYPE_MAINTENANCE_NOTIF, active));
			notifList.addAll(getProductNotificationByType(ctx, accountId, ProductNotification.TYPE_PRODUCT_NOTIF, active));
		
			return notifList;
	}
	
	public static boolean checkAccountProductNotification(Id accountId) throws Exception
	{
		return checkAccountNotification(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION);
	}

	/**
	 * True only when the server's productNotification property is set and the given feature is not
	 * disabled for the account; a null account is a Format error.
	 */
	public static boolean checkAccountNotification(Id accountId, String notificationType) throws Exception
	{
		if (accountId == null)
		{
			throw new StatusException.Invalid.Format(ProductNotification.ACCOUNT_ID, 4);
		}
		
		boolean notifyAccount = false;
		if (ConfigProperty.productNotification && !FeatureManager.isDisabled(accountId, notificationType)) {
			notifyAccount = true;
		}
		
		return notifyAccount;
	}
	
	// get system and account product notification in one shot.
	public static List<ProductNotification> getAllActiveProductNotifications(Context ctx, Id accountId) throws Exception
	{
		// Maintenance notices come from account 1 and product notices from the given account, both
		// active only, through the three-argument overload. Product notices are added only while
		// the maintenance count is below the sum of both configured maxima; e.g. limits 3 and 2
		// with five maintenance notices leave product ones out. The list is never trimmed to that
		// sum.
		List<ProductNotification> productNotifList = new ArrayList<ProductNotification>();
		if (ConfigProperty.productNotification)
		{
			long systemAccountId = Long.parseLong("1");
			
			if (checkAccountNotification(accountId, AccountFeature.FEATURE_MAINTENANCE_NOTIFICATION)){
					productNotifList.addAll(getProductNotificationByType(ctx, systemAccountId, ProductNotification.TYPE_MAINTENANCE_NOTIF));
			}
			
			int maxProductNotifs = ConfigProperty.maxAccountProductNotifications + ConfigProperty.maxSystemMaintenanceNotifications;
			
			if (productNotifList.size() < maxProductNotifs
					&& checkAccountNotification(accountId, AccountFeature.FEATURE_PRODUCT_NOTIFICATION)) {
				productNotifList.addAll(getProductNotificationByType(ctx, accountId.getDatabaseId(), ProductNotification.TYPE_PRODUCT_NOTIF));
			}
		}
		
		return productNotifList;
	}
	
	/**
	 * Three-argument form: active notifications only.
	 */
	public static List<ProductNotification> getProductNotificationByType(Context ctx,  long accountId, String type) throws Exception
	{
		return getProductNotificationByType(ctx, accountId, type, true);
	}

	public static List<ProductNotification> getProductNotificationByType(Context ctx,  long accountId, String type, boolean active) throws Exception
	{
		List<ProductNotification> notifList = new ArrayList<ProductNotification>();
		
		// The type must be the maintenance or product type, ignoring case; null, empty or anything
		// else is a Format error before any lookup.
		if (type == null || type.length() == 0 
				|| !(type.equalsIgnoreCase(ProductNotification.TYPE_MAINTENANCE_NOTIF)
						|| type.equalsIgnoreCase(ProductNotification.TYPE_PRODUCT_NOTIF))){
			throw new StatusException.Invalid.Format(ProductNotification.TYPE, 0);
		}
	
		Rows rows = null;
		
		try
		{
			if (active)
			{
				// Special Logic for Default Product Notifications, 
				// Turn On Default Product Notification Only if That's After NotificationTime && Before NotificationEndTime
				boolean defaultNotifOn = false;
				// Default notifications are on only strictly inside the window that ends at the
				// next deploy date and starts nextProductNotificationPeriod days earlier; with a
				// period of 7 days, that is the 7 days before the deploy date. Any failure, such
				// as an unparsable date, leaves them off.
				try {
					Date deployDate = Row.toDate(ConfigProperty.nextProductDeployDate, TimeZone.getTimeZone("GMT"));
					// calculate notification time from deploy date and period
					long notifPeriodInMinSec = (long)ConfigProperty.nextProductNotificationPeriod * 24 * 60 * 60 * 1000;
					Date notifDate = new Date(deployDate.getTime() - notifPeriodInMinSec);
					Date currentDate = new Date();
					if (currentDate.after(notifDate) && currentDate.before(deployDate)) {
						defaultNotifOn = true;
					}
				} catch (Exception e) {
					// do nothing here
				}

				rows = AccountDAL.getActiveProductNotificationsByAccountAndType(ctx, accountId, type, defaultNotifOn);
			}
			else
			{
				rows = AccountDAL.getProductNotificationsByAccountAndType(ctx, accountId, type);
			}
		}catch(StatusException.NoData e)
		{
		}// don't throw en exception if no Product Notifications found	
		Row aclInfo = null;
		try
		{
			// The account's ACL row supplies its parent. A missing row is NoSuchItem even when
			// notification rows were found.
			Row aclRow = Row.emptyRow().set(Acl.ID, accountId);
			Acl acl = new Acl(aclRow);
			aclInfo = ctx.fetch(acl);
		}catch(StatusException.NoData e){
			//if acl does not exist
			throw new StatusException.Invalid.NoSuchItem(com.lanvadex.breeze.model.Account.ID, 4);
		}
		
		
		int rowCount = rows==null?0: rows.rowCount(); 
		
		// With no rows of its own, an account inherits from its parent, recursively, and a
		// top-level account other than 1 inherits from account 1. E.g. account A with parent P,
		// where P has no parent and neither has rows, gives P's lookup, then account 1's; account
		// 1 with no rows returns an empty list. A parent id equal to the account's own stops the
		// walk.
		Id parentId = aclInfo.getId(Acl.PARENT_ID);

		//account has no any notifications defined for this type yet. build up list from parent.
		if (rowCount == 0 && parentId !=null && parentId.getDatabaseId()!= accountId){
			notifList.addAll(getProductNotificationByType(ctx, parentId.getDatabaseId(), type, active));
		}else if (rowCount == 0 && parentId == null && accountId != Long.parseLong("1")){ 
				//account has parent which has no notifications defined, build up list from top level -- system.
			notifList.addAll(getProductNotificationByType(ctx,  Long.parseLong("1"), type, active));
		}else if (rowCount > 0){
			Iterator<Row> iter = rows.iterator();
			while (iter.hasNext()){
					Row row = iter.next();
					notifList.add(new ProductNotification(row));
			}
		}

		return notifList;
	}
	
	/**
	 * Returns null instead of throwing when the notification does not exist.
	 */
	public static ProductNotification getProductNotificationById(Context ctx, Id notifId) throws Exception
	{
		Row row = null;
		ProductNotification productNotif = new ProductNotification(notifId);
		try{
			row = ctx.fetch(productNotif);
		}catch(StatusException.NoData e){		
		}
		
		if (row != null)
		{
			return new ProductNotification(row);
		}
		
		return null;
	}
	
	/**
	 * Two principal-list dispatches. The first finds the account's primary admins group and takes
	 * the first result. The second lists that group's members that are not primary groups
	 * themselves. Returns null when no group is found; each element is a map of principal fields.
	 */
	@SuppressWarnings("unchecked")
	protected static Object[] getAccountAdminUserList(Context ctx, Id accountId) throws Exception {
		if (accountId == null)
		{
			throw new StatusException.Invalid.Format(Account.ID, 4);
		}
		Object[] userList = null;
		
		Map info = null;
		ActionResponse resp = new ActionResponse();
		ActionRequest req = new ActionRequest(new HashMap(), ctx);
		req.set(Account.ID, accountId);
		req.set("filter-type", Principal.TYPE_ADMINS);
		req.set("filter-is-primary", true);
		ctx.dispatch("principal-list", req, resp);
		info = resp.getResultMap();
		
		String groupId = null;
		Object[] groupList = (Object[]) info.get("principal-list");
		if (groupList != null && groupList.length > 0){
			Map group = (Map)groupList[0];
			groupId = (String)group.get(Principal.ID);
		}

		if (groupId != null){
			resp = new ActionResponse();
			req = new ActionRequest(new HashMap(), ctx);
			req.set(Account.ID, accountId);
			req.set(GroupMember.GROUP_ID, groupId);
			req.set("filter-is-member", true);
			req.set("filter-is-primary", false);
			ctx.dispatch("principal-list", req, resp);					
			info = resp.getResultMap();
			userList = (Object[])info.get("principal-list");			
		}
		
		return userList;
	}
	
	/**
	 * Runs feature-check for each of the given accounts on all of the account's hosts
	 * through the cluster channel, after the enabled features have been updated in the DB.
	 * 
	 * @param ctx context that should be used to make appropriate authentication.
	 * @param accountIds a set of account identifiers that need to be processed.
	 * @throws Exception if looking up the hosts or calling a host fails
	 */
	protected static void applyFeatures(Context ctx, final Set<String> accountIds) throws Exception {		
		// Each account's request carries account-id as a one-element String array, the shape the
		// request's parameter map uses. A non-OK status from a host is only logged and the loop
		// goes on; an exception from a host call stops the remaining hosts and accounts.
		for (String accountId: accountIds) {
			Map accountIdMap = new HashMap();
			accountIdMap.put(Account.ID, new String[]{accountId}); 
			ActionRequest req = new ActionRequest(accountIdMap, ctx);
			// Hosts are listed per account, and each host is called by name with its stored
			// ticket.
			Rows hosts = AccountDAL.getAccountHosts(ctx, accountId);
			Iterator iter = hosts.iterator();
			while (iter.hasNext()) {
				Row host = (Row) iter.next();
				ActionResponse checkResp = ClusterHandler.callAction(
						ctx, host.getString(Host.NAME), host.getString(Host.TICKET), "feature-check", req);
				if (ActionResponse.OK != checkResp.getStatus()) {
					logger.info("feature-check for account " + accountId + " failed for host " + host.getString(Host.NAME) + ". " +
						"Status code: " + checkResp.getStatus().getCode()+ ", subcode: " + checkResp.getStatus().getSubcode());
				}
			}
		}
	}
		
	/**
	 * Cached after the first successful read for the life of the class. A read that fails with
	 * anything but NoData leaves it null, so the next call tries again.
	 */
	private static Boolean isEnterprise = null;
	public static boolean isEnterprise() throws Exception{
		if(isEnterprise == null){	
			// Uses a Context of its own, closed in the finally block, so callers need no context.
			// Only the build section's is-enterprise value true, in any case, gives true; a
			// missing entry gives false.
			Context ctx = new Context("check-is-enterprise");
			try{		
				Config isEnterpriseConfig = new Config();	
				isEnterpriseConfig.set(Config.SECTION, "build");
				isEnterpriseConfig.set(Config.NAME, "is-enterprise");				
				Row isEnterpriseConfigRow = ctx.fetch(isEnterpriseConfig);
				if(isEnterpriseConfigRow.getString(Config.VALUE).equalsIgnoreCase("true")){
					isEnterprise = true;
				}else{
					isEnterprise = false;
				}
			}catch(StatusException.NoData e){
				isEnterprise = false;
			}finally{
				if(ctx != null){
					ctx.close();
				}
			}
			logger.info("Setting Value of Global Setting, IsEnterprise : " + isEnterprise);
		}
		return isEnterprise;
	}
	
	/**
	 * The disabled set is matched against the feature enum's mapped value for
	 * FEATURE_EMAIL_SUPPRESSED, turned into text with String.valueOf, not against the feature name
	 * itself.
	 */
	public static boolean areEmailsSuppressed(Context ctx, Id accountId) throws Exception {
		HashSet<String> disabledFeatures = AccountDAL.getDisabledFeatureSet(ctx, accountId);
		
		String emailSuppressionId = String.valueOf(
				AccountFeature.ENUM_FEATURE.getMap().get(AccountFeature.FEATURE_EMAIL_SUPPRESSED));
		return disabledFeatures.contains(emailSuppressionId);
	}
	
	/**
	 * sip-device-update - updates a SIP device. When no device-id is given, it creates one by
	 * first making a new ACL row under the account, whose id becomes the device id. MODIFY on the
	 * device id is checked before the device row is written.
	 */
	private static class SipDeviceUpdate extends ActionHandler {

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id sipDeviceId = null;
			Id accountId = null;
			
			SipDevice sipDevice = new SipDevice(req);
			if (req.contains(SipDevice.DEVICE_ID)) {
				sipDeviceId = req.getId(SipDevice.DEVICE_ID);
			} else {
				if (!req.contains(SipDevice.ACCOUNT_ID)) {
					accountId = ctx.getAccount();	
				} else {
					accountId = req.getId(SipDevice.ACCOUNT_ID);
				}	
				// The ACL row is written first so that its generated id exists for the permission
				// check and for the device row.
				Acl acl = new Acl();
				acl.set(Acl.PARENT_ID, accountId);
				ctx.update(acl);
				sipDeviceId = acl.getId(Acl.ID);
				
				sipDevice.set(SipDevice.DEVICE_ID, sipDeviceId);
				sipDevice.set(SipDevice.ACCOUNT_ID, accountId);					
			}
			
			ctx.checkPermissions(Context.Perm.MODIFY, sipDeviceId);
			ctx.update(sipDevice);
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
        public String getName() {
            return "sip-device-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }
		
	}
	
	/**
	 * sip-device-list - lists the devices of the account named by account-id, or else of the
	 * caller's account.
	 */
	private static class SipDeviceList extends ActionHandler {

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accountId;
			if (req.contains(SipDevice.ACCOUNT_ID)) {
				accountId = req.getId(SipDevice.ACCOUNT_ID);
			} else {
				accountId = ctx.getAccount();
			}
			
			resp.add("sip-device-list", "sip-device", AccountDAL.getSipDevices(ctx, accountId));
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
        public String getName() {
            return "sip-device-list";
        }

        @Override
        public int getUpdate() {
            return 1;
        }
	}
	
	/**
	 * sip-device-delete - marks each listed device disabled after MODIFY on its device id. Rows
	 * are handled in order, and the first refused row stops the rest.
	 */
	private static class SipDeviceDelete extends ActionHandler {

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Iterator<Row> i = req.getRows().iterator();
			while (i.hasNext()) {
				// Each row must be an ActionRequest; it is copied, and the device is built from
				// the copy.
				ActionRequest deleteReq = new ActionRequest((ActionRequest)i.next());
				SipDevice sipDevice = new SipDevice(deleteReq);
				
				ctx.checkPermissions(Context.Perm.MODIFY, sipDevice.getId(SipDevice.DEVICE_ID));
				
				sipDevice.set(SipDevice.DISABLED, true);
				
				ctx.update(sipDevice);
			}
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
        public String getName() {
            return "sip-device-delete";
        }

        @Override
        public int getUpdate() {
            return 0;
        }
		
	}

	/**
	 * sip-device-info - returns one device, looked up by device-id or else by device-name within
	 * the account, after a VIEW check on its device id. With neither parameter it is a Missing
	 * error, and a name lookup that returns null gives an empty reply.
	 */
	private static class SipDeviceInfo extends ActionHandler {
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			if (!ctx.isLoggedIn()) {
				throw new StatusException.NoAccess.NoLogin();
			}
			Id accountId;
			if (!req.contains(SipDevice.ACCOUNT_ID)) {
				accountId = ctx.getAccount();
			} else {
				accountId = req.getId(SipDevice.ACCOUNT_ID);
			}
			Row sipDeviceInfo = null;
			if (req.contains(SipDevice.DEVICE_ID)) {
				sipDeviceInfo = ctx.fetch(new SipDevice(req
						.getId(SipDevice.DEVICE_ID)));
			} else if (req.contains(SipDevice.DEVICE_NAME)) {
				String deviceName = req.getString(SipDevice.DEVICE_NAME);
				sipDeviceInfo = AccountDAL.getSipDeviceByName(ctx, accountId,
						deviceName);
			} else {
				throw new StatusException.Invalid.Missing(SipDevice.DEVICE_ID,
						4);
			}
			if (sipDeviceInfo != null) {
				ctx.checkPermissions(Context.Perm.VIEW,
						sipDeviceInfo.getId(SipDevice.DEVICE_ID));
				resp.add("sip-device", sipDeviceInfo);
			}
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
		public String getName() {
			return "sip-device-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}
	}

	/**
	 * account-idp-info - always returns an idpauth row. enabled becomes true only when
	 * FeatureManager.isDisabled reports FEATURE_IDP_AUTH_DISABLED for the account and an identity
	 * provider id is found for it.
	 */
	private static class AccountIDPInfo extends ActionHandler {
		@Override
		public String getName() {
			return "account-idp-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID)
					? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx
					.getAccount();
			Row IDPAuth = Row.emptyRow();
			IDPAuth.set("enabled", "false");

			if (accountId != null
					&& FeatureManager.isDisabled(accountId,
							AccountFeature.FEATURE_IDP_AUTH_DISABLED)) {
				try {
					// throws NoData when the account has no identity provider
					IDPDAL.getIdpIDFromAccountId(ctx, accountId);
					IDPAuth.set("enabled", "true");
					String idpEndProviderName = null;
					// A missing provider name leaves name null but keeps enabled true.
					try {
						idpEndProviderName = IDPDAL
								.getIdpEndProviderNameFromAccountId(ctx,
										accountId);
					} catch (StatusException.NoData nd) {
					}
					IDPAuth.set("name", idpEndProviderName);
					IDPAuth.set(FieldName.AF_IDP_AUTHENTICATED_USER,
							ctx.isIDPAuthenticated());

					// The managed-users flag is true exactly when FeatureManager.isDisabled
					// reports FEATURE_IDP_CONNECT_MANAGED_USERS_DISABLED for the account.
					if (FeatureManager
							.isDisabled(
									accountId,
									AccountFeature.FEATURE_IDP_CONNECT_MANAGED_USERS_DISABLED)) {
						IDPAuth.set("adobeconnect-managed-users-allowed", "true");
					} else {
						IDPAuth.set("adobeconnect-managed-users-allowed", "false");
					}
				} catch (StatusException.NoData nd) {
					IDPAuth.set("enabled", "false");
				}
			}

			resp.add("idpauth", IDPAuth);
		}
	}

	/**
	 * account-xframes-info - copies the account's stored frame-option fields into one row under
	 * fixed keys. Fields not stored are absent, and with no rows the row is empty.
	 */
	private static class AccountXFramesInfo extends ActionHandler {
		@Override
		public String getName() {
			return "account-xframes-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID)
					? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx
					.getAccount();
			Row XFramesInfo = Row.emptyRow();

			if (accountId != null) {
				try {
					Rows XFramesRows = null;
					try {
						XFramesRows = AccountDAL.getAccountXFramesInfo(ctx,
								accountId);
					} catch (StatusException.NoData nd) {
						logger.warn("XFrames information unavailable for account!");
					}
					if (XFramesRows != null) {
						for (final Iterator iter = XFramesRows.iterator(); iter
								.hasNext();) {
							final Row XFramesRow = (Row) iter.next();
							// Each stored field id maps to one reply key. Fields with other ids
							// are ignored, and a repeated id keeps the last value seen.
							if (XFramesRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS)) {
								XFramesInfo.set("allow-from-choice",
										XFramesRow.getString(AclField.VALUE));
							}
							if (XFramesRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI)) {
								XFramesInfo.set("allow-from-text",
										XFramesRow.getString(AclField.VALUE));
							}
							if (XFramesRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ)) {
								XFramesInfo.set(
										"xframe-different-for-cps-and-cq",
										XFramesRow.getString(AclField.VALUE));
							}
							if (XFramesRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS_CQ)) {
								XFramesInfo.set("allow-from-choice-cq",
										XFramesRow.getString(AclField.VALUE));
							}
							if (XFramesRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ)) {
								XFramesInfo.set("allow-from-text-cq",
										XFramesRow.getString(AclField.VALUE));
							}
						}
					}
				} catch (StatusException.NoData nd) {
					logger.warn("XFrames information unavailable for account!");
				}
			}

			resp.add("xframesinfo", XFramesInfo);
		}
	}

	/**
	 * account-xframe-options-cq - returns the frame options to use for the ..._CQ side of the
	 * account, with the publish URL and the account's own URL. When frame options are off,
	 * allow-from and its URI stay null.
	 */
	private static class AccountXFrameOptionsCQ extends ActionHandler {
		@Override
		public String getName() {
			return "account-xframe-options-cq";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID)
					? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx
					.getAccount();
			Row returnValue = Row.emptyRow();

			boolean enableXFrame = false;
			String allowFrom = null;
			String allowFromURI = null;
			String xframeDifferentForCpsAndCQ = null;
			String allowFromCQ = null;
			String allowFromURICQ = null;
			String cqPublishURI = ConfigProperty.cqPublishServerURL;
			String adminProtocol = ConfigProperty.adminProtocol
					.equalsIgnoreCase("http://") ? "http://" : "https://";
			String accountURI = ctx.getAccountDomain(accountId);
			accountURI = adminProtocol + accountURI;

			if (ConfigProperty.enableXFrameOptions
					&& ConfigProperty.enableXFrameOptionsCQ) {
				// Requires both server properties, a known account, and either forceXFrameOptions
				// or FeatureManager.isDisabled reporting FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT.
				enableXFrame = (null != accountId)
						&& (ConfigProperty.forceXFrameOptions || FeatureManager
								.isDisabled(accountId,
										AccountFeature.FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT));

				if (enableXFrame) {
					// 0 is the default choice when no AF_XFRAMES_OPTIONS field is stored;
					// xframes-settings-update treats 0 as the choice without an allow-from URI.
					allowFrom = "0";
					try {
						final Rows XFrameRows = AccountDAL.getAccountXFramesInfo(
								ctx, accountId);
						for (final Iterator<Row> iter = XFrameRows.iterator(); iter
								.hasNext();) {
							final Row XFrameRow = iter.next();
							if (XFrameRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS)) {
								allowFrom = XFrameRow
										.getString(AclField.VALUE);
							}
							if (XFrameRow
									.getString(AclField.FIELD_ID)
									.equals(FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI)) {
								allowFromURI = XFrameRow
										.getString(AclField.VALUE);
							}
							if (XFrameRow
									.getString(AclField.FIELD_ID)
									.equals(FieldName.AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ)) {
								xframeDifferentForCpsAndCQ = XFrameRow
										.getString(AclField.VALUE);
							}
							if (XFrameRow.getString(AclField.FIELD_ID).equals(
									FieldName.AF_XFRAMES_OPTIONS_CQ)) {
								allowFromCQ = XFrameRow.getString(AclField.VALUE);
							}
							if (XFrameRow
									.getString(AclField.FIELD_ID)
									.equals(FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ)) {
								allowFromURICQ = XFrameRow
										.getString(AclField.VALUE);
							}
						}
					} catch (StatusException.NoData nd) {
						logger.warn("XFrame information unavailable for account!");
					}

					// When the account keeps separate settings, the ..._CQ choice and URI replace
					// the main ones, with SAMEORIGIN as the URI when none is stored. Otherwise the
					// main settings are returned.
					if ("true".equalsIgnoreCase(xframeDifferentForCpsAndCQ)) {
						allowFrom = allowFromCQ;
						if (allowFromURICQ == null) {
							allowFromURICQ = "SAMEORIGIN";
						}
						allowFromURI = allowFromURICQ;
					}
				}
			}

			returnValue.set("enable-xframe", enableXFrame);
			returnValue.set("allow-from", allowFrom);
			returnValue.set("allow-from-uri", allowFromURI);
			returnValue.set("cq-publish-uri", cqPublishURI);
			returnValue.set("account-uri", accountURI);

			resp.add("account-xframe-options", returnValue);
		}
	}

	/**
	 * xframes-settings-update - stores the account's frame options: the main choice and allow-from
	 * URI, whether the ..._CQ settings differ, and the ..._CQ choice and URI derived from these. A
	 * request without the feature parameter does nothing.
	 */
	private static class XFramesSettingsUpdate extends ActionHandler {
		@Override
		public String getName() {
			return "xframes-settings-update";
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
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			if (!req.contains(AccountFeature.FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT)) {
				logger.info("fid-xframe-options-for-account feature unavailable, returning");
				return;
			}
			Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID)
					? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx
					.getAccount();

			try {
				ctx.checkPermissions(Context.Perm.MODIFY, accountId);
			} catch (final Exception e) {
				logger.warn("Permission check on account MODIFY failed: Account administrator previlege is required!");
				throw e;
			}

			// Unless forceXFrameOptions is set, false for the feature parameter deletes all stored
			// frame settings and stops. When forced, the flag is not read.
			if (!ConfigProperty.forceXFrameOptions) {
				boolean enableXFrames = req
						.getBoolean(AccountFeature.FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT);
				if (enableXFrames == false) {
					try {
						AccountDAL.deleteAccountXFramesFeature(ctx, accountId);
					} catch (final Exception e) {
						logger.warn("Error while deleting XFrames options!");
						throw e;
					}
					return;
				}
			}

			String xframeHeaderChoice = req.getString("allow-from-choice"); // CPS
																			// XFrames
																			// option
			String xframeHeaderAllowFromURI = null;
			if (req.contains("allow-from-text")) {
				xframeHeaderAllowFromURI = req.getString("allow-from-text");
				// The allow-from URI is validated with the ESAPI ALLOWFROMURI rule only when the
				// choice is 1. allow-from-choice must be present, as it is compared directly.
				if (xframeHeaderChoice.equals("1")
						&& !ESAPI.validator().isValidInput(
								"ALLOWFROM_URI_Context",
								xframeHeaderAllowFromURI, "ALLOWFROMURI",
								xframeHeaderAllowFromURI.length(), false)) {
					logger.warn("Invalid Allow-From URI; Setting to SAMEORIGIN");
					throw new StatusException.Invalid.Format("Allow-From",
							0);
				}
			}

			final AclField aclField = new AclField(accountId,
					FieldName.AF_XFRAMES_OPTIONS);
			aclField.set(AclField.VALUE, xframeHeaderChoice);
			ctx.update(aclField);

			// Choice 0 removes any stored allow-from URI, and choice 1 stores the new one, which
			// is null when allow-from-text was not sent. Other choices leave the URI row as it
			// was.
			if (xframeHeaderChoice.equals("0")) {
				final AclField aclField2 = new AclField(accountId,
						FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI);
				ctx.delete(aclField2);
			}

			if (xframeHeaderChoice.equals("1")) { // ALLOW-FROM
				final AclField aclField3 = new AclField(accountId,
						FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI);
				aclField3.set(AclField.VALUE, xframeHeaderAllowFromURI);
				ctx.update(aclField3);
			}

			// Now we process the CQ scenario
			String xframeOptionsDifferentForCpsAndCQ = req
					.getString("xframe-different-for-cps-and-cq");
			// xframe-different-for-cps-and-cq is stored as sent. When allow-from-text-cq is
			// absent, the flag is compared to false, so it must be present.
			final AclField aclField4 = new AclField(accountId,
					FieldName.AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ);
			aclField4.set(AclField.VALUE, xframeOptionsDifferentForCpsAndCQ);
			ctx.update(aclField4);

			String xframeHeaderAllowFromURICQ = null;
			if (req.contains("allow-from-text-cq")) {
				// A sent ..._CQ URI is always validated. Without one, a false different-flag with
				// main choice 1 copies the main URI, so both sets then allow the same origin.
				xframeHeaderAllowFromURICQ = req.getString("allow-from-text-cq");
				if (!ESAPI.validator().isValidInput("ALLOWFROM_URI_Context",
						xframeHeaderAllowFromURICQ, "ALLOWFROMURI",
						xframeHeaderAllowFromURICQ.length(), false)) {
					logger.warn("Invalid Allow-From URI; Setting to SAMEORIGIN");
					throw new StatusException.Invalid.Format("Allow-From-CQ",
							0);
				}
			} else if (xframeOptionsDifferentForCpsAndCQ
					.equalsIgnoreCase("false")
					&& xframeHeaderChoice.equals("1")) {
				xframeHeaderAllowFromURICQ = xframeHeaderAllowFromURI;
			}

			String xframeHeaderChoiceCQ = null;
			// The ..._CQ choice follows the URI: 1 when a URI other than SAMEORIGIN (in any case)
			// remains, else 0. E.g. copying a main allow-from URI gives 1, while no URI gives 0
			// and deletes the stored ..._CQ URI.
			if ((xframeHeaderAllowFromURICQ != null)
					&& !xframeHeaderAllowFromURICQ
							.equalsIgnoreCase("SAMEORIGIN")) {
				xframeHeaderChoiceCQ = "1"; // Save it as ALLOWFROM;
			} else {
				xframeHeaderChoiceCQ = "0"; // SAMEORIGIN
			}

			final AclField aclField5 = new AclField(accountId,
					FieldName.AF_XFRAMES_OPTIONS_CQ);
			aclField5.set(AclField.VALUE, xframeHeaderChoiceCQ);
			ctx.update(aclField5);

			if ((xframeHeaderAllowFromURICQ != null)
					&& !xframeHeaderAllowFromURICQ
							.equalsIgnoreCase("SAMEORIGIN")) {
				final AclField aclField7 = new AclField(accountId,
						FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ);
				aclField7.set(AclField.VALUE, xframeHeaderAllowFromURICQ);
				ctx.update(aclField7);
			} else {
				final AclField aclField6 = new AclField(accountId,
						FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ);
				ctx.delete(aclField6);
			}
		}
	}

	/**
	 * hsts-header-info - true only when ConfigProperty.enableHSTS is set and
	 * FeatureManager.sslOnlyApp holds for the account. The reply is one boolean in one row.
	 */
	private static class AccountHSTSHeaderAEMInfo extends ActionHandler {
		@Override
		public String getName() {
			return "hsts-header-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID)
					? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx
					.getAccount();
			boolean clusterLevelHSTSHeaderValue = false;
			if (ConfigProperty.enableHSTS && FeatureManager.sslOnlyApp(accountId)) {
				clusterLevelHSTSHeaderValue = true;
			}
			Row returnValue = Row.emptyRow();
			returnValue.set("account-hsts-value",
					clusterLevelHSTSHeaderValue);
			resp.add("account-hsts-header-options", returnValue);
		}
	}

	/**
	 * account-access-level-options - reports all-account-members as disabled when the account's
	 * AF_ACCESS_LEVEL_ALL_ACCOUNT_MEMBERS_DISABLED field reads true, and as enabled when it is
	 * false, missing or invalid.
	 */
	private static class AccountAccessLevelOptions extends ActionHandler {

		@Override
		public String getName() {
			return "account-access-level-options";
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
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			final Id accountId = req.contains(com.lanvadex.breeze.model.Account.ID) ? req
					.getId(com.lanvadex.breeze.model.Account.ID)
					: ctx.getAccount();
			boolean aclValue = false;
			String optionValue;
			try {
				Row fetchedRow = ACLDAL.getAclFieldValueById(ctx, accountId,
						FieldName.AF_ACCESS_LEVEL_ALL_ACCOUNT_MEMBERS_DISABLED);
				aclValue = fetchedRow.getBoolean(AclField.VALUE);
			} catch (StatusException.NoData noData) {
				// do nothing
			} catch (StatusException.Invalid invalid) {
				// do nothing
			}
			optionValue = (aclValue) ? "disabled" : "enabled";
			Row returnValue = Row.emptyRow();
			returnValue.set("all-account-members", optionValue);
			resp.add("account-access-level-options", returnValue);
		}
	}

	/**
	 * Thin pass-through to AccountDAL for callers outside the action handlers.
	 */
	public static Row getAccountByDomainName(Context ctx, String domainName)
			throws Exception {
		return AccountDAL.getAccountByDomainName(ctx, domainName);
	}

	/**
	 * Returns the same rows that the feature-info action lists when check-special is not set.
	 */
	public static Rows getFeatureInfos(Context ctx, Id accountId)
			throws Exception {
		return AccountDAL.getFeatures(ctx, accountId);
	}
}
