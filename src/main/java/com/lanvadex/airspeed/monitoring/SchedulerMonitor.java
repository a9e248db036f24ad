/*
 * Exposes Scheduler timing settings over JMX as a StandardMBean, with every getter and setter
 * delegating to static Scheduler methods. Getters become attributes and the value-returning
 * setters become operations. getIndex folds both kinds of name onto one index, which selects text
 * from attrDescriptions or opsDescriptions. getSchedulerProgress formats a millisecond timestamp
 * through the shared DATE_FORMAT. For ConnectMonitor, getMap reads all five values into one map of
 * strings, and getAggregateMap returns null.
 */
package com.lanvadex.airspeed.monitoring;

import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.monitoring.ConnectMonitor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class SchedulerMonitor extends StandardMBean implements SchedulerMonitorMBean, ConnectMonitor {

    private static final Logger logger = LogManager.getLogger( SchedulerMonitor.class );

    /**
     * The pattern has no year, and values are rendered in the JVM default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "MM-dd HH:mm:ss:SSS" );

    private static final String[] attrDescriptions = new String[] {
        "Last Scheduler progress update.",
        "Length of time before sweeper is considered expired, in milliseconds",
        "Length of time before health check is considered expired, in milliseconds",
        "Interval when server stats (expired hosts, tickets) are updated, in milliseconds",
        "Interval when health check is performed, in milliseconds"
     };

    /**
     * Entry 0 is empty because no set operation maps to index 0. Entries 1 to 4 pair with
     * setSweepTimeout, setServerTimeout, setFCSTimeout and setServerCheckInterval.
     */
    private static final String[] opsDescriptions = new String[] {
        "",
        "Sets length of time before sweeper expires. Value must be  < 30 minutes and >= original loaded value",
        "Sets length of time before health check expires. Value must be  < 30 minutes and >= original loaded value",
        "Sets interval when server stats (expired hosts, tickets) are updated. Value must be  < 30 minutes and >= original loaded value",
        "Sets interval when health check is performed. Value must be  < 30 minutes and >= original loaded value"
     };

    public SchedulerMonitor() throws NotCompliantMBeanException {
       super( SchedulerMonitorMBean.class );
    }

    protected String getDescription( MBeanAttributeInfo info ) {
       int idx = getIndex( info.getName() );

       if ( idx >= 0 ) {
          return attrDescriptions[ idx ];
       }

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
     * Every operation here is a setter that changes a value and also returns one, so all of them
     * report ACTION_INFO.
     */
    protected int getImpact( MBeanOperationInfo info ) {
        return MBeanOperationInfo.ACTION_INFO;
    }

    /**
     * Each operation takes exactly one argument, so only sequence 0 gets the custom name.
     */
    protected String getParameterName( MBeanOperationInfo op, MBeanParameterInfo param, int sequence ) {

        if( sequence == 0 ) {
            return "# of milliseconds";
        } else {
            return super.getParameterName( op, param, sequence );
        }
    }

    /**
     * Converts the epoch-millisecond value from Scheduler into text; for example, 0 gives "01-01
     * 00:00:00:000" in a UTC zone.
     */
    public String getSchedulerProgress() {
        long millis = Scheduler.getSchedulerProgress();
        return DATE_FORMAT.format( new Date( millis ) );
    }

    public long getSweepTimeout() {
        return Scheduler.getSweepTimeout();
    }

    /**
     * Passes the requested value through with no checks here and returns Scheduler's result to the
     * JMX caller.
     */
    public long setSweepTimeout( long sweepTimeout ) {
        return Scheduler.setSweepTimeout( sweepTimeout );
    }

    public long getServerTimeout() {
        return Scheduler.getServerTimeout();
    }

    public long setServerTimeout( long serverTimeout ) {
        return Scheduler.setServerTimeout( serverTimeout );
    }

    public int getFCSTimeout() {
        return Scheduler.getFCSTimeout();
    }

    public int setFCSTimeout( int fcsTimeout ) {
        return Scheduler.setFCSTimeout( fcsTimeout );
    }

    public int getServerCheckInterval() {
        return Scheduler.getServerCheckInterval();
    }

    public int setServerCheckInterval( int serverCheckInterval ) {
        return Scheduler.setServerCheckInterval( serverCheckInterval );
    }

    private int getIndex( String name ) {
       int retVal = -1;

       // Strips the prefix so that an operation such as setSweepTimeout resolves to the same index
       // (1) as its attribute SweepTimeout. Getters already arrive without "get", as attribute
       // names.
       if( name.startsWith("set") ) {
            name = name.substring( 3 );
       }

       if( name.equals( "SchedulerProgress" ) ) {
            retVal = 0;
       }

       if( name.equals( "SweepTimeout" ) ) {
            retVal = 1;
       }

       if( name.equals( "ServerTimeout" ) ) {
            retVal = 2;
       }else if ( name.equals( "FCSTimeout" ) ) {
            retVal = 3;
       }else if ( name.equals( "ServerCheckInterval" ) ) {
            retVal = 4;
       }

       return retVal;
    }

  public List <Map<String, String>> getMap(){

    Map <String, String> map = new HashMap <String, String>();
    // Keys are lowercase forms of the attribute names, and consumers must use "scedulerprogress"
    // exactly as written here.
    map.put("scedulerprogress", getSchedulerProgress());
    map.put("sweeptimeout", String.valueOf(getSweepTimeout()));
    map.put("servertimeout", String.valueOf(getServerTimeout()));
    map.put("fcstimeout", String.valueOf(getFCSTimeout()));
    map.put("servercheckinterval", String.valueOf(getServerCheckInterval()));
    // Returns a single-element list holding one map for the whole scheduler.
    List <Map<String, String>> list = new ArrayList <Map<String, String>>();
    list.add(map);
    return list;
  }

  /**
   * N/A for SchedulerMonitor
   *
   * @return null
   */
  public Map <String,String> getAggregateMap()
  {
    return null;
  }

}
