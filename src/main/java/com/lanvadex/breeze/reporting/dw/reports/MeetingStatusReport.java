/*
 * Defines the meeting-status report query: a fact view joined to SCO details, users, user groups
 * and cost centers, plus a second handle on the users table that stands for the SCO's owner. The
 * constructor creates all six Table objects first and then the seven join conditions bound to
 * them. The owner join hangs off the SCO details table rather than the fact table.
 * getAllColumnConditions lists fact columns without joins, dimension columns with the join lists
 * that reach their table, and owner columns under owner_ aliases. It then adds two aggregate
 * attendee counts whose inner selects depend on the attended, entry_role, user id and guest-count
 * columns.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.AdhocColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.CaseStatementColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.ElseClause;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.WhenClause;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Meeting Status Report gives status information about meetings in an account, joined with the meeting details,
 * the users, their groups and cost centers, and the meeting owner.
 */
public class MeetingStatusReport extends MeetingReport {

	private static final Logger logger = LogManager.getLogger(MeetingStatusReport.class);
	// Building blocks required for the base query
	private final Table meetingStatusFact;

	// Dimension tables for this report
	private final Table scoDetailsDimension;
	private final Table userDimension;
	private final Table groupDimension;
	// user costcenter
	private final Table costCenterDimension;
	// Content owner
	private final Table ownerUserDimension; // Alias owners

	// Conditions to join the meeting_status fact to the sco_details dimension table
	private final JoinCondition scoIdCondition;
	private final JoinCondition scoVersionCondition;

	// Conditions to join the meeting_status fact to the user dimension table
	private final JoinCondition userCondition;
		
	// Conditions to join the meeting_status fact to the group dimension table
	private final JoinCondition groupCondition;

	// Conditions to join the meeting_status fact and cost_center dimension table
	private final JoinCondition costCenterCondition;

	/**
	 * Links each SCO's owner_user_id to a row of the owners table.
	 */
	private final JoinCondition ownerUserCondition;

	/**
	 * All tables are created before any JoinCondition because each condition holds TableColumns
	 * bound to these Table objects.
	 */
	public MeetingStatusReport() {
		meetingStatusFact = new Table(getTableNameForEnvironment("reporting_view_meeting_status"),
				"meeting_status_fact");

		scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"),
				"sco_details");

		userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"),
				"users");

		groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"),
				"groups");

		costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"),
				"cost_center");

		// The same resolved users table is opened a second time under the name owners, so owners
		// can be joined independently of the session user held in userDimension.
		ownerUserDimension = new Table(getTableNameForEnvironment("reporting_dim_users"),
				"owners");

		scoIdCondition = new JoinCondition(new TableColumn(meetingStatusFact, "dim_sco_details_sco_id"),
				new TableColumn(scoDetailsDimension, "sco_id"));

		// SCO details are matched on both id and version; the two conditions are used together in
		// scoJoin, so a row matches only the SCO version recorded on the fact row.
		scoVersionCondition = new JoinCondition(
				new TableColumn(meetingStatusFact, "dim_sco_details_sco_version"),
				new TableColumn(scoDetailsDimension, "sco_version"));

		costCenterCondition = new JoinCondition(new TableColumn(meetingStatusFact, "dim_cost_center_id"), 
				new TableColumn(costCenterDimension, "cost_center_id"));

		userCondition = new JoinCondition(new TableColumn(meetingStatusFact, "dim_users_user_id"), 
				new TableColumn(userDimension, "user_id"));
		
		// Groups join on the fact's user id, like userCondition, so a user in several groups
		// matches the fact row once per group.
		groupCondition = new JoinCondition(new TableColumn(meetingStatusFact, "dim_users_user_id"),
				new TableColumn(groupDimension, "user_id"));
		
		// This join starts from sco_details.owner_user_id, not from the fact table, so it only
		// works once sco_details itself is joined.
		ownerUserCondition = new JoinCondition(new TableColumn(scoDetailsDimension, "owner_user_id"),
				new TableColumn(ownerUserDimension, "user_id"));

	}

	/**
	 * Returns the meeting-status view as the base table the joins start from.
	 */
	@Override
	public Table getFactTable() { return meetingStatusFact; }

	/**
	 * Builds a fresh list each call, ordered as fact columns, SCO details, users, groups, cost
	 * center, owner columns, then the two aggregate counts.
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

		// Each list below is new per call and shared by every column of one dimension.
		List<Condition> scoJoin = new ArrayList<Condition>();
		scoJoin.add(scoIdCondition);
		scoJoin.add(scoVersionCondition);
		
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);
		
		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);

		List<Condition> costCenterJoin = new ArrayList<Condition>();
		costCenterJoin.add(costCenterCondition);
		
		// Reaching owners takes two hops: the SCO id and version joins first, then the owner join
		// on sco_details, so the three conditions are listed in that order.
		List<Condition> ownerUserJoin = new ArrayList<Condition>();
		ownerUserJoin.add(scoIdCondition);
		ownerUserJoin.add(scoVersionCondition);
		ownerUserJoin.add(ownerUserCondition); 

		// Meeting Status columns
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "dim_sco_details_sco_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact, "dim_sco_details_sco_version")));
		// Kept in a variable because the attendee-count columns below add this same instance as a
		// dependent.
		ColumnConditions userIdColumn = new ColumnConditions(new TableColumn(meetingStatusFact, "dim_users_user_id"));
		columnConditions.add(userIdColumn);
		
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"certificate_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"total_time_seconds")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"average_time_seconds")));
		// entry_role and attended are kept for the same reason; both feed the attendee-count
		// conditions.
		ColumnConditions entryRoleColumn = new ColumnConditions(new TableColumn(meetingStatusFact,"entry_role"));
		columnConditions.add(entryRoleColumn);
		ColumnConditions attendedColumn = new ColumnConditions(new TableColumn(meetingStatusFact,"attended"));
		columnConditions.add(attendedColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"peak_session_users")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"date_first_session")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"date_last_session")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"average_session_duration_seconds")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"average_session_users")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"total_content_bytes_kb")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"date_first_attendance")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"date_last_attendance")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"sessions_attended")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"distinct_sessions")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"dim_cost_center_id")));
		// The guest count is kept so the number_of_attendees column can add it as a dependent.
		ColumnConditions guestAttendeesColumn = new ColumnConditions(new TableColumn(meetingStatusFact,"number_of_guest_attendees"));
		columnConditions.add(guestAttendeesColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"account_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"is_mobile")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"total_mobile_minutes")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingStatusFact,"total_mobile_users")));

		// SCO Details Dimension
		ColumnConditions scoIdColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoJoin);
		columnConditions.add(scoIdColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_version"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_description"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "url"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "language"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_sco_id"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_created"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_modified"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_start_date"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_end_date"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_start_date"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_end_date"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_tag_id"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "owner_user_id"),scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"),scoJoin));


		// User Dimension

		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"), userJoin)); 		
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "login"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "email"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_description"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_type"), userJoin));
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
		// account_id appears on several tables here; each entry is bound to its own Table object.
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "account_id"), userJoin));

		// Group Dimension

		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

		// Cost Center Dimension
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));
		
		// Content Owner
		TableColumn ownerUserIdColumn = new TableColumn(ownerUserDimension, "user_id");
		// Owner columns get owner_ aliases because the owners table has the same columns as users;
		// without them the two user_id, login and name columns would share output names.
		ownerUserIdColumn.setAlias("owner_user_id");		
		columnConditions.add(new ColumnConditions(ownerUserIdColumn, ownerUserJoin));
		TableColumn ownerLoginColumn = new TableColumn(ownerUserDimension, "login");
		ownerLoginColumn.setAlias("owner_login");
		columnConditions.add(new ColumnConditions(ownerLoginColumn, ownerUserJoin));
		TableColumn ownerFirstNameColumn = new TableColumn(ownerUserDimension, "first_name");
		ownerFirstNameColumn.setAlias("owner_first_name");
		columnConditions.add(new ColumnConditions(ownerFirstNameColumn, ownerUserJoin));
		TableColumn ownerLastNameColumn = new TableColumn(ownerUserDimension, "last_name");
		ownerLastNameColumn.setAlias("owner_last_name");
		columnConditions.add(new ColumnConditions(ownerLastNameColumn, ownerUserJoin));
		TableColumn ownerEmailColumn = new TableColumn(ownerUserDimension, "email");
		ownerEmailColumn.setAlias("owner_email");
		columnConditions.add(new ColumnConditions(ownerEmailColumn, ownerUserJoin));


		// Adhoc columns
		// Number of attendees column

		// Counts registered non-guest users who attended and adds the number of guest attendees.
		// The final column is named number_of_attendees.

		// This column needs to be dependent on attended and entry_role columns so they show up in the columns listing part of the query.

		ColumnConditions numberAttendedColumnConditions = new ColumnConditions(new TableColumn(meetingStatusFact,"attended"));
		// attended comes in as the base column, so entry_role, user id and guest count are added as dependents.
		numberAttendedColumnConditions.addDependentColumn(entryRoleColumn);
		// Dependents are the same ColumnConditions instances already added to the list above, not
		// new copies.
		numberAttendedColumnConditions.addDependentColumn(userIdColumn);
		numberAttendedColumnConditions.addDependentColumn(guestAttendeesColumn);
		
		// Sums 1 for each row whose role is not the guest placeholder, whose attended flag matches
		// the true placeholder and whose dim_users_user_id is above 0, then adds
		// number_of_guest_attendees once outside the SUM. Example: four rows, three matching and
		// one with user id 0, plus number_of_guest_attendees of 2 give 3 + 2 = 5.
		String numberAttendedExpression = "(SUM(CASE WHEN NOT entry_role = '{guest}' AND attended = '{true}' AND dim_users_user_id > 0 THEN 1 ELSE 0 END) + number_of_guest_attendees)";
		
		AdhocColumn numberAttendedColumn = new AdhocColumn(numberAttendedExpression, "number_of_attendees");

		// A null table marks the column as built from the adhoc expression rather than a table
		// column; unlike the registered count below, no Sum function is added because SUM is
		// already inside the expression string.
		TableColumn numberAttendedTableColumn = new TableColumn(null, numberAttendedColumn);
		numberAttendedTableColumn.setAggregateColumn(true);
		numberAttendedColumnConditions.setOuterSelectColumn(numberAttendedTableColumn);
		// Marked false like the registered-attendee count below, so both aggregates are configured
		// the same way for the outer select.
		numberAttendedColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(numberAttendedColumnConditions);

		// Number of registered Attendees column

		// Since we have multiple conditions that we need to satisfy a simple where statement based on a single column is out of the question.
		// We want this column to show up in the outer select & we want the types attended and entry_role to show up in the inner select.
		ColumnConditions numberRegisteredColumnConditions = new ColumnConditions(new TableColumn(meetingStatusFact,"dim_users_user_id"));
		numberRegisteredColumnConditions.addDependentColumn(attendedColumn);
		numberRegisteredColumnConditions.addDependentColumn(entryRoleColumn);

		CaseStatementColumn numberRegisteredCase = new CaseStatementColumn("",null);
		// Uses the same condition as the number_of_attendees expression, so for the same rows the
		// two columns differ only by number_of_guest_attendees; with the earlier example this one
		// yields 3.
		numberRegisteredCase.addWhenClause(new WhenClause("NOT entry_role = '{guest}' AND attended = '{true}' AND dim_users_user_id > 0", "1"));
		numberRegisteredCase.setElseClause(new ElseClause("0"));
		TableColumn numberOfRegisteredColumn = new TableColumn(null,numberRegisteredCase);
		// Sum is added as a function here, whereas the attendee expression writes SUM into its
		// string; either way each matching row contributes 1 and every other row 0.
		numberOfRegisteredColumn.addFunction(new Sum());
		numberOfRegisteredColumn.setAlias("number_of_registered_attendees");
		numberOfRegisteredColumn.setAggregateColumn(true);
		numberRegisteredColumnConditions.setOuterSelectColumn(numberOfRegisteredColumn);
		numberRegisteredColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(numberRegisteredColumnConditions);

		// The list ends with the two aggregates after all plain columns.
		return columnConditions;
	}
}
