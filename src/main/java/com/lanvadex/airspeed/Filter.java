package com.lanvadex.airspeed;

import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logic and filter/parameter metadata pertaining to
 *  the Home Object Filters
 *  <pre>
 * Pattern
 *   filter-{mode}-{key}             data filtering
 *   filter-{property}               paging
 *   sort-{key}                      ordering (asc | desc)
 *  
 * Mode ::= eq(default) | out | like | multi-like | lte | gte | lt | gt 
 *        | groups | all-subordinates | direct-subordinates
 *        
 * Key ::= SQL_IDENTIFIER with translation
 *
 * key (value, ... value)
 * filter-rows, filter-start (int)
 * groups  (Numeric ACL_ID, ... , Numeric ACL_ID)
 * </pre>  
 */
public class Filter {
	
	private static final Logger logger = LogManager.getLogger(Filter.class);

	/** SQL that acts as a function of the object filter */
	private final String m_sql;
	
	/* we may need to use the where clause without order by */
	private final String m_whereSql;
	
	private final String m_orderBySql;

	/** Max number of rows by default */
	public static final int MAX_ROWS = 10000000;
	
	/**
	 * Paging values come from filter-rows and filter-start. They are not written into the
	 * generated SQL.
	 */
	private int m_rows = MAX_ROWS;

	private int m_start = 0;

	/**
	 * Bind values in placeholder order. Every ? appended to whereSql needs exactly one entry here,
	 * added in the same sequence.
	 */
	private final List m_values = new LinkedList();

	/**
	 * Wraps date text so setParams can tell it from a plain String and bind it with setDate in the
	 * caller's time zone.
	 */
	private class FilterDate {
		private String m_date;
		private FilterDate(String date) {
			m_date = date;
		}
	}
	
	
	public Filter(ActionRequest req) throws Exception {
		this(req, false);
	}
	
	
	/* When set, the order by clause is left out of the generated sql. */
	private boolean whereClauseOnly = false;

	/** Marker to indicate where the Where clause sql goes */
	public static final String WHERE_MARKER = " {where_sql} ";

	/** Marker to indicate where the order by clause sql goes */
	public static final String ORDER_BY_MARKER = " {order_by_sql} ";


