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

public class ScoManager extends ActionDispatcher {
	private static final Logger logger = LogManager.getLogger(ScoManager.class);

	public static final String EVENT_TYPE = "event-type";
	public static final String EVENT_TYPE_CONTENT = "content";
	public static final String EVENT_TYPE_TRAINING = "training";
	public static final String EVENT_TYPE_MEETING = "meeting";
	public static final String EVENT_TYPE_SEMINAR = "seminar";
	public static final String EVENT_TYPE_VC = "vc";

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
				req.getId(Sco.ID);
			} catch (Exception se) {
				logger.error(logHeader + " Invalid sco-id: " + req.getString(Sco.ID));
				throw new StatusException.Invalid.IllegalValue(Sco.ID, 4);
			}
		}
	}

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
			ctx.checkPermissions(4L, scoId);
			if (req.contains("use-timezone") && req.getBoolean("use-timezone")) {
				ctx.setTimezone(AclManager.getTimeZone(ctx, scoId.getId(Sco.ID)));
				Preferences preferences = new Preferences(req.getId(Sco.ID));
				resp.add("preferences", ctx.fetch(preferences));
			}
			Row sco = null;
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
			if (type.equals(Sco.TYPE_SEMINAR_SESSION) && ctx.getDate().after(sco.getDate(Sco.DATE_BEGIN))) {
				sessioninfo.set("seminar-session-expired", "true");
			}
			resp.add("seminar-session-expiry-info", sessioninfo);
			if (type.equals(Sco.TYPE_CONTENT)) {
				Rows rets = ScoDAL.getScoLinks(ctx, sco.getId(Sco.ID), false);
				ArrayList<Row> seminarInfoList = new ArrayList<Row>();
				if (rets != null && rets.rowCount() > 0) {
					Iterator<Row> iter = rets.iterator();
					while (iter.hasNext()) {
						Row seminarInfo = Row.emptyRow();
						seminarInfo.set("is-seminar", "false");
						Row row2 = (Row) iter.next();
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
			Sco s = new Sco(ctx, sco);
			s.contains("");
			enableHTMLClientByDefault(s, QuotaManager.isSeminar(ctx, req.getId(Sco.ID)));
			resp.add("sco", s);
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
			ctx.checkPermissions(4L, scoId);
			resp.add("shortcuts-by-sco", "sco", ScoDAL.getShortcuts(ctx, scoId));
		}
	}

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
			if (url.indexOf("?") != -1)
				url = url.substring(0, url.indexOf("?"));
			url += (url.endsWith("/") ? "" : "/");
			resp.add("accounts", "account", ScoDAL.getAccountByScoUrl(ctx, url));
		}
	}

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
			ctx.checkPermissions(4L, account);
			if (ctx.isLimitedAdmin())
				ctx.checkPermissions(1024L, account);
			if (!req.contains("sort-byte-count"))
				req.set("sort9-byte-count", "desc");
			resp.add("scos", "sco", ScoDAL.getSizes(ctx, account, new Filter(req)));
		}
	}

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

	public static final int SCO_NAV_SEMINAR_LICENSES_DEPTH = 1;

	private static Id getSeminarParentLicense(Context ctx, Row sco) throws Exception {
		Rows navRows = ScoDAL.getScoNav(ctx, sco.getId(Sco.FOLDER_ID));
		if (navRows.rowCount() > SCO_NAV_SEMINAR_LICENSES_DEPTH) {
			return navRows.toList().get(SCO_NAV_SEMINAR_LICENSES_DEPTH).getId(Sco.ID);
		} else {
			return sco.getId(Sco.FOLDER_ID);
		}
	}

}
