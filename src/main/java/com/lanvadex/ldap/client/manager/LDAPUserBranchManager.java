/*
 * Marks a branch as holding users, which getAllUsers selects by type.
 */
package com.lanvadex.ldap.client.manager;

public class LDAPUserBranchManager extends LDAPBranchManager {

}
