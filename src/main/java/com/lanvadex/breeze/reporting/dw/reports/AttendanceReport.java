/*
 * Describes an attendance report built on the activity-details dimension. getFactTable names that
 * table as the base, and getAllColumnConditions lists each column the report can expose, paired
 * with the conditions needed to reach it. Session, user and user-group columns each carry a join
 * back to activity_details on a foreign-key column, and session columns also carry a version
 * filter. Activity columns carry a filter on attendance_activity. One extra column computes
 * minutes in the meeting from a raw SQL expression and is tied to the date-joined and date-left
 * columns.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.AdhocColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.CompareCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttendanceReport  extends SystemReport{
	private static final Logger logger = LogManager.getLogger(AttendanceReport.class);

	/**
	 * The alias activity_details is also written literally inside the minutes-in-meeting SQL
	 * expression, so changing it here without changing that string would leave the expression
	 * pointing at an unknown alias.
	 */
	private Table activityDetailsDimension = new Table(this.getTableNameForEnvironment("reporting_dim_activity_details"), "activity_details");
	private Table scoDetailsDimension = new Table(this.getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
	private Table userDimension = new Table(this.getTableNameForEnvironment("reporting_dim_users"), "users");
	private Table userGroupDimension = new Table(this.getTableNameForEnvironment("reporting_dim_user_groups"), "user_groups");

	/**
	 * Both filters compare a column to the string "1"; the first is attached to every
	 * activity-details column and the second to every session column.
	 */
	private CompareCondition attendanceActivityCondition = new CompareCondition(new TableColumn(activityDetailsDimension, "attendance_activity"), "=", "1", false);
	private CompareCondition scoVersionCondition = new CompareCondition(new TableColumn(scoDetailsDimension, "sco_version"), "=", "1", false);

	/**
	 * Each join links a dimension's key to the matching foreign-key column on activity_details;
	 * users and user_groups both join on dim_users_user_id, so both dimensions match through the
	 * same activity row.
	 */
	private JoinCondition scoDetailsCondition = new JoinCondition(new TableColumn(scoDetailsDimension, "sco_id"), new TableColumn(activityDetailsDimension, "dim_sco_details_sco_id"));
	private JoinCondition userCondition = new JoinCondition(new TableColumn(userDimension, "user_id"), new TableColumn(activityDetailsDimension, "dim_users_user_id"));
	private JoinCondition userGroupCondition = new JoinCondition(new TableColumn(userGroupDimension, "user_id"), new TableColumn(activityDetailsDimension, "dim_users_user_id"));

	//	AccountID, DateJoined, UserID, FirstName, LastName, DateLeft, GroupID, Role, MinMeeting, ScoName, ScoId, User Disabled,URL,SCO Type,SCO Int Type
	
	
	@Override
	public Table getFactTable(){
		return this.activityDetailsDimension;
	}
	

	@Override
	public List<ColumnConditions> getAllColumnConditions(){
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		List<Condition> attendanceActivityJoin = new ArrayList<Condition>();
		attendanceActivityJoin.add(attendanceActivityCondition);
		
		// Session columns need both the join and the sco_version filter, so the two travel
		// together in one list shared by all five session columns.
		List<Condition> scoDetailsJoin = new ArrayList<Condition>();
		scoDetailsJoin.add(scoDetailsCondition);
		scoDetailsJoin.add(scoVersionCondition);
		
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);
		
		List<Condition> userGroupJoin = new ArrayList<Condition>();
		userGroupJoin.add(userGroupCondition);
		
		// The third argument renames the output column, e.g. date_activity_started is exposed as
		// date_joined; both columns are held in variables because the minutes column below
		// declares them as dependents.
		ColumnConditions dateJoinedColumn = new ColumnConditions(new TableColumn(activityDetailsDimension, "date_activity_started", "date_joined"), attendanceActivityJoin);
		ColumnConditions dateLeftColumn = new ColumnConditions(new TableColumn(activityDetailsDimension, "date_activity_finished", "date_left"), attendanceActivityJoin);
		columnConditions.add(dateJoinedColumn);
		columnConditions.add(dateLeftColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "role"), attendanceActivityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "account_id"), attendanceActivityJoin));
		
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoDetailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"), scoDetailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "url"), scoDetailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"), scoDetailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_int_type"), scoDetailsJoin));
		
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "disabled", "user_disabled"), userJoin));
		
		columnConditions.add(new ColumnConditions(new TableColumn(userGroupDimension, "group_id"), userGroupJoin));

		// Yields 0 while date_activity_finished is null, otherwise the minute difference: a row
		// started at 10:00 and finished at 10:45 gives 45.
		String minutesInMeetingExpression = "CASE WHEN activity_details.date_activity_finished IS NOT NULL THEN DATEDIFF(minute, activity_details.date_activity_started, activity_details.date_activity_finished) ELSE 0 END";
		
		AdhocColumn minutesInMeetingColumn = new AdhocColumn(minutesInMeetingExpression, "minutes_in_meeting");
		TableColumn minutesInMeetingTableColumn = new TableColumn(activityDetailsDimension, minutesInMeetingColumn);
		ColumnConditions minutesInMeetingColumnConditions = new ColumnConditions(minutesInMeetingTableColumn);
		// The minutes column is flagged as an aggregate and records date_joined and date_left as
		// dependent columns, since its expression reads the same two fields.
		minutesInMeetingColumnConditions.setAggregateColumn(true);
		minutesInMeetingColumnConditions.addDependentColumn(dateJoinedColumn);
		minutesInMeetingColumnConditions.addDependentColumn(dateLeftColumn);
		columnConditions.add(minutesInMeetingColumnConditions);
		
		return columnConditions;
	}
	
}
