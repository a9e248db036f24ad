/*
 * Defines a training status report for the data-warehouse SQL builder: it lists which columns can
 * be selected from a training status fact view and three dimensions (sco details, users and
 * groups), and how each dimension joins to the fact. The table and join-condition fields are built
 * once per instance and shared by getAllColumnConditions. Each call to that method returns a new
 * list with plain fact columns first, then dimension columns tied to their join conditions, then
 * computed aggregates and a subselect for the highest sco version. The aggregates reuse the user
 * id, sco id and passing score column objects as dependents. The static fixCertificateInRow works
 * on result rows, keyed by hyphenated names, and replaces the certificate id when a row's status
 * is not in a given list.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Row;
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
 * A training report whose fact table is the training status view; the parent calls getFactTable
 * and getAllColumnConditions to learn what this report can query.
 */
public class TrainingStatusReport extends TrainingReport {

    private static final Logger logger = LogManager.getLogger(TrainingStatusReport.class);

    /**
     * Underscore constants match fact column names used in getAllColumnConditions, while hyphen
     * constants are the keys fixCertificateInRow reads and writes on result rows.
     */
    public static final String TRAINING_STATUS_REPORT = "training-status-report";
    public static final String CURRENT_UNDERSCORE_STATUS = "current_status";
    public static final String CURRENT_HYPHEN_STATUS = "current-status";
    public static final String CERTIFICATE_HYPHEN_ID = "certificate-id";
    public static final String CERTIFICATE_UNDERSCORE_ID = "certificate_id";

    /**
     * Each dimension gets its own alias, and the join conditions below refer to these aliases.
     * Java runs field initializers in textual order, so these Table fields must stay above the
     * JoinCondition fields; moved below them, the join conditions would be built with null tables.
     */
    private Table trainingStatusFact = new Table(getTableNameForEnvironment("reporting_view_training_status"), "training_status_fact");
    private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
    private Table userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    private Table groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");

    /**
     * Sco details are keyed by id and version together, so this condition and scoVersionCondition
     * are always used as a pair (see scoJoin). Matching on id alone would pair a fact row with
     * every version of its sco.
     */
    private JoinCondition scoIdCondition = new JoinCondition(
            new TableColumn(this.trainingStatusFact, "dim_sco_details_sco_id"),
            new TableColumn(this.scoDetailsDimension, "sco_id")
    );
    private JoinCondition scoVersionCondition = new JoinCondition(
            new TableColumn(this.trainingStatusFact, "dim_sco_details_sco_version"),
            new TableColumn(this.scoDetailsDimension, "sco_version")
    );
    /**
     * Users and groups both join on the fact's dim_users_user_id. A user with several rows in the
     * group dimension matches each of those rows.
     */
    private JoinCondition userCondition = new JoinCondition(
            new TableColumn(this.trainingStatusFact, "dim_users_user_id"),
            new TableColumn(this.userDimension, "user_id")
    );
    private JoinCondition groupCondition = new JoinCondition(
            new TableColumn(this.trainingStatusFact, "dim_users_user_id"),
            new TableColumn(this.groupDimension, "user_id")
    );


    /**
     * Gives the parent report the fact table, which is the base that all of the dimension joins
     * below hang off.
     */
    @Override
    public Table getFactTable() {
        return trainingStatusFact;
    }

    /**
     * Builds the full catalogue of selectable columns for this report. Fact columns carry no join
     * list because they live on the fact table itself. Dimension columns carry the join list for
     * their table. Aggregates are configured as outer-select columns with dependents.
     */
    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // A new list is built on every call, but the Table and JoinCondition objects inside it are
        // the shared instance fields.
        List<ColumnConditions> columnConditions = new ArrayList<>();

        // One join list per dimension. Each list is passed to every column of that dimension, so
        // changing a list here changes the join for all of those columns.
        List<Condition> scoJoin = new ArrayList<>();
        scoJoin.add(this.scoIdCondition);
        scoJoin.add(this.scoVersionCondition);

        List<Condition> userJoin = new ArrayList<>();
        userJoin.add(this.userCondition);

        List<Condition> groupJoin = new ArrayList<>();
        groupJoin.add(this.groupCondition);

