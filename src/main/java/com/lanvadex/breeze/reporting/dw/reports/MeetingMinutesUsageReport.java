/*
 * Defines a warehouse report on meeting attendance minutes. The constructor builds one fact table,
 * three dimension tables and one join condition from the fact table to each dimension.
 * getAllColumnConditions turns these into the list of columns the report offers. Fact columns
 * carry no join, and each dimension column carries the single join for its table. The list ends
 * with a summed attendance column paired with an unqualified outer-select column that has its own
 * Sum and IsNull functions.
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

public class MeetingMinutesUsageReport extends SystemReport {
    private static final Logger logger = LogManager.getLogger(MeetingMinutesUsageReport.class);
    /**
     * The constructor creates each table once per report instance, and every join condition and
     * column built later points at these same Table objects rather than at copies.
     */
    private Table meetingMinutesFact;
    private Table userDimension;
    private Table groupDimension; 
    private Table costCenterDimension;
    
    /**
     * Each condition equates a fact column with a dimension key: the user and group joins both
     * start from dim_users_user_id, and the cost center join starts from dim_cost_center_id.
     */
    private JoinCondition userCondition;
    private JoinCondition groupCondition;
    private JoinCondition costCenterCondition;

    
    public MeetingMinutesUsageReport() {
    	super();
    	
    	meetingMinutesFact = new Table(getTableNameForEnvironment("reporting_view_meeting_minutes"), "meeting_minutes_fact");
    	
    	userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    	groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups"); 
    	costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
    	
    	userCondition = new JoinCondition(new TableColumn(meetingMinutesFact, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
    	// The group dimension is matched on user_id, not group_id, so a user who has several group
    	// rows matches each of them through this condition.
    	groupCondition = new JoinCondition(new TableColumn(meetingMinutesFact, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));
    	costCenterCondition = new JoinCondition(new TableColumn(meetingMinutesFact, "dim_cost_center_id"), new TableColumn(costCenterDimension, "cost_center_id"));
    	
    }
    
    
    public Table getFactTable() {
    	return meetingMinutesFact;
    }

    
    /**
     * Builds a new list on each call, in a fixed order: fact columns, then user, group and cost
     * center columns, with the aggregate attendance pair last. New ColumnConditions and
     * TableColumn objects are made every time, while the Table and JoinCondition fields are
     * reused.
     */
    public List<ColumnConditions> getAllColumnConditions() {
    	List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

    	// Every column of one dimension shares that dimension's list, so all of them report the
    	// same join.
    	List<Condition> userJoin = new ArrayList<Condition>();
    	userJoin.add(userCondition);
    	
    	List<Condition> groupJoin = new ArrayList<Condition>();
    	groupJoin.add(groupCondition);
    	
    	List<Condition> costCenterJoin = new ArrayList<Condition>();
    	costCenterJoin.add(costCenterCondition);
    	
    	// Fact-table columns need no join, so they are built without a condition list.
    	columnConditions.add(new ColumnConditions(new TableColumn(meetingMinutesFact, "dim_users_user_id")));
    	columnConditions.add(new ColumnConditions(new TableColumn(meetingMinutesFact, "date_created")));
    	columnConditions.add(new ColumnConditions(new TableColumn(meetingMinutesFact, "dim_cost_center_id")));
    	columnConditions.add(new ColumnConditions(new TableColumn(meetingMinutesFact, "account_id")));
    	
    	// The raw minutes column is also offered as a plain column, apart from the summed version
    	// added at the end.
    	columnConditions.add(new ColumnConditions(new TableColumn(meetingMinutesFact, "meeting_attendance_minutes")));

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
    	
    	columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
    	columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
    	columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
    	columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));
    	
    	columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
    	columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
    	columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));
    	
    	// The inner column sums meeting_attendance_minutes and takes the source column's name as
    	// its alias, which is the name the outer column below refers to.
    	TableColumn meetingAttendanceColumn = new TableColumn(meetingMinutesFact, "meeting_attendance_minutes");
    	meetingAttendanceColumn.addFunction(new Sum());
    	meetingAttendanceColumn.setAggregateColumn(true);
    	meetingAttendanceColumn.setAlias("meeting_attendance_minutes");
    	
    	// The null table leaves this column unqualified, so it names the inner alias rather than a
    	// fact column, and renaming either string breaks the link. Sum is added before IsNull, and
    	// the result is aliased aggregate_meeting_minutes.
    	TableColumn outerMeetingAttendanceColumn = new TableColumn(null, "meeting_attendance_minutes");
    	outerMeetingAttendanceColumn.addFunction(new Sum());
    	outerMeetingAttendanceColumn.addFunction(new IsNull());
    	outerMeetingAttendanceColumn.setAlias("aggregate_meeting_minutes");
    	outerMeetingAttendanceColumn.setAggregateColumn(true);
    	
    	ColumnConditions meetingAttendanceColumnConditions = new ColumnConditions(meetingAttendanceColumn);
    	meetingAttendanceColumnConditions.setOuterSelectColumn(outerMeetingAttendanceColumn);
    	meetingAttendanceColumnConditions.setColumnInOuterSelect(false);
    	
    	columnConditions.add(meetingAttendanceColumnConditions);
    	
    	return columnConditions;
    }
}
