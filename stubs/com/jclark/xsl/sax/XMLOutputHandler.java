// Stand-in for XT's XML writer (com.jclark.xsl.sax), for this project: writes SAX1 events as UTF-8 XML.
package com.jclark.xsl.sax;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class XMLOutputHandler implements DocumentHandler
{
    private final Writer out;
    private boolean startTagOpen;
    private int depth;

    public XMLOutputHandler(OutputStream out)
    {
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    public void setDocumentLocator(Locator locator)
    {
    }

    public void startDocument() throws SAXException
    {
        write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    }

    public void endDocument() throws SAXException
    {
        try
        {
            out.flush();
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    public void startElement(String name, AttributeList atts) throws SAXException
    {
        closeStartTag();
        final StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; atts != null && i < atts.getLength(); i++)
        {
            b.append(' ').append(atts.getName(i)).append("=\"");
            escape(b, atts.getValue(i), true);
            b.append('"');
        }
        write(b.toString());
        startTagOpen = true;
        depth++;
    }

    public void endElement(String name) throws SAXException
    {
        write(startTagOpen ? "/>" : "</" + name + ">");
        startTagOpen = false;
        if (--depth == 0)
        {
            endDocument();
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        closeStartTag();
        final StringBuilder b = new StringBuilder(length);
        escape(b, new String(ch, start, length), false);
        write(b.toString());
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        characters(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
        closeStartTag();
        write("<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>");
    }

    private void closeStartTag() throws SAXException
    {
        if (startTagOpen)
        {
            startTagOpen = false;
            write(">");
        }
    }

    private static void escape(StringBuilder b, String s, boolean inAttribute)
    {
        for (int i = 0; s != null && i < s.length(); i++)
        {
            final char c = s.charAt(i);
            switch (c)
            {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append(inAttribute ? "&quot;" : "\""); break;
                case '\r': b.append("&#13;"); break;
                case '\n': b.append(inAttribute ? "&#10;" : "\n"); break;
                case '\t': b.append(inAttribute ? "&#9;" : "\t"); break;
                default: b.append(c);
            }
        }
    }

    private void write(String s) throws SAXException
    {
        try
        {
            out.write(s);
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }
}
