package com.lanvadex.breeze.principal;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.breeze.account.TOSAcceptanceStatus;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.User;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrincipalManager
extends ActionDispatcher
{
   private static final Logger logger = LogManager.getLogger( PrincipalManager.class );

    private static void handleTosExpiry(Context ctx, boolean isAdmin, Id principalId, Id accountId) throws Exception
    {
        if ( isAdmin ) {
            throw new StatusException.NoAccess.TOSException( TOSAcceptanceStatus.NOT_ACCEPTED,
                   String.valueOf(principalId.getDatabaseId()),
                   String.valueOf(accountId.getDatabaseId()) );
        }
        //Else destroy the sessions and throw tos excpetion
        ctx.invalidateSession();
        throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.GRACE_PERIOD_OVER,
            String.valueOf(principalId.getDatabaseId()),
            String.valueOf(accountId.getDatabaseId()) );
    }

    private static int compareVersion(String version1, String version2) throws Exception {

        if(version1.equalsIgnoreCase(version2)){
            return 0;
        }

        String [] version1Array = version1.split("\\.");
        String [] version2Array = version2.split("\\.");

        int length = Math.min(version1Array.length, version2Array.length);
        for(int i=0; i<length; i++){

            int subVersion1 = Integer.parseInt(version1Array[i]);
            int subVersion2 = Integer.parseInt(version2Array[i]);

            if(subVersion1 < subVersion2){
                return -1;
            } else if (subVersion1 > subVersion2){
                return 1;
            } else {
                continue;
            }
        }
        return 0;
    }

    private static class UserAccounts extends ActionHandler {
        public String getName()
        {
            return( "user-accounts" );
        }

        public int getUpdate()
        {
            return( 1 );
        }

        public long getAccess()
        {
            return( 1L );
        }

       public String getModuleId()
       {
           return "PRINCIPAL";
       }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
        throws Exception
        {
           Login.checkBruteForceAttempt(ctx, req, false);
           if ( req.contains( User.PASSWORD_KEY ) ) {
                String passwordKey = req.getString(User.PASSWORD_KEY);
                Row row = PrincipalDAL.getUsersByPasswordKey(ctx, passwordKey, new Principal(req));
                List<Row> rows = new ArrayList<Row>(Arrays.asList(row));
                resp.add("users", "user", rows);
           } else {
                Rows rows = PrincipalDAL.getUserAccounts(ctx, new Principal(req), new User(req));
                resp.add("users", "user", rows);
           }
        }
    }

    private static class Logout extends ActionHandler {
        public String getName()
        {
            return( "logout" );
        }

        public int getUpdate()
        {
            return( 0 );
        }

        public long getAccess()
        {
            return( 1L );
        }

       public String getModuleId()
       {
           return "PRINCIPAL";
       }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
        throws Exception
        {
           ctx.invalidateSession();
           PrincipalDAL.logout(ctx);
        }
    }

    private static class PrincipalList extends ActionHandler {
        public String getName()
        {
            return( "principal-list" );
        }

        public int getUpdate()
        {
            return( 1 );
        }

        public long getAccess()
        {
            return( 1L );
        }

        public String getModuleId()
        {
            return "PRINCIPAL";
        }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception
        {
            Id account = req.contains( Account.ID ) ? req.getId( Account.ID ) : ctx.getAccount();
            if( FeatureManager.isDisabled( account, AccountFeature.FEATURE_PERMISSION_LIST ) ) {
                ctx.checkPermissions( 8L, account );
            } else {
                try {
                    if( ctx.isMemberOfGroup(  Principal.TYPE_SEMINAR_ADMINS ) ) {
                        Row seminarHosts = getGroupByType( ctx, Principal.TYPE_SEMINAR_ADMINS, account );
                        AclEntry ae = new AclEntry( account, seminarHosts.getId( Principal.ID ) );
                        try {
                            ctx.fetch( ae );
                        } catch( StatusException.NoData nd ) {
                            ae.set( AclEntry.PERMISSION, AclEntry.AUTHOR );
                            ctx.update( ae );
                        }
                    }
                    ctx.checkPermissions( 134217728L, account );
                } catch( Exception e ) {
                    ctx.checkPermissions( 72057594037927936L, account );
                }
            }
            Id group = null;
            Id principal = null;
            Id acl = null;
            Boolean isEcommerce = req.contains( Principal.IS_ECOMMERCE ) ? req.getBoolean( Principal.IS_ECOMMERCE ) : false;
            String adobeId = null;
            if( req.contains( Principal.ADOBE_ID ) && !req.getString( Principal.ADOBE_ID ).isEmpty() ) {
                adobeId = req.getString( Principal.ADOBE_ID );
            }

            if( req.contains( GroupMember.GROUP_ID ) && req.getString( GroupMember.GROUP_ID ).length() > 0) {
                group = req.getId( GroupMember.GROUP_ID );
            } else if( req.contains( GroupMember.PRINCIPAL_ID ) && req.getString( GroupMember.PRINCIPAL_ID ).length() > 0 ) {
                principal = req.getId( GroupMember.PRINCIPAL_ID );
            }
            if( req.contains( Acl.ID ) ) {
                acl = req.getId( Acl.ID );
            }
            boolean noGuests = !req.contains( "filter-out-type" ) && !req.contains( "filter-type" ) && !req.contains( "filter-is-member" );
            boolean noHidden = !req.contains( "filter-out-is-hidden" );
            boolean hideEventGroups = req.contains( "hide-event-groups" ) ? req.getBoolean( "hide-event-groups") : false;

            if( req.contains( "row-count" ) && req.getBoolean( "row-count" ) ) {
                long trainingCount = 0L;
                if( req.contains( "hide-training-groups" ) && req.getBoolean( "hide-training-groups" ) ) {
                    resp.add( "principal-count", PrincipalDAL.getPrincipalCount(
                       ctx,
                       acl,
                       group,
                       principal,
                       account,
                       req.contains( "filter-manager-id" ),
                       noGuests,
                       noHidden,
                       true,
                       hideEventGroups,
                       new Filter( req, true ) ) );
                } else {
                    resp.add( "principal-count", PrincipalDAL.getPrincipalCount(
                       ctx,
                       acl,
                       group,
                       principal,
                       account,
                       req.contains( "filter-manager-id" ),
                       noGuests,
                       noHidden,
                       false,
                       hideEventGroups,
                       new Filter( req, true ) ) );
                }
            }

            if ( req.contains( "filter-disabled" ) && StringUtils.isEmpty( req.getStringValue( "filter-disabled" ) ) ) {
                    throw new StatusException.Invalid.Range( "filter-disabled", 2, "null", null );
            }

            if ( req.contains( "filter-out-disabled" ) && StringUtils.isEmpty( req.getStringValue( "filter-out-disabled" ) ) ) {
                    throw new StatusException.Invalid.Range( "filter-out-disabled", 2, "null", null );
            }

            // Default - "filter-disabled" == "null"
            if ( !req.contains( "filter-out-disabled" ) && !req.contains( "filter-disabled" )) {
                req.set( "filter-disabled", "null" );
            }
            Rows rows = null;
            if( req.contains( "hide-training-groups" ) && req.getBoolean( "hide-training-groups" ) ) {
                rows = PrincipalDAL.getPrincipalList(
                   ctx,
                   acl,
                   group,
                   principal,
                   account,
                   req.contains( "filter-manager-id" ),
                   noGuests,
                   noHidden,
                   true,
                   hideEventGroups,
                   isEcommerce,
                   adobeId,
                   new Filter( req ) );
            } else {
                rows = PrincipalDAL.getPrincipalList(
                   ctx,
                   acl,
                   group,
                   principal,
                   account,
                   req.contains( "filter-manager-id" ),
                   noGuests,
                   noHidden,
                   false,
                   hideEventGroups,
                   isEcommerce,
                   adobeId,
                   new Filter( req ) );
            }
             
            if( req.contains( "show-group-type" ) && req.getBoolean( "show-group-type" ) ) {
                rows = showGroupTypeInsteadOfLogin( ctx, rows );
            }
            resp.add( "principal-list", "principal", rows );
        }
    }

    public static Rows showGroupTypeInsteadOfLogin( Context ctx, Rows rows ) throws Exception {
        Iterator<Row> prins = rows.iterator();
        while( prins.hasNext() ) {
            Row p = prins.next();
            boolean isTraining = p.getString( "training-group-id" ) != null && p.getString( "training-group-id" ).length() > 0;
            boolean isPrimary = p.getBoolean( "is-primary" );
            boolean isGroup = p.getBoolean( "has-children" );
            if( isGroup && !isPrimary && isTraining ) {
                p.set( "login", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "training-group", true ) );
                p.set( "display-uid", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "training-group", true ) );
            } else if( isGroup && !isPrimary && !isTraining ) {
                p.set( "login", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "admin-group", true ) );
                p.set( "display-uid", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "admin-group", true ) );
            } else if( isGroup && isPrimary ) {
                p.set( "login", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "system-group", true ) );
                p.set( "display-uid", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "system-group", true ) );
            }
        }
        return rows;
    }

    private static class PrincipalListCreatedBy extends ActionHandler {
        public String getName()
        {
            return( "principal-list-created-by" );
        }

        public int getUpdate()
        {
            return( 1 );
        }

        public long getAccess()
        {
            return( 1L );
        }

        public String getModuleId()
        {
            return "PRINCIPAL";
        }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception
        {
            Id account = ctx.getAccount();
            if( FeatureManager.isDisabled( account, AccountFeature.FEATURE_PERMISSION_LIST ) ) {
                ctx.checkPermissions( 8L, account );
            } else {
                ctx.checkPermissions( 134217728L, account );
            }

            Row groupRow = getGroupByType( ctx, req.getString( "group-type" ), account );
            resp.add( "principal", groupRow );
            Id group = groupRow.getId( "principal-id" );
            resp.add( "principal-list", "principal", PrincipalDAL.getPrincipalListCreatedBy( ctx, group, new Filter( req ) ) );
        }
    }

    private static class PrincipalListByField extends ActionHandler {
        public String getName()
        {
            return( "principal-list-by-field" );
        }

        public int getUpdate()
        {
            return( 1 );
        }

        public long getAccess()
        {
            return( 1L );
        }

        public String getModuleId()
        {
            return "PRINCIPAL";
        }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception
        {
            Id account = ctx.getAccount();
            if( FeatureManager.isDisabled( account, AccountFeature.FEATURE_PERMISSION_LIST ) ) {
                ctx.checkPermissions( 8L, account );
            } else {
                ctx.checkPermissions( 134217728L, account );
            }

            if( !req.contains( "filter-out-is-hidden" ) ) {
                req.set( "filter-out-is-hidden", true );
            }

            resp.add( "principal-list", "principal", PrincipalDAL.getPrincipalListByField( ctx, account, req.getString( AclField.VALUE ), new Filter( req ) ) );
        }
    }

    private static class PrincipalTree extends ActionHandler {
        public String getName()
        {
            return( "principal-tree" );
        }

        public int getUpdate()
        {
            return( 1 );
        }

        public long getAccess()
        {
            return( 1L );
        }

        public String getModuleId()
        {
            return "PRINCIPAL";
        }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception
        {
            Id account = ctx.getAccount();
            if( !ctx.isLoggedIn() || ctx.getAccount().getDatabaseId() != account.getDatabaseId() ) {
                throw new StatusException.NoAccess.NotAvailable();
            }
            Id principal = new Principal( req ).getId( Principal.ID );
            resp.add( "principal-tree", "principal", PrincipalDAL.getPrincipalTree( ctx, principal, account, new Filter( req ) ) );
        }
    }

    private static class UserNav extends ActionHandler {
        public String getName()
        {
            return( "user-nav" );
        }

        public int getUpdate()
        {
            return( 1 );
        }

        public long getAccess()
        {
            return( 1L );
        }

        public String getModuleId()
        {
            return "PRINCIPAL";
        }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception
        {
            Principal principal = new Principal( req );
            ctx.checkPermissions( 2L, principal );
            resp.add( "user-nav", "user", PrincipalDAL.getUserNav( ctx, principal ) );
        }
    }

    private static class UserUpdatePwd extends ActionHandler {
        public String getName()
        {
            return( "user-update-pwd" );
        }

        public int getUpdate()
        {
            return( 0 );
        }

        public long getAccess()
        {
            return( 1L );
        }

        public String getModuleId()
        {
            return "PRINCIPAL";
        }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
        throws Exception
        {
            Row rules = null;

            if ( req.contains( User.PASSWORD_KEY ) ) {
                if ( !req.getString( User.PASSWORD ).equals( req.getString( "password-verify" ) ) ) {
                    throw new StatusException.Invalid.Format( User.PASSWORD, 0 );
                }
                String passwordKey = req.getString( User.PASSWORD_KEY );
                rules = PrincipalDAL.getPasswordRulesByPasswordKey( ctx, passwordKey, ctx.getAccount() );
                validatePassword(ctx, req, rules);
                Date dateExpires = getPasswordExpirationDate(ctx, req, rules);
                   // Generate the hash for the cleartext password
                String clearPassword = req.getString( User.PASSWORD );
                String passwordSalt = User.getPasswordSalt();
                String hashedPassword = User.hashPassword( clearPassword, passwordSalt );

                Row row = PrincipalDAL.getUsersByPasswordKey( ctx, passwordKey, ctx.getAccount() );

                PrincipalManager.copyCurrentPasswordToHistory( rules, ctx, row.getId( User.ID ) );

                int numUsers = PrincipalDAL.updateUserPasswordFromKey(ctx,
                clearPassword,
                hashedPassword,
                passwordSalt,
                req.getString( User.PASSWORD_KEY ),
                dateExpires,
                ctx.getAccount());

                if ( numUsers == 0 ) {
                    throw new StatusException.NoData();
                }

                removeSuspensionOnPasswordReset( ctx, row.getId( User.ID ) );

            } else {
                User user = new User( req );
                try {
                    final String PASSWORD_VERIFY = "password-verify";
                    final String PASSWORD_OLD = "password-old";
                    Principal principal = new Principal( user.getId( User.ID ) );
                    Row principalInfo = ctx.fetch( principal );

                    // if the user being updated is an external user.
                    if( !ConfigProperty.externalUserPasswordChange &&
                        Principal.TYPE_EXTERNAL_USER.equals(principalInfo.getString(Principal.TYPE)) ) {
                        checkExternalUserModPerm( ctx, principalInfo.getId( Principal.ACCOUNT_ID ) );
                    }

                    principal.set( Principal.ACCOUNT_ID, principalInfo.getId( Principal.ACCOUNT_ID ) );
                    principal.set( Principal.LOGIN, principalInfo.getString( Principal.LOGIN) );

                    boolean isAdmin=false;
                    try {
                        ctx.checkPermissions( 8L, principalInfo.getId( Principal.ACCOUNT_ID ) );
                        // Check for top admin
                        ctx.checkPermissions( 65536L, principalInfo.getId( Principal.ACCOUNT_ID ) );
                        isAdmin = true;
                    } catch (StatusException.NoAccess e){
                        if (ctx.isLimitedAdmin()) {
                            try{
                                ctx.checkPermissions(65536L, ctx.getAccount()); // the logged-in account
                                isAdmin = true;
                            } catch (Exception ex) {
                                isAdmin=false;
                            }
                            logger.info("User is admin - " + isAdmin );
                        }
                    }

                    if(req.contains(PASSWORD_OLD) || !isAdmin) {
                        if( req.contains( PASSWORD_OLD ) ) {
                            if( ctx.isLoggedIn() && null != ctx.getUser() && ctx.getUser().getDatabaseId() != user.getId( User.ID ).getDatabaseId() ) {
                                throw new StatusException.NoAccess.NoLogin();
                            }
                            User currentUser = new User( user.getId( User.ID ) );

                            // First check with the old password
                            currentUser.set( User.PASSWORD, req.getString( PASSWORD_OLD ) );
                            int userCount = PrincipalDAL.getUsersByLogin( ctx, principal, currentUser ).rowCount();
                            if(userCount == 0) {
                                // Old password is wrong
                                ctx.dispatch("track-change-password-attempts", req,resp);
                                throw new StatusException.Invalid.Format( PASSWORD_OLD, 0 );
                            } else{
                                // Success
                                currentUser.set(User.CHANGE_PASSWORD_ATTEMPTS, 0L);
                                ctx.update(currentUser);
                            }
                        } else {
                            if( null != ctx.getUser() && ctx.getUser() != user.getId( User.ID ) ) {
                                throw new StatusException.NoAccess();
                            } else {
                                throw new StatusException.Invalid.Format( PASSWORD_OLD, 0 );
                            }
                        }
                    }

                    if( !user.getString( PASSWORD_VERIFY ).equals( user.getString( User.PASSWORD ) ) ) {
                        if( !req.contains( "user_login" ) || !req.getBoolean( "user_login" ) ) {
                            ctx.failTrans();
                            ctx.beginTrans();
                            String salt = User.getPasswordSalt();
                            user.set( User.PASSWORD_SALT, salt );
                            String newFakePassword = PrincipalManager.generatePassword( ctx, req, resp );
                            String hashed = User.hashPassword( newFakePassword, salt );
                            user.set( User.PASSWORD, hashed );
                            ctx.update( user );
                            ctx.commitTrans();
                        }
                        throw new StatusException.Invalid.Format( User.PASSWORD, 0 );
                    }
                    rules = PrincipalDAL.getPasswordRules(ctx, principalInfo.getId(Principal.ACCOUNT_ID));

                    validatePassword(ctx, req, rules);
                    Date dateExpires = null;
                    if (req.contains(User.PASSWORD_EXPIRES))
                        dateExpires = req.getDate(User.PASSWORD_EXPIRES);

                    // Apply the password expiration rule.
                    if( (dateExpires != null || !user.contains( User.PASSWORD_EXPIRES )) && !rules.isNull( FieldName.AF_PWD_DAYS_TO_EXPIRE ) ) {
                        long daysToExpire = rules.getLong( FieldName.AF_PWD_DAYS_TO_EXPIRE );
                        GregorianCalendar gc = new GregorianCalendar();
                        gc.setTime( ctx.getDate() );
                        gc.add( GregorianCalendar.DAY_OF_MONTH, (int)daysToExpire );
                        if( dateExpires == null || gc.before( dateExpires ) ) {
                            dateExpires = gc.getTime();
                        }
                    }

                    user.set( User.PASSWORD_EXPIRES, dateExpires );
                } catch (StatusException.NoData nd) {
                       logger.info("XXX - ");
                }

                PrincipalManager.copyCurrentPasswordToHistory( rules, ctx, req.getId( User.ID ) );

                // Generate the hash for the cleartext password
                String salt = User.getPasswordSalt();
                user.set( User.PASSWORD_SALT, salt );
                String hashed = User.hashPassword( user.getString( User.PASSWORD ), salt );
                user.set( User.PASSWORD, hashed );
                ctx.update( user );

                removeSuspensionOnPasswordReset( ctx, user.getId( User.ID ) );
            }
        }
    }

    public static Boolean isUserSuspended(Context ctx, Id userId) throws Exception {
        Row row;
        try {
            row = ACLDAL.getAclFieldValueById(ctx, userId, FieldName.AF_USER_SUSPENDED);
            return row.getBoolean( "value" );
        } catch (StatusException.NoData ex) {
            //dont suspend user if no row is found in acl-table
            return false;
        }
    }

    public static boolean isSuspendUntilReset(Context ctx, Id accountId) throws Exception {
        Row row;
        try{
            row = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_PWD_SUSPEND_USER_LOGIN);
            return row.getBoolean( "value" );
        }catch (StatusException.NoData e){
            //dont suspend user if no row is found in acl-table
        }
        return false;
    }

    public static void loginUser(Context ctx, Id user) throws Exception {
        loginUser(ctx, user, true);
    }

    public static Rows getUsersByLogin(Context ctx, Principal p, User u) throws Exception {
        return PrincipalDAL.getUsersByLogin(ctx, p, u);
    }

    public static Row getUserByLoginNoPass(Context ctx, String login, Id accountId) throws Exception {
        return PrincipalDAL.getUserByLoginNoPass(ctx, login, accountId);
    }

    public static Row getPrincipalByLoginNoPass(Context ctx, String login, Id accountId) throws Exception {
        return PrincipalDAL.getPrincipalByLoginNoPass(ctx, login, accountId);
    }

    public static String getPrincipalIDByLogin(Context ctx, String accountID, String login) throws Exception {
        return PrincipalDAL.getPrincipalIDByLogin(ctx, accountID, login);
    }

    public static long getGroupMembersCount(Context ctx, List<Id> groupIds) throws Exception {
        return PrincipalDAL.getGroupMembersCount(ctx, groupIds);
    }
}
