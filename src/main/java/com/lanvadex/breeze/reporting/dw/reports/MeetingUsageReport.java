/*
 * Describes the meeting usage report to a query builder as a fact table plus a catalog of
 * selectable columns. getFactTable returns the root table. getAllColumnConditions builds a fresh
 * list in which each column is wrapped in a ColumnConditions together with the join conditions
 * needed to reach its table. Fact columns carry no joins. The sco_details and cost_center columns
 * each need a join from the fact table, and owner columns go two hops through sco_details. The
 * last three entries pair an inner aliased column with an outer aggregate column that refers to
 * that alias by name.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.CompareCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.Distinct;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Field initializers run in textual order, so each Table must stay declared above the
 * JoinCondition and CompareCondition fields that wrap it. Moving a condition above its table would
 * hand a null Table to TableColumn.
 */
public class MeetingUsageReport extends SystemReport
{
	private static final Logger logger = LogManager.getLogger(MeetingUsageReport.class);

	/**
	 * The fact table for the meeting usage system report
	 */
	private Table meetingUsageFact = new Table(getTableNameForEnvironment("reporting_view_meeting_usage"), "meeting_usage_fact");
	/**
	 * The sco_details view exposes the SCO information.  We need to get the
	 * name, as well as some other properties, in order to report on them
	 */
	private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
	
