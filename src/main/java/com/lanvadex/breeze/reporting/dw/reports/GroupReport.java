/*
 * Defines a report over the groups dimension alone, with no joins, that refuses callers who are
 * not logged in; getAllColumnConditions returns a new list of five columns from that one table.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupReport extends Report {
    private static final Logger logger = LogManager.getLogger(GroupReport.class);
    private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_groups"), "groups");

    @Override
    public Table getFactTable() {
        return groupDimension;
    }

    @Override
    public void checkReportAccess(Context ctx) throws Exception {
        if (!ctx.isLoggedIn())
            throw new StatusException.NoAccess.NoLogin();
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Every entry omits a join list, since all of its columns come from groupDimension, the
        // table that getFactTable returns.
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

        // groups table columns
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension,
                "group_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension,
                "group_name")));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension,
                "group_description")));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension,
                "group_type")));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension,
                "account_id")));

        return columnConditions;
    }
}
