/*
 * Empty JMX management interface that declares no attributes or operations.
 */
package com.lanvadex.breeze.monitoring.mbean;

public interface GarbageCollectionMonitorMBean
{
    
}
