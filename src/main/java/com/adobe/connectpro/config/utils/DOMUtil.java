/*
 * Static helpers for reading, querying, building and writing W3C DOM trees. Every parse entry
 * point (string, file, stream, reader, classpath resource) reads the whole input into a String and
 * passes it to parseDocumentFromString, which sets up the factory and wraps any failure in
 * ConfigException. The lookup helpers scan only the direct children of a node, in document order
 * or in reverse. The three serializers share one transformer setup. The mutators (createElement,
 * setNodeText, resetIds, renameNode, moveContent) change the tree in place. The class holds no
 * mutable state; its only field is a constant character set used to choose between text and CDATA.
 */
package com.adobe.connectpro.config.utils;

import com.adobe.connectpro.config.processing.PropertyConstants;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMUtil {
    
    /**
     * Looks up an attribute by its qualified node name and returns null when it is absent, which
     * lets callers tell a missing attribute from an empty one.
     */
    public static String getAttributeValue(Node aNode, String aName) {

        NamedNodeMap _attribs = aNode.getAttributes();
        for (int y = 0; y < _attribs.getLength(); y++) {

            Node _attr = _attribs.item(y);
            if (_attr.getNodeType() != Node.ATTRIBUTE_NODE) {
                continue;
            }

            if (_attr.getNodeName().equals(aName)) {
                return _attr.getNodeValue();
            }
        }

        return null;
    }

    /**
     * Returns direct children whose getNodeName equals aName, in document order, for any node
     * type, so "#text" or "#comment" also match. Returns an empty array when nothing matches.
     */
    public static Node[] getChildNodes(Node aNode, String aName) {

        List _list = new ArrayList();
        NodeList _children = aNode.getChildNodes();
        for (int i = 0; i < _children.getLength(); i++) {

            Node _child_node = _children.item(i);
            if (_child_node.getNodeName().equals(aName) == true) {
                _list.add(_child_node);
            }
        }

        Object[] _objects = _list.toArray();
        Node[] _nodes = new Node[_objects.length];
        for (int i = 0; i < _nodes.length; i++) {
            _nodes[i] = (Node) _objects[i];
        }

        return _nodes;
    }

    /**
     * Returns the first direct child whose node name matches, of any node type, or null when none
     * matches.
     */
    public static Node getChildNode(Node aNode, String aName) {

        NodeList _children = aNode.getChildNodes();
        for (int i = 0; i < _children.getLength(); i++) {

            Node _child_node = _children.item(i);
            if (_child_node.getNodeName().equals(aName) == true) {
                return _child_node;
            }
        }

        return null;
    }

    /**
     * Scans the children from the end, so it returns the last matching direct child, or null when
     * none matches.
     */
    public static Node getLastChildNode(Node aNode, String aName) {

        NodeList _children = aNode.getChildNodes();
        for (int i = _children.getLength() - 1; i >= 0; i--) {

            Node _child_node = _children.item(i);
            if (_child_node.getNodeName().equals(aName) == true) {
                return _child_node;
            }
        }

        return null;
    }

    /**
     * Defaults: not namespace-aware, not validating, DTD loading left at the parser's default.
     */
    public static Document parseDocumentFromString(String aXML)
            throws ConfigException {
        return parseDocumentFromString(aXML, false, false, false);
    }

    /**
     * Parse an XML document from the specified xml formated string
     * 
     * @param aXML
     *            the xml blob to parse
     */
    public static Document parseDocumentFromString(String aXML,
            boolean aNamespaceAware, boolean aValidating, boolean ignoreDtd)
            throws ConfigException {

        // step 1: create a DocumentBuilderFactory
        DocumentBuilderFactory _dbf = DocumentBuilderFactory.newInstance();

        // Both flags must be set before newDocumentBuilder is called, because the builder takes
        // its settings from the factory at creation time.
        _dbf.setNamespaceAware(aNamespaceAware);
        _dbf.setValidating(aValidating);
        
        // These Xerces-specific attributes stop a non-validating parse from loading the DTD
        // grammar and the external DTD, so a document that names a DTD can be parsed without
        // reaching it.
        if (ignoreDtd) {
        	 _dbf.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
        	 _dbf.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }

        try {
            // keep external entities from being resolved
            _dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // step 2: create a DocumentBuilder
            DocumentBuilder _db = _dbf.newDocumentBuilder();

            // step 3: parse the input string, ignoring parser errors
            _db.setErrorHandler(new ErrorHandler() {

                // The handler methods are empty, so the builder reports nothing on its own; any
                // exception that parse throws still reaches the catch below.
                public void fatalError(SAXParseException ex) {
                }

                public void error(SAXParseException ex) {
                }

                public void warning(SAXParseException ex) {
                }

            });
            // A StringReader supplies characters, so the parser works on the String as already
            // decoded text and does not use an encoding declared in the XML.
            return _db.parse(new InputSource(new StringReader(aXML)));

        } catch (Exception ioEx) {
            
            // Only the first 500 characters of the input go into the error arguments; a
            // 2000-character document gives characters 0 to 499, and a 20-character one gives all
            // of it.
            throw new ConfigException(ErrorCodes.ERR_XML_FILE_PARSE_FAILED,
                    ioEx, new String[]{aXML.substring(0, Math.min(500, aXML.length()))});
        }
    }

    /**
     * Parse an XML document from the specified file.
     * 
     * @param aFile
     *            the file to parse.
     */
    public static Document parseDocumentFromFile(File aFile,
            boolean aNamespaceAware, boolean aValidating, boolean ignoreDtd)
            throws ConfigException {

        // Unlike the three-argument overload, this passes the file text through untrimmed, so
        // anything before the root markup reaches the parser.
        String _text = IOUtil.readStringFromFile(aFile);

        return parseDocumentFromString(_text, aNamespaceAware, aValidating, ignoreDtd);
    }

    /**
     * Parse an XML document from the specified file.
     * 
     * @param aFile
     *            the file to parse.
     */
    public static Document parseDocumentFromFile(File aFile)
            throws ConfigException {
        // Not namespace-aware, and DTD loading left at the parser's default.
        return parseDocumentFromFile(aFile, false);

    }

    /**
     * Not namespace-aware; only the DTD flag is caller-chosen.
     */
    public static Document parseDocumentFromFile(File aFile,
            boolean ignoreDtd) throws ConfigException {
        return parseDocumentFromFile(aFile, false, ignoreDtd);

    }

    public static Document parseDocumentFromFile(File aFile,
            boolean namespaceAware, boolean ignoreDtd) throws ConfigException {

        // Validation is always off on this path.
        try {
            String _text = IOUtil.readStringFromFile(aFile);
            // Cuts the text down to the span from the first '<' to the last '>' inclusive, so
            // leading bytes and trailing junk are dropped; "xx<a/>\n" becomes "<a/>".
            int index = _text.indexOf("<");
            _text = _text.substring(index);
            index = _text.lastIndexOf(">");
            _text = _text.substring(0, index + 1);
            return parseDocumentFromString(_text.trim(), namespaceAware, false, ignoreDtd);
        } catch (ConfigException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigException(ErrorCodes.ERR_XML_FILE_PARSE_FAILED, e,
                    new String[]{aFile.getAbsolutePath()});
        }
    }

    /**
     * Parse an XML document from the specified input stream. Uses defaults of
     * non-namespace aware and non-validating.
     * 
     * @param aInputStream
     *            the input stream to composed the document from.
     */
    public static Document parseDocumentFromStream(InputStream aInputStream)
            throws ConfigException {

        // The whole stream is read into memory before parsing; closing it is left to the caller.
        String _text = IOUtil.readStringFromStream(aInputStream);

        return parseDocumentFromString(_text);
    }

    /**
     * Parse an XML document from the specified input stream.
     * 
     * @param aInputStream
     *            the input stream to composed the document from.
     */
    public static Document parseDocumentFromStream(InputStream aInputStream,
            boolean aNamespaceAware, boolean aValidating, boolean ignoreDtd)
            throws ConfigException {

        String _text = IOUtil.readStringFromStream(aInputStream);

        return parseDocumentFromString(_text, aNamespaceAware, aValidating, ignoreDtd);
    }

    /**
     * Reads the reader fully, then parses with the defaults of the one-argument string overload.
     */
    public static Document parseDocumentFromReader(Reader aReader)
            throws ConfigException {

        String _text = IOUtil.readStringFromReader(aReader);

        return parseDocumentFromString(_text);
    }

    public static Document parseDocumentFromReader(Reader aReader,
            boolean aNamespaceAware, boolean aValidating, boolean ignoreDtd)
            throws ConfigException {

        String _text = IOUtil.readStringFromReader(aReader);

        return parseDocumentFromString(_text, aNamespaceAware, aValidating, ignoreDtd);
    }

    /**
     * The stream is closed in finally whether or not parsing succeeds.
     */
    public static Document parseDocumentFromResource(ClassLoader aLoader,
            String aResourceName) throws ConfigException {

        InputStream _in = aLoader.getResourceAsStream(aResourceName);
        try {
            return parseDocumentFromStream(_in);
        } finally {
            IOUtil.quietClose(_in);
        }
    }

    /**
     * Resolves the resource through PropertyConstants' class loader and fails fast with an
     * unchecked exception when it does not exist, before any parsing starts.
     */
    public static Document parseDocumentFromResource(String aResourceName)
            throws ConfigException, SAXException, IOException {

        InputStream _in = PropertyConstants.getClassLoader()
                .getResourceAsStream(aResourceName);
        if (_in == null) {
            throw new RuntimeException(aResourceName + " does not exist");
        }
        try {
            return parseDocumentFromStream(_in);
        } finally {
            IOUtil.quietClose(_in);
        }
    }
    
    /**
     * Prints the specified node, recursively.
     */
    public static void print(Node aNode, OutputStream aStream)
            throws ConfigException {
        // Keeps the XML declaration by default, unlike toString(Node), which omits it.
        print(aNode, aStream, false);
    }

    public static void print(Node aNode, OutputStream stream,
            boolean aOmitDeclaration) throws ConfigException {
        // A new TransformerFactory and Transformer are built on every call, so calls do not share
        // transformer state.
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t;
        try {
            t = tf.newTransformer();
            // Output is declared as iso-8859-1, indented, with 4-space indentation set through the
            // Apache xslt indent-amount property.
            t.setOutputProperty(OutputKeys.ENCODING, "iso-8859-1");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                    "4");
            if (aOmitDeclaration) {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            } else {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            }

            DOMSource domsource = null;
            // Only Element, Document and DocumentFragment are accepted. Any other type, such as a
            // Text node, hits the RuntimeException, which the catch below turns into a
            // ConfigException with ERR_TEMP_CODE.
            if (aNode instanceof Element) {
                domsource = new DOMSource(aNode);
            } else if (aNode instanceof Document) {
                domsource = new DOMSource(aNode);
            } else if (aNode instanceof DocumentFragment) {
                domsource = new DOMSource(aNode);
            } else {
                throw new RuntimeException("Cannot serialize node type: "
                        + aNode.getNodeType());
            }
            StreamResult sr = new StreamResult(stream);
            t.transform(domsource, sr);
        } catch (Exception ex) {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
        }
    }

    /**
     * Writer version of print; keeps the XML declaration by default.
     */
    public static void print(Node aNode, Writer aWriter)
            throws ConfigException {
        print(aNode, aWriter, false);
    }

    /**
     * Same transformer setup and accepted node types as the OutputStream overload, but the result
     * goes to a character Writer.
     */
    public static void print(Node aNode, Writer aWriter,
            boolean aOmitDeclaration) throws ConfigException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t;
        try {
            t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "iso-8859-1");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                    "4");
            if (aOmitDeclaration) {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            } else {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            }

            DOMSource domsource = null;
            if (aNode instanceof Element) {
                domsource = new DOMSource(aNode);
            } else if (aNode instanceof Document) {
                domsource = new DOMSource(aNode);
            } else if (aNode instanceof DocumentFragment) {
                domsource = new DOMSource(aNode);
            } else {
                throw new RuntimeException("Cannot serialize node type: "
                        + aNode.getNodeType());
            }
            StreamResult sr = new StreamResult(aWriter);
            t.transform(domsource, sr);
        } catch (Exception ex) {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
        }
    }

    /**
     * Prints to System.out and drops every exception, so a failed print leaves no trace.
     */
    public static void print(Element elt) {
        try {
            DOMUtil.print(elt, System.out);
        } catch (Exception e) {
        }
    }

    /**
     * Omits the XML declaration by default, so the result starts directly with the node's markup.
     */
    public static String toString(Node aNode) throws ConfigException {

        return toString(aNode, true);
    }

    /**
     * Characters that setNodeText treats as needing a CDATA section; quotes and apostrophes are
     * not among them.
     */
    protected static final char[] XML_CHAR_SET = { '<', '>', '&' };

    /**
     * Serializes the specified node to a string.
     */
    public static String toString(Node aNode, boolean aOmitXMLDeclaration)
            throws ConfigException {

        // Same transformer settings as print. Output is collected in an in-memory CharArrayWriter,
        // and the declaration, when kept, names iso-8859-1.
        TransformerFactory tf = TransformerFactory.newInstance();

        try {
            Transformer t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "iso-8859-1");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                    "4");

            if (aOmitXMLDeclaration) {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            } else {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            }

            DOMSource domsource = null;
            if (aNode instanceof Element) {
                domsource = new DOMSource(aNode);
            } else if (aNode instanceof Document) {
                domsource = new DOMSource(aNode);
            } else if (aNode instanceof DocumentFragment) {
                domsource = new DOMSource(aNode);
            } else {
                throw new RuntimeException("Cannot serialize node type: "
                        + aNode.getNodeType());
            }
            CharArrayWriter _buff = new CharArrayWriter();

            StreamResult sr = new StreamResult(_buff);
            t.transform(domsource, sr);
            return _buff.toString();
        } catch (Exception ex) {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
        }
    }

    /**
     * Normalizing first merges adjacent text nodes, so the returned node holds the whole text run;
     * this call changes the tree.
     */
    public static Node getTextNode(Node start) {

        Node n = null;
        start.normalize();
        NodeList nl = start.getChildNodes();
        int len = nl.getLength();

        if (0 == len) {
            return null;
        }

        // Returns the first direct Text or CDATA child, skipping elements and comments before it;
        // text in grandchildren is never found.
        for (int i = 0; i < len; i++) {
            n = nl.item(i);
            if (n.getNodeType() == Node.TEXT_NODE) {
                return n;
            } else if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
                return n;
            }
        }

        return null;
    }

    /**
     * start.normalize() also normalizes the named child's subtree. Only the first element child
     * with that name is checked, and only its direct text or CDATA children.
     */
    public static Node getTextNode(Element start, String aElmName) {

        Node _n = null;
        start.normalize();
        Element _child = getChildElement(start, aElmName);

        if (_child == null) {
            return null;
        }

        NodeList _nl = _child.getChildNodes();
        int _len = _nl.getLength();
        for (int i = 0; i < _len; i++) {
            _n = _nl.item(i);
            if (_n.getNodeType() == Node.TEXT_NODE) {
                return _n;
            } else if (_n.getNodeType() == Node.CDATA_SECTION_NODE) {
                return _n;
            }
        }

        return null;
    }

    /**
     * Attributes and text nodes return their own value. For other nodes this returns the first
     * direct text child's value: <a>hi<b/></a> gives "hi", while <a><b>x</b></a> gives null.
     */
    public static String getTextForNode(Node aNode) {

        if (aNode == null) {
            return null;
        }

        if (aNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            return aNode.getNodeValue();
        }

        if (aNode.getNodeType() == Node.TEXT_NODE) {
            return aNode.getNodeValue();
        }

        Node txt = getTextNode(aNode);

        if (txt != null) {
            return txt.getNodeValue();
        }

        return null;
    }

    /**
     * Null when the named child is missing or has no direct text or CDATA content.
     */
    public static String getTextForChild(Element start, String aElmName) {

        Node txt = getTextNode(start, aElmName);

        if (txt != null) {
            return txt.getNodeValue();
        }

        return null;
    }

    /**
     * Collects only element children; text, comments and processing instructions are skipped.
     * Returns an empty array when there are none.
     */
    public static Element[] getChildElements(Element start) {

        List _list = new ArrayList();
        NodeList _children = start.getChildNodes();
        for (int i = 0; i < _children.getLength(); i++) {

            Node _child_node = _children.item(i);
            if (_child_node.getNodeType() == Node.ELEMENT_NODE) {
                _list.add(_child_node);
            }
        }

        Element[] _nodes = new Element[_list.size()];
        _list.toArray(_nodes);

        return _nodes;
    }

    /**
     * Both the name and the element type must match, so a text or comment child never matches even
     * under an odd name.
     */
    public static Element[] getChildElements(Element aNode, String aName) {

        List _list = new ArrayList();
        NodeList _children = aNode.getChildNodes();
        for (int i = 0; i < _children.getLength(); i++) {

            Node _child_node = _children.item(i);
            if ((_child_node.getNodeName().equals(aName) == true)
                    && (_child_node.getNodeType() == Node.ELEMENT_NODE)) {
                _list.add(_child_node);
            }
        }

        Element[] _nodes = new Element[_list.size()];
        _list.toArray(_nodes);

        return _nodes;
    }

    /**
     * Matches on namespace URI and local name. Children with no namespace URI never match, so a
     * tree parsed with aNamespaceAware false gives an empty result.
     */
    public static Element[] getChildElementsNS(Element aNode, String aNS,
            String aName) {

        List _list = new ArrayList();
        NodeList _children = aNode.getChildNodes();
        for (int i = 0; i < _children.getLength(); i++) {

            Node _child_node = _children.item(i);
            if ((_child_node.getNamespaceURI() != null)
                    && (_child_node.getNamespaceURI().equals(aNS) == true)
                    && (_child_node.getLocalName().equals(aName) == true)
                    && (_child_node.getNodeType() == Node.ELEMENT_NODE)) {
                _list.add(_child_node);
            }
        }

        Element[] _nodes = new Element[_list.size()];
        _list.toArray(_nodes);

        return _nodes;
    }

    /**
     * Determine if a specified node is XML element with the specified children
     * name.
     */
    public static boolean hasChild(Element start, String name) {

        // Matches any node type by node name, and looks only at direct children.
        Node n = null;
        NodeList nl = start.getChildNodes();
        int len = nl.getLength();
        for (int i = 0; i < len; i++) {
            n = nl.item(i);
            if (n.getNodeName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the first child of the specified XML element with the specified
     * node name, or null if there is no such child.
     * 
     * @param name
     *            The node name that must be matched,
     * @return The first matching node.
     */
    public static Element getChildElement(Node start, String name) {

        NodeList nl = null;

        // Given a Document, it searches the children of the root element rather than the document
        // node. getChildElement(doc, "x") therefore finds <x> directly under the root.
        if (start.getNodeType() == Node.DOCUMENT_NODE) {
            nl = ((Document) start).getDocumentElement().getChildNodes();
        } else {
            nl = start.getChildNodes();
        }

        int len = nl.getLength();
        Node n = null;

        for (int i = 0; i < len; i++) {
            n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE
                    && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Namespace-aware counterpart of getChildElement: the first element child with the given URI
     * and local name, or null.
     */
    public static Element getChildElementNS(Element start, String aNS,
            String name) {

        NodeList nl = null;

        if (start.getNodeType() == Node.DOCUMENT_NODE) {
            nl = ((Document) start).getDocumentElement().getChildNodes();
        } else {
            nl = start.getChildNodes();
        }

        int len = nl.getLength();
        Node n = null;

        for (int i = 0; i < len; i++) {
            n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if ((n.getNamespaceURI() != null)
                        && (n.getNamespaceURI().equals(aNS) == true)
                        && (n.getLocalName().equals(name) == true)) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first child of element type, or null when there is none.
     */
    public static Element getFirstChildElement(Node start) {
        Node n = null;
        NodeList nl = start.getChildNodes();
        int len = nl.getLength();
        if (0 == len) {
            return null;
        }

        for (int i = 0; i < len; i++) {
            n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }

        return null;
    }

    /*
     * Gets the last child element of the specified node
     */
    public static Element getLastChildElement(Node start) {

        // Walks the children from the end, so the element nearest the end wins even when text or
        // comments follow it.
        NodeList children = start.getChildNodes();

        if (children != null) {
            int len = children.getLength();
            Node n = null;

            for (int i = len - 1; i >= 0; i--) {
                n = children.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    return (Element) n;
                }
            }
        }

        return null;
    }

    /**
     * Creates an empty document that is not namespace-aware and not validating.
     */
    public static Document newDocument() throws ConfigException {
        return newDocument(false, false);
    }

    public static Document newDocument(boolean aNamespaceAware,
            boolean aValidating) throws ConfigException {

        // No input is parsed here, so only the namespace and validation flags are set on the
        // factory.
        try {
            // step 1: create a DocumentBuilderFactory
            DocumentBuilderFactory _dbf = DocumentBuilderFactory.newInstance();

            _dbf.setNamespaceAware(aNamespaceAware);
            _dbf.setValidating(aValidating);

            // step 2: create a DocumentBuilder
            DocumentBuilder _db = _dbf.newDocumentBuilder();

            // step 3: create an empty document
            return _db.newDocument();
        } catch (ParserConfigurationException e) {
            // A factory configuration failure is the only checked failure here, and it is wrapped
            // as ConfigException.
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, e);
        }
    }

    /**
     * The new element is always appended as the last child of aParent. With null text it stays
     * empty.
     */
    public static Element createElementWithText(Element aParent,
            String aElementName, String aText) {
        Document _doc = aParent.getOwnerDocument();
        Element _elm = _doc.createElement(aElementName);
        aParent.appendChild(_elm);
        if (aText != null) {
            _elm.appendChild(_doc.createTextNode(aText));
        }

        return _elm;
    }

    /**
     * Appends at the end of aParent; no sibling position and no comment skipping.
     */
    public static Element createElement(Element aParent, String aElementName) {
        return (createElement(aParent, aElementName, null, false));
    }

    public static Element createElement(Element aParent, String aElementName,
            Node before, boolean skipComments) {
        Document _doc = aParent.getOwnerDocument();
        Element _elm = _doc.createElement(aElementName);

        // With skipComments, it steps back over Comment and Text siblings (CDATA counts as Text)
        // before `before`. For children [A, ws, comment, ws, before], node ends at the first ws,
        // so the new element goes right after A, ahead of the comment and whitespace.
        if (before != null) {
            Node node = before;

            while (skipComments
                    && ((node.getPreviousSibling() instanceof Comment) || (node
                            .getPreviousSibling() instanceof Text))) {
                node = node.getPreviousSibling();
            }

            aParent.insertBefore(_elm, node);
        } else {
            aParent.appendChild(_elm);
        }

        return _elm;
    }

    /**
     * Returns the existing attribute when present, otherwise attaches a new empty one, so the
     * caller sets the value on the node it gets back.
     */
    public static Attr createAttribute(Element aElement, String aName) {
        Attr _attr = aElement.getAttributeNode(aName);
        if (_attr == null) {
            _attr = aElement.getOwnerDocument().createAttribute(aName);
            aElement.setAttributeNode(_attr);
        }

        return _attr;
    }

    /**
     * Uses the current time as the seed and drops the final counter value.
     */
    public static void resetIds(Element aNode) {
        DOMUtil.resetIds(aNode, System.currentTimeMillis());
    }

    /**
     * Gives every element in the subtree an "id" attribute "NR"+n, depth-first, with n always
     * growing, so ids within one call never repeat. The return value is the next unused seed.
     */
    public static long resetIds(Element aNode, long aSeed) {
        if (aNode == null) {
            return aSeed;
        }
        if (aNode.getNodeType() != Node.ELEMENT_NODE) {
            return aSeed;
        }

        // Any existing id attribute is overwritten.
        aNode.setAttribute("id", "NR" + aSeed);

        Element[] _elms = DOMUtil.getChildElements(aNode);
        Element _elm;
        for (int i = 0; i < _elms.length; i++) {
            _elm = _elms[i];
            // Each child gets the pre-incremented seed and hands back its own next-free value. For
            // root seed s with two leaf children, the ids are NRs, NR(s+1) and NR(s+3), and the
            // call returns s+5.
            aSeed = DOMUtil.resetIds(_elm, ++aSeed);
        }

        return ++aSeed;
    }

    public static void setNodeText(Node aNode, String aValue) {

        if (aNode == null) {
            throw new NullPointerException("Cannot set text on null node.");
        }
        // Text (including CDATA) and Attr nodes take the value directly, with no escaping check.
        if (aNode instanceof Text) {
            aNode.setNodeValue(aValue);
        } else if (aNode instanceof Attr) {
            aNode.setNodeValue(aValue);
        } else if (aNode instanceof Element) {

            Element _elm = (Element) aNode;
            // Uses the Node overload of getTextNode, which normalizes the element and finds its
            // first direct text or CDATA child.
            Node _node = getTextNode(_elm);
            if (_node == null) {
                // With no text child and a null value, there is nothing to remove, so the element
                // is left unchanged.
                if (aValue == null) {
                    return;
                }

                Document _doc = _elm.getOwnerDocument();

                // A new value containing '<', '>' or '&' is stored as a CDATA section; "a<b"
                // becomes CDATA and "ab" a plain text node.
                if (containsIllegalCharacter(aValue) == true) {
                    Node _cdataNode = _doc.createCDATASection(aValue);
                    _elm.appendChild(_cdataNode);
                } else {
                    Text _tn = _doc.createTextNode(aValue);
                    _elm.appendChild(_tn);
                }
            } else if (aValue == null) {
                // A null value removes the existing text child rather than leaving an empty node.
                _elm.removeChild(_node);
            } else {
                // An existing node keeps its kind: a text node stays text even if the new value
                // holds '<' or '&'.
                _node.setNodeValue(aValue);
            }
        } else {

            // A Document gets its own message; every other node type, such as a Comment, gets the
            // generic one.
            if (aNode instanceof Document) {
                throw new IllegalArgumentException(
                        "Cannot set text on a document node.");
            }

            throw new IllegalArgumentException(
                    "Cannot set text on unknown node type.");
        }
    }

    /**
     * Detects whether the text contains a character that must be escaped in
     * XML.
     */
    public static boolean containsIllegalCharacter(String aText) {

        // Null and empty text return false, with no scan.
        if (aText == null || aText.length() == 0) {
            return false;
        }

        // Reports true on the first character from XML_CHAR_SET found; "x & y" is true, "say
        // \"hi\"" is false.
        for (int i = 0; i < XML_CHAR_SET.length; i++) {
            if (aText.indexOf(XML_CHAR_SET[i]) > -1) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Installs on xpath a NamespaceContext for the first prefix found in the expression. The URI
	 * is read from the matching xmlns: attribute on the document's root element.
	 */
	public static void setNamespace(XPath xpath, String xPathExpr, Document doc) {
		try {
			String prefix = null;
			// Expressions without ':' leave xpath untouched.
			if (xPathExpr.contains(":")) {
				// Splits on '/' and takes the first step with a colon. For "/cfg:root/cfg:item"
				// the steps are "", "cfg:root", "cfg:item", so the prefix is "cfg".
				String[] expList = xPathExpr.split("/");
				for (String string : expList) {
					if (string.contains(":")) {
						// A colon after '[' belongs to a predicate, as in "item[@x:y]", so that
						// step is skipped and the search moves on.
						if (string.contains("[")) {
							int indexBracket = string.indexOf("[");
							int indexColon = string.indexOf(":");
							if (indexColon > indexBracket) {
								continue;
							}
						}

						String[] parts = string.split(":");
						prefix = parts[0];
						break;
					}
				}
			}
			if (prefix != null) {
				String xlmns = doc.getDocumentElement().getAttribute("xmlns:" + prefix);
				if (prefix != null && xlmns != null) {
					final String myPrefix = prefix;
					final String myUri = xlmns;
					// The context resolves only this one prefix; every other prefix resolves to
					// null, and reverse lookups by URI return null.
					xpath.setNamespaceContext(new NamespaceContext() {
						public String getNamespaceURI(String prefix) {
							return myPrefix.equals(prefix) ? myUri : null;
						}

						public String getPrefix(String namespaceURI) {
							return null;
						}

						public Iterator getPrefixes(String namespaceURI) {
							return null;
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces an element, or renames an attribute, in place under a new name. Other node types
	 * are ignored.
	 */
	public static void renameNode(Node node, String newName) {
		if (node instanceof Element) {
			NamedNodeMap namedNodeMap = node.getAttributes();
			Element oldNode = (Element) node;
			// The replacement is inserted just before the old element, so it takes the old
			// element's position among its siblings.
			Element newNode = createElement((Element) oldNode.getParentNode(), newName, oldNode, false);
			// COPY ATTRIBUTES
			for (int i = 0; i < namedNodeMap.getLength(); i++) {
				Node n = namedNodeMap.item(i);
				// Attributes whose value contains "forMig", or whose name or text is null, are not
				// copied to the new element.
				if (n != null && n.getNodeName() != null && n.getTextContent() != null && !n.getTextContent().contains("forMig")) {
					newNode.setAttribute(n.getNodeName(), n.getTextContent());
				}
			}
			// REMOVE OLD ELEMENT, THEN MOVE ITS CONTENT
			oldNode.getParentNode().removeChild(oldNode);
			moveContent(oldNode, newNode);
		} else if (node instanceof Attr) {

			// The attribute is removed and re-added under the new name with the same value on the
			// same owner element.
			Attr oldNode = (Attr) node;
			String name = oldNode.getNodeName();
			String value = oldNode.getNodeValue();
			Element owner = oldNode.getOwnerElement();
			owner.removeAttribute(name);
			owner.setAttribute(newName, value);
		}
	}

	/**
	 * Moves every child of from to the end of to, keeping their order.
	 */
	public static void moveContent(Element from, Element to) {
		NodeList childNodes = from.getChildNodes();
		// childNodes is a live list, so taking item(0) until it is empty moves every child without
		// index shifting.
		while (childNodes.getLength() > 0) {
			Node node = childNodes.item(0);
			from.removeChild(node);
			to.appendChild(node);
		}
	}

}
