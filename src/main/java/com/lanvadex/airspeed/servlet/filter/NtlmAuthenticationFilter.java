package com.lanvadex.airspeed.servlet.filter;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.Config;
import jcifs.UniAddress;
import jcifs.http.NtlmSsp;
import jcifs.smb.NtlmChallenge;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The NTLM authentication filter enables the Breeze server to participate in NTLM
 * SSO activities.
 */
public class NtlmAuthenticationFilter extends BasicAuthenticationFilter
{
	private static final Logger logger = LogManager.getLogger(NtlmAuthenticationFilter.class);

    /**
     * Set to 1 to enable debug output; set to 2 for detailed debug output.
     */
    private static final int DEBUG = 2;


	/**
	 * Extended authentication type.
	 */
	private static final String AUTH_TYPE = "NTLM";

	/**
	 * The authentication state attribute.
	 */
	private static final String AUTH_STATE = "BRZAUTHVAL";

	/**
	 * The NTLM challenge message attribute.
	 */
	private static final String AUTH_CHAL = "BRZNTLMCHAL";

	/**
	 * The NTLM user authentication attribute.
	 */
	private static final String AUTH_NTLM = "BRZNTLMAUTH";


    /**
     * The default domain.
     */
	private String defaultDomain;

    /**
     * The current domain controller.
     */
	private String domainController;

