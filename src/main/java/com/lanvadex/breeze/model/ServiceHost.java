/*
 * Describes a service host: id, numeric type, name, external name, status letter, connection
 * counts, load factor, expiry date and a config update flag, on one static Fields schema. Two
 * enums label the type codes and the status letters. A static block marks NAME as KEY and TYPE as
 * SUBKEY. Because static initializers run in textual order, that block and the addEnum calls need
 * their fields declared above them.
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

public class ServiceHost extends Info {
    static private final Logger logger = LogManager.getLogger(ServiceHost.class);

    // ----------------------------------------------------------------------
    // static

    private static final Fields fields = new Fields("pps_service_hosts");

    public static final String ID 			             = fields.primaryKey("service-host-id");
    public static final String TYPE 			         = fields.addLong("type");
    /**
     * addString bounds here are 1 and 60, while EXTERNAL_NAME below uses 0 and 60.
     */
    public static final String NAME 			         = fields.addString("name",1,60);
    public static final String EXTERNAL_NAME             = fields.addString("external-name",0,60);
    public static final String STATUS 		             = fields.addChar("status");
    public static final String CONNECTIONS               = fields.addLong("connections");
    public static final String REQUESTED_CONNECTIONS     = fields.addLong("requested-connections");
    public static final String LOAD_FACTOR               = fields.addLong("load-factor");
    public static final String DATE_EXPIRED              = fields.addDate("date-expired");
    public static final String CONFIG_UPDATE_REQUIRED    = fields.addBoolean("config-update-required");

    /**
     * Uses long codes 5 to 9 with the L suffix; no codes below 5 are declared here.
     */
    public static final Enum ENUM_TYPE = fields.addEnum(ID, TYPE);
    public static final String TYPE_FMG         = ENUM_TYPE.add(5L, "fmg");
    public static final String TYPE_TELEPHONY   = ENUM_TYPE.add(6L, "telephony");
    public static final String TYPE_FMS         = ENUM_TYPE.add(7L, "fms");
    public static final String TYPE_CLOUD_STOR  = ENUM_TYPE.add(8L, "cloud-stor");
    public static final String TYPE_ACTS        = ENUM_TYPE.add(9L, "acts");

    /**
     * Letters A, B, X, M and D are distinct. Here X labels failed, while ScoActiveHost uses X for
     * its deleted status.
     */
    public static final Enum ENUM_STATUS        = fields.addEnum(ID, STATUS);
    public static final String STATUS_ACTIVE      = ENUM_STATUS.add( 'A', "active");
    public static final String STATUS_BUSY        = ENUM_STATUS.add( 'B', "busy");
    public static final String STATUS_FAILED      = ENUM_STATUS.add( 'X', "failed");
    public static final String STATUS_MAINTENANCE = ENUM_STATUS.add( 'M', "maintenance");
    public static final String STATUS_DELETED     = ENUM_STATUS.add( 'D', "deleted");

    @Override protected Fields getFields() { return fields; }

    static {
        // Re-marks two descriptors declared above: NAME gets KEY and TYPE gets SUBKEY, alongside
        // ID from primaryKey.
        fields.fields.get(NAME).special = Info.Field.KEY;
        fields.fields.get(TYPE).special = Info.Field.SUBKEY;
    }

    // ----------------------------------------------------------------------
    // construction

    public ServiceHost() {}
    public ServiceHost(Row row) { super(row); }

    /**
     * Sets only ID; NAME and TYPE, marked as key and subkey, stay unset.
     */
    public ServiceHost(Id id) throws StatusException {
        set(ID,id);
    }

    // ----------------------------------------------------------------------

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

}
