/*
 * Describes a per-user cost-center usage report for the reporting query layer, built on the view
 * reporting_view_cost_center_user_usage and joined to the users, user-groups and cost-center
 * dimension tables. The fields build the four Table objects and the three JoinCondition objects
 * once per instance. getFactTable exposes the base table, and getAllColumnConditions turns those
 * objects into the full list of selectable columns. Dimension columns carry the join their table
 * needs, while metric entries pair a fact-table column with a table-less outer-select column under
 * an aggregate_* alias.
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

public class UserCostCenterUsageReport extends SystemReport {           
    private static final Logger logger = LogManager.getLogger(UserCostCenterUsageReport.class);
    /**
     * Each Table resolves its base name through the inherited getTableNameForEnvironment and takes
     * a second, shorter label; the join conditions and every TableColumn below point at these same
     * Table objects.
     */
    private Table userUsageFact = new Table(getTableNameForEnvironment("reporting_view_cost_center_user_usage"), "user_usage_fact");
    private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
    private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
    /**
     * User and group joins both key on the fact's dim_users_user_id rather than on each other, so
     * either dimension can be joined without the other.
     */
    private JoinCondition userCondition = new JoinCondition(new TableColumn(userUsageFact, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
    private JoinCondition groupCondition = new JoinCondition(new TableColumn(userUsageFact, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));    
    /**
     * The cost-center join is the only one keyed on dim_cost_center_id, matching it to
     * cost_center_id in the cost-center dimension.
     */
    private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(userUsageFact, "dim_cost_center_id"), new TableColumn(costCenterDimension, "cost_center_id"));
    
    public UserCostCenterUsageReport() {
    }

    /**
     * Returns the same fact Table instance that the join conditions and column definitions
     * reference, not a new one.
     */
    public Table getFactTable() {
        return userUsageFact;
    }

    /**
     * Builds a new list on each call, in a fixed order: 9 raw fact columns, 22 user columns, 4
     * group columns, 3 cost-center columns, then 5 metric entries, 43 in all.
     */
    public List<ColumnConditions> getAllColumnConditions() {
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
        // Each join list holds one condition and is shared by every column of its dimension, so a
        // condition added to a list changes the join for all of that dimension's columns.
        List<Condition> userJoin = new ArrayList<Condition>();
        userJoin.add(userCondition);
        List<Condition> groupJoin = new ArrayList<Condition>();
        groupJoin.add(groupCondition);
        List<Condition> costCenterJoin = new ArrayList<Condition>();
        costCenterJoin.add(costCenterCondition);
        
        //user_usage_fact columns
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact,"dim_users_user_id")));
        // Fact columns need no join. The metric columns in this list appear again at the end as
        // metric entries, so each of them occurs twice in the result: once raw and once in its
        // metric entry.
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "date_created")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact,"dim_cost_center_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "account_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "meeting_attendance_minutes")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "host_meeting_attendance_minutes")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "completed_trainings")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "total_system_storage_kb")));

        //users
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"),userJoin));
        // account_id exists on the fact, user and group tables; the three entries differ only by
        // their Table and join list.
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension,"login"), userJoin));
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
        
        //groups
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"),groupJoin));
        // Group columns use groupJoin even for user_id, which links back to the fact's
        // dim_users_user_id.
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension,"group_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));
        
        //cost_center
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
        // Cost-center columns all ride on the single costCenterJoin list.
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));                
        
        //sum of meeting attendance minutes
        TableColumn meetingAttendanceColumn = new TableColumn(userUsageFact,"meeting_attendance_minutes");
        // Inner half of the meeting-minutes metric: summed on the fact table and aliased back to
        // its own column name, which the outer column below references by that name.
        meetingAttendanceColumn.addFunction(new Sum());
        meetingAttendanceColumn.setAggregateColumn(true);
        meetingAttendanceColumn.setAlias("meeting_attendance_minutes");
        
        // The null table leaves the column bound to no Table; its name must equal the inner alias
        // meeting_attendance_minutes, so renaming one requires renaming the other. It adds Sum and
        // IsNull and is exposed as aggregate_meeting_minutes.
        TableColumn outerMeetingAttendanceColumn = new TableColumn(null,"meeting_attendance_minutes");
        outerMeetingAttendanceColumn.addFunction(new Sum());
        outerMeetingAttendanceColumn.addFunction(new IsNull());
        outerMeetingAttendanceColumn.setAlias("aggregate_meeting_minutes");
        outerMeetingAttendanceColumn.setAggregateColumn(true);
        
        ColumnConditions meetingAttendanceColumnConditions = new ColumnConditions(meetingAttendanceColumn);
        meetingAttendanceColumnConditions.setOuterSelectColumn(outerMeetingAttendanceColumn);
        // The entry is flagged as not appearing in the outer select itself, leaving the outer
        // column set above to represent it there; every metric entry below repeats this pairing.
        meetingAttendanceColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(meetingAttendanceColumnConditions);
        
        //sum of host meeting attendance minutes        
        TableColumn hostMeetingAttendanceColumn = new TableColumn(userUsageFact,"host_meeting_attendance_minutes");
        // Same two-level pattern for host minutes: inner alias host_meeting_attendance_minutes,
        // outer alias aggregate_host_minutes.
        hostMeetingAttendanceColumn.addFunction(new Sum());
        hostMeetingAttendanceColumn.setAggregateColumn(true);
        hostMeetingAttendanceColumn.setAlias("host_meeting_attendance_minutes");

        TableColumn outerHostMeetingAttendanceColumn = new TableColumn(null,"host_meeting_attendance_minutes");
        outerHostMeetingAttendanceColumn.addFunction(new Sum());
        outerHostMeetingAttendanceColumn.addFunction(new IsNull());
        outerHostMeetingAttendanceColumn.setAlias("aggregate_host_minutes");
        outerHostMeetingAttendanceColumn.setAggregateColumn(true);
        
        ColumnConditions hostMeetingAttendanceColumnConditions = new ColumnConditions(hostMeetingAttendanceColumn);
        hostMeetingAttendanceColumnConditions.setOuterSelectColumn(outerHostMeetingAttendanceColumn);
        hostMeetingAttendanceColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(hostMeetingAttendanceColumnConditions);

        //sum of completed trainings
        TableColumn innerCompletedColumn = new TableColumn(userUsageFact,"completed_trainings");
        // Completed trainings follow the same pattern, with inner alias completed_trainings and
        // outer alias aggregate_completed_trainings.
        innerCompletedColumn.addFunction(new Sum());
        innerCompletedColumn.setAggregateColumn(true);
        innerCompletedColumn.setAlias("completed_trainings");
        
        TableColumn outerCompletedColumn = new TableColumn(null,"completed_trainings");
        outerCompletedColumn.addFunction(new Sum());
        outerCompletedColumn.addFunction(new IsNull());
        outerCompletedColumn.setAlias("aggregate_completed_trainings");
        outerCompletedColumn.setAggregateColumn(true);
        
        ColumnConditions completedColumnConditions = new ColumnConditions(innerCompletedColumn);
        completedColumnConditions.setOuterSelectColumn(outerCompletedColumn);
        completedColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(completedColumnConditions);                
        
        //system storage
        TableColumn innerStorageColumn = new TableColumn(userUsageFact,"total_system_storage_kb");
        // Unlike the summed metrics, neither storage column gets a function; the inner column is
        // only aliased to its own name so the outer column can reference it.
        innerStorageColumn.setAlias("total_system_storage_kb");
        
        TableColumn outerStorageColumn = new TableColumn(null,"total_system_storage_kb");
        outerStorageColumn.setAlias("aggregate_system_storage_kb");
        outerStorageColumn.setAggregateColumn(true);
        
        ColumnConditions storageColumnConditions = new ColumnConditions(innerStorageColumn);
        // The last setAggregateColumn call wins, so the outer storage column ends up with its
        // aggregate flag false, overriding the true set above.
        outerStorageColumn.setAggregateColumn(false);
        
        storageColumnConditions.setOuterSelectColumn(outerStorageColumn);
        storageColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(storageColumnConditions);
        
        //count of meeting rooms
        TableColumn innerMeetingRoomsColumn = new TableColumn(userUsageFact,"sco_id");
        innerMeetingRoomsColumn.setAlias("meeting_rooms");
        
        TableColumn meetingRoomsColumn = new TableColumn(null,"meeting_rooms");
        meetingRoomsColumn.addFunction(new Count());
        meetingRoomsColumn.addFunction(new IsNull());
        meetingRoomsColumn.setAlias("aggregate_meeting_rooms");
        meetingRoomsColumn.setAggregateColumn(true);
        
        ColumnConditions meetingRoomsColumnConditions = new ColumnConditions(innerMeetingRoomsColumn);
        meetingRoomsColumnConditions.setOuterSelectColumn(meetingRoomsColumn);
        meetingRoomsColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(meetingRoomsColumnConditions);                            
               
        return columnConditions;
    }
    
}
