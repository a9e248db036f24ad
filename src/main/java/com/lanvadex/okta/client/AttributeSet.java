package com.lanvadex.okta.client;

import java.util.List;
import java.util.Map;

/**
 * The subject of a validated SAML assertion: its name id and its attributes, each attribute name
 * mapped to the text of its values in document order.
 */
public class AttributeSet {

	/**
	 * A value in the lists can be null when the attribute value had no DOM.
	 */
	private final String nameId;
	private final Map<String, List<String>> attributes;

	public AttributeSet(String nameId, Map<String, List<String>> attributes) {
		this.nameId = nameId;
		// The map is stored as passed, so later changes by the caller show through getAttributes.
		this.attributes = attributes;
	}

	public String getNameId() {
		return nameId;
	}

	public Map<String, List<String>> getAttributes() {
		return attributes;
	}
}
