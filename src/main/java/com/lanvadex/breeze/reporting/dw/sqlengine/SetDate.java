/*
 * Renders a DATEADD expression that moves a column's date so one part equals a fixed value: it
 * subtracts the column's current datePart and adds setDatePartTo, for example DATEADD( hour,
 * -datePart(hour,t.ts)+ 0, t.ts ) for hour, 0 and t.ts.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

public class SetDate extends Function {

    private static String NAME = "DATEADD";

    @Override
    public String getName() {
        return NAME;
    }

    private String datePart;
    private long setDatePartTo;

    public SetDate(String datePart, long setDatePartTo) {
        this.datePart = datePart;
        this.setDatePartTo = setDatePartTo;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if (getIndent() != null) {
            buffer.append(this.getIndent().toString());
        }
        buffer.append(getName() + "( " + datePart + ", -datePart(" + datePart + "," + columnName + ")+ " + setDatePartTo + ", " + columnName + " )");
        return buffer.toString();
    }
}
