/*
 * Walks a property XML document recursively and fills in values in place, handling each element's
 * property children first, then its subgroups, then its groups. applyDefaults copies the <default>
 * entries that match a scope and expands server-type properties across a host list. mergeValues
 * looks up each property in a ValueHolder under the key "lower-case section:name" and writes its
 * value or values according to the property's type attribute. Both return the same Document they
 * were given, modified.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* Merge property values into a XML property file
* 
* This class can be used to insert the default setting for a property file, filling in
* the <value/> and <values/> elements.
* It can also be used to insert the actual values in the <value/> and 
* <values/> elements.
*/
public class PropertyXMLMerger {
	
	public static Document applyDefaults(Document doc, String scope, List<String> hosts) throws ConfigException {
		PropertyXMLMerger merge = new PropertyXMLMerger();
		merge.checkGroup(doc.getDocumentElement(), scope, hosts);
		return doc;
	}

	/**
	 * A null holder leaves the document untouched.
	 */
	public static Document mergeValues(Document doc, ValueHolder holder) throws ConfigException {
		if (holder != null) {
			PropertyXMLMerger merge = new PropertyXMLMerger();
			merge.checkGroup(doc.getDocumentElement(), holder);
		}
		return doc;
	}

	private void checkGroup(Element element, ValueHolder holder) throws ConfigException {
		Element[] propertyElements = DOMUtil.getChildElements(element, "property");
			for (Element propertyElement : propertyElements) {
				checkProperty(propertyElement, holder);
			}
			Element[] subGroupElements = DOMUtil.getChildElements(element, "subgroup");
			for (Element subgroupElement : subGroupElements) {
				checkGroup(subgroupElement, holder);
			}
			Element[] groupElements = DOMUtil.getChildElements(element, "group");
			for (Element groupElement : groupElements) {
				checkGroup(groupElement, holder);
			}
	}
	
	/**
	 * Same depth-first traversal as the holder variant, but defaults are applied instead of stored
	 * values.
	 */
	private void checkGroup(Element element, String scope, List<String> hosts) {
		Element[] propertyElements = DOMUtil.getChildElements(element, "property");
		for (Element propertyElement : propertyElements) {
			checkProperty(propertyElement, scope, hosts);
		}
		Element[] subGroupElements = DOMUtil.getChildElements(element, "subgroup");
		for (Element subgroupElement : subGroupElements) {
			checkGroup(subgroupElement, scope, hosts);
		}
		Element[] groupElements = DOMUtil.getChildElements(element, "group");
		for (Element groupElement : groupElements) {
			checkGroup(groupElement, scope, hosts);
		}
	}
	
	private void checkProperty(Element element, String scope, List<String> hosts) {
		Element defaults = DOMUtil.getChildElement(element, "defaults");
		if (defaults != null) {
			addValue(element, defaults, scope, hosts);
		}
	}
	
	private void checkProperty(Element element, ValueHolder holder) throws ConfigException {
		String section = element.getAttribute("section");
		String name = element.getAttribute("name"); 
		if ("ORIGIN_PORT".equalsIgnoreCase(name)) {
			String test = name.toString();
		}
		// Example: section "CPS" with name "PORT" looks up "cps:PORT"; the name keeps its case. A
		// property with no matching value is left as it is.
		Value value = holder.getValue(section.toLowerCase() + ":" + name);
		if (value != null) {
			String type = element.getAttribute("type");
			if ("increment".equals(type)) {
				addIncrement(element, value);
			} else if ("incrementboolean".equals(type)) {
				addIncrementBoolean(element, value);
			} else if ("multiple".equals(type)) {
				// publish_hosts is rebuilt from two entries: its own values become the ids, and
				// the values of publish_ports in the same section become the texts. addMultiple
				// pairs them by index, so publish_ports must exist in that section.
				if (name.equalsIgnoreCase("publish_hosts")) {
					List<String> names = new ArrayList<String>();
					List<String> values = new ArrayList<String>();
					names = value.getValues();
					Value val = holder.getValue(section.toLowerCase() + ":publish_ports");
					values = val.getValues();
					value.setNames(names);
					value.setValues(values);
				}				
				addMultiple(element, value);
			} else if ("server".equals(type)) {
				addServer(element, value);
			} else {
				addValue(element, value, type);
			}
		}
	}
	
	private String getIncrement(String value) {
		// Returns the text after the last underscore, or the whole string when there is none (-1 +
		// 1 is 0). For example, "ENABLE_3" gives "3".
		int underscore = value.lastIndexOf("_") + 1;
		return value.substring(underscore);
	}

