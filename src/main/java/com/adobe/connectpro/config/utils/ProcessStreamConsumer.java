package com.adobe.connectpro.config.utils;

/**
 * An interface to handle various stream handlers of a process. This interface is defined to handle all the streams
 * standard streams (in, err)
 *
 */
public interface ProcessStreamConsumer {
	/**
	 * This method receives an input stream message from process.
	 *
	 * @param inputContent - input stream message
	 */
	void processInput(String inputContent);

	/**
	 * This method receives an error stream message from process.
	 *
	 * @param errorContent - error stream message
	 */
	void processErrors(String errorContent);
}
