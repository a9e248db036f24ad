/*
 * Campaign mappings are modelled with a static Fields registry keyed by mapping-id. It stores a
 * campaign id and alias (addString with 1 and 62), the account id, a description and the disabled
 * field. validate adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;

import java.util.List;

/**
 * Represents a campaign entity.
 */
public class CampaignMap extends Info {

	static private final Fields fields = new Fields("PPS_CAMPAIGNS_MAP");

	/* unique id for this campaign mapping */
	public static final String MAPPING_ID                   					= fields.primaryKey("mapping-id");

	public static final String CAMPAIGN_ID                   					= fields.addString("campaign-id", 1, 62);

	/**
	 * The alias takes the same addString arguments as CAMPAIGN_ID.
	 */
	public static final String CAMPAIGN_ALIAS                   				= fields.addString("campaign-alias", 1, 62);

	public static final String ACCOUNT_ID                   					= fields.addId("account-id");

	public static final String DESCRIPTION                  					= fields.addString("description", 0, 254);

	public static final String DISABLED 						         		= fields.addDisabled();


	public CampaignMap() {}

	public CampaignMap(Row row) { super(row); }

	public CampaignMap(Context ctx, Row row) { super(ctx, row); }

	/**
	 * Sets only MAPPING_ID after the no-argument Info constructor; this constructor is declared to
	 * throw Exception.
	 */
	public CampaignMap(Id mappingId) throws Exception
	{
		super();
		set(MAPPING_ID, mappingId);
	}

	@Override
	protected Fields getFields() { return fields; }

	/* no custom validations */
	@Override
	protected void validate(Context ctx, List es) throws Exception {
	}
}
