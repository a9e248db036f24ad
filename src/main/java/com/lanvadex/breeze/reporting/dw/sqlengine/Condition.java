package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

/**
 * Condition is an abstract superclass for the various types of conditions. The toString
 * method is guaranteed to work for all of them.
 * 
 */
public abstract class Condition implements Formatable {
	
	/**
	 * Every condition starts at depth zero, so rendering always has an indent unless a caller sets
	 * it to null.
	 */
	private Indentation indent = new Indentation(0);
	
	/** 
	 * addQuotes adds single quotes ('..') around the string, doubling any
	 * single quotes inside it. If the string is null, NULL is returned.
	 * @param s the string to quote
	 * @return the quoted string
	 */
	public static String addQuotes(String s) {
		// Null maps to the unquoted keyword NULL rather than the quoted literal 'null'.
		if (s == null) {
			return "NULL";
		}
		// Embedded single quotes are doubled, so it's becomes 'it''s'.
		return "'" + s.replace("'", "''") + "'";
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
	public abstract String toString();
}