	/**
	 * This table is used to get information on the owner of the SCO from
	 * the sco_details view.  We need to join users.user_id to sco_details.owner_user_id
	 */
	private Table ownerUserDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "owners");
	
	/**
	 * This table is used to get information on the cost center of the usage
	 * from the cost_centers dimension. We need to join meeting_usage_fact.dim_cost_center_id = cost_centers.cost_center_id
	 */
	private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
	
	/**
	 * Join condition to connect sco_details with the fact table
	 */
	private JoinCondition scoIdCondition = new JoinCondition(new TableColumn(meetingUsageFact, "sco_id"), new TableColumn(scoDetailsDimension, "sco_id"));

	/**
	 * Restricts sco_details to rows with sco_version = 1
	 */
	private CompareCondition scoVersionCondition = new CompareCondition(new TableColumn(scoDetailsDimension, "sco_version"), "=", "1", false);
	
	/**
	 * Join condition to connect users with sco_details
	 */
	private JoinCondition ownerUserCondition = new JoinCondition(new TableColumn(scoDetailsDimension, "owner_user_id"), new TableColumn(ownerUserDimension, "user_id"));
	
	/**
	 * Join condition to connect cost_centers with the fact table
	 */
	private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(meetingUsageFact, "dim_cost_center_id"), new TableColumn(costCenterDimension, "cost_center_id"));
	
	
	
	/**
	 * @see SystemReport#getFactTable()
	 */
	@Override
	public Table getFactTable()
	{
		// This is the same Table instance that every fact-side TableColumn and join condition in
		// this class is built from.
		return meetingUsageFact;
	}

	/**
	 * A new list and new condition lists are built on every call; nothing is cached, and entries
	 * keep the order in which they are added here.
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

		// One list instance is shared by every sco_details column below. The version condition
		// travels with the join, so picking any sco_details column also limits those rows to
		// sco_version = 1.
		List<Condition> scoJoin = new ArrayList<Condition>();
		scoJoin.add(scoIdCondition);
		scoJoin.add(scoVersionCondition);
		
		// Owners are reached through sco_details (fact.sco_id → sco_details.sco_id, then
		// sco_details.owner_user_id → owners.user_id). The two sco conditions therefore come
		// first, and an owner column alone still brings in sco_details with its version filter.
		List<Condition> ownerUserJoin = new ArrayList<Condition>();
		ownerUserJoin.add(scoIdCondition);
		ownerUserJoin.add(scoVersionCondition);
		ownerUserJoin.add(ownerUserCondition);

		// Cost centers hang directly off the fact table, so a single join is enough.
		List<Condition> costCenterJoin = new ArrayList<Condition>();
		costCenterJoin.add(costCenterCondition);
		
		// These entries use the one-argument constructor with no join list, because the columns
		// live on the fact table itself.
		columnConditions.add(
				new ColumnConditions(new TableColumn(meetingUsageFact, "dim_users_user_id")));
		columnConditions.add(
				new ColumnConditions(new TableColumn(meetingUsageFact, "date_created")));
		columnConditions.add(
				new ColumnConditions(new TableColumn(meetingUsageFact, "dim_cost_center_id")));
		
		columnConditions.add(
				new ColumnConditions(new TableColumn(meetingUsageFact, "sco_id")));
		columnConditions.add(
				new ColumnConditions(new TableColumn(meetingUsageFact, "account_id")));
		columnConditions.add(
				new ColumnConditions(new TableColumn(meetingUsageFact, "session_id")));
		columnConditions.add(
				new ColumnConditions(new TableColumn(meetingUsageFact, "meeting_attendance_minutes")));
		
		
		// Every sco_details column passes scoJoin, including sco_id and owner_user_id.
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_version"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_description"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"), scoJoin));		
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "url"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "language"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_sco_id"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_created"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_modified"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_start_date"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_end_date"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "version_start_date"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "version_end_date"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_tag_id"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "storage_bytes_kb"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "owner_user_id"), scoJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), scoJoin));
		
		
		// The cost center columns share costCenterJoin: fact.dim_cost_center_id =
		// cost_center.cost_center_id.
		columnConditions.add(
				new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
		columnConditions.add(
				new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));
		
		
		// Owner columns get an owner_ alias so that they appear as, for example, owner_login
		// rather than the bare users column name.
		TableColumn ownerUserIdColumn = new TableColumn(ownerUserDimension, "user_id");
		ownerUserIdColumn.setAlias("owner_user_id");
		columnConditions.add(
				new ColumnConditions(ownerUserIdColumn, ownerUserJoin));
		
		TableColumn ownerLoginColumn = new TableColumn(ownerUserDimension, "login");
		ownerLoginColumn.setAlias("owner_login");
		columnConditions.add(
				new ColumnConditions(ownerLoginColumn, ownerUserJoin));

		TableColumn ownerFirstNameColumn = new TableColumn(ownerUserDimension, "first_name");
		ownerFirstNameColumn.setAlias("owner_first_name");
		columnConditions.add(
				new ColumnConditions(ownerFirstNameColumn, ownerUserJoin));
		
		TableColumn ownerLastNameColumn = new TableColumn(ownerUserDimension, "last_name");
		ownerLastNameColumn.setAlias("owner_last_name");
		columnConditions.add(
				new ColumnConditions(ownerLastNameColumn, ownerUserJoin));
		
		TableColumn ownerEmailColumn = new TableColumn(ownerUserDimension, "email");
		ownerEmailColumn.setAlias("owner_email");
		columnConditions.add(
				new ColumnConditions(ownerEmailColumn, ownerUserJoin));
		
		// This account_id is added without an alias, unlike the other owner columns above.
		columnConditions.add(
				new ColumnConditions(new TableColumn(ownerUserDimension, "account_id"), ownerUserJoin));
		
		// This inner column attaches a Sum and is flagged as an aggregate. Its alias must stay
		// exactly "meeting_attendance_minutes", because the outer column below names it by that
		// string.
		TableColumn meetingAttendanceColumn = new TableColumn(meetingUsageFact, "meeting_attendance_minutes");
		meetingAttendanceColumn.addFunction(new Sum());
		meetingAttendanceColumn.setAggregateColumn(true);
		meetingAttendanceColumn.setAlias("meeting_attendance_minutes");
		
		// A null table makes this column refer only to the inner alias by name. Sum then IsNull
		// are attached in that order, and the result is exposed as aggregate_meeting_minutes.
		TableColumn outerMeetingAttendanceColumn = new TableColumn(null, "meeting_attendance_minutes");
		outerMeetingAttendanceColumn.addFunction(new Sum());
		outerMeetingAttendanceColumn.addFunction(new IsNull());
		outerMeetingAttendanceColumn.setAlias("aggregate_meeting_minutes");
		outerMeetingAttendanceColumn.setAggregateColumn(true);
		
		ColumnConditions meetingAttendanceColumnConditions = new ColumnConditions(meetingAttendanceColumn);
		meetingAttendanceColumnConditions.setOuterSelectColumn(outerMeetingAttendanceColumn);
		// With the flag false, only the outer aggregate is meant for the outer select. The same
		// pattern is repeated for sessions and attendees.
		meetingAttendanceColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(meetingAttendanceColumnConditions);
		
		// Here the inner column carries no function and is only renamed. Aggregation happens in
		// the outer column through Distinct and Count: session ids A, A, B would give 2 when
		// counted distinctly.
		TableColumn meetingSessionsColumn = new TableColumn(meetingUsageFact, "session_id");
		meetingSessionsColumn.setAlias("meeting_sessions");
		
		TableColumn outerMeetingSessionsColumn = new TableColumn(null, "meeting_sessions");
		outerMeetingSessionsColumn.addFunction(new Distinct());
		outerMeetingSessionsColumn.addFunction(new Count());
		outerMeetingSessionsColumn.addFunction(new IsNull());
		outerMeetingSessionsColumn.setAlias("aggregate_meeting_sessions");
		outerMeetingSessionsColumn.setAggregateColumn(true);
		
		ColumnConditions meetingSessionsColumnConditions = new ColumnConditions(meetingSessionsColumn);
		meetingSessionsColumnConditions.setOuterSelectColumn(outerMeetingSessionsColumn);
		meetingSessionsColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(meetingSessionsColumnConditions);
		
		// Attendees follow the sessions pattern on dim_users_user_id, aliased meeting_attendees. A
		// user appearing in several fact rows is counted once by the distinct count.
		TableColumn innerMeetingAttendeesColumn = new TableColumn(meetingUsageFact, "dim_users_user_id");
		innerMeetingAttendeesColumn.setAlias("meeting_attendees");
		
		TableColumn meetingAttendeesColumn = new TableColumn(null, "meeting_attendees");
		meetingAttendeesColumn.addFunction(new Distinct());
		meetingAttendeesColumn.addFunction(new Count());
		meetingAttendeesColumn.addFunction(new IsNull());
		meetingAttendeesColumn.setAlias("aggregate_meeting_attendees");
		meetingAttendeesColumn.setAggregateColumn(true);
		
		ColumnConditions meetingAttendeesColumnConditions = new ColumnConditions(innerMeetingAttendeesColumn);
		meetingAttendeesColumnConditions.setOuterSelectColumn(meetingAttendeesColumn);
		meetingAttendeesColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(meetingAttendeesColumnConditions);		
		
		// The caller receives the full catalog; this method applies no selection or filtering to
		// it.
		return columnConditions;
	}
}
