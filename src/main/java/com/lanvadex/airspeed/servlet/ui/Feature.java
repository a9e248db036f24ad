/*
 * Holds the data describing one UI feature: its JDOM element, its parent, its paths and id, and
 * the actions, links, status links, attributes, parameters and custom properties attached to it.
 * Children, attributes and params sit in TreeMaps, so they iterate in ascending key order, while
 * status, actionMap, linkMap and customProperties are HashMaps with no defined order.
 */
package com.lanvadex.airspeed.servlet.ui;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class Feature {
    
    private static final Logger logger = LogManager.getLogger(Feature.class);

    public static final String ID_PREFIX   = "feature=";

    protected Element ele;

    protected Feature       parent;
    public String   truePath;
    public String   path;
    protected String name;

    public String     id;
    public String   protocol;
    public boolean        skin;
    public boolean isConsole;
    public final List<Action>      actions = new LinkedList();
    public String     template;

    /**
     * A second put under an existing name replaces the earlier child feature rather than keeping
     * both.
     */
    protected final Map<String, Feature>      children = new TreeMap<String, Feature>();
    public final List<Link>        links    = new LinkedList();
    public final Map<String, Link>        status   = new HashMap<String, Link>();
    public final Map<String, String> attributes = new TreeMap<String, String>();
    protected final Map<String, Param> params = new TreeMap<String, Param>();

    protected final Map<String, Action> actionMap = new HashMap<String, Action>();
    protected final Map<String, Link>     linkMap = new HashMap<String, Link>();
    
    protected final Map<String, CustomProperty> customProperties = new HashMap<String, CustomProperty>();

    public static class Action {
        public     String  name;
        public boolean     updateRequest;
        /**
         * Each key maps to an array, so one name can carry several values.
         */
        public final Map<String, String[]> values = new TreeMap<String, String[]>();
        public final Map mappings = new TreeMap();
    }

} // class Feature
