/*
 * Registers one action, acl-preference-update, whose handler builds a Preferences object from the
 * request and saves it through the context. The static block creates the handler when the class
 * loads. The handler asks for MODIFY permission on the target only when the request's ID differs
 * from the current user's database id.
 */
package com.lanvadex.breeze.acl;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.breeze.model.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreferenceManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(PreferenceManager.class);

    static {
        // The new handler is not assigned anywhere; this runs once, when the class is first
        // loaded.
        new PreferenceUpdate();
    }

    private static class PreferenceUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "acl-preference-update";
        }
        @Override
        public int getUpdate() {
            return 0;
        }
        @Override
        public long getAccess() {
            return 1L;
        }
        @Override
        public String getModuleId() {
            return "ACL";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Preferences preferences=new Preferences(req);
            // updating another user's preferences needs an extra permission check
            if(req.getLong(Preferences.ID)!=ctx.getUser().getDatabaseId())
                    ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Preferences.ID));
            // Reached only if the permission check, when it was made, did not throw.
            ctx.update(preferences);
        }
    }
}
