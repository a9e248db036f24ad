/*
 * Splits a URL string into scheme, address, path, query and fragment with one regular expression,
 * storing each piece in a seven-slot array indexed by the UP_ constants. The constructor does all
 * the work; the getters only read the array, and main prints every slot for a URL given on the
 * command line.
 */
package com.lanvadex.airspeed.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class URLParser {

    private static final Logger logger = LogManager.getLogger(URLParser.class);

    /**
     * Turns an empty capture into null, so a part that is present but empty, such as the query in
     * "a?", reads the same as an absent one.
     */
    private String getPart(Matcher re, int n) {
        String s = re.group(n);
        if (s != null && s.length() == 0) {
            s = null;
        }
        return (s);
    }

    public URLParser(String url) {
        Matcher re = pattern.matcher(url);
        // If the pattern fails to match, every slot stays null.
        parts = new String[7];
        if (re.matches()) {
            // group numbers refer to the capturing groups of the pattern below
            parts[UP_FULL] = getPart(re, 0);
            parts[UP_SCHEMA] = getPart(re, 2);
            parts[UP_ADDRESS] = getPart(re, 4);
            parts[UP_PATH] = getPart(re, 5);
            parts[UP_QUERY] = getPart(re, 7);
            parts[UP_FRAGMENT] = getPart(re, 9);

            String schema = getPart(re, 1);
            String address = getPart(re, 3);
            parts[UP_ADDRESS_URL] = (schema != null && address != null ? schema + address : null);
        }
    }

    /**
     * Returns the internal array itself, so writes by the caller change what the getters return.
     */
    public String[] getParts() {
        return (this.parts);
    }

    public String getSchema() {
        return (parts[UP_SCHEMA]);
    }

    public String getAddress() {
        return (parts[UP_ADDRESS]);
    }

    public String getPath() {
        return (parts[UP_PATH]);
    }

    public String getQuery() {
        return (parts[UP_QUERY]);
    }

    public String getFragment() {
        return (parts[UP_FRAGMENT]);
    }

    public String getAddressURL() {
        return (parts[UP_ADDRESS_URL]);
    }

    private static Pattern pattern = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

    private static final int UP_FULL        = 0;
    private static final int UP_SCHEMA      = 1;
    private static final int UP_ADDRESS     = 2;
    private static final int UP_PATH        = 3;
    private static final int UP_QUERY       = 4;
    private static final int UP_FRAGMENT    = 5;
    private static final int UP_ADDRESS_URL = 6;

    private String parts[];
    
    public static void main(String[] args) throws Exception {
        String[] parts = new URLParser(args[0]).getParts();
        logger.info("full URL: "     + parts[UP_FULL]);
        logger.info("schema:   "   + parts[UP_SCHEMA]);
        logger.info("address:  "  + parts[UP_ADDRESS]);
        logger.info("path:     "     + parts[UP_PATH]);
        logger.info("query:    "    + parts[UP_QUERY]);
        logger.info("fragment: " + parts[UP_FRAGMENT]);
        logger.info("address-url: " + parts[UP_ADDRESS_URL]);
    }
}
