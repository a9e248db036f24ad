package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * Distinct is used as a Function for a column in conjunction with a SUM, AVG, etc. function. 
 * Ex: SUM( Distinct( columnName)
 * 
 */
public class Distinct extends Function {

	/**
	 * Rendered like any Function, as DISTINCT( columnName ), ready to nest inside another
	 * aggregate.
	 */
	private static String NAME = "DISTINCT";
	
	@Override
	public String getName() {
		// Returns the constant keyword that Function.toString places before the column.
		return NAME;
	}

}
