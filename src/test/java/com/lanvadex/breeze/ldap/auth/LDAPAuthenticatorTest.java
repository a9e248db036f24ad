package com.lanvadex.breeze.ldap.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * LDAP login: the settings are read as the config table's rows hold them (anonymous agent bind),
 * the user is found under the configured branch and then bound with the given password.
 */
public class LDAPAuthenticatorTest {

    @Test
    public void authenticatesAgainstDirectory() throws Exception {
        // The in-memory server's base is dc=example,dc=com, and entries are added parent first
        // because each entry needs its parent to exist.
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(new InMemoryDirectoryServerConfig("dc=example,dc=com"));
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe",
                "cn: John Doe", "givenName: John", "sn: Doe", "mail: jdoe@example.com",
                "departmentNumber: 42", "userPassword: pw1");
        // The port is picked when listening starts, so getListenPort() is read only after this
        // line.
        server.startListening();
        try {
            String[][] main = {
                { "directory-service-url", "ldap://127.0.0.1:" + server.getListenPort() },
                { "directory-service-auth-type", "none" },
                { "directory-service-mapping-user-login", "uid" },
                { "directory-service-mapping-user-first-name", "givenName" },
                { "directory-service-mapping-user-last-name", "sn" },
                { "directory-service-mapping-user-email", "mail" },
                { "directory-service-mapping-user-x-dept", "departmentNumber" },
                { "directory-service-mapping-user-branch-dn1", "ou=people,dc=example,dc=com" },
                { "directory-service-mapping-user-branch-filter1", "(objectClass=inetOrgPerson)" } };
            String[][] directory = { { "authentication-enabled", "true" }, { "fallback-enabled", "true" } };
            // Every config query is answered by its "section" value: "main" gets the
            // directory-service settings, any other section gets the directory switches. No
            // database is used.
            Context ctx = new Context("test") {
                public Rows fetchRows(Row info) throws Exception {
                    List<Row> rows = new ArrayList<Row>();
                    for (String[] s : "main".equals(info.getString("section")) ? main : directory) {
                        rows.add(Row.emptyRow().set("name", s[0]).set("value", s[1]));
                    }
                    return Rows.getRows(rows);
                }
            };
            Authenticator auth = new LDAPAuthenticator(LDAPConfigReader.getConfigSettings(ctx));

            UserInfo user = auth.authenticate("jdoe", "pw1");
            assertTrue(user.m_successfulLogin);
            assertEquals("John", user.m_firstName);
            assertEquals("Doe", user.m_lastName);
            assertEquals("jdoe@example.com", user.m_email);
            // A mapping key that is not a built-in field ends up in m_customFields under its
            // suffix. For example, "...-user-x-dept" gives "x-dept" -> "42".
            assertEquals("42", user.m_customFields.get("x-dept"));

            // A wrong password fails the login but sets m_fallBack, with fallback-enabled "true"
            // in the directory rows.
            UserInfo wrong = auth.authenticate("jdoe", "bad");
            assertFalse(wrong.m_successfulLogin);
            assertTrue(wrong.m_fallBack);
            // the login is escaped, so "*" matches no entry
            assertFalse(auth.authenticate("*", "pw1").m_successfulLogin);
        } finally {
            // true also closes open client connections, so the port is freed even after a failed
            // assertion.
            server.shutDown(true);
        }
    }
}
