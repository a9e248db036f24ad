package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Group represents a column in the Group By part of a statement.
 * Despite the simplicity of the structure, it is useful to have a class
 * for doing the toString() pretty printing. 
 * 
 */
public class Group implements Formatable 
{
    
    private static final Logger logger = LogManager.getLogger(Group.class);
    
    private Column column;
    private Indentation indent;

    /**
     * 
     * @param column the Column or TableColumn that supplies the Grouping. Associated tables
     * that are used in the query should be in the from clause.
     */
    public Group(Column column) 
    {
    	// The default depth is zero, so the group line is indented by that depth until a caller
    	// sets another indent.
    	this.indent = new Indentation(0);
    	this.column = column;
    }
    
    @Override
    public Indentation getIndent() {
        return indent;
    }
    
    @Override
    public void setIndent(Indentation indent) {
        this.indent = indent;
    }

    /**
     * Exposes the grouped column so that callers can read it back after construction.
     */
    public Column getColumn() {
        return column;
    }


    /**
     * Convert the column to its reference in the Group By part.
     * @return the column reference
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
		  if (getIndent() != null) {
			  buffer.append(getIndent().toString());		  
		  }
		  // Table columns render through toString(false) and other columns by name only, the same
		  // rule Order uses.
		  if (column instanceof TableColumn) {
			  buffer.append(((TableColumn)column).toString(false));
		  } else {
			 // A null column throws a NullPointerException here.
			 buffer.append(column.getName());
		  }

		return buffer.toString();
    }
}
