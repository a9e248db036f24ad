/*
 * Defines a system report of host meeting minutes whose base is a host-minutes view, joined to the
 * users, user-groups and cost-center dimensions. The users and groups joins both start from the
 * view's dim_users_user_id, while the cost-center join starts from dim_cost_center_id.
 * getAllColumnConditions lists the view's columns, then each dimension's columns tied to that
 * dimension's own join. It ends with a second, aggregated form of the attendance minutes column,
 * summed in the inner select and summed again with IsNull applied, under a different alias, in the
 * outer select.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HostMeetingMinutesUsageReport extends SystemReport {
    private static final Logger logger = LogManager.getLogger(HostMeetingMinutesUsageReport.class);
    private Table hostMeetingMinutesFact = new Table(getTableNameForEnvironment("reporting_view_host_meeting_minutes"),
            "host_meeting_minutes_fact");
    private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    /**
     * Uses the same base table name as the group membership report's fact table but is aliased
     * groups here, and it is joined on user_id, not group_id.
     */
    private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
    private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
    /**
     * The three join conditions must stay after the four tables they read, since field
     * initializers run in textual order and an earlier position would see null tables.
     */
    private JoinCondition userCondition = new JoinCondition(new TableColumn(
            hostMeetingMinutesFact, "dim_users_user_id"), new TableColumn(userDimension,
            "user_id"));
    /**
     * Starts from the same fact column as userCondition, so users rows and groups rows are both
     * matched through the fact row's dim_users_user_id value.
     */
    private JoinCondition groupCondition = new JoinCondition(new TableColumn(
            hostMeetingMinutesFact, "dim_users_user_id"), new TableColumn(groupDimension,
            "user_id"));
    private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(
            hostMeetingMinutesFact, "dim_cost_center_id"), new TableColumn(costCenterDimension,
            "cost_center_id"));

    @Override
    public Table getFactTable() {
        return hostMeetingMinutesFact;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
        // A separate single-condition list for each dimension keeps every column tied only to the
        // join for its own table; a users column never carries the groups or cost-center join.
        List<Condition> userJoin = new ArrayList<Condition>();
        userJoin.add(userCondition);
        List<Condition> groupJoin = new ArrayList<Condition>();
        groupJoin.add(groupCondition);
        List<Condition> costCenterJoin = new ArrayList<Condition>();
        costCenterJoin.add(costCenterCondition);

        // host_meeting_minutes_fact table columns
        columnConditions.add(new ColumnConditions(new TableColumn(
                hostMeetingMinutesFact, "dim_users_user_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(
                hostMeetingMinutesFact, "date_created")));
        columnConditions.add(new ColumnConditions(new TableColumn(
                hostMeetingMinutesFact, "dim_cost_center_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(
                hostMeetingMinutesFact, "account_id")));
        // This plain, unaggregated minutes column is a separate entry from the summed one built at
        // the end, and both use the column name host_meeting_attendance_minutes.
        columnConditions.add(new ColumnConditions(new TableColumn(
                hostMeetingMinutesFact, "host_meeting_attendance_minutes")));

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
        // most_recent_session and session_status are listed here but not among the group
        // membership report's users columns.
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "most_recent_session"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "session_status"), userJoin));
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
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,
                "account_id"), userJoin));

        // groups table columns
        columnConditions.add(new ColumnConditions(new TableColumn(
                groupDimension, "user_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(
                groupDimension, "group_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(
                groupDimension, "group_name"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(
                groupDimension, "account_id"), groupJoin));

        // cost_center columns
        columnConditions.add(new ColumnConditions(new TableColumn(
                costCenterDimension, "cost_center_id"), costCenterJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(
                costCenterDimension, "cost_center_name"), costCenterJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(
                costCenterDimension, "cost_center_description"), costCenterJoin));

        // Inner-select form of the minutes: it is summed and marked aggregate, and it is aliased
        // to its own column name, which is the same name the outer column below is built with.
        TableColumn hostMeetingAttendanceColumn = new TableColumn(hostMeetingMinutesFact, "host_meeting_attendance_minutes");
        hostMeetingAttendanceColumn.addFunction(new Sum());
        hostMeetingAttendanceColumn.setAlias("host_meeting_attendance_minutes");
        hostMeetingAttendanceColumn.setAggregateColumn(true);

        // Built with a null table, so it is bound to none of the four tables; it names only
        // host_meeting_attendance_minutes, which matches the inner alias.
        TableColumn outerHostMeetingAttendanceColumn = new TableColumn(null, "host_meeting_attendance_minutes");
        outerHostMeetingAttendanceColumn.addFunction(new Sum());
        outerHostMeetingAttendanceColumn.addFunction(new IsNull());
        outerHostMeetingAttendanceColumn.setAlias("aggregate_host_minutes");
        outerHostMeetingAttendanceColumn.setAggregateColumn(true);

        // The entry wraps the inner column and is given the outer column separately; no join list
        // is passed because the minutes come from the base view.
        ColumnConditions hostMeetingAttendanceColumnConditions = new ColumnConditions(hostMeetingAttendanceColumn);
        hostMeetingAttendanceColumnConditions.setOuterSelectColumn(outerHostMeetingAttendanceColumn);
        hostMeetingAttendanceColumnConditions.setColumnInOuterSelect(false);
        // Appended last, after every dimension column, so it is the final entry of the returned
        // list.
        columnConditions.add(hostMeetingAttendanceColumnConditions);

        // The returned list holds 35 entries: 5 view columns, 22 users columns, 4 groups columns,
        // 3 cost-center columns and the aggregated minutes entry, and a new list is built on every
        // call.
        return columnConditions;
    }
}
