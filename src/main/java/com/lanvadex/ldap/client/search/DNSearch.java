package com.lanvadex.ldap.client.search;

import com.lanvadex.breeze.sync.SyncServiceSupport;
import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.connection.LDAPConnectionException;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.LDAPGroup;
import com.lanvadex.ldap.client.entry.LDAPUser;
import com.lanvadex.ldap.client.search.filter.Filter;
import com.lanvadex.ldap.client.search.filter.Operator;
import com.lanvadex.ldap.client.search.filter.SingleClause;

import java.net.SocketException;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This searches based on a list of DNs and a filter.
 *
 */
public class DNSearch extends BaseSearch {

	private static final Logger logger = LogManager.getLogger(DNSearch.class);

	// A list of DN strings that this search is supposed to iterate through
	protected Collection dnList = null;
	
	// This is the key list of attributes of User entries
	protected LDAPEntryConfig userConfig = null;
	
	// This is the key list of attributes of Group entries
	protected LDAPEntryConfig groupConfig = null;
	
	// The search for all users in the LDAP server
	protected Search allUserSearch = null;
	
	// The search for all groups in the LDAP server
	protected Search allGroupSearch = null;
	
	// An optional filter to filter out entries that come from the search
	protected Filter filter = null;
	
	// The search whose entries listEntries returns; its connections are closed with this search's
	protected Search listedSearch = null;
	
	public DNSearch(BaseSearch baseSearch) {	
		super(baseSearch);
	}
	

	public void setDNList(Collection dnList) {
		this.dnList = dnList;
	}
	
	public void setUserConfig(LDAPEntryConfig userConfig) {
		this.userConfig = userConfig;
	}
	

	public void setGroupConfig(LDAPEntryConfig groupConfig) {
		this.groupConfig = groupConfig;
	}
	
	public void setAllUserSearch(Search allUserSearch) {
		this.allUserSearch = allUserSearch;
	}
	
	public void setAllGroupSearch(Search allGroupSearch) {
		this.allGroupSearch = allGroupSearch;
	}
	
	/**
	 * Set the filter for the DN search
	 * @param filter the filter to use when retrieving entries
	 */
	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	
	public LDAPEntryIterator listEntries() throws SearchException {
		try {
			// Closes any connection left from an earlier listing before opening a new one.
			closeSearchConnections();
            Filter userFilter = new Filter();
            Filter groupFilter = new Filter();
            
            String userUsernameAttr = userConfig.getValue(LDAPUser.USERNAME_KEY);
            String groupUsernameAttr = groupConfig.getValue(LDAPGroup.USERNAME_KEY);
            
            userFilter.setOperator(Operator.OR);
            groupFilter.setOperator(Operator.OR); 
			// connect to the ldap, with the user that will get the attributes from the ldap server)
			conn = new LDAPConnection(ldapURL, userDN, password, authType);
			conn.bind();
            
			// Each DN is looked up on its own. A DN without a username is logged and skipped
			// instead of failing the whole search.
			for (Iterator it = dnList.iterator(); it.hasNext(); ) {
				try {
					String username = getUsernameFromDN(conn, (String)it.next());
					if (username != null) {
						// Usernames are joined with OR. Example: with attribute uid and usernames
						// a and b, the user filter holds the clauses uid=a and uid=b.
						userFilter.addClause(new SingleClause(userUsernameAttr + "=" + username));
						groupFilter.addClause(new SingleClause(groupUsernameAttr + "=" + username));
					}
				} catch (SearchException sx) {
					logger.warn(sx.getMessage(), sx); // NOI18N
				}
			}
            if (filter != null) {
                // The optional filter is joined with AND, so it can only remove entries.
                userFilter = userFilter.appendFilter(filter, Operator.AND);
                groupFilter = groupFilter.appendFilter(filter, Operator.AND);
            }
			// Closed before narrowing, because the narrowed searches open their own connections.
			conn.close();
			// The user filter narrows allUserSearch and the group filter narrows allGroupSearch.
			Search newGroupSearch = this.allUserSearch.narrow(userFilter);
			Search newUserSearch = this.allGroupSearch.narrow(groupFilter);
			CompositeSearch res = new CompositeSearch();
			res.addSubsearch(newUserSearch);
			res.addSubsearch(newGroupSearch);
			listedSearch = res;
			return res.listEntries();
		} catch (LDAPConnectionException lcex) {
			// A connection failure stops the sync before the exception is rethrown.
			SyncServiceSupport.stopSync(lcex);
			throw new SearchException("Error connecting to LDAP server", lcex, conn); // NOI18N
		}
	}

	public void closeSearchConnections() throws SearchException {
		super.closeSearchConnections();
		if (listedSearch != null) {
			listedSearch.closeSearchConnections();
		}
	}

	public Search narrow(Filter f) throws SearchException {                                                      
        // Returns a new DNSearch with the same lists and searches. The filter f replaces any
        // existing filter instead of being combined with it.
        DNSearch s = (DNSearch)SearchFactory.createDNSearch(this, this.dnList, this.userConfig, this.groupConfig,
                                                                this.allUserSearch, this.allGroupSearch);
        s.setFilter(f);
		return s;
	}
	
	
	
	
	/**
	 * Get the username from the given DN.
	 * @param conn LDAPConnection that is connected to the LDAP server
	 * @param dn DN to use to find entry in the DIT
	 * @throws SearchException if an error has occurred.
	 */
    private String getUsernameFromDN(LDAPConnection conn, String dn) throws SearchException{
		try {
            DirContext ctx = conn.getContext();
			// find the user that corresponds to the dn to get its username
			Attributes attrs = ctx.getAttributes(dn);
			Attribute userUsernameAttr = attrs.get(userConfig.getValue(LDAPUser.USERNAME_KEY));
			Attribute groupUsernameAttr = attrs.get(groupConfig.getValue(LDAPGroup.USERNAME_KEY));
			
			if (userUsernameAttr != null) {
				// The user attribute is tried before the group attribute, and only its first value
				// is used.
				return (String)userUsernameAttr.get();
			} else if (groupUsernameAttr != null) {
				return (String)groupUsernameAttr.get();
			} else {
				throw new SearchException("Username has not defined for DN:" + dn); // NOI18N
			}
			
		} catch (NamingException nex) {
			// Communication and socket failures stop the sync. Other naming errors only fail this
			// DN.
			if (nex instanceof CommunicationException || nex.getRootCause() instanceof SocketException) {
				SyncServiceSupport.stopSync(nex);
			}
			throw new SearchException("Error retrieving entry username for DN:" + dn, nex, null); // NOI18N
		}
	}
	
	public Search createCopy() throws SearchException {
		// Only the base connection settings are copied. The DN list, configs, searches and filter
		// stay null.
		return new DNSearch(this);
	}
	


}
