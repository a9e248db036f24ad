/*
 * Builds the column list for per-user meeting usage, with its user and cost-center dimensions.
 * Fact columns need no join, user and cost-center columns carry their one-condition join lists,
 * and the two minute columns appear twice. They appear once as plain fact columns and once as
 * aggregate columns that apply Sum and IsNull under the aliases meeting_minutes and host_minutes.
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

/**
 * Implementation of SystemReport for cumulative user cost center usage.
 */
public class CumulativeUserCostCenterUsageReport extends SystemReport {
	private static final Logger logger = LogManager.getLogger(
	        CumulativeUserCostCenterUsageReport.class);
	
	/* User Usage fact table */
	private Table userUsageFact = new Table(
			getTableNameForEnvironment("reporting_view_cost_center_user_usage"),
				"user_usage_fact");
	/* User dimension table */
	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	/* Cost Center dimension table */
	private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"),
			"cost_center");
	
	/**
	 * Links each usage row to its user through dim_users_user_id = users.user_id.
	 */
	private JoinCondition userCondition = new JoinCondition(
			new TableColumn(userUsageFact, "dim_users_user_id"), 
			new TableColumn(userDimension, "user_id"));
	/**
	 * Links each usage row to its cost center through dim_cost_center_id = cost_center_id.
	 */
	private JoinCondition costCenterCondition = new JoinCondition(
			new TableColumn(userUsageFact, "dim_cost_center_id"), 
			new TableColumn(costCenterDimension, "cost_center_id"));
	
	/**
	 * @return Fact table
	 */
	@Override
	public Table getFactTable() {
		// Returns the same instance that the join conditions reference.
		return userUsageFact;
	}
	
	/**
	 * Fact table can be joined with the dim_users and cost center dimensions to get more details
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions() {
	    List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
	    
	    // conditions to be added
	    List<Condition> userJoin = new ArrayList<Condition>();
	    // One list per dimension is shared by every column taken from that dimension.
	    userJoin.add(userCondition);
	 // conditions to be added
        List<Condition> costCenterJoin = new ArrayList<Condition>();
        costCenterJoin.add(costCenterCondition);
	    
	    /* facts tables */
	    columnConditions.add(new ColumnConditions(
	            new TableColumn(userUsageFact, "meeting_attendance_minutes")));
	    columnConditions.add(new ColumnConditions(
	            new TableColumn(userUsageFact, "host_meeting_attendance_minutes"))); 
	    columnConditions.add(new ColumnConditions(
                new TableColumn(userUsageFact, "date_created"))); 
	    columnConditions.add(new ColumnConditions(
                new TableColumn(userUsageFact, "account_id")));
	    
	 // join conditions need to be specified
	    columnConditions.add(new ColumnConditions(
	            new TableColumn(userDimension, "first_name"), userJoin));
	    columnConditions.add(new ColumnConditions(
	            new TableColumn(userDimension, "last_name"), userJoin));
	    // Unlike the other columns, most_recent_session is given an extra name argument,
	    // last_login.
	    columnConditions.add(new ColumnConditions(
	            new TableColumn(userDimension, "most_recent_session", "last_login"), userJoin));
	    
	    // join conditions need to be specified
        columnConditions.add(new ColumnConditions(
                new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
        columnConditions.add(new ColumnConditions(
                new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));
	    
	    // Tag meeting_attendance_minutes for summarization
	    TableColumn meetingAttendanceColumn = new TableColumn(userUsageFact, "meeting_attendance_minutes");
	    // Sum is attached before IsNull, and the column is flagged as an aggregate.
	    meetingAttendanceColumn.addFunction(new Sum());
	    meetingAttendanceColumn.addFunction(new IsNull());
	    meetingAttendanceColumn.setAggregateColumn(true);
	    meetingAttendanceColumn.setAlias("meeting_minutes");
	    columnConditions.add(new ColumnConditions(meetingAttendanceColumn));
	    
	 // Tag host_meeting_attendance_minutes for summarization
        TableColumn hostMeetingAttendanceColumn = new TableColumn(userUsageFact, "host_meeting_attendance_minutes");
        // Mirrors the meeting-minutes setup for host minutes, with the alias host_minutes.
        hostMeetingAttendanceColumn.addFunction(new Sum());
        hostMeetingAttendanceColumn.addFunction(new IsNull());
        hostMeetingAttendanceColumn.setAggregateColumn(true);
        hostMeetingAttendanceColumn.setAlias("host_minutes");
        columnConditions.add(new ColumnConditions(hostMeetingAttendanceColumn));
	 
	    // The returned list holds four plain fact columns, three user columns, two cost-center
	    // columns and then the two aggregates.
	    return columnConditions;
	}

}
