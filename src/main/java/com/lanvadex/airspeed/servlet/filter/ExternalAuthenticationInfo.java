package com.lanvadex.airspeed.servlet.filter;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of an external authentication filter. The filters store it on the request as attribute
 * "XAUTH". The state holds one of the STATE_ constants, but nothing checks the range.
 */
public class ExternalAuthenticationInfo
{
	/**
	 * Don't change.
	 */
	public static final int STATE_IGNORE = -1;

	/**
	 * Don't change.
	 */
	public static final int STATE_INVALID = 0;

	/**
	 * Don't change.
	 */
	public static final int STATE_IN_PROGRESS = 1;

	/**
	 * Don't change.
	 */
	public static final int STATE_EXT_AUTH = 2;

	public static final int STATE_BREEZE_AUTH = 3;


	/**
	 * The external authenticated username.
	 */
	private String m_user;

	/**
	 * The external authentication method.
	 */
	private String m_method;

	/**
	 * The current state of the external authentication filters.
	 */
	private int m_state;

    /**
     * A map of request headers captured by the authentication filter.  There
     * is no setter for it.
     */
    private Map<String, String> m_headers = new HashMap<>();

	protected ExternalAuthenticationInfo(
		String user, String method, int state)
	{
		m_user = user;
		m_method = method;
		m_state = state;
	}

    protected ExternalAuthenticationInfo(
        String user, String method, int state, Map<String, String> headers)
    {
        m_user = user;
        m_method = method;
        m_state = state;
        // Headers are copied into this object's own map, so later changes to the caller's map do
        // not show here. A null map throws NullPointerException.
        m_headers.putAll(headers);
    }

	public void
	setUser(String user)
	{
		m_user = user;
	}

	public void
	setState(int state)
	{
		m_state = state;
	}

	public String
	getUser()
	{
		return m_user;
	}

	public String
	getMethod()
	{
		return m_method;
	}

	public int
	getState()
	{
		return m_state;
	}

    public Map<String, String> getHeaders()
    {
        // Returns the stored map itself rather than a copy, so callers can change the captured
        // headers.
        return m_headers;
    }
}
