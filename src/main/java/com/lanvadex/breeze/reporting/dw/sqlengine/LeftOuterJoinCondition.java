/*
 * Renders a left outer join between the tables of two table columns as SQL text, equating the
 * source column with the dest column and then appending extra filter conditions. Conditions added
 * through addCondition are only read when toString runs, so every condition added before rendering
 * appears, in insertion order.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A LeftOuterJoinCondition
 * 
 * Extra filters are added to the join with addCondition.
 */
public class LeftOuterJoinCondition extends JoinCondition 
{

    private static final Logger logger = LogManager.getLogger(LeftOuterJoinCondition.class);
    List<Condition> conditionList; 

    
    public LeftOuterJoinCondition(TableColumn source, TableColumn dest) 
    {   
        super(source, dest);
        // Created here so toString can iterate even when no condition was added; the output then
        // ends after "source = dest".
        conditionList = new ArrayList<Condition>();
    }

     public void addCondition(Condition condition)
     {
        conditionList.add(condition);   
    }
    @Override
    public String toString() 
    {
        StringBuilder buffer = new StringBuilder();
        if (getIndent() != null) {
            buffer.append(getIndent().toString());        
          }
        // Both table names come from the columns, so each column must have a table.
        buffer.append(source.getTable().toString());
        buffer.append(" LEFT OUTER JOIN ");
        buffer.append(dest.getTable().toString());
        buffer.append(" ON ");
         
        // If the indent is null, it is skipped.
        if (getIndent() != null) {
            buffer.append(getIndent());
        }
        buffer.append(source);
        buffer.append( " = ");
        buffer.append(dest);
     
        Iterator<Condition> cIter = conditionList.iterator();
        while (cIter.hasNext()) 
            {
                Condition nextCondition = cIter.next();
                // Each extra condition is prefixed with AND, then the indent when set or one space
                // when it is null.
                buffer.append(" AND"); 
                buffer.append(getIndent() != null ? getIndent() : " ");
                buffer.append(nextCondition.toString());
            }
        
        return buffer.toString();
    }
        
            
}
