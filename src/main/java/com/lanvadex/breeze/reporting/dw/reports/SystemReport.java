package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Principal;

/**
 * Base class for system reports.  Access is limited to members of the
 * administrators or limited administrators groups.
 */
public abstract class SystemReport extends Report {
	@Override
	public void checkReportAccess(Context ctx) throws Exception {
		// Access is denied unless the user is in at least one of the two admin groups.
		if (!ctx.isMemberOfGroup(Principal.TYPE_ADMINS) && !ctx.isMemberOfGroup(Principal.TYPE_ADMINS_LIMITED))
			throw new StatusException.NoAccess.Denied();
	}
}
