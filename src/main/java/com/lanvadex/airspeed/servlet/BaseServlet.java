/*
 * Routes every HTTP request to a Handler. AMF remoting traffic is diverted first. When an OEM
 * forward host is configured, paths outside a fixed prefix list are proxied. Plain-HTTP requests
 * may be redirected to HTTPS. The main path builds a Context from the session (URL parameter,
 * cookie, CQ cookie, ticket or Basic auth), runs CSRF and input checks, may redirect admin-host
 * requests to an account domain, then picks a handler by exact URI or "handler" parameter, falling
 * back to the default content handler. Handlers are registered into a shared static map before
 * Main.initialized is set, and initializePhaseOne then initializePhaseTwo must run first: until
 * phase two the default handler is null and unmatched URIs get a 503. Errors are rendered through
 * the chosen handler and written to the access log, and sessions marked stateful are proxied to
 * the stateful server over HttpConn.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.AuthenticationRequestWrapper;
import com.lanvadex.airspeed.util.HttpConn;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.airspeed.util.URLHelper;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.okta.handle.OktaAuthenticationHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.ValidationException;

/**
 * The main router class for Breeze.
 */
public final class BaseServlet extends HttpServlet {

   /**
    * Message prefix that the error path in service treats as a client abort: no error body is
    * rendered and the access log gets EA_RESPONSE_ABORTED.
    */
   public static final String RESPONSE_ABORTED = "Response Aborted";

   /**
    * Message prefix marking an invalid-port failure; service logs it as EA_INVALID_PORT instead of
    * rendering an error page.
    */
   public static final String INVALID_PORT = "Invalid Port";

   /**
    * Accepted values of ConfigProperty.httpReferrerPolicy. service maps 0 to 3 onto a
    * Referrer-Policy header value; 99, or any unlisted value, sends no header.
    */
   public static final String REFERRER_POLICY_NO_REFERRER = "0";
   public static final String REFERRER_POLICY_SAME_ORIGIN = "1";
   public static final String REFERRER_POLICY_STRICT_ORIGIN = "2";
   public static final String REFERRER_POLICY_ORIGIN = "3";
   public static final String REFERRER_POLICY_DISABLE_HEADER = "99";

	private static final Logger logger = LogManager.getLogger(BaseServlet.class);

	static final long serialVersionUID = 1L;
	/**
	 * Keyed by exact request URI, or by the value of a "handler" parameter. Filled only through
	 * registerHandler before startup completes, then read by service without locking.
	 */
	protected static Map<String, Handler> m_handlers = new HashMap<String, Handler>();
	/**
	 * Session ids starting with this prefix mark stateful requests. getOrCreateSession builds them
	 * from Basic auth credentials, and service proxies them to the stateful server.
	 */
	public static final String STATEFUL_PREFIX = "state";
	public static final String FILTER_COOKIE_NAME = "BREEZEFILTER";
	/**
	 * Request attribute holding ExternalAuthenticationInfo. When present, it is copied to the
	 * Context and stops getOrCreateSession from turning a Basic Authorization header into a
	 * stateful id.
	 */
	public static final String EXT_AUTH_ATTR = "XAUTH";

	/**
	 * Cookie whose value service copies onto the Context through getLoginCookie.
	 */
	public static final String LOGIN_COOKIE = "BreezeLoginCookie";
	/**
	 * The handler used for default URL's that can use the default parser (xms
	 * files)
	 */
	private static Handler m_defaultHandler;

	/**
	 * The hostname for the stateful server
	 */
	private static String m_statefulServer = "";

	/**
	 * Static setup of the built-in handler classes, to be run before initializePhaseTwo. Like
	 * registerHandler, it is synchronized on the class.
	 */
	public static synchronized void initializePhaseOne() throws Exception {
		AICCHandler.initialize();
		HTMLHandler.initializeRootImportsAndLanguages();
		XMLHandler.initialize();
		RemotingHandler.initialize();
		MirrorHandler.initialize();
		ClusterHandler.initialize();
		IDPHandler.initialize();
		CloudStorRequestHandler.initialize();
		CloudStorResponseHandler.initialize();
		CloudStorResponseForwarder.initialize();
		OktaAuthenticationHandler.initialize();
	}

	public static synchronized void initializePhaseTwo() throws Exception {
		// Must follow phase one, which loads the HTML root imports and languages. Until
		// m_defaultHandler is assigned below, service answers 503 for any URI without a registered
		// handler.
		HTMLHandler.initialize();
		// Create default handler (used to render most xml doc's)
		m_defaultHandler = new ContentHandler();
	}

	/**
	 * Register a custom handler.
	 * 
	 * @param url
	 *            the custom url that will trigger use of the handler (exact URL
	 *            match)
	 * @param h
	 *            the handler to use
	 */
	public static synchronized void registerHandler(String url, Handler h) {
		// After Main.initialized is true registration throws. The map is a plain HashMap that
		// service reads without locking, so it must not change while requests are served.
		if (Main.initialized) {
			throw new RuntimeException("Cannot register handlers after startup.");
		} else {
			m_handlers.put(url, h);
		}
	}

	/**
	 * Get a handler
	 * 
	 * @param path
	 *            the path to get a handler for
	 * @return the handler, or null if no handler exists.
	 */
	protected static Handler getHandler(String path) {
		// Exact, case-sensitive key lookup with no prefix or pattern matching.
		return m_handlers.get(path);
	}

	/**
	 * Body parameters are appended only when a query string exists. For example, POST /a?x=1 with
	 * body y=2 gives .../a?x=1&y=2, while POST /a with body y=2 gives just .../a. On an exception,
	 * the URL built so far is returned after a warning.
	 */
	private StringBuffer getFullReqURL(HttpServletRequest req) {
		StringBuffer url = URLHelper.getRequestURL(req);
		try {
			if (req.getQueryString() != null) {
				url.append("?");
				url.append(req.getQueryString());
				String postParams = URLHelper.getNonQueryStringParameters(req);
				if (postParams != null) {
					url.append("&");
					url.append(postParams);
				}
			}
		} catch (Exception e) {
			logger.warn("BaseServlet.getFullReqURL(), exception caught, e=" + e);
		}
		return url;
	}

	/**
	 * Hook for default service
	 */
	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Start time and the three timings below feed the final DONE log line; the database and
		// XSL figures are read from the Context in the finally block.
		long startTime = System.currentTimeMillis();
		long dbQueryTime = 0;
		long xslTransformTime = 0;
		long dbConnectionGetTime = 0;

		// Must run before any parameter is read, since the container fixes the parameter encoding
		// on first access.
		req.setCharacterEncoding("utf-8");
		String uri = req.getRequestURI();

