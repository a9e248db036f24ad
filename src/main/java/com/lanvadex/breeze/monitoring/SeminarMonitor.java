/*
 * Exposes seminar load figures and streaming-server operations as a JMX standard MBean. getMap
 * sums seminar limits and usage from QuotaManager into one map, split into small and large at a
 * limit of 600. The two date-range methods parse their string arguments and query ScoManager. The
 * AWS methods register, unregister and list streaming servers through AWSServerPoolManager. Each
 * database-backed method opens its own Context, closes it in a finally block through closeContext,
 * and logs then rethrows any failure. Methods that return XML render an ActionResponse into an
 * in-memory stream and keep only the text from the opening results tag through its closing tag.
 */
package com.lanvadex.breeze.monitoring;

import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.aws.AWSServerPoolManager;
import com.lanvadex.breeze.monitoring.cache.SeminarData;
import com.lanvadex.breeze.monitoring.mbean.SeminarMonitorMBean;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * JMX monitor for seminar load (small vs. large seminars) and for
 * registration of AWS streaming servers.
 */
public class SeminarMonitor extends StandardMBean implements SeminarMonitorMBean, ConnectMonitor {
  private static final Logger logger = LogManager.getLogger(SeminarMonitor.class);

  private static final long serialVersionUID = 1L;

  /**
   * Close context
   * @param ctx Context
   */
  private void closeContext(Context ctx) {
    // Close failures are logged and swallowed, so the finally blocks that call this never replace
    // the caller's result or an exception already being thrown.
    try {
      ctx.close();
    } catch (Exception e) {
      logger.error("Couldn't close context for MeetingMonitor: " + e.getMessage());
    }
  }

  public SeminarMonitor() {

    // Declares SeminarMonitorMBean as the management interface; false selects a standard MBean
    // rather than an MXBean.
    super(SeminarMonitorMBean.class, false);
  }

	/**
	 * Returns a list holding one map of counters as strings. If anything throws while seminars are
	 * read or summed, the error is logged and an empty list is returned instead.
	 */
	public List<Map<String, String>> getMap() {
    List<Map<String, String>> list = new ArrayList<Map<String, String>>();

    try {

        // get information about all seminars and dump it ..
        List<SeminarData> seminars = QuotaManager.getSeminarDetails();

        long smallload =0;
        long largeload = 0;

        long smallseminars = 0;
        long largeseminars =0;
        long totalload =0;
        long totalused = 0;

        long smallused = 0;
        long largeused = 0;

        int i;

        for (i=0; i<seminars.size();i++) {

            SeminarData sdata = seminars.get(i);

            // A seminar is large only when its limit exceeds 600, so a limit of exactly 600 counts
            // as small. For example, limits 600 and 1000 give smallseminars 1, smallload 600,
            // largeseminars 1 and largeload 1000.
            if(sdata.getLimit() > 600) {

                largeseminars++;

                largeload+= sdata.getLimit();
                largeused+=sdata.getUsed();

            } else {

                smallseminars++;

                smallload+= sdata.getLimit();
                smallused += sdata.getUsed();
            }

            // Totals grow for every seminar whatever its class, so totalload equals smallload plus
            // largeload (1600 in the example above), and totalused equals smallused plus
            // largeused.
            totalload +=sdata.getLimit();
            totalused += sdata.getUsed();
        }

      Map<String, String> mtg = new HashMap<String, String>();

      // Every value is stored as its decimal string, for example 1600 becomes "1600", because the
      // map is String to String.
      mtg.put("totalsemcount", ""+seminars.size());
      mtg.put("totalexpload", ""+totalload);
      mtg.put("largeexpectedload", ""+largeload);
      mtg.put("smallexpectedload", ""+smallload);
      mtg.put("smallactualload", ""+smallused);
      mtg.put("largeactualload", ""+largeused);
      mtg.put("totalactualload", ""+totalused);
      mtg.put("smallsemcount", ""+smallseminars);
      mtg.put("largesemcount", ""+largeseminars);
        list.add(mtg);

    } catch (Throwable t) {
      // Throwable is caught, not just Exception, so even an Error while reading seminars ends in
      // the logged message and an empty list instead of a failed attribute read.
      logger.error("Couldn't create map of properties for MeetingMonitor: " + t.getMessage());
    }

    return list;
	}

