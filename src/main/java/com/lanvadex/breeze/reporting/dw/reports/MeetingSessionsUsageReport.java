/*
 * Describes one reporting query over the meeting-sessions view: a fact table plus user, group and
 * cost-center dimension tables, and the join conditions that link them. The constructor resolves
 * each table name through getTableNameForEnvironment and binds every JoinCondition to those Table
 * objects, so the final fields are fixed once built. getAllColumnConditions turns them into a list
 * of ColumnConditions, pairing each selectable column with the joins it needs. The list ends with
 * a session count that spans two selects: session_id aliased in the inner one, and an aggregate
 * over that alias in the outer one.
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

/**
 * Meeting Sessions Usage Report
 */
public class MeetingSessionsUsageReport extends Report {
	
	private static final Logger logger = LogManager.getLogger(MeetingSessionsUsageReport.class);
	
	// Building blocks required for the base query
	private final Table meetingSessionsFact;
          
	// Dimension tables for this report
	private final Table userDimension;
	private final Table groupDimension;
	// User costcenter
	private final Table costCenterDimension;
	
	// Conditions to join the meeting_sessions fact to the user dimension table
	private final JoinCondition userCondition;
		
	// Conditions to join the meeting_sessions fact to the group dimension table
	private final JoinCondition groupCondition;
	
	// Conditions to join the meeting_sessions fact to the cost center dimension table
	private final JoinCondition costCenterCondition;

	
	/**
	 * Tables are built before the join conditions because each JoinCondition holds TableColumns
	 * bound to these Table instances; the fields are final, so this is the only place they are
	 * set.
	 */
	public MeetingSessionsUsageReport() {
		
		meetingSessionsFact = new Table(getTableNameForEnvironment("reporting_view_meeting_sessions"), "meeting_sessions_fact");
		
		userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
		
		groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
		
		costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");

		userCondition = new JoinCondition(new TableColumn(meetingSessionsFact, "dim_users_user_id"), 
				        				  new TableColumn(userDimension, "user_id"));
		
		// The group join keys on the same fact column as the user join, dim_users_user_id, so
		// groups are reached through the session's user; a user listed in several groups matches
		// the fact row once per group.
		groupCondition = new JoinCondition(new TableColumn(meetingSessionsFact, "dim_users_user_id"),
				  						   new TableColumn(groupDimension, "user_id"));
		
		// Cost centers link through the fact's own dim_cost_center_id, not through the user
		// dimension.
		costCenterCondition = new JoinCondition(new TableColumn(meetingSessionsFact, "dim_cost_center_id"),
				  									new TableColumn(costCenterDimension, "cost_center_id"));
		
	}
		
	@Override
	public Table getFactTable() { return meetingSessionsFact; }
	
	/**
	 * Builds a new list on every call. Fact columns are created without a join list, while each
	 * dimension column carries the join conditions that link its table to the fact table.
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		// Each join list holds one condition and is shared by all columns of its dimension within
		// this call.
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);
		
		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);
		
		List<Condition> costCenterJoin = new ArrayList<Condition>();
		costCenterJoin.add(costCenterCondition);
		// Meeting Sessions
		columnConditions.add(new ColumnConditions(new TableColumn(meetingSessionsFact, "dim_users_user_id")));
		// Fact-table columns need no join, since the fact table is the one getFactTable returns.
		columnConditions.add(new ColumnConditions(new TableColumn(meetingSessionsFact, "session_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingSessionsFact, "date_created")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingSessionsFact, "dim_cost_center_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingSessionsFact, "account_id")));
		

		// User Dimension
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
		// account_id exists on the fact, user and group tables alike; each entry is bound to its
		// own Table, so the columns stay distinct by table.
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "account_id"), userJoin));
		
		// Group Dimension
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));
		
		// CostCenter Dimension
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));

		// Number of Meeting Sessions column.
		// TableColumn that will be in the inner select; the outer select column refers to it by its alias.
		TableColumn innerMeetingSessionsColumn = new TableColumn(meetingSessionsFact, "session_id");
		// The alias meeting_sessions must equal the column name given to the outer column below;
		// renaming one without the other breaks the link between the two selects.
		innerMeetingSessionsColumn.setAlias("meeting_sessions"); // This is a super inner alias that is hopefully unique.
		
		// A null table marks this as a reference to the inner alias rather than to a column of a
		// table.
		TableColumn meetingSessionsColumn = new TableColumn(null, "meeting_sessions");
		// Count is added before IsNull; how the two functions nest in the output is decided by
		// TableColumn.
		meetingSessionsColumn.addFunction(new Count());
		meetingSessionsColumn.addFunction(new IsNull());
		meetingSessionsColumn.setAlias("aggregate_meeting_sessions"); // This is what we want the outer select column to be named as.
		// The only column in this list marked as an aggregate.
		meetingSessionsColumn.setAggregateColumn(true);
		
		// The inner column is session_id with no join list, so counting sessions needs only the
		// fact table.
		ColumnConditions meetingSessionsColumnConditions = new ColumnConditions(innerMeetingSessionsColumn);
		meetingSessionsColumnConditions.setOuterSelectColumn(meetingSessionsColumn);
		// Set to false so the inner session_id is not itself carried into the outer select;
		// aggregate_meeting_sessions stands for it there.
		meetingSessionsColumnConditions.setColumnInOuterSelect(false);
		
		columnConditions.add(meetingSessionsColumnConditions);
		
		return columnConditions;
	}
}
