// Stand-in for XT's indenting filter (com.jclark.xsl.sax), for this project: passes SAX1 events on,
// putting a line break and indentation before tags in element-only content.
package com.jclark.xsl.sax;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class Indenter implements DocumentHandler
{
    private final DocumentHandler out;
    private final String indent;
    private int depth;
    private boolean hadText;
    private boolean hadChild;

    /** indent is the text written per level; null means two spaces. */
    public Indenter(DocumentHandler out, String indent)
    {
        this.out = out;
        this.indent = indent == null ? "  " : indent;
    }

    public void setDocumentLocator(Locator locator)
    {
        out.setDocumentLocator(locator);
    }

    public void startDocument() throws SAXException
    {
        out.startDocument();
    }

    public void endDocument() throws SAXException
    {
        out.endDocument();
    }

    public void startElement(String name, AttributeList atts) throws SAXException
    {
        if (depth > 0 && !hadText)
        {
            newLine(depth);
        }
        out.startElement(name, atts);
        depth++;
        hadText = false;
        hadChild = false;
    }

    public void endElement(String name) throws SAXException
    {
        depth--;
        if (hadChild && !hadText)
        {
            newLine(depth);
        }
        out.endElement(name);
        hadText = false;
        hadChild = true;
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        hadText = true;
        out.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        out.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
        out.processingInstruction(target, data);
    }

    private void newLine(int level) throws SAXException
    {
        final StringBuilder b = new StringBuilder("\n");
        for (int i = 0; i < level; i++)
        {
            b.append(indent);
        }
        out.ignorableWhitespace(b.toString().toCharArray(), 0, b.length());
    }
}
