package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A CaseStatementColumn is a column that is defined using a CASE statement within
 * a SQL SELECT statement.
 *
 */
public class CaseStatementColumn extends Column 
{
    private static final Logger logger = LogManager.getLogger(CaseStatementColumn.class);
    /**
     * Clauses are written in the order they were added, which matters because SQL takes the first
     * WHEN that matches.
     */
    private List<WhenClause> whenClauses;
    private ElseClause elseClause;
    private String expression;
    
    /**
     * Create an CaseStatementColumn. The toString method will produce output like:
     * 
     * CASE expression*indent when*indent else*indent END AS columnName
     * 
     * @param expression
     * @param columnName
     */
    public CaseStatementColumn(String expression, String columnName) {
    	this.expression = expression;
        setName(columnName);
        whenClauses = new ArrayList<WhenClause>();
        
        // The default depth is zero; the nested WHEN and ELSE lines are placed one level deeper
        // than this.
        setIndent(new Indentation(0));
    }    

    /**
     * Add a WhenClause to the column. Multiple When statements may be created.
     * During the toString, the WhenClause is set to the current indent +1.
     * 
     * @param when
     */
    public void addWhenClause(WhenClause when) {
    	whenClauses.add(when);
    }
    
    /**
     * Set the single (1) ElseClause for this column. During the toString method,
     * the indent is set to the current indent +1.
     * @param elseClause
     */
    public void setElseClause(ElseClause elseClause) {
    	this.elseClause = elseClause;
    }
    
    @Override
    public String toString() {
    	StringBuilder buffer = new StringBuilder();
    	// A cleared indent falls back to depth one, so that depth plus one still works for the
    	// nested clauses.
    	if (getIndent() == null) {
    		setIndent(new Indentation(1));
    	}
    	buffer.append(getIndent().toString());
    	buffer.append("CASE ");
    	buffer.append(expression);
    	
    	for (int i=0; i< whenClauses.size(); i++) {
    		WhenClause nextWhen =  whenClauses.get(i);
    		// Each clause gets a fresh indent one level deeper, overwriting any indent the caller
    		// set on it.
    		nextWhen.setIndent(new Indentation(getIndent().getDepth() + 1));
    		buffer.append(nextWhen.toString());
    	}
    	
    	// ELSE is optional; without it, rows that match no WHEN produce NULL in SQL.
    	if (elseClause != null) {
    		elseClause.setIndent(new Indentation(getIndent().getDepth() + 1));
    		buffer.append(elseClause.toString());
    	}
    	
       	// END is placed at the same depth as CASE so that the block lines up.
       	buffer.append(getIndent().toString());
    	buffer.append("END");
    	    	
    	// A null name leaves the CASE without an AS alias.
    	if (getName() != null) {
    		buffer.append(" AS ");
    		buffer.append(getName());
    	}
    	
    	return buffer.toString(); 
    }        
}
