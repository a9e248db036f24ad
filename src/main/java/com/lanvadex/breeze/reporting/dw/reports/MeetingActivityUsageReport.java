package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Reports meeting attendance minutes per calendar day, splitting a meeting that crosses midnight
 * between the day it started and the day it ended.
 */
public class MeetingActivityUsageReport extends SystemReport {

	private Table meetingMinutesFact = null;

	public MeetingActivityUsageReport() {
		meetingMinutesFact = new Table(getTableNameForEnvironment("reporting_view_meeting_minutes"),
				"meeting_minutes_activity_fact");
	}

	@Override
	public Table getFactTable() {
		return meetingMinutesFact;
	}

	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		columnConditions.add(new ColumnConditions(new TableColumn(meetingMinutesFact, "account_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingMinutesFact, "date_created")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingMinutesFact, "date_closed")));
		columnConditions.add(new ColumnConditions(new TableColumn(meetingMinutesFact, "meeting_attendance_minutes")));
		return columnConditions;
	}

	@Override
	public Rows postProcess(Context ctx, Rows rows) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(ctx.getTimezone());

		Map<Date, Long> minutesByDate = getMinutesByDate(ctx, rows, dateFormat);

		List<Row> resultList = map2list(dateFormat, minutesByDate);
		return Rows.getRows(resultList);
	}

	private Map<Date, Long> getMinutesByDate(Context ctx, Rows rows, SimpleDateFormat dateFormat) throws Exception,
			StatusException.Invalid, ParseException {
		// Use a sorted tree map based on date key. Each date holds the total of meeting attendance minutes.
		Map<Date, Long> minutesByDate = new TreeMap<Date, Long>();

		for (Iterator<Row> rowIterator = rows.iterator(); rowIterator.hasNext();) {
			Row row = rowIterator.next();
			if (!ctx.isUsingTimestamps()) {
				// Convert the date/time (yyyy-MM-dd hh:mm:ss) into the form yyyy-MM-ddThh:mm:ss.000
				String createdString = row.getString("date-created");
				// Assumes a 19-character "yyyy-MM-dd hh:mm:ss" value: characters 0-9 are the day
				// and 11 on are the time; a null or shorter value throws here.
				createdString = createdString.substring(0, 10) + "T" + createdString.substring(11) + ".000";
				row.set("date-created", createdString);

				String closedString = row.getString("date-closed");
				if (closedString != null) {
					closedString = closedString.substring(0, 10) + "T" + closedString.substring(11) + ".000";
					row.set("date-closed", closedString);
				}
			}

			// Key each meeting by the day it started and the day it ended
			Date dateCreated = row.getDate("date-created", ctx.getTimezone());
			// Computed before the null check on date closed, so a row with no start date fails
			// rather than being skipped.
			Date dateCreatedKey = MeetingActivityUsageReport.parseDate(dateCreated, dateFormat);

			Date dateClosed = row.getDate("date-closed", ctx.getTimezone());
			// If there is no date closed then just ignore, that's bad data
			if (dateClosed == null) {
				continue;
			}
			Date dateClosedKey = MeetingActivityUsageReport.parseDate(dateClosed, dateFormat);

			// Make sure the keys exist
			if (!minutesByDate.containsKey(dateCreatedKey)) {
				// Both day keys are seeded with zero so the totals read below are never null.
				minutesByDate.put(dateCreatedKey, 0l);
			}

			if (!minutesByDate.containsKey(dateClosedKey)) {
				minutesByDate.put(dateClosedKey, 0l);
			}

			// Get current totals
			Long dateCreatedMeetingMinutes = minutesByDate.get(dateCreatedKey);
			Long dateClosedMeetingMinutes = minutesByDate.get(dateClosedKey);

			// Check if the two days are the same, if so, then we don't have to caculate meeting minutes by date, we can just add to that date
			if (dateCreatedKey.equals(dateClosedKey)) {
				// Whole minutes only; a 90-second meeting adds 1. Both sides are already in the
				// report's time zone, so the difference is plain elapsed time.
				Long minutes = (dateClosed.getTime() - dateCreated.getTime()) / (60 * 1000);
				dateCreatedMeetingMinutes = dateCreatedMeetingMinutes + minutes;
				minutesByDate.put(dateCreatedKey, dateCreatedMeetingMinutes);

				continue;
			}

			// Based on time on meeting start date, calculate difference of minutes to midnight
			// Put that difference of minutes on the "date created" record
			Calendar created = DateUtils.toCalendar(dateCreated, ctx.getTimezone());
			int hours = 24 - created.get(Calendar.HOUR_OF_DAY) - 1;
			int minutes = 60 - created.get(Calendar.MINUTE);

			// A start exactly on the hour counts the full final hour, e.g. 23:00 gives 0 hours and
			// 60 minutes, so 60.
			int minutesUntilMidnight = 60 * hours + minutes;
			dateCreatedMeetingMinutes = dateCreatedMeetingMinutes + minutesUntilMidnight;
			minutesByDate.put(dateCreatedKey, dateCreatedMeetingMinutes);

			// Based on time on meeting end date, calculate difference of minutes from midnight
			// Put that difference of minutes on the "date closed" record
			Calendar closed = DateUtils.toCalendar(dateClosed, ctx.getTimezone());
			hours = closed.get(Calendar.HOUR_OF_DAY);
			minutes = closed.get(Calendar.MINUTE);
			int minutesSinceMidnight = 60 * hours + minutes;

			dateClosedMeetingMinutes = dateClosedMeetingMinutes + minutesSinceMidnight;
			minutesByDate.put(dateClosedKey, dateClosedMeetingMinutes);
		} // end for

		return minutesByDate;
	}

	private List<Row> map2list(SimpleDateFormat dateFormat, Map<Date, Long> minutesByDate)
			throws StatusException.Invalid {
		List<Row> resultList = new LinkedList<Row>();
		Iterator<Map.Entry<Date, Long>> it = minutesByDate.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Date, Long> dateEntry = it.next();
			Date date = dateEntry.getKey();
			Long minutes = dateEntry.getValue();

			// Skip empty minutes
			if (minutes == 0) {
				continue;
			}

			Row row = Row.emptyRow();
			// The TreeMap keys keep rows in ascending date order; each date is written back in the
			// same day-only format.
			row.set("date-created", dateFormat.format(date));
			row.set("total-user-minutes", minutes.longValue());

			resultList.add(row);
		}
		return resultList;
	}

	/**
	 * Removes the time of day from the date
	 * 
	 * @param date the date to truncate
	 * @param dateFormat the day-only format used for truncating
	 * @return the date at the start of its day
	 * @throws ParseException
	 */
	public static Date parseDate(Date date, SimpleDateFormat dateFormat) throws ParseException {
		// Formatting and parsing with a day-only pattern drops the time of day in the format's
		// time zone, so equal days give equal map keys.
		return dateFormat.parse(dateFormat.format(date));
	}
}
