package com.adobe.connect.dal;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoDAL {
	
	private static final Logger logger = LogManager.getLogger(ScoDAL.class);
	
	public static Rows getDetailedMeetingAttendance(Context ctx, Id accountId, Id scoId, Id principalId
			, Date beginDate, Date endDate, String customFieldId, Filter filter) throws Exception
	{
		Statement ps;		
		
		Account sco = new Account(accountId);
		Row accountInfo = ctx.fetch(sco);
		
		// The scheme follows the SSL-only setting of the context's account, while the domain comes
		// from the account passed in. baseURL is later inlined into the SQL as a literal and
		// joined to url_path with +.
		String prefix = FeatureManager.sslOnly(ctx.getAccount()) ? "https://" : "http://";
		String baseURL = prefix + accountInfo.getString(Account.DOMAIN_NAME);
				
		/******************* get audio profile */
		ps = ctx.prepareStatement("SELECT value FROM pps_acl_fields af, pps_field_names fn " +
				"WHERE af.acl_id = ? AND af.field_id = fn.field_id AND fn.xml_name = ?");
		ps.setId(1, scoId);
		ps.setString(2, FieldName.AF_TELEPHONY_PROFILE);
		
		// A missing audio profile leaves mtgProfileId null, which drops every telephony column,
		// join and bind from the main query.
		String value = null;
        try {
            Row row = ps.getRow();
            value = row == null ? null : row.getString(AclField.VALUE);
        } catch (StatusException.NoData e) {
            // we're ok
        }
		// Converts the stored string value to an Id by passing it through a throwaway row.
		Id mtgProfileId = value == null ?
            null : Row.emptyRow().set(TeleUserProfile.PROFILE_ID, value).getId(TeleUserProfile.PROFILE_ID);
		
		// check type of telephony provider, it should be an integrated one
		ps = ctx.prepareStatement("SELECT tp.provider_type " +
				"FROM pps_tele_providers tp, pps_tele_user_profiles tup " +
				"WHERE tp.provider_id = tup.provider_id AND  tup.profile_id = ?");
		ps.setId(1, mtgProfileId);
		
		try {
		    Row row = ps.getRow();
		    
            String type = row.getString(TeleProvider.PROVIDER_TYPE);
            
            // Only integrated providers keep the profile. Clearing mtgProfileId here has the same
            // effect downstream as having no profile at all.
            if(! TeleProvider.TYPE_INTEGRATED.equals(type)){
                if (logger.isDebugEnabled()) {
                    logger.debug("sco.DAL.getDetailedMeetingAttendance() - the audio profile is not from an integrated provider: " + mtgProfileId);
                }
                mtgProfileId = null;
            }
		} catch (StatusException.NoData e) {
		    // not a problem
			mtgProfileId = null;
		}
		
        /************************* get user profile *****************/
        
		Id usrProfileId = null;
        // A user profile is found only when the principal owns the same profile the meeting uses.
        // Otherwise usrProfileId stays null and Premiere falls back to the per-transcript union
        // lookup.
        if(principalId != null && mtgProfileId != null){
            ps = ctx.prepareStatement("SELECT a.profile_id " +
                    "FROM pps_tele_user_profiles a " +
                    "WHERE a.principal_id = ? " +
                    "AND a.profile_id = ?");
            ps.setId(1, principalId);
            ps.setId(2, mtgProfileId);
        
            try {
                Row row = ps.getRow();
                usrProfileId = row == null ? null : row.getId(TeleUserProfile.PROFILE_ID);
            } catch (StatusException.NoData e) {
                // ignore
            }
        }
		
		/*********** check if the provider is Premiere *********/
		boolean isPremiere = false;
		if(mtgProfileId != null){
		    // The same profile id is bound twice, once as the ACL whose fields are checked and
		    // once as the profile whose provider is matched.
		    ps = ctx.prepareStatement("SELECT CASE WHEN EXISTS( " +
		    		"SELECT paf.FIELD_ID FROM dbo.PPS_ACL_FIELDS paf " +
		    		"JOIN dbo.PPS_TELE_PROVIDER_FIELDS tpf ON TPF.FIELD_ID = paf.FIELD_ID " +
		    		"JOIN dbo.PPS_TELE_USER_PROFILES tup ON tup.PROVIDER_ID = tpf.PROVIDER_ID " +
	                "WHERE paf.ACL_ID = ? AND tpf.name LIKE '%x-tel-premiere-%' AND tup.profile_id = ?) " +
		    		"THEN 1 ELSE 0 END AS premiere");
		    ps.setId(1, mtgProfileId);
		    ps.setId(2, mtgProfileId);
	        
            try {
                Row row = ps.getRow();
                // CASE WHEN EXISTS always yields one row with 1 or 0, so isPremiere is true only
                // when a matching field exists.
                isPremiere = row.getLong("premiere") > 0;
            } catch (StatusException.NoData e) {
                // ignore
            }
		}
		
		/******************* check if the provider is MeetingOne *******/
        boolean isMeetingOne = false;
        if(mtgProfileId != null){
            // This mirrors the Premiere check. When it is true, the conference number and
            // participant code are read from fixed field names instead of name patterns.
            ps = ctx.prepareStatement("SELECT CASE WHEN EXISTS( " +
                    "SELECT paf.FIELD_ID FROM dbo.PPS_ACL_FIELDS paf " +
                    "JOIN dbo.PPS_TELE_PROVIDER_FIELDS tpf ON TPF.FIELD_ID = paf.FIELD_ID " +
                    "JOIN dbo.PPS_TELE_USER_PROFILES tup ON tup.PROVIDER_ID = tpf.PROVIDER_ID " +
                    "WHERE paf.ACL_ID = ? AND tpf.name LIKE '%MeetingOne%' AND tup.profile_id = ?) " +
                    "THEN 1 ELSE 0 END AS meetingone");
            ps.setId(1, mtgProfileId);
            ps.setId(2, mtgProfileId);
            
            try {
                Row row = ps.getRow();
                isMeetingOne = row.getLong("meetingone") > 0;
            } catch (StatusException.NoData e) {
                // ignore
            }
        }
		
		/******************* get customer ID ************/
		String customerId = null;
		Row acl = ctx.fetch(new Acl().set(Acl.ID, scoId));
		Id ownerUserId = acl.getId(Acl.OWNER_PRINCIPAL_ID);
		try {
		    // isDefaultTemplate is only consulted for SCOs with no owner. Its admin fallback also
		    // sets ownerUserId, so it feeds uniqueMtgId.
		    if (ownerUserId == null && isDefaultTemplate(ctx, scoId)) {
		        Row adminUser = getAdminUser(ctx, accountId);
		        if (adminUser != null) {
		            logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME)
		                    + " as the owner of Default template with scoId = " + scoId.toString());
		            ownerUserId = adminUser.getId(Principal.ID);
		        } else { 
		            logger.warn("No admin user could be foudn to assign as the owner of Default template with scoId = " + scoId.toString());
		        }
		    }
		    
    		// Without an owner, no customer id is looked up and the customer_id column is left out
    		// of the query.
    		if( ownerUserId != null){
    		    customerId = getCustomerId(ctx, ownerUserId, customFieldId);
    		}
		} catch (StatusException.NoData e) {
            // If NoData escapes the lookups above, default templates get a second attempt with the
            // account admin. The admin id stays local, so this branch never changes ownerUserId or
            // uniqueMtgId.
            if (isDefaultTemplate(ctx, scoId)) {
                
                Id adminUserId = null;
                Row adminUser = getAdminUser(ctx, accountId);
                if (adminUser != null) {
                    logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME)
                            + " as the owner of Default template with scoId = " + scoId.toString());
                    adminUserId = adminUser.getId(Principal.ID);
                } else { 
                    logger.warn("No admin user could be found to assign as the owner of Default template with scoId = " + scoId.toString());
                }
                
                // A missing customer id for the admin is logged and tolerated, and the query is
                // then built without customer_id.
                if (adminUserId != null) {
                    try {
                        customerId = getCustomerId(ctx, adminUserId, customFieldId);
                    } catch (StatusException.NoData e1) {
                        logger.warn("No customerId found for meetibg with scoId = " + scoId);
                    }
                }
            } 
		}
		
		
		/******************* build uniqueMtgId ************/
        String uniqueMtgId = null;
        if (ownerUserId != null) {
            // Example: account 7, owner 42 and SCO 1001 give "7-42-1001". The value is inlined
            // into the SQL as a literal.
            uniqueMtgId = accountId.getDatabaseId() + "-" + ownerUserId.getDatabaseId() + "-" + scoId.getDatabaseId();
        }
        
		
		/************************* main query ********************/
		ps = ctx.prepareStatement(
		        "SELECT * FROM " +
		        "(" +
				"SELECT   " + 
				 " tr.transcript_id," + 
			    "    tr.sco_id ," + 
			    "    tr.principal_id," +
			    "   principals.login as attendee_login, " + 
			    "   session_name as attendee_name, " + 
			    "   ip_address as attendee_ip_address, " +
			    "   scos.sco_name, '" + baseURL + "'   + scos.url_path as meeting_url, " +
			    "   tr.answered_survey" + (mtgProfileId == null ? " " :
			        (
			            (isPremiere ? ",  mtgclientid.host_client_id ," +
			            "  userclientid.user_client_id AS attendee_client_id "
			                    : " ") + ", " +
			            " confnum.conference_number ," +
			            "  partcode.participant_code "
			        )
			    ) + 
			    ",\ttr.cost_center " +
			    (uniqueMtgId == null ? " " : ", '" + uniqueMtgId + "' as unique_meeting_id ") +
			    // the customer id is inlined as a string literal, so quotes are doubled
			    (customerId == null ? " " : ", '" + customerId.replace("'", "''") + "' as customer_id ") +
			    ", tr.date_created , tr.date_closed as date_end, session_date_created, session_date_end " +
                "FROM (SELECT sco_id AS sco_id2, name AS sco_name, type, " +
                "account_id, url_path FROM pps_scos) scos, " +

                "     (SELECT transcript_id, session_id, sco_id, date_created, " +
                "         date_closed, session_date_created, session_date_end, status, " +
                "         (SELECT count(distinct transcript_id) " +
                "         FROM pps_transcript_details  " +
                "         WHERE transcript_id=meeting_sessions.transcript_id) AS answered_survey, " +
                "          (SELECT value FROM pps_acl_multi_fields " +
                "WHERE meeting_sessions.data_field_id IS NOT NULL " +
                "\t\t\tAND field_id = 131 AND df_id = meeting_sessions.data_field_id) AS cost_center " +
                "\t\t\t, principal_id, session_name, ip_address " +
                "      FROM (SELECT distinct tr1.sco_id, a.asset_id, tr1.transcript_id, tr1.status, data_field_id, name AS session_name, ip_address, " +
				"\t\t\t\t(SELECT MIN(date_created) FROM pps_transcripts WHERE tr1.asset_id = asset_id AND status IN ('P', 'F', 'C', 'I')) as session_date_created, " +
				"\t\t\t\t(SELECT MAX(date_closed) FROM pps_transcripts WHERE asset_id = a.asset_id AND status IN ('P', 'F', 'C', 'I') AND NOT a.date_end is NULL) as session_date_end, " + 
				"\t\t\t\tus.session_id, us.user_id as principal_id, tr1.date_created, tr1.date_closed, " + 
				"\t\t\t\t(SELECT MAX(version) FROM pps_sco_assets sa WHERE tr1.sco_id = sa.sco_id AND tr1.asset_id = sa.asset_id) AS version " +
				"\t\t\tFROM pps_transcripts tr1, pps_user_sessions us, pps_assets a " +
				"\t\t\tWHERE  " + 
				(scoId == null ? "" : " tr1.sco_id = ? AND ") + 
				"\t\t\t\ttr1.status IN ('P', 'F', 'C', 'I') AND " + 
				"\t\t\t\ttr1.session_id = us.session_id AND " + 
				"\t\t\t\ttr1.asset_id = a.asset_id) meeting_sessions " +
                ") tr " +
                "      left outer join " + 
                "     (SELECT pr.account_id, pr.principal_id, pr.login, " + 
                "             pr.name AS participant_name " + 
                "     FROM pps_principals pr) principals  " + 
                "      on (tr.principal_id = principals.principal_id) " +

                (isPremiere ?
                        (
                            usrProfileId == null ?
                                    (mtgProfileId == null ? " " : 

                                        " left outer join " +
                                        "    (SELECT value AS user_client_id, atr.transcript_id" + 
                                        "      FROM pps_acl_fields f, pps_tele_user_profiles atup, pps_transcripts atr " +
                                        "     WHERE atup.principal_id = atr.principal_id " +
                                        "\t  AND f.acl_id = atup.profile_id " +
                                        "     AND atup.profile_id = ? " +
                                        "     AND field_id in " + 
                                        "           (SELECT field_id " +
                                        "            FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +  
                                        "            WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' " +
                                        "\t\t\t AND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)" +
                                        "\t UNION " +
	                                    "      (SELECT null AS user_client_id, atr.transcript_id " +
	                                    "      FROM pps_transcripts atr " +
	                                    "      WHERE atr.principal_id NOT IN (" +
                                        "\t\t\tselect atup.principal_id" +
                                        "            FROM pps_tele_user_profiles atup" +
                                        "            WHERE atup.profile_id = ? " +
	                                    ") " +
	                                    "     )" +
                                        "     )userclientid on tr.transcript_id = userclientid.transcript_id "
                                    )
                                : ", (SELECT value AS user_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in " +
                                            "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " + 
                                            "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = " + 
                                            "           tuf.provider_id and tuf.profile_id = f.acl_id)) "
                        )
                    : " ") +

                (mtgProfileId == null ? " " : 
                    (isPremiere ? 
                            ", " +
                            "   (SELECT value AS host_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in " + 
    				        "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
    				        "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = " + 
    				        "           tuf.provider_id and tuf.profile_id = f.acl_id)) mtgclientid "
                            : " ") +
                	"     OUTER APPLY " +
                	"     (SELECT TOP 1 value AS conference_number FROM pps_acl_fields f WHERE acl_id = ? AND field_id in " + 
                	"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " + 
                	(isMeetingOne ? 
                	              "       WHERE tpf.name = '{MeetingOneAdobeConnectAdaptor0}' " :
                	              "       WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-conference-number%' AND tpf.name " + 
                	              "       not like '%-conference-number-%' ") +
            	"\t\t\tAND tpf.provider_id = tuf.provider_id and tuf.profile_id " +
            	"           = f.acl_id)) confnum " +
                
            	"    OUTER APPLY " + 
                (isMeetingOne ?
            	"\t  (SELECT TOP 1 COALESCE(( " +
            	"\t\t\tSELECT value  " +
            	"\t\t\tFROM pps_acl_fields f " +
            	"\t\t\tWHERE  acl_id = ? AND  " +
            	"\t\t\tfield_id in (SELECT field_id  " +
            	"\t\t\t\t\t\t\tFROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
            	"\t\t\t\t\t\t\tWHERE tpf.name = '{MeetingOneAdobeConnectAdaptor3}' AND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)) " +
            	"\t\t, '') AS participant_code) partcode " :
            		"     (SELECT TOP 1 value AS participant_code FROM pps_acl_fields f WHERE acl_id = ? AND field_id in " + 
                	"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
    				"       WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-participant-code%' " + 
    				"\t\t\tAND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)) partcode ")
                ) +
            "WHERE       tr.sco_id = scos.sco_id2 " +
            
            (principalId == null ? "" : " AND principals.principal_id = ? ")  +
                        
            (beginDate == null ? "" : 
                "AND (tr.date_closed IS NULL OR tr.date_closed > ?) ")  +

            (endDate == null ? "" : 
                "AND tr.date_created < ? ")  +

            "AND scos.account_id = ?) t " +
            "WHERE 1 = 1", filter);
		
		// Each bind below must correspond to a placeholder that the SQL above adds under the same
		// condition. paramIndex is incremented before each set, so binding starts at 1 and
		// advances only for fragments that are actually present. For example, with scoId, a
		// non-Premiere profile, no principal and no dates, there are four binds: sco, profile,
		// profile, account.
		int paramIndex = 0;
		if (scoId != null) {paramIndex++; ps.setId(paramIndex, scoId);}
		if (mtgProfileId != null) {
		    // Premiere adds the host client id subquery, which has one extra placeholder ahead of
		    // the conference number and participant code placeholders.
		    if(isPremiere) {paramIndex++; ps.setId(paramIndex, mtgProfileId);}
		    paramIndex++; ps.setId(paramIndex, mtgProfileId);
		    paramIndex++; ps.setId(paramIndex, mtgProfileId);
		}
		// isPremiere can only be true when mtgProfileId is non-null, so the else branch always
		// binds here. A user's own profile needs one value. The fallback union subquery needs the
		// meeting profile twice.
		if(isPremiere){
		    if( usrProfileId != null) {paramIndex++; ps.setId(paramIndex, usrProfileId);}
		    else if(mtgProfileId != null) {
		        paramIndex++; ps.setId(paramIndex, mtgProfileId);
		        paramIndex++; ps.setId(paramIndex, mtgProfileId);
		    }
		}
		if (principalId != null) {paramIndex++; ps.setId(paramIndex, principalId);}
		// A transcript is kept if it is still open or closed after beginDate. Together with the
		// endDate check, this selects sessions that overlap the range rather than ones that lie
		// fully inside it.
		if (beginDate != null) {paramIndex++; ps.setDate(paramIndex, beginDate);}
		if (endDate != null) {paramIndex++; ps.setDate(paramIndex, endDate);}
		// The account id is always the last placeholder, from the closing scos.account_id
		// condition.
		paramIndex++; ps.setId(paramIndex, accountId);
		
		// The SQL ends by wrapping everything as derived table t with WHERE 1 = 1, a condition
		// that holds for every row, leaving a WHERE clause in place for the filter passed to
		// prepareStatement.
		return ps.getRows();
	}
}
