package com.lanvadex.airspeed;

/**
 * Base of every action. Constructing a handler registers it under its name with the dispatcher,
 * so a manager only has to create its handlers once (usually in its static block).
 * <p>
 * getUpdate: 0 runs the action inside a transaction; 1 (reads) and 2 (updates that manage their
 * own transactions) run without one. getAccess: the API access level, an index into API_ACCESS_NAMES.
 */
public abstract class ActionHandler implements Cloneable {

	/** Names of the API access levels, indexed by the value getAccess returns. */
	public static final String[] API_ACCESS_NAMES = {
		"api-access-public", "api-access-normal", "api-access-super",
		"api-access-admin", "api-access-internal", "api-access-denied"
	};

	/** The handler this one replaced when it was registered under the same name, if any. */
	ActionHandler m_original;

	/** The request and response a queued copy of the handler runs with. */
	private ActionRequest m_queuedReq;
	private ActionResponse m_queuedResp;

	protected ActionHandler() {
		// Registration hands out this before any subclass constructor or field initializer has
		// run, so the getters the dispatcher reads must not depend on instance fields.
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
	 * Runs the handler that this one replaced within this handler's own update mode, so a
	 * replacing login (2) keeps the failed-login count that the original writes before it fails.
	 */
	protected void executeOriginal(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
		if (null == m_original) {
			// Only a handler registered over an existing name has an original to fall back to.
			throw new StatusException.Invalid.NoSuchItem("action", 0);
		}
		m_original.execute(ctx, req, resp);
	}

	/**
	 * The queue of an action that runs after the actions of the request (a build); null for one
	 * that runs at once.
	 */
	public String getQueue() {
		return null;
	}

	/** A copy of this handler that runs later (Context.queue) with the given request and response. */
	ActionHandler queued(ActionRequest req, ActionResponse resp) throws CloneNotSupportedException {
		// Cloning runs no constructor, so the copy is not registered a second time. Only its
		// queued request and response differ from the registered handler.
		ActionHandler copy = (ActionHandler) clone();
		copy.m_queuedReq = req;
		copy.m_queuedResp = resp;
		return copy;
	}

	/**
	 * Runs a queued action (see Context.runQueuedActions) once the actions of a request are done.
	 */
	void run(Context ctx) throws Exception {
		// Only a copy made by queued has a request and response here; on the registered handler
		// both are null.
		ActionDispatcher.execute(this, ctx, m_queuedReq, m_queuedResp);
	}
}