	public Map<String, String> getAggregateMap() {

    // Always returns a new, empty map; no aggregate values are produced.
    return new HashMap<String,String>();
  }

	/**
	 * Returns the seminar event sessions from ScoManager for a date range as an XML results
	 * fragment, passing the parsed load limit along. Any exception is logged, then rethrown after
	 * the context is closed.
	 */
	public String getSeminarSessions(String startdate, String enddate, String loadlimit)
      throws Exception {

    String result = null;
    Context ctx = new Context("RC-getSeminarSessions");
    try {

      if (logger.isDebugEnabled()) {
        logger.debug("SeminarMonitor::getSeminarSessions   ");
      }
      // The default of 600 is kept when loadlimit is not an integer: for example, "abc" logs an
      // error and the query still runs with 600.
      int load = 600;
      try {
          load = Integer.parseInt(loadlimit);
      } catch(Exception e) {
        logger.error(" Failed in SeminarMonitor::getSeminarSessions to parse loadlimit " +loadlimit + " error msg = " + e.getMessage());
      }

      // A new SimpleDateFormat is created per call because that class keeps mutable parse state.
      // Input must match this pattern; a string without the time part fails to parse and the
      // failure is only logged here.
      SimpleDateFormat dateFormater = new SimpleDateFormat(
              "yyyy-MM-dd HH:mm:ss");


      Date beginDate = null;
      try {
          beginDate = dateFormater.parse(startdate);
      } catch(Exception d) {
           logger.error(" Failed in SeminarMonitor::getSeminarSessions to parse start date " + startdate + " error msg = " + d.getMessage());
      }

      Date endDate = null;
      try {
          endDate = dateFormater.parse(enddate);
      } catch(Exception de) {
        logger.error(" Failed in SeminarMonitor::getSeminarSessions to parse end date " + enddate + " error msg = " + de.getMessage());
      }

      // The range must be strictly increasing, so equal start and end dates are rejected along
      // with reversed ones.
      if(!endDate.after(beginDate)) {
        throw new Exception("End date is before start date");
      }

      ActionResponse response = new ActionResponse();
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      XMLOutputHandler dh = new XMLOutputHandler(outputStream);
			Rows sessions = null;

        // The parsed dates and load are passed to ScoManager unchanged, and the returned rows
        // become the session elements of the response.
        sessions = ScoManager.getSeminarEventSessionDetails(ctx, beginDate, endDate, load);

          response.add("sessions", "session", sessions);

      // Renders the whole response document through dh into outputStream, whose text is then read
      // back as the result.
      response.parse(dh, true, true);

      result = outputStream.toString();

      // Trims the rendered document to the results element. The substring runs from the opening
      // tag to pos1 plus 10, the length of the closing tag, so the closing tag is kept.
      int pos = result.indexOf("<results>");
      int pos1 = result.indexOf("</results>");
      result = result.substring(pos,pos1+ "</results>".length());


    } catch (Exception e) {
      // The message is logged first, then the full stack trace, and the exception is rethrown so
      // the JMX caller sees the failure; the finally block still closes ctx.
      logger.error("Failed in SeminarMonitor::getSeminarSessions reason = " + e.getMessage());
      logger.error("Exception thrown", e);
      throw e;
    } finally {
			closeContext(ctx);
		}

    return result;
	}

