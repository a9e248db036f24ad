/*
 * Describes a system report over a training-objects fact view joined to user, user-group and
 * cost-center dimension tables, with each table and join condition held as an instance field.
 * getAllColumnConditions builds the column list in this order: fact columns with no joins, then
 * dimension columns each paired with their table's join list, then one aggregate that counts
 * sco_id values. The count uses two linked columns: an inner fact column under an alias, and an
 * outer column with no table that names that alias and carries the count functions.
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

public class TrainingObjectsUsageView extends SystemReport {

        private static final Logger logger = LogManager.getLogger(TrainingObjectsUsageView.class);

	/**
	 * The view name passes through the inherited getTableNameForEnvironment; the second argument
	 * is a short name that differs for each of the four tables.
	 */
	private Table trainingObjectsFact = new Table(getTableNameForEnvironment("reporting_view_training_objects"),
			"training_objects_fact");

	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");

	private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");

	private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");

	/**
	 * Joins users where the fact's dim_users_user_id equals user_id. The table fields must stay
	 * declared above this and the other join fields, because a field initializer cannot use a
	 * later field by simple name.
	 */
	private JoinCondition userCondition = new JoinCondition(new TableColumn(trainingObjectsFact, "dim_users_user_id"),
			new TableColumn(userDimension, "user_id"));

	/**
	 * The group dimension also joins through the fact's user key, matching on its own user_id
	 * column rather than on group_id.
	 */
	private JoinCondition groupCondition = new JoinCondition(new TableColumn(trainingObjectsFact, "dim_users_user_id"),
			new TableColumn(groupDimension, "user_id"));

	/**
	 * Cost centers join through a separate fact column, dim_cost_center_id.
	 */
	private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(
			trainingObjectsFact, "dim_cost_center_id"), new TableColumn(costCenterDimension,
					"cost_center_id"));

	@Override
	public Table getFactTable() {
            return trainingObjectsFact;
	}

	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		// Each call makes a new list and new TableColumn objects; only the JoinCondition fields
		// inside the join lists are shared between calls.
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
                
                // define join conditions
                List<Condition> userJoin = new ArrayList<Condition>();
		// This list instance is handed to every user column below, and likewise one list each for
		// groups and cost centers, so a change to one list affects every column built with it.
		userJoin.add(userCondition);

		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);
                
                List<Condition> costCenterJoin = new ArrayList<Condition>();
		costCenterJoin.add(costCenterCondition);

		//
		// fact table columns
		//
		columnConditions.add(new ColumnConditions(new TableColumn(trainingObjectsFact,
				"dim_users_user_id")));
                // sco_id is listed as a plain fact column here, and is also the column counted by
                // the aggregate at the end.
                columnConditions.add(new ColumnConditions(new TableColumn(trainingObjectsFact,
				"sco_id")));
                // Fact columns take no join list because they come straight from the fact table.
                columnConditions.add(new ColumnConditions(new TableColumn(trainingObjectsFact,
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

		TableColumn innerTrainingObjectsColumn = new TableColumn(trainingObjectsFact, "sco_id");
                // This alias is the name the outer column below uses to reach sco_id; the two
                // strings must match.
                innerTrainingObjectsColumn.setAlias("training_objects");

                // The table is null because this column is resolved only through the inner alias.
                // It counts sco_id, not user IDs, so a user with several training objects adds
                // several to the count.
                TableColumn trainingObjectsColumn = new TableColumn(null, "training_objects");
                trainingObjectsColumn.addFunction(new Count());
                trainingObjectsColumn.addFunction(new IsNull());
		trainingObjectsColumn.setAlias("aggregate_training_objects");
		// Marked as an aggregate, with its own alias, so it stays apart from the plain columns
		// listed above.
		trainingObjectsColumn.setAggregateColumn(true);

		ColumnConditions trainingObjectsColumnConditions = new ColumnConditions(
				innerTrainingObjectsColumn);
		// Links the inner column to this outer aggregate. The false flag is set on the inner
		// column's entry, so the aggregate is the only form of this entry in the outer select.
		trainingObjectsColumnConditions.setOuterSelectColumn(trainingObjectsColumn);
		trainingObjectsColumnConditions.setColumnInOuterSelect(false);
                
		// Appended last: 3 fact, 22 user, 4 group and 3 cost-center columns come first, so this is
		// entry 33 of 33.
		columnConditions.add(trainingObjectsColumnConditions);

		return columnConditions;
	}

}
