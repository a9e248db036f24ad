/*
 * Serves the sco actions of the dispatcher. A sco is any content, meeting, folder, seminar,
 * session or event row. Each nested ActionHandler answers one named action, and the static block
 * and constructor create them so the dispatcher can route requests to them. Handlers read
 * parameters from the ActionRequest, check permissions on the Context, and read and write rows
 * through ctx.fetch, ctx.update, ctx.delete and the DAL classes. They add named results to the
 * ActionResponse, and several re-enter the dispatcher through ctx.dispatch with actions such as
 * sco-update, sco-move, sco-delete and sco-contents. Shared static helpers hold the seminar rules
 * (parent license lookup, expected load, schedule conflicts, cluster capacity) and the deletion,
 * purge and asset cleanup that recurse through a sco's children.
 */
package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.CQTemplate;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActivityProgress;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.TrainingDAL;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.NamedVCRoom;
import com.lanvadex.breeze.training.TrainingManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.EventDAL;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.principal.PrincipalManager;
import java.util.LinkedList;
import com.adobe.connect.dal.BuilderDAL;
import com.adobe.connect.dal.RecordingJobDAL;
import com.lanvadex.airspeed.content.BackupManager;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.RecordingConversionJob;
import com.lanvadex.breeze.model.ScoAsset;
import java.io.File;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.breeze.model.AssetHost;
import java.util.Collections;
import com.adobe.connect.dal.ActionDAL;
import com.adobe.connect.dal.IDPSocialProviderDAL;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EmailDetail;
import java.util.Arrays;
import com.lanvadex.breeze.model.NamedWebinarLicenseAllocation;
import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.util.ContentPatcher;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.breeze.meeting.MeetingManager;
import com.lanvadex.breeze.meeting.MeetingShell;
import com.lanvadex.breeze.model.AssetEntry;
import org.jdom.Element;

public class ScoManager extends ActionDispatcher {
	private static final Logger logger = LogManager.getLogger(ScoManager.class);

	/**
	 * Request key and the five values that validateScoIdEventType accepts. The values are compared
	 * case-insensitively there, while ScoUpdate and ScoContentsByFilters compare the raw request
	 * string with "seminar" themselves.
	 */
	public static final String EVENT_TYPE = "event-type";
	public static final String EVENT_TYPE_CONTENT = "content";
	public static final String EVENT_TYPE_TRAINING = "training";
	public static final String EVENT_TYPE_MEETING = "meeting";
	public static final String EVENT_TYPE_SEMINAR = "seminar";
	public static final String EVENT_TYPE_VC = "vc";

	/**
	 * Rejects a non-empty event-type outside the five constants, and a non-empty sco-id that can't
	 * be parsed as an Id. A key that is absent or set to an empty string passes. Each failure is
	 * logged with the caller's header and raised as IllegalValue, with 0 for the event type and 4
	 * for the id. For example, "Meeting" passes because the match ignores case, while "webinar" is
	 * rejected.
	 */
	public static void validateScoIdEventType(ActionRequest req, String logHeader) throws StatusException.Invalid {
		if (req.contains(EVENT_TYPE)) {
			String evType = req.getString(EVENT_TYPE);
			if (!evType.isEmpty()
					&& !((evType.equalsIgnoreCase(EVENT_TYPE_CONTENT))
							|| (evType.equalsIgnoreCase(EVENT_TYPE_TRAINING))
							|| (evType.equalsIgnoreCase(EVENT_TYPE_MEETING))
							|| (evType.equalsIgnoreCase(EVENT_TYPE_SEMINAR))
							|| (evType.equalsIgnoreCase(EVENT_TYPE_VC)))) {
				logger.error(logHeader + " Invalid event type: " + evType);
				throw new StatusException.Invalid.IllegalValue(EVENT_TYPE, 0);
			}
		}
		if (req.contains(Sco.ID) && !req.getString(Sco.ID).isEmpty()) {
			try {
				// The call only tests that the id parses. Any exception from it is turned into the
				// IllegalValue below, and the parsed value itself is not kept.
				req.getId(Sco.ID);
			} catch (Exception se) {
				logger.error(logHeader + " Invalid sco-id: " + req.getString(Sco.ID));
				throw new StatusException.Invalid.IllegalValue(Sco.ID, 4);
			}
		}
	}

	/**
	 * The file name comes from the first key present among file, Filename and name, in that order.
	 * Its extension is lower-cased before the lookup in ConfigProperty.contentInvalidTypes, so
	 * "Deck.PPTX" is checked as "pptx". A match throws InvalidType carrying the full file name.
	 */
	public static void validateContentFileType(ActionRequest req) throws StatusException.Invalid {
		String fileName = "";
		if (req.contains("file"))
			fileName = req.getString("file");
		else if (req.contains("Filename"))
			fileName = req.getString("Filename");
		else if (req.contains("name"))
			fileName = req.getString("name");
		String fileNameExtension = FilenameUtils.getExtension(fileName);
		if (ConfigProperty.contentInvalidTypes.contains(fileNameExtension.toLowerCase()))
			throw new StatusException.Invalid.InvalidType(fileName);
	}

	/**
	 * Action sco-info. It returns the sco with its acl fields, a seminar-session expiry flag,
	 * seminar details for content links, a calculated duration, the source sco when one is set,
	 * and optional telephony and event-template details. VIEW on the sco is checked before
	 * anything is read.
	 */
	private static class ScoInfo extends ActionHandler {
		@Override
		public String getName() {
			return "sco-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Sco scoId = new Sco(req.getId(Sco.ID));
			ctx.checkPermissions(Context.Perm.VIEW, scoId);
			// With use-timezone=true the context switches to the sco's own time zone before the
			// main fetch, so every date read after this point follows that zone. The sco's
			// preferences row is returned as well.
			if (req.contains("use-timezone") && req.getBoolean("use-timezone")) {
				ctx.setTimezone(AclManager.getTimeZone(ctx, scoId.getId(Sco.ID)));
				Preferences preferences = new Preferences(req.getId(Sco.ID));
				resp.add("preferences", ctx.fetch(preferences));
			}
			Row sco = null;
			// A failed fetch is retried through ScoDAL.getScoInfo only when the id belongs to a
			// named webinar license. Any other failure is rethrown unchanged.
			try {
				sco = ctx.fetch(scoId);
			} catch (Exception e) {
				if (ScoDAL.isNamedWebinarLicense(ctx, scoId)) {
					sco = ScoDAL.getScoInfo(ctx, scoId);
				} else {
					throw e;
				}
			}
			String type = sco.getString(Sco.TYPE);
			Row sessioninfo = Row.emptyRow();
			sessioninfo.set("seminar-session-expired", "false");
			// A seminar session is reported as expired as soon as the context time is past its
			// begin date. Every other type keeps the default "false".
			if (type.equals(Sco.TYPE_SEMINAR_SESSION) && ctx.getDate().after(sco.getDate(Sco.DATE_BEGIN))) {
				sessioninfo.set("seminar-session-expired", "true");
			}
			resp.add("seminar-session-expiry-info", sessioninfo);
			// For content, each link to it is examined, and a link whose folder is a seminar adds
			// a row with that seminar id. shared-seminar is "false" when the seminar's own folder
			// is a named webinar license and "true" otherwise. Links in folders that are not
			// seminars add nothing, so content-link may hold an empty list.
			if (type.equals(Sco.TYPE_CONTENT)) {
				Rows rets = ScoDAL.getScoLinks(ctx, sco.getId(Sco.ID), false);
				ArrayList<Row> seminarInfoList = new ArrayList<Row>();
				if (rets != null && rets.rowCount() > 0) {
					Iterator<Row> iter = rets.iterator();
					while (iter.hasNext()) {
						Row seminarInfo = Row.emptyRow();
						seminarInfo.set("is-seminar", "false");
						Row row2 = iter.next();
						if (isSeminar(ctx, row2.getId(Sco.FOLDER_ID))) {
							seminarInfo.set("is-seminar", "true");
							seminarInfo.set("seminar-id", row2.getId(Sco.FOLDER_ID));
							Row sem = ctx.fetch(new Sco(row2.getId(Sco.FOLDER_ID)));
							boolean isWebinar = ScoDAL.isNamedWebinarLicense(ctx, sem.getId(Sco.FOLDER_ID));
							if (isWebinar) {
								seminarInfo.set("shared-seminar", "false");
							} else
								seminarInfo.set("shared-seminar", "true");
							seminarInfoList.add(seminarInfo);
						}
					}
				}
				resp.add("content-link", "seminar-info-row", seminarInfoList);
			}
			// Built from ctx and the row, the Sco carries the acl fields.
			// enableHTMLClientByDefault may add a launch field to it before it is placed in the
			// response.
			Sco s = new Sco(ctx, sco);
			s.contains("");
			enableHTMLClientByDefault(s, QuotaManager.isSeminar(ctx, req.getId(Sco.ID)));
			resp.add("sco", s);
			// The duration comes from the AF_DURATION field when the sco has one, and a Missing
			// exception only leaves it null. Otherwise it is the difference between end and begin
			// dates, added only when non-zero, so scos without dates get an empty
			// sco-calculated-values row.
			String durationField = null;
			try {
				durationField = s.getString(FieldName.AF_DURATION);
			} catch (StatusException.Invalid.Missing e) {
			}
			Row durationRow = Row.emptyRow();
			if (durationField != null)
				durationRow.set("duration", durationField);
			else {
				String dateBegin = sco.getString(Sco.DATE_BEGIN);
				String dateEnd = sco.getString(Sco.DATE_END);
				long duration = XSLTExtensions.diffDate(dateEnd, dateBegin);
				if (duration != 0)
					durationRow.set("duration", duration);
			}
			resp.add("sco-calculated-values", durationRow);
			// A sco with a source has that source returned with its folder-id replaced by its
			// seminar parent license, and a shortcut also gets the source's navigation path. A
			// NoData while reading the source is ignored, so a deleted source just leaves these
			// entries out.
			if (!sco.isNull(Sco.SOURCE_ID)) {
				try {
					List<Row> list = new ArrayList<Row>();
					Row sourceScoInfo = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
					Sco sourceScoWithFields = new Sco(ctx, sourceScoInfo);
					Id folderId = ScoManager.getSeminarParentLicense(ctx, sourceScoWithFields);
					sourceScoWithFields.set(Sco.FOLDER_ID, folderId);
					sourceScoWithFields.contains("");
					if ((sco.getString(Sco.TYPE)).equals(Sco.TYPE_SHORTCUT)) {
						Rows ancestors = ScoDAL.getScoNav(ctx, sourceScoWithFields);
						resp.add("source-sco-nav", "sco", ancestors);
					}
					list.add(sourceScoWithFields);
					Rows rows = Rows.getRows(list);
					resp.add("source-sco", "source-sco", rows);
				} catch (StatusException.NoData nodata) {
				}
			}
			// Telephony details need both a telephony-profile field on the sco and
			// list-profile-details=true in the request. A fresh sub-request is built so that
			// addProfileDetails also lists the provider details.
			if (s.contains("telephony-profile")) {
				if (req.contains("list-profile-details") && req.getBoolean("list-profile-details")) {
					Id profileId = s.getId("telephony-profile");
					Id accountId = s.getId(Sco.ACCOUNT_ID);
					if (profileId != null) {
						ActionRequest profileInfoReq = new ActionRequest(new HashMap(), ctx);
						profileInfoReq.set(TeleUserProfile.PROFILE_ID, profileId);
						profileInfoReq.set("list-provider-details", true);
						TelephonyManager.addProfileDetails(ctx, profileId, accountId, profileInfoReq, resp);
					}
				}
			}
			// An event-template field always adds the template details, whatever the request flags
			// say.
			if (s.contains("event-template")) {
				Id templateId = s.getId("event-template");
				Id accountId = s.getId(Sco.ACCOUNT_ID);
				if (templateId != null) {
					ActionRequest cqTemplateInfoReq = new ActionRequest(new HashMap(), ctx);
					cqTemplateInfoReq.set(CQTemplate.TEMPLATE_ID, templateId);
					CQManager.addTemplateDetails(ctx, accountId, templateId, cqTemplateInfoReq, resp);
				}
			}
		}
	}

	/**
	 * Action sco-shortcuts. It validates the event-type and sco-id parameters, then lists the
	 * shortcuts with a null sco filter.
	 */
	private static class ScoShortcuts extends ActionHandler {
		public static final String LOG_HEADER = "ScoShortcuts";

		@Override
		public String getName() {
			return "sco-shortcuts";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			ctx.getUser();
			validateScoIdEventType(req, LOG_HEADER);
			resp.add("shortcuts", "sco", ScoDAL.getShortcuts(ctx, null));
		}
	}

	/**
	 * Action sco-shortcuts-by-sco. It lists the shortcuts for one sco after a VIEW check on that
	 * sco.
	 */
	private static class ScoShortcutsBySco extends ActionHandler {
		@Override
		public String getName() {
			return "sco-shortcuts-by-sco";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id scoId = req.getId(Sco.ID);
			ctx.checkPermissions(Context.Perm.VIEW, scoId);
			resp.add("shortcuts-by-sco", "sco", ScoDAL.getShortcuts(ctx, scoId));
		}
	}

	/**
	 * Action sco-accounts-by-url. It finds the accounts that hold a sco url. The url parameter
	 * wins over path.
	 */
	private static class ScoAccountsByUrl extends ActionHandler {
		@Override
		public String getName() {
			return "sco-accounts-by-url";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 5L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			String url = "";
			if (req.contains("url"))
				url = req.getString("url");
			else
				url = req.getString("path");
			// The query string is cut and a trailing slash is ensured, so "/room1?launcher=false"
			// is looked up as "/room1/" and "/room1/" stays as it is.
			if (url.indexOf("?") != -1)
				url = url.substring(0, url.indexOf("?"));
			url += (url.endsWith("/") ? "" : "/");
			resp.add("accounts", "account", ScoDAL.getAccountByScoUrl(ctx, url));
		}
	}

	/**
	 * Action sco-sizes. It lists sco sizes for the requested account-id, or for the context
	 * account when none is given. Limited admins also need VIEW_REPORT on that account.
	 */
	private static class ScoSizes extends ActionHandler {
		@Override
		public String getName() {
			return "sco-sizes";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
			ctx.checkPermissions(Context.Perm.VIEW, account);
			if (ctx.isLimitedAdmin())
				ctx.checkPermissions(Context.Perm.VIEW_REPORT, account);
			// Without an explicit sort-byte-count, a sort9-byte-count descending sort is added, so
			// the largest scos come first.
			if (!req.contains("sort-byte-count"))
				req.set("sort9-byte-count", "desc");
			resp.add("scos", "sco", ScoDAL.getSizes(ctx, account, new Filter(req)));
		}
	}

	/**
	 * Principal groups for sco-principal-list. toString gives the lower-case name, and
	 * valueOfCustom upper-cases its input, so "host" and "HOST" both map to HOST. An unknown name
	 * makes Enum.valueOf throw IllegalArgumentException, and a null name throws
	 * NullPointerException.
	 */
	public static enum ScoPrincipalGroup {
		HOST, INVITED, APPROVED, REGISTERED, ATTENDEE, ABSENTEE, DENIED;

		@Override
		public String toString() {
			return super.toString().toLowerCase();
		}

		public static ScoPrincipalGroup valueOfCustom(String customName) {
			return valueOf(ScoPrincipalGroup.class, customName.toUpperCase());
		}
	}

	/**
	 * Action update-content-conversion-progress. With remove=true it deletes the progress row of
	 * the sco; otherwise it writes the progress value, which must then be present. It is
	 * registered from the constructor rather than the static block.
	 */
	private static class UpdateContentConversion extends ActionHandler {
		@Override
		public long getAccess() {
			return 5L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "update-content-conversion-progress";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id sco = req.getId(Sco.ID);
			ScoActivityProgress sap = new ScoActivityProgress(sco);
			boolean isRemove = false;
			if (req.contains("remove"))
				isRemove = req.getBoolean("remove");
			if (isRemove)
				ctx.delete(sap);
			else {
				Long progress = req.getLong("progress");
				sap.set(ScoActivityProgress.PROGRESS, progress.longValue());
				ctx.update(sap);
			}
		}
	}

	/**
	 * Action report-content-conversion-progress. It returns the stored progress row for sco-id,
	 * and a missing row surfaces as the fetch's own error.
	 */
	private static class ReportContentConversion extends ActionHandler {
		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "report-content-conversion-progress";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id sco = req.getId(Sco.ID);
			ScoActivityProgress sap = new ScoActivityProgress(sco);
			resp.add("content-conversion-progress", ctx.fetch(sap));
		}
	}

	/**
	 * These three handlers are created every time a ScoManager is constructed. All the others are
	 * created once, in the static block, when the class loads.
	 */
	public ScoManager() {
		new UpdateContentConversion();
		new ReportContentConversion();
		new CheckSourceFile();
	}

	// Creating each handler registers it with the dispatcher
	static {
		new ScoInfo();
		new SeminarInfo();
		new LargeSeminarSessionInfo();
		new ScoDelete();
		new getClusterSeminarLoad();
		new validateSeminarLoad();
		new getAllSeminars();
		new ScoUpdate();
		new SeminarSessionScoUpdate();
		new ScoUpdates();
		new ScoCustomUpdate();
		new ScoNav();
		new SourceScoNav();
		new ScoShortcuts();
		new ScoShortcutsBySco();
		new ScoAccountsByUrl();
		new ScoContentsByFilters();
		new ScoContents();
		new ScoSeminarLicensesList();
		new ScoSeminarSessionsList();
		new ScoSizes();
		new MeetingTemplates();
		new ScoNames();
		new ScoMove();
		new ScoExpandedContents();
		new ScoSequenceUpdate();
		new ScoLinks();
		new ScoAssetUpdate();
		new ScoPrincipalCSV();
		new ScoByURL();
		new DuplicateEvent();
		new ScoPrincipalList();
		new SeminarLicenseGracePeriod();
		new ScoSeminarsSessionsCount();
		new getAllSeminarSessionsEvents();
		new getSeminarEventSession();
		new ScoSessionSeminarList();
		new updateScoURL();
		new preserveRecordingsBeforeDeletingRooms();
		new ScoMyWebinarLicenseInfo();
		new ScoUserWebinarLicenseInfo();
		new WebinarUserList();
		new ScoSeminarMove();
		new ScoDeleteEventsMeetingMove();
		new ScoGetMeetingEvents();
		new ScoMeetingUserSeminarMove();
		new ScoMovePreRequisiteCheck();
		new ScoCheckConflictingSessions();
		new ScoMoveSeminars();
		new CheckActiveSessions();
		new ScoOwnerUpdate();
		new PatchSco();
	}

	/**
	 * The launch field is added with value "true" only when the sco has an icon and the field for
	 * its kind is not already set. A meeting icon outside a seminar gets the meeting field, a
	 * meeting icon in a seminar gets the webinar field, and a virtual classroom icon gets the
	 * training field. Existing values and other icons are left untouched.
	 */
	private static void enableHTMLClientByDefault(Sco s, boolean isSeminar) throws Exception {
		if (!s.contains(Sco.ICON))
			return;
		String icon = s.getString(Sco.ICON);
		if (icon.equals(Sco.ICON_MEETING) && !isSeminar && !s.contains(FieldName.AF_MEETING_HTML_LAUNCH_NOTALLOWED))
			addHTMLEnableRow(s, FieldName.AF_MEETING_HTML_LAUNCH_NOTALLOWED);
		else if (icon.equals(Sco.ICON_MEETING) && isSeminar
				&& !s.contains(FieldName.AF_WEBINAR_HTML_LAUNCH_NOTALLOWED))
			addHTMLEnableRow(s, FieldName.AF_WEBINAR_HTML_LAUNCH_NOTALLOWED);
		else if (icon.equals(Sco.ICON_VIRTUAL_CLASSROOM)
				&& !s.contains(FieldName.AF_TRAINING_HTML_LAUNCH_NOTALLOWED))
			addHTMLEnableRow(s, FieldName.AF_TRAINING_HTML_LAUNCH_NOTALLOWED);
	}

	/**
	 * Appends a name/value row to the sco's pivot rows and reinstalls them through setPivot, keyed
	 * by name and value. Only the in-memory Sco changes; nothing is written to the database here.
	 */
	private static void addHTMLEnableRow(Sco s, String fieldName) throws Exception {
		Rows pivotRows = s.getPivot();
		List<Row> rowlist = pivotRows.toList();
		Row htmlRow = Row.emptyRow();
		htmlRow.set("value", "true");
		htmlRow.set("name", fieldName);
		rowlist.add(htmlRow);
		pivotRows = Rows.getRows(rowlist);
		s.setPivot(pivotRows, "name", "value");
	}

	/**
	 * Index into a navigation path, used by getSeminarParentLicense to pick the license row.
	 */
	public static final int SCO_NAV_SEMINAR_LICENSES_DEPTH = 1;

	/**
	 * Reads the navigation path of the sco's folder. When the path has more than one row, the id
	 * of the row at index 1 is returned; otherwise the folder id itself is returned. For example,
	 * three rows yield the second row's id and a single row yields folder-id unchanged. Callers
	 * pass a fetched seminar, a Sco holding only folder-id, or the request itself.
	 */
	private static Id getSeminarParentLicense(Context ctx, Row sco) throws Exception {
		Rows navRows = ScoDAL.getScoNav(ctx, sco.getId(Sco.FOLDER_ID));
		if (navRows.rowCount() > SCO_NAV_SEMINAR_LICENSES_DEPTH) {
			return navRows.toList().get(SCO_NAV_SEMINAR_LICENSES_DEPTH).getId(Sco.ID);
		} else {
			return sco.getId(Sco.FOLDER_ID);
		}
	}

    /**
     * Action seminar-info. For a seminar id it reports the quota, license, named webinar
     * ownership, reuse-in-events, event-content and telephony details. A sco that is not a seminar
     * gets a row with is-seminar "false", and a missing or empty id adds nothing at all.
     */
    private static class SeminarInfo extends ActionHandler
    {
        @Override
        public String getName() {
            return "seminar-info";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 1L;
        }
        @Override
        public String getModuleId() {
            return "SCO";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                // a null or empty id needs no processing; nothing is added to the response
                if( (req.getString(Sco.ID)!=null) && !req.getString(Sco.ID).isEmpty() ) {
                    Row seminarInfo = Row.emptyRow();
                    seminarInfo.set("is-seminar", "false");
                    // The VIEW check and all quota details apply only to seminars. Other scos are
                    // answered without any permission check.
                    if (QuotaManager.isSeminar(ctx, req.getId(Sco.ID)))
                    {
                        ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
                        Row quota = null;
                        // Every exception inside this block is logged and swallowed except the
                        // access denial, which is rethrown. A missing quota therefore leaves
                        // is-seminar "false" while the row is still returned.
                        try
                        {
                            quota = QuotaManager.getSeminarQuota(ctx, req.getId(Sco.ID),AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                            seminarInfo.set("quota", quota.getLong(AclQuota.LIMIT));
                            seminarInfo.set("is-seminar", "true");
                            seminarInfo.set("quota-id", quota.getString(AclQuota.QUOTA_ID));
                            seminarInfo.set("license-id",quota.getId(AclQuota.ID));

                            // named webinar validation - START
                            if(quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)){
                                Id mylicenseid = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
                                // check for the ownership of the webinar
                                boolean isOwner = false;
                                // Ownership compares the database id of the user's webinar license
                                // with the quota's acl id, and a null license counts as not owned.
                                // A non-owner must then pass hasWebinarAccessPermission or is
                                // denied.
                                if(mylicenseid != null && (mylicenseid.getDatabaseId() == quota.getId(AclQuota.ID).getDatabaseId())){
                                    seminarInfo.set("is-my-webinar", "true");
                                    isOwner = true;
                                }else{
                                    seminarInfo.set("is-my-webinar", "false");
                                }
                                // check for webinar access permission
                                if(!isOwner && !hasWebinarAccessPermission(ctx, req.getId(Sco.ID)) ){
                                    throw new StatusException.NoAccess.Denied();
                                }
                            }
                            // named webinar validation - END

                            long quotaDefaultDisplay = ConfigProperty.quotaValueSemLicenseViolationThreshold;
                            // The displayed default is the smaller of the quota limit and the
                            // violation threshold. With a threshold of 100, a limit of 50 shows 50
                            // and a limit of 500 shows 100.
                            if (quota.getLong(AclQuota.LIMIT) < ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                                quotaDefaultDisplay = quota.getLong(AclQuota.LIMIT);
                            }
                            seminarInfo.set("quota-value-outside-scheduled-time", ConfigProperty.quotaValueOutsideScheduledTime);
                            // default value of quota shown in the seminar edit UI
                            seminarInfo.set("quota-default-display", quotaDefaultDisplay);
                            seminarInfo.set("quota-value-sem-license-violation-threshold", ConfigProperty.quotaValueSemLicenseViolationThreshold);

                            long expSeminarLoad = 0;
                            try {
                                // The expected load is read from the seminar's
                                // AF_SEMINAR_EXPECTED_LOAD field. A missing or non-numeric value
                                // falls back to the quota limit, so a 500-seat license without the
                                // field counts as 500.
                                String semLoad =  AclManager.getAclFieldValue(ctx,req.getId(Sco.ID),FieldName.AF_SEMINAR_EXPECTED_LOAD);
                                expSeminarLoad = Integer.parseInt(semLoad);
                            }catch(Exception e){
                                expSeminarLoad = quota.getLong(AclQuota.LIMIT);
                            }
                            // unless reUseSeminarsInEvents is enabled, seminars whose expected load
                            // exceeds the violation threshold cannot be reused in events
                            if(!ConfigProperty.reUseSeminarsInEvents && expSeminarLoad > ConfigProperty.quotaValueSemLicenseViolationThreshold){
                                seminarInfo.set("is-re-use-seminars-in-events", "false");
                            }else{
                                seminarInfo.set("is-re-use-seminars-in-events", "true");
                            }
                            if(EventManager.isEventContent(ctx,req.getId(Sco.ID))) {
                                seminarInfo.set("is-event-content", "true");
                            }else {
                                seminarInfo.set("is-event-content", "false");
                            }
                            // when called for edit or info, the seminar is reported as outside the buffer zone
                            if ( req.contains("caller") && (req.getString("caller").equals("edit") || req.getString("caller").equals("info")) ) {
                               Id eventSco = null;
                               if ( req.contains("event-sco-id") )
                                  eventSco = req.getId("event-sco-id");
                               seminarInfo.set("is-in-buffer-zone", "false");
                            }

                            // The sco is fetched again with its acl fields so the telephony check
                            // can read telephony-profile.
                            Sco scoId = new Sco(req.getId(Sco.ID));
                            Row s = ctx.fetch( scoId );
                            Sco sco = new Sco( ctx, s );
                            //if sco has telephony profile bound to it.
                            if(sco.contains("telephony-profile") && req.contains("list-profile-details") && req.getBoolean("list-profile-details")) {
                                Id profileId = sco.getId("telephony-profile");
                                Id accountId = sco.getId(Sco.ACCOUNT_ID);
                                if(profileId!=null) {
                                    ActionRequest profileInfoReq = new ActionRequest(new HashMap(), ctx);
                                    profileInfoReq.set(TeleUserProfile.PROFILE_ID, profileId);
                                    seminarInfo.set("telephony-profile", profileId.getDatabaseId());
                                    profileInfoReq.set("list-provider-details", true);
                                    TelephonyManager.addProfileDetails(ctx, profileId, accountId, profileInfoReq, resp);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            logger.info("some exception was thrown " + e.getMessage());
                            // named webinar validation: the permission failure is passed on
                            if(e instanceof StatusException.NoAccess.Denied){
                                throw new StatusException.NoAccess.Denied();
                            }
                        }
                    }
                    resp.add("seminar", seminarInfo);
                }
            }
        }
    }

    private static class LargeSeminarSessionInfo extends ActionHandler
    {
        @Override
        public String getName() {
            return "large-seminar-session-info";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 5L;
        }
        @Override
        public String getModuleId() {
            return "SCO";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Provide the user the earliest possible time to schedule a large seminar session.
            // With a schedule buffer configured, the start is moved forward by the buffer and,
            // if it does not fall on a quarter hour, by 15 more minutes.
            Row row = Row.emptyRow();
            // The flag is returned along with the start time so the client knows whether the
            // buffer rule is in force.
            row.set("license-quota-based-session-type", ConfigProperty.licenseQuotaBasedSessionType);

            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(ctx.getDate());

            Calendar largeSeminarSessionStartDate = Calendar.getInstance();
            Long currentDateMs = currentDate.getTimeInMillis();
            Long additionalMinutesInMs = new Long(15*60*1000);

            // default to the current time
            largeSeminarSessionStartDate.setTimeInMillis(currentDateMs);

            if (ConfigProperty.licenseQuotaBasedSessionType && ConfigProperty.largeSeminarScheduleBuffer > 0){
                Long largeSeminarScheduleBufferMs = new Long(ConfigProperty.largeSeminarScheduleBuffer*60*1000);
                largeSeminarSessionStartDate.setTimeInMillis(currentDateMs+largeSeminarScheduleBufferMs);

                int largeSeminarSessionStartDateMinutes = largeSeminarSessionStartDate.get(Calendar.MINUTE);

                // Example with a 60-minute buffer: at 10:07 the start becomes 11:07, and since
                // minute 7 is not a quarter it moves 15 minutes on to 11:22. A computed 11:15
                // stays as it is. Seconds are not cleared, and the minute is read in the JVM's
                // default zone.
                if (largeSeminarSessionStartDateMinutes !=0 && largeSeminarSessionStartDateMinutes !=15 && largeSeminarSessionStartDateMinutes !=30 && largeSeminarSessionStartDateMinutes !=45) {
                    largeSeminarSessionStartDate.setTimeInMillis(largeSeminarSessionStartDate.getTimeInMillis() + additionalMinutesInMs);
                }
            }
            // The time is returned as ISO 8601 in the context time zone, under a key whose exact
            // spelling is part of the response.
            row.set("large-semminar-session-start-time", Row.toISO8601(largeSeminarSessionStartDate.getTimeInMillis(), ctx.getTimezone(), true));
            resp.add("large-seminar-session-info", row);
        }

    }

    /**
     * Clean up training catalog shortcut name and self-enroll Acl fields from external shortcut sco if
     * this external shortcut has been removed from any training
     */
    private static void cleanupTCShortcutInfo(Context ctx, Id shortcutId) throws  Exception {

        Row shortcutOwner = null;
        try {
            // The owning acl is the one whose AF_TC_SHORTCUT_SCO_ID field equals the shortcut's
            // database id as a string. NoData means no training catalog entry refers to this
            // shortcut, and nothing changes.
            shortcutOwner = ACLDAL.getAclIdByFieldValueTC(ctx, FieldName.AF_TC_SHORTCUT_SCO_ID, String.valueOf(shortcutId.getDatabaseId()));
        } catch (StatusException.NoData nd) {
            return; // no change to training catalog names or self-enroll entries
        }

        // Clean up AclField table for field=FieldName.AF_TC_SHORTCUT_SCO_ID and value=String.valueOf(shortcutId.getDatabaseId())
        AclField shortcutField = new AclField();
        shortcutField.set(AclField.ID, shortcutOwner.getId(Acl.ID));
        shortcutField.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);

        // The catalog locations of the owner decide the outcome. With none, the shortcut field is
        // deleted and self-enroll is set false. Otherwise the field is pointed at the sco-id of
        // the first location row returned.
        Rows rows = TrainingDAL.getTrainingCatalogLocationsForSco(ctx, shortcutOwner.getId(Acl.ID), null);

        // If the deleted shortcut doesn't reference any catalog id, we
        // can safely remove shortcut row and self-enroll field.
        Iterator<Row> iter = rows.iterator();
        if(!iter.hasNext()) {
            ctx.delete(shortcutField);
            // Also disable self-enroll entry
            AclField afAllowSelfEnrollment = new AclField();
            afAllowSelfEnrollment.set(AclField.ID, shortcutOwner.getId(Acl.ID));
            afAllowSelfEnrollment.set(AclField.FIELD_ID, FieldName.AF_SELF_ENROLL_ENABLED);

            afAllowSelfEnrollment.set(AclField.VALUE, false);
            ctx.update(afAllowSelfEnrollment);
        } else {
            // training catalog still references shortcut; update shortcut to the new sco id
            Row anyRow = iter.next();
            shortcutField.set(AclField.VALUE, anyRow.getString(Sco.ID));
            ctx.update(shortcutField);
        }
    }

    /**
     * Action sco-delete. For the request rows, each distinct sco is checked, its children are
     * deleted, and then the sco itself is disabled and cleaned up. remove-links disables the scos
     * that link to the deleted ones, and purge afterwards removes the collected ids permanently.
     */
    private static class ScoDelete extends ActionHandler
    {
        @Override
        public String getName() {
            return "sco-delete";
        }
        @Override
        public int getUpdate() {
            return 2;
        }
        @Override
        public long getAccess() {
            return 1L;
        }
        @Override
        public String getModuleId() {
            return "SCO";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            boolean purge = req.contains("purge") && req.getBoolean("purge");
            boolean removeLinks = req.contains("remove-links") && req.getBoolean("remove-links");

            // Ids are de-duplicated by their string form, so a repeated row is processed once.
            // deletedIds keeps the processing order for the link and purge passes.
            Set<String> deleted = new HashSet<String>();
            List<Id> deletedIds = new ArrayList<Id>();

            try
            {
                Iterator<Row> i = req.getRows().iterator();
                while (i.hasNext())
                {
                    Sco sco = new Sco(ctx, i.next());
                    Id scoId = sco.getId(Sco.ID);
                    if (!deleted.add(sco.getString(Sco.ID)))
                        continue;

                    deletedIds.add(scoId);
                    Row scoInfo = ctx.fetch(new Sco(scoId));
                    // A meeting's recordings and transcripts get the meeting name stored before
                    // the meeting is deleted.
                    if ( Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE)) )
                        updateRecordingsAndTranscripts(ctx, scoInfo);

                    if ( Sco.TYPE_SEMINAR_SESSION.equals( scoInfo.getString(Sco.TYPE) ) ) {
                        // A running seminar session makes isActiveSession throw, which stops the
                        // whole loop.
                        ScoManager.isActiveSession(ctx, scoInfo);
                    }

                    // DELETE is checked only after the fetch and the meeting and session steps
                    // above. A failure ends the loop, and scos earlier in the request have already
                    // been deleted in this call.
                    ctx.checkPermissions(Context.Perm.DELETE, sco);
                    deleteScoChildren(ctx, sco, false);

                    performScoDeletion(ctx, sco, scoInfo, false);
                }
            }
            catch (StatusException.NoData e)
            {
                // A NoData stops the loop. With purge it is swallowed, so the ids collected before
                // it are still purged; without purge it propagates.
                if (!purge)
                    throw e;
            }

            // Links to each deleted sco are disabled rather than deleted.
            if (removeLinks)
            {
                Iterator<Id> iter = deletedIds.iterator();
                while (iter.hasNext())
                {
                    Id scoId = iter.next();
                    Rows links = ScoDAL.getScoLinks(ctx, scoId);
                    Iterator<Row> linkIter = links.iterator();
                    while (linkIter.hasNext())
                    {
                        Row row = linkIter.next();
                        Sco sco = new Sco(row.getId(Sco.ID));
                        sco.set(Sco.DISABLED, true);
                        ctx.update(sco);
                    }
                }
            }

            if (purge)
            {
                // Now properly purge the content
                Iterator<Id> iter = deletedIds.iterator();
                while (iter.hasNext())
                {
                    Id scoId = iter.next();
                    // Purge requires HOSTED_ADMIN on each id. It removes the children first, then
                    // assets with no other reference, then the sco row and its acl, and logs the
                    // elapsed time in whole seconds.
                    ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, scoId);
                    long startTime = System.currentTimeMillis();
                    purgeScoChildren(ctx, scoId);
                    purgeScoAssets(ctx, scoId);
                    ScoDAL.purgeSco(ctx, scoId);
                    AclManager.purgeAcl(ctx, scoId);
                    logger.info("Purge Sco " + scoId.getDatabaseId() + " has been purged [" + (System.currentTimeMillis()-startTime)/1000 + " sec]");
                }
            }
        }

    }

	// fetches the scheduled seminar load in the given time frame
	public static long getScheduledSeminarsLoad(Context ctx, java.util.Date startdate, java.util.Date enddate, int loadvalue) throws Exception
    {
		//For getting futuristic seminar load from ACLField table based on seminarsession fileter
		return ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
    }

    /**
     * Returns the cluster load and a quota joined by "##", so a load of 350 gives "350##0".
     */
    public static String getScheduledSeminarsLoadWithQuota(Context ctx, java.util.Date startdate, java.util.Date enddate, int loadvalue) throws Exception
    {

        //For getting futuristic seminar load from ACLField table based on seminarsession fileter
        long clusterSeminarLoad = ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
        long clusterSeminarQuota=0;

        return clusterSeminarLoad+"##"+clusterSeminarQuota;
    }

    //For getting futuristic seminars details
    public static Rows getAllSeminars(Context ctx, long account_id, java.util.Date startdate, java.util.Date enddate) throws Exception
    {
        return ScoDAL.getAllSeminarsInTimeframe(ctx, account_id, startdate, enddate);
    }

    //For getting futuristic seminars session details
    public static String getSeminarSessionEventsWithinTimeFrame(Context ctx, java.util.Date startdate, java.util.Date enddate) throws Exception
    {
        // Builds one self-closing session element for each session in the frame, passing account 0
        // and load 0 to the DAL. A first pass fetches each distinct seminar, its license and the
        // license quota once, caching them under the database id as a string; the second pass
        // looks them up to fill the attributes.
        StringBuffer buffer = new StringBuffer();
        Map<String,Row> seminarsMap = new HashMap<String,Row>();
        Map<String,Row> licseminarsMap = new HashMap<String,Row>();
        Map<String,Row> quotaMap = new HashMap<String,Row>();
        Rows sessionrows = ScoDAL.findAllSessionsWithinTimeFrame(ctx, 0L, startdate, enddate, 0, false);
        // populate seminars details
        Iterator iter  = sessionrows.iterator();
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Id seminarId = row.getId("semid");
            if(seminarsMap.get(""+seminarId.getDatabaseId()) == null){
                // fetch seminar details
                Row semrow = ctx.fetch(new Sco(seminarId));
                seminarsMap.put(""+seminarId.getDatabaseId(),semrow);
                long accid = semrow.getLong("account-id");
                String seminarname = semrow.getString("name");

                // fetch licese details
                Id semlicid = semrow.getId("folder-id");
                if(licseminarsMap.get(""+semlicid.getDatabaseId()) == null){
                    Row licrow = ctx.fetch(new Sco(semlicid));
                    licseminarsMap.put(""+semlicid.getDatabaseId(),licrow);

                    // fetch the quota details
                    try {
                        // A license without a concurrent-user quota gets no entry in quotaMap, so
                        // its sessions report quota 0.
                        Row quota = ACLDAL.getQuota(ctx, licrow.getId(Sco.ID),AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        quotaMap.put(""+semlicid.getDatabaseId(),quota);
                    }catch (Exception e) {
                        // ignore exception if no quota if found
                    }

                }
            }
        }

        iter  = sessionrows.iterator();
        while(iter.hasNext()){
            String sessionXML = "";
            Row row = (Row)iter.next();
            long sessionid = row.getLong("sessionid");
            long account =  row.getLong("account-id");
            String sessionname = row.getString("name");
            long semid = row.getLong("semid");
            Row seminarRow = seminarsMap.get(""+semid);
            String seminarname = seminarRow.getString(Sco.NAME);
            Row licRow = licseminarsMap.get(""+seminarRow.getId(Sco.FOLDER_ID).getDatabaseId());
            String licname = licRow.getString(Sco.NAME);
            Row quotaRow = quotaMap.get(""+licRow.getId(Sco.ID).getDatabaseId());
            long quota = (quotaRow != null?quotaRow.getLong(AclQuota.LIMIT):0);

            String type = row.getString("session-type");
            // session-type "5" is reported as seminarsession and "16" as event. Any other value is
            // written out as it came.
            if(type.equalsIgnoreCase("5")) {
                type = "seminarsession";
            }else if(type.equalsIgnoreCase("16")) {
                type = "event";
            }
            long expload = row.getLong("expload");
            java.util.Date sDate = row.getDate("date-begin", ctx.getTimezone());
            String stdate = (sDate != null ? Row.toISO8601(sDate.getTime(), ctx.getTimezone(), true) : "");
            java.util.Date eDate = row.getDate("date-end", ctx.getTimezone());
            String endate = (eDate != null ? Row.toISO8601(eDate.getTime(), ctx.getTimezone(), true) : "");

            // Session, seminar and license names go through escapeSeminarName because they sit
            // inside attribute values.
            sessionXML = "<session "+" sessionid=\""+sessionid+"\" semid=\""+semid+"\" accountid=\""+account+"\" expected-load=\""+expload+"\" name=\""+escapeSeminarName(sessionname)+"\" type=\""+type+"\" startdate=\""+stdate+"\" enddate=\""+endate+"\" seminarname=\""+escapeSeminarName(seminarname)+"\" license=\""+escapeSeminarName(licname)+"\" quota=\""+quota+"\"";
            sessionXML += " />";
            buffer.append(sessionXML);
        }
        return buffer.toString();
    }

    /**
     * Action get-cluster-seminar-load. It requires HOSTED_SUPER_ADMIN on the context account and
     * both dates, then returns ScoDAL's cluster load for that range, passing the license violation
     * threshold as the load value.
     */
    private static class getClusterSeminarLoad extends ActionHandler
    {
        @Override
        public String getName() {
            return "get-cluster-seminar-load";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 1L;
        }
        @Override
        public String getModuleId() {
            return "SCO";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            // check the caller's permission on the account
           ctx.checkPermissions(Context.Perm.HOSTED_SUPER_ADMIN, ctx.getAccount());
            java.util.Date startdate = sco.getDate(Sco.DATE_BEGIN);
            if(startdate==null) {
             // A missing begin or end date is refused before any query runs.
             throw new StatusException.Invalid.NotAllowed(Sco.DATE_BEGIN, 0);
            }
            java.util.Date enddate = sco.getDate(Sco.DATE_END);
            if(enddate==null) {
               throw new StatusException.Invalid.NotAllowed(Sco.DATE_END, 0);
            }
            int loadvalue = ConfigProperty.quotaValueSemLicenseViolationThreshold;
            long ret = ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
            Row row = Row.emptyRow();
            row.set("load", ret);
            resp.add("clusterload", row);
        }

    }
    /**
     * Action validate-seminar-load. It computes the total expected load and only logs a warning
     * when the total exceeds maxConcurrencyAllowedPerCluster. It never throws for capacity and
     * adds nothing to the response.
     */
    private static class validateSeminarLoad extends ActionHandler
    {
        @Override
        public String getName() {
            return "validate-seminar-load";
        }
        @Override
        public int getUpdate() {
            return 1;
        }
        @Override
        public long getAccess() {
            return 1L;
        }
        @Override
        public String getModuleId() {
            return "SCO";
        }
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            java.util.Date startdate = sco.getDate(Sco.DATE_BEGIN);
            java.util.Date enddate = sco.getDate(Sco.DATE_END);
            String strLoad = req.getString(FieldName.AF_SEMINAR_EXPECTED_LOAD);
            int newload = 0;
            try {
                newload = Integer.parseInt(strLoad);
            } catch (Exception e) {
                logger.info("Invalid seminar-expected-load value  "+strLoad+" is passed. use new load value 0 ");
                newload = 0;
            }
            Id scoId = sco.getId(Sco.ID);
            long existingSemLoad =  ScoDAL.getExpectedSeminarLoadForEventSession(ctx,scoId);
            int allowedLoad = ConfigProperty.maxConcurrencyAllowedPerCluster;
            int expectedMeetingLoad = ConfigProperty.expectedMeetingLoad;
            long currentload = 0;
            int loadvalue = ConfigProperty.quotaValueSemLicenseViolationThreshold;
            try {
              currentload = getScheduledSeminarsLoad(ctx, startdate, enddate, loadvalue);
            } catch(Exception e) {
               logger.info("Schedule Seminar load 0 (zero) due to seminar load calculation error = "+e.getMessage());
            }
            // Total = scheduled seminar load + expected meeting load + new load − this sco's
            // existing load. For example, 800 + 200 + 500 − 300 = 1200 warns when 1000 is allowed.
            // A non-numeric new load counts as 0, and a failed load query counts as a current load
            // of 0.
            long totalExpectedLoad = currentload + expectedMeetingLoad + newload - existingSemLoad;
            logger.info("Total expected seminar load calculated based on current load "+currentload+" and expected meeting load "+expectedMeetingLoad+ " is "+totalExpectedLoad);
            if(totalExpectedLoad > allowedLoad ){
              logger.info("WARNING: cluster capacity threshold exceeded; expected number of users exceeding cluster capacity via large serminars only; " +
                    "sco_id="+scoId.getDatabaseId() + "; "+
                    "start_time="+startdate + "; "+
                    "end_time="+enddate+"; "+
                    "num_users="+newload);
           }
        }

    }
