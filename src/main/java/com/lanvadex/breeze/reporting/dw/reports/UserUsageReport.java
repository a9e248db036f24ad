/*
 * Builds the list of selectable columns for a user usage report. The data is a star schema: a
 * usage fact view, plus user, group and cost center dimension tables. Each table name is resolved
 * by the inherited getTableNameForEnvironment when an instance is created. The join conditions are
 * built from those Table fields, and the column list is built from both. Every column is paired
 * with the join conditions needed to reach its table. The attendance, training, storage and
 * meeting room measures are also described as an inner column plus an outer select column, so a
 * nested query can aggregate them a second time.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.Distinct;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Supplies SystemReport with the fact table and the full column catalog. All Table and
 * JoinCondition objects are per instance and are shared by every column this instance builds.
 */
public class UserUsageReport extends SystemReport {

    private static final Logger logger = LogManager.getLogger(UserUsageReport.class);
    
    /**
     * The second constructor argument is the alias the query refers to. These four fields must
     * stay above the join conditions, because field initializers run in textual order; moving them
     * below would hand null tables to the TableColumn constructors.
     */
    private Table userUsageFact = new Table(getTableNameForEnvironment("reporting_view_user_usage"), "user_usage_fact");
    private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
    private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");

    /**
     * Links each fact row to its user through the fact's dim_users_user_id key.
     */
    private JoinCondition userCondition = new JoinCondition(
            new TableColumn(userUsageFact, "dim_users_user_id"),
            new TableColumn(userDimension, "user_id"));

    /**
     * Uses the same fact user key as the user join, but matches the group table's user_id. If a
     * user has several group rows, each fact row matches each of them.
     */
    private JoinCondition groupCondition = new JoinCondition(
            new TableColumn(userUsageFact, "dim_users_user_id"),
            new TableColumn(groupDimension, "user_id"));

    /**
     * The cost center is reached through its own key on the fact row, not through the user.
     */
    private JoinCondition costCenterCondition = new JoinCondition(
            new TableColumn(userUsageFact, "dim_cost_center_id"),
            new TableColumn(costCenterDimension, "cost_center_id"));

