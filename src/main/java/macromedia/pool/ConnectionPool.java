package macromedia.pool;

import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import macromedia.jdbc.extensions.ExtConnection;
import macromedia.jdbc.extensions.ExtPooledConnection;

/**
 * Tracks every pooled connection this pool owns in cache, and the idle subset in free. A holder in
 * free is always also in cache. Callers must hold the pool's lock to touch either list.
 */
class ConnectionPool {

	/** List of connections. Some are free (available to give out to a client),
	 *  some are currently in use.
	 */
	private List cache, free;

	/** The data source to which the Connection Pool is connected to.
	 */
	private ConnectionPoolDataSource ds;
	
	private int initialPoolSize;
	private int minPoolSize;
	private int maxPoolSize;

	private String user;
	private String password;
	private static String footprint = "$Revision: #1 $";	

	private String groupName;
	
	private boolean tracing, logTimestamp, logTName;
	private String reauthentication;
	private boolean reauthenticationChecked;
    private String maxPoolSizeBehavior;

	private PrintWriter traceWriter = new PrintWriter(System.out, true);

	ConnectionPool(String groupName, ConnectionPoolDataSource ds, int initialPoolSize, int minPoolSize, int maxPoolSize, boolean tracing, String reauthentication, String maxPoolSizeBehavior) throws SQLException {
		this(groupName, ds, initialPoolSize, minPoolSize, maxPoolSize, tracing, reauthentication, maxPoolSizeBehavior, null, null);
	}

	ConnectionPool(String groupName, ConnectionPoolDataSource ds, int initialPoolSize, int minPoolSize, int maxPoolSize, boolean tracing, String reauthentication, String maxPoolSizeBehavior, String user, String password) throws SQLException {
		cache = new LinkedList();
		free = new LinkedList();

		this.ds = ds;
		this.groupName = groupName;
		this.initialPoolSize = initialPoolSize;
		this.minPoolSize = minPoolSize;
		// A maxPoolSize of 0 is stored as 0 and means no maximum. Any other value is raised to at
		// least minPoolSize, e.g. min 5 and max 3 gives 5.
		if (maxPoolSize != 0) {
			this.maxPoolSize = Math.max(minPoolSize, maxPoolSize);
		}
		this.user = user;
		this.password = password;
		this.tracing = tracing;
		this.reauthentication = reauthentication;
		this.reauthenticationChecked = false;
        this.maxPoolSizeBehavior = maxPoolSizeBehavior;
		writeTrace("*** ConnectionPool Created(" + groupName + ", " + ds + ", " + initialPoolSize + ", " + minPoolSize + ", " + maxPoolSize + ", " + user + ", " + "*******" + ")");

		// Preloads idle connections. A failure here propagates out of the constructor, so no pool
		// is built.
		enforceMinimum(initialPoolSize);
	}

	Connection getConnection() throws SQLException {
		return getCachedConnection().getConnection();
	}

	synchronized Connection getConnection(String user, String password) throws SQLException {
        // Under "HardCap", this waits while the pool is full and nothing is free, polling every
        // 500 ms with the lock released so other threads can return connections.
        if (maxPoolSizeBehavior.equalsIgnoreCase("HardCap")) {
            //This loop is used when enforcing hard cap on the number
            //of connections created per pool
            int currentTimeSpent = 0;
            // The login timeout is in seconds. 0 waits without limit; 2 gives up after four
            // waits. An interrupted wait surfaces as an SQLException.
            int loginTimeout = ds.getLoginTimeout()*1000;   //in milliseconds
            boolean waitForConnection = false;

            //poll in the pool only when the pool size is not full or there are free connections
            while (true) {
                synchronized(this) {
                    //we time out
                    if ((loginTimeout != 0) && (currentTimeSpent >= loginTimeout)) {
                        throw new SQLException("Login has timed out", "HYT00");
                    }

                    //we release the lock for other threads and wait for connections to clear up
                    if ((maxPoolSize != 0) && (cache.size() >= maxPoolSize) && (free.isEmpty())) {
                        waitForConnection = true;
                    }
                    else {
                        waitForConnection = false;
                        break; //break out of the synchronized block, and loop
                    }
                }

                //wait releases the method's lock while waiting
                if (waitForConnection) {
                    try {
                        wait(500);
                        currentTimeSpent += 500; //sleep time in between
                    } catch (Exception e) {
                        throw new SQLException(e.getMessage());
                    }
                }
            }
        }

		synchronized (this) {
			PooledConnectionHolder pch;
			PooledConnection pc;
			int i, freeSize = free.size();

			// Rotates the free list looking for a connection whose current user matches. Each miss
			// is put back at the tail, so one full pass leaves the order unchanged. An empty free
			// list falls through to creating a new connection.
			for (i = 0; i < freeSize; i++) {
				pch = (PooledConnectionHolder) free.remove(0);
				pc = pch.pc;
				if (user.equals(((ExtPooledConnection) pc).getCurrentUser())) {
					pch.reset();
					writeTrace("Reused free connection." );
					return pc.getConnection();
				} else if (i < freeSize-1) {
					free.add(pch);
					continue;
				} else {
					// No match was found, so the last free connection is switched to the requested
					// user. If switching throws, it goes back to free and a new connection is
					// created instead.
					try{
						((ExtPooledConnection) pc).setCurrentUser(user);
						pch.reset();
						writeTrace("Reused free connection." );
						writeTrace("Switch the user of the existing connection to "+user);
						return pc.getConnection();
					} catch (Exception e) {
						free.add(pch);

						pch = createCachedConnection(user, password);
						writeTrace("Created new connection." );
						return pch.getPooledConnection().getConnection();
					}	
				}
			}
			pch = createCachedConnection(user, password);
			writeTrace("Created new connection." );
			return pch.getPooledConnection().getConnection();
		}
	}

