package com.lanvadex.breeze.training;

import static com.lanvadex.airspeed.db.TestDatabase.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.breeze.model.Sco;

/** A curriculum of two courses where the second requires the first: the path is stored, opens once the first is completed, and the completion shows on the training dashboard. */
class LearningPathManagerTest {

	/**
	 * Returns the "access" value the curriculum-taker report gives user 9810 for one course of the
	 * curriculum, or null when the report lists no row with that course id.
	 */
	private static String access(Context ctx, String curriculum, String sco) throws Exception {
		ActionResponse resp = dispatch(ctx, "report-curriculum-taker", "sco-id", curriculum, "user-id", "9810");
		assertEquals(ActionResponse.OK, resp.getStatus());
		for (Iterator<Row> i = ((Rows) resp.getResponse("report-curriculum-taker")).iterator(); i.hasNext();) {
			Row row = i.next();
			if (sco.equals(row.getString(Sco.ID))) {
				return row.getString("access");
			}
		}
		// A null here makes the caller's assertEquals fail with a readable message instead of
		// throwing inside the loop.
		return null;
	}

	@Test
	void requiredCourseOpensTheNextOnceCompleted() throws Exception {
		TestDatabase.setUp();
		ActionDispatcher.install("com.lanvadex.breeze.model.Init");
		ActionDispatcher.install("com.lanvadex.breeze.sco.ScoManager");
		ActionDispatcher.install(TrainingManager.class.getName());
		ActionDispatcher.install(LearningPathManager.class.getName());
		ActionDispatcher.install(Reports.class.getName());
		Context ctx = new Context("training-test");
		try {
			ctx.beginTrans();
			TestDatabase.tree(ctx, 9800L, "Training");
			TestDatabase.preferences(ctx, 7L);
			ctx.commitTrans();
			// Learner 9810 in account 7: the same id is passed as user-id to the report and used
			// as principal_id of the transcripts below.
			ctx.prepareStatement("INSERT INTO pps_principals (principal_id, account_id, name, login, type, is_primary, has_children) "
					+ "VALUES (9810, 7, 'Learner', 'learner@example.com', 0, 0, 0)").executeUpdates();
			ctx.prepareStatement("INSERT INTO pps_users (user_id) VALUES (9810)").executeUpdates();

			String curriculum = ((Row) dispatch(ctx, "sco-update", "folder-id", "9800", "type", "curriculum", "name", "Onboarding").getResponse("sco")).getString(Sco.ID);
			String safety = ((Row) dispatch(ctx, "sco-update", "folder-id", curriculum, "type", "content", "name", "Safety").getResponse("sco")).getString(Sco.ID);
			String ethics = ((Row) dispatch(ctx, "sco-update", "folder-id", curriculum, "type", "content", "name", "Ethics").getResponse("sco")).getString(Sco.ID);

			// more paths than the caller allows are refused
			assertEquals("too-much-data", dispatch(ctx, "learning-path-update", "curriculum-id", curriculum, "current-sco-id", ethics,
					"target-sco-id", safety, "path-type", "prereq-required", "check-max-learning-paths", "0").getStatus().getCode());
			// The refused call above must have stored nothing, since exactly one path is expected
			// afterwards.
			assertEquals(ActionResponse.OK, dispatch(ctx, "learning-path-update", "curriculum-id", curriculum, "current-sco-id", ethics,
					"target-sco-id", safety, "path-type", "prereq-required").getStatus());
			// Passing the curriculum as both sco-id and curriculum-id lists every path of the
			// curriculum.
			Rows paths = (Rows) dispatch(ctx, "learning-path-info", "sco-id", curriculum, "curriculum-id", curriculum).getResponse("learning-paths");
			assertEquals(1, paths.rowCount());
			Row path = paths.iterator().next();
			// The path row carries the name of the target course, the one that has to be completed
			// first.
			assertEquals("Safety", path.getString(Sco.NAME));
			assertEquals("prereq-required", path.getString("path-type"));
			// a user who may see one of its courses, but not the curriculum, is not shown its paths
			Context user = TestDatabase.login(9820);
			// User 9820 gets a permission entry on the Safety course only and none on the
			// curriculum, which is what the refusal below depends on.
			ctx.prepareStatement("INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (" + safety + ", 9820, 2)").executeUpdates();
			assertEquals("no-access", dispatch(user, "learning-path-info", "sco-id", safety, "curriculum-id", curriculum).getStatus().getCode());
			user.close();

			// With no transcript for Safety yet, Ethics is still closed.
			assertEquals("access-blocked", access(ctx, curriculum, ethics));
			// A transcript for Safety with status 'C' is what the following call must see as
			// completed.
			ctx.prepareStatement("INSERT INTO pps_transcripts (transcript_id, principal_id, sco_id, status, date_created) VALUES (9811, 9810, "
					+ safety + ", 'C', CURRENT_TIMESTAMP)").executeUpdates();
			assertEquals("access-open", access(ctx, curriculum, ethics));
			// with no completion requirements the curriculum counts as completed: its transcript is made under an override session of its own
			Row transcript = ctx.prepareStatement("SELECT t.transcript_id, t.status, s.user_id FROM pps_transcripts t JOIN pps_user_sessions s ON s.session_id = t.session_id "
					+ "WHERE t.principal_id = 9810 AND t.sco_id = " + curriculum).getRow();
			assertEquals("completed", transcript.getString("status"));
			// The curriculum's transcript joins to a session whose user is the learner.
			assertEquals(9810, transcript.getLong("user-id"));
			// the transcript report shows the curriculum as a curriculum, and the transcript's own status
			Row taken = ((Rows) dispatch(ctx, "report-training-transcripts", "sco-id", curriculum).getResponse("report-training-transcripts")).iterator().next();
			assertEquals("curriculum", taken.getString(Sco.TYPE));
			assertEquals("completed", taken.getString("status"));
			// and the training dashboard of the folder counts the learner who completed it
			Row dashboard = ((Rows) dispatch(ctx, "report-dashboard-user-curriculum-status", "sco-id", "9800")
					.getResponse("report-dashboard-user-curriculum-status")).iterator().next();
			assertEquals("Onboarding", dashboard.getString(Sco.NAME));
			assertEquals(1, dashboard.getLong("num-complete"));
		} finally {
			ctx.close();
		}
	}
}
