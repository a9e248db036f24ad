/*
 * Exposes recording conversion jobs, their error history and the retry rules per error as a
 * management bean whose operations return XML strings. Each public operation opens its own
 * Context, converts its string arguments, queries RecordingJobDAL or the context, and builds a
 * JDOM tree that is serialized to a string. The context is closed in a finally block whatever the
 * outcome. Failures are logged and rethrown to the caller.
 */
package com.lanvadex.breeze.monitoring;

import com.adobe.connect.dal.RecordingJobDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.breeze.model.EncoderError;
import com.lanvadex.breeze.model.EncoderJobErrorRecord;
import com.lanvadex.breeze.model.RecordingConversionJob;
import com.lanvadex.breeze.monitoring.mbean.RecordingJobMonitorMBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Recording Job Monitor
 * This is a monitor class through which you can view Recording Job History and perform basic management of Recording Jobs
 * 
 *
 */
public class RecordingJobMonitor extends StandardMBean implements RecordingJobMonitorMBean, ConnectMonitor 
{
	/**
	 * Serial version ID.
	 */
	private static final long serialVersionUID = 8026581649413563491L;
	
	/**
	 * Logger instance for logging.
	 */
	private static final Logger logger = LogManager.getLogger(RecordingJobMonitor.class);
	
	
	/**
	 * Constructor
	 */
	public RecordingJobMonitor()
	{
		// Passing the bean interface with the flag false builds a standard MBean whose management
		// interface comes from RecordingJobMonitorMBean, not from introspecting this class.
		super(RecordingJobMonitorMBean.class, false);
	}
	

	public List<Map<String, String>> getMap() 
	{
		// not implemented now
		return null;
	}

	public Map<String, String> getAggregateMap() 
	{
		// not implemented now
		return null;
	}
	
