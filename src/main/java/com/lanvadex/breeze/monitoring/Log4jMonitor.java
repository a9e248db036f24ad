/*
 * Lets a management client list Log4j 2 loggers with their levels, read one logger's level, and
 * change it at runtime. Logger lists come from the LoggerConfig map of the current core
 * Configuration, obtained through getConfiguration. Reading or writing a single logger first
 * checks that the logger context already holds a logger of that name. Where a config has no level
 * of its own, the level shown is its parent config's level.
 */
package com.lanvadex.breeze.monitoring;

import com.lanvadex.breeze.monitoring.mbean.Log4jMonitorMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class Log4jMonitor extends StandardMBean implements Log4jMonitorMBean, ConnectMonitor {

	private static final Logger LOGGER = LogManager.getLogger(Log4jMonitor.class);
	private static final long serialVersionUID = 2643644497283009100L;

	public Log4jMonitor() {
		super(Log4jMonitorMBean.class, false);
	}

	@Override
	public List<String> getLoggers() {

	    List<String> list = new ArrayList<String>();

	    Map<String, LoggerConfig> loggerConfigs = getLoggersConfig();

	    Iterator<LoggerConfig> iter = loggerConfigs.values().iterator();
        while (iter.hasNext()) {
            LoggerConfig lc = iter.next();
            // Builds "name=level" strings such as "com.example=DEBUG". A config without a level
            // shows its parent's level, looked up one level only.
            list.add(lc.getName() + "=" + (lc.getLevel() == null ? lc.getParent().getLevel() : lc.getLevel()));
        }

		return list;
	}

    private Map<String, LoggerConfig> getLoggersConfig() {

        Configuration configuration = getConfiguration();

        // The map is keyed by logger name, with one entry per LoggerConfig in the configuration.
        return configuration.getLoggers();
    }

    private Configuration getConfiguration() {
        // The context of this class's loader, the one the program's loggers are in; the cast
        // requires the log4j-core implementation to be in use.
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        return loggerContext.getConfiguration();
    }

	@Override
	public String getLogLevel(String logger) {

		// The return value is always a message string; level feeds the message only when the
		// logger is found.
		String level = "unavailable";

		// Default message indicating logger parameter was unspecified.
		String msg = "Logger name must be provided.";

		// If parameter was valid...
		if( logger != null && logger.length() > 0 ) {

			// Check if the logger does not exist...
			if(!LogManager.getContext(false).hasLogger(logger)){
				msg = "Logger "+logger+" does not exist.";
			} else {

				// Get the level.
				Logger log = LogManager.getLogger(logger);
				// Uses the logger's own level when it is set. Otherwise the level comes from the
				// parent of the config that getLoggerConfig matches for this name.
				if(log.getLevel()!=null)
					level = log.getLevel().toString();
				else {

				    LoggerConfig lc = getLoggerConfigByName(logger);
				    level = lc.getParent().getLevel().toString();
				}

				// Set the message
				msg = "Log level for "+logger+": "+level;
			}
		}

		return msg;
	}

    private LoggerConfig getLoggerConfigByName(String logger) {

        Configuration configuration = getConfiguration();
        return configuration.getLoggerConfig(logger);
    }

	@Override
	public String setLogLevel(String logger, String level) {

		String msg = "Logger and/or level parameters are incorrect.";

		// Ensure both parameters, if any, are specified.
		if( logger != null && logger.length() > 0 &&
				level != null && level.length() > 0 ) {

			// Confirm the logger exists.
			if(LogManager.getContext(false).hasLogger(logger)){
				// Matching ignores case, so "warn" becomes WARN. Log4j's toLevel falls back to
				// DEBUG for an unknown name, so a misspelt level still switches the logger.
				Level lvl = Level.toLevel(level.toUpperCase());

				// Configurator.setLevel changes the logger's level in the active configuration, so
				// later log calls use the new level.
				Configurator.setLevel(logger, lvl);

				msg = "Switched log level for logger "+logger+" to "+lvl.toString()+".";

				// Logged at ERROR, which passes any threshold up to ERROR, so the switch is
				// recorded under most settings.
				LOGGER.error(msg);

			} else {
				msg = "Logger "+logger+" does not exist.";
			}

		}

		return msg;
	}

	@Override
	public List<Map<String, String>> getMap() {


		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		Map<String, LoggerConfig> loggerConfigs = getLoggersConfig();
		for (Map.Entry<String, LoggerConfig> entry : loggerConfigs.entrySet()) {

		    LoggerConfig lc = entry.getValue();
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", entry.getKey());
            // Applies the same one-step parent fallback as getLoggers, but returns it as a row
            // with name and level keys.
            map.put("level", lc.getLevel() == null ? lc.getParent().getLevel().toString() : lc.getLevel().toString());
            list.add(map);
        }

        return list;
	}

	@Override
	public Map<String, String> getAggregateMap() {
		return null;
	}
}
