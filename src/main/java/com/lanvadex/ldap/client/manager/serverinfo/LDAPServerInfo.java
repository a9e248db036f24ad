package com.lanvadex.ldap.client.manager.serverinfo;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This provides the information about the LDAP server based
 * from rootDSE.
 * 
 */

public class LDAPServerInfo {

	private static final Logger logger = LogManager.getLogger(LDAPServerInfo.class);
	
	/**
	 * List of naming contexts available.
	 */
	protected Collection namingContextList;
	
	/**
	 * Default naming context, as defined in the ldap server
	 */
	protected String defaultNamingContext = ""; // NOI18N
	
	/**
	 * The supported control ids for this server
	 */
	protected Collection supportedControlsIDList;
	
	/**
	 * Constant string for retrieving the default namingcontext from the 
	 * rootdse
	 */
	public static final String DEFAULT_NAMING_CONTEXT = "defaultNamingContext";  // NOI18N
	
	/**
	 * Constant string for retrieving the named contexts from the 
	 * rootdse
	 */
	public static final String NAMING_CONTEXTS = "namingContexts"; // NOI18N
	
	/**
	 * Constant string for retrieving the supported control ids from the 
	 * rootdse
	 */
	public static final String SUPPORTED_CONTROL_ID = "supportedControl"; //NOI18N
	
	/**
	 * Create a new LDAPServerInfo to retrieve information from
	 * LDAP server
	 */
	public LDAPServerInfo() {
		// Starts with empty lists and an empty default context, so the getters never return null,
		// even before retrieveData runs.
		reset();
	}

	/**
	 * Get the default naming context as retrieved from rootDSE
	 * Note that this is an optional attribute.
	 * 
	 * @return String containing the DN
	 */
	public String getDefaultNamingContext() {
		return defaultNamingContext;
	}

	/**
	 * Get the list of naming contexts as retrieved from rootDSE
	 * 
	 * @return Collection of containing the naming context DNs as strings
	 */
	public Collection getNamingContextList() {
		return namingContextList;
	}

	/**
	 * Get a list of the supported controls from the server
	 * 
	 * @return Collection containing the Ids of the supported controls
	 */
	public Collection getSupportedControlsIDList() {
		return supportedControlsIDList;
	}
	
	/**
	 * retrieve the default naming context, naming context list, and
	 * supported control list from the rootDSE information.
	 * The attributes read from the RootDSE information are
	 * defaultNamingContext, namingContexts, and supportedControl;
	 * any of them may be missing.
	 * 
	 * @param attrs Attributes retrieved from RootDSE
	 * @throws LDAPServerInfoException If an error has occurred.
	 */
	public void retrieveData(Attributes attrs) 
		throws LDAPServerInfoException {
		
        try {
		    // Clears results from any earlier call so a second call does not append to old lists.
		    // If reading fails partway, the fields keep whatever was read before the exception.
		    reset();
		    
		    // get the default naming context
		    Attribute defaultNamingContextAttr = attrs.get(DEFAULT_NAMING_CONTEXT);
		    if (defaultNamingContextAttr != null) {
			   // Only the first value of the attribute is kept. A missing attribute leaves the
			   // empty string set by reset.
			   defaultNamingContext = (String)defaultNamingContextAttr.get();
		    }
		    
		    // get the naming context list
		    Attribute namingContextListAttr = attrs.get(NAMING_CONTEXTS);
		    if (namingContextListAttr != null) {
                // A failure while reading naming contexts is only logged, so supported controls
                // are still read. Values read before the failure stay in the list.
                try {
                    NamingEnumeration ne = namingContextListAttr.getAll();
                    while (ne.hasMore()) {
                        Object val = ne.next();
                        if (val != null) {
                            // Null values are skipped. Other values are stored as their string
                            // form.
                            namingContextList.add(val + "");
                        }
                    }
                } catch (NamingException nex) {
                    logger.error(nex.getMessage(), nex);
                }
		    }
		    
		    // get the supported controlIds
            Attribute controlList = attrs.get(SUPPORTED_CONTROL_ID);
            if (controlList != null) {
                // Unlike the naming contexts, a failure here reaches the outer catch and becomes
                // an LDAPServerInfoException.
                NamingEnumeration ne = controlList.getAll();
                while(ne.hasMore()) {
                    // Values are not null-checked here, so a null value is stored as the string
                    // "null".
                    supportedControlsIDList.add(ne.next() + "");
               }
            }
        } catch (NamingException nex) {
            throw new LDAPServerInfoException("Unable to retrieve LDAP server info", nex); // NOI18N
        }
	}	
	
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("Server Info:\n"); // NOI18N
		str.append("\tDefault naming context:"+ defaultNamingContext + "\n"); // NOI18N
		str.append("\tNaming Contexts:" + namingContextList + "\n"); // NOI18N
		str.append("\tSupported Controls:" + supportedControlsIDList + "\n"); // NOI18N
		return str.toString();
	}
	
	/**
	 * Reset the default naming context and all collections to empty values
	 */
	private void reset() {
		// Creates new lists instead of clearing the old ones, so collections handed out earlier by
		// the getters keep their old contents.
		defaultNamingContext = ""; //NOI18N
		namingContextList = new ArrayList();
		supportedControlsIDList = new ArrayList();
	}
	

}
