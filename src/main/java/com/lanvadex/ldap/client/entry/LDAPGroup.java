package com.lanvadex.ldap.client.entry;

import com.lanvadex.breeze.sync.SyncServiceSupport;
import com.lanvadex.ldap.client.search.GroupSearch;
import com.lanvadex.ldap.client.search.SearchException;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *	This class represents an LDAP Group Entry.
 */
public class LDAPGroup extends LDAPEntry {

    private static final Logger        logger           = LogManager.getLogger(LDAPGroup.class);

	//==================================================
	//	Keys for the group attributes in the config.
	//==================================================

	public static final Object USERNAME_KEY		    = new Integer(11);
	public static final Object NAME_KEY				= new Integer(12);
	public static final Object MEMBER_KEY			= new Integer(13);
	public static final Object EMAIL_KEY			= new Integer(14);

	// Ranged attributes are returned with ";range=" followed by the offset at the beginning of the range and the offset at the end of the range, separated by a single '-' character.
	// A '*' as the end offset marks the last range.
	private static final String RANGE_INDICATOR					= ";range=";
	private static final String STEP_INDICATOR                  = "-";
	private static final String END_INDICATOR                   = "*";
	private GroupSearch relatedSearch							= null;			// The search that collected this entry. We need it so we can do ranged attribute searching if we need too

	protected String username 		= "";
	protected String email 			= "";
	protected String name 			= "";
    protected Collection memberDNs     = null;
	private boolean rangeEndDetected = false;	// True if the end of the range for member attr values has been detected

	private static final String LOG_PREFIX = "GROUP_SEARCH";

	/**
	 *	Constructor
	 */
	protected LDAPGroup(LDAPEntryConfig config) throws LDAPEntryException {
		// Username and name mappings are required, while email and member mappings are optional
		// and checked only when used.
		if(config==null){
			throw new LDAPEntryException("LDAPEntryConfig cannot be null");
		}
		if(!config.containsKey(USERNAME_KEY)){
			throw new LDAPEntryException("Username attribute mapping is not specified in the LDAPEntryConfig");
		}
		if(!config.containsKey(NAME_KEY)){
			throw new LDAPEntryException("Name attribute mapping is not specified in the LDAPEntryConfig");
		}
		this.memberDNs = new ArrayList();
		this.config = config;
	}

	/**
	 *	Returns the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 *	Returns the name
	 */
	public String getName() {
		return name;
	}

	/**
	 *	Returns the email address
	 */
	public String getEmail() {
		return email;
	}

    /**
     *	Returns collection of member DNs
     */
    public Collection getMemberDNs() {
        return memberDNs;
    }

	/**
	 *	Returns true if the end of the range for member attr values has been detected
	 */
	public boolean isRangeEndDetected() {
		return rangeEndDetected;
	}

	/**
	 *	Retrieves all the mapped attributes from the server attributes.
	 */
	@Override
	public void retrieveData(Attributes attrs,String fullDN) throws LDAPEntryException{
		retrieveData(attrs, fullDN, true);
	}

