/*
 * Stores one XML criteria rule per sco id on a static Fields schema; getFields hands the schema to
 * Info, and validate adds no checks.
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

public class ScoLeadCriteria extends Info {

    static private final Logger logger = LogManager.getLogger(ScoLeadCriteria.class);

    // ----------------------------------------------------------------------

    private static final Fields fields = new Fields("PPS_SCO_LEAD_CRITERIA");

    public static final String ID            	= fields.primaryKey("sco-id");
    /**
     * The only field among these types declared through addXML.
     */
    public static final String CRITERIA_RULE  	= fields.addXML("criteria-rule");

    @Override protected Fields getFields() { return fields; }

    // ----------------------------------------------------------------------
    // construction

    public ScoLeadCriteria() {}
    public ScoLeadCriteria(Row row) { super(row); }

    /**
     * Sets the primary key only; CRITERIA_RULE stays unset until set is called.
     */
    public ScoLeadCriteria(Id scoId) throws StatusException {
        set(ID, scoId);
    }

    // ----------------------------------------------------------------------

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

}
