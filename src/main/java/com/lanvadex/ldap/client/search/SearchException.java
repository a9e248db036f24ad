/*
 * Carries a search failure message, its cause and, when known, the LDAP connection involved,
 * passing all three to ConnectionRelatedException; the one- and two-argument forms leave the
 * connection null.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.connection.ConnectionRelatedException;
import com.lanvadex.ldap.client.connection.LDAPConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SearchException extends ConnectionRelatedException
{
   private static final Logger logger = LogManager.getLogger(SearchException.class);

	static final long serialVersionUID = 1;

    public SearchException(String msg) {
        super(msg, null, null);
    }

    public SearchException(String msg, Throwable t) {
        super(msg, t, null);
    }

    public SearchException(String msg, Throwable t,
                           LDAPConnection conn) {
        super(msg, t, conn);
    }
}
