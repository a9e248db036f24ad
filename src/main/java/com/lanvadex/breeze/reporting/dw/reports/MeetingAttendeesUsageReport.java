/*
 * Describes a meeting-attendee report query as a fact view joined to user, group and cost-center
 * dimension tables. The constructor builds the four Table objects and the three join conditions
 * once. getAllColumnConditions then wraps each selectable column in a ColumnConditions, giving
 * every dimension column the join that reaches its table and fact columns none. The last entry
 * pairs an inner attendee column with an aggregate outer column that refers to it by alias. Each
 * call builds a fresh list and fresh column objects but reuses the join conditions held in the
 * fields.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeetingAttendeesUsageReport extends Report {
	private static final Logger logger = LogManager.getLogger(MeetingAttendeesUsageReport.class);

	/**
	 * Each table's name is resolved through the inherited getTableNameForEnvironment, with the
	 * second constructor argument as its short name.
	 */
	private Table meetingAttendeesFact = null;
	private Table userDimension = null;
	private Table groupDimension = null;
	private Table costCenterDimension = null;
	/**
	 * Built once in the constructor and shared by every list that getAllColumnConditions returns.
	 */
	private JoinCondition userCondition = null;
	private JoinCondition groupCondition = null;
	private JoinCondition costCenterCondition = null;

	public MeetingAttendeesUsageReport() {
		meetingAttendeesFact = new Table(getTableNameForEnvironment("reporting_view_meeting_attendees"),
				"meeting_attendees_fact");
		userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
		groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
		costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");

		// Users and groups are both reached from the fact's dim_users_user_id, so group rows are
		// matched to the attendee directly rather than through the users table.
		userCondition = new JoinCondition(new TableColumn(meetingAttendeesFact, "dim_users_user_id"), new TableColumn(
				userDimension, "user_id"));
		groupCondition = new JoinCondition(new TableColumn(meetingAttendeesFact, "dim_users_user_id"), new TableColumn(
				groupDimension, "user_id"));
		// Cost centers join on the fact's own dim_cost_center_id, independent of the two
		// user-based joins.
		costCenterCondition = new JoinCondition(new TableColumn(meetingAttendeesFact, "dim_cost_center_id"),
				new TableColumn(costCenterDimension, "cost_center_id"));
	}

	@Override
	public Table getFactTable() {
		return meetingAttendeesFact;
	}

	/**
	 * Entries are added as fact columns, then user, group and cost-center columns, then the
	 * attendee aggregate, and the returned list keeps that order.
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

		// One single-element join list per dimension; all columns of that dimension get the same
		// list object, so they all require the same join.
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);

		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);

		List<Condition> costCenterJoin = new ArrayList<Condition>();
		costCenterJoin.add(costCenterCondition);

		// Fact columns carry no join list because they are read from the fact view itself.
		columnConditions.add(new ColumnConditions(new TableColumn(meetingAttendeesFact, "dim_users_user_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingAttendeesFact, "date_created")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingAttendeesFact, "dim_cost_center_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingAttendeesFact, "account_id")));
		// Users
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "login"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "email"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_description"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_type"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "most_recent_session"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "session_status"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "manager_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "disabled"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_1"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_2"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_3"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_4"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_5"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_6"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_7"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_8"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_9"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_10"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "account_id"), userJoin));
		// Groups
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
		// Group columns pass groupJoin, so selecting any of them brings in the user-id join to the
		// group table.
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));
		// Cost Centers
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
		columnConditions
				.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));

		// The fact's dim_users_user_id is selected a second time under the alias meeting_attendees
		// so the outer column below can name it.
		TableColumn innerMeetingAttendeesColumn = new TableColumn(meetingAttendeesFact, "dim_users_user_id");
		innerMeetingAttendeesColumn.setAlias("meeting_attendees");

		// No table is given because this column names the inner alias, not a table column; its
		// name must stay equal to the alias set above or the reference will not match.
		TableColumn meetingAttendeesColumn = new TableColumn(null, "meeting_attendees");
		meetingAttendeesColumn.addFunction(new Count());
		meetingAttendeesColumn.addFunction(new IsNull());
		meetingAttendeesColumn.setAlias("aggregate_meeting_attendees");
		// Flagged as an aggregate and aliased aggregate_meeting_attendees, which is the name the
		// outer result carries for this value.
		meetingAttendeesColumn.setAggregateColumn(true);

		ColumnConditions meetingAttendeesColumnConditions = new ColumnConditions(innerMeetingAttendeesColumn);
		meetingAttendeesColumnConditions.setOuterSelectColumn(meetingAttendeesColumn);
		// This is the only entry in the list that sets setColumnInOuterSelect to false; every
		// other entry leaves it unchanged.
		meetingAttendeesColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(meetingAttendeesColumnConditions);

		return columnConditions;
	}

}
