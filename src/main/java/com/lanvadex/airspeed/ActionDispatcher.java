package com.lanvadex.airspeed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the managers. A manager's handlers register themselves when they are constructed; the
 * managers named by the feature imports are installed (init), started once (startup) and shut
 * down (shutdown) here. Actions are run by name through dispatch.
 */
public class ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(ActionDispatcher.class);

	private static final Map<String, ActionHandler> m_handlers = new ConcurrentHashMap<String, ActionHandler>();
	/**
	 * Kept in install order, which doShutdown walks reversed. Guarded by synchronizing on the list
	 * itself.
	 */
	private static final List<ActionDispatcher> m_dispatchers = new ArrayList<ActionDispatcher>();
	/**
	 * Concurrent set, so each manager starts and stops at most once between doStartup and
	 * doShutdown.
	 */
	private static final Set<ActionDispatcher> m_started = Collections.newSetFromMap(new ConcurrentHashMap<ActionDispatcher, Boolean>());

	/** Called once when the manager is installed. */
	protected void init() throws Exception {
	}

	/** Called once at server startup, after the database is ready. */
	protected void startup(Context ctx) throws Exception {
	}

	/** Called once at server shutdown. */
	protected void shutdown(Context ctx) throws Exception {
	}

	/**
	 * Stops a manager's thread pool at shutdown: no new tasks, queued ones get up to timeout
	 * seconds to finish, then the remaining ones are interrupted.
	 */
	protected static void shutdownExecutorPool(ThreadPoolExecutor pool, int timeout) throws InterruptedException {
		pool.shutdown();
		// awaitTermination returns false on timeout; shutdownNow then interrupts running tasks and
		// drops the queued ones.
		if (!pool.awaitTermination(timeout, TimeUnit.SECONDS)) {
			logger.warn("Thread pool did not finish within " + timeout + "s, interrupting its tasks");
			pool.shutdownNow();
		}
	}

	/**
	 * Registers a handler under its name. A handler registered under a name that is already taken
	 * replaces the earlier one and keeps it as its original. A handler whose name is not known yet
	 * (built from data after construction) is registered by its manager later.
	 */
	protected static void registerAction(ActionHandler handler) {
		String name = handler.getName();
		// Unnamed handlers are skipped here and must be registered again once named.
		if (null == name) {
			return;
		}
		ActionHandler old = m_handlers.put(name, handler);
		// Registering the same handler again leaves its original untouched, so a handler never
		// chains to itself.
		if (null != old && old != handler) {
			handler.m_original = old;
		}
	}

	/**
	 * Creates and initializes the manager of the given class, once per class.
	 */
	public static void install(String className) throws Exception {
		Class<?> c = Class.forName(className);
		// The check and the add share one lock so two threads cannot create the same manager.
		synchronized (m_dispatchers) {
			for (ActionDispatcher d : m_dispatchers) {
				if (d.getClass() == c) {
					return;
				}
			}
			ActionDispatcher d = (ActionDispatcher) c.getDeclaredConstructor().newInstance();
			// init runs before the manager is listed; if init throws, it is not added and a later
			// install tries again.
			d.init();
			m_dispatchers.add(d);
		}
	}

	/**
	 * Starts every installed manager that has not been started yet. It runs again after the user
	 * interface has installed more managers.
	 */
	public static void doStartup(Context ctx) throws Exception {
		List<ActionDispatcher> list;
		synchronized (m_dispatchers) {
			// Copied under the lock, so startup code may install more managers while the copy is
			// walked.
			list = new ArrayList<ActionDispatcher>(m_dispatchers);
		}
		for (ActionDispatcher d : list) {
			// add is false for a manager already started, so each starts once; a failed startup
			// still counts as started.
			if (m_started.add(d)) {
				logger.info("Starting " + d.getClass().getName());
				try {
					d.startup(ctx);
				} catch (Exception e) {
					logger.error("Startup of " + d.getClass().getName() + " failed", e);
				}
			}
		}
	}

	/**
	 * Shuts the started managers down, last started first.
	 */
	public static void doShutdown(Context ctx) throws Exception {
		List<ActionDispatcher> list;
		synchronized (m_dispatchers) {
			list = new ArrayList<ActionDispatcher>(m_dispatchers);
		}
		Collections.reverse(list);
		for (ActionDispatcher d : list) {
			// Only started managers are shut down, and each only once.
			if (m_started.remove(d)) {
				try {
					d.shutdown(ctx);
				} catch (Exception e) {
					logger.error("Shutdown of " + d.getClass().getName() + " failed", e);
				}
			}
		}
	}

	public static Set<String> getActionNames() {
		return m_handlers.keySet();
	}

	private static ActionHandler getHandler(String action) throws StatusException {
		ActionHandler handler = (null == action) ? null : m_handlers.get(action);
		if (null == handler) {
			// A null and an unknown action name both give NoSuchItem.
			throw new StatusException.Invalid.NoSuchItem("action", 0);
		}
		return handler;
	}

	public static long getAccess(String action) throws StatusException {
		return getHandler(action).getAccess();
	}

	/**
	 * True for update actions: those run in a transaction (0) and those that handle their own
	 * (2). An unknown action is not an update action.
	 */
	public static boolean isUpdateAction(String action) {
		ActionHandler handler = m_handlers.get(action);
		return null != handler && 1 != handler.getUpdate();
	}

	/**
	 * Runs one handler with its update mode: 0 in a transaction (joining one that is already
	 * open); 1 (reads) and 2 (updates that handle their own transactions) as they are. A queued
	 * action (a build) called inside a transaction runs once the request's actions are done.
	 */
	static void execute(ActionHandler handler, Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
		// Queued actions wait only inside a transaction; otherwise they run at once like any
		// other.
		if (null != handler.getQueue() && ctx.m_inTransaction) {
			ctx.queue(handler.queued(req, resp));
			return;
		}
		// Mode 0 inside an open transaction joins it instead of opening a nested one; the outer
		// caller commits.
		boolean trans = (0 == handler.getUpdate()) && !ctx.m_inTransaction;
		if (!trans) {
			handler.execute(ctx, req, resp);
			return;
		}
		ctx.beginTrans();
		try {
			handler.execute(ctx, req, resp);
			ctx.commitTrans();
		} catch (Exception e) {
			// Rolled back only while the transaction is still open.
			if (ctx.m_inTransaction) {
				ctx.failTrans();
			}
			throw e;
		}
	}

	/**
	 * The status to report for a failed action: a status exception carries the module of the
	 * action, anything else becomes an internal error.
	 */
	private static StatusException toStatus(Exception e, String action) {
		StatusException status;
		if (e instanceof StatusException) {
			status = (StatusException) e;
		} else {
			logger.error("Action " + action + " failed", e);
			status = new StatusException.InternalError(e);
		}
		ActionHandler handler = (null == action) ? null : m_handlers.get(action);
		if (null == status.getModuleId() && null != handler) {
			status.setModuleId(handler.getModuleId());
		}
		return status;
	}

	/**
	 * Runs one action. A status exception is thrown when throwStatusException is set and is the
	 * response's status otherwise; other exceptions are always thrown.
	 */
	public static void dispatch(String action, Context ctx, ActionRequest req, ActionResponse resp,
								boolean throwStatusException) throws Exception {
		// a system (batch) caller runs the action for the account named by set-account-id
		Id account = null;
		// Only a batch session may switch accounts; for others the parameter is ignored.
		if (req.contains("set-account-id") && Context.BATCH_SESSION == ctx.getSession()) {
			account = ctx.getAccount();
			ctx.setAccount(req.getId("set-account-id"));
		}
		try {
			execute(getHandler(action), ctx, req, resp);
		} catch (StatusException e) {
			// Called to set the module id on e; for a status exception it returns e itself.
			toStatus(e, action);
			if (throwStatusException) {
				throw e;
			}
			resp.setStatus(e);
		} finally {
			// Restores the caller's account on every exit, thrown or not.
			if (null != account) {
				ctx.setAccount(account);
			}
		}
	}

	/**
	 * Runs the actions in order into one response, each with the request at the same position,
	 * and stops at the first failure, whose status the response takes.
	 */
	public static void dispatch(List<String> actions, Context ctx, List<ActionRequest> reqs, ActionResponse resp) {
		// reqs must hold one request for each action, at the same position.
		for (int i = 0; i < actions.size(); i++) {
			String action = actions.get(i);
			try {
				execute(getHandler(action), ctx, reqs.get(i), resp);
			} catch (Exception e) {
				resp.setStatus(toStatus(e, action));
				return;
			}
		}
	}

	/**
	 * Runs an action list. Without MODE_MULTIPLE all actions answer into one response and the
	 * first failure ends the list. With it each action answers into its own result; the list
	 * stops at the first failure unless MODE_COMPLETE is set, and then reports some-errors.
	 * Failures are reported through the response status, never thrown.
	 */
	public static void dispatch(Context ctx, ActionList aList, ActionResponse resp) throws Exception {
		boolean multiple = 0 != (aList.m_mode & ActionList.MODE_MULTIPLE);
		boolean complete = 0 != (aList.m_mode & ActionList.MODE_COMPLETE);
		List<ActionResponse> results = new ArrayList<ActionResponse>();
		boolean failed = false;
		for (int i = 0; i < aList.m_names.size(); i++) {
			String action = aList.m_names.get(i);
			ActionRequest req = aList.m_requests.get(i);
			// Without MODE_MULTIPLE every entry of results is resp itself, and results goes
			// unused.
			ActionResponse aResp = multiple ? new ActionResponse() : resp;
			results.add(aResp);
			try {
				// Variables are filled in first, so values returned by earlier actions feed later
				// ones.
				setVariables(req, aList.m_varMap);
				ActionHandler handler = getHandler(action);
				execute(handler, ctx, req, aResp);
				String varName = aList.m_varNames.get(i);
				if (null != varName && null != aList.m_varMap) {
					// Stored only after success; a failed action sets no variable.
					aList.m_varMap.put(varName, handler.getReturnValue(aResp));
				}
			} catch (Exception e) {
				aResp.setStatus(toStatus(e, action));
				failed = true;
				// MODE_COMPLETE has effect only together with MODE_MULTIPLE.
				if (!multiple || !complete) {
					break;
				}
			}
		}
		if (multiple) {
			resp.add(results);
			if (failed) {
				// The flag is true when the list stopped early and false when it ran to the end.
				resp.setStatus(new StatusException.SomeErrors(!complete));
			}
		}
	}

	/**
	 * Puts the values of the variables into the parameters marked "from-var" (listed as
	 * "name:index" under ---action-from-param---, the variable name standing as the value).
	 */
	private static void setVariables(ActionRequest req, Map<String, String> varMap) throws Exception {
		Map<String, String[]> map = req.getMap();
		// Removed from the request so the marker is not passed on to the handler.
		String[] fromVars = map.remove("---action-from-param---");
		if (null == fromVars) {
			return;
		}
		for (String fromVar : fromVars) {
			// lastIndexOf, so a parameter name may hold colons: a:b:1 is parameter a:b at index 1.
			int sep = fromVar.lastIndexOf(':');
			String name = fromVar.substring(0, sep);
			int index = Integer.parseInt(fromVar.substring(sep + 1));
			// Cloned so the original array is not changed; the new array replaces it in the map.
			String[] values = map.get(name).clone();
			String var = values[index];
			if (null == varMap || !varMap.containsKey(var)) {
				// A variable that no earlier action set gives Missing, naming that variable.
				throw new StatusException.Invalid.Missing(var, 0);
			}
			values[index] = varMap.get(var);
			map.put(name, values);
		}
	}
}
