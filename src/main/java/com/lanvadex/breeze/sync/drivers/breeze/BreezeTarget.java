/*
 * Adapts the directory helper BreezeDirectorySupport to the SyncTarget interface, so a sync run
 * can read principals from the Breeze database and create, update, disable or regroup them there.
 * Every public method delegates to the single helper built in the constructor and wraps failures
 * in SyncTargetException. The exception is StatusException.NoData: getPrincipal turns it into
 * null, and getAllExternalPrincipalIDs turns it into an empty or partial set. getPrincipal reuses
 * getGroupMembers to fill in groups. The add and updateMembership paths both turn member sets into
 * lists through setToList before calling the helper.
 */
package com.lanvadex.breeze.sync.drivers.breeze;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.sync.SyncTarget;
import com.lanvadex.breeze.sync.model.GroupID;
import com.lanvadex.breeze.sync.model.PrincipalID;
import com.lanvadex.breeze.sync.model.TargetGroup;
import com.lanvadex.breeze.sync.model.TargetPrincipal;
import com.lanvadex.breeze.sync.model.TargetUser;
import com.lanvadex.breeze.sync.model.UserID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BreezeTarget implements SyncTarget {
    
    private static final Logger logger = LogManager.getLogger(BreezeTarget.class);
    /**
     * Prepended to the info log lines written when group members are not found in the directory.
     */
    private static final String LOG_PREFIX = "BREEZE_TARGET";
    
    /**
     * The only directory access object, created once per target from the Context and shared by
     * every call; the class keeps no other per-instance state.
     */
    private BreezeDirectorySupport dir;
    
    public BreezeTarget(Context ctx) {
         dir = new BreezeDirectorySupport(ctx);
    }
    
    /* (non-Javadoc)
     * @see com.lanvadex.breeze.sync.SyncTarget#getPrincipal(java.lang.String)
     */
    public TargetPrincipal getPrincipal(String id) throws SyncTargetException {
        // get principal info from db
        Map<String,String> principal;
        try {
            // Returns the principal's columns keyed by name; the "type" entry decides below which
            // model object is built.
            principal = dir.getPrincipalFull(id);
        } catch (StatusException.NoData e) {
            // A principal that does not exist yields null rather than an exception, so callers can
            // test for absence.
            return null;
        } catch (Exception e) {
            throw new SyncTargetException(e);
        }
        
        // check type
        TargetPrincipal p;       
        String type = principal.get("type");
        // Internal and external users both become a TargetUser; the flag records which of the two
        // types was found, and the full field map is handed over unchanged.
        if (type.equals(Principal.TYPE_USER) || type.equals(Principal.TYPE_EXTERNAL_USER)) {
            // construct TargetUser
            boolean isExternal = type.equals(Principal.TYPE_EXTERNAL_USER);
            p = new TargetUser(id, isExternal, principal);
            
        } else if (type.equals(Principal.TYPE_GROUP) || type.equals(Principal.TYPE_EXTERNAL_GROUP)) {
            // construct TargetGroup
            Set<String> members = getGroupMembers(id);
            // Members were loaded just above by a second query through getGroupMembers, whose
            // failures already arrive as SyncTargetException; the external flag mirrors the user
            // branch.
            boolean isExternal = type.equals(Principal.TYPE_EXTERNAL_GROUP);
            p = new TargetGroup(id, isExternal, members);
            
        } else {
            // neither a user nor a group
            throw new SyncTargetException("Principal is not a user or group. ID: " + id + ", Type: " + type);
        }
        
        // Reached only for a user or group type; any other type string has already thrown
        // SyncTargetException carrying both the id and the type.
        return p;
    }
    
    /* (non-Javadoc)
     * @see com.lanvadex.breeze.sync.SyncTarget#getGroupMembers(java.lang.String)
     */
    public Set<String> getGroupMembers(String groupID) throws SyncTargetException {
        try {
            Rows memberRows = dir.getGroupMembers(groupID);
            // Sized from the row count; members are kept as login strings in a set, so a login
            // that appears in two rows is stored once.
            Set<String> members = new HashSet<String>(memberRows.rowCount());
            
            for (Iterator<Row> iter = memberRows.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                members.add(row.getString(Principal.LOGIN));
            }
            
            return members;
            
        } catch (Exception ex) {
            // Every failure, StatusException.NoData included, is wrapped here, so this method
            // never returns null.
            throw new SyncTargetException(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.lanvadex.breeze.sync.SyncTarget#getAllExternalPrincipalIDs()
     */
    public Set<PrincipalID> getAllExternalPrincipalIDs() throws SyncTargetException {
        // Users and groups share one result set and are told apart by the UserID and GroupID
        // wrappers around the same login strings.
        Set<PrincipalID> principalIDs = new HashSet<PrincipalID>();
        try {
            try {
                // Users are read in their own try so that NoData (no external users) does not skip
                // the group query below.
                Rows result = dir.getAllExternalUsers();
                for (Iterator<Row> iter = result.iterator(); iter.hasNext(); ) {
                    Row r = iter.next();
                    principalIDs.add(new UserID(r.getString(Principal.LOGIN)));
                }
            } catch (StatusException.NoData ex) {
                // no external users; external groups are still read below
            }
            
            Rows result = dir.getAllExternalGroups();
            for (Iterator<Row> iter = result.iterator(); iter.hasNext(); ) {
                Row r = iter.next();
                principalIDs.add(new GroupID(r.getString(Principal.LOGIN)));
            }
            
            return principalIDs;
        } catch (StatusException.NoData ex) {
            // NoData from the group query returns whatever users were already collected; for
            // example, two external users and no external groups give a set of two UserIDs.
            return principalIDs;
        } catch (Exception ex) {
            throw new SyncTargetException(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.lanvadex.breeze.sync.SyncTarget#setPrincipalIsExternal(java.lang.String, boolean)
     */
    public void setPrincipalIsExternal(String principalId, boolean isExternal) throws SyncTargetException {
        try {
            dir.setPrincipalIsExternal(principalId, isExternal);
        } catch (Exception ex) {
            throw new SyncTargetException(ex);
        }
    }
    
    /* (non-Javadoc)
     * @see com.lanvadex.breeze.sync.SyncTarget#add(com.lanvadex.breeze.sync.model.TargetPrincipal, boolean)
     */
    public void add(TargetPrincipal principal, boolean sendMailToNewUser) throws SyncTargetException {
        try {
            
            // A user is checked against the directory's required fields before anything is
            // written, so a user missing one is rejected before any insert.
            if (principal instanceof TargetUser) {
                
                // verify user
                TargetUser user = (TargetUser)principal;
                Rows requiredFields=dir.getRequiredUserFields();
                Map<String,String> userFieldsMap=user.getAllFields();
                for (Iterator<Row> iter = requiredFields.iterator(); iter.hasNext(); ) {
                	Row r = iter.next();
                	// The field-id value is the key looked up in the user's field map; the name
                	// value only appears in the error message.
                	String name = r.getString("field-id");
                	String displayName = r.getString("name");
                	// The x-manager field is exempt from this check, matched case-insensitively.
                	if ("x-manager".equalsIgnoreCase(name)) {
                		continue; //skip to next required field.
                	}
                	// A field counts as missing when it is absent, mapped to null, or mapped to
                	// the empty string.
                	if(!userFieldsMap.containsKey(name) || userFieldsMap.get(name) == null || userFieldsMap.get(name).equals(""))
                		throw new SyncTargetException("Principal cannot be created without required field: Field = "+displayName);
                }
                
                // add new breeze user
                String userEmailId;
                try{
                	// Email is passed to addUser on its own; Map.get gives null when the user has
                	// no email entry.
                	userEmailId=userFieldsMap.get("email");
                }
                catch(Exception ex){
                	userEmailId="";
                }
                
                // Creates the user from first and last name, login ID, email and new password,
                // with null as the third argument. The complete field map is then written by
                // updatePrincipal under the same ID, so these two calls must stay in this order.
                dir.addUser(user.getFirstname(), user.getLastname(), null, user.getID(),userEmailId, user.getNewPassword(),sendMailToNewUser);
                
                dir.updatePrincipal(user.getID(), user.getAllFields());
                
            } else if (principal instanceof TargetGroup) {
                
                // add new breeze group
                TargetGroup group = (TargetGroup)principal;
                // The group is created first; members are added only when the set is non-empty, so
                // an empty group costs a single call.
                dir.addGroup(group.getID());
                if (!group.getMemberIDs().isEmpty()) {
                    dir.addPrincipalsToGroup(setToList(group.getMemberIDs()), group.getID());
                }
                
            } else {
                
                // unknown type of SyncPrincipal
                assert false : "Unexpected SyncPrincipal subtype: " + principal.getClass().getName();
            }
            
        } catch (Exception e) {
            throw new SyncTargetException(e);
        }
    }
    
    
    /* (non-Javadoc)
     * @see com.lanvadex.breeze.sync.SyncTarget#add(com.lanvadex.breeze.sync.model.TargetPrincipal)
     */
    public void add(TargetPrincipal principal) throws SyncTargetException {
    	// Same as the two-argument form, with no mail sent to a new user.
    	add(principal,false);
    }

    /* (non-Javadoc)
     * @see com.lanvadex.breeze.sync.SyncTarget#updateFields(java.lang.String, java.util.Map)
     */
    public void updateFields(String principalID, Map fields) throws SyncTargetException {
        try {
            dir.updatePrincipal(principalID, fields);
            
        } catch (Exception e) {
            throw new SyncTargetException(e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.lanvadex.breeze.sync.SyncTarget#updateMembership(java.lang.String, java.util.Set, java.util.Set)
     */
    public void updateMembership(String principalID, Set addedMemberIDs, Set removedMemberIDs) throws SyncTargetException {
        try {
            // add members, but squish MembersNotFound Exceptions
            if (addedMemberIDs.size() > 0) {
                try {
                    dir.addPrincipalsToGroup(setToList(addedMemberIDs), principalID);
                    
                } catch (BreezeDirectorySupport.MembersNotFoundException ex) {
                    // Members the directory cannot find are logged at info and skipped, so the
                    // update goes on. Any other exception leaves the outer try and is wrapped,
                    // which also skips the removal step.
                    logger.info(LOG_PREFIX + " " + ex.getLocalizedMessage());
                    // @todo Record as SyncIssue?
                }
            }
            
            // remove members, but squish MembersNotFound Exceptions
            if (removedMemberIDs.size() > 0) {
                try {
                    dir.removePrincipalsFromGroup(setToList(removedMemberIDs), principalID);
                    
                } catch (BreezeDirectorySupport.MembersNotFoundException ex) {
                    // Removals get the same handling: unknown members are logged and ignored, and
                    // other failures are wrapped.
                    logger.info(LOG_PREFIX + " " + ex.getLocalizedMessage());
                    // @todo Record as SyncIssue?
                }
            }

        } catch (Exception e) {
            throw new SyncTargetException(e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.lanvadex.breeze.sync.SyncTarget#delete(java.lang.String)
     */
    public void delete(String principalID) throws SyncTargetException {
        try {
            // A delete request is carried out as disablePrincipal on the helper.
            dir.disablePrincipal(principalID);
            
        } catch (Exception e) {
            throw new SyncTargetException(e);
        }
    }
    

    /* (non-Javadoc)
     * @see com.lanvadex.breeze.sync.SyncTarget#resetPassword(java.lang.String)
     */
	public void resetPassword(String userID) throws SyncTargetException {
        try {
            dir.resetPassword(userID);
            
        } catch (Exception e) {
            throw new SyncTargetException(e);
        }
	}

    /* (non-Javadoc)
     * @see com.lanvadex.breeze.sync.SyncTarget#updateManager(java.lang.String, java.lang.String)
     */
	public void updateManager(String login, String managerLogin) throws SyncTargetException {
		try {
			dir.updateManager(login, managerLogin);
		}
        catch (Exception e) {
            throw new SyncTargetException(e);
        }
	}
    
    /**
     * Converts the given Set to a List for consumption by BreezeDirectorySupport methods.
     */
    private static List<String> setToList(Set<String> s) {
        // The list follows the set's iteration order, which a HashSet does not define.
        List<String> list = new ArrayList<String>(s.size());
        for (Iterator<String> iter = s.iterator(); iter.hasNext(); ) {
            String member = iter.next();
            list.add(member);
        }
        return list;
    }
    
}
