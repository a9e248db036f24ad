/*
 * Checked exception for SAML failures, built from a message, a message with a cause, or a cause
 * alone.
 */
package com.lanvadex.okta.client;

public class SAMLException extends Exception {

	private static final long serialVersionUID = -4190176773559991188L;

	public SAMLException(String reason) {
		super(reason);
	}

	public SAMLException(String reason, Throwable cause) {
		super(reason, cause);
	}

	/**
	 * The message becomes the cause's toString, or null when the cause is null.
	 */
	public SAMLException(Throwable cause) {
		super(cause);
	}

}
