/*
 * Runs SQL setup scripts against a database connection and copies query results from one
 * connection into another. runScript collects lines up to each "go" line and passes the text to
 * formatDetails, which expands brace tags from a property row, generated ids or configuration
 * values. Some tags call insertFromSQL, which copies rows as a side effect. The expanded text goes
 * to executeBlock, which runs it one statement at a time. Progress is published through public
 * static fields shared by every caller. pingDB checks connectivity and turns connection errors
 * into status exceptions, and two helpers build comma-separated lists.
 */
package com.lanvadex.airspeed.db;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;

import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility query methods.
 */

public class DBUtilityQueries {
    private static final Logger logger = LogManager.getLogger(DBUtilityQueries.class);

    /**
     * Reset to 0 at the start of runScript and incremented once for each "go" line, so it counts
     * blocks reached, not source lines.
     */
    public static int m_currentLine;
    /**
     * Set only when insertFromSQL flushes a full batch, and zeroed when it starts and ends; shared
     * with m_batchTotal by all threads.
     */
    public static int m_batchPos;
    public static int m_batchTotal;
    public static Throwable m_currentError;
    public static Thread m_currentThread;

    public Date ping(DBConnection conn) throws Exception {
       // Here no query is made and null is returned, so callers must accept null.
       return null;
    }

    public String convert(String sql) {
        return sql;
    }

    /**
     * These hooks do nothing here; getDBId yields an empty string.
     */
    public void setIsolationLevel(DBConnection conn, boolean inTrans) throws Exception {}
    public void setConnectionState(Connection conn) throws Exception {}
    public String getDBId(DBConnection conn) throws Exception { return ""; }

    //
    // Optional methods
    //

    public void lockTableExclusive(DBConnection conn, String table) throws Exception {}
    public void lockRowExclusive(DBConnection conn, Id scoId) throws Exception {}
    public void initConnection(DBConnection conn) throws Exception {}

    //
    // Batch methods
    //

    public void executeBlock(DBConnection conn, String block, String debug) throws Exception {
        // Splits on every ';' without regard to quotes, so "A; ;B" gives A, a blank piece that is
        // skipped, and B.
        String[] stmts = block.split(";");
        for (int i = 0; i < stmts.length; i++) {
            String stmt = stmts[i].trim();
            if (stmt.length() == 0) continue;
            try {
                // Each piece runs as its own update with UTC dates and the block's debug label.
                conn.prepareStatement(stmt, DB.UTC).setDebug(debug).executeOneUpdate();
            } catch(SQLException e) {
                // The failing text and vendor error code are logged before the exception is
                // rethrown unchanged to runScript's handler.
                logger.info("STMT: " + stmt);
                logger.info("ERROR: " + e.getErrorCode() + " - " + e.getMessage());
                throw e;
            }
        }
    }

    public void validate(SQLException e, Row row) throws Exception {
    	// Here every SQL error is logged and rethrown; runScript passes a null row.
    	logger.info("SQLException " + e.getErrorCode() + ": " + e.getMessage());
        throw e;
    }

