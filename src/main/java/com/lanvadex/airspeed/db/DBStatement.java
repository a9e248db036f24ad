/*
 * Wraps one JDBC PreparedStatement: the typed setters bind parameters, record the highest index
 * bound in m_maxParam and, when a profile buffer exists, append each value to it for logging. Each
 * execute method stamps m_startTime, runs the statement, and then calls profile(). profile() adds
 * the elapsed time to the stats collector and logs the query when a buffer exists or it took at
 * least 100 ms. executeUpdates closes the statement once it finishes, so a DBStatement serves one
 * update. getRS first lets the filter bind its own parameters after the highest one already set.
 */
package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.log.ThreadLogger;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DBStatement implements Statement {
	private static final Logger logger = LogManager.getLogger(DBStatement.class);

	private final DBConnection m_conn;
	private final PreparedStatement m_ps;
	private final String m_sql, m_columnKey;
	// stats
	private DBStatsCollector m_statsCollector;
	private TimeZone m_tz;
	private String m_lang;
	private Row m_row;
	protected boolean m_useTs;
	protected boolean m_useEnums = true;
	protected Filter m_filter;
	private long m_startTime;
	private String m_myName;
	private StringBuffer m_profile;

	/**
	 * Maps SQL text to the debug name derived for it; it is static, so every instance shares it,
	 * and it grows by one entry per distinct SQL string.
	 */
	private static volatile Map<String, String> m_methodNames= new ConcurrentHashMap<String, String>();
	/**
	 * getRS hands this to the filter as the base index, so filter parameters come after the ones
	 * the caller bound.
	 */
	private int m_maxParam = 0;
	
	protected void reinit(TimeZone tz, Filter f, boolean useTs, Row row, String lang) {
		m_tz = tz;
		m_lang = lang;
		m_useTs = useTs;
		m_filter = f;
		m_row = row;
	}
	protected String getSQL() {
		return m_sql;
	}
	
	/**
	 * Errors from closing are logged and not rethrown, so the caller's finally blocks go on.
	 */
	protected void close() throws SQLException {
		try {
			m_ps.close();
		} catch (SQLException e) {
		    logger.error("Exception thrown", e);
		}
	}
	
	protected void kill() {
		try {
			m_ps.close();
		} catch (SQLException e) {
		    logger.error("Exception thrown", e);
		}
	}

	/**
	 * m_profile is only allocated when every query is to be logged; otherwise it stays null and
	 * the setters skip appending.
	 */
	protected DBStatement(DBConnection conn, PreparedStatement ps, String sql, String colKey, DBStatsCollector statsCollector, String name) throws Exception {
		m_ps = ps;
		m_sql = sql;
		m_conn = conn;
		m_columnKey = colKey;
		m_statsCollector = statsCollector;
		if( ConfigProperty.dbLogAllQueries )
			m_profile = new StringBuffer(100);
		// An explicit name gets a leading space so that toString() output reads cleanly after the
		// DB id in profile().
		if( null != name ) {
			m_myName = " " + name;
			return;
		}

		try {
			m_myName = m_methodNames.get(m_sql);
			if (null != m_myName) {
				return;
			}
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			// Walks from the outermost frame inward, so the first prepareStatement frame found is
			// the outermost one, and the frame after it is its caller. If that match is the last
			// frame, i+1 is out of range and the catch below logs a warning.
			for (int i = stackTrace.length-1; i>0; --i) {
				StackTraceElement ste = stackTrace[i];
				if(ste.getMethodName().equals("prepareStatement")) {
					m_myName = stackTrace[i+1].getClassName() + "." + stackTrace[i+1].getMethodName();
					break;
				}
			}
			synchronized (m_methodNames) {
				m_methodNames.put(m_sql, m_myName);
			}
			// Rough size estimate: two bytes per char of key and value
			if (logger.isDebugEnabled() && m_methodNames.size() % 100 == 0) {
				int memorySize = 0;
				for (Map.Entry<String, String> entry : m_methodNames.entrySet()) {
					memorySize += (entry.getKey().length() + entry.getValue().length()) * 2;
				}
				
				logger.info(String.format("'Method names' occupies %d kB for %d entries approximately", memorySize / 1024, m_methodNames.size()));
			}
		} catch (Exception ex) {
		    logger.warn(String.format("Cannot create debug name for %s. Reason: %s", m_myName, ex.getMessage()), ex);
		}
	}

	@Override
	public void executeUpdate() throws Exception {
		// Exactly one row must change: a count of 0 raises NoData and a count of 2 raises
		// TooMuchData.
		int count = executeUpdates();
		if( count < 1 ) throw new StatusException.NoData();
		if( count > 1 ) throw new StatusException.TooMuchData();
	}
	@Override
	public int executeUpdates() throws Exception {
		// Updates need either auto-commit or an open transaction on the connection.
		if( !m_conn.allowAutoCommit  &&  !m_conn.inTransaction)
			throw new Exception(
				"Cannot update the database outside of a transaction.  Did you set 'updates' in registerAction()?");
		m_startTime = System.currentTimeMillis();
		try {
			try {
				// The count also feeds the collector's per-transaction limit, which may throw. The
				// finally below still runs in that case.
				int count = m_ps.executeUpdate();
				if( m_statsCollector != null )
					m_statsCollector.incrRowUpdates( count );
				return count;
			} catch( SQLException e ) {
				logger.debug(e.getMessage(), e);
				// validate inspects the failure against the bound row; the original exception is
				// rethrown afterwards.
				DB.getUtilityQueries().validate( e, m_row );
				throw e;
			}
		} finally {
			profile();
			// Closing here means later execute calls on this object hit a closed JDBC statement.
			close();
		}
	}
	public void setQueryTimeout( int seconds ) throws Exception {
		m_ps.setQueryTimeout( seconds );
	}
	public int getQueryTimeout() throws Exception {
		return m_ps.getQueryTimeout();
	}
	public void addBatch() throws Exception {
		// Dropping the buffer stops values from every batch row piling up; profile() then logs
		// only slow batches.
		m_profile = null;
		m_ps.addBatch();
	}
	public void executeBatch( int count ) throws Exception {
		m_startTime = System.currentTimeMillis();
		try {
			int rows[] = m_ps.executeBatch();
			// Each queued row must report a result, so queuing 5 rows and getting 4 results fails.
			if( rows.length != count )
				throw new SQLException( "Bulk update failed.  Expected: " + count + " Completed: " + rows.length );
			for( int i = 0; i < rows.length; i++ ) {
				// SUCCESS_NO_INFO is -2 and EXECUTE_FAILED is -3, so only failed entries trip this
				// check.
				if( rows[i] < java.sql.Statement.SUCCESS_NO_INFO ) {
					throw new SQLException( "Bulk update failed on entry: " + i  );
				}
			}
		} finally {
			profile();
		}
	}
	public void executeOneUpdate() throws Exception {
		m_startTime = System.currentTimeMillis();
		try {
			m_ps.executeUpdate();
			// Drains any further results so the statement is left with nothing pending.
			while( m_ps.getMoreResults() ) {
				// NOP
			}
		} finally {
			profile();
		}
	}
	@Override
	public Rows getRows() throws Exception {
		return new DBRows( this, m_columnKey, m_tz, m_lang, m_statsCollector );
	}
	@Override
	public Rows getUnlocalizedRows() throws Exception {
		// Passing "none" as the language yields rows without localization.
		return new DBRows( this, m_columnKey, m_tz, "none", m_statsCollector );
	}
	@Override
	public Rows getRows( String lang ) throws Exception {
		return new DBRows( this, m_columnKey, m_tz, lang, m_statsCollector );
	}
	@Override
	public Row getRow() throws Exception {
		return getRows().getRow();
	}
	public ResultSet getRS() throws Exception {
		m_startTime = System.currentTimeMillis();
		try {
			if( null != m_filter ) {
				// Suppose the caller bound 3 parameters and the filter's setters raise m_maxParam
				// to 5. Restoring it to 3 makes a repeated getRS bind the filter from the same
				// base.
				int oldMax = m_maxParam;
				try {
					m_filter.setParams( this, oldMax, m_tz );
				} finally {
					m_maxParam = oldMax;
				}
			}
			return m_ps.executeQuery();
		} catch( SQLException e ) {
			logger.error( "ERROR OCCURRED IN " + m_myName );
			DB.getUtilityQueries().validate( e, m_row );
			throw e;
		} finally {
			profile();
		}
	}
	private void profile() {
		if (m_statsCollector != null)
			m_statsCollector.addDBQueryTime( System.currentTimeMillis() - m_startTime );
		// Time is always added to the stats collector. Logging needs the buffer or at least 100
		// ms; under 100 ms only the buffer case gets here, hence the padding.
		if( null != m_profile  ||  System.currentTimeMillis() - m_startTime >= 100 ) {
			String t = Long.toString( System.currentTimeMillis() - m_startTime );
			if( t.length() <= 2 )
				t = "  ".substring( t.length() ) + t + "ms" + m_conn.getDBId() + " " + this;
			else
				t = "SLOW QUERY: " + t + "ms" + m_conn.getDBId() + " " + this;
			if( null != m_profile  &&  m_profile.length() > 0 ) {
				// Drops the trailing comma left by the last appended value.
				t = t + '(' +  m_profile.substring( 0, m_profile.length() - 1 ) + ')';
				m_profile.setLength( 0 );
			}
			ThreadLogger.log( Level.INFO, logger, t );
			// Restarting the clock means a later profile() call measures only time after this log
			// line.
			m_startTime = System.currentTimeMillis();
		}
	}
	@Override
	public String toString() {
		return m_myName;
	}

	@Override
	public void setBoolean( int parameterIndex, boolean x ) throws Exception {
		m_ps.setBoolean( parameterIndex, x );
		if( null != m_profile )
			m_profile.append( x ).append( ',' );
		if( parameterIndex > m_maxParam ) m_maxParam = parameterIndex;
	}
	
	public void setDouble( int parameterIndex, double x ) throws Exception {
		m_ps.setDouble( parameterIndex, x );
		if( null != m_profile )
			m_profile.append( x ).append( ',' );
		if( parameterIndex > m_maxParam ) m_maxParam = parameterIndex;
	}
	@Override
	public void setId( int parameterIndex, Id x ) throws Exception {
		// A null id is bound as a VARCHAR null. Otherwise the database id goes through setString
		// as text, which also records it in the profile.
		if (null == x)
			setNull( parameterIndex, java.sql.Types.VARCHAR);
		else
			setString( parameterIndex, String.valueOf(x.getDatabaseId()) );
		if( parameterIndex > m_maxParam ) m_maxParam = parameterIndex;
	}
	@Override
	public void setLong( int parameterIndex, long x ) throws Exception {
		m_ps.setLong( parameterIndex, x );
		if( null != m_profile )
			m_profile.append( x ).append( ',' );
		if( parameterIndex > m_maxParam ) m_maxParam = parameterIndex;
	}
	@Override
	public void setLong( int parameterIndex, String x ) throws Exception {
		if (null == x) {
			setNull(parameterIndex, java.sql.Types.INTEGER);
		} else {
			// Row.parseLong turns the text into a number; the "prepared-statement" argument is
			// passed along with it.
			m_ps.setLong( parameterIndex, Row.parseLong( x, "prepared-statement" ) );
		}
		if (null != m_profile) {
            m_profile.append(x).append(',');
        }
		if( parameterIndex > m_maxParam ) {
            m_maxParam = parameterIndex;
        }
	}
	@Override
	public void setNull( int parameterIndex, int sqlType ) throws Exception {
		m_ps.setNull( parameterIndex, sqlType );
		if( null != m_profile )
			m_profile.append( "null" ).append( ',' );
		if( parameterIndex > m_maxParam ) m_maxParam = parameterIndex;
	}
	@Override
	public void setObject( int parameterIndex, Object x ) throws Exception {
		// Unlike setId, an Id here is bound as a long. Dates go through setDate so they get the
		// same timestamp handling.
		if( x instanceof Id )
			m_ps.setLong( parameterIndex, ((Id) x).getDatabaseId() );
		else if( x instanceof Date ) {
			Date date = (Date) x;
            setDate(parameterIndex, date);
        } else
			m_ps.setObject( parameterIndex, x );
		if( null != m_profile )
			m_profile.append( x ).append( ',' );
		if( parameterIndex > m_maxParam ) m_maxParam = parameterIndex;
	}
	@Override
	public void setString( int parameterIndex, String x ) throws Exception {
		// Both null and empty strings are bound as a VARCHAR null.
		if( null != x  &&  0 != x.length() ) {
			// indexOf tests remapDest as literal text, while replaceAll treats it as a regular
			// expression.
			if( null != ConfigProperty.remapDest  &&  x.indexOf( ConfigProperty.remapDest ) >= 0 )
				x = x.replaceAll( ConfigProperty.remapDest, ConfigProperty.remapSource );
			m_ps.setString( parameterIndex, x );
		} else
			m_ps.setNull( parameterIndex, java.sql.Types.VARCHAR );
		if( null != m_profile )
			m_profile.append( '"' ).append( x ).append("\",");
		if( parameterIndex > m_maxParam ) m_maxParam = parameterIndex;
	}
	@Override
	public void setPassword( int parameterIndex, String x ) throws Exception {
		if( null != x  &&  0 != x.length() ) {
			if( null != ConfigProperty.remapDest  &&  x.indexOf( ConfigProperty.remapDest ) >= 0 )
				x = x.replaceAll( ConfigProperty.remapDest, ConfigProperty.remapSource );
			m_ps.setString( parameterIndex, x );
		} else
			m_ps.setNull( parameterIndex, java.sql.Types.VARCHAR );
		if( null != m_profile )
			m_profile.append( '"' ).append( null == x ? null : x.replaceAll(".", "*")).append("\",");
		if( parameterIndex > m_maxParam ) m_maxParam = parameterIndex;
	}
	@Override
	public void setSensitiveString( int parameterIndex, String x ) throws Exception {
		if( null != x  &&  0 != x.length() ) {
			if( null != ConfigProperty.remapDest  &&  x.indexOf( ConfigProperty.remapDest ) >= 0 )
				x = x.replaceAll( ConfigProperty.remapDest, ConfigProperty.remapSource );
			m_ps.setString( parameterIndex, x );
		} else
			m_ps.setNull( parameterIndex, java.sql.Types.VARCHAR );
		if( null != m_profile ) {
			String obfuscated = TextUtil.obfuscateSensitiveData(x);
			m_profile.append( '"' ).append( obfuscated ).append("\",");
		}
		if( parameterIndex > m_maxParam ) m_maxParam = parameterIndex;
	}
	@Override
	public void setSQLXml( int parameterIndex, SQLXML x ) throws Exception {
		if (null == x) {
			setNull(parameterIndex, java.sql.Types.SQLXML);
		} else {
			m_ps.setSQLXML(parameterIndex, x);
		}
		if (null != m_profile) {
			m_profile.append(x).append(',');
		}
		if (parameterIndex > m_maxParam) {
		    m_maxParam = parameterIndex;
		}
	}

	/**
	 * Creating the buffer here makes profile() log this statement's next execution even when query
	 * logging is off. It returns this so calls can be chained.
	 */
	public DBStatement setDebug( String x ) {
		if( null == m_profile )
			m_profile = new StringBuffer();
		m_profile.append( x ).append( ',' );
		return this;
	}

	public void setText( int parameterIndex, String x ) throws Exception	{
		if( null != x  &&  0 != x.length() ) {
			// Binds the text as a character stream of its own length. Null or empty text becomes a
			// CLOB null.
			m_ps.setCharacterStream( parameterIndex, new StringReader( x ), x.length() );
		} else
			m_ps.setNull( parameterIndex, java.sql.Types.CLOB );
		if( null != m_profile )
			m_profile.append( '"' ).append( x ).append("\",");
		if( parameterIndex > m_maxParam ) m_maxParam = parameterIndex;
	}
	@Override
	public void setDate( int parameterIndex, Date x ) throws Exception {
		if( null == x ) {
			m_ps.setNull( parameterIndex, java.sql.Types.TIMESTAMP );
		} else {
			// The timestamp is bound against DB.CAL, so the calendar set there decides the stored
			// time zone.
			m_ps.setTimestamp( parameterIndex, new Timestamp(x.getTime()), DB.CAL );
		}
		if( null != m_profile )
			m_profile.append( x ).append( ',' );
		if( parameterIndex > m_maxParam ) m_maxParam = parameterIndex;
	}
	/**
	 * Replaces the collector that profile() and executeUpdates report to.
	 */
	protected void setCounter(DBStatsCollector statsCollector) {
		m_statsCollector = statsCollector;
	}
}
