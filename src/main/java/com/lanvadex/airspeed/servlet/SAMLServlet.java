/*
 * Handles a SAML response sent to this servlet and ends with a redirect. doPost checks that Okta
 * authentication is enabled, builds a request Context, fixes up the session cookie, lets
 * SamlAuthenticationHandler process the request and redirects to the URL it builds. Any failure is
 * logged and rendered as the /system/error page with a status, and the Context is closed in
 * finally. A GET carrying SAMLResponse takes the same path.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.okta.client.SAMLException;
import com.lanvadex.okta.handle.SamlAuthenticationHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAMLServlet extends HttpServlet
{
    private static final long serialVersionUID = -1972691258503800478L;
    private static final Logger logger = LogManager.getLogger(SAMLServlet.class);

    /**
     * Per-request Context kept in a field, set by initContext and closed at the end of doPost;
     * doPost is synchronized so concurrent requests on this instance take turns using it.
     */
    private Context ctx = null;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // A GET without SAMLResponse gets 401.
        if (req.getParameter("SAMLResponse") == null)
        {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "GET method not supported");
        } else
        {
            doPost(req, resp);
        }
    }

    @Override
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            if (!ConfigProperty.oktaAuthenticationEnabled)
            {
                logger.info("SAML feature is not enabled for this cluster/account");

                // When the feature is off the request goes straight to the error page through the
                // catch clauses below.
                throw new StatusException.OktaAuthenticationError.UnknownError();
            }

            // The Context must exist before setCookie and the handler, which both read it.
            initContext(req);
            setCookie(req, resp);
            logger.info("SAML authentication request recived for account " + req.getServerName());

            SamlAuthenticationHandler samlAuthenticationHandler = new SamlAuthenticationHandler(req, ctx);
            samlAuthenticationHandler.handleRequest();
            sendRedirect(resp, samlAuthenticationHandler.buildRedirectURL());

        } catch (SAMLException e)
        {
            logger.error("SAMLException occured, " + e.getMessage());
            handleException(req, resp, e);
        } catch (StatusException.OktaAuthenticationError e)
        {
            logger.error("Okta autentication failed, " + e.getMessage());
            handleException(req, resp, e);
        } catch (Exception e)
        {
            logger.error("Unknown exception ocured, " + e.getMessage());
            handleException(req, resp, e);
        } finally
        {
            closeContext(ctx);
        }
    }

    private void initContext(HttpServletRequest req)
    {
        // A missing Host header becomes an empty string for two arguments; the set-lang flag is
        // true only when that parameter is present.
        ctx = new Context(req.getQueryString(), BaseServlet.getOrCreateSession(req, true),
                req.getHeader("host") == null ? "" : req.getHeader("host"),
                req.getRemoteAddr(),
                req.getScheme() + "://" + req.getHeader("host"), req.getMethod(),
                req.getParameter("domain"), req.getParameter("set-lang"),
                req.getParameter("set-lang") != null,
                req.getHeader("host") == null ? "" : req.getHeader("host"),
                req.getHeader("X-HttpCache-Host"),
                req.getLocalPort());
    }

    private void setCookie(HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        ctx.getAccountDomain();
        BaseServlet.fixupSessions(ctx, ctx.getCookie(), req, resp);
    }

    /**
     * Builds its own Context named "Error", separate from the field, and closes it in finally.
     * Exceptions that are an ActionResponse.Status keep that status; any other becomes
     * UnknownError. Failures while rendering are only logged.
     */
    private void handleException(HttpServletRequest req, HttpServletResponse resp, Exception e)
    {
        Context ctx = null;

        try
        {
            ctx = new Context("Error");
            HTMLHandler h = new HTMLHandler("/system/error");
            ActionRequest areq = new ActionRequest(Row.emptyRow(), ctx);
            ActionResponse aresp = new ActionResponse();
            aresp.setStatus(e instanceof ActionResponse.Status ? (ActionResponse.Status)e
                    : new StatusException.OktaAuthenticationError.UnknownError());
            ActionResponse def =  h.execute(ctx, areq);
            def.setDisplayStatus(aresp.getStatus());
            h.parseResponse(ctx, areq, aresp, req, resp);
        }catch(Exception e1){
            logger.error(e1.getMessage());
        }
        finally
        {
            closeContext(ctx);
        }
    }

    private void sendRedirect(HttpServletResponse resp, String url) throws Exception
    {
        BaseServlet.sendRedirect(resp, url);
    }

    /**
     * Null is ignored, and close failures are logged rather than thrown, so they do not replace
     * the request's outcome.
     */
    private void closeContext(Context ctx)
    {
        if (ctx != null)
        {
            try
            {
                ctx.close();
            } catch (Exception e)
            {
                logger.error("Unexpected error while closing contxt " + e.getMessage());
            }
        }
    }
}
