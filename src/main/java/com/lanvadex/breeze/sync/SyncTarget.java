/*
 * Declares the operations the sync engine performs on the destination store: adding principals,
 * updating fields, memberships and managers, deleting, reading principals and group members,
 * listing external principal IDs, flagging principals as external, and resetting passwords. Every
 * method reports failure through the nested SyncTargetException.
 */
package com.lanvadex.breeze.sync;

import com.lanvadex.breeze.sync.model.PrincipalID;
import com.lanvadex.breeze.sync.model.TargetPrincipal;

import java.util.Map;
import java.util.Set;

public interface SyncTarget
{
    void add(TargetPrincipal principal) throws SyncTargetException;
    
    /**
     * Variant of add that carries a flag saying whether the principal's internal password is
     * synchronised.
     */
    void add(TargetPrincipal principal, boolean synchronizeInternalPassword) throws SyncTargetException;

    void updateFields(String id, Map changes) throws SyncTargetException;

    void updateMembership(String id, Set toAdd, Set toRemove) throws SyncTargetException;

    void delete(String id) throws SyncTargetException;

    TargetPrincipal getPrincipal(String id) throws SyncTargetException;

    Set getGroupMembers(String groupId) throws SyncTargetException;
    
    void updateManager(String userId, String managerId) throws SyncTargetException;

    Set<PrincipalID> getAllExternalPrincipalIDs() throws SyncTargetException;
    
    void setPrincipalIsExternal(String id, boolean isExternal) throws SyncTargetException;
    
    void resetPassword(String name) throws SyncTargetException;
    
    /**
     * Extends SyncException with four constructors, so implementations can report a plain message
     * or wrap an underlying cause with or without one.
     */
    public static class SyncTargetException extends SyncException
    {
        static final long serialVersionUID = 1L;
        
        public SyncTargetException() 
        {
            super();
        }
    
        public SyncTargetException(String message) 
        {
            super(message);
        }

        public SyncTargetException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public SyncTargetException(Throwable cause)
        {
            super(cause);
        }
    }
}
