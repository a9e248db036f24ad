/*
 * Builds the column catalogue for a classroom course status report, whose fact table holds course
 * status rows and is joined to sco details, user and group dimension tables. The Table and
 * JoinCondition fields are built once per instance, and every entry that getAllColumnConditions
 * returns refers to them. That method returns a new list on each call. The list holds plain fact
 * columns with no join, dimension columns tagged with the joins needed to reach them, and derived
 * aggregate columns for status counts, score averages, latest activity, percentage complete and
 * the highest sco version. getFactTable gives the same fact table to the TrainingReport base.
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

public class ClassroomCourseStatusReport extends TrainingReport {
	private static final Logger logger = LogManager.getLogger(ClassroomCourseStatusReport.class);
	
	/**
	 * Each physical table name is resolved through the inherited getTableNameForEnvironment when
	 * the instance is constructed. The second argument is the name that the joins and columns of
	 * this report use to reach the table.
	 */
	private Table classroomCourseStatusFact = new Table(getTableNameForEnvironment("reporting_view_classroom_course_status"),
		"classroom_course_status_fact");
	/**
	 * The sco details dimension is reached through two join conditions, sco id and sco version. A
	 * fact row therefore matches only the detail row for the version it refers to, not every
	 * version of that sco.
	 */
	private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"),
		"sco_details");
	/**
	 * The user and group dimensions are both keyed on user_id. Their joins start from the same
	 * fact column, dim_users_user_id.
	 */
	private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
	private JoinCondition scoIdCondition = new JoinCondition(new TableColumn(classroomCourseStatusFact,
		"dim_sco_details_sco_id"), new TableColumn(scoDetailsDimension, "sco_id"));
	private JoinCondition scoVersionCondition = new JoinCondition(new TableColumn(classroomCourseStatusFact,
		"dim_sco_details_sco_version"), new TableColumn(scoDetailsDimension, "sco_version"));
	private JoinCondition userCondition = new JoinCondition(new TableColumn(classroomCourseStatusFact,
		"dim_users_user_id"), new TableColumn(userDimension, "user_id"));
	/**
	 * Both groupCondition and userCondition start from the same fact column, so a user who belongs
	 * to several groups produces one joined row per group whenever group columns are selected.
	 */
	private JoinCondition groupCondition = new JoinCondition(new TableColumn(classroomCourseStatusFact,
		"dim_users_user_id"), new TableColumn(groupDimension, "user_id"));

	@Override
	public Table getFactTable() {
		return classroomCourseStatusFact;
	}

	@Override
	public List<ColumnConditions> getAllColumnConditions() {
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
		// One scoJoin list is shared by every sco dimension entry, and it holds both the id and
		// the version condition, so every sco column joins the same way.
		List<Condition> scoJoin = new ArrayList<Condition>();
		scoJoin.add(scoIdCondition);
		scoJoin.add(scoVersionCondition);
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(userCondition);
		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(groupCondition);
		// These columns are created without conditions because they live on the fact table itself
		// and need no join.
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"dim_sco_details_sco_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"dim_sco_details_sco_version")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"link_sco_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"version_accessed")));
		// The user id entry is kept in a variable because the status-count aggregates below add it
		// as a dependent column.
		ColumnConditions userIdColumn = new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"dim_users_user_id"));
		columnConditions.add(userIdColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"current_status")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"last_activity_date")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"certificate_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"score")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"average_score")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"attempt_number")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"date_enrolled")));
		columnConditions.add(new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"account_id")));
		// The sco id entry is kept because most aggregates below, and the active-version subquery,
		// add it as a dependent column.
		ColumnConditions scoIdColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"sco_id"), scoJoin);
		columnConditions.add(scoIdColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"sco_version"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"sco_name"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"sco_description"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"sco_type"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"sco_int_type"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"url"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"language"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"parent_sco_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"date_sco_created"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"date_sco_modified"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"sco_start_date"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"sco_end_date"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"version_start_date"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"version_end_date"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"sco_tag_id"), scoJoin));
		// The passing score entry is kept because the passing and failing score averages compare
		// score against passing_score, and they list this entry as a dependent column.
		ColumnConditions passingScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"passing_score"), scoJoin);
		columnConditions.add(passingScoreColumn);
		ColumnConditions maxPossibleScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"max_possible_score"), scoJoin);
		columnConditions.add(maxPossibleScoreColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"linked_sco_id"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"linked_type"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"linked_course_contents"), scoJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, 
			"account_id"), scoJoin));
		// Every user dimension column carries userJoin, the single condition that links the fact
		// user id to users.user_id.
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
			"user_id"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
			"login"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
			"first_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
			"last_name"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
			"email"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
			"user_description"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
			"user_type"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
			"disabled"), userJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
            "manager_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
            "disabled"), userJoin)); 
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
            "custom_field_1"), userJoin));  
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
            "custom_field_2"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
        	"custom_field_3"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
        	"custom_field_4"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
        	"custom_field_5"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
        	"custom_field_6"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
        	"custom_field_7"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
        	"custom_field_8"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
        	"custom_field_9"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
        	"custom_field_10"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(userDimension, 
			"account_id"), userJoin));
		// Group columns use groupJoin, which joins on the user id, so the group columns come from
		// the groups of the user on each fact row.
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, 
			"user_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, 
			"group_id"), groupJoin));	
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, 
			"group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, 
			"account_id"), groupJoin));
		
		// Counts passed rows: the CASE on current_status yields 1 for the literal '{passed}' and 0
		// otherwise, and the Sum adds these up. For example, statuses passed, failed, passed give
		// 1 + 0 + 1 = 2. The quotes inside the string belong to it, so it is written out as a SQL
		// string literal. SQL SUM over no rows returns NULL, and IsNull is applied together with
		// it.
		ColumnConditions passedStatusColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"current_status"));
		passedStatusColumnConditions.addDependentColumn(userIdColumn);
		passedStatusColumnConditions.addDependentColumn(scoIdColumn);
		CaseStatementColumn numberPassedCase = new CaseStatementColumn("current_status", null);
		numberPassedCase.addWhenClause(new WhenClause("'{passed}'", "1"));
		numberPassedCase.setElseClause(new ElseClause("0"));
		TableColumn numberPassedColumn = new TableColumn(null, numberPassedCase);
		numberPassedColumn.addFunction(new Sum());
		numberPassedColumn.addFunction(new IsNull());
		numberPassedColumn.setAlias("number_passed");
		numberPassedColumn.setAggregateColumn(true);
		// Here the outer select gets the number_passed aggregate, and the flag is set to false on
		// this entry. Each status-count block below sets both in the same way.
		passedStatusColumnConditions.setOuterSelectColumn(numberPassedColumn);
		passedStatusColumnConditions.setColumnInOuterSelect(false);		
		columnConditions.add(passedStatusColumnConditions);
		
		// The same CASE-and-sum pattern as the passed count, matching '{failed}' and aliased
		// number_failed.
		ColumnConditions failedStatusColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact, 
			"current_status"));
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
		
		// Counts rows whose current_status is '{not-taken}', using the same CASE, Sum and IsNull
		// chain as the counts above.
		ColumnConditions notTakenStatusColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"current_status"));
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
		
		// Counts '{complete}' rows. The percentage expression further down also counts these rows
		// as finished.
		ColumnConditions completeStatusColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"current_status"));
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

		// The alias is number_incomplete, but the CASE matches the status literal '{in-progress}'.
		// Anyone changing the status values must edit the literal here, not the alias.
		ColumnConditions inCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"current_status"));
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
		
		// No CASE is needed here: summing the constant 1 counts every row in the group. Three
		// enrolment rows, for example, give SUM(1) = 3.
		ColumnConditions enrolledStatusColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"current_status"));
		enrolledStatusColumnConditions.addDependentColumn(userIdColumn);
		enrolledStatusColumnConditions.addDependentColumn(scoIdColumn);
		TableColumn numberEnrolledColumn = new TableColumn(null, "1");
		numberEnrolledColumn.addFunction(new Sum());
		numberEnrolledColumn.addFunction(new IsNull());
		numberEnrolledColumn.setAlias("number_enrolled");
		numberEnrolledColumn.setAggregateColumn(true);
		enrolledStatusColumnConditions.setOuterSelectColumn(numberEnrolledColumn);
		enrolledStatusColumnConditions.setColumnInOuterSelect(false);	
		columnConditions.add(enrolledStatusColumnConditions);
		
		// The CASE subject is an empty string, so the when text is a full boolean condition rather
		// than a value to compare. Rows at or above passing_score return their score, and all
		// others return NULL, which AVG skips. With scores 90, 60 and 80 against a passing score
		// of 70, the result is (90 + 80) / 2 = 85. A NULL score fails the comparison and is left
		// out.
		ColumnConditions avgPassingScoreColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"score"));
		avgPassingScoreColumnConditions.addDependentColumn(passingScoreColumn);
		avgPassingScoreColumnConditions.addDependentColumn(scoIdColumn);
		CaseStatementColumn avgPassingScoreCase = new CaseStatementColumn("", null);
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
		
		// This mirrors the passing average with a strict less-than, so a row can never count in
		// both averages. With the same scores 90, 60 and 80 and a pass mark of 70, only 60 is
		// averaged, giving 60.
		ColumnConditions avgFailingScoreColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"score"));
		avgFailingScoreColumnConditions.addDependentColumn(passingScoreColumn);
		avgFailingScoreColumnConditions.addDependentColumn(scoIdColumn);
		CaseStatementColumn avgFailingScoreCase = new CaseStatementColumn("", null);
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
		
		// Averages the per-row average_score values across the group. It has no dependent columns
		// because it needs only the fact column itself.
		ColumnConditions avgScoreColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"average_score"));
		TableColumn aggAvgScoreColumn = new TableColumn(null, "average_score");
		aggAvgScoreColumn.addFunction(new Avg());
		aggAvgScoreColumn.addFunction(new IsNull());
		aggAvgScoreColumn.setAlias("aggregate_average_score");
		aggAvgScoreColumn.setAggregateColumn(true);
		avgScoreColumnConditions.setOuterSelectColumn(aggAvgScoreColumn);
		avgScoreColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(avgScoreColumnConditions);
		
		// Takes the latest activity date in the group. Unlike the other aggregates it has no
		// IsNull, so a group whose dates are all NULL yields NULL.
		ColumnConditions lastActivityColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact,
			"last_activity_date"));
		TableColumn aggLastActivityColumn = new TableColumn(null, "last_activity_date");
		aggLastActivityColumn.addFunction(new Max());
		aggLastActivityColumn.setAlias("aggregate_last_activity_date");
		aggLastActivityColumn.setAggregateColumn(true);
		lastActivityColumnConditions.setOuterSelectColumn(aggLastActivityColumn);
		lastActivityColumnConditions.setColumnInOuterSelect(false);	
		columnConditions.add(lastActivityColumnConditions);
		
		// Percentage complete is written as raw SQL through an AdhocColumn because it divides one
		// SUM by another. Complete, passed and failed rows all count as finished.
		ColumnConditions percentageCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact,
            "current_status"));
		percentageCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
        percentageCompleteStatusColumnConditions.addDependentColumn(scoIdColumn);
        // Both sides are cast to FLOAT so the division is not integer division, and the result is
        // rounded to 2 places. Example: statuses complete, passed, in-progress and not-taken give
        // 2 * 100 / 4 = 50.00, while 1 finished row out of 3 gives 33.33 rather than 33.
        String percentageCompleteExpression = "ROUND(CAST((SUM(CASE WHEN current_status IN " +
            "('{complete}', '{passed}', '{failed}') THEN 1 ELSE 0 END) * 100) AS FLOAT)/ (CAST(SUM(1) AS FLOAT)), 2)";
        AdhocColumn percentageColumn = new AdhocColumn(percentageCompleteExpression, "percentage_complete");
        TableColumn percentageTableColumn = new TableColumn(null, percentageColumn);
        percentageTableColumn.setAggregateColumn(true);
        percentageCompleteStatusColumnConditions.setOuterSelectColumn(percentageTableColumn);
		percentageCompleteStatusColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(percentageCompleteStatusColumnConditions);
		
		// Inner select yielding the highest version of each SCO as "active_version"
		Table innerScoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "inner_sco_details");
		// A second Table name for the same sco details table lets the subquery read its own rows
		// apart from the outer sco_details. Joining the inner sco_id to the outer sco_id ties the
		// subquery to the current sco, and MAX(sco_version) picks its highest version. For
		// versions 1, 2 and 3 the result is 3.
		Select versionSelect = new Select(innerScoDetailsDimension);
		TableColumn versionColumn =  new TableColumn(innerScoDetailsDimension, "sco_version");
		versionColumn.addFunction(new Max());
		versionSelect.addColumn(versionColumn);
		versionSelect.addJoin(innerScoDetailsDimension, "sco_id", scoDetailsDimension, "sco_id");
		versionSelect.setInnerSelect(true);
		versionSelect.setName("active_version");
		// The subquery is attached as a column of the fact table and marked as an aggregate. It
		// lists the sco id entry as a dependent column, and the subquery's join refers to the
		// outer sco_details table.
		ColumnConditions versionColumnConditions = new ColumnConditions(new TableColumn(classroomCourseStatusFact, versionSelect));
		versionColumnConditions.setAggregateColumn(true);
		versionColumnConditions.addDependentColumn(scoIdColumn);
		columnConditions.add(versionColumnConditions);
					
		// Each call builds and returns a new list.
		return columnConditions;
	}
}
