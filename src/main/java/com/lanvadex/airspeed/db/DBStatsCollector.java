package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.StatusException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Collects stats in the DB, XSLT and other areas of the system for counting purposes (e.g. limiting row updates)
 * and for performance tracking.
 */
public class DBStatsCollector {
    private static final Logger logger = LogManager.getLogger(DBStatsCollector.class);

    private long m_dBQueryTime = 0;
    private long m_xslTransformTime = 0;
    private long m_rowUpdateCount = 0;
    private long m_totalRowUpdateCount = 0;
    private long m_rowUpdateLimit;
    private long m_readCount = 0;
    private long m_rowCount = 0;
    private boolean m_inTrans = false;
    private boolean m_autoCommit = true;
    private boolean m_allowUnlimitedUpdates = false;

    /**
     * Sets the update limit on the transaction.  An error is raised
     * if more than this many updates occur.
     * @param limit Max updates per transaction
     */
    public DBStatsCollector(long limit) {
        m_rowUpdateLimit = limit;
    }

    /**
     * Adds rows to the update counter.  An error is raised if rows
     * exceeds the rowUpdateLimit.
     * @param rows Rows count to add to row update counter
     * @throws Exception If exceeds limit
     */
    protected void incrRowUpdates( long rows ) throws Exception {
        // Updates made under auto-commit or outside a transaction are not counted toward the limit
        // or the total.
        if( m_autoCommit  ||  !m_inTrans )
            return;
        m_rowUpdateCount += rows;
        m_totalRowUpdateCount += rows;
        // The check is strictly greater than the limit. For example, with limit 100, reaching 100
        // rows is allowed and 101 throws. The rows are counted before the throw.
        if ( !m_allowUnlimitedUpdates && m_rowUpdateCount > m_rowUpdateLimit ) {
            logger.error( "DBRowUpdateCounter updated/inserted " + m_rowUpdateCount + " rows which exceeds limit " + m_rowUpdateLimit );
            throw new StatusException.OperationSizeError();
        }
    }

    /**
     * Adds to the counter of time spent in XSLT transforms
     *
     * @param xslTransformTime
     */
    public void addXslTransformTime(long xslTransformTime)
    {
        m_xslTransformTime += xslTransformTime;
    }

    /**
     * Return the total time spent in XSL Transforms
     *
     * @return long
     */
    public long getXslTransformTime()
    {
        return m_xslTransformTime;
    }

    /**
     * Adds to the counter of time spent in DB queries
     *
     * @param dbQueryTime
     */
    public void addDBQueryTime(long dbQueryTime)
    {
        m_dBQueryTime += dbQueryTime;
    }

    /**
     * Return the total time spent in DB queries
     *
     * @return long
     */
    public long getDBQueryTime()
    {
        return m_dBQueryTime;
    }

    private long m_dBConnectionGetTime;

    public void setDBConnectionGetTime(long dBConnectionGetTime)
    {
        m_dBConnectionGetTime = dBConnectionGetTime;
    }

    public long getDBConnectionGetTime()
    {
        return m_dBConnectionGetTime;
    }

    /**
     * Returns number of row updates that have occurred so far.
     * @return Row update count
     */
    public long getRowUpdateCount() {
        return m_rowUpdateCount;
    }

    /**
     * Begins a new "transaction" in the real time counter.
     * Starts counting number of updates in this transaction.
     */
    public void beginTransaction() {
        // Only the per-transaction count resets here. The total keeps growing across transactions.
        m_rowUpdateCount = 0;
        m_inTrans = true;
        m_autoCommit = false;
    }

    /**
     * Ends the transaction by resetting the row update count.
     */
    public void endTransaction() {
        m_rowUpdateCount = 0;
        m_inTrans = false;
        m_autoCommit = true;
        // Permission for unlimited updates lasts only until the transaction ends. It must be
        // granted again for the next one.
        m_allowUnlimitedUpdates = false;
    }

    public void setAutoCommit( boolean b) {
        // Setting auto-commit to true turns off update counting even while the collector thinks a
        // transaction is open.
        m_autoCommit = b;
    }

    /**
     * Returns the number of rows read.
     * @return Number of rows read
     */
    public long getReadCount() {
        return m_readCount;
    }

    /**
     * Increments the number of rows read.
     * @param rows Rows count to add to read count
     */
    protected void incrReadCount( long rows ) {
        m_readCount += rows;
    }

    /**
     * Returns the number of rows in the result set.
     * @return Number of rows in result set
     */
    public long getRowCount() {
        return m_rowCount;
    }

    /**
     * Increments the row count.
     * @param rows Rows count to add to row count
     */
    protected void incrRowCount( long rows ) {
        m_rowCount += rows;
    }

    /**
     * Gets total of rows updated in transactions.
     * This is not reset at the end of transaction.
     */
    public long getTotalRowUpdateCount() {
        return m_totalRowUpdateCount;
    }

    /**
     * Allows one transaction to commit to a database without error.
     * This is reset at end of transaction.
     */
    public void setAllowUnlimitedUpdates(boolean b) {
        m_allowUnlimitedUpdates = b;
    }
}