    public final void runScript(DBConnection src, DBConnection dest, LineNumberReader reader, Row map) throws Exception {
        // The map supplies tag values for formatDetails and an optional "skipto" line.
        m_currentLine = 0;
        StringBuffer statement = new StringBuffer(256);
        // Skip to the log point
        if (map.contains("skipto")) {
            while(reader.getLineNumber() + 1 < map.getLong("skipto")) {
                if (null == reader.readLine()) break;
            }
        }

        // True while an odd number of apostrophes has been seen since the last "go"; the state
        // carries across lines.
        boolean quoted = false;
        try {
            String line;
            while((line = reader.readLine()) != null) {
                // Check for comment
                int rem = line.indexOf("--");
                // Text after "--" is dropped unless a quote left open on an earlier line is still
                // open.
                if (rem >= 0 && !quoted) line = line.substring(0, rem); // Remove comment
                // Check for embedded quotes
                for (int i = 0; i < line.length(); i++) {
                    // A doubled apostrophe toggles twice, leaving the state unchanged.
                    if ('\'' == line.charAt(i)) quoted = !quoted;
                }
                // Check for "GO" statement, executes last statement for this connection
                if("go".equalsIgnoreCase(line.trim())) {
                    m_currentLine++;
                    String debug = "block ending at line " + reader.getLineNumber();
                    String st = formatDetails(src, dest, debug, statement.toString(), map, 0);
                    // Newlines become spaces first, so a block of only line breaks is skipped.
                    if (st.replace('\n', ' ').trim().length() > 0) { // If block is not empty
                        executeBlock(dest, st, debug);
                    }
                    // Quote state and buffer are reset so each block is parsed independently.
                    quoted = false;
                    statement.setLength(0);
                }
                else if (line.length() > 0) {
                    // Lines empty after comment removal are dropped; text after the last "go" line
                    // is collected but never run.
                    statement.append(line).append('\n');
                }
            }
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            if( e instanceof SQLException ) {
                // SQL errors are logged with line, parameters and statement, then handed to
                // validate, which here rethrows them.
                logger.error("\nScript error at line " + reader.getLineNumber() + ".\nCause:\n" + sw.getBuffer() + "\nParameters:\n" + map + "\nStatement:\n" + statement);
                validate((SQLException)e, null);
            } else {
                // Any other Throwable, including the nesting error from formatDetails, becomes a
                // new Exception whose message carries the printed stack trace; it is not attached
                // as a cause.
                throw new Exception("\nScript error at line " + reader.getLineNumber() + ".\nCause:\n" + sw.getBuffer() + "\nParameters:\n" + map + "\nStatement:\n" + statement);
            }
        } finally {
            // The reader is closed on every path, so the caller cannot reuse it.
            reader.close();
        }
    }

    /**
     * Tags resolve in this order: property row, next-id, current-id, tags holding a colon,
     * configuration map; anything else is kept verbatim. Substituted values are expanded again at
     * level+1, so a property a="{a}" recurses until level 33 throws.
     */
    private String formatDetails(DBConnection src, DBConnection dest, String debug, String source, Row properties, int level) throws Exception {
        if (level > 32) throw new RuntimeException("formatDetails: Nesting depth exceeded.");
        StringBuilder result = new StringBuilder(256);
        int startIndex;
        while(-1 != (startIndex = source.indexOf('{'))) {
            if (startIndex > 0) result.append(source.substring(0, startIndex));
            // exec: separates its two arguments with '!' so the update statement before it may
            // contain commas.
            char comma = source.substring(startIndex + 1).startsWith("exec:") ? '!':',';

            int depth = 1;
            int nextIndex = startIndex + 1;
            int commaIndex = -1;
            int endIndex;
            // Finds the matching '}' and the first top-level separator. For "{if:{x},y}" the comma
            // at 7 is first rejected because '{' at 4 precedes it, then found again once depth
            // returns to 1; the loop ends with endIndex 9 and commaIndex 7.
            do {
                endIndex = source.indexOf('}', nextIndex);
                int openIndex = source.indexOf('{', nextIndex);

                // With no closing brace, expansion stops and the remaining source is returned.
                if (-1 == endIndex) return source; // Bail!
                if (1 == depth && -1 == commaIndex) {
                    commaIndex = source.indexOf(comma, nextIndex);
                    if (commaIndex > 0) { // Found comma, make sure it wasn't in an inner block
                        if ((openIndex > 0 && openIndex < commaIndex) || (endIndex > 0 && endIndex < commaIndex)) commaIndex = -1;
                    }
                }

                if (openIndex > -1 && openIndex < endIndex) {
                    depth++;
                    nextIndex = openIndex + 1;
                } else {
                    depth--;
                    nextIndex = endIndex + 1;
                }
            } while(depth > 0);

            String tag = source.substring(startIndex + 1, endIndex);
            // Drops the processed tag so the next '{' search starts after it.
            source = source.substring(endIndex + 1);
            if (properties.contains(tag)) {
                String value = properties.getString(tag);
                // A null property value expands to an empty string.
                value = value == null ? "" : value;
                if (value.indexOf('{') > -1) { // Check for nested brackets?
                    value = formatDetails(src, dest, debug, value, properties, level + 1);
                }
                result.append(value);
            }
            else if (tag.equals("next-id")) {
                // The new id is stored on dest so later current-id tags repeat it; dest must be
                // non-null here.
                dest.m_lastId = CoreDAL.getNextId().getDatabaseId();
                result.append(dest.m_lastId);
            }
            else if (tag.equals("current-id")) {
                result.append(dest.m_lastId);
            }
            else if (tag.indexOf(':') > -1) {
                // A colon tag without a top-level separator produces no text.
                if (commaIndex > -1) {
                    // commaIndex is now one past the separator's index in tag: in the trace above
                    // it becomes 7, arg1 is tag.substring(3, 6) = "{x}" and the remainder is "y".
                    commaIndex -= startIndex; // Normalize to tag substring
                    int colonIndex = tag.indexOf(':');
                    String arg1 = formatDetails(src, dest, debug, tag.substring(colonIndex + 1, commaIndex - 1), properties, level + 1);
                    // if: and if-not: expand the remainder only when the condition selects it, and
                    // skip arg2.
                    if (tag.startsWith("if:")) {
                        if (arg1.length() > 0) {
                            result.append(formatDetails(src, dest, debug, tag.substring(commaIndex), properties, level + 1));
                        }
                        continue;
                    } else if (tag.startsWith("if-not:")) {
                        if (arg1.length() == 0) {
                            result.append(formatDetails(src, dest, debug, tag.substring(commaIndex), properties, level + 1));
                        }
                        continue;
                    }
                    String arg2 = formatDetails(src, dest, debug, tag.substring(commaIndex), properties, level + 1);
                    if (tag.startsWith("match:")) {
                        // match: is a substring test; match and equals yield "true" or nothing, so
                        // they can feed an if: tag.
                        if (arg1.indexOf(arg2) > -1) result.append("true");
                    } else if (tag.startsWith("equals:")) {
                        if (arg1.equals(arg2)) result.append("true");
                    } else if (tag.startsWith("insert:")) {
                        // insert: takes a table name and a SELECT on src; the copy produces no
                        // text in the result.
                        insertFromSQL(src, dest, debug, arg1, arg2, null, false);
                    } else if (tag.startsWith("insert-acl:")) {
                        insertFromSQL(src, dest, debug, arg1, arg2, null, true);
                    } else if (tag.startsWith("exec:")) {
                        insertFromSQL(src, dest, debug, null, arg2, arg1, false);
                    }
                }
            }
            else if (ConfigProperty.getPropertyMap().containsKey(tag)) {
                String value = (ConfigProperty.getPropertyMap().get(tag));
                // Configuration values are expanded too, so they may contain tags themselves.
                result.append(formatDetails(src, dest, debug, value, properties, level + 1));
            }
            else {
                // Unknown tags stay as written, braces included.
                result.append("{").append(tag).append("}");
            }
        }
        result.append(source);
        return result.toString();
    }

