/*
 * Describes notification records in PPS_PRODUCT_NOTIFICATIONS, each with a primary key, an account
 * key and a type key, plus a version number, a message, a start and end date, and created and
 * modified stamps. TYPE is backed by a two-value enum: code 0 is product-notif and code 1 is
 * maintenance-notif. The constructors load a row, set the primary key, or set the account, given
 * as an Id or a long, together with a type. validate supplies a default type for new records that
 * leave it out.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/**
 * Product and maintenance notifications of an account.
 *
 */
public class ProductNotification extends Info {
    private static final Fields fields = new Fields("PPS_PRODUCT_NOTIFICATIONS");

    public static final String ID = fields.primaryKey("notification-id");
    public static final String ACCOUNT_ID = fields.addKey("account-id"); 
    public static final String TYPE = fields.addKey("notification-type");
    public static final String VERSION = fields.addLong("notification-version");
    public static final String MESSAGE = fields.addString("notification-message", 0, 1024);
    public static final String START_DATE = fields.addDate("start-date");
    public static final String END_DATE = fields.addDate("end-date");
    public static final String DATE_CREATED = fields.addCreated();
    public static final String DATE_MODIFIED = fields.addModified();

    /**
     * The enum is registered against both ID and TYPE, and its numeric codes are paired with the
     * string names that callers pass to set(TYPE, ...).
     */
    public static final Enum ENUM_TYPE = fields.addEnum(ID, TYPE);
    public static final String TYPE_PRODUCT_NOTIF = ENUM_TYPE.add(0, "product-notif");
    public static final String TYPE_MAINTENANCE_NOTIF = ENUM_TYPE.add(1, "maintenance-notif");

    
    public ProductNotification() { }

    public ProductNotification(Row row) {
        super(row);
    }

    public ProductNotification(Context ctx, Row row) {
        super(ctx, row);
    }

    public ProductNotification(Id id) throws StatusException {
        set(ID, id);
    }

    /**
     * The Id and long overloads set the same two fields; only the Java type of the account value
     * differs.
     */
    public ProductNotification(Id account_id, String type) throws StatusException {
        set(ACCOUNT_ID, account_id);
        set(TYPE, type);
    }

    public ProductNotification(long account_id, String type) throws StatusException {
        set(ACCOUNT_ID, account_id);
        set(TYPE, type);
    }

    protected Fields getFields() { 
        return fields; 
    }

    protected void validate(Context ctx, List es) throws Exception {
    	 // The default applies only when neither ID nor TYPE is present. For example, new
    	 // ProductNotification() with only a MESSAGE gets TYPE_PRODUCT_NOTIF, while new
    	 // ProductNotification(accountId, TYPE_MAINTENANCE_NOTIF) keeps maintenance. A record
    	 // built with the Id constructor gets no default, so its TYPE is left as it is.
    	 if(!this.contains(ID) && !this.contains(TYPE))
         {
             set(TYPE, TYPE_PRODUCT_NOTIF);
         }
    }
}
