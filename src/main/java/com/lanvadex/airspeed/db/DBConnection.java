/*
 * Wraps one JDBC connection taken from a DB and turns an Info.Fields template plus a Row into
 * parameterized SELECT, DELETE, UPDATE and INSERT statements. Each builder writes the SQL text and
 * a parameter index per row column, sends the text through prepareStatement (which merges any
 * Filter and records the statement for toString), then calls setParams to bind values by each
 * field's special kind and type. init sets the connection to autocommit with read-uncommitted
 * isolation; begin switches to manual commit with read-committed, and commit or rollback switch
 * back. The public currentTimestamp field is never assigned here; whatever it holds when a write
 * runs is bound into timestamp columns.
 */
package com.lanvadex.airspeed.db;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.log.ThreadLogger;

import java.sql.Connection;
import java.sql.SQLXML;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBConnection {
    private static final Logger logger = LogManager.getLogger(DBConnection.class);

    /**
     * SimpleDateFormat keeps internal state and is shared by every instance, so init formats with
     * it only while holding its lock.
     */
    private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss");
    /**
     * Formatted form of m_now, refreshed only when the clock has moved more than a second from
     * m_now in either direction.
     */
    public String m_date;
    private long m_now;
    private DB m_db = null;
    /**
     * Set by begin and cleared only at the end of commit or rollback; init reads it to find a
     * connection handed back with an open transaction.
     */
    protected boolean inTransaction;
    private Connection m_con;
    protected boolean allowAutoCommit = false;
    /**
     * Starts as " NEW" until setDBId is called; it appears in log messages and in toString.
     */
    private String m_dbid = " NEW";
    protected long m_lastId = -1;
    private String m_callerInfo;
    /**
     * Last statement built by prepareStatement, cleared by init; only toString reads it.
     */
    private DBStatement m_lastPs;
    public Date currentTimestamp;

    /**
     * Calling init(null) here means the first caller info string ends with the text "null".
     */
    protected DBConnection(DB db) throws Exception {
        m_db = db;
        init(null);
    }

    /**
     * Synchronized together with setDBId so toString and log lines on other threads see the latest
     * id.
     */
    protected synchronized String getDBId() {
        return m_dbid;
    }

    protected synchronized void setDBId(String dbid) {
        m_dbid = dbid;
    }

    /**
     * Any Throwable from the driver is logged at INFO and swallowed, so callers never see a failed
     * close.
     */
    public void close() {
        try {
            m_con.close();
        } catch (Throwable e) {
            ThreadLogger.log(Level.INFO, logger, "Exception caught in DBConnection.close(), spid=" + getDBId(), e);
        }
    }

    /**
     * Called again each time the object is reused; it replaces m_con with a fresh JDBC connection
     * from m_db and refreshes the caller info.
     */
    public void init(String callerInfo) throws Exception {
        // An open transaction means the previous user never called commit or rollback, so the old
        // connection is closed rather than carried over.
        if (inTransaction) {
            ThreadLogger.log(Level.ERROR, logger, "Transaction not closed before repooling!");
            close();
        }

        synchronized(this) {
            long now = System.currentTimeMillis();
            // m_now starts at 0, so the first call always formats. Example: m_now=10000 and
            // now=10800 keeps the old m_date; now=11200 replaces it. The second test also
            // refreshes after the clock moves back more than a second.
            if (now - m_now > 1000 || m_now - now > 1000) {
                m_now = now;
                synchronized (LOG_DATE_FORMAT) {
                    m_date = LOG_DATE_FORMAT.format(new Date(m_now));
                }
            }

            // Builds " [date] threadName callerInfo", which toString prints after the db id.
            m_callerInfo = new StringBuilder()
                    .append(" [").append(m_date).append("] ")
                    .append(Thread.currentThread().getName()).append(" ")
                    .append(callerInfo)
                    .toString();
            m_lastPs = null;
        }

        long start = System.currentTimeMillis();
        // The time to get the JDBC connection is measured apart from the total, so a slow log can
        // show whether the pool or the setup queries were slow.
        m_con = m_db.getJDBCConnection();
        long jdbcConnectionAcquisition = System.currentTimeMillis() - start;


        // Outside a transaction every statement commits on its own and reads uncommitted data;
        // begin and commit/rollback switch between this state and the transaction state.
        m_con.setAutoCommit(true);
        m_con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

        // Runs only after autocommit and isolation are set, so connection setup queries run in
        // autocommit, read-uncommitted mode.
        DB.getUtilityQueries().initConnection(this);
        long elapsed = System.currentTimeMillis() - start;

        // With debug on, every creation is logged; otherwise only a creation over 5000 ms logs a
        // warning. Example: elapsed=6200 prints "6.2 seconds".
        if (logger.isDebugEnabled()) {
            ThreadLogger.log(Level.DEBUG, logger, "Created new connection " + getDBId() + " for " + m_db.getDBName() + " in " + (elapsed / 1000.) + " seconds, jdbc acquisition=" + jdbcConnectionAcquisition);
        } else if (elapsed > 5000) { 
            ThreadLogger.log(Level.WARN, logger, "Create new connection was slow " + getDBId() + " for " + m_db.getDBName() + " in " + (elapsed / 1000.) + " seconds, jdbc acquisition=" + jdbcConnectionAcquisition);
        }
    }

    public void begin() throws Exception {
        // The flag is raised before the calls that can throw, so a failed begin still leaves
        // inTransaction true and the next init closes this connection.
        inTransaction = true;
        DB.getUtilityQueries().setIsolationLevel(this, true);
        m_con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        m_con.setAutoCommit(false);
    }

    public void commit() throws Exception {
        // Commits before turning autocommit back on. inTransaction is cleared last, so an
        // exception on any step leaves the flag set for init to catch.
        m_con.commit();
        m_con.setAutoCommit(true);
        DB.getUtilityQueries().setIsolationLevel(this, false);
        m_con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        inTransaction = false;
    }

    public void rollback() throws Exception {
        // Mirrors commit: undoes the work, then restores autocommit and read-uncommitted
        // isolation, clearing inTransaction only if every step succeeds.
        m_con.rollback();
        m_con.setAutoCommit(true);
        DB.getUtilityQueries().setIsolationLevel(this, false);
        m_con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        inTransaction = false;
    }

    public void setAllowAutoCommit(boolean allow) {
        allowAutoCommit = allow;
    }

    /**
     * The short overloads all delegate with no Filter, useTs true and no Row; they differ only in
     * passing lang, counter and statement name.
     */
    public DBStatement prepareStatement(
            String sql,
            TimeZone tz,
            DBStatsCollector counter) throws Exception {
        return prepareStatement(sql, tz, null, true, null, null, counter, null);
    }

    public DBStatement prepareStatement(
            String sql,
            TimeZone tz) throws Exception {
        return prepareStatement(sql, tz, null, true, null, null, null, null);
    }

    public DBStatement prepareStatement(
            String sql,
            TimeZone tz,
            String lang,
            DBStatsCollector counter) throws Exception {
        return prepareStatement(sql, tz, null, true, null, lang, counter, null);
    }

    public DBStatement prepareStatement(
            String sql,
            TimeZone tz,
            String lang,
            DBStatsCollector counter,
            String name) throws Exception {
        return prepareStatement(sql, tz, null, true, null, lang, counter, name);
    }

    public DBStatement prepareStatement(
            String baseSql,
            TimeZone tz,
            Filter filter,
            boolean useTs,
            Row row,
            String lang,
            DBStatsCollector counter,
            String name) throws Exception {

        String sql = baseSql;
        // With no placeholder in the text the whole filter SQL is appended to the end. Otherwise
        // both placeholders, with their surrounding spaces, go to TextUtil.replace with the
        // filter's WHERE and ORDER BY parts.
        if (null != filter) {
            if (sql.indexOf(" {where_sql} ") == -1 && sql.indexOf(" {order_by_sql} ") == -1) {
                sql += filter.getSQL();
            } else {
                sql = TextUtil.replace(sql, " {where_sql} ", filter.getWhereSQL());
                sql = TextUtil.replace(sql, " {order_by_sql} ", filter.getOrderBySQL());
            }
        }
        // Kept in m_lastPs so toString can show the statement this connection last prepared.
        m_lastPs = createDBStatement(sql, counter, name);
        m_lastPs.reinit(tz, filter, useTs, row, lang);

        return m_lastPs;
    }

    private DBStatement createDBStatement(String sql, DBStatsCollector counter, String name) throws Exception {
        // The JDBC statement is prepared from the text returned by convert, while DBStatement is
        // given the unconverted text.
        String dbSQL = DB.getUtilityQueries().convert(sql);
        return new DBStatement(this, m_con.prepareStatement(dbSQL), sql, sql, counter, name);
    }

    /**
     * Builds "SELECT cols FROM table WHERE ..." from the template. Example: id KEY, name NORMAL,
     * del DISABLED, and a row holding only id gives "SELECT id,name,del FROM t WHERE id=? AND del
     * IS NULL ".
     */
    public Rows fetch(
            Info.Fields template,
            Dictionary.FieldEnums extra, 
            Row row, 
            TimeZone tz, 
            String lang,
            DBStatsCollector counter) throws Exception {

        StringBuilder select = new StringBuilder();
        select.append("SELECT ");

        StringBuilder where = new StringBuilder();
        where.append(" WHERE ");

        List params = new LinkedList();
        // Becomes true only when the row holds at least one KEY field, which is required before
        // any SQL runs.
        boolean keys = false;

        Info.Field field;
        for (Object value : template.fields.values()) {
            field = (Info.Field) value;
            // HIDDEN fields are never selected, but they still pass through the WHERE
            // switch.
            if (field.special != Info.Field.HIDDEN) {
                select.append(field.dbName).append(',');
            }
            switch (field.special) {
                case Info.Field.KEY:
                case Info.Field.SUBKEY:
                    if (row.contains(field.name)) {
                        where.append(field.dbName).append("=? AND ");
                        // Only a KEY match counts as having a key. A SUBKEY match alone
                        // still ends in a Missing error.
                        keys |= Info.Field.KEY == field.special;
                        // Parameters are recorded in the order the WHERE conditions are written,
                        // so position i+1 in the array matches the i-th "?".
                        params.add(field);
                    }
                    break;
                case Info.Field.DISABLED:
                    // DISABLED always adds a NULL test. An absent or false value means the column
                    // must be NULL.
                    if (row.contains(field.name) && row.getBoolean(field.name)) {
                        where.append(field.dbName).append(" IS NOT NULL AND ");
                    } else {
                        where.append(field.dbName).append(" IS NULL AND ");
                    }
                    break;
            }
        }
        if (!keys) {
            throw new StatusException.Invalid.Missing(template.primaryKey.name, template.primaryKey.type);
        }

        select.setLength(select.length() - 1); // remove last ,
        where.setLength(where.length() - 4); // remove last AND
        select.append(" FROM ").append(template.table);
        select.append(where);

        DBStatement ps = prepareStatement(select.toString(), tz, lang, counter, "fetch " + row.getClass().getName());
        // A null index array binds each field at its array position plus one; params holds only
        // KEY and SUBKEY fields, which matches the placeholders written above.
        setParams(ps, (Info.Field[]) params.toArray(new Info.Field[0]), null, row, 0, false, tz);
        return ps.getRows();
    }

    /**
     * Deletes using only the row's KEY and SUBKEY columns as WHERE conditions, numbered 1, 2, ...
     * in column order; the other columns are ignored.
     */
    public int delete(Info.Fields template, Row row, TimeZone tz, DBStatsCollector counter) throws Exception {
        Info.Field field;
        StringBuilder delete = new StringBuilder();
        delete.append("DELETE FROM ").append(template.table).append(" WHERE ");

        String[] cols = row.columns();
        Info.Field[] fields = new Info.Field[cols.length];
        int[] index = new int[cols.length];
        int setCount = 0;
        int whereCount = 0;
        boolean keys = false;
        for (int i = 0; i < cols.length; i++) {
            fields[i] = field = template.fields.get(cols[i]);
            switch (field.special) {
                case Info.Field.KEY:
                    keys = true;
                // KEY falls through into SUBKEY on purpose, so primary-key columns and other
                // key columns both become WHERE conditions. Only a KEY column sets keys.
                case Info.Field.SUBKEY:
                    whereCount++;
                    index[i] = whereCount;
                    delete.append(field.dbName).append("=? AND ");
                    break;
                default:
                    break;
            }
        }
        if (!keys) {
            throw new StatusException.Invalid.Missing(template.primaryKey.name, Row.ID);
        }

        // Cuts the trailing " AND " (five characters), leaving the clause ending in "=?".
        delete.setLength(delete.length() - 5); // remove last AND

        DBStatement ps = prepareStatement(delete.toString(), null, null, counter, "delete " + row.getClass().getName());
        // keysOnly is true and setCount is 0, so each key binds at its WHERE number; the count of
        // deleted rows comes from executeUpdates.
        setParams(ps, fields, index, row, setCount, true, tz);
        return ps.executeUpdates();
    }

    /**
     * SET columns and WHERE key columns are numbered separately, then keys are shifted past the
     * SET count in setParams. Example: name NORMAL, id KEY, and a modified column give "UPDATE t
     * SET name=?,mod=? WHERE id=?" with name at 1, modified at 2, and id at 1+2=3.
     */
    public void update(Info.Fields template, Row row, TimeZone tz, DBStatsCollector counter) throws Exception {
        Info.Field field;
        StringBuilder set = new StringBuilder();
        set.append("UPDATE ").append(template.table).append(" SET ");

        StringBuilder where = new StringBuilder();
        where.append(" WHERE ");

        String[] cols = row.columns();
        Info.Field[] fields = new Info.Field[cols.length];
        int[] index = new int[cols.length];
        int setCount = 0;
        int whereCount = 0;
        boolean keys = false;
        int modifiedIdx = 0;
        for (int i = 0; i < cols.length; i++) {
            fields[i] = field = template.fields.get(cols[i]);
            switch (field.special) {
                case Info.Field.NORMAL:
                case Info.Field.DISABLED:
                case Info.Field.HIDDEN:
                    setCount++;
                    index[i] = setCount;
                    set.append(field.dbName).append("=?,");
                    break;
                case Info.Field.KEY:
                    keys = true;
                // KEY falls through into SUBKEY on purpose. Key columns are numbered separately
                // from SET columns, and setParams later shifts them by setCount.
                case Info.Field.SUBKEY:
                    whereCount++;
                    index[i] = whereCount;
                    where.append(field.dbName).append("=? AND ");
                    break;
                default:
                    break;
            }
        }
        if (!keys) {
            throw new StatusException.Invalid.Missing(template.primaryKey.name, Row.ID);
        }
        // The modified column is added after the row's SET columns, so its index is one past the
        // last of them, and setCount grows before setParams uses it to shift the keys.
        if (null != template.modified) {
            setCount++;
            modifiedIdx = setCount;
            set.append(template.modified.dbName).append("=?,");
        }

        set.setLength(set.length() - 1); // remove last ,
        where.setLength(where.length() - 5); // remove last AND
        set.append(where);

        // With no column to set and no modified column, no UPDATE runs; a SELECT of the primary
        // key with the same WHERE clause runs instead, binding only the keys.
        if (setCount <= 0) { // nothing to update
            StringBuilder select = new StringBuilder();
            select.append("SELECT ").append(template.primaryKey.dbName).append(" FROM ").append(template.table).append(where);
            DBStatement ps = prepareStatement(select.toString(), tz, counter);
            setParams(ps, fields, index, row, setCount, true, tz);
            ps.getRow();
            return;
        }

        DBStatement ps = prepareStatement(set.toString(), tz, null, true, row, null, counter, "update " + row.getClass().getName());
        setParams(ps, fields, index, row, setCount, false, tz);
        // modifiedIdx stays 0 when the template has no modified column, and 0 is never a valid
        // JDBC index.
        if (0 != modifiedIdx) {
            ps.setDate(modifiedIdx, currentTimestamp);
        }
        ps.executeUpdate();
    }

    /**
     * Writes every row column except MODIFIED and CREATED, then appends modified and created
     * columns bound to currentTimestamp. Example: a row with id and name gives "INSERT INTO t
     * (id,name,mod,cre) VALUES (?,?,?,?)", with mod at 3 and cre at 4.
     */
    public void insert(Info.Fields template, Row row, TimeZone tz, DBStatsCollector counter) throws Exception {
        Info.Field field;
        StringBuilder names = new StringBuilder();
        names.append("INSERT INTO ").append(template.table).append(" (");
        StringBuilder set = new StringBuilder();
        set.append(") VALUES (");

        // generate new primary key if the row has none
        if (null != template.primaryKey && !row.contains(template.primaryKey.name)) {
            // Runs before row.columns() is read, so the new id is part of the column list and is
            // inserted.
            row.set(template.primaryKey.name, CoreDAL.getNextId());
        }

        String[] cols = row.columns();
        Info.Field[] fields = new Info.Field[cols.length];
        int[] index = new int[cols.length];
        int setCount = 0;
        int modifiedIdx = 0;
        int createdIdx = 0;
        for (int i = 0; i < cols.length; i++) {
            fields[i] = field = template.fields.get(cols[i]);
            // CREATED and MODIFIED fields are left out of the INSERT. Their index stays 0, and
            // setParams skips them through its default branch.
            if (field.special != Info.Field.MODIFIED && field.special != Info.Field.CREATED) {
                setCount++;
                index[i] = setCount;
                names.append(field.dbName).append(",");
                set.append("?,");
            }
        }

        // An empty column list throws one Invalid that holds a Missing entry for every template
        // field, not only for the key.
        if (setCount <= 0) {
            Iterator fieldIterator = template.fields.values().iterator();
            List es = new LinkedList();
            while (fieldIterator.hasNext()) {
                field = (Info.Field) fieldIterator.next();
                es.add(new StatusException.Invalid.Missing(field.name, field.type));
            }
            throw new StatusException.Invalid(es);
        }
        if (null != template.modified) {
            setCount++;
            modifiedIdx = setCount;
            names.append(template.modified.dbName).append(",");
            set.append("?,");
        }
        if (null != template.created) {
            setCount++;
            createdIdx = setCount;
            names.append(template.created.dbName).append(",");
            set.append("?,");
        }

        names.setLength(names.length() - 1); // remove last ,
        set.setLength(set.length() - 1); // remove last ,
        names.append(set).append(")");

        DBStatement ps = prepareStatement(names.toString(), tz, null, true, row, null, counter, "insert " + row.getClass().getName());
        // setCount 0 is passed so KEY fields keep their own column index; the INSERT has no
        // separate WHERE numbering to shift past.
        setParams(ps, fields, index, row, 0, false, tz);
        if (0 != modifiedIdx) {
            ps.setDate(modifiedIdx, currentTimestamp);
        }
        if (0 != createdIdx) {
            ps.setDate(createdIdx, currentTimestamp);
        }
        ps.executeUpdate();
    }

    /**
     * Stores each extra field found in the row, or required by extra, through the field enum's
     * update and insert statements. Both statements take the value at 1, the row's primary key at
     * 2 and the field id at 3.
     */
    public void insertOrUpdateExtra(Info.Fields template, Dictionary.FieldEnums extra, Row row, TimeZone tz, DBStatsCollector counter) throws Exception {
        if (null != extra) {
            // handle extra fields
            Dictionary.FieldEnum fieldEnum = Dictionary.getFieldEnum();
            String insertStmt = fieldEnum.getInsert();
            String updateStmt = fieldEnum.getUpdate();

            for (Iterator i = extra.iterator(); i.hasNext();) {
                final String field = (String) i.next();
                if (row.contains(field) || extra.isRequired(field)) {
                    long field_id = fieldEnum.getFieldId(field);

                    // Try Update first
                    // if the update reports missing or no data, do insert
                    try {
                        // The update runs first. An insert is tried only when the update throws
                        // Missing or NoData; any other exception propagates and stops the loop.
                        DBStatement ps = prepareStatement(updateStmt, tz, null, true, row, null, counter, "update " + row.getClass().getName());
                        ps.setString(1, row.getString(field));
                        ps.setId(2, row.getId(template.primaryKey.name));
                        ps.setLong(3, field_id);
                        ps.executeUpdate();
                    } catch (Exception e) {
                        if (!(e instanceof StatusException.Invalid.Missing || e instanceof StatusException.NoData)) {
                            throw e;
                        }

                        DBStatement ps = prepareStatement(insertStmt, tz, null, true, row, null, counter, "insert " + row.getClass().getName());
                        ps.setString(1, row.getString(field));
                        ps.setId(2, row.getId(template.primaryKey.name));
                        ps.setLong(3, field_id);
                        ps.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * Binds row values into ps using each field's index; KEY and SUBKEY indexes are moved up by
     * setCount so they land after the SET placeholders.
     */
    private void setParams(DBStatement ps,
            Info.Field[] fields,
            int[] index,
            Row row,
            int setCount,
            boolean keysOnly,
            TimeZone tz) throws Exception {

        Info.Field field;
        for (int i = 0; i < fields.length; i++) {
            int idx;
            field = fields[i];
            idx = (index != null) ? index[i] : i + 1;

            // With keysOnly set, only KEY and SUBKEY fields are bound. A null index falls
            // back to the position in the array plus one.
            if (keysOnly && field.special != Info.Field.KEY && field.special != Info.Field.SUBKEY) {
                continue;
            }

            // NORMAL and HIDDEN bind at their own index, keys at the shifted index, DISABLED
            // through its own timestamp rule, and every other special kind is skipped.
            switch (field.special) {
                case Info.Field.NORMAL:
                case Info.Field.HIDDEN:
                    break;
                case Info.Field.KEY:
                case Info.Field.SUBKEY:
                    idx += setCount;
                    break;
                case Info.Field.DISABLED:
                    // DISABLED binds the current timestamp when the row's flag is true and SQL
                    // NULL otherwise. It skips the type switch below.
                    ps.setDate(idx, row.getBoolean(field.name) ? currentTimestamp : null);
                    continue;
                default:
                    continue;
            }
            switch (field.type) {
                case Row.STRING:
                    ps.setString(idx, row.getString(field.name));
                    break;
                case Row.LONG:
                    if (row.isNull(field.name)) {
                        ps.setNull(idx, Types.INTEGER);
                    } else {
                        ps.setLong(idx, row.getLong(field.name));
                    }
                    break;
                case Row.DATE:
                    if (row.isNull(field.name)) {
                        ps.setNull(idx, Types.INTEGER);
                    } else {
                        ps.setDate(idx, row.getDate(field.name, tz));
                    }
                    break;
                case Row.CHAR:
                    if (row.isNull(field.name)) {
                        ps.setNull(idx, Types.CHAR);
                    } else {
                        // CHAR holds a single character stored as its numeric code, so the long
                        // is narrowed to a char before binding.
                        ps.setString(idx, String.valueOf((char) row.getLong(field.name)));
                    }
                    break;
                case Row.ID:
                    ps.setId(idx, row.getId(field.name));
                    break;
                case Row.XML: {
                    // The XML value is wrapped in an SQLXML created from this same connection
                    // before binding.
                    SQLXML sqlxml = m_con.createSQLXML();
                    sqlxml.setString(row.getString(field.name));
                    ps.setSQLXml(idx, sqlxml);
                    break;
                }
                case Row.SENSITIVESTRING: {
                    // Sensitive strings go through their own DBStatement setter rather than
                    // setString.
                    ps.setSensitiveString(idx, row.getString(field.name));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public synchronized String toString() {
        // Synchronized so the id, caller info and last statement printed all come from the same
        // moment, each on its own line.
        return new StringBuilder().append('\n').append(getDBId()).append(m_callerInfo).append('\n').append(m_lastPs).append('\n').toString();
    }
}
