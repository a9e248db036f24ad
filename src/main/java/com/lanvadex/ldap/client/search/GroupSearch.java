/*
 * Runs an LDAP group search over a newly bound connection and hands back the matches one group at
 * a time, fetching further pages when paging is on. listEntries must run first: it closes any
 * earlier connection, binds, builds the SearchControls and filter text kept in fields, and opens
 * the first result enumeration. hasNext then asks for the next page with the server's cookie once
 * the current one is used up, and next turns each SearchResult into an LDAPGroup.
 * rangedAttributeSearch reuses the same controls, base DN and connection to rerun the search with
 * one requested attribute name swapped. Communication and socket failures call
 * SyncServiceSupport.stopSync, and most failures are rethrown as SearchException.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.breeze.sync.SyncServiceSupport;
import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.connection.LDAPConnectionException;
import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPEntryFactory;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.LDAPGroup;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

public class GroupSearch extends BaseEntrySearch implements LDAPEntryIterator
{
    private static final Logger logger = LogManager.getLogger(GroupSearch.class);

    /**
     * Number of group entries retrieved in this iterator.
     */
    private long counter = 0;
    /**
     * Paging cookie from the server's latest paged-results response; an empty array marks the
     * final page.
     */
    byte [] cookie = null;
    /**
     * Context of the connection bound in listEntries; the paging controls and response cookie live
     * on it, so hasNext, getNextPage and rangedAttributeSearch all share it.
     */
    LdapContext context = null;
    /**
     * Built in listEntries and reused for every later page and for rangedAttributeSearch, which
     * swaps and restores names in its returned attributes.
     */
    SearchControls sc = null;
    /**
     * Filter text sent with each page request; null until listEntries runs.
     */
    String filterString = null;
    private NamingEnumeration enumeration = null;

    public GroupSearch(BaseEntrySearch baseSearch) {
        super(baseSearch);
    }

    public String getFilterString(){
    	return filterString;
    }
    
    
    
    /* (non-Javadoc)
      * @see com.lanvadex.ldap.client.search.Search#listEntries()
      */
    public LDAPEntryIterator listEntries() throws SearchException {
        // Closes the connection left by any earlier run before binding a new one, so calling again
        // restarts the search from the first page.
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
        // A positive limit asks the server for one entry more than the limit, e.g. 500 gives 501;
        // zero or less gives 0, which SearchControls treats as no count limit.
        long countLimit = resultSizeLimit > 0 ? resultSizeLimit + 1 : 0l;
        // The timeout is held in seconds and SearchControls takes milliseconds, e.g. 30 becomes
        // 30000; 0 means no time limit.
        int timeout = ldapConnectionTimeout > 0 ? (int) (ldapConnectionTimeout * 1000)
                                                  : 0;
        String[] returnedAttributes = entryConfig.getReturnAttributes();
        // Specify whether objects to be returned by search
        boolean returnObject = false;
        // dont dereference
        boolean deference = false;
        sc = new SearchControls(scope, countLimit, timeout, returnedAttributes,
                                    returnObject, deference);
        // A null filter becomes the empty string; otherwise the Filter's toString form is sent.
        filterString = filter == null ? "" : "" + filter;
        try {
            // With a page size set, the first request carries a non-critical paged-results control
            // with no cookie; a page size of 0 sends no control, and hasNext then never pages.
            if (pageSize != 0) {
                context.setRequestControls(new Control[] {
                                               new PagedResultsControl(pageSize,
                        false)});
            }
            enumeration = context.search(baseDN, filterString, sc);
            // The search object itself is the iterator over enumeration.
            return this;
        } catch (NamingException nex) {
            // Only communication and socket failures stop synchronisation; other naming errors
            // just fail this search.
            if (nex instanceof CommunicationException ||
                nex.getRootCause() instanceof SocketException) {
                SyncServiceSupport.stopSync(nex);
            }

            throw new SearchException("GroupBranchError", nex, conn);
        } catch (IOException ioex) {
            SyncServiceSupport.stopSync(ioex);
            throw new SearchException("GroupBranchError", ioex, conn);
        }
    }

    /**
     * Reads the cookie from the last response and sets up a critical paged request carrying it; an
     * empty cookie means the server has no more pages, so null is returned and no search is sent.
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
        return context.search(baseDN, filterString, sc);
    }
    
    /**
     * Set true each time hasNext asks for a further page, even when none comes back; only
     * setNewPage clears it.
     */
    boolean newPage = false;
    
    public boolean isNewPage(){
    	return newPage;
    }
    
    public void setNewPage(boolean setting){
    	newPage = setting;
    }

    /**
     * Returns the cookie of the last PagedResultsResponseControl in the array, or an empty array
     * when there are no controls or none of that type.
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
     * Returns <code>true</code> if there is any group search result.
     */
    public boolean hasNext() throws SearchException {
        try {
            if (enumeration == null) {
                return false;
            }
            // An exhausted page leads to a fetch of the next one only when paging is on; without
            // paging the first enumeration is the whole result.
            if (!enumeration.hasMore() && pageSize != 0) {
                enumeration = getNextPage();
                newPage = true;
            }
            // Null here means getNextPage found an empty cookie, so the last page was already
            // read.
            if (enumeration == null || !enumeration.hasMore()) {
                return false;
            }
        } catch (NamingException nex) {
            if (nex instanceof CommunicationException ||
                nex.getRootCause() instanceof SocketException) {
                SyncServiceSupport.stopSync(nex);
            }
            throw new SearchException("GroupBranchError", nex, conn);
        } catch (IOException ioex) {
            // An I/O error while paging stops synchronisation and ends the iteration as if no
            // entries remained, instead of throwing.
            SyncServiceSupport.stopSync(ioex);
            return false;
        }

        return true;
    }

    /**
     * Returns the next group entry as a {@link LDAPEntry} object.
     */
    public LDAPEntry next() throws SearchException {
        try {
            // The no-more-entries SearchException is caught by the catch below and rewrapped, as
            // is any failure while building the group.
            if (enumeration == null || !enumeration.hasMore()) {
                throw new SearchException("Result set has no more entries", null,
                                          conn);
            }
            SearchResult sr =
                (SearchResult) enumeration.next();
            LDAPGroup group = LDAPEntryFactory.getDefaultFactory().getGroupInstance(entryConfig);
            // Links the group to this search before its data is read from the result relative to
            // baseDN.
            group.setRelatedSearch(this);
            group.retrieveData(sr, baseDN);
            counter++;
            return group;
        } catch (Exception ex) {
            throw new SearchException("Error retrieving group info", ex);
        }
    }
    
    /**
     * Reruns the search with rangedAttributeBase swapped for rangedAttribute in the returned
     * attributes, then restores the names. Returns null when the base attribute is not requested.
     * It runs on a separate instance of the current context, without its request controls.
     */
    public NamingEnumeration rangedAttributeSearch(String filterString, String rangedAttribute, String rangedAttributeBase) throws SearchException{
    	
    	String[] attributes = sc.getReturningAttributes();
    	boolean attributeFound = false;
    	List<Integer> changedAttributeArrayEntries = new ArrayList<Integer>();
    	// Every position holding rangedAttributeBase is replaced and recorded, e.g. the base name
    	// at indexes 1 and 4 gives the list [1, 4], so each can be put back after the search.
    	for(int i=0;i<attributes.length;i++){
    		if(attributes[i].equals(rangedAttributeBase)){
    			attributes[i] = rangedAttribute;
    			sc.setReturningAttributes(attributes);
    			attributeFound = true;
    			changedAttributeArrayEntries.add(new Integer(i));
    		}
    	}
    	
        // Nothing is searched when the base attribute is not among the returned attributes.
        if(!attributeFound)
        	return null;
        
    	try {
            // newInstance(null) gives a context with no request controls, so this search sends no
            // paged-results control or cookie and leaves the paging requests set on context
            // unchanged.
            LdapContext rangedContext = context.newInstance(null);
            NamingEnumeration result;
            try {
                result = rangedContext.search(baseDN, filterString, sc);
            } finally {
                // The shared connection stays open until the result has been read.
                rangedContext.close();
            }
            
            // Puts the base name back at each recorded index so later page requests send the
            // original attribute list.
            for(Iterator<Integer> iter = changedAttributeArrayEntries.iterator();iter.hasNext();){
            	Integer nextEntry = iter.next();
            		attributes[nextEntry.intValue()] = rangedAttributeBase;
            }
            
            // change attribute names to previous state
            sc.setReturningAttributes(attributes);
			
            return result;
        } catch (NamingException nex) {
            if (nex instanceof CommunicationException ||
                nex.getRootCause() instanceof SocketException) {
                SyncServiceSupport.stopSync(nex);
            }
            throw new SearchException("GroupBranchError", nex, conn);
        }
    	
    }

	public Search createCopy() throws SearchException {
		// The copy starts with null context, enumeration and cookie and a zero count, since only
		// listEntries fills these fields.
		return new GroupSearch(this);
	}
}
