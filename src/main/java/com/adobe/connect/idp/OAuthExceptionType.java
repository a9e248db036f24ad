package com.adobe.connect.idp;

/**
 * IDP Exceptions types.
 * 
 */
public enum OAuthExceptionType implements IDPExceptionType {
    /** The configuration is invalid. */
    OAUTH_INVALID_CONFIG,
    /** The domain name of user is invalid. */
    OAUTH_INVALID_DOMAIN,
    /** The name of user is invalid. */
    OAUTH_INVALID_NAME,
    /** The code (OAuth) is invalid. */
    OAUTH_NO_CODE,
    /** The response (OAuth) is invalid. */
    OAUTH_INVALID_RESPONSE,
    /** The access token retrieval response is invalid. */
    OAUTH_INVALID_ACC_TOKEN_RESP,
    /** The resource (IDP data, such as user information) retrieval response is invalid. */
    OAUTH_INVALID_RESOURCE_RESP,
    /** The URL of provider like ( AUTHZ, ACCESS TOKEN, and RESOURCE ) is invalid. */
    OAUTH_INVALID_URL,
    /** The IDP user type is invalid. */
    OAUTH_INVALID_USER,
    /** Unknown exception occurred. */
    OAUTH_UNKNOWN;

    /**
     * @return OAuth type code
     */
    public String getTypeCode() {
        // OAUTH_INVALID_USER and OAUTH_UNKNOWN each have their own string; every other constant
        // also maps to a distinct code, and the default branch only runs for a constant added
        // without a case here.
        switch (this) {
            case OAUTH_INVALID_CONFIG:
                return "oauth-invalid-configuration";
            case OAUTH_INVALID_DOMAIN:
                return "oauth-invalid-domain-name";
            case OAUTH_NO_CODE:
                return "oauth-no-code";
            case OAUTH_INVALID_RESPONSE:
                return "oauth-invalid-response";
            case OAUTH_INVALID_URL:
                return "oauth-invalid-url";
            case OAUTH_INVALID_ACC_TOKEN_RESP:
                return "oauth-invalid-acc-token-response";
            case OAUTH_INVALID_RESOURCE_RESP:
                return "oauth-invalid-resource-response";
            case OAUTH_INVALID_NAME:
                return "oauth-invalid-name";
            case OAUTH_INVALID_USER:
                return "oauth-invalid-user";
            case OAUTH_UNKNOWN:
                return "oauth-error-unknown";
            // Falls back to the unknown code so a new constant still yields a string instead of
            // failing to compile or returning null.
            default:
                return "oauth-error-unknown";
        }
    }

    /**
     * @return OAuth type
     */
    public OAuthExceptionType getType() {
        // Returns the constant itself, so callers holding only the IDPExceptionType interface can
        // recover the concrete enum.
        return this;
    }
}
