/*
 * Configures an OAuth authorization-code login against one provider host, using a property map,
 * and then runs the login exchange. The constructor checks the settings, resolves the endpoint
 * paths against the domain, and points the shared HttpClient at that host. getIDPAuthURL builds
 * the redirect that sends the browser to the provider. On the callback, evaluateIDPAuthResponse
 * checks for a provider error and then POSTs the code to the token endpoint through
 * getURLResponseByMETHOD. getUserProfile takes the access token from that response and builds the
 * profile either from the same response or from a GET to the resource endpoint, using
 * parseUserProfile; responses are read as JSON or, failing that, as key=value pairs joined by '&'.
 */
package com.adobe.connect.idp;

import com.lanvadex.airspeed.util.URLHelper;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth IDP implementation
 */
public class OAuth implements IDP 
{
    public static final String Type = "oauth";

    /**
     * Configuration keys that belong to this IDP; the static block sorts the array in place, so
     * the order they are listed in here does not matter to lookups.
     */
    public static final String[] oauthFields = 
    {
            FieldName.AF_OAUTH_ACCESSTOKEN_URL,
            FieldName.AF_OAUTH_AUTHORIZATION_URL, 
            FieldName.AF_OAUTH_CONSUMER_KEY, 
            FieldName.AF_OAUTH_CONSUMER_SECRET,
            FieldName.AF_OAUTH_DOMAIN_URL, 
            FieldName.AF_OAUTH_ERROR_LANDING_PAGE, 
            FieldName.AF_OAUTH_RESOURCE_URL, 
            FieldName.AF_OAUTH_SCOPE,
            FieldName.AF_OAUTH_SECURE,
            FieldName.AF_OAUTH_USERPROFILE_IN_ACCTOKEN_RESP,
            FieldName.AF_OAUTH_IS_IDP_END_PROVIDER
    };

    /**
     * Returns true only when fieldId equals one of oauthFields; binarySearch needs the sorted
     * array, and class initialization runs the sort below before any call can reach this method.
     */
    public static boolean isOAuthField(String fieldId) {
        if (Arrays.binarySearch(oauthFields, fieldId) >= 0) {
            return true;
        }

        return false;
    }

    /**
     * One client per instance, shared by the token POST and the resource GET; the constructor sets
     * its host configuration, which is what lets methods built from the relative raw URIs reach
     * the domain.
     */
    private final HttpClient m_httpClient = new HttpClient();

    static
    {
        // Sorting is the precondition for Arrays.binarySearch in isOAuthField; oauthFields is
        // initialized earlier in textual order, so it is already filled when this runs.
        Arrays.sort(oauthFields);
    }

    private final String m_authorizationUrl;
    private final String m_requestTokenUrl;
    private final String m_requestTokenUri;
    private final String m_resourceUrl;
    private final String m_resourceUri;
    private final String secret;
    private final String client_id;
    private final String scope;
    private final String m_Name;
    private final String m_domainURL;
    private final String m_errorLandingPage;
    private final boolean m_is_userprofile_in_acctoken_resp;
    private final boolean m_is_idp_end_provider;

    private static final Logger logger = LogManager.getLogger(OAuth.class);

