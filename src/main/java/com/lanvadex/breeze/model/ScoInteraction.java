/*
 * Links a sco id, declared as primary key, to an interaction id declared with addKey; there are no
 * other fields and no checks of its own.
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

public class ScoInteraction extends Info {

    static private final Logger logger = LogManager.getLogger(ScoInteraction.class);

    // ----------------------------------------------------------------------
    // static

    private static final Fields fields = new Fields("PPS_SCO_INTERACTIONS");

    public static final String SCO_ID           = fields.primaryKey("sco-id");
    /**
     * Declared with addKey rather than primaryKey, and the Id constructor below does not fill it.
     */
    public static final String INTERACTION_ID   = fields.addKey("interaction-id");

    @Override protected Fields getFields() { return fields; }

    // ----------------------------------------------------------------------
    // construction

    public ScoInteraction() {}
    public ScoInteraction(Row row) { super(row); }

    /**
     * Only SCO_ID is filled; INTERACTION_ID must be set afterwards through set.
     */
    public ScoInteraction(Id id) throws StatusException {
        set(SCO_ID,id);
    }

    // ----------------------------------------------------------------------

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

}
