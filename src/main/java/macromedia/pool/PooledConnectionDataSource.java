package macromedia.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;

import macromedia.jdbc.extensions.ExtDataSource;

/**
   <p>A DataSource implementation that maintains pools of Connections to the database.</p>
   
   <p>This DataSource implementation is returned by the
   PooledConnectionDataSourceFactory when a lookup is performed.</p>

   <p>When this class is used to get connections (PooledConnectionDataSource.getConnection),
   a ConnectionPoolGroup is used to acquire connections.
   One group handles all connections for a pool name. A group may have multiple
   connection pools based on user credentials for the connection.</p>

   @see         PooledConnectionDataSourceFactory
*/
public class PooledConnectionDataSource implements javax.sql.DataSource, javax.naming.Referenceable, java.io.Serializable
{
    static final String DESCRIPTION = "description";
    static final String DATASOURCENAME = "dataSourceName";
    static final String POOLNAME = "poolName";
    static final String INITIALPOOLSIZE = "initialPoolSize"; 
    static final String MINPOOLSIZE = "minPoolSize";
    static final String MAXPOOLSIZE = "maxPoolSize";
    static final String MAXIDLETIME = "maxIdleTime";
    static final String PROPERTYCYCLE = "propertyCycle";
    static final String TRACING = "tracing";
    static final String LOGTIMESTAMP = "logTimestamp";
    static final String LOGTNAME = "logTName";
    static final String REAUTHENTICATION = "reauthentication";
    static final String MAXPOOLSIZEBEHAVIOR = "maxPoolSizeBehavior";

    private static  String footprint = "$Revision: #1 $";

    // pool name -> ConnectionPoolGroup
    private static Hashtable hash = new Hashtable();
    /**
     * Static like the group table, so monitors are shared by every instance in the JVM. close()
     * leaves this list as it is, so a monitor outlives the pools it was made for.
     */
    private static ArrayList monitors = new ArrayList();

    private String description;

    private ConnectionPoolDataSource cpds;
    
    /**
     * Once true, every setter throws UnsupportedOperationException. The factory sets it after
     * rebuilding an instance, and readObject sets it after deserializing one.
     */
    private boolean createdByLookup = false;
    private String dataSourceName;
    private String poolName;    
    private int initialPoolSize;    
    private int minPoolSize;    
    private int maxPoolSize;    
    private int maxIdleTime;   
    private int propertyCycle;
    private boolean tracing;
    private boolean logTimestamp;
    private boolean logTName;
    private String reauthentication = "disable";
    private boolean supportsMBeans = true;
    private String maxPoolSizeBehavior = "SoftCap";



    /**
       Create a new PooledConnectionDataSource with reauthentication disabled
       and the "SoftCap" maxPoolSizeBehavior.
    */
    public PooledConnectionDataSource()
    {
    }

