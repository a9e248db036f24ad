/*
 * Management interface whose getters give five read-only attributes. The setters return a value,
 * so they are exposed as operations rather than as writable attributes.
 */
package com.lanvadex.airspeed.monitoring;

public interface SchedulerMonitorMBean {

   public String getSchedulerProgress();

   public long getSweepTimeout();
   public long setSweepTimeout( long sweepTimeout );

   public long getServerTimeout();
   public long setServerTimeout( long serverTimeout );

   public int getFCSTimeout();
   public int setFCSTimeout( int fcsTimeout );


   public int getServerCheckInterval();
   public int setServerCheckInterval( int serverCheckInterval );

}
