package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of SystemReport for concurrent meeting users.
 */
public class ConcurrentMeetingUsers extends SystemReport {
	/**
	 * Logger is declared but not used in the code shown.
	 */
	private static final Logger logger = LogManager.getLogger(
            ConcurrentMeetingUsers.class);
	
	/* concurrent meeting users fact table */
	private Table concurrentMeetingUsersFact = new Table(
	        getTableNameForEnvironment("reporting_view_concurrent_meeting_users"),
					"concurrent_meeting_users");
	
	/**
	 * @return Fact table
	 */
	@Override
	public Table getFactTable() {
		return concurrentMeetingUsersFact;
	}
	
	/**
	 * @return fields that are available for generating reports.
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		/* facts tables */
		columnConditions.add(new ColumnConditions(
				new TableColumn(concurrentMeetingUsersFact, "transcript_count")));
		columnConditions.add(new ColumnConditions(
				new TableColumn(concurrentMeetingUsersFact, "transcript_mobile_count")));
		columnConditions.add(new ColumnConditions(
				new TableColumn(concurrentMeetingUsersFact, "date_created")));
		columnConditions.add(new ColumnConditions(
				new TableColumn(concurrentMeetingUsersFact, "account_id")));
		
		return columnConditions;
	}

    /**
     * Keeps the peak transcript count for each day.
     */
    @Override
    public Rows postProcess(Context ctx, Rows rows) throws Exception {
        // only work with daily rollup
        Map<Date, Long> outputRows = new TreeMap<Date, Long>();
        // Rows is iterated raw, so each element is cast to Row.
        Iterator rowIterator = rows.iterator();
        while (rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            // without timestamps the database date string is not in standard format
            // so it needs to be converted to standard format
            if (! ctx.isUsingTimestamps()) {
                String createdString = row.getString("date-created");
                // Assumes the raw string has at least 11 characters, with the date in the first 10
                // and a separator at index 10, for example "2010-05-04 13:20:00" becomes
                // "2010-05-04T13:20:00.000"; a shorter string throws.
                createdString = createdString.substring(0, 10) + "T" + createdString.substring(11) + ".000";
                row.set("date-created", createdString);
            }
            
            // The date is read in the context timezone, so the day it falls on depends on that
            // timezone.
            Date created = row.getDate("date-created", ctx.getTimezone());
            // Truncating to midnight in the same timezone makes all rows from one day share a key.
            Date createdKey = parseDate(created, ctx.getTimezone());
            
            // A null transcript-count would be stored as is and would throw on unboxing when
            // compared or written out.
            Long peak = row.getLong("transcript-count");
            
            // The first row seen for a day sets that day's starting peak.
            if (outputRows.isEmpty() || (!outputRows.containsKey(createdKey))) {
                outputRows.put(createdKey, peak);
                continue;
            }
            

            if (outputRows.containsKey(createdKey)) {
                Long peakMap = outputRows.get(createdKey);
                // Only a strictly larger count replaces the stored one, so equal counts leave the
                // value unchanged.
                if (peakMap < peak) outputRows.put(createdKey, peak);;
            }
        }
        

        List<Row> resultList = new LinkedList<Row>();
        // TreeMap keys are in ascending order, so the rows come out oldest day first, one per day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(ctx.getTimezone());
        for (Map.Entry<Date, Long> perIntervalEntry : outputRows.entrySet()) {
            Row row = Row.emptyRow();
            row.set("date-created", sdf.format(perIntervalEntry.getKey()));
            row.set("transcript-count", perIntervalEntry.getValue().longValue());
            resultList.add(row);    
        }
        
        return Rows.getRows(resultList);
    }
    
    /**
     * Method parses a date and truncates it to day value in the given timezone.
     */
    public static Date parseDate(Date date, TimeZone timezone)
            throws ParseException
    {
        // A new formatter is made per call since SimpleDateFormat is not thread-safe; formatting
        // and then parsing in the given timezone drops the time of day.
        SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy-MM-dd");
        sdf.setTimeZone(timezone);
        return sdf.parse(sdf.format(date));
    }
}
