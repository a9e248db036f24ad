package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class URLHelper
{
    private static final Logger logger = LogManager.getLogger(URLHelper.class);

    private final static String OBFUSCATE_FULL_STRING  = "xxxxxxxxxx";
    /**
     * Names are matched as case-sensitive substrings, so "newpassword" matches "password" too.
     */
    private final static String[] obfuscateFullStringArray = {"password", "passcode"}; // full obfuscate.
    private final static String[] obfuscatePartialStringArray = {"session", "ticket", "ott"}; // partial obfuscate.


    /**
     * Takes an HttpServletRequest object and returns a StringBuffer of
     * what was requested: 'http://www.example:8080/index.html'
     * 
     * @param req the HttpServletRequest
     * @return the URL as a string buffer
     */
    public static StringBuffer getRequestURL(HttpServletRequest req)
	{
        StringBuffer url = new StringBuffer();

        // The host header may carry a port; if so, split it off and use it
        // instead of the server port.
        String host = req.getHeader("host");
        if (host == null) {
            host = req.getServerName();
        }

        int port = req.getServerPort();
        int portSplit = host.indexOf(":");
        if (portSplit != -1) {
            // A non-numeric port after the colon makes parseInt throw NumberFormatException, which
            // is not caught here.
            port = Integer.parseInt(host.substring(portSplit+1));
            host = host.substring(0, portSplit);
        }

        // HTTPS Proxy
        String scheme = req.getScheme();
        // A plain http request on port 443 is taken to have come through a TLS-terminating proxy,
        // so the scheme shown is https.
        if (scheme.equals("http") && port == 443) {
            scheme = "https";
        }
        
        String uri = req.getRequestURI();
        url.append(scheme).append("://").append(host);
        if ((!scheme.equals("http") || port != 80) && (!scheme.equals("https") || port != 443)) {
            url.append(":").append(port);
        }
        // getRequestURI holds no query string.
        url.append(uri);
        return url;
    }

	/**
	 * Takes an HttpServletRequest object and returns a StringBuffer of
	 * the requestor's original scheme, host and port: 'http://www.example:8080'
	 * 
	 * @param req the HttpServletRequest
	 * @return the URL as a string buffer
	 */
    public static StringBuffer getRequestHost(HttpServletRequest req)
    {
        StringBuffer url = new StringBuffer();

        // The host header may carry a port; if so, split it off and use it
        // instead of the server port.
        String host = req.getHeader("host");
        if (host == null) {
            host = req.getServerName();
        }
        int port = req.getServerPort();
        int portSplit = host.indexOf(":");
        if (portSplit != -1) {
            port = Integer.parseInt(host.substring(portSplit+1));
            host = host.substring(0, portSplit);
        }

        // HTTPS Proxy
        String scheme = req.getScheme();
        if (scheme.equals("http") && port == 443) {
            scheme = "https";
        }

        url.append(scheme).append("://").append(host);
        if ((!scheme.equals("http") || port != 80) && (!scheme.equals("https") || port != 443)) {
            url.append(":").append(port);
        }
        
        return url;
    }

    
	/**
	 * Takes an HttpServletRequest object and returns just the domain from
	 * the host header or the server name.
	 * 
	 * @param request the HttpServletRequest
	 * @return the domain 
	 */
    public static String getDomainName(HttpServletRequest request)
	{
		// same as getRequestHost() above, except returns only the domain name
		String domain = request.getHeader("host");
		if (domain == null) {
			domain = request.getServerName();
		}
		// Only the part before the first colon is kept, so "h:8080" gives "h".
		int portSplit = domain.indexOf(":");
		if (portSplit != -1) {
			domain = domain.substring(0, portSplit);
		}
		return domain;		
	}

    
    /**
     * Takes an HttpServletRequest object and returns a StringBuffer of
     * what was requested, including query string.
     * 
     * @param req the HttpServletRequest
     * @return the URL as a string buffer including query string
     */
    public static StringBuffer getFullRequestURL(HttpServletRequest req) {
        return getFullRequestURL(req, false);
    }
    
    public static StringBuffer getFullRequestURL(HttpServletRequest req, boolean obfuscate)
    {
        StringBuffer url = getRequestURL(req);
        // getRequestURL returns no query string, so the parameters are appended here.
        boolean captivateRequestFromHTMLClient = false;
        if (req.getParameter("captiveHTMLRequest") != null && req.getParameter("captiveHTMLRequest").equalsIgnoreCase("true") ) {
            captivateRequestFromHTMLClient = true;
        }

        // add params
        if (req.getQueryString() != null) {
            url.append("?");
            // Names come from getParameterNames, so body parameters are listed too once any query
            // string exists. Each name gets only its first value.
            Enumeration params = req.getParameterNames();
            boolean first = true;
            while (params.hasMoreElements()) {
                if (!first) {
                    url.append("&");
                }
                String param = (String)params.nextElement();
                url.append(param).append("=");
                // For captive HTML clients, aicc_url is URL-encoded so its own "?" and "&" do not
                // split the outer query. All other values are appended unencoded.
                if (captivateRequestFromHTMLClient && param.equalsIgnoreCase("aicc_url")) {
                    try {
                        // UTF-8 is a charset every Java platform must support, so the empty catch
                        // is not reached in practice.
                        String encodedAiccParameterValue = URLEncoder.encode(req.getParameter("aicc_url"), "UTF-8");
                        url.append(encodedAiccParameterValue);
                    } catch (UnsupportedEncodingException e) {
                        // ignore
                    }
                }else
                {
                    url.append(obfuscateParameterQueryString(req, obfuscate, url, param));
                }
                first = false;
            }
        }
        return url;
    } 

    private static String obfuscateParameterQueryString(HttpServletRequest req,
        boolean obfuscate, StringBuffer url, String param) {
        // full obfuscation is checked before partial obfuscation.
        if (obfuscate){ 
            // Full masking is tested first, so "session_password" gets the fixed mask rather than
            // partial masking.
            if (StringUtils.indexOfAny(param, obfuscateFullStringArray) != -1) { // check if param match a full obfuscate string
                return OBFUSCATE_FULL_STRING;
            }else if (StringUtils.indexOfAny(param, obfuscatePartialStringArray) != -1) { // check if param match a partial obfuscate string
                return TextUtil.obfuscateSensitiveData(req.getParameter(param));
            }
        }
        return TextUtil.getLogString(req.getParameter(param));
    }
    
    /**
     * Convenience method to convert query string into a map of parameters. keys, values will have the same case as the URL.
     * @param queryString
     * @return map of parameter name to value
     */
    private static Map<String,String> getQueryMap(String queryString) {
        // The raw text is split without URL-decoding, so keys stay as written, e.g. "a%20b". A
        // repeated name keeps its last value.
        Map<String, String> map = new HashMap<String, String>();
        if (queryString != null && queryString.length() > 0) {
            String[] params = queryString.split("&");
            for (String param : params) {
                String [] keyValuePair = param.split("=");
                // Only a piece like "=" splits to an empty array. A bare "a" maps to "".
                if (keyValuePair.length == 0) {
                    continue;
                }
                String name = keyValuePair[0];
                // "a=b=c" splits into three pieces, so it maps "a" to "" rather than "b=c".
                String value = keyValuePair.length == 2 ? keyValuePair[1] : "";
                map.put(name, value);
            }
        }
        return map;
    }
    
    /**
     * Get all request parameters as an encoded string suitable for use with an HTTP redirect.
     * @param req
     * @return String
     * @throws Exception
     */
    public static String getEncodedQueryStringParameters(HttpServletRequest req) throws Exception {
        getQueryMap(req.getQueryString());
        StringBuffer encodedParams = new StringBuffer();
        Enumeration params = req.getParameterNames();
        boolean first = true;
        while (params.hasMoreElements()) {
            String name = (String)params.nextElement();
            if (!first) {
                encodedParams.append("&");
            }
            else {
                first = false;
            }          
            encodedParams.append(name).append("=");
            // Only the value is encoded here; names are written as received. The method returns
            // null when there are no parameters.
            encodedParams.append(URLEncoder.encode(req.getParameter(name), "UTF-8"));
        }
        return encodedParams.length() > 0 ? encodedParams.toString() : null;
    }

    /**
     * Get all but query string parameters. Encode name/value pairs and separate with "&"
     * @param req
     * @return String
     * @throws Exception
     */
    public static String getNonQueryStringParameters(HttpServletRequest req) throws Exception {
        Map<String,String> qsParams = getQueryMap(req.getQueryString());
        StringBuffer otherParams = new StringBuffer();
        Enumeration params = req.getParameterNames();
        boolean first = true;
        while (params.hasMoreElements()) {
            String name = (String)params.nextElement();
            // Names found in the raw query string are skipped, leaving body parameters. A query
            // name that is percent-encoded does not equal its decoded form, so it is kept.
            if (!qsParams.containsKey(name)) {
                if (!first) {
                    otherParams.append("&");
                }
                else {
                    first = false;
                }
                otherParams.append(URLEncoder.encode(name, "UTF-8")).append("=");
                otherParams.append(URLEncoder.encode(req.getParameter(name), "UTF-8"));
            }
        }
        return otherParams.length() > 0 ? otherParams.toString() : null;
    }
    
    /**
     * Resolves the given URL against the request URL and redirects to it, with CR/LF removed.
     */
    public static void redirect(HttpServletRequest req, HttpServletResponse res, String url) throws IOException
    {
    	URL redirectUrl = new URL(new URL(getRequestURL(req).toString()), url);
    	// Removing CR and LF stops the target from adding lines to the Location header.
    	res.sendRedirect(TextUtil.removeCRLF(redirectUrl.toString()));
    }

    /**
	 * Returns "https" if SSL has been turned on for this account
	 * 
	 * @param ctx the application context
	 * @return "http" or "https"
	 * @throws Exception
	 */
	public static String getDefaultProtocol(Context ctx) throws Exception {
		// This depends only on the account's SSL-only setting, not on the scheme of the current
		// request.
		return (FeatureManager.sslOnly(ctx.getAccount()) ? "https" : "http");
	}
}
