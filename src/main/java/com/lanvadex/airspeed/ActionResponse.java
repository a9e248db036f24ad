/*
 * Collects the outcome of an action, a status plus named result parts, and writes it as SAX1
 * DocumentHandler events or as nested maps through getResultMap. Parts live in a TreeMap keyed by
 * name, so they are emitted in name order and each name can be added once. A response can also be
 * rebuilt from a JDOM result element, whose children become single rows or collections of rows
 * depending on their shape. setStatus sets both the status that gates output and the one
 * displayed, while setDisplayStatus changes only the displayed one.
 */
package com.lanvadex.airspeed;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.SAXOutputter;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

public class ActionResponse {

    // log4j LOGGER
    private static final Logger logger = LogManager.getLogger(ActionResponse.class);
    
	public static interface Status {
		public String getCode();
		public String getSubcode();
		
		//
		// accessors for status to write to the log
		//
		public String getLogCode();
		public String getModuleId();
		public String [] getCommentParams();
		
		public void parse(DocumentHandler dh, boolean docs) throws Exception;
	}
	
	/**
	 * Shared singleton; parse and getResultMap test for success by identity with it, not by code.
	 */
	public static final Status OK = new Status() { 
		@Override
        public String getCode() { return "ok"; } 
		@Override
        public String getSubcode() { return null; }
		
		public String getLogCode() { return null; }
		public String getModuleId() { return null; }
		public String [] getCommentParams() { return null; }
		
		@Override
        public void parse(DocumentHandler dh, boolean docs) throws Exception {
			dh.startElement("status", new Atts(new String[]{"code"}, new String[]{"ok"}));
			dh.endElement("status");
		}	
		@Override
        public String toString() { return "Status.OK"; }
	};
	
	private static class JDomStatus implements Status {
		private String m_code;
		private String m_subcode;
	
		/**
		 * Requires a status child; a code of ok maps back to the OK singleton so identity checks
		 * still hold, any other code keeps its code and subcode, and a missing subcode is written
		 * later as an empty attribute.
		 */
		public static Status getStatus(Element ele) {
			Element status = ele.getChild("status");
			String code = status.getAttributeValue("code");
			String subcode = status.getAttributeValue("subcode");
			if (code.equals("ok"))
				return OK;
			JDomStatus jStatus = new JDomStatus();
			jStatus.m_code = code;
			jStatus.m_subcode = subcode;
			return jStatus;
		}
	
		@Override
        public String getCode() { return m_code; }
	
		@Override
        public String getSubcode() { return m_subcode; }
	
		@Override
        public String[] getCommentParams() {return null;};
		
		@Override
        public String getLogCode() {return null;};
		
		@Override
        public String getModuleId() {return null;};
		
		@Override
        public void parse(DocumentHandler dh, boolean docs) throws Exception {
			dh.startElement("status", new Atts(new String[]{"code", "subcode"}, new String[]{m_code, m_subcode}));
			dh.endElement("status");
		}
	
	}

	public static abstract class Response {
		public abstract void parse(DocumentHandler dh, String name) throws Exception;
	}

	private class JDomResponse extends Response {
		private final Element m_ele;
		public JDomResponse(Element ele) {
			// Cloned so later changes to the caller's element do not reach this part.
			m_ele = (Element)ele.clone();
		}
		@Override
        public void parse(DocumentHandler dh, String name) throws Exception {
			XMLReaderAdapter adapter = new XMLReaderAdapter();
			SAXOutputter so = new SAXOutputter(adapter);
			
			// OpenHandler drops the start and end document events, so the element lands inside the
			// surrounding results document; it is written under its own name, not under name.
			adapter.setDocumentHandler(new OpenHandler(dh));
			
			// SAXOutputter.output will complain if the element already has a parent node, so
			//  detach it first, to avoid getting an exception.
			so.output(new org.jdom.Document((Element)m_ele.detach()));
			
			
		}
		
		public Element getElement() {
			return m_ele;
		}
	}
	private class ActionResponses extends Response {
		private final List<ActionResponse> m_list;
		
