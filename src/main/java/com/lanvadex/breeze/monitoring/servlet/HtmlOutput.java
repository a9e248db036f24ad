/*
 * Renders monitoring output as an HTML fragment: getHeader sets the response content type and
 * opens the document, each format overload turns a tag and its values into headings and unordered
 * lists, and getFooter closes the tags that getHeader opened.
 */
package com.lanvadex.breeze.monitoring.servlet;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** convert output strings into html **/
public class HtmlOutput extends OutputFormat
{
    private static final Logger logger = LogManager.getLogger(HtmlOutput.class);

    public String getHeader(HttpServletResponse resp)
    {
        resp.setContentType("text/html");
    	return "<html><body>";
    }

    public String getFooter()
    {
    	return "</body></html>";
    }

    /**
     * Writes one h2 heading, then one list item per key as key=value in the map's own key
     * iteration order. For example, tag cache with hits=5 gives
     * <h2>cache</h2><ul><li>hits=5</li></ul>; an empty map still gives the heading and an empty
     * list.
     */
    public String format(final String tag, final Map<String, String> map)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<h2>" + tag + "</h2>");
        sb.append("<ul>");
        for (String t:map.keySet())
        {
            sb.append("<li>" + t + "=" + map.get(t) + "</li>");
        }
        sb.append("</ul>");
        return sb.toString();
    }

    @Override
    public String format(final String group, final String tag, final List<String> list)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<h2>" + group + "</h2>");
        sb.append("<h3>" + tag + "</h3>");
        sb.append("<ul>");
        for (String l:list)
        {
            sb.append("<li>" + l + "</li>");
        }
        sb.append("</ul>");
        return sb.toString();
    }

    @Override
    public String format(String tag, List<Map<String, String>> list){
        StringBuilder sb = new StringBuilder();
        // The heading is repeated for each map, so each map gets its own titled list; an empty
        // list returns an empty string.
        for (Map<String, String> map: list) {
            sb.append("<h2>" + tag + "</h2>");
            sb.append("<ul>");
            for(String k:map.keySet()){
                sb.append("<li>" + k + "="+map.get(k) + "</li>");
            }
            sb.append("</ul>");
        }
        return sb.toString();
    }

    /**
     * No heading is written; the single pair becomes a one-item list.
     */
    public String format(final String tag, final String value)
    {
        return "<ul><li>" + tag + "=" + value + "</li></ul>";
    }
}
