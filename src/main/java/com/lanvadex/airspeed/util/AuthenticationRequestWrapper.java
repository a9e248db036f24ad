package com.lanvadex.airspeed.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.io.IOUtils;

/**
 * Keeps the body of a request so that it can be read more than once: the CSRF check reads the
 * XML actions of an API call before the handler parses them again.
 */
public class AuthenticationRequestWrapper extends HttpServletRequestWrapper {

	private final byte[] m_body;

	/**
	 * The whole body is read into memory here, once. A read failure is raised as
	 * AuthenticationException.
	 */
	public AuthenticationRequestWrapper(HttpServletRequest request) throws AuthenticationException {
		super(request);
		try {
			m_body = IOUtils.toByteArray(request.getInputStream());
		} catch (IOException e) {
			throw new AuthenticationException("Unable to read the request body", e);
		}
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Each call starts a new stream at the first byte, so the CSRF check and the handler both
		// see the full body.
		final ByteArrayInputStream in = new ByteArrayInputStream(m_body);
		return new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			// Only blocking reads are supported.
			@Override
			public void setReadListener(ReadListener listener) {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		// When the request names no encoding, UTF-8 is used.
		String enc = getCharacterEncoding();
		return new BufferedReader(new InputStreamReader(getInputStream(), null == enc ? "UTF-8" : enc));
	}
}
