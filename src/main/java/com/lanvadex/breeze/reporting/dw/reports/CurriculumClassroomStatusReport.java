/*
 * Describes a report over a classroom-status view for the reporting SQL engine: which tables it
 * reads, how they join, and which columns can be selected. The fields resolve four table names for
 * the current environment and build join conditions from the fact table's key columns to three
 * dimension tables. getFactTable exposes the main table. getAllColumnConditions builds a new list
 * on each call, holding plain fact columns, dimension columns paired with their join lists, and
 * aggregate entries that define counts, averages, a percentage and a subquery in the outer select.
 * The JoinCondition and Table fields are shared by every list it returns.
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

/**
 * Domain object representing a Curriculum classroom status report
 */
public class CurriculumClassroomStatusReport extends TrainingReport {
	
	// --------------------------------------------------------------- Constants
	private static final Logger logger = LogManager.getLogger(CurriculumClassroomStatusReport.class);
	
	// ------------------------------------------------- Private reference data
	private Table classroomStatusFact = new Table(getTableNameForEnvironment("reporting_view_curriculum_classroom_status"), "classroom_status_fact");
	/**
	 * Each Table pairs a name resolved for the environment with an alias. The alias is the prefix
	 * that distinguishes these references from the second reference to the same physical table
	 * built for the active-version subquery.
	 */
	private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");

	/**
	 * Fact rows point to one sco_id and sco_version pair. Both this condition and
	 * scoVersionCondition go into the same join list, because joining on the id alone could match
	 * several version rows for that id.
	 */
	private JoinCondition scoIdCondition = new JoinCondition(new TableColumn(classroomStatusFact, "dim_sco_details_sco_id"), 
															 new TableColumn(scoDetailsDimension, "sco_id"));
	
	private JoinCondition scoVersionCondition = new JoinCondition(new TableColumn(classroomStatusFact, "dim_sco_details_sco_version"), 
																  new TableColumn(scoDetailsDimension, "sco_version"));
	
	/**
	 * Joins the fact table's user key to the user dimension on user_id. Only this one condition is
	 * used, so the user dimension is matched by id alone.
	 */
	private JoinCondition userCondition = new JoinCondition(new TableColumn(classroomStatusFact, "dim_users_user_id"), 
															new TableColumn(userDimension, "user_id"));

	/**
	 * Uses the same fact column as userCondition, but joins the group dimension. If the group
	 * dimension holds more than one row for a user_id, the join repeats the fact row once for each
	 * of them.
	 */
	private JoinCondition groupCondition = new JoinCondition(new TableColumn(classroomStatusFact, "dim_users_user_id"), 
															 new TableColumn(groupDimension, "user_id"));

	
	// ------------------------------------------------------------- Public API
	
	/**
	 * Returns the fact table used for this report
	 * 
	 * @return the main table of the report
	 */
	public Table getFactTable() {
		// Returns the same instance that the join conditions and column entries reference, not a
		// copy.
		return classroomStatusFact;
	}

