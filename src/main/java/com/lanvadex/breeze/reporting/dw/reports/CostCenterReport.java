/*
 * Exposes the cost-center dimension table as the main table of a report, with four columns and no
 * joins. Unlike the other reports here it extends Report, and it overrides checkReportAccess so
 * that callers who are not logged in are refused.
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

/**
 * Implementation of Report for extracting cost center details.
 */
public class CostCenterReport extends Report {
	private static final Logger logger = LogManager.getLogger(
	        CostCenterReport.class);
	
	/* Cost center dimension table */
	private Table costCenterDim = new Table(getTableNameForEnvironment("reporting_dim_cost_centers"),
			"cost_center_dim");
	
	@Override
	public Table getFactTable() {
		return costCenterDim;
	}
	
	/**
	 * only logged-in users are allowed to access this report
	 */
	@Override
	public void checkReportAccess(Context ctx) throws Exception {
		// Any logged-in context passes, and this method makes no further check on role or account.
		if (!ctx.isLoggedIn()) {
			throw new StatusException.NoAccess.NoLogin();
		}
	}
	
	/**
	 * @return fields that are available for generating reports.
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		// All four columns come from the single cost-center table, so no join conditions are
		// needed.
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		
		/* dim cost center columns */
		columnConditions.add(new ColumnConditions(
				new TableColumn(costCenterDim, "cost_center_id")));
		columnConditions.add(new ColumnConditions(
				new TableColumn(costCenterDim, "cost_center_name")));
		columnConditions.add(new ColumnConditions(
				new TableColumn(costCenterDim, "cost_center_description")));
		columnConditions.add(new ColumnConditions(
				new TableColumn(costCenterDim, "account_id")));
		
		return columnConditions;
	}
}
