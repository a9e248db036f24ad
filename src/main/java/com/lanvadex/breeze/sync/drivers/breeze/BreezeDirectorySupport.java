/*
 * Carries out user, group and membership changes against the Breeze directory by turning each
 * request into a named action that is dispatched through SyncServiceSupport with the shared
 * Context. Every action gets its parameters as a map of String arrays, and most public methods
 * first turn a login into a principal ID with getBreezeIDForLogin. StatusException passes up
 * unchanged, while SyncException and other failures are wrapped in BreezeDirectoryException. The
 * list methods page through principal-list until a short page arrives. The only state is the
 * Context given to the constructor, which every dispatch and ID lookup uses.
 */
package com.lanvadex.breeze.sync.drivers.breeze;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclMultiField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sync.SyncException;
import com.lanvadex.breeze.sync.SyncServiceSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* helper class to support the breeze directory driver */

public class BreezeDirectorySupport {


    private static final Logger logger = LogManager.getLogger(BreezeDirectorySupport.class);
    /**
     * Prefix for the log messages written when a group member's login cannot be resolved.
     */
    public static final String LOG_PREFIX = "BREEZE_TARGET";
    
    /**
     * Context that every dispatched action and login lookup runs against; it is set only by the
     * constructor.
     */
    Context ctx = null;

