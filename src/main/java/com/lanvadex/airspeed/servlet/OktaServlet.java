/*
 * Entry point for Okta sign-in: each GET or POST builds an OktaAuthenticationHandler from the
 * request, lets it process the request and redirects with its result. SAML errors are only logged,
 * while Okta authentication errors and any other exception render the /system/error page through
 * HTMLHandler on a fresh Context that is closed in a finally block.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.okta.client.SAMLException;
import com.lanvadex.okta.handle.OktaAuthenticationHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles Okta authentication requests.
 *
 */
public class OktaServlet extends HttpServlet {

	private static final long serialVersionUID = -1972691258503800477L;

	private static final Logger logger = LogManager.getLogger(OktaServlet.class);

	/**
	 * GET requests go through the same path as POST.
	 */
	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		try {
			logger.info("Okta authentication request recived for account " + req.getServerName());
			OktaAuthenticationHandler oktaHandler = new OktaAuthenticationHandler(req);
			oktaHandler.handleRequest();
			oktaHandler.sendRedirect(resp);
		} catch(SAMLException e) {
			// A SAML failure writes nothing to the response from here; no error page is rendered.
			logger.error("SAMLException occured, " + e.getMessage());
		} catch(StatusException.OktaAuthenticationError e) {
			logger.error("Okta autentication failed, " + e.getMessage());
			handleException(req, resp, e);
		} catch(Exception e){
			logger.error("Unknown exception ocured, " + e.getMessage());
			handleException(req, resp, e);
		}
	}

	/**
	 * Renders the error page with the exception itself as the displayed status, so the cast at
	 * setStatus requires it to implement ActionResponse.Status; a ClassCastException there, or any
	 * failure while rendering, is only logged.
	 */
	private void handleException(final HttpServletRequest req,final HttpServletResponse resp,final Exception exception) {
		Context ctx = null;
		try {
			ctx = new Context("Error");
			HTMLHandler h = new HTMLHandler("/system/error");
			ActionRequest areq = new ActionRequest(Row.emptyRow(), ctx);
			ActionResponse aresp = new ActionResponse();
			aresp.setStatus((ActionResponse.Status)exception);
			ActionResponse def = h.execute(ctx, areq);
			def.setDisplayStatus(aresp.getStatus());
			h.parseResponse(ctx, areq, aresp, req, resp);
		} catch (Exception e) {
			logger.error(e.getMessage());
		} finally {
			closeContext(ctx);
		}
	}

	/**
	 * Closes the context if one was created, logging any failure instead of propagating it.
	 */
	private void closeContext(Context ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {
				logger.error("Unexpected error while closing contxt " + e.getMessage());
			}
		}
	}

}
