/*
 * Wraps request parameters, a map from each name to an array of values, as a Row so actions can
 * read, set and remove parameters by name. Each instance reads one index of every value array
 * (m_row). getRows splits a multi-valued request into one row view per index, all sharing one map,
 * so a set through one view shows in the others. The request can also be written back out as SAX
 * param elements, or as a query string with secret-looking parameters masked and some values
 * URL-encoded.
 */
package com.lanvadex.airspeed;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.catalina.util.ParameterMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;

public class ActionRequest extends Row {
    // Log4j logger
    private static final Logger logger = LogManager.getLogger(ActionRequest.class);
	/**
	 * Parameter name to values; the map-taking constructors and the row views from getRows share
	 * it rather than copy it, so changes through one holder show in the others.
	 */
	private final Map<String, String[]> m_map;
	/**
	 * Optional map from a parameter name to the name to report for it, read per row by realName;
	 * null means every name is its own real name.
	 */
	private final Map<String, String[]> m_realNames;
	/**
	 * Index into each value array that this view reads and writes; when an array is shorter, its
	 * last value is used, so a single value repeats on every row.
	 */
	private final int m_row;
	private final Context m_ctx;
	private Rows m_rows;
	private ActionRequest m_parentRequest;

	/**
	 * encode certain string parameters
	 */
	private static final String[] encodeStringArray;

    /**
     * parameters whose values are replaced by a fixed string when obfuscating
     */
    private static final String[] obfuscateStringArray;
    
    static {
    	encodeStringArray = new String[] { "name","description" };
        // Matched as substrings of the parameter name, so names such as user-password or
        // session-id are masked too.
        obfuscateStringArray = new String[] { "password", "meeting-passcode", "recording-passcode", "session", "ticket", "ott", "token", "shared-secret" };
    }
	    
	public ActionRequest(Map<String, String[]> map, Context ctx) {
		m_map = map;
		m_realNames= null;
		m_ctx = ctx;
		m_row = 0;
		// Tomcat locks its request ParameterMap, and unlocking it lets set, remove and
		// getStringFixCase change the map in place.
		if (m_map instanceof ParameterMap)
			((ParameterMap)m_map).setLocked(false);
	}
	
	public ActionRequest(Rows rows, Context ctx) {
		m_map = new HashMap<String, String[]>();
		m_realNames = null;
		m_ctx = ctx;
		m_row = 0;
		// Preset rows make getRows return them as given instead of splitting the map.
		m_rows = rows;
	}
	
	public ActionRequest(Map<String, String[]> map, Map realNames, Context ctx) {
		m_map = map;
		m_realNames = realNames;
		m_ctx = ctx;
		m_row = 0;
	}
	
	public ActionRequest(ActionRequest that) {
		// The TreeMap copy gives this request its own sorted key set, so adding or removing keys
		// leaves the source alone; the value arrays stay shared, and the cached rows and parent
		// request are not carried over.
		m_map = new TreeMap<String, String[]>(that.m_map);
		m_realNames = that.m_realNames;
		m_ctx = that.m_ctx;
		m_row = that.m_row;
	}
	
	/**
	 * Used by getRows to make the view for a later index over the same maps.
	 */
	private ActionRequest(Map<String, String[]> map, Map<String, String[]> realNames, Context ctx,
			int row) {
		m_map = map;
		m_realNames = realNames;
		m_ctx = ctx;
		m_row = row;
	}
	
	public ActionRequest(Map<String, String[]> map, Map<String, String[]> realNames, Context ctx, ActionRequest parentRequest) {
		m_map = map;
		m_realNames = realNames;
		m_ctx = ctx;
		m_row = 0;
		m_parentRequest = parentRequest;
	}

	/**
	 * Create an ActionRequest from a row
	 * @param row	- Row containing the action request parameter values
	 * @param ctx	- Context
	 * @throws StatusException.Invalid 
	 * NB: this does not (directly) support multi-valued parameters
	 */
	public ActionRequest(Row row, Context ctx) throws StatusException.Invalid {
		m_map = new HashMap<String, String[]>();
		m_realNames = null;
		m_ctx = ctx;
		m_row = 0;
		String [] columns = row.columns();
		String key;
		// Each column becomes a single-element array, so only one value per column is kept.
		for (int i = 0; i < columns.length; i++) {
			key = columns[i];
			set(key, row.getString(key));
		}
	}

