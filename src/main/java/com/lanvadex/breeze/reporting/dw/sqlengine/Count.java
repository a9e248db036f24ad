package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * Count is a Function that counts the number of rows in group of records
 * 
 */
public class Count extends Function {

	private static String NAME = "COUNT";
	
	@Override
	public String getName() {
		// Written as COUNT( columnName ), so the column name must be set before rendering.
		return NAME;
	}

}
