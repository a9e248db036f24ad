/*
 * Publishes connection pool control over JMX as a StandardMBean whose three operations pass
 * straight through to Context: querying a pool's state, and adding or removing a number of its
 * connections. getIndex maps each operation name to a slot that picks both the opsDescriptions
 * text and the impact, while getParameterName labels arguments by position. For ConnectMonitor,
 * getMap queries five fixed pools in turn and parses each state string into its own map tagged
 * with the pool name. getAggregateMap returns null.
 */
package com.lanvadex.airspeed.monitoring;

import com.lanvadex.airspeed.Context;
import com.lanvadex.breeze.monitoring.ConnectMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionPoolMonitor extends StandardMBean implements ConnectionPoolMonitorMBean, ConnectMonitor {

    private static final Logger logger = LogManager.getLogger( ConnectionPoolMonitor.class );

    /**
     * The order matches getIndex: 0 is drainPool, 1 is fillPool and 2 is getConnectionPoolState.
     */
    private static final String[] opsDescriptions = new String[] {
        "Removes connections in specified pool by number of connections.  Returns actual number removed.",
        "Adds connections to specified pool by number of connections.  Returns actual number added, will not exceed pool max size.",
        "Returns number of free and busy connections for specified pool."
     };

    public ConnectionPoolMonitor() throws NotCompliantMBeanException {
       super( ConnectionPoolMonitorMBean.class );
    }

    protected String getDescription( MBeanAttributeInfo info ) {
       return super.getDescription( info );
    }

    protected String getDescription( MBeanOperationInfo info ) {
       int idx = getIndex( info.getName() );

       if ( idx >= 0 ) {
          return opsDescriptions[ idx ];
       }

       return super.getDescription( info );
    }

    /**
     * getConnectionPoolState takes a parameter, so JMX treats it as an operation rather than an
     * attribute. It alone reports INFO, and the two pool-changing operations report ACTION.
     */
    protected int getImpact( MBeanOperationInfo info ) {
        if ( getIndex( info.getName() ) == 2 ) {
            return MBeanOperationInfo.INFO;
        } else {
            return MBeanOperationInfo.ACTION;
        }
    }

    /**
     * Labels apply by position to every operation, because each one takes the pool name first and,
     * where present, the connection count second.
     */
    protected String getParameterName( MBeanOperationInfo op, MBeanParameterInfo param, int sequence ) {
        if( sequence == 0 ) {
            return "Pool name = {MAIN, SYSTEM, REPORT, WAREHOUSE, BULK_REPORT}";
        }else if( sequence == 1 ) {
            return "Number of connections";
        }else {
            return super.getParameterName( op, param, sequence );
        }
    }

    public String getConnectionPoolState( String poolName ) {
        return Context.getConnectionPoolState( poolName );
    }

    public String fillPool( String poolName, int numConnections ) {
        // Wraps the count returned by Context.fillPool; for example, 3 gives "Added 3
        // connections".
        return "Added " + Context.fillPool( poolName, numConnections ) + " connections";
    }

    public String drainPool( String poolName, int numConnections ) {
        return "Removed " + Context.drainPool( poolName, numConnections ) + " connections.";
    }

    private int getIndex( String name ) {
       int retVal = -1;

       if ( name.equals( "drainPool" ) ) {
         retVal = 0;
       }

       if ( name.equals( "fillPool" ) ) {
         retVal = 1;
       }

       if ( name.equals( "getConnectionPoolState" ) ) {
          retVal = 2;
        }

       return retVal;
    }

  public List <Map<String, String>> getMap(){
    // Same pool list as the parameter name hint. i advances together with p, so pools[i] always
    // equals p.
    String pools[] = new String[] {"MAIN", "SYSTEM", "REPORT", "WAREHOUSE", "BULK_REPORT"};
    int i = 0;
    List <Map<String, String>> list = new ArrayList <Map<String, String>>();
    for( String p: pools ){
      Map <String, String> map = new HashMap <String, String> ();
      // This entry is set before parsing, so a parsed key "poolname" from the state string would
      // replace it.
      map.put("poolname", p.toLowerCase());
      String vals[] = getConnectionPoolState(pools[i]).split(",");
      for( String v: vals ){
        try{
          // keep only the part after the colon, if there is one
          int colon = v.indexOf(':');
          // For example, " Free = 4" after a colon gives key "free" and value "4". Fragments that
          // '=' does not split into exactly two parts are skipped.
          if( colon>0 ){
            v = v.substring(colon + 1);
          }
          // split into "TAG=VAL"
          final String [] tags = v.split("=");
          if (tags.length == 2) {
            final String key = tags[0].trim().replaceAll("\\s", "").toLowerCase();
            final String value = tags[1].trim();
            map.put(key, value);
          }
        }catch( Exception e){
          logger.info("Couldn't get values for "+v);
        }
      }
      list.add(map);
      i++;
    }
    return list;
  }

  /**
   * N/A for ConnectionPoolMonitor
   *
   * @return null
   */
  public Map <String,String> getAggregateMap()
  {
    return null;
  }

}
