/*
 * Loads health-check fast-fail flags and a response-center IP whitelist from config settings in
 * the "hosted" section, and offers single-setting reads and writes. The populating constructor
 * opens one Context, reads each flag through isConfigSettingEnabled, parses the whitelist, stamps
 * updateTime, and closes the context in every outcome. A throwable partway through is logged;
 * fields set before it keep their values and the rest stay at defaults. getProperty and
 * setProperty each open and close their own Context per call.
 */
package com.lanvadex.breeze.monitoring.cache;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.log.ThreadLogger;
import com.lanvadex.breeze.model.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerConfig implements Serializable
{
	private static final Logger logger = LogManager.getLogger(ServerConfig.class);
	public static final String CONFIG = "serverconfig";
	/**
	 * These names are looked up in the "hosted" section. A true, yes or 1 value sets the matching
	 * fast-fail flag to disabled.
	 */
	public static final String FASTFAIL = "config-health-check-disable-fastfail";
	public static final String SQL_FASTFAIL = "config-health-check-sqlexception-disable-fastfail";
	public static final String SCHEDULER_FASTFAIL ="config-health-check-scheduler-disable-fastfail";
	public static final String FMS_FASTFAIL = "config-health-check-fms-disable-fastfail";
	public static final String OTHER_FASTFAIL = "config-health-check-other-disable-fastfail";
	/**
	 * Whitelist in insertion order; duplicates are kept and hasIpAddress matches exact strings.
	 */
	private List<String> ips = new ArrayList<String>();
	private boolean fastFailDisabled;
	private boolean schedulerFastFailDisabled;
	private boolean sqlFastFailDisabled;
	private boolean fmsFastFailDisabled;
	private boolean otherFastFailDisabled;
	/**
	 * Milliseconds since the epoch of the last complete populate; stays 0 if loading threw before
	 * reaching the end.
	 */
	private long updateTime;

	
	public ServerConfig()
	{
	
	}
	
	/**
	 * Passing false returns an empty instance, the same as the no-arg constructor.
	 */
	public ServerConfig(boolean populate)
	{
		if (!populate)
		{
			return;
		}	
		
		Context ctx = new Context("serverconfigs");
		try
		{
			// Each flag lookup catches its own errors and yields false, so one missing setting
			// does not stop the later lookups.
			boolean enabled = isConfigSettingEnabled(ctx, "hosted", FASTFAIL);
			setFastFailDisabled(enabled);

			enabled = isConfigSettingEnabled(ctx, "hosted", SQL_FASTFAIL);
			setSqlFastFailDisabled(enabled);

			enabled = isConfigSettingEnabled(ctx, "hosted", SCHEDULER_FASTFAIL);
			setSchedulerFastFailDisabled(enabled);
			
			enabled = isConfigSettingEnabled(ctx, "hosted", FMS_FASTFAIL);
			setFmsFastFailDisabled(enabled);
			
			enabled = isConfigSettingEnabled(ctx, "hosted", OTHER_FASTFAIL);
			setOtherFastFailDisabled(enabled);

			// getConfigSetting returns "" rather than null on failure, and an empty string skips
			// the parsing below.
			String ipString = getConfigSetting(ctx, "hosted", "response-center-ip-whitelist");
			if ( ipString!=null && ipString.length()>0 )
			{
				// Splits on commas and trims each piece. For example, "a, b,," adds "a" and "b",
				// because split drops trailing empty strings.
				String ips[] = ipString.split(",");
				for (String s : ips) 
				{	
					if (s.length() > 0)
						add(s.trim());
				}
			}
					
			// Reached only when every step above completed without throwing.
			updateTime = System.currentTimeMillis();
		}
		catch (Throwable e)
		{
			ThreadLogger.log(Level.ERROR,logger,"Could not populate configs from pps_config:"+e.getMessage());
		}
		finally
		{
			// Close runs whether loading succeeded or not. A failure to close is logged and not
			// rethrown, so the constructor does not throw from here.
			try
			{
				ctx.close();
			}
			catch (Throwable e)
			{
				ThreadLogger.log(Level.ERROR,logger,e);
			}
		}
	}
	
	/**
	 * Returns the live list, so changes made by callers affect hasIpAddress and later reads.
	 */
	public List<String> getIpAddresses()
	{
		return ips;
	}
	
	public boolean hasIpAddress(String ip)
	{		
		return ips.contains(ip);
	}
	
	public void add(String ip)
	{
		ips.add(ip);
	}

	public boolean isFastFailDisabled()
	{
		return fastFailDisabled;
	}

	public void setFastFailDisabled(boolean isFastFailedDisabled)
	{
		this.fastFailDisabled = isFastFailedDisabled;
	}
	
	public boolean isSqlFastFailDisabled()
	{
		return sqlFastFailDisabled;
	}

	public void setSqlFastFailDisabled(boolean isSqlFastFailedDisabled)
	{
		this.sqlFastFailDisabled = isSqlFastFailedDisabled;
	}

	public boolean isSchedulerFastFailDisabled()
	{
		return schedulerFastFailDisabled;
	}

	public void setSchedulerFastFailDisabled(boolean schedulerFastFailDisabled)
	{
		this.schedulerFastFailDisabled = schedulerFastFailDisabled;
	}

	public boolean isFmsFastFailDisabled()
	{
		return fmsFastFailDisabled;
	}

	public void setFmsFastFailDisabled(boolean fmsFastFailDisabled)
	{
		this.fmsFastFailDisabled = fmsFastFailDisabled;
	}

	public boolean isOtherFastFailDisabled()
	{
		return otherFastFailDisabled;
	}

	public void setOtherFastFailDisabled(boolean otherFastFailDisabled)
	{
		this.otherFastFailDisabled = otherFastFailDisabled;
	}

	public long getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime(long updateTime)
	{
		this.updateTime = updateTime;
	}
	
	/**
	 * Returns "" when the fetch or the value read throws, so callers see the same result for a
	 * failed lookup as for an empty setting.
	 */
	private static String getConfigSetting(Context ctx, String section, String name)
	{
		Config cfgInfo = new Config();
		cfgInfo.set(Config.SECTION, section);
		cfgInfo.set(Config.NAME, name);
		String value = "";
		Row cfg = null;
		try
		{
			cfg = ctx.fetch(cfgInfo);
			value = cfg.getString(Config.VALUE);
		}
		catch (Exception e)
		{
			ThreadLogger.log(Level.INFO, logger, "Can't retrieve config setting for " + section + ", "
					+ name + " - " + e.getMessage());
		}
		return value;
	}
	
	/**
	 * Only "true" or "yes" in any case, or exactly "1", count as enabled. For example, "TRUE"
	 * gives true, while "on" or a failed lookup gives false.
	 */
	private static boolean isConfigSettingEnabled(Context ctx, String section, String name)
	{
		Config cfgInfo = new Config();
		cfgInfo.set(Config.SECTION, section);
		cfgInfo.set(Config.NAME, name);
		
		String value = "";
		Row cfg = null;
		boolean enabled = false;
		try
		{
			cfg = ctx.fetch(cfgInfo);
			value = cfg.getString(Config.VALUE);
	
			if ( "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value))
			{
				ThreadLogger.log(Level.INFO, logger, "Config setting: " + section + ", " + name + " is ENABLED");
				enabled = true;
			} else {
				ThreadLogger.log(Level.INFO, logger, "Config setting: " + section + ", " + name + " is DISABLED");
			}			
		}
		catch (Throwable e)
		{
			ThreadLogger.log(Level.INFO, logger, "Can't retrieve config setting for " + section + ", "
					+ name + " - " + e.getMessage());
		}
		return enabled;
	}

	/**
	 * Opens a dedicated Context and closes it afterwards; any failure is logged and the method
	 * returns "".
	 */
	public String getProperty(String section, String name)
	{
		Context ctx = new Context("configsetting");
		Config cfgInfo = new Config();
		cfgInfo.set(Config.SECTION, section);
		cfgInfo.set(Config.NAME, name);
		
		String value = "";
		Row cfg = null;
		try
		{
			cfg = ctx.fetch(cfgInfo);
			value = cfg.getString(Config.VALUE);
	
		}
		catch (Throwable e)
		{
			ThreadLogger.log(Level.ERROR,logger,"Could not populate configs from pps_config:"+e.getMessage());
		}
		finally
		{
			try
			{
				ctx.close();
			}
			catch (Throwable e)
			{
				ThreadLogger.log(Level.ERROR,logger,e);
			}
		}
		return value;
	}
	
	/**
	 * Returns the value passed in, not a re-read stored value, so a failed update still echoes the
	 * requested value; errors are only logged.
	 */
	public String setProperty(String section, String name, String value)
	{
		Context ctx = new Context("configsetting");
		try
		{
			Config cfgInfo = new Config();
			cfgInfo.set(Config.SECTION, section);
			cfgInfo.set(Config.NAME, name);	
			cfgInfo.set(Config.VALUE, value);
			ctx.update(cfgInfo);
	
		}
		catch (Throwable e)
		{
			ThreadLogger.log(Level.ERROR,logger,"Could not populate configs from pps_config:"+e.getMessage());
		}
		finally
		{
			try
			{
				ctx.close();
			}
			catch (Throwable e)
			{
				ThreadLogger.log(Level.ERROR,logger,e);
			}	
		}

		return value;
	}

}
