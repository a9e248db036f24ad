package com.adobe.connectpro.config.update;

import java.util.HashMap;
import java.util.Map;

/**
 * The key=value parameters given to a file rewriter on its line of updatefiles.txt.
 */
public class ParamCollection {

    private Map<String, Object> params = new HashMap<String, Object>();

    public void setParam(String key, Object value) {
        // Setting a key again replaces its value; HashMap also allows null values.
        params.put(key, value);
    }

    /**
     * A key that was not given returns null.
     */
    public Object getParam(String key) {
        return params.get(key);
    }
}
