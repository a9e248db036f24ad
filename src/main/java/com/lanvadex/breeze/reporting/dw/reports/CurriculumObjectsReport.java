/*
 * Describes the column catalog for a curriculum-objects report over a data-warehouse view, so the
 * SQL engine can build queries from it. The constructor sets up three tables, each resolved
 * through the inherited getTableNameForEnvironment: the fact view, a user dimension and a
 * user-group dimension. It also builds one join condition from the fact's dim_users_user_id to
 * each dimension. getFactTable returns the fact view as the query root. getAllColumnConditions
 * lists every selectable column and attaches to each dimension column the join list that reaches
 * it. Two further entries define aggregates computed in an outer select: an average score and a
 * completion percentage.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.AdhocColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.Avg;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CurriculumObjectsReport extends TrainingReport {
    private static final Logger logger = LogManager.getLogger(CurriculumObjectsReport.class);

    public static final String CURRICULUM_OBJECTS_REPORT = "curriculum-objects-report";

    /**
     * Root of the report: fact columns below are read from it with no join, and the two dimension
     * tables reach it only through the join conditions held in the fields below.
     */
    private Table curriculumObjectsFact;
    private Table userDimension;
    private Table groupDimension;

    /**
     * Both conditions start from the same fact column, dim_users_user_id, so the user and group
     * dimensions are joined side by side to the fact rather than chained through each other.
     */
    private JoinCondition userCondition;
    private JoinCondition groupCondition;

    /**
     * Constructor
     */
    public CurriculumObjectsReport() {
        super();

        // The second constructor argument is the table alias, and the two dimensions get distinct
        // aliases, users and groups.
        curriculumObjectsFact = new Table(getTableNameForEnvironment("reporting_view_curriculum_objects"), "curriculum_objects_fact");

        userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
        groupDimension = new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");

        // Note: There might be more than one row in the result set for one user, if the user is in multiple
        // groups.
        userCondition = new JoinCondition(new TableColumn(curriculumObjectsFact, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
        groupCondition = new JoinCondition(new TableColumn(curriculumObjectsFact, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));

    }

    @Override
    public Table getFactTable() {
        return curriculumObjectsFact;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Builds a new list on every call, and the two join lists are rebuilt each time as well.
        // Both join lists, however, hold the same condition objects stored in the fields.
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
        List<Condition> userJoin = new ArrayList<Condition>();
        userJoin.add(userCondition);

        List<Condition> groupJoin = new ArrayList<Condition>();
        groupJoin.add(groupCondition);

        // All the curriculum object items available
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "curriculum_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "sco_name")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "linked_sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "linked_type")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "linked_course_contents")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "version_accessed")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "certificate_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "account_id")));

        // Kept in a variable because this same instance is added to the list and is later
        // registered as a dependent column of the completion-percentage entry.
        ColumnConditions userIdColumn = new ColumnConditions(new TableColumn(curriculumObjectsFact, "dim_users_user_id"));

        columnConditions.add(userIdColumn);
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "current_status")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "last_activity_date")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "score")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "average_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "attempt_number")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "test_out")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "test_out_type")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "pre_requisite")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "pre_req_type")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "completion_requirement")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "comp_req_type")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "self_completion_req")));
        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "active_version")));

        columnConditions.add(new ColumnConditions(new TableColumn(curriculumObjectsFact, "account_id")));

        // User dim items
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

        // Groups
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));

        columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

        // Aggregate items
        ColumnConditions avgScoreColumnConditions = new ColumnConditions(new TableColumn(curriculumObjectsFact, "average_score"));
        TableColumn aggAvgScoreColumn = new TableColumn(null, "average_score");
        aggAvgScoreColumn.addFunction(new Avg());
        // Converts a null aggregate result to 0.
        aggAvgScoreColumn.addFunction(new IsNull());
        aggAvgScoreColumn.setAlias("aggregate_average_score");
        aggAvgScoreColumn.setAggregateColumn(true);
        avgScoreColumnConditions.setOuterSelectColumn(aggAvgScoreColumn);
        avgScoreColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(avgScoreColumnConditions);
        
        // Built on current_status, and the user id entry is linked to it as a dependent column.
        ColumnConditions percentageCompleteStatusColumnConditions = new ColumnConditions(new TableColumn(curriculumObjectsFact, "current_status"));
        percentageCompleteStatusColumnConditions.addDependentColumn(userIdColumn);
        // Counts rows whose current_status is one of the three brace-wrapped literals, times 100,
        // divided by the row count SUM(1), rounded to two places. Both sides are cast to FLOAT so
        // the division is not integer division. Example: 3 matches in 4 rows gives 300.0 / 4.0 =
        // 75.0; 1 match in 3 rows gives 33.333… which rounds to 33.33, where integer division
        // would give 33.
        String percentageCompleteExpression = "ROUND(CAST((SUM(CASE WHEN current_status IN ('{complete}', '{passed}', '{failed}') THEN 1 ELSE 0 END) * 100) AS FLOAT)/ (CAST(SUM(1) AS FLOAT)), 2)";
        AdhocColumn percentageColumn = new AdhocColumn(percentageCompleteExpression, "percentage_complete");
        // The AdhocColumn carries the raw SQL text and the name percentage_complete. Wrapping it
        // in a table-less TableColumn lets it be flagged as an aggregate and used as the outer
        // select column, like the average column above.
        TableColumn percentageTableColumn = new TableColumn(null, percentageColumn);
        percentageTableColumn.setAggregateColumn(true);
        percentageCompleteStatusColumnConditions.setOuterSelectColumn(percentageTableColumn);
        percentageCompleteStatusColumnConditions.setColumnInOuterSelect(false);
        columnConditions.add(percentageCompleteStatusColumnConditions);
        
        return columnConditions;
    }
}
