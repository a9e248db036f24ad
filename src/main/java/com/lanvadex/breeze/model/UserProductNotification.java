/*
 * Records, for each pair of principal and notification, which version of a product notification a
 * user has and whether it is active or already notified, along with the creation and notification
 * dates. No primary key is registered; ID and NOTIFICATION_ID are both added as keys, and the
 * two-Id constructor sets both.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class UserProductNotification extends Info {
	// Field aliases and type descriptions
	private static final Fields fields = new Fields("PPS_USER_PRODUCT_NOTIFICATIONS");
    public static final String ID = fields.addKey("principal-id");
    public static final String NOTIFICATION_ID = fields.addKey("notification-id");
    public static final String VERSION = fields.addLong("notification-version");
    public static final String STATUS = fields.addChar("notification-status");				// N = notified, A = active
    public static final String DATE_CREATED = fields.addCreated();
    public static final String DATE_NOTIFIED = fields.addDate("date-notified");

    // Status ENUM descriptions
    public static final Enum ENUM_STATUS = fields.addEnum(ID, STATUS);
    /**
     * The enum is registered with ID as well as STATUS, unlike the one-argument addEnum calls in
     * the other models.
     */
    public static final String 	STATUS_ACTIVE = ENUM_STATUS.add('A', "active");
    public static final String 	STATUS_NOTIFIED = ENUM_STATUS.add('N', "notified");
		
	@Override
	protected Fields getFields() {
		return fields;
	}

	public UserProductNotification() {
	}
	public UserProductNotification(Context context, Row row) {
		super(context, row);
	}
	public UserProductNotification(Row row) {
		super(row);
	}
	public UserProductNotification(Id principalID, Id notificationID) throws StatusException {
		set(ID, principalID);
		set(NOTIFICATION_ID, notificationID);
	}

	@Override
	protected void validate(Context context, List sequence)
			throws StatusException.Invalid 
	{
	}	
}
