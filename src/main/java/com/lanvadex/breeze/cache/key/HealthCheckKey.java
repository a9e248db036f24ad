/*
 * Cache key for a server id string. Equality compares ids, and both the hash and the string form
 * use "serverhealth-" followed by the id.
 */
package com.lanvadex.breeze.cache.key;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HealthCheckKey implements Key {
	private static final Logger logger = LogManager.getLogger(HealthCheckKey.class.getName());
    
	private String serverId;
	
	public HealthCheckKey(String id) {
        // The assert is checked only when assertions are enabled. Without it, a null id is
        // accepted and equals then throws NullPointerException.
        assert(id != null);
        this.serverId = id;
    }
    
	public String getId() {
        return this.serverId;
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof HealthCheckKey)) {
			return false;
		}
		HealthCheckKey other = (HealthCheckKey) o;
		if (this.serverId.equals(other.getId())) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		// Hashing the prefixed string keeps hashCode consistent with toString and with equality on
		// the id alone.
		return ("serverhealth-" + this.serverId).hashCode();
	}
	
    public String toString() {
        return ("serverhealth-" + this.serverId);
    }
}
