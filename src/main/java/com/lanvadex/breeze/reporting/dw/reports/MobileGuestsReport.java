/*
 * Describes a report over the mobile-minutes fact view, joined to user, group and cost-center
 * dimension tables, with one extra column that counts fact rows lacking a user id. The Table and
 * JoinCondition fields are built once per instance. getFactTable returns the fact table.
 * getAllColumnConditions returns an ordered list: fact columns carry no join, each dimension
 * column carries the one join linking its dimension to the fact, and the guest count comes last.
 * Each call builds a new list, so changing a returned list does not affect later calls.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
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

public class MobileGuestsReport extends SystemReport {
    private static final Logger logger = LogManager.getLogger(MobileGuestsReport.class);
    /**
     * Each physical table name comes from getTableNameForEnvironment as the field initialises.
     * These Table fields must stay declared above the join conditions, because Java runs field
     * initialisers in textual order and a join declared first would read null tables.
     */
    private Table mobileMinutesFact = new Table(getTableNameForEnvironment("reporting_view_mobile_minutes"), "mobile_minutes_fact");
    private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
    private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
    /**
     * Matches the fact row's user id to the user dimension key; this one condition is attached to
     * every user-dimension column below.
     */
    private JoinCondition userCondition = new JoinCondition(new TableColumn(mobileMinutesFact, "dim_users_user_id"),
            new TableColumn(userDimension, "user_id"));
    /**
     * The group dimension is keyed by user id too, so it joins on the same fact column as the
     * users table; if a user id sits in several group rows, each of them matches.
     */
    private JoinCondition groupCondition = new JoinCondition(new TableColumn(mobileMinutesFact, "dim_users_user_id"),
            new TableColumn(groupDimension, "user_id"));
    /**
     * Cost centers join on the fact's own cost-center id, not through the user.
     */
    private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(mobileMinutesFact, "dim_cost_center_id"),
            new TableColumn(costCenterDimension, "cost_center_id"));

    @Override
    public Table getFactTable() {
        return mobileMinutesFact;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // A fresh result list on every call; entries are appended in a fixed order, with fact
        // columns first and the guest count last.
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

        // One single-condition list per dimension, shared by all of that dimension's columns, so
        // changing a join here changes it for every column of that table.
        List<Condition> userJoin = new ArrayList<Condition>();
        userJoin.add(userCondition);
        List<Condition> groupJoin = new ArrayList<Condition>();
        groupJoin.add(groupCondition);
        List<Condition> costCenterJoin = new ArrayList<Condition>();
        costCenterJoin.add(costCenterCondition);

        // Build the mobile minutes fact columns
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMinutesFact, "dim_users_user_id")));
        // Fact columns get no join list because they come straight from the fact table.
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMinutesFact, "date_created")));
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMinutesFact, "dim_cost_center_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMinutesFact, "account_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMinutesFact, "sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMinutesFact, "mobile_attendance_minutes")));

        // Build the user dimension columns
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
        // account_id appears three times in the list, for the fact, users and groups tables, and
        // the entries differ only by their Table.
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "account_id"), userJoin));

        // Build the group dimension columns
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

        // Build the cost center dimension columns
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));

        // Build number of guests column and case statement

        CaseStatementColumn numberOfGuestsCase = new CaseStatementColumn("", null);
        // The WHEN condition is raw SQL text naming the fact column with no table prefix, so
        // renaming dim_users_user_id means editing this string as well as the fact entries above.
        // Each fact row scores 1 when it has no user id.
        numberOfGuestsCase.addWhenClause(new WhenClause("dim_users_user_id IS NULL", "1"));
        // With ELSE 0, a set of rows that has no guests sums to 0; without it every row would be
        // NULL and SQL SUM would yield NULL.
        numberOfGuestsCase.setElseClause(new ElseClause("0"));

        TableColumn numberOfGuestsColumn = new TableColumn(mobileMinutesFact, numberOfGuestsCase);
        // Summing the flags counts guests: fact rows with user ids null, 7, null give 1 + 0 + 1 =
        // 2.
        numberOfGuestsColumn.addFunction(new Sum());
        numberOfGuestsColumn.setAlias("number_guests");
        ColumnConditions numberOfGuestsColumnConditions = new ColumnConditions(numberOfGuestsColumn);
        // Of all the entries in this list, only this one is flagged as aggregate.
        numberOfGuestsColumnConditions.setAggregateColumn(true);
        columnConditions.add(numberOfGuestsColumnConditions);

        return columnConditions;
    }

}
