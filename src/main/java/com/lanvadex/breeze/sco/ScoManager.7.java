package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.RecordingJobDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.content.BackupManager;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.RecordingConversionJob;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * ScoManager is responsible for deleting, replicating, and maintaining info
 * about Scos.
 */
public class ScoManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(ScoManager.class);

	/**
	 * Deletes the source content sco along with a sco in a curriculum folder. This happens only
	 * when that source sits in a folder whose source is this curriculum, and its own source is
	 * also content. Failures are only logged, so the caller's deletion still goes ahead.
	 */
	private static void checkForSourceScoDeletion(Context ctx, Row scoInfo, boolean preserveContentOnDisable) {

		try {
			if (!scoInfo.contains(Sco.FOLDER_ID) || !scoInfo.contains(Sco.SOURCE_ID))
				return;
			Row folder = ctx.fetch(new Sco(scoInfo.getId(Sco.FOLDER_ID)));
			if (!folder.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM))
				return;

			Row sourceSco = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
			if (!sourceSco.getString(Sco.TYPE).equals(Sco.TYPE_CONTENT))
				return;

			Row sourceFolder = ctx.fetch(new Sco(sourceSco.getId(Sco.FOLDER_ID)));
			if (!sourceFolder.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER))
				return;
			if (sourceFolder.getId(Sco.SOURCE_ID).getDatabaseId() != folder.getId(Sco.ID).getDatabaseId())
				return;
			Row grandsourceSco = ctx.fetch(new Sco(sourceSco.getId(Sco.SOURCE_ID)));
			if (!grandsourceSco.getString(Sco.TYPE).equals(Sco.TYPE_CONTENT))
				return;
			// Recurses through performScoDeletion, so the same check then runs on the source sco
			// in turn.
			performScoDeletion(ctx, new Sco(sourceSco.getId(Sco.ID)), sourceSco, preserveContentOnDisable);

		} catch (Exception e) {
			logger.warn("In ScoManager class, checkForSourceScoDeletion method: Something went wrong while determening if source Sco should be deleted!", e);
		}
	}

	private static void performScoDeletion(Context ctx, Sco sco, Row scoInfo, boolean preserveContentOnDisable) throws Exception {
		// The source check runs before this sco is disabled.
		checkForSourceScoDeletion(ctx, scoInfo, preserveContentOnDisable);
		sco.set(Sco.DISABLED, true);
		ctx.update(sco);
		// With preserveContentOnDisable only the disabled flag is written. Assets, shortcuts,
		// tokens, passcode fields and recording backups are kept.
		if (preserveContentOnDisable) {
			return;
		}
		cleanupTCShortcutInfo(ctx, sco.getId(Sco.ID));
		deletePhysicalSco(ctx, scoInfo);
		ScoDAL.deleteShortcuts(ctx, sco);
		if (Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE))) {
			ScoDAL.deleteTelephonyTokens(ctx, sco);
		}

		if (Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE)) || Sco.TYPE_CONTENT.equals(scoInfo.getString(Sco.TYPE))) {
			AclField initVectorField = new AclField(sco, FieldName.AF_MEETING_PASSCODE_INIT_VECTOR);
			ctx.delete(initVectorField);
		}

		//Delete recording backup here
		if (Sco.ICON_ARCHIVE.equals(scoInfo.getString(Sco.ICON))) {
			// The path is joined with backslashes and no separator is added after contentPath.
			// Account 7 and sco 42 give contentPath + "recBackups\7\42".
			String contentBasePath = ConfigProperty.contentPath.replace('/', '\\');
			Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
			String recordingBackupRelPath = "recBackups\\" + accountId.getDatabaseId() + "\\" + sco.getDatabaseId();
			String recordingBackupPath = contentBasePath + recordingBackupRelPath;
			File recordingBackupFolder = new File(recordingBackupPath);
			if (recordingBackupFolder.exists()) {
				ShellUtil.delete(new File(recordingBackupPath));
			}
			// Called whether or not the folder existed.
			BackupManager.deleteBackup(recordingBackupFolder,false);
		}
	}

	public static void deleteScoChildren(Context ctx, Id parent, boolean preserveContentOnDisable) throws Exception {

		// Children are read again on each pass. The loop stops when none come back or after 100
		// passes.
		for (int j = 0; j < 100; j++) {
			Rows children = ScoDAL.getScoChildren(ctx, parent, false);

			if (children.rowCount() == 0)
				break;

			// check if this is Seminar and filter out events
			if (ScoDAL.isSeminar(ctx, parent)) {
				// Events under a seminar are left in place, so they are neither updated nor
				// deleted.
				children = preserveEventsFromSeminar(children);
			}

			Iterator<Row> i = children.iterator();

			while (i.hasNext()) {
				Row sco = i.next();
				Sco deleteMe = new Sco(sco.getId(Sco.ID));
				// keep the meeting name on its recordings and transcripts
				if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
					// Runs before the meeting is deleted, while its name can still be read from
					// the row.
					updateRecordingsAndTranscripts(ctx, sco);
				}
				// Depth first: a child's own children are handled before the child is disabled.
				deleteScoChildren(ctx, deleteMe, preserveContentOnDisable);
				performScoDeletion(ctx, deleteMe, sco, preserveContentOnDisable);
			}
		}
	}

	private static Rows preserveEventsFromSeminar(Rows children) throws Exception {

		List<Row> filteredRows = new ArrayList<Row>();

		Iterator<Row> iter = children.iterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			if (!Sco.TYPE_EVENT.equals(row.getString(Sco.TYPE))) {
				filteredRows.add(row);
			}
		}

		return Rows.getRows(filteredRows);
	}

	private static void updateRecordingsAndTranscripts(Context ctx, Row scoInfo) throws Exception {

		Rows targetScos = ScoDAL.getRecordingsAndTranscripts(ctx, scoInfo.getId(Sco.ID), scoInfo.getId(Sco.ACCOUNT_ID));
		Iterator<Row> targetScoIterator = targetScos.iterator();
		while (targetScoIterator.hasNext()) {
			Row targetSco = targetScoIterator.next();

			AclField targetScoSourceScoNameField = new AclField();
			targetScoSourceScoNameField.set(AclField.FIELD_ID, FieldName.AF_SOURCE_SCO_NAME);
			targetScoSourceScoNameField.set(AclField.ID, targetSco.getId(Sco.ID));
			targetScoSourceScoNameField.set(AclField.VALUE, scoInfo.getString(Sco.NAME));

			ctx.update(targetScoSourceScoNameField);
		}
	}

	public static void purgeScoChildren(Context ctx, Id parent) throws Exception {
		for (int j = 0; j < 100; j++) {
			Rows children = ScoDAL.getScoChildren(ctx, parent, true);

			if (children.rowCount() == 0)
				break;

			Iterator<Row> i = children.iterator();

			while (i.hasNext()) {
				Row sco = i.next();
				// Log every purged Sco
				long startTime = System.currentTimeMillis();

				// sco children first...
				purgeScoChildren(ctx, sco.getId(Sco.ID));
				// then my assets....
				purgeScoAssets(ctx, sco.getId(Sco.ID));
				// Order is children, then assets, then the sco row, then its ACL.
				ScoDAL.purgeSco(ctx, sco.getId(Sco.ID));
				AclManager.purgeAcl(ctx, sco.getId(Sco.ID));
				// Integer division truncates, so 1999 ms is logged as 1 sec.
				logger.info("Purge Sco " + sco.getString(Sco.ID) + " has been purged [" + ((System.currentTimeMillis() - startTime) / 1000) + " sec]");
			}
		}
	}

	private static void purgeScoAssets(Context ctx, Id sco) throws Exception {
		Rows assets = ScoDAL.getPhysicalAssets(ctx, sco, true);

		Iterator<Row> i = assets.iterator();

		while (i.hasNext()) {
			Row asset = i.next();

			// An asset is purged only when nothing else references it.
			boolean hasRef = ScoDAL.hasReference(ctx, sco, asset.getId(Asset.ID), null);
			if (!hasRef)
				ScoDAL.purgeScoAsset(ctx, asset.getId(Asset.ID));
		}

	}

	private static void deletePhysicalSco(Context ctx, Row scoInfo) throws Exception {
		if (scoInfo.contains(Sco.TYPE) && !scoInfo.isNull(Sco.TYPE) && scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)) {
			// Meeting stop runs in a separate context that is closed even when dispatch fails.
			Context aCtx = new Context("meeting-stop");
			try {

				ActionRequest rq = new ActionRequest(new HashMap(), aCtx);
				rq.set(Sco.ID, scoInfo.getId(Sco.ID));
				rq.set(Sco.DISABLED, true);
				// With disableFCS set, the stop is skipped but the context is still opened and
				// closed.
				if (!ConfigProperty.disableFCS)
					aCtx.dispatch("meeting-stop", rq, new ActionResponse());
			} finally {
				try {
					aCtx.close();
				} catch (Exception e) {
					logger.error("Exception thrown in deletePhysicalSco on meeting-stop", e);
				}
			}
		}

		Rows assets = ScoDAL.getPhysicalAssets(ctx, scoInfo.getId(Sco.ID), false);

		Iterator<Row> i = assets.iterator();

		while (i.hasNext()) {
			Row asset = i.next();

			deleteAsset(ctx, scoInfo.getId(Sco.ID), asset.getId(Asset.ID), scoInfo.getId(Sco.ACCOUNT_ID), null, true);

		}
	}

	public static void deleteAsset(Context ctx, Id scoId, Id assetId, Id accountId, String type, boolean scoFilter) throws Exception {

		// With scoFilter, the reference check gets the sco and no type. Without it, the check gets
		// the type and no sco.
		boolean hasRef = ScoDAL.hasReference(ctx, scoFilter ? scoId : null, assetId, scoFilter ? null : type);

		if (!hasRef) {
			// the undeploy runs in a context of its own
			Context aCtx = new Context("asset-undeploy");

			// a sco with a recording conversion job counts as converted to MP4
			boolean isMP4Converted = false;
			try{
				// Any exception, including a missing job row, leaves isMP4Converted false. Reading
				// the job status is what makes a missing row throw here.
				Row row = RecordingJobDAL.getRecordingJobByScoId(aCtx, scoId);
				row.getString(RecordingConversionJob.JOB_STATUS);
				isMP4Converted = true;
			}catch(Exception e){

			}



			try {
				ActionRequest undeployReq = new ActionRequest(new HashMap(), aCtx);
				// Group accounts also pass the zone of the owning account to the undeploy.
				if (ctx.getAccountType() ==  Account.ENUM_TYPE.getEnumValue(Account.TYPE_GROUP)){
					Row accountInfo = ctx.fetch(new Account(accountId));
					undeployReq.set(Account.ZONE_ID, accountInfo.getId(Account.ZONE_ID));
				}
				undeployReq.set(Asset.ID, assetId);
				aCtx.dispatch("asset-undeploy", undeployReq, new ActionResponse());

				if (!isMP4Converted) {
					Row asset = ctx.fetch(Asset.class, assetId.getDatabaseId());
					// A SESSION path counts as zero bytes. The quota change is in KB and truncates
					// toward zero, so 5000 bytes gives -5000 / 1024 = -4.
					long assetByteCount = asset.getString(Asset.PHYSICAL_PATH).equals("SESSION") ? 0 : asset.getLong(Asset.BYTE_COUNT);
					QuotaManager.incrementQuota(aCtx, scoId, null, 0, -assetByteCount / 1024);
					aCtx.update(new Asset(assetId).set(Asset.BYTE_COUNT, 0L));
				}

				// clear current association to this sco
				ScoDAL.setDeleteScoAsset(aCtx, scoId, assetId);
			} finally {
				try {
					aCtx.close();
				} catch (Exception e) {
					logger.error("Exception thrown in deleteAsset", e);
				}
			}

		}

	}

	public static void removeUnusedAssets(Context ctx, Row scoInfo, boolean forceDelete) throws Exception {
		// delete the assets of previous revisions and the input asset, unless
		// they are still referenced
		Rows assets = ScoDAL.getPrevAssets(ctx, new Sco(ctx, scoInfo), forceDelete);

		Iterator<Row> i = assets.iterator();
		while (i.hasNext()) {
			Row asset = i.next();
			deleteAsset(ctx, scoInfo.getId(Sco.ID), asset.getId(Asset.ID), scoInfo.getId(Sco.ACCOUNT_ID), null, true);
		}
		try {
			// StatusException.NoData here means the sco has no input asset.
			Row input = getAsset(ctx, scoInfo.getId(Sco.ID), ScoAsset.TYPE_INPUT);
			deleteAsset(ctx, scoInfo.getId(Sco.ID), input.getId(Asset.ID), scoInfo.getId(Sco.ACCOUNT_ID), ScoAsset.TYPE_INPUT, false);
		} catch (StatusException.NoData s) {
			// no input asset, nothing to delete
		}
	}

	public static void removeUnusedAssets(Context ctx, Row scoInfo) throws Exception {
		removeUnusedAssets(ctx, scoInfo, false);
	}

	private static void updateAssets(Context ctx, Sco src, Sco dest) throws Exception {
		ScoDAL.copyAssets(ctx, src, dest);
	}

	// a recording is forced when it sits in the account's forced archives tree
	private static Boolean isForcedRecording(Context ctx, Sco recordingSco) throws Exception {
		if (Sco.ICON_ARCHIVE.equals(recordingSco.getString(Sco.ICON))) {
			Row forcedRecordingTree = getTreeByType(ctx, Tree.TYPE_FORCED_ARCHIVES, recordingSco.getId(Sco.ACCOUNT_ID));
			// Forced only when the recording's folder is the account's forced archives tree.
			if (forcedRecordingTree.getId(Tree.ID).getDatabaseId() == recordingSco.getId(Sco.FOLDER_ID).getDatabaseId()) {
				return true;
			}
		}
		return false;
	}

	public static Sco copyOrLink(Context ctx, Sco src, Sco dest, boolean copy, boolean uniqueName) throws Exception {

		ctx.checkPermissions(4L, src);
		// For a forced recording, the permission check is made against the destination's source
		// instead of the destination.
		if (isForcedRecording(ctx, dest)) {
			ctx.checkPermissions(8L, dest.getId(Sco.SOURCE_ID));
		} else {
			ctx.checkPermissions(8L, dest);
		}
		// A new ACL row is created under dest; its id becomes the clone's id.
		Acl acl = new Acl();
		acl.set(Acl.PARENT_ID, dest.getId(Sco.ID));
		ctx.update(acl);

		return copyOrLink(ctx, src, acl, copy, uniqueName, null, false);
	}

	public static Sco copyOrLink(Context ctx, Sco src, Acl targetAcl, boolean copy, boolean uniqueName, String icon, boolean incrementName) throws Exception {
		// begin and end dates are copied only for forced recordings
		boolean copyBeginEndDate = false;
		// Only content with the archive icon and both dates set is checked for being a forced
		// recording.
		if (Sco.TYPE_CONTENT.equals(src.getString(Sco.TYPE)) && Sco.ICON_ARCHIVE.equals(src.getString(Sco.ICON)) && src.getDate(Sco.DATE_BEGIN) != null && src.getDate(Sco.DATE_END) != null) {
			copyBeginEndDate = isForcedRecording(ctx, src);
		}

		Sco cloneSco = createOrCopySco(ctx, null, src, targetAcl, copy, uniqueName, icon, incrementName, copyBeginEndDate);

		// A link gets neither assets nor ACL fields from the source.
		if (copy) {
			updateAssets(ctx, src, cloneSco);
			AclManager.copyAclFields(ctx, src.getId(Sco.ID), targetAcl.getId(Acl.ID));
		}

		return cloneSco;
	}

	public static Sco createOrCopySco(Context ctx, ActionRequest req, Sco src, Acl targetAcl, boolean copy, boolean uniqueName, String icon, boolean incrementName, boolean copyBeginEndDate)
			throws Exception {
		Row dest = ctx.fetch(new Sco(targetAcl.getId(Acl.PARENT_ID)));
		ctx.checkPermissions(4L, src);
		// check to see if this a Forced Recording and 'override' parent ACL with the one from the source
		if (isForcedRecording(ctx, new Sco(dest))) {
			ctx.checkPermissions(8L, dest.getId(Sco.SOURCE_ID));
		} else {
			ctx.checkPermissions(8L, dest.getId(Sco.ID));
		}

		Sco cloneSco = new Sco();

		// The clone reuses the id of the ACL row created for it.
		cloneSco.set(Sco.ID, targetAcl.getId(Acl.ID));

		cloneSco.set(Sco.TYPE, copy ? src.getString(Sco.TYPE) : Sco.TYPE_LINK);
		cloneSco.set(Sco.FOLDER_ID, dest.getId(Sco.ID));
		cloneSco.set(Sco.ACCOUNT_ID, dest.getId(Sco.ACCOUNT_ID));

		// A non-empty URL in the request is validated and used; otherwise a URL is generated.
		if (req != null && req.contains(Sco.URL) && req.getString(Sco.URL).length() > 0)
			cloneSco.set(Sco.URL, Sco.validateUrlFragment(req.getString(Sco.URL)));
		else
			cloneSco.setURL();

		if (copyBeginEndDate) {
			cloneSco.set(Sco.DATE_BEGIN, req != null && req.contains(Sco.DATE_BEGIN) ? req.getDate(Sco.DATE_BEGIN) : src.getDate(Sco.DATE_BEGIN));
			cloneSco.set(Sco.DATE_END, req != null && req.contains(Sco.DATE_END) ? req.getDate(Sco.DATE_END) : src.getDate(Sco.DATE_END));
		}

		// Icon precedence is the argument, then the request, then the source.
		cloneSco.set(Sco.ICON, icon != null ? icon : req != null && req.contains(Sco.ICON) ? req.getString(Sco.ICON) : src.getString(Sco.ICON));

		// A unique name takes the URL set above, so the URL must be assigned first.
		cloneSco.set(Sco.NAME, uniqueName ? cloneSco.getString(Sco.URL) : req != null && req.contains(Sco.NAME) ? req.getString(Sco.NAME).trim() : src.getString(Sco.NAME));
		// Unless the request overrides it, the clone records the source sco as its source.
		cloneSco.set(Sco.SOURCE_ID, req != null && req.contains(Sco.SOURCE_ID) ? req.getId(Sco.SOURCE_ID) : src.getId(Sco.ID));
		cloneSco.set(Sco.DISPLAY_SEQ, req != null && req.contains(Sco.DISPLAY_SEQ) ? req.getLong(Sco.DISPLAY_SEQ) : src.getLong(Sco.DISPLAY_SEQ));
		cloneSco.set(Sco.DESCRIPTION, req != null && req.contains(Sco.DESCRIPTION) ? req.getString(Sco.DESCRIPTION) : src.getString(Sco.DESCRIPTION));
		cloneSco.set(Sco.MAX_RETRIES, req != null && req.contains(Sco.MAX_RETRIES) ? req.getString(Sco.MAX_RETRIES) : src.getString(Sco.MAX_RETRIES));
		cloneSco.set(Sco.LANG, req != null && req.contains(Sco.LANG) ? req.getString(Sco.LANG) : src.getString(Sco.LANG));

		// Append a counter to the name while it clashes with another name in the same parent.
		if (incrementName) {
			// The name is rebuilt from the source name on every pass, never from the last attempt,
			// and the request name is not used here. Example: a 58-character name with i = 1 gives
			// 58 + 1 + 3 = 62 > 60, so it is cut to 54 characters and " (1)" brings it back to 58.
			int i = 1;
			while (ScoDAL.isDuplicateName(ctx, cloneSco)) {
				String scoName = src.getString(Sco.NAME);
				// ...(i) - +3 for space and two brackets
				if ((scoName.length() + Integer.toString(i).length() + 3) > 60) {
					scoName = scoName.substring(0, scoName.length() - (3 + Integer.toString(i).length()));
					scoName = scoName + " (" + i + ")";
				} else {
					scoName = scoName + " (" + i + ")";
				}
				cloneSco.set(Sco.NAME, scoName);
				i++;
			}
		}
		// Stored once, after the name has been settled.
		ctx.update(cloneSco);

		return cloneSco;
	}

	
	public static void copyContentLinks(Context ctx, Sco src, Sco dest, boolean copy, boolean uniqueName) throws Exception {
		ctx.checkPermissions(4L, src);
		ctx.checkPermissions(8L, dest);

		Rows scos = ScoDAL.getScoChildren(ctx, src, false);
		Iterator<Row> i = scos.iterator();
		while (i.hasNext()) {
			Row info = i.next();
			// Children without a source id are skipped.
			if (info.isNull(Sco.SOURCE_ID))
				continue;
			copyOrLink(ctx, new Sco(ctx, info), dest, copy, uniqueName);
		}
	}

	public static Id isPathChildren(Context ctx, Id parent, String path) throws Exception {
		return isPathChildren(ctx, parent, path, false);
	}

	public static Id isPathChildren(Context ctx, Id parent, String path, boolean checkForLink) throws Exception {
		return ScoDAL.isPathChildren(ctx, parent, path, checkForLink);
	}

	public static Id isScoActiveChild(Context ctx, Id parent, Id sco, boolean isScoCourse) throws Exception {
		return ScoDAL.isScoActiveChild(ctx, parent, sco, isScoCourse);
	}

	public static boolean isScoChild(Context ctx, Id parent, Id sco) throws Exception {
		return ScoDAL.isScoChild(ctx, parent, sco);
	}

	public static boolean isPresentInContentLib(Context ctx, Id assetId) throws Exception {
		return ScoDAL.isPresentInContentLib(ctx, assetId);

	}

	/**
	 * Returns the url of a sco.
	 *
	 * @param sco The sco Id of the created object
	 * @param ext The type the url is built for
	 * @return the url of the sco
	 */
	public static String getUrl(Id sco, String ext) throws Exception {
		return getUrl(sco, ext, null);
	}

	public static String getUrl(Id sco, String ext, Character urlPrefix) throws Exception {
		String uniqueUrl = Sco.getURL(sco, ext, urlPrefix);

		return uniqueUrl;
	}

}
