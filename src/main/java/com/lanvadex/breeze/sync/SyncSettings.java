/*
 * Holds the parsed sync configuration as plain fields with setters and getters, plus nested types
 * for schedule settings and the password setup policy. SyncService reads it after parsing and adds
 * the use-db-for-lookup entry to the driver settings map it holds. toString renders the fields for
 * the startup log with the directory service password masked.
 */
package com.lanvadex.breeze.sync;

import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Just a dumb class to hold settings
public class SyncSettings
{
	private static final Logger logger = LogManager.getLogger(SyncSettings.class);
	
	private String sourceDriverClassname;
	/**
	 * The map reference is stored and returned as is, so SyncService's put on the getter's result
	 * changes the map the driver later receives.
	 */
	private Map sourceDriverSettings;
	private boolean deletionEnabled;
	/**
	 * SyncService compares this field with ==, so only the shared constants in PasswordSetupPolicy
	 * select a behaviour; a null matches none of them.
	 */
	private PasswordSetupPolicy pwPolicy;
	private String pwSyncLDAPAttribute;
	private ScheduleSettings scheduleSettings;
	private boolean sendEmailToNewUser;
	private boolean useDbForLookup;

	public void setSourceDriverClassname(String name)
	{
		sourceDriverClassname = name;
	}

	public String getSourceDriverClassname()
	{
		return sourceDriverClassname;
	}

	public void setSourceDriverSettings(Map sourceDriverSettings)
	{
		this.sourceDriverSettings = sourceDriverSettings;
	}

	public Map getSourceDriverSettings()
	{
		return sourceDriverSettings;
	}

	public void setDeletionEnabled(boolean enabled)
	{
		this.deletionEnabled = enabled;
	}

	public boolean isDeletionEnabled()
	{
		return deletionEnabled;
	}
	
	public void setScheduleSettings(ScheduleSettings scheduleSettings)
	{
		this.scheduleSettings = scheduleSettings;
	}
	
	public ScheduleSettings getScheduleSettings()
	{
		return scheduleSettings;
	}

	public void setPasswordSetupPolicy(PasswordSetupPolicy pwPolicy)
	{
		this.pwPolicy = pwPolicy;
	}

	public PasswordSetupPolicy getPasswordSetupPolicy()
	{
		return this.pwPolicy;
	}
	
	public void setSendMailEnabled(boolean enabled)
	{
		sendEmailToNewUser = enabled;
	}
	
	public boolean isSendMailEnabled()
	{
		return sendEmailToNewUser;
	}

	public void setUseDbForLookup(boolean b)
	{
		useDbForLookup = b;
	}
	
	public boolean usingDbForLookup()
	{
		return useDbForLookup;
	}
	
	public String toString() {
		// Starts with the runtime class name, so a subclass prints its own name.
		StringBuilder b = new StringBuilder(getClass().getName() + ":");
		b.append("\n DeletionPolicy: " + isDeletionEnabled());
		b.append("\n PasswordSetupPolicy: " + getPasswordSetupPolicy());
		// Schedule settings may be unset; a null prints as "null".
		b.append("\n ScheduleSettings: " + getScheduleSettings());
		b.append("\n SourceDriverClassname: " + getSourceDriverClassname());
		b.append("\n Using DB for DN lookup: " + usingDbForLookup());
		b.append("\n SourceDriverSettings:");
		Map m = getSourceDriverSettings();
		if (m == null) {
			b.append(" null");
		} else {
			// Entries appear in the map's own iteration order.
			Iterator i = m.keySet().iterator();
			while (i.hasNext()) {
				Object k = i.next();
				// Only this key is masked. Every other driver setting is printed as-is,
				// including non-String values such as the Boolean use-db-for-lookup flag.
				if (k.equals("directory-service-password"))  {
					b.append("\n    " + k + ": " + "(hidden)");					
				} else {
					b.append("\n    " + k + ": " + m.get(k));
				}
			}
		}
		return b.toString();
	}


	/**
	 * A plain holder; interval and start time are kept as the strings they were set to, with no
	 * parsing here.
	 */
	public static class ScheduleSettings
	{
		private boolean scheduled;
		private String interval;
		private String startTime;
		
		public void setScheduled(boolean scheduled)
		{
			this.scheduled = scheduled;
		}
		
		public boolean isScheduled()
		{
			return scheduled;
		}
		
		public void setInterval(String interval)
		{
			this.interval = interval;
		}
		
		public String getInterval()
		{
			return interval;
		}
		
		public void setStartTime(String startTime)
		{
			this.startTime = startTime;
		}
		
		public String getStartTime()
		{
			return startTime;
		}
		
		public String toString() {
			StringBuilder b = new StringBuilder(getClass().getName() + ":");
			b.append("\n Interval: " + getInterval());
			b.append("\n StartTime: " + getStartTime());
			b.append("\n isScheduled: " + isScheduled());
			return b.toString();
		}

	}

	/**
	 * Works like an enum: SyncService tests the three public constants by identity, and desc only
	 * feeds toString. A separately constructed instance with the same text matches none of them.
	 */
	public static class PasswordSetupPolicy
	{
		/**
		 * No branch in SyncService acts on this value, so new users get no password step and a
		 * null initial password.
		 */
		public static PasswordSetupPolicy NONE = new PasswordSetupPolicy("NONE: Do nothing");
		public static PasswordSetupPolicy SEND = new PasswordSetupPolicy("SEND: Email link to self-setup initial password");
		public static PasswordSetupPolicy SYNC = new PasswordSetupPolicy("SYNC: Sync initial password to LDAP attribute");
		private String desc;
		
		public PasswordSetupPolicy(String desc) {
			this.desc = desc;
		}
		
		public String toString() {
			return desc;
		}

	}

}
