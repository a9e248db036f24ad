// Stand-in for XT's expression value (com.jclark.xsl.expr), for this project.
package com.jclark.xsl.expr;

import com.jclark.xsl.om.NodeIterator;
import com.jclark.xsl.om.XSLException;

public interface Variant
{
    boolean isNodeSet();

    NodeIterator convertToNodeSet() throws XSLException;

    String convertToString() throws XSLException;
}
