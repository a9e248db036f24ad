/*
 * Asset host records are modelled with a static Fields registry holding the asset-id primary key,
 * a host-id subkey and a one-character status. The status enum ties each stored character to a
 * name string, and getFields returns the shared registry to Info.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssetHost extends Info
{
	static final private Logger logger = LogManager.getLogger(AssetHost.class);

	static private final Fields fields = new Fields("PPS_ASSET_HOSTS");
	@Override
	protected Fields getFields() { return fields; }

	public static final String ID					= fields.primaryKey("asset-id");

	public static final String HOST_ID				= fields.addSubkey("host-id");

	public static final String STATUS				= fields.addChar("status");
	public static final Enum ENUM_STATUS			= fields.addEnum(ID, STATUS);
	public static final String STATUS_READY			= ENUM_STATUS.add('R', "asset-host-ready");
	public static final String STATUS_PENDING		= ENUM_STATUS.add('P', "asset-host-pending");
	public static final String STATUS_DELETED		= ENUM_STATUS.add('X', "asset-host-deleted");
	public static final String STATUS_INVALIDATE	= ENUM_STATUS.add('I', "asset-host-invalidated");
	public static final String STATUS_WORKING		= ENUM_STATUS.add('W', "asset-host-working");


	/* default constructor for use by reflection */
	public AssetHost() {}
	public AssetHost(Row row)               { super(row); }
	public AssetHost(Id id) throws StatusException { set(ID, id); }


	/* no custom validations */
	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}
}
