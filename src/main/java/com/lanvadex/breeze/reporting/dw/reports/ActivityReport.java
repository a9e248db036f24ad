/*
 * Describes, as data rather than SQL text, every column an activity report can select. The columns
 * come from the activity fact table and, through its activity-details dimension, from the SCO, SCO
 * fact, user, group and cost-center tables. The Table aliases and JoinCondition objects are fields
 * built once per instance. getAllColumnConditions pairs each column with the ordered join
 * conditions that lead from activityFact, which getFactTable returns, to that column's table. Fact
 * columns carry no join list. The plain columns are followed by derived ones: aggregates,
 * CASE-based counts and raw SQL expressions, many of which name earlier entries as dependent
 * columns or supply a separate column for an outer select.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.AdhocColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.CaseStatementColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.Distinct;
import com.lanvadex.breeze.reporting.dw.sqlengine.ElseClause;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Max;
import com.lanvadex.breeze.reporting.dw.sqlengine.Min;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.WhenClause;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActivityReport extends Report
{
	private final static Logger logger = LogManager.getLogger(ActivityReport.class);

	//tables needed
	private Table activityFact = new Table(getTableNameForEnvironment("reporting_fact_activity"), "activity_fact");
	/**
	 * Each Table pairs the name from getTableNameForEnvironment with a fixed alias. The raw SQL
	 * strings further down spell out activity_details and sco_details by hand, so renaming those
	 * aliases here would break them. These initializers run after the Report constructor returns,
	 * and in declaration order.
	 */
	private Table activityDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_activity_details"), "activity_details");
	private Table scoFact = new Table(getTableNameForEnvironment("reporting_fact_scos"), "sco_fact");
	private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
	private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
	
	//join conditions
	private JoinCondition activityDetailsCondition = new JoinCondition(new TableColumn(activityFact, "dim_activity_details_activity_id"), new TableColumn(activityDetailsDimension, "activity_id"));
	/**
	 * Every join condition except activityDetailsCondition takes its left side from
	 * activityDetailsDimension. Java rejects forward references in field initializers, so the
	 * table fields must stay declared above these.
	 */
	private JoinCondition scoIdCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_id"), new TableColumn(scoDetailsDimension, "sco_id"));
	/**
	 * SCO details are matched on id and version together. An activity that points at sco 42
	 * version 3 joins only the sco_details row with id 42 and version 3, not version 2 of the same
	 * SCO.
	 */
	private JoinCondition scoVersionCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_version"), new TableColumn(scoDetailsDimension, "sco_version"));
	private JoinCondition userCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
	/**
	 * The group dimension is joined straight from activity details on the user id, using the same
	 * left column as userCondition, not through the users table.
	 */
	private JoinCondition groupCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));
	/**
	 * The SCO fact table is matched on the same id and version pair as SCO details, but from
	 * activity details directly rather than through sco_details.
	 */
	private JoinCondition scoFactIdCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_id"), new TableColumn(scoFact, "dim_sco_details_sco_id"));
	private JoinCondition scoFactVersionCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_version"), new TableColumn(scoFact, "dim_sco_details_sco_version"));
	private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_cost_center_id"), new TableColumn(costCenterDimension, "cost_center_id"));
	
	/**
	 * Returns the same activityFact instance that the join conditions and fact columns are built
	 * on, so the fact alias stays the same everywhere.
	 */
	@Override
	public Table getFactTable()
	{
		return activityFact;
	}

	/**
	 * Builds a new list on each call: fact columns first, then dimension columns grouped by table,
	 * then derived columns. Several entries are kept in locals because later derived entries name
	 * them as dependent columns, so those locals must be created before the derived entries that
	 * use them.
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions()
	{
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

		// Every dimension is reached through activity details, so their
		// join lists begin with activityDetailsCondition.
		List<Condition> detailsJoin = new ArrayList<Condition>();
		detailsJoin.add(activityDetailsCondition);

		// The order follows the chain of tables: activityDetailsCondition brings in
		// activity_details, whose SCO id and version columns the next two conditions read.
		List<Condition> scoJoin = new ArrayList<Condition>();
		scoJoin.add(activityDetailsCondition);
		scoJoin.add(scoIdCondition);
		scoJoin.add(scoVersionCondition);
		
		// scoFactJoin shares only its first condition with scoJoin, so sco_fact columns come with
		// no condition on sco_details.
		List<Condition> scoFactJoin = new ArrayList<Condition>();
		scoFactJoin.add(activityDetailsCondition);
		scoFactJoin.add(scoFactIdCondition);
		scoFactJoin.add(scoFactVersionCondition);
		
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(activityDetailsCondition);
		userJoin.add(this.userCondition);
		
		// The group join mirrors the user join, with the same left column but the groups alias on
		// the right.
		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(activityDetailsCondition);
		groupJoin.add(this.groupCondition);

		List<Condition> costCenterJoin = new ArrayList<Condition>();
		// The cost center joins from activity details after the fact-to-details
		// condition, like the other dimension joins.
		costCenterJoin.add(activityDetailsCondition);
		costCenterJoin.add(this.costCenterCondition);

		//Activity fact table
		columnConditions.add(new ColumnConditions(new TableColumn(activityFact, "dim_activity_details_activity_id")));
		// Fact columns use the one-argument constructor with no join list, since they belong to
		// activityFact itself.
		columnConditions.add(new ColumnConditions(new TableColumn(activityFact, "score")));
		columnConditions.add(new ColumnConditions(new TableColumn(activityFact, "passed")));
		columnConditions.add(new ColumnConditions(new TableColumn(activityFact, "completed")));
		columnConditions.add(new ColumnConditions(new TableColumn(activityFact, "peak_session_users")));
		columnConditions.add(new ColumnConditions(new TableColumn(activityFact, "number_correct")));
		columnConditions.add(new ColumnConditions(new TableColumn(activityFact, "number_incorrect")));
		columnConditions.add(new ColumnConditions(new TableColumn(activityFact, "number_of_questions")));
		columnConditions.add(new ColumnConditions(new TableColumn(activityFact, "number_of_responses")));
		// account_id is also listed for each dimension below, each time as a separate entry under
		// that table's alias.
		columnConditions.add(new ColumnConditions(new TableColumn(activityFact, "account_id")));

		//Activity details dimension
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "activity_id"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_id"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_version"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "dim_users_user_id"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "dim_sco_details_parent_sco_id"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "activity_type"), detailsJoin));
		// Kept in a local because the host, presenter and participant counts list it as a
		// dependent column.
		ColumnConditions roleColumn = new ColumnConditions(new TableColumn(activityDetailsDimension, "role"), detailsJoin);
		columnConditions.add(roleColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "dim_cost_center_id"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "cost_center_audit_id"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "date_activity_started"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "date_activity_finished"), detailsJoin));
		// Kept for the guest count, which lists it as a dependent column.
		ColumnConditions sessionIdColumn = new ColumnConditions(new TableColumn(activityDetailsDimension, "session_id"), detailsJoin);
		columnConditions.add(sessionIdColumn);
		// The session start and end entries are kept for the session duration entry, which lists
		// both as dependents.
		ColumnConditions sessionStartDateColumn = new ColumnConditions(new TableColumn(activityDetailsDimension, "session_start_date"), detailsJoin);
		columnConditions.add(sessionStartDateColumn);
		ColumnConditions sessionEndDateColumn = new ColumnConditions(new TableColumn(activityDetailsDimension, "session_end_date"), detailsJoin);
		columnConditions.add(sessionEndDateColumn);
		// The attendance entry is a dependent of the attendee, registered, guest, host, presenter
		// and participant counts.
		ColumnConditions attendanceColumn = new ColumnConditions(new TableColumn(activityDetailsDimension, "attendance_activity"), detailsJoin);
		columnConditions.add(attendanceColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "account_id"), detailsJoin));
		// Kept for the mobile user count, which lists it as its only dependent.
		ColumnConditions isMobileColumn = new ColumnConditions(new TableColumn(activityDetailsDimension, "is_mobile"), detailsJoin);
		columnConditions.add(isMobileColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "mobile_duration_seconds"), detailsJoin));
		
		//SCO details dimension
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_version"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_description"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "url"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "language"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_sco_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_created"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_modified"), scoJoin));

		// The SCO start and end entries are kept for the SCO duration entry and carry scoJoin.
		ColumnConditions scoStartDateColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_start_date"), scoJoin);
		columnConditions.add(scoStartDateColumn);
		ColumnConditions scoEndDateColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_end_date"), scoJoin);
		columnConditions.add(scoEndDateColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_start_date"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_end_date"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_tag_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "owner_user_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), scoJoin));

		//SCO fact table
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "unique_viewers"), scoFactJoin));
		// Each SCO fact column joins through scoFactJoin.
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "total_registered"), scoFactJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "total_participants"), scoFactJoin));

		//User details dimension
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"), userJoin));
		// User columns use userJoin, which reaches the users table through the user id on activity
		// details.
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "login"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "email"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_description"), userJoin));
		ColumnConditions userTypeColumn = new ColumnConditions(new TableColumn(userDimension, "user_type"), userJoin);
		columnConditions.add(userTypeColumn);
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

		//Group dimension
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
		// Group columns use groupJoin.
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

		//Cost center dimension
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
		// Cost-center columns use costCenterJoin.
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));

		//Get aggregate max score for all activities in report
		ColumnConditions maxScoreColumnConditions = new ColumnConditions(new TableColumn(activityFact, "score"));
		// The outer column is built with a null table and the bare name score, then wrapped in Max
		// and aliased max_score. With inner scores of 70, 85 and 92 it yields 92.
		TableColumn maxScoreColumn = new TableColumn(null, "score");
		maxScoreColumn.addFunction(new Max());
		maxScoreColumn.setAlias("max_score");
		maxScoreColumn.setAggregateColumn(true);
		// The same pattern repeats for each count below: an inner ColumnConditions, an outer
		// aggregate column set with setOuterSelectColumn, and the column-in-outer-select flag
		// cleared.
		maxScoreColumnConditions.setOuterSelectColumn(maxScoreColumn);
		maxScoreColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(maxScoreColumnConditions);

		//Number of users
		TableColumn userIdColumn = new TableColumn(activityDetailsDimension, "dim_users_user_id");
		// This entry passes detailsJoin explicitly. The counts after it reuse the same
		// userIdColumn instance but are built without a join list.
		ColumnConditions numberOfUsersColumnConditions = new ColumnConditions(userIdColumn, detailsJoin);
		// Sum over the literal 1 counts rows, not distinct users. A user with three activity rows
		// adds 3 here, while the attendee count below gives 1 for them if all three are attended.
		TableColumn numberOfUsersColumn = new TableColumn(null, "1");
		numberOfUsersColumn.addFunction(new Sum());
		numberOfUsersColumn.setAlias("number_of_users");
		numberOfUsersColumn.setAggregateColumn(true);
		numberOfUsersColumnConditions.setOuterSelectColumn(numberOfUsersColumn);
		numberOfUsersColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(numberOfUsersColumnConditions);

		//Number of attended
		ColumnConditions numberAttendedColumnConditions = new ColumnConditions(userIdColumn);
		numberAttendedColumnConditions.addDependentColumn(attendanceColumn);
		// No expression is passed first here, and the when clause holds a full condition. There is
		// no else, so in SQL a failing row yields NULL, which COUNT skips. For example, attended
		// rows for ids 4, 4 and 9 plus a non-attended row for 12 give 2 after Distinct and Count.
		CaseStatementColumn numberAttendedCase = new CaseStatementColumn("", null);
		numberAttendedCase.addWhenClause(new WhenClause("attendance_activity = 1", "dim_users_user_id"));
		TableColumn numberAttendedColumn = new TableColumn(null, numberAttendedCase);
		numberAttendedColumn.addFunction(new Distinct());
		numberAttendedColumn.addFunction(new Count());
		numberAttendedColumn.setAlias("number_of_attendees");
		numberAttendedColumn.setAggregateColumn(true);
		numberAttendedColumnConditions.setOuterSelectColumn(numberAttendedColumn);
		numberAttendedColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(numberAttendedColumnConditions);

		//Number of registered
		ColumnConditions numberRegisteredColumnConditions = new ColumnConditions(userIdColumn);
		numberRegisteredColumnConditions.addDependentColumn(attendanceColumn);
		CaseStatementColumn numberRegisteredCase = new CaseStatementColumn("", null);
		// The added id test splits attendees by sign. Positive ids count here, negative ids in the
		// guest sum below, and an id of 0 in neither. Attended ids 4, 9 and -2 give 2.
		numberRegisteredCase.addWhenClause(new WhenClause("dim_users_user_id > 0 AND attendance_activity = 1", "dim_users_user_id"));
		TableColumn numberOfRegisteredColumn = new TableColumn(null, numberRegisteredCase);
		numberOfRegisteredColumn.addFunction(new Distinct());
		numberOfRegisteredColumn.addFunction(new Count());
		numberOfRegisteredColumn.setAlias("number_of_registered_attendees");
		numberOfRegisteredColumn.setAggregateColumn(true);
		numberRegisteredColumnConditions.setOuterSelectColumn(numberOfRegisteredColumn);
		numberRegisteredColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(numberRegisteredColumnConditions);

		//Number of guests
		ColumnConditions numberOfGuestsColumnConditions = new ColumnConditions(userIdColumn);
		numberOfGuestsColumnConditions.addDependentColumn(attendanceColumn);
		// The guest count is the only count that also lists sessionIdColumn as a dependent.
		numberOfGuestsColumnConditions.addDependentColumn(sessionIdColumn);
		CaseStatementColumn numberOfGuestsCase = new CaseStatementColumn("", null);
		// Guests are summed per row with else 0, not counted distinct. Attended rows for ids -5,
		// -5 and -3 give 3, and a non-attended row adds 0.
		numberOfGuestsCase.addWhenClause(new WhenClause("dim_users_user_id < 0 AND attendance_activity = 1", "1"));
		numberOfGuestsCase.setElseClause(new ElseClause("0"));
		TableColumn numberOfGuestsColumn = new TableColumn(null, numberOfGuestsCase);
		numberOfGuestsColumn.addFunction(new Sum());
		numberOfGuestsColumn.setAlias("number_of_guest_attendees");
		numberOfGuestsColumn.setAggregateColumn(true);
		numberOfGuestsColumnConditions.setOuterSelectColumn(numberOfGuestsColumn);
		numberOfGuestsColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(numberOfGuestsColumnConditions);

		//Number of hosts
		ColumnConditions numberOfHostsColumnConditions = new ColumnConditions(userIdColumn);
		numberOfHostsColumnConditions.addDependentColumn(attendanceColumn);
		numberOfHostsColumnConditions.addDependentColumn(roleColumn);
		CaseStatementColumn numberOfHostsCase = new CaseStatementColumn("", null);
		// Role is compared against the literal '{host}' exactly as written. The presenter and
		// participant entries below have the same shape with their own literals. Two attended host
		// rows and one non-attended host row give 2.
		numberOfHostsCase.addWhenClause(new WhenClause("role = '{host}' AND attendance_activity = 1", "1"));
		numberOfHostsCase.setElseClause(new ElseClause("0"));
		TableColumn numberOfHostsColumn = new TableColumn(null, numberOfHostsCase);
		numberOfHostsColumn.addFunction(new Sum());
		numberOfHostsColumn.setAlias("number_of_host_attendees");
		numberOfHostsColumn.setAggregateColumn(true);
		numberOfHostsColumnConditions.setOuterSelectColumn(numberOfHostsColumn);
		numberOfHostsColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(numberOfHostsColumnConditions);

		//Number of presenters 
		ColumnConditions numberOfPresentersColumnConditions = new ColumnConditions(userIdColumn);
		numberOfPresentersColumnConditions.addDependentColumn(attendanceColumn);
		numberOfPresentersColumnConditions.addDependentColumn(roleColumn);
		CaseStatementColumn numberOfPresentersCase = new CaseStatementColumn("", null);
		// Presenters are summed per attended row with the '{presenter}' literal, so one presenter
		// with two attended rows adds 2.
		numberOfPresentersCase.addWhenClause(new WhenClause("role = '{presenter}' AND attendance_activity = 1", "1"));
		numberOfPresentersCase.setElseClause(new ElseClause("0"));
		TableColumn numberOfPresentersColumn = new TableColumn(null, numberOfPresentersCase);
		numberOfPresentersColumn.addFunction(new Sum());
		numberOfPresentersColumn.setAlias("number_of_presenter_attendees");
		numberOfPresentersColumn.setAggregateColumn(true);
		numberOfPresentersColumnConditions.setOuterSelectColumn(numberOfPresentersColumn);
		numberOfPresentersColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(numberOfPresentersColumnConditions);

		//Number of participants
		ColumnConditions numberOfParticipantsColumnConditions = new ColumnConditions(userIdColumn);
		numberOfParticipantsColumnConditions.addDependentColumn(attendanceColumn);
		numberOfParticipantsColumnConditions.addDependentColumn(roleColumn);
		CaseStatementColumn numberOfParticipantsCase = new CaseStatementColumn("", null);
		// Participants use the '{participant}' literal. A role matching none of the three literals
		// adds 0 to all three sums.
		numberOfParticipantsCase.addWhenClause(new WhenClause("role = '{participant}' AND attendance_activity = 1", "1"));
		numberOfParticipantsCase.setElseClause(new ElseClause("0"));
		TableColumn numberOfParticipantsColumn = new TableColumn(null, numberOfParticipantsCase);
		numberOfParticipantsColumn.addFunction(new Sum());
		numberOfParticipantsColumn.setAlias("number_of_participant_attendees");
		numberOfParticipantsColumn.setAggregateColumn(true);
		numberOfParticipantsColumnConditions.setOuterSelectColumn(numberOfParticipantsColumn);
		numberOfParticipantsColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(numberOfParticipantsColumnConditions);

		//Number of mobile users
		ColumnConditions numberOfMobileUsersColumnConditions = new ColumnConditions(userIdColumn);
		// Only isMobileColumn is a dependent here, and the test has no attendance condition. Every
		// row with is_mobile = 1 adds 1, so a user with two mobile rows adds 2.
		numberOfMobileUsersColumnConditions.addDependentColumn(isMobileColumn);
		CaseStatementColumn numberOfMobileUsersCase = new CaseStatementColumn("", null);
		numberOfMobileUsersCase.addWhenClause(new WhenClause("is_mobile = 1", "1"));
		numberOfMobileUsersCase.setElseClause(new ElseClause("0"));
		TableColumn numberOfMobileUsersColumn = new TableColumn(null, numberOfMobileUsersCase);
		numberOfMobileUsersColumn.addFunction(new Sum());
		numberOfMobileUsersColumn.setAlias("total_mobile_users");
		numberOfMobileUsersColumn.setAggregateColumn(true);
		numberOfMobileUsersColumnConditions.setOuterSelectColumn(numberOfMobileUsersColumn);
		numberOfMobileUsersColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(numberOfMobileUsersColumnConditions);

		//Session duration
		String sessionDurationExpression = "CASE WHEN activity_details.session_end_date IS NOT NULL THEN DATEDIFF(s, activity_details.session_start_date, activity_details.session_end_date) ELSE 0 END";
		// The raw SQL names the activity_details alias directly, so it resolves only when that
		// alias is present in the query. A NULL session_end_date gives 0 instead of a NULL
		// difference, and a session from 10:00:00 to 10:30:00 gives 1800.
		AdhocColumn sessionDurationColumn = new AdhocColumn(sessionDurationExpression, "session_duration_seconds");
		TableColumn sessionDurationTableColumn = new TableColumn(activityDetailsDimension, sessionDurationColumn);
		// This entry has no join list of its own and lists the two session date entries, which
		// carry detailsJoin, as dependents.
		ColumnConditions sessionDurationColumnConditions = new ColumnConditions(sessionDurationTableColumn);
		// Here the aggregate flag is set on the ColumnConditions itself, and no outer select
		// column is given.
		sessionDurationColumnConditions.setAggregateColumn(true);
		sessionDurationColumnConditions.addDependentColumn(sessionStartDateColumn);
		sessionDurationColumnConditions.addDependentColumn(sessionEndDateColumn);
		columnConditions.add(sessionDurationColumnConditions);

		//Date for first session
		TableColumn firstSessionColumn = new TableColumn(activityDetailsDimension, "date_activity_started");
		// Min over the start date and Max over the finish date give the earliest start and the
		// latest finish among grouped rows, aliased date_first_session and date_last_session.
		firstSessionColumn.addFunction(new Min());
		firstSessionColumn.setAlias("date_first_session");
		ColumnConditions firstSessionColumnConditions = new ColumnConditions(firstSessionColumn, detailsJoin);
		firstSessionColumnConditions.setAggregateColumn(true);
		columnConditions.add(firstSessionColumnConditions);

		//Date for latest session
		TableColumn latestSessionColumn = new TableColumn(activityDetailsDimension, "date_activity_finished");
		latestSessionColumn.addFunction(new Max());
		latestSessionColumn.setAlias("date_last_session");
		ColumnConditions latestSessionColumnConditions = new ColumnConditions(latestSessionColumn, detailsJoin);
		latestSessionColumnConditions.setAggregateColumn(true);
		columnConditions.add(latestSessionColumnConditions);

		//Attendance session duration
		String attendanceDurationExpression = "SUM(DATEDIFF(s, activity_details.date_activity_started, activity_details.date_activity_finished))";
		// SUM is written into the expression text instead of being added as a Sum function, and
		// the entry is still flagged as aggregate. Rows of 600 and 900 seconds give 1500. A row
		// with a NULL finish makes DATEDIFF NULL, which SUM skips.
		AdhocColumn attendanceDurationColumn = new AdhocColumn(attendanceDurationExpression, "attendance_duration_seconds");
		TableColumn attendanceDurationTableColumn = new TableColumn(activityDetailsDimension, attendanceDurationColumn);
		ColumnConditions attendanceDurationColumnConditions = new ColumnConditions(attendanceDurationTableColumn, detailsJoin);
		attendanceDurationColumnConditions.setAggregateColumn(true);
		columnConditions.add(attendanceDurationColumnConditions);
		
		//Mobile attendance session duration
		String mobileAttendanceDurationExpression = "SUM(activity_details.mobile_duration_seconds)/60";
		// Seconds are summed, then divided by 60. For example, 300 and 150 seconds give 450/60,
		// which is 7 or 7.5 depending on how the database divides the column's type.
		AdhocColumn mobileAttendanceDurationColumn = new AdhocColumn(mobileAttendanceDurationExpression, "total_mobile_minutes");
		TableColumn mobileAttendanceDurationTableColumn = new TableColumn(activityDetailsDimension, mobileAttendanceDurationColumn);
		ColumnConditions mobileAttendanceDurationColumnConditions = new ColumnConditions(mobileAttendanceDurationTableColumn, detailsJoin);
		mobileAttendanceDurationColumnConditions.setAggregateColumn(true);
		columnConditions.add(mobileAttendanceDurationColumnConditions);

		//Multiple transcripts
		TableColumn multipleAttendanceColumn = new TableColumn(activityDetailsDimension, "attendance_activity");
		// The inner column sums attendance_activity as transcript_count. The outer CASE sums those
		// totals again and compares the result against each when value. A total of 0 or 1 gives
		// '{no}', and any other value, such as 2, gives '{yes}'.
		multipleAttendanceColumn.addFunction(new Sum());
		multipleAttendanceColumn.setAlias("transcript_count");
		ColumnConditions multipleAttendanceColumnConditions = new ColumnConditions(multipleAttendanceColumn, detailsJoin);
		multipleAttendanceColumnConditions.setAggregateColumn(true);
		multipleAttendanceColumnConditions.setColumnInOuterSelect(false);
		// Unlike the counts above, the first argument here is the expression being compared, and
		// each when clause holds only a value to match.
		CaseStatementColumn outerMultipleTranscriptCase = new CaseStatementColumn("SUM(transcript_count)", null);
		outerMultipleTranscriptCase.addWhenClause(new WhenClause("0", "'{no}'"));
		outerMultipleTranscriptCase.addWhenClause(new WhenClause("1", "'{no}'"));
		outerMultipleTranscriptCase.setElseClause(new ElseClause("'{yes}'"));
		TableColumn outerMultipleTranscriptsColumn = new TableColumn(null, outerMultipleTranscriptCase);
		outerMultipleTranscriptsColumn.setAlias("multiple_transcripts");
		outerMultipleTranscriptsColumn.setAggregateColumn(true);
		multipleAttendanceColumnConditions.setOuterSelectColumn(outerMultipleTranscriptsColumn);
		multipleAttendanceColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(multipleAttendanceColumnConditions);
		
		//SCO duration
		String scoDurationExpression = "CASE WHEN sco_details.sco_end_date IS NOT NULL THEN DATEDIFF(s, sco_details.sco_start_date, sco_details.sco_end_date) ELSE 0 END";
		// The expression reads the sco_details alias while the TableColumn is built on
		// activityDetailsDimension. The SCO start and end entries, which carry scoJoin, are its
		// dependents. An SCO with no end date gives 0, and one running two hours gives 7200.
		AdhocColumn scoDurationColumn = new AdhocColumn(scoDurationExpression, "sco_duration");
		TableColumn scoDurationTableColumn = new TableColumn(activityDetailsDimension, scoDurationColumn);
		ColumnConditions scoDurationColumnConditions = new ColumnConditions(scoDurationTableColumn);
		scoDurationColumnConditions.setAggregateColumn(true);
		scoDurationColumnConditions.addDependentColumn(scoStartDateColumn);
		scoDurationColumnConditions.addDependentColumn(scoEndDateColumn);
		columnConditions.add(scoDurationColumnConditions);
		
		// Entries are returned in the order they were added above.
		return columnConditions;
	}
}
