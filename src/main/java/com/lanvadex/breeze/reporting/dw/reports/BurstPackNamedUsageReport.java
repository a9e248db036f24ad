/*
 * Describes a burst-pack named-usage report that exposes seven columns of one view as plain
 * selections, with no joins, filters or aggregates.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BurstPackNamedUsageReport extends SystemReport{
	private static final Logger logger = LogManager.getLogger(BurstPackNamedUsageReport.class);

	/**
	 * The alias burst_pack_fact is the same one the concurrent-usage report gives its own view.
	 */
	private Table burstPackUsageFact = new Table(this.getTableNameForEnvironment("REPORTING_VIEW_BURST_PACK_NAMED_USAGE"), "burst_pack_fact");
	
	//	*AccountID,Overage,PeakUsers,StartTime,EndTime
	
	
	@Override
	public Table getFactTable(){
		return this.burstPackUsageFact;
	}
	

	@Override
	public List<ColumnConditions> getAllColumnConditions(){
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackUsageFact, "sco_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackUsageFact, "name")));
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackUsageFact, "account_id")));
		// Session begin and end dates are renamed to date_created and date_end; the other five
		// columns keep their view names.
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackUsageFact, "session_begin_date", "date_created")));
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackUsageFact, "session_end_date", "date_end")));
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackUsageFact, "overage")));
		// peak_users is read as stored, while the concurrent-usage report computes its peak_users
		// as the maximum of peak.
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackUsageFact, "peak_users")));
		
		return columnConditions;
	}
	}
