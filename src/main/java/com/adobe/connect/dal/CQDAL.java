/*
 * Reads and updates the stored email and event templates. It lists the templates an account has
 * for a principal and finds a template by display name. It also finds the owners of running events
 * that use a template and aborts the actions tied to a template. Each method prepares its own
 * statement on the given Context and binds parameters in placeholder order with a running index.
 * Methods return Rows, one Row or nothing, and share no state with each other.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.CQTemplate;
import com.lanvadex.breeze.model.FieldName;

public class CQDAL
{
	/**
	 * Returns the enabled templates of one account and type that the principal owns or that are
	 * shared. The query is wrapped as derived table a ending in "where 1=1", so further conditions
	 * can follow with AND.
	 */
	public static Rows getCQTemplateList(Context ctx, Id aclId, Id principalId, 
			String templateType, Filter filter) throws Exception
	{
		// map the template type to its single character code in the database
		if (CQTemplate.TYPE_EMAIL.equals(templateType)) {
			// Only the two known type constants are mapped; any other value is bound unchanged as
			// the template type.
			templateType = "M";
		}
		if (CQTemplate.TYPE_EVENT.equals(templateType)) {
			templateType = "E";
		}

		Statement ps = ctx.prepareStatement(
				"SELECT * from " +
				"(" + 
                "  SELECT TEMPLATE_ID, ACCOUNT_ID, NAME, DISPLAY_NAME, PATH, TEMPLATE_TYPE, IS_SHARED " +
                "FROM  PPS_CQ_TEMPLATES" +
                " WHERE DISABLED IS NULL" +
                " AND ACCOUNT_ID = ?" +
                " AND TEMPLATE_TYPE = ?" +
                " AND (PRINCIPAL_ID = ? OR IS_SHARED = 1)" +
                " ) a where 1=1", filter);
		int index = 1;
		
		ps.setId(index++, aclId);
		ps.setString(index++, templateType);
        ps.setId(index++, principalId);

		return ps.getRows();
	}
	
	/**
	 * Event templates are matched on a field of the event itself. Email templates are matched
	 * through email actions (action type 3) that target the event. Both keep only enabled events
	 * of type 16 whose end is in the future, in enabled, unexpired accounts. They return the event
	 * owner with that owner's field 1 value as event_host_email.
	 */
	public static Rows getEventHostsUsingTemplate(Context ctx, Id cqTemplateId, 
			String templateType) throws Exception {
		
		Statement ps = null;	
		
		int index = 1;
		
		if (CQTemplate.TYPE_EVENT.equals(templateType)) {
			ps = ctx.prepareStatement("SELECT DISTINCT principal.principal_id, principal.name, event.sco_id" +
					", principal_field.value AS event_host_email FROM " +
					"PPS_ACL_FIELDS event_field, " +
					" PPS_ACL_FIELDS principal_field, " +
					" PPS_SCOS event, PPS_PRINCIPALS principal, PPS_ACLS acl, " +
					"PPS_ACCOUNTS account " +
					"WHERE event_field.field_id = ? AND " +
					"event_field.value=? AND " +
					"event.sco_id = event_field.acl_id AND " +
					"event.disabled IS NULL AND " +
					"event.DATE_END > getutcdate() AND " +
					"event.type = 16 AND " +
					"acl.acl_id = event.sco_id AND " +
					"acl.owner_principal_id = principal.principal_id AND " +
					"principal_field.acl_id = principal.principal_id AND " +
					"principal_field.field_id = 1 AND " +
					"event.account_id = account.account_id AND " + 
					"account.disabled IS NULL AND " +
					"account.date_expired  > getutcdate() ");
					
			ps.setLong(index++, FieldName.AF_CQ_EVENT_TEMPLATE);
			
		} else if (CQTemplate.TYPE_EMAIL.equals(templateType)) {
			ps = ctx.prepareStatement("SELECT DISTINCT principal.principal_id, principal.name" +
					", email.template_id, event.sco_id, principal_field.value AS event_host_email FROM " +
					"PPS_ACL_FIELDS email_field, " +
					" PPS_ACL_FIELDS principal_field, " +
					" PPS_ACTIONS email, PPS_SCOS event, PPS_PRINCIPALS principal, PPS_ACLS acl, " +
					"PPS_ACCOUNTS account " +
					"WHERE email_field.field_id = ? AND " +
					"email_field.value=? AND " +
					"email.action_id = email_field.acl_id AND " +
					"email.action_type_id = 3 AND " +
					"email.target_acl_id = event.sco_id AND " +
					"event.disabled IS NULL AND " +
					"event.DATE_END > getutcdate() AND " +
					"event.type = 16 AND " +
					"acl.acl_id = event.sco_id AND " +
					"acl.owner_principal_id = principal.principal_id AND " +
					"principal_field.acl_id = principal.principal_id AND " +
					"principal_field.field_id = 1 AND " +
					"event.account_id = account.account_id AND " + 
					"account.disabled IS NULL AND " +
					"account.date_expired  > getutcdate() ");
			
			ps.setLong(index++, FieldName.AF_CQ_EMAIL_TEMPLATE);
			
		}
		
		// For a template type that is neither event nor email, no statement is prepared and null
		// is returned rather than empty rows, so callers must check for null.
		if (ps != null) {
			ps.setId(index++, cqTemplateId);
			return ps.getRows();
		}
		
		return null;
	}
	
	/**
	 * Sets status 'A' on every action of type 1 or 3 whose own acl fields hold this template id.
	 * The current status is not checked, so actions already completed are changed too.
	 */
	public static void abortTemplateActions(Context ctx, Id cqTemplateId) throws Exception {
		// The template id is stored as an acl field value, so the actions are matched through pps_acl_fields
	    Statement ps = ctx.prepareStatement("UPDATE pps_actions "
	    	+ "SET status = 'A' "
	    	+ "WHERE action_id IN "
	    	+ "(SELECT acl_id FROM pps_acl_fields "
	    	+ "WHERE field_id = ? AND value =?)"
	    	+ "AND action_type_id IN(1,3)");	
	    
	    int index = 1;
	    
	    ps.setLong(index++, FieldName.AF_CQ_EMAIL_TEMPLATE);
	    ps.setId(index++, cqTemplateId);
	    
	    ps.executeUpdates();
	}
	
    public static Row getCQTemplateByName(Context ctx, String name) throws Exception {
       
    	// Uses the account of the current context.
    	return getCQTemplateByName(ctx, name, ctx.getAccount());
    }
    
    public static Row getCQTemplateByName(Context ctx, String name, Id accountId) throws Exception {

	    // Matches on DISPLAY_NAME, not NAME, among the enabled templates of the given account.
	    Statement ps = ctx.prepareStatement("SELECT TEMPLATE_ID, ACCOUNT_ID, NAME, DISPLAY_NAME, PATH, " +
	    		"TEMPLATE_TYPE, IS_SHARED " +
	    		"FROM PPS_CQ_TEMPLATES " +
	    		"WHERE DISABLED IS NULL AND ACCOUNT_ID = ? AND DISPLAY_NAME = ?");
	    
	    int index = 1;
	    
	    ps.setId(index++, accountId);
	    ps.setString(index++, name);
	    
	    return ps.getRow();
	    	       
	}
}
