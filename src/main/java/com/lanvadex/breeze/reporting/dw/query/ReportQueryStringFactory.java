/*
 * Turns a ReportQuery into SQL text by looking up its report's column definitions, assembling a
 * Select from the sqlengine classes and storing the rendered string back on the query.
 * buildReportQueryStatement works in ordered passes. It validates the select fields, decides
 * whether an outer select must wrap the report query, and adds columns with their dependents and
 * conditions. It then applies simple and compound filters, ordering and grouping, and finally
 * attaches the gathered join and compare conditions. Filter values are sorted into numeric,
 * already quoted or needing quotes by the static helpers at the end. reportObjectsMap,
 * getDateValue and DATE_FORMAT are not declared here and come from the ReportQueryFactory base
 * class.
 */
package com.lanvadex.breeze.reporting.dw.query;

import com.lanvadex.breeze.reporting.dw.reports.Report;
import com.lanvadex.breeze.reporting.dw.sqlengine.ANDCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.CompareCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Group;
import com.lanvadex.breeze.reporting.dw.sqlengine.INCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.ORCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Select;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.text.FieldPosition;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class builds SQL statements from the classes
 * representing SQL constructs in the reporting dw module.
 */

@Deprecated
public class ReportQueryStringFactory extends ReportQueryFactory {

  /**
   * Package-private, so instances can only be created from within this package.
   */
  ReportQueryStringFactory() {

  }

  /**
   * Records every generated statement at info level and date parse failures at error level.
   */
  private static final Logger logger = LogManager.getLogger(ReportQueryStringFactory.class);

