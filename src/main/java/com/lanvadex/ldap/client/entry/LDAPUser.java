/*
 * Builds a user entry from directory attributes, using a config that maps fixed Integer keys to
 * LDAP attribute IDs. The constructor demands username, email and name mappings; retrieveData then
 * reads those three into string fields and copies the values of every other mapped attribute into
 * extendedAttributes. Naming failures are wrapped in LDAPEntryException, and a connection failure
 * also stops the sync first.
 */
package com.lanvadex.ldap.client.entry;

import com.lanvadex.breeze.sync.SyncServiceSupport;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *	This class represents an LDAP User Entry.
 */
public class LDAPUser extends LDAPEntry {

    private static final Logger           logger             = LogManager.getLogger(LDAPUser.class);

	//==================================================
	//	Keys for the User attributes in the config.
	//==================================================
	public static final Object USERNAME_KEY	= new Integer(1);
	/**
	 * Keys are Integer objects, so config lookups match any equal Integer value, not only these
	 * instances.
	 */
	public static final Object EMAIL_KEY	= new Integer(2);
	public static final Object NAME_KEY		= new Integer(3);

	protected String email 		= "";
	protected String name 		= "";
	protected String username 	= "";

	/**
	 *	Constructor
	 */
	protected LDAPUser(LDAPEntryConfig config) throws LDAPEntryException {
		// All three core mappings are checked here so that retrieveData can look them up without
		// null checks on the config.
		if(config==null){
			throw new LDAPEntryException("LDAPEntryConfig cannot be null");
		}
		if(!config.containsKey(USERNAME_KEY)){
			throw new LDAPEntryException("Username attribute mapping is not specified in the LDAPEntryConfig");
		}
		if(!config.containsKey(EMAIL_KEY)){
			throw new LDAPEntryException("Email attribute mapping is not specified in the LDAPEntryConfig");
		}
		if(!config.containsKey(NAME_KEY)){
			throw new LDAPEntryException("Name attribute mapping is not specified in the LDAPEntryConfig");
		}
		this.config = config;
	}

	/**
	 *	Retrieves all the mapped attributes from the server attributes.
	 */
	@Override
	public void retrieveData(Attributes attrs,String fullDN) throws LDAPEntryException{
		try{

			//Get attributes by id. Use String attr IDs only.
			this.dn = fullDN;

			Attribute usernameAttr = attrs.get(config.getValue(USERNAME_KEY));
			Attribute nameAttr = attrs.get(config.getValue(NAME_KEY));
			Attribute emailAttr = attrs.get(config.getValue(EMAIL_KEY));

			// Only the first value of each core attribute is kept; an attribute the server did not
			// return yields an empty string rather than null.
			username = (usernameAttr!=null)?(String)usernameAttr.get():"";
			email = (emailAttr!=null)?(String)emailAttr.get():"";
			name = (nameAttr!=null)?(String)nameAttr.get():"";

			// Get other Attribute params
			Iterator it = config.keySet().iterator();
			while(it.hasNext()){
				Object attrKey = it.next();
				// The three core keys are skipped; every other config key, whatever its value, is
				// treated as an extended attribute.
				if(!( attrKey.equals(USERNAME_KEY) || attrKey.equals(EMAIL_KEY) || attrKey.equals(NAME_KEY))){
					String attrID = (String)config.get(attrKey);

					// A key mapped to null aborts the whole retrieval, leaving the core fields
					// already set above.
					if(attrID==null)
						throw new LDAPEntryException("Attribute key '"+attrKey+"' is incorrectly mapped");

					Attribute attr = attrs.get(attrID);

					// A mapped attribute absent from the result still gets an empty list, so each
					// extra key appears in extendedAttributes after success.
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
	 *	Returns the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 *	Returns the email address
	 */
	public String getEmail() {
		return email;
	}

	/**
	 *	Returns the name
	 */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "USER\n\tdn="+dn+"\n\tusername:"+username+"\n\tname:"+name+"\n\temail:"+email+"\n\textended Attributes:"+extendedAttributes;
	}
}
