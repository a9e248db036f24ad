/*
 * Defines the answer-level report over a star schema: one fact table of answers plus dimension
 * tables for answer details, question details, question responses, activity details, course items,
 * users and groups, each named through the inherited getTableNameForEnvironment. Field
 * initializers build the tables and the join conditions between them, and getAllColumnConditions
 * pairs every selectable column with the chain of joins that reaches its table from the fact
 * table. The same method then adds aggregate columns for question counts, correct and incorrect
 * totals, a per-response selection count and a selection percentage. Several of these aggregates
 * are raw SQL text that names tables by their aliases, so those aliases must stay in step with the
 * strings.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.AdhocColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.CaseStatementColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.Distinct;
import com.lanvadex.breeze.reporting.dw.sqlengine.ElseClause;
import com.lanvadex.breeze.reporting.dw.sqlengine.IsNull;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;
import com.lanvadex.breeze.reporting.dw.sqlengine.WhenClause;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnswerReport extends Report
{
	// Logger
	private static final Logger logger = LogManager.getLogger(AnswerReport.class);

	// Tables for answer report
	private Table answerFact = new Table(getTableNameForEnvironment("reporting_fact_answers"), "answer_fact");
	private Table answerDetailsDimension
			= new Table(getTableNameForEnvironment("reporting_dim_answer_details"), "answer_details");
	private Table questionDetailsDimension
			= new Table(getTableNameForEnvironment("reporting_dim_question_details"), "question_details");
	private Table questionResponsesDimension
			= new Table(getTableNameForEnvironment("reporting_dim_question_responses"), "question_responses");
	private Table activityDetailsDimension
            = new Table(getTableNameForEnvironment("reporting_dim_activity_details"), "activity_details");
	private Table scoDetailsDimension
		   	= new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
	private Table userDimension
		   	= new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
	private Table groupDimension
			= new Table(getTableNameForEnvironment("reporting_dim_user_groups"), "groups");
	
	// Joins between tables
	private JoinCondition answerDetailsCondition = new JoinCondition(new TableColumn(answerFact, "dim_answer_details_answer_id"), new TableColumn(answerDetailsDimension, "answer_id"));
	/**
	 * Fact-to-dimension joins: the fact row carries foreign keys to answer details, question
	 * details and activity details, and those three dimensions are reached from the fact table in
	 * a single hop.
	 */
	private JoinCondition questionDetailsCondition = new JoinCondition(new TableColumn(answerFact, "dim_question_details_question_id"), new TableColumn(questionDetailsDimension, "question_id"));
	private JoinCondition activityDetailsCondition = new JoinCondition(new TableColumn(answerFact, "dim_activity_details_activity_id"), new TableColumn(activityDetailsDimension, "activity_id"));
	/**
	 * Question responses have no key on the fact table; they hang off question details, so any
	 * column from that table also needs questionDetailsCondition to reach the fact table.
	 */
	private JoinCondition questionResponsesCondition = new JoinCondition(new TableColumn(questionDetailsDimension, "question_id"), new TableColumn(questionResponsesDimension, "dim_question_details_question_id"));
	/**
	 * Course-item rows are identified by id and version together, so the sco id and sco version
	 * conditions are always used as a pair; with only one of them an activity could match every
	 * version of its item.
	 */
	private JoinCondition scoIdCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_id"), new TableColumn(scoDetailsDimension, "sco_id"));
	private JoinCondition scoVersionCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_sco_details_sco_version"), new TableColumn(scoDetailsDimension, "sco_version"));
	/**
	 * Users and groups are both keyed from the user id stored on activity details, so both joins
	 * start from that table rather than from each other, and a group column never pulls in the
	 * users table.
	 */
	private JoinCondition userCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_users_user_id"), new TableColumn(userDimension, "user_id"));
	private JoinCondition groupCondition = new JoinCondition(new TableColumn(activityDetailsDimension, "dim_users_user_id"), new TableColumn(groupDimension, "user_id"));
	
	@Override
	public Table getFactTable()
	{
		return answerFact;
	}

	/**
	 * Builds a new list on each call, so callers may change the returned list; every entry pairs a
	 * column with the joins its table needs, and fact-table columns carry no joins because the
	 * fact table is the query's base.
	 */
	@Override
	public List<ColumnConditions> getAllColumnConditions()
	{
		List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

		// Add join Conditions
		List<Condition> detailsJoin = new ArrayList<Condition>();
		detailsJoin.add(answerDetailsCondition);
		
		List<Condition> activityJoin = new ArrayList<Condition>();
		activityJoin.add(activityDetailsCondition);
		
		List<Condition> questionJoin = new ArrayList<Condition>();
		questionJoin.add(questionDetailsCondition);

		// Responses need two hops, fact to question details and then question details to
		// responses, and the list keeps them in that order because the second join's left side is
		// the question details table.
		List<Condition> responsesJoin = new ArrayList<Condition>();
		responsesJoin.add(questionDetailsCondition);
		responsesJoin.add(questionResponsesCondition);
		
		// Course-item, user and group columns are two hops away through activity details, so each
		// list begins with activityDetailsCondition and then adds the dimension's own key
		// condition or conditions.
		List<Condition> scoJoin = new ArrayList<Condition>();
		scoJoin.add(activityDetailsCondition);
		scoJoin.add(scoIdCondition);
		scoJoin.add(scoVersionCondition);
		
		List<Condition> userJoin = new ArrayList<Condition>();
		userJoin.add(activityDetailsCondition);
		userJoin.add(userCondition);
		
		List<Condition> groupJoin = new ArrayList<Condition>();
		groupJoin.add(activityDetailsCondition);
		groupJoin.add(groupCondition);

		// Add table columns
		columnConditions.add(new ColumnConditions(new TableColumn(answerFact, "dim_answer_details_answer_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(answerFact, "dim_activity_details_activity_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(answerFact, "dim_question_details_question_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(answerFact, "answer_display_sequence")));
		columnConditions.add(new ColumnConditions(new TableColumn(answerFact, "answer_score")));
		columnConditions.add(new ColumnConditions(new TableColumn(answerFact, "interaction_type")));
		ColumnConditions answerCorrectColumn = new ColumnConditions(new TableColumn(answerFact, "answer_correct"));
		columnConditions.add(answerCorrectColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(answerFact, "account_id")));
		columnConditions.add(new ColumnConditions(new TableColumn(answerDetailsDimension, "answer_id"), detailsJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(answerDetailsDimension, "date_answered"), detailsJoin));
		ColumnConditions responseColumn = new ColumnConditions(new TableColumn(answerDetailsDimension, "response"), detailsJoin);
		columnConditions.add(responseColumn); 
		columnConditions.add(new ColumnConditions(new TableColumn(answerDetailsDimension, "account_id"), detailsJoin)); 
		columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_id"), questionJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_display_sequence"), questionJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_description"), questionJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_type"), questionJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "account_id"), questionJoin));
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
		// Each response column reuses the two-step responsesJoin, so selecting any of them brings
		// in both question details and question responses.
		columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "dim_question_details_question_id"), responsesJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "response_display_sequence"), responsesJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "response_value"), responsesJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "response_description"), responsesJoin));
		ColumnConditions responseValueColumn = new ColumnConditions(new TableColumn(questionResponsesDimension, "response_value"), responsesJoin);
		columnConditions.add(responseValueColumn);
		columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "account_id"), responsesJoin));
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
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "user_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_id"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "group_name"), groupJoin));
		columnConditions.add(new ColumnConditions(new TableColumn(groupDimension, "account_id"), groupJoin));

		// The count of questions is built on the question details id with Distinct then Count
		// added, and it carries questionJoin so that the question details table is present
		// whenever this aggregate is chosen.
		TableColumn questionIdColumn = new TableColumn(questionDetailsDimension, "question_id");
		questionIdColumn.addFunction(new Distinct());
		questionIdColumn.addFunction(new Count());
		questionIdColumn.setAlias("number_questions");
		ColumnConditions totalQuestionsColumnConditions = new ColumnConditions(questionIdColumn, questionJoin);
		// The aggregate flag marks this column as a computed total rather than a per-row value,
		// which separates it from the plain columns added above.
		totalQuestionsColumnConditions.setAggregateColumn(true);
		columnConditions.add(totalQuestionsColumnConditions);

		// Per answer row the CASE yields 0 when the answer is marked '{false}' or the interaction
		// type is 7, and 1 otherwise, and Sum adds these up; for rows (true), (false) and (true
		// with type 7) the total is 1+0+0 = 1. A NULL answer_correct fails the equality test in
		// SQL, so it falls through to the ELSE and counts as correct.
		CaseStatementColumn numberCorrectCase = new CaseStatementColumn("", null);
		numberCorrectCase.addWhenClause(new WhenClause("answer_fact.answer_correct = '{false}' OR answer_fact.interaction_type = 7", "0"));
		numberCorrectCase.setElseClause(new ElseClause("1"));
		TableColumn numberCorrectColumn = new TableColumn(answerFact, numberCorrectCase);
		numberCorrectColumn.addFunction(new Sum());
		numberCorrectColumn.setAlias("number_correct");
		ColumnConditions numberCorrectColumnConditions = new ColumnConditions(numberCorrectColumn, questionJoin);
		numberCorrectColumnConditions.setAggregateColumn(true);
		columnConditions.add(numberCorrectColumnConditions);

		// Mirrors the correct count with '{true}' in place of '{false}': rows (true), (false) and
		// (true with type 7) give 0+1+0 = 1. Type-7 rows are zero in both totals, so they are
		// counted in neither.
		CaseStatementColumn numberIncorrectCase = new CaseStatementColumn("", null);
		numberIncorrectCase.addWhenClause(new WhenClause("answer_fact.answer_correct = '{true}' OR answer_fact.interaction_type = 7", "0"));
		numberIncorrectCase.setElseClause(new ElseClause("1"));
		TableColumn numberIncorrectColumn = new TableColumn(answerFact, numberIncorrectCase);
		numberIncorrectColumn.addFunction(new Sum());
		numberIncorrectColumn.setAlias("number_incorrect");
		ColumnConditions numberIncorrectColumnConditions = new ColumnConditions(numberIncorrectColumn, questionJoin);
		numberIncorrectColumnConditions.setAggregateColumn(true);
		columnConditions.add(numberIncorrectColumnConditions);
		
		// The selection aggregates compare the answer's response with each possible response of
		// its question, so they need answer details, question details and question responses
		// joined together in one list.
		List<Condition> questionsAnswersJoin = new ArrayList<Condition>();
		questionsAnswersJoin.add(answerDetailsCondition);
		questionsAnswersJoin.add(questionDetailsCondition);
		questionsAnswersJoin.add(questionResponsesCondition);
		
		// WHEN clauses are tested in order and the first that holds returns 1; the first four map
		// a true-false answer stored as 'true' or 'false' to a response whose value or description
		// reads 'True'/'T' or 'False'/'F'. For example, a true-false question answered 'true'
		// against a response with value 'T' matches the first clause and scores 1.
		CaseStatementColumn responseSelectedCase = new CaseStatementColumn("", null);
		responseSelectedCase.addWhenClause(new WhenClause("(question_details.question_type = '{true-false}' AND answer_details.response = 'true' AND question_responses.response_value IN ('True', 'T'))", "1"));
		responseSelectedCase.addWhenClause(new WhenClause("(question_details.question_type = '{true-false}' AND answer_details.response = 'false' AND question_responses.response_value IN ('False', 'F'))", "1"));
		responseSelectedCase.addWhenClause(new WhenClause("(question_details.question_type = '{true-false}' AND answer_details.response = 'true' AND question_responses.response_description IN ('True', 'T'))", "1"));
		responseSelectedCase.addWhenClause(new WhenClause("(question_details.question_type = '{true-false}' AND answer_details.response = 'false' AND question_responses.response_description IN ('False', 'F'))", "1"));
		// The last clause serves every other question type and any true-false response not caught
		// above: a response counts as selected only when the stored answer text equals the
		// response value exactly, and anything else reaches the ELSE and scores 0.
		responseSelectedCase.addWhenClause(new WhenClause("(answer_details.response = question_responses.response_value)", "1"));
		responseSelectedCase.setElseClause(new ElseClause("0"));
		// The column has no table because its CASE already names fully qualified aliased columns;
		// Sum totals the 1s, and IsNull is added after it as well.
		TableColumn responseSelectedColumn = new TableColumn(null, responseSelectedCase);
		responseSelectedColumn.addFunction(new Sum());
		responseSelectedColumn.addFunction(new IsNull());
		responseSelectedColumn.setAlias("number_selected");
		responseSelectedColumn.setAggregateColumn(true);
		// The outer column refers to the inner aggregate by its alias number_selected and sums it
		// again, so the inner and outer aliases must stay identical or the outer reference no
		// longer resolves.
		TableColumn outerResponseSelectedColumn = new TableColumn(null, "number_selected");
		outerResponseSelectedColumn.addFunction(new Sum());
		outerResponseSelectedColumn.addFunction(new IsNull());
		outerResponseSelectedColumn.setAlias("number_selected");
		outerResponseSelectedColumn.setAggregateColumn(true);
		ColumnConditions responseSelectedColumnConditions = new ColumnConditions(responseSelectedColumn, questionsAnswersJoin);
		responseSelectedColumnConditions.setOuterSelectColumn(outerResponseSelectedColumn);
		// The inner column is left out of the outer select because the outer column above stands
		// in its place there, so number_selected is not listed twice.
		responseSelectedColumnConditions.setColumnInOuterSelect(false);
		columnConditions.add(responseSelectedColumnConditions);
		
		// The CASE inside this string repeats the number_selected WHEN clauses word for word, so a
		// change to those clauses must be copied here. SUM(1) counts the rows in the group; with 3
		// selected rows out of 12 the result is 3*100 / 12 = 25.0. Both sides are cast to FLOAT
		// before dividing so the division keeps its fraction, and ROUND keeps two decimals, so 1
		// of 3 gives 33.33.
		String percentageSelectedExpression = "ROUND(CAST((SUM(CASE WHEN question_details.question_type = '{true-false}' AND answer_details.response = 'true' AND question_responses.response_value IN ('True', 'T') THEN 1 WHEN question_details.question_type = '{true-false}' AND answer_details.response = 'false' AND question_responses.response_value IN ('False', 'F') THEN 1 WHEN question_details.question_type = '{true-false}' AND answer_details.response = 'true' AND question_responses.response_description IN ('True', 'T') THEN 1 WHEN question_details.question_type = '{true-false}' AND answer_details.response = 'false' AND question_responses.response_description IN ('False', 'F') THEN 1 WHEN answer_details.response = question_responses.response_value THEN 1 ELSE 0 END) * 100) AS FLOAT)/ (CAST(SUM(1) AS FLOAT)), 2)";
		AdhocColumn percentageColumn = new AdhocColumn(percentageSelectedExpression, "percentage_selected");
		// The adhoc expression is attached to the responses table only as its owner; its SQL names
		// its own aliases, and questionsAnswersJoin supplies all three of the tables it reads.
		TableColumn percentageTableColumn = new TableColumn(questionResponsesDimension, percentageColumn);
		ColumnConditions percentageColumnConditions = new ColumnConditions(percentageTableColumn, questionsAnswersJoin);
		// Marked as an aggregate like the totals above, since the expression is built from SUM
		// over the joined answer and response rows.
		percentageColumnConditions.setAggregateColumn(true);
		columnConditions.add(percentageColumnConditions);
		
		return columnConditions;
	}
}
