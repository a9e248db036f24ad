/*
 * Defines a report on one concurrent-meeting-users view: getFactTable returns that view and
 * getAllColumnConditions builds the report's column entries on it. Next to the raw date, meeting
 * type and account columns, it adds a day_date column derived from date_created and a peak column
 * whose Max is set as an outer-select column over an inner transcript_count column.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Convert;
import com.lanvadex.breeze.reporting.dw.sqlengine.Max;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PeakConcurrentUsersPerDayReport extends SystemReport {
	
	private static final Logger logger = LogManager.getLogger(PeakConcurrentUsersPerDayReport.class);
    
    /**
     * Built once per report instance from the environment-specific view name; every column entry
     * below points at this same Table object.
     */
    private Table concurrentMeetingUsersFact = new Table(getTableNameForEnvironment("reporting_view_concurrent_meeting_users"), "concurrent_users");
    
    public PeakConcurrentUsersPerDayReport() {
        
    }
    
    @Override
    public Table getFactTable() {
        return concurrentMeetingUsersFact;
    }
    
    @Override
    public List<ColumnConditions> getAllColumnConditions() {
    	
    	List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
    	
    	// The raw date_created entry stays alongside the derived day_date entry further down, so
    	// both the full value and the day value are available.
    	columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "date_created")));
        columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "meeting_type")));
        columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "account_id")));
        
        // Two Convert functions are added in this order, date then varchar(10), and the result is
        // aliased day_date.
        TableColumn dayDateColumn = new TableColumn(concurrentMeetingUsersFact, "date_created");
        dayDateColumn.addFunction(new Convert("date"));
        dayDateColumn.addFunction(new Convert("varchar(10)"));
        dayDateColumn.setAlias("day_date");
        ColumnConditions dayDateColumnConditions = new ColumnConditions(dayDateColumn);
        columnConditions.add(dayDateColumnConditions);
        
        // The inner column is aliased to its own name, transcript_count, which is the same name
        // the table-less outer column below uses, so the two names must be kept matching.
        TableColumn transcriptCount = new TableColumn(concurrentMeetingUsersFact, "transcript_count");
        transcriptCount.setAlias("transcript_count");
        
        TableColumn peakUsersColumn = new TableColumn(null, "transcript_count");
        peakUsersColumn.addFunction(new Max());
        peakUsersColumn.setAlias("peak_concurrent_meeting_users");
        peakUsersColumn.setAggregateColumn(true);
        
        // The entry carries the raw column and puts the Max column in the outer select;
        // setColumnInOuterSelect(false) keeps the raw value itself out of it. For example, rows on
        // one day with counts 4, 9 and 7 give 9 when grouped by day_date.
        ColumnConditions peakUsersColumnConditions = new ColumnConditions(transcriptCount);
        peakUsersColumnConditions.setOuterSelectColumn(peakUsersColumn);
        peakUsersColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(peakUsersColumnConditions);
        
    	return columnConditions;
    }
}
