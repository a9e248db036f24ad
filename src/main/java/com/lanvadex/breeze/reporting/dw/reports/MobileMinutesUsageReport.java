/*
 * Describes a report over the mobile-minutes fact view, joined to user, group and cost-center
 * dimensions, that yields total attendance minutes and a count of attending user ids. It extends
 * Report, while MobileGuestsReport and MobileMeetingHostsUsageReport extend SystemReport.
 * getFactTable returns the fact table. getAllColumnConditions returns a new ordered list: fact
 * columns without joins, dimension columns with their dimension's single join, and two inner/outer
 * pairs. In each pair, the outer column refers to its inner column only through a shared alias
 * string.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MobileMinutesUsageReport extends Report {
    private static final Logger logger = LogManager.getLogger(MobileMinutesUsageReport.class);
    /**
     * Each table name is resolved through getTableNameForEnvironment when the field initialises.
     * These fields must stay above the join conditions, because Java runs initialisers in textual
     * order and the joins read these tables.
     */
    private Table mobileMinutesFact = new Table(getTableNameForEnvironment("reporting_view_mobile_minutes"), "mobile_minutes_fact");
    private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
    private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
    /**
     * Links the fact's user id to the user dimension key, for every user-dimension column below.
     */
    private JoinCondition userCondition = new JoinCondition(new TableColumn(mobileMinutesFact, "dim_users_user_id"),
            new TableColumn(userDimension, "user_id"));
    /**
     * Groups join on the same fact user id as the users table; a user id found in several group
     * rows matches each of them.
     */
    private JoinCondition groupCondition = new JoinCondition(new TableColumn(mobileMinutesFact, "dim_users_user_id"),
            new TableColumn(groupDimension, "user_id"));
    /**
     * Cost centers join on the fact's own cost-center id.
     */
    private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(mobileMinutesFact, "dim_cost_center_id"),
            new TableColumn(costCenterDimension, "cost_center_id"));

    @Override
    public Table getFactTable() {
        return mobileMinutesFact;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // A new list on every call, filled in a fixed order that ends with the two aggregate
        // pairs.
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

        // One single-condition list per dimension, shared by all of that dimension's columns.
        List<Condition> userJoin = new ArrayList<Condition>();
        userJoin.add(userCondition);
        List<Condition> groupJoin = new ArrayList<Condition>();
        groupJoin.add(groupCondition);
        List<Condition> costCenterJoin = new ArrayList<Condition>();
        costCenterJoin.add(costCenterCondition);

        // Build the mobile minutes fact columns
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMinutesFact, "dim_users_user_id")));
        // Fact columns come straight from the fact table, so they carry no join list.
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMinutesFact, "date_created")));
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMinutesFact, "dim_cost_center_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMinutesFact, "account_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMinutesFact, "sco_id")));
        // The raw minutes column is listed here unaggregated, alongside the summed copy added
        // further down.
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
        // account_id is listed for the fact, users and groups tables as three entries that differ
        // only by Table.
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

        // Build Mobile Attendance inner column and its aggregating outer select column
        TableColumn mobileAttendanceColumn = new TableColumn(mobileMinutesFact, "mobile_attendance_minutes");
        mobileAttendanceColumn.addFunction(new Sum());
        mobileAttendanceColumn.setAggregateColumn(true);
        // The alias reuses the raw column name. The outer column, which names
        // mobile_attendance_minutes with no table, has to match this string.
        mobileAttendanceColumn.setAlias("mobile_attendance_minutes");

        // The outer column sums the inner sums again; inner values 45 and 30 give 75 under
        // aggregate_mobile_minutes.
        TableColumn outerMobileAttendanceColumn = new TableColumn(null, "mobile_attendance_minutes");
        outerMobileAttendanceColumn.addFunction(new Sum());
        outerMobileAttendanceColumn.addFunction(new IsNull());
        outerMobileAttendanceColumn.setAlias("aggregate_mobile_minutes");
        outerMobileAttendanceColumn.setAggregateColumn(true);

        // Pairs the inner sum with its outer sum, with the in-outer-select flag set false, in the
        // same way as the users pair below.
        ColumnConditions mobileAttendanceColumnConditions = new ColumnConditions(mobileAttendanceColumn);
        mobileAttendanceColumnConditions.setOuterSelectColumn(outerMobileAttendanceColumn);
        mobileAttendanceColumnConditions.setColumnInOuterSelect(false);

        columnConditions.add(mobileAttendanceColumnConditions);

        // Build Mobile Meeting Users inner column and its aggregating outer select column
        TableColumn innerMobileMeetingUsersColumn = new TableColumn(mobileMinutesFact, "dim_users_user_id");
        innerMobileMeetingUsersColumn.setAlias("mobile_meeting_users");

        // Names the inner alias rather than a fact column, so this string must match the alias set
        // just above.
        TableColumn mobileMeetingUsersColumn = new TableColumn(null, "mobile_meeting_users");
        // As an SQL COUNT over a column, null ids are skipped and repeats are kept, so ids 4, 4,
        // null count as 2.
        mobileMeetingUsersColumn.addFunction(new Count());
        mobileMeetingUsersColumn.addFunction(new IsNull());
        mobileMeetingUsersColumn.setAlias("aggregate_mobile_meeting_users");
        mobileMeetingUsersColumn.setAggregateColumn(true);

        ColumnConditions meetingHostsColumnConditions = new ColumnConditions(innerMobileMeetingUsersColumn);
        meetingHostsColumnConditions.setOuterSelectColumn(mobileMeetingUsersColumn);
        meetingHostsColumnConditions.setColumnInOuterSelect(false);

        columnConditions.add(meetingHostsColumnConditions);

        // Both pairs are the last two entries of the list, minutes before users.
        return columnConditions;
    }
}