    /**
     * Are we load balancing domain controllers?
     */
	private boolean loadBalance;


    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void
    init(FilterConfig filterConfig) throws ServletException
    {
        super.init(filterConfig);

        // NTLM_DOMAIN and NTLM_SERVER are both required. If either is missing, both values are
        // logged and the filter fails to start.
        String domain = ConfigProperty.getPropertyMap().get("NTLM_DOMAIN");
        String server = ConfigProperty.getPropertyMap().get("NTLM_SERVER");
        if ((null == domain) || (null == server)) {
            logger.info("NTLM Authentication Filter: missing configuration parameters");
            logger.info("NTLM_DOMAIN: "+domain);
            logger.info("NTLM_SERVER: "+server);
            throw new ServletException();
        }
        // These defaults are set first, so init parameters named "jcifs.*" below can override
        // them, including domain and WINS server.
        Config.setProperty("jcifs.smb.client.soTimeout", "300000");
        Config.setProperty("jcifs.netbios.cachePolicy",  "600");
        Config.setProperty("jcifs.smb.client.domain",    domain);
        Config.setProperty("jcifs.netbios.wins",         server);

		Enumeration<?> e = filterConfig.getInitParameterNames();
		while (e.hasMoreElements()) {
		    String name = (String)e.nextElement();
			if (name.startsWith("jcifs."))
				Config.setProperty(name, filterConfig.getInitParameter(name));
		}

		// Read back after the overrides so the effective values are used. With no domain
		// controller configured, the domain name is used and load balancing follows
		// jcifs.http.loadBalance (default true). With an explicit controller, loadBalance stays
		// false.
		this.defaultDomain = Config.getProperty( "jcifs.smb.client.domain");
		this.domainController = Config.getProperty( "jcifs.http.domainController" );
		if (this.domainController == null) {
		    this.domainController = this.defaultDomain;
			this.loadBalance = Config.getBoolean( "jcifs.http.loadBalance", true );
		}
		// The realm is given a default only when no init parameter set it.
		if (Config.getProperty("jcifs.http.basicRealm") == null) {
		    Config.setProperty( "jcifs.http.basicRealm", "Breeze");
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
		// do nothing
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

		// -1 is STATE_IGNORE, meaning the request passes through without NTLM handling.
		int auth_state = getAuthenticationState( req );
		if (auth_state != -1)
		{
            ExternalAuthenticationInfo authInfo =
                new ExternalAuthenticationInfo(
                    null,
                    AUTH_TYPE,
                    ExternalAuthenticationInfo.STATE_INVALID);

            NtlmPasswordAuthentication ntlm = null;
		    // Creates a session if none exists, because the challenge and the credential are kept
		    // there.
		    HttpSession ssn = req.getSession();
		    String msg = req.getHeader("Authorization");

		    if (msg != null) {
		        if( logger.isInfoEnabled() && (DEBUG > 1) )
					logger.info("[NTLM] AUTHORIZATION header received");
			    try
		        {
					UniAddress dc;
					byte[] challenge;

					// With load balancing, the challenge and its controller are kept in the
					// session so all handshake messages from one client use the same challenge. A
					// new one is fetched only when none is stored.
					if (this.loadBalance)
					{
						NtlmChallenge chal = (NtlmChallenge) ssn.getAttribute(AUTH_CHAL);
						if (chal == null)
						{
						    chal = SmbSession.getChallengeForDomain();
							ssn.setAttribute(AUTH_CHAL, chal);
						}
						dc = chal.dc;
						challenge = chal.challenge;
					}
					else
					{
						// Without load balancing, a fresh challenge is taken from the configured
						// controller on every message.
						dc = UniAddress.getByName(this.domainController, true);
						challenge = SmbSession.getChallenge(dc);
					}

					/*
					 * The authentic method will contain the authenication
					 * protocol and will send the appropiate message in the
					 * event that the authentication process is not yet complete.
					 */
					ntlm = NtlmSsp.authenticate(req, resp, challenge);

					// Null means NtlmSsp has already written its own response and the handshake is
					// not finished, so the chain must not run.
					if (ntlm == null) {
						if( logger.isInfoEnabled() && (DEBUG > 1) )
							logger.info("[NTLM] NEXT STATE...");
						return;
					} else {
					    // Handshake complete: the stored challenge is dropped so the next
					    // handshake gets a new one.
					    ssn.removeAttribute(AUTH_CHAL);
					    // every new NTLM credential must be verified by a domain logon
					    auth_state = ExternalAuthenticationInfo.STATE_IN_PROGRESS;
					    if (auth_state == ExternalAuthenticationInfo.STATE_IN_PROGRESS) {
					        if( logger.isInfoEnabled() && (DEBUG > 1) )
								logger.info("[NTLM] LOGON to:"+dc.toString()+", DOMAIN:"+ntlm.getDomain()+", NAME:"+ntlm.getName()+", USERNAME:"+ntlm.getUsername());
					        try {
					            // The credential is stored in the session, and the state becomes
					            // STATE_EXT_AUTH, only after the domain logon succeeds.
					            SmbSession.logon(dc, ntlm);
		    					ssn.setAttribute(AUTH_NTLM, ntlm);
		    					auth_state = ExternalAuthenticationInfo.STATE_EXT_AUTH;
		    				}
		    				catch (SmbAuthException sae) {
		    				    logger.info(sae);
		    				    // NT status 0xC0000005 (access violation)
		    				    if (sae.getNtStatus() == -1073741819)
		    				        ssn.removeAttribute(AUTH_NTLM);
		    					// A failed logon still continues down the chain, with
		    					// STATE_INVALID and no user.
		    					auth_state = ExternalAuthenticationInfo.STATE_INVALID;
		    					ntlm = null;
		    				}
		    			}
			        }
                }
                catch (Exception e)
                {
					// Any other failure also continues as STATE_INVALID with no user.
					logger.error("Exception thrown", e);
					auth_state = ExternalAuthenticationInfo.STATE_INVALID;
					ntlm = null;
                }
            }
		    else if (auth_state != ExternalAuthenticationInfo.STATE_INVALID)
		    {
		        // No Authorization header and state not invalid: reuse the credential from the
		        // session. If none is stored, start the handshake with a 401 carrying
		        // "WWW-Authenticate: NTLM" and stop.
		        ntlm = (NtlmPasswordAuthentication)ssn.getAttribute(AUTH_NTLM);
		        if (ntlm == null) {
		            if( logger.isInfoEnabled() && (DEBUG > 1) )
						logger.info("[NTLM] WWW-Authenticate: NTLM");
					resp.setHeader("WWW-Authenticate", "NTLM");
					resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					resp.flushBuffer();
					return;
				}
			}
		    // In the invalid state without a header, processing falls through here with no user
		    // set.
		    authInfo.setState( auth_state );
		    if (ntlm != null) {
		            authInfo.setUser( ntlm.getUsername());
		            if( logger.isInfoEnabled() && (DEBUG > 1) )
		                logger.info("[NTLM] USERNAME: "+authInfo.getUser());
		    }
		    req.setAttribute("XAUTH", authInfo);
			chain.doFilter(req, resp);
			// Stored only after the chain returns. Code handling this request reads the state from
			// "XAUTH"; later requests read it in getAuthenticationState.
			ssn.setAttribute(AUTH_STATE, new Integer( authInfo.getState() ));
		}
		else
		{
	        chain.doFilter(req, resp);
		}
	}


    /**
     * Determines if the current user agent is allowed to use NTLM.  Requests
     * coming through an edge cache are only allowed when NTLM over edge is
     * enabled.
     *
     * @param req Check this request.
     * @return <code>true</code> if NTLM may be attempted for this request.
     */
    private boolean
    validUserAgent(HttpServletRequest req)
    {
        // Requests carrying an X-HttpCache header are excluded unless ntlmOverEdgeEnabled is set.
        if( !ConfigProperty.ntlmOverEdgeEnabled && req.getHeader( "X-HttpCache" ) != null ) {
            return false;
        }

        String ua = req.getHeader("User-Agent");
        if (null == ua) return false; // stream? rtmp? jms?

        // browsers based on Safari / Webkit / KHTML are excluded
        if ((ua.indexOf("Safari") > 0) ||
            (ua.indexOf("AppleWebKit") > 0) ||
            (ua.indexOf("KHTML") > 0))
            return false;

        // Opera is excluded
        if (ua.indexOf("Opera") > 0) return false;

        // FlashPlayer can't participate
        if (ua.startsWith("Shockwave Flash")) return false;

        // FireBreeze (AIR) can't participate
        if (ua.startsWith("Macromedia Flash Player")) return false;

        return true;
    }


    /**
     * Get the current authentication state.  This method stores auth state in
     * the session so that auth needs only be done once.
     *
     * @param req The incoming HTTP request.
     * @return One of the ExternalAuthenticationInfo.STATE_* constants.
     *
     * @see ExternalAuthenticationInfo
     */
	private int getAuthenticationState(HttpServletRequest req)
	{
	    // make sure auth is allowed for this user agent
	    if (!validUserAgent(req)) return ExternalAuthenticationInfo.STATE_IGNORE;

	    HttpSession ssn;
		// An Authorization header with another scheme, such as Basic, leads to STATE_IGNORE
		// further down.
		String msg = req.getHeader("Authorization");

	    // An NTLM POST request without content restarts the handshake: the
	    // state is reset to "in progress" before the ignore patterns are checked.
		if (msg != null &&
		    msg.startsWith("NTLM") &&
	        "POST".equalsIgnoreCase(req.getMethod()) &&
	        req.getContentLength() == 0)
		{
		    // Creates a session if there is none. Because this comes first, the reset also happens
		    // on ignored URIs.
		    ssn = req.getSession();
			ssn.setAttribute(AUTH_STATE, new Integer(ExternalAuthenticationInfo.STATE_IN_PROGRESS));
			return (ExternalAuthenticationInfo.STATE_IN_PROGRESS);
		}

	    // do we allow auth for this request?
	    if (!validURI(req)) return ExternalAuthenticationInfo.STATE_IGNORE;

        // can we participate in NTLM auth on this request?
	    if (msg != null &&
	        !msg.startsWith("NTLM ")) return ExternalAuthenticationInfo.STATE_IGNORE;

	    // have we managed to authenticate earlier?
		ssn = req.getSession(false);
		// A stored state is reused on every later request, so one handshake result holds for the
		// life of the session until an empty NTLM POST resets it.
		if (ssn != null && ssn.getAttribute(AUTH_STATE) != null) {
		    return ((Integer)ssn.getAttribute(AUTH_STATE)).intValue();
		}

		// skip NTLM handshaking for clients that already have a session
		if (hasSession(req)) {
		    // hasSession is the BaseServlet client-session test, separate from the HTTP session
		    // attribute checked above.
		    return ExternalAuthenticationInfo.STATE_IGNORE;
		}

		// start a new authentication session
		ssn = req.getSession();
		// Marks a new handshake. If no Authorization header was sent, doFilter then answers with
		// 401 to start it.
		ssn.setAttribute(AUTH_STATE, new Integer(ExternalAuthenticationInfo.STATE_IN_PROGRESS));
		return (ExternalAuthenticationInfo.STATE_IN_PROGRESS);
	}
}
