package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * Avg is a Function that averages a set of column values.
 * 
 */
public class Avg extends Function {

	/**
	 * The SQL keyword that Function.toString writes before the column name, as in AVG( columnName
	 * ).
	 */
	private static String NAME = "AVG";

	@Override
	public String getName() {
		return NAME;
	}
}
