/*
 * Cache key wrapping a single string. Equality, hashing and the string form all use that value as
 * is.
 */
package com.lanvadex.breeze.cache.key;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoSessionKey implements Key  {
	private static final Logger logger = LogManager.getLogger(ScoSessionKey.class.getName());
	
	private String ticket;
	
	public ScoSessionKey(String ticket) {
		// Checked only with assertions enabled. A null value would make equals and hashCode throw
		// NullPointerException.
		assert (ticket != null);
		this.ticket = ticket;
	}
	
	public String getTicket() {
        return this.ticket;
	}
	
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ScoSessionKey)) {
			return false;
		}
		ScoSessionKey other = (ScoSessionKey) o;
		if (this.ticket.equals(other.getTicket())) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		return this.ticket.hashCode();
	}
	
    public String toString() {
        // Returns the bare value with no prefix.
        return this.ticket;
    }
}