/**
 * Action get-all-seminars. For a seminar sco it checks VIEW and returns the account's seminars in
 * the date range as one XML string under seminarxml. For any other sco it only logs an error, and
 * the response stays empty.
 */
private static class getAllSeminars extends ActionHandler
{
    @Override
    public String getName()
    {
        return "get-all-seminars";
    }

    @Override
    public int getUpdate()
    {
        return 1;
    }

    @Override
    public long getAccess()
    {
        return 1L;
    }

    @Override
    public String getModuleId()
    {
        return "SCO";
    }

    @Override
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
    {
        Sco sco = new Sco(req);
        if (ScoDAL.isSeminar(ctx, sco))
        {
            java.util.Date startdate = sco.getDate(Sco.DATE_BEGIN);
            java.util.Date enddate = sco.getDate(Sco.DATE_END);
            ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
            Row seminarRow = ctx.fetch(new Sco(req.getId(Sco.ID)));
            long account_id = seminarRow.getLong(Sco.ACCOUNT_ID);
            String xml = ScoDAL.getAllAccountSeminarsInTimeframe(ctx, account_id, startdate, enddate);
            Row row = Row.emptyRow();
            row.set("seminarxml", xml);
            resp.add("seminars", row);
        }
        else
        {
            logger.error("Invalid Seminar Sco " + req.getId(Sco.ID));
        }

    }

}

    /**
     * Action sco-update, which both creates and updates scos. Many other actions and helpers
     * dispatch it, for example to create folders, meetings and custom content.
     */
    private static class ScoUpdate extends ActionHandler
    {
        public static final String LOG_HEADER = "ScoUpdate";

        @Override
        public String getName()
        {
            return "sco-update";
        }

        @Override
        public int getUpdate()
        {
            return 0;
        }
        public long getAccess()
        {
            return 1L;
        }


        public String getModuleId() { return "SCO"; }


        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception
        {
            // An empty url-path is dropped, so an existing sco keeps its url and a new one gets a
            // generated url.
            if(req.contains(Sco.URL) && req.getString(Sco.URL).equals("")) {
                req.remove(Sco.URL);
            }

            boolean newSco = false;

            Sco sco = new Sco(req);
            // File type, event type and sco-id format are validated before anything is written.
            validateContentFileType(req);

            validateScoIdEventType(req, "ScoUpdate");

            //block renaming of the current resource folder
            blockRenamingCurrResourceFolder(ctx, sco);

            // A request with no id but with a folder id is a create. An ACL row is allocated under
            // the folder first, which needs MODIFY on that folder, and its generated id
            // becomes the sco id. The later fetch of the sco then throws NoData and control goes
            // to the creation branch.
            if(!req.contains(Sco.ID) && req.contains(Sco.FOLDER_ID)) {
                ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.FOLDER_ID));
                Row acl = new Acl();
                acl.set(Acl.PARENT_ID, req.getId(Sco.FOLDER_ID));
                ctx.update(acl);
                sco.set(Sco.ID, acl.getId(Acl.ID));
            }

            // The acl row supplies the parent used for the seminar checks below. For events it is
            // later replaced by the acl of the event's content source.
            Row aclSco = ctx.fetch(new Acl((Id)sco));
            boolean isFolder = false, isContent=false, isMeeting=false, isLookupSchedule=true;
            // The type flags come only from the type sent in the request. set-account-id also
            // counts as a folder, which keeps such requests out of the seminar checks.
            if(sco.contains(Sco.TYPE)) {
                if(sco.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)) {
                    isFolder=true;
                }
                if(sco.getString(Sco.TYPE).equals(Sco.TYPE_CONTENT)) {
                    isContent=true;
                }
                if(sco.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)) {
                    isMeeting=true;
                }
            }
            if(req.contains("set-account-id")) {
                isFolder=true;
            }

            Row eventContentSco = null;
            Row eventPrevContentSco = null;
            boolean isEventContentScoSeminar = false, isEventPrevContentScoSeminar = false;

            // For an event, the content sco is the new source-sco-id when one is given, otherwise
            // the content already linked. With neither, the load checks below are skipped and only
            // logged.
            if (sco.contains(Sco.ID) && EventManager.isEvent(ctx, sco.getId(Sco.ID)))
            {
                try
                {
                    eventPrevContentSco = ctx.fetch(new Sco(EventManager.getEventContent(ctx,  sco.getId(Sco.ID))));
                }
                catch(StatusException.NoData e)
                {
                }

                if (req.contains(Sco.SOURCE_ID))
                {
                    eventContentSco = new Sco(req.getId(Sco.SOURCE_ID));
                }
                else  if(eventPrevContentSco == null )
                {
                    logger.info("unable to retrieve source-sco-id or the selected-content-info yet for this event");
                    logger.info("if a seminar is attached to this event then, its schedule or load is " +
                            "not validated yet for load calculations");
                }
                else
                {
                    eventContentSco = eventPrevContentSco;
                }

                if(eventContentSco != null)
                {
                    aclSco = ctx.fetch(new Acl(eventContentSco.getId(Sco.ID)));
                }
            }

            Row parentSco = null;
            try {
                parentSco = ctx.fetch(new Sco(aclSco.getId(Acl.PARENT_ID)));
            }
            catch(StatusException.NoData e) {
            }
            if(parentSco != null) {
                boolean isTree = Sco.TYPE_TREE.equals(parentSco.getString(Sco.TYPE));

                // Under a seminar license, and not for folders, content or trees, a named webinar
                // license allows a meeting or a user-webinar selection only for the user whose
                // license is that quota's acl or an ancestor of it. NoLogin counts as having no
                // license.
                if(QuotaManager.isSeminar(ctx, parentSco.getId(Sco.ID))
                        && !isFolder && !isContent && !isTree ) {
                    Row quota = QuotaManager.getSeminarQuota(ctx, parentSco.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                    if(quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)) {
                        Id webinarLicense;
                        try {
                            webinarLicense = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
                        }
                        catch (StatusException.NoAccess.NoLogin e) {
                            webinarLicense = null;
                        }
                        if((webinarLicense == null || !isScoEqualOrChild(ctx, webinarLicense, quota.getId(AclQuota.ID))) &&
                                (req.contains("user-webinar-selected") || isMeeting)) {
                            throw new StatusException.NoAccess.Denied();
                        }
                    }

                    // For an event with seminar content, the stored event is changed in memory:
                    // its source becomes the content's acl id, and changed dates are converted
                    // through the given or the event's time zone. It is then checked for conflicts
                    // and load, and the expected load is saved as an acl field on the event.
                    if(eventContentSco != null){
                        Row evtSco = ctx.fetch(sco);
                        evtSco.set(Sco.SOURCE_ID, aclSco.getId(Acl.ID));

                        Date dateBeginBasedOnTz = evtSco.getDate(Sco.DATE_BEGIN);
                        Date dateEndBasedOnTz = evtSco.getDate(Sco.DATE_END);

                        if (req.contains(Sco.DATE_BEGIN) && req.contains(Sco.DATE_END) &&
                                (!req.getDate(Sco.DATE_BEGIN).equals(evtSco.getDate(Sco.DATE_BEGIN)) ||
                                !req.getDate(Sco.DATE_END).equals(evtSco.getDate(Sco.DATE_END))
                                )
                           )
                        {
                            evtSco.set(Sco.DATE_BEGIN, req.getDate(Sco.DATE_BEGIN));
                            evtSco.set(Sco.DATE_END, req.getDate(Sco.DATE_END));

                            TimeZone timeZone = (req.contains("time-zone-id") ? ACLDAL.getTimeZoneByTimeZoneId(ctx,req.getId("time-zone-id"))
                                    : AclManager.getTimeZone(ctx,evtSco.getId(Sco.ID)));

                            dateBeginBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone(ctx,req.getDate(Sco.DATE_BEGIN),timeZone);
                            dateEndBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone(ctx,req.getDate(Sco.DATE_END), timeZone);
                        }

                        long newload = getNewSeminarLoad(ctx, req, parentSco, true);

                        // Large seminars under license-based session types must begin at least
                        // largeSeminarScheduleBuffer minutes from now. With a 60-minute buffer, a
                        // start 45 minutes away is rejected.
                        if (isLargeSeminar(ctx, parentSco.getId(Sco.ID)) )
                        {
                            if(ConfigProperty.licenseQuotaBasedSessionType)
                            {
                                long now = System.currentTimeMillis();
                                String quotaThreshold = Integer.toString(ConfigProperty.quotaValueSemLicenseViolationThreshold);
                                String scheduleBuffer = Integer.toString(ConfigProperty.largeSeminarScheduleBuffer);
                                if (evtSco.getDate(Sco.DATE_BEGIN).getTime() < (now + (ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000))) {
                                    throw new StatusException.Invalid.LargrSessionScheduleError(Sco.DATE_BEGIN, 0, quotaThreshold, scheduleBuffer);
                                }
                            }
                        }

                        checkSessionConflictAndLoad(ctx, evtSco, newload, dateBeginBasedOnTz, dateEndBasedOnTz);

                        AclField af = new AclField();
			            af.set(AclField.ID, sco.getId(Sco.ID));
                        af.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
                        af.set(AclField.VALUE, newload);
                        ctx.update(af);
                    }
                }
            }

            if (!sco.contains(Sco.LANG) && !req.contains(Sco.ID)) {
                //by default initialize the sco with the context's current language
                sco.set(Sco.LANG, ctx.getLanguage());
            }

            // MODIFY on the sco. For a new sco this is the acl just created under the folder,
            // whose folder MODIFY was checked above.
            ctx.checkPermissions(Context.Perm.MODIFY, sco);

            String type = null;
            String icon = null;
            try {
                // The fetch succeeds for an existing sco and takes the update path. For a new sco
                // it throws NoData, and creation happens in the catch below.
                Row scoInfo = ctx.fetch(sco);
                type = scoInfo.getString(Sco.TYPE);
                icon = scoInfo.getString(Sco.ICON);
                if(sco.contains(Sco.NAME)) {
                    sco.set(Sco.NAME, sco.getString(Sco.NAME).trim());
                }
                // The type can't change: a request type that differs from the stored one is
                // rejected as a format error.
                if(req.contains(Sco.TYPE) && !req.getString(Sco.TYPE).equals(type)) {
                    throw new StatusException.Invalid.Format(Sco.TYPE, 0);
                }

                if(type.equals(Sco.TYPE_MEETING) && scoInfo.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM)) {
                    Map map = new HashMap();
                    ActionRequest aReq = new ActionRequest(map, ctx);
                    ctx.dispatch("virtual-classroom-permissions-check", aReq, resp);
                }

                // For non-course content with a source, assets and acl fields are copied from the
                // source. The language is taken from the source only when neither the stored row
                // nor the request has one.
                if (sco.contains(Sco.SOURCE_ID)) {
                    Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                    if (Sco.TYPE_CONTENT.equals(type) && !Sco.ICON_COURSE.equals(icon)) {
                        updateAssets(ctx, new Sco(ctx, sourceSco), sco);
                        AclManager.copyAclFields(ctx, sco.getId(Sco.SOURCE_ID), sco.getId(Sco.ID));
                    }

                    if (scoInfo.getString(Sco.LANG) == null && (!req.contains(Sco.LANG))) {
                        sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));
                    }
                }

                // For an event with a time zone and both dates, the dates are converted while the
                // context runs in GMT, and the original zone is restored after the write. Other
                // scos with a time-zone-id are written under their own zone.
                if(type.equals(Sco.TYPE_EVENT)){
                    if(req.contains(Preferences.TIME_ZONE_ID) && req.contains(Sco.DATE_BEGIN) && req.contains(Sco.DATE_END)) {
                        TimeZone originalTz = ctx.getTimezone();
                        ctx.setTimezone(TimeZone.getTimeZone("GMT"));

                        TimeZone timeZone = ACLDAL.getTimeZoneByTimeZoneId(ctx,req.getId(Preferences.TIME_ZONE_ID));

                        Date dateBeginBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone(ctx,req.getDate(Sco.DATE_BEGIN),timeZone);
                        Date dateEndBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone(ctx,req.getDate(Sco.DATE_END), timeZone);

                        sco.set(Sco.DATE_BEGIN, dateBeginBasedOnTz);
                        sco.set(Sco.DATE_END, dateEndBasedOnTz);

                        ctx.update(sco);

                        ctx.setTimezone(originalTz);
                    }
                    else {
                        ctx.update(sco);
                    }
                }
                else if(req.contains(Preferences.TIME_ZONE_ID)){
                    TimeZone originalTz=ctx.getTimezone();
                    ctx.setTimezone(AclManager.getTimeZone(ctx,sco.getId(Sco.ID)));
                    ctx.update(sco);
                    ctx.setTimezone(originalTz);
                }
                else {
                    ctx.update(sco);
                }
            }
            catch(StatusException.NoData e) {
                // Creation: folder and account come from the acl's parent, the version starts at
                // 0, and the type defaults to content. A missing name becomes empty, except for
                // links.
                newSco = true;
                Row acl = ctx.fetch(new Acl((Id)sco));
                Row parent = ctx.fetch(new Sco(acl.getId(Acl.PARENT_ID)));
                sco.set(Sco.FOLDER_ID, parent.getId(Sco.ID));
                sco.set(Sco.ACCOUNT_ID, parent.getId(Sco.ACCOUNT_ID));
                sco.set(Sco.VERSION, 0L);
                if(!sco.contains(Sco.TYPE)) {
                    sco.set(Sco.TYPE, Sco.TYPE_CONTENT);
                }

                type = sco.getString(Sco.TYPE);
                if(sco.contains(Sco.NAME)) {
                    sco.set(Sco.NAME, sco.getString(Sco.NAME).trim());
                } else if(!Sco.TYPE_LINK.equals(type)) {
                    sco.set(Sco.NAME, "");
                }

                // With copy-source-metadata, the new sco is built by copyOrLink from the source,
                // and an archive link is replaced by the archive it points to first. Content is
                // copied, and any other type becomes a link.
                if (sco.contains(Sco.SOURCE_ID) && req.contains("copy-source-metadata")
                        && req.getBoolean("copy-source-metadata")) {
                    Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                    try {
                        if (Sco.TYPE_LINK.equals(sourceSco.getString(Sco.TYPE)) && Sco.ICON_ARCHIVE.equals(sourceSco.getString(Sco.ICON)))
                        {
                            Row sourceArchiveSco = ctx.fetch(new Sco(sourceSco.getId(Sco.SOURCE_ID)));
                            sourceSco = sourceArchiveSco;
                        }
                    }
                    catch(Exception e1) {}

                    if (req.contains(Sco.DISPLAY_SEQ))
                    {
                        sourceSco.set(Sco.DISPLAY_SEQ, req.getLong(Sco.DISPLAY_SEQ));
                    }

                    boolean incrementName = req.contains("increment-name") && req.getBoolean("increment-name");

                    sco = copyOrLink(ctx,
                            new Sco(ctx, sourceSco),
                            new Acl(acl),
                            Sco.TYPE_CONTENT.equals(type),
                            false,
                            (!req.contains(Sco.ICON)) ? null : req.getString(Sco.ICON), incrementName);
                } else {
                    // Without copy-source-metadata, the icon defaults to the type. A new virtual
                    // classroom runs the permission check, and a named virtual manager without an
                    // owned room there gets it assigned with the named VC license.
                    if(!sco.contains(Sco.ICON)) {
                        sco.set(Sco.ICON, sco.getString(Sco.TYPE));
                    }

                    if(sco.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) && sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM)) {
                        Map map = new HashMap();
                        ActionRequest aReq = new ActionRequest(map, ctx);
                        ctx.dispatch("virtual-classroom-permissions-check", aReq, resp);
                        Id myOwnerId = ScoDAL.getMyScoOwnerPrincipalId(ctx, sco.getId(Sco.FOLDER_ID), sco.getId(Sco.ACCOUNT_ID));

                        if (ctx.isNamedVirtualManager() && myOwnerId == null) {
                            Row licenseSco = ScoDAL.getNamedVCLicenseSco(ctx, sco.getId(Sco.ACCOUNT_ID));

                            //Automatically assign virtual room license to the named virtual manager
                            NamedVCRoom room = new NamedVCRoom();
                            room.set(NamedVCRoom.ID, acl.getId(Acl.ID));
                            room.set(NamedVCRoom.PRINCIPAL_ID, ctx.getUser());
                            room.set(NamedVCRoom.LICENSE_ID, licenseSco.getId(Sco.ID));
                            ctx.update(room);
                        }
                    }

                    if(sco.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)){
                        try{
                            // A folder whose curriculum lookup succeeds may not sit directly
                            // inside another folder. NoData from the lookup means no curriculum is
                            // attached, and the folder is allowed.
                            TrainingManager.fetchCurriculumBySco(ctx,sco);
                            Row parentScoInfo=ctx.fetch(new Sco(sco.getId(Sco.FOLDER_ID)));
                            if(parentScoInfo.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)){
                                throw new StatusException.Invalid.IllegalParent(LearningPath.CURRICULUM_ID, 4);
                            }
                        } catch(StatusException.NoData data){
                        }
                    }
                    // A url that is given is validated and written back into the request; without
                    // one, setURL generates the sco's url.
                    if(req.contains(Sco.URL) && req.getString(Sco.URL).length()>0){
                        req.set(Sco.URL,Sco.validateUrlFragment(req.getString(Sco.URL)));
                    } else {
                        sco.setURL();
                    }

                    // Preferences are copied from the user's own preferences, or from the parent
                    // account's when nobody is logged in, with the requested time zone applied on
                    // top. The sco is then written under its own time zone, and its language
                    // defaults to the preference language.
                    Row accountPreferences = ctx.fetch(new Preferences(ctx.isLoggedIn() ? ctx.getUser() :
                                                                              parent.getId(Sco.ACCOUNT_ID)));
                    Preferences scoPreferences = new Preferences(accountPreferences);
                    scoPreferences.set(Preferences.ID, sco.getId(Sco.ID));

                    if (req.contains(Preferences.TIME_ZONE_ID)){
                        scoPreferences.set(Preferences.TIME_ZONE_ID, req.getId(Preferences.TIME_ZONE_ID));
                    }
                    ctx.update(scoPreferences);

                    TimeZone originalTz = ctx.getTimezone();
                    ctx.setTimezone(AclManager.getTimeZone(ctx, sco.getId(Sco.ID)));

                    if(!req.contains(Sco.LANG)) {
                        sco.set(Sco.LANG, scoPreferences.getString(Preferences.LANG));
                    }

                    ctx.update(sco);

                    ctx.setTimezone(originalTz);

                    icon = sco.getString(Sco.ICON);
                }
            }
            // Events with seminar content may not last longer than maxEventWithSeminarDuration
            // milliseconds. With 14,400,000 (four hours), 09:00 to 14:00 is rejected. Dates not in
            // yyyy-MM-dd'T'HH:mm format skip this check.
            if(EventManager.isEvent(ctx, sco.getId(Sco.ID))
                    && ((req.contains("event-type") && "seminar".equalsIgnoreCase(req.getString("event-type"))
                    || parentSco != null && (isSeminar(ctx, parentSco.getId(Sco.ID)))))){ // durations check
                try
                {
                    if(req.contains(Sco.DATE_BEGIN) && req.contains(Sco.DATE_END)){
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                        Date ds = sdf.parse(req.getString(Sco.DATE_BEGIN));
                        Date de = sdf.parse(req.getString(Sco.DATE_END));
                        if(de.getTime() - ds.getTime() > ConfigProperty.maxEventWithSeminarDuration){
                            throw new StatusException.Invalid.Range(Sco.DATE_BEGIN, 2, Sco.DATE_END, null);
                        }
                    }
                }
                catch (ParseException exception)
                {
                }
            }

            // For courses and course links, resolve the underlying source through any links
            // and copy its assets and fields onto this sco.
            Row courseSourceSco = null;
            boolean isCourse = Sco.TYPE_CONTENT.equals(type) && Sco.ICON_COURSE.equals(icon);
            boolean isCourseLink = Sco.TYPE_LINK.equals(type) && Sco.ICON_COURSE.equals(icon);
            String scoTag = "";
            if (icon != null && sco.contains(Sco.SOURCE_ID) && (isCourse || isCourseLink)) {
                try {
                    scoTag = ctx.fetch(new AclField(sco.getId(Sco.ID), FieldName.AF_SCO_TAG)).getString(AclField.VALUE);
                } catch (Exception e){}

                // The source chain is followed through any number of links to the first sco that
                // is not a link. The tag read above is written back further down when it is
                // non-empty.
                courseSourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));

                while (Sco.TYPE_LINK.equals(courseSourceSco.getString(Sco.TYPE))) {
                    courseSourceSco = ctx.fetch(new Sco(courseSourceSco.getId(Sco.SOURCE_ID)));
                }
                updateAssets(ctx, new Sco(ctx, courseSourceSco), sco);
                AclManager.copyAclFields(ctx, courseSourceSco.getId(Sco.ID), sco.getId(Sco.ID));
            }

            // Source type rules: content needs a content source, or a course whose resolved source
            // is content. A meeting needs a meeting source, and a link may not point to a link.
            // Acl fields are copied unless both sides are virtual classroom meetings.
            if(sco.contains(Sco.SOURCE_ID)){
                Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                String sourceScoType = sourceSco.getString(Sco.TYPE), sourceScoIcon = sourceSco.getString(Sco.ICON);

                if(Sco.TYPE_CONTENT.equals(type) &&
                        !Sco.TYPE_CONTENT.equals(sourceScoType) &&
                        !((isCourse || isCourseLink) && courseSourceSco != null &&
                                Sco.TYPE_CONTENT.equals(courseSourceSco.getString(Sco.TYPE)))) {
                    throw new StatusException.Invalid.Format(Sco.TYPE, 7);
                }

                if(Sco.TYPE_MEETING.equals(type) && !Sco.TYPE_MEETING.equals(sourceScoType)) {
                    throw new StatusException.Invalid.Format(Sco.TYPE, 7);
                }

                if(!Sco.TYPE_MEETING.equals(type) || !Sco.ICON_VIRTUAL_CLASSROOM.equals(icon) || !Sco.ICON_VIRTUAL_CLASSROOM.equals(sourceScoIcon)) {
                    AclManager.copyAclFields(ctx, sco.getId(Sco.SOURCE_ID), sco.getId(Sco.ID));
                }

                if(Sco.TYPE_LINK.equals(type) && Sco.TYPE_LINK.equals(sourceScoType)) {
                    throw new StatusException.Invalid.Format(Sco.TYPE, 7);
                }
            }

            // Update all links for this sco
            if (req.contains("update-links") && req.getBoolean("update-links")) {
                updateLinks(ctx, sco);
            }

            // The update-links flag itself is stored in AF_UPDATE_LINKED_ITEM whenever it is
            // present, whether true or false.
            if (req.contains("update-links"))
            {
                AclField aclField = new AclField(sco.getId(Sco.ID), FieldName.AF_UPDATE_LINKED_ITEM);
                aclField.set(AclField.VALUE, req.getBoolean("update-links"));
                ctx.update(aclField);
            }

            if(Sco.ICON_VIRTUAL_CLASSROOM.equals(icon) && req.contains("suspend-room")){
                AclField aclField = new AclField(sco.getId(Sco.ID), FieldName.AF_SUSPEND_ROOM);
                aclField.set(AclField.VALUE, req.getBoolean("suspend-room"));
                ctx.update(aclField);
            }

            if((isCourse || isCourseLink) && scoTag != null && !scoTag.isEmpty()){
                AclField aclField = new AclField(sco.getId(Sco.ID), FieldName.AF_SCO_TAG);
                aclField.set(AclField.VALUE, scoTag);
                ctx.update(aclField);
            }

            // Only a newly created sco is put in the response, re-fetched with its fields. Updates
            // return no sco.
            if (newSco) {
                Row newScoInfo = ctx.fetch(sco);

                Sco s = new Sco(ctx, newScoInfo);

                if (s.contains(""))
                    ;

                resp.add("sco", s);
            }

            //Update resource folder when curriculum is created/updated
            if(Sco.TYPE_CURRICULUM.equals(type) && req.contains("curriculum-id")){
                ctx.dispatch("resource-folder-update",req,resp);
            }

            // An event that now has both a begin date and a source gets its advance activation
            // scheduled.
            if(Sco.TYPE_EVENT.equals(type)){
                Row evtSco = ctx.fetch(sco);

                if((sco.contains(Sco.DATE_BEGIN) && evtSco.getString(Sco.SOURCE_ID) != null) ||
                        (sco.contains(Sco.SOURCE_ID) && evtSco.getString(Sco.DATE_BEGIN) != null))
                    EventManager.scheduleActivateEventInAdvanceAction(ctx,evtSco);
            }
        }

    // do not allow renaming a folder whose source is a curriculum
    // throws StatusException.Invalid.NotAllowed if action not allowed
    private void blockRenamingCurrResourceFolder(Context ctx, Sco sco) throws Exception {
      Row originalSco = null;
      try {
        // A sco that can't be fetched, such as one being created, is not checked.
        originalSco = ctx.fetch(new Sco(sco.getId(Sco.ID)));
      } catch (Exception e) {
        return;
      }

      if (Sco.TYPE_FOLDER.equals(originalSco.getString(Sco.TYPE)) && sco.contains(Sco.NAME) &&
          !originalSco.getString(Sco.NAME).equals(sco.getString(Sco.NAME))) {
        Row sourceSco = null;
        try {
          sourceSco = ctx.fetch(new Sco(originalSco.getId(Sco.SOURCE_ID)));
        } catch (StatusException.NoData e) {
        }

        if (null != sourceSco
                && Sco.TYPE_CURRICULUM.equals(sourceSco.getString(Sco.TYPE))
                && Sco.TYPE_FOLDER.equals(originalSco.getString(Sco.TYPE)))
          throw new StatusException.Invalid.NotAllowed("name", 0);
      }
    }

    }

  /*
    create or update the sco of a seminar session
    */

  private static class SeminarSessionScoUpdate extends ActionHandler {

    public String getName(){ return "seminar-session-sco-update"; }
    public int getUpdate(){ return 0; }
    public long getAccess(){ return 1L; }
    public String getModuleId() { return "SCO"; }

    /**
     * Action seminar-session-sco-update. It creates or updates a seminar session under the seminar
     * named by source-sco-id. A source that is not a seminar is refused with NotAllowed.
     */
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{

      boolean newSco = false;
      long maxQuota = 0;
      
      // The request is rebuilt from its map for this context before the Sco is read from it.
      req  = new ActionRequest(req.getMap(),ctx);
      Sco sco = new Sco(req);

      Row aclSco = ctx.fetch(new Acl((Id) sco));
      Row parentSco = ctx.fetch(new Sco(aclSco.getId(Acl.PARENT_ID)));


      if (sco.contains(Sco.LANG) == false) {
        if (!req.contains(Sco.ID)) {
          sco.set(Sco.LANG, ctx.getLanguage());
        }
      }
 
      // MODIFY is required on the seminar (the source), not on the session's own parent.
      ctx.checkPermissions(Context.Perm.MODIFY, new Sco(sco.getId(Sco.SOURCE_ID)));

      Date datebegin = null;
      Date dateend = null;


      datebegin = req.getDate(Sco.DATE_BEGIN);
      dateend = req.getDate(Sco.DATE_END);

      // A composite request key made of the field-id name, the expected-load field name and the
      // value name. The large-seminar buffer check below applies only when this key is present.
      String paramRegRequired = AclField.FIELD_ID +
                                "=" + String.valueOf(FieldName.AF_SEMINAR_EXPECTED_LOAD) + "," + AclField.VALUE;

      // large seminars can be scheduled only after the schedule buffer
      if(req.contains(paramRegRequired) && isLargeSeminar(ctx, parentSco.getId(Sco.ID)))
      {
        if(ConfigProperty.licenseQuotaBasedSessionType)
        {
        long ct = System.currentTimeMillis();
        long closeTimeInt = (long) (ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000);

        String lrgSemLimitMessage = Integer.toString(ConfigProperty.quotaValueSemLicenseViolationThreshold);
        String lrgSemBufferSchedule = Integer.toString(ConfigProperty.largeSeminarScheduleBuffer);

        // With a 60-minute buffer, a session starting 30 minutes from now is rejected.
        if(datebegin.getTime() < (ct + closeTimeInt))
          {
            throw new StatusException.Invalid.LargrSessionScheduleError(Sco.DATE_BEGIN, 0, lrgSemLimitMessage, lrgSemBufferSchedule);
          }
        }
      }

      if(sco.contains(Sco.SOURCE_ID) && QuotaManager.isSeminar(ctx,sco.getId(Sco.SOURCE_ID))) {
          Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
        // check seminar quota / load available
        Row quota = null;
        try {
          // A quota failure becomes QuotaExpired when that was the cause, and IllegalParent
          // otherwise.
          quota = QuotaManager.getSeminarQuota(ctx, parentSco.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        } catch(Exception e) {
          logger.info("Unexpected error, no-quota, no-license for this seminar license id: " +
            parentSco.getId(Sco.ID).getDatabaseId() + " " + e.getMessage());
          if (e instanceof StatusException.NoAccess.QuotaExpired) {
             throw new StatusException.NoAccess.QuotaExpired();
          }
          throw new StatusException.Invalid.IllegalParent(Sco.NAME, 0);
        }

        String quotaId =quota.getString(AclQuota.QUOTA_ID);
         if (quotaId.equals(AclQuota.TYPE_NAMED_WEBINAR)) {

            Id webinarLicense = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
            // Sessions under a named webinar quota are allowed only for the owner of that exact
            // license, compared by database id.
            if (webinarLicense == null || webinarLicense.getDatabaseId() != quota.getLong(AclQuota.ID)) {
               // user doesn't own webinar license
                 throw new StatusException.NoAccess.Denied();
            }
         }
        
        maxQuota = quota.getLong(AclQuota.LIMIT);
        // With useQuotaValue false, a missing requested load is capped at the violation threshold
        // instead of the full quota.
        long expSeminarLoad = getNewSeminarLoad(ctx, req, parentSco, false);
        
        checkSessionConflictAndLoad(ctx, sco, expSeminarLoad, datebegin, dateend);
        // Session scos are forced to type seminar session and icon meeting, with folder set to the
        // seminar and account set to the license's account.
        sco.set(Sco.TYPE, Sco.TYPE_SEMINAR_SESSION);
        sco.set(Sco.ICON, Sco.TYPE_MEETING);
        sco.set(Sco.FOLDER_ID,sco.getId(Sco.SOURCE_ID));
        sco.set(Sco.ACCOUNT_ID,parentSco.getId(Sco.ACCOUNT_ID));
 
            if (sco.contains(Sco.NAME)) {
              sco.set(Sco.NAME, sco.getString(Sco.NAME).trim());
            }

            if (req.contains(Sco.LANG) == false) {
                  sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));
              }

            //update the sco directly (do not call dispatch so the resp is not overridden)
            String type = null;
            String icon = null;
           
            try{
                Row scoInfo = ctx.fetch(sco);
                type = scoInfo.getString(Sco.TYPE);
                icon = scoInfo.getString(Sco.ICON);
                
                if(req.contains(Sco.TYPE)){
                    if(req.getString(Sco.TYPE).equals(type) == false){
                        throw new StatusException.Invalid.Format(Sco.TYPE, 0);
                    }
                }
                
                //update under the sco's time zone when one is given
                if(req.contains(Preferences.TIME_ZONE_ID)){
                   TimeZone originalTz = ctx.getTimezone();
                   ctx.setTimezone(AclManager.getTimeZone(ctx, sco.getId(Sco.ID)));
                   ctx.update(sco);
                   ctx.setTimezone(originalTz);
                } else {
                    ctx.update(sco);
                }
            }catch(StatusException.NoData e){
                // Creation path: version 0, a generated url, and preferences copied as in
                // ScoUpdate. When no load was sent, the expected load defaults to min(quota,
                // threshold), so a quota of 500 with a threshold of 100 stores "100".
                newSco = true;
                sco.set(Sco.VERSION, 0L);
                sco.setURL(); //need to set url for sco
                
                Row accountPreferences = ctx.fetch(new Preferences(ctx.isLoggedIn() ? ctx.getUser() : parentSco.getId ( Sco.ACCOUNT_ID )));
                Preferences scoPreferences = new Preferences(accountPreferences);
                scoPreferences.set(Preferences.ID, sco.getId(Sco.ID));
                
                if(req.contains(Preferences.TIME_ZONE_ID)){
                    scoPreferences.set(Preferences.TIME_ZONE_ID, req.getId(Preferences.TIME_ZONE_ID));
                }
                ctx.update(scoPreferences);

                TimeZone originalTz = ctx.getTimezone();
                ctx.setTimezone(AclManager.getTimeZone(ctx, sco.getId(Sco.ID)));
                ctx.update(sco);
                ctx.setTimezone(originalTz);

               String param1 = AclField.FIELD_ID +
                               "=" + String.valueOf(FieldName.AF_SEMINAR_EXPECTED_LOAD) + "," + AclField.VALUE;
               if (!req.contains(param1)) {
                  long expSeminarLoad1 = (maxQuota > ConfigProperty.quotaValueSemLicenseViolationThreshold)?
                                          ConfigProperty.quotaValueSemLicenseViolationThreshold : maxQuota;
                  AclField seminarExpectedLoadField = new AclField();
                  seminarExpectedLoadField.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
                  seminarExpectedLoadField.set(AclField.ID, sco.getId(Sco.ID));
                  seminarExpectedLoadField.set(AclField.VALUE, "" + expSeminarLoad1);
                  ctx.update(seminarExpectedLoadField);
               }
            }

            if(newSco){
                Row newScoInfo = ctx.fetch(sco);
                Sco s = new Sco(ctx, newScoInfo);
                s.contains("");
                resp.add("sco", s);
            }

      }else{
        throw new StatusException.Invalid.NotAllowed(Sco.SOURCE_ID, 1);
      }
    }
  }
  
  /**
   * set all of sco-links properties with the properties of base-sco
   * Note that this method set the values only for 4 properties (name,description, maxRetries,tag)
   * if you want to set values for other properties, you need to change this method.
   */
  private static void updateLinks (Context ctx, Sco sco) throws Exception{
    // Each link gets the base sco's name, plus description, max retries and tag when the in-memory
    // Sco holds them. A Duplicate error is reported against sco-link.
    Rows links = ScoDAL.getScoLinks(ctx, sco);
    Iterator<Row> iter = links.iterator();
    while (iter.hasNext()){
      try {
        Row row = iter.next();
        Sco editLink = new Sco();
        editLink.set(Sco.ID, row.getId(Sco.ID));
        editLink.set(Sco.NAME,sco.getString(Sco.NAME));
        if (sco.contains(Sco.DESCRIPTION))
          editLink.set(Sco.DESCRIPTION,sco.getString(Sco.DESCRIPTION));
        if (sco.contains(Sco.MAX_RETRIES))
          editLink.set(Sco.MAX_RETRIES,sco.getString(Sco.MAX_RETRIES));
        if (sco.contains(FieldName.AF_SCO_TAG))
          editLink.set(FieldName.AF_SCO_TAG, sco.getString(FieldName.AF_SCO_TAG));
        ctx.update(editLink);
      } catch (StatusException.Invalid.Duplicate e){
        throw new StatusException.Invalid.Duplicate ("sco-link", 0);
      }
    }
  }

  /**
   * Action sco-updates. It dispatches sco-update for each request row and returns the resulting
   * sco ids. With increment-display-seq, rows get display-seq, display-seq+1 and so on in row
   * order, so a start of 5 over three rows gives 5, 6 and 7.
   */
  private static class ScoUpdates extends ActionHandler{
    
    public String getName(){ return "sco-updates"; }
    public int getUpdate(){ return 0; }
    public long getAccess(){ return 5L; }
    public String getModuleId(){ return "SCO"; }
    
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
      List<Row> updatedScos = new ArrayList<Row>();
      boolean incDisplaySeq = req.getBoolean("increment-display-seq");
      long displaySeq = req.getLong(Sco.DISPLAY_SEQ);
      
      Iterator<Row> i = req.getRows().iterator();
      while(i.hasNext()){
        ActionResponse updateResp = new ActionResponse();
        ActionRequest updateReq = new ActionRequest((ActionRequest)i.next());
        if(incDisplaySeq) updateReq.set(Sco.DISPLAY_SEQ, displaySeq++);
        ctx.dispatch("sco-update", updateReq, updateResp);
        // The sco-id is read from the nested response, which ScoUpdate fills only when it created
        // a new sco.
        Map sco = (HashMap)updateResp.getResultMap().get("sco");
        Sco updatedSco = new Sco();
        updatedSco.set(Sco.ID, (String)sco.get("sco-id"));
        updatedScos.add(updatedSco);
      }
      
      Rows scos = Rows.getRows(updatedScos);
      resp.add("scos","sco",scos);
    }
  }
  
  /**
   * Action sco-custom-update. It creates the custom content sco for webappBanner, loginPage or
   * customMeeting in the account-custom shortcut folder and grants the public principal view on
   * it.
   */
  private static class ScoCustomUpdate extends ActionHandler{
    
    public String getName(){ return "sco-custom-update"; }
    public int getUpdate(){ return 0; }
    public long getAccess(){ return 1L; }
    public String getModuleId(){ return "SCO"; }
    
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
      logger.info("sco-custom-update");
      logger.info("account-id=" + req.getId("account-id"));
      logger.info("customization-type=" + req.getString("customization-type"));

      Id accountId = req.getId(Account.ID);
      try {
        // A limited admin without MODIFY on the account passes with CUSTOMIZATION on the context
        // account. Any other failure is rethrown.
        ctx.checkPermissions(Context.Perm.MODIFY,accountId);
      } catch (Exception e) {
        if (ctx.isLimitedAdmin()) {
          //
          // for limited admins check if has access at account level
          //
            ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
        } else {
          throw e;
        }
      }

      try {
        // The action is refused when a customization feature row exists for the account. NoData is
        // the permitted path, and all the work happens in its catch.
        ctx.fetch(new AccountFeature(req.getId("account-id"), AccountFeature.FEATURE_CUSTOMIZATION));
        throw new StatusException.NoAccess.Denied();
      } catch (StatusException.NoData e) {
        //good to go - forbidden if exists

        if (!req.contains("customization-type"))
        {
          throw new StatusException.Invalid.Missing("customization-type", 0);
        }

        //Allowing only 3 customization types
        String customizationType = req.getString("customization-type");
        if (!customizationType.equals("webappBanner")
         && !customizationType.equals("loginPage")
         && !customizationType.equals("customMeeting")) {
          throw new StatusException.Invalid.Format("customization-type", 0);
        }

        ScoShortcut sc = new ScoShortcut();
        sc.set(ScoShortcut.ACL_ID,accountId);
        Rows scRows = ScoDAL.getShortcuts(ctx, null);
        Row scRow=null;

        // Among the shortcuts, the last one of type account-custom is used. When there is none,
        // the request is denied.
        Iterator<Row> iter = scRows.iterator();
        while(iter.hasNext()) {
          Row curRow = iter.next();
          if (curRow.getString(ScoShortcut.TYPE).equals("account-custom")) {
            //account-custom folder
            scRow = curRow;
          }
        }

        if (null == scRow) {
          throw new StatusException.NoAccess.Denied();
        }

        Row sco = null;


        //creating custom folder with new context to escape AclAnt
        Context ctx1 = null;
        // Creation runs in a separate context. Duplicate means the sco already exists and is
        // ignored, and the context is closed either way.
        try {
          ActionResponse updateResp = new ActionResponse();
          ActionRequest updateReq = new ActionRequest(new HashMap(), ctx);
          //first create new sco
          updateReq.set(Sco.URL, customizationType);
          updateReq.set(Sco.FOLDER_ID, scRow.getId(Sco.ID));
          updateReq.set(Sco.TYPE,Sco.TYPE_CONTENT);
          updateReq.set(Sco.ICON,Sco.ICON_LOGOS);
          
          if (customizationType.equals("webappBanner")) {
            updateReq.set(Sco.NAME, "{custom-webapp-banner}");
          } else if (customizationType.equals("loginPage")) {
            updateReq.set(Sco.NAME, "{custom-login-page}");
          } else if (customizationType.equals("customMeeting")) {
            updateReq.set(Sco.NAME, "{custom-meeting}");
          }
          ctx1 = new Context("test-ctx");
          ctx1.dispatch("sco-update",updateReq,updateResp);
        } catch (StatusException.Invalid.Duplicate duplicate) {
        }
        finally{
            if (ctx1 != null){
                ctx1.close();
            }
        }
       
        // The sco is then found by the url "/" + type + "/", for example "/loginPage/", whether it
        // was just created or already existed.
        sco = ScoDAL.getCustomSco(ctx, "/" + customizationType + "/", accountId);

        //grant public view access to the custom content folder
        AclEntry aclEntry = new AclEntry();
        aclEntry.set(AclEntry.ID, sco.getId(Sco.ID));
        aclEntry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
        aclEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);
        ctx.update(aclEntry);

        resp.add("sco", sco);
      }
    }
  }

  /**
   * Get sco tree
   * 
   * Input:
   * <ul>
   * <li>Sco.ID
   * </ul>
   * 
   * Output:
   * <ul>
   * <li>Sco trees
   * </ul>
   */
  private static class ScoNav extends ActionHandler{
    
    public String getName(){ return "sco-nav"; }
    public int getUpdate(){ return 1; }
    public long getAccess(){ return 1L; }
    public String getModuleId(){ return "SCO"; }
    
    /**
     * Action sco-nav. It returns the navigation path and sets override, hide-tabs and hide-buttons
     * rows that switch the UI between the shared and user webinar views.
     */
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
      
      // Returns at once when the response already holds sco-nav, so a second dispatch into the
      // same response adds nothing.
      if(resp.contains("sco-nav")) return;
      
      if(req.contains(Sco.ID)){
        try{
          // A non-numeric sco-id is replaced by 0 rather than failing here.
          req.getLong(Sco.ID);
        }catch(Exception e){
          logger.error("Exception thrown",e);
          req.set(Sco.ID, 0L);
        }
      }

      boolean userFolder = false;
      if(req.contains("user-webinar-selected"))
        userFolder = req.getBoolean("user-webinar-selected");
      Sco sco = new Sco(req);

      //Error Tolerant
      try
      {
        // Errors anywhere in this block are swallowed; the permission check and the navigation
        // lookup below still run.
        Row scoRow = ScoDAL.getScoInfo(ctx, sco);
        String type = scoRow.getString(Sco.TYPE);
        
        boolean isNamedWebinarChild = ScoDAL.isNamedWebinarChild(ctx, sco);
        
        try
        {
           // hide-buttons is added unless the named-webinar quota lookup throws for a folder under
           // a named webinar.
           if(type.equals(Sco.TYPE_FOLDER) && isNamedWebinarChild){
               QuotaManager.getSeminarQuota(ctx, sco, AclQuota.TYPE_NAMED_WEBINAR);
           }
           resp.add("hide-buttons", Row.emptyRow().set("hide-new-seminar-room-button", false));
        }
        catch(Exception e)
        {
            
        }

        // For sessions, meetings, folders or a sizes search, the override row tells whether the
        // sco lies under a named webinar. A named webinar child also switches this call to the
        // user folder view.
        if (!userFolder && (type.equals(Sco.TYPE_SEMINAR_SESSION) || type.equals(Sco.TYPE_MEETING)
                || type.equals(Sco.TYPE_FOLDER) 
                || type.equals(Sco.TYPE_FOLDER) && req.contains("event-select-content") 
                                                && req.getBoolean("event-select-content")
                || req.contains("sizes-search"))) {
            if (isNamedWebinarChild)
            {
                //highlight in tree for user
                userFolder = true;
                resp.add("override", Row.emptyRow().set("user-webinar-selected", true)); // for nav
            }
            else {
                // not in the user webinar just turn off for select event
                resp.add("override", Row.emptyRow().set("user-webinar-selected", false)); // for nav
            }
        }
      }
      catch(Exception e)
      {
         //ignore exception error tolerant code
      }

      if (!userFolder) {
        resp.add("hide-tabs",Row.emptyRow().set("hide-level-2", false)); // for nav
      } else if (req.contains("hide-tabs") && req.getString("hide-tabs").equals("false") && !resp.contains("hide-tabs")) {
        resp.add("hide-tabs", Row.emptyRow().set("hide-level-2", false));
      }
      
      // SEE_IN_LIST is skipped only for training managers who send training=true.
      if(!req.contains("training") || !req.getBoolean("training") || !ctx.isTrainingManager())
        ctx.checkPermissions(Context.Perm.SEE_IN_LIST, sco);

      Rows navs;
      // In the user view the path comes from getEvilScoNav, relative to the tree that ScoDAL
      // returns for type "11". Otherwise the plain navigation path is used.
      if (userFolder )
      {
            Id sharedFolder = ScoDAL.getTreeByType(ctx,"11",
                                              ctx.getAccount()).getId(Tree.ID);
            navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
      } else{
            navs = ScoDAL.getScoNav(ctx, sco);
      }
      
      resp.add("sco-nav","sco",navs);
    
      // source=true adds the path of the sco's source, or the same user-view path again when the
      // user view is active.
      if(req.contains("source") &&  req.getBoolean("source"))
      {
         Rows navs1 = navs;
         navs1.rowCount();
         Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));
         if (userFolder) {
            Id sharedFolder = ScoDAL.getTreeByType(ctx,"11",
                                              ctx.getAccount()).getId(Tree.ID);
            navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
         } else {
            navs = ScoDAL.getScoNav(ctx, scoInfo.getId(Sco.SOURCE_ID));
         }
         navs1 = navs;
         navs1.rowCount();
         resp.add("source-sco-nav","sco",navs);
      }
    }
  }

    private static class SourceScoNav extends ActionHandler{

        public String getName(){ return "source-sco-nav"; }
        public int getUpdate(){ return 1; }
        public long getAccess(){ return 5L; }
        public String getModuleId(){ return "SCO"; }

        /**
         * Action source-sco-nav. It returns the navigation path of the sco's source, in the
         * user-webinar form when the source lies under a named webinar.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{

            Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));
            Id sco = scoInfo.getId(Sco.SOURCE_ID);
            boolean isNamedWebinarChild = ScoDAL.isNamedWebinarChild(ctx, sco);
            Rows navs = null;
            if (isNamedWebinarChild )
            {
                Id sharedFolder = ScoDAL.getTreeByType(ctx,"11",
                                              ctx.getAccount()).getId(Tree.ID);
                navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
            }
            else {
                navs = ScoDAL.getScoNav(ctx, sco);
            }

            navs.rowCount();
            resp.add("source-sco-nav","sco",navs);
        }
    }

	private static class ScoContentsByFilters extends ActionHandler {

		public String getName() {
			return "sco-contents-by-filter";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "SCO";
		}

		/**
		 * Action sco-contents-by-filter. It adjusts the type filters and event-type from the event
		 * category and the content sco, then dispatches sco-contents with the same request and
		 * response.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception {

			String eventCategory = null;
			// A missing event category or content sco leaves the value null, and the category
			// rules below then don't apply.
			try {
				eventCategory = req.getString(EventDetail.EVENT_CATEGORY);
			} catch (StatusException.Invalid e) {
			}

			// get the source sco type based on scoid
			String sourceScoType = null;
			try {
				Id sourceScoId = req.getId("content-sco-id");
				Row sourceSco = ctx.fetch(new Sco(sourceScoId));
				sourceScoType = sourceSco.getString(Sco.ICON);
			} catch (StatusException.Invalid e) {
			} catch (StatusException.NoData e) {
			}

			// On-demand events for a curriculum or course exclude meetings by appending "meeting"
			// to filter-out-type, so [folder] becomes [folder, meeting] and no filter becomes
			// [meeting].
			if (EventDetail.EVENT_TYPE_ONDEMAND.equals(eventCategory) && (Sco.ICON_CURRICULUM.equals(sourceScoType) || Sco.ICON_COURSE.equals(sourceScoType))) {
				// exclude meetings from the list
				String[] filterOutType = req.getMap().get("filter-out-type");
				String[] filterOutTypeNew = null;
				if (filterOutType != null) {
					filterOutTypeNew = new String[filterOutType.length + 1];
					System.arraycopy(filterOutType, 0, filterOutTypeNew, 0,
						filterOutType.length);
					filterOutTypeNew[filterOutType.length] = "meeting";
				} else {
					filterOutTypeNew = new String[]{"meeting"};
				}
				req.getMap().put("filter-out-type", filterOutTypeNew);
			}

			// if event-type is live and the source is a virtual classroom, allow only meetings and folders
			if (EventDetail.EVENT_TYPE_LIVE.equals(eventCategory) && Sco.ICON_VIRTUAL_CLASSROOM.equals(sourceScoType)) {
				String[] filterType = req.getMap().get("filter-type");
				String[] filterTypeNew = null;
				if (filterType != null) {
					// allow meetings and folders in the list from the tree
					filterTypeNew = new String[filterType.length + 2];
					System.arraycopy(filterType, 0, filterTypeNew, 0,
						filterType.length);
					filterTypeNew[filterType.length] = "meeting";
					filterTypeNew[filterType.length + 1] = "folder";
				} else {
					filterTypeNew = new String[]{"meeting", "folder"};
				}
				req.getMap().put("filter-type", filterTypeNew);
			}

			/* Throws exception when scoid is not passed
			 *   or when the scoid is not the id of an event
			 */
			try {
				// A missing content-sco-id throws into the catch. There, event-type is set to
				// seminar when list-sco-id is the shared seminar tree.
				Id scoId = req.getId("content-sco-id");
				if (EventDetail.EVENT_TYPE_LIVE.equals(eventCategory) && Sco.ICON_MEETING.equals(sourceScoType) && ScoDAL.isSeminar(ctx, scoId)) {
					req.set("event-type", "seminar");
					//Check if license is a named webinar license. If so, make sure that the license is active
					Id licenseId = req.getId("sco-id");
					if (ScoDAL.isNamedWebinarLicense(ctx, licenseId)) {
						Row licenseSco = ScoDAL.getScoInfo(ctx, licenseId);
						//If license is disabled, forward to default seminar tree
						if (licenseSco.getString(Sco.DISABLED) != null) {
							req.set("sco-id", ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID));
							ctx.dispatch("sco-nav", req, resp);
						}
					}
				}
			} catch (Exception e) {
				if (req.contains("list-sco-id")) {
					Id listSco = req.getId("list-sco-id");
					Id sharedScoId = ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID);
					if (listSco.getDatabaseId() == sharedScoId.getDatabaseId()) {
						req.set("event-type", "seminar");
					}
				}
			}
			ctx.dispatch("sco-contents", req, resp);
		}
	}

	/**
	 * This static method returns a string representing folderId comparison filters to be
	 * used in the getContents call to get the list of ODR recording associated to this meetingScoId.
	 * @param ctx
	 * @param meetingScoId
	 * @return The folderId comparison filters to be used in the getContents call; return null if there are no
	 * 			ODR recordings associated to this meetingScoId
	 * @throws Exception
	 */
	public static String getFolderFilter(Context ctx, Id meetingScoId) throws Exception {
		// Example: events 101 and 102 sourced from meeting 55 give the csv of their ids from
		// columnToCsvString followed by ",55". No events means null, and callers then pass no
		// folder filter.
		Rows events = EventDAL.getEventsBySourceScoId(ctx, meetingScoId);
		if (events.rowCount() == 0) {
			return null;
		}
		Iterator<Row> iter = events.iterator();
		String folderFilter = DBUtilityQueries.columnToCsvString(iter, Sco.ID);
		folderFilter += "," + meetingScoId.getDatabaseId();
		return folderFilter;
	}

	/**
	 * Action sco-contents. It lists a folder's contents with default sorts, in plain,
	 * training-catalog or seminar-license form.
	 */
	private static class ScoContents extends ActionHandler {

		/**
		 * Request flag that selects the training catalog listing.
		 */
		public String TRAINING_CATALOG = "trainingCatalog";

		public String getName() {
			return "sco-contents";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "SCO";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception {

			Sco sco = new Sco(req);
			// The filter is computed for every call but used only in the default branch, where
			// events sourced from the sco are listed as extra folders.
			String folderFilter = ScoManager.getFolderFilter(ctx, sco);


			// check view.  also, will throw "not found" if id doesn't exist
			boolean topByFiltered = req.contains("top-level") ? req.getBoolean("top-level") : false;
			// top-level=true lets a training manager skip SEE_IN_LIST. Everyone else is checked,
			// and a missing id fails here.
			if (!topByFiltered || !ctx.isTrainingManager()) {
				ctx.checkPermissions(Context.Perm.SEE_IN_LIST,
					sco);
			}

            /*
            * Add the /my-training-templates shortcut
            * if it doesn't already exist (the user needs permission to create the shortcut)
            */
			if (req.contains("training") && req.getBoolean("training") &&
				req.contains("my-training-update") && req.getBoolean("my-training-update")) {
				// The shortcut is created under the user's my-courses shortcut only when the
				// response lacks it and ScoDAL can't find it, and MODIFY on my-courses is needed
				// for that. Without a my-courses shortcut nothing is created.
				boolean myTrainingTemplates = false;

				if (resp.contains("shortcuts")) {
					Object[] shortcuts = ((Object[]) resp.getResultMap().get("shortcuts"));

					for (Object m : shortcuts) {
						String treeType = (String) ((Map) m).get(Tree.TYPE);
						if (treeType.equals(Tree.TYPE_MY_TRAINING_TEMPLATES)) {
							myTrainingTemplates = true;
						}
					}
				}

				if (!myTrainingTemplates) {

					try {
						Row myTrainingInfo = ScoDAL.getShortcutByType(ctx, ctx.getUser(),
							Tree.TYPE_MY_COURSES);

						try {
							ScoDAL.getShortcutByType(ctx, ctx.getUser(),
								Tree.TYPE_MY_TRAINING_TEMPLATES);
						} catch (StatusException.NoData e2) {
							// access check for creating the sco
							ctx.checkPermissions(Context.Perm.MODIFY,
								myTrainingInfo.getId(Sco.ID));
							// create the shortcut
							PrincipalManager.createShortcut(ctx, myTrainingInfo.getId(Sco.ID),
								ctx.getUser(), "{tree-type-my-training-templates}",
								Tree.TYPE_MY_TRAINING_TEMPLATES);
						}
					} catch (StatusException.NoData e) {
						// no my-courses shortcut, nothing to add
					}
				}

			}

			// ignore-sort removes every parameter starting with "sort" before the defaults below
			// are set.
			if (req.contains("ignore-sort") && req.getBoolean("ignore-sort")) {
				Iterator<String> paramIter = req.getResultMap().keySet().iterator();

				while (paramIter.hasNext()) {
					String paramName = paramIter.next();
					if (paramName.startsWith("sort")) {
						req.remove(paramName);
					}
				}
			}

			// Folders sort first; name ascending is added only when the caller did not sort by
			// name.
			req.set("sort0-is-folder", "desc");
			if (!req.contains("sort-name")) {
				req.set("sort9-name", "asc");
			}
			boolean counters = req.contains("counters") ? req.getBoolean("counters") : false;
			boolean sourceName = req.contains("source-name") ? req.getBoolean("source-name") : false;
			boolean edited = req.contains("edit-info") ? req.getBoolean("edit-info") : false;

			// "caller=move" asks for the full content listing
			boolean isFullContentListing = false;
			if (req.contains("caller") && req.getString("caller").equals("move")) {
				isFullContentListing = true;
			}

			// A seminar session recording listing is limited to that session's begin and end
			// dates, except for a move listing.
			if (!isFullContentListing && req.contains("seminar-session-recording")) {
				Id semSessionScoId = req.getId("seminar-session-id");
				Sco semSessionSco = new Sco(semSessionScoId);
				Row semSessionSco_row = ctx.fetch(semSessionSco);
				Date beginDate = semSessionSco_row.getDate(Sco.DATE_BEGIN);
				req.set("filter-gte-date-begin", beginDate);
				Date endDate = semSessionSco_row.getDate(Sco.DATE_END);
				req.set("filter-lte-date-end", endDate);
			}

			if (req.contains("ignoreFramework") && req.getBoolean("ignoreFramework")) {
				resp.add("scos", "sco", ScoDAL.getFolderContents(ctx, sco, null, new Filter(req), counters, sourceName, edited));
			} else if (req.contains(TRAINING_CATALOG) && req.getBoolean(TRAINING_CATALOG)) {
				resp.add("scos", "sco", TrainingDAL.getTrainingCatalogContents(ctx, sco, new Filter(req)));
			} else {
				Rows rows;
				// For a seminar listing, all licenses are kept when the sco is the user's webinar
				// license or lies under it. Otherwise only licenses whose quota kind matches
				// user-webinar-selected are kept: named webinar for true, any other kind for
				// false. Licenses whose quota can't be read are dropped.
				if ((req.contains("event-type") && req.getString("event-type").equals("seminar")) ||
					(req.contains("meeting-seminar-move") && req.getBoolean("meeting-seminar-move"))) {

					// Get licenses
					Id myWebinarId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
					Rows licenses = ScoDAL.getContents(ctx, sco, null, new Filter(req), counters, sourceName, edited, true);

					// filter licenses
					if (myWebinarId != null && ScoManager.isScoEqualOrChild(ctx, myWebinarId, sco)) {
						rows = licenses;
					} else {
						LinkedList<Row> dest = new LinkedList<Row>();
						Iterator<Row> iter = licenses.iterator();
						boolean userSeminar = req.contains("user-webinar-selected") ? req.getBoolean("user-webinar-selected") : false;
						// All named webinar licenses will appear in user webinar selected panel
						// Limited Admins need to have co-host+ on parent user to be able to view named webinar quota info under their user
						if (userSeminar) {
							if (ctx.isLimitedAdmin()) {
								ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx.getUser());
							} else {// other users are checked against the account
								ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
							}
						}
						while (iter.hasNext()) {
							Row destRow = iter.next();
							try {
								Row quota = QuotaManager.getSeminarQuota(ctx, destRow.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
								if (userSeminar == quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR))
									dest.add(destRow);
							} catch (Exception e) {
								//skip adding unknown quota seminars
							}
						}
						rows = Rows.getRows(dest);
					}
				} else {
				rows = ScoDAL.getContents(ctx, sco, folderFilter,
					new Filter(req), counters, sourceName, edited, true);
				// Modify the row type of the default training catalog to folder so it shows the folder icon.
				if (req.contains("top-level") && req.getBoolean("top-level")) {
					Rows trees = AccountDAL.listAccountTrees(ctx, sco.getId(Sco.ID), Tree.TYPE_TRAINING_CATALOG);
					// The first row of the account's training catalog trees is taken as the
					// default catalog, and its row in the listing is shown as a folder.
					String defaultTrainingFolderId = trees.getRow().getString(Tree.ID);
					for (Iterator<Row> rowIter = rows.iterator(); rowIter.hasNext();) {
						Row row1 = rowIter.next();
						if (row1.getString(Sco.ID).equals(defaultTrainingFolderId)) {
							row1.set(Sco.TYPE, Sco.TYPE_FOLDER);
							break;
						}
					}
				}
				}
				resp.add("scos", "sco", rows);
			}
		}
	}

	/**
	 * This is a specialized version of list that filters based on sco-info
	 * method that fetchs information to prepare for adding the seminar license dialog.
	 * If the passed-in datatype is a tree, then this is valid for either my content tree or a
	 * seminar tree. If the passed-in datatype is a seminar, then it's fetching data for
	 * the seminar properties dialog.
	 */
	private static class ScoSeminarLicensesList extends ActionHandler {

		/**
		 * Paging applied after permission filtering. filter-rows and filter-start are removed from
		 * the request so the DAL returns every row, and negative values become 0.
		 */
		private static class Filterator {

			private int filterRows = Integer.MAX_VALUE;
			private int filterStart = 0;

			private Filterator(ActionRequest req)
				throws StatusException.Invalid {
				if (req.contains("filter-rows")) {
					filterRows = (int) req.getLong("filter-rows");
					if (filterRows < 0)
						filterRows = 0;
					req.remove("filter-rows");
				}
				if (req.contains("filter-start")) {
					filterStart = (int) req.getLong("filter-start");
					if (filterStart < 0)
						filterStart = 0;
					req.remove("filter-start");
				}
			}

			/**
			 * @return true if you can add this one to the result.
			 * Do not call again until you check for isDone().
			 */
			public boolean filter() {
				// Example: start 2 and rows 3 reject the first two qualifying rows, accept the
				// next three, and then isDone turns true.
				if (filterStart == 0) {
					filterRows--;
					return true;
				} else {
					filterStart--;
					return false;
				}
			}

			public boolean isDone() {
				return filterRows <= 0;
			}

			public static Filterator cleanRequestAndCreateFilterator(ActionRequest req)
				throws StatusException.Invalid {
				return (new Filterator(req));
			}
		}

		public String getName() {
			return "sco-seminar-licenses-list";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "SCO";
		}

		/**
		 * Action sco-seminar-licenses-list. It returns the license of one seminar, or the licenses
		 * under a seminar sco that the caller may see, each with quota details.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception {
			Sco sco = new Sco(req);
			boolean checkHostPerms = false;

			ActionResponse.Response userWebinarSelected = null;
			if (!req.contains("sort-name")) {
				req.set("sort9-name", "asc");
			}
            try {
                // An override row added earlier in the same response, for example by sco-nav, is
                // read here; its absence throws and is ignored.
                userWebinarSelected = resp.getResponse("override");
            } catch (Exception e) {
            }
            // Flow will direct user to seminar icons panel unless user specifies instructions to
			// list only user webinar seminars from sco-nav
			// If user has chosen the user-webinar-selected tab (UI has explicitly told us to override the no-seminar-sco-id
			//   configuration for user-webinar-selected  ), redirect flow to webinar-user-list if the flow didn't direct them there
			//   from the call above.
			if (!(req.contains("seminar-sco-id")) &&
				((req.contains("user-webinar-selected") && req.getBoolean("user-webinar-selected")) ||
					(userWebinarSelected != null && resp.getResponse("override").toString().startsWith("user-webinar-selected=true")))) {
				// The user webinar view is answered by webinar-user-list instead, with the flag
				// set in the request.
				req.set("user-webinar-selected", true);

				ctx.dispatch("webinar-user-list", req, resp);
				return;
			}
			req.set("sort0-is-folder", "desc");
			// With seminar-sco-id, only that seminar's parent license is returned. A quota error
			// marks it expired and blanks the quota fields.
			if (req.contains("seminar-sco-id")) {
				LinkedList<Row> dest = new LinkedList<Row>();
				// This block will return only the licenses that make up this particular seminar
				// (namely, the license associated with the seminar's folders)
				Row seminar = ctx.fetch(new Sco(req.getId("seminar-sco-id")));
				Row lic = ScoDAL.getScoInfo(ctx, new Sco(ScoManager.getSeminarParentLicense(ctx, seminar)));
				Row license = Row.copyRow(lic);
				try {
					Row quota = QuotaManager.getSeminarQuota(ctx, lic.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
					license.set("quota", quota.getLong(AclQuota.LIMIT));
					license.set("is-expired", "false");
					license.set("begindate", quota.getDate(AclQuota.DATE_BEGIN));
					license.set("enddate", quota.getDate(AclQuota.DATE_END));
					license.set("quota-id", quota.getString(AclQuota.QUOTA_ID));
					license.set(AclQuota.ID, quota.getId(AclQuota.ID));
				} catch (Exception e) {
					license.set("quota", "");
					license.set("is-expired", "true");
					license.set("begindate", "");
					license.set("enddate", "");
					license.set("quota-id", "");
					license.set(AclQuota.ID, "");
				}
				dest.add(license);
				resp.add("seminar-licenses", "sco", dest);
				return;
			}

			if (req.contains("check-host-perm")) {
				checkHostPerms = req.getBoolean("check-host-perm");
			}
			Id seminarId = req.contains("seminar-sco-id") ? req.getId("seminar-sco-id") : null;
			Row seminar = null;
			if (seminarId != null) {
				seminar = ctx.fetch(new Sco(seminarId));
			}
			Map<String, Row> licenseMap = new HashMap<String, Row>();
			// Only a seminar sco is listed; for anything else no seminar-licenses entry is added.
			if (ScoManager.isSeminar(ctx, sco.getId(Sco.ID))) {
				Filterator filterator = Filterator.cleanRequestAndCreateFilterator(req);
				// Get licenses
				Rows licenses = ScoDAL.getContents(ctx, sco, null, new Filter(req), false, false, false, true);

				// filter licenses
				LinkedList<Row> dest = new LinkedList<Row>();
				Iterator<Row> iter = licenses.iterator();
				// The loop stops once the page is full, so later rows are not even
				// permission-checked.
				while (iter.hasNext() && !(filterator.isDone())) {
					boolean isHostInSeminars = true;
					Row destRow = iter.next();
					// Without VIEW, a license is kept only when check-host-perm is set and the
					// user hosts a meeting under it.
					try {
						ctx.checkPermissions(Context.Perm.VIEW,
							destRow.getId(Sco.ID));
					} catch (Exception t) {
						//non-manager
						if (checkHostPerms) {
							isHostInSeminars = ScoDAL.isUserMeetingHostUnderLicense(ctx, destRow.getId(Sco.ID));
						} else {
							continue; //If not checking host permissions, skip this license
						}
					}
					if (isHostInSeminars) {
						Row license = Row.copyRow(destRow);
						Id quotaid = null;
						try {
							Row quota = QuotaManager.getSeminarQuota(ctx, destRow.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
							quotaid = quota.getId(AclQuota.ID);
							license.set("quota", quota.getLong(AclQuota.LIMIT));
							license.set("is-expired", "false");
							license.set("begindate", quota.getDate(AclQuota.DATE_BEGIN));
							license.set("enddate", quota.getDate(AclQuota.DATE_END));
							license.set("quota-id", quota.getString(AclQuota.QUOTA_ID));
							license.set(AclQuota.ID, quota.getId(AclQuota.ID));
						} catch (Exception e) {
							license.set("quota", "");
							license.set("is-expired", "true");
							license.set("begindate", "");
							license.set("enddate", "");
							license.set("quota-id", "");
							license.set(AclQuota.ID, "");
						}
						// A quota id is remembered once a license that is not a folder carries it.
						// After that, rows with the same quota id take this branch only when
						// is-folder is "0". Active shared licenses are listed, while named webinar
						// or expired ones are listed only when they are the given seminar's
						// folder. Expired rows not taking this branch are listed unless they are
						// named webinar licenses, and rows without a readable quota never are.
						boolean isSharedSeminar = false;
						if (quotaid == null) {
							// We will not allow the license to be added to the list if we cannot ascertain what type of quota is associated with it
						} else if (licenseMap.get("" + quotaid.getDatabaseId()) == null || license.getString("is-folder").equals("0")) {
							//choose to add folders, so that we always add the direct license parent.
							if (!license.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR) &&
								!license.getBoolean("is-expired")) {
								isSharedSeminar = true;
							} else {
								// A named webinar or expired license is still listed when it matches
								// the folder of the given seminar.
								if (seminar != null && seminar.getId(Sco.FOLDER_ID).getDatabaseId() == license.getId(AclQuota.ID).getDatabaseId()) {
									isSharedSeminar = true;
								}
							}
							if (!license.getString(Sco.ICON).equals(Sco.ICON_FOLDER)) {
								// We do not want to add "subfolders" of this license to the result
								licenseMap.put("" + quotaid.getDatabaseId(), license);
							}
						} else if (license.getBoolean("is-expired") &&
							!ScoDAL.isNamedWebinarLicense(ctx, license.getId(Sco.ID))) {
							// Expired shared license seminars are listed too.
							isSharedSeminar = true;
						}
						// filter() is called only for qualifying rows, so filter-start skips
						// qualifying rows and not raw rows.
						if (isSharedSeminar && filterator.filter()) {
							dest.add(license);

						}
					}
				}
				resp.add("seminar-licenses", "sco", dest);
			}
		}
	}

	/**
	 * Sessions listing for seminar/seminar session
	 */
	private static class ScoSeminarSessionsList extends ActionHandler {
		@Override
		public String getName() {
			return "sco-seminar-sessions-list";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() { return "SCO"; }

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			long startApiTimer = System.currentTimeMillis();

			// Configure the query
			Sco sco = new Sco(req);

			LinkedList<Row> dest = new LinkedList<Row>();

			Row scoRow = ctx.fetch(sco);

			boolean isSeminar = isSeminar(ctx, sco.getId(Sco.ID));
			String type = scoRow.getString(Sco.TYPE);

			Row sessionkind = Row.emptyRow();

			Row fetchedRow;
			Date dateBegin=null, dateEnd=null;
			// For return to the user
			Date dateBeginReturn=null, dateEndReturn=null;
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat DATE_FORMAT_RETURN = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// Need to copy request because otherwise the req
			// gets updated with this date filter thing
			ActionRequest nreq = new ActionRequest(req);
			// Without given dates, only events from 30 days before
			// to 30 days after the current date are taken.
			if (req.contains("cal-date-start")) {
				dateBegin = nreq.getDate("cal-date-start");
				// String to return to the user back
				dateBeginReturn = DATE_FORMAT_RETURN.parse(nreq.getString("cal-date-start"));
			}
			else {
				// Without cal-date-start, the window starts 30 days before now, so on 1 April it
				// starts 2 March. Without cal-date-end, it ends 30 days after now.
				dateBegin = new Date();
				cal.setTime(dateBegin);
				cal.setTimeZone(ctx.getTimezone());
				cal.add(Calendar.DATE,-30);
				dateBeginReturn = cal.getTime();
				dateBegin = cal.getTime();
				nreq.set("date-start", dateBegin);
			}

			if (req.contains("cal-date-end")) {
				dateEnd = nreq.getDate("cal-date-end");
				// String to return to the user back
				dateEndReturn = DATE_FORMAT_RETURN.parse(nreq.getString("cal-date-end"));
			}
			else {
				cal.setTime(new Date());
				cal.setTimeZone(ctx.getTimezone());
				cal.add(Calendar.DATE,30);
				dateEnd = cal.getTime();
				dateEndReturn = cal.getTime();
				nreq.set("date-end", dateEnd);
			}

			TimeZone userTimezone = AclManager.getTimeZone(ctx, ctx.getUser());

			// The filter dates are shifted by the user's time zone, while the returned date-filter
			// keeps the unshifted values.
			dateBegin = DateUtil.getDateByTimeZoneOffset(ctx, dateBegin, userTimezone);
			dateEnd = DateUtil.getDateByTimeZoneOffset(ctx, dateEnd, userTimezone);

			// Add date-filter for the response
			Row dateFilter = Row.emptyRow();
			dateFilter.set("cal-date-start", DATE_FORMAT_RETURN.format(dateBeginReturn));
			dateFilter.set("cal-date-end", DATE_FORMAT_RETURN.format(dateEndReturn));
			resp.add("date-filter", dateFilter);

			// Set start and end filters
			nreq.set("filter-gte-date-begin", dateBegin);
			nreq.set("filter-lte-date-begin", dateEnd);

			// Sort by date descending, then by name
			nreq.set("sort8-date-begin", "desc");
			nreq.set("sort9-name", "asc");


			if (isSeminar) {
				// A seminar meeting lists its own sessions when the caller has VIEW and the parent
				// license is found. Under a named webinar license, only that license's owner gets
				// sessions.
				if (type.equals(Sco.TYPE_MEETING)) { // seminar in mywebinar
					Row seminarlic=null;
					try {
						// Get parent license
						seminarlic = ctx.fetch(new Sco(getSeminarParentLicense(ctx, scoRow)));
					}
					catch (Exception e) {

					}

					Row quota=null;
					boolean hasPermission = true;
					try {
						// check permission on the seminar as we have to show its sessions
						ctx.checkPermissions(Context.Perm.VIEW, scoRow.getId(Sco.ID));
					}
					catch (Exception e) {
						hasPermission = false;
						logger.info("ScoSeminarSessionsList: Check permission failed with message "+e.getMessage()+" for seminar license "+sco.getId(Sco.ID));
					}
					boolean fetchSessions = true;
					Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
					// Needs permission and a seminar license
					if (hasPermission && seminarlic!=null) {
						// first check what concurrent quota this seminar has
						// if named seminar then it has concurrent user quota
						try {
							quota = QuotaManager.getSeminarQuota(ctx, seminarlic.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						}
						catch (Exception ex) {
							// ignore
						}

						// if seminar license has namedwebinar quota, fetch sessions only
						// if calling user has same license as user seminar
						if (quota!=null && quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)) {
							if (myWebinarLicenseId==null) {
								// do nothing as calling user does not have named webinar quota assigned
								fetchSessions = false;
							}
							else if( myWebinarLicenseId.getDatabaseId() != quota.getId(AclQuota.ID).getDatabaseId() ) {
								fetchSessions = false;
							}
						}

						// Get seminar sessions
						nreq.set("filter-type", "seminarsession");
						Filter filter = new Filter(nreq);
						Rows sessions = fetchSessions ? ScoDAL.getSeminarSessions(ctx, sco.getId(Sco.ID), filter) : null;
						Row session;
						if (sessions!=null) {
							for(Iterator<Row> iter = sessions.iterator(); iter.hasNext();) {
								fetchedRow = iter.next();

								session = Row.copyRow(fetchedRow);

								// we need these for breadcrumbs
								session.set("seminarname", scoRow.getString(Sco.NAME));
								session.set("semlicname", seminarlic.getString(Sco.NAME));


								// Sessions not ended yet show their expected load, others their participants
								Date sessionEnd = fetchedRow.getDate(Sco.DATE_END);
								// Sessions that have not ended show expectedload as quota, and
								// ended ones show participants.
								boolean isQuota = !ctx.getDate().after(sessionEnd);
								session.set("isquota", isQuota);

								// set quota
								long destQuota = isQuota ? fetchedRow.getLong("expectedload") : fetchedRow.getLong("participants");
								session.set("quota", destQuota);

								dest.add(session);
							}
						}
					}

					sessionkind.set("sessionkind", "seminar");
				}
				else {
					// Load the seminar sessions under this sco with their seminars and seminar licenses
					Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());

					// Get seminar sessions
					nreq.set("filter-type", "seminarsession");
					Filter filter = new Filter(nreq);
					// Keep the list order
					boolean reorderList = false;
					Rows sessions = ScoDAL.getExpandedContents(ctx, sco, filter, reorderList);
					Row session;

					Map<String, Row> seminars = new HashMap<String, Row>();
					Map<String, Row> seminarlics = new HashMap<String, Row>();
					Map<String, Boolean> invalidWebinarLics = new HashMap<String, Boolean>();

					// Get expected seminar load for all sessions
					Map<Long, Long> expectedSeminarLoadForEventSessions = ScoDAL.getExpectedSeminarLoadBySession(ctx, sessions);

					Map<String, Boolean> seminarPermission = new HashMap<String, Boolean>();

					for (Iterator<Row> iter = sessions.iterator();iter.hasNext();) {
						fetchedRow = iter.next();

						session = Row.copyRow(fetchedRow);

						Id seminarId = session.getId(Sco.SOURCE_ID);

						// Check if user has permission on each seminar
						Boolean val = seminarPermission.get("" + seminarId.getDatabaseId());
						if (val == null) {
							try {
								ctx.checkPermissions(Context.Perm.VIEW, seminarId);
								seminarPermission.put("" + seminarId.getDatabaseId(), Boolean.TRUE);
							}
							catch (Exception e) {
								seminarPermission.put("" + seminarId.getDatabaseId(), Boolean.FALSE);
							}
							val = seminarPermission.get("" + seminarId.getDatabaseId());
						}
						if (!val)
							continue;

						Row seminar = seminars.get("" + seminarId.getDatabaseId());
						if (seminar==null) {
							seminar = ctx.fetch(new Sco(seminarId));
							seminars.put("" + seminarId.getDatabaseId(), seminar);
						}
						// we need these for breadcrumbs
						session.set("seminarname", seminar.getString(Sco.NAME));

						// get seminar license
						Id semlicid = getSeminarParentLicense(ctx, seminar);

						Row seminarlic = seminarlics.get("" + semlicid.getDatabaseId());
						if (seminarlic==null) {
							try {
								if (invalidWebinarLics.get("" + semlicid.getDatabaseId())==null) {
									seminarlic = ctx.fetch(new Sco(semlicid));

									// if seminar's parent seminar license is of type namedwebinar, it
									// must be the named webinar license of the current user or its child
									boolean ret = ScoDAL.isNamedWebinarChild(ctx, semlicid);
									// A license under a named webinar must be the user's own
									// license or lie below it; otherwise it is marked invalid.
									if (ret && !isScoEqualOrChild(ctx, myWebinarLicenseId, semlicid)) {
										throw new StatusException.Invalid.InvalidType(Sco.ID);
									}

									seminarlics.put("" + semlicid.getDatabaseId(), seminarlic);
								}
							}
							catch (Exception ex) {
								// user may not have permission/or no license, ignore putting session on screen
								invalidWebinarLics.put("" + semlicid.getDatabaseId(), true);
								seminarlic = null;
							}
						}

						if (seminarlic==null)
							continue;

						session.set("semlicname", seminarlic.getString(Sco.NAME));

						Date sessionBegin = fetchedRow.getDate(Sco.DATE_BEGIN);
						Date sessionEnd = fetchedRow.getDate(Sco.DATE_END);

						long sessionId = fetchedRow.getId(Sco.ID).getDatabaseId();

						// Ended sessions report concluded participants. Others report the expected
						// load from the map, or 0 when the session is absent from it.
						if (ctx.getDate().after(sessionEnd)) {
							long participants = ScoDAL.getConcludedSeminarSessionParticipants(ctx, seminarId, sessionBegin, sessionEnd);
							session.set("quota", participants);
							session.set("isquota", false);
						}
						else {
							long load = expectedSeminarLoadForEventSessions.containsKey(sessionId) ? expectedSeminarLoadForEventSessions.get(sessionId) : 0L;

							session.set("quota", load);
							session.set("isquota", true);
						}

						dest.add(session);
					}

					sessionkind.set("sessionkind", "all");
				}
			}
			else {
				logger.info("ScoSeminarSessionsList: invalid type for sco id " + sco.getId(Sco.ID));
			}

			resp.add("sessions", "sco", dest);
			resp.add("sessionkind", sessionkind);
		}
	}

	private static class MeetingTemplates extends ActionHandler {

		@Override
		public String getName() { return "meeting-templates"; }

		@Override
		public int getUpdate() { return 1; }

		@Override
		public long getAccess() {
			return 5L;
		}

		@Override
		public String getModuleId() { return "SCO"; }

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// Builds a comma list of template folder ids from the shortcuts: shared and my meeting
			// templates, plus both training template kinds when training=true. Missing shortcuts
			// are skipped, so shared 10 and my 20 give "10,20".
			StringBuilder folders = new StringBuilder();
			Row sharedTemplates, myTemplateInfo;

			try {
				sharedTemplates = ScoDAL.getShortcutByType(ctx, ctx.getAccount(), Tree.TYPE_SHARED_TEMPLATES);
				folders.append(sharedTemplates.getString(ScoShortcut.SCO_ID));
			}
			catch (StatusException.NoData d) {
				// noop
			}

			try {
				myTemplateInfo = ScoDAL.getShortcutByType(ctx, ctx.getUser(), Tree.TYPE_MY_MEETING_TEMPLATES);
				if (folders.length() > 0) {
					folders.append(",");
				}
				folders.append(myTemplateInfo.getString(ScoShortcut.SCO_ID));
			}
			catch (StatusException.NoData d) {
				// noop
			}

			if (req.contains("training") && req.getBoolean("training")) {
				try {
					Row sharedTrainingTemplateInfo = ScoDAL.getShortcutByType(ctx, ctx.getAccount(), Tree.TYPE_SHARED_TRAINING_TEMPLATES);
					if (folders.length() > 0) {
						folders.append(",");
					}
					folders.append(sharedTrainingTemplateInfo.getString(ScoShortcut.SCO_ID));
				}
				catch (StatusException.NoData d) {
					// noop
				}
				try {
					Row myTrainingTemplateInfo = ScoDAL.getShortcutByType(ctx, ctx.getUser(), Tree.TYPE_MY_TRAINING_TEMPLATES);
					if (folders.length() > 0) {
						folders.append(",");
					}
					folders.append(myTrainingTemplateInfo.getString(ScoShortcut.SCO_ID));
				}
				catch (StatusException.NoData d) {
					// noop
				}

			}

			String filterStart=null;
			final String FILTER_START = "filter-start";
			// A non-empty filter-start is removed for the listing and put back afterwards.
			if(req.contains(FILTER_START)){
				if(req.getString(FILTER_START).length() >0){
					filterStart = req.getString(FILTER_START);
					req.remove(FILTER_START);
				}
			}
			resp.add("scos", "sco", ScoDAL.getContents(ctx, null, folders.toString(), new Filter(req), false));
			if(filterStart!=null){
				req.set(FILTER_START, filterStart);
			}
		}
	}

	private static class ScoNames extends ActionHandler {
		@Override
		public String getName() { return "sco-names"; }

		@Override
		public int getUpdate() { return 1; }

		@Override
		public long getAccess() {
			return 5L;
		}

		@Override
		public String getModuleId() { return "SCO"; }

		/**
		 * Action sco-names. It checks SEE_IN_LIST on each row, then returns the row, or with
		 * check-links the row together with its link info.
		 */
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Sco sco;
			boolean checkLinks = req.contains("check-links") && req.getBoolean("check-links");

			List<Row> list = new LinkedList<Row>();
			Iterator<Row> i = req.getRows().iterator();
			while (i.hasNext()) {
				sco = new Sco(ctx, i.next());
				ctx.checkPermissions(Context.Perm.SEE_IN_LIST, sco);
				if (checkLinks) {
					list.add(ScoDAL.getScoAndLinkInfo(ctx, sco));
				}
				else {
					list.add(ctx.fetch(sco));
				}
			}

			resp.add("sco-names", "sco", Rows.getRows(list));
		}
	}

	private static class ScoMove extends ActionHandler {
		@Override
		public String getName() {
			return "sco-move";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		/**
		 * Action sco-move. It needs MODIFY on the destination, then applies recording, course and
		 * virtual classroom rules per row, DELETE on the sco and a subtree check, and finally
		 * updates the folder and the acl parent.
		 */
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			AclEntry entry;
			Acl acl;
			Row scoRow;

			Sco folder = new Sco(req.getId(Sco.FOLDER_ID));
			ctx.checkPermissions(Context.Perm.MODIFY, folder);

			Sco sco;
			Iterator<Row> i = req.getRows().iterator();
			while (i.hasNext()) {
				sco = new Sco(i.next());

				scoRow = ctx.fetch(new Sco(sco.getId(Sco.ID)));

				// A recording (or its link) can't be moved while it is still recording
				// or its file is still to be downloaded; a moved recording loses its public entry.
				if (Sco.ICON_ARCHIVE.equals(scoRow.getString(Sco.ICON))
					|| Sco.ICON_MP4_ARCHIVE.equals(scoRow.getString(Sco.ICON))) {
					// A recording without an end date is still recording, unless the row is a
					// link. Otherwise, pending build actions block the move.
					if (scoRow.isNull(Sco.DATE_END) && !Sco.TYPE_LINK.equals(scoRow.getString(Sco.TYPE))) {
						// recording is still in progress and not available yet
						logger.warn("Deny moving of recording content...Recording is in progress: Sco "+sco.getId(Sco.ID).toString());
						throw new StatusException.Invalid.RecIsInProgress(Sco.ID, 0);
					}
					else {
						Rows actions = BuilderDAL.getBuildActionList(ctx, scoRow.getId(Sco.ID), new Filter(req), 1);
						if (actions!=null && actions.rowCount()>0) {
							logger.warn("Deny moving of recording content...Recording file is not dowbloaded or download of file is scheduled : Sco "+sco.getId(Sco.ID));
							throw new StatusException.Invalid.RecDwnldInProgress(Sco.ID, 0);
						}
					}
					entry = new AclEntry();
					entry.set(AclEntry.ID, sco.getId(Sco.ID));
					entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
					entry.set(AclEntry.PERMISSION, "remove");
					ctx.delete(entry);
				}

				if (Sco.ICON_COURSE.equals(scoRow.getString(Sco.ICON))) {
					// Don't allow moving of non-curriculum courses to curriculum
					if (Sco.TYPE_CONTENT.equals(scoRow.getString(Sco.TYPE))) {
						Rows currResourceFolders = TrainingDAL.getResourceFolderByCourse(ctx, sco.getId(Sco.ID));
						Row currResourceFolder;
						boolean isCourseInLearningPathofCurrAssociatedWithDestFolder = false;
						// figure out destination associated folder
						Row destinationFolder = TrainingDAL.getCurriculumAssoc(ctx, folder.getId(Sco.ID));
						// if dest folder is associated with curriculum
						if (destinationFolder!=null) {
							for (Iterator<Row> iter = currResourceFolders.iterator(); iter.hasNext();) {
								currResourceFolder = iter.next();
								// If we are moving course into folder where course is already in it
								if (folder.getString(Sco.ID).equals(currResourceFolder.getString(Sco.ID))) {
									isCourseInLearningPathofCurrAssociatedWithDestFolder = true;
								}
							}
							if (!isCourseInLearningPathofCurrAssociatedWithDestFolder) {
								throw new StatusException.Invalid.MovingCourseToCurrNotAllowed(Sco.ID, 4);
							}
						}
					}
					else {
						// If course link - make sure that course link has same parent as linked course
						try {
							Row destinationSco = TrainingDAL.fetchCurriculumBySco(ctx, folder.getId(Sco.ID));
							Row itemSco = TrainingDAL.fetchCurriculumBySco(ctx, scoRow.getId(Sco.ID));

							// If item link and destination folder is curriculum and not in same curriculum
							if (destinationSco!=null && itemSco!=null && itemSco.getId(Sco.ID).getDatabaseId()!=destinationSco.getId(Sco.ID).getDatabaseId()) {
								throw new StatusException.Invalid.MovingLinkedCourseNotAllowed(Sco.ID, 4);
							}
						}
						catch (Exception ex) {
							throw new StatusException.Invalid.MovingLinkedCourseNotAllowed(Sco.ID, 4);
						}
					}
				}

				// Moving a virtual classroom to another folder: a room without an owner loses its
				// named room row when the destination folder has an owner. An owned room of a
				// named VC admin moving to a folder without an owner gets the named VC license.
				if (Sco.ICON_VIRTUAL_CLASSROOM.equals(scoRow.getString(Sco.ICON))) {
					if (scoRow.getId(Sco.FOLDER_ID).getDatabaseId() != folder.getId(Sco.ID).getDatabaseId()) {
						// figure out if the room is my-room or not and if user is allowed to host VC
						Id roomOwnerId = ScoDAL.getMyScoOwnerPrincipalId(ctx, scoRow.getId(Sco.ID), scoRow.getId(Sco.ACCOUNT_ID));
						boolean isNVC = false;
						boolean isMyVC = false;
						if(roomOwnerId != null) {
							isMyVC = true;
							isNVC = PrincipalManager.isPrincipalMemberOfGroupType(ctx, roomOwnerId, scoRow.getId(Sco.ACCOUNT_ID), Principal.TYPE_NAMED_VC_ADMINS);
						}

						Id folderPrincipalOwnerId = ScoDAL.getMyScoOwnerPrincipalId(ctx, folder.getId(Sco.ID), scoRow.getId(Sco.ACCOUNT_ID));

						if(!isMyVC) {
							try {
								if(folderPrincipalOwnerId != null) {
									// remove from namedvcroom
									NamedVCRoom room = new NamedVCRoom();
									room.set(NamedVCRoom.ID, scoRow.getId(Sco.ID));
									ctx.delete(room);
								}
							}
							catch (Exception e) {
								// This implies its a shared VC
							}
						}
						else if(isNVC && folderPrincipalOwnerId == null) {
							Row licenseSco = ScoDAL.getNamedVCLicenseSco(ctx, scoRow.getId(Sco.ACCOUNT_ID));
							NamedVCRoom room = new NamedVCRoom();
							room.set(NamedVCRoom.ID, scoRow.getId(Sco.ID));
							room.set(NamedVCRoom.PRINCIPAL_ID, roomOwnerId);
							room.set(NamedVCRoom.LICENSE_ID, licenseSco.getId(Sco.ID));
							ctx.update(room);
						}
					}
				}

				ctx.checkPermissions(Context.Perm.DELETE, sco);
				// A sco can't move into its own subtree.
				if (AclManager.isChildAcl(ctx, sco.getId(Sco.ID), folder.getId(Sco.ID))) {
					throw new StatusException.Invalid.IllegalParent(Sco.ID, 4);
				}
				// Both the sco's folder and the acl parent are written, keeping them in step.
				sco.set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID));

				ctx.update(sco);


				acl = new Acl(sco.getId(Sco.ID));
				acl.set(Acl.PARENT_ID, sco.getId(Sco.FOLDER_ID));
				ctx.update(acl);

				// If user moved seminar to another folder, need to cancel all non concluded future seminar sessions
				if (ScoManager.isSeminar(ctx, scoRow.getId(Sco.ID)) && scoRow.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) && scoRow.getString(Sco.ICON).equals(Sco.ICON_MEETING)) {
					int cnt = ScoDAL.disableFutureSeminarEventSessionsForSeminar(ctx, scoRow.getId(Sco.ID));
					logger.debug("Deleted "+cnt+" future seminar sessions and events for seminar "+sco.getId(Sco.ID).getDatabaseId());
				}
			}
		}
	}

	/**
	 * Also deletes a curriculum item's source: the sco must sit in a curriculum, its source must
	 * be content in a folder whose source is that same curriculum, and that content must itself
	 * have a content source. Any failure is logged and ignored, so the main deletion goes on.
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
			performScoDeletion(ctx, new Sco(sourceSco.getId(Sco.ID)), sourceSco, preserveContentOnDisable);

		} catch (Exception e) {
			logger.warn("In ScoManager class, checkForSourceScoDeletion method: Something went wrong while determening if source Sco should be deleted!", e);
		}
	}

	/**
	 * The sco is disabled first, and with preserveContentOnDisable that is all. Otherwise it
	 * cleans catalog shortcut fields, deletes physical assets (stopping meetings first),
	 * shortcuts, meeting telephony tokens, the passcode init vector field of meetings and content,
	 * and recording backups.
	 */
	private static void performScoDeletion(Context ctx, Sco sco, Row scoInfo, boolean preserveContentOnDisable) throws Exception {
		checkForSourceScoDeletion(ctx, scoInfo, preserveContentOnDisable);
		sco.set(Sco.DISABLED, true);
		ctx.update(sco);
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
			// The backup path uses backslashes: contentPath C:/content/, account 7 and sco 99 give
			// C:\content\recBackups\7\99.
			String contentBasePath = ConfigProperty.contentPath.replace('/', '\\');
			Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
			String recordingBackupRelPath = "recBackups\\" + accountId.getDatabaseId() + "\\" + sco.getDatabaseId();
			String recordingBackupPath = contentBasePath + recordingBackupRelPath;
			File recordingBackupFolder = new File(recordingBackupPath);
			if (recordingBackupFolder.exists()) {
				ShellUtil.delete(new File(recordingBackupPath));
			}
			BackupManager.deleteBackup(recordingBackupFolder,false);
		}
	}

	/**
	 * Deletes descendants depth-first, each child's own children before the child. The child list
	 * is re-read on up to 100 passes until it is empty, and a seminar's event children are
	 * filtered out and kept.
	 */
	public static void deleteScoChildren(Context ctx, Id parent, boolean preserveContentOnDisable) throws Exception {

		for (int j = 0; j < 100; j++) {
			Rows children = ScoDAL.getScoChildren(ctx, parent, false);

			if (children.rowCount() == 0)
				break;

			// check if this is Seminar and filter out events
			if (ScoDAL.isSeminar(ctx, parent)) {
				children = preserveEventsFromSeminar(children);
			}

			Iterator<Row> i = children.iterator();

			while (i.hasNext()) {
				Row sco = i.next();
				Sco deleteMe = new Sco(sco.getId(Sco.ID));
				// keep the meeting name on its recordings and transcripts
				if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
					updateRecordingsAndTranscripts(ctx, sco);
				}
				deleteScoChildren(ctx, deleteMe, preserveContentOnDisable);
				performScoDeletion(ctx, deleteMe, sco, preserveContentOnDisable);
			}
		}
	}

	/**
	 * Returns the rows whose type is not event.
	 */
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

	/**
	 * Stores the meeting name in AF_SOURCE_SCO_NAME of each of its recordings and transcripts.
	 */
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

	/**
	 * Removes descendants permanently, depth-first, re-reading the children on up to 100 passes
	 * until none are left.
	 */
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
				ScoDAL.purgeSco(ctx, sco.getId(Sco.ID));
				AclManager.purgeAcl(ctx, sco.getId(Sco.ID));
				logger.info("Purge Sco " + sco.getString(Sco.ID) + " has been purged [" + ((System.currentTimeMillis() - startTime) / 1000) + " sec]");
			}
		}
	}

	/**
	 * Purges each physical asset of the sco that hasReference reports as unreferenced.
	 */
	private static void purgeScoAssets(Context ctx, Id sco) throws Exception {
		Rows assets = ScoDAL.getPhysicalAssets(ctx, sco, true);

		Iterator<Row> i = assets.iterator();

		while (i.hasNext()) {
			Row asset = i.next();

			boolean hasRef = ScoDAL.hasReference(ctx, sco, asset.getId(Asset.ID), null);
			if (!hasRef)
				ScoDAL.purgeScoAsset(ctx, asset.getId(Asset.ID));
		}

	}

	/**
	 * Meetings are stopped first in a separate context, unless disableFCS is set. Then every
	 * physical asset is passed to deleteAsset with the sco filter.
	 */
	private static void deletePhysicalSco(Context ctx, Row scoInfo) throws Exception {
		if (scoInfo.contains(Sco.TYPE) && !scoInfo.isNull(Sco.TYPE) && scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)) {
			Context aCtx = new Context("meeting-stop");
			try {

				ActionRequest rq = new ActionRequest(new HashMap(), aCtx);
				rq.set(Sco.ID, scoInfo.getId(Sco.ID));
				rq.set(Sco.DISABLED, true);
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

		// With scoFilter the reference check uses the sco; otherwise it uses the asset type. A
		// referenced asset is left alone.
		boolean hasRef = ScoDAL.hasReference(ctx, scoFilter ? scoId : null, assetId, scoFilter ? null : type);

		if (!hasRef) {
			// the undeploy runs in a context of its own
			Context aCtx = new Context("asset-undeploy");

			// a sco with a recording conversion job counts as converted to MP4
			boolean isMP4Converted = false;
			// A recording conversion job row marks the sco as converted; any lookup failure leaves
			// the flag false.
			try{
				Row row = RecordingJobDAL.getRecordingJobByScoId(aCtx, scoId);
				row.getString(RecordingConversionJob.JOB_STATUS);
				isMP4Converted = true;
			}catch(Exception e){

			}



			try {
				ActionRequest undeployReq = new ActionRequest(new HashMap(), aCtx);
				// Group accounts pass their zone id to the undeploy.
				if (ctx.getAccountType() ==  Account.ENUM_TYPE.getEnumValue(Account.TYPE_GROUP)){
					Row accountInfo = ctx.fetch(new Account(accountId));
					undeployReq.set(Account.ZONE_ID, accountInfo.getId(Account.ZONE_ID));
				}
				undeployReq.set(Asset.ID, assetId);
				aCtx.dispatch("asset-undeploy", undeployReq, new ActionResponse());

				if (!isMP4Converted) {
					Row asset = ctx.fetch(Asset.class, assetId.getDatabaseId());
					// The quota is reduced by the byte count in KB, or by 0 for SESSION paths, so
					// 2,048,000 bytes reduce it by 2000. The asset's byte count is then zeroed.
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

	/**
	 * Deletes the assets of previous versions, then the input asset, which is checked by type
	 * instead of by sco. Having no input asset is fine.
	 */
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
			if (forcedRecordingTree.getId(Tree.ID).getDatabaseId() == recordingSco.getId(Sco.FOLDER_ID).getDatabaseId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a new acl under dest and copies or links src into it. For a forced recording
	 * destination, MODIFY is checked on dest's source instead of on dest.
	 */
	public static Sco copyOrLink(Context ctx, Sco src, Sco dest, boolean copy, boolean uniqueName) throws Exception {

		ctx.checkPermissions(Context.Perm.VIEW, src);
		if (isForcedRecording(ctx, dest)) {
			ctx.checkPermissions(Context.Perm.MODIFY, dest.getId(Sco.SOURCE_ID));
		} else {
			ctx.checkPermissions(Context.Perm.MODIFY, dest);
		}
		Acl acl = new Acl();
		acl.set(Acl.PARENT_ID, dest.getId(Sco.ID));
		ctx.update(acl);

		return copyOrLink(ctx, src, acl, copy, uniqueName, null, false);
	}

	/**
	 * Begin and end dates are copied only for a dated archive content sco that is a forced
	 * recording. A copy also gets src's assets and acl fields.
	 */
	public static Sco copyOrLink(Context ctx, Sco src, Acl targetAcl, boolean copy, boolean uniqueName, String icon, boolean incrementName) throws Exception {
		// begin and end dates are copied only for forced recordings
		boolean copyBeginEndDate = false;
		if (Sco.TYPE_CONTENT.equals(src.getString(Sco.TYPE)) && Sco.ICON_ARCHIVE.equals(src.getString(Sco.ICON)) && src.getDate(Sco.DATE_BEGIN) != null && src.getDate(Sco.DATE_END) != null) {
			copyBeginEndDate = isForcedRecording(ctx, src);
		}

		Sco cloneSco = createOrCopySco(ctx, null, src, targetAcl, copy, uniqueName, icon, incrementName, copyBeginEndDate);

		if (copy) {
			updateAssets(ctx, src, cloneSco);
			AclManager.copyAclFields(ctx, src.getId(Sco.ID), targetAcl.getId(Acl.ID));
		}

		return cloneSco;
	}

	/**
	 * Builds and writes the sco for targetAcl under its parent. Each field comes from req when
	 * present and from src otherwise. The type is src's for a copy and link otherwise, and
	 * uniqueName uses the generated url as the name.
	 */
	public static Sco createOrCopySco(Context ctx, ActionRequest req, Sco src, Acl targetAcl, boolean copy, boolean uniqueName, String icon, boolean incrementName, boolean copyBeginEndDate)
			throws Exception {
		Row dest = ctx.fetch(new Sco(targetAcl.getId(Acl.PARENT_ID)));
		ctx.checkPermissions(Context.Perm.VIEW, src);
		// check to see if this a Forced Recording and 'override' parent ACL with the one from the source
		if (isForcedRecording(ctx, new Sco(dest))) {
			ctx.checkPermissions(Context.Perm.MODIFY, dest.getId(Sco.SOURCE_ID));
		} else {
			ctx.checkPermissions(Context.Perm.MODIFY, dest.getId(Sco.ID));
		}

		Sco cloneSco = new Sco();

		cloneSco.set(Sco.ID, targetAcl.getId(Acl.ID));

		cloneSco.set(Sco.TYPE, copy ? src.getString(Sco.TYPE) : Sco.TYPE_LINK);
		cloneSco.set(Sco.FOLDER_ID, dest.getId(Sco.ID));
		cloneSco.set(Sco.ACCOUNT_ID, dest.getId(Sco.ACCOUNT_ID));

		if (req != null && req.contains(Sco.URL) && req.getString(Sco.URL).length() > 0)
			cloneSco.set(Sco.URL, Sco.validateUrlFragment(req.getString(Sco.URL)));
		else
			cloneSco.setURL();

		if (copyBeginEndDate) {
			cloneSco.set(Sco.DATE_BEGIN, req != null && req.contains(Sco.DATE_BEGIN) ? req.getDate(Sco.DATE_BEGIN) : src.getDate(Sco.DATE_BEGIN));
			cloneSco.set(Sco.DATE_END, req != null && req.contains(Sco.DATE_END) ? req.getDate(Sco.DATE_END) : src.getDate(Sco.DATE_END));
		}

		cloneSco.set(Sco.ICON, icon != null ? icon : req != null && req.contains(Sco.ICON) ? req.getString(Sco.ICON) : src.getString(Sco.ICON));

		cloneSco.set(Sco.NAME, uniqueName ? cloneSco.getString(Sco.URL) : req != null && req.contains(Sco.NAME) ? req.getString(Sco.NAME).trim() : src.getString(Sco.NAME));
		cloneSco.set(Sco.SOURCE_ID, req != null && req.contains(Sco.SOURCE_ID) ? req.getId(Sco.SOURCE_ID) : src.getId(Sco.ID));
		cloneSco.set(Sco.DISPLAY_SEQ, req != null && req.contains(Sco.DISPLAY_SEQ) ? req.getLong(Sco.DISPLAY_SEQ) : src.getLong(Sco.DISPLAY_SEQ));
		cloneSco.set(Sco.DESCRIPTION, req != null && req.contains(Sco.DESCRIPTION) ? req.getString(Sco.DESCRIPTION) : src.getString(Sco.DESCRIPTION));
		cloneSco.set(Sco.MAX_RETRIES, req != null && req.contains(Sco.MAX_RETRIES) ? req.getString(Sco.MAX_RETRIES) : src.getString(Sco.MAX_RETRIES));
		cloneSco.set(Sco.LANG, req != null && req.contains(Sco.LANG) ? req.getString(Sco.LANG) : src.getString(Sco.LANG));

		// Append a counter to the name while it clashes with another name in the same parent.
		if (incrementName) {
			// Each attempt starts from src's name: "Intro" becomes "Intro (1)", then "Intro (2)".
			// Beyond 60 characters the name is cut first, so a 59-character name with i=1 is cut
			// to 55 and becomes 59 again with " (1)".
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
		ctx.update(cloneSco);

		return cloneSco;
	}

	
	/**
	 * Copies or links every child of src that has a source into dest, each through copyOrLink with
	 * its own new acl.
	 */
	public static void copyContentLinks(Context ctx, Sco src, Sco dest, boolean copy, boolean uniqueName) throws Exception {
		ctx.checkPermissions(Context.Perm.VIEW, src);
		ctx.checkPermissions(Context.Perm.MODIFY, dest);

		Rows scos = ScoDAL.getScoChildren(ctx, src, false);
		Iterator<Row> i = scos.iterator();
		while (i.hasNext()) {
			Row info = i.next();
			if (info.isNull(Sco.SOURCE_ID))
				continue;
			copyOrLink(ctx, new Sco(ctx, info), dest, copy, uniqueName);
		}
	}

	public static Id isPathChildren(Context ctx, Id parent, String path) throws Exception {
		return isPathChildren(ctx, parent, path, false);
	}

	/**
	 * The two-argument form passes checkForLink false.
	 */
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
		return Sco.getURL(sco, ext, urlPrefix);
	}

    private static class ScoExpandedContents extends ActionHandler
    {
        public String getName () { return "sco-expanded-contents"; }
        public int getUpdate () { return 1; }
        public long getAccess () { return 1L; }
        public String getModuleId () { return "SCO"; }

        /**
         * Action sco-expanded-contents. For a seminar sco it returns only seminar rows the caller
         * can VIEW, optionally excluding named webinar licenses; for any other sco it returns the
         * full expansion.
         */
        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            // Seminars skip SEE_IN_LIST here and check VIEW per row instead.
            if(!ScoManager.isSeminar(ctx,sco)) {
            	ctx.checkPermissions(Context.Perm.SEE_IN_LIST, sco);
            }

            // Check whether any sort parameter was requested
            boolean containSort=false;
            String[] keys=req.columns();
            // Detects a caller sort-* key before the defaults below are added. Such a key, or any
            // filter, turns off the server-side reordering.
            for (int i=0;keys!=null & i < keys.length;i++){
                String key=keys[i].toLowerCase();
                if (key.startsWith("sort-")){
                    containSort=true;
                    break;
                }
            }


            if (!req.contains("sort-name")) req.set("sort9-name","asc");
            req.set("sort-depth","desc");
            boolean reorderList=true;
            Filter filter = new Filter (req);
            // If Filtering or any sort is requested then we would
            // not do the custom sorting server side
            if (filter.getWhereSQL().length() > 0||containSort) 
            	reorderList = false;
                        
            if(ScoManager.isSeminar(ctx, sco)){
            	
            	Map<String, Row> webinarLicenses = null;
            	if(req.contains("exclude-webinar-licenses") && req.getString("exclude-webinar-licenses").equalsIgnoreCase("true")) {
            		Rows rows = ScoDAL.getNamedWebinarLicenses(ctx,sco);
            		if(rows != null) {
            			webinarLicenses = new HashMap<String, Row>();
            			Iterator<Row> iter = rows.iterator();
                        while (iter.hasNext())
                        {
                            Row row1 = iter.next();
                            webinarLicenses.put("" + row1.getId(Sco.ID).getDatabaseId(), row1);
                        }
            		}
            	}
            	
            	Rows scos = ScoDAL.getExpandedContents(ctx,sco, filter,reorderList);
            	Iterator<Row> iter = scos.iterator();
            	List<Row> sems = new ArrayList<Row>();
            	
                while (iter.hasNext())
                {
                	// Rows that fail VIEW or the seminar check are skipped silently.
                	try{
                	Row row = iter.next();
                	if(ScoManager.isSeminar(ctx, row.getId(Sco.ID))) {
                		if(webinarLicenses == null ||( webinarLicenses != null && webinarLicenses.get("" + row.getId(Sco.ID).getDatabaseId()) == null)) {
                			ctx.checkPermissions(Context.Perm.VIEW, row.getId(Sco.ID));
                            sems.add(row);
                		}
            		}
                	}
                	catch(Throwable t) {
                		
                	}
                }
                resp.add("expanded-scos", "sco", sems);
            }
            else {
            resp.add("expanded-scos", "sco", ScoDAL.getExpandedContents(ctx, sco,filter,reorderList));
            }
        }
    }

    private static class ScoSequenceUpdate extends ActionHandler
    {
        public String getName () { return "sco-sequence-update"; }
        public int getUpdate () { return 0; }
        public long getAccess () { return 1L; }
        public String getModuleId () { return "SCO"; }

        /**
         * Action sco-sequence-update. It moves each selected sco one place up or down among its
         * siblings, ordered by display-seq, then renumbers all the siblings 0, 1, 2 and so on.
         */
        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            int shiftDir = req.getString("shift-dir").equals("up") ? -1 : 1;
            List<Row> selectedScos = new ArrayList<Row>();
            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext())
            {
                Sco sco = new Sco(ctx, i.next());
                selectedScos.add(sco);
            }
            // Moving down, rows are processed from the last one, so adjacent selected rows don't
            // swap with each other.
            if (shiftDir == 1) Collections.reverse(selectedScos);
            Iterator<Row> i1 = selectedScos.iterator();

            while (i1.hasNext())
            {
                Sco sco = new Sco(ctx, i1.next());
                Row scoInfo = ctx.fetch(sco);

                long swapIdx = -1L;
                long curIdx = 0L;
                req.set("sort-display-seq", "asc");
                Rows peerScos = ScoDAL.getContents(ctx, scoInfo.getId(Sco.FOLDER_ID), null, new Filter (req), false);
                List<Sco> updateList = new ArrayList<Sco>();
                Iterator<Row> iter = peerScos.iterator();
                while (iter.hasNext())
                {
                    Sco currentSco = new Sco(ctx, iter.next());
                    updateList.add(currentSco);
                    if (currentSco.getString(Sco.ID).equals(scoInfo.getString(Sco.ID))) swapIdx = curIdx;
                    curIdx += 1L;
                }

                if (swapIdx != -1L)
                {
                    try
                    {
                        // Example: for siblings [A, B, C], moving B up swaps index 1 with 0 to
                        // give [B, A, C]. Moving A up targets index -1 and fails with
                        // invalid-shift.
                        Collections.swap(updateList, (int) swapIdx + shiftDir, (int) swapIdx);
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        logger.error(e.getMessage(), e);
                        throw new StatusException.Invalid.IllegalOperation("invalid-shift", 0);
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        logger.error(e.getMessage(), e);
                        throw new StatusException.Invalid.IllegalOperation("invalid-shift", 0);
                    }
                }
                Iterator<Sco> updateIter = updateList.iterator();
                curIdx = 0L;
                while (updateIter.hasNext())
                {
                    Sco currentSco = updateIter.next();
                    if (currentSco != null)
                    {
                        currentSco.set(Sco.DISPLAY_SEQ, curIdx);
                        ctx.update(currentSco);
                    }
                    curIdx += 1L;
                }
            }
        }
    }

    /**
     * Action sco-links. It lists the links to a sco.
     */
    private static class ScoLinks extends ActionHandler
    {
        public String getName () { return "sco-links"; }
        public int getUpdate () { return 1; }
        public long getAccess () { return 5L; }
        public String getModuleId () { return "SCO"; }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sourceSco = new Sco(req);
            Rows scoLinks = ScoDAL.getScoLinks(ctx, sourceSco, false);

            resp.add("sco-links", "sco", scoLinks);
        }
    }

    private static class ScoAssetUpdate extends ActionHandler
    {
        public String getName () { return "sco-asset-update"; }
        public int getUpdate () { return 0; }
        public long getAccess () { return 5L; }
        public String getModuleId () { return "SCO"; }

        /**
         * Action sco-asset-update. sco-id is required; with asset-id the sco asset row is written,
         * and without it the row is deleted.
         */
        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ScoAsset scoAsset = new ScoAsset(req);
            if (!scoAsset.contains(ScoAsset.SCO_ID))
                throw new StatusException.Invalid.Missing(ScoAsset.SCO_ID, 4);

            if (scoAsset.contains(ScoAsset.ASSET_ID))
            {
                ctx.update(scoAsset);
            }
            else
            {
                ctx.delete(scoAsset);
            }
        }
    }

    public static long getMaxVersion (Context ctx, Id sco, String type) throws Exception
    {
        return ScoDAL.getMaxVersion(ctx, sco, type);
    }

    public static long getMaxVersion (Context ctx, Id sco) throws Exception
    {
        return ScoDAL.getMaxVersion(ctx, sco, null);
    }

    public static Row getAsset (Context ctx, Id sco, String type) throws Exception
    {
        return ScoDAL.getAsset(ctx, sco, type);
    }

    public static Row getMeetingActiveAsset(Context ctx, Id sco) throws Exception {
		return ScoDAL.getMeetingActiveAsset(ctx, sco);
	}
    
    /**
     * Account 42 and "/room/" give "/_a42/room/"; getScoByURL reverses this form.
     */
    public static String getAccountEncodedScoURL(String url, Id account) throws Exception {
		return "/_a" + account.getDatabaseId() + url;
    }
    
    /**
     * "/_a42/room" is read as account "42" and url "/room/". On the secure or admin host the
     * lookup is by account and url, or by url alone when no account is known. Any other host looks
     * up by domain and url.
     */
    public static Row getScoByURL (Context ctx, String url) throws Exception
    {
    	url = url + (url.endsWith("/") ? "" : "/");
    	String account = null;
    	if(url.startsWith("/_a")){
    		account = url.substring(3, url.indexOf('/', 1));
    		url = url.substring(url.indexOf('/', 1));
    	}
    	else {
    		try{
    			account = Long.toString(ctx.getAccount().getDatabaseId());    			
    		}
    		catch(Exception e){
    			account = null;
    		}
    	}
    	
    	if(ConfigProperty.secureHost.equals(ctx.getHost()) || ConfigProperty.adminHost.equals(ctx.getHost())){
    		if(account != null)	
    			return ScoDAL.getScoByAccountAndURL(ctx, account, url); 
    		return ctx.fetch(new Sco().set(Sco.URL, url));
    	}
        
    	return ScoDAL.getScoByDomainAndURL(ctx, url);
    }

    public static void checkRecordingPasscode(Context ctx, ActionRequest req, ActionResponse resp,Row sco) throws Exception {
    	DataManager.checkRecordingPasscode(ctx, req, resp,sco);
    }
    
    private static class ScoPrincipalCSV extends ActionHandler
    {
        public String getName() {return "sco-principal-csv";}
        public int getUpdate() {return 1;}
        public long getAccess() {return 1L;}
        public String getModuleId() {return "SCO";}

        /**
         * Action sco-principal-csv. It needs MODIFY on the sco and returns its principal import
         * csv rows.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id sco =  req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY,sco);

            resp.add("sco-principal","principal",ScoDAL.getScoPrincipalImportCSV(ctx, sco, new Filter(req)));
        }
    }
    public static Row getTreeByType(Context ctx, String type, Id account) throws Exception{
    	return ScoDAL.getTreeByType(ctx,type, account);
    }
    
    
    public static boolean isSeminarWithCurrentTranscriptTable(Context ctx, Id scoId) throws Exception {
        // Use current transcript table if:
        // 1. Current transcript table feature is enabled AND
        // 2. This is a large seminar
        return ConfigProperty.currentTranscriptTablesEnabled && isLargeSeminar(ctx, scoId);
    }
    
    /*
     * Returns if the SCO is of seminar type or not
     */
    public static boolean isSeminar(Context ctx, Id scoId) throws Exception {
    	return (ScoDAL.isSeminar(ctx, scoId));
    }
    
    /*
     * Returns if the SCO is of seminar template type or not    
     */
    public static boolean isDefaultTemplate(Context ctx, Id scoId) throws Exception {
    	return (ScoDAL.isDefaultTemplate(ctx, scoId));
    }
    
    /*
     * Returns if the SCO is a large seminar (load above the license violation threshold) or not
     */
    public static boolean isLargeSeminar(Context ctx, Id scoId) throws Exception {
        // Under license-based session types, a seminar is large when its quota limit exceeds the
        // threshold. Otherwise the current session's expected load decides, or the next session's
        // when it begins within 12 hours. Without such a session the load stays 0, which is not
        // large.
        boolean res = false;
        if (isSeminar(ctx, scoId)) {
            long loadvalue=0;
            if (ConfigProperty.licenseQuotaBasedSessionType ) {
                Row quota = QuotaManager.getSeminarQuota(ctx, scoId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                loadvalue = quota.getLong(AclQuota.LIMIT);
            } else {
                Row session = QuotaManager.getSessionForSeminar(ctx, scoId, ctx.getDate(), false);
                
                // The current time is not within a session.
                // Check whether there is any future session within the next 12 hrs
                if (session == null) {
                    logger.info("isLargeSeminar: no session for current time " + ctx.getDate() + " found");
                    session = ScoDAL.getNextSeminarEventSession(ctx, scoId, ctx.getDate());
                }
                
                // Find the quota value for this session
                if (session != null) {
                    Date begindate = session.getDate(Sco.DATE_BEGIN);
                    // The 12-hour horizon uses the system clock, while the session lookups use the
                    // context date.
                    Calendar now = Calendar.getInstance();
                    now.add(Calendar.HOUR, 12); // add 12 hr into now 
                    Date next12hr = now.getTime();
                    if (begindate.before(next12hr)) {
                        loadvalue = ScoDAL.getExpectedSeminarLoadForEventSession (ctx, session.getId(Sco.ID));
                        logger.info("isLargeSeminar: a session scheduled at " + session.getDate(Sco.DATE_BEGIN)  + " with load " + loadvalue + " found");
                    } else {
                        logger.info("isLargeSeminar: no schedule session after current time " + ctx.getDate() + " within 12 hrs found");
                    }
                } else {
                    logger.info("isLargeSeminar: no schedule session at/after current time " + ctx.getDate() +  " found");
                }
            }
            
            res = (loadvalue>ConfigProperty.quotaValueSemLicenseViolationThreshold);
            logger.info("isLargeSeminar: large seminar = " + res + " for load " + loadvalue);
            
        }
        return res;
    }
    
    /**
     * Starts from quotaValueOutsideScheduledTime, or from the session's expected load when a
     * session is given. Above the threshold it becomes min(quota, maxSeminarQuotaValue); above the
     * outside value it becomes min(quota, threshold). With outside 10, threshold 100, quota 80 and
     * max 1000, a load of 50 gives 80, 300 gives 80, and 5 stays 5. Non-seminars give 0.
     */
    public static long getSeminarEffectiveLoad(Context ctx, Id scoId, Id sessionId, boolean isSeminar) throws Exception {
    	long seminarload = 0;    	
    	if(isSeminar)
    	{
    		seminarload = ConfigProperty.quotaValueOutsideScheduledTime;
    		
    		if (sessionId != null)
    			seminarload = ScoDAL.getExpectedSeminarLoadForEventSession(ctx, sessionId);
    		
    		Sco sco = new Sco(scoId);
            Row seminarSco = ctx.fetch(sco);
            
            // Get the quota licenses from the seminar's folder.
            long quota = 0;
            try{
            	Row quotarow = QuotaManager.getSeminarQuota(ctx, seminarSco.getId(Sco.FOLDER_ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                quota = quotarow.getLong(AclQuota.LIMIT);                
            }
            catch(StatusException.NoData data) {
            	// A folder without a quota counts as quota 0.
            	quota = 0;
            }
    		
    		if(seminarload>ConfigProperty.quotaValueSemLicenseViolationThreshold){
    			seminarload=(quota> ConfigProperty.maxSeminarQuotaValue)?ConfigProperty.maxSeminarQuotaValue:quota;
    		}
    		else if(seminarload>ConfigProperty.quotaValueOutsideScheduledTime){
    			seminarload=(quota<ConfigProperty.quotaValueSemLicenseViolationThreshold)?quota:ConfigProperty.quotaValueSemLicenseViolationThreshold;
    		}
    	}
    	
    	return seminarload;
    }

    private static class ScoByURL extends ActionHandler
    {
        public String getName () { return "sco-by-url"; }
        public int getUpdate () { return 1; }
        public long getAccess () { return 1L; }
        public String getModuleId () { return "SCO"; }

        /**
         * Action sco-by-url. It normalizes the url to a leading and trailing slash, so "room"
         * becomes "/room/", finds it in the context account, and needs MODIFY on that account.
         * Owner info is added when it exists.
         */
        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            String url = req.getString(Sco.URL);
            url = (url.startsWith("/") ? "" : "/" )+ url;
            url = url + (url.endsWith("/") ? "" : "/");
            Row sco = ScoDAL.getScoByAccountAndURL(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), url);
            ctx.checkPermissions(Context.Perm.MODIFY,sco.getId(Sco.ACCOUNT_ID));
            resp.add("sco", sco);
            try {
                resp.add("owner-principal", ScoDAL.getScoOwnerInfo(ctx, sco.getId(Sco.ID)));
            }
            catch(StatusException.NoData data){}
        }
    }
    public static boolean isTraining(Context ctx, Row sco) throws Exception {
        return ScoDAL.isTraining(ctx, sco);
    }
    public static Rows getScoLinks(Context ctx, Id sourceSco)
            throws Exception {
        return (ScoDAL.getScoLinks(ctx, sourceSco));

    }
    public static String getScoOwnerEmail(Context ctx, Id sco) throws Exception {
    	return ScoDAL.getScoOwnerEmail(ctx, sco);
    }
    /**
     * Returns the ICON_PDF2SWF child of sourceSco, reused when its version equals the source's and
     * rebuilt otherwise. A new one is created under the source's parent when that parent is a
     * meeting, and under the source itself otherwise.
     */
    public static Row getOrCreateConvertedSco(Context ctx, Row sourceSco) throws Exception
    {
        Sco sco;
        try
        {
            sco = new Sco(ScoDAL.getConvertedSco(ctx, sourceSco, Sco.ICON_PDF2SWF));
            // A stale converted sco is re-enabled and rebuilt below.
            if (sco.getLong(Sco.VERSION) == sourceSco.getLong(Sco.VERSION))
                return sco;
            else
                sco.set(Sco.DISABLED, false);
        }
        catch(StatusException.NoData e)
        {
            ctx.checkPermissions(Context.Perm.MODIFY, sourceSco.getId(Sco.ID));
                
            // create acl
            Acl acl = new Acl();
            Id parentId = null;
            Acl sourceAcl = new Acl(sourceSco.getId(Sco.ID));
            Row sourceAclInfo = ctx.fetch(sourceAcl);
            Row sourceParentInfo = ScoDAL.getScoInfo(ctx, sourceAclInfo.getId(Acl.PARENT_ID));
            if(Sco.TYPE_MEETING.equals(sourceParentInfo.getString(Sco.TYPE)))
                parentId = sourceAclInfo.getId(Acl.PARENT_ID);
            else
            {
                parentId = sourceSco.getId(Sco.ID);
            }
            acl.set(Acl.PARENT_ID, parentId);
            ctx.update(acl);

            // create sco record
            sco = new Sco();
            sco.set(Sco.ID, acl.getId(Acl.ID));
            sco.set(Sco.TYPE, sourceSco.getString(Sco.TYPE));
            sco.set(Sco.FOLDER_ID, sourceSco.getId(Sco.ID));
            sco.set(Sco.ACCOUNT_ID, sourceSco.getId(Sco.ACCOUNT_ID));
            sco.setURL();
            sco.set(Sco.ICON, Sco.ICON_PDF2SWF);
            sco.set(Sco.NAME, sco.getString(Sco.URL));
            sco.set(Sco.SOURCE_ID, sourceSco.getId(Sco.ID));
            sco.set(Sco.DISPLAY_SEQ, sourceSco.getLong(Sco.DISPLAY_SEQ));
            sco.set(Sco.DESCRIPTION, sourceSco.getString(Sco.DESCRIPTION));
            sco.set(Sco.MAX_RETRIES, sourceSco.getString(Sco.MAX_RETRIES));
            sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));
        }
        sco.set(Sco.VERSION, sourceSco.getLong(Sco.VERSION));
        ctx.update(sco);

        // install input asset from source sco
        Row sourceAsset = ScoDAL.getAsset(ctx, sourceSco.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
        // The source's output asset is installed and copied into a new input asset marked ready on
        // this host, and build-input is then queued with pdf2swf.
        ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
        installReq.set("asset-id", sourceAsset.getId(Asset.ID));
        ctx.dispatch("asset-install", installReq, new ActionResponse());

        // create input asset for new sco
        Asset asset = DataManager.createAsset(ctx, sco.getId(Sco.ID), ScoAsset.TYPE_INPUT, sourceSco.getLong(Sco.VERSION));
        // create new asset host record
        AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
        aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
        aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
        ctx.update(aHost);

        // copy the input from source sco's output
        ShellUtil.copyFiles(new File (ConfigProperty.contentPath + sourceAsset.getString("physical-path")), 
        									new File (ConfigProperty.contentPath + asset.getString("physical-path")), null);
        // use build-input to enqueue the pdf2swf action
        Row requestRow = Row.emptyRow();
        requestRow.set("sco-id", sco.getId(Sco.ID));
        requestRow.set("pdf2swf", true);
        requestRow.set(Sco.SOURCE_ID, sourceSco.getId(Sco.ID));

        ActionRequest req = new ActionRequest(requestRow, ctx);
        ctx.dispatch("build-input", req, new ActionResponse());

        try
        {
            // Queued actions run now. On failure, the converted sco is deleted through sco-delete
            // and the error is rethrown.
            ctx.runQueuedActions();
        }
        catch (Exception e)
        {
            // delete the converted sco
            ActionRequest deleteReq = new ActionRequest(new HashMap(), ctx);
            deleteReq.set("sco-id", sco.getId(Sco.ID));
            ctx.dispatch("sco-delete", deleteReq, new ActionResponse());
            throw (e);
        }
        return sco;
    }
        
    /**
     * Specifically for SCO of "archive" or "mp4-archive" icons,
     * this check against a list of rights i.e. 
     * {AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.HOST}. If any
     * of the three rights are found for the hosting SCO, return true.
     * Returns false when the hosting SCO is a folder.
     * @param ctx - the action context ctx
     * @param rec - sco recording record handle
     * @return whether a permission check should be specially
     *         made or not
     */
    public static boolean hasSpecialRecordingPermission(Context ctx, Row rec) {
    	try {

    		// A sco that is not a recording is judged by its folder, which then must be a
    		// recording itself.
    		if (!Sco.ICON_ARCHIVE.equals(rec.getString(Sco.ICON)) 			
        			&& !Sco.ICON_MP4_ARCHIVE.equals(rec.getString(Sco.ICON))) {            			
        		// Not a recording itself, so check its parent
    			rec = ctx.fetch(new Sco(rec.getId(Sco.FOLDER_ID)));
    			if (!Sco.ICON_ARCHIVE.equals(rec.getString(Sco.ICON)) 			
            			&& !Sco.ICON_MP4_ARCHIVE.equals(rec.getString(Sco.ICON)) ) {
    				return false;
    			}
    		}
    		
    		Row scoFolder = ctx.fetch(new Sco(rec.getId(Sco.FOLDER_ID)));
    		if (Sco.TYPE_FOLDER.equals(scoFolder.getString(Sco.TYPE))) {
    			return false;
    		}

    		// An existence query for the user's VIEW, MINI_HOST or HOST on the recording's folder.
    		// Any error gives false.
    		Rows rowExists = ScoDAL.listPrincipals(ctx,
					rec.getId(Sco.FOLDER_ID),
					new String[] { AclEntry.VIEW, AclEntry.MINI_HOST,
					AclEntry.HOST }, true, ctx.getUserLogin(),
            		DBRows.ResultType.EXISTS);
    		boolean hasSpecRecPerm = rowExists.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

    		if (hasSpecRecPerm) {    			
    			logger.info(String.format("%d has passed a special recording permissions check ...", ctx.getUser().getDatabaseId()));
    		}

    		return hasSpecRecPerm;
    	}
    	catch (StatusException.NoData exNoData) {
    		return false;
    	}
    	catch (Exception e) {
    		logger.warn(e.getMessage(), e);
    		return false;
    	}
    };

    private static class DuplicateEvent extends ActionHandler {

        @Override
        public String getName() {
            return "duplicate-event";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "EVENT";
        }

        /**
         * Action duplicate-event. It copies an event that is not version 1 together with its
         * preferences, fields, group principal, view permission, detail, tags, social providers,
         * asset with interactions, and notify actions.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            if (req.contains(Sco.TYPE) && !Sco.TYPE_EVENT.equals(req.getString(Sco.TYPE))) {
                throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
            }

            Sco scoInfo = new Sco(ctx.fetch(new Sco(req.getId(Sco.ID))));
            Row sourceEventDetails = ctx.fetch(new EventDetail(scoInfo.getId(Sco.ID)));
            if (EventDetail.EVENT_VERSION_1.equals(sourceEventDetails.getString(EventDetail.EVENT_VERSION))) {
                throw new StatusException.Invalid.NotAllowed(EventDetail.EVENT_VERSION, 0);
            }

            if (!scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
            }

            // The caller needs MODIFY on the event and on its content source. If the source
            // sco is gone, the caller gets NotAvailable. If access to it is refused, the caller
            // gets DeniedOnSourceSco rather than the generic denial.
            ctx.checkPermissions(Context.Perm.MODIFY, scoInfo);
            try {
                Id contentSourceId = scoInfo.getId(Sco.SOURCE_ID);
                ctx.fetch(new Sco(contentSourceId));
                ctx.checkPermissions(Context.Perm.MODIFY, contentSourceId);
            } catch (StatusException.NoData e) {
                throw new StatusException.NoAccess.NotAvailable();
            } catch (StatusException.NoAccess.Denied ee) {
                throw new StatusException.NoAccess.DeniedOnSourceSco();
            }       

            //Folder where the event has to be duplicated.
            Acl dupEventAcl = new Acl();
            // An explicit target folder also needs MODIFY. Without one, the copy goes into
            // the source event's own folder.
            if (req.contains(Sco.FOLDER_ID)) {
                ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.FOLDER_ID));
                dupEventAcl.set(Acl.PARENT_ID, req.getId(Sco.FOLDER_ID));
            } else {
                dupEventAcl.set(Acl.PARENT_ID, scoInfo.getId(Sco.FOLDER_ID));
            }
            ctx.update(dupEventAcl);

            //Checking and updating the preferences of the duplicated event
            Preferences sourceEventPref = new Preferences();
            sourceEventPref.set(Preferences.ID, scoInfo.getId(Sco.ID));
            Row sourceEventPrefInfo = ctx.fetch(sourceEventPref);
            Preferences scoPref = new Preferences(sourceEventPrefInfo);
            // Preferences are copied before the copy is made, so the duplicate's time zone is the
            // source event's, and the copy below runs in that zone.
            scoPref.set(Acl.ID, dupEventAcl.getId(Acl.ID));
            ctx.update(scoPref);

            boolean uniqueName = req.contains("uniqueName") ? req.getBoolean("uniqueName") : false;

            // incrementName defaults to true when no name is sent, so the copy gets a name like
            // "Webinar (1)".
            boolean incrementName = req.contains("incrementName") ? req.getBoolean("incrementName") : !req.contains(Sco.NAME);

            TimeZone originalTz = ctx.getTimezone();
            TimeZone dupTz = AclManager.getTimeZone(ctx, dupEventAcl);
            Sco duplicateEvent;

            try {
                ctx.setTimezone(dupTz);
                // The copy carries dates and runs in the duplicate's time zone; the original zone
                // is restored in finally.
                duplicateEvent = createOrCopySco(ctx, req, scoInfo, dupEventAcl, true, uniqueName, null, incrementName, true);

                long expSeminarLoad = 0;
                Row quota = null;
                // The expected load comes from the source seminar's field, then from its quota
                // limit, and is 0 when neither can be read.
                try {
                    quota = QuotaManager.getSeminarQuota(ctx, scoInfo.getId(Sco.SOURCE_ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                    String semLoad = AclManager.getAclFieldValue(ctx, scoInfo.getId(Sco.SOURCE_ID), FieldName.AF_SEMINAR_EXPECTED_LOAD);
                    expSeminarLoad = Integer.parseInt(semLoad);
                } catch (Exception e) {
                    if (quota != null) {
                        expSeminarLoad = quota.getLong(AclQuota.LIMIT);
                    }
                }

                duplicateEvent.set(Sco.SOURCE_ID, scoInfo.getId(Sco.SOURCE_ID));
                // Seminar content gets the duration limit, the conflict and load checks, and the
                // expected load saved on the copy.
                if (isSeminar(ctx, scoInfo.getId(Sco.SOURCE_ID))) {
                    //throw error if duration exceeds the max allowed duration for Seminar enabled event
                    try {
                        if (req.contains(Sco.DATE_BEGIN) && req.contains(Sco.DATE_END)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                            Date ds = sdf.parse(req.getString(Sco.DATE_BEGIN));
                            Date de = sdf.parse(req.getString(Sco.DATE_END));
                            if (de.getTime() - ds.getTime() > ConfigProperty.maxEventWithSeminarDuration) {
                                throw new StatusException.Invalid.Range(Sco.DATE_BEGIN, 2, Sco.DATE_END, null);
                            }
                        }
                    } catch (ParseException ex) {}
                    
                    ScoManager.checkSessionConflictAndLoad(ctx, duplicateEvent, expSeminarLoad, 
                            duplicateEvent.getDate(Sco.DATE_BEGIN), duplicateEvent.getDate(Sco.DATE_END));

                    AclField af = new AclField();
                    af.set(AclField.ID, duplicateEvent.getId(Sco.ID));
                    af.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
                    af.set(AclField.VALUE, expSeminarLoad);
                    ctx.update(af);
                }

                ctx.update(duplicateEvent);
            } finally {
                ctx.setTimezone(originalTz);
            }

            // Copy the acl fields of the source event
            AclManager.copyAclFields(ctx, scoInfo.getId(Sco.ID), dupEventAcl);

            // Adding the Principal for the Duplicated Event
            ActionRequest scoPrincipalReq = new ActionRequest(new HashMap(), ctx);
            scoPrincipalReq.set(Principal.ACCOUNT_ID, scoInfo.getId(Sco.ACCOUNT_ID));
            scoPrincipalReq.set(Principal.NAME, duplicateEvent.getString(Principal.NAME));
            scoPrincipalReq.set(Principal.TYPE, Principal.TYPE_EVENT_GROUP);
            scoPrincipalReq.set(Principal.HAS_CHILDREN, true);
            scoPrincipalReq.set(Principal.IS_PRIMARY, false);
            scoPrincipalReq.set(Principal.IS_HIDDEN, false);
            scoPrincipalReq.set(Principal.DESCRIPTION, "{event-group}");
            scoPrincipalReq.set(Principal.LOGIN, duplicateEvent.getString(Principal.NAME));
            scoPrincipalReq.set(Sco.ID, duplicateEvent.getId(Sco.ID));
            ctx.dispatch("sco-principal-update", scoPrincipalReq, resp);

            // Updating the Hosts/Presenters for the Duplicated Event
            ActionRequest permisisonReq = new ActionRequest(new HashMap(), ctx);
            permisisonReq.set(Acl.ID, duplicateEvent.getString(Sco.ID));
            permisisonReq.set("owner-permission-id", AclEntry.HOST);
            permisisonReq.set(Principal.ID, Principal.ID_LOGGED_IN);
            
            // The logged-in principal keeps view on the copy only if it had view on the source;
            // otherwise that entry is removed.
            AclEntry srcEventHostEntry = new AclEntry();
            srcEventHostEntry.set(AclEntry.ID, scoInfo.getId(Sco.ID));
            srcEventHostEntry.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);
            srcEventHostEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);            
            try {
                ctx.fetch(srcEventHostEntry);
                permisisonReq.set(Permission.ID, "view");
                
            } catch(StatusException.NoData e) {
                permisisonReq.set(Permission.ID, "remove");
            }
            
            ctx.dispatch("permissions-update", permisisonReq, resp);

            EventDetail dupEventDetail = new EventDetail(sourceEventDetails);
            dupEventDetail.set(EventDetail.EVENT_ID, duplicateEvent.getId(Sco.ID));
            ctx.update(dupEventDetail);

            // Copy all the tag information
            EventDAL.updateAclTags(ctx, duplicateEvent, scoInfo.getId(Sco.ID));
            IDPSocialProviderDAL.duplicateSocialProvidersToAnEvent(ctx, scoInfo.getId(Sco.ACCOUNT_ID), scoInfo.getId(Sco.ID), duplicateEvent.getId(Sco.ID));

            // Copying the Asset from the parent Sco into the Duplicated Sco
            Asset dupAsset = null;
            try {
                // Without a source output asset, an input asset is created and build-input is
                // dispatched instead.
                dupAsset = copyAssetToNewSco(ctx, scoInfo, duplicateEvent, ScoAsset.TYPE_OUTPUT, false, true);
                
                // Copy all the asset interactions
                Row sourceAsset = ScoDAL.getAsset(ctx, scoInfo.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
                Rows sourceAssetInteractions = ScoDAL.getAssetInteractions(ctx, sourceAsset.getId(Asset.ID));
                for (Iterator iter = sourceAssetInteractions.iterator(); iter.hasNext();) {
                    Row sourceAssetInteraction = (Row) iter.next();

                    AssetInteraction dupAssetInteraction = new AssetInteraction();
                    // Each interaction gets a new id, and failures while copying its responses are
                    // ignored.
                    dupAssetInteraction.set(AssetInteraction.ID, ctx.getNextId());
                    dupAssetInteraction.set(AssetInteraction.SOURCE_INTERACTION_ID, sourceAssetInteraction.getId(AssetInteraction.SOURCE_INTERACTION_ID));
                    dupAssetInteraction.set(AssetInteraction.ASSET_ID, dupAsset);
                    dupAssetInteraction.set(AssetInteraction.NAME, sourceAssetInteraction.getString(AssetInteraction.NAME));
                    dupAssetInteraction.set(AssetInteraction.TYPE, sourceAssetInteraction.getLong(AssetInteraction.TYPE));
                    dupAssetInteraction.set(AssetInteraction.DISPLAY_SEQ, sourceAssetInteraction.getLong(AssetInteraction.DISPLAY_SEQ));
                    dupAssetInteraction.set(AssetInteraction.DESCRIPTION, sourceAssetInteraction.getString(AssetInteraction.DESCRIPTION));
                    dupAssetInteraction.set(AssetInteraction.IS_REQUIRED, sourceAssetInteraction.getBoolean(AssetInteraction.IS_REQUIRED));
                    dupAssetInteraction.set(AssetInteraction.DEFAULT_VALUE, sourceAssetInteraction.getString(AssetInteraction.DEFAULT_VALUE));
                    ctx.update(dupAssetInteraction);

                    // Copy all the asset responses
                    try {
                        ScoDAL.duplicateAssetResponses(ctx, sourceAssetInteraction.getId(AssetInteraction.ID),
                                dupAssetInteraction.getString(AssetInteraction.ID));
                    } catch (Exception e) {
                    }
                }
            } catch (StatusException.NoData e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("EventManager.DuplicateEvent: Exceptions while copying the asset from sco  " + scoInfo + " to " + duplicateEvent);
                }
                DataManager.createAsset(ctx, duplicateEvent, ScoAsset.TYPE_INPUT, 0L);
                ActionRequest buildInputActionReq = new ActionRequest(new HashMap(), ctx);
                buildInputActionReq.set(Sco.ID, duplicateEvent);
                ctx.dispatch("build-input", buildInputActionReq, resp);
            }

            // Create action using template resource associated with the duplicate sco
            Rows sourceActionInfos = ActionDAL.getActionRow(ctx, scoInfo.getId(Sco.ID), Action.TYPE_NOTIFY);
            for (Iterator<Row> iter = sourceActionInfos.iterator(); iter.hasNext();) {
                Row sourceActionInfo = iter.next();
                Acl actionAcl = new Acl();
                actionAcl.set(Acl.OWNER_PRINCIPAL_ID, ctx.getUser());
                actionAcl.set(Acl.PARENT_ID, duplicateEvent.getId(Sco.ID));
                ctx.update(actionAcl);
                Action dupAction = new Action();
                dupAction.set(Action.ID, actionAcl);
                dupAction.set(Action.TYPE, sourceActionInfo.getString(Action.TYPE));
                dupAction.set(Action.ZONE_ID, sourceActionInfo.getString(Action.ZONE_ID));
                dupAction.set(Action.ACL_ID, duplicateEvent.getId(Sco.ID));
                dupAction.set(Action.TEMPLATE_ID, sourceActionInfo.getId(Action.TEMPLATE_ID));
                dupAction.set(Action.DATE_SCHEDULED, sourceActionInfo.getDate(Action.DATE_SCHEDULED));
                dupAction.set(Action.BODY, sourceActionInfo.getString(Action.BODY));
                String sourceActionTemplate = sourceActionInfo.getString(Action.TEMPLATE_ID);
                String sourceActionStatus = sourceActionInfo.getString(Action.STATUS);
                // Aborted actions stay aborted. The event reminder, follow-up, invite, thank-you
                // and custom templates restart as new, and the rest are copied as complete with
                // their completion date.
                if (sourceActionStatus.equals(Action.STATUS_ABORTED)) {
                    dupAction.set(Action.STATUS, sourceActionInfo.getString(Action.STATUS));
                } else if (sourceActionTemplate.equals(Action.EVENT_REMINDER) || sourceActionTemplate.equals(Action.EVENT_ABSENTEE_FOLLOW_UP) || sourceActionTemplate.equals(Action.EVENT_INVITE) || sourceActionTemplate.equals(Action.EVENT_THANK_YOU) || sourceActionTemplate.equals(Action.EVENT_CUSTOM)) {
                    dupAction.set(Action.STATUS, Action.STATUS_NEW);
                } else {
                    dupAction.set(Action.STATUS, Action.STATUS_COMPLETE);
                    dupAction.set(Action.DATE_COMPLETED, sourceActionInfo.getDate(Action.DATE_COMPLETED));
                }
                ctx.update(dupAction);
                copyEventAclField(ctx, sourceActionInfo.getId(Action.ID), actionAcl, duplicateEvent);
                // Copy the mail detail related information for the action
                EventDAL.copyEmailDetails(ctx, dupAction, sourceActionInfo.getId(EmailDetail.ACTION_ID));
            }

            resp.add("sco", duplicateEvent);
        }
    }

    private static class ScoPrincipalList extends ActionHandler {

        @Override
        public String getName() {
            return "sco-principal-list";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        /**
         * Action sco-principal-list. It needs MODIFY on the sco and returns the principals of the
         * named group; an unknown group gives NoSuchItem.
         */
        @Override
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id scoId = req.getId(Sco.ID);
            String reqGroup = req.getString("group");

            ctx.checkPermissions(Context.Perm.MODIFY, scoId);

            ScoPrincipalGroup reqGroupEnum = null;
            try {
                reqGroupEnum = ScoPrincipalGroup.valueOfCustom(reqGroup);
            } catch (Exception e) {
                throw new StatusException.Invalid.NoSuchItem("group", 0);
            }

            Rows rows = ScoManager.getPrincipalbyScoGroup(ctx, scoId, reqGroupEnum, null, DBRows.ResultType.LIST);
            resp.add("sco-group", "principal", rows);
        }
    }

    private static class SeminarLicenseGracePeriod extends ActionHandler {

        @Override
        public String getName() {
            return "seminar-license-graceperiod";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        /**
         * Action seminar-license-graceperiod. sco-id is required. For a seminar it checks VIEW and
         * reports the grace status, with grace-period "true" when the status is above 0. An error
         * leaves quota-grace-info 0 with no grace-period, and a non-seminar gets an empty row.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            if (!req.contains(Sco.ID) || req.getString(Sco.ID) == null || req.getString(Sco.ID).equals("")) {
                throw new StatusException.Invalid.NotAllowed(Sco.ID, 0);
            }
            Row seminarInfo = Row.emptyRow();
            if (QuotaManager.isSeminar(ctx, req.getId(Sco.ID))) {
                ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));

                long quotaGracePeriod = 0;
                try {
                    quotaGracePeriod = QuotaManager.getQuotaGracePeriodStatus(ctx, req.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                    seminarInfo.set("quota-grace-info", quotaGracePeriod);
                    if (quotaGracePeriod > 0) {
                        seminarInfo.set("grace-period", "true");
                    } else {
                        seminarInfo.set("grace-period", "false");
                    }
                } catch (Exception e) {
                    seminarInfo.set("quota-grace-info", quotaGracePeriod);
                }
            }
            resp.add("semlicense-grace-info", seminarInfo);
        }
    }

    public static Rows getPrincipalbyScoGroup(Context ctx, Id scoId, ScoPrincipalGroup reqGroupEnum, String login,
            DBRows.ResultType resultType) throws Exception {
        // The group code passed to ScoDAL is 1 for ATTENDEE, 2 for ABSENTEE and -1 for every other
        // group.
        String[] permissions = getPermissionsForScoGroup(reqGroupEnum);
        int group;
        if (ScoPrincipalGroup.ATTENDEE.equals(reqGroupEnum)) {
            group = 1;
        } else if (ScoPrincipalGroup.ABSENTEE.equals(reqGroupEnum)) {
            group = 2;
        } else {
            group = -1;
        }
        return ScoDAL.getPrincipalbyScoGroup(ctx, scoId, group, permissions, login, resultType);
    }

    /**
     * APPROVED and ABSENTEE share one permission list and differ only in the group code set by
     * getPrincipalbyScoGroup.
     */
    public static String[] getPermissionsForScoGroup(ScoPrincipalGroup reqGroupEnum) {
        String[] permissions = null;
        switch (reqGroupEnum) {
            case HOST:
                permissions = new String[]{AclEntry.HOST};
                break;
            case INVITED:
                permissions = new String[]{AclEntry.INVITED, AclEntry.HOST};
                break;
            case REGISTERED:
                permissions = new String[]{AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST, AclEntry.PENDING, AclEntry.DENIED};
                break;
            case APPROVED:
                permissions = new String[]{AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST};
                break;
            case ATTENDEE:
                permissions = new String[]{AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.INVITED, AclEntry.HOST, AclEntry.EVIL_HOST};
                break;
            case ABSENTEE:
                permissions = new String[]{AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST};
                break;
            case DENIED:
                permissions = new String[]{AclEntry.DENIED};
                break;
        }
        return permissions;
    }

    /**
     * Installs the source asset, creates the destination asset (version 0 unless copyVersion),
     * marks it ready on this host, copies its files and deploys it.
     */
    private static Asset copyAssetToNewSco(Context ctx, Sco sourceSco, Sco destSco, String type, boolean copyVersion, boolean copyAssetInteraction) throws Exception {
        long version = 0;
        if (copyVersion) {
            version = getMaxVersion(ctx, sourceSco);
        }
        Row sourceAsset = ScoDAL.getAsset(ctx, sourceSco.getId(Sco.ID), type);

        // Install the source asset
        ActionRequest actionReq = new ActionRequest(new HashMap(), ctx);
        actionReq.set("asset-id", sourceAsset.getId(Asset.ID));
        ctx.dispatch("asset-install", actionReq, new ActionResponse());

        // Create the Asset Record for the newly duplicated sco
        Asset destAsset = DataManager.createAsset(ctx, destSco, type, version);
        // Create assethost record for the asset
        AssetHost aHost = new AssetHost(destAsset.getId(Asset.ID));
        aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
        aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
        ctx.update(aHost);
        // Copy the files from the content folder to the destination location
        ShellUtil.copyFiles(
                new File(ConfigProperty.contentPath + sourceAsset.getString("physical-path")),
                new File(ConfigProperty.contentPath + destAsset.getString("physical-path")), null);
        ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
        deployReq.set("asset-id", destAsset.getId(Asset.ID));
        deployReq.set("archive", false);
        ctx.dispatch("asset-deploy", deployReq, new ActionResponse());

        return destAsset;
    }

	/**
	 * Copies an action's acl fields to the new action acl. User name, email, id and mail-to are
	 * replaced with the current user's values, and the two date fields with the given sco's dates.
	 */
	private static void copyEventAclField(Context ctx, Id sourceAclId, Id destAclId,Row sourceScoInfo) throws Exception
        {

		AclField sourceField = new AclField(sourceAclId);
		String myEmail = ctx.fetch(new AclField(ctx.getUser(),FieldName.AF_EMAIL)).getString(AclField.VALUE);
		Rows sourAclFields = ctx.fetchRows(sourceField);
		for(Iterator<Row> iter = sourAclFields.iterator();iter.hasNext();)
		{
			Row sourceAclField = iter.next();
			String sourceFieldId = sourceAclField.getString(AclField.FIELD_ID);
			AclField destField  = new AclField(destAclId);
			destField.set(AclField.FIELD_ID,sourceAclField.getId(AclField.FIELD_ID));
			if(sourceFieldId.equals(FieldName.AF_AD_USER_FULL_NAME))
				destField.set(AclField.VALUE,ctx.fetch(new Principal(ctx.getUser())).getString(Principal.NAME));
			else if(sourceFieldId.equals(FieldName.AF_AD_USER_EMAIL))
				destField.set(AclField.VALUE,myEmail);
			else if(sourceFieldId.equals(FieldName.AF_AD_USER_ID))
				destField.set(AclField.VALUE,ctx.getUser().getDatabaseId());
			else if(sourceFieldId.equals(FieldName.AF_AD_DATE_BEGIN_ISO_8601))
				destField.set(AclField.VALUE,sourceScoInfo.getString(Sco.DATE_BEGIN));
			else if(sourceFieldId.equals(FieldName.AF_AD_DATE_END_ISO_8601))
				destField.set(AclField.VALUE,sourceScoInfo.getString(Sco.DATE_END));
			else if(sourceFieldId.equals(FieldName.AF_AD_EMAIL_TO))
				destField.set(AclField.VALUE,myEmail);
			else
				destField.set(AclField.VALUE,sourceAclField.getString(AclField.VALUE));
                	ctx.update(destField);
		}
	}

    public static String getOwnerName(Context ctx, Id sco) throws Exception
    {
        return ScoDAL.getOwnerName(ctx, sco);
    }

	public static Row getWebappBannerForSco(Context ctx, Id sco) throws Exception
	{
		return ScoDAL.getWebappBannerForSco(ctx, sco);
	}

    public static Rows getScoContents(Context ctx, Id sco, String folderFilter, Filter filter, boolean counters, boolean sourceName,boolean edited) throws Exception
    {
        return ScoDAL.getContents(ctx, sco, folderFilter, filter, counters, sourceName, edited, true);
    }

    private static class ScoSeminarsSessionsCount extends ActionHandler
    {
        public String getName () { return "sco-seminars-sessions-count" ; }
        public int getUpdate () { return 1 ; }
        public long getAccess () { return 5L ; }
        public String getModuleId () { return "SCO" ; }

        /**
         * Action sco-seminars-sessions-count. A missing sco or a tree gets an empty list;
         * otherwise the session counts for the sco are returned and the time taken is logged.
         */
        public void execute (Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception
            {
                long now = System.currentTimeMillis() ;
                Sco licenseSco = new Sco(req);
                Row scorow = null;
                try { scorow = ctx.fetch(licenseSco) ; } catch (Exception e ) { }
                if( scorow == null ) {
                    resp.add("sessioncounts", "sessioncount", new LinkedList());
                    return;
                }
                String type = scorow.getString(Sco.TYPE);
                if(type.equals(Sco.TYPE_TREE)){
                    resp.add("sessioncounts", "sessioncount", new LinkedList());
                    return;
                }
                LinkedList<Row> counts = ScoDAL.getSeminarSessionCounts(ctx, licenseSco.getId(Sco.ID)) ;
                resp.add("sessioncounts", "sessioncount", counts) ;
                logger.info( "ScoSeminarsSessionsCount took time = " + ( System.currentTimeMillis() - now));
            }
    }

    //Checks a seminar session being scheduled for conflicts and cluster load
    //Throws exception if the cluster capacity would be exceeded or if there is another session which may conflict
    public static void checkSessionConflictAndLoad(Context ctx, Row sessionEventSco, long newload, Date beginDate, Date endDate) throws Exception {

        // The license is the parent license of the session's seminar. When it can't be fetched,
        // every check is skipped.
        Row sourceSco = ctx.fetch(new Sco(sessionEventSco.getId(Sco.SOURCE_ID)));
        Id scoId = sessionEventSco.getId(Sco.ID);
        Sco theSco = new Sco(scoId);
        Id licenseId = getSeminarParentLicense(ctx,sourceSco);
        Row licenseSco = null;
        try {
            licenseSco = ctx.fetch(new Sco(licenseId)) ;
        }catch( Exception e ) {}
        if( licenseSco == null ) {
            return;
        }
        // seminarScheduleBuffer is in seconds, so 900 widens the window by 15 minutes on each
        // side.
        long begindatems = beginDate.getTime() - (ConfigProperty.seminarScheduleBuffer * 1000L) ;
        long enddatems = endDate.getTime() + (ConfigProperty.seminarScheduleBuffer * 1000L) ;
        Date startdate = new Date(begindatems) ;
        Date enddate = new Date(enddatems) ;

        Rows sessions = ScoDAL.findAllSeminarSessionsInLicenseWithinTimeframe(ctx,licenseId,startdate,enddate,true);
        // Any other session of the license inside the widened window is a conflict, provided its
        // seminar can be fetched.
        for(Iterator iter = sessions.iterator();iter.hasNext();) {
            Row row = (Row)iter.next() ;

            if( row.getId(Sco.ID).getDatabaseId() != theSco.getDatabaseId() ) {
                Id folderId = row.getId(Sco.SOURCE_ID);
                try {
                    Row seminar = ctx.fetch(new Sco(folderId)) ;
                    throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN,0,row.getString(Sco.NAME),seminar.getString(Sco.NAME));
                }catch(StatusException.NoData data ){}
            }
        }
        // If the next session of this seminar begins within the launch buffer of this session's end, disallow scheduling
        Row session = ScoDAL.getNextSeminarEventSession(ctx, sourceSco.getId(Sco.ID), endDate);
        // seminarLaunchBuffer is in seconds. With 1800, a next session starting 20 minutes after
        // this one ends is a conflict.
        long DOUBLE_BUFFER = ConfigProperty.seminarLaunchBuffer * 1000L;
        if (session != null && session.getId(Sco.ID).getDatabaseId() != scoId.getDatabaseId()) { //skip if upcoming session is the same session that is being updated
            long timediff = endDate.getTime()-session.getDate(Sco.DATE_BEGIN).getTime();
            if (Math.abs(timediff) < DOUBLE_BUFFER) {
                logger.debug("Session conflict due to upcoming session at "+session.getDate(Sco.DATE_BEGIN) + " for same seminar ");
                Id folderId = session.getId(Sco.SOURCE_ID);
                Row seminar = ctx.fetch(new Sco(folderId)) ;
                throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN,0,session.getString(Sco.NAME),seminar.getString(Sco.NAME));
            }
        }

        // If the previous session of this seminar ended within the launch buffer of this session's begin, disallow scheduling
        session = ScoDAL.getPreviousSeminarEventSession(ctx, sourceSco.getId(Sco.ID), beginDate);
        if (session != null && session.getId(Sco.ID).getDatabaseId() != scoId.getDatabaseId()) { //skip if previous session is the same session that is being updated
            long timediff = beginDate.getTime() - session.getDate(Sco.DATE_END).getTime();
            if ( Math.abs(timediff) < DOUBLE_BUFFER) {
                logger.debug("Session conflict due to previous session at "+ session.getDate(Sco.DATE_END) + " for same seminar ");
                Id folderId = session.getId(Sco.SOURCE_ID);
                Row seminar = ctx.fetch(new Sco(folderId)) ;
                throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN,0,session.getString(Sco.NAME),seminar.getString(Sco.NAME));
            }
        }

        // Load is checked only above the threshold and when seminar load validation is enabled.
        if( newload <= ConfigProperty.quotaValueSemLicenseViolationThreshold ) {
            return;
        }
        if (!ConfigProperty.isValidateSeminarLoad) {
            logger.info( "No cluster capacity calculation performed. VALIDATE_SEMINAR_LOAD = " + ConfigProperty.isValidateSeminarLoad);
            return ;
        }

        long existingSemLoad = ScoDAL.getExpectedSeminarLoadForEventSession(ctx, scoId);
        long currentSeminarLoad = 0;

        try {
            currentSeminarLoad = ScoDAL.getTotalSeminarSessionsLoad(ctx, startdate, enddate,
            ConfigProperty.quotaValueSemLicenseViolationThreshold);
        } catch(Exception ex) {
            logger.info("Schedule Seminar load 0 (zero) due to seminar load calculation error = "+ex.getMessage());
        }

        boolean sameslot = false;

        // When this session already has a load and its stored dates relate to the new ones in one
        // of the listed patterns, the old load is subtracted so it is not counted twice.
        if(existingSemLoad > 0){
            Row sessionRow = ctx.fetch(theSco);
            Date dbdatebegin = sessionRow.getDate(Sco.DATE_BEGIN);
            Date dbdateend = sessionRow.getDate(Sco.DATE_END);
            if(((dbdatebegin.after(beginDate)) && (dbdateend.before(endDate))) ||
                ((dbdatebegin.before(beginDate)) && (dbdateend.before(endDate))) ||
                ((dbdatebegin.before(endDate)) && (dbdateend.after(endDate))) ||
                ((dbdatebegin.before(beginDate)) && (dbdateend.after(endDate))))
            {
                sameslot = true;
            }
        }

        //newload i.e. expected load for this event session matched with cumulative load of all event sessions.
        long totalSeminarExpectedLoad = currentSeminarLoad + newload;
        if (sameslot) totalSeminarExpectedLoad = totalSeminarExpectedLoad - existingSemLoad;

        if (totalSeminarExpectedLoad > ConfigProperty.maxSeminarLoadAllowedPerCluster) {
            logger.info( "WARNING: cluster capacity threshold exceeded; expected number of users exceeding cluster capacity via large serminars only; sco_id=" + scoId.getDatabaseId() + "; start_time=" + startdate + "; end_time=" + enddate + "; num_users=" + newload );
            logger.info( " MaxSeminarLoadAllowed = " + ConfigProperty.maxSeminarLoadAllowedPerCluster + ", Total Expected load= " +  totalSeminarExpectedLoad + ", currentSeminarLoad= " + currentSeminarLoad );
            throw new StatusException.Invalid.ClusterCapacityOverload( Sco.DATE_BEGIN , 0 );

        }
    }

    public static class  getAllSeminarSessionsEvents extends ActionHandler {

        public String getName() {
            return "get-all-seminar-sessions-events";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        /**
         * Action get-all-seminar-sessions-events. For a seminar, after a VIEW check, it returns
         * the account's licenses, seminars and sessions in the range as XML, using the account-id
         * from the request.
         */
        public void execute(Context ctx, ActionRequest req,
                            ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            if (ScoDAL.isSeminar(ctx, sco)) {
	            Date startdate = sco.getDate(Sco.DATE_BEGIN);
	            Date enddate = sco.getDate(Sco.DATE_END);
                long account_id =  sco.getLong(Sco.ACCOUNT_ID);
                ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
	            String xml = getAllAccountSessionsEventsInTimeframe(ctx, account_id, startdate, enddate);
	            Row row = Row.emptyRow();
	            row.set("seminarxml", xml);
	            resp.add("seminars", row);

	     	} else {
	            logger.error( "Invalid Seminar Sco " +  req.getId(Sco.ID) );
	 	    }
     	}

    }

    /**
     * Builds XML nested as account > semlicense > seminar > session. Named webinar licenses other
     * than the user's own are left out, and seminars the user can't fetch drop their sessions.
     */
    public static String getAllAccountSessionsEventsInTimeframe(Context ctx, long accountid, Date startdate, Date enddate) throws Exception{

        String result = null;
	    Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
	    Map<String, String> accountMap = new HashMap<String, String>();
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d hh:mm:ss a yyyy");
		displayDateFormat.setTimeZone(ctx.getTimezone());

		Row accountRow = ScoDAL.getAccountDetails(ctx, accountid);
		long account_id = accountRow.getLong("accountid");
		String accountxml = "<account  actid=\""  + accountRow.getLong("accountid") + "\"  name=\"" + escapeSeminarName(accountRow.getString("name")) + "\" domain=\"" + escapeSeminarName(accountRow.getString("domainname")) + "\"  >";
		accountMap.put("" + account_id, accountxml);

		Map<String, String> licenseMap = new HashMap<String, String>();
		Map<String, List<String>> accountlicMap = new HashMap<String, List<String>>();
		Map<String, String> licLoadMap = new HashMap<String, String>();
		Rows licensrows = ScoDAL.getLicenseForAccount(ctx, accountid);
		for( Iterator<Row> iter = licensrows.iterator(); iter.hasNext(); ) {
            Row row = iter.next();
            long licid = row.getLong("licid");
            long acctid = row.getLong("acctid");
            String licname = row.getString("name");
            String quota_id = row.getString("quota-id");
            if(quota_id.equals(AclQuota.TYPE_NAMED_WEBINAR)) {
		        if( myWebinarLicenseId==null || myWebinarLicenseId.getDatabaseId()!=licid ) {
                    continue;
                }
            }
            Date sDate=  row.getDate("date-begin", ctx.getTimezone());
            String stdate = sDate != null ? Row.toISO8601(sDate.getTime(),ctx.getTimezone(),true) : "";
            Date eDate=  row.getDate("date-end", ctx.getTimezone());
            // Outside the license term, the shown end date moves to the grace date while the
            // context date is within 30 days after the end.
            if( ctx.getDate().after(row.getDate(AclQuota.DATE_END)) || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN)) ) {
                // 30 days grace period after the license end
                Date gracedate = new Date(row.getDate(AclQuota.DATE_END).getTime() + 2592000000L);
                if( !ctx.getDate().after(gracedate) && !ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN)) ) {
                    eDate = gracedate;
                }
            }
            String endate = eDate != null ?  Row.toISO8601(eDate.getTime(),ctx.getTimezone(),true) : "" ;
            long limit = row.getLong("limit");
            String licxml = "<semlicense  licid=\""  + licid + "\" accountid=\"" + acctid + "\" name=\"" + escapeSeminarName(licname) + "\" startdate=\"" + ( stdate != null ? stdate : "" ) + "\" displaystartdate=\"" + ( sDate != null ? sDate.getTime():"" ) + "\" enddate=\"" + ( endate != null ? endate : "" ) + "\" displayenddate=\"" + ( eDate != null ? eDate.getTime():"") + "\" limit=\"" + limit + "\" >";
            licenseMap.put("" + licid, licxml);
            licLoadMap.put("" + licid, ""+ limit);

            List<String> licensids = accountlicMap.get("" + acctid);
            if (licensids == null) {
                licensids = new ArrayList<String>();
                licensids.add("" + licid);
                accountlicMap.put("" + acctid, licensids);
            } else {
                licensids.add("" + licid);
            }
        }

        Map<String, String> seminarsMap = new HashMap<String, String>();
        Map<String, List<String>> licseminarsMap = new HashMap<String, List<String>>();

        Map<String, List<String>> sessionsMap = new HashMap<String, List<String>>();
        Rows sessionrows = ScoDAL.findAllSessionsWithinTimeFrame(ctx, accountid, startdate, enddate,0,true);
        for( Iterator<Row> iter = sessionrows.iterator(); iter.hasNext(); ) {
            Row row = iter.next();
            long semid = row.getLong("semid");
            boolean hasPermission = true;
            try {
                Id seminarId = row.getId("semid");
                String semxml = seminarsMap.get("" + semid);
                if (semxml == null) {
                    Row semrow = ctx.fetch(new Sco(seminarId));
                    long account = semrow.getLong("account-id");
                    String seminarname = semrow.getString("name");
                    long semlicid = getSeminarParentLicense(ctx, semrow).getDatabaseId();
                    String seminarxml = "<seminar  semid=\"" + semid + "\" accountid=\"" + account + "\" name=\"" + escapeSeminarName(seminarname) + "\"";
                    String load = licLoadMap.get("" + semid);
                    if (load != null) {
                        seminarxml += " expected-load=\"" + load + "\"";
                    }
                    seminarxml += " >";
                    seminarsMap.put("" + semid, seminarxml);

                    List<String> semids = licseminarsMap.get("" + semlicid);
                    if (semids == null) {
                        semids = new ArrayList<String>();
                        semids.add("" + semid);
                        licseminarsMap.put("" + semlicid, semids);
                    } else {
                        semids.add("" + semid);
                    }
                }
            } catch ( Exception e ) {
                //Not allowed to fetch this seminar
                hasPermission = false;
            }
            if( hasPermission ) {
                long sessionid = row.getLong("sessionid");
                long account = row.getLong("account-id");
                String seminarname = row.getString("name");
                String type = row.getString("session-type");
                if(type.equalsIgnoreCase("5")){
                    type = "seminarsession";}
                else if(type.equalsIgnoreCase("16")){
                    type = "event";}
                long expload = row.getLong("expload");
                Date sDate = row.getDate("date-begin", ctx.getTimezone());
                String stdate = sDate != null ? Row.toISO8601(sDate.getTime(),ctx.getTimezone(),true) : "";
                Date eDate = row.getDate("date-end", ctx.getTimezone());
                String endate = eDate != null ? Row.toISO8601(eDate.getTime(),ctx.getTimezone(),true) : "";
                String sessionXML = "<session  sessionid=\"" + sessionid + "\" semid=\"" + semid + "\" accountid=\"" + account + "\" expected-load=\"" + expload + "\" name=\"" + escapeSeminarName(seminarname) + "\" type=\"" + type + "\" startdate=\"" + stdate + "\" displaystartdate=\"" + ( sDate != null ? sDate.getTime():"") + "\" enddate=\"" + endate + "\" displayenddate=\"" + ( eDate !=  null ? eDate.getTime():"") + "\"";
                sessionXML += " />";
                List<String> semxmls = sessionsMap.get("" + semid);
                if (semxmls == null) {
                    semxmls = new ArrayList<String>();
                    semxmls.add(sessionXML);
                } else {
                    semxmls.add(sessionXML);
                }
                sessionsMap.put("" + semid, semxmls);
            }
        }
        result = prepareAllSeminarSessionXML(accountMap, accountlicMap, licenseMap, licseminarsMap, seminarsMap, sessionsMap);
        return result;
    }

    /**
     * Writes the account, its licenses, each license's seminars and each seminar's sessions,
     * closing each element. Seminars under licenses missing from the account list are not written.
     */
    private static String prepareAllSeminarSessionXML(Map<String, String> accountMap, Map<String, List<String>> accountLicMap, Map<String, String> licMap, Map<String, List<String>> licseminarsMap, Map<String, String> seminarsMap, Map<String, List<String>> sessionsMap) {
        StringBuilder builder = new StringBuilder();
        for (Iterator<String> iter = accountMap.keySet().iterator(); iter.hasNext();) {
            String accountId = iter.next();
            String accountxml = accountMap.get(accountId);
            builder.append(accountxml + "\n");
            List<String> licids = accountLicMap.get(accountId);
            if (licids != null) {
                for (int i = 0; i < licids.size(); i++) {
                    String licxml = licMap.get(licids.get(i));
                    builder.append(licxml + "\n");
                    List<String> seminars = licseminarsMap.get(licids.get(i));
                    if (seminars != null) {
                        for (int j = 0; j < seminars.size(); j++) {
                            builder.append(seminarsMap.get(seminars.get(j)));
                            List<String> sessions = sessionsMap.get(seminars.get(j));
                            if (sessions != null) {
                                for (String session : sessions) {
                                    builder.append(session);
                                }
                            }
                            builder.append("</seminar>\n");
                        }
                    }
                    builder.append("</semlicense>\n");
                }
            }
            builder.append("</account>\n");
        }
        return builder.toString();
    }

    /**
     * Escapes the five XML special characters, and null stays null. Q&A "Live" becomes Q&amp;A
     * &quot;Live&quot;.
     */
    private static String escapeSeminarName(String str) {
        if (str == null)
        return null;

        StringBuffer sb = new StringBuffer();
        int strLength = str.length();
        for (int strIdx = 0; strIdx < strLength; strIdx++) {
        char ch = str.charAt(strIdx);
        if (ch == '&') {
                sb.append("&amp;");
            } else if (ch == '\'') {
                sb.append("&apos;");
            } else if (ch == '\"') {
                sb.append("&quot;");
            } else if (ch == '<') {
        sb.append("&lt;");
    } else if (ch == '>') {
        sb.append("&gt;");
    } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

	public static class getSeminarEventSession extends ActionHandler {

		@Override
		public String getName() {
			return "get-next-seminar-event-session";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		/**
		 * Action get-next-seminar-event-session. For a seminar with VIEW it reports the running
		 * session info and the next session, plus the license's next session while on standby. A
		 * sco that is not a seminar gets type "invalid".
		 */
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Sco sco = new Sco(req);
			Row ret = Row.emptyRow();
			boolean standby = true;
			logger.info("Entering get-next-seminar-event-session call");
			if (QuotaManager.isSeminar(ctx, req.getId(Sco.ID))) {
				ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
				ret.set("type", "");
				ret.set("datebegin", "");
				ret.set("session-name", "");
				// The buffer is seminarLaunchBuffer converted from seconds to milliseconds.
				ret.set("buffer", (ConfigProperty.seminarLaunchBuffer) * 1000L);
				ret.set("limit", ConfigProperty.quotaValueOutsideScheduledTime
						+ "");
				ret.set("s_seminarSessionId", "");

				logger.info("get-next-seminar-event-session checkpermission success");
				Row nextSeminarSession = ScoDAL.getNextSeminarEventSession(
						ctx, req.getId(Sco.ID), ctx.getDate());
				logger.info("get-next-seminar-event-session getNextSeminarEventSession success for time = "
						+ ctx.getDate());
				// A failure in the running info is only logged, leaving standby true and the
				// defaults in place.
				try {
					logger.info("get-next-seminar-event-session before calling getRunningSeminarInfo ");
					Row seminarinfo = QuotaManager.getRunningSeminarInfo(ctx,
							sco);
					if (seminarinfo.contains("standby")) {
						standby = seminarinfo.getBoolean("standby");
						ret.set("standby", standby);

					}

					if (seminarinfo.contains("meeting-start-time")) {
						ret.set("meeting-start-time",
								seminarinfo.getDate("meeting-start-time"));
					} else {
						ret.set("meeting-start-time", "");
					}
					if (seminarinfo.contains("meeting-end-time")) {
						ret.set("meeting-end-time",
								seminarinfo.getDate("meeting-end-time"));
					} else {
						ret.set("meeting-end-time", "");
					}
					if (seminarinfo.contains("session-name")) {
						ret.set("current-session-name",
								seminarinfo.getString("session-name"));
					} else {
						ret.set("current-session-name", "");
					}
					ret.set("limit", seminarinfo.getString("limit"));

					ret.set("s_seminarSessionId",
							seminarinfo.getString("sessionid"));

				} catch (Exception e) {
					logger.error("getRunningSeminarInfo::exception with error message "
							+ e.getMessage());
				}
				if (nextSeminarSession != null) {
					Row aclSco = ctx.fetch(sco);
					Row licenseSco = null;
					Id parentScoId = null;
					try {
						parentScoId = aclSco.getId(Sco.FOLDER_ID);
						licenseSco = ctx.fetch(new Sco(parentScoId));
					} catch (StatusException.NoData nd) {
					}

	
					logger.info("get-next-seminar-event-session getNextSeminarEventSession found next session for time = "
							+ ctx.getDate());

					// The next-session fields are set only when the seminar's folder can be
					// fetched.
					if (licenseSco != null) {
						ret.set("type", nextSeminarSession.getString(Sco.TYPE));
						ret.set("datebegin",
								nextSeminarSession.getDate(Sco.DATE_BEGIN));

						ret.set("session-name",
								nextSeminarSession.getString(Sco.NAME));
						ret.set("buffer",
								(ConfigProperty.seminarLaunchBuffer) * 1000L);

					}
				} else {
					logger.info("get-next-seminar-event-session::getNextSeminarEventSession no session found for time = "
							+ ctx.getDate());
				}
				// while on standby, report the next session of the seminar license
				if (standby) {
					ret.set("next-license-session-datebegin", "");

					Row aclSco = ctx.fetch(sco);
					Id semLicenseId = aclSco.getId(Sco.FOLDER_ID);

					Row nextSession = null;
					try {
						nextSession = ScoDAL
								.getNextSeminarLicenseEventSession(ctx,
										semLicenseId, 0);
						if (nextSession != null) {
							ret.set("next-license-session-datebegin",
									nextSession.getDate(Sco.DATE_BEGIN));
						}
					} catch (StatusException.NoData nd) {
						ret.set("next-license-session-datebegin", "");
						logger.info("get-next-seminar-event-session next-license-session-datebegin error no date ");
					}

				}

			} else {
				// not actual seminar
				ret.set("type", "invalid");
				ret.set("datebegin", "");
				ret.set("session-name", "");
				ret.set("standby", "");
				ret.set("buffer", "");
				ret.set("current-session-name", "");
				ret.set("meeting-start-time", "");
				ret.set("meeting-end-time", "");
				ret.set("s_seminarSessionId", "");

				logger.info("get-next-seminar-event-session NOT A SEMINAR ");
			}
			resp.add("nextsession", ret);
		}

	}

	/**
	 * Expected load for a session: the quota limit capped at maxSeminarQuotaValue bounds the
	 * requested value. With threshold 100 and quota 500: no value gives 500 (useQuotaValue) or
	 * 100, "50" gives 50, "200" gives 500, and "abc" gives 100. With quota 40, "50" gives 40. No
	 * quota throws IllegalParent.
	 */
	private static long getNewSeminarLoad(Context ctx, ActionRequest req,
			Row parentSco, boolean useQuotaValue) throws Exception {
		Row quota = null;
		try {
			quota = QuotaManager.getSeminarQuota(ctx, parentSco.getId(Sco.ID),
					AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
		} catch (Exception e) {
			logger.info("Unexpected error, no-quota, no-license for this seminar license id: "
					+ parentSco.getId(Sco.ID).getDatabaseId());
			throw new StatusException.Invalid.IllegalParent(
					FieldName.AF_SEMINAR_EXPECTED_LOAD, 0);
		}

		long maxQuota = quota.getLong(AclQuota.LIMIT);

		maxQuota = (maxQuota > ConfigProperty.maxSeminarQuotaValue) ? ConfigProperty.maxSeminarQuotaValue
				: maxQuota;

		String param1 = AclField.FIELD_ID + "="
				+ FieldName.AF_SEMINAR_EXPECTED_LOAD + "," + AclField.VALUE;
		String newLoad = null;
		if (req.contains(param1)) {
			newLoad = req.getString(param1);
		}
		long expSeminarLoad = 0;

		try {
			if (newLoad == null) {
				if (useQuotaValue) {
					expSeminarLoad = maxQuota;
				} else {
					expSeminarLoad = (maxQuota > ConfigProperty.quotaValueSemLicenseViolationThreshold) ? ConfigProperty.quotaValueSemLicenseViolationThreshold
							: maxQuota;
				}
			} else {
				expSeminarLoad = Integer.parseInt(newLoad);

				if (expSeminarLoad > ConfigProperty.quotaValueSemLicenseViolationThreshold) {
					// set from quota
					expSeminarLoad = maxQuota;
				} else {
					// within the threshold, so just check if it's smaller than quota
					if (maxQuota < expSeminarLoad) {
						// set from quota
						expSeminarLoad = maxQuota;
					}
				}

			}
		} catch (Exception e) {
			logger.info("Invalid seminar-expected-load value  "
					+ newLoad
					+ " is passed. use quota value to be the exp-load: "
					+ ConfigProperty.quotaValueSemLicenseViolationThreshold);
			expSeminarLoad = ConfigProperty.quotaValueSemLicenseViolationThreshold;

		}

		return expSeminarLoad;

	}

	public static long getSeminarSessionExtensionCount(Context ctx,
			Id sessionId) throws Exception {
		return ScoDAL.getSeminarSessionExtensionCount(ctx, sessionId);
	}

	private static class ScoSessionSeminarList extends ActionHandler {
		@Override
		public String getName() {
			return "sco-session-seminar-list";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		/**
		 * Action sco-session-seminar-list. It returns the seminars under a seminar sco that have a
		 * non-zero quota, caching the quota per license. A named webinar quota counts only within
		 * the user's own license, and return-all=false stops after the first seminar.
		 */
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Sco sco = new Sco(req);
			boolean isSeminar = isSeminar(ctx, sco);

			if (isSeminar == false) {
				ctx.checkPermissions(Context.Perm.SEE_IN_LIST, sco);
			}

			Filter filter = new Filter(req);

			boolean containSort = false;
			String[] keys = req.columns();
			for (int i = 0; (keys != null) & (i < keys.length); i++) {
				String key = keys[i].toLowerCase();
				if (key.startsWith("sort-")) {
					containSort = true;
					break;
				}
			}
			if (!req.contains("sort-name")) {
				req.set("sort9-name", "asc");
			}
			req.set("sort-depth", "desc");

			// with return-all set to false, only the first seminar with quota
			// is returned
			boolean returnAllList = true;

			if (req.contains("return-all")) {
				returnAllList = req.getBoolean("return-all");
			}

			if (isSeminar) {
				Map<String, String> licQuotaMap = new HashMap<String, String>();
				Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx,
						ctx.getUser());
				Rows scos = ScoDAL.getSeminars(ctx, sco, filter);
				Iterator<Row> iter = scos.iterator();
				List<Row> sems = new ArrayList<Row>();

				while (iter.hasNext()) {
					try {
						Row row1 = iter.next();
						if (isSeminar(ctx, row1.getId(Sco.ID))) {

							String quotaValue = licQuotaMap.get(row1.getId(
									Sco.FOLDER_ID).getDatabaseId()
									+ "quota-limit");

							String quotaId = licQuotaMap.get(row1
									.getId(Sco.FOLDER_ID).getDatabaseId()
									+ "quota-limit");
							if (quotaValue == null) {
								try {
									Row quota = QuotaManager.getSeminarQuota(
											ctx, row1.getId(Sco.FOLDER_ID),
											AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
									if (!quota.getString(AclQuota.QUOTA_ID)
											.equals(AclQuota.TYPE_NAMED_WEBINAR)) {
										licQuotaMap.put(row1
												.getId(Sco.FOLDER_ID)
												.getDatabaseId()
												+ "quota-limit",
												quota.getString(AclQuota.LIMIT));
										licQuotaMap.put(
												row1.getId(Sco.FOLDER_ID)
														.getDatabaseId()
														+ "quota-id",
												quota.getString(AclQuota.QUOTA_ID));
									} else {
										// a named-webinar quota only counts within the
										// user's own webinar license

										if ((myWebinarLicenseId != null)
												&& isScoEqualOrChild(ctx,
														myWebinarLicenseId, row1
																.getId(Sco.FOLDER_ID))) {
											licQuotaMap.put(
													row1.getId(Sco.FOLDER_ID)
															.getDatabaseId()
															+ "quota-limit",
													quota.getString(AclQuota.LIMIT));
											licQuotaMap.put(
													row1.getId(Sco.FOLDER_ID)
															.getDatabaseId()
															+ "quota-id",
													quota.getString(AclQuota.QUOTA_ID));
										} else {
											licQuotaMap.put(
													row1.getId(Sco.FOLDER_ID)
															.getDatabaseId()
															+ "quota-limit", "0");
											licQuotaMap.put(
													row1.getId(Sco.FOLDER_ID)
															.getDatabaseId()
															+ "quota-id", "");
										}

									}
								} catch (Exception e) {
									licQuotaMap.put(
											row1.getId(Sco.FOLDER_ID)
													.getDatabaseId()
													+ "quota-limit", "0");
									licQuotaMap.put(
											row1.getId(Sco.FOLDER_ID)
													.getDatabaseId()
													+ "quota-id", "");
								}
							}
							// check quota here
							quotaValue = licQuotaMap.get(row1
									.getId(Sco.FOLDER_ID).getDatabaseId()
									+ "quota-limit");
							quotaId = licQuotaMap.get(row1.getId(Sco.FOLDER_ID)
									.getDatabaseId() + "quota-id");

							// A quota of "0" marks an unusable license, and its seminars are
							// skipped.
							if (!quotaValue.equalsIgnoreCase("0")) {
								// valid quota

								Row seminar = Row.copyRow(row1);
								seminar.set("quota", quotaValue);
								seminar.set("quota-id", quotaId);

								sems.add(seminar);

								if (!returnAllList && sems.size() > 0) {
									break;
								}

							}
						}

					} catch (Throwable t) {
						// skip rows that fail and continue with the next one
						continue;
					}
				}

				resp.add("session-seminar-list", "sco", sems);

			}

		}
	}

	/**
	 * Collects the sco shortcuts, mapping each shortcut type to its SCO.
	 * 
	 * @param ctx
	 *            The calling context.
	 * @return A HashMap with the key being the shortcut type, and the values
	 *         being the Id's of the SCOs associated with those shortcuts.
	 * @throws Exception
	 */
	public static HashMap<String, Id> getScoShortcutsMap(Context ctx)
			throws Exception {

		// When shortcut types repeat, the last row read wins.
		HashMap<String, Id> scoShortcutsMap = new HashMap<String, Id>();

		Rows scoRows = ScoDAL.getShortcuts(ctx, null);

		Iterator i = scoRows.iterator();

		while (i.hasNext()) {
			Row curRow = (Row) i.next();
			scoShortcutsMap.put(curRow.getString(ScoShortcut.TYPE),
					curRow.getId(ScoShortcut.SCO_ID));
		}

		return scoShortcutsMap;
	}

	/**
	 * Creates a meeting through sco-update and gives the current user HOST on it. Without
	 * retryOnFailure the failure status is rethrown.
	 */
	public static Map createUserMeetingInFolder(Context ctx, String name,
			String url_path, Id folderId, Boolean retryOnFailure)
			throws Exception {

		ActionResponse scoUpdateResponse = new ActionResponse();

		Row requestRow = Row.emptyRow();

		requestRow.set(Sco.TYPE, Sco.TYPE_MEETING);

		requestRow.set(Sco.FOLDER_ID, folderId);

		requestRow.set(Sco.NAME, name);

		// An empty url_path lets sco-update generate the url.
		if (!url_path.isEmpty()) {
			requestRow.set(Sco.URL, url_path);
		}

		ActionRequest scoUpdateRequest = new ActionRequest(requestRow, ctx);

		/*
		 * Without retryOnFailure the error is thrown to the caller; with it,
		 * a duplicate name is numbered and a rejected url-path is dropped
		 * until the update succeeds.
		 */
		try {
			ctx.dispatch("sco-update", scoUpdateRequest, scoUpdateResponse);
		} catch (StatusException e) {
			if (!retryOnFailure)
				throw (StatusException) scoUpdateResponse.getStatus();

			// Example: when "Weekly" is taken, the retries are "Weekly 2", then "Weekly 3", until
			// the status is ok.
			int i = 2;
			while (!scoUpdateResponse.getStatus().getCode().equals("ok")) {
				// keep coming back and trying till valid parameters are found.
				if (scoUpdateResponse.getStatus().getCode().equals("invalid")
						&& scoUpdateResponse.getStatus().getSubcode()
								.equals("duplicate")) {
					if (Arrays.binarySearch(scoUpdateResponse.getStatus()
							.getCommentParams(), "name") >= 0) {
						requestRow.set(Sco.NAME, name + " " + String.valueOf(i));
						scoUpdateRequest = new ActionRequest(requestRow, ctx);
						scoUpdateResponse = new ActionResponse();
						ctx.dispatch("sco-update", scoUpdateRequest,
								scoUpdateResponse, false);
					} else if (Arrays.binarySearch(scoUpdateResponse.getStatus()
							.getCommentParams(), "url-path") >= 0) {
						if (requestRow.contains(Sco.URL))
							requestRow.remove(Sco.URL);
						scoUpdateRequest = new ActionRequest(requestRow, ctx);
						scoUpdateResponse = new ActionResponse();

						ctx.dispatch("sco-update", scoUpdateRequest,
								scoUpdateResponse, false);
					} else {
						throw (StatusException) scoUpdateResponse.getStatus();
					}
					i++;
				} else if (scoUpdateResponse.getStatus().getCode()
						.equals("invalid")
						&& Arrays
								.binarySearch(scoUpdateResponse.getStatus()
										.getCommentParams(), "url-path") >= 0) {
					if (requestRow.contains(Sco.URL))
						requestRow.remove(Sco.URL);
					scoUpdateRequest = new ActionRequest(requestRow, ctx);
					scoUpdateResponse = new ActionResponse();

					ctx.dispatch("sco-update", scoUpdateRequest,
							scoUpdateResponse, false);
				} else {
					throw (StatusException) scoUpdateResponse.getStatus();
				}
			}
		}
		// The new sco's map gives the id used for the HOST grant.
		Map returnMap = (Map) scoUpdateResponse.getResultMap().get("sco");
		
		ActionResponse permissionsUpdateResp = new ActionResponse();
		requestRow = Row.emptyRow();
		requestRow.set(Acl.ID, (String) returnMap.get(Sco.ID));
		requestRow.set(Principal.ID, ctx.getUser());
		requestRow.set(Permission.ID, AclEntry.HOST);
		ActionRequest permissionsUpdateReq = new ActionRequest(requestRow, ctx);
		ctx.dispatch("permissions-update", permissionsUpdateReq,
				permissionsUpdateResp);
			
		return returnMap;

	}

	public static Rows getSeminarEventSessionDetails(Context ctx,
			Date startdate, Date enddate, int load) throws Exception {

		return ScoDAL.findAllSessionsWithinTimeFrame(ctx, 0L,
				startdate, enddate, load, false);
	}

	/**
	 * Returns seminar usage details for the seminar sessions within the given
	 * date range.
	 * 
	 * @param ctx
	 *            The calling context.
	 * @return A xml string with session id , actual and expected load.
	 * 
	 * @throws Exception
	 */
	@Deprecated
	public static String getSeminarEventUsageInfo(Context ctx, Date startdate,
			Date enddate, int load) throws Exception {
		// Writes one session element per session in the frame, with expected and concluded
		// participant load; dates are written with Date.toString.
		StringBuilder builder = new StringBuilder();

		Rows sessionrows = ScoDAL.findAllSessionsWithinTimeFrame(ctx, 0L,
				startdate, enddate, load, false);

		// now iterate over each session and get the user load
		Iterator iter = sessionrows.iterator();
		while (iter.hasNext()) {

			Row session = (Row) iter.next();
			Id sessionid = session.getId("sessionid");
			Id seminarid = session.getId("semid");
			String name = session.getString(Sco.NAME);
			// escape the name for use in an xml attribute
			if (name != null) {
				name = name.replace("&", "&amp;").replace("\"", "&quot;")
						.replace("<", "&lt;").replace(">", "&gt;");
			}

			long expectedload = session.getLong("expload");
			Date dateBegin = session.getDate(Sco.DATE_BEGIN);
			Date dateEnd = session.getDate(Sco.DATE_END);
			long participants = ScoDAL
					.getConcludedSeminarSessionParticipants(ctx, seminarid,
							dateBegin, dateEnd);
			builder.append("<session sessionid=\"" + sessionid.getDatabaseId());
			builder.append("\" name=\"" + name);
			builder.append("\" seminarid=\"" + seminarid.getDatabaseId());
			builder.append("\" expectedload=\"" + expectedload);
			builder.append("\" actualload=\"" + participants);
			builder.append("\" begindate=\"" + dateBegin.toString());
			builder.append("\" enddate=\"" + dateEnd.toString());
			builder.append("\"/>");
		}
		return builder.toString();

	}

	/*
	 * Returns the next upcoming large seminar session of the seminar, starting
	 * from startTime.
	 */
	public static Row getUpcomingLargeSeminarEventSession(Context ctx,
			Id seminarId, Date startTime) {

		return ScoDAL.getNextUpcomingLargeSeminarEventSession(ctx, seminarId,
				startTime);

	}

	private static class updateScoURL extends ActionHandler {
		@Override
		public String getName() {
			return "update-sco-url";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		/**
		 * Action update-sco-url. It needs MODIFY, a validated url of 1 to 60 characters, and a
		 * meeting sco.
		 */
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			/*
			 * If URL sent is an empty string just remove the row from action
			 * request.
			 */
			if (req.contains(Sco.URL)) {
				if (req.getString(Sco.URL).equals("")) {
					req.remove(Sco.URL);
				}
			}

			Sco sco = new Sco(req.getId(Sco.ID));
			ctx.checkPermissions(Context.Perm.MODIFY, sco);

			/*
			 * Check and sanitize the incoming url path
			 */
			String scoNewURL = Sco.validateUrlFragment(req.getString(Sco.URL));
			// Length is checked after validateUrlFragment, so the 60-character limit applies to
			// the cleaned value.
			if ((scoNewURL.length() > 60)
					|| (scoNewURL.length() < 1)) {
				throw (new StatusException.Invalid.Range(Sco.URL, 0, 1, 60));
			}

			Row scoInfo = ctx.fetch(sco);
			// cannot update the urlpath for SCO which are NOT meetings.
			if (!scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)) {

				throw (new StatusException.Invalid.InvalidType(Sco.ID));
			}
			ScoDAL.updateScoURL(ctx, sco.getId(Sco.ID), scoNewURL);
		}
	}

	// Even if we choose not to preserve recordings we dispatch a sco-delete
	private static class preserveRecordingsBeforeDeletingRooms extends ActionHandler {
		
		public String getName () {
			return "preserve-recordings-before-deleting-rooms";
		}
		
		public int getUpdate () { return 2; }

		public long getAccess () { return 1L; }
		
		public String getModuleId () {
			return "SCO";
 		}

		/**
		 * Action preserve-recordings-before-deleting-rooms. With preserve-recordings, each room's
		 * recordings are moved into preserve folders before sco-delete runs for all rows.
		 */
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			ctx.getUser ();

			boolean preserveRecordings = (req.contains ("preserve-recordings") && req.getBoolean ("preserve-recordings"));
			
			if (!preserveRecordings) {
				logger.info ("Don't preserve recordings.");
				ctx.dispatch ("sco-delete", req, new ActionResponse());
				return;
			}
		
			try {
				Iterator <Row> roomItr = req.getRows().iterator();
				
				while (roomItr.hasNext()) {
					Sco roomSco = (new Sco(ctx, roomItr.next()));
					
					boolean hasRecording = ScoDAL.hasRoomRecordings (ctx, roomSco.getId(Sco.ID));
					if (!hasRecording) {
						continue;
					}
					
					// Identify the tree type of the room.
					String roomType = ScoDAL.getTreeTypeOfSco (ctx, roomSco.getId(Sco.ID));
	
					// Find destination information.
					String destinationTreeType = null;
					String preserveRecordingFolderName = null;
	
					// Shared room trees map to the content shortcut and user trees to my-content.
					// When the user has no my-content shortcut, content is used instead.
					if ( Tree.TYPE_MEETING.equals(roomType)
						 || Tree.TYPE_COURSE.equals(roomType)
						 || Tree.TYPE_SEMINAR.equals(roomType)) {
						destinationTreeType = Tree.TYPE_CONTENT;
						preserveRecordingFolderName = "{tree-type-preserve-recordings}";
					} else if ( Tree.TYPE_USER_MEETING.equals(roomType)
							    || Tree.TYPE_USER_COURSE.equals(roomType)) {
						destinationTreeType = Tree.TYPE_MY_CONTENT;
						preserveRecordingFolderName = "{tree-type-user-preserve-recordings}";
					} 
							
					Rows scoShortcuts = ScoDAL.getShortcuts(ctx, null);
					Row contentFolderSco = null;
					Iterator<Row> scItr = scoShortcuts.iterator();
					
					while (scItr.hasNext()) {
						Row curRow = scItr.next();
						if (curRow.getString(ScoShortcut.TYPE).equals(destinationTreeType)) {
							contentFolderSco = curRow;
							break;
						}
					}
					
					// incase we could not find a user-preserve-recordings folder then just use shared-preserve-recordings
					if (contentFolderSco == null) {
						if (destinationTreeType == Tree.TYPE_MY_CONTENT) {
							destinationTreeType = Tree.TYPE_CONTENT;
							preserveRecordingFolderName = "{tree-type-preserve-recordings}";
							scItr = scoShortcuts.iterator();
							
							while (scItr.hasNext()) {
								Row curRow = scItr.next();
								if (curRow.getString(ScoShortcut.TYPE).equals(destinationTreeType)) {
									contentFolderSco = curRow;
									break;
								}
							}
						}
					}
	
					// The folder chain is the preserve folder, then a folder per room type, then
					// one folder per room; each level is found or created.
					Id preserveRecordingsFolderId = getOrCreateRecordingsFolderScoId (ctx, contentFolderSco.getId (Sco.ID), preserveRecordingFolderName);
					
					String recordingSubFolderType = null;
					
					if (Tree.TYPE_MEETING.equals (roomType) || Tree.TYPE_USER_MEETING.equals (roomType)) {
						recordingSubFolderType = "{tree-type-preserve-meeting-recordings}";
					}
					else if (Tree.TYPE_COURSE.equals (roomType) || Tree.TYPE_USER_COURSE.equals (roomType)) {
						recordingSubFolderType = "{tree-type-preserve-training-recordings}";
					}
					else if (Tree.TYPE_SEMINAR.equals (roomType)) {
						recordingSubFolderType = "{tree-type-preserve-seminar-recordings}";
					}
					
					Id recordingRoomTypeFolderId = getOrCreateRecordingsFolderScoId (ctx, preserveRecordingsFolderId, recordingSubFolderType);
	
					Row roomScoRow = ctx.fetch(roomSco);
					
					// Room "Sales" with id 1234 gets the folder "Sales_1234".
					Id roomRecordingsFolderId = getOrCreateRecordingsFolderScoId (ctx, recordingRoomTypeFolderId, (roomScoRow.getString(Sco.NAME) + "_" + roomScoRow.getString (Sco.ID)));
					
					ArrayList<Row> recordingScos = new ArrayList<Row>();
					Rows recordings = ScoDAL.getRoomRecordings (ctx, roomSco.getId(Sco.ID));
					Iterator<Row> recording_itr = recordings.iterator();
					
					while (recording_itr.hasNext ()) {						
						Row row = recording_itr.next();
						Row newRow = Row.emptyRow ();
						newRow.set (Sco.ID, row.getId (Sco.ID));
						recordingScos.add(newRow);
					}
	
					logger.info ("preserveRecordingsBeforeDeletingRooms: Moving recordings for room:" + roomRecordingsFolderId);
					ActionRequest recordingMoveReq = new ActionRequest(Rows.getRows(recordingScos), ctx);						
					recordingMoveReq.set (Sco.FOLDER_ID, roomRecordingsFolderId);					
					ctx.dispatch("sco-move", recordingMoveReq, new ActionResponse());
				}
			}
			catch (StatusException.NoData e) {
				throw e;
			}
			
			ctx.dispatch ("sco-delete", req, new ActionResponse());
		}
		
		/**
		 * Finds a child folder by name, or creates it through sco-update, and returns its id.
		 */
		private Id getOrCreateRecordingsFolderScoId (Context ctx, Id parentFolderId, String name) throws Exception {
			Id myRecordingsFolderScoId = null;
			try {
				Row myRecordingsFolder = ScoDAL.getScoByNameAndFolder(ctx, name, parentFolderId);
				myRecordingsFolderScoId = myRecordingsFolder.getId (Sco.ID);			
			}
			catch (StatusException.NoData e) {
				logger.info ("getOrCreateRecordingsFolderSco: Creating folder: " + name);
				ActionRequest myRecordingFolderCreateReq = new ActionRequest (new HashMap(), ctx);
				myRecordingFolderCreateReq.set (Sco.NAME, name);
				myRecordingFolderCreateReq.set (Sco.FOLDER_ID, parentFolderId);
				myRecordingFolderCreateReq.set (Sco.TYPE, Sco.TYPE_FOLDER);
				myRecordingFolderCreateReq.set (Sco.ICON, Sco.ICON_FOLDER);
				ActionResponse myRecordingFolderCreateResp = new ActionResponse();
				
				ctx.dispatch ("sco-update", myRecordingFolderCreateReq, myRecordingFolderCreateResp);
				
				Map myRecordingScoMap = (HashMap)myRecordingFolderCreateResp.getResultMap().get ("sco");
				Sco myRecordingSco = new Sco();
				myRecordingSco.set (Sco.ID, (String)myRecordingScoMap.get ("sco-id"));
				myRecordingsFolderScoId = myRecordingSco.getId (Sco.ID);
			}
			return myRecordingsFolderScoId;
		}
	}

	/**
	 * True when the room has an owner principal.
	 */
	public static boolean isUserVirtualClassroom (Context ctx, Id scoId, Id accountId) {
		Id principalId = ScoDAL.getMyScoOwnerPrincipalId (ctx, scoId, accountId);
	    return (principalId != null);
	}
	
	/**
	 * Adding: a user without an allocation gets a new license in the seminar tree with the group's
	 * limit. An existing license is re-enabled, and when the group changed its quota and session
	 * loads are reset to the new limit. Removing disables the allocation and license only when the
	 * allocation's group matches.
	 */
	public static void addRemoveWebinarLicense (Context ctx, Id principalId, Id groupId, Id accountId, boolean add) throws Exception {
		Row entry = ScoDAL.getNamedWebinarLicenseAllocation (ctx, principalId);
		if(add) {
			Principal grp = new Principal(ctx.fetch(new Principal(groupId)));
			if(entry == null) {
				logger.debug("Generate new webinar license to user " + principalId.getDatabaseId() + " as part of webinar group id = " + groupId.getDatabaseId());

				Row seminartree = getTreeByType(ctx, Tree.TYPE_SEMINAR, accountId);
	
				Integer limit = Principal.getNamedWebinarGroupLimit(grp.getString(Principal.TYPE));
				Account account = new Account(accountId);
				Account accountInfo = new Account(ctx.fetch(account));
				Id licId = createWebinarLicense (ctx, accountInfo, principalId, seminartree.getId(Tree.ID), limit);
				
				//allocate license to user
				NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
				lic.set(NamedWebinarLicenseAllocation.ID, principalId);
				lic.set(NamedWebinarLicenseAllocation.LICENSE_ID, licId);
				lic.set(NamedWebinarLicenseAllocation.DISABLED, false);
				lic.set(NamedWebinarLicenseAllocation.GROUP_ID, groupId);
				ctx.update(lic);
	
			}
			else {
				//reenable license sco
				Sco licSco = new Sco();
				licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
				licSco.set (Sco.DISABLED, false);
				ctx.update (licSco);
				
				logger.debug ("Undeleting old webinar license " + entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID) + " for user " + principalId.getDatabaseId());
				//check if group id is same
				if (groupId.getDatabaseId() != entry.getId(NamedWebinarLicenseAllocation.GROUP_ID).getDatabaseId()) {
					//change quota
					AclQuota licQuota = new AclQuota ();
					licQuota.set (AclQuota.ID, entry.getId (NamedWebinarLicenseAllocation.LICENSE_ID));
					licQuota.set (AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR);
					
					Integer limit = Principal.getNamedWebinarGroupLimit(grp.getString(Principal.TYPE));
					licQuota.set (AclQuota.LIMIT, limit.intValue());
					licQuota.set (AclQuota.SOFT_LIMIT, limit.intValue());
	
					ctx.update (licQuota);
					logger.debug ("User added to new webinar group " + groupId.getDatabaseId() + " old group " + entry.getId (NamedWebinarLicenseAllocation.GROUP_ID).getDatabaseId());
					logger.debug ("change quota limit for webinar license " + entry.getId (NamedWebinarLicenseAllocation.LICENSE_ID) + " to " + limit);
					
					int cnt = ScoDAL.updateSeminarSessionEventLoad (ctx, entry.getId (NamedWebinarLicenseAllocation.LICENSE_ID), limit.intValue());
					logger.debug ("change seminar load for " + cnt + " seminar session and events to " + limit);
				}
					
				int cnt = ScoDAL.undeleteNamedWebinarLicenseAllocation (ctx, principalId, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID), groupId);
				logger.debug ("enable " + cnt + " entry in weblinar license allocation for principal " + principalId.getDatabaseId());
			}
		}
		else {
			if(entry != null) {
				logger.debug("User " + principalId.getDatabaseId() + " removed from webinar group " + 
									entry.getId(NamedWebinarLicenseAllocation.GROUP_ID).getDatabaseId());
				logger.debug ("Deleting webinar license allocation, webinar license and session and events associated with license " + entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId());
				Id egroupId = entry.getId (NamedWebinarLicenseAllocation.GROUP_ID);
				//check if group id is same
				if(egroupId.getDatabaseId() == groupId.getDatabaseId()) 
				{
					NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
					lic.set(NamedWebinarLicenseAllocation.ID, principalId);
					lic.set(NamedWebinarLicenseAllocation.LICENSE_ID, 
								entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
					lic.set(NamedWebinarLicenseAllocation.DISABLED, true);
					ctx.update(lic);
		
					Sco licSco = new Sco();
					licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
					licSco.set (Sco.DISABLED, true);
					ctx.update(licSco);
				}
			}
		}
	}
	
	
	/**
	 * Creates the license folder in the seminar tree, named "login # id" with a derived url, plus
	 * a named webinar quota with the given limit, no expiry and notifications off.
	 */
	private static Id createWebinarLicense(Context ctx, Account accountInfo, Id principalId, Id seminarTreeId, int grouptype) throws Exception {

		Acl licenseAcl = new Acl();
		
		licenseAcl.set(Acl.PARENT_ID, seminarTreeId);
		ctx.update(licenseAcl);

		Principal principal = new Principal (principalId);
		Row user = ctx.fetch (principal);
		Sco licsco = new Sco();
		licsco.set(Sco.ACCOUNT_ID, accountInfo);
		licsco.set(Sco.FOLDER_ID, seminarTreeId);
		licsco.set(Sco.TYPE, Sco.TYPE_FOLDER);
		licsco.set(Sco.ICON, Sco.TYPE_FOLDER);
		licsco.set(Sco.ID, licenseAcl.getId(Acl.ID));
		licsco.set(Sco.DISABLED, false);
		//generate a unique name
		long id = licsco.getId (Sco.ID).getDatabaseId();

		licsco.set(Sco.NAME, user.getString (Principal.LOGIN) + " # " + id);
		// scramble the ACL id into an eight-digit number for the URL
		id = ((58733L*id) % 9000L + 1000L)*10000L + ((58733L*(4321L + id + id/9000L)) % 9000L + 1000L);
		// Each half is (58733*x) % 9000 + 1000, so it lies in 1000..9999. Acl id 1 gives 5733 and
		// 9026, so the url is "/f57339026/".
		licsco.set (Sco.URL, ("/f" + String.valueOf (id) + "/"));
		ctx.update(licsco);

		//quota - none used yet, limit given by the group type
		AclQuota licQuota = new AclQuota ();
		licQuota.set (AclQuota.ID, licsco.getId (Sco.ID));
		licQuota.set (AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR);
		licQuota.set (AclQuota.USED, 0L);
		licQuota.set (AclQuota.LIMIT, grouptype);
		licQuota.set (AclQuota.SOFT_LIMIT, grouptype);
		licQuota.set (AclQuota.DATE_BEGIN, ctx.getDate());
		licQuota.set (AclQuota.DATE_END, ConfigProperty.NO_EXPIRY);
		licQuota.set (AclQuota.THRESHOLD_PCT, 100L);
		licQuota.set (AclQuota.LOGIN_NOTIF, false);
		licQuota.set (AclQuota.EMAIL_NOTIF, false);
		licQuota.set (AclQuota.MONTHLY_EMAILS, false);

		ctx.update (licQuota);
		
		return licenseAcl.getId (Acl.ID);

	}
	
	
	private static class ScoMyWebinarLicenseInfo extends ActionHandler
	{
		public String getName()
		{
			return "sco-my-webinar-license-info";
		}

		public int getUpdate()
		{
			return 1;
		}

		public long getAccess()
		{
			return 1L;
		}

		public String getModuleId()
		{
			return "SCO";
		}

		/**
		 * Returns the webinar license of the given principal, or of the user when none is given;
		 * nothing is added when there is none.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id principalId = req.contains (Principal.ID) ? req.getId (Principal.ID) : ctx.getUser();
			Id myWebinarLicenceId = ScoDAL.getMyWebinarLicenseId (ctx, principalId);
			
			if (myWebinarLicenceId != null) {
				resp.add ("user-webinar-license", Row.emptyRow().set (Sco.ID, myWebinarLicenceId));
			}
		}
	}

	private static class ScoUserWebinarLicenseInfo extends ActionHandler
	{
		public String getName()
		{
			return "sco-user-webinar-license-info";
		}

		public int getUpdate()
		{
			return 1;
		}

		public long getAccess()
		{
			return 1L;
		}

		public String getModuleId()
		{
			return "SCO";
		}

		/**
		 * Returns a principal's license allocation in an account, which needs MODIFY on the
		 * account.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id principalId = req.getId (Principal.ID);
			Id accountId = req.getId (Account.ID);
	
			ctx.checkPermissions(Context.Perm.MODIFY, accountId);
			
			resp.add ("user-webinar-license", ScoDAL.getUserWebinarLicenseAllocation (ctx, accountId, principalId));
		}
	}
	
	/**
	 * Lists a folder with folders first and returns copies of the rows.
	 */
	private static LinkedList<Row> getUserWebinars(Context ctx, 
			ActionRequest req,
			Id scoId) throws Exception
	{
		req.set("sort0-is-folder", "desc");
		Rows webinarRows = 
			ScoDAL.getContents
				(ctx, 
				scoId,
				null,
				new Filter(req),
				false,
				false,
				false,
				true);
			
		Iterator<Row> iter = webinarRows.iterator();
		LinkedList<Row> webinarsList = new LinkedList<Row>();
		while(iter.hasNext())
		{
			Row webinarRow = iter.next();
			Row webinarCopy = Row.copyRow(webinarRow);
			
			webinarsList.add(webinarCopy);
		}
		return webinarsList;
	}
	
	private static class WebinarUserList extends ActionHandler
	{
		public String getName()
		{
			return "webinar-user-list";
		}
		
		public int getUpdate()
		{
			return 1;
		}
		
		public long getAccess()
		{
			return 1L;
		}
		
		public String getModuleId()
		{
			return "SCO";
		}
		
		/**
		 * Action webinar-user-list. It returns the user's own webinar license contents, a folder's
		 * contents, or, for the shared seminar tree, the named webinar users with their quota.
		 */
		public void execute
		( Context ctx, ActionRequest req, ActionResponse resp
		) throws Exception
		{
			Id myWebinarLicenceId = ScoDAL.getMyWebinarLicenseId (ctx, ctx.getUser());
			Sco sco = new Sco(req);
			
			if(myWebinarLicenceId != null && isScoEqualOrChild (ctx, myWebinarLicenceId, sco))
			{
				LinkedList<Row> webinarsList = getUserWebinars(ctx, req, sco);
				
				resp.add("seminar-licenses", "sco", webinarsList);
				return;
			}
			
			if(ctx.isLimitedAdmin())
			{
				ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue (Permission.BIT_OVERRIDE_BIT), ctx.getUser());
			}
			else
			{
				ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
			}
			
			Id scoId = sco.getId(Sco.ID);
			Id sharedSeminarsId = 
				ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID);

			long sharedSeminarsLong = sharedSeminarsId.getDatabaseId();
			long scoIdLong = scoId.getDatabaseId();
			
			if(sharedSeminarsLong != scoIdLong)
			{
				//not the shared seminars tree: list the webinars in this folder
				LinkedList<Row> webinarsList = getUserWebinars(ctx, req, scoId);
				
				resp.add("seminar-licenses", "sco", webinarsList);
				return;
		        }					
			
			Rows rows = ScoDAL.getNamedWebinarUsers(ctx, req);
			LinkedList<Row> dest = new LinkedList<Row>();
			Iterator<Row> iter = rows.iterator();
			
			while (iter.hasNext())
			{
				Row destRow = iter.next();
				Row user = Row.copyRow(destRow);
				
				try
				{
					Row quota = QuotaManager.getSeminarQuota(ctx, destRow.getId(Sco.ID), AclQuota.TYPE_NAMED_WEBINAR);
					user.set("quota", quota.getLong(AclQuota.LIMIT));
					user.set("quota-id",quota.getString(AclQuota.QUOTA_ID));
				}
				catch(Exception e)
				{
					user.set("quota", "");
					user.set("quota-id", "");
				}
				
				dest.add(user);
			}
			
			resp.add("user-webinar-licenses", "sco", dest);
			resp.add("hide-tabs", Row.emptyRow ().set ("hide-level-2", true));
		}
	}
	
	/**
	 * True when the ids match or the parent's id appears in the child's navigation path.
	 */
	private static boolean isScoEqualOrChild(Context ctx, Id parent, Id child) throws Exception
	{
		if(parent.getDatabaseId() == child.getDatabaseId())
		{
			return true;
		}
		
	    Rows rows = ScoDAL.getScoNav(ctx, child);
	    Iterator<Row> iter = rows.iterator();
	    
	    while(iter.hasNext())
	    {
	        Row row = iter.next();
	        
	        if(row.getId(Sco.ID).getDatabaseId() == parent.getDatabaseId())
	        {
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	public static int disableWebinarLicenseScos (Context ctx, Id accountId) throws Exception
	{
		return ScoDAL.disableWebinarLicenseScos (ctx, accountId);
	}

    private static class ScoSeminarMove extends ActionHandler {

        public String getName() {
            return "sco-seminar-move";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        /**
         * Action sco-seminar-move. It moves up to maxSeminarMoveLimit seminars from one license
         * folder to another of the same account, each in its own context and transaction. The
         * results are split into success and failure lists.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id sourceLicenseId = req.getId("source-license-id");
            Id destLicenseId = req.getId("destination-license-id");

            Sco sourceLicenseSco = new Sco(sourceLicenseId);
            Sco destLicenseSco = new Sco(destLicenseId);

            // The account must have manage rights.
            ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());

            // Do a sanity check on the license IDs returned and make sure that
            // they're actually seminar licenses.
            if (ScoManager.isSeminar(ctx, sourceLicenseSco) &&
                    ScoManager.isSeminar(ctx, destLicenseSco)) {

                // Check that we don't have the same source and destination
                // If that's the case we throw an error.
                if (sourceLicenseId.getDatabaseId() == destLicenseId.getDatabaseId()) {
                    throw new StatusException.Invalid.IllegalValue("destination-license-id", 0);
                }

                // Check that both source and destination are folders
                Row sourceRow = ctx.fetch(sourceLicenseSco);
                // A license passes when either its type or its icon is folder.
                if (!sourceRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) &&
                        !sourceRow.getString(Sco.ICON).equals(Sco.ICON_FOLDER)) {
                    throw new StatusException.Invalid.InvalidType(Sco.ID);
                }

                Row descRow = ctx.fetch(destLicenseSco);
                if (!descRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) &&
                        !descRow.getString(Sco.ICON).equals(Sco.ICON_FOLDER)) {
                    throw new StatusException.Invalid.InvalidType(Sco.ID);
                }

                // Both seminar folders must belong to the same account
                if (sourceRow.getId(Sco.ACCOUNT_ID).getDatabaseId() !=
                        descRow.getId(Sco.ACCOUNT_ID).getDatabaseId()) {
                    throw new StatusException.Invalid.NotAllowed(Sco.ACCOUNT_ID, 0);
                }

                // Get the seminars for the source seminar license
                ActionRequest nreq = new ActionRequest(req);
                nreq.set("filter-rows", ConfigProperty.maxSeminarMoveLimit);
                Rows seminars = ScoDAL.getContents(ctx, sourceLicenseSco, null, new Filter(nreq), false, false, false, true);
                Iterator<Row> iter = seminars.iterator();
                List<Row> successRows = new ArrayList<Row>();
                List<Row> failedRows = new ArrayList<Row>();

                // For each seminar for the source, move it to the destination.
                while (iter.hasNext()) {
                    Row row = iter.next();
                    if (ScoManager.isSeminar(ctx, row.getId(Sco.ID))) {
                        Row newRow = Row.emptyRow();
                        newRow.set(Sco.ID, row.getId(Sco.ID));
                        newRow.set(Sco.NAME, row.getString(Sco.NAME));

                        Context nctx = new Context("sco-seminar-move");
                        ActionRequest scoMoveReq = new ActionRequest(newRow, nctx);
                        scoMoveReq.set(Sco.FOLDER_ID, destLicenseId);
                        ActionResponse scoMoveResp = new ActionResponse();

                        // Use a separate transaction for each SCO

                        try {
                            nctx.beginTrans();
                            nctx.dispatch("sco-move", scoMoveReq, scoMoveResp);
                            logger.debug("successfully moved seminar " + row.getId(Sco.ID).getDatabaseId() + " to seminar license " + destLicenseId.getDatabaseId());
                            successRows.add(newRow);
                            nctx.commitTrans();
                        } catch (Exception e) {
                            logger.debug("failed to move seminar " + row.getId(Sco.ID).getDatabaseId() + " to seminar license " + destLicenseId.getDatabaseId());
                            failedRows.add(newRow);
                            nctx.failTrans();
                        }
                    }
                }

                if (successRows.size() > 0) {
                    resp.add("success-seminar-move-list", "seminar", successRows);
                }

                if (failedRows.size() > 0) {
                    resp.add("failed-seminar-move-list", "seminar", failedRows);
                }
            } else {
                // Throw exception if either the source or destination license are not seminar licenses.
                throw new StatusException.Invalid.InvalidType(Sco.ID);
            }
        }


    }

    private static class ScoDeleteEventsMeetingMove extends ActionHandler {

        public String getName() {
            return "sco-delete-events-meeting-move";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        /**
         * Disables the present and future events of the rows, then dispatches sco-move with the
         * same request.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ArrayList<Id> scoList = new ArrayList<Id>();

            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                scoList.add(i.next().getId(Sco.ID));
            }

            // get all events by sco
            Rows rows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList);
            // update their 'disabled' flag to true
            Iterator<Row> i1 = rows.iterator();
            while (i1.hasNext()) {
                Sco sco = new Sco(i1.next());
                sco.set(Sco.DISABLED, true);
                ctx.update(sco);
            }

            ctx.dispatch("sco-move", req, resp);
        }
    }

    private static class ScoGetMeetingEvents extends ActionHandler {

        public String getName() {
            return "sco-get-meeting-events";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        /**
         * Lists the present and future events of the rows so the caller can confirm their
         * deletion.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            ArrayList<Id> scoList = new ArrayList<Id>();

            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                scoList.add(i.next().getId(Sco.ID));
            }

            Rows rows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList);
            resp.add("events-to-delete", "event", rows);
        }
    }


    private static class ScoMeetingUserSeminarMove extends ActionHandler {

        public String getName() {
            return "sco-meeting-user-seminar-move";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        /**
         * The request's folder-id is resolved to its license. Under a named webinar license no
         * move happens: a row that is not a meeting throws NotAllowed, and otherwise
         * VerifyMeetingUsersSeminarMove is thrown. Elsewhere the seminar tree root is refused and
         * sco-move runs.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id userSeminarFolder = getSeminarParentLicense(ctx, req);
            // Moving within a named webinar license is refused
            if (ScoDAL.isNamedWebinarLicense(ctx, userSeminarFolder)) {
                Iterator<Row> i = req.getRows().iterator();
                while (i.hasNext()) {
                    Row row = i.next();
                    Id meetingSco = row.getId(Sco.ID);
                    Row meetingInfo = ctx.fetch(new Sco(meetingSco));
                    if (!meetingInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)) {
                        throw new StatusException.MeetingUsersSeminarMove.NotAllowed();
                    }
                }

                throw new StatusException.VerifyMeetingUsersSeminarMove();
            } else {
                // Moving into the root of the seminars tree is refused
                try {
                    Row seminarsTree = ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount());
                    if (seminarsTree.getId(Tree.ID).getDatabaseId() == userSeminarFolder.getDatabaseId()) {
                        throw new StatusException.MeetingUsersSeminarMove.DestUserFolder();
                    }
                } catch (StatusException.NoData exNoData) {
                    // Do nothing since possible that seminars were never included in the license
                    ScoManager.logger.info("Seminars are not included in license. Proceeding with moving SCO");
                }

                ctx.dispatch("sco-move", req, resp);
            }
        }
    }

    private static class ScoMovePreRequisiteCheck extends ActionHandler {

        public String getName() {
            return "sco-move-pre-requisite-check";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        /**
         * Action sco-move-pre-requisite-check. Each row must be an inactive seminar meeting. An
         * unexpired large seminar must have no session that, moved earlier by the schedule buffer,
         * begins within the large seminar buffer from now.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            if (ctx.isLimitedAdmin()) {
                ctx.checkPermissions(Context.Perm.SET_CONTENT_MEETING_PERMISSIONS, ctx.getAccount());
            } else {
                ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
            }

            // check if requested seminars can be moved.
            Iterator<Row> i = req.getRows().iterator();
            // In milliseconds, large seminar begin buffer
            long largeSeminarScheduleBuffer = ConfigProperty.largeSeminarScheduleBuffer*60*1000;
            // In milliseconds, seminar begin buffer less one minute
            long seminarScheduleBuffer = (ConfigProperty.seminarScheduleBuffer-60L)*1000L;
            while (i.hasNext()) {
                Row sco = ctx.fetch(new Sco(i.next()));
                // check whether the item to move is a meeting and is seminar-meeting
                if (!Sco.TYPE_MEETING.equalsIgnoreCase(sco.getString(Sco.TYPE)) ||
                        !ScoDAL.isSeminar(ctx, sco.getId(Sco.ID))) {
                    throw new StatusException.SeminarMove.InvalidItem();
                }
                // check whether the meeting is not active
                if (CommServerDAL.isScoActive(ctx, sco.getId(Sco.ID))) {
                    throw new StatusException.SeminarMove.RoomActive();
                }

                boolean expired = isLicenseExpired(ctx, sco.getId(Sco.ID));

                // Quota expired so no early begin time should be considered

                // Only large seminar is beginning early
                if (!expired && isLargeSeminar(ctx, sco.getId(Sco.ID))) {
                    ArrayList<Id> scoIdList = new ArrayList<Id>();
                    scoIdList.add(sco.getId(Sco.ID));
                    // Grab all present and future sessions of the current sco item
                    Rows sessionRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoIdList);
                    Iterator<Row> iter = sessionRows.iterator();
                    while (iter.hasNext()) {
                        Row scoRow = iter.next();
                        // Begin date in milliseconds, moved earlier by the seminar schedule buffer
                        long begindatems = scoRow.getDate(Sco.DATE_BEGIN).getTime() - seminarScheduleBuffer;
                            // A 900 s buffer gives 840,000 ms and a 60-minute large buffer gives
                            // 3,600,000 ms. A session at now+70 minutes then starts at now+56
                            // minutes, inside the 60-minute buffer, and conflicts.
                            Date startdate = new Date(begindatems);
                        if (ConfigProperty.licenseQuotaBasedSessionType) {
                            long now = System.currentTimeMillis();
                            // if the session begins before now + the large seminar buffer, report a conflict
                            if (startdate.getTime() < now + largeSeminarScheduleBuffer) {
                                String bufferInMinutes = Long.toString(largeSeminarScheduleBuffer/60000);
                                throw new StatusException.Invalid.SeminarMoveLargeSessionConflict(bufferInMinutes);
                            }
                        }
                    }
                }

            }
        }
    }

    private static class ScoCheckConflictingSessions extends ActionHandler {

        public String getName() {
            return "sco-check-conflicting-sessions";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        /**
         * Action sco-check-conflicting-sessions. It runs the prerequisite check, validates the
         * destination folder, and checks each row's permission, subtree and name. Rows coming from
         * another license are checked for session conflicts.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.dispatch("sco-move-pre-requisite-check", req, resp);

            boolean showConflicts = req.contains("show-conflicts") ? req.getBoolean("show-conflicts") : false;

            Sco folder = new Sco(req.getId(Sco.FOLDER_ID));
            // the destination must not be the root of the seminars tree
            Row row = ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount());
            if (folder.getId(Sco.ID).getDatabaseId() == row.getId(Tree.ID).getDatabaseId()) {
                throw new StatusException.SeminarMove.NotAllowed();
            }
            // does user have MANAGE rights on the folder
            if (ctx.isLimitedAdmin()) {
                ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx.getUser());
            } else {
                ctx.checkPermissions(Context.Perm.MODIFY, folder);
            }

            if (isLicenseExpired(ctx, folder)) {
                throw new StatusException.NoAccess.QuotaExpired();
            }

            Row rowFolder = ctx.fetch(folder);
            if (!rowFolder.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_FOLDER))
                throw new StatusException.Invalid.IllegalOperation(Sco.FOLDER_ID, 4);

            Id destLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID)));

            // Make sure the destination folder is in a 'seminar' folder
            if (!ScoDAL.isSeminar(ctx, destLicenseId)) {
                throw new StatusException.Invalid.IllegalOperation(Sco.FOLDER_ID, 4);
            }

            Iterator<Row> iter = req.getRows().iterator();
            ArrayList<Id> scoIdList = new ArrayList<Id>();
            while (iter.hasNext()) {
                row = iter.next();
                Id scoId = row.getId(Sco.ID);
                ctx.checkPermissions(Context.Perm.DELETE, scoId);

                // acl-sco-id should not be a child acl of folder-id
                if (AclManager.isChildAcl(ctx, scoId, folder.getId(Sco.ID))) {
                    throw new StatusException.Invalid.IllegalParent(Sco.ID, 4);
                }

                ScoManager.checkNameConflicts(ctx, scoId, req.getId(Sco.FOLDER_ID));

                Id srcLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, scoId));
                if (srcLicenseId.getDatabaseId() != destLicenseId.getDatabaseId()) {
                    scoIdList.add(scoId);
                }
            }

            // Conflicts are computed when show-conflicts is absent or true.
            if (!req.contains("show-conflicts") || showConflicts) {
                LinkedList<Row> conflictingSessions = checkForSessionConflicts(ctx, scoIdList, destLicenseId);

                resp.add("conflicting-sessions", "session", conflictingSessions);
            }
        }
    }

    private static class ScoMoveSeminars extends ActionHandler {

        public String getName() {
            return "sco-move-seminars";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        /**
         * Action sco-move-seminars. It runs the conflict check with show-conflicts defaulting to
         * false, then disables the conflicting sessions and moves every row.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains("show-conflicts")) {
                req.set("show-conflicts", false);
            }
            ctx.dispatch("sco-check-conflicting-sessions", req, resp);

            boolean showConflicts = req.contains("show-conflicts") ? req.getBoolean("show-conflicts") : false;

            LinkedList<Id> scoIdList = new LinkedList<Id>();
            LinkedList<Id> toMoveList = new LinkedList<Id>();
            Id destLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID)));

            Iterator<Row> iter = req.getRows().iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Id scoId = row.getId(Sco.ID);
                Id srcLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, scoId));
                if (srcLicenseId.getDatabaseId() != destLicenseId.getDatabaseId()) {
                    scoIdList.add(scoId);
                }
                toMoveList.add(scoId);
            }

            if (!showConflicts) {
                LinkedList<Row> conflictingSessions = checkForSessionConflicts(ctx, scoIdList, destLicenseId);
                // check for conflicts, if there are any, delete them, don't do 'moves' for the delete
                deleteSessions(ctx, conflictingSessions);
                // move the seminars into the destination folder
                moveSeminars(ctx, toMoveList, destLicenseId, req.getId(Sco.FOLDER_ID));
            }

        }
    }


    private static class CheckActiveSessions extends ActionHandler {

        public String getName() {
            return "check-active-sessions";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        /**
         * Throws when the session named by any row's list-sco-id is running.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Iterator<Row> iter = req.getRows().iterator();
            while (iter.hasNext()) {
                Id scoId;
                Row row = iter.next();
                scoId = row.getId("list-sco-id");
                Row session = ctx.fetch(new Sco(scoId));
                isActiveSession(ctx, session);
            }
        }

    }

    private static class ScoOwnerUpdate extends ActionHandler {

        public String getName() {
            return "sco-owner-update";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        /**
         * Action sco-owner-update, for admins and limited admins. It sets the new owner on each
         * row's related scos in one transaction. Meetings, curricula, virtual classrooms, folders
         * and content each expand differently, and any other type is skipped.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id newOwner = req.getId(Principal.ID);

            // Verify if user exists
            PrincipalDAL.verifyUserExists(ctx, newOwner);

            //Verify if user is an administrator
            if (!ctx.isAdmin() && !ctx.isLimitedAdmin()) {
                throw new IllegalAccessException("Not enough permissions - must be admin or limited admin!");

            }

            //fetch all scos for updating
            Rows scoRowsForUpdate = null;

            //array for finding all scos inside folder and subfolders
            List<Row> listOfScosForUpdate = new ArrayList<Row>();

            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                Row scoRow = ctx.fetch(new Sco(i.next()));


                if (Sco.TYPE_MEETING.equals(scoRow.getString(Sco.TYPE))) {
                    scoRowsForUpdate = MeetingDAL.getAllMeetingInfoBySco(ctx, scoRow.getLong(Sco.ID));
                    listOfScosForUpdate.addAll(scoRowsForUpdate.toList());
                } else if (Sco.TYPE_CURRICULUM.equals(scoRow.getString(Sco.TYPE))) {
                    scoRowsForUpdate = TrainingDAL.getCurriculumContents(ctx, scoRow.getId("sco-id"));
                    listOfScosForUpdate.addAll(scoRowsForUpdate.toList());
                } else if (Sco.ICON_VIRTUAL_CLASSROOM.equals(scoRow.getString(Sco.ICON))) {
                    Row contentRow = TrainingDAL.fetchVirtualClassroomBySco(ctx, scoRow.getId("sco-id"));
                    listOfScosForUpdate.add(contentRow);
                } else if (Sco.TYPE_FOLDER.equals(scoRow.getString(Sco.TYPE))) {
                    scoRowsForUpdate = ScoDAL.getExpandedContents(ctx, scoRow.getId(Sco.ID), new Filter(req), false);
                    listOfScosForUpdate.addAll(scoRowsForUpdate.toList());
                } else if (Sco.TYPE_CONTENT.equals(scoRow.getString(Sco.TYPE)) || Sco.ICON_COURSE.equals(scoRow.getString(Sco.ICON))) {
                    Row contentRow = ScoDAL.getScoInfo(ctx, scoRow.getId(Sco.ID));
                    listOfScosForUpdate.add(contentRow);
                }
            }

            Acl currentAcl = null;
            try {
                logger.info("Starting transaction");
                Rows children = Rows.getRows(listOfScosForUpdate);
                ctx.beginTrans();
                // Each acl keeps its parent from the row's folder-id while the owner changes. A
                // failure rolls back the transaction and is logged.
                for(Iterator<Row> iter = children.iterator(); iter.hasNext();) {
                    Row child = iter.next();
                    Acl acl = new Acl(child.getId(Sco.ID));
                    acl.set(Acl.PARENT_ID, child.getId(Sco.FOLDER_ID));
                    acl.set(Acl.OWNER_PRINCIPAL_ID, newOwner);
                    currentAcl = acl;
                    ctx.update(acl);
                }

                ctx.commitTrans();
                logger.info("Transaction finished. Owner for selected SCOs changed to: " + newOwner.getDatabaseId());
            } catch (Exception ex) {
                ctx.failTrans();
                logger.error("Transaction failed. Couldn't update owner for SCO with ID: " + currentAcl.getString("acl-id") + "!", ex);
            }
        }
    }

    /**
     * Throws SeminarSessionIsRunning when the session has begun or starts within the launch
     * buffer, has not ended, and its seminar's room is active.
     */
    private static void isActiveSession(Context ctx, Row session) throws Exception {
        long beginTime = session.getDate(Sco.DATE_BEGIN).getTime();
        long endTime = session.getDate(Sco.DATE_END).getTime();
        long now = System.currentTimeMillis();
        if (beginTime < now + ConfigProperty.seminarLaunchBuffer*1000L && now < endTime && CommServerDAL.isScoActive(ctx, session.getId(Sco.SOURCE_ID))) {
            throw new StatusException.Invalid.SeminarSessionIsRunning();
        }
    }

    // Check the destination folder - if the sco is not already in it and another
    // sco with the same name exists there - throw duplicate exception.
    private static void checkNameConflicts(Context ctx, Id scoId, Id folderId) throws Exception
    {
        try
        {
            Row row = ctx.fetch(new Sco(scoId));
            if (row.getId(Sco.FOLDER_ID).getDatabaseId() != folderId.getDatabaseId())
            {
                // look up a sco with the same name in the folder;
                // if there is none, the DAL throws NoData
                ScoDAL.getScoByNameAndFolder(ctx, row.getString(Sco.NAME), folderId);

                // a sco with that name was found, so throw Duplicate name
                throw new StatusException.Invalid.Duplicate(Sco.NAME, 0);
            }
        }
        catch (StatusException.NoData e)
        {
//          Do nothing - the no data exception being thrown here is expected
//          and is what's desired.
        }
    }

    // Treats the license as expired when its seminar quota can't be read.
    private static boolean isLicenseExpired(Context ctx, Id license) throws Exception
    {
        try {
            QuotaManager.getSeminarQuota(ctx, license, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        } catch (Exception e) {
            return true;
        }
        return false;
    }
    
	/**
	 * Disables each session row.
	 */
	private static void deleteSessions(Context ctx, List<Row> conflictingSessions) throws Exception
	{
		//  Delete 
		Iterator<Row> sessionIter = conflictingSessions.iterator();
		while ( sessionIter.hasNext() )
		{
			Sco sessionRow = new Sco (sessionIter.next());

			sessionRow.set(Sco.DISABLED, true);			
			ctx.update(sessionRow);

		}
	}
	
	
	
	/**
	 * Sets the folder and acl parent of each seminar and recalculates the session loads with the
	 * destination quota.
	 */
	private static void moveSeminars(Context ctx, List<Id> seminarList, Id destLicenseId, Id folderId) throws Exception
	{
		Iterator<Id> seminarIter = seminarList.iterator();
		while ( seminarIter.hasNext() )
		{
			Sco sco = new Sco (seminarIter.next());

			sco.set(Sco.FOLDER_ID, folderId);			
			ctx.update(sco);

			Acl acl = new Acl(sco.getId(Sco.ID));
			acl.set(Acl.PARENT_ID, sco.getId(Sco.FOLDER_ID));
			ctx.update(acl);
			
			updateExpectedSessionsLoad(ctx, seminarList, destLicenseId);
		}
	}

	/**
	 * Sets the expected load of every present and future session of the scos to the destination
	 * quota limit.
	 */
	private static void updateExpectedSessionsLoad(Context ctx, List<Id> scoList, Id destLicenseId) throws Exception
	{
		//  get list of expanded events
		Rows sessionRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList);
		
		//  set the session load based on size of seminar license quota
		Row quota = QuotaManager.getSeminarQuota(ctx, destLicenseId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
		long expSeminarLoad = quota.getLong(AclQuota.LIMIT);        	
		
		//  update the seminar session expected load AclField
		Iterator<Row> iter = sessionRows.iterator();
		while ( iter.hasNext() )
		{
			Row scoRow = iter.next();

			AclField field = new AclField();
			field.set (AclField.ID, scoRow.getId(Sco.ID));
			field.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
			field.set(AclField.VALUE, expSeminarLoad);
			ctx.update(field);
			
		}
		
		
	}
	
	
	/**
	 * Returns the source sessions that overlap a destination session once the source is padded by
	 * the schedule buffer less one minute. A large destination also applies the large seminar
	 * buffer check, and a destination without quota throws.
	 */
	public static LinkedList<Row> checkForSessionConflicts(Context ctx, List<Id> srcScoList,  Id destLicenseId) throws Exception
	{
		//  get list of expanded source sessions to add
		Rows srcSessionRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, srcScoList);
		QuotaManager.getSeminarQuota(ctx, destLicenseId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
		if(isLargeSeminar(ctx, destLicenseId )) {
			checkLargeSeminarScheduleBuffer(srcSessionRows);
		}

		ArrayList<Id> destScoList = new ArrayList<Id>();
		Rows dstSeminars = ScoDAL.getSeminars(ctx, destLicenseId, new Filter(new ActionRequest(new HashMap(), ctx)));
		Iterator<Row> iter = dstSeminars.iterator();
		while ( iter.hasNext ())
		{
			Row row = iter.next ();
			destScoList.add (row.getId(Sco.ID));
		}

		//  get list of existing expanded seminar sessions, in the target folder
		Rows destSessionRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, destScoList);


		//  check for conflicts
		LinkedList<Row> conflictingSessions = new LinkedList<Row>();

		// padding in milliseconds applied around each source session
		long seminarScheduleBuffer = (ConfigProperty.seminarScheduleBuffer - 60L) * 1000L;
	

		Iterator<Row> srcIter = srcSessionRows.iterator();
		while ( srcIter.hasNext () )
		{
			Row srcSession = srcIter.next();

			boolean conflict = false;
			long srcBeginTime = srcSession.getDate(Sco.DATE_BEGIN).getTime() - seminarScheduleBuffer;
			long srcEndTime = srcSession.getDate(Sco.DATE_END).getTime() + seminarScheduleBuffer;

			Iterator<Row> destIter = destSessionRows.iterator();
			while ( destIter.hasNext () )
			{
				Row destSession = destIter.next ();

				long destBeginTime = destSession.getDate(Sco.DATE_BEGIN).getTime();
				long destEndTime = destSession.getDate(Sco.DATE_END).getTime();

				// Overlap means the padded source end is after the destination begin and the
				// destination end is after the padded source begin. A source of 10:00 to 11:00
				// padded by 14 minutes overlaps a destination of 11:10 to 12:00.
				if ( srcEndTime > destBeginTime && destEndTime > srcBeginTime )		
				{			
					conflict = true;
					break;
				}
				else if ( destBeginTime > srcEndTime )
				{
					break;
				}					
			}

			if ( conflict )
			{
				conflictingSessions.add(srcSession);					
			}

		}


		return conflictingSessions;
	}

	/**
	 * Same rule as the prerequisite check; it throws SeminarMoveLargeSessionConflict with the
	 * buffer given in minutes.
	 */
	private static void checkLargeSeminarScheduleBuffer(Rows srcSessionRows) throws Exception {
		Iterator<Row> iter = srcSessionRows.iterator();
		long largeSeminarScheduleBuffer = ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000;
		long seminarScheduleBuffer = (ConfigProperty.seminarScheduleBuffer - 60L) * 1000L;

		while ( iter.hasNext () )
		{
			Row session = iter.next();

			long begindatems = session.getDate(Sco.DATE_BEGIN).getTime() - seminarScheduleBuffer;
			Date startdate =  new Date(begindatems);
			
			if ( ConfigProperty.licenseQuotaBasedSessionType)
			{
				long now = System.currentTimeMillis();
				if(startdate.getTime() < (now + largeSeminarScheduleBuffer)) {
					String bufferInMinutes = Long.toString(largeSeminarScheduleBuffer / (60 * 1000));
					throw new StatusException.Invalid.SeminarMoveLargeSessionConflict(bufferInMinutes);
				}
			}
		}
	}

	/**
	 * True at the first of these that passes: permission 8 on the account, a limited admin's
	 * override grant on the user, or being a host of the sco. Each failure falls through to the
	 * next.
	 */
	private static boolean hasWebinarAccessPermission(Context ctx, Id scoId) {
		boolean ret = false;
		
		try{
			//has an aux level permission
			ctx.checkPermissions (8L, ctx.getAccount());
			ret = true;
		}catch(Exception e){
		}

		try{
			//if its not any of these then check for canUserManage
			if(!ret && ctx.isLimitedAdmin()){
				ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue (Permission.BIT_OVERRIDE_BIT), ctx.getUser());
				ret = true;
			}
		}
		catch(Exception e){
		}

		try{
			//and then for if user is host
			if(!ret){
				ret = MeetingManager.isMeetingHost(ctx, scoId, ctx.getUser());
			}
		}
		catch(Exception e){
		}

		return ret;
	}


	
	private static class PatchSco extends ActionHandler {
		public String getName() { return "sco-patch"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "SCO"; }

		/**
		 * Action sco-patch. For ICON_PRODUCER, ICON_PRODUCER_HYBRID or ICON_PRESENTATION_HYBRID
		 * content whose SWF is AS3, it patches the content viewer of the output asset.
		 * patch-status is added only when nothing was patched.
		 */
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Sco scoId = new Sco(req.getId(Sco.ID));
			ctx.checkPermissions (8L, scoId);
			
			Row sco;
			try{
				sco = ctx.fetch(scoId);
			}catch(Exception e){
				throw e;
			}
			
			boolean isPPT = sco.getString("icon").equals(Sco.ICON_PRODUCER) || 
		                sco.getString("icon").equals(Sco.ICON_PRODUCER_HYBRID) ||
		                sco.getString("icon").equals(Sco.ICON_PRESENTATION_HYBRID);
			if (! isPPT){
				throw new StatusException.NotSupported();
			}
			SwfFileParser.SWFFileInfo swfFileInfo = null;
			swfFileInfo = MeetingShell.processSwfFile(ctx, sco);

			if(! swfFileInfo.isAs3()){
				throw new StatusException.NotSupported();
			}
			Row assetRow = ScoDAL.getAsset(ctx, sco.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
			boolean patched;
			try{
				patched = MeetingShell.patchContentViewer(ctx, assetRow);
			}catch(Exception e){
				throw new StatusException.InternalError(null);
			}
			if(!patched){
				Row r = Row.emptyRow();
				r.set("patched", patched);
				resp.add("patch-status", r);
			}

		}
	}
	
	static private class CheckSourceFile extends ActionHandler {

		@Override
		public long getAccess() {
			return 0;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "check-source-file";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		/**
		 * Action check-source-file. It follows course scos to their source, then reports the type
		 * and whether a source asset exists, plus version support for ICON_PRODUCER icons and
		 * parameter support for ICON_CAPTIVATE icons.
		 */
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Id scoID = req.getId(Sco.ID);
			Row sco = ctx.fetch(Sco.class, scoID.getDatabaseId());
			Boolean fileExist = false;
			Element csf = new Element("check-source-file");				
			// follow course scos back to the content sco they were created from
			while(sco.contains(Sco.ICON) && sco.getString(Sco.ICON).equals(Sco.ICON_COURSE) && !sco.getString(Sco.ID).equals(sco.getString(Sco.SOURCE_ID)) &&(!sco.contains(Sco.SOURCE_ID) || !sco.isNull(Sco.SOURCE_ID))){				
				// The loop stops at a sco that is not a course, one that is its own source, or one
				// with a null source.
				Long sourceScoID = sco.getId(Sco.SOURCE_ID).getDatabaseId();
				sco = ctx.fetch(Sco.class, sourceScoID);								
			}
			scoID = sco.getId(Sco.ID);
			csf.setAttribute("content-sco-id", sco.getString(Sco.ID));
			csf.setAttribute("type", sco.getString(Sco.ICON));
			if(sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PDF2SWF))
			{
				try {
					Map assetMap = DataManager.getScoAssets(ctx,scoID);
					boolean isSourcePresent = (assetMap.containsKey(ScoAsset.TYPE_SOURCE) && (assetMap.get(ScoAsset.TYPE_SOURCE) != null));
					fileExist = isSourcePresent;
				} catch (Exception e) {				
				}								
			}
			else if(sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER) || sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER_HYBRID) || sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER_HTML))
			{
				try {
					Map assetMap = DataManager.getScoAssets(ctx,scoID);
					boolean isSourcePresent = (assetMap.containsKey(ScoAsset.TYPE_SOURCE) && (assetMap.get(ScoAsset.TYPE_SOURCE) != null));
					fileExist = isSourcePresent;

					Row assetRow = (Row)assetMap.get(ScoAsset.TYPE_OUTPUT);
					// A missing output directory is installed before ContentPatcher reads it.
					File outputDir = new File(ConfigProperty.contentPath + assetRow.getString(Asset.PHYSICAL_PATH));			
					if(!outputDir.exists()){
						logger.error("check source installing outputDir=" + outputDir);
						ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
						installReq.set("asset-id", assetRow.getId(Asset.ID));
						ctx.dispatch("asset-install", installReq, new ActionResponse(), true);
					}
					ContentPatcher cp = new ContentPatcher(outputDir);
					csf.setAttribute("isSupported", String.valueOf(cp.isSupportedVersion()));				
				} catch (Exception e) {				
				}
			}
			else if (sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE) || sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE_HTML5) || sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE_HYBRID))
			{
				try {
					Map assetMap = ScoDAL.getAssetEntries(ctx,sco.getId(Sco.ID),"output");
					String key = null;
					// The entry key is chosen as the flash type first, then html, then
					// default.entry.
					if(assetMap.containsKey("application/x-shockwave-flash"))
					{
						key = "application/x-shockwave-flash";
					}
					else if (assetMap.containsKey("text/html"))
					{
						key = "text/html";
					}
					else
					{ 
						key = "default.entry";
					}
					Row entry = (Row)assetMap.get(key);
					if(entry.getString(AssetEntry.PARAMETERS) == null){		
						csf.setAttribute("isCaptivateSupported", "false");
					}		
					else{						
						csf.setAttribute("isCaptivateSupported", "true");
					}
				} catch (Exception e) {			
				}
			}	
			// file-exist stays false unless a source asset was found.
			resp.add(csf.setAttribute("file-exist",fileExist.toString()));		
		}

	}

}
