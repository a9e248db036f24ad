// Stand-in for XT's tree node (com.jclark.xsl.om), for this project: a view of a W3C DOM node,
// which the stand-in's processor hands to the JDK's javax.xml.transform.
package com.jclark.xsl.om;

public class Node
{
    private final org.w3c.dom.Node dom;

    public Node(org.w3c.dom.Node dom)
    {
        this.dom = dom;
    }

    /** The DOM node this node stands for. */
    public org.w3c.dom.Node getDomNode()
    {
        return dom;
    }

    /** Text of a text, attribute, comment or processing-instruction node; null for elements and the root. */
    public String getData()
    {
        short type = dom.getNodeType();
        return (type == org.w3c.dom.Node.ELEMENT_NODE || type == org.w3c.dom.Node.DOCUMENT_NODE) ? null : dom.getNodeValue();
    }

    public NodeIterator getChildren()
    {
        return new NodeIterator(dom.getChildNodes());
    }
}
