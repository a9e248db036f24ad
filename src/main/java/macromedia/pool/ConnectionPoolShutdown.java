/*
 * Shutdown-hook thread that closes all pools of its group when the JVM exits.
 */
package macromedia.pool;

class ConnectionPoolShutdown extends Thread {

	ConnectionPoolGroup pools;

	private static String footprint = "$Revision: #1 $";	
	
	ConnectionPoolShutdown(ConnectionPoolGroup pools) {
		this.pools = pools;
	}
	
	public void run() {
		pools.close();
	}
}
