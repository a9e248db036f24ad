/*
 * Holds a nesting depth and turns it into a line break followed by that many copies of INDENT,
 * used to start a new indented line of formatted text.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine.formatting;

public class Indentation
{

    public static String NEWLINE_INDENT = "\n";
    public static String INDENT = "    ";

    private int depth = 0;

    public Indentation(final int depth)
    {
        this.depth = depth;
    }

    public int getDepth()
    {
        return depth;
    }

    /**
     * With the default constants, depth 2 yields a newline plus eight spaces, and a zero or
     * negative depth yields only the newline.
     */
    public String toString()
    {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(Indentation.NEWLINE_INDENT);
        for (int i = 0; i < this.depth; i++)
        {
            buffer.append(Indentation.INDENT);
        }
        return buffer.toString();
    }
}
