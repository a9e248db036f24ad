/*
 * Holds one ConnectMonitor per name, plus a list of validators, in a process-wide singleton that
 * is created eagerly. Each name is derived from the monitor class's own interfaces, so adding a
 * second monitor of the same kind replaces the first.
 */
package com.lanvadex.breeze.monitoring;

import com.lanvadex.breeze.monitoring.model.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton that keeps all the Connect Monitors.
 */
public class MonitorKeeper {
	private static final Logger logger = LogManager.getLogger(MonitorKeeper.class);

	private static MonitorKeeper keeper = new MonitorKeeper();

	private Map<String, ConnectMonitor> beans;
	private List<Validator> validators;

	private MonitorKeeper () {
		beans = new HashMap<String, ConnectMonitor>();
		validators = new ArrayList<Validator>();
	}

	public static MonitorKeeper getInstance () {
		return keeper;
	}

	public void add (ConnectMonitor bean) {
		beans.put(getName(bean), bean);
	}

	public void remove (ConnectMonitor bean) {
		beans.remove(getName(bean));
	}

	public ConnectMonitor get (String key) {
		return beans.get(key);
	}

	public Collection<ConnectMonitor> getBeans () {
		// Returns the map's live values view, so later add or remove calls show through it.
		return beans.values();
	}

	public void setValidators (List<Validator> vtors) {
		validators = vtors;
	}

	public List<Validator> getValidators () {
		return validators;
	}

	/**
	 * Finds the directly implemented interface whose simple name ends in MonitorMBean and
	 * lowercases the part before that suffix: CacheMonitorMBean gives "cache". If several
	 * interfaces match, the last one wins; if none match, the key is null.
	 */
	private String getName (ConnectMonitor bean) {
		String name = null;
		Class clazz = bean.getClass();
		Class intfaces[] = clazz.getInterfaces();
		String SUFFIX = "MonitorMBean";

		for (Class c : intfaces) {
			if (c.getSimpleName().endsWith(SUFFIX)) {
				name = c.getSimpleName().substring(0, c.getSimpleName().indexOf(SUFFIX)).toLowerCase();
			}
		}

		return name;
	}
}
