package com.adobe.connect.campaign;

import com.adobe.connect.dal.CampaignDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Campaign mappings of an account: a campaign id and the alias shown for it in reports.
 */
public class CampaignManager {

	/**
	 * Campaign id to alias for the account's enabled mappings; null ids means every mapping.
	 */
	public static HashMap<String, String> getCampaignsAlias(Context ctx, String[] campaignIds, Id accountId) throws Exception {
		HashMap<String, String> aliases = new HashMap<String, String>();
		// CampaignDAL may return null; the caller then gets an empty map, never null.
		Rows rows = CampaignDAL.getCampaignsAlias(ctx, campaignIds, accountId);
		if (rows == null)
			return aliases;
		for (Iterator<Row> i = rows.iterator(); i.hasNext();) {
			Row row = i.next();
			String alias = row.getString("campaign-alias");
			// Null or empty aliases are left out, so a missing key means no alias. A repeated
			// campaign id keeps the alias of the last row read.
			if (alias != null && alias.length() > 0)
				aliases.put(row.getString("campaign-id"), alias);
		}
		return aliases;
	}
}
