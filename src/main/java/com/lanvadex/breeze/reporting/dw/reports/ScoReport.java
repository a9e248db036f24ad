/*
 * Describes an SCO report as a star schema of one SCO fact table and one SCO-details dimension.
 * The dimension is joined on two columns at once, the SCO id and its version.
 * getAllColumnConditions builds a new list on every call, listing fact columns without joins and
 * dimension columns with both join conditions. It ends with two aggregates: a Max over the version
 * and a Sum of storage that needs the details join.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Max;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Reports follow a star schema pattern: one fact table joined to
 * the dimension tables it needs.
 */

public class ScoReport extends Report {
	private static final Logger logger = LogManager.getLogger(ScoReport.class);
	/*
	 * Table declarations, one for the FACT table and as many as necessary
	 * of the DIMENSION tables
	 */
	private Table scoFact = new Table(getTableNameForEnvironment("reporting_fact_scos"), 
									  "sco_fact");
	
	/**
	 * With materialized reporting tables off, the name passes through unchanged. With them on,
	 * "reporting_dim_sco_details" is lowercased, does not start with "reporting_view", and so has
	 * its first "reporting" replaced, giving "crs_reporting_table_dim_sco_details". The fact name
	 * becomes "crs_reporting_table_fact_scos" the same way.
	 */
	private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), 
  		                                          "sco_details");
	
	/*
	 * Join conditions between FACT table and the dimensions.
	 */
	private JoinCondition idCondition = new JoinCondition(
												new TableColumn(scoFact, "dim_sco_details_sco_id"),
												new TableColumn(scoDetailsDimension, "sco_id"));
	/**
	 * The version condition goes in the same list as the id condition, so a details row must match
	 * both the fact's sco id and its version. If details hold several versions of one sco_id, each
	 * fact row then meets only its own version.
	 */
	private JoinCondition versionCondition = new JoinCondition(
												new TableColumn(scoFact, "dim_sco_details_sco_version"),
												new TableColumn(scoDetailsDimension, "sco_version"));

	/**
	 * Returns the field instance, which is also the left-hand table of both join conditions.
	 */
	@Override
	public Table getFactTable() { return scoFact; }
	
	/*
	 * ColumnConditions for all columns in the report that represent columns in database tables.
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		// Built fresh on each call, in the order entries are added below.
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		List<Condition> detailsJoin = new ArrayList<Condition>();
		detailsJoin.add(idCondition);
		// One two-condition list instance is shared by every dimension column and by the storage
		// aggregate.
		detailsJoin.add(versionCondition);
		
		// SCO Summary Facts
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "dim_sco_details_sco_id")));		
		// Fact columns take no join list because they come from the fact table the report is built
		// on.
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "dim_sco_details_sco_version")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "max_retries")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "owner_user_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "disk_usage_kb")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "views")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "unique_viewers")));		
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "slides")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "questions")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "max_score")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "min_score")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "average_score")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "average_passing_score")));
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "average_failing_score")));			
		columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "account_id")));	
		
		// SCO Dimension
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), detailsJoin));
		// Every details column carries both conditions, so selecting any of them joins sco_details
		// on id and version together.
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_version"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_description"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "is_content"), detailsJoin));	
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "url"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "language"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_sco_id"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_link_sco_id"), detailsJoin));	
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_name"), detailsJoin));	
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_type"), detailsJoin));	
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_created"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_modified"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_start_date"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_end_date"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_start_date"), detailsJoin));		
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_end_date"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_tag_id"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), detailsJoin));		
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), detailsJoin));	
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "storage_bytes_kb"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "is_shared"), detailsJoin));
		// At this point the list holds 15 fact and 26 dimension entries.
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), detailsJoin));
		
		
		/*
		 * AGGREGATE Columns
		 * 
		 * Aggregation is pushed down into the database via SQL aggregate functions.
		 */				
		TableColumn versionColumn = new TableColumn(scoFact, "dim_sco_details_sco_version");
	    // Max over the fact's version column, aliased max_version; fact versions 1, 2 and 3 give
	    // 3. Here the aggregate flag is set on the ColumnConditions, not on the TableColumn.
	    versionColumn.addFunction(new Max());
	    versionColumn.setAlias("max_version");
	    ColumnConditions maxVersionColumnConditions = new ColumnConditions(versionColumn);
	    maxVersionColumnConditions.setAggregateColumn(true);
		columnConditions.add(maxVersionColumnConditions);
		
		// Sums storage from the dimension rather than the fact, so it must carry detailsJoin to
		// pull sco_details into the query; rows of 100 and 250 sum to 350.
		TableColumn aggregateStorageBytesColumn = new TableColumn(scoDetailsDimension, "storage_bytes_kb");
		aggregateStorageBytesColumn.addFunction(new Sum());	
		aggregateStorageBytesColumn.setAlias("aggregate_storage_bytes_kb");
		
		ColumnConditions aggregateStorageBytesColumnConditions = new ColumnConditions(aggregateStorageBytesColumn, detailsJoin);
		aggregateStorageBytesColumnConditions.setAggregateColumn(true);
		columnConditions.add(aggregateStorageBytesColumnConditions);
		
		// Holds 43 entries: 15 fact, 26 dimension and 2 aggregate.
		return columnConditions;
	}
}
