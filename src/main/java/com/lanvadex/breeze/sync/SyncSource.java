package com.lanvadex.breeze.sync;

import com.lanvadex.breeze.sync.model.ChangeCollection;

import java.util.Set;

public interface SyncSource
{
    /**
     * Calculates set of changes between the source and target.
     */
    ChangeCollection getChanges(SyncTarget target) throws SyncException;
    
    /**
     * Counterpart to getChanges that works page by page, with pages sized by setPagingControlSize.
     */
    ChangeCollection getPagedChanges(SyncTarget target) throws SyncException;
    
    /**
     * Returns set of user sync fields used in source.
     */
    Set<String> getUserSyncFields();
    /**
     * Reads a single field value for the principal from the source.
     */
    String getUserField(String principalId, String field) throws SyncSourceException;
    
    /**
     * Sets the paging control size.
     */
    void setPagingControlSize(int size);
    
    /**
     * Perform any tasks required after sync.
     */
    void doPostProcessing(SyncTarget target, boolean lastPage) throws SyncSource.SyncSourceException;
    
    public static class SyncSourceException extends SyncException
    {
		static final long serialVersionUID = 1L;
		
		public SyncSourceException(String message)
        { 
            super(message);
        }
        
        public SyncSourceException(Throwable cause)
        { 
            super(cause);
        }
    }
}
