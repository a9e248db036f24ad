/*
 * Maps one row of PPS_ACCOUNT_SHARED_SECRET, keyed by account id, to an Info object holding a
 * single secret string. The field list is built once in a static Fields instance and returned by
 * getFields. validate adds no checks, so any value the caller sets reaches the save path
 * unchanged.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountSharedSecret 
extends Info
{
	static private final Logger logger = LogManager.getLogger(AccountSharedSecret.class);
	
	private static final Info.Fields fields = new Info.Fields("PPS_ACCOUNT_SHARED_SECRET");
	public static final String ID = fields.primaryKey("account-id");
	public static final String SHARED_SECRET = fields.addSensitiveString("shared-secret", 0, 64);
	
	
	@Override
	protected Fields getFields() { return fields; }
	
	public AccountSharedSecret()
	{
	}
	
	public AccountSharedSecret(Row row)
	{
		super(row);	
	}	
	public AccountSharedSecret(Id id) throws StatusException
	{
		set(ID, id);
	}
	
	@Override
	protected void validate(Context ctx, List<StatusException> es)
			throws Exception {
	}
	
}
