/*
 * Lets a subclass turn a request into an authenticated user. doFilter asks filterLoginExtAuth,
 * which by default wraps the name from filterLogin. When a user results, the request is wrapped to
 * hide its login and password parameters and carries the info as "XAUTH" before the chain
 * continues. init runs the filterInit hook after the base setup.
 */
package com.lanvadex.airspeed.servlet.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Do not use this directly - use a subclass that implements the <code>filterLogin()</code> method.
 */
public class LoginAuthenticationFilter extends BasicAuthenticationFilter
{
    private static final Logger logger = LogManager.getLogger(LoginAuthenticationFilter.class);

	private static final String AUTH_TYPE = "LOGIN";


	@Override
    public void
	init(FilterConfig filterConfig) throws ServletException
	{
		super.init(filterConfig);

		// A subclass that returns false from filterInit stops the filter from starting.
		if (!filterInit(filterConfig)) {
		    throw new ServletException();
		}
	}

	@Override
    public void
	doFilter(final ServletRequest request, final ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
	    HttpServletResponse resp = (HttpServletResponse) response;
	    HttpServletRequest req = (HttpServletRequest) request;

	    ExternalAuthenticationInfo authInfo = filterLoginExtAuth(req, resp);
	    if (authInfo != null) {
			// Copies the parameter map so the removals hide login and password from later filters
			// and servlets without changing the wrapped request; getParameter and
			// getParameterValues return null for the removed names.
			req = new HttpServletRequestWrapper(req) {
				private Map parameterMap = new HashMap(super.getParameterMap());
				{
					parameterMap.remove("login");
					parameterMap.remove("password");
				}
				@Override
                public Map getParameterMap() { return parameterMap; }
				@Override
				public String getParameter(String name) { return parameterMap.containsKey(name) ? super.getParameter(name) : null; }
				@Override
				public String[] getParameterValues(String name) { return parameterMap.containsKey(name) ? super.getParameterValues(name) : null; }
            };
	        req.setAttribute("XAUTH", authInfo);
	    }

	    // Runs whether or not a user was found, so an unauthenticated request passes on unchanged.
	    chain.doFilter(req, resp);
	}


	@Override
    public void
	destroy()
	{
		// do nothing
	}


	protected boolean filterInit(FilterConfig filterConfig) {
	    return true;
	}

	protected ExternalAuthenticationInfo filterLoginExtAuth(HttpServletRequest req, HttpServletResponse resp) {
	    String user = filterLogin(req, resp);
	    if (user != null) {
	        return new ExternalAuthenticationInfo(user, AUTH_TYPE, ExternalAuthenticationInfo.STATE_EXT_AUTH);
	    }
	    return null;
	}

	/**
	 * Returns null here, so this class alone never authenticates anyone.
	 */
	protected String filterLogin(HttpServletRequest req, HttpServletResponse resp) {
	    return null;
	}
}
