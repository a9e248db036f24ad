/*
 * Serves monitoring data about meetings through a JMX standard MBean. Live counts come from the
 * local "MEETINGS" cache entry for this host. Details, assignments and seminar loads come from
 * database calls made through a Context that each method opens and closes itself. Results are
 * returned as string maps or hand-built XML fragments. Most methods log failures and return
 * partial, empty or null results, while getMeetingClientStats, updateMeetingAssignments and
 * deleteMeetingAssignments can throw to the caller.
 */
package com.lanvadex.breeze.monitoring;

import com.adobe.connect.dal.ClusterDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.dal.TelephonyDAL;
import com.adobe.connect.dal.TranscriptDAL;
import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.monitoring.cache.MeetingData;
import com.lanvadex.breeze.monitoring.cache.MeetingKey;
import com.lanvadex.breeze.monitoring.cache.MeetingsData;
import com.lanvadex.breeze.monitoring.cache.MeetingsKey;
import com.lanvadex.breeze.monitoring.mbean.MeetingMonitorMBean;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class MeetingMonitor extends StandardMBean implements
        MeetingMonitorMBean, ConnectMonitor {
	private static final Logger logger = LogManager
			.getLogger((Class<?>) MeetingMonitor.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Swallows and logs any exception from close, so a failing close inside a finally block cannot
	 * replace the method's return value or its exception.
	 */
	private void closeContext(Context ctx) {
		try {
			ctx.close();
		} catch (Exception ex) {
			logger.error("Couldn't close context for MeetingMonitor: "
					+ ex.getMessage());
		}
	}

	/**
	 * Passing false registers the management interface as a standard MBean, not an MXBean.
	 */
	public MeetingMonitor() {
		super(MeetingMonitorMBean.class, false);
	}

	/**
	 * Counts the cached meetings for this host whose user count is above zero. For example, counts
	 * 4, 0 and 2 give 2. Any Throwable while reading the cache is logged and the count reached so
	 * far is returned.
	 */
	public long getNumberOfMeetings() {
		long nr = 0L;
		try {
			Cache cache = LocalCacheManager.getCache("MEETINGS");
			// The cache key is the host's database id as a string, so only meetings recorded for
			// this host are seen.
			String theHost = String.valueOf(ConfigProperty.hostId
					.getDatabaseId());
			MeetingsData mData = (MeetingsData) cache
					.get(new MeetingsKey(theHost));
			Map<MeetingKey, MeetingData> mtgs = mData.getMap();
			Iterator<MeetingData> values = mtgs.values().iterator();
			while (values.hasNext()) {
				MeetingData md = values.next();
				long nrUsers = md.getCount();
				if (nrUsers > 0L)
					nr++;
			}
		} catch (Throwable t) {
			logger.error(t.getMessage());
		}
		return nr;
	}

	/**
	 * Builds one string map per cached meeting that has at least one user. Meetings with a count
	 * of zero are skipped, and on any Throwable the list built so far is returned.
	 */
	public List<Map<String, String>> getMap() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			Cache cache = LocalCacheManager.getCache("MEETINGS");
			String theHost = String.valueOf(ConfigProperty.hostId
					.getDatabaseId());
			MeetingsData mtgs = (MeetingsData) cache.get(new MeetingsKey(
					theHost));
			Iterator<MeetingData> values = mtgs.values().iterator();
			while (values.hasNext()) {
				MeetingData md = values.next();
				long nrUsers = md.getCount();
				if (nrUsers > 0L) {
					Map<String, String> mtg = new HashMap();
					mtg.put("meetingid", md.getId());
					mtg.put("noofparticipant", String.valueOf(nrUsers));
					// Name and URL are XML-escaped because callers may embed these values in XML.
					mtg.put("meetingname", StringEscapeUtils.escapeXml(md
							.getName()));
					mtg.put("meetingurl", StringEscapeUtils.escapeXml(md
							.getUrl()));
					mtg.put("version", md.getVersion());
					// An empty string stands for a meeting without an account.
					mtg.put("accountid",
							(md.getAccountId() != null) ? ("" + md
									.getAccountId().getDatabaseId()) : "");
					// The Calendar round trip keeps the same millisecond value. The pattern
					// renders local time with milliseconds and a numeric zone offset such as
					// -0500.
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(md.getLastEntry());
					mtg.put("lastEntry", (new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSSZ")).format(Long
							.valueOf(cal.getTimeInMillis())));
					mtg.put("primaryserver", md.getPrimary());
					mtg.put("backupserver", md.getBackup());
					mtg.put("recording", String.valueOf(md.isRecording()));
					list.add(mtg);
				}
			}
		} catch (Throwable t) {
			logger.error("Couldn't create map of properties for MeetingMonitor: "
					+ t.getMessage());
		}
		return list;
	}

	/**
	 * Totals the cached meetings that have users. For counts 4, 0 and 2 this gives meetingcount 2
	 * and users 6.
	 */
	public Map<String, String> getAggregateMap() {
		Map<String, String> map = new HashMap<String, String>();
		long total = 0L;
		long nrMtgs = 0L;
		try {
			Cache cache = LocalCacheManager.getCache("MEETINGS");
			String theHost = String.valueOf(ConfigProperty.hostId
					.getDatabaseId());
			MeetingsData mtgs = (MeetingsData) cache.get(new MeetingsKey(
					theHost));
			Iterator<MeetingData> values = mtgs.values().iterator();
			while (values.hasNext()) {
				MeetingData md = values.next();
				long nrUsers = md.getCount();
				if (nrUsers > 0L) {
					nrMtgs++;
					total += nrUsers;
				}
			}
		} catch (Throwable t) {
			logger.error("Couldn't create aggregate map of properties for MeetingMonitor: "
					+ t.getMessage());
		}
		// These puts sit after the catch, so a failed cache read still yields a "total" entry
		// holding the counts reached so far.
		map.put("name", "total");
		map.put("meetingcount", String.valueOf(nrMtgs));
		map.put("users", String.valueOf(total));
		return map;
	}

	/**
	 * Returns one <record> per participant row, with one child element per column, and no
	 * enclosing root element.
	 */
	public String getMeetingParticipantsDetail(String meetingId) {
		StringBuilder result = new StringBuilder();
		Long meetingScoId = Long.valueOf(0L);
		try {
			meetingScoId = Long.valueOf(Long.parseLong(meetingId));
		} catch (Exception exception) {
		}
		// A non-numeric id leaves the value at zero, so both bad and zero ids return an empty
		// string before any Context is opened.
		if (meetingScoId.longValue() == 0L)
			return result.toString();
		Context ctx = new Context("RC-getMeetingParticipantsDetail");
		try {
			Rows rows = TranscriptDAL.getMeetingParticipantDetails(ctx,
					meetingScoId);
			// The loop's update clause appends the closing tag, so each record is closed after all
			// of its columns are written.
			for (Iterator<Row> iter = rows.iterator(); iter.hasNext(); result
					.append("</record>")) {
				result.append("<record>");
				Row row = iter.next();
				Map<String, String> datarow = row.getResultMap();
				for (Iterator<String> iter1 = datarow.keySet().iterator(); iter1
						.hasNext();) {
					String key = iter1.next();
					// Column names are used directly as element names and their values are
					// XML-escaped.
					result.append("<" + key + ">"
							+ StringEscapeUtils.escapeXml(datarow.get(key)) + "</"
							+ key + ">");
				}
			}
		} catch (Throwable t) {
			logger.error("Couldn't execute query to get meeting detail for MeetingMonitor: "
					+ t.getMessage());
		} finally {
			closeContext(ctx);
		}
		return result.toString();
	}

	/**
	 * Dispatches the meeting-get-stats action for the given sco id and serialises the response as
	 * XML into an in-memory buffer. It then returns only the results element from that buffer.
	 */
	public String getMeetingClientStats(String meetingId) throws Exception {
		Context getStatsContext = null;
		ActionRequest req = null;
		ActionResponse response = new ActionResponse();
		String result = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		XMLOutputHandler dh = new XMLOutputHandler(outputStream);
		String scoId = meetingId;
		getStatsContext = new Context("get-stats");
		try {
			// The request starts from an empty parameter map and carries only the sco id.
			req = new ActionRequest(new HashMap(), getStatsContext);
			req.set(Sco.ID, scoId);
			try {
				getStatsContext.dispatch("meeting-get-stats", req, response);
				response.parse(dh, true, true);
			} catch (StatusException.InternalError inte) {
				if (logger.isDebugEnabled())
					logger.debug("Ignoring failed meeting action meeting-get-stats. Must be because meeting has not started on FMS, while we the entry in DB shows its active, sco-id: "
							+ meetingId);
				// An internal error from meeting-get-stats is turned into NotAvailable, which the
				// outer catch records and writes out as the response status instead of rethrowing.
				throw new StatusException.NoAccess.NotAvailable();
			}
		} catch (StatusException.NoAccess.NotAvailable noa) {
			// The NotAvailable status is serialised the same way as a normal response, so the
			// caller still receives a results element.
			response.setStatus(noa);
			response.parse(dh, true, true);
		} catch (Exception e) {
			logger.debug("Exception: " + e.getMessage());
			throw e;
		} finally {
			closeContext(getStatsContext);
		}
		// The buffer is decoded with the platform default charset. The substring keeps everything
		// from the start of <results> through the end of </results>.
		result = outputStream.toString();
		int pos = result.indexOf("<results>");
		int pos1 = result.indexOf("</results>");
		result = result.substring(pos, pos1 + "</results>".length());
		return result;
	}

	/**
	 * Writes meetingid and meetingname every time. It adds meetingurl and servername only when the
	 * row has those columns with non-null values. On an exception it logs and returns what was
	 * built so far.
	 */
	private String extractMeetingInfo(Row row) {
		StringBuilder buffer = new StringBuilder();
		try {
			String meetingId = row.getString("meetingid");
			String meetingName = row.getString("meetingname");
			String host = null;
			String url = null;
			if (row.contains("hostname"))
				host = row.getString("hostname");
			buffer.append("<meetingid>" + meetingId + "</meetingid>");
			buffer.append("<meetingname>" + StringEscapeUtils.escapeXml(meetingName) + "</meetingname>");
			if (row.contains("meetingurl"))
				url = row.getString("meetingurl");
			if (url != null)
				buffer.append("<meetingurl>" + StringEscapeUtils.escapeXml(url) + "</meetingurl>");
			if (host != null)
				buffer.append("<servername>" + host + "</servername>");
		} catch (Exception e) {
			logger.error("Couldn't execute extractMeetingInfo to get meeting detail for MeetingMonitor: "
					+ e.getMessage());
		}
		return buffer.toString();
	}

	/**
	 * Resolves a meeting either by numeric sco id, when isMeetingId is "true" in any case, or by
	 * URL. It then appends participant count, backup server and telephony adapter, followed by a
	 * status and reason.
	 */
	public String getMeetingInfo(String meetingId, String isMeetingId) {
		StringBuilder result = new StringBuilder();
		result.append("<meetinginfo>");
		if (logger.isDebugEnabled())
			logger.debug("MeetingMonitor::getMeetingInfo: meetingId = "
					+ meetingId + " isId = " + isMeetingId);
		// The finally block closes this context on every exit, including the early return below.
		Context ctx = new Context("RC-getMeetingInfo");
		try {
			Long meetingScoId = Long.valueOf(0L);
			if (isMeetingId.equalsIgnoreCase("true")) {
				try {
					meetingScoId = Long.valueOf(Long.parseLong(meetingId));
				} catch (Exception exception) {
				}
				// A non-numeric or zero id returns an empty meetinginfo element with no status.
				if (meetingScoId.longValue() == 0L) {
					result.append("</meetinginfo>");
					return result.toString();
				}
			}
			// A zero id here means the URL path was requested. When isMeetingId is not "true", a
			// numeric meetingId is also parsed as a URL.
			if (meetingScoId.longValue() == 0L) {
				String domainname = "";
				String meetingname = "";
				int index = meetingId.indexOf("//");
				String substr = meetingId.substring(index + "//".length());
				String strs[] = substr.split("/");
				domainname = strs[0];
				meetingname = strs[1];
				logger.debug("MeetingMonitor::getMeetingInfo  domainname = "
						+ domainname + " meeting name = " + meetingname);
				Rows rows = MeetingDAL.getActiveMeetingInfoByURL(ctx,
						domainname, meetingname);
				// Only the first matching active meeting is used. Its meetingid becomes the sco id
				// for the lookups that follow.
				if (rows.rowCount() > 0) {
					Row row = rows.getRow();
					String mId = row.getString("meetingid");
					try {
						meetingScoId = Long.valueOf(Long.parseLong(mId));
					} catch (Exception exception) {
					}
					result.append(extractMeetingInfo(row));
				}
			} else {
				if (logger.isDebugEnabled())
					logger.debug("MeetingMonitor::getMeetingInfo  meetingId = "
							+ meetingScoId);
				Rows rows = MeetingDAL.getActiveMeetingInfoBySco(ctx,
						meetingScoId);
				if (rows.rowCount() > 0) {
					Row row = rows.getRow();
					result.append(extractMeetingInfo(row));
				}
			}
			// The next three lookups run only when a sco id is known, either passed in or read
			// from the URL match.
			if (meetingScoId > 0L) {
				Rows rows = TranscriptDAL.getNumberOfMeetingParticipants(ctx,
						meetingScoId);
				if (rows.rowCount() > 0) {
					Row row = rows.getRow();
					result.append("<noofparticipant>"
							+ row.getLong("noofparticipant")
							+ "</noofparticipant>");
				}
			}
			if (meetingScoId > 0L) {
				Rows hrows = MeetingDAL.getMeetingBackupHost(ctx, meetingScoId);
				if (hrows.rowCount() > 0) {
					Row row = hrows.getRow();
					result.append("<backupserverid>" + row.getLong("hostid")
							+ "</backupserverid>");
				} else {
					// An empty element is written when there is no backup host, so a resolved
					// meeting always carries backupserverid.
					result.append("<backupserverid></backupserverid>");
				}
			}
			boolean found = false;
			if (meetingScoId > 0L) {
				Rows rows = TelephonyDAL.getMeetingTelephonyAdaptor(ctx,
						meetingScoId);
				if (rows.rowCount() > 0) {
					Row row = rows.getRow();
					String val = row.getString("providername");
					result.append("<adapter>" + StringEscapeUtils.escapeXml(val) + "</adapter>");
					found = true;
				}
			}
			// A single-space adapter element stands for a resolved meeting without a telephony
			// provider.
			if (!found && meetingScoId > 0L) {
				result.append("<adapter> </adapter>");
			}
			result.append("<status>ok</status>");
			result.append("<reason> </reason>");
		} catch (Exception e) {
			// Whatever meeting elements were appended before the failure stay in the output, ahead
			// of status failed and the exception message.
			result.append("<status>failed</status>");
			result.append("<reason>" + e.getMessage() + "</reason>");
			logger.error("Failed in MeetingMonitor::getMeetingInfo reason = "
					+ e.getMessage());
		} finally {
			closeContext(ctx);
		}
		result.append("</meetinginfo>");
		return result.toString();
	}

	/**
	 * Works like getMeetingInfo but uses the getAll queries and returns only the basic meeting
	 * fields with status and reason.
	 */
	public String getMeetingInfoAll(String meetingId, String isMeetingId) {
		StringBuilder result = new StringBuilder();
		result.append("<meetinginfo>");
		if (logger.isDebugEnabled())
			logger.debug("MeetingMonitor::getMeetingInfoAll: meetingId = "
					+ meetingId + " isId = " + isMeetingId);
		Context ctx = new Context("RC-getMeetingInfoAll");
		try {
			Long meetingScoId = Long.valueOf(0L);
			if (isMeetingId.equalsIgnoreCase("true")) {
				try {
					meetingScoId = Long.valueOf(Long.parseLong(meetingId));
				} catch (Exception exception) {
				}
				if (meetingScoId.longValue() == 0L) {
					result.append("</meetinginfo>");
					return result.toString();
				}
			}
			if (meetingScoId.longValue() == 0L) {
				String domainname = "";
				String meetingname = "";
				int index = meetingId.indexOf("//");
				String substr = meetingId.substring(index + "//".length());
				String strs[] = substr.split("/");
				if (strs.length != 2)
					throw new Exception(
							"Provided meeting url must contain domain and meeting sections, i.e. http(s)://domain/meeting");
				domainname = strs[0];
				meetingname = strs[1];
				logger.debug("MeetingMonitor::getMeetingInfoAll  domainname = "
						+ domainname + " meeting name = " + meetingname);
				Rows rows = MeetingDAL.getAllMeetingInfoByURL(ctx, domainname,
						meetingname);
				// A URL lookup is used only when exactly one row matches. With zero or several
				// rows the output holds just status ok and reason success.
				if (rows.rowCount() == 1) {
					Row row = rows.getRow();
					String mId = row.getString("meetingid");
					try {
						meetingScoId = Long.valueOf(Long.parseLong(mId));
					} catch (Exception exception) {
					}
					result.append(extractMeetingInfo(row));
				}
			} else {
				if (logger.isDebugEnabled())
					logger.debug("MeetingMonitor::getMeetingInfoAll  meetingId = "
							+ meetingScoId);
				Rows rows = MeetingDAL.getAllMeetingInfoBySco(ctx, meetingScoId);
				if (rows.rowCount() > 0) {
					Row row = rows.getRow();
					result.append(extractMeetingInfo(row));
				}
			}
			result.append("<status>ok</status>");
			result.append("<reason>success</reason>");
		} catch (Exception e) {
			result.append("<status>failed</status>");
			result.append("<reason>" + e.getMessage() + "</reason>");
			logger.error("Failed in MeetingMonitor::getMeetingInfoAll reason = "
					+ e.getMessage());
		} finally {
			closeContext(ctx);
		}
		result.append("</meetinginfo>");
		return result.toString();
	}

	/**
	 * Returns one hostinfo fragment per data host, with no enclosing root element. On failure it
	 * returns the fragments built before the error.
	 */
	public String getMeetingServersInfo() {
		StringBuilder result = new StringBuilder();
		Context ctx = new Context("RC-getMeetingInfo");
		try {
			if (logger.isDebugEnabled())
				logger.debug("MeetingMonitor::getMeetingServerInfo   ");
			Rows rows = ClusterDAL.getAllDataHosts(ctx);
			for (Iterator<Row> iter = rows.iterator(); iter.hasNext();) {
				Row row = iter.next();
				result.append("<hostinfo>");
				result.append("<hostname>" + row.getString("hostname")
						+ "</hostname>");
				result.append("<hostid>" + row.getString("hostid") + "</hostid>");
				result.append("</hostinfo>");
			}
		} catch (Exception e) {
			logger.error("Failed in MeetingMonitor::getMeetingServersInfo reason = "
					+ e.getMessage());
			logger.debug("Exception thrown", e);
		} finally {
			closeContext(ctx);
		}
		return result.toString();
	}

	/**
	 * Builds a meetings document with one meeting element per assignment row. sco-id, primary host
	 * and both dates are always set. name, url-path and secondary host are set only when the row
	 * value is non-null.
	 */
	public String getMeetingAssignments() {
		Context ctx = null;
		String meetings = null;
		try {
			ctx = new Context("RC-getMeetingAssignments");
			Rows rows = MeetingDAL.getMeetingAssignments(ctx);
			Element rootElement = new Element("meetings");
			Document configDoc = new Document(rootElement);
			for (Iterator<Row> iter = rows.iterator(); iter.hasNext();) {
				Row row = iter.next();
				Element mtg = new Element("meeting");
				mtg.setAttribute("scoid", row.getString("sco-id"));
				if (row.getString("name") != null)
					mtg.setAttribute("name", row.getString("name"));
				if (row.getString("url-path") != null)
					mtg.setAttribute("urlpath", row.getString("url-path"));
				mtg.setAttribute("primary", row.getString("primary-host-id"));
				if (row.getString("secondary-host-id") != null)
					mtg.setAttribute("secondary",
							row.getString("secondary-host-id"));
				mtg.setAttribute("datecreated", row.getString("date-created"));
				mtg.setAttribute("datemodified", row.getString("date-modified"));
				rootElement.addContent(mtg);
			}
			// Outputting the root element rather than the Document leaves the XML declaration out
			// of the returned string.
			XMLOutputter outputter = new XMLOutputter();
			meetings = outputter.outputString(configDoc.getRootElement());
		} catch (Throwable t) {
			// On any Throwable, meetings is still null, so callers receive null.
			logger.error("Failed to retrieve MeetingMonitor::getMeetingAssignments. Reason = "
					+ t.getMessage());
			if (logger.isDebugEnabled())
				logger.debug(t);
		} finally {
			closeContext(ctx);
		}
		return meetings;
	}

	/**
	 * Parses the XML, passes its top-level meeting elements to the DAL, and collects per-meeting
	 * failures in errorList. A parse error propagates directly after the context is closed.
	 */
	public void updateMeetingAssignments(String xmlMeetings) throws Exception {
		Context ctx = null;
		StringBuilder errorList = new StringBuilder();
		try {
			ctx = new Context("updateMeetingAssignments");
			StringReader reader = new StringReader(xmlMeetings);
			Document configDoc = SAXParserFactory.getSAXBuilder().build(reader);
			Element root = configDoc.getRootElement();
			List<Element> meetings = root.getChildren("meeting");
			MeetingDAL.updateMeetingAssignments(ctx, meetings, errorList);
		} finally {
			closeContext(ctx);
		}
		// Per-meeting errors are reported only after the context has been closed. They are thrown
		// as one Exception whose message is an XML fragment with a reason and a meetings element.
		if (errorList.length() > 0) {
			StringBuilder sb = new StringBuilder(
					"<reason>Meetings could not be added or updated</reason>");
			sb.append("<meetings>");
			sb.append(errorList.toString());
			sb.append("</meetings>");
			throw new Exception(sb.toString());
		}
	}

	/**
	 * Follows the same parse, DAL call, collect and throw sequence as updateMeetingAssignments,
	 * but deletes the listed meeting assignments.
	 */
	public void deleteMeetingAssignments(String xmlMeetings) throws Exception {
		Context ctx = null;
		StringBuilder errorList = new StringBuilder();
		try {
			ctx = new Context("deleteMeetingAssignments");
			StringReader reader = new StringReader(xmlMeetings);
			Document configDoc = SAXParserFactory.getSAXBuilder().build(reader);
			Element root = configDoc.getRootElement();
			List<Element> meetings = root.getChildren("meeting");
			MeetingDAL.deleteMeetingAssignments(ctx, meetings, errorList);
		} finally {
			closeContext(ctx);
		}
		if (errorList.length() > 0) {
			StringBuilder sb = new StringBuilder(
					"<reason>Meetings could not be deleted</reason>");
			sb.append("<meetings>");
			sb.append(errorList.toString());
			sb.append("</meetings>");
			throw new Exception(sb.toString());
		}
	}

	/**
	 * Splits the range from startdate to enddate into consecutive buckets of interval units. For
	 * each bucket it asks ScoManager for a seminar load and quota, then writes them as indexed
	 * load elements.
	 */
	public String getSeminarLoads(String startdate, String enddate,
			String loadInterval, String unit) {
		StringBuilder result = new StringBuilder();
		Context ctx = new Context("RC-getSeminarLoads");
		try {
			if (logger.isDebugEnabled())
				logger.debug("MeetingMonitor::getSeminarLoads   ");
			// A non-numeric interval is logged and replaced by 1.
			int interval = 1;
			try {
				interval = Integer.parseInt(loadInterval);
			} catch (Exception e) {
				logger.error(" Failed in MeetingMonitor::getSeminarLoads to parse loadInterval "
						+ loadInterval + " error msg = " + e.getMessage());
				interval = 1;
			}
			// Both dates must match "yyyy-MM-dd HH:mm:ss". A date that fails to parse stays null,
			// the comparison below throws, and the outer catch returns an empty string.
			SimpleDateFormat dateFormater = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date beginDate = null;
			try {
				beginDate = dateFormater.parse(startdate);
			} catch (Exception e) {
				logger.error(" Failed in MeetingMonitor::getSeminarLoads to parse start date "
						+ startdate + " error msg = " + e.getMessage());
			}
			Date endDate = null;
			try {
				endDate = dateFormater.parse(enddate);
			} catch (Exception e) {
				logger.error(" Failed in MeetingMonitor::getSeminarLoads to parse end date "
						+ enddate + " error msg = " + e.getMessage());
			}
			if (!endDate.after(beginDate))
				throw new Exception("End date is before start date");
			Date date1 = beginDate;
			Calendar cal = Calendar.getInstance();
			List<Long> values = new ArrayList<Long>();
			List<Long> quotas = new ArrayList<Long>();
			// The do-while always produces at least one bucket, and the last bucket may end past
			// enddate. From 00:00 to 05:00 with interval 2 and unit HR, the buckets start at
			// 00:00, 02:00 and 04:00, which gives loads 0 to 2.
			do {
				cal.setTime(date1);
				if (unit.equalsIgnoreCase("HR")) {
					// With unit "HR" each bucket spans interval hours; a unit other than HR, DD
					// or MM is rejected.
					cal.add(Calendar.HOUR, interval);
				} else if (unit.equalsIgnoreCase("DD")) {
					cal.add(Calendar.DATE, interval);
				} else if (unit.equalsIgnoreCase("MM")) {
					cal.add(Calendar.MONTH, interval);
				} else {
					throw new Exception("Unsupported unit " + unit);
				}
				Date date2 = cal.getTime();
				String val = new String();
				int loadvalue = 0;
				// This overload always passes a load value of 0.
				try {
					val = ScoManager.getScheduledSeminarsLoadWithQuota(ctx,
							date1, date2, loadvalue);
				} catch (Exception e) {
					logger.info("Schedule Seminar load -1 due to seminar load calculation error = "
							+ e.getMessage());
				}
				// The reply is read as two numbers joined by "##", load first and quota second. If
				// the call threw, val is still empty, parsing fails, and the outer catch ends the
				// whole result.
				String valArr[] = val.split("##");
				values.add(Long.valueOf(Long.parseLong(valArr[0])));
				quotas.add(Long.valueOf(Long.parseLong(valArr[1])));
				date1 = date2;
			} while (date1.before(endDate));
			result.append("<loads>");
			for (int i = 0; i < values.size(); i++)
				result.append("<load index=\"" + i + "\" value=\""
						+ values.get(i) + "\" quota=\"" + quotas.get(i)
						+ "\"/>");
			result.append("</loads>");
		} catch (Exception e) {
			logger.error("Failed in MeetingMonitor::getSeminarLoads reason = "
					+ e.getMessage());
			logger.error("Exception thrown", e);
		} finally {
			closeContext(ctx);
		}
		return result.toString();
	}

	/**
	 * Validates the date range, then returns ScoManager's seminar session events between the two
	 * dates as its string. Any failure is logged and the method returns null.
	 */
	public String getAllSeminarWithinTime(String startdate, String enddate) {
		String result = null;
		Context ctx = null;
		try {
			if (logger.isDebugEnabled())
				logger.debug("MeetingMonitor::getAllSeminarWithinTime   ");
			SimpleDateFormat dateFormater = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date beginDate = null;
			try {
				beginDate = dateFormater.parse(startdate);
			} catch (Exception e) {
				logger.error(" Failed in MeetingMonitor::getAllSeminarWithinTime to parse start date "
						+ startdate + " error msg = " + e.getMessage());
			}
			Date endDate = null;
			try {
				endDate = dateFormater.parse(enddate);
			} catch (Exception e) {
				logger.error(" Failed in MeetingMonitor::getAllSeminarWithinTime to parse end date "
						+ enddate + " error msg = " + e.getMessage());
			}
			if (!endDate.after(beginDate))
				throw new Exception("End date is before start date");
			// The context is created only after both dates are checked, so a date failure reaches
			// the finally block with ctx still null.
			ctx = new Context("RC-getAllSeminarWithinTime");
			try {
				result = ScoManager.getSeminarSessionEventsWithinTimeFrame(ctx,
						beginDate, endDate);
			} catch (Exception e) {
				logger.error(" Failed in MeetingMonitor::getAllSeminarWithinTime to get All seminars: "
						+ e.getMessage());
				// Rethrowing sends the failure to the outer catch, which logs it again and leaves
				// result null.
				throw e;
			}
		} catch (Exception e) {
			logger.error("Failed in MeetingMonitor::getSeminarLoads reason = "
					+ e.getMessage());
			logger.error("Exception thrown", e);
		} finally {
			closeContext(ctx);
		}
		return result;
	}

	/**
	 * Works the same as the four-argument getSeminarLoads, except that lvalue is passed to
	 * ScoManager as the load value for every bucket.
	 */
	public String getSeminarLoads(String startdate, String enddate,
			String loadInterval, String unit, String lvalue) {
		StringBuilder result = new StringBuilder();
		Context ctx = new Context("RC-getSeminarLoads");
		try {
			if (logger.isDebugEnabled())
				logger.debug("MeetingMonitor::getSeminarLoads   ");
			int interval = 1;
			try {
				interval = Integer.parseInt(loadInterval);
			} catch (Exception e) {
				logger.error(" Failed in MeetingMonitor::getSeminarLoads to parse loadInterval "
						+ loadInterval + " error msg = " + e.getMessage());
				interval = 1;
			}
			SimpleDateFormat dateFormater = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date beginDate = null;
			try {
				beginDate = dateFormater.parse(startdate);
			} catch (Exception e) {
				logger.error(" Failed in MeetingMonitor::getSeminarLoads to parse start date "
						+ startdate + " error msg = " + e.getMessage());
			}
			Date endDate = null;
			try {
				endDate = dateFormater.parse(enddate);
			} catch (Exception e) {
				logger.error(" Failed in MeetingMonitor::getSeminarLoads to parse end date "
						+ enddate + " error msg = " + e.getMessage());
			}
			if (!endDate.after(beginDate))
				throw new Exception("End date is before start date");
			Date date1 = beginDate;
			Calendar cal = Calendar.getInstance();
			List<Long> values = new ArrayList<Long>();
			List<Long> quotas = new ArrayList<Long>();
			do {
				cal.setTime(date1);
				if (unit.equalsIgnoreCase("HR")) {
					// "HR" advances each bucket by interval hours, DD by days and MM by months.
					cal.add(Calendar.HOUR, interval);
				} else if (unit.equalsIgnoreCase("DD")) {
					cal.add(Calendar.DATE, interval);
				} else if (unit.equalsIgnoreCase("MM")) {
					cal.add(Calendar.MONTH, interval);
				} else {
					throw new Exception("Unsupported unit " + unit);
				}
				Date date2 = cal.getTime();
				String val = new String();
				int loadvalue = 0;
				// lvalue is parsed in each bucket. A non-numeric value is ignored and the load
				// value stays 0.
				try {
					loadvalue = Integer.parseInt(lvalue);
				} catch (Exception exception) {
				}
				try {
					val = ScoManager.getScheduledSeminarsLoadWithQuota(ctx,
							date1, date2, loadvalue);
				} catch (Exception e) {
					logger.info("Schedule Seminar load -1 due to seminar load calculation error = "
							+ e.getMessage());
				}
				String valArr[] = val.split("##");
				values.add(Long.valueOf(Long.parseLong(valArr[0])));
				quotas.add(Long.valueOf(Long.parseLong(valArr[1])));
				date1 = date2;
			} while (date1.before(endDate));
			result.append("<loads>");
			for (int i = 0; i < values.size(); i++)
				result.append("<load index=\"" + i + "\" value=\""
						+ values.get(i) + "\" quota=\"" + quotas.get(i)
						+ "\"/>");
			result.append("</loads>");
		} catch (Exception e) {
			logger.error("Failed in MeetingMonitor::getSeminarLoads reason = "
					+ e.getMessage());
			logger.error("Exception thrown", e);
		} finally {
			closeContext(ctx);
		}
		return result.toString();
	}
}
