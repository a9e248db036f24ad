package com.lanvadex.airspeed;

import java.util.HashMap;

/**
 * Base of every action. Constructing a handler registers it under its name with the dispatcher,
 * so a manager only has to create its handlers once (usually in its static block).
 * <p>
 * getUpdate: 0 runs the action inside a transaction; 1 (reads) and 2 (updates that manage their
 * own transactions) run without one. getAccess: the API access level, an index into API_ACCESS_NAMES.
 */
public abstract class ActionHandler {

	/** Names of the API access levels, indexed by the value getAccess returns. */
	public static final String[] API_ACCESS_NAMES = {
		"api-access-public", "api-access-normal", "api-access-super",
		"api-access-admin", "api-access-internal", "api-access-denied"
	};

	/** The handler this one replaced when it was registered under the same name, if any. */
	ActionHandler m_original;

	protected ActionHandler() {
		ActionDispatcher.registerAction(this);
	}

	public abstract String getName();

	public abstract int getUpdate();

	public abstract long getAccess();

	public abstract String getModuleId();

	protected abstract void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception;

	/**
	 * The value a "return-var" of an action list stores for later actions. Actions that create
	 * something return its id.
	 */
	public String getReturnValue(ActionResponse resp) throws Exception {
		return null;
	}

	/**
	 * Runs the handler that this one replaced, with the original's own update mode.
	 */
	protected void executeOriginal(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
		if (null == m_original) {
			throw new StatusException.Invalid.NoSuchItem("action", 0);
		}
		ActionDispatcher.execute(m_original, ctx, req, resp);
	}

	/**
	 * Runs a queued action (see Context.runQueuedActions) once the actions of a request are done.
	 */
	void run(Context ctx) throws Exception {
		ActionDispatcher.execute(this, ctx, new ActionRequest(new HashMap<String, String[]>(), ctx), new ActionResponse());
	}
}
