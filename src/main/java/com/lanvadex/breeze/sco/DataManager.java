package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.IdentityTicket;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(DataManager.class);

	private static final String EVENT_FOLDER_NAME = "event";
	private static final String EVENT_INFO = EVENT_FOLDER_NAME + "/event_info.html";
	private static final String EVENT_REGISTRATION = EVENT_FOLDER_NAME + "/registration.html";
	private static final String EVENT_SPEAKER = EVENT_FOLDER_NAME + "/speaker_info.html";
	private static final String EVENT_LOGIN = EVENT_FOLDER_NAME + "/login.html";
	private static final String EVENT_CATALOG = "show-event-catalog";
	
	//CQ event pages
	public static final String CQ_EVENT_INFO = "event_landing.html";
	public static final String CQ_EVENT_REGISTRATION = "event_registration.html";
	public static final String CQ_EVENT_SPEAKER = "speaker_info.html";
	public static final String CQ_EVENT_LOGIN = "event_login.html";
	
	public static final String PBMODE = "pbMode";
	public static final String PBMODE_EDIT = "edit";
	public static final String PBMODE_OFFLINE = "offline";
	public static final String PBMODE_ORIGINAL = "original";
	public static final String PBMODE_NORMAL = "normal";
	public static final String PBMODE_ZAPPA = "zappa";	
	
	// custom doc folder name
	private static final String CUSTOM_FOLDER_NAME = "custom";
	private static final String CUSTOM_PATH = "/" + CUSTOM_FOLDER_NAME + "/";

	// Matches a tracking link appended to a ticket URL.
	private static final Pattern trackingUrlPattern = Pattern.compile("(/_a\\d*)?(/t\\S{6}\\.\\S{6}/)");

	private static final String PASSCODE_ENCRYPT_PREFIX = "$$";	
	
	/**
	 * Shared across all requests; the index starts at -1 so that no host counts as chosen before
	 * the first pick.
	 */
	private static LastFCSChosen m_indexOfLastFcsHost = new LastFCSChosen();
	private static class LastFCSChosen{
		int index = -1;
	}

	/**
	 * Separate holders keep primary, backup and seminar-dedicated edge choices from affecting one
	 * another; each starts at -1.
	 */
	private static LastLocalEdgeChosen m_lastLocalPrimaryEdge = new LastLocalEdgeChosen();
	private static LastLocalEdgeChosen m_lastLocalBackupEdge = new LastLocalEdgeChosen();
	private static LastLocalEdgeChosen m_lastLocalPrimaryEdgeDedicatedForSeminar = new LastLocalEdgeChosen();
	private static LastLocalEdgeChosen m_lastLocalBackupEdgeDedicatedForSeminar = new LastLocalEdgeChosen();
	private static class LastLocalEdgeChosen{
		int index = -1;
	}

	private static final String HTML_CLIENT_PARAM = "inHtmlClient";
	private static final String HTML_CLIENT_CLUSTER_KILL_SWITCH = "htmlClientDisabled";
	private static final String SHOW_LOGIN_LOGO = "showLoginLogo";
	private static final String HTML_RECORDING_PLAYBACK_PARAM = "isHTMLRecordingPlayback";
	private static final String RECORDING_PLAYBACK_HAS_ANY_PARENT = "recordingPlaybackHasAnyParent";
	
	/**
	 * Returns true if the path lies under the custom folder; the mapping then
	 * points at the common web path.
	 */
	private static boolean customScoFallback( String originalSco, Row mapping ) throws Exception {
		// Only the first occurrence of "/custom/" counts; the base URL keeps everything up to and
		// including it, so "a/custom/b.html" gives base-url "a/custom/".
		int chop = originalSco.indexOf(CUSTOM_PATH);
		if (chop < 0) return false;
		chop += CUSTOM_PATH.length();
		mapping.set("physical-path", ConfigProperty.webCommonPath);
		mapping.set("base-url", originalSco.substring(0, chop));
		// A fallback mapping to the common web path is marked as not modifiable.
		mapping.set("modify", false);
		// Clearing tree, sco-id, transcript-id and ticket makes the fallback mapping point at no
		// SCO, so nothing tied to the original SCO is carried along.
		mapping.setNull("tree");
		mapping.setNull("sco-id");
		mapping.setNull("transcript-id");
		mapping.setNull("ticket");
		return true;
	}

	private static class MapContent extends ActionHandler {

		private final static String LOG_HEADER = "MapContent";

		public String getName() {
			return "map-content";
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "SCO";
		}

		public int getUpdate() {
			return 2;
		}

		private String getCQEventPages(String folderName) {
			// Keys carry a trailing slash to match the MAPPABLE_FOLDERS keys; any other folder
			// yields null.
			if(folderName.equals(EVENT_REGISTRATION + "/")) {
				return CQ_EVENT_REGISTRATION;
			} else if(folderName.equals(EVENT_INFO + "/")) {
				return CQ_EVENT_INFO;
			} else if(folderName.equals(EVENT_SPEAKER + "/")) {
				return CQ_EVENT_SPEAKER;
			} else if(folderName.equals(EVENT_LOGIN + "/")) {
				return CQ_EVENT_LOGIN;
			} else {
				return null;
			}
		}

	} // MapContent

	private static final Map<String, String> MAPPABLE_FOLDERS;

	// registers the action handlers and fills the folder mapping
	static {
		new MapContent();
		new GetLatestAssetSco();
		new AssetUpdate();
		new AssetInfo();
		new AssetEntryUpdate();
		new ScoAssets();
		new ScoBuild();
		new ScoUpload();
		new scoArchiveEdit();
		new MapUpload();
		new MeetingPasscodeValidate();
		new LogDisclaimerConsent();
		new MapInfo();

		MAPPABLE_FOLDERS = new HashMap<String, String>();
		MAPPABLE_FOLDERS.put(ScoAsset.TYPE_INPUT + "/", ScoAsset.TYPE_INPUT);
		MAPPABLE_FOLDERS.put(ScoAsset.TYPE_OUTPUT + "/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put(ScoAsset.TYPE_SOURCE + "/", ScoAsset.TYPE_SOURCE);
		MAPPABLE_FOLDERS.put(ScoAsset.TYPE_ANNOTATION + "/", ScoAsset.TYPE_ANNOTATION);
		// The event folder and each event page map to the source asset type, while the custom,
		// flash, info, download, src and default folders map to output.
		MAPPABLE_FOLDERS.put(EVENT_FOLDER_NAME + "/", ScoAsset.TYPE_SOURCE);
		MAPPABLE_FOLDERS.put(EVENT_INFO + "/", ScoAsset.TYPE_SOURCE);
		MAPPABLE_FOLDERS.put(EVENT_REGISTRATION + "/", ScoAsset.TYPE_SOURCE);
		MAPPABLE_FOLDERS.put(EVENT_SPEAKER + "/", ScoAsset.TYPE_SOURCE);
		MAPPABLE_FOLDERS.put(EVENT_LOGIN + "/", ScoAsset.TYPE_SOURCE);
		MAPPABLE_FOLDERS.put(CUSTOM_FOLDER_NAME + "/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put("flash/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put("info/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put("download/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put("src/", ScoAsset.TYPE_OUTPUT);
		MAPPABLE_FOLDERS.put("default/", ScoAsset.TYPE_OUTPUT);
		
		// These two handlers are created after the folder map is filled, unlike the others.
		new GetIdentityTicket();
		new ProvideIdentityTicket();
	}

	private static final String DEFAULT_FOLDER = "default/";

	/**
	 * All bits set, which equals -1 as a signed long; it is kept apart from NEXT_VERSION, which is
	 * 0.
	 */
	public static final long NO_VERSIONING = 0xFFFFFFFFFFFFFFFFL;
	public static final long NEXT_VERSION = 0;

	private static class ScoBuild extends ActionHandler {
		@Override
		public String getName() {
			return "sco-build";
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
		}
	}

	private static class GetIdentityTicket extends ActionHandler{

		@Override
		public String getName() {
			return "get-identity-ticket";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 4L;
		}
		
		@Override
		public String getModuleId() {
			return "SCO";
		}
		
		public void execute( Context ctx, ActionRequest req, ActionResponse resp ) throws Exception {
			Row r = Row.emptyRow();
			// Without one-time tokens the response still carries an empty identity-token row, so
			// callers always get that element.
			if (ConfigProperty.useOneTimeTokensForRTMPConnection==true) {
				String ticket = req.getString(Transcript.TICKET);
				Row transcript = ScoDAL.getTranscriptByTicket(ctx, ticket);
				// The transcript id is copied into the request before dispatch because
				// provide-identity-ticket reads it from the same request object.
				req.set(Transcript.ID, transcript.getId(Transcript.ID));
				ctx.dispatch("provide-identity-ticket", req, resp);
				// The token is read back from the shared response after the nested dispatch, so
				// that action must have put it in the result map under IdentityTicket.TOKEN.
				String token = (String)resp.getResultMap().get(IdentityTicket.TOKEN);
				r.set("token", token);
			}
			resp.add("identity-token", r);
		}

	}

}
