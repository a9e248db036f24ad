package com.lanvadex.ldap.client.manager;

import com.lanvadex.ldap.client.authentication.AuthenticationModel;
import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.LDAPGroup;
import com.lanvadex.ldap.client.entry.LDAPUser;
import com.lanvadex.ldap.client.manager.serverinfo.LDAPServerInfo;
import com.lanvadex.ldap.client.search.BaseEntrySearch;
import com.lanvadex.ldap.client.search.BaseSearch;
import com.lanvadex.ldap.client.search.CompositeSearch;
import com.lanvadex.ldap.client.search.Search;
import com.lanvadex.ldap.client.search.SearchException;
import com.lanvadex.ldap.client.search.SearchFactory;
import com.lanvadex.ldap.client.search.filter.Filter;
import com.lanvadex.ldap.client.search.filter.Operator;
import com.lanvadex.ldap.client.search.filter.SingleClause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPManager {
	
	private static final Logger logger = LogManager.getLogger(LDAPManager.class);

	protected String ldapURL = "";
	protected LDAPEntryConfig userEntryConfig = null;
	protected LDAPEntryConfig groupEntryConfig = null;
	protected int pageSize = 0;
	protected AuthenticationModel authenticationModel = null;
	protected AuthType authType = AuthType.AUTH_SIMPLE;
	protected Collection branches = new ArrayList();//of LDAPBranchManager
	
	public LDAPManager() {
	}
	
	public void setLdapURL(String userStoreURLString) {
		this.ldapURL = userStoreURLString;
	}
	
	public String getLdapURL() {
		return this.ldapURL;
	}

	public void setPagingControlSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	public void setUserEntryConfig(LDAPEntryConfig userAttrConfig) {
		this.userEntryConfig = userAttrConfig;
	}
	
	public LDAPEntryConfig getUserEntryConfig() {
		return this.userEntryConfig;
	}
	
	public void setGroupEntryConfig(LDAPEntryConfig groupAttrConfig) {
		this.groupEntryConfig = groupAttrConfig;
	}
	
	public LDAPEntryConfig getGroupEntryConfig() {
		return this.groupEntryConfig;
	}

	public void setAuthType(AuthType authType) {
		this.authType = authType;
	}
	
	public AuthType getAuthType() {
		return this.authType;
	}
	
	public void setAuthenticationModel(AuthenticationModel authenticationModel) {
		this.authenticationModel = authenticationModel;
	}
	
	public AuthenticationModel getAuthenticationModel() {
		return this.authenticationModel;
	}
	
	public void addUserBranchManager(LDAPUserBranchManager userBranch) {
		this.branches.add(userBranch);
	}
	

	public void addGroupBranchManager(LDAPGroupBranchManager groupBranch) {
		this.branches.add(groupBranch);
	}
	
	public void removeBranchManager(LDAPBranchManager userBranch) {
		this.branches.remove(userBranch);
	}
	
	public void removeAllBranches() {
		this.branches.clear();
	}
	
	/**
	 * Returns all users that match the filter defined on user branch managers.
	 */
	public Search getAllUsers(String securityPrincipal, String password) {
		BaseSearch baseSearch = SearchFactory.createBaseSearch(ldapURL, securityPrincipal, password, authType);
		BaseEntrySearch baseEntrySearch = null;
		Search userSearch = null;
		
		CompositeSearch res = new CompositeSearch();
		res.setPageSize(pageSize);
		
		for(Iterator it = branches.iterator(); it.hasNext();) {
			Object next = it.next();
			
			if(next instanceof LDAPUserBranchManager) {
				LDAPUserBranchManager userBranch = (LDAPUserBranchManager)next;
				
				baseEntrySearch = SearchFactory.createBaseEntrySearch(baseSearch, userBranch.filter, userBranch.DN, userEntryConfig, userBranch.isSearchRecursive, userBranch.resultSizeLimit, userBranch.ldapConnectionTimeout);
				userSearch = SearchFactory.createUserSearch(baseEntrySearch);
				res.addSubsearch(userSearch);
			}
		}
		
		return res;
	}
	
	/**
	 * Returns all groups that match the filter defined on group branch managers
	 */
	public Search getAllGroups(String securityPrincipal, String password) {
		BaseSearch baseSearch = SearchFactory.createBaseSearch(ldapURL, securityPrincipal, password, authType);
		
		BaseEntrySearch baseEntrySearch = null;
		Search groupSearch = null;
		
		CompositeSearch res = new CompositeSearch();
		res.setPageSize(pageSize);
		
		for(Iterator it = branches.iterator(); it.hasNext();) {
			Object next = it.next();
			
			if(next instanceof LDAPGroupBranchManager) {
				LDAPGroupBranchManager groupBranch = (LDAPGroupBranchManager)next;
				
				baseEntrySearch = SearchFactory.createBaseEntrySearch(baseSearch, groupBranch.filter, groupBranch.DN, groupEntryConfig, groupBranch.isSearchRecursive, groupBranch.resultSizeLimit, groupBranch.ldapConnectionTimeout);
				groupSearch = SearchFactory.createGroupSearch(baseEntrySearch);
				res.addSubsearch(groupSearch);
			}
		}
		
		return res;
	}
	
	/**
	 * Returns all entries (being them users or groups) that match the filter defined
	 * on user/group branch managers
	 */
	public Search getAllEntries(String securityPrincipal, String password) {
		Search users = getAllUsers(securityPrincipal, password);
		Search groups = getAllGroups(securityPrincipal, password);
		CompositeSearch all = new CompositeSearch();
		all.addSubsearch(users);
		all.addSubsearch(groups);
		
		return all;
	}
	
	/**
	 * Allows retrieving a collection of entries whose DN are present in the
	 * list given as parameter. When searching, the filters from the user/group 
	 * branch managers defined are applied.
	 */
	public Search getEntriesFromDN(Collection dnList, String securityPrincipal, String password) throws SearchException {
		if(dnList == null) {
			throw new SearchException("DN list cannot be null");
		}
		
		BaseSearch baseSearch = SearchFactory.createBaseSearch(ldapURL, securityPrincipal, password, authType);
		Search allUserSearch = getAllUsers(securityPrincipal, password);
		Search allGroupSearch = getAllGroups(securityPrincipal, password);
		return SearchFactory.createDNSearch(baseSearch, dnList, userEntryConfig, groupEntryConfig, allUserSearch, allGroupSearch);
	}

	/**
	 * Allows retrieving groups which are found in the branches defined on group branch managers,
	 * and which contain entry as one of the members.
	 * 
	 * @param recursive: if false, only direct parent groups are returned. If true, then all parent groups are returned.
	 * For example, if user1 is member of grp1, which is member of grp2, which is member of grpX,
	 * only grp1 is returned when this parameter is false; when it is true, grp1, grp2 and grpX are returned.
	 * @return : Search instance 
	 */
	public Search getGroupsFor(String entryDN, boolean recursive, String securityPrincipal, String password) throws SearchException {
		if(recursive == false) {
			return getGroupsFor(entryDN, securityPrincipal, password);
		}
		else {
			Search allGroups = getAllGroups(securityPrincipal, password);
			Filter grpFilter = new Filter();
	    grpFilter.setOperator(Operator.OR);
			Stack st = new Stack();
			Set visited = new HashSet();
			Search s = null;
			LDAPGroup grp = null;
			String dn = "";
			
			dn = entryDN;
			st.push(dn);
			
			int counter = 0;
			while(!st.empty()) {
				counter++;
				dn = (String)st.pop();
				s = getGroupsFor(dn, securityPrincipal, password);
				
				for(LDAPEntryIterator it = s.listEntries(); it.hasNext();) {
					grp = (LDAPGroup)it.next();
					if(visited.add(grp.getDn())) {
						grpFilter.addClause(new SingleClause(groupEntryConfig.getValue(LDAPGroup.USERNAME_KEY) +"=" +escapeFilterValue(grp.getUsername())));
						st.push(grp.getDn());
					}
				}
				
				s.closeSearchConnections();
			}
			
			
			return allGroups.narrow(grpFilter);
		}
	}

	
	
	/**
	 * Retrieves the group whose DN is given as parameter together with all of its
	 * members, following nested groups
	 *  
	 * @param groupDN - a DN of group
	 * @throws SearchException
	 */
	public Search getAllGroupMembers(String groupDN, String securityPrincipal, String password) throws SearchException {
		Collection tmp = new ArrayList();
		tmp.add(groupDN);
		Search s = getEntriesFromDN(tmp, securityPrincipal, password);
		LDAPEntryIterator it = s.listEntries();
		
		if(!it.hasNext()) {
			s.closeSearchConnections();
			throw new SearchException("DN:" + groupDN + " not found");
		}
				
		LDAPEntry entry = it.next();
		s.closeSearchConnections();
		
		if(!(entry instanceof LDAPGroup)) {
			s.closeSearchConnections();
			throw new SearchException("DN:" + groupDN + " is not a group");
		}

		Stack st = new Stack();
		Collection results = new ArrayList();
		Set visited = new HashSet();
		
		LDAPGroup g = (LDAPGroup)entry;
		st.push(g);
		visited.add(g.getDn());
		
		while(!st.empty()) {
			Collection buffer = new ArrayList();
			while(!st.empty()) {
				entry = (LDAPEntry)st.pop();
				results.add(entry.getDn());
				
				if(entry instanceof LDAPGroup) {
					g = (LDAPGroup)entry;

					if(g.getMemberDNs() != null) {
						for(Iterator itr = g.getMemberDNs().iterator(); itr.hasNext();) {
							Object memberDN = itr.next();
							if(visited.add(memberDN)) {
								buffer.add(memberDN);
							}
						}
					}
				}
			}
			
			s = getEntriesFromDN(buffer, securityPrincipal, password);
			for(LDAPEntryIterator itr = s.listEntries(); itr.hasNext();) {
				st.push(itr.next());
			}
			s.closeSearchConnections();
		}

		return getEntriesFromDN(results, securityPrincipal, password);
	}
	
	/**
	 * Allows retrieving groups which are found in the branches defined on group branch managers,
	 * and which contain entry as one of the members. This is not a recursive search.
	 * 
	 * @return : Search instance 
	 * @throws SearchException 
	 */
	public Search getGroupsFor(String entryDN, String securityPrincipal, String password) throws SearchException {
		Search allGroups = getAllGroups(securityPrincipal, password);
		Filter parentFilter = new Filter();
		String membershipAttrName = groupEntryConfig.getValue(LDAPGroup.MEMBER_KEY);
		parentFilter.addClause(new SingleClause(membershipAttrName + "=" + escapeFilterValue(entryDN)));
		
		return allGroups.narrow(parentFilter);
	}
	
	
	/**
	 * Given a user name/ group name, return a search instance which is capable of returning
	 * only the matched user/group
	 * 
	 * @throws SearchException
	 */
	public Search findEntry(String username, String securityPrincipal, String password) throws SearchException {
		Search allEntries = getAllEntries(securityPrincipal, password);
		
		String groupUsernameAttr = groupEntryConfig.getValue(LDAPGroup.USERNAME_KEY);
		String userUsernameAttr = userEntryConfig.getValue(LDAPUser.USERNAME_KEY);
		
		Filter entryFilter = new Filter();
		entryFilter.setOperator(Operator.OR);
		entryFilter.addClause(new SingleClause(userUsernameAttr + "=" + escapeFilterValue(username)));

		if(!userUsernameAttr.equalsIgnoreCase(groupUsernameAttr)) {
			entryFilter.addClause(new SingleClause(groupUsernameAttr + "=" + escapeFilterValue(username)));
		}
		
		return allEntries.narrow(entryFilter);
	}
	
	private static String escapeFilterValue(String value) {
		if(value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * @param url : the user store url.
	 * @return: LDAPServerInfo: the server info associated with the user store
	 * @throws LDAPManagerException
	 */
	public static LDAPServerInfo getLDAPInfo(String url, AuthType authType) throws LDAPManagerException{
		LDAPConnection conn = null;
		
		try {
			conn = new LDAPConnection(url, authType);
			conn.bind();
			DirContext ctx = conn.getContext();
			SearchControls sc = new SearchControls();
			sc.setReturningAttributes(new String[]{	"namingContexts", "defaultNamingContext", 
													"supportedControl"});
			sc.setSearchScope(SearchControls.OBJECT_SCOPE);
			NamingEnumeration ne = ctx.search("", "(objectClass=*)", sc);
			SearchResult sr = (SearchResult)ne.next();
			Attributes attrs = sr.getAttributes();
			LDAPServerInfo info = new LDAPServerInfo();
			info.retrieveData(attrs);
			conn.close();
			return info;	
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new LDAPManagerException("Unable to retrieve server data", ex, conn);
		}
	}
	
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("LDAPManager:\n");
		str.append("\tURL:" + ldapURL + "\n");
		str.append("\tauth model:" + authenticationModel + "\n");
		str.append("\tuserEntryConfig:" + userEntryConfig + "\n");
		str.append("\tgroupEntryConfig:" + groupEntryConfig + "\n");
		str.append("\tauth type:" + authType + "\n");
		
		for(Iterator it = branches.iterator(); it.hasNext();) {
			str.append((LDAPBranchManager)it.next());
		}
		
		return str.toString();
	}
	
}
