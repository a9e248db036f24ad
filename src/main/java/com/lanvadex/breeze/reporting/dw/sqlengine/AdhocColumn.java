package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A AdhocColumn is a Column that is defined with something other then a string name,
 * most frequently an expression like `quantity * price`.
 *
 */
public class AdhocColumn extends Column 
{
    private static final Logger logger = LogManager.getLogger(AdhocColumn.class);
    private String expression;
    
    /**
     * Create an AdhocColumn. The toString method will produce output like:
     * 
     * indent expression AS columnName
     * 
     * The expression is not quoted by the toString method.
     * @param expression
     * @param columnName
     */
    public AdhocColumn(String expression, String columnName) {
    	// The expression is kept verbatim and emitted without quoting, so callers must supply
    	// valid SQL text.
    	this.expression = expression;
        setName(columnName);
        // A depth-zero indent is set here, so the null fallback in toString only applies after a
        // caller clears the indent.
        setIndent(new Indentation(0));
    }    
    
    @Override
    public String toString() {
    	StringBuilder buffer = new StringBuilder();
    	if (getIndent() == null) {
    		setIndent(new Indentation(1));
    	}
    	buffer.append(getIndent().toString());
    	buffer.append(expression);
   	    // With a null name the column is written without an alias, for example just quantity *
   	    // price.
   	    if (getName() != null) {
    	    	buffer.append(" AS ");
    	    	buffer.append(getName());
    	    }
        
    	return buffer.toString(); 
    }            
}
