/*
 * JMX management interface reporting the same ten statistics for each of two thread pools,
 * FCSjWorker and FCSjIO, with the pool told apart only by the getter name prefix.
 */
package com.lanvadex.breeze.monitoring.mbean;

/**
 * Exposes statistics of the FCSj worker and IO thread pools.
 */
public interface FCSjThreadPoolMonitorMBean
{
    // FCSjWorker ThreadPool operations
    public int getFCSjWorker_ActiveCount();
    public int getFCSjWorker_ActiveTasks();
    /**
     * The scheduled and completed totals are long while most other counts are int, leaving these
     * running totals room beyond the int range.
     */
    public long getFCSjWorker_TotalScheduledTasks();
    public long getFCSjWorker_TotalCompletedTasks();
    public int getFCSjWorker_QueuedTasks();
    /**
     * Queued task names come back as one String rather than a list, so a caller must split it
     * according to the implementation's format.
     */
    public String getFCSjWorker_QueuedTaskNames();
    public int getFCSjWorker_MaximumPoolSize();
    public int getFCSjWorker_MinimumPoolSize();
    public long getFCSjWorker_MaxIdleTimeInSeconds();
    public int getFCSjWorker_QueueRemainingCapacity();
    
    // FCSjIO ThreadPool operations
    public int getFCSjIO_ActiveCount();
    public int getFCSjIO_ActiveTasks();
    public long getFCSjIO_TotalScheduledTasks();
    public long getFCSjIO_TotalCompletedTasks();
    public int getFCSjIO_QueuedTasks();
    public String getFCSjIO_QueuedTaskNames();
    public int getFCSjIO_MaximumPoolSize();
    public int getFCSjIO_MinimumPoolSize();
    public long getFCSjIO_MaxIdleTimeInSeconds();
    public int getFCSjIO_QueueRemainingCapacity();
}
