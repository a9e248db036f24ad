/*
 * Backs content search. getSearchHitInfo turns search hits for one asset into rows for the SCOs
 * that use that asset, and getScos runs a wildcard LIKE search over SCOs in the current account.
 * iconFilterSQL and iconFilterParams must stay in step: the first appends one or two icon
 * placeholders, and the second binds exactly that many after the fixed parameters. isSeminar
 * checks whether a SCO sits under a seminar tree.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.search.Hit;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SearchDAL {

	private static final Logger logger = LogManager.getLogger(SearchDAL.class);
	
	/**
	 * Returns one list per SCO row found for the asset, each holding one row per distinct hit
	 * position in sorted order. The caller's hits list is sorted in place and may gain a metadata
	 * entry at the front. An empty hits list returns an empty result without querying.
	 */
	public static List<List<Row>> getSearchHitInfo(Context ctx, String assetId, List<Hit> hits, String filterIcon) throws Exception {

		List<List<Row>> hitRows = new ArrayList<List<Row>>();

		Collections.sort(hits);
		// Add the metadata hit in, if it's missing
		if (hits.size() > 0) {
			Hit firstHit = hits.get(0);
			// The inserted hit has position "0" and goes to index 0 after the sort, so a non-empty
			// list always starts its queries with a metadata hit.
			if (!"metadata".equals(firstHit.m_type)) {
				Hit metadata = new Hit("0", "metadata", null, null);
				hits.add(0, metadata);
			}
		}
						
		Hit prev = null;
		for (Iterator<Hit> iter = hits.iterator(); iter.hasNext();) {
			Hit hit = iter.next();
			
			// Sorting makes equal positions adjacent, and a skipped hit does not advance prev. For
			// example, positions 0, 5, 5, 9 run three queries.
			if (prev != null && prev.m_position.equals(hit.m_position)) continue;
	
			Statement ps = ctx.prepareStatement(
					"SELECT "
							+ "    s.sco_id,"
							+ "    s.folder_id,"
							+ "    s.source_sco_id,"
							+ "    s.name, "
							+ "    s.type,"
							+ "	 s.icon,"
							+ "    s.url_path,"
							+ "    s.date_created, "
							+ "    s.date_modified, "
							+ "    s.description, "
							+ "    a.byte_count, "
							+ "    CAST(? AS NVARCHAR(2048)) AS hit, "
							+ "    CAST(? AS NVARCHAR(2048)) AS hit_type, "
							+ "    CAST(? AS NVARCHAR(2048)) AS hit_url, "
							+ "    CAST(? AS NVARCHAR(2048)) AS thumbnail_path, "
							+ "    (select p.name from pps_acls a WITH (NOLOCK), pps_principals p WITH (NOLOCK) where a.acl_id = s.sco_id and a.owner_principal_id = p.principal_id) as principal_name, "
							+ "    (select sc.name from pps_scos sc WITH (NOLOCK) where s.folder_id = sc.sco_id) as folder_name, "
							+ "    (select sc.name from pps_scos sc WITH (NOLOCK) where s.source_sco_id = sc.sco_id) as source_sco_name, "
							+ "    (SELECT distinct t.type FROM pps_trees t WITH (NOLOCK), pps_acl_rollup r WITH (NOLOCK) "
							+ "    WHERE t.tree_id = r.parent_acl_id AND r.acl_id = s.sco_id) as tree_type, "
							+ "    (SELECT distinct t.type FROM pps_trees t WITH (NOLOCK), pps_acl_rollup r WITH (NOLOCK) "
							+ "    WHERE t.tree_id = r.parent_acl_id AND r.acl_id = s.source_sco_id) as source_tree_type "
							+ "FROM pps_scos s, pps_sco_assets sa, pps_assets a"
							+ " WHERE s.sco_id = sa.sco_id "
							+ "     AND sa.asset_id = a.asset_id "
							+ "     AND sa.version = s.version "
							+ "      AND a.asset_id = ? "
							+ "     AND s.disabled IS NULL "
							+ "     AND (s.type = ? OR s.source_sco_id IS NULL) " 
							+ iconFilterSQL(filterIcon));
			ps.setString(1, hit.m_position);
			ps.setString(2, hit.m_type);
			ps.setString(3, hit.m_url);
			ps.setString(4, hit.m_thumbnail);
			ps.setLong(5, assetId);
			ps.setLong(6, Sco.TYPE_CONTENT);
			iconFilterParams(filterIcon, ps, 7);
	
			// Rows are grouped by index i. Each row of the first query opens a new list, and the
			// i-th row of every later query joins the i-th list. The grouping therefore relies on
			// each query returning the same SCOs in the same order; more rows than the first query
			// makes hitRows.get(i) throw IndexOutOfBoundsException.
			int i = 0;
			for(Iterator<Row> rowIter = ps.getRows().iterator(); rowIter.hasNext(); i++)
			{
				Row row = rowIter.next();
				if (prev == null) {
					List<Row> list = new ArrayList<Row>();
					list.add(row);
					hitRows.add(list);
				} else {
					List<Row> list = hitRows.get(i);
					list.add(row);
				}
			}
			
			prev = hit;
		}
	
		return hitRows;
	}

	/**
	 * Three icons may match either of two values, so they get a two-slot IN clause. Any other icon
	 * gets a single equality, and null adds nothing.
	 */
	private static String iconFilterSQL(String filter) {
		if (null == filter) return "";
		if (Sco.ICON_PRESENTATION.equals(filter) || Sco.ICON_PRESENTATION_HYBRID.equals(filter) || Sco.ICON_PRODUCER_HYBRID.equals(filter)) {
			return " AND s.icon in ( ?, ? )";
		} else {
			return " AND s.icon = ?";
		}
	}
	
	/**
	 * Binds the filter icon at start and, for the two-slot icons, its partner at start + 1.
	 * Presentation pairs with producer, and the two hybrids pair with each other.
	 */
	private static void iconFilterParams(String filter, Statement ps, int start) throws Exception {
		if (null == filter) return;
		ps.setLong(start + 0, filter);
		if (Sco.ICON_PRESENTATION.equals(filter)) {
			ps.setLong(start + 1, Sco.ICON_PRODUCER);
		} else if (Sco.ICON_PRESENTATION_HYBRID.equals(filter)) {
			ps.setLong(start + 1, Sco.ICON_PRODUCER_HYBRID);
		} else if (Sco.ICON_PRODUCER_HYBRID.equals(filter)) {
			ps.setLong(start + 1, Sco.ICON_PRESENTATION_HYBRID);
		}
	}

	public static Rows getScos(Context ctx, String query, String column, Filter filter, String type) throws Exception {
		// Wildcards become LIKE syntax, so "rep*rt?" turns into "rep%rt_". A query that is empty
		// or only "*" returns empty Rows without touching the database.
		query = query.replaceAll("\\*", "%");
		query = query.replaceAll("\\?", "_");
		if ("".equals(query) || "%".equals(query)) {
			logger.info("getScos Search string is empty");
			return Rows.getRows(new ArrayList<>());
		}

		String sql = null;

		String joinSelectColumns = "";
		// The column choice sets how many LIKE placeholders follow the account id, and the
		// bindings below must match: one for name or description, two for nameanddescription or
		// author, four for allfields. Author searches also add principal_login to the owner
		// subquery.
		String sqlConditions = "and s.name like ? ";
		if ("description".equals(column)) {
			sqlConditions = "and s.description like ? ";
		} else if ("nameanddescription".equals(column)) {
			sqlConditions = "and (s.name like ? or s.description like ?) ";
		} else if ("author".equals(column)) {
			joinSelectColumns = ", p.login as principal_login";
			sqlConditions = "and (principal_name like ? or principal_login like ?)";
		} else if ("allfields".equals(column)) {
			joinSelectColumns = ", p.login as principal_login";
			sqlConditions = "and (principal_name like ? or principal_login like ? or s.name like ? or s.description like ?) ";
		}

		// Type 0 SCOs pass only when one of their assets has a positive byte count; other types
		// always pass. webinar_license is 'true' when a quota row with QUOTA_ID 21 exists.
		// Wrapping the query as derived table t lets the type filters use computed columns such as
		// tree_type, and "where 1 = 1" lets each filter start with "and".
		sql =
			"select * from ( "+
			"select s.*, principal_name, folder_name, parent_type, tree_type, grand_parent, "+
			"CASE " + 
			"        WHEN aq.QUOTA_ID IS NOT NULL " + 
			"            THEN 'true' " +  
			"        ELSE 'false' END AS webinar_license" +
			" from pps_scos s WITH (NOLOCK) LEFT OUTER JOIN \t"+
			"(select a.acl_id, p.name as principal_name"+joinSelectColumns+" from pps_acls a WITH (NOLOCK), pps_principals p WITH (NOLOCK) where a.owner_principal_id = p.principal_id) pn ON s.sco_id = pn.acl_id LEFT OUTER JOIN \t"+
			"(select sc.sco_id, sc.folder_id as grand_parent, sc.name as folder_name, sc.type as parent_type from pps_scos sc WITH (NOLOCK)) fd ON s.folder_id = fd.sco_id LEFT OUTER JOIN "+
			"(select distinct r.acl_id, t.type as tree_type from pps_trees t WITH (NOLOCK), pps_acl_rollup r WITH (NOLOCK) where t.tree_id = r.parent_acl_id) tt ON s.sco_id = tt.acl_id "+
			"LEFT OUTER JOIN PPS_ACL_QUOTAS aq ON s.sco_id = aq.acl_id and aq.QUOTA_ID = 21 " +
			"where s.account_id = ? " +
			"and (( EXISTS (SELECT sa.SCO_ID, MAX(sa.VERSION) FROM PPS_SCO_ASSETS sa LEFT OUTER JOIN PPS_ASSETS at ON sa.ASSET_ID = at.ASSET_ID WHERE s.TYPE = 0 AND at.BYTE_COUNT > 0 AND s.SCO_ID = sa.SCO_ID GROUP BY sa.SCO_ID)) OR s.TYPE != 0) " +
			"and s.disabled is null "+
			sqlConditions +
			" ) t " +
			"where 1 = 1 ";

		// narrow the results by the requested type
		if ("14".equals(type)) {
			sql += " and (type = 14 or (type = 3 and icon = 19) or (type = 0 and icon = 1)) ";
		} else if ("3".equals(type)) {
			// A NULL tree_type never satisfies <> 11 (nor = 11 below), so SCOs without a tree row
			// are dropped by these two filters.
			sql += " and (type = 3 and icon <> 19) and tree_type <> 11 ";
		}
		else if("18".equals(type))
		{
			sql += " and (type = 3 and icon = 3) and tree_type = 11 ";
		}
		
		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setLong(1, ctx.getAccount().getDatabaseId());
		ps.setString(2, query);
		
		if ("author".equals(column) || "nameanddescription".equals(column)) {
			ps.setString(3, query);
		} else if ("allfields".equals(column)) {
			ps.setString(3, query);
			ps.setString(4, query);
			ps.setString(5, query);
		}
		

		return ps.getRows();		
	}
	
	/**
	 * Reads one tree above the SCO through pps_acl_rollup and compares its type with
	 * Tree.TYPE_SEMINAR. When no tree matches, getRow throws StatusException.NoData and the answer
	 * is false.
	 */
	public static boolean isSeminar(Context ctx, Id sco) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT top 1 tree_id, type FROM pps_trees WHERE tree_id IN " +
				"    (SELECT parent_acl_id " +
				"     FROM pps_acl_rollup " +
				"     WHERE acl_id = ?) ");
		ps.setId(1, sco);
		String type;
		try {
			type = ps.getRow().getString(Tree.TYPE);
			return Tree.TYPE_SEMINAR.equals(type);
		} catch (StatusException.NoData e) {
			return false;
		}
	}
}
