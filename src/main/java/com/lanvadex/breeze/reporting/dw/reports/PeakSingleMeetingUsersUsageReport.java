/*
 * Builds a peak single-meeting users report over the concurrent-meeting-users view. getFactTable
 * returns that view, and getAllColumnConditions lists the raw total count, mobile count, date and
 * account columns, then one aggregate column that applies Max followed by IsNull to
 * transcript_count. Unlike the cumulative report, no mobile peak column is added, even though the
 * raw mobile count is listed.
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

public class PeakSingleMeetingUsersUsageReport extends SystemReport {
	
	private static final Logger logger = LogManager.getLogger(PeakSingleMeetingUsersUsageReport.class);
	
    /**
     * Same view name and second argument as the per-day peak report, but built as a separate Table
     * object owned by this instance.
     */
    private Table concurrentMeetingUsersFact = new Table(getTableNameForEnvironment("reporting_view_concurrent_meeting_users"), "concurrent_users");
    
    public PeakSingleMeetingUsersUsageReport() {
        
    }
    
    @Override
    public Table getFactTable() {
        return concurrentMeetingUsersFact;
    }
    
    @Override
    public List<ColumnConditions> getAllColumnConditions() {
    	
    	List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
    	
    	columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "transcript_count")));
    	columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "transcript_mobile_count")));
    	
        columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "date_created")));
        columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "account_id")));
        
        // The only aggregate column here; its alias peak_concurrent_single_meeting_users tells it
        // apart from the raw transcript_count entry above.
        TableColumn peakUsersColumn = new TableColumn(concurrentMeetingUsersFact, "transcript_count");
        peakUsersColumn.addFunction(new Max());
        peakUsersColumn.addFunction(new IsNull());
        peakUsersColumn.setAlias("peak_concurrent_single_meeting_users");
        peakUsersColumn.setAggregateColumn(true);
        ColumnConditions peakUsersColumnConditions = new ColumnConditions(peakUsersColumn);
        columnConditions.add(peakUsersColumnConditions);
        
    	return columnConditions;
    }
}
