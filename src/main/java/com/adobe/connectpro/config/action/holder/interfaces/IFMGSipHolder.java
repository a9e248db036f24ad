/*
 * Read-only access to SIP settings: user name, password, registrar address, default host, a port
 * with lower and upper limits, and a registration expiration returned as a string.
 */
package com.adobe.connectpro.config.action.holder.interfaces;

public interface IFMGSipHolder {

	public String getUserName();

	public String getPassword();

	public String getReigstrarAddress();
	
	public String getDefaultHost();

	public int getPort();

	public int getPortLowerLimit();

	public int getPortUpperLimit();
	
	public String registrationExpiration();

}
