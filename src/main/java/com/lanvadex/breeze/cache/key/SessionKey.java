/*
 * Cache key wrapping a single cookie string. Equality, hashing and the string form all use the
 * cookie value unchanged.
 */
package com.lanvadex.breeze.cache.key;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionKey implements Key  {
	private static final Logger logger = LogManager.getLogger(SessionKey.class.getName());
	
	private String cookie;
	
	public SessionKey(String cookie) {
		// Checked only with assertions enabled. A null cookie would make equals and hashCode throw
		// NullPointerException.
		assert (cookie != null);
		this.cookie = cookie;
	}
	
	public String getCookie() {
        return this.cookie;
	}
	
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof SessionKey)) {
			return false;
		}
		SessionKey other = (SessionKey) o;
		if (this.cookie.equals(other.getCookie())) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		return this.cookie.hashCode();
	}
	
    public String toString() {
        // Returns the bare cookie value with no prefix.
        return this.cookie;
    }
}