    protected BreezeDirectorySupport(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Sends principal-update with no principal ID to record an external user with no children.
     * Null names become empty strings, and if both are then empty the last name becomes a single
     * space. For example, first null and last "" gives first "" and last " ".
     */
    public void addUser(String firstname, String lastname, String password, String login, String emailId,
            String newPasswordForMail, boolean sendEmail)
            throws StatusException, BreezeDirectoryException
    {
        if (firstname == null) {
            firstname = "";
        }
        if (lastname == null) {
            lastname = "";
        }
        // Breeze doesn't like both first and last name to be the empty string
        if (firstname.length() == 0 && lastname.length() == 0) {
            lastname = " ";
        }

        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put(FieldName.AF_FIRST_NAME, new String[] { firstname });
        params.put(FieldName.AF_LAST_NAME, new String[] { lastname });
        params.put(Principal.LOGIN, new String[] { login });
        params.put("password", new String[] { password });
        params.put(Principal.TYPE, new String[] { Principal.TYPE_EXTERNAL_USER });
        params.put(Principal.HAS_CHILDREN, new String[] { "false" });

        // The mail fields, including newPasswordForMail, are sent only when sendEmail is set and
        // emailId is non-empty; otherwise the action gets no send-email key at all.
        if (sendEmail && emailId != null && emailId.length() != 0) {
            params.put("send-email", new String[] { "true" });
            params.put("ldap-user-mail-id", new String[] { emailId });
            params.put("ldap-user-password", new String[] { newPasswordForMail });
        }

        invokeAction("principal-update", params);
    }

    /**
     * Asks the custom-fields action for the required fields only and reads the response section
     * named custom-fields as Rows.
     */
    public Rows getRequiredUserFields() throws StatusException, BreezeDirectoryException {
        Map params = new HashMap();
        params.put("filter-is-required", new String[] { "true" });
        return (Rows) invokeAction("custom-fields", params, "custom-fields");
    }

    /**
     * Reads the current principal, then sorts each entry of newValues into one of three groups:
     * core principal fields, the password, or everything else, which is treated as an ACL field.
     * It then sends up to four actions in a fixed order: the password change, the ACL field
     * update, principal-update (only if a core field was given) and the manager update.
     */
    public void updatePrincipal(String breezeLogin, Map<String, String> newValues) throws StatusException,
            BreezeDirectoryException {
        Map<String, String> p = getPrincipalFull(breezeLogin);
        assert (p.containsKey(Principal.ID) && p.get(Principal.ID) instanceof String);
        String breezeID = p.get(Principal.ID);
        // Core membership is checked before the password test, so a name that is in this set is
        // always handled as a core field.
        Set<String> allCoreFields = getPrincipalFields();

        Map<String, String> coreValues = new HashMap<String, String>();
        Map<String, String> aclValues = new HashMap<String, String>();
        Map<String, String> passwordValues = new HashMap<String, String>();

        boolean hasNewCoreValues = false;

        // The core map starts from the stored ID, has-children, login and names, so that
        // principal-update carries them even when newValues leaves them out.
        coreValues.put(Principal.ID, breezeID);
        coreValues.put(Principal.HAS_CHILDREN, p.get(Principal.HAS_CHILDREN));
        coreValues.put(Principal.LOGIN, p.get(Principal.LOGIN));
        coreValues.put(FieldName.AF_FIRST_NAME, p.get(FieldName.AF_FIRST_NAME));
        coreValues.put(FieldName.AF_LAST_NAME, p.get(FieldName.AF_LAST_NAME));

        String lastname = coreValues.get(FieldName.AF_LAST_NAME);
        // Taken before the loop because the loop may overwrite the last name in coreValues with
        // the incoming value.
        boolean currentBreezeLastnameIsOneSpace = (lastname != null && lastname.equals(" "));

        Iterator<String> i = newValues.keySet().iterator();
        while (i.hasNext()) {
            String name = i.next();
            String value = newValues.get(name);
            if (allCoreFields.contains(name)) {
                coreValues.put(name, value);
                hasNewCoreValues = true;
            }
            else if (name.equals(User.PASSWORD)) {
                passwordValues.put(User.PASSWORD, value);
                // The password is sent twice, as the new value and as password-verify.
                passwordValues.put("password-verify", value);
            }
            else {
                aclValues.put(name, value);
            }
        }

        // Breeze doesn't like null values for first or last name
        if (coreValues.get(FieldName.AF_FIRST_NAME) == null) {
            coreValues.put(FieldName.AF_FIRST_NAME, "");
        }
        if (coreValues.get(FieldName.AF_LAST_NAME) == null) {
            coreValues.put(FieldName.AF_LAST_NAME, "");
        }
        // Breeze won't let a user that already has a last name change it to empty string, so let's compromise
        // and have just one space " ".
        String first = coreValues.get(FieldName.AF_FIRST_NAME);
        String last = coreValues.get(FieldName.AF_LAST_NAME);
        // Example: the incoming first and last names are both "" and the stored last name is
        // "Smith", so the last name becomes " ". If the stored last name is already " ", the empty
        // string is kept.
        if (first.length() == 0 && last.length() == 0 && !currentBreezeLastnameIsOneSpace) {
            coreValues.put(FieldName.AF_LAST_NAME, " ");
        }

        List<String> aclFieldArray = new ArrayList<>();
        List<String> aclValueArray = new ArrayList<>();
        List<String> aclIDs = new ArrayList<>();
        List<String> aclObjectTypes = new ArrayList<>();
        // Builds four parallel lists in which each index describes one ACL field: its name, value,
        // owning principal ID and object type.
        i = aclValues.keySet().iterator();
        while (i.hasNext()) {
            String name = i.next();
            // A cost center is sent as the ID of a multi-field entry, not as its text. A null or
            // empty value skips the field entirely. The code looks for an existing entry with this
            // value and creates one if none is found. Any exception while resolving it is logged
            // and also skips the field.
            if ("cost-center".equals(name)) {
                String cost_center = aclValues.get(name);
                logger.info("Getting cost center " + cost_center);
                if (cost_center == null || cost_center.length() == 0) {
                    continue;
                }
                try {
                    ActionResponse resp2 = new ActionResponse();
                    ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
                    req2.set("filter-acl-id", ctx.getAccount());
                    req2.set("filter-field-id", "cost-center");
                    req2.set("filter-value", aclValues.get(name));
                    ctx.dispatch("acl-multi-field-list", req2, resp2);
                    Map info = resp2.getResultMap();
                    String cc = null;
                    // The lookup result is used only when the response map holds exactly one key
                    // and its list has a non-null first element. That element's df-id becomes the
                    // value.
                    if (info.size() == 1 && ((Object[]) info.get("acl-multi-field-list")).length != 0
                            && ((Object[]) info.get("acl-multi-field-list"))[0] != null) {
                        cc = (String) ((Map)((Object[]) info.get("acl-multi-field-list"))[0]).get("df-id");

                    }
                    else {
                        ActionRequest req3 = new ActionRequest(new HashMap(), ctx);
                        ActionResponse resp3 = new ActionResponse();
                        req3.set(AclMultiField.FIELD_ID, "cost-center");
                        req3.set(AclMultiField.VALUE, aclValues.get(name));
                        ctx.dispatch("acl-multi-field-update", req3, resp3);
                        // The ID of the new entry comes from the acl-multi-field section of the
                        // response.
                        cc = (String) ((Map) resp3.getResultMap().get("acl-multi-field")).get(AclMultiField.ID);
                    }
                    aclValueArray.add(cc);
                } catch (Exception e) {
                    logger.error("Could not find the cost center");
                    continue;
                }
            }
            else {
                aclValueArray.add(aclValues.get(name));
            }
            // This is reached only for fields that were not skipped, so all four lists stay the
            // same length.
            aclFieldArray.add(name);
            aclIDs.add(breezeID);
            aclObjectTypes.add(com.lanvadex.breeze.model.Field.OBJECT_TYPE_PRINCIPAL);
        }

        // The password action is keyed by the principal ID under User.ID, not by Principal.ID.
        if (passwordValues.size() > 0) {
            passwordValues.put(User.ID, breezeID);
            invokeAction("user-update-pwd", toMapOfStringArray(passwordValues));
        }
        if (aclFieldArray.size() > 0) {
            Map<String, String[]> params = new HashMap<String, String[]>(4);
            params.put(AclField.FIELD_ID, aclFieldArray.toArray(new String[aclFieldArray.size()]));
            params.put(AclField.VALUE, aclValueArray.toArray(new String[aclValueArray.size()]));
            params.put(Acl.ID, aclIDs.toArray(new String[aclIDs.size()]));
            params.put(com.lanvadex.breeze.model.Field.OBJECT_TYPE,
                    aclObjectTypes.toArray(new String[aclObjectTypes.size()]));
            invokeAction("acl-field-update", params);
        }
        // principal-update is skipped unless a core field came in, so the name defaulting above
        // has an effect only then.
        if (hasNewCoreValues) {
            invokeAction("principal-update", toMapOfStringArray(coreValues));
        }

        // The manager is given as a login under x-manager. Both logins are turned into IDs, and
        // either lookup can throw StatusException.NoData.
        if (newValues.containsKey(MANAGER_FIELD)) {
            Map<String, String[]> params = new HashMap<String, String[]>(2);
            params.put(Principal.ID, new String[] { getBreezeIDForLogin(breezeLogin) });
            params.put(MANAGER_ID, new String[] { getBreezeIDForLogin(newValues.get(MANAGER_FIELD)) });
            invokeAction("user-manager-update", params);
        }
    }

    /**
     * Replaces each value in place with a one-element array holding its string form and returns
     * the same map. For example 5 becomes {"5"}, and null becomes {"null"} because of the string
     * concatenation. Only values of existing keys are replaced, so the key iteration is not
     * disturbed.
     */
    private Map<String, String[]> toMapOfStringArray(Map m) {
        Iterator i = m.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            m.put(key, new String[] { m.get(key) + "" });
        }
        return m;
    }

