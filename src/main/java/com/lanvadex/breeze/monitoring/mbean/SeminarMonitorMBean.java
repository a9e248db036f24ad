/*
 * JMX management interface for seminar sessions and their usage data, and for registering,
 * unregistering and listing AWS streaming servers, optionally filtered by rmpFactoryId. Every
 * operation declares a checked Exception, and every argument, counts and timestamps included,
 * travels as a String.
 */
package com.lanvadex.breeze.monitoring.mbean;

public interface SeminarMonitorMBean {
    String getSeminarSessions(String activeStatus, String registerTimeStamp, String streamingServerId) throws Exception;
    String getSeminarSessionsUsageData(String dateRange, String sortOn, String sortDirection) throws Exception;
    
    String registerAWSStreamingServer(String streamingServerId, String appInstanceId, String host,
                                      String streamingInstances, String maxStreamingInstances) throws Exception;
    
    void unregisterAWSStreamingServer(String streamingServerId, String timeStamp, String currentRequestLoad) throws Exception;
    String getAWSStreamingServersMarkedForTerminate() throws Exception;
    String getAWSStreamingServersList() throws Exception;
    String getAWSStreamingServersList(String rmpFactoryId) throws Exception;
}
