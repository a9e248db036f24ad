package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoDAL {

	private static final Logger logger = LogManager.getLogger(ScoDAL.class);

	// Lists the SCOs of a folder (or of the folders in folderFilter) with duration, optional
	// source and edit columns and a seminar flag. If the seconds variant fails, the minutes
	// variant is tried instead.
	public static Rows getContents(Context ctx, Id sco, String folderFilter, Filter filter, boolean counters, boolean sourceName, boolean edited, boolean secondsFlag) throws Exception {
		String datediffsql = null;
		String datepartsql = null;
		
		if (secondsFlag){
			// duration in seconds
			datediffsql = "select datediff(second, s.date_begin, s.date_end)";
			datepartsql = "SELECT (datepart(hh, convert(datetime, value))*60*60 + datepart(mi, convert(datetime, value))*60 + datepart(ss, convert(datetime, value))) as value FROM pps_acl_fields WHERE ";
		} else{
			// duration in minutes
			datediffsql = "select datediff(minute, s.date_begin, s.date_end)";
			datepartsql = "SELECT (datepart(hh, convert(datetime, value))*60 + datepart(mi, convert(datetime, value)) + datepart(ss, convert(datetime, value))) as value FROM pps_acl_fields WHERE ";
			logger.debug("ScoDAL::getContents: using minutes flag " + datepartsql);
		}
		try{
			Statement ps = ctx.prepareStatement(
					"SELECT * FROM (" 
					
					+ "SELECT " 
					
					+ "sco_id, source_sco_id, name, "
					+ "folder_id, description, type, "
					+ "icon, display_seq, url_path, "
					+ "date_begin, date_end, date_created, date_modified, "
					
					// recorded duration if stored, otherwise the difference between begin and end
					+ "cast(isnull((select top 1 ssn.* from(" + datepartsql 													
										+ "acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = "
										+ FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION) + " AND s.disabled IS NULL) ssn), ("+datediffsql+")" 
										+ " ) as bigint) as duration, "
					
					+ ((edited) ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 171 AND s.disabled IS NULL) ssn) as recording_edited, ": "")
					+ ((edited) ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 189 AND s.disabled IS NULL) ssn) as recording_edited_duration, ": "")
					
					+ ((sourceName) ? "(SELECT TOP 1 ssn.* FROM (SELECT name FROM pps_scos WHERE sco_id = s.source_sco_id and disabled IS NULL UNION SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 161) ssn) as source_sco_name, ": "")

					// maps the icon of the source SCO to a type name
					+ ((sourceName) ? "CASE(SELECT icon FROM pps_scos source WHERE source.sco_id = s.source_sco_id) "
						+ " WHEN 1 THEN 'course' "
						+ "WHEN 4 THEN 'flv' "
						+ "WHEN 5 THEN 'swf' "
						+ "WHEN 6 THEN 'image' "
						+ "WHEN 7 THEN 'session' "
						+ "WHEN 8 THEN 'archive' "
						+ "WHEN 9 THEN 'attachment' "
						+ "WHEN 19 THEN 'virtual-classroom' "
						+ "WHEN 20 THEN 'transcript' "
						+ "WHEN 1000 THEN 'presentation' "
						+ "WHEN 1011 THEN 'meeting-template' "
						+ "WHEN 1020 THEN 'captivate' "
						+ "WHEN 1021 THEN 'authorware' "
						+ "WHEN 1022 THEN 'html' "
						+ "WHEN 1023 THEN 'producer' "
						+ "WHEN 1024 THEN 'mp3' "
						+ "WHEN 1025 THEN 'pdf' "
						+ "WHEN 1026 THEN 'pdf2swf' "
						+ "WHEN 1027 THEN 'f4v' "
						+ "WHEN 1028 THEN 'mp4' "
						+ "WHEN 1029 THEN 'scorm' "
						+ "WHEN 1030 THEN 'captivate-html5' "
						+ "WHEN 1031 THEN 'captivate-html5s' "
						+ "WHEN 1032 THEN 'presentation-html' "
						+ "WHEN 1033 THEN 'producer-html' "
						+ "WHEN 1035 THEN 'captivate-hybrid' "
						+ "WHEN 1036 THEN 'presentation-hybrid' "
						+ "WHEN 1037 THEN 'producer-hybrid' "
						+ "WHEN 1038 THEN 'pod-hybrid' "
						+ "WHEN 1039 THEN 'pod-html' "
						+ "WHEN 1040 THEN 'pod-swf' "
						+ "ELSE 'no-source-icon' END as source_sco_icon, " : "")

					+ "(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag,"					

					+ "CASE type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder" 

					+ (counters ? ", CASE WHEN s.type <> 0 THEN 0 ELSE (SELECT SUM(a.byte_count) FROM pps_assets a where a.asset_id in (SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) END AS byte_count, (SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id and disabled is null) as ref_count" : "")

					// Determine whether an SCO is a seminar event
					+ " , CASE "
					+ "WHEN s.ICON = 3 AND s.TYPE = 3 AND EXISTS " 
					+ " ("
					+ "select b.sco_id " 
					+ " from pps_scos b WITH (NOLOCK) " 
					+ " where b.folder_id in (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
					+ "\t(select tree_id from pps_trees t WITH (NOLOCK) where t.name='{tree-type-seminars}' AND t.account_id=?) " 
					+ " ) and s.SCO_ID = b.sco_id"
					+ ") " 	
					+ " THEN 'true' ELSE 'false' " 
					+ " END AS is_seminar "
					
					+" FROM pps_scos s WHERE " + (((folderFilter != null) && (0 != folderFilter.length())) ?
					" folder_id IN (" + folderFilter + ") " :
					" folder_id = ? ")
					+ "AND disabled IS NULL" + ") wrapper" + " WHERE 1=1 "

				, filter);
			int index = 0;			
			ps.setId(++index, ctx.getAccount()); // account of the seminar tree

			if( folderFilter == null || 0 == folderFilter.length() ) {
				ps.setId(++index, sco);
			}
			Rows rows = ps.getRows();
			rows.rowCount();

			return rows;
		}catch (Exception e){
			if (secondsFlag){
				logger.error("ScoDAL::GetContents:Using datediff with seconds option, getContents error:  " 
								+ e.getMessage() + " . Retry minutes option");
				return getContents(ctx, sco, folderFilter, filter, counters, false, false, false);		
			}else{
				throw e;
			}
		}
		
	}

	// Paged variant of the folder listing; the page is taken from the filter's start and rows.
	public static Rows getFolderContents(Context ctx, Id sco, String folderFilter, Filter filter, boolean counters, boolean sourceName, boolean edited) throws Exception {
		Statement ps = ctx.prepareStatement(
			"WITH scos AS ( "
			+ "SELECT row_number() over ("+ filter.getOrderBySQL() + ") as row_id, * FROM ("
			+ "SELECT * FROM (" 
			
			+ "SELECT " 
			+ "sco_id, source_sco_id, name, "
			+ "folder_id, description, type, "
			+ "icon, display_seq, url_path, "
			+ "date_begin, date_end, date_created, date_modified, "
			
			+ "isnull((select top 1 ssn.* from(SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = "
									+ FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION) + " AND s.disabled IS NULL) ssn)"+"," +"(select convert(varchar(10), (s.date_end - s.date_begin), 108))" + ") as duration, " 

			+ ((edited) ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 171 AND s.disabled IS NULL) ssn) as recording_edited, ": "")
			+ ((edited) ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 189 AND s.disabled IS NULL) ssn) as recording_edited_duration, ": "")
			
			+ ((sourceName) ? "(SELECT TOP 1 ssn.* FROM (SELECT name FROM pps_scos WHERE sco_id = s.source_sco_id and disabled IS NULL UNION SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 161) ssn) as source_sco_name, ": "")
			
			// maps the icon of the source SCO to a type name
			+ ((sourceName) ? "CASE(SELECT icon FROM pps_scos source WHERE source.sco_id = s.source_sco_id) "
				+ " WHEN 1 THEN 'course' "
				+ "WHEN 4 THEN 'flv' "
				+ "WHEN 5 THEN 'swf' "
				+ "WHEN 6 THEN 'image' "
				+ "WHEN 7 THEN 'session' "
				+ "WHEN 8 THEN 'archive' "
				+ "WHEN 9 THEN 'attachment' "
				+ "WHEN 19 THEN 'virtual-classroom' "
				+ "WHEN 20 THEN 'transcript' "
				+ "WHEN 1000 THEN 'presentation' "
				+ "WHEN 1011 THEN 'meeting-template' "
				+ "WHEN 1020 THEN 'captivate' "
				+ "WHEN 1021 THEN 'authorware' "
				+ "WHEN 1022 THEN 'html' "
				+ "WHEN 1023 THEN 'producer' "
				+ "WHEN 1024 THEN 'mp3' "
				+ "WHEN 1025 THEN 'pdf' "
				+ "WHEN 1026 THEN 'pdf2swf' "
				+ "WHEN 1027 THEN 'f4v' "
				+ "WHEN 1028 THEN 'mp4' "
				+ "WHEN 1029 THEN 'scorm' "
				+ "WHEN 1030 THEN 'captivate-html5' "
				+ "WHEN 1031 THEN 'captivate-html5s' "
				+ "WHEN 1032 THEN 'presentation-html' "
				+ "WHEN 1033 THEN 'producer-html' "
				+ "WHEN 1035 THEN 'captivate-hybrid' "
				+ "WHEN 1036 THEN 'presentation-hybrid' "
				+ "WHEN 1037 THEN 'producer-hybrid' "
				+ "WHEN 1038 THEN 'pod-hybrid' "
				+ "WHEN 1039 THEN 'pod-html' "
				+ "WHEN 1040 THEN 'pod-swf' "
				+ "ELSE 'no-source-icon' END as source_sco_icon, " : "")

			+ "(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag,"					

			+ "CASE type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder" 

			+ (counters ? ", CASE WHEN s.type <> 0 THEN 0 ELSE (SELECT SUM(a.byte_count) FROM pps_assets a where a.asset_id in (SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) END AS byte_count, (SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id and disabled is null) as ref_count" : "")
			
			+ " FROM pps_scos s WHERE " + (((folderFilter != null) && (0 != folderFilter.length())) ?
			" folder_id IN (" + folderFilter + ") " :
			" folder_id = ? ")

			+ "AND disabled IS NULL) wrapper" + " WHERE 1=1 ) wrapper2) " 
			+ "SELECT * FROM scos WHERE row_id BETWEEN ? AND ? ORDER BY row_id ASC"

			);

		int idx = 1;
		if( folderFilter == null || 0 == folderFilter.length() )
			ps.setId(idx++, sco);
		ps.setLong(idx++, filter.getStart()+1);
		ps.setLong(idx, filter.getStart()+filter.getRows());
		return ps.getRows();
	}

	public static Rows getSizes(Context ctx, Id account, Filter filter) throws Exception {
		/*
		 * Handling pagination only make sense if an order by has been specified
		 * Otherwise we end up with unpredictable results
		 */
		boolean usePaging = false;
		if ((filter.getOrderBySQL() != null) && !(filter.getOrderBySQL().equals(""))
				&& (filter.getRows() != 10000000)) {	
			usePaging = true;
		}
		Statement ps = ctx.prepareStatement(
				(usePaging ? "WITH sizes AS ( SELECT row_number() over (" + filter.getOrderBySQL()
						+ ") as row_id, * FROM (" : "") + "SELECT s.sco_id, "

						+ "s.name, " + "s.type, " + "s.icon,"

						// byte_count
						+ "(SELECT SUM(a.byte_count) FROM pps_assets a " + "WHERE a.asset_id IN "
						+ " (SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) AS byte_count,"

						// ref_count
						+ "(SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id "
						+ "AND disabled is NULL)" + "+ (SELECT COUNT(DISTINCT sa.sco_id)"
						+ " FROM pps_sco_assets sa, pps_scos scos "
						+ "   WHERE sa.sco_id <> s.sco_id AND sa.sco_id = scos.sco_id and scos.disabled is NULL"
						+ " AND sa.asset_id IN "
						+ "    (SELECT asset_id FROM pps_sco_assets WHERE sco_id = s.sco_id)) as ref_count, "

						// tree_type
						+ "(SELECT t.type FROM pps_trees t, pps_acl_rollup ar WHERE ar.acl_id = s.sco_id "
						+ "    AND ar.parent_acl_id = t.tree_id) AS tree_type "

						+ " FROM pps_scos s" + " WHERE s.disabled IS NULL AND s.type = 0 "

						+ "AND s.account_id = ?" + (usePaging ? ") wrapper WHERE 1=1  "
						+ "{where_sql}  ) SELECT * FROM sizes WHERE row_id BETWEEN " + Integer.toString(filter.getStart() + 1)
						+ " AND " + Integer.toString(filter.getStart() + filter.getRows()) + " ORDER BY row_id ASC "
						: ""),
				filter);

		ps.setId(1, account);
		if (usePaging) {
			filter.setStart(0);
		}
		return ps.getRows();
	}

	public static Rows getScoChildren(Context ctx, Id parent, boolean purge) throws Exception {
		boolean isScoSeminar = false;
		// check parent sco
		Statement pSco = ctx.prepareStatement("SELECT * " + "FROM pps_scos WITH (NOLOCK) " + "WHERE sco_id = ?");
		pSco.setId(1, parent);
		Row pRow = pSco.getRow();
		if( pRow.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) &&
				pRow.getString(Sco.ICON).equals(Sco.ICON_MEETING) &&
				isSeminar(ctx, parent) ) {	
			isScoSeminar = true;
		}

		Statement ps = ctx.prepareStatement("SELECT TOP " + (ConfigProperty.dbMaxRows - 2) + " " + new Sco().getSelectStar() + " FROM pps_scos " + "WHERE "
		+ "(folder_id = ?" + (isScoSeminar ? " OR source_sco_id = ?" : "") + ") " + "AND sco_id <> ? "
				+ (purge ? "" : "AND disabled IS NULL"));

		int ii = 0;
		ps.setId(++ii, parent);
		if( isScoSeminar )
			ps.setId(++ii, parent);
		ps.setId(++ii, parent);
		
		return ps.getRows();
	}

	private static Row getAdminUser(Context ctx, Id accountId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT TOP 1 principal_id, name FROM pps_principals " +
				"WHERE account_id = ? AND type = 0 and DISABLED IS NULL ORDER BY RecordCreated ASC");
		ps.setId(1, accountId);
		return ps.getRow();
	}

	// looks up the principal with the same login in account -11
	public static Row getTrackingUser(Context ctx, Principal principal) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT TOP 1 principal_id, " + "account_id, " + "name, " + "type, "
				+ "has_children, " + "is_primary, " + "is_hidden, " + "description, " + "login, "
				+ "disabled FROM pps_principals p WHERE p.account_id = -11 " + "AND p.login = ?");
		ps.setString(1, principal.getString(Principal.LOGIN));

		return ps.getRow();
	}

	public static Rows getPhysicalAssets(Context ctx, Id sco, boolean purge) throws Exception {
		Statement ps = ctx.prepareStatement(

				"SELECT distinct sa.asset_id " + " FROM pps_sco_assets sa, pps_scos s, pps_assets a "
						+ " WHERE sa.sco_id=?" + "   AND sa.sco_id = s.sco_id" + "   AND sa.version = s.version"
						+ "   AND sa.asset_id = a.asset_id " + (purge ? "" : "  AND (a.byte_count > 0 OR sa.asset_type=?) ")

		);

		ps.setId(1, sco);
		if (!purge) {
			ps.setLong(2, ScoAsset.TYPE_FCS_MEETING);
		}
		return ps.getRows();
	}

	public static boolean hasReference(Context ctx, Id scoId, Id assetId, String type) throws Exception {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ").append(" CASE WHEN EXISTS(").append("  SELECT sa2.sco_id ")
				.append("  FROM pps_sco_assets sa2, pps_scos s2, pps_assets a2 ")
				.append("  WHERE sa2.asset_id = a2.asset_id " + "    AND sa2.sco_id = s2.sco_id ")
				.append("    AND sa2.version = s2.version ");
		if (scoId == null) {
			if (type == null) {
				query.append("    AND a2.asset_id <> ? "); // referenced in other SCOs
			} else {
				query.append("    AND (a2.asset_id <> ? OR sa2.asset_type <> ?) "); // referenced in other SCOs
			}
		} else {
			query.append("    AND s2.sco_id <> ? ");
		}
		query.append("    AND a2.physical_path=a.physical_path" + "    AND s2.disabled IS NULL) ")
				.append(" THEN 1 ELSE 0 END AS has_ref " + " FROM pps_assets a " + " WHERE a.physical_path!='SESSION' "
						+ "AND a.asset_id=? ");

		Statement ps = ctx.prepareStatement(query.toString());

		int index = 0;
		if (scoId == null) {
			ps.setId(++index, assetId);
			if (type != null) {
				ps.setLong(++index, type);
			}
		} else {
			ps.setId(++index, scoId);
		}

		ps.setId(++index, assetId);

		Row row = ps.getRow();
		boolean result = row.getBoolean("has-ref");

		return result;
	}

	public static Rows getPrevAssets(Context ctx, Sco sco, boolean forceDelete) throws Exception {
		Statement ps = ctx.prepareStatement(

				"SELECT distinct sa.asset_id, sa.asset_type " + " FROM pps_sco_assets sa, pps_scos s, pps_assets a "
						+ " WHERE sa.sco_id=?" + "   AND sa.sco_id = s.sco_id" + "   AND sa.version < s.version"
						+ "   AND sa.asset_id = a.asset_id" + "   AND ISNULL(sa.deleted,0) <> 1"
						+ (forceDelete ? "" : "  AND a.byte_count > 0 ")

		);
		ps.setId(1, sco);
		return ps.getRows();
	}

	public static void setDeleteScoAsset(Context ctx, Id scoId, Id assetId) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE pps_sco_assets " + "SET deleted = ? " + "WHERE sco_id = ? "
		+ " AND asset_id = ? ");
		ps.setLong(1, 1L); // true
		ps.setId(2, scoId);
		ps.setId(3, assetId);
		ps.executeUpdates();
	}
	
	public static Transcript getTranscriptBySco(Context ctx, Id sco, Id assetId, boolean useCurrent) throws Exception {
    	Statement ps = ctx.prepareStatement(
       		"SELECT TOP 1 " + ((useCurrent) ? new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " "
            + ((useCurrent) ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
       		+ "WHERE sco_id = ? AND session_id = ? "
            + ((assetId == null) ? "AND asset_id IS NULL " : "AND asset_id = ? ")
       		+ "AND date_closed IS NULL ORDER BY date_created DESC");
    	
   		ps.setId(1, sco);
   		ps.setId(2, ctx.getSession());
   		if (assetId != null)
   			ps.setId(3, assetId);

    	return new Transcript(ps.getRow());
    }
	
	public static Transcript getTranscriptByScoAndPrincipal(Context ctx, Id sco, Id principal, boolean useCurrent) throws Exception {
    	Statement ps = ctx.prepareStatement(
        	"SELECT TOP 1 " + new Transcript().getSelectStar() + " "
            + ((useCurrent) ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
    		+ "WHERE sco_id = ? AND principal_id = ? "
        	+ "ORDER BY date_created DESC");
    	
    	ps.setId(1, sco);
    	ps.setId(2, principal);

    	return new Transcript(ps.getRow());
    }

}
