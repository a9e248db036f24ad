package macromedia.pool;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.sql.ConnectionPoolDataSource;

/**
 * Holds one ConnectionPool per credential key, all sharing one configuration, one maintenance
 * thread and one shutdown hook.
 */
class ConnectionPoolGroup {

	private static String footprint = "$Revision: #1 $";	

	private Hashtable pools = new Hashtable();

	private String name;

	private ConnectionPoolMaintenance maintenance;

	private int initialPoolSize;
	private int minPoolSize;
	private int maxPoolSize;
	private long maxIdleTime, propertyCycle;

	private ConnectionPoolDataSource cpds;

	private boolean tracing, logTimestamp, logTName;
	private String reauthentication, maxPoolSizeBehavior;
	
	ConnectionPoolGroup(PooledConnectionDataSource ds) throws SQLException {

		initialPoolSize = ds.getInitialPoolSize();
		minPoolSize = ds.getMinPoolSize();
		maxPoolSize = ds.getMaxPoolSize();

		// Seconds are converted to milliseconds, e.g. 300 becomes 300000.
		maxIdleTime = ds.getMaxIdleTime()*1000;
		propertyCycle = ds.getPropertyCycle()*1000;

		tracing = ds.isTracing();

		logTimestamp = ds.getLogTimestamp();

		logTName = ds.getLogTName();

		name = ds.getPoolName();
		reauthentication = ds.getReauthentication();

		maxPoolSizeBehavior = ds.getMaxPoolSizeBehavior();

		if (name == null) {
			name = ds.getDataSourceName();
		}

		cpds = ds.getCpds();
		
		try {
			// Closes every pool at JVM exit. NoSuchMethodError is caught for runtimes without
			// shutdown hooks, and any failure to register is ignored.
			ConnectionPoolShutdown shutdown = new ConnectionPoolShutdown(this);
			Runtime.getRuntime().addShutdownHook(shutdown);
		} catch (NoSuchMethodError nsme) {
		} catch (Exception e) {
		}
	}

	synchronized ConnectionPool getConnectionPool(String user, String password, String hashcode) throws SQLException {

		ConnectionPool pool = (ConnectionPool) pools.get(hashcode);

		if (pool == null) {
			// An empty user string builds a pool without stored credentials.
			pool = "".equals(user) ? new ConnectionPool(name, cpds, initialPoolSize, minPoolSize, maxPoolSize, tracing, reauthentication, maxPoolSizeBehavior) : new ConnectionPool(name, cpds, initialPoolSize, minPoolSize, maxPoolSize, tracing, reauthentication, maxPoolSizeBehavior, user, password) ;
			pools.put(hashcode, pool);

			/* If the pools has been registered as tracing,
			 * then the tracing boolean is set with the 
			 * information from its associated 
			 * PooledConnectionDataSource.
			 */
			if(tracing) {
				pool.setTracing(true);
			}
			
			/* If the pools has been registered as logging timestamp,
			 * then the logTimestamp boolean is set with the 
			 * information from its associated 
			 * PooledConnectionDataSource.
			 */
			pool.setLogTimestamp(logTimestamp);

			/* If the pools has been registered as logging tname,
			 * then the logTName boolean is set with the 
			 * information from its associated 
			 * PooledConnectionDataSource.
			 */
			pool.setLogTName(logTName);

			// The maintenance thread starts with the first pool and is restarted when a pool is
			// created after all pools emptied.
			if (maintenance == null) {
				maintenance = new ConnectionPoolMaintenance(this, propertyCycle);
				maintenance.start();
			}
		}
		return pool;
	}

	synchronized void doMaintenance() {

		boolean allPoolsEmpty = true;
		Iterator iterator = pools.values().iterator();

		while (iterator.hasNext()) {
			ConnectionPool pool = (ConnectionPool) iterator.next();
			pool.doMaintenance(maxIdleTime);
			if (pool.isEmpty()) {
				// Empty pools are discarded. Once none are left, the thread is stopped and dropped
				// so a later pool can start a new one.
				iterator.remove();
			} else {
				allPoolsEmpty = false;
			}
		}
		if (allPoolsEmpty) {
			maintenance.stopMaintenance();
			maintenance = null;
		}
	}
	
	synchronized void close() {
		if (maintenance != null) {
			maintenance.stopMaintenance();
			maintenance = null;
		}

		Iterator iterator = pools.values().iterator();
		while (iterator.hasNext()) {
			ConnectionPool pool = (ConnectionPool) iterator.next();
			pool.close();
		}
	}
}