    /**
     * Reads every setting as a String from props. A missing domain, consumer key, secret,
     * authorization URL or access token URL throws IDPException with OAUTH_INVALID_CONFIG. Any
     * other failure, such as a non-String value or an empty URL string failing at charAt(0),
     * becomes OAUTH_UNKNOWN.
     */
    public OAuth(Map props) throws IDPException 
    {
        StringBuffer url;

        try 
        {
            logger.info("Initializing OAuth IDP service!");
            m_Name = (String) props.get(FieldName.AF_IDP_NAME);
            // A missing or empty name is only logged; construction continues and m_Name keeps the
            // value that was read.
            if ((m_Name == null) || ("".equals(m_Name))) {
                String errorMsg = "INVALID oauth name!";
                logger.error("OAuth IDP: " + errorMsg);
            } else {
                logger.info("IDP Name: " + m_Name);
            }
            m_domainURL = (String) props.get(FieldName.AF_OAUTH_DOMAIN_URL);
            if (m_domainURL == null) {
                String errorMsg = "MISSING OAuth domain_url";
                logger.error("OAuth IDP: " + errorMsg);
                throw new IDPException(OAuthExceptionType.OAUTH_INVALID_CONFIG, errorMsg);
            }
            client_id = (String) props.get(FieldName.AF_OAUTH_CONSUMER_KEY);
            if (client_id == null) {
                String errorMsg = "MISSING consumer_key";
                logger.error("OAuth IDP: " + errorMsg);
                throw new IDPException(OAuthExceptionType.OAUTH_INVALID_CONFIG, errorMsg);
            }

            secret = (String) props.get(FieldName.AF_OAUTH_CONSUMER_SECRET);
            if (secret == null) {
                String errorMsg = "MISSING consumer_secret";
                logger.error("OAuth IDP: " + errorMsg);
                throw new IDPException(OAuthExceptionType.OAUTH_INVALID_CONFIG, errorMsg);
            }
            scope = (String) props.get(FieldName.AF_OAUTH_SCOPE);
            // Scope is optional: with no scope, getIDPAuthURL sends the text "null" because it
            // uses String.valueOf on the field.
            if (scope == null) {
                logger.warn("OAuth IDP: " + m_domainURL + ": no scope configured the request will contain scope=null");
            }

            // Secure only when the value is exactly "true"; any other value, or none, selects http
            // on port 80.
            boolean secure = "true".equals((String) props.get(FieldName.AF_OAUTH_SECURE));
            String authorizationUrl = (String) props.get(FieldName.AF_OAUTH_AUTHORIZATION_URL);
            if (authorizationUrl == null) {
                String errorMsg = "MISSING authorization_url";
                logger.error("OAuth IDP: " + errorMsg);
                throw new IDPException(OAuthExceptionType.OAUTH_INVALID_CONFIG, errorMsg);
            }

            // root is used to turn paths that start with '/' into absolute URLs, and it is also
            // the default error landing page.
            String root = secure ? "https://" + m_domainURL : "http://" + m_domainURL;

            if (secure) {
                // Sets the default host of the client, so a PostMethod or GetMethod created with a
                // relative path such as m_requestTokenUri or m_resourceUri goes to the domain over
                // https:443 or http:80.
                m_httpClient.getHostConfiguration().setHost(m_domainURL, 443, "https");
            } else {
                m_httpClient.getHostConfiguration().setHost(m_domainURL, 80, "http");
            }
            m_authorizationUrl = authorizationUrl.charAt(0) == '/' ? root + authorizationUrl : authorizationUrl;

            String requestTokenUrl = (String) props.get(FieldName.AF_OAUTH_ACCESSTOKEN_URL);
            if (requestTokenUrl == null) {
                String errorMsg = "MISSING request_token_url";
                logger.error("OAuth IDP: " + errorMsg);
                throw new IDPException(OAuthExceptionType.OAUTH_INVALID_CONFIG, errorMsg);
            }
            // The raw value is kept for requests made through m_httpClient, where the host
            // configuration supplies scheme and host; the absolute form serves
            // getIDPRequestTokenURL.
            m_requestTokenUri = requestTokenUrl;
            m_requestTokenUrl = requestTokenUrl.charAt(0) == '/' ? root + requestTokenUrl : requestTokenUrl;

            String resourceUrl = (String) props.get(FieldName.AF_OAUTH_RESOURCE_URL);
            // The resource URL is optional. When it is null, both of its forms stay null, the
            // resource getters return null, and getUserProfile makes no resource request.
            m_resourceUri = resourceUrl;
            if (resourceUrl == null) {
                m_resourceUrl = resourceUrl;
            } else {
                m_resourceUrl = resourceUrl.charAt(0) == '/' ? root + resourceUrl : resourceUrl;
            }

            String errorLandingPage = (String) props.get(FieldName.AF_OAUTH_ERROR_LANDING_PAGE);
            if (errorLandingPage != null) {
                // Ensures the page contains a '?': "err.html" becomes "err.html?", while
                // "err.html?x=1" is kept unchanged.
                url = new StringBuffer(errorLandingPage);
                if (url.indexOf("?") == -1) {
                    url.append("?");
                }
                m_errorLandingPage = url.toString();
            } else {
                m_errorLandingPage = root;
            }
            // Defaults to true: only the exact value "false" turns it off, so when the key is
            // absent the profile is parsed from the access token response itself.
            m_is_userprofile_in_acctoken_resp = !"false".equals((String) props.get(FieldName.AF_OAUTH_USERPROFILE_IN_ACCTOKEN_RESP));
            // The opposite default: only the exact value "true" marks this as the end provider.
            m_is_idp_end_provider = "true".equals((String) props.get(FieldName.AF_OAUTH_IS_IDP_END_PROVIDER));
        }
        catch (IDPException e) 
        {
            // Rethrown as is, so that configuration errors keep their own type instead of being
            // turned into OAUTH_UNKNOWN below.
            throw e;
        } 
        catch (Exception e) 
        {
            String errorMsg = "ERROR constructing OAuth service";
            logger.error("OAuth IDP: " + errorMsg + " " + e.getMessage());
            // The cause is only written to the log; the thrown exception carries the generic
            // message.
            throw new IDPException(OAuthExceptionType.OAUTH_UNKNOWN, errorMsg);
        }
    }

