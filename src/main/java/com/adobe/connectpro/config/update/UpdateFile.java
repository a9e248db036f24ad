/*
 * Pairs a file path with its property changes; toString gives the path.
 */
package com.adobe.connectpro.config.update;

import java.util.List;

public class UpdateFile {
    public String path;

    public List<PropertyValue> properties;

    @Override
    public String toString() {
        return path;
    }
}