	/**
	 *	Retrieves all the mapped attributes from the server attributes.
	 */
	public void retrieveData(Attributes attrs,String fullDN, boolean doRangeStepping) throws LDAPEntryException{
		try{
			dn = fullDN;

			//Get attributes by id. Use String attr IDs only.

			this.dn = fullDN;
			Attribute usernameAttr = attrs.get(config.getValue(USERNAME_KEY));
			Attribute nameAttr = attrs.get(config.getValue(NAME_KEY));
			Attribute emailAttr = attrs.get(config.getValue(EMAIL_KEY));

			// Only the first value of each single-valued field is taken; a missing attribute
			// leaves an empty string, never null.
			username = (usernameAttr!=null)?(String)usernameAttr.get():"";
			email = (emailAttr!=null)?(String)emailAttr.get():"";
			name = (nameAttr!=null)?(String)nameAttr.get():"";

            // Reset on every call so a reused entry does not keep members from an earlier
            // retrieval.
            memberDNs = new ArrayList();
			// Get the ids of the attributes in the result - See if member attributes have been returned in ranged format
            NamingEnumeration ids = attrs.getIDs();
			String key = config.getValue(MEMBER_KEY);
			
			while (ids.hasMore()) {
			    String id = (String)ids.next();
			    // Members may come back under the plain attribute id or under a ranged id such as
			    // member;range=0-1499, so both forms are matched.
			    if (id.equals(key) || id.startsWith(key + RANGE_INDICATOR)) {
					// The '*' end offset marks the final block; callers of a sub-search read this
					// flag to stop stepping.
					if (id.startsWith(key + RANGE_INDICATOR) && id.endsWith(END_INDICATOR)) { this.rangeEndDetected = true; }
					// Get the value of each group member, and add it to the collection of member DNs
					Attribute membersAttr = attrs.get(id);
					if(membersAttr!=null){
						NamingEnumeration ne = membersAttr.getAll();
						while (ne.hasMore()) {
							Object obj = ne.next();
							memberDNs.add(obj);
						}
					}
					
					// Ranged stepping starts only from the top-level call; sub-results built with
					// doRangeStepping false collect a single block.
					if (id.startsWith(key + RANGE_INDICATOR) && doRangeStepping) {
						// We've been returned range matched attributes, so some more need to be retrieved
						try { 
						    addRangedMembers(id, key); 
						} catch(SearchException se) {
                            throw new LDAPEntryException("Error retrieving ranged attribute values",se);
                        }
					}
				} 
			}
			
			// Get other Attribute params
			Iterator it = config.keySet().iterator();
			while(it.hasNext()){
				Object attrKey = it.next();
				// Anything not one of the fixed mappings is collected as an extended attribute,
				// keeping every value so multi-valued and binary ones survive.
				if(!(attrKey.equals(USERNAME_KEY) || attrKey.equals(EMAIL_KEY) || attrKey.equals(NAME_KEY) || attrKey.equals(MEMBER_KEY))){
					String attrID = (String)config.get(attrKey);

					if(attrID==null){
						throw new LDAPEntryException("Attribute key '"+attrKey+"' is incorrectly mapped");
					}

					Attribute attr = attrs.get(attrID);
					Collection valueSet = new ArrayList();

					//Need to handle both Strings & byte[]s here
					if(attr !=null){
						NamingEnumeration ne = attr.getAll();
						while(ne.hasMore()){
							Object attrValue = ne.next();
							if(attrValue!=null){
								valueSet.add(attrValue);
							}
						}
					}
					this.extendedAttributes.put(attrKey,valueSet);
				}
			}
		}catch(NamingException nex){
			//stop the sync if the connection to the server failed
			if((nex instanceof CommunicationException) || (nex.getRootCause() instanceof SocketException)){
				SyncServiceSupport.stopSync(nex);
			}
			throw new LDAPEntryException("Error retrieving attribute values",nex);
		}
	}

	/**
	 *	Retrieves all the mapped attributes from the server attributes
	 *
	 *	@param sr	attributes to parse
	 *	@param baseDN	base DN appended to the name of the search result
	 */
	public void retrieveData(SearchResult sr, 
	                         String baseDN, 
	                         boolean doRangeStepping) throws LDAPEntryException {
		// Initialize the extendedAttributes Map
		this.extendedAttributes = new HashMap();
		// The search result name is relative to the search base, so the base DN is appended to
		// build the full DN.
		String fullDN = sr.getName() + "," + baseDN;
		Attributes attrs = sr.getAttributes();
		retrieveData(attrs, fullDN, doRangeStepping);
	}


	/**
	 *	Used to set a reference to the search that collected this entry. This is used for ranged attribute searching if needed
	 */
	public void setRelatedSearch(GroupSearch relatedSearch) {
		this.relatedSearch = relatedSearch;
	}