    /**
       Return a reference that can be used by JNDI to rebuild this data source on lookup.
    */
    public Reference getReference() throws NamingException
    {
        // Records the runtime class name, so a subclass is named rather than this class. The
        // factory matches it with startsWith.
        Reference reference = new Reference(this.getClass().getName(), new PooledConnectionDataSourceFactory().getClass().getName(), null);

        if (description != null)
        {
            reference.add(new StringRefAddr(DESCRIPTION, description));
        }

        // A reference without a data source name could not be rebuilt, because the factory looks
        // that name up.
        if (dataSourceName == null)
        {
            throw new NamingException("The DataSource used to create connections for this connection pool must be specified by calling one of the setDataSourceName methods.");
        }
        reference.add(new StringRefAddr(DATASOURCENAME, dataSourceName));

        if (poolName == null)
        {
            // This is the case where the user has not specified a poolName.
            // PooledConnectionDataSourceFactory.getObjectInstance will determine the pool name
            // to use if one wasn't specified
            reference.add(new StringRefAddr(POOLNAME, ""));
        }
        else
        {
            reference.add(new StringRefAddr(POOLNAME, poolName));
        }

        // Numbers are written as decimal strings, and the factory reads them back with
        // Integer.parseInt.
        reference.add(new StringRefAddr(INITIALPOOLSIZE, Integer.toString(initialPoolSize)));
        reference.add(new StringRefAddr(MINPOOLSIZE, Integer.toString(minPoolSize)));
        reference.add(new StringRefAddr(MAXPOOLSIZE, Integer.toString(maxPoolSize)));
        reference.add(new StringRefAddr(PROPERTYCYCLE, Integer.toString(propertyCycle)));
        reference.add(new StringRefAddr(MAXIDLETIME, Integer.toString(maxIdleTime)));
        // Written as "true" or "false". The factory reads any value other than a case-insensitive
        // "true" as false.
        reference.add(new StringRefAddr(TRACING, (tracing ? Boolean.TRUE.toString() : Boolean.FALSE.toString())));
        reference.add(new StringRefAddr(LOGTIMESTAMP, logTimestamp ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
        reference.add(new StringRefAddr(LOGTNAME, logTName ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
        reference.add(new StringRefAddr(REAUTHENTICATION, reauthentication));
        reference.add(new StringRefAddr(MAXPOOLSIZEBEHAVIOR, maxPoolSizeBehavior));
        
        return reference;
    }

    /**
       Setter for the Description property.

       @param desc Sets the description for the PooledConnectionDataSource instance
    */
    public void setDescription(String desc)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        description = desc;
    }

    /**
       Getter for the Description property.

       @return The description for the PooledConnectionDataSource instance
    */
    public String getDescription()
    {
        return description;
    }

    /**
       Indicates that the instance was created by a lookup.
    */
    public void setCreatedByLookup()
    {
        createdByLookup = true;
    }


    /**
       Setter for the DataSourceName property. The DataSource with 
       this property value will be used to pool connections.

       @param dsName Sets data source name for this pool
    */
    public void setDataSourceName(String dsName)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        dataSourceName = dsName;
    }

    /**
       Sets the DataSourceName as well as a reference to an active ConnectionPoolDataSource.

       @param dsName  Name of the DataSource that will be used to pool connections.
       @param cpds    Connection factory that will be used to maintain the pool.
    */
    public void setDataSourceName(String dsName, ConnectionPoolDataSource cpds)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        dataSourceName = dsName;
        this.cpds = cpds;
    }

    /**
       Set the DataSourceName and initializes internal ConnectionPoolDataSource used to 
       maintain connections in the pool. This method does the lookup inside a try/catch 
       block so that we don't force exception handling during the use of this object.

       @param dsName  JNDI name of the data source that will be used to create connections 
       for the new connection pool. That data source must be bound to this context.
       @param context Context that should be checked for the ds.
    */
    public void setDataSourceName(String dsName, Context context)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        try
        {
            // A failed lookup leaves cpds at its earlier value, which may be null, while
            // dataSourceName is still updated below. A bound object that is not a
            // ConnectionPoolDataSource throws ClassCastException, which is not caught.
            cpds = (ConnectionPoolDataSource) context.lookup(dsName);
        }
        catch (NamingException ne)
        {
            // swallow this exception. This is ok since we'll check the cpds when the datasource
            // is actually used.
        }

        dataSourceName = dsName;
    }

    /**
       Getter for the DataSourceName property.

       @return The data source we use to obtain connections for this instance
    */
    public String getDataSourceName()
    {
        return dataSourceName;
    }

