/*
 * Accumulates conversion statistics as long totals that start at zero. Each add method adds its
 * argument to exactly one counter, and each getter reads one counter back. No counter is derived
 * from another; for example, successes are not computed from requests. No method is synchronized,
 * so concurrent adds to one instance need outside locking.
 */
package com.lanvadex.breeze.monitoring.cache;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Pdf2SwfData implements Serializable
{
    private static final Logger logger = LogManager.getLogger(Pdf2SwfData.class);
	private long totalNumberOfConversionRequests = 0;
	private long totalNumberOfCancellations = 0;
	private long totalNumberOfRejections = 0;
	private long totalNumberOfUnsupportedRequests= 0;
	private long totalNumberOfSuccessfulConversions = 0;
	/**
	 * Summed in whatever unit callers pass; no conversion or averaging happens here.
	 */
	private long totalConversionTime = 0;
	private long totalNumberOfTimedOutPages = 0;
	private long totalNumberOfPages = 0;
	private long totalFileSize = 0;
    
    
	public Pdf2SwfData()
	{}

	public long getTotalNumberOfConversionRequests() {
		return totalNumberOfConversionRequests;
	}

	public long getTotalNumberOfSuccessfulConversions() {
		return totalNumberOfSuccessfulConversions;
	}

	public long getTotalNumberOfCancellations() {
		return totalNumberOfCancellations;
	}

	public long getTotalNumberOfUnsupportedRequests() {
		return totalNumberOfUnsupportedRequests;
	}

	public long getTotalNumberOfRejections() {
		return totalNumberOfRejections;
	}

	public long getTotalFileSize() {
		return totalFileSize;
	}

	public long getTotalNumberOfPages() {
		return totalNumberOfPages;
	}
	
	public long getTotalNumberOfTimedOutPages() {
        return totalNumberOfTimedOutPages;
    }

	public long getTotalConversionTime() {
		return totalConversionTime;
	}
	   
    /**
     * Plain addition with no range check. For example, a total of 10 with addConversionRequests(3)
     * gives 13, a negative argument lowers the total, and sums wrap on long overflow.
     */
    public void addConversionRequests(long value){
    	totalNumberOfConversionRequests = totalNumberOfConversionRequests + value;
    }

    public void addSuccessfulConversions(long value){
    	totalNumberOfSuccessfulConversions = totalNumberOfSuccessfulConversions + value;
    }
    
    public void addCancellations(long value){
    	totalNumberOfCancellations = totalNumberOfCancellations + value;
    }
    
    public void addUnsupportedRequests(long value){
    	totalNumberOfUnsupportedRequests = totalNumberOfUnsupportedRequests + value;
    }
    
    public void addRejections(long value){
    	totalNumberOfRejections = totalNumberOfRejections + value;
    }
    
    /**
     * File sizes are summed in the unit the caller passes.
     */
    public void addFileSize(long value){
    	totalFileSize = totalFileSize + value;
    }
    
    public void addPages(long value){
    	totalNumberOfPages = totalNumberOfPages + value;
    }
    
    /**
     * Tracked separately from totalNumberOfPages, so timed-out pages are not subtracted from or
     * included in that total here.
     */
    public void addTimedOutPages(long value){
        totalNumberOfTimedOutPages = totalNumberOfTimedOutPages + value;
    }
    
    public void addConversionTime(long value){
    	totalConversionTime = totalConversionTime + value;
    }

}
