package macromedia.pool;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionPoolDataSource;

/**
   The factory that rebuilds a PooledConnectionDataSource from its JNDI reference.
*/
public class PooledConnectionDataSourceFactory implements ObjectFactory
{
    private static String footprint = "$Revision: #1 $";

    public Object getObjectInstance(Object refObj, Name name, Context nameCtx, Hashtable environment) throws Exception
    {
        Reference ref = (Reference) refObj;

        // Check to see if we are restoring the correct type of object.
        PooledConnectionDataSource pcds = PoolClassUtility.createPooledConnectionDataSource();
        // Prefix match: a reference naming PooledConnectionDataSource also accepts a
        // PooledConnectionDataSource40 instance, because the longer name starts with the shorter
        // one.
        if (!pcds.getClass().getName().startsWith(ref.getClassName()))
        {
            // This is not the same class as the reference, so we do not try to reconstruct the object.
            return null;
        }

        // rebuild the data source from the name information passed in
        RefAddr news = ref.get(PooledConnectionDataSource.DESCRIPTION);
        if (news != null)
        {
            pcds.setDescription((String) news.getContent());
        }

        // Non-numeric content throws NumberFormatException, which propagates out of
        // getObjectInstance.
        news = ref.get(PooledConnectionDataSource.INITIALPOOLSIZE);
        if (news != null)
        {
            pcds.setInitialPoolSize(Integer.parseInt((String) news.getContent()));
        }

        news = ref.get(PooledConnectionDataSource.MINPOOLSIZE);
        if (news != null)
        {
            pcds.setMinPoolSize(Integer.parseInt((String) news.getContent()));
        }

        news = ref.get(PooledConnectionDataSource.MAXPOOLSIZE);
        if (news != null)
        {
            pcds.setMaxPoolSize(Integer.parseInt((String) news.getContent()));
        }

        news = ref.get(PooledConnectionDataSource.PROPERTYCYCLE);
        if (news != null)
        {
            pcds.setPropertyCycle(Integer.parseInt((String) news.getContent()));
        }

        news = ref.get(PooledConnectionDataSource.MAXIDLETIME);
        if (news != null)
        {
            pcds.setMaxIdleTime(Integer.parseInt((String) news.getContent()));
        }

        news = ref.get(PooledConnectionDataSource.TRACING);
        if (news != null)
        {
            pcds.setTracing((new Boolean((String) news.getContent())).booleanValue());
        }

        news = ref.get(PooledConnectionDataSource.LOGTIMESTAMP);
        if (news != null)
        {
            pcds.setLogTimestamp((new Boolean((String) news.getContent())).booleanValue());
        }

        news = ref.get(PooledConnectionDataSource.LOGTNAME);
        if (news != null)
        {
            pcds.setLogTName((new Boolean((String) news.getContent())).booleanValue());
        }
       
        news = ref.get(PooledConnectionDataSource.REAUTHENTICATION);
        if (news != null)
        {
            pcds.setReauthentication((String) news.getContent());
        }

        news = ref.get(PooledConnectionDataSource.MAXPOOLSIZEBEHAVIOR);
        if (news != null)
        {
            pcds.setMaxPoolSizeBehavior((String) news.getContent());
        }


        // The dataSourceName property is the lookup name of another datasource
        // that makes the connections for this pool.
        news = ref.get(PooledConnectionDataSource.DATASOURCENAME);
        String dsName = null;
        if (news != null)
        {
            dsName = (String) news.getContent();
        }


        // Unlike setDataSourceName(String, Context), a lookup failure here propagates to the
        // caller. A missing DATASOURCENAME entry passes null to lookup.
        pcds.setDataSourceName(dsName, (ConnectionPoolDataSource) new InitialContext(environment).lookup(dsName));

        // When no pool name was specified, the bound name is used.
        String poolName = null;
        RefAddr news2 = ref.get(PooledConnectionDataSource.POOLNAME);
        if (news2 != null)
        {
            poolName = (String) news2.getContent();
        }

        // getReference writes an empty string when no pool name was set, so the bound name is
        // used. A reference bound as "jdbc/orders" gives the pool name "jdbc/orders".
        if ((poolName == null) || (poolName.length() == 0))
        {
            pcds.setPoolName(name.toString());
        }
        else
        {
            pcds.setPoolName(poolName);
        }

        // Must come after every setter call, since each setter throws once this flag is set.
        pcds.setCreatedByLookup();

        return pcds;
    }
}
