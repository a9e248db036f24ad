package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.reporting.dw.reports.GroupReport;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ReportingDAL {

    /**
     * Date part names and abbreviations that SQL Server's DATEADD accepts. These strings are
     * spliced into report SQL, so any name outside this set is refused before a statement is
     * built.
     */
    private static final Set<String> DATEADD_PARTS = new HashSet<String>(Arrays.asList(
            "year", "yy", "yyyy", "quarter", "qq", "q", "month", "mm", "m",
            "dayofyear", "dy", "y", "day", "dd", "d", "week", "wk", "ww",
            "weekday", "dw", "w", "hour", "hh", "minute", "mi", "n",
            "second", "ss", "s", "millisecond", "ms", "microsecond", "mcs",
            "nanosecond", "ns"));

    /**
     * Trims the granularity and checks it, ignoring case, against DATEADD_PARTS. It returns the
     * trimmed text in its given case, so "Week " comes back as "Week". Null becomes the empty
     * string, which is not in the set, so null, blank or unknown input always throws
     * IllegalArgumentException.
     */
    private static String datePart(String granuality) {
        String part = granuality == null ? "" : granuality.trim();
        if (!DATEADD_PARTS.contains(part.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Unsupported date part: " + granuality);
        }
        return part;
    }

    public static Rows getReportUserTrainingTranscripts(
            Context ctx,
            Principal principal,
            ActionRequest req) throws Exception {
            
        // The first branch takes each SCO's completed ('C') and passed ('P') results for the
        // principal. The latest date for each SCO and status is matched back to pps_transcripts to
        // pick one transcript id, which also serves as the certificate. The UNION ALL branch adds
        // every other transcript except status 'D', with no certificate. Both column lists must
        // stay in the same order for the union.
        Statement ps  = ctx.prepareStatement(
        	"SELECT * FROM " +
        	"(" +
        	"    SELECT " +
        	"        MAX(all_trans.transcript_id) AS transcript_id, " +
        	"        MAX(prin_sco_trans_max_date_etc.name) AS name, " +
        	"        prin_sco_trans_max_date_etc.sco_id, " +
        	"        MAX(prin_sco_trans_max_date_etc.url_path) AS url_path, " +
        	"        prin_sco_trans_max_date_etc.principal_id, " +
        	"        prin_sco_trans_max_date_etc.status, " +
        	"        MAX(prin_sco_trans_max_date_etc.login) AS login, " +
        	"        MAX(prin_sco_trans_max_date_etc.score) AS score, " +
        	"        MAX(prin_sco_trans_max_date_etc.max_score) AS max_score, " +
        	"        MAX(prin_sco_trans_max_date_etc.date_taken) AS date_taken, " +
        	"        MAX(all_trans.transcript_id) AS certificate, " +
        	"        MAX(prin_sco_trans_max_date_etc.principal_name) AS principal_name, " +
        	"        (SELECT value FROM pps_acl_fields WHERE " +
   			"            acl_id = prin_sco_trans_max_date_etc.sco_id AND field_id = 4) as sco_tag, " +
			"        MAX(prin_sco_trans_max_date_etc.sco_id_type) AS sco_id_type, " +
			"        MAX(prin_sco_trans_max_date_etc.icon) AS icon " +
        	"    FROM " +
        	"        pps_transcripts all_trans, " +
        	"        ( " +
        	"         SELECT " +
        	"            p.principal_id, " +
        	"            scos.sco_id, " +
        	"            t.status, " +
        	"            MAX(scos.name) AS name, " +
        	"            MAX(scos.url_path) AS url_path, " +
        	"            MAX(p.login) AS login, " +
        	"            MAX(t.score) AS score, " +
        	"            MAX(t.max_score) AS max_score, " +
        	"            MAX(t.date_created) AS date_taken, " +
        	"            MAX(p.name) AS principal_name, " +
			"            (SELECT value FROM pps_acl_fields WHERE " +
				"            acl_id = scos.sco_id AND field_id = 4) as sco_tag, " +
			"            MAX(scos.type) AS sco_id_type, " +        
			"            MAX(scos.icon) AS icon " +
        	"         FROM pps_transcripts t, pps_principals p, " +
        	"            pps_scos scos " +
        	"         WHERE t.principal_id = p.principal_id " +
        	"            AND t.sco_id = scos.sco_id " +
        	"            AND t.status IN ('C', 'P') " +
        	"            AND t.principal_id = ? " +
        	"         GROUP BY " +
        	"            scos.sco_id, p.principal_id, t.status " +
        	"        ) prin_sco_trans_max_date_etc " +
        	"    WHERE " +
        	"        prin_sco_trans_max_date_etc.sco_id = all_trans.sco_id " +
        	"        AND prin_sco_trans_max_date_etc.principal_id = all_trans.principal_id " +
        	"        AND prin_sco_trans_max_date_etc.status = all_trans.status " +
        	"        AND prin_sco_trans_max_date_etc.date_taken = all_trans.date_created " +
        	"    GROUP BY " +
        	"        prin_sco_trans_max_date_etc.sco_id, " +
        	"        prin_sco_trans_max_date_etc.principal_id, " +
        	"        prin_sco_trans_max_date_etc.status " +
        	"    UNION ALL " +
        	"    SELECT " +
        	"        t.transcript_id, " +
        	"        scos.name AS name, " +
        	"        scos.sco_id, " +
        	"        scos.url_path, " +
        	"        p.principal_id, " +
        	"        t.status AS status, " +
        	"        p.login, " +
        	"        t.score, " +
        	"        t.max_score, " +
        	"        t.date_created AS date_taken, " +
        	"        NULL AS certificate, " +
        	"        p.name AS principal_name, " +
			"        (SELECT value FROM pps_acl_fields WHERE " +
				"        acl_id = scos.sco_id AND field_id = 4) as sco_tag, " +
			"        scos.type as sco_id_type, " +        
			"        scos.icon " +
        	"    FROM pps_transcripts t, pps_principals p, " +
        	"        pps_scos scos " +
        	"    WHERE t.principal_id = p.principal_id " +
        	"        AND t.sco_id = scos.sco_id " +
        	"        AND t.status NOT IN ('D', 'C', 'P') " +
        	"        AND t.principal_id = ?) t WHERE 1=1",
            new Filter(req));
        
       	// Both markers are the principal id: the first is for the C/P branch and the second for
       	// the other-status branch.
       	ps.setId(
			1, 
			principal);
       	ps.setId(
			2, 
			principal);
		return ps.getRows();     
    }


    public static Rows getReportTrainingEnrollees(
            Context ctx,
            Sco sco,
            ActionRequest req) throws Exception {
            
        Statement ps  = ctx.prepareStatement(
        	"SELECT * FROM (" +
        	"  SELECT " +
        	"    prin_tran_info.transcript_id, " +
        	"    ? AS sco_id, " +
        	"    enrollees.principal_id, " +
        	"    ISNULL(prin_tran_info.status, 'N') AS status, " +
        	"    prin_tran_info.score, " +
        	"    prin_tran_info.max_score, " +
        	"    prin_tran_info.certificate, " +
        	"    prin_tran_info.attempts, " +
        	"    enrollees.login, " +
        	"    prin_tran_info.date_created, " +
        	"    enrollees.name AS principal_name " +
        	"  FROM " +
        	"   ( " +
        	"    SELECT " +
        	"        prin_status_date_attempts_etc.principal_id, " +
        	"        prin_status_date_attempts_etc.attempts, " +
        	"        all_trans.status, " +
        	"        prin_status_date_attempts_etc.score, " +
        	"        prin_status_date_attempts_etc.max_score, " +
			"        prin_status_date_attempts_etc.date_created, " +
        	"        ( " +
        	"         CASE all_trans.status " +
        	"             WHEN 'C' THEN MAX(transcript_id) " +
       		"             WHEN 'P' THEN MAX(transcript_id) " +
        	"             ELSE MAX(transcript_id) " +
            "         END " +
        	"        ) AS transcript_id, " +
        	"        ( " +
        	"         CASE all_trans.status " +
        	"             WHEN 'C' THEN MAX(transcript_id) " +
        	"             WHEN 'P' THEN MAX(transcript_id) " +
        	"             ELSE NULL " +
        	"         END " +
        	"        ) AS certificate " +
        	"    FROM " +
        	"        ( " +
        	"            SELECT " +
        	"                principal_id, " +
        	"                SUM(c_attempts + f_attempts) AS attempts, " +
        	"                (CASE " +
        	"                    WHEN MAX(c_date_created) IS NOT NULL THEN 'C' " +
       		"                    WHEN MAX(p_date_created) IS NOT NULL THEN 'P' " +
        	"                    WHEN MAX(i_date_created) IS NOT NULL THEN " +
        	"                    (CASE " +
        	"                        WHEN MAX(f_date_created) IS NOT NULL THEN " +
        	"                            (CASE " +
            "                                WHEN MAX(i_date_created) >= MAX(f_date_created) THEN 'I' " +
            "                                ELSE 'F' " +
            "                             END) " +
            "                        ELSE 'I' " +
            "                     END) " +
   			"                    WHEN MAX(f_date_created) IS NOT NULL THEN 'F' " +
        	"                    ELSE 'N' " +
        	"                 END) AS status, " +
       		"                (CASE " +
        	"                    WHEN MAX(c_date_created) IS NOT NULL THEN MAX(c_date_created) " +
        	"                    WHEN MAX(p_date_created) IS NOT NULL THEN MAX(P_date_created) " +
        	"                    WHEN MAX(i_date_created) IS NOT NULL THEN " +
        	"                    (CASE " +
        	"                        WHEN MAX(f_date_created) IS NOT NULL THEN " +
        	"                            (CASE " +
            "                                WHEN MAX(i_date_created) >= MAX(f_date_created) THEN MAX(i_date_created) " +
            "                                ELSE MAX(f_date_created) " +
            "                             END) " +
            "                        ELSE MAX(i_date_created) " +
            "                     END) " +
   			"                    WHEN MAX(f_date_created) IS NOT NULL THEN MAX(f_date_created) " +
   			"                    ELSE NULL " +
       		"                 END) AS date_created, " +
			"                MAX(score) AS score, " +
            "                MAX(max_score) AS max_score " +
		"            FROM " +
        "                ( " +
        "                    SELECT " +
        "                        principal_id, " +
        "                        status, " +
        "                        (CASE status " +
        "                            WHEN 'C' THEN 1 " +
        "                            WHEN 'P' THEN 1 " +
        "                            ELSE 0 " +
        "                         END) AS c_attempts, " +
        "                        (CASE status " +
        "                            WHEN 'F' THEN COUNT(*) " +
        "                            ELSE 0 " +
  		"                         END) AS f_attempts, " +
        "                        (CASE status " +
        "                            WHEN 'C' THEN MAX(date_created) " +
        "                            ELSE NULL " +
        "                         END) AS c_date_created, " +
        "                        (CASE status " +
        "                            WHEN 'P' THEN MAX(date_created) " +
        "                            ELSE NULL " +
        "                         END) AS p_date_created, " +
        "                        (CASE status " +
        "                            WHEN 'F' THEN MAX(date_created) " +
  		"                            ELSE NULL " +
  		"                         END) AS f_date_created, " +
  		"                        (CASE status " +
  		"                            WHEN 'I' THEN MAX(date_created) " +
  		"                            ELSE NULL " +
  		"                         END) AS i_date_created, " +
		"                        MAX(score) AS score, " +
        "                        MAX(max_score) AS max_score " +
        "                    FROM " +
        "                        pps_transcripts " +
        "                    WHERE " +
        "                        sco_id = ? " +
        "                        AND principal_id IS NOT NULL " +
        "                        AND status IN ('I', 'F', 'P', 'C') " +
        "                    GROUP BY " +
        "                        principal_id, " +
        "                        status " +
        "                ) prin_trans_by_status " +
        "            GROUP BY prin_trans_by_status.principal_id " +
        "        ) prin_status_date_attempts_etc " +
        "    LEFT OUTER JOIN " +
        "        ( " +
        "            SELECT " +
        "                * " +
        "            FROM " +
        "                pps_transcripts " +
        "            WHERE " +
        "                SCO_ID = ? " +
        "                AND PRINCIPAL_ID IS NOT NULL " +
        "                AND status IN ('I', 'F', 'P', 'C') " +
        "        ) all_trans " +
        "    ON " +
        "        all_trans.principal_id = prin_status_date_attempts_etc.principal_id " +
        "        AND all_trans.status = prin_status_date_attempts_etc.status " +
        "        AND all_trans.date_created = prin_status_date_attempts_etc.date_created " +
        "    GROUP BY " +
        "        prin_status_date_attempts_etc.principal_id, " +
        "        all_trans.status, " +
		"        prin_status_date_attempts_etc.attempts, " +
        "        prin_status_date_attempts_etc.score, " +
        "        prin_status_date_attempts_etc.max_score, " +
        "        prin_status_date_attempts_etc.date_created " +
        "  ) prin_tran_info " +
        "  RIGHT OUTER JOIN " +
        "  ( " +
        "    SELECT " +
        "        distinct " +
        "        p.principal_id, " +
        "        p.name, " +
        "        p.login " +
        "    FROM " +
        "        pps_acl_entries as a, " +
        "        pps_group_member_rollup g, " +
        "        pps_principals p " +
        "    WHERE " +
        "        a.principal_id = g.group_id " +
        "        AND g.principal_id = p.principal_id " +
        "        AND p.has_children = 0 " +
        "        AND p.disabled IS NULL " +
        "        AND a.permission_id IN (2, 10, 14, 22) " +
        "        AND p.principal_id > 0 " +
        "        AND a.acl_id = ? " +
        "  ) enrollees " +
        "   ON enrollees.principal_id = prin_tran_info.principal_id" +
        ") x WHERE 1=1",
            new Filter(req));

		// The four markers bind in text order: the constant sco_id in the outer select, the sco
		// filter in prin_trans_by_status, the sco filter in all_trans, then the ACL id of the
		// enrollee list. All four get the same SCO id, so the course's ACL id is its SCO id.
		int paramIndex = 0;
		paramIndex++;
       	ps.setId(
       			paramIndex, 
       			sco.getId(Sco.ID));
		paramIndex++;
       	ps.setId(
       			paramIndex, 
       			sco.getId(Sco.ID));

		paramIndex++;
       	ps.setId(
       			paramIndex, 
       			sco.getId(Sco.ID));
       	
		paramIndex++;
       	ps.setId(
       			paramIndex, 
       			sco.getId(Sco.ID));

		return ps.getRows();     
    }

  
    public static Rows getReportTrainingTranscripts(
            Context ctx,
            Sco sco,
            ActionRequest req) throws Exception {
            
        // Transcripts are reached through user sessions here, so a transcript with no matching
        // session, user and principal is dropped. The certificate is the transcript id only for P
        // or C, otherwise NULL.
        Statement ps  = ctx.prepareStatement(
			"SELECT * FROM " +
			"(SELECT t.transcript_id, " +
			"    scos.name AS name, " +
			"    scos.sco_id, " +
			"    p.principal_id, " +
			"    t.status AS status, " +
			"    p.login, " +
			"    t.score, " +
			"    t.date_created AS date_taken, " +
			"    (CASE t.status " +
			"	   WHEN 'P' THEN t.transcript_id " +
			"	   WHEN 'C' THEN t.transcript_id " +
			"	   END) AS certificate, " +
			"    p.name AS principal_name, " +
			"    (SELECT value FROM pps_acl_fields WHERE " +
			"	   acl_id = scos.sco_id AND field_id = 4) as sco_tag, " +
			"  scos.type, " +	
			"   scos.icon " +
			"FROM pps_transcripts t, pps_user_sessions s, pps_principals p, " +
			"    pps_users u, pps_scos scos " +
			"WHERE t.session_id = s.session_id " +
			"    AND s.user_id = p.principal_id " +
			"    AND s.user_id = u.user_id " +
			"    AND t.sco_id = scos.sco_id " +
			"    AND t.sco_id = ? " +
            ") t WHERE 1=1",
            new Filter(req));
        
       	ps.setId(
			1, 
			sco);
		return ps.getRows();     
    }

 
    /**
     * This counts distinct enabled principals of type 0 who get permission 2 on the SCO through
     * group rollup. The index hint fixes the plan on pps_acl_entries. COUNT always returns exactly
     * one row, even when there are no enrollees.
     */
    public static Row getReportCourseEnrollees(
            Context ctx,
            Sco sco) throws Exception {
            
        Statement ps  = ctx.prepareStatement(
               "SELECT COUNT(DISTINCT P.PRINCIPAL_ID) AS NUM_ENROLLEES " +
               " FROM pps_acl_entries AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
               "PPS_GROUP_MEMBER_ROLLUP G, " +
               "PPS_PRINCIPALS P " +
               "WHERE A.ACL_ID = ? " +
               "AND A.PRINCIPAL_ID = G.GROUP_ID " +
               "AND G.PRINCIPAL_ID = P.PRINCIPAL_ID " +
               "AND P.TYPE = 0 " +
               "AND P.DISABLED IS NULL " +
               "AND A.PERMISSION_ID = 2" );

       	ps.setId(
			1, 
			sco.getId(Sco.ID));

		return ps.getRow();     
    }
 
    public static Rows getReportMyCalendar(
    		Context ctx,
            Principal principal,
            ActionRequest req) throws Exception { 	 	
    	// Lists SCOs the principal can reach through any group in its rollup with permission 2, 10
    	// or 22, inside the current account. The OUTER APPLY on transcripts takes the newest
    	// status that is not R or X, and 'completed' is true for C, P or F. MAX(permission_id)
    	// folds several grants into one row per SCO.
    	String SQL = "SELECT t.*, a.DOMAIN_NAME + t.URL_PATH as url FROM " + 
			" (SELECT s.sco_id, s.name, s.description, s.account_id, s.date_created, s.date_modified, s.date_begin, s.date_end, s.type, s.icon, " +
			" af.value as sco_tag, s.url_path, " +
			" case when (s.date_end < current_timestamp) then 'true' else 'false' end AS expired," +
			" MAX(e.permission_id) as permission_id, " +
			"  CASE ts.STATUS "+
			" WHEN 'C' THEN 'true' " +
			" WHEN 'P' THEN 'true' " +
			" WHEN 'F' THEN 'true' " +
			" ELSE 'false' " +
			" END AS completed " +
			" FROM PPS_SCOS s  " + 
			"JOIN PPS_ACL_ENTRIES e ON e.ACL_ID=s.SCO_ID " +
			" OUTER APPLY " +			 
			" (SELECT value FROM pps_acl_fields WHERE " +
			"	 acl_id = s.sco_id  AND field_id = 4) af " +
			" OUTER APPLY " +
			" (SELECT TOP 1 status FROM pps_transcripts t1 WHERE t1.sco_id = s.sco_id "+
			"   AND t1.principal_id=? AND status NOT IN ('R', 'X') ORDER BY DATE_CREATED DESC) ts "+
			" WHERE e.principal_id IN "+
			" (SELECT DISTINCT group_id FROM PPS_GROUP_MEMBER_ROLLUP where PRINCIPAL_ID=?) " +
			" AND e.permission_id IN (2, 10, 22) AND s.disabled IS NULL " +      
			" GROUP BY s.sco_id, s.name, s.description, s.date_created, " +
			"s.date_modified, s.date_begin, s.date_end, s.type, s.icon, s.account_id, " +
			"s.url_path, af.value, ts.status) t JOIN PPS_ACCOUNTS a ON a.ACCOUNT_ID = t.ACCOUNT_ID " +
			"WHERE a.ACCOUNT_ID=? ";
		Statement ps  = ctx.prepareStatement( SQL, new Filter(req) );
		
       	// The markers bind in text order: the principal for the transcript lookup, the principal
       	// for the group rollup, then the context account.
       	ps.setId(
			1, 
			principal);
       	ps.setId(
			2, 
			principal );
       	ps.setId(
			3, 
			ctx.getAccount() );
		return ps.getRows();     
    }    

	/**
	 * groupIDs is a comma-separated list. One "?" marker is built for each element, so "3,7,9"
	 * gives "?, ?, ?", and each element is then bound as a long in the same order. Elements are
	 * not trimmed, so spaces around ids reach setLong as they are.
	 */
	public static Rows getGroupNamesByIds (Context ctx, String groupIDs) throws Exception {
		String[] gIds = groupIDs.split(",");
		StringBuilder listParams = new StringBuilder();
		int ii = 0;
		for (String gid: gIds) {
			if (ii > 0) {
				listParams.append(", ?");
			} else {
				listParams.append("?");
			}
			ii++;
		}
		// The table name comes from GroupReport, not from the caller. Only the ids are bound as
		// parameters.
		String SQL = "SELECT group_name FROM " + new GroupReport().getFactTable() + " WHERE group_id in (" 
			+ listParams + ")";
		Statement ps  = ctx.prepareStatement( SQL );
		int pp = 1;
		for (String gid:gIds) {
			ps.setLong(pp++, gid);
		}
		return ps.getRows();
	}
	
	/**
	* This report lists various number of timeframes
	* and shows max_cl_used and cl_denied in any given timeframe
	* @param ctx DB context
	* @param startDate interval start date
	* @param endDate interval end date
	* @param granuality time interval, e.g. week, month
	* @param maxrecursion max number of recursive calls to generate time intervals
	* @param accountId account id
	* @return time intervals between given dates
	*/
	public static Rows getReportConcurrentLearner(Context ctx, Date startDate, Date endDate, String granuality, int maxrecursion, Id accountId) throws Exception {		
		// The date part goes into the SQL as text because DATEADD takes it as a keyword, not a
		// bound value, so only names from the DATEADD_PARTS list get this far.
		String part = datePart(granuality);
		// INTERVALS is a recursive CTE. Each step adds one date part to TO_DATE until it reaches
		// endDate, so the number of steps grows with the range divided by the part. For example, a
		// year by "day" takes about 365 steps. The maxrecursion argument must allow that, or SQL
		// Server stops the query with an error.
		Statement ps  = ctx.prepareStatement("WITH "
				+ "INTERVALS (FROM_DATE, TO_DATE) "
				+ "AS ( "
				+ "SELECT "
				+ "CAST( ? AS DATETIME ) as FROM_DATE,  "
				+ "DATEADD("+part+", 1, CAST( ? AS DATETIME )) AS TO_DATE  "
				+ "UNION ALL "
				+ "SELECT TO_DATE, DATEADD("+part+", 1, TO_DATE) "
				+ "FROM INTERVALS "
				+ "WHERE TO_DATE < ? "
				+ "), "
				+ "WRAP_INTERVALS AS ( "
				+ "SELECT DISTINCT "
				+ "(CASE  "
				+ "WHEN i.FROM_DATE < ? THEN  "
				+ "CAST( ? AS DATETIME ) ELSE i.FROM_DATE END) AS [FROM_DATE], "
				+ "(CASE  "
				+ "WHEN (i.TO_DATE > ? OR i.TO_DATE IS NULL) THEN  "
				+ "CAST( ? AS DATETIME ) "
				+ "ELSE i.TO_DATE END) AS [TO_DATE]  "
				+ "FROM INTERVALS i "
				+ ") "
				+ "SELECT  "
				+ "i.FROM_DATE, "
				+ "i.TO_DATE, "
				+ " MAX(CASE "
				+ "WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE THEN l.RESERVED_LICENSES "
				+ "ELSE 0 "
				+ "END "
				+ ") AS PEAK_CONCURRENT_LEARNERS, "
				+ "SUM("
				+ "CASE "
				+ "WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE AND l.STATUS = 'D' THEN 1 "
				+ "ELSE 0 "
				+ "END "
				+ ") AS USERS_DENIED "
				+ "FROM PPS_TRAINING_LICENSE_ACTIVITY l, WRAP_INTERVALS i "
				+ "WHERE ACCOUNT_ID = ? "
				+ "GROUP BY i.FROM_DATE, i.TO_DATE "
				+ "ORDER BY FROM_DATE "
				+ "OPTION (MAXRECURSION "+maxrecursion+") "
				);
		
				// The eight markers are bound by position in text order: recursion seed from and
				// to (startDate twice), recursion bound (endDate), clamp test and value for
				// FROM_DATE (startDate twice), clamp test and value for TO_DATE (endDate twice),
				// then the account. Changing the SQL means renumbering these.
				ps.setDate(1, startDate);
				ps.setDate(2, startDate);
				ps.setDate(3, endDate);
				ps.setDate(4, startDate);
				ps.setDate(5, startDate);
				ps.setDate(6, endDate);
				ps.setDate(7, endDate);
				ps.setId(8, accountId);
				
		return ps.getRows();
	}
	/**
	* This report lists various number of timeframes
	* and shows max_cl_used and cl_denied in any given timeframe
	* @param ctx DB context
	* @param startDate interval start date
	* @param endDate interval end date
	* @param granuality time interval, e.g. week, month
	* @param maxrecursion max number of recursive calls to generate time intervals
	* @param accountId account id
	* @return time intervals between given dates
	*/
	public static Rows getPeakConcurrentLearnersForGraph(Context ctx, Date startDate, Date endDate, String granuality, int maxrecursion, Id accountId) throws Exception {		
		// Same check as in getReportConcurrentLearner. Only a listed DATEADD part may be spliced
		// into the SQL below.
		String part = datePart(granuality);
		// This is the same interval query as getReportConcurrentLearner, with columns renamed to
		// name, used and denied for the graph. The last interval is clamped to endDate, so a range
		// of 10 days by "week" gives one 7-day interval and one 3-day interval. Because BETWEEN
		// includes both ends, an activity starting exactly on a boundary counts in both
		// neighbouring intervals.
		Statement ps  = ctx.prepareStatement("WITH "
				+ "INTERVALS (FROM_DATE, TO_DATE) "
				+ "AS ( "
				+ "SELECT "
				+ "CAST( ? AS DATETIME ) as FROM_DATE,  "
				+ "DATEADD("+part+", 1, CAST( ? AS DATETIME )) AS TO_DATE  "
				+ "UNION ALL "
				+ "SELECT TO_DATE, DATEADD("+part+", 1, TO_DATE) "
				+ "FROM INTERVALS "
				+ "WHERE TO_DATE < ? "
				+ "), "
				+ "WRAP_INTERVALS AS ( "
				+ "SELECT DISTINCT "
				+ "(CASE  "
				+ "WHEN i.FROM_DATE < ? THEN  "
				+ "CAST( ? AS DATETIME ) ELSE i.FROM_DATE END) AS [FROM_DATE], "
				+ "(CASE  "
				+ "WHEN (i.TO_DATE > ? OR i.TO_DATE IS NULL) THEN  "
				+ "CAST( ? AS DATETIME ) "
				+ "ELSE i.TO_DATE END) AS [TO_DATE]  "
				+ "FROM INTERVALS i "
				+ ") "
				+ "SELECT  "
				+ "i.FROM_DATE AS name, "
				+ " MAX(CASE "
				+ "WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE THEN l.RESERVED_LICENSES "
				+ "ELSE 0 "
				+ "END "
				+ ") AS used, "
				+ "SUM("
				+ "CASE "
				+ "WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE AND l.STATUS = 'D' THEN 1 "
				+ "ELSE 0 "
				+ "END "
				+ ") AS denied "
				+ "FROM PPS_TRAINING_LICENSE_ACTIVITY l, WRAP_INTERVALS i "
				+ "WHERE ACCOUNT_ID = ? "
				+ "GROUP BY i.FROM_DATE, i.TO_DATE "
				+ "ORDER BY FROM_DATE "
				+ "OPTION (MAXRECURSION "+maxrecursion+") "
				);
		
				// Binding order matches getReportConcurrentLearner: start, start, end, start,
				// start, end, end, account.
				ps.setDate(1, startDate);
				ps.setDate(2, startDate);
				ps.setDate(3, endDate);
				ps.setDate(4, startDate);
				ps.setDate(5, startDate);
				ps.setDate(6, endDate);
				ps.setDate(7, endDate);
				ps.setId(8, accountId);
		return ps.getRows();
	}
	
	
	/**
	* Users denied a concurrent learner licence between the given dates
	* 
	* @param ctx db context
	* @param startDate lower bound for the activity start
	* @param endDate upper bound for the activity end
	* @param accounId account id
	* @return denied users
	*/
	public static Rows getReportForUsersDenied(Context ctx, Date startDate, Date endDate, Id accounId) throws Exception {
		// Lists users refused a licence (status 'D') whose activity starts and ends strictly
		// inside the range. The LEFT JOINs keep a denial even when its session, user or principal
		// row is missing, so those columns can be null.
		Statement ps  = ctx.prepareStatement("SELECT "
				+ "principals.PRINCIPAL_ID AS UID, "
				+ "principals.LOGIN AS LOGIN, " 
				+ "principals.NAME AS NAME, "   
				+ "scos.NAME AS COURSE_NAME, "
				+ "scos.SCO_ID AS COURSE_SCO_ID,  " 
				+ "tla.END_DATE AS DENIED_ON "
				+ "FROM PPS_TRAINING_LICENSE_ACTIVITY tla "
				+ "LEFT JOIN PPS_SCOS scos "
				+ "ON tla.SCO_ID= scos.SCO_ID "
				+ "LEFT JOIN PPS_USER_SESSIONS session "
				+ "ON session.SESSION_ID = tla.SESSION_ID "
				+ "LEFT JOIN PPS_USERS users "
				+ "ON users.USER_ID= session.USER_ID "
				+ "LEFT JOIN PPS_PRINCIPALS principals "
				+ "ON principals.PRINCIPAL_ID= users.USER_ID "
				+ "WHERE tla.STATUS= 'D' "
				+ "AND tla.START_DATE > ? "
				+ "AND tla.END_DATE < ? "
				+ "AND tla.ACCOUNT_ID = ? "
				);
				
				ps.setDate(1, startDate);
				ps.setDate(2, endDate);
				ps.setId(3, accounId);
				return ps.getRows();
	}
	
	/**
	* Peak concurrent learners and number of denied users for an account
	* between the given dates
	* 
	* @param ctx db context
	* @param startDate lower bound for the activity start
	* @param endDate upper bound for the activity end
	* @param accounId account id
	* @return peak and denied
	*/
	public static Rows getPeakConcurrentLearner(Context ctx, Date startDate, Date endDate, Id accounId) throws Exception {
		// ISNULL makes an empty range give 0 rather than null for both values. Unlike the
		// denied-user list, activity with no END_DATE still counts here.
		Statement ps  = ctx.prepareStatement("SELECT "
				+ "ISNULL(MAX(RESERVED_LICENSES), 0) as peak, "
				+ "ISNULL(SUM(CASE WHEN STATUS = 'D' THEN 1 ELSE 0 END), 0) AS denied "
				+ "FROM PPS_TRAINING_LICENSE_ACTIVITY "
				+ "WHERE START_DATE > ? "
				+ "AND (END_DATE < ? OR END_DATE IS NULL) "
				+ "AND ACCOUNT_ID = ? "
				);
		ps.setDate(1, startDate);
		ps.setDate(2, endDate);
		ps.setId(3, accounId);
		return ps.getRows();
	}
}
