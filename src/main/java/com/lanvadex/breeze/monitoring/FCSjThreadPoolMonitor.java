/*
 * Exposes counters of two named thread pools, the worker pool and the IO pool, through getters
 * that come in matching pairs. Both pools are looked up by name once in the constructor. Every
 * getter then forwards to the pool it holds, so each value is read from that pool at call time.
 */
package com.lanvadex.breeze.monitoring;

import com.lanvadex.breeze.monitoring.mbean.FCSjThreadPoolMonitorMBean;
import com.lanvadex.fcs.util.ThreadPool;

import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

public class FCSjThreadPoolMonitor extends StandardMBean implements FCSjThreadPoolMonitorMBean, ConnectMonitor {

	ThreadPool _tpool;
	ThreadPool _ppool;
	private static final long serialVersionUID = 2635420256786353937L;

	public FCSjThreadPoolMonitor() {
		super(FCSjThreadPoolMonitorMBean.class, false);
		// The pools are fetched only here. Getters never look them up again, so the instance keeps
		// whatever these two calls returned.
		_tpool = ThreadPool.get("FCSj_Worker");
		_ppool = ThreadPool.get("FCSj_IO");
	}

	@Override
	public List<Map<String, String>> getMap() {
		//TODO: Implement if needed.

		return null;
	}

	@Override
	public Map<String, String> getAggregateMap() {
		//TODO: Implement if needed.

		return null;
	}

	/**
	 * Reports the pool size from getPoolSize. The number of busy tasks comes from
	 * getFCSjWorker_ActiveTasks instead.
	 */
	public int getFCSjWorker_ActiveCount() {
		return _tpool.getPoolSize();
	}

	public int getFCSjWorker_ActiveTasks() {
		return _tpool.getActiveCount();
	}

	public long getFCSjWorker_TotalScheduledTasks() {
		return _tpool.getTaskCount();
	}

	public long getFCSjWorker_TotalCompletedTasks() {
		return _tpool.getCompletedTaskCount();
	}

	public int getFCSjWorker_QueuedTasks() {
		return _tpool.getQueuedTasks();
	}

	public String getFCSjWorker_QueuedTaskNames() {
		return _tpool.getQueuedTaskNames();
	}

	public int getFCSjWorker_MaximumPoolSize() {
		return _tpool.getMaximumPoolSize();
	}

	/**
	 * The minimum reported here is the pool's core size.
	 */
	public int getFCSjWorker_MinimumPoolSize() {
		return _tpool.getCorePoolSize();
	}

	public long getFCSjWorker_MaxIdleTimeInSeconds() {
		return _tpool.getMaxIdleTimeInSeconds();
	}

	/**
	 * Forwards getQueueCapacity. The IO getters below mirror these worker getters one for one
	 * against _ppool.
	 */
	public int getFCSjWorker_QueueRemainingCapacity() {
		return _tpool.getQueueCapacity();
	}

	public int getFCSjIO_ActiveCount() {
		return _ppool.getPoolSize();
	}

	public int getFCSjIO_ActiveTasks() {
		return _ppool.getActiveCount();
	}

	public long getFCSjIO_TotalScheduledTasks() {
		return _ppool.getTaskCount();
	}

	public long getFCSjIO_TotalCompletedTasks() {
		return _ppool.getCompletedTaskCount();
	}

	public int getFCSjIO_QueuedTasks() {
		return _ppool.getQueuedTasks();
	}

	public String getFCSjIO_QueuedTaskNames() {
		return _ppool.getQueuedTaskNames();
	}

	public int getFCSjIO_MaximumPoolSize() {
		return _ppool.getMaximumPoolSize();
	}

	public int getFCSjIO_MinimumPoolSize() {
		return _ppool.getCorePoolSize();
	}

	public long getFCSjIO_MaxIdleTimeInSeconds() {
		return _ppool.getMaxIdleTimeInSeconds();
	}

	public int getFCSjIO_QueueRemainingCapacity() {
		return _ppool.getQueueCapacity();
	}
}
