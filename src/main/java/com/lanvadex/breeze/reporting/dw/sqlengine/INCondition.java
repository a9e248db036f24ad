package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import java.util.Collection;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * INCondition represents an IN test for a column. The arguments of the comparison can be one of:
 * <UL>
 * <LI>Collection: the values of the collection are converted to strings are placed in an IN list.
 * If the objects are non-numeric they will be enclosed in single quotes.
 * 
 * <LI>an explicit Select statement can be provided.
 * <LI>Array (String, int, float): The values of the array are converted to strings and placed in an IN list  
 * </UL>
 *
 */
public class INCondition extends Condition {

	
    private static final Logger logger = LogManager.getLogger(INCondition.class);
    
    private TableColumn column;
    private String value;
    private Select subSelect;
    /**
     * False by default; setNotIn(true) switches the output to NOT IN.
     */
    private boolean notIn = false;
    
    /**
     * produces column IN (obj1, obj2, obj3...)
     * @param column the column to match against
     * @param values object arguments. If the objects are not Strings, they will be
     * converted to a String representation using toString. If the objects
     * fail a instanceof check to java.lang.Number, single quotes (' ') will be added around them.
     */
    public INCondition(TableColumn column, Collection values) {
        this.column = column;
        StringBuffer v = new StringBuffer();
        // The hasNext check is read ahead so that a comma goes between items but not after the
        // last one.
        Iterator i = values.iterator();
        boolean hasNext = i.hasNext();
        while (hasNext) {
            Object curr = i.next();
            hasNext = i.hasNext();
            // Anything that is not a Number is quoted, including Booleans and Dates, for example 3
            // and x become 3,'x'.
            if (!(curr instanceof Number)) {
            	// A null element throws a NullPointerException at toString.
            	v.append(addQuotes(curr.toString())); // add quotes around values
            } else {
                v.append(curr);          
            }
            // Example: the values 1, a and 2 give 1,'a',2.
            if (hasNext) { v.append(','); }
        }        
        this.value = v.toString();
    }


    /**
     * produces column IN ( M, T,...)
     * @param column the column to match against
     * @param values Strings to compare against, not quoted.
     */
    public INCondition(TableColumn column, String[] values) {
 		// This form does not quote, so the strings must already be valid SQL values.
 		this (column, values, false);
    }
    
    /**
     * produces column IN ( 'M', 'T',...)
     * @param column the column to match against
     * @param values Strings to compare against.
     * @param addQuotes whether to add quotes around the argument
     */
    public INCondition(TableColumn column, String[] values, boolean addQuotes) {
        this.column = column;
        StringBuffer v = new StringBuffer();
        for (int i=0; i<values.length; i++) {
        	if (addQuotes) {
        		 // A null element becomes NULL, because addQuotes maps null to that keyword.
        		 v.append(addQuotes(values[i]));
        	} else {
        		v.append(values[i]);
        	}
            // An empty array leaves the value empty and renders as IN (), which SQL rejects.
            if (i < (values.length -1)) { v.append(','); }
        }        
        this.value = v.toString();
    }

    
    /**
     * produces column IN ( 1, 2, 3 ...)
     * @param column the column to match against
     * @param values integer values to compare against.
     */
    public INCondition(TableColumn column, int[] values) {
        this.column = column;
        StringBuffer v = new StringBuffer();
        for (int i=0; i<values.length; i++) {
        		v.append(values[i]); 
            if (i < (values.length -1)) { v.append(','); } // figure last one out
        }
        this.value = v.toString();
    }

    /**
     * produces column IN (1.0, 2.0, 3.0 ...)
     * @param column
     * @param values float values to compare against
     */
    public INCondition(TableColumn column, float[] values) {
        this.column = column;
        StringBuffer v = new StringBuffer();
        for (int i=0; i<values.length; i++) {
        		// Floats use Java formatting, for example 1.5f,2f gives 1.5,2.0.
        		v.append(values[i]); 
            if (i < (values.length -1)) { v.append(','); } // figure last one out
        }
        this.value = v.toString();
    }
    
    /**
     * produces column IN ( SELECT ...)
     * @param column the column to match
     * @param subSelect a Select object that returns values
     */
	public INCondition(TableColumn column, Select subSelect) {
    	this.column = column;
    	// value stays null here, and toString picks this subSelect first.
    	this.subSelect = subSelect;
	}
	
    /**
     * produces column IN (expression)
     * @param column the column to match
     * @param subSelect an expression that returns one or more values. Might be a 
     * subselect, but that is more commonly done with the explicit Select
     * object
     */
	public INCondition(TableColumn column, String subSelect) {
    	this.column = column;
    	// The expression is inserted verbatim between the parentheses.
    	this.value = subSelect;
	}
	
	public INCondition(Table table, String columnname, Collection values) {
		this (table.getTableColumn(columnname), values);
	}
	
	public INCondition(Table table, String columnname, float[] values) {
		this (table.getTableColumn(columnname), values);
	}
	
	public INCondition(Table table, String columnname, int[] values) {
		this (table.getTableColumn(columnname), values);
	}
	
	public INCondition(Table table, String columnname, Select subSelect) {
		this (table.getTableColumn(columnname), subSelect);
	}
	
	public INCondition(Table table, String columnname, String subSelect) {
		this (table.getTableColumn(columnname), subSelect);
	}
	
	public INCondition(Table table, String columnname, String[] values) {
		this (table.getTableColumn(columnname), values);
	}
	
	/**
	 * This can be called at any point before toString, which reads the flag when rendering.
	 */
	public void setNotIn(boolean notIn) {
		this.notIn = notIn;
	}
	
	
    
    public TableColumn getColumn() {
        return column;
    }
		
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
		  if (getIndent() != null) {
			  buffer.append(getIndent().toString());		  
		  }
        // The column is rendered with the no-argument toString, unlike CompareCondition, which
        // uses toString(false).
        buffer.append(column.toString());
        if (notIn) { buffer.append(" NOT"); }
        buffer.append(" IN (");
        
        if (getIndent() != null) {
            // The list or subselect goes one indent step deeper than the condition itself.
            buffer.append(getIndent().toString() + Indentation.INDENT );
        }
		
        
        // A subselect takes priority; a Select constructor never sets value, so only one of them
        // is rendered.
        if (subSelect != null) {
        	if (getIndent() != null) {
        		// The subselect shares this indent object, which replaces the indent it had
        		// before.
        		subSelect.setIndent(getIndent()); // get the indent right
        	}
        	buffer.append(subSelect.toString());
        } else {
            buffer.append(value);		
        }
        
		  if (getIndent() != null) {
			  // The closing parenthesis is placed back at the condition's own indent.
			  buffer.append(getIndent());		  
		  }
        
        buffer.append(")" );

		  
        return buffer.toString();
    }
        
        
}
