/*
 * Describes one row of the pps_aws_instances table as an Info record. The static Fields object
 * registers each column and returns its name as a constant, and the static block then marks NAME
 * as key and TYPE as subkey. Enums map the stored codes for type, status and health status to
 * names. getFields hands the shared descriptor to the Info base, and the constructors start from
 * nothing, from a loaded Row, or from a bare id.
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

public class AWSServerInfo extends Info {
	private static final Logger logger = LogManager.getLogger(AWSServerInfo.class);

	// global info
	static private final Fields fields = new Fields ("pps_aws_instances");
	static public final String ID = fields.primaryKey ("aws-host-id");
	static public final String TYPE = fields.addLong ("type");
	static public final String NAME = fields.addString ("name", 1, 60);
	static public final String EXTERNAL_NAME = fields.addString ("external-name", 0, 60);
	static public final String STATUS = fields.addChar ("status");
	static public final String HEALTH_STATUS = fields.addChar ("health-status");
	static public final String SEMINAR_ID = fields.addLong ("seminar-id");
	static public final String SEMINAR_SESSION_ID = fields.addLong ("seminar-session-id");
	static public final String AWS_INSTANCE_ID  = fields.addString ("aws-instance-id", 1, 60);
	static public final String DATE_ACQUIRED = fields.addDate ("date-acquired");
	static public final String DATE_END = fields.addDate ("date-end");			
	static public final String DATE_CREATED = fields.addCreated ();
	

	static {
		// Must stay below the NAME and TYPE declarations, because static initializers run top to
		// bottom and an earlier lookup would find no registered entry to mark.
		fields.fields.get(AWSServerInfo.NAME).special = Info.Field.KEY;
		fields.fields.get(AWSServerInfo.TYPE).special = Info.Field.SUBKEY;
	}

	@Override
	protected Fields getFields() {
		return (fields);
	}
	/*
	*  Enumerations of each
	*/
	static public final Enum ENUM_TYPE = fields.addEnum( ID, TYPE);
	/**
	 * TYPE_FMS holds the name returned for code 7, the only type value registered here.
	 */
	static public final String TYPE_FMS = ENUM_TYPE.add(7, "fms");

	static public final Enum ENUM_AWSSERVER_HEALTH_STATUS = fields.addEnum(ID, HEALTH_STATUS );
	/**
	 * The health-status and status enums both use codes 65 and 88 but are separate tables, so each
	 * code is named per column.
	 */
	static public final String HEALTH_STATUS_ACTIVE = ENUM_AWSSERVER_HEALTH_STATUS.add(65, "active");
	static public final String HEALTH_STATUS_FAILED = ENUM_AWSSERVER_HEALTH_STATUS.add(88, "failed");

	
	static public final Enum ENUM_AWSSERVER_STATUS = fields.addEnum(ID, STATUS );
	static public final String STATUS_ACTIVE = ENUM_AWSSERVER_STATUS.add(65, "available");
	static public final String STATUS_BUSY = ENUM_AWSSERVER_STATUS.add(66, "busy");
	static public final String STATUS_FAILED = ENUM_AWSSERVER_STATUS.add(88, "failed");
	static public final String STATUS_MARKTO_TERMINATE = ENUM_AWSSERVER_STATUS.add(77, "mark-for-termination");
	static public final String STATUS_DELETED = ENUM_AWSSERVER_STATUS.add(68, "deleted");
	static public final String STATUS_MEETING_ENDED = ENUM_AWSSERVER_STATUS.add(67, "meeting-completed");
	
	/*
	 *  constructor with no row
	 */
    public AWSServerInfo(){
    }

	/*
	 *  constructor with row
	 */
    public AWSServerInfo(Row r) {
		super(r);
	}
	
    /**
     * Sets only the primary key, giving an otherwise empty record that names one instance row; set
     * may throw StatusException.
     */
    public AWSServerInfo(Id awsId) throws StatusException {
		set(ID, awsId);
	}
    

	/**
	 *  Validate fields during commit
	 */
	@Override
	protected void validate(Context ctx, List<StatusException> ex) throws StatusException.Invalid {
	}
	
}
