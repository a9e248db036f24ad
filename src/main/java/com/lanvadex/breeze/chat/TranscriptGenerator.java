/*
 * Runs as a single consumer thread that takes chat event XML elements from TranscriptManager's
 * shared queue and keeps one XML transcript file per room, keyed by the room's sco id. The first
 * event for a room creates a transcript content item, its assets and its file, and writes the
 * document head up to the open messages element. Later events are appended as raw XML and flushed.
 * A close event ends the transcript, marks its asset ready and dispatches a build. The map, the
 * writers and the open-file count are private fields used from run() and its helpers.
 */
package com.lanvadex.breeze.chat;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class TranscriptGenerator extends Thread {
	private static final Logger logger = LogManager.getLogger(TranscriptGenerator.class);

	protected static final String ELE_TRANSCRIPT = "transcript";
	protected static final String ELE_MEETING_NAME = "meetingName";
	protected static final String ELE_MEETING_SCO_ID = "meetingScoId";
	protected static final String ELE_MEETING_URL = "meetingUrl";
	protected static final String ELE_MESSAGES = "messages";
	protected static final String ELE_MESSAGE = "message";
	protected static final String ELE_FROM = "from";
	protected static final String ELE_TO = "to";
	protected static final String ELE_NAME = "name";
	protected static final String ELE_EMAIL = "email";
	protected static final String ELE_LOGIN = "login";
	protected static final String ELE_TIMESTAMP = "timestamp";
	protected static final String ELE_TEXT = "text";

	// Stores sco id -> ChatTranscript
	private Map<String, ChatTranscript> transcriptMap = new HashMap<String, ChatTranscript>();
	/**
	 * One outputter is shared between appending single events and serializing each new transcript
	 * document.
	 */
	private XMLOutputter outputter = new XMLOutputter();
	/**
	 * Counts writers against ConfigProperty.maxOpenTranscriptFiles; it is decremented when a
	 * transcript closes and reset to zero on shutdown.
	 */
	private long openFileCount = 0;

	// The date format used for the transcript file name
	private static final SimpleDateFormat TRANSCRIPT_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

	/**
	 * A serialized transcript ends with these tags, and newTranscript cuts the output just before
	 * them so appended messages still land inside the messages element. This relies on the
	 * outputter printing the two tags adjacent, with no whitespace between them.
	 */
	protected static final String CLOSE_PART = "</" + ELE_MESSAGES + ">" + "</" + ELE_TRANSCRIPT + ">";

	/**
	 * Joins folder names in the stored meeting path, for example "A -> B -> Room".
	 */
	private static final String PATH_SEPARATOR = " -> ";

	public void run() {

		// The loop ends only on a shutdown element or an interruption. Any other exception is
		// logged, and the thread moves on to the next event.
		while (true) {
			try {
				Element chatEventElement = TranscriptManager.chatEventQueue.take();
				// This test comes before the shutdown test, so while transcripts are disabled a
				// shutdown element is discarded too and the thread keeps waiting.
				if (ConfigProperty.meetingChatTranscriptsDisabled) {
					continue;
				}
				if (chatEventElement.getName().equals("shutdown")) {
					closeTranscriptFileWriters();
					break;
				}
				// The sco id child is removed so it is not written into the transcript; what
				// remains is the event as it will appear in the file.
				Element scoIdElement = chatEventElement.getChild(Sco.ID);
				chatEventElement.removeContent(scoIdElement);

				// Null for a room's first event, and also for a room whose earlier creation
				// attempt failed.
				ChatTranscript chatTranscript = transcriptMap.get(scoIdElement.getText());

				if (chatEventElement.getName().equals("close")) {
					closeTranscript(chatTranscript, scoIdElement.getText(), chatEventElement);
					// The first chat event for a room creates its transcript
				} else if (chatTranscript == null) {
					chatTranscript = newTranscript(scoIdElement.getText(), chatEventElement);
					// A failed creation returns null and leaves the room out of the map, so that
					// room's next event tries creation again.
					if (chatTranscript != null) {
						transcriptMap.put(scoIdElement.getText(), chatTranscript);
					}
				} else {
					// The writer may have been closed by the cap sweep in openTranscriptWriter;
					// reopening in append mode continues the same file.
					if (chatTranscript.transcriptFileWriter == null) {
						openTranscriptWriter(chatTranscript);
					}
					outputter.output(chatEventElement, chatTranscript.transcriptFileWriter);
					// Flushing after each event keeps the file holding everything received so far.
					chatTranscript.transcriptFileWriter.flush();
				}
			} catch (InterruptedException e) {
				logger.info("TranscriptGenerator interrupted, shutting down...");
				break;
			} catch (Exception e) {
				logger.error("Error while logging chat event " + e.getMessage());
				logger.error("Exception thrown", e);
			}
		}
	}

	/**
	 * This creates a new transcript and initializes the control data used to
	 * append events to it
	 */
	private ChatTranscript newTranscript(String scoId, Element chatEventElement) throws Exception {
		ChatTranscript chatTranscript = new ChatTranscript();
		// A dedicated context for this creation, closed in the finally block on every path.
		Context ctx = new Context("create-transcript");
		try {
			Sco roomSco = new Sco();
			roomSco.set(Sco.ID, scoId);
			// Loads the room to get its account id, URL, name and version, all used below.
			Row roomInfo = ctx.fetch(roomSco);
			Row chatTranscriptsTree = ScoManager.getTreeByType(ctx, Tree.TYPE_CHAT_TRANSCRIPTS,
					roomInfo.getId(Sco.ACCOUNT_ID));
			// Every row below is written in one transaction. Any failure rolls it back and returns
			// null.
			ctx.beginTrans();
			try {
				// The ACL row is created first because its generated id becomes the transcript
				// sco's id. That id is kept on the transcript for use at close time.
				Acl acl = new Acl();
				acl.set(Acl.PARENT_ID, chatTranscriptsTree.getId(Tree.ID));
				ctx.update(acl);
				chatTranscript.scoId = acl.getId(Acl.ID);

				Sco sco = new Sco();
				sco.set(Sco.FOLDER_ID, chatTranscriptsTree.getId(Tree.ID));
				sco.set(Sco.SOURCE_ID, roomInfo.getId(Sco.ID));
				sco.set(Sco.ID, acl.getId(Acl.ID));
				sco.set(Sco.DATE_BEGIN, ctx.getDate());
				sco.set(Sco.ACCOUNT_ID, roomInfo.getId(Sco.ACCOUNT_ID));
				sco.set(Sco.TYPE, Sco.TYPE_CONTENT);
				sco.set(Sco.ICON, Sco.ICON_TRANSCRIPT);
				sco.set(Sco.URL, ScoManager.getUrl(sco.getId(Sco.ID), sco.getString(Sco.TYPE)));
				String roomUrl = roomInfo.getString(Sco.URL);
				// Drops the first and last characters of the room URL, so a URL of the form
				// "/abc/" yields "abc".
				roomUrl = roomUrl.substring(1, roomUrl.length() - 1);
				long roomVersion = roomInfo.getLong(Sco.VERSION);
				// One counter serves both failure kinds, so there are at most 200 update attempts
				// in total before the exception is rethrown.
				int retryCount = 0;
				while (true) {
					// Add the extra markers to the URL to allow us to have
					// multiple
					// transcripts associated with the room
					String suffix = "_" + roomVersion;
					// For room "abc" at version 7 the name is "abc_7"; a duplicate bumps the
					// version and tries "abc_8".
					String transcriptName = roomUrl + suffix;
					sco.set(Sco.NAME, transcriptName);
					try {
						ctx.update(sco);
						break;
					} catch (StatusException.Invalid.Duplicate duplicateException) {
						// A transcript with this name already exists; try the
						// next version.
						if (++retryCount < 200) {
							roomVersion++;
						} else {
							throw duplicateException;
						}
					} catch (StatusException.Invalid invalidException) {
						// If the room name plus the suffix exceeds the max
						// characters allowed in the name field, shorten the
						// room url to fit and retry.
						if (++retryCount < 200) {
							// Only the first listed reason is inspected. For a range error, the
							// room URL is cut so that URL plus suffix fits the limit taken from
							// the error's attributes, e.g. a limit of 60 with suffix "_7" keeps 58
							// characters. The shortened URL is also used for the file name.
							StatusException.Invalid exactInvalidException = (StatusException.Invalid) invalidException
									.getList().get(0);
							if (exactInvalidException instanceof StatusException.Invalid.Range) {
								roomUrl = roomUrl.substring(0,
										Integer.parseInt(exactInvalidException.getAttributeList().getValue(4))
												- suffix.length());
							} else {
								throw invalidException;
							}
						} else {
							throw invalidException;
						}
					}
				}

				// The output asset row points at the same asset as the input, so both roles refer
				// to one stored file.
				Asset inputAsset = DataManager.createAsset(ctx, sco, ScoAsset.TYPE_INPUT);
				ScoAsset outputAsset = new ScoAsset();
				outputAsset.set(ScoAsset.SCO_ID, sco.getId(Sco.ID));
				outputAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_OUTPUT);
				outputAsset.set(ScoAsset.ASSET_ID, inputAsset.getId(Asset.ID));
				ctx.update(outputAsset);

				// Create the directory where this asset will be stored
				File inputDir = new File(ConfigProperty.contentPath, inputAsset.getString(Asset.PHYSICAL_PATH));
				// mkdirs also creates any missing parent directories under the content path.
				if (!inputDir.exists()) {
					inputDir.mkdirs();
				}

				// The host is marked WORKING while the transcript is open; closeTranscript later
				// sets it to READY.
				AssetHost assetHost = new AssetHost(inputAsset.getId(Asset.ID));
				assetHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
				assetHost.set(AssetHost.STATUS, AssetHost.STATUS_WORKING);
				ctx.update(assetHost);

				// Create the transcript file
				Date startDate = new Date(Long.parseLong(chatEventElement.getChildText(ELE_TIMESTAMP)));
				// The file name is the possibly shortened room URL, "_", the first event's time as
				// yyyyMMdd_HHmmss, and ".xml". The timestamp is read as epoch milliseconds.
				chatTranscript.transcriptFile = new File(inputDir,
						roomUrl + "_" + TRANSCRIPT_DATE_FORMAT.format(startDate) + ".xml");
				// Counts against the open-file cap, which may close writers of other rooms.
				openTranscriptWriter(chatTranscript);

				Element transcriptElement = new Element(ELE_TRANSCRIPT);
				transcriptElement
						.addContent(new Element(ELE_MEETING_SCO_ID).addContent("" + roomInfo.getString(Sco.ID)));
				transcriptElement.addContent(new Element(ELE_MEETING_NAME).addContent("" + roomInfo.getString(Sco.NAME)));
				transcriptElement.addContent(new Element(ELE_MEETING_URL).addContent("" + roomInfo.getString(Sco.URL)));
				Element messagesElement = new Element(ELE_MESSAGES);
				transcriptElement.addContent(messagesElement);
				// The first event becomes the first message inside the head.
				messagesElement.addContent(chatEventElement);

				Document transcriptDocument = new Document(transcriptElement);
				StringWriter transcriptDocumentWriter = new StringWriter();
				// The document is serialized in memory first so the closing tags can be cut off
				// before anything reaches the file.
				outputter.output(transcriptDocument, transcriptDocumentWriter);
				String transcriptDocumentString = transcriptDocumentWriter.toString();
				logger.info(transcriptDocumentString);
				// If CLOSE_PART is not found, lastIndexOf returns -1 and substring throws. That is
				// caught below, rolling back the transaction.
				String firstPart = transcriptDocumentString.substring(0,
						transcriptDocumentString.lastIndexOf(CLOSE_PART));
				chatTranscript.transcriptFileWriter.write(firstPart);
				chatTranscript.transcriptFileWriter.flush();

				// The commit happens only after the file head is written; a rollback does not
				// remove a directory or file already created.
				ctx.commitTrans();
				return chatTranscript;
			} catch (Exception e) {
				logger.error("Error creating chat transcript: " + e.getMessage());
				logger.error("Exception thrown", e);
				ctx.failTrans();
				return null;
			}

		} finally {
			ctx.close();
		}
	}

	/**
	 * Stores the room's name and its folder path, built from the sco-nav action's rows, as ACL
	 * fields on the transcript sco.
	 */
	private void saveMeetingRoomDetails(Context ctx, Row roomInfo, Sco sco) throws Exception {
		AclField meetingNameField = new AclField();
		meetingNameField.set(AclField.FIELD_ID, FieldName.AF_SOURCE_SCO_NAME);
		meetingNameField.set(AclField.ID, sco.getId(Sco.ID));
		meetingNameField.set(AclField.VALUE, roomInfo.getString(Sco.NAME));
		ctx.update(meetingNameField);

		AclField meetingPathField = new AclField();
		meetingPathField.set(AclField.FIELD_ID, FieldName.AF_SOURCE_SCO_NAV);
		meetingPathField.set(AclField.ID, sco.getId(Sco.ID));

		ActionRequest scoNavRequest = new ActionRequest(new HashMap<>(), ctx);
		scoNavRequest.set(Sco.ID, roomInfo.getId(Sco.ID));
		ActionResponse scoNavResponse = new ActionResponse();
		ctx.dispatch("sco-nav", scoNavRequest, scoNavResponse);
		// The cast expects the sco-nav response to hold a Rows list of the room's ancestors in
		// order.
		Rows meetingParents = (Rows) scoNavResponse.getResponse("sco-nav");

		StringBuilder pathBuilder = new StringBuilder();
		Iterator<Row> parentIterator = meetingParents.iterator();
		while (parentIterator.hasNext()) {
			Row parentRow = parentIterator.next();
			pathBuilder.append(parentRow.getString(Sco.NAME));
			if (parentIterator.hasNext()) {
				pathBuilder.append(PATH_SEPARATOR);
			}
		}
		String path = pathBuilder.toString();
		// Set the meeting path. However, the value may be too long
		try {
			meetingPathField.set(AclField.VALUE, path);
			ctx.update(meetingPathField);
		} catch (StatusException.Invalid.Range re) {
			// On a range error the path is truncated to the attribute named max, so a max of 10
			// keeps the first 10 characters. The retry update is not guarded.
			meetingPathField.set(AclField.VALUE,
					path.substring(0, Integer.parseInt(re.getAttributeList().getValue("max"))));
			ctx.update(meetingPathField);
		}
	}

	/**
	 * Used on shutdown. A close failure is logged and the writer is still cleared; map entries
	 * stay, and the count is reset.
	 */
	private void closeTranscriptFileWriters() throws Exception {
		Iterator<ChatTranscript> transcriptIterator = transcriptMap.values().iterator();
		while (transcriptIterator.hasNext()) {
			ChatTranscript transcript = transcriptIterator.next();
			if (transcript.transcriptFileWriter != null) {
				try {
					transcript.transcriptFileWriter.close();
				} catch (IOException e) {
					logger.error("Unable to close transcript file writer for: " + transcript.scoId.getDatabaseId());
					logger.info(e);
				}
				transcript.transcriptFileWriter = null;
			}
		}
		openFileCount = 0;
	}

	private void openTranscriptWriter(ChatTranscript chatTranscript) throws Exception {
		// Below the cap the count goes up. At the cap, every open writer in the map is closed and
		// the new one is opened without changing the count. With a cap of 2 and 2 open, a third
		// open closes both and the count stays 2.
		if (openFileCount < ConfigProperty.maxOpenTranscriptFiles) {
			openFileCount++;
		} else {
			// Close all open writers
			Iterator<ChatTranscript> transcriptIterator = transcriptMap.values().iterator();
			while (transcriptIterator.hasNext()) {
				ChatTranscript transcript = transcriptIterator.next();
				if (transcript.transcriptFileWriter != null) {
					// Here a close failure propagates to the caller, unlike in the shutdown path.
					transcript.transcriptFileWriter.close();
					transcript.transcriptFileWriter = null;
				}
			}
		}
		// Append mode makes a reopened writer continue after the existing content.
		chatTranscript.transcriptFileWriter = new FileWriter(chatTranscript.transcriptFile, true);
	}

	private void closeTranscript(ChatTranscript chatTranscript, String scoId, Element chatEventElement) throws Exception {
		// A close event for a room with no open transcript is only logged.
		if (chatTranscript == null) {
			logger.info("Transcript to close not found, sco-id:" + scoId);
			return;
		}
		if (chatTranscript.transcriptFileWriter != null) {
			chatTranscript.transcriptFileWriter.close();
			// The count is decremented only when this transcript still held an open writer.
			openFileCount--;
		}
		// The entry is removed before the database work, so a later event for the same room starts
		// a new transcript even if the updates below fail.
		transcriptMap.remove(scoId);

		Context ctx = new Context("close-transcript");
		try {
			ctx.beginTrans();
			try {
				Sco chatTranscriptSco = new Sco(chatTranscript.scoId);
				// The end date comes from the close event's own timestamp, read as epoch
				// milliseconds.
				chatTranscriptSco.set(Sco.DATE_END,
						new Date(Long.parseLong(chatEventElement.getChildText(ELE_TIMESTAMP))));
				ctx.update(chatTranscriptSco);

				// Looks up the input asset created with the transcript and marks its host READY.
				Row input = ScoManager.getAsset(ctx, chatTranscript.scoId, ScoAsset.TYPE_INPUT);
				AssetHost assetHost = new AssetHost(input.getId(Asset.ID));
				assetHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
				assetHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
				ctx.update(assetHost);

				ctx.commitTrans();
			} catch (Exception e) {
				logger.error("Error closing chat transcript" + e.getMessage());
				logger.error("Exception thrown", e);
				ctx.failTrans();
			}

			// TODO: it would be good to only send this event if the commit
			// succeeded.
			ctx.dispatch("build-input", new ActionRequest(new Sco(chatTranscript.scoId), ctx), new ActionResponse());
			// Runs any actions queued on this context before it is closed in the finally block.
			ctx.runQueuedActions();
		} finally {
			ctx.close();
		}
	}
}