    private void insertFromSQL(DBConnection src, DBConnection dest, String debug, String table, String query, String updateQuery, boolean withAcls) throws Exception {
        // The same timezone is used to read source rows and to bind dates on the destination.
        TimeZone tz = new LocalizationPrefs().getTimezone();
        DBStatement insert = null;
        String[] cols = null;
        int[] types = null;
        Id current = null;
        int batchSize = 0;
        int totalBatch = 0;
        m_batchTotal = 0;
        m_batchPos = 0;
        DBStatement s = src.prepareStatement(query, tz);
        // Enums are turned off so raw column values are copied.
        s.m_useEnums = false; // Disable enums
        Rows rs = s.setDebug(debug).getRows();
        Iterator i;
        try{
            // The row limit is ten times the configured maximum.
            rs.setMaxRows(ConfigProperty.dbMaxRows * 10);
            i = rs.iterator();
        }catch(Exception e) {
        	logger.error(query);
        	throw e;
        }
        while(i.hasNext()) {
            Row row = (Row) i.next();
            // Column names and type codes come from the first row and are reused for all rows.
            if (null == cols) cols = row.columns();
            if (null == types) types = row.types();

            // The INSERT is built once: cols ["sco-id","name"] for table T give "INSERT INTO T
            // (SCO_ID,NAME) VALUES (?,?)".
            if (null == updateQuery) {
                StringBuffer names = new StringBuffer("INSERT INTO ");
                names.append(table).append(" (");
                StringBuffer set = new StringBuffer(") VALUES (");
                if (withAcls) {
                    // With ACLs the text holds two INSERTs joined by a newline; the first three
                    // columns fill the pps_acls placeholders and the rest fill the table insert,
                    // so column i still binds placeholder i+1.
                    names = new StringBuffer().append("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (?, ?, ?)\n").append(names);
                    // Names are compared in hyphenated form, ignoring case.
                    if (!cols[0].equalsIgnoreCase("acl-id") || !cols[1].equalsIgnoreCase("parent-acl-id") || !cols[2].equalsIgnoreCase("owner-principal-id")) {
                        throw new Exception("insert-acl requires acl_id, parent_acl_id, owner_principal_id as first 3 columns.");
                    }
                }
                for (int col = withAcls ? 3 : 0 ; col < cols.length; col++) {
                    names.append(Dictionary.xmlToDb(cols[col])).append(",");
                    set.append("?,");
                }
                // Removes the trailing comma from both lists.
                names.setLength(names.length() - 1);
                set.setLength(set.length() - 1);
                names.append(set).append(")");
                updateQuery = names.toString();
            }

            // Prepared once and reused for every row.
            if (null == insert) insert = dest.prepareStatement(updateQuery, tz);
            String[] vals = row.values();
            ArrayList<String> realVals = new ArrayList<>();
            for (int col = 0; col < cols.length; col++) {
                switch (types[col]) {
                    case 0 :
                        // Type 0 is a text column. A value ending in "{row-...current-id}" or
                        // "next-id}" is bound as an id, and next-id sets current for the rows that
                        // follow. A current-id before any next-id leaves current null and binds NULL.
                        if (null != vals[col] && vals[col].startsWith("{row-")) {
                            if (vals[col].endsWith("current-id}")) {
                                insert.setId(col + 1, current); // Insert current-id
                                realVals.add(String.valueOf(null == current ? null : current.getDatabaseId()));
                                break;
                            } else if (vals[col].endsWith("next-id}")) {
                                insert.setId(col + 1, current = CoreDAL.getNextId()); // Insert next-id
                                realVals.add(String.valueOf(current.getDatabaseId()));
                                break;
                            }
                        }
                        // drop-through
                    case 3 :
                        // Type 3 and text values without an id marker are bound as strings.
                        insert.setString(col + 1, vals[col]);
                        realVals.add(String.valueOf(vals[col]));
                        break;
                    case 2 :
                        // Dates are parsed in the preference timezone before binding.
                        insert.setDate(col + 1, Row.toDate(vals[col], tz));
                        realVals.add(String.valueOf(Row.toDate(vals[col], tz)));
                        break;
                    default :
                        // Any other type code is bound through setLong from the string value.
                        insert.setLong(col + 1, vals[col]);
                        realVals.add(String.valueOf(vals[col]));
                }
            }
            // A log-only copy replaces each '?' left to right with the recorded value, unquoted;
            // extra values log a mismatch and stop substitution.
            String loggingQuery = updateQuery;
            for(String strVal: realVals){
                int idx = loggingQuery.indexOf('?');
                if(idx < 0){
                    logger.info("=====================     Parameter numbers do not match");
                    break;
                }
                StringBuilder sb = new StringBuilder(loggingQuery.substring(0,idx));
                sb.append(strVal+loggingQuery.substring(idx+1,loggingQuery.length()));
                loggingQuery = sb.toString();
            }
            logger.info(loggingQuery);
            insert.addBatch();
            batchSize++;
            totalBatch++;
            // Every dbBatchSize rows the batch is flushed; batchSize resets only after the batch
            // succeeds.
            if (batchSize >= ConfigProperty.dbBatchSize) {
                m_batchPos = totalBatch;
                m_batchTotal = rs.rowCount();
                insert.setDebug(totalBatch + "/" + rs.rowCount());
                try{
                    insert.executeBatch(batchSize);
                    batchSize = 0;
                }catch(Exception e){
                    // Logs the rows of the failing batch before rethrowing.
                    logger.info(rs.toString(totalBatch,batchSize));
                    throw e;
                }
            }
        }
        // Flushes the last partial batch; if the query returned no rows, nothing was prepared and
        // nothing runs.
        if (batchSize > 0) {
            try{
                insert.executeBatch(batchSize);
            }catch(Exception e){
                logger.info(rs.toString(totalBatch,batchSize));
                throw e;
            }
        }
        // Clears progress so readers see no batch in flight.
        m_batchTotal = 0;
        m_batchPos = 0;
    }

