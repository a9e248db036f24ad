package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.FieldManager;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.servlet.ui.LocalizedTelephonyMessages;
import com.lanvadex.airspeed.util.TextUtil;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public final class DBRows extends Rows {

    private static final Logger logger = LogManager.getLogger(DBRows.class);

    public enum ResultType {LIST, COUNT, EXISTS}

    // This is our scrollable cursor like object.  Next returns Rows, but this
    // class needs to have DB-specific information, such as DB ENUM and data value getters.

    private class DBRow extends Row {

        /**
         * One string per column, in the same order as m_dictNames and m_dict.m_types.
         */
        private final String[] m_strings;

        private DBRow(int columns) {
            m_strings = new String[columns];
        }

        private int getIndex(String field) {
            for (int i = 0; i < m_dictNames.length; i++) {
                if (field.equals(m_dictNames[i])) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public boolean contains(String field) {
            return getIndex(field) >= 0;
        }

        @Override
        public int getType(String field) throws StatusException.Invalid {
            int i = getIndex(field);
            if (i >= 0) {
                // Types come from the dictionary shared by all rows of this result, so every row
                // reports the same types.
                return m_dict.m_types[i];
            }
            throw new StatusException.Invalid.Missing(field, 5);
        }

        @Override
        public String getString(String field) throws StatusException.Invalid {
            int i = getIndex(field);
            if (i >= 0) {
                return m_strings[i];
            }
            // getType throws Missing here itself, since the index was already found to be absent.
            throw new StatusException.Invalid.Missing(field, getType(field));
        }

        @Override
        public void remove(String field) throws StatusException.Invalid {
            throw new RuntimeException("You cannot update a DBRow.");
        }

        /**
         * Only existing columns can be overwritten; an unknown name throws instead of adding a
         * column.
         */
        @Override
        public Row set(String field, String value) {
            int i = getIndex(field);
            if (i >= 0) {
                m_strings[i] = value;
                return this;
            }

            throw new RuntimeException("You cannot update a DBRow.");
        }

        @Override
        public int[] types() {
            return m_dict.m_types;
        }

        @Override
        public String[] columns() {
            return m_dictNames;
        }

        @Override
        public String[] values() throws StatusException.Invalid {
            // Returns the row's own array, so changes by the caller alter this row.
            return m_strings;
        }
    }

    private DBStatement m_dbs;
    private final String m_columnKey;
    private final TimeZone m_tz;
    private final String m_lang;
    private ResultSet m_rs;
    private Dictionary m_dict;
    private String[] m_dictNames;

    private boolean m_queryExecuted = false;
    private boolean m_closed = false;

    private List<Row> m_rows;

    private int m_rowCount = 10000000;
    private int m_totalRows = 0;

    private DBStatsCollector m_dbStatsCollector;

    protected DBRows(DBStatement dbs, String colKey, TimeZone tz, String lang, DBStatsCollector dbStatsCollector) {
        m_dbs = dbs;
        m_columnKey = colKey;
        m_tz = tz;
        m_lang = lang;
        m_dbStatsCollector = dbStatsCollector;

        m_MaxRows = ConfigProperty.dbMaxRows;
    }

    private void populate() throws java.lang.Exception {
        // Rows are read once; later iterator() and rowCount() calls reuse the cached list. Mixing
        // this with direct next() calls loses the rows already consumed.
        if (null == m_rows) {
            m_rows = new LinkedList<>();

            try {
                Row r;
                // The limit is never below ConfigProperty.dbMaxRows even if m_MaxRows was lowered.
                int dbMaxRows = Math.max(m_MaxRows, ConfigProperty.dbMaxRows);
                int n;
                for (n = 0; n < dbMaxRows && (r = next()) != null; n++) {
                    m_rows.add(r);
                }
                // One more next() call tells "exactly the limit" apart from "more than the limit";
                // only the latter throws OperationSizeError.
                if (n == dbMaxRows && next() != null) {
                    logger.warn("DBRows.populate: too many rows - reached " + dbMaxRows);
                    throw new StatusException.OperationSizeError(dbMaxRows);
                }
            } catch (Exception e) {
                logger.error("Exception caught in DBRows.populate(), e=" + e);
                throw e;
            } finally {
                // The statement is closed on success and failure alike, so the cached list is the
                // only way to reread the rows.
                close();
            }
        }
    }

    @Override
    public Iterator<Row> iterator() throws java.lang.Exception {
        populate();

        return m_rows.iterator();
    }

    @Override
    public int rowCount() throws java.lang.Exception {
        populate();

        return m_rows.size();
    }

    /**
     * Because this returns values derrived from the DB result set
     * we cannot easily determine this.  We could make the assumption
     * that if the rs returned a non-null result set and a .next() works
     * that there is another row.  However there are many extended JDBC
     * error conditions that make that assumption not always true.
     * <p/>
     * So, for now, I am caching all the calls to .next() so the client
     * can iterate over a set multiple times and this method will only
     * return true if it has never been called.
     */
    public boolean hasNext() {
        // True only before the query has run, not a per-row look-ahead.
        return !m_queryExecuted;
    }

    /**
     * This is a convenience method that will return us the next row
     * in the result set.  We cannot read cached stuff because if there
     * are 1 billion records we do not want to read all that data at
     * once.  Rows should be able to move forward to the very end or use
     * this method to use pull type values.  Eventually this should be
     * usable as a way to do push type updates but .. don't hold me to
     * that.
     * <p/>
     * Once this returns null, it is assumed the data is non-recoverable.
     * If you iterator requires this rather than fetching the data synchro-
     * nously then we have to add in state to recover with this method; for
     * now, don't use both synchronous and asynchronous methods together.
     */
    @Override
    public Row next() throws java.lang.Exception {
        try {
            if (m_closed) {
                logger.warn("DBRows.next(), attempting call on closed DBRows.");
                throw new IllegalStateException();
            }

            // The statement executes lazily on the first call, so constructing DBRows runs no
            // query.
            if (null == m_rs) {
                m_rs = m_dbs.getRS();

                // Once we get the resultSet, set this to true.
                m_queryExecuted = true;

                // Column names and SQL types come from the first result set; names set earlier
                // through setColumnNames are kept and override the dictionary names.
                m_dict = Dictionary.get(m_columnKey, m_rs, m_dbs.m_useEnums);
                if (null == m_dictNames) {
                    m_dictNames = m_dict.m_names;
                }
                if (null != m_dbs.m_filter) {
                    // Skips the filter's start offset by advancing the cursor without reading; a
                    // start of 0 or less skips nothing.
                    for (int i = m_dbs.m_filter.getStart(); i > 0; i--) {
                        m_rs.next();
                    }
                    m_rowCount = m_dbs.m_filter.getRows();
                }
            }
            // The decrement only runs when m_rs.next() succeeds, so a filter row limit of 0
            // returns no rows; without a filter the initial 10000000 acts as the cap.
            if (m_rs.next() && m_rowCount-- > 0) {
                DBRow row = new DBRow(m_dict.m_cols);
                // Cache off the current row data, stored in the DBRow class
                String string;
                long lv;  // to hold long values - for int, bigInt and enums
                TimeZone myTz;
                Date t; // to hold timestamp values
                String sv;
                Dictionary.DBEnum dbenum;
                int v;
                for (int j = 0; j < m_dict.m_cols; j++) {

                    switch (m_dict.m_sqlTypes[j]) {
                        case java.sql.Types.VARCHAR:
                        case java.sql.Types.LONGVARCHAR:
                            string = m_rs.getString(j + 1); // JDBC offset!!
                            if (null != string) {
                                // Correctly handle localization issues...
                                int len = string.length();
                                int end;
                                // A value wrapped in braces, such as "{key}", is a message key;
                                // the closing brace must be the first '}' and the last character,
                                // and localization happens only when a language was given.
                                if (len > 2
                                        && '{' == string.charAt(0)
                                        && null != m_lang
                                        && (end = string.indexOf('}')) > 0
                                        && end == len - 1) {
                                    string = localize(string);
                                }
                                else if (len > 2
                                        && '[' == string.charAt(0)
                                        && null != m_lang
                                        && (end = string.indexOf(']')) > 0
                                        && end == len - 1
                                        && string.contains(":")) {
                                    logger.info("Doing special localization for:" + string);
                                    // With language "none" the substring covers the whole string,
                                    // so the value is kept unchanged.
                                    string = "none".equals(m_lang)
                                            ? string.substring(0, len)
                                            : LocalizedTelephonyMessages.fetchMessage(m_lang, string);
                                    if (string.startsWith("{") && string.endsWith("}")) {
                                        string = localize(string);
                                    }
                                }
                                else if (null != ConfigProperty.remapSource && string.indexOf(ConfigProperty.remapSource) >= 0) {
                                    string = string.replaceAll(ConfigProperty.remapSource, ConfigProperty.remapDest);
                                }
                            }
                            row.m_strings[j] = string;
                            break;

                        case java.sql.Types.CHAR:
                            sv = m_rs.getString(j + 1); // JDBC offset!!
                            if (null == sv) {
                                row.m_strings[j] = null;
                            } else {          // If useEnums, convert single character to an enum string...
                                v = sv.charAt(0);
                                dbenum = m_dict.m_enums[j];
                                // The first character's code point is range-checked the same way
                                // as integer enums, so a CHAR column can map onto an enum string.
                                if (null != dbenum && v >= dbenum.min && v <= dbenum.max) {
                                    row.m_strings[j] = dbenum.values[v - dbenum.min];
                                } else {
                                    row.m_strings[j] = sv;
                                }
                            }
                            break;

                        case java.sql.Types.TIMESTAMP:
                        case java.sql.Types.TIME:
                        case java.sql.Types.DATE:
                            t = m_rs.getTimestamp(j + 1, DB.CAL); // JDBC offset
                            if (null != t) {
                                // NEVER use the local time zone for dates up to 1950, use UTC instead.
                                myTz = (1900 + t.getYear() > 1950) ? m_tz : DB.UTC;
                                row.m_strings[j] = Row.toISO8601(t.getTime(), myTz, m_dbs.m_useTs);
                            } else {
                                row.m_strings[j] = null;
                            }
                            break;

                        case java.sql.Types.SQLXML:
                            row.m_strings[j] = getSQLXml(m_rs, j + 1);
                            break;

                        case java.sql.Types.CLOB:
                            row.m_strings[j] = getClob(m_rs, j + 1);
                            break;

                        default:  // handles java.sql.Types.INTEGER and java.sql.Types.BIGINT
                            // If useEnums, then convert the int/bigint to an enum string...
                            lv = m_rs.getLong(j + 1); // JDBC offset
                            dbenum = m_dict.m_enums[j];
                            // With enums on, a column named "field-id" is resolved through
                            // FieldManager instead of the dictionary enum range.
                            if (m_dbs.m_useEnums && m_dictNames[j].equals("field-id")) {
                                row.m_strings[j] = FieldManager.getName(lv);
                            } else if (null != dbenum && lv >= dbenum.min && lv <= dbenum.max) {
                                // Enum values are indexed from dbenum.min; with min 1 and a value
                                // of 3, values[2] is used. Values outside min..max fall through to
                                // the plain number.
                                row.m_strings[j] = dbenum.values[(int) (lv - dbenum.min)];
                            } else {
                                row.m_strings[j] = String.valueOf(lv); // Just return the string value
                            }
                            break;
                    }
                    // Scroogy JDBC, you very bad, this needs to be fixed, almost never worked...
                    if (m_rs.wasNull()) {
                        row.m_strings[j] = null; // DO NOT RETURN "<null>" AS A VALUE!!!
                    }
                }
                m_totalRows++; // Keep track of rows returned
                return row;
            }

            // Warnings are read only after the last row, when m_totalRows holds the full count for
            // this result set.
            if (ConfigProperty.dbStatsIO) { // Some small analysis...
                // report any warnings we have got
                final SQLWarning firstWarning = m_rs.getWarnings();
                int start, end;
                for (SQLWarning w = firstWarning; null != w; w = w.getNextWarning()) {
                    String warn = w.getMessage();
                    start = warn.indexOf("logical reads");
                    // end is searched from start, so when "logical reads" is missing start is -1
                    // and the start > 0 test leaves reads at 0.
                    end = warn.indexOf(',', start);
                    int reads = 0;
                    if (start > 0 && end > 0) {
                        reads = Integer.parseInt(
                                warn.substring(start + "logical reads,".length(), end));
                    }
                    // We don't want too many SQLWarnings to be logged, so only print out a warning
                    // when a query for a table has > 15 logical reads per row plus a margin
                    // of 100, for example, with 10 returned rows, the max number of logical reads
                    // we would allow is 100 + 10*15 = 250.
                    if ((m_totalRows * 15 + 100) < reads) {
                        logger.warn("OPTIMIZE ME: " + m_dbs + "\n  "
                                + reads + " reads for " + m_totalRows + " rows on "
                                + warn.substring(warn.lastIndexOf(']') + 1));
                    }
                    if (m_dbStatsCollector != null) {
                        m_dbStatsCollector.incrReadCount(reads);
                        m_dbStatsCollector.incrRowCount(m_totalRows);
                    }
                }
            }

            // Reaching the end closes the statement, so any later call to next() throws
            // IllegalStateException.
            close();

            return null;
        } catch (NullPointerException e) {
            m_dbs.kill();
            throw e;
        }
    }

    public String localize(String string) throws java.lang.Exception {
        int len = string.length();
        int end = string.indexOf('}');
        Object o = "none".equals(m_lang)
                ? string.substring(0, len)
                : LocalizedMessages.getMessage(m_lang, string.substring(1, end), false);
        // A non-String message is taken to be a JDOM Element and serialized; when the lookup
        // yields null the original string is returned.
        String xlat = (o instanceof String) ? (String) o : TextUtil.elementToString((Element) o);
        if (null != xlat) {
            string = xlat;
        }

        // valid values are incoming string returned - if no match
        // or outgoing localized string, if a match found...

        return string;
    }

    /**
     * This is to handle problems with a thrown exception while this class
     * is iterating over result sets.  If this exception is thrown, we still
     * have to cleanup states of all the objects.
     */
    @Override
    public void cleanup() {
        close();
    }

    /**
     * Private method that closes our result set and
     * PreparedStatement object.
     */
    private void close() {
        // If we don't guard against an unexpected flow of this
        // method then a second call will NPE.
        if (!m_closed) {

            m_closed = true;

            try {
                if (null != m_dbs) { // sometimes we don't use the object.
                    m_dbs.close(); // close result
                }
            } catch (SQLException e1) {
                logger.info("SQLException caught in DBRows.close() closing Statement, sqle=" + e1);
            } finally {
                // Cleared even when closing fails, so the statement and result set are never used
                // again.
                m_dbs = null;
                m_rs = null;
            }
        }
    }

    private String getSQLXml(ResultSet m_rs, int col) throws SQLException {

        SQLXML sqlxml = m_rs.getSQLXML(col);
        if (null == sqlxml) {
            return null;
        }
        return sqlxml.getString();

    }

    private String getClob(ResultSet m_rs, int col) throws SQLException {
        Reader bodyReader = m_rs.getCharacterStream(col);
        String val;
        if (null != bodyReader) {
            StringBuilder buff;
            int c;
            try {
                buff = new StringBuilder();

                // Reads one character at a time until the reader returns -1; an empty CLOB yields
                // "", a null stream yields null.
                while ((c = bodyReader.read()) > -1) {
                    buff.append((char) c);
                }

                val = buff.toString();
            } catch (IOException e) {
                logger.error("Exception thrown", e);
                // The IOException is logged and rethrown as SQLException carrying the 1-based
                // column index.
                throw new SQLException("IOException while retrieving CLOB in column: " + col);
            }
        } else {
            val = null;
        }
        return val;
    }

    /**
     * Must be called before the first next() to take effect, since the dictionary names are used
     * only if none are set.
     */
    public void setColumnNames(String[] names) {
        m_dictNames = names;
    }

}
