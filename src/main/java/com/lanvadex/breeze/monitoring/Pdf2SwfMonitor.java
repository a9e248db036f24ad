package com.lanvadex.breeze.monitoring;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.builder.Pdf2SwfConversionManager;
import com.lanvadex.breeze.builder.Pdf2SwfConverter;
import com.lanvadex.breeze.monitoring.cache.Pdf2SwfData;
import com.lanvadex.breeze.monitoring.mbean.Pdf2SwfMonitorMBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a monitor class through which you can perform the following operations -
 * <li>Dynamically enable or disable PDF2SWF</li>
 * <li>Set PDF2SWF concurrency limits</li>
 * <li>Abort a specific conversion request</li>
 * <li>Abort all conversion requests</li>
 * <li>View a map of conversion requests and their details</li>
 * 
 */
public class Pdf2SwfMonitor extends StandardMBean implements Pdf2SwfMonitorMBean, ConnectMonitor
{
	
	/**
	 * Logger instance for logging.
	 */
	private static final Logger logger = LogManager.getLogger(Pdf2SwfMonitor.class);

	/**
	 * Method to close a context
	 * 
	 * @param ctx
	 *            - the context that needs to be closed
	 */
	private void closeContext(Context ctx)
	{
		// A failure to close is logged and swallowed so that it never masks the outcome of the
		// caller's try block, which calls this from finally.
		try
		{
			ctx.close();
		}
		catch (Exception e)
		{
			logger.error("Couldn't close context for Pdf2SwfMonitor: " + e.getMessage());
		}
	}

	/**
	 * Constructor
	 */
	public Pdf2SwfMonitor()
	{
		// The second argument false registers this as a standard MBean, not an MXBean; the
		// management interface is taken from Pdf2SwfMonitorMBean.
		super(Pdf2SwfMonitorMBean.class, false);
	}

	/**
	 * Method to dynamically enable or disable PDF2SWF
	 * 
	 * @param enable
	 *            - 'true' if you want to enable PDF2SWF, 'false' if you want to disable it
	 */
	public void enablePdf2Swf(boolean enable)
	{
		// Both the string property map and the typed field are updated so readers of either see
		// the same value; the map stores "true" or "false".
		ConfigProperty.propertyMap.put("ENABLE_PDF2SWF", Boolean.toString(enable));
		ConfigProperty.pdf2swfEnabled = enable;
	}

	/**
	 * Method to abort a specific conversion request
	 * 
	 * @param scoId
	 *            - the SCO ID of the conversion request which needs to be aborted
	 */
	public void abortPdf2SwfConversion(long scoId) throws Exception
	{
		// A fresh context is opened per call and always closed in finally, even when dispatch
		// throws.
		Context ctx = new Context("RC");

		try
		{
			ActionRequest req = new ActionRequest(new HashMap(), ctx);
			req.set("source-sco-id", scoId);
			ctx.dispatch("abort-pdf2swf-conversion", req, new ActionResponse());
		}
		catch (Exception e)
		{
			// The failure is logged and then rethrown so the management client sees it; the
			// message has no space before "failed".
			logger.error("Abortion of Pdf2Swf Conversion of the sco-id " + scoId + "failed" + e);
			throw e;
		}
		finally
		{
			closeContext(ctx);
		}
	}

