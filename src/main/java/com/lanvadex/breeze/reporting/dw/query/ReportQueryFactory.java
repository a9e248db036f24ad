/*
 * Turns XML report-query documents into ReportQuery objects, writes such queries back out as XML,
 * looks up shared Report instances by report name, and leaves it to a concrete subclass to turn a
 * query into a statement. Callers get a factory from getInstance, which picks the subclass from
 * configuration and also replaces the shared thread-local date formatter. They then build a query
 * from a file path or an XML string, and both paths end in one stream parser. Finally they hand
 * the query to buildReportQueryStatement. The static report map and DATE_FORMAT are shared by
 * every factory instance, and DATE_FORMAT stays null until getInstance has run once.
 */
package com.lanvadex.breeze.reporting.dw.query;

import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionResponse.Atts;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.reporting.dw.reports.ActiveMeetingsReport;
import com.lanvadex.breeze.reporting.dw.reports.ActivityReport;
import com.lanvadex.breeze.reporting.dw.reports.AllContentUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.AllTrainingStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.AnswerReport;
import com.lanvadex.breeze.reporting.dw.reports.AttendanceReport;
import com.lanvadex.breeze.reporting.dw.reports.BurstPackConcurrentUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.BurstPackNamedCostCenterUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.BurstPackNamedUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.ClassroomCourseStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.CompletedTrainingsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.ConcurrentMeetingUsers;
import com.lanvadex.breeze.reporting.dw.reports.CostCenterReport;
import com.lanvadex.breeze.reporting.dw.reports.CumulativeUserCostCenterUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumClassroomStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumMeetingNotTakenReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumMeetingStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumObjectsReport;
import com.lanvadex.breeze.reporting.dw.reports.CustomFieldReport;
import com.lanvadex.breeze.reporting.dw.reports.DiskUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.GroupMembershipReport;
import com.lanvadex.breeze.reporting.dw.reports.GroupReport;
import com.lanvadex.breeze.reporting.dw.reports.HostMeetingMinutesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.LearnerStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingActivityUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingAttendeesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingHostsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingMinutesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingRoomsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingSessionsSystemUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingSessionsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileDeviceReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileGuestsReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileMeetingHostsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileMinutesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.PeakConcurrentUsersPerDayReport;
import com.lanvadex.breeze.reporting.dw.reports.PeakMeetingUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.PeakSingleMeetingUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.QuestionReport;
import com.lanvadex.breeze.reporting.dw.reports.RecordingUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.Report;
import com.lanvadex.breeze.reporting.dw.reports.ScoReport;
import com.lanvadex.breeze.reporting.dw.reports.SlideViewReport;
import com.lanvadex.breeze.reporting.dw.reports.SystemActiveUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.SystemUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.TrainingLinkStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.TrainingManagersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.TrainingObjectsUsageView;
import com.lanvadex.breeze.reporting.dw.reports.TrainingStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.UserCostCenterUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.UserDiskUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.UserReport;
import com.lanvadex.breeze.reporting.dw.reports.UserUsageReport;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.xml.sax.AttributeList;

/**
 * Base for the two query-statement builders. The package-private constructor means only classes in
 * this package can subclass or instantiate it directly, and getInstance is the public way in.
 */
public abstract class  ReportQueryFactory {

    private static final Logger logger = LogManager.getLogger(ReportQueryFactory.class);

    /**
     * Element name used for the document root written by outputQueryToXML;
     * constructQueryFromStream does not check the root's name when reading.
     */
    public static final String CONNECT_QUERY = "connect-reporting-query";
    
    /**
     * Per-thread formatter for the millisecond timestamp pattern; it is assigned, and its
     * calling-thread instance given the context time zone, only inside getInstance.
     */
    protected static ThreadLocal<SimpleDateFormat> DATE_FORMAT;
    
