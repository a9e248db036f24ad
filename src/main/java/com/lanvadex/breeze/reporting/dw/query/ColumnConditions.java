package com.lanvadex.breeze.reporting.dw.query;

import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pairs one inner-select column with the conditions that filter it, plus flags for how the column
 * appears in the outer select.
 */
public class ColumnConditions 
{	
	private static final Logger logger = LogManager.getLogger(ColumnConditions.class);

	// Inner Select Column -- may be renamed with a unique parameter...
	private TableColumn column;
	/**
	 * May be the caller's own list when set through the list constructor or setConditions, so
	 * adding here changes that list too.
	 */
	private List<Condition> conditions;
	
	// When true, define the column in the inner select but filter 
	// the column in the outer select.  Used for activity and answer reports.
	private boolean isGroupByOnly = false;
	
	// List of other columns that are dependents on this column.
	// This list only refers to the outer select columns.
	// For example, slide view dependents = dateTimeViewed
	// dateTimeViewed would be created with the filter = "is null"
	private List<ColumnConditions> dependentColumns = new ArrayList<ColumnConditions>();
	
	// The Outer Select may specify a different column than the one defined in the inner select
	// For example, the inner select may define
	// case when continued.date_responded is = '1900-01-01' then null else continued.date_responded end as date_will_continue
	// or
	// continued.date_responded is null as date_will_continue
	// or
	// continued.date_responded as date_will_continue
	private TableColumn outerSelectColumn;	
	
	// Some columns that are the same in the inner select may have different names in the outer select
	// If a shared column is used in the outer select, we only need it included once
	private boolean columnInOuterSelect = true;
	
	// Filter on this column is defined in the inner select as 
	// select distinct on a column (activity id) and then
	// filter by another column like date_responded > x and this_condition is not null
	private boolean innerSelectDistinct = true;
	
	private String name;
	
	public ColumnConditions( TableColumn column, List<Condition> conditions )
	{
		this.column = column;
		// The list is stored as given; a null list makes addCondition throw a
		// NullPointerException.
		this.conditions = conditions;
	}
	
	/**
	 * Starts a fresh list, so later addCondition calls never touch a caller's list.
	 */
	public ColumnConditions( TableColumn column, JoinCondition condition )
	{
		this.column = column;
		this.conditions = new ArrayList<Condition>();
		this.conditions.add( condition );
	}
	
	public ColumnConditions( TableColumn column )
	{
		this.column = column;
		this.conditions = new ArrayList<Condition>();
	}
	
	public TableColumn getColumn()
	{
		return column;
	}
	
	public void setColumn( TableColumn column )
	{
		this.column = column;
	}
	
	public List<Condition> getConditions()
	{
		return this.conditions;
	}
	
	public void setConditions( List<Condition> conditions )
	{
		this.conditions = conditions;
	}
	
	/**
	 * Only join conditions can be added one at a time; other Condition types have to come in
	 * through the list constructor or setConditions.
	 */
	public void addCondition( JoinCondition condition )
	{
		this.conditions.add( condition );
	}
	
	/**
	 * Delegates to the column, so the column must be set or this throws a NullPointerException.
	 */
	public boolean isAggregateColumn()
	{
		return column.isAggregateColumn();
	}
	
	/**
	 * Writes through to the shared TableColumn, so every holder of that column sees the change.
	 */
	public void setAggregateColumn( boolean isAggregateColumn )
	{	
		column.setAggregateColumn( isAggregateColumn );
	}
	
	public List<ColumnConditions> getDependentColumns()
	{
		return dependentColumns;
	}
	
	public void addDependentColumn( ColumnConditions column )
	{
		dependentColumns.add( column );
	}
	
	public boolean isGroupByOnly()
	{
		return isGroupByOnly;
	}
	
	public void setGroupByOnly( boolean isGroupByOnly )
	{
		this.isGroupByOnly = isGroupByOnly;
	}

	public TableColumn getOuterSelectColumn() 
	{
		return outerSelectColumn;
	}

	public void setOuterSelectColumn(TableColumn outerSelectColumn) 
	{
		this.outerSelectColumn = outerSelectColumn;
	}

	// Some columns that are the same in the inner select may have different names in the outer select
	// If a shared column is used in the outer select, we only need it included once
	public boolean isColumnInOuterSelect() 
	{
		return columnInOuterSelect;
	}

	/**
	 * The parameter is named as if negated, but it is stored as given: passing true keeps the
	 * column in the outer select.
	 */
	public void setColumnInOuterSelect(boolean columnNotInOuterSelect) 
	{
		this.columnInOuterSelect = columnNotInOuterSelect;
	}

	public boolean isInnerSelectDistinct() 
	{
		return innerSelectDistinct;
	}

	public void setInnerSelectDistinct(boolean innerSelectDistinct) 
	{
		this.innerSelectDistinct = innerSelectDistinct;
	}

	/*
	 * Get the name of the column ... should be unique
	 */
	public String getName()
	{
		// The outer-select alias wins when one is set, so two instances sharing an inner column
		// can still get different names.
		if ( outerSelectColumn != null )
			return outerSelectColumn.getAlias();
		else
			return this.getColumn().getAlias();
	}
}
