/*
 * Defines a slide-view report over a star schema: a fact table of slide views plus five dimension
 * tables for slide view details, activity details, SCO details, users and groups. The table fields
 * resolve environment-specific table names under fixed aliases, and the join-condition fields link
 * those tables. The SCO, user and group tables are reached only by going through activity details.
 * getAllColumnConditions returns every selectable column paired with the joins it needs, plus
 * three aggregate columns, and getFactTable names the table those joins start from.
 * checkReportAccess lets members of the Authors group through and sends everyone else to the
 * inherited check.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.Distinct;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Max;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every Table and JoinCondition below is created per instance by field initializers, so the join
 * conditions always refer to this instance's own Table objects.
 */
public class SlideViewReport extends TrainingReport {
	private static final Logger logger = LogManager.getLogger(SlideViewReport.class);
	
	/**
	 * Each Table pairs the physical name returned for the current environment with the alias that
	 * the joins and columns refer to. The users and groups aliases are the same ones
	 * SystemActiveUsersUsageReport uses.
	 */
	private Table slideViewFact = new Table(getTableNameForEnvironment("reporting_fact_slide_views"), "slide_view_fact");
	private Table slideViewDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_slide_view_details"), "slide_view_details");
	private Table activityDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_activity_details"), "activity_details");
	private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");

