package com.adobe.connectpro.config.action.holder.interfaces;

import com.adobe.connectpro.config.utils.ConfigException;

/**
 * A props holder for storing properties from install.properties so that these values can be used later to determine input for main configuration.properties.
 */
public interface IPropertiesHolder {


	/**
	 * Sets a property from install.properties for use later by the main configuration.properties
	 *
	 * @param 	key
	 * 			The name of the property
	 * @param 	value
	 * 			The value of the property
	 */
	void setProperty(String key, String value) throws ConfigException;

	/**
	 * Sets a property from install.properties for use later by the main configuration.properties
	 *
	 * @param	section
	 *          The name of the section of the property
	 *
	 * @param 	key
	 * 			The name of the property
	 * @param 	value
	 * 			The value of the property
	 */
	void setProperty(String section, String key, String value);

	/**
	 * Gets the value for a particular key considering the dual host set install scenario and single host set set up
	 * scenario.
	 * For single host set, dual host set properties are set with single host set value.
	 * In this scenario first check whether property is dual host set property and return the dual host set property else
	 * check normal
	 * property and return it. In absence of key or value it will return null.
	 *
	 * @param key the key in dual host set format for value to fetch for dual host set and normal for single host set
	 * @return value for the dual host set and normal
	 */
	String getProperty(String key);

	/**
	 * Gets the value for key belonging to given section from properties file.
	 *
	 * @param	section
	 *          The name of the section of the property
	 *
	 * @param key the key for which to fetch the value
	 *
	 * @return value for the key. In absence of key or value it will return null.
	 */
	String getProperty(String section, String key);

}
