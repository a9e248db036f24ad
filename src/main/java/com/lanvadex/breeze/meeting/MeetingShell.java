package com.lanvadex.breeze.meeting;

import com.adobe.connect.dal.BuilderDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.TranscriptMapping;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Work around meeting rooms and their content: the swf of presentation content, the live user
 * count of a room, and the transcript and bandwidth updates that meetings leave for the sweeper.
 */
public class MeetingShell {
	private static final Logger logger = LogManager.getLogger(MeetingShell.class);
	private static final String VIEWER_SWF_FILE = "viewer.swf";

	/** Transcript rows waiting to be written by the sweeper. */
	private static final ConcurrentLinkedQueue<Row> m_transcriptQueue = new ConcurrentLinkedQueue<Row>();
	/** Downloaded byte counts waiting to be charged by the sweeper. */
	private static final ConcurrentLinkedQueue<TranscriptMapping> m_bandwidthQueue = new ConcurrentLinkedQueue<TranscriptMapping>();

	/**
	 * Reads the viewer swf of the sco's output asset; null when the output has none.
	 */
	public static SwfFileParser.SWFFileInfo processSwfFile(Context ctx, Row sco) throws Exception {
		Row asset = ScoDAL.getAsset(ctx, sco.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
		// The path is contentPath / the asset's physical path / viewer.swf.
		File swf = new File(getAssetFolder(asset), VIEWER_SWF_FILE);
		// A missing file, or a directory of that name, gives null.
		if (!swf.isFile()) {
			return null;
		}
		return SwfFileParser.getSwfFileInfo(swf, new File(ConfigProperty.contentTempPath));
	}

	/**
	 * Patches the presentation swfs of the output asset when its viewer needs it; returns whether
	 * it patched. The replacement names the asset so every patched copy is told apart.
	 */
	public static boolean patchContentViewer(Context ctx, Row assetRow) throws Exception {
		File outDir = getAssetFolder(assetRow);
		if (!SwfFileParser.pptSWFFileNeedsPatch(outDir)) {
			return false;
		}
		File tempDir = new File(ConfigProperty.contentTempPath);
		// The result is ignored; an existing directory is fine.
		tempDir.mkdirs();
		// Suffix is "a" plus the database id, for example "a12345".
		SwfFileParser.patchPPTSwfFiles(outDir, tempDir, "a" + assetRow.getId(Asset.ID).getDatabaseId());
		return true;
	}

	/**
	 * A user left the room: the room's live user count drops by one.
	 */
	public static void decreaseLiveUserQuota(Context ctx, Row sco) throws Exception {
		// A delta of -1. The room's icon is passed when the row has one, null otherwise.
		QuotaManager.addLiveUser(ctx, sco.getId(Sco.ACCOUNT_ID), sco.getId(Sco.ID), -1, null,
				sco.contains(Sco.ICON) ? sco.getString(Sco.ICON) : null);
	}

	public static void processTranscriptQueue(Context ctx) throws Exception {
		Row transcript;
		// Drains until the queue is empty, so rows added during the loop are handled in this pass.
		while ((transcript = m_transcriptQueue.poll()) != null) {
			try {
				ctx.update(transcript);
			} catch (Exception e) {
				logger.error("transcript update failed", e);
			}
		}
	}

	public static void processBandwidthQueue(Context ctx) throws Exception {
		// Drained into one list so a single incrementBandwidth call charges them all. If that call
		// throws, the drained counts are not put back.
		List<TranscriptMapping> list = new ArrayList<TranscriptMapping>();
		TranscriptMapping mapping;
		while ((mapping = m_bandwidthQueue.poll()) != null) {
			list.add(mapping);
		}
		// An empty queue makes no database call.
		if (!list.isEmpty()) {
			BuilderDAL.incrementBandwidth(ctx, list);
		}
	}

	private static File getAssetFolder(Row asset) throws Exception {
		// The physical path is resolved relative to contentPath.
		return new File(ConfigProperty.contentPath, asset.getString(Asset.PHYSICAL_PATH));
	}
}
