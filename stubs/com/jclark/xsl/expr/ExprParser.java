// Stand-in for XT's expression parser (com.jclark.xsl.expr), for this project: compiles with the
// JDK's javax.xml.xpath.
package com.jclark.xsl.expr;

import com.jclark.xsl.om.Node;
import com.jclark.xsl.om.XSLException;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class ExprParser
{
    /** Compiles expr; the context node and local variables are not used (no prefixes, no variables). */
    public static VariantExpr parseVariantExpr(Node node, String expr, Object localVariables) throws XSLException
    {
        try
        {
            return new VariantExpr(XPathFactory.newDefaultInstance().newXPath().compile(expr));
        }
        catch (XPathExpressionException e)
        {
            throw new XSLException(e);
        }
    }
}