	/** Create a filter based on request parameters */
	public Filter(ActionRequest req, boolean whereClauseOnly) throws Exception {
		
		this.whereClauseOnly = whereClauseOnly;
		
		boolean filterDisabled = false;
		boolean sortDisabled = false;
		
		// contains is checked first, so getBoolean is only called for a parameter that is present.
		if (req.contains("filter-disable")) {
			if (req.getBoolean("filter-disable"))
				filterDisabled = true;
		}
		
		if (req.contains("sort-disable")) {
			if (req.getBoolean("sort-disable"))
				sortDisabled = true;
		}
		
		
		final StringBuilder whereSql = new StringBuilder();
		final StringBuilder orderBySql = new StringBuilder();
		
		/* TreeMap keeps the sort columns in a stable key order. */
		final Map orderBy = new TreeMap();
		
		final Map map = req.getMap();
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			String key = (String)i.next();

			// At least two characters must follow "sort", because the ORDER BY step removes
			// exactly two characters from the stored key.
			if (key.startsWith("sort") && key.length() > 6 && !sortDisabled && !key.equals("sort-disable")) {
				
				// The sort key keeps a two-character prefix that the ORDER BY loop strips again,
				// so the TreeMap orders columns by it. For "sort-name" this gives "5-name" and
				// then "name". For "sortXYname" it gives "XYname" and then "name".
				String sortKey = key;
				/* Column property prefix */
				if ('-' == sortKey.charAt(4))
					sortKey = '5' + sortKey.substring(4);
				else
					sortKey = sortKey.substring(4);
				
				if (!TextUtil.isValidSQLIdentifier(sortKey)) {
					String realKey = '-' == key.charAt(4) ? key.substring(5) : key.substring(4);
					throw new StatusException.Invalid.NoSuchItem(realKey, 7);
				}
				
				String val;
				
				/* Rank by ICON: HTML-like types first, ICON 1023 next, everything else last */
				if ("HTMLCompatible".equals(key.substring(5))) {
					// split("-")[0] keeps the "5" prefix, so after the two-character strip only
					// the CASE expression is left as the sort name.
					sortKey = sortKey.split("-")[0]
							+ "-case when ICON=6 then 1 when ICON=1022 then 1 when ICON=1024 then 1 when ICON=1025 then 1 when ICON=1026 then 1  when ICON=1028 then 1  when ICON=1030 then 1  when ICON=1031 then 1  when ICON=1032 then 1  when ICON=1033 then 1  when ICON=1034 then 1  when ICON=1035 then 1  when ICON=1036 then 1  when ICON=1037 then 1   when ICON=1039 then 1  when ICON=1023 then 2 else 3 end ";
				}
				
				val = ((String[])map.get(key))[0];
				
				if (val.equals("asc")) {
					orderBy.put(sortKey, " ASC");
				} else if (val.equals("desc")) {
					orderBy.put(sortKey, " DESC");
				}
				else
					throw new StatusException.Invalid.NoSuchItem(key, 7);
			} else if (key.startsWith("filter") && key.length() > 7 && !filterDisabled && !key.equals("filter-disable")) {
				String[] val = (String[])map.get(key);
				
				/* Empty values are ignored */
				if (0 == val[0].length()) continue;
				
				// Removes the "filter-" prefix, leaving "{mode}-{key}" or a paging property name.
				key = key.substring(7);
	
				if (key.equals("rows")) {
					try {
						m_rows = Integer.parseInt(val[0]);
					} catch (NumberFormatException nfe) {
						throw new StatusException.Invalid.Format(key, 1);
					}
				} else if (key.equals("start")) {
					try {
						m_start = Integer.parseInt(val[0]);
					} catch (NumberFormatException nfe) {
						throw new StatusException.Invalid.Format(key, 1);
					}
	
				} else if (key.startsWith("like")) {
					key = key.substring(5);
					if (!TextUtil.isValidSQLIdentifier(key)) {
						throw new StatusException.Invalid.NoSuchItem(key, 7);
					}
					m_values.add("%"+val[0]+"%");
					whereSql.append(" AND ").append(Dictionary.xmlToDb(key)).append(" LIKE ?");
				} else if (key.startsWith("multi-like")) {
					key = key.substring(11);
					String[] fields = key.split("-or-");
					
					for (int iter = 0; iter < fields.length; iter++) {
						if (!TextUtil.isValidSQLIdentifier(fields[iter])) {
							throw new StatusException.Invalid.NoSuchItem(fields[iter], 7);
						}
					}
					
					if (fields.length > 0) {
						whereSql.append(" AND (");
						for ( int iter = 0; iter < fields.length; iter++ ) {
							// The same pattern is added once per field, because each OR branch has
							// its own placeholder.
							m_values.add("%"+val[0]+"%");
							
							if ( iter != 0 )
								whereSql.append(" OR ");
							
							whereSql.append(Dictionary.xmlToDb(fields[iter])).append(" LIKE ?");

						}
						
						whereSql.append(")");
					}
					
				} else if (key.startsWith("lte")) {
					key = key.substring(4);
					if (!TextUtil.isValidSQLIdentifier(key)) {
						throw new StatusException.Invalid.NoSuchItem(key, 7);
					}
					validateDate(key, val[0]);
					m_values.add(new FilterDate(val[0]));
					whereSql.append(" AND ").append(Dictionary.xmlToDb(key)).append(" <= ?");
				} else if (key.startsWith("gte")) {
					key = key.substring(4);
					if (!TextUtil.isValidSQLIdentifier(key)) {
						throw new StatusException.Invalid.NoSuchItem(key, 7);
					}
					validateDate(key, val[0]);
					m_values.add(new FilterDate(val[0]));
					whereSql.append(" AND ").append(Dictionary.xmlToDb(key)).append(" >= ?");
				} else if (key.startsWith("lt")) {
					key = key.substring(3);
					if (!TextUtil.isValidSQLIdentifier(key)) {
						throw new StatusException.Invalid.NoSuchItem(key, 7);
					}
					validateDate(key, val[0]);
					m_values.add(new FilterDate(val[0]));
					whereSql.append(" AND ").append(Dictionary.xmlToDb(key)).append(" < ?");
				} else if (key.startsWith("gt")) {
					key = key.substring(3);
					if (!TextUtil.isValidSQLIdentifier(key)) {
						throw new StatusException.Invalid.NoSuchItem(key, 7);
					}
					validateDate(key, val[0]);
					m_values.add(new FilterDate(val[0]));
					whereSql.append(" AND ").append(Dictionary.xmlToDb(key)).append(" > ?");
					
				} else if (key.equals("groups")) { 
				
					/* filter[groups](group_id) */
					whereSql.append(" AND principal_id IN( ");
					whereSql.append(" SELECT principal_id FROM pps_group_member_rollup ");
					whereSql.append(" WHERE group_id ");
					
					if (val.length > 1) {
						whereSql.append(" IN (");
						for (int j = 0; j < val.length; ++j)
							whereSql.append("?,");
						// Replaces the trailing comma with the closing bracket. For 3 values,
						// "?,?,?," becomes "?,?,?)".
						whereSql.setCharAt(whereSql.length() - 1, ')');
					} else {
						whereSql.append("=?");
					}
	
					whereSql.append(")");
					
					for (int j = 0; j < val.length; ++j) {
						m_values.add(new Long(Row.parseLong(val[j], key)));
					}
					
				} else if (key.equals("all-subordinates")) { 
				
					/* filter[all-subordinates](group_id) */
					whereSql.append(" AND principal_id IN( ");
					whereSql.append(" SELECT acl_id FROM pps_acl_rollup ");
					whereSql.append(" WHERE parent_acl_id=?");

					whereSql.append(")");
					m_values.add(new Long(Row.parseLong(val[0], key)));
					
				} else if (key.equals("direct-subordinates")) {
					
					/* filter[direct-subordinates](group_id) */
					whereSql.append(" AND principal_id IN( ");
					whereSql.append(" SELECT acl_id FROM pps_acl_rollup ");
					whereSql.append(" WHERE parent_acl_id=?");
					// depth = 1 limits the result to direct children, while all-subordinates takes
					// every depth.
					whereSql.append(" AND depth = 1"); // only direct descendants

					whereSql.append(")");
					m_values.add(new Long(Row.parseLong(val[0], key)));
					
					
				} else {
					if (!TextUtil.isValidSQLIdentifier(key)) {
						throw new StatusException.Invalid.NoSuchItem(key, 7);
					}
	
					// "out-" negates the test: <> or NOT IN instead of = or IN, and IS NOT NULL
					// for "null".
					boolean not = key.startsWith("out");
					if (not)
						key = key.substring(4);
					
					/* Column type of the XML name */
					int type = Dictionary.xmlType(key);
	
					whereSql.append(" AND ").append(Dictionary.xmlToDb(key));
	
					// The literal value "null" becomes IS NULL or IS NOT NULL with no placeholder,
					// so no bind value is added. Any further values in the array are ignored.
					if ("null".equals(val[0])) {
						whereSql.append(not ? " IS NOT NULL" : " IS NULL");
					} else {
						if (val.length > 1) {
							whereSql.append(not ? " NOT IN (" : " IN (");
						
							for (int j = 0; j <  val.length; ++j)
								whereSql.append("?,");
							whereSql.setCharAt(whereSql.length() - 1, ')');
						} else {
							whereSql.append(not ? "<>?" : "=?");
						
						}
						
						/* Bind values according to the column type */
						for (int j = 0; j <  val.length; ++j) {
							// Column types 4 and 1 are bound as Long, and type 3 as a Character
							// built from the numeric value. Every other type is bound as the raw
							// string.
							if ((4 != type) && (1 != type)) {
								if (3 == type)
									m_values.add(new Character((char)Row.parseLong
										(val[j], key)));
								else
									m_values.add(val[j]);
							}
							else
								m_values.add(new Long(Row.parseLong(val[j], key)));
						}
					}
				}
				
				// Checks only the inner characters of the remaining key, which must be letters or
				// '-'. The first and last characters are not checked.
				validateFilter(key);
			}
		}
		
