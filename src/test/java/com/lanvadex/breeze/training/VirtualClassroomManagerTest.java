package com.lanvadex.breeze.training;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;


import org.junit.jupiter.api.Test;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Sco;

/** A virtual classroom made in the meetings folder by a training manager who hosts meetings: its course is linked inside it and becomes its active course. */
class VirtualClassroomManagerTest {

	@Test
	void classroomTakesItsCourse() throws Exception {
		// Account 7 and its trees 7101 and 7104 come from this set-up, not from
		// TestDatabase.setUp.
		TestDatabase.account();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install("com.lanvadex.breeze.sco.ScoManager");
		ActionDispatcher.install(VirtualClassroomManager.class.getName());
		Context ctx = new Context("vc-test");
		Context manager = TestDatabase.login(6710);
		Context host = TestDatabase.login(6711);
		try {
			ctx.beginTrans();
			// the account's training managers and meeting hosts (the manager in both; as the schema makes them) and named classroom managers
			Acl acl = new Acl();
			// The acl id 6722 is the one the 'Classroom Managers' principal row below uses.
			acl.set(Acl.ID, 6722L);
			acl.set(Acl.PARENT_ID, 7L);
			ctx.update(acl);
			for (long id : new long[] { 7008, 7006 }) {
				CoreDAL.addGroupMembership(ctx, () -> id, () -> 6710L);
			}
			ctx.commitTrans();
			for (String sql : new String[] { "INSERT INTO pps_principals (principal_id, account_id, name, login, type, is_primary, has_children) "
					+ "VALUES (6722, 7, 'Classroom Managers', 'Classroom Managers', 26, 1, 1)",
					// on the account's meetings (7104) and courses (7101) trees
					"INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (7104, 6710, 4), (7101, 6710, 4), (7104, 6711, 4)",
					"INSERT INTO pps_acl_preferences (acl_id, lang, time_zone_id) VALUES (6710, 1, 25), (6711, 1, 25)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			// The course is made by the manager in the courses tree 7101; the host has no entry on
			// that tree.
			String course = ((Row) dispatch(manager, "sco-update", "folder-id", "7101", "type", "content", "icon", "course", "name", "Safety course").getResponse("sco")).getString(Sco.ID);
			// a meeting host who is no training manager may not make a classroom
			assertEquals("no-access", dispatch(host, "sco-update", "folder-id", "7104", "type", "meeting", "icon", "virtual-classroom", "name", "Other class").getStatus().getCode());
			String vc = ((Row) dispatch(manager, "sco-update", "folder-id", "7104", "type", "meeting", "icon", "virtual-classroom", "name", "Safety class")
					.getResponse("sco")).getString(Sco.ID);

			// only a course can be the classroom's course
			assertEquals("<status code=\"invalid\"><invalid field=\"type\" type=\"string\" subcode=\"format\"/></status>", ((Exception)
					dispatch(manager, "virtual-classroom-course-update", "sco-id", vc, "source-sco-id", vc).getStatus()).getMessage());
			// The answer is a new sco, the link, whose id differs from the course's.
			String link = ((Row) dispatch(manager, "virtual-classroom-course-update", "sco-id", vc, "source-sco-id", course)
					.getResponse("virtual-classroom-course")).getString(Sco.ID);
			// The link sits inside the classroom, points at the course by source-sco-id and takes
			// its name, and the classroom's field row holds the link's id.
			Row stored = ctx.prepareStatement("SELECT s.folder_id, s.source_sco_id, s.name, f.value FROM pps_scos s JOIN pps_acl_fields f ON f.acl_id = s.folder_id "
					+ "AND f.field_id = 154 WHERE s.sco_id = " + link).getRow();
			assertEquals(vc, stored.getString("folder-id"));
			assertEquals(course, stored.getString("source-sco-id"));
			assertEquals("Safety course", stored.getString("name"));
			assertEquals(link, stored.getString("value"));
			// The info call returns both the link and the course it points at.
			ActionResponse info = dispatch(manager, "virtual-classroom-course-info", "sco-id", vc);
			assertEquals(link, ((Row) info.getResponse("virtual-classroom-course")).getString(Sco.ID));
			assertEquals(course, ((Row) info.getResponse("virtual-classroom-source-course")).getString(Sco.ID));
			// the host who manages the meetings may make the link the active course, not a course he may not see
			assertEquals("ok", dispatch(host, "set-active-virtual-classroom-course", "sco-id", vc, "course-sco-id", link).getStatus().getCode());
			// The course itself lies in tree 7101, where the host has no entry, so it is refused.
			assertEquals("no-access", dispatch(host, "set-active-virtual-classroom-course", "sco-id", vc, "course-sco-id", course).getStatus().getCode());
		} finally {
			// The logins are closed before ctx, in reverse order of opening.
			host.close();
			manager.close();
			ctx.close();
		}
	}
}
