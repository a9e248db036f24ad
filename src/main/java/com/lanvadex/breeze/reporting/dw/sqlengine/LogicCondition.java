package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

/**
 * LogicCondition joins two conditions with a logical operator, rendered as
 * ( left operator right ) with both sides one level deeper than this one.
 * 
 */
public abstract class LogicCondition extends Condition {

	private String operator;
	private Condition left;
	private Condition right;

	protected LogicCondition(String operator, Condition left, Condition right) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	@Override
	public String toString() {
		// A condition with no indentation counts as depth 0, so its operands are rendered at depth
		// 1.
		int depth = (getIndent() != null) ? getIndent().getDepth() : 0;
		// Each call overwrites the operands' indentation, so rendering changes their state. An
		// operand shared by two parents takes the depth of the last one rendered.
		left.setIndent(new Indentation(depth + 1));
		right.setIndent(new Indentation(depth + 1));
		StringBuffer buffer = new StringBuffer();
		// When unset, nothing is written before the bracket or the operator.
		if (getIndent() != null) {
			buffer.append(getIndent().toString());
		}
		buffer.append("(");
		buffer.append(left.toString());
		if (getIndent() != null) {
			buffer.append(getIndent().toString());
		}
		buffer.append(operator);
		buffer.append(right.toString());
		buffer.append(")");
		return buffer.toString();
	}
}