  /**
   * Builds a SQL statement for a particular report based on the
   * filters, select and order by columns passed in.
   */
  @Override
  public void buildReportQueryStatement(ReportQuery query) throws QueryException {
    // Both flags are settled by the second pass over the select elements. They decide whether the
    // inner select is wrapped and made distinct, and whether ordering is applied at all.
    boolean outerSelectRequired = false;
    boolean innerSelectDistinct = true;
    // Collects columns with no table that refer to the inner select's result; it is rendered only
    // when outerSelectRequired ends up true.
    Select outerSelect = new Select();

    //Get the report info
    Report report = reportObjectsMap.get(query.getReportName());
    // The query's report name must be a key of reportObjectsMap; the report's fact table seeds the
    // FROM list.
    Select select = new Select(report.getFactTable());

    //Get all relevant column conditions
    List<ColumnConditions> allAllowedColumns = report.getAllColumnConditions();

    //Other select information needed for build
    List<Condition> conditions = new ArrayList<Condition>();
    // Gathers the non-aggregate columns that are selected, depended on or ordered by; it becomes
    // the GROUP BY list once all columns are known.
    List<ColumnConditions> groupByColumns = new ArrayList<ColumnConditions>();

    //Determine if a group by is needed
    //and check for valid select elements
    boolean needsGroupBy = false;
    boolean hasValidSelectFields = false;
    // First pass: a select element is valid when some allowed column has exactly that name. The
    // outer loop stops at the first aggregate match, by which point a valid field has already been
    // found.
    for (Iterator<String> selectIter = query.getSelectElements().iterator(); selectIter.hasNext() && !needsGroupBy;) {
      String nextSelect = selectIter.next();
      for (Iterator allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext();) {
        ColumnConditions nextColumnCondition = (ColumnConditions) allColumnsIter.next();
        if (nextColumnCondition.getName().equals(nextSelect)) {
          hasValidSelectFields = true;
          if (nextColumnCondition.isAggregateColumn()) {
            needsGroupBy = true;
            break;
          }
        }
      }
    }
    // Requested names that match no allowed column are simply skipped later, but if none match, no
    // statement can be built.
    if (!hasValidSelectFields) {
      throw new QueryException("Query has no valid select fields.");
    }

    //See if a nested select is required
    for (Iterator<String> selectIter = query.getSelectElements().iterator(); selectIter.hasNext() && !outerSelectRequired;) {
      String nextSelect = selectIter.next();
      for (Iterator allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext();) {
        ColumnConditions nextColumnCondition = (ColumnConditions) allColumnsIter.next();
        if (nextColumnCondition.getName().equals(nextSelect)) {
          if (nextColumnCondition.getOuterSelectColumn() != null) {
            outerSelectRequired = true;
            if (nextColumnCondition.isInnerSelectDistinct() == false) {
              innerSelectDistinct = false;
            }
          }
        }
      }
    }

    //Add all select information to query
    for (Iterator<String> selectIter = query.getSelectElements().iterator(); selectIter.hasNext();) {
      String nextSelect = selectIter.next();
      for (Iterator allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext();) {
        ColumnConditions nextColumnCondition = (ColumnConditions) allColumnsIter.next();

        //Add the necessary select element
        if (nextColumnCondition.getName().equals(nextSelect)) {
          //Add the necessary function columns in the outer select
          if (nextColumnCondition.getOuterSelectColumn() != null) {
            // The outer column has a null table, so it refers to the inner select. Non-aggregate
            // outer columns are grouped, since a grouped SQL select may only show aggregated or
            // grouped columns.
            outerSelect.addColumn(new TableColumn(null, nextColumnCondition.getOuterSelectColumn()));
            if (!nextColumnCondition.getOuterSelectColumn().isAggregateColumn()) {
              outerSelect.addGroup(new Group(nextColumnCondition.getOuterSelectColumn()));
            }
          }

          //Add the column and all of its dependencies
          select.addColumn(nextColumnCondition.getColumn());

          // A column passed through to the outer select is referenced there by its inner alias and
          // grouped there as well.
          if (nextColumnCondition.isColumnInOuterSelect()) {
            TableColumn outerColumn = new TableColumn(null, nextColumnCondition.getColumn().getAlias());
            outerSelect.addColumn(outerColumn);
            outerSelect.addGroup(new Group(outerColumn));
          }

          // Aggregate columns stay out of GROUP BY; every other selected column is grouped.
          if (!nextColumnCondition.isAggregateColumn()) {
            groupByColumns.add(nextColumnCondition);
          }
          // Tables named by the column's conditions join the FROM list now, just as
          // addConditionTables does. The conditions themselves are only collected here,
          // deduplicated by equals, and attached in the final pass.
          for (Iterator conditionsIter = nextColumnCondition.getConditions().iterator(); conditionsIter.hasNext();) {
            Condition nextCondition = (Condition) conditionsIter.next();
            if (nextCondition instanceof JoinCondition) {
              select.addTable(((JoinCondition) nextCondition).getSource().getTable());
              select.addTable(((JoinCondition) nextCondition).getDest().getTable());
            } else if (nextCondition instanceof CompareCondition) {
              if (((CompareCondition) nextCondition).getColumn() instanceof TableColumn) {
                select.addTable(((TableColumn) ((CompareCondition) nextCondition).getColumn()).getTable());
              }
            }
            if (!conditions.contains(nextCondition)) {
              conditions.add(nextCondition);
            }
          }

          //Repeat for all dependent columns
          List<ColumnConditions> dependents = nextColumnCondition.getDependentColumns();
          // A group-by-only dependent is not selected, but is still grouped when it is
          // non-aggregate; its conditions are collected like the main column's.
          for (Iterator<ColumnConditions> dependentIter = dependents.iterator(); dependentIter.hasNext();) {
            ColumnConditions nextDependent = dependentIter.next();
            if (nextDependent.isGroupByOnly() == false) {
              select.addColumn(nextDependent.getColumn());
            }
            if (!nextDependent.isAggregateColumn()) {
              groupByColumns.add(nextDependent);
            }
            for (Iterator conditionsIter = nextDependent.getConditions().iterator(); conditionsIter.hasNext();) {
              Condition nextCondition = (Condition) conditionsIter.next();
              addConditionTables(select, nextCondition);
              if (!conditions.contains(nextCondition)) {
                conditions.add(nextCondition);
              }
            }
          }
          break;
        }
      }
    }

    //Add all filtering constraints
    for (Iterator<ReportFilter> filterIter = query.getFilters().iterator(); filterIter.hasNext();) {
      ReportFilter nextFilter = filterIter.next();
      String fieldName = nextFilter.getFilterField();

      //if the field is a date field, the filter value is parsed
      //and replaced by a quoted, formatted date string.
      if (fieldName.indexOf("date") != -1) {
        try {
          long v = getDateValue(nextFilter.getFilterValue());
          Date date = new Date(v);
          StringBuffer formattedDate = DATE_FORMAT.get().format(date, new StringBuffer(), new FieldPosition(0));
          // Only the first 19 characters of the formatted date are kept. The result is quoted, so
          // the later quoting check sees a well-formed literal and changes nothing.
          String stringDateForm = formattedDate.substring(0, 19);
          String newFilterValue = normalizeParameterValue(stringDateForm);
          // This rewrites the ReportFilter held by the query, so the new value persists after this
          // call.
          nextFilter.setFilterValue(newFilterValue);
        } catch (ParseException pe) {
          // On a parse failure the original value is kept and filtered as given.
          logger.error("ReportQueryStringFactory.buildReportQueryStatement() failed to parse date value:" + nextFilter.getFilterValue());
        }
      }

      //Find the column to filter on
      for (Iterator allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext();) {
        ColumnConditions nextColumnCondition = (ColumnConditions) allColumnsIter.next();
        if (nextColumnCondition.getName().equals(fieldName)) {
          for (Iterator conditionsIter = nextColumnCondition.getConditions().iterator(); conditionsIter.hasNext();) {
            Condition nextCondition = (Condition) conditionsIter.next();
            addConditionTables(select, nextCondition);
            if (!conditions.contains(nextCondition)) {
              conditions.add(nextCondition);
            }
          }

          // Set only for values that are neither a long nor start with a quote; such values are
          // passed to the condition unescaped.
          boolean needsQuotes = false;

          String filterType = nextFilter.getFilterType();
          String filterValue = nextFilter.getFilterValue();
          // Example: "1, 2, abc" trims to [1, 2, abc]. The first value is numeric, so needsQuotes
          // stays false and abc is escaped to 'abc'. With "abc, 2" the first value is neither
          // numeric nor quoted, so needsQuotes becomes true and both values pass unchanged.
          if (filterType.toUpperCase().equals("IN")) {
            String[] values = filterValue.split(",");
            for (int i = 0; values != null && i < values.length; i++) {
              values[i] = values[i].trim();
            }
            try {
              if (values[0] != null) {
                Long.parseLong(values[0]);
              }
            } catch (NumberFormatException nfe) {
              if (!values[0].startsWith("'") || !values[0].endsWith("'")) {
                needsQuotes = true;
              }
            }
            // Escaping happens only when needsQuotes is false; numbers and well-formed quoted
            // literals are kept as they are.
            for (int i = 0; !needsQuotes && i < values.length; i++) {
              if (!isNumber(values[i]) && !isQuotedLiteral(values[i])) {
                values[i] = normalizeParameterValue(values[i]);
              }
            }
            select.addCondition(new INCondition(nextColumnCondition.getColumn(), values, needsQuotes));
            // Ends the column search, so an IN filter never also produces a comparison.
            break;
          }
          // For IS NULL and IS NOT NULL, needsQuotes stays false, so NULL reaches the condition as
          // a bare keyword.
          if ((filterType.toUpperCase().equals("IS") || filterType.toUpperCase().equals("IS NOT"))
              && (filterValue.toUpperCase().equals("NULL"))) {
            ;
          } else {
            // Examples: 42 stays bare; abc sets needsQuotes; 'O''Brien' is well formed and kept.
            // 'O'Brien' starts with a quote but is malformed, so normalizeParameterValue doubles
            // every quote and wraps it, giving '''O''Brien'''.
            try {
              Long.parseLong(filterValue);
            } catch (NumberFormatException nfe) {
              if (!filterValue.startsWith("'")) {
                needsQuotes = true;
              } else if (!isQuotedLiteral(filterValue)) {
                filterValue = normalizeParameterValue(filterValue);
              }
            }
          }
          select.addCondition(new CompareCondition(nextColumnCondition.getColumn(), filterType, filterValue, needsQuotes));
          break;
        }
      }
    }

    //Add all complex filtering constraints
    for (Iterator<ComplexFilter> filterIter = query.getComplexFilters().iterator(); filterIter.hasNext();) {
      ComplexFilter complexFilter = filterIter.next();
      ReportFilter leftFilter = complexFilter.getLeftFilter();
      ReportFilter rightFilter = complexFilter.getRightFilter();
      String leftFieldName = leftFilter.getFilterField();
      String rightFieldName = rightFilter.getFilterField();

      Condition leftCondition = null;
      Condition rightCondition = null;

      //Find the columns to filter on
      for (Iterator allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext();) {
        ColumnConditions nextColumnCondition = (ColumnConditions) allColumnsIter.next();
        if (nextColumnCondition.getName().equals(leftFieldName)) {
          for (Iterator conditionsIter = nextColumnCondition.getConditions().iterator(); conditionsIter.hasNext();) {
            Condition nextCondition = (Condition) conditionsIter.next();
            addConditionTables(select, nextCondition);
            if (!conditions.contains(nextCondition)) {
              conditions.add(nextCondition);
            }
          }
          leftCondition = new CompareCondition(nextColumnCondition.getColumn(),
                                               leftFilter.getFilterType(), leftFilter.getFilterValue(),
                                               !isNumber(leftFilter.getFilterValue()) && !"NULL".equalsIgnoreCase(leftFilter.getFilterValue()));
        }
        if (nextColumnCondition.getName().equals(rightFieldName)) {
          for (Iterator conditionsIter = nextColumnCondition.getConditions().iterator(); conditionsIter.hasNext();) {
            Condition nextCondition = (Condition) conditionsIter.next();
            addConditionTables(select, nextCondition);
            if (!conditions.contains(nextCondition)) {
              conditions.add(nextCondition);
            }
          }
          rightCondition = new CompareCondition(nextColumnCondition.getColumn(),
                                                rightFilter.getFilterType(), rightFilter.getFilterValue(),
                                                !isNumber(rightFilter.getFilterValue()) && !"NULL".equalsIgnoreCase(rightFilter.getFilterValue()));
        }
      }
      // The pair is added only when both fields matched and the operator is OR or AND in any case.
      // Otherwise no compound condition is added, though the matched columns' tables and
      // conditions are kept.
      if (leftCondition != null && rightCondition != null) {
        if (complexFilter.getOperator().toUpperCase().equals("OR")) {
          select.addCondition(new ORCondition(leftCondition, rightCondition));
        }
        if (complexFilter.getOperator().toUpperCase().equals("AND")) {
          select.addCondition(new ANDCondition(leftCondition, rightCondition));
        }
      }
    }

    //Add ordering constraints
    boolean orderOrientation = query.isOrderAscending();
    // outerSelectRequired does not change inside this loop, so no ordering is added when an outer
    // select is used. Order columns are also selected and, when non-aggregate, grouped unless
    // already listed.
    for (Iterator<String> orderIter = query.getOrderByElements().iterator(); orderIter.hasNext() && !outerSelectRequired;) {
      String nextOrder = orderIter.next();
      for (Iterator allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext();) {
        ColumnConditions nextColumnCondition = (ColumnConditions) allColumnsIter.next();
        if (nextColumnCondition.getName().equals(nextOrder)) {
          select.addColumn(nextColumnCondition.getColumn());
          if (!nextColumnCondition.isAggregateColumn() && !groupByColumns.contains(nextColumnCondition)) {
            groupByColumns.add(nextColumnCondition);
          }
          for (Iterator conditionsIter = nextColumnCondition.getConditions().iterator(); conditionsIter.hasNext();) {
            Condition nextCondition = (Condition) conditionsIter.next();
            addConditionTables(select, nextCondition);
            if (!conditions.contains(nextCondition)) {
              conditions.add(nextCondition);
            }
          }
          select.addOrder(nextColumnCondition.getColumn().getTable(), nextColumnCondition.getColumn().getName(), orderOrientation);
          break;
        }
      }
    }

    //Add the proper group by clauses
    for (Iterator<ColumnConditions> groupIter = groupByColumns.iterator(); groupIter.hasNext();) {
      ColumnConditions groupColumnCondition = groupIter.next();
      // Columns whose table is null are left out of GROUP BY.
      if (groupColumnCondition.getColumn().getTable() != null) {
        select.addGroup(groupColumnCondition.getColumn().getTable(), groupColumnCondition.getColumn().getName());
      }
    }

    //Add all table joins
    for (Iterator<Condition> joinIter = conditions.iterator(); joinIter.hasNext();) {
      Condition nextCondition = joinIter.next();
      if (nextCondition instanceof JoinCondition) {
        if (select.hasTable(((JoinCondition) nextCondition).getSource().getTable()) &&
            select.hasTable(((JoinCondition) nextCondition).getDest().getTable())) {
          select.addCondition(nextCondition);
        }
      } else if (nextCondition instanceof CompareCondition) {
        if (((CompareCondition) nextCondition).getColumn() instanceof TableColumn &&
            select.hasTable(((TableColumn) ((CompareCondition) nextCondition).getColumn()).getTable())) {
          select.addCondition(nextCondition);
        }
      }
    }

    String commandText = null;
    //If an outer select is required, use the select as an inner table
    if (outerSelectRequired) {
      //Setup the inner select as an inner select
      select.setInnerSelect(true);
      // The inner select becomes a derived table named inner_select inside the outer select. It is
      // DISTINCT unless the second pass found a selected column marked not inner-distinct.
      select.setTreatAsTable(true);
      if (innerSelectDistinct) select.setDistinct(true);
      select.setName("inner_select");

      outerSelect.addTable(select);

      commandText = outerSelect.toString();
    }
    //Only need a single standard select statement
    else {
      commandText = select.toString();
    }

    // The SQL is handed back through the query object rather than returned, and logged in full.
    query.setCommandText(commandText);
    logger.info(String.format("Report SQL statement generated: %s", commandText));
  }

