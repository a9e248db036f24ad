/*
 * Issues, checks and rejects anti-forgery tokens for logged-in users, built on a CsrfGuard
 * instance. setCsrfCookie keeps or creates a random cookie and stores in the Context a token
 * hashed from that cookie and the session cookie. isTokenVerified recomputes the same hash on a
 * later request and compares it with the token the request sends. A mismatch or a missing value is
 * logged with the token values hidden, then answered with an XML NoAccess result for /api/xml or
 * with a redirect for other paths. Whether a request needs checking depends on configuration,
 * login state, the URI and, for the XML API, the access rules of each action it carries.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionList;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.builder.ActionManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.owasp.csrfguard.CsrfGuard;
import org.owasp.csrfguard.CsrfGuardException;
import org.owasp.csrfguard.util.RandomGenerator;
import org.owasp.csrfguard.util.Streams;
import org.owasp.csrfguard.util.Writers;

public final class CSRFProtection {
    private static final Logger logger = LogManager.getLogger(CSRFProtection.class);
    private static final int HEX_RADIX = 16;
    private static final int BYTE_RANGE = 256;
    private static final int BYTE_MASK = 0xFF;

    private static final String CSRF_COOKIE = "BreezeCCookie";
    private static CsrfGuard csrfGuard = CsrfGuard.getInstance();

    /**
     * URI prefixes that isProtected accepts. The request URI is lowercased before it is compared
     * with them.
     */
    private static String[] csrfProtectedPaths = new String[4];

    /**
     * The value is "conn-" followed by dash-separated groups of four uppercase letters or digits.
     */
    private static String CSRF_COOKIE_REGEX = "^conn-([A-Z0-9]{4}-)+[A-Z0-9]{4}$";

    static {
        csrfProtectedPaths[0] = "/admin";
        csrfProtectedPaths[1] = "/api/xml";
        csrfProtectedPaths[2] = "/system";
        csrfProtectedPaths[3] = "/hosted";
    }

    private CSRFProtection(){}

    public static String generateCSRFToken(String csrfCookie, String breezeCookie){

        // A null or empty CSRF cookie gives an empty token. Otherwise the result is 64 lowercase
        // hex characters.
        if(csrfCookie != null && !csrfCookie.isEmpty()){

            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                String passWithSalt = csrfCookie + breezeCookie;
                byte[] passBytes = passWithSalt.getBytes();
                byte[] passHash = sha256.digest(passBytes);
                StringBuilder sb = new StringBuilder( passHash.length * 2 );
                for(int i = 0; i < passHash.length; i++ ){
                    // Adding 0x100 forces three hex digits, and the first is dropped to keep a
                    // leading zero. For example, byte 0x0A gives 10 + 256 = 266, which is "10a"
                    // and becomes "0a".
                    sb.append( Integer.toString( ( passHash[i] & 0xff ) + 0x100, HEX_RADIX).substring( 1 ) );
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                logger.error("Provider doesn't support selected algorithm",e);
            }
        }

        return "";
    }

    public static void setCsrfCookie(HttpServletRequest req, HttpServletResponse resp, Context ctx){
        String csrfCookie = getCsrfCookie(req);
        String breezeCookie = ctx.getCookie();

        // An existing cookie is reused only when it passes the format check, so a well-formed
        // cookie keeps its value across requests.
        if(!isCsrfCookieValid(csrfCookie)){
            csrfCookie = "conn" + '-' + RandomGenerator.generateRandomId(csrfGuard.getPrng(),csrfGuard.getTokenLength());
        }
        Cookie cookie = new Cookie(CSRF_COOKIE, csrfCookie);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        // If the SSL-only lookup throws, the cookie is still sent, just without the Secure flag.
        try {
            if (FeatureManager.sslOnlyApp(ctx.getReqAccount())) {
                cookie.setSecure(true);
            }
        } catch (Exception ignored) {

        }

        // The token depends on both cookies, so a new session cookie gives a new token even when
        // the CSRF cookie stays the same.
        ctx.setCsrfToken(generateCSRFToken(csrfCookie, breezeCookie));

        resp.addCookie(cookie);
    }

    private static boolean isCsrfCookieValid(String csrfCookie) {
        if(csrfCookie == null || csrfCookie.isEmpty()){
            return false;
        }
        // Counts characters with the dashes removed. With a token length of 8, "conn-ABCD-EF12"
        // becomes "connABCDEF12": 12 characters, which equals 8 + 4.
        if(csrfCookie.replace("-", "").length() != csrfGuard.getTokenLength() + "conn".length()){
            return false;
        }
        if(!csrfCookie.matches(CSRF_COOKIE_REGEX)){
            return false;
        }
        return true;
    }

    public static String getCsrfCookie(HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        for(int i = 0;(cookies != null && i<cookies.length); i++){
            if(cookies[i].getName().equals(CSRF_COOKIE)){
                return cookies[i].getValue();
            }
        }

        return null;
    }

    /**
     * Returns true without any check when isVerificationRequired says the request needs none. Each
     * failure path writes the rejection to the response before it returns false.
     */
    public static boolean isTokenVerified(HttpServletRequest req, Context ctx, HttpServletResponse resp) throws Exception {
        if(isVerificationRequired(req, ctx)){
            String csrfCookie = getCsrfCookie(req);
            String breezeCookie = ctx.getCookie();
            String tokenFromRequest = getTokenFromRequest(req);

            if(csrfCookie == null || csrfCookie.isEmpty()){

                verificationFailedHandler(tokenFromRequest, null, "tokenFromCookie is missing", ctx, req, resp);
                return false;
            }

            // The expected token is recomputed the same way setCsrfCookie computed it, so both
            // cookies must arrive unchanged from that earlier response.
            String tokenFromCookie = generateCSRFToken(csrfCookie, breezeCookie);

            if(tokenFromRequest == null || tokenFromCookie == null){
                verificationFailedHandler(tokenFromRequest, tokenFromCookie, "required token is missing from the request", ctx, req, resp);
                return false;
            }

            if(!tokenFromCookie.equals(tokenFromRequest)){
                verificationFailedHandler(tokenFromRequest, tokenFromCookie, "request token does not match cookie token", ctx, req, resp);
                return false;
            }
        }
        return true;
    }

    private static void verificationFailedHandler(String tokenFromRequest, String tokenFromCookie, String errorMessage,Context ctx, HttpServletRequest req, HttpServletResponse resp) throws CsrfGuardException, IOException {
        // token values are secrets, so only their presence is logged
        String message = String.format(
                "potential cross-site request forgery (CSRF) attack thwarted (user:%s, ip:%s, uri:%s, error:%s, tokenGeneratedFromCookie:%s, tokenFromRequest:%s)",
                ctx.getUserDesc(), req.getRemoteAddr(), req.getRequestURI(), errorMessage,
                tokenFromCookie == null ? null : "[hidden]", tokenFromRequest == null ? null : "[hidden]");

        logger.warn(message);

        String uri = req.getRequestURI();
        // XML API callers get a machine-readable denial instead of a redirect. Their parameter
        // names are logged, but each value is masked.
        if (uri.startsWith("/api/xml")) {

            Enumeration<String> parameterNames = req.getParameterNames();
            StringBuilder sb = new StringBuilder("API parameters: ");
            while(parameterNames.hasMoreElements()){

                String paramName = parameterNames.nextElement();
                String[] paramValues = req.getParameterValues(paramName);
                sb.append(paramName).append("=");

                sb.append("[");
                for (int i = 0; i < paramValues.length; i++) {
                    sb.append(paramValues[i] == null ? null : "[hidden]").append("|");
                }
                // Removes the "|" after the last value of the parameter. The substring below then
                // removes the "&" after the last parameter.
                sb.deleteCharAt(sb.length() - 1);
                sb.append("]");
                sb.append("&");
            }
            logger.info(sb.substring(0, sb.length() - 1));

            OutputStream output = null;
            PrintWriter writer = null;
            try {
                output = resp.getOutputStream();
                writer = new PrintWriter(output);
                StringBuilder res = new StringBuilder();
                res.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                res.append("<results csrf=\"true\">");
                res.append("<status code=\"NoAccess\" subcode=\"Denied\" />");
                res.append("</results>");
                writer.write(res.toString());
                writer.flush();
            } catch (IOException e) {
                throw new CsrfGuardException("Couldn't write to response.",e);
            } finally {
                Writers.close(writer);
                Streams.close(output);
            }
        }else{
            String homePage = "/";
            try {

                // Group-type accounts are sent to the hosted manager root; every other account,
                // and any failed lookup, goes to "/".
                if(ctx.getAccountType() == Account.ENUM_TYPE.getEnumValue(Account.TYPE_GROUP)){
                    homePage = "/hosted";
                }
            } catch (Exception e) {
                logger.error("Failed redirect to root page of hosted manager", e);
            }
            BaseServlet.sendRedirect(resp, homePage);
        }
    }

    /**
     * @param req the req
     * @return boolean true if the page that was requested required token verification
     */
    public static boolean isProtected(HttpServletRequest req) {

        String uri = req.getRequestURI();
        Handler handler = BaseServlet.m_handlers.get(uri);

        boolean pathProtected = false;

        for (String path: csrfProtectedPaths) {
            if(uri.toLowerCase().startsWith(path)){
                pathProtected = true;
            }
        }

        // All three conditions must hold: a handler is registered for the exact URI, the URI
        // starts with one of the listed prefixes, and CsrfGuard marks the page as protected.
        return handler != null && pathProtected && csrfGuard.isProtectedPage(uri);

    }

    private static boolean isVerificationRequired(HttpServletRequest req, Context ctx) throws Exception {
        if (!ConfigProperty.csrfTokenProtection) {
            return false;
        }

        //If not logged in, no need to proceed
        if(!ctx.isLoggedIn()){
            // Not-logged-in and ticket-authenticated requests are both exempt, because the checks
            // that follow apply only to cookie-session users.
            return false;
        }

        // if user logged in using token, no need to proceed
        if(ctx.hasUserTicket()){
            return false;
        }

        // If API call
        if (req.getRequestURI().contains("/api/xml")) {
            // "api-action" wins over "action", as XMLHandler reads them.
            String action = req.getParameter(req.getParameter("api-action") != null ? "api-action" : "action");
            //Make sure action is submitted
            if(action == null || action.equals("")){
                //A bulk action request has been submitted
                return isAtLeastOneActionProtected(req, ctx);
            } else {
                // For a single named action, only that action's rules decide. Any non-API URI
                // reaches the final return and always needs verification.
                return isActionProtected(ctx, action);
            }
        }

        return true;
    }

    private static boolean isAtLeastOneActionProtected(HttpServletRequest req, Context ctx) throws Exception {
        ActionList aList = makeActionList(ctx, req);
        if (aList == null) {
            // A bulk request needs verification as soon as any one of its actions is protected.
            return false;
        }

        for (String actionName : aList.m_names) {
            if (isActionProtected(ctx, actionName)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isActionProtected(Context ctx, String action) throws Exception {
        try {
            Id account = ctx.getAccount();
            logger.debug("Checking if action " + action + " is protected by CSRF for account " + account + ".");
            // An action is protected only when it is not "login", has a non-zero access value, and
            // is an update action. The account must also not have the feature turned off, and the
            // request must not be a console-port or Bama one.
            boolean isActionProtected = !action.equals("login") &&
                    0L != ActionManager.getAccess(action) &&
                    ActionManager.isUpdateAction(action);
            return !ctx.isConsolePort() && !ctx.isBama() &&
                    !FeatureManager.isDisabled(account, AccountFeature.FEATURE_CSRF_TOKEN_PROTECTION) &&
                    isActionProtected;
        } catch (StatusException.NoAccess.NoLogin e) {
            // Without a login the account cannot be resolved, so the action is treated as
            // unprotected.
            return false;
        }
    }

    private static ActionList makeActionList(Context ctx, HttpServletRequest req) throws Exception {
        // parse payload
        Document doc = SAXParserFactory.getSAXBuilder().build
                (req.getInputStream());

        Element root = doc.getRootElement();

        Map<String, String> uids = new HashMap<String, String>();
        ActionList aList;

        // A root element with "action" children is parsed as several actions. Otherwise the root
        // is read as one action and wrapped in a one-entry list.
        if (root.getChild("action") != null) {
            aList = XMLHandler.
                    parseMultipleXMLActions(ctx, root, null, uids);
        } else {
            aList = makeActionList(new ActionRequest(XMLHandler.
                    parseSingleXMLAction(root, null), ctx));
        }

        return aList;
    }

    private static ActionList makeActionList(ActionRequest req) throws Exception {
        String action = req.getString(req.contains("api-action") ? "api-action" : "action");
        ActionList aList = new ActionList((req.contains("accesskey")) ?
                req.getString("accesskey") : null, 0, null);
        // The single action's access bits come from the dispatcher, and it takes no uid map.
        aList.add(XMLHandler.bitAccess(ActionDispatcher.getAccess(action)), action, req, null);
        return aList;
    }

    private static String getTokenFromRequest(HttpServletRequest req) throws JDOMException, IOException {
        String result = req.getParameter(csrfGuard.getTokenName());
        // A non-blank token parameter is used as is. Only XML API requests with an XML body fall
        // back to an attribute of the same name on the document's root element.
        if((result == null || result.trim().isEmpty()) && req.getRequestURI().contains("/api/xml")) {
            if (containsXML(req)) {
                Document doc = SAXParserFactory.getSAXBuilder().build
                                (req.getInputStream());

                Element root = doc.getRootElement();
                result = root.getAttributeValue(csrfGuard.getTokenName());
            }
        }
        return result;
    }

    static boolean containsXML(HttpServletRequest req) {
        String contentType = req.getContentType();
        if(contentType != null) {
            int i = contentType.indexOf(';');
            if (i >= 0) {
                logger.info("CONTENT-TYPE: '" + contentType + "' - Ignoring extra parameters");
                contentType = contentType.substring(0, i);
            }
        }
        // Parameters after ';' are dropped first, so "text/xml; charset=utf-8" matches. The
        // comparison is case-sensitive and exact, so "Text/XML" does not match.
        return contentType != null && (contentType.equals("text/xml") || contentType.equals("application/xml"));
    }
}
