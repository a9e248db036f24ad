/*
 * Manages one named database connection pool for each instance. The constructor looks up a data
 * source and a pool through JNDI under java:comp/env, fills the data source from a connection URL,
 * logs the pool settings and adds itself to a static list shared by all instances. getConnection
 * builds DBConnection objects in a retry loop whose decisions come from retryConnection, and
 * getJDBCConnection draws raw connections from the pool, under a Kerberos login when the data
 * source asks for one. destroyAll closes every registered pool and, on shutdown, deregisters the
 * configured JDBC driver.
 */
package com.lanvadex.airspeed.db;

import com.adobe.connect.dal.CoreDAL;
import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.sun.security.auth.callback.TextCallbackHandler;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import macromedia.jdbc.extensions.ExtConnection;
import macromedia.jdbcx.sqlserver.SQLServerDataSource;
import macromedia.pool.ConnectionPoolMonitor;
import macromedia.pool.PooledConnectionDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DB  {
	private static final Logger logger = LogManager.getLogger(DB.class);
	
	/*
	 * The number of times to retry DB connection when an error occurs
	 */
	private static int MAX_CONNECTION_RETRIES = 3;
	/*
	 * The SQLState that is treated as a sign that the DB is failing over
	 */
	private static final String DB_CONNECTION_FAILOVER_SQLSTATE = "40001";
	
	//Vendor-specific connection parameters that enable the DB failover feature
	private static final String DB_URL_PARAM_ALTERNATESERVERS = "AlternateServers";
	/**
	 * Every other key here must stay upper case, because parseDBUrl upper-cases the keys it splits
	 * from the URL; only AlternateServers is stored under its constant exactly as written.
	 */
	private static final String DB_URL_PARAM_CONNECTIONRETRYCOUNT = "CONNECTIONRETRYCOUNT";
	private static final String DB_URL_PARAM_CONNECTIONRETRYDELAY = "CONNECTIONRETRYDELAY";
	private static final String DB_URL_PARAM_FAILOVERMODE = "FAILOVERMODE";
	private static final String DB_URL_PARAM_FAILOVERPRECONNECT = "FAILOVERPRECONNECT";
	private static final String DB_URL_PARAM_FAILOVERGRANULARITY = "FAILOVERGRANULARITY";
	
	//Connection parameters used to configure secure communication
	private static final String DB_URL_PARAM_ENCRYPTIONMETHOD = "ENCRYPTIONMETHOD";
	private static final String DB_URL_PARAM_VALIDATESERVERCERTIFICATE = "VALIDATESERVERCERTIFICATE";

	/**
	 * Pool names: each one forms the JNDI names ds/<name> and pool/<name>Pool and the pool monitor
	 * name, and main and system get unbounded retries during a failover.
	 */
	public static final String MAIN_DB = "main";
	public static final String SYSTEM_DB = "system";
	public static final String REPORT_DB = "report";
	public static final String BULK_REPORT_DB = "bulkReport";
	public static final String WAREHOUSE_DB = "warehouse";

	/**
	 * Every DB added by the constructor and not yet removed by a successful destroy; destroyAll
	 * walks it to close all pools.
	 */
	private static final List<DB> m_dbs = new LinkedList<>();
	
	protected static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	protected static final Calendar CAL = Calendar.getInstance(UTC);
	
	private static DBUtilityQueries m_util = null;
	
	/**
	 * Loads the class named by ConfigProperty.dbAdapter by reflection and builds it with its
	 * no-argument constructor; it must implement DBUtilityQueries or the cast throws.
	 * getUtilityQueries returns null until this has run.
	 */
	public static void initUtilityQueries()
		throws Exception
	{
		Class adapter = Class.forName(ConfigProperty.dbAdapter);
		m_util = (DBUtilityQueries)adapter.newInstance();
	}
	
	public static DBUtilityQueries getUtilityQueries() { return m_util; }
	
	// Instance members (non-static)...
	private String m_dbName;
	/**
	 * Both are filled on first lookup by getConnectionPool and getDataSource and stay null until
	 * then.
	 */
	private PooledConnectionDataSource m_jdbcPool = null;
	private SQLServerDataSource m_jdbcDataSource = null;
	
	private String m_url;

	public DB(String url) {
		this(url, MAIN_DB);
	}
	
	/**
	 * The name must be set first because the JNDI names derive from it, and the URL before
	 * configureDataSource reads it. Both configure steps only log their failures, so the DB is
	 * registered even if its data source could not be set up.
	 */
	public DB(String url, String poolName) {
		setDBName(poolName);
		setURL(url);
		configureDataSource();
		configureConnectionPool();
		m_dbs.add(this);
	}
	
	/**
	 * Closes the pool before unregistering; if the lookup or close throws, the DB stays in m_dbs
	 * and the error is only logged.
	 */
	public void destroy() {
		try {
			PooledConnectionDataSource pool = getConnectionPool();
			pool.close();
			m_dbs.remove(this);
		} catch (Exception e) {
			logger.error("DB.destroy(), exception caught: " + e);
		}
	}
	
	public static synchronized void destroyAll(boolean shuttingDown) {
		
		// Sequences are reset only when the pools are destroyed without shutting down.
		if (!shuttingDown) {
			CoreDAL.resetSequences();
		}
		
		// Each destroy() removes itself from m_dbs while the iterator walks the list, so the
		// iterator fails after the first removal; the outer loop restarts until the list is empty.
		// A pass that removes nothing ends the loop; a DB whose destroy() failed stays in the list.
		while(DB.m_dbs.size() > 0) {
			int left = DB.m_dbs.size();
			try {
				Iterator<DB> i = DB.m_dbs.iterator();
				while (i.hasNext()) {
					i.next().destroy();
				}
			} catch (ConcurrentModificationException e) {
				; 
			}
			if (DB.m_dbs.size() == left) {
				break;
			}
		}

		// deregister driver...
		if (shuttingDown) {
			// Only the first registered driver whose class name matches ConfigProperty.dbDriver,
			// ignoring case, is deregistered.
			java.sql.Driver driver = null;
			Enumeration<Driver> drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements()) {
				driver = drivers.nextElement();
				try {
					if (ConfigProperty.dbDriver.equalsIgnoreCase(driver.getClass().getName())) {
						DriverManager.deregisterDriver(driver);
						logger.info("Deregistering jdbc driver: " + driver);
						break;
					}
				} catch (SQLException e) {
					logger.error("DB.destroyAll(), exception caught: " + e);
				}
			}
		}
	}

	// Does nothing; always returns 0
	public synchronized int drainConnectionPool(int numConnections) {
		return 0;
	}
	
	public synchronized int fillConnectionPool(int numConnections) {
		return 0;
	}
	
	public void setURL(String url) {
		m_url = url;
	}

	public String getURL() {
		return m_url;
	}

	public void setDBName(String dbName) {
		m_dbName = dbName;
	}

	public String getDBName() {
		return m_dbName;
	}

	/**
	 * Returns the database name the data source was configured with from the URL, not the pool
	 * name held in m_dbName.
	 */
	protected String getExternalDBName() throws Exception {
		return getDataSource().getDatabaseName();
	}
	
	/**
	 * The key argument is not used. Each failure goes to retryConnection with the number of
	 * retries so far, and there is no delay between attempts. With MAX_CONNECTION_RETRIES at 3, a
	 * non-failover error allows four attempts: retries 0, 1 and 2 are allowed, 3 is refused, and
	 * the last error is then wrapped in StatusException.InternalError.
	 */
	public DBConnection getConnection(Object key)
		throws Exception
	{
		int retries = 0;
		DBConnection con = null;
		
		//Anywhere below this point we have a viable DB connection
		while (con == null) {
			try {
				con = new DBConnection(this);
			} catch (Throwable e) {
				
				if (retryConnection(e, retries))
				{//creating a new DB connection failed, but we haven't exceeded the max number of
					//retry attempts
					++retries;
					if (con != null) {
						con.close();
						con = null;
					}	
					continue;
				} else {
					logger.error("Connection cannot be created. Reason: " + e.getMessage(), e);	
					logger.info(retries + " consecutive attempts to created connection failed");					
					throw new StatusException.InternalError(e);
				}
			}
		}
		return con;
	
	}
	
	/*
	 * This method is called whenever there's an exception when creating a DB connection.
	 * Returns true for those exceptions for which the code believes that retrying the DB 
	 * connection request will succeed; false otherwise.
	 */
	private boolean retryConnection(Throwable e, int retryCount)
	{
		// For the main and system pools a failover SQLState overrides this limit, so those keep
		// looping for as long as the failover error persists.
		boolean retry = retryCount < MAX_CONNECTION_RETRIES;
		
		if (e instanceof SQLException) {
			SQLException sqle = (SQLException) e;
			
			logger.warn("SQLException caught in DB.getConnection(), e=" + sqle +
					", SQLState: " + sqle.getSQLState() + 
					", errorCode: " + sqle.getErrorCode() +
					(retry ? ", retrying" : ", failing"));
			// Any exception from the failover check is swallowed, keeping the count-based answer.
			try {
				if (isConnectionFailingOver(sqle)) {
					logger.info("DB.getConnection(), detected " 
							+ m_dbName + " DB failover ");
					
					if (m_dbName.equalsIgnoreCase(MAIN_DB) 
							|| m_dbName.equalsIgnoreCase(SYSTEM_DB)) {
						/*
						 * During a failover, keep retrying connection attempts
						 * for the "main" and "system" DBs regardless of the
						 * retry count
						 */
						retry = true;
					}
				}
			} catch (Exception e1) { ; }
		} else {
			logger.warn("Exception caught in DB.getConnection(), e="
					+ e + (retry ? ", retrying" : ", failing"));
		}
		
		return retry;
	}
	
	/**
	 * A null SQLState counts as no failover; otherwise the state is compared to the constant
	 * ignoring case.
	 */
	private boolean isConnectionFailingOver(SQLException sqle)
	{
		boolean isDBFailingOver = false;
		String sqlState = sqle.getSQLState();
		if (sqlState != null) {
			isDBFailingOver = DB_CONNECTION_FAILOVER_SQLSTATE.equalsIgnoreCase(sqlState);
		}	
		return isDBFailingOver;
	}

	public void returnConnection(DBConnection c)
		throws SQLException
	{
		c.close();
	}
	
	/**
	 * Reads m_jdbcDataSource directly, so it relies on the constructor having cached the data
	 * source. When the authentication method is exactly kerberos or auto, it logs in through JAAS
	 * under the KerberosAuth entry with a console callback handler and takes the connection inside
	 * Subject.doAs as that subject; otherwise it takes it straight from the pool. Each failure is
	 * logged and rethrown.
	 */
	protected Connection getJDBCConnection()
		throws Exception
	{
		Connection connection = null;
		
		if (logger.isDebugEnabled()) {
			logger.debug("m_jdbcDataSource.getAuthenticationMethod() = "+m_jdbcDataSource.getAuthenticationMethod());
		}
		if (m_jdbcDataSource.getAuthenticationMethod().equals("kerberos") || 
			m_jdbcDataSource.getAuthenticationMethod().equals("auto"))
		{
			LoginContext lc = null;
	
			try {
				lc = new LoginContext("KerberosAuth",new TextCallbackHandler());
			} catch (Exception Ex) {
				logger.warn("Kerberos: unable to create LoginContext, e= "+Ex);
				throw Ex;
			}
	
			Subject subject = null;
	
			try {
				lc.login();
				subject = lc.getSubject();
			} catch (Exception Ex) {
				logger.warn("Kerberos: Login failed, e= "+Ex);
				throw Ex;
			}
			try {
			connection = (Connection) Subject.doAs(subject,
	                    new PrivilegedExceptionAction<Object>() {
	                        @Override
	                        public Object run() throws Exception {
	                            Connection conn = null;
	                            // Errors here are logged and rethrown, so the caller receives
	                            // the original exception on the Kerberos path.
	                            try {
		                            conn = getConnectionPool().getConnection();
	                            } catch (Exception Ex) {
	            					logger.warn("Kerberos: unable to connect to DB, e= "+Ex);
	            					throw Ex;
	                            }	                            	
	                            return conn;
	                        }
	            } );	
			} catch (PrivilegedActionException pae) {
				// doAs wraps checked exceptions, so unwrapping rethrows the one thrown inside run.
				throw pae.getException();
			}
	                               
	    } else   // standard authentication
	    {
	    	connection = getConnectionPool().getConnection();
	    }
	    
		if (connection instanceof ExtEmbeddedConnection)
		{
			ExtEmbeddedConnection e = (ExtEmbeddedConnection) connection;
	
			e.unlock("<UNLOCK_CODE>");
		}
	    
	    // A setting of 30 becomes 30000 here; zero or less leaves the driver's timeout untouched.
	    if (ConfigProperty.dbNetworkTimeout > 0 && connection instanceof  ExtConnection) {
	    	// convert timeout from seconds to milliseconds
	    	ExtConnection extConnection = (ExtConnection)connection;
	    	extConnection.setNetworkTimeout(ConfigProperty.dbNetworkTimeout * 1000);
	    }
	    
		return connection;
	}

	@Override
	public String toString() {
		return getConnectionPoolState();
	}

	/**
	 * Looks up the driver's monitor by the name <dbName>Pool-<user>, for example mainPool-app for
	 * user app. If the pool, the data source or the monitor is missing, or a lookup throws, both
	 * counts read unknown; otherwise the result reads like main: Free connections = 4, Busy
	 * connections = 2.
	 */
	public String getConnectionPoolState() {
		String free = "unknown";
		String busy = "unknown";
		try {
			PooledConnectionDataSource pool = getConnectionPool();
			if (pool != null) {
				SQLServerDataSource dataSource = getDataSource();
				if (dataSource != null) {
					ConnectionPoolMonitor monitor = PooledConnectionDataSource.getMonitor(m_dbName+"Pool-"+dataSource.getUser());
					if (monitor != null) {
						busy = new Integer(monitor.getNumActive()).toString();
						free = new Integer(monitor.getNumAvailable()).toString();
			}	}	}
		} catch (Exception e) {
			logger.error("DB.getConnectionPoolState(), exception caught: " + e);
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(m_dbName);
		sb.append(": ");
		sb.append("Free connections = ");
		sb.append(free);
		sb.append(", Busy connections = ");
		sb.append(busy);
		return sb.toString();
	}
	
	/**
	 * For the pool name main these give ds/main and pool/mainPool, both resolved under
	 * java:comp/env.
	 */
	private String getDataSourceName() {
		return "ds/" + m_dbName;
	}
	
	private String getConnectionPoolName() {
		return "pool/" + m_dbName + "Pool";
	}
	
	/**
	 * Looks up once and caches the result; a failed lookup throws and leaves the field null, so
	 * the next call tries again.
	 */
	private PooledConnectionDataSource getConnectionPool()
    	throws Exception
	{
		if (m_jdbcPool == null) {
			Context initCtx = new InitialContext();
			Context envCtx = (Context) initCtx.lookup("java:comp/env");
			m_jdbcPool = (PooledConnectionDataSource) envCtx.lookup(getConnectionPoolName());
		}
		
		return m_jdbcPool;
	}
	
	private SQLServerDataSource getDataSource()
		throws Exception
	{
		if (m_jdbcDataSource == null) 
		{
			Context initCtx = new InitialContext();
			Context envCtx = (Context) initCtx.lookup("java:comp/env");
			m_jdbcDataSource = (SQLServerDataSource) envCtx.lookup(getDataSourceName());
		}
		
		return m_jdbcDataSource;
	}
	
	/**
	 * Only logs the pool's settings and changes nothing; a lookup failure is logged as a warning
	 * and not thrown.
	 */
	private void configureConnectionPool() {
		try {
			PooledConnectionDataSource pool = getConnectionPool();
			logger.info(getConnectionPoolName() 
					+ " configured to initial: " 
					+ pool.getInitialPoolSize() 
					+ ", min: " 
					+ pool.getMinPoolSize() 
					+ ", max: " + pool.getMaxPoolSize() 
					+ ", behavior: " 
					+ pool.getMaxPoolSizeBehavior() 
					+ ", propertyCycle: " 
					+ pool.getPropertyCycle() 
					+ ", maxIdleTime: " 
					+ pool.getMaxIdleTime() 
					+ ", loginTimeout: " 
					+ pool.getLoginTimeout() 
					+ ", tracing: " 
					+ pool.isTracing());
		} catch (Exception e) {
			logger.warn("Exception caught in DB.configureConnectionPool(), e= "+ e);
		}

	}

	/**
	 * Expands placeholders in the URL from ConfigProperty.propertyMap, parses it and sets host,
	 * port, database, user and password. The authentication method comes from the URL or falls
	 * back to ConfigProperty.jdbcDefaultAuth, and the failover and encryption settings are set
	 * only when their keys appear. Any failure, such as a missing port making parseInt throw,
	 * stops configuration at that step and is only logged.
	 */
	private void configureDataSource() {
		try {
			String dsName = getDataSourceName();
			SQLServerDataSource ds = getDataSource();
			// The lock timeout setting is multiplied by 1000, so 5 gives SET LOCK_TIMEOUT 5000,
			// and STATISTICS IO is appended only when dbStatsIO is set.
			String initializationString = "SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED; SET ROWCOUNT 0; SET ANSI_WARNINGS OFF; SET ARITHIGNORE ON; SET ARITHABORT OFF; SET LANGUAGE us_english; SET LOCK_TIMEOUT "+ConfigProperty.dbLockTimeout*1000 + (ConfigProperty.dbStatsIO ? "; SET STATISTICS IO ON" : "");
			
			String dbUrl = TemplateUtil.formatDetails(getURL(), ConfigProperty.propertyMap);
			
			Map<String, String> dbParams = parseDBUrl(dbUrl);
			ds.setServerName(dbParams.get("DB_HOST"));
			ds.setPortNumber(Integer.parseInt(dbParams.get("DB_PORT")));
			ds.setDatabaseName(dbParams.get("DATABASENAME"));
			ds.setUser(dbParams.get("USER"));
			ds.setPassword(dbParams.get("PASSWORD"));
			
			if (dbParams.get("AUTHENTICATIONMETHOD") != null)
			{
				ds.setAuthenticationMethod(dbParams.get("AUTHENTICATIONMETHOD"));
			} 
			else
			{
				ds.setAuthenticationMethod(ConfigProperty.jdbcDefaultAuth);
			}
			
			ds.setInitializationString(initializationString);
			ds.setMaxPooledStatements(ConfigProperty.dbPoolStatementLimit);
			
			//DB failover-related SQLServer JDBC-specific connection parameters
			if (dbParams.containsKey(DB_URL_PARAM_ALTERNATESERVERS)) {
				ds.setAlternateServers(dbParams.get(DB_URL_PARAM_ALTERNATESERVERS));
			}
			if (dbParams.containsKey(DB_URL_PARAM_CONNECTIONRETRYCOUNT)) {
				ds.setConnectionRetryCount(
						Integer.parseInt(dbParams.get(DB_URL_PARAM_CONNECTIONRETRYCOUNT)));
			}
			if (dbParams.containsKey(DB_URL_PARAM_CONNECTIONRETRYDELAY)) {
				ds.setConnectionRetryDelay(
						Integer.parseInt(dbParams.get(DB_URL_PARAM_CONNECTIONRETRYDELAY)));
			}
			if (dbParams.containsKey(DB_URL_PARAM_FAILOVERMODE)) {
				ds.setFailoverMode(dbParams.get(DB_URL_PARAM_FAILOVERMODE));
			}
			if (dbParams.containsKey(DB_URL_PARAM_FAILOVERPRECONNECT)) {
				ds.setFailoverPreconnect(
						Boolean.parseBoolean(dbParams.get(DB_URL_PARAM_FAILOVERPRECONNECT)));
			}
			if (dbParams.containsKey(DB_URL_PARAM_FAILOVERGRANULARITY)) {
				ds.setFailoverGranularity(dbParams.get(DB_URL_PARAM_FAILOVERGRANULARITY));
			}
			if (dbParams.containsKey(DB_URL_PARAM_ENCRYPTIONMETHOD)) {
				ds.setEncryptionMethod(dbParams.get(DB_URL_PARAM_ENCRYPTIONMETHOD));
			}
			if (dbParams.containsKey(DB_URL_PARAM_VALIDATESERVERCERTIFICATE)) {
				ds.setValidateServerCertificate(
						Boolean.parseBoolean(dbParams.get(DB_URL_PARAM_VALIDATESERVERCERTIFICATE)));
			}
			
			// The password is never written to the log; a fixed mask is printed in its place.
			logger.info(
					dsName + " configured to host: " 
					+ ds.getServerName() 
					+ ", port: " 
					+ ds.getPortNumber() 
					+ ", dbName: " 
					+ ds.getDatabaseName() + ", dbUser: " 
					+ ds.getUser() + ", authMode: " 
					+ ds.getAuthenticationMethod() 
					+ ", dbPswd: #######, maxPooledStatements: " 
					+ ds.getMaxPooledStatements()
					+ ", networkTimeout: " + ConfigProperty.dbNetworkTimeout
					+ ", pingTimeout: " + ConfigProperty.dbPingTimeout
					+ ", alternateServers: " + ds.getAlternateServers()
					+ ", connectionRetryCount: " + ds.getConnectionRetryCount()
					+ ", connectionRetryDelay: " + ds.getConnectionRetryDelay()
					+ ", failoverMode: " + ds.getFailoverMode()
					+ ", failoverPreconnect: " + ds.getFailoverPreconnect()
					+ ", failoverGranularity: " + ds.getFailoverGranularity()
					+ ", encryptionMethod: " + ds.getEncryptionMethod() 
					+ ", validateServerCertificate: " + ds.getValidateServerCertificate()
					+ ", initStr: " + ds.getInitializationString());
		} catch (Exception e) {
			logger.warn("Exception caught in DB.configureDataSource(), e= "+e);
		}	    
	}
	
	/*
	 * 	Parses a SQLServer JDBC connection URL and returns the host, port, database name, 
	 * user, password, and additional SQLServer JDBC-specific connection properties.
	 * 
	 * Example of a properly-formed connection URL:
	 * DB_URL=jdbc:playxtreme:mssqlserver://dbhost.example:1433;DATABASENAME=<database>;USER=<user>;PASSWORD=<password>;AlternateServers\=(althost.example\:1433)
	 */
	static private Map<String, String> parseDBUrl(String dbUrl)
	{
		Map<String, String> params = new HashMap<>();
		
		// Host and port are the text between // and the first ';', split on ':', so //h:1433;...
		// gives DB_HOST h and DB_PORT 1433. A URL with no ';' makes substring throw, and one with
		// no port makes the array index throw.
		int i = dbUrl.indexOf("//");
		int j = dbUrl.indexOf(';');
		String sub = dbUrl.substring(i+2, j);
		String[] strs = sub.split(":");
		params.put("DB_HOST", strs[0]);
		params.put("DB_PORT", strs[1]);

		/*
		 * Process the 'AlternateServers' param separately since it may contain a semicolon  
		 */
		String sub2 = dbUrl.substring(j+1);
		// Searched only after the first ';' and case-sensitively. The value is the text between
		// the first '(' and ')' after the key, so (alt:1433;alt2:1433) gives alt:1433;alt2:1433
		// with its inner ';' kept intact.
		i = sub2.indexOf(DB.DB_URL_PARAM_ALTERNATESERVERS);
		if (i >= 0) {
			int k = sub2.indexOf('(', i);
			j = sub2.indexOf(')', i);
			String altServers = sub2.substring(k+1, j);
			params.put(DB.DB_URL_PARAM_ALTERNATESERVERS, altServers);
			// Cuts out "AlternateServers" through ")" plus one more char (the ';' that follows),
			// so the remaining text splits cleanly on ';'. If AlternateServers is last with no
			// trailing ';', the cut stops at the end of the text.
			sub2 = sub2.substring(0, i) + sub2.substring(Math.min(j+2, sub2.length()));
		}
		
		// Each segment splits on its first '=' only, so values may contain '='. Keys are
		// upper-cased and values kept as written, and a later duplicate key overwrites an earlier
		// one. A segment with no '=', such as the empty one between two adjacent ';', is logged
		// and skipped.
		String[] strs2 = sub2.split(";");
		for (int k = 0; k < strs2.length; k++) {
			String[] strs3 = strs2[k].split("=", 2);
			if (strs3.length == 2) {
				params.put(strs3[0].toUpperCase(), strs3[1]);
			} else {
				String param = strs3.length > 0 ? strs3[0] : "null";
				logger.warn("DB.parseDBUrl(), invalid configuration for parameter: " + param);
			}
		}
		
		return params;
	}
}
