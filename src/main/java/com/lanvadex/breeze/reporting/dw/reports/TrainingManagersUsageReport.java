/*
 * Describes a system report over a training-managers fact view joined to user, user-group and
 * cost-center dimension tables. The tables and their join conditions are built once per instance
 * as fields. getAllColumnConditions builds the column list in this order: fact columns with no
 * joins, then each dimension column paired with the join list for its table, then one count of
 * manager user IDs. The count comes from an inner fact column whose alias an outer aggregate
 * column refers to by name.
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

public class TrainingManagersUsageReport extends SystemReport {

        private static final Logger logger = LogManager.getLogger(TrainingManagersUsageReport.class);

	/**
	 * The view name passes through the inherited getTableNameForEnvironment; the second argument
	 * is a short name, and each of the four tables here has a different one.
	 */
	private Table trainingManagersFact = new Table(getTableNameForEnvironment("reporting_view_training_managers"),
			"training_managers_fact");

	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");

	private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");

	private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");

	/**
	 * Links fact rows to users where dim_users_user_id equals user_id. The join fields read the
	 * table fields, which must stay declared above them, because a field initializer cannot refer
	 * to a later field by simple name.
	 */
	private JoinCondition userCondition = new JoinCondition(new TableColumn(trainingManagersFact, "dim_users_user_id"),
			new TableColumn(userDimension, "user_id"));

	/**
	 * The group dimension is keyed by user_id as well, so it joins on the same fact column as the
	 * user dimension and not on any group key.
	 */
	private JoinCondition groupCondition = new JoinCondition(new TableColumn(trainingManagersFact, "dim_users_user_id"),
			new TableColumn(groupDimension, "user_id"));

	/**
	 * Cost centers join on their own fact column, dim_cost_center_id, independent of the user key.
	 */
	private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(
			trainingManagersFact, "dim_cost_center_id"), new TableColumn(costCenterDimension,
					"cost_center_id"));

	@Override
	public Table getFactTable() {
            return trainingManagersFact;
	}

	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		// Each call builds a new list and new TableColumn objects, but the JoinCondition objects
		// inside the join lists are the shared instance fields.
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
                
                // define join conditions
                List<Condition> userJoin = new ArrayList<Condition>();
		// One join list per dimension is reused by every column of that dimension below, so adding
		// a condition to it would change all of those columns at once.
		userJoin.add(userCondition);

		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);
                
                List<Condition> costCenterJoin = new ArrayList<Condition>();
		costCenterJoin.add(costCenterCondition);

		//
		// fact table columns
		//
		columnConditions.add(new ColumnConditions(new TableColumn(trainingManagersFact,
				"dim_users_user_id")));
                // Fact columns use the one-argument constructor with no join list, since they are
                // read from the fact table itself.
                columnConditions.add(new ColumnConditions(new TableColumn(trainingManagersFact,
				"account_id")));
                
		//
		// user dimension columns
		//

		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"),
				userJoin));

		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "login"),
				userJoin));

		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name"),
				userJoin));

		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name"),
				userJoin));

		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "email"), userJoin));

                columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_description"), userJoin));

                columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_type"), userJoin));

                columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "most_recent_session"), userJoin));

                columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "session_status"), userJoin));

                columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "manager_name"), userJoin));

		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "disabled"),
				userJoin));

                // custom fields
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

                // account ID
                columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "account_id"),
				userJoin));
                
		//
		// group dimension columns
		//

		columnConditions
				.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));

		columnConditions
				.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));

		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"),
				groupJoin));
                
                // account ID
                columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"),
				groupJoin));
                
                //
                // cost center dimension columns
                //
		columnConditions
				.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
		columnConditions
				.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));

		//
		// aggregate columns
		//

		// Create a count column

		TableColumn innerTrainingManagersColumn = new TableColumn(trainingManagersFact, "dim_users_user_id");
		// The alias set here is the exact name the outer count column below refers to; renaming
		// one without the other breaks that link.
		innerTrainingManagersColumn.setAlias("training_managers");

                // A null table means this column is named only through the inner alias, not
                // through any table; Count and IsNull are added in this order, and the column is
                // flagged as an aggregate under its own alias.
                TableColumn trainingManagersColumn = new TableColumn(null, "training_managers");
                trainingManagersColumn.addFunction(new Count());
                trainingManagersColumn.addFunction(new IsNull());
		trainingManagersColumn.setAlias("aggregate_training_managers");
		trainingManagersColumn.setAggregateColumn(true);

		ColumnConditions trainingManagersColumnConditions = new ColumnConditions(
				innerTrainingManagersColumn);
		// Pairs the inner column with its outer aggregate, and passes false to
		// setColumnInOuterSelect for this entry, so the aggregate is the form this entry takes in
		// the outer select.
		trainingManagersColumnConditions.setOuterSelectColumn(trainingManagersColumn);
		trainingManagersColumnConditions.setColumnInOuterSelect(false);
                
		// Added after every plain column, so it is the last entry: 2 fact, 22 user, 4 group and 3
		// cost-center columns, then this one, 32 in all.
		columnConditions.add(trainingManagersColumnConditions);

		return columnConditions;
	}

}
