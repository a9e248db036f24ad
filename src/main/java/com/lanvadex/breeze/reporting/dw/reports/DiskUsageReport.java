/*
 * Describes the columns of a disk-usage report for the SQL engine, rooted at the disk usage view.
 * The user and group dimensions do not join to the fact directly. Instead the fact joins to the
 * SCO details dimension on its sco id, and users and groups join to that dimension's
 * owner_user_id. getAllColumnConditions gives each column the whole chain of conditions it needs:
 * none for fact columns, one for SCO details columns and two for user and group columns. Three
 * summed storage totals are then added as aggregate entries in an outer select.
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

public class DiskUsageReport extends SystemReport {
    private static final Logger logger = LogManager.getLogger(DiskUsageReport.class);

    /**
     * Four tables: the fact view and three dimensions, with scoDetailsDimension sitting between
     * the fact and the user and group tables.
     */
    private Table diskUsageFact;
    private Table scoDetailsDimension;
    private Table userDimension;
    private Table groupDimension;

    /**
     * scoIdCondition is the only link from the fact. userCondition and groupCondition both start
     * from scoDetailsDimension.owner_user_id, so each is only reachable after scoIdCondition.
     */
    private JoinCondition scoIdCondition;
    private JoinCondition userCondition;
    private JoinCondition groupCondition;

    /**
     * Constructor
     */
    public DiskUsageReport() {
        super();

        diskUsageFact = new Table(getTableNameForEnvironment("reporting_view_disk_usage"), "disk_usage_fact");

        scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");

        userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
        groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");

        scoIdCondition = new JoinCondition(new TableColumn(diskUsageFact, "dim_sco_details_sco_id"), new TableColumn(scoDetailsDimension, "sco_id"));

        // Note: There might be more than one row in the result set for one user, if the user is in multiple
        // groups.
        userCondition = new JoinCondition(new TableColumn(scoDetailsDimension, "owner_user_id"), new TableColumn(userDimension, "user_id"));
        groupCondition = new JoinCondition(new TableColumn(scoDetailsDimension, "owner_user_id"), new TableColumn(groupDimension, "user_id"));
    }

    @Override
    public Table getFactTable() {
        return diskUsageFact;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // A new list on every call. The three join lists share the condition objects held in the
        // fields, and scoIdCondition appears in all three of them.
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
        List<Condition> scoJoin = new ArrayList<Condition>();
        scoJoin.add(scoIdCondition);

        // A condition on the user joins should join on the shared column (sco_id) *and* the unique identifier
        // in this case user_id
        List<Condition> userJoin = new ArrayList<Condition>();
        // Listed in chain order, fact to sco_details first and then sco_details to users. Without
        // scoIdCondition this list would refer to sco_details.owner_user_id with nothing linking
        // sco_details to the fact view.
        userJoin.add(scoIdCondition);
        userJoin.add(userCondition);

        List<Condition> groupJoin = new ArrayList<Condition>();
        groupJoin.add(scoIdCondition);
        groupJoin.add(groupCondition);

        // Disk usage items
        columnConditions.add(new ColumnConditions(new TableColumn(diskUsageFact, "dim_sco_details_sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(diskUsageFact, "date_created")));
        columnConditions.add(new ColumnConditions(new TableColumn(diskUsageFact, "account_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(diskUsageFact, "total_system_meeting_storage_kb")));
        columnConditions.add(new ColumnConditions(new TableColumn(diskUsageFact, "total_system_training_storage_kb")));
        columnConditions.add(new ColumnConditions(new TableColumn(diskUsageFact, "total_system_storage_kb")));

        // SCO details items
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_version"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_description"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "url"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "language"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_sco_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_created"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_modified"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_start_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_end_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_start_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_end_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_tag_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "storage_bytes_kb"), scoJoin));
        // owner_user_id is the column that both the user and group joins start from, and it is
        // also selectable here on its own.
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "owner_user_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), scoJoin));

        // User dim items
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

        // Groups
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

        // Aggregate items
        ColumnConditions storageColumnConditions = new ColumnConditions(new TableColumn(diskUsageFact, "total_system_storage_kb"));
        // The name is the only link to the fact column above, because this outer column carries no
        // table.
        TableColumn outerStorageColumn = new TableColumn(null, "total_system_storage_kb");
        outerStorageColumn.addFunction(new Sum());
        // Converts a null aggregate result to 0.
        outerStorageColumn.addFunction(new IsNull());
        outerStorageColumn.setAggregateColumn(true);
        outerStorageColumn.setAlias("aggregate_system_storage_kb");
        storageColumnConditions.setOuterSelectColumn(outerStorageColumn);
        // Flagged false for column-in-outer-select, as are the other two storage entries and both
        // aggregates in the curriculum report.
        storageColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(storageColumnConditions);

        // Meeting storage follows the same Sum-then-IsNull pattern under the alias
        // aggregate_system_meeting_storage_kb.
        ColumnConditions meetingStorageColumnConditions = new ColumnConditions(new TableColumn(diskUsageFact, "total_system_meeting_storage_kb"));
        TableColumn outerMeetingStorageColumn = new TableColumn(null, "total_system_meeting_storage_kb");
        outerMeetingStorageColumn.addFunction(new Sum());
        // Converts a null aggregate result to 0.
        outerMeetingStorageColumn.addFunction(new IsNull());
        outerMeetingStorageColumn.setAggregateColumn(true);
        outerMeetingStorageColumn.setAlias("aggregate_system_meeting_storage_kb");
        meetingStorageColumnConditions.setOuterSelectColumn(outerMeetingStorageColumn);
        meetingStorageColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(meetingStorageColumnConditions);

        // Training storage uses the same pattern under its own alias, so each of the three totals
        // comes out as 0 rather than null when a group has only null values.
        ColumnConditions trainingStorageColumnConditions = new ColumnConditions(new TableColumn(diskUsageFact, "total_system_training_storage_kb"));
        TableColumn outerTrainingStorageColumn = new TableColumn(null, "total_system_training_storage_kb");
        outerTrainingStorageColumn.addFunction(new Sum());
        // Converts a null aggregate result to 0.
        outerTrainingStorageColumn.addFunction(new IsNull());
        outerTrainingStorageColumn.setAggregateColumn(true);
        outerTrainingStorageColumn.setAlias("aggregate_system_training_storage_kb");
        trainingStorageColumnConditions.setOuterSelectColumn(outerTrainingStorageColumn);
        trainingStorageColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(trainingStorageColumnConditions);

        return columnConditions;
    }
}
