/*
 * Contract for checking whether the service behind a URL string is running.
 */
package com.adobe.connectpro.config.action.util;

public interface IURLCheckerAction {
    public boolean urlRunning(String urlString);
}
