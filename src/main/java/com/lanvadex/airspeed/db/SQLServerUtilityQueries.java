package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.log.ThreadLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQLServerUtilityQueries extends DBUtilityQueries // NOSONAR
{
	private static final Logger logger = LogManager.getLogger(SQLServerUtilityQueries.class);
	static final private String SECS_TO_DAY   = " / CAST(86400 AS FLOAT)";  // Double
	

	public SQLServerUtilityQueries()
	{
	
	}
	
	public Date ping( DBConnection conn ) // NOSONAR
	throws Exception
	{
		Date currentTime = null;
		
		DBStatement stmt = null;
		try
		{
			stmt  = conn.prepareStatement( "SELECT getutcdate()", DB.UTC );
			if ( ConfigProperty.dbPingTimeout > 0 ) {
				stmt.setQueryTimeout(ConfigProperty.dbPingTimeout);
			}
			// A ping throws on failure or timeout. The returned time is read in UTC through
			// DB.CAL.
			ResultSet rs = stmt.getRS();
			rs.next();
			currentTime =  rs.getTimestamp(1, DB.CAL);	
			
		} 
		catch (Exception e)  // NOSONAR
		{
			ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.initConnection(), exception caught: " + e);
			throw e;
		} 
		finally  // NOSONAR
		{	
			if ( null != stmt ) stmt.close(); 
		}
		return currentTime;
		
	}

	@Override
	public String convert( String sql )
	{
		// Order matters: "||" becomes "+" before FN_CONCAT is rewritten. FN_CONCAT arguments may
		// hold one level of parentheses, and the split happens at the first top-level comma. The plain "dbo"/"DBO"
		// replacement also rewrites any identifier or literal containing those letters.
		sql = sql.
			replaceAll( "\\|\\|", "+" ). 
			replaceAll("CURRENT_TIMESTAMP","GETUTCDATE()").
			replaceAll("current_timestamp", "getutcdate()").
			replaceAll( " UNITS SECOND", SECS_TO_DAY).
			replaceAll( "DATECONSTANT\\(\\?\\)", "?").
			replaceAll( "FN_CONCAT\\(((?:[^(),]|\\([^()]*\\))*),((?:[^()]|\\([^()]*\\))*)\\)",  "$1 + $2").
			replaceAll( "dbo", ConfigProperty.dbOwner).
			replaceAll( "DBO", ConfigProperty.dbOwner);
			
		return sql;
	}

	@Override
	public void setIsolationLevel( DBConnection conn, boolean inTrans )
	throws Exception
	{
		DBStatement stmt = null;
		try
		{
			if (inTrans) 
			{
				// In a transaction the configured statement wins; otherwise it uses READ COMMITTED
				// and caps result rows at dbMaxRows. Outside a transaction, the default is dirty
				// reads with no row cap. ROWCOUNT therefore persists on the session until it is
				// switched back.
				stmt = conn.prepareStatement(
					(null!=ConfigProperty.dbTransIsolationLevel ? 
						ConfigProperty.dbTransIsolationLevel :
						"SET TRANSACTION ISOLATION LEVEL READ COMMITTED; SET ROWCOUNT "+ConfigProperty.dbMaxRows+";"
					), DB.UTC).setDebug("Enable Isolation" );
				stmt.executeOneUpdate();
			} else {
				stmt = conn.prepareStatement(
					(null!=ConfigProperty.dbIsolationLevel ? 
						ConfigProperty.dbIsolationLevel :
						"SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED; SET ROWCOUNT 0;"
						)
					, DB.UTC).setDebug("Disable Isolation" );
				stmt.executeOneUpdate();
			}
		} 
		catch (Exception e)  // NOSONAR
		{
			ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.setIsolationLevel(), exception caught: " + e);
			throw e;
		} 
		finally  // NOSONAR
		{	
			if ( null != stmt ) stmt.close(); 
		}
	}

	@Override
	public void setConnectionState( Connection conn)
	throws Exception
	{
		Statement stmt = null;		
		try
		{
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			stmt = conn.createStatement();
			// LOCK_TIMEOUT is in milliseconds, and dbLockTimeout is multiplied as seconds, so 30
			// gives 30000.
			stmt.executeUpdate( 
							"SET ANSI_WARNINGS OFF; SET ARITHIGNORE ON; SET ARITHABORT OFF; SET LANGUAGE us_english; SET LOCK_TIMEOUT " + 
							(ConfigProperty.dbLockTimeout*1000) +
							(ConfigProperty.dbStatsIO ? "; SET STATISTICS IO ON" : "")
							);
		} 
		catch ( Exception e )  // NOSONAR
		{
			ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.setConnectionState(), exception caught: " + e);
			throw e;
		} 
		finally  // NOSONAR
		{					
			if ( null != stmt ) stmt.close(); 
		}
		
	}
	

	/**
	 * Gets a unique string to identify a database connection.
	 * 
	 */
	public String getDBId( DBConnection conn ) // NOSONAR
	throws Exception
	{
		String dbId =null;
		DBStatement stmt = null;		
		try
		{
			stmt = conn.prepareStatement("SELECT @@spid", DB.UTC);
			ResultSet rs = stmt.getRS();
			rs.next();
			dbId = " spid:"+rs.getString(1);
		} 
		catch ( Exception e )  // NOSONAR
		{
			ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.getDBId(), exception caught: " + e);
			throw e;
		} 
		finally  // NOSONAR
		{					
			if ( null != stmt ) stmt.close(); 
		}
		return dbId;
	}
	
	/**
	 * 
	 * Sets a lock on a table preventing other sessions from
	 * making changes or reading uncommitted information.
	 *
	 */
	public void lockTableExclusive( DBConnection conn, String table) // NOSONAR
	throws Exception
	{
		// WHERE 1=0 returns no rows but still takes an exclusive table lock, which HOLDLOCK keeps
		// until the transaction ends. The table name is concatenated directly into the SQL text.
		conn.prepareStatement( "SELECT * FROM "+table+" WITH (HOLDLOCK TABLOCKX) WHERE 1=0 ", DB.UTC ).getRows().rowCount();
	}

	/**
	 *
	 * Locks a specific SCO. 
	 * 
	 */
	@Override
	public void lockRowExclusive(DBConnection conn, Id sco) throws Exception
	{
		// UPDLOCK on the single row serializes writers on one SCO. The lock lasts only as long as
		// the surrounding transaction.
		DBStatement ps = conn.prepareStatement( "select sco_id from pps_sco_locks with (rowlock updlock) where sco_id = ? ", DB.UTC );
		ps.setId(1, sco);
		// The rows are read only to force the statement to run and take the lock.
		ps.getRows().rowCount();
	}
	
	
	/**
	 * gets unique database session id and sets the database servers current time.
	 * the database session information is set into the conn variable. 
	 * 
	 * This is in addition to other startup information performed here.
	 */
	public void initConnection ( DBConnection conn )  // NOSONAR
	throws Exception
	{
		String dbId =null;
		Date currentTime = null;
		DBStatement stmt = null;
		try
		{
			// One round trip fetches both the session id and the server's UTC clock. The ping
			// timeout applies only when it is positive.
			stmt  = conn.prepareStatement( "SELECT @@spid, getutcdate()", DB.UTC );
			if ( ConfigProperty.dbPingTimeout > 0 ) stmt.setQueryTimeout(ConfigProperty.dbPingTimeout);
			ResultSet rs = stmt.getRS();
			rs.next();
			dbId = " spid:"+rs.getString(1);
		    currentTime =  rs.getTimestamp(2, DB.CAL);
			
			conn.setDBId(dbId);
			conn.currentTimestamp = currentTime;
		} 
		catch (Exception e)  // NOSONAR
		{
			ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.initConnection(), exception caught: " + e);
			throw e;
		} 
		finally  // NOSONAR
		{	
			if ( null != stmt ) stmt.close(); 
		}
		
	}
	
	@Override
	public void validate(SQLException e, Row row ) throws Exception // NOSONAR
	{
		String msg = e.getMessage();
		int errCode = e.getErrorCode();

		// Server messages quote object names in single quotes, so odd-indexed entries are the
		// quoted names. Cases that index params assume the message contains enough quotes;
		// otherwise ArrayIndexOutOfBounds replaces the intended status.
		String [] params = msg.split("'");
		
		// Lets realName() be called below without null checks.
		if ( null == row ) row = Row.emptyRow();
		
		switch( errCode )
		{
		case 8649:
			throw new StatusException.TooMuchData();
		case 3704:
			throw new StatusException.NoAccess.Denied();
		case 515:
			String name = Dictionary.dbToXml(params[1]);
			throw new StatusException.Invalid.Missing( row.realName(name), Dictionary.xmlType(name) );
		case 8152:
			throw new StatusException.Invalid.Range( "unavailable", 5, null, "unavailable");
		case 2627:
			throw new StatusException.Invalid.Duplicate( "unknown", 5 );
		case 2601: 
			// the column name follows the table name in the index name
			String table = params[1];
			// A schema-qualified name keeps only the part after the first dot, so it matches the
			// unqualified prefix of the index name.
			if(table.indexOf(".") >= 0) {
				table = table.substring(table.indexOf(".")+1);
			}
			// This assumes the index name is the table name, one separator character, then the
			// column name. With table "pps_users" and index "pps_users_login", the column is
			// "login". params[3] is the fourth quote-delimited segment of the server message.
			name = Dictionary.dbToXml(params[3].substring(table.length()+1)); 
			throw new StatusException.Invalid.Duplicate( row.realName(name), Dictionary.xmlType(name) );
		case 547: 
			throw new StatusException.Invalid.NoSuchItem( row.realName(Dictionary.dbToXml(params[1])), 4 );
		case 207:
			throw new StatusException.Invalid.NoSuchItem( row.realName(Dictionary.dbToXml(params[1])), 5 );
		default:
			throw e;
			
		}
		
	}
	
	/**
	 * Executes free block-style SQL then closes the opened statement.
	 */
	public void executeBlock(DBConnection conn, String sql, String debug) // NOSONAR
			throws Exception {
		DBStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql, DB.UTC);
			stmt.setDebug(debug).executeOneUpdate();
		} catch (Exception e) // NOSONAR
		{
			ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.executeBlock(), exception caught: " + e);
			throw e;
		} finally // NOSONAR
		{
			if (null != stmt) stmt.close();
		}
	}
	
	/**
	 * checkDBPatchVersion checks the version of the database patch
	 * for compatibility with this Airspeed service..
	 */
	@Override
	public void checkDBPatchVersion(DBConnection conn) // NOSONAR
	throws Exception
	{

		DBStatement stmt = null;
		try {
			stmt = conn.prepareStatement( "select convert(varchar(100), SERVERPROPERTY('ProductVersion')) AS version", DB.UTC);

			ResultSet rs = stmt.getRS();
			rs.next();
			String version = rs.getString("version");
			// Set version for convenience elsewhere.
			ConfigProperty.sqlVersion = version;
			String minVersion = ConfigProperty.getPropertyMap().get("DB_MIN_VERSION");
			logger.info( "#### SQL SERVER "+version+" detected." );

			// An exact match skips parsing. The property must be present, or equals() throws
			// NullPointerException.
			if ( minVersion.equals(version) ) {
				return;
			}

			StringTokenizer versionTokens = new StringTokenizer(version,".");
			StringTokenizer minVersionTokens = new StringTokenizer(minVersion,".");
			// Compares dotted parts numerically from left to right. The first part that differs
			// decides the result. If one string runs out of parts first, the check passes, so
			// "15.0" meets a minimum of "15.0.2000".
			while(minVersionTokens.hasMoreTokens() && versionTokens.hasMoreTokens()) {
				long min = Long.parseLong(minVersionTokens.nextToken());
				long value = Long.parseLong(versionTokens.nextToken());
				if(min > value) {
					logger.error("#### SQLServer database version "+version+
						" does not meet minumum of "+minVersion+ 
						".  Please install the latest service packs.");
					throw new StatusException.Invalid.Format( "DB_HOST", 5, "db-version", minVersion );
				}
				if(value > min) {
					// Version is definitely correct
					return;
				}
			}
			// Nope, you are ok.
		}
		catch (Exception e)  // NOSONAR
		{
			logger.warn("SQLServerUtilityQueries.checkDBPatchVersion(), exception caught: " + e);
			throw e;
		} 
		finally // NOSONAR
		{
			if (null != stmt) stmt.close();
		}
	}
	
	/**
	 * SELECT
	 *     CASE WHEN EXISTS(<Inner SQL Command>) THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END
	 *     AS COLUMN_NAME
	 * @param sqlCommandText : DML Command
	 * @return Wrapped DML Command
	 */
	public static String wrapWithExists(String sqlCommandText) {
		StringBuilder result = new StringBuilder();
		// Produces a single BIT column named by ResultType.EXISTS, which is 1 when the inner query
		// returns any row.
		result.append("SELECT CASE WHEN EXISTS(");
		result.append(sqlCommandText);
		result.append(") THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END AS ");
		result.append("'"); result.append(DBRows.ResultType.EXISTS); result.append("'");
		return result.toString();
	}
	
	/**
	 * SELECT COUNT(*) AS COLUMN_NAME FROM (<Inner SQL Command>) AS RESULTSET
	 * @param sqlCommandText : DML Command
	 * @return Wrapped DML Command
	 */
	public static String wrapWithCount(String sqlCommandText) {
		StringBuilder result = new StringBuilder();
		// SQL Server requires an alias on a derived table, hence RESULTSET.
		result.append("SELECT COUNT(*) AS '");
		result.append(DBRows.ResultType.COUNT); result.append("'");
		result.append(" FROM (");
		result.append(sqlCommandText);
		result.append(") AS RESULTSET ");
		return result.toString();
	}
	
	public static class SQLCommandDTO {
		public ActionRequest Request;
		public String PreInputSQL;
		public String InputSQL;
		public String OutputSQL;
		public String OrderBy;
		public Filter Filter;
		public SQLCommandDTO(ActionRequest request,  String preSql, String sql, String orderBy) {
			this.Request = request;
			// An empty prefix becomes "" so the format call below never prints "null".
			this.PreInputSQL = (StringUtils.isEmpty(preSql) ? "" : preSql);
			this.InputSQL = sql;
			this.OrderBy = orderBy;
		}
	}
	
	public static void wrapWithRowId(SQLCommandDTO dto) throws Exception {
		Integer filterStart = 1;
		Integer filterRows = ConfigProperty.dbMaxRows;
		
		// filter-start: (int) Starting row index. Default: 1. 
		// Note: Client should provide explicitly in order to override server's default for result set pagination to be applied.
		if(dto.Request.contains("filter-start")) {
			// May throw invalid format exception.
			filterStart = Integer.parseInt(dto.Request.getString("filter-start").toString());
			// A start below 1 is clamped to 1, since row_id numbering begins at 1.
			if(filterStart < 1) { filterStart = 1; }
			// Paging keys are removed before the Filter is built from the request, so they are not
			// treated as filter criteria.
			dto.Request.remove("filter-start");
		}
		
		// filter-rows: (int) Row count to return. Default: server's max rows; 20 when not positive. 
		// Note: Client should provide explicitly in order to override server's default for result set pagination to be applied.
		if(dto.Request.contains("filter-rows")) {
			filterRows = Integer.parseInt(dto.Request.getString("filter-rows").toString());
			// A non-positive page size falls back to 20 rows, not to dbMaxRows.
			if(filterRows <= 0) { filterRows = 20; }
			dto.Request.remove("filter-rows");
		}
		
		// Initiate filter binding.
		dto.Filter = new Filter(dto.Request);
		
		// Prepare 'Order By'
		if(StringUtils.isNotEmpty(dto.OrderBy) && !dto.OrderBy.trim().startsWith("ORDER BY"))
			dto.OrderBy = " ORDER BY " + dto.OrderBy;
		
		// An ORDER BY built by the Filter from the request takes precedence over the caller's
		// default. If both are empty, OVER () is produced.
		String orderBy = (StringUtils.isEmpty(dto.Filter.getOrderBySQL()) ? dto.OrderBy : dto.Filter.getOrderBySQL());
		
		// Wraps the caller's query so every row gets a 1-based position in the chosen order.
		// row_id_desc numbers the same rows in the reverse order, so the last row of the whole
		// result has row_id_desc 1.
		String wrapBefore = "SELECT * FROM (SELECT *, ROW_NUMBER() OVER (" + orderBy + ") as row_id, COUNT(*) OVER () - ROW_NUMBER() OVER (" + orderBy + ") + 1 as row_id_desc FROM (";
		// The {where_sql} placeholder is left in the text for later substitution, so it must
		// survive as it is. The BETWEEN window is inclusive: with filterStart 21 and filterRows
		// 20, rows 21 to 40 are kept.
		String wrapAfter = String.format(
				"%s) t_row_id_wrapper WHERE row_id BETWEEN %d AND %d ORDER BY row_id ASC", 
				" {where_sql} ", // Query place holder
				filterStart, filterStart + filterRows - 1);
		
		dto.OutputSQL = String.format("%s%s%s%s", dto.PreInputSQL, wrapBefore, dto.InputSQL, wrapAfter);
	}
	

}
