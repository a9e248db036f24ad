/*
 * Defines the system active users usage report: a fact source of active-user rows joined in one
 * hop each to the users, user groups and cost center dimensions. The table fields resolve
 * environment-specific names under fixed aliases, and the join fields link fact columns to each
 * dimension key. getAllColumnConditions pairs every selectable column with its single join. Its
 * last entry describes a two-level query: an inner select exposes the fact user id under an alias,
 * and an outer select aggregates that alias. Access comes from SystemReport, which throws unless
 * the caller belongs to the administrators or limited administrators group.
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

public class SystemActiveUsersUsageReport extends SystemReport {
	private static final Logger logger = LogManager.getLogger(SystemActiveUsersUsageReport.class);

	/**
	 * The fact source is reporting_view_system_active_users under the alias
	 * system_active_users_fact. The dimensions reuse the users and groups aliases found in the
	 * slide view report.
	 */
	private Table systemActiveUsersFact = new Table(getTableNameForEnvironment("reporting_view_system_active_users"), "system_active_users_fact");
	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
	private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");

	private JoinCondition userCondition = new JoinCondition(new TableColumn(systemActiveUsersFact, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
	/**
	 * Groups are matched on user id only, so a user with several group rows appears once per group
	 * row whenever group columns are joined.
	 */
	private JoinCondition groupCondition = new JoinCondition(new TableColumn(systemActiveUsersFact, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));
	/**
	 * Cost centers are joined directly from the fact table's cost center id, not through the users
	 * table.
	 */
	private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(systemActiveUsersFact, "dim_cost_center_id"), new TableColumn(costCenterDimension, "cost_center_id"));

	@Override
	public Table getFactTable() {
		return systemActiveUsersFact;
	}

	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

		// Every dimension here is one hop from the fact table, so each join list holds exactly one
		// condition.
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);
		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);
		List<Condition> costCenterJoin = new ArrayList<Condition>();
		costCenterJoin.add(costCenterCondition);

		// fact table columns
		columnConditions.add(new ColumnConditions(new TableColumn(systemActiveUsersFact, "dim_users_user_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(systemActiveUsersFact, "dim_cost_center_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(systemActiveUsersFact, "account_id")));

		// users dimension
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

		// groups dimension
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

		// cost center dimension
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));

		// inner select aliases the user id; the outer select counts it as an aggregate
		TableColumn innerSystemActiveUsersColumn = new TableColumn(systemActiveUsersFact, "dim_users_user_id");
		innerSystemActiveUsersColumn.setAlias("system_active_users");

		// No table is given because this column points at the system_active_users alias set on the
		// inner column, not at a column of any joined table.
		TableColumn systemActiveUsersColumn = new TableColumn(null, "system_active_users");
		systemActiveUsersColumn.addFunction(new Count());
		// Count is added first and IsNull second. The order matters because each call adds a
		// further function to the same column.
		systemActiveUsersColumn.addFunction(new IsNull());
		systemActiveUsersColumn.setAlias("aggregate_system_active_users");

		// The aggregate flag sits on this outer TableColumn itself, unlike the slide view report,
		// which sets it on ColumnConditions, because only the outer select aggregates.
		systemActiveUsersColumn.setAggregateColumn(true);

		// The entry is built from the inner column and then given the outer column. The two are
		// linked only through the shared alias name.
		ColumnConditions systemActiveUsersColumnConditions = new ColumnConditions(innerSystemActiveUsersColumn);
		systemActiveUsersColumnConditions.setOuterSelectColumn(systemActiveUsersColumn);
		// With this set to false, the outer select is meant to use aggregate_system_active_users
		// instead of the plain inner user id.
		systemActiveUsersColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(systemActiveUsersColumnConditions);

		// A fresh list is returned on each call, while the Table and JoinCondition objects in it
		// are shared across calls.
		return columnConditions;
	}
}
