/*
 * Describes an account permission record for the airspeed Info framework. It uses a static Fields
 * schema named "PPS_ACCOUNT_PERMISSIONS", and its validate adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountPermission extends Info
{
    private static final Logger logger = LogManager.getLogger(AccountPermission.class);

    private static final Fields fields = new Fields("PPS_ACCOUNT_PERMISSIONS");

    @Override protected Fields getFields() { return fields; }

    /**
     * Both permission-id and account-id are registered through primaryKey, and fields must stay
     * declared above them because of static initialization order.
     */
    public static final String PERMISSION_ID = fields.primaryKey("permission-id");
    public static final String ACCOUNT_ID = fields.primaryKey("account-id");
    /**
     * Granted and denied are separate long columns, so a row can carry a value for each.
     */
    public static final String GRANTED = fields.addLong("permissions-granted");
    public static final String DENIED = fields.addLong("permissions-denied");
    public static final String NAME = fields.addString("name", 1, 63);

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
    {

    }
}
