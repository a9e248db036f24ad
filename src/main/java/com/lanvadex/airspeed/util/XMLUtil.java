/*
 * Sets JDOM attributes so that illegal characters do not abort the caller: a value is tried as is,
 * then with disallowed characters stripped, then replaced by a fixed marker.
 */
package com.lanvadex.airspeed.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.IllegalDataException;

public class XMLUtil {
	private static final Logger logger = LogManager.getLogger(XMLUtil.class);
	
	/**
	 * Exceptions other than JDOM's illegal-data error are logged and swallowed, so the attribute
	 * may be left unset.
	 */
	public static void setJDOMAttributeSafely(Element element, String attributeName, String value) {
		try {
			if (!isAttributeValueValid(element, attributeName, value)) {
				setAndSanitizeJDOMAttribute(element, attributeName, value);
			}
		} catch (Exception e) {
			logger.error("XMLUtil.setJDOMAttributeSafely, " + attributeName + " not set", e);
		}
	}

	private static void setAndSanitizeJDOMAttribute(Element element, String attributeName, String value) {
		try {
			element.setAttribute(attributeName, sanitizeXMLData(value));
		} catch(IllegalDataException e) {
			logger.warn("XMLUtil.setAndSanitizeJDOMAttribute, the attribute " + attributeName + " is set with value 'invalid character detected'", e);
			element.setAttribute(attributeName, "invalid character detected");
		}
	}

	private static boolean isAttributeValueValid(Element element, String attributeName, String value) {
		try {
			// Sets the attribute as a side effect, so a true result means the value is already
			// stored and nothing more is done.
			element.setAttribute(attributeName, value);
			return true;
		} catch(IllegalDataException e) {
			logger.info("XMLUtil.isAttributeValueValid, Illegal character in " + attributeName, e);
			return false;
		}
	}

	public static String sanitizeXMLData(String xmlData) {
		if (xmlData == null || xmlData.isEmpty()) {
			return xmlData;
		}

		// Removes characters that are not allowed in XML 1.0.
		String xml10 = "[^\t\r\n -\uD7FF\uE000-\uFFFD\uD800\uDC00-\uDBFF\uDFFF]";
		xmlData = xmlData.replaceAll(xml10, "");
		return xmlData;
	}
}
