package com.lanvadex.breeze.reporting.dw.query;

import com.lanvadex.breeze.reporting.dw.reports.Report;
import com.lanvadex.breeze.reporting.dw.sqlengine.ANDCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.CompareCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Group;
import com.lanvadex.breeze.reporting.dw.sqlengine.INCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.ORCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Order;
import com.lanvadex.breeze.reporting.dw.sqlengine.Select;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds parameterized SQL text for a report query and fills the query's parameter list with the
 * values for its "?" placeholders.
 */
public class ReportQueryPreparedStatementFactory extends ReportQueryFactory {
	
	private static final Logger logger = LogManager.getLogger(ReportQueryPreparedStatementFactory.class);
	
	/**
	 * The constructor is package-private, so instances are created only within this package.
	 */
	ReportQueryPreparedStatementFactory() {
	}

	/*
	 * Build a prepared statement.
	 */
	@Override
	public void buildReportQueryStatement(ReportQuery query) throws QueryException {
		// clear list of parameters
		query.getParameters().clear();
		// do we need an outside select statement?
		boolean outerSelectRequired = false;
		// if we need an outer select statement, should the inner statement be distinct?
		boolean innerSelectDistinct = true;
		Select outerSelect = new Select();
		// interior statements apply to anything in the select list
		Report report = reportObjectsMap.get(query.getReportName());
		Select select = new Select(report.getFactTable());
		List<ColumnConditions> allAllowedColumns = report.getAllColumnConditions();
		/*
		 * Conditions collected for the WHERE clause.
		 */
		List<Condition> conditions = new ArrayList<Condition>();
		/*
		 * Keep track of anything that might belong in an explicit group by statement.
		 */
		List<ColumnConditions> groupByColumns = new ArrayList<ColumnConditions>();
		/*
		 * Do we need an explicit group by statement?
		 * This happens when we have an aggregate function (e.g. SUM, COUNT) in
		 * our SELECT list
		 */
		boolean needsGroupBy = false;
		boolean hasValidSelectFields = false;
		/*
		 * Does the SELECT list contain anything which requires an aggregate function?
		 * If so, we need to have a group by clause in the select statement.
		 */		
		Iterator<String> selectIter = query.getSelectElements().iterator();
		// The scan ends at the first aggregate column. Any matched name before that already counts
		// as a valid select field.
		while(selectIter.hasNext() && !needsGroupBy) {
			String nextSelect = selectIter.next();
			Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
			while(allColumnsIter.hasNext()) {
				ColumnConditions nextColumnCondition = allColumnsIter.next();
				if(nextColumnCondition.getName().equals(nextSelect)) {
					hasValidSelectFields = true;
					if(nextColumnCondition.isAggregateColumn()) {
						needsGroupBy = true;
						// get out of the inner loop.
						break;
					}
				}
			}
		}
		// This throws for an empty select list and for one where no name matches a column of the
		// report.
		if(!hasValidSelectFields) {
			throw new QueryException("Query has no valid select fields.");
		}
		/*
		 * Do we need an outer select statement, and should the inner one be distinct?
		 */		
		Iterator<String> selectIter1 = query.getSelectElements().iterator();
		// An outer select is needed when any selected column defines an outer select column. The
		// scan stops after the first select element that sets it, so only columns seen up to that
		// point can turn off inner DISTINCT.
		while(selectIter1.hasNext() && !outerSelectRequired) {
			String nextSelect = selectIter1.next();
			Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
			while(allColumnsIter.hasNext()) {
				ColumnConditions nextColumnCondition = allColumnsIter.next();
				if(nextColumnCondition.getName().equals(nextSelect)) {
					if(nextColumnCondition.getOuterSelectColumn()!=null){
						outerSelectRequired = true;
						if(!nextColumnCondition.isInnerSelectDistinct()) {
							innerSelectDistinct = false;
						}
					}
				}
			}
		}
	
		/*
		 * Are there any columns in the select list that require a join?
		 */		
		Iterator<String> selectIter2 = query.getSelectElements().iterator();
		while (selectIter2.hasNext()) {
			String nextSelect = selectIter2.next();
			Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
			while(allColumnsIter.hasNext()) {
				ColumnConditions nextColumnCondition = allColumnsIter.next();
				if(nextColumnCondition.getName().equals(nextSelect)) {
					if(nextColumnCondition.getOuterSelectColumn()!=null){
						// what goes in the outer select statement?
						outerSelect.addColumn(new TableColumn(null, nextColumnCondition.getOuterSelectColumn()));
						// Outer columns that are not aggregates form the outer GROUP BY.
						if(!nextColumnCondition.getOuterSelectColumn().isAggregateColumn()) {
							outerSelect.addGroup(new Group(nextColumnCondition.getOuterSelectColumn()));
						}
					}
					// what goes in the inner select statement?
					select.addColumn(nextColumnCondition.getColumn());
					// The outer column is given by the inner column's alias with no table, so it
					// refers to the output of the named inner select. It is always grouped.
					if(nextColumnCondition.isColumnInOuterSelect()) {
						// what goes in the outer select statement?
						TableColumn outerColumn = new TableColumn(null, nextColumnCondition.getColumn().getAlias());
						outerSelect.addColumn(outerColumn);
						outerSelect.addGroup(new Group(outerColumn));
					}
					if(!nextColumnCondition.isAggregateColumn()) {
						groupByColumns.add(nextColumnCondition);
					}
					Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator();
					while(conditionsIter.hasNext()) {
						Condition nextCondition = conditionsIter.next();
						if(nextCondition instanceof JoinCondition) {
							// we need to add the JoinCondition table
							// to the from clause.
							select.addTable(((JoinCondition)nextCondition).getSource().getTable());
							select.addTable(((JoinCondition)nextCondition).getDest().getTable());
						} else if(nextCondition instanceof CompareCondition){
							/* 
							 * we need to add the column table to the FROM clause
							 * ONLY if it is not an OUTERCOLUMN
							 */
							if(((CompareCondition)nextCondition).getColumn() instanceof TableColumn) {
								select.addTable(((TableColumn)(((CompareCondition) nextCondition).getColumn())).getTable());
							}
						}
						// This relies on Condition equality, so a join shared by several columns
						// is emitted once.
						if(!conditions.contains(nextCondition)) {
							conditions.add(nextCondition);
						}
					}
					List<ColumnConditions> dependents = nextColumnCondition.getDependentColumns();
					Iterator<ColumnConditions> dependentIter = dependents.iterator();
					while(dependentIter.hasNext()) {
						ColumnConditions nextDependent = dependentIter.next();
						// Group-by-only dependents stay out of the select list but are still
						// grouped unless they are aggregates.
						if(!nextDependent.isGroupByOnly()) {
							select.addColumn(nextDependent.getColumn());
						}
						if(!nextDependent.isAggregateColumn()) {
							groupByColumns.add(nextDependent);
						}
						Iterator<Condition> conditionsIter1 = nextDependent.getConditions().iterator();
						while(conditionsIter1.hasNext()) {
							Condition nextCondition = conditionsIter1.next();
							if(nextCondition instanceof JoinCondition) {
								// we need to add the JoinCondition table
								// to the from clause.
								select.addTable(((JoinCondition)nextCondition).getSource().getTable());
								select.addTable(((JoinCondition)nextCondition).getDest().getTable());
							} else if(nextCondition instanceof CompareCondition){
								/* 
								 * we need to add the column table to the FROM clause
								 * ONLY if it is not an OUTERCOLUMN
								 */
								if(((CompareCondition)nextCondition).getColumn() instanceof TableColumn) {
									select.addTable(((TableColumn)(((CompareCondition) nextCondition).getColumn())).getTable());
								}
							}
							if(!conditions.contains(nextCondition)) {
								conditions.add(nextCondition);
							}
						}
					}
					// Only the first column whose name matches a select element is used.
					break;
				}
			}
		}
		
		/*
		 * Iterate over any filters
		 */
		Iterator<ReportFilter> filterIter = query.getFilters().iterator();
		while(filterIter.hasNext()) {
			ReportFilter nextFilter = filterIter.next();
			String fieldName = nextFilter.getFilterField();
			
			/* check for date type */
			boolean isDate = (fieldName.indexOf("date") != -1);
			// This defaults to the current time. If the date cannot be parsed, the error is logged
			// and the current time is bound in place of the filter value.
			long dateValue = System.currentTimeMillis();
			
			if(isDate) {
				/* parse the date value */
				try {
					dateValue = getDateValue(nextFilter.getFilterValue());
				} catch(ParseException pe) {
					logger.error("ReportQueryPreparedStatement.buildReportQueryStatement() failed to parse date value:" + nextFilter.getFilterValue());
				}
			}			
						
			Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
			while(allColumnsIter.hasNext()) {
				ColumnConditions nextColumnCondition = allColumnsIter.next();
				if(nextColumnCondition.getName().equals(fieldName)) {
					Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator();
					while(conditionsIter.hasNext()) {
						Condition nextCondition = conditionsIter.next();
						if(nextCondition instanceof JoinCondition) {
							// we need to add the JoinCondition table
							// to the from clause.
							select.addTable(((JoinCondition)nextCondition).getSource().getTable());
							select.addTable(((JoinCondition)nextCondition).getDest().getTable());
						} else if(nextCondition instanceof CompareCondition){
							/* 
							 * we need to add the column table to the FROM clause
							 * ONLY if it is not an OUTERCOLUMN
							 */
							if(((CompareCondition)nextCondition).getColumn() instanceof TableColumn) {
								select.addTable(((TableColumn)(((CompareCondition) nextCondition).getColumn())).getTable());
							}
						}
						if(!conditions.contains(nextCondition)) {
							conditions.add(nextCondition);
						}
					}
					boolean needsQuotes = false;
					String filterType = nextFilter.getFilterType();
					String filterValue = nextFilter.getFilterValue();
					Condition condition = null;
					
					/*
					 * If the operator is IN, we need to split the field value on commas.
					 */
					if(filterType.equalsIgnoreCase("IN")) {
						// An IN value is split on commas, and each part is trimmed and passed
						// through removeEnclosingQuotes before binding. For example, "a, 'b'"
						// binds two strings and renders two "?" placeholders. A comma inside a
						// value always splits it.
						String[] values = filterValue.split(",");
						for(int i=0; values != null && i<values.length;i++) {
							String value = values[i].trim();
							value = removeEnclosingQuotes(value);
							query.addParameter(value);
							values[i]="?";
						}
						condition = new INCondition(nextColumnCondition.getColumn(), values, needsQuotes);						
					} else if((filterType.toUpperCase().equals("IS") ||
							filterType.toUpperCase().equals("IS NOT")) && 
							filterValue.toUpperCase().equals("NULL")) {
						condition = new CompareCondition(nextColumnCondition.getColumn(), filterType, filterValue , needsQuotes);						
					} else {
						
						// Operators other than IN and IS/IS NOT NULL bind exactly one parameter.
						// It is a Date for date fields and the raw string otherwise. The operator
						// text itself is passed into the condition as given.
						Object parameterValue = isDate?new Date(dateValue):filterValue;
						// Parameters are appended in the order conditions are passed to
						// select.addCondition: simple filters first, then complex filters.
						// Reordering these loops changes which value each "?" receives.
						query.addParameter(parameterValue);
						
						
						condition = new CompareCondition(nextColumnCondition.getColumn(), filterType, "?" , needsQuotes);
					}
					// Filter conditions go straight into the select. Unlike the collected column
					// conditions, they skip the table-presence check below.
					select.addCondition(condition);
					// Only the first column with the filter's name is used. A filter naming no
					// column of the report is ignored and binds nothing.
					break;
				}
			}
		}
		// handle the complex filters.		
		Iterator<ComplexFilter> filterIter1 = query.getComplexFilters().iterator();		
		// for each complex filter		
		while(filterIter1.hasNext()) {			
			ComplexFilter complexFilter = filterIter1.next();	
			// get the left and right filter
			ReportFilter leftFilter = complexFilter.getLeftFilter();
			ReportFilter rightFilter = complexFilter.getRightFilter();
						
			// name value e.g. 'uname'
			String leftFieldName = leftFilter.getFilterField();
			String rightFieldName = rightFilter.getFilterField();
					
			Condition leftCondition = null;
			Condition rightCondition = null;
			boolean hasLeftFilterParam = false;
			boolean hasRightFilterParam = false;
			
			String leftFilterType = leftFilter.getFilterType();
			String rightFilterType = rightFilter.getFilterType();
			String leftFilterValue = leftFilter.getFilterValue();
			String rightFilterValue = rightFilter.getFilterValue();
			
			List<String> leftInFilterValues = new ArrayList<String>();
			List<String> rightInFilterValues = new ArrayList<String>();
			
			/* check for date type */
			boolean isLeftFilterDate = (leftFieldName.indexOf("date") != -1);
			long leftFilterDateValue = System.currentTimeMillis();
			
			if(isLeftFilterDate) {
				/* parse the date value */
				try {
					leftFilterDateValue = getDateValue(leftFilterValue);
				} catch(ParseException pe) {
					logger.error("ReportQueryPreparedStatement.buildReportQueryStatement() failed to parse date value:" + leftFilterValue);
				}
			}
			
			/* check for date type */
			boolean isRightFilterDate = (rightFieldName.indexOf("date") != -1);
			long rightFilterDateValue = System.currentTimeMillis();
			
			if(isRightFilterDate) {
				/* parse the date value */
				try {
					rightFilterDateValue = getDateValue(rightFilterValue);
				} catch(ParseException pe) {
					logger.error("ReportQueryPreparedStatement.buildReportQueryStatement() failed to parse date value:" + rightFilterValue);
				}
			}
			
			Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
			while(allColumnsIter.hasNext()) {
				ColumnConditions nextColumnCondition = allColumnsIter.next();
				if(nextColumnCondition.getName().equals(leftFieldName)) {
					Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator();
					while(conditionsIter.hasNext()) {
						Condition nextCondition = conditionsIter.next();
						if(nextCondition instanceof JoinCondition) {
							// we need to add the JoinCondition table
							// to the from clause.
							select.addTable(((JoinCondition)nextCondition).getSource().getTable());
							select.addTable(((JoinCondition)nextCondition).getDest().getTable());
						} else if(nextCondition instanceof CompareCondition){
							/* 
							 * we need to add the column table to the FROM clause
							 * ONLY if it is not an OUTERCOLUMN
							 */
							if(((CompareCondition)nextCondition).getColumn() instanceof TableColumn) {
								select.addTable(((TableColumn)(((CompareCondition) nextCondition).getColumn())).getTable());
							}
						}						
						if(!conditions.contains(nextCondition)) {
							conditions.add(nextCondition);
						}
					}
					if (leftFilterType.equalsIgnoreCase("IN")) {
						String[] values = leftFilterValue.split(",");
						for(int i=0; values != null && i<values.length;i++) {
							String value = values[i].trim();
							value = removeEnclosingQuotes(value);
							leftInFilterValues.add(value);
							values[i]="?";
						}
						leftCondition = new INCondition(nextColumnCondition.getColumn(), values, false);						
					} else if((leftFilterType.toUpperCase().equals("IS") ||
							leftFilterType.toUpperCase().equals("IS NOT")) && 
							leftFilterValue.toUpperCase().equals("NULL")) {
						leftCondition = new CompareCondition(nextColumnCondition.getColumn(), leftFilterType, leftFilterValue , false );						
					} else {
						hasLeftFilterParam = true;
						
						leftCondition = new CompareCondition(nextColumnCondition.getColumn(), leftFilterType, "?" , false );			
					}
				} if (nextColumnCondition.getName().equals(rightFieldName)) {
					Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator();
					while(conditionsIter.hasNext()) {
						Condition nextCondition = conditionsIter.next();
						if(nextCondition instanceof JoinCondition) {
							// we need to add the JoinCondition table
							// to the from clause.
							select.addTable(((JoinCondition)nextCondition).getSource().getTable());
							select.addTable(((JoinCondition)nextCondition).getDest().getTable());
						} else if(nextCondition instanceof CompareCondition){
							/* 
							 * we need to add the column table to the FROM clause
							 * ONLY if it is not an OUTERCOLUMN
							 */
							if(((CompareCondition)nextCondition).getColumn() instanceof TableColumn) {
								select.addTable(((TableColumn)(((CompareCondition) nextCondition).getColumn())).getTable());
							}
						}						
						if(!conditions.contains(nextCondition)) {
							conditions.add(nextCondition);
						}
					}
					if (rightFilterType.equalsIgnoreCase("IN")) {
						String[] values = rightFilterValue.split(",");
						for(int i=0; values != null && i<values.length;i++) {
							String value = values[i].trim();
							value = removeEnclosingQuotes(value);
							rightInFilterValues.add(value);
							values[i]="?";
						}
						rightCondition = new INCondition(nextColumnCondition.getColumn(), values, false);						
					} else if((rightFilterType.toUpperCase().equals("IS") ||
							rightFilterType.toUpperCase().equals("IS NOT")) && 
							rightFilterValue.toUpperCase().equals("NULL")) {
						rightCondition = new CompareCondition(nextColumnCondition.getColumn(), rightFilterType, rightFilterValue , false );						
					} else {
						hasRightFilterParam = true;						
						rightCondition = new CompareCondition(nextColumnCondition.getColumn(), rightFilterType, "?" , false );						
					}
				} 
			}
			// Parameters for a complex filter are added only once both sides have matched a
			// column, so a filter whose other side names no column adds no condition and binds no
			// value. Left values always go before right values.
			if (leftCondition!=null && rightCondition!=null) {
				if(hasLeftFilterParam) {
					query.addParameter(isLeftFilterDate?new Date(leftFilterDateValue):leftFilterValue);					
				} else {
					// For an IN side, this binds the values collected above. For an IS NULL side,
					// the list is empty and nothing is bound.
					Iterator<String> inFilterIter = leftInFilterValues.iterator();
					while(inFilterIter.hasNext()) {
						String nextValue = inFilterIter.next();
						query.addParameter(nextValue);
					}
				}
				if(hasRightFilterParam) {				
					query.addParameter(isRightFilterDate?new Date(rightFilterDateValue):rightFilterValue);
				} else { 
					Iterator<String> inFilterIter = rightInFilterValues.iterator();
					while(inFilterIter.hasNext()) {
						String nextValue = inFilterIter.next();
						query.addParameter(nextValue);
					}
				}
				// The operator is compared case-insensitively. Values other than OR and AND add no
				// condition.
				if (complexFilter.getOperator().toUpperCase().equals("OR")) {
					select.addCondition(new ORCondition(leftCondition,rightCondition));
				} if (complexFilter.getOperator().toUpperCase().equals("AND")) {
					select.addCondition(new ANDCondition(leftCondition,rightCondition));
				} 
			}			
		}
		/*
		 * finally, worry about the order by elements.
		 */
		boolean orderOrientation = query.isOrderAscending();
		Iterator<String> orderIter = query.getOrderByElements().iterator();
		// The inner ORDER BY is built only when there is no outer select. In the outer case,
		// outerOrderBy orders by alias instead, because the inner columns are visible only under
		// their aliases. Every order column is also added to the select list.
		while(orderIter.hasNext() && !outerSelectRequired) {
			String nextOrder = orderIter.next();
			Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
			while(allColumnsIter.hasNext()) {
				ColumnConditions nextColumnCondition = allColumnsIter.next();
				if(nextColumnCondition.getName().equals(nextOrder)) {
					select.addColumn(nextColumnCondition.getColumn());
					if(!nextColumnCondition.isAggregateColumn()) {
						// This is the only place where group-by entries are de-duplicated. Select
						// and dependent columns may still appear twice.
						if(!groupByColumns.contains(nextColumnCondition)) {
							groupByColumns.add(nextColumnCondition);
						}
					}
					Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator();
					while(conditionsIter.hasNext()) {
						Condition nextCondition = conditionsIter.next();
						if(nextCondition instanceof JoinCondition) {
							// we need to add the JoinCondition table
							// to the from clause.
							select.addTable(((JoinCondition)nextCondition).getSource().getTable());
							select.addTable(((JoinCondition)nextCondition).getDest().getTable());
						} else if(nextCondition instanceof CompareCondition){
							/* 
							 * we need to add the column table to the FROM clause
							 * ONLY if it is not an OUTERCOLUMN
							 */
							if(((CompareCondition)nextCondition).getColumn() instanceof TableColumn) {
								select.addTable(((TableColumn)(((CompareCondition) nextCondition).getColumn())).getTable());
							}
						}
						if(!conditions.contains(nextCondition)) {
							conditions.add(nextCondition);
						}
					}			
					select.addOrder(nextColumnCondition.getColumn().getTable(), nextColumnCondition.getColumn().getName(), orderOrientation);
					break;
				}
			}
		}
		/*
		 * Any column determined necessary by earlier code gets to go in the
		 * group by clause.
		 */		
		Iterator<ColumnConditions> groupIter = groupByColumns.iterator();
		while(groupIter.hasNext()) {
			ColumnConditions groupColumnCondition = groupIter.next();
			// Group-by candidates whose column has no table are left out of GROUP BY.
			if(groupColumnCondition.getColumn().getTable()!=null) {
				select.addGroup(groupColumnCondition.getColumn().getTable(), groupColumnCondition.getColumn().getName());
			}
		}
		
		
		
		/*
		 * Any join conditions get added.  Note that only conditions where both sides of the
		 * condition have their tables represented in the query get added.
		 */
		Iterator<Condition> joinIter = conditions.iterator();
		// A join condition is kept only when both of its tables ended up in the FROM clause. A
		// compare condition is kept only when its column is a TableColumn whose table is present.
		// Other condition types collected above are never added.
		while(joinIter.hasNext()) {
			Condition nextCondition = joinIter.next();
			if(nextCondition instanceof JoinCondition) {
				if(select.hasTable(((JoinCondition)nextCondition).getSource().getTable()) &&
						select.hasTable(((JoinCondition)nextCondition).getDest().getTable())) {
					select.addCondition(nextCondition);
				}
			}else if(nextCondition instanceof CompareCondition){
				if(((CompareCondition)nextCondition).getColumn() instanceof TableColumn) {
					if(select.hasTable(((TableColumn)(((CompareCondition) nextCondition).getColumn())).getTable())) {
						select.addCondition(nextCondition);
					}
				}
			}
		}
		/*
		 * At this point in the process, we might have a plain select statement, or we might have an
		 * outer + inner scheme.  
		 */	
		String commandText=null;
		// In the outer form, the inner select becomes a derived table named "inner_select". It is
		// DISTINCT unless a scanned column opted out.
		if(outerSelectRequired) {
			// inner select statements needs to be treated  as table elements and named. (The name is arbitrary.)
			select.setInnerSelect(true);
			select.setTreatAsTable(true);
			if(innerSelectDistinct) {
				select.setDistinct(true);
			}
			select.setName("inner_select");
			// inner select statement has been built - add to outer select statement.
			outerSelect.addTable(select);
			// tack on any necessary order by elements.
			outerOrderBy(query, outerSelect);
			commandText = outerSelect.toString();
		} else {
			// no need for outer select, just use the normal select statement.
			commandText = select.toString();
		}
		query.setCommandText(commandText);
		logger.info(String.format("Report SQL statement generated: %s",commandText));
	}
	
	/**
	 * Orders the outer select by the aliases of the named columns. All of them use the query's
	 * single ascending or descending flag.
	 */
	private void outerOrderBy(ReportQuery query, Select select) {
		Report report = reportObjectsMap.get(query.getReportName());
		List<ColumnConditions> allAllowedColumns = report.getAllColumnConditions();
		boolean orderOrientation = query.isOrderAscending();
		Iterator<String> orderIter = query.getOrderByElements().iterator();
		while(orderIter.hasNext()) {
			String nextOrder = orderIter.next();
			Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
			while(allColumnsIter.hasNext()) {
				ColumnConditions nextColumnCondition = allColumnsIter.next();
				if(nextColumnCondition.getName().equals(nextOrder)) {
					TableColumn outerColumn = new TableColumn(null, nextColumnCondition.getColumn().getAlias());
					select.addOrder(new Order(outerColumn, orderOrientation));
					break;
				}
			}
		}
	}	
}
