/*
 * Contract for checking whether a port, given as a string, is in use on a host.
 */
package com.adobe.connectpro.config.action.util;

public interface ICheckPortAction {

    public abstract boolean checkPortUsed(String host, String port);

}