	/**
	 * Returns one page of jobs matching the filters, plus the total count for those same filters.
	 * Example: accountId "all" and status "all" make both filters null, and the same null filters
	 * go to both the page query and the count query.
	 */
	public String getAllRecordingJobs(String pageSize, String pageNumber, String accountId, String status, String start, String end) throws Exception
	{
		// Created before the try block so that the finally block can always close it.
		Context ctx = new Context("RC-getAllRecordingJobsForAccount");
		
		String result = null;
		
		try
		{
			// convert parameters to numbers
			Integer pageSizeInt = Integer.valueOf(pageSize);
			Integer pageNumberInt = Integer.valueOf(pageNumber);
			// accountId might be "all"
			Long accountIdLong = null;
			// accountId must not be null, because equals is called on it directly; only status has
			// a null check.
			if (!accountId.equals("all"))
			{
				accountIdLong = Long.valueOf(accountId);
			}
			// status might be "all"
			String jobStatus = null;
			// A null status is treated the same as "all", meaning no status filter.
			if (status != null && !status.equals("all"))
			{
				jobStatus = status;
			}
			// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
			// A ParseException from start or end is handled by the general Exception branch below.
			SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			
			Date startDate = dateFormater.parse(start);
			Date endDate = dateFormater.parse(end);
			
			// retrieve the page from database
			Rows rows = RecordingJobDAL.getAllRecordingJobsPage(ctx, pageSizeInt, pageNumberInt, accountIdLong, jobStatus, startDate, endDate);
			
			// retrieve total number of recording jobs
			Long totalJobs = RecordingJobDAL.getTotalNumberOfJobs(ctx, accountIdLong, jobStatus, startDate, endDate);
			
        	// convert rows to XML			
            result = formJobsXML(rows, totalJobs);
		}
		catch (NumberFormatException e) 
		{
			// This branch must come before the general Exception branch; Java rejects a catch of a
			// subclass placed after its superclass as unreachable.
			logger.error("Arguments provided are not numbers, which is expected. Excepton thrown: " + e.getMessage());
			if (logger.isDebugEnabled()) 
			{
				logger.debug(e);
			}
			throw e;
		}
		catch (Exception e)
		{
        	logger.error("Failed to retrieve RecordingJobMonitor::getAllRecordingJobs. Reason = " + e.getMessage());
        	if (logger.isDebugEnabled()) 
			{
        		logger.debug(e);
			}
        	throw e;
		}
		finally
		{
			// Runs on success and on failure; closeContext swallows close errors, so they cannot
			// hide the exception already being rethrown.
			closeContext(ctx);
		}
		
		return result;
	} // end of getAllRecordingJobs
	
	
	/**
	 * Builds an errors element with one error child per history row for the given job. A job with
	 * no history yields an empty errors element rather than an exception.
	 */
	public String getConversionHistory(String jobId) throws Exception
	{
		Context ctx = new Context("RC-getConversionHistory");
		
		String result = null;
		
		try
		{
			// convert parameter to a number
			Long jobIdInt = Long.valueOf(jobId);
			
			// retrieve the conversion history for the job
			Rows rows = RecordingJobDAL.getConversionHistory(ctx, jobIdInt);
			
			// form an XML with history
	        Element rootElement = new Element("errors");
	        Document document = new Document(rootElement);
	        
	        // fill the XML with rows
	        Element error;	 
    		Iterator <Row> iter = rows.iterator();
    		while (iter.hasNext())
    		{
    			Row row = iter.next();
    			error = new Element("error");
    			error.setAttribute("errorid", row.getString(EncoderJobErrorRecord.ERROR_ID));
    			error.setAttribute("datecreated", row.getString(EncoderJobErrorRecord.DATE_CREATED));
    			// The encoder service job id is written only when the column is non-null, so
    			// consumers must treat that attribute as optional.
    			if (row.getString(EncoderJobErrorRecord.ENCODER_SERVICE_JOB_ID)!=null)
    			{
    				error.setAttribute("encoderservicejobid", row.getString(EncoderJobErrorRecord.ENCODER_SERVICE_JOB_ID));
    			}
    			rootElement.addContent(error);    			
    		}
    		
        	// convert errors to XML
            XMLOutputter xmlOutputter = new XMLOutputter();
            // Serializing the root element instead of the Document leaves out the XML declaration.
            result = xmlOutputter.outputString(document.getRootElement());			
			
		}
		catch (NumberFormatException e) 
		{
			logger.error("Arguments provided are not numbers, which is expected. Excepton thrown: " + e.getMessage());
			if (logger.isDebugEnabled()) 
			{
				logger.debug(e);
			}
			throw e;
		}		
		catch (Exception e)
		{
        	logger.error("Failed to retrieve RecordingJobMonitor::getConversionHistory. Reason = " + e.getMessage());
        	if (logger.isDebugEnabled()) 
			{
        		logger.debug(e);
			}
        	throw e;
		}
		finally
		{
			closeContext(ctx);
		}
		
		return result;
	} // end of getConversionHistory
	
	/**
	 * Lists every retry rule as a rule element carrying the error id, name, retry count and wait
	 * in minutes. Takes no arguments and reads through RecordingJobDAL.getRetryRules.
	 */
	public String getRetryRules() throws Exception 
	{
		Context ctx = new Context("RC-getRetryRules");
		
		String result = null;
		
		try
		{
			// retrieve the list of the rules from database
			Rows rows = RecordingJobDAL.getRetryRules(ctx);
			
			// form an XML with the rules
	        Element rootElement = new Element("rules");
	        Document document = new Document(rootElement);
	        
	        // fill the XML with rows
	        Element rule;	 
    		Iterator <Row> iter = rows.iterator();
    		while (iter.hasNext())
    		{
    			Row row = iter.next();
    			rule = new Element("rule");
    			rule.setAttribute("errorid", row.getString(EncoderError.ERROR_ID));
    			rule.setAttribute("errorname", row.getString(EncoderError.ERROR_NAME));
    			rule.setAttribute("retrynumber", row.getString(EncoderError.RETRY_NUMBER));
    			rule.setAttribute("retrywaitminutes", row.getString(EncoderError.RETRY_WAIT_MINUTES));
    			rootElement.addContent(rule);    			
    		}
    		
        	// convert retry rules to XML
            XMLOutputter xmlOutputter = new XMLOutputter();
            result = xmlOutputter.outputString(document.getRootElement());
		}
		catch (Exception e)
		{
        	logger.error("Failed to retrieve RecordingJobMonitor::getConversionHistory. Reason = " + e.getMessage());
        	if (logger.isDebugEnabled()) 
			{
        		logger.debug(e);
			}
        	throw e;
		}
		finally
		{
			closeContext(ctx);
		}
		
		return result;
	}

