/*
 * Describes one stored password entry per row, keyed by its own history id and linked to a user
 * id. Each row has password and salt strings and a creation date. Only the default constructor
 * exists and validate adds no checks, so callers must set the user, password and salt themselves.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class PasswordHistory extends Info {
    private final static Fields fields = new Fields("PPS_PASSWORD_HISTORY");

    public static final String PASSWORD_HISTORY_ID = fields.primaryKey("password-history-id");
    public static final String USER_ID = fields.addId("user-id");
    public static final String PASSWORD = fields.addString("password", 0, 64);
    public static final String PASSWORD_SALT = fields.addString("password-salt", 0, 32);
    public static final String DATE_CREATED = fields.addCreated();

    @Override
    protected Fields getFields() {
        return fields;
    }

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws Exception {
    }
}
