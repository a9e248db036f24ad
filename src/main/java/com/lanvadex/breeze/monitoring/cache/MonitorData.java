package com.lanvadex.breeze.monitoring.cache;

import java.io.Serializable;

/**
 * A monitor's formatted output and the time it was made.
 */
public class MonitorData implements Serializable
{
	/**
	 * Both fields are set only by the constructor; there are no setters.
	 */
	private String output;
	private long updateTime;

	public MonitorData(String output, long time)
	{
		this.output = output;
		this.updateTime = time;
	}

	public String getOutput() {
		return output;
	}

	public long getUpdateTime() {
		return updateTime;
	}
}
