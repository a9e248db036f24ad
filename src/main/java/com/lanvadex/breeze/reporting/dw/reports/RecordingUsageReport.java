/*
 * Describes a recording-usage report as a star schema: one recording-usage fact table joined to
 * user, group and SCO-details dimensions, each through a single join on a shared key.
 * getAllColumnConditions builds a new list on every call. The list pairs each selectable column
 * with the join conditions it needs, so a dimension column comes with its own join. Fact columns
 * carry no join. Four aggregate entries at the end each pair an inner column with an outer select
 * column, and the outer column reaches the inner one by its alias rather than by table.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Max;
import com.lanvadex.breeze.reporting.dw.sqlengine.Min;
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

public class RecordingUsageReport extends SystemReport {
	private static final Logger logger = LogManager.getLogger(RecordingUsageReport.class);
	/*
	 * Table declarations, one for the FACT table and as many as necessary
	 * of the DIMENSION tables
	 */
	private Table recordingUsageFact = 
			new Table(getTableNameForEnvironment("reporting_view_recording_usage"), 
					  "recording_usage_fact");
	
	/**
	 * Each Table gets its physical name through getTableNameForEnvironment plus a short alias. The
	 * join conditions below hold these same instances. Field initializers run in textual order, so
	 * the tables must stay declared above the conditions that use them, or those conditions would
	 * be built with null tables.
	 */
	private Table scoDetailsDimension = 
			new Table(getTableNameForEnvironment("reporting_dim_sco_details"), 
	  		          "sco_details");
	
	private Table userDimension = 
			new Table(getTableNameForEnvironment("reporting_dim_users"), 
	          		  "users");
	
	private Table groupDimension =
			new Table(getTableNameForEnvironment("reporting_dim_user_groups"), 
					  "groups");
	
	/*
	 * Join conditions between FACT table and the dimensions.
	 */
	private JoinCondition userCondition = new JoinCondition(
												new TableColumn(recordingUsageFact, "dim_users_user_id"),
												new TableColumn(userDimension, "user_id"));
	
	/**
	 * Joins the fact's dim_users_user_id to groups.user_id, not to a group id, so group columns
	 * reach the fact through the same user key that the user dimension uses.
	 */
	private JoinCondition groupCondition = new JoinCondition(
												new TableColumn(recordingUsageFact, "dim_users_user_id"),
												new TableColumn(groupDimension, "user_id"));
	
	/**
	 * Joins on the fact's source_sco_id, not on the fact's own sco_id column listed below. SCO
	 * detail columns therefore come from the sco_details row whose sco_id equals source_sco_id.
	 */
	private JoinCondition scoIdCondition = new JoinCondition(
												new TableColumn(recordingUsageFact, "source_sco_id"),
												new TableColumn(scoDetailsDimension, "sco_id"));
	
	/**
	 * Returns the field instance itself, which is also the left-hand table of every join condition
	 * in this class.
	 */
	@Override
	public Table getFactTable() { return recordingUsageFact; }
	
	/*
	 * ColumnConditions for all columns in the report that represent columns in database tables.
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		// Built fresh on each call, in the order entries are added below.
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

		// One list instance is handed to every user-dimension column, so a change to it would
		// reach all of them at once; the group and SCO lists are shared the same way.
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);
		
		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);
		
		List<Condition> scoJoin = new ArrayList<Condition>();
		scoJoin.add(scoIdCondition);
		
		// Recording Usage Fact
		columnConditions.add(new ColumnConditions(new TableColumn(recordingUsageFact, "dim_users_user_id")));		
		// Fact columns take no join list because they come from the fact table the report is built
		// on.
		columnConditions.add(new ColumnConditions(new TableColumn(recordingUsageFact, "job_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(recordingUsageFact, "account_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(recordingUsageFact, "sco_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(recordingUsageFact, "date_created")));
		columnConditions.add(new ColumnConditions(new TableColumn(recordingUsageFact, "debit_minute")));
		columnConditions.add(new ColumnConditions(new TableColumn(recordingUsageFact, "credit_minute")));
		columnConditions.add(new ColumnConditions(new TableColumn(recordingUsageFact, "minutes_used")));
		columnConditions.add(new ColumnConditions(new TableColumn(recordingUsageFact, "job_status")));
		
		// User Dimension
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"), userJoin));
		// Every user column carries userJoin, so selecting any single one, such as login, needs
		// the users table joined on dim_users_user_id.
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "login"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "email"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_description"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_type"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "most_recent_session"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "session_status"), userJoin));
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
		// account_id is listed for the fact and for every dimension. Each entry is tied to its own
		// Table, so the column name alone does not tell them apart.
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "account_id"), userJoin));
		
		// Group Dimension
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
		// Group columns all take groupJoin, which joins through the user key, not through the user
		// dimension.
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));
				
		// SCO Dimension
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoJoin));
		// SCO columns all take scoJoin, which matches on sco_id alone, with no version condition.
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
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "storage_bytes_kb"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "owner_user_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), scoJoin));
			
		
		/*
		 * AGGREGATE Columns
		 * 
		 * Aggregation is pushed down into the database via SQL aggregate functions.
		 */				
		// Recording credit minutes consumed.
		TableColumn recordingCreditColumn = new TableColumn(recordingUsageFact, "minutes_used");
		// The inner column is itself a Sum of minutes_used. It is marked aggregate and aliased
		// back to minutes_used, which is the name the outer column below refers to.
		recordingCreditColumn.addFunction(new Sum());
		recordingCreditColumn.setAggregateColumn(true);
		recordingCreditColumn.setAlias("minutes_used");
		
		// The null table makes this column name the inner alias minutes_used rather than a table
		// column. It applies Sum and then IsNull, and is aliased aggregate_minutes_used.
		TableColumn outerRecordingCreditColumn = new TableColumn(null, "minutes_used");
		outerRecordingCreditColumn.addFunction(new Sum());
		outerRecordingCreditColumn.addFunction(new IsNull());
		outerRecordingCreditColumn.setAlias("aggregate_minutes_used");
		outerRecordingCreditColumn.setAggregateColumn(true);
		
		ColumnConditions recordingCreditColumnConditions = new ColumnConditions(recordingCreditColumn);
		recordingCreditColumnConditions.setOuterSelectColumn(outerRecordingCreditColumn);
		// All four aggregate entries set this to false and attach their own outer select column.
		recordingCreditColumnConditions.setColumnInOuterSelect(false);
		
		columnConditions.add(recordingCreditColumnConditions);
		
		// Number of jobs submitted.
		TableColumn innerRecordingJobsColumn = new TableColumn(recordingUsageFact, "job_id");		
		// Unlike minutes_used, the inner job_id column gets no function and no aggregate flag;
		// only the outer column counts it, by the alias recording_jobs.
		innerRecordingJobsColumn.setAlias("recording_jobs");
			
		TableColumn recordingJobsColumn = new TableColumn(null, "recording_jobs");
		// Count then IsNull, the same pair of functions as the minutes total but with Count in
		// place of Sum.
		recordingJobsColumn.addFunction(new Count());
		recordingJobsColumn.addFunction(new IsNull());
		recordingJobsColumn.setAlias("aggregate_recording_jobs");
		recordingJobsColumn.setAggregateColumn(true);
		
		ColumnConditions recordingJobsColumnConditions = new ColumnConditions(innerRecordingJobsColumn);
		recordingJobsColumnConditions.setOuterSelectColumn(recordingJobsColumn);
		recordingJobsColumnConditions.setColumnInOuterSelect(false);
		
		columnConditions.add(recordingJobsColumnConditions);
					
		// Date of the first submission.
		TableColumn innerFirstSubmissionColumn = new TableColumn(recordingUsageFact, "date_created");		
		// date_created is used twice under different aliases, so the same column feeds both the
		// earliest-date and the latest-date entries.
		innerFirstSubmissionColumn.setAlias("date_first_submission");
				     
		TableColumn firstSubmissionColumn = new TableColumn(null, "date_first_submission");
		// For created times t1 < t2 < t3, Min returns t1 and the Max below returns t3. Neither
		// date entry adds IsNull.
		firstSubmissionColumn.addFunction(new Min());
		firstSubmissionColumn.setAlias("aggregate_first_submission");
		firstSubmissionColumn.setAggregateColumn(true);
		
		ColumnConditions firstSubmissionColumnConditions = new ColumnConditions(innerFirstSubmissionColumn);
		firstSubmissionColumnConditions.setOuterSelectColumn(firstSubmissionColumn);
		firstSubmissionColumnConditions.setColumnInOuterSelect(false);
		
		columnConditions.add(firstSubmissionColumnConditions);
		
		// Date of the last submission.
		TableColumn innerLastSubmissionColumn = new TableColumn(recordingUsageFact, "date_created");		
		innerLastSubmissionColumn.setAlias("date_last_submission");
				     
		TableColumn lastSubmissionColumn = new TableColumn(null, "date_last_submission");
		// Max over the second alias, date_last_submission, gives the latest date_created.
		lastSubmissionColumn.addFunction(new Max());
		lastSubmissionColumn.setAlias("aggregate_last_submission");
		lastSubmissionColumn.setAggregateColumn(true);
		
		ColumnConditions lastSubmissionColumnConditions = new ColumnConditions(innerLastSubmissionColumn);
		lastSubmissionColumnConditions.setOuterSelectColumn(lastSubmissionColumn);
		lastSubmissionColumnConditions.setColumnInOuterSelect(false);
		
		columnConditions.add(lastSubmissionColumnConditions);
		
		// Holds 61 entries: 9 fact, 22 user, 4 group, 22 SCO and 4 aggregate.
		return columnConditions;
	}
}
