/*
 * Static data-access helpers that run parameterized SQL through a Context for telephony providers,
 * per-user telephony profiles, their conference numbers and field values, and the per-account ACL
 * entries that enable providers. Each query method prepares a Statement from ctx, binds values by
 * position in placeholder order, and then either returns Rows or a Row or executes an update.
 * Removing providers, profiles or provider fields mostly means stamping DISABLED with the current
 * time rather than deleting, and the read queries filter on DISABLED IS NULL so stamped rows drop
 * out. Statuses are stored as 'E'/'D' codes, and several methods translate the model's status
 * constants to these codes before binding. Links from meetings to profiles are field 204 values in
 * PPS_ACL_FIELDS, which several removal methods clear.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclTeleProvider;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TeleUserProfile;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Telephony related Data access layer.
 *  This will be used to perform the Telephony centric db operations.
 */

public class TelephonyDAL
{
	/**
	 * Only checkIndefiniteAudioDownload writes to this logger.
	 */
	private static final Logger logger = LogManager.getLogger(TelephonyDAL.class);

	/**
	 * Soft-deletes one profile by stamping DISABLED; the row stays in the table but drops out of
	 * every read here that filters on DISABLED IS NULL. The stamp is applied even if the profile
	 * was already disabled, so an earlier timestamp is overwritten.
	 */
	public static void disableProfileByProfileId(Context ctx,
			String profileId) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE PPS_TELE_USER_PROFILES SET DISABLED=CURRENT_TIMESTAMP WHERE PROFILE_ID=?");
		int index = 1;
		ps.setString(index++, profileId);
		ps.executeUpdate();
	}

	
	/**
	 * A profile's own field values are stored in PPS_ACL_FIELDS with the profile id used as the
	 * ACL id, so this returns one FIELD_ID/VALUE row per stored field.
	 */
	public static Rows getProfileFields(Context ctx, String profileId) throws Exception {
		Statement ps = ctx.prepareStatement(" SELECT FIELD_ID, VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? ");
		int index = 1;
		ps.setString(index++, profileId);
		return ps.getRows();
	}
	
	/**
	 * Returns the profile only if it is not disabled and its provider has an ACL entry under
	 * aclId; otherwise the row comes from an empty result.
	 */
	public static Row getProfileInfoById(Context ctx, Id profileId, Id aclId) throws Exception 
	{
		// PROVIDER_STATUS is computed: 'disabled' if either the provider itself or its ACL entry
		// is 'D', else 'enabled'. For example, a provider with status 'E' and ACL entry 'D'
		// reports 'disabled'.
		Statement ps = ctx.prepareStatement(" SELECT P.PROFILE_ID, P.PROVIDER_ID, T.ADAPTOR_ID, T.NAME AS PROVIDER_NAME, T.CLASS_NAME, T.INFO_URL,  P.PROFILE_STATUS, P.PROFILE_NAME, P.HIDE_TOLL_FREE, T.PROVIDER_TYPE, (CASE              WHEN T.PROVIDER_STATUS = 'D' THEN 'disabled'              WHEN A.PROVIDER_STATUS = 'D' THEN 'disabled'              ELSE 'enabled' END) AS PROVIDER_STATUS  FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A  WHERE P.PROFILE_ID = ?  AND P.PROVIDER_ID = T.PROVIDER_ID AND T.PROVIDER_ID = A.PROVIDER_ID    AND A.ACL_ID = ? AND P.DISABLED IS NULL ");
		int index = 1;
		ps.setId(index++, profileId);
		ps.setId(index++, aclId);
		return ps.getRow();
	}
	
	/**
	 * Finds one profile of principalId whose values for every id in requiredFieldIds equal the
	 * values stored for scoId. The subquery counts fields that match on both id and value, and the
	 * profile qualifies only when that count equals the list size. For example, with ids [10, 11]
	 * and a profile matching only field 10, the count is 1, not 2, so it is rejected.
	 */
	public static Row getMatchingProfile(Context ctx, Id scoId, Id principalId, List<Long> requiredFieldIds) throws Exception {
		
		StringBuilder findStatementString = new StringBuilder(" SELECT TOP 1 P.PROFILE_ID FROM PPS_TELE_USER_PROFILES P WHERE P.PRINCIPAL_ID = ?   AND ? = (SELECT DISTINCT COUNT(*) FROM PPS_ACL_FIELDS A1, PPS_ACL_FIELDS A2           WHERE A1.ACL_ID = P.PROFILE_ID AND A2.ACL_ID = ? AND A1.FIELD_ID = A2.FIELD_ID           AND A1.VALUE = A2.VALUE AND A1.FIELD_ID IN ( ");
		// Emits one placeholder per required field id, so 3 ids give "?, ?, ?, ", which the trim
		// below turns into "?, ?, ?". The trim assumes a trailing ", ", so the list is expected to
		// hold at least one id.
		for (int i = 0; i < requiredFieldIds.size(); i++) {
			findStatementString.append("?, ");
		}
		// drop the trailing ", "
		findStatementString.delete(findStatementString.length() - 2, findStatementString.length());
		findStatementString.append(" )) ");
		
		Statement findStatement = ctx.prepareStatement(findStatementString.toString());
		int index = 1;

		// The binding order must follow the placeholders in the text: principal, then the expected
		// count, then the sco id for A2.ACL_ID, then the field ids inside IN.
		findStatement.setId(index++, principalId);
		findStatement.setLong(index++, requiredFieldIds.size());
		findStatement.setId(index++, scoId);
		
		// The field ids fill the IN list in list order, starting at position 4.
		for (long fieldId : requiredFieldIds)
		{
			findStatement.setLong(index++, fieldId);
		}
		

		return findStatement.getRow();
	}

	/**
	 * Lists a principal's non-disabled profiles with their provider's adaptor id and name,
	 * optionally narrowed by status, with the filter applied to the wrapped result.
	 */
	public static Rows getProfileListByPrincipalID(Context ctx, String principalId, String profileStatus, Filter filter) throws Exception 
	{
		// The model constants are mapped to the stored codes 'E'/'D'. Any other non-null value is
		// bound unchanged, and null leaves out the status clause entirely.
		if( TeleUserProfile.STATUS_ENABLED.equals(profileStatus) )
			profileStatus = "E";
		if( TeleUserProfile.STATUS_DISABLED.equals(profileStatus) )
			profileStatus = "D";
			
		// The inner query is wrapped as derived table t with an always-true WHERE 1=1, and the
		// filter is passed to prepareStatement alongside it.
		Statement ps = ctx.prepareStatement(
							"SELECT * FROM(" +
							"SELECT P.PROFILE_ID, P.PROVIDER_ID, T.ADAPTOR_ID, T.NAME, P.PROFILE_STATUS, P.PROFILE_NAME FROM  PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T WHERE P.PRINCIPAL_ID = ?  AND P.PROVIDER_ID = T.PROVIDER_ID AND P.DISABLED IS NULL " +
							(profileStatus != null ? " AND P.PROFILE_STATUS = ? " : "") +
							") t WHERE 1=1", filter);

		int index = 1;
		ps.setString(index++, principalId);
		// The second parameter exists only when the status clause was added, so binding must
		// follow the same null test used to build the SQL.
		if (profileStatus != null) {
			ps.setString(index++, profileStatus);
		}
		
		return ps.getRows();
	}

	
	
	/**
	 * Looks up a non-disabled provider by adaptor id and name and returns its first row.
	 */
	public static Row getProviderByAdaptorIdAndName(Context ctx, String adaptorId, String providerName) throws Exception {
		Statement ps = ctx.prepareStatement(" SELECT PROVIDER_ID, CLASS_NAME, ADAPTOR_ID, INFO_URL, NAME, PROVIDER_TYPE, PROVIDER_STATUS  FROM PPS_TELE_PROVIDERS  WHERE ADAPTOR_ID = ? AND NAME = ? AND DISABLED IS NULL ");
		
		int index = 1;
		ps.setString(index++, adaptorId);
		ps.setString(index++, providerName);
		
		return ps.getRows().getRow();
	}
	
	
	/**
	 * Resolves a non-disabled profile to its provider's adaptor id and name without checking any
	 * ACL entry or provider status.
	 */
	public static Row getProviderByProfileId(Context ctx, String profileId) throws Exception {
		Statement ps = ctx.prepareStatement(
				" SELECT P.PROFILE_ID, P.PROVIDER_ID, T.ADAPTOR_ID, T.NAME, P.PROFILE_STATUS, P.PROFILE_NAME " +
				" FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T " + 
				" WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID AND P.DISABLED IS NULL ");

		int index = 1;
		ps.setString(index++, profileId);
		return ps.getRow();
	}
	
	
	
	/**
	 * Returns a provider's non-disabled field definitions. FIELD_ID is selected twice, once
	 * aliased as FIELD.
	 */
	public static Rows getProviderFields(Context ctx, Id providerId, Filter filter) throws Exception {
		Statement ps;
		// With a filter, the query is wrapped as derived table t so the filter applies to the
		// wrapped result; without one, the plain query runs. Both forms have a single placeholder.
		if (filter != null)
			ps = ctx.prepareStatement(
					"SELECT * FROM(" + " SELECT PROVIDER_ID, FIELD_ID AS FIELD, FIELD_ID, DISPLAY_IN_MEETING, REQUIRED,  USER_SPECIFIED, INPUT_TYPE, IS_HIDDEN, NAME FROM PPS_TELE_PROVIDER_FIELDS  WHERE PROVIDER_ID = ? AND DISABLED IS NULL " + ") t WHERE 1=1",filter);
		else
			ps = ctx.prepareStatement(" SELECT PROVIDER_ID, FIELD_ID AS FIELD, FIELD_ID, DISPLAY_IN_MEETING, REQUIRED,  USER_SPECIFIED, INPUT_TYPE, IS_HIDDEN, NAME FROM PPS_TELE_PROVIDER_FIELDS  WHERE PROVIDER_ID = ? AND DISABLED IS NULL ");

		int index = 1;
		ps.setId(index++, providerId);
		return ps.getRows();
	}
	
	
	
	
	/**
	 * Returns provider settings (token, sub-conference and backup options) joined to the
	 * provider's ACL entry for aclId. The same combined 'disabled'/'enabled' status rule applies,
	 * and REMOTE_RECORDING comes from the ACL entry.
	 */
	public static Row getProviderInfo(Context ctx, Id providerId, Id aclId) throws Exception 
	{
		Statement ps = ctx.prepareStatement(" SELECT T.PROVIDER_ID, T.CLASS_NAME, T.ADAPTOR_ID, T.NAME, T.INFO_URL, T.PROVIDER_TYPE, T.TOKEN_LENGTH, T.TOKEN_PREFIX, T.TOKEN_POSTFIX, T.MAX_SUB_CONFS, T.MAX_USERS_PER_SUB_CONF, T.USE_PROVIDER_UV, T.USE_BACKUP_PROVIDER,  (CASE WHEN T.PROVIDER_STATUS = 'D' THEN 'disabled'        WHEN A.PROVIDER_STATUS = 'D' THEN 'disabled'        ELSE 'enabled' END) AS PROVIDER_STATUS, A.REMOTE_RECORDING  FROM PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A WHERE  T.PROVIDER_ID = ? AND T.PROVIDER_ID = A.PROVIDER_ID  AND A.ACL_ID = ? AND T.DISABLED IS NULL ");
		int index = 1;
		ps.setId(index++, providerId);
		ps.setId(index++, aclId);
		
		return ps.getRow();
	}
	
	
	
	/**
	 * Rows are ordered by language and then by message code, so one language's messages are
	 * grouped together. A null providerId throws NullPointerException at longValue().
	 */
	public static Rows getProviderMessages(Context ctx, Long providerId) throws Exception {
		Statement ps = ctx.prepareStatement(
			"SELECT message_code, lang_id, message_text FROM PPS_TELE_PROVIDER_MESSAGES WHERE provider_id = ? ORDER BY lang_id, message_code");

		int index = 1;
		ps.setLong(index++, providerId.longValue());
		return ps.getRows();
	}

	
	
	/**
	 * The three methods that follow all delegate to getProvidersByAclStatusAndAdaptorId, passing
	 * null for whichever criterion they leave open.
	 */
	public static Rows getProvidersByAcl(Context ctx, String aclId, Filter filter, boolean localize) throws Exception {
		return getProvidersByAclStatusAndAdaptorId(ctx, aclId, null, null, filter, localize);
	}
	
	
	public static Rows getProvidersByAclAndAdaptorId(Context ctx, String aclId, String adaptorId, Filter filter, boolean localize) throws Exception {
		return getProvidersByAclStatusAndAdaptorId(ctx, aclId, null, adaptorId, filter, localize);
	}

	
	public static Rows getProvidersByAclAndStatus(Context ctx, String aclId, String providerStatus, Filter filter, boolean localize)
			throws Exception {
		return getProvidersByAclStatusAndAdaptorId(ctx, aclId, providerStatus, null, filter, localize);
	}
	
	
	
	/**
	 * Lists providers that have an ACL entry under aclId and are not disabled, optionally narrowed
	 * by status and adaptor id. localize selects between getRows and getUnlocalizedRows.
	 */
	public static Rows getProvidersByAclStatusAndAdaptorId(Context ctx, String aclId, String providerStatus, String adaptorId, Filter filter, boolean localize) 
		throws Exception 
	{
		// Maps the model's status constants to 'E'/'D'. Any other non-null value falls into the
		// disabled branch below, because that branch only tests for "E".
		if( AclTeleProvider.STATUS_ENABLED.equals(providerStatus) )
			providerStatus = "E";
		if( AclTeleProvider.STATUS_DISABLED.equals(providerStatus) )
			providerStatus = "D";
			
		// The status clause uses literals rather than a placeholder, so only aclId and an optional
		// adaptorId are bound. Under "D", a provider enabled globally but with a 'D' ACL entry is
		// listed.
		Statement ps = ctx.prepareStatement(
				"SELECT * FROM( " +
				"SELECT T.PROVIDER_ID, A.ACL_ID, T.CLASS_NAME, T.ADAPTOR_ID,  T.INFO_URL, T.NAME, T.PROVIDER_TYPE, (CASE                                       WHEN T.PROVIDER_STATUS = 'D' THEN 'disabled'                                        WHEN A.PROVIDER_STATUS = 'D' THEN 'disabled'                                        ELSE 'enabled' END) AS PROVIDER_STATUS  FROM PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A  WHERE T.PROVIDER_ID = A.PROVIDER_ID AND A.ACL_ID = ?  AND T.DISABLED IS NULL " +  
				(providerStatus != null ? 
					// enabled only if both the provider and its ACL entry are enabled
						"E".equals(providerStatus) ?
								" AND A.PROVIDER_STATUS = 'E' AND T.PROVIDER_STATUS = 'E' " :
								" AND ( A.PROVIDER_STATUS = 'D' OR T.PROVIDER_STATUS = 'D' ) " : "")
				+ (adaptorId != null ? " AND T.ADAPTOR_ID = ? " : "") +
				") t WHERE 1=1", filter);

		int index = 1;
		ps.setString(index++, aclId);

		// The adaptor id is bound only when its clause was added, which keeps the parameter
		// indexes in line with the SQL.
		if (adaptorId != null)
			ps.setString(index++, adaptorId);
		
		if (!localize) {
			return ps.getUnlocalizedRows();
		}
		
		return ps.getRows();
	}
	
	
	
	
	
	/**
	 * Finds meeting scos linked to profileId through field 204 and returns each sco's id (as
	 * acl_id) with its account id.
	 */
	public static Rows getScosFromProfileId(Context ctx, String profileId) throws Exception
	{
		// field 204 holds the telephony profile id of a meeting
		Statement ps = ctx.prepareStatement(
				"SELECT a.acl_id, s.account_id " +
				"FROM pps_acl_fields a, pps_scos s " +
				"WHERE a.field_id = 204 AND " +
				"    a.value = ? AND " +
				"    a.acl_id = s.sco_id AND " +
				"    s.type = ? ");
		ps.setString(1, profileId);
		ps.setLong(2, Sco.TYPE_MEETING);
		return ps.getRows();
	}
	
	/**
	 * Unlike the overload above, the field id is a parameter, and only scos that have a
	 * pps_sco_active_hosts row with status 'A' are returned.
	 */
	public static Rows getScosFromProfileId(Context ctx, Id fieldId, String profileId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT a.acl_id, s.account_id " +
				"FROM pps_acl_fields a, pps_scos s, pps_sco_active_hosts ah " +
				"WHERE a.field_id = ? AND " +
				"    a.value = ? AND " +
				"    a.acl_id = s.sco_id AND " +
				"    s.sco_id = ah.sco_id AND " +
				"    ah.status = 'A' AND " +
				"    s.type = ?");
		ps.setId(1, fieldId);
		ps.setString(2, profileId);
		ps.setLong(3, Sco.TYPE_MEETING);
		return ps.getRows();
	}
	
	
	
	/**
	 * @return true, if profile is active
	 */
	public static boolean isActiveProfile(Context ctx, String profileId, String aclId) throws Exception {
		// The profile counts as active only if the profile, its provider and an ACL entry for that
		// provider are all 'E' and neither the profile nor the provider is disabled. The ACL entry
		// may belong either to the profile's own principal or to the given aclId.
		String selectStatementText = "SELECT P.PROFILE_ID  FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A  WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID   AND P.PROVIDER_ID = A.PROVIDER_ID AND P.DISABLED IS NULL  AND P.PROFILE_STATUS = 'E' AND A.PROVIDER_STATUS = 'E' AND T.PROVIDER_STATUS = 'E'   AND A.ACL_ID IN (P.PRINCIPAL_ID, ?) AND T.DISABLED IS NULL ";
		final String countQueryText = SQLServerUtilityQueries.wrapWithExists(selectStatementText);

		final Statement ps = ctx.prepareStatement(countQueryText);

		int index = 1;
		ps.setString(index++, profileId);
		ps.setString(index++, aclId);
		// The query is passed through wrapWithExists, and the answer is read from the single row's
		// boolean column named by DBRows.ResultType.EXISTS in lower case.
		return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
	}	
	
	
	
	/**
	 * Clears the field 204 meeting links that point at any profile of providerId rolled up under
	 * accountId in PPS_ACL_ROLLUP. PROFILE_ID is converted to nvarchar(512) so it compares against
	 * the text VALUE column. This subquery does not filter on DISABLED.
	 */
	public static void removeMeetingAssociationOfProfileByProviderAndAccountId(Context ctx, Id providerId, Id accountId) throws Exception {
		Statement ps = ctx.prepareStatement( 
				" DELETE FROM PPS_ACL_FIELDS WHERE FIELD_ID=204 AND VALUE IN " +
				" (SELECT CONVERT(nvarchar(512), PROFILE_ID) FROM PPS_TELE_USER_PROFILES P, PPS_ACL_ROLLUP R " + 
				" WHERE R.ACL_ID = P.PROFILE_ID AND P.PROVIDER_ID= ? AND R.PARENT_ACL_ID = ? ) ");

		int index = 1;
		ps.setId(index++, providerId);
		ps.setId(index++, accountId);		
		
		ps.executeUpdates();
	}
	
	
	
	
	/**
	 * Sets the status of the provider's non-disabled profiles rolled up under accountId. The model
	 * constants are mapped to 'E'/'D' first, and any other value is written as given.
	 */
	public static void setStatusOfProfilesByProviderAndAccountId(Context ctx, Id providerId, Id accountId, String profileStatus) throws Exception {
		if( TeleUserProfile.STATUS_ENABLED.equals(profileStatus) )
			profileStatus = "E";
		if( TeleUserProfile.STATUS_DISABLED.equals(profileStatus) )
			profileStatus = "D";
		
 		Statement ps = ctx.prepareStatement( 
				" UPDATE PPS_TELE_USER_PROFILES SET PROFILE_STATUS = ? WHERE PROFILE_ID IN " +
				"(SELECT PROFILE_ID FROM PPS_TELE_USER_PROFILES P, PPS_ACL_ROLLUP R " + 
				" WHERE R.ACL_ID = P.PROFILE_ID AND P.PROVIDER_ID= ? AND R.PARENT_ACL_ID = ? AND P.DISABLED IS NULL ) ");

		int index = 1;
		ps.setString(index++, profileStatus);
		ps.setId(index++, providerId);
		ps.setId(index++, accountId);		
		
		ps.executeUpdates();
	}
	
	
	
	/**
	 * Soft-deletes all of a provider's profiles. Only rows not yet disabled are stamped, so
	 * earlier DISABLED timestamps are kept.
	 */
	public static void deleteProfilesOfProvider(Context ctx, Id providerId) throws Exception {
		Statement ps = ctx.prepareStatement(" UPDATE PPS_TELE_USER_PROFILES SET DISABLED=CURRENT_TIMESTAMP WHERE PROVIDER_ID=? AND DISABLED IS NULL "); 
		int index = 1;
		ps.setId(index++, providerId);
		ps.executeUpdates();
	}
	
	
	
	/**
	 * Soft-deletes the provider row itself. Its profiles, numbers and messages are handled by the
	 * separate methods nearby.
	 */
	public static void deleteProvider(Context ctx, Id providerId) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE PPS_TELE_PROVIDERS SET DISABLED=CURRENT_TIMESTAMP WHERE PROVIDER_ID=?");
		int index = 1;
		ps.setId(index++, providerId);
		ps.executeUpdate();
	}
	
	
	
	/**
	 * Unlike the provider and profile removals, conference numbers, messages and dial-in info rows
	 * are deleted outright.
	 */
	public static void deleteProviderConferenceNumbers(Context ctx, Id providerId) throws Exception {
		Statement ps = ctx.prepareStatement(" DELETE FROM PPS_TELE_PROVIDER_CONF_NUMBERS " + 
				" WHERE PROVIDER_ID = ? ");
		int index = 1;
		ps.setId(index++, providerId);
		ps.executeUpdates();
	}
	
	
	
	public static void deleteProviderMessages(Context ctx, Id providerId) throws Exception {
		Statement ps = ctx.prepareStatement(" DELETE FROM PPS_TELE_PROVIDER_MESSAGES " + 
				" WHERE PROVIDER_ID = ? ");
		int index = 1;
		ps.setId(index++, providerId);
		ps.executeUpdates();
	}
	
	
	
	public static void deleteProfileConferenceNumbers(Context ctx, Id profileId) throws Exception {
		Statement ps = ctx.prepareStatement(" DELETE FROM PPS_TELE_PROFILE_CONF_NUMBERS " + 
				" WHERE PROFILE_ID = ? ");
		int index = 1;
		ps.setId(index++, profileId);
		ps.executeUpdates();
	}
	
	
	
	/**
	 * Removes a profile's stored values for those fields of its provider whose names match the
	 * LIKE pattern or the IN list in the query.
	 */
	public static void deleteLegacyConferenceNumberFields(Context ctx, Id profileId) throws Exception {
		Statement ps = ctx.prepareStatement(
				"DELETE FROM pps_acl_fields WHERE acl_id=? AND field_id in " + 
				"(SELECT pps_tele_provider_fields.field_id "  + 
				" FROM pps_tele_provider_fields, pps_tele_user_profiles " + 
				" WHERE pps_tele_user_profiles.profile_id = ? " + 
				" AND pps_tele_user_profiles.provider_id = pps_tele_provider_fields.provider_id AND "  + 
				"(pps_tele_provider_fields.name LIKE '{x-tel-premiere-emea-conference-number%}' \t" + 
				"   OR pps_tele_provider_fields.name IN ('{x-tel-intercall-conference-number}')))");
		int index = 1;
		
		// profileId is bound twice: first as the ACL id whose field rows are deleted, then to find
		// the profile's provider in the subquery.
		ps.setId(index++, profileId);
		ps.setId(index++, profileId);
		
		ps.executeUpdates();
	}
	
	
	
	public static void deleteProviderDialInInfoFields(Context ctx, Id providerId) throws Exception {
		Statement ps = ctx.prepareStatement("DELETE FROM PPS_TELE_PROVIDER_DIAL_IN_INFO WHERE PROVIDER_ID=?");
		int index = 1;
		ps.setId(index++, providerId);
		ps.executeUpdates();
	}
	
	
	
	public static void deleteProviderFieldByID(Context ctx, String fieldId, Id providerId) throws Exception {
		Statement ps = ctx.prepareStatement(" UPDATE PPS_TELE_PROVIDER_FIELDS " +
				" SET DISABLED = CURRENT_TIMESTAMP " + 
				" WHERE FIELD_ID=? " + 
				" AND PROVIDER_ID = ? ");
		int index = 1;
		ps.setString(index++, fieldId);
		ps.setId(index++, providerId);
		ps.executeUpdates();
	}
	
	
	
	/**
	 * Here fieldId is an XML field name, resolved through PPS_FIELD_NAMES. With null, every
	 * non-disabled field of the provider whose IS_XML_CONFIGURED equals the flag is stamped.
	 */
	public static void deleteProviderFields(Context ctx, String fieldId, Id providerId, boolean isXMLConfigured) throws Exception {
		Statement ps = ctx.prepareStatement(" UPDATE PPS_TELE_PROVIDER_FIELDS " + 
				" SET DISABLED = CURRENT_TIMESTAMP " + 
				" WHERE " + 
				(fieldId != null ? " FIELD_ID IN ( SELECT FIELD_ID FROM PPS_FIELD_NAMES WHERE XML_NAME = ? ) AND " : "") + 
				" PROVIDER_ID = ? AND IS_XML_CONFIGURED = ? AND DISABLED IS NULL ");

		// The index advances only when the name is bound, so providerId lands at position 1 or 2
		// to match the SQL that was built.
		int index = 1;
		if( fieldId != null )
			ps.setString(index++, fieldId);
		ps.setId(index++, providerId);
		ps.setBoolean(index++, isXMLConfigured);
		
		ps.executeUpdates();
	}
	
	/**
	 * Deletes every token row of the transcript, which may be none.
	 */
	public static void deleteTelephonyTokenByTranscriptId(Context ctx, Id transId) throws Exception 
	{
		Statement ps = ctx.prepareStatement("DELETE FROM PPS_TELEPHONY_TOKENS WHERE TRANSCRIPT_ID = ?");	
		ps.setId(1, transId);
		
		ps.executeUpdates();
	}
	
	
	
	/**
	 * Pads provider numbers with NULL NUMBER_TYPE, 0 TOLL_FREE and 0 LIST_ORDER, and LOCCODE
	 * strips the braces from LOCATION, so "{uk}" becomes "uk".
	 */
	public static Rows getDialInNumbers(Context ctx, Id providerId) throws Exception
	{
		Statement ps = ctx.prepareStatement(" SELECT *,NULL AS NUMBER_TYPE, 0 AS TOLL_FREE, 0 AS LIST_ORDER, REPLACE(REPLACE(LOCATION, '{', ''), '}', '') as LOCCODE FROM PPS_TELE_PROVIDER_CONF_NUMBERS WHERE PROVIDER_ID = ? ");
		int index = 1;
		ps.setId(index++, providerId);
		return ps.getRows();
	}
	
	
	public static Rows getProfileDialInNumbers(Context ctx, Id profileId) throws Exception
	{
		return getProfileDialInNumbers(ctx, profileId, false);
	}

	
	/**
	 * A null excludeTollFree throws NullPointerException when it is unboxed. When true, only rows
	 * with TOLL_FREE=0 are returned.
	 */
	public static Rows getProfileDialInNumbers(Context ctx, Id profileId, Boolean excludeTollFree) throws Exception
	{
		String szStatement = "SELECT *,REPLACE(REPLACE(LOCATION, '{', ''), '}', '') AS LOCCODE FROM PPS_TELE_PROFILE_CONF_NUMBERS WHERE PROFILE_ID = ? ";
		if (excludeTollFree) {
			szStatement += " and TOLL_FREE=0 ";
		}
		// numbers without a list order go last
		szStatement += " ORDER BY ISNULL(LIST_ORDER, 9999)";
		Statement ps = ctx.prepareStatement(szStatement);
		int index = 1;
		ps.setId(index++, profileId);
		return ps.getRows();
	}

	
	
	/**
	 * Clearing LIST_ORDER makes every number of the profile sort last in getProfileDialInNumbers
	 * until setConfNumberListOrder assigns it an order again.
	 */
	public static void resetConfNumberListOrder(Context ctx, Id profileId) throws Exception
	{
		Statement ps = ctx.prepareStatement("update PPS_TELE_PROFILE_CONF_NUMBERS set LIST_ORDER=NULL where PROFILE_ID=?");

		int index = 1;
		ps.setId(index++, profileId);
		ps.executeUpdates();
	}

	
	
	/**
	 * Matches the number row by profile, number and location. Note that the binding order (order,
	 * profile, confNumber, location) follows the SQL, not the order of the method's parameters.
	 */
	public static void setConfNumberListOrder(Context ctx, Id profileId, String location, String confNumber, int nListOrder) throws Exception
	{
		Statement ps = ctx.prepareStatement("update PPS_TELE_PROFILE_CONF_NUMBERS set LIST_ORDER=? where PROFILE_ID=? and CONF_NUMBER=? and LOCATION=?");

		int index = 1;
		ps.setLong(index++, nListOrder);
		ps.setId(index++, profileId);
		ps.setString(index++, confNumber);
		ps.setString(index++, location);

		ps.executeUpdate();
	}
	
	

	/**
	 * Replaces the conference numbers of the profile with those of the provider.
	 */
	public static void copyTelephonyNumbersFromProvider(Context ctx, Id profileId, Id providerId) throws Exception
	{
		// The existing numbers are deleted first, so the profile ends up holding only the
		// provider's rows. The inserted rows set just PROFILE_ID, LOCATION and CONF_NUMBER.
		Statement stmtDeleteNumbers = ctx.prepareStatement("DELETE FROM PPS_TELE_PROFILE_CONF_NUMBERS WHERE (PROFILE_ID = ?)");
		stmtDeleteNumbers.setId(1, profileId);
		stmtDeleteNumbers.executeUpdates();

		// The profile id is bound as a selected constant, so each provider number is copied with
		// the profile's id in place of the provider's.
		Statement ps = ctx.prepareStatement("INSERT INTO PPS_TELE_PROFILE_CONF_NUMBERS (PROFILE_ID, LOCATION, CONF_NUMBER)" +
				" SELECT ? AS Expr1, LOCATION, CONF_NUMBER FROM PPS_TELE_PROVIDER_CONF_NUMBERS " +
				"WHERE (PROVIDER_ID = ?)");

		ps.setId(1, profileId);
		ps.setId(2, providerId);
		ps.executeUpdates();
	}

	

	/**
	 * Returns the provider's dial-in info rows, the same table that deleteProviderDialInInfoFields
	 * clears, with FIELD_ID aliased as FIELD.
	 */
	public static Rows getSequenceByProviderId(Context ctx, Id providerId) throws Exception {
		Statement ps = ctx.prepareStatement(
			"SELECT PROVIDER_ID, SEQUENCE_NUMBER, FIELD_ID AS FIELD, NAME, VALUE, STEP_TYPE FROM PPS_TELE_PROVIDER_DIAL_IN_INFO WHERE PROVIDER_ID = ?"
		);
		int index = 1;
		ps.setId(index++, providerId);
		return ps.getRows();
	}
	
	
	
	/**
	 * The id is converted to nvarchar(512) so it can be compared with the text VALUE of the field
	 * 204 rows.
	 */
	public static void removeMeetingAssociationOfProfileByProfileID(Context ctx, Id profileId) throws Exception 
	{
		Statement ps = ctx.prepareStatement( 
				"DELETE FROM PPS_ACL_FIELDS " + 
				"WHERE FIELD_ID=204 AND VALUE = CONVERT(nvarchar(512), ?)");

		int index = 1;
		ps.setId(index++, profileId);
		ps.executeUpdates();
	}
	
	
	/**
	 * Clears the field 204 links for every non-disabled profile of the provider. Run it before
	 * deleteProfilesOfProvider, because after that the DISABLED filter no longer finds those
	 * profiles.
	 */
	public static void removeMeetingAssociationOfProfileByProviderID(Context ctx, Id providerId) throws Exception 
	{
		Statement ps = ctx.prepareStatement( 
				"DELETE FROM PPS_ACL_FIELDS " + 
				"WHERE FIELD_ID=204 AND VALUE IN " + 
				"(SELECT CONVERT(nvarchar(512), PROFILE_ID) FROM PPS_TELE_USER_PROFILES WHERE PROVIDER_ID = ? AND DISABLED IS NULL)" );

		int index = 1;
		ps.setId(index++, providerId);
		ps.executeUpdates();
	}
	
	
	/**
	 * Sets the status of all of a provider's non-disabled profiles, using the same mapping to
	 * 'E'/'D' as the other status setters.
	 */
	public static void setStatusOfProfilesByProviderID(Context ctx, Id providerId, String profileStatus) throws Exception 
	{
		if( TeleUserProfile.STATUS_ENABLED.equals(profileStatus) )
			profileStatus = "E";
		if( TeleUserProfile.STATUS_DISABLED.equals(profileStatus) )
			profileStatus = "D";
		
 		Statement ps = ctx.prepareStatement( 
				" UPDATE PPS_TELE_USER_PROFILES SET PROFILE_STATUS = ? WHERE PROVIDER_ID = ? AND DISABLED IS NULL ");

		int index = 1;
		ps.setString(index++, profileStatus);
		ps.setId(index++, providerId);
		ps.executeUpdates();
	}
	


	/**
	 * Lists the account's ACL entries for providers that are enabled globally, not disabled, of
	 * type 0, not one of the three excluded adaptor classes, and that have at least one dial-in
	 * info row.
	 */
	public static Rows getRemoteRecordingList(Context ctx, Id accountId, Filter filter) throws Exception{

		Statement ps = ctx.prepareStatement(
			" (select P.PROVIDER_ID, P.NAME, P.DEFAULT_RECORDING_SOURCE, A.PROVIDER_STATUS, A.RECORDING_SOURCE, A.REMOTE_RECORDING " + 
			" from PPS_TELE_PROVIDERS P, PPS_ACL_TELE_PROVIDERS A " + 
			" where P.PROVIDER_ID = A.PROVIDER_ID and A.ACL_ID = ? " + 
			"     AND P.DISABLED IS NULL AND P.PROVIDER_STATUS = 'E' AND P.PROVIDER_TYPE = 0 " +
			" AND P.CLASS_NAME NOT IN ('com.lanvadex.breeze_ext.telephony.Intercall.IntercallTelephonyAdaptor', 'com.adobe.connect.meetingplace.adaptor.MeetingPlaceAdaptor','com.lanvadex.breeze_ext.arkadin.ArkadinAdaptor') " +
			"AND EXISTS (SELECT PROVIDER_ID FROM PPS_TELE_PROVIDER_DIAL_IN_INFO D where " + 
			"     P.PROVIDER_ID = D.PROVIDER_ID)   " +
			" ) ", filter);
		
		int index = 1;
		ps.setId(index++, accountId);

		return ps.getRows();
	}
	
	
	/**
	 * Reports whether the sco's build actions with status 'E' have reached the configured attempt
	 * limit. With a limit of 5, a count of 5 gives true and a count of 4 gives false.
	 */
	public static boolean checkIndefiniteAudioDownload(Context ctx, Id scoId) throws Exception 
	{
		boolean isIndefinite = false;
		
		long numAttempts = 0;
		
		try 
		{
			Statement ps = ctx.prepareStatement("SELECT COUNT(*) as total FROM PPS_ACTIONS WHERE ACTION_TYPE_ID = ? AND STATUS = 'E' AND TARGET_ACL_ID = ?");	
			int index = 1;
			// The build action's type id is taken from Action.ENUM_TYPE's map. If it is missing
			// there, the exception is caught below and the method returns false.
			ps.setLong(index++, Action.ENUM_TYPE.getMap().get(Action.TYPE_BUILD).longValue());
			ps.setId(index++, scoId);
			Row row = ps.getRow();
			numAttempts = row.getLong("total");
			
			if (numAttempts >= ConfigProperty.maxAudioDownloadAttempts)
			{
				isIndefinite = true;
			}
			
		}
		catch (Exception e) {
			// Any failure, including one in the query, is logged and swallowed, so the method then
			// returns false rather than throwing.
			logger.warn("DAL.checkIndefiniteAudioDownload(), exception caught querying db, e=" + e);
		}

		
		if (isIndefinite)
		{
			logger.info("DAL.checkIndefiniteAudioDownload(), abandoning download of sco = " + 
							scoId.getDatabaseId() + ", # attempts: " + numAttempts);
		}
		
		return isIndefinite;		
	}
	
	
	/**
	 * The field 204 row is looked up on the sco's folder_id rather than on the sco itself, so this
	 * returns the adaptor of the profile linked to the parent folder.
	 */
	public static Row getTelephonyAdaptor(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT provider.adaptor_id FROM pps_acl_fields aclField, pps_tele_user_profiles profile, pps_tele_providers provider, " + 
			" pps_scos sco WHERE aclField.field_id=204 AND profile.profile_id = aclField.value AND provider.provider_id = profile.provider_id AND aclField.acl_id = sco.folder_id AND sco.sco_id = ?");
		ps.setId(1, scoId);
		return ps.getRow();
	}
	
	
	/**
	 * Gets the telephony Provider associated with the Meeting.
	 */	

	public static Rows getMeetingTelephonyAdaptor(Context ctx, Long meetingScoId) throws Exception {
		
		// Here the field 204 row is read on the meeting sco itself. The '=' subquery must yield at
		// most one profile, otherwise the database raises an error. The NOLOCK hints read without
		// taking shared locks, so uncommitted rows can be seen.
		final String sql = "select telep.adaptor_id as teleprovider_id, telep.name as providername from pps_tele_providers telep WITH (NOLOCK) where telep.provider_id= (select tup.provider_id from pps_tele_user_profiles tup WITH (NOLOCK), pps_acl_fields af WITH (NOLOCK) where tup.profile_id=af.value and af.acl_id=? and af.field_id=204)";
		
		final Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, meetingScoId.longValue());

		return ps.getRows();

	}
	
	/**
	 * The UNION combines providers that have an ACL entry for the account (with that entry's
	 * RECORDING_SOURCE) and providers without one (with a null source). Both halves require an
	 * enabled type 0 provider that has dial-in info.
	 */
	public static Rows getProviderRecordingSourceList(Context ctx, Id accountId, Filter filter) throws Exception{

		Statement ps = ctx.prepareStatement(
				" (select P.PROVIDER_ID, P.NAME, P.DEFAULT_RECORDING_SOURCE, A.RECORDING_SOURCE " + 
				" from PPS_TELE_PROVIDERS P, PPS_ACL_TELE_PROVIDERS A " + 
				" where P.PROVIDER_ID = A.PROVIDER_ID and A.ACL_ID = ? " + 
				"     AND P.DISABLED IS NULL AND P.PROVIDER_STATUS = 'E' AND P.PROVIDER_TYPE = 0 " +
				"     AND EXISTS (SELECT D.PROVIDER_ID FROM PPS_TELE_PROVIDER_DIAL_IN_INFO D where " + 
				"                 P.PROVIDER_ID = D.PROVIDER_ID)) " +  
				" union " + 
				" (select P.PROVIDER_ID, P.NAME, P.DEFAULT_RECORDING_SOURCE, null AS RECORDING_SOURCE " + 
				" from PPS_TELE_PROVIDERS P " + 
				" where P.DISABLED IS NULL AND P.PROVIDER_STATUS = 'E' AND P.PROVIDER_TYPE = 0 " +
				"     AND NOT EXISTS (SELECT A.PROVIDER_ID FROM PPS_ACL_TELE_PROVIDERS A " +
				"                     WHERE A.PROVIDER_ID = P.PROVIDER_ID AND A.ACL_ID = ?)" +
				"      AND EXISTS (SELECT PROVIDER_ID FROM PPS_TELE_PROVIDER_DIAL_IN_INFO D where " + 
				"                 P.PROVIDER_ID = D.PROVIDER_ID)) ", filter);
		
		// accountId is bound twice: once for the first half's ACL join and once for the second
		// half's NOT EXISTS test.
		int index = 1;
		ps.setId(index++, accountId);
		ps.setId(index++, accountId);

		return ps.getRows();
	}

}
