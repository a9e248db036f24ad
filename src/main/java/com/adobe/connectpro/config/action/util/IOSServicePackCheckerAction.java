/*
 * Contract for judging an OS name and its service pack major and minor numbers, returning a
 * compatibility response.
 */
package com.adobe.connectpro.config.action.util;

import com.adobe.connectpro.config.action.holder.interfaces.IOSCompatibilityResponse;

public interface IOSServicePackCheckerAction {
    public IOSCompatibilityResponse checkValidOS(String osName, int servicePackMajor, int servicePackMinor);
}
