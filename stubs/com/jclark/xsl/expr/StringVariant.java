// Stand-in for XT's string value (com.jclark.xsl.expr), for this project.
package com.jclark.xsl.expr;

import com.jclark.xsl.om.NodeIterator;
import com.jclark.xsl.om.XSLException;

public class StringVariant implements Variant
{
    private final String value;

    public StringVariant(String value)
    {
        this.value = value;
    }

    public boolean isNodeSet()
    {
        return false;
    }

    public NodeIterator convertToNodeSet() throws XSLException
    {
        throw new XSLException("not a node-set");
    }

    public String convertToString()
    {
        return value;
    }
}
