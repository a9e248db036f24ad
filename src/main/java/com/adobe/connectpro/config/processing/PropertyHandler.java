package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the property definitions (the groups, subgroups and property elements of the resource
 * property/properties.xml, each property naming its section, file and type) and the property
 * values files (propertyvalues.xml) written from a ValueHolder.
 */
public class PropertyHandler {

	/** Resource holding the property definitions. */
	private static final String PROPERTIES_RESOURCE = "property/properties.xml";

	/**
	 * Loads the property definitions with the values of the holder merged into their value
	 * elements.
	 */
	public Document loadXMLWithValuesFromFile(ValueHolder holder) throws ConfigException {
		return PropertyXMLMerger.mergeValues(loadPropertiesXML(), holder);
	}

	/**
	 * Maps "SECTION:NAME" in upper case to each property definition element, at any depth of
	 * groups and subgroups.
	 */
	public Map<String, Element> getPropertyElementMap() throws ConfigException {
		// The definitions are parsed again on every call; nothing is kept between calls.
		Map<String, Element> map = new HashMap<String, Element>();
		addProperties(loadPropertiesXML().getDocumentElement(), map);
		return map;
	}

	/**
	 * Reads a property values file; a missing file gives null.
	 */
	public ValueHolder readValuesFromFile(File file) throws ConfigException {
		// A null file also gives null, and is logged as null.
		if (file == null || !file.exists()) {
			InstallLogger.getInstance().log(getClass(), Level.INFO, "No property values file: " + file);
			return null;
		}
		return new ValueHolder(DOMUtil.parseDocumentFromFile(file));
	}

	/**
	 * Writes the values of the holder, which is a ValueHolder.
	 */
	public void writeValuesToFile(File file, IPropertiesHolder holder) throws ConfigException {
		// Any other holder type fails here with ClassCastException.
		new PropertyValueFileWriter().write(file, (ValueHolder) holder);
	}

	/**
	 * Evaluates the tag path (an XPath such as /config/db/@host) against the document. A path that
	 * cannot be evaluated gives null.
	 */
	public NodeList getElementFromTag(String tagPath, Document doc) {
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			DOMUtil.setNamespace(xpath, tagPath, doc);
			// Evaluated as a node set, so a path ending in an attribute gives attribute nodes.
			return (NodeList) xpath.evaluate(tagPath, doc, XPathConstants.NODESET);
		} catch (Exception ex) {
			InstallLogger.getInstance().log(getClass(), Level.WARNING, "Invalid tag path: " + tagPath);
			InstallLogger.getInstance().log(getClass(), Level.WARNING, ex);
			return null;
		}
	}

	private Document loadPropertiesXML() throws ConfigException {
		try {
			return DOMUtil.parseDocumentFromResource(PROPERTIES_RESOURCE);
		} catch (ConfigException ex) {
			// Rethrown unwrapped so its own error code is kept.
			throw ex;
		} catch (Exception ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}

	private void addProperties(Element parent, Map<String, Element> map) {
		for (Element child : DOMUtil.getChildElements(parent)) {
			if ("property".equalsIgnoreCase(child.getTagName())) {
				// For example, section common and name MM give COMMON:MM. A later property with
				// the same key replaces the earlier one.
				String key = child.getAttribute("section") + ":" + child.getAttribute("name");
				// Uppercased in the default locale, so lookups must build their keys the same way.
				map.put(key.toUpperCase(Locale.getDefault()), child);
			} else {
				// Any element other than property is walked as a group or subgroup, whatever its
				// tag.
				addProperties(child, map);
			}
		}
	}
}
