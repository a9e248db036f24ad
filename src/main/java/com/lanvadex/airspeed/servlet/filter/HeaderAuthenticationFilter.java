package com.lanvadex.airspeed.servlet.filter;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Takes the value of a configured request header as the authenticated user, optionally only for
 * listed remote hosts, and passes it on as "XAUTH".
 */
public class HeaderAuthenticationFilter extends BasicAuthenticationFilter
{
	private static final Logger logger = LogManager.getLogger(HeaderAuthenticationFilter.class);

    /**
     * Set to true to enable debugging output.
     */
    private static final boolean DEBUG = false;

	/**
	 * The authentication type for external auth.
	 */
	private static final String AUTH_TYPE = "HEADER";


	/**
     * The configuration property holding the name of the header that contains
     * the authenticated username.
     */
	private static final String CONFIG_FIELD = "HTTP_AUTH_HEADER";


    /**
     * The configuration property holding a comma delimited list of hosts that
     * are allowed to access this server.
     */
    private static final String CONFIG_HOST = "HTTP_AUTH_TRUSTED_HOSTS";


    /**
     * The name of the header that contain the authenticated username.
     */
	private static String m_header = null;

    /**
     * A set of hosts that are allowed to access this server.
     */
	private Set<String> m_hosts = null;


	/*
	 * (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
    public void
	init(FilterConfig filterConfig) throws ServletException
	{
		// Loads the ignore patterns that validURI checks in doFilter.
		super.init(filterConfig);

        // make sure we can check the external auth header
        String header = ConfigProperty.getPropertyMap().get(CONFIG_FIELD);
        // Without HTTP_AUTH_HEADER the filter fails to start and is not put in service.
        if (null == header) {
            logger.info("HEADER Authentication Filter: missing configuration parameter '"+CONFIG_FIELD+"'");
            throw new ServletException();
        }
        // m_header is static, so the last initialised instance sets the header name for all
        // instances and for getHeaderName.
        m_header = header;

        // read the list of trusted hosts
        String hosts = ConfigProperty.getPropertyMap().get(CONFIG_HOST);
        if (null != hosts) {
            String[] hostList = hosts.split(",");
            m_hosts = new HashSet<>();
            for (int i = 0; i < hostList.length; i++)
                m_hosts.add(hostList[i].trim());
        }
	}

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void
    doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse resp = (HttpServletResponse)response;

        // Auth info is attached only when every condition holds; otherwise the request passes on
        // unchanged. A listed host matches either the remote address or the remote host name,
        // compared exactly.
        if (validURI(req)               && // this URI is allowed?
            (null != m_header)          && // named header present?
            (null != req.getHeader(m_header)) &&
            ((null == m_hosts)             || // check trusted hosts
             (m_hosts.contains(request.getRemoteAddr())) ||
             (m_hosts.contains(request.getRemoteHost()))))
        {
            // get all headers in a new map and venders can extract what they need
            Map<String, String> m_headers = new HashMap<>();
            // Keys are header names as the container reports them. For a repeated header only the
            // first value is kept, because getHeader returns the first.
            Enumeration<String> e = req.getHeaderNames();
            while (e.hasMoreElements()) {
                String name = e.nextElement();
                m_headers.put(name, req.getHeader(name));
            }

            ExternalAuthenticationInfo authInfo = new ExternalAuthenticationInfo(
                    req.getHeader(m_header),
                    AUTH_TYPE,
                    ExternalAuthenticationInfo.STATE_EXT_AUTH,
                    m_headers);
            // Set before the chain runs so later filters and servlets can read it.
            req.setAttribute("XAUTH", authInfo);
            chain.doFilter(req, resp);
        }
        else
        {
            chain.doFilter(req, resp);
        }
    }


    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void
    destroy()
    {
    }


    /**
     * Gets the name of the current header to check for an authenticated username.
     *
     * @return The name of the header.
     */
    public static String
    getHeaderName()
    {
        // Null until some instance has been initialised.
        return (m_header);
    }


    /**
     * Convenience method for other filters to learn the current auth type header.
     *
     * @return AUTH_TYPE
     */
    public static String
    getAuthType()
    {
        return (AUTH_TYPE);
    }
}