	/**
	 * Called when a client closes its logical connection. The holder stays in cache and only
	 * rejoins free.
	 */
	synchronized void connectionClosed(PooledConnectionHolder pch) {
		pch.free();
		free.add(pch);
		writeTrace("Connection was closed and added to the cache." );
	}

	// Called when an error occurred on a connection
	synchronized void connectionErrorOccurred(PooledConnectionHolder pch) {
		// Drops the broken connection from the pool. Errors while closing it are ignored.
		PooledConnection pc = pch.getPooledConnection();
		cache.remove(pch);
		try {
			pc.close();
		} catch (Throwable t) {}
		writeTrace("Connection error occured." );
	}

	synchronized void doMaintenance(long maxIdleTime) {

		// 0 disables idle eviction. Expired holders are gathered first and removed afterwards,
		// because removing from free while iterating it would throw
		// ConcurrentModificationException.
		if (maxIdleTime != 0) {
			PooledConnectionHolder pch;
			LinkedList list = new LinkedList();
			Iterator it = free.iterator();
			long currentTime = System.currentTimeMillis();
			while (it.hasNext()) {
				pch = (PooledConnectionHolder) it.next();
				if (pch.timeIdle(currentTime) >= maxIdleTime) {
					list.add(pch);
				}
			}
			it = list.iterator();
			while (it.hasNext()) {
				pch = (PooledConnectionHolder) it.next();
				free.remove(pch);
				// The listener is detached before closing, so the holder receives no events from
				// this close.
				pch.pc.removeConnectionEventListener(pch);
				cache.remove(pch);
				try {
					pch.pc.close();
					writeTrace("Dumped free connection." );
				} catch (SQLException se) {}
			}
		}
		// Runs after eviction, so evicted connections can be replaced. A failure is only traced,
		// and the maximum is still enforced.
		try {
			enforceMinimum(minPoolSize);
		} catch (SQLException se) {
			writeTrace("SQLException ocurred during maintenance:" );
			writeTrace(se.getMessage());
			writeTrace(Arrays.toString(se.getStackTrace()));
		}
		enforceMaximum(maxPoolSize);
	}
	
	synchronized void close() {
		writeTrace("Closing a pool of the group " + groupName );
		// Zeroing both limits makes later maintenance create and trim nothing. Every connection is
		// closed, including those in use.
		minPoolSize = 0;
		maxPoolSize = 0;
		while (!cache.isEmpty()) {
			PooledConnectionHolder pch = (PooledConnectionHolder) cache.remove(0);
			free.remove(pch);
			PooledConnection pooledConnection = pch.getPooledConnection();
			try {
				pooledConnection.close();
			} catch (SQLException se) {
				writeTrace("SQLException ocurred while removing the connection from the cache:" );
				writeTrace(se.getMessage());
				writeTrace(Arrays.toString(se.getStackTrace()));
			}
		}
		writeTrace("Pool closed" );
	}
	
	int getNrPooledConnections() {
		return cache.size();
	}

