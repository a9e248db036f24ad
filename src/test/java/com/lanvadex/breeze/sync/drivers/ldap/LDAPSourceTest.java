package com.lanvadex.breeze.sync.drivers.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvadex.breeze.sync.SyncTarget;
import com.lanvadex.breeze.sync.model.Change;
import com.lanvadex.breeze.sync.model.ChangeCollection;
import com.lanvadex.breeze.sync.model.TargetUser;
import com.lanvadex.breeze.sync.model.UserID;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Directory sync's LDAP driver reads users and groups from a local in-memory directory and
 * compares them with a target that holds one outdated user and one user no longer in LDAP.
 */
public class LDAPSourceTest {

    @Test
    public void readsDirectoryChanges() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Authentication is not required for searches here. The password is passed to LDAPSource
        // as plain text, not in its encrypted form.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe",
                "cn: John Doe", "givenName: John", "sn: Doe", "mail: jdoe@example.com");
        server.add("dn: uid=asmith,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: asmith",
                "cn: Ann Smith", "givenName: Ann", "sn: Smith", "mail: asmith@example.com");
        // the printer is outside the user branch, so it is left out of the group's members
        server.add("dn: cn=staff,ou=people,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
                "member: uid=jdoe,ou=people,dc=example,dc=com", "member: cn=printer,dc=example,dc=com");
        server.startListening();
        try {
            Map<String, String> s = new HashMap<String, String>();
            s.put("directory-service-url", "ldap://127.0.0.1:" + server.getListenPort());
            s.put("directory-service-username", "cn=admin");
            s.put("directory-service-password", "secret");
            s.put("directory-service-auth-type", "simple");
            s.put("directory-service-mapping-user-login", "uid");
            s.put("directory-service-mapping-user-first-name", "givenName");
            s.put("directory-service-mapping-user-last-name", "sn");
            s.put("directory-service-mapping-user-email", "mail");
            s.put("directory-service-mapping-group-name", "cn");
            s.put("directory-service-mapping-group-membership", "member");
            s.put("directory-service-mapping-user-branch-dn1", "ou=people,dc=example,dc=com");
            s.put("directory-service-mapping-user-branch-filter1", "(objectClass=inetOrgPerson)");
            s.put("directory-service-mapping-group-branch-dn1", "ou=people,dc=example,dc=com");
            s.put("directory-service-mapping-group-branch-filter1", "(objectClass=groupOfNames)");

            Map<String, String> asmith = new HashMap<String, String>();
            asmith.put("login", "asmith");
            asmith.put("first-name", "Ann");
            asmith.put("last-name", "Jones");
            asmith.put("email", "asmith@example.com");
            // Only getPrincipal and getAllExternalPrincipalIDs are answered, and every other
            // method returns null. Any method with a primitive return type called on this proxy
            // would throw a NullPointerException.
            SyncTarget target = (SyncTarget) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { SyncTarget.class }, (proxy, m, args) -> {
                        if (m.getName().equals("getPrincipal")) {
                            // The target knows only asmith, with last name Jones against Smith in
                            // LDAP, so jdoe is an addition and asmith a field update.
                            return "asmith".equals(args[0]) ? new TargetUser("asmith", true, asmith) : null;
                        }
                        if (m.getName().equals("getAllExternalPrincipalIDs")) {
                            // "gone" exists in the target but not in LDAP, which makes it the one
                            // deletion.
                            return Set.of(new UserID("asmith"), new UserID("gone"));
                        }
                        return null;
                    });

            ChangeCollection changes = new LDAPSource(s).getChanges(target);

            // Two additions: jdoe and the staff group. asmith is not added because the target
            // already holds her.
            assertEquals(2, changes.getAdditions().size());
            Change.Add.User jdoe = (Change.Add.User) changes.getAdditions().get(0);
            assertEquals("jdoe", jdoe.getID());
            assertEquals("Doe", jdoe.getFields().getSimpleFields().get("last-name"));
            assertEquals("jdoe@example.com", jdoe.getFields().getSimpleFields().get("email"));
            Change.Add.Group staff = (Change.Add.Group) changes.getAdditions().get(1);
            assertEquals("staff", staff.getID());
            // The printer member is dropped, which leaves jdoe as the only member.
            assertEquals(Collections.singleton("jdoe"), staff.getMembers().getAddedMemberIDs());
            assertEquals(1, changes.getFieldUpdates().size());
            // Only the differing field is in the update. The equal first name and email are left
            // out.
            assertEquals(Collections.singletonMap("last-name", "Smith"),
                    changes.getFieldUpdates().get(0).getFields().getSimpleFields());
            assertEquals(1, changes.getDeletions().size());
            assertEquals("gone", changes.getDeletions().get(0).getID());
        } finally {
            server.shutDown(true);
        }
    }
}
