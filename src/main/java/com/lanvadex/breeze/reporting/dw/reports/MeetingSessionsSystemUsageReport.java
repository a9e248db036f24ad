/*
 * Defines a warehouse report over meeting user sessions that reads a single fact table and uses no
 * joins. Each plain column is listed directly. A computed duration column in minutes is derived
 * from the session start and end times, is marked as an aggregate, and is linked to those two
 * columns as dependents.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.AdhocColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

public class MeetingSessionsSystemUsageReport extends SystemReport
{

	private Table meetingUserSessionsFact;

	public MeetingSessionsSystemUsageReport()
	{
		super();

		meetingUserSessionsFact = new Table(getTableNameForEnvironment("REPORTING_VIEW_MEETING_USER_SESSIONS"),
														"meeting_user_sessions_fact");
	}

	@Override
	public Table getFactTable()
	{
		return meetingUserSessionsFact;
	}

	@Override
	public List<ColumnConditions> getAllColumnConditions()
	{
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

		columnConditions.add(new ColumnConditions(new TableColumn(meetingUserSessionsFact, "meeting_name")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingUserSessionsFact, "meeting_url")));
		// The start and end columns are kept in local variables because the duration column below
		// registers these same objects as its dependents.
		ColumnConditions sessionEndTimeColumn = new ColumnConditions(new TableColumn(meetingUserSessionsFact, "session_end_time"));
		columnConditions.add(sessionEndTimeColumn);
		ColumnConditions sessionStartTimeColumn = new ColumnConditions(new TableColumn(meetingUserSessionsFact, "session_start_time"));
		columnConditions.add(sessionStartTimeColumn);

        columnConditions.add(new ColumnConditions(new TableColumn(meetingUserSessionsFact, "session_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingUserSessionsFact, "sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingUserSessionsFact, "meeting_host")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingUserSessionsFact, "peak_session_users")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingUserSessionsFact, "total_users")));	
        columnConditions.add(new ColumnConditions(new TableColumn(meetingUserSessionsFact, "meeting_type")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingUserSessionsFact, "account_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(meetingUserSessionsFact, "user_minutes")));
        
        // The expression gives 0 when session_end_time is null, and otherwise gives DATEDIFF in
        // minutes from start to end; a session from 10:00 to 10:45 yields 45. It hardcodes the
        // alias meeting_user_sessions_fact, so it must match the alias given to the table in the
        // constructor.
        String sessionDurationExpression = "CASE WHEN " +
                "meeting_user_sessions_fact.session_end_time IS NOT NULL THEN " +
                "DATEDIFF(mi, meeting_user_sessions_fact.session_start_time, " +
                "meeting_user_sessions_fact.session_end_time) ELSE 0 END";
        
		// The ad hoc expression is wrapped in a TableColumn of the fact table and is exposed under
		// the name meeting_session_duration.
		AdhocColumn sessionDurationColumn = new AdhocColumn(sessionDurationExpression, "meeting_session_duration");
		TableColumn sessionDurationTableColumn = new TableColumn(meetingUserSessionsFact, sessionDurationColumn);

		ColumnConditions sessionDurationColumnConditions = new ColumnConditions(sessionDurationTableColumn);
		// Here the aggregate flag is set on the ColumnConditions, not on the TableColumn as in the
		// other reports.
		sessionDurationColumnConditions.setAggregateColumn(true);
		// Both time columns are registered as dependents, matching the two columns the expression
		// reads.
		sessionDurationColumnConditions.addDependentColumn(sessionStartTimeColumn);
		sessionDurationColumnConditions.addDependentColumn(sessionEndTimeColumn);
        
		columnConditions.add(sessionDurationColumnConditions);

		return columnConditions;
	}
}