    //
    // Health check methods
    //

    public void checkDBPatchVersion(DBConnection conn) throws Exception {}

    public final void verifyDatabase(Row map) throws Exception {
        // DB_NAME from the map overrides the configured name, and DB_DEST overrides both for the
        // URL.
        String dbSrcName = map.contains("DB_NAME") ? map.getString("DB_NAME") : ConfigProperty.dbName;
        String dbName = map.contains("DB_DEST") ? map.getString("DB_DEST") : dbSrcName;
        String dbUrl = TextUtil.replace(ConfigProperty.dbUrl, "{DB_NAME}", dbName);
        // Other tags in the URL are expanded with null connections, so next-id or copy tags cannot
        // be used here; the temporary DB is destroyed after the ping.
        DB db = new DB(formatDetails(null, null, null, dbUrl, map, 0));
        try {
            pingDB(db);
        } finally {
            db.destroy();
        }
    }

    public final void verifyDatabase() throws Exception {
        // Checks the application's "main" database.
        pingDB(Context.getDB("main"));
    }

    /**
     * Connection errors are matched by message text, checked in order: missing database, then host
     * or URL, then login; each match becomes NoSuchItem naming the setting to correct.
     */
    private void pingDB(DB db) throws Exception {
        DBConnection conn = null;
        try {
            try {
                conn = db.getConnection(null);
                conn.init("verifyDB");
            } catch (SQLException e) {
                final Map<String, String> config = ConfigProperty.getPropertyMap();
                logger.info("Unable to connect to " + config.get("DB_HOST") + " through port " + config.get("DB_PORT"));
                logger.error(e.getMessage(), e);
                if(e.getMessage().matches(".*Cannot.open.database.*"+ db.getExternalDBName() +".*") ) {
                    throw new StatusException.Invalid.NoSuchItem("DB_NAME", 0);
                }
                if(e.getMessage().indexOf("Unable to connect.  Invalid URL") > 0){
                    throw new StatusException.Invalid.NoSuchItem("DB_HOST", 0);
                }
                if(e.getMessage().indexOf("URL") > 0){
                    throw new StatusException.Invalid.NoSuchItem("DB_HOST", 0);
                }
                if (e.getMessage().matches(".*Error establishing socket.*Connection refused.*")) {
                    throw new StatusException.Invalid.NoSuchItem("DB_HOST", 0);
                }
                if(e.getMessage().matches(".*Error establishing socket.*Unknown host.*")){
                    throw new StatusException.Invalid.NoSuchItem("DB_HOST", 0);
                }
                if (e.getMessage().indexOf("Login failed for user") > 0 ) {
                	throw new StatusException.Invalid.NoSuchItem("DB_USER", 0);
                }
                // An unmatched message that contains the external database name is not rethrown;
                // control goes on to checkDBPatchVersion with conn still null.
                if (e.getMessage().indexOf(db.getExternalDBName()) < 0) {
                    throw e;
                }
            }
            checkDBPatchVersion(conn);
        } finally {
            // The connection is returned only if one was obtained.
            if (null != conn) db.returnConnection(conn);
        }
    }

