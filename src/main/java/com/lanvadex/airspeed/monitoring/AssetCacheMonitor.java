/*
 * Exposes asset cache state and maintenance actions over JMX as a StandardMBean, and every call is
 * delegated to ClusterManager. getAssetCacheState becomes the read-only attribute AssetCacheState,
 * while dumpAssetCacheToLog and sweepOrphanAssets become operations. The getDescription and
 * getImpact overrides look up each JMX name through getIndex, which selects text from the
 * descriptions array. For ConnectMonitor, getMap splits the comma-separated state string into
 * lowercase key/value pairs held in a single map, and getAggregateMap returns null.
 */
package com.lanvadex.airspeed.monitoring;

import com.lanvadex.breeze.cluster.ClusterManager;
import com.lanvadex.breeze.monitoring.ConnectMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssetCacheMonitor extends StandardMBean implements AssetCacheMonitorMBean, ConnectMonitor {

    private static final Logger logger = LogManager.getLogger( AssetCacheMonitor.class );

    /**
     * Indexed by getIndex: entry 0 describes the AssetCacheState attribute and entries 1 and 2
     * describe the two operations, so reordering either side breaks the pairing.
     */
    private static final String[] descriptions = new String[] {
        "Returns high-level cache state.",
        "Dumps contents of cache to debug.log.  WARNING: locks AssetCache during the operation.",
        "Initiates an orphan asset clean up operation to delete host assets present on disk but not in PPS_ASSET_HOSTS."
     };

    public AssetCacheMonitor() throws NotCompliantMBeanException {
       super( AssetCacheMonitorMBean.class );
    }

    protected String getDescription( MBeanAttributeInfo info ) {
       int idx = getIndex( info.getName() );

       if ( idx >= 0 ) {
          return descriptions[ idx ];
       }

       return super.getDescription( info );
    }

    protected String getDescription( MBeanOperationInfo info ) {
       int idx = getIndex( info.getName() );

       if ( idx >= 0 ) {
          return descriptions[ idx ];
       }

       return super.getDescription( info );
    }

    /**
     * Index 0 only matches the attribute name, so both operations, dumpAssetCacheToLog and
     * sweepOrphanAssets, report ACTION.
     */
    protected int getImpact( MBeanOperationInfo info ) {

        if ( getIndex( info.getName() ) == 0 ) {
            return MBeanOperationInfo.INFO;
        } else {
            return MBeanOperationInfo.ACTION;
        }
    }

    public String getAssetCacheState() {
        return ClusterManager.getAssetCacheState();
    }

    public void dumpAssetCacheToLog() {
        ClusterManager.dumpAssetCacheToLog();
    }
    
    public void sweepOrphanAssets() {
        ClusterManager.sweepOrphanAssets();
    }

    /**
     * Matches the names StandardMBean derives, where the getter becomes attribute AssetCacheState
     * and operations keep their method names. Unknown names give -1, so callers fall back to the
     * default description.
     */
    private int getIndex( String name ) {
       int retVal = -1;

       if ( name.equals( "AssetCacheState" ) ) {
         retVal = 0;
       }

       if( name.equals( "dumpAssetCacheToLog" ) ) {
            retVal = 1;
       }
       
       if( name.equals( "sweepOrphanAssets" ) ) {
           retVal = 2;
       }

       return retVal;
    }

  public List <Map<String, String>> getMap(){

    Map <String, String> map = new HashMap <String, String> ();
    
    // Split the cache state up into separate tags->values
    String vals[] = getAssetCacheState().split(",");
    
    // for each tag, split into tag and value and add to the tag:value map
    for( String v: vals ){
      try{
        // keep only the part after the colon, if there is one
        int colon = v.indexOf(':');
        // The check is colon>0, so a colon at position 0 is left in place. For example, "Cache:
        // Size = 10" becomes " Size = 10", which then yields key "size" and value "10".
        if( colon>0 ){
          v = v.substring(colon + 1);
        }

        // split into "TAG=VAL"
        final String [] tags = v.split("=");
        // Fragments with no '=' or with more than one are dropped without logging, and a repeated
        // key keeps the last value parsed.
        if (tags.length == 2) {
          final String key = tags[0].trim().replaceAll("\\s", "").toLowerCase();
          final String value = tags[1].trim();
          map.put(key, value);
        }
      }catch( Exception e){
        logger.info("Couldn't get values for "+v);
      }
    }
    
    List <Map<String, String>> list = new ArrayList <Map<String, String>>();
    list.add(map);
    return list;
  }

  /**
   * N/A for AssetCacheMonitor
   *
   * @return null
   */
  public Map <String,String> getAggregateMap()
  {
    return null;
  }

}
