package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * ISNULL is a Function that will return a constant value if the column value is NULL.
 * Ordinarily the constant value is 0, but a different value may be specified with replaceValue.
 * The most common use of this is to make SUM or MIN capture values that are NULL rather than
 * ignore the value.
 * 
 */
public class IsNull extends Function {
	
	private static String NAME = "ISNULL";
	/**
	 * The default replacement is the unquoted literal 0; other values are also inserted unquoted.
	 */
	private String replaceValue = "0";
	
	@Override
	public String getName() {
		return NAME;
	}
	
	public void setReplaceValue(String replaceValue) {
		this.replaceValue = replaceValue;
	}

	@Override
	public String toString() {
		  StringBuffer buffer = new StringBuffer();
		  if (getIndent() != null) {
			  buffer.append(getIndent().toString());		  
		  }
		// Example: column qty with the default gives ISNULL( qty, 0 ).
		buffer.append(getName() + "( " + columnName + ", " + replaceValue +" )");
		return buffer.toString();
	}
	
	

	
	
}
