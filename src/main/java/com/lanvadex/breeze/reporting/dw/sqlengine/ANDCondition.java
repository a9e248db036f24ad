package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * ANDCondition represents a AND relationship between two conditions.
 * 
 */
public class ANDCondition extends LogicCondition {

	
	
	/**
	 * 
	 * @param left the left Condition
	 * @param right the right Condition
	 */
	public ANDCondition (Condition left, Condition right) {
		// The operator string is passed up so the LogicCondition superclass can render the left
		// AND right pair.
		super ("AND", left, right);
	}
}
