/*
 * Renders one WHEN condition THEN statement branch of a CASE expression, prefixed by its indent
 * text. Both parts are stored as raw SQL strings and inserted without change.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WhenClause implements Formatable {
    private static final Logger logger = LogManager.getLogger(WhenClause.class);
    private String condition;
    private String statement;
    /**
     * Depth 0 until a caller sets a deeper level.
     */
    private Indentation indent = new Indentation(0);

    public WhenClause(String condition, String statement) {
        this.condition = condition;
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

        // A null indent drops the prefix, so the branch starts directly with WHEN.
        if (this.getIndent() != null) {
            buffer.append(this.getIndent().toString());
        }
        buffer.append("WHEN ");
        buffer.append(this.condition);
        buffer.append(" THEN ");
        buffer.append(this.statement);
        return buffer.toString();
    }
}
