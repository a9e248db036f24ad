/*
 * Links a tracking id to an event id, a participant id and an idp-source string with bounds 1 and
 * 30. No constructors are declared, so only the implicit empty one exists.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class SocialTracking extends Info {

    // ----------------------------------------------------------------------

    private static final Fields fields = new Fields("PPS_SOCIAL_TRACKING");

    public  static final String  ID               = fields.primaryKey("id");
    public  static final String  EVENT_ID        = fields.addId("event-id");
    public  static final String  PARTICIPATNT_ID= fields.addId("participant-id");
    public  static final String  IDP_SOURCE        = fields.addString("idp-source",1,30); 

    @Override protected Fields getFields() { return fields; }

    /**
     * Empty body: es is left untouched and nothing is thrown.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws java.lang.Exception {
    	
    }

}
