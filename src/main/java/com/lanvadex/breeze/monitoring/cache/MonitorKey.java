package com.lanvadex.breeze.monitoring.cache;

import com.adobe.connectpro.components.cache.key.Key;

/**
 * Cache key of a monitor's output, by name; its text form is "monitor-name".
 */
public class MonitorKey implements Key
{
	private String name;

	public MonitorKey(String name)
	{
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		// String.valueOf turns a null name into "null", so a null name equals the name "null".
		return o == this || (o instanceof MonitorKey && String.valueOf(name).equals(String.valueOf(((MonitorKey) o).name)));
	}

	@Override
	public int hashCode() {
		// Hashing the text form keeps hashCode in step with equals, since both use "monitor-" +
		// name.
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return "monitor-" + name;
	}
}
