package com.lanvadex.airspeed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The actions of one request, in order, with the request of each. m_access collects the access
 * bits of every action, so the list as a whole needs the highest access of its actions.
 */
public class ActionList {

	/** Mode bit: every action gets its own response, returned as a list of results. */
	public static final int MODE_MULTIPLE = 1;
	/** Mode bit: the remaining actions still run after one fails. */
	public static final int MODE_COMPLETE = 2;

	public long m_access = 0;
	public final String m_accessKey;
	public final int m_mode;
	/** Variables that "from-var" parameters read and "return-var" actions write; may be null. */
	public final Map<String, String> m_varMap;
	/**
	 * The three lists grow together in add, so index i of each belongs to the i-th action added.
	 */
	public final List<String> m_names = new ArrayList<String>();
	public final List<ActionRequest> m_requests = new ArrayList<ActionRequest>();
	public final List<String> m_varNames = new ArrayList<String>();

	public ActionList(String accessKey, int mode, Map<String, String> varMap) {
		m_accessKey = accessKey;
		m_mode = mode;
		m_varMap = varMap;
	}

	public void add(long access, String action, ActionRequest req, String varName) {
		// Bits are only added, never cleared; an action with access 0 leaves the list's access
		// unchanged.
		m_access |= access;
		m_names.add(action);
		m_requests.add(req);
		m_varNames.add(varName);
	}

	@Override
	public String toString() {
		return m_names.toString();
	}
}
