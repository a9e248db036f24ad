/*
 * Defines a report whose base table is the user-groups dimension. It exposes that table's own
 * columns directly and the users dimension's columns through a join that matches user_id in both
 * tables. Both Table objects are named through getTableNameForEnvironment when the report is
 * constructed, and the join condition is built from those same instances. getAllColumnConditions
 * assembles a new list on every call, with the fact-table columns first and the users columns
 * after, and every users column carries the one shared join.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupMembershipReport extends Report {
    private static final Logger logger = LogManager.getLogger(GroupMembershipReport.class);
    /**
     * Aliased group_membership_dim; getFactTable returns this instance, so it is the table that
     * every other column is related to.
     */
    private Table groupMembershipDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"),
            "group_membership_dim");
    private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    /**
     * Must stay declared after both tables, because Java runs field initializers in textual order;
     * moving it above them would hand null tables to the TableColumn constructors.
     */
    private JoinCondition userCondition = new JoinCondition(new TableColumn(
            groupMembershipDimension, "user_id"), new TableColumn(userDimension,
            "user_id"));

    @Override
    public Table getFactTable() {
        return groupMembershipDimension;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Built anew per call, so a caller that alters the returned list does not change what the
        // next call returns.
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
        // One list object is handed to every users column below, so each of those entries names
        // the same join to the fact table.
        List<Condition> userJoin = new ArrayList<Condition>();
        userJoin.add(userCondition);

        // group_membership_dim table columns
        columnConditions.add(new ColumnConditions(new TableColumn(
                groupMembershipDimension, "user_id")));
        // Fact-table columns are added without a join list because they need no table beyond the
        // fact table itself.
        columnConditions.add(new ColumnConditions(new TableColumn(
                groupMembershipDimension, "group_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(
                groupMembershipDimension, "group_name")));
        columnConditions.add(new ColumnConditions(new TableColumn(
                groupMembershipDimension, "account_id")));

        // users table columns
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "user_id"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "login"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "first_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "last_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "email"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "user_description"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "user_type"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "manager_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "disabled"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "custom_field_1"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "custom_field_2"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "custom_field_3"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "custom_field_4"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "custom_field_5"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "custom_field_6"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "custom_field_7"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "custom_field_8"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "custom_field_9"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "custom_field_10"), userJoin));
        // account_id exists in both tables. This entry is the users copy, reached through the
        // join, and is separate from the fact-table account_id added above.
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "account_id"), userJoin));

        return columnConditions;
    }
}
