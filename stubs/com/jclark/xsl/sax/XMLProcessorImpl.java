// Stand-in for XT's source-document loader (com.jclark.xsl.sax), for this project: builds a W3C DOM
// tree from SAX1 events (the configured SAX1 parser's, or a caller's), which the stand-in's
// XSLProcessorImpl hands to the JDK's javax.xml.transform.
package com.jclark.xsl.sax;

import com.jclark.xsl.om.NameTable;
import com.jclark.xsl.om.NamespacePrefixMap;
import com.jclark.xsl.om.Node;
import com.jclark.xsl.om.XSLException;
import com.jclark.xsl.tr.LoadContext;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

public class XMLProcessorImpl
{
    private final Parser parser;

    public XMLProcessorImpl(Parser parser)
    {
        this.parser = parser;
    }

    /** Parses the source with the SAX1 parser into a tree and returns its root. */
    public Node load(InputSource source, int documentIndex, LoadContext context, NameTable nameTable)
            throws IOException, XSLException
    {
        final Builder builder = new BuilderImpl(context, source.getSystemId(), documentIndex, nameTable.getEmptyNamespacePrefixMap(), source);
        parser.setDocumentHandler(builder);
        try
        {
            parser.parse(source);
        }
        catch (SAXException e)
        {
            throw new XSLException(e);
        }
        return builder.getRootNode();
    }

    static Document newDocument()
    {
        try
        {
            return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The root of an empty document. */
    public static class RootNodeImpl extends Node
    {
        public RootNodeImpl(String systemId, int documentIndex, NamespacePrefixMap prefixMap)
        {
            super(newDocument());
        }
    }

    /** Receives a document's SAX1 events and builds its tree; the root can be read while building. */
    public interface Builder extends DocumentHandler
    {
        Node getRootNode();
    }

    public static class BuilderImpl implements Builder
    {
        private final Document doc = newDocument();
        private org.w3c.dom.Node current = doc;

        public BuilderImpl(LoadContext context, String systemId, int documentIndex, NamespacePrefixMap prefixMap, InputSource source)
        {
            doc.setDocumentURI(systemId);
        }

        public Node getRootNode()
        {
            return new Node(doc);
        }

        public void setDocumentLocator(Locator locator)
        {
        }

        public void startDocument()
        {
        }

        public void endDocument()
        {
        }

        public void startElement(String name, AttributeList atts)
        {
            final Element e = name.indexOf(':') < 0 ? doc.createElementNS(null, name) : doc.createElement(name);
            for (int i = 0; atts != null && i < atts.getLength(); i++)
            {
                final String att = atts.getName(i);
                if (att.indexOf(':') < 0 && !att.equals("xmlns"))
                {
                    e.setAttributeNS(null, att, atts.getValue(i));
                }
                else
                {
                    e.setAttribute(att, atts.getValue(i));
                }
            }
            current = current.appendChild(e);
        }

        public void endElement(String name)
        {
            current = current.getParentNode();
        }

        public void characters(char[] ch, int start, int length)
        {
            if (current != doc)
            {
                current.appendChild(doc.createTextNode(new String(ch, start, length)));
            }
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
        {
            characters(ch, start, length);
        }

        public void processingInstruction(String target, String data)
        {
            current.appendChild(doc.createProcessingInstruction(target, data));
        }
    }
}
