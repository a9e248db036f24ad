/*
 * Turns sync changes into rows of a five-column CSV table and writes each row to a main log file,
 * and also to a separate warnings file when the row's level is high enough. Each public log
 * overload picks an event name, a principal type code and a detail string, then funnels into the
 * five-argument log method, which stamps the date, writes the row and updates the warning and
 * error flags that getSyncResult reports. Field and membership details are built as small XML
 * fragments, escaped by escapeXML. The constructor opens both files and writes their headers, so
 * callers log after construction and must call close to finish the files.
 */
package com.lanvadex.breeze.sync.log;

import com.lanvadex.breeze.sync.SyncResult;
import com.lanvadex.breeze.sync.model.Change;
import com.lanvadex.breeze.sync.model.PrincipalType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts changes into CSV rows with the sync log columns and writes them to the log files. 
 */
public class SyncLogger {
	private static final String FIELD_DATE = "Date";
	private static final String FIELD_ID = "Principal ID";
	private static final String FIELD_TYPE = "Principal Type";
	private static final String FIELD_TYPE_USER = "U";
	private static final String FIELD_TYPE_GROUP = "G";
	private static final String FIELD_EVENT = "Event";
	private static final String FIELD_DETAIL = "Detail";
	/**
	 * The column names handed to CSVTable, which builds both the header and every row from them.
	 */
	private static final String[] FIELDS = new String[] { 
		FIELD_DATE, 
		FIELD_ID, 
		FIELD_TYPE, 
		FIELD_EVENT, 
		FIELD_DETAIL };
	
	/**
	 * These strings fill the Event column of each row.
	 */
	private static final String EVENT_ADD = "add";
	private static final String EVENT_FIELD_UPDATE = "update";
	private static final String EVENT_MEMBERSHIP_UPDATE = "update-members";
	private static final String EVENT_DELETE = "delete";
	private static final String EVENT_DISABLE = "disable";
	private static final String EVENT_EXTERNALIZE = "make-external";
	private static final String EVENT_NONE = "n-sync";
	private static final String EVENT_WARNING = "warning";
	private static final String EVENT_ERROR = "error"; 
	private static final String EVENT_PW_RESET = "password-reset";
	private static final String EVENT_PW_UPDATE = "password-update";
	
	/**
	 * The pattern gives an eight-digit date, a literal T, then time to the millisecond; the one
	 * instance is shared by every SyncLogger.
	 */
	private static final SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS");
	private static final String CSV_EXTENSION = ".csv";
	private static final String WARNING_LOG_SUFFIX = "-warnings";
	
	public static final int LEVEL_FINE = 0; //not written to the CSV logs
	public static final int LEVEL_INFO = 1; //only in main log
	public static final int LEVEL_WARNING = 2; //in main and warnings log
	public static final int LEVEL_ERROR = 3; //in main and warnings log, marks the result as having errors
	
	private static final Logger logger = LogManager.getLogger(SyncLogger.class);
	private String mainLogPath;
	private String warnLogPath;
	/**
	 * Set only by a row logged at exactly LEVEL_WARNING, and hasErrors only at exactly
	 * LEVEL_ERROR, so an error row does not also set hasWarnings.
	 */
	private boolean hasWarnings = false;
	private boolean hasErrors = false;
	private CSVTable csvTable;
	private DateFormat csvDateFormat = ISO8601;
	private BufferedWriter mainLogBuffer;
	private BufferedWriter warnLogBuffer;
	
	public SyncLogger(String loggerName, String logDirPath) throws 
	IOException {
		this.csvTable = new CSVTable(FIELDS);
		
		// For example, loggerName "users" and logDirPath "/logs" give "/logs/users.csv" and
		// "/logs/users-warnings.csv".
		this.mainLogPath = logDirPath + File.separator + loggerName + CSV_EXTENSION; 
		this.warnLogPath = logDirPath + File.separator + loggerName + WARNING_LOG_SUFFIX + CSV_EXTENSION;
		
		//create BufferedWriters, and immediately write headers
		try {
			// With no open options, Files.newBufferedWriter creates the file or truncates an
			// existing one, so each run starts both logs afresh.
			mainLogBuffer = Files.newBufferedWriter(new File(mainLogPath).toPath());
			warnLogBuffer = Files.newBufferedWriter(new File(warnLogPath).toPath());
			String headerLabels = csvTable.getHeaderRow();
			
			mainLogBuffer.write(headerLabels);
			warnLogBuffer.write(headerLabels);
		} catch (IOException e) {
			// Closes whichever writer was already opened before rethrowing, since the caller gets
			// no instance to close.
			close();
			logger.error("IOException while initializing SyncLogger", e);
			throw e;
		}
	}
	