	public String[] columns() {
		return m_map.keySet().toArray(new String[0]);
	}

	public boolean contains(String field) {
		return m_map.containsKey(field);
	}

	public int getType(String field) throws StatusException.Invalid {
		return 0;
	}

	public String getString(String field) throws StatusException.Invalid {
		String[] v = m_map.get(field);
		if (null == v)
			throw new StatusException.Invalid.Missing(field, getType(field));
		// Example: values {a, b} read at m_row 0 give a, at m_row 1 give b, and at m_row 3 still
		// give b.
		return v.length > m_row ? v[m_row] : v[v.length - 1];
	}
	
	/**
	 * Like getString(), but returns null instead of throwing when the field is missing
	 * @param field
	 * @return the value, or null
	 * @throws Exception
	 */
	public String getStringValue(String field) throws Exception {
		String[] v = m_map.get(field);
		if (null == v)
			return null;
		return v.length > m_row ? v[m_row] : v[v.length - 1];
	}
	
	public String getStringFixCase(String field) throws StatusException.Invalid {
		String[] v = null;
		// Case-insensitive search; the first match is re-keyed under the caller's spelling, so
		// later exact-case lookups such as getString find it.
		for (Iterator i = m_map.keySet().iterator(); i.hasNext(); ) {
			String key = (String)i.next();
			if (key.equalsIgnoreCase(field) == true) {
				v = m_map.get(key);
				if (v != null) {
					m_map.remove(key);
					m_map.put(field, v);
				}
				// Stops right after changing the map, so the key-set iterator is never advanced
				// after the change, which would throw a ConcurrentModificationException.
				break;
			}
		}		
		if (null == v)
			throw new StatusException.Invalid.Missing(field, getType(field));
		return v.length > m_row ? v[m_row] : v[v.length - 1];
	}
	
	public void remove(String field) throws StatusException.Invalid {
		if (!contains(field))
			throw new StatusException.Invalid.Missing(field, 5);
		m_map.remove(field);
	}

	public int getCount(String field) throws StatusException.Invalid {
		String[] v = m_map.get(field);
		if (null == v)
			throw new StatusException.Invalid.Missing(field, getType(field));
		return v.length;
	}


	public int[] types() {
		// Every column reports type 0, matching getType.
		return new int[m_map.size()];
	}

	public String[] values() {
		String[] vals = new String[m_map.size()];
		int j = 0;
		for (Iterator i = m_map.values().iterator(); i.hasNext(); ) {
			String [] v = (String[])i.next();
			// One value per key, in the map's iteration order, picked by the same m_row rule as
			// getString.
			vals[j++] = v.length > m_row ? v[m_row] : v[v.length - 1];
		}
		return vals;
	}
	
	/**
	 * Adds a key/value pair into the action request or sets a new value for a
	 * key
	 * 
	 * @param field
	 *            the key
	 * @param value
	 *            the value
	 * @return the Row object
	 */
	public Row set(String field, String value) {
		// Writes into a fresh copy and puts the copy back, so the array that was in the map is not
		// changed; the value goes at m_row, or in the last slot when the array is shorter.
		String[] v = m_map.get(field);
		if (null == v)
			m_map.put(field, new String[]{value});
		else if (v.length > m_row) {
			String[] vcopy = new String[v.length];
			System.arraycopy(v, 0, vcopy, 0, v.length);
			vcopy[m_row] = value;
			m_map.put(field, vcopy);
		} else {
			String[] vcopy = new String[v.length];
			System.arraycopy(v, 0, vcopy, 0, v.length);
			vcopy[v.length - 1] = value;
			m_map.put(field, vcopy);
		}
		return this;
	}

	//General use only;  date fields are always returned in timezone of the ctx.
	public Date getDate(String field) throws StatusException.Invalid { 
		TimeZone tz;
		// Context failures are rethrown unchecked because only StatusException.Invalid may be
		// declared here.
		try { tz = m_ctx.getTimezone();	}
		catch (Exception e) { throw new RuntimeException(e);}
		return getDate(field, tz); 
	}
	
