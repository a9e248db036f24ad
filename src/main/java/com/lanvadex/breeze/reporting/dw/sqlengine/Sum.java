/*
 * Function named SUM that inherits all its rendering from Function.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

public class Sum extends Function {

    private static String NAME = "SUM";

    @Override
    public String getName() {
        return NAME;
    }
}
