/*
 * Records a receipt addressed by a URL path, along with the sco, user and receipt action ids and
 * an expiry date. Instead of calling primaryKey, the static block promotes the URL_PATH string
 * field to be the schema's primary key. The String constructor therefore fills the key here.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoReceipt extends Info {

    static private final Logger logger = LogManager.getLogger(ScoReceipt.class);

    // ----------------------------------------------------------------------
    // static

    private static final Fields fields = new Fields("PPS_SCO_RECEIPTS");

    /**
     * Declared first, with addString bounds 8 and 250; it becomes the primary key in the static
     * block below.
     */
    public static final String URL_PATH       = fields.addString("url-path", 8, 250);
    public static final String SCO_ID         = fields.addKey("sco-id");
    public static final String USER_ID        = fields.addKey("user-id");
    public static final String ACTION_ID      = fields.addId("receipt-action-id");
    public static final String DATE_EXPIRED   = fields.addDate("date-expired");
    public static final String DATE_CREATED 	= fields.addCreated();

    static {
        // Assigns the schema's primaryKey directly and marks it KEY. It must follow the URL_PATH
        // declaration, because static initializers run in order and URL_PATH would still be null
        // above it.
        fields.primaryKey = fields.fields.get(URL_PATH);
        fields.primaryKey.special = Info.Field.KEY;
    }

    @Override protected Fields getFields() { return fields; }

    // ----------------------------------------------------------------------
    // construction

    public ScoReceipt() {}
    public ScoReceipt(Row row) { super(row); }

    /**
     * Takes a String rather than an Id because the key is the URL path.
     */
    public ScoReceipt(String urlPath) throws StatusException {
        set(URL_PATH,urlPath);
    }

    // ----------------------------------------------------------------------

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

}
