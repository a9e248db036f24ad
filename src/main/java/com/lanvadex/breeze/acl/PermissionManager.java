/*
 * Registers permission actions with the dispatcher and offers two static helpers that pass
 * straight through to ACLDAL. Each handler names its action and module. Its execute method reads
 * the ActionRequest, checks the caller's rights through Context, reads or writes ACL entries
 * through Context or ACLDAL, and adds results to the ActionResponse. Several handlers share one
 * pattern: a failed permission check is retried against an account-level permission when the
 * caller is a limited administrator. Some handlers build a new request and run another action
 * through ctx.dispatch, such as permissions-update, acl-field-update or principal-list.
 */
package com.lanvadex.breeze.acl;

import com.adobe.connect.dal.ACLDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.principal.OptOutHelper;
import com.lanvadex.breeze.principal.PrincipalManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PermissionManager extends ActionDispatcher {
    static {
        // One instance of each handler is built when PermissionManager is loaded and the reference
        // is dropped, so any effect comes from constructing it.
        new PermissionsFolderInfo();
        new PermissionsInfo();
        new PermissionsUpdate();
        new toggleHTMLClientFromRoom();
        new GenericAccessPermissionsUpdate();
        new PermissionsReset();
        new PermissionsCheck();
        new GroupMembershipPermissionsCheck();
        new GetPrimaryGroupMemberships();
    }

    /**
     * Handles permissions-folder-info: after a VIEW check on the SCO built from the request, it
     * returns ACLDAL's folder permissions under "permissions", with one "principal" element per
     * row.
     */
    private static class PermissionsFolderInfo extends ActionHandler {

        public String getName() {
            return "permissions-folder-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PERMISSION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW, sco);
            // rechaspasscode is optional; only a case-insensitive "true" sets the flag, and any
            // other value or a missing parameter leaves it false.
            boolean reqHasPasscode = false;
            if(req.contains("rechaspasscode")){
                reqHasPasscode = "true".equalsIgnoreCase(req.getString("rechaspasscode"));
            }
            resp.add("permissions", "principal", ACLDAL.getFolderPermissions(ctx, sco, reqHasPasscode));
        }
    }

    /**
     * Handles permissions-info in two modes. With a non-empty principal id it returns one
     * permission row. Otherwise it lists the permissions on the ACL, with an optional count and
     * optional group-type display.
     */
    private static class PermissionsInfo extends ActionHandler {

        public String getName() {
            return "permissions-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PERMISSION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            AclEntry acl = new AclEntry(req);
            ctx.checkPermissions(Context.Perm.VIEW, acl);

            // A principal id that is present but empty is treated like a missing one, so the
            // request falls through to the list branch.
            if (acl.contains(AclEntry.PRINCIPAL_ID)
                    && acl.getString(AclEntry.PRINCIPAL_ID).length() > 0) {
                boolean ignoreNone = false;
                if (req.contains("ignore-none"))
                    ignoreNone = req.getBoolean("ignore-none");

                // NoData from the single-row fetch is swallowed only when ignore-none is true; the
                // response then has no permission element instead of an error.
                try {
                    resp.add("permission", ctx.fetch(acl));
                } catch (StatusException.NoData nde) {
                    if (!ignoreNone)
                        throw nde;
                }
            } else {
                if (req.contains("row-count") && req.getBoolean("row-count")) {
                    // The count uses a Filter built with a second argument of true, unlike the
                    // list filter below, and it is added before the list in the response.
                    Row rec = ACLDAL.getPermissionsCount(ctx, acl, new Filter(req, true));
                    resp.add("permissions-count", rec);
                }

                boolean notNullPermissionOnly = false;
                // When non-null-permissions is absent, the flag stays false and is passed to
                // ACLDAL as such.
                if (req.contains("non-null-permissions")) {
                    notNullPermissionOnly = req.getBoolean("non-null-permissions");
                }
                Rows rows = ACLDAL.getPermissions(ctx, acl, notNullPermissionOnly, new Filter(req));
                if (req.contains("show-group-type") && req
                        .getBoolean("show-group-type")) {
                    rows = PrincipalManager.showGroupTypeInsteadOfLogin(ctx,
                            rows);
                }
                resp.add("permissions", "principal", rows);
            }
        }
    }

    /**
     * Shared by the update, toggle and reset handlers for debug and info messages.
     */
    private static final Logger logger = LogManager
            .getLogger(PermissionManager.class);

    /**
     * Handles permissions-update. It can run a size check on the rows and then update the caller's
     * own entry when owner-permission-id is given. After that it makes two passes over the request
     * rows: the first checks rights and drops duplicates, and the second records activity and
     * writes or deletes each entry.
     */
    private static class PermissionsUpdate extends ActionHandler {

        public String getName() {
            return "permissions-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PERMISSION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            req.getId(AclEntry.PRINCIPAL_ID);

            // perform dry-run selected occupants size check.
            if ((ConfigProperty.MAX_PERMISSION_SIZE != 0) &&
                    (req.contains("validate-size") && req.getBoolean("validate-size"))) {
                Iterator<Row> i = req.getRows().iterator();
                List<Id> listOfIds = new ArrayList<Id>();
                while (i.hasNext()) {
                    Row row = i.next();
                    try {
                        AclEntry entry = new AclEntry(row);
                        Id principalId = entry.getId(Principal.ID);
                        listOfIds.add(principalId);
                    } catch (StatusException.Invalid.Format e) {
                        throw new StatusException.Invalid.Format(Sco.ID,
                                4);
                    }
                }
                // Example: with MAX_PERMISSION_SIZE 100 and a member count of 120 for the listed
                // principals, OperationSizeError(120) is thrown before any entry is written. A
                // limit of 0 skips the check entirely.
                long groupMembersCount = PrincipalManager.getGroupMembersCount(ctx, listOfIds);
                logger.debug(" the value of selected users is " + groupMembersCount);
                if (ConfigProperty.MAX_PERMISSION_SIZE < groupMembersCount) {
                    throw new StatusException.OperationSizeError((int)groupMembersCount);
                }
            }
            if (req.contains("owner-permission-id")) {
                // The entry pairs the ACL id from the request with the current user, so this sets
                // the caller's own permission on that ACL before the rows are handled.
                AclEntry entry = new AclEntry(req.getId(AclEntry.ID),
                        ctx.getUser());
                entry.set(AclEntry.PERMISSION,
                        req.getString("owner-permission-id"));

                try {
                    ctx.checkPermissions(Context.Perm.MODIFY, entry);
                } catch (Exception e) {
                    if (!ctx.isLimitedAdmin()) {
                        throw e;
                    }
                    // limited administrators fall back to an account-level permission check
                    ctx.checkPermissions(Context.Perm.SET_CONTENT_MEETING_PERMISSIONS, ctx.getAccount());
                }

                // The permission cache is cleared after this write, as after each write in the
                // loop below, so earlier cached results are not reused after the change.
                ctx.update(entry);
                ctx.clearPermissionCache();
            }
            // First pass: each row must carry a permission and pass a SET_PERMISSIONS check. Its
            // key is "perm,aclId,principalId,permissionId", and a row whose key was already seen
            // is dropped, so the first row wins. permEntries and aclEntries stay aligned by index.
            // Example: two rows both giving "view,123,456,null" keep one entry. A null value is
            // appended by StringBuffer as the text null.
            Iterator<Row> i = req.getRows().iterator();
            List<String> permEntries = new ArrayList<String>();
            List<AclEntry> aclEntries = new ArrayList<AclEntry>();
            while (i.hasNext()) {
                StringBuffer pEntry = new StringBuffer();
                Row row = i.next();
                AclEntry entry = new AclEntry(row);
                String perm = entry.getString(AclEntry.PERMISSION);
                // A missing or empty permission aborts the request before any row is written,
                // because all row writes happen in the second pass.
                if (perm == null || perm.length() == 0)
                    throw new StatusException.Invalid.Missing(
                            AclEntry.PERMISSION, 0);

                try {
                    ctx.checkPermissions(Context.Perm.SET_PERMISSIONS, entry);
                } catch (Exception e) {
                    if (!ctx.isLimitedAdmin()) {
                        throw e;
                    }
                    // limited administrators fall back to an account-level permission check
                    ctx.checkPermissions(Context.Perm.SET_CONTENT_MEETING_PERMISSIONS, ctx.getAccount());
                }

                pEntry.append(perm);
                pEntry.append(",");
                String aclId1 = entry.getString(Acl.ID);
                pEntry.append(aclId1);
                pEntry.append(",");
                String principalId = entry.getString(Principal.ID);
                pEntry.append(principalId);
                pEntry.append(",");

                String permissionId = entry.getString(Permission.ID);
                pEntry.append(permissionId);

                if (!permEntries.contains(pEntry.toString())) {
                    permEntries.add(pEntry.toString());
                    aclEntries.add(entry);
                }
            }

            // Second pass: index ee pairs each key with its entry, and the key is split back into
            // permission, ACL id, principal id and permission id.
            for (int ee = 0; ee < permEntries.size(); ee++) {
                String pEntry = permEntries.get(ee);
                AclEntry entry = aclEntries.get(ee);
                String[] pItems = pEntry.split(",");
                String perm = pItems[0];
                String aclId1 = pItems[1];
                String principalId = pItems[2];
                String permissionId = pItems[3];

                Sco sco = new Sco();
                sco.set(Sco.ID, aclId1);
                Row scoInfo = ctx.fetch(sco);
                String scoId = scoInfo.getString(Sco.ID);
                String assetId = null;
                // A curriculum always uses asset id "0". Other SCO types ask ACLDAL for the latest
                // asset and fall back to "0" when it returns null.
                if (scoInfo.getString("type").equals("curriculum")) {
                    assetId = "0";

                } else {
                    assetId = ACLDAL.getLatestAssetId(ctx, scoId);
                }

                if (assetId == null) {
                    assetId = "0";
                }
                Principal principal = new Principal();
                principal.set(Principal.ID, principalId);
                Row principalInfo = ctx.fetch(principal);
                principalInfo.getString(Principal.TYPE);

                // HAS_CHILDREN is compared with the string "true" below to choose between
                // recording one principal and recording each group member.
                String principalChilren = principalInfo
                        .getString(Principal.HAS_CHILDREN);
                // Maps SCO type and permission to an activity. A meeting maps view, host,
                // presenter, remove and activeHost to their activities. A course icon or
                // curriculum type maps view to enrolled and remove to permission-removed. Content
                // maps view to allowed-to-view and remove to permission-removed. Any other pair,
                // such as host on content, leaves it null; then no activity is recorded and no
                // quota is checked, but the entry is still written below.
                String activityType = null;
                if (scoInfo.getString("type").equals("meeting")) {
                    if (perm.equals("view")) {
                        activityType = "invited";
                    } else if (perm.equals("host")) {
                        activityType = "made-host";
                    } else if (perm.equals("presenter")) {
                        activityType = "made-presenter";
                    } else if (perm.equals("remove")) {
                        activityType = "permission-removed";
                    } else if (perm.equals("activeHost")) {
                        activityType = "active-host";
                    }
                } else if ((scoInfo.getString("icon").equals("course"))
                        || (scoInfo.getString("type")
                        .equals("curriculum"))) {
                    if (perm.equals("view")) {
                        activityType = "enrolled";
                    } else if (perm.equals("remove")) {
                        activityType = "permission-removed";
                    }

                } else if (scoInfo.getString("type").equals("content")) {
                    if (perm.equals("view")) {
                        activityType = "allowed-to-view";
                    } else if (perm.equals("remove")) {
                        activityType = "permission-removed";
                    }
                }
                if(null !=activityType)
                {
                 // Enrolments check the account's training-user quota. When the limit is 0, a
                 // course icon fails with NoQuota. A curriculum icon instead adds a
                 // quota-limit-infos flag, once per response thanks to the contains check. NoData
                 // from getQuota is ignored and the enrolment goes on.
                 if(activityType.equalsIgnoreCase("enrolled")){
                    try {
                        Row aclQuota = ACLDAL.getQuota(ctx,
                                ctx.getAccount(), AclQuota.TYPE_TRAINING_USER);
                        if (aclQuota.getLong(AclQuota.LIMIT) == 0) {
                            if (scoInfo.getString("icon").equals("course")) {
                                throw new StatusException.NoAccess.NoQuota(
                                        AclQuota.TYPE_TRAINING_USER);
                            } else if (scoInfo.getString("icon").equals("curriculum")) {
                                if (!resp.contains("quota-limit-infos")) {
                                    resp.add("quota-limit-infos",
                                            Row.emptyRow().set("concurrent-learners-quota", true));
                                }
                            }
                        }
                    } catch (StatusException.NoData data) {

                    }
                }
				// A group principal, unless the permission is activeHost, is logged member by
				// member, and nothing is logged for it when turnOffGroupMemberPermissionLogging is
				// set. Every other case, including a group with activeHost, is logged under the
				// principal id itself.
				if (principalChilren.equals("true") && !"activeHost".equals(perm)) {
                    if(!ConfigProperty.turnOffGroupMemberPermissionLogging){
                        Rows groupMembers = null;
                        groupMembers = ACLDAL.getGroupMembers(ctx,
                                principalId);
                        ACLDAL.recordPermissionActivity(ctx, scoId, assetId,
                                groupMembers, activityType);
                    }
                } else {
                    ACLDAL.recordPermissionActivity(ctx, scoId, assetId,
                            principalId, activityType);
                }
                }

                // For events, OptOutHelper decides whether the principal's role
                // may be changed; if not, the entry is left as it is.
                if (!"activeHost".equals(perm)) {
                    // activeHost entries are only logged as activity; this block never writes or
                    // deletes them.
                    boolean isAllowedToAutoChangeRole = true;
                    if (scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                        isAllowedToAutoChangeRole =
                                OptOutHelper.canAutoChangePrincipalRoleForEvent(ctx
                                        , scoInfo.getId(Sco.ID)
                                        , principalInfo.getId(Principal.ID)
                                        , perm);
                    }

                    if (isAllowedToAutoChangeRole) {
                        // "remove" deletes the entry and any other permission updates it. The
                        // length test always passes here because empty permissions were rejected
                        // in the first pass.
                        if ("remove".equals(perm)) {
                            ctx.delete(entry);
                        } else if (perm.length() > 0) {
                            ctx.update(entry);
                        }
                        ctx.clearPermissionCache();
                    }
                }
            }


        }
    }

    /**
     * Handles toggle-HTML-status-from-room. It turns sco-id, roomType and isHTMLClientEnabled into
     * an acl-field-update request and reports 1 when that action returns OK, otherwise 0.
     */
    private static class toggleHTMLClientFromRoom extends ActionHandler {

        public String getName() {
            return "toggle-HTML-status-from-room";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PERMISSION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            final String scoId = req.getStringValue("sco-id");
            final String fieldId = req.getStringValue("roomType");
            final String HTMLClientEnabledValue = req.getStringValue("isHTMLClientEnabled");
            int updateSuccess = 0;
            if (null != scoId && null != fieldId) {
                // Each Id parses its string as a double and truncates it to a long, so "42" and
                // "42.0" both give 42. Parsing happens only when getDatabaseId is called, so a
                // non-numeric value throws NumberFormatException at that point, not here.
                Id SCOID = new Id() {
                    public long getDatabaseId() throws StatusException.Invalid {
                        return (long) Double.parseDouble(scoId);
                    }
                };
                Id FIELDID = new Id() {
                    public long getDatabaseId() throws StatusException.Invalid {
                        return (long) Double.parseDouble(fieldId);
                    }
                };
                ActionRequest updateReq = new ActionRequest(new HashMap(), ctx);
                updateReq.set(AclField.ID, SCOID);
                updateReq.set(AclField.FIELD_ID, FIELDID);
                updateReq.set(AclField.VALUE, HTMLClientEnabledValue);
                final ActionResponse updateResponse = new ActionResponse();
                ctx.dispatch("acl-field-update", updateReq, updateResponse);
                // A missing sco-id or roomType, or any non-OK status from the nested action,
                // leaves updateSuccess at 0 without raising an error.
                if (updateResponse.getStatus() == ActionResponse.OK) {
                    updateSuccess = 1;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Permission Manager: toggled HTML enabled value from the room");
                    }
                }
            }
            // The HTMLClientToggled row is always added, whatever the outcome, so callers read
            // success from its value.
            Row resp1 = Row.emptyRow();
            resp1.set("HTMLClientToggledSuccessValue", updateSuccess);
            resp.add("HTMLClientToggled", resp1);

        }
    }

    /**
     * Handles common-access-permissions-update. For each of the public and logged-in permission
     * parameters that is present, it runs permissions-update on the request's ACL for the matching
     * built-in principal. Both nested calls write into the same response.
     */
    private static class GenericAccessPermissionsUpdate extends ActionHandler {

        public String getName() {
            return "common-access-permissions-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "PERMISSION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            // At least one of the two parameters is required; the Missing error names both, joined
            // by "|".
            if (!req.contains("public-access-permission-id") && !req.contains("logged-in-access-permission-id")) {
                throw new StatusException.Invalid.Missing("public-access-permission-id|logged-in-access-permission-id",
                        0);
            }
            if (req.contains("public-access-permission-id")) {
                ActionRequest permisisonReq = new ActionRequest(new HashMap(), ctx);
                permisisonReq.set(Acl.ID, req.getId(AclEntry.ID));
                permisisonReq.set(Principal.ID, Principal.ID_PUBLIC);
                permisisonReq.set(AclEntry.PERMISSION,
                        req.getString("public-access-permission-id"));
                // The nested dispatch goes through permissions-update, so that handler's own
                // permission checks and activity logging apply to this change too.
                ctx.dispatch("permissions-update", permisisonReq, resp);
            }
            if (req.contains("logged-in-access-permission-id")) {
                ActionRequest permisisonReq = new ActionRequest(new HashMap(), ctx);
                permisisonReq.set(Acl.ID, req.getId(AclEntry.ID));
                permisisonReq.set(Principal.ID, Principal.ID_LOGGED_IN);
                permisisonReq.set(AclEntry.PERMISSION,
                        req.getString("logged-in-access-permission-id"));
                ctx.dispatch("permissions-update", permisisonReq, resp);
            }
        }
    }

    /**
     * Handles permissions-reset. It checks MODIFY on the entry, with the limited-administrator
     * fallback, then deletes the matching ACL entries while keeping any acl_tag entries, and can
     * finally check that the caller still has MODIFY.
     */
    private static class PermissionsReset extends ActionHandler {

        public String getName() {
            return "permissions-reset";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PERMISSION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            AclEntry entry = new AclEntry(req);
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, entry);
            } catch (Exception e) {
                if (!ctx.isLimitedAdmin()) {
                    throw e;
                }
                // limited administrators fall back to an account-level permission check
                ctx.checkPermissions(Context.Perm.SET_CONTENT_MEETING_PERMISSIONS, ctx.getAccount());
            }
            boolean hasAclTag = false;
            Rows entryRows = null;
            // NoData leaves entryRows null and hasAclTag false, so the bulk deleteRows branch
            // below runs.
            try {
                entryRows = ctx.fetchRows(entry);
                Iterator<Row> eItr = entryRows.iterator();
                // The scan stops at the first acl_tag entry, since one is enough to need per-entry
                // deletion.
                while (!hasAclTag && eItr.hasNext()) {
                    Row entryInfo = eItr.next();
                    if (AclEntry.ACL_TAG.equals(entryInfo.getString(AclEntry.PERMISSION))) {
                        hasAclTag = true;
                    }
                }
            } catch (StatusException.NoData nd) {

            }
            // Without acl_tag entries all rows are deleted at once; otherwise the
            // entries are deleted one by one so that acl_tag entries are kept.
            if (null != entryRows && hasAclTag) {
                Iterator<Row> eItr = entryRows.iterator();
                while (eItr.hasNext()) {
                    Row entryInfo = eItr.next();
                    if (AclEntry.ACL_TAG.equals(entryInfo.getString(AclEntry.PERMISSION))) {
                        logger.info("PermissionManager permissions-reset: skip acl_tag deletion for " +
                                entryInfo.getId(AclEntry.ID).getDatabaseId());
                        continue;
                    }
                    ctx.delete(new AclEntry(entryInfo));
                }
            } else {
                ctx.deleteRows(entry);
            }

            // Cleared after either deletion path, so the optional self-check below sees the
            // permissions that remain.
            ctx.clearPermissionCache();

            // The self-check runs after the deletes. If the caller has lost MODIFY on the entry,
            // the denial is reported as an illegal "self-removal" operation.
            try {
                if (req.contains("check-self-perm")
                        && req.getBoolean("check-self-perm"))
                    ctx.checkPermissions(Context.Perm.MODIFY, entry);
            } catch (StatusException.NoAccess.Denied e) {
                throw new StatusException.Invalid.IllegalOperation(
                        "self-removal", 0);
            }
        }
    }

    /**
     * Handles permissions-check. Each row gives a permissions-granted value, which Permission
     * turns into the long passed to checkPermissions against the row's ACL id. The first failing
     * row ends the request with an error. A row with no ACL id passes unchecked unless it sets
     * requires-acl-id.
     */
    private static class PermissionsCheck extends ActionHandler {

        public String getName() {
            return "permissions-check";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 2L;
        }

        public String getModuleId() {
            return "PERMISSION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Iterator<Row> iter = req.getRows().iterator();
            while (iter.hasNext()) {
                Row row = iter.next();

                Permission perm = new Permission();
                perm.set(Permission.GRANTED, row.getString("permissions-granted"));

                if (row.contains("requires-acl-id") && row.getBoolean("requires-acl-id")
                        && !row.contains(Acl.ID)) {
                    throw new StatusException.NoAccess.Denied();
                }

                // Only a Denied exception is caught here. The limited-administrator fallback
                // applies only when the ACL is not the account itself; otherwise the denial is
                // rethrown.
                if (row.contains(Acl.ID)) {
                    try {
                        ctx.checkPermissions(perm.getLong(Permission.GRANTED),
                                row.getId(Acl.ID));
                    } catch (StatusException.NoAccess.Denied se) {
                        if (ctx.isLimitedAdmin() && (row.getId(Acl.ID).getDatabaseId() != ctx.getAccount().getDatabaseId())) {
                            // database ids are compared so that the fallback only
                            // applies when the acl is not the account itself
                            ctx.checkPermissions(Context.Perm.SET_CONTENT_MEETING_PERMISSIONS, ctx.getAccount());
                        } else {
                            throw se;
                        }
                    }
                }


            }
        }
    }

    /**
     * Delegates to ACLDAL with the same arguments; this method makes no permission check of its
     * own.
     */
    public static void deletePermissionsByPermissionId(Context ctx, String permissionId, Id aclId, Id[] principalsToIgnore) throws Exception {
        ACLDAL.deletePermissionsByPermissionId(ctx, permissionId, aclId, principalsToIgnore);
    }

    /**
     * Delegates to ACLDAL and returns its answer for the given ACL, principal and bit.
     */
    public static boolean isExplicitlyDenied(Context ctx, Id aclId, String principal, long bit) throws Exception {
        return ACLDAL.isExplicitlyDenied(ctx, aclId, principal, bit);
    }

    /**
     * Handles group-membership-permissions-check. It first lists the groups of the principal
     * through principal-list; membership in any exempt group ends the request with no checks.
     * Otherwise each row is checked as in permissions-check, but any exception triggers the
     * limited-administrator fallback to VIEW_USER_DATA on the account, with no test of whether the
     * ACL is the account.
     */
    private static class GroupMembershipPermissionsCheck extends ActionHandler {

        public String getName() {
            return "group-membership-permissions-check";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception {
            Map<String,String[]> map = new HashMap<String, String[]>();
            if (req.contains("principal-id")) {
                map.put("principal-id", new String[]{req.getString("principal-id")});
            } else {
                // Without principal-id, the current user's database id is sent as a string, so the
                // membership list is for the caller.
                map.put("principal-id", new String[]{String.valueOf(ctx.getUser().getDatabaseId())});
            }
            map.put("filter-is-member", new String[]{"true"});

            ActionRequest aReq = new ActionRequest(map, ctx);
            new Filter(req);
            ActionResponse aResp = new ActionResponse();
            ctx.dispatch("principal-list", aReq, aResp);

            // exempt-groups is comma-separated and each name is trimmed before matching. Example:
            // "admins, authors" matches a group whose type is "authors".
            String[] exemptGroups = req.getString("exempt-groups").split(",");
            boolean isMemberExemptGroup = false;

            // The principal-list result is read as an array of maps, and each group's type is
            // taken from its Principal.TYPE key. A match sets the flag, and the loops go on
            // without changing it.
            Object[] groups = (Object[]) aResp.getResultMap().get("principal-list");
            for (Object m : groups) {
                String type = (String) ((Map) m).get(Principal.TYPE);
                for (String grp : exemptGroups)
                    if (type.equals(grp.trim()))
                        isMemberExemptGroup = true;
            }

            if (isMemberExemptGroup)
                return;

            Iterator<Row> iter = req.getRows().iterator();
            while (iter.hasNext()) {
                Row row = iter.next();

                Permission perm = new Permission();
                perm.set(Permission.GRANTED, row
                        .getString("permissions-granted"));

                if (row.contains("requires-acl-id") && row.getBoolean("requires-acl-id")
                        && !row.contains(Acl.ID)) {
                    throw new StatusException.NoAccess.Denied();
                }

                if (row.contains(Acl.ID)) {
                    try {
                        ctx.checkPermissions(perm.getLong(Permission.GRANTED), row.getId(Acl.ID));
                    } catch (Exception e) {
                        if (!ctx.isLimitedAdmin()) {
                            throw e;
                        }

                        ctx.checkPermissions(Context.Perm.VIEW_USER_DATA, ctx.getAccount());
                    }
                }
            }
        }
    }

    /**
     * Handles primary-group-memberships. It returns one row of booleans saying which built-in
     * groups the caller belongs to, plus whether the caller may view system usage reports.
     */
    private static class GetPrimaryGroupMemberships extends ActionHandler {

        public String getName() {
            return "primary-group-memberships";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 4L;
        }

        public String getModuleId() {
            return "PERMISSION";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Row membershipsRow = Row.emptyRow();
            membershipsRow.set("member-of-administrators", ctx.isMemberOfGroup(Principal.TYPE_ADMINS));
            membershipsRow.set("member-of-limited-administrators", ctx.isMemberOfGroup(Principal.TYPE_ADMINS_LIMITED));
            membershipsRow.set("member-of-training-managers", ctx.isMemberOfGroup(Principal.TYPE_COURSE_ADMINS));
            membershipsRow.set("member-of-virtual-classroom-managers", ctx.isMemberOfGroup(Principal.TYPE_NAMED_VC_ADMINS));
            membershipsRow.set("member-of-authors", ctx.isMemberOfGroup(Principal.TYPE_AUTHORS));
            membershipsRow.set("member-of-meeting-hosts", ctx.isMemberOfGroup(Principal.TYPE_LIVE_ADMINS));
            membershipsRow.set("member-of-event-admins", ctx.isMemberOfGroup(Principal.TYPE_EVENT_ADMINS));
            membershipsRow.set("member-of-seminar-hosts", ctx.isMemberOfGroup(Principal.TYPE_SEMINAR_ADMINS));
            // True when the caller belongs to any of the four named-webinar administrator groups;
            // the || stops at the first match.
            membershipsRow.set("member-of-named-webinar-menagers",
                    ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) ||
                            ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) ||
                            ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) ||
                            ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_25));

            boolean viewSystemUsagePermission = false;
            // Any exception from the check, not only a denial, is treated as lacking the
            // permission and leaves the flag false.
            try {
                ctx.checkPermissions(Context.Perm.VIEW_SYSTEM_USAGE_REPORTS, ctx.getAccount());
                viewSystemUsagePermission = true;
            } catch (Exception ex) {
            }
            membershipsRow.set("view-system-usage-permission", viewSystemUsagePermission);

            resp.add("primary-group-memberships", membershipsRow);
        }
    }
}
