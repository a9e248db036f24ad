/*
 * Models a membership row that links a group to a principal, keyed by both ids together. After
 * Info completes an update, onAfterUpdate passes the same pair of ids to CoreDAL. It removes the
 * membership when the update was a delete and adds it otherwise.
 */
package com.lanvadex.breeze.model;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupMember extends Info
{
	@Override protected Fields getFields() { return fields; }
	
	static private final Logger logger = LogManager.getLogger(GroupMember.class);
	
	public GroupMember() { super(); }
	
	public GroupMember(Row row) { super(row); }
    
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}
    
    @Override
    protected void onAfterUpdate(Context ctx, boolean isDelete) throws Exception
    {
    	// Both branches read GROUP_ID and PRINCIPAL_ID from this object, so both keys must be set
    	// before the update runs.
    	if (isDelete)
    		CoreDAL.deleteGroupMembership(ctx,getId(GROUP_ID),getId(PRINCIPAL_ID));
    	else
    		CoreDAL.addGroupMembership(ctx,getId(GROUP_ID),getId(PRINCIPAL_ID));
    }
	
	private static final Fields fields = new Fields("PPS_GROUP_MEMBERS");
	public static final String GROUP_ID	    = fields.primaryKey("group-id");
	public static final String PRINCIPAL_ID = fields.primaryKey("principal-id");

}
