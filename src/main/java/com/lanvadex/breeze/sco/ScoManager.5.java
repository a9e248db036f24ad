package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.EventDAL;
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
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.principal.PrincipalManager;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class ScoManager extends ActionDispatcher {

	private static class ScoAccountsByUrl extends ActionHandler {

		public String getName() {
			return "sco-accounts-by-url";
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

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception {

			// A "url" parameter takes precedence over "path"; if neither is present, getString
			// fails before any lookup.
			String url = "";

			if (req.contains("url"))
				url = req.getString("url");
			else
				url = req.getString("path");

			//strip off the query part
			if (url.indexOf("?") != -1)
				url = url.substring(0, url.indexOf("?"));

			//append "/" if it is not there
			url += (url.endsWith("/") ? "" : "/");

			resp.add("accounts", "account", ScoDAL.getAccountByScoUrl(ctx, url));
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

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception {

			// The event category is optional; an invalid or absent value leaves it null, so none
			// of the category rules below apply.
			String eventCategory = null;
			try {
				eventCategory = req.getString(EventDetail.EVENT_CATEGORY);
			} catch (StatusException.Invalid e) {
			}

			// get the source sco type based on scoid
			String sourceScoType = null;
			// A missing or unknown content-sco-id leaves sourceScoType null, so both filter
			// rewrites below are skipped.
			try {
				Id sourceScoId = req.getId("content-sco-id");
				Row sourceSco = ctx.fetch(new Sco(sourceScoId));
				sourceScoType = sourceSco.getString(Sco.ICON);
			} catch (StatusException.Invalid e) {
			} catch (StatusException.NoData e) {
			}

			// Caller filters are kept and "meeting" is appended, e.g. ["x"] becomes ["x",
			// "meeting"]; duplicates are not checked.
			if (EventDetail.EVENT_TYPE_ONDEMAND.equals(eventCategory) && (Sco.ICON_CURRICULUM.equals(sourceScoType) || Sco.ICON_COURSE.equals(sourceScoType))) {
				// exclude meetings from the list
				String[] filterOutType = (String[]) req.getMap().get("filter-out-type");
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
				String[] filterType = (String[]) req.getMap().get("filter-type");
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
				Id scoId = req.getId("content-sco-id");
				// Setting event-type to "seminar" is what makes sco-contents take its
				// license-listing branch.
				if (EventDetail.EVENT_TYPE_LIVE.equals(eventCategory) && Sco.ICON_MEETING.equals(sourceScoType) && ScoDAL.isSeminar(ctx, scoId)) {
					req.set("event-type", "seminar");
					//Check if license is a named webinar license. If so, make sure that the license is active
					Id licenseId = req.getId("sco-id");
					if (ScoDAL.isNamedWebinarLicense(ctx, licenseId)) {
						Row licenseSco = ScoDAL.getScoInfo(ctx, licenseId);
						//If license is disabled, forward to default seminar tree
						if (licenseSco.getString(Sco.DISABLED) != null) {
							req.set("sco-id", ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID));
							// sco-nav runs with the replaced sco-id, and the sco-contents dispatch
							// at the end still runs with that same request.
							ctx.dispatch("sco-nav", req, resp);
						}
					}
				}
			} catch (Exception e) {
				// Any failure in the block above, including a missing content-sco-id, falls back
				// to comparing list-sco-id with the account's seminar tree.
				if (req.contains("list-sco-id")) {
					Id listSco = req.getId("list-sco-id");
					Id sharedScoId = ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID);
					// Ids are compared by database id, not as objects.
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
		// Without events the method returns null and no folder filter is applied.
		Rows events = EventDAL.getEventsBySourceScoId(ctx, meetingScoId);
		if (events.rowCount() == 0) {
			return null;
		}
		Iterator<Row> iter = events.iterator();
		String folderFilter = DBUtilityQueries.columnToCsvString(iter, Sco.ID);
		// The meeting's own id is appended, e.g. events 11 and 12 for meeting 10 give "11,12,10".
		folderFilter += "," + meetingScoId.getDatabaseId();
		return folderFilter;
	}

	private static class ScoContents extends ActionHandler {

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
			String folderFilter = ScoManager.getFolderFilter(ctx, sco);


			// check view.  also, will throw "not found" if id doesn't exist
			boolean topByFiltered = req.contains("top-level") ? req.getBoolean("top-level") : false;
			// The view check is skipped only when top-level is true and the user is a training
			// manager; otherwise it also throws if the sco does not exist.
			if (!topByFiltered || !ctx.isTrainingManager()) {
				ctx.checkPermissions(2L,
					sco);
			}

            /*
            * Add the /my-training-templates shortcut
            * if it doesn't already exist (the user needs permission to create the shortcut)
            */
			if (req.contains("training") && req.getBoolean("training") &&
				req.contains("my-training-update") && req.getBoolean("my-training-update")) {
				boolean myTrainingTemplates = false;

				if (resp.contains("shortcuts")) {
					Object[] shortcuts = (Object[]) ((Object[]) resp.getResultMap().get("shortcuts"));

					for (Object m : shortcuts) {
						String treeType = (String) ((Map) m).get(Tree.TYPE);
						if (treeType.equals(Tree.TYPE_MY_TRAINING_TEMPLATES)) {
							myTrainingTemplates = true;
						}
					}
				}

				if (!myTrainingTemplates) {

					try {
						// The shortcut is created under the my-courses shortcut, after a create
						// permission check on it; users without my-courses get nothing.
						Row myTrainingInfo = ScoDAL.getShortcutByType(ctx, ctx.getUser(),
							Tree.TYPE_MY_COURSES);

						try {
							ScoDAL.getShortcutByType(ctx, ctx.getUser(),
								Tree.TYPE_MY_TRAINING_TEMPLATES);
						} catch (StatusException.NoData e2) {
							// access check for creating the sco
							ctx.checkPermissions(8L,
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

			// Every sort parameter is removed, so only the defaults set below apply.
			if (req.contains("ignore-sort") && req.getBoolean("ignore-sort")) {
				Iterator<String> paramIter = req.getResultMap().keySet().iterator();

				while (paramIter.hasNext()) {
					String paramName = paramIter.next();
					if (paramName.startsWith("sort")) {
						req.remove(paramName);
					}
				}
			}

			// Folder ordering is always requested, even after ignore-sort; a name sort is added
			// only when the caller gave none.
			req.set("sort0-is-folder", "desc");
			if (!req.contains("sort-name")) {
				req.set("sort9-name", "asc");
			}
			boolean counters = req.contains("counters") ? req.getBoolean("counters") : false;
			boolean sourceName = req.contains("source-name") ? req.getBoolean("source-name") : false;
			boolean edited = req.contains("edit-info") ? req.getBoolean("edit-info") : false;

			// "caller=move" asks for the full content listing
			boolean isFullContentListing = false;
			// A move listing skips the seminar-session date window below.
			if (req.contains("caller") && req.getString("caller").equals("move")) {
				isFullContentListing = true;
			}

			// Rows are limited to the session's time span; fetch fails if seminar-session-id is
			// missing or unknown.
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
				// The seminar branch lists licenses and does not use folderFilter.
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
							// These checks throw, so an unauthorized user-webinar listing fails
							// before any row is returned.
							if (ctx.isLimitedAdmin()) {
								ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx.getUser());
							} else {// other users are checked against the account
								ctx.checkPermissions(8L, ctx.getAccount());
							}
						}
						while (iter.hasNext()) {
							Row destRow = iter.next();
							try {
								Row quota = QuotaManager.getSeminarQuota(ctx, destRow.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
								// With user-webinar-selected only named-webinar licenses are kept,
								// otherwise only the others; rows whose quota lookup fails are
								// dropped.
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
					// Only the first catalog tree is treated as the default, and only its first
					// matching row is changed.
					Rows trees = AccountDAL.listAccountTrees(ctx, sco.getId(Sco.ID), Tree.TYPE_TRAINING_CATALOG);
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

		private static class Filterator {

			/**
			 * The defaults mean no paging; negative values are clamped to 0, so filter-rows 0
			 * lists nothing. The long is narrowed to int first, so values beyond int range wrap
			 * before the clamp.
			 */
			private int filterRows = Integer.MAX_VALUE;
			private int filterStart = 0;

			private Filterator(ActionRequest req)
				throws StatusException.Invalid {
				if (req.contains("filter-rows")) {
					filterRows = (int) req.getLong("filter-rows");
					if (filterRows < 0)
						filterRows = 0;
					// The paging parameters are removed so the Filter built afterwards does not
					// page the raw list a second time; paging counts only rows that pass the
					// checks below.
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
				// Example: with start 2 and rows 3, the first two accepted rows are skipped, the
				// next three are taken, and then isDone stops the loop.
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

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception {
			Sco sco = new Sco(req);
			boolean checkHostPerms = false;

			ActionResponse.Response userWebinarSelected = null;
			if (!req.contains("sort-name")) {
				req.set("sort9-name", "asc");
			}
            // An absent override response leaves userWebinarSelected null.
            try {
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
				// The redirect applies only without seminar-sco-id, and this handler then adds
				// nothing itself.
				req.set("user-webinar-selected", true);

				ctx.dispatch("webinar-user-list", req, resp);
				return;
			}
			req.set("sort0-is-folder", "desc");
			if (req.contains("seminar-sco-id")) {
				LinkedList<Row> dest = new LinkedList<Row>();
				// This block will return only the licenses that make up this particular seminar
				// (namely, the license associated with the seminar's folders)
				Row seminar = ctx.fetch(new Sco(req.getId("seminar-sco-id")));
				// Only the seminar's parent license is returned; when its quota lookup fails it is
				// marked expired with blank quota fields.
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
			// For a sco that is not a seminar, the response gets no seminar-licenses entry.
			if (ScoManager.isSeminar(ctx, sco.getId(Sco.ID))) {
				// This must run before the Filter below is built from the request, so paging is
				// left out of that query.
				Filterator filterator = Filterator.cleanRequestAndCreateFilterator(req);
				// Get licenses
				Rows licenses = ScoDAL.getContents(ctx, sco, null, new Filter(req), false, false, false, true);

				// filter licenses
				LinkedList<Row> dest = new LinkedList<Row>();
				Iterator<Row> iter = licenses.iterator();
				while (iter.hasNext() && !(filterator.isDone())) {
					boolean isHostInSeminars = true;
					Row destRow = iter.next();
					// Rows passing this check are always considered. The others are considered
					// only with check-host-perm, and then only if the user hosts a meeting under
					// that license.
					try {
						ctx.checkPermissions(4L,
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
						boolean isSharedSeminar = false;
						// Rows whose quota lookup failed are never listed.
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
							// Only non-folder rows register their quota, so later folder rows with
							// the same quota fall through to the expired check.
							if (!license.getString(Sco.ICON).equals(Sco.ICON_FOLDER)) {
								// We do not want to add "subfolders" of this license to the result
								licenseMap.put("" + quotaid.getDatabaseId(), license);
							}
						} else if (license.getBoolean("is-expired") &&
							!ScoDAL.isNamedWebinarLicense(ctx, license.getId(Sco.ID))) {
							// Expired shared license seminars are listed too.
							isSharedSeminar = true;
						}
						// filter() is called only for rows that would be listed, so filter-start
						// and filter-rows count listed rows; swapping the operands would let
						// skipped rows use up the page.
						if (isSharedSeminar && filterator.filter()) {
							dest.add(license);

						}
					}
				}
				resp.add("seminar-licenses", "sco", dest);
			}
		}
	}

}
