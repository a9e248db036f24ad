package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.airspeed.util.URLHelper;
import com.lanvadex.breeze.model.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for request handlers. service fixes the order: parse, execute, write the filter cookie,
 * then render.
 */
public abstract class Handler {

    private static final Logger logger = LogManager.getLogger(Handler.class);

	/**
	 * Shared across all handlers and threads, so it is wrapped in a synchronized list. Iteration
	 * still needs a lock on the list.
	 */
	public static final List<TranscriptMapping> m_hitList = Collections.synchronizedList(new ArrayList<TranscriptMapping>());
	
    public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		ActionRequest areq = parseRequest(ctx, req);
		ActionResponse aresp = execute(ctx, areq);
		// Cookies must be added before parseResponse can write the body and commit the response.
		setFilterCookie(ctx, resp);
		parseResponse(ctx, areq, aresp, req, resp);
    }

    public abstract ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception;
    public abstract ActionResponse execute(Context ctx, ActionRequest areq) throws Exception;

    public void parseResponse(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp) throws Exception {
        replaceCookieIfNeeded(ctx, rreq, resp);
        parseResponseInternal(ctx, req, aresp, rreq, resp);
    }

    protected abstract void parseResponseInternal(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq,
            HttpServletResponse resp) throws Exception;

    protected void deleteRedundantCookie(Context ctx, HttpServletResponse resp) {
    	// To be implemented in subclasses where deleting old session cookies part of a new login
    }
    /**
     * Swaps in a new session cookie when the context asks for it, for example after a successful
     * login.
     */
    protected void replaceCookieIfNeeded(Context ctx, HttpServletRequest rreq, HttpServletResponse resp) {
        if (ctx.getReplaceCookie()) {

            // The flag is cleared before the swap. A failed update is logged and not retried on
            // later requests.
            ctx.setReplaceCookie(false);

            String oldCookie = BaseServlet.getSessionCookie(rreq);
            String cookie = BaseServlet.generateSessionCookie();
            try {
                Session sess = new Session();
                sess.set(Session.ID, ctx.getSession());
                sess.set(Session.COOKIE, cookie);
                // The new cookie value is saved in the session first, so fixupSessions sends a
                // cookie the server already knows.
                ctx.update(sess);
                BaseServlet.fixupSessions(ctx, cookie, rreq, resp);
				deleteRedundantCookie(ctx, resp);
                logger.info("Replacing session cookie : " + TextUtil.obfuscateSensitiveData(oldCookie) + " with new value : " +
                         TextUtil.obfuscateSensitiveData(cookie));
            } catch (Exception e) {
                logger.warn("Failed to update the session with new new cookie value");
            }

            // if this is where we have set replace cookie its a success so if this is admin then we need to redirect to account urls.
            if(ctx.isDomainNameRequired()) {
                // This redirect runs after the cookie swap, since the redirect commits the
                // response and a later cookie would not be sent.
                BaseServlet.redirectAdminHostToAccountUrl(ctx, rreq, resp);
            }
        }
    }

    /**
     * A null filter value sends no cookie. An empty one deletes it, and any other value sets it.
     */
    protected void setFilterCookie(Context ctx, HttpServletResponse resp) {

        // set up the new cookie based on context object
        if (ctx.getFilterToCookie()!=null && !ctx.getFilterToCookie().equals("")){
            Cookie newFilterCookie = new Cookie("BREEZEFILTER", ctx.getFilterToCookie());
            newFilterCookie.setPath("/");
            // make this a session cookie, expires when browser is closed.  basically this is a convenience mechanism
            newFilterCookie.setMaxAge(-1);
            if (ConfigProperty.domainCookie != null && ConfigProperty.domainCookie.length() > 0) {
                newFilterCookie.setDomain(ConfigProperty.domainCookie);
            }
            // add a cookie to the response object
            resp.addCookie(newFilterCookie);
        }

        else if (ctx.getFilterToCookie()!=null && ctx.getFilterToCookie().equals("")){
            // send back an empty filter cookie to cancel a previous filter
            Cookie deleteFilterCookie = new Cookie("BREEZEFILTER", "");
            deleteFilterCookie.setPath("/");
            // A max age of 0 tells the browser to delete the cookie. Path and domain must match
            // the set branch to hit the same cookie.
            deleteFilterCookie.setMaxAge(0);
            if (ConfigProperty.domainCookie != null && ConfigProperty.domainCookie.length() > 0) {
                deleteFilterCookie.setDomain(ConfigProperty.domainCookie);
            }
            // add a cookie to the response object
            resp.addCookie(deleteFilterCookie);
        }

    }

    protected void logRequest(Context ctx, HttpServletRequest req, ActionRequest areq, ActionResponse resp, long startTime) {
        Log.access.log(resp.getStatus().getModuleId(),
                       resp.getStatus().getLogCode(),
                       ctx.getUserDesc(),
                       req.getMethod() + " " + URLHelper.getFullRequestURL(req, true)
                        + ((req != null && "POST".equals(req.getMethod())) ? " [" + TextUtil.mapToString(areq.getMap())+"]" : ""),
                       String.valueOf((System.currentTimeMillis() - startTime)/1000),
                       resp.getStatus().getCommentParams(),
                        ctx.getDBLogicalIO(),
                        String.valueOf(ctx.getDBRowUpdateCount()));
    }

    /**
     * The override key is the SHA-256 of the shared secret, a space, and the session. Unlike the
     * Flex check, the case must match exactly.
     */
    protected boolean overrideAccess(String session, String overrideKey) throws Exception {
        if (session==null || overrideKey==null) return false;
        String checkKey = TextUtil.generateMessageDigest(ConfigProperty.connectSharedSecret+" "+session, "SHA-256");
        if (checkKey != null && checkKey.equals(overrideKey)) {
            return true;
        }
        return false;
    }


    /**
     * Calculate 2^n.
     */
    public static long bitAccess(long bit)
    {
        // The shift is done on an int, so only bit values 0–30 give positive results. For example,
        // bitAccess(5) = 32.
        return 1 << (int) bit;
    }
}
