/*
 * Base for training reports whose access check admits only members of the admins, named-VC-admins
 * or course-admins group.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Principal;

public abstract class TrainingReport extends Report {

    @Override
    public void checkReportAccess(Context ctx)
            throws Exception {
        // Any one of the three group memberships is enough; otherwise the check fails with a
        // denied exception.
        if (ctx.isMemberOfGroup(Principal.TYPE_ADMINS) ||
                ctx.isMemberOfGroup(Principal.TYPE_NAMED_VC_ADMINS) ||
                ctx.isMemberOfGroup(Principal.TYPE_COURSE_ADMINS))
            return;
        else
            throw new StatusException.NoAccess.Denied();
    }
    
}
