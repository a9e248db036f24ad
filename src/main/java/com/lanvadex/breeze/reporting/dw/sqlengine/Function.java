package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

/**
 * Function is an abstract superclass for functions like Count, Distinct, Max etc.
 * in a SQL statement. Functions are used in conjunction with a named table column.
 * For example, a count function would produce a SQL fragment like COUNT( columnName ).
 * 
 */
public abstract class Function implements Formatable {
	
	
	/**
	 * Subclasses read this field directly in their own toString, so it has to be set beforehand or
	 * null is printed.
	 */
	protected String columnName;
	/**
	 * Unlike Condition, the indent starts out null, so the output has no leading whitespace until
	 * one is set.
	 */
	private Indentation indent;
	
	/**
	 * Get the SQL name of the function
	 * @return the name of the function
	 */
	public abstract String getName();

	/**
	 * Set the name of the table column that the function is operating on
	 * @param columnName the column name that the function is operating on
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	@Override
	public Indentation getIndent() {
		return indent;
	}

	@Override
	public void setIndent(Indentation indent) {
		this.indent = indent;
	}
	
	@Override
	public String toString() {
		  StringBuffer buffer = new StringBuffer();
		  if (getIndent() != null) {
			  buffer.append(getIndent().toString());		  
		  }
		// Example: Max with column price renders as MAX( price ).
		buffer.append(getName() + "( " + columnName + " )");
		return buffer.toString();
	}

}
