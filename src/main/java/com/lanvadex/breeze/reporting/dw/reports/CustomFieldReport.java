/*
 * Exposes the custom-field-names dimension as a report of its own, with that single table as the
 * root, three plain columns, no joins, and an access check that requires only a login.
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

public class CustomFieldReport extends Report {
    private static final Logger logger = LogManager.getLogger(CustomFieldReport.class);

    private Table customFieldDimension;

    public CustomFieldReport() {
        super();
        customFieldDimension = new Table(getTableNameForEnvironment("reporting_dim_custom_field_names"), "custom_fields");
    }

    @Override
    public Table getFactTable() {
        return customFieldDimension;
    }

    @Override
    public void checkReportAccess(Context ctx) throws Exception {
        if (!ctx.isLoggedIn()) {
            throw new StatusException.NoAccess.NoLogin();
        }
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // No entry has a join list, because every column comes from the single table returned by
        // getFactTable.
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

        // All the custom field items available
        columnConditions.add(new ColumnConditions(new TableColumn(customFieldDimension, "dim_column_name")));
        columnConditions.add(new ColumnConditions(new TableColumn(customFieldDimension, "custom_field_name")));
        columnConditions.add(new ColumnConditions(new TableColumn(customFieldDimension, "account_id")));

        return columnConditions;
    }
}
