/*
 * Renders an ActionResponse to the servlet response through an XSLT stylesheet. transform takes a
 * clone of the template's processor from a static cache and installs XPathEnv as its parser. The
 * stylesheet's input is therefore not read from a source but built by XPathEnv.load from the
 * response, with NavBuilder adding its nav element. NavBuilder in turn evaluates link expressions
 * against that same tree through XPathEnv.eval. Output is written as UTF-8, and with caching on,
 * trees loaded through CachingXMLImpl are kept in a static map.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.jclark.xsl.expr.ExprContext;
import com.jclark.xsl.expr.ExprParser;
import com.jclark.xsl.expr.ExtensionContext;
import com.jclark.xsl.expr.KeyValuesTable;
import com.jclark.xsl.expr.StringVariant;
import com.jclark.xsl.expr.Variant;
import com.jclark.xsl.expr.VariantExpr;
import com.jclark.xsl.om.Name;
import com.jclark.xsl.om.NameTable;
import com.jclark.xsl.om.NameTableImpl;
import com.jclark.xsl.om.Node;
import com.jclark.xsl.om.NodeIterator;
import com.jclark.xsl.om.XSLException;
import com.jclark.xsl.sax.OutputMethodHandlerImpl;
import com.jclark.xsl.sax.ServletDestination;
import com.jclark.xsl.sax.XMLProcessorImpl;
import com.jclark.xsl.sax.XSLProcessorImpl;
import com.jclark.xsl.tr.LoadContext;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;

public class XSLT
{
    private static final Logger logger = LogManager.getLogger(XSLT.class);
    private static final boolean TRACE_TRANSFORM = false;

    /**
     * Processors keyed by template path, shared across requests.
     */
    private static Map m_cache = new ConcurrentHashMap();
    /**
     * Loaded trees keyed by the InputSource object, used only by CachingXMLImpl.
     */
    private static Map m_nodeCache = new ConcurrentHashMap();
    private static Class m_parser;

    /**
     * template is a stylesheet file path; nav may be null, in which case no nav element is added.
     */
    public static void transform(final ActionResponse doc, final ActionRequest req, final NavBuilder nav, final String template, final HttpServletResponse response) throws Exception
    {
        final XSLProcessorImpl xsl = getStylesheetProcessor(template, ConfigProperty.cacheXSL);
        long start = 0;

        final OutputMethodHandlerImpl outputMethodHandler = new OutputMethodHandlerImpl(xsl);
        xsl.setOutputMethodHandler(outputMethodHandler);
        outputMethodHandler.setDestination(new UTF8ServletDest(response));

        // Replacing the parser means parse calls XPathEnv.load; the empty InputSource only starts
        // that run.
        xsl.setParser(new XPathEnv(doc, req, nav));

        try
        {
            xsl.parse(new InputSource(""));
        }
        catch (Throwable e)
        {
            Throwable t = e;

            // XPathEnv.load wraps failures in Error, so the root cause is dug out and rethrown.
            // This is how NavBuilder.RedirectException and status exceptions reach the caller. A
            // root message starting with "java.net" becomes a plain "Response Aborted" exception
            // instead.
            while (t.getCause() != null)
            {
                t = t.getCause();
            }

            if ((t.getMessage() != null) && (t.getMessage().startsWith("java.net")))
            {
                throw new Exception("Response Aborted");
            }

            if ((t instanceof Exception))
            {
                throw ((Exception)t);
            }
            if ((t instanceof Error))
            {
                throw ((Error)t);
            }
        }
    }

    private static class UTF8ServletDest extends ServletDestination
    {
        public UTF8ServletDest(final ServletResponse response)
        {
            super(response);
        }

        public Writer getWriter(final String contentType, final String encoding)
                throws IOException, UnsupportedEncodingException
        {
            // Ignores the requested encoding and always writes UTF-8.
            final OutputStream out = getOutputStream(contentType, "UTF-8");
            return new OutputStreamWriter(out, "UTF-8");
        }
    }

    /**
     * The parser class named in configuration is loaded once, and a fresh instance is made per
     * call; synchronized guards the lazy load.
     */
    private static synchronized Parser createParser() throws Exception
    {
        if (m_parser == null)
        {
            m_parser = Class.forName(ConfigProperty.sax1Parser);
        }
        return (Parser)m_parser.newInstance();
    }

    protected static XSLProcessorImpl getStylesheetProcessor(String template, final boolean doCache) throws Exception
    {
        // Checked again under the lock, so concurrent first requests build a cached template once.
        // With doCache false, every call builds a new processor and replaces the cache entry.
        XSLProcessorImpl xsl = (XSLProcessorImpl)m_cache.get(template);
        if ((xsl == null) || (!doCache))
        {
            synchronized (m_cache)
            {
                xsl = (XSLProcessorImpl)m_cache.get(template);
                if ((xsl == null) || (!doCache))
                {
                    long start = 0;

                    xsl = new XSLProcessorImpl();
                    xsl.setParser(doCache ? new CachingXMLImpl(createParser()) : new XMLProcessorImpl(createParser()));
                    String root = template.startsWith("/") ? "" : "/";
                    xsl.loadStylesheet(new InputSource("file://" + root + template));
                    m_cache.put(template, xsl);
                }
            }
        }

        // Callers set the output handler and parser on this clone rather than on the cached
        // instance.
        return (XSLProcessorImpl)xsl.clone();
    }

    /**
     * Serves both as the stylesheet's input parser and as NavBuilder's XPath evaluator; m_node
     * holds the tree root once load has set it.
     */
    public static class XPathEnv extends XMLProcessorImpl
    {
        private final ActionResponse m_doc;
        private final ActionRequest m_req;
        private final NavBuilder m_callback;
        private Node m_node;

        public XPathEnv(final ActionResponse doc, final ActionRequest req, final NavBuilder callback)
                throws Exception
        {
            super(null);
            m_doc = doc;
            m_req = req;
            m_callback = callback;
        }

        /**
         * Parses against an empty root with an empty prefix map; the result is what eval accepts.
         */
        public static Object compile(final String expr) throws XSLException
        {
            return ExprParser.parseVariantExpr(new XMLProcessorImpl.RootNodeImpl("", 0, new NameTableImpl().getEmptyNamespacePrefixMap()), expr, null);
        }

        public Variant eval(final Object expr) throws XSLException
        {
            // Uses the response root as the context node, with position 1 of 1. There are no
            // variables or extensions, system-property gives an empty string, and current()
            // returns the root. document(), key() and result tree fragments throw.
            return ((VariantExpr)expr).eval(m_node, new ExprContext()
            {
                public int getPosition() throws XSLException
                {
                    return 1;
                }

                public int getLastPosition() throws XSLException
                {
                    return 1;
                }

                public Variant getGlobalVariableValue(final Name name) throws XSLException
                {
                    return null;
                }

                public Variant getLocalVariableValue(final Name name) throws XSLException
                {
                    return null;
                }

                public ExtensionContext getExtensionContext(final String namespace) throws XSLException
                {
                    return null;
                }

                public Variant getSystemProperty(final Name name)
                {
                    return new StringVariant("");
                }

                public Node getCurrent(final Node contextNode)
                {
                    return m_node;
                }

                public NodeIterator getDocument(final URL baseURL, final String uriRef) throws XSLException
                {
                    throw new XSLException("document() not supported");
                }

                public Node getTree(final Variant variant) throws XSLException
                {
                    throw new XSLException("nodesets not supported");
                }

                public KeyValuesTable getKeyValuesTable(final Name keyName, final Node n)
                {
                    throw new RuntimeException("key() not supported");
                }
            });
        }

        public Node load(final InputSource source, final int documentIndex, final LoadContext context, final NameTable nameTable)
                throws IOException, XSLException
        {
            try
            {
                // Wraps the response in a "results" element. m_node is set before the callback so
                // NavBuilder's expressions see the response data, and the nav element lands inside
                // results after it.
                final Builder builder = new BuilderImpl(context, source.getSystemId(), documentIndex, nameTable.getEmptyNamespacePrefixMap(), source);
                builder.startDocument();
                builder.startElement("results", ActionResponse.Atts.NONE);
                m_doc.parse((DocumentHandler) builder, false, true);
                m_node = builder.getRootNode();
                if (null != m_callback)
                {
                    m_callback.callback(this, m_req, m_doc, (DocumentHandler)builder);
                }
                builder.endElement("results");
                builder.endDocument();

                return m_node;
            }
            catch (Exception e)
            {
                // Wrapped in Error to pass through the declared signature; transform unwraps it.
                throw new Error(e);
            }
        }
    }

    private static class CachingXMLImpl extends XMLProcessorImpl
    {
        public CachingXMLImpl(final Parser parser)
        {
            super(parser);
        }

        /**
         * Returns the stored tree for an InputSource already seen, and loads each key at most once
         * under a lock.
         */
        public Node load(final InputSource source, final int documentIndex, final LoadContext context, final NameTable nameTable)
                throws IOException, XSLException
        {
            Node node = (Node)m_nodeCache.get(source);
            if (null == node)
            {
                synchronized (m_nodeCache)
                {
                    node = (Node)m_nodeCache.get(source);
                    if (null == node)
                    {
                        node = super.load(source, documentIndex, context, nameTable);
                        m_nodeCache.put(source, node);
                    }
                }
            }
            return node;
        }
    }
}
