/*
 * Links an account to a social provider and an event in PPS_IDP_SOCIAL_PROVIDER_DETAILS. The
 * account id is the primary key, and the social and event ids are added as plain ids, then marked
 * as keys in a static block. Only empty and Row constructors exist, so an instance is filled from
 * a Row or through set, and validate adds no errors.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IDPSocialProviderDetails extends Info
{
	@Override protected Fields getFields() { return fields; }
	
	static private final Logger logger = LogManager.getLogger(IDPSocialProviderDetails.class);
	
	public IDPSocialProviderDetails() {super(); }	
	public IDPSocialProviderDetails(Row row) { super(row); }
	@Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

	private static final Fields fields = new Fields("PPS_IDP_SOCIAL_PROVIDER_DETAILS");
	public static final String ACCOUNT_ID		= fields.primaryKey("account-id");
	public static final String SOCIAL_ID	   	= fields.addId("social-id");
	public static final String EVENT_ID  		= fields.addId("event-id");
	
	public static final int PER_ACCOUNT_SETTING = -1;
    
	static{
		// Follows the addId calls for SOCIAL_ID and EVENT_ID because static code runs in textual
		// order; moved above them, it would pass a null name to setKey.
		fields.setKey(SOCIAL_ID);		
		fields.setKey(EVENT_ID); // social id and event id are keys here
	}
}
