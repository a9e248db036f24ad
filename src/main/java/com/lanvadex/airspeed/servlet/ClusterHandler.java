/*
 * Moves content files and actions between hosts of a cluster over HTTP on the configured cluster
 * port. A host serving a request checks the shared host ticket. It then either streams a file or
 * folder tree from under the content path in a binary format, or dispatches a named action and
 * writes its response as XML. The static getFolder, getFile and getFolderOrFile methods are the
 * receiving side of that stream and write what arrives under the local content path. callAction
 * sends an action to another host, or runs it locally when the target is this host. Sender and
 * receiver must agree on the field order of the stream.
 */
package com.lanvadex.airspeed.servlet;

import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.builder.Scheduler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;

public class ClusterHandler extends Handler {
	
	private static final Logger logger = LogManager.getLogger(ClusterHandler.class);
	
  private static final String BASE_PATH = "/api/cluster";
  private static final String FOLDER_REQ = "folder";
  private static final String FILE_REQ = "file";  
  private static final String ACTION_REQ = "action";
  private static final String LOG_HEADER = "CLUSTER";
  /**
   * Buffer size used for both sending and receiving; received files are read in pieces of at most
   * this many bytes.
   */
  private static final int CHUNK_SIZE = 65536;
  
  public static synchronized void initialize() throws Exception {
    BaseServlet.registerHandler(BASE_PATH, new ClusterHandler());
  }
  
  public ClusterHandler() {}
  
