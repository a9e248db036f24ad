package com.lanvadex.breeze.reporting.dw.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.reporting.dw.sqlengine.LeftOuterJoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Select;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import org.junit.jupiter.api.Test;

class ReportQueryFactoryTest {

	@Test
	void buildsTheSqlOfAQueryReadFromXml() throws Exception {
		ReportQueryFactory factory = ReportQueryFactory.getInstance(new Context("report"));
		ReportQuery query = factory.constructQueryFromXMLString("<connect-reporting-query><report name=\"sco-report\">"
				+ "<select name=\"sco_id\"/><select name=\"sco_name\"/><order-by name=\"sco_name\"/>"
				+ "<filter field=\"sco_type\" type=\"=\" value=\"'curriculum'\"/>"
				+ "<complex-filter operator=\"OR\"><filter field=\"sco_name\" type=\"=\" value=\"'a'\"/>"
				+ "<filter field=\"sco_name\" type=\"=\" value=\"'b'\"/></complex-filter>"
				+ "</report></connect-reporting-query>");
		factory.buildReportQueryStatement(query);

		String sql = query.getCommandText().replaceAll("\\s+", " ").trim();
		assertTrue(sql.startsWith("SELECT sco_details.sco_id, sco_details.sco_name FROM reporting_fact_scos sco_fact, reporting_dim_sco_details sco_details WHERE"), sql);
		assertTrue(sql.contains("sco_details.sco_type = ?"), sql);
		assertTrue(sql.contains("( sco_details.sco_name = ? OR sco_details.sco_name = ?)"), sql);
		assertTrue(sql.endsWith("ORDER BY sco_details.sco_name"), sql);
		assertEquals(3, query.getParameters().size());
		assertTrue(query.getParameters().containsAll(java.util.List.of("curriculum", "a", "b")), query.getParameters().toString());

		// the cost center of an activity is reached through the activity's details row
		sql = sqlOf(factory, "activity-report", "<select name=\"cost_center_name\"/>");
		assertTrue(sql.contains("activity_fact.dim_activity_details_activity_id = activity_details.activity_id"), sql);
		assertTrue(sql.contains("activity_details.dim_cost_center_id = cost_center.cost_center_id"), sql);

		// the attendee count reads the user id and the guest count by name, so the inner select has them
		sql = sqlOf(factory, "meeting-status-report", "<select name=\"number_of_attendees\"/>");
		assertTrue(sql.contains("meeting_status_fact.dim_users_user_id, meeting_status_fact.number_of_guest_attendees FROM"), sql);

		// the storage sum alone still joins each fact row to its own details row
		sql = sqlOf(factory, "sco-report", "<select name=\"aggregate_storage_bytes_kb\"/>");
		assertTrue(sql.endsWith("WHERE sco_fact.dim_sco_details_sco_id = sco_details.sco_id AND sco_fact.dim_sco_details_sco_version = sco_details.sco_version"), sql);

		// a descending order applies to every order-by column
		sql = sqlOf(factory, "sco-report", "<select name=\"sco_id\"/>"
				+ "<order-by name=\"sco_name\"/><order-by name=\"sco_id\"/><orientation order=\"descending\"/>");
		assertTrue(sql.endsWith("ORDER BY sco_details.sco_name DESC, sco_details.sco_id DESC"), sql);
	}

	@Test
	void keepsASecondAliasOfAnOuterJoinedTableInTheFromClause() {
		// a sco's details outer-joined to the fact, and the same view again as the details of its parent
		Table fact = new Table("reporting_fact_scos", "sco_fact");
		Table details = new Table("reporting_dim_sco_details", "sco_details");
		Select select = new Select(fact);
		select.addColumn(details.createCopy("parent_details").getTableColumn("sco_name"));
		select.addCondition(new LeftOuterJoinCondition(fact.getTableColumn("dim_sco_details_sco_id"), details.getTableColumn("sco_id")));
		String sql = select.toString().replaceAll("\\s+", " ").trim();
		assertTrue(sql.endsWith("FROM reporting_fact_scos sco_fact LEFT OUTER JOIN reporting_dim_sco_details sco_details"
				+ " ON sco_fact.dim_sco_details_sco_id = sco_details.sco_id, reporting_dim_sco_details parent_details"), sql);
	}

	private static String sqlOf(ReportQueryFactory factory, String report, String body) throws Exception {
		ReportQuery query = factory.constructQueryFromXMLString("<connect-reporting-query><report name=\"" + report + "\">"
				+ body + "</report></connect-reporting-query>");
		factory.buildReportQueryStatement(query);
		return query.getCommandText().replaceAll("\\s+", " ").trim();
	}

	@Test
	void buildsTheSqlOfAQueryAsText() throws Exception {
		// REPORT_MANAGER_USE_PREPARED_STATEMENTS=false: the values go into the SQL text
		ConfigProperty.reportManagerUsePreparedStatements = Boolean.FALSE;
		try {
			ReportQueryFactory factory = ReportQueryFactory.getInstance(new Context("report"));
			// role and sco_name are reached through the attendance condition and the sco join
			String sql = sqlOf(factory, "attendance-report",
					"<select name=\"sco_name\"/><order-by name=\"role\"/><filter field=\"role\" type=\"=\" value=\"'host'\"/>"
					+ "<complex-filter operator=\"OR\"><filter field=\"role\" type=\"=\" value=\"'presenter'\"/>"
					+ "<filter field=\"sco_name\" type=\"=\" value=\"'Kickoff'\"/></complex-filter>");
			assertTrue(sql.contains("activity_details.role = 'host'"), sql);
			assertTrue(sql.contains("( activity_details.role = 'presenter' OR sco_details.sco_name = 'Kickoff')"), sql);
			assertTrue(sql.contains("activity_details.attendance_activity = 1"), sql);
			assertTrue(sql.endsWith("ORDER BY activity_details.role"), sql);
			// both sides of a complex filter on one field
			sql = sqlOf(factory, "user-report", "<select name=\"login\"/><complex-filter operator=\"OR\">"
					+ "<filter field=\"login\" type=\"=\" value=\"'a'\"/><filter field=\"login\" type=\"=\" value=\"'b'\"/></complex-filter>");
			assertTrue(sql.contains("( users.login = 'a' OR users.login = 'b')"), sql);
		} finally {
			ConfigProperty.reportManagerUsePreparedStatements = Boolean.TRUE;
		}
	}
}
