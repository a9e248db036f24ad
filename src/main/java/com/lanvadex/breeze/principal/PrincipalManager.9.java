package com.lanvadex.breeze.principal;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrincipalManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(PrincipalManager.class);

    // ------------------------------------------------------------------------
    // action handlers
    // ------------------------------------------------------------------------
    private static class UnlockPassword extends ActionHandler {

        @Override
        public String getName() {
            return ("unlock-password");
        }

        @Override
        public int getUpdate() {
            return (0);
        }

        @Override
        public long getAccess() {
            return (5L);
        }

        @Override
        public String getModuleId() {
            return ("PRINCIPAL");
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp)
                throws Exception {
            // Clears the suspension left by a password reset for the principal named in the
            // request.
            PrincipalManager.removeSuspensionOnPasswordReset(ctx, req.getId(Principal.ID));
        }
    } // class UnlockPassword

    private static class PasswordRulesInfo extends ActionHandler {

        @Override
        public String getName() {
            return ("password-rules");
        }

        @Override
        public int getUpdate() {
            return (1);
        }

        @Override
        public long getAccess() {
            return 0L;
        }
        @Override
        public String getModuleId() {
            return ("PRINCIPAL");
        }

        //get the password rules used by validation of the password on client side. For account 7 the rules
        //of the principal's own account are used when the principal can be found.
        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp)
                throws Exception {

            // A password key selects rules by key and ignores any account id or principal id in
            // the request.
            if (req.contains(User.PASSWORD_KEY)) {
                resp.add("password-rules", PrincipalDAL.getPasswordRulesByPasswordKey(ctx, req.getString(User.PASSWORD_KEY), ctx.getAccount()));
            } else {
                Id accId = (req.contains(com.lanvadex.breeze.model.Account.ID)) ? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx.getAccount();
                // Same account-7 lookup as in generatePassword. A principal-id that cannot be
                // fetched falls back to accId's rules rather than failing.
                if (accId.getDatabaseId() == Long.parseLong("7")) {
                    try {
                        Principal id = new Principal(req.getId("principal-id"));
                        Row principalInfo = ctx.fetch(id);
                        resp.add("password-rules", PrincipalDAL.getPasswordRules(ctx, principalInfo.getId("account-id")));
                    } catch (StatusException.Invalid.Missing e) {
                        resp.add("password-rules", PrincipalDAL.getPasswordRules(ctx, accId));
                    }
                } else {
                    resp.add("password-rules", PrincipalDAL.getPasswordRules(ctx, accId));
                }
            }

        }
    } // class PasswordRulesInfo

    private static class AutoGeneratePassword extends ActionHandler {

        @Override
        public String getName() {
            return ("auto-generate-password");
        }

        @Override
        public int getUpdate() {
            return (1);
        }

        @Override
        public long getAccess() {
            return 0L;
        }

        @Override
        public String getModuleId() {
            return ("PRINCIPAL");
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp)
                throws Exception {
            // The generated password is returned in the response as well as being produced here.
            String pwd = generatePassword(ctx, req, resp);
            Row pwdRow = Row.emptyRow();
            pwdRow.set("password", pwd);
            resp.add("auto-generate-password", pwdRow);
        }
    }//class

    // ------------------------------------------------------------------------
    // password generation
    // ------------------------------------------------------------------------
    public static String generatePassword(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception {
        Row rules = null;
        // An explicit account id in the request takes precedence over the session's account.
        Id accId = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
        // Account 7 uses the rules of the principal's own account when a principal-id resolves. If
        // the lookup reports it missing, the rules of the requested account are used instead.
        if (accId.getDatabaseId() == Long.parseLong("7"))
        {
            try {
                Principal id = new Principal(req.getId("principal-id"));
                Row principalInfo = ctx.fetch(id);
                rules = PrincipalDAL.getPasswordRules(ctx, principalInfo.getId("account-id"));
            } catch (StatusException.Invalid.Missing e) {
                rules = PrincipalDAL.getPasswordRules(ctx, new Account(req));
            }
        } else {
            rules = PrincipalDAL.getPasswordRules(ctx, new Account(req));
        }

        //initialize with defaults. 
        int pwdMinLength = Integer.parseInt("4");
        boolean requiresDigit = false;
        boolean requiresCapLetter = false;
        boolean requiresSpecialCharacter = false;
        boolean requiresSpecialChar = false;
        String specialChar = "";
        int startIndex = 0;

        if (rules.contains(FieldName.AF_PWD_MIN_LENGTH) && !rules.isNull(FieldName.AF_PWD_MIN_LENGTH)) {
            pwdMinLength = (int) rules.getLong(FieldName.AF_PWD_MIN_LENGTH);
        }
        if (rules.contains(FieldName.AF_PWD_REQUIRES_DIGIT) && !rules.isNull(FieldName.AF_PWD_REQUIRES_DIGIT)) {
            requiresDigit = (rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT)).equals("yes");
        }
        if (rules.contains(FieldName.AF_PWD_REQUIRES_CAP_LETTER) && !rules.isNull(FieldName.AF_PWD_REQUIRES_CAP_LETTER)) {
            requiresCapLetter = (rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER)).equals("yes");
        }
        // Unlike the other rules, this one is enabled whenever the field is present and non-null,
        // with no "yes" check. The field value itself becomes the character inserted below.
        if (rules.contains(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR) && !rules.isNull(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR)) {
            requiresSpecialChar = true;
            specialChar = rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR);
        }
        if (rules.contains(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS) && !rules.isNull(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS)) {
            requiresSpecialCharacter = (rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS)).equals("yes");
        }

        // Every trim below assumes this string is at least as long as the number of required
        // classes. With a minimum of 2 and four rules enabled, the third substring call gets a
        // negative end index and throws.
        String pwd = SecureHashUtil.getRandomString(pwdMinLength);

        //Cut the password length. We'll pad it subsequently
        if (requiresDigit) {
            // Each required class trims one character here and adds one back below, so the final
            // length stays at pwdMinLength. For example, a minimum of 8 with digit and capital
            // letter required gives 6 random characters plus 2 inserted ones.
            pwd = pwd.substring(0, pwd.length() - 1);
        }
        if (requiresCapLetter) {
            pwd = pwd.substring(0, pwd.length() - 1);
        }
        if (requiresSpecialChar) {
            pwd = pwd.substring(0, pwd.length() - 1);
        }
        if (requiresSpecialCharacter) {
            pwd = pwd.substring(0, pwd.length() - 1);
        }

        //Now pad the password with special char, digit and capital letter 
        Random randomNumGenerator = new SecureRandom();
        if (requiresDigit) // const. for digit
        {
            // Each required character is inserted at a random offset in [0, length], so it can
            // land at the start, in the middle or at the end of the password.
            startIndex = (int) (pwd.length() * randomNumGenerator.nextDouble());
            // nextDouble() is below 1.0, so this yields 0 to 8 and the digit 9 never appears.
            int digit = (int) (9 * randomNumGenerator.nextDouble());
            pwd = pwd.substring(0, startIndex) + String.valueOf(digit) + pwd.substring(startIndex, pwd.length());
        }

        if (requiresCapLetter) {//Capital letter
            startIndex = (int) (pwd.length() * randomNumGenerator.nextDouble());
            // Scaling by 25 gives offsets 0 to 24, so capitals run from 'A' to 'Y' and 'Z' never
            // appears.
            int ascii = 65 + (int) (25 * randomNumGenerator.nextDouble());
            char capitalLetter = (char) ascii; //get the ascii decimal for a capital letter
            pwd = pwd.substring(0, startIndex) + String.valueOf(capitalLetter) + pwd.substring(startIndex, pwd.length());
        }
        if (requiresSpecialChar) {
            startIndex = (int) (pwd.length() * randomNumGenerator.nextDouble());
            // The whole configured value is inserted as given, so a multi-character rule value
            // adds more than the one character trimmed above.
            pwd = pwd.substring(0, startIndex) + String.valueOf(specialChar) + pwd.substring(startIndex, pwd.length());
        }

        if (requiresSpecialCharacter) {
            startIndex = (int) (pwd.length() * randomNumGenerator.nextDouble());
            String key = "~!@#$%^&*()_+[]{};':\",./<>?`-";
            // nextInt(bound) returns 0 to length-1, so every character in key can be picked,
            // including '"' and '\''.
            char specialCharacter = key.charAt(randomNumGenerator.nextInt(key.length()));
            pwd = pwd.substring(0, startIndex) + String.valueOf(specialCharacter) + pwd.substring(startIndex, pwd.length());
        }
        //Return password
        return pwd;
    }

    // ------------------------------------------------------------------------
    // group membership management
    // ------------------------------------------------------------------------
    private static void deleteUserFolder(Context ctx, Id principalId, String groupType)
            throws Exception {
        // Removes the per-user shortcut folders tied to groupType. A folder is kept while another
        // group the principal belongs to still grants it.
        String type = null;

        if (groupType.equals(Principal.TYPE_AUTHORS)) {
            // remove my content
            PrincipalDAL.deleteShortcut(ctx, principalId,
                    "" + Row.parseLong(Tree.TYPE_MY_CONTENT, null),
                    Row.parseLong(Principal.TYPE_AUTHORS, null) + ","
                    + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null) + ","
                    + Row.parseLong(Principal.TYPE_NAMED_VC_ADMINS, null) + ","
                    + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null));
        } else if (groupType.equals(Principal.TYPE_COURSE_ADMINS)) {
            // Course admins and named VC admins share My Courses and My Training Templates, so
            // these are kept while the principal is still in the other group.
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_NAMED_VC_ADMINS)) {
                // remove my course & my training templates
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_COURSES, null) + ","
                        + Row.parseLong(Tree.TYPE_MY_TRAINING_TEMPLATES, null),
                        "" + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null));
                // remove my content
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_CONTENT, null),
                        Row.parseLong(Principal.TYPE_AUTHORS, null) + ","
                        + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null) + ""
                        + "," + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null));
            }
        } else if (groupType.equals(Principal.TYPE_NAMED_VC_ADMINS)) {
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_COURSE_ADMINS)) {
                // remove my course & my training templates
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_COURSES, null) + ","
                        + Row.parseLong(Tree.TYPE_MY_TRAINING_TEMPLATES, null),
                        "" + Row.parseLong(Principal.TYPE_NAMED_VC_ADMINS, null));
                // remove my content
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_CONTENT, null),
                        Row.parseLong(Principal.TYPE_AUTHORS, null) + ","
                        + Row.parseLong(Principal.TYPE_NAMED_VC_ADMINS, null) + ""
                        + "," + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null));
            }
            // remove my events
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_EVENT_ADMINS) && !isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_SEMINAR_ADMINS)) {
                // Webinar admin groups also grant My Events, so the folder stays while the
                // principal is in any of them.
                if (!isPrincipalMemberOfWebinarGroups(ctx, principalId, ctx.getAccount(), null)) {
                    // not a webinar admin either
                    PrincipalDAL.deleteShortcut(ctx, principalId,
                            "" + Row.parseLong(Tree.TYPE_MY_EVENTS, null),
                            "" + Row.parseLong(Principal.TYPE_EVENT_ADMINS, null));
                }
            }
        } else if (groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_EVENT_ADMINS) && !isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_SEMINAR_ADMINS)
                    && !isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_NAMED_VC_ADMINS)) {
                // remove my events
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_EVENTS, null),
                        "" + Row.parseLong(Principal.TYPE_EVENT_ADMINS, null));

            }
        } else if (groupType.equals(Principal.TYPE_SEMINAR_ADMINS)) {
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_EVENT_ADMINS) && !isPrincipalMemberOfWebinarGroups(ctx, principalId, ctx.getAccount(), null) &&
                    !isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_NAMED_VC_ADMINS)) {
                // remove my events
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_EVENTS, null),
                        "" + Row.parseLong(Principal.TYPE_EVENT_ADMINS, null));
            }
        } else if (groupType.equals(Principal.TYPE_LIVE_ADMINS)) {
            // remove my meetings
            PrincipalDAL.deleteShortcut(ctx, principalId,
                    Row.parseLong(Tree.TYPE_MY_MEETING, null) + ","
                    + Row.parseLong(Tree.TYPE_MY_MEETING_TEMPLATES, null),
                    "" + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null));

            // remove my content
            PrincipalDAL.deleteShortcut(ctx, principalId,
                    "" + Row.parseLong(Tree.TYPE_MY_CONTENT, null),
                    Row.parseLong(Principal.TYPE_AUTHORS, null) + ","
                    + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null) + ""
                    + "," + Row.parseLong(Principal.TYPE_NAMED_VC_ADMINS, null)
                    + "," + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null));
        } else if (groupType.equals(Principal.TYPE_EVENT_ADMINS)) {
            // remove my events
            Boolean isSeminarAdminWithEventAdminPremissions = false;
            // A seminar admin keeps My Events only if the seminar admin group holds the permission
            // bit checked below on itself.
            if (isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_SEMINAR_ADMINS)) {
                Row row = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_SEMINAR_ADMINS, ctx.getAccount());
                Id seminarAdminGroupId = row.getId(Principal.ID);
                isSeminarAdminWithEventAdminPremissions = CoreDAL.checkPermissions(ctx, ctx.getSession(), seminarAdminGroupId, seminarAdminGroupId, null, 144115188075855872L, new HashMap<>(), new HashMap<>());
            }
            // My Events is deleted only when no remaining membership grants it. The seminar clause
            // lets it be deleted when the principal is a seminar admin without that permission.
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_NAMED_VC_ADMINS) && !isPrincipalMemberOfWebinarGroups(ctx, principalId, ctx.getAccount(), null) &&
                    (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_SEMINAR_ADMINS) || !isSeminarAdminWithEventAdminPremissions)) {
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_EVENTS, null),
                        "" + Row.parseLong(Principal.TYPE_EVENT_ADMINS, null));
            }
        } else {
            // Group types with no user folders reach here and only log.
            logger.info("Shortcut Delete:  Group type " + groupType);
        }
    }

    /**
     * Adds the shortcut updates for the user folders that groupInfo's type grants to updates and
     * updateTypes; callers apply them. Other group types are ignored.
     */
    public static void createUserFolder(Context ctx,
                                        Row groupInfo,
                                        Row principalInfo,
                                        List<Row> updates,
                                        Set<String> updateTypes)
            throws Exception {
        // 1.  determine group type
        String groupType = groupInfo.getString(Principal.TYPE);

        // The empty branch accepts these types, and every other type returns with no change.
        if (groupType.equals(Principal.TYPE_AUTHORS)
                || groupType.equals(Principal.TYPE_COURSE_ADMINS)
                || groupType.equals(Principal.TYPE_LIVE_ADMINS)
                || groupType.equals(Principal.TYPE_EVENT_ADMINS)
                || groupType.equals(Principal.TYPE_NAMED_VC_ADMINS)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)
                || groupType.equals(Principal.TYPE_SEMINAR_ADMINS)) {
        } else {
            return;
        }

        // 2.  if group type is valid and the member is a user, create user shortcut(s)
        if (principalInfo.getBoolean(Principal.HAS_CHILDREN)) {
            // check if the group is Named Administrator group if it's true it should throw an error message

            if (groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100)
                    || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500)
                    || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)
                    || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)
                    || groupType.equals(Principal.TYPE_NAMED_VC_ADMINS)) {
                // Named groups are assigned per user, so adding a whole group to one is rejected
                // before any member is processed.
                throw new StatusException.Invalid.AddingGroupToNamedGroupNotAllowed();
            }
            // recursively iterate through group members
            Rows groupMembers = PrincipalDAL.getUserMembers(ctx, principalInfo.getId(Principal.ID));
            // Each member is handled as if added directly, so a nested group is expanded
            // recursively and nested named-group additions are rejected the same way.
            for (Row row : groupMembers) {
                createUserFolder(ctx, groupInfo, new Principal(ctx, row), updates, updateTypes);
            }
            return;
        }
        Tree tree = new Tree();
        // Shortcuts are created in the group's account, not the session's account.
        tree.set(Tree.ACCOUNT_ID, groupInfo.getId(Principal.ACCOUNT_ID));
        // 2.1  if group type is an author, create user "My Content"
        if (groupType.equals(Principal.TYPE_AUTHORS)) {
            // create my content folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_CONTENT, updates, updateTypes);
        } // 2.2  if group type is a course admin, create "My Content" and "My Courses"
        else if (groupType.equals(Principal.TYPE_COURSE_ADMINS)) {
            // create my content folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_CONTENT, updates, updateTypes);
            // create my courses folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_COURSE, updates, updateTypes);
        } // 2.3  if group type is a named vc admin, create "My Content", "My Courses" and "My Events" 
        else if (groupType.equals(Principal.TYPE_NAMED_VC_ADMINS)) {
            // create my content folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_CONTENT, updates, updateTypes);
            // create my courses folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_COURSE, updates, updateTypes);
            // create my events folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_EVENT, updates, updateTypes);
        } // 2.4  if group type is a live admin, create "My Content" and "My Meetings" 
        else if (groupType.equals(Principal.TYPE_LIVE_ADMINS)) {
            // create my content folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_CONTENT, updates, updateTypes);
            // create my meetings folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_MEETING, updates, updateTypes);
        } // 2.5  if group type is an event admin, create "My Events" 
        else if (groupType.equals(Principal.TYPE_EVENT_ADMINS))
        {
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_EVENT, updates, updateTypes);
        } // 2.6  if group type is a named webinar admin, create "My Events"
        else if (groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_EVENT, updates, updateTypes);
        } // 2.7  if group type is a seminar admin, create "My Events"
        else if (groupType.equals(Principal.TYPE_SEMINAR_ADMINS)) {
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_EVENT, updates, updateTypes);
        }
    }

    /**
     * Builds the shortcut rows in the session's account and then writes each one. Any rows written
     * before an update fails stay written.
     */
    public static void createShortcut(Context ctx,
                                      Id folderId,
                                      Id principalId,
                                      String name,
                                      String type)
            throws Exception {
        List<Row> updates = new ArrayList<Row>();
        Set<String> updateTypes = new HashSet<String>();
        createShortcut(ctx, ctx.getAccount(), folderId, principalId, name, type, updates, updateTypes);
        for (Row row : updates) {
            ctx.update(row);
        }
    }
}
