/*
 * JMX management interface for a server health check: timing of the current and last check,
 * per-area failure flags, failure counts, and operations that switch the server to shutdown,
 * maintenance, active or testing, optionally with a message, plus pool rebalancing.
 */
package com.lanvadex.breeze.monitoring.mbean;

/** MBean definition **/
public interface ServerHealthCheckMonitorMBean {
    long getCurTimeInCheck();
    
    String getTimeLastCheck();
    
    boolean hasFailed();
    boolean hasSqlFailed();
    boolean hasFmsFailed();
    boolean hasSchedulerFailed();
    
    /* any additional checks beyond sql, fms and scheduler */
    boolean hasOtherFailed();
    
    String getTimeLastFailure();
    long getNumberFailures();
    long getNumberGoodChecksSinceFailure();
    
    void shutdown();
    void maintenance() throws Exception ;
    /**
     * The final modifier on an interface parameter has no effect on implementations, which may
     * declare it or not.
     */
    void maintenance(final String maintenanceMessage) throws Exception ;
    
    void active() throws Exception ;
    void active(final String activeMessage) throws Exception;
    
    void setScheduler() throws Exception;
    void testing() throws Exception ;
    void testing(final String testingMessage) throws Exception ;
    
    void rebalancePools() throws Exception;

    String getPools() throws Exception;
}
