/*
 * Records an account's terms-of-service state in PPS_ACCOUNT_TOS, keyed by account id, with the
 * version to accept, a due date, the accepted and created dates and a principal id. Constructors
 * either wrap a loaded Row or start a new object from an id, and validate adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;

import java.util.Date;
import java.util.List;

public class AccountTOS 
extends Info 
{
	static private final Fields fields = new Fields("PPS_ACCOUNT_TOS");
	static private final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();
	
	static public final String ID = fields.primaryKey("account-id");
	static public final String PRINCIPAL_ID = fields.addId("principal-id");
	static public final String VERSION_ACCEPTANCE = fields.addString("version-acceptance", 0, 16);
	static public final String DUEDATE_ACCEPTANCE = fields.addDate("duedate-acceptance");
	static public final String DATE_ACCEPTED = fields.addDate("date-accepted");
	static public final String DATE_CREATED = fields.addDate("date-created");
	
	
	public AccountTOS (Row row)
	{
		super(row);
	}
	public AccountTOS (Context ctx, Row row)
	{
		super(ctx, row);
	}
	public AccountTOS ()
	{
		super();
	}
	public AccountTOS (Id id) throws StatusException
	{
		set(ID, id);
	}
	/**
	 * Seeds a new record with only the version and the due date; the principal, accepted date and
	 * created date stay unset until the caller sets them.
	 */
	public AccountTOS(Id id, String version, Date duedateAccept) throws StatusException {
		set(ID, id);
		set(VERSION_ACCEPTANCE, version);
		set(DUEDATE_ACCEPTANCE, duedateAccept);
	}
	@Override
	protected Fields getFields() {
		return fields; 
	}
	@Override
	protected Dictionary.FieldEnums getExtraFields()
	{
		return extra;
	}
	@Override
	protected void validate (Context ctx, List es) throws Exception {
	}
}
