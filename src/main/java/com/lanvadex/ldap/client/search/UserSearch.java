/*
 * Runs an LDAP user search over a newly bound connection and returns the matches one user entry at
 * a time, paging through the results when a page size is set. listEntries has to be called before
 * iterating: it replaces any earlier connection, builds the SearchControls and filter text kept in
 * fields, and opens the first enumeration. hasNext fetches the next page with the server's cookie
 * once the current page is exhausted, and next builds a user entry from each SearchResult.
 * Communication and socket failures call SyncServiceSupport.stopSync before being reported as
 * SearchException.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.breeze.sync.SyncServiceSupport;
import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.connection.LDAPConnectionException;
import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPEntryFactory;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;

import java.io.IOException;
import java.net.SocketException;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserSearch extends BaseEntrySearch implements LDAPEntryIterator
{
    private static final Logger logger = LogManager.getLogger(UserSearch.class);
    /**
     * Number of user entries retrieved in this iterator.
     */
    private long counter = 0;
    /**
     * Cookie from the latest paged-results response; empty once the server reports the last page.
     */
    byte [] cookie = null;
    /**
     * Context of the connection bound in listEntries; it holds the paging request and response
     * controls between calls.
     */
    LdapContext context = null;
    /**
     * Built once per listEntries call and sent unchanged with each page request.
     */
    SearchControls sc = null;
    String filterStr = null;
    private NamingEnumeration enumeration = null;

    public UserSearch(BaseEntrySearch baseSearch) {
        super(baseSearch);
    }

    /* (non-Javadoc)
      * @see com.lanvadex.ldap.client.search.Search#listEntries()
      */
    public LDAPEntryIterator listEntries() throws SearchException {
        // Any connection from a previous run is closed first, so calling again starts a fresh
        // search.
        this.closeSearchConnections();

        try {
            conn = new LDAPConnection(ldapURL, userDN, password, authType);
            conn.bind();
        } catch (LDAPConnectionException lcex) {
            SyncServiceSupport.stopSync(lcex);
            throw new SearchException("Error connecting to the LDAP server", lcex, conn);
        }
        
        
        context = conn.getContext();
        int scope = isSearchRecursive ? SearchControls.SUBTREE_SCOPE :
                    SearchControls.ONELEVEL_SCOPE;
        // A positive limit is sent as limit plus one, e.g. 200 becomes 201; otherwise 0, meaning
        // no count limit.
        long countLimit = resultSizeLimit > 0 ? resultSizeLimit + 1 : 0l;
        // Seconds to milliseconds, e.g. 15 becomes 15000; 0 leaves the time limit unset.
        int timeout = ldapConnectionTimeout > 0 ? (int) (ldapConnectionTimeout * 1000)
                      : 0;
        String[] returnedAttributes = entryConfig.getReturnAttributes();
        // Specify whether objects to be returned by search
        boolean returnObject = false;
        // dont dereference
        boolean deference = false;
        sc = new SearchControls(scope, countLimit, timeout, returnedAttributes,
                                returnObject, deference);
        filterStr = filter == null ? "" : "" + filter;
        try {
            // The first page request uses a non-critical control; follow-up pages in getNextPage
            // mark it critical.
            if (pageSize != 0) {
                context.setRequestControls(new Control[] {
                                               new PagedResultsControl(pageSize,
                        false)});
            }
            enumeration = context.search(baseDN, filterStr, sc);
            return this;
        } catch (NamingException nex) {
            if (nex instanceof CommunicationException ||
                nex.getRootCause() instanceof SocketException) {
                SyncServiceSupport.stopSync(nex);
            }
            throw new SearchException("UserBranchError", nex, conn);
        } catch (IOException ioex) {
            SyncServiceSupport.stopSync(ioex);
            throw new SearchException("UserBranchError", ioex, conn);
        }
    }

    /**
     * Takes the cookie from the latest response and installs it in a new request control; with an
     * empty cookie the paging is over, so it returns null without searching again.
     */
    private NamingEnumeration getNextPage() throws NamingException, IOException {
        cookie = parseControls(context.getResponseControls());
        context.setRequestControls(new Control[] {
                                       new PagedResultsControl(this.pageSize,
                cookie,
                Control.CRITICAL)});
        if (cookie == null || cookie.length == 0) {
            return null;
        }
        return 
            context.search(baseDN, filterStr, sc);
    }
    /**
     * Becomes true whenever hasNext moves on to a further page and stays true until setNewPage
     * resets it.
     */
    boolean newPage = false;
    
    public boolean isNewPage()
	{
		return newPage;
	}

	public void setNewPage(boolean setting)
	{
		newPage = setting;
	}

    /**
     * The last paged-results response control found supplies the cookie; absent controls give an
     * empty array rather than null.
     */
    private byte[] parseControls(Control[] controls) throws NamingException {
        byte[] cookie = null;
        if (controls != null) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc =
                        (PagedResultsResponseControl) controls[i];
                    cookie = prrc.getCookie();
                }
            }
        }
        return (cookie == null) ? new byte[0] : cookie;
    }

    /**
     * Returns <code>true</code> if there is any user search result.
     */
    public boolean hasNext() throws SearchException {
        try {
            if (enumeration == null) {
                return false;
            }
            // Pages are only fetched when paging is on; with page size 0 the first enumeration
            // holds every result.
            if (!enumeration.hasMore() && pageSize != 0) {
                enumeration = getNextPage();
                newPage = true;
            }
            if (enumeration == null || !enumeration.hasMore()) {
                return false;
            }
        } catch (NamingException nex) {
            if (nex instanceof CommunicationException ||
                nex.getRootCause() instanceof SocketException) {
                SyncServiceSupport.stopSync(nex);
            }
            throw new SearchException("UserBranchError", nex, conn);
        } catch (IOException ioex) {
            SyncServiceSupport.stopSync(ioex);
            // An I/O error while paging ends the iteration quietly after stopping synchronisation.
            return false;
        }

        return true;
    }

    /**
     * Returns the next user entry as a {@link LDAPEntry} object.
     */
    public LDAPEntry next() throws SearchException {
        try {
            // The no-more-entries exception thrown here falls into the catch below and is
            // rewrapped as a retrieval error.
            if (enumeration == null || !enumeration.hasMore()) {
                throw new SearchException("Result set has no more entries", null,
                                          conn);
            }
            SearchResult sr =
                (SearchResult) enumeration.next();
            LDAPEntry user =
                LDAPEntryFactory.getDefaultFactory().getUserInstance(entryConfig);
            // Attributes are read from the result relative to baseDN; only entries built without
            // error are counted.
            user.retrieveData(sr, baseDN);
            counter++;
            return user;
        } catch (Exception ex) {
            throw new SearchException("Error retrieving user info", ex);
        }
    }

    public Search createCopy() throws SearchException {

    	// The copy gets fresh paging fields and a zero count; only listEntries fills them.
    	return new UserSearch(this);
    }

}
