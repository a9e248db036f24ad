/*
 * Receives a live backup stream for one meeting over an HTTP request and replays its file commands
 * into a per-meeting temporary folder, then promotes the result into the content tree. service
 * resolves the meeting's names for audit logging, logs a start event, runs doPut, and afterwards
 * dispatches "meeting-backup-end" and logs an end event. doPut checks the host ticket and reads
 * length-prefixed command blocks until an exception ends the stream. Its finally block closes
 * leftover files, waits two seconds, then either discards the mirror or merges it with
 * moveFolders, and deletes the temporary folder. getCheckedTempFile keeps every created or deleted
 * path inside that folder.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.URLHelper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MirrorHandler extends Handler {
	private static final Logger logger = LogManager.getLogger(MirrorHandler.class);
	public static final String MIRROR_PATH = "/servlet/mirror";
	private static final boolean DEBUG = false;
	/**
	 * Seconds doPut pauses after the stream ends before it moves anything out of the temporary
	 * folder.
	 */
	private static final int delaySeconds=2;
	private static final String m_baseTempPath = ConfigProperty.contentTempPath;
	private static final String m_basePath = ConfigProperty.contentPath;
	/**
	 * Registers one shared instance under MIRROR_PATH; all per-request state lives in locals.
	 */
	public static synchronized void initialize() throws Exception {
		BaseServlet.registerHandler(MIRROR_PATH, new MirrorHandler());
	}

	public MirrorHandler() {
	}

	/**
	 * The whole exchange is handled in service, so the request, execute and response hooks return
	 * null and write nothing.
	 */
	public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
		return null;
	}

	public ActionResponse execute(Context ctx, ActionRequest req)	throws Exception {
		return null;
	}

	protected void parseResponseInternal(Context ctx, ActionRequest req,
			ActionResponse aresp, HttpServletRequest rreq,
			HttpServletResponse resp) throws Exception {
	}

	public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		String appInst = null;
		String appInstName = null;
		long startTime = System.currentTimeMillis(); 
		// The sco-id is parsed as a double and truncated, so a form such as "12345.0" becomes
		// "12345"; a missing or non-numeric value throws here, before any logging.
		String scoId = String.valueOf((long) Double.parseDouble(req.getParameter("sco-id")));
		try {
			// Get the meeting asset information
			Row scoInfo = CoreDAL.getScoInfoById(ctx, scoId);
		
			// gather the app instance information
			appInstName = "meetingas3app/" + scoInfo.getString("account-id") + "/" + scoId;
			appInst = "MIRROR " + appInstName + " [session=" + scoInfo.getString("asset-id") + "] : ";
		} catch (Throwable t) {
			// If the lookup fails, logging continues with fallback names built from the sco-id
			// alone.
			logger.error("MIRROR HANDLER Error fetching information for logging", t);
			appInstName = "MEETING " + scoId;
			appInst = "MIRROR ";
		}
		try {
			// LOG AUDIT START TIME
			Log.access.log("MEETING", "IA_MEETING_BACKUP_START", appInstName, appInst + " " + URLHelper.getFullRequestURL(req, true).toString(), 
					"0", new String[] {ConfigProperty.hostName, scoId}, null, null);
			doPut(ctx, req, resp, appInstName, appInst, startTime);

		} catch (Throwable e) {

			logger.info("MirrorHandler: Exception " + e.getMessage()
					+ " thrown for meeting " + scoId);
			// Only a failed ticket check is rethrown, which also skips the end dispatch and end
			// log below; every other failure, including the end of the stream, falls through to
			// them.
			if (e instanceof StatusException.NoAccess)
				throw (Exception) e;

		}
		
		// dispatch meeting-backup-end
		ActionRequest areq = new ActionRequest(new HashMap(), ctx);
		// The follow-up action is authenticated with the host ticket, the same value doPut
		// requires from the caller.
		areq.set("sco-id", scoId);
		areq.set("ticket", ConfigProperty.hostTicket);
		ctx.dispatch("meeting-backup-end", areq, new ActionResponse());
		
		// LOG AUDIT END TIME
		Log.access.log("MEETING", "IA_MEETING_BACKUP_END", appInstName, appInst + req.getMethod() + " " + URLHelper.getFullRequestURL(req, true).toString(), 
				String.valueOf((System.currentTimeMillis() - startTime)/1000), 
				new String[] {ConfigProperty.hostName,scoId}, ctx.getDBLogicalIO(), String.valueOf(ctx.getDBRowUpdateCount()));
	}

	private void doPut(Context ctx, HttpServletRequest req, HttpServletResponse resp, String appInstName,  String appInst, long startTime) throws Throwable {
		// The caller must present the configured host ticket; the check happens before the stream
		// is read or the temporary folder is touched.
		if (!ConfigProperty.hostTicket.equals(req.getParameter("ticket")))
			throw new StatusException.NoAccess();
		ctx.close();
		
		String scoId = String.valueOf((long) Double.parseDouble(req.getParameter("sco-id")));	
		
		logger.info("Mirror Handler: Starting backup for meeting " + scoId);

		DataInputStream in = new DataInputStream(req.getInputStream());
		byte[] dataBlock = null;
		// Open files keyed by the name sent in each command; commands 2, 3 and 4 look files up
		// here, so a file must be created with command 1 before it is written, sought or closed.
		Map fileMap = new HashMap();
		try {
    		// The loop has no exit of its own; it ends only when an exception escapes the body,
    		// and the finally block then does the cleanup and promotion.
    		while (true) {
    			int len = 0;
    			try {
    				len = in.readInt();
    			} catch (SocketTimeoutException e) {
    				// A read timeout is not an error: the loop goes back to waiting for the next
    				// block length.
    				logger.info("MirrorHandler: waiting for commands");
    				continue;
    			} catch (Throwable e) {
    				logger.info("MirrorHandler: Exception " + e.getMessage()
    						+ " thrown for meeting " + scoId);
    			}

    			// Each block is exactly len bytes; readFully blocks until all of them arrive or
    			// the stream ends.
    			dataBlock = new byte[len];
    			in.readFully(dataBlock);
    			
    			// block layout: command byte, 16-bit file name length, UTF-8 file name, command data
    			byte cmd = dataBlock[0];
    			// Example: bytes 1, 0, 5 start a create command whose name is the next five bytes
    			// (length 0x0005), so any command data would start at offset 8.
    			int fileNameLength = read16(dataBlock, 1);
    			String fileName = new String(dataBlock, 3, fileNameLength, "UTF-8");

    			switch (cmd) {
    			case 0: {
    				// no-op
    				break;
    			}
    			case 1: {
    				// create file
    				File f = getCheckedTempFile(scoId, fileName);

    				f.getParentFile().mkdirs();
    				// createNewFile leaves an existing file as it is, and "rw" mode does not
    				// truncate it, so writes go over the old contents starting at position zero.
    				f.createNewFile();

    				RandomAccessFile file = new RandomAccessFile(f, "rw");
    				fileMap.put(fileName, file);
    				
    				break;
    			}
    			case 2: {
    				// close file
    				RandomAccessFile file = (RandomAccessFile) fileMap
    						.remove(fileName);
    				file.close();
    				break;
    			}
    			case 3: {
    				// write data
    				RandomAccessFile file = (RandomAccessFile) fileMap.get(fileName);
    				// Write payload: a 32-bit length at 3 plus the name length, then the bytes
    				// right after it; for a 4-byte name the length sits at offset 7 and the data
    				// starts at offset 11.
    				int dataLength = read32(dataBlock, 3 + fileNameLength);

    				file.write(dataBlock, 3 + fileNameLength + 4, dataLength);
    				break;
    			}
    			case 4: {
    				// seek
    				int offset = read32(dataBlock, 3 + fileNameLength);
    				// Seek payload: a signed 32-bit offset followed by a 32-bit origin code.
    				int origin = read32(dataBlock, 3 + fileNameLength + 4);

    				RandomAccessFile file = (RandomAccessFile) fileMap.get(fileName);

    				// origin 0 is relative to the start, 2 relative to the end of the file
    				if (origin == 0) {
    					file.seek(offset);
    				} else if (origin == 2) {
    					long fileLength = file.length();
    					// Example: a 100-byte file with offset -10 moves the pointer to 90.
    					file.seek(fileLength + offset);
    				} else {
    					// Any other origin code ends the stream through the same finally path as a
    					// broken connection.
    					throw new Exception("Origin " + origin + " not supported.");
    				}
    				break;
    			}
    			case 5: {
    				// delete file
    				File fileToDelete = getCheckedTempFile(scoId, fileName);
    				// Deletion goes through the same containment check as creation, so it can only
    				// remove files under this meeting's temporary folder.
    				fileToDelete.delete();
    				break;
    			}
    			default: {
    				// Unknown commands are logged and skipped rather than ending the stream.
    				logger.info("Mirror Handler: Command " + cmd + " not supported.");
    				break;
    			}
    			};
    		}
		}finally {
			// Anything still in the map was never closed by the sender; the count drives the error
			// audit event below.
			int numOpen = fileMap.size();
			boolean meetingFilesOpen = false;
			boolean archiveFilesOpen = false;
			Iterator iter = fileMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String fileName = (String) entry.getKey();
				RandomAccessFile file = (RandomAccessFile) entry.getValue();
				file.close();
				logger.error("MirrorHandler File " + fileName
						+ " was open when the backup connection broke for meeting "
						+ scoId);
				// A leftover file whose name contains the sco-id counts as a meeting file,
				// anything else as an archive file; meetingFilesOpen later stops moveFolders from
				// promoting this meeting's paths.
				if (fileName.indexOf(scoId) != -1)
					meetingFilesOpen = true;
				else
					archiveFilesOpen = true;
			}

			
			File tempFolder = new File(m_baseTempPath, scoId);
			
			if (numOpen > 0 ) {
				Log.access.log("MEETING", "EA_MEETING_BACKUP_ERROR", appInstName, appInst + req.getMethod() + " " + URLHelper.getFullRequestURL(req, true).toString(), 
							String.valueOf((System.currentTimeMillis() - startTime)/1000), 
							new String[] {ConfigProperty.hostName,scoId, String.valueOf(numOpen)}, ctx.getDBLogicalIO(), String.valueOf(ctx.getDBRowUpdateCount()));
			}
			
			//	 wait a few seconds before we start moving stuff up from mirror directory
			try
			{
				// A private lock that nothing notifies, so the wait is a plain timed pause of
				// delaySeconds; an interrupt just ends it early.
				Object obj = new Object() ;
				synchronized(obj)
				{
					obj.wait( MirrorHandler.delaySeconds * 1000 );
				}
			} catch( InterruptedException iexp )
				{}
			
			// When CoreDAL reports the meeting shut down, the mirrored copy is dropped and only
			// the folder deletion below runs.
			if(CoreDAL.meetingShutdown(ctx, scoId)) {
				logger.info("MirrorHandler Layout for meeting " + scoId	+ " has been published so mirrored layout will be discarded.");
			} else {
				File contentFolder = new File(m_basePath);

				moveFolders(tempFolder, contentFolder, scoId, meetingFilesOpen, archiveFilesOpen);
			}
			
			// remove the temporary mirror folder
			ShellUtil.delete(tempFolder);
		}
	}


	/**
	 * Merges src into dest entry by entry: a missing destination is moved in with renameTo, an
	 * existing directory is merged recursively, and an existing file is left untouched and logged.
	 * When meetingFilesOpen is set, any entry whose destination path contains the sco-id is
	 * skipped along with everything beneath it.
	 */
	private static void moveFolders(File src, File dest, String meetingScoId,
			boolean meetingFilesOpen, boolean archiveFilesOpen) {
		File[] list = src.listFiles();

		for (int i = 0; i < list.length; i++) {
			File from = list[i];
			File to = new File(dest, from.getName());
			if (meetingFilesOpen
					&& to.getPath().indexOf(meetingScoId) != -1) {
				continue;
			} else if (!to.exists()) {
				// renameTo moves a whole directory in one step when the destination is absent; a
				// failure is only logged, and the entry stays in src until the temporary folder is
				// deleted.
				if (!from.renameTo(to)) {
					logger.info("moveFolders failed to move '" + from.toString()
							+ "' to '" + to.toString() + "'");
				}
			} else if (to.isDirectory()) {
				moveFolders(from, to, meetingScoId, meetingFilesOpen,
						archiveFilesOpen);
			} else {
				logger.info("moveFolders file '" + to.toString()
						+ "' already exists!");
			}
		}
	}

	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	/**
	 * Marker that getTempFile strips up to; with "/" as separator it is "content/", eight
	 * characters.
	 */
	private static final String CONTENT_FOLDER = "content" + FILE_SEPARATOR;
	
	/**
	 * Keeps only the part of the name after the first "content" marker and places it under the
	 * sco-id folder; for sco 123, "x/content/a/b.flv" becomes the temp base plus 123/a/b.flv.
	 */
	private File getTempFile(String sco, String name) {		
		return new File(m_baseTempPath, sco + FILE_SEPARATOR
				+ name.substring(name.indexOf(CONTENT_FOLDER) + CONTENT_FOLDER.length()));
	}

	/**
	 * Resolves the target and rejects it unless its canonical form lies inside the canonical sco
	 * folder; Path.startsWith compares whole name elements, so a folder named 1234 does not count
	 * as inside 123, and ".." segments are resolved before the check.
	 */
	private File getCheckedTempFile(String sco, String name) throws IOException {
		File f = getTempFile(sco, name);
		File base = new File(m_baseTempPath, sco).getCanonicalFile();
		if (!f.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("File " + name + " is outside the mirror folder.");
		}
		return f;
	}

	public int read32(byte[] bytes, int offset) throws IOException, EOFException {
		// Big-endian signed 32-bit read: bytes 0x00 0x00 0x01 0x02 give 258, and a first byte of
		// 0xFF yields a negative value, which is how a seek gets a backward offset.
		return (bytes[3+offset] & 0xFF) | ((bytes[2+offset] & 0xFF) << 8)
				| ((bytes[1+offset] & 0xFF) << 16) | (bytes[0+offset] << 24);
	}
	
	private int read16(byte[] bytes, int offset) throws IOException, EOFException {
		// Big-endian unsigned 16-bit read in the range 0 to 65535: bytes 0x01 0x00 give 256.
		return (bytes[1+offset] & 0xFF) | ((bytes[0+offset] & 0xFF) << 8);
	}
	
}
