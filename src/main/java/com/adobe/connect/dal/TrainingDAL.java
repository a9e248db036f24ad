/*
 * Runs SQL reads and updates over the SCO, ACL rollup, learning-path, transcript, session and
 * permission tables for curricula, learning paths, training catalogs and enrollment. Every method
 * is static: each one prepares a Statement from the given Context, binds positional parameters in
 * the order the placeholders appear in the SQL text, and returns Rows, one Row, a derived value,
 * or nothing. Several methods reshape results in Java. getCurriculumContents puts rows into tree
 * order, getUserCurriculumTranscript and getUserLearningPath adjust a column or a value, and
 * getEnrollmentStatus turns permission bitmasks into a status string. The only shared state is a
 * lazily built icon literal used by verifyCurriculumExists.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrainingDAL {

    private static final Logger logger = LogManager.getLogger(TrainingDAL.class);

    /**
     * Holds the text spliced into the IN list of verifyCurriculumExists; it stays null until the
     * first getCurriculumIconsLiterals call and is reused after that.
     */
    private static String CURRICULUM_ICONS_LITERALS = null;

    /**
     * Returns every enabled SCO under the curriculum in the ACL rollup, with its depth, the type
     * and icon of its source SCO, and the icon of that source's own source. The rows are
     * rearranged so that each item sits right after its parent folder. The loop below depends on
     * the SQL ordering by DEPTH first and then by DISPLAY_SEQ descending.
     */
    public static Rows getCurriculumContents( Context ctx, Id curriculum ) throws Exception {
        Statement ps = ctx.prepareStatement( "SELECT A.DEPTH, B.SCO_ID, B.FOLDER_ID, " +
                "B.NAME, B.TYPE, B.ICON, B.LANG, B.URL_PATH, B.DESCRIPTION, B.DATE_BEGIN, " +
                "B.DATE_END, B.DATE_CREATED, B.DATE_MODIFIED, B.SOURCE_SCO_ID, B.DISPLAY_SEQ," +
                " (SELECT TYPE FROM PPS_SCOS WHERE SCO_ID=B.SOURCE_SCO_ID) AS SOURCE_SCO_TYPE, " +
                "(SELECT ICON FROM PPS_SCOS WHERE SCO_ID=B.SOURCE_SCO_ID) AS SOURCE_SCO_ICON, " +
                "(SELECT ICON FROM PPS_SCOS WHERE SCO_ID=(SELECT SOURCE_SCO_ID FROM PPS_SCOS WHERE SCO_ID=B.SOURCE_SCO_ID)) AS CONTENT_SOURCE_SCO_ICON " +
                "FROM pps_acl_rollup A, PPS_SCOS B " +
                "WHERE A.PARENT_ACL_ID = ? " +
                "AND A.ACL_ID = B.SCO_ID " +
                "AND B.DISABLED IS NULL " +
                "ORDER BY A.DEPTH, B.DISPLAY_SEQ DESC" );

        ps.setId( 1, curriculum );
        Rows source = ps.getRows();


        // Reorder the contents so that each item follows its parent folder.
        LinkedList<Row> dest = new LinkedList<Row>();
        for ( Iterator<Row> iter = source.iterator(); iter.hasNext(); ) {
            Row destRow = iter.next();
            // Rows at depth 0 or 1 are prepended, which reverses the descending DISPLAY_SEQ order.
            // For example, depth-1 items that arrive with sequence 3, 2, 1 end up as 1, 2, 3.
            if( destRow.getLong( "depth" ) <= 1 ) {
                dest.addFirst( destRow );
                continue;
            }
            // Rows arrive in depth order, so any parent that passed the SQL filters is already in
            // dest when its children are reached.
            int idx = getParentIdx( dest, destRow.getId( Sco.FOLDER_ID ).getDatabaseId() );
            // getParentIdx returns dest.size() when no row matches, so an item whose folder row
            // was filtered out of the result is appended at the end.
            if( idx >= dest.size() ) {
                dest.addLast( destRow );
                continue;
            }
            // Each later sibling is inserted at the same slot and pushes earlier ones down, so
            // siblings end up in ascending DISPLAY_SEQ. For example, with the parent at index 0,
            // children with sequence 5 and then 2 give parent, 2, 5.
            dest.add( idx + 1, destRow );
        }
        return Rows.getRows( dest );
    }

    /**
     * Scans dest linearly and compares each row's Sco.ID database id with parentId. It returns the
     * first matching position, or the list size when nothing matches. Every deeper row triggers a
     * full scan, so reordering is quadratic in the number of rows.
     */
    private static  int getParentIdx( LinkedList<Row> dest, long parentId ) throws Exception {
        Iterator<Row> iter = dest.iterator();
        int idx = 0;
        for( ; iter.hasNext(); idx++ ) {
            Row destRow = iter.next();
            if( destRow.getId( Sco.ID ).getDatabaseId() == parentId ) {
               return idx;
            }
        }
        return idx;
    }

    /**
     * Returns the curriculum's learning-path links whose current and target SCOs are both enabled,
     * together with the target's name. The Filter is handed to prepareStatement with the SQL.
     */
    public static Rows getLearningPath(Context ctx, Id curriculumId, Filter filter) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT B.NAME, A.CURRICULUM_ID, A.CURRENT_SCO_ID, A.TARGET_SCO_ID, A.PATH_TYPE FROM (SELECT A1.* FROM PPS_LEARNING_PATH A1, PPS_SCOS A2 WHERE A1.CURRENT_SCO_ID = A2.SCO_ID AND A2.DISABLED IS NULL) A, PPS_SCOS B WHERE A.TARGET_SCO_ID = B.SCO_ID AND B.DISABLED IS NULL AND A.CURRICULUM_ID = ?", filter);
        ps.setId(1, curriculumId);

        return ps.getRows();
    }

    /**
     * Returns each distinct CURRENT_SCO_ID that has at least one learning-path entry in the
     * curriculum, counting only entries whose current and target SCOs are both enabled.
     */
    public static Rows getDependentSCOsInLearningPath(Context ctx, Id curriculumId, Filter filter) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT DISTINCT CURRENT_SCO_ID FROM PPS_LEARNING_PATH WHERE TARGET_SCO_ID " +
                "IN (SELECT SCO_ID FROM PPS_SCOS WHERE DISABLED IS NULL) " +
                "AND CURRENT_SCO_ID IN (SELECT SCO_ID FROM PPS_SCOS WHERE DISABLED IS NULL) " +
                "AND CURRICULUM_ID = ?", filter);
        ps.setId(1, curriculumId);
        return ps.getRows();
    }

    /**
     * Builds request parameters that filter on this SCO as the current SCO and on the
     * COMPLETION_REQUIRED path type. It wraps them in an ActionRequest and a Filter, then
     * delegates to getLearningPath with the curriculum.
     */
    public static Rows getCompletionRequirements( Context ctx, Sco curriculum, Sco sco ) throws Exception
    {
        HashMap<String, String[]> map = new HashMap<String, String[]>();
        map.put( "filter-current-sco-id", new String[] { sco.getString( Sco.ID ) } );
        map.put( "filter-path-type", new String[] { LearningPath.COMPLETION_REQUIRED } );
        ActionRequest req = new ActionRequest( map, ctx );
        Filter filter = new Filter( req );
        return TrainingDAL.getLearningPath( ctx, curriculum, filter );
    }

    /**
     * Produces the numeric enum value mapped to Sco.ICON_CURRICULUM as text. If the map has no
     * such key, get returns null and toString throws a NullPointerException.
     */
    private static String getCurriculumIconsLiterals() {
        if (CURRICULUM_ICONS_LITERALS == null) {
            StringBuffer sbuf = new StringBuffer();
            Map<String, Long> imap = Sco.ENUM_ICON.getMap();
            sbuf.append(imap.get(Sco.ICON_CURRICULUM).toString());
            CURRICULUM_ICONS_LITERALS = sbuf.toString();
        }
        return CURRICULUM_ICONS_LITERALS;
    }

    public static void verifyCurriculumExists(Context ctx, Id curriculumId) throws Exception, StatusException.Invalid, StatusException.Invalid.NoSuchItem {

        // Only the SCO id is bound as a parameter; the icon value is concatenated into the SQL
        // text.
        String selectCurriculumCommandText = "SELECT SCO_ID FROM PPS_SCOS WHERE SCO_ID = ? AND ICON IN (" + getCurriculumIconsLiterals() + ")";
        // The wrapped query yields one row whose boolean column is named by the lowercased EXISTS
        // result type, which is read on the next line.
        Statement cps = ctx.prepareStatement(SQLServerUtilityQueries.wrapWithExists(selectCurriculumCommandText));
        cps.setId(1, curriculumId);
        boolean curriculumExists = cps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
        if (!curriculumExists) {
            // Reached when no SCO has this id or when its icon is not in the list.
            throw new StatusException.Invalid.NoSuchItem( Sco.ID, 4 );
        }
    }

    /**
     * For every enabled SCO under the curriculum, left-joins the user's transcript with the latest
     * non-review DATE_CREATED (A2) and a count of that user's transcripts in status F, P or C
     * (att). STATUS defaults to 'N' when there is no transcript. The certificate column carries
     * the transcript id only for status P, C or R. The override column is 'true' when the
     * transcript's session has a cookie starting with 'tsovr', the kind of row
     * evilCreateOverrideSession can insert.
     */
    public static Rows getUserCurriculumTranscript(Context ctx, Id userId, Id curriculumId) throws Exception {
        String sql = "SELECT A2.TRANSCRIPT_ID, 'access-open' AS ACCESS, 0 AS PATH_TYPE, 'false' AS CREDIT_GRANTED, A2.ASSET_ID, "
                + "A1.SCO_ID, A1.DEPTH, A1.FOLDER_ID, A1.NAME, A1.TYPE as sco_id_type, A1.ICON, A1.LANG, A1.URL_PATH, A1.DESCRIPTION, "
                + "A1.DATE_BEGIN, A1.DATE_END, A1.MAX_RETRIES, A2.DATE_CREATED, A1.DATE_MODIFIED, A1.SOURCE_SCO_ID, (SELECT TYPE "
                + "FROM PPS_SCOS WHERE SCO_ID=A1.SOURCE_SCO_ID) AS SOURCE_SCO_TYPE, CAST(CASE    WHEN A2.STATUS IS NULL THEN 'N'  "
                + " ELSE A2.STATUS END AS NCHAR(1)) AS STATUS, "
                + "A2.SCORE, A2.DATE_CREATED AS DATE_TAKEN, "
                + "(CASE A2.status WHEN 'P' THEN A2.transcript_id "
                + "WHEN 'C' THEN A2.transcript_id WHEN 'R' THEN A2.transcript_id "
                + "END) AS certificate, A2.DATE_CLOSED, A2.MAX_SCORE, "
                + "(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM PPS_USER_SESSIONS US WHERE A2.SESSION_ID = US.SESSION_ID AND US.SESSION_COOKIE LIKE 'tsovr%') "
                + "WHEN 0 THEN 'false' ELSE 'true' END) as override, "
                + "COALESCE(att.attempts, '0') as attempts, "
                + "(SELECT VALUE FROM PPS_ACL_FIELDS AF WHERE AF.ACL_ID=A1.SCO_ID AND AF.FIELD_ID=167) AS EXTERNAL_URL "
                + "FROM "
                + "(SELECT B.SCO_ID, A.ACL_ID, A.DEPTH, B.DISABLED, B.FOLDER_ID, B.DISPLAY_SEQ, B.NAME, B.ICON, B.LANG, B.URL_PATH, B.DESCRIPTION, "
                + "B.DATE_BEGIN, B.DATE_END, B.DATE_CREATED, B.DATE_MODIFIED, B.SOURCE_SCO_ID, B.TYPE, B.MAX_RETRIES "
                + "FROM PPS_SCOS B, PPS_ACL_ROLLUP A WHERE A.PARENT_ACL_ID=? AND A.ACL_ID = B.SCO_ID AND B.DISABLED IS NULL) A1 "
                + "LEFT OUTER JOIN "
                + "(SELECT DISTINCT MAX(A.TRANSCRIPT_ID) AS TRANSCRIPT_ID, A.PRINCIPAL_ID, A.STATUS, A.ASSET_ID, A.SCORE, A.DATE_CLOSED, A.MAX_SCORE, A.SESSION_ID, "
                + "A.DATE_CREATED, A.SCO_ID FROM PPS_TRANSCRIPTS A, "
                + "(SELECT DISTINCT PRINCIPAL_ID, SCO_ID, MAX(DATE_CREATED) AS DATE_CREATED  FROM PPS_TRANSCRIPTS T, pps_acl_rollup ar  WHERE T.PRINCIPAL_ID=? "
                + "     AND T.STATUS!= 'R'      AND T.sco_id = ar.acl_id      AND ar.parent_acl_id=?  GROUP BY T.PRINCIPAL_ID, T.SCO_ID) T2 "
                + "WHERE A.PRINCIPAL_ID=T2.PRINCIPAL_ID AND A.DATE_CREATED=T2.DATE_CREATED AND A.SCO_ID=T2.SCO_ID "
                + "GROUP BY A.PRINCIPAL_ID, A.STATUS, A.ASSET_ID, A.SCORE, A.DATE_CLOSED, A.MAX_SCORE, A.SESSION_ID, "
                + "A.DATE_CREATED, A.SCO_ID ) A2 "
                + "ON (A1.SCO_ID = A2.SCO_ID) "
                + "LEFT OUTER JOIN "
                + "(SELECT sco_id, COUNT(*) AS attempts  FROM PPS_TRANSCRIPTS  WHERE SCO_ID IN    (SELECT acl_id     FROM pps_acl_rollup     WHERE parent_acl_id=?)         AND PRINCIPAL_ID=?         AND STATUS IN ('F', 'P', 'C')     GROUP BY sco_id) att   ON (A2.sco_id = att.sco_id) "
                + "ORDER BY A1.DEPTH, A1.DISPLAY_SEQ DESC ";
        
        Statement ps = ctx.prepareStatement(sql);
        // The bindings follow the placeholders in text order: the A1 rollup parent, then the T2
        // principal and the T2 rollup parent, then the att rollup parent and the att principal.
        ps.setId(1, curriculumId);
        ps.setId(2, userId);
        ps.setId(3, curriculumId);
        ps.setId(4, curriculumId);
        ps.setId(5, userId);
        Rows rs = ps.getRows();

        // Rename the sco_id_type column (index 9) to the sco type column name.
        if (rs.rowCount() > 0) {
            Row row = rs.iterator().next();
            row.columns()[9] = Sco.TYPE;
        }

        return rs;
    }

    /**
     * Returns the curriculum's learning-path entries whose target SCO is enabled, with the user's
     * status for each target. OUTER APPLY b finds the user's latest date_created among transcripts
     * in status I, P, F, C, N or Q, and c takes one transcript at that date. When there is no
     * transcript, the target's type decides between 'N' and 'I'.
     */
    public static Rows getUserLearningPath(Context ctx, Id curriculumId, Id userId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT 'access-open' as access, c.transcript_id, "
                + "CAST(CASE WHEN (c.[status] IS NULL AND s.[type] != 14) THEN 'N' "
                + "WHEN (c.[status] IS NULL AND s.[type] = 14) THEN 'I' "
                + "ELSE c.[status] END AS NCHAR(1)) AS [STATUS], "
                + "s.icon, s.name, s.sco_id, lp.curriculum_id, lp.current_sco_id, lp.target_sco_id, lp.path_type, "
                + "lp.curriculum_id, c.principal_id "
                + "FROM pps_learning_path lp JOIN pps_scos s ON lp.target_sco_id = s.sco_id "
                + "OUTER APPLY (SELECT MAX(date_created) AS date_created FROM pps_transcripts t "
                + "WHERE s.sco_id = t.sco_id AND t.principal_id = ? AND T.[status] IN ('I', 'P', 'F', 'C', 'N', 'Q') ) b "
				+ "OUTER APPLY (SELECT TOP 1 transcript_id, principal_id, [status] FROM pps_transcripts t "
                + "WHERE t.sco_id = s.sco_id "
				+ "AND t.principal_id = ? "
				+ "AND t.date_created = b.date_created "
				+ ") c "
                + "WHERE s.[disabled] IS NULL AND lp.curriculum_id = ?");        
        
        // The first two placeholders are the user in subqueries b and c, and the third is the
        // curriculum.
        ps.setId(1, userId);

        ps.setId(2, userId);

        ps.setId(3, curriculumId);

        Rows rows = ps.getRows();
        // If status (column 2) is null, set it to "not-attempted"
        Iterator<Row> iter = rows.iterator();
        // Under SQL three-valued logic the CASE leaves status null only when both the transcript
        // status and the target's type are null, so only those rows are changed here.
        while (iter.hasNext()) {
        	Row row = iter.next();
        	if (row.getString("status") == null) {
        		logger.info("XXXXXXXXXXXXXX setting null.");
        		row.set("status","not-attempted");
        	}
        }
        return rows;
    }

    /**
     * Returns an ACL-rollup ancestor of the SCO that matches either type/icon condition in the
     * query. Those are the conditions of fetchCurriculumBySco and fetchVirtualClassroomBySco
     * combined. Disabled ancestors are not excluded.
     */
    public static Row fetchRootLearningPathObjectBySco(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT B.SCO_ID, B.FOLDER_ID, B.NAME, B.TYPE, " +
                "B.URL_PATH, B.DESCRIPTION, B.SOURCE_SCO_ID, B.DATE_BEGIN, B.DATE_END, " +
                "B.DATE_CREATED, B.DATE_MODIFIED, B.DISABLED, B.DISPLAY_SEQ " +
                "FROM PPS_ACL_ROLLUP A, PPS_SCOS B " +
                "WHERE A.ACL_ID = ? " +
                "    AND A.PARENT_ACL_ID = B.SCO_ID " +
                "    AND (B.TYPE = 14 OR (B.TYPE = 3 AND B.ICON = 19))" );
        ps.setId( 1, sco );
        return ps.getRow();
    }

    /**
     * Returns the ACL-rollup ancestor of the SCO that has the type code in the query, whether or
     * not it is disabled.
     */
    public static Row fetchCurriculumBySco( Context ctx, Id sco ) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT B.SCO_ID, B.FOLDER_ID, B.NAME, B.TYPE, " +
                "B.URL_PATH, B.DESCRIPTION, B.SOURCE_SCO_ID, B.DATE_BEGIN, B.DATE_END, " +
                "B.DATE_CREATED, B.DATE_MODIFIED, B.DISABLED, B.DISPLAY_SEQ " +
                "FROM PPS_ACL_ROLLUP A, PPS_SCOS B " +
                "WHERE A.ACL_ID = ? " +
                "    AND A.PARENT_ACL_ID = B.SCO_ID " +
                "    AND B.TYPE = 14" );
        ps.setId( 1, sco );
        return ps.getRow();
    }

    /**
     * Returns the ACL-rollup ancestor of the SCO that has the type and icon codes in the query,
     * whether or not it is disabled.
     */
    public static Row fetchVirtualClassroomBySco( Context ctx, Id sco ) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT B.SCO_ID, B.FOLDER_ID, B.NAME, B.TYPE, " +
                "B.URL_PATH, B.DESCRIPTION, B.SOURCE_SCO_ID, B.DATE_BEGIN, B.DATE_END, " +
                "B.DATE_CREATED, B.DATE_MODIFIED, B.DISABLED, B.DISPLAY_SEQ " +
                        "FROM PPS_ACL_ROLLUP A, PPS_SCOS B " +
                        "WHERE A.ACL_ID = ? " +
                "    AND A.PARENT_ACL_ID = B.SCO_ID " +
                "    AND B.TYPE = 3 " +
                "    AND B.ICON = 19");
        ps.setId( 1, sco );
        return ps.getRow();
    }

    /**
     * Returns the user's newest transcript for the SCO by DATE_CREATED. Review transcripts ('R')
     * are skipped unless includeReviewTranscripts is true. NOLOCK reads without shared locks, so
     * uncommitted rows can be seen.
     */
    public static Row fetchLastTranscript( Context ctx, Id user, Id sco,
                                            boolean includeReviewTranscripts ) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT TOP 1 TRANSCRIPT_ID, SCO_ID, ASSET_ID, PRINCIPAL_ID, "
                        + "SESSION_ID, TICKET, STATUS, SCORE, MAX_SCORE, "
                        + "BYTES_UP, BYTES_DOWN, DATE_CREATED, DATE_CLOSED, PERMISSION_ID "
                        + "FROM PPS_TRANSCRIPTS WITH (NOLOCK) WHERE PRINCIPAL_ID = ? AND SCO_ID = ? "
                        + (includeReviewTranscripts ? " " : " AND STATUS <> 'R' ")
                        + "ORDER BY DATE_CREATED DESC");

        ps.setId( 1, user );
        ps.setId( 2, sco );
        return ps.getRow();
    }
    
    public static Rows fetchLastTranscriptByScoList( Context ctx, Id user,
                                           List<Id> scoList, boolean includeReviewTranscripts ) throws Exception {
    	
    	// An empty list would produce an invalid empty IN list, so it is rejected before any SQL
    	// is built.
    	if( scoList == null || scoList.size() == 0 )
    		throw new StatusException.NoData();
    	
    	// RANK numbers each SCO's transcripts from newest to oldest, and the outer WHERE keeps
    	// rank 1. Transcripts that tie on the newest DATE_CREATED all rank 1, so one SCO can
    	// return more than one row.
    	StringBuilder query = new StringBuilder(
    			"SELECT FetchTranscriptBatch.* FROM "
    				+ "(SELECT TRANSCRIPT_ID, SCO_ID, ASSET_ID, PRINCIPAL_ID, "
                	+ "SESSION_ID, TICKET, STATUS, SCORE, MAX_SCORE, "
                	+ "BYTES_UP, BYTES_DOWN, DATE_CREATED, DATE_CLOSED, PERMISSION_ID, "
                	+ "RANK() OVER (PARTITION BY SCO_ID ORDER BY DATE_CREATED DESC) AS DATERANK "
                	+ "FROM PPS_TRANSCRIPTS WITH (NOLOCK) WHERE PRINCIPAL_ID = ? AND SCO_ID IN (");
    	
    	// Emits one placeholder per id; for example, three ids give "?, ?, ?".
    	for( int i=0; i<scoList.size(); i++ )
    		query.append( ( i > 0 ) ? ", ?" : "?" );
    	
    	query.append(") ");
    	
    	// The status condition sits inside the subquery, so review transcripts are removed before
    	// ranking and cannot hide a newer non-review one.
    	query.append( includeReviewTranscripts ? " " : " AND STATUS <> 'R' ");
    	
    	query.append(") FetchTranscriptBatch WHERE FetchTranscriptBatch.DATERANK <= 1");
    	
    	int index = 0;
    	Statement ps = ctx.prepareStatement( query.toString() );
    	// Parameter 1 is the user, and parameters 2 to n+1 are the SCO ids in list order.
    	ps.setId( ++index, user );
    	
    	for( Iterator<Id> iter = scoList.iterator(); iter.hasNext(); )
    		ps.setId( ++index, iter.next() );
    	
    	return ps.getRows();
    }

    /**
     * Inserts a session row with the given id, user and cookie text, stamped with the current
     * time, then reads that row back by SESSION_ID through the same Context. The insert's update
     * count is not checked.
     */
    public static Row evilCreateOverrideSession( Context ctx, long sessionId, Id user, String overrideSession ) throws Exception {
        Statement ps = ctx.prepareStatement( "INSERT INTO PPS_USER_SESSIONS " +
                "   (SESSION_ID, USER_ID, SESSION_COOKIE, DATE_CREATED) VALUES " +
                "   (?,?,?, CURRENT_TIMESTAMP)" );

        ps.setLong( 1, sessionId );
        ps.setId( 2, user );
        ps.setString( 3, overrideSession );
        ps.executeUpdate();

        ps = ctx.prepareStatement( "SELECT SESSION_ID, USER_ID, SESSION_COOKIE, " +
                "   DATE_CREATED, IP_ADDRESS FROM PPS_USER_SESSIONS WHERE SESSION_ID = ? " );
        ps.setLong( 1, sessionId );
        return ps.getRow();
    }

    // Returns the max_score of the most recent transcript record for the sco and user.
    public static String getMaxScoreFromTrans( Context ctx, Id sco, Id user ) throws Exception {
         // Unlike fetchLastTranscript, no status is excluded, so a review transcript can be the
         // newest one.
         Statement ps = ctx.prepareStatement("SELECT top 1 max_score FROM PPS_transcripts WHERE sco_id = ? "
                + "    AND principal_id = ? ORDER BY date_created desc ");
         ps.setId( 1, sco );
         ps.setId( 2, user );
         return ps.getRow().getString( Transcript.MAX_SCORE );
    }

    /**
     * Returns the enabled type -1 SCO whose SOURCE_SCO_ID is the curriculum, using the column list
     * from Sco.getSelectStar.
     */
    public static Row getCurriculumResourceFolder( Context ctx, Id curriculum ) throws Exception {
        Statement ps = ctx.prepareStatement( "SELECT " + new Sco().getSelectStar() +
                " FROM pps_scos WHERE source_sco_id=? AND type=-1 AND disabled IS NULL " );
        ps.setId( 1, curriculum );
        return ps.getRow();
    }
    
    /**
     * Returns enabled resource folders whose source is the folder of an enabled SCO, with the
     * inner type and icon codes, that is sourced from the course. A NoData status becomes a null
     * return, so callers must handle null.
     */
    public static Rows getResourceFolderByCourse( Context ctx, Id courseScoId ) throws Exception {
    	try{
	        StringBuffer sql = new StringBuffer()
	        	.append( "SELECT * FROM PPS_SCOS ")
	        	.append(" WHERE DISABLED IS NULL AND TYPE = -1 AND ICON = -1 ")
	        	.append(" AND SOURCE_SCO_ID IN ( SELECT FOLDER_ID FROM PPS_SCOS " +
	                        " WHERE  TYPE=15 AND ICON = 1 AND DISABLED IS NULL " +
	                        " AND SOURCE_SCO_ID = ?)" );
	        Statement ps = ctx.prepareStatement( sql.toString() );
			ps.setId(1, courseScoId);
	        return ps.getRows();
    	}catch(StatusException.NoData e){
    		return null;
    	}
	}

    /**
     * Follows the SCO's SOURCE_SCO_ID and returns that SCO if it is enabled and has the type and
     * icon codes in the query; it returns null on NoData.
     */
    public static Row getCurriculumAssoc( Context ctx, Id sco ) throws Exception {
    	try{
	        Statement ps = ctx.prepareStatement( " SELECT * FROM PPS_SCOS " +
	                " WHERE SCO_ID = (SELECT SOURCE_SCO_ID FROM PPS_SCOS WHERE SCO_ID = ?) " +
	                " AND TYPE=14 AND ICON=14 " +
	                " AND DISABLED IS NULL ");
	        ps.setId(1, sco);
	        return ps.getRow();
    	}catch(StatusException.NoData e){
    		return null;
    	}
    }

    /**
     * Sets status 'D' on all of the principal's transcripts for the SCO except
     * transcriptToExclude.
     */
    public static void disableTranscripts( Context ctx, Id scoId, Id principalId, Id transcriptToExclude ) throws Exception {
    	Statement ps = ctx.prepareStatement("UPDATE PPS_TRANSCRIPTS SET STATUS='D' WHERE SCO_ID=? AND PRINCIPAL_ID=? AND TRANSCRIPT_ID != ?");
    	ps.setId(1, scoId);
    	ps.setId(2, principalId);
        ps.setId(3, transcriptToExclude);
    	ps.executeUpdates();
    }
    
    /**
     * Sets status 'D' on every one of the principal's transcripts for the SCO.
     */
    public static void disableTranscripts( Context ctx, Id scoId, Id principalId ) throws Exception{
    	Statement ps = ctx.prepareStatement( "UPDATE PPS_TRANSCRIPTS SET STATUS='D' WHERE SCO_ID=? AND PRINCIPAL_ID=?" );
        ps.setId(1,scoId);
        ps.setId(2,principalId);
        ps.executeUpdates();
    }

    // Updates the URL path of a training catalog tree root.
    public static void updateTrainingCatalogUrl( Context ctx, Sco catalog, String urlPath ) throws Exception {
        // The UPDATE FROM join changes URL_PATH only when the SCO is also a tree id with the tree
        // type in the query; otherwise no row is updated.
        Statement ps = ctx.prepareStatement("UPDATE S SET URL_PATH=? FROM PPS_SCOS S, PPS_TREES T WHERE S.SCO_ID=? AND S.SCO_ID = T.TREE_ID AND T.TYPE = 12 " );
        ps.setString( 1, urlPath );
        ps.setId( 2, catalog );
        ps.executeUpdates();
    }

    /**
     * Returns the SCO whose id is stored as text in the source SCO's ACL field 169 and whose
     * SOURCE_SCO_ID is that source. An SQLException, such as one from a failed CAST, is logged and
     * surfaced as NoData.
     */
    public static Row getTrainingCatalogShortcutBySourceSco( Context ctx, Id sourceScoId ) throws Exception {
    	try{
	        Statement ps = ctx.prepareStatement( "SELECT S.* FROM PPS_SCOS S, PPS_ACL_FIELDS AF" +
	                " WHERE S.SCO_ID=CAST(AF.VALUE AS BIGINT) AND S.SOURCE_SCO_ID=AF.ACL_ID AND " +
	                "AF.FIELD_ID=169 AND AF.ACL_ID=? " );
	        ps.setId( 1, sourceScoId );
	        return ps.getRow();
    	}catch(SQLException e){
    		logger.error(e.getMessage(),e);
    		throw new StatusException.NoData();
    	}
    }

    /**
     * Unions two child lists of the folder. The first holds enabled items that have an ACL field 4
     * value, returned as sco_tag, and whose source has the self-enroll field set to 'true'. The
     * second holds enabled type -1 or -3 folders with a null tag. The self-enroll field id comes
     * from the FieldName enum map and is concatenated into the SQL. Items without a field 4 row
     * are left out by the inner join. UNION also drops duplicate rows.
     */
    public static Rows getTrainingCatalogContents( Context ctx, Id sco, Filter filter ) throws Exception {
        Statement ps = ctx.prepareStatement( "SELECT * " +
                "FROM " +
                "(" +
                "SELECT sco_id, source_sco_id, s.name, folder_id, description, type, icon, display_seq, url_path, date_begin, date_end, date_created, " +
                "date_modified, (date_end - date_begin) AS duration, a.value as sco_tag, CASE s.type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder " +
                "FROM pps_scos s, pps_acl_fields a " +
                "WHERE folder_id = ? AND a.acl_id = sco_id AND a.field_id = 4 " +
                "AND source_sco_id IN " +
                "    (SELECT acl_id FROM pps_acl_fields " +
                "     WHERE field_id = "+FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_SELF_ENROLL_ENABLED)+" "+
                "         AND acl_id = source_sco_id " + 
                "         AND value = '" + Boolean.TRUE.toString() + "') AND disabled IS NULL " + 
                "union " + 
                "SELECT sco_id, source_sco_id, s.name, folder_id, description, type, icon, display_seq, url_path, date_begin, date_end, date_created, " +
                "date_modified, (date_end - date_begin) AS duration, NULL as sco_tag, 1 AS is_folder " +
                "FROM pps_scos s " +
                "WHERE folder_id = ? AND disabled is NULL AND (s.type=-1 OR s.type=-3) " +
                ") wrapper " +
                "WHERE 1=1 ", filter );
        // Both placeholders take the same folder id, one for each half of the union.
        ps.setId( 1, sco );
        ps.setId( 2, sco );
        return ps.getRows();
    }

    /**
     * Returns enabled shortcut SCOs that point at the source, each with parent set to the
     * FOLDER_ID of the shortcut's own folder. The two branches differ only in whether the Filter
     * is passed.
     */
    public static Rows getTrainingCatalogLocationsForSco( Context ctx, Id sourceSco, Filter filter ) throws Exception {
        Statement ps;
        if( filter != null ) {
        ps = ctx.prepareStatement("select s1.*, s2.FOLDER_ID as parent " +
                "from PPS_SCOS s1, PPS_SCOS s2 " +
                "where s1.SOURCE_SCO_ID=? and s1.TYPE=? and s1.DISABLED is null " +
                "and s1.FOLDER_ID=s2.SCO_ID", filter );
        } else {
             ps = ctx.prepareStatement("select s1.*, s2.FOLDER_ID as parent " +
                "from PPS_SCOS s1, PPS_SCOS s2 " +
                "where s1.SOURCE_SCO_ID=? and s1.TYPE=? and s1.DISABLED is null " +
                "and s1.FOLDER_ID=s2.SCO_ID" );            
        }
        ps.setId(1, sourceSco);
        // The shortcut type code is looked up from the Sco type enum map instead of being written
        // into the SQL.
        ps.setLong( 2, Sco.ENUM_TYPE.getMap().get( Sco.TYPE_SHORTCUT ));
        return ps.getRows();
    }

    // Copies name, description and dates from the source sco to its catalog shortcuts.
    public static void updateTrainingCatalogShortcutBySourceSco( Context ctx, Id sourceScoId ) throws Exception {
        // Applies to every type 21 row sourced from this SCO, disabled or not.
        Statement ps = ctx.prepareStatement( "UPDATE DEST SET " +
                "DEST.NAME=SRC.NAME, DEST.DESCRIPTION=SRC.DESCRIPTION, DEST.DATE_BEGIN=SRC.DATE_BEGIN, DEST.DATE_END=SRC.DATE_END " +
                "FROM PPS_SCOS DEST, PPS_SCOS SRC " +
                "WHERE SRC.SCO_ID = DEST.SOURCE_SCO_ID " +
                "AND SRC.SCO_ID=? AND + DEST.TYPE = 21" );
        ps.setId(1, sourceScoId );
        ps.executeUpdates();
    }

    /**
     * Gathers the grant and deny bitmasks on the SCO's ACL for each group the principal belongs
     * to, plus group id -12, and drops permissions listed for the account. It returns
     * AclEntry.VIEW, DENIED or PENDING, or an empty string. The query has no ORDER BY, so the row
     * order is whatever the database returns.
     */
    public static String getEnrollmentStatus(Context ctx, Id sco, Id principal ) throws Exception {
	    Statement ps = ctx.prepareStatement(""
        		+ "SELECT z.permissions_granted AS granted, "
                + "z.permissions_denied AS denied, "
                + "p.depth as group_depth "
                + "FROM pps_group_member_rollup p, "
                + "pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), "
                + "pps_permissions z "
                + "WHERE p.principal_id IN (?, -12) "
                + "AND e.acl_id = ? "
                + "AND e.principal_id = p.group_id "
                + "AND e.permission_id = z.permission_id AND z.permission_id not in "
                + "( SELECT ap.permission_id from pps_account_permissions ap WHERE ap.account_id =?)");
        ps.setId( 1, principal );
        ps.setId( 2, sco );
        ps.setId( 3, ctx.getAccount());
	    Rows rows = ps.getRows();


        // Process rows for the view permission
        long bit = Context.Perm.VIEW;
        Iterator<Row> iter = rows.iterator();
        while ( iter.hasNext() ) {
            Row row = iter.next();
            if( bit == ( row.getLong( "denied" ) & bit ) ) {
              break;  // this covers the enrolled functional case because there are no denied
            } else if( bit == ( row.getLong( "granted" ) & bit ) ) {
              return AclEntry.VIEW;
            }
        }

        boolean foundGranted = false;
        // Continues the same iterator after a VIEW deny. For example, rows (denied=VIEW) then
        // (granted=VIEW|OVERRIDE_DENY) stop the first loop at row one, and this loop returns VIEW
        // on row two. If the first loop used up every row, this loop does nothing.
        while ( iter.hasNext() ) {
            Row row = iter.next();
            if( bit == ( row.getLong( "granted" ) & bit ) ) {
                foundGranted = true;
            }
            if( Context.Perm.OVERRIDE_DENY == ( row.getLong( "granted" ) & Context.Perm.OVERRIDE_DENY ) && foundGranted ) {
                return AclEntry.VIEW;
            }
        }

        // Restarts at the first row so that the pending check sees all rows again.
        iter = rows.iterator();

        // Process rows for "pending" permissions
        bit = Context.Perm.PENDING;
        while ( iter.hasNext() ) {
            Row row = iter.next();
            if( bit == ( row.getLong( "denied" ) & bit ) ) {
                return AclEntry.DENIED;
            } else if( bit == ( row.getLong( "granted" ) & bit ) ) {
                return AclEntry.PENDING;
            }
        }

        foundGranted = false;
        while ( iter.hasNext() ) {
            Row row = iter.next();
            if( bit == ( row.getLong( "granted" ) & bit ) ) {
                foundGranted = true;
            }
            if( Context.Perm.OVERRIDE_DENY == ( row.getLong( "granted" ) & Context.Perm.OVERRIDE_DENY ) && foundGranted ) {
                return AclEntry.PENDING;
            }
        }

        // Returned when no rule above grants view or decides pending.
        return "";
    }

    /**
     * Returns true when at least one permission activity exists for the principal and SCO with the
     * activity type described as "self-enrolled". Any exception from getRow, including one for no
     * row or a failing query, yields false.
     */
    public static boolean getSelfEnrollmentStatus(Context ctx, Id sco, Id principal) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT top 1 * FROM pps_permission_activities p WHERE p.principal_id = ? AND p.sco_id = ? " +
        		"AND p.activity_type_id = " +
        		"\t(SELECT activity_type_id " +
        		"\t\tFROM pps_enum_activity_types " +
        		"\t\tWHERE description = ?)");
        ps.setId(1, principal);
        ps.setId(2, sco);
        ps.setString(3, "self-enrolled");
	    try{
	    	ps.getRow();
	    }catch(Exception e){
	    	return false;
	    }
	    return true;
    }

}