		m_whereSql = whereSql.toString();

		/* Format of order by:
		 * order by column1_name xml_sort_order1, column2_name xml_sort_order2,...,
		 * columnN_name xml_sort_orderN
		 */
		if ( orderBy.size() > 0 ) {
			
			/* Skip duplicate sort columns */
			Set<String> used = new HashSet<String>();
			
			orderBySql.append(" ORDER BY ");
			
			for(i = orderBy.entrySet().iterator(); i.hasNext(); ) {
				/* strip the two-character prefix from the sort key */
				Map.Entry e = (Map.Entry)i.next();
				// Removes the two-character prefix added when the sort key was stored.
				String name = Dictionary.xmlToDb(((String)e.getKey()).substring(2));
				
				/* The add method returns false if the name is already in the set */
				if (used.add(name)) {
				
					// A comma is written before every distinct column except the first. Duplicates
					// after the strip are skipped, so they never add a comma.
					if (used.size() > 1)
						orderBySql.append(',');
					orderBySql.append(name);
					orderBySql.append(e.getValue());
				}
			}
			
		}
		
		m_orderBySql = orderBySql.toString();
		
		/* order by is left out when only the where clause is wanted */
		whereSql.append(whereClauseOnly ? "" : m_orderBySql);
		// Database options always come last, after the order by clause when one is present.
		whereSql.append(ConfigProperty.dbSqlOptions);

