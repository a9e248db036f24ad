/*
 * JMX interface to list loggers and read or set levels by name.
 */
package com.lanvadex.breeze.monitoring.mbean;

import java.util.List;

public interface Log4jMonitorMBean {
    List<String> getLoggers();
    String getLogLevel(String loggerName);
    String setLogLevel(String loggerName, String levelName);
}
