/*
 * JMX management interface exposing one operation, performGC, and no attributes.
 */
package com.lanvadex.breeze.monitoring.mbean;

/** MBean definition **/
public interface JvmMonitorMBean {
    void performGC();
}
