package macromedia.pool;

/**
 * Implementation of the ConnectionPoolMonitorMBean that reports the state
 * of a connection pool.
 */
public class ConnectionPoolMonitor implements ConnectionPoolMonitorMBean {

	private ConnectionPool pool;
	private String         name;
	private static String footprint = "$Revision: #1 $";	

	/**
	 * Creates a new connection pool monitor with the pool and name provided (typically
	 * the name of the pooled connection datasource itself)
	 * @param pool The connection pool to monitor
	 * @param name The name reported by this monitor
	 */
	public ConnectionPoolMonitor(ConnectionPool pool, String name) {
		this.pool = pool;
		this.name = name;
	}

	/**
	 * Returns the name of this pool
	 * @see ConnectionPoolMonitorMBean#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the total number of connections in this pool used and unused
	 * @see ConnectionPoolMonitorMBean#getPoolSize()
	 */
	public int getPoolSize() {
		return pool.getNrPooledConnections();
	}

	/**
	 * Returns the number of connections NOT in use (available for reuse by new borrowers)
	 * @see ConnectionPoolMonitorMBean#getNumAvailable()
	 */
	public int getNumAvailable() {
		return pool.getNrFreeConnections();
	}

	/**
	 * Returns the number of connections in use (NOT available for reuse)
	 * @see ConnectionPoolMonitorMBean#getNumActive()
	 */
	public int getNumActive() {
		// Derived as total minus idle, e.g. 8 pooled and 3 free gives 5 active.
		return getPoolSize() - getNumAvailable();
	}

	/**
	 * The initial pool size, number of free connections created
	 * when the pool is created
	 * @see ConnectionPoolMonitorMBean#getInitialPoolSize()
	 */
	public int getInitialPoolSize() {
		return pool.getInitialPoolSize();
	}

	/**
	 * Returns the minimum pool size, the number of free connections
	 * in the pool maintained by the maintenance
	 * @see ConnectionPoolMonitorMBean#getMinPoolSize()
	 */
	public int getMinPoolSize() {
		// Returns 0 after the pool is closed.
		return pool.getMinPoolSize();
	}

	/**
	 * Returns the maximum pool size
	 * @see ConnectionPoolMonitorMBean#getMaxPoolSize()
	 */
	public int getMaxPoolSize() {
		// Returns 0 when no maximum was configured, and also after the pool is closed.
		return pool.getMaxPoolSize();
	}
}
