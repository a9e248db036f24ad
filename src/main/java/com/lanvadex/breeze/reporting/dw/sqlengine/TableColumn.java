/*
 * Renders a column reference in a SELECT, either as the table prefix joined to the column name or
 * as the text of a wrapped Column. Functions added with addFunction wrap that text one after
 * another, and an alias given at construction or later is appended with AS. Select calls toString
 * both to write the column list and to compare columns for duplicates, after setting the indent.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper for column class
 */
public class TableColumn extends Column {
    private static final Logger logger = LogManager.getLogger(TableColumn.class);
    /**
     * May be null, in which case the name is written with no prefix.
     */
    private Table table;
    private String alias;
    /**
     * Set only by the constructor that takes a Column; when present its text replaces the prefixed
     * name.
     */
    private Column column;
    private boolean isAggregateColumn = false;
    private List<Function> functionList;

    public TableColumn(Table table, String name) {
        this(table, name, null);
    }

    public TableColumn(Table table, String name, String alias) {
        this.table = table;
        this.setName(name);
        this.alias = alias;
        functionList = new ArrayList();
    }

    public TableColumn(Table table, Column column) {
        this.table = table;
        this.column = column;
        this.setName(this.column.getName());
        functionList = new ArrayList();
    }

    public Table getTable() {
        return this.table;
    }

    public String getAlias() {
        if (alias == null) {
            // Falls back to the column name when no alias is set, but toString still appends AS
            // only for an explicit alias.
            return this.getName();
        } else {
            return alias;
        }
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void addFunction(Function function) {
        // Order matters: the first function wraps the column and each later one wraps the one
        // before it.
        functionList.add(function);
    }

    @Override
    public String toString() {
        return this.toString(true);
    }

    /**
     * Returns true if this column is an aggregate column.
     */
    public boolean isAggregateColumn() {
        return isAggregateColumn;
    }

    /**
     * Call this method to indicate that this column is an aggregate column.
     */
    public void setAggregateColumn(boolean isAggregateColumn) {
        this.isAggregateColumn = isAggregateColumn;
    }

    public String toString(boolean addAlias) {
        StringBuilder buffer = new StringBuilder();
        if ((column != null) && (this.getIndent() != null)) {
            // The wrapped column is indented one level deeper than this one.
            column.setIndent(new Indentation(this.getIndent().getDepth() + 1));
        }

        StringBuilder fullName = new StringBuilder();
        if (table != null) {
            fullName.append(getTable().getColumnPrefix());
            fullName.append(".");
        }
        fullName.append(this.getName());

        if (functionList.size() > 0) {
            // each function wraps the output of the previous one
            Function thisFunction = functionList.get(0);
            if (column != null) {
                thisFunction.setColumnName(this.column.toString());
            } else {
                thisFunction.setColumnName(fullName.toString());
            }
            Function nextFunction;
            for (int i = 1; i < functionList.size(); i++) {
                nextFunction = functionList.get(i);
                nextFunction.setColumnName(thisFunction.toString());
                thisFunction = nextFunction;
            }
            if (this.getIndent() != null) {
                // Only the outermost function gets this column's depth; the inner ones keep their
                // own indent, since their text is embedded inside it.
                thisFunction.setIndent(new Indentation(this.getIndent().getDepth()));
            }
            buffer.append(thisFunction.toString());
        } else {
            if (this.getIndent() != null) {
                buffer.append(this.getIndent().toString());
            }

            if (column != null) {
                buffer.append(column.toString());
            } else {
                buffer.append(fullName.toString());
            }

        }

        // if there is an alias
        if ((alias != null) && (addAlias)) {
            buffer.append(" AS ");
            buffer.append(alias);
        }
        return buffer.toString();
    }

}
