/*
 * Describes a user session: session id, user id, session cookie, name, creation date and
 * challenge, declared on one static Fields schema that getFields returns to Info.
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

public class Session extends Info {

	static private final Logger logger = LogManager.getLogger(Session.class);

	// ----------------------------------------------------------------------
    // static fields

    private static final Fields fields = new Fields("PPS_USER_SESSIONS");

	public  static final String  ID           = fields.primaryKey("session-id");
	public  static final String  USER_ID      = fields.addId("user-id");
	/**
	 * Declared through addSensitiveString with bounds 1 and 64, unlike the plain addString used
	 * for NAME and CHALLENGE.
	 */
	public  static final String  COOKIE       = fields.addSensitiveString("session-cookie",1,64);
	public  static final String  NAME         = fields.addString("name",0,60);
	public  static final String  DATE_CREATED = fields.addCreated();
	public  static final String  CHALLENGE    = fields.addString("challenge",0,64);

	@Override protected Fields getFields() { return fields; }

    // ----------------------------------------------------------------------
    // construction

    public Session() {}
    public Session(Row row) { super(row); }

    /**
     * Sets only ID; USER_ID and COOKIE need their own set calls.
     */
    public Session(Id sessionId) throws StatusException {
        set(ID,sessionId);
    }

    // ----------------------------------------------------------------------

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

}
