/*
 * Contract for checking a login and password and returning user information.
 */
package com.lanvadex.breeze.ldap.auth;

public interface Authenticator {
    public UserInfo authenticate(String login, String password);
}
