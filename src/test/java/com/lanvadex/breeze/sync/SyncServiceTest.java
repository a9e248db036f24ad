package com.lanvadex.breeze.sync;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.model.Sco;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.OperationType;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

/**
 * A directory sync scheduled as a "{ds-sync}" build, run by the scheduler's builder against a local LDAP server that
 * needs a bind as cn=admin to search, with the password stored encrypted as update-config-settings stores it.
 */
public class SyncServiceTest {

    @Test
    public void scheduledSyncImportsUsersAndGroup() throws Exception {
        TestDatabase.account();
        TestDatabase.english();
        for (String c : new String[] { "com.lanvadex.breeze.model.Init", "com.lanvadex.breeze.sco.ScoManager",
                "com.lanvadex.breeze.sco.DataManager", "com.lanvadex.breeze.cluster.ClusterManager",
                "com.lanvadex.breeze.builder.BuildInput", "com.lanvadex.breeze.builder.ActionManager",
                "com.lanvadex.breeze.account.AccountManager", "com.lanvadex.breeze.config.ConfigAPI",
                "com.lanvadex.breeze.principal.PrincipalManager" }) {
            ActionDispatcher.install(c);
        }
        InMemoryDirectoryServerConfig serverConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        serverConfig.addAdditionalBindCredentials("cn=admin", "admin6201");
        // Searches need a bind, so the sync finds users only if it binds as cn=admin with the
        // stored password.
        serverConfig.setAuthenticationRequiredOperationTypes(OperationType.SEARCH);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(serverConfig);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: uid=jdoe6201,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe6201", "cn: John Doe",
                "givenName: John", "sn: Doe");
        server.add("dn: uid=asmith6201,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: asmith6201", "cn: Ann Smith",
                "givenName: Ann", "sn: Smith");
        // Members are the users' full DNs, read through the "member" membership mapping.
        server.add("dn: cn=staff6201,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff6201",
                "member: uid=jdoe6201,dc=example,dc=com", "member: uid=asmith6201,dc=example,dc=com");
        server.startListening();
        Context ctx = new Context("sync-test");
        try {
            // Every setting except the password is inserted directly. The password goes through
            // update-config-settings so it is stored in its encrypted form.
            String[][] config = { { "directory-service-url", "ldap://127.0.0.1:" + server.getListenPort() },
                    { "directory-service-auth-type", "simple" },
                    { "directory-service-username", "cn=admin" },
                    { "directory-service-mapping-user-login", "uid" },
                    { "directory-service-mapping-user-first-name", "givenName" },
                    { "directory-service-mapping-user-last-name", "sn" },
                    { "directory-service-mapping-group-name", "cn" },
                    { "directory-service-mapping-group-membership", "member" },
                    { "directory-service-mapping-user-branch-dn1", "dc=example,dc=com" },
                    { "directory-service-mapping-user-branch-filter1", "(objectClass=inetOrgPerson)" },
                    { "directory-service-mapping-group-branch-dn1", "dc=example,dc=com" },
                    { "directory-service-mapping-group-branch-filter1", "(objectClass=groupOfNames)" } };
            for (String[] c : config) {
                Statement ps = ctx.prepareStatement("INSERT INTO pps_config (section, name, [value]) VALUES ('main', ?, ?)");
                ps.setString(1, c[0]);
                ps.setString(2, c[1]);
                ps.executeUpdates();
            }
            // The "#V1#" prefix marks the AES value encrypted with this init vector. The same
            // vector is used again for the wrong password below.
            String iv = CryptoUtil.getRandomInitVector();
            dispatch(ctx, "update-config-settings", "section", "main", "name", "directory-service-password",
                    "value", "#V1#" + CryptoUtil.encryptAESString("admin6201", iv), "init-vector", iv);
            ctx.beginTrans();
            TestDatabase.tree(ctx, 96200L, "Directory Sync");
            TestDatabase.preferences(ctx, 7L);
            ctx.commitTrans();
            // The content name "{ds-sync}" is what makes this a directory sync build.
            // action-update then schedules it with this sco as its target.
            Row sco = (Row) dispatch(ctx, "sco-update", "folder-id", "96200", "type", "content", "name", "{ds-sync}").getResponse("sco");
            dispatch(ctx, "action-update", "target-acl-id", sco.getString(Sco.ID));

            // The scheduler role is taken before the builder runs and given back in the finally,
            // even if the build throws.
            Scheduler.becomeScheduler(ctx);
            try {
                // doBuilder is private and is reached by reflection. Anything it throws arrives
                // wrapped in an InvocationTargetException.
                Method doBuilder = Scheduler.class.getDeclaredMethod("doBuilder");
                doBuilder.setAccessible(true);
                doBuilder.invoke(new Scheduler(1000, 500, 60000, "Builder"));
            } finally {
                Scheduler.relinquishScheduler(ctx);
            }

            Row group = ctx.prepareStatement("SELECT principal_id, has_children FROM pps_principals WHERE login = 'staff6201'").getRow();
            // has_children is 1 once the group has imported members.
            assertEquals(1, group.getLong("has-children"));
            // DISTINCT counts each principal once, so 2 means both users are in the group's
            // rollup.
            assertEquals(2, ctx.prepareStatement("SELECT DISTINCT m.principal_id FROM pps_group_member_rollup m JOIN pps_principals p "
                    + "ON p.principal_id = m.principal_id WHERE m.group_id = " + group.getString("principal-id")
                    + " AND p.login IN ('jdoe6201', 'asmith6201')").getRows().rowCount());

            // Storing a wrong password the same way leaves the bind as the only thing that can
            // fail.
            dispatch(ctx, "update-config-settings", "section", "main", "name", "directory-service-password",
                    "value", "#V1#" + CryptoUtil.encryptAESString("wrong6201", iv), "init-vector", iv);
            SyncException e = assertThrows(SyncException.class,
                    () -> SyncService.getSyncService(ctx).sync(ctx, new File("target"), true));
            // LDAP result code 49 is invalid credentials, so the failure must come from the bind,
            // not from the search or the mapping.
            assertTrue(ExceptionUtils.getRootCauseMessage(e).contains("error code 49"), ExceptionUtils.getRootCauseMessage(e));
        } finally {
            // The directory settings, the password among them, are removed so they do not outlive
            // this test.
            ctx.prepareStatement("DELETE FROM pps_config WHERE name LIKE 'directory-service-%'").executeUpdates();
            ctx.close();
            // shutDown(true) also closes any connections still open.
            server.shutDown(true);
        }
    }
}
