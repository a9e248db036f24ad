package com.lanvadex.airspeed.servlet.ui;

import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class Link {

    private static final Logger logger = LogManager.getLogger(Link.class);

    // Data
    protected Element ele;
    protected String status;
    protected String featureName;

    public Feature   destination;
    public String          id;
    public boolean         isInternal;   // href Attribute is not null OR feature ID is not null
    public boolean         isExternal;   // link is external meaning not in same db and href is not null
    public boolean         feature;      // feature ID is not null
    public boolean         isSelectable; // id Attribute is not null
    // on page navigation link
    public final Map<String, Param>       params = new TreeMap<String, Param>();
    public final Map<String, String>      attributes = new TreeMap<String, String>();
    public final Map<String, CustomProperty>      customProperties = new TreeMap<String, CustomProperty>();

    // Constructors

    public Link () {
    } // <init>()

    @Override
    public Object clone() {
        // Shallow copy: the maps are new but share their Param and CustomProperty values, and ele
        // is the same element.
        final Link dest = new Link();
        dest.attributes.putAll(this.attributes);
        dest.ele = this.ele;
        dest.featureName = this.featureName;
        dest.id = this.id;
        dest.isInternal = this.isInternal;
        dest.isExternal = this.isExternal;
        dest.isSelectable = this.isSelectable;
        dest.params.putAll(this.params);
        dest.customProperties.putAll(this.customProperties);
        // destination and feature are not copied, so a clone starts with a null destination and
        // feature false.
        dest.status = this.status;
        return dest;
    } // clone():Object

    /**
     * If the link is a feature then the destination is returned.
     * Otherwise, the attributes are returned.
     */
    public String toString () {
        // With a destination this prints "[path]"; otherwise it prints "[:attributes:params]"
        // using the maps' toString.
        return "["+(null != this.destination ? this.destination.path : ":"+this.attributes+":"+this.params)+"]";
    } // toString():String


} // class Link