	/**
	 * Parses the arguments and checks the dates the same way as getSeminarSessions. It then
	 * returns the string from ScoManager.getSeminarEventUsageInfo as is, with no ActionResponse
	 * rendering or trimming.
	 */
	public String getSeminarSessionsUsageData(String startdate, String enddate, String loadlimit)
      throws Exception {

    String result = null;
    Context ctx = new Context("RC-getSeminarSessions");
    try {

      if (logger.isDebugEnabled()) {
        logger.debug("SeminarMonitor::getSeminarSessions   ");
      }
      // The same 600 default applies when loadlimit does not parse.
      int load = 600;
      try {
          load = Integer.parseInt(loadlimit);
      } catch(Exception e) {
        logger.error(" Failed in SeminarMonitor::getSeminarSessions to parse loadlimit " +loadlimit + " error msg = " + e.getMessage());
      }

      SimpleDateFormat dateFormater = new SimpleDateFormat(
              "yyyy-MM-dd HH:mm:ss");


      Date beginDate = null;
      try {
          beginDate = dateFormater.parse(startdate);
      } catch(Exception d) {
           logger.error(" Failed in SeminarMonitor::getSeminarSessions to parse start date " + startdate + " error msg = " + d.getMessage());
      }

      Date endDate = null;
      try {
          endDate = dateFormater.parse(enddate);
      } catch(Exception de) {
        logger.error(" Failed in SeminarMonitor::getSeminarSessions to parse end date " + enddate + " error msg = " + de.getMessage());
      }

      // Equal or reversed dates are rejected before any query runs.
      if(!endDate.after(beginDate)) {
        throw new Exception("End date is before start date");
      }

      result = ScoManager.getSeminarEventUsageInfo(ctx, beginDate,endDate,load);

    } catch (Exception e) {
      logger.error("Failed in SeminarMonitor::getSeminarSessions reason = " + e.getMessage());
      logger.error("Exception thrown", e);
      throw e;
    } finally {
			closeContext(ctx);
		}

    return result;
	}


    /**
     * Registers an instance with AWSServerPoolManager and returns the stored row as an XML results
     * fragment. A seminarid or seminarSessionId that does not parse is logged and left at 0, so
     * both being 0 registers a server with no seminar.
     */
    public String registerAWSStreamingServer(String name, String externalname, String instanceid, String seminarid, String seminarSessionId) throws Exception {
        String result = null;

        // The response objects are built before the try, but ctx is still closed in the finally
        // whatever happens later.
        Context ctx = new Context("RC-registerAWSStreamingServer");
        ActionResponse response = new ActionResponse();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XMLOutputHandler dh = new XMLOutputHandler(outputStream);

        try {

            if (logger.isDebugEnabled()) {
                logger.debug("SeminarMonitor::registerAWSStreamingServer   ");
            }
            long seminarId = 0;
            try {
                seminarId = Long.parseLong(seminarid);
            } catch(Exception e) {
                logger.error(" Failed in SeminarMonitor::registerAWSStreamingServer to parse seminarid " +seminarid + " error msg = " + e.getMessage());
            }

            long semSessionId = 0;
            try {
                semSessionId = Long.parseLong(seminarSessionId);
            } catch(Exception e) {
                logger.error(" Failed in SeminarMonitor::registerAWSStreamingServer to parse seminarsessionid " +seminarSessionId + " error msg = " + e.getMessage());
            }

            // A positive seminar id needs a session id. For example, seminarid "42" with
            // seminarSessionId "x" parses to 42 and 0 and is rejected, while a seminar id of 0 or
            // below passes with any session id.
            if(seminarId > 0 && semSessionId == 0) {
                throw new Exception("Invalid sessionId " + semSessionId + " for seminar " + seminarId);
            }

            Row row = AWSServerPoolManager.registerAWSInstance(ctx,instanceid, name,externalname, seminarId, semSessionId);

            // The single row is added as one instance element rather than as a list of rows.
            response.add("instance", row);
            response.parse(dh, true, true);

            result = outputStream.toString();

            int pos = result.indexOf("<results>");
            int pos1 = result.indexOf("</results>");
            result = result.substring(pos,pos1+ "</results>".length());

        } catch (Exception e) {
            logger.error("Failed in SeminarMonitor::getSeminarSessions reason = " + e.getMessage());
            logger.error("Exception thrown", e);
            throw e;
        } finally {
            closeContext(ctx);
        }

        return result;
    }

