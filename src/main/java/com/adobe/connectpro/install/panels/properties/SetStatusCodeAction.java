package com.adobe.connectpro.install.panels.properties;

import com.adobe.connectpro.config.listener.InstallerSocketClient;
import com.adobe.connectpro.config.listener.ListenerProcessor;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import org.apache.log4j.Logger;

/**
 * On a cluster install, reports this server's status_code (15 started, 16 failed, 17 done) to the
 * listener of the server that drives the cluster install.
 */
public class SetStatusCodeAction {
	private static Logger logger = Logger.getLogger(SetStatusCodeAction.class);

	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	public void install() throws Exception {
		String statusCode = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "status_code", false);
		// Logged before the cluster check, so it shows on a single-server install too.
		logger.info("status_code = " + statusCode);
		// A substring test, so any value holding true counts.
		if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cluster_install", false).contains("true")) {
			return;
		}
		// A status_code that is not a number throws NumberFormatException and nothing is sent.
		int code = Integer.parseInt(statusCode.trim());
		InstallerSocketClient client = InstallerSocketClient.getInstance();
		client.setCode(code);
		client.callSocket(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "LOCAL_SERVER_NAME", false),
				propertyValuesDataHandler.getValueForSectionAndCommonName("common", "LISTENER_SERVER", false),
				Integer.parseInt(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "LISTENER_PORT", false).trim()),
				ListenerProcessor.getStatusText(code));
		client.isDone();
	}
}
