/*
 * Serves two meeting actions and builds path strings for meeting and FLV player instances. The
 * "meeting-initialize" handler finds a template room by walking the meeting's source-sco chain, or
 * falls back to a default template id. It loads that template's layout through a shared,
 * time-limited cache and repoints the layout's content, file-share, background and content-manager
 * references at copies or links of that content inside the meeting. It then dispatches
 * "meeting-layout-update" with the rewritten layout. The "send-event-details-to-meeting" handler
 * packs an event sco's details into a map and dispatches "meeting-event-details-update". Both
 * handler objects are created once, in the static initializer, when the class loads.
 */
package com.lanvadex.breeze.meeting;

import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dorrivan.DorrivanManager;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RTMPManager extends ActionDispatcher {
	private static final Logger logger = LogManager.getLogger(RTMPManager.class);
	/**
	 * Template sco id used when no initialized source is found and the chosen option still allows
	 * the default template.
	 */
	public static final String DEFAULT_MEETING_TEMPLATE_SCO_ID = "-8888";
	private static final String APP_MEETING = "meetingas3app";
	/**
	 * The three option values are matched case-insensitively against the request's
	 * "getTemplateOption"; any other value, or no value, leaves the meeting-or-default behaviour.
	 */
	public static final String GET_TEMPLATE_OPTION_MEETING_OR_DEFAULT_TEMPLATE = "getMeetingOrDefaultTemplate";
	public static final String GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE = "getOnlyMeetingTemplate";
	public static final String GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE = "getOnlyDefaultTemplate";
	/**
	 * Cache lifespan in milliseconds, read from the config map once at class load; the default
	 * 300000 is five minutes. A non-numeric setting makes parseInt throw during class
	 * initialization.
	 */
	private static final int CACHED_TEMPLATE_LIFESPAN = ConfigProperty
			.getPropertyMap().containsKey("CACHED_TEMPLATE_LIFESPAN") ? Integer.parseInt(ConfigProperty
			.getPropertyMap().get("CACHED_TEMPLATE_LIFESPAN"))
			: 300000;

	static {
		// Handler instances are created once, when this class is first loaded.
		new MeetingInitialize();
		new SendEventDetailsToMeeting();
	}

	/**
	 * Keyed by the template sco's database id as a decimal string. The map is synchronized, but
	 * the compound steps below also lock on it explicitly, because iteration over a synchronized
	 * map is not synchronized by itself.
	 */
	private static Map<String, MeetingTemplate> m_templateCache = Collections
			.synchronizedMap(new HashMap<String, MeetingTemplate>());

	/**
	 * A cache entry holds the deserialized layout and the request date it was cached at; expiry is
	 * measured from that date.
	 */
	private static class MeetingTemplate {
		private Map m_data;
		private Date m_dateCreated;

		private MeetingTemplate(Map data, Date dateCreated) {
			m_data = data;
			m_dateCreated = dateCreated;
		}
	}

	/**
	 * Copies nested maps recursively, but only values that are HashMap instances (including
	 * subclasses); lists, arrays and other Map types are shared with the source. Edits to HashMap
	 * levels of the result therefore leave the cached layout intact.
	 */
	private static Map deepCopy(Map map) {
		Map copiedMap = new HashMap();
		Iterator keyIter = map.keySet().iterator();
		while (keyIter.hasNext()) {
			Object key = keyIter.next();
			Object obj = map.get(key);
			if (obj instanceof HashMap) {
				copiedMap.put(key, deepCopy((HashMap) obj));
			} else {
				copiedMap.put(key, obj);
			}
		}
		return copiedMap;
	}

	/**
	 * Before the lookup, evicts every expired entry, not just the one asked for, then returns a
	 * deep copy of the entry for id, or null on a miss. Example with the default lifespan: an
	 * entry cached at t=1000 ms is evicted at t=301001 (difference 300001 > 300000) but kept at
	 * t=301000.
	 */
	private static Map getTemplateData(String id, Date date) {
		synchronized (m_templateCache) {
			// Clean up expired cached templates from template cache.
			MeetingTemplate template;
			// Removing through the keySet iterator deletes from the map itself; doing it inside
			// the lock keeps other threads from seeing the map mid-iteration.
			for (Iterator<String> keyIter = m_templateCache.keySet().iterator(); keyIter.hasNext();) {
				String key = keyIter.next();
				template = m_templateCache.get(key);
				if (date.getTime() - template.m_dateCreated.getTime() > CACHED_TEMPLATE_LIFESPAN) {
					// Cached template data has expired.
					keyIter.remove();
					logger.info("RTMPHandler: cached template " + key + " has expired.");
				}
			}

			// Try to retrieve the cached template data.
			template = m_templateCache.get(id);
			// Null tells the caller to load the layout and cache it.
			if (template == null) {
				// Cached template data does not exist.
				return null;
			}

			// Return a deep copy of the cached template data.
			return deepCopy(template.m_data);
		}
	}

	/**
	 * Stores the given map itself and hands back a deep copy, so the caller's later edits never
	 * reach the cached entry. An existing entry for the same id is replaced and gets the new date.
	 */
	private static Map cacheTemplateData(String id, Map data, Date date) {
		synchronized (m_templateCache) {
			m_templateCache.put(id, new MeetingTemplate(data, date));

			logger.info("RTMPHandler: caching template " + id + ".");

			// Return a deep copy of the data.
			return deepCopy(data);
		}
	}

	/**
	 * Returns "meetingas3app/<account db id>/<sco db id>", e.g. "meetingas3app/7/42".
	 */
	public static String getMeetingInstance(Id account, Id sco) throws Exception {
		return APP_MEETING + "/" + account.getDatabaseId() + "/" + sco.getDatabaseId();
	}

	/**
	 * Picks the player app and folder from the sco's row. Only an archive sco with a non-empty
	 * connect-version field gets the as3 player. Example: account 7, sco 42, version 3, version
	 * field present gives "flvplayeras3app/7/42-3/output"; a non-archive sco at version 0 gives
	 * "flvplayerapp/7/42-0/input".
	 */
	public static String getFlvPlayerInstance(Context ctx, Id account, Id sco) throws Exception {
		final String APP_FLVPLAYER = "flvplayerapp";
		final String APP_FLVPLAYER_SCREENHERO = "flvplayeras3app";
		final String INPUT = "input";
		final String OUTPUT = "output";

		Row scoInfo = ctx.fetch(new Sco(sco));
		String connectVersion = "";
		if ( (scoInfo.contains(Sco.ICON)) && ( Sco.ICON_ARCHIVE.equals(scoInfo.getString(Sco.ICON)) ) ) {
			// A missing connect-version row throws NoData, which is swallowed so the version stays
			// empty and the older player app is chosen.
			try {
				AclField cv = new AclField();
				cv.set(AclField.ID, scoInfo.getId(Sco.ID));
				cv.set(AclField.FIELD_ID, FieldName.AF_CONNECT_VERSION);
				Row cvInfo = ctx.fetch(cv);
				connectVersion = cvInfo.getString(AclField.VALUE);
			} catch (StatusException.NoData nde) {
			}
		}
		String screenhero = APP_FLVPLAYER_SCREENHERO;
		// getString may yield null as well as an empty string; both select the older player.
		if (connectVersion == null || "".equals(connectVersion)) {
			screenhero = APP_FLVPLAYER;
		}
		String folderName = OUTPUT;

		// If the version is 0, then the sco is draft state and the content
		// outputs should be accessed from input.
		folderName = scoInfo.getLong(Sco.VERSION) > 0 ? OUTPUT : INPUT;
		return ( screenhero + "/" + account.getDatabaseId() + "/" + sco.getDatabaseId() + "-" + scoInfo.getLong(Sco.VERSION) + "/" + folderName );
	}

	/**
	 * Builds the link details for one file-share entry: the clone's sco id, a download URL, the
	 * root source sco's name and the asset's byte count. Assets are looked up on the content sco's
	 * source. The map stays empty when there is no output asset id or no entry with a relative
	 * file name.
	 */
	private static Map getFileSharePodScoDetails(Context ctx, Row contentSco, Row clonedSco) throws Exception {
		Row output = ScoManager.getAsset(ctx, contentSco.getId(Sco.SOURCE_ID), ScoAsset.TYPE_OUTPUT);
		Id targetAssetId = output.getId(ScoAsset.ASSET_ID);

		Map hash = new HashMap();
		if (targetAssetId != null) {
			Row assetInfo = ctx.fetch(new Asset(targetAssetId));
			long fileCount = assetInfo.getLong(Asset.FILE_COUNT);
			if (fileCount > 0) {
				// the output asset has files; use the source asset instead if there is one
				try {
					// A NoData here keeps the output asset as the target.
					Row source = ScoManager.getAsset(ctx, contentSco.getId(Sco.SOURCE_ID), ScoAsset.TYPE_SOURCE);
					targetAssetId = source.getId(ScoAsset.ASSET_ID);
				} catch (StatusException.NoData nde) {
				}
			}

			if (targetAssetId != null) {
				// Fetched again because the target may now be the source asset; the byte count
				// below comes from this row.
				assetInfo = ctx.fetch(new Asset(targetAssetId));

				Rows aEntries = ctx.fetchRows(new AssetEntry(targetAssetId));

				String fileName = null;
				Iterator<Row> iterator = aEntries.iterator();
				Row entry = null;
				// Takes the first entry whose path-encoded name does not start with "/"; entries
				// with absolute paths are skipped.
				while (iterator.hasNext() && fileName == null) {
					entry = iterator.next();
					String entryFileName = DataManager.pathEncodePublic(entry.getString(AssetEntry.FILENAME));
					if (!entryFileName.startsWith("/")) {
						fileName = entryFileName;
					}
				}
				if (fileName != null) {
					String url = ScoManager.getAccountEncodedScoURL(clonedSco.getString(Sco.URL), clonedSco.getId(Sco.ACCOUNT_ID))
							+ ScoAsset.TYPE_OUTPUT + "/" + fileName;
					// Splits the URL at its last slash into folder and file name. Example:
					// "/a/b/output/doc.pdf" gives name "doc.pdf" and
					// "/system/download?download-url=/a/b/output/&name=doc.pdf".
					String name = url.substring(url.lastIndexOf('/') + 1);
					url = "/system/download?download-url=" + url.substring(0, url.length() - name.length()) + "&name=" + name;
					hash.put("scoId", clonedSco.getString(Sco.ID));
					hash.put("downloadUrl", url);

					// Follows SOURCE_ID links until a sco with no source is reached; that root sco
					// supplies the displayed name.
					do {
						contentSco = new Sco(ctx, ScoDAL.getScoInfo(ctx, contentSco.getId(Sco.SOURCE_ID)));
					} while (contentSco.getId(Sco.SOURCE_ID) != null);

					Sco cloneSco = new Sco(contentSco.getId(Sco.ID));
					hash.put("name", ctx.fetch(cloneSco).getString(Sco.NAME));
					hash.put("size", assetInfo.getString(Asset.BYTE_COUNT));
				}
			}
		}
		return hash;
	}
	
	/**
	 * Handler for "meeting-initialize"; it needs VIEW permission on the meeting sco.
	 */
	private static class MeetingInitialize extends ActionHandler {
		@Override
		public String getName() {
			return "meeting-initialize";
		}

		@Override
		public int getUpdate() {
			return 2;
		}

		@Override
		public long getAccess() {
			return 5L;
		}

		@Override
		public String getModuleId() {
			return "MEETING";
		}

		@Override
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			long startTime = System.currentTimeMillis();
			// Check permission.
			ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));

			// Check if Meeting SCO exists.
			Row scoInfo 		 = ctx.fetch(new Sco(req.getId(Sco.ID)));
			Row currentScoInfo = scoInfo;
			Id sourceScoId = null;
			// Defaults to the meeting template, with the default template as fallback.
			String getTemplateOption = RTMPManager.GET_TEMPLATE_OPTION_MEETING_OR_DEFAULT_TEMPLATE;
			
			if (req.contains("getTemplateOption")) {
				String templateOption = req.getString("getTemplateOption");
				
				if (RTMPManager.GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE.equalsIgnoreCase(templateOption)) {
					getTemplateOption = RTMPManager.GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE;
				}
				else if (RTMPManager.GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE.equalsIgnoreCase(templateOption)) {
					getTemplateOption = RTMPManager.GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE;
				}
			}
			
			
			// Walk up the source sco chain until an initialized source is found.
			if (!getTemplateOption.equals(RTMPManager.GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE )) {
				// The walk starts at the meeting's source, not the meeting itself, and i counts
				// hops. The throw at hop 50 comes before the initialized check, so a source found
				// at hop 50 is never used and the chain is treated as circular.
				for (int i = 1; !currentScoInfo.isNull(Sco.SOURCE_ID); i++) {
					currentScoInfo = ctx.fetch(new Sco(currentScoInfo.getId(Sco.SOURCE_ID)));
					Row hosts = CommServerDAL.getHostIds(ctx, currentScoInfo.getId(Sco.ID));
					// A source is initialized if it has a published version or a primary host.
					boolean isInitialized = currentScoInfo.getLong(Sco.VERSION) > 0L || !hosts.isNull("primary-host-id");
					if (i == 50) {
						throw new StatusException.InternalError(new Exception("Infinite loop, circular source sco relationship!"));
					}
					if (isInitialized) {
						sourceScoId = currentScoInfo.getId(Sco.ID);
						break;
					}
				}
			}
			// Reached when the walk found nothing or was skipped under the only-default option;
			// only-meeting turns this into NoData.
			if (sourceScoId == null) {
				if (getTemplateOption.equals(RTMPManager.GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE)) {
					logger.info("RTMPHandler: room " + scoInfo.getString(Sco.ID) + " does not have template data!");
					throw new StatusException.NoData();
				}
				else {
					logger.info("RTMPHandler: room " + scoInfo.getString(Sco.ID) + " fetching data from default template:" + DEFAULT_MEETING_TEMPLATE_SCO_ID );
					// Turns the string constant into an Id by setting and reading it back through
					// an empty row.
					sourceScoId = Row.emptyRow().set("id", DEFAULT_MEETING_TEMPLATE_SCO_ID).getId("id");
					currentScoInfo = ctx.fetch(new Sco(sourceScoId));
				}
			}
			// The cache is keyed by the same decimal database id that cacheTemplateData is given
			// below.
			Map layout = getTemplateData(String.valueOf(sourceScoId.getDatabaseId()), ctx.getDate());

			if (layout == null) {
				// On a cache miss, "meeting-layout" is dispatched for the source sco. Its
				// "room-layout" row holds a base64 string of a Java-serialized HashMap, which is
				// decoded, deserialized, cached, and returned as a copy. A non-HashMap object
				// makes the cast throw.
				ActionRequest layoutReq = new ActionRequest( new HashMap(), ctx);
				layoutReq.set(Sco.ID, sourceScoId);
				ActionResponse layoutResp = new ActionResponse();
				ctx.dispatch("meeting-layout", layoutReq, layoutResp);
				byte[] layoutBytes = TextUtil.base64decode( ((Row) layoutResp.getResponse("room-layout")).getString("room-layout"));
				ByteArrayInputStream bStream = new ByteArrayInputStream(layoutBytes);
				ObjectInputStream iStream = new ObjectInputStream(bStream);
				layout = cacheTemplateData(String.valueOf(sourceScoId.getDatabaseId()), (HashMap) iStream.readObject(), ctx.getDate());
			}
			if (layout == null) {
				throw new StatusException.NoData();
			}

			// Elapsed time is logged in whole seconds; integer division logs "0" for anything
			// under one second.
			Log.access.log("MEETING", "IA_MEETING_TMP_READ", ctx.getUserDesc(),
					APP_MEETING + "/" + scoInfo.getString(Sco.ACCOUNT_ID) + "/" + scoInfo.getString(Sco.ID) + " : " + TextUtil.mapToString(req.getMap()),
					String.valueOf((System.currentTimeMillis() - startTime) / 1000L),
					new String[] {String.valueOf(sourceScoId.getDatabaseId()), scoInfo.getString(Sco.ID)},
					ctx.getDBLogicalIO(), String.valueOf(ctx.getDBRowUpdateCount()));

			// Restarts the timer, so the second log entry covers only the rewrite and the update
			// dispatch.
			startTime = System.currentTimeMillis();
			// The layout must hold a "pods" map with its own "pods" map inside; otherwise this
			// throws. Pods are edited in place in the cached copy.
			Map pods = (Map) ( (Map) layout.get("pods") ).get("pods");
			Iterator iter = pods.values().iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				// Non-map values are skipped. A map pod without a string "type" throws on the
				// equals call below.
				if (!(obj instanceof Map)) {
					continue;
				}
				Map pod = (Map) obj;
				String podType = (String) pod.get("type");

				// Only content and file-share pods are rewritten; pods of other types pass through
				// unchanged.
				if (podType.equals("FtContent")) {
					fixContentPod(ctx, scoInfo, pod);
				} else if (podType.equals("FtFileShare")) {
					fixFileSharePod(ctx, scoInfo, pod);
				}
			}

			// The background and the content manager are rewritten only when present as maps.
			if (layout.containsKey("roomBG") && (layout.get("roomBG") instanceof Map)) {
				fixRoomBg(ctx, scoInfo, layout);
			}

			if (layout.containsKey("contentManagerData") && (layout.get("contentManagerData") instanceof Map)) {
				fixContentManager(ctx, scoInfo, (Map) layout.get("contentManagerData"));
			}
			// The rewritten layout becomes the request data, with the meeting's own id and account
			// id set on top.
			ActionRequest layoutSetReq = new ActionRequest(layout, ctx);
			layoutSetReq.set(Sco.ID, req.getId(Sco.ID));
			layoutSetReq.set(Sco.ACCOUNT_ID, req.getId(Sco.ACCOUNT_ID));
			
			//update temlate data to dirty according to req param.
			if (req.contains("getTemplateToResetLayout")) {
				layoutSetReq.set("getTemplateToResetLayout", req.getString("getTemplateToResetLayout"));
			}
			
			//update invoker clientId to dirty data according to req param.
			if (req.contains("resetInvokerClient")) {
				layoutSetReq.set("resetInvokerClient", req.getString("resetInvokerClient"));
			}
				
			
			// Forwards the raw option string as sent, not the normalized constant chosen above.
			if (req.contains("getTemplateOption")) {
				layoutSetReq.set("getTemplateOption", req.getString("getTemplateOption"));
			}				
			
			ActionResponse layoutSetResp = new ActionResponse();
			ctx.dispatch("meeting-layout-update", layoutSetReq, layoutSetResp);

			// log the event
			Log.access.log("MEETING", "IA_MEETING_TMP_WRITTEN", ctx.getUserDesc(),
					APP_MEETING + "/" + scoInfo.getString(Sco.ACCOUNT_ID) + "/" + scoInfo.getString(Sco.ID) + " : " + TextUtil.mapToString(req.getMap()),
					String.valueOf((System.currentTimeMillis() - startTime) / 1000L),
					new String[] {String.valueOf(sourceScoId.getDatabaseId()), scoInfo.getString(Sco.ID)},
					ctx.getDBLogicalIO(), String.valueOf(ctx.getDBRowUpdateCount()));
		}

		/**
		 * Normalizes roomBG's "sco" value (a Double such as 1234.0 becomes "1234") and copies or
		 * links that sco into the meeting. A Duplicate error means a copy already exists, so the
		 * sco of the same name in the meeting folder is used instead. The stored url is then
		 * rebased onto the clone.
		 */
		private void fixRoomBg(Context ctx, Row scoInfo, Map layout) throws Exception, StatusException.Invalid {

			Map roomBg = (Map) layout.get("roomBG");
			if (roomBg.containsKey("sco")) {
				Object scoIdObj = roomBg.get("sco");
				String scoId = null;
				if (scoIdObj instanceof String) {
					scoId = (String)scoIdObj;
				} else if (scoIdObj instanceof Double) {
					scoId = String.valueOf( ((Double) scoIdObj).longValue());
				} else if (scoIdObj != null) {
					scoId = scoIdObj.toString();
				}

				if (  scoId != null && scoId.trim().length() > 0) {
					Row backgroundImg = ctx.fetch(new Sco().set(Sco.ID,  scoId ));

					Sco clonedSco = null;
					try {
						clonedSco = ScoManager.copyOrLink(ctx, new Sco(ctx, backgroundImg), new Sco(ctx, scoInfo), true, false);
					} catch (StatusException.Invalid.Duplicate dup) {
						logger.info("RTMPManager: duplicated background img sco (" + backgroundImg.getString(Sco.NAME) + ") for meeting " + scoInfo.getId(Sco.ID).getDatabaseId() + ".");
						clonedSco = new Sco(MeetingDAL.getScoByFolderAndName(ctx, scoInfo.getId(Sco.ID), backgroundImg.getString(Sco.NAME)));
					}

					//Example: /_a105/content/sco-789425561/main.png

					String fileName = (String) roomBg.get("url");
					// Strips two leading path segments when "/_a" occurs, else one. Example:
					// "/_a105/abc/main.png" drops "/_a105/abc/" and keeps "main.png";
					// "/abc/main.png" also keeps "main.png". With no slash after the first
					// character, nothing is stripped.
					String scoUrl = (fileName.indexOf("/_a") == -1) ? fileName.substring(0, fileName.indexOf('/', 1) + 1) :
						fileName.substring(0, fileName.indexOf('/', fileName.indexOf('/', 1) + 1) + 1);
					String scoFile = fileName.substring(scoUrl.length());

					// Unlike the content rewrites, no "/_a" account prefix is added here.
					roomBg.put("url", clonedSco.getString(Sco.URL) + scoFile );
				}
			}

		}

		/**
		 * Each key of contentData.links is a sco id. Each is copied or linked into the meeting,
		 * removed through the iterator (avoiding ConcurrentModificationException), and re-added to
		 * newLinks under the clone's "sco-id" with its download details. A blank key returns at
		 * once, before newLinks is stored.
		 */
		private void fixFileSharePod(Context ctx, Row scoInfo, Map pod) throws Exception, StatusException.Invalid {

			Map contentData = (Map) pod.get("contentData");
			Map links = (Map) contentData.get("links");
			Map newLinks = new HashMap();
			Iterator allLinks = links.keySet().iterator();
			while (allLinks.hasNext()) {
				Object scoIdObj = allLinks.next();
				links.get(scoIdObj);
				String scoId = null;
				if (scoIdObj instanceof String) {
					scoId = (String)scoIdObj;
				} else if (scoIdObj instanceof Double) {
					scoId = String.valueOf( ((Double) scoIdObj).longValue());
				} else if (scoIdObj != null) {
					scoId = scoIdObj.toString();
				}

				if (  scoId == null || scoId.trim().length() == 0) {
					return;
				}

				Row contentSco = ctx.fetch(new Sco().set(Sco.ID,  scoId ));

				Sco clonedSco = null;
				try {
					clonedSco = ScoManager.copyOrLink(ctx, new Sco(ctx, contentSco), new Sco(ctx, scoInfo), true, false);
				} catch (StatusException.Invalid.Duplicate dup) {
					logger.info("RTMPManager: duplicated content sco (" + contentSco.getString(Sco.NAME) + ") for meeting " + scoInfo.getId(Sco.ID).getDatabaseId() + ".");
					clonedSco = new Sco(MeetingDAL.getScoByFolderAndName(ctx, scoInfo.getId(Sco.ID), contentSco.getString(Sco.NAME)));
				}

				Map fileSharePodScoDetails = getFileSharePodScoDetails(ctx, contentSco, clonedSco);

				allLinks.remove();
				// Two keys that resolve to the same clone collapse into one entry, and the later
				// one wins.
				newLinks.put(clonedSco.getString("sco-id"), fileSharePodScoDetails);

			}

			// links is replaced only if at least one entry was processed.
			if (  newLinks.size() > 0 ) {
				contentData.put("links", newLinks);
			}
		}

		/**
		 * Walks contentDb entries keyed by numeric ids. Keys that are blank or do not parse as a
		 * long (e.g. "12.5") and entries without a documentDescriptor are skipped. For the rest,
		 * the descriptor's scoID is cloned into the meeting and the descriptor is repointed at the
		 * clone.
		 */
		private void fixContentManager(Context ctx, Row scoInfo, Map contentManagerData) throws Exception {
			if (  !contentManagerData.containsKey("contentDb") ) {
				return;
			}

			Map contentDb = (Map) contentManagerData.get("contentDb");
			Iterator iter = contentDb.keySet().iterator();
			while (iter.hasNext()) {
				Object ctIdObj =  iter.next();
				String ctIdStr = null;
				if (ctIdObj instanceof String) {
					ctIdStr = (String)ctIdObj;
				} else if (ctIdObj instanceof Double) {
					ctIdStr = String.valueOf( ((Double) ctIdObj).longValue());
				} else if (ctIdObj != null) {
					ctIdStr = ctIdObj.toString();
				}

				if (  ctIdStr == null || ctIdStr.trim().length() == 0) {
					continue;
				}
				Long ctId = null;
				try {
					ctId = Long.parseLong( ctIdStr );
				} catch (Exception e) {
				}
				if (  ctId == null ) {
					continue;
				}

				// Looked up with the original key object, since the parsed value may differ in
				// type from the stored key.
				Map contentDescriptor = (Map)contentDb.get(ctIdObj);

				if ( !contentDescriptor.containsKey("documentDescriptor") ) {
					continue;
				}

				Map docDesc = (Map)contentDescriptor.get("documentDescriptor");
				Object scoIdObj = docDesc.get("scoID");

				String scoId = null;
				if (scoIdObj instanceof String) {
					scoId = (String)scoIdObj;
				} else if (scoIdObj instanceof Double) {
					scoId = String.valueOf( ((Double) scoIdObj).longValue());
				} else if (scoIdObj != null) {
					scoId = scoIdObj.toString();
				}
				if (  scoId == null || scoId.trim().length() == 0) {
					continue;
				}

				Row contentSco = ctx.fetch(new Sco().set(Sco.ID,  scoId ));

				Sco clonedSco = null;
				try {
					clonedSco = ScoManager.copyOrLink(ctx, new Sco(ctx, contentSco), new Sco(ctx, scoInfo), true, false);
				} catch (StatusException.Invalid.Duplicate dup) {
					logger.info("RTMPManager: duplicated content sco (" + contentSco.getString(Sco.NAME) + ") for meeting " + scoInfo.getId(Sco.ID).getDatabaseId() + ".");
					clonedSco = new Sco(MeetingDAL.getScoByFolderAndName(ctx, scoInfo.getId(Sco.ID), contentSco.getString(Sco.NAME)));
				}

				String type = (String)docDesc.get("theType");

				// The converted-document case is decided by the content sco's icon, while the
				// media check uses the descriptor's "theType".
				if (Sco.ICON_PDF2SWF.equals(contentSco.getString(Sco.ICON))) {
					docDesc.put("contentOutputPath", ScoManager.getAccountEncodedScoURL(clonedSco.getString(Sco.URL), scoInfo.getId(Sco.ACCOUNT_ID)) + "default/" );
				} else if ( Sco.ICON_FLV.equals(type) || Sco.ICON_MP3.equals(type) || Sco.ICON_F4V.equals(type) || Sco.ICON_MP4.equals(type)) {
					// do nothing
				} else {

					//Example: /_a105/content/sco-843409438/main.jpe
					String fileName = (String) docDesc.get("theUrl");
					String scoUrl = (fileName.indexOf("/_a") == -1) ? fileName.substring(0, fileName.indexOf('/', 1) + 1) :
						fileName.substring(0, fileName.indexOf('/', fileName.indexOf('/', 1) + 1) + 1);
					String scoFile = fileName.substring(scoUrl.length());

					// Example: theUrl "/_a105/abc/main.jpe" with clone account 200 and clone URL U
					// becomes "/_a200" + U + "main.jpe".
					docDesc.put("theUrl", "/_a" + clonedSco.getString(Sco.ACCOUNT_ID) + clonedSco.getString(Sco.URL) + scoFile );
				}
			}

		}

		/**
		 * Same clone-and-rebase steps for one content pod: a converted document gets
		 * "content-output-path" under the clone's "default/" folder, "flv" pods are left alone,
		 * and anything else has "fileName" rebased onto the clone's account and URL.
		 */
		private void fixContentPod(Context ctx, Row scoInfo, Map pod) throws Exception, StatusException.Invalid {

			Map contentData = (Map) pod.get("contentData");
			Object scoIdObj = contentData.get("sco");

			String scoId = null;
			if (scoIdObj instanceof String) {
				scoId = (String)scoIdObj;
			} else if (scoIdObj instanceof Double) {
				scoId = String.valueOf( ((Double) scoIdObj).longValue());
			} else if (scoIdObj != null) {
				scoId = scoIdObj.toString();
			}
			if (  scoId == null || scoId.trim().length() == 0) {
				return;
			}

			Row contentSco = ctx.fetch(new Sco().set(Sco.ID,  scoId ));

			Sco clonedSco = null;
			try {
				clonedSco = ScoManager.copyOrLink(ctx, new Sco(ctx, contentSco), new Sco(ctx, scoInfo), true, false);
			} catch (StatusException.Invalid.Duplicate dup) {
				logger.info("RTMPManager: duplicated content sco (" + contentSco.getString(Sco.NAME) + ") for meeting " + scoInfo.getId(Sco.ID).getDatabaseId() + ".");
				clonedSco = new Sco(MeetingDAL.getScoByFolderAndName(ctx, scoInfo.getId(Sco.ID), contentSco.getString(Sco.NAME)));
			}

			String type = (String)contentData.get("type");
			if (Sco.ICON_PDF2SWF.equals(contentSco.getString(Sco.ICON))) {
				contentData.put("content-output-path", ScoManager.getAccountEncodedScoURL(clonedSco.getString(Sco.URL), scoInfo.getId(Sco.ACCOUNT_ID)) + "default/" );
			} else if ( "flv".equals(type) ) {
				// do nothing
			} else {
				//Example: /_a105/content/sco-843409438/main.jpe
				String fileName = (String) contentData.get("fileName");
				String scoUrl = (fileName.indexOf("/_a") == -1) ? fileName.substring(0, fileName.indexOf('/', 1) + 1) :
					fileName.substring(0, fileName.indexOf('/', fileName.indexOf('/', 1) + 1) + 1);
				String scoFile = fileName.substring(scoUrl.length());
				contentData.put("fileName", "/_a" + clonedSco.getString(Sco.ACCOUNT_ID) + clonedSco.getString(Sco.URL) + scoFile );
			}
		}
	}

	/**
	 * Handler for "send-event-details-to-meeting"; the request must carry "eventScoId" and
	 * "meetingScoId".
	 */
	private static class SendEventDetailsToMeeting extends ActionHandler {
		@Override
		public String getName() {
			return "send-event-details-to-meeting";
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
			return "MEETING";
		}

		@Override
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			logger.info("###### SendEventDetailsToMeeting : eventScoId=" + req.getId("eventScoId").getDatabaseId() + " meetingScoId=" + req.getId("meetingScoId").getDatabaseId());
			// Check permission.
			ctx.checkPermissions(Context.Perm.VIEW, req.getId("eventScoId"));
			Row eventScoInfo = ctx.fetch(new Sco(req.getId("eventScoId")));

			Map eventDetailsMap = new HashMap();

			eventDetailsMap.put("isEvent", true);
			// The event id is sent as its database id value, not as an Id object.
			eventDetailsMap.put("eventScoId", eventScoInfo.getId(Sco.ID).getDatabaseId());
			eventDetailsMap.put("eventName", eventScoInfo.getString(Sco.NAME));
			eventDetailsMap.put("eventUrl", eventScoInfo.getString(Sco.URL));
			eventDetailsMap.put("scTrackingScoNameSignature", DorrivanManager.getSCReportsTrackingSignature(ctx, eventScoInfo.getId(Sco.ID)));

			// The details map becomes the request data, with Sco.ID set to the target meeting.
			ActionRequest sendEventDetailsReq = new ActionRequest(eventDetailsMap, ctx);
			sendEventDetailsReq.set(Sco.ID, req.getId("meetingScoId"));
			ActionResponse sendEventDetailsResp = new ActionResponse();
			ctx.dispatch("meeting-event-details-update", sendEventDetailsReq, sendEventDetailsResp);
		}
	}
}