    //
    // Helper(s)
    //

    public static String columnToCsvString(Iterator<Row> iterator, String columnName) throws Exception{
        // Values are joined with commas and no trailing separator; an empty iterator gives "" and
        // a null cell is appended as the text "null".
        StringBuilder result = new StringBuilder();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String cell = row.getString(columnName);
            result.append(cell);
            if (iterator.hasNext()) {
                result.append(",");
            }
        }
        return result.toString();
    }

    public static <T> String arrayToCsvString(T[] items, String field) throws StatusException.Invalid {
        if (ArrayUtils.isEmpty(items)) { return ""; }
        // The first element decides how all items are read: as Id database ids or as parsed longs.
        boolean isId = items[0] instanceof Id;
        StringBuilder result = new StringBuilder();
        try {
            long id = 0;
            for (int i = 0; i< items.length; i++) {
                result.append((i == 0)? "" : ',');
                // For ["12","7"] the result is "12,7"; a value such as "x" fails to parse and
                // becomes InvalidType for the given field.
                id = isId? ((Id)items[i]).getDatabaseId() : Long.parseLong(items[i].toString());
                result.append(id);
            }
        } catch (NumberFormatException ex) {
            logger.error(ex);
            throw new StatusException.Invalid.InvalidType(field);
        }
        return result.toString();
    }
}
