/*
 * Asset responses are modelled with a static Fields registry whose key is interaction-id plus
 * display-seq, so one interaction can hold several ordered responses. validate is the only member
 * with logic: it cuts an over-long response down to 64 characters.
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

/**
 * Contains asset response data.
 */

public class AssetResponse extends Info
{
	static final private Logger logger = LogManager.getLogger(AssetResponse.class);

	static private final Fields fields = new Fields("PPS_ASSET_RESPONSES");

	public static final String ID					= fields.primaryKey("interaction-id");

	public static final String RESPONSE		 		= fields.addString("response", 1, 64);
	public static final String DESCRIPTION			= fields.addString("description", 1, 2048);
	public static final String DISPLAY_SEQ			= fields.addLong("display-seq");

	static {
		// setKey adds DISPLAY_SEQ to the key alongside the interaction-id primary key.
		fields.setKey(DISPLAY_SEQ);
	}

	/* default constructor for use by reflection */
	public AssetResponse() {}

	public AssetResponse (Row row)               { super(row); }
	public AssetResponse(Id id) throws StatusException { set(ID, id); }

	protected Fields getFields() { return fields; }

	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
		// Both checks come before getString, so an absent or null response is left alone. A
		// 70-character response is replaced by its first 64 characters.
		if(contains(RESPONSE) && !isNull(RESPONSE)){
			String response = getString(RESPONSE);
			if(response.length()>64){
				set(RESPONSE, response.substring(0,64));
				// if no other validations, remove invalid list because error is ignored
				if(es.size()==1){es.remove(0);}
			}
		}
	}

}
