package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * Max is a Function that returns the maximum value in a group of records
 * 
 */
public class Max extends Function {

	private static String NAME = "MAX";
	
	@Override
	public String getName() {
		return NAME;
	}
}
