package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.BuilderDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TrainingDAL;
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
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.NamedVCRoom;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.principal.PrincipalManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(ScoManager.class);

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
						ctx.checkPermissions(4L, scoRow.getId(Sco.ID));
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
								ctx.checkPermissions(4L, seminarId);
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

	/**
	 * SCO listing with sizes.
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
			Id account;
			if (req.contains(Account.ID)) {
				account = req.getId(Account.ID);
			}
			else {
				account = ctx.getAccount();
			}

			ctx.checkPermissions(4L, account);
			if (ctx.isLimitedAdmin()) {
				ctx.checkPermissions(1024L, account);
			}
			if (!req.contains("sort-byte-count")) {
				req.set("sort9-byte-count", "desc");
			}
			resp.add("scos", "sco", ScoDAL.getSizes(ctx, account, new Filter(req)));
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

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Sco sco;
			boolean checkLinks = req.contains("check-links") && req.getBoolean("check-links");

			List<Row> list = new LinkedList<Row>();
			Iterator<Row> i = req.getRows().iterator();
			while (i.hasNext()) {
				sco = new Sco(ctx, i.next());
				ctx.checkPermissions(2L, sco);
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

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			AclEntry entry;
			Acl acl;
			Row scoRow;

			Sco folder = new Sco(req.getId(Sco.FOLDER_ID));
			ctx.checkPermissions(8L, folder);

			Sco sco;
			Iterator<Row> i = req.getRows().iterator();
			while (i.hasNext()) {
				sco = new Sco(i.next());

				scoRow = ctx.fetch(new Sco(sco.getId(Sco.ID)));

				// A recording (or its link) can't be moved while it is still recording
				// or its file is still to be downloaded; a moved recording loses its public entry.
				if (Sco.ICON_ARCHIVE.equals(scoRow.getString(Sco.ICON))
					|| Sco.ICON_MP4_ARCHIVE.equals(scoRow.getString(Sco.ICON))) {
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

				ctx.checkPermissions(128L, sco);
				if (AclManager.isChildAcl(ctx, sco.getId(Sco.ID), folder.getId(Sco.ID))) {
					throw new StatusException.Invalid.IllegalParent(Sco.ID, 4);
				}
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

}