		// Either an AMF content type or the /servlet/remoting URI skips context building, CSRF
		// checks and access logging. A fresh RemotingHandler gets a null Context, and its errors
		// are only logged.
		if (((null != req.getContentType()) && req.getContentType().equals("application/x-amf"))
				|| uri.equals("/servlet/remoting")) {
			Handler h = new RemotingHandler();
			try {
				h.service(null, this, req, resp);
			} catch (Throwable e) {
				logger.error("Exception thrown", e);
			}
			return;
		}

		// session id is obfuscated before it is logged
		String sessionCookieForLog = req.getParameter("session");
		if (sessionCookieForLog == null) {
			sessionCookieForLog = getSessionCookie(req);
		}
		sessionCookieForLog = TextUtil.obfuscateSensitiveData(sessionCookieForLog);
		String remoteAddr = req.getRemoteAddr();

		logger.info("[" + sessionCookieForLog + ":" + remoteAddr + "] " + req.getMethod() + " "
				+ URLHelper.getFullRequestURL(req, true));


		// OEM mode: requests on ports other than the HTTPS and console ports are redirected to
		// https, using the Host header or adminHost. Any other path outside the listed prefixes is
		// proxied whole to oemForwardHost.
		if (ConfigProperty.oemForwardHost != null) {
			if (uri == null) {
				uri = "/";
			}

			// Redirect web request arriving at non-SSL port to SSL port
			if (ConfigProperty.oemSSLWeb && (ConfigProperty.httpsPort != req.getServerPort()
					&& ConfigProperty.consolePort != req.getServerPort())) {
				StringBuilder sslURL = new StringBuilder();
				sslURL.append("https://");
				sslURL.append(req.getHeader("host") == null ? ConfigProperty.adminHost : req.getHeader("host"));

				sslURL.append(uri);
				if (req.getQueryString() != null) {
					sslURL.append("?").append(req.getQueryString());
				}
				sendRedirect(resp, sslURL.toString());

				logger.info("[" + sessionCookieForLog + ":" + remoteAddr + "] Redirecting to " + sslURL.toString());
				return;
			}
			// From here on uri is lower-case, so the prefix checks below are case-insensitive.
			uri = uri.toLowerCase();
			if (uri.startsWith("/_a") || uri.startsWith("/api/") || uri.startsWith("/common/")
					|| uri.startsWith("/open/") || uri.startsWith("/close/") || uri.startsWith("/idle/")
					|| uri.startsWith("/data/")) {
				// fall through
			}
			// Send everything else to the non-oem server
			else {
				// The three-argument overload forwards with no session cookie; a failed forward
				// becomes a plain-text 500.
				if (!forwardStatefulReq(req, resp, ConfigProperty.oemForwardHost)) {
					resp.setContentType("text/plain");
					resp.getOutputStream().println("Internal error.");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				logger.info("[" + sessionCookieForLog + ":" + remoteAddr + "] Forwarded to " + ConfigProperty.oemForwardHost);
				return;
			}
		}

		// True for a plain-http request when the admin protocol is https and the request did not
		// arrive on the console or cluster port. It forces a redirect here for SSL-only
		// deployments or /system/login. Later in service it forces one again, unless the account
		// has the enhanced-security feature disabled.
		boolean enforceSSLPreReq = ConfigProperty.adminProtocol.equals("https://")
				&& ConfigProperty.consolePort != req.getServerPort() && ConfigProperty.clusterPort != req.getServerPort() && !req.getScheme()
				.equalsIgnoreCase("https");

		if (enforceSSLPreReq && (ConfigProperty.sslOnlyApp || uri.equalsIgnoreCase("/system/login"))) {
			enforceSSL(req, resp);
			return;
		}

		// Only extract cq cookie for accounts enabled with accountDomain feature and request on admin domain
		boolean CQRequestURI = false;
		String sessionCookie = null;
		// Only for /admin/event/folder/list on the admin host, with account-domain cookies on. The
		// Base64 value is decoded as UTF-8 and handed to the Context as the session id, without
		// going through getOrCreateSession.
		if (ConfigProperty.useAccountDomainCookie && uri.startsWith("/admin/event/folder/list")
				&& req.getHeader("host").equalsIgnoreCase(ConfigProperty.adminHost)) {
			String cqCookieValue = getCQCookie(req);
			if (cqCookieValue != null) {
				sessionCookie = new String(Base64.decodeBase64(cqCookieValue), "UTF-8");
				CQRequestURI = true;
			}
		}
		Handler h = null;
		Context ctx = null;
		// Path plus query string, for example /api/xml?action=login, passed to the Context as the
		// request descriptor.
		String qs = req.getQueryString();
		if (qs == null) {
			qs = req.getRequestURI();
		} else {
			qs = req.getRequestURI() + "?" + qs;
		}
		String proto = req.getScheme() + "://" + req.getHeader("host");
		// A supported set-lang parameter wins and is flagged as an override. Otherwise the first
		// supported Accept-Language entry is used, which may be null.
		String lang = getOverrideLanguage(req);
		boolean overrideLang = (lang != null);
		String host = req.getHeader("host") == null ? "" : req.getHeader("host");
		if (!overrideLang) {
			lang = getDefaultLanguage(req);
		}
		// With restrictTicketByURI, a ticket is allowed only under the listed prefixes or on paths
		// containing /default/; without it, on any path except "/". A null uri or "/" leaves it
		// false.
		boolean allowTicket = false;
		// for security, restrict ticket usage
		if ((uri != null) && !uri.equals("/")) {
			uri = uri.toLowerCase();
			if (ConfigProperty.restrictTicketByURI) {
				if (uri.startsWith("/api/") || uri.startsWith("/common/") || uri.startsWith("/admin/meeting/")
						|| uri.startsWith("/system/download") || uri.startsWith("/servlet/verify")
						|| uri.contains("/default/")) {
					allowTicket = true;
				}
			} else {
				allowTicket = true;
			}
		}

		// The Context is chosen in this order. A console-port call from the server's own address
		// gets a console context. Then a decoded CQ cookie is used. Then, without a ticket
		// parameter, a session is resolved or created. With a ticket, an existing session only
		// (never created) is combined with the ticket and allowTicket.
		if ((ConfigProperty.consolePort == req.getLocalPort()) && req.getRemoteAddr().equals(req.getLocalAddr())) {
			ctx = new Context("console", req.getMethod(), req.getLocalPort());
		} else if (CQRequestURI) {
			ctx = new Context(qs, sessionCookie, host, req.getRemoteAddr(), proto, req.getMethod(),
					req.getParameter("domain"), lang, overrideLang, host, req.getHeader("X-HttpCache-Host"),
					req.getLocalPort());
		} else if (null == req.getParameter("ticket")) {
			ctx = new Context(qs, getOrCreateSession(req), host, req.getRemoteAddr(), proto, req.getMethod(),
					req.getParameter("domain"), lang, overrideLang, host, req.getHeader("X-HttpCache-Host"),
					req.getLocalPort());
		} else {
			ctx = new Context(qs, getOrCreateSession(req, false), req.getParameter("ticket"), host, proto, req.getMethod(), host,
					req.getLocalPort(), req.getHeader("X-HttpCache-Host"), allowTicket, false);
		}

		ctx.setUserAgent(getUserAgent(req));

		try {
			// The protected flag is recorded even when token checking is off. With checking on, a
			// protected page whose token fails verification ends the request here. The CSRF cookie
			// is then set for protected and unprotected pages alike.
			boolean isCSRFProtected = CSRFProtection.isProtected(req);
			ctx.setIsCSRFProtectedPage(isCSRFProtected);
			if (ConfigProperty.csrfTokenProtection) {
				ctx.setUri(req.getRequestURI());

				if (isCSRFProtected) {
					if (ConfigProperty.csrfTrace) {
						logger.debug("CSRF pages check :: Requested Protected uri : " + uri);
					}
					// The request may be swapped for a wrapper before verification, so a body the
					// check reads stays readable; all later code uses this req.
					req = replaceRequestIfNecessary(req);
					try {
						if (!CSRFProtection.isTokenVerified(req, ctx, resp)) {
							return;
						}
					} catch (StatusException.Invalid.NoSuchItem e) {
						logger.error("CSRF couldn't validate an item", e);
						// h is set before rethrowing so the outer catch renders the error through
						// this URI's handler, if one is registered, instead of the null-handler
						// branch.
						h = m_handlers.get(req.getRequestURI());
						throw e;
					} catch (Exception e) {
						logger.error("Error validating csrf token.", e);
						h = m_handlers.get(req.getRequestURI());
						throw e;
					}
				} else if (ConfigProperty.csrfTrace) {
					logger.debug("CSRF pages check :: Requested Unprotected uri : " + uri);
				}
				CSRFProtection.setCsrfCookie(req, resp, ctx);
			}

			// A launchuri parameter failing ESAPI validation raises IllegalValue, which the outer
			// catch renders.
			ValidateInputParams(req);

			try {
				// NoLogin from getAccount is swallowed, so a request with no logged-in account
				// skips this second SSL check.
				if (enforceSSLPreReq && !FeatureManager.isDisabled(ctx.getAccount(), AccountFeature.FEATURE_ENHANCED_SECURITY)) {
				   enforceSSL(req, resp);
				   return;
				}
			} catch (StatusException.NoAccess.NoLogin noLogin) {}
			
			// Except for /api/xml requests, a request on the admin host whose context has a
			// different account domain is redirected there before any handler runs.
			if (!uri.startsWith("/api/xml") && redirectAdminHostToAccountUrl(ctx, req, resp)) {
				return;
			}

			if (null != req.getAttribute(BaseServlet.EXT_AUTH_ATTR)) {
				ctx.setExtAuthInfo((ExternalAuthenticationInfo) req.getAttribute(BaseServlet.EXT_AUTH_ATTR));
			}
			// Stateful sessions are proxied. If the forward fails, or this host is the stateful
			// server, no response was sent and the request continues locally.
			if (null != ctx.getCookie() && ctx.getCookie().startsWith(STATEFUL_PREFIX)) {
				if (forwardStatefulReq(ctx, req, resp)) {
					return;
				} // Stateful server must be down -- no response was sent
			}
			// Set when account-domain cookies are used, the request is on the admin host and the
			// deployment is not enterprise; then no session cookie is written below.
			boolean skipFixupSessions = false;
			if ((ConfigProperty.useAccountDomainCookie && ConfigProperty.adminHost.equalsIgnoreCase(ctx.getHost())) && !AccountManager.isEnterprise()) {
				skipFixupSessions = true;
			}

			// Console URIs skip the filter, session and passcode cookie handling.
			if (!req.getRequestURI().startsWith("/console")) {
				String filterCookie = getFilterCookie(req);
				if (filterCookie != null) {
					ctx.setFilterFromCookie(filterCookie);
				}
				// fixup session cookie, unless the account domain cookie is used on the admin host
				if (!skipFixupSessions) {
					// Save any new session key to a cookie
					fixupSessions(ctx, ctx.getCookie(), req, resp);
				}
				
				String passcodeCookie = getPasscodeCookie(req);
				if (passcodeCookie != null) {
					ctx.setPasscodeCookie(passcodeCookie);
				}
			}
			

			// Unless the policy is 99, a header is emitted only for the four known codes; for
			// example "1" gives Referrer-Policy: same-origin.
			if (!ConfigProperty.httpReferrerPolicy.equals(REFERRER_POLICY_DISABLE_HEADER)) {
				if (ConfigProperty.httpReferrerPolicy.equals(REFERRER_POLICY_NO_REFERRER)) {
					resp.setHeader("Referrer-Policy", "no-referrer");
				} else if (ConfigProperty.httpReferrerPolicy.equals(REFERRER_POLICY_SAME_ORIGIN)) {
					resp.setHeader("Referrer-Policy", "same-origin");
				} else if (ConfigProperty.httpReferrerPolicy.equals(REFERRER_POLICY_STRICT_ORIGIN)) {
					resp.setHeader("Referrer-Policy", "strict-origin");
				} else if (ConfigProperty.httpReferrerPolicy.equals(REFERRER_POLICY_ORIGIN)) {
					resp.setHeader("Referrer-Policy", "origin");
				}
			}

			String loginCookie = getLoginCookie(req);
			if (loginCookie != null) {
			   ctx.setLoginCookie(loginCookie);
			}
			
			// A "handler" parameter overrides the URI match even when it names no registered
			// handler, in which case the default handler is used. Multipart bodies wrap the chosen
			// handler, and AMF bodies replace it.
			h = m_handlers.get(req.getRequestURI());
			if (null != req.getParameter("handler")) {
				h = m_handlers.get(req.getParameter("handler"));
			}
			if (null == h) {
				h = m_defaultHandler;
			}
			if ((null != req.getContentType()) && req.getContentType().startsWith("multipart/")) {
				h = new MultipartHandler(h);
			} else if ((null != req.getContentType()) && req.getContentType().equals("application/x-amf")) {
				h = new RemotingHandler();
			}

			// Reached only when m_defaultHandler is still null, that is before initializePhaseTwo.
			if (h == null) {// startup has not finished yet
				logger.error("BaseServlet BaseService hit before start up process has completed.  Returning 503 error");
				resp.setContentType("text/plain; charset=utf-8");
				resp.getOutputStream().println("Not ready.");
				resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				return;
			}

			// Requests on the admin host with an /_a<account-id> path are
			// redirected to the account's domain
			if (h == m_defaultHandler) {
				// Decoded path. For example, /_a12345/foo on the admin host yields account 12345.
				// The indexOf check guarantees a second slash, which getAccountIdFromPath needs
				// for its substring end. If the account cannot be fetched, the default handler
				// serves the path unchanged.
				String path = URLDecoder.decode(req.getRequestURI(), "utf-8");
				if (host.equalsIgnoreCase(ConfigProperty.adminHost) && path.startsWith("/_a") && path.indexOf('/', 3) > 0) {
					if (redirectAdminDomainWithAccountURL(ctx, req, resp, path, host)) {
						return;
					}
				}
			}

			// Set for every request reaching a handler; the earlier setUri ran only with CSRF
			// protection on.
			ctx.setRequestMethod(req.getMethod());
			ctx.setUri(req.getRequestURI());

			// Handle request.
			h.service(ctx, this, req, resp);
		}

		catch (Throwable e) {
			try {
				boolean isStatusException = false;

				isStatusException = (e instanceof StatusException);

				ActionResponse aresp = new ActionResponse();
				ActionRequest areq = new ActionRequest(req.getParameterMap(), ctx);

				boolean isSocketException = e instanceof SocketException;
				boolean isClientAbortException = e instanceof ClientAbortException;
				// Aborts are detected by exception type or by message prefix, including any
				// message starting with "java.net".
				boolean isInvalidPort = ((e.getMessage() != null) && e.getMessage().startsWith(INVALID_PORT));

				boolean responseAbort = (isSocketException || isClientAbortException || isInvalidPort
						|| ((e.getMessage() != null) && (e.getMessage().startsWith(RESPONSE_ABORTED)
								|| e.getMessage().startsWith("java.net"))));

				// A StatusException's status drives both the rendered error and the log code.
				// Other exceptions leave aresp at its default status, unless the null-handler
				// branch sets InternalError.
				if (isStatusException) {
					aresp.setStatus((StatusException) e);
				}

				String logCode = "";

				// ignore the exception if the response was aborted
				// otherwise need to do something about it
				if (!responseAbort) {

					// The stack trace is included only when debug logging is on, though both lines
					// log at info level.
					if (logger.isDebugEnabled()) {
						logger.info("BaseServlet exception: " + e.getMessage(), e);
					} else {
						logger.info("BaseServlet exception: " + e.getMessage());
					}
					// The failure came before a handler was chosen, so the message is written as
					// plain text and InternalError is recorded for the access log.
					if (h == null) {
						logger.error("Handler is null: " + e.getMessage(), e);
						aresp.setStatus(new StatusException.InternalError(e));
						resp.getOutputStream().println(String.format("*** Error: %s", e.getMessage()));
					} else {
						h.parseResponse(ctx, areq, aresp, req, resp);
					}
					logCode = aresp.getStatus().getLogCode();
				} else {
					logCode = (isInvalidPort ? "EA_INVALID_PORT" : "EA_RESPONSE_ABORTED");
				}

				// Duration is logged in whole seconds; for example 2750 ms becomes "2".
				Log.access.log(aresp.getStatus().getModuleId(), logCode, ctx.getUserDesc(),
						req.getMethod() + " " + URLHelper.getFullRequestURL(req, true),
						String.valueOf((System.currentTimeMillis() - startTime) / 1000), aresp.getStatus().getCommentParams(),
						ctx.getDBLogicalIO(), String.valueOf(ctx.getDBRowUpdateCount()));
			} catch (Throwable ee) {
				// If rendering or logging the error fails too, a plain-text 500 carrying the
				// secondary message is attempted.
				logger.error(String.format("Base servlet error: %s", ee.getMessage()), ee);
				resp.setContentType("text/plain; charset=utf-8");
				resp.getOutputStream().println(String.format("*** Error: %s", ee.getMessage()));
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			try {
				// Timings must be read before close. Any failure here is logged and does not reach
				// the client.
				dbQueryTime = ctx.getDBStatsCollector().getDBQueryTime();
				dbConnectionGetTime = ctx.getDBStatsCollector().getDBConnectionGetTime();
				xslTransformTime = ctx.getDBStatsCollector().getXslTransformTime();
				ctx.close();
			} catch (Exception e) {
				logger.error("Exception thrown", e);
			}
		}

		// Returns inside the try block (redirects, CSRF failure, stateful forward) run the finally
		// block but skip this line.
		logger.info("[" + sessionCookieForLog + ":" + remoteAddr + "] DONE total: "
				+ (System.currentTimeMillis() - startTime) + "ms, queries: " + dbQueryTime + "ms, conn: "
				+ dbConnectionGetTime + "ms" + ", xsl: " + xslTransformTime);

	}

	/**
	 * ESAPI's getParameter validates each listed parameter and throws on an invalid value; the
	 * value itself is discarded. Only launchuri is checked, and any failure maps to IllegalValue
	 * on AF_AD_BASE_URL with index 0.
	 */
	private void ValidateInputParams(HttpServletRequest req) throws StatusException {
		ArrayList<String> reqParams = new ArrayList<String>();
		reqParams.add("launchuri");
		try {
			for (String param : reqParams) {
				ESAPI.httpUtilities().getParameter(req, (param));
			}
		} catch (ValidationException e2) {
			throw new StatusException.Invalid.IllegalValue(FieldName.AF_AD_BASE_URL, 0);
		}
	}

	/**
	 * Only /api/xml requests with an empty or missing action, or with an XML body, are wrapped. A
	 * wrapper construction failure becomes a ServletException.
	 */
	private HttpServletRequest replaceRequestIfNecessary(HttpServletRequest req) throws ServletException {
		if (req.getRequestURI().contains("/api/xml")) {
			String action = req.getParameter("action");
			// the CSRF check reads an XML body (its actions or its token) before the handler does
			if (action == null || action.equals("") || CSRFProtection.containsXML(req)) {
				// wrap the request object
				try {
					return new AuthenticationRequestWrapper(req);
				} catch (AuthenticationException ex) {
					throw new ServletException("Unable to wrap the request", ex);
				}
			}
		}
		return req;
	}

	private void enforceSSL(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String fullRequestUrl = getFullReqURL(req).toString();
		String redirectUrl = fullRequestUrl.replaceFirst(":" + req.getServerPort(), "");
		redirectUrl = "https" + redirectUrl.substring(redirectUrl.indexOf("://"));
		/* enable strict-transport-security only if it is enabled in the configuration */
		if (ConfigProperty.enableHSTS) {
			resp.setHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
		}
		sendRedirect(resp, redirectUrl);
		if (logger.isDebugEnabled()) {
			logger.debug("Redirecting to enforce SSL from '" + fullRequestUrl + "' to '" + redirectUrl + "'");
		}
	}

	private static String removePortFromUrl(HttpServletRequest req, String url) {
		String newUrl = url;
		if (ConfigProperty.httpsPort == req.getServerPort()) {
			newUrl = newUrl.replaceFirst(":" + ConfigProperty.httpsPort, "");
			newUrl = "https" + newUrl.substring(newUrl.indexOf("://"));
		} else if (ConfigProperty.httpPort == req.getServerPort()) {
			newUrl = newUrl.replaceFirst(":" + ConfigProperty.httpPort, "");
		}
		return newUrl;
	}

	/**
	 * The account is fetched by the id in /_a<id>; fetch errors are swallowed and treated as no
	 * account, which returns false. On success, the first occurrence of the host is replaced by
	 * the account domain and the /_a<id> segment removed. For example, admin/_a7/x becomes
	 * <domain>/x.
	 */
	private static boolean redirectAdminDomainWithAccountURL(Context ctx, HttpServletRequest req,
															 HttpServletResponse resp, String path, String host) throws Exception {
		Long accountId = getAccountIdFromPath(path);
		if (accountId != null) {
			Row accountInfo = null;

			try {
				accountInfo = ctx.fetch(new Account(Row.emptyRow().set(Account.ID, accountId.longValue())));
			} catch (Exception ex) {
			}

			if (accountInfo != null) {
				String accountDomain = accountInfo.getString(Account.DOMAIN_NAME);
				String fullRequestUrl = URLHelper.getFullRequestURL(req).toString();
				String redirectUrl = fullRequestUrl.replaceFirst(host, accountDomain);
				redirectUrl = redirectUrl.replaceFirst("/_a" + accountId, "");

				// Ports are stripped only for requests on 80 or 443, and removePortFromUrl acts
				// only if that port is the configured HTTP or HTTPS port.
				if (req.getServerPort() == 80 || req.getServerPort() == 443) {// redirect to host name w/o port on the standard ports
					redirectUrl = removePortFromUrl(req, redirectUrl);
				}

				sendRedirect(resp, redirectUrl);
				if (logger.isDebugEnabled()) {
					logger.debug("Redirecting admin domain request from '" + fullRequestUrl + "' to '" + redirectUrl
							+ "'");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the text between "/_a" and the next slash; for example /_a42/x gives 42. Empty or
	 * non-numeric text gives null. Callers check that a slash exists after index 3.
	 */
	private static Long getAccountIdFromPath(String path) {
		Long accountId = null;
		String accountIdStr = path.substring(3, path.indexOf('/', 3));
		if (accountIdStr != null && accountIdStr.length() > 0) {
			try {
				accountId = Long.parseLong(accountIdStr);
			} catch (NumberFormatException e) {// ignore exception
			}
		}
		return accountId;
	}

	/**
	 * Returns set-lang only when LocalizedMessages supports it, otherwise null.
	 */
	private static String getOverrideLanguage(HttpServletRequest req) {
		String lang = req.getParameter("set-lang");
		// See if we support the requested language
		if (LocalizedMessages.hasLanguage(lang)) {
			return lang;
		}
		return null;
	}

	/**
	 * Tries header entries in order and ignores q weights. For example, "fr-CA;q=0.9, en" tries
	 * "fr-ca", then "fr", and only then "en". Returns null when none is supported.
	 */
	private static String getDefaultLanguage(HttpServletRequest req) {
		String lang = req.getHeader("Accept-Language");
		if (lang != null) {
			String[] langs = lang.split(",");
			for (int i = 0; i < langs.length; i++) {
				lang = langs[i];
				if (lang.indexOf(';') > 0) {
					// Chop off anything past the ;
					lang = lang.substring(0, lang.indexOf(';'));
				}
				lang = lang.trim().toLowerCase();
				if (LocalizedMessages.hasLanguage(lang)) {
					// Fast track for most common case
					return lang;
				}
				if (lang.indexOf('-') > 0) {
					// Chop off anything past the -
					lang = lang.substring(0, lang.indexOf('-'));
					if (LocalizedMessages.hasLanguage(lang)) {
						return lang;
					}
				}
				// Loop through until we find a matching language
			}
		}
		return null;
	}

	/**
	 * Sources, by priority: session= in the raw query string (up to the next &, not URL-decoded),
	 * then the session cookie, then "state" plus the Basic credentials when no external-auth
	 * attribute exists. With create, a non-stateful id that is neither active nor extendable is
	 * dropped, falling back to a valid cookie if the URL id was used. An id lacking both the
	 * dbPrefix and the stateful prefix is replaced with a new one. Without create, the id is
	 * returned as found, possibly null.
	 */
	public static String getOrCreateSession(HttpServletRequest req, boolean create) {
		String sid = null;
		String sid_cookie = null;
		boolean sidCookieInUse = false;
		String q = req.getQueryString();
		int chop = (null == q) ? (-1) : q.indexOf("session=");
		if (chop >= 0) {
			// 8 is the length of "session=".
			sid = q.substring(chop + 8);
			chop = sid.indexOf("&");
			if (chop >= 0) {
				sid = sid.substring(0, chop);
			}
		}
		sid_cookie = getSessionCookie(req);

		if (sid == null) {
			sid = sid_cookie;
			sidCookieInUse = true;
		}

		// Special case for stateful requests
		if ((null == sid) && (null == req.getAttribute(BaseServlet.EXT_AUTH_ATTR))) {
			String auth = req.getHeader("Authorization");
			if ((null != auth) && auth.startsWith("Basic ")) {
				sid = BaseServlet.STATEFUL_PREFIX + auth.substring(6);
			}
		}

		if (create) {
			// Validate and return sid, or generate
			if ((sid != null) && !sid.startsWith(BaseServlet.STATEFUL_PREFIX)) {
				Context c = null;
				try {
					// A throwaway Context for the database checks. An exception leaves sid at
					// whatever value it held at that moment; the Context is closed in the finally
					// block.
					c = new Context("AutoGenerate");
					if (!CoreDAL.hasActiveSession(c, sid)) {
						if (!keepSessionAlive(c, sid, req)) {
							logger.info("Session value " + TextUtil.obfuscateSensitiveData(sid) + " sent with URL is not trusted.");
							sid = null;
							if (!sidCookieInUse && null != sid_cookie) {
								if (CoreDAL.hasActiveSession(c, sid_cookie) || keepSessionAlive(c, sid_cookie, req)) {
									sid = sid_cookie;
									logger.info("Active session cookie found.  No need to re-generate a new one.");
								} else {
									logger.info("No active session cookie found.  We need to re-generate it.");
								}
							}
						}
					}
				} catch (Exception e) {
				} finally {
					try {
						c.close();
					} catch (Exception ignore) {
					}
				}
			}

			// For example, a URL-supplied id without dbPrefix, or a rejected id now null, gets a
			// freshly generated cookie.
			if ((null == sid) || (!sid.startsWith(ConfigProperty.dbPrefix) && !sid.startsWith(BaseServlet.STATEFUL_PREFIX))) {
				sid = generateSessionCookie();

				// session id is obfuscated before it is logged
				String sidForLog = TextUtil.obfuscateSensitiveData(sid);
				logger.info("[" + sidForLog + ":" + req.getRemoteAddr() + "] Agent: " + req.getHeader("User-Agent"));
			}
		}
		return sid;
	}

	/**
	 * Extends the session when the session_id parameter has a transcript for sco-id (text before
	 * any ';') within the content age limit, or when sid has an open meeting ticket within the
	 * meeting age limit. Lookup errors mean no extension, and a failed extension returns false.
	 */
	private static boolean keepSessionAlive(Context ctx, String sid, HttpServletRequest req) {
		// Extend the session if a content transcript or an open meeting ticket
		// is associated with it.
		boolean extend = false;
		String sessionId = req.getParameter("session_id");
		String scoId = req.getParameter("sco-id");
		if (scoId != null) {
			int chop = scoId.indexOf(";");
			if (chop != -1) {
				scoId = scoId.substring(0, chop);
			}
		}
		try {
			if (sessionId != null) {
				extend = CoreDAL.hasTranscriptByTicketAndScoId(ctx, sessionId, scoId,
						ConfigProperty.maxAgeSessionExtensionForContent);
			}
			if (!extend) {
				extend = CoreDAL.hasOpenMeetingTicket(ctx, sid, ConfigProperty.maxAgeSessionExtensionForMeetings);
			}
		} catch (Exception ex) {
			extend = false;
		}
		if (extend) {
			try {
				CoreDAL.extendSessionExpirationDate(ctx, sid);
				logger.info("BaseServlet.keepSessionAlive(), extending session cookie");
			} catch (Exception ex) {
				extend = false;
				logger.warn("BaseServlet.keepSessionAlive(), exception caught extending session, exception=" + ex
						+ ", cookie=" + TextUtil.obfuscateSensitiveData(sid));
			}
		}// if extended
		return extend;
	}

	/**
	 * Generates a new session cookie
	 * 
	 * @return the new session cookie
	 */
	public static String generateSessionCookie() {
		// dbPrefix + "breez" + a SecureHashUtil random string. getSessionCookie accepts
		// BREEZESESSION values only with this same prefix.
		return ConfigProperty.dbPrefix + "breez" + SecureHashUtil.getRandomString(16);
	}

	/**
	 * Retrieve session from URL, cookie, auto-generated, or auth headers.
	 */
	private static String getOrCreateSession(HttpServletRequest req) {
		return getOrCreateSession(req, true);
	}

	/**
	 * Determine if there is a session associated with this client.
	 */
	public static boolean hasSession(HttpServletRequest req) {
		// Never creates a session; also true for stateful Basic-auth ids and for URL ids that were
		// not checked against the database.
		return (getOrCreateSession(req, false) != null);
	}

	/**
	 * Retrieves the session cookie
	 * 
	 * @param req
	 * @return the session cookie, or null if no cookie exists.
	 */
	protected static String getSessionCookie(HttpServletRequest req) {
		// Returns the first BREEZESESSION cookie whose value starts with dbPrefix + "breez",
		// skipping others. Failing that, it returns the value of a configured legacy cookie name
		// whatever that value is.
		StringBuilder builder = new StringBuilder();
		builder.append(ConfigProperty.dbPrefix);
		builder.append("breez");
		String prefix = builder.toString();

		Cookie[] cookies = req.getCookies();
		for (int i = 0; (null != cookies) && (i < cookies.length); ++i) {
			if (cookies[i].getName().equals("BREEZESESSION")) {
				String value = cookies[i].getValue();
				if (value.startsWith(prefix)) {
					return value;
				}
			}
		}

		if (null != ConfigProperty.legacyCookieName) {
			for (int i = 0; (null != cookies) && (i < cookies.length); ++i) {
				if (cookies[i].getName().equals(ConfigProperty.legacyCookieName)) {
					return cookies[i].getValue();
				}
			}
		}
		return null;
	}

	
	/**
	 * The request parameter takes precedence over the CQBREEZESESSION cookie. The value is
	 * returned still Base64-encoded; service decodes it.
	 */
	protected static String getCQCookie(HttpServletRequest req)  {
		if (req.getParameter("session-connect-cq") != null) {
			// Found in request parameters
			return req.getParameter("session-connect-cq");
		}
		
		//If not found in parameters, Check in cookies
		Cookie[] cookies = req.getCookies();
		for (int i = 0; (null != cookies) && (i < cookies.length); ++i) {
			if (cookies[i].getName().equals("CQBREEZESESSION")) {
				// Found in cookies
				return cookies[i].getValue();
			}
		}

		return null;
	}
	
	/**
	 * First cookie with the filter name, or null; service passes it to
	 * Context.setFilterFromCookie.
	 */
	protected static String getFilterCookie(HttpServletRequest req) {
		Cookie[] cookies = req.getCookies();
		for (int i = 0; (null != cookies) && (i < cookies.length); ++i) {
			if (cookies[i].getName().equals(FILTER_COOKIE_NAME)) {
				return cookies[i].getValue();
			}
		}
		return null;
	}

	/**
	 * First BreezePasscodeCookie value, or null; stored on the Context by service.
	 */
	protected static String getPasscodeCookie(HttpServletRequest req) {
		Cookie[] cookies = req.getCookies();
		for (int i = 0; (null != cookies) && (i < cookies.length); ++i) {
			if (cookies[i].getName().equals("BreezePasscodeCookie")) {
				return cookies[i].getValue();
			}
		}
		return null;
	}

	/**
	 * First login-cookie value, or null.
	 */
	protected static String getLoginCookie(HttpServletRequest req) {
		Cookie[] cookies = req.getCookies();
		for (int i = 0; (null != cookies) && (i < cookies.length); ++i) {
			if (cookies[i].getName().equals(LOGIN_COOKIE)) {
				return cookies[i].getValue();

			}
		}
		return null;
	}

	/**
	 * Logs off the current user by deleting any existing cookies.
	 * 
	 * @param ctx
	 * @param resp
	 * @throws Exception
	 */
	protected static void logoff(Context ctx, HttpServletResponse resp) throws Exception {
		// Only expires the session cookies; no server-side session state is touched here.
		deleteRedundantCookie(ctx, resp);
	}

	/**
	 * Sets the session cookie on the response if the given session id differs
	 * from the one the client sent.
	 * 
	 * @param ctx
	 * @param sid
	 *            (if not null, this is the session id)
	 * @param req
	 * @param resp
	 */
	protected static void fixupSessions(Context ctx, String sid, HttpServletRequest req, HttpServletResponse resp) {
		// Builds the header by hand, for example
		// BREEZESESSION=<sid>;HttpOnly;domain=<d>;secure;path=/. The domain is omitted when empty,
		// and "secure" is added only for SSL-only accounts, with lookup errors omitting it.
		// setHeader replaces any Set-Cookie header already on the response instead of adding one.
		if (sid != null) {
			// Session id differs from the client's cookie: send it
			if (!sid.equals(getSessionCookie(req))) {
				StringBuilder sb = new StringBuilder();
				sb.append("BREEZESESSION");
				sb.append("=");
				sb.append(sid);
				sb.append(";HttpOnly");
				String domainCookie = BaseServlet.getCookieDomain(ctx, ConfigProperty.useAccountDomainCookie);
				if (!domainCookie.isEmpty()) {
					sb.append(";domain=").append(domainCookie);
				}
				try {
					if (FeatureManager.sslOnlyApp(ctx.getReqAccount())) {
						sb.append(";secure");
					}
				} catch (Exception e) { // ignore for error case
				}
				sb.append(";path=/");
				resp.setHeader("Set-Cookie", sb.toString());
			}
		}
	}

	/**
	 * Adds two expiring BREEZESESSION cookies: one on the domain of the opposite cookie mode (the
	 * negated useAccountDomainCookie) and one on adminHost. Both are secure only when the account
	 * is SSL-only; the flag is false if the lookup fails.
	 */
	protected static void deleteRedundantCookie(Context ctx, HttpServletResponse resp) {
		boolean sendCookieViaSecureProtocol = true;
		try {
			sendCookieViaSecureProtocol = FeatureManager.sslOnlyApp(ctx.getAccount());
		} catch (Exception ex) {
			sendCookieViaSecureProtocol = false;
		}
		Cookie cookie = new Cookie("BREEZESESSION", "");
		cookie.setPath("/");
		cookie.setMaxAge(0);
		String oldDomainCookie = getCookieDomain(ctx, !ConfigProperty.useAccountDomainCookie);
		cookie.setDomain(oldDomainCookie);
		cookie.setSecure(sendCookieViaSecureProtocol);
		resp.addCookie(cookie);
		Cookie cookieOnAdminHostDomain = new Cookie("BREEZESESSION", "");
		cookieOnAdminHostDomain.setPath("/");
		cookieOnAdminHostDomain.setMaxAge(0);
		cookieOnAdminHostDomain.setDomain(ConfigProperty.adminHost);
		cookieOnAdminHostDomain.setSecure(sendCookieViaSecureProtocol);
		resp.addCookie(cookieOnAdminHostDomain);
	}

	/**
	 * Same as forwardStatefulReq with a Context, but it forwards to the stateful server on this
	 * request's local port instead of httpPort.
	 */
	protected static boolean forwardInternalStatefulReq(Context ctx, HttpServletRequest req, HttpServletResponse resp) {
		String sid = getOrCreateSession(req);
		fixupSessions(ctx, sid, req, resp);
		if (ConfigProperty.hostName.toLowerCase().startsWith(m_statefulServer.toLowerCase())) {
			return false;
		} // we are on stateful server, no need to forward request
		return forwardStatefulReq(req, resp, m_statefulServer + ":" + req.getLocalPort(), req.getServerName(), sid);
	}

	/**
	 * Forward client requests with stateful cookies to the remote stateful
	 * server
	 * 
	 * @param ctx
	 * @param req
	 * @param resp
	 */
	protected static boolean forwardStatefulReq(Context ctx, HttpServletRequest req, HttpServletResponse resp) {
		// Resolves the session and writes the cookie first. Returns false without forwarding when
		// this host name starts with the stateful server name, case-insensitively.
		String sid = getOrCreateSession(req);
		fixupSessions(ctx, sid, req, resp);
		if (ConfigProperty.hostName.toLowerCase().startsWith(m_statefulServer.toLowerCase())) {
			return false;
		} // we are on stateful server, no need to forward request
		return forwardStatefulReq(req, resp, m_statefulServer + ":" + ConfigProperty.httpPort, req.getServerName(), sid);
	}

	/**
	 * Forwards HTTP requests from this servlet to some other host and return its
	 * response, including data and headers
	 * 
	 * @param req
	 *            the client request to forward
	 * @param resp
	 *            the response to send back to the client
	 * @param host
	 *            the host to forward our request to.
	 */
	protected static boolean forwardStatefulReq(HttpServletRequest req, HttpServletResponse resp, String host) {
		// The host doubles as the Host header, and no session cookie is added.
		return forwardStatefulReq(req, resp, host, host, null);
	}

	/**
	 * Copies every client header, adds "Set-Cookie: BREEZESESSION=<cookie>" unless the client sent
	 * a Set-Cookie header, and relays status, headers (except Transfer-Encoding) and body. GET
	 * sends no body; other methods send the form parameters plus the input stream. Any exception
	 * returns false, and the connection is closed in the finally block.
	 */
	protected static boolean forwardStatefulReq(HttpServletRequest req, HttpServletResponse resp, String host,
			String hostName, String cookie) {
		HttpConn con = null;
		try {
			con = new HttpConn(
					"http://" + host + req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + (ConfigProperty.encodeForwardedQueryString ? URLHelper.getEncodedQueryStringParameters(req) : req.getQueryString())));
			con.setHost(hostName);

			boolean hasCookies = false;
			// Set the request header props on the con (send the client's
			// headers)
			for (Enumeration ne = req.getHeaderNames(); ne.hasMoreElements();) {
				String name = (String) ne.nextElement();
				for (Enumeration pe = req.getHeaders(name); pe.hasMoreElements();) {
					String value = (String) pe.nextElement();
					con.setRequestProperty(name, value);
				}
				hasCookies |= (name.equals("Set-Cookie"));
			}

			if (!hasCookies && (null != cookie)) {
				con.setRequestProperty("Set-Cookie", "BREEZESESSION=" + cookie);
			}

			// Fire the request
			try {
				if (req.getMethod().equals("GET")) {
					con.sendRequest("GET ", 0, null);
				} else {
					String params = URLHelper.getNonQueryStringParameters(req);
					int dataLen = (params != null) ? params.length() : 0;
					con.sendRequest(req.getMethod() + " ", dataLen, params, req.getInputStream());
				}
			} catch (java.net.SocketException e) {
				// ignored
			}

			resp.setStatus(con.getResponseCode());
			// Get headers
			for (Iterator i = con.getHeaders().iterator(); i.hasNext();) {
				String hdr = (String) i.next();
				// replace stateful host by public host (for SSL tagged
				// 302 response)
				if (hdr.startsWith("Location") && (ConfigProperty.httpsPort == req.getServerPort())
						&& hdr.substring(hdr.indexOf(':')).startsWith(": http://admin")) {
					resp.setHeader("Location", "https://" + hdr.substring(hdr.indexOf(':') + 9));
				} else if (!hdr.startsWith("Transfer-Encoding"))
					resp.setHeader(hdr.substring(0, hdr.indexOf(':')), hdr.substring(hdr.indexOf(':') + 2));
			}

			if ((con.getData() != null) && (con.getData().length > 0)) {
				OutputStream out = resp.getOutputStream();
				resp.setContentLength(con.getData().length);
				resp.setContentType(con.getContentType());
				out.write(con.getData());
				out.close();
			}

		} catch (Exception e) {
			logger.error("Could not forward stateful request to " + host + ".  Server dead?");
			return false;
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}

		if (ConfigProperty.httpTrace) {
			logger.info("Forwarded to " + host + ": " + req.getMethod() + " "
					+ URLHelper.getFullRequestURL(req, true));
		}
		return true;
	}

	/**
	 * return the user agent string out of the passed in request
	 *
	 * @param req
	 * @return
	 */
	private static String getUserAgent(HttpServletRequest req) {
		// The extra ua-* headers are appended only when ua-os is present; for example "UA;
		// ua-os=X; ua-cpu=Y".
		String ua = req.getHeader("user-agent");
		if (null != req.getHeader("ua-os")) {
			ua += "; ua-os=" + req.getHeader("ua-os");
			if (null != req.getHeader("ua-color")) {
				ua += "; ua-color=" + req.getHeader("ua-color");
			}
			if (null != req.getHeader("ua-pixels")) {
				ua += "; ua-pixels=" + req.getHeader("ua-pixels");
			}
			if (null != req.getHeader("ua-cpu")) {
				ua += "; ua-cpu=" + req.getHeader("ua-cpu");
			}
			if (null != req.getHeader("ua-voice")) {
				ua += "; ua-voice=" + req.getHeader("ua-voice");
			}
			if (null != req.getHeader("ua-language")) {
				ua += "; ua-language=" + req.getHeader("ua-language");
			}
		}
		return ua;
	}

	/**
	 * With useAccountDomain, returns the requesting account's domain, or "" when the lookup fails.
	 * Otherwise returns the configured domainCookie, or "" when none is set.
	 */
	private static String getCookieDomain(Context ctx, boolean useAccountDomain) {
		String domainCookie = "";
		if (useAccountDomain) {
			try {
				String accountDomain = ctx.getAccountDomain(ctx.getReqAccount());
				if (!accountDomain.isEmpty()) {
					domainCookie = accountDomain;
				}
			} catch (Exception e) {
				logger.warn("Account domain does not exist.");
			}
		} else if (ConfigProperty.domainCookie != null 
				&& ConfigProperty.domainCookie.length() > 0) {
			domainCookie = ConfigProperty.domainCookie;
		}
		return domainCookie;
	}

	public static void setStatefulServer(String name) {
		// The concatenation keeps the field a String; a null name is stored as the text "null".
		m_statefulServer = "" + name;
	}

	/**
	 * Matches CR or LF, used to cut redirect targets at the first line break.
	 */
	static Pattern cleanupPattern = Pattern.compile("[\r\n]");
	
	/**
	 * Keeps only the text before the first CR or LF, logging the cut; for example "/a\r\nX: y"
	 * becomes "/a". CR/LF removal and vertical-bar encoding are then applied before the container
	 * redirect.
	 */
	public static void sendRedirect(HttpServletResponse resp, String url) throws IOException {
		String clean[] = cleanupPattern.split(url, 2);
		if (clean.length > 1) {
			logger.info("Invalid characters in redirect: " + url + " - sending: " + clean[0]);
		}
		url = clean[0];
		url = TextUtil.removeCRLF(url);
		url = TextUtil.encodeVerticalBar(url);
		resp.sendRedirect(url);
	}

	/**
	 * Redirects only when the Host header equals adminHost and the context's account domain is a
	 * different, non-null name. The host is swapped for that domain, any /_a<id> segment removed
	 * and configured ports stripped. Any exception, including a missing account, returns false.
	 */
	public static boolean redirectAdminHostToAccountUrl(Context ctx, HttpServletRequest req,
			HttpServletResponse resp) {
		String accountName = null;
		String host = req.getHeader("host");
		try {
			accountName = ctx.getAccountDomain();
			if (accountName != null && !accountName.equalsIgnoreCase(ConfigProperty.adminHost)
					&& host.equalsIgnoreCase(ConfigProperty.adminHost)) {
				String fullRequestUrl = URLHelper.getFullRequestURL(req).toString();
				String redirectUrl = fullRequestUrl.replaceFirst(host, accountName);
				String path = URLDecoder.decode(req.getRequestURI(), "utf-8");
				if (path.startsWith("/_a") && path.indexOf('/', 3) > 0) {
					// strip the /_a<account-id> prefix
					Long accountId = getAccountIdFromPath(path);
					if (accountId != null) {
						redirectUrl = redirectUrl.replaceFirst("/_a" + accountId, "");
					}
				}

				redirectUrl = removePortFromUrl(req, redirectUrl);

				sendRedirect(resp, redirectUrl);

				if (logger.isDebugEnabled()) {
					logger.debug("Redirecting generic cluster request from '" + fullRequestUrl + "' to '" + redirectUrl
							+ "'");
				}
				return true;
			}
			return false;
		} catch (Exception ex) {
			logger.info("Can't redirect from admin host to account url, account name isn'n set");
			return false;

		}
	}

}
