/*
 * Defines the learner status report over warehouse tables and views. The constructor resolves five
 * tables through getTableNameForEnvironment and builds six join conditions between the learner
 * status fact table and its dimensions; these fields are the state that getAllColumnConditions
 * later reads. getAllColumnConditions lists every selectable column with the joins its table
 * needs, then adds aggregate count columns (a SUM over a CASE on current_status) and a nested
 * select for the highest sco version. getFactTable exposes the table the other columns join
 * against. fixCertificateInRow is a static helper that rewrites the certificate id of one result
 * row depending on its status.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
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
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Root report class for learner status reports
 */
public class LearnerStatusReport extends TrainingReport {

    /**
     * Class logger
     */
    private static final Logger logger = LogManager.getLogger(LearnerStatusReport.class);

    /**
     * Report view name
     */
    public static final String LEARNER_STATUS_REPORT = "learner-status-report";

    /**
     * The name of the current status column
     */
    public static final String CURRENT_UNDERSCORE_STATUS = "current_status";

    /**
     * The key of the current status value in a report row
     */
    public static final String CURRENT_HYPHEN_STATUS = "current-status";

    /**
     * The key of the certificate id value in a report row
     */
    public static final String CERTIFICATE_HYPHEN_ID = "certificate-id";


    /**
     * The name of the certificate id column
     */
    public static final String CERTIFICATE_UNDERSCORE_ID = "certificate_id";

    /**
     * List of report manager that are used for group / learner reports
     */
    public static final List<String> REPORT_MANAGERS = Arrays.asList("LearnerReportManager", "LearnerGroupReportManager");

    /**
     * Class Constructor
     */
    public LearnerStatusReport() {
        // Table initializations
        learnerStatusFact = new Table(getTableNameForEnvironment("reporting_view_learner_status"), "learner_status_fact");
        // Each table pairs a name resolved for the current environment with a short name of its
        // own; the fact table is built first because every join condition below references it.
        learnerAttemptsDimension = new Table(getTableNameForEnvironment("reporting_view_learner_attempts"), "learner_attempts");
        // The same sco details table is built again under the short name inner_sco_details in
        // getAllColumnConditions, so the two short names here and there must stay different.
        scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
        userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
        groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");

        // join conditions to hook up the column to the right tables
        scoIdCondition = new JoinCondition(
                new TableColumn(learnerStatusFact, "dim_sco_details_sco_id"),
                new TableColumn(scoDetailsDimension, "sco_id"));
        // Matching on version as well as on id ties each fact row to the details row of the
        // version it records, not to every version of that sco.
        scoVersionCondition = new JoinCondition(
                new TableColumn(learnerStatusFact, "dim_sco_details_sco_version"),
                new TableColumn(scoDetailsDimension, "sco_version"));
        // Users are joined on user_id alone, so each fact row meets the user row with the same id.
        userCondition = new JoinCondition(
                new TableColumn(learnerStatusFact, "user_id"),
                new TableColumn(userDimension, "user_id"));
        // Attempts are joined on both sco id and user id, here and in the next condition, so an
        // attempt number comes from the same learner and sco pair as the fact row.
        attemptScoCondition = new JoinCondition(
                new TableColumn(learnerStatusFact, "dim_sco_details_sco_id"),
                new TableColumn(learnerAttemptsDimension, "sco_id"));
        attemptUserCondition = new JoinCondition(
                new TableColumn(learnerStatusFact, "user_id"),
                new TableColumn(learnerAttemptsDimension, "user_id"));
        // Groups are joined on user_id only, so a learner who has several group rows yields one
        // joined row per group.
        groupCondition = new JoinCondition(
                new TableColumn(learnerStatusFact, "user_id"),
                new TableColumn(groupDimension, "user_id"));
    }

    /**
     * Builds the columns available to this report, together with the joins they need and the
     * aggregated status count columns
     * @return the column conditions of this report
     */
    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Columns are appended in the order written below, and the returned list keeps that order.
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
        // One list instance is handed to every sco details column, so adding a condition to it
        // later would change the joins of all of them at once.
        List<Condition> scoJoin = new ArrayList<Condition>();
        scoJoin.add(scoIdCondition);
        scoJoin.add(scoVersionCondition);

        List<Condition> userJoin = new ArrayList<Condition>();
        userJoin.add(userCondition);

        List<Condition> attemptJoin = new ArrayList<Condition>();
        attemptJoin.add(attemptScoCondition);
        attemptJoin.add(attemptUserCondition);

        List<Condition> groupJoin = new ArrayList<Condition>();
        groupJoin.add(groupCondition);

