package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static queries over the pps_* tables for seminars, their sessions, licenses, transcripts and
 * rooms. Most reads use WITH (NOLOCK), so they can see uncommitted rows.
 */
public class ScoDAL
{
    private static final Logger logger = LogManager.getLogger(ScoDAL.class);

    /**
     * Sums the quota 19 limits on the license folders of seminars that have a live session
     * touching [startdate, enddate]. Only limits above the configured violation threshold are
     * added. Returns 0 when nothing matches or the read fails.
     */
    public static long getSeminarSessionsLoad(Context ctx, java.util.Date startdate, java.util.Date enddate) throws Exception
    {
        long result = 0;

        // The four date clauses are: inside the window, spanning its start, spanning its end, and
        // covering the whole window. Bind positions 3 to 10 must keep this start/end pairing.
        String sql = "select sum(limit) as totalquotaload from pps_acl_quotas WITH (NOLOCK) " +
         " where acl_id in ( " +
         " select folder_id from pps_scos WITH (NOLOCK) " +
         " where sco_id in ( " +
         " select source_sco_id from pps_scos WITH (NOLOCK) " +
         " where ((type= ? or type = ?) and ( " +
         " ( date_begin >= ? and date_end <= ?) " +
         " or (date_begin <= ? and date_end >= ? ) " +
         " or (date_begin <= ? and date_end >= ? ) " +
         " or (date_begin <= ? and date_end >= ? ) ) " +
         " and disabled is null ) " +
         " ) and disabled is null ) " +
         " and quota_id = 19 and limit > ? ";

        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, Sco.TYPE_EVENT);
        ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);
        ps.setDate(3, startdate);
        ps.setDate(4, enddate);
        ps.setDate(5, startdate);
        ps.setDate(6, startdate);
        ps.setDate(7, enddate);
        ps.setDate(8, enddate);
        ps.setDate(9, startdate);
        ps.setDate(10, enddate);
        ps.setLong(11, ConfigProperty.quotaValueSemLicenseViolationThreshold);

        try
        {
            // Any failure here, including no row, leaves result at 0 instead of throwing.
            Row row = ps.getRow();
            long tmp = row.getLong("totalquotaload");
            result = result + tmp;
        }
        catch (Exception e)
        {
            e.getMessage();
        }

        return result;
    }

    /**
     * seminarLaunchBuffer is in seconds. A session matches if it begins no later than startDate
     * plus the buffer and has not ended by startDate. For example, a buffer of 900 also matches a
     * session that begins up to 15 minutes after startDate. Returns null on no match or any error.
     */
    public static Row getAssociatedSeminarSessionForSeminar(Context ctx, Id seminarId, Date startDate, long seminarLaunchBuffer) throws Exception
    {
        Row result = null;

        try
        {

            Date buffedStartDate = new Date(startDate.getTime() + (seminarLaunchBuffer * 1000));

            String sql = "select a.sco_id , a.account_id , a.folder_id, a.name, " +
                    "a.url_path, a.date_begin, a.date_end from pps_scos a WITH (NOLOCK) " +
                    "where a.source_sco_id = ? " +
                    " and (a.type = ? or a.type=?) " +
                    " and ( a.date_begin <= ? and ? <= a.date_end ) " +
                    " and disabled is NULL ";

            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, seminarId);
            ps.setLong(2, Sco.TYPE_EVENT);
            ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);
            ps.setDate(4, buffedStartDate);
            ps.setDate(5, startDate);

            result = ps.getRow();
        }
        catch (Exception e)
        {
        }

        return result;
    }

    public static Row getAccountDetails(Context ctx, long accountid) throws Exception
    {

        String sql = "select account_id as accountid, name, domain_name as domainname from pps_accounts WITH (NOLOCK) where account_id=?";

        Statement ps = ctx.prepareStatement(sql);

        ps.setLong(1, accountid);

        return ps.getRow();
    }

    /**
     * Licenses are the scos whose folder is the account's seminars tree. There is one row per
     * license and quota type, and ordering by licid keeps a license's rows adjacent.
     */
    public static Rows getLicenseForAccount(Context ctx, long accountid) throws Exception
    {

        String sql = "select s.sco_id as licid, s.account_id as acctid, s.name, q.date_begin, q.date_end, q.limit, q.quota_id " +
                     "from pps_scos s WITH (NOLOCK) , pps_acl_quotas q WITH (NOLOCK) " +
                     "where sco_id in " +
                     " ( select sco_id from pps_scos WITH (NOLOCK) where folder_id in " +
                     " (select sco_id from pps_scos s WITH (NOLOCK) , pps_trees t WITH (NOLOCK) " +
                     " where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=? )) " +
                     "and s.sco_id=q.acl_id and (q.quota_id=? or q.quota_id=?) and disabled IS NULL order by licid asc";

        Statement ps = ctx.prepareStatement(sql);

        ps.setLong(1, accountid);
        ps.setLong(2, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        ps.setLong(3, AclQuota.TYPE_NAMED_WEBINAR);

        return ps.getRows();
    }

    /**
     * No date filter is applied. This returns every non-disabled sco two folder levels below the
     * account's seminars tree, and folder_id is exposed as semlicid.
     */
    public static Rows findAllSeminarsWithinTimeFrame(Context ctx, long accountid) throws Exception
    {

        String sql = " SELECT sco_id as semid, account_id, folder_id as semlicid, name, url_path, date_begin, date_end " +
                     " from pps_scos WITH (NOLOCK) where folder_id in " +
                     "  (select sco_id from pps_scos WITH (NOLOCK) where folder_id in " +
                     " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) " +
                     "where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=?  ))" +
                     "and disabled IS NULL";

        Statement ps = ctx.prepareStatement(sql);

        ps.setLong(1, accountid);

        return ps.getRows();
    }

    /**
     * Returns live sessions that overlap [startDate, endDate] and carry an expected-load field.
     * accountid 0 or less means all accounts, and loadvalue 0 or less means any load.
     */
    public static Rows findAllSessionsWithinTimeFrame(Context ctx, long accountid, Date startDate, Date endDate, int loadvalue, boolean excludeCanceledEvents) throws Exception
    {

        String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";

        Statement ps1 = ctx.prepareStatement(fieldsql);

        ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);

        long field_id = 0;

        try
        {
            Row row = ps1.getRow();

            field_id = row.getLong("field-id");
        }
        catch (Exception e)
        {
            // The field id lookup failed, so this fixed id is used instead.
            field_id = 311L;
        }

        StringBuilder query = new StringBuilder();

        query.append("SELECT p.sco_id as sessionid, p.account_id, p.SOURCE_SCO_ID as semid, p.name, p.url_path, p.date_begin, " +
            " p.date_end, p.type as session_type, p.date_modified, cast(paf.value as int) as expload " +
            " from pps_scos p WITH (NOLOCK) ");

        // for canceled events, ignore them.
        if (excludeCanceledEvents) {
            // This must sit directly after the pps_scos alias, before the comma join. A LEFT JOIN
            // keeps sessions that have no event detail row.
            query.append("LEFT JOIN pps_event_details ed on p.sco_id = ed.event_id");
        }

        query.append(", pps_acl_fields paf WITH (NOLOCK) where ( ");

        if (accountid > 0)
        {
            query.append(" p.account_id=? and ");
        }

        query.append(
            " (( date_begin >= ?  and date_end <= ? ) " +
            " or ( date_begin <= ? and date_end >= ? )) " +
            " and (type =? or type=? ) " +
            " and disabled IS NULL ) " +
            " and (paf.acl_id = p.sco_id  and field_id=? and value is not null ");

        if (loadvalue > 0)
        {
            // loadvalue is an int, so concatenating it cannot inject text. It is still compiled
            // into the SQL, not bound.
            query.append(" and cast(paf.value as int) > " + loadvalue);
        }

        if (excludeCanceledEvents)
        {
            query.append(" and (ed.EVENT_ID IS NULL or ed.EVENT_STATUS = ?)");
        }

        query.append(" ) ");

        Statement ps = ctx.prepareStatement(query.toString());

        // Every bind index shifts by one when the account filter is present. The cancel-status
        // parameter is always last, and only exists when excludeCanceledEvents is set.
        if (accountid > 0)
        {
            ps.setLong(1, accountid);
            ps.setDate(2, startDate);
            ps.setDate(3, endDate);
            ps.setDate(4, endDate);
            ps.setDate(5, startDate);
            ps.setLong(6, Sco.TYPE_EVENT);
            ps.setLong(7, Sco.TYPE_SEMINAR_SESSION);
            ps.setLong(8, field_id);

            if (excludeCanceledEvents)
            {
                ps.setLong(9, EventDetail.EVENT_STATUS_NOT_CANCELLED);
            }
        }
        else
        {
            ps.setDate(1, startDate);
            ps.setDate(2, endDate);
            ps.setDate(3, endDate);
            ps.setDate(4, startDate);
            ps.setLong(5, Sco.TYPE_EVENT);
            ps.setLong(6, Sco.TYPE_SEMINAR_SESSION);
            ps.setLong(7, field_id);

            if (excludeCanceledEvents)
            {
                ps.setLong(8, EventDetail.EVENT_STATUS_NOT_CANCELLED);
            }
        }

        return ps.getRows();
    }

    /**
     * Counts the participants of a concluded seminar session from its pps_transcripts records.
     *
     * Note: DISTINCT ISNULL(pts.principal_id, -pts.session_id) is to count by login id, and anonymous by session id
     */
    public static long getConcludedSeminarSessionParticipants(Context ctx, Id seminarId, Date sessionBegin, Date sessionEnd) throws Exception
    {
        long participants = 0;

        StringBuffer sqlStrBfr = new StringBuffer("select count(DISTINCT ISNULL(pts.principal_id, -pts.session_id)) as participants ");
        sqlStrBfr.append("from pps_transcripts pts WITH (NOLOCK) ");
        sqlStrBfr.append("where pts.sco_id = ? ");
        sqlStrBfr.append("  and pts.asset_id is not NULL ");                                   // views only
        sqlStrBfr.append("  and pts.status in ('C', 'P', 'F', 'I') ");
        sqlStrBfr.append("  and pts.date_created <= ? ");                                      // started before session closed
        sqlStrBfr.append("  and ISNULL(pts.date_closed, DATEADD(SECOND, ?, pts.date_created)) >= ? ");          // ended after session started

        Statement ps = ctx.prepareStatement(sqlStrBfr.toString());
        ps.setId(1, seminarId);
        ps.setDate(2, sessionEnd);

        // date closed may be missing, so make up the duration as the diff if needed
        long duration = (sessionEnd.getTime() - sessionBegin.getTime())/1000;
        ps.setLong(3, duration);
        ps.setDate(4, sessionBegin);

        Row row = ps.getRow();
        participants = row.getLong("participants");

        // Zero is returned normally and only logged.
        if (participants == 0)
        {
            logger.info("No transcript records were found for seminar " + seminarId.getDatabaseId() + " between " + sessionBegin + " and " + sessionEnd);
        }

        return participants;
    }

    public static Rows getSeminarSessionAssetIds(Context ctx, Id seminarId, Date sessionBegin, Date sessionEnd) throws Exception
    {
        // BETWEEN includes both ends. Only status 'C' records count.
        String sql = "select distinct asset_id from pps_transcripts pts WITH (NOLOCK) where " +
                "pts.sco_id=? and (pts.date_created between ? and ?) and pts.status='C' ";

        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, seminarId);
        ps.setDate(2, sessionBegin);
        ps.setDate(3, sessionEnd);

        return ps.getRows();
    }

    /**
     * Returns the earliest live session beginning at or after startTime. Returns null when there
     * is none or on any error.
     */
    public static Row getNextSeminarEventSession(Context ctx, Id seminarId, Date startTime)
    {
        Row row = null;
        String sql = "select top (1) * from pps_scos p WITH (NOLOCK) where p.source_sco_id=? and  (p.Type = ? or p.type= ? ) " +
                " and p.disabled IS NULL and p.date_begin>= ? order by p.date_begin asc ";
        try
        {
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, seminarId);
            ps.setLong(2, Sco.TYPE_EVENT);
            ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);
            ps.setDate(4, startTime);

            row = ps.getRow();
        } catch (Exception e){
            logger.info("getNextSeminarEventSession: error " + e.getMessage());
        }

        return row;
    }
    /** 
     * Get next upcoming seminar session with size of 600 or more participants.
     */
    public static Row getNextUpcomingLargeSeminarEventSession(Context ctx, Id seminarId, Date startTime)
    {
        Row row = null;
        String sql = "select top (1) * from pps_scos p WITH (NOLOCK), pps_acl_fields paf WITH (NOLOCK) "
            + "where p.source_sco_id=? and  (p.Type = ? or p.type= ? ) "
                + " and p.disabled IS NULL and p.date_begin>= ? and (p.sco_id=paf.acl_id and cast(paf.value as int) >=600) order by p.date_begin asc ";
        try
        {
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, seminarId);
            ps.setLong(2, Sco.TYPE_EVENT);
            ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);
            ps.setDate(4, startTime);

            row = ps.getRow();
        } catch (Exception e){
            logger.info("getNextSeminarEventSession: error " + e.getMessage());
        }

        return row;
    }

    /**
     * startTime is compared with date_end. Among sessions that ended by then, the one that began
     * last is returned. Returns null when there is none or on any error.
     */
    public static Row getPreviousSeminarEventSession(Context ctx, Id seminarId, Date startTime)
    {
        Row row = null;
        String sql = "select top (1) * from pps_scos p WITH (NOLOCK) where p.source_sco_id=? and  (p.Type = ? or p.type= ? ) " +
                " and p.disabled IS NULL and p.date_end <= ? order by p.date_begin desc ";
        try
        {
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, seminarId);
            ps.setLong(2, Sco.TYPE_EVENT);
            ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);
            ps.setDate(4, startTime);

            row = ps.getRow();
        } catch (Exception e){
            logger.info("getPreviousSeminarEventSession: error " + e.getMessage());
        }

        return row;
    }

    /**
     * Get the first upcoming seminar event session under a seminar license whose
     * begin date is at or after the current server time shifted by minOffset minutes.
     */
    public static Row getNextSeminarLicenseEventSession(Context ctx, Id licenseId, int minOffset) throws Exception
    {
        Row row = null;
        String sql = "select top 1 * from PPS_SCOS WITH (NOLOCK) where SOURCE_SCO_ID in ( " +
                "select sco_id from PPS_SCOS S WITH (NOLOCK) where FOLDER_ID = ? and S.DISABLED IS NULL AND S.TYPE = 3 AND S.ICON = 3) " +
                "and (TYPE = ? or TYPE = ?) " +
                "and DISABLED IS NULL " +
                "and DATE_BEGIN >= DATEADD(mi, " + minOffset + ", GETUTCDATE()) " +    //where date_begin is in the future applying a minute offset
                "order by DATE_BEGIN ASC";            // get the first of these sessions

        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, licenseId);
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);

        // No match or a read error gives null. Errors while preparing still throw.
        try
        {
            row = ps.getRow();
        }
        catch (Exception e){
        }

        return row;
    }

    public static long getSeminarSessionExtensionCount(Context ctx, Id sessionId) throws Exception
    {
        long result = 0;

        String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";

        Statement ps1 = ctx.prepareStatement(fieldsql);

        ps1.setString(1, FieldName.AF_SEMINAR_EXTENSION_COUNT);

        long field_id = 0;

        try
        {
            Row row = ps1.getRow();

            field_id = row.getLong("field-id");
        }
        catch (Exception e)
        {
            // The field id lookup failed, so this fixed id is used instead.
            field_id = 331L;
        }

        String sql = "select cast(pps_acl_fields.value as int) as count from pps_acl_fields where acl_id =? and field_id=? ";

        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, sessionId);
        ps.setLong(2, field_id);
        // A session without an extension-count field yields 0.
        try
        {
            Row row = ps.getRow();

            result = row.getLong("count");
        }
        catch(Exception e)
        {

        }
        return result;
    }

    /**
     * True if the current user, directly or through a group in the rollup, holds HOST on any sco
     * in the license folder.
     */
    public static boolean isUserMeetingHostUnderLicense(Context ctx, Id licenseId){

        boolean ret = false;

        try{

            String sql = " select TOP 1 * from pps_acl_entries pae WITH (NOLOCK) "
                    + " where pae.acl_id in ( select sco_id from pps_scos WITH (NOLOCK) where folder_id=  ?) "
                    + " and pae.principal_id in  (select GROUP_ID from pps_group_member_rollup pgmr WITH (NOLOCK) where pgmr.principal_id=?) "
                    + " and pae.permission_id=? ";

            Statement ps = ctx.prepareStatement(sql);

            ps.setId(1, licenseId);
            ps.setId(2, ctx.getUser());
            ps.setLong(3, AclEntry.HOST);

            // getRow throws when no row matches, so reaching the next line means a host entry
            // exists. Any other error also yields false.
            ps.getRow();

            ret=true;

        }catch(Exception e){

            logger.info("Seminars not found with host permission for user message: " + e.getMessage());
        }

        return ret;
    }

    /**
     * includeDeleted must not be null, because unboxing it in the ternary would throw a
     * NullPointerException.
     */
    public static Boolean hasUserCreatedMeetings(Context ctx, Boolean includeDeleted) throws Exception{
        
    	String sql = " SELECT TOP 1 a.sco_id, a.name, a.url_path FROM pps_scos a INNER JOIN pps_acls b ON a.sco_id=b.acl_id " +
                         		 "WHERE b.owner_principal_id=? AND a.icon = ? "  +
                        		 (includeDeleted ? "" : " AND disabled is NULL");
		
        Statement ps = ctx.prepareStatement(sql);								
        ps.setId(1, ctx.getUser());
        ps.setLong(2, Sco.ICON_MEETING);
        
        return (ps.getRows().rowCount() > 0);
    }
    
    public static void updateScoURL(Context ctx, Id id, String urlPath) throws Exception {

    	String sql = " UPDATE pps_scos SET url_path=? WHERE sco_id=?";
        Statement ps = ctx.prepareStatement(sql);
		
		ps.setString(1, urlPath);
        ps.setId(2, id);
        
        ps.executeUpdate();
    }
    
    public static boolean hasRoomRecordings(Context ctx, Id roomScoId) throws Exception {
    	
    	// The TOP 1 variant is enough, since only existence matters here.
    	Rows roomRecordings = getRoomRecordings(ctx, roomScoId, true);
    	
    	boolean result = (roomRecordings.rowCount() > 0);
    	
    	return result;    	
    }
    
    public static Rows getRoomRecordings(Context ctx, Id roomScoId)  throws Exception {
    	return getRoomRecordings(ctx, roomScoId, false);
    }
    
    private static Rows getRoomRecordings(Context ctx, Id roomScoId, boolean getAnySco)  throws Exception {
    	String sqlPattern = "SELECT %s SCO_ID FROM PPS_SCOS WHERE FOLDER_ID=? AND ICON IN (?, ?) AND DISABLED IS NULL";
    	// When getAnySco is false, %s becomes an empty string and all matching rows are returned.
    	String sqlTop = getAnySco ? "TOP 1" : "";
    	String sql = String.format(sqlPattern, sqlTop);    		
        Statement ps = ctx.prepareStatement(sql);
        
        ps.setId(1, roomScoId);
        ps.setLong(2, Sco.ICON_ARCHIVE);
        ps.setLong(3, Sco.ICON_MP4_ARCHIVE);
        
        return ps.getRows(); 
    }

    /**
     * Returns the tree type of specified sco, null if sco does not belong to any of the typed owning trees
     */
	public static String getTreeTypeOfSco(Context ctx, Id sco) throws Exception
	{
		// This considers every ancestor in the ACL rollup. Without ORDER BY, if several typed
		// trees match, which one is returned is not fixed.
		Statement ps = ctx.prepareStatement("SELECT top 1 * FROM pps_trees WITH (NOLOCK) WHERE tree_id IN " +
			"    (SELECT parent_acl_id " +
			"     FROM pps_acl_rollup WITH (NOLOCK) " +
			"     WHERE acl_id = ?) ");

		ps.setId(1, sco);

		try {
			return ps.getRow().getString(Tree.TYPE);
		}
		catch (StatusException.NoData e) {
			return null;
		}
	}

	public static Row getScoByNameAndFolder(Context ctx, String name, Id folderSco) throws Exception
	{
		String sql = "SELECT * FROM PPS_SCOS  WHERE FOLDER_ID = ?  AND NAME = ? AND DISABLED IS NULL";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, folderSco);
		ps.setString(2, name);

		return ps.getRow();
	}

	/**
	 * The license is looked up in the account's course tree. The result is not filtered on
	 * DISABLED.
	 */
	public static Row getNamedVCLicenseSco(Context ctx, Id account) throws Exception
	{
		Row tree = getTreeByType(ctx, Tree.TYPE_COURSE, account);
		String sql = "SELECT * FROM PPS_SCOS WITH (NOLOCK) WHERE ACCOUNT_ID = ? AND FOLDER_ID= ? AND TYPE=? AND ICON=?";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, account);
		ps.setId(2, tree.getId(Tree.ID));
		ps.setLong(3, Sco.TYPE_NAMEVC_LICENSE);
		ps.setLong(4, Sco.ICON_NAMEDVC_LICENSE);

		return ps.getRow();
	}

	public static Row getNamedVCLicenseQuota(Context ctx, Id account) throws Exception
	{
		Row tree = getTreeByType(ctx, Tree.TYPE_COURSE, account);
		String sql = "SELECT * FROM PPS_ACL_QUOTAS WITH (NOLOCK) WHERE ACL_ID IN (SELECT SCO_ID FROM PPS_SCOS WITH (NOLOCK) WHERE ACCOUNT_ID = ? AND FOLDER_ID= ? AND TYPE=? AND ICON=? AND DISABLED IS NULL)";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, account);
		ps.setId(2, tree.getId(Tree.ID));
		ps.setLong(3, Sco.TYPE_NAMEVC_LICENSE);
		ps.setLong(4, Sco.ICON_NAMEDVC_LICENSE);

		return ps.getRow();
	}

	/**
	 * getRow throws when no row matches. Any exception, not only "no row", makes this return
	 * false.
	 */
	public static boolean isNamedVirtualClassroom(Context ctx, Id roomId)
	{
		boolean result = true;

		try
		{
			String sql = "SELECT * FROM PPS_NAMED_VC_ROOMS WITH (NOLOCK) WHERE ID = ? ";
			Statement ps = ctx.prepareStatement(sql);

			ps.setId(1, roomId);

			ps.getRow();
		}
		catch (Exception e)
		{
			result = false;
		}

		return result;
	}

	/**
	 * Returns null when the room has no row or the query fails.
	 */
	public static Row getNamedVirtualClassroomInfo(Context ctx, Id roomId)
	{
		Row result = null;

		try {
			String sql = "SELECT * FROM PPS_NAMEDVC_ROOMS WITH (NOLOCK) WHERE ROOM_ID = ? ";

			Statement ps = ctx.prepareStatement(sql);

			ps.setId(1, roomId);

			result = ps.getRow();
		}
		catch (Exception e)
		{

		}


		return result;
	}
}
