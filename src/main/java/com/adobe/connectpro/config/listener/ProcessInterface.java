package com.adobe.connectpro.config.listener;

import com.adobe.connectpro.config.utils.ConfigException;

/**
 * * Process Interface,
 *
 *
 * */
public interface ProcessInterface {

	/**
	 * process the message.
	 *
	 * @param code
	 * @param server
	 * @param message
	 */
	public void processMessage(Integer code, String server, String message) throws ConfigException;


}
