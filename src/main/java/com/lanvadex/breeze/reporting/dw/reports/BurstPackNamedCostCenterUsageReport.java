/*
 * Describes a burst-pack cost-center overage report over one view: six columns are exposed
 * directly, several of them renamed, plus one aggregate summing meeting_overage.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BurstPackNamedCostCenterUsageReport extends SystemReport{
	private static final Logger logger = LogManager.getLogger(BurstPackNamedCostCenterUsageReport.class);

	/**
	 * Unlike the other burst-pack reports, the alias here repeats the view's name in lower case.
	 */
	private Table burstPackCostCenterUsageFact = new Table(this.getTableNameForEnvironment("REPORTING_VIEW_BURST_PACK_NAMED_COST_CENTER_OVERAGE"), "reporting_view_burst_pack_named_cost_center_overage");
	
	
	@Override
	public Table getFactTable(){
		return this.burstPackCostCenterUsageFact;
	}
	

	@Override
	public List<ColumnConditions> getAllColumnConditions(){
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackCostCenterUsageFact, "sco_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackCostCenterUsageFact, "account_id")));
		// Renamed outputs: dim_cost_center_id becomes cost_center_id, and the session begin and
		// end dates become date_created and date_end, the same output names the named-usage report
		// uses.
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackCostCenterUsageFact, "dim_cost_center_id", "cost_center_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackCostCenterUsageFact, "session_begin_date", "date_created")));
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackCostCenterUsageFact, "session_end_date", "date_end")));
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackCostCenterUsageFact, "meeting_overage")));
		
		// Adds Sum then IsNull to meeting_overage and flags it as an aggregate, under the same
		// alias aggregate_overage_minutes the concurrent-usage report gives its own overage total.
		TableColumn overageSum = new TableColumn(burstPackCostCenterUsageFact, "meeting_overage");
		overageSum.addFunction(new Sum());
		overageSum.addFunction(new IsNull());
		overageSum.setAggregateColumn(true);
		overageSum.setAlias("aggregate_overage_minutes");
		
		columnConditions.add(new ColumnConditions(overageSum));

		return columnConditions;
	}
	}
