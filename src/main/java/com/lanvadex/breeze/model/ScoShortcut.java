/*
 * Ties an acl id and a sco id, both declared with primaryKey, to a numeric type. With no key
 * constructor, instances come from a Row or from the empty constructor followed by set calls.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoShortcut extends Info {

    static private final Logger logger = LogManager.getLogger(ScoShortcut.class);

    // ----------------------------------------------------------------------

    private static final Fields fields = new Fields("PPS_SCO_SHORTCUTS");

    public static final String ACL_ID   	= fields.primaryKey("acl-id");
    /**
     * A second primaryKey call on the same schema, made after ACL_ID.
     */
    public static final String SCO_ID   	= fields.primaryKey("sco-id");
    public static final String TYPE     	= fields.addLong("type");

    @Override protected Fields getFields() { return fields; }

    // ----------------------------------------------------------------------
    // construction

    public ScoShortcut() {}
    public ScoShortcut(Row row) { super(row); }

    // ----------------------------------------------------------------------

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

}
