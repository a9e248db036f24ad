/*
 * Cache key wrapping a host id string that can be changed after construction. equals, hashCode and
 * toString each handle a null id instead of throwing.
 */
package com.lanvadex.breeze.cache.key;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HostInfoKey implements Key {
	private static final Logger logger = LogManager.getLogger(HostInfoKey.class.getName());
	
    protected String id;

    public HostInfoKey(String id) {
		// Checked only with assertions enabled, which is why the methods below still cope with a
		// null id.
		assert (id != null);
		this.id = id;
	}

    public String getId() {
        return this.id;
    }
    
    /**
     * Changing the id of a key already stored in a hash-based map leaves it filed under the old
     * hash, so lookups for it miss. Change the id only before the key is stored.
     */
    public void setId(String id) {
        this.id = id;
    }

    public boolean equals(Object otherHostInfoKeyObject) {

        if(otherHostInfoKeyObject == this) {
            return true;
        }
        
        if(otherHostInfoKeyObject == null) {
            return false;
        }
        
        if(!(otherHostInfoKeyObject instanceof HostInfoKey)) {
            return false;
        }
        
        HostInfoKey otherHostInfoKey = (HostInfoKey) otherHostInfoKeyObject;

        // Two keys with null ids are equal, and a null id never equals a non-null one.
        if(id == null) {
            if(otherHostInfoKey.id == null) {
                return true;
            }
            return false;
        }
        
        if (id.equals(otherHostInfoKey.id)) {
            return true;
        }

        return false;
    }
    
    /**
     * @return  a hash code value for this object.
     */
    public int hashCode() {
        if(id == null) {
            // With a null id, the object's own identity hash is used.
            return super.hashCode();
        }
        
       return id.hashCode();
    }
    
    /**
     * @return Returns a string representation of this object; useful for 
     *         other parts of the system.
     *  
     */
    public String toString() {        
        if(id == null) {
            // A null id prints as an empty string.
            return "";
        }
        
        return id;
    }

}
