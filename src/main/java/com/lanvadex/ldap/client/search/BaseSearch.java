package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.search.filter.Filter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The main search object that is needed for LDAP searches 
 * 
 */
public abstract class BaseSearch implements Search {

	private static final Logger logger = LogManager.getLogger(BaseSearch.class);

	// URL of the LDAP server (the protocol defined in javax.naming.InitialContext)
	protected String ldapURL = ""; // NOI18N

    // the user bind DN for the search
    protected String userDN = ""; // NOI18N

    // the password for the search
    protected String password = ""; // NOI18N
    
    // specifies the LDAP auth type for the bind DN when searching from the LDAP server
    protected AuthType authType = AuthType.AUTH_SIMPLE;
    
    protected LDAPConnection conn = null;
        
    // the desired page size (in entries) for the search
    protected int pageSize = 0;

    // if search has completed
    private boolean searchDone = false;
    
	/**
	 * Default constructor 
	 */
	public BaseSearch() {
		
	}
	
	/**
	 * Copy constructor
	 * @param search BaseSearch to copy
	 */
	public BaseSearch(BaseSearch search) {
		// Copies only the connection settings. pageSize and searchDone keep their defaults.
		ldapURL = search.ldapURL;
		userDN = search.userDN;
		password = search.password;
		authType = search.authType;
		// The connection is never shared, so each copy opens and closes its own.
		conn = null;
	}
	

	/**
	 * Set the LDAP URL for the search
	 * @param ldapURL String representing the URL for the LDAP server
	 */
	
	public void setLdapURL(String ldapURL) {
		this.ldapURL = ldapURL;
	}

    /**
     * Set the bind DN used for the search
     * @param userDN The DN to bind to the LDAP server
     */
	public void setUserDN(String userDN) {
		this.userDN = userDN;
	}
	

	/**
	 * Set the password used for the search
	 * @param password the bind DN password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Set the authentication type for this search
	 */
	public void setAuthType(AuthType authType) {
		this.authType = authType;
	}

	public abstract Search narrow(Filter filter)  throws SearchException;
	
	public abstract LDAPEntryIterator listEntries()  throws SearchException;
	
	public abstract Search createCopy() throws SearchException;
	
	
	/**
	 * close any connections opened for this search
	 */
	public void closeSearchConnections() throws SearchException {
		if (conn != null) {
			conn.close();
			// Set to null so that a second call does nothing.
			conn = null;
		}
	}
	
	/**
	 * Set whether or not the first page of changes has started to apply to local cache
	 * Note that CompositeSearch does not need this parameter
	 * @param done Value to set the done variable
	 */
	public void searchDone(boolean done) {
		this.searchDone = done;
	}

	/**
	 * If the search is done retrieving all entries
	 * @return True if this search has been processed
	 */
	public boolean isSearchDone() {
		return searchDone;
	}
	
	/**
	 * Set the page size to retrieve
	 * @param pageSize
	 */
	public void setPageSize(int pageSize) {
		// Stored as given; 0 is the default.
		this.pageSize = pageSize;
	}
	
	
}
