package com.lanvadex.airspeed.servlet.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An auth filter that validates without the need for any password: the
 * "login" request parameter is taken as the authenticated user.
 */
public class LoginOnlyAuthenticationFilter extends LoginAuthenticationFilter
{
	private static final Logger logger = LogManager.getLogger(LoginOnlyAuthenticationFilter.class);

    @Override
    protected String filterLogin(HttpServletRequest req, HttpServletResponse resp) {
        // Any non-null "login" value, including an empty string, becomes the user. No password is
        // read.
        return req.getParameter("login");
    }
}
