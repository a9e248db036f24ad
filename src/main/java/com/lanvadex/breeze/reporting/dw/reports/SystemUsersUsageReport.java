/*
 * Describes a data-warehouse report: a system-users fact table joined to user, group and
 * cost-center dimension tables. Each physical table name comes from getTableNameForEnvironment,
 * inherited from SystemReport, and gets a short alias. getAllColumnConditions pairs every
 * selectable column with the join condition its table needs to reach the fact table. Fact-table
 * columns carry no join. One extra entry reads the fact user id in an inner query and counts it in
 * an outer select.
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

public class SystemUsersUsageReport extends SystemReport {

  private static final Logger logger = LogManager.getLogger(SystemUsersUsageReport.class);

  /**
   * The Table fields must stay declared above the JoinCondition fields that use them. Java rejects
   * a simple-name forward reference in a field initializer.
   */
  private Table systemUsersFact = new Table(getTableNameForEnvironment("reporting_view_system_users"), "system_users_fact");
  private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
  private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
  private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
  private JoinCondition userCondition = new JoinCondition(new TableColumn(systemUsersFact, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
  /**
   * The group dimension is matched on the fact's user id, not on a group id. A user with several
   * rows in the group table therefore yields one joined row per matching row.
   */
  private JoinCondition groupCondition = new JoinCondition(new TableColumn(systemUsersFact, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));
  private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(systemUsersFact, "dim_cost_center_id"), new TableColumn(costCenterDimension, "cost_center_id"));

  @Override
  public Table getFactTable() {
    // Returns the same instance the join conditions were built from, so both refer to the same
    // system_users_fact alias.
    return systemUsersFact;
  }

  @Override
  public List<ColumnConditions> getAllColumnConditions() {
    List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
    // Each join condition is wrapped in its own list. That one list object is then shared by every
    // column of the matching dimension below.
    List<Condition> userJoin = new ArrayList<Condition>();
    userJoin.add(userCondition);
    List<Condition> groupJoin = new ArrayList<Condition>();
    groupJoin.add(groupCondition);
    List<Condition> costCenterJoin = new ArrayList<Condition>();
    costCenterJoin.add(costCenterCondition);

    //Fact Table Columns
    columnConditions.add(new ColumnConditions(new TableColumn(systemUsersFact, "dim_users_user_id")));
    // Fact columns are built without a join list, since they are read straight from the fact
    // table.
    columnConditions.add(new ColumnConditions(new TableColumn(systemUsersFact, "dim_cost_center_id")));
    columnConditions.add(new ColumnConditions(new TableColumn(systemUsersFact, "account_id")));

    //User Dimension Columns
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


    //Group Dimension Columns
    columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
    columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
    columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
    columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

    //Cost Center Dimension Columns
    columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
    columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
    columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));

    //system_users: counted in the outer select
    TableColumn innerSystemUsersColumn = new TableColumn(systemUsersFact, "dim_users_user_id");
    innerSystemUsersColumn.setAlias("system_users");

    TableColumn systemUsersColumn = new TableColumn(null, "system_users");
    systemUsersColumn.addFunction(new Count());
    // Count and IsNull are attached in this order, and the column is flagged as aggregate under
    // the alias aggregate_system_users.
    systemUsersColumn.addFunction(new IsNull());
    systemUsersColumn.setAlias("aggregate_system_users");
    systemUsersColumn.setAggregateColumn(true);
    ColumnConditions systemUsersColumnConditions = new ColumnConditions(innerSystemUsersColumn);
    systemUsersColumnConditions.setOuterSelectColumn(systemUsersColumn);
    // The flag is set false on the same entry that has just been given an outer select column.
    systemUsersColumnConditions.setColumnInOuterSelect(false);
    columnConditions.add(systemUsersColumnConditions);
    // The list is rebuilt on every call and keeps the add order. That is 3 fact, 22 user, 4 group
    // and 3 cost-center columns, followed by the counted entry, for 33 in all.
    return columnConditions;
  }



}
