package com.lanvadex.breeze.ldap.auth;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Directory helpers shared by the LDAP login actions and the LDAP authenticator.
 */
public class LDAPUtil {
    private static final Logger logger = LogManager.getLogger(LDAPUtil.class);
    private static final String LOG_PREFIX = "LDAPUtil: ";

    /**
     * Principal fields whose directory attributes come from the server's own login, first name,
     * last name and email settings rather than from the custom field mappings.
     */
    public static final Set<String> coreFields =
            new HashSet<String>(Arrays.asList("login", "first-name", "last-name", "email", "password"));

    /**
     * JNDI environment for binding to the server as its agent, or anonymously.
     */
    public static Hashtable<String, String> setupEnvironment(LDAPConfigReader.LDAPServerInfo ldp) {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // The JDK's built-in LDAP provider.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Hashtable rejects null values, so a null URL, or, when not anonymous, a null auth type,
        // agent name or password, throws NullPointerException here.
        env.put(Context.PROVIDER_URL, ldp.m_ldapURL);
        if (ldp.m_doAnonymousBinding) {
            // Anonymous binding ignores the agent name and password.
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, ldp.m_agentAuthType);
            env.put(Context.SECURITY_PRINCIPAL, ldp.m_agentName);
            env.put(Context.SECURITY_CREDENTIALS, ldp.m_agentPassword);
        }
        return env;
    }

    /**
     * Escapes a value for use in a search filter (RFC 4515), so it cannot add filter terms.
     */
    public static String escapeQuery(String value) {
        // null in gives null out.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // Example: "a*(b)" becomes "a\2a\28b\29". A single pass over the input means no
                // escape is escaped again.
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Looks for the first entry matching searchFilter under the server's user branches (each with
     * its own filter) and fills attrs: each mapped field gets the entry's value of its attribute,
     * and "first", "last" and "email" get the name and email attributes.
     *
     * @return the entry's full DN, or null when no allowed entry matches
     */
    public static String getAllowedLogin(DirContext ctx, String searchFilter, LDAPConfigReader.LDAPServerInfo ldp,
            SearchControls searchControl, Map<String, String> attrs) throws NamingException {
        return getAllowedLogin(ctx, searchFilter, ldp, searchControl, attrs, false);
    }

    /**
     * Looks for the first entry matching searchFilter under the server's user branches.
     *
     * @param returnLogin true to return the entry's login attribute value (attrs left as they are),
     *                    false to return the entry's full DN and fill attrs with its values
     * @return the login or DN, or null when no allowed entry matches
     */
    public static String getAllowedLogin(DirContext ctx, String searchFilter, LDAPConfigReader.LDAPServerInfo ldp,
            SearchControls searchControl, Map<String, String> attrs, boolean returnLogin) throws NamingException {
        // A null user-base map means no branches at all, so no login is possible.
        if (ldp.m_userBase == null) {
            logger.info(LOG_PREFIX + " no user branches configured");
            return null;
        }
        // Branches are tried in the map's iteration order, and each of a branch's filters in list
        // order; the first hit wins.
        for (Iterator<Map.Entry<String, List<String>>> b = ldp.m_userBase.entrySet().iterator(); b.hasNext();) {
            Map.Entry<String, List<String>> base = b.next();
            for (Iterator<String> f = base.getValue().iterator(); f.hasNext();) {
                String branchFilter = f.next();
                // The caller passes the search filter without outer parentheses: "uid=jo" becomes
                // "(uid=jo)".
                String filter = "(" + searchFilter + ")";
                // A null or blank branch filter means the search filter is used alone.
                if (branchFilter != null && branchFilter.trim().length() > 0) {
                    branchFilter = branchFilter.trim();
                    if (!branchFilter.startsWith("(")) {
                        branchFilter = "(" + branchFilter + ")";
                    }
                    // "objectClass=person" gives "(&(uid=jo)(objectClass=person))".
                    filter = "(&" + filter + branchFilter + ")";
                }
                SearchResult sr = null;
                NamingEnumeration<SearchResult> results = ctx.search(base.getKey(), filter, searchControl);
                try {
                    // Only the first result is used; further matches in the same branch are
                    // ignored.
                    if (results.hasMore()) {
                        sr = results.next();
                    }
                } finally {
                    results.close();
                }
                if (sr == null) {
                    continue;
                }
                Attributes entry = sr.getAttributes();
                if (returnLogin) {
                    // This returns even when the entry lacks the login attribute (null), so later
                    // branches are not tried.
                    return getValue(entry, ldp.m_bzLoginAttr);
                }
                // On input attrs maps each field to an attribute name, and each value is replaced
                // by the entry's value. Fields whose attribute the entry lacks are removed, so
                // attrs must support setValue and remove.
                for (Iterator<Map.Entry<String, String>> i = attrs.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<String, String> field = i.next();
                    String value = getValue(entry, field.getValue());
                    if (value == null) {
                        i.remove();
                    } else {
                        field.setValue(value);
                    }
                }
                // Set after the mapped fields, so these keys override a mapped field of the same
                // name.
                putValue(attrs, "first", entry, ldp.m_fnameAttr);
                putValue(attrs, "last", entry, ldp.m_lnameAttr);
                putValue(attrs, "email", entry, ldp.m_emailAttr);
                return sr.getNameInNamespace();
            }
        }
        return null;
    }

    private static void putValue(Map<String, String> attrs, String key, Attributes entry, String attrName)
            throws NamingException {
        String value = getValue(entry, attrName);
        if (value != null) {
            attrs.put(key, value);
        }
    }

    private static String getValue(Attributes entry, String attrName) throws NamingException {
        Attribute a = (attrName == null) ? null : entry.get(attrName);
        // Only the first value of a multi-valued attribute is read.
        Object value = (a == null) ? null : a.get();
        return (value == null) ? null : value.toString();
    }

    public static void closeContext(DirContext ctx) {
        if (ctx == null) {
            return;
        }
        try {
            ctx.close();
        } catch (Exception ex) {
            // A close failure is logged, not thrown.
            logger.error(LOG_PREFIX + " problems closing directory context.", ex);
        }
    }
}
