/*
 * JMX management interface for listing recording jobs with paging and filters, reading a
 * conversion's history, and viewing or editing retry rules, all through string arguments.
 */
package com.lanvadex.breeze.monitoring.mbean;

public interface RecordingJobMonitorMBean {
    String getAllRecordingJobs(String startIndex, String maxResult, String status, String startTime, String endTime, String accountId) throws Exception;

    String getConversionHistory(String conversionId) throws Exception;

    String getRetryRules() throws Exception;

    String editRetryRules(String type, String maxRetries, String waitTime) throws Exception;
}