	/**
	 * Appends one value element per entry to the existing or a new values element, reading names
	 * and values at the same index, so names needs at least as many entries as values. Existing
	 * children are kept, unlike in addMultiple and addServer.
	 */
	private void addIncrement(Element parent, Value value) {
		Element values = DOMUtil.getChildElement(parent, "values");
		if (values == null) {
			values = DOMUtil.createElement(parent, "values");
			parent.appendChild(values);
		}
		if (value.getValues() != null) {
			int sz = value.getValues().size();
			for (int i = 0; i < sz; i++) {
				String val = value.getValues().get(i);
				Element element = DOMUtil.createElement(values, "value");
				values.appendChild(element);
				setTextContent(element, val);
				element.setAttribute("id", value.getNames().get(i));
			}
		}		
	}
	
	/**
	 * Adds a single value element whose id is the numeric suffix of the Value's name.
	 */
	private void addIncrementBoolean(Element parent, Value value) {
		Element values = DOMUtil.getChildElement(parent, "values");
		if (values == null) {
			values = DOMUtil.createElement(parent, "values");
			parent.appendChild(values);
		}	
		Element element = DOMUtil.createElement(values, "value");
		values.appendChild(element);
		setTextContent(element, value.getValue());
		element.setAttribute("id", getIncrement(value.getName()));
	}
	
	/**
	 * Any previous values element is removed first, so the result holds exactly the given
	 * name/value pairs; values needs at least as many entries as names.
	 */
	private void addMultiple(Element parent, Value value) {
		Element values = DOMUtil.getChildElement(parent, "values");
		if (values != null) {
			parent.removeChild(values);
		}
		
		values = DOMUtil.createElement(parent, "values");
		parent.appendChild(values);
		int sz = value.getNames().size();
		for (int i = 0; i < sz; i++) {
			String id = value.getNames().get(i);
			String valueTxt = value.getValues().get(i);
			Element element = DOMUtil.createElement(values, "value");
			values.appendChild(element);
			setTextContent(element, valueTxt);
			element.setAttribute("id", id);
		}
	}

	private void addServer(Element parent, Value value) {
		Element values = DOMUtil.getChildElement(parent, "values");
		if (values != null) {
			parent.removeChild(values);
		}
		values = DOMUtil.createElement(parent, "values");
		parent.appendChild(values);
		int sz = value.getNames().size();
		for (int i = 0; i < sz; i++) {
			String host = value.getNames().get(i);
			String valueTxt = value.getValues().get(i);
			Element element = DOMUtil.createElement(values, "value");
			values.appendChild(element);
			setTextContent(element, valueTxt);
			element.setAttribute("id", host);
		}
	}
	
	/**
	 * Default form: every host in the list gets a value element with the same default text and the
	 * host name as its id.
	 */
	private void addServer(Element parent, Element elementDefault, List<String> hosts) {
		Element element = null;
		Element values = DOMUtil.getChildElement(parent, "values");
		if (values == null) {
			values = DOMUtil.createElement(parent, "values");
			parent.appendChild(values);
		}	
		for (String host : hosts) {
			element = DOMUtil.createElement(values, "value");
			values.appendChild(element);
			setTextContent(element, DOMUtil.getTextForNode(elementDefault));
			element.setAttribute("id", host);			
		}
	}

	private void addValue(Element parent, Value value, String type) throws ConfigException {
		String valueTxt = value.getValue();
		// Values of the three password types pass through PropertyConstants.decryptProperties
		// before they are written. The first existing value child is reused, and one is created
		// only if none exists.
		if ("dbpassword".equals(type) || "password".equals(type) || "encryptpassword".equals(type)) {
			valueTxt = PropertyConstants.decryptProperties(valueTxt);
		} 
		Element valueElement = DOMUtil.getChildElement(parent, "value");
		if (valueElement == null) {
			valueElement = DOMUtil.createElement(parent, "value");
			parent.appendChild(valueElement);
		} 
		setTextContent(valueElement, valueTxt);
	}
	
	private void addValue(Element property, Element parent, String scope, List<String> hosts) {
		// The default elements are checked in document order. For a non-server property, the first
		// matching default appends a new value and returns. For a server property, every matching
		// default is expanded over the hosts, so two matching defaults give two values per host.
		Element[] elements = DOMUtil.getChildElements(parent, "default");
		for (Element elementDefault : elements) {
			String defaultScope = elementDefault.getAttribute("scope");
			// A default applies when its scope matches exactly or when it is scoped "all".
			if (scope.equals(defaultScope) || ("all".equals(defaultScope) || defaultScope == null)) {
				String type = property.getAttribute("type");
				if (!"server".equals(type)) {
					Element element = DOMUtil.createElement(property, "value");
					property.appendChild(element);
					setTextContent(element, DOMUtil.getTextForNode(elementDefault));
					return;
				} else {
					addServer(property, elementDefault, hosts);
				}
			}
		}
	}

	private void setTextContent(Element element, String text ) {
		DOMUtil.setNodeText(element, text);
	}
}
