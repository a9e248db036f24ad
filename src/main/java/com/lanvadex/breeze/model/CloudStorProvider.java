/*
 * Cloud storage providers are modelled with a static Fields registry keyed by provider id. It
 * holds the provider name, an app key, a secret key, the provider URL and the created, modified
 * and disabled fields. The static block marks both keys HIDDEN and the name KEY; validate adds no
 * checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/**
 * Contains provider data.
 */

public class CloudStorProvider extends Info
{
	static private final Fields fields = new Fields("PPS_CLOUD_STOR_PROVIDERS");

	public static final String CLOUD_STOR_PROVIDER_ID 	= fields.primaryKey("cloud-stor-provider-id");
	public static final String CLOUD_STOR_PROVIDER_NAME = fields.addString("cloud-stor-provider-name", 1, 30);
	/**
	 * The app and secret keys go through addSensitiveString rather than addString, each with 1 and
	 * 30 as arguments.
	 */
	public static final String CLOUD_STOR_APP_KEY 		= fields.addSensitiveString("cloud-stor-app-key", 1, 30);
	public static final String CLOUD_STOR_SECRET_KEY 	= fields.addSensitiveString("cloud-stor-secret-key", 1, 30);
	public static final String CLOUD_STOR_PROVIDER_URL 	= fields.addString("cloud-stor-provider-url", 1, 60);
	public static final String CLOUD_STOR_CREATED 		= fields.addCreated();
	public static final String CLOUD_STOR_MODIFIED 	= fields.addModified();
	public static final String CLOUD_STOR_DISABLED 	= fields.addDisabled();

	static {
		// Placed after the constants so the field names are assigned before lookup; the name gets
		// KEY in addition to the provider id primary key.
		fields.fields.get(CLOUD_STOR_APP_KEY).special		= Info.Field.HIDDEN;
		fields.fields.get(CLOUD_STOR_SECRET_KEY).special		= Info.Field.HIDDEN;
		fields.fields.get(CLOUD_STOR_PROVIDER_NAME).special	= Info.Field.KEY;
	}


	public CloudStorProvider() {}

	public CloudStorProvider(Row row) { super(row); }

	@Override
	protected Fields getFields() { return fields; }

	@Override
	protected void validate(Context ctx, List<StatusException> es) throws Exception {}
}
