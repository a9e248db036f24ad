/*
 * Defines an active-meetings report over one view, whose name getTableNameForEnvironment resolves
 * and which is aliased meeting_usage_fact. getFactTable returns that table. getAllColumnConditions
 * builds a new list on each call: plain columns, an aliased copy of the attendance minutes, a
 * meeting_weight column defined on that alias, and a summed total_weight. No join conditions are
 * passed, so every column reads from the single view.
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

public class ActiveMeetingsReport extends SystemReport {
	private static final Logger	logger = LogManager.getLogger(ActiveMeetingsReport.class);
	
	private Table meetingUsageFact = new Table(getTableNameForEnvironment("REPORTING_VIEW_BURST_PACK_ACTIVE_MEETINGS"), "meeting_usage_fact");
	
	public Table getFactTable(){
		return this.meetingUsageFact;
	}
	
	public List<ColumnConditions> getAllColumnConditions(){
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		columnConditions.add(new ColumnConditions(new TableColumn(meetingUsageFact, "dim_users_user_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingUsageFact, "sco_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingUsageFact, "account_id")));
		
		columnConditions.add(new ColumnConditions(new TableColumn(meetingUsageFact, "date_created")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingUsageFact, "date_closed")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingUsageFact, "dim_cost_center_id", "cost_center_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingUsageFact, "meeting_attendance_minutes")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingUsageFact, "name")));
		
		// Adds meeting_attendance_minutes again, under the alias meeting_min, which the outer
		// column below refers to only by that string.
		TableColumn meetingWeights = new TableColumn(meetingUsageFact, "meeting_attendance_minutes");
		meetingWeights.setAlias("meeting_min");
		columnConditions.add(new ColumnConditions(meetingWeights));
		
		
		// A null table leaves this column unqualified, so it names the inner alias meeting_min;
		// the two strings must stay equal.
		TableColumn outerMeetingWeight = new TableColumn(null, "meeting_min");
		outerMeetingWeight.addFunction(new Sum());
		outerMeetingWeight.addFunction(new IsNull());
		outerMeetingWeight.setAggregateColumn(true);
		outerMeetingWeight.setAlias("meeting_weight");
		// Wraps the same meetingWeights object added above and keeps it out of the outer select,
		// where meeting_weight takes its place; user id and date_created are registered as its
		// dependent columns.
		ColumnConditions meetingWeightConditions = new ColumnConditions (meetingWeights);
		meetingWeightConditions.setOuterSelectColumn(outerMeetingWeight);
		meetingWeightConditions.setColumnInOuterSelect(false);
		meetingWeightConditions.addDependentColumn(new ColumnConditions(meetingUsageFact.getTableColumn("dim_users_user_id")));
		meetingWeightConditions.addDependentColumn(new ColumnConditions(new TableColumn(meetingUsageFact, "date_created")));
		columnConditions.add(meetingWeightConditions);
		
		
		// Unlike meeting_weight, total_weight applies Sum and then IsNull straight to the view
		// column, with no inner alias.
		TableColumn allWeightedSum = new TableColumn(meetingUsageFact, "meeting_attendance_minutes");
		allWeightedSum.addFunction(new Sum());
		allWeightedSum.addFunction(new IsNull());
		allWeightedSum.setAggregateColumn(true);
		allWeightedSum.setAlias("total_weight");
		columnConditions.add(new ColumnConditions(allWeightedSum));
	
		return columnConditions;
	}
}
