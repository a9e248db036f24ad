// Stand-in for XT's node iterator (com.jclark.xsl.om), for this project: walks a W3C DOM node list.
package com.jclark.xsl.om;

import org.w3c.dom.NodeList;

public class NodeIterator
{
    private final NodeList nodes;
    private int index;

    public NodeIterator(NodeList nodes)
    {
        this.nodes = nodes;
    }

    /** The next node, or null when there are no more. */
    public Node next()
    {
        return index < nodes.getLength() ? new Node(nodes.item(index++)) : null;
    }
}
