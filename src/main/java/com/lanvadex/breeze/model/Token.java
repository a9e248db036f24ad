/*
 * Holds a single CSRF token string in the OWASP_CSRF field set, registered through
 * addSensitiveString with bounds 1 and 40; only the implicit default constructor exists.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class Token extends Info {
	
	private static final Fields fields = new Fields( "OWASP_CSRF" );
	
    public static final String OWASP_CSRFTOKEN = fields.addSensitiveString( "token", 1, 40 );
    
	@Override
	protected Fields getFields() {
		return fields;
	}

	@Override
	protected void validate(Context ctx, List<StatusException> es) throws Exception {
		return;
	}

}
