/*
 * Management interface whose three methods all take a pool name, so JMX exposes them as
 * operations.
 */
package com.lanvadex.airspeed.monitoring;

public interface ConnectionPoolMonitorMBean {

    public String getConnectionPoolState( String poolName );

    public String fillPool( String poolName, int numConnections );

    public String drainPool( String poolName, int numConnections );

}
