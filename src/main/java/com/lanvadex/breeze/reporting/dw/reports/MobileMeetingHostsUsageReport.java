/*
 * Describes a report over the mobile-meeting-hosts fact view, joined to user, group and
 * cost-center dimensions, that counts host user ids. getFactTable returns the fact table.
 * getAllColumnConditions returns a new ordered list: fact columns without joins, dimension columns
 * each carrying its dimension's single join, and finally one entry that pairs two columns. The
 * inner column is the fact's user id under alias mobile_meeting_hosts, and the outer column counts
 * that alias under aggregate_mobile_meeting_hosts. The outer column finds the inner one only by
 * the shared alias string.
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

public class MobileMeetingHostsUsageReport extends SystemReport {
    private static final Logger logger = LogManager.getLogger(MobileMeetingHostsUsageReport.class);
    /**
     * Table names are resolved through getTableNameForEnvironment as each field initialises. These
     * fields must precede the join conditions, since Java runs field initialisers in textual order
     * and a join declared earlier would see null tables.
     */
    private Table mobileMeetingHostsFact = new Table(getTableNameForEnvironment("reporting_view_mobile_meeting_hosts"), "mobile_meeting_hosts_fact");
    private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
    private Table costCenterDimension = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"), "cost_center");
    /**
     * Ties the host's user id on the fact to the user dimension key; every user-dimension column
     * below carries it.
     */
    private JoinCondition userCondition = new JoinCondition(new TableColumn(mobileMeetingHostsFact, "dim_users_user_id"),
            new TableColumn(userDimension, "user_id"));
    /**
     * Groups are keyed by user id as well, so they join on the same fact column; a user id present
     * in several group rows matches each of them.
     */
    private JoinCondition groupCondition = new JoinCondition(new TableColumn(mobileMeetingHostsFact, "dim_users_user_id"),
            new TableColumn(groupDimension, "user_id"));
    /**
     * Cost centers join on the fact's own cost-center id rather than through the user.
     */
    private JoinCondition costCenterCondition = new JoinCondition(new TableColumn(mobileMeetingHostsFact, "dim_cost_center_id"),
            new TableColumn(costCenterDimension, "cost_center_id"));

    @Override
    public Table getFactTable() {
        return mobileMeetingHostsFact;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Rebuilt on each call, so a caller's changes to the returned list do not reach later
        // calls.
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

        // Each dimension gets one single-condition list, shared by all of its columns, so one edit
        // here changes the join for that whole table.
        List<Condition> userJoin = new ArrayList<Condition>();
        userJoin.add(userCondition);
        List<Condition> groupJoin = new ArrayList<Condition>();
        groupJoin.add(groupCondition);
        List<Condition> costCenterJoin = new ArrayList<Condition>();
        costCenterJoin.add(costCenterCondition);

        // Build the mobile meeting hosts fact columns
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMeetingHostsFact, "dim_users_user_id")));
        // These fact columns carry no join list since they come from the fact table itself.
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMeetingHostsFact, "date_created")));
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMeetingHostsFact, "dim_cost_center_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(mobileMeetingHostsFact, "account_id")));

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
        // users.account_id is a separate entry from the fact and group account_id entries; the
        // three differ only by their Table.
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

        // Build Mobile Meeting Hosts inner column and its aggregating outer select column
        TableColumn innerMobileMeetingHostsColumn = new TableColumn(mobileMeetingHostsFact, "dim_users_user_id");
        innerMobileMeetingHostsColumn.setAlias("mobile_meeting_hosts");

        // No table is given because this names the inner alias, not a fact column. The string must
        // equal the alias set on the inner column, or the outer count no longer refers to it.
        TableColumn mobileMeetingHostsColumn = new TableColumn(null, "mobile_meeting_hosts");
        // As an SQL COUNT over a column, NULL ids are skipped and repeats are kept: inner ids 3,
        // 3, null give 2.
        mobileMeetingHostsColumn.addFunction(new Count());
        mobileMeetingHostsColumn.addFunction(new IsNull());
        mobileMeetingHostsColumn.setAlias("aggregate_mobile_meeting_hosts");
        // The aggregate flag is set on the outer column only, so the inner user id stays a plain
        // column.
        mobileMeetingHostsColumn.setAggregateColumn(true);

        // The entry is built around the inner column and carries the outer column, with the
        // in-outer-select flag set false. Adding another inner/outer pair needs all three calls.
        ColumnConditions meetingHostsColumnConditions = new ColumnConditions(innerMobileMeetingHostsColumn);
        meetingHostsColumnConditions.setOuterSelectColumn(mobileMeetingHostsColumn);
        meetingHostsColumnConditions.setColumnInOuterSelect(false);

        columnConditions.add(meetingHostsColumnConditions);

        return columnConditions;
    }

}