	public TimeZone getTimeZone() throws StatusException.Invalid {
		TimeZone tz;
		try {
			 tz = m_ctx.getTimezone();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return tz;
	}
	
	public Rows getRows() {
		if (null == m_rows) {
			List<Row> list = new LinkedList<Row>();
			// Starting at 1 means a map with no keys still gives one row.
			int maxRows = 1;
			for (Iterator<String[]> i = m_map.values().iterator(); i.hasNext(); ) {
				int size = i.next().length;
				if (size > maxRows)
					maxRows = size;
			}
			
			// Row 0 is this object; rows 1 to maxRows-1 are views over the same map. Example: name
			// with 3 values and id with 1 give 3 rows, each reading the same id.
			list.add(this);
			for (int j = 1; j < maxRows; j++)
				list.add(new ActionRequest(m_map, m_realNames, m_ctx, j));
				
			// Built once and cached, so later calls return the same rows even if keys are added
			// afterwards.
			m_rows = new Rows() {
				private final List<Row> m_list = list;
				@Override
                public int rowCount() throws Exception { return m_list.size(); }
				@Override
                public Iterator<Row> iterator() throws Exception { return m_list.iterator(); }
			};
		}
		return m_rows;
	}
	
	/*
	<edit-object>
		<param name="METHOD_edit-folder-meta-data"/>
		<param name="folder_id">12</param>
		<param name="name">new folder</param>
		<param name="label"/>
		<param name="description"/>
		<param name="color"/>
	</edit-object>
	*/
	public void parse(DocumentHandler dh, String name) throws Exception {
		dh.startElement(name, ActionResponse.Atts.NONE);
		
		// One array reused for every parameter: vals[0] is set to the current name before each
		// param start tag, so the handler must read the attribute during startElement.
		String[] vals = new String[1];
		AttributeList atts = new ActionResponse.Atts(new String[]{"name"}, vals);
		for (Iterator i = m_map.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			String [] val = (String[])entry.getValue(); 
			vals[0] = (String)entry.getKey();
			for (int j = 0; j < val.length; j++) {
				// A null value gets no param element at all.
				if (null != val[j]) {
					char[] chars = val[j].toCharArray();
					dh.startElement("param", atts);
					dh.characters(chars, 0, chars.length);
					dh.endElement("param");
				}
			}
		}
		
		dh.endElement(name);
	}

	public Map<String, String[]> getMap() {
		return m_map;
	}

	public Map<String, String[]> getRealNames() {
		return m_realNames;
	}
	public String realName(String field) {
		if (null == m_realNames)
			return field;
		String[] v = m_realNames.get(field);
		if (null == v)
			return field;
		return v.length > m_row ? v[m_row] : v[v.length - 1];
	}
	
	public ActionRequest getParentRequest() {
		return m_parentRequest;
	}
	
	public String toQueryString() {
		return toQueryString(false, false);
	}
	public String toQueryString(boolean obfuscate) {
		return toQueryString(obfuscate, false);
	}
	public String toQueryString(boolean obfuscate, boolean encode) {
		StringBuilder result = new StringBuilder();
		// Every pair, the first included, is prefixed with '&': x=1 and y=2 give &x=1&y=2 in map
		// order, and an empty map gives an empty string.
		for (Iterator i = m_map.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry)i.next();
			
			String param = (String)e.getKey();
			// Masking wins over encoding: a hidden value is written as the fixed mask whatever its
			// content.
			boolean hide = (obfuscate && needsObfuscation(param));
			boolean encodingNeeded = (encode && needsEncoding(param));
			String[] vals = (String[])e.getValue();
			for (int j = 0; j < vals.length; j++) {
				// Each value of a multi-valued parameter repeats the name, e.g. &id=1&id=2.
				result.append('&').append(param).append('=');
				if (hide) {
					result.append("xxxxxxxxxx");
				} else if (encodingNeeded && null != vals[j]) {
					result.append(URLEncoder.encode(vals[j]));	// encoding for column names, etc.
				} else {
					result.append(vals[j]);
				}
			}
		}
		return result.toString();
	}

	private boolean needsObfuscation(String paramName) {
		// StringUtils.indexOfAny returns -1 only when none of the listed strings occurs anywhere
		// in the name.
		return -1 != StringUtils.indexOfAny(paramName, obfuscateStringArray);
	}	
	
	private boolean needsEncoding(String paramName) {
		return -1 != StringUtils.indexOfAny(paramName, encodeStringArray);
	}
}
