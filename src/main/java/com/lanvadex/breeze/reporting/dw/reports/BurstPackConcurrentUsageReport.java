/*
 * Describes a burst-pack concurrent-usage report over a single view with no joins. Besides the raw
 * columns, it derives hour and day boundaries from date_created by fixing its minute and hour
 * parts, and gives overage and peak aliases so outer-select columns can refer to them by name. The
 * outer columns sum overage and take the maximum peak, each wrapped with IsNull, and are attached
 * to the aliased columns with date_created as a dependency; a separate column sums overage
 * straight from the view.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.Max;
import com.lanvadex.breeze.reporting.dw.sqlengine.SetDate;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BurstPackConcurrentUsageReport extends SystemReport{
	private static final Logger logger = LogManager.getLogger(BurstPackConcurrentUsageReport.class);

	private Table burstPackConcurrentUsageFact = new Table(this.getTableNameForEnvironment("REPORTING_VIEW_BURST_PACK_CONCURRENT_USAGE"), "burst_pack_fact");
	
	//	*AccountID,Overage,PeakUsers,StartTime,EndTime
	
	
	@Override
	public Table getFactTable(){
		return this.burstPackConcurrentUsageFact;
	}
	

	@Override
	public List<ColumnConditions> getAllColumnConditions(){
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackConcurrentUsageFact, "account_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackConcurrentUsageFact, "date_created")));
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackConcurrentUsageFact, "overage")));
		columnConditions.add(new ColumnConditions(new TableColumn(burstPackConcurrentUsageFact, "peak")));
		
		// These aliases are the names the outer-select columns below refer to, so renaming either
		// one means renaming the matching outer column too.
		TableColumn overageColumn = new TableColumn(burstPackConcurrentUsageFact, "overage");
		overageColumn.setAlias("overage_column");
		TableColumn peakUsersColumn = new TableColumn(burstPackConcurrentUsageFact, "peak");
		peakUsersColumn.setAlias("peak_column");
		
		TableColumn startHour = new TableColumn(burstPackConcurrentUsageFact, "date_created");
		// SetDate fixes one date part: for a date_created of 14:37, start_date_hour gets minute 0
		// (14:00) and end_date_hour gets minute 59 (14:59).
		startHour.addFunction(new SetDate("mi", 0L));
		startHour.setAlias("start_date_hour");
		
		TableColumn endHour = new TableColumn(burstPackConcurrentUsageFact, "date_created");
		endHour.addFunction(new SetDate("mi", 59L));
		endHour.setAlias("end_date_hour");

		TableColumn startDay = new TableColumn(burstPackConcurrentUsageFact, "date_created");
		// Day bounds set both minute and hour: 14:37 becomes 00:00 for start_date_day and 23:59
		// for end_date_day, on the same date.
		startDay.addFunction(new SetDate("mi", 0L));
		startDay.addFunction(new SetDate("hh", 0L));
		startDay.setAlias("start_date_day");
		
		TableColumn endDay = new TableColumn(burstPackConcurrentUsageFact, "date_created");
		endDay.addFunction(new SetDate("mi", 59L));
		endDay.addFunction(new SetDate("hh", 23L));
		endDay.setAlias("end_date_day");

		columnConditions.add(new ColumnConditions(startHour));
		columnConditions.add(new ColumnConditions(endHour));
		columnConditions.add(new ColumnConditions(startDay));
		columnConditions.add(new ColumnConditions(endDay));
		
		columnConditions.add(new ColumnConditions(overageColumn));
		columnConditions.add(new ColumnConditions(peakUsersColumn));
		
		
		//only returned if the field is included in the select statement
		TableColumn outerOverageColumn = new TableColumn(null, "overage_column");
		// The outer column is built with a null table and the inner alias as its name, so it names
		// the aliased column rather than a view column; Sum then IsNull are added in that order.
		outerOverageColumn.addFunction(new Sum());
		outerOverageColumn.addFunction(new IsNull());
		outerOverageColumn.setAlias("overage_minutes");
		outerOverageColumn.setAggregateColumn(true);

		// Peak users takes the maximum of peak_column rather than the sum, with the same IsNull
		// wrapping and aggregate flag as overage.
		TableColumn outerPeakUsersColumn = new TableColumn(null, "peak_column");
		outerPeakUsersColumn.addFunction(new Max());
		outerPeakUsersColumn.addFunction(new IsNull());
		outerPeakUsersColumn.setAlias("peak_users");
		outerPeakUsersColumn.setAggregateColumn(true);
		
		ColumnConditions overageColumnConditions = new ColumnConditions(overageColumn);
		// The outer column stands in for this column, since setColumnInOuterSelect(false) keeps
		// the inner overage_column out of the outer select, and date_created from the view is
		// added as a dependent column.
		overageColumnConditions.setOuterSelectColumn(outerOverageColumn);
		overageColumnConditions.setColumnInOuterSelect(false);
		overageColumnConditions.addDependentColumn(new ColumnConditions(this.burstPackConcurrentUsageFact.getTableColumn("date_created")));
		columnConditions.add(overageColumnConditions);

		ColumnConditions peakUsersColumnConditions = new ColumnConditions(peakUsersColumn);
		peakUsersColumnConditions.setOuterSelectColumn(outerPeakUsersColumn);
		peakUsersColumnConditions.setColumnInOuterSelect(false);
		peakUsersColumnConditions.addDependentColumn(new ColumnConditions(this.burstPackConcurrentUsageFact.getTableColumn("date_created")));
		columnConditions.add(peakUsersColumnConditions);
		
		
		// This total reads overage directly from the view with no alias step, and shares the
		// output name aggregate_overage_minutes with the cost-center report.
		TableColumn aggregateOverageColumn = new TableColumn(burstPackConcurrentUsageFact, "overage");
		aggregateOverageColumn.addFunction(new Sum());
		aggregateOverageColumn.addFunction(new IsNull());
		aggregateOverageColumn.setAggregateColumn(true);
		aggregateOverageColumn.setAlias("aggregate_overage_minutes");
		
		ColumnConditions aggregateOverageConditions = new ColumnConditions(aggregateOverageColumn);
		
		columnConditions.add(aggregateOverageConditions);

		
		return columnConditions;
	}
	}
