/*
 * Builds a question-scores training report: a question fact table joined to question details,
 * question responses and sco details. getFactTable names the fact table, checkReportAccess lets
 * members of the authors group past the check in the parent class, and getAllColumnConditions
 * lists the raw fact columns, the dimension columns (each tagged with the join conditions needed
 * to reach its table) and four aggregate columns, one count and three score sums. The four Table
 * objects and four JoinCondition objects are instance fields, so every entry built by one call
 * shares them.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuestionReport extends TrainingReport {
	
	private static final Logger logger = LogManager.getLogger(QuestionReport.class);
    
    private Table questionFact = new Table(getTableNameForEnvironment("reporting_fact_questions"), "question_fact");
    private Table questionDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_question_details"), "question_details");
    private Table questionResponsesDimension = new Table(getTableNameForEnvironment("reporting_dim_question_responses"), "question_responses");
    private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
    
    /**
     * Links each fact row to its question details row by question id.
     */
    private JoinCondition questionDetailsCondition = new JoinCondition(
            new TableColumn(questionFact, "dim_question_details_question_id"),
            new TableColumn(questionDetailsDimension, "question_id"));
    
    /**
     * This condition starts from the details table, not the fact table, so it only works once
     * questionDetailsCondition has already joined that table in.
     */
    private JoinCondition questionResponsesCondition = new JoinCondition(
            new TableColumn(questionDetailsDimension, "question_id"),
            new TableColumn(questionResponsesDimension, "dim_question_details_question_id"));
    
    /**
     * scoIdCondition and scoVersionCondition are always used together, so a fact row matches the
     * sco details row for its own id and version, not every version stored for that id.
     */
    private JoinCondition scoIdCondition = new JoinCondition(
            new TableColumn(questionFact, "dim_sco_details_sco_id"),
            new TableColumn(scoDetailsDimension, "sco_id"));
    
    private JoinCondition scoVersionCondition = new JoinCondition(
            new TableColumn(questionFact, "dim_sco_details_sco_version"),
            new TableColumn(scoDetailsDimension, "sco_version"));
    
    public QuestionReport() {
        
    }
    
    @Override
    public Table getFactTable() {
        return questionFact;
    }
    
    @Override
    public void checkReportAccess(Context ctx) throws Exception {
        if (ctx.isMemberOfGroup(Principal.TYPE_AUTHORS)) {
            return;
        }
        
        super.checkReportAccess(ctx);
    }
    
    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
        
        // Each join list is built once per call and the same instance is handed to every entry of
        // its table, so changing one list changes the joins of all those entries.
        List<Condition> detailsJoin = new ArrayList<Condition>();
        detailsJoin.add(questionDetailsCondition);
        // Both conditions are needed, details first then responses, because
        // questionResponsesCondition refers to the details table, which can only be reached from
        // the fact table through questionDetailsCondition.
        List<Condition> responsesJoin = new ArrayList<Condition>();
        responsesJoin.add(questionDetailsCondition);
        responsesJoin.add(questionResponsesCondition);
        List<Condition> scoJoin = new ArrayList<Condition>();
        scoJoin.add(scoIdCondition);
        scoJoin.add(scoVersionCondition);
        
        // Fact columns need no join list, since the fact table is the report's base table.
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "dim_question_details_question_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "dim_sco_details_sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "dim_sco_details_sco_version")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "high_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "low_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "average_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "account_id")));
        // Each question details column carries detailsJoin, so choosing any one of them brings in
        // the details table through the question id join.
        columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_id"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_display_sequence"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_description"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_type"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "account_id"), detailsJoin));
        // Response columns carry responsesJoin, so choosing one joins details and then responses;
        // one question with four responses then yields four rows per fact row.
        columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "dim_question_details_question_id"), responsesJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "response_display_sequence"), responsesJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "response_description"), responsesJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "response_value"), responsesJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "account_id"), responsesJoin));
        // Every sco details column carries the two-condition scoJoin, matching on both id and
        // version.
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
        
        ColumnConditions passingScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), scoJoin);
        columnConditions.add(passingScoreColumn);
        
        ColumnConditions maxPossibleScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), scoJoin);
        columnConditions.add(maxPossibleScoreColumn);
        
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), scoJoin));
        
        // Counted over the same rows as the score sums below, so the totals divided by it give
        // means.
        TableColumn questionIdColumn = new TableColumn(questionFact, "dim_question_details_question_id");
        // For example, three fact rows with average scores 80, 60 and 70 give number_of_questions
        // 3 and total_average_score 210, so the mean is 70.
        questionIdColumn.addFunction(new Count());
        questionIdColumn.setAlias("number_of_questions");
        ColumnConditions questionIdColumnConditions = new ColumnConditions(questionIdColumn);
        // Unlike the peak reports, the aggregate flag is set here on the ColumnConditions and not
        // on the TableColumn.
        questionIdColumnConditions.setAggregateColumn(true);
        columnConditions.add(questionIdColumnConditions);
        
        // The three score sums read the same high_score, average_score and low_score columns
        // listed raw above; each summed version is a separate entry with its own total_ alias.
        TableColumn highScoreColumn = new TableColumn(questionFact, "high_score");
        highScoreColumn.addFunction(new Sum());
        highScoreColumn.setAlias("total_high_score");
        ColumnConditions highScoreColumnConditions = new ColumnConditions(highScoreColumn);
        highScoreColumnConditions.setAggregateColumn(true);
        columnConditions.add(highScoreColumnConditions);
        
        TableColumn avgScoreColumn = new TableColumn(questionFact, "average_score");
        avgScoreColumn.addFunction(new Sum());
        avgScoreColumn.setAlias("total_average_score");
        ColumnConditions avgScoreColumnConditions = new ColumnConditions(avgScoreColumn);
        avgScoreColumnConditions.setAggregateColumn(true);
        columnConditions.add(avgScoreColumnConditions);
        
        TableColumn lowScoreColumn = new TableColumn(questionFact, "low_score");
        lowScoreColumn.addFunction(new Sum());
        lowScoreColumn.setAlias("total_low_score");
        ColumnConditions lowScoreColumnConditions = new ColumnConditions(lowScoreColumn);
        lowScoreColumnConditions.setAggregateColumn(true);
        columnConditions.add(lowScoreColumnConditions);
        
        return columnConditions;
    }
}