	/**
	 * Rows sit in the buffers until this runs, so skipping it can leave the files incomplete; each
	 * writer is closed in its own try so one failure does not leave the other open.
	 */
	public void close() {
		if (mainLogBuffer != null) {
			try {
				mainLogBuffer.close();
				logger.info("Closed write stream for: " + mainLogPath);
			} catch (IOException e) {
				logger.error("IOException while trying to close: " + mainLogPath, e);
			}	
		}
		
		if (warnLogBuffer != null) {
			try {
				warnLogBuffer.close();
				logger.info("Closed write stream for: " + warnLogPath);
			} catch (IOException e) {
				logger.error("IOException while trying to close: " + warnLogPath, e);
			}	
		}
	}
	
	public SyncResult getSyncResult() {
		// Reports the flags as they stand at the time of the call.
		return new SyncResult(mainLogPath, warnLogPath, hasWarnings, hasErrors);
	}

	public void log(Change.Add.User userAdd) {
		log(EVENT_ADD, userAdd.getID(), FIELD_TYPE_USER, formatFieldDetail(userAdd.getFields().getSyncFields()));
	}
	
	public void log(Change.Add.Group groupAdd) {
		// Group additions carry no detail; their members are not written.
		this.log(EVENT_ADD, groupAdd.getID(), FIELD_TYPE_GROUP);
	}
	
	public void log(Change.Update.User updateUser) {
		log(EVENT_FIELD_UPDATE, updateUser.getID(), FIELD_TYPE_USER, formatFieldDetail(updateUser.getFields().getSyncFields()));
	}
	
	public void log(Change.Update.Group updateGroup) {
		// Detail lists the added and then the removed member IDs, each wrapped in its own element.
		log(EVENT_MEMBERSHIP_UPDATE, updateGroup.getID(), FIELD_TYPE_GROUP, formatMembershipDetail(updateGroup.getMembers().getAddedMemberIDs(), updateGroup.getMembers().getRemovedMemberIDs()));		
	}
	
	public void log(Change.Delete cd) {
		log(EVENT_DELETE, cd.getID(), getTypeCode(cd.getType()));
	}

	public void log(Change.Password.Reset cp) {
		log(EVENT_PW_RESET, cp.getID(), getTypeCode(cp.getType()));
	}

	public void log(Change.Password.Update cp) {
		// A fixed placeholder goes in the Detail column in place of any password.
		log(EVENT_PW_UPDATE, cp.getID(), getTypeCode(cp.getType()), "(value not displayed)");
	}
	
	public void log(Change.None cn) {
		// LEVEL_FINE reaches only the Log4j logger, never either CSV file.
		log(EVENT_NONE, cn.getID(), getTypeCode(cn.getType()), cn.getDetail(), LEVEL_FINE);
	}
	
	public void log(Change.Warning cw) {
		// Errors and plain warnings are both logged at LEVEL_WARNING, so both reach the warnings
		// file and set hasWarnings; they differ in event name and in the prefix stripping of
		// formatErrorDetail.
		if (cw instanceof Change.Warning.Error) {
			log(EVENT_ERROR, cw.getID(), getTypeCode(cw.getType()), formatErrorDetail(cw.getMessage()), LEVEL_WARNING);
		} else {
			log(EVENT_WARNING, cw.getID(), getTypeCode(cw.getType()), cw.getMessage(), LEVEL_WARNING);
		}
	}

	public void logSetExternal(String id, PrincipalType type) {
		log(EVENT_EXTERNALIZE, id, getTypeCode(type), null, LEVEL_WARNING);
	}

	public void logChangeException(Throwable t, Change change) {
		String id;
		String type;

		// If reading the change throws, the row is still written with an empty ID and type.
		try {
			id = change.getID();
			type = getTypeCode(change.getType());
		} catch (Exception ex) {
			//Don't rethrow exception - that's the whole point of this method,
			//and the given Change is probably the reason for the exception.
			id = "";
			type = "";
		}
		
		// LEVEL_ERROR writes to both files and sets hasErrors.
		log(EVENT_ERROR, id, type, getShortClassName(change) + ": " + formatErrorDetail(t.toString()), LEVEL_ERROR);
	}
	
	private String getShortClassName(Object o) {
		// Drops the package and its dot, so a Change.Delete.User in the model package gives
		// "Change$Delete$User".
		return o.getClass().getName()
		.substring(o.getClass().getPackage().getName().length()+1);
	}

	/**
	 * Returns the code for a PrincipalType value, or an empty string if it is unknown.
	 */
	private String getTypeCode(PrincipalType type) {
		if (type == PrincipalType.USER) {
			return FIELD_TYPE_USER;
		} else if (type == PrincipalType.GROUP) {
			return FIELD_TYPE_GROUP;
		} else { 
			return "";
		}
	}

	/**
	 * Each entry becomes <name>value</name>, for example {title=a&b} gives <title>a&amp;b</title>.
	 * A null value gives an empty element. Names are used as tags unescaped, which is why they
	 * must not contain spaces. Entry order follows the map's iteration order.
	 */
	private String formatFieldDetail(Map fields) {
		StringBuilder detail = new StringBuilder();
		Iterator i = fields.keySet().iterator();

		while (i.hasNext()) {
			String name = (String) i.next(); 
			String value = (String) fields.get(name);

			// Checked only when assertions are enabled; otherwise a name with a space is written
			// as is.
			assert name.indexOf(' ') == -1 :
				"Field names should not contain spaces";
			
			detail.append("<" + name + ">");
			
			if (value != null)
				escapeXML(value, detail);
			
			detail.append("</" + name + ">");
		}
		
		return detail.toString();
	}

