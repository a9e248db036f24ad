package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetResponse;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;

/**
 * Static data-access methods for SCOs, their assets, asset interactions,
 * responses, ACL fields, principals, transcripts and trees.
 */
public class ScoDAL {

	/**
	 * Check if there is an event matching the source SCO's name and folder.
	 */
	public static boolean isDuplicateName(Context ctx, Sco src)
			throws Exception {

		// Note the parenthesised OR: an event matches whether or not it is disabled, while an SCO
		// of any other type matches only while DISABLED is NULL. Only the name and folder must
		// match in both cases.
		String sql = "SELECT sco_id "
				+ "FROM pps_scos "
				+ "WHERE "
				+ "name = ? "
				+ "    AND (TYPE = ? OR DISABLED IS NULL) "
				+ "    AND folder_id = ? ";

		Statement ps = ctx
				.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));

		ps.setString(1, src.getString(Sco.NAME));
		ps.setLong(2, Sco.TYPE_EVENT);
		ps.setId(3, src.getId(Sco.FOLDER_ID));

		// The wrapped query is read back by the lower-cased name of the EXISTS result type, which
		// serves as its column key.
		return ps.getRow().getBoolean(
				DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	public static long getMaxAssetDisplaySequence(Context ctx, Id assetId)
			throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT "
						+ "  ISNULL(max(display_seq),0) as max_display_seq "
						+ "FROM pps_asset_interactions WITH (NOLOCK) "
						+ "WHERE asset_id = ? ");

		ps.setId(1, assetId);

		return ps.getRow().getLong("max-display-seq");
	}

	public static Id getAccount(Context ctx, Id sco) throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT account_id FROM pps_scos WHERE sco_id = ?");

		ps.setId(1, sco);

		return ps.getRow().getId("account-id");
	}

	public static String getAssetAccount(Context ctx, Id asset)
			throws Exception {

		// MIN(sco_id) picks one SCO deterministically when several SCOs share the asset; the
		// account of that lowest id is returned.
		Statement ps = ctx.prepareStatement("SELECT account_id FROM pps_scos "
				+ " WHERE sco_id = "
				+ "(SELECT MIN(sco_id) FROM pps_sco_assets WHERE asset_id = ?)");

		ps.setId(1, asset);

		return ps.getRow().getString("account-id");
	}

	public static Rows getAssetInteractions(Context ctx, Id assetId,  Filter filter)
			throws Exception
	{
		
		return getAssetInteractions(ctx, assetId, filter, 0);
	}
	
	public static boolean hasAssetInteractions(Context ctx, Id assetId)
			throws Exception
	{
		// TOP 1 is enough here because only whether at least one row exists matters.
		return getAssetInteractions(ctx, assetId, null, 1).rowCount() > 0;
	}
	
	private static Rows getAssetInteractions(Context ctx, Id assetId, Filter filter,
			int topRows)
			throws Exception
	{
		// A topRows of 0 or less adds no TOP clause and returns every matching row.
		Statement ps = ctx.prepareStatement("SELECT "
				+ (topRows > 0 ? String.format("TOP %d ", topRows) : "")
				+ new AssetInteraction().getSelectStar()
				+ " FROM pps_asset_interactions WHERE asset_id = ? " , filter);

		ps.setId(1, assetId);

		return ps.getRows();
	}

	public static Rows getAssetResponses(Context ctx, Id assetId, Filter filter)
			throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT "
						+ new AssetResponse().getSelectStar()
						+ " FROM     pps_asset_responses r "
						+ "WHERE interaction_id IN         (SELECT interaction_id "
						+ "         FROM pps_asset_interactions         "
						+ " WHERE asset_id = ?) ",
						filter);

		ps.setId(1, assetId);

		return ps.getRows();
	}

	public static Row getAssetInteraction(Context ctx, Id assetId, String name,
			String type) throws Exception {

		try {
			Statement ps = ctx
					.prepareStatement("SELECT "
							+ new AssetInteraction().getSelectStar()
							+ " FROM pps_asset_interactions WHERE asset_id = ? "
							+ "    AND name = ? "
							+ "    AND interaction_type = ? ");

			ps.setId(1, assetId);
			ps.setString(2, name);
			ps.setLong(3, type);

			// When no row matches all three of asset, name and type, the catch below retries with
			// asset and name alone. A NoData from that second query is not caught and reaches the
			// caller.
			return ps.getRow();

		} catch (StatusException.NoData e) {
			// fall back to a lookup by name alone
			Statement ps = ctx
					.prepareStatement("SELECT "
							+ new AssetInteraction().getSelectStar()
							+ " FROM pps_asset_interactions WHERE asset_id = ? "
							+ "    AND name = ? ");

			ps.setId(1, assetId);
			ps.setString(2, name);

			return ps.getRow();
		}
	}

	public static Row getAssetInteraction(Context ctx, Id assetId,
			Id interactionId) throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT "
						+ new AssetInteraction().getSelectStar()
						+ " FROM pps_asset_interactions WHERE asset_id = ? "
						+ "    AND interaction_id = ? ");

		ps.setId(1, assetId);
		ps.setId(2, interactionId);

		return ps.getRow();
	}

	public static Row getAssetInteraction(Context ctx, Id interactionId,
			boolean localize) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT "
						+ new AssetInteraction().getSelectStar()
						+ " FROM pps_asset_interactions WHERE interaction_id = ? ");
		ps.setId(1, interactionId);
		if (localize) {
			return ps.getRow();
		} else {
			return ps.getUnlocalizedRows().getRow();
		}
	}

	public static Rows getAssetInteractions(Context ctx, Id assetId)
			throws Exception {

		// Unlike the filtered overload, this one always orders by display_seq.
		Statement assetInteraction = ctx
				.prepareStatement("SELECT * FROM PPS_ASSET_INTERACTIONS WHERE ASSET_ID = ? ORDER BY DISPLAY_SEQ");
		assetInteraction.setId(1, assetId);
		return assetInteraction.getRows();
	}

	public static boolean reachedMaxRetries(Context ctx, Row sco)
			throws Exception {

		// A null MAX_RETRIES means unlimited attempts, so no count is queried.
		if (sco.isNull(Sco.MAX_RETRIES))
			return false;

		// Only the current user's transcripts with status C, P or F count as attempts.
		Statement ps = ctx
				.prepareStatement("SELECT count(*) as total "
						+ "FROM pps_transcripts t "
						+ "WHERE t.sco_id = ? "
						+ "    AND t.principal_id = ? "
						+ "    AND t.status IN ('C', 'P', 'F') ");

		ps.setId(1, sco.getId(Sco.ID));
		ps.setId(2, ctx.getUser());

		// For example, with MAX_RETRIES 3, two counted transcripts give false and three give true.
		return ps.getRow().getLong("total") >= sco
				.getLong(Sco.MAX_RETRIES);
	}

	/**
	 * Set display sequence for a Sco.
	 */
	public static void updateDisplaySeq(Context ctx, Id sco) throws Exception {

		// This renumbers every interaction on the assets of the SCO's current version. Each row
		// gets 1 plus the number of rows on the same asset with a lower display_seq, leaving out
		// slide view, lesson location and core rows. For example, with seqs 1 (core), 2, 5 and 7
		// the result is 1, 1, 2 and 3. Excluded rows are renumbered too, and rows with equal seqs
		// get equal numbers. The correlated count reads the table as it stood before the
		// statement, so the rows updated first do not shift later counts.
		Statement ps = ctx
				.prepareStatement("UPDATE pps_asset_interactions SET "
						+ "display_seq =     (SELECT count(*)      FROM pps_asset_interactions a      "
						+ "WHERE a.asset_id = pps_asset_interactions.asset_id         "
						+ "AND a.interaction_type NOT IN (CAST(? AS INT), CAST(? AS INT), CAST(? AS INT))          "
						+ "AND a.display_seq < pps_asset_interactions.display_seq)" + "+1 "
						+ "WHERE interaction_id IN     (SELECT i.interaction_id     "
						+ "FROM pps_asset_interactions i, pps_sco_assets a, pps_scos s      "
						+ "WHERE i.asset_id = a.asset_id          "
						+ "AND a.sco_id = ? "
						+ "        AND a.sco_id = s.sco_id          "
						+ "AND a.version = s.version)   ");

		ps.setLong(1, AssetInteraction.TYPE_SLIDE_VIEW);
		ps.setLong(2, AssetInteraction.TYPE_LESSON_LOCATION);
		ps.setLong(3, AssetInteraction.TYPE_CORE);
		ps.setId(4, sco);

		ps.executeUpdates();
	}

	public static void deleteAssetInteractionBySource(Context ctx, Id assetId,
			Id sourceInteractionId) throws Exception {

		Statement ps = ctx
				.prepareStatement("DELETE FROM pps_asset_interactions WHERE asset_id = ? "
						+ "    AND source_interaction_id = ? ");

		ps.setId(1, assetId);
		ps.setId(2, sourceInteractionId);

		ps.executeUpdate();
	}

	public static boolean hasInteractionSource(Context ctx, Id assetId,
			Id sourceInteractionId) throws Exception {

		String sql = "SELECT asset_id FROM pps_asset_interactions WHERE asset_id = ? AND source_interaction_id = ? ";

		Statement ps = ctx
				.prepareStatement(SQLServerUtilityQueries.wrapWithExists(sql));

		ps.setId(1, assetId);
		ps.setId(2, sourceInteractionId);

		return ps.getRow().getBoolean(
				DBRows.ResultType.EXISTS.toString().toLowerCase());
	}

	public static void deleteAssetResponses(Context ctx, Id interactionId,
			long maxDisplaySeq) throws Exception {

		// This keeps the responses numbered up to maxDisplaySeq and drops the rest. A value of 0
		// removes every response with a positive display_seq.
		Statement ps = ctx
				.prepareStatement("DELETE FROM pps_asset_responses WHERE interaction_id = ? "
						+ "    AND display_seq > ? ");

		ps.setId(1, interactionId);
		ps.setLong(2, maxDisplaySeq);

		ps.executeUpdates();
	}

	public static void duplicateAssetResponses(Context ctx, Id srcId,
			String destId) throws Exception {

		// The INSERT has no column list, so the table's column order must be interaction id,
		// response, description, display seq, matching this SELECT.
		Statement ps = ctx
				.prepareStatement("INSERT INTO PPS_ASSET_RESPONSES "
						+ " SELECT ?"
						+ "  AS INTERACTION_ID, RESPONSE, DESCRIPTION, DISPLAY_SEQ "
						+ "FROM PPS_ASSET_RESPONSES  "
						+ " WHERE INTERACTION_ID = ? ");

		ps.setLong(1, destId);
		ps.setId(2, srcId);
		ps.executeUpdates();
	}

	public static long getMaxVersion(Context ctx, Id sco, String assetType)
			throws Exception {

		// max() over no rows still returns one row holding NULL, which is mapped to 0 below. A
		// null assetType drops the type filter.
		Statement ps = ctx
				.prepareStatement("SELECT max(version) AS version FROM pps_sco_assets WHERE sco_id = ? "
						+ (assetType == null ? "" : "AND ASSET_TYPE = ?"));

		ps.setId(1, sco);
		if (assetType != null) {
			ps.setLong(2, assetType);
		}

		Row row = ps.getRow();
		return row.isNull(ScoAsset.VERSION) ? 0 : row
				.getLong(ScoAsset.VERSION);
	}

	// Get the enabled Sco with the given URL path in the given account
	public static Row getScoByAccountAndURL(Context ctx, String account,
			String url) throws Exception {

		Statement ps = ctx.prepareStatement("SELECT " + new Sco().getSelectStar()
				+ " FROM pps_scos WHERE url_path = ? "
				+ "    AND disabled IS NULL "
				+ "    AND account_id = ? ");

		ps.setString(1, url);
		ps.setString(2, account);

		return ps.getRow();
	}

	public static Row getScoOwnerInfo(Context ctx, Id sco) throws Exception {
		
		// The email subquery yields NULL when the owner has no field 1 row. It must return at most
		// one row per principal, or SQL Server rejects the query.
		Statement ps = ctx.prepareStatement("SELECT " + new Principal().getSelectStar() + ", "
				+ " (SELECT value FROM pps_acl_fields WHERE " + "field_id=1"
				+ " AND acl_id=p.principal_id) AS email"
				+ " FROM pps_acls a, pps_principals p"
				+ " WHERE a.acl_id=?    "
				+ " AND a.owner_principal_id = p.principal_id ");

		ps.setId(1, sco);
		return ps.getRow();
	}

	public static String getScoOwnerEmail(Context ctx, Id sco)
			throws Exception {
		// This is an inner join, so an owner with no field 1 row gives no row, unlike the NULL
		// email in getScoOwnerInfo.
		Statement ps = ctx
				.prepareStatement("SELECT af.value AS email "
						+ "FROM pps_acls a, pps_acl_fields af "
						+ "WHERE a.acl_id = ? "
						+ "AND field_id = 1"
						+ " AND af.acl_id = a.owner_principal_id ");

		ps.setId(1, sco);
		return ps.getRow().getString(FieldName.AF_EMAIL);
	}
	
	public static Row getScoByDomainAndURL(Context ctx, String url)
			throws Exception {
		
		// The request host is matched against domain_name, and both the SCO and its account must
		// be enabled.
		Statement ps = ctx.prepareStatement("SELECT " + new Sco().getSelectStar()
				+ " FROM pps_scos s "
				+ "WHERE s.url_path = ? "
				+ "    AND s.disabled IS NULL "
				+ "    AND s.account_id IN "
				+ "      (SELECT account_id "
				+ "       FROM pps_accounts "
				+ "       WHERE domain_name = ? "
				+ "            AND disabled IS NULL)");

		ps.setString(1, url);
		ps.setString(2, ctx.getHost());

		return ps.getRow();
	}

	// Is this SCO training content?
	public static boolean isTraining(Context ctx, Row sco) throws Exception {

		String icon = sco.getString(Sco.ICON);
		String type = sco.getString(Sco.TYPE);

		if (Sco.ICON_COURSE.equals(icon)
				|| Sco.ICON_CURRICULUM.equals(icon)
				|| Sco.ICON_VIRTUAL_CLASSROOM.equals(icon)) {
			return true;
		}

		// If the icon is not one of the 3 core training icons, check
		// whether a link or folder is in a training tree.
		if ((Sco.TYPE_LINK.equals(type) || Sco.TYPE_FOLDER
				.equals(type)) == false) {
			return false;
		}
		
		Statement ps = ctx
				.prepareStatement("SELECT t.tree_id, t.type FROM pps_trees t, pps_acl_rollup r "
						+ "WHERE t.tree_id = r.parent_acl_id "
						+ "    AND r.acl_id = ? ");
		ps.setId(1, sco.getId(Sco.ID));
		String treeType = ps.getRow().getString(Tree.TYPE);

		return Tree.TYPE_USER_COURSE.equals(treeType)
				|| Tree.TYPE_SHARED_TEMPLATES.equals(treeType)
				|| Tree.TYPE_COURSE.equals(treeType);
	}

	/*
	 * Checks if the source content can be trained or not Source content of
	 * on-demand should be course
	 */
	public static boolean isSourceIconEligibleForTraining(Context ctx,
			Row scoInfo, String icon, String type) throws StatusException,
			StatusException.Invalid, Exception {

		boolean isTypeEventOnDemandTraining = false;

		Sco sourceSco = new Sco(scoInfo.getId(Sco.SOURCE_ID));
		// A null source id skips the fetch and leaves the result false.
		if (sourceSco.getId(Sco.ID) != null)
		{
			try {
				// Find out the source content of the on-demand event
				Row sourceScoRow = ctx.fetch(sourceSco);
				String sourceIcon = sourceScoRow.getString(Sco.ICON);
				
				// This needs the SCO itself to be an event with the event icon and its source to
				// have a course, curriculum or virtual classroom icon.
				isTypeEventOnDemandTraining = Sco.ICON_EVENT.equals(icon)
						&& Sco.TYPE_EVENT.equals(type)
						&& isIconEligibleForTraining(sourceIcon);
			} catch (StatusException.NoData data) {
				// isTypeEventOnDemandTraining stays false
			}
		}
		return isTypeEventOnDemandTraining;
	}

	/*
	 * Checks if the source content is eligible for training
	 */
	private static boolean isIconEligibleForTraining(String icon) {
		return Sco.ICON_COURSE.equals(icon)
				|| Sco.ICON_CURRICULUM.equals(icon)
				|| Sco.ICON_VIRTUAL_CLASSROOM.equals(icon);
	}

	public static boolean isVirtualClassroomCourse(Context ctx, Id scoId)
			throws Exception {

		try {

			// The query finds the folder of the given SCO, when that SCO has type 15 and icon 1,
			// and reads the folder's icon.
			Statement ps = ctx
					.prepareStatement("SELECT PARENT.ICON FROM PPS_SCOS PARENT, PPS_SCOS CHILD "
							+ "WHERE PARENT.SCO_ID = CHILD.FOLDER_ID "
							+ " AND CHILD.TYPE=15"
							+ " AND CHILD.ICON=1"
							+ " " + " AND CHILD.SCO_ID= ? ");

			ps.setId(1, scoId);
			String parentIcon = ps.getRow().getString(Sco.ICON);
			return Sco.ICON_VIRTUAL_CLASSROOM.equals(parentIcon);
		} catch (StatusException.NoData e) {
			// No row can mean an unknown SCO, a different type or icon, or no parent folder; each
			// of these gives false.
			return false;
		}
	}

	public static String getPasscodeValue(Context ctx, Id scoId)
			throws Exception {
		// The field id is parsed into a long before it is appended, so only a number enters the
		// SQL text.
		long field_id = Row.parseLong(FieldName.AF_MEETING_PASSCODE,
				"field-id");
		try {
			Statement ps = ctx
					.prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID="
							+ field_id);
			ps.setId(1, scoId);
			Row row = ps.getRow();
			if (row.isNull("value"))
				return null;
			return row.getString("value");
		} catch (StatusException.NoData e) {
			return null;
		}
	}

	public static String getScoConnectVersion(Context ctx, Id scoId)
			throws Exception {
		long field_id = Row.parseLong(FieldName.AF_CONNECT_VERSION,
				"field-id");
		try {
			Statement ps = ctx
					.prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID="
							+ field_id);
			ps.setId(1, scoId);
			Row row = ps.getRow();
			// A missing row and a NULL value both give the same default "7".
			if (row.isNull("value"))
				return "7";
			return row.getString("value");
		} catch (StatusException.NoData e) {
			return "7";
		}
	}

	public static void invalidateConflictingTrans(Context ctx, Row tr)
			throws Exception {

		// Anonymous requests leave transcripts untouched, since the updates are keyed on the
		// current user.
		if (!ctx.isLoggedIn())
			return;

		// This marks the user's other in-progress ('I') transcripts for this SCO as 'R', keeping
		// the given one.
		Statement ps = ctx
				.prepareStatement("UPDATE pps_transcripts SET status = 'R' WHERE sco_id = ? "
						+ "    AND principal_id = ? "
						+ "    AND transcript_id <> ? "
						+ "    AND status = 'I' ");

		ps.setId(1, tr.getId(Sco.ID));
		ps.setId(2, ctx.getUser());
		ps.setId(3, tr.getId(Transcript.ID));

		ps.executeUpdates();

		// Invalidate 'F', 'N' and 'Q' records created after this transcript.

		ps = ctx.prepareStatement("UPDATE pps_transcripts SET status = 'R' WHERE sco_id = ? "
				+ "    AND principal_id = ? "
				+ "    AND date_created > "
				+ "         (SELECT date_created FROM pps_transcripts WHERE transcript_id=?) "
				+ "    AND status IN ('F', 'N', 'Q') ");

		// The strict '>' excludes the given transcript itself from this second update.
		ps.setId(1, tr.getId(Sco.ID));
		ps.setId(2, ctx.getUser());
		ps.setId(3, tr.getId(Transcript.ID));

		ps.executeUpdates();
	}

	public static long getNotificationCount(Context ctx, Id sco,
			String templateId, String permissionId, Filter filter)
			throws Exception {

		// DISTINCT is needed because a principal can hold the permission through several groups.
		// Only leaf principals count, and those with status C, O or E on an action for this
		// template and SCO are left out.
		Statement ps = ctx
				.prepareStatement("SELECT count(distinct p.principal_id) AS total FROM pps_group_member_rollup gr, "
						+ "    pps_principals p, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
						+ "WHERE e.acl_id = ? "
						+ "    AND e.permission_id = ? "
						+ "    AND e.principal_id = gr.group_id "
						+ "    AND gr.principal_id = p.principal_id "
						+ "    AND p.has_children=0 "
						+ "    AND p.principal_id NOT IN "
						+ "    (SELECT principal_id "
						+ "     FROM pps_action_principal_status ps, pps_actions a "
						+ "     WHERE ps.action_id = a.action_id "
						+ "         AND a.target_acl_id = ? "
						+ "         AND a.template_id = ? "
						+ "         AND (ps.status='C' OR ps.status='O' OR ps.status='E') "
						+ "\t  ) ", filter);

		ps.setId(1, sco);
		ps.setLong(2, permissionId);
		ps.setId(3, sco);
		ps.setLong(4, templateId);

		return ps.getRow().getLong("total");
	}

	public static Rows getScoPrincipalImportCSV(Context ctx, Id sco,
			Filter filter) throws Exception {

		// first_name falls back to the principal name when field 2 is absent, and last_name falls
		// back to '' when field 3 is absent. Only enabled leaf principals in the SCO's own account
		// are listed.
		Statement ps = ctx
				.prepareStatement("SELECT     "
						+ "CASE WHEN acl1.value is NULL THEN acl1.name ELSE acl1.value END AS first_name, "
						+ "    CASE WHEN acl2.value is NULL THEN '' ELSE acl2.value END AS last_name, "
						+ "    acl1.login "
						+ "FROM (SELECT * FROM "
						+ "        (SELECT DISTINCT p.name, p.login, p.principal_id "
						+ "          FROM pps_principals p, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup r, pps_scos s "
						+ "         WHERE e.acl_id = ? "
						+ "         AND e.principal_id = r.group_id "
						+ "          AND r.principal_id = p.principal_id "
						+ "          AND p.disabled IS NULL "
						+ "          AND p.has_children = 0 "
						+ "         AND e.acl_id = s.sco_id "
						+ "         AND p.account_id=s.account_id ) x "
						+ "     LEFT OUTER JOIN pps_acl_fields acl1 "
						+ "     ON acl1.ACL_ID = x.PRINCIPAL_ID "
						+ "     AND acl1.FIELD_ID = 2) acl1 "
						+ "     LEFT OUTER JOIN pps_acl_fields acl2 "
						+ "     ON acl2.ACL_ID = acl1.ACL_ID "
						+ "     AND acl2.FIELD_ID = 3 ", filter);

		ps.setId(1, sco);

		return ps.getRows();
	}

	public static Row getTreeByType(Context ctx, String type, Id account)
			throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT " + new Tree().getSelectStar() + " FROM pps_trees WHERE account_id = ? "
						+ "AND type = ? ");

		ps.setId(1, account);
		ps.setLong(2, type);

		return ps.getRow();
	}

	public static String getOwnerName(Context ctx, Id sco) throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT p.name FROM pps_principals "
						+ "p, pps_acls a WHERE a.acl_id=? "
						+ "AND a.owner_principal_id = p.principal_id ");

		ps.setId(1, sco);

		return ps.getRow().getString(Principal.NAME);
	}	
}