    /**
     * Builds a new field-name set on each call, using a throwaway PrincipalSpy.
     */
    private Set<String> getPrincipalFields() {
        PrincipalSpy p = new PrincipalSpy();
        return p.sneakyGetAllFields();
    }

    /**
     * Subclasses Principal so that getFields and getExtraFields can be called on an instance. It
     * returns the union of the keys of the field map and the extra field names.
     */
    private static class PrincipalSpy extends Principal {
        public Set<String> sneakyGetAllFields() {
            Info.Fields f = getFields();
            Map fm = f.fields;
            Set<String> fieldNames = new HashSet<>(fm.keySet());
            Dictionary.FieldEnums ef = getExtraFields();
            Iterator<String> i = ef.iterator();
            while (i.hasNext()) {
                String name = i.next();
                fieldNames.add(name);
            }
            return fieldNames;
        }
    }

    /**
     * Disabling is carried out by the principals-delete action on the resolved ID.
     */
    public void disablePrincipal(String breezeLogin) throws StatusException, BreezeDirectoryException {
        String breezeID = getBreezeIDForLogin(breezeLogin);
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put(Principal.ID, new String[] { breezeID });
        invokeAction("principals-delete", params);
    }

    public void enablePrincipal(String breezeLogin) throws StatusException, BreezeDirectoryException {
        String breezeID = getBreezeIDForLogin(breezeLogin);
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put(Principal.ID, new String[] { breezeID });
        invokeAction("enable-principal", params);
    }

