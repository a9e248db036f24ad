/*
 * JMX management interface for inspecting meetings and seminars: a meeting count, details looked
 * up by meeting name and scoId, server and assignment information, and seminar loads within a time
 * window.
 */
package com.lanvadex.breeze.monitoring.mbean;

/** MBean definition **/
public interface MeetingMonitorMBean {
    long getNumberOfMeetings();
    
    String getMeetingParticipantsDetail(String meetingName);
    
    String getMeetingClientStats(String meetingName) throws Exception ;
    
    String getMeetingInfo(String meetingName, String scoId);
    
    String getMeetingServersInfo ();
    
    String getMeetingAssignments ();
    
    void updateMeetingAssignments (String meetingHostInfoXmlString) throws Exception;   
    
    void deleteMeetingAssignments (String meetingName) throws Exception ;
    
    String getSeminarLoads (String accountGUID, String start, String end, String type);
    
    /**
     * This overload inserts a timeZone argument before type; start and end stay strings for the
     * implementation to parse.
     */
    String getSeminarLoads (String accountGUID, String start, String end, String timeZone, String type);
    
    String getAllSeminarWithinTime(String start, String end);
    
    String getMeetingInfoAll(String meetingName, String scoId);
}
