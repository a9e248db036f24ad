/*
 * Column named * that renders as prefix.*, or a bare * without a table.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

public class WildCardColumn extends TableColumn {
    public WildCardColumn(Table table) {
        super(table, "*");
    }

}
