/*
 * Contract for objects that hold an Indentation and render themselves as text through toString.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine.formatting;

public interface Formatable {

    public void setIndent(Indentation i);

    public Indentation getIndent();

    public String toString();

}
