package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * ORCondition represents a OR relationship between two conditions.
 * 
 */
public class ORCondition extends LogicCondition {

	
	
	/**
	 * 
	 * @param left the left Condition
	 * @param right the right Condition
	 */
	public ORCondition (Condition left, Condition right) {
		super ("OR", left, right);
	}
}
