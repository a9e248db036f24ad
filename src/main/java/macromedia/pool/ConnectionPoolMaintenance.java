/*
 * Runs a daemon thread that calls the group's doMaintenance once per cycle, a cycle of 0 becoming
 * 60000 ms, until stopMaintenance sets the flag.
 */
package macromedia.pool;

class ConnectionPoolMaintenance extends Thread {

	ConnectionPoolGroup pools;

	long timeout, propertyCycle;

	boolean requestStop;

	private static String footprint = "$Revision: #1 $";	

	ConnectionPoolMaintenance(ConnectionPoolGroup pools, long propertyCycle) {
		this.pools = pools;
		this.propertyCycle = (propertyCycle != 0L) ? propertyCycle : 60000L;
		this.timeout = this.propertyCycle;
		requestStop = false;
		setDaemon(true);
	}

	void setPropertyCycle(long propertyCycle) {
		this.propertyCycle = (propertyCycle != 0L) ? propertyCycle : 60000L;
		this.timeout = this.propertyCycle;
		// Interrupting ends the current sleep early, so maintenance runs at once and the new cycle
		// follows.
		interrupt();
	}

	void stopMaintenance() {
		requestStop = true;
	}
	
	public void run() {
		while (true) {
			try {
				sleep(timeout);
			} catch (InterruptedException e) {}
			// The flag is seen only after a sleep ends.
			if (requestStop) {
				return;
			}
			pools.doMaintenance();
		}
	}
}
