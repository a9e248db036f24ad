package com.lanvadex.breeze.principal;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.TelephonyDAL;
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
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.cache.key.MeetingUserKey;
import com.lanvadex.breeze.cache.vo.MeetingUserInfo;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class PrincipalManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(PrincipalManager.class);

    private static class CSVImport extends ActionHandler {
        
        /**
         * Dispatches telephony-profile-update with the given parameters. If provider-id is absent,
         * it is resolved from adaptor-id plus provider-name and written back into the same map, so
         * the caller's map is changed.
         */
        private void createTelephonyProfileForUser(Map<String, String[]> telephonyProfileParameters, Context ctx)
                throws Exception {
            if (!telephonyProfileParameters.containsKey(TeleUserProfile.PROVIDER_ID)) {
                if (!telephonyProfileParameters.containsKey(TeleProvider.ADAPTOR_ID)
                        || !telephonyProfileParameters.containsKey("provider-name")) {
                    logger.error(
                            "Error: CSV-IMPORT: Either provider-id or adaptor-id and name is missing "
                                    + "in the entry, it is required to create a telephony profile.");
                    throw new Exception(
                            "Either provider-id or adaptor-id and name is missing in the entry, "
                                    + "it is required to create a telephony profile.");
                }
                String adaptorId = telephonyProfileParameters.get(TeleProvider.ADAPTOR_ID)[0];
                String providerName = telephonyProfileParameters.get("provider-name")[0];
                Row telProvider = TelephonyDAL.getProviderByAdaptorIdAndName(ctx, adaptorId, providerName);
                String providerId = telProvider.getString(TeleProvider.PROVIDER_ID);
                logger.info(
                        "CSV-IMPORT: Fetched provider-id=" + providerId + " from adaptor-id=" + adaptorId
                                + " name=" + providerName);
                telephonyProfileParameters.put(TeleUserProfile.PROVIDER_ID, new String[]{providerId});
            }
            ActionRequest teleProfileUpdateReq = new ActionRequest(telephonyProfileParameters, ctx);
            ActionResponse teleProfileUpdateResp = new ActionResponse();
            ctx.dispatch("telephony-profile-update", teleProfileUpdateReq, teleProfileUpdateResp);
        }
        
        /**
         * Field names starting with "telephony-field-" match in any letter case. The other names
         * must match exactly.
         */
        private boolean isTelephonyProfileField(String field) {
            if (field.equals(TeleProvider.ADAPTOR_ID)
                    || field.equals(TeleUserProfile.PROVIDER_ID)
                    || field.equals(TeleUserProfile.PROFILE_NAME)
                    || field.equals("provider-name")
                    || field.toLowerCase().startsWith("telephony-field-")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Reads CSV lines of login and group, adds each user to a training group, and writes per-group
     * summaries plus lists of unknown users, unknown groups and not-allowed groups to resp.
     * Malformed lines are appended to badData, which the caller owns.
     */
    private static void importTrainingGroups(Context ctx, ActionResponse resp, LineNumberReader reader,
                                             List<Row> badData, int maxErrorsReported,
                                             List<String> fieldNames, boolean create) throws Exception {
        String line = null;
        List<String> tokens;
        boolean foundError = false;
        boolean existingGroup = false;
        boolean addedGroup = false;
        boolean userNotFound = false;
        Map<String, String[]> newGroups = new HashMap<String, String[]>();
        Map<String, String[]> existGroups = new HashMap<String, String[]>();
        List<Row> notFound = new ArrayList<Row>();
        List<Row> notFoundUsers = new ArrayList<Row>();
        Map<String, List<Row>> conflictGroups = new HashMap<String, List<Row>>();
        while ((line = reader.readLine()) != null) {
            foundError = false;
            tokens = null;
            try {
                // Blank or whitespace-only lines are skipped and do not count as errors.
                if (null != line && line.trim().length() == 0) {
                    continue;
                }
                tokens = TextUtil.csvParse(line);
            } catch (Exception e) {
                logger.info("Exception thrown", e);
                Row r = Row.emptyRow();
                r.set("data", line);
                r.set("line", reader.getLineNumber());
                badData.add(r);
                // Reading stops once the number of bad-data rows reaches maxErrorsReported. The
                // summary below is still built from the lines read so far.
                if (badData.size() >= maxErrorsReported) {
                    break;
                }
                continue;
            }
            // A parsed line must have exactly as many tokens as there are field names. Only tokens
            // 0 (login) and 1 (group) are used. A line with any other token count is reported as
            // bad data.
            if (tokens.size() == fieldNames.size()) {
                String login = null;
                String group = null;
                userNotFound = false;
                addedGroup = false;
                login = tokens.get(0);
                group = tokens.get(1);

                String principalId = null;
                String groupId = null;

                try {
                    // Get the principal id from the login
                    principalId = PrincipalDAL.getPrincipalIDByLogin(ctx,
                            String.valueOf(ctx.getAccount().getDatabaseId()), login);
                } catch (Exception e) {
                    logger.info("Exception thrown", e);
                    boolean xist = false;
                    userNotFound = true;
                    foundError = true;
                    // Each unknown login is reported once, with the line where it first appeared.
                    // The line still goes through group lookup and tallying, but no membership is
                    // added.
                    for (Iterator<Row> iterator = notFoundUsers.iterator(); iterator.hasNext(); ) {
                        Row usr = iterator.next();
                        if (login.equals(usr.getString("login"))) {
                            xist = true;
                        }
                    }
                    if (!xist) {
                        Row ur = Row.emptyRow();
                        ur.set("login", login);
                        ur.set("group", group);
                        ur.set("line", reader.getLineNumber());
                        notFoundUsers.add(ur);
                    }
                }

                existingGroup = false;

                try {
                    groupId = PrincipalDAL.getPrincipalIDByLogin(ctx,
                            String.valueOf(ctx.getAccount().getDatabaseId()), group);
                    existingGroup = true;
                } catch (Exception e) {
                    logger.info("Exception thrown", e);
                    // Only a NoData status means "no principal with this login". Any other failure
                    // marks the line as bad data and moves to the next line. It stops reading once
                    // badData reaches maxErrorsReported.
                    if (!(e instanceof StatusException.NoData)) {
                        Row r = Row.emptyRow();
                        r.set("data", line);
                        r.set("line", reader.getLineNumber());
                        badData.add(r);
                        if (badData.size() >= maxErrorsReported) {
                            break;
                        }
                        continue;
                    }
                    // The group name was not found as a login, so it is matched against the names
                    // of the user's primary groups. Names wrapped in braces are message keys, and
                    // the brace-stripped key is translated into the context language before
                    // comparing. On such a match groupId stays null.
                    Set<String> primaryGroups =
                            PrincipalDAL.getPrimaryGroupsByPrincipalAccount(ctx, ctx.getUser());
                    Iterator it = primaryGroups.iterator();
                    for (; it.hasNext();) {
                        String id = (String)it.next();
                        Row pInfo =
                                ctx.fetch(
                                        (new Principal(Row.emptyRow().set(Principal.ID, id))));
                        Principal p = new Principal(ctx, pInfo);
                        String ln = p.getString(Principal.NAME);

                        if (group.equals(ln)) {
                            existingGroup = true;
                            break;
                        }
                        if (ln != null && ln.contains("{") && ln.contains("}")) {
                            try {
                                String xlateName =
                                        (String) XSLTExtensions.getMessage(ctx.getLanguage(),
                                                ln.substring(1, ln.length() - 1), true);
                                if (group.equals(xlateName)) {
                                    existingGroup = true;
                                }
                            } catch (Exception xe) {

                                logger.info(
                                        "Training group import: Couldn't translate group name " + group);
                            }
                        }
                    }
                }
                if (existingGroup) {

                    // An existing group may receive members only if it is in the list
                    // isTrainingGroup checks. Otherwise the login is recorded under
                    // groups-not-allowed. Several logins for the same group collect in one list.
                    if (!isTrainingGroup(ctx, groupId)) {

                        boolean xist = false;
                        List<Row> logins = null;
                        if (conflictGroups.containsKey(group)) {
                            logins = conflictGroups.get(group);
                        } else {
                            logins = new ArrayList<Row>();
                        }
                        Row cr = Row.emptyRow();
                        cr.set("login", login);
                        cr.set("name", group);
                        cr.set("line", reader.getLineNumber());
                        logins.add(cr);
                        conflictGroups.put(group, logins);

                        foundError = true;
                    }
                } else if (!create) {
                    // With create off, an unknown group is reported once under groups-not-found,
                    // keyed by group name. Later lines for the same group are only marked as
                    // errors.
                    boolean xist = false;
                    for (Row gr : notFound) {
                        if (group.equals(gr.getString("name"))) {
                            xist = true;
                            break;
                        }
                    }
                    if (!xist) {
                        Row er = Row.emptyRow();
                        er.set("name", group);
                        er.set("login", login);
                        er.set("line", reader.getLineNumber());
                        notFound.add(er);
                    }
                    foundError = true;
                } else {
                    // Creates the group as a training group that can have children. The new id is
                    // read from the "principal" response row, so later lines for this group find
                    // it as existing.
                    try {
                        ActionResponse tmpResp = new ActionResponse();
                        Map<String, String[]> params = new HashMap<String, String[]>();
                        params.put(Principal.NAME, new String[]{group});
                        params.put(Principal.TYPE, new String[]{Principal.TYPE_GROUP});
                        params.put(Principal.HAS_CHILDREN, new String[]{"true"});
                        params.put("training", new String[]{"true"});
                        ActionRequest req = new ActionRequest(params, ctx);
                        updatePrincipal(ctx, req, tmpResp, ctx.getAccount());
                        groupId =
                                ((Row) tmpResp.getResponse("principal")).getString("principal-id");
                    } catch (Exception e) {
                        logger.info("Exception thrown", e);
                        Row r = Row.emptyRow();
                        r.set("data", line);
                        r.set("line", reader.getLineNumber());
                        badData.add(r);
                        if (badData.size() >= maxErrorsReported) {
                            break;
                        }
                        continue;
                    }
                }
                // Membership is added only when the user was found and the group is usable. Lines
                // with an error still count toward the group's total and error tallies.
                if (!foundError) {
                    try {
                        addToGroup(ctx, principalId, groupId);

                        addedGroup = true;
                    } catch (Exception e) {
                        logger.info("Exception thrown", e);
                        Row r = Row.emptyRow();
                        r.set("data", line);
                        r.set("line", reader.getLineNumber());
                        badData.add(r);
                        if (badData.size() >= maxErrorsReported) {
                            break;
                        }
                    }
                }
                // A group counts as new for reporting if any earlier line created it. The first
                // line creates it, so later lines find it existing. Resetting the flag keeps all
                // of that group's lines under one groups-new entry.
                if (existingGroup) {
                    if (newGroups.containsKey(group)) {
                        existingGroup = false;
                    }
                }
                if (existingGroup) {

                    // Per-group tallies are kept as strings in the order [assigned, total, error].
                    // For example, three lines for one group with one failed add end as
                    // {"2","3","1"}. Each line always adds one to total and one to either assigned
                    // or error.
                    long count = (existGroups.get(group) != null)
                            ? ((existGroups.get(group)[0] == null)
                            ? 0L
                            : Long.parseLong(existGroups.get(group)[0]))
                            : 0L;
                    long error = (existGroups.get(group) != null)
                            ? ((existGroups.get(group)[2] == null)
                            ? 0L
                            : Long.parseLong(existGroups.get(group)[2]))
                            : 0L;
                    if (addedGroup) {
                        count++;
                    } else {
                        error++;
                    }
                    long total = (existGroups.get(group) != null)
                            ? ((existGroups.get(group)[1] == null)
                            ? 0L
                            : Long.parseLong(existGroups.get(group)[1]))
                            : 0L;
                    total++;
                    existGroups.put(group, new String[]{String.valueOf(count),
                            String.valueOf(total), String.valueOf(error)});
                } else {
                    // Same tally as for existing groups, kept in the newGroups map. Slot 0 is the
                    // assigned count, 1 is the total and 2 is the error count.
                    long count = (newGroups.get(group) != null)
                            ? ((newGroups.get(group)[0] == null)
                            ? 0L
                            : Long.parseLong(newGroups.get(group)[0]))
                            : 0L;
                    long error = (newGroups.get(group) != null)
                            ? ((newGroups.get(group)[2] == null)
                            ? 0L
                            : Long.parseLong(newGroups.get(group)[2]))
                            : 0L;
                    if (addedGroup) {
                        count++;
                    } else {
                        error++;
                    }
                    long total = (newGroups.get(group) != null)
                            ? ((newGroups.get(group)[1] == null)
                            ? 0L
                            : Long.parseLong(newGroups.get(group)[1]))
                            : 0L;
                    total++;
                    newGroups.put(group, new String[]{String.valueOf(count), String.valueOf(total),
                            String.valueOf(error)});
                }
            } else {
                Row r = Row.emptyRow();
                r.set("data", line);
                r.set("line", reader.getLineNumber());
                badData.add(r);
                if (badData.size() >= maxErrorsReported) {
                    break;
                }
            }
        }

        boolean hasErrors = false;
        List<Row> arr = new ArrayList<Row>();
        Iterator it = newGroups.keySet().iterator();
        for (; it.hasNext();) {
            String g = (String)it.next();
            Row r = Row.emptyRow();
            r.set("name", g);
            r.set("assigned", newGroups.get(g)[0]);
            r.set("total", newGroups.get(g)[1]);
            r.set("error", newGroups.get(g)[2]);
            // Slot 2 always holds a number written by this method, so parsing it cannot fail. Any
            // nonzero error count sets hasErrors and points to the detail lists. If translation
            // fails, the detail text is left empty.
            if (Long.parseLong(newGroups.get(g)[2]) > 0) {
                try {
                    r.set("error-details", (String) XSLTExtensions
                            .getMessage(ctx.getLanguage(), "details-see-below", true));
                    hasErrors = true;
                } catch (Exception xe) {
                    logger.info("Could not translate details-see-below");
                    r.set("error-details", "");
                }
            } else {
                r.set("error-details", "");
            }
            arr.add(r);
        }
        resp.add("groups-new", "group", Rows.getRows(arr));

        arr = new ArrayList<Row>();
        it = existGroups.keySet().iterator();
        for (; it.hasNext();) {
            String g = (String)it.next();
            Row r = Row.emptyRow();
            r.set("name", g);
            r.set("assigned", existGroups.get(g)[0]);
            r.set("total", existGroups.get(g)[1]);
            r.set("error", existGroups.get(g)[2]);

            if (Long.parseLong(existGroups.get(g)[2]) > 0) {
                try {
                    r.set("error-details", (String) XSLTExtensions
                            .getMessage(ctx.getLanguage(), "details-see-below", true));
                    hasErrors = true;
                } catch (Exception xe) {
                    logger.info("Could not translate details-see-below");
                    r.set("error-details", "");
                }
            } else {
                r.set("error-details", "");
            }

            arr.add(r);
        }

        long countGroupsExist = 0L;
        long countGroupsNotFound = 0L;
        long countGroupsNotAllowed = 0L;
        long countUsersNotFound = 0L;

        resp.add("groups-exist", "group", Rows.getRows(arr));
        countGroupsExist = arr.size();

        resp.add("groups-not-found", "group", Rows.getRows(notFound));
        countGroupsNotFound = notFound.size();

        arr = new ArrayList<Row>();
        it = conflictGroups.keySet().iterator();
        for (; it.hasNext();) {
            String g = (String)it.next();
            List<Row> rows = conflictGroups.get(g);
            for (Row r : rows) {
                arr.add(r);
            }
        }

        resp.add("groups-not-allowed", "group", Rows.getRows(arr));
        countGroupsNotAllowed = arr.size();

        resp.add("users-not-found", "user", Rows.getRows(notFoundUsers));
        countUsersNotFound = notFoundUsers.size();

        // Records one synthetic bad-data row so the caller sees a failure even when no line was
        // malformed. It fires only if badData is still empty, yet some group had a failed add, or
        // a group was unknown, not allowed, or a user was missing. At this point line is null,
        // because the loop ended on end of input, so the row's data is null.
        if (badData.size() == 0 && (hasErrors || countGroupsNotFound > 0
                || countGroupsNotAllowed > 0 || countUsersNotFound > 0)) {

            Row r = Row.emptyRow();
            r.set("data", line);
            r.set("line", reader.getLineNumber());
            badData.add(r);
        }
    }
    
    /**
     * Adds the principal to the group through group-membership-update. A StatusException is logged
     * and returned as false. Other exceptions propagate to the caller.
     */
    public static boolean addToGroup(Context ctx, String principalId, String groupId)
            throws Exception {
        Map<String, String[]> memberParams = new HashMap<String, String[]>();
        memberParams.put(GroupMember.GROUP_ID, new String[] { groupId });
        memberParams.put(Principal.ID, new String[] { principalId });
        memberParams.put("is-member", new String[] { "true" });
        // Training managers send the training flag with the membership update.
        if (ctx.isTrainingManager()) {
            memberParams.put("training", new String[] { "true" });
        }
        ActionResponse groupMemUpdateResp = new ActionResponse();
        try {
            ctx.dispatch("group-membership-update",
                    new ActionRequest(memberParams, ctx), groupMemUpdateResp);
            return true;
        } catch (StatusException e2) {
            logger.info(
                    "CSV IMPORT Cannot add principal " + principalId + " to group " + groupId);
            logger.info(e2);
            return false;
        }
    }
    /**
     * Sets one permission for the principal on the ACL. It returns false only if the permission
     * update fails. A failed notification is logged but still returns true.
     */
    private static boolean updatePermissions(Context ctx, String principalId, String aclId,
            String permissionType, boolean sendNotification) throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put(Acl.ID, new String[] { aclId });
        params.put(Principal.ID, new String[] { principalId });
        params.put(Permission.ID, new String[] { permissionType });
        ActionResponse permissionUpdateResp = new ActionResponse();
        try {
            ctx.dispatch("permissions-update", new ActionRequest(params, ctx), permissionUpdateResp);
        } catch (StatusException e) {
            logger.info("CSV IMPORT Cannot update permissions of principal " + principalId
                    + " for object " + aclId);
            logger.info(e);
            return false;
        }
        // Reuses the same params map, so the notification request also carries the ACL, principal
        // and permission entries set above. The field ids and values are paired by position.
        if (sendNotification) {
            params.put(Action.ACL_ID, new String[] { aclId });
            params.put(AclField.FIELD_ID, new String[] { FieldName.AF_AD_RECIPIENT_TYPE,
                    FieldName.AF_AD_EMAIL_TEMPLATE });
            params.put(AclField.VALUE, new String[] { "32", Action.COURSE_NOTIFICATION });
            ActionResponse notifyPrincipalsUpdateResp = new ActionResponse();
            try {
                ctx.dispatch("notify-principals-update", new ActionRequest(params, ctx),
                        notifyPrincipalsUpdateResp);
            } catch (StatusException e) {
                logger.info("CSV IMPORT Cannot notify principal " + principalId + " for object "
                        + aclId);
                logger.info(e);
            }
        }
        return true;
    }

    /**
     * Fills cache with one entry per principal holding a known permission on the ACL. Public and
     * logged-in access entries are filtered out. Unrecognised permission ids are skipped, and any
     * failure is logged without rethrowing, which leaves the cache partly filled.
     */
    private static void
            cachePermissions(Context ctx, Map<MeetingUserKey, MeetingUserInfo> cache, long aclId) {
        try {
            Map<String, String[]> params = new HashMap<String, String[]>();
            params.put("filter-out-principal-id", new String[] {"public-access", "logged-in-access"});
            params.put("filter-out-permission-id", new String[] {"null"});
            params.put(AclEntry.ID, new String[] {String.valueOf(aclId)});
            final ActionRequest ar = new ActionRequest(params, ctx);
            final ActionResponse resp = new ActionResponse();
            ctx.dispatch("permissions-info", ar, resp);
            final Object[] permission =
                    (Object[]) resp.getResultMap().get("permissions");
            String perm = null;
            for (final Object element : permission) {
                final Map<String, String> map = (Map<String, String>) element;
                perm = (String) map.get("permission-id");
                MeetingUserInfo mui = new MeetingUserInfo();
                if ("host".equals(perm)) {
                    mui.addPermission(4194304L, true);
                    cache.put(
                            new MeetingUserKey(aclId, Long.parseLong((String) map.get("principal-id"))),
                            mui);
                } else if ("mini-host".equals(perm)) {
                    mui.addPermission(33554432L, true);
                    cache.put(
                            new MeetingUserKey(aclId, Long.parseLong((String) map.get("principal-id"))),
                            mui);
                } else if ("view".equals(perm)) {
                    mui.addPermission(4L, true);
                    cache.put(
                            new MeetingUserKey(aclId, Long.parseLong((String) map.get("principal-id"))),
                            mui);
                } else if ("denied".equals(perm)) {
                    mui.addPermission(2097152L, true);
                    cache.put(
                            new MeetingUserKey(aclId, Long.parseLong((String) map.get("principal-id"))),
                            mui);
                } else if ("pending".equals(perm)) {
                    mui.addPermission(562949953421312L, true);
                    cache.put(
                            new MeetingUserKey(aclId, Long.parseLong((String) map.get("principal-id"))),
                            mui);
                }
            }
        } catch (Throwable t) {
            logger.error("Could not cache participants for object " + aclId + " "
                    + t.getMessage());
        }
    }
    
    /**
     * Returns false when there is no entry, when the entry has no permissions, or when the lookup
     * throws.
     */
    private static boolean isPermissionCached(Map<MeetingUserKey, MeetingUserInfo> cache,
            Long principalId, Long aclId) {
        MeetingUserKey muk = null;
        MeetingUserInfo mui = null;
        boolean haveCachedUserPerms = false;
        try {
            muk = new MeetingUserKey(aclId, principalId);
            mui = cache.get(muk);
            haveCachedUserPerms = (mui != null && mui.hasPermissions());
        } catch (Throwable t) {
            logger.error("Could not get user permissions from cache: " + t.getMessage());
        }
        return haveCachedUserPerms;
    }

    /**
     * Checks whether the id is among the groups with children created by the group that
     * getGroupByType returns for type "8". Any lookup failure is treated as "not a training
     * group".
     */
    private static boolean isTrainingGroup(Context ctx, String group) {
        try {
            Map<String, String[]> filter = new HashMap<String, String[]>();
            filter.put("filter-out-has-children", new String[] {"false"});
            filter.put("filter-type", new String[] {"group"});
            Rows groups = PrincipalDAL.getPrincipalListCreatedBy(ctx,
                    PrincipalDAL.getGroupByType(ctx, "8", ctx.getAccount()).getId("principal-id"),
                    new Filter(new ActionRequest(filter, ctx)));
            for (Iterator iter = groups.iterator(); iter.hasNext();) {
                String grp = ((Row) iter.next()).getString("principal-id");
                if (grp.equals(group)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            logger.info("Exception thrown", e);
            return false;
        }
    }

    private static class PrincipalTelephonyInfo extends ActionHandler {

        @Override
        public String getName() {
            return "principal-telephony-info";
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
            return "PRINCIPAL";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Principal principal = new Principal(req);
            // The caller needs permission 4 on the principal before any telephony data is read.
            ctx.checkPermissions(4L, principal);

            Row aclField = null;
            // A missing adaptor field is allowed. With no adaptor requested, the response is then
            // left without telephony-info.
            try {
                aclField = ctx.fetch(
                        new AclField(req.getId(Principal.ID), FieldName.AF_TELEPHONY_ADAPTOR));

            } catch (StatusException.NoData data) {
            }

            if (req.contains(FieldName.AF_TELEPHONY_ADAPTOR)) {
                String telephonyAdaptor = req.getString(FieldName.AF_TELEPHONY_ADAPTOR);
                String registeredAdaptors = aclField == null ? null : aclField.getString(AclField.VALUE);
                // A requested adaptor must appear in the registered adaptor string, checked as a
                // substring match. Otherwise the request fails with NoSuchItem.
                if (registeredAdaptors == null || registeredAdaptors.indexOf(telephonyAdaptor) == -1) {
                    throw new StatusException.Invalid.NoSuchItem(FieldName.AF_TELEPHONY_ADAPTOR, 0);
                }

                Element telephonyFields = new Element("telephony-info");
                telephonyFields.setAttribute("principal-id", req.getString(Principal.ID));
                getTelephonyFieldValues(ctx, req.getId(Principal.ID), telephonyAdaptor, telephonyFields);

                resp.add(telephonyFields);
            } else if (aclField != null) {
                Element telephonyFields = new Element("telephony-info");
                telephonyFields.setAttribute("principal-id", req.getString(Principal.ID));
                String registeredAdaptors = aclField.getString(AclField.VALUE);
                String[] adaptors = null;
                if (registeredAdaptors != null) {
                    // Registered adaptors are separated by semicolons. The values for every
                    // adaptor are added under one telephony-info element.
                    adaptors = registeredAdaptors.split(";");
                    for (int i = 0; i < adaptors.length; i++) {
                        String telephonyAdaptor = adaptors[i];
                        Id pId = req.getId(Principal.ID);
                        getTelephonyFieldValues(ctx, pId, telephonyAdaptor, telephonyFields);
                    }
                }

                resp.add(telephonyFields);
            }
        }
    }

}
