/*
 * Plain mutable carrier of five values, with a getter and setter for each and no checks on any of
 * them. The values are principal, group and account ids, a group type string and an isAdd flag.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Id;

public class NamedWebinarLicenseUpdate {

	private Id groupId;
	private Id principalId;
	private String groupType;
	private boolean isAdd;
	private Id accountId;
	
	/**
	 * The argument order differs from the field order: principal comes first, then group, account,
	 * group type and isAdd. Swapped ids therefore compile without error.
	 */
	public NamedWebinarLicenseUpdate(Id principalId, Id groupId, Id accountId, String groupType,boolean isAdd)
	{
		this.groupId = groupId;
		this.principalId = principalId;
		this.isAdd = isAdd;
		this.accountId = accountId;
		this.groupType = groupType;
	}

	public Id getGroupId()
	{
		return groupId;
	}

	public void setGroupId(Id groupId)
	{
		this.groupId = groupId;
	}

	public Id getPrincipalId()
	{
		return principalId;
	}

	public void setPrincipalId(Id principalId)
	{
		this.principalId = principalId;
	}

	public String getGroupType()
	{
		return groupType;
	}

	public void setGroupType(String groupType)
	{
		this.groupType = groupType;
	}

	public boolean isAdd()
	{
		return isAdd;
	}

	public void setAdd(boolean isAdd)
	{
		this.isAdd = isAdd;
	}

	public Id getAccountId() {
		return accountId;
	}

	public void setAccountId(Id accountId) {
		this.accountId = accountId;
	}
	
}