	int getNrFreeConnections() {
		return free.size();
	}

	boolean isEmpty() {
		// An empty pool is dropped from its group during maintenance.
		return cache.size() == 0;
	}

	/* Setting tracing flag from the PooledConnectionDataSource object */
	void setTracing(boolean tracing) {
		this.tracing = tracing;
	}

	/* Setting to log the timestamp*/
	void setLogTimestamp(boolean logTimestamp) {
		this.logTimestamp = logTimestamp;
	}
	
	/* Setting to log the thread name*/
	void setLogTName(boolean logTName) {
		this.logTName = logTName;
	}

	/**
	 * Same HardCap wait as getConnection(user, password). After it, the head of free is reused, or
	 * a connection is created with the pool's own credentials.
	 */
	private synchronized PooledConnection getCachedConnection() throws SQLException {
        if (maxPoolSizeBehavior.equalsIgnoreCase("HardCap")) {
            //This loop is used when enforcing hard cap on the number
            //of connections created per pool
            int currentTimeSpent = 0;
            int loginTimeout = ds.getLoginTimeout()*1000;   //in milliseconds
            boolean waitForConnection = false;

            //poll in the pool only when the pool size is not full or there are free connections
            while (true) {
                synchronized(this) {
                    //we time out
                    if ((loginTimeout != 0) && (currentTimeSpent >= loginTimeout)) {
                        throw new SQLException("Login has timed out", "HYT00");
                    }

                    //we release the lock for other threads and wait for connections to clear up
                    if ((maxPoolSize != 0) && (cache.size() >= maxPoolSize) && (free.isEmpty())) {
                        waitForConnection = true;
                    }
                    else {
                        waitForConnection = false;
                        break; //break out of the synchronized block, and loop
                    }
                }

                //wait releases the method's lock while waiting
                if (waitForConnection) {
                    try {
                        wait(500);
                        currentTimeSpent += 500; //sleep time in between
                    } catch (Exception e) {
                        throw new SQLException(e.getMessage());
                    }
                }
            }
        }

		synchronized(this) {
			PooledConnectionHolder pch;

			if (!free.isEmpty()) {
				pch = (PooledConnectionHolder) free.remove(0);
				pch.reset();
				writeTrace("Reused free connection." );
				return pch.pc;
			} else {
				pch = createCachedConnection();
				writeTrace("Created new connection." );
				return pch.getPooledConnection();
			}
		}


	}

	private void enforceMinimum(int minPoolSize) throws SQLException {
        // Under "HardCap" with a maximum, preloading is clamped to the room left, e.g. max 10, 8
        // held and min 5 gives 2.
        if (maxPoolSizeBehavior.equalsIgnoreCase("HardCap") && (maxPoolSize != 0)) {
            if (cache.size() >= maxPoolSize)
                minPoolSize = 0;   //no preloading it out of the limit, the limit is reached
            else
    			minPoolSize = Math.min(minPoolSize, maxPoolSize-cache.size()); //to preload only ones up to the maxPoolSize
        }

		int nrFreeConnections = getNrFreeConnections();

		// Counts idle connections, not total ones, e.g. 1 free and a minimum of 3 creates 2 more.
		for (int i = nrFreeConnections; i < minPoolSize; i++) {
			PooledConnectionHolder pch = createCachedConnection();
			pch.free();
			free.add(pch);
		}
		writeTrace("Enforced minimum!\nNrFreeConnections was: " + nrFreeConnections );
	}

	private void enforceMaximum(int maxPoolSize) {
		// 0 means no maximum. Only idle connections are trimmed, oldest first, e.g. 7 free and max
		// 5 closes the first 2. Close failures are only traced.
		if (maxPoolSize != 0) {
			int nrFreeConnections = getNrFreeConnections();

			for (int i = nrFreeConnections; i > maxPoolSize; i--) {
				PooledConnectionHolder pch = (PooledConnectionHolder) free.remove(0);
				PooledConnection pooledConnection = pch.getPooledConnection();
				cache.remove(pch);
				try {
					pooledConnection.close();
				} catch (SQLException se) {
					writeTrace("SQLException ocurred while removing the connection from the cache:" );
					writeTrace(se.getMessage());
					writeTrace(Arrays.toString(se.getStackTrace()));
				}
			}
			writeTrace("Enforced maximum!\nNrFreeConnections was: " + nrFreeConnections );
		}
	}

	private PooledConnectionHolder createCachedConnection() throws SQLException {
		return createCachedConnection(null, null);
	}