	/**
	 * All three arguments are parsed before the database is touched, so a non-numeric value fails
	 * without fetching or updating anything. Example: "7", "3", "15" set rule 7 to 3 retries with
	 * a wait of 15 minutes.
	 */
	public String editRetryRules(String errorId, String retryNumber, String waitTime) throws Exception 
	{
		Context ctx = new Context("RC-getAllAccounts");
		
		String result = null;
		
		try
		{
			// convert parameters to numbers
			Long errorIdLong = Long.valueOf(errorId);
			Long retryNumberLong = Long.valueOf(retryNumber);
			Long waitTimeLong = Long.valueOf(waitTime);
			
			// planned update
			Row errorRow = ctx.fetch(EncoderError.class, errorIdLong);
			// The new values are written into the fetched row first and then read back from it
			// below, so the update object takes its values from this row.
			errorRow.set(EncoderError.RETRY_NUMBER, retryNumberLong.longValue());
			errorRow.set(EncoderError.RETRY_WAIT_MINUTES, waitTimeLong.longValue());
			// This object carries only the error id and the two retry fields, and it is the object
			// passed to update.
			EncoderError encoderError = new EncoderError();
			encoderError.set(EncoderError.ERROR_ID, errorRow.getLong(EncoderError.ERROR_ID));
			encoderError.set(EncoderError.RETRY_NUMBER, errorRow.getLong(EncoderError.RETRY_NUMBER));	
			encoderError.set(EncoderError.RETRY_WAIT_MINUTES, errorRow.getLong(EncoderError.RETRY_WAIT_MINUTES));

			ctx.update(encoderError);
			
			
			// return XML with successfull operation
	        Element rootElement = new Element("encodererrorupdated");
	        Document document = new Document(rootElement);
	        
        	// convert XML with result to string
            XMLOutputter xmlOutputter = new XMLOutputter();
            result = xmlOutputter.outputString(document.getRootElement());
		}
		catch (NumberFormatException e) 
		{
			logger.error("Arguments provided are not numbers, which is expected. Excepton thrown: " + e.getMessage());
			if (logger.isDebugEnabled()) 
			{
				logger.debug(e);
			}
			throw e;
		}		
		catch (Exception e)
		{
        	logger.error("Failed to retrieve RecordingJobMonitor::getConversionHistory. Reason = " + e.getMessage());
        	if (logger.isDebugEnabled()) 
			{
        		logger.debug(e);
			}
        	throw e;
		}
		finally
		{
			closeContext(ctx);
		}
		
		return result;
	}
	