	/**
	 * Links each fact row to its slide view details row through the slide view id stored on the
	 * fact.
	 */
	private JoinCondition slideViewDetailsCondition = new JoinCondition(new TableColumn(slideViewFact, "dim_slide_view_details_slide_view_id"), new TableColumn(slideViewDetailsDimension, "slide_view_id"));
	private JoinCondition activityDetailsCondition = new JoinCondition(new TableColumn(slideViewFact, "dim_activity_details_activity_id"), new TableColumn(activityDetailsDimension, "activity_id"));
	/**
	 * SCO details are matched on both id and version, so this condition and the next one must be
	 * applied together. With only the id, a SCO that has two versions would join twice to each
	 * activity and double every SCO row.
	 */
	private JoinCondition scoIdCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_id"), new TableColumn(scoDetailsDimension, "sco_id"));
	private JoinCondition scoVersionCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_version"), new TableColumn(scoDetailsDimension, "sco_version"));
	/**
	 * The user id used in this report comes from activity details, not from the fact table, so
	 * users are joined one hop beyond activity details.
	 */
	private JoinCondition userCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
	/**
	 * Groups are matched on user id alone, so a user with three group rows turns each of that
	 * user's activity rows into three rows whenever group columns are joined in.
	 */
	private JoinCondition groupCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));

	@Override
	public Table getFactTable() {
		return slideViewFact;
	}

	/**
	 * Members of the Authors group return without any further check. Everyone else goes to the
	 * inherited TrainingReport check, which can throw to refuse access.
	 */
	@Override
	public void checkReportAccess(Context ctx) throws Exception {
		// users in the "Authors" group have access to this report
		if (!ctx.isMemberOfGroup(Principal.TYPE_AUTHORS)) {
			super.checkReportAccess(ctx);
		}
	}

	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		// Entries keep the order in which they are added: fact columns, then each dimension's
		// columns, then the three aggregates.
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		// Each join list holds the whole path from the fact table to one dimension, in hop order.
		// The slide view details path is a single hop.
		List<Condition> detailsJoin = new ArrayList<Condition>();
		detailsJoin.add(slideViewDetailsCondition);
		
		List<Condition> activityJoin = new ArrayList<Condition>();
		activityJoin.add(activityDetailsCondition);
		
		// A fact row can only reach SCO details through activity details, so the fact-to-activity
		// condition comes first, followed by both parts of the SCO key.
		List<Condition> scoJoin = new ArrayList<Condition>();
		scoJoin.add(activityDetailsCondition);
		scoJoin.add(scoIdCondition);
		scoJoin.add(scoVersionCondition);
		
		// Fact to activity details, then activity details to users. Without the first condition
		// the users join would refer to an unjoined activity_details alias.
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(activityDetailsCondition);
		userJoin.add(userCondition);

		// Same two-hop path as users, but ending at the groups table.
		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(activityDetailsCondition);
		groupJoin.add(groupCondition);

		// fact table columns
		columnConditions.add(new ColumnConditions(new TableColumn(slideViewFact, "dim_slide_view_details_slide_view_id")));
		// Fact columns carry no join list because they sit on the fact table that every query
		// starts from.
		columnConditions.add(new ColumnConditions(new TableColumn(slideViewFact, "dim_activity_details_activity_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(slideViewFact, "slide_view_display_sequence")));
		columnConditions.add(new ColumnConditions(new TableColumn(slideViewFact, "account_id")));

		// slide view details dimension
		columnConditions.add(new ColumnConditions(new TableColumn(slideViewDetailsDimension, "slide_view_id"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(slideViewDetailsDimension, "slide_name"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(slideViewDetailsDimension, "slide_description"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(slideViewDetailsDimension, "date_slide_viewed"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(slideViewDetailsDimension, "account_id"), detailsJoin));

		// activity details dimension
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "activity_id"), activityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_id"), activityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_version"), activityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "dim_users_user_id"), activityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "dim_sco_details_parent_sco_id"), activityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "score"), activityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "passed"), activityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "completed"), activityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "activity_type"), activityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "date_activity_started"), activityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "date_activity_finished"), activityJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(activityDetailsDimension, "account_id"), activityJoin));

		// sco details dimension
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_version"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_description"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "url"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "language"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_sco_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_created"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_modified"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_start_date"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_end_date"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_start_date"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_end_date"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_tag_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), scoJoin));

		// users dimension
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "login"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "email"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_description"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_type"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "manager_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "disabled"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_1"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_2"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_3"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_4"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_5"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_6"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_7"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_8"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_9"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "custom_field_10"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "account_id"), userJoin));

		// groups dimension
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

		// SELECT COUNT(DISTINCT slide_view_fact.dim_slide_view_details_slide_view_id) AS total_views		
		TableColumn slideIdColumn = new TableColumn(slideViewFact, "dim_slide_view_details_slide_view_id");
		// Distinct is added before Count, which produces COUNT(DISTINCT ...) as shown in the
		// comment above. Swapping the two calls would change how the functions nest.
		slideIdColumn.addFunction(new Distinct());
		slideIdColumn.addFunction(new Count());
		// The alias is the name the aggregate result is reported under.
		slideIdColumn.setAlias("total_views");
		
		ColumnConditions totalViewsColumnConditions = new ColumnConditions(slideIdColumn);
		// Counting distinct ids keeps repeated rows from inflating the total. For example, 3 slide
		// views by one user who belongs to 2 groups give 6 rows when group columns are selected,
		// yet total_views stays 3. This column is on the fact table, so it needs no join list.
		totalViewsColumnConditions.setAggregateColumn(true);
		columnConditions.add(totalViewsColumnConditions);
		
		// SELECT COUNT(DISTINCT activity_details.dim_users_user_id) AS total_unique_views
		TableColumn userIdColumn = new TableColumn(activityDetailsDimension, "dim_users_user_id");
		userIdColumn.addFunction(new Distinct());
		userIdColumn.addFunction(new Count());
		userIdColumn.setAlias("total_unique_views");
		
		ColumnConditions totalUniqueViewsColumnConditions = new ColumnConditions(userIdColumn);
		totalUniqueViewsColumnConditions.setAggregateColumn(true);
		// The user id lives on activity details, so this aggregate carries the single-hop activity
		// join.
		totalUniqueViewsColumnConditions.setConditions(activityJoin);
		columnConditions.add(totalUniqueViewsColumnConditions);
		
		// SELECT MAX(slide_view_details.date_slide_viewed) AS last_viewed_date
		TableColumn dateViewedColumn = new TableColumn(slideViewDetailsDimension, "date_slide_viewed");
		// Only Max is applied, so this yields the latest view date among the rows being
		// aggregated.
		dateViewedColumn.addFunction(new Max());
		dateViewedColumn.setAlias("last_viewed_date");
		
		ColumnConditions dateViewedColumnConditions = new ColumnConditions(dateViewedColumn);
		dateViewedColumnConditions.setAggregateColumn(true);
		// The date column is on slide view details, so this aggregate needs the details join.
		dateViewedColumnConditions.setConditions(detailsJoin);
		columnConditions.add(dateViewedColumnConditions);
		
		// A new list, with new join lists, is built on every call, while the Table and
		// JoinCondition objects inside it are shared across calls.
		return columnConditions;
	}
}