		public ActionResponses(List<ActionResponse> responses) {
			m_list = responses;
		}
		@Override
        public void parse(DocumentHandler dh, String name) throws Exception {
			for (Iterator<ActionResponse> i = m_list.iterator(); i.hasNext(); ){
				ActionResponse resp = i.next();
				// Each nested response goes inside a result element, without its own results
				// wrapper, and with forceResponse set so its parts are written even when its
				// status is not OK.
				dh.startElement("result", Atts.NONE);
				resp.parse(dh,false,true);
				dh.endElement("result");
			}
		}
	}

	/**
	 * Forwards only element and character events; document, whitespace, processing-instruction and
	 * locator events are dropped.
	 */
	public static class OpenHandler implements DocumentHandler {
		private final DocumentHandler dh;

		public OpenHandler(DocumentHandler d) {
			dh = d;
		}

		@Override
        public void characters(char[] ch, int start, int length) throws SAXException {
			dh.characters(ch, start, length);
		}

		@Override
        public void endDocument() throws SAXException {
		}

		@Override
        public void endElement(String name) throws SAXException {
			dh.endElement(name);
		}

		@Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

		@Override
        public void processingInstruction(String target, String data) throws SAXException {
		}

		@Override
        public void setDocumentLocator(Locator locator) {
		}

		@Override
        public void startDocument() throws SAXException {
		}

		@Override
        public void startElement(String name, AttributeList atts) throws SAXException {
			dh.startElement(name, atts);
		}
		
	}

	/**
	 * Attribute list over two parallel arrays that must be the same length; every attribute is
	 * typed CDATA and a null value reads as an empty string.
	 */
	public static class Atts implements AttributeList {
		private final String[] names;
		private final String[] values;

		public static final AttributeList NONE = new Atts(new String[0], new String[0]);

		public Atts(String[]names, String[] values) {
			this.names = names;
			this.values = values;
		}

		@Override
        public int getLength() {
		return names.length;
		}

		@Override
        public String getName(int i) {
			return names[i];
		}

		@Override
        public String getType(int i) {
			return "CDATA";
		}

		@Override
        public String getType(String name) {
			return "CDATA";
		}

		@Override
        public String getValue(int i) {
			return null != values[i] ? values[i] : "";
		}

		@Override
        public String getValue(String name) {
			// Lookup by name ignores the stored attributes: it answers yes for
			// omit-xml-declaration and indent and null for any other name.
			if (name.equals("omit-xml-declaration") || name.equals("indent"))
				return "yes";
			else return null;
		}
	}


	protected static void addElement(DocumentHandler dh, String name, String val) throws SAXException {
		// A null value writes no element at all, not an empty one.
		if (null == val)
			return;

		char[] chars = val.toCharArray();
		dh.startElement(name, Atts.NONE);
		dh.characters(chars, 0, chars.length);
		dh.endElement(name);
	}


	private final Map<String, Response> m_response = new TreeMap<String, com.lanvadex.airspeed.ActionResponse.Response>();
	/**
	 * Gates whether parts are written by parse and collected by getResultMap.
	 */
	private Status m_status = OK;

	/**
	 * The status that is displayed when ActionResponse#parse is called.
	 */
	private Status m_displayStatus = OK; 

	public ActionResponse() { }
	
	public ActionResponse(Element result) throws Exception {
		// The status child is read here and then skipped in the loop below.
		m_status = JDomStatus.getStatus(result);
		
		List<Element> children = result.getChildren();
		for (Iterator<Element> iter = children.iterator(); iter.hasNext();) {
			Element child = iter.next();
			if (child.getName().equals("status"))
				continue;
			// Example: <folder id="1"><name>x</name></folder> becomes one row with columns id and
			// name, while <folders><folder/><folder/></folders> repeats a child name and becomes
			// rows named folder.
			if (isRowEle(child)) {
				add(child.getName(), parseChildEle(child));
			} else {
				// It's really a collection of rows
				List<Row> rows = new ArrayList<Row>();
				// The children are taken to share one name; the last one's name becomes the row
				// name for the whole collection.
				String grandChildName = null;
				for (Iterator<Element> iter2 = child.getChildren().iterator(); iter2.hasNext();) {
					Element grandChild = iter2.next();
					grandChildName = grandChild.getName();
					rows.add(parseChildEle(grandChild));
				}
				
				add(child.getName(), grandChildName, com.lanvadex.airspeed.Rows.getRows(rows));
			}
		}
	}
	