    /**
     * Pages through the external users, maxRows at a time, until a page comes back shorter than
     * maxRows. Example: maxRows 100 and 250 users gives requests at starts 0, 100 and 200, and the
     * third returns 50 rows, which ends the loop. With exactly 200 users, a third, empty page is
     * fetched before returning.
     */
    public Rows getAllExternalUsers() throws Exception {
        int maxRows = ConfigProperty.dbMaxRows;
        List<Row> list = new ArrayList<>();
        for (int i = 0;;) {

            Map<String, String[]> params = new HashMap();
            params.put("filter-type", new String[] { Principal.TYPE_EXTERNAL_USER });
            params.put("filter-start", new String[] { String.valueOf(i) });
            params.put("filter-rows", new String[] { String.valueOf(maxRows) });

            Rows results = (Rows) invokeAction("principal-list", params, "principal-list");

            Iterator<Row> resIter = results.iterator();
            while (resIter.hasNext()) {
                Row nextRow = resIter.next();
                list.add(nextRow);
            }
            if (results.rowCount() < maxRows) {
                return Rows.getRows(list);
            }
            else {
                i += maxRows;
            }
        }
    }

    /**
     * Sends memberships in batches of up to 10 logins, so 25 logins give batches of 10, 10 and 5
     * and three actions. Job progress is updated before each batch. An empty list returns before
     * the group is looked up. If every login in a batch is unknown, MembersNotFoundException stops
     * the later batches, while earlier batches have already been sent.
     */
    public void addPrincipalsToGroup(List<String> principalBreezeLogins, String groupName) throws StatusException,
            MembersNotFoundException, BreezeDirectoryException {
        if (principalBreezeLogins.size() == 0) {
            return;
        }

        Iterator<String> principalIter = principalBreezeLogins.iterator();
        while (principalIter.hasNext()) {
            Scheduler.updateJobProgress();
            List<String> principalList = new ArrayList<>();
            for (int count = 0; principalIter.hasNext() && count < 10; count++) {
            	String nextLogin = principalIter.next();
            	principalList.add(nextLogin);
            }

            Map<String, String[]> params = getGroupMemberParams(principalList, groupName, true);
            invokeAction("group-membership-update", params);
        }
    }

    /**
     * The group login is resolved first, and its NoData is not caught. Unknown member logins are
     * logged and dropped. The three lists grow together, one entry per found member, and
     * skip-errors is set to true. The method throws if no member could be resolved.
     */
    private Map<String, String[]> getGroupMemberParams(List<String> logins, String groupName, boolean isMember)
            throws StatusException, MembersNotFoundException, BreezeDirectoryException {
        Map<String, String[]> params = new HashMap<>();
        List<String> groupArray = new ArrayList<>();
        List<String> usersArray = new ArrayList<>();
        List<String> isMemberArray = new ArrayList<>();

        String groupID = getBreezeIDForLogin(groupName);

        for (int i = 0; i < logins.size(); ++i) {
            String login = logins.get(i);
            String id;
            try {
                id = getBreezeIDForLogin(login);
                usersArray.add(id);
                isMemberArray.add((isMember ? "true" : "false"));
                groupArray.add(groupID);
            }
            catch (StatusException.NoData ex) {
                logger.error(LOG_PREFIX + " Principal login \"" + login
                        + "\" was not found in the Breeze directory. " + "Was trying to "
                        + (isMember ? "add to" : "remove from") + " group \"" + groupName + "\"");
            }
        }
        if (usersArray.size() == 0) {
            throw new MembersNotFoundException(groupName);
        }

        params.put(GroupMember.GROUP_ID, groupArray.toArray(new String[groupArray.size()]));
        params.put(Principal.ID, usersArray.toArray(new String[usersArray.size()]));
        params.put("is-member", isMemberArray.toArray(new String[isMemberArray.size()]));
        params.put("skip-errors", new String[] { "true" });

        return params;
    }

    /**
     * Thrown when none of the logins given for a group could be found in the directory.
     */
    public static class MembersNotFoundException extends BreezeDirectoryException {
        static final long serialVersionUID = 1l;

        public MembersNotFoundException(String group) {
            super("No members of the group \"" + group + "\" were found in the Breeze directory.");
        }
    }

    /**
     * Unlike adding, removal sends all logins in a single action with no batching or progress
     * updates.
     */
    public void removePrincipalsFromGroup(List<String> principalBreezeLogins, String groupName) throws StatusException,
            MembersNotFoundException, BreezeDirectoryException {
        if (principalBreezeLogins.size() == 0) {
            return;
        }

        Map<String, String[]> params = getGroupMemberParams(principalBreezeLogins, groupName, false);
        invokeAction("group-membership-update", params);
    }