	/**
	 *	Searches the LDAP server to collect all the ranged attributes for the entry
	 */
	private void addRangedMembers(String rangeKey, 
	                              String baseKey) throws SearchException, NamingException, LDAPEntryException {
		logger.info(LOG_PREFIX + " Adding ranged member attributes: range key = " + rangeKey + ", base key = " + baseKey);
		// Returns without searching unless the id is a ranged form of the member attribute and not
		// already the last range.
		if(rangeKey.indexOf(baseKey + RANGE_INDICATOR)	== -1) { return; }
		if(rangeKey.endsWith(END_INDICATOR)) { 
		    return; 
		}

		logger.info(LOG_PREFIX + " Related Search = " + relatedSearch);

		// Ranged searching needs the search that collected this entry
		if(relatedSearch == null) { return; }

		// Build an LDAP filter to narrow the search results to just the entry we're looking to get ranged attributes for
		StringBuffer entryFilter = new StringBuffer();
		// The ranged search reuses the original group filter and ANDs in this entry's own values
		// so it returns just this group.
		entryFilter.append("(&(");
		entryFilter.append(this.relatedSearch.getFilterString());
		entryFilter.append(")");
		entryFilter.append("(");
		entryFilter.append(this.config.getValue(NAME_KEY));
		entryFilter.append("=");
		// Values are escaped so characters such as '*' or '(' in a name cannot change the meaning
		// of the filter.
		entryFilter.append(escapeFilterValue(this.name));
		entryFilter.append(")");

		// The username clause is added only when it maps to a different attribute than the name,
		// to avoid repeating the same clause.
		if( !this.config.getValue(USERNAME_KEY).equals(this.config.getValue(NAME_KEY)) ){
			entryFilter.append("(");
			entryFilter.append(this.config.getValue(USERNAME_KEY));
			entryFilter.append("=");
			entryFilter.append(escapeFilterValue(this.username));
			entryFilter.append(")");
		}

		// Same rule for email; the clause is skipped when no email is mapped or the group has no
		// email value.
		if( this.config.containsKey(EMAIL_KEY) && this.email.length() > 0 &&
		    !this.config.getValue(EMAIL_KEY).equals(this.config.getValue(NAME_KEY)) ){
			entryFilter.append("(");
			entryFilter.append(this.config.getValue(EMAIL_KEY));
			entryFilter.append("=");
			entryFilter.append(escapeFilterValue(this.email));
			entryFilter.append(")");
		}
		entryFilter.append(")");
		logger.info(LOG_PREFIX + " Entry Filter. This should narrow the search to just this entry = " + entryFilter.toString());

		// We know that the rangeKey says it's a ranged attribute. Use the indicator to get the initial start and end offsets
		String startOffsetString 	= rangeKey.substring((baseKey+RANGE_INDICATOR).length(), rangeKey.indexOf(STEP_INDICATOR));
		String endOffsetString 		= rangeKey.substring(rangeKey.indexOf(STEP_INDICATOR)+1);

		int startOffset = Integer.parseInt(startOffsetString);
		int endOffset 	= Integer.parseInt(endOffsetString);

		// Block size of the first range, so each pass asks for the next block of the same size;
		// e.g. member;range=0-1499 gives a step of 1500 and a next request of 1500-2999.
		int step = endOffset - startOffset + 1;

		boolean finished = false;
		// A matching entry whose returned id ends in the '*' marker, or that brings no more
		// members, stops the loop; a pass that returns no matching entry is reported as an error.
		while(!finished) {
			boolean matched = false;
			// Get the new start and end offsets for the range
			startOffset 	+= step;
			endOffset 		+= step;

			String rangeAttribute = baseKey + RANGE_INDICATOR + startOffset + STEP_INDICATOR + endOffset;

			logger.info(LOG_PREFIX + " Ranged Attribute for attribute search = " + rangeAttribute);

			// Do a ranged attribute search
			NamingEnumeration groupEnum =  relatedSearch.rangedAttributeSearch(entryFilter.toString(), rangeAttribute, baseKey);
			// A null result while the end marker has not been seen means members would be silently
			// lost, so it is reported as an error.
			if(groupEnum == null) { 
				throw new LDAPEntryException("More ranged attributes expected, but no entries returned by ranged attribute search.");
			} 


			while(groupEnum.hasMore()) {
				SearchResult sr = (SearchResult) groupEnum.next();
				// A fresh group instance collects one range so its memberDNs list holds only that
				// block before being appended here.
				LDAPGroup group = LDAPEntryFactory.getDefaultFactory().getGroupInstance(this.config);
				// Stepping is off for the sub-entry so it does not start its own ranged search;
				// this loop drives all further ranges.
				group.retrieveData(sr, this.relatedSearch.getBaseDN(), false);

				// The filter may match more than one entry, so only results whose name, username
				// and email equal this group's are merged; others are logged and skipped.
				if( group.getName().equals(this.name) && 
                    group.getUsername().equals(this.username) && 
                    group.getEmail().equals(this.email) ){

					// It's the entry we want. Add the members collected to our collection
					this.memberDNs.addAll(group.getMemberDNs());
					matched = true;
					if(group.isRangeEndDetected() || group.getMemberDNs().isEmpty()) { finished = true; }
				} else {
					logger.info(LOG_PREFIX + " Entry found in search that doesn't match the entry we are trying to get the ranged attributes for.\nName = " + group.getName() + ", Username = " + group.getUsername() + ", Email = " + group.getEmail());
				}
			}
			if(!matched) {
				throw new LDAPEntryException("More ranged attributes expected, but no matching entry returned by ranged attribute search.");
			}
		
		}
	}

	/**
	 *	Escapes the characters that have a special meaning in an LDAP filter value
	 */
	private static String escapeFilterValue(String value) {
		if(value == null) { return null; }
		StringBuffer escaped = new StringBuffer();
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				// Each special filter character becomes a backslash plus two hex digits, with the
				// backslash handled first so nothing is escaped twice.
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	@Override
	public String toString() {
		String str = "GROUP\n\tdn="+dn+"\n\tusername:"+username+"\n\tname:"+name+"\n\temail:"+email+"\n\textended Attributes:"+extendedAttributes+"\n\n\tmembers:";
		Iterator it = memberDNs.iterator();
		while(it.hasNext()){
			str+="\n\t\t"+(String)it.next();
		}
		str+="\n";
		return str;
	}
}