	/**
	 * Returns a list of all of the column conditions that should be used for the
	 * columns in this report.  This should include columns listed in the report
	 * as well as any columns that might be needed by the constraints on the report
	 * 
	 * @return List<ColumnConditions> the column conditions
	 */
	public List<ColumnConditions> getAllColumnConditions() {
		// The entries keep the order in which they are added: plain fact columns, then dimension
		// columns with their join lists, then the aggregate entries that define outer-select
		// expressions.
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		
		// Create the join conditions needed to add the generic columns
		List<Condition> scoJoin = new ArrayList<Condition>();
		// The two conditions travel together in one list, so every sco detail column is joined on
		// the full id-and-version pair.
		scoJoin.add(scoIdCondition);
		scoJoin.add(scoVersionCondition);
		
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);
		
		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);
		
		// Add the basic columns with no conditions
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "curriculum_id")));
		// The fact columns that hold the join keys are themselves selectable, with no join
		// attached, so a report can show them without touching a dimension.
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "dim_sco_details_sco_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "dim_sco_details_sco_version")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "version_accessed")));
		// Held in a variable because most of the status aggregates below and the percentage entry
		// register it as a dependent column.
		ColumnConditions userIdColumn = new ColumnConditions(new TableColumn(classroomStatusFact, "dim_users_user_id"));
		columnConditions.add(userIdColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "current_status")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "last_activity_date")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "certificate_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "score")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "average_score")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "attempt_number")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "enrolled_status")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "date_enrolled")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "date_unenrolled")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomStatusFact, "account_id")));
		
		
		// Add the columns that might belong to a dimension multiple times, add them once with a join condition
		ColumnConditions scoIdColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoJoin);
		// Held in a variable because nearly every aggregate entry below, including the
		// active-version subquery, registers it as a dependent column.
		columnConditions.add(scoIdColumn);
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
		// Held in a variable because the average passing and failing score entries depend on it.
		// Their CASE text compares against passing_score by its bare name.
		ColumnConditions passingScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), scoJoin);
		columnConditions.add(passingScoreColumn);
		ColumnConditions maxPossibleScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), scoJoin);
		columnConditions.add(maxPossibleScoreColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_sco_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), scoJoin));		
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), scoJoin));
        
		// Every user dimension column carries the single-condition userJoin list, unlike the sco
		// columns, which need two conditions.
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
    	
    	// Group columns carry groupJoin, which keys on the same fact user column as userJoin but
    	// targets the group dimension alias.
    	columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
    	columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
    	columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
    	columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));
    	    	    	
    	// This column is used for the passed instance count aggregate column
        ColumnConditions passedStatusColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, "current_status"));
        passedStatusColumnConditions.addDependentColumn(userIdColumn);
        passedStatusColumnConditions.addDependentColumn(scoIdColumn);
        // The CASE subject is given here and the WhenClause holds only the value to match. The
        // score averages further down instead pass an empty subject and put a full comparison in
        // the WhenClause.
        CaseStatementColumn numberPassedCase = new CaseStatementColumn("current_status", null);
        numberPassedCase.addWhenClause(new WhenClause("'{passed}'", "1"));
        numberPassedCase.setElseClause(new ElseClause("0"));                            
        // Built with a null table because it is an expression over current_status, not a column
        // read from one of the four Table fields.
        TableColumn numberPassedColumn = new TableColumn(null, numberPassedCase);
        // Sum is added before IsNull. Each count and average column in this method adds its
        // functions in that same order.
        numberPassedColumn.addFunction(new Sum());
        numberPassedColumn.addFunction(new IsNull());
        numberPassedColumn.setAlias("number_passed");
        numberPassedColumn.setAggregateColumn(true);
        passedStatusColumnConditions.setOuterSelectColumn(numberPassedColumn);
        // Each aggregate entry in this method passes false here after setting an outer-select
        // column. None of the plain entries above call either method.
        passedStatusColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(passedStatusColumnConditions);
        
        // This column is used for the failed instance count column
        ColumnConditions failedStatusColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, "current_status"));
        failedStatusColumnConditions.addDependentColumn(userIdColumn);
        failedStatusColumnConditions.addDependentColumn(scoIdColumn);
        CaseStatementColumn numberFailedCase = new CaseStatementColumn("current_status", null);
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
        
        // This column is used for the not taken instance count aggregate column
        ColumnConditions notTakenStatusColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, "current_status"));
        notTakenStatusColumnConditions.addDependentColumn(userIdColumn);
        notTakenStatusColumnConditions.addDependentColumn(scoIdColumn);
        CaseStatementColumn numberNotTakenCase = new CaseStatementColumn("current_status", null);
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
        
        // This column is used for the complete instance count column
        ColumnConditions completeStatusColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, "current_status"));
        completeStatusColumnConditions.addDependentColumn(userIdColumn);
        completeStatusColumnConditions.addDependentColumn(scoIdColumn);
        CaseStatementColumn numberCompleteCase = new CaseStatementColumn("current_status", null);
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
        
        // This column is used for the incomplete instance count column
        ColumnConditions inCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, "current_status"));
        inCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
        inCompleteStatusColumnConditions.addDependentColumn(scoIdColumn);
        CaseStatementColumn numberIncompleteCase = new CaseStatementColumn("current_status", null);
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
        
        // This column is used for the number enrolled column
        ColumnConditions enrolledStatusColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, "current_status"));
        enrolledStatusColumnConditions.addDependentColumn(userIdColumn);
        enrolledStatusColumnConditions.addDependentColumn(scoIdColumn);
        // Sums the literal 1, so every row in a group counts whatever its status. Five rows give
        // 5, which equals the sum of the five status counts only when every row holds one of their
        // literals.
        TableColumn numberEnrolledColumn = new TableColumn(null, "1");
        numberEnrolledColumn.addFunction(new Sum());
        numberEnrolledColumn.addFunction(new IsNull());
        numberEnrolledColumn.setAlias("number_enrolled");
        numberEnrolledColumn.setAggregateColumn(true);
        enrolledStatusColumnConditions.setOuterSelectColumn(numberEnrolledColumn);
        enrolledStatusColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(enrolledStatusColumnConditions);
        
        // This column is used for the average passing score column
        ColumnConditions avgPassingScoreColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, "score"));
        avgPassingScoreColumnConditions.addDependentColumn(passingScoreColumn);
        avgPassingScoreColumnConditions.addDependentColumn(scoIdColumn);
        CaseStatementColumn avgPassingScoreCase = new CaseStatementColumn("", null);
        // A row contributes its score only when score >= passing_score; otherwise it contributes
        // NULL, which SQL AVG skips. With scores 80, 60 and 90 against a passing score of 70, this
        // gives (80+90)/2 = 85. A NULL score or NULL passing_score makes the comparison not true,
        // so that row is left out of both this average and the failing one.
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
        
        // This column is used for the average failing score column
        ColumnConditions avgFailingScoreColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, "score"));
        avgFailingScoreColumnConditions.addDependentColumn(passingScoreColumn);
        avgFailingScoreColumnConditions.addDependentColumn(scoIdColumn);
        CaseStatementColumn avgFailingScoreCase = new CaseStatementColumn("", null);
        // The mirror of the passing case, using strict <. A score equal to passing_score therefore
        // lands in the passing average only. With the same scores 80, 60 and 90 and a passing
        // score of 70, this gives 60.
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
        
        // This column is used for the aggregate average score column
        ColumnConditions avgScoreColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, "average_score"));
        // Averages the per-row average_score values, so each row weighs the same whatever lies
        // behind its own average. Rows holding 80 and 60 give 70.
        TableColumn aggAvgScoreColumn = new TableColumn(null, "average_score");
        aggAvgScoreColumn.addFunction(new Avg());
        aggAvgScoreColumn.addFunction(new IsNull());
        aggAvgScoreColumn.setAlias("aggregate_average_score");
        aggAvgScoreColumn.setAggregateColumn(true);
        avgScoreColumnConditions.setOuterSelectColumn(aggAvgScoreColumn);
        avgScoreColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(avgScoreColumnConditions);
        
        // This column is used for the last activity date column
        ColumnConditions lastActivityColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, "last_activity_date"));
        // Takes the latest date in each group. Unlike the count and average columns, no IsNull is
        // added, and in SQL the MAX of only NULL values is NULL.
        TableColumn aggLastActivityColumn = new TableColumn(null, "last_activity_date");
        aggLastActivityColumn.addFunction(new Max());
        aggLastActivityColumn.setAlias("aggregate_last_activity_date");
        aggLastActivityColumn.setAggregateColumn(true);
        lastActivityColumnConditions.setOuterSelectColumn(aggLastActivityColumn);
        lastActivityColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(lastActivityColumnConditions);
        
        // This column is used for the complete percentage aggregate column
        ColumnConditions percentageCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, "current_status"));
        percentageCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
        percentageCompleteStatusColumnConditions.addDependentColumn(scoIdColumn);
        // Counts rows whose status is any of three literals, multiplies by 100, and divides by
        // SUM(1), the row count. Both sides are cast to FLOAT so the division does not truncate,
        // and the result is rounded to 2 places. With 3 matching rows out of 7 this gives 300/7 =
        // 42.857..., rounded to 42.86.
        String percentageCompleteExpression = "ROUND(CAST((SUM(CASE WHEN current_status IN ('{complete}', '{passed}', '{failed}') THEN 1 ELSE 0 END) * 100)" +
        										" AS FLOAT)/" +
        										" (CAST(SUM(1) AS FLOAT))" +
        									", 2)";
        // An AdhocColumn carries the raw SQL text and its alias as written. No Sum or IsNull is
        // added, because the expression already contains its own aggregates.
        AdhocColumn percentageColumn = new AdhocColumn(percentageCompleteExpression, "percentage_complete");
        TableColumn percentageTableColumn = new TableColumn(null, percentageColumn);
        // Marked as an aggregate on the TableColumn, the same way as the counts, so it is treated
        // like them even though no function objects are attached.
        percentageTableColumn.setAggregateColumn(true);
        percentageCompleteStatusColumnConditions.setOuterSelectColumn(percentageTableColumn);
        percentageCompleteStatusColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(percentageCompleteStatusColumnConditions);
        
        // This column is used for the active version column
        Table innerScoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "inner_sco_details");
        // The subquery selects MAX(sco_version) from the inner alias. For an id whose dimension
        // rows hold versions 1, 2 and 3, it yields 3.
        Select versionSelect = new Select(innerScoDetailsDimension);
        TableColumn versionColumn = new TableColumn(innerScoDetailsDimension, "sco_version");
        versionColumn.addFunction(new Max());
        versionSelect.addColumn(versionColumn);
        // Correlates the subquery by matching the inner sco_id to the outer sco_details sco_id.
        // This is why the version is computed per sco rather than over the whole table.
        versionSelect.addJoin(innerScoDetailsDimension, "sco_id", scoDetailsDimension, "sco_id");
        // Flagged as an inner select and named active_version, the name the result is given.
        versionSelect.setInnerSelect(true);
        versionSelect.setName("active_version");
        // Wraps the subquery in a TableColumn tied to the fact table. Here the aggregate flag is
        // set on the ColumnConditions itself, not on a TableColumn as in the entries above.
        ColumnConditions versionColumnConditions = new ColumnConditions(new TableColumn(classroomStatusFact, versionSelect));
        versionColumnConditions.setAggregateColumn(true);
        // The subquery refers to the sco_details alias, and scoIdColumn is the entry that carries
        // scoJoin to that alias. This is the only dependency registered for this entry.
        versionColumnConditions.addDependentColumn(scoIdColumn);
        columnConditions.add(versionColumnConditions);
        
		
		// return the columns
		return columnConditions;
	}
	
}
