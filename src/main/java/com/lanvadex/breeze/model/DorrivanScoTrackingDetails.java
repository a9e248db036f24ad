/*
 * Describes tracking data for each SCO, keyed by sco-id. It holds a pre-migration id and two
 * signature string columns declared with the bounds 0 and 512. Instances start empty, from a Row,
 * or with only the key set, and validate adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class DorrivanScoTrackingDetails extends Info {

	private static final Fields fields = new Fields(
			"PPS_DORRIVAN_SCO_TRACKING_DETAILS");

	public static final String SCO_ID = fields.primaryKey("sco-id");
	public static final String PRE_MIGRATION_SCO_ID = fields.addId("pre-migration-sco-id");
	public static final String REPORTS_TRACKING_SIGNATURE = fields.addString("reports-tracking-signature", 0, 512);
	public static final String REPORTS_FETCHING_SIGNATURE = fields.addString("reports-fetching-signature", 0, 512);

	@Override
	protected Fields getFields() {
		return fields;
	}

	public DorrivanScoTrackingDetails() {
	}

	public DorrivanScoTrackingDetails(Row row) {
		super(row);
	}

	/**
	 * Presets only SCO_ID, so the pre-migration id and both signatures stay unset until they are
	 * assigned.
	 */
	public DorrivanScoTrackingDetails(Id id) throws StatusException {
		set(SCO_ID, id);
	}

	@Override
	protected void validate(Context ctx, List<StatusException> es)
			throws StatusException.Invalid {

	}

}