    /**
     * SQL null-test keyword text made available to subclasses as protected constants.
     */
    protected static final String IS = "IS";
    
    protected static final String IS_NOT = "IS NOT";
    
    protected static final String NULL = "NULL";
    
    /**
     * Single shared table from report name to one Report instance, filled once by an instance
     * initializer of an anonymous HashMap subclass; the serialVersionUID is there because HashMap
     * is Serializable. Every caller of getReport receives these same instances, and because the
     * map is a plain mutable protected static, any subclass can change it for all factories.
     */
    protected static Map<String, Report> reportObjectsMap = new HashMap<String, Report>() {
        private static final long serialVersionUID = -1129843188595858872L;
    
        {
            put("sco-report", new ScoReport());
            put("slide-view-report", new SlideViewReport());
            put("activity-report", new ActivityReport());
            put("attendance-report", new AttendanceReport());
            put("training-status-report", new TrainingStatusReport());
            put("learner-status-report", new LearnerStatusReport());
            put("training-link-status-report", new TrainingLinkStatusReport());
            put("meeting-status-report", new MeetingStatusReport());
            put("all-content-usage-report", new AllContentUsageReport());
            put("all-training-status-report", new AllTrainingStatusReport());
            put("disk-usage-report", new DiskUsageReport());
            put("burst-pack-named-usage-report", new BurstPackNamedUsageReport());
            put("burst-pack-concurrent-usage-report", new BurstPackConcurrentUsageReport());
            put("burst-pack-named-cost-center-usage-report", new BurstPackNamedCostCenterUsageReport());
            put("active-meetings-report", new ActiveMeetingsReport());
            put("answer-report", new AnswerReport());
            put("group-membership-report", new GroupMembershipReport());
            put("question-report", new QuestionReport());
            put("group-report", new GroupReport());
            put("user-report", new UserReport());
            put("custom-field-report", new CustomFieldReport());
            put("cost-center-report", new CostCenterReport());
            put("meeting-minutes-report", new MeetingMinutesUsageReport());
            put("host-meeting-minutes-report", new HostMeetingMinutesUsageReport());
            put("completed-trainings-report", new CompletedTrainingsUsageReport());
            put("meeting-sessions-report", new MeetingSessionsUsageReport());
            put("meeting-attendees-report", new MeetingAttendeesUsageReport());
            put("meeting-rooms-report", new MeetingRoomsUsageReport());
            put("meeting-hosts-report", new MeetingHostsUsageReport());
            put("peak-meeting-users-report", new PeakMeetingUsersUsageReport());
            put("peak-single-meeting-users-report", new PeakSingleMeetingUsersUsageReport());
            put("training-managers-report", new TrainingManagersUsageReport());
            put("system-users-report", new SystemUsersUsageReport());
            put("system-active-users-report", new SystemActiveUsersUsageReport());
            // The key for training objects maps to TrainingObjectsUsageView rather than a class
            // ending in Report.
            put("training-objects-report", new TrainingObjectsUsageView());
            put("user-usage-report", new UserUsageReport());
            put("meeting-usage-report", new MeetingUsageReport());
            put("curriculum-objects-report", new CurriculumObjectsReport());
            put("curriculum-meetings-not-taken-report", new CurriculumMeetingNotTakenReport());
            put("curriculum-meeting-status-report", new CurriculumMeetingStatusReport());
            put("curriculum-classroom-status-report", new CurriculumClassroomStatusReport());
            put("classroom-course-status-report", new ClassroomCourseStatusReport());
            put("user-disk-usage-report", new UserDiskUsageReport());
            put("user-cost-center-usage-report", new UserCostCenterUsageReport());
            put("cumulative-user-cost-center-usage-report", new CumulativeUserCostCenterUsageReport());
            put("mobile-minutes-report", new MobileMinutesUsageReport());
            put("mobile-device-report", new MobileDeviceReport());
            put("mobile-meeting-hosts-report", new MobileMeetingHostsUsageReport());
            put("mobile-meeting-guests-report", new MobileGuestsReport());
            put("recording-usage-report", new RecordingUsageReport());
            put("meeting-sessions-usage-report", new MeetingSessionsSystemUsageReport());
            put("meeting-activity-usage-report", new MeetingActivityUsageReport());
            put("peak-concurrent-meeting-users", new ConcurrentMeetingUsers());
            put("peak-concurrent-users-per-day-report", new PeakConcurrentUsersPerDayReport());
            
        }
    };
    

