package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * ROUND is a Function that will ROUND a column to a given number of decimals.
 * 
 */
public class Round extends Function {
	
	private static String NAME = "ROUND";
	
	/**
	 * The value is written as given; a negative count is passed straight to ROUND.
	 */
	private int decimals = 0;
	
	/**
	 * Used round the argument to the given number of decimal places
	 * @param decimals
	 */
	public Round(int decimals){
		this.decimals = decimals;
	}
	
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String toString() {
		  StringBuffer buffer = new StringBuffer();
		  if (getIndent() != null) {
			  buffer.append(getIndent().toString());		  
		  }
		// Example: Round(2) on the column price renders as ROUND( price, 2 ).
		buffer.append(getName() + "( " + columnName + ", " + decimals +" )");
		return buffer.toString();
	}
	
	

	
	
}
