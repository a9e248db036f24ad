/*
 * Describes a per-user disk usage report built on the view reporting_view_user_disk_usage, with
 * the same users, user-groups and cost-center dimension tables and joins as the cost-center usage
 * report. The fields build the tables and joins once per instance, and getFactTable exposes the
 * base view. getAllColumnConditions lists the raw fact and dimension columns, each dimension
 * column carrying its join. It ends with one storage metric whose outer column sums the inner
 * storage alias as aggregate_system_storage_kb.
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

public class UserDiskUsageReport extends SystemReport {      
    private static final Logger logger = LogManager.getLogger(UserDiskUsageReport.class);  
    /**
     * Only the base view differs from the cost-center report; the dimension tables and their
     * labels are identical, so column entries take the same form.
     */
    private Table userUsageFact = new Table(getTableNameForEnvironment("reporting_view_user_disk_usage"), "user_usage_fact");
    private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
    private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
    /**
     * User and group joins both hang off the fact's dim_users_user_id, and the cost-center join
     * off dim_cost_center_id; any dimension can be joined on its own.
     */
    private JoinCondition userCondition = new JoinCondition(new TableColumn(userUsageFact, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
    private JoinCondition groupCondition = new JoinCondition(new TableColumn(userUsageFact, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));    
    private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(userUsageFact, "dim_cost_center_id"), new TableColumn(costCenterDimension, "cost_center_id"));
    
    public UserDiskUsageReport() {
    }

    /**
     * Returns the same view Table that the join conditions and columns reference.
     */
    public Table getFactTable() {
        return userUsageFact;
    }

    /**
     * Builds a new list on each call: 4 raw fact columns, 22 user, 4 group and 3 cost-center
     * columns, then one storage metric, 34 entries in all.
     */
    public List<ColumnConditions> getAllColumnConditions() {
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
        // Each single-condition join list is shared by all columns of its dimension, so editing it
        // changes the join for every one of them.
        List<Condition> userJoin = new ArrayList<Condition>();
        userJoin.add(userCondition);
        List<Condition> groupJoin = new ArrayList<Condition>();
        groupJoin.add(groupCondition);
        List<Condition> costCenterJoin = new ArrayList<Condition>();
        costCenterJoin.add(costCenterCondition);
        
        //user_usage_fact columns
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact,"dim_users_user_id")));
        // total_system_storage_kb appears both here as a raw column and again at the end inside
        // the storage metric entry.
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact,"dim_cost_center_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "account_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(userUsageFact, "total_system_storage_kb")));

        //users
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"),userJoin));
        // Every user column takes userJoin; account_id is also present on the fact and group
        // tables and differs only by Table.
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
        // Group columns use groupJoin, which links the group table's user_id to the fact's
        // dim_users_user_id.
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension,"group_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));
        
        //cost_center
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_id"), costCenterJoin));
        // Cost-center columns all use the one costCenterJoin list.
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_name"), costCenterJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(costCenterDimension, "cost_center_description"), costCenterJoin));                
        
        //sum of system storage
        TableColumn innerStorageColumn = new TableColumn(userUsageFact,"total_system_storage_kb");
        // The inner storage column has no function; its alias must equal the outer column's name
        // below, so renaming one requires renaming the other.
        innerStorageColumn.setAlias("total_system_storage_kb");
        
        // With no Table, this column names the inner alias and applies Sum then IsNull, exposing
        // the total as aggregate_system_storage_kb.
        TableColumn outerStorageColumn = new TableColumn(null,"total_system_storage_kb");
        outerStorageColumn.addFunction(new Sum());
        outerStorageColumn.addFunction(new IsNull());
        outerStorageColumn.setAlias("aggregate_system_storage_kb");
        outerStorageColumn.setAggregateColumn(true);
               
        ColumnConditions storageColumnConditions = new ColumnConditions(innerStorageColumn);        
        storageColumnConditions.setOuterSelectColumn(outerStorageColumn);
        // The entry is kept out of the outer select itself and is represented there by
        // outerStorageColumn.
        storageColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(storageColumnConditions);
             
        return columnConditions;
    }
    
}
