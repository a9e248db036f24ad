package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for all warehouse reports: a subclass names its fact table and lists every selectable
 * column with the joins that column needs.
 */
public abstract class Report {
	private static final Logger logger = LogManager.getLogger(Report.class);

	/**
	 * Prefixes are matched against lower-cased names; the ad hoc prefix is the longer one and is
	 * tested first, since it also starts with the star schema prefix.
	 */
	private static String ADHOC_VIEW_PREFIX = "reporting_view";
	private static String STAR_SCHEMA_PREFIX = "reporting";
	private static String MATERIALIZED_SCHEMA_PREFIX = "crs_reporting_table";
	
	/*
	 * The fact table the report is built on.
	 */
	public abstract Table getFactTable();
	
	/*
	 * ColumnConditions for all columns in the report that represent columns in database tables.
	 */
	public abstract List<ColumnConditions> getAllColumnConditions();
	
	
	/**
	 * Throws unless the caller belongs to at least one of the listed administrator or author
	 * groups; membership in any single one is enough.
	 */
	public void checkReportAccess(Context ctx) throws Exception {
		// Only administrator and author groups may view reports
		if (!ctx.isMemberOfGroup(Principal.TYPE_ADMINS) &&
			!ctx.isMemberOfGroup(Principal.TYPE_COURSE_ADMINS) &&
			!ctx.isMemberOfGroup(Principal.TYPE_ADMINS_LIMITED) &&
			!ctx.isMemberOfGroup(Principal.TYPE_LIVE_ADMINS) &&
			!ctx.isMemberOfGroup(Principal.TYPE_NAMED_VC_ADMINS) &&		
			!ctx.isMemberOfGroup(Principal.TYPE_AUTHORS)){

			throw new StatusException.NoAccess.Denied();
		}
	}

	/*
	 * Returns the given view name unchanged, or, when materialized reporting tables
	 * are enabled, the name of the corresponding materialized table.
	 */
	public static String getTableNameForEnvironment(String viewName) {
		// With materialized tables disabled, names pass through unchanged, including their case.
		if (!ConfigProperty.useMaterializedReportingTables) {
			return viewName;
		}
		// Lower-cased first so that the prefix tests are case-insensitive; the returned name is
		// therefore lower case.
		viewName = viewName.toLowerCase();
		if (viewName.startsWith(ADHOC_VIEW_PREFIX)) {
			// Example: "reporting_view_recording_usage" becomes
			// "crs_reporting_table_recording_usage".
			return viewName.replaceFirst(ADHOC_VIEW_PREFIX, MATERIALIZED_SCHEMA_PREFIX);
		} else {
			// Example: "reporting_dim_users" becomes "crs_reporting_table_dim_users". replaceFirst
			// takes a regex, and a name not starting with "reporting" has its first occurrence
			// anywhere replaced.
			return viewName.replaceFirst(STAR_SCHEMA_PREFIX, MATERIALIZED_SCHEMA_PREFIX);			
		}	
	}

	/*
	 * Hook for subclasses to process the fetched rows; by default the rows
	 * are returned unchanged.
	 */
	public Rows postProcess(Context ctx, Rows rows) throws Exception {
		// Subclasses override this to reshape rows after the query runs.
		return rows;
	}
	
}
