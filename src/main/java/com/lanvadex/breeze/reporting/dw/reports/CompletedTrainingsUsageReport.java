/*
 * Describes the completed-trainings fact table and its user, group and cost-center dimensions as a
 * list of ColumnConditions that a report query can select from. The tables are fields created once
 * per instance, and both the join conditions and the column definitions point at those same Table
 * objects. Fact columns carry no join, while each dimension column carries a one-element join list
 * that links a fact foreign-key column to the dimension key. The last entry sets up a two-level
 * count: an inner sco-id column aliased completed_trainings, and an outer aggregate column that
 * counts it and depends on the user_id column.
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

/**
 * Implementation of SystemReport for completed trainings usage.
 */
public class CompletedTrainingsUsageReport extends SystemReport {
	private static final Logger logger = LogManager.getLogger(
            CompletedTrainingsUsageReport.class);
	
	/** Completed trainings fact table */
	private Table completedTrainingsFact = new Table(
			getTableNameForEnvironment("reporting_view_completed_trainings"),
					"completed_trainings_fact");
	/** User dimension table */
	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	/** User Group dimension table */
	private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
	/** Cost Center dimension table */
	private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"),
			"cost_center");
	
	/**
	 * Matches each fact row to its user through dim_users_user_id = users.user_id.
	 */
	private JoinCondition userCondition = new JoinCondition(
			new TableColumn(completedTrainingsFact, "dim_users_user_id"), 
			new TableColumn(userDimension, "user_id"));
	/**
	 * The group dimension is also keyed by user_id and joins on the same fact column as the user
	 * join, not on any group column of the fact table.
	 */
	private JoinCondition groupCondition = new JoinCondition(
			new TableColumn(completedTrainingsFact, "dim_users_user_id"), 
			new TableColumn(groupDimension, "user_id"));
	/**
	 * Matches fact rows to a cost center through dim_cost_center_id = cost_center_id.
	 */
	private JoinCondition costCenterCondition = new JoinCondition(
			new TableColumn(completedTrainingsFact, "dim_cost_center_id"), 
			new TableColumn(costCenterDimension, "cost_center_id"));

	@Override
	public Table getFactTable() {
		// Returns the same Table instance that the join conditions and columns reference, so all
		// of them share one table alias, completed_trainings_fact.
		return completedTrainingsFact;
	}
	
	/**
     * @see Report#getAllColumnConditions()
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		// A new list is built on every call, and entries keep the order in which they are added
		// here.
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		// conditions to be added
		List<Condition> userJoin = new ArrayList<Condition>();
		// Each join list holds exactly one condition, and that one list object is passed to every
		// column of its dimension.
		userJoin.add(userCondition);
		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);
		List<Condition> costCenterJoin = new ArrayList<Condition>();
		costCenterJoin.add(costCenterCondition);

		
		/* Fact table columns */
		columnConditions.add(new ColumnConditions(
				new TableColumn(completedTrainingsFact, "dim_users_user_id")));
		columnConditions.add(new ColumnConditions(
				new TableColumn(completedTrainingsFact, "dim_sco_details_sco_id")));
		columnConditions.add(new ColumnConditions(
				new TableColumn(completedTrainingsFact, "date_created")));
		columnConditions.add(new ColumnConditions(
				new TableColumn(completedTrainingsFact, "dim_cost_center_id")));
		columnConditions.add(new ColumnConditions(
				new TableColumn(completedTrainingsFact, "account_id")));
		
		/* User columns */
		ColumnConditions userIdColumn = new ColumnConditions(
				new TableColumn(userDimension, "user_id"), userJoin);
		// Kept in a variable because the completed-trainings count entry below registers this same
		// object as a dependent column.
		columnConditions.add(userIdColumn);
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "login"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "first_name"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "last_name"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "email"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "user_description"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "user_type"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "most_recent_session"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "session_status"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "manager_name"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "disabled"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "custom_field_1"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "custom_field_2"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "custom_field_3"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "custom_field_4"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "custom_field_5"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "custom_field_6"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "custom_field_7"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "custom_field_8"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "custom_field_9"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "custom_field_10"), userJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(userDimension, "account_id"), userJoin));
	   
		
		/* Group columns */
		columnConditions.add(new ColumnConditions(
				new TableColumn(groupDimension, "user_id"), groupJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(groupDimension, "group_id"), groupJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(groupDimension, "group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(groupDimension, "account_id"), groupJoin));
		
		/* dim cost center columns */
		columnConditions.add(new ColumnConditions(
				new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
		columnConditions.add(new ColumnConditions(
				new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));
		
		/* completed_trainings special column */
		TableColumn innerCompletedColumn = new TableColumn(completedTrainingsFact, "dim_sco_details_sco_id");
		// The alias completed_trainings is the name that the table-less outer column below refers
		// to.
		innerCompletedColumn.setAlias("completed_trainings");
		
		// construct the outer select column
        TableColumn completedColumn = new TableColumn(null, "completed_trainings");
        // The outer column has no table, so it names the inner alias completed_trainings rather
        // than a fact column. Count and IsNull are attached in that order.
        completedColumn.addFunction(new Count());
        completedColumn.addFunction(new IsNull());
        completedColumn.setAlias("aggregate_completed_trainings");
        // Flags the count as an aggregate, unlike every other column in this list.
        completedColumn.setAggregateColumn(true);
        
        // add outer select column as part of column conditions for completed trainings
        ColumnConditions completedColumnConditions = new ColumnConditions(innerCompletedColumn);
        // The entry is built from the inner sco-id column and carries the counting column as its
        // outer select column.
        completedColumnConditions.setOuterSelectColumn(completedColumn);
        // Hides the raw inner sco-id column from the outer select, so only
        // aggregate_completed_trainings appears there.
        completedColumnConditions.setColumnInOuterSelect(false);
        // Ties the count to the users.user_id column defined earlier.
        completedColumnConditions.addDependentColumn(userIdColumn);
        columnConditions.add(completedColumnConditions);
		
		return columnConditions;
	}
}
