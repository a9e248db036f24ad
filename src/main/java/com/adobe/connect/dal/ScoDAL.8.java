package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.Tree;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoDAL
{
  private static final Logger logger = LogManager.getLogger(ScoDAL.class);


  public static Rows getDetailedMeetingAttendanceNosync(Context ctx, Id accountId, Id scoId,
    Id principalId, Date beginDate, Date endDate, String customFieldId, Filter f)
    throws java.lang.Exception
  {

    // Get meeting base URL
      Account account = new Account(accountId);
      Row accountInfo = ctx.fetch(account);

      // The scheme follows the SSL-only setting of the context's account, not of accountId. The
      // base URL is inlined into the SQL and prepended to each SCO's url_path.
      String prefix = FeatureManager.sslOnly(ctx.getAccount()) ? "https://" : "http://";
      String baseURL = prefix + accountInfo.getString(Account.DOMAIN_NAME);

      // Pre-query for an audio profile ID, if one exist
      // (a SCO can have more than one audio profile,
      //  the select-query returns one)
      Statement ps = ctx.prepareStatement(
          "SELECT value FROM pps_acl_fields af, pps_field_names fn "
        + "WHERE af.acl_id = ? "
        + "AND af.field_id = fn.field_id AND fn.xml_name = ?");
      ps.setId(1, scoId);
      ps.setString(2, FieldName.AF_TELEPHONY_PROFILE);
      String value = null;
      try
      {
        Row row = ps.getRow();
        // An empty result can show up either as a null row or as NoData, and both leave the
        // profile unset.
        value = row == null ? null : row.getString(AclField.VALUE);
      }
      catch(StatusException.NoData nd)
      {
        ; // Do nothing
      }
      // The string value is turned into an Id by passing it through an empty Row.
      Id mtgProfileId = (value == null) ? null :
        Row.emptyRow().set(TeleUserProfile.PROFILE_ID, value).getId(TeleUserProfile.PROFILE_ID);


      // Pre-query to verify that the audio profile is from an integrated provider;
      // otherwise the profile ID is dropped.
      ps = ctx.prepareStatement(
          "SELECT tp.provider_type "
        + "FROM pps_tele_providers tp, pps_tele_user_profiles tup "
        + "WHERE tp.provider_id = tup.provider_id AND  tup.profile_id = ?"
        );
      ps.setId(1, mtgProfileId);
      Id usrProfileId = null; // The profile ID for the audio profile associated with the user
      try
      {

        Row row = ps.getRow();

        String type = row.getString(TeleProvider.PROVIDER_TYPE);
        if (TeleProvider.TYPE_INTEGRATED.equals(type) == false)
        {
          if(logger.isDebugEnabled())
            logger.debug("sco.DAL.getDetailedMeetingAttendance() - the audio profile is not from an integrated provider: " + mtgProfileId);

          mtgProfileId = null;
        }

      }
      catch(StatusException.NoData nd)
      {
        // No provider row for the profile means it is not from an integrated provider, so the
        // profile is dropped the same way.
        mtgProfileId = null;
      }

      // Finds the user's own profile with the same provider as the meeting profile. This needs
      // both a single requested principal and an integrated meeting profile.
      if(principalId != null && mtgProfileId != null)
      {
          ps = ctx.prepareStatement(
              "SELECT a.profile_id FROM pps_tele_user_profiles a, pps_tele_user_profiles b "
              + "WHERE a.principal_id = ? AND a.provider_id = b.provider_id AND b.profile_id = ?");
          ps.setId(1, principalId);
          ps.setId(2, mtgProfileId);
          try
          {
              Row row = ps.getRow();
              usrProfileId = row == null ? null : row.getId(TeleUserProfile.PROFILE_ID);
          }
          catch(StatusException.NoData nd)
          {
              ; // Do nothing
          }
      }

      // Is the Meeting configured to use Premiere Telephony?
      boolean isPremiere = false;

      // The Premiere check runs only for a meeting profile that survived the integrated-provider
      // check.
      if(mtgProfileId != null)
      {
          ps = ctx.prepareStatement(
                  "SELECT count(value) AS premiere FROM pps_acl_fields WHERE acl_id = ? "
                  + "AND field_id IN (SELECT field_id FROM pps_tele_provider_fields "
                  + "tpf, pps_tele_user_profiles tuf WHERE tpf.name like '%x-tel-premiere-%' "
                  + "AND tpf.provider_id = tuf.provider_id"
                  + " and tuf.profile_id = ?)");
          ps.setId(1, mtgProfileId);
          ps.setId(2, mtgProfileId);
          try
          {
              Row row = ps.getRow();
              // A count above 0 means the meeting profile has at least one value in a
              // Premiere-named provider field.
              isPremiere = (row.getLong("premiere") > 0 ? true : false);
          }
          catch(StatusException.NoData nd)
          {
              ;// Do nothing
          }
      }

      String customerId = null;
    // Get the owner of the SCO;
    Row acl = ctx.fetch(new Acl().set(Acl.ID, scoId));
    // The owner may be null. For default templates the account's admin user then stands in as
    // owner, which feeds both the customer ID and the unique meeting ID.
    Id ownerUserId = acl.getId(Acl.OWNER_PRINCIPAL_ID);

      try {
          if(ownerUserId==null && isDefaultTemplate(ctx,scoId))
          {
              Row adminUser=getAdminUser(ctx,accountId);
              if(adminUser!=null)
              {
                  logger.info("Assigning admin user = "+adminUser.getString(Principal.NAME) + " as the owner of Default template with scoId = "+scoId.toString());
                  ownerUserId=adminUser.getId(Principal.ID);
              }
              else
              {
                  logger.warn("No admin user could be foudn to assign as the owner of Default template with scoId = "+scoId.toString());
              }
          }
          if(ownerUserId!=null) {
              customerId = getCustomerId(ctx, ownerUserId, customFieldId);
          }
      }
      catch (StatusException.NoData e){
          // Reached when fetching the SCO owner or the customer field raises NoData. For default
          // templates the admin user is used only to look up the customer ID. ownerUserId is not
          // changed here, so the unique meeting ID below does not pick up the admin.
          if(isDefaultTemplate(ctx,scoId))
          {
              Id adminUserId=null;
              Row adminUser=getAdminUser(ctx,accountId);
              if(adminUser!=null)
              {
                  logger.info("Assigning admin user = "+adminUser.getString(Principal.NAME) + " as the owner of Default template with scoId = "+scoId.toString());
                  adminUserId=adminUser.getId(Principal.ID);
              }
              else
              {
                  logger.warn("No admin user could be found to assign as the owner of Default template with scoId = "+scoId.toString());
              }
              if(adminUserId!=null)
              {
                  try {
                      customerId = getCustomerId(ctx, adminUserId, customFieldId);
                  }
                  catch (StatusException.NoData ex)
                  {
                      logger.warn("No customerId found for meetibg with scoId = "+scoId);
                  }

              }
          }
      }



      // Construct a unique identifier for the meeting
      String uniqueMtgId = null;
      // Built only when an owner is known. For example, account 7, owner 12 and SCO 345 give
      // "7-12-345", which is inlined into the SQL as a literal column.
      if (ownerUserId != null) {
          uniqueMtgId = accountId.getDatabaseId() + "-" + ownerUserId.getDatabaseId() + "-"
                  + scoId.getDatabaseId();
      }
            
      // Prepare to query for details of attendees       
      ps = ctx.prepareStatement(
          "SELECT * FROM ("
        + "SELECT    tr.transcript_id,    tr.sco_id ,    sessions.user_id as principal_id,   principals.login as attendee_login,"
        + "    sessions.session_name as attendee_name,    sessions.ip_address as attendee_ip_address,    scos.sco_name, '"+baseURL+"'   + scos.url_path as meeting_url,    tr.answered_survey"
        + (
            (mtgProfileId == null) ? " " : // Preseve the SQL if there's no profile for the meeting
            (
                (isPremiere ? ",  mtgclientid.host_client_id ,  userclientid.user_client_id AS attendee_client_id " :  " ") +
                ",  confnum.conference_number ,  partcode.participant_code "
            )


          )
        + ",\ttr.cost_center " + (uniqueMtgId == null ? " " : ", '" + uniqueMtgId + "' as unique_meeting_id ")
          // Unique customer identifier field - should only be added of there is a
          // value to require it
        + (customerId == null ? " " : ", '" + customerId.replace("'", "''") + "' as customer_id ")
        + ", tr.date_created , tr.date_closed as date_end "
        + "FROM (SELECT sco_id AS sco_id2, name AS sco_name, type, account_id, url_path FROM pps_scos) scos,  "
        + "    (SELECT transcript_id, session_id, sco_id, date_created,"
        + "          date_closed, status,          (SELECT count(distinct transcript_id)          FROM pps_transcript_details " 
        + "           WHERE transcript_id=pps_transcripts.transcript_id) AS answered_survey, "
        + "          (SELECT value FROM pps_acl_multi_fields WHERE pps_transcripts.data_field_id IS NOT NULL "
        + "\t\t\tAND field_id = 131"
        + " AND df_id = pps_transcripts.data_field_id) AS cost_center"
        + "       FROM pps_transcripts) tr"

        + (
            (mtgProfileId == null) ? " " : // Preseve the SQL if there's no profile for the meeting
            (
                (isPremiere ? ",    (SELECT value AS host_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in  " +
                        "          (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf  " +
                        "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id =  " +
                        "          tuf.provider_id and tuf.profile_id = f.acl_id)) mtgclientid " : " ") + "," +

                    "    (SELECT TOP 1 value AS conference_number FROM pps_acl_fields f WHERE acl_id = ? AND field_id in  " +
                    "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf  " +
                    "          WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-conference-number%' AND tpf.name  " +
                    "           not like '%-conference-number-%' AND tpf.provider_id = tuf.provider_id and tuf.profile_id  " +
                    "           = f.acl_id)) confnum, " +

                    "    (SELECT value AS participant_code FROM pps_acl_fields f WHERE acl_id = ? AND field_id in  " +
                    "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf  " +
                    "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-participant-code%' AND tpf.provider_id = " +
                    "          tuf.provider_id and tuf.profile_id = f.acl_id)) partcode"
            )

          )
        // If meeting is a Premiere meeting and we have attendee audio profile
        // we 'll optimize the user client ID search
        + (isPremiere ?
          (usrProfileId == null ?
           (mtgProfileId == null ? " " :
            ", (SELECT value AS user_client_id, atr.transcript_id FROM pps_acl_fields f, pps_tele_user_profiles atup, " +
                    "           pps_tele_user_profiles btup, pps_transcripts atr WHERE atup.principal_id = atr.principal_id AND f.acl_id = atup.profile_id " +
                    "           AND atup.provider_id = btup.provider_id AND btup.profile_id = ? AND field_id in  " +
                    "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' " +
                    "\t\t\tAND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)" +
                    "\t\t\tUNION SELECT null AS user_client_id, atr.transcript_id FROM " +
                    "\t\t\tpps_transcripts atr WHERE atr.principal_id NOT IN (" +
                    "\t\t\tselect atup.principal_id FROM pps_tele_user_profiles atup, pps_tele_user_profiles btup WHERE " +
                    "\t\t\tbtup.profile_id = ? AND atup.provider_id = btup.provider_id)) userclientid ") :
            // We can optimise this too, if we already have the usrProfileId
            (",    (SELECT value AS user_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in " +
            "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
            "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = " +
            "           tuf.provider_id and tuf.profile_id = f.acl_id)) userclientid ")
          ) : " " 
        )          
        + ",     (SELECT session_id, user_id, name AS session_name, ip_address       FROM pps_user_sessions) sessions "
        + "       left outer join "
        + "      (SELECT pr.account_id, pr.principal_id, pr.login, " 
        + "             pr.name AS participant_name      FROM pps_principals pr) principals   "
        + "      on (sessions.user_id = principals.principal_id) WHERE tr.session_id = sessions.session_id" 
        + "       AND tr.sco_id = scos.sco_id2       AND scos.type = ?       AND tr.status IN ('I', 'C') " 

        + ((usrProfileId == null && mtgProfileId != null && isPremiere) ? " AND tr.transcript_id = userclientid.transcript_id  " : "") 

        + (principalId == null ? "" : " AND principals.principal_id = ? ") + (scoId == null ? ""
        : " AND tr.sco_id = ? ") + (beginDate == null ? ""
        : "AND (tr.date_closed IS NULL OR tr.date_closed > ?) ") + (endDate == null ? ""
        : "AND tr.date_created < ? ") + "AND scos.account_id = ?) t WHERE 1 = 1", f);

      // Placeholders must be bound in the order they appear in the SQL above. That order is host
      // client ID (Premiere only), conference number, participant code, user client ID (one or two
      // values), SCO type, then the optional principal, SCO, begin date and end date, and finally
      // the account. The index starts at 0 and is incremented before each bind, so the first bind
      // uses 1. Adding, removing or moving a conditional SQL fragment means changing its binding
      // here in step.
      int paramIndex = 0;
      
      // Handle parameters
      if(mtgProfileId != null)
      {
          // Host client ID lookup uses the meeting profile
          if (isPremiere) {
              // In the Premiere case the mtgclientid subquery comes before confnum in the FROM
              // list, so it takes the first slot.
              paramIndex += 1;
              ps.setId(paramIndex, mtgProfileId);
          }

          // Conference number lookup uses the meeting profile
          paramIndex += 1;
          ps.setId(paramIndex, mtgProfileId);

          // Participant code lookup uses the meeting profile
          paramIndex += 1;
          ps.setId(paramIndex, mtgProfileId);
      }

      if (isPremiere) {
          // User client ID lookup by the user's profile
          if(usrProfileId != null)
          {
              // With a known user profile the lookup reads that profile's fields directly, so it
              // needs a single placeholder.
              paramIndex += 1;
              ps.setId(paramIndex, usrProfileId);
          }
          else if(mtgProfileId != null)
          {
              // Otherwise every attendee's profile is matched against the meeting profile's provider
              paramIndex += 1;
              // The provider-wide user client lookup has one placeholder in each half of its
              // UNION, and both are bound to the meeting profile.
              ps.setId(paramIndex, mtgProfileId);
              paramIndex += 1;
              ps.setId(paramIndex, mtgProfileId);
          }
      }
    
      // SCO type is always Sco.TYPE_MEETING
      paramIndex += 1;
      // Bound even when scoId is given, because the SQL always filters on scos.type.
      ps.setLong(paramIndex, Sco.TYPE_MEETING);
      // Principal filter, if the request is for a single user
      if (principalId != null) 
      {
          paramIndex += 1;
          ps.setId(paramIndex, principalId);
      }

      if (scoId != null) {
          paramIndex += 1;
        ps.setId(paramIndex, scoId);
      }

      if (beginDate != null) {
          paramIndex += 1;
        ps.setDate(paramIndex, beginDate);
      }

      if (endDate != null) 
      {
          paramIndex += 1;
        ps.setDate(paramIndex, endDate);
      }
      
      paramIndex += 1;
      // The account filter is always the last placeholder, so its index is whatever count the
      // optional filters above reached.
      ps.setId(paramIndex, accountId);

    return ps.getRows();
  }
  public static boolean isDefaultTemplate(Context ctx,  Id sco) throws Exception {
      Row scoInfo=ctx.fetch(new Sco(sco));
      boolean isDefaultTemplate=false;


      // Returns false when the SCO row is missing or has no source field.
      if(scoInfo!=null && scoInfo.contains(Sco.SOURCE_ID))
      {
          //for standards defaults templates, source_sco_id is null, and should fall back to sco_id
          String scoId="";
          // A template copy is matched by its source SCO. A standard default template has no
          // source and is matched by its own ID.
          if(scoInfo.getString(Sco.SOURCE_ID)!=null)
          {
              scoId=scoInfo.getString(Sco.SOURCE_ID);
          }
          else
          {
              scoId=scoInfo.getString(Sco.ID);
          }


          if(scoId.equals("-8888") || scoId.equals("-8887") || scoId.equals("-8886"))
          {
              isDefaultTemplate=true;
          }
      }
      return isDefaultTemplate;
  }
    private static String getCustomerId(Context ctx, Id userId, String customFieldId) throws Exception {
        // Uses the custom field if one is given, otherwise the standard customer ID field
        Row row = null;
        String customerId = null;
        // A caller-supplied custom field replaces the standard customer ID field. A null row
        // yields a null customer ID.
        if (customFieldId != null) {
            row = ctx.fetch(new AclField(userId, customFieldId));
        }
        else {
            row = ctx.fetch(new AclField(userId, FieldName.AF_CUSTOMER_ID));
        }

        if (row != null) {
            customerId = row.getString(AclField.VALUE);
        }
        return customerId;
    }


  public static boolean isSeminar(Context ctx,Id sco) throws Exception
  {
      // Checks whether the nearest matching parent tree of the SCO is a seminar
      String sql="SELECT top 1 tree_id, type FROM pps_trees WITH (NOLOCK) WHERE tree_id IN "
              + "    (SELECT parent_acl_id "
              + "     FROM pps_acl_rollup WITH (NOLOCK) "
              + "     WHERE acl_id = ?) ";
      Statement ps = ctx.prepareStatement(sql);
      ps.setId(1, sco);
      try
      {
          // Only one parent tree row is read. NoData, meaning the SCO has no parent trees, is
          // treated as not a seminar.
          String type=ps.getRow().getString(Tree.TYPE);
          if(Tree.TYPE_SEMINAR.equals(type))
              return  true;

      }
      catch (StatusException.NoData e)
      {
          return false;
      }
      return false;
  }
  //Used to fetch seminar load referenced in the acl_fields table
  public static Map<Long,Long> getExpectedSeminarLoadBySession(Context ctx,Rows sessionRows)throws Exception
  {

      //create dictionary of <ID,0> and return
      Map<Long,Long> result=new HashMap<>();
      // Empty input returns an empty map without running the query.
      if(sessionRows.rowCount()==0) return result;
      Iterator<Row> it=sessionRows.iterator();
      Row sessionRow=null;
      Id sourceScoId=null;
      // Every session is first given a load of 0, so sessions with no stored load still have an
      // entry. For example, sessions 10 and 11 where only 10 stores 50 give {10=50, 11=0}.
      while(it.hasNext())
      {
          sessionRow=it.next();
          sourceScoId=sessionRow.getId(Sco.ID);
          result.put(sourceScoId.getDatabaseId(),(long)0);
      }

      // Session IDs are inlined into the IN list as comma-separated values rather than bound.
      String sessionIds= DBUtilityQueries.columnToCsvString(sessionRows.iterator(),Sco.ID);

      StringBuilder cmdText= new StringBuilder();
      cmdText.append("SELECT acl_id, ISNULL(CAST(af.value AS int), 0) AS seminar_load FROM pps_acl_fields af WITH (NOLOCK) ");
      cmdText.append("OUTER APPLY (SELECT ISNULL(field_id, ?) AS field_id FROM pps_field_names WITH (NOLOCK) WHERE xml_name=?) t_field " );
      cmdText.append("WHERE acl_id IN (" + sessionIds + ") ");
      cmdText.append("AND af.field_id = t_field.field_id ");


      Statement ps = ctx.prepareStatement(cmdText.toString());
      // The first parameter is the ISNULL fallback for field_id, and the second matches the field
      // by its XML name.
      ps.setLong(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
      ps.setString(2, FieldName.AF_SEMINAR_EXPECTED_LOAD);

      Rows loadRows=ps.getRows();
      it=loadRows.iterator();

      Row row=null;
      while(it.hasNext())
      {
          row=it.next();
          // Rows from the query overwrite the 0 placeholders. A null stored value becomes 0
          // through ISNULL.
          result.put(row.getLong(Acl.ID),row.getLong("seminar-load"));
      }
      return result;
  }

  public static long getExpectedSeminarLoadForEventSession(Context context ,Id scoId) throws Exception
  {
      Map<Long, Long> expectedSeminarLoadForEventSession =  getExpectedSeminarLoadBySession(context,DBRows.getRows(Collections.singletonList(new Sco(scoId))));
      // The map was seeded with this session's ID, so 0 here means no stored load rather than a
      // missing entry.
      long result = expectedSeminarLoadForEventSession.get(scoId.getDatabaseId());
      if (result == 0)
      {
          logger.info("no load associated with session found. Could be new session creation");
      }
      return result;

  }

  //Gets the combined seminar load of all events/seminar sessions overlapping the given dates whose load exceeds minload.
  public static long getClusterSeminarLoad(Context ctx,Date startdate,Date enddate,int minload) throws java.lang.Exception {
      long result=0;
      String fieldsql="select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
      Statement ps1=ctx.prepareStatement(fieldsql);
      ps1.setString(1,FieldName.AF_SEMINAR_EXPECTED_LOAD);
      long field_id=0;

      // If the seminar load field cannot be resolved, the exception reaches the caller and nothing
      // is summed.
      try{
          Row row=ps1.getRow();
          field_id=row.getLong("field-id");

      }
      catch (Exception e)
      {
          throw e;
      }

      // The four pairs cover a SCO lying inside the range, spanning the start date, spanning the
      // end date, or spanning the whole range. The bindings below repeat startdate and enddate in
      // that order.
      String datecombinations=" ( date_begin >= ? and date_end <= ?)  or (date_begin <= ? and date_end >= ? )  "
              + "or (date_begin <= ? and date_end >= ? ) "
              + " or (date_begin <= ? and date_end >= ? ) ";
      String sql="select sum( cast(pps_acl_fields.value as int)) as totalseminarload from pps_acl_fields WITH (NOLOCK) where acl_id in  ( SELECT sco_id from pps_scos s WITH (NOLOCK) where (s.type=? or s.type=?) "
              +" and  ( " + datecombinations + " )  and disabled is NULL  ) and field_id=? and value is not null  and cast(pps_acl_fields.value as int)>? ";
      Statement ps=ctx.prepareStatement(sql);

      ps.setLong(1,  Sco.TYPE_SEMINAR_SESSION);
      ps.setLong(2, Sco.TYPE_EVENT);
      ps.setDate(3,startdate);
      ps.setDate(4,enddate);
      // Both values are the start date, which selects SCOs running across it.
      ps.setDate(5,startdate);
      ps.setDate(6, startdate);
      // Both values are the end date, which selects SCOs running across it.
      ps.setDate(7,enddate);
      ps.setDate(8, enddate);
      ps.setDate(9, startdate);
      ps.setDate(10, enddate);
      ps.setLong(11, field_id);
      // Only loads strictly greater than minload are added to the sum.
      ps.setLong(12, minload);


      // Any failure or empty result from the sum query gives 0.
      try
      {
          Row row=ps.getRow();
          result=row.getLong("totalseminarload");
      }
      catch(Exception e)
      {
          result=0;

      }

      return  result;
  }
//Gets the combined seminar quota for all events/seminar sessions overlapping the given dates
  public static long getClusterSeminarQuota(Context ctx,Date startdate,Date enddate) throws java.lang.Exception {
      long result=0;
      long  tmp=0;
      String datecombinations=" ( date_begin >= ? and date_end <= ?)  or (date_begin <= ? and date_end >= ? )  "
              + "or (date_begin <= ? and date_end >= ? ) "
              + " or (date_begin <= ? and date_end >= ? ) ";


      // Sums the concurrent-users-per-meeting quota of the folders that hold the source SCOs of
      // overlapping seminar sessions and events.
      String sql=" select sum(limit) as totalquotaload from pps_acl_quotas WITH (NOLOCK) quotas, "
              + " (select folder_id from pps_scos a WITH (NOLOCK) where a.sco_id in  "
              + " (SELECT source_sco_id "
              + "  from pps_scos s WITH (NOLOCK) "
              + "  where (s.type=? or s.type=? ) "
              + "  and  ( " + datecombinations +
              "     ) "
              + "     and s.disabled is NULL "
              + "     ) "
              + "   ) seminars "
              + "   where quotas.acl_id = seminars.folder_id "
              + "   and quota_id = " + AclQuota.TYPE_CONCURRENT_USER_PER_MEETING;
      Statement ps=ctx.prepareStatement(sql);

      ps.setLong(1,  Sco.TYPE_SEMINAR_SESSION);
      ps.setLong(2, Sco.TYPE_EVENT);
      // The same date pairs as in getClusterSeminarLoad, bound in the same order.
      ps.setDate(3,startdate);
      ps.setDate(4,enddate);
      ps.setDate(5,startdate);
      ps.setDate(6, startdate);
      ps.setDate(7,enddate);
      ps.setDate(8, enddate);
      ps.setDate(9, startdate);
      ps.setDate(10, enddate);

      // Any failure or empty result leaves the result at 0.
      try
      {
          Row row=ps.getRow();
          tmp=row.getLong("totalquotaload");
          result=result+tmp;
      }
      catch(Exception e)
      {
          tmp=0;
          e.getMessage();

      }

      return  result;
  }

}
