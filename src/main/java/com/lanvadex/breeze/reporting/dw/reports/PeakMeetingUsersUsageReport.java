/*
 * Builds a peak-usage report over a concurrent cumulative-users view, with the same entry list
 * shape as the single-meeting report but a different view and an extra mobile column.
 * getAllColumnConditions first lists the raw total count, mobile count, date and account columns,
 * then adds one aggregate column per count, each with Max followed by IsNull and with its own
 * alias. The raw and aggregated forms of each count column coexist as separate entries that differ
 * only in functions and alias.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.Max;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PeakMeetingUsersUsageReport extends SystemReport {
	
	private static final Logger logger = LogManager.getLogger(PeakMeetingUsersUsageReport.class);
    
    /**
     * Uses the cumulative-users view, not the meeting-users view read by the other peak reports,
     * under the same second argument "concurrent_users".
     */
    private Table concurrentMeetingUsersFact = new Table(getTableNameForEnvironment("reporting_view_concurrent_cumulative_users"), "concurrent_users");
    
    public PeakMeetingUsersUsageReport() {
        
    }
    
    @Override
    public Table getFactTable() {
        return concurrentMeetingUsersFact;
    }
    
    @Override
    public List<ColumnConditions> getAllColumnConditions() {
    	
    	List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
    	
    	// The plain count columns are listed without functions, so they coexist with the
    	// Max-wrapped copies of the same columns added further down.
    	columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "transcript_count")));
    	columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "transcript_mobile_count")));
    	
        columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "date_created")));
        columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "account_id")));
        
        // Max is added before IsNull, and the column is flagged as aggregate on the TableColumn
        // itself, not on its ColumnConditions.
        TableColumn peakUsersColumn = new TableColumn(concurrentMeetingUsersFact, "transcript_count");
        peakUsersColumn.addFunction(new Max());
        peakUsersColumn.addFunction(new IsNull());
        peakUsersColumn.setAlias("peak_concurrent_meeting_users");
        peakUsersColumn.setAggregateColumn(true);
        ColumnConditions peakUsersColumnConditions = new ColumnConditions(peakUsersColumn);
        columnConditions.add(peakUsersColumnConditions);
        
        // Same shape as the total-users column, but over the mobile count, aliased
        // peak_concurrent_mobile_users. For counts 3, 5 and 2 in one group, the peak is 5.
        TableColumn peakMobileUsersColumn = new TableColumn(concurrentMeetingUsersFact, "transcript_mobile_count");
        peakMobileUsersColumn.addFunction(new Max());
        peakMobileUsersColumn.addFunction(new IsNull());
        peakMobileUsersColumn.setAlias("peak_concurrent_mobile_users");
        peakMobileUsersColumn.setAggregateColumn(true);
        ColumnConditions peakMobileUsersColumnConditions = new ColumnConditions(peakMobileUsersColumn);
        columnConditions.add(peakMobileUsersColumnConditions);
        
    	return columnConditions;
    }
}
