/*
 * Links an ACL to a tag in PPS_ACL_TAGS through the acl-id and tag-id key pair.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/**
 * Tag for ACLs
 */
public class AclTag extends Info 
{
	static private final Fields fields = new Fields("PPS_ACL_TAGS");
	
	static public final String ACL_ID = fields.primaryKey("acl-id");
	static public final String TAG_ID = fields.addKey("tag-id");
	
	public AclTag() {
		super();
	}
	
	public AclTag(Row row)
	{
	    super(row);
	}
	
	public AclTag(Context ctx, Row row)
	{
	    super(ctx, row);
	}		
	
	/**
	 * Sets only the acl id; TAG_ID must also be set before the pair identifies a row.
	 */
	public AclTag(Id aclId) throws Exception
	{
		set(ACL_ID, aclId);
	}
	
	@Override
	protected Fields getFields() {
		return fields;
	}
	@Override
	protected void validate(Context ctx, List<StatusException> es)
			throws Exception {
	}
}
