/*
 * Defines a content-usage report rooted at sco_details, with activity rows, the content owner's
 * user record and the owner's groups joined to it. The join conditions are built once per instance
 * as fields. getAllColumnConditions groups them into lists on each call and attaches those lists
 * to every column taken from a joined table. The last two entries reuse the activity start column
 * to derive view_count and last_viewed as aggregates in the outer selection.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.CompareCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Max;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AllContentUsageReport extends SystemReport {
	private static final Logger	logger = LogManager.getLogger(AllContentUsageReport.class);
	
	private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
	private Table activityDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_activity_details"), "activity_details");
	
	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	private Table userGroupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "user_groups");
	
	/**
	 * Together with the version condition below, pairs an activity row only with the sco_details
	 * row of the same sco id and version, so several stored versions of one sco do not multiply
	 * its activity rows.
	 */
	private JoinCondition scoIdCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_id"), new TableColumn(scoDetailsDimension, "sco_id")); 
	private JoinCondition scoVersionCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_version"), new TableColumn(scoDetailsDimension, "sco_version")); 
	/**
	 * Keeps only joined activity rows whose attendance_activity equals 1. It travels in the same
	 * list as the two key matches.
	 */
	private CompareCondition attendanceActivityCondition = new CompareCondition(new TableColumn(activityDetailsDimension, "attendance_activity"), "=", "1", false);
	
	/**
	 * Both users and user_groups are keyed on the sco's owner, so the owner columns and group_id
	 * describe who owns the content. An owner in several groups can match several user_groups
	 * rows.
	 */
	private JoinCondition userCondition = new JoinCondition(new TableColumn(userDimension, "user_id"), new TableColumn(scoDetailsDimension, "owner_user_id"));
	private JoinCondition userGroupCondition = new JoinCondition(new TableColumn(userGroupDimension, "user_id"), new TableColumn(scoDetailsDimension, "owner_user_id"));
	
	public Table getFactTable(){
		return this.scoDetailsDimension;
	}
	
	public List<ColumnConditions> getAllColumnConditions(){
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		// One list instance is shared by every activity column below, so they all carry identical
		// conditions.
		List<Condition> activityDetailsJoin = new ArrayList<Condition>();
		activityDetailsJoin.add(scoIdCondition);
		activityDetailsJoin.add(scoVersionCondition);
		activityDetailsJoin.add(attendanceActivityCondition);
		
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);
		
		List<Condition> userGroupJoin = new ArrayList<Condition>();
		userGroupJoin.add(userGroupCondition);
		
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "url")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_created")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_int_type")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id")));
	
		// Each users column gets a second, owner_ prefixed name, and all three share userJoin.
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name", "owner_first_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name", "owner_last_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "login", "owner_login"), userJoin));
		
		// Kept in a variable because this same TableColumn object is wrapped again for view_count
		// and last_viewed.
		TableColumn dateActivityStartedColumn = new TableColumn(activityDetailsDimension, "date_activity_started");
		columnConditions.add(new ColumnConditions(dateActivityStartedColumn, activityDetailsJoin));
		
		columnConditions.add(new ColumnConditions(new TableColumn(userGroupDimension, "group_id"), userGroupJoin));

		// The null table leaves the outer column unqualified, so it names date_activity_started as
		// the inner selection yields it; Count makes it the aggregate view_count.
		TableColumn viewCountColumn = new TableColumn(null, "date_activity_started");
		viewCountColumn.addFunction(new Count());
		viewCountColumn.setAggregateColumn(true);
		viewCountColumn.setAlias("view_count");
		ColumnConditions viewCountColumnConditions = new ColumnConditions(dateActivityStartedColumn, activityDetailsJoin);
		viewCountColumnConditions.setOuterSelectColumn(viewCountColumn);
		// The raw start date is not repeated in the outer select for this entry. The viewer's
		// dim_users_user_id is added as a column it depends on.
		viewCountColumnConditions.setColumnInOuterSelect(false);
		viewCountColumnConditions.addDependentColumn(new ColumnConditions(new TableColumn(activityDetailsDimension,"dim_users_user_id"), activityDetailsJoin));
		columnConditions.add(viewCountColumnConditions);
		
		// last_viewed takes Max of the same start column and, unlike view_count, declares no
		// dependent column.
		TableColumn lastViewedColumn = new TableColumn(null, "date_activity_started");
		lastViewedColumn.addFunction(new Max());
		lastViewedColumn.setAggregateColumn(true);
		lastViewedColumn.setAlias("last_viewed");
		ColumnConditions lastViewedColumnConditions = new ColumnConditions(dateActivityStartedColumn, activityDetailsJoin);
		lastViewedColumnConditions.setOuterSelectColumn(lastViewedColumn);
		lastViewedColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(lastViewedColumnConditions);
	
		return columnConditions;
	}
}
