package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * Min is a Function that returns the minimum value in a group of records
 * 
 */
public class Min extends Function {

	private static String NAME = "MIN";
	
	@Override
	public String getName() {
		return NAME;
	}
}