    /**
     * Returns the prepared-statement builder only when the config flag is exactly Boolean.TRUE; a
     * null or false flag gives the string builder.
     */
    public static ReportQueryFactory getInstance(Context ctx) throws Exception {
        ReportQueryFactory result = null;
        if (Boolean.TRUE.equals(ConfigProperty.reportManagerUsePreparedStatements)) {
            result = new ReportQueryPreparedStatementFactory();
        } else {
            result = new ReportQueryStringFactory();
        }       
        // Each call installs a brand-new ThreadLocal in the shared static field, so formatters
        // created through an earlier ThreadLocal are no longer reached through DATE_FORMAT.
        DATE_FORMAT = new ThreadLocal <SimpleDateFormat> () {
            
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            }
        };   
        // Only the calling thread's formatter gets the context time zone here; another thread
        // calling DATE_FORMAT.get() gets a fresh formatter from initialValue in the JVM default
        // zone.
        DATE_FORMAT.get().setTimeZone(ctx.getTimezone());             
        
        return result;
    }

    ReportQueryFactory() {
    }
    
    /**
     * Implemented by each subclass to turn a parsed ReportQuery into its statement form; failures
     * are reported as QueryException.
     */
    public abstract void buildReportQueryStatement (ReportQuery query) throws QueryException;

    /**
     * Opens the file and delegates to constructQueryFromStream. A missing file becomes a
     * QueryException, while parse and I/O failures come back as QueryException from the stream
     * parser.
     */
    public ReportQuery constructQueryFromFile (String xmlFilePath) throws QueryException {
    


        FileInputStream stream = null;
        try {
            stream = new FileInputStream(xmlFilePath);

        } catch (FileNotFoundException exp) {
            throw (new QueryException("Invalid XML file. File not found."));
        }
        return constructQueryFromStream(stream);
    }
    
    /**
     * Converts the string with getBytes(), which uses the platform default charset, and parses
     * those bytes through the same path as a file; a null string throws NullPointerException.
     */
    public ReportQuery constructQueryFromXMLString (String xmlString) throws QueryException {
        
        ByteArrayInputStream stream = new ByteArrayInputStream (xmlString.getBytes());
        return constructQueryFromStream(stream);
    }
    
    /**
     * Returns the shared Report registered under the exact name given, or null for a name not in
     * reportObjectsMap.
     */
    public Report getReport (String reportName) {
        return reportObjectsMap.get(reportName);
    }
    
    /**
     * Writes the query as a connect-reporting-query root with one report element holding select,
     * order-by, filter, complex-filter and orientation children, in that order. Merge, hide,
     * report-manager and select display settings are not written, so reading the file back with
     * constructQueryFromFile restores only the parts listed here.
     */
    public void outputQueryToXML (ReportQuery query, String filepath) throws Exception {
        
        FileOutputStream outputStream = new FileOutputStream (filepath);
        
        XMLOutputHandler dh = new XMLOutputHandler (outputStream);
        dh.startDocument();
        // Atts.NONE gives the root element no attributes.
        dh.startElement(CONNECT_QUERY, Atts.NONE);
        
        // One name array and one value array are reused for the report, select and order-by
        // elements, with the value slot overwritten before each element.
        String[] attNames = new String[] { "name" };
        String[] attVals = new String[1];
        
        attVals[0] = query.getReportName(); 
        AttributeList reportAtts = new Atts (attNames, attVals); 
        dh.startElement("report", reportAtts);
        // Select names are written as stored, which after parsing means with underscores, so
        // re-reading them leaves them unchanged.
        Iterator selectIter = query.getSelectElements().iterator();
        
        while (selectIter.hasNext()) {
            String nextSelect = (String) selectIter.next();
            attVals[0] = nextSelect; 
            AttributeList atts = new Atts (attNames, attVals);
            dh.startElement("select", atts);
            dh.endElement("select");
        }
        
        Iterator orderByIter = query.getOrderByElements().iterator();
        while (orderByIter.hasNext()) {
            String nextOrder = (String) orderByIter.next();
            attVals[0] = nextOrder; 
            AttributeList atts = new Atts (attNames, attVals);
            dh.startElement("order-by", atts);
            dh.endElement("order-by");
        }
        
        // Plain filters are written with field, type and value attributes in that order, the same
        // three attributes the parser reads.
        String[] filterAttNames = new String[] { "field", "type", "value" };
        String[] filterAttVals = new String[3];
        
        Iterator filterIter = query.getFilters().iterator();
        while (filterIter.hasNext()) {
            ReportFilter nextFilter = (ReportFilter) filterIter.next();
            filterAttVals[0] = nextFilter.getFilterField();
            filterAttVals[1] = nextFilter.getFilterType();
            filterAttVals[2] = nextFilter.getFilterValue();
            AttributeList atts = new Atts (filterAttNames, filterAttVals);
            
            dh.startElement("filter", atts);
            dh.endElement("filter");
        }
        
        String[] complexFilterAttNames = new String[] { "operator" };
        String[] complexFilterAttVals = new String[1];
        
        filterIter = query.getComplexFilters().iterator();
        while (filterIter.hasNext()) {
            ComplexFilter nextFilter = (ComplexFilter) filterIter.next();
            complexFilterAttVals[0] = nextFilter.getOperator();
            AttributeList atts = new Atts (complexFilterAttNames, complexFilterAttVals);
            
            // Left then right filter are written as the first and second children, matching the
            // positions constructQueryFromStream reads with get(0) and get(1).
            dh.startElement("complex-filter", atts);
            
            // Fresh arrays for each side, while the attribute names array is shared with plain
            // filters.
            String[] leftFilterAttVals = new String[3];
            String[] rightFilterAttVals = new String[3];
            
            ReportFilter leftFilter = nextFilter.getLeftFilter();
            
            leftFilterAttVals[0] = leftFilter.getFilterField();
            leftFilterAttVals[1] = leftFilter.getFilterType();
            leftFilterAttVals[2] = leftFilter.getFilterValue();
            AttributeList leftAtts = new Atts (filterAttNames, leftFilterAttVals);
            
            dh.startElement("filter", leftAtts);
            dh.endElement("filter");
            
            ReportFilter rightFilter = nextFilter.getRightFilter();
            
            rightFilterAttVals[0] = rightFilter.getFilterField();
            rightFilterAttVals[1] = rightFilter.getFilterType();
            rightFilterAttVals[2] = rightFilter.getFilterValue();
            AttributeList rightAtts = new Atts (filterAttNames, rightFilterAttVals);
            
            dh.startElement("filter", rightAtts);
            dh.endElement("filter");
            
            dh.endElement("complex-filter");
        }
        
        // An orientation element is always written; a false isOrderAscending gives descending.
        String[] orAttNames = new String[] { "order" };
        String[] orAttVals = new String[1];
        
        if (query.isOrderAscending()) {
            orAttVals[0] = "ascending";
        } else {
            orAttVals[0] = "descending";
        }
        AttributeList orAtts = new Atts (orAttNames, orAttVals);
        dh.startElement("orientation", orAtts);
        dh.endElement("orientation");
        
        dh.endElement("report");
        dh.endElement(CONNECT_QUERY);
        dh.endDocument();
        // The output stream is flushed and closed only when every write above succeeded.
        outputStream.flush();
        outputStream.close();
    }
    
    /**
     * Builds a ReportQuery from the first report child of the document root, whatever the root's
     * name. It walks that element's children in document order and dispatches on each element
     * name. Names not matched by any branch are skipped. A document without a report child fails
     * with NullPointerException rather than QueryException.
     */
    private ReportQuery constructQueryFromStream(InputStream xmlInputStream) throws QueryException {
        Element root = null;
        
        try {
            Document doc = SAXParserFactory.getSAXBuilder().build(xmlInputStream);

            root = doc.getRootElement();
        } catch (JDOMException exp) {
            // Both parse failures are reported as QueryException with a fixed message that does
            // not carry the underlying exception's detail.
            throw (new QueryException("JDOMException caught."));

        } catch (IOException exp) {
            throw (new QueryException("IOException caught."));
        }

        ReportQuery query = new ReportQuery();
        Element reportElement = root.getChild("report");

        // The report name is kept exactly as given, so getReport lookups need the hyphenated key
        // form.
        query.setReportName(reportElement.getAttributeValue("name"));

        List childElements = reportElement.getChildren();

        Iterator elemIter = childElements.iterator();
        while (elemIter.hasNext()) {
            Element nextElement = (Element) elemIter.next();
            if (nextElement.getName().equals("select")) {
                String name = nextElement.getAttributeValue("name");
                String display = nextElement.getAttributeValue("display");
                // The no-display list receives the name before hyphens are replaced, so for a
                // select named date-created the no-display list holds date-created while the
                // select list holds date_created.
                if (display != null && display.equals("false")) {
                    query.addNoDisplayElement(name);
                }
                // Hyphens become underscores for select, order-by and filter fields; replaceAll
                // takes a regex, but a lone hyphen matches only itself.
                name = name.replaceAll("-", "_");
                query.addSelectElement(name);

            } else if (nextElement.getName().equals("order-by")) {
                String name = nextElement.getAttributeValue("name");
                name = name.replaceAll("-", "_");
                query.addOrderByElement(name);

            } else if (nextElement.getName().equals("filter")) {
                ReportFilter filter = new ReportFilter();

                // A filter missing its field, type or value attribute fails with
                // NullPointerException in the calls below.
                String field = nextElement.getAttributeValue("field");
                field = field.replaceAll("-", "_");
                filter.setFilterField(field);

                String filterType = nextElement.getAttributeValue("type");
                // Only these two escaped forms are mapped; any other type text, such as "=", is
                // stored unchanged.
                if (filterType.equals("amp;gt;=")) {
                    filterType = ">=";
                }

                if (filterType.equals("amp;lt;=")) {
                    filterType = "<=";
                }
                filter.setFilterType(filterType);

                String value = nextElement.getAttributeValue("value");

                // Strips one pair of surrounding single quotes, so 'abc' becomes abc.
                value = removeEnclosingQuotes(value);

                filter.setFilterValue(value);

                query.addFilter(filter);
            } else if (nextElement.getName().equals("complex-filter")) {
                String operator = nextElement.getAttributeValue("operator");

                ComplexFilter complexFilter = new ComplexFilter(operator);

                // the first two children are the left and right filters
                List filterElements = nextElement.getChildren();
                // Extra children beyond the second are ignored, and a complex-filter with fewer
                // than two children throws IndexOutOfBoundsException; the child element names are
                // not checked.
                Element leftFilterElement = (Element) filterElements.get(0);
                ReportFilter leftFilter = new ReportFilter();

                String leftFilterfield = leftFilterElement.getAttributeValue("field");
                leftFilterfield = leftFilterfield.replaceAll("-", "_");
                leftFilter.setFilterField(leftFilterfield);

                String leftFilterType = leftFilterElement.getAttributeValue("type");
                // map double-escaped operators back to their symbols
                if (leftFilterType.equals("amp;gt;=")) {
                    leftFilterType = ">=";
                }

                if (leftFilterType.equals("amp;lt;=")) {
                    leftFilterType = "<=";
                }
                leftFilter.setFilterType(leftFilterType);

                String leftValue = removeEnclosingQuotes(leftFilterElement.getAttributeValue("value"));

                leftFilter.setFilterValue(leftValue);

                Element rightFilterElement = (Element) filterElements.get(1);
                ReportFilter rightFilter = new ReportFilter();

                String rightFilterfield = rightFilterElement.getAttributeValue("field");
                rightFilterfield = rightFilterfield.replaceAll("-", "_");
                rightFilter.setFilterField(rightFilterfield);

                String rightFilterType = rightFilterElement.getAttributeValue("type");
                // map double-escaped operators back to their symbols
                if (rightFilterType.equals("amp;gt;=")) {
                    rightFilterType = ">=";
                }

                if (rightFilterType.equals("amp;lt;=")) {
                    rightFilterType = "<=";
                }
                rightFilter.setFilterType(rightFilterType);

                String rightValue = removeEnclosingQuotes(rightFilterElement.getAttributeValue("value"));

                rightFilter.setFilterValue(rightValue);

                // create complex filter
                complexFilter.setLeftFilter(leftFilter);
                complexFilter.setRightFilter(rightFilter);

                query.addComplexFilter(complexFilter);
            } else if (nextElement.getName().equals("orientation")) {
                // Any order value other than ascending, including a misspelling, selects
                // descending; a missing order attribute throws NullPointerException, and with
                // several orientation elements the last one wins.
                if (nextElement.getAttributeValue("order").equals("ascending")) {
                    query.setOrderAscending(true);
                } else {
                    query.setOrderAscending(false);
                }
            } else if (nextElement.getName().equals("merge")) {
                // Merge and hide column names are stored as written, without hyphen replacement.
                String colName = nextElement.getAttributeValue("column");
                query.addMergeElement(colName);
            } else if (nextElement.getName().equals("hide")) {
                String colName = nextElement.getAttributeValue("column");
                String colValue = nextElement.getAttributeValue("value");
                query.addHideElement(colName, colValue);
            } else if (nextElement.getName().equals("report-manager")) {
                String reportManager = nextElement.getAttributeValue("name");
                query.setReportManager(reportManager);
            }
        }
        return query;
    }
    
    /**
     * Returns epoch milliseconds using a new SimpleDateFormat per call, not DATE_FORMAT. Strings
     * longer than the 23-character template must carry a trailing zone offset such as -0800, which
     * the Z pattern reads. Strings of 23 characters or fewer are read as GMT. For example, a
     * timestamp ending in .000-0800 is 28 characters and takes the first branch, while the same
     * time ending in .000 is 23 characters and is taken as GMT.
     */
    protected long getDateValue (String dateTimeString) throws ParseException {
        SimpleDateFormat sdf = null;
        
        if (dateTimeString.length() > "2000-01-01T00:00:00.000".length()) {
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        } else {
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        
        Date sdfD = sdf.parse (dateTimeString);
        return sdfD.getTime();
    }
    
    /**
     * Checks single quotes only; double-quoted values are left as they are, and a null argument
     * throws NullPointerException.
     */
    protected boolean hasEnclosingQuotes (String aString) {
        return aString.startsWith("'") && aString.endsWith("'");
    }
    
    /**
     * A value made of one quote character passes hasEnclosingQuotes, since it starts and ends with
     * the quote, and then substring(1, 0) throws StringIndexOutOfBoundsException; two quotes give
     * an empty string.
     */
    protected String removeEnclosingQuotes (String aString) {
        String result = aString;
        if (hasEnclosingQuotes(aString)) {
            result = aString.substring(1, aString.length() - 1);
            
        }
        return result;
    }
}