	/**
	 * This method forms an XML document from rows of recording jobs.
	 * 
	 * @param rows
	 *            the rows returned from a database retrieving the recording
	 *            jobs.
	 * @return XML document in the form of String.
	 * @throws Exception
	 *             if conversion rows to XML fails.
	 */
	private String formJobsXML(Rows rows, Long totalJobs) throws Exception
	{
		String result = null;
		
        Element rootElement = new Element("jobs");
        Document document = new Document(rootElement);
        
        // fill the XML with rows		
		
        Element job;
		// Identifiers, minutes, status and both dates are always written. The host name, IP
		// address, encoder service fields, retry date, retry number and disabled flag are added
		// only when their columns are non-null.
		Iterator <Row> iter = rows.iterator();
		while (iter.hasNext())
		{
			Row row = iter.next();
			
			job = new Element("job");
			job.setAttribute("jobid", row.getString(RecordingConversionJob.JOB_ID));
			job.setAttribute("scoid", row.getString(RecordingConversionJob.SCO_ID));
			job.setAttribute("sourcescoid", row.getString(RecordingConversionJob.SOURCE_SCO_ID));			
			job.setAttribute("accountid", row.getString(RecordingConversionJob.ACCOUNT_ID));
			job.setAttribute("principalid", row.getString(RecordingConversionJob.PRINCIPAL_ID));
			job.setAttribute("debitminute", row.getString(RecordingConversionJob.DEBIT_MINUTE));
			job.setAttribute("creditminute", row.getString(RecordingConversionJob.CREDIT_MINUTE));			
			job.setAttribute("jobstatus", row.getString(RecordingConversionJob.JOB_STATUS));
			if (row.getString(RecordingConversionJob.REC_SERVICE_HOST_NAME)!=null)
			{
				job.setAttribute("recservicehostname", row.getString(RecordingConversionJob.REC_SERVICE_HOST_NAME));
			}
			if (row.getString(RecordingConversionJob.REC_SERVICE_IP_ADDRESS)!=null)
			{
				job.setAttribute("recserviceipaddress", row.getString(RecordingConversionJob.REC_SERVICE_IP_ADDRESS));
			}
			if (row.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_ID)!=null)
			{
				job.setAttribute("encoderservicejobid", row.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_ID));
			}
			if (row.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS)!=null)
			{
				job.setAttribute("encoderservicejobstatus", row.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS));
			}
			if (row.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_PARAMS)!=null)
			{
				job.setAttribute("encoderservicejobparams", row.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_PARAMS));
			}			
			if (row.getString(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE)!=null)
			{
				job.setAttribute("encoderserviceerrorcode", row.getString(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE));
			}
			if (row.getString(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE)!=null)
			{
				job.setAttribute("encoderserviceerrormessage", row.getString(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE));
			}			
			job.setAttribute("datecreated", row.getString(RecordingConversionJob.DATE_CREATED));
			job.setAttribute("datemodified", row.getString(RecordingConversionJob.DATE_MODIFIED));
			if (row.getString(RecordingConversionJob.DATE_RETRY)!=null)
			{
				job.setAttribute("dateretry", row.getString(RecordingConversionJob.DATE_RETRY));
			}
			if (row.getString(RecordingConversionJob.RETRY_NUMBER)!=null)
			{
				job.setAttribute("retrynumber", row.getString(RecordingConversionJob.RETRY_NUMBER));
			}
			if (row.getString(RecordingConversionJob.DISABLED)!=null)
			{
				job.setAttribute("disabled", row.getString(RecordingConversionJob.DISABLED));
			}
			rootElement.addContent(job);    			
		}
		
		// Set after the loop from the separate count query, so it can exceed the number of job
		// children. Example: a page size of 20 with 45 matching jobs gives 20 job elements and a
		// count of 45. A null count would throw here.
		rootElement.setAttribute("totalnumberofjobs", totalJobs.toString());
		
    	// convert jobs to XML
        XMLOutputter xmlOutputter = new XMLOutputter();
        result = xmlOutputter.outputString(document.getRootElement());			
        
        return result;
	}
	
	
	/**
	 * Method to close a context
	 * 
	 * @param ctx
	 *            - the context that needs to be closed
	 */
	private void closeContext(Context ctx)
	{
		// Any exception from close is logged and swallowed, so closing never replaces the result
		// or the exception of the calling operation.
		try
		{
			ctx.close();
		}
		catch (Exception e)
		{
			logger.error("Couldn't close context for MeetingMonitor: " + e.getMessage());
		}
	}	
	
	
}
