package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Order is a class describing a table column used
 * in the Order By part of a statement. Order includes the table column in question
 * and whether the ordering should be ascending (true) or descending (false).
 * 
 */
public class Order implements Formatable 
{
    
	private static final Logger logger = LogManager.getLogger(Order.class);
	
	/**
	 * Named values that stand for the boolean ascending argument.
	 */
	public static final boolean ASCENDING = true;
	public static final boolean DESCENDING = false;        
    
    private Column column;
    
	/**
	 * Whether the ordering should be ascending (true) or descending (false)
	 */
    private boolean ascending;
    private Indentation indent;

    
    /**
     * Create a column order specification
     * @param column the column that supplies the ordering
     * @param ascending whether the ordering should be ascending (true) or descending (false).
     * The static values Order.ASCENDING and Order.DESCENDING can be used to show intent.
     * For example: new Order(table.getTableColumn("lastName"), Order.ASCENDING);
     */
    public Order(Column column, boolean ascending) 
    {
        // The default depth is zero until a caller replaces the indent.
        this.indent = new Indentation(0);
        this.column = column;
        this.ascending = ascending;
    }
    
    @Override
    public Indentation getIndent() {
        return indent;
    }
    
    @Override
    public void setIndent(Indentation indent) {
        this.indent = indent;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
    
    /**
     * Convert the column to its reference in the Order By part.
     * The direction is not written.
     * @return the column reference
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
		  if (getIndent() != null) {
			  buffer.append(getIndent().toString());		  
		  }
		  
		  // Table columns render through toString(false) and other columns by name, the same rule
		  // Group uses.
		  if (column instanceof TableColumn) {
			  buffer.append(((TableColumn)column).toString(false));
		  } else {
			 buffer.append(column.getName());
		  }
		  
		return buffer.toString();
    }
}
