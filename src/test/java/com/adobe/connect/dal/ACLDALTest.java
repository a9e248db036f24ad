package com.adobe.connect.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;

/** ACLDAL's quota and permission calls, made as QuotaManager and PermissionManager make them, over H2. */
class ACLDALTest {

	@Test
	void quotasAndPermissionsReturnWhatIsStored() throws Exception {
		TestDatabase.setUp();
		Context ctx = new Context("acl-test");
		try {
			// Principal 9100 supplies the name that getPermissions returns. No principal 9101 is
			// inserted.
			ctx.prepareStatement("INSERT INTO pps_principals (principal_id, account_id, name, login, type, is_primary, has_children) "
					+ "VALUES (9100, 7, 'Denied User', 'denied@example.com', 0, 0, 0)").executeUpdates();
			Id acl = () -> 9001;
			String type = AclQuota.TYPE_TRAINING_USER;

			ctx.beginTrans();
			AclQuota quota = new AclQuota();
			quota.set(AclQuota.ID, acl);
			quota.set(AclQuota.QUOTA_ID, type);
			quota.set(AclQuota.USED, 1L);
			quota.set(AclQuota.LIMIT, 5L);
			quota.set(AclQuota.DATE_BEGIN, new Date());
			ctx.update(quota);
			// Worked numbers: stored used 1 plus 2 gives 3, against a limit of 5.
			ACLDAL.incrementQuota(ctx, acl, type, 2);
			ctx.commitTrans();

			Row row = ACLDAL.getQuota(ctx, acl, type);
			assertEquals(3, row.getLong(AclQuota.USED));
			assertEquals(5, row.getLong(AclQuota.LIMIT));
			// 3 + 2 = 5 reaches the limit and passes. 3 + 3 = 6 exceeds it, so both the check and
			// the increment throw.
			ACLDAL.checkQuotaAvailable(ctx, acl, type, 2);
			assertThrows(StatusException.NoAccess.NoQuota.class, () -> ACLDAL.checkQuotaAvailable(ctx, acl, type, 3));
			assertThrows(StatusException.NoAccess.NoQuota.class, () -> ACLDAL.incrementQuota(ctx, acl, type, 3));
			// updateQuota sets the used count to 4 outright; it does not add to the 3.
			ACLDAL.updateQuota(ctx, acl, type, 4);
			assertEquals(4, ACLDAL.getQuota(ctx, acl, type).getLong(AclQuota.USED));

			ctx.beginTrans();
			AclEntry entry = new AclEntry();
			entry.set(AclEntry.ID, acl);
			entry.set(AclEntry.PRINCIPAL_ID, "9100");
			entry.set(AclEntry.PERMISSION, AclEntry.DENIED);
			ctx.update(entry);
			ctx.commitTrans();

			// Only the principal holding the DENIED entry counts as denied; 9101 has no entry.
			assertTrue(ACLDAL.isExplicitlyDenied(ctx, acl, "9100", Context.Perm.VIEW));
			assertFalse(ACLDAL.isExplicitlyDenied(ctx, acl, "9101", Context.Perm.VIEW));
			// One ACL entry gives one permission row, carrying the principal's name and the stored
			// permission.
			Rows perms = ACLDAL.getPermissions(ctx, entry, true, new Filter(new ActionRequest(new HashMap<String, String[]>(), ctx)));
			assertEquals(1, perms.rowCount());
			Row perm = perms.iterator().next();
			assertEquals("Denied User", perm.getString("name"));
			assertEquals(AclEntry.DENIED, perm.getString(AclEntry.PERMISSION));
		} finally {
			// The context is closed even when an assertion fails.
			ctx.close();
		}
	}
}
