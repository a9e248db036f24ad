package com.lanvadex.ldap.client.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.LDAPGroup;
import com.lanvadex.ldap.client.entry.LDAPUser;
import com.lanvadex.ldap.client.manager.LDAPGroupBranchManager;
import com.lanvadex.ldap.client.manager.LDAPManager;
import com.lanvadex.ldap.client.manager.LDAPUserBranchManager;
import com.lanvadex.ldap.client.search.filter.Filter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import javax.naming.NamingEnumeration;

import org.junit.jupiter.api.Test;

/**
 * Parses search filters and searches a local in-memory directory through LDAPManager.
 */
public class LDAPClientSearchTest {

    @Test
    public void parsesFiltersAndFindsUser() throws Exception {
        // '&' inside a value is data, spaces between sub filters are dropped, one-clause sub
        // filters are unwrapped, NOT keeps its brackets
        Filter f = new Filter("(&(objectClass=inetOrgPerson) (|(ou=R&D)(cn=John Doe))(!(uid=x*)))");
        assertEquals("(&(objectClass=inetOrgPerson)(|(ou=R&D)(cn=John Doe))(!(uid=x*)))", f.toString());
        // An unclosed bracket fails when the filter is built, not when it is used.
        assertThrows(Filter.FilterParserException.class, () -> new Filter("(objectclass=user"));

        // cn=admin with the password "secret" may bind only because it is added as an extra bind
        // credential; findEntry below binds with exactly that pair.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // Entries go in parent first, since the in-memory server refuses an entry whose parent is
        // missing.
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        server.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe",
                "cn: John Doe", "sn: Doe", "mail: jdoe@example.com");
        server.add("dn: uid=asmith,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: asmith",
                "cn: Ann Smith", "sn: Smith", "mail: asmith@example.com");
        // No port is configured, so the server listens on a free one; getListenPort gives the URL
        // its number.
        server.startListening();
        try {
            LDAPManager manager = new LDAPManager();
            manager.setLdapURL("ldap://127.0.0.1:" + server.getListenPort());
            LDAPEntryConfig users = new LDAPEntryConfig();
            // getName and getEmail read the attributes mapped here, cn and mail.
            users.put(LDAPUser.USERNAME_KEY, "uid");
            users.put(LDAPUser.NAME_KEY, "cn");
            users.put(LDAPUser.EMAIL_KEY, "mail");
            manager.setUserEntryConfig(users);
            LDAPEntryConfig groups = new LDAPEntryConfig();
            // No entry lies under ou=groups, so the group branch finds nothing and only the user
            // branch can match.
            groups.put(LDAPGroup.USERNAME_KEY, "cn");
            groups.put(LDAPGroup.NAME_KEY, "cn");
            groups.put(LDAPGroup.EMAIL_KEY, "cn");
            groups.put(LDAPGroup.MEMBER_KEY, "member");
            manager.setGroupEntryConfig(groups);
            LDAPUserBranchManager userBranch = new LDAPUserBranchManager();
            userBranch.setDN("ou=people,dc=example,dc=com");
            userBranch.setFilter(new Filter("(objectClass=inetOrgPerson)"));
            userBranch.setSearchRecursive(true);
            manager.addUserBranchManager(userBranch);
            LDAPGroupBranchManager groupBranch = new LDAPGroupBranchManager();
            groupBranch.setDN("ou=groups,dc=example,dc=com");
            groupBranch.setFilter(new Filter("(objectClass=groupOfNames)"));
            manager.addGroupBranchManager(groupBranch);

            // Only jdoe matches the username; asmith must not turn up, as the check that the
            // iterator ends shows.
            Search s = manager.findEntry("jdoe", "cn=admin", "secret");
            LDAPEntryIterator it = s.listEntries();
            assertTrue(it.hasNext());
            LDAPUser user = (LDAPUser) it.next();
            assertEquals("uid=jdoe,ou=people,dc=example,dc=com", user.getDn());
            assertEquals("John Doe", user.getName());
            assertEquals("jdoe@example.com", user.getEmail());
            assertFalse(it.hasNext());
            // Search connections are closed before the server shuts down.
            s.closeSearchConnections();
        } finally {
            // Passing true also closes the connections still open to the server.
            server.shutDown(true);
        }
    }

    @Test
    public void userListingCutByServerSizeLimitFails() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // With a size limit of 1 the server sends one of the two users, then ends the search with
        // a size-limit-exceeded result.
        config.setMaxSizeLimit(1);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: uid=a,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: a", "cn: A", "sn: A");
        server.add("dn: uid=b,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: b", "cn: B", "sn: B");
        server.startListening();
        try {
            LDAPEntryConfig users = new LDAPEntryConfig();
            users.put(LDAPUser.USERNAME_KEY, "uid");
            users.put(LDAPUser.NAME_KEY, "uid");
            users.put(LDAPUser.EMAIL_KEY, "uid");
            CompositeSearch s = new CompositeSearch();
            s.addSubsearch(SearchFactory.createUserSearch(SearchFactory.createBaseEntrySearch(
                    SearchFactory.createBaseSearch("ldap://127.0.0.1:" + server.getListenPort(), "", "", null),
                    new Filter("(objectClass=inetOrgPerson)"), "dc=example,dc=com", users, true)));
            LDAPEntryIterator it = s.listEntries();
            assertTrue(it.hasNext());
            assertEquals("a", ((LDAPUser) it.next()).getUsername());
            // the server returned one of two users: the listing must not look complete
            assertThrows(SearchException.class, it::hasNext);
            s.closeSearchConnections();
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    public void rangedSearchDuringPagedGroupListing() throws Exception {
        InMemoryDirectoryServer server = new InMemoryDirectoryServer("dc=example,dc=com");
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        for (String g : new String[] {"g1", "g2", "g3"}) {
            // Each of the three groups has a single member value.
            server.add("dn: cn=" + g + ",dc=example,dc=com", "objectClass: groupOfNames", "cn: " + g, "member: uid=a");
        }
        server.startListening();
        try {
            LDAPEntryConfig groups = new LDAPEntryConfig();
            groups.put(LDAPGroup.USERNAME_KEY, "cn");
            groups.put(LDAPGroup.NAME_KEY, "cn");
            groups.put(LDAPGroup.MEMBER_KEY, "member");
            GroupSearch s = (GroupSearch) SearchFactory.createGroupSearch(SearchFactory.createBaseEntrySearch(
                    SearchFactory.createBaseSearch("ldap://127.0.0.1:" + server.getListenPort(), "", "", null),
                    new Filter("(objectClass=groupOfNames)"), "dc=example,dc=com", groups, true));
            // A page size of 1 spreads the three groups over three pages, so the ranged search
            // below runs while paging is still open.
            s.setPageSize(1);
            LDAPEntryIterator it = s.listEntries();
            assertTrue(it.hasNext());
            it.next();
            assertTrue(it.hasNext());
            LDAPGroup second = (LDAPGroup) it.next();
            // on the second page, the ranged search still finds its group, and paging goes on
            NamingEnumeration ranged = s.rangedAttributeSearch("(cn=" + second.getName() + ")", "member", "member");
            assertTrue(ranged.hasMore());
            ranged.next();
            assertFalse(ranged.hasMore());
            assertTrue(it.hasNext());
            // The third group still comes on the next page after the ranged search.
            assertEquals("g3", ((LDAPGroup) it.next()).getName());
            s.closeSearchConnections();
        } finally {
            server.shutDown(true);
        }
    }
}
