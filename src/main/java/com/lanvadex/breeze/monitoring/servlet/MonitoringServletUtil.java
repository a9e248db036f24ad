/*
 * Serves monitoring requests by rendering monitor data through an OutputFormat, listing the
 * categories and methods of the bean's "MonitorMBean" interfaces, invoking such methods by
 * reflection, and checking a caller's IP address. getParameters turns request parameters into the
 * "param1".."paramN" map that execute consumes. getStats and isIpAddressAllowed both share entries
 * in the local "SERVERSTATS" cache. The results are fragments that callers place between the
 * format's header and footer.
 */
package com.lanvadex.breeze.monitoring.servlet;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.adobe.connectpro.components.cache.key.Key;
import com.lanvadex.breeze.monitoring.ConnectMonitor;
import com.lanvadex.breeze.monitoring.MonitorKeeper;
import com.lanvadex.breeze.monitoring.cache.MonitorData;
import com.lanvadex.breeze.monitoring.cache.MonitorKey;
import com.lanvadex.breeze.monitoring.cache.ServerConfig;
import com.lanvadex.breeze.monitoring.cache.ServerConfigKey;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitoringServletUtil {

	private static final Logger logger = LogManager.getLogger(MonitoringServletUtil.class);

	/**
	 * Rebuilds the output when nothing is cached for the monitor's class name or the entry is
	 * older than refreshRate milliseconds, and otherwise returns the cached text; for example, an
	 * entry stamped 1000 with refreshRate 500 is reused at 1400 and rebuilt at 1501. A cached
	 * value that is not MonitorData yields "" and is left as is.
	 */
	public static String getStats(ConnectMonitor monitor, OutputFormat of, long refreshRate) {
		Cache cache = LocalCacheManager.getCache("SERVERSTATS");
		String name = monitor.getClass().getName();
		// get data from cache
		Serializable data = (Serializable) cache.get(new MonitorKey(name));
		String stats = "";
		// The monitor's map is read on every call, even when the cached text ends up being
		// returned.
		List<Map<String, String>> monMap = monitor.getMap();
		if (data == null) {
			stats = of.format("data", monMap);
			stats += of.format("noofdata", String.valueOf(monMap.size()));
			if (monitor.getAggregateMap() != null) {
				stats += of.format("aggregate", monitor.getAggregateMap());
			}
			// put in cache
			cache.put(new MonitorKey(name), new MonitorData(stats, System.currentTimeMillis()));
		} else {
			if (data instanceof MonitorData) {
				MonitorData mon = (MonitorData) data;
				if (System.currentTimeMillis() > mon.getUpdateTime() + refreshRate) {
					stats = of.format("data", monMap);
					stats += of.format("noofdata", String.valueOf(monMap.size()));
					if (monitor.getAggregateMap() != null) {
						stats += of.format("aggregate", monitor.getAggregateMap());
					}
					cache.put(new MonitorKey(name), new MonitorData(stats, System.currentTimeMillis()));
					logger.debug("MonitoringServlet Updated cache with new monitor data");
				} else {
					stats = mon.getOutput();
					logger.debug("MonitoringServlet Got monitor data from cache");
				}
			}
		}
		return stats;
	}

	/**
	 * Each bean interface whose simple name ends in "MonitorMBean" adds one lowercased category,
	 * so a "SessionMonitorMBean" interface adds "session". Duplicates across beans are kept.
	 */
	public static String getCategories(OutputFormat of) {
		Collection<ConnectMonitor> beans = MonitorKeeper.getInstance().getBeans();
		List<String> list = new ArrayList<String>();
		for (ConnectMonitor bean : beans) {
			Class clazz = bean.getClass();
			Class[] intfaces = clazz.getInterfaces();
			for (Class c : intfaces) {
				if (c.getSimpleName().endsWith("MonitorMBean")) {
					list.add(OutputFormat.getName(c));
				}
			}
		}
		return of.format("categories", "category", list);
	}

	/**
	 * The group name stays "category" when no interface matches; with several matches it takes the
	 * last one's name while methods from all of them are listed.
	 */
	public static String getMethods(ConnectMonitor bean, OutputFormat of) {
		List<String> list = new ArrayList<String>();
		Class clazz = bean.getClass();
		String name = "category";
		Class[] intfaces = clazz.getInterfaces();
		for (Class c : intfaces) {
			if (c.getSimpleName().endsWith("MonitorMBean")) {
				name = OutputFormat.getName(c);
				Method[] methods = c.getDeclaredMethods();
				for (Method m : methods) {
					list.add(m.getName().toLowerCase());
				}
			}
		}
		return of.format(name, "method", list);
	}

	/**
	 * Picks a method of a "MonitorMBean" interface whose lowercased name equals cmd ignoring case,
	 * with overloads narrowed by argument count and types. Once a method has been invoked, the
	 * break ends the search in that interface only.
	 */
	public static String execute(ConnectMonitor bean, String cmd, Map<String, Object> params, OutputFormat of)
			throws NoSuchMethodException {
		String output = "";
		Class clazz = bean.getClass();
		Class[] intfaces = clazz.getInterfaces();
		try {
			for (Class c : intfaces) {
				if (c.getSimpleName().endsWith("MonitorMBean")) {
					Method[] methods = c.getDeclaredMethods();
					methodLoop:
					for (Method m : methods) {
						String tag = m.getName().toLowerCase();
						int paramCount = 0;
						if (cmd.equalsIgnoreCase(tag)) {
							Object result = null;
							Class[] pClazz = m.getParameterTypes();
							Set<String> allParams = params.keySet();
							// Only keys starting with "param" and not containing "-type" count as
							// arguments, so other request data in the map is ignored.
							for (String pt : allParams) {
								if (pt.contains("-type") || !pt.startsWith("param")) {
									continue;
								}
								paramCount++;
							}
							if (m.getParameterTypes().length != paramCount) {
								continue; // parameter count doesn't match
								// try another overloaded method
							}
							if (params.containsKey("param1")) {
								Object[] args = new Object[paramCount];
								for (int i = 0; i < paramCount; i++) {
									Object arg = params.get("param" + (i + 1));
									// An argument fits when its class is the parameter type or its
									// lowercased class name contains the type name; an Integer
									// passes for an int parameter because "java.lang.integer"
									// contains "int". A null value, stored for an empty request
									// value, never fits.
									if (arg == null || (m.getParameterTypes()[i] != arg.getClass()
											&& !arg.getClass().getName().toLowerCase()
													.contains(m.getParameterTypes()[i].getName().toLowerCase()))) {
										// parameter type doesn't match, try another overloaded method
										continue methodLoop;
									}
									args[i] = arg;
								}
								result = m.invoke(bean, args);
							} else {
								// Without a "param1" key, the method is invoked with no arguments.
								result = m.invoke(bean, (Object[]) null);
							}
							if (result instanceof String[]) {
								Map<String, String> map = new HashMap<String, String>();
								// String[] results are keyed "data1", "data2" and so on, in array
								// order.
								long i = 1;
								for (String s : (String[]) result) {
									map.put("data" + i++, s);
								}
								output = of.format("data", map);
							} else {
								output = of.format("data", result != null ? result.toString() : "Method completed successfully");
							}
							break;
						}
					}
				}
			}
			// Checked once all interfaces are searched, so a method declared only in a later
			// interface is still found.
			if (output.length() == 0) {
				throw new NoSuchMethodException("No method matching supplied parameters found");
			}
		} catch (Throwable t) {
			// Every failure, including the not-found case above and errors raised by the invoked
			// method, leaves as NoSuchMethodException. When the throwable has no message of its
			// own, its cause's message is used.
			String errMsg = t.getMessage();
			if (t.getMessage() == null && t.getCause() != null) {
				errMsg = t.getCause().getMessage();
			}
			throw new NoSuchMethodException(errMsg);
		}
		return output.toString();
	}

	/**
	 * Reads "param1", "param2" and so on until the first missing index, so any value after a gap
	 * is never read. The optional "paramN-type" chooses the conversion, and a failed conversion
	 * raises NoSuchMethodException naming that index.
	 */
	public static Map<String, Object> getParameters(HttpServletRequest req) throws NoSuchMethodException {
		Map<String, Object> map = new HashMap<String, Object>();
		int i = 1;
		while (req.getParameter("param" + i) != null) {
			try {
				String param = req.getParameter("param" + i);
				String type = req.getParameter("param" + i + "-type");
				if (type == null) {
					type = "string";
				}
				Object value = null;
				// An empty value is stored as null rather than converted.
				if (param.length() > 0 && type != null && type.length() > 0) {
					type = type.toLowerCase();
					if ("boolean".equals(type)) {
						value = new Boolean(param);
					} else if (type.startsWith("int")) {
						value = new Integer(param);
					} else if (type.startsWith("long")) {
						value = new Long(param);
					} else if (type.startsWith("float")) {
						value = new Float(param);
					} else if (type.startsWith("double")) {
						value = new Double(param);
					} else {
						value = new String(param);
					}
				}
				map.put("param" + i, value);
				i++;
			} catch (Throwable t) {
				throw new NoSuchMethodException("Could not instantiate parameter object - param" + i + ": "
						+ t.getMessage());
			}
		}
		return map;
	}
	
	/**
	 * Returns true for an address of the local host's name, or for that name or address given as
	 * text; otherwise it consults the whitelist cached for hostId. A null or empty ip, or any
	 * exception, gives false, and the exception is logged.
	 */
	public static boolean isIpAddressAllowed(String ip, long hostId) {
		boolean allowed = false;	
		try {
			if (ip != null && ip.length()!=0) {
				// always allow host ip address or ipv6 address
				InetAddress local = InetAddress.getLocalHost();
				InetAddress[] inet6 = Inet6Address.getAllByName(local.getHostName());
				for (InetAddress ia : inet6) {
					if (Inet6Address.getByName(ip).equals(ia)) {
						return true;
					}
				}
				if (ip.equalsIgnoreCase(local.getHostName()) ||
					ip.equalsIgnoreCase(local.getHostAddress())) {
					return true;
				}
				// otherwise read from cache info
				Cache cache = LocalCacheManager.getCache("SERVERSTATS");		
				Key key = new ServerConfigKey("serverconfig", hostId);
				ServerConfig conf = (ServerConfig)cache.get(key);
				if (conf == null) {
					// With no cached whitelist, a new ServerConfig is built and cached under this
					// host's key, so later calls reuse it.
					conf = new ServerConfig((true));
					cache.put(key, conf);
				} else {
					logger.debug("Got whitelist from cache");
				}
							
				if (conf.hasIpAddress(ip)) {
					allowed = true;
				} 
			}		
		} catch (Exception e) {
			logger.error("Could not validate ip address: "+e.getMessage());
		}
		return allowed;
	}

}
