/*
 * JMX management interface reading cache hit and miss counts, overall or per cache name, local and
 * distributed sizes, and clearing.
 */
package com.lanvadex.breeze.monitoring.mbean;

public interface CacheMonitorMBean {
    public long getHits();
    public long getHits(String cacheName);
    public long getMisses();
    public long getMisses(String cacheName);
    public long getLocalSize();
    public long getDistributedSize();
    public void clear();
    public void clear(String cacheName);
}