    /*
     * Returns true if this is the end identity provider else it is assumed to be a middleman
     * of multiple providers
     */
    @Override
    public boolean isEndIDPProvider() throws Exception {
        return m_is_idp_end_provider;
    }

    /**
     * Returns the IDP domain
     */
    @Override
    public String getIDPDomain() throws Exception {
        return m_domainURL;
    }

    /**
     * Returns the error landing page
     */
    @Override
    public String getIDPErrorLandingPage() throws Exception {
        return m_errorLandingPage;
    }

    /**
     * Calculates the URL used to retrieve the authorization code
     */
    @Override
    public String getIDPAuthURL(HttpServletRequest returnToReq, String regSiteURL, String IDPNameAsScope) 
    		throws Exception {
        // The redirect_uri is the current request URL with its host switched to regSiteURL and
        // every parameter whose name contains "code" dropped; it is then form-encoded.
        String redirectUriNoCode = extractIDPCodeFromReq(returnToReq, true, true, regSiteURL);
        String redirectUriEnc = URLEncoder.encode(redirectUriNoCode, "utf-8");
        // The scope is placed in a buffer so that the first "$idp" placeholder can be edited in
        // place; a null scope becomes the text "null".
        StringBuffer scopebuf = new StringBuffer(String.valueOf(this.scope));
        //check if has "$idp" in scope
        //If yes, check if we are using Facebook or Google and 
        //	then remove "$idp" and the character after it
        //else replace it with idpName 
        if ( IDPNameAsScope != null && scopebuf.indexOf("$idp") != -1 ) {
        	if ( IDPNameAsScope.equalsIgnoreCase("facebook") || IDPNameAsScope.equalsIgnoreCase("google") ) {
        		// For the two listed provider names, this removes "$idp" together with the one
        		// character after it: "openid $idp email" becomes "openid email". When "$idp" ends
        		// the scope, StringBuffer.replace clamps the end index, so only "$idp" is removed.
        		scopebuf = scopebuf.replace(scopebuf.indexOf("$idp"), scopebuf.indexOf("$idp")+"$idp".length()+1,"");
        	}		
        	else {
        		// Any other name replaces only the first "$idp": "openid $idp" with the name
        		// "acme" becomes "openid acme".
        		scopebuf = scopebuf.replace(scopebuf.indexOf("$idp"), scopebuf.indexOf("$idp")+"$idp".length(),IDPNameAsScope);
        	}
        } 
        // Only redirect_uri is URL-encoded here; client_id and the scope are added as they are.
        return m_authorizationUrl + "?client_id="+ client_id
                + "&response_type=code&display=page&redirect_uri="
                + redirectUriEnc + "&scope=" + scopebuf;        
    }
    
