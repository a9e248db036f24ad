package com.lanvadex.airspeed.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * JavaMail authenticator that returns the username and password given at construction whenever a
 * session asks for credentials.
 */
class PasswordAuthenticator extends Authenticator {
	String m_username;
	String m_password;
	
	public PasswordAuthenticator(String username, String password) {
		m_username = username;
		m_password = password;
	}
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(m_username, m_password);
	}
}
