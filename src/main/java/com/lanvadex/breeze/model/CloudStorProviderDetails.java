package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/**
 * Links an account to a cloud storage provider.
 */
public class CloudStorProviderDetails extends Info
{
	/**
	 * Column metadata for PPS_CLOUD_STOR_PROVIDER_DETAILS.
	 */
	static private final Fields fields = new Fields("PPS_CLOUD_STOR_PROVIDER_DETAILS");

	public static final String ACCOUNT_ID 				= fields.primaryKey("account-id");

	/* the provider id that corresponds with the account */
	public static final String CLOUD_STOR_PROVIDER_ID 	= fields.addId("cloud-stor-provider-id");

	/* the provider id is part of the key */
	static {fields.setKey(CLOUD_STOR_PROVIDER_ID);}


	@Override
	protected Fields getFields() { return fields; }

	public CloudStorProviderDetails() {}

	public CloudStorProviderDetails(Row row){ super(row); }

	@Override
	protected void validate(Context ctx, List<StatusException> es) throws Exception {
	}

}
