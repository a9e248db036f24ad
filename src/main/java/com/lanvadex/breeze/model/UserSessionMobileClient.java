/*
 * Stores one row of PPS_USER_SESSION_MOBILE_CLIENTS per session id, describing the mobile client's
 * OS, CPU type, client version, run time, device type, device name and language. The only
 * constructor takes the session Id, and validate adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserSessionMobileClient extends Info {
	private static final Logger logger = LogManager.getLogger(UserSessionMobileClient.class);
	private static final Fields fields = new Fields("PPS_USER_SESSION_MOBILE_CLIENTS");
	private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();
	
	public static final String ID = fields.primaryKey("session-id");
    /**
     * Minimums of 1 put an empty string outside the registered range; maximums are 32 for OS, run
     * time and device name and 16 for the rest.
     */
    public static final String MOBILE_OS = fields.addString("mobile-os", 1, 32);
    public static final String CPU_TYPE = fields.addString("cpu-type", 1, 16);
    public static final String CLIENT_VERSION = fields.addString("client-version", 1, 16);
    public static final String RUN_TIME = fields.addString("run-time", 1, 32);
    public static final String DEVICE_TYPE = fields.addString("device-type", 1, 16);
    public static final String DEVICE_NAME = fields.addString("device-name", 1, 32);
    public static final String LANGUAGE = fields.addString("language", 1, 16);
    
    @Override
    protected Fields getFields() {
		return fields;
	}

	@Override
	protected void validate(Context context, List<StatusException> sequence) throws StatusException.Invalid, Exception {}
	
	/**
	 * Sets only the key; the other columns stay unset until the caller fills them.
	 */
	public UserSessionMobileClient(Id sessionID) throws StatusException {
        set(ID, sessionID);
	}
}
