/*
 * Management interface with one read-only boolean attribute named _dbLogAllQueries.
 */
package com.lanvadex.airspeed.monitoring;

public interface ConfigMonitorMBean {

   public boolean get_dbLogAllQueries();

}
