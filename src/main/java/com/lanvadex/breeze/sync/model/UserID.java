/*
 * Principal ID whose type is always USER, for target user identifiers.
 */
package com.lanvadex.breeze.sync.model;

public class UserID extends PrincipalID
{
	public UserID(String id)
	{
		super(id);
	}

	public PrincipalType getType()
	{
		return PrincipalType.USER;
	}
}
