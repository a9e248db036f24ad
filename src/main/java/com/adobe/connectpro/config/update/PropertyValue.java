/*
 * Holder for one property key with its old and new values.
 */
package com.adobe.connectpro.config.update;

public class PropertyValue {
    public String key;

    public String oldValue;

    public String newValue;
}
