package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Principal;

abstract public class MeetingReport extends Report {

	@Override
	public void checkReportAccess(Context ctx) throws Exception {
		// Access needs membership in either admin group; failing both throws NoAccess.Denied
		// before any query runs.
		if (!ctx.isMemberOfGroup(Principal.TYPE_ADMINS) && !ctx.isMemberOfGroup(Principal.TYPE_LIVE_ADMINS)) {
			throw new StatusException.NoAccess.Denied();
		}
	}

}
