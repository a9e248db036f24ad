/*
 * Describes the mobile device report as a fact table plus the columns a query may pick from it.
 * getFactTable supplies the root table. getAllColumnConditions returns a fresh list in which fact
 * columns carry no joins, user columns carry a join to users, and group columns carry a join to
 * groups. The list ends with a raw COUNT(*) expression flagged as an aggregate.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.AdhocColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MobileDeviceReport extends SystemReport {
	private static final Logger logger = LogManager.getLogger(MobileDeviceReport.class);

	/**
	 * The fact table for the mobile device system report
	 */
	private Table mobileDeviceFact = new Table(getTableNameForEnvironment("reporting_view_mobile_devices"), "mobile_device_fact");

	/**
	 * Both dimension tables get short aliases (users, groups) that the join conditions below refer
	 * to through their TableColumn objects.
	 */
	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");

	private JoinCondition userCondition = new JoinCondition(new TableColumn(mobileDeviceFact, "dim_users_user_id"),
			new TableColumn(userDimension, "user_id"));

	/**
	 * Both joins key on mobile_device_fact.dim_users_user_id. Group columns therefore reach groups
	 * directly and do not bring in the users table.
	 */
	private JoinCondition groupCondition = new JoinCondition(new TableColumn(mobileDeviceFact, "dim_users_user_id"),
			new TableColumn(groupDimension, "user_id"));

	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		// The list is rebuilt on each call, in insertion order.
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);

		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);

		// Fact-table columns need no join list.
		columnConditions.add(new ColumnConditions(new TableColumn(mobileDeviceFact, "dim_users_user_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(mobileDeviceFact, "account_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(mobileDeviceFact, "device_type")));
		columnConditions.add(new ColumnConditions(new TableColumn(mobileDeviceFact, "device_name")));
		columnConditions.add(new ColumnConditions(new TableColumn(mobileDeviceFact, "mobile_os")));
		columnConditions.add(new ColumnConditions(new TableColumn(mobileDeviceFact, "cpu_type")));
		columnConditions.add(new ColumnConditions(new TableColumn(mobileDeviceFact, "run_time")));
		columnConditions.add(new ColumnConditions(new TableColumn(mobileDeviceFact, "client_version")));

		// Every users column shares the single userJoin list instance.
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

		// Every groups column, including its own user_id and account_id, shares groupJoin.
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

		// Row count, aliased "total_mobile_count"
		String exp = "COUNT(*)";
		// AdhocColumn holds the expression text and its alias. Wrapping it in a TableColumn on
		// mobileDeviceFact ties it to the fact table, so no join list is passed.
		AdhocColumn mobileCountColumn = new AdhocColumn(exp, "total_mobile_count");
		TableColumn mobileCountTableColumn = new TableColumn(mobileDeviceFact, mobileCountColumn);
		ColumnConditions mobileCountColumnConditions = new ColumnConditions(
				mobileCountTableColumn);

		// The aggregate flag is set on the ColumnConditions here, whereas the meeting usage
		// aggregates set it on their TableColumn objects.
		mobileCountColumnConditions.setAggregateColumn(true);
		columnConditions.add(mobileCountColumnConditions);

		return columnConditions;
	}

	/**
	 * This returns the same Table instance that the fact columns and both join conditions are
	 * built from.
	 */
	@Override
	public Table getFactTable() {
		return mobileDeviceFact;
	}
}