    /**
     * The group is given under name as an external group with has-children set to true, and no
     * principal ID is sent.
     */
    public void addGroup(String groupID) throws StatusException, BreezeDirectoryException {

        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("name", new String[] { groupID });
        params.put(Principal.TYPE, new String[] { Principal.TYPE_EXTERNAL_GROUP });
        params.put(Principal.HAS_CHILDREN, new String[] { "true" });
        invokeAction("principal-update", params);

    }

    /**
     * Pages through the current members of the group in the same way as getAllExternalUsers,
     * filtering by the resolved group ID and by is-member set to true.
     */
    public Rows getGroupMembers(String breezeLogin) throws Exception {
        String groupID = getBreezeIDForLogin(breezeLogin);
        int maxRows = ConfigProperty.dbMaxRows;
        List<Row> list = new ArrayList<>();
        for (int i = 0;;) {
            Map<String, String[]> params = new HashMap<>();
            params.put(GroupMember.GROUP_ID, new String[] { groupID });
            params.put("filter-is-member", new String[] { "true" });
            params.put("filter-start", new String[] { String.valueOf(i) });
            params.put("filter-rows", new String[] { String.valueOf(maxRows) });

            Rows results = (Rows) invokeAction("principal-list", params, "principal-list");

            Iterator<Row> resIter = results.iterator();
            while (resIter.hasNext()) {
                Row nextRow = resIter.next();
                list.add(nextRow);
            }
            if (results.rowCount() < maxRows) {
                return Rows.getRows(list);
            }
            else {
                i += maxRows;
            }
        }
    }

    /**
     * Pages through the external groups in the same way as getAllExternalUsers.
     */
    public Rows getAllExternalGroups() throws Exception {
        int maxRows = ConfigProperty.dbMaxRows;
        List<Row> list = new ArrayList<>();
        for (int i = 0;;) {
            Map<String, String[]> params = new HashMap<String, String[]>();
            params.put("filter-type", new String[] { Principal.TYPE_EXTERNAL_GROUP });
            params.put("filter-start", new String[] { String.valueOf(i) });
            params.put("filter-rows", new String[] { String.valueOf(maxRows) });

            Rows results = (Rows) invokeAction("principal-list", params, "principal-list");

            Iterator<Row> resIter = results.iterator();
            while (resIter.hasNext()) {
                Row nextRow = resIter.next();
                list.add(nextRow);
            }
            if (results.rowCount() < maxRows) {
                return Rows.getRows(list);
            }
            else {
                i += maxRows;
            }
        }
    }

    /**
     * Switches a user or group between its plain type and its external type. Any other type, or a
     * type that already matches the request, leaves newType null and no action is sent. When an
     * update is sent, has-children is always set to "false", even for group types.
     */
    public void setPrincipalIsExternal(String breezeLogin, boolean isExternal) throws StatusException,
            BreezeDirectoryException {

        Row principal = getPrincipalBasic(breezeLogin);
        String type = principal.getString(Principal.TYPE);
        String newType = null;
        if (isExternal) {
            if (type.equals(Principal.TYPE_USER)) {
                newType = Principal.TYPE_EXTERNAL_USER;
            }
            else if (type.equals(Principal.TYPE_GROUP)) {
                newType = Principal.TYPE_EXTERNAL_GROUP;
            }
        }
        else {
            if (type.equals(Principal.TYPE_EXTERNAL_USER)) {
                newType = Principal.TYPE_USER;
            }
            else if (type.equals(Principal.TYPE_EXTERNAL_GROUP)) {
                newType = Principal.TYPE_GROUP;
            }
        }

        String breezeID = principal.getString(Principal.ID);
        if (newType != null) {
            Map<String, String[]> updateParams = new HashMap<>();
            updateParams.put(Principal.ID, new String[] { breezeID });
            updateParams.put(Principal.HAS_CHILDREN, new String[] { "false" });
            updateParams.put(Principal.TYPE, new String[] { newType });
            invokeAction("update-principal-type", updateParams);
        }
    }

    /**
     * Resolves the login and returns the principal section of principal-info as one Row.
     */
    public Row getPrincipalBasic(String breezeLogin) throws StatusException, BreezeDirectoryException {
        String breezeID = getBreezeIDForLogin(breezeLogin);
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put(Principal.ID, new String[] { breezeID });
        return (Row) invokeAction("principal-info", params, "principal");
    }

