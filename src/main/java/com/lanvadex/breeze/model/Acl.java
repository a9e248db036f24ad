/*
 * Info model for PPS_ACLS rows, each holding a parent ACL and an owner principal; validate fills
 * in the owner before a save and onAfterUpdate runs after it.
 */
package com.lanvadex.breeze.model;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ACL row whose parent link is mirrored into the rollup table after every save.
 */
public class Acl extends Info {
		
	static private final Logger logger = LogManager.getLogger(Acl.class);
	
	private static final Fields fields = new Fields("PPS_ACLS");
	public static final String ID = fields.primaryKey("acl-id");
	public static final String PARENT_ID = fields.addId("parent-acl-id");
	public static final String OWNER_PRINCIPAL_ID = fields.addId("owner-principal-id");
	
	@Override
	protected Fields getFields() { return fields; }
	
	public Acl() { }
	
	public Acl(Row row) {
		super(row);
	}
	
	public Acl(Id id) throws StatusException
	{
		set(ID, id);
	}

	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
		try{
			if(ctx.isLoggedIn())
			{
				// The current user becomes the owner only when neither an ID nor an owner is
				// present, so an object that carries an ID or an explicit owner keeps it.
				if (!contains(ID) && !contains(Acl.OWNER_PRINCIPAL_ID)) {
					set(OWNER_PRINCIPAL_ID, ctx.getUser());
				}
			}
		}
		catch (Exception ex)
		{
			// Failures are logged and swallowed, so a missing owner never blocks validation.
			logger.info("Exception thrown", ex);
		}
	}

	@Override
	protected void onAfterUpdate(Context ctx, boolean isDelete) throws Exception {
		// Runs only for inserts and updates; a delete leaves the parent link untouched here.
		if (!isDelete)
			CoreDAL.setParent(ctx, getId(ID), getId(PARENT_ID));
	}
}
