package com.lanvadex.breeze.fmg;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.config.ConfigManager;
import com.lanvadex.breeze.log.ThreadLogger;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.ServiceHost;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Pushes the "fmg" section of the stored configuration to a gateway host through its admin API.
 * FMGManager's health check calls it for a live host that is marked as needing a configuration
 * update; the mark is cleared only when the host answers with success.
 */
public class FMGConfigManager {
	private static final Logger logger = LogManager.getLogger(FMGConfigManager.class);

	public static boolean updateConfigsOnFMG(Context ctx, Row host) throws Exception {
		String externalName = host.contains(ServiceHost.EXTERNAL_NAME) ? host.getString(ServiceHost.EXTERNAL_NAME) : null;
		String fullHostName = (ConfigProperty.useInternalNamesForFmg || externalName == null || externalName.length() == 0) ? host.getString(ServiceHost.NAME) : externalName;

		HttpURLConnection apiURLConnection = null;
		try {
			StringBuilder args = new StringBuilder("updateConfig");
			Iterator<Row> configs = ConfigManager.listConfigsBySection(ctx, Config.SECTION_FMG).iterator();
			while (configs.hasNext()) {
				Row config = configs.next();
				args.append(',').append(config.getString(Config.NAME)).append('=').append(config.getString(Config.VALUE));
			}
			URL apiURL = new URL("http://" + fullHostName + ":" + ConfigProperty.fmgAdminPort + "/admin/changePluginConf" + "?auser=" + ConfigProperty.fmgAdminUser + "&apswd=" + ConfigProperty.fmgAdminPassword + "&plugin=sip&args=" + URLEncoder.encode(args.toString(), "UTF-8"));
			ThreadLogger.log(Level.INFO, logger, "FMGConfigManager Sending configuration update to FMG host: " + fullHostName);

			apiURLConnection = (HttpURLConnection) apiURL.openConnection();
			apiURLConnection.setReadTimeout(10000);
			apiURLConnection.setConnectTimeout(10000);
			try (InputStream apiResultStream = apiURLConnection.getInputStream()) {
				Document doc = SAXParserFactory.getSAXBuilder(false).build(apiResultStream);
				Element codeElement = doc.getRootElement().getChild("code");
				if (codeElement != null && codeElement.getText().equalsIgnoreCase("fmg.request.success")) {
					return true;
				}
				ThreadLogger.log(Level.INFO, logger, "FMG returned error while updating configuration, Response XML: " + new XMLOutputter().outputString(doc.getRootElement()));
			}
		} catch (Exception e) {
			// only the kind of error: its text can carry the request URL, with the admin password in it
			ThreadLogger.log(Level.INFO, logger, "Error updating configuration on FMG host: " + fullHostName + ": " + e.getClass().getName());
		} finally {
			if (apiURLConnection != null) {
				apiURLConnection.disconnect();
			}
		}
		return false;
	}
}
