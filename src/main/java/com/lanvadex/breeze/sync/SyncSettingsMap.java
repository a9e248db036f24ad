/*
 * Converts a flat map of string settings into a SyncSettings object for the sync engine. Keys
 * under the "dssync-" prefix control deletion, the password policy, new-user mail and scheduling.
 * Every key under "directory-service-" is handed to the source driver, which is always the LDAP
 * source class. A missing or non-"true" boolean key yields false, and a missing interval, start
 * time or password policy stays null. Only an unrecognised password policy value makes parsing
 * fail.
 */
package com.lanvadex.breeze.sync;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncSettingsMap
{
	private static final Logger logger = LogManager.getLogger(SyncSettingsMap.class);

    private static final String SETTING_PREFIX = "dssync-";
	private static final String SETTING_DISABLE = "disable-removed";
	private static final String SETTING_PW_POLICY = "assign-internal-pw";
	private static final String PW_POLICY_NONE = "none";
	private static final String PW_POLICY_SEND = "send";
	private static final String PW_POLICY_SYNC = "sync";
	private static final String SETTING_SEND_EMAIL_TO_NEW_USER = "send-email-to-new-user";
	private static final String SETTING_INTERVAL = "interval";
	private static final String SETTING_SCHEDULED = "scheduled";
	private static final String SETTING_START_TIME = "scheduled-start-time";
	
	private static final String DRIVER_PREFIX = "directory-service-";
	private static final String LDAP_USE_DB_FOR_LOOKUP = "use-db-for-lookup";

	private static final String LDAP_DRIVER_CLASSNAME = "com.lanvadex.breeze.sync.drivers.ldap.LDAPSource";
	
    /**
     * Raw map kept by reference, so the values read are those present when getSyncSettings runs.
     * Keys and values are cast to String, so non-String entries cause a ClassCastException.
     */
    private Map settings;
    
    public static class SettingsParseException extends Exception
    {
        static final long serialVersionUID = 1L;

        public SettingsParseException(String msg)
        {
            super(msg);
        }
    }
    
    public SyncSettingsMap(Map settings)
    {
        this.settings = settings;
    }
    
    public SyncSettings getSyncSettings() throws SettingsParseException
    {
        SyncSettings syncSettings = new SyncSettings();
        syncSettings.setSourceDriverClassname(LDAP_DRIVER_CLASSNAME);
        // Keys are copied with their prefix intact, so "directory-service-use-db-for-lookup" also
        // reaches the driver map.
        syncSettings.setSourceDriverSettings(prefixFilter(settings, DRIVER_PREFIX));
		
		String disableStr = (String)settings.get(SETTING_PREFIX + SETTING_DISABLE);
		// Boolean.valueOf gives true only for "true" in any letter case; a missing key (null) or
		// any other text gives false.
		boolean deletionEnabled = Boolean.valueOf(disableStr);
		syncSettings.setDeletionEnabled(deletionEnabled);
		
		String pwPolicyStr = (String)settings.get(SETTING_PREFIX + SETTING_PW_POLICY);
		SyncSettings.PasswordSetupPolicy pwPolicy;
		// An absent policy is passed on as null rather than a default. The matches below are
		// case-sensitive, so "SEND" reaches the exception branch.
		if (pwPolicyStr == null) {
			pwPolicy = null;
		} else if (pwPolicyStr.equals(PW_POLICY_NONE)) {
			pwPolicy = SyncSettings.PasswordSetupPolicy.NONE;
		} else if (pwPolicyStr.equals(PW_POLICY_SEND)) {
			pwPolicy = SyncSettings.PasswordSetupPolicy.SEND;
		} else if (pwPolicyStr.equals(PW_POLICY_SYNC)) {
			pwPolicy = SyncSettings.PasswordSetupPolicy.SYNC;
		} else {
			throw new SettingsParseException("Unexpected setting value for password setup policy: " + pwPolicyStr);
		}
		
		syncSettings.setPasswordSetupPolicy(pwPolicy);
		
		boolean mailEnabled = false;
		// A key that is present with a null value still yields false through Boolean.valueOf.
		if (settings.containsKey(SETTING_PREFIX + SETTING_SEND_EMAIL_TO_NEW_USER)) 
		{
			mailEnabled = Boolean.valueOf((String) settings.get(SETTING_PREFIX
					+ SETTING_SEND_EMAIL_TO_NEW_USER));
		}
		syncSettings.setSendMailEnabled(mailEnabled);
		
		boolean useDb = false;
		// This flag is read from the driver namespace rather than "dssync-", so it is both passed
		// to the driver and copied into SyncSettings.
		if (settings.containsKey(DRIVER_PREFIX + LDAP_USE_DB_FOR_LOOKUP)) 
		{
			useDb = Boolean.valueOf((String) settings.get(DRIVER_PREFIX
					+ LDAP_USE_DB_FOR_LOOKUP));
		}
		syncSettings.setUseDbForLookup(useDb);
		
		SyncSettings.ScheduleSettings scheduleSettings = new SyncSettings.ScheduleSettings();
		// Interval and start time are stored as raw strings without validation; each is null when
		// its key is absent.
		scheduleSettings.setInterval((String)settings.get(SETTING_PREFIX + SETTING_INTERVAL));
		
        scheduleSettings.setScheduled(Boolean.valueOf((String)settings.get(SETTING_PREFIX + SETTING_SCHEDULED)));
		scheduleSettings.setStartTime((String)settings.get(SETTING_PREFIX + SETTING_START_TIME));
		syncSettings.setScheduleSettings(scheduleSettings);
        
        return syncSettings;
    }

    /**
     * Builds a new HashMap of the entries whose key starts with the prefix; the input map is not
     * modified. An empty input gives an empty result.
     */
    private Map prefixFilter(Map in, String prefix)
    {
        HashMap out = new HashMap();
        Iterator iter = in.keySet().iterator();
        while (iter.hasNext())
        {
            String key = (String)iter.next();
            if (key.startsWith(prefix))
            {
                out.put(key, in.get(key));
            }
        }
        
        return out;
    }
}
