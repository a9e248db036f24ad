/*
 * Holds a single long progress value per sco id, plus creation and modification dates, declared on
 * a static Fields schema that getFields returns to Info.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class ScoActivityProgress extends Info {

	// ----------------------------------------------------------------------
	// static

	private static final Fields fields = new Fields("PPS_SCO_ACTIVITIES_PROGRESS");

	public static final String SCO_ID   = fields.primaryKey("sco-id");
	public static final String PROGRESS = fields.addLong("progress");

	public static final String DATE_CREATED 	= fields.addCreated();
	public static final String DATE_MODIFIED 	= fields.addModified();

    @Override protected Fields getFields() { return fields; }

	// ----------------------------------------------------------------------
	// construction

	public ScoActivityProgress() {}

	public ScoActivityProgress(Id scoId) throws StatusException { set(SCO_ID,scoId); }
    /**
     * Passes both the Context and the Row to Info, unlike the other constructors, which set
     * nothing or only the key.
     */
    public ScoActivityProgress(Context ctx,Row row) { super(ctx,row); }

    // ----------------------------------------------------------------------

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws Exception {}

}
