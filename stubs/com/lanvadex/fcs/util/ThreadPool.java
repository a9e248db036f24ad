// Stand-in for the media-server client's named thread pools (com.lanvadex.fcs.util), for this project:
// daemon-thread executors that run the client's callbacks.
package com.lanvadex.fcs.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
    private static final Map<String, ThreadPool> pools = new HashMap<>();
    private static final int QUEUE_CAPACITY = 10000;
    private static final long MAX_IDLE_SECONDS = 60;

    private final ThreadPoolExecutor executor;

    private ThreadPool(final String name)
    {
        executor = new ThreadPoolExecutor(1, 1, MAX_IDLE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<>(QUEUE_CAPACITY), r -> {
            final Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    /** The pool of this name, made on first use. */
    public static synchronized ThreadPool get(String name)
    {
        return pools.computeIfAbsent(name, ThreadPool::new);
    }

    public static synchronized void shutdownAll()
    {
        for (ThreadPool pool : pools.values())
        {
            pool.executor.shutdownNow();
        }
        pools.clear();
    }

    public void execute(Runnable task)
    {
        executor.execute(task);
    }

    public int getPoolSize()
    {
        return executor.getPoolSize();
    }

    public int getActiveCount()
    {
        return executor.getActiveCount();
    }

    public long getTaskCount()
    {
        return executor.getTaskCount();
    }

    public long getCompletedTaskCount()
    {
        return executor.getCompletedTaskCount();
    }

    public int getQueuedTasks()
    {
        return executor.getQueue().size();
    }

    public String getQueuedTaskNames()
    {
        final StringBuilder names = new StringBuilder();
        for (Runnable r : executor.getQueue())
        {
            names.append(names.length() > 0 ? "," : "").append(r);
        }
        return names.toString();
    }

    public int getMaximumPoolSize()
    {
        return executor.getMaximumPoolSize();
    }

    public int getCorePoolSize()
    {
        return executor.getCorePoolSize();
    }

    public long getMaxIdleTimeInSeconds()
    {
        return executor.getKeepAliveTime(TimeUnit.SECONDS);
    }

    public int getQueueCapacity()
    {
        return executor.getQueue().remainingCapacity();
    }
}
