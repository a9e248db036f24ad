package com.adobe.connect.idp;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class IDPResponseUtil {

    public static final String IDP_USER_PROFILE_QUERY_KEY= "idp-data";
    public static final String EVENT_SSO_COOKIE_NAME = "BREEZESSOEVENT";
    public static String addIDPUserProfileToURL(String uri, IDPUserProfile userProfile) throws UnsupportedEncodingException
    {
        // Standard fields mapper, encoded as URL-safe Base64
        JSONObject idpData = IDPUserProfile.StandardFieldsAdapter.createJsonObject(userProfile);
        // commons-codec URL-safe Base64 uses '-' and '_' and omits padding, so the value needs no
        // further escaping in a query string.
        String idpDataBase64 = new String( Base64.encodeBase64URLSafe(idpData.toString().getBytes("UTF-8")));
        return appendToUrl(uri, IDP_USER_PROFILE_QUERY_KEY, idpDataBase64);
    }
    
    private static String appendToUrl(String uri, String paramName, String paramVal)
    {
        String urlWithParam = uri;
        int hashIndex = uri.indexOf('#');
        int questionMarkIndex = uri.indexOf('?');
        // The new parameter is always placed first in the query, and the value is not encoded
        // here. For example, "a" gives "a?k=v", "a#f" gives "a?k=v#f", and "a?x=1" gives
        // "a?k=v&x=1".
        if( (hashIndex < 0) && (questionMarkIndex<0) )
        {
            // Add param at the end as there is neither a hash nor a query in the url.
            urlWithParam += "?"+paramName+"="+paramVal;
        }
        else if ( (hashIndex >= 0) && ((questionMarkIndex<0) ||(hashIndex<questionMarkIndex)) )
        {
            // add param before hash as either no query param is present or query param occurs after hash position.
            urlWithParam = uri.substring(0, hashIndex) + "?" + paramName + "=" + paramVal + uri.substring(hashIndex);
        }
        else
        {
            // add param after query param opening as query param is present and hash either occurs later or is absent.
            urlWithParam = uri.substring(0, questionMarkIndex+1) + paramName + "=" + paramVal + "&" + uri.substring(questionMarkIndex+1); 
        }
        return urlWithParam;
    }
    
    public static String removeParameterFromURL(String uri, String parameterKey) {
        // Only the first match is removed, with "?key=" tried before "&key=". The leading '?' or
        // '&' is kept. For example, "a?k=1&x=2" gives "a?x=2".
        int startIndex = uri.indexOf("?" + parameterKey + "=");
        startIndex = (startIndex == -1) ? uri.indexOf("&" + parameterKey + "=") : startIndex;
        
        if (startIndex != -1) {
            int endIndex = uri.indexOf('&', startIndex + 1);
            // The end is searched only after the match, so any fragment that follows is kept.
            int hashIndex = uri.indexOf('#', startIndex + 1);
            if (endIndex == -1 || (hashIndex != -1 && hashIndex < endIndex)) {
                endIndex = (hashIndex != -1) ? hashIndex : uri.length();
            }
            else {
                // Also removes the '&' that follows the value.
                endIndex++;
            }
            
            StringBuffer pathBuf = new StringBuffer(uri.toString());
            StringBuffer updatedPathBuf = pathBuf.delete(startIndex + 1, endIndex);
            uri = updatedPathBuf.toString();
        }
        return uri;
    }

    public static String addParameterToURI(String uri, String parameterKey,
            String parameterValue) {
        return appendToUrl(uri, parameterKey, parameterValue);
    }
}
