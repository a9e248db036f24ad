/*
 * Describes one dial-in step for a provider. The provider id is the primary key, and the static
 * block marks SEQUENCE_NUMBER as SUBKEY. Each step carries a field id, an optional name, a value
 * and a step type labelled by ENUM_STEP_TYPE. The two full constructors fill these through set,
 * and the longer one also sets NAME.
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

public class TeleDialInInfo extends Info {

    static private final Logger logger = LogManager.getLogger(TeleDialInInfo.class);

    private static final Fields fields = new Fields("PPS_TELE_PROVIDER_DIAL_IN_INFO");

    public static final String PROVIDER_ID        = fields.primaryKey("provider-id");
    /**
     * Plain addLong here, turned into a subkey by the static block below.
     */
    public static final String SEQUENCE_NUMBER    = fields.addLong("sequence-number");
    public static final String FIELD_ID           = fields.addId("field-id");
    public static final String NAME               = fields.addString("name",0,64);
    public static final String VALUE              = fields.addString("value",0,256);
    public static final String STEP_TYPE          = fields.addLong("step-type");

    /**
     * Codes 0, 1 and 2 label conf-num, dtmf and delay.
     */
    public static final Enum ENUM_STEP_TYPE = fields.addEnum(STEP_TYPE);
    public static final String TYPE_CONF_NUM   = ENUM_STEP_TYPE.add( 0, "conf-num");
    public static final String TYPE_DTMF   = ENUM_STEP_TYPE.add( 1, "dtmf");
    public static final String TYPE_DELAY   = ENUM_STEP_TYPE.add( 2, "delay");

    static {
    	fields.fields.get(SEQUENCE_NUMBER).special = Info.Field.SUBKEY;
    }
    
    @Override protected Fields getFields() { return fields; }
   

    // ----------------------------------------------------------------------
    // construction

    public TeleDialInInfo() {}
    public TeleDialInInfo(Context ctx, Row row){ super(ctx, row);}
    public TeleDialInInfo(Row row){ super(row); }

    public TeleDialInInfo(Id providerId) throws StatusException {
        set(PROVIDER_ID,providerId);
    }

    /**
     * type is a String, the same kind of value the TYPE_ constants hold, and it is set on the long
     * STEP_TYPE field; NAME is left unset.
     */
    public TeleDialInInfo(Id providerId,long sequenceNumber, final Id fieldId, final String value,String type) throws StatusException 
    {
    	set(PROVIDER_ID,providerId);
        set(SEQUENCE_NUMBER,sequenceNumber);
        set(FIELD_ID,fieldId);
        set(VALUE,value);
        set(STEP_TYPE,type);
    }
    
    /**
     * Same as the five-argument constructor plus NAME, which it sets before FIELD_ID.
     */
    public TeleDialInInfo(Id providerId,long sequenceNumber,final Id fieldId,final String value,String type,final String name) throws StatusException 
    {
    	set(PROVIDER_ID,providerId);
        set(SEQUENCE_NUMBER,sequenceNumber);
        set(NAME,name);
        set(FIELD_ID,fieldId);
        set(VALUE,value);
        set(STEP_TYPE,type);
    }
    // ----------------------------------------------------------------------
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

}