    /**
     * Absolute token URL carrying the credentials and the encoded code in its query. The token
     * exchange in evaluateIDPAuthResponse does not use it; that method posts
     * getIDPRequestTokenBody instead.
     */
    public String getIDPRequestTokenURL(String authCode, 
                                        HttpServletRequest returnToReq, 
                                        String regSiteURL) throws Exception 
    {
        String redirectUriNoCode = extractIDPCodeFromReq(returnToReq, true, true, regSiteURL);
        String redirectUriEnc = URLEncoder.encode(redirectUriNoCode, "utf-8");
        String authCodeEnc = URLEncoder.encode(authCode, "utf-8");
        return m_requestTokenUrl + "?client_id="+ client_id
                +"&client_secret=" + secret
                + "&code=" + authCodeEnc
                + "&grant_type=authorization_code&redirect_uri=" + redirectUriEnc;
    }

    /**
     * Same query as getIDPRequestTokenURL, but built on the raw configured value, which can be a
     * relative path.
     */
    public String getIDPRequestTokenURI(String authCode, 
                                        HttpServletRequest returnToReq, 
                                        String regSiteURL) throws Exception 
    {
        String redirectUriNoCode = extractIDPCodeFromReq(returnToReq, true, true, regSiteURL);
        String redirectUriEnc = URLEncoder.encode(redirectUriNoCode, "utf-8");
        String authCodeEnc = URLEncoder.encode(authCode, "utf-8");
        return m_requestTokenUri + "?client_id="+ client_id
                +"&client_secret=" + secret
                + "&code=" + authCodeEnc
                + "&grant_type=authorization_code&redirect_uri=" + redirectUriEnc;
    }

    /**
     * Values are left unencoded here because PostMethod form-encodes request body parameters.
     * redirect_uri is built with the same call and flags as in getIDPAuthURL, so the token request
     * repeats that URI.
     */
    public NameValuePair[] getIDPRequestTokenBody(String authCode, HttpServletRequest returnToReq, 
    		String regSiteURL) throws Exception 
    {
        String redirectUriNoCode = extractIDPCodeFromReq(returnToReq, true, true, regSiteURL);
        String redirectUriEnc = redirectUriNoCode;
        String authCodeEnc = authCode;
        return new NameValuePair[] {
                new NameValuePair("client_id",client_id),
                new NameValuePair("client_secret", secret),
                new NameValuePair("code", authCodeEnc),
                new NameValuePair("grant_type", "authorization_code"),
                new NameValuePair("redirect_uri", redirectUriEnc)
        };
    }

    /**
     * The access token is appended without encoding; returns null when no resource URL is
     * configured.
     */
    public String getIDPResourceURL(String tokenParam, String accessToken) throws Exception 
    {
        if (m_resourceUrl != null) {
            return m_resourceUrl + "?" + tokenParam + "=" + accessToken;
        }
        return null;
    }

    /**
     * Encodes the token and builds on the raw resource value, which may be relative;
     * getUserProfileResponse sends this through m_httpClient.
     */
    public String getIDPResourceURI(String tokenParam, String accessToken) throws Exception 
    {
        String accessTokenEnc = URLEncoder.encode(accessToken, "utf-8");
        if (m_resourceUri != null) {
            return m_resourceUri + "?" + tokenParam + "=" + accessTokenEnc;
        }
        return null;
    }

    /**
     * Reads the stream to its end, one byte at a time, and appends each byte as one char.
     */
    public String getURLResponse(URL url) throws Exception
    {
        // read the whole response of the given URL
        StringBuffer sb = new StringBuffer("");
        InputStream is = url.openStream();

        int n = 0;
        do 
        {
            n = is.read();
            if (n >= 0) 
            {
                sb.append((char)n);
            }
        } while (n >= 0);
        is.close();

        return sb.toString();
    }