	public Map<String, Response> frameworkGetResponseMap() {
		return m_response;
	}
	
	private Row parseChildEle(Element child) {
		// Attributes are set before child elements, each child giving its text; content nested
		// below a child is not read.
		Row row = Row.emptyRow();
		for (Iterator<Attribute> iter = (Iterator<Attribute>)child.getAttributes().iterator(); iter.hasNext();) {
			Attribute attr = iter.next();
			row.set(attr.getName(), attr.getValue());
		}
		for (Iterator<Element> iter1 = child.getChildren().iterator(); iter1.hasNext();) {
			Element ele = iter1.next();
			row.set(ele.getName(), ele.getText());
		}
		return row;
	}

	@SuppressWarnings("unchecked")
	private boolean isRowEle(Element ele) {
		// An element with no child elements counts as one row, its attributes being the columns.
		if (ele.getChildren().isEmpty())
			return true;
		
		// a row has no repeated child names and no nested children
		Set childSet = new HashSet();
		for (Iterator<Element> iter = (Iterator<Element>)ele.getChildren().iterator(); iter.hasNext();) {
			Element e = iter.next();
			List grandChildren = e.getChildren();
			// A repeated child name, or any child with children of its own, makes this a
			// collection of rows.
			if (childSet.contains(e.getName()) || (grandChildren != null && grandChildren.size() > 0))
				return false;
			else
				childSet.add(e.getName()); 
		}
		return true;
	}

	/**
	 * Same row-or-collection split as the Element constructor, but every child is taken, one named
	 * status included, and the status is left as it is.
	 */
	@SuppressWarnings("unchecked")
	public void addElementAsRowContent(Element element) throws Exception {
		List<Element> children = element.getChildren();
		for (Iterator<Element> iter = children.iterator(); iter.hasNext();) {
			Element child = iter.next();
			if (isRowEle(child)) {
				add(child.getName(), parseChildEle(child));
			} else {
				// It's really a collection of rows
				List<Row> rows = new ArrayList<Row>();
				String grandChildName = null;
				for (Iterator<Element> iter2 = child.getChildren().iterator(); iter2.hasNext();) {
					Element grandChild = iter2.next();
					grandChildName = grandChild.getName();
					rows.add(parseChildEle(grandChild));
				}
				add(child.getName(), grandChildName, com.lanvadex.airspeed.Rows.getRows(rows));
			}
		}
		
	}

	public void add(String name, Response row) throws Exception {
		// Duplicate names are rejected rather than replaced.
		if (m_response.containsKey(name))
			throw new Exception("Response already contains \"" + name + "\"");
		m_response.put(name, row);
	}

	public void add(Element ele) throws Exception {
		String name = ele.getName();
		add(name, new JDomResponse(ele));
	}

	public void add(List<ActionResponse> list) throws Exception {
		// Stored under the fixed key responses, so adding a second list to the same response
		// throws.
		add("responses", new ActionResponses(list));
	}
	
	public void add(String name, String rowName, Rows rows) throws Exception {
		if (m_response.containsKey(name))
			throw new Exception("Response already contains \"" + name + "\"");
		// Sets the row name on the given Rows object itself, which is then stored as is.
		rows.rowName = rowName;
		m_response.put(name, rows);
	}
	
	public void add(String name, String rowName, List<Row> list) throws Exception {
		if (m_response.containsKey(name))
			throw new Exception("Response already contains \"" + name + "\"");
		final Rows rows = Rows.getRows(list);
		rows.rowName = rowName;
		m_response.put(name, rows);
	}
	
	public Status getStatus() { return m_status; }

