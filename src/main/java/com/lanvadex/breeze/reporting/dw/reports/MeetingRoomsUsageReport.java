/*
 * Defines a warehouse report that counts meeting rooms per user, cost center and group. The
 * constructor builds one fact table, three dimension tables and one join condition from the fact
 * table to each dimension. getAllColumnConditions turns these into the column list. Fact columns
 * carry no join, and each dimension column carries the single join for its table. The last entry
 * pairs the fact table's sco_id, aliased meeting_rooms, with an unqualified outer column that
 * applies Distinct, Count and IsNull to that alias.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.Distinct;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeetingRoomsUsageReport extends SystemReport {
    private static final Logger logger = LogManager.getLogger(MeetingRoomsUsageReport.class);
    /**
     * Each table is created once in the constructor; the join conditions and every column built
     * later refer to these same instances.
     */
    private Table meetingRoomsFact;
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

    
    public MeetingRoomsUsageReport() {
    	super();
    	
    	meetingRoomsFact = new Table(getTableNameForEnvironment("reporting_view_meeting_rooms"), "meeting_rooms_fact");
    	
    	userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    	groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups"); 
    	costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
    	
    	userCondition = new JoinCondition(new TableColumn(meetingRoomsFact, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
    	// The group dimension is matched on user_id rather than group_id, so a user who has
    	// several group rows matches each of them.
    	groupCondition = new JoinCondition(new TableColumn(meetingRoomsFact, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));
    	costCenterCondition = new JoinCondition(new TableColumn(meetingRoomsFact, "dim_cost_center_id"), new TableColumn(costCenterDimension, "cost_center_id"));
    	
    }
    
    
    public Table getFactTable() {
    	return meetingRoomsFact;
    }

    
    /**
     * Returns a new list on each call, ordered as fact columns, user, group and cost center
     * columns, then the room-count pair. The Table and JoinCondition fields are reused across
     * calls; the column objects are not.
     */
    public List<ColumnConditions> getAllColumnConditions() {
    	List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

    	// One list per dimension is shared by all of that dimension's columns, so every column of
    	// a table reports the same join.
    	List<Condition> userJoin = new ArrayList<Condition>();
    	userJoin.add(userCondition);
    	
    	List<Condition> groupJoin = new ArrayList<Condition>();
    	groupJoin.add(groupCondition);
    	
    	List<Condition> costCenterJoin = new ArrayList<Condition>();
    	costCenterJoin.add(costCenterCondition);
    	
    	// Fact-table columns are built without a condition list because they come straight from
    	// the fact table.
    	columnConditions.add(new ColumnConditions(new TableColumn(meetingRoomsFact, "dim_users_user_id")));
    	
    	// sco_id is offered as a plain column here and is used again below as the source of the
    	// room count.
    	columnConditions.add(new ColumnConditions(new TableColumn(meetingRoomsFact, "sco_id")));
    	columnConditions.add(new ColumnConditions(new TableColumn(meetingRoomsFact, "date_created")));
    	columnConditions.add(new ColumnConditions(new TableColumn(meetingRoomsFact, "dim_cost_center_id")));
    	columnConditions.add(new ColumnConditions(new TableColumn(meetingRoomsFact, "account_id")));
    	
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
    	
    	
    	// Unlike the minutes report, the inner column gets no function and no aggregate flag; it
    	// only renames sco_id to meeting_rooms, and the outer column reads that name.
    	TableColumn innerMeetingRoomsColumn = new TableColumn(meetingRoomsFact, "sco_id");
    	innerMeetingRoomsColumn.setAlias("meeting_rooms");
    	
    	// The null table leaves the column unqualified so it names the inner alias. Functions are
    	// added in the order Distinct, Count, IsNull, and only this outer column is marked as an
    	// aggregate.
    	TableColumn meetingRoomsColumn = new TableColumn(null, "meeting_rooms");
    	meetingRoomsColumn.addFunction(new Distinct());
    	meetingRoomsColumn.addFunction(new Count());
    	meetingRoomsColumn.addFunction(new IsNull());
    	meetingRoomsColumn.setAlias("aggregate_meeting_rooms");
    	meetingRoomsColumn.setAggregateColumn(true);
    	
    	// The pair is registered under the inner column, and the outer column is attached to it
    	// rather than added to the list on its own.
    	ColumnConditions meetingRoomsColumnConditions = new ColumnConditions(innerMeetingRoomsColumn);
    	meetingRoomsColumnConditions.setOuterSelectColumn(meetingRoomsColumn);
    	meetingRoomsColumnConditions.setColumnInOuterSelect(false);
    	
    	columnConditions.add(meetingRoomsColumnConditions);
    	
    	return columnConditions;
    }
}