	private PooledConnectionHolder createCachedConnection(String user, String password) throws SQLException {
		Connection con = null;
		PooledConnection pc = null;

		// A null user falls back to the pool's credentials, and to the data source's defaults when
		// those are null too.
		if (user==null) {
			if ( this.user == null )
				pc = ds.getPooledConnection();
			else
				pc = ds.getPooledConnection(this.user, this.password);
		} else {
			pc = ds.getPooledConnection(user,password);
		}
		try {
			con = pc.getConnection();
			// With "enable", reauthentication support is checked once per pool, on the first
			// connection created. The UnsupportedOperationException is unchecked, so the
			// SQLException handler below does not catch it.
			if ( reauthentication.equalsIgnoreCase("enable") && reauthenticationChecked == false ){
				if ( !(((ExtConnection)con).supportsReauthentication()) ){
					throw new UnsupportedOperationException("Reauthentication is not supported.");
				}
				reauthenticationChecked = true;
			}
			// Challenge/response check against the driver before the connection is pooled
			CallableStatement call = con.prepareCall("--!ddtc!\n{call ddtc(?)}");
			long k1 = new Random().nextLong();

			long k2 = k1 ^ 0x1B69B4BE052FAB1L;

			call.setLong(1, k1);
			call.execute();

			long k3 = call.getLong(1);

			call.close();
			// The probing logical connection is closed before pooling, so the first caller gets a
			// fresh one from pc.
			con.close();

			if (k3 == k2/3L) {
				PooledConnectionHolder pch = new PooledConnectionHolder(this, pc);
				pc.addConnectionEventListener(pch);
				// The new holder joins cache only. Callers decide whether it goes to free.
				cache.add(pch);
				pch.reset();
				return pch;
			}
		} catch (SQLException e) {}

		throw new SQLException("The Pool Manager is unable to create a pooled connection!");
	}

	int getInitialPoolSize() {
		return initialPoolSize;
	}

	int getMaxPoolSize() {
		return maxPoolSize;
	}

	int getMinPoolSize() {
		return minPoolSize;
	}

	private void writeTrace(String message) {
        // The prefix masks the password. With reauthentication enabled the user is left out.
        if (!tracing) return;

		String threadName = "";
		if ( logTName ) {
			threadName = "("+Thread.currentThread().getName()+")"; 
		}
		StringBuilder time=new StringBuilder(25);
		// Builds "(yyyy/MM/dd HH:mm:ss.SSS)" in local time with zero padding, e.g. minute 5 as
		// "05" and 7 ms as "007".
		if ( logTimestamp ) {
			Date ts = new Date();
			time.append('(');
			time.append(ts.getYear()+1900);
			time.append('/');
			int _tmp=ts.getMonth()+1;
			if ( _tmp < 10){
				time.append('0');					
			}
			time.append(_tmp);
			time.append('/');
			_tmp=ts.getDate();
			if (_tmp < 10) {
				time.append('0');
			}
			time.append(_tmp);
			time.append(' ');
			_tmp=ts.getHours();
			if (_tmp < 10) {
				time.append('0');
			}
			time.append(_tmp);
			time.append(':');
			_tmp=ts.getMinutes();
			if (_tmp < 10) {
				time.append('0');
			}
			time.append(_tmp);
			time.append(':');
			_tmp=ts.getSeconds();
			if (_tmp < 10) {
				time.append('0');
			}
			time.append(_tmp);
			time.append('.');
			_tmp=(int)(ts.getTime()%1000);
			if (_tmp < 100) {
				time.append('0');				
			}
			if (_tmp < 10) {
				time.append('0');
			}
			time.append(_tmp);
			time.append(')');
		}

		String prefix=null;
		if ( reauthentication.equalsIgnoreCase("enable")) {
			prefix=groupName+threadName+time+": ";
		} else {
			if( user != null){
				if( password != null)
					prefix=user+"/"+"********"+"@"+groupName+threadName+time+": ";
				else
					prefix=user+"@"+groupName+threadName+time+": ";
			} else {
				prefix=groupName+threadName+time+": ";
			}
		}
		traceWriter.println();
		traceWriter.println(prefix+message);
		traceWriter.println(prefix+"Number pooled connections = "+getNrPooledConnections()+".");
		traceWriter.println(prefix+"Number free connections = "+getNrFreeConnections()+".");
		traceWriter.println();
	}
}
