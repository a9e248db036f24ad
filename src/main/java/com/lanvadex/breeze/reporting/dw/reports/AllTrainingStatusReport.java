/*
 * Defines a training-status report rooted at activity_details, with sco_details, the activity's
 * user and that user's groups joined to it. Condition objects are built once per instance.
 * getAllColumnConditions groups them into lists on each call and attaches those lists to the
 * columns of each table. Several activity and users columns get second names, user_id is marked
 * group-by-only, and principal_id is an ad hoc SQL expression declared as an aggregate that
 * depends on that user_id entry.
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

public class AllTrainingStatusReport extends SystemReport {
	private static final Logger logger = LogManager.getLogger(AllTrainingStatusReport.class);
	
	private Table activityDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_activity_details"), "activity_details");
	private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	private Table userGroupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "user_groups");
	
	/**
	 * Requires attendance_activity to equal 1. It is attached to every activity column rather than
	 * paired with a join.
	 */
	private CompareCondition attendanceActivityCondition = new CompareCondition(
			new TableColumn(activityDetailsDimension, "attendance_activity"), "=", "1", false);
	/**
	 * Compares sco_version with the constant 1 instead of the activity's own version, so only
	 * version-1 sco_details rows qualify, unlike the id-and-version match in the content-usage
	 * report.
	 */
	private CompareCondition scoVersionCondition = new CompareCondition(
			new TableColumn(scoDetailsDimension, "sco_version"), "=", "1", false);
	
	private JoinCondition scoDetailsCondition = new JoinCondition(
			new TableColumn(scoDetailsDimension, "sco_id"), new TableColumn(activityDetailsDimension, "dim_sco_details_sco_id"));
	/**
	 * Users and groups are keyed on the activity's dim_users_user_id, so the names and group_id
	 * describe the user on each activity row, not the content owner.
	 */
	private JoinCondition userCondition = new JoinCondition(
			new TableColumn(userDimension, "user_id"), new TableColumn(activityDetailsDimension, "dim_users_user_id"));
	private JoinCondition userGroupCondition = new JoinCondition(
			new TableColumn(userGroupDimension, "user_id"), new TableColumn(activityDetailsDimension, "dim_users_user_id"));
	
	public Table getFactTable(){
		return activityDetailsDimension;
	}
	
	public List<ColumnConditions> getAllColumnConditions(){
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		List<Condition> attendanceActivityJoin = new ArrayList<Condition>();
		attendanceActivityJoin.add(attendanceActivityCondition);
		
		// The key match and the version-1 filter share one list, so every sco column below carries
		// both.
		List<Condition> scoDetailsJoin = new ArrayList<Condition>();
		scoDetailsJoin.add(scoDetailsCondition);
		scoDetailsJoin.add(scoVersionCondition);
		
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);
		
		List<Condition> userGroupJoin = new ArrayList<Condition>();
		userGroupJoin.add(userGroupCondition);
				
		// date_activity_started gets the second name date_created. date_activity_finished,
		// activity_id and disabled below are likewise given date_closed, transaction_id and
		// user_disabled.
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "date_activity_started", "date_created"), attendanceActivityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "date_activity_finished", "date_closed"), attendanceActivityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "activity_id", "transaction_id"), attendanceActivityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "score"), attendanceActivityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "status"), attendanceActivityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "account_id"), attendanceActivityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoDetailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"), scoDetailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "url"), scoDetailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"), scoDetailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_int_type"), scoDetailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "is_content"), scoDetailsJoin));
		
		// Kept in a variable because principal_id below names this exact object as its dependent
		// column.
		ColumnConditions userIdColumn = new ColumnConditions(new TableColumn(userDimension, "user_id"), userJoin);
		userIdColumn.setGroupByOnly(true);
		columnConditions.add(userIdColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "login"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "disabled", "user_disabled"), userJoin));
		
		columnConditions.add(new ColumnConditions(new TableColumn(userGroupDimension, "group_id"), userGroupJoin));
		
		
		//principal_id is selected as an aggregate column that depends on the GROUP BY only user_id column
		String principalIdExpression = "CASE WHEN users.user_id > 0 THEN users.user_id ELSE NULL END";
		// The expression text hard-codes the table alias users from userDimension, so renaming
		// that alias means editing the string. A user_id of 42 yields 42, while 0 or a negative id
		// yields NULL.
		AdhocColumn principalIdColumn = new AdhocColumn (principalIdExpression, "principal_id");
		TableColumn principalIdTableColumn = new TableColumn(userDimension, principalIdColumn);
		// Wrapped with no join list, unlike the plain users columns above, which carry userJoin.
		ColumnConditions principalIdColumnConditions = new ColumnConditions(principalIdTableColumn);
		principalIdColumnConditions.setAggregateColumn(true);
		// The dependency points at the same userIdColumn instance already added to the list, not
		// at a fresh copy.
		principalIdColumnConditions.addDependentColumn(userIdColumn);
		columnConditions.add(principalIdColumnConditions);
		
		return columnConditions;
	}
}