	private String formatMembershipDetail(Set addedIDs, Set removedIDs) {
		StringBuilder detail = new StringBuilder();
		
		// A null or empty set gives a self-closed element, so added {a, b} and nothing removed
		// gives "<add><id>a</id><id>b</id></add><remove/>".
		if (addedIDs != null && addedIDs.size() != 0) {
			detail.append("<add>");
			
			Iterator i = addedIDs.iterator();
			
			while (i.hasNext()) {
				String id = (String) i.next();			
				detail.append("<id>");

				// A null ID gives an empty id element.
				if (id != null)
					escapeXML(id, detail);
				
				detail.append("</id>");
			}
			
			detail.append("</add>");
		} else {
			detail.append("<add/>");
		}
		
		if (removedIDs != null && removedIDs.size() != 0) {
			detail.append("<remove>");
			
			Iterator i = removedIDs.iterator();

			while (i.hasNext()) {
				String id = (String) i.next();
				
				detail.append("<id>");
				if (id != null)
					escapeXML(id, detail);
				
				detail.append("</id>");
			}
			
			detail.append("</remove>");
		} else {
			detail.append("<remove/>");
		}
		
		return detail.toString();
	}
	
	private String formatErrorDetail(String msg) {
		// Removes com.lanvadex., com.lanvadex.breeze.sync.,
		// com.lanvadex.breeze.sync.SyncTarget$ and com.lanvadex.airspeed. wherever they
		// appear, so class names show up short.
		String regex = "com\\.macromedia\\.(breeze\\.sync\\.(SyncTarget\\$)?|airspeed\\.)?";
		msg = msg.replaceAll(regex, "");
		// Strips newline, carriage-return and form-feed characters so the detail has no line
		// breaks.
		return formatSingleLine(msg);
	}
	
	private String formatSingleLine(String s) {
		return s.replaceAll("[\\n\\r\\f]", "");
	}
	
	private void log(String change, String id, String type) {
		log(change, id, type, null);
	}
	
	private void log(String change, String id, String type, String detail) {
		log(change, id, type, detail, LEVEL_INFO);
	}
	
	private void log(String change, String id, String type, String detail, int level) {
		// Keyed by the column names, so the row is built from names, not positions.
		HashMap<String, String> m = new HashMap<String, String>(4);
		
		m.put(FIELD_DATE, this.csvDateFormat.format(new Date(System.currentTimeMillis())));
		m.put(FIELD_ID, id);
		m.put(FIELD_TYPE, type);
		m.put(FIELD_EVENT, change);
		
		// Null detail becomes an empty string so the Detail cell is always present.
		if (detail == null) {
			detail = "";
		}
		
		m.put(FIELD_DETAIL, detail);
		
		// Every call reaches Log4j whatever its level, including rows kept out of the CSV files.
		logger.info("Id = " + id + ", type=" + type + ", change = " + change + ", detail=" + detail);	
		
		
		if (level >= LEVEL_INFO) { //make sure we log a line to main log
			// The row is formatted once and the same text goes to both files.
			String message = csvTable.formatToCSVRow(m);
			
			try {
				mainLogBuffer.write(message);
			} catch (IOException e) {
				// Write failures are logged and not thrown, so one bad write does not stop the
				// sync, and the flags below are still updated.
				logger.error("IOException while trying to write to: " + mainLogPath, e);
			}
			
			if (level >= LEVEL_WARNING) { //make sure we log a line to warnings log
				try {
					warnLogBuffer.write(message);
				} catch (IOException e) {
					logger.error("IOException while trying to write to: " + warnLogPath, e);
				}
			}
		}
		
		//If it's a warning, set hasWarnings to true
		if (level == LEVEL_WARNING) {
			hasWarnings = true;
		}
		
		//If it's an error, set hasErrors to true
		if (level == LEVEL_ERROR) {
			hasErrors = true;
		}
	}
	
	/**
	 * Appends the XML-escaped form of the given text to the buffer, dropping carriage returns.
	 */
	private void escapeXML(String in, StringBuilder out) {
		int length = in.length();
		// A table indexed by character code, read below only for codes above 0x7F and below 0x100.
		SpecialCharInfo chars[] = UTF8Converter.getAttrCharInfo();

		for (int i = 0; i < length; i++) {
			char c = in.charAt(i);

			switch (c) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '\"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '\r':
				break;
			default: // now handle "special" characters
				// For example, a character with code 0xE9 is replaced by the encoding string
				// stored at index 0xE9; characters above 0xFF are copied unchanged.
				if (c > 0x7F && c < 0x100) {
					out.append(chars[c].encoding);
				} else {
					out.append(c);
				}
			}
		}
	}

}
