/*
 * Represents a table in a generated SELECT by a name, an optional alias and an indent. Its text is
 * the indent followed by the name and alias, which Select uses both to write FROM entries and to
 * spot duplicates. The column prefix it supplies is what TableColumn writes before each column
 * name, and createCopy gives a second reference to the same table under another alias.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Table implements Formatable {
    private static final Logger logger = LogManager.getLogger(Table.class);
    private String name;
    private String alias;
    /**
     * Starts at depth 0; Select replaces it with a deeper level when rendering FROM.
     */
    private Indentation indent = new Indentation(0);

    public Table(String name) {
        this.name = name;
    }

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public Indentation getIndent() {
        return indent;
    }

    @Override
    public void setIndent(Indentation indent) {
        this.indent = indent;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getColumnPrefix() {
        // The alias wins when set: Table("orders", "o") gives prefix o, while Table("orders")
        // gives orders.
        return ((alias == null) ? (name) : (alias));
    }

    public TableColumn getTableColumn(String columnName) {
        return new TableColumn(this, columnName);
    }

    public TableColumn getTableColumn(String columnName, String columnAlias) {
        return new TableColumn(this, columnName, columnAlias);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // A null indent drops the prefix, so the text starts with the name.
        if (getIndent() != null) {
            buffer.append(this.getIndent().toString());
        }
        buffer.append(getName());
        if (alias != null) {
            buffer.append(" ");
            buffer.append(alias);
        }

        return buffer.toString();
    }

    /**
     * The copy has the same name different alias (which is the alias if copyAlias is blank)
     *
     * @param copyAlias alias for the copy
     * @return the copied table
     */
    public Table createCopy(String copyAlias) {
        // if there is no copy alias then use this table's alias
        if ((copyAlias == null) || (copyAlias.equals(""))) {
            // A null or empty copyAlias falls back to this table's alias, so the copy then renders
            // exactly like this table.
            copyAlias = this.getAlias();
        }
        Table copyTable = new Table(this.name, copyAlias);
        // The copy shares this table's Indentation object rather than getting a new one.
        copyTable.setIndent(this.getIndent());
        return copyTable;
    }


}