        // Fact table columns carry no join list because they are read straight from the fact table
        // the query starts from.
        columnConditions.add(new ColumnConditions(new TableColumn(learnerStatusFact, "dim_sco_details_sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(learnerStatusFact, "dim_sco_details_sco_version")));
        columnConditions.add(new ColumnConditions(new TableColumn(learnerStatusFact, "version_accessed")));

        // Held in a variable because every count column below, from number_passed to
        // number_enrolled, names it as a dependent column.
        ColumnConditions userIdColumn = new ColumnConditions(new TableColumn(learnerStatusFact, "user_id"));
        columnConditions.add(userIdColumn);
        columnConditions.add(new ColumnConditions(new TableColumn(learnerStatusFact, "current_status")));
        columnConditions.add(new ColumnConditions(new TableColumn(learnerStatusFact, "last_activity_date")));
        columnConditions.add(new ColumnConditions(new TableColumn(learnerStatusFact, "certificate_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(learnerStatusFact, "score")));
        columnConditions.add(new ColumnConditions(new TableColumn(learnerStatusFact, "account_id")));

        // The attempt number is the only column from the attempts view, and it brings both attempt
        // join conditions with it.
        ColumnConditions attemptColumn = new ColumnConditions(new TableColumn(learnerAttemptsDimension, "attempt_number"), attemptJoin);
        columnConditions.add(attemptColumn);

        // Held in a variable because the count columns and the active version column all name it
        // as a dependent column.
        ColumnConditions scoIdColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoJoin);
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
        ColumnConditions passingScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), scoJoin);
        columnConditions.add(passingScoreColumn);
        ColumnConditions maxPossibleScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), scoJoin);
        columnConditions.add(maxPossibleScoreColumn);
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_sco_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), scoJoin));
        // account_id exists in several tables; each copy is a separate entry with its own join, so
        // choosing one does not bring in the others.
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), scoJoin));

        // Every user dimension column shares the single user_id join list.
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

        // Group columns use the group join, which can multiply rows per learner as noted at the
        // join condition.
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

        // add the number_passed column to the report
        ColumnConditions passedStatusColumnConditions = new ColumnConditions(new TableColumn(learnerStatusFact, "current_status"));
        // Each count column is built on the fact table's current_status column with the same two
        // dependent columns, user id and sco id, and only its CASE and alias differ.
        passedStatusColumnConditions.addDependentColumn(userIdColumn);
        passedStatusColumnConditions.addDependentColumn(scoIdColumn);
        // The CASE has no table of its own; the single quotes inside the WHEN string make it a SQL
        // literal to compare against current_status. A row whose status equals it adds 1, and any
        // other row adds 0 through the ELSE. For statuses {passed}, {failed}, {passed} the sum is
        // 1 + 0 + 1 = 2.
        CaseStatementColumn numberPassedCase = new CaseStatementColumn("current_status", null);
        numberPassedCase.addWhenClause(new WhenClause("'{passed}'", "1"));
        numberPassedCase.setElseClause(new ElseClause("0"));
        TableColumn numberPassedColumn = new TableColumn(null, numberPassedCase);
        // Functions are added in the order Sum and then IsNull, and every count column repeats
        // that order.
        numberPassedColumn.addFunction(new Sum());
        numberPassedColumn.addFunction(new IsNull());
        numberPassedColumn.setAlias("number_passed");
        // Marking the column as an aggregate sets it apart from the plain grouped columns listed
        // above.
        numberPassedColumn.setAggregateColumn(true);
        // The aliased count is set as this entry's outer select column, and the raw current_status
        // is flagged as not in the outer select, so the count stands in its place.
        passedStatusColumnConditions.setOuterSelectColumn(numberPassedColumn);
        passedStatusColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(passedStatusColumnConditions);

        // add the number_failed column to the report
        ColumnConditions failedStatusColumnConditions = new ColumnConditions(new TableColumn(learnerStatusFact, "current_status"));
        failedStatusColumnConditions.addDependentColumn(userIdColumn);
        failedStatusColumnConditions.addDependentColumn(scoIdColumn);
        // Same pattern as number_passed, but it counts rows whose status is {failed}; for
        // {passed}, {failed}, {failed} it gives 2.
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

        // add the number_not_taken column to the report
        ColumnConditions notTakenStatusColumnConditions = new ColumnConditions(new TableColumn(learnerStatusFact, "current_status"));
        notTakenStatusColumnConditions.addDependentColumn(userIdColumn);
        notTakenStatusColumnConditions.addDependentColumn(scoIdColumn);
        // Same pattern, counting {not-taken} rows.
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

        // add the number_complete column to the report
        ColumnConditions indCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(learnerStatusFact, "current_status"));
        indCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
        indCompleteStatusColumnConditions.addDependentColumn(scoIdColumn);
        // Counts only {complete} rows; the group variant below counts more statuses.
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

        // add the number_group_complete column, counting complete, passed and failed statuses
        ColumnConditions grpCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(learnerStatusFact, "current_status"));
        grpCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
        grpCompleteStatusColumnConditions.addDependentColumn(scoIdColumn);
        // Three WHEN clauses all map to 1, so a row counts when its status is complete, passed or
        // failed. For statuses {complete}, {passed}, {in-progress} this gives 2, while
        // number_complete on the same rows gives 1.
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

        // add the number_incomplete column to the report
        ColumnConditions inCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(learnerStatusFact, "current_status"));
        inCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
        inCompleteStatusColumnConditions.addDependentColumn(scoIdColumn);
        CaseStatementColumn numberIncompleteCase = new CaseStatementColumn("current_status", null);
        // The {in-progress} status is the one counted under the alias number_incomplete.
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

        // add the number_enrolled column to the report
        ColumnConditions enrolledStatusColumnConditions = new ColumnConditions(new TableColumn(learnerStatusFact, "current_status"));
        enrolledStatusColumnConditions.addDependentColumn(userIdColumn);
        enrolledStatusColumnConditions.addDependentColumn(scoIdColumn);
        // Sums the constant 1 with no CASE, so it counts every row whatever its status; three fact
        // rows give 3.
        TableColumn numberEnrolledColumn = new TableColumn(null, "1");
        numberEnrolledColumn.addFunction(new Sum());
        numberEnrolledColumn.addFunction(new IsNull());
        numberEnrolledColumn.setAlias("number_enrolled");
        numberEnrolledColumn.setAggregateColumn(true);
        enrolledStatusColumnConditions.setOuterSelectColumn(numberEnrolledColumn);
        enrolledStatusColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(enrolledStatusColumnConditions);

        // add the active version number column to the report
        Table innerScoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "inner_sco_details");
        Select versionSelect = new Select(innerScoDetailsDimension);
        TableColumn versionColumn = new TableColumn(innerScoDetailsDimension, "sco_version");
        // Max over sco_version gives the highest version of the sco, for example 3 when versions
        // 1, 2 and 3 exist, even for a row whose own sco_version is 2.
        versionColumn.addFunction(new Max());
        versionSelect.addColumn(versionColumn);
        // Joining the inner sco_id to the outer sco details sco_id limits the maximum to versions
        // of the same sco as the outer row.
        versionSelect.addJoin(innerScoDetailsDimension, "sco_id", scoDetailsDimension, "sco_id");
        // Flagged as an inner select and named active_version, which is the name the result column
        // goes by.
        versionSelect.setInnerSelect(true);
        versionSelect.setName("active_version");
        // The column wraps the whole select instead of a column name, and it hangs on the fact
        // table.
        ColumnConditions versionColumnConditions = new ColumnConditions(new TableColumn(learnerStatusFact, versionSelect));
        versionColumnConditions.setAggregateColumn(true);
        // Depends on the sco id column, whose entry carries the sco join that brings in the outer
        // sco_details table the nested select refers to.
        versionColumnConditions.addDependentColumn(scoIdColumn);
        columnConditions.add(versionColumnConditions);

        // The caller gets a fresh list on each call, built from the same shared table and join
        // fields.
        return columnConditions;
    }

    /**
     * Takes in a list of current status that should not be filtered.  All other records will have their
     * certificate id value replaced with the supplied replaceValue
     *
     * @param row the Row object which should hold the current-status and certificate-id columns
     * @param valuesForNoReplace list of current statuses that should not be replace
     * @param replaceValue new value for certificate-id
     */
    public static void fixCertificateInRow(Row row, List<String> valuesForNoReplace, String replaceValue) throws Exception {
        // Row values are read by the hyphen keys, while the query uses the underscore column
        // names, which is why each name has two constants.
        String status = row.getString(LearnerStatusReport.CURRENT_HYPHEN_STATUS);
        // Any status not in the list triggers the replacement; with a list holding only A, a row
        // with status B gets its certificate id replaced, and a row with status A keeps it. A null
        // status is replaced unless the list itself holds null.
        if(!valuesForNoReplace.contains(status)) {
            // The row is changed in place and nothing is returned, so callers see the change
            // through the row they passed in.
            row.set(LearnerStatusReport.CERTIFICATE_HYPHEN_ID, replaceValue);
        }
    }

    /**
     * Returns the fact table set in the constructor, the same instance the join conditions and
     * fact columns were built on.
     */
    @Override
    public Table getFactTable() {
        return learnerStatusFact;
    }

    // Tables
    /**
     * The learner_status_fact view table
     */
    private Table learnerStatusFact;

    /**
     * The learner_attempts view table
     */
    private Table learnerAttemptsDimension;

    /**
     * The reporting_dim_sco_details table
     */
    private Table scoDetailsDimension;

    /**
     * The reporting_dim_users table
     */
    private Table userDimension;

    /**
     * The reporting_dim_user_groups table
     */
    private Table groupDimension;


    // Join Conditions
    /**
     * The join condition to connect the sco id from the facts table to the sco id
     * from the sco details dimension
     */
    private JoinCondition scoIdCondition;

    /**
     * The join condition to connect the sco version from the facts table to the sco version
     * from the sco details dimension
     */
    private JoinCondition scoVersionCondition;

    /**
     * The join condition to connect the user column from the facts table to the user
     * related columns from the user dimension
     */
    private JoinCondition userCondition;

    /**
     * The join condition to connect the user column from the facts table to the user
     * column of the learner attempts view
     */
    private JoinCondition attemptUserCondition;

    /**
     * The join condition to connect the sco column from the facts table to the sco
     * column of the learner attempts view
     */
    private JoinCondition attemptScoCondition;

    /**
     * The join condition to connect the user column from the facts table to the group
     * related columns from the group dimension
     */
    private JoinCondition groupCondition;
}