		m_sql = whereSql.toString();
		
	}
	
	
	/**
	 * Only checks that the text parses, using the default time zone. The value is parsed again at
	 * bind time with the zone passed to setParams.
	 */
	private void validateDate(String key, 
		String dateValue) throws StatusException {
		
		try {
			Row.toDate(dateValue, TimeZone.getDefault());
		} catch(Exception parseException) {
			throw new StatusException.Invalid.Format
				(key, 2);
		}
	}

	/** @return SQL Filter */
	public String getSQL() {
		return m_sql;
	}
	
	
	/** @return SQL Where Clause Filter */
	public String getWhereSQL() {
		return m_whereSql;
	}
	
	
	/** @return SQL order by Filter */
	public String getOrderBySQL() {
		return m_orderBySql;
	}
	

	/** @return start value */
	public int getStart() {
		return m_start;
	}

	/** @return rows value */
	public int getRows() {
		return m_rows;
	}

	/** Apply parameters to Statement */
	public void setParams(Statement ps, 
		int idx, TimeZone timeZone) throws Exception {
		
		Iterator i = m_values.iterator();
		while (i.hasNext()) {
			Object v = i.next();
			
			if (v instanceof Long) {
				ps.setLong(++idx, ((Long)v).longValue());
			} else if (v instanceof FilterDate) {
				ps.setDate(++idx, Row.toDate(((FilterDate)v).m_date, timeZone));
			} else if (v instanceof String) {
				ps.setString(++idx, (String)v);
			} else  {
				// Anything that is not Long, FilterDate or String is assumed to be the Character
				// added for column type 3.
				ps.setString(++idx, ((Character)v).toString());
			}
		}
	}
	
	
	private static void validateFilter
		(String filter) throws Exception {
		
		String s = filter.toLowerCase();
		 	
		for (int i = 1; i < s.length() - 1; ++i) {
			char c = s.charAt(i);
			if (
				(c != '-') && 
				(( 'a' > c) || (c > 'z'))
			)
				throw new StatusException.Invalid.Format(filter,
				 5);
		}
	}

	/**
	 * Only affects later reads of the flag. m_sql is built in the constructor and is not rebuilt
	 * here.
	 */
	public void setWhereClauseOnly(boolean whereClauseOnly) {
		this.whereClauseOnly = whereClauseOnly;
	}

	public void setStart(int m_start) {
		this.m_start = m_start;
	}

	public void setRows(int rows) {
		this.m_rows = rows;
	}
	
	public static final String FILTER_START = "filter-start";
	public static final String FILTER_ROWS = "filter-rows";
	
}