    @Override
    public Table getFactTable() {
        return userUsageFact;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {

        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

        // Each join is wrapped in its own one-element list, and that one list instance is shared
        // by every column of that dimension.
        List<Condition> userJoin = new ArrayList<Condition>();
        userJoin.add(userCondition);
        List<Condition> groupJoin = new ArrayList<Condition>();
        groupJoin.add(groupCondition);
        List<Condition> costCenterJoin = new ArrayList<Condition>();
        costCenterJoin.add(costCenterCondition);

        // fact table
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "dim_users_user_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "date_created")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "dim_cost_center_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "meeting_room")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "account_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "meeting_attendance_minutes")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "mobile_attendance_minutes")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "host_meeting_attendance_minutes")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "completed_training")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "total_system_storage_kb")));

        // params in the user table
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

        // params in the group table
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

        // params in the cost center table
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));

        // special cases for correctly aggregated columns

        TableColumn meetingAttendanceColumn = new TableColumn(userUsageFact, "meeting_attendance_minutes");
        meetingAttendanceColumn.addFunction(new Sum());
        meetingAttendanceColumn.setAggregateColumn(true);
        meetingAttendanceColumn.setAlias("meeting_attendance_minutes");
        TableColumn outerMeetingAttendanceColumn = new TableColumn(null, "meeting_attendance_minutes");
        outerMeetingAttendanceColumn.addFunction(new Sum());
        outerMeetingAttendanceColumn.addFunction(new IsNull());
        outerMeetingAttendanceColumn.setAlias("aggregate_meeting_minutes");
        outerMeetingAttendanceColumn.setAggregateColumn(true);
        ColumnConditions meetingAttendanceColumnConditions = new ColumnConditions(meetingAttendanceColumn);
        meetingAttendanceColumnConditions.setOuterSelectColumn(outerMeetingAttendanceColumn);
        meetingAttendanceColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(meetingAttendanceColumnConditions);

        // Same two-level pattern as meeting minutes. The inner alias mobile_attendance_minutes
        // must match the name of the table-less outer column, or the outer sum would point at
        // nothing.
        TableColumn mobileAttendanceColumn = new TableColumn(userUsageFact, "mobile_attendance_minutes");
        mobileAttendanceColumn.addFunction(new Sum());
        mobileAttendanceColumn.setAggregateColumn(true);
        mobileAttendanceColumn.setAlias("mobile_attendance_minutes");
        TableColumn outerMobileAttendanceColumn = new TableColumn(null, "mobile_attendance_minutes");
        outerMobileAttendanceColumn.addFunction(new Sum());
        outerMobileAttendanceColumn.addFunction(new IsNull());
        outerMobileAttendanceColumn.setAlias("aggregate_mobile_minutes");
        outerMobileAttendanceColumn.setAggregateColumn(true);
        ColumnConditions mobileAttendanceColumnConditions = new ColumnConditions(mobileAttendanceColumn);
        mobileAttendanceColumnConditions.setOuterSelectColumn(outerMobileAttendanceColumn);
        mobileAttendanceColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(mobileAttendanceColumnConditions);

        // Same pattern again for host minutes; the outer result is exposed as
        // aggregate_host_minutes.
        TableColumn hostMeetingAttendanceColumn = new TableColumn(userUsageFact, "host_meeting_attendance_minutes");
        hostMeetingAttendanceColumn.addFunction(new Sum());
        hostMeetingAttendanceColumn.setAggregateColumn(true);
        hostMeetingAttendanceColumn.setAlias("host_meeting_attendance_minutes");
        TableColumn outerHostMeetingAttendanceColumn = new TableColumn(null, "host_meeting_attendance_minutes");
        outerHostMeetingAttendanceColumn.addFunction(new Sum());
        outerHostMeetingAttendanceColumn.addFunction(new IsNull());
        outerHostMeetingAttendanceColumn.setAlias("aggregate_host_minutes");
        outerHostMeetingAttendanceColumn.setAggregateColumn(true);
        ColumnConditions hostMeetingAttendanceColumnConditions = new ColumnConditions(hostMeetingAttendanceColumn);
        hostMeetingAttendanceColumnConditions.setOuterSelectColumn(outerHostMeetingAttendanceColumn);
        hostMeetingAttendanceColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(hostMeetingAttendanceColumnConditions);

        // Completed training is not summed in the inner query. It is renamed to
        // completed_trainings, and the outer column counts its distinct values before applying
        // IsNull. For example, inner values A, A and B give a count of 2.
        TableColumn innerCompletedColumn = new TableColumn(userUsageFact, "completed_training");
        innerCompletedColumn.setAlias("completed_trainings");
        TableColumn outerCompletedColumn = new TableColumn(null, "completed_trainings");
        outerCompletedColumn.addFunction(new Distinct());
        outerCompletedColumn.addFunction(new Count());
        outerCompletedColumn.addFunction(new IsNull());
        outerCompletedColumn.setAlias("aggregate_completed_trainings");
        outerCompletedColumn.setAggregateColumn(true);
        ColumnConditions completedColumnConditions = new ColumnConditions(innerCompletedColumn);
        completedColumnConditions.setOuterSelectColumn(outerCompletedColumn);
        completedColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(completedColumnConditions);

        // Storage is passed through under its own name in the inner query. The outer column refers
        // to it by that alias, adds no Sum, Count or Distinct function, and is exposed as
        // aggregate_system_storage_kb.
        TableColumn innerStorageColumn = new TableColumn(userUsageFact, "total_system_storage_kb");
        innerStorageColumn.setAlias("total_system_storage_kb");
        TableColumn outerStorageColumn = new TableColumn(null, "total_system_storage_kb");
        outerStorageColumn.setAlias("aggregate_system_storage_kb");
        outerStorageColumn.setAggregateColumn(true);
        ColumnConditions storageColumnConditions = new ColumnConditions(innerStorageColumn);
        outerStorageColumn.setAggregateColumn(false);
        storageColumnConditions.setOuterSelectColumn(outerStorageColumn);
        storageColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(storageColumnConditions);

        // Meeting rooms follow the distinct-count pattern. The inner alias is meeting_rooms, and
        // the outer column counts distinct values of it. For example, rooms R1, R2 and R1 give 2,
        // exposed as aggregate_meeting_rooms.
        TableColumn innerMeetingRoomsColumn = new TableColumn(userUsageFact, "meeting_room");
        innerMeetingRoomsColumn.setAlias("meeting_rooms");
        TableColumn meetingRoomsColumn = new TableColumn(null, "meeting_rooms");
        meetingRoomsColumn.addFunction(new Distinct());
        meetingRoomsColumn.addFunction(new Count());
        meetingRoomsColumn.addFunction(new IsNull());
        meetingRoomsColumn.setAlias("aggregate_meeting_rooms");
        meetingRoomsColumn.setAggregateColumn(true);
        ColumnConditions meetingRoomsColumnConditions = new ColumnConditions(innerMeetingRoomsColumn);
        meetingRoomsColumnConditions.setOuterSelectColumn(meetingRoomsColumn);
        meetingRoomsColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(meetingRoomsColumnConditions);
        
        // The order is fact, user, group and cost center columns first, then the aggregated
        // special cases, in the order they were added.
        return columnConditions;
    }

}
