/*
 * One link query parameter: its name, the XPath paths getPath tries in order, a fixed fallback
 * value, and whether the link survives when no value is built.
 */
package com.lanvadex.airspeed.servlet.ui;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Param
{
    private static final Logger logger = LogManager.getLogger(Param.class);

    public String name;
    public final List<Path> paths = new LinkedList<>();
    public String value;
    public boolean isOptional;
    public Param()
    {
    }
    /**
     * The new list holds the same Path objects.
     */
    public Object clone()
    {
        Param param = new Param();
        param.isOptional = isOptional;
        param.name = name;
        param.paths.addAll(paths);
        param.value = value;
        return param;
    }
    public String toString()
    {
        return "[" + name + ":" + paths + ":" + value + "]";
    }
    /**
     * path is the expression text and cache key; xpath is the object XPathEnv.eval evaluates.
     */
    static public class Path
    {
        public String path;
        public Object xpath;
    }
}