        // Plain fact columns, referenced directly on the fact table without any join condition.
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "dim_sco_details_sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "dim_sco_details_sco_version")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "version_accessed")));
        // Kept in a local because the status aggregates below name this object as a dependent.
        ColumnConditions userIdColumn = new ColumnConditions(new TableColumn(this.trainingStatusFact, "dim_users_user_id"));
        columnConditions.add(userIdColumn);
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "current_status")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "last_activity_date")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "certificate_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "score")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "average_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "attempt_number")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "enrolled_status")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "date_enrolled")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "date_unenrolled")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "account_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "is_mobile")));
        columnConditions.add(new ColumnConditions(new TableColumn(this.trainingStatusFact, "total_mobile_users")));

        // Kept in a local because nearly every aggregate and the version subselect name this sco
        // id column as a dependent.
        ColumnConditions scoIdColumn = new ColumnConditions(new TableColumn(this.scoDetailsDimension, "sco_id"), scoJoin);
        columnConditions.add(scoIdColumn);
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "sco_version"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "sco_name"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "sco_description"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "sco_type"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "sco_int_type"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "url"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "language"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "parent_sco_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "date_sco_created"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "date_sco_modified"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "sco_start_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "sco_end_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "version_start_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "version_end_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "sco_tag_id"), scoJoin));
        // Kept in a local because the average passing and failing score aggregates compare score
        // against passing_score and list this column as a dependent.
        ColumnConditions passingScoreColumn = new ColumnConditions(new TableColumn(this.scoDetailsDimension, "passing_score"), scoJoin);
        columnConditions.add(passingScoreColumn);

        // Kept in a local, but it is added here only and is not named as a dependent by any later
        // block.
        ColumnConditions maxPossibleScoreColumn = new ColumnConditions(new TableColumn(this.scoDetailsDimension, "max_possible_score"), scoJoin);
        columnConditions.add(maxPossibleScoreColumn);
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "linked_sco_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "linked_type"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "linked_course_contents"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.scoDetailsDimension, "account_id"), scoJoin));

        // User dimension columns, each carrying userJoin so that selecting any of them brings in
        // the users alias.
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "user_id"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "login"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "first_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "last_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "email"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "user_description"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "user_type"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "disabled"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "manager_name"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "disabled"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "custom_field_1"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "custom_field_2"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "custom_field_3"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "custom_field_4"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "custom_field_5"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "custom_field_6"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "custom_field_7"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "custom_field_8"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "custom_field_9"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "custom_field_10"), userJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.userDimension, "account_id"), userJoin));

        // Group dimension columns use groupJoin, which matches on user id only.
        columnConditions.add(new ColumnConditions(new TableColumn(this.groupDimension, "user_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.groupDimension, "group_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.groupDimension, "group_name"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(this.groupDimension, "account_id"), groupJoin));


        // First of six status-count aggregates built the same way. Each wraps current_status,
        // lists the user id and sco id columns as dependents, and supplies a summed CASE column as
        // the outer-select column.
        ColumnConditions passedStatusColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "current_status"));
        passedStatusColumnConditions.addDependentColumn(userIdColumn);
        passedStatusColumnConditions.addDependentColumn(scoIdColumn);
        // The case is keyed on current_status, and the '{passed}' literal maps to 1 while every
        // other value maps to 0. For statuses '{passed}', '{failed}', '{passed}' the sum is 1+0+1
        // = 2.
        CaseStatementColumn numberPassedCase = new CaseStatementColumn("current_status", null);
        numberPassedCase.addWhenClause(new WhenClause("'{passed}'", "1"));
        numberPassedCase.setElseClause(new ElseClause("0"));
        // The table is null because the column is an expression rather than a column of one
        // aliased table. Sum is added before IsNull, and the result is aliased number_passed and
        // flagged as an aggregate.
        TableColumn numberPassedColumn = new TableColumn(null, numberPassedCase);
        numberPassedColumn.addFunction(new Sum());
        numberPassedColumn.addFunction(new IsNull());
        numberPassedColumn.setAlias("number_passed");
        numberPassedColumn.setAggregateColumn(true);
        passedStatusColumnConditions.setOuterSelectColumn(numberPassedColumn);
        // Set to false here and in every later aggregate block, with the computed column handed
        // over through setOuterSelectColumn instead.
        passedStatusColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(passedStatusColumnConditions);

        // Same pattern as number_passed, counting rows that match the '{failed}' literal into
        // number_failed.
        ColumnConditions failedStatusColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "current_status"));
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

        // Same pattern as number_passed, counting rows that match the '{not-taken}' literal into
        // number_not_taken.
        ColumnConditions notTakenStatusColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "current_status"));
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

        // Individual completion: only the '{complete}' literal counts toward number_complete.
        ColumnConditions indCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "current_status"));
        indCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
        indCompleteStatusColumnConditions.addDependentColumn(scoIdColumn);
        CaseStatementColumn indNumberCompleteCase = new CaseStatementColumn("current_status", null);
        indNumberCompleteCase.addWhenClause(new WhenClause("'{complete}'", "1"));
        indNumberCompleteCase.setElseClause(new ElseClause("0"));
        TableColumn indNumberCompleteColumn = new TableColumn(null, indNumberCompleteCase);
        indNumberCompleteColumn.addFunction(new Sum());
        indNumberCompleteColumn.addFunction(new IsNull());
        indNumberCompleteColumn.setAlias("number_complete");
        indNumberCompleteColumn.setAggregateColumn(true);
        indCompleteStatusColumnConditions.setOuterSelectColumn(indNumberCompleteColumn);
        indCompleteStatusColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(indCompleteStatusColumnConditions);

        // Group completion counts three statuses: '{complete}', '{passed}' and '{failed}'. For
        // statuses complete, passed, failed and in-progress, number_complete is 1 while
        // number_group_complete is 3.
        ColumnConditions grpCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "current_status"));
        grpCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
        grpCompleteStatusColumnConditions.addDependentColumn(scoIdColumn);
        CaseStatementColumn grpNumberCompleteCase = new CaseStatementColumn("current_status", null);
        grpNumberCompleteCase.addWhenClause(new WhenClause("'{complete}'", "1"));
        grpNumberCompleteCase.addWhenClause(new WhenClause("'{passed}'", "1"));
        grpNumberCompleteCase.addWhenClause(new WhenClause("'{failed}'", "1"));
        grpNumberCompleteCase.setElseClause(new ElseClause("0"));
        TableColumn grpNumberCompleteColumn = new TableColumn(null, grpNumberCompleteCase);
        grpNumberCompleteColumn.addFunction(new Sum());
        grpNumberCompleteColumn.addFunction(new IsNull());
        grpNumberCompleteColumn.setAlias("number_group_complete");
        grpNumberCompleteColumn.setAggregateColumn(true);
        grpCompleteStatusColumnConditions.setOuterSelectColumn(grpNumberCompleteColumn);
        grpCompleteStatusColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(grpCompleteStatusColumnConditions);

        // Same pattern, counting rows that match the '{in-progress}' literal into
        // number_incomplete.
        ColumnConditions inCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "current_status"));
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

        // Enrollment count: it uses the same dependents as the status counts but has no CASE.
        ColumnConditions enrolledStatusColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "current_status"));
        enrolledStatusColumnConditions.addDependentColumn(userIdColumn);
        enrolledStatusColumnConditions.addDependentColumn(scoIdColumn);
        // The column is the constant 1, so the sum counts rows. Five joined rows give
        // number_enrolled = 5.
        TableColumn numberEnrolledColumn = new TableColumn(null, "1");
        numberEnrolledColumn.addFunction(new Sum());
        numberEnrolledColumn.addFunction(new IsNull());
        numberEnrolledColumn.setAlias("number_enrolled");
        numberEnrolledColumn.setAggregateColumn(true);
        enrolledStatusColumnConditions.setOuterSelectColumn(numberEnrolledColumn);
        enrolledStatusColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(enrolledStatusColumnConditions);

        // Averages only the scores at or above the sco's passing_score, which is why
        // passingScoreColumn is a dependent.
        ColumnConditions avgPassingScoreColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "score"));
        avgPassingScoreColumnConditions.addDependentColumn(passingScoreColumn);
        avgPassingScoreColumnConditions.addDependentColumn(scoIdColumn);
        CaseStatementColumn avgPassingScoreCase = new CaseStatementColumn("", null);
        // Rows below the mark become NULL, and SQL AVG skips NULLs. For scores 80, 90 and 60 with
        // passing_score 70, the average is (80+90)/2 = 85.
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

        // Mirror of the passing average using score < passing_score. With the same scores 80, 90
        // and 60, only 60 qualifies, so average_failing_score = 60.
        ColumnConditions avgFailingScoreColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "score"));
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

        // Averages the per-row average_score into aggregate_average_score. It has no dependents
        // because the column is on the fact table.
        ColumnConditions avgScoreColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "average_score"));
        TableColumn aggAvgScoreColumn = new TableColumn(null, "average_score");
        aggAvgScoreColumn.addFunction(new Avg());
        aggAvgScoreColumn.addFunction(new IsNull());
        aggAvgScoreColumn.setAlias("aggregate_average_score");
        aggAvgScoreColumn.setAggregateColumn(true);
        avgScoreColumnConditions.setOuterSelectColumn(aggAvgScoreColumn);
        avgScoreColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(avgScoreColumnConditions);

        // Latest activity across grouped rows, taken as the MAX of last_activity_date.
        ColumnConditions lastActivityColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "last_activity_date"));
        TableColumn aggLastActivityColumn = new TableColumn(null, "last_activity_date");
        // Unlike the other aggregates, no IsNull is added here, so a group with no activity dates
        // keeps a SQL NULL.
        aggLastActivityColumn.addFunction(new Max());
        aggLastActivityColumn.setAlias("aggregate_last_activity_date");
        aggLastActivityColumn.setAggregateColumn(true);
        lastActivityColumnConditions.setOuterSelectColumn(aggLastActivityColumn);
        lastActivityColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(lastActivityColumnConditions);

        // Completion percentage. It uses the same dependents as the status counts, but the whole
        // expression is given as raw SQL.
        ColumnConditions percentageCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, "current_status"));
        percentageCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
        percentageCompleteStatusColumnConditions.addDependentColumn(scoIdColumn);
        // The numerator counts the same three statuses as number_group_complete, scaled by 100,
        // and the denominator is the row count. Both are cast to FLOAT, so the division is not
        // integer division. For 3 of 4 rows, this gives 300.0 / 4.0 = 75.0, rounded to 2 places.
        String percentageCompleteExpression = "ROUND(CAST((SUM(CASE WHEN current_status IN ('{complete}', '{passed}', '{failed}') THEN 1 ELSE 0 END) * 100)" +
                " AS FLOAT)/ (CAST(SUM(1) AS FLOAT)), 2)";
        // The expression already contains its own SUMs, so no Sum or IsNull function is added. It
        // is only flagged as an aggregate.
        AdhocColumn percentageColumn = new AdhocColumn(percentageCompleteExpression, "percentage_complete");
        TableColumn percentageTableColumn = new TableColumn(null, percentageColumn);
        percentageTableColumn.setAggregateColumn(true);
        percentageCompleteStatusColumnConditions.setOuterSelectColumn(percentageTableColumn);
        percentageCompleteStatusColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(percentageCompleteStatusColumnConditions);

        // Inner select yielding the highest sco_version per sco_id
        Table innerScoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "inner_sco_details");
        // A second alias of the same dimension table keeps the inner select's columns apart from
        // the outer sco_details alias it is correlated with.
        Select versionSelect = new Select(innerScoDetailsDimension);
        TableColumn versionColumn = new TableColumn(innerScoDetailsDimension, "sco_version");
        versionColumn.addFunction(new Max());
        versionSelect.addColumn(versionColumn);
        // Correlates the subselect with the outer row's sco: when an outer sco id has versions 1,
        // 2 and 3 in the dimension, MAX returns 3.
        versionSelect.addJoin(innerScoDetailsDimension, "sco_id", this.scoDetailsDimension, "sco_id");
        versionSelect.setInnerSelect(true);
        versionSelect.setName("active_version");
        // The subselect itself becomes the column, named active_version. It depends on scoIdColumn
        // because the correlation refers to the sco_details alias that the sco join introduces.
        ColumnConditions versionColumnConditions = new ColumnConditions(new TableColumn(this.trainingStatusFact, versionSelect));
        versionColumnConditions.setAggregateColumn(true);
        versionColumnConditions.addDependentColumn(scoIdColumn);
        columnConditions.add(versionColumnConditions);

        // Callers receive the columns in insertion order: fact columns, then sco, user and group
        // columns, then aggregates, then the version subselect.
        return columnConditions;
    }

    // Replaces the certificate id unless the row's status is one of the given values
    public static void fixCertificateInRow(Row row, List<String> valuesForNoReplace, String replaceValue) throws Exception {
        // The status is read under the hyphenated key. For example, with valuesForNoReplace
        // holding only "passed", a row with status "failed" gets replaceValue written to
        // certificate-id, while a "passed" row is left alone.
        String status = row.getString(CURRENT_HYPHEN_STATUS);
        // Membership uses List.contains, so the match is exact and case-sensitive on the status
        // string.
        if (!valuesForNoReplace.contains(status)) {
            row.set(CERTIFICATE_HYPHEN_ID, replaceValue);
        }
    }
}
