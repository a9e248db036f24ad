package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

/**
 * Something a query selects, groups or orders by: a named column, an expression or a subquery.
 * Subclasses write its SQL text in toString.
 */
public abstract class Column implements Formatable {
    private String name;
    /**
     * No constructor sets either field; both stay null until their setters are called.
     */
    private Indentation indent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Indentation getIndent() {
        return indent;
    }

    public void setIndent(Indentation indent) {
        this.indent = indent;
    }
}