  public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
    // Requests arriving on any other local port are refused here, before the ticket is looked at.
    if (req.getLocalPort() != ConfigProperty.clusterPort){
      throw new Exception("Invalid Port");
    }
    return new ActionRequest(req.getParameterMap(), ctx);
  }

  /**
   * Only requests that carry the action parameter do work here; file requests return an empty
   * response. The action runs in a fresh "cluster" context rather than the one passed in. Queued
   * actions are run before that context closes, and the finally block closes it even when dispatch
   * fails.
   */
  public ActionResponse execute(Context ctx, ActionRequest req) throws Exception {
    if (!ConfigProperty.hostTicket.equals(req.getString("ticket"))) {
      throw new StatusException.NoAccess();
    }
    ActionResponse aResp = new ActionResponse();
    if (req.contains(ACTION_REQ)) {
      try {
        ctx = new Context("cluster");
        ctx.dispatch(req.getString(ACTION_REQ), req, aResp);
        ctx.runQueuedActions();
      } finally {
        ctx.close();
      }
    } 
    return aResp;
  }
  
  protected void parseResponseInternal(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp) throws Exception {
    long startTime = System.currentTimeMillis();
    String caller = null;
    try {

      // The ticket is checked here as well, before any file is located or read.
      if (!ConfigProperty.hostTicket.equals(req.getString("ticket"))) {
        throw new StatusException.NoAccess();
      }
      // Without an action, the request names a folder or a file; the folder parameter is used when
      // both are present.
      if (!req.contains(ACTION_REQ)) {
        // The content length is not known before streaming, so it is marked as unknown.
        resp.setContentLength(-1);
        File base = new File(ConfigProperty.contentPath);
        List<File> files = null;
        caller =  req.contains("host") ? req.getString("host") : "unknown";
        boolean exists = false;
        String name;
        if (req.contains(FOLDER_REQ)) {
          File path = new File(base, req.getString(FOLDER_REQ));
          exists = path.exists();
          name = path.getPath();
          // Both branches use ConfigProperty.inContentPath to reject names that resolve outside
          // the content path, before anything is sent, and report the parameter as illegal.
          if(!ConfigProperty.inContentPath(name)) {
            logger.error(LOG_HEADER + " " + name + " is not valid and cannot be sent to " + caller + ".");
            throw new StatusException.Invalid.IllegalValue(FOLDER_REQ, 0);
          }
          // The folder and everything ShellUtil.listRecurse returns below it is sent; a
          // single-file request sends a one-element list.
          files = ShellUtil.listRecurse(path);
        } else {
          files = new ArrayList<File>();
          File file = new File(base, req.getString(FILE_REQ));
          name = file.getPath();
          exists = file.exists();
          if(!ConfigProperty.inContentPath(name)) {
            logger.error(LOG_HEADER + " " + name + " is not valid and cannot be sent to " + caller + ".");
            throw new StatusException.Invalid.IllegalValue(FILE_REQ, 0);
          }          
          files.add(file);
        }
        
        // A missing folder or file is reported as NoData, with a custom error log entry, before
        // anything is written to the response.
        if (!exists) {
          Log.custError.log(LOG_HEADER, "ES_CLUSTER_FILE_TRANSFER_ERROR", new String[] { name, caller });
          logger.error(LOG_HEADER + " " + name + " does not exist and cannot be sent to " + caller + ".");
          throw new StatusException.NoData();
        }
        byte[] data = new byte[CHUNK_SIZE];
        DataOutputStream out = new DataOutputStream(resp.getOutputStream());
        // The stream holds the entry count, then for each entry its name, last-modified time,
        // directory flag and byte length, followed by that many content bytes. getFolderOrFile
        // reads the same fields in the same order.
        out.writeInt(files.size());
        Iterator<File> i = files.iterator();
        int filesSent = 0;
        long fileBytesSent = 0;
        long sendStart = System.currentTimeMillis();
        while (i.hasNext()) {
          File file = i.next();
          long length = file.isDirectory() ? 0 : file.length();
          // Names are sent relative to the canonical content path, so they resolve under the
          // receiver's own content path. For example, base /content and file /content/7/a.txt give
          // /7/a.txt.
          name = file.getCanonicalPath().substring(base.getCanonicalPath().length());
          out.writeUTF(name);
          out.writeLong(file.lastModified());
          out.writeBoolean(file.isDirectory());
          out.writeLong(length);
          long startTimeMillis = System.currentTimeMillis();
          // The body runs at most once, and only when length is non-zero, so directories and empty
          // files send just their header fields.
          for(long remainingBytes = length; length != 0; length = 0) {
            InputStream in = new FileInputStream(file);
            try {
              int count;
              while(-1 != (count = in.read(data))) {
                out.write(data, 0, count);
                remainingBytes -= count;
                fileBytesSent += count;
              }
              // If the bytes read differ from the length already written in the header, the stream
              // is closed so the receiver's readFully fails rather than misreading later bytes.
              // The error is then reported as NoServer.
              if (0 != remainingBytes) {
                out.close();
                throw new Exception(file.getName() + " truncated!");
              }
            } catch(Exception e) {
              Log.custError.log(LOG_HEADER, "ES_CLUSTER_FILE_TRANSFER_ERROR", new String[] { name, caller });
              logger.error(LOG_HEADER + " Error sending " + name + " to " + caller);
              logger.error("Exception thrown", e);
              throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
          } finally {
            in.close();
          }
          filesSent++;
          long elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
          String xferTime = (elapsedTimeMillis < 1) ? "<1" : String.valueOf(elapsedTimeMillis);
          // The rate is in kilobits per second: bytes × 8 × 1000 / (ms × 1024). For example,
          // 1,048,576 bytes in 1000 ms gives 8192; below 1 ms no rate is computed.
          String xferRate = (length != 0 && elapsedTimeMillis >= 1) ?  String.valueOf((length * 8000) / (elapsedTimeMillis * 1024)) : "N/A";                    
          logger.info(LOG_HEADER + " Sent file:\t" + name + "\t" + String.valueOf(length) + " bytes\t" + xferTime + " ms\t" + xferRate + " kbps\tto: " + caller);
        }        }
        long elapsedTimeMillis = System.currentTimeMillis() - sendStart;
        String xferTime = (elapsedTimeMillis < 1) ? "<1" : String.valueOf(elapsedTimeMillis);
        String xferRate = (fileBytesSent != 0 && elapsedTimeMillis >= 1) ?  String.valueOf((fileBytesSent * 8000) / (elapsedTimeMillis * 1024)) : "N/A";                    
        logger.info(LOG_HEADER + " Total sent:\t" + String.valueOf(filesSent) + " files\t" + String.valueOf(fileBytesSent) + " bytes\t" + xferTime + " ms\t" + xferRate + " kbps\t");
      } else {
        // With an action, the response body is the XML form of the ActionResponse passed in.
        resp.setContentType("text/xml");
        XMLOutputHandler dh = new XMLOutputHandler(resp.getOutputStream());
        aresp.parse(dh, true, true);
      }
    } catch(StatusException e) {
      // Status failures are logged to the access log with their log code and elapsed whole
      // seconds, then rethrown; success is logged as IA_OK below.
      Log.access.log(LOG_HEADER, e.getLogCode(), caller, TextUtil.mapToString(req.getMap()), String.valueOf((System.currentTimeMillis() - startTime) / 1000L), e.getCommentParams(), null, null);
      throw e;
    }
    Log.access.log(LOG_HEADER, "IA_OK", caller, TextUtil.mapToString(req.getMap()), String.valueOf((System.currentTimeMillis() - startTime) / 1000L), null, null, null);
  }
  
  public static void getFolder(Context ctx, String server, String ticket, String folder) throws Exception {
    getFolderOrFile(ctx, server, ticket, folder, FOLDER_REQ);
  }
  
  public static void getFile(Context ctx, String server, String ticket, String file) throws Exception {
    getFolderOrFile(ctx, server, ticket, file, FILE_REQ);
  }
  
  /**
   * The URL carries the encoded name, the ticket and this host's name, which the sender uses only
   * in its log messages. Connection failures become NoServer, and any failure while reading
   * becomes NoData.
   */
  public static void getFolderOrFile(Context ctx, String server, String ticket, String folderOrFile, String requestType) throws Exception {
    byte[] data = new byte[CHUNK_SIZE];
    // The requested name is encoded before it is put into the URL.
    URL address = new URL("http", server, ConfigProperty.clusterPort, BASE_PATH+"?" + requestType + "=" + URLEncoder.encode(folderOrFile, "UTF-8") + "&ticket=" + ticket + "&host=" + ConfigProperty.hostName);
    HttpURLConnection con = (HttpURLConnection) address.openConnection();
    con.setConnectTimeout(ConfigProperty.clusterConnectionTimeout);
    con.setReadTimeout(ConfigProperty.clusterReadTimeout);
    File base = new File(ConfigProperty.contentPath);
    try {
      con.connect();
    } catch (Exception e) {
      Log.custError.log(LOG_HEADER, "ES_CLUSTER_CON_BROKEN", new String[] { ConfigProperty.hostName, server, Integer.toString(ConfigProperty.clusterPort) });						
      logger.error(LOG_HEADER + " error connecting to " + server, e);
      throw new StatusException.NoAccess.NoServer(ctx.getLanguage());
    }
    // Records whether this call created the top folder, so a failed transfer deletes only a folder
    // it made itself and leaves an existing one in place.
    boolean createdTopFolder = false;
    if (FOLDER_REQ.equals(requestType)) {
      File folder = new File(base, folderOrFile);
      if (!folder.exists()) {
        folder.mkdirs();
        createdTopFolder = true;
      }
    }
    String fileName = "<uninitialized>";
    try {
      DataInputStream in = new DataInputStream(con.getInputStream());
      int files = in.readInt();
      int filesReceived = 0;
      long fileBytesReceived = 0;
      long receiveStart = System.currentTimeMillis();
      while (files-- > 0) {
        fileName = in.readUTF();
        // The sender's last-modified time is read to keep the stream aligned but is not applied to
        // the local file.
        in.readLong();
        boolean isDir = in.readBoolean();        
        long length = in.readLong();
        long remainingBytes = length;
        long startTimeMillis = System.currentTimeMillis();
        File file = new File(base, fileName);
        String name = file.getPath();          
        // Each received name is checked against the local content path before anything is written;
        // a name that resolves outside it aborts the whole transfer.
        if(!ConfigProperty.inContentPath(name)) {
          logger.error(LOG_HEADER + " " + name + " is not valid and cannot be fetched from " + server + ".");
          throw new StatusException.Invalid.IllegalValue(FILE_REQ, 0);
        }
        if(isDir) {
          file.mkdirs();
        } else {
          file.getParentFile().mkdirs();
          OutputStream out = new FileOutputStream(file, false);
          try {
            // read the file data at most CHUNK_SIZE bytes at a time
            while (remainingBytes > 0) {
              // For example, 150,000 remaining bytes are read as 65,536, 65,536 and 18,928.
              // readFully throws if the stream ends early, and the catch below turns that into
              // NoData.
              int count = remainingBytes > CHUNK_SIZE ? CHUNK_SIZE : (int) remainingBytes;
              in.readFully(data, 0, count);
              out.write(data, 0, count);
              remainingBytes -= count;
              fileBytesReceived += count;
            }
          } finally {
            out.close();
          }
        }
        filesReceived++;
        long elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
        String xferTime = (elapsedTimeMillis < 1) ? "<1" : String.valueOf(elapsedTimeMillis);
        String xferRate = (length != 0 && elapsedTimeMillis >= 1) ?  String.valueOf((length * 8000) / (elapsedTimeMillis * 1024)) : "N/A";                    
        logger.info(LOG_HEADER + " Received:\t" + file.toString() + "\t" + String.valueOf(length) + " bytes\t" + xferTime + " ms\t" + xferRate + " kbps\tfrom: " + server);
        // Called once per received entry, directories included.
        Scheduler.updateJobProgress();
      }
      long elapsedTimeMillis = System.currentTimeMillis() - receiveStart;
      String xferTime = (elapsedTimeMillis < 1) ? "<1" : String.valueOf(elapsedTimeMillis);
      String xferRate = (fileBytesReceived != 0 && elapsedTimeMillis >= 1) ? String.valueOf((fileBytesReceived * 8000) / (elapsedTimeMillis * 1024)) : "N/A";
      logger.info(LOG_HEADER + " Total received:\t" + String.valueOf(filesReceived) + " files\t" + String.valueOf(fileBytesReceived) + " bytes\t" + xferTime + " ms\t" + xferRate + " kbps");
      
    } catch (Exception e) {
      Log.custError.log(LOG_HEADER, "ES_CLUSTER_FILE_TRANSFER_ERROR", new String[] { folderOrFile, server });						
      logger.error(LOG_HEADER + " error fetching " + folderOrFile + " '" + fileName + "' from " + server);
      logger.error("Exception thrown", e);
      // Files already written are kept unless they sit inside a top folder that this call created.
      if(createdTopFolder) {
        File folder = new File(base, folderOrFile);
        ShellUtil.delete(folder);
      }
      throw new StatusException.NoData();
    } finally {
      con.disconnect();
    }
  }
  
  /**
   * Errors are returned, not thrown. A failed connection or unparseable reply yields a response
   * whose status is the underlying StatusException, or an InternalError wrapping the cause
   * otherwise.
   */
  public static ActionResponse callAction(Context ctx, String server, String ticket, String action, ActionRequest req) throws Exception {
    // The comparison ignores case, so a server name that differs from this host's name only in
    // case runs the action locally without HTTP.
    if (ConfigProperty.hostName.equalsIgnoreCase(server)) {
      // the local host handles the action directly
      ActionResponse resp = new ActionResponse();
      ctx.dispatch( action, req, resp, false);
      return resp;
    }
    // The request's own parameters follow the action name; whether they are encoded depends on
    // ConfigProperty.encodeClusterConQueryString.
    String path = BASE_PATH+"?" + ACTION_REQ + "=" + action + req.toQueryString(false, ConfigProperty.encodeClusterConQueryString);
    URL address = new URL("http", server, ConfigProperty.clusterPort, path + "&ticket=" + ticket);
    // the ticket is left out of the log
    logger.info(LOG_HEADER + " Processing: http://" + server + ":" + ConfigProperty.clusterPort + path);
    Document doc = null;
    HttpURLConnection con;
    try {
      con = (HttpURLConnection) address.openConnection();
      con.setConnectTimeout(ConfigProperty.clusterConnectionTimeout);
      con.setReadTimeout(ConfigProperty.clusterReadTimeout);
      con.connect();
      InputStream resultStream = con.getInputStream();
      doc = SAXParserFactory.getSAXBuilder(false).build(resultStream);
    } catch (Throwable e) {
      Log.custError.log(LOG_HEADER, "ES_CLUSTER_CON_BROKEN", new String[] { ConfigProperty.hostName, server, Integer.toString(ConfigProperty.clusterPort) });
      logger.error("Exception thrown", e);
      // Only one level of cause is unwrapped, so a StatusException wrapped by the connection or
      // parsing layer still becomes the response status.
      if (null != e.getCause())
        e = e.getCause();
      ActionResponse resp = new ActionResponse();
      if (e instanceof StatusException) {
        resp.setStatus((ActionResponse.Status) e);
      } else {
        resp.setStatus(new StatusException.InternalError(e));
      }
      return resp;
    }
    return new ActionResponse(doc.getRootElement());
  }
}
