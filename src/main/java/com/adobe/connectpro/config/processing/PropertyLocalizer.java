package com.adobe.connectpro.config.processing;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts of the property screens, from one resource bundle loaded with the default
 * locale on first use.
 */
public class PropertyLocalizer {

	private static final String BUNDLE_NAME = "configmessages.PropertyMessages"; //$NON-NLS-1$

	private static PropertyLocalizer ms_instance = null;

	private ResourceBundle m_resourceBundle = null;

	/**
	 * Synchronized so only one instance is ever made.
	 */
	public static synchronized PropertyLocalizer getInstance() {
		if (ms_instance == null) {
			ms_instance = new PropertyLocalizer();
		}
		return ms_instance;
	}

	/**
	 * A key (or bundle) that is missing gives the key wrapped in exclamation marks, for example
	 * "!urlinvalid!", as ErrorCodes does for its codes.
	 */
	public String getString(String key) {
		try {
			// The bundle loads on the first lookup; if it is missing, the next call tries again.
			if (m_resourceBundle == null) {
				m_resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
			}
			return m_resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
