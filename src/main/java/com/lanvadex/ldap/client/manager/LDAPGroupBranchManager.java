/*
 * Marks a branch as holding groups, which getAllGroups selects by type.
 */
package com.lanvadex.ldap.client.manager;

public class LDAPGroupBranchManager extends LDAPBranchManager {

}