	public void setStatus(Status stat) { 
		m_status = stat; 
		// Both are replaced; call setDisplayStatus afterwards to show a status other than the one
		// that gates output.
		m_displayStatus = stat; 
		
		if (logger.isTraceEnabled()) {
			 logger.trace("ActionResponse#setStatus: " + stat.getCode() + "/" + stat.getSubcode());
		}
		
		// Only StatusException values are logged at info, with extra cause detail for internal
		// errors.
		if (stat instanceof StatusException) {
			StatusException statEx = (StatusException) stat;
			
			logger.info("Response status: " + stat.getCode() + "/" + stat.getSubcode());
	
			// Additional logging for Internal Error, naming the kind of cause
			if (stat instanceof StatusException.InternalError) {
			
				Throwable causeEx = statEx.getCause();
				// Client aborts and socket errors get short messages, other causes are logged with
				// their class name, and a missing cause is logged as a warning.
				if (causeEx instanceof org.apache.catalina.connector.ClientAbortException) {
					// usually occurs when the client closes or abandons the http request
					logger.info("Response status: Internal Error: Remote client aborted: " + causeEx.getMessage());
				} else if (causeEx instanceof java.net.SocketException) {
					logger.info("Response status: Internal Error: Socket error: " + causeEx.getMessage());
				}
				
				else if (causeEx != null) { 
					// report cause
					String causeExName = causeEx.getClass().getCanonicalName();
					logger.info("Response status: Internal Error: caused by: " + causeExName + ": "+ causeEx.getMessage());
				}
				
				else {
					logger.warn("Response status: Internal Error: No nested cause!");
				
				}
			}
	
			// stack trace in debug
			if (logger.isDebugEnabled()) {
				// The status is cast to Exception so its stack trace is logged with it.
				logger.debug("ActionResponse#setStatus called with Status Exception...", (Exception) stat);
			}
		}
	}

	public void setDisplayStatus(Status stat) {	m_displayStatus = stat; }
	
	public Response getResponse(String name) throws StatusException {
		if (null == name)
			return m_response.values().iterator().next();
		
		Response r = m_response.get(name);
		if (null == r)
			throw new StatusException.Invalid.Missing(name, 5);
		
		return r;
	}
	
	/** 
	 * return true if response is in the response map
	 */
	public boolean contains(String name){
		return(m_response.containsKey(name));
	}
	public void parse(DocumentHandler dh, boolean results, boolean forceResponse) throws Exception {
		if (results) {
			dh.startDocument();
			dh.startElement("results", Atts.NONE);
		}
		
		// The display status is always written first, even when the parts are held back.
		m_displayStatus.parse(dh, false);
		// Parts are written only for the OK singleton itself or when forced; a JDomStatus with
		// another code blocks them.
		if (OK == m_status || forceResponse == true) {
			for (Iterator i = m_response.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry)i.next();
				Response p = (Response) entry.getValue();
				p.parse(dh, (String)entry.getKey());
			}
		}
				
		if (results) {
			dh.endElement("results");
			dh.endDocument();
		}
	}
	
	/** 
	 * gets the result map
	 */
	public Map getResultMap() throws Exception {
		Map result = new HashMap();
		
		// Nothing is collected unless the status is the OK singleton, so a failed response gives
		// an empty map.
		if (OK == m_status) {
			for (Iterator i = m_response.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry)i.next();
				
				Response p = (Response) entry.getValue();
				// A Rows part becomes an Object array of per-row result maps and a Row part a
				// single map; other parts, such as JDOM elements and nested responses, are left
				// out and logged only at debug.
				if (p instanceof com.lanvadex.airspeed.Rows) {
					Iterator i2 = ((Rows) p).iterator();
					List list = new ArrayList();
					while (i2.hasNext()) {
						Row row = (Row) i2.next();
						list.add(row.getResultMap());	
					}
					result.put(entry.getKey(), list.toArray());
				} else if (p instanceof Row) {
					result.put(entry.getKey(), ((Row) p).getResultMap()); 
				} else {
					if (logger.isDebugEnabled())
						logger.debug("ActionResponse.getResultMap(), Invalid object in response " + p + " for response key: " + entry.getKey());
				}				
			}
		}
		
		return result;
	}

}
