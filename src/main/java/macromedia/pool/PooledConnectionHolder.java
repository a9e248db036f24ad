/*
 * Wraps one PooledConnection held by a pool and records whether it is in use or idle, with the
 * time of the last change. The listener callbacks pass close and error events to the owning pool,
 * and the stored time yields how long it has been connected or idle.
 */
package macromedia.pool;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
   This class holds the underlying PooledConnection. It is 
   what is actually stored in the pool.
*/
class PooledConnectionHolder implements ConnectionEventListener
{
    ConnectionPool pool;
    PooledConnection pc;
    long timeSync;        // System.currentTimeMillis() value of last set
    boolean connected;    // true if in use
    boolean freed;        // true if idle
    private  static String footprint = "$Revision: #1 $";

    PooledConnectionHolder(ConnectionPool pool, PooledConnection pc)
    {
        this.pool = pool;
        this.pc = pc;
    }

    PooledConnection getPooledConnection()
    {
        return pc;
    }

    /**
     * reset and free keep connected and freed opposite and restamp timeSync, so elapsed time
     * counts only the current state.
     */
    void reset()
    {
        connected = true;
        freed = false;
        timeSync = System.currentTimeMillis();
    }

    void free()
    {
        freed = true;
        connected = false;
        timeSync = System.currentTimeMillis();
    }

    public synchronized void connectionClosed(ConnectionEvent event)
    {
        pool.connectionClosed(this);
    }

    public synchronized void connectionErrorOccurred(ConnectionEvent event)
    {
        pool.connectionErrorOccurred(this);
    }

    long timeConnected(long now)
    {
        // Example: stamped at 1000, now 1500 gives 500 ms; a holder not in use gives 0.
        if (!connected)
        {
            return 0;
        }
        return (now - timeSync);
    }

    long timeIdle(long now)
    {
        if (!freed)
        {
            return 0;
        }
        return (now - timeSync);
    }
}
