package com.lanvadex.breeze.builder;

import com.adobe.connect.dal.BuilderDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatcher for the builder's action records, backed by BuilderDAL for listing and bulk status
 * updates.
 */
public class ActionManager extends ActionDispatcher
{
	static {
		// Constructing each handler here is what makes it available; a handler not created in this
		// block is never reachable.
		new ActionUpdate();
		new ActionInfo();
	}

	private static final Logger logger = LogManager.getLogger(ActionManager.class);

	/**
	 * Updates an existing Action when Action.ID is present, otherwise creates one under the ACL
	 * given in Action.ACL_ID.
	 */
	private static class ActionUpdate extends ActionHandler
	{
		public String  getName()      { return "action-update"; }
		public int     getUpdate()    { return 0; }
		public long    getAccess()    { return 5L; }

		public String getModuleId() {
			return "BUILDER";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id targetAclId = null;

			//
			// If this is an update action, make sure the user has write permissions on the action
			// object.  Otherwise, make sure they have create permissions on the target object.
			//
			if (req.contains(Action.ID)) {
				// For updates the permission check is on the action itself, so the caller need not
				// hold rights on its parent.
				ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Action.ID));
			} else {
				targetAclId = req.getId(Action.ACL_ID);
				// For creates the check is on the parent ACL, since the action does not exist yet.
				ctx.checkPermissions(Context.Perm.MODIFY, targetAclId);
			}

			//
			// If they're updating an Action, do a simple (raw) update of the fields provided in req.
			// If this is a "create" call, then do shenanigans with dates etc.
			//
			if (req.contains(Action.ID)) {
				ctx.update(new Action(req));

			} else {

				//
				// We create a new Acl object and set the parentId to the targetAclId.
				//
				Acl acl = new Acl();
				acl.set(Acl.PARENT_ID, targetAclId);
				// The Acl must be saved first so it has an id; the new Action reuses that id as
				// its own Action.ID.
				ctx.update(acl);

				//
				// Now create the Action object in req with the new Action.ID.
				//
				Action action = new Action(req);
				action.set(Action.ID, acl.getId(Acl.ID));

				// Caller-supplied values win; defaults apply only to fields absent from the
				// request, so an explicit value is kept even when it matches the default.
				if (!req.contains(Action.DATE_SCHEDULED)) {
					action.set(Action.DATE_SCHEDULED, ctx.getDate());
				}
				if (!req.contains(Action.STATUS)) {
					action.set(Action.STATUS, Action.STATUS_NEW);
				}
				if (!req.contains(Action.TYPE)) {
					action.set(Action.TYPE, Action.TYPE_BUILD);
				}
				ctx.update(action);

				AclField detail = new AclField(action, FieldName.AF_AD_USER_ID);
				// The user is recorded only for a logged-in call without "silent"; otherwise the
				// field holds "-1", so readers must accept "-1" as no user.
				if (ctx.isLoggedIn() && !req.contains("silent")) {
					detail.set(AclField.VALUE, ctx.getUser());
				} else {
					detail.set(AclField.VALUE, "-1");
				}
				ctx.update(detail);

				// Only the create path returns the action; a plain update adds nothing to the
				// response.
				resp.add("action", action);
			}
		}
	}


	/**
     * Get actions associated with the Sco.ACL_ID and Sco.SOURCE_ID, if it's a link.
     */
	private static class ActionInfo extends ActionHandler
	{
		public String  getName()      { return "action-info"; }
		public int     getUpdate()    { return 1; }
		public long    getAccess()    { return 5L; }

		public String getModuleId() {
			return "BUILDER";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			// Read permission is checked on the requested ACL, not on a link's source that may be
			// read instead.
			ctx.checkPermissions(Context.Perm.VIEW, req.getId(Action.ACL_ID));

			Id aclId = req.getId(Action.ACL_ID);

			//
			// If it's a link, then get the source id and use that instead
			//
			if (req.contains("source-sco") && req.getBoolean("source-sco")) {
				try {
					final Row scoInfo = ctx.fetch(new Sco(aclId));
					// Only a link with a non-null source is redirected; any other type keeps the
					// requested id.
					if (Sco.TYPE_LINK.equals(scoInfo.getString(Sco.TYPE)) && !scoInfo.isNull(Sco.SOURCE_ID)) {
						aclId = scoInfo.getId(Sco.SOURCE_ID);
					}
				} catch (StatusException.NoData ignored) {
					// Ignore if sco not found
				}
			}

			// Filter(req) applies the request's own filter parameters to the action list.
			resp.add("action-info", "action", BuilderDAL.getActionList(ctx, aclId, new Filter(req)));
		}
	}

	/**
	 * Thin delegate so callers outside this class do not depend on BuilderDAL directly.
	 */
	public static void updateActionsByAclId(Context ctx, Id aclId, boolean success)
			throws Exception {
		BuilderDAL.updateActionsByAclId(ctx, aclId, success);
	}
}
