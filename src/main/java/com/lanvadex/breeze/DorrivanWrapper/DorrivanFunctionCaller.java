package com.lanvadex.breeze.DorrivanWrapper;

import com.lanvadex.airspeed.StatusException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calls one method of the web-analytics service's JSON API: POSTs the JSON parameters to
 * endpoint?method=NAME, signed for the user with a WSSE UsernameToken built from the shared secret,
 * and returns the response body.
 */
public class DorrivanFunctionCaller
{
    private static final Logger logger = LogManager.getLogger(DorrivanFunctionCaller.class);
    private static final SecureRandom random = new SecureRandom();

    private final String m_userName;
    private final String m_sharedSecret;
    private final String m_endPoint;

    public DorrivanFunctionCaller(String userName, String sharedSecret, String endPoint)
    {
        m_userName = userName;
        m_sharedSecret = sharedSecret;
        m_endPoint = endPoint;
    }

    /**
     * A 401 reply means the credentials are no longer accepted and raises PasswordExpired; any other
     * failure is an IOException.
     */
    public String callMethod(String method, String jsonParams) throws IOException, StatusException
    {
        // The method name is URL-encoded so dots and other characters reach the service intact.
        HttpURLConnection conn = (HttpURLConnection) new URL(m_endPoint + "?method=" + URLEncoder.encode(method, "UTF-8")).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // The header is built anew for each call, since its nonce and time must be fresh every
        // time.
        conn.setRequestProperty("X-WSSE", getWSSEHeader());
        try (OutputStream out = conn.getOutputStream())
        {
            out.write(jsonParams.getBytes(StandardCharsets.UTF_8));
        }

        int code = conn.getResponseCode();
        // Checked before the general error case so expired credentials raise their own status.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            throw new StatusException.NoAccess.PasswordExpired(null, m_userName);
        }
        if (code >= 400)
        {
            InputStream err = conn.getErrorStream();
            // The error body, possibly empty, is logged and carried in the exception.
            String body = (err == null) ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
            logger.error("DorrivanFunctionCaller.callMethod:: " + method + " returned HTTP " + code + ": " + body);
            throw new IOException("HTTP " + code + " calling " + method + ": " + body);
        }
        try (InputStream in = conn.getInputStream())
        {
            // The reply is taken as UTF-8 text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // X-WSSE: UsernameToken with PasswordDigest = Base64(SHA-1(nonce + created + secret)).
    private String getWSSEHeader() throws IOException
    {
        byte[] nonceBytes = new byte[16];
        random.nextBytes(nonceBytes);
        // BigInteger drops leading zeros, so the hex nonce can be shorter than 32 digits. The same
        // text feeds the digest and the Nonce field, so they stay consistent.
        String nonce = new java.math.BigInteger(1, nonceBytes).toString(16);
        // SimpleDateFormat is not thread-safe, so each call makes its own. Created is UTC with
        // seconds precision.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = iso.format(new Date());
        try
        {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // Order matters: the service recomputes the digest from nonce, then created, then
            // secret.
            String digest = Base64.getEncoder().encodeToString(sha1.digest((nonce + created + m_sharedSecret).getBytes(StandardCharsets.UTF_8)));
            return "UsernameToken Username=\"" + m_userName + "\", PasswordDigest=\"" + digest + "\", Nonce=\""
                    + Base64.getEncoder().encodeToString(nonce.getBytes(StandardCharsets.UTF_8)) + "\", Created=\"" + created + "\"";
        }
        catch (NoSuchAlgorithmException e)
        {
            // SHA-1 is a required algorithm on every Java platform, so this is not expected to
            // happen.
            throw new IOException(e);
        }
    }
}
