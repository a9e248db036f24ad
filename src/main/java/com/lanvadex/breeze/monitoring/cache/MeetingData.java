/*
 * Holds the monitoring state of one meeting as a serializable cache value. It has identity
 * strings, a counter and a group of registration-related fields that read as null until
 * registration initialization has been recorded. increase, decrease, getCount and setCount all
 * synchronize on the instance, so concurrent counter changes are not lost. Every other field is a
 * plain unsynchronized property.
 */
package com.lanvadex.breeze.monitoring.cache;

import com.lanvadex.airspeed.Id;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeetingData implements Serializable
{
	private static final Logger logger = LogManager.getLogger(MeetingData.class);
    private String id;
    private String name;
    private String url;
    private String version;
    /**
     * Changed through the synchronized methods below; decrease never takes it below zero.
     */
    private long count;
  
    private String primary;
    private String backup;
    private long lastEntry;
	private Id accountId =null;
    private boolean recording;
    private List<Long> notifIds;
   
    private String publicAccess = null;
    private Boolean isNamedOrganizerLicModel = null;
    /**
     * Boxed so that null means "not yet initialized". While this is null, the getters for
     * accountId, publicAccess, isRoomPublic, isSeminar and isNamedOrganizerLicModel return null
     * whatever those fields hold.
     */
    private Boolean isRegisterMeetingInitialization = null;
    private boolean isSeminar;
    private Boolean isRoomPublic = null;

	
	public MeetingData()
	{}

	public MeetingData(String mtg, long c)
	{
		this.id = mtg;
		this.count = c;
	}
	
	public String getId()
	{
		return id;
	}

	public void setId(String mtg)
	{
		this.id = mtg;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public synchronized long getCount()
	{
		return count;
	}

	/**
	 * Replaces the count only while it is above zero. For example, count 3 with setCount(5) gives
	 * 5, but count 0 (the default from the no-arg constructor) with setCount(5) stays 0.
	 */
	public synchronized void setCount(long c)
	{
		if (this.count > 0)
		{
			this.count = c;
		}
	}

	public long getLastEntry()
	{
		return lastEntry;
	}

	public void setLastEntry(long lastEntry)
	{
		this.lastEntry = lastEntry;
	}

	public synchronized void increase()
	{
		this.count++;
	}

	/**
	 * Stops at zero, so calling this repeatedly on 0 leaves 0 instead of going negative.
	 */
	public synchronized void decrease()
	{
		if (this.count > 0)
		{
			this.count--;
		}
	}
	
	public String getPrimary()
	{
		return primary;
	}

	public void setPrimary(String primary)
	{
		this.primary = primary;
	}

	public String getBackup()
	{
		return backup;
	}

	public void setBackup(String backup)
	{
		this.backup = backup;
	}
	
	public boolean isRecording()
	{
		return recording;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}
	
	public List<Long> getNotifIds()
	{
		return notifIds;
	}

	public void setNotifIds(List<Long> notifIds)
	{
		this.notifIds = notifIds;
	}
	
    public Boolean getIsNamedOrganizerLicModel() {
    	// Any non-null value opens this gate, including false from
    	// setRegisterMeetingInitialization(false), and the stored value is then returned.
    	if(isRegisterMeetingInitialization == null){
    		return null;
    	}
        return isNamedOrganizerLicModel;
    }

    public void setNamedOrganizerLicModel(boolean isNamedOrganizerLicModel) {
        this.isNamedOrganizerLicModel = isNamedOrganizerLicModel;
    }

    public Boolean isRegisterMeetingInitialization() {
        return isRegisterMeetingInitialization;
    }

    /**
     * Takes a primitive, so after any call the flag is non-null and the gated getters start
     * returning their stored values.
     */
    public void setRegisterMeetingInitialization(boolean isRegisterMeetingInitialization) {
        this.isRegisterMeetingInitialization = isRegisterMeetingInitialization;
    }
    
    /**
     * The field is primitive, so once the gate is open this returns false rather than null if
     * setIsSeminar was never called.
     */
    public Boolean isSeminar() {
    	if(isRegisterMeetingInitialization == null){
    		return null;
    	}
        return isSeminar;
    }

    public void setIsSeminar(boolean isSeminar) {
        this.isSeminar = isSeminar;
    }

    
    public String getPublicAccess() {
        if(isRegisterMeetingInitialization == null){
        	return null;
        }
        return publicAccess;
    }
    
    public void setPublicAccess(String publicAccess) {
        this.publicAccess = publicAccess;
    }
    
    public Boolean getIsRoomPublic() {
        if(isRegisterMeetingInitialization == null){
        	return null;
        }
        return isRoomPublic;
    }
    
    /**
     * Accepts a boxed Boolean, so null can be stored and is still returned after the gate opens.
     */
    public void setIsRoomPublic(Boolean isRoomPublic) {
        this.isRoomPublic = isRoomPublic;
    }
    
    /**
     * Uses the same gate as the other getters: null until registration initialization has been
     * set.
     */
    public Id getAccountId() 
    {
    	if(isRegisterMeetingInitialization == null){
    	    return null;
    	}
        return accountId;
    }
    public void setAccountId(Id accountId) 
    {
        this.accountId = accountId;
    }

}
