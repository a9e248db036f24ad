/*
 * Contract for checking a username and password; both shown implementations return the bound DN.
 */
package com.lanvadex.ldap.client.authentication;

public interface AuthenticationModel
{
	public abstract String authenticate(String username, String password) throws AuthenticationException;
}
