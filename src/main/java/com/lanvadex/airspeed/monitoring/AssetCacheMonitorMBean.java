/*
 * Management interface with one read-only attribute, AssetCacheState, and two operations.
 */
package com.lanvadex.airspeed.monitoring;

public interface AssetCacheMonitorMBean {

   public String getAssetCacheState();
   public void dumpAssetCacheToLog();
   public void sweepOrphanAssets();


}
