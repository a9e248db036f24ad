/*
 * Runs PDF-to-SWF conversions on a fixed-size thread pool and tracks each conversion under the
 * database id of its SCO, so it can be listed or cancelled. convertPdf2Swf reserves a converter
 * port from a configured range, submits a Pdf2SwfConverter and records it, all under the shared
 * lock. It then waits for the result outside the lock and updates the monitoring counters. Its
 * finally block returns the port and removes the entry. The abort-pdf2swf-conversion handler finds
 * the Future under the same key and cancels it with interruption. Changes to the map, the port
 * list and the monitoring data in this class happen while holding lock.
 */
package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.monitoring.cache.Pdf2SwfData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Pdf2SwfConversionManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(Pdf2SwfConversionManager.class);
	/**
	 * Holds at most one entry per SCO database id; the duplicate check in convertPdf2Swf enforces
	 * this before anything is added.
	 */
	protected static Map<Long, FutureConverterTask> converterMap = new HashMap<Long, FutureConverterTask>();
	/**
	 * Built on first use; a port is removed while a conversion holds it, so the number of free
	 * ports caps the conversions that are running or queued.
	 */
	private static List<String> availablePortsList = null;

	protected static long keepAliveTime = 0;
	private static Object lock = new Object();

	/**
	 * Core and maximum sizes are equal, so the thread count stays fixed. When all threads are busy
	 * and the fair bounded queue is full, submit throws RejectedExecutionException, which
	 * convertPdf2Swf turns into a retry status.
	 */
	protected static ThreadPoolExecutor pdf2swfConversionPool = new ThreadPoolExecutor(
			ConfigProperty.pdf2swfConcurrencyLimit, ConfigProperty.pdf2swfConcurrencyLimit, keepAliveTime,
			TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(ConfigProperty.pdf2swfQueueLimit, true));

	protected static Pdf2SwfData monitoringData = new Pdf2SwfData();

	static {
		new Pdf2SwfConversionManager.AbortPdf2SwfConversion();
	}

	/**
	 * Returns the first free port without removing it; convertPdf2Swf removes it inside the same
	 * synchronized block, which is possible because Java monitors are reentrant. For example, a
	 * range of 9000 to 9002 first yields "9000", then "9001" while "9000" is in use.
	 */
	private static String getAvailableConverterPort()
	{
		synchronized(lock) {
			if ( availablePortsList == null ) {
				availablePortsList = new ArrayList<String>();
				// The range is inclusive; if start is greater than end the list stays empty, and
				// every request then gets a retry status.
				for ( Integer i = ConfigProperty.pdf2swfConverterPortsStart; i <= ConfigProperty.pdf2swfConverterPortsEnd; i++ )	{
					availablePortsList.add(i.toString());
				}
			}
			if ( availablePortsList.size() == 0 ) {
				return null;
			}
			return availablePortsList.get(0);
		}
	}

	public static String convertPdf2Swf(Context ctx, String inputFile, Id scoId)
			throws Exception {
		if (!ConfigProperty.pdf2swfEnabled) {
			throw new StatusException.RequestRetry(new Exception(
					"Pdf2Swf Conversion is disabled"));
		}

		Pdf2SwfConverter pdf2SwfConverter = null;
		Future<String> conversionTask = null;

		try {
			synchronized(lock) {
				if ( converterMap.containsKey(scoId.getDatabaseId()) ) {
					throw new StatusException.Invalid.Duplicate(Sco.ID,
						4);
				}

				// Taking the port out while still holding the lock keeps two concurrent requests
				// from getting the same converter port.
				String converterAppPort = getAvailableConverterPort();
				if ( converterAppPort == null ) {
					throw new StatusException.RequestRetry(new Exception(
							"Conversion Load too much on server"));
				}
				availablePortsList.remove(converterAppPort);

				pdf2SwfConverter = new Pdf2SwfConverter(ctx, inputFile, scoId, converterAppPort);
				monitoringData.addConversionRequests((long)1);
				// The map entry is added before the lock is released, so an abort request that
				// takes the lock afterwards always finds it, even if the task has already started.
				conversionTask = pdf2swfConversionPool.submit(pdf2SwfConverter);
				converterMap.put(scoId.getDatabaseId(), new FutureConverterTask(pdf2SwfConverter, conversionTask));
			}

			// Waiting happens outside the lock so that other conversions, listings and aborts can
			// proceed. A cancelled task makes get throw CancellationException.
			String manifest = conversionTask.get();
			synchronized(lock) {
				monitoringData.addSuccessfulConversions((long)1);
				monitoringData.addConversionTime(pdf2SwfConverter.getConversionTime());
				monitoringData.addPages(pdf2SwfConverter.getNumberOfPages());
				monitoringData.addTimedOutPages(pdf2SwfConverter.getNumberOfTimedOutPages());
				monitoringData.addFileSize(pdf2SwfConverter.getFileSize());
			}
			return manifest;
		} catch (ExecutionException e) {
			// The cause is the exception thrown by Pdf2SwfConverter.call; it is rethrown unchanged
			// so callers see the converter's own status, such as NotSupported for portfolio PDFs.
			Exception sourceException = (Exception) e.getCause();
			if (sourceException instanceof StatusException.NotSupported) {
				synchronized(lock) {
					monitoringData.addUnsupportedRequests((long)1);
				}
			}
			throw sourceException;
		} catch (RejectedExecutionException ree) {
			synchronized(lock) {
				monitoringData.addRejections((long)1);
			}
			throw new StatusException.RequestRetry(new Exception(
					"Conversion Load too much on server"));
		} catch (CancellationException ce) {
			synchronized(lock) {
				monitoringData.addCancellations((long)1);
			}
			throw new StatusException.OperationCanceled();
		} finally {
			synchronized(lock) {
				// Nothing was reserved when the request was refused before a converter was created.
				if (pdf2SwfConverter != null) {
					availablePortsList.add(pdf2SwfConverter.getConverterPort());
					// A request refused as a duplicate leaves this block without a converter, so
					// it cannot remove the entry of the conversion that is already running for
					// that SCO.
					converterMap.remove(pdf2SwfConverter.getScoId().getDatabaseId());
				}
			}
		}
	}

	/**
	 * Copies the converters under the lock so callers can iterate the snapshot freely; queued
	 * tasks appear too, and their getStatus reports waiting.
	 */
	public static List<Pdf2SwfConverter> getCurrentConversionRequestsList() throws Exception {
		List<Pdf2SwfConverter> list = new ArrayList<Pdf2SwfConverter>();
		synchronized(lock) {
			Iterator<FutureConverterTask> iter = converterMap.values().iterator();
			while ( iter.hasNext() ) {
				list.add(iter.next().getConverter());
			}
		}
		return list;
	}

	public static Pdf2SwfData getPdf2SwfMonitoringData() {
		return monitoringData;
	}

	/* API */
	public static void setPdf2SwfConcurrencyLimit(int limit) {
		// The order matters because the core size may not exceed the maximum. When growing, for
		// example from 4 to 8, the maximum is raised first. When shrinking, for example from 8 to
		// 2, the core size is lowered before the maximum. The queue capacity is not changed.
		if (limit > pdf2swfConversionPool.getMaximumPoolSize()) {
			pdf2swfConversionPool.setMaximumPoolSize(limit);
		}
		pdf2swfConversionPool.setCorePoolSize(limit);
		pdf2swfConversionPool.setMaximumPoolSize(limit);
	}

	private static class AbortPdf2SwfConversion extends ActionHandler {

		public String getName() {
			return "abort-pdf2swf-conversion";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "SCO";
		}

		public void execute(Context ctx, ActionRequest req,
				ActionResponse resp) throws Exception {

			// Validate the access.
			ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.SOURCE_ID));

			Future<String> conversionTask = null;
			synchronized(lock) {
				// The key is the source SCO's database id, the same key convertPdf2Swf stored.
				FutureConverterTask task = converterMap.get(req.getId(Sco.SOURCE_ID).getDatabaseId());
				if ( task != null) {
					conversionTask = task.getFutureTask();
				}
			}
			// If no entry exists or the task has already finished, the caller gets NoData.
			// Otherwise cancel(true) interrupts a running task, or keeps a queued one from ever
			// starting, and the waiting convertPdf2Swf caller gets OperationCanceled.
			if ( conversionTask != null && !conversionTask.isDone() ) {
				conversionTask.cancel(true);
			} else {
				throw new StatusException.NoData();
			}
		}
	}

	/**
	 * Pairs the converter, which the listing reads for timing and status, with its Future, which
	 * abort needs in order to cancel.
	 */
	private static class FutureConverterTask {
		private Future<String> m_conversionTask;
		private Pdf2SwfConverter m_converter;
		public FutureConverterTask(Pdf2SwfConverter converter, Future<String> futureTask) {
			m_converter = converter;
			m_conversionTask = futureTask;
		}
		public Pdf2SwfConverter getConverter() {
			return m_converter;
		}
		public Future<String> getFutureTask() {
			return m_conversionTask;
		}
	}
	@Override
	protected void shutdown(Context ctx) throws Exception {
		int threadShutdownTimeOut = ConfigProperty.threadShutdownTimeout;
		logger.info("Pdf2SwfConversionManager: shutting down pdf2swfConversionPool");
		shutdownExecutorPool(pdf2swfConversionPool, threadShutdownTimeOut);
		logger.info("pdf2swfConversionPool: shutdown = " + pdf2swfConversionPool.isShutdown()
				+ ", terminated = " + pdf2swfConversionPool.isTerminated());
	}

}
