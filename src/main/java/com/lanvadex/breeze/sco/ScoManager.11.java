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
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher {

	private static final Logger logger = LogManager
			.getLogger(ScoManager.class);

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

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Sco sco = new Sco(req);
			Row ret = Row.emptyRow();
			boolean standby = true;
			logger.info("Entering get-next-seminar-event-session call");
			// Only seminars get the full row. Any other id gets type "invalid" with blank fields
			// and no "limit" key.
			if (QuotaManager.isSeminar(ctx, req.getId(Sco.ID))) {
				ctx.checkPermissions(4L, req.getId(Sco.ID));
				// These defaults keep every key present when no session or running-seminar info is
				// found. The buffer is scaled by 1000, so a setting of 30 becomes 30000.
				ret.set("type", "");
				ret.set("datebegin", "");
				ret.set("session-name", "");
				ret.set("buffer", (ConfigProperty.seminarLaunchBuffer) * 1000L);
				ret.set("limit", ConfigProperty.quotaValueOutsideScheduledTime
						+ "");
				ret.set("s_seminarSessionId", "");

				logger.info("get-next-seminar-event-session checkpermission success");
				Row nextSeminarSession = ScoDAL.getNextSeminarEventSession(
						ctx, req.getId(Sco.ID), ctx.getDate());
				logger.info("get-next-seminar-event-session getNextSeminarEventSession success for time = "
						+ ctx.getDate());
				// A failure here is logged and swallowed. Fields set before the failure stay set,
				// and standby stays true.
				try {
					logger.info("get-next-seminar-event-session before calling getRunningSeminarInfo ");
					Row seminarinfo = QuotaManager.getRunningSeminarInfo(ctx,
							sco);
					// Standby defaults to true when the key is missing, so the license lookup
					// below still runs.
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
					// This replaces the configured limit set above with the running seminar's
					// limit.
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
					// NoData leaves licenseSco null, which keeps the empty session fields.
					try {
						parentScoId = aclSco.getId(Sco.FOLDER_ID);
						licenseSco = ctx.fetch(new Sco(parentScoId));
					} catch (StatusException.NoData nd) {
					}

	
					logger.info("get-next-seminar-event-session getNextSeminarEventSession found next session for time = "
							+ ctx.getDate());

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

					// This fetch is outside the try, so a NoData from it reaches the caller.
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
	 * Worked example with maxQuota 500 and a threshold of 100. With no value, the result is 500
	 * when useQuotaValue is set, otherwise 100. A value of 80 gives 80, 150 gives 500, and "abc"
	 * gives 100.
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
			// A license with no per-meeting quota is reported as an illegal parent for the
			// expected-load field.
			throw new StatusException.Invalid.IllegalParent(
					FieldName.AF_SEMINAR_EXPECTED_LOAD, 0);
		}

		// The license limit is capped by maxSeminarQuotaValue before any comparison.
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
				// A non-numeric or out-of-range value throws here and falls back to the threshold
				// below. That fallback is not capped by the quota.
				expSeminarLoad = Integer.parseInt(newLoad);

				// A request above the threshold takes the full quota, even when that quota is
				// itself above the threshold.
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
		long cnt = ScoDAL.getSeminarSessionExtensionCount(ctx, sessionId);
		return cnt;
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

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			Sco sco = new Sco(req);
			boolean isSeminar = isSeminar(ctx, sco);

			// Only non-seminar requests are checked for permission.
			if (isSeminar == false) {
				ctx.checkPermissions(2L, sco);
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
				// This caches each license folder's quota, keyed by database id plus a
				// "quota-limit" or "quota-id" suffix, so each license is queried once per request.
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
											// A limit of "0" marks the license as unusable.
											// Seminars under it are filtered out below and are not
											// looked up again.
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
									// A failed quota lookup is cached as "0" too, so that
									// license's seminars are skipped.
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

							// Only seminars whose license limit is not "0" are returned, each
							// copied with its quota and quota-id added.
							if (!quotaValue.equalsIgnoreCase("0")) {
								// valid quota

								Row seminar = Row.copyRow(row1);
								seminar.set("quota", quotaValue);
								seminar.set("quota-id", quotaId);

								sems.add(seminar);

								// With return-all false the loop stops after the first qualifying
								// seminar.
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

				// The list is added even when empty. Non-seminar requests add nothing to the
				// response.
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

		HashMap<String, Id> scoShortcutsMap = new HashMap<String, Id>();

		Rows scoRows = ScoDAL.getShortcuts(ctx, null);

		Iterator i = scoRows.iterator();

		while (i.hasNext()) {
			Row curRow = (Row) i.next();
			// Shortcut types are unique keys, so a later row with the same type replaces an
			// earlier one.
			scoShortcutsMap.put(curRow.getString(ScoShortcut.TYPE),
					curRow.getId(ScoShortcut.SCO_ID));
		}

		return scoShortcutsMap;
	}

	public static Map createUserMeetingInFolder(Context ctx, String name,
			String url_path, Id folderId, Boolean retryOnFailure)
			throws Exception {

		ActionResponse scoUpdateResponse = new ActionResponse();

		Row requestRow = Row.emptyRow();

		requestRow.set(Sco.TYPE, Sco.TYPE_MEETING);

		requestRow.set(Sco.FOLDER_ID, folderId);

		requestRow.set(Sco.NAME, name);

		// A null url_path throws here, so callers pass an empty string to mean no url-path.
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
			// Unboxing throws a NullPointerException when retryOnFailure is null, so callers must
			// pass true or false.
			if (!retryOnFailure)
				throw (StatusException) scoUpdateResponse.getStatus();

			int i = 2;
			// This loop has no retry cap. It ends only when a dispatch returns "ok" or when a
			// status it cannot handle is thrown.
			while (!scoUpdateResponse.getStatus().getCode().equals("ok")) {
				// keep coming back and trying till valid parameters are found.
				if (scoUpdateResponse.getStatus().getCode().equals("invalid")
						&& scoUpdateResponse.getStatus().getSubcode()
								.equals("duplicate")) {
					if (Arrays.binarySearch(scoUpdateResponse.getStatus()
							.getCommentParams(), "name") >= 0) {
						// The suffix is appended to the original name, not to the previous
						// attempt, so retries produce "Name 2", "Name 3" and never "Name 2 3".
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
					// The counter advances only after a duplicate, so a retry that only drops the
					// url-path does not use up a number.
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
		// The created SCO's id from this map is used as the ACL id below, and the map is returned
		// to the caller.
		Map returnMap = (Map) scoUpdateResponse.getResultMap().get("sco");
		
		ActionResponse permissionsUpdateResp = new ActionResponse();
		requestRow = Row.emptyRow();
		requestRow.set(Acl.ID, (String) returnMap.get(Sco.ID));
		requestRow.set(Principal.ID, ctx.getUser());
		// The calling user gets host permission on the new meeting. This runs only after the
		// meeting has been created.
		requestRow.set(Permission.ID, AclEntry.HOST);
		ActionRequest permissionsUpdateReq = new ActionRequest(requestRow, ctx);
		ctx.dispatch("permissions-update", permissionsUpdateReq,
				permissionsUpdateResp);
			
		return returnMap;

	}

	public static Rows getSeminarEventSessionDetails(Context ctx,
			Date startdate, Date enddate, int load) throws Exception {

		Rows sessionrows = ScoDAL.findAllSessionsWithinTimeFrame(ctx, 0L,
				startdate, enddate, load, false);

		return sessionrows;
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
		// Each session becomes one self-closing element with no enclosing root. An empty range
		// returns an empty string.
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
				// The ampersand is replaced first so that the entities added by the later
				// replacements are not escaped a second time.
				name = name.replace("&", "&amp;").replace("\"", "&quot;")
						.replace("<", "&lt;").replace(">", "&gt;");
			}

			long expectedload = session.getLong("expload");
			Date dateBegin = session.getDate(Sco.DATE_BEGIN);
			Date dateEnd = session.getDate(Sco.DATE_END);
			// This runs one participant query for each session in the range.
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

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			/*
			 * If URL sent is an empty string just remove the row from action
			 * request.
			 */
			if (req.contains(Sco.URL)) {
				// An empty url is removed from the request rather than being validated as an empty
				// string.
				if (req.getString(Sco.URL).equals("")) {
					req.remove(Sco.URL);
				}
			}

			Sco sco = new Sco(req.getId(Sco.ID));
			// Permission is checked before the url is validated or the SCO is fetched.
			ctx.checkPermissions(8L, sco);

			/*
			 * Check and sanitize the incoming url path
			 */
			String scoNewURL = Sco.validateUrlFragment(req.getString(Sco.URL));
			// The 1 to 60 length limit applies to the validated fragment, not to the raw input.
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

}
