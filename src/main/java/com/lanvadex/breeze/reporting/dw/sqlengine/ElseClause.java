package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An ElseClause is used on CASE statements to indicate the ELSE of the statement.
 * The structure of the ElseClause is 
 * ELSE statement
 * Note: The else clause itself is not surrounded by parethesis. Their usage may be done
 * by a subclass.
 */

public class ElseClause implements Formatable
{
   
	private static final Logger logger = LogManager.getLogger(ElseClause.class);
	private String statement;
	private Indentation indent;

	/**
	 * For statement, the statement will be S in (ELSE S).
	 * An ending parathensis, if needed will be produced by the caller.
	 * 
	 * @param statement
	 * 
	 */
	public ElseClause(String statement) {
		// The default depth is zero; CaseStatementColumn overwrites it with its own depth plus one
		// when it renders.
		this.indent = new Indentation(0);
		this.statement = statement;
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
	public String toString() {

		StringBuffer buffer = new StringBuffer();
		// A null indent is tolerated, and the ELSE keyword then starts with no leading whitespace.
		if (getIndent() != null) {
			buffer.append(getIndent().toString());
		}
		buffer.append("ELSE ");
		// The statement is written verbatim; a string literal must already be quoted by the
		// caller.
		buffer.append(statement);


		return buffer.toString();
	}
}
