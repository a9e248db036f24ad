package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * CompareCondition represents a comparison between a left value and a right value.
 * The comparison types are specified with string arguments, but defaults are
 * provided using the types below.
 * 
 */
public class CompareCondition extends Condition {

	/**
	 * These constants are only defaults; any operator string passed as matchType is written
	 * through unchanged.
	 */
	public static final String EQUALS = "=";
	public static final String GREATER = ">";
	public static final String LESS = "<";
	public static final String GREATEREQUAL = ">=";
	public static final String LESSEQUAL = "<=";
	public static final String LIKE = "LIKE";
	public static final String IS = "IS";
    
	private Column column;
	private String rightValue;
	private String leftValue;
	private String matchType;
	
	/**
	 * 
	 * @param column a table column
	 * @param matchType one of the comparison types
	 * @param rightValue the string to be quoted
	 */
	public CompareCondition(Column column, String matchType, String rightValue) {
		// Quoting is the default, so a String right value becomes a SQL literal, for example
		// O'Neil becomes 'O''Neil'.
		this (column, matchType,rightValue, true);
	}
	
	
	/**
	 * 
	 * @param column a table column
	 * @param matchType one of the comparison types
	 * @param rightValue will be quoted using '..' is addQuotes is true
	 * @param addQuotes whether to quote the argument
	 */
	public CompareCondition(Column column, String matchType, String rightValue, boolean addQuotes) {
		this.column = column;
		if (addQuotes) {
			// A null right value with quoting becomes the bare word NULL, which pairs with IS to
			// form IS NULL.
			this.rightValue = addQuotes(rightValue);
		} else {
			// Without quoting the text is inserted as raw SQL, such as a column reference or an
			// expression.
			this.rightValue = rightValue;
		}
		this.matchType = matchType;
		
		// A null leftValue marks the column form; toString then renders the column in place of
		// leftValue.
		this.leftValue = null;
	}
		
	/**
	 * 
	 * @param column a table column
	 * @param matchType one of the comparison types
	 * @param rightValue
	 */
	public CompareCondition(Column column, String matchType, float rightValue) {
		this.column = column;
		// The float is written through Java string conversion, for example 2.5f gives 2.5 and 1f
		// gives 1.0.
		this.rightValue = "" + rightValue;
		this.matchType = matchType;
		
		this.leftValue = null;
	}

	/**
	 * 
	 * @param column a table column
	 * @param matchType one of the comparison types
	 * @param rightValue
	 */
	public CompareCondition(Column column, String matchType, int rightValue) {
		this.column = column;
		this.rightValue = "" + rightValue;
		this.matchType = matchType;
		
		this.leftValue = null;
	}
	
	/**
	 * 
	 * @param column a boolean table column
	 * @param matchType one of the comparison types
	 * @param rightValue
	 */
	public CompareCondition(Column column, String matchType, boolean rightValue) {
		this.column = column;
		// The boolean is written as true or false, unquoted, and the database dialect must accept
		// that literal.
		this.rightValue = "" + rightValue;
		this.matchType = matchType;
		
		this.leftValue = null;
	}

	
	/**
	 * 
	 * @param table a source table
	 * @param columnname the column name in the table
	 * @param matchType one of the comparison types
	 * @param rightValue usually true or false
	 */
	public CompareCondition(Table table, String columnname, String matchType, boolean rightValue) {
		// The Table overloads look up the column by name and then delegate, so they behave like
		// the Column forms.
		this (table.getTableColumn(columnname), matchType, rightValue);
	}
	
	/**
	 * 
	 * @param table a source table
	 * @param columnname the column name in the table
	 * @param matchType one of the comparison types
	 * @param rightValue
	 */
	public CompareCondition(Table table, String columnname, String matchType, int rightValue) {
		this (table.getTableColumn(columnname), matchType, rightValue);
	}
	
	/**
	 * 
	 * @param table a source table
	 * @param columnname the column name in the table
	 * @param matchType one of the comparison types
	 * @param rightValue
	 */
	public CompareCondition(Table table, String columnname, String matchType, float rightValue) {
		this (table.getTableColumn(columnname), matchType, rightValue);
	}

	
	
	/**
	 * 
	 * @param table a source table
	 * @param columnname the column name in the table
	 * @param matchType one of the comparison types
	 * @param rightValue the string to be quoted
	 */
	public CompareCondition(Table table, String columnname, String matchType, String rightValue) {
		this (table.getTableColumn(columnname), matchType, rightValue);
	}
	
	
	/**
	 * 
	 * @param leftValue
	 * @param matchType one of the comparison types
	 * @param rightValue
	 */
	public CompareCondition(String leftValue, String matchType, String rightValue) {
		// Both sides are quoted, so this form compares two literals rather than two columns.
		this.leftValue = addQuotes(leftValue);
		this.rightValue = addQuotes(rightValue);
		this.matchType = matchType;
		
		this.column = null;
	}
	
	
	/**
	 * 
	 * @param leftValue
	 * @param matchType one of the comparison types
	 * @param rightValue
	 */
	public CompareCondition(float leftValue, String matchType, float rightValue) {
		// The literal forms leave column null, so getColumn returns null for them.
		this.leftValue = "" +leftValue;
		this.rightValue = "" +rightValue;
		this.matchType = matchType;
		
		this.column = null;
	}

	/**
	 * 
	 * @param leftValue
	 * @param matchType one of the comparison types
	 * @param rightValue
	 */
	public CompareCondition(int leftValue, String matchType, int rightValue) {
		this.leftValue = "" +leftValue;
		this.rightValue = "" +rightValue;
		this.matchType = matchType;
		
		this.column = null;
	}


	/**
	 * 
	 * @param leftValue
	 * @param matchType one of the comparison types
	 * @param rightValue
	 */
	public CompareCondition(boolean leftValue, String matchType, boolean rightValue) {
		this.leftValue = "" +leftValue;
		this.rightValue = "" +rightValue;
		this.matchType = matchType;
		
		this.column = null;
	}
	
	
	public Column getColumn() {
		return column;
	}
		
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		if (getIndent() != null) {
			buffer.append(getIndent().toString());		  
		  }
		  // The left side is chosen in this order: the literal value, then the table column, then
		  // the plain column name.
		  if (column == null) {
			  buffer.append(leftValue);
		  } else if (column instanceof TableColumn) {
			  // The false argument is passed to TableColumn.toString here and in Group and Order
			  // alike.
			  buffer.append(((TableColumn)column).toString(false));
		  } else {
			  buffer.append(column.getName());
		  }
		  buffer.append(" ");
		  // A null matchType throws a NullPointerException here when the condition is rendered.
		  buffer.append(matchType.toString());
		  buffer.append(" ");
		  buffer.append(rightValue);
		return buffer.toString();
	}
		
		
}
