/*
 * Holds the settings for one directory branch: base DN, whether the search is recursive, filter,
 * result size limit and connection timeout. LDAPManager reads these protected fields directly when
 * it builds one entry search per registered branch, so values must be set before getAllUsers or
 * getAllGroups is called.
 */
package com.lanvadex.ldap.client.manager;

import com.lanvadex.ldap.client.search.filter.Filter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPBranchManager {
	
	private static final Logger logger = LogManager.getLogger(LDAPBranchManager.class);
	
	protected String DN = "";
	protected boolean isSearchRecursive = true;
	protected Filter filter = null;
	/**
	 * The default 0 is passed unchanged to SearchFactory along with the timeout; neither has a
	 * getter here.
	 */
	protected long resultSizeLimit = 0;
	protected long ldapConnectionTimeout = 0;
	
	public LDAPBranchManager() {
	}
	
	public void setDN(String dn) {
		this.DN = dn;
	}
	
	public String getDN() {
		return this.DN;
	}
	
	public void setSearchRecursive(boolean value) {
		this.isSearchRecursive = value;
	}
	
	public boolean isSearchRecursive() {
		return this.isSearchRecursive;
	}
	
	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	
	public Filter getFilter() {
		return this.filter;
	}
	
	public void setResultSizeLimit(long limit) {
		this.resultSizeLimit = limit;
	}
	
	public void setLdapConnectionTimeout(long timeout) {
		this.ldapConnectionTimeout = timeout;
	}
	
	/**
	 * Leaves out the size limit and timeout; LDAPManager.toString appends this text once per
	 * branch.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append(this.getClass().getName() + ":\n");
		str.append("\tdn:" + DN + "\n");
		str.append("\tis recursive:" + isSearchRecursive + "\n");
		str.append("\tfilter:" + filter + "\n");
		
		return str.toString();
	}

}
