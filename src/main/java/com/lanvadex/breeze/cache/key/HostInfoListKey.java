/*
 * Cache key naming a type of host list by a string. Four shared instances cover the fixed list
 * types, and equality and hashing use the type string alone. Keys with the same type string match
 * whether or not they are one of the shared instances.
 */
package com.lanvadex.breeze.cache.key;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HostInfoListKey implements Key {
	private static final Logger logger = LogManager.getLogger(HostInfoListKey.class.getName());
	
    /**
     * These constants are shared, mutable instances. Calling setListType on one changes it for
     * every user of that constant.
     */
    public final static HostInfoListKey FMG_HOST_LIST_KEY 	    = new HostInfoListKey("fmg-host-list");
	public final static HostInfoListKey TELEPHONY_HOST_LIST_KEY = new HostInfoListKey("telephony-host-list");
	public final static HostInfoListKey FMS_HOST_LIST_KEY 	    = new HostInfoListKey("fms-host-list");
	public final static HostInfoListKey ACTS_HOST_LIST_KEY	    = new HostInfoListKey("acts-host-list"); 

    private String listType;

	public HostInfoListKey(String listType) {
		// Checked only with assertions enabled. A null type would make equals and hashCode throw
		// NullPointerException.
		assert(listType != null);
		this.listType = listType;
	}

    public String getListType() {
        return this.listType;
    }

    /**
     * Changing the type of a key already stored in a hash-based map leaves it under the old hash,
     * so it cannot be found afterwards.
     */
    public void setListType(String listType) {
		assert(listType != null);
        this.listType = listType;
    }

    public boolean equals(Object otherHostInfoKeyObject) {

        if(otherHostInfoKeyObject == this) {
            return true;
        }

        // instanceof is false for null, so no separate null check is needed.
        if(!(otherHostInfoKeyObject instanceof HostInfoListKey)) {
            return false;
        }

        HostInfoListKey otherHostInfoKey = (HostInfoListKey) otherHostInfoKeyObject;
        
        if(this.listType.equals(otherHostInfoKey.getListType())) {
            return true;
        }

        return false;
    }
    
    /**
     * @return  a hash code value for this object.
     */
    public int hashCode() {
       // Matches equals, which also uses only the type string.
       return listType.hashCode();
    }
    
    /**
     * @return Returns a string representation of this object; useful for 
     *         other parts of the system.
     *  
     */
    public String toString() {        
        return listType;
    }

}
