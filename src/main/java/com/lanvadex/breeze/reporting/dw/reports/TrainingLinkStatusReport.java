/*
 * Builds the catalogue of selectable columns for a report on training link status. It is centred
 * on one fact table and reaches three dimension tables (SCO details, users, groups) through join
 * conditions kept in fields. Plain fact columns carry no join list. Each dimension column carries
 * the join list needed to reach its table. Computed columns (status counts, score averages, latest
 * activity, percentage complete, latest SCO version) are marked aggregate and name the plain
 * columns they depend on. getFactTable and getAllColumnConditions both work from the same Table
 * instances, so every column and join refers to identical objects.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.AdhocColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.Avg;
import com.lanvadex.breeze.reporting.dw.sqlengine.CaseStatementColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.ElseClause;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Max;
import com.lanvadex.breeze.reporting.dw.sqlengine.Select;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.WhenClause;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Training Link Status Report: course results, status and progression for training links.
 */
public class TrainingLinkStatusReport extends TrainingReport {

	private static final Logger logger = LogManager.getLogger(TrainingLinkStatusReport.class);
	
	/**
	 * The table name is resolved through the inherited getTableNameForEnvironment. The second
	 * argument gives this instance its own name, so the same physical table can appear again under
	 * a different name, as the inner version select does for the SCO table.
	 */
	private Table traningLinkStatusFact = new Table(getTableNameForEnvironment("reporting_view_training_link_status"), "training_status_fact");
	private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");

