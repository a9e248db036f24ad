/*
 * Sets the contract for an identity provider: build the auth URL with a callback and state,
 * evaluate the returned code, fetch and parse the user profile, and pull the code from a GET or
 * POST request.
 */
package com.adobe.connect.idp;

import javax.servlet.http.HttpServletRequest;

public interface IDP {
	public static enum HTTP_REQUEST_TYPE {POST, GET};
	/**
	 * IDPFactory builds an implementation only when the stored type equals this value.
	 */
	public static final String SupportedTypes = "oauth";
	public static final String IMS_IDP_MACRO="$idp";
	
	public String getIDPAuthURL(HttpServletRequest req, String callbackURL, String state) throws Exception;
	public String evaluateIDPAuthResponse(HttpServletRequest req, String authCode) throws IDPException;
	public IDPUserProfile getUserProfile(String userProfileUri) 
			throws Exception;
	public String getUserProfileResponse(String userProfileUri,
			String accessToken) throws Exception;
	public IDPUserProfile parseUserProfile(String userProfileResponseBody) 
			throws Exception;
	public String extractIDPCodeFromReq(final HttpServletRequest request,
			boolean allowGetType, boolean allowPostType, final String IDPCode) throws Exception;
	public String getIDPDomain() throws Exception;
	public String getIDPErrorLandingPage() throws Exception;
	public boolean isEndIDPProvider() throws Exception;
	
}
