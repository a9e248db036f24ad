package com.lanvadex.breeze.ldap.auth;

import java.util.List;
import java.util.Map;

/**
 * What a directory login found out about a user: names, email and mapped fields, the groups to
 * enrol a new account in, and how the login went.
 */
public class UserInfo {
    public String m_firstName;
    public String m_lastName;
    public String m_email;
    public String m_login;
    public Map<String, String> m_customFields;
    public List<String> m_initialGroups;
    /**
     * All fields are public and can be changed after construction.
     */
    public boolean m_blnEnroleOnce;
    public String m_userType;
    public boolean m_successfulLogin;
    public boolean m_fallBack;
    public boolean m_firstTimeLogin;
    public String m_userDN;
    public boolean m_accountShouldBeCreated;

    /**
     * Nothing is checked, and the map and list are stored by reference, not copied.
     */
    public UserInfo(String firstName, String lastName, String email, String login, Map<String, String> customFields,
            List<String> initialGroups, boolean blnEnroleOnce, String userType, boolean successfulLogin, boolean fallBack,
            boolean firstTimeLogin, String userDN, boolean accountShouldBeCreated) {
        m_firstName = firstName;
        m_lastName = lastName;
        m_email = email;
        m_login = login;
        m_customFields = customFields;
        m_initialGroups = initialGroups;
        m_blnEnroleOnce = blnEnroleOnce;
        m_userType = userType;
        m_successfulLogin = successfulLogin;
        m_fallBack = fallBack;
        m_firstTimeLogin = firstTimeLogin;
        m_userDN = userDN;
        m_accountShouldBeCreated = accountShouldBeCreated;
    }

    public String toString() {
        // Custom fields, groups, DN and login flags are left out of the text.
        return "login: " + m_login + ", last, first / email = " + m_lastName + ", " + m_firstName + " / " + m_email
                + ", type: " + m_userType;
    }
}
