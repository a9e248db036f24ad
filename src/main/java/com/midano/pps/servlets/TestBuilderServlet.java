/*
 * Serves a plain-text health page for the local host, giving a numeric status and its label, the
 * local time and a trimmed summary of database connection pools. doGet drives everything: it
 * prints the status from getStatus through printStatus, then splits Context.debugInfo() into its
 * Active, System and Report pool sections. getStatus reads the local server-stats cache first and
 * falls back to a database query, opening and closing its own Context. Any failure ends the page
 * with a failed status block, the exception message and its stack trace.
 */
package com.midano.pps.servlets;

import com.adobe.connect.dal.ClusterDAL;
import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.monitoring.cache.MonitorKey;
import com.lanvadex.breeze.monitoring.cache.ServerData;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestBuilderServlet extends HttpServlet {
    private static final Logger logger = LogManager.getLogger(TestBuilderServlet.class);
    static final long serialVersionUID = 1L;

    /**
     * Indexed by the STATUS_* codes below, so the order of these labels must match those numbers.
     */
    String[] statusText = {"status-ok", "status-warning", "status-critical", "status-maintenance", "status-testing"};

    private static final int STATUS_OK = 0;
    private static final int STATUS_CRITICAL = 2;
    private static final int STATUS_MAINT = 3;
    private static final int STATUS_TEST = 4;

    /**
     * @see HttpServlet#HttpServlet()
     */
    public TestBuilderServlet() {
        super();
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();

        StringWriter buffer = new StringWriter();

        try {

            // Before initialization the page reports failure and the time only, and skips the
            // cache, database and pool output.
            if (!Main.initialized) {
                printStatus(out, Host.STATUS_FAILED);
                out.println("\nLocal time on "+ConfigProperty.hostName+" is: "
                        +(new SimpleDateFormat("HH:mm:ss")).format(new Date()));
                return;
            }
            // Get status for minimum statistics
            printStatus(out, getStatus());

            out.println("\nLocal time on "+ConfigProperty.hostName+" is: "
                    +(new SimpleDateFormat("HH:mm:ss")).format(new Date()));
            out.print(buffer.getBuffer().toString());

            // Print only the connection ids ("...]") of each pool section in the debug info
            String debugInfo = Context.debugInfo();
            String db[];
            String reportDb;
            // Splitting on the three labels puts the text before "Active DB:" in db[0], so db[1],
            // db[2] and db[3] are the Active, System and Report sections, assuming they appear in
            // that order.
            db=debugInfo.split("(Active DB:|System DB:|Report DB:)");
            String activeDb=db[1];
            String[] activeDbSpids=activeDb.split(",");
            String msg="";
            // A section with no comma prints as empty braces; otherwise each comma-separated piece
            // is cut just after its first "]", so " [12] idle" contributes " [12]".
            if (activeDbSpids.length>1){
                for(int i=0;i < activeDbSpids.length;i++)
                    msg+=activeDbSpids[i].substring(0, activeDbSpids[i].indexOf("]")+1);
                out.println("Active DB:"+msg+"\n}");
            }
            else{
                out.println("Active DB: {}");
            }
            String systemDb=db[2];
            String[] systemDbSpids=systemDb.split(",");
            msg="";
            if (systemDbSpids.length>1){
                for(int i=0;i < systemDbSpids.length;i++)
                    msg+=systemDbSpids[i].substring(0, systemDbSpids[i].indexOf("]")+1);
                out.println("System DB:"+msg+"\n}");
            }
            else{
                out.println("System DB: {}");
            }

            reportDb=db[3];
            String[] reportDbSpids=reportDb.split(",");
            msg="";
            if (reportDbSpids.length>1){
                for(int i=0;i < reportDbSpids.length;i++)
                    msg+=reportDbSpids[i].substring(0, reportDbSpids[i].indexOf("]")+1);
                out.println("Report DB:"+msg+"\n}");
            }
            else{
                out.println("Report DB: {}");
            }
        } catch (Throwable e) {
            printStatus(out, Host.STATUS_FAILED);
            out.println(e.getMessage());
            e.printStackTrace(out);
        }

    }

    /**
     * Writes two lines, the code and then its label. Maintenance gives 3, test gives 4 and failed
     * gives 2, printing "2" and "status-critical"; any other string gives 0 and "status-ok".
     */
    public void printStatus(PrintWriter out, String status) {

        int statusCode = STATUS_OK;

        if (Host.STATUS_MAINTENANCE.equals(status)) {
            statusCode = STATUS_MAINT;
        } else if (Host.STATUS_TEST.equals(status)) {
            statusCode = STATUS_TEST;
        } else if (Host.STATUS_FAILED.equals(status)) {
            statusCode = STATUS_CRITICAL;
        }

        out.println(statusCode);
        out.println(statusText[statusCode]);
    }


    /**
     * Returns the local server's status, taken from the server data cache or else from the database.
     */
    private String getStatus() {
        // The cache is keyed by this fixed name, so only the entry stored under "minimumStats" is
        // ever consulted.
        String keyName = "minimumStats";
        Context ctx = null;
        // Default when no branch replaces it; printStatus maps this label to code 0.
        String status = statusText[STATUS_OK];

        try {
            Cache cache = LocalCacheManager.getCache("SERVERSTATS");
            Serializable entry = (Serializable)cache.get(new MonitorKey(keyName));
            Map<String, String> map = new HashMap<String, String>();

            if (entry != null) {
                map = ((ServerData)entry).getMap();
                if (logger.isDebugEnabled())
                    logger.debug("TestBuilderServlet#getStatus - Found entry in serverData cache: "+
                            ConfigProperty.hostName+", ID="+String.valueOf(ConfigProperty.hostId.getDatabaseId()) +
                            ", current status="+ map.get("status"));
                // If the cached map has no "status" entry this is null, which printStatus also
                // reports as code 0.
                status = map.get("status");
            } else {
                if (logger.isTraceEnabled())
                    logger.trace("TestBuilderServlet#getStatus - Entry not found in serverData cache: "+
                        ConfigProperty.hostName+", ID="+String.valueOf(ConfigProperty.hostId.getDatabaseId()));

                // The Context is created only on a cache miss, which is why the finally block
                // checks for null before closing it.
                ctx = new Context("MonitorServlet");

                Row row = ClusterDAL.getDataHost(ctx);
                status = row.getString(Host.STATUS);

                if (logger.isDebugEnabled())
                    logger.debug("TestBuilderServlet#getStatus - Server status fetched from DB: "+
                        ConfigProperty.hostName+", ID="+String.valueOf(ConfigProperty.hostId.getDatabaseId()) +
                        ", status="+ status);
            }
        } catch (SQLException se) {
            // Every failure becomes Host.STATUS_FAILED, so the page shows critical rather than an
            // exception.
            status = Host.STATUS_FAILED;
            logger.error("TestBuilderServlet - SQLException thrown accessing database: "+se.getMessage());
        } catch (Exception e) {
            status = Host.STATUS_FAILED;
            logger.error("TestBuilderServlet - Exception while getting server status:"+e.getMessage());
            if (logger.isTraceEnabled())
                logger.trace("Failed to get server status", e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception e) {
                    logger.error("Cannot close Context: "+ e.getMessage());
                }
            }
        }

        return status;
    }


}
