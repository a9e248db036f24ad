package com.lanvadex.breeze.principal;
import com.adobe.connect.dal.AccountDAL;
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
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.NamedWebinarLicenseUpdate;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.sco.ScoManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrincipalManager extends ActionDispatcher
{
    @SuppressWarnings("unused")
    private static final Logger logger = LogManager.getLogger(PrincipalManager.class);

    private static class GroupMembershipUpdate extends ActionHandler
    {
        public String getName() { return "group-membership-update"; }
        public int getUpdate() { return 2; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "PRINCIPAL"; }
        @SuppressWarnings("unused")
        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception
        {
            boolean isEcommerceAccount = AccountDAL.isEcommerceAccount(ctx, ctx.getAccount());

            // optional requests without an is-member value are ignored
            if ( req.contains("optional") &&
                 req.getBoolean("optional") &&
                 !req.contains("is-member") )
                return;

            // do we care about failing any individual membership changes?
            boolean skipErrors = false;
            if ( req.contains("skip-errors") &&
                 req.getBoolean("skip-errors") ) {
                skipErrors = true;
            }
          
            // whether removing entries from named webinar groups is confirmed
            boolean confirmGroupRemoval = true;
            if ( req.contains("confirm-group-removal") ) {
                confirmGroupRemoval = req.getBoolean("confirm-group-removal");
            }

            Rows groupParents = null;
            long lastGroup = 0;

            Set<String> changedPrimaryGroups = new HashSet<String>();

            List<NamedWebinarLicenseUpdate> namedWebinarChanges = new ArrayList<NamedWebinarLicenseUpdate>();

            List<Row> updates = new ArrayList<Row>();
            List deleteUpdates = new ArrayList();
            Set<String> updateTypes = new HashSet<String>();
            List<String> deleteUpdateTypes = new ArrayList<String>();
          
            // check whether the User Events tree exists
            boolean userEventsTreeAvailable = checkForUserEventsTree(ctx, ctx.getAccount());
        
            boolean foundError = false;
            try {
                ctx.setAllowUnlimitedUpdates( true );
                ctx.beginTrans();

                Iterator i = req.getRows().iterator();
                while ( i.hasNext() )
                {
                    Row row = (Row) i.next();

                    Principal nextGroup = null;
                    Row nextGroupInfo = null;
                    String parentType = null;
                    if ( row.contains(GroupMember.GROUP_ID) ) {
                        nextGroup = new Principal();
                        nextGroup.set( Principal.ID, row.getId(GroupMember.GROUP_ID) );
                        nextGroupInfo = ctx.fetch( nextGroup );
                        parentType = nextGroupInfo.getString(Principal.TYPE);
                        
                        boolean primaryAdmin = false;
                        if ( req.contains("create-primary-admin") ) {
                            primaryAdmin = req.getBoolean("create-primary-admin");                            
                        }
                        if (primaryAdmin && (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)|| parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25) || parentType.equals(Principal.TYPE_NAMED_VC_ADMINS))){
                            // skip primary admin group if it is type of named group
                            continue;
                        }
                    } 
                    
                    // For eCommerce mode, check if trying to
                    // add users to groups deemed to be off-limits by eCommerce   
                    if (isEcommerceAccount && !ctx.isEcommercePowerUser() && checkEcommerceProvisionGroup(parentType)) {
                        throw new StatusException.ECommerceException.InvalidOperation();
                    }
                    // eCommerce principals can not be removed from the administrators group
                    if (!req.getBoolean("is-member") && parentType.equals(Principal.TYPE_ADMINS)) {
                        Row principal = ctx.fetch(new Principal(row.getId(Principal.ID)));
                        if (principal.getString(Principal.IS_ECOMMERCE) != null && principal.getBoolean(Principal.IS_ECOMMERCE)) {
                            throw new StatusException.ECommerceException.InvalidOperation();
                        }
                    }

                    // see if it's a well-known group
                    if ( row.contains("group-type") ) {
                        Row group;
                        try {
                            group = PrincipalDAL.getGroupByType( ctx, row.getString("group-type"), ctx.getAccount() );
                            row.set( GroupMember.GROUP_ID, group.getId(Principal.ID) );
                        } catch (StatusException e) {
                            continue;
                        }
                    }

                    // start permission checks
                    nextGroup = new Principal();
                    nextGroup.set( Principal.ID, row.getId(GroupMember.GROUP_ID) );
                    nextGroupInfo = ctx.fetch( nextGroup );
                  
                    // external groups need the external user modification permission
                    if(nextGroupInfo.getString("type").startsWith("external-")){
                        PrincipalManager.checkExternalUserModPerm(ctx, ctx.getAccount());
                    }
                    if (Principal.TYPE_EVENT_GROUP.equals(nextGroupInfo.getString(Principal.TYPE))) {
                        ScoShortcut eventGroupShortcut =  new ScoShortcut();
                        eventGroupShortcut.set( ScoShortcut.ACL_ID, row.getId(GroupMember.GROUP_ID));
                        eventGroupShortcut.set( ScoShortcut.TYPE, Tree.TYPE_MY_SCO);
                        Row shortcutInfo = ctx.fetch(eventGroupShortcut);
                        Id eventId = shortcutInfo.getId(ScoShortcut.SCO_ID);
                        if (ctx.getUser().getDatabaseId() == row.getId(GroupMember.PRINCIPAL_ID).getDatabaseId()) {
                            ctx.checkPermissions(4L, eventId);
                        } else {
                            ctx.checkPermissions(8L, eventId);
                        }
                    } else {
                        // Start checking user that's logged in permissions for permissions to modify user membership in groups

                        // This is sort of tricky, you have to be able to
                        // modify both the group and the principal you're
                        // planning to add the member for the operation to
                        // succeed
                        try {
                            // User logged in must have modify permission on the group
                            ctx.checkPermissions( 8L, row.getId(GroupMember.GROUP_ID) );
                            // User logged in must have modify permission on the user
                            ctx.checkPermissions( 8L, row.getId(GroupMember.PRINCIPAL_ID) );
                            // User logged in must have the user invite permission
                            ctx.checkPermissions( 17179869184L, row.getId(GroupMember.PRINCIPAL_ID));
                        } catch (Exception ee) {
                            try {
                                // event managers may manage the event admins group
                                ctx.checkPermissions( 72057594037927936L, row.getId(GroupMember.GROUP_ID) );
                                ctx.checkPermissions( 72057594037927936L, row.getId(GroupMember.PRINCIPAL_ID) );
                                if (!Principal.TYPE_EVENT_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE))) {
                                    throw ee;
                                }
                            } catch (Exception e) {
                                // allow training managers to add members to training groups
                                if (req.contains("training") &&
                                    req.getBoolean("training") &&
                                    ctx.isTrainingManager(false)) {
                                  
                                    // Is the current user allowed to add members to training groups?
                                    // Only if the group being modified is inside your domain (or hosted domain)  
                                    if ( !isTrainingGroup( ctx, String.valueOf(row.getId(GroupMember.GROUP_ID).getDatabaseId())  )){
                                        throw e;
                                    }
                                    logger.info("Allowing training manager " +   ctx.getUserDesc() + 
                                                " to add principal " + row.getId(GroupMember.PRINCIPAL_ID).getDatabaseId() +
                                                " to group " + row.getId(GroupMember.GROUP_ID).getDatabaseId());
                                }
                                else if ( ctx.isLimitedAdmin()) {
                                    try {
                                        if (Principal.TYPE_ADMINS.equals( nextGroupInfo.getString(Principal.TYPE)) ||
                                            Principal.TYPE_HOSTED_ADMINS.equals( nextGroupInfo.getString(Principal.TYPE)) ||
                                            Principal.TYPE_ADMINS_LIMITED.equals(nextGroupInfo.getString(Principal.TYPE)) ) {
                                            throw e;
                                        }
                                        // Limited administrator should have an account wide permission to modify
                                        ctx.checkPermissions(8796093022208L, ctx.getAccount());
                                    } catch (StatusException.NoAccess.Denied se) {                                   
                                        if (Principal.TYPE_ADMINS.equals( nextGroupInfo.getString(Principal.TYPE)) ||
                                            Principal.TYPE_HOSTED_ADMINS.equals( nextGroupInfo.getString(Principal.TYPE)) ||
                                            Principal.TYPE_ADMINS_LIMITED.equals(nextGroupInfo.getString(Principal.TYPE)) ) {
                                            throw e;
                                        }
                                        ctx.checkPermissions(137438953472L,ctx.getAccount());
                                    }
                                } else {                                    
                                    throw e;
                                }
                            }
                        }
                    }  // End check user that's logged in permissions
                  
                    // get the parents of the group
                    if ( lastGroup != row.getLong(GroupMember.GROUP_ID) )
                        groupParents = PrincipalDAL.getPrincipalGroups(
                            ctx, row.getId(GroupMember.GROUP_ID) );
                    lastGroup = row.getLong(GroupMember.GROUP_ID);

                    // cycles in group membership are not allowed

                    boolean illegalParent = false;
                    Iterator j = groupParents.iterator();
                    while ( j.hasNext() ) {
                        Row parent = (Row) j.next();
                        
                        // parent groups must allow children
                        if ( parent.getBoolean(Principal.HAS_CHILDREN) == false ) {
                            throw new StatusException.Invalid.Format( row.realName(GroupMember.GROUP_ID),
                                4 );
                        }

                        if ( parent.getId(Principal.ID).getDatabaseId() == row.getId(GroupMember.PRINCIPAL_ID).getDatabaseId() ) {
                            logger.info ( "Cycled Group Membership Not Allowed:  Group Id " + GroupMember.PRINCIPAL_ID );
                            if ( !skipErrors ) {
                                // Named webinar case
                                if  (!parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) &&
                                      !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) &&
                                      !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) &&
                                      !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25) &&
                                      !parentType.equals(Principal.TYPE_NAMED_VC_ADMINS)){
                                    throw new StatusException.Invalid.IllegalParent( row.realName(GroupMember.PRINCIPAL_ID),
                                        4 );                                  
                                } else {
                                    throw new StatusException.Invalid.AddingGroupToNamedGroupNotAllowed();
                                }
                            } else {
                                // skip this row instead of failing
                                illegalParent = true;
                            }
                        }
                        // if set-account-id is added
                        if ( row.contains("set-account-id") ) {
                            if ( !row.getString("set-account-id")
                                     .equals(parent.getString(Account.ID) )) {
                                throw new StatusException.Invalid.IllegalParent(
                                    row.realName(GroupMember.GROUP_ID), 4 );
                            }
                        }
                    }

                    if ( illegalParent ) {
                        continue;
                    }

                    GroupMember groupMember = new GroupMember( row );

                    // we'll go ahead and do the member count changes for
                    // this change when we've finished the add/remove
                    // so that they're batched up together
                    if ( row.getBoolean("is-member") ) {
                        ctx.update( groupMember );
                    } else {
                        ctx.delete( groupMember );
                    }

                    j = groupParents.iterator();
                    while ( j.hasNext() ) {
                        Row parent = (Row) j.next();
                        parentType = parent.getString(Principal.TYPE);                           
                        if ( !parentType.equals(Principal.TYPE_AUTHORS)            &&
                             !parentType.equals(Principal.TYPE_COURSE_ADMINS)      &&
                             !parentType.equals(Principal.TYPE_LIVE_ADMINS)        &&
                             !parentType.equals(Principal.TYPE_EVENT_ADMINS)       &&
                             !parentType.equals(Principal.TYPE_LEARNERS)           &&
                             !parentType.equals(Principal.TYPE_SEMINAR_ADMINS)     && 
                             !parentType.equals(Principal.TYPE_NAMED_VC_ADMINS)    &&
                             !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) &&
                             !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) &&
                             !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)&&
                             !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25) ) {
                             continue;
                        }                           
  
                        if ( row.getBoolean("is-member") ) {
                            if (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) ||
                                parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)|| parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)){
                                // Look for another named webinar group the principal already belongs to
                                Row group = getWebinarGroupNameByPrincipal(ctx, groupMember.getId(Principal.ID), parent.getId(Principal.ACCOUNT_ID), parent.getId(Principal.ID));
                                if (group != null ) {    
                                    if (group.getString(Principal.DISABLED) == null) {
                                        // the principal is already in an enabled named webinar group
                                        throw new StatusException.NamedWebinarGroupException.DuplicatedNamedWebinarGroupEntry(group.getString(Principal.NAME));
                                    }
                                    // Disabled webinar group case
                                    // Necessary to do copy the row since the id of webinar group is changed
                                    Row disabledGroupMemberRow = Row.copyRow( row );
                                    disabledGroupMemberRow.set( GroupMember.GROUP_ID, group.getId( Principal.ID ));
                                    GroupMember disabledGroupMember = new GroupMember( disabledGroupMemberRow );                                        
                                    ctx.delete( disabledGroupMember );
                                    
                                    // Remove user folder for disabled group
                                    deleteUserFolder(ctx, disabledGroupMember.getId( Principal.ID ), 
                                                     group.getString(Principal.TYPE) );
                                    // Set named webinar change
                                    NamedWebinarLicenseUpdate change = new NamedWebinarLicenseUpdate(disabledGroupMember.getId(Principal.ID),
                                                                                                     group.getId(Principal.ID),
                                                                                                     group.getId(Principal.ACCOUNT_ID),
                                                                                                     group.getString(Principal.TYPE),
                                                                                                     false);
                                    namedWebinarChanges.add(change);
                                    // recount this group's quota later
                                    changedPrimaryGroups.add( group.getString(Principal.ID));
                                }
                            }

                            Row principalInfo = ctx.fetch(new Principal(row.getId(Principal.ID)));
                            if (parentType.equals(Principal.TYPE_SEMINAR_ADMINS)) {
                                try{
                                    if (CoreDAL.checkPermissions(ctx, ctx.getSession(),
                                           parent.getId(Principal.ID), parent.getId(Principal.ID),
                                           null, 144115188075855872L, new HashMap<>(), new HashMap<>())) {
                                        if (userEventsTreeAvailable) createUserFolder( ctx, parent, principalInfo, updates, updateTypes );
                                    } else {
                                        // do nothing, no permissions
                                    }
                                } catch(Exception e) {
                                    logger.error(e);
                                }                                 
                            } else {
                                createUserFolder( ctx, parent, principalInfo, updates, updateTypes );
                            }
                        } else {
                            // removing named webinar group entries needs confirmation
                            if ( (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) ||
                                  parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) ||
                                  parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) ||
                                  parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25) ) &&
                                  ( ! confirmGroupRemoval ) ) {
                                throw new StatusException.NamedWebinarGroupException.RemovingNamedWebinarGroupEntry();
                            }                               
                            // the user's folder is removed after the transaction commits
                            deleteUpdates.add( row.getId(Principal.ID) );
                            deleteUpdateTypes.add( parentType );
                        }

                        // record license changes for named webinar groups
                        if ( parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) ||
                             parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) ||
                             parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) || 
                             parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
                            NamedWebinarLicenseUpdate change = new NamedWebinarLicenseUpdate(groupMember.getId(Principal.ID),
                                                                                             parent.getId(Principal.ID),
                                                                                             parent.getId(Principal.ACCOUNT_ID),
                                                                                             parentType,
                                                                                             row.getBoolean("is-member"));
                            namedWebinarChanges.add(change);
                        }
          
                        changedPrimaryGroups.add(
                            parent.getString(Principal.ID) );
                    }
                }

                // batch up our member count updating
                Iterator i1 = changedPrimaryGroups.iterator();
                while ( i1.hasNext() )
                {
                    GroupMember groupMember = new GroupMember();
                    groupMember.set( GroupMember.GROUP_ID, i1.next() );

                    long memberCount = PrincipalDAL.getUserMembersCount(
                        ctx, groupMember.getId(GroupMember.GROUP_ID));
                  
                    try {
                        QuotaManager.updateQuota( ctx,
                            groupMember.getId(GroupMember.GROUP_ID), null, 0, memberCount );
                    } catch (StatusException.NoAccess.NoQuota e) {
                        try {
                            ctx.checkPermissions( 16384L, groupMember.getId(GroupMember.GROUP_ID) );
                            if (AccountDAL.isEcommerceAccount(ctx, ctx.getAccount())) {
                                throw e;
                            }
                        } catch (StatusException ee) {
                            throw e;
                        }
                    }

                }

                // add/remove licenses with the changes list
                for (int i2 = 0; i2 < namedWebinarChanges.size(); i2++) {
                    NamedWebinarLicenseUpdate entry = namedWebinarChanges.get(i2);
                    ScoManager.addRemoveWebinarLicense(ctx, 
                                                       entry.getPrincipalId(),
                                                       entry.getGroupId(),
                                                       entry.getAccountId(), 
                                                       entry.isAdd());
                }

                Id accountId = ctx.getAccount();
                Row groupInfo = ctx.fetch( new Principal( req.getId( "group-id" )));
                String groupType = groupInfo.getString( Principal.TYPE );           
            } catch(Exception e) {
                foundError = true;
                throw e;
            } finally {
                if (foundError) {
                    ctx.failTrans();
                    ctx.setAllowUnlimitedUpdates(false);
                } else {
                    ctx.commitTrans();                    
                    ctx.setAllowUnlimitedUpdates(false);
                    Iterator iter = updates.iterator();
                    while (iter.hasNext()) {
                        ctx.update((Row)iter.next());
                    }
                    Iterator updateIter = deleteUpdates.iterator();
                    Iterator updateTypeIter = deleteUpdateTypes.iterator();
                    while (updateIter.hasNext() && updateTypeIter.hasNext()) { 
                        deleteUserFolder(ctx, (Id) updateIter.next(), (String) updateTypeIter.next());
                    }
                }
            }
        }
    }
  
    public static boolean checkForUserEventsTree(Context ctx, Id accountId)
            throws Exception {
        boolean treeAvailable = true;
        try {
            Row userEventsTree = ScoManager.getTreeByType(ctx, Tree.TYPE_USER_EVENT, accountId);
            Sco userEventsSco = new Sco();
            userEventsSco.set(Sco.ACCOUNT_ID, accountId);
            userEventsSco.set(Sco.ID, userEventsTree.getId(Tree.ID));
            userEventsSco.set(Sco.DISABLED, false);
            ctx.fetch(userEventsSco);
        } catch (StatusException.NoData e) {
            treeAvailable = false;
        } catch (StatusException.TooMuchData e) {
            treeAvailable = false;
            logger.error("Unable to check correctly if User Events tree is available, due to multiple results returned",e);
        }
        
        logger.debug("checkForUserEventsTree: " + treeAvailable);
        return treeAvailable;
    }

    public static Rows getUserMembers( Context ctx, Id groupId )
        throws Exception
    {
        return PrincipalDAL.getUserMembers( ctx, groupId );
    }

    public static long getUserMembersCount( Context ctx, Id groupId )
        throws Exception
    {
        return PrincipalDAL.getUserMembersCount( ctx, groupId );
    }
    
    private static class PrincipalNames extends ActionHandler
    {
        public String getName() { return "principal-names"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "PRINCIPAL"; }
        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception
        {
            List<Row> list = new LinkedList<Row>();
            Iterator i = req.getRows().iterator();
            for ( int j = 0; j < req.getCount(Principal.ID); j++ )
            {
                Principal principal = new Principal(ctx, (Row) i.next() );
                Row principalInfo = ctx.fetch( principal );
                if ( ctx.isLoggedIn() &&
                     !(principalInfo.getId(Principal.ACCOUNT_ID).getDatabaseId() ==
                       ctx.getAccount().getDatabaseId()) )
                    throw new StatusException.NoAccess.Denied();
                list.add(principalInfo);
            }
            resp.add( "principal-list", "principal", Rows.getRows(list) );
        }
    }
}
