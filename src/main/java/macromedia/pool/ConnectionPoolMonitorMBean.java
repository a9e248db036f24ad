package macromedia.pool;

/**
 * This interface defines the operations available in a MBean which makes available
 * the current connection pool status
 */
public interface ConnectionPoolMonitorMBean {

	String footprint = "$Revision: #1 $";	

	/**
	 * Returns the name of this pool
	 * @return Pool name
	 */
	public String getName();

	/**
	 * Returns the total number of connections in this pool used and unused
	 * @return Total number of connections
	 */
	public int getPoolSize();

	/**
	 * Returns the number of connections in use (NOT available for reuse)
	 * @return Number of connections in use (NOT available for reuse)
	 */
	public int getNumActive();

	/**
	 * Returns the number of connections NOT in use (available for reuse by new borrowers)
	 * @return Number of connections not in use
	 */
	public int getNumAvailable();

	/**
	 * Returns the initial pool size, the number of free connections created with the pool
	 * @return Initial pool size
	 */
	public int getInitialPoolSize();

	/**
	 * Returns the minimum pool size, the number of free connections in the pool
	 * @return Minimum pool size
	 */
	public int getMinPoolSize();

	/**
	 * Returns the maximum pool size
	 * @return Maximum pool size
	 */
	public int getMaxPoolSize();

}