    /**
       Setter for the PoolName property. This is the name that
       will be used to find the connection pool.
   
       @param pn Name of this pool.
    */
    public void setPoolName(String pn)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        poolName = pn;
    }

    /**
       Getter for the PoolName property

       @return Name of this pool.
    */
    public String getPoolName()
    {
        return poolName;
    }

    /**
       Setter for the InitialPoolSize property.

       @param ips Sets the initial number of Connections in the pool.
    */
    public void setInitialPoolSize(int ips)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        initialPoolSize = ips;
    }

    /**
       Getter for the InitialPoolSize property

       @return The initial number of Connections in the pool.
    */
    public int getInitialPoolSize()
    {
        return initialPoolSize;
    }

    /**
       Setter for the MinPoolSize property. 

       @param mpz Specifies the minimum number of Connections in a pool.
    */
    public void setMinPoolSize(int mpz)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        minPoolSize = mpz;
    }

    /**
       Getter for the minPoolSize property.

       @return The minimum number of Connections in a pool.
    */
    public int getMinPoolSize()
    {
        return minPoolSize;
    }

    /**
       Setter for the MaxPoolSize property. 

       @param mxpz Specifies the maximum number of Connections in a pool.
    */
    public void setMaxPoolSize(int mxpz)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        maxPoolSize = mxpz;
    }

    /**
       Getter for the MaxPoolSize property.

       @return The maximum number of Connections in this pool
    */
    public int getMaxPoolSize()
    {
        return maxPoolSize;
    }

    /**
       Setter for the PropertyCycle property.

       @param propCycle Sets the propertyCycle for this datasource.
    */
    public void setPropertyCycle(int propCycle)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        propertyCycle = propCycle;
    }

    /**
       Getter for the PropertyCycle property.

       @return The propertyCycle for this pool.
    */
    public int getPropertyCycle()
    {
        return propertyCycle;
    }

    /**
       Sets the value for the maxIdleTime property.

       @param mIdleTime Sets value for maxIdleTime property, the time an idle
       Connection may stay in the pool.
    */
    public void setMaxIdleTime(int mIdleTime)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        maxIdleTime = mIdleTime;
    }

    /**
       Getter for the maxIdleTime property.

       @return The time an idle connection can stay in the pool.
    */
    public int getMaxIdleTime()
    {
        return maxIdleTime;
    }

    /**
       Setter for the tracing property.

       @param trc JDBC Tracing will be turned on/off for this connection pool group.
    */
    public void setTracing(boolean trc)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        tracing = trc;
    }

    /**
       Getter for the tracing property.

       @return Determines if JDBC tracing is turned on for this connection pool.
    */
    public boolean isTracing()
    {
        return tracing;
    }


    /**
       Setter for the logTimestamp property.

       @param lts When JDBC tracing is on for this connection pool group, set this property to determine
       if a time stamp will logged in the log for each entry
    */
    public void setLogTimestamp(boolean lts)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        logTimestamp = lts;
    }

    /**
       Getter for the logTimestamp property.

       @return Determines if a time stamp is logged for each trace entry.
    */
    public boolean getLogTimestamp()
    {
        return logTimestamp;
    }

    /**
       Setter for the logTName property.

       @param ltn When JDBC tracing is on for this connection pool group, set this property to determine
       if the thread name will logged in the log for each entry.
    */
    public void setLogTName(boolean ltn)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        logTName = ltn;
    }

    /**
       Getter for the logTName property.

       @return Determines if the thread name is logged for each trace entry.
    */
    public boolean getLogTName()
    {
        return logTName;
    }

    /**
       Setter for the reauthentication property. Any value other than "enable"
       (case-insensitive) sets it to "disable". When it is disabled, separate pools
       are kept per authenticated user.

       @param ra "enable" or "disable"
    */
    public void setReauthentication(String ra)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        // A null argument is not accepted here, unlike setMaxPoolSizeBehavior. The caller's case
        // is kept, for example "ENABLE", which is why getConnection compares without regard to
        // case.
        if (ra.equalsIgnoreCase("enable"))
        {
            reauthentication = ra;
        }
        else
        {
            reauthentication = "disable";
        }
    }

    /**
       If the value of reauthentication returned is "disable", a pool is kept for each
       authenticated user. If it returns "enable", one pool is used and connections are
       obtained with the user credentials supplied during PooledConnectionDataSource.getConnection().

       @return "enable" or "disable"
    */
    public String getReauthentication()
    {
        return reauthentication;
    }

    /**
       Setter for the maxPoolSizeBehavior property.

       @param mps "HardCap" (case-insensitive) keeps that value; any other value,
       including null, sets "SoftCap".
    */
    public void setMaxPoolSizeBehavior(String mps)
    {
        if (createdByLookup)
        {
            throw new UnsupportedOperationException("Property is read only.");
        }

        // default to SoftCap behavior
        if (mps != null && mps.equalsIgnoreCase("HardCap"))
        {
            // Keeps the caller's case, so the stored value may be "hardcap" rather than "HardCap".
            maxPoolSizeBehavior = mps;
        }
        else
        {
            maxPoolSizeBehavior = "SoftCap";
        }
    }

    /**
       Getter for maxPoolSizeBehavior property.    
       
       @return "SoftCap" or "HardCap"
    */
    public String getMaxPoolSizeBehavior()
    {
        return maxPoolSizeBehavior;
    }
    
    /**
       Obtains a connection from this Data Source.
    */
    public Connection getConnection() throws SQLException
    {
        ConnectionPoolDataSource datasource = getCpds();
        // Uses the user and password configured on the underlying data source. Both getCpds and
        // the cast must succeed: getCpds throws SQLException if no data source object was set, and
        // the object must be an ExtDataSource.
        return getConnection(((ExtDataSource)datasource).getUser(), ((ExtDataSource)datasource).getPassword());
    }

    /**
       Obtains a connection from this Data Source.
    */
    public synchronized Connection getConnection(String username, String password) throws SQLException
    {
        Connection conn = null;

        // The fallback is stored in poolName, so later calls and getReference see the data source
        // name as the pool name, even on a read-only instance.
        if ((poolName == null) || (poolName.length() == 0))
        {
            poolName = this.getDataSourceName();
        }

        // Groups are keyed only by pool name. Two instances with the same pool name share one
        // group, which is built from whichever instance asked first.
        ConnectionPoolGroup pooledConns;
        synchronized (hash)
        {
            pooledConns = (ConnectionPoolGroup) hash.get(poolName);
            if (pooledConns == null)
            {
                pooledConns = new ConnectionPoolGroup(this);
                hash.put(poolName, pooledConns);
            }
        }

        // When disabled, each resolved user gets its own pool and monitor. For example, pool
        // "orders" and user "app" give the monitor name "orders-app", and no user at all gives
        // "orders-$NULL$".
        if (reauthentication.equalsIgnoreCase("disable"))
        {
            // get the user credentials
            String userCred = ((ExtDataSource) getCpds()).getAuthenticatedUser(username);
            if (userCred == null || userCred.length() == 0)
            {
                // fall back to the supplied user name, "$NULL$" when there is none
                userCred = (username == null) ? "$NULL$" : username;
            }

            ConnectionPool connPool = pooledConns.getConnectionPool(username, password, userCred);

            // create the monitor for this pool
            createMonitor(connPool, poolName + "-" + userCred);

            conn = connPool.getConnection();
        }
        else
        {
            // When enabled, one pool is kept under "$NULL$". The credentials go with each
            // getConnection call instead of selecting a pool.
            ConnectionPool connPool = pooledConns.getConnectionPool(username, password, "$NULL$");

            // create the monitor for this pool
            createMonitor(connPool, poolName);

            conn = connPool.getConnection(username, password);
        }

        return conn;
    }


    /**
       Creates a monitor for the pool unless one with this name already exists.
    */
    private synchronized void createMonitor(ConnectionPool connPool, String myName)
    {
        // Monitor names are unique: the first pool registered under a name keeps it, and later
        // pools with that name get no monitor.
        synchronized (PooledConnectionDataSource.class)
        {
            ConnectionPoolMonitor connPoolMonitor = getMonitor(myName);
            if (connPoolMonitor == null)
            {
                connPoolMonitor = new ConnectionPoolMonitor(connPool, myName);
                monitors.add(connPoolMonitor);
            }
        }
    }

    /**
       Getter for the LogWriter property of the underlying data source.

       @return The log PrintWriter for this pool group.
    */
    public PrintWriter getLogWriter() throws SQLException
    {
        return getCpds().getLogWriter();
    }

    /**
       Setter for the LogWriter property of the underlying data source.
    */
    public void setLogWriter(PrintWriter out) throws SQLException
    {
        getCpds().setLogWriter(out);
    }

    /**
       Getter for the LoginTimeout property of the underlying data source.

       @return The login timeout for lookup data source
    */
    public int getLoginTimeout() throws SQLException
    {
        return getCpds().getLoginTimeout();
    }

    /**
       Setter for the LoginTimeout property of the underlying data source.

       @param t The login timeout for lookup data source
    */
    public void setLoginTimeout(int t) throws SQLException
    {
        getCpds().setLoginTimeout(t);
    }

    public void close()
    {
        // Closes every group in the static table, including groups created through other
        // instances. After the clear, the next getConnection builds fresh groups.
        Collection collection = hash.values();
        Iterator iterator = collection.iterator();
        while (iterator.hasNext())
        {
            ConnectionPoolGroup pooledConns = (ConnectionPoolGroup) iterator.next();
            pooledConns.close();
        }

        hash.clear();
    }


    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException
    {
        // The cpds field is not transient, so it is written too. A data source object that is not
        // Serializable makes this call fail.
        out.defaultWriteObject();

        if (dataSourceName == null)
        {
            throw new java.io.IOException("The DataSource used to create connections for this connection pool must be specified by calling one of the setDataSourceName methods.");
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // A restored instance cannot be reconfigured through its setters.
        in.defaultReadObject();  

        // deserialized instances are read only
        createdByLookup = true;
    }


    /**
     * cpds stays null after setDataSourceName(String) alone, or after a failed context lookup.
     * That failure only surfaces here, on first use.
     */
    ConnectionPoolDataSource getCpds() throws SQLException
    {
        if (cpds == null)
        {
            throw new SQLException("The PooledConnectionDataSource is not able to obtain the necessary connection information from the named data source. Please verify the data source name specified by the call to setDataSourceName. If the name is accurate, then it may be necessary to call setDataSourceName(String, ConnectionPoolDataSource) or setDataSourceName(String, Context).");
        }

        return cpds;
    }
    
    /**
     * Returns a snapshot. Monitors added later do not appear in the returned array.
     */
    public static synchronized ConnectionPoolMonitor[] getMonitors()
    {
        int size = monitors.size();
        ConnectionPoolMonitor[] pools = new ConnectionPoolMonitor[size];

        for (int i = 0; i < size; i++)
        {
            pools[i] = (ConnectionPoolMonitor)monitors.get(i);
        }
        
        return pools;
    }

    /**
     * Linear search by exact, case-sensitive name. Returns null when nothing matches.
     */
    public static synchronized ConnectionPoolMonitor getMonitor(String name)
    {
        ConnectionPoolMonitor result = null;
        int size = monitors.size();

        for (int i = 0; i < size; i++)
        {
            result = (ConnectionPoolMonitor)monitors.get(i);
            if (result.getName().equals(name))
            {
                return result;
            }
        }

        return null;
    }

    // Members that later JDBC versions add to DataSource; PooledConnectionDataSource40 unwraps.
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
    }
}
