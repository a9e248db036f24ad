/*
 * Describes a token record in PPS_TELEPHONY_TOKENS keyed by transcript-id, linking a sco id to a
 * token string, a ticket value and a creation timestamp registered with addCreated. Only a
 * no-argument constructor is declared, so no field gets a value at construction.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TelephonyToken extends Info {
	
	private static final Logger logger = LogManager.getLogger( TelephonyToken.class );
	
	private static final Fields fields = new Fields( "PPS_TELEPHONY_TOKENS" );

	public static final String TRANSCRIPT_ID = fields.primaryKey( "transcript-id" );
	public static final String SCO_ID = fields.addId( "sco-id" );
	public static final String TOKEN = fields.addString( "token", 1, 2056 );
	public static final String TICKET = fields.addString( "ticket", 1, 15 );
	public static final String DATE_CREATED = fields.addCreated( );
	
	
	
	public TelephonyToken(){
		
	}
	
	@Override
	protected Fields getFields() {
		return fields;
	}

	@Override
	protected void validate(Context ctx, List<StatusException> es) throws Exception {
		
	}

}
