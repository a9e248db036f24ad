package com.lanvadex.breeze.ldap.auth;

import static com.lanvadex.airspeed.db.TestDatabase.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.TestDatabase;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import org.junit.jupiter.api.Test;

/**
 * A directory user's first login with the account's LDAP settings creates the user (its required
 * custom field filled from the directory, an optional one left empty), then stops at the licence.
 */
public class LDAPLoginManagerTest {

    @Test
    public void directoryUserIsCreatedThenStoppedAtLicence() throws Exception {
        // These dispatchers are installed before the login is dispatched.
        TestDatabase.account();
        for (String c : new String[] { "com.lanvadex.breeze.model.Init", "com.lanvadex.breeze.account.AccountManager",
                "com.lanvadex.breeze.principal.PrincipalManager", LDAPLoginManager.class.getName() }) {
            ActionDispatcher.install(c);
        }
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(new InMemoryDirectoryServerConfig("dc=example,dc=com"));
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: uid=ldap6101,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ldap6101", "cn: Lena Dahl",
                "givenName: Lena", "sn: Dahl", "departmentNumber: 42", "userPassword: pw6101");
        server.startListening();
        Context ctx = new Context("ldap-login-test");
        // A visitor's session on account 7 ("/_a7/") with no user logged in, as a login request
        // has it.
        Context web = new Context("/_a7/api/xml", "cookie6101", "localhost", "127.0.0.1", "http", "POST", null, null, false, null, null, 0);
        try {
            // x-dept6101 is required and mapped below to departmentNumber, so the user can only be
            // created from the directory's value. x-note6101 is optional and unmapped, so it stays
            // empty.
            xml(ctx, "custom-field-update", "xml-name", "x-dept6101", "name", "Department", "object-type", "object-type-principal",
                    "field-type", "text", "is-primary", "false", "is-required", "true");
            xml(ctx, "custom-field-update", "xml-name", "x-note6101", "name", "Note", "object-type", "object-type-principal",
                    "field-type", "text", "is-primary", "false", "is-required", "false");
            // These rows go into pps_config, where the login action reads them. The suffix 6101
            // keeps logins and field names apart from other tests in the same database.
            String[][] config = { { "main", "directory-service-url", "ldap://127.0.0.1:" + server.getListenPort() },
                    { "main", "directory-service-auth-type", "none" },
                    { "main", "directory-service-mapping-user-login", "uid" },
                    { "main", "directory-service-mapping-user-first-name", "givenName" },
                    { "main", "directory-service-mapping-user-last-name", "sn" },
                    { "main", "directory-service-mapping-user-x-dept6101", "departmentNumber" },
                    { "main", "directory-service-mapping-user-branch-dn1", "dc=example,dc=com" },
                    { "main", "directory-service-mapping-user-branch-filter1", "(objectClass=inetOrgPerson)" },
                    { "directory", "authentication-enabled", "true" } };
            for (String[] c : config) {
                Statement ps = ctx.prepareStatement("INSERT INTO pps_config (section, name, [value]) VALUES (?, ?, ?)");
                ps.setString(1, c[0]);
                ps.setString(2, c[1]);
                ps.setString(3, c[2]);
                ps.executeUpdates();
            }

            String answer = xml(web, "login", "login", "ldap6101", "password", "pw6101");
            // The user is created before the licence refuses the login: the answer is
            // no-access/no-license-file, yet the principal row exists.
            assertTrue(answer.contains("<status code=\"no-access\" subcode=\"no-license-file\"/>"), answer);
            Row user = ctx.prepareStatement("SELECT name FROM pps_principals WHERE login = 'ldap6101'").getRow();
            // The name is givenName and sn joined by a space: "Lena" + "Dahl".
            assertEquals("Lena Dahl", user.getString("name"));
        } finally {
            // The cleanup deletes the settings and disables both fields, so later tests see
            // neither. 'x-%6101' matches x-dept6101 and x-note6101.
            ctx.prepareStatement("DELETE FROM pps_config WHERE name LIKE 'directory-service-%' OR name = 'authentication-enabled'").executeUpdates();
            ctx.prepareStatement("UPDATE pps_fields SET disabled = CURRENT_TIMESTAMP WHERE field_id IN (SELECT field_id FROM pps_field_names WHERE xml_name LIKE 'x-%6101')").executeUpdates();
            web.close();
            ctx.close();
            server.shutDown(true);
        }
    }
}
