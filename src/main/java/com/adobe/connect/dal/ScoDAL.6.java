package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static data access methods for SCOs: survey checks, purging SCO and asset records,
 * lookups of SCOs, transcripts and email templates.
 */
public class ScoDAL
{
	private static final Logger logger = LogManager.getLogger(ScoDAL.class);

	/**
	 * Puts the SCO's access key into the mapping when the SCO has survey questions
	 * that were not yet answered in the current session.
	 */
	public static void checkSurvey(Context ctx, Row sco, Row mapping) throws Exception
	{
        Id scoId = sco.getId(Sco.ID);
        // Only meeting SCOs can skip the survey check. A holder of either permission returns at
        // once. If both checks raise NoAccess, the survey count below runs. Any other
        // StatusException propagates.
        if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE)))
        {
        	try {
        		ctx.checkPermissions(4194304L, scoId);
        		return; //No further checks required for holders of this permission.
        	}
        	catch (StatusException.NoAccess ex){
        		//Otherwise check for the second permission
        		try {
        			ctx.checkPermissions(33554432L, scoId);
        			return;//No further checks required for holders of this permission.
        		}
        		catch (StatusException.NoAccess ex2){}
        	}
        }        	
		
		// Both counts are scalar subqueries, so this always yields exactly one row. Questions
		// count only for the SCO's current version (sa.version = s.version), with interaction
		// types 1 to 4 and names starting with "0.". Answers count transcript details for this SCO
		// in the caller's session.
		Statement ps = ctx.prepareStatement(""
			+"SELECT "
			+"   (SELECT count(a.interaction_id)  "
			+"    FROM pps_asset_interactions a, pps_sco_assets sa, pps_scos s "
			+"    WHERE s.sco_id = ? "
			+"       AND s.sco_id = sa.sco_id "
			+"       AND s.version = sa.version "
			+"       AND sa.asset_id = a.asset_id "
			+"       AND a.interaction_type IN (1,2,3,4) "
			+"       AND a.name like '0.%') as num_questions, "
			+"   (SELECT count(td.interaction_id)  "  
			+"    FROM pps_transcript_details td, pps_transcripts t "
			+"    WHERE t.sco_id = ? "
			+"       AND t.session_id = ? "
			+"       AND t.transcript_id = td.transcript_id) as answered_survey "
		);
		
		// The bind order must follow the placeholders: the SCO id twice, then the session.
		ps.setId(1, scoId);
		ps.setId(2, scoId);
		ps.setId(3, ctx.getSession());

		Row row = ps.getRow();
		// An access key is set only when the survey has questions and nothing is answered in this
		// session. Otherwise the mapping is left untouched.
		if (row.getLong("num-questions") > 0 && row.getLong("answered-survey") == 0){

			// The SCO id is bound as acl_id. TOP 1 has no ORDER BY, so with several unexpired keys
			// any one of them may be returned.
			ps = ctx.prepareStatement(""
				+"SELECT TOP 1 access_key "
				+"FROM pps_access_keys "
				+"WHERE acl_id = ? "
				+"    AND date_expired IS NULL ");
			ps.setId(1, scoId);
			// If no unexpired key exists, NoData is swallowed and the mapping gets no access key.
			try {
				mapping.set(AccessKey.ACCESS_KEY, ps.getRow().getString(AccessKey.ACCESS_KEY));
			}catch (StatusException.NoData ex){}
		}
	}
	
	/**
	 * Deletes every row tied to one asset, children before parents. The transcript-child deletes
	 * join on pps_transcripts, so they must run before the transcripts are removed. If they ran
	 * later, they would match nothing and leave orphans. An exception stops the sequence, and the
	 * deletes already issued remain issued.
	 */
	public static void purgeScoAsset(Context ctx, Id assetId) throws Exception
	{
		Statement ps = null;

		ps = ctx.prepareStatement(""
			+"DELETE tt FROM pps_telephony_tokens tt "
			+"   JOIN pps_transcripts t ON tt.transcript_id = t.transcript_id "
			+"   WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE auqr FROM pps_asset_user_question_responses auqr "
			+"   JOIN pps_transcripts t ON auqr.transcript_id = t.transcript_id"
			+" WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE auq FROM pps_asset_user_questions auq "
			+"   JOIN pps_transcripts t ON auq.transcript_id = t.transcript_id"
			+" WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		// Resume data is reached through asset interactions rather than transcripts, so it has to
		// run before pps_asset_interactions is purged below.
		ps = ctx.prepareStatement(""
			+"DELETE rd FROM pps_resume_data rd "
			+"   JOIN pps_asset_interactions ai ON rd.interaction_id=ai.interaction_id"
			+" WHERE ai.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE td FROM pps_transcript_details td "
			+"   JOIN pps_transcripts t ON td.transcript_id = t.transcript_id"
			+" WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE udc FROM pps_user_download_content udc "
			+"   JOIN pps_transcripts t ON udc.transcript_id = t.transcript_id"
			+" WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE cst FROM pps_cloud_stor_request cst "
			+"   JOIN pps_transcripts t ON cst.transcript_id = t.transcript_id"
			+" WHERE t.asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		// From here on, no statement may depend on a join to pps_transcripts for this asset.
		ps = ctx.prepareStatement(""
			+"DELETE t FROM pps_transcripts t"
			+" WHERE asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		// Current transcripts are handled on their own: details first, through the subquery, then
		// the parent rows.
		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_current_transcript_details WHERE transcript_id IN "
			+"    (SELECT transcript_id FROM pps_current_transcripts WHERE asset_id=?) ");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_current_transcripts WHERE asset_id=? ");
		ps.setId(1, assetId);
		ps.executeUpdates();

		// Responses are selected through pps_asset_interactions, so they must go before the
		// interactions.
		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_asset_responses WHERE interaction_id in (SELECT interaction_id FROM pps_asset_interactions WHERE asset_id = ?)");
		ps.setId(1, assetId);
		ps.executeUpdates();

		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_asset_interactions WHERE asset_id = ? ");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_asset_entries"
			+" WHERE asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_asset_annotations"
			+" WHERE asset_id = ?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
	      	+"DELETE FROM pps_asset_hosts"
	      	+" WHERE asset_id = ? ");
      	ps.setId(1, assetId);
      	ps.executeUpdates();	
      	
		ps = ctx.prepareStatement(""
  	      	+"DELETE FROM pps_asset_hosts"
  	      	+" WHERE asset_id = ? ");
        ps.setId(1, assetId);
        ps.executeUpdates();
		
        // pps_sco_assets and pps_assets come last, after every table keyed by asset_id.
        ps = ctx.prepareStatement(""
			+"DELETE FROM pps_sco_assets"
	    	+" WHERE asset_id=?");
		ps.setId(1, assetId);
		ps.executeUpdates();
		
		ps = ctx.prepareStatement(""
			+"DELETE FROM pps_assets"
			+" WHERE asset_id=? ");
		ps.setId(1, assetId);
		ps.executeUpdates();
	}

	/**
	 * Delete all datarows that have a relationship with this SCO
	 */
	public static void purgeSco(Context ctx, Id sco) throws Exception
	{
		// The same id is bound to several columns beyond sco_id: license_id, event_id,
		// target_acl_id and seminar_session_id. Any error is logged with the SCO's database id and
		// then rethrown unchanged.
		try
		{		
			Statement ps = null;
	
			ps = ctx.prepareStatement(""
				+"DELETE tt FROM pps_telephony_tokens tt "
				+"   JOIN pps_transcripts t ON tt.transcript_id = t.transcript_id "
				+"   WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE auqr FROM pps_asset_user_question_responses auqr "
				+"   JOIN pps_transcripts t ON auqr.transcript_id = t.transcript_id"
				+" WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE auq FROM pps_asset_user_questions auq "
				+"   JOIN pps_transcripts t ON auq.transcript_id = t.transcript_id"
				+" WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// Unlike purgeScoAsset, resume data is reached through transcripts here, so this must
			// run before pps_transcripts is purged.
			ps = ctx.prepareStatement(""
				+"DELETE rd FROM pps_resume_data rd "
				+"   JOIN pps_transcripts t ON t.transcript_id = rd.transcript_id"
				+" WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_transcript_details WHERE transcript_id IN "
				+"    (SELECT transcript_id FROM pps_transcripts WHERE sco_id=?) ");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE udc FROM pps_user_download_content udc "
				+"   JOIN pps_transcripts t ON t.transcript_id = udc.transcript_id"
				+" WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE cst FROM pps_cloud_stor_request cst "
				+"   JOIN pps_transcripts t ON cst.transcript_id = t.transcript_id"
				+" WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// Every delete above that joins or subselects on pps_transcripts must stay before this
			// line.
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_transcripts WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_current_transcript_details WHERE transcript_id IN "
				+"    (SELECT transcript_id FROM pps_current_transcripts WHERE sco_id=?) ");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_current_transcripts WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			
			ps = ctx.prepareStatement(""
							+"DELETE FROM pps_named_webinar_license_allocation"
							+" WHERE license_id = ?");
			ps.setId(1, sco);
	      	ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
			+"DELETE FROM pps_training_license_activity"
			+" WHERE sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// The subquery yields the id only while the pps_scos row still exists, so this has to
			// run before the final delete of the SCO.
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_social_tracking"
				+" WHERE event_id in (SELECT sco_id FROM pps_scos WHERE sco_id = ?)");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// Status and email rows are found through pps_actions, so they must go before the
			// actions at target_acl_id.
			ps = ctx.prepareStatement(""
				+"DELETE aps FROM pps_action_principal_status aps "
				+"   JOIN pps_actions a ON a.action_id = aps.action_id "
				+"   WHERE a.target_acl_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE ed FROM pps_email_details ed "
				+"   JOIN pps_actions a ON a.action_id = ed.action_id "
				+"   WHERE a.target_acl_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_sco_receipts"
				+" WHERE sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_actions"
				+" WHERE target_acl_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_sco_interactions"
				+" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_sco_lead_criteria"
				+" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_event_details"
				+" WHERE event_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
	
			// Responses are located through pps_asset_user_questions, so they are deleted before
			// the questions.
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_asset_user_question_responses WHERE question_id in (SELECT question_id FROM pps_asset_user_questions WHERE sco_id = ?)");
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement(""
			    +"DELETE FROM pps_asset_user_questions WHERE sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_permission_activities"
					+" WHERE sco_id=?");
				ps.setId(1, sco);
				ps.executeUpdates();
			
			// A learning path row is removed if the SCO appears in any of the three roles, so the
			// same id is bound three times.
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_learning_path"
					+" WHERE current_sco_id=? or target_sco_id=? or curriculum_id=? ");
			ps.setId(1, sco);
			ps.setId(2, sco);
			ps.setId(3, sco);		
		
			ps.executeUpdates();
		
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_sco_shortcuts"
					+" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_sco_assets"
	    		+" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_sco_locks"
			    +" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// Other SCOs that name this one as their source are detached, not deleted, so they
			// survive the purge.
			ps = ctx.prepareStatement(""
                    +"UPDATE pps_scos SET source_sco_id"
                    				    +"=NULL"
                    +" WHERE source_sco_id=? ");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_sco_active_hosts"
					+" WHERE sco_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_namedvc_rooms"
					+" WHERE license_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
		    ps = ctx.prepareStatement(""
			    +"DELETE FROM pps_aws_instances"
			    +" WHERE seminar_session_id=?");
			ps.setId(1, sco);
			ps.executeUpdates();

			// Error records are found through the conversion jobs, so they must be deleted before
			// the jobs. Both match the SCO as target or as source.
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_encoder_job_error_records"
				    +" WHERE job_id in ("
				    +"SELECT job_id FROM pps_recording_conversion_jobs"
					+" WHERE sco_id=?"
					+" OR source_sco_id=?)");
			ps.setId(1, sco);
			ps.setId(2, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement(""
				+"DELETE FROM pps_recording_conversion_jobs"
				+" WHERE sco_id=?"
				+" OR source_sco_id=?");
			ps.setId(1, sco);
			ps.setId(2, sco);
			ps.executeUpdates();
						
			// The SCO row itself goes last, once everything keyed by it is gone.
			ps = ctx.prepareStatement(""
					+"DELETE FROM pps_scos"
					+" WHERE sco_id=?");
				ps.setId(1, sco);
				ps.executeUpdates();
		}
		catch (Exception ex)
		{			
			logger.error("Cannot purge SCO "+sco.getDatabaseId(), ex);
			throw ex;
		}
	}

	/**
	 * Gets a custom SCO by url path. The DAL does a select on the table and returns what might be a Row.
	 * 
	 * @param urlPath url for the SCO.
	 * @param account Account the SCO is in
	 * @return Row from the table.
	 * @throws Exception in case of an error
	 */
	public static Row getCustomSco(Context ctx, String urlPath, Id account) throws Exception
	{
		// Only SCOs that are not disabled match, scoped to one account. The pattern caught
		// elsewhere in this class shows that getRow can raise StatusException.NoData.
		Statement ps = ctx.prepareStatement("SELECT "
	      		+"ACCOUNT_ID, "
	      		+"DATE_BEGIN, "
	      		+"DATE_CREATED, "
	      		+"DATE_END, "
	      		+"DATE_MODIFIED, "
	      		+"DESCRIPTION, "
	      		+"DISABLED, "
	      		+"DISPLAY_SEQ, "
	      		+"FOLDER_ID, "
	      		+"ICON, "
	      		+"LANG, "
	      		+"MAX_RETRIES, "
	      		+"NAME, "
	      		+"SCO_ID, "
	      		+"SOURCE_SCO_ID, "
	      		+"TYPE, "
	      		+"URL_PATH, "
	      		+"VERSION"
	      		+" FROM PPS_SCOS"
	      		+" WHERE DISABLED IS NULL"
	      		+" AND URL_PATH = ?"
	      		+" AND ACCOUNT_ID = ?");
	
	      	ps.setString(1, urlPath);
	      	ps.setId(2, account);
	      	return ps.getRow();
	}
	
	/**
	 * Returns the recordings and transcripts that have the given SCO as source SCO.
	 * @return recordings of the scoid
	 */
	public static Rows getRecordingsAndTranscripts(Context ctx, Id scoId, Id accountId) throws Exception
	{
		// A match needs the given SCO as its source and no disable mark. Its folder must also be a
		// type 13 or 14 tree of the account whose SCO is not disabled.
		Statement ps = ctx.prepareStatement(""
				+"SELECT SCO_ID FROM PPS_SCOS"
				+" WHERE SOURCE_SCO_ID"+
				    " = ?"
				+" AND DISABLED IS NULL"
				+" AND FOLDER_ID IN ("
					+"SELECT T.TREE_ID"
					+" FROM PPS_SCOS S, PPS_TREES T "
					+"WHERE T.TYPE IN(13, 14)"
					+" AND T.ACCOUNT_ID = ?"
					+" AND T.TREE_ID = S.SCO_ID"
					+" AND S.DISABLED IS NULL)");
		ps.setId(1,  scoId);
		ps.setId(2,  accountId);
		return ps.getRows();
	}
	
	public static Row getFirstMeetingHost(Context ctx, Id scoId, Row transcript, boolean useCurrentTranscript) throws Exception
	{
		// permission id of meeting hosts
		int hostPermission = 10;
		// Row x holds each host's earliest transcript date, and row y holds the earliest date
		// overall. Joining them on equal dates keeps the first host. Principals who tie on that
		// date all match. Placeholders come in pairs (asset, SCO) for x and then y.
		Statement ps = ctx.prepareStatement(""
				+"SELECT x.principal_id FROM ( "
				+"\tSELECT t.principal_id, min(t.date_created) as date_created "
				+ (useCurrentTranscript?"\tFROM pps_current_transcripts t ":
					"\tFROM pps_transcripts t ")
				+"\tWHERE t.asset_id = ?"
				+"    AND   t.sco_id = ?"
				+"    AND   t.permission_id =  "+hostPermission
				+"\tGROUP BY t.principal_id ) x, ( "
				+"\tSELECT min(t.date_created) as date_created "
				+ (useCurrentTranscript?"\tFROM pps_current_transcripts t ":
					"\tFROM pps_transcripts t ")
				+"\tWHERE t.permission_id = "+hostPermission
				+"\tAND   t.asset_id = ?"
				+"    AND   t.sco_id = ? ) y "
				+"WHERE x.date_created = y.date_created");

		ps.setId(1, transcript.getId(Transcript.ASSET_ID));
		ps.setId(2, scoId);
		ps.setId(3, transcript.getId(Transcript.ASSET_ID));
		ps.setId(4, scoId);

		return ps.getRow();
	}
	
	public static void deleteShortcuts(Context ctx, Id scoId) throws Exception
	{
		// This is a soft delete: type 21 rows sourced from the SCO get DISABLED set to the current
		// UTC time. Rows already disabled keep their original timestamp.
		Statement ps = ctx.prepareStatement(""
			          +"UPDATE A SET A.DISABLED=GETUTCDATE() "
			          +"FROM PPS_SCOS A, PPS_SCOS B "
			          +"WHERE A.TYPE=21"
			          +" AND A.SOURCE_SCO_ID=B.SCO_ID"
			          +" AND B.SCO_ID=?"
		              +" AND A.DISABLED IS NULL");
         ps.setId(1, scoId);
         ps.executeUpdates();
	}
	
	public static void deleteTelephonyTokens(Context ctx, Id scoId) throws Exception
	{
		// This matches tokens by their own sco_id, not through transcripts as the purge methods
		// do.
		Statement ps = ctx.prepareStatement(""
		          +"DELETE FROM PPS_TELEPHONY_TOKENS" 
	        		+" WHERE SCO_ID = ?");
		ps.setId(1, scoId);
		ps.executeUpdates();
	}
	
	/**
     * Locates a converted SCO for the source SCO and icon
     * @param sourceSco the source SCO
     * @param icon the icon of the converted SCO
     * @return existing converted SCO; NoData if not found
     */
	public static Row getConvertedSco(Context ctx, Row sourceSco, String icon) throws Exception
	{
		Statement st = ctx.prepareStatement("Select * from pps_scos"
				 +" where source_sco_id=? and icon=? and disabled is null");
		    st.setId(1, sourceSco.getId(Sco.ID));
		    st.setLong(2, icon);
		    return st.getRow();
	}
	
	/**
	 * Selects the rich email template name based on template or event type.
	 * 
	 * @param templateId template or event type 
	 * @return default email template for event type
	 * @throws Exception if there is error selecting event template
	 */
    public static String getDefaultRichEmailTemplateName(String templateId)throws Exception
    {
        String templateName;
         // EVENT_UPDATE and EVENT_CUSTOM both map to "update". Any unmatched id yields null, which
         // getDefaultRichEmailTemplate treats as "no name filter".
         if (Action.EVENT_INVITE.equals(templateId)) {templateName = "invite";}
         else if(Action.PERMISSION_APPROVED.equals(templateId)){templateName = "approved";}
         else if(Action.PERMISSION_PENDING.equals(templateId)){templateName = "approval-pending";}
         else if(Action.PERMISSION_DENIED.equals(templateId)){templateName = "denied";}
         else if (Action.EVENT_REMINDER.equals(templateId)){templateName = "remind-participant";}
         else if (Action.EVENT_THANK_YOU.equals(templateId)){templateName = "thankyou";}
         else if (Action.EVENT_UPDATE.equals(templateId)){templateName = "update";}
         else if (Action.EVENT_ABSENTEE_FOLLOW_UP.equals(templateId)){templateName = "absentee";}
         else if (Action.SCO_VIEW.equals(templateId)){templateName = "attend-notification";}
         else if (Action.EVENT_CUSTOM.equals(templateId)){templateName = "update";}
         else{templateName = null;}
         return templateName;
    }
    
    /**
     * Gets the shared rich email template with the given name, or else
     * the first available shared rich email template.
     * 
     * @param templateName invite template name
     * @param ctx data access context
     * @return default event invite email template
     * @throws Exception if there is an error getting rich email template
     */
    public static Row getDefaultRichEmailTemplate(String templateName, Context ctx) throws Exception
    {
        // The name clause and the second bind are both controlled by templateName != null and must
        // change together. TOP 1 has no ORDER BY, so among several matches the choice is not
        // fixed.
        Statement ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates"
                                    +" WHERE account_id=?"
                                       +" AND template_type='M'"
                                       +" AND disabled IS NULL"
                                       +" AND is_shared = 1 "
                                       + (templateName!=null?"AND name=?":""));
        ps.setId(1, ctx.getAccount());
        if (templateName != null)
        {
            ps.setString(2, templateName);
        }
        
        // With no shared template of that name, any shared 'M' template of the account is taken.
        // If there is none, the second NoData propagates to the caller.
        try
        {
            return ps.getRow();
        }
        catch (StatusException.NoData ex)
        { 
            // if there is no event invite template that is shared, then grab
            // any rich email template
            ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates"
                                        +" WHERE account_id=?"
                                           +" AND template_type='M'"
                                           +" AND disabled IS NULL"
                                           +" AND is_shared = 1 ");
            ps.setId(1, ctx.getAccount());
            
            return ps.getRow();
        }
    }
    /**
     * Fetches the latest version of SCO-ContentSource from a content repository
     * 
     * @param scoId SCO for which new version needs to be fetched
     * @param parentId folder searched for the new version
     * @param version current version of SCO-ContentSource
     * @return sourceSCOId new version of SCO 
     * @throws Exception in case of an error
     */
    public static Id getLatestAssetScoId(Context ctx, Id scoId, Id parentId, long version) throws Exception
    {
        // This finds an SCO in the folder, with a positive source_sco_id, that shares an asset
        // with the given SCO at the given version. The id returned is the matched row's own SCO
        // id. NoData propagates when nothing matches.
        Statement ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_scos"+
                " WHERE folder_id = ?"+
                " AND source_sco_id > 0 AND sco_id"+ 
                " IN (SELECT sco_id FROM pps_sco_assets"+
                             " WHERE asset_id"+
                             " IN (SELECT asset_id FROM pps_sco_assets WHERE sco_id = ?"+
                             " AND version = ?))");
        
        ps.setId(1, parentId);
        ps.setId(2, scoId);
        ps.setLong(3, version);
       
        Id sourceScoId = ps.getRow().getId(Sco.ID);
        return sourceScoId;
    }
}
