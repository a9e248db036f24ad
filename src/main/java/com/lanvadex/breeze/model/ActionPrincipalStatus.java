/*
 * Describes the PPS_ACTION_PRINCIPAL_STATUS record, with one row per pair of action id and
 * principal id. Each row holds that principal's status character, the email subject used and a
 * creation timestamp. validate() adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActionPrincipalStatus extends Info {
    private static final Logger logger = LogManager.getLogger(com.lanvadex.breeze.model.ActionPrincipalStatus.class);
    private static final Fields fields = new Fields("PPS_ACTION_PRINCIPAL_STATUS");

    /**
     * Both id columns are added as keys, so a row is identified by the action and principal
     * together.
     */
    public static final String ID 			= fields.addKey("action-id");
    public static final String PRINCIPAL_ID = fields.addKey("principal-id");
    public static final String STATUS		= fields.addChar("status");
    public static final String EMAIL_SUBJECT = fields.addString("email-subject",0,450);
    public static final String DATE_CREATED = fields.addCreated();

    @Override
    protected Fields getFields() {
        return fields;
    }

    public ActionPrincipalStatus() {
    }

    /**
     * Fills every column except the created date. Any failure from set() is passed on through the
     * broad Exception clause.
     */
    public ActionPrincipalStatus(Id id, Id principalId, String status, String emailSubject) throws Exception {
        set(ID,id);
        set(PRINCIPAL_ID,principalId);
        set(STATUS, status);
        set(EMAIL_SUBJECT, emailSubject);
    }

    @Override
    protected void validate(Context c, List<StatusException> es) throws StatusException.Invalid {
    }
}
