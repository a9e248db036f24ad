/*
 * Stores one row of PPS_USER_SESSION_DESKTOP_CLIENTS per session id, describing the desktop
 * client's operating system, CPU architecture, browser and language, each a string of at least one
 * character. The only constructor takes the session Id; there is no no-argument or Row constructor
 * here.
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

public class UserSessionDesktopClient extends Info {
	private static final Logger logger = LogManager.getLogger(UserSessionDesktopClient.class);
	private static final Fields fields = new Fields("PPS_USER_SESSION_DESKTOP_CLIENTS");
	private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();
    public static final String ID = fields.primaryKey("session-id");
    /**
     * Lengths are 1 to 32 for os and browser, and 1 to 16 for cpu-arch and language.
     */
    public static final String OS = fields.addString("os", 1, 32);
    public static final String CPU_ARCH = fields.addString("cpu-arch", 1, 16);
    public static final String BROWSER = fields.addString("browser", 1, 32);
    public static final String LANGUAGE = fields.addString("language", 1, 16);
    
    @Override
    protected Fields getFields() {
		return fields;
	}

	@Override
	protected void validate(Context context, List<StatusException> sequence) throws StatusException.Invalid, Exception {}
	
	public UserSessionDesktopClient(Id sessionID) throws StatusException {
        set(ID, sessionID);
	}
}
