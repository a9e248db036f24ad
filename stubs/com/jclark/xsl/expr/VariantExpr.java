// Stand-in for XT's compiled expression (com.jclark.xsl.expr), for this project: evaluates an XPath
// compiled by the JDK's javax.xml.xpath against the DOM node behind an XT node.
package com.jclark.xsl.expr;

import com.jclark.xsl.om.Node;
import com.jclark.xsl.om.NodeIterator;
import com.jclark.xsl.om.XSLException;

import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.NodeList;

public class VariantExpr
{
    private final XPathExpression expr;

    VariantExpr(XPathExpression expr)
    {
        this.expr = expr;
    }

    public Variant eval(Node node, ExprContext context) throws XSLException
    {
        final XPathEvaluationResult<?> result;
        try
        {
            result = expr.evaluateExpression(node.getDomNode(), XPathEvaluationResult.class);
        }
        catch (XPathExpressionException e)
        {
            throw new XSLException(e);
        }
        if (result.type() != XPathEvaluationResult.XPathResultType.NODESET && result.type() != XPathEvaluationResult.XPathResultType.NODE)
        {
            Object v = result.value();
            // XPath numbers print without a fraction when whole, e.g. count() gives "2"
            if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !Double.isInfinite((Double) v))
            {
                // Beyond the long range this clamps: 1e20 gives 9223372036854775807, not XPath's
                // 100000000000000000000.
                v = String.valueOf(((Double) v).longValue());
            }
            // Fractions keep Java's form: 1.0E-7, not XPath's 0.0000001.
            return new StringVariant(String.valueOf(v));
        }
        final java.util.List<org.w3c.dom.Node> list = new java.util.ArrayList<>();
        if (result.value() instanceof XPathNodes)
        {
            ((XPathNodes) result.value()).forEach(list::add);
        }
        else if (result.value() != null)
        {
            list.add((org.w3c.dom.Node) result.value());
        }
        final NodeList nodes = new NodeList()
        {
            public org.w3c.dom.Node item(int i)
            {
                return i < list.size() ? list.get(i) : null;
            }

            public int getLength()
            {
                return list.size();
            }
        };
        return new Variant()
        {
            public boolean isNodeSet()
            {
                return true;
            }

            public NodeIterator convertToNodeSet()
            {
                return new NodeIterator(nodes);
            }

            public String convertToString()
            {
                return list.isEmpty() ? "" : list.get(0).getTextContent();
            }
        };
    }
}
