/*
 * Reads campaign mappings for an account. It can return every enabled mapping under a caller
 * filter, the aliases for a chosen set of campaign ids, or the registration count per mapping for
 * an event. Each method builds one statement on the Context, binds parameters by position and
 * returns the resulting Rows.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.AssetInteraction;

public class CampaignDAL
{
    public static Rows getCampaignMapList(Context ctx, Filter filter) throws Exception
    {
        Id accountId = ctx.getAccount(); 
        Statement ps = ctx.prepareStatement("SELECT "
                + "MAPPING_ID, CAMPAIGN_ID, CAMPAIGN_ALIAS,"
                + " DESCRIPTION "                                    
                + " FROM PPS_CAMPAIGNS_MAP "
                + " WHERE ACCOUNT_ID =  ? "
                + " AND DISABLED is NULL ", filter);
        ps.setId(1, accountId);
        
        return ps.getRows();
     }
    
    public static Rows getCampaignsAlias(Context ctx, String[] campaignIds, Id accountId) throws Exception
	{
		StringBuilder queryString = new StringBuilder(
			"SELECT CAMPAIGN_ID, CAMPAIGN_ALIAS "
			+ " FROM PPS_CAMPAIGNS_MAP "
			+ " WHERE ACCOUNT_ID =  ? "
			+ " AND DISABLED is NULL ");
		
		// A null array puts no limit on campaigns and returns every enabled alias of the account.
		// An empty array returns null without running a query.
		if(campaignIds != null) {
			if(campaignIds.length == 0) {
				return null;
			} else {
				queryString.append(" AND CAMPAIGN_ID IN ( ");
				for (int i = 0; i < campaignIds.length; i++) {
					queryString.append("?, ");
				}
				// drop the trailing comma
				queryString.deleteCharAt(queryString.length() - 2);
				// With two ids the clause goes from "IN ( ?, ?, " to "IN ( ?, ? " before closing.
				// The comma sits two characters from the end because each placeholder is followed
				// by a space.
				queryString.append(") ");
			}
		}
		Statement ps = ctx.prepareStatement(queryString.toString());
		
		int index = 1;
		
		ps.setId(index++, accountId);
		
		// Campaign ids bind after the account id, in array order, matching the placeholders added
		// above.
		if(campaignIds != null && campaignIds.length > 0) {
			for (String campaign : campaignIds) {
				ps.setString(index++, campaign);
			}
		}
		
		return ps.getRows();
	}

	/**
	 * Counts, per mapping, this event's transcript detail rows whose interaction is of the
	 * tracking type and whose response equals a mapped campaign id. Mappings with no matching rows
	 * get no row at all.
	 */
	public static Rows getCampaignRegistrationCount(Context ctx, Id eventScoId) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT mapIdList.MAPPING_ID, COUNT(*) AS REGISTRATION_COUNT "
				+ " FROM (SELECT c.MAPPING_ID "
				+ " FROM PPS_TRANSCRIPTS t, PPS_TRANSCRIPT_DETAILS td, PPS_ASSET_INTERACTIONS at, PPS_CAMPAIGNS_MAP c "
				+ " WHERE t.SCO_ID = ? AND t.TRANSCRIPT_ID = td.TRANSCRIPT_ID"
				+ " AND at.INTERACTION_TYPE= ? and td.INTERACTION_ID = at.INTERACTION_ID"
				+ " AND c.CAMPAIGN_ID = td.RESPONSE) AS mapIdList "
				+ " GROUP BY mapIdList.MAPPING_ID");
		
		ps.setId(1, eventScoId);
		ps.setLong(2, AssetInteraction.TYPE_TRACKING_ID);
		
		return ps.getRows();
	}
}