    /**
     * Removes the instance through AWSServerPoolManager and returns nothing; failure is reported
     * only by logging and rethrowing, and ctx is closed in every case.
     */
    public void unregisterAWSStreamingServer(String instanceid, String hostname, String externalname) throws Exception {

		Context ctx = new Context("RC-unregisterAWSStreamingServer");

        try {

            if (logger.isDebugEnabled()) {
                logger.debug("SeminarMonitor::unregisterAWSStreamingServer   ");
            }

            AWSServerPoolManager.unregisterAWSInstance(ctx, instanceid, hostname, externalname);

        } catch (Exception e) {
            logger.error("Failed in SeminarMonitor::unregisterAWSStreamingServer reason = " + e.getMessage());
            logger.error("Exception thrown", e);
            throw e;
        } finally {
            closeContext(ctx);
        }

    }

    /**
     * Joins the instance ids from AWSServerPoolManager with a comma after each one, so ["a", "b"]
     * gives "a,b," with a trailing comma. A null or empty list gives an empty string.
     */
    public String getAWSStreamingServersMarkedForTerminate() throws Exception {

        StringBuilder result = new StringBuilder();

        Context ctx = new Context("RC-getStreamingServersForTermination");

        try {

            if (logger.isDebugEnabled()) {
                logger.debug("SeminarMonitor::getStreamingServersForTermination   ");
            }

            List<String> instances = AWSServerPoolManager.getAWSInstancesToTerminate(ctx);
            if(instances != null) {

                for(int i=0;i<instances.size();i++) {
                    result.append(instances.get(i));
                    result.append(",");
                }
            }

        } catch (Exception e) {
            logger.error("Failed in SeminarMonitor::getStreamingServersForTermination reason = " + e.getMessage());
            logger.error("Exception thrown", e);
            throw e;
        } finally {
            closeContext(ctx);
        }

        return result.toString();

    }

    /**
     * Lists streaming servers without a state filter as servers/server XML, trimmed to the results
     * element in the same way as the other XML methods.
     */
    public String getAWSStreamingServersList() throws Exception {

        String result = null;

        ActionResponse response = new ActionResponse();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XMLOutputHandler dh = new XMLOutputHandler(outputStream);

        Context ctx = new Context("RC-getAWSStreamingServersList");

        try {

            if (logger.isDebugEnabled()) {
                logger.debug("SeminarMonitor::getAWSStreamingServersList   ");
            }

            Rows rows = AWSServerPoolManager.getAWSStreamingServersList(ctx);
            response.add("servers", "server", rows);
            response.parse(dh, true, true);

            result = outputStream.toString();

            int pos = result.indexOf("<results>");
            int pos1 = result.indexOf("</results>");
            result = result.substring(pos,pos1+ "</results>".length());


        } catch (Exception e) {
            logger.error("Failed in SeminarMonitor::getAWSStreamingServersList reason = " + e.getMessage());
            logger.error("Exception thrown", e);
            throw e;
        } finally {
            closeContext(ctx);
        }

        return result;

    }


    /**
     * Accepts only the states "registered" and "unregistered", compared without regard to case,
     * and passes the state on as typed, so "Registered" reaches AWSServerPoolManager unchanged.
     * Any other value throws, and the exception is logged and rethrown like any other failure.
     */
    public String getAWSStreamingServersList(String state) throws Exception {

        String result = null;

        ActionResponse response = new ActionResponse();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XMLOutputHandler dh = new XMLOutputHandler(outputStream);

        Context ctx = new Context("RC-getAWSStreamingServersList");

        try {

            if (logger.isDebugEnabled()) {
                logger.debug("SeminarMonitor::getAWSStreamingServersList   ");
            }

            if(state.equalsIgnoreCase("unregistered") ||
                    state.equalsIgnoreCase("registered")) {

                 Rows rows = AWSServerPoolManager.getAWSStreamingServersList(ctx, state);
                response.add("servers", "server", rows);
                response.parse(dh, true, true);

                result = outputStream.toString();

                int pos = result.indexOf("<results>");
                int pos1 = result.indexOf("</results>");
                result = result.substring(pos,pos1+ "</results>".length());
            } else {

                throw new Exception("Invalid status " + state + " used");
            }



        } catch (Exception e) {
            logger.error("Failed in SeminarMonitor::getAWSStreamingServersList reason = " + e.getMessage());
            logger.error("Exception thrown", e);
            throw e;
        } finally {
            closeContext(ctx);
        }

        return result;

    }

}