	/**
	 * Method to abort all conversion requests.
	 */
	public void abortAllPdf2SwfConversions()
	{
		// One context is shared by every abort request in the loop and closed once at the end.
		Context ctx = new Context("RC");

		try
		{
			// If the list changes while this loop runs, the iterator may throw; the outer catch
			// then logs it and the remaining conversions are left running.
			List<Pdf2SwfConverter> list = Pdf2SwfConversionManager.getCurrentConversionRequestsList();
			Id scoId;
			ActionRequest req;

			Iterator<Pdf2SwfConverter> iter = list.iterator();
			while (iter.hasNext())
			{
				scoId = iter.next().getScoId();
				req = new ActionRequest(new HashMap(), ctx);
				req.set("source-sco-id", scoId);
				// Each abort has its own catch so that one failed request does not stop the rest
				// from being aborted. Unlike the single abort, nothing is rethrown.
				try
				{
					ctx.dispatch("abort-pdf2swf-conversion", req, new ActionResponse());
				}
				catch (Exception e)
				{
					logger.error("Abortion of Pdf2Swf Conversion of the sco-id " + scoId + "failed" + e);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Abortion of Pdf2Swf conversions failed. All the conversions could not be aborted." + e);
		}
		finally
		{
			closeContext(ctx);
		}
	}

	/**
	 * Method to set PDF2SWF concurrency limit.
	 */
	public void setConcurrencyLimit(int limit)
	{
		// A limit of zero disables conversion instead of being passed to the manager, yet zero is
		// still stored as the configured limit below.
		if (limit == 0)
			enablePdf2Swf(false);
		else
			Pdf2SwfConversionManager.setPdf2SwfConcurrencyLimit(limit);

		// The limit is recorded in both the property map and the typed field, whichever branch ran
		// above.
		ConfigProperty.propertyMap.put("PDF2SWF_CONCURRENCY_LIMIT", Integer.toString(limit));
		ConfigProperty.pdf2swfConcurrencyLimit = limit;
	}

	/**
	 * Method to return a list of maps. Each of these maps, give the details of conversion requests like their SCO IDs, time requested, status etc.
	 * 
	 * @return the list of maps describing each current conversion request
	 */
	public List<Map<String, String>> getMap()
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try
		{
			List<Pdf2SwfConverter> converters = Pdf2SwfConversionManager.getCurrentConversionRequestsList();
			Map<String, String> conversionDataMap;
			Pdf2SwfConverter converter;

			Iterator<Pdf2SwfConverter> iter = converters.iterator();
			while (iter.hasNext())
			{
				converter = iter.next();
				conversionDataMap = new HashMap<String, String>();
				conversionDataMap.put("scoId", String.valueOf(converter.getScoId().getDatabaseId()));
				conversionDataMap.put("status", converter.getStatus());
				conversionDataMap.put("requestTime", getDateFromMillis(converter.getRequestTime()));
				// The start time is reported only while the status is "converting"; for other
				// statuses the key is left out of the map.
				if ("converting".equals(converter.getStatus()))
					conversionDataMap.put("conversionStartTime", getDateFromMillis(converter.getConversionStartTime()));
				conversionDataMap.put("perPageTimeout", Integer.toString(converter.getPageTimeoutValue()));
				list.add(conversionDataMap);
			}
		}
		catch (Throwable t)
		{
			logger.error("Couldn't create map of properties for Pdf2SwfMonitor: " + t.getMessage());
		}

		return list;
	}

	/**
	 * Method to return date String from milliseconds. Format = yyyy-MM-dd'T'HH:mm:ss.SSSZ.
	 * 
	 * @param millis
	 *            the time in milliseconds
	 * @return the date in the format yyyy-MM-dd'T'HH:mm:ss.SSSZ
	 */
	private String getDateFromMillis(long millis)
	{
		// A new SimpleDateFormat is built per call because the class is not thread-safe. The Z
		// pattern gives the local offset, for example 2020-01-02T03:04:05.678+0000.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(cal.getTimeInMillis());
	}

	/**
	 * Method to return a map of aggregate stats of PDF2SWF conversions
	 * 
	 * @return the aggregate stats map
	 */
	public Map<String, String> getAggregateMap()
	{
		Map<String, String> map = new HashMap<String, String>();

		// This is not guarded by try; a null data object from the manager raises
		// NullPointerException to the caller.
		Pdf2SwfData pdf2swfMonitoringData = Pdf2SwfConversionManager.getPdf2SwfMonitoringData();
		// populate the map with properties

		// Pdf2Swf data
		map.put("conversionRequests", String.valueOf(pdf2swfMonitoringData.getTotalNumberOfConversionRequests()));
		map.put("successful", String.valueOf(pdf2swfMonitoringData.getTotalNumberOfSuccessfulConversions()));
		map.put("notSupported", String.valueOf(pdf2swfMonitoringData.getTotalNumberOfUnsupportedRequests()));
		map.put("rejected", String.valueOf(pdf2swfMonitoringData.getTotalNumberOfRejections()));
		map.put("cancelled", String.valueOf(pdf2swfMonitoringData.getTotalNumberOfCancellations()));
		map.put("fileSize", String.valueOf(pdf2swfMonitoringData.getTotalFileSize()));
		map.put("totalPages", String.valueOf(pdf2swfMonitoringData.getTotalNumberOfPages()));
		map.put("timedOutPages", String.valueOf(pdf2swfMonitoringData.getTotalNumberOfTimedOutPages()));
		map.put("conversionTime", String.valueOf(pdf2swfMonitoringData.getTotalConversionTime()));

		// PDF2SWF configuration data
		map.put("configPdf2SwfEnabled", String.valueOf(ConfigProperty.pdf2swfEnabled));
		map.put("configConcurrencyLimit", String.valueOf(ConfigProperty.pdf2swfConcurrencyLimit));
		map.put("configQueueLimit", String.valueOf(ConfigProperty.pdf2swfQueueLimit));
		map.put("configPageTimeout", String.valueOf(ConfigProperty.pdf2swfPageTimeout));
		map.put("configTimeoutNumberOfPages", String.valueOf(ConfigProperty.pdf2swfTimeoutNumberOfPages));

		return map;
	}
}
