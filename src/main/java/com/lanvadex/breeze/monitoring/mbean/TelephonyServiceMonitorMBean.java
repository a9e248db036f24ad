/*
 * JMX management interface with one operation that returns telephony service hosts as a String.
 */
package com.lanvadex.breeze.monitoring.mbean;

/** MBean definition **/
public interface TelephonyServiceMonitorMBean {
    
    public String getTSServiceHosts() throws Exception;
    
}
