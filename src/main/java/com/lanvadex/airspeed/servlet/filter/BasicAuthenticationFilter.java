package com.lanvadex.airspeed.servlet.filter;

import com.lanvadex.airspeed.servlet.BaseServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for the authentication filters. It collects URI prefixes to skip from init parameters
 * and gives subclasses a prefix check and a client-session test. Its own doFilter does not pass
 * requests down the chain.
 */
public class BasicAuthenticationFilter implements Filter
{
    /** Logger */
    private static final Logger logger = LogManager.getLogger(BasicAuthenticationFilter.class);
	/**
	 * Utility constants.
	 */
	protected static final int DEBUG_NONE = 0;

	/**
	 * Utility constants.
	 */
	protected static final int DEBUG_REQ = 1;

	/**
	 * Utility constants.
	 */
	protected static final int DEBUG_AUTH = 2;

	/**
	 * Utility constants.
	 */
	protected static final int DEBUG_ALL = -1;


	/**
	 * URI patterns that should NOT be authenticated.
	 */
	private List<String> ignorePatterns = new ArrayList<>();


	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
    public void init(FilterConfig filterConfig) throws ServletException
	{
		// Every init parameter whose name starts with "ignore-pattern-" adds its value as a skip
		// prefix. The rest of the name only keeps parameter names distinct. Order does not matter
		// because any match wins.
		Enumeration<String> e = filterConfig.getInitParameterNames();
		while (e.hasMoreElements()) {
		    String name = e.nextElement();
		    if (name.startsWith("ignore-pattern-"))
		        this.ignorePatterns.add(filterConfig.getInitParameter(name));
		}
	}

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
    {
        // do nothing
    }

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
    public void destroy()
	{
		// do nothing
	}


	/**
	 * Determines if a request URI is allowed.
	 *
	 * @param req The current HTTP request.
	 * @return <code>true</code> if the URI is allowed.
	 */
	protected boolean
	validURI(HttpServletRequest req)
	{
		String uri = req.getRequestURI();

		// Plain prefix match against the request URI, which includes the context path but not the
		// query string. An empty pattern would match every URI.
		Iterator<String> i = this.ignorePatterns.iterator();
		while (i.hasNext()) {
		    String pattern = i.next();
			if (uri.startsWith(pattern)) {
				return (false);
			}
		}

		// With no patterns configured, every URI is allowed.
		return (true);
	}


	/**
	 * Determines if there is a current client session.  The session state
	 * is determined by calling {@link BaseServlet#hasSession}.
	 *
	 * @param req The current HTTP request.
	 * @return <code>true</code> if there is client session.
	 */
	protected boolean
	hasSession(HttpServletRequest req)
	{
		return (BaseServlet.hasSession(req));
	}
}