	/**
	 * SCO details are matched on both id and version. Each fact row therefore meets the details
	 * row for the version stored on it, rather than one row per version of that SCO.
	 */
	private JoinCondition scoIdCondition =  new JoinCondition(new TableColumn(traningLinkStatusFact, "dim_sco_details_sco_id"), new TableColumn(scoDetailsDimension, "sco_id"));
	private JoinCondition scoVersionCondition =  new JoinCondition(new TableColumn(traningLinkStatusFact, "dim_sco_details_sco_version"), new TableColumn(scoDetailsDimension, "sco_version"));
	private JoinCondition userCondition = new JoinCondition(new TableColumn(traningLinkStatusFact, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
	/**
	 * Groups are keyed on the same fact column as users, dim_users_user_id, and user_id is the
	 * only column compared.
	 */
	private JoinCondition groupCondition = new JoinCondition(new TableColumn(traningLinkStatusFact, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));

	/**
	 * Returns the same instance the join conditions and every fact column are built on, so
	 * references to the fact table line up with one another.
	 */
	@Override
	public Table getFactTable() {
		return traningLinkStatusFact;
	}
	
	/**
	 * Each call builds a new list of new ColumnConditions, while the Table and JoinCondition
	 * objects in the fields are shared by all calls. The list falls into five groups in order:
	 * plain fact columns, SCO columns, user columns, group columns, then aggregate and
	 * inner-select columns.
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

		// This one list holds both SCO conditions and is shared by every SCO column. A SCO column
		// therefore always brings in the id-and-version join as a whole.
		List<Condition> scoJoin = new ArrayList<Condition>();
		scoJoin.add(scoIdCondition);
		scoJoin.add(scoVersionCondition);

		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);
		
		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);
	
		// Populate Columns for Training Link Status Fact Table
		
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "dim_sco_details_sco_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "dim_sco_details_sco_version")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "parent_sco_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "transcript_sco_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "version_accessed")));

		// Held in a variable because the status counts and the percentage name it as a dependent
		// column.
		ColumnConditions userIdColumn = new ColumnConditions(new TableColumn(traningLinkStatusFact, "dim_users_user_id"));
		columnConditions.add(	userIdColumn);
		
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "current_status")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "last_activity_date")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "certificate_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "score")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "average_score")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "attempt_number")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "enrolled_status")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "date_enrolled")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "date_unenrolled")));
		columnConditions.add(new ColumnConditions(new TableColumn(traningLinkStatusFact, "account_id")));
				
		// Populate Columns for SCO Details Dimension Table.

		ColumnConditions scoIdColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoJoin); 
		// scoIdColumn is kept because almost every computed column below names it as a dependency,
		// which ties those columns to the SCO join.
		columnConditions.add(scoIdColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_version"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_description"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_int_type"), scoJoin));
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
		
		// Kept because the two score averages compare score with passing_score, a column of the
		// SCO table, so they name this column as a dependency.
		ColumnConditions passingScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), scoJoin); 
		columnConditions.add(passingScoreColumn);
		
		ColumnConditions maxPossibleScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), scoJoin);
		columnConditions.add(maxPossibleScoreColumn);
		
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_sco_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), scoJoin));
	
		// Populate Columns for User Dimension Table. 
		
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_id"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "login"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "first_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "last_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "email"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_description"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "user_type"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, "disabled"), userJoin));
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
		
		// Populate Columns for Group Dimension. 
		
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
		// Group columns reach the group table through groupJoin only; they do not use the SCO or
		// user joins.
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));
		
		// Populate Non-Dimension or Aggregate Columns for Training Report
		
		// Number of Passed users for User and SCO
		ColumnConditions passedStatusColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, "current_status"));
		// This pattern repeats for the five status counts. The base entry is the fact's
		// current_status, with user id and SCO id as dependencies. The output column is a CASE
		// that maps one status to 1 and anything else to 0. Sum and then IsNull are added to it,
		// and it is aliased and marked aggregate. Example: the statuses passed, failed and passed
		// give 1, 0 and 1, so number_passed is 2.
		passedStatusColumnConditions.addDependentColumn(userIdColumn);
		passedStatusColumnConditions.addDependentColumn(scoIdColumn);
		// With a column name given, each WHEN value is a literal compared with current_status. The
		// literal includes the quotes and braces, so only a stored value of exactly '{passed}'
		// counts. The score averages below pass an empty name and write full conditions instead.
		CaseStatementColumn numberPassedCase = new CaseStatementColumn("current_status", null);
		numberPassedCase.addWhenClause(new WhenClause("'{passed}'", "1"));
		numberPassedCase.setElseClause(new ElseClause("0"));

		// No table is given because the value is an expression and not a stored column.
		TableColumn numberPassedColumn = new TableColumn(null, numberPassedCase);
		numberPassedColumn.addFunction(new Sum());
		numberPassedColumn.addFunction(new IsNull());
		numberPassedColumn.setAlias("number_passed");
		numberPassedColumn.setAggregateColumn(true);

		passedStatusColumnConditions.setOuterSelectColumn(numberPassedColumn);
		// The raw current_status entry is flagged as not in the outer select, so the aliased
		// aggregate set just above is the output for this entry.
		passedStatusColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(passedStatusColumnConditions);
		
		// Number of Failed users for User and SCO
		ColumnConditions failedStatusColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, "current_status"));
		failedStatusColumnConditions.addDependentColumn(userIdColumn);
		failedStatusColumnConditions.addDependentColumn(scoIdColumn);
		CaseStatementColumn numberFailedCase = new CaseStatementColumn("current_status", null);
		// Same shape as the passed count; only rows whose status is '{failed}' add 1.
		numberFailedCase.addWhenClause(new WhenClause("'{failed}'", "1"));
		numberFailedCase.setElseClause(new ElseClause("0"));

		TableColumn numberFailedColumn = new TableColumn(null, numberFailedCase);
		numberFailedColumn.addFunction(new Sum());
		numberFailedColumn.addFunction(new IsNull());
		numberFailedColumn.setAlias("number_failed");
		numberFailedColumn.setAggregateColumn(true);

		failedStatusColumnConditions.setOuterSelectColumn(numberFailedColumn);
		failedStatusColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(failedStatusColumnConditions);
		
		// Number of Not-Taken Users for User and SCO
		ColumnConditions notTakenStatusColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, "current_status"));
		notTakenStatusColumnConditions.addDependentColumn(userIdColumn);
		notTakenStatusColumnConditions.addDependentColumn(scoIdColumn);
		CaseStatementColumn numberNotTakenCase = new CaseStatementColumn("current_status", null);
		// '{not-taken}' rows add 1. The percentage below still counts these rows in its
		// denominator.
		numberNotTakenCase.addWhenClause(new WhenClause("'{not-taken}'", "1"));
		numberNotTakenCase.setElseClause(new ElseClause("0"));
		
		TableColumn numberNotTakenColumn = new TableColumn(null, numberNotTakenCase);
		numberNotTakenColumn.addFunction(new Sum());
		numberNotTakenColumn.addFunction(new IsNull());
		numberNotTakenColumn.setAlias("number_not_taken");
		numberNotTakenColumn.setAggregateColumn(true);
		
		notTakenStatusColumnConditions.setOuterSelectColumn(numberNotTakenColumn);
		notTakenStatusColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(notTakenStatusColumnConditions);
		
		// Number of Completed users for User and SCO
		ColumnConditions completeStatusColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, "current_status"));
		completeStatusColumnConditions.addDependentColumn(userIdColumn);
		completeStatusColumnConditions.addDependentColumn(scoIdColumn);
		CaseStatementColumn numberCompleteCase = new CaseStatementColumn("current_status", null);
		// Counts '{complete}' only. Passed and failed rows are not included here, although the
		// percentage treats them as done.
		numberCompleteCase.addWhenClause(new WhenClause("'{complete}'", "1"));
		numberCompleteCase.setElseClause(new ElseClause("0"));

		TableColumn numberCompleteColumn = new TableColumn(null, numberCompleteCase);
		numberCompleteColumn.addFunction(new Sum());
		numberCompleteColumn.addFunction(new IsNull());
		numberCompleteColumn.setAlias("number_complete");
		numberCompleteColumn.setAggregateColumn(true);

		completeStatusColumnConditions.setOuterSelectColumn(numberCompleteColumn);
		completeStatusColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(completeStatusColumnConditions);

		// Number of Incompleted users for User and SCO
		ColumnConditions inCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, "current_status"));
		inCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
		inCompleteStatusColumnConditions.addDependentColumn(scoIdColumn);
		CaseStatementColumn numberIncompleteCase = new CaseStatementColumn("current_status", null);
		// The literal compared is '{in-progress}', while the output alias is number_incomplete.
		// Rows with that status feed this count.
		numberIncompleteCase.addWhenClause(new WhenClause("'{in-progress}'", "1"));
		numberIncompleteCase.setElseClause(new ElseClause("0"));

		TableColumn numberIncompleteColumn = new TableColumn(null, numberIncompleteCase);
		numberIncompleteColumn.addFunction(new Sum());
		numberIncompleteColumn.addFunction(new IsNull());
		numberIncompleteColumn.setAlias("number_incomplete");
		numberIncompleteColumn.setAggregateColumn(true);

		inCompleteStatusColumnConditions.setOuterSelectColumn(numberIncompleteColumn);
		inCompleteStatusColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(inCompleteStatusColumnConditions);
		
		// Number of Enrolled users for User and SCO
		ColumnConditions enrolledStatusColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, "current_status"));
		enrolledStatusColumnConditions.addDependentColumn(userIdColumn);
		enrolledStatusColumnConditions.addDependentColumn(scoIdColumn);
		// Sums the constant 1, so the value is the number of rows in the group whatever their
		// status. Five rows for one user and SCO give number_enrolled 5. current_status is only
		// the base entry and is not read by this expression.
		TableColumn numberEnrolledColumn = new TableColumn(null, "1");
		numberEnrolledColumn.addFunction(new Sum());
		numberEnrolledColumn.addFunction(new IsNull());
		numberEnrolledColumn.setAlias("number_enrolled");
		numberEnrolledColumn.setAggregateColumn(true);

		enrolledStatusColumnConditions.setOuterSelectColumn(numberEnrolledColumn);
		enrolledStatusColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(enrolledStatusColumnConditions);
		
		// Average Passing Score for User and SCO
		ColumnConditions avgPassingScoreColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, "score"));
		// Depends on passingScoreColumn and scoIdColumn but not on the user id. The SCO join is
		// what makes passing_score available to the CASE condition.
		avgPassingScoreColumnConditions.addDependentColumn(passingScoreColumn);
		avgPassingScoreColumnConditions.addDependentColumn(scoIdColumn);
		CaseStatementColumn avgPassingScoreCase = new CaseStatementColumn("", null);
		// The empty column name makes the WHEN a complete condition. Scores equal to the passing
		// score count as passing. ELSE NULL keeps other rows out of AVG, which ignores NULLs.
		// Example: scores 80, 60 and 90 with passing_score 70 give 80, NULL and 90, so the average
		// is 85.
		avgPassingScoreCase.addWhenClause(new WhenClause("score >= passing_score", "score"));
		avgPassingScoreCase.setElseClause(new ElseClause("NULL"));

		TableColumn avgPassingScoreColumn = new TableColumn(null, avgPassingScoreCase);
		avgPassingScoreColumn.addFunction(new Avg());
		avgPassingScoreColumn.addFunction(new IsNull());
		avgPassingScoreColumn.setAlias("average_passing_score");
		avgPassingScoreColumn.setAggregateColumn(true);

		avgPassingScoreColumnConditions.setOuterSelectColumn(avgPassingScoreColumn);
		avgPassingScoreColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(avgPassingScoreColumnConditions);
		
		// Average Failing Score for User and SCO
		ColumnConditions avgFailingScoreColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, "score"));
		avgFailingScoreColumnConditions.addDependentColumn(passingScoreColumn);
		avgFailingScoreColumnConditions.addDependentColumn(scoIdColumn);
		CaseStatementColumn avgFailingScoreCase = new CaseStatementColumn("", null);
		// Strictly less than, so each row where both values are non-null falls in exactly one of
		// the two averages. In the example above this gives 60. A row where score or passing_score
		// is NULL makes the comparison unknown, takes ELSE NULL, and falls in neither average.
		avgFailingScoreCase.addWhenClause(new WhenClause("score < passing_score", "score"));
		avgFailingScoreCase.setElseClause(new ElseClause("NULL"));
		
		TableColumn avgFailingScoreColumn = new TableColumn(null, avgFailingScoreCase);
		avgFailingScoreColumn.addFunction(new Avg());
		avgFailingScoreColumn.addFunction(new IsNull());
		avgFailingScoreColumn.setAlias("average_failing_score");
		avgFailingScoreColumn.setAggregateColumn(true);

		avgFailingScoreColumnConditions.setOuterSelectColumn(avgFailingScoreColumn);
		avgFailingScoreColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(avgFailingScoreColumnConditions);
		
		// Aggregate Average Score
		ColumnConditions avgScoreColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, "average_score"));

		// Averages the stored per-row average_score values, so each row carries equal weight
		// whatever its attempt count. For example, rows with 90 and 70 give 80. No dependent
		// columns are named, so this entry needs no join.
		TableColumn aggAvgScoreColumn = new TableColumn(null, "average_score");
		aggAvgScoreColumn.addFunction(new Avg());
		aggAvgScoreColumn.addFunction(new IsNull());
		aggAvgScoreColumn.setAlias("aggregate_average_score");
		aggAvgScoreColumn.setAggregateColumn(true);

		avgScoreColumnConditions.setOuterSelectColumn(aggAvgScoreColumn);
		avgScoreColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(avgScoreColumnConditions);
		
		// Aggregate Last Activity Date
		ColumnConditions lastActivityColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, "last_activity_date"));

		TableColumn aggLastActivityColumn = new TableColumn(null, "last_activity_date");
		// The latest activity date in the group. Unlike the sums and averages, no IsNull is added
		// after Max.
		aggLastActivityColumn.addFunction(new Max());
		aggLastActivityColumn.setAlias("aggregate_last_activity_date");
		aggLastActivityColumn.setAggregateColumn(true);

		lastActivityColumnConditions.setOuterSelectColumn(aggLastActivityColumn);
		lastActivityColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(lastActivityColumnConditions);

		// Percentage Completed for User and SCO
		ColumnConditions percentageCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, "current_status"));
		percentageCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
		percentageCompleteStatusColumnConditions.addDependentColumn(scoIdColumn);
		
		// Counts rows with status complete, passed or failed as done. It multiplies that count by
		// 100 and divides it as a float by SUM(1), the row count, then rounds to two places.
		// Example: the rows complete, passed, in-progress and not-taken give 2*100/4 = 50. One
		// done row out of three gives 33.33. The status literals are written out here and must
		// keep the same form as those in the CASE clauses above.
		String percentageCompleteExpression = "ROUND(CAST((SUM(CASE WHEN current_status IN ('{complete}', '{passed}', '{failed}') THEN 1 ELSE 0 END) * 100) AS FLOAT)/ (CAST(SUM(1) AS FLOAT)), 2)";
		AdhocColumn percentageColumn = new AdhocColumn(percentageCompleteExpression, "percentage_complete");
		
		TableColumn percentageTableColumn = new TableColumn(null, percentageColumn);
		// The aggregation is already inside the SQL text, so only the aggregate flag is set and no
		// Sum or IsNull is added.
		percentageTableColumn.setAggregateColumn(true);

		percentageCompleteStatusColumnConditions.setOuterSelectColumn(percentageTableColumn);
		percentageCompleteStatusColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(percentageCompleteStatusColumnConditions);

		// Latest version of each SCO, as an inner select
		Table innerScoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "inner_sco_details");
		// Selects from a second, separately named instance of the SCO table. This lets the
		// subquery compare its own rows with the outer sco_details rows.
		Select versionSelect = new Select(innerScoDetailsDimension);
		TableColumn versionColumn = new TableColumn(innerScoDetailsDimension, "sco_version");
		// MAX over sco_version gives the highest version number. Versions 1, 2 and 3 of one SCO
		// yield 3.
		versionColumn.addFunction(new Max());
		
		versionSelect.addColumn(versionColumn);
		// Links the inner rows to the outer sco_details row by sco_id alone, so the maximum is
		// taken over all versions of the current SCO.
		versionSelect.addJoin(innerScoDetailsDimension, "sco_id", scoDetailsDimension, "sco_id");
		versionSelect.setInnerSelect(true);
		versionSelect.setName("active_version");
		
		// Here the subquery, named active_version, is the column's value. The aggregate flag is
		// set on the ColumnConditions itself, and the scoIdColumn dependency brings in the SCO
		// join that the subquery's link refers to.
		ColumnConditions versionColumnConditions = new ColumnConditions(new TableColumn(traningLinkStatusFact, versionSelect));
		versionColumnConditions.setAggregateColumn(true);
		versionColumnConditions.addDependentColumn(scoIdColumn);
		columnConditions.add(versionColumnConditions);

		// Plain fact columns come first, then the dimension and computed entries. Dependent
		// columns are held as references to the same objects that appear in this list.
		return columnConditions;
	}
	
}