  /**
   * Replaces ' with '' and wraps with ''
   *
   * @return <code>String</code> result
   */
  protected String normalizeParameterValue(String aString) {
    // Example: it's becomes 'it''s'. replaceAll treats its pattern as a regex, but a single quote
    // has no special meaning there.
    String sqlString = aString.replaceAll("'", "''");
    return String.format("'%s'", sqlString);
  }

  /**
   * Adds to the FROM clause the tables of a join condition, or the table of a compare condition's
   * column when it is a TableColumn, as the select loop of buildReportQueryStatement does.
   */
  private static void addConditionTables(Select select, Condition condition) {
    if (condition instanceof JoinCondition) {
      select.addTable(((JoinCondition) condition).getSource().getTable());
      select.addTable(((JoinCondition) condition).getDest().getTable());
    } else if (condition instanceof CompareCondition
        && ((CompareCondition) condition).getColumn() instanceof TableColumn) {
      select.addTable(((TableColumn) ((CompareCondition) condition).getColumn()).getTable());
    }
  }

  /**
   * Accepts exactly what Long.parseLong accepts. -5 is true; 1.5, a value with a leading space,
   * and values beyond the long range are false. null is also false, since parseLong throws
   * NumberFormatException for it.
   */
  private static boolean isNumber(String value) {
    try {
      Long.parseLong(value);
      return true;
    } catch (NumberFormatException nfe) {
      return false;
    }
  }

  /**
   * True for a quoted value whose inner quotes are all doubled. 'it''s' leaves it''s, which has no
   * quote after removing doubled pairs, so it is true. 'O'Brien' leaves O'Brien and is false. A
   * lone quote is too short.
   */
  private static boolean isQuotedLiteral(String value) {
    return value.length() >= 2 && value.startsWith("'") && value.endsWith("'")
        && value.substring(1, value.length() - 1).replace("''", "").indexOf('\'') == -1;
  }

}
