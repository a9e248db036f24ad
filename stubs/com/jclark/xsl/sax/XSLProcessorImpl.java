// Stand-in for XT's XSLT processor (com.jclark.xsl.sax), for this project: compiles the stylesheet and
// runs the transformation with the JDK's own javax.xml.transform (XSLTC). Extension functions are bound
// by Java class namespace, e.g. xmlns:ext="xalan://com.example.Functions"; secure processing is
// turned off so that they can run.
package com.jclark.xsl.sax;

import com.jclark.xsl.om.NameTableImpl;
import com.jclark.xsl.om.Node;
import com.jclark.xsl.om.XSLException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XSLProcessorImpl implements Cloneable
{
    private XMLProcessorImpl loader;
    private Templates templates;
    private ErrorHandler errorHandler;
    private OutputMethodHandlerImpl outputMethodHandler;
    private Map<String, Object> params = new HashMap<>();

    public void setParser(Parser parser)
    {
        loader = new XMLProcessorImpl(parser);
    }

    public void setParser(XMLProcessorImpl loader)
    {
        this.loader = loader;
    }

    public void setErrorHandler(ErrorHandler errorHandler)
    {
        this.errorHandler = errorHandler;
    }

    public void setOutputMethodHandler(OutputMethodHandlerImpl outputMethodHandler)
    {
        this.outputMethodHandler = outputMethodHandler;
    }

    public void setParameter(String name, Object value)
    {
        params.put(name, value);
    }

    public void loadStylesheet(InputSource source) throws SAXException, IOException
    {
        final TransformerFactory factory = TransformerFactory.newDefaultInstance();
        try
        {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, false);
            if (errorHandler != null)
            {
                factory.setErrorListener(errorListener());
            }
            final StreamSource s = source.getCharacterStream() != null ? new StreamSource(source.getCharacterStream(), source.getSystemId())
                    : source.getByteStream() != null ? new StreamSource(source.getByteStream(), source.getSystemId()) : new StreamSource(source.getSystemId());
            templates = factory.newTemplates(s);
        }
        catch (TransformerException e)
        {
            throw new SAXException(e);
        }
    }

    /** Loads the source document with the parser and transforms it to the output handler's destination. */
    public void parse(InputSource source) throws SAXException, IOException
    {
        try
        {
            final Node root = loader.load(source, 0, null, new NameTableImpl());
            final Transformer transformer = templates.newTransformer();
            params.forEach(transformer::setParameter);
            if (errorHandler != null)
            {
                transformer.setErrorListener(errorListener());
            }
            outputMethodHandler.transform(transformer, new DOMSource(root.getDomNode(), source.getSystemId()));
        }
        catch (XSLException | TransformerException e)
        {
            throw new SAXException(e);
        }
    }

    public Object clone()
    {
        try
        {
            final XSLProcessorImpl copy = (XSLProcessorImpl) super.clone();
            copy.params = new HashMap<>(params);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private ErrorListener errorListener()
    {
        return new ErrorListener()
        {
            public void warning(TransformerException e) throws TransformerException
            {
                report(0, e);
            }

            public void error(TransformerException e) throws TransformerException
            {
                report(1, e);
            }

            public void fatalError(TransformerException e) throws TransformerException
            {
                report(2, e);
            }
        };
    }

    private void report(int level, TransformerException e) throws TransformerException
    {
        final SourceLocator loc = e.getLocator();
        final SAXParseException pe = loc == null ? new SAXParseException(e.getMessage(), null, null, -1, -1, e)
                : new SAXParseException(e.getMessage(), loc.getPublicId(), loc.getSystemId(), loc.getLineNumber(), loc.getColumnNumber(), e);
        try
        {
            if (level == 0)
            {
                errorHandler.warning(pe);
            }
            else if (level == 1)
            {
                errorHandler.error(pe);
            }
            else
            {
                errorHandler.fatalError(pe);
            }
        }
        catch (SAXException se)
        {
            throw new TransformerException(se);
        }
    }
}