    /**
     * Executes the method and returns the body. It throws IDPException with OAUTH_INVALID_RESPONSE
     * when the body names an error or the status is 400.
     */
    public String getURLResponseByMETHOD(HttpMethod method) throws Exception 
    {
        String responseBody = null;

        // Allows up to 3 retries; false means a request that was already fully sent is not sent
        // again.
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));

        try 
        {
            Integer statusCode = m_httpClient.executeMethod(method);
            responseBody = method.getResponseBodyAsString();
            String errorCode = null;
            String errorDesc = null;
            boolean invAuthResp = false;
            try
            {
                // assumed that response is in JSON format!
                JSONObject resp = new JSONObject(responseBody);
                // A non-null "error" marks a failure, and the description falls back to the code:
                // {"error":"invalid_grant"} gives "invalid_grant" for both.
                if (!resp.isNull("error")) {
                    errorCode = resp.getString("error");
                    if (!resp.isNull("error_description")) {
                        errorDesc = resp.getString("error_description");
                    } else { 
                        errorDesc = errorCode;
                    }
                    invAuthResp = true;
                } else if (statusCode.intValue() == HttpStatus.SC_BAD_REQUEST) {
                    errorCode = statusCode.toString();
                    errorDesc = "HTTP status code";
                    invAuthResp = true;
                }
            }
            catch (JSONException je)
            {
                logger.info("OAuth IDP: accessToken response is not in JSON format");
                // A non-JSON body is parsed as pairs. If any segment is not exactly key=value, as
                // in an HTML page, getRespValue throws its own IDPException here and the status
                // check below is never reached.
                errorCode = getRespValue(responseBody, "error");
                errorDesc = getRespValue(responseBody, "error_description");
                if (errorCode != null) {
                    if (errorDesc == null) {
                        errorDesc = errorCode;
                    }
                    invAuthResp = true;
                }else if (statusCode.intValue() == HttpStatus.SC_BAD_REQUEST) {
                    errorCode = statusCode.toString();
                    errorDesc = "HTTP status code";
                    invAuthResp = true;
                }
            }
            if (invAuthResp) {
                // Code and description are joined without a separator only in the log text; the
                // exception receives them as separate values.
                String errorMsg = "Invalid OAuth response: " + errorCode + errorDesc;
                logger.error("OAuth IDP: " + errorMsg);
                throw new IDPException(OAuthExceptionType.OAUTH_INVALID_RESPONSE, errorCode, errorDesc);
            }
        }
        finally
        {
            // Releases the connection on success and on every exception path, so the shared client
            // gets it back.
            method.releaseConnection();
        }

        return responseBody;
    }

    /**
     * Reads the "expires" key as a string; a body that is not JSON, or has no such key, ends in
     * OAUTH_INVALID_ACC_TOKEN_RESP.
     */
    public String getExpiresIn(String authResponse) throws IDPException
    {
        try 
        {
            // assumed that response is in JSON format!
            JSONObject resp = new JSONObject(authResponse);
               return resp.getString("expires");
        }
        catch (JSONException je)
        {
            String errorMsg = "Invalid token response";
            logger.error("OAuth IDP: " + je.getMessage());
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_ACC_TOKEN_RESP, errorMsg);
        }
    }

    /**
     * For "access_token=11111&expires_in=222222" with key "expires_in", it returns "222222". An
     * absent key gives null, and for a repeated key the last value wins. A segment without exactly
     * one usable '=', such as "flag", "a=b=c" or "a=", throws.
     */
    public String getRespValue(String authResponse, String respKey) throws IDPException
    {
        // not in JSON format it is assume that is a list of key value pairs separated by "="
        // for example access_token=11111&expires_in=222222
        String respValue = null;
        String[] pairs = authResponse.split("&");
        for (String pair: pairs) 
        {
            String[] kv = pair.split("=");
            if (kv.length != 2) {
                String errorMsg = "Invalid token response";
                logger.error("OAuth IDP: " + errorMsg + ": missing key value pairs");
                throw new IDPException(OAuthExceptionType.OAUTH_INVALID_ACC_TOKEN_RESP, errorMsg);
            }
            if (kv[0].equals(respKey)) {
                respValue = kv[1];
            }
        }
        return respValue;
    }

    /**
     * Rebuilds the request URL, replacing the host with regSiteURL when isAccDomainName is set,
     * and drops every request parameter whose name contains "code".
     */
    @Override
    public String extractIDPCodeFromReq(HttpServletRequest req, boolean isAccDomainName, boolean isRemoveParams, String regSiteURL) throws Exception 
    {
        // The host switch and the parameter filter below both edit this buffer, whose content
        // comes from URLHelper.
        StringBuffer url = URLHelper.getRequestURL(req);
        
        // subdomain support
        if ( isAccDomainName ) {
        	URL parsedUrl = null;
        	// When the host differs from regSiteURL (ignoring case), only the first textual
        	// occurrence of the host string in the URL is replaced by regSiteURL.
        	parsedUrl = new URL(url.toString());
        	String currDomain = parsedUrl.getHost();
        	if ( !currDomain.equalsIgnoreCase(regSiteURL)){
    			url = url.replace(url.indexOf(currDomain), url.indexOf(currDomain)+currDomain.length(),regSiteURL);
        	}
        }
        // Parameters are copied only when the request has a query string; without one, none are
        // appended.
        if (req.getQueryString() != null) {
            Enumeration params = req.getParameterNames();
            boolean first = true;
            while (params.hasMoreElements()) {
            	String param = (String) params.nextElement();
        		// A case-insensitive substring test drops "code", "Code" and any other name that
        		// contains it, such as "zipcode". With state=s1 and code=c1, only "?state=s1" is
        		// appended. Values are the first value of each parameter, added without encoding.
        		if ( param.toLowerCase().indexOf("code") == -1 ) {
        			if (!first) {
        				url.append("&");
        			}
        			else {
        				url.append("?");
        				first = false;
        			}
        			url.append(param).append("=");
        			url.append(req.getParameter(param));
        		}
            }
        }
        return url.toString(); 
    }


    /**
     * Checks the authorization response for errors and exchanges the authorization code
     * for the access token response of the IDP.
     */
    @Override
    public String evaluateIDPAuthResponse(HttpServletRequest req, String regSiteURL) throws IDPException
    {
        // Turns the provider callback into the raw access token response. Every failure is mapped
        // to an IDPException type: an HTTP protocol error gives OAUTH_INVALID_URL, I/O or JSON
        // errors give OAUTH_INVALID_ACC_TOKEN_RESP, and anything unexpected gives OAUTH_UNKNOWN.
        try 
        {
            String response = null;

            // The provider error is checked first, so a callback that carries both an error and a
            // code fails on the error.
            String error = req.getParameter("error");
            if ((error != null) && (error.length() > 0)) 
            {
                String errorDesc = req.getParameter("error_description");
                String errorMsg = "Invalid OAuth response: error: " + error
                        + " error description: " + errorDesc;
                logger.error("OAuth IDP: " + errorMsg);
                throw new IDPException(OAuthExceptionType.OAUTH_INVALID_RESPONSE, error, errorDesc);
            }

            // make sure we have an authorization code in the request
            String code = req.getParameter("code");
            // A missing or empty code gives OAUTH_NO_CODE and is logged only at warn level.
            if ((code == null) || (code.length() <= 0)) 
            {
                String errorMsg = "MISSING code in the request";
                logger.warn("OAuth IDP: " + errorMsg);
                throw new IDPException(OAuthExceptionType.OAUTH_NO_CODE, errorMsg);
            }
            logger.info("IDP Handler - Code received"); 

            // get the access token from the IDP's Token Request Service using the code
            String tokenURI = m_requestTokenUri;
            NameValuePair[] tokenBody = getIDPRequestTokenBody(code, req, regSiteURL);
            // Uses the raw configured URI; when it is a path, the host configuration set in the
            // constructor supplies scheme, host and port.
            PostMethod method = new PostMethod(tokenURI);
            method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            method.setRequestBody(tokenBody);
            // An error response from the token endpoint arrives as an IDPException and passes
            // unchanged through the rethrow below.
            response = getURLResponseByMETHOD(method);
            logger.info("IDP Handler - Access Token Resp received"); 
            return response;
        }
        catch (HttpException he) 
        {
            String errorMsg = "Invalid token request";
            logger.error("OAuth IDP: " + he.getMessage());
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_URL, errorMsg);
        }
        catch (IOException ie)
        {
            String errorMsg = "Invalid token response";
            logger.error("OAuth IDP: " + ie.getMessage());
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_ACC_TOKEN_RESP, errorMsg);
        }
        catch (JSONException je)
        {
            String errorMsg = "Invalid token response";
            logger.error("OAuth IDP: " + je.getMessage());
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_ACC_TOKEN_RESP, errorMsg);
        }
        catch (IDPException e) 
        {
            throw e;
        } 
        catch (Exception e) 
        {
            String errorMsg = "ERROR retrieving the access token";
            logger.error("OAuth IDP: " + e.getMessage());
            throw new IDPException(OAuthExceptionType.OAUTH_UNKNOWN, errorMsg);
        }
    }

    /*
     * Extracts the access token (and expiry) from the access token response and builds the
     * IDPUserProfile, either from the access token response itself or from the resource service.
     */
    @Override
    public IDPUserProfile getUserProfile(String accessTokenResponse) throws Exception
    {
        // The outer handlers map failures from the resource fetch and parsing. An IDPException
        // from getURLResponseByMETHOD or getRespValue passes through unchanged.
        try
        {
            String userProfileResponse = null;
            String accessToken = null;
            Integer expiresIn = null;

            try
            {
                logger.info("IDP Handler - parsing accessTokenResponse");
                // assumed that response is in JSON format!
                JSONObject resp = new JSONObject(accessTokenResponse);
                accessToken = resp.getString("access_token");
                if ( resp.has("expires_in") ) {
                    try {
                        expiresIn = resp.getInt("expires_in");
                    }
                    catch (JSONException e) {
                        // expires_in can also arrive as a string: " 3600" becomes 3600 after trim.
                        // A non-numeric value throws, and the outer catch switches to pair
                        // parsing. A JSON body that is not in pair form then makes getRespValue
                        // throw IDPException.
                        expiresIn = Integer.parseInt(resp.getString("expires_in").trim());
                    }
                }
            }
            catch (Exception ex)
            {
                logger.info("OAuth IDP: accessToken response is not in JSON format");
                accessToken = getRespValue(accessTokenResponse, "access_token");
                // The pair format is read for "expires", not "expires_in".
                String expires = getRespValue(accessTokenResponse, "expires");
                if (expires != null) {
                    expiresIn = Integer.parseInt(expires.trim());
                }
            }
            if (accessToken == null)
            {
                String errorMsg = "Invalid token response";
                logger.error("OAuth IDP: " + errorMsg + ": no access_token in the response");
                throw new IDPException(OAuthExceptionType.OAUTH_INVALID_ACC_TOKEN_RESP, errorMsg);
            }

            logger.info("IDP Handler - accessToken received"); 
            // With the flag at its default of true, the token response is reused as the profile.
            // Otherwise the resource endpoint is queried with the token parameter named
            // "access_token".
            if (!m_is_userprofile_in_acctoken_resp) 
            {
                userProfileResponse = getUserProfileResponse("access_token", accessToken);
            }
            else
            {
                userProfileResponse = accessTokenResponse;
            }
            IDPUserProfile userProfile = new IDPUserProfile();
            try 
            {
                // A null response means no resource URL is configured; the returned profile then
                // carries only the token and the expiry.
                if ( userProfileResponse != null ) {
                    userProfile = parseUserProfile(userProfileResponse);
                }
                userProfile.setAccessToken(accessToken);
                if ( expiresIn != null ) {
                	userProfile.setExpiresIn(expiresIn);
                }
                return userProfile;
            }
            catch (Throwable ex)
            {
                String errorMsg = "Invalid resource response";
                logger.error("OAuth IDP: " + ex.getMessage());
                throw new IDPException(OAuthExceptionType.OAUTH_INVALID_RESOURCE_RESP, errorMsg);
            }
        }
        catch (HttpException he) 
        {
            String errorMsg = "Invalid resource request";
            logger.error("OAuth IDP: " + he.getMessage());
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_URL, errorMsg);
        }
        catch (IOException ie)
        {
            String errorMsg = "Invalid resource response";
            logger.error("OAuth IDP: " + ie.getMessage());
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_RESOURCE_RESP, errorMsg);
        }
        catch (JSONException je)
        {
            String errorMsg = "Invalid resource response";
            logger.error("OAuth IDP: " + je.getMessage());
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_RESOURCE_RESP, errorMsg);
        }
        catch (IDPException e) 
        {
            throw e;
        } 
        catch (Exception ex) 
        {
            String errorMsg = "ERROR retrieving the resource";
            logger.error("OAuth IDP: " + ex.getMessage());
            throw new IDPException(OAuthExceptionType.OAUTH_UNKNOWN, errorMsg);
        }
    }

    @Override
    public String getUserProfileResponse(String tokenParam, String accessToken) throws Exception 
    {
        // Null when no resource URL is configured; otherwise a GET is sent through the shared
        // client, and error responses throw from getURLResponseByMETHOD.
        String resourceURI = getIDPResourceURI(tokenParam, accessToken);
        if (resourceURI != null)
        {
            GetMethod method = new GetMethod(resourceURI);   
            return getURLResponseByMETHOD(method);
        }

        return null;
    }

    /*
     * Parses the JSON user's parameters into an IDPUserProfile. A name ("first_name", "name" or
     * "displayName") and "email" are mandatory.
     */
    @Override
    public IDPUserProfile parseUserProfile(String userProfileResponse) throws Exception
    {
        // Names are looked up in this order: "first_name", then "name", then "displayName". If
        // none is present, or all of them are JSON null, it throws OAUTH_INVALID_RESOURCE_RESP.
        // "email" is required as well.
        IDPUserProfile userProfile = new IDPUserProfile();;
        // get the ID of the user authenticated by the IDP
        logger.info("IDP Handler - parsing userProfileResponse");
        JSONObject resp = new JSONObject(userProfileResponse);

        String firstNameKey = "first_name";
        String lastNameKey= "last_name";
        if (!resp.isNull(firstNameKey))
        {    
            userProfile.setFirstName(resp.getString(firstNameKey));
            if (!resp.isNull(lastNameKey)) 
            {
                userProfile.setLastName(resp.getString(lastNameKey));
            }    
            else
            { // if user has only one name
                // A single given name is copied into the last name, so both fields are filled.
                userProfile.setLastName(resp.getString(firstNameKey));
            }    
        }
        else if (!resp.isNull("name"))
        {    
            String nameKey = "name";
            // Only the first two space-separated parts are used: "Ana Maria Lopez" gives first
            // name "Ana" and last name "Maria". One part sets both fields to the whole value.
            String[] nameParts = resp.getString(nameKey).split(" ");
            if (nameParts.length >= 2)
            {
                userProfile.setFirstName(nameParts[0]);
                userProfile.setLastName(nameParts[1]);
            }
            else
            { // if user has only one name
                userProfile.setFirstName(resp.getString(nameKey));
                userProfile.setLastName(resp.getString(nameKey));
            }
        }
        else if (!resp.isNull("displayName"))
        {    
            String nameKey = "displayName";
            String[] nameParts = resp.getString(nameKey).split(" ");
            if (nameParts.length >= 2)
            {
                userProfile.setFirstName(nameParts[0]);
                userProfile.setLastName(nameParts[1]);
            }
            else
            { // if user has only one name
                userProfile.setFirstName(resp.getString(nameKey));
                userProfile.setLastName(resp.getString(nameKey));
            }
        }
        else   
        {
            String errorMsg = "Invalid resource response";
            logger.error("OAuth IDP: " + errorMsg + " no name parameter in user_profile");
            throw new IDPException(OAuthExceptionType.OAUTH_INVALID_RESOURCE_RESP, errorMsg);
        }    
        // getString throws JSONException when "email" is missing; getUserProfile wraps that as
        // OAUTH_INVALID_RESOURCE_RESP.
        userProfile.setEmail(resp.getString("email"));
        if (!resp.isNull("picture")) 
        {
            userProfile.setPictureLink(resp.getString("picture"));
        }    
        if (!resp.isNull("countryCode")) 
        {
            userProfile.setLocation(resp.getString("countryCode"));    
        }    
        if (!resp.isNull("group_type")) {
        	userProfile.setGroupType(resp.getString("group_type"));
        }
        else {
        	// Without a "group_type", the profile is treated as a plain user.
        	userProfile.setGroupType(Principal.TYPE_USER);
        }
        if (!resp.isNull("userId")) {
        	// The IDP source is the text after the first '@': "jdoe@corp" gives "corp" and "a@b@c"
        	// gives "b". With no '@', no source is set.
        	String[] userIdParts = resp.getString("userId").split("@");
            if (userIdParts.length >= 2) {
            	userProfile.setIDPSource(userIdParts[1]);
            }
        }
        return userProfile;
    }
}
