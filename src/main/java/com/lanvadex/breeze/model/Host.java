/*
 * Models a server host record in pps_enum_data_hosts. Columns are registered on a static Fields in
 * declaration order. A static block then marks NAME as the key and TYPE as a subkey by editing the
 * registered Info.Field entries. Only after that are the three enums for type, status and
 * designated function created. Instances come from a Row or an id, and validate adds no errors.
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

public class Host extends Info
{
	@Override protected Fields getFields() { return fields; }

	static private final Logger logger = LogManager.getLogger(Host.class);

	public Host() { super(); }
	
	public Host(Row row) { super(row); }
	
	public Host(Id hostId) throws StatusException { set(ID, hostId); }
	
	@Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}
	
	private static final Fields fields = new Fields("pps_enum_data_hosts");
	public static final String ID			     = fields.primaryKey("host-id");
	public static final String TYPE		   		 = fields.addLong("type");
	public static final String NAME			     = fields.addString("name",1,60);
	public static final String EXTERNAL_NAME	 = fields.addString("external-name",0,60);
	//used to hold comma separated string of channels which should be contacted to transfer call in
	//a failover scenario.
	public static final String RTMP_SEQUENCE	 = fields.addString("rtmp-sequence",0,512);
	public static final String LICENSE			 = fields.addString("license",0,60);
	/**
	 * Registered through addSensitiveString rather than addString, unlike every other text column
	 * here.
	 */
	public static final String TICKET			 = fields.addSensitiveString("ticket",0,30);
	/**
	 * A single character whose codes ENUM_STATUS below maps to names.
	 */
	public static final String STATUS			 = fields.addChar("status");
	public static final String ZONE_ID			 = fields.addLong("zone-id");
	public static final String POOL_ID			 = fields.addLong("pool-id");
	public static final String CONNECTIONS		 = fields.addLong("connections");
	public static final String LOAD_FACTOR	 	 = fields.addLong("load-factor");
	public static final String DATE_EXPIRED 	 = fields.addDate("date-expired");
	public static final String CONFIG_UPDATE_REQUIRED = fields.addBoolean("config-update-required");
	public static final String DESIGNATED_FUNCTION = fields.addLong("designated-function"); //designated function of this instance

	static{
		// Must come after the declarations of NAME and TYPE, because static code runs in textual
		// order and these lookups need the entries to exist. It also runs before the enums below
		// are added.
		fields.fields.get(NAME).special = Info.Field.KEY;
		fields.fields.get(TYPE).special = Info.Field.SUBKEY;
	}
	
	/**
	 * Type codes are 0, 1, 3, 4, 5 and 6; 2 is given no name, so a stored 2 has no entry in this
	 * enum.
	 */
	public static final Enum ENUM_TYPE      = fields.addEnum(ID, TYPE);
	public static final String TYPE_STD                 = ENUM_TYPE.add(0, "standard");
	public static final String TYPE_SCHEDULER           = ENUM_TYPE.add(1, "scheduler");
	public static final String TYPE_WEB                 = ENUM_TYPE.add(3, "web");
	public static final String TYPE_EDGE                = ENUM_TYPE.add(4, "edge");
	public static final String TYPE_FMG                 = ENUM_TYPE.add(5, "fmg");
	public static final String TYPE_TELEPHONY           = ENUM_TYPE.add(6, "telephony");

	public static final Enum ENUM_STATUS				 = fields.addEnum(ID, STATUS);
	/**
	 * Status codes are letters; for example a stored 'X' reads as failed and 'D' as deleted.
	 */
	public static final String STATUS_ACTIVE						 = ENUM_STATUS.add('A', "active");
	public static final String STATUS_BUSY							 = ENUM_STATUS.add('B', "busy");
	public static final String STATUS_FAILED						 = ENUM_STATUS.add('X', "failed");
	public static final String STATUS_MAINTENANCE					 = ENUM_STATUS.add('M', "maintenance");	
	public static final String STATUS_REQUESTING					 = ENUM_STATUS.add('R', "requesting");
	public static final String STATUS_DELETED						 = ENUM_STATUS.add('D', "deleted");
	public static final String STATUS_TEST							 = ENUM_STATUS.add('T', "test");

	public static final Enum ENUM_DESIGNATED_FUNCTION			 = fields.addEnum(ID, DESIGNATED_FUNCTION);
	/**
	 * Designated function codes run from 0 to 3 in steps of one.
	 */
	public static final String DESIGNATED_FUNCTION_GENERIC				 = ENUM_DESIGNATED_FUNCTION.add(0, "generic-nonwebinar-host");
	public static final String DESIGNATED_FUNCTION_WEBINAR				 = ENUM_DESIGNATED_FUNCTION.add(1, "webinar-host");
	public static final String DESIGNATED_FUNCTION_MEETING				 = ENUM_DESIGNATED_FUNCTION.add(2, "meeting-host");
	public static final String DESIGNATED_FUNCTION_CONTENT				 = ENUM_DESIGNATED_FUNCTION.add(3, "content-host");
}