    /**
     * Flattens the principal into a name-to-value map: first the columns of the basic row, then
     * each ACL field keyed by its field-id. Because the ACL fields are added last, they overwrite
     * a column with the same name. A BreezeDirectoryException from the lookups is caught by the
     * general handler and wrapped again.
     */
    public Map<String, String> getPrincipalFull(String breezeLogin) throws BreezeDirectoryException, StatusException {
        Map<String, String> principal = new HashMap<>();
        try {
            Row principalInfo = getPrincipalBasic(breezeLogin);
            for (int i = 0; i < principalInfo.columns().length; ++i) {
                principal.put(principalInfo.columns()[i], principalInfo.values()[i]);
            }
            assert (principal.containsKey(Principal.ID));
            assert (principal.get(Principal.ID) instanceof String);

            Rows aclInfo = getPrincipalACLFields(principal.get(Principal.ID));
            Iterator<Row> aclIter = aclInfo.iterator();
            while (aclIter.hasNext()) {
                Row nextRow = aclIter.next();
                principal.put(nextRow.getString("field-id"), nextRow.getString("value"));
            }

            return principal;
        }
        catch (StatusException e) {
            throw e;
        }
        catch (Exception e) {
            throw new BreezeDirectoryException(e);
        }
    }

    /**
     * Returns the acl-fields section of acl-field-info, with one row per field that has field-id
     * and value columns.
     */
    private Rows getPrincipalACLFields(String breezePrincipalID) throws StatusException, BreezeDirectoryException {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put(Acl.ID, new String[] { breezePrincipalID });
        return (Rows) invokeAction("acl-field-info", params, "acl-fields");
    }

    /**
     * Sends both the resolved ID and the login itself to reset-password.
     */
    public void resetPassword(String breezeLogin) throws StatusException, BreezeDirectoryException {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put(Principal.ID, new String[] { getBreezeIDForLogin(breezeLogin) });
        params.put(Principal.LOGIN, new String[] { breezeLogin });
        invokeAction("reset-password", params);
    }

    /**
     * Both logins are resolved to IDs, and either lookup can throw StatusException.NoData before
     * any action is sent.
     */
    public void updateManager(String breezeLogin, String managerLogin)
            throws StatusException, BreezeDirectoryException {
        Map<String, String[]> params = new HashMap<String, String[]>(2);
        params.put(Principal.ID, new String[] { getBreezeIDForLogin(breezeLogin) });
        params.put(MANAGER_ID, new String[] { getBreezeIDForLogin(managerLogin) });
        invokeAction("user-manager-update", params);
    }

    /**
     * Dispatches with no response section. Only SyncException is wrapped, so a StatusException
     * reaches the caller unchanged.
     */
    private void invokeAction(String action, Map<String, String[]> params)
            throws StatusException, BreezeDirectoryException {
        try {
            SyncServiceSupport.invokeAction(ctx, action, params);
        }
        catch (SyncException ex) {
            throw new BreezeDirectoryException(ex);
        }
    }

    /**
     * Returns the named section of the response. Callers cast it to Row or Rows depending on the
     * action.
     */
    private ActionResponse.Response invokeAction(String action, Map<String, String[]> params, String responseName)
            throws StatusException, BreezeDirectoryException {
        try {
            return SyncServiceSupport.invokeAction(ctx, action, params, responseName);
        }
        catch (SyncException ex) {
            throw new BreezeDirectoryException(ex);
        }
    }

    /**
     * Looks the login up within the current account's database ID, passed as a string.
     * StatusException, including its NoData subtype, is rethrown as is so that
     * getGroupMemberParams can catch NoData; any other exception is wrapped.
     */
    private String getBreezeIDForLogin(String breezeLogin)
            throws StatusException.NoData, StatusException, BreezeDirectoryException {
        try {
            return PrincipalManager.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()),
                    breezeLogin);
        }
        catch (StatusException e) {
            throw e;
        }
        catch (Exception e) {
            throw new BreezeDirectoryException(e);
        }
    }

    /**
     * Key in the updatePrincipal values whose value is the manager's login.
     */
    private static final String MANAGER_FIELD = "x-manager";
    private static final String MANAGER_ID = "manager-id";

    /**
     * Checked exception for directory failures that are not StatusException; it usually wraps the
     * underlying cause.
     */
    public static class BreezeDirectoryException extends Exception {
        static final long serialVersionUID = 1l;

        public BreezeDirectoryException(String message) {
            super(message);
        }

        public BreezeDirectoryException(Throwable cause) {
            super(cause);
        }

        public BreezeDirectoryException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
